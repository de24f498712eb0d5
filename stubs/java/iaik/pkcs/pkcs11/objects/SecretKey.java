/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 secret key object. */
package iaik.pkcs.pkcs11.objects;

/** A secret key (CKO_SECRET_KEY); without a key type it serves as a template of usage flags. */
public class SecretKey extends Key {

    public SecretKey() {
        this(null);
    }

    protected SecretKey(Long keyType) {
        super(ObjectClass.SECRET_KEY, keyType);
        addBooleans(Attribute.SENSITIVE, Attribute.ENCRYPT, Attribute.DECRYPT, Attribute.SIGN,
                Attribute.VERIFY, Attribute.WRAP, Attribute.UNWRAP, Attribute.EXTRACTABLE,
                Attribute.ALWAYS_SENSITIVE, Attribute.NEVER_EXTRACTABLE);
    }

    public BooleanAttribute getSensitive() {
        return (BooleanAttribute) getAttribute(Attribute.SENSITIVE);
    }

    public BooleanAttribute getAlwaysSensitive() {
        return (BooleanAttribute) getAttribute(Attribute.ALWAYS_SENSITIVE);
    }

    public BooleanAttribute getNeverExtractable() {
        return (BooleanAttribute) getAttribute(Attribute.NEVER_EXTRACTABLE);
    }
}
