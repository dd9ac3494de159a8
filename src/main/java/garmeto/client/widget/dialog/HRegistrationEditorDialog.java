/*
 * Builds a modal form for changing an existing account's password, reset question and answer, and
 * email, and submits it through ClientSecurityManager.editAccount. init stacks three equal-height
 * sections above a submit/cancel row and fills the question list. The inner RegisterListener
 * records isCancel and validates the entries on submit. It then disables the input fields during
 * the server call and hides the dialog on cancel or success; on failure it re-enables the fields
 * and leaves the dialog open. editAccount receives the dialog itself and can read the entries
 * through the getters.
 */
package garmeto.client.widget.dialog;

import garmeto.arch.core.FileConstant;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HComboBox;
import garmeto.client.widget.panel.HFormField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * Registration dialog enables user to change password and email data.
 */

public class HRegistrationEditorDialog extends HGenericDialog {

  /** Password entry field */
  private JPasswordField pwd;

  /** Repeated Password entry field */
  private JPasswordField pwda;

  /** Drop down combo box of questions */
  private JComboBox cb;

  /** Security Answer entry field */
  private JTextField ans;

  /** Flag indicating that the dialog workflow was cancelled */
  private boolean isCancel = true;

  /** Button for submition of entry form */
  private JButton submit;

  /** Email entry field */
  private JTextField email;

  /**
   * Both constructors end in init, which creates every field that the getters and the listener
   * rely on.
   */
  public HRegistrationEditorDialog() {
    init();
  }

  public HRegistrationEditorDialog(Frame f) {
    super(f);
    init();
  }

  /**
   * Return a 'null' password if the password field is empty.
   */
  public String getPassword() {
    // An empty field gives null, which the listener treats as a password that is too short.
    char[] s = pwd.getPassword();
    if (s != null && s.length > 0) return new String(s);
    else return null;
  }

  public String getPasswordAgain() {
    char[] s = pwda.getPassword();
    if (s != null && s.length > 0) return new String(s);
    else return null;
  }

  /**
   * Returns null when nothing is selected.
   */
  public String getQuestion() {
    Object obj = cb.getSelectedItem();
    if (obj != null) return obj.toString();
    else return null;
  }

  public String getAnswer() {
    return ans.getText();
  }

  public String getEmail() {
    return email.getText();
  }

  private void init() {
    // Modal, so the caller blocks until the listener hides the dialog and can then read isCancel.
    dialog.setModal(true);
    dialog.setTitle("Garmeto - Edit my account");

    Container con = dialog.getContentPane();
    con.setLayout(new BorderLayout());

    // Must run before the question loop below, because cb is created inside initQuestion.
    JPanel pnl = initAccountInfo();
    pnl.setOpaque(false);
    pnl.setBorder(new javax.swing.border.EmptyBorder(5, 25, 10, 25));
    con.add(pnl, BorderLayout.NORTH);

    con.add(initButtons(), BorderLayout.SOUTH);

    // add question items into drop down combobox
    for (int i = 0; i < garmeto.arch.core.ClientConstant.questions.length; i++) cb.addItem(garmeto.arch.core.ClientConstant.questions[i]);
  }

  /**
   * Initialize the buttons in the lower part of the dialog
   */
  private JComponent initButtons() {
    JPanel pnl = new JPanel();
    pnl.setLayout(new BoxLayout(pnl, BoxLayout.X_AXIS));
    pnl.setOpaque(false);

    submit = initButton(FileConstant.BUTTON_DIR + "btn_submit.png",    FileConstant.BUTTON_DIR + "btn_submit_on.png",    FileConstant.BUTTON_DIR + "btn_submit_dw.png");
    JButton cancel = initButton(FileConstant.BUTTON_DIR + "btn_cancel.png",    FileConstant.BUTTON_DIR + "btn_cancel_on.png",    FileConstant.BUTTON_DIR + "btn_cancel_dw.png");

    // add action listeners
    RegisterListener l = new RegisterListener(cancel, this);
    // The dialog is handed to the listener so that editAccount can read the entries through the
    // getters. Unlike the sign-up form, submit is enabled from the start.
    submit.addActionListener(l);
    cancel.addActionListener(l);

    pnl.add(Box.createHorizontalGlue());
    pnl.add(submit);
    pnl.add(cancel);
    pnl.setBorder(new javax.swing.border.EmptyBorder(0, 0, 10, 40));

    return pnl;
  }

