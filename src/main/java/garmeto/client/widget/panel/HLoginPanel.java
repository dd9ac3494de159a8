/*
 * Builds the sign-in form and drives sign-in, sign-out, registration and password recovery from
 * it. The sign-in button, Enter in the password field, relogin() and an auto login found by
 * restoreState each start the shared LoginThread on a new thread, and that thread calls login().
 * login() verifies the server, gets a SessionManager from ClientSecurityManager.verifyPassword and
 * reports "Start", "Stop" or "Repeat" events to the animation listener. After a session is
 * obtained, saveState and saveAutoLoginState write three files in the state directory: id.state
 * holds the remembered names, login.state holds the encrypted name and password, and the mere
 * presence of auto.state turns on auto login. The check boxes, current user, session, audio
 * settings and last login are static, so every panel and the static setters share them.
 */
package garmeto.client.widget.panel;

import garmeto.ResourceLocater;
import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.PersistentState;
import garmeto.arch.core.ServerConstant;
import garmeto.client.ClientAdapter;
import garmeto.client.ClientFrame;
import garmeto.client.ClientSecurityManager;
import garmeto.client.GarmetoClient;
import garmeto.client.PeerManager;
import garmeto.client.SessionManager;
import garmeto.client.UpdateManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.lnf.HCheckBoxUI;
import garmeto.client.player.AudioPlayer;
import garmeto.client.widget.HComboBox;
import garmeto.client.widget.HIconSelector;
import garmeto.client.widget.HMenuBar;
import garmeto.client.widget.dialog.HDialog;
import garmeto.client.widget.dialog.HForgetPasswordDialog;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.dialog.HRegisterDialog;
import garmeto.security.ContentCipher;
import garmeto.util.ByteVector;
import garmeto.util.CacheOperation;
import garmeto.util.DataIOHandler;
import garmeto.util.SystemLogger;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/*
 * An instance of this type is used as a panel for a user to input
 * his/her login details for sign-in.
 */
public class HLoginPanel extends JPanel implements PersistentState {

    private static final long serialVersionUID = -5274375070527251208L;

	/**
	 * Editable combo box whose items are the remembered login names; typed text is read back with
	 * getSelectedItem.
	 */
	private JComboBox idBox;
    private JPasswordField psswdBox;
    /**
     * Left and right inset in pixels that every row's EmptyBorder builds on, so labels, inputs and
     * links share one left edge.
     */
    private int bw = 40;
    /**
     * Remembered names, each followed by one space, for example "alice bob ". It is written to
     * id.state by saveState and is null after clearLoginDetails.
     */
    private String prev = "";
    /**
     * Login name last selected or entered. It is stored with the password in login.state and added
     * to prev after a successful login.
     */
    private String value;

    /**
     * One instance serves both the combo box and the password field; only the password field's
     * events start a login.
     */
    private InputActionListener ial;
    /**
     * Static so that setAutoLogin can reach the boxes. Each new panel replaces the array.
     */
    private static JCheckBox[] cbs; // [0] for remember, [1] for auto login.
    /**
     * Filled from the combo box by login and by the forgot-password link, and set back to null by
     * logout.
     */
    private static String uId;
    /**
     * Static, so a session opened by one panel outlives it; the constructor stops that session.
     */
    private static SessionManager sm;
    /**
     * Receives "Start" (id 0), "Stop" (id 1) and "Repeat" (id 2) events from login and logout.
     */
    private ActionListener aal;
    /**
     * One Runnable reused for every sign-in. Each trigger wraps it in a new Thread, and its run
     * does nothing while isStarted is true.
     */
    private LoginThread lgt;
    /**
     * True after verifyPassword returns a session. Logout, relogin and every failed path set it
     * back to false.
     */
    private boolean isStarted;

    private static final String loginDir = FileConstant.THEME_DIR + FileConstant.SIGNIN_THEME_DIR;

    /**
     * Kept so that relogin can click it from code.
     */
    private JButton sb;
    /**
     * Restored in the constructor and replaced by setAudioAlert; the alert plays at each login
     * unless isMute is set.
     */
    private static String audioAlert;
    private static boolean isMute;
    private HMenuBar menu;
    /**
     * Set from login.state in restoreState, or from uId when logging out.
     */
    private static String lastLogin;
    private HPhotoFrame phf;
    /**
     * Kept so that register can click it from code.
     */
    private JButton regb;

