package iaik.pkcs.pkcs11.provider.signatures.dsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11Signature;
import iaik.pkcs.pkcs11.provider.signatures.SignatureUtil;

import java.security.SignatureException;

/**
 * 
 * This class implements a DSA signature where hashing and signing are both done by the token.
 * 
 */
abstract class InternalDsaSignature extends PKCS11Signature {
	private String algorithmName;

	/**
	 * Subclasses pass the name reported for the algorithm and choose the combined hash-and-sign
	 * mechanism through getMechanism.
	 */
	public InternalDsaSignature(String algorithmName) {
		this.algorithmName = algorithmName;
	}

	protected String getAlgorithmName() {
		return algorithmName;
	}

	protected abstract Mechanism getMechanism();

	@Override
	protected byte[] pkcs11Sign() throws SignatureException {
		// The token's raw r||s is turned into DER before it is returned.
		byte[] baseSign = super.pkcs11Sign();
		// convert to ASN.1 encoding for compatibility
		return SignatureUtil.RStoASN1(baseSign);
	}

	/**
	 * Length 0 makes each half as long as the longer of r and s, so no q size is fixed here.
	 */
	@Override
	protected boolean pkcs11Verify(byte[] signatureValue) throws SignatureException {
		// convert to raw format
		return super.pkcs11Verify(SignatureUtil.ASN1toRS(signatureValue, 0));
	}
}
