package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This MAC implements a MAC based on the block cipher cast3.
 * 
 */
public class Cast3Mac extends PKCS11Mac {
	
	/**
	 * The (standard) name of this MAC algorithm. See Appendix A in the Java
	 * Cryptography Architecture API Specification & Reference for information
	 * about standard MAC algorithm names.
	 */
	protected static String MAC_ALGORITHM_NAME = "MacCAST3";
	
	/**
	 * The first mechanism serves the default 4-byte MAC; any other requested length uses the
	 * second.
	 */
	public Cast3Mac() {
		super(Mechanism.get(787L), Mechanism.get(788L), 4);
	}

	protected String getAlgorithmName() {
		return MAC_ALGORITHM_NAME;
	}
}
