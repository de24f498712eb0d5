package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <code>MAC/SHA3-256-HMAC</code>.
 */
public class Sha3_256HMac extends PKCS11Mac {

  /**
   * The algorithm name.
   */
  protected static String MAC_ALGORITHM_NAME = "HmacSHA3-256";

  /**
   * Creates a new <code>MAC/SHA3-256-HMAC</code>.
   */
  public Sha3_256HMac() {
    // Plain and general mechanisms; 32 is the default MAC length in bytes, the full SHA3-256
    // output.
    super(Mechanism.get(689L), Mechanism.get(690L), 32);
  }

  /**
   * @see PKCS11Mac#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return MAC_ALGORITHM_NAME;
  }
}
