package iaik.pkcs.pkcs11.provider.signatures.ecdsa;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * The implementation for SHA3_224withECDSA signatures.
 *
 */
public class InternalSha3_224EcdsaSignature extends InternalDigestEcdsaSignatureBase
{

  /**
   * The message digest algorithm name.
   */
  private static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA3-224";


  /**
   * Constructor for SHA3_224withECDSA.
   */
  public InternalSha3_224EcdsaSignature()
  {
    // The name is used only to build "SHA3-224withECDSA", because hashing runs on the token
    // through the mechanism below.
    super(MESSAGE_DIGEST_ALGORITHM_NAME);
  }


  /**
   * @return the CKM_ECDSA_SHA3_224 mechanism
   */
  @Override
  protected Mechanism getMechanism()
  {
    // This mechanism hashes on the token, so the digest must match the name passed in the
    // constructor.
    return Mechanism.get(4167L);
  }

}
