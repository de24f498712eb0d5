/* Stand-in for the PKCS#11 wrapper library (not available): RC5 parameters. */
package iaik.pkcs.pkcs11.parameters;

/** CK_RC5_PARAMS: word size in bytes and number of rounds. */
public class RC5Parameters implements Parameters {

    private final long wordSize_;
    private final long rounds_;

    public RC5Parameters(int wordSize, int rounds) {
        wordSize_ = wordSize;
        rounds_ = rounds;
    }

    public Object toCkParameter() {
        return Structs.ulongs(new long[] {wordSize_, rounds_}, null);
    }
}
