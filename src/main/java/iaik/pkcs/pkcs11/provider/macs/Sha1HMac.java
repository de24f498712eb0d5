package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <code>MAC/SHA-1-HMAC</code>.
 */
public class Sha1HMac extends PKCS11Mac {

  /**
   * The algorithm name.
   */
  protected static String MAC_ALGORITHM_NAME = "HmacSHA1";

  /**
   * Creates a new <code>MAC/SHA-1-HMAC</code>.
   */
  public Sha1HMac() {
    // Plain and general mechanisms; 20 is the default MAC length in bytes, the full SHA-1 output.
    super(Mechanism.get(545L), Mechanism.get(546L), 20);
  }

  /**
   * @see PKCS11Mac#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return MAC_ALGORITHM_NAME;
  }
}
