package iaik.pkcs.pkcs11.provider.signatures;

import iaik.pkcs.pkcs11.parameters.Parameters;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Wraps PKCS#11 mechanism parameters for Signature.setParameter. The wrapped value is never null,
 * since both the constructor and the setter reject null. It is stored by reference.
 */
public class PKCS11SignatureParameterSpec implements AlgorithmParameterSpec {

  /** Underlying PKCS#11 parameters. */
  protected Parameters pkcs11Parameters_;

  /**
   * Class constructor taking the parameters for PKCS#11 used with the Signature engine.
   * 
   * @param pkcs11Parameters
   *          The PKCS#11 parameters to be underlying.
   */
  public PKCS11SignatureParameterSpec(Parameters pkcs11Parameters) {
    if (pkcs11Parameters == null) {
      throw new NullPointerException("Argument \"pkcs11Parameters\" must not be null.");
    }
    this.pkcs11Parameters_ = pkcs11Parameters;
  }

  /**
   * Gets the underlying PKCS#11 parameters.
   * 
   * @return The underlying parameters.
   */
  public Parameters getParameters() {
    return pkcs11Parameters_;
  }

  /**
   * Sets the underlying PKCS#11 parameters.
   * 
   * @param pkcs11Parameters
   *          The underlying parameters.
   */
  public void setParameters(Parameters pkcs11Parameters) {
    if (pkcs11Parameters == null) {
      throw new NullPointerException("Argument \"pkcs11Parameters\" must not be null.");
    }

    this.pkcs11Parameters_ = pkcs11Parameters;
  }
}
