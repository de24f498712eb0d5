/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 secret key object. */
package iaik.pkcs.pkcs11.objects;

/** A CAST128 key (CKK_CAST128). */
public class CAST128SecretKey extends SecretKey {

    public CAST128SecretKey() {
        super(KeyType.CAST128);
        addByteArrays(Attribute.VALUE);
        addLongs(Attribute.VALUE_LEN);
    }

    public LongAttribute getValueLen() {
        return (LongAttribute) getAttribute(Attribute.VALUE_LEN);
    }
}
