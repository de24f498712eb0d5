package iaik.pkcs.pkcs11.provider.signatures;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Signature;
import java.security.SignatureException;

/**
 * Output stream that writes through to the underlying stream and feeds the same bytes to a
 * Signature while tracking is on. The engine must already be initialized.
 */
public class SignatureOutputStream extends FilterOutputStream {

  /** The signature engine to digest all bytes written through to this stream. */
  protected Signature signatureEngine_;

  /** Whether this stream has been closed or not. */
  protected boolean isClosed_;

  /** The number of bytes processed through the signature engine. */
  protected int bytesProcessed_;

  /**
   * The flag determining whether the signature engine is currently tracking the stream
   * data.
   */
  protected boolean on_ = true;

  /**
   * The flag determining whether the underlying output stream should also be closed when
   * this stream is closed.
   */
  protected boolean passThroughClose_;

  /**
   * Creates a new SignatureOutputStream using the given signature engine digesting all
   * bytes written through this stream.
   * 
   * @param data
   *          The output stream to write through.
   * @param signatureEngine
   *          The signature engine through which to stream the data written to the
   *          underlying stream.
   * @param passThroughClose
   *          True for closing the underlying stream, false for ignoring close calls to
   *          this stream.
   */
  public SignatureOutputStream(OutputStream data, Signature signatureEngine,
      boolean passThroughClose) {
    // Java requires super to run first, so null data is rejected after it.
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
   * @return the Signature engine used.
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
      throw new NullPointerException(
          "Argument \"signatureEngine\" must not be null.");
    }
    this.signatureEngine_ = signatureEngine;
  }

  /**
   * Writes the one byte to the underlying stream updating the signature engine if
   * switched on properly. The data is forwarded to the underlying stream before the
   * signature engine is updated. Method in superclass overridden.
   * 
   * @param b
   *          The byte to write.
   */
  public void write(int b) throws IOException {
    // The byte reaches the underlying stream before the engine. If the engine update fails, the
    // byte is already written and the IOException reports only the signature error. Only the low 8
    // bits of b are fed.
    out.write(b);
    if (on_) {
      try {
        signatureEngine_.update((byte) b);
        this.bytesProcessed_++;
      } catch (SignatureException e) {
        throw new IOException(
            "Error updating signature engine: " + e.toString());
      }
    }
  }

  /**
   * Writes bytes from the buffer to the underlying stream updating the signature engine
   * if switched on properly. Method in superclass overridden.
   * 
   * @param buf
   *          The buffer containing the bytes to write.
   * @param off
   *          The offset to start reading from the buffer.
   * @param len
   *          The number of bytes to read.
   */
  public void write(byte[] buf, int off, int len) throws IOException {
    // The whole range goes to the underlying stream in one call instead of FilterOutputStream's
    // byte-by-byte default, and is then fed to the engine.
    out.write(buf, off, len);
    if (on_) {
      try {
        signatureEngine_.update(buf, off, len);
        // The count grows by len, is an int, and wraps to a negative value after 2,147,483,647
        // bytes.
        this.bytesProcessed_ += len;
      } catch (SignatureException e) {
        throw new IOException(
            "Error updating signature engine: " + e.toString());
      }
    }
  }

  /**
   * Writes bytes from the buffer to the underlying stream updating the signature engine
   * if switched on properly. Method in superclass overridden.
   * 
   * @param buf
   *          The buffer containing the bytes to write.
   */
  public void write(byte[] buf) throws IOException {
    // Routes through the range variant, so tracking and counting stay in one place.
    this.write(buf, 0, buf.length);
  }

  /**
   * Whether this stream has been switched on or off.
   *
   * If the stream has been switched off bytes written to this stream will not be digested.
   * 
   * @return true if the stream has been switched on (by default), false otherwise.
   */
  public boolean isOn() {
    return this.on_;
  }

  /**
   * Sets whether the written data should be digested.
   *
   * If the stream has been switched off bytes written to this stream will not be digested.
   * 
   * @param on
   *          true for the stream to write through to the digest, false for the stream to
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
   * @return The number of bytes processed as a result of writing through this stream
   *         digesting them.
   */
  public int clearBytesProcessed() {
    int result = this.bytesProcessed_;
    this.bytesProcessed_ = 0;
    return result;
  }

  /**
   * Closes this stream and possibly the underlying output stream.
   * 
   * @exception IOException
   *              If closing the underlying stream fails.
   */
  public void close() throws IOException {
    // No flush happens here. With passThroughClose false, the underlying stream is neither flushed
    // nor closed.
    if (passThroughClose_) {
      out.close();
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
    StringBuffer buffer = new StringBuffer(32);
    buffer.append(out.toString());
    buffer.append('|');
    buffer.append(signatureEngine_.toString());

    return buffer.toString();
  }

}
