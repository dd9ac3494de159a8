/*
 * Manages instant-messaging peer groups from the client side. createPeerGroup and the two
 * getPeerAddress methods each wrap a MetaPeerGroup instruction in a ByteVector, send it to the
 * default server through ClientAdapter.instructionRequest, and read values out of the XML reply
 * with TagExtractor. Each group created here is recorded locally as an empty file named by its gid
 * in the peers state directory. removeServerPeerGroup deletes that file once the server confirms
 * removal, and removeAllPeerGroups walks those files to disconnect every recorded group.
 * disconnect and nudge send colon-separated text over UDP, and failures are reported through
 * dialogs and null or false returns.
 */
package garmeto.client;

import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaPeerGroup;
import garmeto.arch.net.UDPConnection;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.dialog.HReportDialog;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.client.widget.panel.HServicePanel;
import garmeto.util.ByteVector;
import garmeto.util.SystemLogger;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.io.File;
import java.sql.Timestamp;

import org.w3c.dom.Document;

/**
 * <P>Manages peer groups on the server and sends instant messaging session
 * control messages.</P>
 */

public class PeerManager {
  
  /**
   * Directory path ending in a separator, so appending a gid gives that group's marker file, while
   * new File(stateFile) gives the directory itself.
   */
  private static final String stateFile = FileConstant.STATE_DIR + 
    File.separator + "peers" + File.separator;
  
  /**
   * Returns the server-assigned gid, or null on an empty uid array, an empty reply or a reply
   * without a usable gid; every uid becomes a hint on one create instruction.
   */
  public static String createPeerGroup(String[] uids) {
    if((uids == null) || (uids.length <= 0)) {
      return null;
    }
    MetaPeerGroup metaPeer = new MetaPeerGroup();
    metaPeer.addCreatePeerGroupInstruction();
    for(int i = 0; i < uids.length; i++) {
      metaPeer.addHint(uids[i]);
    }
    ByteVector bytes = new ByteVector(1);
    bytes.setInstruction(metaPeer.getBytes());
    String result = ClientAdapter.instructionRequest(bytes, ClientConstant.DEFAULT_SERVER, 
        ServerConstant.DEFAULT_PORT);
    if((result != null) && (result.length() > 0)) {
      // A reply is parsed only if "gid" appears anywhere in it; otherwise a reply containing
      // "error" goes to the report dialog and any other text gets a generic message, while a null
      // or empty reply returns null with no dialog.
      if(result.indexOf("gid") != -1) {
        Document doc = DOMTag.parse(result);
        String gid = TagExtractor.extractTagValue(doc, "gid");
        if((gid != null) && (gid.length() > 0)) {
          // If creating the marker fails, the exception is only logged and the gid is still
          // returned, so removeAllPeerGroups will not see this group.
          File file = new File(stateFile + gid);
          try {
            if(!file.exists()) {
              // Creates the peers directory on first use so that createNewFile has a parent.
              file.getParentFile().mkdirs();
              file.createNewFile();
            }
          }
          catch(Exception ex) {
            SystemLogger.printException(ex);
          }
          return gid;
        }
        HOptionDialog.showMessageDialog("Garmeto - Peer Group Error", 
             "<html>Unable to create peer group on server.</html>");
      }
      else if(result.indexOf("error") != -1) {
        HReportDialog.reportResponse(result);
      }
      else {
        HOptionDialog.showMessageDialog("Garmeto - Peer Group Error", 
            "<html>Unable to retrieve the peer group on server.</html>");
      }
    }
    return null;
  }
  
  /**
   * Sends gid:uid:displayName:END_IM_EVENT:time to the given server, then removes the group on the
   * default server. An init failure returns before that removal, which leaves the marker file in
   * place; a failed send still proceeds to removal.
   */
  public static void disconnect(String server, String gid) {
    UDPConnection connection = new UDPConnection(server, 13133, false);
    if(!connection.init()) {
      HOptionDialog.showMessageDialog("Garmeto - IM Error", 
        "Unable to terminate the IM server session.");
      return;
    }
    // The text from Timestamp.toString itself contains colons, so this last field spans several
    // pieces if the message is split on every colon.
    String time = new Timestamp(System.currentTimeMillis()).toString();
    String uid = HLoginPanel.getUID();
    String displayName = HServicePanel.getDisplayName();
    String message = gid + ":" + uid + ":" + displayName + ":" + PeerListener.END_IM_EVENT + ":" + time;
    boolean result = connection.send(message.getBytes());
    if(!result) {
      HOptionDialog.showMessageDialog("Garmeto - IM Error", 
          "Unable to send terminating session message to the IM server.");
    }
    connection.cleanup();
    removeServerPeerGroup(gid);
  }
  
