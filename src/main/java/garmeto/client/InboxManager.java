/*
 * Handles the client side of the inbox. Each public method builds an instruction through MetaInbox
 * or a DOMTag, wraps it in a ByteVector or FileCache, and sends it to the default server and port
 * through ClientAdapter. Downloads are saved as files in the local inbox folder, and
 * downloadNewItems also lists that folder in its request. The send flows refuse the logged-in user
 * as recipient, collect text in a modal entry dialog, and then read the server's reply by
 * substring: "true" means success and "blocked" gets its own warning. After a successful message,
 * testimonial, referral, gift or upload, the recipient's record is refreshed through
 * InteractivityManager.updateInteractivityLevel.
 */
package garmeto.client;

import garmeto.arch.core.CacheData;
import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.Progression;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaInbox;
import garmeto.arch.metadata.MetaProfile;
import garmeto.client.widget.HIconSelector;
import garmeto.client.widget.dialog.HMessageEntryDialog;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.dialog.HReportDialog;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.util.ByteVector;
import garmeto.util.CacheOperation;
import garmeto.util.FileCache;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InboxManager 
{
    /**
     * inboxDir is the inbox folder under the state directory and receives downloaded files.
     * profileState is the saved profile that supplies the sender's gender for testimonials.
     * dateFormat stamps testimonials as two-digit day, two-digit month and four-digit year,
     * separated by dots.
     */
    private static final String inboxDir=FileConstant.STATE_DIR+File.separator+"inbox",
                                profileState=FileConstant.STATE_DIR+File.separator+"myprofile.xml",
                                dateFormat="dd.MM.yyyy";
    
    /**
     * Asks the server to synchronize the inbox and writes any returned file data into inboxDir.
     * Every failure ends silently, since nothing is returned.
     */
    public static void downloadItems()
    {
        MetaInbox mi=new MetaInbox();

        mi.addSynchronizeInstruction();

        ByteVector bv = new ByteVector(1);

        bv.setInstruction(mi.getBytes());

        ClientAdapter ca = new ClientAdapter(true);

        CacheData cd = null;

        // If init or send fails, the chain stops with cd still null, and the next check returns. A
        // null receive returns here. So ca.close is reached only with a non-empty payload.
        if(ca.init(ClientConstant.DEFAULT_SERVER,ServerConstant.DEFAULT_PORT) && ca.send(bv) &&
                (cd=ca.recieveRaw())==null)
            return ;

        if(cd==null || cd.getSize()<=0L)
            return ;

        ca.close();

        String sInstruction = cd.getInstruction();

        // Only replies whose instruction text contains a MetaFile element carry files to write;
        // other payloads are just cleaned up.
        if((sInstruction != null) && (sInstruction.length() > 0) && 
            (sInstruction.indexOf("<MetaFile") >= 0))
            RemoteDataManager.convertToFile(cd,inboxDir);

        cd.cleanup();
    }

    /**
     * Works like downloadItems, but sends a download instruction that lists the files already
     * held. It returns a status text for the user instead of nothing.
     */
    public static String downloadNewItems()
    {
        MetaInbox mi=new MetaInbox();

        mi.addDownloadInstruction();

        File f = new File(inboxDir);
        
        if(f.exists())
        {
            File list[]=f.listFiles();

            // listFiles can return null for a non-directory or an I/O error, hence the null check.
            // Each local file is added as a hint with its last-modified time in Timestamp.toString
            // form.
            if(list!=null && list.length>0)
                for(int i=0;i<list.length;i++)
                    mi.addHint(list[i], new Timestamp(list[i].lastModified()).toString(),"Inbox item file");
        }
        
        ByteVector bv = new ByteVector(1);

        bv.setInstruction(mi.getBytes());

        ClientAdapter ca = new ClientAdapter(true);

        CacheData cd = null;

        if(ca.init(ClientConstant.DEFAULT_SERVER,ServerConstant.DEFAULT_PORT) && ca.send(bv) &&
                (cd=ca.recieveRaw())==null)
            return "No new item found.";

        if(cd==null || cd.getSize()<=0L)
            return "No new item found.";

        ca.close();

        String sInstruction = cd.getInstruction();

        if((sInstruction != null) && (sInstruction.length() > 0) && 
            (sInstruction.indexOf("<MetaFile") >= 0))
            RemoteDataManager.convertToFile(cd,inboxDir);

        // A reply can carry both files and an information element. The element's text is returned
        // to the caller unless it is the literal "Unknown", in which case the generic no-items
        // text is returned.
        if((sInstruction != null) && (sInstruction.length() > 0) && (sInstruction.indexOf("<information") >= 0))
        {
            String message = TagExtractor.extractTagValue(DOMTag.parse(sInstruction),"information");
            if(message.compareTo("Unknown")!=0)
                return message;
        }

        cd.cleanup();

        return "No new item found.";
    }
    
    /**
     * Asks for confirmation, sends a remove request naming the item, and on success deletes the
     * local copy. It returns whether the server accepted the removal, even when the local delete
     * then fails.
     */
    public static boolean removeItem(Window w,String item)
    {
        // A dialog result of 2 aborts before any request is sent.
        if(HOptionDialog.showConfirmationDialog(w,"Garmeto - Remove Item","Are you sure you really want"+
                        " to remove this item?",0)==2)
            return false;
        
        DOMTag dt = new DOMTag("http://www.garmeto.com","remove","garmeto.server.instruction.Inbox",false,1,true);

        // The value's class name is passed along with it, so item must be non-null, or getClass
        // throws.
        dt.appendTag("item",item.getClass().getName(),item);

        ByteVector bv = new ByteVector(1);

        bv.setInstruction(dt.toString().getBytes());

        boolean b = ClientAdapter.booleanRequest(bv,ClientConstant.DEFAULT_SERVER,ServerConstant.DEFAULT_PORT);
        
        if(b)
        {
            // The path is built the same way as inboxDir, so item is treated as a file name inside
            // the inbox folder.
            String path=FileConstant.STATE_DIR+File.separator+"inbox"+File.separator+item;
            File f=new File(path);
            
            // A missing local copy is not reported; only an existing file that cannot be deleted
            // produces a message.
            if(f.exists() && f.delete()==false)
                HOptionDialog.showMessageDialog("Garmeto - Remove Item Error","Unable to remove local"+
                            " copy of <b>"+item+"</b> from your item list.");
        }
        else
            HOptionDialog.showMessageDialog("Garmeto - Remove Item Error","Unable to remove <b>"+item+
                            "</b> from your item list.");
        
        return b;
    }
    
    /**
     * Shows a modal entry dialog owned by w when w is a Frame or Dialog, and unowned otherwise. It
     * uses the given title, or the dialog's own default when title is null. It returns the entered
     * text, or null when the user cancels.
     */
    private static String openSendMessageDialog(String uid,Window w,String title)
    {
        HMessageEntryDialog amd = null;
        
        if(w!=null)
        {
            if(w instanceof Frame)
            {
                if(title!=null)
                    amd = new HMessageEntryDialog(uid,(Frame)w,title);
                else
                    amd = new HMessageEntryDialog(uid,(Frame)w);
            }
            else if(w instanceof Dialog)
            {
                if(title!=null)
                    amd = new HMessageEntryDialog(uid,(Dialog)w,title);
                else
                    amd = new HMessageEntryDialog(uid,(Dialog)w);
            }
            else
            {
                if(title!=null)
                    amd = new HMessageEntryDialog(uid,title);
                else
                    amd = new HMessageEntryDialog(uid);   
            }
        }
        else
        {
            if(title!=null)
                amd = new HMessageEntryDialog(uid,title);
            else
                amd = new HMessageEntryDialog(uid);
        }
        
        amd.setLocationRelativeToParent();
        amd.setSize(390,350);
        amd.setResizable(false);
        amd.setModal(true);
        // Because the dialog is modal, setVisible blocks until it is closed, so the cancel flag
        // and message below are read only after the user is done.
        amd.setVisible(true);
        
        if(amd.isCancel())
            return null;
        else
            return amd.getMessage();
    }
    
    /**
     * Uses the same owner selection as openSendMessageDialog, but with a fixed testimonial title
     * and prompt text.
     */
    private static String openWriteTestimonalDialog(String uid,Window w)
    {
        HMessageEntryDialog amd = null;
        
        if(w!=null)
        {
            if(w instanceof Frame)
                amd = new HMessageEntryDialog(uid,(Frame)w,"Garmeto - Write A Testimonial ");
            else if(w instanceof Dialog)
                amd = new HMessageEntryDialog(uid,(Dialog)w,"Garmeto - Write A Testimonial ");
            else
                amd = new HMessageEntryDialog(uid,"Garmeto - Write A Testimonial ");
        }
        else
            amd = new HMessageEntryDialog(uid,"Garmeto - Write A Testimonial ");
        
        amd.setMessageText("<html>Please enter your testimonial and click on submit when you are done.</html>");
        amd.setLocationRelativeToParent();
        amd.setSize(390,350);
        amd.setResizable(false);
        amd.setModal(true);
        amd.setVisible(true);
        
        if(amd.isCancel())
            return null;
        else
            return amd.getMessage();
    }
    
    /**
     * Sends a responseNotice instruction naming the responder and returns the server's boolean
     * answer. responder must be non-null, because its class name is taken.
     */
    public static boolean responseNotice(String responder)
    {
        DOMTag dt = new DOMTag("http://www.garmeto.com","responseNotice","garmeto.server.instruction."+
                "Inbox",false,1,true);
        
        dt.appendTag("reference",responder.getClass().getName(),responder);

        ByteVector bv = new ByteVector(1);

        bv.setInstruction(dt.toString().getBytes());
        
        return ClientAdapter.booleanRequest(bv,ClientConstant.DEFAULT_SERVER,ServerConstant.DEFAULT_PORT);
    }
    
    /**
     * Returns null without contacting the server when uid is null or empty. Callers report any
     * null result as an invalid user id.
     */
    private static String sendInboxMessage(String uid,String message)
    {
        //Validating user Id.
        if(uid==null || uid.length()<=0)
            return null;
        
        MetaInbox mi=new MetaInbox();
        
        mi.addMessageInstruction(uid,message);
        
        ByteVector bv = new ByteVector(1);
        
        bv.setInstruction(mi.getBytes());
        
        return ClientAdapter.instructionRequest(bv,ClientConstant.DEFAULT_SERVER,ServerConstant.DEFAULT_PORT);
    }
    
    /**
     * Both the recipient and referrer ids must be non-empty, or null is returned and nothing is
     * sent.
     */
    private static String sendReferral(String recipient,String message,String referrer)
    {
        //Validating recipient and referrer Id.
        if(recipient==null || recipient.length()<=0 || referrer==null || referrer.length()<=0)
            return null;
        
        MetaInbox mi=new MetaInbox();
        
        mi.addReferralInstruction(recipient,message,referrer);
        
        ByteVector bv = new ByteVector(1);
        
        bv.setInstruction(mi.getBytes());
        
        return ClientAdapter.instructionRequest(bv,ClientConstant.DEFAULT_SERVER,ServerConstant.DEFAULT_PORT);
    }
    
    /**
     * Refuses a testimonial for the logged-in user, collects the text, sends it and reports the
     * reply. A cancelled or empty dialog sends nothing. getUID must not be null here, since
     * compareTo is called on it.
     */
    public static void sendTestimonial(String uid,Window w)
    {
        if(HLoginPanel.getUID().compareTo(uid)==0)
        {
            HOptionDialog.showMessageDialog(w,"Garmeto - Send Testimonial Warning","You cannot write a testimonial"+
                                    " for yourself. Please select another user.");
            return;
        }
        
        String message=openWriteTestimonalDialog(uid,w);
        
        if(message==null || message.length()<=0)
            return;
        
        String sResponse=null;
        
        if((sResponse=sendTestimonial(uid,message))==null)
        {
            HOptionDialog.showMessageDialog(w,"Garmeto - Send Testimonial Error","Unable to send testimonial due to invalid user Id.");
            return;
        }

        // Success is any reply containing "true". Otherwise "blocked" selects the warning, and any
        // other reply gives the generic error.
        if(sResponse.indexOf("true")==-1)
        {
            if(sResponse.indexOf("blocked")!=-1)
                HOptionDialog.showMessageDialog(w,"Garmeto - Send Testimonial Warning","Sending of testimonial was blocked.");
            else
                HOptionDialog.showMessageDialog(w,"Garmeto - Send Testimonial Error","Unable to send testimonial.");
        }
        else
            InteractivityManager.updateInteractivityLevel(uid);
    }
    
    /**
     * Loads the sender's profile from profileState to supply the gender field, and formats the
     * current date with dateFormat for the instruction.
     */
    private static String sendTestimonial(String uid,String message)
    {
        //Validating user Id.
        if(uid==null || uid.length()<=0)
            return null;
        
        MetaProfile profile = new MetaProfile(new File(profileState));
        
        MetaInbox mi=new MetaInbox();
        
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        
        mi.addTestimonialInstruction(uid,message,profile.getGender(),sdf.format(new Date()));
        
        ByteVector bv = new ByteVector(2);
        
        bv.setInstruction(mi.getBytes());
        
        return ClientAdapter.instructionRequest(bv,ClientConstant.DEFAULT_SERVER,ServerConstant.DEFAULT_PORT);
    }
    
    /**
     * Chooses between an offline inbox message and a live peer session, based on the recipient's
     * status from DataBrowsingManager.
     */
    public static void sendMessage(String uid,Window w)
    {
        if(uid==null || uid.length()<=0)
        {
            HOptionDialog.showMessageDialog(w,"Garmeto - Messaging Error","<html>Selected user is invalid.</html>");
            return;
        }
        
        String status=DataBrowsingManager.getUserStatus(uid);
        
        // No status, or the last entry of ONLINE_STATE, routes to an offline message. This branch
        // runs before the self check below, and sendOfflineMessage repeats that check itself.
        if(status==null || status.length()<=0 || status.compareTo(
                HIconSelector.ONLINE_STATE[HIconSelector.ONLINE_STATE.length-1])==0)
        {
            sendOfflineMessage(uid,w);
            return;
        }
        else if(HLoginPanel.getUID().compareTo(uid)==0)
        {
            HOptionDialog.showMessageDialog(w,"Garmeto - Online Message Warning","You cannot message yourself. "+
                                    "Please select another user.");
            return;
        }
        else if(status.compareTo(HIconSelector.ONLINE_STATE[3])==0)
        {
            String displayName=DataBrowsingManager.getDisplayName(uid);
            int selection=HOptionDialog.showConfirmationDialog(w,"Garmeto - No Disturb Notice","<html>"+displayName+
                        " do not want to be disturbed at this moment.<br><br><b><center>Do you want to send an"+
                        " offline message instead?<center></b></html>",0);
            
            if(selection==0)
                sendOfflineMessage(uid,w);
            
            return;
        }
        
        // Any other status opens a live session. A peer group is created with the recipient as its
        // only member, and a null or empty group id ends here.
        String pid=PeerManager.createPeerGroup(new String[]{uid});
        
        if(pid==null || pid.length()<=0)
            return;
        
        PeerListener pl=new PeerListener(pid);
        
        // The listener is marked as host and started on its own thread only when PeerEventManager
        // accepts it, so an unregistered listener never runs.
        if(PeerEventManager.add(pl))
        {
            pl.setHost(true);
            new Thread(pl).start();
        }
    }
    
    /**
     * Follows the same steps as sendTestimonial, using the entry dialog's default title and an
     * inbox message instruction.
     */
    public static void sendOfflineMessage(String uid,Window w)
    {
        if(HLoginPanel.getUID().compareTo(uid)==0)
        {
            HOptionDialog.showMessageDialog(w,"Garmeto - Offline Message Warning","You cannot message yourself."+
                                    " Please select another user.");
            return;
        }
        
        String message=openSendMessageDialog(uid,w,null);
        
        if(message==null || message.length()<=0)
            return;
        
        String sResponse=null;
        
        if((sResponse=sendInboxMessage(uid,message))==null)
        {
            HOptionDialog.showMessageDialog(w,"Garmeto - Offline Message Error","Unable to send message due to invalid user Id.");
            return;
        }

        if(sResponse.indexOf("true")==-1)
        {
            if(sResponse.indexOf("blocked")!=-1)
                HOptionDialog.showMessageDialog(w,"Garmeto - Offline Message Warning","Sending of offline message was blocked.");
            else
                HOptionDialog.showMessageDialog(w,"Garmeto - Offline Message Error","Unable to send offline message.");
        }
        else
            InteractivityManager.updateInteractivityLevel(uid);
    }
    
    /**
     * Refers the user named by referral to recipient; the logged-in user may be neither of them.
     * On success, the recipient's interactivity is updated, not the referred user's.
     */
    public static void sendReferral(String recipient,Window w,String referral)
    {
        String uid=HLoginPanel.getUID();
        
        if(uid.compareTo(recipient)==0 || uid.compareTo(referral)==0)
        {
            HOptionDialog.showMessageDialog(w,"Garmeto - Referral Warning","You cannot refer yourself. "+
                                    "Please select another user.");
            return;
        }

        String message=openSendMessageDialog(recipient,w,"Garmeto - Send a Referral");

        if(message==null || message.length()<=0)
            return;

        String sResponse=null;

        if((sResponse=sendReferral(recipient,message,referral))==null)
        {
            HOptionDialog.showMessageDialog(w,"Garmeto - Send Referral Error","Unable to send referral due to invalid user Id.");
            return;
        }

        if(sResponse.indexOf("true")==-1)
        {
            if(sResponse.indexOf("blocked")!=-1)
                HOptionDialog.showMessageDialog(w,"Garmeto - Send Referral Warning","Sending of referral was blocked.");
            else
                HOptionDialog.showMessageDialog(w,"Garmeto - Send Referral Error","Unable to send referral.");
        }
        else
            InteractivityManager.updateInteractivityLevel(recipient);
    }
    
    /**
     * Sends a gift instruction with the fixed code "13" and returns true only for a reply
     * containing "true". A null or empty reply returns false without showing any dialog.
     */
    public static boolean sendFlower(Window w,String recipient,String item,String message)
    {
        if(HLoginPanel.getUID().compareTo(recipient)==0)
        {
            HOptionDialog.showMessageDialog(w,"Garmeto - Send Flower Warning","You cannot send flower to"+
                            " yourself. Please select another user.");
            return false;
        }
        
        MetaInbox mi = new MetaInbox();
        
        mi.addGiftInstruction(recipient,item,"13",message);
        
        ByteVector bv = new ByteVector(1);
        
        bv.setInstruction(mi.getBytes());
        
        String response = ClientAdapter.instructionRequest(bv,ClientConstant.DEFAULT_SERVER,ServerConstant.DEFAULT_PORT);
        
        if(response!=null && response.length()>0)
        {
            if(response.indexOf("true")!=-1)
            {
                InteractivityManager.updateInteractivityLevel(recipient);
                return true;
            }
            else if(response.indexOf("blocked")!=-1)
                HOptionDialog.showMessageDialog(w,"Garmeto - Send Flower Error","Sending of flower was blocked.");
            else
                HOptionDialog.showMessageDialog(w,"Garmeto - Send Flower Error","Unable to send the flower.");
        }
        
        return false;
    }
    
    /**
     * Uploads f for uid, reporting progress through pr. A missing file fails silently, while an
     * existing empty file gets a warning first.
     */
    public static boolean uploadFile(String uid,File f,Progression pr)
    {
        if(f==null || (f.exists()==false || f.length()<=0))
        {
            if(f!=null && f.exists()==true)
                HOptionDialog.showMessageDialog("Garmeto - File Upload Warning","You cannot upload empty file "+f.getAbsolutePath()+
								" to the remote server.");
            return false;
        }
        
        MetaInbox mi = new MetaInbox();
        
        mi.addUploadInstruction(uid);
        
        mi.addHint(f,new Timestamp(f.lastModified()).toString(),"Custom data file");
        
        // The file is staged through a FileCache under CACHE_DIR, which carries both the data and
        // the instruction. Every exit after this point calls fc.cleanup.
        FileCache fc = new FileCache(FileConstant.CACHE_DIR);
        CacheOperation co = new CacheOperation();
        
        if(!co.cacheFile(f.getAbsolutePath(),fc))
        {
            HOptionDialog.showMessageDialog("Garmeto - File Upload Error","Unable to upload file "+f.getAbsolutePath()+
								" to the remote server.");
            fc.cleanup();
            return false;
        }
        
        fc.setInstruction(mi.getBytes());
        
        String res = ClientAdapter.instructionRequest(fc,ClientConstant.DEFAULT_SERVER,ServerConstant.DEFAULT_PORT,pr);
        
        if(res!=null && res.length() > 0)
        {
            fc.cleanup();
            
            // The upload counts as successful only when the reply contains "Upload:". Any other
            // non-empty reply is shown through the report dialog and returns false.
            if(res.indexOf("Upload:")<0)
            {
                HReportDialog.reportResponse(res);
                return false;
            }
            else
            {
                InteractivityManager.updateInteractivityLevel(uid);
                return true;
            }
        }
        
        fc.cleanup();
        
        return false;
    }
}
