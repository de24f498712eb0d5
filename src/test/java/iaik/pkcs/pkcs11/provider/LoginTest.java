/*
 * Tests how the provider logs the user into the test token and how it changes the user PIN. Logins
 * use the PIN from the provider properties, from the USER_PIN system property, or from a key store
 * load or explicit argument. A wrong PIN is refused. PIN changes go through a passphrase holder or
 * through storing the key store. isUser reads the state of a session borrowed from the token
 * manager, and assertPinRefused logs out before it expects a login to fail. Tests that change the
 * PIN put it back in finally with restorePin, so later tests still find PIN on the token.
 */
package iaik.pkcs.pkcs11.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.apps.util.passphrase.NewPassphraseHolder;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.State;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import org.junit.After;
import org.junit.Test;

public class LoginTest
{
  private static final char[] PIN = TestToken.USER_PIN.toCharArray();
  /**
   * The temporary PIN used by the two PIN-change tests.
   */
  private static final char[] NEW_PIN = "24680".toCharArray();

  private IAIKPkcs11 provider;
  private IAIKPkcs11 other;

  @After
  public void close()
  {
    // Cleared again in case a test failed between setting and clearing it.
    System.clearProperty("USER_PIN");
    TestToken.close(other);
    TestToken.close(provider);
  }

  /** True if the token's sessions are logged in as the user. */
  private static boolean isUser(TokenManager tokenManager) throws Exception
  {
    // The session is returned in finally even when reading its info throws. Only the two
    // user-function states count as logged in as the user.
    Session session = tokenManager.getSession(false);
    try {
      State state = session.getSessionInfo().getState();
      return state.equals(State.RO_USER_FUNCTIONS) || state.equals(State.RW_USER_FUNCTIONS);
    }
    finally {
      tokenManager.disposeSession(session);
    }
  }

  private static void logoutIfUser(TokenManager tokenManager) throws Exception
  {
    if (isUser(tokenManager))
      tokenManager.logout();
  }

  /** Sets the user PIN back from the given one, unless it was not changed. */
  private static void restorePin(TokenManager tokenManager, char[] current) throws Exception
  {
    // The token refuses the change when current is not the PIN in force, e.g. when a test failed
    // before its change; that refusal is taken to mean there is nothing to restore.
    try {
      tokenManager.setUserPIN(null, current, PIN);
    }
    catch (IAIKPkcs11AuthenticationException notChanged) {
    }
  }

  private static void assertPinRefused(TokenManager tokenManager, char[] pin) throws Exception
  {
    // Logging out first makes sure a refused login cannot be hidden by an earlier, still active
    // one.
    logoutIfUser(tokenManager);
    try {
      tokenManager.loginUser(pin);
      fail("PIN " + new String(pin) + " accepted");
    }
    catch (IAIKPkcs11AuthenticationException expected) {
    }
    // After the refusal the token must still be logged out.
    assertFalse(isUser(tokenManager));
  }

  @Test
  public void logsInWithThePinFromTheProperties() throws Exception
  {
    provider = TestToken.open();
    TokenManager tokenManager = provider.getTokenManager();
    logoutIfUser(tokenManager);
    // With null the configured PIN is used. The result is true when a login took place, and false
    // on the next call because the user is already logged in.
    assertTrue(tokenManager.loginUser(null));
    assertTrue(isUser(tokenManager));
    assertFalse(tokenManager.loginUser(null));
    tokenManager.logout();
    assertFalse(isUser(tokenManager));

    KeyStore keyStore = KeyStore.getInstance("PKCS11KeyStore", provider);
    keyStore.load(null, null);
    // Any key store operation such as size logs the user in again once the store has been loaded
    // without a password.
    keyStore.size();
    assertTrue(isUser(tokenManager));
  }

  @Test
  public void logsInWithThePinFromTheSystemProperty() throws Exception
  {
    System.setProperty("USER_PIN", TestToken.USER_PIN);
    try {
      provider = TestToken.open(TestToken.properties(false));
    }
    finally {
      // The property is cleared before the login below, so the PIN must have been taken when the
      // provider opened.
      System.clearProperty("USER_PIN");
    }
    TokenManager tokenManager = provider.getTokenManager();
    logoutIfUser(tokenManager);
    assertTrue(tokenManager.loginUser(null));
    assertTrue(isUser(tokenManager));
  }

