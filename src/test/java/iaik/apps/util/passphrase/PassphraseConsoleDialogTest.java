/*
 * Tests user login through the console prompt. The helper type feeds the given lines to System.in
 * and sends everything printed into the shown buffer, which the assertions then search. Each wrong
 * PIN costs one of three trials, and after the third the login fails. A PIN change that asks for
 * its old PIN follows the same rule, and empty input counts as a canceled login. Both System
 * streams are restored and the provider is closed after each test.
 */
package iaik.apps.util.passphrase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.pkcs.pkcs11.provider.DefaultLoginManager;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationCanceledException;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11AuthenticationException;
import iaik.pkcs.pkcs11.provider.TestToken;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The login manager asks for the user PIN at the console. */
public class PassphraseConsoleDialogTest
{
  private final InputStream in = System.in;
  private final PrintStream out = System.out;
  /**
   * Collects all console output and is never cleared, so its text builds up across every prompt in
   * one test.
   */
  private final ByteArrayOutputStream shown = new ByteArrayOutputStream();
  private IAIKPkcs11 provider;
  private TokenManager tokenManager;

  @Before
  public void openWithoutPin()
  {
    provider = TestToken.open(TestToken.properties(false));
    tokenManager = provider.getTokenManager();
  }

  @After
  public void close() throws Exception
  {
    System.setIn(in);
    System.setOut(out);
    try {
      tokenManager.logout();
    }
    finally {
      TestToken.close(provider);
    }
  }

  private void type(String lines)
  {
    System.setIn(new ByteArrayInputStream(lines.getBytes()));
    // Autoflush pushes each prompt into the buffer as it is printed, so nothing is still waiting
    // when shown is read.
    System.setOut(new PrintStream(shown, true));
  }

  @Test
  public void logsInWithThePinTypedAtTheConsole() throws Exception
  {
    // Two wrong PINs and then the right one: the first login succeeds on its third try and prints
    // 2, then 1 trials left.
    type("0000\n9999\n" + TestToken.USER_PIN + "\n");
    assertTrue(((DefaultLoginManager) provider.getLoginManager()).getPassphrasePrompt()
      instanceof PassphraseConsoleDialog);
    assertTrue(tokenManager.loginUser(null));
    // Already logged in, so a second login gives false.
    assertFalse(tokenManager.loginUser(null));
    String text = shown.toString();
    assertTrue(text, text.contains("Security Token"));
    assertTrue(text, text.contains("Wrong PIN! You have 2 trials left."));
    assertTrue(text, text.contains("Wrong PIN! You have 1 trials left."));
  }

  @Test
  public void refusesWhenNoRightPinIsTyped() throws Exception
  {
    DefaultLoginManager loginManager = (DefaultLoginManager) provider.getLoginManager();
    // Three wrong PINs use up the trials, so the right PIN on the fourth line never counts.
    type("0000\n0001\n0002\n" + TestToken.USER_PIN + "\n");
    // A new dialog goes with each new input stream set by type.
    loginManager.setPassphrasePrompt(new PassphraseConsoleDialog());
    try {
      tokenManager.loginUser(null);
      fail("three wrong PINs");
    }
    catch (IAIKPkcs11AuthenticationException expected) {
    }
    // a PIN change whose old PIN is asked for and is wrong each time
    type("0000\n0001\n0002\n");
    loginManager.setPassphrasePrompt(new PassphraseConsoleDialog());
    try {
      // The old PIN is null, so it is asked for and the three wrong lines are read; the new PIN is
      // given.
      tokenManager.setUserPIN(null, null, "24680".toCharArray());
      fail("PIN changed after three wrong PINs");
    }
    catch (IAIKPkcs11AuthenticationException expected) {
    }
    // No input at all: the dialog reaches end of input, which the login manager reports as a
    // canceled login.
    type("");
    loginManager.setPassphrasePrompt(new PassphraseConsoleDialog());
    try {
      tokenManager.loginUser(null);
      fail("end of input");
    }
    catch (IAIKPkcs11AuthenticationCanceledException expected) {
    }
  }
}
