/*
 * A Swing list cell for one contact: a layered pane puts a skinned background behind a foreground
 * with a photo, the display name, an interactivity meter, a status icon and a quick-message text
 * field. The constructor only builds the name and status labels and the field. init() builds
 * everything else once and starts a low-priority thread that restores the last sent (.out) and
 * received (.in) quick message from per-contact files and loads the photo. The inner TextAction
 * sends typed messages through MessageManager and stores them in the .out file, and
 * setReceivedMessage stores incoming ones in the .in file. A white field marks a sent message and
 * a light pink one a received message. The popup menu is built on first request and routes each
 * choice to a manager or dialog by comparing the item's text.
 */
package garmeto.client.widget;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.metadata.MetaContact;
import garmeto.client.ContactsManager;
import garmeto.client.DataBrowsingManager;
import garmeto.client.GalleryManager;
import garmeto.client.InboxManager;
import garmeto.client.InteractivityManager;
import garmeto.client.MessageManager;
import garmeto.client.PrivacyManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.dialog.HAppointmentDialog;
import garmeto.client.widget.dialog.HFlowerSelectionDialog;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.dialog.HPreferenceDialog;
import garmeto.client.widget.dialog.HUploadFileDialog;
import garmeto.client.widget.factory.SkinBorderFactory;
import garmeto.client.widget.panel.HCanvas;
import garmeto.client.widget.panel.MyContactsPanel;
import garmeto.util.DataIOHandler;
import garmeto.util.SystemLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.util.GregorianCalendar;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * <code>HContactCell</code> represents the cell GUI component of a single contact.
 */
public class HContactCell extends HGroupCell
{
    /**
     * Serialization id of the cell; the anonymous foreground panel in init() has its own.
     */
    private static final long serialVersionUID = -5724870023058433585L;
    
    /**
     * Status icon picked from the online status code, kept so init() can place it on the status
     * label.
     */
    private ImageIcon icon;
    private HGroupLabel name;
    private HGroupLabel status;
    private JTextField shortMsg;
    /**
     * Contact record behind the cell; setGroup replaces it with a new object instead of changing
     * it.
     */
    private MetaContact data;
    
    // menu attributes
    private final String[] item = { "Send Message", "Send Other",  "Send File", "Send an Email", "#", "Write a Testimonial", "Request Appointment...", "#", "View Profile", "Block User", "Move Contact to", "Delete Contact" };
    /**
     * Entries of the "Send Other" submenu; MenuAction matches subitem[0] by its text.
     */
    private final String[] subitem = { "Send Flower" };
    /**
     * The "Move Contact to" submenu; initGroupMenu refills it on every getPopupMenu call.
     */
    private JMenu grpMenu;
    /**
     * One listener shared by all group entries, created the first time a non-empty group list is
     * found.
     */
    private GroupMenuAction gmi;

    // change attributes
    private JPanel bg;
    /**
     * Foreground panel drawn over bg; its paint override keeps bg the same size as itself.
     */
    private JPanel fg;
    /**
     * Cell height in pixels; the preferred height is height + 1 to make room for the 1-pixel
     * bottom border set in init().
     */
    private final int height = 60;
    /**
     * Layered container that stacks bg and fg inside the cell.
     */
    private JLayeredPane hp;
    /**
     * Photo button; it shows a loading animation until DataLoadingThread sets the real image.
     */
    private HGroupButton photoFrame;
    /**
     * Placeholder text, also used as the "no message" value: getLastMessage returns it,
     * focusGained clears it and TextAction restores it.
     */
    private static final String smsg = "Message me here...";
    /**
     * Tooltip shown while the field invites a new message.
     */
    private final String newTip = "Enter a quick message...";
    /**
     * Tooltip shown while messaging is disabled.
     */
    private final String disableTip = "You are not in my contact list!";

    // message button attribute
    private JPanel ePanel;

    // interactivity attribute
    private HGroupLabel intMeter;

    // cached icons attributes
    private final String[] skdw = { FileConstant.MAIN_DIR + "main_contact_left_dw.png", FileConstant.MAIN_DIR + "main_contact_center_dw.png", FileConstant.MAIN_DIR + "main_contact_right_dw.png" };
    /**
     * Normal skin pieces as left, center and right images; skdw holds the matching selected
     * pieces.
     */
    private final String[] sk = { FileConstant.MAIN_DIR + "main_contact_left.png", FileConstant.MAIN_DIR + "main_contact_center.png", FileConstant.MAIN_DIR + "main_contact_right.png" };
    /**
     * Side icons: indices 0 and 1 are the normal left and right pieces, 2 and 3 the selected ones.
     * They are filled at the end of init().
     */
    private Icon[] side = new Icon[4];
    /**
     * Center images: index 0 is normal, index 1 is selected.
     */
    private Image[] mid = new Image[2];

    // message button attributes
    private JButton butt;
    /**
     * Holds the last sent quick message at STATE_DIR/message/<uid>.out. It stays null until init()
     * runs, so the methods that read it need init() first.
     */
    private File out;
    /**
     * Holds the last received quick message at STATE_DIR/message/<uid>.in. It is null until
     * init(), like out.
     */
    private File in;


