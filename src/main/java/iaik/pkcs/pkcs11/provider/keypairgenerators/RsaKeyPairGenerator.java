package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * The PKCS#11 RSA key-pair generation algorithm.
 */
public class RsaKeyPairGenerator extends PKCS11KeyPairGenerator
{

  /**
   * The default constructor is the only constructor for this class.
   */
  public RsaKeyPairGenerator()
  {}

  /**
   * Gets the PKCS#11 mechanism represented by this RSA key-pair generator
   * instance.
   * 
   * @return the PKCS#11 mechanism represented by this RSA key-pair generator
   *         instance.
   */
  protected Mechanism getMechanism()
  {
    // CKM_RSA_PKCS_KEY_PAIR_GEN
    return Mechanism.get(0L);
  }

  /**
   * The name of this algorithm.
   * 
   * @return the name of this algorithm: "RSA".
   */
  protected String getAlgorithmName()
  {
    // This name selects the key-pair template from the global key handler in both initialize
    // overloads.
    return "RSA";
  }

}
