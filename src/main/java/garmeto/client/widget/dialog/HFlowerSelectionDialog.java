/*
 * Builds a modal dialog where the user picks a flower type from a combo box, sees a 50 by 50
 * preview of it, and types a personal message for the recipient named by uid. The static show
 * method rejects an empty uid or the logged-in user's own uid, picks the constructor that matches
 * the owner window, then shows the dialog modally and disposes it once it is hidden. The combo
 * listener keeps the selected name and the preview in step. The button listener checks the word
 * count before passing the message and flower to InboxManager.sendFlower.
 */
package garmeto.client.widget.dialog;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.client.DataBrowsingManager;
import garmeto.client.InboxManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HComboBox;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.panel.HLoginPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
  * This dialog allows user to send flower to another user.
  * The content of the message is limited to 100 words.
  */
public class HFlowerSelectionDialog extends HGenericDialog {

   private final String msg =
      "Choose a type of flower and enter a personal message.";

   /**
    * Directory prefix joined with a flowerFile entry both for the preview icon and in
    * getFlowerFile.
    */
   private static final String flowerDir =
         FileConstant.THEME_DIR + FileConstant.FLOWER_THEME_DIR;

   private String uid;
   /**
    * Index 0 is OK and index 1 is Cancel; ButtonListener tells them apart by object identity, so
    * this order matters.
    */
   private JButton button[];
   private JTextArea txtArea;

   // list of valid flower names
   public static final String flower[] =
      new String [] {
            "Birds of Paradise", "Calla", "Camellia", "Carnation", "Daisy",
            "Gladiolus", "Iris", "Lily", "Orchid", "Rose",
            "Sunflower", "Tulip"
      };

   // name of the file containing the flower picture. arranged accordingly to flower.
   public static final String[] flowerFile =
      new String[] {
            "flower_birdsofparadise.png", "flower_calla.png", "flower_camellia.png",
            "flower_carnation.png", "flower_daisy.png", "flower_gladiolus.png",
            "flower_iris.png", "flower_lily.png", "flower_orchid.png",
            "flower_rose.png", "flower_sunflower.png", "flower_tulip.png"
      };

   private JLabel flowerFrame; // picture of flower is shown next to this comp.
   /**
    * Starts as the first name so it agrees with the combo's initial item and the preview set in
    * initFlowerPanel; only ItemSelectionListener changes it afterwards.
    */
   private String selected = flower[0]; // initialize to the bop
   private HComboBox cb;

   /**
     * Creates a new <code>HFlowerSelectionDialog</code> instance.
     * to another <code>uid</code>.
     *
     * @param uid Unique identifier of the receipient.
     */
   public HFlowerSelectionDialog(String uid) {
      super();
      this.uid = uid;
      // uid is assigned before init runs because init builds the window title from it.
      init();
   }

   /**
     * Creates a new <code>HFlowerSelectionDialog</code> instance.
     * to another <code>uid</code>.
     *
     * @param uid Unique identifier of the receipient.
     */
   public HFlowerSelectionDialog(Frame frame, String uid) {
      super(frame);
      this.uid = uid;
      init();
   }

   /**
    * Creates a new <code>HFlowerSelectionDialog</code> instance.
    * to another <code>uid</code>.
    *
    * @param uid Unique identifier of the receipient.
    */
   public HFlowerSelectionDialog(Dialog dialog, String uid) {
      super(dialog);
      this.uid = uid;
      init();
   }

   /**
     * @return The message entered by user.
     */
   public String getMessage() {
      // Returns the raw text, untrimmed and including any HTML the user typed.
      return txtArea.getText();
   }

   /**
     * @return The selected flower.
     */
   public String getFlower() {
      return selected;
   }

   /**
     * Return the location of the flower graphics.
     * @param flowerName name of the flower.
     * @return  the location of the flower graphics.
     */
   public static String getFlowerFile(String flowerName) {

      // Case-sensitive linear search; the matching index is reused in flowerFile because the two
      // arrays are parallel, so "Rose" at index 9 yields flowerDir + "flower_rose.png".
      for (int i=0; i<flower.length; i++) {
         if (flower[i].compareTo(flowerName)==0) {
            return (flowerDir + flowerFile[i]);
         }
      }
      // An unknown name gives null, while a null name throws from compareTo instead.
      return null;
   }

