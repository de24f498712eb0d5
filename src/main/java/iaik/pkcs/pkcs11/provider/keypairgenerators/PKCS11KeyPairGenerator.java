package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.KeyPair;
import iaik.pkcs.pkcs11.objects.PrivateKey;
import iaik.pkcs.pkcs11.objects.PublicKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PrivateKey;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11PublicKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Base class for all PKCS#11 key-pair generation algorithms.
 */
public abstract class PKCS11KeyPairGenerator extends KeyPairGeneratorSpi implements PKCS11EngineClass
{

  protected TokenManager tokenManager_;

  protected Session session_;

  protected PKCS11KeyPairGenerationSpec keyPairGenerationSpec_;

  protected boolean initialized_;

  protected boolean pkcs11OperationInitialized_;

  protected Mechanism[] usedMechanisms_;

  protected MechanismInfo[][] usedMechanismInfos_;

  protected PKCS11KeyPairGenerator()
  {
  }

  protected Mechanism[] getUsedMechanisms()
  {
    if (this.usedMechanisms_ == null) {
      // The clone is what gets its parameters cleared, so the instance from getMechanism() keeps
      // its own parameters. The support check then compares only the mechanism type.
      Mechanism mechanism = (Mechanism) getMechanism().clone();
      mechanism.setParameters(null);
      this.usedMechanisms_ = (new Mechanism[] { mechanism });
    }
    return this.usedMechanisms_;
  }

  protected MechanismInfo[][] getUsedMechanismFeatures()
  {
    // Built once and cached. It asks the token for a single feature: key-pair generation for the
    // one mechanism above.
    if (this.usedMechanismInfos_ == null) {
      MechanismInfo feat = new MechanismInfo();
      feat.setGenerateKeyPair(true);
      this.usedMechanismInfos_ = (new MechanismInfo[][] { { feat } });
    }
    return this.usedMechanismInfos_;
  }

  public boolean isSupportedBy(TokenManager tokenManager)
  {
    boolean result;
    // A TokenException while querying the token counts as "not supported" and is not passed on.
    try {
      result = tokenManager.isMechanismFeatureSupported(getUsedMechanisms(),
          getUsedMechanismFeatures());
    }
    catch (TokenException ex) {
      result = false;
    }
    return result;
  }

  public void initialize(int keysize, SecureRandom random)
      throws InvalidParameterException
  {
    // The random argument is never used in either overload. The token generates the keys itself. A
    // keysize of -1 comes from generateKeyPair() on an uninitialized generator.
    KeyPair keyPairGeneratorTemplate = IAIKPkcs11
        .getGlobalKeyHandler()
        .getKeyPairGeneratorTemplate(getAlgorithmName(), keysize);

    PKCS11KeyPairGenerationSpec spec = createSpecFromKeyPair(keyPairGeneratorTemplate);

    try {
      initialize(spec, null);
    }
    catch (InvalidAlgorithmParameterException ex) {
      // This overload may only throw InvalidParameterException, so the checked exception is
      // wrapped.
      throw new InvalidParameterException(ex.toString());
    }
  }

