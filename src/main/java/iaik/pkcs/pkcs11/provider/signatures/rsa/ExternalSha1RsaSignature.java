/*
 * Declares SHA1withRSA as a DigestInfoSignature built from the SHA digest name and the sha1
 * AlgorithmID; the class adds nothing beyond this constructor call.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.asn1.structures.AlgorithmID;

/**
 * External SHA RSA Signature.
 * 
 * 
 */
public class ExternalSha1RsaSignature extends DigestInfoSignature {
  
  protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA";

  protected static String SIGNATURE_ALGORITHM_NAME = "SHA1withRSA";
  
  private static AlgorithmID algorithmId = AlgorithmID.sha1;
  
  public ExternalSha1RsaSignature() {
    super(MESSAGE_DIGEST_ALGORITHM_NAME, algorithmId, SIGNATURE_ALGORITHM_NAME);
  }
}
