package garmeto.server;

import garmeto.arch.core.FileConstant;
import garmeto.arch.core.ServerConstant;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * Test helper: starts the stand-in server in this JVM, puts its certificate where
 * the client looks for it (FileConstant.CERT_FILE), and answers every modal dialog
 * of the client with its first button (OK / Yes), noting title and text.
 */
public class StandIn
{
    /**
     * The timer thread adds to this list while test threads read it, so every access is
     * synchronized on the list.
     */
    private static final List<String> dialogs = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Keyed by window identity, the value is when its button was last pressed. It is only touched
     * inside the synchronized press.
     */
    private static final Map<Window, Long> open = new IdentityHashMap<Window, Long>();

    private static Timer presser;

    public static synchronized void start() throws Exception
    {
        // The garmeto.port property overrides the default port; this must happen before
        // GarmetoServer.start reads it.
        ServerConstant.DEFAULT_PORT = Integer.getInteger("garmeto.port", ServerConstant.DEFAULT_PORT);
        File cert = new File(FileConstant.CERT_FILE);
        cert.getParentFile().mkdirs();
        // REPLACE_EXISTING lets start run again over a certificate copied earlier.
        Files.copy(new File("stubs/garmeto.cer").toPath(), cert.toPath(), StandardCopyOption.REPLACE_EXISTING);

        GarmetoServer.start();

        // Only one presser exists however often start is called. Daemon, so it never keeps the JVM
        // alive; it scans every 200 ms after a 200 ms delay.
        if (presser == null)
        {
            presser = new Timer("dialog presser", true);
            presser.schedule(new TimerTask()
            {
                public void run()
                {
                    press();
                }
            }, 200, 200);
        }
    }

    public static void stop()
    {
        GarmetoServer.stop();
    }

    /**
     * @return "title: text" of each dialog answered so far, oldest first
     */
    public static List<String> dialogs()
    {
        synchronized (dialogs)
        {
            return new ArrayList<String>(dialogs);
        }
    }

    /**
     * @return whether a dialog answered so far showed the text (in its title or its text)
     */
    public static boolean dialogShown(String text)
    {
        return dialogs().stream().anyMatch(d -> d.contains(text));
    }

    private static synchronized void press()
    {
        for (Window w : Window.getWindows())
        {
            // A window that is hidden or not a modal dialog is dropped from open, so a dialog
            // shown again is noted again.
            if (!(w instanceof Dialog) || !((Dialog)w).isModal() || !w.isShowing())
            {
                open.remove(w);
                continue;
            }

            // a dialog still showing two seconds after its button was pressed is pressed again
            if (open.containsKey(w) && System.currentTimeMillis() - open.get(w) < 2000)
                continue;

            Container pane = (w instanceof RootPaneContainer) ? ((RootPaneContainer)w).getContentPane() : w;
            final AbstractButton button = find(pane, AbstractButton.class);

            if (button != null)
            {
                // put returns null only the first time a dialog is pressed, so a re-press adds no
                // second entry.
                if (open.put(w, System.currentTimeMillis()) == null)
                    dialogs.add(((Dialog)w).getTitle()+": "+text(pane));
                // The timer thread must not touch Swing, so the click runs on the event thread.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        button.doClick();
                    }
                });
            }
        }
    }

    /**
     * @return the first showing component of that type in c (depth first), or null
     */
    public static <T> T find(Component c, Class<T> type)
    {
        // Only showing components match; use the predicate overload to reach hidden ones.
        return find(c, type, found -> ((Component)found).isShowing());
    }

    /**
     * @return the first component of that type in c (depth first), shown or not, that passes the test, or null
     */
    public static <T> T find(Component c, Class<T> type, Predicate<? super T> test)
    {
        if (type.isInstance(c) && test.test(type.cast(c)))
            return type.cast(c);

        if (c instanceof Container)
        {
            for (Component child : ((Container)c).getComponents())
            {
                T found = find(child, type, test);

                if (found != null)
                    return found;
            }
        }

        return null;
    }

    /**
     * Adds the value editors under c, the combo boxes and text fields, in order.
     */
    public static void collect(Component c, List<JComponent> editors)
    {
        // The children of a combo box or text field are never searched, so an editable combo's
        // inner field is not added as a second editor.
        if (c instanceof JComboBox || c instanceof JTextField)
            editors.add((JComponent)c);
        else
        if (c instanceof Container)
            for (Component child : ((Container)c).getComponents())
                collect(child, editors);
    }

    /**
     * Label texts in depth-first order, each followed by a space: "Error" then "Retry?" gives
     * "Error Retry? ".
     */
    private static String text(Component c)
    {
        StringBuilder sb = new StringBuilder();

        if (c instanceof JLabel && ((JLabel)c).getText() != null)
            sb.append(((JLabel)c).getText()).append(' ');

        if (c instanceof Container)
            for (Component child : ((Container)c).getComponents())
                sb.append(text(child));

        return sb.toString();
    }
}
