/*
 * Supplies the Diffie-Hellman specifics to the generic PKCS11KeyAgreement base: the token
 * mechanism it uses, the key object types it accepts for init and phase, a bound on the secret
 * size, and the derive mechanism itself. getMechanism rebuilds the CKM_DH_PKCS_DERIVE mechanism
 * only while the base's keyAgreementSpecChanged_ flag is set. It attaches the peer's public value
 * from phaseKey_ as the derive parameter and caches the result in mechanism_ for later calls.
 */
package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.parameters.DHPkcsDeriveParameters;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidKeyException;

public class DhKeyAgreement extends PKCS11KeyAgreement {
  protected static String KEY_AGREEEMENT_ALGORITHM_NAME = "DiffieHellman";
  
  /**
   * Cached derive mechanism, rebuilt by getMechanism while keyAgreementSpecChanged_ is set and
   * reused otherwise.
   */
  protected Mechanism mechanism_;
  
  /**
   * Fills the inherited usedMechanisms_ array with the single DH derive mechanism on the first
   * call, then returns that same array.
   */
  protected iaik.pkcs.pkcs11.Mechanism[] getUsedMechanisms() {
    if (this.usedMechanisms_ == null)
      this.usedMechanisms_ = (new iaik.pkcs.pkcs11.Mechanism[] {
        iaik.pkcs.pkcs11.Mechanism.get(PKCS11Constants.CKM_DH_PKCS_DERIVE) });
    return this.usedMechanisms_;
  }
  
  protected String getAlgorithmName() {
    return KEY_AGREEEMENT_ALGORITHM_NAME;
  }
  
  /**
   * The init key must be a token DH private key; a null key raises NullPointerException, not
   * InvalidKeyException.
   */
  protected void checkInitKeyObject(iaik.pkcs.pkcs11.objects.Key key) throws InvalidKeyException {
    if (key == null)
      throw new NullPointerException("Argument \"key\" must not be null.");
    if (!(key instanceof iaik.pkcs.pkcs11.objects.DHPrivateKey)) {
      throw new InvalidKeyException("key must be of instance DHPrivateKey.");
    } 
  }
  
  protected void checkPhaseKeyObject(iaik.pkcs.pkcs11.objects.Key key) throws InvalidKeyException {
    if (key == null)
      throw new NullPointerException("Argument \"key\" must not be null.");
    if (!(key instanceof iaik.pkcs.pkcs11.objects.DHPublicKey)) {
      throw new InvalidKeyException("key must be of instance DHPublicKey.");
    } 
  }
  
  /**
   * A DH shared value is below the prime p, so the prime's byte length bounds the secret; a
   * 256-byte prime gives 256. The cast relies on checkPhaseKeyObject having accepted phaseKey as a
   * DHPublicKey.
   */
  protected int getMaxSecretLength(iaik.pkcs.pkcs11.objects.Key phaseKey) {
    return (((DHPublicKey) phaseKey).getPrime().getByteArrayValue()).length;
  }
  
  
  protected Mechanism getMechanism() {
    if (this.keyAgreementSpecChanged_) {
      Mechanism mechanism = iaik.pkcs.pkcs11.Mechanism.get(PKCS11Constants.CKM_DH_PKCS_DERIVE);
      iaik.pkcs.pkcs11.objects.Key keyObject;
      // When the phase key has no key object, the mechanism is cached without parameters.
      if ((keyObject = this.phaseKey_.getKeyObject()) != null) {
        DHPublicKey publicKey = (DHPublicKey) keyObject;
        byte[] otherPublicKeyValue = publicKey.getValue().getByteArrayValue();
        mechanism.setParameters(new DHPkcsDeriveParameters(otherPublicKeyValue));
      }
      this.mechanism_ = mechanism;
      // Clearing the flag makes later calls return the cached mechanism until the flag is set
      // again.
      this.keyAgreementSpecChanged_ = false;
    }

    return this.mechanism_;
  }
}
