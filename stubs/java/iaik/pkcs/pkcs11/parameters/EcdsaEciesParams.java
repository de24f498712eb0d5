/* Stand-in for the PKCS#11 wrapper library (not available): the vendor ECIES parameters. */
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.TokenException;

/**
 * Parameters of the vendor ECIES mechanism: hash, symmetric cipher and MAC mechanisms, their
 * options and the two optional shared data. The JDK's binding has no form for this vendor
 * structure, so passing it fails with CKR_MECHANISM_PARAM_INVALID.
 */
public class EcdsaEciesParams implements Parameters {

    private final long hashMechanism_;
    private final long cipherMechanism_;
    private final long cryptOption_;
    private final long macMechanism_;
    private final long macOption_;
    private final byte[] sharedData1_;
    private final byte[] sharedData2_;

    public EcdsaEciesParams(long hashMechanism, long cipherMechanism, int cryptOption, long macMechanism,
            int macOption, byte[] sharedData1, byte[] sharedData2) {
        hashMechanism_ = hashMechanism;
        cipherMechanism_ = cipherMechanism;
        cryptOption_ = cryptOption;
        macMechanism_ = macMechanism;
        macOption_ = macOption;
        sharedData1_ = sharedData1;
        sharedData2_ = sharedData2;
    }

    public EcdsaEciesParams(long hashMechanism, long cipherMechanism, long cryptOption, long macMechanism,
            long macOption) {
        this(hashMechanism, cipherMechanism, (int) cryptOption, macMechanism, (int) macOption, null, null);
    }

    public Object toCkParameter() throws TokenException {
        throw Structs.notPassable();
    }
}
