/* Stand-in for the PKCS#11 wrapper library (not available): ECDH1 derivation parameters. */
package iaik.pkcs.pkcs11.parameters;

import sun.security.pkcs11.wrapper.CK_ECDH1_DERIVE_PARAMS;

/** CK_ECDH1_DERIVE_PARAMS: key derivation function, shared data (may be null), other public point. */
public class EcDH1KeyDerivationParameters implements Parameters {

    private final long kdf_;
    private final byte[] sharedData_;
    private final byte[] publicData_;

    public EcDH1KeyDerivationParameters(long kdf, byte[] sharedData, byte[] publicData) {
        kdf_ = kdf;
        sharedData_ = sharedData;
        publicData_ = publicData;
    }

    public Object toCkParameter() {
        return new CK_ECDH1_DERIVE_PARAMS(kdf_, sharedData_, publicData_);
    }
}
