/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 public key object. */
package iaik.pkcs.pkcs11.objects;

/** A public key (CKO_PUBLIC_KEY); without a key type it serves as a template of usage flags. */
public class PublicKey extends Key {

    public PublicKey() {
        this(null);
    }

    protected PublicKey(Long keyType) {
        super(ObjectClass.PUBLIC_KEY, keyType);
        addByteArrays(Attribute.SUBJECT);
        addBooleans(Attribute.ENCRYPT, Attribute.VERIFY, Attribute.VERIFY_RECOVER, Attribute.WRAP);
    }

    public BooleanAttribute getEncrypt() {
        return (BooleanAttribute) getAttribute(Attribute.ENCRYPT);
    }

    public BooleanAttribute getVerify() {
        return (BooleanAttribute) getAttribute(Attribute.VERIFY);
    }

    public BooleanAttribute getVerifyRecover() {
        return (BooleanAttribute) getAttribute(Attribute.VERIFY_RECOVER);
    }

    public BooleanAttribute getWrap() {
        return (BooleanAttribute) getAttribute(Attribute.WRAP);
    }
}
