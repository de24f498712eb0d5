/*
 * Adds old-and-new passphrase prompting to the common passphrase interface.
 */
package iaik.apps.util.passphrase;

public interface NewPassphrasePrompt
  extends PassphraseInterface
{
  public void setOldPassphraseRequired(boolean oldPassphraseRequired);
  
  public char[][] promptNewPassphrase();
}
