/*
 * Adds and strips PKCS#5-style padding on a byte range, using blockSize_ and getPaddingLength from
 * Padding. pad appends N bytes that each hold the value N, where N runs from 1 to the block size.
 * unpad reads N back from the last byte, checks its range, optionally verifies the other padding
 * bytes, and returns a copy of the leading data without them.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.wrapper.PKCS11RuntimeException;
import iaik.security.provider.IAIK;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class PKCS5Padding extends Padding {

	public byte[] pad(byte data[], int offset, int length) {
		// With block size 8 and length 13, 13 % 8 = 5 gives 3 padding bytes; a length of 16 gives
		// a full extra block of 8.
		int paddingValue = getPaddingLength(length);
		
    if (paddingValue == 0) {
      // actually this can never happen. But make sure that we are aware of
      // any fault.
      throw new RuntimeException("nothing to pad...");
    }
    
    System.out.println("paddingValue = " + paddingValue);

		byte paddedData[] = new byte[length + paddingValue];
		System.arraycopy(data, offset, paddedData, 0, length);

		for (int i = length; i < length + paddingValue; i++) {
			paddedData[i] = (byte) paddingValue;
		}

		return paddedData;
	}

	public byte[] unpad(byte data[], int offset, int length) {
		byte lastByte = data[offset + length - 1];
		// The mask reads the byte as unsigned, so 0x80 becomes 128 rather than -128.
		int paddingLength = (lastByte & 0xff);
		if (paddingLength <= 0 || paddingLength > blockSize_)
			throw new PKCS11RuntimeException("Invalid PKCS#5 padding!");

		int unpaddedLength = length - paddingLength;
		if (unpaddedLength < 0)
			throw new PKCS11RuntimeException("Invalid PKCS#5 padding!"
          + paddingLength);
		
		if (IAIK.getCheckPKCS5PaddingBytes())
    {
      // The last byte is already known to equal lastByte, so the loop stops one short of it; this
      // check only runs when the IAIK provider flag is set.
      for (int i = offset + unpaddedLength; i < offset + length - 1; i++) 
      {
        if (data[i] != lastByte)
        {
          throw new PKCS11RuntimeException("Invalid PKCS#5 padding!");
        }
      }
    }
		
		byte unpaddedData[] = new byte[unpaddedLength];
		System.arraycopy(data, offset, unpaddedData, 0, unpaddedLength);

		return unpaddedData;
	}

  protected byte[] padFinal(byte[] data, int offset, int length)
      throws BadPaddingException, IllegalBlockSizeException {
    return new byte[0];
  }

  protected byte[] unpadFinal(byte[] data, int offset, int length)
      throws BadPaddingException, IllegalBlockSizeException {
    return new byte[0];
  }

  protected String getName() {
    return null;
  }
}
