package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <code>MAC/RIPE-MD160-HMAC</code>.
 */
public class RipeMd160HMac extends PKCS11Mac {

  /**
   * The algorithm name.
   */
  protected static String MAC_ALGORITHM_NAME = "HmacRIPEMD160";

  /**
   * Creates a new <code>MAC/RIPE-MD160-HMAC</code>.
   */
  public RipeMd160HMac() {
    // Plain and general mechanisms; 20 is the default MAC length in bytes, the full RIPEMD-160
    // output.
    super(Mechanism.get(577L), Mechanism.get(578L), 20);
  }

  /**
   * @see PKCS11Mac#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return MAC_ALGORITHM_NAME;
  }
}
