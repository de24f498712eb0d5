/*
 * Provides MD5withRSA for the CKM_RSA_PKCS mechanism. The MD5 digest is named for the base class,
 * and prepareHash hands each finished hash back as a DER-encoded DigestInfo, ready for padding and
 * signing.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.signatures.ExternalHashSignature;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs7.DigestInfo;

public class ExternalMd5RsaSignature extends ExternalHashSignature {

  protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "MD5";

  protected static String SIGNATURE_ALGORITHM_NAME = "MD5withRSA";

  protected String getAlgorithmName() {
    return ExternalMd5RsaSignature.SIGNATURE_ALGORITHM_NAME;
  }

  protected String getMessageDigestName() {
    return ExternalMd5RsaSignature.MESSAGE_DIGEST_ALGORITHM_NAME;
  }

  protected Mechanism getMechanism() {
    return Mechanism.get(PKCS11Constants.CKM_RSA_PKCS);
  }

  protected byte[] prepareHash(byte[] hash_) throws IAIKPkcs11Exception {
    // we need to encapsulate the md5 hash into a DigestInfo
    DigestInfo digestInfo = new DigestInfo(AlgorithmID.md5, hash_);
    // A new DigestInfo is built on every call, so no encoding carries over from one signature to
    // the next.
    return digestInfo.toByteArray();
  }

}
