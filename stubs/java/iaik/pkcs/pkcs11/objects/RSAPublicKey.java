/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 public key object. */
package iaik.pkcs.pkcs11.objects;

/** An RSA public key (CKK_RSA). */
public class RSAPublicKey extends PublicKey {

    public RSAPublicKey() {
        super(KeyType.RSA);
        addByteArrays(Attribute.MODULUS, Attribute.PUBLIC_EXPONENT);
        addLongs(Attribute.MODULUS_BITS);
    }

    public ByteArrayAttribute getModulus() {
        return (ByteArrayAttribute) getAttribute(Attribute.MODULUS);
    }

    public LongAttribute getModulusBits() {
        return (LongAttribute) getAttribute(Attribute.MODULUS_BITS);
    }

    public ByteArrayAttribute getPublicExponent() {
        return (ByteArrayAttribute) getAttribute(Attribute.PUBLIC_EXPONENT);
    }
}
