/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 secret key object. */
package iaik.pkcs.pkcs11.objects;

/** A single-length DES key (CKK_DES). */
public class DESSecretKey extends SecretKey {

    public DESSecretKey() {
        super(KeyType.DES);
        addByteArrays(Attribute.VALUE);
    }
}
