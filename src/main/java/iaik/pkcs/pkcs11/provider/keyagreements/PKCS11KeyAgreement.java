/*
 * Runs a JCE key agreement on a PKCS#11 token by deriving a key with a mechanism the subclass
 * supplies, or passes the whole agreement to a software KeyAgreement when the init key is not a
 * token key and delegation is enabled. Each engine method first lets the global key handler swap
 * the key, then branches on currentKeyIsSoftwareKey_, which init sets. On the token path, init
 * stores the own key and opens a session, doPhase takes one final peer key, and generateSecret
 * builds a template, derives on the token and reads or wraps the result. The session is shared
 * state, opened at init, reopened when missing and handed to derived session keys.
 */
package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.MechanismInfo;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.objects.AESSecretKey;
import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.BlowfishSecretKey;
import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.CAST128SecretKey;
import iaik.pkcs.pkcs11.objects.CAST3SecretKey;
import iaik.pkcs.pkcs11.objects.CASTSecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.GenericSecretKey;
import iaik.pkcs.pkcs11.objects.IDEASecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RC2SecretKey;
import iaik.pkcs.pkcs11.objects.RC4SecretKey;
import iaik.pkcs.pkcs11.objects.RC5SecretKey;
import iaik.pkcs.pkcs11.objects.TwofishSecretKey;
import iaik.pkcs.pkcs11.provider.DelegateProvider;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.PKCS11EngineClass;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Hashtable;

import javax.crypto.KeyAgreement;
import javax.crypto.KeyAgreementSpi;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

