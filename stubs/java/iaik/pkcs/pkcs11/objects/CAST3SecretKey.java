/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 secret key object. */
package iaik.pkcs.pkcs11.objects;

/** A CAST3 key (CKK_CAST3). */
public class CAST3SecretKey extends SecretKey {

    public CAST3SecretKey() {
        super(KeyType.CAST3);
        addByteArrays(Attribute.VALUE);
        addLongs(Attribute.VALUE_LEN);
    }

    public LongAttribute getValueLen() {
        return (LongAttribute) getAttribute(Attribute.VALUE_LEN);
    }
}
