package iaik.pkcs.pkcs11.provider.macs;

import javax.crypto.spec.RC2ParameterSpec;

/**
 * Parameter specification of the RC2 mac algorithm.
 * 
 */
public class PKCS11Rc2MacSpec extends PKCS11MacSpec {
	
	private RC2ParameterSpec rc2ParameterSpec;

	public PKCS11Rc2MacSpec(RC2ParameterSpec rc2ParameterSpec) {
		// The MAC length is DEFAULT_MAC_LENGTH, so the engine's default length and the plain
		// mechanism apply.
		super(DEFAULT_MAC_LENGTH);
		this.rc2ParameterSpec = rc2ParameterSpec;
	}

	public PKCS11Rc2MacSpec(RC2ParameterSpec rc2ParameterSpec, int macLength) {
		// Any length other than the engine default selects the general mechanism with this length.
		super(macLength);
		this.rc2ParameterSpec = rc2ParameterSpec;
	}

	/**
	 * Get the RC2 algorithm parameter specification.
	 * 
	 * @return RC2 algorithm parameter specification.
	 */
	public RC2ParameterSpec getRC2ParameterSpec() {
		return rc2ParameterSpec;
	}
}
