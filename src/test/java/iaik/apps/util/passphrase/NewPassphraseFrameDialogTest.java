/*
 * A background thread calls setUserPIN with no PINs, which brings up the login manager's change
 * dialog and blocks until the dialog is done. The test thread fills the dialog's fields and
 * presses OK through the Swing event thread. It checks the title and labels, then two refusals, a
 * wrong old PIN that keeps the dialog open, and a correct change proven by logging in with the new
 * PIN. The finally block tries to set the PIN back.
 */
package iaik.apps.util.passphrase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import iaik.pkcs.pkcs11.provider.DefaultLoginManager;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.TestToken;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.awt.Window;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The user PIN is changed in the Swing dialog that the login manager opens. */
public class NewPassphraseFrameDialogTest
{
  private static final String NEW_PIN = "4321";

  private static void waitFor(BooleanSupplier condition) throws InterruptedException
  {
    // Checks the condition first, then the 15 s deadline, then sleeps 50 ms, so a condition that
    // is already true returns without sleeping.
    for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(50))
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out");
  }

  private static void fill(NewPassphraseFrameDialog dialog, String old, String pin, String confirmation)
    throws Exception
  {
    // invokeAndWait changes the fields on the event thread and returns only once they are set, so
    // a later click sees all three.
    SwingUtilities.invokeAndWait(() -> {
      dialog.jPFOldPassphrase_.setText(old);
      dialog.jPFPassphrase_.setText(pin);
      dialog.jPFConfirmation_.setText(confirmation);
    });
  }

  /** Presses OK, expects an error box and closes it; returns its message. */
  private static Object refused(NewPassphraseFrameDialog dialog, String old, String pin,
    String confirmation) throws Exception
  {
    fill(dialog, old, pin, confirmation);
    // invokeLater lets the test thread go on to look for the error box even if the click's handler
    // does not return while that box is shown.
    SwingUtilities.invokeLater(dialog.jButtonOK_::doClick);
    AtomicReference<JDialog> error = new AtomicReference<>();
    waitFor(() -> {
      // Any showing JDialog is taken; the title check below confirms that it is the error box.
      for (Window window : Window.getWindows())
        if (window instanceof JDialog && window.isShowing())
          error.set((JDialog) window);
      return error.get() != null;
    });
    assertEquals("Error", error.get().getTitle());
    Object message = ((JOptionPane) error.get().getContentPane().getComponent(0)).getMessage();
    // Closing the box on the event thread leaves no stray error box for the next step.
    SwingUtilities.invokeAndWait(error.get()::dispose);
    // A refusal must leave the PIN dialog open for another try.
    assertTrue(dialog.isShowing());
    return message;
  }

  @Test
  public void changesThePinInTheDialog() throws Exception
  {
    IAIKPkcs11 provider = TestToken.open(TestToken.properties(false));
    TokenManager tokenManager = provider.getTokenManager();
    NewPassphraseFrameDialog dialog = (NewPassphraseFrameDialog)
      ((DefaultLoginManager) provider.getLoginManager()).getPassphraseChangePrompt();
    AtomicReference<Throwable> failure = new AtomicReference<>();
    // setUserPIN blocks while the dialog is up, so it runs here; any throwable is kept in failure
    // and checked after the join.
    Thread change = new Thread(() -> {
      try {
        tokenManager.setUserPIN(null, null, null);
      }
      catch (Throwable t) {
        failure.set(t);
      }
    });
    try {
      // Returns a message for fewer than 4 characters and null to accept: "12" (length 2) is
      // refused, "4321" passes.
      dialog.setConstraints(pin -> (pin.length < 4) ? "At least 4 digits." : null);
      change.start();
      waitFor(dialog::isShowing);
      assertEquals("New PIN", dialog.getTitle());
      assertTrue(dialog.jTAMsg_.getText(), dialog.jTAMsg_.getText().contains("Security Token"));
      assertEquals("Old PIN:", dialog.jLOldPassphrase_.getText());
      assertTrue(dialog.jPFOldPassphrase_.isShowing());

      // "4320" differs from the new PIN "4321", so the mismatch is reported before the length
      // constraint is tried.
      assertEquals("The new PIN and its confirmation differ.",
        refused(dialog, TestToken.USER_PIN, NEW_PIN, "4320"));
      assertEquals("At least 4 digits.", refused(dialog, TestToken.USER_PIN, "12", "12"));

      // "0000" is a wrong old PIN: the token refuses it and the dialog stays up, showing the
      // trials left in its message area.
      fill(dialog, "0000", NEW_PIN, NEW_PIN);
      SwingUtilities.invokeAndWait(dialog.jButtonOK_::doClick);
      waitFor(() -> dialog.isShowing()
        && dialog.jTAMsg_.getText().contains("Wrong PIN! You have 2 trials left."));

      fill(dialog, TestToken.USER_PIN, NEW_PIN, NEW_PIN);
      SwingUtilities.invokeAndWait(dialog.jButtonOK_::doClick);
      // Waits at most 15 s for the change thread to finish.
      change.join(15000);
      assertNull(failure.get());
      assertNull(dialog.getNewPassphrase());
      // A fresh login with NEW_PIN proves that the token took the change.
      tokenManager.logout();
      tokenManager.loginUser(NEW_PIN.toCharArray());
    }
    finally {
      dialog.dispose();
      // Awaited again, since a failed assertion may skip the join above.
      change.join(15000);
      try {
        // Sets the PIN back from NEW_PIN to USER_PIN; if the change never happened, the call fails
        // and that is ignored.
        tokenManager.setUserPIN(null, NEW_PIN.toCharArray(), TestToken.USER_PIN.toCharArray());
      }
      catch (Exception unchanged) {
      }
      tokenManager.logout();
      TestToken.close(provider);
    }
  }
}
