package iaik.pkcs.pkcs11.provider.signatures.ecdsa;

/**
 * The implementation for ECDSA signatures wit pre-hashing using SHA-3_256.
 *
 */
public class ExternalSha3_256EcdsaSignature
    extends ExternalDigestEcdsaSignatureBase
{

  /**
   * The message digest algorithm name.
   */
  protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA3-256";


  /**
   * Constructor for the ECDSA signature algorithm with pre-hashing SHA-3_256
   *
   */
  public ExternalSha3_256EcdsaSignature()
  {
    // The digest name is passed to the base class, which uses it for hashing and for the
    // "SHA3-256withECDSA" name.
    super(MESSAGE_DIGEST_ALGORITHM_NAME);
  }

}
