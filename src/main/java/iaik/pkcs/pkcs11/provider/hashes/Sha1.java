package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Helper class encapsulating the SHA-1 functionality.
 */
public class Sha1 extends PKCS11Hash {

  /**
   * The SHA-1 algorithm identifier for PKCS#11.
   */
  protected final static String ALGORITHM_NAME = "SHA-1";

  /**
   * The length of the resulting SHA-1 values in byte.
   */
  protected final static int VAULE_LENGTH = 20;

  /**
   * Create a new Sha1.
   */
  public Sha1() {
    super(ALGORITHM_NAME, VAULE_LENGTH, Mechanism.get(PKCS11Constants.CKM_SHA_1));
  }

}
