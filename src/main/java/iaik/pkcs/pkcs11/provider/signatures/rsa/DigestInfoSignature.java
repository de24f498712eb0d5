package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.signatures.ExternalHashSignature;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs7.DigestInfo;

/**
 * PKCS&#35;1 v1.5 signature over an externally computed hash encoded as DigestInfo.
 *
 */
abstract class DigestInfoSignature extends ExternalHashSignature {

  private String messageDigestName;
  private AlgorithmID hashAlgorithmId;
  private String algorithmName;

  /**
   * Initialize with the message digest name, the hash algorithm and the signature algorithm name.
   *
   * @param messageDigestName The message digest algorithm name used to create the message digest.
   * @param hashAlgorithmId The hash algorithm to encode as DigestInfo.
   * @param algorithmName The name of the signature algorithm.
   */
  DigestInfoSignature(String messageDigestName, AlgorithmID hashAlgorithmId, String algorithmName) {
    this.messageDigestName = messageDigestName;
    // The AlgorithmID is cloned, so later changes to the caller's object do not affect the
    // encoding.
    this.hashAlgorithmId = (AlgorithmID) hashAlgorithmId.clone();
    this.algorithmName = algorithmName;
  }

  @Override
  protected String getAlgorithmName() {
    return algorithmName;
  }

  @Override
  protected String getMessageDigestName() {
    return messageDigestName;
  }

  @Override
  protected Mechanism getMechanism() {
    // The same mechanism serves every digest, because the hash identity travels inside the
    // DigestInfo and not in the mechanism.
    return Mechanism.get(PKCS11Constants.CKM_RSA_PKCS);
  }

  @Override
  protected byte[] prepareHash(byte[] rawHash) throws IAIKPkcs11Exception {
    // hashAlgorithmId must describe the same digest as messageDigestName. Otherwise the encoded
    // identifier will not match the hash bytes.
    DigestInfo di = new DigestInfo(hashAlgorithmId, rawHash);
    return (di.toByteArray());
  }

}
