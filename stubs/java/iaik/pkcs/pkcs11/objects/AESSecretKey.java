/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 secret key object. */
package iaik.pkcs.pkcs11.objects;

/** An AES key (CKK_AES). */
public class AESSecretKey extends SecretKey {

    public AESSecretKey() {
        super(KeyType.AES);
        addByteArrays(Attribute.VALUE);
        addLongs(Attribute.VALUE_LEN);
    }

    public ByteArrayAttribute getValue() {
        return (ByteArrayAttribute) getAttribute(Attribute.VALUE);
    }

    public LongAttribute getValueLen() {
        return (LongAttribute) getAttribute(Attribute.VALUE_LEN);
    }
}
