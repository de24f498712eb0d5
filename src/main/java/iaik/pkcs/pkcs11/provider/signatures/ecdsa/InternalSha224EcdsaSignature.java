package iaik.pkcs.pkcs11.provider.signatures.ecdsa;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * The implementation for SHA224withECDSA signatures.
 *
 */
public class InternalSha224EcdsaSignature extends InternalDigestEcdsaSignatureBase
{

  /**
   * The message digest algorithm name.
   */
  private static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA224";


  /**
   * Constructor for SHA224withECDSA.
   */
  public InternalSha224EcdsaSignature()
  {
    // The name is used only to build "SHA224withECDSA", because hashing runs on the token through
    // the mechanism below.
    super(MESSAGE_DIGEST_ALGORITHM_NAME);
  }


  /**
   * @return the CKM_ECDSA_SHA224 mechanism
   */
  @Override
  protected Mechanism getMechanism()
  {
    // This mechanism hashes on the token, so the digest must match the name passed in the
    // constructor.
    return Mechanism.get(4163L);
  }

}
