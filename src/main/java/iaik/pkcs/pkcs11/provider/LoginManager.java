package iaik.pkcs.pkcs11.provider;

import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.TokenException;

import java.util.Properties;

/**
 * Logs in and out of the token and changes the user PIN, asking the user for PINs where needed.
 * The manager in use is IAIKPkcs11.getLoginManager().
 */
public abstract class LoginManager {

    /** This manager's settings. */
    protected Properties properties_ = new Properties();

    /**
     * Adds the given settings (their defaults included) to this manager's settings; null adds
     * nothing.
     */
    public void addProperties(Properties properties) {
        if (properties == null) {
            return;
        }
        // Unlike KeyHandler, no hook runs after the copy.
        for (String name : properties.stringPropertyNames()) {
            properties_.setProperty(name, properties.getProperty(name));
        }
    }

    /**
     * Logs the user (or the SO) in; a null session means any session of the token, a null PIN
     * that the PIN is asked for.
     */
    public abstract void login(TokenManager tokenManager, Session session, boolean useSORole,
        char[] pin) throws TokenException;

    /**
     * This is the counterpart of login for the given token manager and session.
     */
    public abstract void logout(TokenManager tokenManager, Session session) throws TokenException;

    /**
     * Changes the user PIN; a null PIN is asked for.
     */
    public abstract void setUserPIN(TokenManager tokenManager, Session session, char[] oldPIN,
        char[] newPIN) throws TokenException;
}