   /**
     * Initializes the frame.
     */
   private void init() {
      // Content goes into the inherited dialog's content pane in three bands: the instruction
      // label, the flower and message panels, and the buttons.
      Container cp = dialog.getContentPane();
      cp.setLayout(new BorderLayout());

      JLabel lbl = new JLabel(msg);
      lbl.setOpaque(false);
      lbl.setBorder(new EmptyBorder(15,10,0,0));
      cp.add(lbl, BorderLayout.NORTH);

      JPanel mainPane = new JPanel(new BorderLayout());
      mainPane.setOpaque(false);
      mainPane.add(initFlowerPanel(), BorderLayout.NORTH);
      // The message panel sits in CENTER so the text area takes whatever height the flower row
      // leaves.
      mainPane.add(initMessagePanel(), BorderLayout.CENTER);
      cp.add(mainPane, BorderLayout.CENTER);

      cp.add(initButtons(), BorderLayout.SOUTH);
      String display =
            "Garmeto - Send Flower ("
            + DataBrowsingManager.getDisplayName(uid)+")";
      setTitle(display);
   }

   /**
     * Initializes the personal message panel.
     */
   private Component initMessagePanel() {

      txtArea = new JTextArea();
      txtArea.setToolTipText("<html>Use of <b>HTML</b> is preferred</html>");
      txtArea.setLineWrap(true);
      txtArea.setWrapStyleWord(true);

      HScrollPane jsp = new HScrollPane(txtArea);
      jsp.setBorder(new CompoundBorder(
            new LineBorder(Color.black, 1), new EmptyBorder(2,2,2,2)));

      JPanel pane = new JPanel(new BorderLayout());
      pane.setOpaque(false);
      pane.setBorder(new EmptyBorder(3, 10, 10, 20));
      pane.add(jsp, BorderLayout.CENTER);
      String display =
            "<html><b>Personal Message</b> (maximum 100 words)</html>";
      JLabel lbl = new JLabel(display);
      lbl.setOpaque(false);
      lbl.setHorizontalAlignment(SwingConstants.LEFT);
      lbl.setBorder(new EmptyBorder(0, 0, 3, 0));
      pane.add(lbl, BorderLayout.NORTH);
      return pane;
   }

   /**
     * Initializes the flower type selection panel.
     */
   private Component initFlowerPanel() {
      JPanel pane = new JPanel(new BorderLayout());
      pane.setOpaque(false);
      pane.setBorder(new EmptyBorder(10, 10, 2, 10));

      JPanel panel1 = new JPanel(new BorderLayout());
      panel1.setOpaque(false);

      String display = "<html><b>Type of flower</b></html>";
      JLabel lbl = new JLabel(display);
      lbl.setOpaque(false);
      lbl.setHorizontalAlignment(SwingConstants.LEFT);
      lbl.setBorder(new EmptyBorder(5, 0, 3, 0));
      panel1.add(lbl, BorderLayout.NORTH);

      // Items are built from flower itself, so every selection the listener receives has an exact
      // match in that array.
      cb = new HComboBox(flower);
      cb.setPreferredSize(DefaultTheme.COMBOBOX_DIMENSION_BIG);
      cb.setEditable(false);
      cb.addItemListener(new ItemSelectionListener());
      panel1.add(cb, BorderLayout.SOUTH);
      panel1.setBorder(new EmptyBorder(5,0,5,0));
      pane.add(panel1, BorderLayout.WEST);

      flowerFrame = new JLabel();
      flowerFrame.setOpaque(true);
      flowerFrame.setBackground(Color.white);
      flowerFrame.setBorder(new LineBorder(Color.black, 1));
      flowerFrame.setPreferredSize(new Dimension(50,50));
      // The initial preview is index 0 to match the initial value of selected; later changes come
      // only from the item listener.
      flowerFrame.setIcon(scaleIcon(flowerDir+flowerFile[0]));
      pane.add(flowerFrame, BorderLayout.EAST);

      return pane;
   }

   /**
     * Initializes the buttons at the bottom of the frame.
     */
   private JComponent initButtons() {

      JPanel pane = new JPanel();
      pane.setLayout(new BoxLayout(pane, BoxLayout.X_AXIS));
      pane.setOpaque(false);

      button = new JButton[2];
      button[0] = initButton(FileConstant.BUTTON_DIR+"btn_ok.png",
                             FileConstant.BUTTON_DIR+"btn_ok_on.png",
                             FileConstant.BUTTON_DIR+"btn_ok_dw.png");
      button[1] = initButton(FileConstant.BUTTON_DIR+"btn_cancel.png",
                             FileConstant.BUTTON_DIR+"btn_cancel_on.png",
                             FileConstant.BUTTON_DIR+"btn_cancel_dw.png");

      ButtonListener jbl = new ButtonListener();
      button[0].addActionListener(jbl);
      button[1].addActionListener(jbl);

      // The glue takes up the free width, which pushes both buttons to the right edge.
      pane.add(Box.createHorizontalGlue());
      pane.add(button[0]);
      pane.add(button[1]);
      pane.setBorder(new EmptyBorder(15,0,10, 0));

      return pane;
   }

