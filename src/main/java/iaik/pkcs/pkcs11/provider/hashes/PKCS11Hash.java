package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.MessageDigest;

/**
 * Class implementing functionality common to PKCS#11 hashes.
 */
public abstract class PKCS11Hash extends MessageDigest implements PKCS11EngineClass {

  /**
   * The TokenManager used.
   */
  protected TokenManager tokenManager_;

  /**
   * The session currently used.
   */
  protected Session session_;

  /**
   * The hash value length of the underlying hash mechanism in byte.
   */
  protected int hashValueLength_;

  /**
   * The mechanism used for hashing.
   */
  protected Mechanism mechanism_;

  /**
   * The mechanisms required by this engine class (only a parameterless copy of {@link #mechanism_}).
   */
  protected Mechanism[] usedMechanisms_;

  /**
   * The mechanism infos required by this engine class (only the digest feature).
   */
  protected MechanismInfo[][] usedMechanismInfos_;

  /**
   * State whether the operation has been initialized.
   */
  protected boolean initialized_;

  /**
   * State whether a concrete PKCS#11 operation (hashing a message) is currently initialized.
   */
  protected boolean pkcs11OperationInitialized_;

  /**
   * State whether to use a software delegate or the underlying PKCS#11 device.
   */
  protected boolean useSoftwareDelegate_;

  /**
   * The software delegate to use.
   */
  protected MessageDigest softwareDelegate_;

  /**
   * Create a new PKCS11Hash.
   * 
   * @param algorithmName
   *          the name of the algorithm
   * @param hashValueLength
   *          the length of the resulting hash values in byte.
   * @param mechanism
   *          the mechanism to use.
   */
  protected PKCS11Hash(String algorithmName, int hashValueLength, final Mechanism mechanism) {
    // The name passed up is later read by getAlgorithm() to request a software delegate, so it
    // must be a standard digest name.
    super(algorithmName);

    if (hashValueLength < 0) {
      // A negative length is rejected here; zero is allowed and would be reported as the digest
      // length on the token path.
      throw new NullPointerException("Argument \"hashValueLength\" must be >= 0.");
    }

    if (mechanism == null) {
      throw new NullPointerException("Argument \"mechanism\" must not be null.");
    }

    hashValueLength_ = hashValueLength;
    mechanism_ = mechanism;
  }

  /**
   * {@inheritDoc}
   * 
   * @see java.security.MessageDigestSpi#engineGetDigestLength()
   */
  protected int engineGetDigestLength() {
    // The delegate reports its own length, so the constant only matters when the token computes
    // the hash.
    return useSoftwareDelegate_? softwareDelegate_.getDigestLength() : hashValueLength_;
  }

