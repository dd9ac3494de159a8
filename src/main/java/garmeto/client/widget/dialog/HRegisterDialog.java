/*
 * Builds a modal sign-up form and exposes its entries through getters for the code that shows it.
 * Each constructor runs init, which assembles the account fields, the reset question, the optional
 * friend ID and the agreement checkboxes above a submit/cancel row, then fills the question list.
 * Two inner listeners share the dialog's fields. CheckBoxListener enables submit only while both
 * agreement boxes are ticked, and RegisterListener records isCancel, checks the ID and email on
 * submit, and hides the dialog. Callers read isCancel and the getters once the modal dialog has
 * been hidden.
 */
package garmeto.client.widget.dialog;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.lnf.HCheckBoxUI;
import garmeto.client.widget.HComboBox;
import garmeto.client.widget.panel.HCanvas;
import garmeto.client.widget.panel.HFormField;
import garmeto.util.BrowserLauncher;
import garmeto.util.SystemLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 *  Registration dialog enables user to enter data to join/register to the service.
 */
public class HRegisterDialog extends HGenericDialog {

  /** Registration Id entry field */
  private JTextField id;

  /** Password entry field */
  private JPasswordField pwd;

  /** Repeated Password entry field */
  private JPasswordField pwda;

  /** Drop down combo box of questions */
  private JComboBox cb;

  /** Security Answer entry field */
  private JTextField ans;

  /** checkboxes for licence aggrements */
  private JCheckBox [] cbs;

  /** Flag indicating that the dialog workflow was cancelled */
  private boolean isCancel = true;

  /** Button for submition of entry form */
  private JButton submit;

  /** Email entry field */
  private JTextField email;

  /** friend's ID entry */
  private JTextField friend;


  /**
   * Both constructors end in init, so every field and the submit button exist before the dialog
   * can be shown; this one relies on the superclass's no-argument setup.
   */
  public HRegisterDialog() {
    init();
  }

  /**
   * Passes the owner frame to the superclass before building the same form.
   */
  public HRegisterDialog(Frame f) {
    super(f);
    init();
  }

  public String getId() {
    // Returns the raw, untrimmed text; isValidId trims only for its own check, so a caller storing
    // the ID may still see leading or trailing spaces.
    return id.getText();
  }

  /**
   *  Return a 'null' password if the password field is empty.
   */
  public String getPassword() {
    // An empty field yields null rather than an empty string, so callers must test for null: an
    // untouched field gives a zero-length array and therefore null.
    char [] s = pwd.getPassword();
    if (s != null && s.length > 0) return new String(s);
    else return null;
  }

  public String getPasswordAgain() {
    // Same null-for-empty rule as getPassword, applied to the retyped field; nothing in this
    // dialog compares the two.
    char [] s = pwda.getPassword();
    if (s != null && s.length > 0) return new String(s);
    else return null;
  }

