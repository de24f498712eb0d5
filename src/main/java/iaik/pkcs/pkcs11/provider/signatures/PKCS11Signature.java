package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Base for JCA signature engines backed by a PKCS#11 token. Keys of this provider are used through
 * a token session, and keys of other providers go to a software delegate when delegation is
 * enabled. Subclasses supply the mechanism and the JCA algorithm name.
 */
public abstract class PKCS11Signature extends SignatureSpi implements PKCS11EngineClass {

    /**
     * Values of operationState_. The field starts at 0, which matches neither value, until a
     * PKCS#11 init sets it.
     */
    protected static final int SIGN = 1;
    protected static final int VERIFY = 2;

    /**
     * Session holding the current sign or verify operation, or null when none is open.
     * initializeSession opens it on demand and finalizePkcs11Operation releases it.
     */
    protected Session session_;

    /** TokenManager corresponding to the current key. */
    protected TokenManager tokenManager_;

    /** Current public key, if in verify mode. */
    protected IAIKPKCS11PublicKey publicKey_;

    /** Current private key, if in sign mode. */
    protected IAIKPKCS11PrivateKey privateKey_;

    /** The current operation state. */
    protected int operationState_;

    /**
     * Whether this object has been initialized with a key of this provider.
     */
    protected boolean initialized_;
    /**
     * Whether a PKCS#11 operation has been initialized. If this is true, also
     * initialized_ must be true.
     */
    protected boolean pkcs11OperationInitialized_;

    /**
     * If true, the current key is from another provider and the calls are delegated to
     * the software provider. If false, the current key is from this provider and all
     * calls are performed through PKCS#11. If null, no key has been set so far.
     */
    protected Boolean currentKeyIsSoftwareKey_;
    
    /** The instance of the software delegation signature implementation. */
    protected Signature softwareDelegate_;

    /**
     * caches the mechanisms used by this signature object.
     */
    protected Mechanism[] usedMechanisms_;

    /**
     * caches the features of the mechanisms used by this signature object.
     */
    protected MechanismInfo[][] usedMechanismInfos_;

    /**
     * Class constructor.
     */
    protected PKCS11Signature() {}
    
    /**
     * Returns an array of the mechanisms used by this signature object. This simple
     * implementation creates and array containing the mechanism returned by
     * {@link #getMechanism()}. For complex implementations, that use more than one
     * mechanism, this method must be overridden.
     * 
     * @return An array of the used mechanisms.
     */
    protected Mechanism[] getUsedMechanisms() {
        // Built once and cached, so later calls return the same array. Parameters are cleared on a
        // clone, so the cached entry carries only the mechanism type and the object from
        // getMechanism keeps its parameters.
        if (usedMechanisms_ == null) {
            Mechanism mechanism = (Mechanism) getMechanism().clone();
            mechanism.setParameters(null);
            usedMechanisms_ = new Mechanism[] {mechanism};
        }
        return usedMechanisms_;
    }

    /**
     * Returns an array of array of the MechanismInfo attributes of the mechanisms used
     * by this signature object. This simple implementation creates and array containing
     * an array of the necessary attributes for the mechanism returned by
     * {@link #getMechanism()}. For complex implementations, that use more than one
     * mechanism, this method must be overridden.
     * 
     * @return An array of array of MechanismInfo attributes of the used mechanisms.
     */
    protected MechanismInfo[][] getUsedMechanismFeatures() {
        // One row for each entry of getUsedMechanisms, holding a sign feature and a verify
        // feature. The two arrays must stay index-aligned when overridden.
        if (usedMechanismInfos_ == null) {
            MechanismInfo signInfo = new MechanismInfo();
            signInfo.setSign(true);
            MechanismInfo verifyInfo = new MechanismInfo();
            verifyInfo.setVerify(true);
            usedMechanismInfos_ = new MechanismInfo[][] {{signInfo, verifyInfo}};
        }
        return usedMechanismInfos_;
    }

    /*
     * Tells whether this signature scheme is supported by the given token.
     * 
     * @param tokenManager The token manager of the token to check support for.
     * 
     * @return True, if this signature scheme is supported, else false.
     */
    public boolean isSupportedBy(TokenManager tokenManager) {
        // A TokenException while querying counts as not supported, so callers get false instead of
        // an exception.
        boolean result = true;
        try {
            result = tokenManager.isMechanismFeatureSupported(getUsedMechanisms(),
                    getUsedMechanismFeatures());
        } catch (TokenException ex) {
            result = false;
        }

        return result;
    }

