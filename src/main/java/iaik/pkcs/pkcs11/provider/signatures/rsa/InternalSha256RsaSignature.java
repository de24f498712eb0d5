/*
 * Supplies the base signature class with the algorithm name SHA256withRSA and a fixed PKCS#11
 * mechanism that does the SHA-256 hashing and the PKCS #1 RSA signing in one token operation. The
 * class keeps no per-instance state.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature;

/**
 * Implements PKCS #1 SHA256withRSA signatures.
 * 
 */
public class InternalSha256RsaSignature extends PKCS11Signature
{
  
  /**
   * The algorithm name.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "SHA256withRSA";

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
    // CKM_SHA256_RSA_PKCS
    return Mechanism.get(64L);
  }
}
