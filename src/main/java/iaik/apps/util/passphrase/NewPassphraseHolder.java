/*
 * Answers a new-passphrase request from preset values instead of asking the user.
 * promptNewPassphrase returns {old, new} once a new passphrase is set, else null. The old value
 * comes from the stored array, or else from a delegated PassphrasePrompt. Cancel is never allowed,
 * and the message setters do nothing.
 */
package iaik.apps.util.passphrase;

public class NewPassphraseHolder
  implements NewPassphrasePrompt
{
  protected char[] oldPassphrase_;
  protected PassphrasePrompt oldPassphrasePrompt_;
  protected char[] newPassphrase_;
  protected boolean oldPassphraseRequired_;
  
  public NewPassphraseHolder()
  {
  }
  
  /**
   * Leaves the old passphrase and its prompt unset, so getOldPassphrase returns null.
   */
  protected NewPassphraseHolder(char[] newPassphrase)
  {
    newPassphrase_ = newPassphrase;
  }
  
  public NewPassphraseHolder(char[] oldPassphrase, char[] newPassphrase)
  {
    oldPassphrase_ = oldPassphrase;
    newPassphrase_ = newPassphrase;
  }
  
  public NewPassphraseHolder(PassphrasePrompt oldPassphrasePrompt, char[] newPassphrase)
  {
    oldPassphrasePrompt_ = oldPassphrasePrompt;
    newPassphrase_ = newPassphrase;
  }
  
  public char[] getNewPassphrase()
  {
    return newPassphrase_;
  }
  
  public void setOldPassphrase(char[] oldPassphrase)
  {
    oldPassphrase_ = oldPassphrase;
  }
  
  /**
   * A stored array takes precedence; otherwise the delegated prompt is asked again on every call.
   */
  public char[] getOldPassphrase()
  {
    char[] passphrase;
    
    if (oldPassphrase_ != null) passphrase = oldPassphrase_;
    else if (oldPassphrasePrompt_ != null) passphrase = oldPassphrasePrompt_.promptPassphrase();
    else passphrase = null;
    
    return passphrase;
  }
  
  public void setNewPassphrase(char[] newPassphrase)
  {
    newPassphrase_ = newPassphrase;
  }

  public void setOldPassphraseRequired(boolean oldPassphraseRequired)
  {
    oldPassphraseRequired_ = oldPassphraseRequired;
  }

  public char[][] promptNewPassphrase()
  {
    char[][] passphrase;
    char[] newPassphrase;

    // The held arrays are returned themselves, so the caller shares them with this holder.
    if ((newPassphrase = getNewPassphrase()) != null) {
      passphrase = new char[2][];
      passphrase[0] = getOldPassphrase();
      passphrase[1] = newPassphrase;
    }
    else passphrase = null;

    return passphrase;
  }
  
  public boolean isCancelAllowed()
  {
    return false;
  }
  
  public void setCancelAllowed(boolean allowCancel)
  {
  }
  
  public void setMessage(Object promptMessageObject)
  {
  }
  
  public void setProtectedResourceInfo(Object protectedResourceInfo)
  {
  }
}
