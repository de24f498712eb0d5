/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 private key object. */
package iaik.pkcs.pkcs11.objects;

/** An EC (ECDSA) private key (CKK_EC). */
public class ECDSAPrivateKey extends PrivateKey {

    public ECDSAPrivateKey() {
        super(KeyType.EC);
        addByteArrays(Attribute.EC_PARAMS, Attribute.VALUE);
    }

    public ByteArrayAttribute getEcdsaParams() {
        return (ByteArrayAttribute) getAttribute(Attribute.EC_PARAMS);
    }

    public ByteArrayAttribute getValue() {
        return (ByteArrayAttribute) getAttribute(Attribute.VALUE);
    }
}
