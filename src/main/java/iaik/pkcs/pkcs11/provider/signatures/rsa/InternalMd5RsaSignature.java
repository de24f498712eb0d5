/*
 * Supplies the base signature class with the algorithm name MD5withRSA and a fixed PKCS#11
 * mechanism that does the MD5 hashing and the PKCS #1 RSA signing in one token operation. The
 * class keeps no per-instance state.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature;

/**
 * Implements PKCS #1 MD5withRSA signatures.
 * 
 */
public class InternalMd5RsaSignature extends PKCS11Signature
{
  
  /**
   * The algorithm name.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "MD5withRSA";
  
  

  /**
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    // The name is read from the static field on each call, so every instance reports the same
    // value.
    return SIGNATURE_ALGORITHM_NAME;
  }

  /**
   * @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#getMechanism()
   */
  protected Mechanism getMechanism() {
    // CKM_MD5_RSA_PKCS
    return Mechanism.get(5L);
  }
  
}
