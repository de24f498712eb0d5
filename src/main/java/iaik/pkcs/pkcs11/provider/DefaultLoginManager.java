package iaik.pkcs.pkcs11.provider;

import iaik.apps.util.passphrase.NewPassphrasePrompt;
import iaik.apps.util.passphrase.PassphrasePrompt;
import iaik.apps.util.passphrase.Util;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.SessionInfo;
import iaik.pkcs.pkcs11.State;
import iaik.pkcs.pkcs11.TokenException;
import iaik.pkcs.pkcs11.TokenInfo;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

/**
 * Default implementation of the {@link LoginManager} class.
 * Default initial configuration might be overloaded by using configuration properties:<br>
 * DEFAULT_PROMPT_DIALOG = "&lt;fully qualified class name&gt;" default: iaik.apps.util.passphrase.PassphraseDialog<br>
 * DEFAULT_CHANGE_DIALOG = "&lt;fully qualified class name&gt;" default: iaik.apps.util.passphrase.NewPassphraseDialog<br>
 * NUMBER_OF_USER_LOGIN_RETRIES = "&lt;number of retries&gt;" default: 3<br><br>
 * HINT: The key word $(TOKEN_LABEL) in localized message strings is replaced by the current tokens label.
 */
public class DefaultLoginManager extends LoginManager {

  /**
   * Name of resource containing DefaultLoginManager default configuration properties.
   */
  protected final static String DEFAULT_CONFIGURATION_PROPERTIES = "iaik/pkcs/pkcs11/provider/default/DefaultLoginManager.properties";

  /**
   * Name of resource containing DefaultLoginManager configuration properties that overloads default properties.
   */
  protected final static String CONFIGURATION_PROPERTIES = "iaik/pkcs/pkcs11/provider/DefaultLoginManager.properties";

  /**
   * Default prompt dialog.
   */
  protected final static String DEFAULT_PROMPT_DIALOG = "DEFAULT_PROMPT_DIALOG";

  /**
   * Default new passphrase prompt dialog.
   */
  protected final static String DEFAULT_CHANGE_DIALOG = "DEFAULT_CHANGE_DIALOG";

  /**
   * Part of the passphrase entry dialog shown when asking for a new User-Password.
   */
  protected final static String DEFAULT_NEW_PROMPT_MESSAGE_PREFIX = "DEFAULT_NEW_PROMPT_MESSAGE_PREFIX";

  /**
   * Message shown in in passphrase entry dialog when the dialog is used to input any PIN.
   */
  protected final static String DEFAULT_PROMPT_MESSAGE_PREFIX = "DEFAULT_PROMPT_MESSAGE_PREFIX";

  /**
   * Warning message shown in passphrase entry dialog when invalid PIN was entered.
   */
  protected final static String WRONG_PIN_WARNING = "WRONG_PIN_WARNING";

  /**
   * Warning message shown in passphrase entry dialog when token reported to be in final try.
   */
  protected final static String PIN_FINAL_TRY_WARNING = "PIN_FINAL_TRY_WARNING";

  /**
   * Key word for dynamicly inserting the number of trials left (see: {@link #getNumberOfLoginRetries() getNumberOfLoginRetries}().
   * @see #WRONG_PIN_WARNING
   */
  protected final static String KEY_WORD_TRIALS_LEFT = "$(TRIALS_LEFT)";

  /**
   * Key word for dynamicly inserting the tokens label.
   */
  protected final static String KEY_WORD_TOKEN_LABEL = "$(TOKEN_LABEL)";

  /**
   * Property key for specifying the number of retries for passphrase entry.
   */
  protected final static String NUMBER_OF_USER_LOGIN_RETRIES = "NUMBER_OF_USER_LOGIN_RETRIES";

  /**
   * Warning message shown in passphrase entry dialog when invalid new PIN was typed in.
   */
  protected final static String INVALID_NEW_PIN_WARNING = "INVALID_NEW_PIN_WARNING";

  /**
   * Warning message shown in new passphrase entry dialog when invalid new PIN length was typed in.
   */
  protected final static String NEW_PIN_LENGTH_WARNING = "NEW_PIN_LENGTH_WARNING";

  /**
   * Property key for specifying to use Crypto-Ki protected authentication path.
   */
  protected final static String USE_PROTECTED_AUTHENTICATION_PATH = "USE_PROTECTED_AUTHENTICATION_PATH";

  /**
   * Property key to force using the Crypto-Ki protected authentication path independent of any token configuration.
   */
  protected final static String FORCE_PROTECTED_AUTHENTICATION_PATH = "FORCE_PROTECTED_AUTHENTICATION_PATH";

  /**
   * The system dependent line separator string.
   */
  protected static String LINE_SEPARATOR = Constants.LINE_SEPARATOR;

