package iaik.pkcs.pkcs11.provider.signatures.dsa;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.provider.signatures.ExternalHashSignature;
import iaik.pkcs.pkcs11.provider.signatures.SignatureUtil;

import java.security.SignatureException;

/**
 * This class implements a DSA signature with external hashing: the digest is calculated in Java and the
 * result is passed to the token, which only signs it with the raw DSA mechanism.
 */
abstract class HashedDsaSignature extends ExternalHashSignature {
    private String messageDigestName;
    private String signatureAlgorithmName;

    /**
     * The digest name selects the Java hash; the signature name is only reported, and the two are
     * not checked against each other.
     */
    HashedDsaSignature(String messageDigestName, String signatureAlgorithmName) {
        this.messageDigestName = messageDigestName;

        this.signatureAlgorithmName = signatureAlgorithmName;
    }

    protected String getAlgorithmName() {
        return signatureAlgorithmName;
    }

    protected String getMessageDigestName() {
        return this.messageDigestName;
    }

    /**
     * Always the plain DSA mechanism, because hashing is already done in Java.
     */
    protected Mechanism getMechanism() {
        // CKM_DSA
        return Mechanism.get(17L);
    }

    @Override
    protected byte[] pkcs11Sign() throws SignatureException {
        // The token's raw r||s is turned into DER before it is returned.
        byte[] baseSign = super.pkcs11Sign();
        // convert to ASN.1 encoding for compatibility
        return SignatureUtil.RStoASN1(baseSign);
    }

    /**
     * Length 0 sizes each half by the longer of r and s, so the raw form is not tied to a fixed q
     * size. When r and s have different byte lengths the shorter one gets leading zeros.
     */
    @Override
    protected boolean pkcs11Verify(byte[] signatureValue) throws SignatureException {
        // convert to raw format
        return super.pkcs11Verify(SignatureUtil.ASN1toRS(signatureValue, 0));
    }

}
