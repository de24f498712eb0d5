/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 public key object. */
package iaik.pkcs.pkcs11.objects;

/** A KEA public key (CKK_KEA). */
public class KEAPublicKey extends PublicKey {

    public KEAPublicKey() {
        super(KeyType.KEA);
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
}
