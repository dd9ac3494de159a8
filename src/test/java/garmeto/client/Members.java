package garmeto.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.PersistentState;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaUser;
import garmeto.client.widget.dialog.HRegisterDialog;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.server.StandIn;
import garmeto.util.ByteVector;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Test helper for jobs with two users in one JVM: the client keeps one identity
 * at a time (SessionManager, HLoginPanel), so the users take turns signing in
 * through the client's own login panel, against the stand-in server.
 */
class Members
{
    /**
     * Every user that register creates has this password, and signIn and signInElsewhere rely on
     * that. SignInTest's own account uses a different one.
     */
    static final String PASSWORD = "secret9";

    /**
     * The field is static, so all test classes in one JVM share a single client window.
     */
    private static ClientFrame frame;

    /**
     * Starts the stand-in and registers each id (password PASSWORD).
     */
    static void register(String... ids) throws Exception
    {
        StandIn.start();
        assertTrue(ClientSecurityManager.verifyServer());

        // The id is the assertion message, so a failure names the id that could not register.
        for (String id : ids)
            assertTrue(ClientSecurityManager.createNewAccount(form(id, PASSWORD)), id);
    }

    /**
     * @return the registration dialog as the user fills it in
     */
    static HRegisterDialog form(String id, String password)
    {
        // The question at index 1 and the answer "Rex" are what SignInTest's forgotten-password
        // test asks for. Both password fields return the same value.
        return new HRegisterDialog()
        {
            public String getId() { return id; }
            public String getPassword() { return password; }
            public String getPasswordAgain() { return password; }
            public String getQuestion() { return ClientConstant.questions[1]; }
            public String getAnswer() { return "Rex"; }
            public String getEmail() { return id+"@example.org"; }
            public String getFriend() { return null; }
            public boolean isSubscriber() { return false; }
        };
    }

    /**
     * Signs in as id with the login panel (the previous user's session stops).
     */
    static void signIn(String id) throws Exception
    {
        HLoginPanel panel = new HLoginPanel();
        // find takes the first combo box and password field in the panel, depth first.
        find(panel, JComboBox.class).setSelectedItem(id);
        find(panel, JPasswordField.class).setText(PASSWORD);
        panel.login();

        // Both checks must hold: the client now reports this id, and it has a session id.
        assertEquals(id, HLoginPanel.getUID());
        assertTrue(SessionManager.getSID() != null);
    }

    /**
     * @return the client's window, opened on the first call
     */
    static ClientFrame frame()
    {
        if (frame == null)
        {
            frame = new ClientFrame();
            frame.addBackgroundImage();
            frame.autoSizeFrame();
            frame.setVisible(true);
        }

        return frame;
    }

    /**
     * Types id and password into the login panel of the client's window and starts
     * the sign-in; the answer comes later.
     */
    static void signInOnFrame(String id, String password) throws Exception
    {
        // The window is opened first. The login panel may be built later, so the wait is for its
        // password field.
        frame();
        await(() -> StandIn.find(ClientFrame.getFrame(), JPasswordField.class) != null);
        // invokeAndWait sets both fields on the event thread before start() reads them.
        SwingUtilities.invokeAndWait(() -> {
            StandIn.find(ClientFrame.getFrame(), JComboBox.class).setSelectedItem(id);
            StandIn.find(ClientFrame.getFrame(), JPasswordField.class).setText(password);
        });
        // This returns before the server answers. Callers wait for the outcome themselves.
        frame.start();
    }

    /**
     * Chooses Sign Out in the File menu of the client's window and waits until the session ends.
     */
    static void signOut() throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            // Menu 0 is File, and FILE_MENU[7] holds the Sign Out text. getItem returns null for a
            // separator, hence the null check.
            JMenu file = ClientFrame.getFrame().getJMenuBar().getMenu(0);
            file.setSelected(true);

            for (int i=0;i<file.getItemCount();i++)
                if (file.getItem(i) != null && ClientConstant.FILE_MENU[7].equals(file.getItem(i).getText()))
                    file.getItem(i).doClick();

