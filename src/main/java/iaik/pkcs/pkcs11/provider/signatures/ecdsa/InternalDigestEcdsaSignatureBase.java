package iaik.pkcs.pkcs11.provider.signatures.ecdsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature;
import iaik.pkcs.pkcs11.provider.signatures.SignatureUtil;

import java.security.SignatureException;

/**
 * The implementation for SHA-*withECDSA signatures.
 *
 */
abstract class InternalDigestEcdsaSignatureBase extends PKCS11Signature
{

  /**
   * The JCE algorithm name.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "ECDSA";

  /**
   * The message digest algorithm name.
   */
  private String messageDigestName;


  /**
   * Constructor for all Sha-*withECDSA signature algorithms.
   *
   * @param messageDigestName the message digest algorithm name.
   */
  public InternalDigestEcdsaSignatureBase(String messageDigestName)
  {
    // The name here serves only for display, because hashing runs on the token.
    this.messageDigestName = messageDigestName;
  }


  @Override
  protected String getAlgorithmName()
  {
    // For example, "SHA384" yields "SHA384withECDSA".
    return messageDigestName + "with" + SIGNATURE_ALGORITHM_NAME;
  }


  /**
   * Each subclass must supply a hashing mechanism whose digest matches the name it passes to this
   * constructor.
   */
  @Override
  protected abstract Mechanism getMechanism();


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
    
    // The token has hashed and signed the message, and it returns a raw R|S value.
    rawSignature = super.pkcs11Sign();
    
    // The raw value is converted to DER for the JCE caller.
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
    
    // The DER signature is decoded to raw R|S, with parsing starting at offset 0, before the token
    // verifies it.
    rawSignature = SignatureUtil.ASN1toRS(signature, 0);
    
    // A rejected signature yields false, while failures propagate as SignatureException.
    if (super.pkcs11Verify(rawSignature))
    {
      return true;
    }

    return false;
  }

}
