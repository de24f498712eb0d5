package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Helper class encapsulating the RIPEMD-160 functionality.
 */
public class RipeMd160 extends PKCS11Hash {

  /**
   * The RIPEMD-160 algorithm identifier for PKCS#11.
   */
  protected final static String ALGORITHM_NAME = "RipeMd160";

  /**
   * The length of the resulting RIPEMD-160 values in byte.
   */
  protected final static int VAULE_LENGTH = 20;

  /**
   * Create a new RipeMd160.
   */
  public RipeMd160() {
    super(ALGORITHM_NAME, VAULE_LENGTH, Mechanism.get(PKCS11Constants.CKM_RIPEMD160));
  }

}
