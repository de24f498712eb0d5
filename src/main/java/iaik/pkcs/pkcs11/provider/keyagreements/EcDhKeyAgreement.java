/*
 * Supplies the ECDH specifics to PKCS11KeyAgreement. engineInit converts the caller's parameter
 * spec into a PKCS11EcDHKeyAgreementParameterSpec before handing it to the base. getMechanism then
 * combines the stored spec with the peer's EC point to build a derive mechanism, choosing plain or
 * cofactor derivation from the spec's flag. Spec classes are compared by exact class; they are
 * loaded by name on first use and cached in static fields that all instances share.
 */
package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.ECDSAPublicKey;
import iaik.pkcs.pkcs11.parameters.EcDH1KeyDerivationParameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

public class EcDhKeyAgreement extends PKCS11KeyAgreement {
  protected static final String KEY_AGREEEMENT_ALGORITHM_NAME = "ECDH";
  
  protected Mechanism mechanism_;
  
  protected iaik.pkcs.pkcs11.Mechanism[] getUsedMechanisms() {
    if (this.usedMechanisms_ == null)
      this.usedMechanisms_ = (new iaik.pkcs.pkcs11.Mechanism[] {iaik.pkcs.pkcs11.Mechanism.get(PKCS11Constants.CKM_ECDH1_DERIVE) });
    return this.usedMechanisms_;
  }
  
  protected String getAlgorithmName() {
    return KEY_AGREEEMENT_ALGORITHM_NAME;
  }
  

  /**
   * Cached Class objects for the three spec types, each filled on first use through loadClass.
   */
  private static Class specClass;
  private static Class specWithKdfClass;
  private static Class ecDhSpecClass;
  
  protected void engineInit(Key key, AlgorithmParameterSpec params,
      SecureRandom random) throws InvalidKeyException,
      InvalidAlgorithmParameterException {
    PKCS11EcDHKeyAgreementParameterSpec ecDhParams;
    
    // This is an exact class match, not instanceof: only bare PKCS11KeyAgreementSpec or
    // PKCS11KeyAgreementSpecWithKDF objects are converted, and any other subclass that is not the
    // EC spec is rejected below.
    if (params.getClass().equals(specClass != null ? specClass : (specClass = loadClass("iaik.pkcs.pkcs11.provider.keyagreements.PKCS11KeyAgreementSpec")))
        || params.getClass().equals(specWithKdfClass != null ? specWithKdfClass : (specWithKdfClass = loadClass("iaik.pkcs.pkcs11.provider.keyagreements.PKCS11KeyAgreementSpecWithKDF")))) {
      // The conversion copies the template, session and login settings and any KDF type; shared
      // data stays null and the cofactor flag stays off.
      ecDhParams = new PKCS11EcDHKeyAgreementParameterSpec((PKCS11KeyAgreementSpec)params);
    } else if (!(params instanceof PKCS11EcDHKeyAgreementParameterSpec)) {
      // The EC spec class is loaded here only to put its name in the error message.
      throw new InvalidAlgorithmParameterException("params must be of intance"
          + (ecDhSpecClass != null ? ecDhSpecClass : (ecDhSpecClass = loadClass("iaik.pkcs.pkcs11.provider.keyagreements.PKCS11EcDHKeyAgreementParameterSpec"))).getName());
    } else {
      ecDhParams = (PKCS11EcDHKeyAgreementParameterSpec)params;
    }

    super.engineInit(key, ecDhParams, random);
  }

  protected void checkInitKeyObject(iaik.pkcs.pkcs11.objects.Key key) throws InvalidKeyException {
    if (key == null)
      throw new NullPointerException("Argument \"key\" must not be null.");
    if (!(key instanceof iaik.pkcs.pkcs11.objects.ECDSAPrivateKey)) {
      throw new InvalidKeyException("key must be of instance ECDSAPrivateKey.");
    } 
  }

  protected void checkPhaseKeyObject(iaik.pkcs.pkcs11.objects.Key key) throws InvalidKeyException {
    if (key == null)
      throw new NullPointerException("Argument \"key\" must not be null.");
    if (!(key instanceof iaik.pkcs.pkcs11.objects.ECDSAPublicKey)) {
      throw new InvalidKeyException("key must be of instance ECDSAPublicKey.");
    } 
  }

  /**
   * A fixed upper bound that does not depend on the phase key or its curve.
   */
  protected int getMaxSecretLength(iaik.pkcs.pkcs11.objects.Key phaseKey) {
    return 1142;
  }
  
  
  protected Mechanism getMechanism() {
    if (this.keyAgreementSpecChanged_) {
      PKCS11EcDHKeyAgreementParameterSpec ecDhSpec;
      // This repeats the conversion from engineInit, so a base spec held in keyAgreementSpec_
      // still yields EC parameters, with no shared data and the cofactor flag off.
      if (this.keyAgreementSpec_.getClass().equals(specClass != null ? specClass : (specClass = loadClass("iaik.pkcs.pkcs11.provider.keyagreements.PKCS11KeyAgreementSpec")))
          || this.keyAgreementSpec_.getClass().equals(specWithKdfClass != null ? specWithKdfClass : (specWithKdfClass = loadClass("iaik.pkcs.pkcs11.provider.keyagreements.PKCS11KeyAgreementSpecWithKDF")))) {
        ecDhSpec = new PKCS11EcDHKeyAgreementParameterSpec(this.keyAgreementSpec_);
      } else {
        ecDhSpec = (PKCS11EcDHKeyAgreementParameterSpec)this.keyAgreementSpec_;
      }
      
      // The mechanism is chosen from the spec's cofactor flag, which is how
      // EcDhCoFactorKeyAgreement switches derivation without repeating this logic.
      Mechanism mechanism = (ecDhSpec.useCofactorAgreement() ? 
                               iaik.pkcs.pkcs11.Mechanism.get(PKCS11Constants.CKM_ECDH1_COFACTOR_DERIVE) 
                               : iaik.pkcs.pkcs11.Mechanism.get(PKCS11Constants.CKM_ECDH1_DERIVE));
      iaik.pkcs.pkcs11.objects.Key keyObject;
      // The parameters combine the spec's KDF type, its shared data bytes (null when unset) and
      // the peer's encoded EC point. Without a phase key object, the mechanism carries no
      // parameters.
      if ((keyObject = this.phaseKey_.getKeyObject()) != null) {
        ECDSAPublicKey publicKey = (ECDSAPublicKey) keyObject;
        byte[] otherPublicKeyValue = publicKey.getEcPoint().getByteArrayValue();
        mechanism.setParameters(new EcDH1KeyDerivationParameters(ecDhSpec.getKeyDerivationFunctionType(), ecDhSpec.getSharedData(), otherPublicKeyValue));
      }
      this.mechanism_ = mechanism;
      this.keyAgreementSpecChanged_ = false;
    }

    return this.mechanism_;
  }
  
  /**
   * A missing class is rethrown as NoClassDefFoundError, an Error, so it propagates through
   * callers that declare only checked exceptions.
   */
  private static Class loadClass(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
