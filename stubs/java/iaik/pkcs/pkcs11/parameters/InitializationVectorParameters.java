/* Stand-in for the PKCS#11 wrapper library (not available): an initialization vector parameter. */
package iaik.pkcs.pkcs11.parameters;

/** The IV of a block cipher mode (CBC); passed as byte[]. */
public class InitializationVectorParameters implements Parameters {

    private final byte[] iv_;

    public InitializationVectorParameters(byte[] iv) {
        iv_ = iv.clone();
    }

    public Object toCkParameter() {
        return iv_.clone();
    }
}
