/*
 * Tests instant messaging between A, signed in on this JVM's frame, and B, whose client is
 * simulated by raw traffic. That traffic is server requests sent with B's session id, a TLS line
 * stream on 13132 read through streamB, IM posts to 13135, and UDP events to 13133. start() opens
 * those ports through Relay.start() and signs A in. The tests share sidB, gid and streamB and run
 * in declared order: A offers a chat that B joins, they chat and A closes it; B then starts one;
 * the history editor is checked; last, sign-out on either side ends an open chat.
 */
package garmeto.client;

import static garmeto.client.Members.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaPeerGroup;
import garmeto.arch.net.UDPConnection;
import garmeto.client.widget.MessageDisplayPane;
import garmeto.client.widget.MessageEntryBox;
import garmeto.client.widget.dialog.IMHistoryEditor;
import garmeto.client.widget.factory.SystemTrayFactory;
import garmeto.client.widget.frame.HIMWindow;
import garmeto.server.Relay;
import garmeto.server.StandIn;
import garmeto.util.ByteVector;
import garmeto.util.DataIOHandler;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Timestamp;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.w3c.dom.Document;

/**
 * The instant messaging jobs through the stand-in's relay. This JVM's client is talker01; talker02
 * is driven with the traffic its own client would send: the client's requests with
 * talker02's session id, PeerListener's lines on 13132, MessageEntryBox's IM post on
 * 13135 and PeerEventManager's datagrams on 13133.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InstantMessagingTest
{
    private static final String A = "talker01", B = "talker02";

    /**
     * sidB is replaced on each signInB and gid on each new chat; streamB belongs only to the
     * latest join.
     */
    private static String sidB, gid;

    private static BufferedReader streamB;

    @BeforeAll
    static void start() throws Exception
    {
        Members.register(A, B);
        assertTrue(Relay.start(), "IM ports taken");

        Members.signInOnFrame(A, Members.PASSWORD);
        await(() -> SessionManager.getSID() != null);
    }

    // the other user's side, as its client would send it

    private static String request(String xml)
    {
        ByteVector v = new ByteVector(1);
        v.setInstruction(xml.getBytes());

        return ClientAdapter.instructionRequest(v, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
    }

    private static String asB(DOMTag tag)
    {
        // Swaps this client's session id in the serialized tag for B's, so the server takes the
        // request as coming from B.
        return request(tag.toString().replace(SessionManager.getSID(), sidB));
    }

    private static void signOutB()
    {
        asB(new DOMTag("http://www.vendor.example", "logout", "garmeto.server.instruction.Registrar", false, 0, true));
    }

    private static void signInB()
    {
        // Ends B's previous session first, so B never holds two sessions at once.
        if (sidB != null)
            signOutB();

        sidB = Members.signInElsewhere(B);
    }

    private static Document joinB(String group) throws Exception
    {
        // The join writes the group id and B's id on separate lines, and the first line the relay
        // sends back is parsed. The 20 second read timeout makes a missing line fail readB instead
        // of hanging the test.
        SSLSocket socket = (SSLSocket)SSLSocketFactory.getDefault().createSocket(ClientConstant.IM_SERVER, 13132);
        socket.setSoTimeout(20000);
        Writer out = new OutputStreamWriter(socket.getOutputStream());
        out.write(group+"\n"+B+"\n");
        out.flush();
        streamB = new BufferedReader(new InputStreamReader(socket.getInputStream()));

        return readB();
    }

    private static Document readB() throws Exception
    {
        return DOMTag.parse(streamB.readLine(), false);
    }

    private static boolean postB(String text)
    {
        StringBuilder codes = new StringBuilder();

        // Each character is sent as its decimal code, separated by colons, so "Hi" becomes
        // "72:105"; order 2 checks A's post in the same form.
        for (char c : text.toCharArray())
            codes.append(codes.length() > 0 ? ":" : "").append((int)c);

        DOMTag im = new DOMTag("http://www.chatter.example", "IM");
        im.appendTag("uid", String.class.getName(), B);
        im.appendTag("gid", String.class.getName(), gid);
        im.appendTag("message", String.class.getName(), codes.toString());
        im.appendTag("emoticons", String.class.getName(), "1");
        ByteVector v = new ByteVector(1);
        v.setInstruction(im.toString().getBytes());

        return ClientAdapter.booleanRequest(v, ClientConstant.IM_SERVER, 13135);
    }

    private static void eventB(int event, String details)
    {
        UDPConnection udp = new UDPConnection(ClientConstant.IM_SERVER, 13133, false);
        assertTrue(udp.init());
        // The datagram joins with colons the group id, B's id, the text "Bob: B", the event number
        // and its details; order 2 sees "Bob: B is writing..." after event 2 with "true".
        assertTrue(udp.send((gid+":"+B+":Bob: B:"+event+":"+details).getBytes()));
        udp.cleanup();
    }

    // this client's user's side, what its user sees

    private static String startChat() throws Exception
    {
        signInB();
        // A offers the chat, and the relay stores one entry under B's directory in PEER_GROUP_DIR,
        // named by the group id. The wait demands exactly one entry, so an earlier offer left
        // there would stall it. B then joins, and the message of B's first line is returned.
        InboxManager.sendMessage(B, ClientFrame.getFrame());
        File offers = new File(ServerConstant.PEER_GROUP_DIR, B);
        await(() -> offers.list() != null && offers.list().length == 1);
        gid = offers.list()[0];

        return value(joinB(gid), "message");
    }

    private static HIMWindow window()
    {
        HIMWindow last = null;

        // Keeps the last showing IM window in the window list; null when none shows.
        for (Window w : Window.getWindows())
            if (w instanceof HIMWindow && w.isShowing())
                last = (HIMWindow)w;

        return last;
    }

    private static String shown()
    {
        HIMWindow w = window();

        return (w == null) ? "" : StandIn.find(w, MessageDisplayPane.class).getText();
    }

    private static boolean ended()
    {
        // A disabled entry box marks the chat as ended; this throws if no IM window shows.
        return !StandIn.find(window(), MessageEntryBox.class).isEnabled();
    }

    private static void close() throws Exception
    {
        Window w = window();
        // Sends WINDOW_CLOSING, as the title bar's close button does.
        SwingUtilities.invokeAndWait(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
    }

    private static String value(Document d, String tag)
    {
        return TagExtractor.extractTagValue(d, tag);
    }

    @Test
    @Order(1)
    void startChatWithOnlineContactOnly() throws Exception
    {
        // B is not signed in yet, so A is offered an offline message instead. That dialog blocks
        // the calling thread, so the call runs on its own thread and the dialog is hidden to let
        // it return.
        Thread offline = new Thread(() -> InboxManager.sendMessage(B, ClientFrame.getFrame()));
        offline.start();
        await(() -> StandIn.dialogShown("Send Offline Message"));
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && ((Dialog)w).getTitle().contains("Send Offline Message"))
                    w.setVisible(false);
        });
        offline.join(10000);

        assertEquals(A+" joined the conversation", startChat());
        await(() -> shown().contains(B+" joined the conversation"));
        // Joining writes a state file for the chat under the peers directory; closing removes it
        // in order 2.
        assertTrue(new File(FileConstant.STATE_DIR+"/peers/"+gid).isFile());

        // retitled, the window shows its new title in its title bar
        HIMWindow w = window();
        SwingUtilities.invokeAndWait(() -> w.setTitle("Chat with "+B));
        assertTrue(StandIn.find(w, JLabel.class, l -> ("Chat with "+B).equals(l.getText())) != null);
    }

    @Test
    @Order(2)
    void chatBothWaysUntilClosed() throws Exception
    {
        HIMWindow w = window();
        MessageEntryBox box = StandIn.find(w, MessageEntryBox.class);
        SwingUtilities.invokeAndWait(() -> {
            StandIn.find(box, JTextPane.class).setText("Hi :-) there");
            JButton send = StandIn.find(box, JButton.class);
            send.setEnabled(true);
            send.doClick();
        });
        Document d = readB();
        assertEquals(A, value(d, "uid"));
        // The emoticon ":-)" travels inside the message as 58:45:41, and the emoticons flag reads
        // "1".
        assertEquals("72:105:32:58:45:41:32:116:104:101:114:101", value(d, "message"));
        assertEquals("1", value(d, "emoticons"));

        // The accented letter goes out as its code, 233, and shows back as the same letter in A's
        // window.
        assertTrue(postB("Hello \u00e9 :-D"));
        await(() -> shown().contains("Hello \u00e9 :-D"));
        // Event 2 with "true" shows B's typing status, and with "false" resets it to a single
        // space.
        eventB(2, "true");
        await(() -> box.getStatusText().equals("Bob: B is writing..."));
        eventB(2, "false");
        await(() -> box.getStatusText().equals(" "));
        // Event 4 is the nudge; A's window shows it as text.
        eventB(4, "null");
        await(() -> shown().contains("Giving you a nudge"));

        JLabel name = StandIn.find(w, JLabel.class, l -> B.equals(l.getText()));
        Icon before = name.getIcon();
        // B stores the state "Away" on the server. Event 12 then makes A's window change B's name
        // icon, which is compared by identity with the one before.
        DOMTag status = new DOMTag("http://www.sample-messenger.example", "updateUserStatus", "garmeto.server.instruction.Session", false, 1, true);
        status.appendTag("state", String.class.getName(), "Away");
        assertTrue(asB(status).contains("true"));
        eventB(12, "null");
        await(() -> name.getIcon() != before);

        // A's nudge reaches B's stream with type "4" and A's uid.
        PeerManager.nudge(ClientConstant.IM_SERVER, gid);
        d = readB();
        assertEquals("4", value(d, "type"));
        assertEquals(A, value(d, "uid"));

        // Closing sends B a "Good bye!" line whose end value is set, and it removes the chat's
        // state file.
        close();
        d = readB();
        assertEquals("Good bye!", value(d, "message"));
        assertTrue(!"Unknown".equals(value(d, "end")));
        await(() -> !new File(FileConstant.STATE_DIR+"/peers/"+gid).exists());
    }

    @Test
    @Order(3)
    void receiveChatAndSeeItsEnd() throws Exception
    {
        // the history editor, opened and closed before this chat, lists it when opened again (order 4)
        SwingUtilities.invokeAndWait(() -> {
            // The history editor is opened and hidden before this chat; order 4 opens it again and
            // expects the list to include this chat.
            IMFrame.manageHistory();
            Members.dialog("Garmeto - IM History Editor").setVisible(false);
        });
        signInB();
        // The hint is set to 0 so the check after the join sees the value this incoming chat sets.
        SystemTrayFactory.setHint(0);
        MetaPeerGroup group = new MetaPeerGroup();
        group.addCreatePeerGroupInstruction();
        group.addHint(A);
        // B creates the group with A as its hint, and the reply carries the new gid.
        gid = value(DOMTag.parse(asB(group.getXML())), "gid");

        assertEquals(A+" joined the conversation", value(joinB(gid), "message"));
        // the chat ends before its window shows the other user's picture: the event thread waits till then
        CountDownLatch held = new CountDownLatch(1);
        // The blocking task holds the event thread, so the chat ends before A's window finishes
        // showing B's picture. finally releases it even when an assertion fails, so later tests do
        // not hang.
        SwingUtilities.invokeLater(() -> {
            try
            {
                held.await();
            }
            catch (InterruptedException e)
            {
            }
        });

        try
        {
            await(() -> shown().contains(B+" joined the conversation"));
            assertEquals(6, SystemTrayFactory.getHint());

            // Event 6 with the current time ends the chat; B's stream reports the end and A's
            // window shows B leaving.
            eventB(6, new Timestamp(System.currentTimeMillis()).toString());
            assertEquals("The conversation has ended", value(readB(), "message"));
            await(() -> shown().contains(B+" has left the conversation"));
        }
        finally
        {
            held.countDown();
        }
        await(() -> ended());
        close();
    }

    @Test
    @Order(4)
    void historyHoldsTheChatAndCanBeRemoved() throws Exception
    {
        File dir = new File(IMHistoryEditor.IM_HISTORY_DIR);
        // The history directory holds a file for each earlier chat, at least the two from orders 2
        // and 3.
        int count = dir.list().length;
        assertTrue(count >= 2);
        SwingUtilities.invokeAndWait(() -> IMFrame.manageHistory());

        // A one-element array, because the lambda cannot assign a local variable.
        JList<?>[] list = new JList<?>[1];
        await(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && StandIn.find(w, JList.class) != null)
                    list[0] = StandIn.find(w, JList.class);
            return list[0] != null && list[0].getModel().getSize() == count;
        });

        boolean found = false;

        for (File f : dir.listFiles())
            found |= new String(DataIOHandler.read(f)).contains("Hi :-) there");

        assertTrue(found);
        SwingUtilities.invokeAndWait(() -> {
            list[0].setSelectedIndex(0);

            // Walks up from the list through its parents and clicks the first button with a
            // listener class named ButtonListener, with the first entry selected; return stops
            // after that one click, which removes one file.
            for (Component c = list[0]; c != null; c = c.getParent())
                for (JButton b : Members.all(c, JButton.class))
                    for (ActionListener l : b.getActionListeners())
                        if (l.getClass().getSimpleName().equals("ButtonListener"))
                        {
                            b.doClick();
                            return;
                        }
        });
        assertEquals(count-1, dir.list().length);
    }

    @Test
    @Order(5)
    void signOutEndsChatsOnBothSides() throws Exception
    {
        startChat();
        await(() -> window() != null && shown().contains(B+" joined the conversation"));
        // B's sign-out ends the chat: B's stream reports the end and A's window shows B leaving
        // and disables entry.
        signOutB();
        assertEquals("The conversation has ended", value(readB(), "message"));
        await(() -> shown().contains(B+" has left the conversation") && ended());
        close();

        startChat();
        await(() -> window() != null && shown().contains(B+" joined the conversation"));
        // A's sign-out sends B a line from A with an end value and disables A's entry box.
        Members.signOut();
        Document d = readB();
        assertEquals(A, value(d, "uid"));
        assertTrue(!"Unknown".equals(value(d, "end")));
        await(() -> ended());
    }
}