	/**
	 * Constructs a <code>HContactCell</code> with the given <code>MetaContact</code>.
	 * @param data the given <code>MetaContact</code>
	 */
	public HContactCell(MetaContact data, String displayName, String localNickname)
    {
        // initCell() runs before the layout is set and before any child exists.
        super();
        initCell();
        setLayout(new BorderLayout());

        this.data = data;

        // initialize fields
        icon = HIconSelector.getStatusIcon(data.getOnlineStatus());
        // The label is tied to this cell through setGroupCell so its events can be traced back to
        // the cell.
        name = new HGroupLabel(displayName);
        name.setGroupCell(this);
        name.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
        name.setHorizontalTextPosition(SwingConstants.LEADING);

        status = new HGroupLabel();
        status.setGroupCell(this);

        // The field starts with the placeholder; its borders and listeners are added in init().
        shortMsg = new JTextField(smsg);
    }

    public void addMouseListener(MouseListener ml)
    {
        // Also registers the listener on the name and status labels, so presses on them reach it
        // too. init() copies the name's first mouse listener onto the photo and the meter, so at
        // least one listener must be added before init().
        name.addMouseListener(ml);
        status.addMouseListener(ml);
        super.addMouseListener(ml);
    }

    public void addMouseMotionListener(MouseMotionListener mml)
    {
        // Does the same for motion listeners; init() also reads getMouseMotionListeners()[0] from
        // the name label.
        name.addMouseMotionListener(mml);
        status.addMouseMotionListener(mml);
        super.addMouseMotionListener(mml);
    }

    /**
     * Adds the message button to the message panel if it is not already added and update the GUI
     * accordingly.
     */
    private void addMessageButton()
    {
        // butt stays null until the field first gains focus. The ancestor check stops the button
        // from being added twice.
        if(ePanel != null && butt != null &&
          (! ePanel.isAncestorOf(butt)))
        {
            ePanel.add(butt, BorderLayout.EAST);
            ePanel.revalidate();
            ePanel.repaint();
        }
    }

    public String getGroup()
    {
        // Group, status and UID are read from the current MetaContact, which setGroup may have
        // replaced.
        return data.getGroup();
    }

    public String getOnlineStatus()
    {
        return data.getOnlineStatus();
    }

    public String getUID()
    {
        return data.getUID();
    }

    public String getDisplayName()
    {
        // Returns the label text, which setDisplayName can change apart from the contact record.
        return name.getText();
    }

