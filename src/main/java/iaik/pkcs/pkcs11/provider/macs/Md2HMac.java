package iaik.pkcs.pkcs11.provider.macs;

import iaik.pkcs.pkcs11.Mechanism;

/**
 * This MAC implements the HMAC with the digest algorithm MD2 according to RFC 2104.
 * 
 */
public class Md2HMac extends PKCS11Mac {

	
	/**
	 * The (standard) name of this MAC algorithm. See Appendix A in the Java
	 * Cryptography Architecture API Specification & Reference for information
	 * about standard MAC algorithm names.
	 */
	protected static String MAC_ALGORITHM_NAME = "HmacMD2";	
	
	/**
	 * The first mechanism serves the default 16-byte MAC; any other requested length uses the
	 * second one.
	 */
	public Md2HMac() {
		super(Mechanism.get(513L), Mechanism.get(514L), 16);
	}

	protected String getAlgorithmName() {
		return MAC_ALGORITHM_NAME;
	}
}
