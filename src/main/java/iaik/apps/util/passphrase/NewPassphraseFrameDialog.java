/*
 * A Swing frame that asks for a new passphrase, a confirmation and, when required, the old
 * passphrase, and blocks the calling thread until the user accepts or closes it. show() builds the
 * layout if needed, centres and shows the frame, then waits on dialogClosedLock_ until
 * dialogClosed_ is set. Either okActionPerformed sets it after the confirmation matches and cons_
 * accepts the passphrase, or dispose() sets it when the window is closed. On acceptance the field
 * contents are moved into oldPassphrase_ and passphrase_ and the fields are cleared. The getters
 * hand each array out once and reset it to null, so a closed dialog yields null from
 * promptNewPassphrase.
 */
package iaik.apps.util.passphrase;

import iaik.apps.util.GridBagConstraints2;
import iaik.pkcs.pkcs11.TokenInfo;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * The NewPassphraseFrameDialog can be used to prompt the user for a new passphrase.
 * This dialog is a JFrame.
 * 
 */
public final class NewPassphraseFrameDialog
  extends JFrame
  implements NewPassphrasePrompt
{
  /**
   * Used by fillMessage to leave a blank line between the resource message and the resource label.
   */
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");

  protected JPanel panel1_;
  protected GridBagLayout gridBagLayout1_;
  protected JTextArea jTAMsg_;
  protected JLabel jLPassphrase_;
  protected JLabel jLOldPassphrase_;
  protected JLabel jLConfirmation_;
  protected JPasswordField jPFOldPassphrase_;
  protected JPasswordField jPFPassphrase_;
  protected JPasswordField jPFConfirmation_;
  protected JButton jButtonOK_;

  /**
   * Set by show() and consumed by the first paint() afterwards, which moves focus into the first
   * passphrase field.
   */
  private boolean initialFocusPending;
  
  protected String title_;
  protected String message_;
  protected Object protectedResourceInfo_;
  
  /**
   * Results of an accepted dialog, held until getOldPassphrase/getNewPassphrase takes them; null
   * after a closed dialog or after being taken.
   */
  protected char[] oldPassphrase_ = null;
  protected char[] passphrase_ = null;
  
  /**
   * Never null after construction, because setConstraints substitutes DefaultConstraints for null.
   */
  protected PassphraseConstraints cons_;

  /**
   * A loading failure is only printed to standard error, so res_ then stays null.
   */
  protected static ResourceBundle res_;

  static {
    try {
      res_ = ResourceBundle.getBundle(
        "iaik.apps.util.passphrase.NewPassphraseDialog",
        Locale.getDefault());
    }
    catch (Throwable ex) {
      System.err.println("Error loading resources:");
      ex.printStackTrace(System.err);
    }
  }

  protected boolean cancelAllowed_;
  protected boolean oldPassphraseRequired_;
  
  /**
   * Monitor for dialogClosed_ and for the wait in show(); dialogClosed_ is set true by
   * okActionPerformed or dispose and reset by show() after it wakes.
   */
  protected Object dialogClosedLock_ = new Object();
  protected boolean dialogClosed_ = false;
  
  public NewPassphraseFrameDialog()
  {
    this(null, null);
  }
  
  public NewPassphraseFrameDialog(String title)
  {
    this(title, null);
  }
  
  /**
   * dialogInit must run first, since setMessage calls fillMessage, which writes into jTAMsg_ and
   * repacks the frame.
   */
  public NewPassphraseFrameDialog(String title, Object promptMessageObject)
  {
    super(title);
    
    dialogInit();
    
    setTitle((title != null)? title : res_.getString("TITLE"));
    setMessage((promptMessageObject != null)? promptMessageObject.toString() : res_.getString("MESSAGE"));
    setConstraints(null);
    setCancelAllowed(true);
    setResizable(false);
  }
  
  public final void setOldPassphraseRequired(boolean oldPassphraseRequired)
  {
    oldPassphraseRequired_ = oldPassphraseRequired;
    // Dropping the panel makes the next show() rebuild the layout with or without the
    // old-passphrase row.
    panel1_ = null;
  }
  
  public final void setMessage(Object promptMessageObject)
  {
    // a null message will be replaced by the default message
    
    message_ = (promptMessageObject != null)? promptMessageObject.toString() : null;
    
    // Rebuilds the displayed text and repacks, so the frame size follows the new message.
    fillMessage();
  }
  
  public final void setProtectedResourceInfo(Object protectedResourceInfo)
  {
    protectedResourceInfo_ = protectedResourceInfo;
    
    fillMessage();
  }
  
  /**
   * Blocks inside show(); returns {old, new} after acceptance, or null if the window was closed.
   * The old entry is whatever the old-passphrase field held, an empty array when it was left
   * empty.
   */
  public final char[][] promptNewPassphrase()
  {
    char[][] passphrase;
    char[] newPassphrase;

    show();

    if ((newPassphrase = getNewPassphrase()) != null) {
      passphrase = new char[2][];
      passphrase[0] = getOldPassphrase();
      passphrase[1] = newPassphrase;
    }
    else passphrase = null;

    return passphrase;
  }
  
  /**
   * Hands the array to the caller and forgets it, so a second call returns null.
   */
  public final char[] getOldPassphrase()
  {
    char[] passphrase = oldPassphrase_;
    oldPassphrase_ = null;
    return passphrase;
  }

  public final char[] getNewPassphrase()
  {
    char[] passphrase = passphrase_;
    passphrase_ = null;
    return passphrase;
  }

  public final boolean isCancelAllowed()
  {
    return cancelAllowed_;
  }
  
  /**
   * DISPOSE_ON_CLOSE makes closing the window call dispose(), which wakes show(); with
   * DO_NOTHING_ON_CLOSE only an accepted OK ends the wait.
   */
  public final synchronized void setCancelAllowed(boolean allowCancel)
  {
    cancelAllowed_ = allowCancel;
    if (allowCancel) {
      setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    } else {
      setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    }
  }
  
  public final void setConstraints(PassphraseConstraints cons)
  {
    cons_ = (cons != null)? cons : new DefaultConstraints();
  }
  
  public final void show()
  {
    synchronized (dialogClosedLock_) {
      initialFocusPending = true;
      // Rebuilds only after setOldPassphraseRequired cleared panel1_.
      if (panel1_ == null) initContentPane();
      
      // Centres the frame; for example a 1920x1080 screen and a 400x300 frame give the location
      // (760, 390).
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      Dimension frameSize = getSize();
      setLocation(
        (screenSize.width - frameSize.width) / 2,
        (screenSize.height - frameSize.height) / 2);

      // The frame is not modal, so this returns at once and the wait below provides the blocking.
      super.show();
      
      // wait() releases dialogClosedLock_, letting okActionPerformed or dispose enter it on the
      // event thread; the loop repeats if woken while dialogClosed_ is still false.
      try {
        while (! dialogClosed_) dialogClosedLock_.wait();
      }
      catch (InterruptedException ex) {
        // The interrupt flag is restored and the method goes on as if the dialog had closed.
        ex.printStackTrace();
        Thread.currentThread().interrupt();
      }
      // Reset so the next show() waits again.
      dialogClosed_ = false;
      super.hide();
    }
  }

  public final void paint(Graphics g)
  {
    // Focus is requested here, once the window is on screen: the old-passphrase field when it is
    // shown, else the new-passphrase field.
    if (initialFocusPending) {
      if (oldPassphraseRequired_) {
        if (! jPFOldPassphrase_.hasFocus()) jPFOldPassphrase_.requestFocus();
      }
      else if (! jPFPassphrase_.hasFocus()) {
        jPFPassphrase_.requestFocus();
      }
      initialFocusPending = false;
    }
    super.paint(g);
  }
  
  /**
   * Reached when the user closes the window while cancel is allowed; sets the flag and wakes the
   * thread waiting in show().
   */
  public final void dispose()
  {
    synchronized (dialogClosedLock_) {
      super.dispose();
      dialogClosed_ = true;
      dialogClosedLock_.notify();
    }
  }

  /**
   * Text is message_ if set, else the resource message followed by a blank line when resource info
   * exists, else the default message; the resource label or toString() is appended after it. For
   * example, with message_ null and a TokenInfo, the text is the resource message, two line
   * separators, then the token label.
   */
  protected final void fillMessage()
  {
    StringBuffer buf = new StringBuffer(64);
    
    if (message_ != null) {
      buf.append(message_);
    }
    else if (protectedResourceInfo_ != null) {
      buf.append(res_.getString("MESSAGE_WITH_RESOURCE"));
      buf.append(LINE_SEPARATOR);
      buf.append(LINE_SEPARATOR);
    }
    else {
      buf.append(res_.getString("MESSAGE"));
    }
    
    if (protectedResourceInfo_ != null) {
      if (protectedResourceInfo_ instanceof TokenInfo) {
        TokenInfo tokenInfo = (TokenInfo)protectedResourceInfo_;
        buf.append(Util.fixString(tokenInfo.getLabel()));
      }
      else {
        buf.append(protectedResourceInfo_.toString());
      }
    }
    
    jTAMsg_.setText(buf.toString());
    
    pack();
  }
  
  /**
   * Creates the components, sets their texts and mnemonics from res_, and wires the Enter-key
   * chain old field, then new field, then confirmation, then OK.
   */
  protected final void dialogInit()
  {
    gridBagLayout1_ = new GridBagLayout();
    jTAMsg_         = new JTextArea();
    jLPassphrase_  = new JLabel();
    jLOldPassphrase_   = new JLabel();
    jLConfirmation_ = new JLabel();
    jPFOldPassphrase_  = new JPasswordField();
    jPFPassphrase_ = new JPasswordField();
    jPFConfirmation_  = new JPasswordField();
    jButtonOK_      = new JButton();
    
    // The message area is read-only and only displays the text from fillMessage.
    jTAMsg_.setEditable(false);
    jTAMsg_.setBackground(Color.lightGray);

    jLPassphrase_.setText(res_.getString("L_PASSPHRASE"));
    jLPassphrase_.setForeground(Color.black);
    jLPassphrase_.setDisplayedMnemonic(res_.getString("KEY_PASSPHRASE").charAt(0));
    jLPassphrase_.setLabelFor(jPFPassphrase_);

    jLConfirmation_.setText(res_.getString("L_CONFIRMATION"));
    jLConfirmation_.setForeground(Color.black);
    jLConfirmation_.setDisplayedMnemonic(res_.getString("KEY_CONFIRMATION").charAt(0));
    jLConfirmation_.setLabelFor(jPFConfirmation_);

    jButtonOK_.setText(res_.getString("L_OK"));
    jButtonOK_.setMnemonic(res_.getString("KEY_OK").charAt(0));
    
    jPFPassphrase_.setToolTipText(res_.getString("TT_PASSPHRASE"));
    jPFPassphrase_.setPreferredSize(new Dimension(150, 21));

    jPFConfirmation_.setToolTipText(res_.getString("TT_CONFIRMATION"));
    jPFConfirmation_.setPreferredSize(new Dimension(150, 21));
    
    initContentPane();
    
    // Enter in the old-passphrase field moves focus on to the new passphrase.
    jPFOldPassphrase_.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e)
      {
        jPFPassphrase_.requestFocus();
      }
    });

    jPFPassphrase_.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e)
      {
        jPFConfirmation_.requestFocus();
      }
    });

    // Enter in the confirmation field acts like pressing OK.
    jPFConfirmation_.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e)
      {
        okActionPerformed();
      }
    });

    jButtonOK_.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e)
      {
        okActionPerformed();
      }
    });
    
    // The old-passphrase row is shown by default; the layout is rebuilt here to include it.
    oldPassphraseRequired_ = true;
    
    initContentPane();
  }
  
  /**
   * Lays out a grid with the message in row 0 spanning both columns, labels right-aligned in
   * column 0, fields stretched in column 1 and OK centred in the last row. This gives rows 0 to 4
   * with the old-passphrase row and rows 0 to 3 without it.
   */
  protected final void initContentPane()
  {
    panel1_ = new JPanel();
    panel1_.setLayout(gridBagLayout1_);

    if (oldPassphraseRequired_) {
      jLOldPassphrase_.setText(res_.getString("L_OLD_PASSPHRASE"));
      jLOldPassphrase_.setForeground(Color.black);
      jLOldPassphrase_.setDisplayedMnemonic(res_.getString("KEY_OLD_PASSPHRASE").charAt(0));
      jLOldPassphrase_.setLabelFor(jPFOldPassphrase_);
      
      jPFOldPassphrase_.setToolTipText(res_.getString("TT_OLD_PASSPHRASE"));
      jPFOldPassphrase_.setPreferredSize(new Dimension(150, 21));
      
      panel1_.add(
        jLOldPassphrase_, 
        new GridBagConstraints2(0, 1, 1, 1, 0.0, 0.0,
          GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(20, 20, 0, 0), 0, 0));
      panel1_.add(
        jLPassphrase_, 
        new GridBagConstraints2(0, 2, 1, 1, 0.0, 0.0,
          GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 20, 0, 0), 0, 0));
      panel1_.add(
        jTAMsg_, 
        new GridBagConstraints2(0, 0, 2, 1, 1.0, 0.0, 
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(20, 20, 0, 20), 0, 0));
      panel1_.add(
        jLConfirmation_, 
        new GridBagConstraints2(0, 3, 1, 1, 0.0, 0.0,
          GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 20, 20, 0), 0, 0));
      panel1_.add(
        jPFOldPassphrase_, 
        new GridBagConstraints2(1, 1, 1, 1, 1.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(20, 10, 0, 20), 0, 0));
      panel1_.add(
        jPFPassphrase_, 
        new GridBagConstraints2(1, 2, 1, 1, 1.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 20), 0, 0));
      panel1_.add(
        jPFConfirmation_, 
        new GridBagConstraints2(1, 3, 1, 1, 1.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 20, 20), 0, 0));
      panel1_.add(
        jButtonOK_, 
        new GridBagConstraints2(0, 4, 2, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 15, 0), 0, 0));
    }
    else {
      panel1_.add(
        jLPassphrase_, 
        new GridBagConstraints2(0, 1, 1, 1, 0.0, 0.0,
          GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(20, 20, 0, 0), 0, 0));
      panel1_.add(
        jTAMsg_, 
        new GridBagConstraints2(0, 0, 2, 1, 1.0, 0.0, 
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(20, 20, 0, 20), 0, 0));
      panel1_.add(
        jLConfirmation_, 
        new GridBagConstraints2(0, 2, 1, 1, 0.0, 0.0,
          GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(10, 20, 20, 0), 0, 0));
      panel1_.add(
        jPFPassphrase_, 
        new GridBagConstraints2(1, 1, 1, 1, 1.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(20, 10, 0, 20), 0, 0));
      panel1_.add(
        jPFConfirmation_, 
        new GridBagConstraints2(1, 2, 1, 1, 1.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 20, 20), 0, 0));
      panel1_.add(
        jButtonOK_, 
        new GridBagConstraints2(0, 3, 2, 1, 0.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 15, 0), 0, 0));
    }

    Container contentPane = getContentPane();
    // Removes the previous panel so rebuilding does not stack two panels.
    if (contentPane.getComponentCount() > 0) contentPane.removeAll();
    contentPane.add(panel1_);
    
    contentPane.validate();
    // Makes Enter trigger OK wherever no field handles it.
    getRootPane().setDefaultButton(jButtonOK_);
    
    pack();
  }

  /**
   * When a check fails, an error is shown, focus returns to the new-passphrase field and the
   * dialog stays open. Otherwise the passphrases are taken and the waiting show() is woken under
   * the same lock.
   */
  protected final void okActionPerformed()
  {
    boolean constraintsMet = true;

    try {
      checkPassphrase();
    }
    catch (PassphraseException ex) {
      displayError(ex.getMessage());
      jPFPassphrase_.requestFocus();
      constraintsMet = false;
    }

    if (constraintsMet) { // constraints met
      synchronized (dialogClosedLock_) {
        retrievePassphrase();
        hide();
        dialogClosed_ = true;
        dialogClosedLock_.notify();
      }
    }
  }
  
  /**
   * The confirmation is compared first; then cons_ is asked, where a null message means accepted
   * and any other string becomes the error text.
   */
  protected final void checkPassphrase() throws PassphraseException
  {
    char[] passphrase = jPFPassphrase_.getPassword();
    if (! equals(passphrase, jPFConfirmation_.getPassword())) {
      throw new PassphraseException(res_.getString("MSG_NOT_EQUAL"));
    }
    
    String msg = cons_.isPassphraseValid(passphrase);
    if (msg != null) {
      throw new PassphraseException(msg);
    }
  }
  
  /**
   * Copies the entries out, then blanks the fields; the confirmation copy is overwritten with
   * zeros because it is not kept.
   */
  protected final void retrievePassphrase()
  {
    oldPassphrase_ = jPFOldPassphrase_.getPassword();
    jPFOldPassphrase_.setText("");
    
    passphrase_ = jPFPassphrase_.getPassword();    
    jPFPassphrase_.setText("");    
    fill(jPFConfirmation_.getPassword(), (char)0);
    jPFConfirmation_.setText("");
  }
  
  protected final void displayError(String msg)
  {
    JOptionPane.showMessageDialog(this, msg, res_.getString("TITLE_ERROR"), JOptionPane.ERROR_MESSAGE);
  }

  /**
   * Same reference, including both null, gives true; exactly one null or different lengths gives
   * false. For example {'a','b'} and {'a','c'} differ at index 1 and give false.
   */
  protected final boolean equals(char[] passphrase1, char[] passphrase2)
  {
    if (passphrase1 == passphrase2) return true;
    if (passphrase1 == null || passphrase2 == null) return false;
    if (passphrase1.length != passphrase2.length) return false;
    for (int i = 0; i < passphrase1.length; i++) {
      if (passphrase1[i] != passphrase2[i]) return false;
    }
    
    return true;
  }
  
  protected final void fill(char[] passphrase, char c)
  {
    // Null or empty arrays are left untouched.
    if (passphrase == null || passphrase.length == 0) return;
    
    for (int i = 0; i < passphrase.length; i++) {
      passphrase[i] = c;
    }
  }
  
  /**
   * Accepts every passphrase by never returning an error message.
   */
  protected static class DefaultConstraints
    implements PassphraseConstraints
  {
    public String isPassphraseValid(char[] passphrase)
    {
      return null;
    }
  }
  
  /**
   * Demo entry point: uses the system look and feel when available, runs the dialog, shows the
   * entered passphrase in a message box and exits.
   */
  public static void main(String[] args)
  {
    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch (Exception ex)
    {
      System.err.println("Warning: Could not set look and feel:");
      System.err.println(ex);
    }
    
    NewPassphraseFrameDialog frame = new NewPassphraseFrameDialog();
    frame.show();
   
    char[] passphrase = frame.getNewPassphrase();
    JOptionPane.showMessageDialog(
      null,
      (passphrase != null)? new String(passphrase) : null);
      
    System.exit(0);
  }
}
