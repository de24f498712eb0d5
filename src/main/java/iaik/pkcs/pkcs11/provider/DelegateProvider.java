package iaik.pkcs.pkcs11.provider;

import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;

/**
 * Source of software engines, used for keys that are not token keys and for what the token
 * lacks. Each method returns a new engine for the algorithm name, or null if there is none.
 */
public abstract class DelegateProvider {

    /**
     * Every method returns null, not an exception, when no engine exists, so the caller decides
     * what to do then.
     */
    public abstract Cipher getCipher(String algorithm);

    public abstract KeyAgreement getKeyAgreement(String algorithm);

    public abstract KeyFactory getKeyFactory(String algorithm);

    public abstract Mac getMac(String algorithm);

    public abstract MessageDigest getMessageDigest(String algorithm);

    public abstract AlgorithmParameters getParameters(String algorithm);

    public abstract SecretKeyFactory getSecretKeyFactory(String algorithm);

    /**
     * @param algorithm the random algorithm, or null for a default one
     */
    public abstract SecureRandom getSecureRandom(String algorithm);

    /**
     * Signature engines from here serve keys that are not token keys.
     */
    public abstract Signature getSignature(String algorithm);
}
