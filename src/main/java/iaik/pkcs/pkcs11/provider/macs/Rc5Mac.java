package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.parameters.RC5MacGeneralParameters;
import iaik.pkcs.pkcs11.parameters.RC5Parameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.RC5ParameterSpec;

/**
 * <code>MAC/RC5</code>.
 */
public class Rc5Mac extends PKCS11Mac {

  /**
   * The algorithm name.
   */
  protected static String MAC_ALGORITHM_NAME = "MacRC5";

  /**
   * A suitable mechanism.
   */
  protected Mechanism mechanism_;

  /**
   * The RC5 parameter spec passed in a previous call to init.
   */
  protected RC5ParameterSpec rc5ParameterSpec_;

  /**
   * Flag indicating whether the RC5 parameter spec set in a previous call to init has changed, i.e.
   * {@link #mechanism_} has to be updated.
   */
  protected boolean rc5ParameterSpecChanged_;

  /**
   * Creates a new <code>MAC/RC5</code>.
   */
  public Rc5Mac() {
    // The -1 default MAC length means the length always comes from the RC5 parameter spec given to
    // init, not from a fixed digest size.
    super(Mechanism.get(819L), Mechanism.get(820L), -1);
  }

  /**
   * @see PKCS11Mac#getAlgorithmName()
   */
  protected String getAlgorithmName() {
    return MAC_ALGORITHM_NAME;
  }

  /**
   * @see PKCS11Mac#pkcs11GetMacLength()
   */
  protected int pkcs11GetMacLength() {
    // A spec from init takes precedence over any generic MAC parameters; one word is returned
    // as the MAC length, and the spec gives the word size in bits.
    if (rc5ParameterSpec_ != null) {
      return rc5ParameterSpec_.getWordSize() / 8;
    } else if (params_ != null) {
      return params_.macLength_;
    } else {
      return defaultMacLength_;
    }
  }

  /**
   * @see PKCS11Mac#pkcs11Init(Key, AlgorithmParameterSpec)
   */
  protected void pkcs11Init(Key key, AlgorithmParameterSpec params) throws InvalidKeyException,
      InvalidAlgorithmParameterException {
    // Only RC5 specs are accepted, and the spec is stored before the superclass init so that
    // pkcs11GetMacLength already sees it.
    if (params instanceof RC5ParameterSpec) {
      // We have to store the parameter spec here because it is needed in
      // pkcs11GetMacLength().
      rc5ParameterSpec_ = (RC5ParameterSpec) params;
    } else if (params instanceof PKCS11Rc5MacSpec) {
      rc5ParameterSpec_ = ((PKCS11Rc5MacSpec) params).getRC5ParameterSpec();
    } else {
      throw new InvalidAlgorithmParameterException(
          "key must be of type javax.crypto.spec.RC5ParameterSpec or "
              + "PKCS11Rc5MacSpec!");
    }

    // Forces getMechanism to rebuild the mechanism parameters for the new spec on the next use.
    rc5ParameterSpecChanged_ = true;

    try {
      // The superclass rejects RC5 specs it does not know; that rejection is swallowed because the
      // MAC length is already settled by the stored spec.
      super.pkcs11Init(key, params);
    } catch (InvalidAlgorithmParameterException ex) {
      // we ignore this exception here; the MAC length is taken from the RC5 parameter spec.
    }
  }

  /**
   * @see PKCS11Mac#getMechanism()
   */
  protected Mechanism getMechanism() {
    // The mechanism is rebuilt only after init changed the spec; otherwise the cached one is
    // reused.
    if (rc5ParameterSpecChanged_) {
      int rounds = rc5ParameterSpec_.getRounds();
      int wordSize = rc5ParameterSpec_.getWordSize();
      Mechanism mechanism;
      Parameters parameters;
      // When the MAC length equals the default, the plain mechanism with RC5 parameters is chosen;
      // otherwise the general variant, which also carries the MAC length.
      if (defaultMacLength_ == pkcs11GetMacLength()) {
        mechanism = Mechanism.get(819L);
        parameters = new RC5Parameters(wordSize, rounds);
      } else {
        mechanism = Mechanism.get(820L);
        parameters = new RC5MacGeneralParameters(wordSize, rounds, pkcs11GetMacLength());
      }

      // The flag is cleared before the parameters are attached, so a failure below leaves the
      // cache marked current.
      rc5ParameterSpecChanged_ = false;

      mechanism.setParameters(parameters);
      mechanism_ = mechanism;
    }

    return mechanism_;
  }

}