    /**
     * @see garmeto.client.widget.HGroupCell#init()
     */
	public void init()
	{
	    // Everything below runs once per cell; later calls do nothing.
	    if(! isInit)
        {
            // init fields
            isInit = true;
            // Both message files share a directory and are named by the contact UID with .out and
            // .in suffixes.
            String indir = FileConstant.STATE_DIR + File.separator + "message" + File.separator;
            String uid = getUID();
            out = new File(indir + uid + ".out");
            in = new File(indir + uid + ".in");

            // prepare viewing area
            setOpaque(false);
            // The 1-pixel bottom gap matches the extra pixel in reconfigureSize's preferred height
            // of height + 1.
            setBorder(new EmptyBorder(0, 0, 1, 0));
            shortMsg.setBorder(new CompoundBorder(new LineBorder(DefaultTheme.GREY_LINE_BORDER_THEME, 1), new EmptyBorder(1, 1, 1, 1)));
            // One TextAction serves as action, focus and key listener, so its txt and focusTxt
            // state is shared across all three. Its constructor reads out, so it must be created
            // after out is assigned above.
            TextAction ta = new TextAction();
            shortMsg.addActionListener(ta);
            shortMsg.addFocusListener(ta);
            shortMsg.addKeyListener(ta);

            status.setIcon(icon);
            status.setBorder(new EmptyBorder(0, 0, 0, 1));

            Dimension d = new Dimension(4, height);
            bg = SkinBorderFactory.createHorizontalBorder(sk[0], sk[1], sk[2], d);
            // After each paint the foreground checks whether its width differs from bg's. If so it
            // gives bg its own size, so the background keeps up with layout changes that
            // reconfigureSize did not set.
            fg = new JPanel(new BorderLayout()) {
                private static final long serialVersionUID = -4424912331905741519L;

                public void paint(Graphics g)
                {
                    super.paint(g);
                    Dimension dd = fg.getSize();
                    Dimension db = bg.getSize();
                    if(dd.width != db.width)
                    {
                        bg.setSize(dd);
                        bg.revalidate();
                    }
                }
            };

            // fg is added later at position 0, which puts it in front of bg in the same layer.
            // bg's size is set by hand in reconfigureSize and in fg's paint.
            hp = new JLayeredPane();
            hp.setLayout(new BorderLayout());
            hp.add(bg, 0);
            fg.setOpaque(false);

            // The loading animation fills the photo frame until DataLoadingThread sets the photo
            // or the default thumbnail.
            ImageIcon il = ResourceLocater.getImageIcon(FileConstant.MISC_DIR + "misc_loading.gif");
            photoFrame = new HGroupButton(il);
            photoFrame.setGroupCell(this);
            // This copies the name label's first mouse listeners, so clicks on the photo behave
            // like clicks on the name. Without a listener added beforehand the [0] access throws.
            photoFrame.addMouseListener(name.getMouseListeners()[0]);
            photoFrame.addMouseMotionListener(name.getMouseMotionListeners()[0]);
            photoFrame.setContentAreaFilled(false);
            photoFrame.setFocusPainted(false);
            // The width of 63 fits the 50-pixel scaled photo plus 7 + 4 empty border and 1 + 1
            // line border. Vertically, 4 + 4 + 1 + 1 + 50 = 60, which is height.
            photoFrame.setPreferredSize(new Dimension(63, height));
            EmptyBorder eb = new EmptyBorder(4, 7, 4, 4);
            LineBorder lb = new LineBorder(Color.white, 1);
            photoFrame.setBorder(new CompoundBorder(eb, lb));
            fg.add(photoFrame, BorderLayout.WEST);
            JPanel dp = new JPanel(new BorderLayout());
            dp.setOpaque(false);
            dp.add(initNameInteractionMeter(), BorderLayout.NORTH);
            // ePanel holds the status icon and the field; the send button is put in its EAST slot
            // on demand.
            ePanel = initStatusMessage();
            dp.add(ePanel, BorderLayout.SOUTH);
            fg.add(dp, BorderLayout.CENTER);
            hp.add(fg, 0);

            add(hp, BorderLayout.CENTER);
            reconfigureSize();
            // Messaging starts disabled; DataLoadingThread turns it on if either message file
            // exists. This call reads out and photoFrame, so it must come after both are set.
            setEnableMessaging(false);

            // load external data
            Thread t = new Thread(new DataLoadingThread());
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();

            // The skin images are cached for setSelected, which indexes side and mid and also
            // needs bg, so setSelected must not run before init().
            side[0] = ResourceLocater.getImageIcon(sk[0]);
            side[1] = ResourceLocater.getImageIcon(sk[2]);
            mid[0] = ResourceLocater.getImage(sk[1]);
            side[2] = ResourceLocater.getImageIcon(skdw[0]);
            side[3] = ResourceLocater.getImageIcon(skdw[2]);
            mid[1] = ResourceLocater.getImage(skdw[1]);
        }
	}

    /**
     * Builds the top row: the name on the left and the interactivity meter on the right.
     */
    private JPanel initNameInteractionMeter()
    {
        JPanel dp = new JPanel(new BorderLayout());
        dp.setOpaque(false);
        dp.add(name, BorderLayout.WEST);

        ImageIcon iconMeter = ResourceLocater.getImageIcon(FileConstant.ICON_DIR + "icon_interactivity.png");
        String uid = data.getUID();
        // If the contact has no interactivity history file yet, one is created before its level is
        // read.
        File file = new File(InteractivityManager.HISTORY + uid);
        if(! file.exists())
            InteractivityManager.createInteractivityLevel(uid);
        String interactivity = InteractivityManager.getInteractivityLevel(uid);
        intMeter = new HGroupLabel(interactivity, iconMeter, SwingConstants.TRAILING);
        intMeter.setIconTextGap(2);
        intMeter.setGroupCell(this);
        intMeter.addMouseListener(name.getMouseListeners()[0]);
        intMeter.addMouseMotionListener(name.getMouseMotionListeners()[0]);
        intMeter.setFont(DefaultTheme.DEFAULT_TIME_FONT);
        intMeter.setHorizontalAlignment(SwingConstants.LEFT);
        intMeter.setToolTipText("Your interactivity with him/her");
        dp.add(intMeter, BorderLayout.EAST);

        dp.setBorder(new EmptyBorder(8, 3, 0, 7));
        // The fixed preferred width of 60 keeps space for the meter text on the right.
        intMeter.setPreferredSize(new Dimension(60, intMeter.getHeight()));
        return dp;
    }

    /**
     * Builds the bottom row with the status icon on the left and the message field stretching
     * across the center.
     */
    private JPanel initStatusMessage()
    {
        JPanel dp = new JPanel(new BorderLayout());
        dp.setOpaque(false);
        dp.add(status, BorderLayout.WEST);
        dp.add(shortMsg, BorderLayout.CENTER);

        dp.setBorder(new EmptyBorder(0, 0, 10, 7));
        Dimension d = shortMsg.getPreferredSize();
        // The field keeps its own preferred width but takes its height from the theme's text
        // dimension.
        shortMsg.setPreferredSize(new Dimension(d.width, DefaultTheme.TEXT_DIMENSION.height));

        return dp;
    }

