package iaik.pkcs.pkcs11.provider.signatures.ecdsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.ExternalHashSignature;
import iaik.pkcs.pkcs11.provider.signatures.SignatureUtil;

import java.security.SignatureException;

/**
 * The implementation for ECDSA signatures wit pre-hashing using RIPEMD-160.
 *
 */
public class ExternalRipeMd160EcdsaSignature extends ExternalHashSignature
{

  /**
   * The message digest algorithm name.
   */
  protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "RipeMd160";

  /**
   * The JCE algorithm name.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "ECDSA";


  /**
   * {@inheritDoc }<BR>
   *
   * Returns the plain ECDSA signature algorithm name.
   */
  @Override
  protected String getAlgorithmName()
  {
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
    
    // The hash was taken in software, so the token signs only the digest and returns a raw R|S
    // value.
    rawSignature = super.pkcs11Sign();
    
    // The raw value is converted to DER for the JCE caller, and the conversion is done after the
    // token signs.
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
    
    // The DER signature from the caller is decoded to raw R|S before the token sees it.
    rawSignature = SignatureUtil.ASN1toRS(signature, 0);
    
    // A token that rejects the signature yields false here, while errors from the token or the
    // decoding propagate as SignatureException.
    if (super.pkcs11Verify(rawSignature))
    {
      return true;
    }

    return false;
  }

}
