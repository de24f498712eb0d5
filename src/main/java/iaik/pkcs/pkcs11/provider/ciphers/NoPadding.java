package iaik.pkcs.pkcs11.provider.ciphers;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * Padding that leaves the data unchanged.
 * 
 */
final class NoPadding extends Padding {

  /**
   * Name of this padding.
   */
  protected static String name = "nopadding";

  /**
   * Gets the name of this padding.
   * 
   * @return the name of this padding
   */
  protected final String getName() {
    return NoPadding.name;
  }

  /**
   * Returns the given range of the buffer unchanged; the buffer itself is returned if the range covers all of it.
   * 
   * @param inputBuffer
   *          the buffer holding the data
   * @return the data of the given range
   */
  protected final byte[] pad(byte[] inputBuffer, int inOffset, int inLength) {
    byte[] paddedInput = null;
    // Returns the caller's array itself when the range covers it all, so later changes to that
    // array show in the result.
    if ((inOffset == 0) && (inLength == inputBuffer.length)) {
      paddedInput = inputBuffer;
    } else {
      paddedInput = new byte[inLength];
      System.arraycopy(inputBuffer, inOffset, paddedInput, 0, inLength);
    }
    return paddedInput;
  }

  protected final byte[] unpad(byte[] inputBuffer, int inOffset, int inLength) {

    byte[] outputBuffer = null;
    if ((inOffset == 0) && (inLength == inputBuffer.length)) {
      outputBuffer = inputBuffer;
    } else {
      outputBuffer = new byte[inLength];
      System.arraycopy(inputBuffer, inOffset, outputBuffer, 0, inLength);
    }
    return outputBuffer;
  }

  protected final byte[] padFinal(byte[] inputBuffer, int inOffset, int inLength) throws BadPaddingException, IllegalBlockSizeException {
    byte[] outputBuffer = null;
    // A null input gives a null result instead of an empty array.
    if (inputBuffer != null) {
      if ((inOffset == 0) && (inLength == inputBuffer.length)) {
        outputBuffer = inputBuffer;
      } else {
        outputBuffer = new byte[inLength];
        System.arraycopy(inputBuffer, inOffset, outputBuffer, 0, inLength);
      }
    }
    return outputBuffer;
  }

  protected final byte[] unpadFinal(byte[] inputBuffer, int inOffset, int inLength) throws BadPaddingException, IllegalBlockSizeException {
    byte[] outputBuffer = null;
    // As in padFinal, null input passes through as null; no length check is done since no padding
    // is removed.
    if (inputBuffer != null) {
      if ((inOffset == 0) && (inLength == inputBuffer.length)) {
        outputBuffer = inputBuffer;
      } else {
        outputBuffer = new byte[inLength];
        System.arraycopy(inputBuffer, inOffset, outputBuffer, 0, inLength);
      }
    }
    return outputBuffer;
  }

}
