/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 secret key object. */
package iaik.pkcs.pkcs11.objects;

/** A triple-length DES key (CKK_DES3). */
public class DES3SecretKey extends SecretKey {

    public DES3SecretKey() {
        super(KeyType.DES3);
        addByteArrays(Attribute.VALUE);
    }
}
