/*
 * Drives the community board end to end for two registered users, OWNER and READER, who are made
 * contacts of each other by an empty marker file named after the other under each user's connected
 * directory. The tests run in declared order and share server state. Order 1 posts the thirteen
 * topics that orders 2 and 3 count. Order 3 stores the private topic's reference in privateTopic
 * for order 4 to delete. The signed-in user also carries over from one test to the next.
 * CommunityManager calls reach the server directly, while the MyCommunity checks go through its
 * Swing widgets on the event thread.
 */
package garmeto.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaCommunity;
import garmeto.arch.metadata.MetaLiveBoard;
import garmeto.arch.param.TopicData;
import garmeto.arch.param.TopicDataSet;
import garmeto.client.widget.HShoutBox;
import garmeto.client.widget.panel.MyCommunity;
import garmeto.server.Store;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The community jobs (live board, news) and the shout message with two users
 * who are contacts of each other.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommunityJobsTest
{
    private static final String OWNER = "poster01", READER = "poster02";

    /**
     * Reference of the "Just friends" topic, taken from OWNER's summary in order 3 and deleted in
     * order 4; it stays null if order 3 does not run.
     */
    private static String privateTopic;

    /**
     * The two users are mutual contacts (as the stand-in keeps it).
     */
    @BeforeAll
    static void start() throws Exception
    {
        Members.register(OWNER, READER);
        // Order 3 deletes and rewrites OWNER's marker (see connected()) to switch the contact link
        // off and back on; READER's marker on the next line is never touched.
        Store.write(connected(), "");
        Store.write(new File(ServerConstant.USER_DB_DIR, READER+"/connected/"+OWNER), "");
    }

    private static File connected()
    {
        // OWNER's marker for READER, the side that order 3 removes so that READER counts as no
        // contact.
        return new File(ServerConstant.USER_DB_DIR, OWNER+"/connected/"+READER);
    }

    /**
     * Posts a topic as HTopicDialog.getRequest builds it.
     */
    private static boolean post(String title, String category, boolean isPrivate, boolean alert)
    {
        // The private and alert flags travel as strings, so post("Just friends", "3", true, true)
        // passes "true" and "true".
        MetaLiveBoard board = new MetaLiveBoard(OWNER, title, category, "About "+title, ""+isPrivate, ""+alert);
        board.setName("Poster One");
        MetaCommunity topic = new MetaCommunity();
        topic.addSubmitTopicInstruction(board);

        // The result is the server's answer; each call in order 1 must succeed for the later
        // counts to hold.
        return CommunityManager.submitTopic(topic);
    }

    /**
     * Clicks the board's previous (0) or next (1) page button.
     */
    private static void browse(MyCommunity tab, int button) throws Exception
    {
        // Buttons are found by listener class name, with index 0 the previous button and 1 the
        // next one. The click runs on the event thread, and the test waits until it has run.
        SwingUtilities.invokeAndWait(() -> Members.buttons(tab, "BrowseButtonListener").get(button).doClick());
    }

    @Test
    @Order(1)
    void postATopic() throws Exception
    {
        Members.signIn(OWNER);
        assertTrue(post("Board news", "3", false, false));
        assertTrue(post("Just friends", "3", true, true));

        // Eleven topics in category "8" make one full page of ten plus one left over, which order
        // 2 pages through.
        for (int i=0;i<11;i++)
            assertTrue(post("Page "+i, "8", false, false));

        // the alert reached the contact's inbox
        assertTrue(Arrays.stream(new File(ServerConstant.USER_DB_DIR, READER+"/inbox").list()).anyMatch(n -> n.startsWith("notice")));
    }

    @Test
    @Order(2)
    void browseTopicsByCategoryAndPage() throws Exception
    {
        // the Community tab lists the newest topics of all categories, 10 a page
        MyCommunity tab = new MyCommunity();
        SwingUtilities.invokeAndWait(tab::init);
        // The count label carries a trailing space. The empty invokeAndWait that follows lets
        // queued event-thread work finish, so the title labels exist before they are searched.
        Members.await(() -> Members.all(tab, JLabel.class).stream().anyMatch(l -> "1-10 of 13 ".equals(l.getText())));
        SwingUtilities.invokeAndWait(() -> {});
        assertTrue(Members.all(tab, JLabel.class).stream().anyMatch(l -> "Page 10".equals(l.getText())));

        // under a category filter, the pages go forth and back within it
        SwingUtilities.invokeAndWait(() -> Members.find(tab, JComboBox.class).setSelectedIndex(9)); // category "8"
        // With 11 topics in the category, page one reads "1-10 of 11 " and the next page "11-11 of
        // 11 ".
        Members.await(() -> Members.all(tab, JLabel.class).stream().anyMatch(l -> "1-10 of 11 ".equals(l.getText())));
        browse(tab, 1);
        Members.await(() -> Members.all(tab, JLabel.class).stream().anyMatch(l -> "11-11 of 11 ".equals(l.getText())));
        browse(tab, 0);
        Members.await(() -> Members.all(tab, JLabel.class).stream().anyMatch(l -> "1-10 of 11 ".equals(l.getText())));

        // a category picked while the first page is still on its way: only its page shows, once
        MyCommunity picked = new MyCommunity();
        // init and the selection run in one event-thread task, so the category changes before the
        // first, unfiltered page has come back.
        SwingUtilities.invokeAndWait(() -> {
            picked.init();
            Members.find(picked, JComboBox.class).setSelectedIndex(9);
        });
        Members.await(() -> Members.all(picked, JLabel.class).stream().anyMatch(l -> "1-10 of 11 ".equals(l.getText())));
        // The pause gives a late unfiltered page time to arrive. Counting exactly one "Page 10"
        // label then shows that it was not shown alongside the filtered page.
        Thread.sleep(1000);
        SwingUtilities.invokeAndWait(() -> {});
        assertEquals(1, Members.all(picked, JLabel.class).stream().filter(l -> "Page 10".equals(l.getText())).count());

        // Null date and index ask for the first page, newest first, so "Page 10" leads and tpc[9]
        // is "Page 1". Its date together with first.index fetches what remains, here only "Page
        // 0".
        TopicDataSet first = CommunityManager.getTopics(null, null, "8");
        assertEquals(11, first.total);
        assertEquals(10, first.tpc.length);
        assertEquals("Page 10", first.tpc[0].getTitle());

        TopicDataSet next = CommunityManager.getTopics(first.tpc[9].getDate(), first.index, "8");
        assertEquals(1, next.tpc.length);
        assertEquals("Page 0", next.tpc[0].getTitle());

        // Category "3" holds "Board news" and "Just friends"; the latter was posted later, so it
        // comes first.
        TopicDataSet news = CommunityManager.getTopics(null, null, "3");
        assertEquals("Just friends", news.tpc[0].getTitle());
        assertTrue(news.tpc[0].isPrivate());
    }

    @Test
    @Order(3)
    void readABoardAndAThreadAndReply() throws Exception
    {
        Members.signIn(READER);
        // Each summary row holds the topic reference in column 0 and the title in column 1, one
        // row for each of OWNER's 13 topics.
        String[][] summary = CommunityManager.getTopicSummary(OWNER);
        assertEquals(13, summary.length);
        privateTopic = Arrays.stream(summary).filter(t -> t[1].equals("Just friends")).findFirst().get()[0];

        TopicData thread = CommunityManager.getTopic(OWNER, privateTopic);
        assertEquals("About Just friends", thread.topic.getMessage());
        assertEquals(13, thread.total);

        // READER replies. The stored row starts with READER's id even though the name passed is
        // "Poster One", and its fourth column is the reply time.
        assertTrue(CommunityManager.addReply(privateTopic, OWNER, "Poster One", "Count me in"));
        String[] reply = CommunityManager.getTopic(OWNER, privateTopic).topic.getReplies()[0];
        assertArrayEquals(new String[] {READER, "Poster One", "Count me in"}, Arrays.copyOf(reply, 3));
        // BrowseLiveBoardPanel.createDateTime shows the topic reference and the reply time as epoch millis
        Long.parseLong(privateTopic);
        // Either parse throws NumberFormatException, failing the test, unless the value is a plain
        // long.
        Long.parseLong(reply[3]);

        // a private topic is closed to who is no contact
        connected().delete();
        // With OWNER's marker gone, the private topic reads as blocked and a reply is refused. The
        // marker is then written back so that later tests keep the contact link.
        assertTrue(CommunityManager.getTopic(OWNER, privateTopic).isBlocked);
        assertFalse(CommunityManager.addReply(privateTopic, OWNER, "Poster One", "Again"));
        Store.write(connected(), "");
    }

    @Test
    @Order(4)
    void deleteMyTopic() throws Exception
    {
        // READER is still signed in from order 3 and may not remove OWNER's topic.
        assertFalse(CommunityManager.removeTopic(privateTopic));

        Members.signIn(OWNER);
        assertTrue(CommunityManager.removeTopic(privateTopic));
        // Thirteen topics minus the removed one.
        assertEquals(12, CommunityManager.getTopicSummary(OWNER).length);
    }

    @Test
    @Order(5)
    void readTheNews() throws Exception
    {
        // With no news.xml in the server directory, getNews returns a built-in welcome text.
        assertTrue(CommunityManager.getNews().contains("Welcome to the Garmeto community"));

        File news = new File(ServerConstant.SERVER_DB_DIR, "news.xml");
        // The escaped markup inside news is turned back into HTML tags, and the date is set in
        // bold before a line break; the file is deleted afterwards so the welcome text returns.
        Files.write(news.toPath(), "<News><date>1 May</date><news>Board &lt;b&gt;open&lt;/b&gt;</news></News>".getBytes());
        assertEquals("<html><b>1 May</b><br>Board <b>open</b></html>", CommunityManager.getNews());
        news.delete();
    }

    @Test
    @Order(6)
    void myShoutMessageShowsOnMyProfileCard() throws Exception
    {
        // The shout box is built without being shown. Posting the action event submits the text as
        // OWNER, who has been signed in since order 4.
        JTextField text = Members.find(new HShoutBox(), JTextField.class);
        text.setText("Off to the beach");
        text.postActionEvent();

        File stored = new File(ServerConstant.USER_DB_DIR, OWNER+"/state/shout.xml");
        // The save completes off the test thread, so the stored file is polled until the text
        // appears.
        Members.await(() -> String.valueOf(Store.read(stored)).contains("Off to the beach"));

        Members.signIn(READER);
        // READER reads OWNER's shout through the contact link written in start().
        assertEquals("Off to the beach", DataBrowsingManager.downloadShoutMessage(OWNER));
    }
}
