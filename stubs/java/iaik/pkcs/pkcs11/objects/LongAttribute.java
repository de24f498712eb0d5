/* Stand-in for the PKCS#11 wrapper library (not available): a CK_ULONG attribute. */
package iaik.pkcs.pkcs11.objects;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** An attribute holding a Long. */
public class LongAttribute extends Attribute {

    public LongAttribute(Long type) {
        super(type);
    }

    public Long getLongValue() {
        return (Long) value_;
    }

    public void setLongValue(Long value) {
        setValue(value);
    }

    /** The JDK hands CK_ULONGs over as Long, or as raw bytes in native order for types it does not know. */
    void setCkValue(java.lang.Object value, boolean utf8) {
        if (value instanceof byte[]) {
            ByteBuffer buffer = ByteBuffer.wrap((byte[]) value).order(ByteOrder.nativeOrder());
            int length = buffer.remaining();
            value = (length == 8) ? Long.valueOf(buffer.getLong())
                    : (length == 4) ? Long.valueOf(buffer.getInt() & 0xFFFFFFFFL) : null;
        }
        setValue(value);
    }
}
