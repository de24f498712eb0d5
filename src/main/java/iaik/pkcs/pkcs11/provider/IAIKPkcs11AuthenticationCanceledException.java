package iaik.pkcs.pkcs11.provider;

/**
 * The user cancelled the PIN entry.
 */
public class IAIKPkcs11AuthenticationCanceledException extends IAIKPkcs11Exception {

    /**
     * It is unchecked like its base, so it can pass through JCA methods that declare nothing.
     */
    public IAIKPkcs11AuthenticationCanceledException(String message) {
        super(message);
    }
}
