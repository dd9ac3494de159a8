/*
 * Builds a collapsible quick-search strip: a skinned bar whose toggle button expands a status
 * line, optional paging controls and a grid of preview buttons for matched users. Searches run on
 * a low-priority thread. When the reload flag is set, that thread sends a quick-search request
 * built from the prospect panel's index, then hands the response to the event thread, which
 * replaces the static result set shared by all instances. Results show ten per page, and the page
 * index kept in that set decides which preview buttons are built, while their photos load on
 * another background thread. Popup menu actions act on the button last recorded by the profile
 * listener, and a dismissable help hint shows under the expanded area until it is closed.
 */
package garmeto.client.widget.panel;

import garmeto.ResourceLocater;
import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.Resizable;
import garmeto.arch.core.ServerConstant;
import garmeto.client.ClientAdapter;
import garmeto.client.ContactsManager;
import garmeto.client.DataBrowsingManager;
import garmeto.client.GalleryManager;
import garmeto.client.InboxManager;
import garmeto.client.PrivacyManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HButton;
import garmeto.client.widget.HPreviewButton;
import garmeto.client.widget.dialog.HAppointmentDialog;
import garmeto.client.widget.dialog.HFlowerSelectionDialog;
import garmeto.client.widget.dialog.HPreferenceDialog;
import garmeto.client.widget.dialog.HSearchDialog;
import garmeto.client.widget.dialog.HUploadFileDialog;
import garmeto.client.widget.factory.SkinBorderFactory;
import garmeto.util.ByteVector;
import garmeto.util.SystemLogger;
import garmeto.util.xml.DOMTag;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HQuickSearchPanel extends JPanel implements Resizable {
	
	/** Serial Ver */
	private static final long serialVersionUID = -7414509218251493214L;
	
	/** Components defined in this panel */
	private JComponent parent;
	/**
	 * Expanded size, 300x260 at first; repositionComponents keeps its height but makes its width
	 * follow the panel's current width.
	 */
	private Dimension expand;
	/**
	 * Collapsed size; stays null until the first expand records getSize(), and paint compares its
	 * width with the current bounds to trigger repositioning.
	 */
	private Dimension normal;
	private JPanel container;
	private JPanel bg;
	private JLayeredPane layer;
	/**
	 * True while expanded; selects the 3-pixel instead of the 2-pixel container inset in
	 * repositionComponents.
	 */
	private boolean isToggle;
	private JLabel resultStatus;
	private JPanel help;
	private HelpAction helpAction;
	/**
	 * Grid of preview buttons for the current page; its column count is reset on every paint.
	 */
	private JPanel cp;
	/**
	 * Created lazily on the first full result update, then reused by every preview button built
	 * afterwards.
	 */
	private JPopupMenu popup;
	/**
	 * Labels double as commands: MenuAction matches the clicked text against fixed indices 0, 2,
	 * 4, 6, 7, 8 and 9, so entries must stay unique and in this order. "#" becomes a separator,
	 * and index 1 becomes a submenu that holds the subitem entries.
	 */
	private final String item[] = {"Send Message", "Send Other", "Send File", "#", "Request Appointment...", "#", "View Profile", 
											"Add to Contacts...", "Bookmark User", "Block User"};
	private final String subitem[] = {"Send Flower"};
	private JPanel content;
	private MyProspectPanel lfp;
	/**
	 * When true, the next search thread fetches fresh results; that thread clears it before
	 * sending, and ReloadListener or setReload set it again.
	 */
	private boolean isReload;
	/**
	 * Static, so one result set is shared by every instance of this panel and is what getSearchSet
	 * exposes.
	 */
	private static SearchSet searchSet;
	/**
	 * Results per page: every page offset is this times the page index, e.g. page 2 starts at
	 * entry 20.
	 */
	private final int setSize = 10;
	private JLabel searchStatus;
	private JPanel searchButtonsPanel;
	private JPanel resultStatusPanel;
	/**
	 * Button last passed to ProfileDialogListener; each popup menu command reads its data as the
	 * user id.
	 */
	private HPreviewButton selected;
	private JToggleButton tb;
	
	/**
	 * Creates a HQuickSearchPanel.
	 * 
	 * @param parent the parent component.
	 * @param lfp the prospect panel providing the quick search index.
	 * @param reloadOnChange true if reload quick search on prospect change, false otherwise
	 */
	public HQuickSearchPanel(JComponent parent, MyProspectPanel lfp, boolean reloadOnChange) {
		// The expanded width starts at 300 to match the 27-pixel-high collapsed bar laid out in
		// init.
		this.expand = new Dimension(300, 260);
		this.parent = parent;
		this.lfp = lfp;
		this.isReload = new Boolean(true);
		// The five columns here hold only until the first paint, which recomputes the count from
		// the width.
		this.cp = new JPanel(new GridLayout(0, 5));
		this.cp.setBorder(new EmptyBorder(3, 5, 0, 5));
		this.cp.setOpaque(false);
		
		// Without this listener, results are fetched again only when setReload(true) is called.
		if (reloadOnChange)
			this.lfp.addStateChangeListener(new ReloadListener());
		init();
	}
	
	/**
	 * Returns an optimal preferredSize if getSize return 0, otherwise getSize() is returned.
	 * 
	 * @return An optimal preferred size.
	 */
	private Dimension getOptimalSize() {
		// Before the first layout the size is zero, so the preferred size stands in; only the
		// width is tested, so a positive width with zero height is still returned as is.
		Dimension d = getSize();
		Dimension p = getPreferredSize();
		
		if (d.width <= 0)
			return p;
		return d;
	}
	
	/**
	 * Returns latest search set result.
	 * 
	 * @return search result.
	 */
	public static String[] getSearchSet() {
		// Returns the live array, not a copy, and null until some search response has been parsed.
		String[] set = null;
		
		if (searchSet != null)
			set = searchSet.data;
		return set;
	}
	
	private void init() {
		// The layered pane stacks the skinned border bg behind container, letting the frame images
		// show around the smaller inner panel.
		layer = new JLayeredPane();
		container = new JPanel(new BorderLayout());
		container.setBackground(DefaultTheme.LIGHT_BLUE_THEME);
		
		setLayout(new BorderLayout());
		container.add(initToggleBar(), BorderLayout.NORTH);
		
		bg = initButtonBorder();
		// Both go in at index 0, so container, added second, sits in front of bg; ToggleArea later
		// enforces the same order with moveToBack and moveToFront.
		layer.add(bg, 0);
		layer.add(container, 0);
		add(layer, BorderLayout.CENTER);
		setOpaque(false);
		
		// Collapsed layout: bg fills 300x27 and container is inset 2 pixels at left and top and 4
		// pixels narrower, i.e. 296x27.
		Dimension d = new Dimension(expand.width, 27);
		bg.setBounds(0, 0, d.width, d.height);
		Dimension inner = new Dimension(d.width - 4, d.height);
		container.setBounds(2, 2, inner.width, inner.height);
		container.setPreferredSize(inner);
		layer.setPreferredSize(d);
		setBounds(0, 0, d.width, d.height);
		setPreferredSize(d);
		
		// The help hint and the search area are built now but only attached when the toggle
		// expands the panel.
		this.help = initHelpPanel();
		this.content = initSearchArea();
	}
	
	/**
	 * Requires popup to exist already; updateResult creates it just before calling here.
	 */
	private void initMenu() {
		JMenu subitemMenu = null;
		MenuAction action = new MenuAction();
		
		// Index 1 must come before the subitem loop, because subitemMenu stays null until that
		// entry is reached.
		for (int i = 0; i < item.length; i++)
			if ("#".compareTo(item[i]) == 0)
				popup.add(new JSeparator());
			else if (i == 1) {
				subitemMenu = new JMenu(item[i]);
				popup.add(subitemMenu);
			} else {
				JMenuItem jmi = new JMenuItem(item[i]);
				
				jmi.addActionListener(action);
				popup.add(jmi);
			}
			
		for (int i = 0; i < subitem.length; i++) {
			JMenuItem jmi = new JMenuItem(subitem[i]);
			
			jmi.addActionListener(action);
			subitemMenu.add(jmi);
		}
	}
	
	private JPanel initHelpPanel() {
		String[] skin = {FileConstant.MAIN_DIR + "main_gethitchnote_left.png", FileConstant.MAIN_DIR + "main_gethitchnote_center.gif", 
								FileConstant.MAIN_DIR + "main_gethitchnote_right.png"};
		Dimension d = new Dimension(20, 38);
		JPanel panel = SkinBorderFactory.createHorizontalBorder(skin[0], skin[1], skin[2], d);
		panel.setOpaque(false);
		// SkinBorderFactory's horizontal border is taken to hold the stretchable middle piece at
		// index 1, and the hint text and icons are placed there.
		JComponent center = (JComponent)panel.getComponent(1);
		center.setLayout(new BorderLayout());

		ImageIcon tipIcon = ResourceLocater.getImageIcon(FileConstant.ICON_DIR + "icon_help.png");
		JLabel helpTag = new JLabel(tipIcon);
		helpTag.setOpaque(false);
		helpTag.setVerticalAlignment(SwingConstants.TOP);
		helpTag.setPreferredSize(new Dimension(tipIcon.getIconWidth(), tipIcon.getIconHeight()));
		center.add(helpTag, BorderLayout.WEST);
		
		String text = "<html>Narrow down to more relevant matches by customizing your \"Prospect\" content.</html>";
		JLabel message = new JLabel(text);
		message.setOpaque(false);
		message.setBorder(new EmptyBorder(0, 5, 0, 5));
		center.add(message, BorderLayout.CENTER);

		ImageIcon closeIcon = ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_close2.gif");
		JButton close = new JButton(closeIcon);
		close.setPreferredSize(new Dimension(closeIcon.getIconWidth(), closeIcon.getIconHeight()));
		close.setRolloverEnabled(true);
		close.setRolloverIcon(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_close2_on.gif"));
		close.setContentAreaFilled(false);
		close.setBorder(new EmptyBorder(0, 0, 0, 0));
		close.setFocusPainted(false);
		close.setOpaque(false);
		close.setVerticalAlignment(SwingConstants.TOP);
		// Kept in a field because removeHelpHint and ToggleArea read its flag to decide whether
		// the hint is still wanted.
		this.helpAction = new HelpAction();
		close.addActionListener(helpAction);
		
		JPanel closeStack = new JPanel();
		closeStack.setOpaque(false);
		closeStack.setLayout(new BoxLayout(closeStack, BoxLayout.Y_AXIS)); 
		closeStack.add(close);
		closeStack.add(Box.createVerticalGlue());
		center.add(closeStack, BorderLayout.EAST);
		center.setBorder(new EmptyBorder(3, 0, 0, 0));
		return panel;
	}
	
	private JPanel initButtons() {
		JPanel panel = new JPanel(new GridLayout(1, 2, 0, 0));
		panel.setOpaque(false);
		EmptyBorder noBorder = new EmptyBorder(2, 0, 0, 0);
		ImageIcon searchIcon = ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_opensearch.png");
		JButton search = new JButton(searchIcon);
		search.setOpaque(false);
		search.setContentAreaFilled(false);
		search.setBorder(noBorder);
		search.setFocusPainted(false);
		search.setPreferredSize(new Dimension(searchIcon.getIconWidth(), searchIcon.getIconHeight()));
		search.setPressedIcon(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_opensearch_on.png"));
		// The search button opens the full search dialog; it does not run the quick search.
		search.addActionListener(new SearchDialogListener());
		panel.add(search);
		
		ImageIcon upIcon = ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_up_open_on.png");
		tb = new JToggleButton(upIcon);
		tb.setOpaque(false);
		tb.setContentAreaFilled(false);
		tb.setBorder(noBorder);
		tb.setFocusPainted(false);
		tb.setPreferredSize(new Dimension(upIcon.getIconWidth(), upIcon.getIconHeight()));
		ImageIcon selectedIcon = ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_up_close_on.png");
		tb.setSelectedIcon(selectedIcon);
		// This toggle is the single place where expand and collapse happen; the bar itself only
		// forwards its clicks here.
		tb.addActionListener(new ToggleArea(this));
		panel.add(tb);
		return panel;
	}
	
	private JPanel initButtonBorder() {
		String[] skinTop = {FileConstant.MAIN_DIR + "main_gethitch_top_left.png", 
								FileConstant.MAIN_DIR + "main_gethitch_top.gif", FileConstant.MAIN_DIR + "main_gethitch_top_right.png"};
		String[] skinBottom = {FileConstant.MAIN_DIR + "main_gethitch_bot_left.png", 
									FileConstant.MAIN_DIR + "main_gethitch_bot.gif", FileConstant.MAIN_DIR + "main_gethitch_bot_right.png"};
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		
		Dimension d = new Dimension(4, 4);
		panel.add(SkinBorderFactory.createHorizontalBorder(skinTop[0], skinTop[1], skinTop[2], d), BorderLayout.NORTH);
		panel.add(SkinBorderFactory.createHorizontalBorder(skinBottom[0], skinBottom[1], skinBottom[2], d), BorderLayout.SOUTH);
		panel.add(SkinBorderFactory.createVerticalBorder(panel, FileConstant.MAIN_DIR + "main_gethitch_left.gif", d), BorderLayout.WEST);
		panel.add(SkinBorderFactory.createVerticalBorder(panel, FileConstant.MAIN_DIR + "main_gethitch_right.gif", d), BorderLayout.EAST);
		return panel;
	}
	
	private JPanel initTopLayer() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		JLabel icon = new JLabel(ResourceLocater.getImageIcon(FileConstant.ICON_DIR + "icon_gethitch.png"));
		icon.setOpaque(false);
		icon.setBorder(new EmptyBorder(0, 0, 0, 5));
		panel.add(icon, BorderLayout.WEST);
		JLabel title = new JLabel("Get Hitched Now!");
		title.setOpaque(false);
		title.setForeground(DefaultTheme.DARK_RED_THEME);
		title.setHorizontalAlignment(SwingConstants.LEFT);
		title.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		panel.add(title, BorderLayout.CENTER);
		panel.add(initButtons(), BorderLayout.EAST);
		return panel;
	}
	
	private JPanel initToggleBar() {
		String[] normalSkin = {FileConstant.MAIN_DIR + "main_gethitchbar_left.png", FileConstant.MAIN_DIR + "main_gethitchbar_center.gif", 
										FileConstant.MAIN_DIR + "main_gethitchbar_right.png"};
		String[] selectedSkin = {FileConstant.MAIN_DIR + "main_gethitchbar_left_sel.png", FileConstant.MAIN_DIR + "main_gethitchbar_center_sel.gif", 
										FileConstant.MAIN_DIR + "main_gethitchbar_right_sel.png"};
		HButton bar = new HButton();
		bar.setOpaque(false);
		bar.setNormalSkin(normalSkin[0], normalSkin[1], normalSkin[2]);
		bar.setSelectedSkin(selectedSkin[0], selectedSkin[1], selectedSkin[2]);
		bar.addTopLayer(initTopLayer());
		// Clicking anywhere on the bar forwards to tb.doClick, so the bar and the toggle button
		// always switch together.
		bar.addActionListener(new BarToggleListener());
		return bar;
	}
	
	private JPanel initStatusBar() {
		JPanel panel = new JPanel(new BorderLayout());
		// resultStatus exists only after initSearchArea runs in init; startSearchThread writes to
		// it, so init must come first.
		this.resultStatus = new JLabel("<html>Searching, Please wait...</html>");
		resultStatus.setBorder(new EmptyBorder(2 ,10, 2, 0));
		panel.add(this.resultStatus, BorderLayout.CENTER);
		
		Dimension d = new Dimension(20, 2);
		panel.add(SkinBorderFactory.createVerticalBorder(panel, FileConstant.MAIN_DIR + "main_gethitch_divider.gif", d), BorderLayout.NORTH);
		panel.add(SkinBorderFactory.createVerticalBorder(panel, FileConstant.MAIN_DIR + "main_gethitch_divider.gif", d), BorderLayout.SOUTH);
		panel.setBackground(DefaultTheme.LIGHT_BLUE_THEME);
		panel.setBorder(new EmptyBorder(1, 0, 1, 0));
		return panel;
	}
	
	private JButton initSearchButton(String icon, String roll, Border border) {
		ImageIcon ii = ResourceLocater.getImageIcon(icon);
		JButton button = new JButton(ii);
		button.setContentAreaFilled(false);
		button.setOpaque(false);
		button.setBorder(border);
		button.setFocusPainted(false);
		button.setRolloverEnabled(true);
		button.setRolloverIcon(ResourceLocater.getImageIcon(roll));
		return button;
	}
	
	private JPanel initSearchButtons() {
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		
		// local constant
		int size = this.setSize;
			
		// The label starts at the first page; with 4 results it reads "1-4 of 4", and with no
		// result set yet it defaults to "1-10 of 10".
		if (searchSet != null && searchSet.data != null) {
			if (searchSet.data.length < size)
				size = searchSet.data.length;
			this.searchStatus = new JLabel("1-" + size + " of " + searchSet.data.length + " ");
		} else
			this.searchStatus = new JLabel("1-" + size + " of " + size + " ");
		
		EmptyBorder border = new EmptyBorder(0, 0, 0, 0);
		JButton prev = initSearchButton(FileConstant.BUTTON_DIR + "btn_prev2.gif", FileConstant.BUTTON_DIR + "btn_prev2_on.gif", border);
		JButton next = initSearchButton(FileConstant.BUTTON_DIR + "btn_next2.gif", FileConstant.BUTTON_DIR + "btn_next2_on.gif", border);
		
		panel.add(this.searchStatus);
		panel.add(prev);
		panel.add(new JLabel(" "));
		panel.add(next);
		panel.setBorder(new EmptyBorder(0, 3, 0, 5));
		// One listener serves both buttons and tells them apart by event source.
		SearchButtonListener sbl = new SearchButtonListener(prev, next);
		prev.addActionListener(sbl);
		next.addActionListener(sbl);
		return panel;
	}
	
	private void initResultTable() {
		// Rebuilds the grid only when the requested page differs from the one shown. For example,
		// with 23 results on page 2, start is 20 and progress 30 is clamped to 23, so 3 buttons
		// are made.
		if (searchSet != null && searchSet.data != null && searchSet.data.length > 0) {
			int start = this.setSize * searchSet.set;
			
			// A freshly parsed result set has start -1, so its first page is always built; going
			// back to the page already shown does nothing.
			if (start == searchSet.start)
				return;
			else
				searchSet.start = start;
			cp.removeAll();
			int size = this.setSize;
			int progress = start + this.setSize;
			
			if (searchSet.data.length < progress) {
				progress = searchSet.data.length;
				size = searchSet.data.length - start;
			}
			Vector vector = new Vector(size);
			String path = FileConstant.MISC_DIR + "misc_default.jpg";
			ProfileDialogListener pdl = new ProfileDialogListener();
			
			for (int i = start; i < progress; i++) {
				// Each entry must have at least three colon-separated fields: field 0 is the
				// button text, field 1 the data used as user id, and field 2 the picture. With
				// fewer fields, indexing throws ArrayIndexOutOfBoundsException.
				String[] tmp = searchSet.data[i].split(":");
				HPreviewButton button = new HPreviewButton(path, tmp[0]);
				button.setPicture(tmp[2]);
				button.setData(tmp[1]);
				button.setPopup(popup);
				button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				button.addActionListener(pdl);
				cp.add(button);
				vector.add(button);
			}
			cp.revalidate();
			// Photos load off the event thread at low priority, so the grid appears at once with
			// the default image and icons replace it as they arrive.
			Thread t = new Thread(new PhotoLoadingThread(vector));
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
	}
	
	private JPanel initSearchArea() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		this.resultStatusPanel = initStatusBar();
		panel.add(this.resultStatusPanel, BorderLayout.NORTH);
		
		JPanel content = new JPanel(new BorderLayout());
		content.setOpaque(false);
		content.add(cp, BorderLayout.NORTH);
		panel.add(content, BorderLayout.CENTER);
		return panel;
	}
	
	/**
	 * Always return true.
	 */
	public boolean isResizable() {
		return true;
	}
	
	/**
	 * Repositions components if the width changed and adjusts the result grid columns.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		Rectangle r = getBounds();
		
		// The width check stops repositioning after the first call; a later resize changes the
		// width again and triggers another reposition.
		if (r != null && this.normal != null && r.width != this.normal.width)
			repositionComponents();
		int width = getWidth();
		// Columns follow the width, e.g. 300 / 54 = 5 columns; widths under 54 still give 1
		// column.
		int col = Math.max(1, width / 54);
		
		cp.setLayout(new GridLayout(0, col, 2, 2));
	}
	
	/**
	 * Reposition component to fit available window size.
	 */
	public void repositionComponents() {
		// Keeps the stored collapsed height and only takes the new width, so collapsing after a
		// resize restores the right height at the new width.
		Dimension d = getOptimalSize();
		bg.setBounds(0, 0, d.width, d.height);
		
		if (this.normal != null)
			this.normal = new Dimension(d.width, this.normal.height);
		else
			this.normal = d;
		this.expand = new Dimension(d.width, this.expand.height);
		
		// Expanded and collapsed states use different insets (3/2 versus 2/2 pixels) so the
		// content lines up inside the skin in each state.
		if (this.isToggle)
			container.setBounds(3, 2, d.width - 6, d.height - 5);
		else
			container.setBounds(2, 2, d.width - 4, d.height - 4);
		layer.setPreferredSize(d);
		revalidate();
		// The parent is revalidated too, because this panel's preferred size changed and its
		// layout must make room for it.
		this.parent.revalidate();
	}
	
	private void removeHelpHint() {
		// Acts only while the hint is still wanted. HelpAction calls this before clearing its
		// flag, so that order must be kept.
		if (this.help != null && this.helpAction.isAdd()) {
			remove(this.help);
			bg.revalidate();
			container.revalidate();
			layer.revalidate();
			revalidate();
		}
	}
	
	/**
	 * Starts a search thread which updates the quick search result.
	 * 
	 * @param par the component whose cursor shows the search progress
	 * @param searchOnly true if only search, false otherwise
	 */
	public void startSearchThread(JComponent par, boolean searchOnly) {
		// The status text resets on the event thread before the worker starts, so the user sees
		// progress at once.
		this.resultStatus.setText("<html>Searching, Please wait...</html>");
		Thread t = new Thread(new SearchThread(par, searchOnly));
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	/**
	 * Sets reload indicator.
	 * 
	 * @param isReload True if reload is needed, false otherwise.
	 */
	public void setReload(boolean isReload) {
		this.isReload = isReload;
	}
	
	/**
	 * Does nothing.
	 */
	public void setResizable(boolean bool) {
		// does nothing
	}
	
	/**
	 * Does the network call off the event thread, then moves every UI change onto it with
	 * invokeLater.
	 */
	private class SearchThread implements Runnable {

		private JComponent target;
		private boolean isSearchOnly;
		
		protected SearchThread(JComponent par, boolean searchOnly) {
			this.target = par;
			this.isSearchOnly = searchOnly;
		}
		
		private DOMTag initRequest(String request) {
			DOMTag tag = new DOMTag("http://www.datingservice.example", "MatchMaker");
			DOMTag tag1 = new DOMTag("http://www.datingservice.example", "quickSearch", "garmeto.server.instruction.MatchMaker", false, 1, true);
			// The request string is sent with its class name as the value type.
			tag1.appendTag("request", request.getClass().getName(), request, false);
			tag.appendDocument(tag1);
			return tag;
		}
		
		public void run() {
			// The old cursor is saved before the wait cursor is set, so updateResult can restore
			// it on every path.
			Cursor cursor = target.getCursor();
			target.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			
			// check if reloading search is needed
			String result = null;
			
			// With no reload pending, no request is sent: result stays null and updateResult
			// reports the existing match count.
			if (isReload) {
				// The flag is cleared before sending, so a prospect change during the request sets
				// it again and the next search fetches again.
				isReload = false;
				DOMTag tag = initRequest(lfp.getQuickSearchIndex());
				ByteVector content = new ByteVector(2);
				content.setInstruction(tag.toString().getBytes());
				result = ClientAdapter.instructionRequest(content, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
			}
			final String response = result;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateResult(response, cursor);
				}
			});
		}
		
		private void updateResult(String result, Cursor cursor) {
			int size = 0;
			
			// Starts from the previous result count, which is what the status reports when the
			// response is empty or missing.
			if (searchSet != null && searchSet.data != null)
				size = searchSet.data.length;
			
			if (result != null && result.length() > 0) {
				Document doc = DOMTag.parse(result);
				NodeList nl = doc.getElementsByTagName("result");
				
				if (nl != null) {
					int length = nl.getLength();
					
					// A new set replaces the shared one, starting on page 0 with start -1 so
					// initResultTable rebuilds the grid.
					HQuickSearchPanel.searchSet = new SearchSet();
					searchSet.data = new String[length];
					searchSet.set = 0;
					searchSet.start = -1;
					
					for (int i = 0; i < length; i++) {
						NodeList cNl = nl.item(i).getChildNodes();
						// Each result element's first child text is one colon-separated entry in
						// the format initResultTable expects.
						searchSet.data[i] = cNl.item(0).getTextContent();
					}
					size = searchSet.data.length;
				}
				nl = doc.getElementsByTagName("information");
				
				if (nl != null) {
					Node tmp = nl.item(0);
					
					// The server's information text replaces the status line; with no such element
					// the "Searching" text stays.
					if (tmp != null)
						resultStatus.setText(tmp.getTextContent());
				}
				
			// handles existing search data
			} else
				resultStatus.setText("<html>Sourced <b>" + size + "</b> match(es).</html>");
			
			// only perform search request
			if (this.isSearchOnly) {
				target.setCursor(cursor);
				return;
			}
			
			// The paging panel is built once; later updates just rewrite its label.
			if (searchButtonsPanel == null)
				searchButtonsPanel = initSearchButtons();
			
			// only update match size
			else
				updateSearchInfo(size);
			adjustSearchBrowser(size);
			
			if (popup == null) {
				popup = new JPopupMenu("Quick Search Menu");
				initMenu();
			}
			// Builds the grid only after the popup exists, since every new preview button is given
			// it.
			initResultTable();
			target.setCursor(cursor);
		}
		
		/**
		 * Update node size status.
		 * 
		 * @param size
		 */
		private void updateSearchInfo(int size) {
			// The upper bound is capped at the result count, e.g. 7 results give "1-7 of 7" and 23
			// give "1-10 of 23".
			int tmp = setSize;
			
			if (size < setSize)
				tmp = size;
			searchStatus.setText("1-" + tmp + " of " + size + " ");
		}
		
		/**
		 * Adjust search browser according to the number of result.
		 * 
		 * @param size
		 */
		private void adjustSearchBrowser(int size) {
			// Paging controls are shown only when results exceed one page. The ancestor check
			// stops them from being added twice.
			if (size > setSize) {
				
				if (!resultStatusPanel.isAncestorOf(searchButtonsPanel))
					resultStatusPanel.add(searchButtonsPanel, BorderLayout.EAST);
			} else
				resultStatusPanel.remove(searchButtonsPanel);
			resultStatusPanel.revalidate();
		}
	}
	
	/**
	 * Represents a structure of resulting search session.
	 */
	private class SearchSet {
		
		/** Represents as search set */
		protected String[] data;
		
		/** Represents a set */
		protected int set;
		
		/** Represents a starting position of this set */
		protected int start;
	}
	
	/**
	 * Records the clicked button first, so popup commands target it even when the event ID is not
	 * the one that opens the profile.
	 */
	private class ProfileDialogListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			selected = (HPreviewButton)e.getSource();
			
			// Only events whose ID is 11 open the profile; other IDs just update the selection.
			if (e.getID() == 11 && selected != null)
				DataBrowsingManager.displayProfile(parent, (String)selected.getData(), selected.getText());
		}
	}
	
	private class SearchDialogListener implements ActionListener {
		
		/** Holds a previous opened search dialog */
		private HSearchDialog prev;
		
		public void actionPerformed(ActionEvent e) {
			// Only one search dialog stays open: a new click disposes the earlier one before
			// opening another.
			if (this.prev != null) {
				this.prev.dispose();
				this.prev = null;
			}
			HSearchDialog search = new HSearchDialog();
			search.setDisplayMessage("<html>Looking for that special someone or just keen on meeting new people? Customize your search using either their Garmeto Id or their general details in the advance search options.</html>");
			this.prev = search;
			search.setLocationRelativeToParent();
			search.setSize(530, 458);
			search.setMinimumSize(530, 458);
			search.setModal(false);
			search.setTitle("Garmeto - Search for Other Garmeto Users");
			search.setVisible(true);
		}
	}
	
	private class SearchButtonListener implements ActionListener {
		
		private JButton left;
		private JButton right;
		
		protected SearchButtonListener(JButton left, JButton right) {
			this.left = left;
			this.right = right;
		}
		
		public void actionPerformed(ActionEvent e) {
			// Both buttons are disabled while the page changes, so a repeated click cannot move
			// the page during the update.
			this.left.setEnabled(false);
			this.right.setEnabled(false);
			
			if (searchSet != null) {
				Object src = e.getSource();
				
				if (src == this.left)
					if (searchSet.set > 0) {
						searchSet.set--;
						update();
					}
					else ;
				else
					if (src == this.right)
						if (searchSet.data.length - (searchSet.set * setSize) > setSize) {
							searchSet.set++;
							update();
						}
			}
			this.left.setEnabled(true);
			this.right.setEnabled(true);
		}
		
		/**
		 * Performs search table update.
		 */
		private void update() {
			// The label shows 1-based positions: page 1 of 23 results reads "11-20 of 23" and page
			// 2 reads "21-23 of 23".
			int start = searchSet.set * setSize;
			int progress = start + setSize;
			
			if (searchSet.data.length < progress)
				progress = searchSet.data.length;
			searchStatus.setText((start + 1) + "-" + progress + " of " + searchSet.data.length + " ");
			initResultTable();
		}
	}
	
	private class PhotoLoadingThread implements Runnable {
		
		private Vector data;
		
		protected PhotoLoadingThread(Vector data) {
			this.data = data;
		}
		
		/**
		 * Calls setIcon from this worker thread for each button whose user image is found; buttons
		 * with no image keep the default picture.
		 */
		public void run() {
			Object[] array = this.data.toArray();
			
			if (array != null && array.length > 0)
				for (int i = 0; i < array.length; i++) {
					HPreviewButton hpb = (HPreviewButton)array[i];
					ImageIcon ii = GalleryManager.grabUserImage((String)hpb.getData());
					
					if (ii != null) {
						hpb.setIcon(ii);
						hpb.revalidate();
					}
				}
		}
	}
	
	private class BarToggleListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			tb.doClick();
		}
	}
	
	private class ReloadListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Marks the cached results as stale; the actual fetch waits until the next
			// startSearchThread.
			isReload = true;
		}
	}
	
	private class MenuAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			String cmd = ((JMenuItem)e.getSource()).getText();
			
			// Commands are ignored until a preview button has been selected; any exception from a
			// handler is logged, not thrown.
			if (selected != null)
				try {
					
					if (item[0].compareTo(cmd) == 0)
						InboxManager.sendMessage((String)selected.getData(), null);				
					else if (item[2].compareTo(cmd) == 0)
						HUploadFileDialog.show(null, (String)selected.getData());
					else if (item[4].compareTo(cmd) == 0)
						HAppointmentDialog.show(null, (String)selected.getData());
					else if (item[6].compareTo(cmd) == 0)
						DataBrowsingManager.displayProfile(parent, (String)selected.getData(), selected.getText());
					else if (item[7].compareTo(cmd) == 0)
						ContactsManager.addContact((String)selected.getData(), null, null, true, true, null);
					else if (item[8].compareTo(cmd) == 0)
						ContactsManager.addBookmark(null, (String)selected.getData());
					else if (item[9].compareTo(cmd) == 0) {
						String id = (String)selected.getData();
						
						// The local block list and the preference dialog's restore flag are
						// updated only when the block request reports success.
						if (PrivacyManager.blockUser(null, id, false)) {
							PrivacyManager.updateLocalBlockList(id);
							HPreferenceDialog.setRestoreBlockList(true);
						} 
					} else if (subitem[0].compareTo(cmd) == 0)
						HFlowerSelectionDialog.show(null, (String)selected.getData());
				} catch (Exception exception) {
					SystemLogger.printException(exception);
				}
		}
	}
	
	private class ToggleArea implements ActionListener {
		
		/** Holds a parent reference */
		private JComponent owner;
		
		protected ToggleArea(JComponent owner) {
			this.owner = owner;
		}
		
		public void actionPerformed(ActionEvent e) {
			JToggleButton source = (JToggleButton)e.getSource();
			
			if (source.isSelected()) {
				// Starts a search-only refresh when expanding, so the status line updates but
				// paging and grid are left as they are.
				startSearchThread(this.owner, true);
				isToggle = true;
				
				// The hint is added back on each expand until its close button is used.
				if (helpAction.isAdd())
					add(help, BorderLayout.SOUTH);
				// The collapsed size is captured before the preferred size changes, and collapsing
				// restores exactly this value.
				normal = getSize();
				setPreferredSize(expand);
				container.add(content, BorderLayout.CENTER);
				bg.setBounds(0, 0, expand.width, expand.height);
				container.setBounds(3, 2, expand.width - 6, expand.height - 5);
				layer.setPreferredSize(expand);
				
			} else {
				isToggle = false;
				removeHelpHint();
				setPreferredSize(normal);
				remove(content);
				bg.setBounds(0, 0, normal.width, normal.height);
				container.setBounds(2, 2, normal.width - 4, normal.height - 4);
				layer.setPreferredSize(normal);
			}
			// Re-applies the stacking order so bg never covers the container after bounds change.
			layer.moveToBack(bg);
			layer.moveToFront(container);
			bg.revalidate();
			container.revalidate();
			layer.revalidate();
			revalidate();
		}
	}
	
	private class HelpAction implements ActionListener {
		
		/**
		 * Starts true so the hint shows on the first expand; it becomes false once the close
		 * button is used and never turns true again.
		 */
		private boolean isAdd = true;
		
		public void actionPerformed(ActionEvent e) {
			
			if (help != null && isAdd) {
				removeHelpHint();
				isAdd = false;
			}
		}
		
		public boolean isAdd() {
			return this.isAdd;
		}
	}
}
