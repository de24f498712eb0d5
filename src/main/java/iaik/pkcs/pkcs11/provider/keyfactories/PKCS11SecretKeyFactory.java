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
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;

/**
 * Secret-key counterpart of PKCS11KeyFactory, with the same split between token and software paths
 * and the same session lifecycle.
 */
public abstract class PKCS11SecretKeyFactory
    extends SecretKeyFactorySpi
    implements PKCS11EngineClass
{            
    protected TokenManager tokenManager_;
    protected Session session_;
    
    
    /**
     * Set between initializePkcs11Operation and finalizePkcs11Operation; nothing shown here reads
     * it.
     */
    protected boolean pkcs11OperationInitialized_;
    protected PKCS11KeySpec pkcs11KeySpec_;
    
    
    protected javax.crypto.SecretKeyFactory softwareDelegate_;
    

    public boolean isSupportedBy(TokenManager tokenManager)
    {        
        return true;        
    }            
    
    
    /**
     * This is a public method of JCA.
     * Generates a secret key based on the given key spec. If the KeySpec is not of instance
     * PKCS11KeySpec then a software key spec is expected and hence the software
     * implementation is used to generate the key.
     *
     * @param keySpec the key spec used to generate the key - either an extended
     * PKCS#11 spec or a corresponding software key spec.
     * @return the generated secret key.
     * @throws InvalidKeySpecException in case the given key spec is invalid.
     */
    protected SecretKey engineGenerateSecret(KeySpec keySpec)
        throws InvalidKeySpecException
    {
        // first use key handlers
        KeySpec handledKeySpec;
        
        // The key handler may rewrite the spec, so the branch depends on its result.
        handledKeySpec = IAIKPkcs11.getGlobalKeyHandler().handleSecretKeyFactoryGenerateSecret(
                getAlgorithmName(), keySpec);
        
        SecretKey key = null;
        
        if (handledKeySpec instanceof PKCS11KeySpec) {                
            key = pkcs11GenerateSecret(handledKeySpec);
        }
        else {
            // no native PKCS#11 handling - 
            // a software key spec was given, software fall back
            if (softwareDelegate_ == null) {
                // If no delegate exists for the algorithm this throws IAIKPkcs11Exception.
                initializeSoftwareDelegate();                
            }
                        
            key = softwareDelegate_.generateSecret(handledKeySpec);            
        }
        
        return key;
    }
    

    /**
     * This is a public method of JCA.
     * Returns the key specification for the given secret key.
     * If the given key is a PKCS#11 key, then the native provider implementation is used
     * to get the key spec. Otherwise, the software implementation is used.
     *
     * @param key the key to get the specification for.
     * @param keySpecClass the class of key spec.
     * @return a KeySpec object matching this key.
     * @throws InvalidKeySpecException if the requested key specification is
     * inappropriate for the given key or the given key cannot be dealt with.
     */
    protected KeySpec engineGetKeySpec(SecretKey key, Class keySpecClass)
        throws InvalidKeySpecException
    {             
        KeySpec keySpec = null;
        
        // No key handler runs here; only the key's own type decides the path.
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
     * Translates a (secret) key object, whose provider is unknown or potentially unreliable,
     * into a corresponding secret PKCS#11 key object. The native provider's implementation
     * is used if the given key is a PKCS#11 key.
     * Otherwise, the software implementation is used.
     *
     * @param key the key whose provider is unknown or untrusted.
     * @return the translated PKCS#11 key.
     * @throws InvalidKeyException If the given key cannot be processed by this factory.
     */
    protected SecretKey engineTranslateKey(SecretKey key)
        throws InvalidKeyException
    {
        // first use key handlers
        SecretKey handledKey;
        
        handledKey = IAIKPkcs11.getGlobalKeyHandler().handleSecretKeyFactoryTranslateKey(
                getAlgorithmName(), key);
        
        SecretKey translatedKey = null;        
                
        // Decided on the handler's result, so a handler can route a software key to the token or
        // the other way round.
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
     * This is an abstract method since each secret key factory has its own software
     * delegate corresponding to its algorithm.
     *
     * @return the algorithm name which this key factory could be called with
     * in JCA, e.g. "DES".
     */
    protected abstract String getAlgorithmName();

     
    /**
     * This is an abstract method since each key factory has its own software
     * delegate corresponding to its algorithm.
     *
     * @return the name of the corresponding software algorithm of this key factory.
     */
    protected abstract String getSoftwareDelegateAlgorithm();

    
    /**
     * Generates a secret key based on the given PKCS#11 key spec.
     *
     * @param pkcs11KeySpec the key spec used to generate the key (must be of
     * instance <CODE>PKCS11KeySpec</CODE>) - one must construct a <CODE>PKCS11KeySpec</CODE>
     * to wrap the desired key spec that would have normally being sent to the
     * sun provider.
     * @return the generated key.
     * @throws InvalidKeySpecException in case the given key spec is invalid.
     */
    protected abstract SecretKey pkcs11GenerateSecret(KeySpec pkcs11KeySpec)
        throws InvalidKeySpecException;

    
    /**
     * Returns the key specification for the given (secret) key.
     *
     * @param key the key to get the specification for.
     * @param keySpecClass the requested key specification class.
     *
     * @return the requested key specification
     *
     * @exception NullPointerException if either <code>key</code> or
     * <code>keySpec</code> is <code>null</code>.
     * @exception InvalidKeySpecException if the requested key specification is
     * inappropriate for the given key (e.g., the algorithms associated with
     * <code>key</code> and <code>keySpec</code> do not match, or
     * <code>key</code> references a key on a cryptographic hardware device
     * whereas <code>keySpec</code> is the specification of a software-based
     * key), or the given key cannot be dealt with (e.g., the given key has an
     * algorithm or format not supported by this secret-key factory).
     */
    protected abstract KeySpec pkcs11GetKeySpec(SecretKey key, Class keySpecClass)
        throws InvalidKeySpecException;

    /**
     * Translates a PKCS#11 key object into a corresponding PKCS#11 key object of
     * this factory.
     *
     * @param key the key to translate.
     * @return the translated PKCS#11 key.
     */
    protected SecretKey pkcs11TranslateKey(SecretKey key)
        throws InvalidKeyException
    {
        // by default, leave the given key untouched.
        return key;
    }
    
    
    /**
     * Creates the key to stand for the corresponding native PKCS#11 object.
     *
     * @param keyCreationTemplate a template for the key to be created.
     * @return an IAIKPKCS11Key to stand for the generated native PKCS#11 object.
     * @throws InvalidKeySpecException if the given keyCreationTemplate is invalid.
     */
    protected Key createKey(iaik.pkcs.pkcs11.objects.Object keyCreationTemplate)
        throws InvalidKeySpecException
    {        
        Key result = null;
       
        // initializes everything - the key object should be created
        // while the user is logged in.
        initializePkcs11Operation();        
        
        // Only TokenException releases the session here; other exceptions leave it open until
        // finalize.
        try 
        {
            iaik.pkcs.pkcs11.objects.Key nativeKey =
                (iaik.pkcs.pkcs11.objects.Key) session_.createObject(keyCreationTemplate);
                        
            IAIKPKCS11Key cryptoKey = 
                IAIKPKCS11Key.create(tokenManager_, nativeKey);
            
            // set the session if the key is not a token object
            if (!nativeKey.getToken().getBooleanValue()) {
                // Session objects are tied to the session they were created in; token objects are
                // not.
                cryptoKey.setSession(session_);                
            }
            
            // store the PKCS#11 key in the result variable
            result = cryptoKey;           
        }
        catch (TokenException e)
        {            
            finalizePkcs11Operation();
            throw new InvalidKeySpecException("The secret key could not be generated using the given key spec: " 
                    + e.toString());        
        }        
        
        // The session is disposed even though a session key may still hold it, as in
        // PKCS11KeyFactory.
        finalizePkcs11Operation();
        
        tokenManager_.notifyKeyStores();
        
        return result;
    }

    
    /**
     * Initializes the session with the token for doing PKCS11 operations.
     * Cares also for login using the informations in the managed key spec- 
     * it calls tokenManager.login(...) accordingly.
     */
    protected void initializeSession()
    {        
        if (pkcs11KeySpec_ != null) {            
            tokenManager_ = pkcs11KeySpec_.getTokenManager();
                                    
            try {
                // A matching session is reused without a new login.
                if (isSessionAppropriate(session_, pkcs11KeySpec_)) {
                    return;
                }                                                
                
                if (session_ == null) {
                    session_ = tokenManager_.getSession(pkcs11KeySpec_.isUseRwSession());
                }
                
                if (pkcs11KeySpec_.isUseAnonymousRole())
                {
                    tokenManager_.makeAuthorizedSession(session_, null);
                }
                else {
                    // login to authorize & retrieve the private keys
                    tokenManager_.login(session_, pkcs11KeySpec_.isUseSORole(), pkcs11KeySpec_.getPin());
                }
            }
            catch (TokenException ex) {
                // Checked TokenException is rethrown as the unchecked provider exception.
                throw new IAIKPkcs11Exception(ex.toString());
            }
        }
        else {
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
     * Finalizes every thing corrsponding to a PKCS#11 operation e.g. secret key creation.
     */
    protected void finalizePkcs11Operation()
    {
        // reset the flag for the pkcs11OperationInitialized_
        pkcs11OperationInitialized_ = false;

        tokenManager_.disposeSession(session_);                
        session_ = null;
    }    
    
    
    /**
     * Initializes the fall back software secret key factory. This is when there is
     * no native keyFactory to be used and so the software implementation is delegated.
     */
    protected void initializeSoftwareDelegate()
    {        
        DelegateProvider delegateProvider = null;
        // Before any PKCS#11 operation tokenManager_ is null, so the global delegate provider is
        // used.
        if (tokenManager_ != null) {
            delegateProvider = tokenManager_.getProvider().
                    getDelegateProvider();
        }
        else {
            delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
        }
        
        String algorithm = getSoftwareDelegateAlgorithm();
        softwareDelegate_ = delegateProvider.getSecretKeyFactory(algorithm);
        
        if (softwareDelegate_ == null) {
            throw new IAIKPkcs11Exception("Could not get delegate secret key factory engine for "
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
        
        if ((session != null) && (pkcs11KeySpec != null)) {
            SessionInfo sessionInfo = session.getSessionInfo();
            Token token = session.getToken();
            
            State state = sessionInfo.getState();
            boolean roleMatching = state.equals(State.RO_USER_FUNCTIONS)
                    || state.equals(State.RW_USER_FUNCTIONS);
            
            // Same token, read/write mode opposite to the spec's read-only flag, and user login
            // state equal to the spec's user-session flag.
            isAppropriate = 
                    token.equals(tokenManager_.getToken())
                    && (sessionInfo.isRwSession() != pkcs11KeySpec.isUseROSession())
                    && (roleMatching == pkcs11KeySpec.isUseUserSession());                    
        }
        
        return isAppropriate;
    }
    
    
    /**
     * Releases a session that finalizePkcs11Operation did not reach.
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