  /**
   * {@inheritDoc}
   * 
   * @see java.security.MessageDigestSpi#engineUpdate(byte)
   */
  protected void engineUpdate(final byte input) {
    if (!initialized_) {
      // Lazy setup covers instances used without setTokenManager; it picks token or software once
      // and never re-decides.
      initialize();
    }

    if (useSoftwareDelegate_) {
      softwareDelegate_.update(input);
    } else {
      // After engineDigest or a failed update the token operation is closed, so the next update
      // must start a fresh digestInit.
      if (!pkcs11OperationInitialized_) {
        // try to reinitialize pkcs#11 hash.
        try {
          initializePkcs11Operation();
        } catch (TokenException ex) {
          throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 hash for next operation: " + ex.toString());
        }
      }

      // A single byte is wrapped in its own array because the session only accepts whole arrays.
      final byte[] b = new byte[1];
      b[0] = input;

      try {
        session_.digestUpdate(b);
      } catch (TokenException ex) {
        // A failed update leaves the token operation unusable, so the session is closed and the
        // next update reinitializes from scratch.
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Error updating digest: " + ex);
      }
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see java.security.MessageDigestSpi#engineUpdate(byte[], int, int)
   */
  protected void engineUpdate(final byte[] data, final int offset, final int length) {
    if (data == null) {
      throw new NullPointerException("Argument \"data\" must not be null.");
    }

    // Only the upper bound is checked here; a negative offset or length is left to arraycopy to
    // reject.
    if (offset + length > data.length) {
      throw new IllegalArgumentException("Arguments must satisfy ((offset + length) <= data.length).");
    }

    if (!initialized_) {
      initialize();
    }

    if (useSoftwareDelegate_) {
      softwareDelegate_.update(data, offset, length);
    } else {
      if (!pkcs11OperationInitialized_) {
        // try to reinitialize pkcs#11 hash.
        try {
          initializePkcs11Operation();
        } catch (TokenException ex) {
          throw new IAIKPkcs11Exception("Could not reinitialize PKCS#11 hash for next operation: " + ex.toString());
        }
      }

      final byte[] dataToUpdate;
      // The whole array is passed directly to avoid a copy; any other slice is copied because the
      // session takes no offset.
      if ((offset == 0) && (length == data.length)) {
        dataToUpdate = data;
      } else {
        // make a new array having the appropriate length
        dataToUpdate = new byte[length];
        System.arraycopy(data, offset, dataToUpdate, 0, length);
      }

      try {
        session_.digestUpdate(dataToUpdate);
      } catch (TokenException ex) {
        finalizePkcs11Operation();
        throw new IAIKPkcs11Exception("Error updating digest: " + ex);
      }
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see java.security.MessageDigestSpi#engineDigest()
   */
  protected byte[] engineDigest() {
    byte[] result = null;

    if (!initialized_) {
      initialize();
    }

    if (useSoftwareDelegate_) {
      result = softwareDelegate_.digest();
    } else {
      try {
        if (!pkcs11OperationInitialized_) {
          initializePkcs11Operation();
        }
        result = session_.digestFinal();
        // digestFinal ends the operation on the token, so the flag is cleared before
        // finalizePkcs11Operation to keep it from calling digestFinal a second time.
        pkcs11OperationInitialized_ = false;
      } catch (TokenException ex) {
        throw new IAIKPkcs11Exception("Error updating digest: " + ex);
      } finally {
        // The session is always released after a digest, even on error, so every digest costs a
        // new session on the next update.
        finalizePkcs11Operation();
      }
    }
    return result;
  }

  /**
   * {@inheritDoc}
   * 
   * @see java.security.MessageDigestSpi#engineReset()
   */
  protected void engineReset() {
    if (useSoftwareDelegate_) {
      if (!initialized_) {
        initialize();
      }
      // Initialization may have just chosen the delegate, so reset runs only after initialize sets
      // softwareDelegate_.
      softwareDelegate_.reset();
    } else {
      if (!initialized_) {
        // A fresh initialize already starts a clean token operation, so no finalize and reinit is
        // needed.
        initialize();
      } else {
        // The running token operation is ended and its session disposed before a new one is
        // opened, discarding data hashed so far.
        finalizePkcs11Operation();
        try {
          initializePkcs11Operation();
        } catch (TokenException ex) {
          throw new IAIKPkcs11Exception("Error initializing the PKCS#11 digest: " + ex.toString());
        }
      }
    }
  }

  /**
   * Return the PKCS#11 mechanisms needed by this engine class.
   * 
   * @see iaik.pkcs.pkcs11.provider.PKCS11EngineClass#getUsedMechanisms()
   */
  protected Mechanism[] getUsedMechanisms() {
    if (usedMechanisms_ == null) {
      // A clone is used so that clearing parameters for the capability query leaves the mechanism
      // used for hashing untouched.
      final Mechanism mechanism = (Mechanism) mechanism_.clone();
      mechanism.setParameters(null);

      usedMechanisms_ = new Mechanism[] { mechanism };
    }

    return usedMechanisms_;
  }

  /**
   * Return the mechanism used by this engine class.
   * 
   * @return the mechanism used.
   */
  public Mechanism getUsedMechanism() {
    return mechanism_;
  }

  /**
   * Return the mechanism features needed for this engine class.
   * 
   * @see iaik.pkcs.pkcs11.provider.PKCS11EngineClass#getUsedMechanismFeatures()
   */
  protected MechanismInfo[][] getUsedMechanismFeatures() {
    if (usedMechanismInfos_ == null) {
      final MechanismInfo mechanismInfo = new MechanismInfo();
      mechanismInfo.setDigest(true);

      // One row with one entry: the single mechanism needs only the digest feature.
      usedMechanismInfos_ = new MechanismInfo[][] { { mechanismInfo } };
    }

    return usedMechanismInfos_;
  }

  /**
   * Test whether the given token is supported by this operation.
   * 
   * @param tokenManager
   *          the token manager for the current token.
   * @return true if all required mechanisms and mechanism features are supported, false otherwise.
   */
  public boolean isSupportedBy(TokenManager tokenManager) {
    boolean result;

    try {
      result = tokenManager.isMechanismFeatureSupported(getUsedMechanisms(), getUsedMechanismFeatures());
    } catch (TokenException ex) {
      // A token error while querying is treated as unsupported, which sends initialize to the
      // software delegate if delegation is enabled.
      result = false;
    }

    return result;
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.PKCS11EngineClass#getTokenManager()
   */
  public TokenManager getTokenManager() {
    return tokenManager_;
  }

  /**
   * Initialize this message digest. This method has to be called before using the message digest function.
   */
  protected void initialize() {
    // This overwrites any token manager given by setTokenManager with the provider's, and fails
    // with ClassCastException if the provider is not IAIKPkcs11.
    tokenManager_ = ((IAIKPkcs11) getProvider()).getTokenManager();

    try {
      if (isSupportedBy(tokenManager_)) {
        initializePkcs11Operation();
        // The flag is set only after initializePkcs11Operation succeeds, so a token failure leaves
        // the instance uninitialized and the next call retries.
        useSoftwareDelegate_ = false;
      } else {
        // Without delegation an unsupported token is a hard error rather than a silent software
        // fallback.
        if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
          throw new IAIKPkcs11Exception("Software delegation is disabled and the current token does not support: " +
              mechanism_.toString());
        }

        initializeSoftwareDelegate();
        useSoftwareDelegate_ = true;
      }
    } catch (TokenException ex) {
      throw new IAIKPkcs11Exception("Error initializing the PKCS#11 digest: " + ex.toString());
    }

    initialized_ = true;
  }

  /**
   * If necessary, initialize a session.
   * 
   * @exception TokenException
   *              if session cannot be created.
   */
  protected void initializeSession() throws TokenException {
    if (session_ == null) {
      // An existing session is reused; only a missing one is requested from the token manager.
      this.session_ = tokenManager_.getSession(false);
    }
    // Authorization runs on every call, including for a reused session.
    tokenManager_.makeAuthorizedSession(session_, null);
  }

  /**
   * Initialize the PKCS#11 digest operation using the current mechanism.
   * 
   * @exception TokenException
   *              if initializing the operation fails.
   */
  protected void initializePkcs11Operation() throws TokenException {
    initializeSession();
    session_.digestInit(mechanism_);
    // The flag is set only after digestInit returns, so a failed init is not later closed by
    // finalizePkcs11Operation.
    pkcs11OperationInitialized_ = true;
  }

  /**
   * Finalize the currently active PKCS#11 operation.
   */
  protected void finalizePkcs11Operation() {
    if (pkcs11OperationInitialized_) {
      try {
        // just reset the state of this digest function
        session_.digestFinal();
      } catch (TokenException ex) {
        // ignore exception
      }
    }
    pkcs11OperationInitialized_ = false;
    // Disposal runs even when no operation was active, so callers must not hold session_
    // afterward; it is null from here on.
    tokenManager_.disposeSession(session_);
    session_ = null;
  }

  /**
   * Initialize the software delegate to be used for computation.
   */
  protected void initializeSoftwareDelegate() {
    DelegateProvider delegateProvider;

    if (tokenManager_ == null) {
      // The global delegate provider is used only when no token manager is set.
      delegateProvider = IAIKPkcs11.getGlobalDelegateProvider();
    } else {
      delegateProvider = tokenManager_.getProvider().getDelegateProvider();
    }

    final String algorithm = getAlgorithm();
    softwareDelegate_ = delegateProvider.getMessageDigest(algorithm);
    if (softwareDelegate_ == null) {
      throw new IAIKPkcs11Exception("Could not get delegate message digest engine for " + algorithm);
    }
  }

  /**
   * Method used by the PKCS#11 service class to inform that object before actually using it.
   * 
   * @see iaik.pkcs.pkcs11.provider.PKCS11EngineClass#setTokenManager(iaik.pkcs.pkcs11.provider.TokenManager)
   */
  public void setTokenManager(final TokenManager tokenManager) {

    if (tokenManager == null) {
      throw new NullPointerException("Argument \"tokenManager\" must not be null.");
    }

    tokenManager_ = tokenManager;

    if (!initialized_) {
      initialize();
    }
  }

  /**
   * {@inheritDoc}
   * 
   * @see java.lang.Object#finalize()
   */
  protected void finalize() throws Throwable {
    if (session_ != null) {
      // Only instances still holding a session release it here; after engineDigest session_ is
      // already null.
      finalizePkcs11Operation();
    }
    super.finalize();
  }
}
