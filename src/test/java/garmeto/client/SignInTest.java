package garmeto.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.PersistentState;
import garmeto.arch.core.ServerConstant;
import garmeto.client.widget.dialog.HRegisterDialog;
import garmeto.server.StandIn;
import garmeto.server.instruction.Session;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Jobs 1.1-1.7 against the stand-in server, through the client's own classes.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SignInTest
{
    private static final String QUESTION = ClientConstant.questions[1];
    private static final String PROFILE = FileConstant.STATE_DIR+File.separator+"myprofile.xml";

    private static ClientFrame frame;

    @BeforeAll
    static void start() throws Exception
    {
        StandIn.start();
        assertTrue(ClientSecurityManager.verifyServer());
        assertTrue(ClientSecurityManager.createNewAccount(form("carol01", "secret3")));
    }

    private static HRegisterDialog form(String id, String password)
    {
        return new HRegisterDialog()
        {
            public String getId() { return id; }
            public String getPassword() { return password; }
            public String getPasswordAgain() { return password; }
            public String getQuestion() { return QUESTION; }
            public String getAnswer() { return "Rex"; }
            public String getEmail() { return id+"@example.org"; }
            public String getFriend() { return null; }
            public boolean isSubscriber() { return false; }
        };
    }

    private static String lastDialog()
    {
        List<String> d = StandIn.dialogs();

        return d.isEmpty() ? "" : d.get(d.size()-1);
    }

    private static void await(BooleanSupplier condition) throws Exception
    {
        for (int i=0;i<150 && !condition.getAsBoolean();i++)
            Thread.sleep(200);

        assertTrue(condition.getAsBoolean());
    }

    private static String label(Component c, String suffix)
    {
        if (c instanceof JLabel && ((JLabel)c).getText() != null && ((JLabel)c).getText().endsWith(suffix))
            return ((JLabel)c).getText();

        if (c instanceof Container)
            for (Component child : ((Container)c).getComponents())
                if (label(child, suffix) != null)
                    return label(child, suffix);

        return null;
    }

    private static void signIn(String id, String password) throws Exception
    {
        if (frame == null)
        {
            frame = new ClientFrame();
            frame.addBackgroundImage();
            frame.autoSizeFrame();
            frame.setVisible(true);
        }

        await(() -> StandIn.find(ClientFrame.getFrame(), JPasswordField.class) != null);
        SwingUtilities.invokeAndWait(() -> {
            StandIn.find(ClientFrame.getFrame(), JComboBox.class).setSelectedItem(id);
            StandIn.find(ClientFrame.getFrame(), JPasswordField.class).setText(password);
        });
        frame.start();
    }

    private static void signOut() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            JMenu file = ClientFrame.getFrame().getJMenuBar().getMenu(0);
            file.setSelected(true);

            for (int i=0;i<file.getItemCount();i++)
                if (file.getItem(i) != null && ClientConstant.FILE_MENU[7].equals(file.getItem(i).getText()))
                    file.getItem(i).doClick();

            file.setSelected(false);
        });
        await(() -> SessionManager.getSID() == null);
    }

    @Test
    @Order(1)
    void registerRefusesTakenId()
    {
        assertTrue(ClientSecurityManager.createNewAccount(form("alice01", "secret1")));
        assertFalse(ClientSecurityManager.createNewAccount(form("alice01", "other12")));
        assertTrue(lastDialog().contains("already taken"), lastDialog());
    }

    @Test
    @Order(2)
    void forgottenPasswordNeedsTheRightAnswer()
    {
        assertEquals("secret3", ClientSecurityManager.verifySecurityQuestion("carol01", QUESTION, "Rex"));
        assertNull(ClientSecurityManager.verifySecurityQuestion("carol01", QUESTION, "Max"));
    }

    @Test
    @Order(3)
    void signInVerifiesServerAndPassword() throws Exception
    {
        signIn("carol01", "wrong12");
        await(() -> lastDialog().contains("Invalid user Id or password"));
        assertNull(SessionManager.getSID());

        signIn("carol01", "secret3");
        await(() -> SessionManager.getSID() != null);
        assertEquals("Online", Session.status("carol01"));
    }

    @Test
    @Order(4)
    void heartbeatCountsUsersOnlineAndUploadsProfile() throws Exception
    {
        await(() -> "1 Users Online".equals(label(ClientFrame.getFrame(), "Users Online")));

        Files.write(new File(PROFILE).toPath(), "<MyProfile><displayName>Carol C</displayName></MyProfile>".getBytes());
        SessionManager.addPersistentState(new PersistentState()
        {
            public String getPersistentFile() { return PROFILE; }
            public void saveState() {}
            public void restoreState() {}
        });
        File stored = new File(ServerConstant.USER_DB_DIR+"/carol01/state/myprofile.xml");
        await(() -> stored.isFile());
        assertEquals("Carol C", DataBrowsingManager.getDisplayName("carol01"));
    }

    @Test
    @Order(5)
    void signOutEndsTheSession() throws Exception
    {
        signOut();
        assertEquals("Offline", Session.status("carol01"));
    }

    @Test
    @Order(6)
    void signInOnAnEmptyHomeRestoresTheProfile() throws Exception
    {
        new File(PROFILE).delete();
        signIn("carol01", "secret3");
        await(() -> new File(PROFILE).isFile());
        assertTrue(lastDialog().contains("Restoration"), lastDialog());
        assertTrue(new String(Files.readAllBytes(new File(PROFILE).toPath())).contains("Carol C"));
    }

    @Test
    @Order(7)
    @SuppressWarnings("removal")
    void exitSignsOut() throws Exception
    {
        System.setSecurityManager(new SecurityManager()
        {
            public void checkPermission(Permission p) {}
            public void checkExit(int status) { throw new SecurityException("exit "+status); }
        });

        try
        {
            frame.exit();
        }
        catch (SecurityException e)
        {
            assertEquals("exit 0", e.getMessage());
        }
        finally
        {
            System.setSecurityManager(null);
        }

        assertEquals("Offline", Session.status("carol01"));
        assertTrue(lastDialog().contains("Exit"), lastDialog());
    }
}
