/*
 * Starts the whole client in this JVM and walks its local jobs through real menus, dialogs, the
 * launch bar and the tray menu. The tests run in @Order and depend on each other. Test 1 leaves
 * the start page off for test 3's sign-in. Test 2's preferences set the tab and status that test 3
 * checks. Test 9 quits the program and starts it again. The helpers find showing components by
 * type and predicate on the event thread. Items that open modal dialogs are clicked later, so the
 * test thread stays free. forgetPreferences deletes the saved state afterwards.
 */
package garmeto.client;

import static garmeto.client.Members.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.client.widget.HIconSelector;
import garmeto.client.widget.HSpinner;
import garmeto.client.widget.factory.SystemTrayFactory;
import garmeto.client.widget.panel.HAlertsPreferencePanel;
import garmeto.client.widget.panel.HAppointmentsPanel;
import garmeto.client.widget.panel.HGeneralPreferencePanel;
import garmeto.client.widget.panel.HItemsPanel;
import garmeto.client.widget.panel.HMatchedPanel;
import garmeto.client.widget.panel.HSuggestionPanel;
import garmeto.server.StandIn;
import garmeto.server.instruction.Session;
import garmeto.util.filter.HAudioFilter;

import java.awt.CheckboxMenuItem;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The client's local jobs (preferences, launch bar and tray menu, window, help,
 * cache, menus), from the program's start, through its own menus and dialogs.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LocalJobsTest
{
    private static final String STATE = FileConstant.STATE_DIR+File.separator;

    @BeforeAll
    static void start() throws Exception
    {
        StandIn.start();
        assertTrue(ClientSecurityManager.verifyServer());
        // The account is created through an anonymous register dialog whose getters return fixed
        // answers, so no dialog has to be filled in.
        assertTrue(ClientSecurityManager.createNewAccount(new garmeto.client.widget.dialog.HRegisterDialog()
        {
            public String getId() { return "lena01"; }
            public String getPassword() { return "secret5"; }
            public String getPasswordAgain() { return "secret5"; }
            public String getQuestion() { return ClientConstant.questions[0]; }
            public String getAnswer() { return "Smith"; }
            public String getEmail() { return "lena01@example.org"; }
            public String getFriend() { return null; }
            public boolean isSubscriber() { return false; }
        }));
        // one launch bar a program: drop those of earlier starts in this JVM, and their hold on the shared status button
        edt(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof LaunchBar)
                {
                    // Component 1 of the bar's content pane holds its buttons; each child there is
                    // cast to AbstractButton.
                    for (Component c : ((Container)((LaunchBar)w).getContentPane().getComponent(1)).getComponents())
                        for (java.awt.event.ActionListener l : ((AbstractButton)c).getActionListeners())
                            ((AbstractButton)c).removeActionListener(l);
                    w.dispose();
                }
        });
        // Started after the old bars are gone, so launchBar() finds this start's bar.
        GarmetoClient.main(new String[0]);
    }

    /** the next test class starts from the default preferences */
    @AfterAll
    static void forgetPreferences()
    {
        // Only these state files are removed; others, such as window.state, stay.
        for (String f : new String[] { "auto", "login", "start", "upgrade", "tab", "online", "inactive", "time", "download" })
            new File(STATE+f+".state").delete();

        garmeto.util.FileOperation.removeEntireDirectory(new File(STATE+"popup"));
        garmeto.util.FileOperation.removeEntireDirectory(new File(FileConstant.AUDIO_DIR));
    }

    /** the bar's width once the window system has caught up with its last slide */
    private static int settledWidth(LaunchBar bar) throws Exception
    {
        // Keeps the last two widths read across polls. It is done when two reads in a row agree
        // and are 11 (in) or 41 (out); reads 25, 41, 41 stop at 41. Starting at 0 forces at least
        // two polls.
        int[] w = { -1, 0 };
        await(() -> {
            w[0] = w[1];
            w[1] = bar.getWidth();
            return w[0] == w[1] && (w[1] == 11 || w[1] == 41);
        });
        return w[1];
    }

    private static void edt(Runnable r) throws Exception
    {
        SwingUtilities.invokeAndWait(r);
    }

    /** the first component of that type in a showing window that passes the test */
    private static <T> T find(Class<T> type, Predicate<T> test) throws Exception
    {
        Object[] found = new Object[1];
        edt(() -> {
            for (Window w : Window.getWindows())
                if (w.isShowing() && found[0] == null)
                    found[0] = find(w, type, test);
        });
        return type.cast(found[0]);
    }

    private static <T> T find(Component c, Class<T> type, Predicate<T> test)
    {
        // Adds isShowing to the caller's test, so hidden components inside a showing window are
        // skipped.
        return StandIn.find(c, type, found -> ((Component)found).isShowing() && test.test(found));
    }

    private static Window window(String title) throws Exception
    {
        // Waits for the window, then looks it up again to return it.
        await(() -> showing(title) != null);
        return showing(title);
    }

    private static Window showing(String title)
    {
        for (Window w : Window.getWindows())
            if (w.isShowing() && (title.equals(w instanceof Dialog ? ((Dialog)w).getTitle() : w.getName())
                || find(w, JLabel.class, l -> title.equals(l.getText())) != null))
                return w;

        return null;
    }

    private static LaunchBar launchBar()
    {
        LaunchBar bar = null;

        for (Window w : Window.getWindows()) // the newest
            if (w instanceof LaunchBar && w.isShowing())
                bar = (LaunchBar)w;

        return bar;
    }

    /** the item of menu m (main menu bar) with that text, looked up in nested menus too */
    private static JMenuItem item(int m, String text) throws Exception
    {
        JMenuItem[] found = new JMenuItem[1];
        edt(() -> {
            JMenu menu = ClientFrame.getFrame().getJMenuBar().getMenu(m);
            // Selecting and then deselecting fires the menu's selection events before the search
            // and leaves the menu closed.
            menu.setSelected(true);
            menu.setSelected(false);
            found[0] = item(menu, text);
        });
        // The item text is the failure message.
        assertNotNull(found[0], text);
        return found[0];
    }

    private static JMenuItem item(JMenu menu, String text)
    {
        for (int i=0;i<menu.getItemCount();i++)
        {
            JMenuItem jmi = menu.getItem(i);

            // getItem gives null for separators, so they are skipped.
            if (jmi != null && text.equals(jmi.getText()))
                return jmi;

            // Depth-first; a submenu that holds the item is searched a second time to return it.
            if (jmi instanceof JMenu && item((JMenu)jmi, text) != null)
                return item((JMenu)jmi, text);
        }

        return null;
    }

    /** the preference dialog's OK (0), Cancel (1) or Apply (2) button */
    private static AbstractButton dialogButton(Window pref, int i)
    {
        // The OK, Cancel and Apply buttons are found by position, as the three children of a
        // GridLayout panel.
        return StandIn.find(pref, AbstractButton.class, b -> b.getParent().getLayout() instanceof java.awt.GridLayout
            && b.getParent().getComponentCount() == 3 && b.getParent().getComponent(i) == b);
    }

    /** clicks later, for items that open modal dialogs */
    private static void click(AbstractButton b)
    {
        // invokeLater returns at once; doClick on a modal dialog's opener blocks until the dialog
        // closes, which would freeze an invokeAndWait.
        SwingUtilities.invokeLater(() -> b.doClick());
    }

    /** an item of the launch bar's menu, shown by its status button */
    private static JMenuItem launchItem(String text) throws Exception
    {
        LaunchBar bar = launchBar();
        JMenuItem jmi = null;

        for (int i=0;i<2 && jmi == null;i++) // the first click may close it
        {
            // The status button is the bar's button not placed directly in its content pane.
            edt(() -> find(bar, AbstractButton.class, b -> b.getParent() != bar.getContentPane()).doClick());
            // Only items of a popup invoked by this bar count, so submenu items, whose popup
            // belongs to their JMenu, are not found here.
            jmi = find(JMenuItem.class, m -> text.equals(m.getText()) && ((JPopupMenu)m.getParent()).getInvoker() == bar);
        }
        assertNotNull(jmi, text);
        return jmi;
    }

    private static String read(String file) throws Exception
    {
        return new String(Files.readAllBytes(new File(file).toPath()));
    }

    @Test
    @Order(1)
    void clearCacheAndStartPageWhileSignedOut() throws Exception
    {
        // Puts a cached file and a profile in place, so Clear Cache has something to remove.
        new File(FileConstant.CACHE_DIR).mkdirs();
        new File(STATE).mkdirs();
        Files.write(new File(FileConstant.CACHE_DIR, "x.png").toPath(), new byte[1]);
        Files.write(new File(STATE+"myprofile.xml").toPath(), "<MyProfile/>".getBytes());

        click(item(0, "Clear Cache"));
        // Clear Cache removes the whole cache directory and the profile, then shows its dialog.
        await(() -> !new File(FileConstant.CACHE_DIR).exists() && !new File(STATE+"myprofile.xml").exists());
        assertTrue(StandIn.dialogShown("Clear Cache"));

        // the start page is off for the sign-in below: it opens the tabs at once
        JMenuItem start = item(0, "Show Start Page");
        // Each click flips start.state; three clicks end with the file present, as after the
        // first.
        edt(start::doClick);
        assertTrue(new File(STATE+"start.state").exists());
        edt(start::doClick);
        assertFalse(new File(STATE+"start.state").exists());
        edt(start::doClick);
    }

    @Test
    @Order(2)
    void preferencesAreSaved() throws Exception
    {
        File wav = new File(FileConstant.HOME_DIR, "ding.wav");
        // A bundled sound is copied out as ding.wav for the file chooser to pick.
        Files.copy(getClass().getResourceAsStream("/"+FileConstant.AUDIO_THEME_DIR+"signin.wav"), wav.toPath(),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        click(item(0, "Preferences..."));
        Window pref = window("Garmeto - Preferences");

        // general
        edt(() -> {
            find(pref, JCheckBox.class, c -> c.getText().startsWith("Automatically sign")).doClick();
            find(pref, JCheckBox.class, c -> c.getText().startsWith("Automatically check")).doClick();
            // The combo with four items is the start tab; Contacts is saved as tab 1.
            find(pref, JComboBox.class, c -> c.getItemCount() == 4).setSelectedItem("Contacts");
            find(pref, JTextField.class, t -> true).setText(FileConstant.HOME_DIR+"in");
            JComboBox<?>[] status = { null, null };
            // The predicate returns false so every checkbox is visited; each "Show me as" box
            // picks the combo beside it, the first for inactive state and the second for online
            // state.
            find(pref, JCheckBox.class, c -> {
                if (c.getText().equals("Show me as"))
                {
                    c.doClick();
                    status[status[0] == null ? 0 : 1] = find(c.getParent(), JComboBox.class, b -> true);
                }
                return false;
            });
            status[0].setSelectedItem("Busy");
            status[1].setSelectedItem("Away");
            find(pref, HSpinner.class, s -> true).setValue(5);
        });
        // The 5 set in the spinner is read back as 30: 5 × 60 s over 10-second ticks.
        int ticks = HGeneralPreferencePanel.restoreInactiveTime(); // before OK applies it

        // alerts
        edt(() -> find(pref, AbstractButton.class, b -> "Alerts".equals(b.getText())).doClick());
        edt(() -> {
            // Unticks the items alert; the contact alert keeps its default of true.
            find(pref, JCheckBox.class, c -> c.getText().toLowerCase().contains("item")).doClick();
            find(pref, HSpinner.class, s -> true).setValue(15);
        });

        // sounds: a .wav chosen with the audio filter, muted, previewed
        edt(() -> find(pref, AbstractButton.class, b -> "Sounds".equals(b.getText())).doClick());
        edt(() -> find(pref, JList.class, l -> true).setSelectedIndex(0));
        JTextField soundFile = find(JTextField.class, t -> SwingUtilities.getWindowAncestor(t) == pref);
        Container options = soundFile.getParent();
        AbstractButton[] buttons = new AbstractButton[2];
        edt(() -> {
            // In the sound options panel, component 0 plays the sound and the East component opens
            // the chooser.
            buttons[0] = (AbstractButton)options.getComponent(0);                                        // play
            buttons[1] = (AbstractButton)((java.awt.BorderLayout)options.getLayout()).getLayoutComponent("East"); // browse
        });
        click(buttons[1]);
        await(() -> StandIn.dialogShown("Select an Audio file"));
        JFileChooser chooser = find(JFileChooser.class, c -> true);
        assertTrue(chooser.getFileFilter() instanceof HAudioFilter);
        // The audio filter accepts the .wav and rejects an .mp3 name.
        assertTrue(chooser.getFileFilter().accept(wav));
        assertFalse(chooser.getFileFilter().accept(new File("song.mp3")));
        edt(() -> {
            chooser.setSelectedFile(wav);
            chooser.approveSelection();
        });
        await(() -> wav.getAbsolutePath().equals(soundFile.getText()));
        edt(() -> find(pref, JCheckBox.class, c -> c.getText().equals("Mute this sound")).doClick());
        edt(buttons[0]::doClick);

        // Apply saves the sounds; Reset, then OK, brings the default sounds back
        File signin = new File(FileConstant.AUDIO_DIR, "signin.state");
        edt(() -> dialogButton(pref, 2).doClick());
        await(() -> signin.length() > 0);
        // signin.state holds the sound's path and its mute flag, joined by a colon.
        assertEquals(wav.getAbsolutePath()+":true", read(signin.getPath()));
        long applied = signin.lastModified();
        // The Reset button is found by its ResetAction listener.
        edt(() -> find(pref, AbstractButton.class, b -> List.of(b.getActionListeners()).stream()
            .anyMatch(l -> l.getClass().getSimpleName().equals("ResetAction"))).doClick());

        // OK applies every panel
        edt(() -> dialogButton(pref, 0).doClick());
        await(() -> !pref.isShowing());
        // OK rewrites the sound state after Reset, so the file's time changes and the mute flag is
        // gone.
        await(() -> signin.lastModified() != applied);
        assertFalse(read(signin.getPath()).endsWith(":true"), "the sign-in sound is not muted any more");

        assertTrue(new File(STATE+"auto.state").exists());
        assertTrue(new File(STATE+"upgrade.state").exists());
        assertEquals(1, garmeto.client.widget.panel.HTabPanel.getTabState());
        assertEquals(FileConstant.HOME_DIR+"in", HGeneralPreferencePanel.restoreDownloadDirectory());
        assertEquals(30, ticks, "kept in 10-second ticks as soon as it is set");
        assertEquals(30, HGeneralPreferencePanel.restoreInactiveTime());
        assertEquals("Busy", HGeneralPreferencePanel.restoreInactiveState());
        assertEquals("Away", HGeneralPreferencePanel.restoreOnlineState());
        assertFalse(HAlertsPreferencePanel.restoreAlertState(HAlertsPreferencePanel.ITEMS_ALERT_FILE));
        assertTrue(HAlertsPreferencePanel.restoreAlertState(HAlertsPreferencePanel.CONTACT_ALERT_FILE));
        assertEquals(15, HAlertsPreferencePanel.restorePeriodState(HAlertsPreferencePanel.MATCHED_PERIOD_FILE));
        assertFalse(StandIn.dialogShown("Invalid Audio"));
    }

    @Test
    @Order(3)
    void signInAppliesThePreferences() throws Exception
    {
        edt(() -> {
            find(ClientFrame.getFrame(), JComboBox.class, b -> true).setSelectedItem("lena01");
            find(ClientFrame.getFrame(), JPasswordField.class, f -> true).setText("secret5");
            // Posting the field's action signs in as Enter would.
            find(ClientFrame.getFrame(), JPasswordField.class, f -> true).postActionEvent();
        });
        await(() -> SessionManager.getSID() != null && Members.find(ClientFrame.getFrame(), JTabbedPane.class) != null);
        // Away is the online status chosen in test 2, and tab 1 is the Contacts tab chosen there.
        await(() -> "Away".equals(Session.status("lena01")));
        assertEquals("Away", HIconSelector.getCurrentState());
        assertEquals(1, Members.find(ClientFrame.getFrame(), JTabbedPane.class).getSelectedIndex());
        assertTrue(new File(STATE+"login.state").exists());
    }

    @Test
    @Order(4)
    void goToEachTabAndCheckForEachAlertPanel() throws Exception
    {
        for (int i=0;i<ClientConstant.GO_TO_MENU.length;i++)
        {
            // Go-to item i must select tab i.
            edt(item(2, ClientConstant.GO_TO_MENU[i])::doClick);
            assertEquals(i, Members.find(ClientFrame.getFrame(), JTabbedPane.class).getSelectedIndex());
        }

        Class<?>[] panels = { HSuggestionPanel.class, HMatchedPanel.class, HAppointmentsPanel.class, HItemsPanel.class };

        for (int i=0;i<panels.length;i++)
        {
            // Each check-for item must bring up its alert panel, in the same order as the array.
            edt(item(2, ClientConstant.CHECK_FOR_MENU[i])::doClick);
            Class<?> panel = panels[i];
            await(() -> {
                try { return find(panel, p -> true) != null; } catch (Exception e) { return false; }
            });
        }
    }

    @Test
    @Order(5)
    void launchBarSlidesAndChangesTheStatus() throws Exception
    {
        LaunchBar bar = launchBar();
        int[] width = new int[3];

        for (int i=0;i<3;i++)
        {
            width[i] = settledWidth(bar);
            // Each click slides the bar: widths alternate between 11 and 41, so the first two sum
            // to 52 and the third equals the first.
            edt(((AbstractButton)bar.getContentPane().getComponent(0))::doClick);
        }
        assertEquals(52, width[0]+width[1]); // 11 in, 41 out
        assertEquals(width[0], width[2]);

        JMenu status = (JMenu)launchItem("My Status");
        assertTrue(status.isEnabled());
        edt(item(status, "Busy")::doClick);
        await(() -> "Busy".equals(Session.status("lena01")));
        assertEquals("Busy", HIconSelector.getCurrentState());
    }

    @Test
    @Order(6)
    void alwaysOnTopFromToolsLaunchBarAndTray() throws Exception
    {
        File ontop = new File(SystemTrayFactory.ON_TOP_STATE_FILE);
        LaunchBar bar = launchBar();

        edt(item(1, "Always on Top")::doClick);
        // The Tools item writes the on-top state file and sets both the frame and the bar on top;
        // the launch bar item turns both off again.
        assertTrue(ontop.exists());
        assertTrue(ClientFrame.getFrame().isAlwaysOnTop() && bar.isAlwaysOnTop());

        edt(launchItem("Always on Top")::doClick);
        assertFalse(ontop.exists());
        assertFalse(ClientFrame.getFrame().isAlwaysOnTop() || bar.isAlwaysOnTop());

        PopupMenu tray = new SystemTrayFactory().createPopupMenu(null);
        CheckboxMenuItem onTop = (CheckboxMenuItem)tray.getItem(3);
        edt(() -> {
            // CheckboxMenuItem.setState fires no ItemEvent, so the event is dispatched by hand to
            // run the tray's listener.
            onTop.setState(true);
            onTop.dispatchEvent(new ItemEvent(onTop, ItemEvent.ITEM_STATE_CHANGED, onTop.getLabel(), ItemEvent.SELECTED));
        });
        assertTrue(ontop.exists());
        assertTrue(ClientFrame.getFrame().isAlwaysOnTop());
        // The tray change also updates the Tools item's icon.
        assertEquals(garmeto.client.widget.HMenuBar.on, item(1, "Always on Top").getIcon());

        edt(item(1, "Always on Top")::doClick);
        assertFalse(ontop.exists());
    }

    @Test
    @Order(7)
    void webItemsHandTheBrowserTheirAddress() throws Exception
    {
        String site = "http://www.nimbly.example";
        Object[][] links = {
            { item(1, "Premium Membership"), site+"/premium.php" },
            { item(1, "Share"), site+"/share/share.html" },
            { item(3, "Help Contents"), site+"/help/help.html" },
            { item(3, "Frequently Asked Questions"), site+"/help/help.html" },
            { item(3, "Contact Support"), site+"/help/help.html" },
            { item(3, "Website"), site },
            { item(3, "View EULA"), site+"/eula.html" },
            { launchItem(SystemTrayFactory.MENU_ITEM[5]), "http://www.chatapp.example" } };

        // there is no browser here: BrowserLauncher says which address it could not open
        for (Object[] link : links)
        {
            int n = StandIn.dialogs().size();
            click((AbstractButton)link[0]);
            await(() -> StandIn.dialogs().size() > n);
            assertTrue(StandIn.dialogs().get(n).contains("URL="+link[1]+".<"), StandIn.dialogs().get(n));
        }
    }

    @Test
    @Order(8)
    void quickTourAndAbout() throws Exception
    {
        edt(item(3, "Show Quick Tour")::doClick);
        window("Quick Tour").dispose();

        edt(item(3, "About")::doClick);
        Window about = window("About");
        assertNotNull(find(about, JLabel.class, l -> l.getText() != null && l.getText().contains("Version 1.3.7-RC")));
        about.dispose();
    }

    @Test
    @Order(9)
    @SuppressWarnings("removal")
    void closeHidesExitQuitsAndTheNextStartRestores() throws Exception
    {
        JFrame frame = ClientFrame.getFrame();
        // Closing the frame only hides it; tray item 0 shows it again.
        edt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        assertFalse(frame.isVisible());
        edt(launchItem(SystemTrayFactory.MENU_ITEM[0])::doClick);
        assertTrue(frame.isVisible());

        Rectangle bounds = new Rectangle(40, 30, 330, 600);
        edt(() -> frame.setBounds(bounds));
        int[] status = { 1 };
        // This security manager allows every permission but records the exit status and throws, so
        // the program's exit leaves the JVM running. The status starts at 1, so the wait ends only
        // on exit code 0, and finally removes the manager.
        System.setSecurityManager(new SecurityManager()
        {
            public void checkPermission(Permission p) {}
            public void checkExit(int s) { status[0] = s; throw new SecurityException("exit "+s); }
        });

        try
        {
            click(launchItem(SystemTrayFactory.MENU_ITEM[7]));
            await(() -> status[0] == 0);
        }
        finally
        {
            System.setSecurityManager(null);
        }

        // Exit signed the user out and disposed the frame; window.state holds x:y:width:height.
        assertEquals("Offline", Session.status("lena01"));
        assertFalse(frame.isDisplayable());
        String[] saved = read(STATE+"window.state").split(":");
        assertEquals(bounds.x+":"+bounds.y, saved[0]+":"+saved[1]);

        // the next start: same bounds, signed in by itself, in the status chosen for sign-in
        GarmetoClient.main(new String[0]);
        Rectangle restored = ClientFrame.getFrame().getBounds();
        assertEquals(String.join(":", saved), restored.x+":"+restored.y+":"+restored.width+":"+restored.height);
        await(() -> "Away".equals(Session.status("lena01")));

        // Signs out and disposes both windows, so later test classes start without them.
        edt(item(0, "Sign Out")::doClick);
        await(() -> SessionManager.getSID() == null);
        edt(() -> {
            launchBar().dispose();
            ClientFrame.getFrame().dispose();
        });
    }
}
