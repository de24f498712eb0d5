package iaik.pkcs.pkcs11.provider.macs;

import javax.crypto.spec.RC5ParameterSpec;

/**
 * Parameter specification of the RC5 mac algorithm.
 * 
 */
public class PKCS11Rc5MacSpec extends PKCS11MacSpec {

	private RC5ParameterSpec rc5ParameterSpec;

	public PKCS11Rc5MacSpec(RC5ParameterSpec rc5ParameterSpec) {
		// The MAC length is DEFAULT_MAC_LENGTH, so the engine's own default MAC length applies.
		super(DEFAULT_MAC_LENGTH);
		this.rc5ParameterSpec = rc5ParameterSpec;
	}

	public PKCS11Rc5MacSpec(RC5ParameterSpec rc5ParameterSpec, int macLength) {
		// Negative lengths fall back to the engine default; others are passed on as the requested
		// MAC length.
		super(macLength);
		this.rc5ParameterSpec = rc5ParameterSpec;
	}

	/**
	 * Get the RC5 algorithm parameter specification.
	 * 
	 * @return RC5 algorithm parameter specification.
	 */
	public RC5ParameterSpec getRC5ParameterSpec() {
		return rc5ParameterSpec;
	}
}
