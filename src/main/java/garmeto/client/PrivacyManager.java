/*
 * Sends privacy requests to the server as DOMTag instructions addressed to
 * garmeto.server.instruction.Privacy: blocking or unblocking a uid, and setting or removing six
 * per-area locks. Each request serialises its tag into a ByteVector, goes to the default server
 * through ClientAdapter.booleanRequest, and a false reply becomes an error dialog. setupLocks is
 * the public entry for locks, and every private lock method delegates to invokeRemoteOperation
 * with its instruction name. updateLocalBlockList separately keeps the local block.state file.
 */
package garmeto.client;

import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.ServerConstant;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.util.ByteVector;
import garmeto.util.DataIOHandler;
import garmeto.util.xml.DOMTag;

import java.awt.Window;
import java.io.File;

/**
 * <P>Does client-related privacy related stuff.</P>
 */

public class PrivacyManager {
  
  /**
   * Holds colon-separated uids, newest first, with the total block count as the final field.
   */
  private static final String blockStateFile = FileConstant.STATE_DIR + 
    File.separator + "block.state";

  /**
   * Blocking one's own uid returns false before any dialog or request. With showDialog set, a
   * confirmation result of 2 returns false without contacting the server. A false server reply
   * shows a dialog and returns false. block.state is not touched here; updateLocalBlockList does
   * that.
   */
  public static boolean blockUser(Window window, String uid, boolean showDialog) {
    if(HLoginPanel.getUID().compareTo(uid) == 0) {
      return false;
    }
    if(showDialog) {
      String name = DataBrowsingManager.getDisplayName(uid);
      String title = "Garmeto - Block User (" + name + ")";
      String message = "<html>Do you really want to place <b>" + name + "</b> into your block list?</html>";
      int result = HOptionDialog.showConfirmationDialog(window, title, message, 0);
      if(result == 2) {
        return false;
      }
    }
    DOMTag tag = new DOMTag("http://www.messenger.example", "blockUser", 
        "garmeto.server.instruction.Privacy", false, 1, true);
    // The type argument is the uid's class name, java.lang.String, and the value is the uid
    // itself.
    tag.appendTag("uid", uid.getClass().getName(), uid);
    ByteVector bytes = new ByteVector(1);
    bytes.setInstruction(tag.toString().getBytes());
    boolean result = ClientAdapter.booleanRequest(bytes, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
    if(!result) {
      HOptionDialog.showMessageDialog("Garmeto - Block Error", 
          "Unable to block user " + uid + ". Perhaps user do not exist.");
      return false;
    }
    return true;
  }
  
  /**
   * Prepends uid and increments the trailing count. For example, a file holding "a:b:2" with uid
   * "c" splits into [a, b, 2] and is rewritten as "c:a:b:3". A uid already listed is added and
   * counted again, and a last field that is not an integer throws NumberFormatException to the
   * caller.
   */
  public static void updateLocalBlockList(String uid) throws Exception {
    String message = null;
    File file = new File(blockStateFile);
    if(file.exists()) {
      String text = DataIOHandler.read(file);
      String[] chunks = text.split(":");
      message = uid;
      for(int i = 0; i < chunks.length - 1; i++) {
        message = message + ":" + chunks[i];
      }
      int blocks = Integer.parseInt(chunks[chunks.length - 1]);
      blocks++;
      message = message + ":" + blocks;
    }
    else {
      // A new file starts the list with just this uid and a count of 1.
      file.createNewFile();
      message = uid + ":" + 1;
    }
    // The whole list is rewritten on every call, not appended.
    DataIOHandler.write(file, message.getBytes()); // Overwrite file
  }
  
  /**
   * Builds a tag with no child elements, so the instruction name alone selects the operation;
   * returns the server's boolean reply unchanged.
   */
  private boolean invokeRemoteOperation(String instruction) {
    DOMTag tag = new DOMTag("http://www.messenger.example", instruction, 
        "garmeto.server.instruction.Privacy", false, 0, true);
    ByteVector bytes = new ByteVector(1);
    bytes.setInstruction(tag.toString().getBytes());
    boolean result = ClientAdapter.booleanRequest(bytes, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
    return result;
  }
  
  private boolean removeProfileLock() {
    return invokeRemoteOperation("removeProfileLock");
  }
  
  private boolean removeTestimonialLock() {
    return invokeRemoteOperation("removeTestimonialLock");
  }
  
  private boolean removeContactsLock() {
    return invokeRemoteOperation("removeContactsLock");
  }
  
  private boolean removeGalleryLock() {
    return invokeRemoteOperation("removeGalleryLock");
  }
  
  private boolean removeInboxLock() {
    return invokeRemoteOperation("removeInboxLock");
  }
  
  private boolean removeSharedFolderLock() {
    return invokeRemoteOperation("removeSharedFolderLock");
  }
  
  private boolean setProfileLock() {
    return invokeRemoteOperation("setProfileLock");
  }
  
  private boolean setTestimonialLock() {
    return invokeRemoteOperation("setTestimonialLock");
  }
  
  private boolean setContactsLock() {
    return invokeRemoteOperation("setContactsLock");
  }
  
  private boolean setGalleryLock() {
    return invokeRemoteOperation("setGalleryLock");
  }
  
  private boolean setInboxLock() {
    return invokeRemoteOperation("setInboxLock");
  }
  
  private boolean setSharedFolderLock() {
    return invokeRemoteOperation("setSharedFolderLock");
  }
  
  /**
   * The array needs at least six entries: index 0 profile, 1 gallery, 2 testimonial, 3 contacts, 4
   * shared folder, 5 inbox. Note that gallery comes before testimonial here. A set or remove
   * request is sent for every area on each call, and a failure shows its own dialog without
   * stopping the remaining requests.
   */
  public static void setupLocks(boolean[] privacies) {
    PrivacyManager manager = new PrivacyManager();
    if(privacies[0]) {
      if(!manager.setProfileLock()) {
        HOptionDialog.showMessageDialog("Garmeto - Privacy Error", 
            "Unable to set the privacy policy for your profile.");
      }
    }
    else {
      if(!manager.removeProfileLock()) {
        HOptionDialog.showMessageDialog("Garmeto - Privacy Error", 
            "Unable to remove the privacy policy for your profile.");
      }
    }
    if(privacies[1]) {
      if(!manager.setGalleryLock()) {
        HOptionDialog.showMessageDialog("Garmeto - Privacy Error", 
            "Unable to set the privacy policy for your gallery.");
      }
    }
    else {
      if(!manager.removeGalleryLock()) {
        HOptionDialog.showMessageDialog("Garmeto - Privacy Error", 
            "Unable to remove the privacy policy for your gallery.");
      }
    }
    if(privacies[2]) {
      if(!manager.setTestimonialLock()) {
        HOptionDialog.showMessageDialog("Garmeto - Privacy Error", 
            "Unable to set the privacy policy for your testimonial.");
      }
    }
    else {
      if(!manager.removeTestimonialLock()) {
        HOptionDialog.showMessageDialog("Garmeto - Privacy Error", 
            "Unable to remove the privacy policy for your testimonial.");
      }
    }
    if(privacies[3]) {
      if(!manager.setContactsLock()) {
        HOptionDialog.showMessageDialog("Garmeto - Privacy Error", 
            "Unable to set the privacy policy for your contacts.");
      }
    }
    else {
      if(!manager.removeContactsLock()) {
        HOptionDialog.showMessageDialog("Garmeto - Privacy Error", 
            "Unable to remove the privacy policy for your contacts.");
      }
    }
    if(privacies[4]) {
      if(!manager.setSharedFolderLock()) {
        HOptionDialog.showMessageDialog("Garmeto - Privacy Error", 
            "Unable to set the privacy policy for your shared folder.");
      }
    }
    else {
      if(!manager.removeSharedFolderLock()) {
        HOptionDialog.showMessageDialog("Garmeto - Privacy Error", 
            "Unable to remove the privacy policy for your shared folder.");
      }
    }
    if(privacies[5]) {
      if(!manager.setInboxLock()) {
        HOptionDialog.showMessageDialog("Garmeto - Privacy Error", 
            "Unable to set the privacy policy for your inbox.");
      }
    }
    else {
      if(!manager.removeInboxLock()) {
        HOptionDialog.showMessageDialog("Garmeto - Privacy Error", 
            "Unable to remove the privacy policy for your inbox.");
      }
    }
  }

  /**
   * Unlike blockUser, there is no self check or confirmation dialog, and block.state is left
   * unchanged.
   */
  public static boolean unblockUser(String uid) {
    DOMTag tag = new DOMTag("http://www.messenger.example", "unblockUser", 
        "garmeto.server.instruction.Privacy", false, 1, true);
    tag.appendTag("uid", uid.getClass().getName(), uid);
    ByteVector bytes = new ByteVector(1);
    bytes.setInstruction(tag.toString().getBytes());
    boolean result = ClientAdapter.booleanRequest(bytes, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
    if(!result) {
      HOptionDialog.showMessageDialog("Garmeto - Unblock Error", 
        "Unable to unblock user " + uid + ". Perhaps user do not exist.");
      return false;
    }
    return true;
  }

}
