/*
 * Asks for a passphrase on the text console. promptPassphrase prints the message, then the
 * resource label or resource text, then two line separators, to standard output. It then reads one
 * line from standard input and returns its characters. It returns null at end of input or when
 * reading fails.
 */
package iaik.apps.util.passphrase;

import iaik.pkcs.pkcs11.TokenInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

public final class PassphraseConsoleDialog
  implements PassphrasePrompt
{
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");

  protected String title_;
  protected String message_;
  protected Object protectedResourceInfo_;
  protected boolean cancelAllowed_;
  
  /**
   * Created once per instance around System.out and System.in and reused by every prompt.
   */
  protected PrintWriter output_ = new PrintWriter(System.out);
  protected BufferedReader input_ = new BufferedReader(new InputStreamReader(System.in));
  
  public final synchronized void setMessage(Object promptMessageObject)
  {
    message_ = (promptMessageObject != null)? promptMessageObject.toString() : null;
  }
  
  public final synchronized void setProtectedResourceInfo(Object protectedResourceInfo)
  {
    protectedResourceInfo_ = protectedResourceInfo;
  }
  
  public final boolean isCancelAllowed()
  {
    return cancelAllowed_;
  }
  
  public final void setCancelAllowed(boolean allowCancel)
  {
    cancelAllowed_ = allowCancel;
  }
  
  /**
   * Synchronized with the setters, so a prompt reads a consistent message and resource pair.
   */
  public final synchronized char[] promptPassphrase()
  {
    StringBuffer buf = new StringBuffer(64);
    
    if (message_ != null) {
      buf.append(message_);
    }
    
    if (protectedResourceInfo_ != null) {
      if (protectedResourceInfo_ instanceof TokenInfo) {
        TokenInfo tokenInfo = (TokenInfo)protectedResourceInfo_;
        // Token labels are passed through Util.fixString before being shown.
        buf.append(Util.fixString(tokenInfo.getLabel()));
      }
      else {
        buf.append(protectedResourceInfo_.toString());
      }
    }
    buf.append(LINE_SEPARATOR);
    buf.append(LINE_SEPARATOR);
    
    output_.print(buf);
    output_.flush();
    
    String line;
    try {
      // The line is read as plain text without masking; readLine returns null at end of stream,
      // which becomes a null result.
      line = input_.readLine();
    }
    catch (IOException ex) {
      ex.printStackTrace();
      line = null;
    }
    
    return (line != null)? line.toCharArray() : null;
  }
}
