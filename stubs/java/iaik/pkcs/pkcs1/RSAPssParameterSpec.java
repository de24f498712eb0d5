/* Stand-in for the crypto and ASN.1 library (not available): PKCS#1 RSASSA-PSS parameters. */
package iaik.pkcs.pkcs1;

import iaik.asn1.structures.AlgorithmID;

import java.security.spec.AlgorithmParameterSpec;

/** RSASSA-PSS-params: hash algorithm, mask generation function, salt length and trailer field. */
public class RSAPssParameterSpec implements AlgorithmParameterSpec {

    private final AlgorithmID hashAlgorithm;
    private final AlgorithmID maskGenAlgorithm;
    private final int saltLength;
    private final int trailerField;

    /**
     * @param hashAlgorithm e.g. AlgorithmID.sha256
     * @param maskGenAlgorithm e.g. a clone of AlgorithmID.mgf1 whose parameter is the hash's toASN1Object()
     * @param saltLength the salt length in bytes
     * @param trailerField the trailer field; PKCS#1 defines only 1
     */
    public RSAPssParameterSpec(AlgorithmID hashAlgorithm, AlgorithmID maskGenAlgorithm, int saltLength, int trailerField) {
        this.hashAlgorithm = hashAlgorithm;
        this.maskGenAlgorithm = maskGenAlgorithm;
        this.saltLength = saltLength;
        this.trailerField = trailerField;
    }

    public AlgorithmID getHashAlgorithm() {
        return hashAlgorithm;
    }

    public AlgorithmID getMaskGenAlgorithm() {
        return maskGenAlgorithm;
    }

    public int getSaltLength() {
        return saltLength;
    }

    public int getTrailerField() {
        return trailerField;
    }
}
