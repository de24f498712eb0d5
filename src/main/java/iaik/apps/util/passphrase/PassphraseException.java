package iaik.apps.util.passphrase;

/**
 * An entered passphrase is not acceptable.
 */
public class PassphraseException extends Exception {

    /**
     * The message says why the passphrase is not acceptable.
     */
    public PassphraseException(String message) {
        super(message);
    }
}