    /**
     * Initializes the popup menu.
     */
    private void initMenu()
    {
        // m becomes the "Send Other" submenu when x is 1, so it is set before the subitem loop
        // uses it.
        JMenu m = null;
        JMenuItem mi;

        MenuAction ma = new MenuAction();
        for(int x = 0; x < item.length; x++)
        {
            if(item[x].compareTo("#") == 0)
                popup.add(new JSeparator());

            else
            {
                if(x == 1)
                {
                    m = new JMenu(item[x]);
                    popup.add(m);
                }
                else if(x == 10)
                {
                    grpMenu = new JMenu(item[x]);
                    popup.add(grpMenu);
                }
                else
                {
                    mi = new JMenuItem(item[x]);
                    mi.addActionListener(ma);
                    popup.add(mi);
                }
            }
        }

        for(int x = 0; x < subitem.length; x++)
        {
            mi = new JMenuItem(subitem[x]);
            mi.addActionListener(ma);
            m.add(mi);
        }
    }

    /**
     * Lists every group except "My Bookmarks" and the contact's current group. For example, with
     * groups {Friends, Work, My Bookmarks} and the contact in Friends, only Work is offered. If
     * there are no groups, the submenu keeps its previous entries.
     */
    private void initGroupMenu()
    {
        Object[] group = MyContactsPanel.getGroupNames();
        if(group != null && group.length > 0)
        {
            if(gmi == null)
                gmi = new GroupMenuAction();
            // The submenu is emptied first so that groups removed or renamed since the last popup
            // do not linger.
            grpMenu.removeAll();
            JMenuItem item;
            String groupName, myGrp, bkg;
            for(int x = 0; x < group.length; x++)
            {
                groupName = (String) group[x];
                bkg = "My Bookmarks";
                myGrp = getGroup();
                if(bkg.compareTo(groupName) != 0 && myGrp.compareTo(groupName) != 0)
                {
                    item = new JMenuItem(groupName);
                    item.addActionListener(gmi);
                    grpMenu.add(item);
                }
            }
        }
    }

    /**
     * Returns if the message field is currently focused or not.
     * @return true if message field is currently focused, false otherwise
     */
    public boolean isFocusOwner()
    {
        // Reports the message field's focus, not the cell's own, so callers learn whether the user
        // is typing in it.
        return shortMsg.isFocusOwner();
    }

    /**
     * Returns if messaging is enabled.
     * @return if messaging is enabled
     */
    public boolean isMessagingEnabled()
    {
        // Whether messaging is enabled is kept only as the field's enabled state.
        return shortMsg.isEnabled();
    }

	/**
	 * @see garmeto.client.widget.HGroupCell#getPopupMenu()
	 */
	public JPopupMenu getPopupMenu()
    {
        // The menu is built once, and initMenu relies on the fixed order of the item array. Index
        // 1 becomes a submenu, index 10 the group submenu, and each "#" a separator.
        if(popup == null)
        {
            popup = new JPopupMenu("Contact Item Menu");
            initMenu();
        }
        // The group entries are rebuilt on each request to reflect the current group list and the
        // contact's current group.
        initGroupMenu();
        return popup;
    }

    /**
     * Returns the last received message if there is one, or if there is no message,
     * then the default message is returned.
     * @return last received message, otherwise, default message is returned
     */
    private String getLastMessage()
    {
        // Returns the stored received message. A missing .in file or any read error gives the
        // placeholder, which setReceivedMessage then compares against.
        try
        {
            if(! in.exists())
                return smsg;
            else
                return DataIOHandler.read(in);
        }
        catch(Exception e) { return smsg; }
    }

    /**
     * Resets the size of the component according to the stretch of the layout.
     */
	public void reconfigureSize()
    {
        // Width is at least 275 pixels. For example, a preferred width of 240 becomes 275, both
        // layers get bounds 0, 0, 275, 60, and the cell asks for 275 by 61.
        Dimension d = getPreferredSize();
        final int minWidth = 275;
        int w = d.width;
        if(w < minWidth)
            w = minWidth;
        bg.setBounds(0, 0, w, height);
        bg.revalidate();
        bg.repaint();
        fg.setBounds(0, 0, w, height);
        fg.revalidate();
        fg.repaint();
        setPreferredSize(new Dimension(w, height + 1));
        revalidate();
        repaint();
    }

    /**
     * Removes the update available indicator to this component.
     */
    public void removeUpdate()
    {
        // Clears the update icon and summary that setProfileChanges puts on the name label.
        name.setIcon(null);
        name.setToolTipText("No new updates");
    }

    /**
     * Removes the message button from the message panel if it is already added and update the GUI
     * accordingly.
     */
    private void removeMessageButton()
    {
        // Does nothing if the button has not been created yet or is not currently shown.
        if(ePanel != null && butt != null &&
           ePanel.isAncestorOf(butt))
        {
            ePanel.remove(butt);
            ePanel.revalidate();
            ePanel.repaint();
        }
    }

    /**
     * @see MetaContact#setGroup(java.lang.String)
     */
    public void setGroup(String grp)
    {
        // Only the group, online status and UID are carried into the new record.
        MetaContact u = new MetaContact();
        u.setGroup(grp);
        u.setOnlineStatus(data.getOnlineStatus());
        u.setUID(data.getUID());
        data = u;
    }

