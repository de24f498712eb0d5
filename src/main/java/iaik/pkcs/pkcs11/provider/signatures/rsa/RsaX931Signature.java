/*
 * Buffering signature reported as RawRSAX931 whose getMechanism always requests numeric mechanism
 * code 11, with no parameters set on it.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11BufferingSignature;

public class RsaX931Signature extends PKCS11BufferingSignature {

  protected static String SIGNATURE_ALGORITHM_NAME = "RawRSAX931";

  @Override
  protected String getAlgorithmName() {
    return SIGNATURE_ALGORITHM_NAME;
  }
  
  @Override
  protected Mechanism getMechanism() {
    return Mechanism.get(11L);
  }

}
