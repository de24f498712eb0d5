package iaik.pkcs.pkcs11.provider;

/**
 * Login or PIN change failed: wrong or locked PIN, or no way to ask for one.
 */
public class IAIKPkcs11AuthenticationException extends IAIKPkcs11Exception {

    /**
     * It and the canceled exception both extend IAIKPkcs11Exception directly, so neither catches
     * the other.
     */
    public IAIKPkcs11AuthenticationException(String message) {
        super(message);
    }
}
