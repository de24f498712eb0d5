package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <code>MAC/SHA3-224-HMAC</code>.
 */
public class Sha3_224HMac extends PKCS11Mac {

  /**
   * The algorithm name.
   */
  protected static String MAC_ALGORITHM_NAME = "HmacSHA3-224";

  /**
   * Creates a new <code>MAC/SHA3-224-HMAC</code>.
   */
  public Sha3_224HMac() {
    // Plain and general mechanisms; 28 is the default MAC length in bytes, the full SHA3-224
    // output.
    super(Mechanism.get(694L), Mechanism.get(695L), 28);
  }

  /**
   * @see PKCS11Mac#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return MAC_ALGORITHM_NAME;
  }
}
