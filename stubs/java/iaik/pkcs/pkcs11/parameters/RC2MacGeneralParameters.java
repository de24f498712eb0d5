/* Stand-in for the PKCS#11 wrapper library (not available): RC2 general MAC parameters. */
package iaik.pkcs.pkcs11.parameters;

/** CK_RC2_MAC_GENERAL_PARAMS: effective key bits and MAC length in bytes. */
public class RC2MacGeneralParameters implements Parameters {

    private final long effectiveBits_;
    private final long macLength_;

    public RC2MacGeneralParameters(int effectiveBits, int macLength) {
        effectiveBits_ = effectiveBits;
        macLength_ = macLength;
    }

    public Object toCkParameter() {
        return Structs.ulongs(new long[] {effectiveBits_, macLength_}, null);
    }
}
