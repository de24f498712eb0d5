package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;
import iaik.pkcs.pkcs11.provider.signatures.ExternalHashSignature;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11SignatureParameterSpec;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Implements the SHA512withRSAandMGF1 algorithm using an external implementation of SHA-512 combined with PKCS#11s RSA implementation.
 * 
 */
public class ExternalSha512RsaPssSignature extends ExternalHashSignature {
  
  /**
   * The algorithm name of the digest algorithm used in this signature 
   * implementation.
   */
  protected static String MESSAGE_DIGEST_ALGORITHM_NAME = "SHA-512";
  
  /**
   * The algorithm name.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "SHA512" + "with" +
                               "RSA" + "and" + "MGF1";
  
  /**
   * Null until a spec is passed to pkcs11SetParameter; once set, getMechanism pushes its
   * parameters onto the mechanism on every call.
   */
  protected PKCS11SignatureParameterSpec parametersSpec_;
  
  protected Mechanism mechanism_;
  
  // @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#getAlgorithmName()
  protected String getAlgorithmName() {
    return SIGNATURE_ALGORITHM_NAME;
  }
  
  /**
   * Rejects any other spec type with InvalidAlgorithmParameterException and leaves the stored spec
   * unchanged.
   */
  protected void pkcs11SetParameter(AlgorithmParameterSpec parametersSpec)
    throws InvalidAlgorithmParameterException 
  {
    if (!(parametersSpec instanceof PKCS11SignatureParameterSpec)) {
      throw new InvalidAlgorithmParameterException(
        "parametersSpec must be of type iaik.pkcs.pkcs11.provider." +
        "signautres.PKCS11SignatureParameterSpec!");
    }
    
    this.parametersSpec_ = (PKCS11SignatureParameterSpec)parametersSpec;
  }
  
  protected Mechanism getMechanism() {
    // Created once and reused, so parameters set on earlier calls stay on this object.
    if (this.mechanism_ == null) {
      // see PKCS11 CKM_RSA_PKCS_PSS definition
      this.mechanism_ = Mechanism.get(13L);
    }
    
    // A caller's spec always overrides the current parameters, so it wins over the default set
    // before.
    if (this.parametersSpec_ != null) {
      this.mechanism_.setParameters(this.parametersSpec_.getParameters());
    }  
    
    // Defaults apply only when no parameters exist; the salt length equals the 64-byte SHA-512
    // hash length.
    if (this.mechanism_.getParameters() == null) {
      // we must set the default RSA-PSS parameters if not present
      // SHA-512, MGF1 + SHA-512, length of salt 64 bytes (0x00000040)
      RSAPkcsPssParameters parameters = new RSAPkcsPssParameters(
        Mechanism.get(PKCS11Constants.CKM_SHA512),
        PKCS11Constants.CKG_MGF1_SHA512,
        64
      );
      this.mechanism_.setParameters(parameters);
    }
    
    return this.mechanism_;
  }
  
  
  /**
   * Returns the name of the message digest used by this signature 
   * algorithm.
   *
   * @return string with the digest's name.
   */
  protected String getMessageDigestName() {
    return MESSAGE_DIGEST_ALGORITHM_NAME;
  }
  
}
