/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 private key object. */
package iaik.pkcs.pkcs11.objects;

/** A KEA private key (CKK_KEA). */
public class KEAPrivateKey extends PrivateKey {

    public KEAPrivateKey() {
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
