/* Stand-in for the PKCS#11 wrapper library (not available): the MAC length parameter. */
package iaik.pkcs.pkcs11.parameters;

/** CK_MAC_GENERAL_PARAMS, the MAC length in bytes of a *_MAC_GENERAL mechanism; passed as Long. */
public class MacGeneralParameters implements Parameters {

    private final long macLength_;

    public MacGeneralParameters(int macLength) {
        macLength_ = macLength;
    }

    public Object toCkParameter() {
        return Long.valueOf(macLength_);
    }
}