  /**
   * Returns the host at index 0 followed by the members in reply order. For example, a host and
   * two members give an array of length 3, and a host alone gives length 1. Returns null on an
   * empty gid or a reply without "host".
   */
  public static String[] getPeerAddress(String gid) {
    if((gid == null) || (gid.length() <= 0)) {
      return null;
    }
    MetaPeerGroup metaPeer = new MetaPeerGroup();
    metaPeer.addPeerAddressInstruction(gid);
    ByteVector bytes = new ByteVector(1);
    bytes.setInstruction(metaPeer.getBytes());
    String result = ClientAdapter.instructionRequest(bytes, ClientConstant.DEFAULT_SERVER, 
        ServerConstant.DEFAULT_PORT);
    if((result != null) && (result.length() > 0)) {
      if(result.indexOf("host") != -1) {
        Document doc = DOMTag.parse(result);
        String host = TagExtractor.extractTagValue(doc, "host");
        if((host != null) && (host.length() >= 0)) {
          String[] addresses = null;
          String[] members = TagExtractor.extractTagValues(doc, "member");
          if((members != null) && (members.length > 0)) {
            addresses = new String[members.length + 1];
            addresses[0] = host;
            for(int i = 0; i < members.length; i++) {
              addresses[i + 1] = members[i];
            }
          }
          else {
            addresses = new String[1];
            addresses[0] = host;
          }
          return addresses;
        }
        HOptionDialog.showMessageDialog("Garmeto - Peer Address Error", 
            "<html>Unable to retrieve address of host peer in group.</html>");
      }
      else {
        HOptionDialog.showMessageDialog("Garmeto - Peer Address Error", 
            "<html>Unable to retrieve any peer group addresses.</html>");
      }
    }
    return null;
  }
  
  /**
   * Asks for one member's address; both gid and uid must be non-empty, and the result is the text
   * of the reply's "address" tag.
   */
  public static String getPeerAddress(String gid, String uid) {
    if(((gid == null) || (gid.length() <= 0)) || (uid == null) || (uid.length() <= 0)) {
      return null;
    }
    MetaPeerGroup metaPeer = new MetaPeerGroup();
    metaPeer.addPeerAddressInstruction(gid, uid);
    ByteVector bytes = new ByteVector(1);
    bytes.setInstruction(metaPeer.getBytes());
    String result = ClientAdapter.instructionRequest(bytes, ClientConstant.DEFAULT_SERVER, 
        ServerConstant.DEFAULT_PORT);
    if((result != null) && (result.length() > 0)) {
      if(result.indexOf("address") != -1) {
        Document doc = DOMTag.parse(result);
        String address = TagExtractor.extractTagValue(doc, "address");
        if((address != null) && (address.length() >= 0)) {
          return address;
        }
        HOptionDialog.showMessageDialog("Garmeto - Peer Address Error", 
            "<html>Unable to retrieve address of peer in group.</html>");
      }
      else {
        HOptionDialog.showMessageDialog("Garmeto - Peer Address Error", 
            "<html>Unable to retrieve peer address.</html>");
      }
    }
    return null;
  }
  
  /**
   * Uses the same five-field layout as disconnect, but the last field is the literal "null"
   * because no time is sent; the group itself is left untouched.
   */
  public static void nudge(String server, String gid) {
    UDPConnection connection = new UDPConnection(server, 13133, false);
    if(!connection.init()) {
      HOptionDialog.showMessageDialog("Garmeto - IM Error", 
        "Unable to initialize nudge facilities.");
      return;
    }
    String uid = HLoginPanel.getUID();
    String displayName = HServicePanel.getDisplayName();
    String message = gid + ":" + uid + ":" + displayName + ":" + PeerListener.NUDGE_EVENT + ":null";
    boolean result = connection.send(message.getBytes());
    if(!result) {
      HOptionDialog.showMessageDialog("Garmeto - IM Error", 
          "Unable to send nudge event to the IM server.");
    }
    connection.cleanup();
  }
  
  /**
   * Deletes the local marker only when the server reports success, so after a failed removal the
   * file remains and a later removeAllPeerGroups tries that gid again.
   */
  private static boolean removeServerPeerGroup(String gid) {
    if((gid == null) || (gid.length() <= 0)) {
      return false;
    }
    MetaPeerGroup metaPeer = new MetaPeerGroup();
    metaPeer.addRemoveGroupInstruction(gid);
    ByteVector bytes = new ByteVector(1);
    bytes.setInstruction(metaPeer.getBytes());
    boolean result = ClientAdapter.booleanRequest(bytes, ClientConstant.DEFAULT_SERVER, 
        ServerConstant.DEFAULT_PORT);
    File file = new File(stateFile + gid);
    if(result && file.exists()) {
      file.delete();
    }
    return result;
  }
  
  /**
   * Each file name in the peers directory is taken as a gid and disconnected via the IM server; a
   * missing or empty directory does nothing.
   */
  public static void removeAllPeerGroups() {
    File file = new File(stateFile);
    if(file.exists()) {
      File[] files = file.listFiles();
      if((files != null) && (files.length > 0)) {
        for(int i = 0; i < files.length; i++) {
          disconnect(ClientConstant.IM_SERVER, files[i].getName());
        }
      }
    }
  }

}