public abstract class
  PKCS11KeyAgreement
  extends KeyAgreementSpi
  implements PKCS11EngineClass
{

  /**
   * Token used for sessions and key wrapping; on init it comes from the current provider instance,
   * or from the spec when a PKCS11KeyAgreementSpec is passed.
   */
  protected
    TokenManager
      tokenManager_;

  /**
   * Open session for the token operation, or null when none is held; several methods set it to
   * null after disposing it or handing it to a derived key.
   */
  protected
    Session
     session_;
  
  /**
   * Settings for the token path: session mode, user login and an optional key template that
   * replaces the template built in deriveSecretKey.
   */
  protected
    PKCS11KeyAgreementSpec
      keyAgreementSpec_;
  
  /**
   * initialized_ is set only by the two pkcs11Init methods and guards doPhase and generateSecret;
   * pkcs11OperationInitialized_ tracks whether a session was opened for the current operation.
   */
  protected
    boolean
      keyAgreementSpecChanged_,
      initialized_,
      pkcs11OperationInitialized_;
      
  /**
   * initKey_ is the own key given to init, phaseKey_ the peer key given to the last phase;
   * phaseKey_ also sizes generic derived keys.
   */
  protected
    IAIKPKCS11Key
      initKey_,
      phaseKey_;

  /**
   * Token object of initKey_, already accepted by checkInitKeyObject, and passed as base key to
   * deriveKey.
   */
  protected
    Key
      initKeyObject_;
  
  /**
   * Chooses the path for doPhase and generateSecret; engineInit sets it, so both stay on the path
   * chosen at the last init.
   */
  protected
    boolean
      currentKeyIsSoftwareKey_;
  
  /**
   * Software engine, created on first software init and reused by later ones.
   */
  protected
    KeyAgreement
      softwareDelegate_;

	/**
	 * Lazily built cache, so the clone is made only once per engine.
	 */
	protected
    Mechanism[]
      usedMechanisms_;

  /**
   * Lazily built cache of required features, parallel to usedMechanisms_.
   */
  protected
    MechanismInfo[][]
      usedMechanismInfos_;
  
  /**
   * Used only for the capability check, so the clone is stripped of parameters; cloning leaves the
   * mechanism from getMechanism, and any parameters it carries, untouched.
   */
  protected
    Mechanism[]
    getUsedMechanisms()
  {
    // Built once; later calls return the same array.
    if (usedMechanisms_ == null) {
      Mechanism mechanism = (Mechanism)getMechanism().clone();
      mechanism.setParameters(null);
      usedMechanisms_ = new Mechanism[] {mechanism};
    } // if (usedMechanisms_ == null)
    return usedMechanisms_;
  }

  /**
   * Requires only the derive flag, one entry for the single mechanism, since the token path does
   * its whole agreement with a single deriveKey call.
   */
  protected
    MechanismInfo[][]
    getUsedMechanismFeatures()
  {
    if (usedMechanismInfos_ == null) {
      MechanismInfo mechanismInfo = new MechanismInfo();
      mechanismInfo.setDerive(true);
      usedMechanismInfos_ = new MechanismInfo[][] {{mechanismInfo}};
    } // if (usedMechanismInfos_ == null)
    return usedMechanismInfos_;
  }

  /**
   * Reports whether the token offers the mechanism with derive support; a TokenException during
   * the query counts as not supported instead of being thrown.
   */
  public
    boolean
    isSupportedBy(TokenManager token)
  {
    boolean
      supported;
    try {
      supported =
        token.isMechanismFeatureSupported(getUsedMechanisms(), getUsedMechanismFeatures());
    } // try
    catch (TokenException ex) {
      supported = false;
    } // catch
    return supported;
  }
  
  /**
   * Called on the init key's token object before it is stored; a subclass rejects unsuitable keys
   * here, so a failed check leaves the previous init key in place.
   */
  protected abstract void checkInitKeyObject(Key keyObject) throws InvalidKeyException;
  
  /**
   * Called on the peer key's token object in the last phase, after phaseKey_ has already been set.
   */
  protected abstract void checkPhaseKeyObject(Key keyObject) throws InvalidKeyException;

  /**
   * @param secureRandom The currently implemented PKCS#11 key agreements do not support the SecureRandom argument.
   * It will be ignored.
   */
  protected void
    engineInit(
      java.security.Key key,
      SecureRandom secureRandom)
    throws
      InvalidKeyException
  {
    // The global handler may replace the caller's key, for example with a token key, so the
    // instanceof test below sees the handled key.
    key =
      IAIKPkcs11
        .getGlobalKeyHandler()
        .handleKeyAgreementKey(getAlgorithmName(), key, null);
    // A token key always takes the token path, even if software delegation is enabled.
    if (key instanceof IAIKPKCS11Key) {
      pkcs11Init(key, secureRandom);
      currentKeyIsSoftwareKey_ = false;
    } // if (key instanceof IAIKPKCS11Key)
    else if (IAIKPkcs11.isEnableSoftwareDelegation()) {
      // The delegate is created only once and then reused, so it keeps the provider chosen the
      // first time.
      if (softwareDelegate_ == null) {
        initializeSoftwareDelegate();
      } // if (softwareDelegate_ == null)
      softwareDelegate_.init(key, secureRandom);
      currentKeyIsSoftwareKey_ = true;
    } // else if
    else {
      throw
        new InvalidKeyException(
          "The current key is not a key of this provider, but software delegation is disabled.");
    } // else    
  } // method engineInit

  /**
   * Reuses an open session and opens one only when none is held; the spec decides read-only or
   * read-write, and a user session is authorized on every call, including when the session was
   * reused.
   */
  protected void
    initializeSession()
  {
    try {
      if (session_ == null) {
        if (keyAgreementSpec_.isUseROSession()) {
          session_ = tokenManager_.getSession(false);
        } // if (keyAgreementSpec_.isUseROSession())
        else {
          session_ = tokenManager_.getSession(true);
        } // else
      } // if (session_ == null)
      if (keyAgreementSpec_.isUseUserSession()) {
        tokenManager_.makeAuthorizedSession(session_, null);
      } // if (keyAgreementSpec_.isUseUserSession())
    } // try
    catch (TokenException ex) {
      // Token errors become the unchecked IAIKPkcs11Exception, since the callers do not declare
      // TokenException.
      throw
        new IAIKPkcs11Exception(ex.toString());
    } // catch               
  } // method initializeSession
  
  /**
   * Called at init and again from deriveSecretKey when the session was given away or disposed.
   */
  protected void
    initializePkcs11Operation()
  {
    initializeSession();
    pkcs11OperationInitialized_ = true;
  } // method initializePkcs11Operation
  
  /**
   * Disposes the session and clears the field, so the next derivation opens a fresh one through
   * initializePkcs11Operation.
   */
  protected void
    finalizePkcs11Operation()
  {
    pkcs11OperationInitialized_ = false;
    tokenManager_.disposeSession(session_);
    session_ = null;
  } // method finalizePkcs11Operation

  /**
   * Takes the delegate provider of the bound token manager if there is one, else the global
   * delegate provider; a provider that has no engine for the algorithm name causes an exception.
   */
  protected void
    initializeSoftwareDelegate()
  {

    DelegateProvider
      softwareProvider;

    if (tokenManager_ != null) {
      softwareProvider = tokenManager_.getProvider().getDelegateProvider();
    } // if (tokenManager_ != null)
    else {
      softwareProvider = IAIKPkcs11.getGlobalDelegateProvider();
    } // else
    String algName = getAlgorithmName();
    softwareDelegate_ = softwareProvider.getKeyAgreement(algName);
    if (softwareDelegate_ == null) {
      throw
        new IAIKPkcs11Exception(
          new StringBuffer()
            .append("Could not get delegate key agreement engine for ")
            .append(algName)
            .toString());
    } // if (softwareDelegate_ == null)    
  } // method initializeSoftwareDelegate
  
  /**
   * Name used for the global key handler and for looking up the software delegate engine.
   */
  protected abstract String getAlgorithmName();
  
  /**
   * Token init without parameters: the token manager comes from the current provider instance and
   * the spec is a default one with no key template and user role off.
   */
  protected void
  pkcs11Init(java.security.Key key, SecureRandom secureRandom)
  throws
    InvalidKeyException
  {
    if (key == null) {
      throw
        new NullPointerException(
          "Argument \"key\" must not be null.");
    } // if (key == null)
    if (!(key instanceof IAIKPKCS11Key)) {
      throw
        new InvalidKeyException(
          "Argument \"key\" must be of type IAIKPKCS11Key.");
    } // if (!(key instanceof IAIKPKCS11Key))
    IAIKPkcs11
      cp;
    // Fails if no IAIKPkcs11 provider instance is current, since the token manager is taken from
    // it.
    if ((cp = IAIKPkcs11.getCurrentProviderInstance()) == null) {
      throw
        new IAIKPkcs11Exception(
          "No IAIKPkcs11 provider available.");
    } // if ((cp = IAIKPkcs11.getCurrentProviderInstance()) == null)

    initKey_ = (IAIKPKCS11Key)key;
    Key
      keyObject = initKey_.getKeyObject();
    // The key is checked before any state changes, so an InvalidKeyException leaves the engine as
    // it was.
    checkInitKeyObject(keyObject);
    initKeyObject_ = keyObject;

    // A session left from an earlier init is disposed before the token manager is replaced, so it
    // goes back to the manager that issued it.
    if (session_ != null) {
      finalizePkcs11Operation();
    } // if (session_ != null)
		tokenManager_  = cp.getTokenManager();
    
    keyAgreementSpec_ =
      (PKCS11KeyAgreementSpec)
        new PKCS11KeyAgreementSpec(null)
          .setUseUserRole(false);
    // The session is opened here, at init, and not at derive time.
    initializePkcs11Operation();
    initialized_ = true;
  } // method pkcs11Init
  
  /**
   * Same flow as the two-argument init, but the parameters also reach the key handler and the
   * chosen path.
   */
  protected void
    engineInit(
      java.security.Key key,
      AlgorithmParameterSpec algorithmParameterSpec,
      SecureRandom secureRandom)
    throws
      InvalidKeyException,
      InvalidAlgorithmParameterException
  {
    key =
      IAIKPkcs11
        .getGlobalKeyHandler()
        .handleKeyAgreementKey(getAlgorithmName(), key, algorithmParameterSpec);
    if (key instanceof IAIKPKCS11Key) {
      pkcs11Init(key, algorithmParameterSpec, secureRandom);
      currentKeyIsSoftwareKey_ = false;
    } // if (key instanceof IAIKPKCS11Key)
    else if (IAIKPkcs11.isEnableSoftwareDelegation()) {
      if (softwareDelegate_ == null) {
        initializeSoftwareDelegate();
      } // if (softwareDelegate_ == null)
      softwareDelegate_.init(key, algorithmParameterSpec, secureRandom);
      currentKeyIsSoftwareKey_ = true;
    } // else if
    else {
      throw new InvalidKeyException(
        "The current key is not a key of this provider, but software delegation is disabled.");
    } // else    
  } // method engineInit

  /**
   * Token init with parameters: only a non-null PKCS11KeyAgreementSpec is accepted, and it sets
   * both the token manager and the key template; a null spec is rejected here too, though the
   * message says null is allowed.
   */
  protected void
  pkcs11Init(
    java.security.Key key,
    AlgorithmParameterSpec algorithmParameterSpec,
    SecureRandom secureRandom)
  throws
    InvalidKeyException,
    InvalidAlgorithmParameterException
{
  if (key == null) {
    throw
      new NullPointerException(
        "Argument \"key\" must not be null.");
  } // if (key == null)
  if (!(key instanceof IAIKPKCS11Key)) {
    throw
      new InvalidKeyException(
        "Argument \"key\" must be of type IAIKPKCS11Key.");
  } // if (!(key instanceof IAIKPKCS11Key))
  if ((algorithmParameterSpec != null)
      && (algorithmParameterSpec instanceof PKCS11KeyAgreementSpec)) {

    initKey_ = (IAIKPKCS11Key)key;
    Key
      keyObject = initKey_.getKeyObject();
    // The key is checked before the spec is stored, so a rejected key leaves the former spec and
    // session in place.
    checkInitKeyObject(keyObject);
    initKeyObject_ = keyObject;
    
    keyAgreementSpec_ = (PKCS11KeyAgreementSpec)algorithmParameterSpec;
    // The old session is disposed before tokenManager_ is replaced by the spec's manager.
    if (session_ != null) {
      finalizePkcs11Operation();
    } // if (session_ != null)
    tokenManager_ = keyAgreementSpec_.getTokenManager();

    initializePkcs11Operation();
    initialized_ = true;
  } // if ((algorithmParameterSpec != null) && ...
  else {
    throw new InvalidAlgorithmParameterException(
      "params must be null or instance of PKCS11KeyAgreementSpec");
  } // else
}

  /**
   * Dispatches on the path chosen at init; the handler may replace the peer key first.
   */
  protected java.security.Key
    engineDoPhase(java.security.Key key, boolean lastPhase)
    throws
      InvalidKeyException,
      IllegalStateException
  {
    key = IAIKPkcs11.getGlobalKeyHandler().handleKeyAgreementPhaseKey(getAlgorithmName(), key);
    java.security.Key retKey;
    if (currentKeyIsSoftwareKey_) {
      // The delegation flag is global and read again here, so turning it off after a software init
      // makes later calls fail.
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw
          new InvalidKeyException(
            "The current key is not a key of this provider, but software delegation is disabled.");
      } // if (!IAIKPkcs11.isEnableSoftwareDelegation())
      retKey = softwareDelegate_.doPhase(key, lastPhase);
    } // if (currentKeyIsSoftwareKey_)
    else {
      retKey = pkcs11DoPhase(key, lastPhase);
    } // else
    return retKey;
  } // method engineDoPhase

  /**
   * Token agreements have exactly one phase: the peer key is only stored and checked, no token
   * call happens here, and null is returned because no intermediate key exists.
   */
  protected java.security.Key
  pkcs11DoPhase(java.security.Key key, boolean lastPhase)
  throws InvalidKeyException, IllegalStateException
{
  if (!initialized_) {
    throw new IllegalStateException("Key agreement not initialized!");
  } // if (!initialized_)
  if (key == null) {
    throw
      new NullPointerException(
        "Argument \"key\" must not be null.");
  } // if (key == null)
  if (!(key instanceof IAIKPKCS11Key)) {
    throw
      new InvalidKeyException(
        "Argument \"key\" must be of type IAIKPKCS11Key.");
  } // if (!(key instanceof IAIKPKCS11Key))
  // Any non-final phase is rejected, so callers must pass lastPhase true at once.
  if (!lastPhase){
    throw new IllegalStateException("Multiple phases are unsupported");
  }

  phaseKey_ = (IAIKPKCS11Key)key;
  checkPhaseKeyObject(phaseKey_.getKeyObject());
  keyAgreementSpecChanged_ = true;
  return null;
}

  /**
   * Throws the unchecked IAIKPkcs11Exception when delegation was turned off after a software init,
   * since this method declares no checked key exception.
   */
  protected byte[]
    engineGenerateSecret()
    throws
      IllegalStateException
  {
    byte[]
      ret;
    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw
          new IAIKPkcs11Exception(
            "The current key is not a key of this provider, but software delegation is disabled.");
      } // if (!IAIKPkcs11.isEnableSoftwareDelegation())
      ret = softwareDelegate_.generateSecret();
    } // if (currentKeyIsSoftwareKey_)
    else {
      ret = pkcs11GenerateSecret();
    } // else
    return ret;
  }

  /**
   * Derives a non-sensitive generic or template key and returns its VALUE bytes; it returns null
   * when the attribute is missing, of unknown state or marked sensitive, which can happen when the
   * spec's template makes it sensitive.
   */
  protected byte[]
    pkcs11GenerateSecret()
    throws
      IllegalStateException
  {
    if (!initialized_) {
      throw new IllegalStateException("Key agreement not initialized!");
    } // if (!initialized_)
    Key
      key;
    Hashtable
      atts;
    ByteArrayAttribute
      valueAtt;
    byte[]
      secret = null;

    // A null algorithm makes deriveSecretKey build a generic key whose length comes from
    // getMaxSecretLength of the peer key, unless the spec has a template.
    key = deriveSecretKey(null, false);
    atts = key.getAttributeTable();
    if (((valueAtt = (ByteArrayAttribute)atts.get(Attribute.VALUE)) != null)
        && valueAtt.isStateKnown() && valueAtt.isPresent() && !valueAtt.isSensitive()) {
      secret = valueAtt.getByteArrayValue();
    } // if ((valueAtt = ...
    return secret;
  } // method pkcs11GenerateSecret
  
  protected int
    engineGenerateSecret(byte[] sharedSecret, int offset)
    throws
      IllegalStateException,
      ShortBufferException
  {
    int
      ret;
    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw
          new IAIKPkcs11Exception(
            "The current key is not a key of this provider, but software delegation is disabled.");        
      } // if (!IAIKPkcs11.isEnableSoftwareDelegation())
      ret = softwareDelegate_.generateSecret(sharedSecret, offset);
    } // if (currentKeyIsSoftwareKey_)
    else {
      ret = pkcs11GenerateSecret(sharedSecret, offset);
    } // else
    return ret;
  } // method engineGenerateSecret
  
  /**
   * Returns -1 when no readable secret is derived; otherwise copies the secret and returns its
   * length. For a 32 byte secret, a 40 byte buffer and offset 10, only 30 bytes are free, so
   * ShortBufferException reports 30 available and 32 needed.
   */
  protected int
    pkcs11GenerateSecret(byte[] sharedSecret, int offset)
    throws
      IllegalStateException,
      ShortBufferException
  {
    int ret = -1;
    // Goes through engineGenerateSecret, which on the token path reaches pkcs11GenerateSecret();
    // each call runs a new derive on the token.
    byte[] secret = engineGenerateSecret();
    if (secret != null) {
      ret = secret.length;
      // The buffer is checked only after a secret exists, so a null buffer with no secret returns
      // -1 without an exception.
      if (sharedSecret == null) {
        throw new NullPointerException("Argument \"sharedSecret\" must not be null.");
      }
      if (ret > sharedSecret.length - offset) {
        throw
          new ShortBufferException(
            new StringBuffer()
              .append("Buffer too small. Bytes available: ")
              .append(sharedSecret.length - offset)
              .append(", bytes needed: ")
              .append(ret)
              .toString());
      }
      System.arraycopy(secret, 0, sharedSecret, offset, ret);
    }
    return ret;
  } // method pkcs11GenerateSecret
  
  /**
   * Dispatches like the other generateSecret methods; here a disabled delegation is reported as
   * InvalidKeyException.
   */
  protected SecretKey
    engineGenerateSecret(String algorithm)
    throws
      IllegalStateException,
      NoSuchAlgorithmException,
      InvalidKeyException
  {
    SecretKey
      ret;
    if (currentKeyIsSoftwareKey_) {
      if (!IAIKPkcs11.isEnableSoftwareDelegation()) {
        throw
          new InvalidKeyException(
            "The current key is not a key of this provider, but software delegation is disabled.");        
      } // if (!IAIKPkcs11.isEnableSoftwareDelegation())
      ret = softwareDelegate_.generateSecret(algorithm);
    } // if (currentKeyIsSoftwareKey_)
    else {
      ret = pkcs11GenerateSecret(algorithm);
    } // else
    return ret;
  } // method engineGenerateSecret
  
  /**
   * Derives a sensitive key of the requested type and wraps the token object as a provider
   * SecretKey instead of extracting bytes.
   */
  protected SecretKey
  pkcs11GenerateSecret(String algorithm)
  throws
    IllegalStateException,
    NoSuchAlgorithmException,
    InvalidKeyException
{
    if (!initialized_) {
      throw new IllegalStateException("Key agreement not initialized!");
    } // if (!initialized_)
    Key
      key;
    SecretKey
      ret;
    key = deriveSecretKey(algorithm, true);
    if (key instanceof iaik.pkcs.pkcs11.objects.SecretKey) {
      IAIKPKCS11SecretKey
        pkcs11Key =
          IAIKPKCS11SecretKey.create(tokenManager_, (iaik.pkcs.pkcs11.objects.SecretKey)key);
      // Template-built keys always have token set to false, so this branch is taken for them; a
      // spec template could ask for a token object, which keeps the session here.
      if (!key.getToken().getBooleanValue()) {
        // a session object lives only as long as its session, so the key takes the session over
        pkcs11Key.setSession(session_);
        // With the session handed over, the next derivation opens a new one instead of disposing
        // the key's session.
        session_ = null;
        pkcs11OperationInitialized_ = false;
      } // if (!key.getToken().getBooleanValue())

      // Key stores learn that a new key exists on the token.
      tokenManager_.notifyKeyStores();
      ret = pkcs11Key;

    } // if (key instanceof iaik.pkcs.pkcs11.objects.SecretKey)
    else {
      // The session is disposed before throwing, so an unexpected key type does not leave it open.
      finalizePkcs11Operation();
      throw
        new IAIKPkcs11Exception(
          new StringBuffer()
            .append("Expected a secret key, key derivation returned key: ")
            .append(key)
            .toString());
    } // else
    return ret;
} // method pkcs11GenerateSecret

  /**
   * Builds the template of the derived key, or takes the spec's template as is, then runs
   * deriveKey with the full mechanism from getMechanism and the init key. The generic case reads
   * phaseKey_, so it needs a prior doPhase.
   */
  private
    iaik.pkcs.pkcs11.objects.Key
    deriveSecretKey(String algorithm, boolean sensitive)
    {
      iaik.pkcs.pkcs11.objects.Key
        keyTemplate;
      Mechanism
        mechanism;

      mechanism = getMechanism();

      keyTemplate = null;
      if (keyAgreementSpec_ != null) {
        keyTemplate = keyAgreementSpec_.getKeyTemplate();
      }
      // The algorithm name picks the key type case-insensitively: "aes", "RC4", "RC2", "RC5",
      // "Blowfish", "Twofish", "CAST128" and "CAST5" get 16 bytes, "CAST" and "CAST3" get 8, DES,
      // DESede and IDEA get no length, and null, empty or unknown names get a generic key.
      if (keyTemplate == null) {
        // no key template was provided in the key derivation parameter.
        // try to create a key template for a secret key which will hold
        // the derived secret.
        iaik.pkcs.pkcs11.objects.SecretKey
          derivedKeyTemplate;
        if (algorithm == null || algorithm.equals("")) {
          GenericSecretKey
            gsk;
          derivedKeyTemplate = gsk = new GenericSecretKey();
          // Length comes from the subclass for the peer key, so a generic secret takes its full
          // size from the agreement and not from a fixed value.
          gsk.getValueLen()
            .setLongValue(new Long(getMaxSecretLength(phaseKey_.getKeyObject())));
        } // if (algorithm == null || algorithm.equals(""))
        else if (algorithm.equalsIgnoreCase("AES")) {
          AESSecretKey sk;
          derivedKeyTemplate = sk = new AESSecretKey();
          sk.getValueLen().setLongValue(16L);
        } // else if (algorithm.equalsIgnoreCase("AES"))
        else if (algorithm.equalsIgnoreCase("DESede")) {
          derivedKeyTemplate = new DES3SecretKey();
        }
        else if (algorithm.equalsIgnoreCase("RC4")) {
          RC4SecretKey sk;
          derivedKeyTemplate = sk = new RC4SecretKey();
          sk.getValueLen().setLongValue(16L);
        } // else if (algorithm.equalsIgnoreCase("RC4"))
        else if (algorithm.equalsIgnoreCase("DES")) {
          derivedKeyTemplate = new DESSecretKey();
        } // else if (algorithm.equalsIgnoreCase("DES"))
        else if (algorithm.equalsIgnoreCase("IDEA")) {
          derivedKeyTemplate = new IDEASecretKey();
        } // else if (algorithm.equalsIgnoreCase("IDEA"))
        else  if (algorithm.equalsIgnoreCase("RC2")) {
          RC2SecretKey sk;
          derivedKeyTemplate = sk = new RC2SecretKey();
          sk.getValueLen().setLongValue(16L);
        } // else if (algorithm.equalsIgnoreCase("RC2"))
        else if (algorithm.equalsIgnoreCase("RC5")) {
          RC5SecretKey sk;
          derivedKeyTemplate = sk = new RC5SecretKey();
          sk.getValueLen().setLongValue(16L);
        } // else if (algorithm.equalsIgnoreCase("RC5"))
        else if (algorithm.equalsIgnoreCase("BLOWFISH")) {
          BlowfishSecretKey sk;
          derivedKeyTemplate = sk = new BlowfishSecretKey();
          sk.getValueLen().setLongValue(16L);
        } // else if (algorithm.equalsIgnoreCase("BLOWFISH"))
        else if (algorithm.equalsIgnoreCase("TWOFISH")) {
          TwofishSecretKey sk;
          derivedKeyTemplate = sk = new TwofishSecretKey();
          sk.getValueLen().setLongValue(16L);
        } // else if (algorithm.equalsIgnoreCase("TWOFISH"))
        else if (algorithm.equalsIgnoreCase("CAST128") || algorithm.equalsIgnoreCase("CAST5")) {
          CAST128SecretKey sk;
          derivedKeyTemplate = sk = new CAST128SecretKey();
          sk.getValueLen().setLongValue(16L);
        } // else if (algorithm.equalsIgnoreCase("CAST128") || algorithm.equalsIgnoreCase("CAST5"))
        else if (algorithm.equalsIgnoreCase("CAST3")) {
          CAST3SecretKey sk;
          derivedKeyTemplate = sk = new CAST3SecretKey();
          sk.getValueLen().setLongValue(8L);
        } // else if (algorithm.equalsIgnoreCase("CAST3"))
        else if (algorithm.equalsIgnoreCase("CAST")) {
          CASTSecretKey sk;
          derivedKeyTemplate = sk = new CASTSecretKey();
          sk.getValueLen().setLongValue(8L);
        } // else if (algorithm.equalsIgnoreCase("CAST"))
        else {
          // assume a GenericSecretKey
          GenericSecretKey
          gsk;
          derivedKeyTemplate = gsk = new GenericSecretKey();
          gsk.getValueLen()
          .setLongValue(new Long(getMaxSecretLength(phaseKey_.getKeyObject())));
        }
        // Only built templates get these flags: sensitive per the caller, private, and a session
        // object that lives only while its session does; a spec template keeps its own flags.
        derivedKeyTemplate.getSensitive().setBooleanValue(sensitive);
        derivedKeyTemplate.getToken().setBooleanValue(Boolean.FALSE);
        derivedKeyTemplate.getPrivate().setBooleanValue(Boolean.TRUE);
        keyTemplate = derivedKeyTemplate;
      } // if (keyTemplate == null)

      // The session may be null after a prior generateSecret(String) gave it to a session key, or
      // after a failed derive disposed it.
      if (session_ == null) {
        initializePkcs11Operation();
      } // if (session_ == null)
      try {
        keyTemplate = session_.deriveKey(mechanism, initKeyObject_, keyTemplate);
      } // try
      catch (TokenException ex1) {
        // A failed derive disposes the session, so the next call starts with a fresh one.
        finalizePkcs11Operation();
        throw
          new IAIKPkcs11Exception(ex1.toString());
      } // catch

      return keyTemplate;
    } // method deriveSecretKey

  /**
   * Applies the VALUE attribute test used by pkcs11GenerateSecret() to any secret key object and
   * returns null when the value is not readable.
   */
  protected byte[]
  extractValue(iaik.pkcs.pkcs11.objects.SecretKey secretKeyObject)
  {
    byte[]
      secret = null;
    if (secretKeyObject == null) {
      throw new NullPointerException("Argument \"secretKeyObject\" must not be null.");
    } // if (secretKeyObject == null)
    ByteArrayAttribute
      valueAtt;
    Hashtable
      atts = secretKeyObject.getAttributeTable();
    if (((valueAtt = (ByteArrayAttribute)atts.get(Attribute.VALUE)) != null)
          && valueAtt.isStateKnown() && valueAtt.isPresent() && !valueAtt.isSensitive()) {
        secret = valueAtt.getByteArrayValue();
    } // if ((valueAtt = ...
    return secret;
  } // method extractValue
  
  /**
   * Mechanism for deriveKey, used there as is and, without parameters, for the capability check.
   */
  protected abstract Mechanism getMechanism();
  
  /**
   * Length in bytes for generic derived keys, computed from the peer key's token object.
   */
  protected abstract int getMaxSecretLength(Key keyObject);

  /**
   * Disposes a session still held when the engine is collected, such as one opened at init that no
   * derive took over.
   */
  protected
    void
    finalize()
    throws
      Throwable
  {
    if (session_ != null) {
      finalizePkcs11Operation();
    } // if (session_ != null)
      super.finalize();
  }

}
