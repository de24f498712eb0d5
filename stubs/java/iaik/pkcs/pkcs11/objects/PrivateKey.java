/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 private key object. */
package iaik.pkcs.pkcs11.objects;

/** A private key (CKO_PRIVATE_KEY); without a key type it serves as a template of usage flags. */
public class PrivateKey extends Key {

    public PrivateKey() {
        this(null);
    }

    protected PrivateKey(Long keyType) {
        super(ObjectClass.PRIVATE_KEY, keyType);
        addByteArrays(Attribute.SUBJECT);
        // CKA_EXTRACTABLE is added as an attribute here, but this stub has no getExtractable
        // getter, unlike the library's PrivateKey, which has one; in the stub it can be reached
        // only through getAttributeTable.
        addBooleans(Attribute.SENSITIVE, Attribute.DECRYPT, Attribute.SIGN, Attribute.SIGN_RECOVER,
                Attribute.UNWRAP, Attribute.EXTRACTABLE, Attribute.ALWAYS_SENSITIVE,
                Attribute.NEVER_EXTRACTABLE);
        addLongs(Attribute.AUTH_PIN_FLAGS);
    }

    public BooleanAttribute getSensitive() {
        return (BooleanAttribute) getAttribute(Attribute.SENSITIVE);
    }

    public BooleanAttribute getDecrypt() {
        return (BooleanAttribute) getAttribute(Attribute.DECRYPT);
    }

    public BooleanAttribute getSign() {
        return (BooleanAttribute) getAttribute(Attribute.SIGN);
    }

    public BooleanAttribute getSignRecover() {
        return (BooleanAttribute) getAttribute(Attribute.SIGN_RECOVER);
    }

    public BooleanAttribute getUnwrap() {
        return (BooleanAttribute) getAttribute(Attribute.UNWRAP);
    }

    public BooleanAttribute getAlwaysSensitive() {
        return (BooleanAttribute) getAttribute(Attribute.ALWAYS_SENSITIVE);
    }

    public BooleanAttribute getNeverExtractable() {
        return (BooleanAttribute) getAttribute(Attribute.NEVER_EXTRACTABLE);
    }

    public LongAttribute getAuthPinFlags() {
        return (LongAttribute) getAttribute(Attribute.AUTH_PIN_FLAGS);
    }
}
