/*
 * Keeps a logged-in client session in step with the server by polling it on a Swing timer. Each
 * tick starts a background thread that sends a Session synchronize instruction carrying the user's
 * credentials and any queued persistent state files. The thread then reads the response for
 * contact statuses, peer addresses and session expiry. Changes in contact status become alert
 * strings in a queue, which a second, 5-second timer turns into sounds and popups. Static fields
 * hold the session id, the queue of states to upload, the files to delete after an upload and the
 * alert preferences, so other components can reach them without an instance. restoreServerStates
 * separately pulls missing local state from the server, asking the user for permission at most
 * once per step sequence.
 */
package garmeto.client;

import garmeto.ResourceLocater;
import garmeto.arch.core.CacheData;
import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.PersistentState;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaFile;
import garmeto.arch.metadata.MetaUser;
import garmeto.client.player.AudioPlayer;
import garmeto.client.widget.HAlertPopupWindow;
import garmeto.client.widget.HIconSelector;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.dialog.HReportDialog;
import garmeto.client.widget.panel.HAlertsPreferencePanel;
import garmeto.client.widget.panel.HGeneralPreferencePanel;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.client.widget.panel.HSoundsPreferencePanel;
import garmeto.client.widget.panel.MyContactsPanel;
import garmeto.client.widget.panel.MyGalleryPanel;
import garmeto.client.widget.panel.StartPanel;
import garmeto.util.ByteVector;
import garmeto.util.CacheOperation;
import garmeto.util.SystemLogger;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Timer;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SessionManager implements ActionListener
{
    /**
     * Repeating timer whose listener is this object. It fires actionPerformed every 10 seconds
     * after a 2-second initial delay, and is started and stopped by startSession and stopSession.
     */
    private Timer session;

    /**
     * Created on the first startSession and reused afterwards. It runs PopupAction every 5 seconds
     * to drain alertQueue.
     */
    private Timer popupTimer;

    /**
     * Static, so getSID works without an instance. Each constructed SessionManager overwrites it.
     */
    private static String sId;

    /**
     * Consecutive failed requests. Success and startSession reset it to 0, and the fourth failure
     * in a row forces a logout and relogin.
     */
    private int failedCount;

    /**
     * Maps contact name to last known status, holding only contacts that are not off-line. It is
     * null until startSession, and every access synchronizes on the table itself.
     */
    private Hashtable<String, String> contacts;

    /**
     * States waiting to go out with the next session request. Access is synchronized on this
     * vector because producers and the session thread run concurrently.
     */
    private static Vector<PersistentState> states = new Vector<PersistentState>();

    /**
     * Local synchronization files to delete once a server response succeeds. updateState fills it
     * and sessionUpdate empties it.
     */
    private static Vector<File> updated = new Vector<File>();

    /**
     * Directory prefix, ending in a separator, to which a MetaFile name is appended to locate its
     * synchronization file.
     */
    private static final String stateFile = FileConstant.STATE_DIR+File.separator+"synchronize"+File.separator;

    /**
     * Entries of the form name:newStatus:previousStatus written by updateData and consumed by
     * alertUpdate. The previous status is the text "null" when the contact was not tracked.
     */
    private Vector<String> alertQueue;

    /**
     * True until the first processed response of a session. That response only fills the contact
     * table and raises no alerts.
     */
    private boolean isInitial = true;

    private HLoginPanel lp;

    /**
     * Sentinel meaning the user has not yet been asked for restore permission.
     */
    private static final int neg = -777;

    /**
     * Shared by all restore steps. After the gallery step, each step asks only while this still
     * holds neg. A value of 0 lets downloads proceed, and 2 makes restoreServerStates log out.
     */
    private int restoreAns = SessionManager.neg;

    // variables for preferences
    private static int inactiveTimeOut = -1;

    /**
     * Session-thread runs counted since the mouse last moved or since the last timeout check. It
     * is compared against inactiveTimeOut, which is a count of runs, not seconds; a negative
     * timeout disables the check.
     */
    private int curTime = 0;

    /**
     * True while the client has switched itself to the inactive state. isInactive exposes it.
     */
    private static boolean isChanged;

    /**
     * Online state saved just before the automatic switch to inactive, so it can be restored when
     * the mouse moves.
     */
    private String current;

    /**
     * Pointer location at the last reset, used to detect whether the mouse moved.
     */
    private Point prevMousePoint;

    private static boolean isPopupAlert;

    private static String audioAlert;

    private static boolean isMute;

    /**
     * Set on a connection failure so that the next successful response restores the tray status
     * icon once.
     */
    private boolean isStatus;

    private Thread sessionThread;

    private String pwd;

    /**
     * Time in milliseconds when the last session thread was started.
     */
    private long prev;

    /**
     * The last ONLINE_STATE entry, used as the off-line label everywhere in this class.
     */
    private final String offLine = HIconSelector.ONLINE_STATE[HIconSelector.ONLINE_STATE.length-1];

    /**
     * States taken off the queue for the request in flight, kept so that a failed or rejected
     * request can put them back.
     */
    private Object[] sentStates;

    public SessionManager(String sId, HLoginPanel lp, String pwd)
    {
        this.lp = lp;
        this.pwd = pwd;
        // Interval of 10000 ms, with this object receiving the ticks.
        this.session = new Timer(10000, this);
        this.session.setRepeats(true);
        this.session.setInitialDelay(2000);

        SessionManager.sId = sId;

        // get the preferences from the previous session
        if (SessionManager.inactiveTimeOut < 0)
            SessionManager.inactiveTimeOut = HGeneralPreferencePanel.restoreInactiveTime();

        // Baseline for inactivity detection.
        this.prevMousePoint = MouseInfo.getPointerInfo().getLocation();

        SessionManager.isPopupAlert = HAlertsPreferencePanel.restoreAlertState(HAlertsPreferencePanel.CONTACT_ALERT_FILE);
        // The returned array holds the alert sound path first and a Boolean mute flag second; the
        // casts below depend on that layout.
        Object[] os = HSoundsPreferencePanel.restoreAudioState(1, FileConstant.AUDIO_DIR+File.separator+"contacts.state");
        SessionManager.audioAlert = (String)os[0];
        SessionManager.isMute = ((Boolean)os[1]).booleanValue();
    }

    /**
     *
     * <p>Garmeto adopts a message queue approach to conserve on communication</p>
     * <p>This queued fulfilment has a limited and stringent frequency. To allow</p>
     * <p>for near real-time feedbacks on user actions, persistent states or</p>
     * <p>states requiring synchronization can be appended to this state queue.</p>
     * <p>The persistent data shall be queued up in Vector sequentially.</p>
     *
     * @param state
     */
    public static void addPersistentState(PersistentState state)
    {
        // contains uses equals, so adding a state that is already queued does nothing and each
        // state is uploaded once per cycle.
        synchronized(SessionManager.states)
        {
            if (!SessionManager.states.contains(state))
                SessionManager.states.add(state);
        }
    }

    /**
     *
     * <p>Invoked when an action occurs.</p>
     * <p>Timer will generate an instruction containing the following request items.</p>
     *
     * @param event
     *
     * 1. BuddyList
     * 2. State info - personal profile maintenance, gallery maintenance (if necessary)
     *
     * Response contains all the contact information in the user's buddylist as well as outstanding
     * state information to be re-synchronized.
     */
    public void actionPerformed(ActionEvent event)
    {
        long curr = System.currentTimeMillis();
        long diff = curr-this.prev;

        // A new thread starts when none exists, the last one finished, or more than 20000 ms have
        // passed since the last start. Example: a request started at t=0 and still running is
        // skipped at the 10 s and 20 s ticks (diff not over 20000). At 30 s a second thread starts
        // beside it.
        if ((this.sessionThread == null) || (!this.sessionThread.isAlive()) || (diff > (60000/3)))
        {
            this.sessionThread = new Thread(new SessionThread());
            this.sessionThread.start();
            this.prev = curr;
        }
    }

    /**
     * Callers treat 0 as consent to download. restoreServerStates treats 2 as a reason to log out.
     */
    private int askUserPermission()
    {
        return(HOptionDialog.showConfirmationDialog(null,
                                "Garmeto - Continue Restoration?",
                                "<html>You are about to download your personal information onto this computer.<br>"
                                + "Proceeding with this operation will potentially compromise your personal<br>"
                                + "information. It is not advisable to proceed if this computer does not belong<br>"
                                + "to you.<br><center><b>Do you want to proceed with the download?</b></center></html>",
                                0));
    }

    /**
     * Processes at most the entries present on entry, removing each from the head. Only entries
     * whose previous status was off-line or untracked and whose new status is not off-line raise
     * an alert, and all other entries are discarded. Example: "alice:Online:null" becomes
     * previous=off-line and alerts, while "alice:Away:Online" is dropped.
     */
    private void alertUpdate()
    {
        synchronized(this.alertQueue)
        {
            int size = this.alertQueue.size();

            if (size > 0)
            {
                int alertCount = 0;
                // Concatenating null yields the text "null", which is what updateData writes when
                // a contact had no previous status.
                String nullKey = ""+null;
                for (int i=0;i<size;i++)
                {
                    String alert = this.alertQueue.remove(0);

                    if ((alert != null) && (alert.length() > 0))
                    {
                        String[] str = alert.split(":");

                        if (nullKey.compareTo(str[2]) == 0)
                            str[2] = this.offLine;

                        // only alert when the contact has just come on-line
                        if ((str[1].compareTo(this.offLine) != 0) && (str[2].compareTo(this.offLine) == 0))
                        {
                            // display a maximum of 4 alerts
                            if (alertCount >= 4)
                            {
                                // The fifth qualifying alert goes back to the head and the loop
                                // stops. It and the rest wait for the next 5-second tick.
                                this.alertQueue.insertElementAt(alert, 0);
                                break;
                            }

                            // The sound plays even when popups are disabled.
                            if (!SessionManager.isMute)
                                AudioPlayer.play(null, SessionManager.audioAlert);

                            // display the alert
                            if (SessionManager.isPopupAlert)
                                updateLocalContact(str[0], str[1], 150*(alertCount++));
                        }
                    }
                }
            }
        }
    }

    public void clearSID()
    {
        SessionManager.sId = null;
    }

    private void connectFailedAction()
    {
        this.isStatus = true;
        ClientFrame.setStatusText("Connection to server is broken");
        GarmetoClient.setStatusHint(2);

        // Pre-increment means the fourth consecutive failure (count 4 > 3) triggers the relogin.
        if (++failedCount > 3)
        {
           this.failedCount = 0; // reset for the next login session
           this.lp.logout();
           this.lp.relogin();
        }
    }

    public static String getSID()
    {
        return(sId);
    }

    public static boolean isInactive()
    {
        return(SessionManager.isChanged);
    }

    private void restoreGallery(RemoteDataManager manager)
    {
        // Local state is considered present only when both the gallery state file and the user's
        // gallery cache directory exist. In that case nothing is downloaded.
        File lfs = new File(FileConstant.STATE_DIR+File.separator+"mygallery.xml");
        File cacheLoc = new File(FileConstant.CACHE_DIR+File.separator+HLoginPanel.getUID()+File.separator+"gallery");

        if (lfs.exists() && cacheLoc.exists())
            MyGalleryPanel.setProceed(true);
        else
        if (manager.hasValidServerInformation("Gallery", "hasValidInformation"))
        {
            // Asks unconditionally because this is the first restore step, and its answer is
            // reused by the later steps. When the answer is 0 the gallery panel is not told to
            // proceed here.
            this.restoreAns = askUserPermission();

            if (this.restoreAns == 0)
                new GalleryManager().downloadGalleryImages();
            else
                MyGalleryPanel.setProceed(true);
        }
        else
            MyGalleryPanel.setProceed(true);
    }

    private void restoreSetting(RemoteDataManager manager)
    {
        File lfs   = new File(FileConstant.STATE_DIR+File.separator+"myprofile.xml");
        File lfs1  = new File(FileConstant.STATE_DIR+File.separator+"mygallery.xml");
        File lfs2  = new File(FileConstant.STATE_DIR+File.separator+"myalert.xml");
        File lfs3  = new File(FileConstant.STATE_DIR+File.separator+"shout.xml");

        // Restores if any one of the four state files is missing and the server reports state
        // information. The parent directory is created before the download writes into it.
        if ((!lfs.exists() || !lfs1.exists() || !lfs2.exists() || !lfs3.exists()) &&
            manager.hasValidServerInformation("StateTransfer", "hasValidInformation"))
        {
            if (this.restoreAns == SessionManager.neg)
                this.restoreAns = askUserPermission();

            if (this.restoreAns == 0)
            {
                lfs.getParentFile().mkdirs();
                manager.downloadUserInformation();
            }
        }
    }

    private void restoreTestimonial(RemoteDataManager manager)
    {
        File lfs = new File(FileConstant.STATE_DIR+File.separator+"testimonial");
        // list returns null when the directory does not exist, hence both checks. An existing but
        // empty directory also triggers a restore.
        String[] fs = lfs.list();

        if ((!lfs.exists() || (fs == null) || (fs.length <= 0)) &&
            manager.hasValidServerInformation("Testimonial", "hasValidInformation"))
        {
            if (this.restoreAns == SessionManager.neg)
                this.restoreAns = askUserPermission();

            if (this.restoreAns == 0)
            {
                lfs.mkdirs();
                manager.downloadTestimonial();
            }
        }
    }

    private void restoreContacts(RemoteDataManager manager)
    {
        File lfs = new File(FileConstant.STATE_DIR+File.separator+"contacts");
        String[] fs = lfs.list();

        if ((!lfs.exists() || (fs == null) || (fs.length <= 0)) &&
            manager.hasValidServerInformation("AddressBook", "hasValidInformation"))
        {
            if (this.restoreAns == SessionManager.neg)
                this.restoreAns = askUserPermission();

            if (this.restoreAns == 0)
            {
                lfs.mkdirs();
                manager.downloadContacts();
            }
        }
    }

    private void restoreBookmarks(RemoteDataManager manager)
    {
        File lfs = new File(FileConstant.STATE_DIR+File.separator+"bookmarks");
        String[] fs = lfs.list();

        // Bookmarks are checked through the AddressBook service with a bookmark-specific query,
        // not the general information query.
        if ((!lfs.exists() || (fs == null) || (fs.length <= 0)) &&
            manager.hasValidServerInformation("AddressBook", "hasValidBookmark"))
        {
            if (this.restoreAns == SessionManager.neg)
                this.restoreAns = askUserPermission();

            if (this.restoreAns == 0)
            {
                lfs.mkdirs();
                manager.downloadBookmarks();
            }
        }
    }

    private void restorePrivacySettings(RemoteDataManager manager)
    {
        File lfs = new File(FileConstant.STATE_DIR+File.separator+"privacy.state");

        if (!lfs.exists() &&
            manager.hasValidServerInformation("Privacy", "hasValidInformation"))
        {
            if (this.restoreAns == SessionManager.neg)
                this.restoreAns = askUserPermission();

            if (this.restoreAns == 0)
            {
                try
                {
                    lfs.getParentFile().mkdirs();
                    // An empty file is created first and then filled by the download. An
                    // IOException while creating it silently skips the download.
                    lfs.createNewFile();
                    manager.downloadPrivacySettings(lfs);
                }
                catch(IOException e)
                {
                    // do nothing for now
                }
            }
        }
    }

    /**
     *
     * <p>This method queries the server for the given state and pull them from the server</p>
     * <p>Restoration of the following states:</p>
     * <p>Profile, Gallery, Testimonial, Privacy, Contacts and Bookmarks</p>
     *
     * @return boolean
     */
    public boolean restoreServerStates()
    {
        RemoteDataManager manager = new RemoteDataManager();

        // Gallery runs first so that its question sets restoreAns for every following step. Each
        // step downloads only when its local data is missing and the server has some.
        this.restoreGallery(manager);
        this.restoreSetting(manager);
        this.restoreTestimonial(manager);
        this.restoreContacts(manager);
        this.restoreBookmarks(manager);
        this.restorePrivacySettings(manager);

        // Any step answered with 2 logs out, clears the login details and skips the Hiitchometer
        // download. Other answers still download those images and return true.
        if (this.restoreAns == 2)
        {
            this.lp.logout();
            this.lp.clearLoginDetails();

            return(false);
        }
        
        // download Hiitchometer images
        RemoteDataManager.downloadHiitchometer();

        return(true);
    }

    private void sessionUpdate()
    {
        // form the overall instruction header
        DOMTag header = new DOMTag("http://www.garmeto.com", "Session");

        // prepare the main session tag
        DOMTag start = new DOMTag("http://www.garmeto.com", "synchronize", "garmeto.server.instruction.Session", false,
                                  1, true);
        String uid = HLoginPanel.getUID();
        // The password is sent with every synchronize request. The three other user fields are
        // filled with placeholders.
        start.appendDocument(new MetaUser(uid, pwd, "Unknown", "Unknown", "Unknown").getXML());
        header.appendDocument(start);

        // profile update - size, comments, login-related info
        ByteVector inst = new ByteVector(10);
        // Cleared before updateState so that requeueStates covers only the states taken for this
        // request.
        this.sentStates = null;
        // Must run before setInstruction because it caches the state files into inst while
        // building the upload tag. It returns null when there is nothing to upload.
        DOMTag states = this.updateState(inst);

        if (states != null)
            header.appendDocument(states);

        // connect to the server
        inst.setInstruction(header.toString().getBytes());
        // A null or empty result is treated as a broken connection.
        String result = ClientAdapter.instructionRequest(inst, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);

        // check result
        if ((result != null) && (result.length() > 0))
        {
            this.failedCount = 0;

            if (this.isStatus)
            {
                GarmetoClient.setStatusIcon(HIconSelector.getCurrentState());
                this.isStatus = false;
            }

            // Errors and warnings are found by plain substring search of the response text.
            if ((result.indexOf("<error") == -1) && (result.indexOf("<warning") == -1))
            {
                // log-in is no longer valid
                if (result.indexOf("<expired") != -1)
                {
                    if (this.lp != null)
                    {
                        this.lp.logout();
                        this.lp.relogin();
                    }

                    return;
                }

                updateData(result);

                if (!SessionManager.updated.isEmpty())
                {
                    // delete synchronization files
                    Object[] os = SessionManager.updated.toArray();
                    for (int i=0;i<os.length;i++)
                    {
                        File f = (File)os[i];

                        if (f.exists() && !f.delete())
                            SystemLogger.printError(this.getClass().getName(),
                                                    "Unable to delete synchronization file="+f.getAbsolutePath());
                    }

                    SessionManager.updated.clear();
                }

                this.updateIM(result);
            }
            else
            {
                // The server rejected the request, so the states sent with it go back on the queue
                // before the report dialog is shown.
                this.requeueStates();
                HReportDialog.reportResponse(result);
            }
        }
        else
        {
            this.requeueStates();
            this.connectFailedAction();
        }
    }

    private void requeueStates()
    {
        Object[] objs = this.sentStates;
        this.sentStates = null;

        // addPersistentState drops any state that was re-queued in the meantime, so nothing is
        // duplicated.
        if (objs != null)
            for (int i=0;i<objs.length;i++)
                SessionManager.addPersistentState((PersistentState)objs[i]);
    }

    public static void setAudioAlert(String path, boolean isMute)
    {
        SessionManager.audioAlert = path;
        SessionManager.isMute = isMute;
    }

    public static void setPopupAlert(boolean isPopupAlert)
    {
        SessionManager.isPopupAlert = isPopupAlert;
    }

    public void startSession()
    {
        // Starting twice is refused so that only one timer cycle runs. Each new session gets a
        // fresh contact table and alert queue.
        if (!this.session.isRunning())
        {
            ClientFrame.setStatusText(HIconSelector.ONLINE_STATE[0]);

            this.failedCount = 0;
            this.contacts    = new Hashtable<String, String>(28);
            this.alertQueue  = new Vector<String>(20);

            this.session.start();

            ClientFrame.setStatusIcon(ResourceLocater.getImageIcon(FileConstant.ICON_DIR+HIconSelector.STATE_ICON_NAME[0]));

            if (this.popupTimer == null)
            {
                this.popupTimer = new Timer(5000, new PopupAction());
                this.popupTimer.setRepeats(true);
                this.popupTimer.setInitialDelay(2000);
            }

            this.popupTimer.start();
        }
        else
           SystemLogger.printWarning(this.getClass().getName()+".startSession()",
                                     "An exisiting session exists, no new session will be started.");
    }

    public void stopSession()
    {
        ClientFrame.setStatusText(this.offLine);

        // Stopping the timer does not stop a session thread already in flight, which is why the
        // shared collections are cleared under their locks.
        this.session.stop();

        if (this.contacts != null)
        {
            synchronized(this.contacts)
            {
                this.contacts.clear();
            }
        }

        if (this.popupTimer != null)
            this.popupTimer.stop();

        if (this.alertQueue != null)
        {
            synchronized(this.alertQueue)
            {
                this.alertQueue.clear();
            }
        }

        // Reset so that the next session's first response repopulates contacts without raising an
        // alert for every contact.
        this.isInitial = true;

        ClientFrame.setStatusIcon(ResourceLocater.getImageIcon(FileConstant.ICON_DIR+"icon_status_offline.png"));
        GarmetoClient.setStatusIcon(this.offLine);
    }

    public static void setInactiveTimeOut(int inActiveTimeOut)
    {
        SessionManager.inactiveTimeOut = inActiveTimeOut;
    }

    /**
     *
     * @param result
     *
     * This method handles a peer document returned from the server and manipulates the
     * list of shared IM addresses established between 2 buddy contacts.
     */
    private void updateIM(String result)
    {
        Document doc = DOMTag.parse(result);
        // Peer listeners are created only for peer values in this response. Listeners already
        // registered are filtered by PeerEventManager.add returning false.
        String[] peers = TagExtractor.extractTagValues(doc, "peer");

        if ((peers != null) && (peers.length > 0))
        {
            String currentState = HIconSelector.getCurrentState();

            // no peer listeners are started while the user is in the fourth on-line state
            if (HIconSelector.ONLINE_STATE[3].compareTo(currentState) != 0)
            {
                for (int i=0;i<peers.length;i++)
                {
                    PeerListener peerListener = new PeerListener(peers[i]);

                    if (PeerEventManager.add(peerListener))
                        new Thread(peerListener).start();
                }
            }
        }

        // Every pass closes and unregisters listeners that report they have stopped, whether or
        // not peers were returned.
        Object[] objs = PeerEventManager.toArray();

        if ((objs != null) && (objs.length > 0))
        {
            for (int i=0;i<objs.length;i++)
            {
                PeerListener peerListener = (PeerListener)objs[i];

                if (peerListener.isStop())
                {
                    peerListener.close();
                    PeerEventManager.remove(peerListener);
                }
            }
        }
    }

    /**
     *
     * <p>Analyzes the Document object stored in the parsers</p>
     * <p>Read in the most important information in the server response</p>
     * <p>Update the components with the information retrieved</p>
     *
     * @param result
     */
    private void updateData(String result)
    {
        Document doc = DOMTag.parse(result);
        NodeList list = null;

        // update the user's current state
        ClientFrame.setStatusText(HIconSelector.getCurrentState());
        // Reads the online count from the response's "online" tag for the start panel.
        StartPanel.setCounter(TagExtractor.extractTagIntValue(doc, "online", null));

        // check for contacts
        list = doc.getElementsByTagName("Contact");

        if (list != null)
        {
            for (int i=0;i<list.getLength();i++)
            {
                Node parent = list.item(i);

                if ((parent != null) && parent.hasChildNodes())
                {
                    NodeList children = parent.getChildNodes();

                    String personalMessage = null;
                    String nodeName = "Unknown";
                    String creation = null;
                    boolean isTransferable = false;
                    String nodeValue = null;

                    // The children named message, connected and changed carry metadata. Any other
                    // child is the contact itself: its tag name is the contact name and its text
                    // is the status. Example: a Contact holding
                    // <alice>Online</alice><message>hi</message> gives name alice, status Online
                    // and message hi. If several such children exist, the last one wins.
                    for (int j=0;j<children.getLength();j++)
                    {
                        Node child    = children.item(j);
                        String childName = child.getNodeName();

                        if ("message".compareTo(childName) == 0)
                            personalMessage = child.getTextContent();
                        else
                        if ("connected".compareTo(childName) == 0)
                           isTransferable = new Boolean(child.getTextContent()).booleanValue();
                        else
                        if ("changed".compareTo(childName) == 0)
                           creation = child.getTextContent();
                        else
                        {
                            // the contact's name is the tag name of the remaining child
                            nodeName  = childName;
                            nodeValue = child.getTextContent();
                        }
                    }

                    boolean isOffLine = (this.offLine.compareTo(nodeValue) == 0);

                    // the first time only - initial
                    if (this.isInitial)
                    {
                        // only insert contacts that are not yet present and not off-line
                        synchronized(this.contacts)
                        {
                            // On the first response, contacts are only recorded and displayed,
                            // with no alert queued.
                            if (!this.contacts.containsKey(nodeName) && !isOffLine)
                                this.contacts.put(nodeName, nodeValue);
                        }

                        MyContactsPanel.setContactStatus(nodeName, nodeValue, personalMessage, isTransferable, creation);
                    }
                    else
                    {
                        String current = null;
                        synchronized(this.contacts)
                        {
                            // The previous status is taken out and the new one stored only when
                            // the contact is not off-line, so the table never holds off-line
                            // contacts. A contact going off-line is removed and queues no alert.
                            current = this.contacts.remove(nodeName);

                            // off-line contacts are not kept in the Hashtable
                            if (!isOffLine)
                                this.contacts.put(nodeName, nodeValue);
                        }

                        if (!isOffLine)
                        {
                            synchronized(this.alertQueue)
                            {
                                // current is null for a contact that was off-line or unknown,
                                // which produces the "null" text that alertUpdate treats as
                                // off-line.
                                this.alertQueue.add(nodeName+":"+nodeValue+":"+current);
                            }
                        }

                        MyContactsPanel.setContactStatus(nodeName, nodeValue, personalMessage, isTransferable, creation);
                    }
                }
            }
        }

        // Cleared after the first parse so that later responses queue alerts.
        this.isInitial = false;
    }

    /**
     *
     * <p>Creates and displays a full-featured alert notification</p>
     * <br></br>
     *
     * @param from
     * @param msg
     * @param yCor
     */
    private void updateLocalContact(String from, String msg, int yCor)
    {
        HAlertPopupWindow alert = new HAlertPopupWindow(2, from, msg, 200);
        // Reducing the popup's screen height by yCor raises it, so stacked alerts do not overlap.
        alert.setScreenHeight(alert.getScreenHeight()-yCor);
    }

    private DOMTag updateState(CacheData inst)
    {
        DOMTag state = null;
        Object[] objs = null;

        // The queue is copied and emptied under its lock so that new states added during the
        // upload wait for the next cycle. The copy is kept in sentStates for requeueing.
        synchronized(SessionManager.states)
        {
            if (SessionManager.states.isEmpty())
                return(null);

            objs = SessionManager.states.toArray();
            SessionManager.states.clear();
            this.sentStates = objs;
        }

        int count = 0;
        state = new DOMTag("http://www.garmeto.com", "upload", "garmeto.server.instruction.StateTransfer", false, 0, true);

        CacheOperation cop = new CacheOperation();

        // store the file stores in the allocated space
        for (int i=0;i<objs.length;i++)
        {
            try
            {
                PersistentState ps = (PersistentState)objs[i];
                // The state is saved to disk before its file is read. A file of zero length, or
                // one that does not exist, is put back on the queue for the next cycle instead of
                // being sent.
                ps.saveState();

                String file = ps.getPersistentFile();

                File f = new File(file);

                if (f.length() <= 0)
                    SessionManager.addPersistentState(ps);
                else
                if (cop.cacheFile(file, inst))
                {
                    Timestamp time = new Timestamp(f.lastModified());
                    MetaFile mf = new MetaFile(file, time.toString(), "State data file", ""+f.length());
                    SessionManager.updated.add(new File(SessionManager.stateFile+mf.getName()));

                    DOMTag addHint = new DOMTag("http://www.garmeto.com", "addHint",
                            "garmeto.server.instruction.StateTransfer", false, 1, true);
                    addHint.appendDocument(mf.getXML());
                    state.appendDocument(addHint);

                    count++;
                }
            }
            catch(Exception e)
            {}
            // skip any errors that might have occurred for the moment
        }

        // Returns a tag only when at least one file was cached. The trailing setUploadReturn call
        // passes the string "false".
        if (count > 0)
        {
            DOMTag setUploadReturn = new DOMTag("http://www.garmeto.com", "setUploadReturn",
                            "garmeto.server.instruction.StateTransfer", false, 1, true);
            setUploadReturn.appendTag("Boolean", (String.class).getName(), "false");
            state.appendDocument(setUploadReturn);

            return(state);
        }

        return(null);
    }

    private class SessionThread implements Runnable
    {
        public void run()
        {
            // The server exchange runs first, and the inactivity check follows on every run.
            sessionUpdate();

            if (SessionManager.inactiveTimeOut >= 0)
            {
                Point curMousePoint = MouseInfo.getPointerInfo().getLocation();

                // Counting runs of roughly 10 s each, a timeout of 3 means three runs. If the
                // mouse is at the same point as at the last reset and the client is not already
                // inactive, the state is saved and switched to the configured inactive state. On
                // the run that reaches the timeout, only this check happens.
                if (++curTime >= SessionManager.inactiveTimeOut)
                {
                    // switch to the inactive state if the mouse has not moved
                    if (prevMousePoint.equals(curMousePoint) && !SessionManager.isChanged)
                    {
                        current = HIconSelector.getCurrentState();
                        HIconSelector.updateOnlineStatus(HGeneralPreferencePanel.restoreInactiveState());
                        SessionManager.isChanged = true;
                    }

                    prevMousePoint = MouseInfo.getPointerInfo().getLocation();
                    curTime = 0;
                }
                else
                if (!prevMousePoint.equals(curMousePoint))
                {
                    // Any mouse movement before the timeout restores the saved state if the client
                    // had gone inactive, then restarts the count.
                    if (SessionManager.isChanged)
                    {
                        HIconSelector.updateOnlineStatus(current);
                        SessionManager.isChanged = false;
                    }

                    prevMousePoint = MouseInfo.getPointerInfo().getLocation();
                    curTime = 0;
                }
            }
        }
    }

    private class PopupAction implements ActionListener
    {
        /**
         *
         * The Timer thread will be invoked every 5 seconds to check for the stacking count in
         * the alert queue the maximum alert at any point in time will be limited to 4.
         *
         *
         * @param arg0
         */
        public void actionPerformed(ActionEvent arg0)
        {
            // Runs on the Swing event thread because it is driven by a javax.swing.Timer, which is
            // where the popups are created.
            alertUpdate();
        }
    }
}
