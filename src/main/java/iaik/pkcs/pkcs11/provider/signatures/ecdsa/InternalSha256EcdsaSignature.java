package iaik.pkcs.pkcs11.provider.signatures.ecdsa;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * The implementation for SHA256withECDSA signatures.
 *
 */
public class InternalSha256EcdsaSignature extends InternalDigestEcdsaSignatureBase
{

  /**
   * The message digest algorithm name.
   */
  private static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA256";


  /**
   * Constructor for SHA256withECDSA.
   */
  public InternalSha256EcdsaSignature()
  {
    // The name is used only to build "SHA256withECDSA", because hashing runs on the token through
    // the mechanism below.
    super(MESSAGE_DIGEST_ALGORITHM_NAME);
  }


  /**
   * @return the CKM_ECDSA_SHA256 mechanism
   */
  @Override
  protected Mechanism getMechanism()
  {
    // This mechanism hashes on the token, so the digest must match the name passed in the
    // constructor.
    return Mechanism.get(4164L);
  }

}
