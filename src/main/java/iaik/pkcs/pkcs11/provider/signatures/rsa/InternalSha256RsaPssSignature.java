/*
 * Runs RSA-PSS signing with SHA-256 on the token. pkcs11SetParameter only stores a
 * PKCS11SignatureParameterSpec. getMechanism creates the mechanism once per instance, pushes the
 * stored spec's parameters onto it each time, and falls back to SHA-256, MGF1 with SHA-256 and a
 * 32-byte salt if no parameters are present. The spec therefore has to be set before getMechanism
 * is called.
 */
package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11SignatureParameterSpec;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Implements the SHA256withRSAandMGF1 algorithm using PKCS#11s RSA-PSS implementation.
 * 
 */
public class InternalSha256RsaPssSignature extends PKCS11Signature {
  
  /**
   * The algorithm name.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "SHA256withRSAandMGF1";
  
  /**
   * Stays null until pkcs11SetParameter accepts a spec, and getMechanism rereads it on every call.
   */
  protected PKCS11SignatureParameterSpec parametersSpec_;
  
  protected Mechanism mechanism_;
  
  // @see iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature#getAlgorithmName()
  protected String getAlgorithmName() {
    return SIGNATURE_ALGORITHM_NAME;
  }
  
  protected void pkcs11SetParameter(AlgorithmParameterSpec parametersSpec)
    throws InvalidAlgorithmParameterException 
  {
    // This test is false for null as well, so a null argument throws and leaves the old spec
    // untouched.
    if (!(parametersSpec instanceof PKCS11SignatureParameterSpec)) {
      throw new InvalidAlgorithmParameterException(
          "parametersSpec must be of type iaik.pkcs.pkcs11.provider." +
          "signautres.PKCS11SignatureParameterSpec!");
    }
    
    this.parametersSpec_ = (PKCS11SignatureParameterSpec)parametersSpec;
  }
  
  protected Mechanism getMechanism() {
    // Cached after the first call, so the parameters set on it remain for later calls.
    if (this.mechanism_ == null) {
      // see PKCS11 CKM_SHA256_RSA_PKCS_PSS definition
      this.mechanism_ = Mechanism.get(67L);
    }
    
    if (this.parametersSpec_ != null) {
      this.mechanism_.setParameters(this.parametersSpec_.getParameters());
    }  
    
    // The 32-byte salt equals the 32-byte SHA-256 output. These defaults stay on the cached
    // mechanism until a stored spec replaces them.
    if (this.mechanism_.getParameters() == null) {
      // we must set the default RSA-PSS parameters if not present
      // SHA-256, MGF1 + SHA-256, length of salt 32 bytes (0x00000020)
      RSAPkcsPssParameters parameters = new RSAPkcsPssParameters(
          Mechanism.get(PKCS11Constants.CKM_SHA256),
          PKCS11Constants.CKG_MGF1_SHA256,
          32
      );
      this.mechanism_.setParameters(parameters);
    }
    
    return this.mechanism_;
  }
  
}
