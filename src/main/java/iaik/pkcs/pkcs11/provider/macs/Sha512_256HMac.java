/*
 * Binds the HmacSHA512/256 name to a pair of PKCS#11 mechanisms and passes 32 to the base MAC,
 * which is 256 bits in bytes (256 / 8 = 32).
 */
package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * <code>MAC/SHA-512/256-HMAC</code>.
 */
public class Sha512_256HMac extends PKCS11Mac {

  /**
   * The algorithm name.
   */
  protected static String MAC_ALGORITHM_NAME = "HmacSHA512/256";

  /**
   * Creates a new <code>MAC/SHA-512/256-HMAC</code>.
   */
  public Sha512_256HMac() {
    super(Mechanism.get(77L), Mechanism.get(78L), 32);
  }

  /**
   * @see PKCS11Mac#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return MAC_ALGORITHM_NAME;
  }
}
