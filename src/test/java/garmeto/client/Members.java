package garmeto.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.PersistentState;
import garmeto.client.widget.dialog.HRegisterDialog;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.server.StandIn;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.function.BooleanSupplier;

import javax.swing.JComboBox;
import javax.swing.JPasswordField;

/**
 * Test helper for jobs with two users in one JVM: the client keeps one identity
 * at a time (SessionManager, HLoginPanel), so the users take turns signing in
 * through the client's own login panel, against the stand-in server.
 */
class Members
{
    static final String PASSWORD = "secret9";

    /**
     * Starts the stand-in and registers each id (password PASSWORD).
     */
    static void register(String... ids) throws Exception
    {
        StandIn.start();
        assertTrue(ClientSecurityManager.verifyServer());

        for (final String id : ids)
        {
            assertTrue(ClientSecurityManager.createNewAccount(new HRegisterDialog()
            {
                public String getId() { return id; }
                public String getPassword() { return PASSWORD; }
                public String getPasswordAgain() { return PASSWORD; }
                public String getQuestion() { return ClientConstant.questions[1]; }
                public String getAnswer() { return "Rex"; }
                public String getEmail() { return id+"@example.org"; }
                public String getFriend() { return null; }
                public boolean isSubscriber() { return false; }
            }), id);
        }
    }

    /**
     * Signs in as id with the login panel (the previous user's session stops).
     */
    static void signIn(String id) throws Exception
    {
        HLoginPanel panel = new HLoginPanel();
        find(panel, JComboBox.class).setSelectedItem(id);
        find(panel, JPasswordField.class).setText(PASSWORD);
        panel.login();

        assertEquals(id, HLoginPanel.getUID());
        assertTrue(SessionManager.getSID() != null);
    }

    /**
     * Queues a state for the heartbeat and waits until the server keeps it.
     */
    static void synchronize(PersistentState state, File stored) throws Exception
    {
        long before = stored.lastModified();
        SessionManager.addPersistentState(state);
        await(() -> stored.lastModified() != before);
    }

    static void await(BooleanSupplier condition) throws Exception
    {
        for (int i=0;i<150 && !condition.getAsBoolean();i++)
            Thread.sleep(200);

        assertTrue(condition.getAsBoolean());
    }

    /**
     * @return the first component of that type in c, depth first, or null
     */
    static <T> T find(Component c, Class<T> type)
    {
        if (type.isInstance(c))
            return type.cast(c);

        if (c instanceof Container)
        {
            for (Component child : ((Container)c).getComponents())
            {
                T found = find(child, type);

                if (found != null)
                    return found;
            }
        }

        return null;
    }
}
