/*
 * Defines SHA224withRSA by handing the SHA-224 digest name, the sha224 AlgorithmID and the
 * signature name to DigestInfoSignature; all signing behaviour is inherited.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.asn1.structures.AlgorithmID;

/**
 * External SHA-224 RSA Signature.
 * 
 * 
 */
public class ExternalSha224RsaSignature extends DigestInfoSignature {
  
  protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA-224";

  protected static String SIGNATURE_ALGORITHM_NAME = "SHA224withRSA";
  
  private static AlgorithmID algorithmId = AlgorithmID.sha224;
  
  public ExternalSha224RsaSignature() {
    super(MESSAGE_DIGEST_ALGORITHM_NAME, algorithmId, SIGNATURE_ALGORITHM_NAME);
  }
}
