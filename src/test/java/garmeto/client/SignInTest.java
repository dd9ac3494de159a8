/*
 * Drives sign-in, registration, password recovery, heartbeat uploads, sign-out, profile
 * restoration and exit through the client's window and classes against the StandIn server. Tests
 * run in @Order sequence and share one account, carol01, the client's window and its local state
 * directory: the profile uploaded in test 4 is what test 6 restores, and each sign-in relies on
 * the previous test's sign-out. Dialog texts come from StandIn's recorded list, and await polls
 * for results that arrive asynchronously.
 */
package garmeto.client;

import static garmeto.client.Members.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.PersistentState;
import garmeto.arch.core.ServerConstant;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.client.widget.panel.HServicePanel;
import garmeto.server.StandIn;
import garmeto.server.instruction.Session;

import java.awt.Component;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The sign-in, registration and password jobs against the stand-in server,
 * through the client's own classes.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SignInTest
{
    /**
     * The same question Members.form answers with "Rex", so carol01's answer is Rex.
     */
    private static final String QUESTION = ClientConstant.questions[1];
    /**
     * The client's local profile file; deleting it gives the next sign-in an empty home that
     * offers restoration.
     */
    private static final String PROFILE = FileConstant.STATE_DIR+File.separator+"myprofile.xml";
    private static final String RESTORATION = "Garmeto - Continue Restoration?";

    @BeforeAll
    static void start() throws Exception
    {
        StandIn.start();
        assertTrue(ClientSecurityManager.verifyServer());
        // carol01 gets password secret3; later tests sign in with it and with the wrong wrong12.
        assertTrue(ClientSecurityManager.createNewAccount(Members.form("carol01", "secret3")));
    }

    private static String lastDialog()
    {
        List<String> d = StandIn.dialogs();

        // On an empty list "" is returned, so contains checks fail instead of throwing.
        return d.isEmpty() ? "" : d.get(d.size()-1);
    }

    private static String label(Component c, String suffix)
    {
        // Matches the first label whose text ends with suffix, so callers can wait for labels
        // whose start changes, such as the users-online count.
        JLabel label = StandIn.find(c, JLabel.class, l -> l.getText() != null && l.getText().endsWith(suffix));

        return (label == null) ? null : label.getText();
    }

    @Test
    @Order(1)
    void registerRefusesTakenId()
    {
        assertTrue(ClientSecurityManager.createNewAccount(Members.form("alice01", "secret1")));
        // Same id, different password, so the refusal can only come from the taken id.
        assertFalse(ClientSecurityManager.createNewAccount(Members.form("alice01", "other12")));
        assertTrue(lastDialog().contains("already taken"), lastDialog());
    }

    @Test
    @Order(2)
    void forgottenPasswordNeedsTheRightAnswer()
    {
        // The right answer returns the password itself; a wrong answer returns null.
        assertEquals("secret3", ClientSecurityManager.verifySecurityQuestion("carol01", QUESTION, "Rex"));
        assertNull(ClientSecurityManager.verifySecurityQuestion("carol01", QUESTION, "Max"));
    }

    @Test
    @Order(3)
    void signInVerifiesServerAndPassword() throws Exception
    {
        // The sign-in only starts here; the error dialog comes later, so the test awaits it.
        Members.signInOnFrame("carol01", "wrong12");
        await(() -> lastDialog().contains("Invalid user Id or password"));
        assertNull(SessionManager.getSID());

        Members.signInOnFrame("carol01", "secret3");
        // HServicePanel appears in the frame only after a successful sign-in.
        await(() -> StandIn.find(ClientFrame.getFrame(), HServicePanel.class) != null);
        assertEquals("Online", Session.status("carol01"));
        // The new account has no stored profile, so no Restoration dialog may appear.
        assertFalse(StandIn.dialogShown("Restoration"), "a new account has nothing to restore");
    }

    @Test
    @Order(4)
    void heartbeatCountsUsersOnlineAndUploadsProfile() throws Exception
    {
        // carol01 is the only user online, hence the count of 1.
        await(() -> "1 Users Online".equals(label(ClientFrame.getFrame(), "Users Online")));

        // Written straight into the client's state directory; the heartbeat uploads it because the
        // anonymous state names this file.
        Files.write(new File(PROFILE).toPath(), "<MyProfile><displayName>Carol C</displayName></MyProfile>".getBytes());
        PersistentState profile = new PersistentState()
        {
            public String getPersistentFile() { return PROFILE; }
            public void saveState() {}
            public void restoreState() {}
        };
        SessionManager.addPersistentState(profile);
        File stored = new File(ServerConstant.USER_DB_DIR+"/carol01/state/myprofile.xml");
        // The server's copy under carol01/state appears once a heartbeat has carried the file up.
        await(() -> stored.isFile());
        assertEquals("Carol C", DataBrowsingManager.getDisplayName("carol01"));

        // a change made while the server is out of reach goes up once it is back
        StandIn.stop();
        // The new profile is queued while the server is stopped; the broken-connection label shows
        // the client noticed.
        Files.write(new File(PROFILE).toPath(), "<MyProfile><displayName>Carol D</displayName></MyProfile>".getBytes());
        SessionManager.addPersistentState(profile);
        await(() -> label(ClientFrame.getFrame(), "Connection to server is broken") != null);
        StandIn.start();
        // After the restart the queued profile reaches the server and the display name becomes
        // Carol D.
        await(() -> "Carol D".equals(DataBrowsingManager.getDisplayName("carol01")));
    }

    @Test
    @Order(5)
    void signOutEndsTheSession() throws Exception
    {
        // signOut clicks the Sign Out item of the File menu and waits for the session id to clear.
        Members.signOut();
        assertEquals("Offline", Session.status("carol01"));
    }

    @Test
    @Order(6)
    void signInOnAnEmptyHomeRestoresTheProfile() throws Exception
    {
        // With the local profile gone, the next sign-in offers to restore it from the server.
        new File(PROFILE).delete();
        Members.signInOnFrame("carol01", "secret3");
        await(() -> new File(PROFILE).isFile());
        assertTrue(lastDialog().contains("Restoration"), lastDialog());
        // The restored file carries Carol D, the last value uploaded in test 4.
        assertTrue(new String(Files.readAllBytes(new File(PROFILE).toPath())).contains("Carol D"));
    }

    @Test
    @Order(7)
    void theLoginNameIsListedOnce() throws Exception
    {
        await(() -> StandIn.find(ClientFrame.getFrame(), HServicePanel.class) != null);
        Members.signOut();
        await(() -> StandIn.find(ClientFrame.getFrame(), HLoginPanel.class) != null);
        // After two sign-ins as carol01 the login combo holds the name once, not once per sign-in.
        assertEquals(1, StandIn.find(StandIn.find(ClientFrame.getFrame(), HLoginPanel.class), JComboBox.class).getItemCount());
    }

    @Test
    @Order(8)
    void declinedRestoreKeepsTheServerCertificate() throws Exception
    {
        // An empty home again, so the Restoration dialog comes up.
        new File(PROFILE).delete();

        // the presser waits while the user answers No
        synchronized (StandIn.class)
        {
            // Holding StandIn's lock keeps its dialog presser waiting, so the test itself answers
            // the Restoration dialog.
            Members.signInOnFrame("carol01", "secret3");
            await(() -> Members.dialog(RESTORATION) != null);
            // Button index 1 in the dialog's content pane is taken as No; the click runs on the
            // event thread.
            SwingUtilities.invokeAndWait(() -> Members.all(Members.dialog(RESTORATION).getContentPane(), AbstractButton.class).get(1).doClick());
        }
        // Declining restoration removes the whole local state directory.
        await(() -> !new File(FileConstant.STATE_DIR).exists());

        Members.signInOnFrame("carol01", "secret3");
        await(() -> StandIn.find(ClientFrame.getFrame(), HServicePanel.class) != null);
        // No Security Alert on the next sign-in shows the server certificate survived the removed
        // state directory.
        assertFalse(StandIn.dialogShown("Security Alert"));
    }

    @Test
    @Order(9)
    @SuppressWarnings("removal")
    void exitSignsOut() throws Exception
    {
        // Makes System.exit throw instead of stopping the JVM; checkPermission allows everything
        // else so the test and client keep running.
        System.setSecurityManager(new SecurityManager()
        {
            public void checkPermission(Permission p) {}
            public void checkExit(int status) { throw new SecurityException("exit "+status); }
        });

        try
        {
            // exit() is expected to sign out and then call System.exit, whose status ends up in
            // the exception message.
            Members.frame().exit();
        }
        catch (SecurityException e)
        {
            // "exit 0" shows the status passed was 0.
            assertEquals("exit 0", e.getMessage());
        }
        finally
        {
            // Cleared in finally so later test classes run without this security manager.
            System.setSecurityManager(null);
        }

        assertEquals("Offline", Session.status("carol01"));
        // An Exit dialog was recorded while the client exited.
        assertTrue(lastDialog().contains("Exit"), lastDialog());
    }
}
