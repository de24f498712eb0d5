package iaik.pkcs.pkcs11.provider.hashes;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Helper class encapsulating the SHA-512 hash function.
 */
public class Sha512 extends PKCS11Hash {

  /**
   * The SHA-512 algorithm identifier for PKCS#11.
   */
  protected final static String ALGORITHM_NAME = "SHA-512";

  /**
   * The length of the resulting SHA-512 values in byte.
   */
  protected final static int VAULE_LENGTH = 64;

  /**
   * Create a new Sha512.
   */
  public Sha512() {
    super(ALGORITHM_NAME, VAULE_LENGTH, Mechanism.get(PKCS11Constants.CKM_SHA512));
  }

}
