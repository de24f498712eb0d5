package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.GenericSecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * This factory creates generic secret keys.
 * <p>
 * The key value is taken from a SecretKeySpec key specification.
 * Any algorithm name given by the key spec is accepted.
 */
public class GenericKeyFactory extends SecretKeyFactory {
    /**
     * The standard name of this key factory's algorithm.
     */
    protected final static String ALGORITHM_NAME = "Generic";

    /**
     * Create a secret key creation template from the given key specification. This method does allocate the
     * necessary attributes array and does fill it with the necessary values depending on the actual key spec.
     * <p>
     * If the key spec cannot be accepted by this secret key factory implementation, an InvalidKeySpecException must be thrown.
     *
     * @param keySpec The key specification to adapt to a PKCS#11 object that can be passed to C_CreateObject
     *                or C_GenerateKey.
     * @return A new allocated native SecretKey PKCS#11 key object, never null.
     * @throws InvalidKeySpecException If the given key specification cannot be adapted.
     */
    protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(KeySpec keySpec) throws InvalidKeySpecException {
        // The cast to SecretKeySpec below relies on this call having rejected every other kind of
        // spec.
        validateKeySpec(keySpec);

        GenericSecretKey key;
        key = new GenericSecretKey();

        // fill in the key value from the key spec.
        byte[] encoded = ((SecretKeySpec) keySpec).getEncoded();
        // The key bytes are copied into the template as given; their length is not checked here.
        ByteArrayAttribute genSecVal = key.getValue();

        genSecVal.setByteArrayValue(encoded);
        return key;
    }

    /**
     * Get the name of the algorithm implemented by this secret key factory.
     *
     * @return The name of the algorithm.
     */
    protected String getAlgorithmName() {
        return ALGORITHM_NAME;
    }

    /**
     * Check whether the given algorithm name is accepted by this key factory.
     *
     * @param algorithm The algorithm name to verify. This is the algorithm name returned by
     *                  a SecretKeySpec passed to a KeyFactory instance retrieved for this provider.
     * @return True, if the given algorithm is suitable to be used for key creation by this provider.
     */
    protected boolean isAlgorithmAccepted(String algorithm) {
        // Every algorithm name is accepted, null included, so any SecretKeySpec can become a
        // generic secret key.
        return true;
    }

}// end class GenericKeyFactory