  public String getQuestion() {
    // Returns the displayed text of the selected question, or null when nothing is selected.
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

  public String getFriend() {
    return friend.getText();
  }

  private void init() {
    // Modal, so a caller showing the dialog blocks until RegisterListener hides it and can then
    // read isCancel and the getters.
    dialog.setModal(true);
    dialog.setTitle("Garmeto - Register a new account?");

    Container con = dialog.getContentPane();
    con.setLayout(new BorderLayout());

    // initAccountInfo creates cb, ans and the other entry fields as a side effect, so it must run
    // before the question loop below and before any getter is used.
    JPanel pnl = initAccountInfo();
    pnl.setOpaque(false);
    pnl.setBorder(new javax.swing.border.EmptyBorder(5, 25, 10, 25));
    con.add(pnl, BorderLayout.NORTH);

    // Submit is created here, after initCheckBoxes has already attached CheckBoxListener; that
    // works because the listener reads submit only when a checkbox is clicked, which cannot happen
    // before the dialog is shown.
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
    RegisterListener l = new RegisterListener(cancel);
    // One listener serves both buttons and tells them apart by comparing the event source with the
    // cancel button it was given.
    submit.addActionListener(l);
    cancel.addActionListener(l);

    // Submit stays disabled until CheckBoxListener sees both the age box and the licence box
    // ticked, so the form cannot be sent without those agreements.
    submit.setEnabled(false); //default to false

    // The glue pushes the two buttons to the right edge.
    pnl.add(Box.createHorizontalGlue());
    pnl.add(submit);
    pnl.add(cancel);
    pnl.setBorder(new javax.swing.border.EmptyBorder(0, 0, 10, 40));

    return pnl;
  }

  /**
   * Initialize the top half of the Add Account GUI
   */
  private void initTopInputHalf(JPanel pnl) {
    JLabel title = new JLabel("Please enter your login name and password");
    title.setFont(DefaultTheme.DEFAULT_TITLE_TXT_FONT);
    id = new JTextField();
    id.setPreferredSize(DefaultTheme.TEXT_DIMENSION);
    pwd = new JPasswordField();
    pwd.setPreferredSize(DefaultTheme.TEXT_DIMENSION);
    pwda = new JPasswordField();
    pwda.setPreferredSize(DefaultTheme.TEXT_DIMENSION);
    email = new JTextField();
    email.setPreferredSize(DefaultTheme.TEXT_DIMENSION);

    JLabel pwdHint = new JLabel("Minimum six-character with no spaces");
    pwdHint.setForeground(Color.black);
    pwdHint.setFont(DefaultTheme.DEFAULT_TIME_FONT);
    JLabel pwdaHint = new JLabel("Minimum six-character with no spaces");
    pwdaHint.setForeground(Color.black);
    pwdaHint.setFont(DefaultTheme.DEFAULT_TIME_FONT);
    pwdHint.setVerticalAlignment(SwingConstants.TOP);
    pwdaHint.setVerticalAlignment(SwingConstants.TOP);

    // Labels and components are paired by index; the blank labels give each hint its own
    // uncaptioned row before its password field. Both arrays hold six entries, which
    // initEntryFields needs in order to add any rows.
    JComponent [] elements =
        { id, pwdHint, pwd, pwdaHint, pwda, email };
    String [] labels =
        { "Login Name:", " ", "Your Password:", " ", "Retype Password:", "Your email:" };
    // The top half takes the NORTH slot of the shared panel, and initBottomInputHalf fills SOUTH
    // of the same BorderLayout.
    pnl.add(initEntryFields(labels, elements, new JComponent [] { title }), BorderLayout.NORTH);
  }

  /**
   * Initialize the bottom half of the Add Account GUI
   */
  private void initBottomInputHalf(JPanel pnl) {
    JLabel title = new JLabel("Please enter your password reset option");
    title.setFont(DefaultTheme.DEFAULT_TITLE_TXT_FONT);
    title.setBorder(new javax.swing.border.EmptyBorder(0, 0, 0, 0));
    JLabel msg = new JLabel("If you forget your password, you can provide the secret answer to retrieve it.");
    msg.setVerticalAlignment(SwingConstants.TOP);
    msg.setBorder(new javax.swing.border.EmptyBorder(0, 0, 0, 0));

    JComponent [] elements2 = { title, msg };

    String [] labels2 =
        { "Select a Question:", "Your Answer:" };
    // cb is created here rather than in a field initializer, so init can fill it only after this
    // method has run.
    cb = new HComboBox();
    cb.setPreferredSize(DefaultTheme.COMBOBOX_DIMENSION_BIG);
    ans = new JTextField();
    ans.setPreferredSize(DefaultTheme.TEXT_DIMENSION);
    JComponent [] elements = { cb, ans };

    // Two labels and two components give two entry rows, which come after the title and message.
    JPanel pm = initEntryFields(labels2, elements,  elements2);
    pm.setBorder(new javax.swing.border.EmptyBorder(10, 0, 0, 0));

    // The wrapper keeps the question form and the friend section together in the single SOUTH slot
    // of the parent panel.
    JPanel pm2 = new JPanel(new BorderLayout());
    pm2.setOpaque(false);

    pm2.add(pm, BorderLayout.NORTH);
    pm2.add(initFriendField(), BorderLayout.SOUTH);

    pnl.add(pm2, BorderLayout.SOUTH);
  }

  /**
   * friend's Garmeto ID entry
   */
  private Component initFriendField() {
    JPanel pnl = new JPanel();
    pnl.setOpaque(false);
    pnl.setLayout(new BoxLayout(pnl, BoxLayout.Y_AXIS));

    JLabel title = new JLabel("Friend's Invitation");
    title.setFont(DefaultTheme.DEFAULT_TITLE_TXT_FONT);

    JPanel p1 = new JPanel(new BorderLayout());
    p1.setOpaque(false);
    p1.setBorder(new javax.swing.border.EmptyBorder(10, 0, 3, 0));
    p1.add(title, BorderLayout.WEST);

    JLabel tl = new JLabel(" (Optional)");
    tl.setFont(DefaultTheme.TITLE_TXT_FONT);
    tl.setHorizontalAlignment(SwingConstants.LEFT);
    p1.add(tl, BorderLayout.CENTER);

    pnl.add(p1);

    JLabel detail = new JLabel("<html>If you have been recommended by a friend to join Garmeto, enter his/her Garmeto ID<br>into the text field provided.</html>");
    JPanel p2 = new JPanel(new BorderLayout());
    p2.setOpaque(false);
    p2.setBorder(new javax.swing.border.EmptyBorder(0, 0, 8, 0));
    p2.add(detail, BorderLayout.WEST);

    pnl.add(p2);

    // Whatever is typed here is returned as-is by getFriend; RegisterListener does not validate
    // it.
    friend = new JTextField();
    friend.setPreferredSize(DefaultTheme.TEXT_DIMENSION);
    JPanel p3 = new JPanel(new BorderLayout());
    p3.setOpaque(false);
    p3.add(new JLabel("Friend's Garmeto ID: "), BorderLayout.WEST);
    p3.add(friend, BorderLayout.CENTER);

    pnl.add(p3);

    return pnl;
  }

  /**
   * Initialize the Account Information panel of the GUI
   */
  private JPanel initAccountInfo() {
    // Only NORTH and SOUTH are filled, so the two input halves sit at their preferred heights with
    // no centre component.
    JPanel pnl = new JPanel(new BorderLayout());
    pnl.setOpaque(false);
    pnl.setBorder(new javax.swing.border.EmptyBorder(10, 0, 15, 0));
    initTopInputHalf(pnl);
    initBottomInputHalf(pnl);

    // adds a separator between the top and lower parts of the input sections
    JPanel jp = new JPanel(new BorderLayout());
    jp.setOpaque(false);
    // The canvas paints the separator image between the form and the checkboxes; its 2x2 preferred
    // size keeps it a thin strip, and the CENTER slot lets it stretch across the width.
    HCanvas canvas = new HCanvas(pnl);
    canvas.setImage(ResourceLocater.getImage(FileConstant.MISC_DIR + "misc_separator.jpg"));
    canvas.setDisplayType(3);
    canvas.setPreferredSize(new java.awt.Dimension(2, 2));
    canvas.setOpaque(false);
    jp.add(pnl, BorderLayout.NORTH);
    jp.add(canvas, BorderLayout.CENTER);

    jp.add(initCheckBoxes(), BorderLayout.SOUTH);

    return jp;
  }

  private JComponent initCheckBoxes() {
    // Order matters: isSubscriber reads index 0, and the listener wiring below treats the last two
    // indexes as the age box and the licence box.
    String [] labels = {
      "Subscribe to special promotions",
      "Yes, I am 18 years old and above",
      "Yes, I have read and accept " };

    // The array is sized from labels so the checkboxes and their texts stay in step; with three
    // labels the loop builds indexes 0 and 1.
    cbs = new JCheckBox [labels.length];
    JPanel npnl = new JPanel(new BorderLayout());
    npnl.setOpaque(false);
    JPanel pnl = new JPanel(new GridLayout(0,1));
    pnl.setOpaque(false);

    HCheckBoxUI cui = new HCheckBoxUI();
    // Stops one short of the end because the last checkbox shares a row with the licence link
    // instead of going into the one-column grid.
    for (int i = 0; i < cbs.length-1; i++) {
      cbs[i] = new JCheckBox(labels[i]);
      cbs[i].setOpaque(false);
      cbs[i].setFocusPainted(false);
      cbs[i].setUI(cui);
      pnl.add(cbs[i]);
    }
    cbs[labels.length-1] = new JCheckBox(labels[labels.length-1]);
    cbs[labels.length-1].setOpaque(false);
    cbs[labels.length-1].setFocusPainted(false);
    cbs[labels.length-1].setBorder(new javax.swing.border.EmptyBorder(5, 4, 0, 1));
    cbs[labels.length-1].setUI(cui);

    // The constructor takes (t17, t16), so t17 receives the licence box at index 2 and t16 the age
    // box at index 1. Only these two drive the submit button; the promotions box does not.
    CheckBoxListener l = new CheckBoxListener(cbs[labels.length-1], cbs[labels.length-2]);
    cbs[labels.length-2].addActionListener(l);
    cbs[labels.length-1].addActionListener(l);

    // Looks like a hyperlink but is a borderless button, so it can take an ActionListener.
    JButton b = new JButton("<html><a text=#b00000 href=\"http://www.portal.example\">Garmeto End User Licence Agreement</a></html>");
    b.setContentAreaFilled(false);
    b.setFocusPainted(false);
    b.setBorder(new javax.swing.border.EmptyBorder(5, 1, 0, 1));
    b.setHorizontalAlignment(SwingConstants.LEFT);
    b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

    // The BrowserLauncher is the button's ActionListener, so clicking the link opens the agreement
    // page in a browser.
    BrowserLauncher bl = new BrowserLauncher();
    bl.setURL("http://www.portal.example");
    b.addActionListener(bl);

    npnl.setBorder(new javax.swing.border.EmptyBorder(10, 20, 0, 5));

    JPanel p1 = new JPanel();
    p1.setOpaque(false);
    p1.setLayout(new BoxLayout(p1, BoxLayout.X_AXIS));
    // The checkbox, the link and the glue share one horizontal row, so the checkbox text and the
    // link read as a single sentence.
    p1.add(cbs[labels.length-1]);
    p1.add(b);
    p1.add(Box.createHorizontalGlue());
    p1.setOpaque(false);

    npnl.add(pnl, BorderLayout.NORTH);
    npnl.add(p1, BorderLayout.SOUTH);

    return npnl;
  }

  /**
   *  @param titleLabels  array of labels' title (length should match)
   *  @param comps        user entry components
   *  @param hints        additional labels under/over the user entry components
   */
  private JPanel initEntryFields(String [] titleLabels, JComponent [] comps, JComponent [] hints) {
    HFormField cmn = new HFormField();
    cmn.setOpaque(false);

    // Hints are added first, so they appear as title labels ahead of the entry rows.
    if (hints != null && hints.length > 0) for (int i = 0; i < hints.length; i++) cmn.addTitleLabel(hints[i]);
    // All-or-nothing: if comps has fewer items than titleLabels, no entry rows are added, and
    // components beyond the label count are ignored. For example, 2 labels with 2 components add
    // two rows, but 3 labels with 2 components add none.
    if (titleLabels != null && titleLabels.length > 0 && comps != null && comps.length >= titleLabels.length) {
      for (int i = 0; i < titleLabels.length; i++) cmn.addEntrySet(titleLabels[i], comps[i]);
    }

    return cmn;
  }

  public boolean isCancel() {
    // Stays true until a button fires RegisterListener, so a dialog closed without pressing either
    // button reads as cancelled.
    return isCancel;
  }

  /**
   *  @return whether subscribed to promotions, etc
   */
  public boolean isSubscriber() {
    // Index 0 is the promotions checkbox; the array exists once init has run, which both
    // constructors ensure.
    return cbs[0].isSelected();
  }

  public boolean isValidEmail() {
    // Validity is decided entirely by SMTPMailer.isValidEmail, applied to the untrimmed text.
    return garmeto.util.SMTPMailer.isValidEmail(email.getText());
  }

  public boolean isValidId() {
    // The local id shadows the field, hence this.id. The text is trimmed first, then it must have
    // at least six characters and no inner space: "a1b2c3" passes, " ab12 " trims to four
    // characters and fails, and "ab cdef" fails on the space.
    String id = this.id.getText();
    if (id != null) {
      id = id.trim();
      if (id.length() >= 6 && id.indexOf(" ") == -1) return true;
    }
    return false;
  }


  /**
   * Helper Listener class for handling submit/cancel action of button
   */
  private class RegisterListener implements ActionListener {
    private JComponent ccb;

    protected RegisterListener(JComponent cb) { this.ccb = cb; }
    public void actionPerformed(ActionEvent ae) {
      Object obj = ae.getSource();

      // set the cancel flag
      if (this.ccb == obj) isCancel = true;
      else isCancel = false;

      // if aren't canceling, then validate the email and id
      if (!isCancel) {
        // id validation
        if (!isValidId()) {
          // Returning here leaves the dialog open for correction, although isCancel has already
          // been set false for this press.
          garmeto.client.widget.dialog.HOptionDialog.showMessageDialog("Garmeto - Invalid User Id", "Your user Id entry is invalid, please check it again.");
          return;
        }

        // email validation
        if (!isValidEmail()) {
          // Email is checked only after the ID has passed, so at most one message appears per
          // press.
          garmeto.client.widget.dialog.HOptionDialog.showMessageDialog("Garmeto - Invalid Email", "Your email entry is invalid, please check it again.");
          return;
        }
      }

      // hide this dialog in any case
      HRegisterDialog.this.setVisible(false);
    }
  }

  /**
   * Listener class helper to handle CheckBox item selections
   */
  private class CheckBoxListener implements ActionListener {
    private JCheckBox t16;
    private JCheckBox t17;

    private CheckBoxListener(JCheckBox t17, JCheckBox t16) {
      // Parameter order is licence box first, age box second, matching the call in initCheckBoxes.
      this.t17 = t17;
      this.t16 = t16;
    }

    public void actionPerformed(ActionEvent ae) {
      // Every click on either box recomputes the state, so unticking either one disables submit
      // again.
      if (t16.isSelected() && t17.isSelected()) {
        HRegisterDialog.this.submit.setEnabled(true);
      }else {
        HRegisterDialog.this.submit.setEnabled(false);
      }
    }
  }

  public static void main(String [] args) {
    // Standalone preview. The theme is set before the Metal look and feel is installed so that it
    // takes effect, and a failure is logged while the dialog still opens.
    javax.swing.plaf.metal.MetalLookAndFeel.setCurrentTheme(new garmeto.client.lnf.DefaultTheme());
    try {
      javax.swing.UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
    } catch (Exception e) {
      SystemLogger.printException(e);
    }
    // Since the dialog is modal, setVisible blocks until the dialog is hidden, and dispose then
    // releases it.
    HRegisterDialog alt = new HRegisterDialog();
    alt.setBounds(0,0, 490, 585);
    alt.setModal(true);
    alt.setVisible(true);
    alt.dispose();
  }
}
