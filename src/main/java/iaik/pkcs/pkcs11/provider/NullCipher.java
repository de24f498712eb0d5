/*
 * NullCipher is a cipher engine whose encrypt and decrypt output is its input copied byte for
 * byte. It has no fields and ignores every init, mode and padding call, so calls may come in any
 * order and each one stands alone. Update and doFinal copy with System.arraycopy, either into a
 * new array or into the caller's buffer after checking there is room. Wrap hands back a key's
 * encoded bytes, and unwrap turns bytes into a SecretKeySpec labelled "RAW". It reports itself as
 * supported by every token manager.
 */
package iaik.pkcs.pkcs11.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class represents a Null-Cipher which copies its input unchanged.
 */
public class NullCipher extends CipherSpi implements PKCS11EngineClass {

  /**
   * All Null ciphers are supported.
   * 
   * @param tokenManager
   *          the token manager.
   * @return true
   */
  public boolean isSupportedBy (TokenManager tokenManager) {
    // No token mechanism is involved, so the answer does not depend on tokenManager, which may
    // even be null.
    return true;
  }

  /**
   * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int, byte[], int)
   */
  protected int engineDoFinal (byte[] input, int inputOffset, int inputLen,
      byte[] output, int outputOffset) throws ShortBufferException {
    if (input == null) {
      throw new NullPointerException("Argument \"input\" must not be null.");
    }
    if (output == null) {
      throw new NullPointerException("Argument \"output\" must not be null.");
    }
    // This bounds check only tests the upper end; negative offsets or lengths get through it and
    // are rejected by System.arraycopy with an IndexOutOfBoundsException.
    if (inputOffset + inputLen > input.length) {
      throw new NullPointerException("Arguments must satisfy "
          + "((inputOffset + inputLength) <= input.length).");
    }
    // This is the room check for the caller's buffer. For example, an output of length 10 with
    // offset 4 has 6 free bytes, so an inputLen of 8 throws ShortBufferException.
    if (output.length - outputOffset < inputLen) {
      throw new ShortBufferException("Output is " + inputLen
          + "bytes long.The given buffer has only place for "
          + (output.length - outputOffset) + "bytes.");
    }
    // Nothing is held back between calls, so the full input is written at once.
    System.arraycopy(input, inputOffset, output, outputOffset, inputLen);
    // The number of bytes written always equals inputLen.
    return inputLen;
  }

  /**
   * @see javax.crypto.CipherSpi#engineDoFinal(byte[], int, int)
   */
  protected byte[] engineDoFinal (byte[] input, int inputOffset,
      int inputLength) throws BadPaddingException, IllegalBlockSizeException {
    if (input == null) {
      throw new NullPointerException("Argument \"input\" must not be null.");
    }
    if (inputOffset + inputLength > input.length) {
      throw new NullPointerException("Arguments must satisfy "
          + "((inputOffset + inputLength) <= input.length).");
    }
    byte[] copy;
    // The result array has exactly inputLength bytes, so an inputLength of 0 gives an empty array.
    System.arraycopy(input, inputOffset, copy = new byte[inputLength], 0,
        inputLength);
    return copy;
  }

  /**
   * @see javax.crypto.CipherSpi#engineGetBlockSize()
   */
  protected int engineGetBlockSize () {
    // A block size of 1 means inputs of any length are accepted without alignment.
    return 1;
  }

  /**
   * @see javax.crypto.CipherSpi#engineGetIV()
   */
  protected byte[] engineGetIV () {
    // No IV is ever used or created.
    return null;
  }

  /**
   * @see javax.crypto.CipherSpi#engineGetKeySize(java.security.Key)
   */
  protected int engineGetKeySize (Key key) {
    // The key is not examined, and -1 is returned for every key.
    return -1;
  }

  /**
   * @see javax.crypto.CipherSpi#engineGetOutputSize(int)
   */
  protected int engineGetOutputSize (int inputLength) {
    return -1;
  }

  /**
   * @see javax.crypto.CipherSpi#engineGetParameters()
   */
  protected AlgorithmParameters engineGetParameters () {
    // There are no parameters to report.
    return null;
  }

  /**
   * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key,
   *      java.security.SecureRandom)
   */
  protected void engineInit (int operationMode, Key key, SecureRandom randomSource) {
    // do nothing
  }

  /**
   * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key,
   *      java.security.AlgorithmParameters, java.security.SecureRandom)
   */
  protected void engineInit (int operationMode, Key key,
      AlgorithmParameters parameters, SecureRandom random) {
    // do nothing
  }

  /**
   * @see javax.crypto.CipherSpi#engineInit(int, java.security.Key,
   *      java.security.spec.AlgorithmParameterSpec, java.security.SecureRandom)
   */
  protected void engineInit (int operationMode, Key key,
      AlgorithmParameterSpec parameterSpecs, SecureRandom randomSource) {
    // do nothing
  }

  /**
   * @see javax.crypto.CipherSpi#engineSetMode(java.lang.String)
   */
  protected void engineSetMode (String mode) {
    // do nothing
  }

  /**
   * @see javax.crypto.CipherSpi#engineSetPadding(java.lang.String)
   */
  protected void engineSetPadding (String padding) {
    // do nothing
  }

  /**
   * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int)
   */
  protected byte[] engineUpdate (byte[] data, int offset, int length) {
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }
    if (offset + length > data.length) {
      throw new NullPointerException("Arguments must satisfy "
          + "((offset + length) <= data.length).");
    }
    byte[] copy;
    // The update returns its own copy at once, so a later doFinal returns only the bytes passed to
    // that doFinal call.
    System.arraycopy(data, offset, copy = new byte[length], 0, length);
    return copy;
  }

  /**
   * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int, byte[], int)
   */
  protected int engineUpdate (byte[] input, int inputOffset, int inputLength,
      byte[] output, int outputOffset) throws ShortBufferException {
    if (input == null) {
      throw new NullPointerException("Argument \"input\" must not be null.");
    }
    if (output == null) {
      throw new NullPointerException("Argument \"output\" must not be null.");
    }
    if (inputOffset + inputLength > input.length) {
      throw new NullPointerException("Arguments must satisfy "
          + "((inputOffset + inputLength) <= input.length).");
    }
    // The same room rule applies as in doFinal: the free space is output.length minus
    // outputOffset.
    if (output.length - outputOffset < inputLength) {
      throw new ShortBufferException("Output is " + inputLength
          + "bytes long.The given buffer has only place for "
          + (output.length - outputOffset) + "bytes.");
    }
    System.arraycopy(input, inputOffset, output, outputOffset, inputLength);
    return inputLength;
  }

  /**
   * @see javax.crypto.CipherSpi#engineUnwrap(byte[], java.lang.String, int)
   */
  protected Key engineUnwrap (byte[] wrappedKey, String wrappedKeyAlgorithm,
      int wrappedKeyType) {
    if (wrappedKey == null) {
      throw new NullPointerException("Argument \"wrappedKey\" must not be null.");
    }
    // The wrapped bytes become the key material directly, and the algorithm and type arguments are
    // ignored. A wrap followed by an unwrap therefore gives back the same bytes under the
    // algorithm name "RAW". SecretKeySpec rejects an empty array with an IllegalArgumentException.
    return new SecretKeySpec(wrappedKey, "RAW");
  }

  /**
   * @see javax.crypto.CipherSpi#engineWrap(java.security.Key)
   */
  protected byte[] engineWrap (Key key) throws InvalidKeyException,
      IllegalBlockSizeException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    // The result is whatever the key encodes as, and per the Key contract that is null for a key
    // that has no encoding.
    return key.getEncoded();
  }

}
