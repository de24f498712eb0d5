/* Stand-in for the PKCS#11 wrapper library (not available): its conversion helpers. */
package iaik.pkcs.pkcs11;

import java.math.BigInteger;

/** Conversion helpers. */
public class Util {

    /** The magnitude of a non-negative number, big-endian, without the sign byte (null for null). */
    public static byte[] unsignedBigIntergerToByteArray(BigInteger number) {
        if (number == null) {
            return null;
        }
        byte[] bytes = number.toByteArray();
        if (bytes.length > 1 && bytes[0] == 0) {
            byte[] magnitude = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, magnitude, 0, magnitude.length);
            return magnitude;
        }
        return bytes;
    }
}
