package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature;

/**
 * Implements ANSI X9.31 signatures using PKCS#11s optional RSA X9.31 
 * implementation.
 * 
 */
public class InternalSha1RsaX931Signature extends PKCS11Signature {
  
  /**
   * The algorithm name.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "SHA1withRSAX931";
  

  // @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#getAlgorithmName()
  protected String getAlgorithmName() {
    // Hashing and X9.31 formatting both happen in the token; a token that does not offer this
    // optional mechanism cannot use it.
    return SIGNATURE_ALGORITHM_NAME;
  }
  
  protected Mechanism getMechanism() {
    // CKM_SHA1_RSA_X9_31
    return Mechanism.get(12L);
  }
  
}
