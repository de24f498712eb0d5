/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 private key object. */
package iaik.pkcs.pkcs11.objects;

/** An X9.42 Diffie-Hellman private key (CKK_X9_42_DH). */
public class X942DHPrivateKey extends PrivateKey {

    public X942DHPrivateKey() {
        super(KeyType.X9_42_DH);
        addByteArrays(Attribute.PRIME, Attribute.BASE, Attribute.SUBPRIME, Attribute.VALUE);
    }
}
