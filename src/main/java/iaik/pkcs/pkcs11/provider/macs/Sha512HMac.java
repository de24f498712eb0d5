package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <code>MAC/SHA-512-HMAC</code>.
 */
public class Sha512HMac extends PKCS11Mac {

  /**
   * The algorithm name.
   */
  protected static String MAC_ALGORITHM_NAME = "HmacSHA512";

  /**
   * Creates a new <code>MAC/SHA-512-HMAC</code>.
   */
  public Sha512HMac() {
    // Plain and general mechanisms; 64 is the default MAC length in bytes, the full SHA-512
    // output.
    super(Mechanism.get(625L), Mechanism.get(626L), 64);
  }

  /**
   * @see PKCS11Mac#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return MAC_ALGORITHM_NAME;
  }
}
