package iaik.pkcs.pkcs11.provider.macs;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters to a MAC operation.
 * 
 */
public class PKCS11MacSpec implements AlgorithmParameterSpec {

	protected int macLength_;

	/**
	 * A negative MAC length, like this value, makes the engine use its own default length.
	 */
	public final static int DEFAULT_MAC_LENGTH = -1;

	/**
	 * Create new PKCS11MacParameterSpec.
	 * 
	 * @param macLength
	 *            Length of the MAC in bytes.
	 */
	public PKCS11MacSpec(int macLength) {
		this.macLength_ = macLength;
	}

	/**
	 * Get the MAC length in bytes.
	 * 
	 * @return The MAC length in bytes.
	 */
	public int getMacLength() {
		return this.macLength_;
	}
}
