/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 private key object. */
package iaik.pkcs.pkcs11.objects;

/** A PKCS #3 Diffie-Hellman private key (CKK_DH). */
public class DHPrivateKey extends PrivateKey {

    public DHPrivateKey() {
        super(KeyType.DH);
        addByteArrays(Attribute.PRIME, Attribute.BASE, Attribute.VALUE);
        addLongs(Attribute.VALUE_BITS);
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

    public LongAttribute getValueBits() {
        return (LongAttribute) getAttribute(Attribute.VALUE_BITS);
    }
}
