/*
 * Pairs the SHA-256 digest and its sha256 AlgorithmID with the name SHA256withRSA and passes them
 * to DigestInfoSignature, which supplies every other behaviour.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.asn1.structures.AlgorithmID;

/**
 * External SHA-256 RSA Signature.
 * 
 * 
 */
public class ExternalSha256RsaSignature extends DigestInfoSignature {
  
  protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA-256";

  protected static String SIGNATURE_ALGORITHM_NAME = "SHA256withRSA";
  
  private static AlgorithmID algorithmId = AlgorithmID.sha256;
  
  public ExternalSha256RsaSignature() {
    super(MESSAGE_DIGEST_ALGORITHM_NAME, algorithmId, SIGNATURE_ALGORITHM_NAME);
  }
}
