package iaik.pkcs.pkcs11.provider.keygenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Base of the key generators: makes a secret key on the token with the subclass' mechanism. The
 * template comes from a PKCS11KeyGenerationSpec or, for a key size or other parameters, from the
 * global key handler. The random argument is never used: the token makes the key.
 */
public abstract class PKCS11KeyGenerator extends KeyGeneratorSpi implements PKCS11EngineClass {

    protected PKCS11KeyGenerationSpec keyGenerationSpec_;

    protected TokenManager tokenManager_;

    /** The logged-in session for the next key; null once a key is made. */
    protected Session session_;

    protected boolean initialized_;

    protected abstract Mechanism getMechanism();

    protected abstract String getAlgorithmName();

    public boolean isSupportedBy(TokenManager tokenManager) {
        // compare the mechanism type only
        Mechanism mechanism = (Mechanism) getMechanism().clone();
        mechanism.setParameters(null);
        try {
            return tokenManager.isMechanismFeatureSupported(new Mechanism[] { mechanism },
                new MechanismInfo[][] { { getMechanismFeature() } });
        }
        catch (TokenException ex) {
            // A token error counts as unsupported, so the engine is left out instead of failing.
            return false;
        }
    }

    /** The feature the token must offer for the mechanism: key generation. */
    protected MechanismInfo getMechanismFeature() {
        MechanismInfo feature = new MechanismInfo();
        feature.setGenerate(true);
        return feature;
    }

    protected void engineInit(SecureRandom random) {
        // -1 asks the key handler for its default size.
        engineInit(-1, random);
    }

    /** keysize -1 means the key handler's default size. */
    protected void engineInit(int keysize, SecureRandom random) {
        // The template comes from whichever key handler is global at the time of this call.
        init(specFor(IAIKPkcs11.getGlobalKeyHandler()
            .getKeyGeneratorTemplate(getAlgorithmName(), keysize)));
    }

    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
        // A PKCS11KeyGenerationSpec is used as given. Any other spec, null included, goes to the
        // key handler, which may refuse it.
        if (params instanceof PKCS11KeyGenerationSpec) {
            init((PKCS11KeyGenerationSpec) params);
        }
        else {
            init(specFor(IAIKPkcs11.getGlobalKeyHandler()
                .getKeyGeneratorTemplate(getAlgorithmName(), params)));
        }
    }

    /** A spec for a key handler's template: the user's role in a read-write session. */
    private static PKCS11KeyGenerationSpec specFor(iaik.pkcs.pkcs11.objects.SecretKey template) {
        // No token manager is set, so the spec's default token is used, logged in as the user.
        return (PKCS11KeyGenerationSpec) new PKCS11KeyGenerationSpec(template).setUseUserRole(true);
    }

    private void init(PKCS11KeyGenerationSpec spec) {
        // A session left from an earlier init is given back first, so re-initializing never holds
        // two.
        if (session_ != null) {
            finalizePkcs11Operation();
        }
        keyGenerationSpec_ = spec;
        // The token is taken from the spec, so a base key's token wins.
        tokenManager_ = spec.getTokenManager();
        // This throws before initialized_ is set, so a failed login leaves the generator
        // uninitialized.
        initializePkcs11Operation();
        initialized_ = true;
    }

    /**
     * Gets a session as the spec asks and logs it in, so that PIN failures show at init.
     */
    protected void initializePkcs11Operation() {
        try {
            // A held session is reused; only a missing one is fetched.
            if (session_ == null) {
                session_ = tokenManager_.getSession(keyGenerationSpec_.isUseRwSession());
            }
            if (keyGenerationSpec_.isUseAnonymousRole()) {
                // With the anonymous role no PIN is used for a login.
                tokenManager_.makeAuthorizedSession(session_, null);
            }
            else {
                tokenManager_.login(session_, keyGenerationSpec_.isUseSORole(),
                    keyGenerationSpec_.getPin());
            }
        }
        catch (TokenException ex) {
            // TokenException cannot leave an engine method, so it is rethrown unchecked and only
            // its text is kept.
            throw new IAIKPkcs11Exception(ex.toString());
        }
    }

    /** Hands the session back to the token manager. */
    protected void finalizePkcs11Operation() {
        // A null session_ tells engineGenerateKey and finalize that nothing is left to give back.
        tokenManager_.disposeSession(session_);
        session_ = null;
    }

    protected SecretKey engineGenerateKey() {
        if (!initialized_) {
            // Without an init, the key handler's default template and size are used.
            engineInit((SecureRandom) null);
        }
        if (session_ == null) {
            // Each key gives its session back, so a second generateKey logs in again with the same
            // spec.
            initializePkcs11Operation();
        }
        iaik.pkcs.pkcs11.objects.SecretKey keyObject;
        try {
            keyObject = createKeyObject(session_);
        }
        catch (TokenException ex) {
            // On failure the session is given back before throwing, so none stays held.
            finalizePkcs11Operation();
            throw new IAIKPkcs11Exception(ex.toString());
        }
        IAIKPKCS11SecretKey key = IAIKPKCS11SecretKey.create(tokenManager_, keyObject);
        // a session object lives only as long as its session: the key keeps that open
        if (!keyObject.getToken().getBooleanValue()) {
            key.setSession(session_);
        }
        finalizePkcs11Operation();
        // Key stores are told of the new object on the token.
        tokenManager_.notifyKeyStores();
        return key;
    }

    /**
     * Makes the key on the token: C_GenerateKey with this generator's mechanism and the spec's
     * template.
     */
    protected iaik.pkcs.pkcs11.objects.SecretKey createKeyObject(Session session)
        throws TokenException {
        return (iaik.pkcs.pkcs11.objects.SecretKey) session.generateKey(getMechanism(),
            keyGenerationSpec_.getSecretKeyTemplate());
    }

    protected void finalize() throws Throwable {
        // a session still held after an init without a generateKey
        if (session_ != null) {
            tokenManager_.disposeSession(session_);
        }
        super.finalize();
    }
}
