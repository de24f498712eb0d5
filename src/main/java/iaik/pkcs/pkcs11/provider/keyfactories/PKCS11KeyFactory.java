package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.SessionInfo;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.Token;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

/**
 * Base for PKCS#11-backed asymmetric key factories. Specs wrapped in PKCS11KeySpec and keys that
 * are IAIKPKCS11Key go to the token; everything else goes to a lazily created software KeyFactory
 * from the delegate provider.
 */
public abstract class PKCS11KeyFactory
    extends KeyFactorySpi
    implements PKCS11EngineClass
{
    
    // PKCS#8 version
    public final static int PKCS8_VERSION = 0;
    
    /**
     * Set from the key spec's token manager on each session initialization; until then it is null,
     * and the software delegate is taken from the global delegate provider.
     */
    protected TokenManager tokenManager_;
    protected Session session_;
    protected boolean pkcs11OperationInitialized_;
    /**
     * Must be set by a subclass before createKey or initializeSession runs, otherwise
     * initializeSession throws.
     */
    protected PKCS11KeySpec pkcs11KeySpec_;
    
    protected KeyFactory softwareDelegate_;

    
    
    /**
     * Every token manager is accepted; subclasses that need a particular mechanism must override
     * this.
     */
    public boolean isSupportedBy(TokenManager tokenManager)
    {        
        return true;        
    }        
    
    
    /**
     * This is a public method of JCA.
     * Generates a public key based on the given key spec. If the KeySpec is not of instance
     * PKCS11KeySpec then a software key spec is expected and hence the software
     * implementation is used to generate the key.
     *
     * @param keySpec the key spec used to generate the key - either an extended
     * PKCS#11 spec or a corresponding software key spec.
     * @return the generated key.
     * @throws InvalidKeySpecException in case the given key spec is invalid.
     */
    protected PublicKey engineGeneratePublic(KeySpec keySpec)
        throws InvalidKeySpecException
    {
        // first use key handlers
        KeySpec handledKeySpec;
        
        // The global key handler may replace the spec, so the PKCS#11 or software branch is chosen
        // by the spec it returns, not by the caller's spec.
        handledKeySpec = IAIKPkcs11.getGlobalKeyHandler().handleKeyFactoryGeneratePublic(
                getAlgorithmName(), keySpec);
        
        PublicKey key = null;
        
        if (handledKeySpec instanceof PKCS11KeySpec) {                
            key = pkcs11GeneratePublic(handledKeySpec);
        }
        else {
            // no native PKCS#11 handling - 
            // a software key spec was given, software fall back
            if (softwareDelegate_ == null) {
                // Created lazily and kept; if no delegate exists for the algorithm this throws
                // IAIKPkcs11Exception rather than InvalidKeySpecException.
                initializeSoftwareDelegate();                
            }            
            
            // software delegate should be initialized in any case...
            key = softwareDelegate_.generatePublic(handledKeySpec);
        }
        
        return key;
    }
    
    
    /**
     * This is a public method of JCA.
     * Generates a private key based on the given key spec. If the KeySpec is not of instance
     * PKCS11KeySpec then a software key spec is expected and hence the software
     * implementation is used to generate the key.
     *
     * @param keySpec the key spec used to generate the key - either an extended
     * PKCS#11 spec or a corresponding software key spec.
     * @return the generated key.
     * @throws InvalidKeySpecException in case the given key spec is invalid.
     */
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec)
        throws InvalidKeySpecException
    {
        // first use key handlers
        KeySpec handledKeySpec;
        
        // As for public keys, the spec returned by the key handler decides which branch runs.
        handledKeySpec = IAIKPkcs11.getGlobalKeyHandler().handleKeyFactoryGeneratePrivate(
                getAlgorithmName(), keySpec);
        
        PrivateKey key = null;        
        
        if (handledKeySpec instanceof PKCS11KeySpec) {
            key = pkcs11GeneratePrivate(handledKeySpec);
        }
        else {
            // no native PKCS#11 handling - 
            // a software key spec was given, software fall back
            if (softwareDelegate_ == null) {
                initializeSoftwareDelegate();                
            }
            
            // software delegate should be initialized in any case...
            key = softwareDelegate_.generatePrivate(handledKeySpec);
        }                        
        
        return key;        
    }


    /**
     * This is a public method of JCA.
     * Returns the key specification for the given key.
     * If the given key is a PKCS#11 key, then the native provider implementation is used
     * to get the key spec. Otherwise, the software implementation is used.
     *
     * @param key the key to get the specification for.
     * @param keySpecClass the class of key spec.
     * @return a KeySpec object matching this key.
     * @throws InvalidKeySpecException if the requested key specification is
     * inappropriate for the given key or the given key cannot be dealt with.
     */
    protected KeySpec engineGetKeySpec(Key key, Class keySpecClass)
        throws InvalidKeySpecException
    {             
        KeySpec keySpec = null;
        
        // Only keys already backed by a token object use the native path; no key handler runs
        // here, unlike generate and translate.
        if (key instanceof IAIKPKCS11Key) {
            keySpec = pkcs11GetKeySpec(key, keySpecClass);
        }
        else {
            // no native PKCS#11 handling 
            
            if (softwareDelegate_ == null) {
                initializeSoftwareDelegate();
            }
            
            keySpec = softwareDelegate_.getKeySpec(key, keySpecClass);
        }
        
        return keySpec;
    }


    /**
     * This is a public method of JCA.
     * Translates a key object, whose provider is unknown or potentially unreliable, into
     * a corresponding PKCS#11 key object. The native provider's implementation
     * is used if the given key is a PKCS#11 key.
     * Otherwise, the software implementation is used.
     *
     * @param key the key whose provider is unknown or untrusted.
     * @return the translated PKCS#11 key.
     * @throws InvalidKeyException If the given key cannot be processed by this factory.
     */
    protected Key engineTranslateKey(Key key)
        throws InvalidKeyException
    {
        // first use key handlers
        Key handledKey;
        
        // The handler may wrap or replace the key; the instanceof test below applies to its
        // result.
        handledKey = IAIKPkcs11.getGlobalKeyHandler().handleKeyFactoryTranslateKey(
                getAlgorithmName(), key);
        
        Key translatedKey = null;        
                
        if (handledKey instanceof IAIKPKCS11Key) {            
            translatedKey = pkcs11TranslateKey(handledKey);
        }
        else {
            // no native PKCS#11 handling - 
            // a software key was given, software fall back
            if (softwareDelegate_ == null) {
                initializeSoftwareDelegate();                
            }
            
            // software delegate should be initialized in any case...
            translatedKey = softwareDelegate_.translateKey(handledKey);
        }                        
        
        return translatedKey;    
    }


    /**
     * This is an abstract method since each key factory has its own software delegate
     * corresponding to its algorithm.
     *
     * @return the name of the corresponding software algorithm of this key factory.
     */
    protected abstract String getSoftwareDelegateAlgorithm();
    

    /**
     * This is an abstract method since each key factory has its own software delegate
     * corresponding to its algorithm.
     *
     * @return the algorithm name which this key factory could be called with
     * in JCA, e.g. "DH".
     */
    protected abstract String getAlgorithmName();        


    /**
     * Initializes the session with the token for doing PKCS11 operations.
     * Cares also for login using the informations in the managed key spec- 
     * it calls tokenManager.login(...) accordingly.
     */
    protected void initializeSession()
    {        
        // Without a PKCS#11 spec there is no token manager, PIN or role to open a session with.
        if (pkcs11KeySpec_ != null) {            
            // The token manager is always re-read from the spec, so a later spec may point at
            // another token.
            tokenManager_ = pkcs11KeySpec_.getTokenManager();
                                    
            try {
                // An open session that already matches token, read/write mode and user state is
                // reused without logging in again.
                if (isSessionAppropriate(session_, pkcs11KeySpec_)) {
                    return;
                }                                                
                
                // A non-null session that does not match is kept and re-authorized below rather
                // than replaced.
                if (session_ == null) {
                    session_ = tokenManager_.getSession(pkcs11KeySpec_.isUseRwSession());
                }
                
                if (pkcs11KeySpec_.isUseAnonymousRole())
                {
                    // Anonymous role: the session is authorized without a PIN.
                    tokenManager_.makeAuthorizedSession(session_, null);
                }
                else {
                    // login to authorize & retrieve the private keys
                    tokenManager_.login(session_, pkcs11KeySpec_.isUseSORole(), pkcs11KeySpec_.getPin());
                }
            }
            catch (TokenException ex) {
                // TokenException is checked, but callers of this method do not declare it, so it
                // is rethrown as the unchecked provider exception.
                throw new IAIKPkcs11Exception(ex.toString());
            }
        }
        else {
            // Reached when a PKCS#11 operation starts before pkcs11KeySpec_ has been assigned.
            throw new IAIKPkcs11Exception("Key factory is not initialized properly. The key spec is not set appropriately.");
        }
    }


    /**
     * Initializes everything to make an PKCS#11 operation e.g. key creation
     * using a PKCS11 key spec. This task is done by initializing a session and then
     * performing login,  and also by calling corresponding initialization methods - in
     * this case initializeSession().
     */
    protected void initializePkcs11Operation()
    {
        // initializes and logins in a session
        initializeSession();
                
        // set the flag for the pkcs11OperationInitialized_ to be true
        pkcs11OperationInitialized_ = true;
    }        
    

    /**
     * Finalizes every thing corrsponding to a PKCS#11 operation e.g. key creation.
     */
    protected void finalizePkcs11Operation()
    {
        // reset the flag for the pkcs11OperationInitialized_
        pkcs11OperationInitialized_ = false;

        // The session is released after every operation; the next initializeSession opens a new
        // one.
        tokenManager_.disposeSession(session_);                
        session_ = null;
    }    
        

    /**
     * Initializes the fall back software key factory. This is when there is
     * no native keyFactory to be used and so the software implementation is delegated.
     */
    protected void initializeSoftwareDelegate()
    {        
        DelegateProvider delegateProvider = null;
        // Prefer the delegate configured for this token's provider; before any PKCS#11 operation
        // there is no token manager, so the global one is used.
        if (tokenManager_ != null) {
            delegateProvider = tokenManager_.getProvider().
                    getDelegateProvider();
        }
        else {
            delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
        }
        
        String algorithm = getSoftwareDelegateAlgorithm();
        softwareDelegate_ = delegateProvider.getKeyFactory(algorithm);
        
        // A missing software implementation is reported here once, instead of as a
        // NullPointerException at the first use.
        if (softwareDelegate_ == null) {
            throw new IAIKPkcs11Exception("Could not get delegate key factory engine for "
                    + algorithm);
        }                        
    }
    
    
    /**
     * This method checks that a session is appropriate to be used for this key factory.
     * That is the session should have the same token as the token manager. Also the
     * state and the session type are checked for compatbility with the given key spec.
     *
     * @param session a session to be checked for compatibility with the managed 
     *                key factory spec.
     * @param pkcs11KeySpec the key spec the session is checked against.
     * @return true if and only if the session is (non null) and has the right config,
     *         and both the session and the key spec are initialized.
     */
    protected boolean isSessionAppropriate(Session session, PKCS11KeySpec pkcs11KeySpec)
        throws TokenException
    {
        boolean isAppropriate = false;        
        
        // A null session means no session is open yet, so it is never appropriate.
        if ((session != null) && (pkcs11KeySpec != null)) {
            SessionInfo sessionInfo = session.getSessionInfo();
            Token token = session.getToken();
            
            State state = sessionInfo.getState();
            // Both RO and RW user-functions states count as logged in as normal user; SO and
            // public states do not.
            boolean roleMatching = state.equals(State.RO_USER_FUNCTIONS)
                    || state.equals(State.RW_USER_FUNCTIONS);
            
            // All three must hold: same token, read/write mode opposite to the spec's read-only
            // flag, and user login state equal to the spec's user-session flag.
            isAppropriate = 
                    token.equals(tokenManager_.getToken())
                    && (sessionInfo.isRwSession() != pkcs11KeySpec.isUseROSession())
                    && (roleMatching == pkcs11KeySpec.isUseUserSession());                    
        }
        
        return isAppropriate;
    }

    
    /**
     * Creates the key to stand for the corresponding native PKCS#11 object.
     *
     * @param keyCreationTemplate a template for the key to be created.
     * @return an IAIKPKCS11Key to stand for the native PKCS#11 object of the
     *         generated object.
     * @throws InvalidKeySpecException if the given keyCreationTemplate is invalid.
     */
    protected Key createKey(iaik.pkcs.pkcs11.objects.Object keyCreationTemplate)
        throws InvalidKeySpecException
    {        
        // On success the returned key owns the native object; a session object also depends on the
        // session set below.
        Key result = null;
        
        // initializes everything - the key object should be created
        // while the user is logged in.
        initializePkcs11Operation();        
        
        // Only TokenException is caught. Any other exception leaves the session open and the
        // operation flag set until finalize runs.
        try 
        {
            // The cast assumes the template describes a key class; any other object type would
            // fail with ClassCastException.
            iaik.pkcs.pkcs11.objects.Key nativeKey =
                (iaik.pkcs.pkcs11.objects.Key) session_.createObject(keyCreationTemplate);
                        
            IAIKPKCS11Key cryptoKey = 
                IAIKPKCS11Key.create(tokenManager_, nativeKey);
            
            // set the session if the key is not a token object
            if (!nativeKey.getToken().getBooleanValue()) {
                // A session object exists only as long as its session, so the key is tied to the
                // session it was created in.
                cryptoKey.setSession(session_);                
            }
            
            // store the PKCS#11 key in the result variable
            result = cryptoKey;           
        }
        catch (TokenException e)
        {            
            // Released before rethrowing, so a failed creation does not leave the session open.
            finalizePkcs11Operation();
            throw new InvalidKeySpecException("Key could not be generated using the given key spec: " 
                    + e.toString());        
        }        
        
        // finalizePkcs11Operation disposes the session that was just handed to a session key.
        // Disposal is up to the token manager; the key keeps its reference.
        finalizePkcs11Operation();
        
        // Key stores are told a new object may exist on the token, so their cached listings can be
        // refreshed.
        tokenManager_.notifyKeyStores();
        
        return result;
    }
              
    
    /**
     * Generates a public key based on the given PKCS#11 key spec.
     *
     * @param pkcs11KeySpec the key spec used to generate the key (must be of
     * instance <CODE>PKCS11KeySpec</CODE>) - one must construct a <CODE>PKCS11KeySpec</CODE>
     * to wrap the desired key spec that would have normally being sent to the
     * sun provider.
     * @return the generated key.
     * @throws InvalidKeySpecException in case the given key spec is invalid.
     */
    protected abstract PublicKey pkcs11GeneratePublic(KeySpec pkcs11KeySpec)
        throws InvalidKeySpecException;
    
    

    /**
     * Generates a private key based on the given PKCS#11 key spec.
     *
     * @param pkcs11KeySpec the key spec used to generate the key (must be of
     * instance <CODE>PKCS11KeySpec</CODE>) - one must construct a <CODE>PKCS11KeySpec</CODE>
     * to wrap the desired key spec that would have normally being sent to the
     * sun provider.
     * @return the generated key.
     * @throws InvalidKeySpecException in case the given key spec is invalid.
     */
    protected abstract PrivateKey pkcs11GeneratePrivate(KeySpec pkcs11KeySpec)
        throws InvalidKeySpecException;
    
    
    /**
     * Returns the key specification for the given PKCS#11 key.
     *
     * @param key the key to get the specification for.
     * @param keySpecClass the class of key spec.
     * @return a KeySpec object matching this key.
     * @throws InvalidKeySpecException if the requested key specification is
     * inappropriate for the given key or the given key cannot be dealt with.
     */
    protected abstract KeySpec pkcs11GetKeySpec(Key key, Class keySpecClass)
        throws InvalidKeySpecException;

    
    /**
     * Translates a PKCS#11 key object into a corresponding PKCS#11 key object of
     * this factory.
     *
     * @param key the key to translate.
     * @return the translated PKCS#11 key.
     * @throws InvalidKeyException If the given key cannot be processed by this factory.
     */
    protected Key pkcs11TranslateKey(Key key)
        throws InvalidKeyException
    {
        // by default, leave the given key untouched.
        return key;
    }

    
    /**
     * Last-chance release of a session left open by an operation that did not finish.
     */
    protected void finalize() throws Throwable
    {        
        // dispose session if not already...
        if (session_ != null) {
            tokenManager_.disposeSession(session_);
        }
        
        super.finalize();
    }

}