  /**
   * The default properties used for configuring this LoginManager.
   */
  protected static Properties defaultConfiguration_;
  static {

    // default configuration properties
    URL url;
    InputStream in;
    Properties defaultProperties = new Properties();
    // The class object is cached in a static field and loaded once, so its class loader can locate
    // the default properties resource.
    url = ((DefaultLoginManager.defaultLoginManagerClass == null)?defaultLoginManagerClass = classForName("iaik.pkcs.pkcs11.provider.DefaultLoginManager"):DefaultLoginManager.defaultLoginManagerClass).getClassLoader().getResource(
        DEFAULT_CONFIGURATION_PROPERTIES);
    try {
      in = url.openStream();
      // The default resource has to exist. If it does not, url is null and openStream fails, so
      // the default properties must ship next to this class.
      defaultProperties.load(in);

      // user defined properties, if available
      url = ((DefaultLoginManager.iaikPkcs11Class == null)?iaikPkcs11Class = classForName("iaik.pkcs.pkcs11.provider.IAIKPkcs11"):DefaultLoginManager.iaikPkcs11Class).getClassLoader().getResource(CONFIGURATION_PROPERTIES);
      if (url != null) {
        in = url.openStream();
        // The user properties are layered over the defaults. Keys missing from the user file fall
        // back to the default values.
        Properties userSpacePrperties = new Properties(defaultProperties);
        userSpacePrperties.load(in);
        defaultProperties = userSpacePrperties;
        in.close();
      }
      // This is only assigned once every load has succeeded. After an IOException the defaults are
      // null, and lookups rely on the fallback values written in the code.
      defaultConfiguration_ = defaultProperties;
    } catch (IOException ex) {
      IAIKPkcs11.errorStream_.println("Could not load DefaultLoginManager configuration properties.");
      ex.printStackTrace(IAIKPkcs11.errorStream_);
      defaultConfiguration_ = null;
    }
  }

  /**
   * The passphrase prompt dialog used for asking a password or PIN from the user.
   */
  protected PassphrasePrompt passphrasePrompt_;

  /**
   * The passphrase prompt dialog used for asking a changing a password or PIN.
   */
  protected NewPassphrasePrompt passphraseChangePrompt_;

  /**
   * Default constructor.
   */
  public DefaultLoginManager() {
    // properties_ is replaced here by a new object holding only the defaults, which drops whatever
    // the other constructor added for a null configuration.
    this(null);
    properties_ = new Properties(defaultConfiguration_);
  }

  /**
   * Default constructor.
   * @param configuration The configuration properties. May be <tt>null</tt>.
   */
  public DefaultLoginManager(Properties configuration) {
    super();

    // The defaults back properties_, so any key not set by the given configuration still resolves
    // to its default value.
    properties_ = new Properties(defaultConfiguration_);
    // The passed configuration is added on top of the defaults, and it may be null.
    addProperties(configuration);
  }

  /**
   * Get the passphrase prompt dialog used for asking a password or PIN from the user.
   * @return The passphrase prompt dialog used for asking a password or PIN from the user.
   */
  public PassphrasePrompt getPassphrasePrompt() {
    if (passphrasePrompt_ == null) {
      // The prompt is created lazily once and cached. The class is set by name through
      // configuration and must have a public no-argument constructor.
      String className = properties_.getProperty(DEFAULT_PROMPT_DIALOG, "iaik.apps.util.passphrase.PassphraseDialog");
      try {
        // If the configured dialog cannot be created, for example with no display, the console
        // dialog is used as the fallback.
        passphrasePrompt_ = (PassphrasePrompt) Class.forName(className).newInstance();
      } catch (Exception ex) {
        ex.printStackTrace(IAIKPkcs11.errorStream_);
        // fall back to the console dialog
        className = "iaik.apps.util.passphrase.PassphraseConsoleDialog";
        try {
          passphrasePrompt_ = (PassphrasePrompt) Class.forName(className).newInstance();
        } catch (Exception ex2) {
          // something is really wrong --> null
          ex2.printStackTrace(IAIKPkcs11.errorStream_);
        }
      }
    }
    // This can return null if neither dialog could be created, and callers check for that.
    return passphrasePrompt_;
  }

  /**
   * Set the passphrase prompt dialog used for asking user password or PIN.
   * @param passphrasePrompt
   *          The passphrase prompt dialog used for asking password or PIN.
   */
  public void setPassphrasePrompt(PassphrasePrompt passphrasePrompt) {
    passphrasePrompt_ = passphrasePrompt;
  }

  /**
   * Get the passphrase prompt dialog used for changing a password or PIN.
   * @return The passphrase prompt dialog used for requesting a new password or PIN (after providing the old password).
   */
  public NewPassphrasePrompt getPassphraseChangePrompt() {

    // The change prompt is created lazily, the same way as getPassphrasePrompt, with the console
    // dialog as its fallback.
    if (passphraseChangePrompt_ == null) {
      String className = properties_.getProperty(DEFAULT_CHANGE_DIALOG, "iaik.apps.util.passphrase.NewPassphraseDialog");
      try {
        passphraseChangePrompt_ = (NewPassphrasePrompt) Class.forName(className).newInstance();
      } catch (Exception ex) {
        ex.printStackTrace(IAIKPkcs11.errorStream_);
        // fall back to the console dialog
        className = "iaik.apps.util.passphrase.NewPassphraseConsoleDialog";
        try {
          passphraseChangePrompt_ = (NewPassphrasePrompt) Class.forName(className).newInstance();
        } catch (Exception ex2) {
          // something is really wrong --> null
          ex2.printStackTrace(IAIKPkcs11.errorStream_);
        }
      }
    }
    // This can return null if neither change dialog could be created.
    return passphraseChangePrompt_;
  }

  /**
   * Set the passphrase prompt dialog used for requesting a new password or PIN (after providing the old password).
   * @param passphraseChangePrompt
   *          The passphrase prompt dialog used for requesting a new password or PIN (after providing the old password).
   */
  public void setPassphraseChangePrompt(NewPassphrasePrompt passphraseChangePrompt) {
    passphraseChangePrompt_ = passphraseChangePrompt;
  }

