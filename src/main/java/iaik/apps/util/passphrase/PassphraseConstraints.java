package iaik.apps.util.passphrase;

/**
 * Rules a new passphrase must meet.
 */
public interface PassphraseConstraints {

    /**
     * @return null if the passphrase is acceptable, else the message telling why not
     */
    String isPassphraseValid(char[] passphrase);
}
