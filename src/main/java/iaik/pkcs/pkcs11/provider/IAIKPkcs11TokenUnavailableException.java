package iaik.pkcs.pkcs11.provider;

/**
 * The token is no longer present in its slot.
 */
public class IAIKPkcs11TokenUnavailableException extends IAIKPkcs11Exception {

    /**
     * It is unchecked, so any engine call on a removed token may throw it.
     */
    public IAIKPkcs11TokenUnavailableException(String message) {
        super(message);
    }
}
