package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.parameters.Parameters;
import iaik.pkcs.pkcs11.parameters.RC2MacGeneralParameters;
import iaik.pkcs.pkcs11.parameters.RC2Parameters;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.spec.RC2ParameterSpec;

/**
 * This MAC implements a MAC based on the block cipher rc2.
 * 
 */
public class Rc2Mac extends PKCS11Mac {
	
	/**
	 * The (standard) name of this MAC algorithm. See Appendix A in the Java
	 * Cryptography Architecture API Specification & Reference for information
	 * about standard MAC algorithm names.
	 */
	protected static String MAC_ALGORITHM_NAME = "MacRC2";
	
	protected RC2ParameterSpec rc2ParameterSpec_;

	protected boolean rc2ParameterSpecChanged_;

	/**
	 * Cached result of getMechanism, rebuilt only after an init sets rc2ParameterSpecChanged_.
	 */
	protected Mechanism mechanism_;
	
	
	public Rc2Mac() {
		super(Mechanism.get(259L), Mechanism.get(260L), 4);
	}

	protected String getAlgorithmName() {
		return MAC_ALGORITHM_NAME;
	}
	
	/**
	 * Overwriten, because we also need to set the RC2 parameters.
	 */
	protected void pkcs11Init(Key key, AlgorithmParameterSpec algParams)
			throws InvalidKeyException,
			InvalidAlgorithmParameterException {
		// Null or any other spec type is rejected, so every RC2 init supplies effective key bits.
		if (algParams instanceof RC2ParameterSpec) {
			rc2ParameterSpec_ = (RC2ParameterSpec) algParams;
		} else if (algParams instanceof PKCS11Rc2MacSpec) {
			rc2ParameterSpec_ = ((PKCS11Rc2MacSpec) algParams)
					.getRC2ParameterSpec();
		} else {
			throw new InvalidAlgorithmParameterException(
					"must be of type PKCS11Rc2MacSpec or javax.crypto.spec.RC2ParameterSpec!");
		}
		rc2ParameterSpecChanged_ = true;

		// call super
		try {
			super.pkcs11Init(key, algParams);
		} catch (InvalidAlgorithmParameterException ignore) {
			// we have already checked the algorithm parameters...
		}
	}
	
	protected Mechanism getMechanism() {
		// Rebuilt once per init; later signInit calls reuse mechanism_ with the same key bits and
		// length.
		if (rc2ParameterSpecChanged_ && rc2ParameterSpec_ != null && params_ != null) {
			Mechanism mech;
			Parameters params;
			// Same choice as the base class, but both parameter types also carry the effective key
			// bits.
			if (defaultMacLength_ == pkcs11GetMacLength()) {
				mech = Mechanism.get(259L);
				params = new RC2Parameters(rc2ParameterSpec_.getEffectiveKeyBits());
			}
			else {
				// a non-default MAC length needs the general mechanism
				mech = Mechanism.get(260L);
				params = new RC2MacGeneralParameters(rc2ParameterSpec_
						.getEffectiveKeyBits(), pkcs11GetMacLength());
			}
			rc2ParameterSpecChanged_ = false;
			mech.setParameters(params);
			mechanism_ = mech;
		}	
		return mechanism_;
	}
	
}
