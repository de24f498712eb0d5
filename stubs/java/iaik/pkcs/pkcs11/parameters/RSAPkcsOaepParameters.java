/* Stand-in for the PKCS#11 wrapper library (not available): RSA OAEP parameters. */
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.Mechanism;
import sun.security.pkcs11.wrapper.CK_RSA_PKCS_OAEP_PARAMS;

/** CK_RSA_PKCS_OAEP_PARAMS: hash mechanism, CKG_ MGF, CKZ_ source type and source data (may be null). */
public class RSAPkcsOaepParameters implements Parameters {

    private final Mechanism hashAlgorithm_;
    private final long mgf_;
    private final long sourceType_;
    private final byte[] sourceData_;

    public RSAPkcsOaepParameters(Mechanism hashAlgorithm, long mgf, long sourceType, byte[] sourceData) {
        hashAlgorithm_ = hashAlgorithm;
        mgf_ = mgf;
        sourceType_ = sourceType;
        sourceData_ = sourceData;
    }

    public Mechanism getHashAlgorithm() {
        return hashAlgorithm_;
    }

    public Object toCkParameter() {
        CK_RSA_PKCS_OAEP_PARAMS params = new CK_RSA_PKCS_OAEP_PARAMS();
        params.hashAlg = hashAlgorithm_.getMechanismCode();
        params.mgf = mgf_;
        params.source = sourceType_;
        params.pSourceData = sourceData_;
        return params;
    }
}