  @Test
  public void logsInWithTheKeyStorePinOrAnExplicitOne() throws Exception
  {
    provider = TestToken.open(TestToken.properties(false));
    TokenManager tokenManager = provider.getTokenManager();
    logoutIfUser(tokenManager);
    // The password given to load serves as the PIN and logs the user in.
    KeyStore.getInstance("PKCS11KeyStore", provider).load(null, PIN);
    assertTrue(isUser(tokenManager));
    tokenManager.logout();
    assertFalse(isUser(tokenManager));
    assertTrue(tokenManager.loginUser(PIN));
    assertTrue(isUser(tokenManager));
  }

  @Test
  public void refusesAWrongPinAndStaysUsable() throws Exception
  {
    provider = TestToken.open(TestToken.properties(false));
    TokenManager tokenManager = provider.getTokenManager();
    assertPinRefused(tokenManager, "0000".toCharArray());
    try {
      // A wrong password in load is refused with the same authentication exception as a direct
      // login.
      KeyStore.getInstance("PKCS11KeyStore", provider).load(null, "0000".toCharArray());
      fail("wrong key store PIN accepted");
    }
    catch (IAIKPkcs11AuthenticationException expected) {
    }
    assertFalse(isUser(tokenManager));
    // After the refusals the provider still logs in with the right PIN.
    assertTrue(tokenManager.loginUser(PIN));
    assertTrue(isUser(tokenManager));
  }

  @Test
  public void changesThePinThroughThePassphraseHolder() throws Exception
  {
    provider = TestToken.open();
    TokenManager tokenManager = provider.getTokenManager();
    try {
      // old PIN from the provider, new one from the holder
      ((DefaultLoginManager) provider.getLoginManager()).setPassphraseChangePrompt(
        new NewPassphraseHolder(PIN, NEW_PIN));
      // With null arguments, the token manager takes the PINs from where the comment above says.
      tokenManager.setUserPIN(null, null, null);
      assertPinRefused(tokenManager, PIN);
      assertTrue(tokenManager.loginUser(NEW_PIN));

      // no PIN known: old and new from the holder
      other = TestToken.open(TestToken.properties(false));
      ((DefaultLoginManager) other.getLoginManager()).setPassphraseChangePrompt(
        new NewPassphraseHolder(NEW_PIN, PIN));
      // The change is made through the second provider but checked through the first, which works
      // on the same token.
      other.getTokenManager().setUserPIN(null, null, null);
      assertPinRefused(tokenManager, NEW_PIN);
      assertTrue(tokenManager.loginUser(PIN));

      try {
        // A wrong old PIN is refused, and the check below shows PIN stays in force rather than
        // NEW_PIN.
        tokenManager.setUserPIN(null, "0000".toCharArray(), NEW_PIN);
        fail("wrong old PIN accepted");
      }
      catch (IAIKPkcs11AuthenticationException expected) {
      }
      assertPinRefused(tokenManager, NEW_PIN);
    }
    finally {
      // By this point the PIN is already back to PIN, so this call is normally refused and
      // ignored; it matters only when the test stopped early.
      restorePin(tokenManager, NEW_PIN);
    }
    // The original PIN must work again for the tests that follow.
    logoutIfUser(tokenManager);
    assertTrue(tokenManager.loginUser(PIN));
  }

  @Test
  public void changesThePinThroughTheKeyStore() throws Exception
  {
    provider = TestToken.open(TestToken.properties(false));
    TokenManager tokenManager = provider.getTokenManager();
    try {
      KeyStore keyStore = KeyStore.getInstance("PKCS11KeyStore", provider);
      keyStore.load(null, PIN);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // store uses its password as the new PIN and writes the provider's name in UTF-8, the same
      // content that keyStore in KeyStoreTest loads from.
      keyStore.store(out, NEW_PIN);
      assertEquals(provider.getName(), new String(out.toByteArray(), StandardCharsets.UTF_8));
      assertPinRefused(tokenManager, PIN);
      assertTrue(tokenManager.loginUser(NEW_PIN));
    }
    finally {
      restorePin(tokenManager, NEW_PIN);
    }
    logoutIfUser(tokenManager);
    assertTrue(tokenManager.loginUser(PIN));
  }
}
