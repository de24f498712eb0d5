/* Stand-in for the PKCS#11 wrapper library (not available): AES-GCM parameters. */
package iaik.pkcs.pkcs11.parameters;

import sun.security.pkcs11.wrapper.CK_GCM_PARAMS;

/** CK_GCM_PARAMS: IV, additional authenticated data and tag length in bits. */
public class GcmParameters implements Parameters {

    private final byte[] iv_;
    private final byte[] aad_;
    private final long tagBits_;

    public GcmParameters(byte[] iv, byte[] aad, long tagBits) {
        iv_ = iv;
        aad_ = aad;
        tagBits_ = tagBits;
    }

    public Object toCkParameter() {
        return new CK_GCM_PARAMS((int) tagBits_, iv_, aad_);
    }
}
