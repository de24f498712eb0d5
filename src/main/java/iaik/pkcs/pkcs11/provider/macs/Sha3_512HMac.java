package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <code>MAC/SHA3-512-HMAC</code>.
 */
public class Sha3_512HMac extends PKCS11Mac {

  /**
   * The algorithm name.
   */
  protected static String MAC_ALGORITHM_NAME = "HmacSHA3-512";

  /**
   * Creates a new <code>MAC/SHA3-512-HMAC</code>.
   */
  public Sha3_512HMac() {
    // Plain and general mechanisms; 64 is the default MAC length in bytes, the full SHA3-512
    // output.
    super(Mechanism.get(721L), Mechanism.get(722L), 64);
  }

  /**
   * @see PKCS11Mac#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return MAC_ALGORITHM_NAME;
  }
}
