package garmeto.client.widget.dialog;

import garmeto.arch.core.FileConstant;
import garmeto.client.ContactsManager;
import garmeto.client.DataBrowsingManager;
import garmeto.client.GalleryManager;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.factory.SkinBorderFactory;
import garmeto.client.widget.panel.HItemsPanel;
import garmeto.client.widget.panel.HPhotoFrame;
import garmeto.util.SystemLogger;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class HMessageDisplayDialog extends HGenericDialog {

  private JTextArea      speech;
  private HPhotoFrame     photoFrame;
  private String uid;
  private String respond;

  private String titleText;
  private String ref;

  public HMessageDisplayDialog(String uid) {
    this.uid = uid;
    init();
  }

  public HMessageDisplayDialog(String uid, Frame parent) {
    super(parent);
    this.uid = uid;
    init();
  }
  
  public HMessageDisplayDialog(String uid, Dialog parent) {
    super(parent);
    this.uid = uid;
    init();
  }

  public HMessageDisplayDialog(String uid, String titleText) {
    this.uid = uid;
    this.titleText = titleText;
    init();
  }
  
  public HMessageDisplayDialog(String uid, Frame parent, String titleText) {
    super(parent);
    this.uid = uid;
    this.titleText = titleText;
    init();
  }
  
  public HMessageDisplayDialog(String uid, Dialog parent, String titleText) {
    super(parent);
    this.uid = uid;
    this.titleText = titleText;
    init();
  }

  public void createRequestType() {
	JPanel panel = new JPanel(new BorderLayout());
	panel.setOpaque(false);
	
	JLabel attributeLabel = new JLabel("<html><font size=\"2\" color=\"#333333\">User has requested you to add him/her " +
			"into your contact list.<br>You can choose to respond later by merely closing the dialog.</font></html>"); 
	attributeLabel.setOpaque(false);
	attributeLabel.setBorder(new EmptyBorder(10, 32, 0, 5));
	
	panel.add(attributeLabel, BorderLayout.NORTH);
	panel.add(initRequestButtons(), BorderLayout.SOUTH);
	dialog.getContentPane().add(panel, BorderLayout.SOUTH);
  }
  
  public void createNoticeType() {
	dialog.getContentPane().add(initNoticeButtons(), BorderLayout.SOUTH);
  }
  
  public void createReferralType(String uid) {
    dialog.getContentPane().add(initBrowseButtons(uid), BorderLayout.SOUTH);
  }
  
  public String getRespond() { return respond; }
  
  private void init() {
    if (titleText == null || titleText.length() <= 0)
      titleText = "Garmeto - Message From ";

    Container c = dialog.getContentPane();
    c.setLayout(new BorderLayout());

    JPanel holder = new JPanel(new BorderLayout());
    holder.setOpaque(false);
    holder.add(initDisplayFrame(), BorderLayout.WEST);
    holder.add(initDisplaySpeech(), BorderLayout.CENTER);
    holder.setBorder(new EmptyBorder(15, 10, 0, 10));
    c.add(holder, BorderLayout.NORTH);
    
    dialog.setGradientBackground(true);
    
    setTitle(titleText + "(Updating...)");
  }

  private JComponent initDisplaySpeech() {
    String[] bg = {FileConstant.BG_DIR + "bg_speechbox2_left.png", 
                   FileConstant.BG_DIR + "bg_speechbox2_center.png",
                   FileConstant.BG_DIR + "bg_speechbox2_right.png"};
    Dimension dim = new Dimension(10,100);
    
    JPanel space = SkinBorderFactory.createHorizontalBorder(bg[0], bg[1], bg[2], dim);

    JComponent c = (JComponent) space.getComponent(1);
    c.setLayout(new BorderLayout());

    speech = new JTextArea("No speech!");
    speech.setEditable(false);
    speech.setBorder(new EmptyBorder(0, 0, 0, 0));
    speech.setLineWrap(true);
    speech.setWrapStyleWord(true);
    speech.setOpaque(false);

    HScrollPane sp = new HScrollPane(speech);
    sp.setOpaque(false);
    sp.getViewport().setOpaque(false);
    sp.setBorder(new EmptyBorder(10, 0, 8, 0));

    c.add(sp, BorderLayout.CENTER);

    return space;
  }

  

  private JComponent initDisplayFrame() {
    JPanel space = new JPanel(new BorderLayout());
    space.setOpaque(false);

    photoFrame = new HPhotoFrame(FileConstant.MISC_DIR + "misc_default.jpg", false);
    photoFrame.setOpaque(false);
    space.add(photoFrame, BorderLayout.NORTH);

    return space;
  }

  private JComponent initRequestButtons() {
    JPanel box = new JPanel();
    box.setLayout(new BoxLayout(box, BoxLayout.X_AXIS));
    box.setOpaque(false);

    JButton accept = initButton(FileConstant.BUTTON_DIR + "btn_accept.png",
                                  FileConstant.BUTTON_DIR + "btn_accept_on.png",
                                  FileConstant.BUTTON_DIR + "btn_accept_dw.png");
    JButton decline = initButton(FileConstant.BUTTON_DIR + "btn_decline.png",
                                   FileConstant.BUTTON_DIR + "btn_decline_on.png",
                                   FileConstant.BUTTON_DIR + "btn_decline_dw.png");

    RequestButtonListener bl = new RequestButtonListener(accept, decline);
    accept.addActionListener(bl);
    decline.addActionListener(bl);

    box.add(Box.createHorizontalGlue());
    box.add(accept);
    box.add(decline);
    box.add(Box.createHorizontalGlue());

    box.setBorder(new EmptyBorder(15, 5, 10, 5));
    return box;
  }

  private JComponent initNoticeButtons() {
    JPanel box = new JPanel();
    box.setLayout(new BoxLayout(box, BoxLayout.X_AXIS));
    box.setOpaque(false);

    JButton close = initButton(FileConstant.BUTTON_DIR + "btn_close.png",
                                 FileConstant.BUTTON_DIR + "btn_close_on.png",
                                 FileConstant.BUTTON_DIR + "btn_close_dw.png");
    close.addActionListener(new NoticeButtonListener());

    box.add(Box.createHorizontalGlue());
    box.add(close);
    box.add(Box.createHorizontalGlue());

    box.setBorder(new EmptyBorder(15, 5, 10, 5));
    return box;
  }

  private JComponent initBrowseButtons(String uid) {
    JPanel box = new JPanel();
    box.setLayout(new BoxLayout(box, BoxLayout.X_AXIS));
    box.setOpaque(false);

    JButton browse = initButton(FileConstant.BUTTON_DIR + "btn_browse.png",
                                 FileConstant.BUTTON_DIR + "btn_browse_on.png",
                                 FileConstant.BUTTON_DIR + "btn_browse_dw.png");
    ReferralListener rl = new ReferralListener(uid);
    browse.addActionListener(rl);

    browse.addActionListener(new NoticeButtonListener());

    box.add(Box.createHorizontalGlue());
    box.add(browse);
    box.add(Box.createHorizontalGlue());

    box.setBorder(new EmptyBorder(10, 5, 10, 5));

    JPanel holderPanel = new JPanel(new BorderLayout());
    holderPanel.setOpaque(false);
    holderPanel.setBorder(new EmptyBorder(10, 5, 5, 5));
    
    JLabel label = new JLabel("To view the referred profile, click on \"Browse\".");
    label.setHorizontalAlignment(SwingConstants.CENTER);
    holderPanel.add(label, BorderLayout.NORTH);
    holderPanel.add(box, BorderLayout.SOUTH);

    return holderPanel;
  }
  
  // ************************* PUBLIC/GETTER SETTER METHOD ************************
  
  public void setReference(String ref) { this.ref = ref; }
  
  public void setSpeech(String text) {
    speech.setText(text);
  }

  @Override
  public void setVisible(boolean visible) {
    if (visible) {
      Thread t = new Thread(new PhotoLoadingThread());
      t.setPriority(Thread.MIN_PRIORITY);
      t.start();
    }
    super.setVisible(visible);
  }
  
  // *************************** INNER CLASS LISTENERS ****************************

  protected class RequestButtonListener implements ActionListener {

    private JButton accept;
    private JButton decline;

    protected RequestButtonListener(JButton accept, JButton decline) {
      this.accept = accept;
      this.decline = decline;
    }

    public void actionPerformed(ActionEvent e) {
      Object source = e.getSource();
      if (accept == source) {
        try {
          ContactsManager.addContact(uid, null, dialog, false, false, ref);
          respond = HItemsPanel.STATUS_TYPE[3]; // Accept status
        } catch (IOException ex) {
          SystemLogger.printException(ex);
        }
      }
      else if (decline == source) {
        if (!ContactsManager.declineResponse(uid, ref)) {
          String name = DataBrowsingManager.getDisplayName(uid);
          HOptionDialog.showMessageDialog(
              "Garmeto - Decline Notice Error",
              "<html>Unable to send <b>" + name + "</b> your intension to decline " +
              "his/her request.<br>He/She may already be in your contact list.</html>");
        }
        else
          respond = HItemsPanel.STATUS_TYPE[4]; // Decline status
      }
      setVisible(false);
    }
  }

  protected class NoticeButtonListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      setVisible(false);
    }
  }
  
  private class PhotoLoadingThread implements Runnable {
    public void run() {
      String name = DataBrowsingManager.getDisplayName(uid);
      setTitle(titleText + "(" + name + ")");
      
      String img = GalleryManager.grabUserImageName(uid);
      if (img != null && img.length() > 0) {
        try {
          photoFrame.setPhoto(img);
        } catch (Exception e) {
          photoFrame.setPhoto(FileConstant.MISC_DIR + "misc_default.jpg");
        }
      }
    }
  }
  
  protected class ReferralListener implements ActionListener {
    
    private String uid;
    
    protected ReferralListener(String uid) {
      this.uid = uid;
    }
    
    public void actionPerformed(ActionEvent e) {
      String name = DataBrowsingManager.getDisplayName(uid);
      DataBrowsingManager.displayProfile(dialog, uid, name);
    }
  }
}
