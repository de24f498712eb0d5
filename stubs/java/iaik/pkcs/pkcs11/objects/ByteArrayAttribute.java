/* Stand-in for the PKCS#11 wrapper library (not available): a byte array attribute. */
package iaik.pkcs.pkcs11.objects;

/** An attribute holding a byte array. */
public class ByteArrayAttribute extends Attribute {

    public ByteArrayAttribute(Long type) {
        super(type);
    }

    public byte[] getByteArrayValue() {
        return (byte[]) value_;
    }

    public void setByteArrayValue(byte[] value) {
        setValue(value);
    }

    /** An empty value read from the token counts as no value. */
    void setCkValue(java.lang.Object value, boolean utf8) {
        if (value instanceof char[]) {
            char[] chars = (char[]) value;
            byte[] bytes = new byte[chars.length];
            for (int i = 0; i < chars.length; i++) {
                bytes[i] = (byte) chars[i];
            }
            value = bytes;
        }
        setValue(((value instanceof byte[]) && ((byte[]) value).length > 0) ? value : null);
    }
}
