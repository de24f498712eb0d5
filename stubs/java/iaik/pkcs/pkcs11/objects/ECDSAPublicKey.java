/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 public key object. */
package iaik.pkcs.pkcs11.objects;

/** An EC (ECDSA) public key (CKK_EC). */
public class ECDSAPublicKey extends PublicKey {

    public ECDSAPublicKey() {
        super(KeyType.EC);
        addByteArrays(Attribute.EC_PARAMS, Attribute.EC_POINT);
    }

    public ByteArrayAttribute getEcdsaParams() {
        return (ByteArrayAttribute) getAttribute(Attribute.EC_PARAMS);
    }

    public ByteArrayAttribute getEcPoint() {
        return (ByteArrayAttribute) getAttribute(Attribute.EC_POINT);
    }
}
