package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Helper class encapsulating the SHA-384 hash function.
 */
public class Sha384 extends PKCS11Hash {

  /**
   * The SHA-384 algorithm identifier for PKCS#11.
   */
  protected final static String ALGORITHM_NAME = "SHA-384";

  /**
   * The length of the resulting SHA-384 values in byte.
   */
  protected final static int VAULE_LENGTH = 48;

  /**
   * Create a new Sha384.
   */
  public Sha384() {
    super(ALGORITHM_NAME, VAULE_LENGTH, Mechanism.get(PKCS11Constants.CKM_SHA384));
  }

}
