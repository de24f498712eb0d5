/* Stand-in for the PKCS#11 wrapper library (not available): RC2 parameters. */
package iaik.pkcs.pkcs11.parameters;

/** CK_RC2_PARAMS, the effective key bits; passed as Long. */
public class RC2Parameters implements Parameters {

    private final long effectiveBits_;

    public RC2Parameters(int effectiveBits) {
        effectiveBits_ = effectiveBits;
    }

    public Object toCkParameter() {
        return Long.valueOf(effectiveBits_);
    }
}
