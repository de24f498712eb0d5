package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.asn1.structures.AlgorithmID;

/**
 * Implements the SHA3-512withRSA algorithm using an external implementation
 * of SHA3-512 and PKCS#11s RSA implementation.
 * 
 */
public class ExternalSha3_512RsaSignature extends DigestInfoSignature {
  
  /**
   * The algorithm name of the digest algorithm used in this signature 
   * implementation.
   */
  protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA3-512";
  
  /**
   * The algorithm name.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "SHA3-512" + "with" +
                                                     "RSA";
  
  /**
   * Passed to the superclass, which uses it for the DigestInfo this signature type is built on.
   */
  private static AlgorithmID digestAlgorithmId =
    AlgorithmID.sha3_512;
  
  /**
   * The constructor.
   */
  public ExternalSha3_512RsaSignature() {
    // Digest name, digest AlgorithmID and signature name must all name SHA3-512, or the hash and
    // the encoded DigestInfo disagree.
    super(MESSAGE_DIGEST_ALGORITHM_NAME, digestAlgorithmId, SIGNATURE_ALGORITHM_NAME);
  }
  
  // the super class already implements all necessary methods, we must
  // only provide the corresponding algorithm id for the PKCS#11 mechanism used 
  // in this class of signatures.
  
}
