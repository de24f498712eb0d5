/*
 * Each getter passes its algorithm and the matching JCA getInstance(String, Provider) method to
 * find, which walks Security.getProviders() and returns the first engine that gets created.
 * Instances of IAIKPkcs11 are passed over, so an engine of that provider is never returned. A
 * provider whose lookup throws a GeneralSecurityException is skipped. Only getSecureRandom accepts
 * a null algorithm: the name is then resolved for each candidate provider.
 */
package iaik.pkcs.pkcs11.provider;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;

/**
 * Takes each engine from the first installed provider, in preference order, that offers it and
 * is not an IAIKPkcs11 instance; null if none does.
 */
public class DefaultDelegateProvider extends DelegateProvider {

    /** A JCA getInstance(String, Provider) method. */
    private interface Lookup<T> {
        T get(String algorithm, Provider provider) throws GeneralSecurityException;
    }

    /**
     * Providers are asked in the installed preference order, and the first lookup that returns
     * ends the walk, so later providers are never asked.
     */
    private static <T> T find(String algorithm, Lookup<T> lookup) {
        for (Provider provider : Security.getProviders()) {
            if (provider instanceof IAIKPkcs11) {
                continue;
            }
            try {
                // NoSuchAlgorithmException and, for Cipher, NoSuchPaddingException both extend
                // GeneralSecurityException, so either one moves the walk on to the next provider.
                return lookup.get(algorithm, provider);
            }
            catch (GeneralSecurityException ex) {
                // this provider lacks it: try the next one
            }
        }
        // Also reached when every installed provider is an IAIKPkcs11 instance.
        return null;
    }

    /** The first SecureRandom algorithm of the provider. */
    private static String randomAlgorithm(Provider provider) throws NoSuchAlgorithmException {
        // The name picked depends on the iteration order of getServices(): the first SecureRandom
        // service met wins.
        for (Provider.Service service : provider.getServices()) {
            if (service.getType().equals("SecureRandom")) {
                return service.getAlgorithm();
            }
        }
        // Thrown inside the lookup as a GeneralSecurityException subclass, so find skips a
        // provider without SecureRandom rather than failing.
        throw new NoSuchAlgorithmException("No SecureRandom in " + provider.getName());
    }

    public Cipher getCipher(String algorithm) {
        return find(algorithm, Cipher::getInstance);
    }

    public KeyAgreement getKeyAgreement(String algorithm) {
        return find(algorithm, KeyAgreement::getInstance);
    }

    public KeyFactory getKeyFactory(String algorithm) {
        return find(algorithm, KeyFactory::getInstance);
    }

    public Mac getMac(String algorithm) {
        return find(algorithm, Mac::getInstance);
    }

    public MessageDigest getMessageDigest(String algorithm) {
        return find(algorithm, MessageDigest::getInstance);
    }

    public AlgorithmParameters getParameters(String algorithm) {
        return find(algorithm, AlgorithmParameters::getInstance);
    }

    public SecretKeyFactory getSecretKeyFactory(String algorithm) {
        return find(algorithm, SecretKeyFactory::getInstance);
    }

    public SecureRandom getSecureRandom(String algorithm) {
        // A null name is resolved per provider, so the default algorithm can differ with the
        // provider that finally answers.
        return find(algorithm, (name, provider) ->
            SecureRandom.getInstance(name != null ? name : randomAlgorithm(provider), provider));
    }

    public Signature getSignature(String algorithm) {
        return find(algorithm, Signature::getInstance);
    }
}
