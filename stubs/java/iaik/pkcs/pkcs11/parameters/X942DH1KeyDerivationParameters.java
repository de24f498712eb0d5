/* Stand-in for the PKCS#11 wrapper library (not available): X9.42 DH1 derivation parameters. */
package iaik.pkcs.pkcs11.parameters;

import sun.security.pkcs11.wrapper.CK_X9_42_DH1_DERIVE_PARAMS;

/** CK_X9_42_DH1_DERIVE_PARAMS: key derivation function, other info (may be null), other public value. */
public class X942DH1KeyDerivationParameters implements Parameters {

    private final long kdf_;
    private final byte[] otherInfo_;
    private final byte[] publicData_;

    public X942DH1KeyDerivationParameters(long kdf, byte[] otherInfo, byte[] publicData) {
        kdf_ = kdf;
        otherInfo_ = otherInfo;
        publicData_ = publicData;
    }

    public Object toCkParameter() {
        CK_X9_42_DH1_DERIVE_PARAMS params = new CK_X9_42_DH1_DERIVE_PARAMS();
        params.kdf = kdf_;
        params.pOtherInfo = otherInfo_;
        params.pPublicData = publicData_;
        return params;
    }
}
