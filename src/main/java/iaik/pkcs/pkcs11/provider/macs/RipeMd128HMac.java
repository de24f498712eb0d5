package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <code>MAC/RIPE-MD128-HMAC</code>.
 */
public class RipeMd128HMac extends PKCS11Mac {

  /**
   * The algorithm name.
   */
  protected static String MAC_ALGORITHM_NAME = "HmacRIPEMD128";

  /**
   * Creates a new <code>MAC/RIPE-MD128-HMAC</code>.
   */
  public RipeMd128HMac() {
    // Plain and general mechanisms; 16 is the default MAC length in bytes, the full RIPEMD-128
    // output.
    super(Mechanism.get(561L), Mechanism.get(562L), 16);
  }

  /**
   * @see PKCS11Mac#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return MAC_ALGORITHM_NAME;
  }
}
