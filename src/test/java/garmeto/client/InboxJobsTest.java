/*
 * Runs the inbox, referral, flower, file and testimonial jobs between registered users in a fixed
 * @Order sequence, where each test depends on the stored state left by the tests before it. Sends
 * go through send, which wraps a MetaInbox instruction in a ByteVector and returns the server's
 * answer as a string; the tests treat an answer containing "true" as success. Results are checked
 * on the server-side store through items and read, and the receiving side is driven through
 * HItemsPanel, MyTestimonial and BrowseTestimonialPanel, with await polling until the asynchronous
 * UI or the store catches up.
 */
package garmeto.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import static garmeto.client.Members.await;
import static garmeto.client.Members.find;
import static garmeto.client.Members.register;
import static garmeto.client.Members.show;
import static garmeto.client.Members.signIn;

import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaInbox;
import garmeto.client.widget.HProgressBar;
import garmeto.client.widget.panel.BrowseTestimonialPanel;
import garmeto.client.widget.panel.HItemsPanel;
import garmeto.client.widget.panel.MyTestimonial;
import garmeto.server.StandIn;
import garmeto.server.Store;
import garmeto.util.ByteVector;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The inbox, referral and testimonial jobs between two users, ivan (sender) and judy, who
 * sign in in turn; sends are built with MetaInbox as InboxManager builds them
 * (its entry dialogs can't be typed into), the rest runs through the panels.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class InboxJobsTest
{
    /**
     * KATE receives nothing but must exist, because the referral test checks that a referral to an
     * unknown uid is refused.
     */
    static final String IVAN = "ivan001", JUDY = "judy001", KATE = "kate001";

    /**
     * 5000 bytes filled in start with i*31 cut to a byte, e.g. index 9 gives 279, stored as 23.
     * The pattern is not constant, so a chunk written at the wrong offset during upload or a
     * resumed download changes the bytes compared.
     */
    static final byte[] DATA = new byte[5000];

    @TempDir
    static Path dir;

    @BeforeAll
    static void start() throws Exception
    {
        register(IVAN, JUDY, KATE);

        for (int i=0;i<DATA.length;i++)
            DATA[i] = (byte)(i*31);
    }

    /**
     * Returns the server's raw answer; callers look for "true" in it and, for a blocked sender,
     * for "blocked".
     */
    static String send(MetaInbox mi)
    {
        ByteVector bv = new ByteVector(1);
        bv.setInstruction(mi.getBytes());

        return ClientAdapter.instructionRequest(bv, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
    }

    /**
     * @return uid's stored inbox items whose names start with kind
     */
    static File[] items(String uid, String kind)
    {
        // Keeps only the files whose names start with the kind, such as "message" or "gift".
        // Sorting makes indices 0 and 1 repeatable between calls, and the tests rely on index 0
        // being the earlier item of a kind.
        File[] all = Store.dir(uid, "inbox").listFiles((d, n) -> n.startsWith(kind));
        Arrays.sort(all);

        return all;
    }

    static String read(File f)
    {
        // A missing file reads as "", so an await over contains keeps polling instead of throwing.
        return f.isFile() ? Store.read(f) : "";
    }

    /**
     * Opens an items panel on the signed-in user's inbox and waits for its table.
     */
    static HItemsPanel itemsPanel(int rows) throws Exception
    {
        HItemsPanel panel = new HItemsPanel();
        show(panel);
        panel.init();
        // Waits until the table exists and shows the given number of rows, since the panel fills
        // its table after init returns.
        await(() -> find(panel, JTable.class) != null && find(panel, JTable.class).getRowCount() == rows);
        HItemsPanel.stopUpdate();

        return panel;
    }

    static void open(HItemsPanel panel, String title) throws Exception
    {
        Members.open(find(panel, JTable.class), 1, title);
    }

    @Test
    @Order(1)
    void offlineMessageIsDelivered() throws Exception
    {
        signIn(IVAN);
        MetaInbox mi = new MetaInbox();
        mi.addMessageInstruction(JUDY, "Hello Judy & all");
        assertTrue(send(mi).contains("true"));

        assertEquals(1, items(JUDY, "message").length);
        // The ampersand in the text is stored escaped as &amp;, and a new item starts as Unread.
        assertTrue(read(items(JUDY, "message")[0]).contains("<type>23</type><uid>ivan001</uid><message>Hello Judy &amp; all</message><status>Unread</status>"));
    }

    @Test
    @Order(2)
    void referUser() throws Exception
    {
        MetaInbox mi = new MetaInbox();
        mi.addReferralInstruction(JUDY, "Meet Kate", "nobody1");
        // The referred uid must be a registered user: "nobody1" is refused, while KATE is accepted
        // and stored in the referral element.
        assertFalse(send(mi).contains("true"));

        mi = new MetaInbox();
        mi.addReferralInstruction(JUDY, "Meet Kate", KATE);
        assertTrue(send(mi).contains("true"));
        assertTrue(read(items(JUDY, "referral")[0]).contains("<referral>kate001</referral>"));
    }

    @Test
    @Order(3)
    void sendFlowers() throws Exception
    {
        // HFlowerSelectionDialog passes the text before the flower
        assertTrue(InboxManager.sendFlower(null, JUDY, "For you", "Rose"));
        assertTrue(InboxManager.sendFlower(null, JUDY, "And this", "Tulip"));
        // Each flower is stored as its own gift item, so two sends give two items.
        assertEquals(2, items(JUDY, "gift").length);
        assertTrue(read(items(JUDY, "gift")[0]).contains("<type>13</type>"));
    }

    @Test
    @Order(4)
    void sendFileWithProgress() throws Exception
    {
        File f = dir.resolve("notes.txt").toFile();
        Files.write(f.toPath(), DATA);
        HProgressBar bar = new HProgressBar();

        assertTrue(InboxManager.uploadFile(JUDY, f, bar));
        // The bar's maximum is set during the upload and reaches its value by the end, so the
        // progress was filled.
        assertTrue(bar.getMaximum() > 0);
        assertEquals(bar.getMaximum(), bar.getValue());
        // The upload lands in JUDY's sandbox with the same bytes, and the inbox item records the
        // size as 5000, the length of DATA.
        assertArrayEquals(DATA, Store.bytes(Store.file(JUDY, "sandbox", "notes.txt")));
        assertTrue(read(items(JUDY, "file")[0]).contains("<status>Download</status><name>notes.txt</name><size>5000</size>"));
    }

    @Test
    @Order(5)
    void writeTestimonials() throws Exception
    {
        // The date goes into the text and the request, and the item later appears in the table
        // titled "Testimonial - 01.02.2024".
        for (String date : new String[] {"01.02.2024", "03.04.2024"})
        {
            MetaInbox mi = new MetaInbox();
            mi.addTestimonialInstruction(JUDY, "Judy is kind ("+date+")", "Male", date);
            assertTrue(send(mi).contains("true"));
        }

        assertEquals(2, items(JUDY, "testimonial").length);
    }

    @Test
    @Order(6)
    void checkAndReadItems() throws Exception
    {
        signIn(JUDY);
        // Seven rows are the items sent so far to JUDY: 1 message, 1 referral, 2 flowers, 1 file
        // and 2 testimonials.
        HItemsPanel panel = itemsPanel(7);

        open(panel, "Message - Offline");
        await(() -> read(items(JUDY, "message")[0]).contains("<status>Read</status>"));
        open(panel, "Referral - Referral");
        await(() -> read(items(JUDY, "referral")[0]).contains("<status>Read</status>"));
        // Reading a message also leaves a copy under the client's STATE_DIR/inbox, named like the
        // stored item.
        assertTrue(new File(FileConstant.STATE_DIR+"/inbox/"+items(JUDY, "message")[0].getName()).isFile());
    }

    @Test
    @Order(7)
    void acceptOrDeclineFlowers() throws Exception
    {
        HItemsPanel panel = itemsPanel(7);
        open(panel, "Flower - Rose");
        // Opening the Rose item marks it Accepted; the Tulip item is handled separately below.
        await(() -> read(items(JUDY, "gift")[0]).contains("<status>Accepted</status>"));

        // the next request closed with its close button answers nothing
        String title = "Garmeto - Flower Received ("+DataBrowsingManager.getDisplayName(IVAN, false)+")";
        synchronized (StandIn.class)
        {
            open(panel, "Flower - Tulip");
            await(() -> Members.dialog(title) != null);
            JDialog request = Members.dialog(title);
            // The root pane's buttons minus the content pane's leave only the title-bar buttons,
            // and index 1 is clicked.
            List<AbstractButton> titleBar = Members.all(request.getRootPane(), AbstractButton.class);
            titleBar.removeAll(Members.all(request.getContentPane(), AbstractButton.class));
            SwingUtilities.invokeAndWait(titleBar.get(1)::doClick);
        }
        Thread.sleep(1000);

        MetaInbox mi = new MetaInbox();
        // The decline is then sent by hand, naming the second gift item by its stored file name.
        mi.addResponseInstruction(IVAN, "Tulip", false, items(JUDY, "gift")[1].getName());
        assertTrue(send(mi).contains("true"));
        assertTrue(read(items(JUDY, "gift")[1]).contains("<status>Declined</status>"));
        assertFalse(send(mi).contains("true"), "answered once only");
        // IVAN gets one notice per answered flower: the Rose acceptance and this Tulip decline.
        assertEquals(2, items(IVAN, "notice").length);
    }

    @Test
    @Order(8)
    void acceptOrDeclineTestimonials() throws Exception
    {
        HItemsPanel panel = itemsPanel(7);
        File[] t = items(JUDY, "testimonial");
        // JUDY is signed in; declining IVAN's later testimonial works, while naming KATE for the
        // earlier item is refused because IVAN wrote it.
        assertTrue(TestimonialManager.declineResponse(IVAN, t[1].getName()));
        assertTrue(read(t[1]).contains("<status>Declined</status>"));
        assertFalse(TestimonialManager.declineResponse(KATE, t[0].getName()), "not kate's");

        open(panel, "Testimonial - 01.02.2024");
        await(() -> read(t[0]).contains("<status>Accepted</status>"));
        // An accepted testimonial is saved under JUDY's testimonial directory as <sender>.xml and
        // also copied into the client's STATE_DIR.
        assertTrue(read(Store.file(JUDY, "testimonial", "ivan001.xml")).contains("Judy is kind (01.02.2024)"));
        assertTrue(new File(FileConstant.STATE_DIR+"/testimonial/ivan001.xml").isFile());
    }

    @Test
    @Order(9)
    void downloadFileResumed() throws Exception
    {
        HItemsPanel panel = itemsPanel(7);
        File target = dir.resolve("downloads/notes.txt").toFile();
        target.getParentFile().mkdirs();
        // The first 1200 bytes are put at the target beforehand, so opening the file item finds a
        // partial file, shows the "Partial File Exists" dialog and must end with all 5000 bytes.
        Files.write(target.toPath(), Arrays.copyOf(DATA, 1200));
        HItemsPanel.setDownloadDirectory(target.getParent());

        open(panel, "File - notes.txt");
        await(() -> target.length() == DATA.length && read(items(JUDY, "file")[0]).contains("<status>Downloaded</status>"));
        assertArrayEquals(DATA, Files.readAllBytes(target.toPath()));
        assertTrue(StandIn.dialogShown("Partial File Exists"));

        File fresh = dir.resolve("fresh.txt").toFile();
        // A download into a file that does not exist yet must also produce the full contents.
        SandboxManager.downloadInbox("notes.txt", fresh, DATA.length, new HProgressBar());
        assertArrayEquals(DATA, Files.readAllBytes(fresh.toPath()));
    }

    @Test
    @Order(10)
    void removeItem() throws Exception
    {
        String name = items(JUDY, "message")[0].getName();
        // Removal deletes both the stored item and the local copy made when it was read.
        assertTrue(InboxManager.removeItem(null, name));
        assertEquals(0, items(JUDY, "message").length);
        assertFalse(new File(FileConstant.STATE_DIR+"/inbox/"+name).exists());
        // A name that climbs out of the inbox directory is refused.
        assertFalse(InboxManager.removeItem(null, "../account.properties"));
    }

    @Test
    @Order(11)
    void myTestimonialsAndTheProfilePage() throws Exception
    {
        MyTestimonial mine = new MyTestimonial();
        SwingUtilities.invokeAndWait(() -> mine.init());
        mine.restoreState();
        show(mine);
        JList list = find(mine, JList.class);
        // One testimonial is listed, the one accepted in the eighth test; the declined one does
        // not appear.
        await(() -> list.getModel().getSize() == 1);

        BrowseTestimonialPanel page = new BrowseTestimonialPanel();
        SwingUtilities.invokeAndWait(() -> page.init());
        show(page);
        page.updateInfo(JUDY);
        // JUDY viewing her own page sees it as Public with one testimonial.
        await(() -> "Public".equals(modeOf(page)) && find(page, JList.class).getModel().getSize() == 1);

        // Preferences -> Privacy: only the testimonial lock
        PrivacyManager.setupLocks(new boolean[] {false, false, true, false, false, false});
        assertTrue(Store.isLocked(JUDY, "testimonial", IVAN));
    }

    /**
     * Scans the direct children of the page's first component for a label reading Public or
     * Private and returns that text, or null so an await keeps polling.
     */
    static String modeOf(Container page)
    {
        for (Component c : ((Container)page.getComponent(0)).getComponents())
            if (c instanceof JLabel && ("Public".equals(((JLabel)c).getText()) || "Private".equals(((JLabel)c).getText())))
                return ((JLabel)c).getText();

        return null;
    }

    @Test
    @Order(12)
    void noticesAndAPrivateTestimonialPage() throws Exception
    {
        signIn(IVAN);
        // Waits for the four rows that IVAN's inbox holds at this point.
        HItemsPanel panel = itemsPanel(4);
        open(panel, "Notice - System");
        await(() -> Arrays.stream(items(IVAN, "notice")).anyMatch(f -> read(f).contains("<status>Read</status>")));
        assertTrue(Arrays.stream(items(IVAN, "notice")).anyMatch(f -> read(f).contains("judy001 accepted your flower (Rose)")));

        BrowseTestimonialPanel page = new BrowseTestimonialPanel();
        SwingUtilities.invokeAndWait(() -> page.init());
        show(page);
        page.updateInfo(JUDY);
        // With the testimonial lock from the previous test, IVAN sees JUDY's page as Private.
        await(() -> "Private".equals(modeOf(page)));
    }

    @Test
    @Order(13)
    void deleteMyTestimonialAndBlockTheSender() throws Exception
    {
        signIn(JUDY);
        MyTestimonial mine = new MyTestimonial();
        SwingUtilities.invokeAndWait(() -> mine.init());
        show(mine);
        mine.restoreState();
        JList list = find(mine, JList.class);
        await(() -> list.getModel().getSize() == 1);
        // Selects the only row and sends a right-button click flagged as a popup trigger, which
        // brings up the menu holding "Delete Testimonial".
        SwingUtilities.invokeAndWait(() -> {
            list.setSelectedIndex(0);
            list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, true, MouseEvent.BUTTON3));
        });
        click("Delete Testimonial");
        await(() -> !Store.file(JUDY, "testimonial", "ivan001.xml").exists());

        // After the block, a new message answer reports "blocked", a flower is refused, and JUDY
        // still has no message items, since the only one was removed in the tenth test.
        assertTrue(PrivacyManager.blockUser(null, IVAN, false));
        signIn(IVAN);
        MetaInbox mi = new MetaInbox();
        mi.addMessageInstruction(JUDY, "Hello again");
        String answer = send(mi);
        assertFalse(answer.contains("true"), answer);
        assertTrue(answer.contains("blocked"), answer);
        assertFalse(InboxManager.sendFlower(null, JUDY, "Sorry", "Iris"));
        assertEquals(0, items(JUDY, "message").length);
    }

    /**
     * Searches every open window until a showing button with that text appears, keeping the first
     * match once found.
     */
    static void click(String text) throws Exception
    {
        AbstractButton[] found = new AbstractButton[1];
        await(() -> {
            for (Window w : Window.getWindows())
                found[0] = (found[0] != null) ? found[0] : StandIn.find(w, AbstractButton.class, b -> text.equals(b.getText()) && b.isShowing());

            return found[0] != null;
        });
        // invokeLater returns at once, so the test thread is not held if the click opens a modal
        // dialog.
        SwingUtilities.invokeLater(() -> found[0].doClick());
    }
}