    /**
     * Sets the online status of the user represented by this component and updates its status icon.
     * @param code the online status code
     * @see MetaContact#setOnlineStatus(java.lang.String)
     */
    public void setStatusIcon(String code)
    {
        // Updates both the stored status code and the icon shown beside the field.
        data.setOnlineStatus(code);
        icon = HIconSelector.getStatusIcon(code);
        status.setIcon(icon);
        status.revalidate();
        status.repaint();
    }

    /**
     * Updates the GUI components to display the received message.
     */
    public void setReceivedMessage(String m)
    {
        // The message is ignored when it is null, empty or "Unknown", when messaging is disabled,
        // or when it equals the stored received text. For example, if .in already holds "hi", a
        // second "hi" changes nothing. Otherwise it is written to .in and shown on a pink field,
        // and the tooltip shows the last sent message if one exists.
        String txt = getLastMessage();
        if(m != null && m.length() > 0 && "Unknown".compareTo(m) != 0 && shortMsg.isEnabled() &&
           m.compareTo(txt) != 0)
        try
        {
            if(! in.exists())
            {
                // The message directory may not exist yet, so it is created before the file.
                in.getParentFile().mkdirs();
                in.createNewFile();
            }
            DataIOHandler.write(in, m.getBytes());
            txt = out.exists() ? DataIOHandler.read(out) : null;
            if(txt != null && txt.length() > 0)
            shortMsg.setToolTipText(txt);
            shortMsg.setText(m);
            shortMsg.setBackground(DefaultTheme.LIGHT_PINK_THEME);
            shortMsg.revalidate();
            shortMsg.repaint();
            // The send button is hidden because the field now shows incoming text, not a draft.
            removeMessageButton();
        }
        catch (Exception e) { SystemLogger.printException(e); }
    }

    public void setDisplayName(String name)
    {
        // Only the label changes; the contact record keeps its own data.
        this.name.setText(name);
        this.name.revalidate();
        this.name.repaint();
    }

    /**
     * Stores the sent message and updates the GUI components accordingly.
     * @param m the message to display
     * @param uid the user identification number of the message receiver
     */
    private void setSendMessage(String m, String uid)
    {
        // Writes the sent text to .out, puts the last received text in the tooltip, and marks the
        // field white as a sent message.
        try
        {
            if(! out.exists())
            {
                out.getParentFile().mkdirs();
                out.createNewFile();
            }
            DataIOHandler.write(out, m.getBytes());

            if(in.exists())
                shortMsg.setToolTipText(DataIOHandler.read(in));
            shortMsg.setBackground(Color.white);
            shortMsg.revalidate();
            shortMsg.repaint();
        }
        catch (Exception e) { SystemLogger.printException(e); }
    }

    /**
     * Updates the GUI components of the <code>HContactCell</code> to enable such that one is able
     * to send a message to it.
     * @param en true to enable such that one is able to send a message to it, otherwise to disable
     */
    public void setEnableMessaging(boolean en)
    {
        // When enabling with no message files, the field is reset to white with the placeholder.
        // The newTip tooltip is used unless both files exist, in which case the tooltip set by the
        // loading thread stays. When disabling, the field is emptied and the name and field turn
        // grey (193, 193, 193).
        shortMsg.setEnabled(en);
        if(en)
        {
            if(! out.exists() && ! in.exists())
                shortMsg.setBackground(Color.white);
            name.setForeground(Color.black);
            photoFrame.setEnabled(true);
            if(! out.exists() && ! in.exists())
                shortMsg.setText(smsg);
            if((! out.exists() && ! in.exists()) ||
               (out.exists() && ! in.exists()) ||
               (! out.exists() && in.exists()))
                shortMsg.setToolTipText(newTip);
        }
        else
        {
            Color cc = new Color(193, 193, 193);
            shortMsg.setBackground(cc);
            shortMsg.setText("");
            name.setForeground(cc);
            photoFrame.setEnabled(false);
            shortMsg.setToolTipText(disableTip);
        }
        shortMsg.revalidate();
        shortMsg.repaint();
        name.revalidate();
        name.repaint();

    }

