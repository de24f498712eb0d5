package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This MAC implements a MAC based on the block cipher cast128.
 * 
 */
public class Cast128Mac extends PKCS11Mac {
	
	/**
	 * The (standard) name of this MAC algorithm. See Appendix A in the Java
	 * Cryptography Architecture API Specification & Reference for information
	 * about standard MAC algorithm names.
	 */
	protected static String MAC_ALGORITHM_NAME = "MacCAST128";
	
	/**
	 * The first mechanism serves the default 4-byte MAC; any other requested length uses the
	 * second one.
	 */
	public Cast128Mac() {
		super(Mechanism.get(803L), Mechanism.get(804L), 4);
	}

	protected String getAlgorithmName() {
		return MAC_ALGORITHM_NAME;
	}
}
