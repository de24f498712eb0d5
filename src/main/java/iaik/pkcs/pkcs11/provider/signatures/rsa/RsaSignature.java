/*
 * Raw RSA signature reported as RawRSAX509 whose getMechanism always yields CKM_RSA_X_509; this
 * class adds no hashing or encoding of its own.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11BufferingSignature;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class RsaSignature extends PKCS11BufferingSignature {

  protected static String SIGNATURE_ALGORITHM_NAME = "RawRSAX509";

  @Override
  protected String getAlgorithmName() {
    return SIGNATURE_ALGORITHM_NAME;
  }

  
  @Override
  protected Mechanism getMechanism() {
    return Mechanism.get(PKCS11Constants.CKM_RSA_X_509);
  }

}
