package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.asn1.structures.AlgorithmID;

/**
 * Implements the SHA3-384withRSA algorithm using an external implementation
 * of SHA3-384 and PKCS#11s RSA implementation.
 * 
 */
public class ExternalSha3_384RsaSignature extends DigestInfoSignature {
  
  /**
   * The algorithm name of the digest algorithm used in this signature 
   * implementation.
   */
  protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA3-384";
  
  /**
   * The algorithm name.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "SHA3-384" + "with" +
                                                     "RSA";
  
  /**
   * Passed to the superclass, which uses it for the DigestInfo this signature type is built on.
   */
  private static AlgorithmID digestAlgorithmId =
    AlgorithmID.sha3_384;
  
  /**
   * The constructor.
   */
  public ExternalSha3_384RsaSignature() {
    // Digest name, digest AlgorithmID and signature name must all name SHA3-384, or the hash and
    // the encoded DigestInfo disagree.
    super(MESSAGE_DIGEST_ALGORITHM_NAME, digestAlgorithmId, SIGNATURE_ALGORITHM_NAME);
  }
  
  // the super class already implements all necessary methods, we must
  // only provide the corresponding algorithm id for the PKCS#11 mechanism used 
  // in this class of signatures.
  
}
