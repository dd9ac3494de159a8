/*
 * Shows a window for writing a message to a user who is offline: a note at the top, a
 * word-wrapping text area with the user's picture beside it, and Submit and Cancel buttons at the
 * bottom. Each constructor stores the user id and an optional title, then calls init to build the
 * content pane. Each time the window is shown, a low-priority background thread fetches the user's
 * display name and picture. The name replaces the "(Updating...)" title suffix, and the picture
 * replaces the default thumbnail. After the window is hidden, callers check isCancel and then read
 * getMessage.
 */
package garmeto.client.widget.dialog;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.client.DataBrowsingManager;
import garmeto.client.GalleryManager;
import garmeto.client.widget.HScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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

public class HMessageEntryDialog extends HGenericDialog {

  private final String msg = "<html>The user is currently offline. " +
          "Please enter your desired message and click on submit when you are done.</html>";

  private JTextArea txtArea;
  private JLabel    pic;

  private String  uid;
  /**
   * Set to true every time the window is shown, and set to false only by the Submit button.
   */
  private boolean isCancel;

  private JButton[] button;
  private JLabel    messageLabel;

  private String titleText;

  public HMessageEntryDialog(String uid) {
    this.uid = uid;
    init();
  }

  public HMessageEntryDialog(String uid, Frame parent) {
    super(parent);
    this.uid = uid;
    init();
  }

  public HMessageEntryDialog(String uid, Dialog parent) {
    super(parent);
    this.uid = uid;
    init();
  }

  public HMessageEntryDialog(String uid, String titleText) {
    this.uid = uid;
    this.titleText = titleText;
    init();
  }

  public HMessageEntryDialog(String uid, Frame parent, String titleText) {
    super(parent);
    this.uid = uid;
    this.titleText = titleText;
    init();
  }

  public HMessageEntryDialog(String uid, Dialog parent, String titleText) {
    super(parent);
    this.uid = uid;
    this.titleText = titleText;
    init();
  }

  public String getMessage() {
    return txtArea.getText();
  }

  private void init() {
    // The default title ends with a space so that the suffix reads "Garmeto - Send Offline Message
    // (Updating...)". A custom title has no such gap unless it ends with a space.
    if (titleText == null || titleText.length() <= 0)
      titleText = "Garmeto - Send Offline Message ";

    txtArea = new JTextArea();
    txtArea.setToolTipText("<html>Use only <b>plain text</b>.</html>");
    txtArea.setLineWrap(true);
    txtArea.setWrapStyleWord(true);
    HScrollPane sp = new HScrollPane(txtArea);
    sp.setBorder(new CompoundBorder(new LineBorder(Color.black, 1), new EmptyBorder(2, 2, 2, 2)));

    JPanel space = new JPanel(new BorderLayout());
    space.setOpaque(false);
    space.setBorder(new EmptyBorder(10, 10, 10, 15));
    space.add(sp, BorderLayout.CENTER);

    pic = new JLabel(ResourceLocater.getImageIcon(FileConstant.MISC_DIR + "misc_default_thumb.jpg"));
    pic.setBorder(new CompoundBorder(new EmptyBorder(0, 0, 0, 8), new LineBorder(Color.WHITE, 1)));
    pic.setVerticalAlignment(SwingConstants.TOP);
    pic.setHorizontalAlignment(SwingConstants.CENTER);

    space.add(pic, BorderLayout.WEST);

    Container c = dialog.getContentPane();
    c.setLayout(new BorderLayout());
    messageLabel = new JLabel(msg);
    messageLabel.setOpaque(false);
    messageLabel.setBorder(new EmptyBorder(10, 5, 0, 0));
    c.add(messageLabel, BorderLayout.NORTH);
    c.add(space, BorderLayout.CENTER);
    c.add(initButtons(), BorderLayout.SOUTH);

    // This placeholder stays until PhotoLoadingThread runs, and that thread starts only when
    // setVisible(true) is called.
    setTitle(titleText + "(Updating...)");
  }

  private JComponent initButtons() {
    JPanel box = new JPanel();
    box.setLayout(new BoxLayout(box, BoxLayout.X_AXIS));
    box.setOpaque(false);

    // Slot 0 is Submit and slot 1 is Cancel; ButtonListener tells them apart by comparing the
    // event source with these slots, so the order must stay the same.
    button = new JButton[2];
    button[0] = initButton(FileConstant.BUTTON_DIR + "btn_submit.png",
                             FileConstant.BUTTON_DIR + "btn_submit_on.png",
                             FileConstant.BUTTON_DIR + "btn_submit_dw.png");
    button[1] = initButton(FileConstant.BUTTON_DIR + "btn_cancel.png",
                             FileConstant.BUTTON_DIR + "btn_cancel_on.png",
                             FileConstant.BUTTON_DIR + "btn_cancel_dw.png");

    ButtonListener bl = new ButtonListener();
    button[0].addActionListener(bl);
    button[1].addActionListener(bl);

    // The glue takes up the free space on the left, which pushes both buttons to the right edge.
    box.add(Box.createHorizontalGlue());
    box.add(button[0]);
    box.add(button[1]);

    box.setBorder(new EmptyBorder(15, 0, 10, 20));
    return box;
  }
  
  // ************************* PUBLIC/GETTER SETTER METHOD ************************

  public boolean isCancel() {
    return isCancel;
  }
  
  @Override
  public void setVisible(boolean visible) {
    // Resetting the flag here keeps an earlier Submit from carrying over when the window is
    // reused. A new thread is started on each show, so the name and picture are fetched again
    // every time.
    if (visible) {
      isCancel = true;
      Thread t = new Thread(new PhotoLoadingThread());
      t.setPriority(Thread.MIN_PRIORITY);
      t.start();
    }
    super.setVisible(visible);
  }
  
  public void setMessageText(String text) {
    messageLabel.setText(text);
  }

  public void setTitleText(String titleText) {
    // init has already used the title for the "(Updating...)" text, so a new value shows only when
    // the loading thread next sets the title.
    this.titleText = titleText;
  }

  // *************************** INNER CLASS LISTENERS ****************************

  protected class ButtonListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      if (button[0] == source) {
        isCancel = false;
        String s = getMessage();
        // Empty text shows a warning and returns before setVisible(false), so the window stays
        // open. Text made only of spaces has a length above zero and is accepted.
        if (s == null || s.length() <= 0) {
          HOptionDialog.showMessageDialog(dialog, 
              "Garmeto - Offline Message Warning", 
              "Invalid content. Please enter a valid offline message.");
          return;
        }
      } 
      else if (button[1] == source)
        isCancel = true;

      // Both buttons reach this line; only an accepted Submit leaves isCancel false.
      setVisible(false);
    }
  }

  private class PhotoLoadingThread implements Runnable {
    public void run() {
      // With the default title, a display name such as "Ann" gives the title "Garmeto - Send
      // Offline Message (Ann)".
      String name = DataBrowsingManager.getDisplayName(uid);
      setTitle(titleText + "(" + name + ")");

      ImageIcon icon = GalleryManager.grabUserImage(uid);
      // If no picture comes back, the default thumbnail set in init stays in place.
      if (icon != null) {
        pic.setIcon(icon);
        pic.revalidate();
      }
    }
  }
}
