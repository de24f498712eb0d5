package iaik.pkcs.pkcs11.provider.random;

import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.TokenManager;

/**
 * This class provides a {@link java.security.SecureRandomSpi} which does not reseed the used
 * PKCS#11 token.
 */
public class PKCS11RandomNoSetSeedSpi extends PKCS11RandomSpi {

  /**
   * Constructor for {@link PKCS11RandomSpi}.
   * 
   * @see PKCS11RandomSpi#PKCS11RandomSpi()
   */
  public PKCS11RandomNoSetSeedSpi() throws IAIKPkcs11Exception {
    super();
  }

  /**
   * Constructor for {@link PKCS11RandomSpi}.
   * 
   * @param tokenManager
   *          The reference to the {@link TokenManager} from which this PKCS#11 secure random
   *          implementation should retrieve sessions.
   */
  public PKCS11RandomNoSetSeedSpi(TokenManager tokenManager) throws IAIKPkcs11Exception {
    super(tokenManager);
  }

  /**
   * This method will not reseed the PKCS#11 token but delegate any calls to the delegate secure
   * random used instead of PKCS#11, if such a delegate is used, i.e. if the respective token
   * misses a random number generator.
   * 
   * @param seedBytes
   *          The seed bytes to use for this secure random implementation.
   * @throws NullPointerException
   *           If the seedBytes parameter is <code>null</code>.
   * @throws IAIKPkcs11Exception
   *           If the setting of the seed has failed somehow. Details can be found in the respective
   *           exception class.
   */
  protected void engineSetSeed(byte[] seedBytes) throws IAIKPkcs11Exception {
    // Null is rejected even though nothing may be forwarded, keeping the contract of the parent
    // class.
    if (seedBytes == null) {
      throw new NullPointerException("Argument \"seedBytes\" must not be null.");
    }

    // This class never reseeds the used token.
    if (useSoftwareDelegation_) {
      // With a token RNG the seed is silently dropped; only the software delegate ever receives
      // it.
      softwareDelegate_.setSeed(seedBytes);
    }
  }

}
