/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 secret key object. */
package iaik.pkcs.pkcs11.objects;

/** An IDEA key (CKK_IDEA). */
public class IDEASecretKey extends SecretKey {

    public IDEASecretKey() {
        super(KeyType.IDEA);
        addByteArrays(Attribute.VALUE);
    }

    public ByteArrayAttribute getValue() {
        return (ByteArrayAttribute) getAttribute(Attribute.VALUE);
    }
}
