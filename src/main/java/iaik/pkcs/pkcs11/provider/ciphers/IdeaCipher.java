/*
 * Maps the IDEA cipher onto PKCS#11 token mechanisms, so only IDEA secret keys held on a token are
 * accepted. It lists three IDEA mechanisms: ECB, CBC and CBC with padding. It also keeps a lookup
 * table from lowercase "mode/padding" names to those mechanisms. The table is built on first use
 * and stored in a static field, so every instance shares it. The block size is fixed at 8 bytes
 * and the key size at 128 bits, whatever the key object holds.
 */
package iaik.pkcs.pkcs11.provider.ciphers;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.IDEASecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidKeyException;
import java.util.Hashtable;

/**
 * The PKCS#11 IDEA cipher.
 */
public class IdeaCipher extends BlockCipher {

    /** The cipher name. */
    protected static final String CIPHER_NAME = "IDEA";

    /** The DEFAULT cipher mechanism. */
    protected static final Mechanism DEFAULT_MECHANISM = Mechanism
            .get(PKCS11Constants.CKM_IDEA_ECB);

    /**
     * Hashtable for saving cipher mode - padding mappings to mechanisms.
     */
    protected static Hashtable cipherModePaddingMechansims_;

    /**
     * {@inheritDoc}
     * <p>
     * {@inheritDoc}
     */
    protected Mechanism[] getUsedMechanisms() {
        // The array is built on the first call and that same array is returned on later calls.
        if (usedMechanisms_ == null) {
            usedMechanisms_ = new Mechanism[] {
                    Mechanism.get(PKCS11Constants.CKM_IDEA_CBC_PAD),
                    Mechanism.get(PKCS11Constants.CKM_IDEA_ECB),
                    Mechanism.get(PKCS11Constants.CKM_IDEA_CBC), };
        }
        return usedMechanisms_;
    }

    /**
     * {@inheritDoc}
     * <p>
     * {@inheritDoc}
     */
    protected void checkKeyObject(iaik.pkcs.pkcs11.objects.Key keyObject)
            throws InvalidKeyException {
        // A null key object gives a NullPointerException, not an InvalidKeyException.
        if (keyObject == null) {
            throw new NullPointerException(
                    "Argument \"keyObject\" must not be null.");
        }
        // Only IDEASecretKey objects are accepted; any other PKCS#11 key type falls through to the
        // exception below.
        if (keyObject instanceof IDEASecretKey) return;

        throw new InvalidKeyException(
                "PKCS#11 key object inside IAIKPKCS11SecretKey must be of type IDEASecretKey");
    }

    /**
     * {@inheritDoc}
     */
    protected String getAlgorithmName() {
        return CIPHER_NAME;
    }

    /**
     * {@inheritDoc}
     * <p>
     * {@inheritDoc}
     */
    protected Hashtable getModePaddingMechanisms() {
        // There is no "ecb/pkcs5padding" entry, so a lookup for ECB with PKCS5 padding finds no
        // mechanism in this table.
        if (cipherModePaddingMechansims_ == null) {
            Hashtable mechanisms = new Hashtable(3);
            mechanisms.put("ecb/nopadding", Mechanism
                    .get(PKCS11Constants.CKM_IDEA_ECB));
            mechanisms.put("cbc/nopadding", Mechanism
                    .get(PKCS11Constants.CKM_IDEA_CBC));
            mechanisms.put("cbc/pkcs5padding", Mechanism
                    .get(PKCS11Constants.CKM_IDEA_CBC_PAD));
            cipherModePaddingMechansims_ = mechanisms;
        }
        return cipherModePaddingMechansims_;
    }

    /**
     * {@inheritDoc}
     * <p>
     * {@inheritDoc}
     */
    protected Mechanism getDefaultMechanism() {
        return DEFAULT_MECHANISM;
    }

    /**
     * {@inheritDoc}
     */
    protected int pkcs11GetOutputSize(int inputLen) {
        int outputSize = -1;
        if (inputLen >= 0) {
            // The bound adds 15 bytes to any non-negative length, so 20 input bytes give 35. A
            // negative length returns -1.
            outputSize = inputLen + 15; // padding may make the output larger than the input
        } // else | inputLen < 0 - cannot determine
        return outputSize;
    }

    /**
     * {@inheritDoc}
     * <p>
     * {@inheritDoc}
     */
    protected int pkcs11GetKeySize(java.security.Key key) throws InvalidKeyException {
        if (key == null) {
            throw new NullPointerException("Argument \"key\" must not be null.");
        } // else | key is not null
        // Only token-backed secret keys pass; any other java.security.Key, including software
        // keys, is rejected with an InvalidKeyException.
        if (key instanceof IAIKPKCS11SecretKey) {
            IAIKPKCS11SecretKey pkcs11SecretKey = (IAIKPKCS11SecretKey) key;
            SecretKey secretKey = (SecretKey) pkcs11SecretKey.getKeyObject();
            if (!(secretKey instanceof IDEASecretKey)) {
                throw new InvalidKeyException(
                        "The provided IAIKPKCS11SecretKey must contain a IDEA secret key but contains: "
                                + secretKey.toString());
            } // else | a supported IDEA key
        } else {
            throw new InvalidKeyException(
                    "The provided key must be an IAIKPKCS11SecretKey but it is: "
                            + key.toString());
        }
        // The size is not read from the key object; every accepted IDEA key reports 128 bits.
        return 128;
    }

    /**
     * {@inheritDoc}
     */
    protected int pkcs11GetBlockSize() {
        // IDEA works on 8-byte blocks.
        return 8;
    }
}
