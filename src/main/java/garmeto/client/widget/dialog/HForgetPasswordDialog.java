/*
 * Builds a password-recovery form with a question drop list, an editable answer field and a
 * read-only password field, placed above a separator and submit and cancel image buttons. The
 * constructors run init, which lays out the panels and then fills the drop list from
 * ClientConstant.questions. Both buttons share one ForgetPasswordListener, which sets isCancel and
 * then sends an ActionEvent with the command "Submit" or "Cancel" to each listener added through
 * addActionListener. Callers read the choice through getQuestion and getAnswer, and can show a
 * retrieved password with setPassword.
 */
package garmeto.client.widget.dialog;

import garmeto.ResourceLocater;
import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HComboBox;
import garmeto.client.widget.panel.HCanvas;
import garmeto.client.widget.panel.HFormField;
import garmeto.util.SystemLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
  * Dialog to retrieve (or the closest thing to it) one's password.
  */
public class HForgetPasswordDialog extends HGenericDialog {

   private JComboBox cb;  // drop list of questions
   private JTextField ans; // answers should be typed in here
   /**
    * Starts true, so isCancel() reports a cancel until the submit button has been pressed.
    */
   private boolean isCancel = true; // cancel operation by default
   private JTextField password; // shows the retrieved password
   /**
    * Created in init and emptied by dispose; Vector allows duplicates, so a listener added twice
    * is notified twice per click.
    */
   private Vector<ActionListener> alv; // listeners of this dialog

   /**
     * Creates a new <code>HForgetPasswordDialog</code> instance.
    */
   public HForgetPasswordDialog() {
      super();
      init();
   }

   /**
     * Creates a new <code>HForgetPasswordDialog</code> instance.
     * @param ops Denotes the default close operation of this dialog.
    */
   public HForgetPasswordDialog(int ops) {
      super();
      // Applied to the HDialog that super() created, before init builds the content.
      this.dialog.setDefaultCloseOperation(ops);
      init();
   }

   /**
     * Creates a new <code>HForgetPasswordDialog</code> instance.
     *
     * @param frame The root frame.
    */
   public HForgetPasswordDialog(Frame frame) {
      super(frame);
      init();
   }

   public void addActionListener(ActionListener al) {
      alv.add(al);
   }

   public void dispose() {
      // the listener list is created by init()
      if (alv != null) {
         alv.clear();
      }
      dialog.dispose();
   }

   /**
     * A helper method to initialize the textfield panel.
    */
   private JPanel initEntryFields(
      String[] btm, JComponent[] field, JComponent[] top) {

      HFormField form = new HFormField();
      form.setOpaque(false);

      // The top components become title labels above the label and field rows.
      if (top != null && top.length > 0) {
         for (int i=0; i<top.length; i++) {
            form.addTitleLabel(top[i]);
         }
      }

      if (btm != null && btm.length > 0) {
         // Rows are added only when there are at least as many fields as labels; extra fields are
         // ignored, and a shorter field array adds no rows at all. With the three labels and three
         // fields passed by initQuestionPanel, three rows are built.
         if (field != null && field.length >= btm.length) {
            for (int i=0; i<btm.length; i++) {
               form.addEntrySet(btm[i], field[i]);
            }
         }
      }

      return form;
   }

   /**
     * Initializes the frame.
    */
   private void init() {

      // Must run before any listener can be added, since addActionListener and notifyListener use
      // this list.
      alv = new Vector<ActionListener>();
      dialog.setTitle("Garmeto - Forgot your password?");
      Container cp = dialog.getContentPane();
      cp.setLayout(new BorderLayout());

      JPanel questionPanel = new JPanel(new BorderLayout());
      questionPanel.setBorder(new EmptyBorder(5, 25, 0, 25));
      questionPanel.setOpaque(false);
      initQuestionPanel(questionPanel);
      cp.add(questionPanel, BorderLayout.NORTH);

      cp.add(initButtons(), BorderLayout.SOUTH);
      // Runs last because cb exists only after initQuestionPanel has created it.
      restoreQuestions();
   }

   /**
     * Initializes the text field and drop list panel.
    */
   private void initQuestionPanel(JPanel pane) {

      String msg = "Please select a question and enter your answer";
      JLabel lbl = new JLabel(msg);
      lbl.setFont(DefaultTheme.DEFAULT_TITLE_TXT_FONT);
      lbl.setBorder(new EmptyBorder(5, 0, 0, 0));
      lbl.setOpaque(false);
      pane.add(lbl, BorderLayout.NORTH);

      // HTML markup lets the JLabel wrap the long help text and insert the blank line.
      String display = "<html>To retrieve your password, answer the question you " +
                       "chose when you first registered with Garmeto, then click on submit.<br><br>" +
                       "After you have retrieved your password, we strongly " +
                       "advise you to change it through the personal tab in Garmeto options.</html>";
      JLabel help = new JLabel(display);
      help.setOpaque(false);
      JComponent[] com = {help};

      String[] str = new String[] {"Select a Question:",
                                   "Your Answer :", "Your Password:"};
      JComponent[] field = new JComponent[3];

      cb = new HComboBox();
      cb.setPreferredSize(DefaultTheme.COMBOBOX_DIMENSION_BIG);
      field[0] = cb;

      ans = new JTextField();
      ans.setPreferredSize(DefaultTheme.TEXT_DIMENSION);
      field[1] = ans;

      password = new JTextField();
      // Read-only, so the user cannot type here; its text changes only through setPassword.
      password.setEditable(false);
      password.setPreferredSize(DefaultTheme.TEXT_DIMENSION);
      password.setBackground(Color.lightGray);
      field[2]= password;

      JPanel form = initEntryFields(str, field, com);
      pane.add(form, BorderLayout.CENTER);
   }

