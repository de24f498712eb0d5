/* Stand-in for the PKCS#11 wrapper library (not available): RC5-CBC parameters. */
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.TokenException;

/**
 * CK_RC5_CBC_PARAMS: word size in bytes, number of rounds and IV. The structure points to its IV,
 * which the JDK's binding cannot build, so passing it fails with CKR_MECHANISM_PARAM_INVALID.
 */
public class RC5CbcParameters implements Parameters {

    private final long wordSize_;
    private final long rounds_;
    private final byte[] iv_;

    public RC5CbcParameters(int wordSize, int rounds, byte[] iv) {
        wordSize_ = wordSize;
        rounds_ = rounds;
        iv_ = iv.clone();
    }

    /**
     * This stub always throws, unlike the IAIK wrapper, which builds this structure and passes it
     * to the module.
     */
    public Object toCkParameter() throws TokenException {
        throw Structs.notPassable();
    }
}