    /**
     * Sets the updates recognized on the user profile.
     * @param uid the user identification of the user profile
     * @param dateStr the date in long string on each required updates of the user profile
     */
    public void setProfileChanges(String uid, String[] dateStr)
    {
        // Each timestamp is compared with the last-modified time of the local browsing history
        // file; a missing file gives 0, so any positive timestamp counts as new. Example: client
        // 100, profile 50, shared 200, test 300, gallery 80. This lists Shared Items and then
        // Testimonial, adds a <br> once the count reaches 2, and leaves profile at 300. The
        // tooltip date is then taken from 300.
        if(dateStr != null && dateStr.length > 1 && uid != null && uid.length() > 0)
        {
            File f = new File(DataBrowsingManager.HISTORY + uid);
            long client = f.lastModified();
            StringBuffer sbHTML = new StringBuffer();
            // Counts the listed updates; a <br> is added at the checkpoints where the count equals
            // 2, so the list wraps onto a new line.
            int changes = 0;

            // profile
            long profile = new Long(dateStr[0]).longValue();
            if(profile > client)
            {
                String bullet = " &#8226 ", s = "My Profile";
                sbHTML = sbHTML.append(bullet).append(s);
                changes++;
            }

            // shared items
            long shared = new Long(dateStr[1]).longValue();
            if(shared > client)
            {
                String bullet = " &#8226 ", s = "My Shared Items";
                sbHTML = sbHTML.append(bullet).append(s);
                if(shared > profile)
                    profile = shared;
                changes++;
            }

            // extra line
            if(changes == 2)
                sbHTML = sbHTML.append("<br>");

            // testimonials
            long test = new Long(dateStr[2]).longValue();
            if(test > client)
            {
                String bullet = " &#8226 ", s = "My Testimonial";
                sbHTML = sbHTML.append(bullet).append(s);
                if(test > profile)
                    profile = test;
                changes++;
            }

            // extra line
            if(changes == 2)
                sbHTML = sbHTML.append("<br>");

            // gallery
            long gallery = new Long(dateStr[3]).longValue();
            if(gallery > client)
            {
                String bullet = " &#8226 ", s = "My Gallery";
                sbHTML = sbHTML.append(bullet).append(s);
                if(gallery > profile)
                    profile = gallery;
            }

            // The icon and tooltip are set only if at least one section is newer; otherwise the
            // existing indicator is left unchanged.
            if(sbHTML.length() > 0)
            {
                String date;
                GregorianCalendar gc = new GregorianCalendar();
                gc.setTimeInMillis(profile);
                // The day is zero-padded to two digits, so 5 becomes "05". The zero-based month
                // indexes HDatePicker.MONTH.
                date = gc.get(GregorianCalendar.DAY_OF_MONTH) + "";
                if(date.length() < 2)
                    date = "0" + date;
                date = date + " " + HDatePicker.MONTH[gc.get(GregorianCalendar.MONTH)] +
                       " " + gc.get(GregorianCalendar.YEAR);
                name.setToolTipText("<html><b>Recent Updates</b>&nbsp;&nbsp;" + date + "<br>" + sbHTML.toString() + "</html>");
                ImageIcon iu = ResourceLocater.getImageIcon(FileConstant.ICON_DIR + "icon_update.png");
                name.setIcon(iu);
                name.revalidate();
                name.repaint();
            }
        }
    }

	/**
     * @see MetaContact#save(java.io.File)
     */
    public void save(File out)
	{
        // Save failures are logged, not thrown, so callers cannot tell whether the write
        // succeeded.
        try { data.save(out); }
        catch(Exception e) { SystemLogger.printException(e); }
    }

    public void setSelected(boolean isSelected)
    {
        // Repeated calls with the same state return early and skip the repaint.
        if(this.isSelected == isSelected) return;

        this.isSelected = isSelected;

        // The casts require bg's children to be a left JLabel, a center HCanvas and a right
        // JLabel, in that order.
        if(this.isSelected)
        {
            ((JLabel) bg.getComponent(0)).setIcon(side[2]);
            ((HCanvas) bg.getComponent(1)).setImage(mid[1]);
            ((JLabel) bg.getComponent(2)).setIcon(side[3]);
        }
        else
        {
            ((JLabel) bg.getComponent(0)).setIcon(side[0]);
            ((HCanvas) bg.getComponent(1)).setImage(mid[0]);
            ((JLabel) bg.getComponent(2)).setIcon(side[1]);
        }

        // Only the background changes; the foreground content stays as it is.
        bg.revalidate();
        bg.repaint();
    }

    /**
     * Transfers the focus from the messaging field.
     */
    public void transferFocus()
    {
        // Moves focus away from the message field, since isFocusOwner also reports on that field.
        shortMsg.transferFocus();
    }

    /**
     * intMeter is null before init(), so calls made before then are ignored.
     */
    public void updateInteractivityLevel()
    {
        if(intMeter != null)
        {
            String level = InteractivityManager.getInteractivityLevel(data.getUID());
            intMeter.setText(level);
            intMeter.revalidate();
            intMeter.repaint();
        }
    }

    /**
     * Runnable started by init() that restores the newest quick message and loads the contact
     * photo.
     */
    private class DataLoadingThread implements Runnable
    {
        /**
         * @see java.lang.Runnable#run()
         */
        public void run()
        {
            // Only one file existing shows it directly: .out on white, .in on pink. With both, the
            // newer one goes in the field and the other in the tooltip. Equal times pick .in.
            String uid = getUID();
            try
            {
                if(out.exists() || in.exists())
                    setEnableMessaging(true);
                if(out.exists() && ! in.exists())
                {
                    setOut(out);
                }
                else if(in.exists() && ! out.exists())
                {
                    setIn(in);
                }
                else if(out.exists() && in.exists())
                {
                    if(out.lastModified() > in.lastModified())
                    {
                        shortMsg.setToolTipText(DataIOHandler.read(in));
                        setOut(out);
                    }
                    else
                    {
                        shortMsg.setToolTipText(DataIOHandler.read(out));
                        setIn(in);
                    }
                }
            }
            catch(Exception e){ SystemLogger.printException(e); }

            // A found photo is scaled to 50×50 to fit the frame; otherwise the default thumbnail
            // is used.
            ImageIcon im = GalleryManager.grabUserImage(uid);
            if(im != null)
            {
                Image temp = im.getImage().getScaledInstance(50, 50, Image.SCALE_SMOOTH);
                photoFrame.setIcon(new ImageIcon(temp));
            }
            else
            {
                im = ResourceLocater.getImageIcon(FileConstant.MISC_DIR + "misc_default_thumb.jpg");
                photoFrame.setIcon(im);
            }
        }