   /**
     * Initializes the buttons.
    */
   private JComponent initButtons() {

      JPanel pane = new JPanel();
      pane.setLayout(new BoxLayout(pane, BoxLayout.X_AXIS));
      pane.setOpaque(false);

      JButton ok = initButton(FileConstant.BUTTON_DIR+"btn_submit.png",
                              FileConstant.BUTTON_DIR+"btn_submit_on.png",
                              FileConstant.BUTTON_DIR+"btn_submit_dw.png");
      JButton cancel = initButton(FileConstant.BUTTON_DIR+"btn_cancel.png",
                                  FileConstant.BUTTON_DIR+"btn_cancel_on.png",
                                  FileConstant.BUTTON_DIR+"btn_cancel_dw.png");

      // The listener keeps only the cancel button; a click from any other source, here the submit
      // button, is treated as a submit.
      ForgetPasswordListener listener = new ForgetPasswordListener(cancel);
      ok.addActionListener(listener);
      cancel.addActionListener(listener);

      pane.add(Box.createHorizontalGlue());
      pane.add(ok);
      pane.add(cancel);
      pane.setBorder(new EmptyBorder(15, 0, 10, 40));

      JPanel tmp = new JPanel(new BorderLayout());
      tmp.setOpaque(false);

      HCanvas bar = new HCanvas(tmp);
      bar.setOpaque(false);
      bar.setImage(ResourceLocater.getImage(FileConstant.MISC_DIR+"misc_separator.jpg"));
      bar.setDisplayType(3);
      bar.setPreferredSize(new Dimension(2, 2));
      tmp.setBorder(new EmptyBorder(0,10,0,10));

      tmp.add(bar,BorderLayout.NORTH);
      tmp.add(pane, BorderLayout.SOUTH);

      return tmp;
   }

   /**
     * @return Whether the user has chosen to cancel the dialog.
    */
   public boolean isCancel() {
      return isCancel;
   }

   /**
     * @return The question chosen by user.
    */
   public String getQuestion() {
      // Returns null when nothing is selected, for example when the question list is empty.
      Object obj = cb.getSelectedItem();
      if (obj != null) {
         return obj.toString();
      } else {
         return null;
      }
   }

   /**
     * @return The answer user typed in the text field.
    */
   public String getAnswer() {
      return ans.getText();
   }

   /**
     * Notifies all the listeners.
    */
   private void notifyListener() {
      for (int i=0; i<alv.size(); i++) {
         ActionListener l = alv.get(i);
         // The command is taken from isCancel at notification time, and each listener gets its own
         // new event with this wrapper as the source and id 1.
         String cmd = "Submit";
         if (isCancel==true) {
            cmd = "Cancel";
         }
         ActionEvent fqe =
            new ActionEvent(this, 1, cmd);
         l.actionPerformed(fqe);
      }
   }

   public void setPassword(String password) {
      // A null or empty value leaves the previous text, so this method never clears the field.
      if (password==null || password.length() <=0) {
         return;
      } else {
         this.password.setText(password);
      }
   }

   /**
     * Restores all the questions into the drop list.
    */
   private void restoreQuestions() {
      for (int i=0; i< ClientConstant.questions.length; i++) {
         cb.addItem(ClientConstant.questions[i]);
      }
   }

   protected class ForgetPasswordListener implements ActionListener {

      private JComponent button = null;

      protected ForgetPasswordListener(JComponent component) {
         button = component;
      }

      public void actionPerformed(ActionEvent ae) {
         Object o = ae.getSource();
         // Compares by identity with the stored cancel button, not by equals.
         if (button == o) {
            isCancel = true;
         } else {
            isCancel = false;
         }
         // Listeners run before any hiding, so they already see the new isCancel and the dialog is
         // still shown.
         notifyListener();

         // if cancel, hide if modal
         if (dialog.isModal()==true && isCancel==true) {
            // Calls the inherited setVisible, which forwards to the wrapped dialog.
            setVisible(false);
         }
      }
   }

   /* for testing */
   public static void main(String[] args) {

      // The theme is set before the look and feel is installed, so Metal uses it when it is
      // applied.
      MetalLookAndFeel.setCurrentTheme(new DefaultTheme());
      try {
         UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
      } catch (Exception e) {
         // A failure is only logged, and the dialog is still shown under the current look and
         // feel.
         SystemLogger.printException(e);
      }

      // The test entry uses the no-argument constructor, so the dialog is parented to the shared
      // root frame if one was set.
      HForgetPasswordDialog fpd = new HForgetPasswordDialog();
      fpd.setBounds(0, 0, 500, 425);
      fpd.setModal(true);
      fpd.setVisible(true);
      fpd.dispose();
   }
}
