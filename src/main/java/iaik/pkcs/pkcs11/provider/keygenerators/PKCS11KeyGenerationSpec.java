package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.objects.SecretKey;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.spec.PKCS11Spec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * What a key generator needs to make a secret key on a PKCS#11 device: the template of the key
 * and, for a key derivation, the base key.
 */
public class PKCS11KeyGenerationSpec extends PKCS11Spec implements AlgorithmParameterSpec {

    /** The template for the secret key. */
    protected SecretKey secretKeyTemplate_;

    /** The key a derivation starts from. */
    protected IAIKPKCS11Key baseKey_;

    /**
     * @param tokenManager       the PKCS#11 token to be used
     * @param secretKeyTemplate  the template for the secret key
     * @param useROSession       if a read-only session should be used
     * @param useUserSession     if a user session should be used
     */
    public PKCS11KeyGenerationSpec(TokenManager tokenManager, SecretKey secretKeyTemplate,
        boolean useROSession, boolean useUserSession) {
        // The session flags go to PKCS11Spec unchanged.
        super(tokenManager, useROSession, useUserSession);
        secretKeyTemplate_ = secretKeyTemplate;
    }

    /**
     * Spec for the default token, to be set up further in builder style.
     */
    public PKCS11KeyGenerationSpec(SecretKey secretKeyTemplate) {
        // The token manager is left to PKCS11Spec's default token.
        super();
        secretKeyTemplate_ = secretKeyTemplate;
    }

    public SecretKey getSecretKeyTemplate() {
        return secretKeyTemplate_;
    }

    /**
     * Sets the base key of a derivation; the derived key is made on the base key's token.
     */
    public PKCS11KeyGenerationSpec setBaseKey(IAIKPKCS11Key baseKey) {
        // baseKey must not be null, because its token manager is read at once.
        baseKey_ = baseKey;
        // This replaces any token manager set earlier, so the derivation runs on the base key's
        // token.
        setTokenManager(baseKey.getTokenManager());
        // Returns this so calls can be chained.
        return this;
    }

    public IAIKPKCS11Key getBaseKey() {
        return baseKey_;
    }
}
