package iaik.apps.util.passphrase;

/**
 * What every passphrase prompt shows: a message and the resource the passphrase protects.
 */
public interface PassphraseInterface {

    /**
     * The message is an Object, so it need not be a String.
     */
    void setMessage(Object promptMessageObject);

    /**
     * @param protectedResourceInfo e.g. the TokenInfo of the token whose PIN is asked for
     */
    void setProtectedResourceInfo(Object protectedResourceInfo);
}
