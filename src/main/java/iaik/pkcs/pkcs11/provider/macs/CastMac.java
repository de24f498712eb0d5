package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This MAC implements a MAC based on the block cipher cast.
 * 
 */
public class CastMac extends PKCS11Mac {
	
	/**
	 * The (standard) name of this MAC algorithm. See Appendix A in the Java
	 * Cryptography Architecture API Specification & Reference for information
	 * about standard MAC algorithm names.
	 */
	protected static String MAC_ALGORITHM_NAME = "MacCAST";
	
	/**
	 * The first mechanism serves the default 4-byte MAC; any other requested length uses the
	 * second.
	 */
	public CastMac() {
		super(Mechanism.get(771L), Mechanism.get(772L), 4);
	}

	protected String getAlgorithmName() {
		return MAC_ALGORITHM_NAME;
	}
}
