package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Helper class encapsulating the MD5 functionality.
 */
public class Md5 extends PKCS11Hash {

  /**
   * The MD5 algorithm identifier for PKCS#11.
   */
  protected final static String ALGORITHM_NAME = "MD5";

  /**
   * The length of the resulting MD5 values in byte.
   */
  protected final static int VAULE_LENGTH = 16;

  /**
   * Create a new MD5.
   */
  public Md5() {
    // The name "MD5" doubles as the lookup key for a software delegate when the token offers no
    // MD5 digest mechanism.
    super(ALGORITHM_NAME, VAULE_LENGTH, Mechanism.get(PKCS11Constants.CKM_MD5));
  }

}
