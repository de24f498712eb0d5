package iaik.pkcs.pkcs11.provider.spec;

import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.spec.KeySpec;

/**
 * Base for key specs that carry the session choice (read-only or read-write), the login role and
 * the PIN. A fresh default instance holds the default token manager, the public role, a read-write
 * session (useROSession_ starts false) and no PIN. Setters return this so they can be chained.
 */
public abstract class PKCS11Spec implements KeySpec {

    /**
     * Indicator for use of RO session.
     */
    public static boolean USE_READ_ONLY_SESSION = true;

    /**
     * Indicator for use of RW session.
     */
    public static boolean USE_READ_WRITE_SESSION = false;

    /**
     * Indicator for use of user session.
     */
    public static boolean USE_USER_SESSION = true;

    /**
     * Indicator for use of public session.
     */
    public static boolean USE_PUBLIC_SESSION = false;

    /**
     * Role for SO login.
     */
    protected static final int USE_SO_ROLE = 0;

    /**
     * Role for USER login.
     */
    protected static final int USE_USER_ROLE = 1;

    /**
     * Role for anonymous login.
     */
    protected static final int USE_PUBLIC_ROLE = 2;


    /**
     * The configured token manager.
     */
    protected TokenManager tokenManager_ = TokenManager.getDefaultTokenManager();

    /**
     * The RO session indicator.
     */
    protected boolean useROSession_;

    /**
     * The role for the login.
     */
    protected int useRole_ = USE_PUBLIC_ROLE;

    /**
     * The PIN for the login.
     */
    protected char[] usePin_ = null;


    /**
     * Create a new spec instance.
     * @param tokenManager the token manager for the spec.
     * @param useROSession indicator for the use of RO session.
     * @param useUserSession indicator for the use of user session.
     */
    public PKCS11Spec(TokenManager tokenManager, boolean useROSession, boolean useUserSession) {
        // The token manager must never be null here. Only the builder path keeps the default
        // manager instead.
        if (tokenManager == null) {
            throw new NullPointerException("Argument \"tokenManager\" must not be null.");
        }
        this.tokenManager_ = tokenManager;
        this.useROSession_ = useROSession;
        // With useUserSession false the role stays at the public default; the SO role is reachable
        // only through setUseSORole.
        if (useUserSession) {
            useRole_ = USE_USER_ROLE;
        }
    }

    /**
     * Create empty spec instance to enable builder style usage.
     */
    public PKCS11Spec() {
    }


    /**
     * Set the token manager for the spec.
     * @param tokenManager the token manager for the spec.
     * @return the spec
     */
    public PKCS11Spec setTokenManager(TokenManager tokenManager) {
        if (tokenManager == null) {
            throw new NullPointerException("Argument \"tokenManager\" must not be null.");
        }
        this.tokenManager_ = tokenManager;
        return this;
    }


    /**
     * Get the token manager.
     * @return the token manager.
     */
    public TokenManager getTokenManager() {
        return tokenManager_;
    }

    /**
     * Indicates whether the RO session for the object must be used.
     *
     * @return {@code true} if a RO session must be used.
     */
    public boolean isUseROSession() {
        return useROSession_;
    }

    /**
     * Indicates whether the user session for the object must be used.
     *
     * @return {@code true} if the user session must be used.
     */
    public boolean isUseUserSession() {
        // This gives the same answer as isUseUserRole, since both test only for the user role.
        if (USE_USER_ROLE == getRole()) {
            return true;
        }
        return false;
    }

    /**
     * Set the use role.
     * @param role the use role.
     */
    protected void setRole(int role) {
        // The role is not range-checked; a value other than the three role constants makes all
        // three isUse...Role methods return false.
        this.useRole_ = role;
    }

    /**
     * Set the use of an anonymous user role.
     * This implicitly determines the use of an RO or RW session.
     * @param rwAccess {@code true} if a RW session is required.
     * @return this instance.
     */
    public PKCS11Spec setUseAnonymousRole(boolean rwAccess) {
        setRole(USE_PUBLIC_ROLE);
        // The session kind follows rwAccess, so each role setter overwrites any earlier session
        // choice. Call order decides the result.
        this.useROSession_ = !rwAccess;
        return this;
    }

    /**
     * Set the use of an user role.
     * This implicitly determines the use of an RO or RW session.
     * @param rwAccess {@code true} if a RW session is required.
     * @return this instance.
     */
    public PKCS11Spec setUseUserRole(boolean rwAccess) {
        setRole(USE_USER_ROLE);
        this.useROSession_ = !rwAccess;
        return this;
    }

    /**
     * Set the use of an SO role.
     * This implicitly determines the use of a RW session.
     * @return this instance.
     */
    public PKCS11Spec setUseSORole() {
        setRole(USE_SO_ROLE);
        // An SO login always gets a read-write session; this method takes no flag that could ask
        // for read-only.
        this.useROSession_ = false;
        return this;
    }


    /**
     * Get the use role.
     * @return the use role.
     */
    protected int getRole() {
        return useRole_;
    }

    /**
     * Indicates whether an anonymous role must be used.
     *
     * @return {@code true} if an anonymous role must be used.
     */
    public boolean isUseAnonymousRole() {
        if (USE_PUBLIC_ROLE == getRole()) {
            return true;
        }
        return false;
    }

    /**
     * Indicates whether a user role must be used.
     *
     * @return {@code true} if a user role must be used.
     */
    public boolean isUseUserRole() {
        if (USE_USER_ROLE == getRole()) {
            return true;
        }
        return false;
    }

    /**
     * Indicates whether an SO role must be used.
     *
     * @return {@code true} if an SO role must be used.
     */
    public boolean isUseSORole() {
        if (USE_SO_ROLE == getRole()) {
            return true;
        }
        return false;
    }

    /**
     * Indicates whether the RW session for the object must be used.
     *
     * @return {@code true} if a RW session must be used.
     */
    public boolean isUseRwSession() {
        // This is always the inverse of isUseROSession; both read the one flag.
        if (!useROSession_) {
            return true;
        }
        return false;
    }

    /**
     * Set the PIN for the spec instance.
     * @param pin the pin.
     * @return this instance.
     */
    public PKCS11Spec setPin(char[] pin) {
        // The array is stored as given, not copied, so later changes the caller makes to it show
        // up here. A null PIN is accepted.
        this.usePin_ = pin;
        return this;
    }

    /**
     * Get the PIN to use.
     * @return the PIN.
     */
    public char[] getPin() {
        // This returns the stored array itself, so a caller that clears it also clears the PIN
        // held by this spec.
        return usePin_;
    }
}
