package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.AESSecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * This factory creates AES secret keys, as the key store and the key handler ask this provider
 * for them. The key value is taken from a SecretKeySpec key specification with the algorithm
 * name "AES" (ignoring case).
 */
public class AesKeyFactory extends SecretKeyFactory {
    /**
     * The standard name of this key factory's algorithm.
     */
    protected final static String ALGORITHM_NAME = "AES";

    protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(KeySpec keySpec) throws InvalidKeySpecException {
        // The cast below relies on the spec having passed this check.
        validateKeySpec(keySpec);

        AESSecretKey key = new AESSecretKey();
        // The spec's raw bytes become the key value, so the key length follows from them, e.g. 16
        // bytes for AES-128.
        key.getValue().setByteArrayValue(((SecretKeySpec) keySpec).getEncoded());
        return key;
    }

    protected String getAlgorithmName() {
        return ALGORITHM_NAME;
    }

    protected boolean isAlgorithmAccepted(String algorithm) {
        // This accepts "aes" or "Aes" alike, but no other name.
        return ALGORITHM_NAME.equalsIgnoreCase(algorithm);
    }

}// end class AesKeyFactory
