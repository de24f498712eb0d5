/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 public key object. */
package iaik.pkcs.pkcs11.objects;

/** An X9.42 Diffie-Hellman public key (CKK_X9_42_DH). */
public class X942DHPublicKey extends PublicKey {

    public X942DHPublicKey() {
        super(KeyType.X9_42_DH);
        addByteArrays(Attribute.PRIME, Attribute.BASE, Attribute.SUBPRIME, Attribute.VALUE);
    }

    public ByteArrayAttribute getPrime() {
        return (ByteArrayAttribute) getAttribute(Attribute.PRIME);
    }

    public ByteArrayAttribute getBase() {
        return (ByteArrayAttribute) getAttribute(Attribute.BASE);
    }

    public ByteArrayAttribute getSubprime() {
        return (ByteArrayAttribute) getAttribute(Attribute.SUBPRIME);
    }
}