        /**
         * The text is set directly on this thread, while the white background change is queued on
         * the event thread.
         */
        private void setOut(File file) throws Exception
        {
            String text = DataIOHandler.read(file);
            shortMsg.setText(text);
            SwingUtilities.invokeLater(new Runnable() { public void run()
            {
                shortMsg.setBackground(Color.white);
                shortMsg.revalidate();
                shortMsg.repaint();
            }});
        }

        /**
         * Does the same as setOut but with the pink received color.
         */
        private void setIn(File file) throws Exception
        {
            String text = DataIOHandler.read(file);
            shortMsg.setText(text);
            SwingUtilities.invokeLater(new Runnable() { public void run()
            {
                shortMsg.setBackground(DefaultTheme.LIGHT_PINK_THEME);
                shortMsg.revalidate();
                shortMsg.repaint();
            }});
        }
    }

	/**
	 * Moves the contact by removing it and adding it again under the group named by the clicked
	 * item. On an IOException the removal has already happened, and the dialog reports the
	 * failure.
	 */
	private class GroupMenuAction implements ActionListener
    {
		public void actionPerformed(ActionEvent ae)
        {
			// The clicked item's text is the target group name.
			String cmd = ((JMenuItem)ae.getSource()).getText();
            String uid = getUID();
            ContactsManager.removeContact(null, uid, false);
            try { ContactsManager.addContact(uid, cmd, null, false, false, null); }
            catch(IOException ioe)
            {
                HOptionDialog.showMessageDialog("Garmeto - Move Contact Error", "<html>Unable to move <b>" + uid + "</b> to your contact group <b>" + cmd + "</b>.</html>");
            }
        }
    }

    private class MenuAction implements ActionListener
    {
        /**
         * Routes by comparing the item text with the entries of item and subitem. Separators and
         * the two submenu headers at indices 1 and 10 never get this listener.
         */
        public void actionPerformed(ActionEvent ae)
        {
            String cmd = ((JMenuItem) ae.getSource()).getText();
            String uid = getUID();
            // With a null UID nothing happens; any exception from the chosen action is logged.
            if(uid != null) try
            {
                // direct message to the selected user
                if(item[0].compareTo(cmd) == 0)
                    InboxManager.sendMessage(uid, null);
                // upload a file
                else if(item[2].compareTo(cmd) == 0)
                    // add the selected user into the dialog for sending file
                    HUploadFileDialog.show(null, uid);
                // send an email
                else if(item[3].compareTo(cmd) == 0)
                    ContactsManager.sendEmail(uid);
                // launch testimonial dialog to get testimonial details
                else if(item[5].compareTo(cmd) == 0)
                    InboxManager.sendTestimonial(uid, null);
                // launch appointment dialog to get appointment details
                else if(item[6].compareTo(cmd) == 0)
                    HAppointmentDialog.show(null, uid);
                // request profile
                else if(item[8].compareTo(cmd) == 0)
                    DataBrowsingManager.displayProfile(shortMsg, uid, name.getText());
                // block a user
                else if(item[9].compareTo(cmd) == 0)
                {
                    // The local block list and the preference dialog flag are updated only when
                    // the block succeeds.
                    if(PrivacyManager.blockUser(null, uid, true))
                    {
                        PrivacyManager.updateLocalBlockList(uid);
                        HPreferenceDialog.setRestoreBlockList(true);
                    }
                }
                // delete this user from your contact list
                else if(item[11].compareTo(cmd) == 0)
                    ContactsManager.removeContact(null, uid, true);
                // send a flower
                else if(subitem[0].compareTo(cmd) == 0)
                    HFlowerSelectionDialog.show(null, uid);
            }
            // log any errors raised by the selected action
            catch(Exception e){ SystemLogger.printException(e); }
        }
    }

	/**
	 * Handles the quick-message field. It sends on Enter or a button click, swaps the placeholder
	 * on focus changes, and shows the send button once the text differs from what was there.
	 */
	private class TextAction implements ActionListener, FocusListener, KeyListener
	{
        /**
         * txt is the last known message text, first read from .out. focusTxt is the field's text
         * when focus was gained, or null if it held the placeholder.
         */
        private String txt, focusTxt;
        /**
         * Key code of the last pressed key, saved so keyTyped can skip Enter.
         */
        private int kc;

