package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <code>MAC/SHA-384-HMAC</code>.
 */
public class Sha384HMac extends PKCS11Mac {

  /**
   * The algorithm name.
   */
  protected static String MAC_ALGORITHM_NAME = "HmacSHA384";

  /**
   * Creates a new <code>MAC/SHA-384-HMAC</code>.
   */
  public Sha384HMac() {
    // Plain and general mechanisms; 48 is the default MAC length in bytes, the full SHA-384
    // output.
    super(Mechanism.get(609L), Mechanism.get(610L), 48);
  }

  /**
   * @see PKCS11Mac#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return MAC_ALGORITHM_NAME;
  }
}
