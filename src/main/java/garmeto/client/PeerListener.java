/*
 * Runs one peer chat session on its own thread. run opens an SSL socket to the IM server on port
 * 13132, sends the gid and the logged-in uid, then reads lines and gathers them until they parse
 * as an XML document. Each parsed document goes to handleEvent, which opens the IMFrame on the
 * first valid message, sends typed events to their handlers, and otherwise shows chat text or
 * session info. The isStop flag ends the read loop when it is set by handleEvent, by end of stream
 * or by a connection error, and close then releases the dialog, the PeerManager entry and the
 * socket. setHost must be called before run, since it decides whether the wait dialog appears and
 * is passed to the new frame.
 */
package garmeto.client;

import garmeto.arch.core.ClientConstant;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.dialog.HDialog;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.w3c.dom.Document;

/**
 * <P>The standard peer listener. Handles the sending and receiving messages.</P>
 */

public class PeerListener implements Runnable {
  
  private String gid;
  private boolean isStop;
  private IMFrame imFrame;
  private SSLSocket socket;
  /**
   * Event codes compared with the "type" tag in handleEventType; START_IM_EVENT, END_IM_EVENT and
   * NUDGE_EVENT also tell IMFrame.setSessionInfo which kind of notice to show.
   */
  public static final int TYPING_EVENT = 2;
  public static final int NUDGE_EVENT = 4;
  public static final int END_IM_EVENT = 6;
  public static final int START_IM_EVENT = 8;
  public static final int NAME_EVENT = 10;
  public static final int STATUS_EVENT = 12;
  public static final int PICTURE_EVENT = 14;
  private boolean isHost;
  private BufferedReader ips = null;
  private BufferedWriter ops = null;
  
  /**
   * Created only when run starts as host, and disposed when the first valid peer message opens the
   * frame or when close runs.
   */
  private HDialog waitDialog;
  
  public PeerListener(String gid) {
    this.gid = gid;
  }
  
  /**
   * The disconnect target is the frame's host once a frame exists, and IM_SERVER if no peer
   * message ever arrived.
   */
  public void close() {
    
    if(waitDialog != null) {
      waitDialog.dispose();
    }
    
    if(imFrame != null) {
      PeerManager.disconnect(imFrame.getHost(), gid);
    }
    else {
      PeerManager.disconnect(ClientConstant.IM_SERVER, gid);
    }
    
    // Streams and socket are closed only while the socket is still open, and an IOException here
    // is ignored.
    if(socket != null && !socket.isClosed()) {
      try {
        ips.close();
        ops.close();
        socket.close();
      }
      catch(IOException ex) {
      }
    }
  }
  
  /**
   * Decodes a colon-separated list of character codes, so "72:105" becomes "Hi"; a piece that is
   * not a number throws NumberFormatException.
   */
  private String convertFromCharSet(String s) {
    String[] chars = s.split(":");
    StringBuffer buffer = new StringBuffer(chars.length);
    for(int i = 0; i < chars.length; i++) {
      int dunt = Integer.parseInt(chars[i]);
      buffer = buffer.append((char) dunt);
    }
    return buffer.toString();
  }

  /**
   * Listeners match by gid alone, and a null gid on either side never matches.
   */
  public boolean equals(Object object) {
    if(object instanceof PeerListener) {
      PeerListener listener = (PeerListener) object;
      if(gid == null || listener.gid == null) {
        return false;
      }
      int comparisonValue = gid.compareTo(listener.gid);
      if(comparisonValue != 0) {
        return false;
      }
      return true;
    }
    return false;
  }
  
  public String getGID() {
    return gid;
  }

