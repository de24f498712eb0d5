/*
 * Binds the EC key-pair mechanism and the name ECDSA to the generic PKCS#11 key-pair generator,
 * adding no parameter checks or template changes of its own.
 */
package iaik.pkcs.pkcs11.provider.keypairgenerators;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Generic provider for CKM_EC_KEY_PAIR_GEN key-pair generators.
 */
public class EcDsaKeyPairGenerator extends PKCS11KeyPairGenerator
{

  protected Mechanism getMechanism()
  {
    return Mechanism.get(PKCS11Constants.CKM_EC_KEY_PAIR_GEN);
  }

  protected String getAlgorithmName()
  {
    return "ECDSA";
  }
}