  public void initialize(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException
  {
    // A PKCS11KeyPairGenerationSpec is used as given, and only its inner parameter spec is
    // validated. Any other spec, including null, is handed to the global key handler to pick a
    // template, and is not validated here.
    if ((params != null) && (params instanceof PKCS11KeyPairGenerationSpec)) {
      this.keyPairGenerationSpec_ = ((PKCS11KeyPairGenerationSpec) params);
      validateAlgorithmParameterSpec(this.keyPairGenerationSpec_
          .getAlgorithmParameterSpec());
    }
    else {
      this.keyPairGenerationSpec_ = createSpecFromKeyPair(IAIKPkcs11
          .getGlobalKeyHandler().getKeyPairGeneratorTemplate(getAlgorithmName(),
              params));
    }

    this.tokenManager_ = this.keyPairGenerationSpec_.getTokenManager();
    // The session is opened and logged in during initialization, so login or PIN failures surface
    // here rather than in generateKeyPair().
    initializePkcs11Operation();

    this.initialized_ = true;
  }

  /**
   * Generates a new key pair.
   * 
   * @return the generated key pair.
   */
  public java.security.KeyPair generateKeyPair()
  {
    if (!this.initialized_) {
      // Without initialization the generator falls back to the default template for this
      // algorithm.
      initialize(-1, null);
    }

    Mechanism mechanism = getMechanism();

    // Templates are built before the session is checked. Subclasses may change the spec's
    // templates in place here.
    iaik.pkcs.pkcs11.objects.Object privateKeyTemplate = createPrivateKeyCreationTemplate(this.keyPairGenerationSpec_);
    iaik.pkcs.pkcs11.objects.Object publicKeyTemplate = createPublicKeyCreationTemplate(this.keyPairGenerationSpec_);

    // finalizePkcs11Operation() clears this flag after every generation, so each later call opens
    // and logs in a new session.
    if (!this.pkcs11OperationInitialized_) {
      initializePkcs11Operation();
    }

    iaik.pkcs.pkcs11.objects.KeyPair keyPair;
    try {
      keyPair = this.session_.generateKeyPair(mechanism, publicKeyTemplate,
          privateKeyTemplate);
    }
    catch (TokenException ex) {
      // The session is released on failure too, so the next call starts with a new one.
      finalizePkcs11Operation();
      throw new IAIKPkcs11Exception(ex.toString());
    }

    PrivateKey privateKey = keyPair.getPrivateKey();
    iaik.pkcs.pkcs11.objects.PublicKey publicKey = keyPair.getPublicKey();

    IAIKPKCS11PrivateKey pkcs11PrivateKey = createPkcs11PrivateKey(this.tokenManager_,
        privateKey);
    // Non-token (session) objects exist only as long as the session that created them, so such
    // keys keep a reference to it.
    if (!privateKey.getToken().getBooleanValue()) {
      pkcs11PrivateKey.setSession(this.session_);
    }
    IAIKPKCS11PublicKey pkcs11PublicKey = createPkcs11PublicKey(this.tokenManager_,
        publicKey);
    if (!publicKey.getToken().getBooleanValue()) {
      pkcs11PublicKey.setSession(this.session_);
    }

    finalizePkcs11Operation();

    // Key stores are told that the token's contents changed.
    this.tokenManager_.notifyKeyStores();

    return new java.security.KeyPair(pkcs11PublicKey, pkcs11PrivateKey);
  }

  /**
   * Creates the private key template for the key-pair generation. This method
   * is called by generateKeyPair().
   * 
   * @param keyPairGenerationSpec
   *          the PKCS#11 key-pair generation specification.
   * @return the private key template for the key-pair generation.
   */
  protected iaik.pkcs.pkcs11.objects.Object createPrivateKeyCreationTemplate(
      PKCS11KeyPairGenerationSpec keyPairGenerationSpec)
  {
    return keyPairGenerationSpec.getPrivateKeyTemplate();
  }

  /**
   * Creates the public key template for the key-pair generation. This method
   * is called by generateKeyPair().
   * 
   * @param keyPairGenerationSpec
   *          the PKCS#11 key-pair generation specification.
   * @return the public key template for the key-pair generation.
   */
  protected iaik.pkcs.pkcs11.objects.Object createPublicKeyCreationTemplate(
      PKCS11KeyPairGenerationSpec keyPairGenerationSpec)
  {
    return keyPairGenerationSpec.getPublicKeyTemplate();
  }

  /**
   * Factory method used by generateKeyPair() to create the private key object.
   * 
   * @param tokenManager
   *          the token manager of the token where the private key object
   *          belongs to.
   * @param privateKeyObject
   *          the PrivateKey PKCS#11 object that is represented by the
   *          returned IAIKPKCS11PrivateKey.
   * @return a new IAIKPKCS11PrivateKey instance that represents the
   *         privateKeyObject.
   */
  protected IAIKPKCS11PrivateKey createPkcs11PrivateKey(TokenManager tokenManager,
      PrivateKey privateKeyObject)
  {
    return IAIKPKCS11PrivateKey.create(tokenManager, privateKeyObject);
  }

  /**
   * Factory method used by generateKeyPair() to create the public key object.
   * 
   * @param tokenManager
   *          the token manager of the token where the public key object
   *          belongs to.
   * @param publicKeyObject
   *          the PublicKey PKCS#11 object that is represented by the returned
   *          IAIKPKCS11PublicKey.
   * @return a new IAIKPKCS11PublicKey instance that represents the
   *         publicKeyObject.
   */
  protected IAIKPKCS11PublicKey createPkcs11PublicKey(TokenManager tokenManager,
      PublicKey publicKeyObject)
  {
    return IAIKPKCS11PublicKey.create(tokenManager, publicKeyObject);
  }

  /**
   * Performs the steps needed to initialize a new Session instance for the
   * cryptographic operations.
   */
  protected void initializeSession()
  {
    try {
      // An existing session is reused. A session is only requested when none is held.
      if (this.session_ == null) {
        this.session_ = this.tokenManager_
            .getSession(this.keyPairGenerationSpec_.isUseRwSession());
      }

      // The anonymous role authorizes the session without a PIN. Otherwise the spec's SO or user
      // role and PIN are used.
      if (this.keyPairGenerationSpec_.isUseAnonymousRole()) {
        this.tokenManager_.makeAuthorizedSession(this.session_, null);
      }
      else {
        this.tokenManager_.login(this.session_,
            this.keyPairGenerationSpec_.isUseSORole(),
            this.keyPairGenerationSpec_.getPin());
      }

    }
    catch (TokenException e) {
      throw new IAIKPkcs11Exception(e.toString());
    }
  }

  /**
   * Performs the steps needed to initialize the PKCS#11 operation.
   */
  protected void initializePkcs11Operation()
  {
    initializeSession();

    this.pkcs11OperationInitialized_ = true;

  }

  /**
   * Performs the steps needed to finalize the PKCS#11 operation.
   */
  protected void finalizePkcs11Operation()
  {
    // The flag is cleared before disposal, so even if disposal throws, the next generation
    // reinitializes.
    this.pkcs11OperationInitialized_ = false;

    this.tokenManager_.disposeSession(this.session_);
    this.session_ = null;
  }

  /**
   * Gets the PKCS#11 mechanism represented by this key-pair generator.
   * 
   * @return the PKCS#11 mechanism represented by this key-pair generator.
   */
  protected abstract Mechanism getMechanism();

  /**
   * Gets the name of the algorithm implemented by this key-pair generator.
   * 
   * @return the name of the algorithm implemented by this key-pair generator.
   */
  protected abstract String getAlgorithmName();

  /**
   * Creates a PKCS#11 key-pair generation specification from a key pair. This
   * method requires that there is at least one IAIKPkcs11 instance active.
   * 
   * @param pair
   *          the PKCS#11 key pair.
   * @return the created PKCS#11 key-pair generation specification.
   * @throws IAIKPkcs11Exception
   *           if no provider instance is active.
   */
  private static PKCS11KeyPairGenerationSpec createSpecFromKeyPair(KeyPair pair)
  {
    // At least one provider instance must be active. The returned spec always uses the user role.
    IAIKPkcs11 provider = IAIKPkcs11.getCurrentProviderInstance();
    if (provider == null) {
      throw new IAIKPkcs11Exception(
          "No IAIKPkcs11 provider available.");
    }
    else {
      return (PKCS11KeyPairGenerationSpec) new PKCS11KeyPairGenerationSpec(
          pair.getPublicKey(), pair.getPrivateKey()).setUseUserRole(true);
    }
  }

  /**
   * Checks whether the algorithm parameters are valid for the kind of
   * PKCS#11 key-pair generation.
   * 
   * @param parameters
   *          the algorithm parameters.
   * 
   * @throws InvalidAlgorithmParameterException
   *           if the algorithm parameters are not valid.
   */
  protected void validateAlgorithmParameterSpec(
      AlgorithmParameterSpec parameters)
      throws InvalidAlgorithmParameterException
  {
    // The base generator accepts only null parameters. Subclasses that take parameters override
    // this.
    if (parameters != null) {
      throw new InvalidAlgorithmParameterException(
          "This key-pair generator does not accept parameters.");
    }
  }

  protected void finalize() throws Throwable
  {
    // Releases a session still held, for example after initialize() without a following
    // generateKeyPair().
    if (this.session_ != null) {
      this.tokenManager_.disposeSession(this.session_);
    }
    super.finalize();
  }

}
