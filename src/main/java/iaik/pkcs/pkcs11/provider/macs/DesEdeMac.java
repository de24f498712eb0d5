package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This MAC implements a MAC based on the block cipher desEde.
 * 
 */
public class DesEdeMac extends PKCS11Mac {
	
	/**
	 * The (standard) name of this MAC algorithm. See Appendix A in the Java
	 * Cryptography Architecture API Specification & Reference for information
	 * about standard MAC algorithm names.
	 */
	protected static String MAC_ALGORITHM_NAME = "MacDESede";
	
	/**
	 * The first mechanism serves the default 4-byte MAC; any other requested length uses the
	 * second one.
	 */
	public DesEdeMac() {
		super(Mechanism.get(308L), Mechanism.get(309L), 4);
	}

	protected String getAlgorithmName() {
		return MAC_ALGORITHM_NAME;
	}
}