        protected TextAction()
        {
            // A read failure here is ignored and leaves txt null.
            if(out.exists())
                try {txt = DataIOHandler.read(out);} catch(Exception e) { }
        }

        /**
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent ae)
        {
            // Non-empty text equal to txt is not sent again; the button is just hidden. New text
            // is sent and, on success, stored in .out. Empty text clears the conversation instead.
            String t = shortMsg.getText();
			if(t != null && t.length() > 0)
			{
                if(txt != null && t.compareTo(txt) == 0)
                    removeMessageButton();
                else
                {
                    txt = t;
                    String uid = data.getUID();
                    if(MessageManager.sendShortMessage(uid, txt))
                    {
                        setSendMessage(txt, uid);
                        removeMessageButton();
                    }
                    else
                    HOptionDialog.showMessageDialog(shortMsg, "Garmeto - Messaging Error", "Unable to send your short message.");
                }
			}
			else
			{
				// Sending an empty field deletes both message files and restores the placeholder,
				// so the next load starts with no history.
				focusTxt = txt = null;
				shortMsg.setText(smsg);
				in.delete();
				out.delete();
                shortMsg.setToolTipText(newTip);
                removeMessageButton();
			}
		}

		/**
		 * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
		 */
		public void focusGained(FocusEvent e)
        {
			// If the field shows the placeholder, it is cleared and focusTxt is set to null, so
			// any typed character counts as a change.
			focusTxt = shortMsg.getText();
			if(focusTxt != null && focusTxt.length() > 0)
				if(smsg.compareTo(focusTxt) == 0)
					{ shortMsg.setText(""); focusTxt = null; }
            // The send button is created once, on first focus, and uses this object as its action
            // listener.
            if(butt == null)
            {
                butt = new JButton(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_sendquickmsg.gif"));
                butt.setContentAreaFilled(false);
                butt.setRolloverEnabled(true);
                butt.setRolloverIcon(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_sendquickmsg_on.gif"));
                butt.setBorder(new EmptyBorder(0, 2, 0, 0));
                butt.setFocusPainted(false);
                butt.addActionListener(this);
            }
            // A synthetic button-1 press with the cell as source goes to the name's first mouse
            // listener, so focusing the field acts like pressing the cell.
            name.getMouseListeners()[0].mousePressed(new MouseEvent(name.getGroupCell(), 0, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1));
		}

		/**
		 * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
		 */
		public void focusLost(FocusEvent e)
        {
			// Text equal to txt hides the button. An empty field reloads the newest stored text
			// from disk and shows it, or the placeholder if none exists.
			String t = shortMsg.getText();
			if(t != null && t.length() > 0)
            {
                if(txt != null && txt.compareTo(t) == 0)
                    removeMessageButton();
            }
			else
            {
                removeMessageButton();
                setLatestText();
                if(txt != null && txt.length() > 0)
                    shortMsg.setText(txt);
                else shortMsg.setText(smsg);
            }
		}

        /**
         * out and in are both set once init() has run, so the first branch is taken, and the newer
         * file wins. With only .in on disk, out.lastModified() is 0, so .in is read. Read errors
         * are ignored and leave txt unchanged.
         */
        private void setLatestText()
        {
            try
            {
                if(out != null && in != null)
                {
                    if(out.lastModified() > in.lastModified())
                        txt = DataIOHandler.read(out);
                    else txt = DataIOHandler.read(in);
                }
                else if(in != null)
                    txt = DataIOHandler.read(in);
                else if(out != null)
                    txt = DataIOHandler.read(out);
            }
            catch(Exception e) { }
        }

        /**
		 * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
		 */
		public void keyPressed(KeyEvent ke) { kc = ke.getKeyCode(); }

		/**
		 * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
		 */
		public void keyReleased(KeyEvent ke) { }

		/**
		 * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
		 */
		public void keyTyped(KeyEvent ke)
        {
            // Enter is handled by actionPerformed, so it must not make the button appear.
            if(kc == KeyEvent.VK_ENTER) return;
			// Key listeners run before the field inserts the typed character, so getText shows the
			// text without it. The button is added when that text differs from focusTxt in length
			// or content, or when there is no focusTxt.
			if(ePanel == null || butt == null || (! ePanel.isAncestorOf(butt)))
            {
                String t = shortMsg.getText();
			    if(t != null && t.length() > 0)
                {
                    if(focusTxt != null && focusTxt.length() > 0)
                    {
                        if(t.length() != focusTxt.length())
                            addMessageButton();
                        else if(t.compareTo(focusTxt) != 0)
                            addMessageButton();
                    }
                    else addMessageButton();
                }
                else
                {
                    // An empty field means this is the first character, so the typed character
                    // itself decides. Only identifier characters such as letters and digits show
                    // the button.
                    char c = ke.getKeyChar();
                    if(c != KeyEvent.CHAR_UNDEFINED)
                        if(Character.isJavaIdentifierPart(c))
                            addMessageButton();
                }
            }
		}
	}

}
