/*
 * Applies ISO 10126-2 padding to block-cipher data fed in pieces, keeping the partial-block tail
 * in the inherited buffer_ and bufferedBytes_ between calls. While encrypting, pad hands on only
 * whole blocks, and padFinal appends the tail plus random bytes and a final length byte. While
 * decrypting, unpad always holds back the last block, so unpadFinal can read its last byte as the
 * padding length and strip that many bytes. Each final method empties the buffer, so an instance
 * can start a new operation afterwards.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/**
 * ISO 10126-2 padding: random bytes followed by a final byte holding the padding length.
 */
final class Iso10126Padding extends Padding {

  /**
   * getName reports the first entry, so the other aliases can be reordered but not the first.
   */
  protected static String[] aliases = new String[] { "iso10126-2padding", "iso10126-2", "iso10126padding", "iso10126" };

  protected final String getName() {
    return aliases[0];
  }

  protected final byte[] pad(byte[] input, int inOffset, int inLength) {
    int totalPlainLen = bufferedBytes_ + inLength;
    // The remainder of the total plain length is the tail that cannot yet form a whole block and
    // must wait for more input.
    int bytesToCopy = totalPlainLen % blockSize_;
    int bytesToBuffer = bytesToCopy;

    byte[] paddedInput = null;

    // With nothing buffered and whole blocks in the full array, the caller's array itself is
    // returned uncopied.
    if ((bufferedBytes_ == 0) && (bytesToCopy == 0) && (inOffset == 0) && (inLength == input.length)) {
      paddedInput = input;
    } else if (totalPlainLen < blockSize_) {
      System.arraycopy(input, inOffset, buffer_, bufferedBytes_, inLength);
      bufferedBytes_ = totalPlainLen;
      paddedInput = new byte[0];
    } else {
      // With a block size of 8, 3 bytes buffered and 10 new bytes, the total is 13 and the
      // remainder 5, so 8 bytes go out and the last 5 input bytes are buffered.
      paddedInput = new byte[totalPlainLen - bytesToCopy];

      System.arraycopy(buffer_, 0, paddedInput, 0, bufferedBytes_);
      System.arraycopy(input, inOffset, paddedInput, bufferedBytes_, inLength - bytesToCopy);
      if (bufferedBytes_ > 0) {
        // The buffer is replaced before the new tail is written at offset zero.
        buffer_ = new byte[blockSize_];
        bufferedBytes_ = 0;
      }
      if (bytesToBuffer > 0) {
        System.arraycopy(input, inOffset + (inLength - bytesToBuffer), buffer_, bufferedBytes_, bytesToBuffer);
        bufferedBytes_ = bytesToBuffer;
      }
    }
    return paddedInput;
  }

  protected final byte[] padFinal(byte[] input, int inOffset, int inLength) throws BadPaddingException, IllegalBlockSizeException {
    int bytesToPadd = getPaddingLength(bufferedBytes_ + inLength);

    byte[] paddedInput = null;
    paddedInput = new byte[bufferedBytes_ + inLength + bytesToPadd];

    System.arraycopy(buffer_, 0, paddedInput, 0, bufferedBytes_);
    if (input != null) {
      System.arraycopy(input, inOffset, paddedInput, bufferedBytes_, inLength);
    }
    if (bytesToPadd > 0) {
      int paddingOffset = bufferedBytes_ + inLength;
      // One byte fewer than the padding length is random, because the final byte holds the length;
      // a length of 5 gives 4 random bytes and then 5.
      byte[] bytesToPadding = new byte[bytesToPadd - 1];
      random_.nextBytes(bytesToPadding);

      System.arraycopy(bytesToPadding, 0, paddedInput, paddingOffset, bytesToPadding.length);
      paddedInput[paddingOffset + bytesToPadding.length] = (byte) bytesToPadd;
    }
    if (bufferedBytes_ > 0) {
      buffer_ = new byte[blockSize_];
      bufferedBytes_ = 0;
    }
    return paddedInput;
  }

  protected final byte[] unpad(byte[] input, int inOffset, int inLength) {

    // The token gave nothing back (less than a block came in), so the held-back block stays.
    if (inLength == 0) {
      return new byte[0];
    }
    // With a block size of 8, nothing buffered and 16 bytes in, the remainder 0 becomes 8, so 8
    // bytes go out and 8 are held back.
    int bytesToCopy = (bufferedBytes_ + inLength) % blockSize_;
    // a complete last block is held back so that unpadFinal can read the padding length
    if (bytesToCopy == 0) {
      bytesToCopy = blockSize_;
    }
    int bytesToBuffer = bytesToCopy;
    byte[] unpaddedOutput = new byte[bufferedBytes_ + inLength - bytesToCopy];

    System.arraycopy(buffer_, 0, unpaddedOutput, 0, bufferedBytes_);
    System.arraycopy(input, inOffset, unpaddedOutput, bufferedBytes_, inLength - bytesToCopy);
    if (bufferedBytes_ > 0) {
      buffer_ = new byte[blockSize_];
      bufferedBytes_ = 0;
    }
    if (bytesToBuffer > 0) {
      System.arraycopy(input, inOffset + (inLength - bytesToBuffer), buffer_, bufferedBytes_, bytesToBuffer);
      bufferedBytes_ = bytesToBuffer;
    }
    return unpaddedOutput;
  }

  protected final byte[] unpadFinal(byte[] inputBuffer, int inOffset, int inLength) throws BadPaddingException, IllegalBlockSizeException {
    int bytesToCopy = inLength + bufferedBytes_;
    // Any remainder means the ciphertext was not a whole number of blocks, which a padded
    // decryption cannot accept.
    int bytesToBuffer = bytesToCopy % blockSize_;
    if (bytesToBuffer > 0) {
      throw new IllegalBlockSizeException("Input length must be multiple of " + blockSize_ + " when decrypting with padded cipher.");
    }

    int paddingLength = 0;
    if ((inputBuffer != null) && (inLength > 0)) {
      // The last input byte is the last ciphertext byte when input is given; otherwise it is the
      // last byte of the held-back block.
      paddingLength = inputBuffer[inOffset + inLength - 1] & 0xFF;
    } else if (bufferedBytes_ > 0) {
      paddingLength = buffer_[bufferedBytes_ - 1] & 0xFF;
    } else {
      throw new IllegalBlockSizeException("Input length must be multiple of " + blockSize_ + " when decrypting with padded cipher.");
    }
    // Only the length byte is checked; it must be between 1 and the block size.
    if ((paddingLength <= 0) || (paddingLength > blockSize_)) {
      throw new BadPaddingException("Invalid ISO10126-2 padding length: " + paddingLength);
    }

    // With 8 held-back bytes, no input and a last byte of 3, 5 bytes are returned from the buffer.
    byte[] unpaddedOutput = new byte[bytesToCopy - paddingLength];
    if (unpaddedOutput.length <= bufferedBytes_) {
      System.arraycopy(buffer_, 0, unpaddedOutput, 0, unpaddedOutput.length);
    } else {
      System.arraycopy(buffer_, 0, unpaddedOutput, 0, bufferedBytes_);
      if (inputBuffer != null) {
        System.arraycopy(inputBuffer, inOffset, unpaddedOutput, bufferedBytes_, unpaddedOutput.length - bufferedBytes_);
      }
    }
    // As in padFinal, the held-back block is dropped so the instance can start a new operation.
    bufferedBytes_ = 0;
    return unpaddedOutput;
  }
}
