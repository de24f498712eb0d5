/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 secret key object. */
package iaik.pkcs.pkcs11.objects;

/** A Blowfish key (CKK_BLOWFISH). */
public class BlowfishSecretKey extends SecretKey {

    public BlowfishSecretKey() {
        super(KeyType.BLOWFISH);
        addByteArrays(Attribute.VALUE);
        addLongs(Attribute.VALUE_LEN);
    }

    public LongAttribute getValueLen() {
        return (LongAttribute) getAttribute(Attribute.VALUE_LEN);
    }
}