   /**
    * Scales the specified icon to 50 pixels by 50 pixels.
    * @param file Location of icon.
    * @return The scaled icon.
    */
   private ImageIcon scaleIcon(String file) {
      Image img = ResourceLocater.getImage(file);
      // Both sides are forced to 50, so images that are not square are stretched rather than
      // letterboxed.
      img = img.getScaledInstance(50, 50, Image.SCALE_SMOOTH);
      return new ImageIcon(img);
   }

   public static void show(Window root, String uid) {

      // A null or empty uid returns silently without showing anything.
      if (uid==null || uid.length() <=0) {
         return;
      } else if (HLoginPanel.getUID().compareTo(uid)==0) {
         // Compares against the logged-in uid, so choosing oneself shows a warning and no send
         // dialog.
         String msg =
            "You cannot send flower to yourself. Please select another user.";
         String title = "Garmeto - Send Flower Warning";
         HOptionDialog.showMessageDialog(root, title, msg);
         return;
      }

      HFlowerSelectionDialog dlg = null;
      // The dialog is owned by root when root is a Frame or a Dialog; any other window, or null,
      // falls through to the ownerless constructor.
      if (root instanceof Frame) {
         dlg = new HFlowerSelectionDialog((Frame)root, uid);
      } else if (root instanceof Dialog) {
         dlg = new HFlowerSelectionDialog((Dialog)root, uid);
      } else {
         dlg = new HFlowerSelectionDialog(uid);
      }

      dlg.setLocationRelativeToParent();
      dlg.setSize(390, 290);
      // Because the dialog is modal, setVisible(true) blocks until ButtonListener hides it, and
      // only then does dispose run.
      dlg.setModal(true);
      dlg.setResizable(false);
      dlg.setVisible(true);
      dlg.dispose();
   }

   protected class ButtonListener implements ActionListener {

      public void actionPerformed(ActionEvent e) {

         // All inputs are locked first so a second click cannot start another send while this one
         // runs; each exit path below unlocks them again.
         disableComponents();
         Object obj = e.getSource();
         // Cancel skips the check and the send and goes straight to hiding.
         if (button[0]==obj) {

            // Splits on each single whitespace character, and split drops trailing empty strings;
            // "one two three" counts 3, and empty text still yields one element, so it passes.
            String[] words = txtArea.getText().split("\\s");
            if (words.length > 100) {
               String title = "Garmeto - Exceeded Word Limit";
               // With 103 words the message reports an excess of 103 - 100 = 3 words.
               String msg =
                  "<html>Please shorten your message to 100 or less words.<br>" +
                  "Current message exceeded limit by " + (words.length-100) + " word(s).</html>";
               HOptionDialog.showMessageDialog(dialog, title, msg);
               // The dialog stays open and editable so the user can shorten the text and press OK
               // again.
               enableComponents();
               return;
            }

            // The dialog is passed as the parent for anything the send displays.
            InboxManager.sendFlower(dialog, uid, getMessage(), getFlower());
         }

         // Hiding ends the blocking setVisible in show, which then disposes the dialog.
         setVisible(false);
         // Re-enabling afterwards keeps the controls usable if the same instance is shown again.
         enableComponents();
      }

      private void disableComponents() {
         button[0].setEnabled(false);
         button[1].setEnabled(false);
         txtArea.setEditable(false);
         cb.setEnabled(false);
      }

      private void enableComponents() {
         button[0].setEnabled(true);
         button[1].setEnabled(true);
         txtArea.setEditable(true);
         cb.setEnabled(true);
      }
   }	

   protected class ItemSelectionListener implements ItemListener {
      public void itemStateChanged(ItemEvent e) {
         int state = e.getStateChange();
         // Changing the selection fires a DESELECTED event for the old item and a SELECTED event
         // for the new one; only the SELECTED event is acted on.
         if (state == ItemEvent.SELECTED) {
            String item = (String)e.getItem();
            for (int i=0; i<flower.length; i++) {
               if (flower[i].compareTo(item)==0) {
                  flowerFrame.setIcon(scaleIcon(flowerDir+flowerFile[i]));
                  flowerFrame.revalidate();
                  // selected changes only when the item matches a known name, so it always stays
                  // one of the flower entries.
                  selected = item;
                  break;
               }
            }
         }
      }
   }
}
