/*
 * Binds SHA384withRSA to the SHA-384 digest and the sha384 AlgorithmID through the
 * DigestInfoSignature constructor; the class adds no methods of its own.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.asn1.structures.AlgorithmID;

/**
 * External SHA-384 RSA Signature.
 * 
 * 
 */
public class ExternalSha384RsaSignature extends DigestInfoSignature {
  
  protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA-384";

  protected static String SIGNATURE_ALGORITHM_NAME = "SHA384withRSA";
  
  private static AlgorithmID algorithmId = AlgorithmID.sha384;
  
  public ExternalSha384RsaSignature() {
    super(MESSAGE_DIGEST_ALGORITHM_NAME, algorithmId, SIGNATURE_ALGORITHM_NAME);
  }
}
