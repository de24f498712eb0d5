/*
 * ECDH variant that forces cofactor derivation by advertising CKM_ECDH1_COFACTOR_DERIVE and
 * setting the cofactor flag on the spec before the parent builds the mechanism.
 */
package iaik.pkcs.pkcs11.provider.keyagreements;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class EcDhCoFactorKeyAgreement extends EcDhKeyAgreement {
  protected iaik.pkcs.pkcs11.Mechanism[] getUsedMechanisms() {
    if (this.usedMechanisms_ == null)
      this.usedMechanisms_ = (new iaik.pkcs.pkcs11.Mechanism[] {iaik.pkcs.pkcs11.Mechanism.get(PKCS11Constants.CKM_ECDH1_COFACTOR_DERIVE) });
    return this.usedMechanisms_;
  }
  
  protected Mechanism getMechanism() {
    // A plain spec, or an EC spec with the flag off, is rewrapped with cofactorAgreement true so
    // the parent picks the cofactor mechanism.
    if ( !(this.keyAgreementSpec_ instanceof PKCS11EcDHKeyAgreementParameterSpec)
        || !((PKCS11EcDHKeyAgreementParameterSpec)this.keyAgreementSpec_).useCofactorAgreement()) {
      this.keyAgreementSpec_ = new PKCS11EcDHKeyAgreementParameterSpec(this.keyAgreementSpec_, true);
    }

    return super.getMechanism();
  }
}