  /**
   * Returns true when the session should end: either the first message carries no usable uid, or
   * the message has an "end" tag.
   */
  private boolean handleEvent(Document dom, String message) {
    
    String uid = TagExtractor.extractTagValue(dom, "uid");
    String end = TagExtractor.extractTagValue(dom, "end");
    String text = TagExtractor.extractTagValue(dom, "message");
    String name = DataBrowsingManager.getDisplayName(uid);
    boolean created = false;
    // Tag values that begin with "Unknown" are treated as absent throughout, so terminate is true
    // only when an "end" tag is present.
    boolean terminate = end.startsWith("Unknown") ? false : true;
 
    if(imFrame == null) {
      // Before any frame exists, a uid that is missing, "Unknown" or shorter than six characters
      // stops the listener without opening a window.
      if(uid == null || "Unknown".compareTo(uid) == 0 || uid.length() < 6) {
        isStop = true;
        return true;
      }
      else {
        if(waitDialog != null) {
          waitDialog.dispose();
        }
        imFrame = new IMFrame(uid, DataBrowsingManager.getUserStatus(uid), ClientConstant.IM_SERVER, gid);
        imFrame.setBounds(50, 50, 400, 480);
        imFrame.setHost(isHost);
        imFrame.setVisible(true);
        created = true;
        InteractivityManager.updateInteractivityLevel(uid);
      }
    }
    
    // With no "message" tag the document is a control event, and one that no handler accepts is
    // shown as its raw XML text.
    if(text.startsWith("Unknown")) { // Check if is event
      boolean handled = handleEventType(dom);
      if(!handled) {
        imFrame.appendText(name, message, null);
      }
    }
    else {
      String embedded = TagExtractor.extractTagValue(dom, "emoticons");
      if(!embedded.startsWith("Unknown")) {
        text = convertFromCharSet(text);
        imFrame.appendText(name, text, embedded);
      }
      else if(created) {
        imFrame.setSessionInfo(name, text, START_IM_EVENT);
      }
      else if(terminate) {
        imFrame.setSessionInfo(name, text, END_IM_EVENT);
      }
      else {
        text = convertFromCharSet(text);
        imFrame.appendText(name, text, null);
      }
      // Clears any typing indicator once a text message arrives.
      imFrame.setEventText(" ");
    }
    
    
    if(!terminate) {
      return false;
    }
    isStop = true;
    return true;
  }
  
  private boolean handleEventType(Document dom) {
    // Codes not listed here, including START_IM_EVENT and END_IM_EVENT, fall through to false.
    int type = TagExtractor.extractTagIntValue(dom, "type", null);
    if(type == TYPING_EVENT) {
      return handleTypingEvent(dom);
    }
    else if(type == NUDGE_EVENT) {
      return handleNudgeEvent(dom);
    }
    else if(type == NAME_EVENT) {
      return handleNameEvent(dom);
    }
    else if(type == STATUS_EVENT) {
      return handleStatusEvent(dom);
    }
    else if(type == PICTURE_EVENT) {
      return handlePictureEvent(dom);
    }
    return false;
  }

  private boolean handlePictureEvent(Document dom) {
    String gid = TagExtractor.extractTagValue(dom, "source");
    if(!gid.startsWith("Unknown")) {
      imFrame.updatePictureChange(gid);
      return true;
    }
    return false;
  }

  private boolean handleStatusEvent(Document dom) {
    String gid = TagExtractor.extractTagValue(dom, "source");
    if(!gid.startsWith("Unknown")) {
      imFrame.updateStatusChange(gid);
      return true;
    }
    return false;
  }

  private boolean handleNameEvent(Document dom) {
    String gid = TagExtractor.extractTagValue(dom, "source");
    if(!gid.startsWith("Unknown")) {
      imFrame.updateNameChange(gid);
      return true;
    }
    return false;
  }
  
  private boolean handleTypingEvent(Document dom) {
    String gid = TagExtractor.extractTagValue(dom, "source");
    String stop = TagExtractor.extractTagValue(dom, "clear");
    // A "source" tag wins over "clear", so a message carrying both shows the typing text.
    if(!gid.startsWith("Unknown")) {
      imFrame.setTypingEventText(gid);
      return true;
    }
    else if(!stop.startsWith("Unknown")) {
      imFrame.setEventText(" ");
      return true;
    }
    return false;
  }
  
