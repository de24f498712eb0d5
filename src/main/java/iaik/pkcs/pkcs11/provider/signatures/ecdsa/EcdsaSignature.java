package iaik.pkcs.pkcs11.provider.signatures.ecdsa;

import iaik.pkcs.pkcs11.provider.signatures.SignatureUtil;

import java.security.SignatureException;

/**
 * ECDSA signature without pre-hashing the message. Unlike its raw base class, signature
 * values are exchanged ASN.1 DER-encoded.
 *
 */
public class EcdsaSignature extends UnwrappedEcdsaSignature
{

  /**
   * The (JCE) signature algorithm name that will be returned by {@link #engineGetAlgorithm()}.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "RawECDSA";


  /**
   * {@inheritDoc }<BR>
   * Returns the raw ECDSA signature name.
   */
  @Override
  protected String getAlgorithmName()
  {
    // This static field hides the one in the raw base class but holds the same name, so this
    // DER-encoding variant still reports "RawECDSA".
    return SIGNATURE_ALGORITHM_NAME;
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
    
    // The token returns R and S as one raw concatenation, and the base class passes it through
    // unchanged.
    rawSignature = super.pkcs11Sign();
    
    // Callers of this class exchange DER-encoded signatures, so the raw value is re-encoded before
    // it is returned.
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
    
    // This must run before the token call, because the base class hands its input to the token as
    // it stands.
    rawSignature = SignatureUtil.ASN1toRS(signature, 0);
    
    if (super.pkcs11Verify(rawSignature))
    {
      return true;
    }

    return false;
  }

}
