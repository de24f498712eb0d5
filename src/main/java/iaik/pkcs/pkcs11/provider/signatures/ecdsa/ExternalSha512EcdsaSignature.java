package iaik.pkcs.pkcs11.provider.signatures.ecdsa;

/**
 * The implementation for ECDSA signatures wit pre-hashing using SHA-512.
 *
 */
public class ExternalSha512EcdsaSignature
    extends ExternalDigestEcdsaSignatureBase
{

  /**
   * The message digest algorithm name.
   */
  protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA512";


  /**
   * Constructor for the ECDSA signature algorithm with pre-hashing SHA-512
   *
   */
  public ExternalSha512EcdsaSignature()
  {
    // The digest name is passed to the base class, which uses it for hashing and for the
    // "SHA512withECDSA" name.
    super(MESSAGE_DIGEST_ALGORITHM_NAME);
  }

}