    /**
     * Gets the PKCS#11 mechanism code of this signature object.
     * 
     * @return The mechanism code.
     */
    protected abstract Mechanism getMechanism();

    /**
     * Initializes the software delegation signature which is used when keys from other
     * providers are supplied.
     */
    protected void initializeSoftwareDelegate() {
        // The delegate provider of the current key's token is preferred. Before any token key has
        // set tokenManager_, the global delegate provider is used.
        DelegateProvider delegateProvider;
        if (tokenManager_ != null) {
            delegateProvider = tokenManager_.getProvider()
                    .getDelegateProvider();
        } else {
            delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
        }

        String algName = getAlgorithmName();
        softwareDelegate_ = delegateProvider.getSignature(algName);
        // This is an unchecked exception, so the init methods pass it on rather than turning it
        // into an InvalidKeyException.
        if (softwareDelegate_ == null) {
            throw new IAIKPkcs11Exception(
                    "Could not get delegate signature engine for " + algName);
        }
    }

    /**
     * Gets the algorithm name according to the JCA.
     * 
     * @return The JCA algorithm name.
     */
    protected abstract String getAlgorithmName();

    /**
     * Initializes this signature object for verification.
     * 
     * @param publicKey
     *          The verification key.
     * @exception InvalidKeyException
     *              If an error occurred.
     */
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        // The global key handler may return a different key than the one given. Only the returned
        // key decides between the PKCS#11 path and the software delegate.
        PublicKey k;
        k = IAIKPkcs11.getGlobalKeyHandler().handleVerificationKey(getAlgorithmName(),
                publicKey);
        