  private void initPassword(JPanel pnl) {
    JLabel title = new JLabel(    "Please enter your new password");
    title.setFont(DefaultTheme.DEFAULT_TITLE_TXT_FONT);

    pwd = new JPasswordField();
    pwd.setPreferredSize(DefaultTheme.TEXT_DIMENSION);
    pwda    = new JPasswordField();
    pwda.setPreferredSize(DefaultTheme.TEXT_DIMENSION);

    JLabel pwdHint = new JLabel("Minimum six-character with no spaces");
    pwdHint.setForeground(Color.black);
    pwdHint.setFont(DefaultTheme.DEFAULT_TIME_FONT);
    pwdHint.setVerticalAlignment(SwingConstants.TOP);
    // Three labels and three components; the blank label gives the hint its own row between the
    // two password fields.
    JComponent [] elements =
       { pwd, pwdHint, pwda };
    String [] labels =
      { "Your Password:", " ", "Retype Password:" };
    // No layout constraint is needed: pnl uses a one-column GridLayout, so each section's panel
    // becomes the next row.
    pnl.add(initEntryFields(labels, elements, new JComponent [] { title }));
  }

  private void initQuestion(JPanel pnl) {
    JLabel title = new JLabel("Please enter your password reset option");
    title.setFont(DefaultTheme.DEFAULT_TITLE_TXT_FONT);
    title.setBorder(new javax.swing.border.EmptyBorder(0, 0, 0, 0));
    JLabel msg = new JLabel("If you forget your password, you can provide the secret answer to retrieve it.");
    msg.setVerticalAlignment(SwingConstants.TOP);
    msg.setBorder(new javax.swing.border.EmptyBorder(0, 0, 0, 0));

    JComponent [] elements2 =
      { title, msg };

    String [] labels2 =
      { "Select a Question:", "Your Answer:" };
    cb = new HComboBox();
    cb.setPreferredSize(DefaultTheme.COMBOBOX_DIMENSION_BIG);
    ans = new JTextField();
    ans.setPreferredSize(DefaultTheme.TEXT_DIMENSION);
    JComponent [] elements =
      { cb, ans };

    // Two labels and two components give the question and answer rows, which come after the title
    // and message.
    JPanel pm = initEntryFields(labels2, elements,  elements2);
    pm.setBorder(new javax.swing.border.EmptyBorder(10, 0, 0, 0));

    pnl.add(pm);
  }

  private void initEmail(JPanel pnl) {
    // email entry
    JLabel title = new JLabel("Please enter your new email address");
    title.setFont(DefaultTheme.DEFAULT_TITLE_TXT_FONT);
    title.setBorder(new javax.swing.border.EmptyBorder(0, 0, 0, 0));

    JLabel msg = new JLabel("You can skip this field if there is no change to your email address.");
    msg.setVerticalAlignment(SwingConstants.TOP);
    msg.setBorder(new javax.swing.border.EmptyBorder(0, 0, 0, 0));
    JComponent [] elements2 =
      { title, msg };
    String [] labels2 =
      { "            Your email:" };
    email    = new JTextField();
    email.setPreferredSize(DefaultTheme.TEXT_DIMENSION);
    JComponent [] elements =
      { email };

    // One label with one component gives a single entry row.
    JPanel pm = initEntryFields(labels2, elements,  elements2);
    pm.setBorder(new javax.swing.border.EmptyBorder(10, 0, 0, 0));

    pnl.add(pm);
  }

  /**
   * Initialize the Account Information panel of the GUI
   */
  private JPanel initAccountInfo() {
    // GridLayout(0, 1) gives each section an equal-height row, in the order of the three calls
    // below.
    JPanel pnl = new JPanel(new GridLayout(0, 1));
    pnl.setOpaque(false);
    pnl.setBorder(new javax.swing.border.EmptyBorder(10, 0, 15, 0));
    initPassword(pnl);
    initQuestion(pnl);
    initEmail(pnl);

    return pnl;
  }

