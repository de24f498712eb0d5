package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11BufferingSignature;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Signature class for RawRSA signature algorithm.
 */
public class RsaPkcs1Signature extends PKCS11BufferingSignature
{
  /**
   * Name of signature algorithm.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "RawRSA";

  /**
   * Get the algorithm name of this signature algorithm.
   * 
   * @return The algorithm name.
   */
  protected String getAlgorithmName()
  {
    // Reports the name held in the static field at call time.
    return SIGNATURE_ALGORITHM_NAME;
  }

  /**
   * Get the mechanism to use.
   * 
   * @return The mechanism to use.
   */
  protected Mechanism getMechanism()
  {
    return Mechanism.get(PKCS11Constants.CKM_RSA_PKCS);
  }
}
