/* Stand-in for the PKCS#11 wrapper library (not available): PKCS#3 DH derivation parameters. */
package iaik.pkcs.pkcs11.parameters;

/** The other party's public value for CKM_DH_PKCS_DERIVE; passed as byte[]. */
public class DHPkcsDeriveParameters implements Parameters {

    private final byte[] publicValue_;

    public DHPkcsDeriveParameters(byte[] publicValue) {
        publicValue_ = publicValue.clone();
    }

    public Object toCkParameter() {
        return publicValue_.clone();
    }
}
