package iaik.pkcs.pkcs11.provider.signatures.ecdsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.ExternalHashSignature;
import iaik.pkcs.pkcs11.provider.signatures.SignatureUtil;

import java.security.SignatureException;

/**
 * The implementation for ECDSA signatures wit pre-hashing using SHA-384.
 *
 */
public class ExternalSha384EcdsaSignature extends ExternalHashSignature
{

  /**
   * The message digest algorithm name.
   */
  protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA384";

  /**
   * The JCE algorithm name.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "ECDSA";


  /**
   * {@inheritDoc }<BR>
   *
   * The concatenated algorithm name if the current key is a software key,
   * the plain signature algorithm name otherwise.
   */
  @Override
  protected String getAlgorithmName()
  {
    // The null check covers the case where no key has been seen yet, and only a key marked as a
    // software key gets the combined name.
    if (currentKeyIsSoftwareKey_ != null && currentKeyIsSoftwareKey_.booleanValue())
    {
      // The result here is "SHA384withECDSA".
      return MESSAGE_DIGEST_ALGORITHM_NAME + "with" + SIGNATURE_ALGORITHM_NAME;
    }
    
    // This branch covers token keys and an unknown key state.
    return SIGNATURE_ALGORITHM_NAME;
  }


  /**
   * @return the pre-hashing message digest algorithm name.
   */
  @Override
  protected String getMessageDigestName()
  {
    return MESSAGE_DIGEST_ALGORITHM_NAME;
  }


  /**
   * @return the CKM_ECDSA mechanism
   */
  @Override
  protected Mechanism getMechanism()
  {
    return Mechanism.get(4161L);
  }


  /**
   * PKCS#11 ECDSA signatures return a raw R|S value concatenation. The JCE
   * ECDSA impl. expects ASN1 DER-encoded signature.
   *
   * @return ASN1 DER-encoded R & S value
   *
   * @throws SignatureException on failure to the raw ECDSA signature
   */
  @Override
  protected byte[] pkcs11Sign()
      throws SignatureException
  {
    byte[] rawSignature;
    
    // The message was pre-hashed with SHA-384, so the token signs the digest and returns a raw R|S
    // value.
    rawSignature = super.pkcs11Sign();
    
    // The raw R|S value is converted to DER for the JCE caller.
    return SignatureUtil.RStoASN1(rawSignature);
  }


  /**
   * PKCS#11 ECDSA verify expects a raw R|S value concatenation. The JCE
   * ECDSA impl. transfers a ASN1 DER-encoded signature.
   *
   * @param signature the ASN1-encoded signature
   *
   * @return <code>true</code> if the signature could be verified,
   *          <code>false</code> else.
   *
   * @throws SignatureException on failure to verify the ECDSA signature.
   */
  @Override
  protected boolean pkcs11Verify(byte[] signature)
      throws SignatureException
  {
    byte[] rawSignature;
    
    // The DER signature is decoded to raw R|S before the token call.
    rawSignature = SignatureUtil.ASN1toRS(signature, 0);
    
    // A token that rejects the signature yields false, while failures propagate as
    // SignatureException.
    if (super.pkcs11Verify(rawSignature))
    {
      return true;
    }

    return false;
  }

}
