package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Helper class encapsulating the FastHash functionality.
 */
public class FastHash extends PKCS11Hash {

  /**
   * The FastHash algorithm identifier for PKCS#11.
   */
  protected final static String ALGORITHM_NAME = "FastHash";

  /**
   * The length of the resulting FastHash values in byte.
   */
  protected final static int VAULE_LENGTH = 40;

  /**
   * Create a new FastHash.
   */
  public FastHash() {
    // The algorithm name is what the software delegate looks up when the token lacks this
    // mechanism, so it must match a name the delegate provider knows.
    super(ALGORITHM_NAME, VAULE_LENGTH, Mechanism.get(PKCS11Constants.CKM_FASTHASH));
  }

}
