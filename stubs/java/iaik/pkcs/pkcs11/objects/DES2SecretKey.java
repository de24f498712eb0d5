/* Stand-in for the PKCS#11 wrapper library (not available): a PKCS#11 secret key object. */
package iaik.pkcs.pkcs11.objects;

/** A double-length DES key (CKK_DES2). */
public class DES2SecretKey extends SecretKey {

    public DES2SecretKey() {
        super(KeyType.DES2);
        addByteArrays(Attribute.VALUE);
    }
}