  /**
   * Get number of trials for entering passphrase/password.
   * @return The number of trials used for entering passphrase/password.
   */
  public int getNumberOfLoginRetries() {
    // The result is at least 1, so a configured 0 or a negative value still allows one attempt. A
    // value that is not a number throws NumberFormatException.
    return Math.max(Integer.parseInt(properties_.getProperty(NUMBER_OF_USER_LOGIN_RETRIES, "3")), 1);
  }

  /**
   * Set number of trials for entering passphrase/password.
   * @param numberOfLoginRetries
   *          the new number of retries
   */
  public void setNumberOfLoginRetries(int numberOfLoginRetries) {
    // ensure at least one login try
    numberOfLoginRetries = Math.max(numberOfLoginRetries, 1);
    // The value is stored as a string in properties_, so getNumberOfLoginRetries parses it again
    // each time.
    properties_.setProperty(NUMBER_OF_USER_LOGIN_RETRIES, String.valueOf(numberOfLoginRetries));
  }

  /**
   * Get the Crypto-Ki protected authentication path setting.
   * @return <tt>true</tt> if protected authentication path is enabled whenever supported by token.
   */
  public boolean isUseProtectedAuthenticationPath() {
    String useSetting = properties_.getProperty(USE_PROTECTED_AUTHENTICATION_PATH, "true");
    // Any value other than "true", ignoring case, counts as false, and a missing key defaults to
    // true.
    return Boolean.valueOf(useSetting).booleanValue();
  }

  /**
   * Set the Crypto-Ki protected authentication path setting.
   * @param useProtectedAuthenticationPath
   *          <tt>true</tt> when protected authentication path should be enabled.
   */
  public void setUseProtectedAuthenticationPath(boolean useProtectedAuthenticationPath) {
    properties_.setProperty(USE_PROTECTED_AUTHENTICATION_PATH, String.valueOf(useProtectedAuthenticationPath));
  }

  /**
   * Get the force Crypto-Ki protected authentication path setting.
   * @return <tt>true</tt> if protected authentication path is forced, independent of the token reported support.
   */
  public boolean isForceProtectedAuthenticationPath() {
    String forceSetting = properties_.getProperty(FORCE_PROTECTED_AUTHENTICATION_PATH, "false");
    // A missing key defaults to false. Any value other than "true", ignoring case, counts as
    // false.
    return Boolean.valueOf(forceSetting).booleanValue();
  }

  /**
   * Determines whereas to force usage of the protected authenication path or not.
   * @param forceProtectedAuthenticationPath
   *          <tt>true</tt> when protected authentication path should be forced, <tt>false</tt> otherwise.
   */
  public void setForceProtectedAuthenticationPath(boolean forceProtectedAuthenticationPath) {
    properties_.setProperty(FORCE_PROTECTED_AUTHENTICATION_PATH, String.valueOf(forceProtectedAuthenticationPath));
  }

  /**
   * Logs in the user for the given token manager.
   * @param tokenManager
   *          The token manager from which the login data is obtained.
   * @param session
   *          The session where the session should be logged in. May be <tt>null</tt>.
   * @param userPIN
   *          The userPIN to be used for login. If <tt>null</tt> the user will be prompted for the userPIN
   *          interactively.
   * @exception IAIKPkcs11AuthenticationException
   *              An error occurred during the authentication protocol.
   * @exception IAIKPkcs11AuthenticationCanceledException
   *              The authentication process was canceled by the user using the authentication dialog box.
   * @exception TokenException
   *              If an error occurred.
   * @see #loginSO(TokenManager, Session, char[])
   * @see #useNullPINs(TokenManager, Session)
   */
  public void loginUser(TokenManager tokenManager, Session session,
      char[] userPIN)
      throws IAIKPkcs11AuthenticationCanceledException, IAIKPkcs11AuthenticationException, TokenException {

    login(tokenManager, session, false, userPIN);
  }

  /**
   * Logs in the Security Officer (SO) for the given token manager.
   * @param tokenManager
   *          The token manager from which the login data is obtained.
   * @param session
   *          The session where the session should be logged in. May be <tt>null</tt>.
   * @param userPIN
   *          The userPIN to be used for login. If <tt>null</tt> the user will be prompted for the SO pin interactively.
   * @exception IAIKPkcs11AuthenticationException
   *              An error occurred during the authentication protocol.
   * @exception IAIKPkcs11AuthenticationCanceledException
   *              The authentication process was canceled by the user using the authentication dialog box.
   * @exception TokenException
   *              If an error occurred.
   * @see #loginUser(TokenManager, Session, char[])
   * @see #useNullPINs(TokenManager, Session)
   */
  public void loginSO(TokenManager tokenManager, Session session,
      char[] userPIN)
      throws TokenException, IAIKPkcs11AuthenticationCanceledException, IAIKPkcs11AuthenticationException {
    login(tokenManager, session, true, userPIN);
  }

