package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Helper class encapsulating the RIPEMD-128 functionality.
 */
public class RipeMd128 extends PKCS11Hash {

  /**
   * The RIPEMD-128 algorithm identifier for PKCS#11.
   */
  protected final static String ALGORITHM_NAME = "RipeMd128";

  /**
   * The length of the resulting RIPEMD-128 values in byte.
   */
  protected final static int VAULE_LENGTH = 16;

  /**
   * Create a new RipeMd128.
   */
  public RipeMd128() {
    super(ALGORITHM_NAME, VAULE_LENGTH, Mechanism.get(PKCS11Constants.CKM_RIPEMD128));
  }

}