  private boolean handleNudgeEvent(Document dom) {
    String gid = TagExtractor.extractTagValue(dom, "source");
    if(!gid.startsWith("Unknown")) {
      imFrame.setSessionInfo(gid, "Giving you a nudge", NUDGE_EVENT);
      imFrame.setEventText(gid);
      
      try {
        // Ten sideways offsets, 60 ms apart with a beep at each step, shake the window for about
        // 600 ms on this listener thread; the final offset is 0, which returns the frame to its
        // starting x.
        final int[] SHIFTS = {-20, 15, -10, 5, 0, -5, 10, -15, 20, 0};        
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Component component = imFrame.getFrame();
        ((Frame) component).toFront();
        Point point = component.getLocation();
        for(int i = 0; i < SHIFTS.length; i++) {
          component.setLocation(point.x + SHIFTS[i], point.y);
          Thread.sleep(60);
          toolkit.beep();
        }
      }
      catch(InterruptedException ex) {
      }
      
      return true;
    }
    return false;
  }

  /**
   * Also reports a frame the user has closed, and sets the flag so run stops on its next check.
   */
  public boolean isStop() {
    if((imFrame != null) && imFrame.isTerminated()) {
      isStop = true;
      return true;
    }
    return isStop;
  }

  public void run() {  
    
    if(isHost) {
      startWaitDialog();
    }
    
    // If the socket closes without the stop flag being set, this loop opens a fresh connection and
    // sends the handshake again.
    while(!isStop) {
      try {
        SocketFactory factory = SSLSocketFactory.getDefault();
        socket = (SSLSocket) factory.createSocket(ClientConstant.IM_SERVER, 13132);
        ops = sendInfo();
        ips = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        StringBuffer buffer = new StringBuffer(255);
        while(!socket.isClosed()) {
          String line = ips.readLine();
          if(line == null) {
            isStop = true;
            break;
          }
          // Empty lines are skipped and never added to the buffer.
          if((line != null) && (line.length() > 0)) {
            buffer = buffer.append(line);
            String message = buffer.toString();
            // When parse gives null, the text so far is kept with a newline and the next line is
            // added, so a message spread over several lines is handled once it is complete.
            Document dom = DOMTag.parse(message, false);
            if(dom != null) {
              if(handleEvent(dom, message)) {
                break;
              }
              else {
                // The buffer is reset only after a complete document has been handled.
                buffer = new StringBuffer(255);
              }
            }
            else {
              buffer = buffer.append("\n");
            }
          }
        }
      }
      catch(Exception ex) {
        HOptionDialog.showMessageDialog("Garmeto - IM Error", 
          "Unable to connect with instant messaging server.");
        isStop = true;
      }
    } 
    close();
    // setEnd is skipped when the user has already closed the frame.
    if((imFrame != null) && !imFrame.isTerminated()) {
      imFrame.setEnd();
    }      
  }
  
  /**
   * The handshake is the gid line, then the uid line, flushed at once; the same writer is kept as
   * ops.
   */
  private BufferedWriter sendInfo() throws IOException {
    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(socket.
        getOutputStream()));
    writer.write(gid);
    writer.newLine();
    String uid = HLoginPanel.getUID();
    writer.write(uid);
    writer.newLine();
    writer.flush();
    return writer;
  }

  public void setHost(boolean isHost) {
    this.isHost = isHost;
  }
  
  private void startWaitDialog() {    
    
    JFrame parent = ClientFrame.getFrame();    
    waitDialog = new HDialog(parent);
    waitDialog.setFocusableWindowState(false);
    if(isHost) {
      waitDialog.setTitle("Garmeto - Outgoing Instant Message");
    }
    else {
      waitDialog.setTitle("Garmeto - Incoming Instant Message");
    }
    waitDialog.setResizable(false);
    waitDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    Container container = waitDialog.getContentPane();
    container.setLayout(new BorderLayout());
    JLabel label = new JLabel("Please wait while the system connects you...");
    label.setHorizontalAlignment(JLabel.CENTER);
    label.setFont(DefaultTheme.DEFAULT_BOLD_MEDIUM_FONT);
    container.add(label, BorderLayout.CENTER);

    // Beside a visible main frame the dialog is placed 50 px left of it and 175 px below its top;
    // otherwise the 400 by 150 dialog is centred, so a 1920 by 1080 screen puts it at (760, 465).
    if(parent.isVisible()) {
      waitDialog.setBounds(parent.getX() - 50, parent.getY() + 175, 400, 150);
    }
    else {
      Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
      waitDialog.setBounds(size.width / 2 - 200, size.height / 2 - 75, 400, 150);
    }
    waitDialog.setVisible(true);
  }
  
}
