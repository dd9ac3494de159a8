/*
 * Keeps an in-memory list of appointments, read from the XML files in one directory, and shows
 * Swing dialogs for the ones whose status equals HAppointmentsPanel.STATUS_TYPE[1]. The
 * constructor stores the reminder type and starts a low-priority thread. That thread loads the
 * alarm sound settings and, for ON_STARTUP_ONLY, reads the files and arms a one-shot timer whose
 * callback shows modal startup reminders. It also starts a repeating one-minute timer that rereads
 * the directory and raises one alarm dialog for each appointment that falls due. The list adv is
 * shared by the loader thread and the timer callbacks: it is changed only while locked on itself,
 * and it is read through toArray snapshots.
 */
package garmeto.client;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.lnf.HCheckBoxUI;
import garmeto.client.player.AudioPlayer;
import garmeto.client.widget.dialog.HDialog;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.panel.HAppointmentsPanel;
import garmeto.client.widget.panel.HSoundsPreferencePanel;
import garmeto.util.DataIOHandler;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.w3c.dom.Document;

public class AppointmentReminder implements ActionListener {

    /**
     * These are the values saveSetting handles: ON_STARTUP_ONLY is written to the state file as
     * the decimal text "1", while NO_REMINDER deletes that file.
     */
    public static final int             ON_STARTUP_ONLY  = 1;
    public static final int             NO_REMINDER      = 0;

    /**
     * timer is the one-shot startup timer and rtm is the repeating alarm timer; both are static so
     * that stop() can halt them without an instance.
     */
    private static Timer                timer;
    private static Timer                rtm;

    /**
     * Created lazily by initCheckBox together with cbPanel, so one checkbox is shared by every
     * reminder dialog and its selection must be set before each one is shown.
     */
    private JCheckBox                   noReminder;
    private JPanel                      cbPanel;

    private static final String[]       ok               = { FileConstant.BUTTON_DIR + "btn_ok.png", FileConstant.BUTTON_DIR + "btn_ok_on.png",
            FileConstant.BUTTON_DIR + "btn_ok_dw.png"                                           };
    private static final String[]       close            = { FileConstant.BUTTON_DIR + "btn_close.png", FileConstant.BUTTON_DIR + "btn_close_on.png",
            FileConstant.BUTTON_DIR + "btn_close_dw.png"                                        };

    /**
     * Entries are matched by file name through AppointmentData.equals, so each appointment file
     * gives at most one entry.
     */
    private Vector<AppointmentData>     adv;

    /**
     * Static, so the latest constructor or setReminderType call decides the behaviour for every
     * instance.
     */
    private static int                  type;
    /**
     * Makes actionPerformed show the startup reminders at most once.
     */
    private boolean                     isFirst          = true;

    private static String               reminderAlertFile = FileConstant.STATE_DIR + File.separator + "popup" + File.separator + "reminder.state";

    private static String               alarmAlert;
    private static boolean              isAlarmMute;

    /**
     * Both values are milliseconds: the alarm check interval and the delay before the startup
     * reminders.
     */
    private final int                   wakeTime         = 60000; // every minute
    private final int                   startTime        = 2000;  // after 2 seconds

    /**
     * Returns at once; the loading and the timer setup run on the new thread, while the timer
     * callbacks run on the Swing event thread.
     */
    public AppointmentReminder(int type) {
        AppointmentReminder.type = type;
        adv = new Vector<AppointmentData>();

        AppointmentThread task = new AppointmentThread(this);

        Thread thr = new Thread(task);
        thr.setPriority(Thread.MIN_PRIORITY);
        thr.start();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // If setReminderType changes the type before the startup delay ends, the reminders are
        // skipped.
        if (AppointmentReminder.type == AppointmentReminder.ON_STARTUP_ONLY && isFirst) {
            remindAll();
            isFirst = false;
        }
    }