    /**
     * Initializes a login panel.
     */
    public HLoginPanel() {
        setLayout(new BorderLayout());

        ial = new InputActionListener();
        lgt = new LoginThread();

        // The array must exist before initInnerComponents, which fills both slots.
        cbs = new JCheckBox[2];

        add(initInnerComponents(), BorderLayout.NORTH);

        // The returned array holds the alert path at index 0 and the mute flag as a Boolean at
        // index 1.
        Object[] obj = HSoundsPreferencePanel.restoreAudioState(0,
            FileConstant.AUDIO_DIR + File.separator + "signin.state");
        audioAlert = (String)obj[0];
        isMute = (Boolean)obj[1];

        // sm is static, so a session left by an earlier panel is stopped before this panel takes
        // over.
        if (sm != null) {
            sm.stopSession();
        }

        sm = null;

        UpdateManager.setLoginPanel(this);
    }

    public void clearLoginDetails() {
    	// Blanking the editor before removeAllItems clears the visible text as well as the list.
    	// Because prev becomes null, saveState then returns early and does not write id.state
    	// until a later login adds a name through updateIdState.
    	psswdBox.setText("");
    	idBox.setSelectedItem("");
    	idBox.removeAllItems();
    	prev = null;
    }

    /**
     * This panel has no persistent state file of its own.
     *
     * @return always null.
     */
    @Override
    public String getPersistentFile() {
        return null;
    }

    /**
     * Returns the last user logging in name.
     *
     * @return the last user logging in name.
     */
    public static String getLastLoginUser() {
        return lastLogin;
    }

    /**
     * Returns the account name of the user who is currently logging in.
     *
     * @return the account name of the user.
     */
    public static String getUID() {
        return uId;
    }

    /**
     * Initializes the user Id box.
     *
     * @return the component for the user Id box.
     */
    private JComponent initIdBox() {
        // The item listener tracks selections and loads the matching photo; the action listener
        // records the entered name.
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);

        idBox = new HComboBox();
        idBox.setPreferredSize(DefaultTheme.COMBOBOX_DIMENSION_BIG);
        idBox.setEditable(true);
        p.setBorder(new EmptyBorder(0, bw, 0, bw));

        InputSelectionListener isl = new InputSelectionListener();
        idBox.addItemListener(isl);
        idBox.addActionListener(ial);

        p.add(idBox, BorderLayout.CENTER);

