package iaik.pkcs.pkcs11.provider.signatures.rsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.RSAPkcsPssParameters;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11SignatureParameterSpec;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Signature class for SHA384withRSAandMGF1 signature algorithm.
 */
public class InternalSha384RsaPssSignature extends PKCS11Signature
{
  /**
   * Name of signature algorithm.
   */
  protected static String SIGNATURE_ALGORITHM_NAME = "SHA384withRSAandMGF1";

  /**
   * The parameters.
   */
  protected PKCS11SignatureParameterSpec parametersSpec_;

  /**
   * The mechanism.
   */
  protected Mechanism mechanism_;

  /**
   * Get the algorithm name of this signature algorithm.
   * 
   * @return The algorithm name.
   */
  protected String getAlgorithmName()
  {
    // Subclasses may replace this static value, so the name reported is whatever it holds when the
    // call is made.
    return SIGNATURE_ALGORITHM_NAME;
  }

  /**
   *{@inheritDoc}
   */
  protected void pkcs11SetParameter(AlgorithmParameterSpec parametersSpec)
      throws InvalidAlgorithmParameterException
  {
    // A null argument also fails this instanceof test and raises the exception, so a spec can be
    // set but never cleared through this path.
    if (!(parametersSpec instanceof PKCS11SignatureParameterSpec))
      throw new InvalidAlgorithmParameterException(
          "parametersSpec must be of type iaik.pkcs.pkcs11.provider.signautres.PKCS11SignatureParameterSpec!");
    // The spec is only stored here; it takes effect the next time getMechanism() runs.
    parametersSpec_ = (PKCS11SignatureParameterSpec) parametersSpec;
  }

  /**
   * Get the mechanism to use.
   * 
   * @return The mechanism to use.
   */
  protected Mechanism getMechanism()
  {
    // The mechanism is created once per instance and reused, so parameters set on it persist
    // across calls.
    if (mechanism_ == null)
    {
      // CKM_SHA384_RSA_PKCS_PSS
      mechanism_ = Mechanism.get(68L);
    }
    // A stored spec overrides on every call, replacing whatever parameters the cached mechanism
    // held.
    if (parametersSpec_ != null)
    {
      mechanism_.setParameters(parametersSpec_.getParameters());
    }
    // Defaults apply only when neither a spec nor earlier defaults supplied parameters; the salt
    // of 48 bytes matches the SHA-384 output length.
    if (mechanism_.getParameters() == null)
    {
      // defaults: SHA-384 hash, MGF1 with SHA-384, 48 byte salt
      RSAPkcsPssParameters params = new RSAPkcsPssParameters(
          Mechanism.get(PKCS11Constants.CKM_SHA384), PKCS11Constants.CKG_MGF1_SHA384, 48L);
      mechanism_.setParameters(params);
    }
    return mechanism_;
  }

}
