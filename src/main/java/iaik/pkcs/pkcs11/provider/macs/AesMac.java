package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This MAC implements a MAC based on the block cipher AES.
 * 
 */
public class AesMac extends PKCS11Mac {

	/**
	 * The (standard) name of this MAC algorithm. See Appendix A in the Java
	 * Cryptography Architecture API Specification & Reference for information
	 * about standard MAC algorithm names.
	 */
	protected static String MAC_ALGORITHM_NAME = "MacAES";

	/**
	 * The first mechanism serves the default 8-byte MAC; any other requested length uses the
	 * second.
	 */
	public AesMac() {
		super(Mechanism.get(4227L), Mechanism.get(4228L),
				8);
	}

	protected String getAlgorithmName() {
		return MAC_ALGORITHM_NAME;
	}
}
