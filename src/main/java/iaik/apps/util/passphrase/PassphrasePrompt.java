package iaik.apps.util.passphrase;

/**
 * Asks the user for a passphrase.
 */
public interface PassphrasePrompt extends PassphraseInterface {

    /**
     * @return the passphrase, or null if the user cancelled
     */
    char[] promptPassphrase();

    /**
     * Only when cancelling is allowed can promptPassphrase return null.
     */
    void setCancelAllowed(boolean allowCancel);
}
