package iaik.pkcs.pkcs11.provider.signatures;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Input stream that feeds every byte read into a Signature while tracking is on. The engine must
 * already be initialized, and this stream does not check that.
 */
public class SignatureInputStream extends FilterInputStream {

  /** The continuous signature engine used. */
  protected Signature signatureEngine_;

  /** Whether this stream has been closed or not. */
  protected boolean isClosed_;

  /** Whether the underlying input stream is at EOF condition. */
  protected boolean isAtEOF_;

  /** The number of bytes processed through the signature engine. */
  protected int bytesProcessed_;

  /**
   * The flag determining whether the signature engine is currently tracking the stream
   * data.
   */
  protected boolean on_ = true;

  /**
   * The flag determining whether the underlying input stream should also be closed when
   * this stream is closed.
   */
  protected boolean passThroughClose_;

  /**
   * Creates a new SignatureInputStream instance using the given signature engine to
   * track all bytes read through to the underlying input stream.
   * 
   * @param data
   *          The input stream to read through.
   * @param signatureEngine
   *          The Signature engine through which to stream the data from the underlying
   *          stream.
   * @param passThroughClose
   *          True for closing the underlying stream, false for ignoring close calls to
   *          this stream.
   */
  public SignatureInputStream(InputStream data, Signature signatureEngine,
      boolean passThroughClose) {
    // Java requires super to run first, so null data is rejected after it. The exception still
    // stops construction.
    super(data);

    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }

    setSignature(signatureEngine);
    passThroughClose_ = passThroughClose;
  }

  /**
   * Gets the Signature engine used for updating.
   * 
   * @return the used Signature engine.
   */
  public Signature getSignature() {
    return signatureEngine_;
  }

  /**
   * Sets the Signature engine used for updating to another Signature engine, e.g. for
   * switching to generation of a new signature. No check is performed whether the
   * initialization has already taken place.
   * 
   * @param signatureEngine
   *          The new Signature instance to be used.
   */
  public void setSignature(Signature signatureEngine) {
    if (signatureEngine == null) {
      throw new NullPointerException("Argument \"signatureEngine\" must not be null.");
    }
    this.signatureEngine_ = signatureEngine;
  }

  /**
   * Reads a byte from the underlying stream updating the signature engine if switched on
   * properly. Method in superclass overridden.
   * 
   * @return The byte read or -1, if end of stream has been reached.
   */
  public int read() throws IOException {
    int result;

    // An EOFException from the underlying stream also sets the EOF flag before it is rethrown.
    try {
      result = in.read();
    } catch (EOFException e) {
      isAtEOF_ = true;
      throw e;
    }
    // -1 only sets the EOF flag. Nothing is fed to the engine and the count stays unchanged.
    if (result < 0) {
      this.isAtEOF_ = true;
    } else if (on_) {
      try {
        // The count grows only after the engine accepted the byte. A SignatureException is wrapped
        // in an IOException, and that byte has already been consumed from the underlying stream.
        signatureEngine_.update((byte) result);
        // The count is an int and wraps to a negative value after 2,147,483,647 bytes.
        this.bytesProcessed_++;
      } catch (SignatureException e) {
        throw new IOException(
            "Error updating signature engine: " + e.toString());
      }
    }

    return result;
  }

  /**
   * Reads bytes from the underlying stream updating the signature engine if switched on
   * properly. Method in superclass overridden.
   * 
   * @param buf
   *          The buffer to read data into.
   * @param off
   *          The offset to start writing to the buffer.
   * @param len
   *          The maximum number of bytes to read.
   * @return The number of bytes actually read or -1, if end of stream has been reached.
   */
  public int read(byte[] buf, int off, int len) throws IOException {
    int result;

    try {
      result = in.read(buf, off, len);
    } catch (EOFException e) {
      isAtEOF_ = true;
      throw e;
    }
    // Only the bytes actually read are fed. For example, len 100 with 40 bytes available gives
    // update(buf, off, 40). A result of 0 feeds an empty range.
    if (result < 0) {
      isAtEOF_ = true;
    } else if (on_) {
      try {
        signatureEngine_.update(buf, off, result);
        this.bytesProcessed_ += result;
      } catch (SignatureException e) {
        throw new IOException(
            "Error updating signature engine: " + e.toString());
      }
    }

    return result;
  }

  /**
   * Reads bytes from the underlying stream updating the signature engine if switched on
   * properly. Method in superclass overridden.
   * 
   * @param buf
   *          The buffer to read data into; length determines the maximum number of bytes
   *          to be read.
   * @return The number of bytes actually read or -1, if end of stream has been reached.
   */
  public int read(byte[] buf) throws IOException {
    return read(buf, 0, buf.length);
  }

  /**
   * Whether this stream has been switched on or off.
   *
   * If the stream has been switched off bytes read from this stream will not be digested.
   * 
   * @return true if the stream has been switched on (by default), false otherwise.
   */
  public boolean isOn() {
    return this.on_;
  }

  /**
   * Sets whether the read data should be digested.
   *
   * If the stream has been switched off bytes read from this stream will not be digested.
   * 
   * @param on
   *          true for the stream to read through to the digest, false for the stream to
   *          be off.
   * 
   * @return true if the stream was on before calling this method, false otherwise.
   */
  public boolean setOn(boolean on) {
    boolean result = this.on_;
    this.on_ = on;
    return result;
  }

  /**
   * Returns whether the underlying input stream is at EOF condition, i.e. there are no
   * more bytes available to read.
   * 
   * @return True if the underlying input stream is at EOF condition.
   */
  public boolean isStreamAtEOF() {
    return isAtEOF_;
  }

  /**
   * Returns the number of bytes that have been processed through the signature engine
   * since creation or the last call to {@link #clearBytesProcessed()}.
   *
   * This count will not be increased while the stream is switched off, see
   * {@link #setOn(boolean)}.
   *
   * @return The value of the bytes processed through the signature engine.
   */
  public int getBytesProcessed() {
    return this.bytesProcessed_;
  }

  /**
   * Sets the number of bytes processed to zero and also return its previous value.
   * 
   * @return The number of bytes processed as a result of reading through this stream
   *         digesting them.
   */
  public int clearBytesProcessed() {
    int result = this.bytesProcessed_;
    this.bytesProcessed_ = 0;
    return result;
  }

  /**
   * Closes this stream and possibly the underlying input stream.
   * 
   * @exception IOException
   *              If closing the underlying stream fails.
   */
  public void close() throws IOException {
    // The engine is left untouched. isClosed_ is only a flag and read does not consult it.
    if (passThroughClose_) {
      in.close();
    }

    isClosed_ = true;
  }

  /**
   * Whether this stream has been closed or not.
   * 
   * @return True, if this stream has been closed, else false.
   */
  public boolean isStreamClosed() {
    return isClosed_;
  }

  /**
   * A string representation of this stream.
   * 
   * @return A string representation of this stream.
   */
  public String toString() {
    // The underlying stream and the engine, joined by '|'.
    StringBuffer buffer = new StringBuffer(32);
    buffer.append(in.toString());
    buffer.append('|');
    buffer.append(signatureEngine_.toString());

    return buffer.toString();
  }

}
