/* Stand-in for the PKCS#11 wrapper library (not available): its unchecked exception. */
package iaik.pkcs.pkcs11.wrapper;

/** An unchecked error of the PKCS#11 layer. */
public class PKCS11RuntimeException extends RuntimeException {

    public PKCS11RuntimeException(String message) {
        super(message);
    }
}
