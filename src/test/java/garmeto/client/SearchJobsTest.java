/*
 * Runs the client's search, prospect, matches and meter jobs with three registered users. Setup
 * writes OTHER's profile straight into the server's store, signs FOUND in to upload a profile
 * through the heartbeat and post a board topic, then leaves SEEKER signed in for every test. Tests
 * run in @Order sequence and share state: setMyProspect builds the static prospect panel that
 * matchedProfilesAppear reuses, and its gender and country settings carry into the match checks.
 * Searches run SearchTableThread on the calling thread and capture the component it would display.
 */
package garmeto.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garmeto.arch.core.FileConstant;
import garmeto.arch.core.PersistentState;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaCommunity;
import garmeto.arch.metadata.MetaLiveBoard;
import garmeto.arch.metadata.MetaMeter;
import garmeto.arch.metadata.MetaProfile;
import garmeto.client.widget.dialog.HSearchDialog;
import garmeto.client.widget.panel.HMatchedPanel;
import garmeto.client.widget.panel.HQuickSearchPanel;
import garmeto.client.widget.panel.MyProspectPanel;
import garmeto.server.StandIn;
import garmeto.server.Store;
import garmeto.server.instruction.Hiitchometer;
import garmeto.util.SearchTableThread;

import java.awt.Cursor;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The search jobs (search, prospect, matches) and the meters with two users.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SearchJobsTest
{
    /**
     * SEEKER is the signed-in user during the tests; FOUND and OTHER are the profiles the searches
     * and matches find.
     */
    private static final String SEEKER = "seeker01", FOUND = "seeker02", OTHER = "seeker03";

    private static MyProspectPanel prospect;

    /**
     * The found user keeps a profile, and a topic on the board for its meter;
     * the other user's profile is kept on the server only.
     */
    @BeforeAll
    static void start() throws Exception
    {
        // register starts the server and asserts each account creation, so one failed registration
        // stops the whole class.
        Members.register(SEEKER, FOUND, OTHER);
        MetaProfile other = new MetaProfile();
        other.setDisplayName("Sunny Three");
        other.setGender("Male");
        other.setCountry("Iceland");
        // Saved straight into the server's store, so OTHER never signs in yet can still be found;
        // Male and Iceland make it the only match for the Male prospect in test 3.
        other.save(Store.file(OTHER, "state", "myprofile.xml"));

        // With FOUND signed in, the client's state directory and heartbeat act for FOUND, which
        // the profile upload below needs.
        Members.signIn(FOUND);

        // Client-side profile path; the anonymous PersistentState returns it, so the heartbeat
        // uploads this file.
        final String file = FileConstant.STATE_DIR+File.separator+"myprofile.xml";
        MetaProfile profile = new MetaProfile();
        profile.setDisplayName("Sunny Two");
        profile.setGender("Female");
        // Age 30 lies in the 26-35 band searched in test 1 and outside 36-45, so one search finds
        // this profile and the other finds nothing.
        profile.setAge("30");
        profile.setMaritalStatus("Single");
        profile.setCountry("Iceland");
        profile.setCityState("Reykjavik");
        profile.setLanguage("English");
        profile.save(new File(file));
        // Waits until the server's copy under FOUND's state folder gets a new modified time, so
        // the profile is stored before the next sign-in ends FOUND's session.
        Members.synchronize(new PersistentState()
        {
            public String getPersistentFile() { return file; }
            // Both methods do nothing because the file is already written above.
            public void saveState() {}
            public void restoreState() {}
        }, new File(ServerConstant.USER_DB_DIR, FOUND+"/state/myprofile.xml"));

        MetaCommunity topic = new MetaCommunity();
        // This topic by FOUND is what myMeterAndAnotherUsers expects to count toward FOUND's
        // meter.
        topic.addSubmitTopicInstruction(new MetaLiveBoard(FOUND, "Hello", "0", "Hi all", "false", "false"));
        assertTrue(CommunityManager.submitTopic(topic));

        // From here on every test runs as SEEKER.
        Members.signIn(SEEKER);
    }

    /**
     * @return the result table of the search dialog's list view, null when nothing was found
     */
    private static JTable search(String id, String country, String gender, String age)
    {
        // showResults is the only capture point; the list receives what the dialog would have
        // displayed.
        final List<JComponent> shown = new ArrayList<JComponent>();
        SearchTableThread search = new SearchTableThread(new HSearchDialog()
        {
            public void showResults(Cursor restore, JComponent component) { shown.add(component); }
        }, Cursor.getDefaultCursor());
        // Only id, country, gender and age are set at the positions shown; every other criterion
        // is Any, and an empty id searches by criteria alone.
        search.setParameter(id, country, "Any", "Any", gender, "Any", age, "Any");
        // run() rather than start() keeps the search on this thread, so shown is filled when it
        // returns.
        search.run();

        // find returns null when the shown component holds no JTable, which callers read as
        // nothing found; shown.get(0) requires that showResults was called.
        return Members.find(shown.get(0), JTable.class);
    }

    @Test
    @Order(1)
    void searchByCriteriaAndById() throws Exception
    {
        // Iceland, Female and 26-35 fit only FOUND's profile (age 30); OTHER is Male.
        JTable found = search("", "Iceland", "Female", "26-35");
        assertEquals(1, found.getRowCount());
        // Column 1 holds the display name and column 3 the city.
        assertEquals("Sunny Two", found.getValueAt(0, 1));
        assertEquals("Reykjavik", found.getValueAt(0, 3));
        assertNull(search("", "Iceland", "Female", "36-45"));

        // A search by id with all criteria Any still finds FOUND.
        assertEquals("Sunny Two", search(FOUND, "Any", "Any", "Any").getValueAt(0, 1));

        // who blocks the seeker is not found (the block list as the stand-in keeps it)
        File block = new File(ServerConstant.USER_DB_DIR, FOUND+"/blocked/"+SEEKER);
        // The block is an empty file named after SEEKER in FOUND's blocked folder; deleting it
        // afterwards keeps FOUND findable for the later tests.
        block.getParentFile().mkdirs();
        block.createNewFile();
        assertNull(search(FOUND, "Any", "Any", "Any"));
        block.delete();
    }

    @Test
    @Order(2)
    void setMyProspect() throws Exception
    {
        // init must come before restoreState so the editors exist to take the restored values.
        prospect = new MyProspectPanel();
        prospect.init();
        prospect.restoreState();

        // editors in MetaProspect order: 1 gender, 4 country
        List<JComponent> editors = new ArrayList<JComponent>();
        // collect gathers the panel's editors in order, which is what makes indexes 1 and 4 gender
        // and country.
        StandIn.collect(prospect, editors);
        ((JComboBox)editors.get(1)).setSelectedItem("Female");
        ((JTextField)editors.get(4)).setText("Iceland");
        ((JTextField)editors.get(4)).postActionEvent();

        File stored = new File(ServerConstant.USER_DB_DIR, SEEKER+"/state/myalert.xml");
        // The prospect goes up asynchronously, so the test polls (150 tries of 200 ms) for the
        // server's myalert.xml.
        Members.await(() -> stored.isFile());
        assertTrue(new String(Files.readAllBytes(stored.toPath())).contains("Iceland"));
        // The index has thirteen colon-separated fields; only the second (Female) and fifth
        // (Iceland) differ from Any, matching editors 1 and 4.
        assertEquals("Any:Female:Any:Any:Iceland:Any:Any:Any:Any:Any:Any:Any:Any", prospect.getQuickSearchIndex());
    }

    /**
     * @return the match line of the Profiles Matched panel after its timer's tick
     */
    private static String tick(HMatchedPanel matched) throws Exception
    {
        // Calls the timer's handler directly with a null event on the event thread; invokeAndWait
        // makes the label update finish before it is read.
        SwingUtilities.invokeAndWait(() -> matched.actionPerformed(null));

        // Takes the first label whose text contains "match"; get() throws if no such label exists.
        return Members.all(matched, JLabel.class).stream().map(JLabel::getText)
            .filter(t -> t != null && t.contains("match")).findFirst().get();
    }

    private static void awaitMatches(String... matches) throws Exception
    {
        // Polls until the quick search set equals the given entries in order; with no arguments it
        // waits for an empty, non-null set.
        Members.await(() -> HQuickSearchPanel.getSearchSet() != null && Arrays.asList(matches).equals(Arrays.asList(HQuickSearchPanel.getSearchSet())));
    }

    @Test
    @Order(3)
    void matchedProfilesAppear() throws Exception
    {
        // the Profiles Matched panel, joined to the prospect as HTabPanel joins them
        HMatchedPanel matched = new HMatchedPanel();
        matched.init();
        // The quick search panel reads its criteria from prospect, so the matches follow the
        // prospect set in test 2.
        matched.setQuickSearch(new HQuickSearchPanel(new JPanel(), prospect, false));
        // Without this listener the matched panel would not hear prospect edits and no new search
        // would start.
        prospect.addStateChangeListener(matched.getChangeItemListener());
        List<JComponent> editors = new ArrayList<JComponent>();
        StandIn.collect(prospect, editors);

        // The returned text is ignored; only the search this tick starts matters.
        tick(matched); // the first tick searches
        awaitMatches("Sunny Two:"+FOUND+":Unknown");
        // One entry in the set, FOUND's, gives a count of 1.
        assertEquals("<html>You have <b>1</b> match(es) today.</html>", tick(matched));

        // a new prospect brings new matches, read from the start of their list
        SwingUtilities.invokeAndWait(() -> ((JComboBox)editors.get(1)).setSelectedItem("Male"));
        // Gender Male with country still Iceland leaves only OTHER's profile.
        awaitMatches("Sunny Three:"+OTHER+":Unknown");
        // The label reads 2 though the set now holds one entry, so the day's count keeps FOUND's
        // earlier match.
        assertEquals("<html>You have <b>2</b> match(es) today.</html>", tick(matched));

        // and one that nobody meets leaves none
        SwingUtilities.invokeAndWait(() -> {
            ((JTextField)editors.get(4)).setText("Norway");
            ((JTextField)editors.get(4)).postActionEvent();
        });
        // Male and Norway fit neither profile, so the set becomes empty.
        awaitMatches();
        // With an empty set the label switches to the no-match text instead of showing a count.
        assertEquals("<html>You do not have any match today.</html>", tick(matched));
    }

    @Test
    @Order(4)
    void myMeterAndAnotherUsers() throws Exception
    {
        // SEEKER's own meter lands in meter.xml in the state directory and must equal the server's
        // reading for SEEKER.
        RemoteDataManager.downloadHiitchometer();
        assertEquals(""+Hiitchometer.reading(SEEKER), new MetaMeter(new File(FileConstant.STATE_DIR, "meter.xml")).getValue());

        // the found user's topic counts; the meter is the one the search shows
        DataBrowsingManager.downloadHiitchometer(FOUND);
        // Another user's meter is cached under CACHE_DIR in a folder named by that user's id.
        String value = new MetaMeter(new File(FileConstant.CACHE_DIR, FOUND+"/meter.xml")).getValue();
        assertEquals("201", value);
        // Column 0 of FOUND's search row must show the same value, so the search and the meter
        // download agree.
        assertEquals(value, search(FOUND, "Any", "Any", "Any").getValueAt(0, 0));
    }
}