        if (k instanceof IAIKPKCS11Key) {
            currentKeyIsSoftwareKey_ = Boolean.FALSE;

            // currentKeyIsSoftwareKey_ is set first so that replaying parameters given before any
            // key reaches pkcs11SetParameter instead of being stored again. The pending spec is
            // kept, so it is replayed on every later init.
            if (pendingParameterSpec != null) {
                try {
                    engineSetParameter(pendingParameterSpec);
                } catch (InvalidAlgorithmParameterException e) {
                    throw new InvalidKeyException(e.toString(), e);
                }
            }

            pkcs11InitVerify(k);
        } else {
            if (IAIKPkcs11.isEnableSoftwareDelegation()) {
                currentKeyIsSoftwareKey_ = Boolean.TRUE;

                // The delegate is created on the first foreign key and reused on later inits.
                if (softwareDelegate_ == null) {
                    initializeSoftwareDelegate();
                }
                // Parameters are replayed only once the delegate exists, because
                // engineSetParameter now forwards to it.
                if (pendingParameterSpec != null) {
                    try {
                        engineSetParameter(pendingParameterSpec);
                    } catch (InvalidAlgorithmParameterException e) {
                        throw new InvalidKeyException(e.toString(), e);
                    }
                }
                softwareDelegate_.initVerify(k);
            } else {
                throw new InvalidKeyException(
                        "The current key is not a key of this provider,"
                                + " but software delegation is disabled.");
            }
        }
    }

    /**
     * Initializes this signature object for verification.
     * 
     * @param publicKey
     *          The verification key.
     * @exception InvalidKeyException
     *              If an error occurred.
     */
    protected void pkcs11InitVerify(PublicKey publicKey) throws InvalidKeyException {
        // Only IAIKPKCS11PublicKey instances are accepted. Other kinds of IAIKPKCS11Key fail here.
        if (!(publicKey instanceof IAIKPKCS11PublicKey)) {
            throw new InvalidKeyException(
                    "Public key must be of type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey!");
        }
        if (session_ != null) {
            finalizePkcs11Operation();
        }
        publicKey_ = (IAIKPKCS11PublicKey) publicKey;
        tokenManager_ = publicKey_.getTokenManager();

        // The state must be set before initializePkcs11Operation, which chooses between signInit
        // and verifyInit from it.
        operationState_ = VERIFY;

        initializePkcs11Operation();
        // Set only after the token accepted the init, so a failure leaves the previous value.
        initialized_ = true;
    }

    /**
     * Initializes this signature object for signing.
     * 
     * @param privateKey
     *          The private key to initialize for sign.
     * @exception InvalidKeyException
     *              If an error occurred.
     */
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        PrivateKey k;
        k = IAIKPkcs11.getGlobalKeyHandler().handleSignatureKey(getAlgorithmName(),
                privateKey);

        // Same routing as engineInitVerify: the key returned by the key handler selects PKCS#11 or
        // the delegate, and pending parameters are replayed once the route is known.
        if (k instanceof IAIKPKCS11Key) {
            currentKeyIsSoftwareKey_ = Boolean.FALSE;

            if (pendingParameterSpec != null) {
                try {
                    engineSetParameter(pendingParameterSpec);
                } catch (InvalidAlgorithmParameterException e) {
                    throw new InvalidKeyException(e.toString(), e);
                }
            }

            pkcs11InitSign(k);
        } else {
            if (IAIKPkcs11.isEnableSoftwareDelegation()) {
                currentKeyIsSoftwareKey_ = Boolean.TRUE;

                if (softwareDelegate_ == null) {
                    initializeSoftwareDelegate();
                }
                if (pendingParameterSpec != null) {
                    try {
                        engineSetParameter(pendingParameterSpec);
                    } catch (InvalidAlgorithmParameterException e) {
                        throw new InvalidKeyException(e.toString(), e);
                    }
                }

                softwareDelegate_.initSign(k);
            } else {
                throw new InvalidKeyException(
                        "The current key is not a key of this provider,"
                                + " but software delegation is disabled.");
            }
        }
    }

    /**
     * Reuses an open session and otherwise takes one from tokenManager_. A TokenException is
     * rethrown unchecked.
     */
    protected void initializeSession() {
        try {
            if (session_ == null) {
                session_ = tokenManager_.getSession(false);
            }
        } catch (TokenException e) {
            throw new IAIKPkcs11Exception(e.toString());
        }
    }

    /**
     * Starts the operation selected by operationState_ with the matching key. On the not-logged-in
     * error the session is authorized and the init is retried once. Any other failure, or a failed
     * retry, becomes an InvalidKeyException carrying the first error. The initialized flag is set
     * only on success.
     */
    protected void initializePkcs11Operation() throws InvalidKeyException {
        initializeSession();

        try {
            if (operationState_ == SIGN) {
                session_.signInit(getMechanism(), privateKey_.getKeyObject());
            } else {
                session_.verifyInit(getMechanism(), publicKey_.getKeyObject());
            }
        } catch (TokenException e) {
            // authorize the session and retry once
            if (((PKCS11Exception) e).getErrorCode() == PKCS11Constants.CKR_USER_NOT_LOGGED_IN) {
                try {
                    tokenManager_.makeAuthorizedSession(session_, null);

                    if (operationState_ == SIGN) {
                        session_.signInit(getMechanism(), privateKey_.getKeyObject());
                    } else {
                        session_.verifyInit(getMechanism(), publicKey_.getKeyObject());
                    }
                } catch (TokenException e2) {
                    throw new InvalidKeyException(e.toString());
                }
            } else {
                throw new InvalidKeyException(e.toString());
            }
        }

        pkcs11OperationInitialized_ = true;
    }

    /**
     * A session with an initialized operation is closed, and any other session is disposed. In
     * both cases session_ becomes null, so the next operation opens a fresh one.
     */
    protected void finalizePkcs11Operation() {
        if (pkcs11OperationInitialized_) {
            pkcs11OperationInitialized_ = false;
            tokenManager_.closeSession(session_);
            session_ = null;
        } else {
            tokenManager_.disposeSession(session_);
            session_ = null;
        }
    }

    /**
     * Initializes this signature for signing.
     * 
     * @param privateKey
     *          The private key to initialize for sign.
     * @exception InvalidKeyException
     *              If an error occurred.
     */
    protected void pkcs11InitSign(PrivateKey privateKey) throws InvalidKeyException {
        // Only IAIKPKCS11PrivateKey instances are accepted. The state is set before the token
        // init, which reads it.
        if (!(privateKey instanceof IAIKPKCS11PrivateKey)) {
            throw new InvalidKeyException(
                    "Private key must be of type iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey!");
        }
        if (session_ != null) {
            finalizePkcs11Operation();
        }
        privateKey_ = (IAIKPKCS11PrivateKey) privateKey;
        tokenManager_ = privateKey_.getTokenManager();

        operationState_ = SIGN;

        initializePkcs11Operation();
        initialized_ = true;
    }

    /**
     * Updates this signature object with one data byte.
     * 
     * @param data
     *          The data byte to realize the update with.
     * @exception SignatureException
     *              If an error occurred.
     */
    protected void engineUpdate(byte data) throws SignatureException {
        // Before any init there is no route, so updates fail with IllegalStateException. The
        // global delegation setting is read again on every call, not only at init.
        if (currentKeyIsSoftwareKey_ == null) {
            throw new IllegalStateException();
        } else if (currentKeyIsSoftwareKey_.booleanValue()) {
            if (IAIKPkcs11.isEnableSoftwareDelegation()) {
                softwareDelegate_.update(data);
            } else {
                throw new IAIKPkcs11Exception(
                        "The current key is not a key of this provider,"
                                + " but software delegation is disabled.");
            }
        } else {
            pkcs11Update(data);
        }
    }

    /**
     * Updates this signature object with one data byte.
     * 
     * @param data
     *          The data byte to realize the update with.
     * @exception SignatureException
     *              If an error occurred.
     */
    protected void pkcs11Update(byte data) throws SignatureException {
        if (!initialized_) {
            throw new SignatureException("Signature object not initialzed");
        }

        // The single byte goes through the same checks and copy as the array update.
        pkcs11Update(new byte[] {data}, 0, 1);
    }

    /**
     * Updates this signature object.
     * 
     * @param data
     *          The buffer containing the data to realize the update with.
     * @param offset
     *          The offset to start in buffer.
     * @param len
     *          The number of bytes to process.
     * @exception SignatureException
     *              If an error occurred.
     */
    protected void engineUpdate(byte[] data, int offset, int len)
            throws SignatureException {
        if (currentKeyIsSoftwareKey_ == null) {
            throw new IllegalStateException();
        } else if (currentKeyIsSoftwareKey_.booleanValue()) {
            if (IAIKPkcs11.isEnableSoftwareDelegation()) {
                softwareDelegate_.update(data, offset, len);
            } else {
                throw new IAIKPkcs11Exception(
                        "The current key is not a key of this provider,"
                                + " but software delegation is disabled.");
            }
        } else {
            pkcs11Update(data, offset, len);
        }
    }

    /**
     * Updates this signature object.
     * 
     * @param data
     *          The buffer containing the data to realize the update with.
     * @param offset
     *          The offset to start in buffer.
     * @param len
     *          The number of bytes to process.
     * @exception SignatureException
     *              If an error occurred.
     */
    protected void pkcs11Update(byte[] data, int offset, int len)
            throws SignatureException {
        if (!initialized_) {
            throw new SignatureException("Signature object not initialzed");
        }

        // Example: with data.length 10, offset 8 and len 3, the sum 11 exceeds 10 and the call is
        // rejected.
        if ((offset + len) > data.length) {
            throw new IllegalArgumentException(
                    "Arguments must satisfy ((offset + length) <= data.length).");
        }

        // After a sign or verify has finished, no operation is open. The next update restarts it
        // with the same key and mode, so one object serves several signatures without a new init.
        // If the restart fails, the session is released.
        if (!pkcs11OperationInitialized_) {
            try {
                initializePkcs11Operation();
            } catch (InvalidKeyException e) {
                finalizePkcs11Operation();
                throw new IAIKPkcs11Exception(
                        "Could not reinitialize PKCS#11 signature for next operation: "
                                + e.toString());
            }
        }

        // Copies exactly the requested range because the session takes a whole array. For example,
        // offset 2 and len 3 pass data[2] to data[4].
        byte[] bytesToProcess = new byte[len];
        System.arraycopy(data, offset, bytesToProcess, 0, bytesToProcess.length);

        try {
            if (operationState_ == SIGN) {
                session_.signUpdate(bytesToProcess);
            } else if (operationState_ == VERIFY) {
                session_.verifyUpdate(bytesToProcess);
            } else {
                throw new SignatureException("Signature object in undefined state");
            }
        } catch (TokenException e) {
            // A token error ends the operation and releases the session. The next update starts a
            // new operation, and the data fed so far is not part of it.
            finalizePkcs11Operation();
            throw new SignatureException(e.toString());
        }
    }

    /**
     * Generates the signature.
     * 
     * @return the signature.
     * @exception SignatureException
     *              If an error occurred.
     */
    protected byte[] engineSign() throws SignatureException {
        if (currentKeyIsSoftwareKey_ == null) {
            throw new IllegalStateException();
        } else if (currentKeyIsSoftwareKey_.booleanValue()) {
            if (IAIKPkcs11.isEnableSoftwareDelegation()) {
                return softwareDelegate_.sign();
            } else {
                throw new IAIKPkcs11Exception(
                        "The current key is not a key of this provider,"
                                + " but software delegation is disabled.");
            }
        } else {
            return pkcs11Sign();
        }
    }

    /**
     * Generates the signature.
     * 
     * @return the signature.
     * @exception SignatureException
     *              If an error occurred.
     */
    protected byte[] pkcs11Sign() throws SignatureException {
        // Only a sign init permits signing, so an object initialized for verify fails here.
        if (operationState_ != SIGN) {
            throw new SignatureException("Signature object not in sign state");
        }

        if (!initialized_) {
            throw new SignatureException("Signature object not initialzed");
        }

        // When sign follows a finished operation with no update in between, the operation is
        // restarted, so the signature covers empty input.
        if (!pkcs11OperationInitialized_) {
            try {
                initializePkcs11Operation();
            } catch (InvalidKeyException e) {
                finalizePkcs11Operation();
                throw new IAIKPkcs11Exception(
                        "Could not reinitialize PKCS#11 signature for next operation: "
                                + e.toString());
            }
        }

        // On success the flag is cleared before the finally, so the session is disposed. On error
        // the flag is still set, so the session is closed.
        try {
            byte[] result = session_.signFinal();
            pkcs11OperationInitialized_ = false;
            return result;
        } catch (TokenException e) {
            throw new SignatureException(e.toString());
        } finally {
            finalizePkcs11Operation();
        }
    }

    /**
     * Verifies the signature.
     * 
     * @param sigBytes
     *          The signature bytes.
     * @return True, if signature was verified successfully.
     * @exception SignatureException
     *              If an error occurred.
     */
    protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
        if (currentKeyIsSoftwareKey_ == null) {
            throw new IllegalStateException();
        } else if (currentKeyIsSoftwareKey_.booleanValue()) {
            if (IAIKPkcs11.isEnableSoftwareDelegation()) {
                return softwareDelegate_.verify(sigBytes);
            } else {
                throw new IAIKPkcs11Exception(
                        "The current key is not a key of this provider,"
                                + " but software delegation is disabled.");
            }
        } else {
            return pkcs11Verify(sigBytes);
        }
    }

    /**
     * Verifies the signature.
     * 
     * @param sigBytes
     *          The signature bytes.
     * @return True, if signature was verified successfully.
     * @exception SignatureException
     *              If an error occurred.
     */
    protected boolean pkcs11Verify(byte[] sigBytes) throws SignatureException {
        if (operationState_ != VERIFY) {
            throw new SignatureException("Signature object not in verify state");
        }

        if (!initialized_) {
            throw new SignatureException("Signature object not initialzed");
        }

        // When verify follows a finished operation with no update in between, the operation is
        // restarted over empty input.
        if (!pkcs11OperationInitialized_) {
            try {
                initializePkcs11Operation();
            } catch (InvalidKeyException e) {
                finalizePkcs11Operation();
                throw new IAIKPkcs11Exception(
                        "Could not reinitialize PKCS#11 signature for next operation: "
                                + e.toString());
            }
        }

        // An invalid signature yields false; any other token failure is thrown. On success and on
        // the invalid-signature code the flag is cleared, so the session is disposed. On other
        // errors it stays set, so the session is closed.
        try {
            session_.verifyFinal(sigBytes);
            pkcs11OperationInitialized_ = false;
            return true;
        } catch (PKCS11Exception pkcs11ex) {
            long rv = pkcs11ex.getErrorCode();
            if (rv == PKCS11Constants.CKR_SIGNATURE_INVALID) {
                pkcs11OperationInitialized_ = false;
                return false;
            } else {
                throw new SignatureException(pkcs11ex.toString());
            }
        } catch (TokenException e) {
            throw new SignatureException(e.toString());
        } finally {
            finalizePkcs11Operation();
        }
    }

    /** Parameters given before a key was set; applied when a key is set. */
    private AlgorithmParameterSpec pendingParameterSpec;

    /**
     * Sets the parameters of the signature mechanism.
     * 
     * @param parametersSpec
     *          The parameters.
     * @exception InvalidAlgorithmParameterException
     *              If an error occurred.
     */
    protected void engineSetParameter(AlgorithmParameterSpec parametersSpec)
            throws InvalidAlgorithmParameterException {
        // With no key yet, the spec is only stored, and later specs replace earlier ones. It is
        // checked at the next init, where a rejection surfaces as an InvalidKeyException. A spec
        // applied to a key replaces the stored one too, so the next init replays the latest.
        if (currentKeyIsSoftwareKey_ == null) {
            pendingParameterSpec = parametersSpec;
        } else if (currentKeyIsSoftwareKey_.booleanValue()) {
            if (IAIKPkcs11.isEnableSoftwareDelegation()) {
                softwareDelegate_.setParameter(parametersSpec);
                pendingParameterSpec = parametersSpec;
            } else {
                throw new IAIKPkcs11Exception(
                        "The current key is not a key of this provider,"
                                + " but software delegation is disabled.");
            }
        } else {
            pkcs11SetParameter(parametersSpec);
            pendingParameterSpec = parametersSpec;
        }
    }

    /**
     * Sets the parameters of the signature mechanism.
     * 
     * @param parametersSpec
     *          The parameters.
     * @exception InvalidAlgorithmParameterException
     *              If an error occurred.
     */
    protected void pkcs11SetParameter(AlgorithmParameterSpec parametersSpec)
            throws InvalidAlgorithmParameterException {
        // Subclasses whose mechanism takes parameters override this. Here any spec used with a
        // token key fails, including one replayed during init, which reaches the init caller
        // unchecked.
        throw new UnsupportedOperationException(
                "This method not supported by this class!");
    }

    /**
     * Sets a parameter by name (deprecated JCA method).
     * 
     * @param param
     *          The name of the parameter.
     * @param value
     *          The value of the parameter.
     * @exception InvalidParameterException
     *              If an error occurred.
     */
    protected void engineSetParameter(String param, Object value)
            throws InvalidParameterException {
        // Unlike the spec variant, a call made before any key goes to the PKCS#11 variant, which
        // rejects it by default.
        if (currentKeyIsSoftwareKey_ != null && currentKeyIsSoftwareKey_.booleanValue()) {
            if (IAIKPkcs11.isEnableSoftwareDelegation()) {
                softwareDelegate_.setParameter(param, value);
            } else {
                throw new IAIKPkcs11Exception(
                        "The current key is not a key of this provider,"
                                + " but software delegation is disabled.");
            }
        } else {
            pkcs11SetParameter(param, value);
        }
    }

    /**
     * Sets a parameter by name (deprecated JCA method).
     * 
     * @param param
     *          The name of the parameter.
     * @param value
     *          The value of the parameter.
     * @exception InvalidParameterException
     *              If an error occurred.
     */
    protected void pkcs11SetParameter(String param, Object value)
            throws InvalidParameterException {
        throw new UnsupportedOperationException("Method not supported!");
    }

    /**
     * Gets a parameter by name (deprecated JCA method).
     * 
     * @param param
     *          The name of the parameter.
     * @return The parameter value.
     * @exception InvalidParameterException
     *              If an error occurred.
     */
    protected Object engineGetParameter(String param) throws InvalidParameterException {
        // A call made before any key goes to the PKCS#11 variant, which rejects it by default.
        if (currentKeyIsSoftwareKey_ != null && currentKeyIsSoftwareKey_.booleanValue()) {
            if (IAIKPkcs11.isEnableSoftwareDelegation()) {
                return softwareDelegate_.getParameter(param);
            } else {
                throw new IAIKPkcs11Exception(
                        "The current key is not a key of this provider,"
                                + " but software delegation is disabled.");
            }
        } else {
            return pkcs11GetParameter(param);
        }
    }

    /**
     * Gets a parameter by name (deprecated JCA method).
     * 
     * @param param
     *          The name of the parameter.
     * @return The parameter value.
     * @exception InvalidParameterException
     *              If an error occurred.
     */
    protected Object pkcs11GetParameter(String param) throws InvalidParameterException {
        throw new UnsupportedOperationException("Method not supported!");
    }

    /**
     * Destructor for this signature object. The most important task of this method is to
     * close the session to this signature object.
     * 
     * @exception Throwable
     *              If an error occurred.
     */
    protected void finalize() throws Throwable {
        // Releases a session still held when the object is collected. Without a session there is
        // nothing to release.
        if (session_ != null) {
            finalizePkcs11Operation();
        }
        super.finalize();
    }

}
