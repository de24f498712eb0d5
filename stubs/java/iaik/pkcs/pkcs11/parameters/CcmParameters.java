/* Stand-in for the PKCS#11 wrapper library (not available): AES-CCM parameters. */
package iaik.pkcs.pkcs11.parameters;

import sun.security.pkcs11.wrapper.CK_CCM_PARAMS;

/** CK_CCM_PARAMS: data length, nonce, additional data and MAC length in bytes. */
public class CcmParameters implements Parameters {

    private final long dataLength_;
    private final byte[] nonce_;
    private final byte[] aad_;
    private final long macLength_;

    public CcmParameters(long dataLength, byte[] nonce, byte[] aad, long macLength) {
        dataLength_ = dataLength;
        nonce_ = nonce;
        aad_ = aad;
        macLength_ = macLength;
    }

    public Object toCkParameter() {
        return new CK_CCM_PARAMS((int) macLength_, nonce_, aad_, (int) dataLength_);
    }
}
