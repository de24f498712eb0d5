/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 private key object. */
package iaik.pkcs.pkcs11.objects;

/** An RSA private key (CKK_RSA). */
public class RSAPrivateKey extends PrivateKey {

    public RSAPrivateKey() {
        super(KeyType.RSA);
        addByteArrays(Attribute.MODULUS, Attribute.PUBLIC_EXPONENT, Attribute.PRIVATE_EXPONENT, Attribute.PRIME_1, Attribute.PRIME_2, Attribute.EXPONENT_1, Attribute.EXPONENT_2, Attribute.COEFFICIENT);
    }

    public ByteArrayAttribute getModulus() {
        return (ByteArrayAttribute) getAttribute(Attribute.MODULUS);
    }

    public ByteArrayAttribute getPublicExponent() {
        return (ByteArrayAttribute) getAttribute(Attribute.PUBLIC_EXPONENT);
    }

    public ByteArrayAttribute getPrivateExponent() {
        return (ByteArrayAttribute) getAttribute(Attribute.PRIVATE_EXPONENT);
    }

    public ByteArrayAttribute getPrime1() {
        return (ByteArrayAttribute) getAttribute(Attribute.PRIME_1);
    }

    public ByteArrayAttribute getPrime2() {
        return (ByteArrayAttribute) getAttribute(Attribute.PRIME_2);
    }

    public ByteArrayAttribute getExponent1() {
        return (ByteArrayAttribute) getAttribute(Attribute.EXPONENT_1);
    }

    public ByteArrayAttribute getExponent2() {
        return (ByteArrayAttribute) getAttribute(Attribute.EXPONENT_2);
    }

    public ByteArrayAttribute getCoefficient() {
        return (ByteArrayAttribute) getAttribute(Attribute.COEFFICIENT);
    }
}