        return p;
    }

    /**
     * Initializes all inner components for the login panel.
     *
     * @return the panel containing all components.
     */
    private JPanel initInnerComponents() {
        // Rows stack top to bottom in the order they are added.
        JPanel ip = new JPanel();
        ip.setOpaque(false);
        ip.setLayout(new BoxLayout(ip, BoxLayout.Y_AXIS));

        // Login photo icon
        phf = new HPhotoFrame(FileConstant.MISC_DIR + "misc_default.jpg");
        ip.add(phf);

        ip.add(initLeftLabel("Login Name :", Color.black));
        ip.add(initIdBox());
        ip.add(initRegisterButton());
        ip.add(initLeftLabel("Password :", Color.black));
        ip.add(initPasswordField());

        // The anchor only gives the text its link look; the click is handled by
        // ForgetPassListener.
        ip.add(initLink(null, "<html><a text=#b00000 href=\"http://www.vendor.example\">" +
            "Forgot your password?</a></html>", null, new ForgetPassListener()));

        // Both check boxes share one listener and one UI instance; the listener tells them apart
        // by their source.
        CheckBoxListener chbListener = new CheckBoxListener();
        HCheckBoxUI chbUI = new HCheckBoxUI();

        // Check box components
        cbs[0] = new JCheckBox("Remember my login details");
        ip.add(initCheckBox(cbs[0], chbListener, chbUI));

        cbs[1] = new JCheckBox("Sign me in when computer starts");
        ip.add(initCheckBox(cbs[1], chbListener, chbUI));

        // Sign in button
        ip.add(initSigninButton());

        // put a glue in here
        ip.add(Box.createVerticalGlue());

        return ip;
    }

    /**
     * Reads the "picture" tag from mygallery.xml and looks for that file in the user's cached
     * gallery. For uid "bob" and picture "me.jpg" the path is CACHE_DIR/bob/gallery/me.jpg. If the
     * file is missing, or setPhoto throws, the default photo is shown. If the gallery file is
     * absent or empty, or the tag is "Unknown", the current photo is left as it is.
     */
    private void initPhoto(String uid) {
        File gf = new File(FileConstant.STATE_DIR + File.separator + "mygallery.xml");
        String dir = FileConstant.CACHE_DIR + File.separator + uid + File.separator + "gallery";

        String photoName;
        String defaultPhoto = FileConstant.MISC_DIR + "misc_default.jpg";
        if (gf.exists() && gf.length() > 0) {
            photoName = TagExtractor.extractTagValue(DOMTag.parse(gf), "picture");
            if (photoName.compareTo("Unknown") != 0) {
                File f = new File(dir + File.separator + photoName);
                if (f.exists()) {
                    try {
                        phf.setPhoto(f.getAbsolutePath());
                    } catch (Exception e) {
                        phf.setPhoto(defaultPhoto);
                    }
                }
                else {
                    phf.setPhoto(defaultPhoto);
                }
            }
        }
    }

    /**
     * Initializes the password input field.
     *
     * @return the component for the password input field.
     */
    private JComponent initPasswordField() {
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);

        psswdBox = new JPasswordField();
        psswdBox.setPreferredSize(DefaultTheme.TEXT_DIMENSION);
        // Pressing Enter here makes ial start a login thread.
        psswdBox.addActionListener(ial);
        p.setBorder(new EmptyBorder(0, bw, 0, bw));
        p.add(psswdBox, BorderLayout.CENTER);

        return p;
    }

    /**
     * Initializes the register button for new user.
     *
     * @return the component for the register button.
     */
    private JComponent initRegisterButton() {
        // The register button draws only its icon, sized to the icon, with a rollover image. Its
        // row starts 3 pixels left of bw.
        JPanel rp1 = new JPanel(new BorderLayout());
        rp1.setOpaque(false);

        ImageIcon regicon = ResourceLocater.getImageIcon(loginDir + "signin_btn_register.png");
        regb = new JButton(regicon);
        regb.setBorderPainted(false);
        regb.setContentAreaFilled(false);
        regb.setOpaque(false);
        regb.setPreferredSize(new Dimension(regicon.getIconWidth(), regicon.getIconHeight()));
        regb.addActionListener(new NewUserListener());

        regb.setRolloverEnabled(true);
        regb.setRolloverIcon(ResourceLocater.getImageIcon(loginDir + "signin_btn_register_on.png"));
        regb.setFocusPainted(false);

        rp1.add(regb, BorderLayout.WEST);
        rp1.setBorder(new EmptyBorder(2, bw - 3, 0, 0));

        return rp1;
    }

    /**
     * Initializes the link for user to click on.
     *
     * @param icon the icon attached to the link, if any.
     * @param text the text of the link.
     * @param clr the color of the link.
     * @param listener the action listener registered with the link.
     *
     * @return the component for the link.
     */
    private JComponent initLink(ImageIcon icon, String text, Color clr, ActionListener listener) {
        // The icon is optional. A null clr keeps the default foreground, so the HTML text sets its
        // own color; the left inset of bw lines the link up with the labels.
        JPanel fp = new JPanel(new BorderLayout());
        fp.setOpaque(false);

        JButton jb = null;
        if (icon != null) {
            jb = new JButton(text, icon);
        }
        else {
            jb = new JButton(text);
        }

        jb.addActionListener(listener);
        jb.setBorder(new EmptyBorder(0, 0, 0, 1));
        jb.setContentAreaFilled(false);
        jb.setFocusPainted(false);
        jb.setHorizontalAlignment(SwingConstants.LEFT);
        jb.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        if (clr != null) {
            jb.setForeground(clr);
        }

        fp.add(jb, BorderLayout.WEST);
        fp.setBorder(new EmptyBorder(4, bw, 10, 0));

        return fp;
    }

    /**
     * Creates a left aligned label with the specified text and color.
     *
     * @param text the label text.
     * @param fontColor the color for the text.
     *
     * @return the component for the label.
     */
    private JComponent initLeftLabel(String text, Color fontColor) {
        // Bold label pinned to the west, with 7 pixels above, 5 below and bw on the left.
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);

        JLabel l = new JLabel(text);
        l.setFont(DefaultTheme.DEFAULT_BOLD_FONT);

        if (fontColor != null) {
            l.setForeground(fontColor);
        }

        p.add(l, BorderLayout.WEST);
        p.setBorder(new EmptyBorder(7, bw, 5, 0));

        return p;
    }

    /**
     * Creates a "Sign In" button.
     *
     * @return the component for the sign-in button.
     */
    private JComponent initSigninButton() {
        // The sign-in button shows normal, rollover and pressed images, centered between two
        // horizontal glues.
        JPanel sbp = new JPanel();
        sbp.setLayout(new BoxLayout(sbp, BoxLayout.X_AXIS));
        sbp.setOpaque(false);

        ImageIcon signicon = ResourceLocater.getImageIcon(loginDir + "signin_btn.png");
        sb = new JButton(signicon);
        sb.setContentAreaFilled(false);
        sb.setBorder(new EmptyBorder(0, 0, 0, 0));
        sb.setFocusPainted(false);
        sb.setRolloverEnabled(true);

        ImageIcon icon = ResourceLocater.getImageIcon(loginDir + "signin_btn_on.png");
        sb.setRolloverIcon(icon);

        icon = ResourceLocater.getImageIcon(loginDir + "signin_btn_dw.png");
        sb.setPressedIcon(icon);
        sb.addActionListener(new LoginListener());

        sbp.add(Box.createHorizontalGlue());
        sbp.add(sb);
        sbp.add(Box.createHorizontalGlue());

        // icon now holds the pressed image, so the panel takes that image's width and height.
        int w = icon.getIconWidth();
        int h = icon.getIconHeight();

        sbp.setBounds(0, 0, w, h);
        sbp.setPreferredSize(new Dimension(w, h));
        sbp.setBorder(new EmptyBorder(0, 0, 0, 0));

        return sbp;
    }

    /**
     * Creates a check box label with a specific UI defined and listener attached.
     *
     * @param cb the actual check box to use.
     * @param listener the action listener.
     * @param ui the UI of the check box.
     *
     * @return the component for the check box.
     */
    private JComponent initCheckBox(JCheckBox cb, ActionListener listener, HCheckBoxUI ui) {
        cb.addActionListener(listener);
        cb.setUI(ui);

        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);

        cb.setOpaque(false);
        cb.setBorder(new EmptyBorder(0, 0, 10, 0));
        cb.setFocusPainted(false);
        p.add(cb, BorderLayout.CENTER);
        // The left inset of bw + 20 indents the check boxes 20 pixels further than the labels.
        p.setBorder(new EmptyBorder(0, bw + 20, 0, 5));

        return p;
    }

    /**
     * Starts the login process when it is ready.
     */
    public void login() {
        // When started by LoginThread this runs off the Swing event thread. The user id is
        // captured first, so later edits to the box do not change the account being verified.
        uId = (String)idBox.getSelectedItem();

        if (aal != null) {
            aal.actionPerformed(new ActionEvent(this, 0, "Start"));
        }

        if (!isMute) {
            AudioPlayer.play(null, audioAlert);
        }

        // The password is checked only after the server passes verification. Otherwise the method
        // reports a failure without opening a session.
        boolean verified = ClientSecurityManager.verifyServer();

        if (verified) {
            // Any earlier session is stopped before a new one replaces it in the static field.
            if (sm != null) {
                sm.stopSession();
            }

            // verifyPassword returns the new session, or null on failure, and isStarted follows
            // that result.
            sm = ClientSecurityManager.verifyPassword(psswdBox.getPassword(), uId, this);
            isStarted = (sm != null);

            if (!isStarted) {
                ClientFrame.setStatusIcon(ResourceLocater.getImageIcon(
                    FileConstant.ICON_DIR + "icon_status_offline.png"));
                // Every offline path in this class shows the last ONLINE_STATE entry in the client
                // status.
                GarmetoClient.setStatusIcon(HIconSelector.ONLINE_STATE[HIconSelector.
                    ONLINE_STATE.length - 1]);

                if (aal != null) {
                    aal.actionPerformed(new ActionEvent(this, 2, "Repeat"));
                }
            }
            else {
                // The name is remembered only after a successful login.
                updateIdState();

                if (aal != null) {
                    aal.actionPerformed(new ActionEvent(this, 1, "Stop"));
                }
            }
        }
        else {
            isStarted = false;
            ClientSecurityManager.verificationFailed();

            if (aal != null) {
                aal.actionPerformed(new ActionEvent(this, 2, "Repeat"));
            }

            ClientFrame.setStatusIcon(
                ResourceLocater.getImageIcon(FileConstant.ICON_DIR + "icon_status_offline.png"));
            GarmetoClient.setStatusIcon(HIconSelector.ONLINE_STATE[HIconSelector.
                ONLINE_STATE.length - 1]);
        }
    }

    /**
     * Ends the current online session with the server.
     *
     * @return true if the end of session is successfully sent to the server; false otherwise.
     */
    public boolean logout() {
        // The name is copied before uId is cleared at the end. menu must already be set through
        // setMenu.
        lastLogin = uId;
        menu.disableLoginMenu();
        PeerManager.removeAllPeerGroups();
        String sid = SessionManager.getSID();
        boolean successful = false;

        // A logout request is sent only while a session id exists. successful stays false
        // otherwise, or when the server answers false.
        if ((sid != null) && (sid.length() > 0)) {
            if (sm != null) {
                sm.stopSession();
            }

            // The logout instruction is built as a DOMTag, and its string form becomes the
            // packet's instruction bytes.
            DOMTag tag = new DOMTag("http://www.vendor.example", "logout",
                    "garmeto.server.instruction.Registrar", false, 0, true);
            ByteVector packet = new ByteVector(2);
            packet.setInstruction(tag.toString().getBytes());

            boolean result = ClientAdapter.booleanRequest(packet, ClientConstant.DEFAULT_SERVER,
                    ServerConstant.DEFAULT_PORT);

            if (result) {
                successful = true;
            }
        }

        // The steps from here run whether or not the request was sent: the cache is cleared, the
        // session id is dropped and the status shows offline.
        if (aal != null) {
            aal.actionPerformed(new ActionEvent(this, 2, "Repeat"));
        }

        CacheOperation.clearCache();
        isStarted = false;

        if (sm != null) {
            sm.clearSID();
        }
        
        ClientFrame.setStatusIcon(
            ResourceLocater.getImageIcon(FileConstant.ICON_DIR + "icon_status_offline.png"));
        ClientFrame.setStatusText("Not Connected");

        GarmetoClient.setStatusIcon(HIconSelector.ONLINE_STATE[HIconSelector.
                ONLINE_STATE.length - 1]);

        uId = null;

        return successful;
    }

    /**
     * Re-logs in based on previous login details.
     */
    public void relogin() {
        // LoginThread.run skips its work while isStarted is true, so it is cleared before the
        // click. doClick fires LoginListener, which starts a new thread.
        isStarted = false;
        sb.doClick();
    }

    /**
     * Click the register button.
     */
    public void register() {
        // doClick runs NewUserListener on this thread, and its modal dialog blocks until it
        // closes. The check boxes are ticked afterwards, whether the user registered or cancelled.
        regb.doClick();
        cbs[0].setSelected(true);
        cbs[1].setSelected(true);
    }

    /**
     * Restores persistent state of the panel.
     *
     * @throws Exception if any exception occurs.
     */
    @Override
    public void restoreState() throws Exception {
        // Without a state directory it returns before setting any status text.
        File dir = new File(FileConstant.STATE_DIR);

        if (!dir.exists()) {
            return;
        }

        File idf = new File(dir.getAbsolutePath() + File.separator + "id.state");

        if (idf.exists()) {
            prev = DataIOHandler.read(idf);

            if ((prev != null) && (prev.length() > 0)) {
                // The names are split on whitespace, and split drops trailing empty strings:
                // "alice bob " gives two items, "alice" and "bob".
                String[] ids = prev.split("\\s");

                if ((ids != null) && (ids.length > 0)) {
                    for (int i = 0; i < ids.length; i++) {
                        idBox.addItem(ids[i]);
                    }
                }
            }
        }

        File paf = new File(dir.getAbsolutePath() + File.separator + "login.state");

        // The presence of login.state alone ticks the remember box. Its decrypted content is read
        // as the name, a space, then the password.
        if (paf.exists()) {
            cbs[0].setSelected(true);

            String decryptedStr = ContentCipher.decrypt(new FileInputStream(paf));
            String[] lgdetails = decryptedStr.split("\\s");

            if ((lgdetails != null) && (lgdetails.length > 0)) {
                if ((lgdetails[0] != null) && (lgdetails[0].length() > 0)) {
                    idBox.setSelectedItem(lgdetails[0]);
                    lastLogin = lgdetails[0];
                }

                if ((lgdetails.length > 1) && (lgdetails[1] != null) && (lgdetails[1].length() > 0)) {
                    psswdBox.setText(lgdetails[1]);
                }

                File auf = new File(dir.getAbsolutePath() + File.separator + "auto.state");

                // When auto login is on, a login thread starts with the restored details, and the
                // method returns without setting the Offline status.
                if (auf.exists()) {
                    cbs[1].setSelected(true);
                    new Thread(lgt).start();

                    return;
                }
            }
        }

        ClientFrame.setStatusText("Offline");
        GarmetoClient.setStatusIcon(HIconSelector.ONLINE_STATE[HIconSelector.
            ONLINE_STATE.length - 1]);
    }

    /**
     * Saves the auto login state.
     *
     * @throws Exception if any exception occurs while saving the state.
     */
    public void saveAutoLoginState() throws Exception {
        // auto.state mirrors the auto-login box: it is created when the box is ticked and deleted
        // when it is not. A failed create is logged, not thrown.
        File dir = new File(FileConstant.STATE_DIR);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        File autof = new File(dir.getAbsolutePath() + File.separator + "auto.state");

        if (cbs[1].isSelected()) {
            if (!autof.exists()) {
                if (!autof.createNewFile()) {
                    SystemLogger.printError(getClass().getName() + ".saveAutoLoginState()",
                        "Unable to save auto login file, " +autof.getAbsolutePath() + ".");
                }
            }
        }
        else {
            autof.delete();
        }
    }

    /**
     * Saves persistent state of the panel.
     *
     * @throws Exception if any exception occurs while saving the state.
     */
    @Override
    public void saveState() throws Exception {
        // With no remembered names nothing is written, and login.state is neither rewritten nor
        // deleted.
        if ((prev == null) || (prev.length() <= 0)) {
            return;
        }

        ClientFrame.setStatusText("Saving state ...");

        File dir = new File(FileConstant.STATE_DIR);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        DataIOHandler.write(new File(dir.getAbsolutePath() + File.separator + "id.state"),
            prev.getBytes());

        File paf = new File(dir.getAbsolutePath() + File.separator + "login.state");

        // When remember is ticked, value and the password are encrypted as "name password"; for
        // value "bob" and password "pw" the plain text is "bob pw". Otherwise the file is removed.
        if (cbs[0].isSelected()) {
            ContentCipher.encrypt(value + " " + new String(psswdBox.getPassword()),
                new FileOutputStream(paf));
        }
        else {
            paf.delete();
        }
    }

    /**
     * Sets the menu for this login panel registered with.
     *
     * @param menu the menu to register with.
     */
    public void setMenu(HMenuBar menu) {
        // Links both ways, so the menu can reach this panel and logout can disable the login menu.
        this.menu = menu;
        this.menu.setLoginPanel(this);
    }

    /**
     * Sets the audio alert played at login.
     *
     * @param audioAlert the path of the audio alert file.
     * @param isMute true to mute it, false otherwise.
     */
    public static void setAudioAlert(String audioAlert, boolean isMute) {
        // Static, so the change also holds for a panel created later, until its constructor
        // restores the saved audio state.
        HLoginPanel.audioAlert = audioAlert;
        HLoginPanel.isMute = isMute;
    }

    /**
     * Sets the auto login state according to the setting in the preference.
     *
     * @param enable true to enable it, false otherwise.
     */
    public static void setAutoLogin(boolean enable) {
        // Reads the static check boxes, so a panel must have been constructed first. Turning it
        // off deletes auto.state and leaves the remember box as it is.
        File autof = new File(FileConstant.STATE_DIR + File.separator + "auto.state");

        try {
            if (enable) {
                if (!autof.exists()) {
                    autof.createNewFile();
                }
                // signing in by itself needs the remembered login, as the login panel's boxes
                cbs[0].setSelected(true);
                cbs[1].setSelected(true);
            }
            else {
                autof.delete();
                cbs[1].setSelected(false);
            }
        } catch (IOException e) {
            SystemLogger.printException(e);
        }
    }

    /**
     * Sets an action listener for receiving animation start and stop
     * information at login.
     *
     * @param listener the action listener.
     */
    public void setAnimationListener(ActionListener listener) {
        // Only one listener is held; a new call replaces the previous one.
        aal = listener;
    }

    /**
     * Updates the resource information for the user Id and cache them for
     * future login.
     */
    private void updateIdState() {
        // Adds the trimmed value to prev and to the combo box when it is not already there. With
        // prev "alice bob ", value "bob" changes nothing, while "carol" makes it "alice bob carol
        // ". A blank value is set to null and nothing is added.
        if (value == null) {
            return;
        }

        value = value.trim();
        if ((value == null) || (value.length() <= 0)) {
            value = null;

            return;
        }

        if (prev != null) {
            if (prev.indexOf(value + " ") == -1) {
                prev += value + " ";
            }
        }
        else {
            prev = value + " ";
        }

        // The combo box's model is cast to DefaultComboBoxModel to look up the name, so a
        // duplicate item is not added.
        if (((DefaultComboBoxModel)idBox.getModel()).getIndexOf(value) == -1) {
            idBox.addItem(value);
        }
    }

    /**
     * The combo box fires on edit or selection and the password field fires on Enter. value is
     * refreshed every time, but only the password field starts a login.
     */
    protected class InputActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            Object obj = e.getSource();

            value = (String)idBox.getSelectedItem();

            if (obj == psswdBox) {
                new Thread(lgt).start();
            }
        }
    }

    /**
     * Only SELECTED events count. A non-blank name loads that user's photo, and a blank one leaves
     * value null.
     */
    protected class InputSelectionListener implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                value = (String)e.getItem();
                value = value.trim();
                if ((value != null) && (value.length() > 0)) {
                    initPhoto(value);
                }
                else {
                    value = null;
                }
            }
        }
    }

    /**
     * Starts the login on a new thread so that the network work in login does not hold the Swing
     * event thread.
     */
    protected class LoginListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            new Thread(lgt).start();
        }
    }

    protected class NewUserListener implements ActionListener {

        /**
         * Width and height in pixels of the registration dialog.
         */
        private final int w = 490;
        private final int h = 558;

        /**
         * The wait dialog made by startWaitDialog; it is passed to RegistrationThread, which
         * disposes of it.
         */
        private HDialog f;
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // The modal dialog blocks here until it is closed, and a cancel leaves the panel
            // unchanged.
            HRegisterDialog rd = new HRegisterDialog();

            rd.setSize(w, h);
            rd.setMinimumSize(w, h);
            rd.setLocationRelativeToParent();
            rd.setModal(true);
            rd.setVisible(true);
            if (rd.isCancel()) {
                return;
            }

            // start dialog
            startWaitDialog();

            // The inputs are locked and a wait cursor shown while registering. The previous cursor
            // goes to the thread so it can restore it on every path.
            idBox.setEditable(false);
            psswdBox.setEnabled(false);

            ClientFrame.setStatusText("Registering information...");

            Cursor sCursor = getCursor();

            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            // start thread
            new Thread(new RegistrationThread(rd, f, sCursor)).start();
        }

        /**
         * Shows a 400 by 150 notice placed 50 pixels left of the client frame and 175 pixels below
         * its top.
         */
        private void startWaitDialog() {
            JFrame cf = ClientFrame.getFrame();

            f = new HDialog(cf);
            f.setTitle("Garmeto - Registration");
            f.setResizable(false);
            f.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

            // add components
            Container c = f.getContentPane();
            c.setLayout(new BorderLayout());
            JLabel l = new JLabel("Please wait while your registration is being processed...");
            l.setHorizontalAlignment(SwingConstants.CENTER);
            l.setFont(DefaultTheme.DEFAULT_BOLD_MEDIUM_FONT);
            c.add(l, BorderLayout.CENTER);
            f.setBounds(cf.getX() - 50, cf.getY() + 175, 400, 150);
            f.setVisible(true);
        }
    }

    protected class ForgetPassListener implements ActionListener {

        /**
         * Width and height in pixels of the forgot-password dialog.
         */
        private final int w = 500;
        private final int h = 290;

        @Override
        public void actionPerformed(ActionEvent e) {
            // A non-empty name is needed before the dialog opens; it is also stored in uId.
            uId = (String)idBox.getSelectedItem();
            if ((uId != null) && (uId.length() > 0)) {
                HForgetPasswordDialog fpd = new HForgetPasswordDialog(2);

                fpd.setSize(w, h);
                fpd.setMinimumSize(w, h);
                fpd.setLocationRelativeToParent();
                // The listener is attached before the modal dialog is shown, so it handles the
                // user's answer while the dialog is open.
                fpd.addActionListener(new ForgetPasswordActionListener(fpd));
                fpd.setModal(true);
                fpd.setVisible(true);
            }
            else {
                HOptionDialog.showMessageDialog("Garmeto - User Id Error",
                    "Your user Id is invalid. Please enter your user Id first.");
            }
        }
    }

    /**
     * On a confirmed answer it verifies the server and then the security question. A non-empty
     * password is handed to the still-open dialog; a cancel, a failed server check or a failed
     * answer disposes of the dialog.
     */
    private class ForgetPasswordActionListener implements ActionListener {

        private HForgetPasswordDialog d;

        protected ForgetPasswordActionListener(HForgetPasswordDialog dialog) {
            d = dialog;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (!d.isCancel()) {
                String uid = (String)idBox.getSelectedItem();

                boolean isVerified = ClientSecurityManager.verifyServer();

                if (!isVerified) {
                    ClientSecurityManager.verificationFailed();
                    d.dispose();

                    return;
                }

                String question = d.getQuestion();
                String answer = d.getAnswer();
                String passwd = ClientSecurityManager.verifySecurityQuestion(uid, question, answer);

                if ((passwd != null) && (passwd.length() > 0)) {
                    d.setPassword(passwd);

                    return;
                }
                else {
                    HOptionDialog.showMessageDialog("Garmeto - Verification Error",
                        "Verification of your security question failed.");
                }
            }

            d.dispose();
        }
    }

    /**
     * Keeps the rule that auto login needs remember: ticking auto ticks remember, and unticking
     * remember unticks auto. setSelected fires no ActionEvent, so these changes do not call back
     * into the listener.
     */
    protected class CheckBoxListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            JCheckBox cb = (JCheckBox)e.getSource();

            if ((cb == cbs[1]) && cbs[1].isSelected()) {
                cbs[0].setSelected(true);
            }
            else if ((cb == cbs[0]) && !cbs[0].isSelected()) {
                cbs[1].setSelected(false);
            }
        }
    }

    private class LoginThread implements Runnable {

        /**
         * While this file exists, the automatic upgrade after login is skipped.
         */
        private final String updateFile = FileConstant.STATE_DIR + File.separator + "upgrade.state";

        @Override
        public void run() {
            // The connecting icon is set on every run, even when isStarted skips the login.
            ClientFrame.setStatusIcon(ResourceLocater.getImageIcon(FileConstant.ICON_DIR +
                "icon_status_connect.png"));
            GarmetoClient.setStatusHint(2);

            if (!isStarted) {
                ClientFrame.setStatusText("Connecting...");
                login();

                // A non-null session id marks a successful login. Only then are state and the
                // auto-login flag saved, and any save error is ignored so the upgrade check still
                // runs.
                if (SessionManager.getSID() != null) {
                    try {
                        saveState();
                        saveAutoLoginState();
                    }
                    catch (Exception e) {}

                    // Auto upgrade
                    if (!(new File(updateFile).exists()) && UpdateManager.hasUpgrade()) {
                        GarmetoClient.setSystemHintMessage("New Update(s) Available",
                            "Garmeto will automatically upgrade.");

                        UpdateManager.installUpgrade();
                    }
                }
            }
        }
    }

    /**
     * Runs the registration off the event thread. Success fills the form with the new id and
     * password and returns; every failure path disposes of both dialogs, reports the failure,
     * re-enables the inputs and restores the cursor.
     */
    private class RegistrationThread implements Runnable {

        private HRegisterDialog rd;
        private HDialog f;
        private Cursor cusr;

        protected RegistrationThread(HRegisterDialog rDialog, HDialog wDialog, Cursor cursor) {
            rd = rDialog;
            f = wDialog;
            cusr = cursor;
        }

        @Override
        public void run() {
            boolean isVerified = ClientSecurityManager.verifyServer();

            if (isVerified) {
                // createNewAccount reads the account details from the registration dialog, which
                // is why it is disposed only after this call.
                boolean isCreated = ClientSecurityManager.createNewAccount(rd);

                if (isCreated) {
                    f.dispose();
                    ClientFrame.setStatusText("New account created successfully, please login");

                    // add to id combo box
                    String id = rd.getId();

                    // The new id is added and selected, and the password is filled in, so the next
                    // sign-in uses the new account.
                    idBox.addItem(id);

                    idBox.setSelectedItem(id);

                    // set password text
                    psswdBox.setText(rd.getPassword());

                    rd.dispose();
                    idBox.setEditable(true);
                    psswdBox.setEnabled(true);

                    setCursor(cusr);

                    HOptionDialog.showMessageDialog("Garmeto - Registration Completed",
                                "<html>Registration has been completed successfully." +
                                "<br>Click on Sign In to proceed with login...</html>");

                    return;
                }
                else {
                    f.dispose();
                }
            }
            else {
                f.dispose();
                // The server failure is reported before the shared failure steps below.
                ClientSecurityManager.verificationFailed();
            }

            rd.dispose();
            ClientFrame.setStatusText("Attempt to create new account failed");
            idBox.setEditable(true);
            psswdBox.setEnabled(true);
            setCursor(cusr);
        }
    }
}
