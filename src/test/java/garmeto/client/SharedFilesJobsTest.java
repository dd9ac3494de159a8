/*
 * Runs the shared-file jobs for two users in order: OWNER uploads a file, VISITOR browses and
 * downloads it and cannot remove it, then OWNER removes it. The tests share the server's store and
 * the signed-in user, so each relies on the ones before it. browse runs SharedFileTableThread on
 * the calling thread and returns the component it would display, a table when items exist or a
 * label when none do.
 */
package garmeto.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garmeto.arch.core.DisplayableSharedItem;
import garmeto.client.widget.HProgressBar;
import garmeto.util.SharedFileTableThread;

import java.io.File;
import java.nio.file.Files;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shared-file jobs (share, browse and download, remove) with two users.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SharedFilesJobsTest
{
    private static final String OWNER = "sharer01", VISITOR = "sharer02";

    /**
     * Static, so JUnit makes one folder for the whole class; the uploaded file and its downloaded
     * copy both live there.
     */
    @TempDir
    static File folder;

    @BeforeAll
    static void start() throws Exception
    {
        // Only registers; each test signs in the user it needs.
        Members.register(OWNER, VISITOR);
    }

    /**
     * @return what My Shared Items / the profile card's shared panel shows for uid
     */
    private static JComponent browse(String uid)
    {
        final JComponent[] shown = new JComponent[1];
        // run() rather than start() finishes the listing on this thread, so shown[0] is set when
        // browse returns, and stays null if showResults is never called.
        new SharedFileTableThread(new DisplayableSharedItem()
        {
            public void refresh() {}
            public void showResults(JComponent result) { shown[0] = result; }
        }, uid).run();

        return shown[0];
    }

    @Test
    @Order(1)
    void shareAFile() throws Exception
    {
        Members.signIn(OWNER);
        File notes = new File(folder, "notes.txt");
        Files.write(notes.toPath(), "hello, shared world".getBytes());

        // Uploads as the signed-in OWNER with the description "My notes", which test 2 reads back
        // in column 2.
        assertTrue(SharedFolderManager.uploadFile(null, notes, "My notes", new HProgressBar()));
    }

    @Test
    @Order(2)
    void browseMineAndAnotherUsersSharedFilesAndDownloadOne() throws Exception
    {
        JTable mine = Members.find(browse(OWNER), JTable.class);
        assertEquals(1, mine.getRowCount());
        assertEquals("notes.txt", mine.getValueAt(0, 1));
        assertEquals("My notes", mine.getValueAt(0, 2));
        // Column 3 is the size: "hello, shared world" is 19 ASCII characters, so 19 bytes.
        assertEquals("19", mine.getValueAt(0, 3));
        assertEquals("txt", mine.getValueAt(0, 4));

        Members.signIn(VISITOR);
        // Column 0 reads "0" here and "1" after the one download below, so it counts downloads.
        assertEquals("0", Members.find(browse(OWNER), JTable.class).getValueAt(0, 0));
        File copy = new File(folder, "copy.txt");
        // 19 is the byte size shown in column 3 for this file.
        SandboxManager.downloadShared(OWNER, "notes.txt", copy, 19, new HProgressBar());
        assertEquals("hello, shared world", new String(Files.readAllBytes(copy.toPath())));
        assertEquals("1", Members.find(browse(OWNER), JTable.class).getValueAt(0, 0));

        // only the owner removes a shared file
        assertFalse(SharedFolderManager.removeItem(null, "notes.txt"));
    }

    @Test
    @Order(3)
    void removeOne() throws Exception
    {
        Members.signIn(OWNER);
        // Signed in as OWNER again, the same removal that failed for VISITOR now succeeds.
        assertTrue(SharedFolderManager.removeItem(null, "notes.txt"));
        // With no items left, browse shows a JLabel instead of a table, hence the cast.
        assertEquals("No shared items were found.", ((JLabel)browse(OWNER)).getText());
    }
}
