package iaik.pkcs.pkcs11.provider.signatures.ecdsa;

/**
 * The implementation for ECDSA signatures wit pre-hashing using SHA-224.
 *
 */
public class ExternalSha224EcdsaSignature
    extends ExternalDigestEcdsaSignatureBase
{

  /**
   * The message digest algorithm name.
   */
  protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA224";


  /**
   * Constructor for the ECDSA signature algorithm with pre-hashing SHA-224
   *
   */
  public ExternalSha224EcdsaSignature()
  {
    // The digest name is passed to the base class, which uses it both for pre-hashing and for
    // "SHA224withECDSA".
    super(MESSAGE_DIGEST_ALGORITHM_NAME);
  }

}
