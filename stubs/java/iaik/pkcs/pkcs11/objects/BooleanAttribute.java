/* Stand-in for the PKCS#11 wrapper library (not available): a CK_BBOOL attribute. */
package iaik.pkcs.pkcs11.objects;

/** An attribute holding a Boolean. */
public class BooleanAttribute extends Attribute {

    public BooleanAttribute(Long type) {
        super(type);
    }

    public Boolean getBooleanValue() {
        return (Boolean) value_;
    }

    public void setBooleanValue(Boolean value) {
        setValue(value);
    }

    /** The JDK hands booleans over as Boolean or as the raw CK_BBOOL byte. */
    void setCkValue(java.lang.Object value, boolean utf8) {
        if (value instanceof byte[]) {
            byte[] bytes = (byte[]) value;
            value = (bytes.length == 0) ? null : Boolean.valueOf(bytes[0] != 0);
        }
        setValue(value);
    }
}