  /**
   * Logs in the the given token manager.<br>
   * The <i>useSORole</i> parameter controls whether the user of the Security Officer (SO) role should be used
   * for login.
   * @param tokenManager
   *          The token manager from which the login data is obtained.
   * @param session
   *          The session where the session should be logged in. May be <tt>null</tt>.
   * @param useSORole
   *          <tt>true</tt> if the user should login the SO role; <tt>false</tt> for the User role.
   * @param userPIN
   *          The userPIN to be used for login. If <tt>null</tt> the user will be prompted interactively for his pin.
   * @exception IAIKPkcs11AuthenticationException
   *              An error occurred during the authentication protocol.
   * @exception IAIKPkcs11AuthenticationCanceledException
   *              The authentication process was canceled by the user using the authentication dialog box.
   * @exception TokenException
   *              If an error occurred.
   * @see #loginUser(TokenManager, Session, char[])
   * @see #loginSO(TokenManager, Session, char[])
   * @see #useNullPINs(TokenManager, Session)
   */
  public void login(TokenManager tokenManager, Session session, boolean useSORole,
      char[] userPIN)
      throws TokenException, IAIKPkcs11AuthenticationCanceledException, IAIKPkcs11AuthenticationException {

    // expect non null token to extract information from
    if (tokenManager == null) {
      throw new NullPointerException("Argument \"tokenManager\" must not be null");
    }

    // create the session, if necessary
    SessionContainer sessionContainer = new SessionContainer(tokenManager, session);
    // From here on, session comes from the container and is used in place of the argument, which
    // may have been null.
    session = sessionContainer.getSession();

    PKCS11Exception pkcs11Exception = null;
    try {
      SessionInfo sessionInfo = session.getSessionInfo();
      State state = sessionInfo.getState();
      // note: this condition always holds, so a login is always performed
      if (useSORole || !(state.equals(State.RO_USER_FUNCTIONS) || state.equals(State.RW_USER_FUNCTIONS))
          || !useSORole || !state.equals(State.RW_SO_FUNCTIONS)) {

        // login is needed. it is possible that someone else (like antoher user)
        // already logged into the token, so we log out the old user (if any).
        if (!(state.equals(State.RW_PUBLIC_SESSION) || state.equals(State.RO_PUBLIC_SESSION))) {
          // An existing User or SO login is ended first so this role can log in. A public session
          // has nothing to log out.
          session.logout();
        }

        int numberOfRetries = getNumberOfLoginRetries();
        TokenInfo tokenInfo = session.getToken().getTokenInfo();
        if (useNullPINs(tokenManager, session)) {
          do {
            // The post-decrement checks the old count, so the loop body runs exactly
            // getNumberOfLoginRetries() times. With the default of 3, the checks see 3, 2, 1 and
            // pass, then see 0 and break.
            if (numberOfRetries-- <= 0) {
              break;
            }

            try {
              // A null PIN is passed because the token handles authentication on its own path. An
              // incorrect PIN retries the login, and any other token error ends the loop as an
              // authentication exception.
              session.login(!useSORole, null);
              break;
            } catch (PKCS11Exception ex) {
              if (ex.getErrorCode() != PKCS11Constants.CKR_PIN_INCORRECT) {
                throw new IAIKPkcs11AuthenticationException ("Failed to login: " + ex.toString());
              }
            }
          } while (true);
        } else {
          if (userPIN == null) {
            PassphrasePrompt passphrasePrompt = getPassphrasePrompt();
            if (passphrasePrompt == null) {
              throw new IAIKPkcs11AuthenticationException(
                  "Configured passphrase prompt (LoginManager properties) can't be created.");
            }
            // allow the user to cancel the PIN entry
            passphrasePrompt.setCancelAllowed(true);

            StringBuffer promptMessage = new StringBuffer(properties_.getProperty(DEFAULT_PROMPT_MESSAGE_PREFIX,
                    "Plaese enter " + ((useSORole == true) ? "SO" : "User")  + "-PIN for this token"));
            promptMessage.append(LINE_SEPARATOR);
            promptMessage.append(LINE_SEPARATOR);
            String message = promptMessage.toString();
            message = replaceKeyWord(message, "$(ROLE)", (useSORole == true)?"SO":"User");
            message = replaceKeyWord(message, KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo.getLabel()));
            passphrasePrompt.setMessage(message);

            // pass the token information to the passphrase prompt
            passphrasePrompt.setProtectedResourceInfo(tokenInfo);

            do {
              // If every attempt gives an incorrect PIN, the loop ends by this break rather than
              // by an exception. The state check after the login branches then throws, carrying
              // the last PKCS#11 error kept in pkcs11Exception.
              if (numberOfRetries-- <= 0) {
                break;
              }

              // re-read the token information to check the PIN state
              tokenInfo = session.getToken().getTokenInfo();
              // The lock and final-try flags are chosen to match the role. The User flags apply
              // when useSORole is false, and the SO flags apply when it is true.
              if ((tokenInfo.isUserPinLocked() && !useSORole) ||
                  (tokenInfo.isSoPinLocked() && useSORole)) {
                String exceptionMessage =  "Cannot login, the PIN is locked.";
                throw new IAIKPkcs11AuthenticationException(exceptionMessage);
              }

             // The final-try warning replaces the prompt message for this and later prompts. It is
             // rebuilt from the base message each time, so warnings do not pile up.
             if ((tokenInfo.isUserPinFinalTry() && !useSORole) ||
                 (tokenInfo.isSoPinFinalTry() && useSORole)) {
               String warning = properties_.getProperty(PIN_FINAL_TRY_WARNING, "Warning! The token reported that " +
                   "this will be the final try before the PIN gets blocked.");
               warning += LINE_SEPARATOR + message;
               warning = replaceKeyWord(warning, KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo.getLabel()));
             passphrasePrompt.setMessage(warning);
           }

            // A null result means the user cancelled. The cancel exception is thrown right away
            // and bypasses the retry count.
            char[] passphrase = passphrasePrompt.promptPassphrase();

            if (passphrase == null) {
              String exceptionMessage =  "PIN entry cancelled.";
              throw new IAIKPkcs11AuthenticationCanceledException(exceptionMessage);
            }
            try {
              // The first argument of session.login is the inverse of useSORole, so true means the
              // User role and false means the SO role.
              session.login(!useSORole, passphrase);
              break;
            } catch (PKCS11Exception ex) {
              pkcs11Exception = ex;

              if (pkcs11Exception.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
                String warning = properties_.getProperty(WRONG_PIN_WARNING, "Wrong PIN! You have $(TRIALS_LEFT) trials left.");
                // numberOfRetries has already been decremented for this attempt, so the remaining
                // count is shown. Example: with 3 retries, the first wrong PIN reports 2 trials
                // left.
                warning = replaceKeyWord(warning, KEY_WORD_TRIALS_LEFT, String.valueOf(numberOfRetries));
                warning += LINE_SEPARATOR + message;
                warning = replaceKeyWord(warning, KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo.getLabel()));
                passphrasePrompt.setMessage(warning);
              } else {
                  // Only an incorrect PIN leads to another prompt. Every other PKCS#11 error is
                  // rethrown as it is.
                  throw pkcs11Exception;
                }
            }
          } while (true);
          } else {
            try {
                // A PIN given by the caller is tried exactly once. An incorrect PIN becomes an
                // authentication exception and is not retried.
                session.login(!useSORole, userPIN);
            } catch (PKCS11Exception ex) {
                if (ex.getErrorCode() == PKCS11Constants.CKR_PIN_INCORRECT) {
                    throw new IAIKPkcs11AuthenticationException("PIN Incorrect. Failed to login: " +
                        ex.toString());
                } else {
                      throw ex;
                  }
            }
          }
        }
      }

      // at the end, we should be logged in, otherwise throw an exception.
      sessionInfo = session.getSessionInfo();
      state = sessionInfo.getState();
      // The session must end in a user or SO state. This catches an exhausted retry loop or a
      // null-PIN login that never succeeded, and the last token error is reported if there was
      // one.
      if (!(state.equals(State.RO_USER_FUNCTIONS) || state.equals(State.RW_USER_FUNCTIONS) ||
            state.equals(State.RW_SO_FUNCTIONS))) {

        // in the case we got an exception during login, we return this
        // exception message instead.
        String exceptionMessage = ((pkcs11Exception != null) ? "Failed to login: " + pkcs11Exception.toString() : "Failed to login.");
        throw new IAIKPkcs11AuthenticationException(exceptionMessage);
      }
    } finally {
      // This runs on every exit, including exceptions, so a session created just for this call is
      // released. A session passed in by the caller is handled by SessionContainer.
      sessionContainer.disposeSessionIfDummy();
    }
  }

  /**
   * Changes the user PIN of the given session, which uses the given token manager.<br>
   * The <i>oldPIN</i> parameter determines, if the old passphrase must be entered by the user. If <i>oldPIN</i>
   * is <tt>null</tt>, the old passphrase is requested. If <i>newPIN</i> is also <tt>null</tt>, a dialog
   * requesting the old and the new passphrase is shown, otherwise a simple text field dialog is shown.
   * @param tokenManager
   *          The token manager for which the PIN is changed.
   * @param session
   *          The session for which the User pIN is changed. May be <tt>null</tt>.
   * @param oldPIN
   *          The old PIN value. If <tt>null</tt> the user will be prompted to enter the old userPIN.
   * @param newPIN
   *          The new PIN value. If <tt>null</tt> the user will be prompted to enter the pin new.
   * @exception IAIKPkcs11AuthenticationException
   *              An error occurred with the authentication protocol.
   * @exception IAIKPkcs11AuthenticationCanceledException
   *              The authentication process was canceled by the user using the authentication dialog box.
   * @exception TokenException
   *              If an error occurred.
   * @see #useNullPINs(TokenManager, Session)
   */
  public void setUserPIN(TokenManager tokenManager, Session session,
      char[] oldPIN, char[] newPIN)
      throws TokenException, IAIKPkcs11AuthenticationCanceledException, IAIKPkcs11AuthenticationException {

    // create the session, if necessary
    SessionContainer sessionContainer = new SessionContainer(tokenManager, session);
    session = sessionContainer.getSession();


    try {
      SessionInfo sessionInfo = session.getSessionInfo();
      State state = sessionInfo.getState();
      // An SO login is ended first because the user PIN has to be set under a User login.
      if (state.equals(State.RW_SO_FUNCTIONS)) {
        // we are logged in as SO so we logout first.
        session.logout();
      }

      int numberOfLoginRetries = getNumberOfLoginRetries();
      TokenInfo tokenInfo = session.getToken().getTokenInfo();
      // On the protected path, setPIN gets null PINs and the token collects both values itself.
      // Incorrect, invalid, and wrong-length PIN errors use up one retry and then try again.
      if (useNullPINs(tokenManager, session)) {
        do {
          if (numberOfLoginRetries-- <= 0) {
            break;
          }
          try {
            sessionInfo = session.getSessionInfo();
            state = sessionInfo.getState();
            if (!(state.equals(State.RO_USER_FUNCTIONS) || state.equals(State.RW_USER_FUNCTIONS))) {
              // A User login only happens when the session is not already in a user state, so an
              // existing user login is reused.
              session.login(true, null);
            }
            session.setPIN(null, null);
            break;
          } catch (PKCS11Exception ex) {
            long errorCode = ex.getErrorCode();
            if (errorCode == PKCS11Constants.CKR_PIN_INCORRECT
                || errorCode == PKCS11Constants.CKR_PIN_INVALID
                || errorCode == PKCS11Constants.CKR_PIN_LEN_RANGE) {
              continue;
            } else {
              throw new IAIKPkcs11AuthenticationException(ex.toString());
            }
          }
        } while (true);
        // all retries were used up without a successful PIN change
        if (numberOfLoginRetries < 0) {
          throw new IAIKPkcs11AuthenticationException("The provided user PIN is invalid.");
        }
      } else {
        // When both PINs are given there is no prompt and a single attempt. Only an incorrect old
        // PIN is wrapped, and every other error is rethrown.
        if (oldPIN != null && newPIN != null) {
          try {
            sessionInfo = session.getSessionInfo();
            state = sessionInfo.getState();
            if (!(state.equals(State.RO_USER_FUNCTIONS) || state.equals(State.RW_USER_FUNCTIONS))) {
              session.login(true, oldPIN);
            }
            session.setPIN(oldPIN, newPIN);
          } catch (PKCS11Exception ex) {
            long errorCode = ex.getErrorCode();
            if (errorCode == PKCS11Constants.CKR_PIN_INCORRECT) {
              String exceptionMessage =  "Old PIN Incorrect. Failed to login the user: " + ex.toString();
              throw new IAIKPkcs11AuthenticationException(exceptionMessage);
            } else {
              throw ex;
              }
          }
        } else if (oldPIN != null) {
          NewPassphrasePrompt passphraseChangePrompt = getPassphraseChangePrompt();
          if (passphraseChangePrompt == null) {
            throw new IAIKPkcs11AuthenticationException(
                "Configured passphrase prompt (LoginManager properties) can't be created.");
          }
          // The old PIN is already known, so the dialog asks only for the new PIN.
          passphraseChangePrompt.setOldPassphraseRequired(false);

          // first we login as user with the given oldPIN. If it should fails we throw an exception.
          try {
            sessionInfo = session.getSessionInfo();
            state = sessionInfo.getState();
            if (!(state.equals(State.RO_USER_FUNCTIONS) || state.equals(State.RW_USER_FUNCTIONS))) {
              // The old PIN is checked by logging in before the prompt is shown, so a wrong old
              // PIN fails without asking for a new one.
              session.login(true, oldPIN);
            }
          } catch (PKCS11Exception ex) {
            long errorCode = ex.getErrorCode();
            if (errorCode == PKCS11Constants.CKR_PIN_INCORRECT) {
              String exceptionMessage =  "The provided user PIN is invalid.";
              throw new IAIKPkcs11AuthenticationException(exceptionMessage);
            } else {
              throw ex;
              }
          }

          // the provided oldPIN was correct so we allow the user to type in a new one.
          StringBuffer promptMessage = new StringBuffer(properties_.getProperty(DEFAULT_NEW_PROMPT_MESSAGE_PREFIX,
              "Please enter new User-PIN for this token" ));
          promptMessage.append(LINE_SEPARATOR);
          promptMessage.append(LINE_SEPARATOR);
          String message = promptMessage.toString();
          message = replaceKeyWord(message, KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo.getLabel()));

          passphraseChangePrompt.setMessage(message);

          // pass the token information to the passphrase prompt
          passphraseChangePrompt.setProtectedResourceInfo(tokenInfo);

          do {
            if (numberOfLoginRetries-- <= 0) {
              break;
            }

            // re-read the token information to check the PIN state
            tokenInfo = session.getToken().getTokenInfo();
            if ((tokenInfo.isUserPinLocked())) {
              String exceptionMessage =  "Cannot set user PIN, the user PIN is locked.";
              throw new IAIKPkcs11AuthenticationException(exceptionMessage);
            }

           if ((tokenInfo.isUserPinFinalTry())) {
             String warning = properties_.getProperty(PIN_FINAL_TRY_WARNING, "Warning! The token reported that " +
                 "this will be the final try before the PIN gets blocked.");
             warning += LINE_SEPARATOR + message;
             warning = replaceKeyWord(warning, KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo.getLabel()));
             passphraseChangePrompt.setMessage(warning);
           }

           char[][] passphrases = passphraseChangePrompt.promptNewPassphrase();
           if (passphrases == null) {
             // canceled by the user
             String exceptionMessage =  "User canceled new PIN entry.";
             throw new IAIKPkcs11AuthenticationCanceledException(exceptionMessage);
           }
           try {
             // Element 1 of the prompt result holds the new PIN, while the old PIN comes from the
             // argument.
             session.setPIN(oldPIN, passphrases[1]);
             break;
           } catch (PKCS11Exception ex) {
             long errorCode = ex.getErrorCode();
             // An invalid or wrong-length new PIN shows a warning and prompts again. Both use up
             // one of the retries.
             if (errorCode == PKCS11Constants.CKR_PIN_INVALID) {
               String warning = properties_.getProperty(INVALID_NEW_PIN_WARNING, "The entered new PIN is invalid.");
               warning += LINE_SEPARATOR + message;
               warning = replaceKeyWord(warning, KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo.getLabel()));
               passphraseChangePrompt.setMessage(warning);
             } else if (errorCode == PKCS11Constants.CKR_PIN_LEN_RANGE) {
               String warning = properties_.getProperty(NEW_PIN_LENGTH_WARNING, "The length of the new PIN is invalid.");
               warning += LINE_SEPARATOR + message;
               warning = replaceKeyWord(warning, KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo.getLabel()));
               passphraseChangePrompt.setMessage(warning);
             } else {
                throw ex;
             }
           }
          } while (true);
        } else if (newPIN != null) {
          PassphrasePrompt passphrasePrompt = getPassphrasePrompt();
          if (passphrasePrompt == null) {
            throw new IAIKPkcs11AuthenticationException(
                "Configured passphrase prompt (LoginManager properties) can't be created.");
          }

          // prepare message
          StringBuffer promptMessage = new StringBuffer(properties_.getProperty(DEFAULT_PROMPT_MESSAGE_PREFIX,
                  "Plaese enter User-PIN for this token" ));
          promptMessage.append(LINE_SEPARATOR);
          promptMessage.append(LINE_SEPARATOR);
          String message = promptMessage.toString();
          message = replaceKeyWord(message, KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo.getLabel()));
          passphrasePrompt.setMessage(message);

          // pass the token information to the passphrase prompt
          passphrasePrompt.setProtectedResourceInfo(tokenInfo);

          do {
            if (numberOfLoginRetries-- <= 0) {
              break;
            }

            // re-read the token information to check the PIN state
            tokenInfo = session.getToken().getTokenInfo();
            if ((tokenInfo.isUserPinLocked())) {
              String exceptionMessage =  "Cannot login user, the user PIN is locked.";
              throw new IAIKPkcs11AuthenticationException(exceptionMessage);
            }

           if ((tokenInfo.isUserPinFinalTry())) {
             String warning = properties_.getProperty(PIN_FINAL_TRY_WARNING, "Warning! The token reported that " +
                 "this will be the final try before the PIN gets blocked.");
             warning += LINE_SEPARATOR + message;
             warning = replaceKeyWord(warning, KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo.getLabel()));
             passphrasePrompt.setMessage(warning);
           }

           char[] passphrase = passphrasePrompt.promptPassphrase();

           if (passphrase == null) {
             // canceled by the user
             String exceptionMessage =  "User canceled PIN entry.";
             throw new IAIKPkcs11AuthenticationCanceledException(exceptionMessage);
           }

           try {
             sessionInfo = session.getSessionInfo();
             state = sessionInfo.getState();
             if (!(state.equals(State.RO_USER_FUNCTIONS) || state.equals(State.RW_USER_FUNCTIONS))) {
               session.login(true, passphrase);
             }
             // The prompted PIN is used both as the login PIN and as the old PIN for setPIN.
             session.setPIN(passphrase, newPIN);
             break;
           } catch (PKCS11Exception ex) {
             long errorCode = ex.getErrorCode();
             if (errorCode == PKCS11Constants.CKR_PIN_INCORRECT) {
               String warning = properties_.getProperty(WRONG_PIN_WARNING, "Wrong PIN! You have $(TRIALS_LEFT) trials left.");
               warning = replaceKeyWord(warning, KEY_WORD_TRIALS_LEFT, String.valueOf(numberOfLoginRetries));
               warning += LINE_SEPARATOR + message;
               warning = replaceKeyWord(warning, KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo.getLabel()));
               passphrasePrompt.setMessage(warning);
             } else {
                throw ex;
             }
           }
          } while (true);
          // all retries were used up without a successful PIN change
          if (numberOfLoginRetries < 0) {
            throw new IAIKPkcs11AuthenticationException("The provided user PIN is invalid.");
          }
        } else {
          // if we enter here then oldPIN == null and newPIN == null so we prompt the user for the old
          // and the new PIN.
          NewPassphrasePrompt passphraseChangePrompt = getPassphraseChangePrompt();
          // Both PINs are prompted for. Element 0 is the old PIN and element 1 is the new PIN.
          passphraseChangePrompt.setOldPassphraseRequired(true);
          StringBuffer promptMessage = new StringBuffer(properties_.getProperty(DEFAULT_NEW_PROMPT_MESSAGE_PREFIX,
              "Please enter new User-PIN for this token" ));
          promptMessage.append(LINE_SEPARATOR);
          promptMessage.append(LINE_SEPARATOR);
          String message = promptMessage.toString();
          message = replaceKeyWord(message, KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo.getLabel()));
          passphraseChangePrompt.setMessage(message);

          // pass the token information to the passphrase prompt
          passphraseChangePrompt.setProtectedResourceInfo(tokenInfo);

          PKCS11Exception pkcs11Exception = null;

          do {
            if (numberOfLoginRetries-- <= 0) {
              break;
            }

            // re-read the token information to check the PIN state
            tokenInfo = session.getToken().getTokenInfo();
            if ((tokenInfo.isUserPinLocked())) {
              String exceptionMessage =  "Cannot set user PIN, the user PIN is locked.";
              throw new IAIKPkcs11AuthenticationException(exceptionMessage);
            }

           if ((tokenInfo.isUserPinFinalTry())) {
             String warning = properties_.getProperty(PIN_FINAL_TRY_WARNING, "Warning! The token reported that " +
                 "this will be the final try before the PIN gets blocked.");
             warning += LINE_SEPARATOR + message;
             warning = replaceKeyWord(warning, KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo.getLabel()));
             passphraseChangePrompt.setMessage(warning);
           }

           char[][] passphrases = passphraseChangePrompt.promptNewPassphrase();
           if (passphrases == null) {
             // canceled by the user
             String exceptionMessage =  "User canceled new PIN entry.";
             throw new IAIKPkcs11AuthenticationCanceledException(exceptionMessage);
           }
           try {
             sessionInfo = session.getSessionInfo();
             state = sessionInfo.getState();
             if (!(state.equals(State.RO_USER_FUNCTIONS) || state.equals(State.RW_USER_FUNCTIONS))) {
               session.login(true, passphrases[0]);
             }
             // This is cleared before setPIN so that a success after earlier incorrect attempts
             // does not trigger the exception after the loop.
             pkcs11Exception = null;
             session.setPIN(passphrases[0], passphrases[1]);
             break;
           } catch (PKCS11Exception ex) {
             long errorCode = ex.getErrorCode();
             if (errorCode == PKCS11Constants.CKR_PIN_INCORRECT ) {
               pkcs11Exception = ex;
               // In this branch oldPIN is always null, so an incorrect PIN always shows the
               // warning and prompts again.
               if (oldPIN == null) {
                 String warning = properties_.getProperty(WRONG_PIN_WARNING, "Wrong PIN! You have $(TRIALS_LEFT) trials left.");
                 warning = replaceKeyWord(warning, KEY_WORD_TRIALS_LEFT, String.valueOf(numberOfLoginRetries));
                 warning += LINE_SEPARATOR + message;
                 warning = replaceKeyWord(warning, KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo.getLabel()));
                 passphraseChangePrompt.setMessage(warning);
               } else {
                   break;
                 }
             } else if (errorCode == PKCS11Constants.CKR_PIN_INVALID) {
                 String warning = properties_.getProperty(INVALID_NEW_PIN_WARNING, "The entered new PIN is invalid.");
                 warning += LINE_SEPARATOR + message;
                 warning = replaceKeyWord(warning, KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo.getLabel()));
                 passphraseChangePrompt.setMessage(warning);
             } else if (errorCode == PKCS11Constants.CKR_PIN_LEN_RANGE) {
                 String warning = properties_.getProperty(NEW_PIN_LENGTH_WARNING, "The length of the new PIN is invalid.");
                 warning += LINE_SEPARATOR + message;
                 warning = replaceKeyWord(warning, KEY_WORD_TOKEN_LABEL, Util.fixString(tokenInfo.getLabel()));
                 passphraseChangePrompt.setMessage(warning);
               } else {
                   throw ex;
               }
             }
          } while (true);

          // check if the old or new PIN could not be verified this will cause a PIN_INCORRECT exception.
          if (pkcs11Exception != null) {
            // if pkcs11Exception is set then the provided old PIN was not correct so we throw an exception
            String exceptionMessage = "The provided user PIN is invalid.";
            throw new IAIKPkcs11AuthenticationException(exceptionMessage);
          }
        }
      }
    } finally {
      sessionContainer.disposeSessionIfDummy();
    }
  }

  /**
   * Logs out the given session.
   * @param tokenManager
   *          The token manager for which the session is logged out.
   * @param session
   *          The session which is logged out. May be <tt>null</tt>.
   * @exception TokenException
   *              If logout failed.
   */
  public void logout(TokenManager tokenManager, Session session)
      throws TokenException {
    // create the session, if necessary
    SessionContainer sessionContainer = new SessionContainer(tokenManager, session);
    session = sessionContainer.getSession();

    try {
      // The session from the container is used, so a null session argument logs out a temporary
      // session, which is then released.
      session.logout();
    } finally {
      sessionContainer.disposeSessionIfDummy();
    }
  }

  /**
   * Indicates whether the <i>null</i>-PIN should be used.
   * @param tokenManager The TokenManager for which to determine wherease if to use <i>null</i>-PIN or not.
   * @return <tt>true</tt> if the <i>null</i>-PIN should be used, <tt>false</tt> otherwise.
   * @throws TokenException if an error occurred while device information extraction
   */
  protected boolean useNullPINs(TokenManager tokenManager, Session session)
      throws TokenException {

    // expect non null token to extract information from
    if (tokenManager == null) {
      throw new NullPointerException("Argument \"tokenManager\" must not be null");
    }

    // forced protected authentication path?
    if (isForceProtectedAuthenticationPath()) {
      // Forcing takes priority and ignores both the use setting and whether the token supports a
      // protected path.
      return true;
    }

    // check whereas protectd authentication path is use or supported by the token
    if (isUseProtectedAuthenticationPath() && tokenManager.getToken().getTokenInfo().isProtectedAuthenticationPath()) {
      return true;
    }
    return false;
  }

  /**
   * Replace all occurences of keyWord in string by keyWordValue.
   * @param string The string in which to replace keyWords with the actual value.
   * @param keyWord The keyWord to be replaced.
   * @param keyWordValue The actual value te replace the keywod with.
   * @return The new string, where all keyWords are replaced.
   */
  protected String replaceKeyWord(String string, String keyWord, String keyWordValue) {

    String returnString = string;
    int startIndex = 0;
    // Each pass splices keyWordValue in at the match and searches again from the same index, so
    // every occurrence is replaced. The scan restarts at the inserted value rather than after it.
    // Example: replacing "$(TOKEN_LABEL)" in "Token $(TOKEN_LABEL):" with "A" gives "Token A:".
    while ((startIndex = returnString.indexOf(keyWord, startIndex)) >= 0) {
      returnString = new StringBuffer(returnString.substring(0, startIndex)).append(keyWordValue).append(returnString.substring(startIndex + keyWord.length())).toString();
    }

    return returnString;
  }



 private static Class defaultLoginManagerClass;
 private static Class iaikPkcs11Class;
  private static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException cnfe) {
      // A missing class is turned into an Error. This runs during static initialisation, so it
      // makes loading this class fail.
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }

}
