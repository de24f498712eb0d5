/*
 * Declares SHA3-224withRSA by passing the SHA3-224 digest name, the sha3_224 AlgorithmID and the
 * signature name to DigestInfoSignature, from which all behaviour comes.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.asn1.structures.AlgorithmID;

/**
 * External SHA3-224 RSA Signature.
 * 
 * 
 */
public class ExternalSha3_224RsaSignature extends DigestInfoSignature {
  
  protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA3-224";

  protected static String SIGNATURE_ALGORITHM_NAME = "SHA3-224withRSA";
  
  private static AlgorithmID algorithmId = AlgorithmID.sha3_224;
  
  public ExternalSha3_224RsaSignature() {
    super(MESSAGE_DIGEST_ALGORITHM_NAME, algorithmId, SIGNATURE_ALGORITHM_NAME);
  }
}
