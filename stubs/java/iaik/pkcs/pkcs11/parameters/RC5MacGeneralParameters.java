/* Stand-in for the PKCS#11 wrapper library (not available): RC5 general MAC parameters. */
package iaik.pkcs.pkcs11.parameters;

/** CK_RC5_MAC_GENERAL_PARAMS: word size in bytes, number of rounds and MAC length in bytes. */
public class RC5MacGeneralParameters implements Parameters {

    private final long wordSize_;
    private final long rounds_;
    private final long macLength_;

    public RC5MacGeneralParameters(int wordSize, int rounds, int macLength) {
        wordSize_ = wordSize;
        rounds_ = rounds;
        macLength_ = macLength;
    }

    public Object toCkParameter() {
        return Structs.ulongs(new long[] {wordSize_, rounds_, macLength_}, null);
    }
}
