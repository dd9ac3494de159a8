/*
 * Tests contact management for three registered users on one client frame, switching the signed-in
 * user between ANN and BEN through the login panel so that each sign-in rebuilds the local contact
 * files from the server. A loopback mail sink started once in start() records every delivered mail
 * in mails, which the mail tests count and search. Tests run in declared order and build on each
 * other: order 1 sends ANN's request, order 3 has BEN decline and then accept, orders 4 to 6 use
 * the connected pair, and orders 7 and 8 set and edit blocks. Dialogs that StandIn's presser
 * submits are filled while the test holds the StandIn class lock.
 */
package garmeto.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaContact;
import garmeto.client.widget.HContactCell;
import garmeto.client.widget.HGroup;
import garmeto.client.widget.frame.HAlertWindow;
import garmeto.client.widget.panel.BrowseContactsPanel;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.client.widget.panel.HPrivacyPreferencePanel;
import garmeto.client.widget.panel.HServicePanel;
import garmeto.client.widget.panel.MyContactsPanel;
import garmeto.server.StandIn;
import garmeto.server.Store;
import garmeto.util.ByteVector;
import garmeto.util.FileOperation;
import garmeto.util.xml.DOMTag;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The contact jobs, presence, blocks and privacy locks with two users, ann and ben,
 * who sign in in turn on this one client (a change of user wipes the local state,
 * so each sign-in restores from the stand-in server, as on another computer); a
 * third, cathy, is only blocked.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ContactsTest
{
    private static final String ANN = "annie02", BEN = "benny02", CAT = "cathy02";

    /**
     * Synchronized because the sink thread adds while the test thread reads. Each entry is one
     * mail's command lines followed by its data lines, each ended by '\n'.
     */
    private static final List<String> mails = Collections.synchronizedList(new ArrayList<String>());

    @BeforeAll
    static void start() throws Exception
    {
        Members.register(ANN, BEN, CAT);
        smtpSink();
    }

    /**
     * A mail server on loopback that keeps each mail's commands and data in mails.
     * Like a strict server, it takes only CR LF as a line's end, and drops the dot
     * that the sender puts before a data line starting with one.
     */
    private static void smtpSink() throws Exception
    {
        // Port 0 lets the system pick a free port. The chosen host and port are written into
        // ServerConstant so that outgoing mail comes here; 5 is the accept backlog.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        ServerConstant.SMTP_SERVER = server.getInetAddress().getHostAddress();
        ServerConstant.SMTP_PORT = server.getLocalPort();

        // Serves one connection at a time. Any exception, including one from a broken connection,
        // returns and ends the thread for good, so later mails would go unanswered.
        Thread t = new Thread(() -> {
            while (true)
            {
                try (Socket s = server.accept())
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    StringBuilder mail = new StringBuilder();
                    out.println("220 sink");

                    // Each line but DATA is recorded and answered "250 ok". QUIT or the end of the
                    // stream leaves the loop and is answered "221 bye"; QUIT itself is not
                    // recorded.
                    for (String line; (line = line(in)) != null && !line.equals("QUIT");)
                    {
                        mail.append(line).append('\n');

                        if (line.equals("DATA"))
                        {
                            out.println("354 go on");

                            // Data lines run until a lone "." and one leading dot is removed from
                            // each, so a sent ".." becomes "." and "...." becomes "...". The mail
                            // is added only when its DATA section ends, so a connection without
                            // DATA adds nothing.
                            for (String data; (data = line(in)) != null && !data.equals(".");)
                                mail.append(data.startsWith(".") ? data.substring(1) : data).append('\n');

                            mails.add(mail.toString());
                        }

                        // Also answers the end of the data section, since the loop falls through
                        // here after it.
                        out.println("250 ok");
                    }

                    out.println("221 bye");
                }
                catch (Exception e)
                {
                    return;
                }
            }
        }, "smtp sink");
        // A daemon thread, so the blocking accept does not keep the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
    }

    /**
     * @return the next line up to CR LF, a bare LF kept in it
     */
    private static String line(BufferedReader in) throws IOException
    {
        StringBuilder sb = new StringBuilder();

        // Reads one char at a time, and a line ends only when LF follows CR; the CR is dropped and
        // the LF is never appended. For example, "a\nb\r\n" gives "a\nb". At the end of the stream
        // any partial line is discarded and null is returned.
        for (int c; (c = in.read()) != -1; sb.append((char)c))
            if (c == '\n' && sb.length() > 0 && sb.charAt(sb.length()-1) == '\r')
                return sb.substring(0, sb.length()-1);

        return null;
    }

    private static HContactCell cell(String uid)
    {
        // Searches the whole frame and returns the first cell with that uid, or null until the
        // contact list shows it.
        for (HContactCell c : Members.all(ClientFrame.getFrame(), HContactCell.class))
            if (uid.equals(c.getUID()))
                return c;

        return null;
    }

    private static HGroup group(String name)
    {
        for (HGroup g : Members.all(ClientFrame.getFrame(), HGroup.class))
            if (name.equals(g.toString()))
                return g;

        return null;
    }

    /**
     * Signs in as id on the login panel and opens the Contacts tab.
     */
    private static void signIn(String id) throws Exception
    {
        // Waits for a session id, the login panel's uid and the service panel. It then switches to
        // the tabs, selects tab 1, and waits for the "General" group as the sign that the list has
        // loaded.
        Members.signInOnFrame(id, Members.PASSWORD);
        Members.await(() -> SessionManager.getSID() != null && id.equals(HLoginPanel.getUID()) && StandIn.find(ClientFrame.getFrame(), HServicePanel.class) != null);
        SwingUtilities.invokeAndWait(() -> {
            HServicePanel service = StandIn.find(ClientFrame.getFrame(), HServicePanel.class);
            service.switchToTabs();
            service.getTab().setSelectedIndex(1);
        });
        Members.await(() -> group("General") != null);
    }

    /**
     * Signs out the session sid elsewhere: HLoginPanel's logout request, with that session id.
     */
    private static void signOutElsewhere(String sid)
    {
        // The logout tag is built with this client's own session id, which is then swapped
        // textually for sid. The request therefore signs out that other session while this client
        // stays signed in.
        DOMTag logout = new DOMTag("http://www.vendor.example", "logout", "garmeto.server.instruction.Registrar", false, 0, true);
        ByteVector bye = new ByteVector(2);
        bye.setInstruction(logout.toString().replace(SessionManager.getSID(), sid).getBytes());
        assertTrue(ClientAdapter.booleanRequest(bye, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT));
    }

    /**
     * @return the newest contact request item in uid's inbox on the server
     */
    private static String request(String uid)
    {
        // Takes the last request item in string order; list.get throws when the inbox holds no
        // request.
        String[] names = Store.dir(uid, "inbox").list((d, n) -> n.startsWith("request"));
        List<String> list = new ArrayList<String>(List.of(names));
        Collections.sort(list);

        return list.get(list.size()-1);
    }

    /**
     * Sends the e-mail of the contact cell's menu, filling the mail dialog before
     * StandIn's presser (which holds the StandIn class lock) submits it.
     */
    private static void email(String uid, String subject, String text) throws Exception
    {
        // The lock is held while sendEmail opens its dialog on another thread and the fields are
        // filled, so the presser cannot submit an empty form. Releasing the lock lets it submit,
        // and the wait for the dialog to close runs outside the lock.
        synchronized (StandIn.class)
        {
            Thread t = new Thread(() -> ContactsManager.sendEmail(uid));
            t.start();
            Members.await(() -> mailDialog() != null);
            SwingUtilities.invokeAndWait(() -> {
                Members.all(mailDialog(), JTextField.class).get(0).setText(subject);
                Members.all(mailDialog(), JTextArea.class).get(0).setText(text);
            });
        }

        Members.await(() -> mailDialog() == null);
    }

    private static Window mailDialog()
    {
        // Matches any showing dialog by its title prefix; returns null when none is open.
        for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof Dialog && ((Dialog)w).getTitle().startsWith("Garmeto - Send Email"))
                return w;

        return null;
    }

    /**
     * Chooses item of the group header's popup menu, as a right click does.
     */
    private static void groupMenu(HGroup g, String item) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            JLabel label = Members.all(g, JLabel.class).get(0);
            // A right-button press at (1,1) on the header's first label opens the popup, which
            // then heads the menu selection path. The popup is hidden before the matching item is
            // clicked, and every item whose text equals item is clicked.
            label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON3));
            JPopupMenu popup = (JPopupMenu)MenuSelectionManager.defaultManager().getSelectedPath()[0];
            popup.setVisible(false);

            for (MenuElement e : popup.getSubElements())
                if (item.equals(((JMenuItem)e).getText()))
                    ((JMenuItem)e).doClick();
        });
    }

    private static String summary(HGroup g)
    {
        // Finds the header label starting with " - ", for example " - 1/1" while BEN is online in
        // order 5 and " - 0/0" once he is removed; get throws if there is none.
        return Members.all(g, JLabel.class).stream().map(JLabel::getText).filter(t -> t != null && t.startsWith(" - ")).findFirst().get();
    }

    private static void rename(HGroup g, String name) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            // The group header holds a text field editor. Setting its text and posting the action
            // event commits the name, as Enter would.
            JTextField editor = (JTextField)List.of(g.getComponents()).stream().filter(c -> c instanceof JTextField).findFirst().get();
            editor.setText(name);
            editor.postActionEvent();
        });
    }

    @Test
    @Order(1)
    void addContactSendsARequestOnce() throws Exception
    {
        signIn(ANN);
        // no contacts yet: the profile card's Contacts page shows none, in public
        BrowseContactsPanel card = new BrowseContactsPanel();
        // init and then updateInfo(ANN) load ANN's card; the await matches both the contact count
        // and the "Public" label.
        card.init();
        card.updateInfo(ANN);
        Members.await(() -> Members.all(card, JLabel.class).stream().map(JLabel::getText).toList()
            .containsAll(List.of("<html><b>0</b> Contact(s)</html>", "Public")));

        // Adding oneself fails and shows a dialog, which StandIn records for dialogShown.
        assertFalse(ContactsManager.addContact(ANN, null, null, false, false, null));
        assertTrue(StandIn.dialogShown("cannot add yourself"));

        // A successful add writes a local contact file and leaves a request item naming ANN in
        // BEN's server inbox.
        assertTrue(ContactsManager.addContact(BEN, null, null, false, false, null));
        assertTrue(new File(FileConstant.CONTACTS_THEME_DIR, BEN).isFile());
        assertTrue(Store.read(new File(Store.dir(BEN, "inbox"), request(BEN))).contains("<uid>"+ANN+"</uid>"));
        Members.await(() -> MyContactsPanel.userExists(BEN));

        // The second add fails because BEN is already listed.
        assertFalse(ContactsManager.addContact(BEN, null, null, false, false, null));
        assertTrue(StandIn.dialogShown("is already in your contact list"));
    }

    @Test
    @Order(2)
    void mailOnlyReachesWhoKeepsTheSenderAsContact() throws Exception
    {
        // ben has not accepted ann yet
        email(BEN, "Hello", "Are you there?");
        // The refusal shows as a dialog and nothing reaches the sink.
        Members.await(() -> StandIn.dialogShown("might not have you in his/her contact list"));
        assertEquals(0, mails.size());
    }

    @Test
    @Order(3)
    void declineThenAccept() throws Exception
    {
        // Every switch of user signs out first, so the next signIn loads that user's contacts from
        // the server.
        Members.signOut();
        signIn(BEN);
        assertTrue(ContactsManager.declineResponse(ANN, request(BEN)));

        Members.signOut();
        signIn(ANN);
        // After the decline, ANN removes BEN and adds him again, which sends a fresh request item
        // to BEN's inbox.
        assertTrue(ContactsManager.removeContact(null, BEN, false), "what the decline took away is removed");
        // The pause gives the contact list time to drop BEN before it is checked.
        Thread.sleep(1000);
        assertFalse(MyContactsPanel.userExists(BEN), "the declined request left ann's list");
        assertTrue(ContactsManager.addContact(BEN, null, null, false, false, null));

        Members.signOut();
        signIn(BEN);
        // BEN accepts by passing the newest request item, the one from ANN's second add, as the
        // last argument; the acceptance is then noted in that same item.
        assertTrue(ContactsManager.addContact(ANN, null, null, false, false, request(BEN)));
        Members.await(() -> cell(ANN) != null && cell(ANN).isMessagingEnabled());
        assertTrue(Store.read(new File(Store.dir(BEN, "inbox"), request(BEN))).contains("Accepted"));
    }

    @Test
    @Order(4)
    void presenceShortMessageBookmarkAndMail() throws Exception
    {
        // ANN is signed out on this client, so BEN sees her offline.
        assertEquals("Offline", cell(ANN).getOnlineStatus());

        // ann signs in elsewhere: her login request, as ClientSecurityManager builds it
        String sid = Members.signInElsewhere(ANN);

        // BEN's view turns ANN's cell Online and pops up an alert window.
        Members.await(() -> "Online".equals(cell(ANN).getOnlineStatus()));
        Members.await(() -> List.of(Window.getWindows()).stream().anyMatch(w -> w instanceof HAlertWindow && w.isShowing()));

        // and signs out there
        signOutElsewhere(sid);
        Members.await(() -> "Offline".equals(cell(ANN).getOnlineStatus()));

        // The short message is left while ANN is offline; order 5 checks that she sees it.
        assertTrue(MessageManager.sendShortMessage(ANN, "See you at eight"));

        assertTrue(ContactsManager.addBookmark(null, ANN, false));
        assertTrue(new File(FileConstant.BOOKMARKS_THEME_DIR, ANN).isFile());

        // The text includes a line holding only "." and one starting with "...". The sink would
        // take a bare "." as the end and strip one leading dot, so the text arrives intact only if
        // the sender stuffs those lines. The recipient address is ANN's id at example.org.
        email(ANN, "Dinner", "<b>Eight</b> o'clock?\n.\n...or nine");
        Members.await(() -> mails.size() == 1);
        assertTrue(mails.get(0).contains("RCPT TO:<"+ANN+"@example.org>"), mails.get(0));
        assertTrue(mails.get(0).contains("Subject: Dinner") && mails.get(0).contains("<b>Eight</b> o'clock?\n.\n...or nine\n"), mails.get(0));
    }

    @Test
    @Order(5)
    void messageAndBookmarkReachTheOther() throws Exception
    {
        Members.signOut();
        signIn(ANN);
        // Back as ANN, the first text field of BEN's cell shows the short message from order 4.
        Members.await(() -> cell(BEN) != null && cell(BEN).isMessagingEnabled());
        Members.await(() -> "See you at eight".equals(Members.all(cell(BEN), JTextField.class).get(0).getText()));

        // BEN bookmarked ANN in order 4, so ANN's bookmark shows the "as well" dialog; it is then
        // removed and its local file is gone.
        assertTrue(ContactsManager.addBookmark(null, BEN, false));
        assertTrue(StandIn.dialogShown("has bookmarked you as well"));
        assertTrue(ContactsManager.removeBookmark(null, BEN, false));
        assertFalse(new File(FileConstant.BOOKMARKS_THEME_DIR, BEN).exists());

        // ben online elsewhere is counted in his group's header; removed, he is no more
        String sid = Members.signInElsewhere(BEN);
        // The header belongs to BEN's own group, looked up by the name his cell reports.
        HGroup group = group(cell(BEN).getGroup());
        Members.await(() -> " - 1/1".equals(summary(group)));
        // Removing BEN takes him out of both header counts while he is still online elsewhere.
        assertTrue(ContactsManager.removeContact(null, BEN, false));
        Members.await(() -> " - 0/0".equals(summary(group)));
        signOutElsewhere(sid);
        assertTrue(ContactsManager.addContact(BEN, null, null, false, false, null), "ben still keeps ann: both connect again");
        Members.await(() -> cell(BEN) != null && cell(BEN).isMessagingEnabled());
    }

    @Test
    @Order(6)
    void groupsComeBackOnRestoreAndDeleteRemoves() throws Exception
    {
        // "Create New Group" adds a group whose name starts with "New Group"; it is renamed
        // "Friends" and BEN is moved into it.
        groupMenu(group("General"), "Create New Group");
        Members.await(() -> Members.all(ClientFrame.getFrame(), HGroup.class).stream().anyMatch(g -> g.toString().startsWith("New Group")));
        HGroup created = Members.all(ClientFrame.getFrame(), HGroup.class).stream().filter(g -> g.toString().startsWith("New Group")).findFirst().get();
        rename(created, "Friends");
        assertTrue(ContactsManager.moveContact(BEN, "Friends", "None"));

        // "Rename Group" opens the editor again, and rename then commits "Pals".
        groupMenu(group("Friends"), "Rename Group");
        rename(group("Friends"), "Pals");

        // a new computer: the contacts come back from the server
        Members.signOut();
        // Once the local contact files are wiped, BEN's group on the next sign-in can come only
        // from the server.
        FileOperation.removeEntireDirectory(new File(FileConstant.CONTACTS_THEME_DIR));
        signIn(ANN);
        Members.await(() -> cell(BEN) != null && "Pals".equals(cell(BEN).getGroup()));
        assertEquals("Pals", new MetaContact(new File(FileConstant.CONTACTS_THEME_DIR, BEN)).getGroup());

        // Deleting the group drops BEN's local file and removes the server link from BEN to ANN.
        groupMenu(group("Pals"), "Delete Group");
        Members.await(() -> group("Pals") == null);
        assertFalse(new File(FileConstant.CONTACTS_THEME_DIR, BEN).exists());
        assertFalse(Store.isConnected(BEN, ANN));
    }

    @Test
    @Order(7)
    void locksAndBlocksKeepDataAndRequestsAway() throws Exception
    {
        // Local privacy settings file, read at the end of order 7 after ANN signs in again.
        File privacy = new File(FileConstant.STATE_DIR, "privacy.state");

        // Preferences -> Privacy -> Apply with profile and contacts ticked, then Block User
        PrivacyManager.setupLocks(new boolean[] {true, false, false, true, false, false});
        // ANN blocks BEN. With the contacts lock (the fourth flag) set, BEN then sees ANN's
        // contact list as private.
        assertTrue(PrivacyManager.blockUser(null, BEN, false));

        Members.signOut();
        signIn(BEN);
        // Signing in as BEN removes ANN's local state, and BEN has no settings of his own to
        // restore, so no file is left.
        assertFalse(privacy.exists(), "ben uploaded no privacy settings to restore");
        assertTrue(ContactsManager.downloadContacts(ANN).contains("<blocked>"), "ann's contact list shows as private");
        // BEN can remove ANN, but the block makes adding her again fail.
        assertTrue(ContactsManager.removeContact(null, ANN, false));
        assertFalse(ContactsManager.addContact(ANN, null, null, false, false, null), "ann has blocked ben");

        Members.signOut();
        signIn(ANN);
        // The six lock flags come back from the server as colon-joined text, in the order given to
        // setupLocks.
        assertEquals("true:false:false:true:false:false", new String(Files.readAllBytes(privacy.toPath())));
        assertTrue(PrivacyManager.unblockUser(BEN));
        Members.signOut();
    }

    @Test
    @Order(8)
    void blockListEditedBetweenAppliesIsAppliedAsShown() throws Exception
    {
        // Signs in without the frame's login flow; the preference panel is shown on its own.
        Members.signIn(ANN);
        HPrivacyPreferencePanel privacy = new HPrivacyPreferencePanel(null);
        Members.show(privacy);
        block(privacy, BEN);
        SwingUtilities.invokeAndWait(privacy::applyBlockPolicy);
        // Applying sends the one-entry list, so BEN is blocked on the server.
        assertTrue(Store.isBlocked(ANN, BEN));

        // Unblock ben, then Add cat and ben again: the next apply blocks both
        SwingUtilities.invokeAndWait(() -> {
            // Selecting the first entry and clicking the second button removes BEN from the
            // panel's list only; nothing reaches the server until the next apply.
            Members.find(privacy, JList.class).setSelectedIndex(0);
            Members.all(privacy, JButton.class).get(1).doClick();
        });
        block(privacy, CAT);
        block(privacy, BEN);
        // The second apply sends the list as now shown, CAT and BEN, so both are blocked.
        SwingUtilities.invokeAndWait(privacy::applyBlockPolicy);
        assertTrue(Store.isBlocked(ANN, CAT));
        assertTrue(Store.isBlocked(ANN, BEN));
    }

    /**
     * Adds uid to the panel's block list as the user does: Add, then the ID typed into
     * the dialog before StandIn's presser presses its Block button.
     */
    private static void block(HPrivacyPreferencePanel privacy, String uid) throws Exception
    {
        synchronized (StandIn.class)
        {
            // invokeLater is used because the Add click opens a modal dialog and would not return
            // until that closes. The held lock keeps the presser from pressing Block before the ID
            // has been typed.
            SwingUtilities.invokeLater(Members.all(privacy, JButton.class).get(0)::doClick);
            Members.await(() -> blockDialog() != null);
            SwingUtilities.invokeAndWait(() -> Members.find(blockDialog(), JTextField.class).setText(uid));
        }

        Members.await(() -> blockDialog() == null);
    }

    private static Window blockDialog()
    {
        // The block dialog is the showing modal dialog that contains a text field; null when none
        // is open.
        for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof Dialog && ((Dialog)w).isModal() && Members.find(w, JTextField.class) != null)
                return w;

        return null;
    }
}
