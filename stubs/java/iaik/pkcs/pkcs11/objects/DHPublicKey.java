/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 public key object. */
package iaik.pkcs.pkcs11.objects;

/** A PKCS #3 Diffie-Hellman public key (CKK_DH). */
public class DHPublicKey extends PublicKey {

    public DHPublicKey() {
        super(KeyType.DH);
        addByteArrays(Attribute.PRIME, Attribute.BASE, Attribute.VALUE);
    }

    public ByteArrayAttribute getPrime() {
        return (ByteArrayAttribute) getAttribute(Attribute.PRIME);
    }

    public ByteArrayAttribute getBase() {
        return (ByteArrayAttribute) getAttribute(Attribute.BASE);
    }

    public ByteArrayAttribute getValue() {
        return (ByteArrayAttribute) getAttribute(Attribute.VALUE);
    }
}
