package iaik.pkcs.pkcs11.provider.signatures.ecdsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature;
import iaik.pkcs.pkcs11.provider.signatures.SignatureUtil;

import java.security.SignatureException;

/**
 * The implementation for ECDSA signatures wit hashing using SHA-1 on the token.
 *
 */
public class InternalSha1EcdsaSignature extends PKCS11Signature
{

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
    // This returns the plain "ECDSA" even though hashing happens on the token, unlike the other
    // on-token variants, which report "SHA*withECDSA".
    return SIGNATURE_ALGORITHM_NAME;
  }


  /**
   * @return the CKM_ECDSA_SHA1 mechanism
   */
  @Override
  protected Mechanism getMechanism()
  {
    // The token does both the SHA-1 hashing and the signing, so the whole message is passed in.
    return Mechanism.get(4162L);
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
    
    rawSignature = super.pkcs11Sign();
    
    // The token output is raw R|S, which is converted to DER for the JCE caller.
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
    
    // The DER signature is decoded to raw R|S before the token verifies it.
    rawSignature = SignatureUtil.ASN1toRS(signature, 0);
    
    // A rejected signature yields false, while failures propagate as SignatureException.
    if (super.pkcs11Verify(rawSignature))
    {
      return true;
    }

    return false;
  }

}
