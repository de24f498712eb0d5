package iaik.pkcs.pkcs11.provider.signatures.ecdsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.ExternalHashSignature;
import iaik.pkcs.pkcs11.provider.signatures.SignatureUtil;

import java.security.SignatureException;

/**
 * The implementation for SHA-*withECDSA signatures.
 *
 */
abstract class ExternalDigestEcdsaSignatureBase extends ExternalHashSignature
{

  /**
   * The JCE algorithm name.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "ECDSA";

  /**
   * The pre-hashing message digest algorithm name.
   */
  private String messageDigestName;


  /**
   * Constructor for all Sha-*withECDSA signature algorithms.
   *
   * @param messageDigestName the message digest algorithm name.
   */
  public ExternalDigestEcdsaSignatureBase(String messageDigestName)
  {
    // The name given here drives both the software digest and the reported algorithm name, so it
    // must be a digest name known to the JCE.
    this.messageDigestName = messageDigestName;
  }


  /**
   * {@inheritDoc }<BR>
   *
   * The concatenated algorithm name of message digest and signature algorithm.
   */
  @Override
  protected String getAlgorithmName()
  {
    // For example, "SHA256" yields "SHA256withECDSA".
    return messageDigestName + "with" + SIGNATURE_ALGORITHM_NAME;
  }


  @Override
  protected String getMessageDigestName()
  {
    // The base class uses this name to pre-hash the message before the token signs.
    return messageDigestName;
  }


  /**
   * @return the CKM_ECDSA mechanism
   */
  @Override
  protected Mechanism getMechanism()
  {
    // The token receives only the digest and signs it without hashing again.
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
    
    // The raw R|S value comes from the token after the software digest has been signed.
    rawSignature = super.pkcs11Sign();
    
    // The raw value is converted to DER so the JCE caller receives the standard encoding.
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
    
    // The DER signature is decoded to raw R|S, with parsing starting at offset 0.
    rawSignature = SignatureUtil.ASN1toRS(signature, 0);
    
    // A rejected signature yields false, while decoding or token failures propagate as
    // SignatureException.
    if (super.pkcs11Verify(rawSignature))
    {
      return true;
    }

    return false;
  }

}