    private HDialog createReminderDialog(String uid, String date, String time) {
        // The same panel is added to each new dialog, and Swing moves a component to its newest
        // parent, so only the most recent dialog holds the checkbox.
        if (cbPanel == null)
            cbPanel = initCheckBox();

        final HDialog d = new HDialog();
        d.setGradientBackground(true);
        d.setResizable(false);

        JLabel msgLabel = new JLabel("<html>You have an online appointment with " + uid + ".<br>"
                + "<br><center>Date: <b>" + date + "</b> Time: <b>" + time + "</b></center><html>");
        msgLabel.setOpaque(false);
        msgLabel.setHorizontalAlignment(JLabel.CENTER);

        d.setTitle("Garmeto - Appointment Reminder");
        d.setDefaultCloseOperation(HDialog.DISPOSE_ON_CLOSE);

        Container c = d.getContentPane();
        c.setLayout(new BorderLayout());

        JPanel main = new JPanel(new BorderLayout());
        main.setOpaque(false);
        main.add(msgLabel, BorderLayout.CENTER);
        main.add(cbPanel, BorderLayout.SOUTH);
        c.add(main, BorderLayout.CENTER);

        JButton okButton = d.initButton(ok[0], ok[1], ok[2]);
        // Hides instead of disposing, so that the blocking setVisible(true) in remindAll returns
        // and the checkbox state can still be read.
        okButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                d.setVisible(false);
            }
        });

        JPanel lowerPanel = new JPanel();
        lowerPanel.setOpaque(false);
        lowerPanel.setLayout(new BoxLayout(lowerPanel, BoxLayout.X_AXIS));

        lowerPanel.add(Box.createHorizontalGlue());
        lowerPanel.add(okButton);
        lowerPanel.add(Box.createHorizontalGlue());
        lowerPanel.setBorder(new EmptyBorder(5, 0, 10, 0));

        c.add(lowerPanel, BorderLayout.SOUTH);

        // The size is the content's preferred size plus padding; for example, a preferred size of
        // 300x80 gives a 330x180 dialog.
        Dimension d2 = c.getPreferredSize();
        d.setSize(d2.width + 30, d2.height + 100);
        d.setLocationRelativeTo(ClientFrame.getFrame());

        return d;
    }

    private HDialog createAlarmDialog(String uid, String uname, String date, String time) {
        final HDialog d = new HDialog();
        d.setGradientBackground(true);
        d.setResizable(false);
        // Always-on-top and modal, so showReminder waits on each alarm until the user closes it.
        d.setAlwaysOnTop(true);
        d.setModal(true);

        JLabel msgLabel = new JLabel("<html>Your appointment with " + uname + ".<br>" + "<br>Date: <b>" + date + "</b> Time: <b>" + time + "</b><html>");
        msgLabel.setOpaque(false);
        msgLabel.setHorizontalAlignment(JLabel.LEFT);
        msgLabel.setBorder(new EmptyBorder(16, 0, 5, 10));

        d.setTitle("Garmeto - Your Appointment");
        d.setDefaultCloseOperation(HDialog.DISPOSE_ON_CLOSE);

        Container c = d.getContentPane();
        c.setLayout(new BorderLayout());

        JPanel main = new JPanel(new BorderLayout());
        main.setOpaque(false);
        main.add(msgLabel, BorderLayout.NORTH);
        // The chat button in this panel disposes the dialog when clicked.
        main.add(createFuncPanel(uid, d), BorderLayout.CENTER);
        c.add(main, BorderLayout.CENTER);

        JLabel clockLabel = new JLabel(ResourceLocater.getImageIcon(FileConstant.THEME_DIR + FileConstant.MISC_THEME_DIR + "misc_clock.png"));
        clockLabel.setOpaque(false);
        clockLabel.setBorder(new EmptyBorder(10, 20, 0, 25));
        c.add(clockLabel, BorderLayout.WEST);

        JButton okButton = d.initButton(close[0], close[1], close[2]);
        okButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                d.dispose();
            }
        });

        JPanel lowerPanel = new JPanel();
        lowerPanel.setOpaque(false);
        lowerPanel.setLayout(new BorderLayout());

        lowerPanel.add(okButton, BorderLayout.EAST);
        lowerPanel.setBorder(new EmptyBorder(5, 0, 10, 20));

        main.add(lowerPanel, BorderLayout.SOUTH);

        d.setSize(340, 180);
        d.setLocationRelativeTo(ClientFrame.getFrame());

        return d;
    }

    private Component createFuncPanel(String uid, Window parent) {
        JPanel p = new JPanel();
        p.setOpaque(false);
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));

        JButton fButton = new JButton(ResourceLocater.getImageIcon(FileConstant.THEME_DIR + FileConstant.ICON_THEME_DIR + "icon_chat.png"));
        fButton.setContentAreaFilled(false);
        fButton.setBorder(new EmptyBorder(1, 1, 1, 1));
        fButton.setToolTipText("Send message/chat with user");
        // The listener gets the dialog so that a click can pass it to the messaging call and then
        // close it.
        fButton.addMouseListener(new FunctionListener(uid, parent));
        p.add(fButton);
        p.add(Box.createHorizontalGlue());

        return p;
    }

    private JPanel initCheckBox() {
        HCheckBoxUI ui = new HCheckBoxUI();
        noReminder = new JCheckBox("Do not remind me again");

        JPanel p = new JPanel();
        p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
        p.setOpaque(false);

        noReminder.setOpaque(false);
        noReminder.setUI(ui);
        noReminder.setSelected(false);
        noReminder.setFocusPainted(false);

        p.add(Box.createHorizontalGlue());
        p.add(noReminder);
        p.add(Box.createHorizontalGlue());

        return p;
    }

    /**
     * Parses every .xml file again on each call and merges the results into adv; if the directory
     * does not exist, adv is left unchanged.
     */
    private void readSummary() {
        File file = new File(FileConstant.APPOINTMENT_THEME_DIR);

        if (file.exists()) {
            File[] files = file.listFiles();

            if (files != null && files.length > 0) {
                for (int i = 0; i < files.length; i++) {
                    String filename = files[i].getName();

                    if (!files[i].isDirectory() && filename.endsWith(".xml")) {
                        synchronized (adv) {
                            AppointmentData data = readItem(files[i]);

                            // An entry that already exists is replaced by the new parse, which
                            // picks up edited status or time, but keeps its isShown flag. For
                            // example, if a.xml was already alarmed, its new parse gets isShown
                            // set to true instead of false, so it does not ring again.
                            if (!adv.contains(data))
                                adv.add(data);
                            else {
                                int index = adv.indexOf(data);
                                AppointmentData tmp = adv.get(index);
                                // Removes the old entry because equals compares only the file
                                // name.
                                adv.remove(data);

                                data.isShown = tmp.isShown;
                                adv.add(data);
                            }
                        }
                    }
                }

                synchronized (adv) {
                    // Walks backwards so that removing an entry does not shift the ones still to
                    // be checked; this drops appointments whose file is gone.
                    for (int j = adv.size() - 1; j >= 0; j--) {
                        if (!new File(file, adv.get(j).reference).exists())
                            adv.remove(j);
                    }
                }
            } else {
                // An empty directory, or a listing that returns null, clears every appointment.
                synchronized (adv) {
                    if (adv.size() > 0)
                        adv.clear();
                }
            }
        }
    }

    /**
     * The dateTime tag must hold epoch milliseconds as decimal text, since new Long throws
     * NumberFormatException on anything else, and the exception propagates out of readSummary.
     */
    private AppointmentData readItem(File file) {
        AppointmentData data = new AppointmentData();
        data.reference = file.getName();

        Document summary = DOMTag.parse(file);

        data.uid = TagExtractor.extractTagValue(summary, "uid");
        data.status = TagExtractor.extractTagValue(summary, "status");

        String time = TagExtractor.extractTagValue(summary, "dateTime");
        long dateTime = new Long(time);
        data.calandar = new GregorianCalendar();
        data.calandar.setTimeInMillis(dateTime);

        // The formatted string is split on whitespace: the first token becomes the date and the
        // second the time.
        String[] dateTime2 = HAppointmentsPanel.extractDateTime(data.calandar).split("\\s");

        data.date = dateTime2[0];
        data.time = dateTime2[1];

        return data;
    }

    /**
     * Shows one modal reminder after another, each waiting for the user, only for appointments
     * whose status equals STATUS_TYPE[1].
     */
    private void remindAll() {
        Object[] data = adv.toArray();

        if (data != null && data.length > 0) {
            boolean isTicked = false;

            for (int i = 0; i < data.length; i++) {
                AppointmentData ad = (AppointmentData) data[i];

                if (HAppointmentsPanel.STATUS_TYPE[1].compareTo(ad.status) != 0)
                    continue;

                HDialog d = createReminderDialog(DataBrowsingManager.getDisplayName(ad.uid), ad.date, ad.time);

                // Carries the previous answer forward, so a box ticked in one dialog is still
                // ticked in the next.
                noReminder.setSelected(isTicked);
                d.setModal(true);
                d.setVisible(true);

                // The setting is saved after every dialog, so the choice made in the last dialog
                // decides whether the state file exists.
                if (noReminder.isSelected()) {
                    if (timer != null)
                        timer.stop();
                    isTicked = true;
                    saveSetting(NO_REMINDER);
                } else {
                    isTicked = false;
                    saveSetting(ON_STARTUP_ONLY);
                }
            }
        }
    }

    /**
     * Overrides the values AppointmentThread loaded; the next alarm uses them.
     */
    public static void setAlarmAlert(String audioFile, boolean isMute) {
        alarmAlert = audioFile;
        isAlarmMute = isMute;
    }

    private void saveSetting(int reminderOption) {
        File file = new File(reminderAlertFile);

        if (reminderOption == NO_REMINDER) {
            if (file.exists())
                file.delete();
        } else
            try {
                Integer i = new Integer(reminderOption);

                // On the first save, creates the parent directories and the file before writing to
                // it.
                if (!file.exists()) {
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }

                DataIOHandler.write(file, i.toString().getBytes());
            } catch (Exception e) {
                // Any failure while creating or writing the file is reported in a dialog and not
                // rethrown.
                HOptionDialog.showMessageDialog("Garmeto - Alert Save Error", "Unable to save reminder alert setting.");
            }
    }

    public static void setReminderType(int type) {
        AppointmentReminder.type = type;
    }

    /**
     * Halts both static timers; nothing in this class restarts them except building a new
     * instance.
     */
    public static void stop() {
        if (timer != null)
            timer.stop();

        if (rtm != null)
            rtm.stop();
    }

    /**
     * Run by rtm on every tick: it refreshes the list from disk, then checks for due alarms.
     */
    private class ReminderAction implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            readSummary();
            showReminder();
        }
    }

    /**
     * An appointment rings when its time is at or before now plus one minute. For example, an
     * appointment at 10:00:30 fires on the tick at 9:59:45, because 9:59:45 plus one minute is
     * 10:00:45. Past appointments not yet shown also fire, including on the first tick after
     * start-up.
     */
    private void showReminder() {
        Object[] data = adv.toArray();

        if (data != null && data.length > 0) {
            Calendar now = new GregorianCalendar();
            now.add(Calendar.MINUTE, 1);

            for (int i = 0; i < data.length; i++) {
                AppointmentData ad = (AppointmentData) data[i];

                if (now.compareTo(ad.calandar) >= 0 && !ad.isShown && HAppointmentsPanel.STATUS_TYPE[1].compareTo(ad.status) == 0) {
                    // Marked before the modal dialog blocks, and readSummary keeps the flag, so
                    // each appointment alarms once per run.
                    ad.isShown = true;

                    // The sound starts before the dialog opens, using the file and mute flag set
                    // by AppointmentThread or setAlarmAlert.
                    if (!isAlarmMute)
                        AudioPlayer.play(null, alarmAlert);

                    String uname = DataBrowsingManager.getDisplayName(ad.uid);
                    HDialog alarmDialog = createAlarmDialog(ad.uid, uname, ad.date, ad.time);
                    alarmDialog.setVisible(true);
                }
            }
        }
    }

    private class AppointmentThread implements Runnable {

        private ActionListener listener;

        protected AppointmentThread(ActionListener listener) {
            this.listener = listener;
        }

        @Override
        public void run() {
            // Element 0 of the result is cast to the sound file path and element 1 to the mute
            // flag; the argument 7 is passed as it stands.
            Object[] data = HSoundsPreferencePanel.restoreAudioState(7,
                    FileConstant.AUDIO_DIR + File.separator + "apptreached.state");
            alarmAlert = (String) data[0];
            isAlarmMute = (Boolean) data[1];

            // NO_REMINDER skips only the startup timer; the alarm timer below is started whatever
            // the type.
            if (type != NO_REMINDER) {
                if (type == ON_STARTUP_ONLY) {
                    // read summary as soon as possible
                    readSummary();

                    // Fires listener.actionPerformed once, after startTime.
                    timer = new Timer(startTime, listener);
                    timer.setRepeats(false);
                }

                timer.start();
            }

            rtm = new Timer(wakeTime, new ReminderAction());
            rtm.setRepeats(true);
            rtm.start();
        }
    }

    /**
     * Highlights the chat button on hover; a click opens messaging with the user and closes the
     * alarm dialog.
     */
    private class FunctionListener extends MouseAdapter {

        private LineBorder lb    = new LineBorder(DefaultTheme.DARK_PINK_THEME, 1);
        private EmptyBorder em   = new EmptyBorder(1, 1, 1, 1);

        private String      uid;
        private Window      window;

        protected FunctionListener(String uid, Window window) {
            this.uid = uid;
            this.window = window;
        }

        @Override
        public void mouseClicked(MouseEvent evt) {
            JButton src = (JButton) evt.getSource();
            // Disabled first, so that a second click cannot send again before the window is
            // disposed.
            src.setEnabled(false);
            InboxManager.sendMessage(uid, window);
            window.dispose();
        }

        @Override
        public void mouseEntered(MouseEvent evt) {
            JButton src = (JButton) evt.getSource();

            src.setOpaque(true);
            src.setBorder(lb);
            src.setBackground(DefaultTheme.LIGHT_PINK_THEME);
        }

        @Override
        public void mouseExited(MouseEvent evt) {
            JButton src = (JButton) evt.getSource();

            // Restores the transparent look; the pink background stays set but is not painted
            // while the button is not opaque.
            src.setOpaque(false);
            src.setBorder(em);
        }
    }

    /**
     * One parsed appointment file; date and time are display strings, and calandar holds the exact
     * moment used for the due check.
     */
    private class AppointmentData {

        protected String   uid;
        protected String   date;
        protected String   time;
        protected String   reference;
        protected String   status;
        protected Calendar calandar;
        /**
         * Set once the alarm has been shown, and carried over when readSummary replaces the entry.
         */
        protected boolean  isShown;

        @Override
        public boolean equals(Object o) {
            // Equality uses only the file name, so two parses of the same file are equal whatever
            // their content; contains, indexOf and remove in readSummary depend on this.
            AppointmentData data = (AppointmentData) o;
            return (reference.compareTo(data.reference) == 0);
        }
    }
}
