/* Stand-in for the PKCS#11 wrapper library (not available): a typed attribute of a PKCS#11 object. */
package iaik.pkcs.pkcs11.objects;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;

/**
 * One CKA_ attribute: its type, its value and the flags present, sensitive and stateKnown.
 * Setting a value makes it present; only present, non-sensitive attributes go into templates.
 */
public abstract class Attribute implements Cloneable {

    // CKA_ types the callers name (standard PKCS#11 values).
    public static final Long CLASS = 0x0L;
    public static final Long TOKEN = 0x1L;
    public static final Long PRIVATE = 0x2L;
    public static final Long LABEL = 0x3L;
    public static final Long VALUE = 0x11L;
    public static final Long KEY_TYPE = 0x100L;
    public static final Long ID = 0x102L;
    public static final Long SENSITIVE = 0x103L;
    public static final Long ENCRYPT = 0x104L;
    public static final Long DECRYPT = 0x105L;
    public static final Long WRAP = 0x106L;
    public static final Long UNWRAP = 0x107L;
    public static final Long SIGN = 0x108L;
    public static final Long VERIFY = 0x10AL;
    public static final Long DERIVE = 0x10CL;
    public static final Long VALUE_LEN = 0x161L;

    // CKA_ types used only inside this package by the object classes.
    static final Long CERTIFICATE_TYPE = 0x80L;
    static final Long ISSUER = 0x81L;
    static final Long SERIAL_NUMBER = 0x82L;
    static final Long AC_ISSUER = 0x83L;
    static final Long OWNER = 0x84L;
    static final Long ATTR_TYPES = 0x85L;
    static final Long SUBJECT = 0x101L;
    static final Long SIGN_RECOVER = 0x109L;
    static final Long VERIFY_RECOVER = 0x10BL;
    static final Long MODULUS = 0x120L;
    static final Long MODULUS_BITS = 0x121L;
    static final Long PUBLIC_EXPONENT = 0x122L;
    static final Long PRIVATE_EXPONENT = 0x123L;
    static final Long PRIME_1 = 0x124L;
    static final Long PRIME_2 = 0x125L;
    static final Long EXPONENT_1 = 0x126L;
    static final Long EXPONENT_2 = 0x127L;
    static final Long COEFFICIENT = 0x128L;
    static final Long PRIME = 0x130L;
    static final Long SUBPRIME = 0x131L;
    static final Long BASE = 0x132L;
    static final Long VALUE_BITS = 0x160L;
    static final Long EXTRACTABLE = 0x162L;
    static final Long LOCAL = 0x163L;
    static final Long NEVER_EXTRACTABLE = 0x164L;
    static final Long ALWAYS_SENSITIVE = 0x165L;
    static final Long KEY_GEN_MECHANISM = 0x166L;
    static final Long MODIFIABLE = 0x170L;
    static final Long EC_PARAMS = 0x180L;
    static final Long EC_POINT = 0x181L;
    static final Long AUTH_PIN_FLAGS = 0x201L;

    private final Long type_;
    protected java.lang.Object value_;
    private boolean present_;
    private boolean sensitive_;
    private boolean stateKnown_ = true;

    protected Attribute(Long type) {
        if (type == null) {
            throw new NullPointerException("Argument \"type\" must not be null.");
        }
        type_ = type;
    }

    /** The CKA_ type of this attribute. */
    Long getType() {
        return type_;
    }

    public void setPresent(boolean present) {
        present_ = present;
    }

    public boolean isPresent() {
        return present_;
    }

    public boolean isSensitive() {
        return sensitive_;
    }

    public boolean isStateKnown() {
        return stateKnown_;
    }

    /** Sets the value; the attribute becomes present, known and readable. */
    protected void setValue(java.lang.Object value) {
        value_ = value;
        present_ = true;
        sensitive_ = false;
        stateKnown_ = true;
    }

    /** Records the outcome of a failed read: sensitive (present, value hidden) or absent. */
    void setUnreadable(boolean sensitive) {
        value_ = null;
        present_ = sensitive;
        sensitive_ = sensitive;
        stateKnown_ = true;
    }

    /** This attribute as a template entry for the JDK's PKCS#11 binding. */
    CK_ATTRIBUTE toCkAttribute() {
        return new CK_ATTRIBUTE(type_.longValue(), value_);
    }

    /** Takes a value as read from the token through the JDK's binding. */
    abstract void setCkValue(java.lang.Object value, boolean utf8);

    /** Deep copy: array values are copied too. */
    public java.lang.Object clone() {
        try {
            Attribute copy = (Attribute) super.clone();
            if (value_ instanceof byte[]) {
                copy.value_ = ((byte[]) value_).clone();
            } else if (value_ instanceof char[]) {
                copy.value_ = ((char[]) value_).clone();
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
