/* Stand-in for the PKCS#11 wrapper library (not available): a CK_UTF8CHAR string attribute. */
package iaik.pkcs.pkcs11.objects;

import java.nio.charset.StandardCharsets;
import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;

/**
 * An attribute holding a char array, such as CKA_LABEL. It goes to the token as UTF-8 bytes; the
 * bytes read back are decoded as UTF-8 when the slot uses UTF-8, else one byte is one char.
 */
public class CharArrayAttribute extends Attribute {

    public CharArrayAttribute(Long type) {
        super(type);
    }

    public char[] getCharArrayValue() {
        return (char[]) value_;
    }

    public void setCharArrayValue(char[] value) {
        setValue(value);
    }

    CK_ATTRIBUTE toCkAttribute() {
        byte[] bytes = (value_ == null) ? null
                : new String((char[]) value_).getBytes(StandardCharsets.UTF_8);
        return new CK_ATTRIBUTE(getType().longValue(), bytes);
    }

    /** The JDK hands strings over as one char per byte (or as bytes); an empty one counts as no value. */
    void setCkValue(java.lang.Object value, boolean utf8) {
        byte[] bytes;
        if (value instanceof char[]) {
            char[] chars = (char[]) value;
            bytes = new byte[chars.length];
            for (int i = 0; i < chars.length; i++) {
                bytes[i] = (byte) chars[i];
            }
        } else {
            bytes = (byte[]) value;
        }
        char[] chars = null;
        if ((bytes != null) && (bytes.length > 0)) {
            chars = utf8 ? new String(bytes, StandardCharsets.UTF_8).toCharArray()
                    : new String(bytes, StandardCharsets.ISO_8859_1).toCharArray();
        }
        setValue(chars);
    }
}
