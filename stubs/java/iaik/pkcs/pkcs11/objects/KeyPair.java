/* Stand-in for the PKCS#11 wrapper library (not available): a public and private key object pair. */
package iaik.pkcs.pkcs11.objects;

/** A public key object and its private key object, as made by key-pair generation. */
public class KeyPair {

    private final PublicKey publicKey_;
    private final PrivateKey privateKey_;

    public KeyPair(PublicKey publicKey, PrivateKey privateKey) {
        publicKey_ = publicKey;
        privateKey_ = privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey_;
    }

    public PrivateKey getPrivateKey() {
        return privateKey_;
    }
}
