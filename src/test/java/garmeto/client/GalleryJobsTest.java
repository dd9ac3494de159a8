/*
 * Drives the gallery jobs end to end for two registered users, calling GalleryTransferThread and
 * GalleryManager directly and using the edit dialog only in the last test. The tests run in their
 * @Order sequence and build on one another: the owner uploads two pictures, picks a display
 * picture and removes one picture, the visitor browses and votes, and the owner then reads that
 * vote. Upload and remove requests go through transfer, which fills a FileCache and hands it to
 * run. run executes a GalleryTransferThread on the test thread and records what its listener
 * reports in the two lists.
 */
package garmeto.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garmeto.arch.core.CacheData;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaGallery;
import garmeto.arch.param.FileData;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.client.widget.panel.MyGalleryPanel;
import garmeto.server.StandIn;
import garmeto.server.Store;
import garmeto.util.CacheOperation;
import garmeto.util.DataTransferAdapter;
import garmeto.util.FileCache;
import garmeto.util.GalleryTransferThread;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gallery jobs (gallery, display picture, votes) with two users.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GalleryJobsTest
{
    /**
     * Both users are registered once in start; each test signs in the one it acts as.
     */
    private static final String OWNER = "pixel01", VISITOR = "pixel02";

    /**
     * Static, so one temporary directory holds the generated pictures for the whole class.
     */
    @TempDir
    static File pictures;

    /**
     * JUnit makes a new instance for each test method by default, so this list and transfers start
     * empty in every test; that is why the first test can read responses.get(0) as the answer to
     * its own upload.
     */
    private final List<String> responses = new ArrayList<String>();

    private final List<FileData> transfers = new ArrayList<FileData>();

    /**
     * Runs once before any test, so both accounts exist before the owner's upload in the first
     * test.
     */
    @BeforeAll
    static void start() throws Exception
    {
        Members.register(OWNER, VISITOR);
    }

    /**
     * Writes a 4x4 black RGB PNG under that name into the temporary directory, which gives real
     * image bytes to upload and compare.
     */
    private static File picture(String name) throws Exception
    {
        File f = new File(pictures, name);
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", f);

        return f;
    }

    /**
     * Runs a gallery request as HGalleryDialog does, the files attached in order.
     */
    private void transfer(MetaGallery request, File... files)
    {
        // Each request gets a new cache; every file must be cached successfully before the
        // instruction bytes are set, and the files go in the same order as the hints added to the
        // request.
        FileCache cache = new FileCache(FileConstant.CACHE_DIR);

        for (File f : files)
            assertTrue(new CacheOperation().cacheFile(f.getAbsolutePath(), cache));

        cache.setInstruction(request.getBytes());
        run(cache);
    }

    private void run(CacheData request)
    {
        // The thread is built with the UID of whoever is signed in at that moment, so signIn must
        // come before any transfer.
        GalleryTransferThread transfer = new GalleryTransferThread(request, HLoginPanel.getUID());
        transfer.add(new DataTransferAdapter()
        {
            public void notifyResponse(String message) { responses.add(message); }
            public void processTransfer(FileData data) { transfers.add(data); }
        });
        // run() is called directly instead of start(), so the transfer finishes on the test thread
        // and both lists are filled before the next assertion.
        transfer.run();
    }

    @Test
    @Order(1)
    void manageMyGalleryAndChooseMyDisplayPicture() throws Exception
    {
        Members.signIn(OWNER);
        File beach = picture("beach.png"), me = picture("me.png");
        // The timestamp string is the date carried by each upload hint.
        String now = new Timestamp(System.currentTimeMillis()).toString();

        MetaGallery upload = new MetaGallery();
        upload.addUploadInstruction();
        upload.addHint(beach, now, "Beach");
        upload.addHint(me, now, "Me");
        transfer(upload, beach, me);
        // responses.toString() is the failure message, so a failing run prints every answer the
        // server gave.
        assertTrue(responses.get(0).startsWith("Upload:"), responses.toString());

        // the display picture goes with mygallery.xml at the next heartbeat
        MyGalleryPanel.setProfilePicture("me.png");
        // The owner's mygallery.xml sits under USER_DB_DIR/<uid>/state, and grabDefaultPicture
        // reads the display picture back from the server side afterwards.
        Members.synchronize(new MyGalleryPanel(), new File(ServerConstant.USER_DB_DIR, OWNER+"/state/mygallery.xml"));
        assertEquals("me.png", GalleryManager.grabDefaultPicture(OWNER));

        // my gallery comes down into the cache; asked again with its hints, nothing new comes
        new GalleryManager().downloadGalleryImages();
        File cached = new File(FileConstant.CACHE_DIR, OWNER+"/gallery/me.png");
        assertArrayEquals(Files.readAllBytes(me.toPath()), Files.readAllBytes(cached.toPath()));
        // The caption map is keyed by the absolute path of the cached file, so the lookup must use
        // the cache path and not the original file.
        assertEquals("Me", GalleryManager.getInfoMap().get(cached.getAbsolutePath()));
        run(GalleryManager.loadLocalData(OWNER));
        assertEquals(1, transfers.size());
        assertFalse(transfers.get(0).isNew);

        MetaGallery remove = new MetaGallery();
        remove.addUploadInstruction();
        remove.addRemoveInstruction("beach.png");
        transfer(remove);
        assertTrue(responses.get(responses.size()-1).startsWith("Upload:"), responses.toString());
        // Gallery images come back as two parallel rows, file names and then captions; after the
        // remove only me.png with "Me" is left.
        assertArrayEquals(new String[][] {{"me.png"}, {"Me"}}, GalleryManager.getGalleryImages(OWNER));
    }

    @Test
    @Order(2)
    void browseAnotherGalleryAndVoteOnce() throws Exception
    {
        Members.signIn(VISITOR);
        // Depends on the first test: the visitor sees exactly what the owner left there.
        assertArrayEquals(new String[][] {{"me.png"}, {"Me"}}, GalleryManager.getGalleryImages(OWNER));
        assertTrue(new File(GalleryManager.grabUserImage(OWNER, "me.png")).isFile());

        // The first vote returns true and a repeat by the same user returns false, so the count
        // stays at 1.
        assertTrue(GalleryManager.setVote(OWNER, "me.png"));
        assertFalse(GalleryManager.setVote(OWNER, "me.png"));
        assertEquals(1, GalleryManager.getVotes(OWNER, "me.png"));

        // a locked gallery is closed to who is not a contact
        File privacy = new File(ServerConstant.USER_DB_DIR, OWNER+"/privacy.properties");
        // Setting gallery=true in the owner's privacy.properties locks the gallery; the visitor
        // then gets one row instead of the usual two, and a vote is refused.
        Properties locks = Store.properties(privacy);
        locks.setProperty("gallery", "true");
        Store.write(privacy, locks);
        assertEquals(1, GalleryManager.getGalleryImages(OWNER).length);
        assertFalse(GalleryManager.setVote(OWNER, "me.png"));
        // The lock is lifted again so the later tests can read the gallery.
        locks.setProperty("gallery", "false");
        Store.write(privacy, locks);

        // the display picture as the message, mail and add-contact dialogs lay it out: thumbnail size
        assertEquals(50, GalleryManager.grabUserImage(OWNER).getIconWidth());
        assertEquals(50, GalleryManager.grabUserImage(OWNER).getIconHeight());
    }

    @Test
    @Order(3)
    void viewMyPicturesWithTheirVotes() throws Exception
    {
        Members.signIn(OWNER);
        // Reads the vote cast by the visitor in the second test, so this test must run after it.
        assertEquals(1, GalleryManager.getVotes(OWNER, "me.png"));
    }

    @Test
    @Order(4)
    void captionEditedThenCancelledKeepsThePicture() throws Exception
    {
        String title = "Garmeto - Edit My Gallery";
        MyGalleryPanel gallery = new MyGalleryPanel();

        synchronized (StandIn.class)
        {
            SwingUtilities.invokeLater(gallery::activateEditor);
            // Polls until the editor dialog is open and its picture buttons exist, since
            // activateEditor was only queued on the event thread.
            Members.await(() -> Members.dialog(title) != null && !Members.buttons(Members.dialog(title), "ChangePhotoListener").isEmpty());
            JDialog editor = Members.dialog(title);
            // Every Swing action runs on the event thread: pick the "Me" picture, type a new
            // caption, confirm it with Enter, then cancel the dialog.
            SwingUtilities.invokeAndWait(() -> {
                Members.buttons(editor, "ChangePhotoListener").stream().filter(b -> "Me".equals(b.getText())).findFirst().get().doClick();
                JTextField caption = Members.find(editor, JTextField.class);
                caption.setText("Me at the beach");
                caption.postActionEvent();
                Members.buttons(editor, "CancelDialogListener").get(0).doClick();
            });
        }

        // Cancelling after a caption edit must leave the cached picture in place.
        assertTrue(new File(FileConstant.CACHE_DIR, OWNER+"/gallery/me.png").isFile());
    }
}
