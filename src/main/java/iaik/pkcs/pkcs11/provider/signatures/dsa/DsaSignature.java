package iaik.pkcs.pkcs11.provider.signatures.dsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.PKCS11BufferingSignature;
import iaik.pkcs.pkcs11.provider.signatures.SignatureUtil;

import java.security.SignatureException;
import java.security.interfaces.DSAKey;

/**
 * This class implements the "Raw" DSA signature. This "Raw" implementation is WITHOUT the use of a digest
 * algorithm, so the digest needs to be calculated externally and then passed to this instance for signing.
 */

public class DsaSignature extends PKCS11BufferingSignature {
	/**
	 * Static and not final, so reassigning it changes the name reported by every instance.
	 */
	protected static String SIGNATURE_ALGORITHM_NAME = "RawDSA";

	protected String getAlgorithmName() {
		return SIGNATURE_ALGORITHM_NAME;
	}

	protected Mechanism getMechanism() {
		// CKM_DSA
		return Mechanism.get(17L);
	}

	@Override
	protected byte[] pkcs11Sign() throws SignatureException {
		// The token returns raw r||s; callers receive DER so the output matches other DSA
		// providers.
		byte[] baseSign = super.pkcs11Sign();
		// convert to ASN.1 encoding for compatibility
		return SignatureUtil.RStoASN1(baseSign);
	}

	/**
	 * Each of r and s is padded to the byte length of the key's subgroup order q.
	 */
	@Override
	protected boolean pkcs11Verify(byte[] signatureValue) throws SignatureException {
		// convert to raw format
		return super.pkcs11Verify(SignatureUtil.ASN1toRS(signatureValue,
				(((DSAKey) publicKey_).getParams().getQ().bitLength() + 7) / 8));
	}

}
