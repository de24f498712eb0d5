/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 secret key object. */
package iaik.pkcs.pkcs11.objects;

/** A CAST5 key (CKK_CAST5, the same type as CKK_CAST128). */
public class CAST5SecretKey extends SecretKey {

    public CAST5SecretKey() {
        super(KeyType.CAST128);
        addByteArrays(Attribute.VALUE);
        addLongs(Attribute.VALUE_LEN);
    }

    public LongAttribute getValueLen() {
        return (LongAttribute) getAttribute(Attribute.VALUE_LEN);
    }
}
