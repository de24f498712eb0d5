/*
 * Supplies a PKCS#11-backed MAC under the name MAC/MD5/SSL3, built on one mechanism; each
 * getMechanism call returns a fresh copy carrying the current MAC length as general MAC
 * parameters.
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.MacGeneralParameters;

/**
 * <code>MAC/MD5/SSL3</code>.
 */
public class SSL3Md5Mac extends PKCS11Mac {

  /**
   * Creates a new <code>MAC/MD5/SSL3</code>.
   */
  public SSL3Md5Mac() {
    super(Mechanism.get(896L), 8);
  }

  /**
   * @see PKCS11Mac#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return "MAC/MD5/SSL3";
  }

  /**
   * @see PKCS11Mac#getMechanism()
   */
  protected Mechanism getMechanism() {
    // Cloning leaves the shared entry in usedMechanisms_ without per-call parameters, so a changed
    // MAC length shows up on the next call.
    Mechanism mechanism = (Mechanism) usedMechanisms_[0].clone();
    mechanism.setParameters(new MacGeneralParameters(pkcs11GetMacLength()));
    return mechanism;
  }
}
