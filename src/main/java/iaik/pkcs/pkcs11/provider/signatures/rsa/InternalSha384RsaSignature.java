package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature;

/**
 * Signature class for SHA384withRSA signature algorithm.
 */
public class InternalSha384RsaSignature extends PKCS11Signature
{
  /**
   * Name of signature algorithm.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "SHA384withRSA";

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
    // CKM_SHA384_RSA_PKCS
    return Mechanism.get(65L);
  }
}
