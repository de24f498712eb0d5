/*
 * Tests PIN changes on the test token where the provider's login manager gets the old and new PIN
 * from a NewPassphraseHolder set as its change prompt, and setUserPIN is called with null PINs so
 * the prompt must supply both. Each test opens its own provider. The teardown restores System.in,
 * tries to set the PIN back to the test user PIN, logs out and closes the provider, so the next
 * test starts with the usual PIN.
 */
package iaik.apps.util.passphrase;

import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.provider.DefaultLoginManager;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationCanceledException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;
import iaik.pkcs.pkcs11.provider.TestToken;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A NewPassphraseHolder gives the login manager the PINs without asking the user. */
public class NewPassphraseHolderTest
{
  private static final char[] USER_PIN = TestToken.USER_PIN.toCharArray();
  private static final char[] NEW_PIN = "4321".toCharArray();

  /**
   * System.in as it was when the test object was made; one test replaces it with typed input, and
   * close puts it back.
   */
  private final InputStream in = System.in;
  private IAIKPkcs11 provider;
  private TokenManager tokenManager;
  private DefaultLoginManager loginManager;

  @Before
  public void openWithoutPin()
  {
    provider = TestToken.open(TestToken.properties(false));
    tokenManager = provider.getTokenManager();
    loginManager = (DefaultLoginManager) provider.getLoginManager();
  }

  @After
  public void close() throws Exception
  {
    System.setIn(in);
    try {
      // Changes NEW_PIN back to USER_PIN; when a test never changed the PIN this call fails and
      // the exception is ignored, since there is nothing to undo.
      tokenManager.setUserPIN(null, NEW_PIN, USER_PIN);
    }
    catch (Exception unchanged) {
    }
    try {
      tokenManager.logout();
    }
    finally {
      // The provider is closed even when logout throws.
      TestToken.close(provider);
    }
  }

  @Test
  public void changesThePinWithTheOldPinFromAPrompt() throws Exception
  {
    // (old and new PIN both held: LoginTest) here the holder asks its prompt for the old PIN
    System.setIn(new ByteArrayInputStream((TestToken.USER_PIN + "\n").getBytes()));
    // The holder already has the new PIN, so only the old PIN is read, from the console dialog on
    // the System.in line set above.
    loginManager.setPassphraseChangePrompt(new NewPassphraseHolder(new PassphraseConsoleDialog(), NEW_PIN));
    tokenManager.setUserPIN(null, null, null);
    tokenManager.logout();
    // A fresh login with NEW_PIN after logout checks that the change reached the token.
    tokenManager.loginUser(NEW_PIN);
  }

  @Test
  public void refusesAWrongOldPinAndAMissingNewPin() throws Exception
  {
    // "0000" is not the user PIN, so the token refuses the change as an authentication failure.
    loginManager.setPassphraseChangePrompt(new NewPassphraseHolder("0000".toCharArray(), NEW_PIN));
    try {
      tokenManager.setUserPIN(null, null, null);
      fail("wrong old PIN");
    }
    catch (IAIKPkcs11AuthenticationException expected) {
    }
    // With no new PIN the change ends as canceled, a different exception from the wrong-PIN case
    // above.
    loginManager.setPassphraseChangePrompt(new NewPassphraseHolder(USER_PIN, null));
    try {
      tokenManager.setUserPIN(null, null, null);
      fail("no new PIN");
    }
    catch (IAIKPkcs11AuthenticationCanceledException expected) {
    }
    tokenManager.logout();
    // Neither attempt changed the PIN, so the old user PIN must still log in.
    tokenManager.loginUser(USER_PIN);
  }
}
