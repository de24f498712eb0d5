/*
 * Adapts the raw CKM_RSA_PKCS mechanism to RIPEMD160withRSA. The base class is given the RipeMd160
 * digest name. prepareHash adds the algorithm identifier, which the mechanism itself never adds.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.signatures.ExternalHashSignature;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs7.DigestInfo;

public class ExternalRipeMd160RsaSignature extends ExternalHashSignature {

  protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "RipeMd160";

  protected static String SIGNATURE_ALGORITHM_NAME = "RIPEMD160withRSA";

  protected String getAlgorithmName() {
    return ExternalRipeMd160RsaSignature.SIGNATURE_ALGORITHM_NAME;
  }

  protected String getMessageDigestName() {
    return ExternalRipeMd160RsaSignature.MESSAGE_DIGEST_ALGORITHM_NAME;
  }

  protected Mechanism getMechanism() {
    return Mechanism.get(PKCS11Constants.CKM_RSA_PKCS);
  }

  protected byte[] prepareHash(byte[] hash_) throws IAIKPkcs11Exception {
    // we need to encapsulate the RipeMd160 hash into a DigestInfo
    DigestInfo digestInfo = new DigestInfo(AlgorithmID.ripeMd160, hash_);
    // The returned bytes are the DER DigestInfo, so a 20-byte RIPEMD-160 hash reaches the token
    // behind its algorithm identifier.
    return digestInfo.toByteArray();
  }

}
