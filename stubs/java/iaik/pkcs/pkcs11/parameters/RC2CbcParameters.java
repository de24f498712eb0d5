/* Stand-in for the PKCS#11 wrapper library (not available): RC2-CBC parameters. */
package iaik.pkcs.pkcs11.parameters;

/** CK_RC2_CBC_PARAMS: effective key bits and the 8-byte IV. */
public class RC2CbcParameters implements Parameters {

    private final long effectiveBits_;
    private final byte[] iv_;

    public RC2CbcParameters(int effectiveBits, byte[] iv) {
        effectiveBits_ = effectiveBits;
        iv_ = iv.clone();
    }

    public Object toCkParameter() {
        return Structs.ulongs(new long[] {effectiveBits_}, iv_);
    }
}