  /**
   *  @param titleLabels  array of labels' title (length should match)
   *  @param comps        user entry components
   *  @param hints        additional labels under/over the user entry components
   */
  private JPanel initEntryFields(String [] titleLabels, JComponent [] comps, JComponent [] hints) {
    HFormField cmn = new HFormField();
    cmn.setOpaque(false);

    if (hints != null && hints.length > 0) for (int i = 0; i < hints.length; i++) cmn.addTitleLabel(hints[i]);
    // If comps has fewer items than titleLabels, no entry rows are added; components beyond the
    // label count are ignored.
    if (titleLabels != null && titleLabels.length > 0 && comps != null && comps.length >= titleLabels.length) {
      for (int i = 0; i < titleLabels.length; i++) cmn.addEntrySet(titleLabels[i], comps[i]);
    }

    return cmn;
  }

  public boolean isCancel() {
    // Stays true until a button fires the listener, so closing the window any other way reads as
    // cancelled.
    return isCancel;
  }

  public boolean isValidEmail() {
    // The listener calls this only for non-empty text.
    return garmeto.util.SMTPMailer.isValidEmail(email.getText());
  }

  /**
   * Helper Listener class for handling submit/cancel action of button
   */
  private class RegisterListener implements ActionListener {
    private JComponent ccb;
    private HRegistrationEditorDialog parent;

    protected RegisterListener(JComponent cb, HRegistrationEditorDialog parent) { this.ccb = cb; this.parent = parent; }
    public void actionPerformed(ActionEvent ae) {
      Object obj = ae.getSource();

      // set the cancel flag
      if (this.ccb == obj) isCancel = true;
      else isCancel = false;

      // if aren't canceling, then validate the email, password and security answer
      if (!isCancel) {
        // email validation
        String em = getEmail();
        // An empty email is allowed and means no change. Only non-empty text must pass
        // isValidEmail, so "" passes, while a non-empty invalid entry stops here and leaves the
        // dialog open.
        if (em != null && em.length() > 0 && !isValidEmail()) {
          garmeto.client.widget.dialog.HOptionDialog.showMessageDialog("Garmeto - Invalid Email", "Your email entry is invalid, please check it again.");
          return;
        }

        // check password entry
        String pwd = getPassword();
        // These local Strings shadow the password fields inside this method only;
        // setEnableInterface still reaches the fields themselves.
        String pwda = getPasswordAgain();
        // Both entries must exist, have at least six characters and be identical.
        // "abc123"/"abc123" passes, "abc12" fails on length, and "abc123"/"abc124" fails on
        // compareTo. An empty field arrives as null and fails.
        if (pwd == null || pwd.length() < 6 || pwda == null || pwda.length() < 6 || pwd.compareTo(pwda) != 0 ) {
          garmeto.client.widget.dialog.HOptionDialog.showMessageDialog("Garmeto - Invalid Password", "Your password entry does not match, please check it again.");
          return;
        }

        // check security question answer
        String answer = getAnswer();
        // An empty answer is rejected; the text is not trimmed, so an answer made only of spaces
        // passes.
        if (answer == null || answer.length() <= 0) {
          garmeto.client.widget.dialog.HOptionDialog.showMessageDialog("Garmeto - Invalid Security Answer", "Your security answer is invalid, please check it again.");
          return;
        }

        // now, write to server, and disable the ui before doing so
        setEnableInterface(false);
        // The fields are disabled so that they cannot change while editAccount reads them through
        // the parent's getters. A false result re-enables them and returns, which keeps the dialog
        // open with isCancel still false.
        if (!garmeto.client.ClientSecurityManager.editAccount(parent)) {
          setEnableInterface(true);
          return;
        }
      }

      // hide this dialog on cancel or after a successful update
      HRegistrationEditorDialog.this.setVisible(false);
    }

    private void setEnableInterface(boolean b) {
      // Toggles only the five input fields; the buttons keep whatever state they had.
      pwd.setEnabled(b);
      pwda.setEnabled(b);
      cb.setEnabled(b);
      ans.setEnabled(b);
      email.setEnabled(b);
    }
  }


}
