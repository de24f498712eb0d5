package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.X942DHPrivateKey;
import iaik.pkcs.pkcs11.objects.X942DHPublicKey;
import iaik.pkcs.pkcs11.parameters.X942DH1KeyDerivationParameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

/**
 * DiffieHellman key agreement class.
 */
public class X942DhKeyAgreement extends PKCS11KeyAgreement {

  /**
   *  The PKCS11 mechanism.
   */
  protected Mechanism mechanism_;

  /**
   * The key agreement algorithm.
   */
  protected static String KEY_AGREEMENT_ALGORITHM_NAME = "DH/X9.42";

  /**
   * Default constructor.
   */
  public X942DhKeyAgreement() {
		super();
	}

  /**
   * Initializes this key agreement with the key loaded on the token and a
   * parameter spec.
   *
   * @param key
   *            The corresponding token key object.
   * @param params
   *            Additional parameters.
   * @param random
   *            A SecureRandom.
   * @exception InvalidKeyException
   *                If the given key is inappropriate for initializing this key
   *                agreement.
   * @exception InvalidAlgorithmParameterException
   *                If the parameters are not a
   *                PKCS11X942DhKeyAgreementParameterSpec.
   */
  protected void pkcs11Init(Key key, AlgorithmParameterSpec params,
      SecureRandom random)
      throws InvalidKeyException, InvalidAlgorithmParameterException {

    // Despite the message, null is rejected: only a PKCS11X942DhKeyAgreementParameterSpec is
    // accepted, because getMechanism later casts the spec to that type.
    if (params == null || !(params instanceof PKCS11X942DhKeyAgreementParameterSpec)) {
      throw new InvalidAlgorithmParameterException(
          "params must be null or instance of X942DhKeyAgreementParameterSpec");
    }

    // The type check must come before super, so that no state is set from a spec of the wrong
    // type.
    super.pkcs11Init(key, params, random);
  }

  /**
   * Returns the mechanisms used by this KeyAgreement.
   */
  @Override
  protected Mechanism[] getUsedMechanisms() {
    // The array is built once, on first call, and the same array is returned after that.
    if (this.usedMechanisms_ == null) {
      // 49 = CKM_X9_42_DH_DERIVE
      this.usedMechanisms_ = new Mechanism[] { Mechanism.get(49L) };
    }
    return this.usedMechanisms_;
  }

/**
 * Returns the algorithm name of this key agreement.
 * @return the algorithm name of this key agreement.
 */

  @Override
protected String getAlgorithmName() {
    return KEY_AGREEMENT_ALGORITHM_NAME;
    }

  /**
   * Checks whether the key is suitable for this key agreement algorithm.
   *
   * @param key
   *            the key to be checked
   * @exception InvalidKeyException
   *                if the key is inappropriate for initializing this key
   *                agreement
   */
  @Override
protected void checkInitKeyObject(iaik.pkcs.pkcs11.objects.Key key)
      throws InvalidKeyException {
    // A null key throws NullPointerException rather than InvalidKeyException.
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    // Only an X9.42 DH private key is accepted as the local key.
    if (!(key instanceof X942DHPrivateKey)) {
      throw new InvalidKeyException(
          "key must be of instance X942DHPrivateKey.");
    }
  }

  /**
   * Checks whether the given phase key is an X9.42 DH public key.
   *
   * @param key
   *            the key to be checked
   * @exception InvalidKeyException
   *                if the key is not an X9.42 DH public key
   */
  @Override
protected void checkPhaseKeyObject(iaik.pkcs.pkcs11.objects.Key key)
      throws InvalidKeyException {
    if (key == null) {
      throw new NullPointerException("Argument \"key\" must not be null.");
    }
    // The phase key must be an X9.42 DH public key, since getMaxSecretLength and getMechanism cast
    // it to DHPublicKey.
    if (!(key instanceof X942DHPublicKey)) {
      throw new InvalidKeyException(
          "key must be of instance X942DHPublicKey.");
    }
  }

  /**
   * Returns the maximal allowed secret key size dependent of a given phase key.
   *
   * @param phaseKey
   *            The given phase key.
   * @return The maximal allowed secret key size.
   */
  @Override
protected int getMaxSecretLength(iaik.pkcs.pkcs11.objects.Key phaseKey) {
    // The secret can be no longer than the byte length of the prime p; for example, a 2048-bit
    // prime gives 256 bytes, or one more if the stored array has a leading zero byte.
    return ((DHPublicKey) phaseKey).getPrime().getByteArrayValue().length;
  }

  /**
   * Returns the PKCS #11 mechanism to be used during key generation.
   *
   * @return The PKCS #11 mechanism to be used during key generation.
   */
  @Override
protected Mechanism getMechanism() {

    // The mechanism is rebuilt only after the spec changes; otherwise the cached one is reused.
    if(keyAgreementSpecChanged_) {
      Mechanism mechanism = Mechanism.get(49L);
      iaik.pkcs.pkcs11.objects.Key phaseKeyObject = this.phaseKey_.getKeyObject();
      // With no token key for the phase key, the mechanism gets no parameters at all.
      if(phaseKeyObject != null) {

        DHPublicKey key = (DHPublicKey) phaseKeyObject;
        byte[] publicValue = key.getValue().getByteArrayValue();
        PKCS11X942DhKeyAgreementParameterSpec keyAgreementSpec =
            (PKCS11X942DhKeyAgreementParameterSpec) this.keyAgreementSpec_;

        // The public value of the peer (phase) key goes into the parameters, together with the KDF
        // type and the other info from the spec, which may be null.
        mechanism.setParameters(new X942DH1KeyDerivationParameters(
            keyAgreementSpec.getKeyDerivationFunctionType(), keyAgreementSpec.getOtherInfo(), publicValue));
      }

      this.mechanism_ = mechanism;
      // The flag is cleared only after mechanism_ has been set, so a later call cannot see it
      // cleared while mechanism_ still holds the old mechanism.
      keyAgreementSpecChanged_ = false;
    }

    return this.mechanism_;
  }

}
