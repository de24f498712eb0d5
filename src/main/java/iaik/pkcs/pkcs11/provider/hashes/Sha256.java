package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Helper class encapsulating the SHA-256 hash function.
 */
public class Sha256 extends PKCS11Hash {

  /**
   * The SHA-256 algorithm identifier for PKCS#11.
   */
  protected final static String ALGORITHM_NAME = "SHA-256";

  /**
   * The length of the resulting SHA-256 values in byte.
   */
  protected final static int VAULE_LENGTH = 32;

  /**
   * Create a new Sha256.
   */
  public Sha256() {
    super(ALGORITHM_NAME, VAULE_LENGTH, Mechanism.get(PKCS11Constants.CKM_SHA256));
  }

}
