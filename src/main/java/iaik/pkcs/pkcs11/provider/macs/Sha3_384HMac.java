package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <code>MAC/SHA3-384-HMAC</code>.
 */
public class Sha3_384HMac extends PKCS11Mac {

  /**
   * The algorithm name.
   */
  protected static String MAC_ALGORITHM_NAME = "HmacSHA3-384";

  /**
   * Creates a new <code>MAC/SHA3-384-HMAC</code>.
   */
  public Sha3_384HMac() {
    // Plain and general mechanisms; 48 is the default MAC length in bytes, the full SHA3-384
    // output.
    super(Mechanism.get(705L), Mechanism.get(706L), 48);
  }

  /**
   * @see PKCS11Mac#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return MAC_ALGORITHM_NAME;
  }
}
