/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 public key object. */
package iaik.pkcs.pkcs11.objects;

/** A DSA public key (CKK_DSA). */
public class DSAPublicKey extends PublicKey {

    public DSAPublicKey() {
        super(KeyType.DSA);
        addByteArrays(Attribute.PRIME, Attribute.SUBPRIME, Attribute.BASE, Attribute.VALUE);
    }

    public ByteArrayAttribute getPrime() {
        return (ByteArrayAttribute) getAttribute(Attribute.PRIME);
    }

    public ByteArrayAttribute getSubprime() {
        return (ByteArrayAttribute) getAttribute(Attribute.SUBPRIME);
    }

    public ByteArrayAttribute getBase() {
        return (ByteArrayAttribute) getAttribute(Attribute.BASE);
    }

    public ByteArrayAttribute getValue() {
        return (ByteArrayAttribute) getAttribute(Attribute.VALUE);
    }
}