            file.setSelected(false);
        });
        // Sign-out finishes on another thread, so this waits for the session id to clear.
        await(() -> SessionManager.getSID() == null);
    }

    /**
     * Signs id in as on another computer, with the login request as ClientSecurityManager builds it.
     *
     * @return that session's id
     */
    static String signInElsewhere(String id)
    {
        DOMTag root = new DOMTag("http://www.vendor.example", "Registrar");
        DOMTag login = new DOMTag("http://www.vendor.example", "login", "garmeto.server.instruction.Registrar", false, 1, true);
        // MetaUser holds only id and password here. The other fields are "NA".
        login.appendDocument(new MetaUser(id, PASSWORD, "NA", "NA", "NA").getXML());
        root.appendDocument(login);
        ByteVector request = new ByteVector(1);
        request.setInstruction(root.toString().getBytes());

        // The sId comes from the server's answer. It is a second session for id, separate from the
        // one SessionManager holds.
        return TagExtractor.extractTagValue(DOMTag.parse(ClientAdapter.instructionRequest(request, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT)), "sId");
    }

    /**
     * Queues a state for the heartbeat and waits until the server keeps it.
     */
    static void synchronize(PersistentState state, File stored) throws Exception
    {
        // The time is read before queuing, so only a later write ends the wait. A missing file
        // reads as 0. A rewrite that keeps the same modification time is missed, and the wait
        // fails.
        long before = stored.lastModified();
        SessionManager.addPersistentState(state);
        await(() -> stored.lastModified() != before);
    }

    static void await(BooleanSupplier condition) throws Exception
    {
        // This makes at most 150 polls 200 ms apart, about 30 s.
        for (int i=0;i<150 && !condition.getAsBoolean();i++)
            Thread.sleep(200);

        // The condition is checked once more, so a success on the last poll still passes and a
        // timeout fails.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * @return the showing dialog with that title, or null
     */
    static JDialog dialog(String title)
    {
        for (Window w : Window.getWindows())
            if (w.isShowing() && w instanceof JDialog && title.equals(((JDialog)w).getTitle()))
                return (JDialog)w;

        return null;
    }

    /**
     * Shows c in a window of its own.
     */
    static JFrame show(Component c) throws Exception
    {
        // A one-element array because the lambda cannot assign a local.
        JFrame[] f = new JFrame[1];
        SwingUtilities.invokeAndWait(() -> {
            f[0] = new JFrame(c.getClass().getSimpleName());
            f[0].getContentPane().add(c);
            f[0].setSize(700, 500);
            f[0].setVisible(true);
        });

        return f[0];
    }

    /**
     * Double-clicks the row whose column holds value, as the user opens an item.
     */
    static void open(JTable t, int column, String value) throws Exception
    {
        SwingUtilities.invokeAndWait(() -> {
            // If several rows hold the value, each match replaces the selection, so the last one
            // is selected.
            for (int row=0;row<t.getRowCount();row++)
                if (value.equals(t.getValueAt(row, column)))
                    t.setRowSelectionInterval(row, row);
        });
        // Read after invokeAndWait returns, so the selection is already made.
        assertTrue(t.getSelectedRow() >= 0, value);
        // invokeLater keeps the test from blocking on whatever the open shows. The event is click
        // count 2, button 1, at (5, 5).
        SwingUtilities.invokeLater(() -> t.dispatchEvent(new MouseEvent(t, MouseEvent.MOUSE_CLICKED,
            System.currentTimeMillis(), 0, 5, 5, 2, false, MouseEvent.BUTTON1)));
    }

    /**
     * @return the first component of that type in c, depth first, shown or not, or null
     */
    static <T> T find(Component c, Class<T> type)
    {
        // The predicate accepts anything, so the first match is returned.
        return StandIn.find(c, type, found -> true);
    }

    /**
     * @return the buttons under c, shown or not, that an action listener of the class named listener hears
     */
    static List<AbstractButton> buttons(Component c, String listener)
    {
        return all(c, AbstractButton.class).stream()
            .filter(b -> List.of(b.getActionListeners()).stream().anyMatch(l -> l.getClass().getSimpleName().equals(listener)))
            .toList();
    }

    /**
     * @return the components of that type under c, shown or not
     */
    static <T> List<T> all(Component c, Class<T> type)
    {
        // Pre-order: c itself comes before its children.
        List<T> list = new ArrayList<T>();

        if (type.isInstance(c))
            list.add(type.cast(c));

        if (c instanceof Container)
            for (Component child : ((Container)c).getComponents())
                list.addAll(all(child, type));

        return list;
    }
}
