package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.signatures.ExternalHashSignature;

/**
 * External ANSI X9.31 Signature. The hash trailer is appended in Java before signing.
 * 
 * 
 */
public class ExternalSha1RsaX931Signature extends ExternalHashSignature {

  protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA";

  protected static String SIGNATURE_ALGORITHM_NAME = "SHA1withRSAX931";

  protected String getAlgorithmName() {
    return ExternalSha1RsaX931Signature.SIGNATURE_ALGORITHM_NAME;
  }

  protected String getMessageDigestName() {
    return ExternalSha1RsaX931Signature.MESSAGE_DIGEST_ALGORITHM_NAME;
  }

  protected Mechanism getMechanism() {
    // CKM_RSA_X9_31
    return Mechanism.get(11L);
  }

  /**
   * The output is always two bytes longer than the hash; for a 20-byte SHA-1 hash it is 22 bytes.
   */
  protected byte[] prepareHash(byte[] hash_) throws IAIKPkcs11Exception {
    int hashLength = hash_.length;
    int paddedLength = hashLength + 2;
    byte[] paddedHash = new byte[paddedLength];

    // copy hash_ into new array
    System.arraycopy(hash_, 0, paddedHash, 0, hashLength);

    // append the SHA-1 trailer 0x33, 0xCC
    paddedHash[hashLength] = (byte) ((3 & 0xF) * 16 + 3);
    paddedHash[hashLength + 1] = (byte) 0xCC;

    return paddedHash;
  }

}
