package iaik.pkcs.pkcs11.provider.signatures.ecdsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11BufferingSignature;

import java.security.SignatureException;

/**
 * The base for any ECDSA signature, without pre-hashing the message. Signature values
 * are passed through as the raw R|S concatenation of the token.
 *
 */
public class UnwrappedEcdsaSignature extends PKCS11BufferingSignature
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
    // The subclass EcdsaSignature keeps this same name even though it switches to DER.
    return SIGNATURE_ALGORITHM_NAME;
  }


  /**
   * @return the CKM_ECDSA mechanism
   */
  @Override
  protected Mechanism getMechanism()
  {
    // The mechanism signs whatever bytes are buffered without hashing them, so the caller must
    // supply the digest or data the token should sign.
    return Mechanism.get(4161L);
  }


  /**
   * PKCS#11 ECDSA signatures return a raw R|S value concatenation, which is
   * returned unchanged.
   *
   * @return the raw R|S value concatenation
   *
   * @throws SignatureException on failure to the raw ECDSA signature
   */
  @Override
  protected byte[] pkcs11Sign()
      throws SignatureException
  {
    // The raw R|S output is returned unchanged, and subclasses rely on getting it in this raw form
    // so they can DER-encode it.
    return super.pkcs11Sign();
  }


  /**
   * PKCS#11 ECDSA verify expects a raw R|S value concatenation, which is
   * passed on unchanged.
   *
   * @param signature the raw R|S signature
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
    // No decoding is done here, so the input must already be raw R|S of the length the token
    // expects.
    
    // A rejected signature yields false, while failures propagate as SignatureException.
    if (super.pkcs11Verify(signature))
    {
      return true;
    }

    return false;
  }

}
