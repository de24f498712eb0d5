/* Stand-in for the PKCS#11 wrapper library (not available): C structures passed as bytes. */
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Builds the bytes of PKCS#11 parameter structures for which the JDK's binding has no class. The
 * binding hands a byte[] parameter to the module unchanged, so structures made only of CK_ULONG
 * and CK_BYTE fields can go this way (LP64 layout: 8-byte CK_ULONG, native byte order).
 */
final class Structs {

    private Structs() {
    }

    /** The CK_ULONG fields, then the trailing bytes (for a CK_BYTE array field; may be null). */
    static byte[] ulongs(long[] fields, byte[] tail) {
        int tailLength = (tail == null) ? 0 : tail.length;
        ByteBuffer buffer = ByteBuffer.allocate(8 * fields.length + tailLength).order(ByteOrder.nativeOrder());
        for (long field : fields) {
            buffer.putLong(field);
        }
        if (tail != null) {
            buffer.put(tail);
        }
        return buffer.array();
    }

    /** For structures with pointer fields: the JDK's binding cannot build them. */
    static PKCS11Exception notPassable() {
        return new PKCS11Exception(PKCS11Constants.CKR_MECHANISM_PARAM_INVALID);
    }
}
