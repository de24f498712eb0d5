/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 key object. */
package iaik.pkcs.pkcs11.objects;

/** The attributes common to all keys: CKA_KEY_TYPE, CKA_ID, CKA_DERIVE, CKA_LOCAL, CKA_KEY_GEN_MECHANISM. */
public class Key extends Storage {

    /** CKK_ key types (standard PKCS#11 values). */
    public interface KeyType {
        Long RSA = 0x0L;
        Long DSA = 0x1L;
        Long DH = 0x2L;
        Long EC = 0x3L;
        Long X9_42_DH = 0x4L;
        Long KEA = 0x5L;
        Long GENERIC_SECRET = 0x10L;
        Long RC2 = 0x11L;
        Long RC4 = 0x12L;
        Long DES = 0x13L;
        Long DES2 = 0x14L;
        Long DES3 = 0x15L;
        Long CAST = 0x16L;
        Long CAST3 = 0x17L;
        Long CAST128 = 0x18L;
        Long RC5 = 0x19L;
        Long IDEA = 0x1AL;
        Long AES = 0x1FL;
        Long BLOWFISH = 0x20L;
        Long TWOFISH = 0x21L;
    }

    /** A key of the given CKO_ class and CKK_ type (null: type not set). */
    protected Key(Long objectClass, Long keyType) {
        // Unlike the library's Key, this stub has no CKA_START_DATE, CKA_END_DATE or
        // allowed-mechanisms attributes, so they are never read or sent.
        super(objectClass);
        LongAttribute keyTypeAttribute = new LongAttribute(Attribute.KEY_TYPE);
        if (keyType != null) {
            keyTypeAttribute.setLongValue(keyType);
        }
        putAttribute(keyTypeAttribute);
        addByteArrays(Attribute.ID);
        addBooleans(Attribute.DERIVE, Attribute.LOCAL);
        addLongs(Attribute.KEY_GEN_MECHANISM);
    }

    public LongAttribute getKeyType() {
        return (LongAttribute) getAttribute(Attribute.KEY_TYPE);
    }

    public ByteArrayAttribute getId() {
        return (ByteArrayAttribute) getAttribute(Attribute.ID);
    }

    public BooleanAttribute getDerive() {
        return (BooleanAttribute) getAttribute(Attribute.DERIVE);
    }

    public BooleanAttribute getLocal() {
        return (BooleanAttribute) getAttribute(Attribute.LOCAL);
    }

    public LongAttribute getKeyGenMechanism() {
        return (LongAttribute) getAttribute(Attribute.KEY_GEN_MECHANISM);
    }
}
