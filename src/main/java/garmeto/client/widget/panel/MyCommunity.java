/*
 * Shows a community panel with a news strip that refreshes hourly and a paged live board of topics
 * fetched through CommunityManager. Nothing is built until init(), which assembles the skinned
 * layout and starts the first fetch. Each fetch runs on its own low-priority thread that waits for
 * the previous one and clears the list on the event thread. It then loads one page and queues one
 * row per topic back to the event thread, after which updateStatus adds the paging controls.
 * Paging state lives in cur, prev and the bset stack, guarded by the bset lock, and the category
 * combo, the toggle button, the arrows and new-topic submission all restart fetching through
 * startTopicThread.
 */
package garmeto.client.widget.panel;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.JITComponent;
import garmeto.arch.core.PersistentState;
import garmeto.arch.metadata.MetaLiveBoard;
import garmeto.arch.param.TopicDataSet;
import garmeto.client.CommunityManager;
import garmeto.client.DataBrowsingManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HDatePicker;
import garmeto.client.widget.HPlainComboBox;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.dialog.HTopicDialog;
import garmeto.client.widget.factory.SkinBorderFactory;
import garmeto.util.FileOperation;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class MyCommunity extends JPanel implements JITComponent, PersistentState 
{
	private static final long serialVersionUID = -3959228537201515199L;

	/**
	 * Set by the first init() call, so later calls do nothing.
	 */
	private boolean isInit;

	private static final String communityDir = FileConstant.THEME_DIR + FileConstant.COMMUNITY_THEME_DIR;

	private static final String boardDir = FileConstant.THEME_DIR + FileConstant.BOARD_THEME_DIR;
	
	private JLabel text;
	
	private JPanel browsePanel;

	/**
	 * Toggle-button backgrounds: index 0 for an unselected button, index 1 for the selected one,
	 * as ToggleAction swaps them.
	 */
	private Image[] bg;
	
	private JPanel postPanel;
	
	private JPanel mainPanel;
	
	private HCanvas banner;
	
	private Color blue;
	
	private Image blueBanner;

	/**
	 * The last entry labels the help text beside the buttons, and every earlier entry gets a
	 * toggle button, so with two entries there is exactly one, Live Board.
	 */
	private final String[] feature = {"Live Board", "What's this?"};

	private JLabel title;

	private JLabel cat;
	
	private JButton newButt;

	/**
	 * A category sent to or shown from the server is the index into this array as a string, e.g.
	 * "0" for Member's Choice.
	 */
	public static final String[] LIVE_BOARD_TOPIC =
		   new String[] {"Member's Choice", "General Discussion", "Movies & Music", "Missed Chances", "News & Politics", "Party & Events", "Sports & Health", "Travel & Vacations", "Computer & Technology"};

	/**
	 * Combo entries: index 0 means no filter, and index i > 0 stands for LIVE_BOARD_TOPIC[i - 1].
	 */
	private final String[] selection = new String[] {"All Category", LIVE_BOARD_TOPIC[0],LIVE_BOARD_TOPIC[1],LIVE_BOARD_TOPIC[2],LIVE_BOARD_TOPIC[3],LIVE_BOARD_TOPIC[4],LIVE_BOARD_TOPIC[5],LIVE_BOARD_TOPIC[6],LIVE_BOARD_TOPIC[7],LIVE_BOARD_TOPIC[8]};

	private HPlainComboBox cb;

	/**
	 * Stack of the browse sets that started earlier pages, so its size is the number of pages
	 * before the one shown. Guarded by its own lock.
	 */
	private Vector<BrowseSet> bset;	
	
	/**
	 * Where the next page starts: after a fetch, it is built from the fetched page's index and its
	 * last topic's date.
	 */
	private BrowseSet cur;
	
	/**
	 * The set the displayed page was fetched from; the next arrow pushes it onto bset.
	 */
	private BrowseSet prev;
	
	/**
	 * Topic count reported by the latest first-page fetch; paging fetches leave it unchanged.
	 */
	private int total;
	
	/** the latest topic fetch; the next one waits for its end */
	private Thread topicThread;
	
	/**
	 * Rows per page, and the step of the range shown by updateStatus.
	 */
	private final int setSize = 10;

	private JLabel browseStatus;

	private JButton left;

	private JButton right;
	
	private final String[] tip = {"<html>Community live board allows you to<br>" + 
			 "express yourself to a group rather<br>" + 
			 "than to individuals. You can keep<br>" + 
			 "your postings as private for your<br>" + 
			 "contacts only or as public for all<br>" + 
			 "our community readers!<br><br>" +
			 "<b>Some Community Rules:</b><br>" + 
			 "a) No Spamming<br>" + 
			 "b) No Flamming</html>"};

	/**
	 * Row highlighted by the last click, shared by every TopicHighlightAction and, being static,
	 * by every MyCommunity instance.
	 */
	private static JComponent prevSel;

	public MyCommunity()
	{
		// Builds nothing; the panel's content is created on the first init() call.
		super(new BorderLayout());
		
	}

	/**
	 * Adds the paging row with both arrows disabled; updateStatus then enables the ones that apply
	 * and replaces the initial text. Needs browsePanel, which initButtons creates.
	 */
	private void addBrowseButton()
	{
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		browseStatus = new JLabel("1-" + setSize + " of " + total + " ");
		EmptyBorder eb = new EmptyBorder(0,0,0,0);
		left = initBrowseButton(FileConstant.BUTTON_DIR + "btn_prev2.gif", FileConstant.BUTTON_DIR + "btn_prev2_on.gif", eb);
		left.setEnabled(false);
		right = initBrowseButton(FileConstant.BUTTON_DIR + "btn_next2.gif", FileConstant.BUTTON_DIR + "btn_next2_on.gif", eb);
		right.setEnabled(false);
		p.add( browseStatus);
		p.add( left);
		p.add( new JLabel(" "));
		p.add( right);
		p.setBorder( new EmptyBorder(0,3,0,5));
		// One listener serves both arrows and tells them apart by the event source.
		BrowseButtonListener bbl = new BrowseButtonListener(left, right);
		left.addActionListener( bbl);
		right.addActionListener( bbl);
		browsePanel.add( p,BorderLayout.NORTH);
	}

	/**
	 * Run on the event thread before a fetch's rows are queued, so the old page and its paging row
	 * disappear first.
	 */
	private void clearTopics()
	{
		removeBrowseButton();
		removePostings();
	
	}

	/**
	 * Builds a row's text: the title on top and a "posted by" line with a profile link, the
	 * category and the date. It also hands the row's highlight action the viewer it opens on a
	 * double-click.
	 */
	private JPanel createTextPanel( final String uid, final String name, String title, String cat, String date, final String file, final TopicHighlightAction a)
	{
		
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque( false);
		EmptyBorder eb = new EmptyBorder(0,0,0,0);
		Cursor c = Cursor.getPredefinedCursor( Cursor.HAND_CURSOR);
		JLabel label = new JLabel();
		// With HTML rendering off, a title starting with <html> is shown as literal text.
		label.putClientProperty("html.disable", Boolean.TRUE);
		label.setText(title);
		label.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		label.setHorizontalAlignment(JLabel.LEFT);	
		a.setViewer(new ViewThreadListener(uid, name, file));
		
		JPanel textP = new JPanel( new BorderLayout());
		textP.setOpaque( false);
		textP.add( label,BorderLayout.WEST);
		p.add( textP,BorderLayout.NORTH);

		JPanel r = new JPanel();
		r.setOpaque( false);
		r.setLayout(new BoxLayout(r, BoxLayout.X_AXIS));
		r.add( new JLabel("posted by "));	
			
		// The name is escaped because it is embedded in HTML markup; the link target is never
		// followed, and clicks go to ProfileListener.
		JButton userlabel = new JButton("<html><a href=\"localhost\">" + escapeHtml( name) + "</a></html>");
		userlabel.setContentAreaFilled(false);
		userlabel.setBorder(eb);
		userlabel.setFocusPainted(false);
		userlabel.setCursor(c);
		userlabel.addActionListener( new ProfileListener(uid, name));
		r.add( userlabel);
	
		// Reorders the date to day, month name, year: a month field of "03" parses to 3 and
		// MONTH[2] is used. A date without three dash-separated parts, or with a non-numeric
		// month, throws here.
		String[] tokens = date.split("-"); // yyyy-MM-dd
		StringBuffer sb = new StringBuffer();
		sb.append( tokens[2]);
		sb.append( " ");
		sb.append( HDatePicker.MONTH[Integer.parseInt( tokens[1]) - 1]);
		sb.append( " ");
		sb.append( tokens[0]);

		r.add( new JLabel( "<html>&nbsp; &#8226 &nbsp;" + escapeHtml( cat) + "&nbsp; &#8226 &nbsp;" + escapeHtml( sb.toString()) + "</html>"));

		JPanel textP2 = new JPanel( new BorderLayout());
		textP2.setOpaque( false);
		textP2.add( r,BorderLayout.WEST);
		p.add( textP2,BorderLayout.SOUTH);

		return p;
	}

	/**
	 * Replaces the five HTML-special characters with entities and copies all others, so "a<b & c"
	 * becomes "a&lt;b &amp; c". Null comes back as null.
	 */
	private static String escapeHtml( String s)
	{
		if( s == null)
			return null;
		StringBuilder out = new StringBuilder( s.length());
		for( int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt( i);
			switch( ch)
			{
				case '&': out.append( "&amp;"); break;
				case '<': out.append( "&lt;"); break;
				case '>': out.append( "&gt;"); break;
				case '"': out.append( "&quot;"); break;
				case '\'': out.append( "&#39;"); break;
				default: out.append( ch);
			}
		}
		return out.toString();
	}

	/**
	 * Appends one topic row to the list; the fetch thread queues this onto the event thread once
	 * per topic, in server order. Does nothing before init() or for a null topic.
	 */
	public void createLiveBoardItem( MetaLiveBoard meta)
	{
		if( postPanel != null && meta != null)
		{
			TopicHighlightAction a = new TopicHighlightAction();
			
			JPanel p = new JPanel(new BorderLayout());
			p.setOpaque(false);
			// The click handler sits on the whole row, so a click anywhere in it selects the row.
			p.addMouseListener(a);
	
			JLabel label = null;
			
			// Private topics get a lock icon, and public ones an empty label of the same preferred
			// size, so the titles line up.
			if( meta.isPrivate())
				label = new JLabel( ResourceLocater.getImageIcon( FileConstant.ICON_DIR + "icon_lock.png"));
			else
				label = new JLabel();
			
			label.setPreferredSize( new Dimension(26,22));
	
			JPanel porterP = new JPanel(new BorderLayout());
			porterP.setOpaque( false);
			porterP.add( label, BorderLayout.WEST);
			porterP.setBorder( new EmptyBorder( 5,0,0,0));
			// The topic's file reference is read from the "file" tag of its XML and passed on to
			// the viewer.
			String file = TagExtractor.extractTagValue( DOMTag.parse( meta.getXML().toString()), "file");
			String cat = meta.getCategory();
			String c;
			// A numeric category within range becomes its topic name, e.g. "2" gives Movies &
			// Music; anything else, whether non-numeric or out of range, is shown as received.
			try
			{
				c = LIVE_BOARD_TOPIC[Integer.parseInt( cat)];
			}
			catch( Exception ex)
			{c = meta.getCategory();}
			porterP.add( createTextPanel( meta.getUID(), meta.getName(), meta.getTitle(), c, meta.getDate(), file, a), BorderLayout.CENTER);
			
			p.add( porterP,BorderLayout.CENTER);
	
			JLabel replyLabel = new JLabel( meta.getTotalReplies() + " " + "replies");
			replyLabel.setBorder( new EmptyBorder(0,10,0,10));
			replyLabel.setFont( new Font( "Tahoma", Font.BOLD, 10));
			replyLabel.setVerticalAlignment( JLabel.BOTTOM);
			p.add( replyLabel, BorderLayout.EAST);
			
			// A one-pixel grey separator goes before every row except the first, so no line sits
			// above the top row.
			if( postPanel.getComponentCount() > 0)
			{
				label = new JLabel();
				label.setOpaque(true);
				label.setPreferredSize( new Dimension(50,1));
				label.setBackground( DefaultTheme.GREY_LINE_SEPARATOR_THEME);
				porterP = new JPanel(new BorderLayout());
				porterP.add( label, BorderLayout.NORTH);
				postPanel.add( porterP);
				
			}
			p.setBorder( new EmptyBorder( 0, 0, 5, 0));
			postPanel.add( p);
			postPanel.revalidate();
			postPanel.repaint();
		}
	}

	/**
	 * Makes a borderless arrow button that shows the rollover image while the mouse is over it.
	 */
	private JButton initBrowseButton( String img, String roIcon, Border b)
	{
		JButton button = new JButton( ResourceLocater.getImageIcon( img));
		button.setContentAreaFilled( false);
		button.setOpaque( false);
		button.setBorder(b);
		button.setFocusPainted(false);
		button.setRolloverEnabled(true);
		button.setRolloverIcon( ResourceLocater.getImageIcon( roIcon));		
		return button;
	}



	/**
	 * Builds the panel once, then starts the first fetch and the news timer. bset must exist
	 * before startTopicThread runs, because that method locks on it.
	 */
	public void init()
	{
		if( !isInit)
		{
			isInit = true;
			cur = new BrowseSet();
			cur.idx = null;
			cur.ref = null;
			cur.filter = null;
			bset = new Vector<BrowseSet>();
			
			bg = new Image[2];
			bg[0] = ResourceLocater.getImage(FileConstant.BUTTON_DIR + "btn_grey.png");
			bg[1] = ResourceLocater.getImage(FileConstant.BUTTON_DIR + "btn_grey_dw.png");

			blue = new Color( 222, 233, 242);
			setOpaque(false);
			
			JPanel p = new JPanel( new BorderLayout());
			p.setBackground( DefaultTheme.GREY_THEME);
			p.setBorder( new EmptyBorder(1,0,0,0));
	
			JPanel innerBorder = initInnerBorder();
			innerBorder.add( p,BorderLayout.CENTER);
			p.add( initNewsHeader(),BorderLayout.NORTH);
			p.add( initPostingArea(), BorderLayout.CENTER);
			
			add( innerBorder, BorderLayout.CENTER);
	
			// First page, all categories.
			startTopicThread( null, null, null);
			// Fetches news every hour (3600000 ms), the first time after 3000 ms; a Swing Timer
			// fires on the event thread.
			Timer timer = new Timer( 3600000, new NewsThread());
			timer.setInitialDelay( 3000);
			timer.setRepeats( true);
			timer.start();
		}

	}

	/**
	 * Builds the strip with the toggle button and help label, the category combo with the paging
	 * area to its right, and a divider below.
	 */
	private JPanel initButtons()
	{
		String[] SPRITE = new String[] {
			FileConstant.ICON_DIR + "icon_board.png", FileConstant.ICON_DIR + "icon_help.png"
		};

		JPanel panel = new JPanel();
		panel.setOpaque( false);
		panel.setBorder(new EmptyBorder(0, 4, 0, 4));
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		EmptyBorder eb = new EmptyBorder(0,0,0,0);
		Dimension size = new Dimension(92,27);
		Font font = new Font( "Tahoma", Font.BOLD, 10);

		// One button and canvas per feature except the last, which is the help label.
		JToggleButton[] button = new JToggleButton[feature.length - 1];
		HCanvas[] canvas = new HCanvas[feature.length - 1];
		
		ToggleAction ta = new ToggleAction( button, canvas);

		for( int i = 0; i < feature.length - 1; i++)
		{
			canvas[i] = new HCanvas( panel);
			canvas[i].setImage( bg[0]);
			canvas[i].setDisplayType( 3);
			canvas[i].setPreferredSize(size);
			canvas[i].setMaximumSize(size);
			button[i] = new JToggleButton(feature[i], ResourceLocater.getImageIcon( SPRITE[i]));
			button[i].setPreferredSize(size);
			button[i].setFont(font);
			button[i].setContentAreaFilled( false);
			button[i].setBorder(eb);
			button[i].setFocusPainted(false);
			button[i].setIconTextGap(2);
			button[i].addActionListener(ta);
			canvas[i].setLayout( new BorderLayout());
			canvas[i].add( button[i], BorderLayout.WEST);
			if( i > 0)
				panel.add( Box.createHorizontalStrut(3));
			panel.add( canvas[i]);
		}
		// The first button starts out selected, with the selected background.
		button[0].setToolTipText("Click to refresh Live Board");
		canvas[0].setImage( bg[1]);
		button[0].setSelected( true);

		JLabel helper = new JLabel(feature[feature.length - 1], ResourceLocater.getImageIcon( SPRITE[SPRITE.length - 1]), JLabel.CENTER);
		helper.setToolTipText(tip[0]);
		panel.add( Box.createHorizontalGlue());
		panel.add( helper);
		
		// category 
		JPanel selPanel = new JPanel( new BorderLayout());
		selPanel.setOpaque( false);
		selPanel.setBorder(new EmptyBorder(0, 9, 0, 4));
		cb = new HPlainComboBox( selection);
		cb.setEditable( false);
		cb.setEditableWhenClicked( false);
		// The index is set before the listener is attached, so building the combo does not start a
		// fetch.
		cb.setSelectedIndex( 0);
		cb.addItemListener( new LiveBoardCategoryListener());
		selPanel.add( cb, BorderLayout.WEST);
		
		// Paging controls are added here, and clearTopics removes them on each fetch.
		browsePanel = new JPanel( new BorderLayout());
		browsePanel.setOpaque( false);
		selPanel.add( browsePanel, BorderLayout.EAST);
		
		JPanel wrap = new JPanel( new BorderLayout());
		wrap.setOpaque( false);
		wrap.add( panel, BorderLayout.NORTH);
		wrap.add( selPanel, BorderLayout.CENTER);
		
		// divider 
		JLabel labelf = new JLabel();
		labelf.setBackground( DefaultTheme.GREY_TEXT_THEME);
		labelf.setPreferredSize( new Dimension( DefaultTheme.COMBOBOX_DIMENSION.width, 3));
		labelf.setOpaque( true);		
		wrap.add( labelf, BorderLayout.SOUTH);
		
		wrap.setBorder( new EmptyBorder( 3,1,0,1));
		return wrap;
	}


	/**
	 * Builds the board: the blue banner with the feature title, the current category and the
	 * new-topic button, above a scrollable list of rows.
	 */
	private JPanel initPostingArea()
	{
		mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBackground( DefaultTheme.LIGHT_BLUE_THEME);
		JPanel postAreaPanel = new JPanel(new BorderLayout());
		postAreaPanel.setOpaque(true);
		postAreaPanel.setBorder(new LineBorder( DefaultTheme.LIGHT_BLUE_THEME, 2));
		postAreaPanel.setBackground(blue);
		// banner design 
		blueBanner = ResourceLocater.getImage( boardDir + "board_headerstrip.png");
		banner = new HCanvas( postAreaPanel);
		banner.setImage( blueBanner);
		banner.setDisplayType( 5);
		banner.setLayout( new BoxLayout(banner, BoxLayout.X_AXIS));		
		title = new JLabel(feature[0]);
		title.setFont( new Font( "Tahoma", Font.BOLD, 15));
		title.setForeground( Color.white);
		title.setOpaque( false);
		banner.add( Box.createHorizontalStrut(10));
		banner.add( title);
		banner.add( Box.createHorizontalStrut(8));
		// Placeholder text; each fetch sets it to "Updating..." and then to the selected combo
		// entry.
		cat = new JLabel(LIVE_BOARD_TOPIC[1]);
		cat.setFont( new Font( "Tahoma", Font.BOLD, 12));
		cat.setOpaque( false);
		banner.add( cat);
		banner.add( Box.createHorizontalGlue());
		newButt = new JButton( ResourceLocater.getImageIcon( FileConstant.ICON_DIR + "icon_newboard.png"));
		newButt.setContentAreaFilled( false);
		newButt.setFocusPainted( false);
		newButt.setBorder(new EmptyBorder(1,1,1,1));
		newButt.addActionListener( new NewTopicListener());
		newButt.addMouseListener( new HighlightAction());
		newButt.setToolTipText( "Create a new topic");
		banner.add( newButt);
		banner.add( Box.createHorizontalStrut(20));		
		postAreaPanel.add( banner, BorderLayout.NORTH);
				
		
		postPanel = new JPanel();
		postPanel.setLayout(new BoxLayout(postPanel, BoxLayout.Y_AXIS));
		postPanel.setBackground( blue);
		postPanel.setBorder( new EmptyBorder(0,3,0,3));
		JPanel blueWrapper = new JPanel( new BorderLayout()); // wrapper of blue panel
		blueWrapper.setBackground( blue);
		// Placed NORTH so the rows keep their preferred height and stack at the top instead of
		// stretching to fill the scroll view.
		blueWrapper.add( postPanel, BorderLayout.NORTH);
		postAreaPanel.add( new HScrollPane( blueWrapper), BorderLayout.CENTER);

		mainPanel.add( initButtons(), BorderLayout.NORTH); 
		mainPanel.add( postAreaPanel);
		mainPanel.setBorder( new CompoundBorder( new EmptyBorder(1,0,0,0), new LineBorder( DefaultTheme.GREY_LINE_BORDER_THEME, 1)));
	
		// fit the banner labels to the button height 
		Dimension d = newButt.getPreferredSize();
		title.setPreferredSize( new Dimension( title.getPreferredSize().width, d.height + 2));
		cat.setPreferredSize( new Dimension( cat.getPreferredSize().width, d.height + 2));
		
		return mainPanel;
	}
	
	/**
	 * Builds the news strip from three skin images; its second child receives the icon label and
	 * the news text.
	 */
	private JPanel initNewsHeader()
	{
		String[] NEWS_BG = new String[] {
		communityDir + "com_newsbg_left.png",
		communityDir + "com_newsbg_center.png",		
		communityDir + "com_newsbg_right.png",
		};
	
		JPanel panel = SkinBorderFactory.createHorizontalBorder( NEWS_BG[0], NEWS_BG[1], NEWS_BG[2],
						new Dimension(8,53));
		JComponent com = (JComponent) panel.getComponent( 1);
		com.setLayout( new BorderLayout());
		JPanel p = new JPanel( new BorderLayout());
		p.setOpaque( false);
		com.add( p, BorderLayout.CENTER);
		JLabel label = new JLabel("Garmeto News", ResourceLocater.getImageIcon( FileConstant.ICON_DIR + "icon_mic.png"), JLabel.LEADING);
		label.setFont( DefaultTheme.DEFAULT_BOLD_FONT);
		label.setOpaque( false);
		label.setBorder( new EmptyBorder(0,3,0,8));
		label.setVerticalTextPosition(JLabel.TOP);
	
		// Holds the news; NewsThread replaces this placeholder on each timer tick.
		text = new JLabel("Updating...", ResourceLocater.getImageIcon( communityDir + "com_newsbg_divider.png"), JLabel.LEADING);
		text.setFont(DefaultTheme.DEFAULT_TIME_FONT);
		text.setOpaque( false);
		text.setIconTextGap( 10);
		text.setBorder( new EmptyBorder(3,0,3,3));
		text.setHorizontalAlignment( JLabel.LEFT);
		p.add( label,BorderLayout.WEST);	
		p.add( text,BorderLayout.CENTER);
	
		return panel;
	}

	/**
	 * Wraps the content in the skinned frame: a top bar with the community title and the user's
	 * last login, side borders and a bottom edge.
	 */
	private JPanel initInnerBorder()
	{
		String[] BORDER = new String[] {
		communityDir + "com_topbar_left.png",
		communityDir + "com_topbar_center.png",		
		communityDir + "com_topbar_right.png",
		};
		
		String[] BORDER2 = new String[] {
		communityDir + "com_bg_bot_left.png",
		communityDir + "com_bg_bot.png",		
		communityDir + "com_bg_bot_right.png",
		};
		
		Dimension d = new Dimension( 4,4);
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque( false);
		JPanel panel = SkinBorderFactory.createHorizontalBorder( BORDER[0], BORDER[1], BORDER[2],
						new Dimension(5,25));
		JComponent com = (JComponent) panel.getComponent( 1);
		com.setLayout( new BorderLayout());
		JPanel lastLoginInfo = new JPanel( new BorderLayout());
		lastLoginInfo.setOpaque( false);
		JLabel label = new JLabel( "Garmeto Community");
		label.setOpaque( false);
		label.setForeground( Color.white);
		label.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		lastLoginInfo.add( label, BorderLayout.WEST);
		// The last-login text is read once, when init() runs.
		label = new JLabel( DataBrowsingManager.getLastLogin( HLoginPanel.getUID()));
		label.setOpaque( false);
		label.setForeground( Color.white);
		label.setFont(DefaultTheme.DEFAULT_TIME_FONT);
		lastLoginInfo.add( label, BorderLayout.EAST);
		com.add( lastLoginInfo, BorderLayout.CENTER);
		panel.setBorder( new EmptyBorder(0,1,0,1));
		p.add( panel, BorderLayout.NORTH);
		p.add( SkinBorderFactory.createVerticalBorder( p, communityDir + "com_bg_left.png", d), BorderLayout.WEST);
		p.add( SkinBorderFactory.createVerticalBorder( p, communityDir + "com_bg_right.png", d), BorderLayout.EAST);
		p.add( SkinBorderFactory.createHorizontalBorder( BORDER2[0], BORDER2[1], BORDER2[2], d), BorderLayout.SOUTH);
		return p;
	}

	public boolean isInit()
	{
		return isInit;
	}

	public String getPersistentFile()
	{
		return null;
	}

	public void restoreState()
		throws Exception
	{}

	/**
	 * Clears all rows; does nothing before init().
	 */
	private void removePostings()
	{
		if( postPanel != null)
		{
			postPanel.removeAll();
			postPanel.revalidate();
			postPanel.repaint();
		}		
	}

	private void removeBrowseButton()
	{
		if( browsePanel != null)
		{
			browsePanel.removeAll();
			browsePanel.revalidate();
			browsePanel.repaint();
		}
	}

	/**
	 * Starts a low-priority fetch. When both ids are null it starts over at the first page: the
	 * page stack is emptied and cur is reset under the bset lock before the fetch thread is built,
	 * because that thread captures cur as its starting set. An empty filter is treated like no
	 * filter.
	 */
	private void startTopicThread( String refID, String indID, String filter)
	{
		if( refID == null && indID == null)
			synchronized( bset)
			{
				bset.clear();
				cur = new BrowseSet();
				cur.filter = filter;
			}
		
		Thread req = null;
		
		if( filter != null && filter.length() > 0)
			req = new Thread( new TopicDisplayThread( refID, indID, filter));
		else
			req = new Thread( new TopicDisplayThread( refID, indID, null));
		
		req.setPriority( Thread.MIN_PRIORITY);
		// Recorded only after the new thread is built, so that thread captured the previous one
		// and will wait for it.
		topicThread = req;
		req.start();
	}

	public void saveState()
		throws Exception
	{}


	/**
	 * Adds paging controls when there are more than setSize topics, using the stack size as the
	 * page number. With total 25 and two stacked sets, start is 2 * 10 + 1 = 21 and end is (2 + 1)
	 * * 10 = 30, capped to 25, giving "21-25 of 25" with only the left arrow enabled. Called from
	 * the fetch thread; the controls are built on the event thread.
	 */
	private void updateStatus()
	{
		
				
		if( total <= setSize)
			return;
		else
		{
			final int start;
			int end = 0;
			int size = 0;
			synchronized( bset)
			{
				size = bset.size();					
			}
			
			
			if( size > 0)
				start = (size * setSize) + 1;
			else
				start = 1;
			
			end = (size + 1) * setSize;
			
			if( end > total)
				end = total;
			
			final int end1 = end;				
			
			SwingUtilities.invokeLater( new Runnable()
			{
				
				public void run()
				{
					addBrowseButton();
					// Right is enabled only while topics remain after this page, and left only
					// past the first page, which also means bset is non-empty when the left
					// handler pops it.
					if( end1 < total)
						right.setEnabled( true);
					if( start > 10)
						left.setEnabled( true);
					browseStatus.setText( start + "-" + end1 + " of " + total + " ");
					
					browseStatus.revalidate();
					browseStatus.repaint();
					browsePanel.revalidate();
					browsePanel.repaint();
				}
			}
			);
		}
	}

	/**
	 * Selects the clicked toggle button, deselects the rest, and then reloads the first page of
	 * all categories.
	 */
	private class ToggleAction implements ActionListener
	{
		private JToggleButton[] button;
		private HCanvas[] canvas;
		
		
		protected ToggleAction( JToggleButton[] button, HCanvas[] canvas)
		{
			this.button = button;
			this.canvas = canvas;		
		}


	
		public void actionPerformed(ActionEvent e)
		{
			JToggleButton p = (JToggleButton) e.getSource();
			for( int i = 0; i < button.length;i++)
				if( button[i] ==  p)
				{
					canvas[i].setImage( bg[1]);
					button[i].setSelected( true);
					title.setText( feature[i]);
					title.revalidate();
					title.repaint();
					String filter = (String) cb.getSelectedItem();
					// If the combo is on a category, resetting it fires LiveBoardCategoryListener,
					// which starts the fetch; otherwise the fetch starts directly, so either way
					// exactly one fetch starts.
					if( selection[0].compareTo( filter) != 0)
						cb.setSelectedItem( selection[0]);
					else 
						startTopicThread( null, null, null);
				}
				else
				{
					canvas[i].setImage( bg[0]);
					canvas[i].repaint();
					button[i].setSelected( false);
				}
		
		}
	}
	
	/**
	 * Restarts the board from page one with the chosen category.
	 */
	private class LiveBoardCategoryListener implements ItemListener
	{

		
		public void itemStateChanged(ItemEvent ie)
		{
			int state = ie.getStateChange();
			// Only SELECTED events count; changing the selection also fires a DESELECTED event for
			// the old entry.
			if( state == ItemEvent.SELECTED)
			{
				String filter = (String) cb.getSelectedItem();
				// The "All Category" entry clears the filter, and any other entry at combo index i
				// gives filter i - 1, e.g. index 3 (Movies & Music) gives "2", its
				// LIVE_BOARD_TOPIC index.
				if( selection[0].compareTo( filter) == 0)
					cur.filter = null;
				else
					cur.filter = cb.getSelectedIndex() - 1 + "";
				
				startTopicThread( null, null, cur.filter);
			}
					
		}	
	}
	
	/**
	 * Opens the new-topic dialog and, unless it was cancelled, submits the topic off the event
	 * thread. On success the board reloads from page one; otherwise an error message is shown.
	 */
	private class NewTopicListener implements ActionListener
	{
		private final int w = 390;
		
		private final int h = 340;
		
		public void actionPerformed(ActionEvent e)
		{
			final HTopicDialog td = new HTopicDialog();
			td.setSize( w, h);
			td.setMinimumSize( w,h);
			td.setLocationRelativeToParent();
			td.setModal( true);
			// The dialog is modal, so this blocks until it closes and the cancel check below sees
			// the user's choice.
			td.setVisible( true);
			
			if( !td.isCancel())
			{
				Runnable runnable = new Runnable()
				{
					
					public void run()
					{
						boolean result = CommunityManager.submitTopic( td.getRequest());
						if( result)
							startTopicThread( null, null, null);
						else
							HOptionDialog.showMessageDialog( "Garmeto - New Topic Error","<html>System was unable to create your new live board topic.<br>Server may be busy, please try again later.</html>");
					}};
					
				Thread thread = new Thread( runnable);
				thread.setPriority( Thread.MIN_PRIORITY);		
				thread.start();
			}
		}
		
	}
	
	/**
	 * Hover effect for the new-topic button. The red line border and the restoring empty border
	 * are both one pixel wide, matching the border set in initPostingArea, so the button keeps its
	 * size.
	 */
	private class HighlightAction extends MouseAdapter
	{
		
		
		private LineBorder lb = new LineBorder( new Color(199, 18, 19), 1);
		
		private EmptyBorder eb = new EmptyBorder( 1,1,1,1);
		
		public void mouseEntered(MouseEvent e)
		{
			newButt.setOpaque( true);
			newButt.setBackground( DefaultTheme.LIGHT_PINK_THEME);  //Highlight background color
			newButt.setBorder( lb); 
		}
		
		public void mouseExited(MouseEvent me)
		{
			newButt.setOpaque( false);
			newButt.setBorder( eb);
		}	
	}

	/**
	 * Opens the poster's profile relative to the main panel.
	 */
	private class ProfileListener implements ActionListener
	{
		
		private String id;
		private String name;
		
		public ProfileListener( String id, String name)
		{
			this.id = id;
			this.name = name;		
		}

		
		public void actionPerformed(ActionEvent e)
		{
			DataBrowsingManager.displayProfile( mainPanel, id, name);	
		}
	}
		

	/**
	 * One fetch of one page. Its field initializers run when startTopicThread builds it, capturing
	 * the previous fetch thread and the cur set at that moment.
	 */
	private class TopicDisplayThread implements Runnable
	{
		private String index;
		private String start;
		private String filter;
		
		/** the fetch started before this one, and the browse set that this one starts from */
		private Thread last = topicThread;
		private BrowseSet from = cur;


		protected TopicDisplayThread( String index, String start, String filter)
		{
			this.index = index;
			this.start = start;
			this.filter = filter;
		}

		public void run()
		{
			try
			{
				if( last != null)
					last.join();	// so the earlier fetch's topics are cleared by this one's
			}
			catch( InterruptedException ex)
			{}
			
			// Queued before any row of this fetch, so the old rows and paging controls are removed
			// first.
			Runnable runnable = new Runnable()
			{

				public void run()
				{
					cat.setText( "Updating...");
					cat.revalidate();
					cat.repaint();
					clearTopics();
				}};
			SwingUtilities.invokeLater( runnable);
			Thread.yield();
			final TopicDataSet td;
			// A filtered fetch passes the category index; otherwise the server call is made
			// without a filter.
			if( filter != null && filter.length() > 0)
				td = CommunityManager.getTopics( index, start, filter);
			else
				td = CommunityManager.getTopics( index, start);
			// An empty or failed result adds no rows and no paging controls, which leaves the list
			// cleared.
			if( td != null && td.tpc != null && td.tpc.length > 0)
			{
				synchronized( bset)
				{
				if( cur != from)	// a later fetch has started; it shows its own topics
					return;
				// The set this page came from becomes prev, and a new cur records where the
				// following page starts: the server's index and the date of the page's last topic.
				prev = cur;
				cur = new BrowseSet();
				cur.idx = td.index;
				cur.filter = filter;
				for( int i = 0; i < td.tpc.length; i++)
				{
					if( i == td.tpc.length -1)
						cur.ref = td.tpc[i].getDate();
				
					// Copied to a final local so each queued task adds its own topic.
					final int idx = i;

					runnable = new Runnable()
					{
						public void run()
						{
							createLiveBoardItem( td.tpc[idx]);
						}
					};
					SwingUtilities.invokeLater( runnable);
				}
				}
				// Only a first-page fetch sets the total; paging fetches reuse it.
				if( index == null && start == null)
					total = td.total;
				updateStatus();
			}			
			
			// Runs after every fetch that was not superseded, found or not, and restores the
			// banner's category to the combo's selection.
			runnable = new Runnable()
			{

				public void run()
				{
					cat.setText( (String) cb.getSelectedItem());
					cat.revalidate();
					cat.repaint();
				}};
			SwingUtilities.invokeLater( runnable);			
		}
	}

	/**
	 * Previous pops the set that started the prior page and fetches from it; next pushes the set
	 * that started the current page and fetches from cur. Both arrows are disabled first, and the
	 * paging row is rebuilt when the fetch completes.
	 */
	private class BrowseButtonListener implements ActionListener
	{
		private JButton left;
		
		private JButton right;
		
		
		protected BrowseButtonListener( JButton left, JButton right)
		{
			this.left = left;
			this.right = right;
		}
	
		
		public void actionPerformed(ActionEvent e)
		{
			left.setEnabled( false);
			right.setEnabled( false);
			Object src = e.getSource();
			if( src == left)
				synchronized( bset)
				{
				// Left is enabled only when bset holds a set, so the pop has an element.
				cur = (BrowseSet) bset.remove( bset.size() -1);
					
				}
			else if( src == right)
				synchronized( bset)
				{	
					// contains relies on BrowseSet.equals, which never matches a set with a null
					// idx or ref.
					if( !bset.contains( prev))
						bset.add( prev);		
				}
			// A popped first-page set has no ids, so startTopicThread treats it as a restart, and
			// the fetch recomputes the total.
			startTopicThread( cur.ref, cur.idx, cur.filter);
		}	

	}

	/**
	 * Opens the topic's file for the given poster relative to the main panel.
	 */
	private class ViewThreadListener implements ActionListener
	{
		private String uid;
		private String name;
		private String file;
		
		protected ViewThreadListener( String uid, String name, String file)
		{
			this.uid = uid;
			this.name = name;
			this.file = file;
		}

		public void actionPerformed(ActionEvent e)
		{
			DataBrowsingManager.displayTopic( mainPanel, uid, name, file);
		}
	}

	/**
	 * Timer action, so it runs on the event thread. It shows the server's news, or the local date
	 * with a no-news line when the news is null or empty.
	 */
	private class NewsThread implements ActionListener
	{

		
		public void actionPerformed(ActionEvent e)
		{
			String news = CommunityManager.getNews();
			if( news != null && news.length() > 0)
				text.setText( news);
			else
				text.setText( "<html><b>" + FileOperation.getLocalLongDate() + "</b><br>No news item." +"</html>");
			
			text.revalidate();
			text.repaint();
			
		}
				
	}
	
	/**
	 * A single click highlights the row and clears the previous highlight; a double click also
	 * opens the topic through the viewer set by createTextPanel.
	 */
	private class TopicHighlightAction extends MouseAdapter
	{
		private ViewThreadListener viewer;		
		
		public void mouseClicked(MouseEvent e)
		{
			JComponent c = (JComponent) e.getSource();
			// Clicking the row that is already highlighted leaves it as it is.
			if( c != prevSel)
			{
				if( prevSel != null)
				{
					prevSel.setOpaque( false);
					prevSel.revalidate();
					prevSel.repaint();
				}
				c.setOpaque( true);
				c.setBackground( DefaultTheme.LIGHT_PINK_THEME);
				c.revalidate();
				c.repaint();
			}
			
			// get the detail 
			if( e.getClickCount() == 2)
				viewer.actionPerformed( new ActionEvent( c, 0, "View Topic"));
	
			
			prevSel = c;
		}
		
		public void setViewer( ViewThreadListener viewer)
		{
			this.viewer = viewer;
		}
	}

	/**
	 * Position of a page on the server: the index and reference date returned by a fetch, plus the
	 * category filter. All-null ids mean the first page.
	 */
	private class BrowseSet
	{
		// search condition 
		protected String idx;
		
		protected String ref;
		
		protected String filter;
		
		
		/**
		 * Equal only when idx and ref are both non-null on both sets and match; a set with either
		 * one null equals no set, itself included.
		 */
		public boolean equals( Object o)
		{
			if( o instanceof BrowseSet)
			{
				BrowseSet set = (BrowseSet) o;
				if( idx != null && set.idx != null && idx.compareTo( set.idx) == 0
						&& ref != null && set.ref != null && ref.compareTo( set.ref) == 0)
					return true;
			}
			return false;
		}
	}
}
