package iaik.pkcs.pkcs11.provider.signatures.ecdsa;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * The implementation for SHA3_256withECDSA signatures.
 *
 */
public class InternalSha3_256EcdsaSignature extends InternalDigestEcdsaSignatureBase
{

  /**
   * The message digest algorithm name.
   */
  private static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA3-256";


  /**
   * Constructor for SHA3_256withECDSA.
   */
  public InternalSha3_256EcdsaSignature()
  {
    // The name is used only to build "SHA3-256withECDSA", because hashing runs on the token
    // through the mechanism below.
    super(MESSAGE_DIGEST_ALGORITHM_NAME);
  }


  /**
   * @return the CKM_ECDSA_SHA3_256 mechanism
   */
  @Override
  protected Mechanism getMechanism()
  {
    // This mechanism hashes on the token, so the digest must match the name passed in the
    // constructor.
    return Mechanism.get(4168L);
  }

}
