package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * The PKCS#11 RSA X9.31 key-pair generation algorithm.
 */
public class RsaX931KeyPairGenerator extends PKCS11KeyPairGenerator
{

  /**
   * The default constructor is the only constructor for this class.
   */
  public RsaX931KeyPairGenerator()
  {}

  /**
   * Gets the PKCS#11 mechanism represented by this RSA X9.31 key-pair
   * generator instance.
   * 
   * @return the PKCS#11 mechanism represented by this RSA X9.31 key-pair
   *         generator instance.
   */
  protected Mechanism getMechanism()
  {
    // CKM_RSA_X9_31_KEY_PAIR_GEN
    return Mechanism.get(10L);
  }

  /**
   * The name of this algorithm.
   * 
   * @return the name of this algorithm: "RSA/X9.31".
   */
  protected String getAlgorithmName()
  {
    // This name, with the key size or parameters, selects the template the global key handler
    // returns for this generator.
    return "RSA/X9.31";
  }
}
