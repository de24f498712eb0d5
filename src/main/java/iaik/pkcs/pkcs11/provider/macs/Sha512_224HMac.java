/*
 * Binds the HmacSHA512/224 name to a pair of PKCS#11 mechanisms and passes 28 to the base MAC,
 * which is 224 bits in bytes (224 / 8 = 28).
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <code>MAC/SHA-512/224-HMAC</code>.
 */
public class Sha512_224HMac extends PKCS11Mac {

  /**
   * The algorithm name.
   */
  protected static String MAC_ALGORITHM_NAME = "HmacSHA512/224";

  /**
   * Creates a new <code>MAC/SHA-512/224-HMAC</code>.
   */
  public Sha512_224HMac() {
    super(Mechanism.get(73L), Mechanism.get(74L), 28);
  }

  /**
   * @see PKCS11Mac#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return MAC_ALGORITHM_NAME;
  }
}
