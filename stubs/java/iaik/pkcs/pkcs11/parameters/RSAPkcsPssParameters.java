/* Stand-in for the PKCS#11 wrapper library (not available): RSA PSS parameters. */
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import sun.security.pkcs11.wrapper.CK_RSA_PKCS_PSS_PARAMS;
import sun.security.pkcs11.wrapper.Functions;

/** CK_RSA_PKCS_PSS_PARAMS: hash mechanism, CKG_ MGF and salt length in bytes. */
public class RSAPkcsPssParameters implements Parameters {

    private final Mechanism hashAlgorithm_;
    private final long mgf_;
    private final long saltLength_;

    public RSAPkcsPssParameters(Mechanism hashAlgorithm, long mgf, long saltLength) {
        hashAlgorithm_ = hashAlgorithm;
        mgf_ = mgf;
        saltLength_ = saltLength;
    }

    public Mechanism getHashAlgorithm() {
        return hashAlgorithm_;
    }

    /**
     * The JDK's CK_RSA_PKCS_PSS_PARAMS is built from names: the digest name of the hash mechanism
     * and the hash part of the CKG_MGF1_ name. Hashes and MGFs it has no name for fail with
     * CKR_MECHANISM_PARAM_INVALID.
     */
    public Object toCkParameter() throws TokenException {
        String hashName = digestName(hashAlgorithm_.getMechanismCode());
        String mgfName = Functions.getMGFName(mgf_);
        // Hashes outside the table and non-MGF1 functions throw here; the IAIK wrapper passes the
        // codes to the module as they are.
        if (hashName == null || !mgfName.startsWith("CKG_MGF1_")) {
            throw new PKCS11Exception(PKCS11Constants.CKR_MECHANISM_PARAM_INVALID);
        }
        return new CK_RSA_PKCS_PSS_PARAMS(hashName, "MGF1", mgfName.substring(9), (int) saltLength_);
    }

    // hash mechanisms (CKM_SHA_1, CKM_SHA224, ..., CKM_SHA3_512) and the digest names the JDK knows them by
    private static final long[] HASHES = {0x220L, 0x255L, 0x250L, 0x260L, 0x270L, 0x2B5L, 0x2B0L, 0x2C0L, 0x2D0L};
    private static final String[] NAMES = {"SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512", "SHA3-224",
        "SHA3-256", "SHA3-384", "SHA3-512"};

    private static String digestName(long hashMechanism) {
        for (int i = 0; i < HASHES.length; i++) {
            if (HASHES[i] == hashMechanism) {
                return NAMES[i];
            }
        }
        return null;
    }
}
