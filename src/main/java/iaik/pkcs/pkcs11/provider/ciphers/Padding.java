package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.security.random.SecRandom;

import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

abstract class Padding {
	protected static int DEFAULTBLOCKSIZE = 16;

	protected int blockSize_ = DEFAULTBLOCKSIZE;

	protected SecureRandom random_ = SecRandom.getDefault();

  /**
   * stores data temporarily if we have uneven length on crypt/decrypt;
   * one block in size
   */
   byte [] buffer_ = new byte [blockSize_];
   /**
    * stores how much byte are buffered
    */
   int bufferedBytes_ = 0;

	protected Padding() {
	}

	protected void setBlockSize(int blockSize) {
		// Replaces the buffer and drops any buffered bytes, so changing the block size discards
		// partial data.
		this.blockSize_ = blockSize;
		buffer_ = new byte[blockSize_];
		bufferedBytes_ = 0;
	}

	protected void setRandom(SecureRandom random) {
		random_ = random;
	}

	protected abstract byte[] pad(byte data[], int offset, int length);

	protected abstract byte[] unpad(byte data[], int offset, int length);

	protected abstract byte[] padFinal(byte data[], int offset, int length) throws BadPaddingException, IllegalBlockSizeException;

	protected abstract byte[] unpadFinal(byte in[], int off, int len) throws BadPaddingException, IllegalBlockSizeException;

  final int getPaddingLength (int length) {
    int paddingLength = blockSize_ - (length % blockSize_);
    if (paddingLength == 0) {
      // this is the PCKS#7 way of padding ...
      // we must not leave out a padding value because the padding-removal
      // algorithm woul then assume that we have not padded because the
      // padding value would be to large...
      paddingLength = blockSize_;
    }
    return paddingLength;
  }

	protected abstract String getName();
}
