/*
 * Builds and drives the Swing chat window for one messaging session: the constructor creates the
 * transcript pane, entry box and emoticon selector, then init lays out a toolbar, the transcript,
 * an entry area with a status bar, and a side column of user pictures. Participants live in the
 * shared group vector. join adds one and loads its picture on a low-priority thread before posting
 * it to the side column on the event thread, and the update methods find members by uid to refresh
 * icon, name or photo. Incoming text goes through appendText, which queues styling and scrolling
 * on the event thread and may raise an alert. Closing the window disposes it, marks the session
 * ended and, on a background thread, sends an end notice when this side is host (otherwise clears
 * the tray reference) before disconnecting.
 */
package garmeto.client;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.EmoticonSelector;
import garmeto.client.widget.HIconSelector;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.HToggleButton;
import garmeto.client.widget.MessageDisplayPane;
import garmeto.client.widget.MessageEntryBox;
import garmeto.client.widget.dialog.HAppointmentDialog;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.dialog.HPreferenceDialog;
import garmeto.client.widget.dialog.HUploadFileDialog;
import garmeto.client.widget.dialog.IMHistoryEditor;
import garmeto.client.widget.factory.SkinBorderFactory;
import garmeto.client.widget.factory.SystemTrayFactory;
import garmeto.client.widget.frame.HIMWindow;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.client.widget.panel.HPhotoFrame;
import garmeto.client.widget.panel.HServicePanel;
import garmeto.util.ByteVector;
import garmeto.util.SystemLogger;
import garmeto.util.xml.DOMTag;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.Timestamp;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class IMFrame
{    
	/**
	 * Every visible operation delegates to this window; it is created in the constructor, so all
	 * public methods work right after construction.
	 */
	private HIMWindow win;
	
	/**
	 * Participants in order of addition: the local user from init first, then each joined user.
	 * join adds under a lock on the vector, and readers work on a toArray snapshot.
	 */
	private Vector<UserInfo> group;
	/**
	 * Toolbar toggles; ButtonAction tells them apart by index (0 send file, 1 appointment, 2
	 * profile, 3 block), matching the order of icon names in initToolBar.
	 */
	private HToggleButton[] tb;
	/**
	 * The remote party passed to the constructor; every toolbar action targets its uid, and init
	 * joins it as the first other participant.
	 */
	private UserInfo current;
	private JPanel topPanel;
	private JLabel statusBar;
	private EmoticonSelector emoticon;
	private MessageEntryBox meb;
	private MessageDisplayPane mdp;
	private MultiLayeredPane userPanel;
	private JPanel  topUserPanel;
	private String host;
	private String gid;
	/**
	 * Set once setSessionInfo has attached emoticon styles to both documents, so that styling is
	 * applied only once per window.
	 */
	private boolean isDisplayStyled;
	private HScrollPane dsb;
	/**
	 * Holder of the most recently joined user's picture; setEnd disables its child components.
	 */
	private JComponent other;
	private JButton[] emoteButt;
	/**
	 * Chooses the role: a host sends an end notice on close; otherwise setVisible registers this
	 * frame with the tray and may minimize it.
	 */
	private boolean isHost;
	/**
	 * Set only by the window-closing handler and read through isTerminated.
	 */
	private boolean isEnded;
	/**
	 * One history editor shared by all chat windows, created lazily by manageHistory.
	 */
	private static IMHistoryEditor chs;
	
	/**
	 * Order matters: the entry box receives this frame before the emoticon selector is built from
	 * its action listener, and topPanel must exist before init adds the toolbar and transcript to
	 * it.
	 */
	public IMFrame(String uid_, String status_, String host_, String gid_)
	{
	    host = host_;
	    gid = gid_;
		current = new UserInfo();
		current.uid = uid_;
		current.status = status_;
		group = new Vector<UserInfo>();
		mdp = new MessageDisplayPane();
		meb = new MessageEntryBox(host_, gid);
		meb.setIMFrame(this);
		emoticon = new EmoticonSelector(meb.getActionListener());
	    
		win = new HIMWindow("Message Session - "+ DataBrowsingManager.getDisplayName(uid_));
		// StopMessagingAction disposes the window itself and runs the disconnect work, so the
		// default close action is turned off.
		win.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		win.addWindowListener(new StopMessagingAction());
		win.setIconImage(ResourceLocater.getImageIcon(FileConstant.MISC_DIR+ "misc_chaticon.png"));
		win.setIcon(ResourceLocater.getImageIcon(FileConstant.ICON_DIR+ "icon_chat.png"));
		win.setMinimumSize(400, 480);
	    
		topPanel = new JPanel(new BorderLayout());
	    init();
	}
	
	/**
	 * Null or empty text is dropped. Otherwise the append, scroll and repaint are posted to the
	 * event thread, so callers on other threads can use this, and setIMAlert runs after the text
	 * is shown.
	 */
	public void appendText(final String name, final String txt, final String em)
	{
		if(txt != null && txt.length() > 0)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					mdp.appendStyledMessage(name, txt, em);
					mdp.scrollToEnd();
					mdp.revalidate();
					mdp.repaint();
					setIMAlert();
				}
			});
		}
	}
	
	/**
	 * Fills in any missing status and picture path on info, and creates the name label and photo
	 * frame that the later update methods modify. The local user keeps the service-panel display
	 * name, while anyone else is looked up by uid. An empty picture path, or one whose file does
	 * not exist, falls back to the default image, so every branch leaves info.photo set.
	 */
	private JComponent createPictureHolder(UserInfo info)
	{
		String name = HServicePanel.getDisplayName();
		if(HLoginPanel.getUID().compareTo(info.uid) != 0)
			name = DataBrowsingManager.getDisplayName(info.uid);
		
		if(info.status == null || info.status.length() <= 0)
			info.status = DataBrowsingManager.getUserStatus(info.uid);
		
		ImageIcon icon = HIconSelector.getStatusIcon(info.status);
		if(info.pic == null || info.pic.length() <= 0)
			info.pic = GalleryManager.grabUserImageName(info.uid);
		
		if(info.pic != null && info.pic.length() > 0)
		{
			File file = new File(info.pic);
			if(file.exists())
				info.photo = new HPhotoFrame(info.pic, true);
			else
			{
				info.pic = FileConstant.MISC_DIR+ "misc_default.jpg";
				info.photo = new HPhotoFrame(info.pic, true);
			}
		}
		else
		{
			info.pic = FileConstant.MISC_DIR+ "misc_default.jpg";
			info.photo = new HPhotoFrame(info.pic, true);
		}
		
		info.nameLabel = new JLabel(name, icon, JLabel.LEFT);
		info.nameLabel.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		info.nameLabel.setOpaque(false);
		info.nameLabel.setBorder(new EmptyBorder(0, 3, 0, 3));
		JPanel scrapbook = new JPanel(new BorderLayout());
		scrapbook.setOpaque(false);
		scrapbook.add(info.nameLabel, BorderLayout.NORTH);
		scrapbook.add(info.photo, BorderLayout.CENTER);
		return scrapbook;
	}
	
	public Component getFrame()
	{
	    return win;
	}

	public String getHost()
	{
	    return host;
	}

	public void dispose()
	{
	    win.dispose();
	}

	/**
	 * The side column is a layered pane with a skinned background at the back and topPane at the
	 * front. topPane holds joined users at its top and the local user at its bottom. Sizes start
	 * fixed at 113 by 319, after which MultiLayeredPane.paint stretches both layers to the pane's
	 * real size.
	 */
	private void init()
	{
		Container contentPane = win.getContentPane();
		topPanel.add(initToolBar(contentPane), BorderLayout.NORTH);
		JPanel northBondage = new JPanel(new BorderLayout());
		northBondage.setOpaque(false);
		northBondage.setBorder(new CompoundBorder(new LineBorder(DefaultTheme.GREY_LINE_BORDER_THEME, 1),
		        new EmptyBorder(1, 1, 1, 1)));

		// The user pictures are stacked over the skinned background panel
		JPanel topPane = new JPanel(new BorderLayout());
		userPanel = new MultiLayeredPane(topPane, northBondage);
		userPanel.add(northBondage, BorderLayout.CENTER);

		String top = FileConstant.CHAT_DIR+ "chat_pictarea_top.jpg";
		String center = FileConstant.CHAT_DIR+ "chat_pictarea_center.jpg";
		String bot = FileConstant.CHAT_DIR+ "chat_pictarea_bot.jpg";

		northBondage.add(SkinBorderFactory.createVerticalPane(top, center, bot, new Dimension(109,3)), BorderLayout.CENTER);
		JPanel border = SkinBorderFactory.createVerticalPane(top, center, bot, new Dimension(109,3));
		border.setBorder(new EmptyBorder(1, 0, 0, 0));
		
		northBondage.add(border, BorderLayout.SOUTH);
		Dimension arc = new Dimension(113, 319);
		northBondage.setBounds(0, 0, 113, 319);
		northBondage.setPreferredSize(arc);
		topPane.setOpaque(false);
		
		// The local user is built here rather than through join, so its picture holder is created
		// synchronously and it is the first entry in group.
		UserInfo uInfo = new UserInfo();
		uInfo.uid = HLoginPanel.getUID();
		uInfo.status = HIconSelector.getCurrentState();
		uInfo.pic = FileConstant.CACHE_DIR+ File.separator +uInfo.uid+ File.separator +"gallery"+ File.separator +HServicePanel.getPicture();
		
		JComponent personalBox = createPictureHolder(uInfo);
		group.add(uInfo);
		personalBox.setBorder(new EmptyBorder(8, 5, 20, 3));
		topPane.add(personalBox, BorderLayout.SOUTH);

		topUserPanel = new JPanel(new GridLayout(0, 1));
		topUserPanel.setOpaque(false);
		// Joins the remote party; its picture holder arrives later, through InfoThread on the
		// event thread.
		join(current.uid, current.status);
		
		topPane.add(topUserPanel, BorderLayout.NORTH);
		topPane.setBounds(0, 0, 113, 319);
		topPane.setPreferredSize(arc);
		topUserPanel.setBorder(new EmptyBorder(11, 5, 3, 3));
		// With background to the back and pictures to the front, the pictures paint over the skin.
		userPanel.add(topPane, 0);
		userPanel.moveToBack(northBondage);
		userPanel.moveToFront(topPane);

		dsb = new HScrollPane(mdp);
		LineBorder line = new LineBorder(DefaultTheme.GREY_LINE_BORDER_THEME, 1);
		EmptyBorder space = new EmptyBorder(3, 3, 3, 3);
		CompoundBorder lls = new CompoundBorder(line, space);
		dsb.setBorder(lls);
		dsb.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		topPanel.add(dsb, BorderLayout.CENTER);

		contentPane.setLayout(new BorderLayout());
		contentPane.add(topPanel, BorderLayout.CENTER);
		contentPane.add(initBottomPanel(), BorderLayout.SOUTH);
		contentPane.add(userPanel, BorderLayout.EAST);
		userPanel.setBounds(0, 0, 113, 319);
		userPanel.setPreferredSize(arc);
	}

	/**
	 * Index 0 toggles the emoticon panel and index 1 sends a nudge. setEnd disables both by index,
	 * so the array must keep these two entries in this order.
	 */
	private Component initBottomPanel()
	{
		String[] emote =
		{ "chat_emicon_open.png", "chat_icon_nudge.png" };
		JPanel bot = new JPanel(new BorderLayout());
		emoticon.setOpaque(false);
		EmptyBorder zeroBorder = new EmptyBorder(0, 0, 0, 0);

		JPanel euJPanel = new JPanel();
		euJPanel.setLayout(new BoxLayout(euJPanel, BoxLayout.Y_AXIS));
		euJPanel.setOpaque(false);

		emoteButt = new JButton[emote.length];

		for (int x = 0; x < emote.length; x++)
		{
			emoteButt[x] = new JButton(ResourceLocater.getImageIcon(FileConstant.CHAT_DIR+ emote[x]));
			emoteButt[x].setContentAreaFilled(false);
			emoteButt[x].setBorder(zeroBorder);
			emoteButt[x].setFocusable(false);
			emoteButt[x].setFocusPainted(false);
			euJPanel.add(emoteButt[x]);
			if (x == 0)
				emoteButt[x].addActionListener(new EmoticonsFlipAction(emoteButt[x]));
			else if (x == 1)
				emoteButt[x].addActionListener(new NudgeAction());
		}
		
		EmptyBorder border = new EmptyBorder(0, 0, 1, 0);
		emoticon.add(euJPanel, BorderLayout.WEST);
		emoticon.setBorder(border);
		bot.add(emoticon, BorderLayout.EAST);
		meb.setBorder(border);
		bot.add(meb, BorderLayout.CENTER);
		bot.add(initStatusBar(), BorderLayout.SOUTH);
		bot.setBorder(new EmptyBorder(1, 0, 0, 0));

		return bot;
	}

	/**
	 * createHorizontalBorder returns a three-part skin whose component 1 is used as the centre
	 * cell and refilled with the toggles and the flip button. The ButtonGroup makes the toggles
	 * mutually exclusive, and tipStrings must stay aligned with toolButtons by index.
	 */
	private JComponent initToolBar(Container content)
	{
		String[] toolButtons = { "icon_sendfile_big.png", "icon_fixdate_big.png", "icon_viewprofile_big.png",
				"icon_block_big.png" };
		String[] tipStrings = { "Send File", "Make Appointment", "View Profile", "Block User" };
		String toolLeft = FileConstant.CHAT_DIR+ "chat_iconbar_left.jpg";
		String toolCenter = FileConstant.CHAT_DIR+ "chat_iconbar_center.jpg";
		String toolRight = FileConstant.CHAT_DIR+ "chat_iconbar_right.jpg";

		JPanel northBondage = SkinBorderFactory.createHorizontalBorder(toolLeft, toolCenter, toolRight, new Dimension(5, 47));
		JPanel topBar = (JPanel) northBondage.getComponent(1);

		topBar.setOpaque(false);
		topBar.setLayout(new BorderLayout());

		ButtonGroup bg = new ButtonGroup();
		this.tb = new HToggleButton[toolButtons.length];
		ButtonAction bAction = new ButtonAction();
		String s = FileConstant.CHAT_DIR+ "chat_iconselect.png";
		JPanel arrayJPanel = new JPanel(new GridLayout(1,0));
		arrayJPanel.setOpaque(false);

		for (int x = 0; x < toolButtons.length; x++)
		{
			tb[x] = new HToggleButton(ResourceLocater.getImageIcon(FileConstant.ICON_DIR+ toolButtons[x]), s);
			tb[x].setContentAreaFilled(false);
			bg.add(tb[x]);
			arrayJPanel.add(tb[x]);
			tb[x].setRolloverEnabled(true);
			tb[x].addActionListener(bAction);
			tb[x].setToolTipText(tipStrings[x]);
		}

		topBar.setBorder(new EmptyBorder(2, 0, 2, 0));
		topBar.add(arrayJPanel, BorderLayout.WEST);

		JPanel fj = new JPanel(new BorderLayout());
		fj.setOpaque(false);
		fj.add(initFlipButton(), BorderLayout.NORTH);
		topBar.add(fj, BorderLayout.EAST);

		return northBondage;
	}

	/**
	 * Uses the same centre-cell pattern as the toolbar, placing the status label in component 1 of
	 * the skinned bar.
	 */
	private JComponent initStatusBar()
	{
		String bot_left = FileConstant.CHAT_DIR+ "chat_botbar_left.png";
		String bot_center = FileConstant.CHAT_DIR+ "chat_botbar_center.png";
		String bot_right = FileConstant.CHAT_DIR+ "chat_botbar_right.png";

		JPanel sBot = SkinBorderFactory.createHorizontalBorder(bot_left, bot_center, bot_right, new Dimension(30, 27));
		JPanel bot = (JPanel) sBot.getComponent(1);
		bot.setOpaque(false);
		bot.setLayout(new BorderLayout());

		this.statusBar = new JLabel("Our rapid growth is your loudhailer. Advertise with us now!");
		this.statusBar.setFont(new Font("Tahoma", Font.BOLD, 11));
		this.statusBar.setForeground(new  Color(51, 51, 51));
		this.statusBar.setOpaque(false);
		bot.add(this.statusBar, BorderLayout.CENTER);

		return sBot;
	}

	/**
	 * Starts with the "open" icons because the side column is shown at first; FlipAction swaps
	 * icons on each click.
	 */
	private JButton initFlipButton()
	{
		JButton j = new JButton(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR+ "btn_right_open.png"));
		j.setContentAreaFilled(false);
		j.setBorder(new EmptyBorder(2, 13, 2, 0));
		j.setFocusPainted(false);
		j.setRolloverEnabled(true);
		j.setRolloverIcon(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR+ "btn_right_open_on.png"));
		j.addActionListener(new FlipAction(j));
		j.setVerticalAlignment(SwingConstants.TOP);
		return j;
	}
	
	public boolean isFocused()
	{
	    return win.isFocused();
	}
	
	public boolean isTerminated()
	{
	    return isEnded;
	}
	
	public boolean isVisible()
	{
	    return win.isVisible();
	}

	/**
	 * Acts only when the window is unfocused or minimized. It sets tray status hint 6 and, if the
	 * tray then reports that same hint, resets the entry box's alert trigger.
	 */
	private void setIMAlert()
	{
		if (win != null && (!win.isFocused() || win.getExtendedState() == Frame.ICONIFIED))
		{
			GarmetoClient.setStatusHint(6);
			
			if(meb != null)
			{
			    if(SystemTrayFactory.getHint() == 6)
			    meb.resetIMAlertTrigger();
			}
		}
	}
	
	/**
	 * A null or empty uid is ignored. Duplicates are not checked, so joining the same uid twice
	 * adds two entries and two picture holders.
	 */
	public void join(String newUID, String newState)
	{
		if(newUID == null || newUID.length() <= 0)
			return;
		
		UserInfo newUser = new UserInfo();
		newUser.uid = newUID;
		newUser.status = newState;
		
		synchronized(group)
		{
			group.add(newUser);
		}
		
		// The picture lookup runs at minimum priority off the calling thread, and InfoThread then
		// posts the finished holder to the event thread.
		Thread t = new Thread(new InfoThread(newUser));
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	/**
	 * Reuses the shared editor. If it is showing, nothing happens; if it is hidden, its history is
	 * restored and it is shown again. The first call creates a non-modal, resizable 500 by 500
	 * dialog.
	 */
	public static void manageHistory()
	{
		if (chs != null)
		{
			if (chs.getDialog().isVisible())
				return;
			
			chs.restoreHistory();
			chs.setVisible(true);
		}
		else
		{
			chs = new IMHistoryEditor();
			chs.setSize(500, 500);
			chs.setResizable(true);
			chs.setLocationRelativeToParent();
			chs.setModal(false);
			chs.setVisible(true);
		}
	}

	public boolean requestFocus()
	{
		return win.requestFocusInWindow();
	}
	
	/**
	 * On first use the emoticon selector is initialized and then closed, leaving it collapsed.
	 * Styles are bound to both documents once, and a session line is added only when name is
	 * non-empty.
	 */
	public void setSessionInfo(String account, String name, int state)
	{
		if (!emoticon.isInit())
		{
			emoticon.init();
			emoticon.close();
		}
		
		if (!isDisplayStyled)
		{
			emoticon.setStyle(mdp.getStyledDocument(), true);
			emoticon.setStyle(meb.getStyledDocument(), false);
			isDisplayStyled = true;
		}
		
		if(name != null && name.length() > 0)
		{
			mdp.appendSessionMessage(account, name, state);
			mdp.scrollToEnd();
		}
	}

	/**
	 * Disables the children of the last joined picture holder, the entry box and both bottom
	 * buttons, and collapses the emoticons. InfoThread calls this again when a holder arrives
	 * after the entry box was disabled.
	 */
	public void setEnd()
	{
		Component[] maco = (other == null) ? new Component[0] : other.getComponents();
        for(int i = 0; i < maco.length; i++)
        	maco[i].setEnabled(false);
        
	    meb.setEnabled(false);
	    emoticon.close();
	    emoteButt[0].setEnabled(false);
	    emoteButt[1].setEnabled(false);
	}
	
	public void setHost(boolean isHost)
	{
	    this.isHost = isHost;
	}

	/**
	 * Posted to the event thread: restores a minimized window to normal before showing it and
	 * raising it.
	 */
	public void setWindowVisible()
	{
	    SwingUtilities.invokeLater(new Runnable()
	    {
	    	public void run()
	    	{
			    if(win.getExtendedState() == Frame.ICONIFIED)
			    {
			        win.setExtendedState(Frame.NORMAL);
			    }
			    
			    win.setVisible(true);
			    win.toFront();
	    	}
	    });
	}
	
	/**
	 * When shown on a non-host side, the frame registers with the tray and sets hint 6. The window
	 * is minimized unless the current state equals ONLINE_STATE[1].
	 */
	public void setVisible(boolean isVisible)
	{
		win.setVisible(isVisible);
		
		if(isVisible)
		{
			win.repositionComponents();
			
			if(!isHost)
			{
			    if(HIconSelector.ONLINE_STATE[1].compareTo(HIconSelector.getCurrentState()) != 0)
			    	win.setExtendedState(Frame.ICONIFIED);
				SystemTrayFactory.setIMFrame(this);
				GarmetoClient.setStatusHint(6);
			}
		}
	}
	
	public void setBounds(int x, int y, int width, int height)
	{
	    win.setBounds(x, y, width, height);
	}
	
	/**
	 * Example: with an empty status, typing by u1 gives "u1 is writing...". Typing by u2 then
	 * finds the suffix but not "u2", giving "u2, u1 is writing...". Repeated typing by u1 leaves
	 * the text as it is. indexOf matches substrings, so an account contained in a listed name
	 * counts as present.
	 */
	public void setTypingEventText(String account)
	{
	    String message = meb.getStatusText();
	    
	    if(message.endsWith(" is writing..."))
	    {
	        int temp = message.indexOf(account);
	        
	        if(temp < 0)
	            meb.setStatusText(account +", "+ message);
	    }
	    else
	        meb.setStatusText(account +" is writing...");
	}
	
	public void setEventText(String message)
	{
		meb.setStatusText(message);
	}
	
	public void toFront()
	{
	    win.toFront();
	}
	
	/**
	 * Iterates a snapshot of group so that concurrent joins do not disturb the loop. It stops at
	 * the first matching member whose status really changed; a match with an unchanged status lets
	 * the loop continue to later entries with the same uid.
	 */
	public void updateStatusChange(String uid)
	{
		Object[] users = group.toArray();
		
		if(users == null || users.length <= 0)
			return;
		
		for(int x = 0; x < users.length; x++)
		{
			UserInfo u = (UserInfo)users[x];
			if(u.uid != null && uid != null && uid.compareTo(u.uid) == 0)
			{
				String status = DataBrowsingManager.getUserStatus(u.uid);
				
				if(status != null && status.compareTo(u.status) != 0)
				{
					u.status = status;
					u.nameLabel.setIcon(HIconSelector.getStatusIcon(u.status));
					u.nameLabel.revalidate();
					u.nameLabel.repaint();
					break;
				}
			}
		}
	}
	
	/**
	 * Same snapshot search as updateStatusChange, but compares the looked-up name with the label's
	 * current text.
	 */
	public void updateNameChange(String uid)
	{
		Object[] users = group.toArray();
		
		if(users == null || users.length <= 0)
			return;
		
		for(int x = 0; x < users.length; x++)
		{
			UserInfo u = (UserInfo)users[x];
			if(u.uid != null && uid != null && uid.compareTo(u.uid) == 0)
			{
				String newName = DataBrowsingManager.getDisplayName(u.uid);
				
				if(newName != null && newName.compareTo(u.nameLabel.getText()) != 0)
				{
					u.nameLabel.setText(newName);
					u.nameLabel.revalidate();
					u.nameLabel.repaint();
					break;
				}
			}
		}
	}
	
	/**
	 * Skips a member when its stored path or the gallery default-picture path is null, or when the
	 * two are equal. Otherwise it loads the user image name into the photo frame. If setPhoto
	 * throws, the default image is shown and stored instead.
	 */
	public void updatePictureChange(String uid)
	{
		Object[] users = group.toArray();
		
		if(users == null || users.length <= 0)
			return;
		
		for(int x = 0; x < users.length; x++)
		{
			UserInfo u = (UserInfo)users[x];
			if(u.uid != null && uid != null && uid.compareTo(u.uid) == 0)
			{
				String newPic = FileConstant.CACHE_DIR+ File.separator +u.uid+ File.separator +"gallery"+ File.separator +GalleryManager.grabDefaultPicture(u.uid);
				
				if(u.pic == null || newPic == null || newPic.compareTo(u.pic) == 0)
					continue;
				
				String absImageName = GalleryManager.grabUserImageName(u.uid);
				
				try
				{
					u.photo.setPhoto(absImageName);
					u.pic = absImageName;
				}
				catch (Exception e)
				{
					absImageName = FileConstant.MISC_DIR+ "misc_default.jpg";
					u.photo.setPhoto(absImageName);
					u.pic = absImageName;
				}
				
				break;
			}
		}
	}
	
	/**
	 * The first click removes the side column and shows the "close" icons; the next click re-adds
	 * it at EAST. The isAncestorOf checks keep it from being removed or added twice, and validate
	 * lays the content pane out again.
	 */
	private class FlipAction implements ActionListener
	{
		private boolean isFlip;
		private JButton b;
		private Container contentPane;

		protected FlipAction(JButton j)
		{
			b = j;
			contentPane = win.getContentPane();
		}

		public void actionPerformed(ActionEvent a)
		{
			if (!isFlip)
			{
				b.setIcon(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR+ "btn_right_close.png"));
				b.setRolloverIcon(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR+ "btn_right_close_on.png"));
				if(contentPane.isAncestorOf(userPanel))
				{
					contentPane.remove(userPanel);
					contentPane.invalidate();
					contentPane.validate();
				}
			}
			else
			{
				b.setIcon(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR+ "btn_right_open.png"));
				b.setRolloverIcon(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR+ "btn_right_open_on.png"));
				if(!contentPane.isAncestorOf(userPanel))
				{
					contentPane.add(userPanel, BorderLayout.EAST);
					contentPane.invalidate();
					contentPane.validate();
				}
			}
			isFlip = !isFlip;
		}
	}

	/**
	 * The close icon is loaded on the first click only. Opening widens the selector to 204 by 103,
	 * and closing shrinks it back to 34 by 103.
	 */
	private class EmoticonsFlipAction implements ActionListener
	{
		private boolean isFlip;
		private JButton b;
		private Icon open;
		private ImageIcon close;

		protected EmoticonsFlipAction(JButton j)
		{
			b = j;
			open = b.getIcon();
		}

		public void actionPerformed(ActionEvent a)
		{
			if (close == null)
				close = ResourceLocater.getImageIcon(FileConstant.CHAT_DIR+ "chat_emicon_close.png");

			if (!isFlip)
			{
				b.setIcon(close);
				b.revalidate();
				emoticon.open();
				emoticon.setPreferredSize(new Dimension(204, 103));
			}
			else
			{
				b.setIcon(open);
				b.revalidate();
				emoticon.close();
				emoticon.setPreferredSize(new Dimension(34,103));
			}

			isFlip = !isFlip;
		}
	}

	/**
	 * The deselect event of a toggle is ignored, so only the newly selected button runs its
	 * action. Exceptions from the dialogs are logged rather than propagated. For blocking, the
	 * local list is updated and the preference dialog flagged only when blockUser returns true.
	 */
	private class ButtonAction implements ActionListener
	{
		public void actionPerformed(ActionEvent a)
		{
			HToggleButton source = (HToggleButton) a.getSource();

			if (!source.isSelected())
				return;

			try
			{
				if (tb[0] == source)
				{
					HUploadFileDialog.show(win, current.uid);
				}
				else if (tb[1] == source)
				{
					HAppointmentDialog.show(win, current.uid);
				}
				else if (tb[2] == source)
				{
					DataBrowsingManager.displayProfile(win, current.uid, DataBrowsingManager.getDisplayName(current.uid));
				}
				else if (tb[3] == source)
				{
					if (PrivacyManager.blockUser(win, current.uid, true))
					{
						PrivacyManager.updateLocalBlockList(current.uid);
						HPreferenceDialog.setRestoreBlockList(true);
					}
				}
			}
			catch (Exception e)
			{
				SystemLogger.printException(e);
			}

		}
	}
	
	/**
	 * createPictureHolder runs on this background thread, while the add to topUserPanel happens on
	 * the event thread. other is overwritten on each join, so only the latest holder is tracked.
	 */
	private class InfoThread implements Runnable
	{
		private UserInfo info;
		
		protected InfoThread(UserInfo u)
		{
			info = u;
		}
		
		public void run()
		{
			final JComponent holder = createPictureHolder(info);
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					other = holder;
					topUserPanel.add(other, BorderLayout.CENTER);
					topUserPanel.revalidate();
					if(!meb.isEnabled())
						setEnd();
				}
			});
		}
	}
	
	/**
	 * Two entries are equal when their uids compare equal; this entry's uid must be non-null for
	 * equals to work.
	 */
	private class UserInfo
	{
		protected String uid;
		protected String status;
		protected String pic;
		protected JLabel nameLabel;
		protected HPhotoFrame photo;
		
		public boolean equals(Object obj)
		{
			if(obj instanceof UserInfo)
			{
				UserInfo u = (UserInfo)obj;
				if(uid.compareTo(u.uid) == 0)
					return true;
			}
			
			return false;
		}
	}

	private class MultiLayeredPane extends JLayeredPane
	{
		private static final long	serialVersionUID = 253137285128534766L;
		private JPanel	topPane;
		private JPanel	bottomPane;
		
		/**
		 * top is the layer init moves to the front and bottom the one it moves to the back; paint
		 * resizes both.
		 */
		protected MultiLayeredPane(JPanel top, JPanel bottom)
		{
			topPane = top;
			bottomPane = bottom;
		}
		
		// Keeps both layers sized to the whole pane
		public void paint(Graphics g)
		{
			super.paint(g);

			int width = this.getWidth();
			int height = this.getHeight();
			Dimension arc = new Dimension(width, height);
			
			bottomPane.setBounds(0, 0, width, height);
			bottomPane.setPreferredSize(arc);
			topPane.setBounds(0, 0, width, height);
			topPane.setPreferredSize(arc);
			topPane.revalidate();
			bottomPane.revalidate();
		}
	}
	
	/**
	 * The window is disposed first and the network work runs on a minimum-priority thread, so
	 * closing does not wait on it; isEnded is set after that thread starts.
	 */
	private class StopMessagingAction extends WindowAdapter
	{
		public void windowClosing(WindowEvent winEvent)
		{
			dispose();
			Thread tThread =new Thread(new StopIMThread());
			tThread.setPriority(Thread.MIN_PRIORITY);
			tThread.start();
			
			isEnded = true;
		}
	}
	
	/**
	 * The nudge button is disabled while the nudge is sent, and a one-shot 2000 ms Swing timer
	 * re-enables it on the event thread.
	 */
	private class NudgeAction implements ActionListener
	{
		public void actionPerformed(ActionEvent aEvent)
		{
			JButton nudgeButton = (JButton)aEvent.getSource();
			nudgeButton.setEnabled(false);
			PeerManager.nudge(host, gid);
			Timer timer = new Timer(2000, new NudgeTimerAction(nudgeButton));
			timer.setRepeats(false);
			timer.start();
		}
	}
	
	private class NudgeTimerAction implements ActionListener
	{
	    private JButton button;
	    
	    protected NudgeTimerAction(JButton button_)
	    {
	        button = button_;
	    }
	    
        public void actionPerformed(ActionEvent e)
        {
            button.setEnabled(true);
        }
	}
	
	/**
	 * A host builds an IM tag with its uid, the gid, a goodbye message and the end timestamp,
	 * serializes it into a ByteVector instruction and sends it to host on port 13135, showing an
	 * error dialog if the request fails. A non-host clears the tray's frame instead. Both then
	 * disconnect from the peer session.
	 */
	private class StopIMThread implements Runnable
	{
	    public void run()
	    {
			if(isHost)
			{
			    DOMTag imTag = new DOMTag("http://www.messenger.example", "IM");
			    
			    imTag.appendTag("uid", "java.lang.String", HLoginPanel.getUID());
			    imTag.appendTag("gid", "java.lang.String", gid);
			    imTag.appendTag("message", "java.lang.String", "Good bye!");
			    
			    Timestamp stamp = new Timestamp(System.currentTimeMillis());
			    imTag.appendTag("end", "java.lang.String", stamp.toString());
			    
			    ByteVector dataPacket = new ByteVector(1);
			    dataPacket.setInstruction(imTag.toString().getBytes());
			    
	            if(!ClientAdapter.booleanRequest(dataPacket, host, 13135))
	            {
	                HOptionDialog.showMessageDialog("Messenger - IM Error", "Unable to send host termination notice to the IM server.");
	            }
			}
			else
			    SystemTrayFactory.setIMFrame(null);
			
			PeerManager.disconnect(host, gid);
	    }
	}
}
