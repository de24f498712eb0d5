/* Stand-in for the PKCS#11 wrapper library (not available): its helper functions. */
package iaik.pkcs.pkcs11.wrapper;

/** Helper functions. */
public class Functions {

    /** The bytes as lower-case hex digits, two per byte; "" for null. */
    public static String toHexString(byte[] value) {
        if (value == null) {
            return "";
        }
        StringBuilder buffer = new StringBuilder(2 * value.length);
        for (byte b : value) {
            buffer.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return buffer.toString();
    }
}
