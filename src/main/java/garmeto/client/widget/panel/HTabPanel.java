package garmeto.client.widget.panel;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.JITComponent;
import garmeto.arch.core.PersistentState;
import garmeto.arch.core.Resizable;
import garmeto.client.SessionManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.lnf.HTabbedPaneUI;
import garmeto.client.widget.MyProfileCardButton;
import garmeto.client.widget.dialog.HAppointmentDialog;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.dialog.HPreferenceDialog;
import garmeto.util.DataIOHandler;
import garmeto.util.SystemLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * <P>
 * <B>Source</B> HTabPanel.java
 * </P>
 * 
 * <P>
 * <B>Description</B>
 * A tabbed panel used to contain all information regarding owner and his/her
 * intended prospect(s).<br><br>
 * The tabs are "Profile", "Contacts", "Alerts" and "Community". The first tab
 * switches between "My <i>Profile</i>", "My <i>Testimonial</i>",
 * "My <i>Prospect</i>", "My <i>Gallery</i>" and "My <i>Shared Items</i>".
 * </P>
 * 
 */
public class HTabPanel extends JPanel implements PersistentState, Resizable {
	private static final long serialVersionUID = -6878593518144377765L;

	private JTabbedPane tabs;
	private static MyGalleryPanel galleryPanel;
	private final String[] tabDIcon = { FileConstant.ICON_DIR + "icon_profile_deselect.png",
			FileConstant.ICON_DIR + "icon_contacts_deselect.png",
			FileConstant.ICON_DIR + "icon_alert_deselect.png",
			FileConstant.ICON_DIR + "icon_community_deselect.png" };
	private final String[] tabIcon = { FileConstant.ICON_DIR + "icon_profile.png",
			FileConstant.ICON_DIR + "icon_contacts.png", FileConstant.ICON_DIR + "icon_alert.png",
			FileConstant.ICON_DIR + "icon_community.png" };
	private MyProfilePanel profilePanel;
	private MyTestimonial testimonialPanel;
	private MyProspectPanel prospectPanel;
	private MySharedPanel sharedPanel;
	private MyProfileCardButton profileCardButton;
	/**
	 * List of switchable panel.<br><br>
	 * This will be seen from the derived components and used to cross-reference
	 * with the index. Be careful to modify this variable as it is passed to
	 * <code>HSwitchPanel</code> which holds the reference.
	 */
	public static final String[] SWITCHABLE_PANEL =
			{ "My Profile", "My Testimonial", "My Prospect", "My Gallery",
					"My Shared Items", "#", "Set Display Preferences..." };
	private final JLabel[] initialLabel =
			{ new JLabel("Loading, Please wait..."), new JLabel("Loading, Please wait..."),
					new JLabel("Loading, Please wait..."), new JLabel("To be continued ...") };
	/**
	 * List of tab title in the tab panel. This is intended to be seen from the
	 * derived components and used to cross-reference with the index.
	 */
	public static final String[] TAB_TITLE = { "Profile", "Contacts", "Alerts", "Community" };
	private HMatchedPanel matchedPanel;
	private HAppointmentsPanel appointmentPanel;
	private HSuggestionPanel suggestionPanel;
	private static HPreferenceDialog pref;
	private HSwitchPanel switchPanel;
	private MyContactsPanel contactsPanel;
	private HTogglePanel tabToggle;
	private TabAction tabAction;

	/**
	 * Default constructor will call and run <code>init</code> method.
	 */
	public HTabPanel() {
		init();
	}

	/**
	 * Adds a listener to the gallery panel.
	 * 
	 * @param listener
	 *            - listener notified by the gallery panel
	 */
	public void addGalleryListener(ActionListener listener) {
		galleryPanel.addActionListener(listener);
	}

	/**
	 * Add display change event to notify the card button panel
	 * @param listener - update notify class
	 */
	public void addDisplayListener(ChangeListener listener) {
		profilePanel.addDisplayListener(listener);
	}

	/**
	 * Activates the suggestion toggle button.
	 */
	public void activateSuggestionUpdate() {
		tabToggle.activateToggleButton(0);
	}

	/**
	 * Activates the matched profiles toggle button.
	 */
	public void activateMatchUpdate() {
		tabToggle.activateToggleButton(1);
	}

	/**
	 * Activates the appointment toggle button.
	 */
	public void activateAppointmentUpdate() {
		tabToggle.activateToggleButton(2);
	}

	/**
	 * Activates the items received toggle button.
	 */
	public void activateItemUpdate() {
		tabToggle.activateToggleButton(3);
	}

	/**
	 * @see garmeto.client.widget.panel.MyContactsPanel#activateContactEditor()
	 */
	public void activateContactEditor() {
		contactsPanel.activateContactEditor();
	}

	/**
	 * Activates search profile function in the profile card button panel.
	 */
	public void activateSearchEditor() {
		profileCardButton.activateSearchEditor();
	}

	/**
	 * @see garmeto.client.widget.panel.MyGalleryPanel
	 */
	public static void activateGalleryEditor() {
		if (galleryPanel != null) {
			galleryPanel.activateEditor();
		}
		else {
			HOptionDialog.showMessageDialog("Garmeto - Invalid Login",
					"You need to login before changing the gallery content.");
		}
	}

	/**
	 * Gets the reference of `MyProfilePanel` component.
	 * 
	 * @return MyProfilePanel
	 */
	public MyProfilePanel getProfilePanel() {
		return profilePanel;
	}

	/**
	 * Gets the reference of `MyProspectPanel` component.
	 * 
	 * @return MyProspectPanel
	 */
	public MyProspectPanel getProspectPanel() {
		return prospectPanel;
	}
	
	/**
	 * Gets the reference of `MySharedPanel` component.
	 * @return MySharedPanel
	 */
	public MySharedPanel getSharedPanel() {
		return sharedPanel;
	}

	/**
	 * @see MyGalleryPanel
	 */
	public String getProfilePicture() {
		return MyGalleryPanel.getProfilePicture();
	}

	/**
	 * @return null.
	 */
	@Override
	public String getPersistentFile() {
		return null;
	}

	/**
	 * Gets the display name from the profile panel.
	 * @return String.
	 */
	public String getDisplayName() {
		return profilePanel.getDisplayName();
	}

	/**
	 * Gets the selected tab panel index stored in the tab state file.
	 * @return int (0-based), 0 if missing or invalid
	 */
	public static int getTabState() {
		File file = new File(FileConstant.STATE_DIR + File.separator + "tab.state");

		if (file.exists()) {
			try {
				int state = Integer.parseInt(DataIOHandler.read(file));

				if (state < 0 || state >= HTabPanel.TAB_TITLE.length) {
					return 0;
				}

				return state;
			} catch (Exception e) {
				SystemLogger.printException(e);
			}
		}

		return 0;
	}

	/**
	 * Create the state file if it is not exists.
	 * @param filename
	 * @param component
	 */
	private void initStateFile(String filename, JITComponent component) {
		if (!(new File(filename)).exists()) {
			component.init();

			if (component instanceof PersistentState) {
				PersistentState state = (PersistentState) component;

				try {
					state.saveState();
				} catch (Exception e) {
					SystemLogger.printException(e);
				}
			}
		}
	}
	
	private JComponent initProfilePanel() {
		MyProfilePanel panel = new MyProfilePanel();
		
		panel.setBounds(0, 0, 268, 297);
		this.profilePanel = panel;
		
		initStateFile(FileConstant.STATE_DIR + File.separator + "myprofile.xml", profilePanel);
		return panel;
	}

	private JComponent initTestimonialPanel() {
		MyTestimonial panel = new MyTestimonial();
		
		panel.setBounds(0, 0, 268, 297);
		this.testimonialPanel = panel;

		initStateFile(FileConstant.STATE_DIR + File.separator + "testimonial", testimonialPanel);
		return panel;
	}
	
	private JComponent initProspectPanel() {
		MyProspectPanel panel = new MyProspectPanel();
		
		panel.setBounds(0, 0, 268, 297);
		this.prospectPanel = panel;
		
		initStateFile(FileConstant.STATE_DIR + File.separator + "myalert.xml", prospectPanel);
		return panel;
	}
	
	private JComponent initGalleryPanel() {
		MyGalleryPanel panel = new MyGalleryPanel();
		
		panel.setBounds(0, 0, 192, 189);
		galleryPanel = panel;

		initStateFile(FileConstant.STATE_DIR + File.separator + "mygallery.xml", galleryPanel);
		return panel;
	}
	
	private JComponent initSharedPanel() {
		MySharedPanel panel = new MySharedPanel(HLoginPanel.getUID());
		
		panel.setBounds(0, 0, 268, 297);
		this.sharedPanel = panel;

		return panel;
	}

	/**
	 * Create tab with some tooltip, title and icon for each corresponding tab.
	 * Each tab starts with a placeholder label that is replaced by its panel
	 * when the tab is first selected.
	 */
	private void initTabPane() {
		String[] tip = {
				"My profile details",
				"My contact details",
				"My prospect details",
				"My community details"
		};
		Icon[] icon = new Icon[TAB_TITLE.length];

		for (int i = 1; i < icon.length; i++) {
			icon[i] = ResourceLocater.getImageIcon(tabDIcon[i]);
		}
		icon[0] = ResourceLocater.getImageIcon(tabIcon[0]);

		tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
		tabs.setUI(new HTabbedPaneUI());
		tabs.setFont(DefaultTheme.DEFAULT_TIME_FONT);
		tabs.setOpaque(false);

		JComponent[] otherPanel = { initProfilePanel(), initTestimonialPanel(), initProspectPanel(),
				initGalleryPanel(), initSharedPanel() };
		JITComponent[] switchableComponent = { profilePanel, testimonialPanel, prospectPanel, galleryPanel, sharedPanel };

		switchPanel =
				new HSwitchPanel(otherPanel, SWITCHABLE_PANEL, switchableComponent);
		switchPanel.addActionListener(new SwitchAction());

		tabs.addTab(TAB_TITLE[0], icon[0], initialLabel[0], tip[0]);
		tabs.addTab(TAB_TITLE[1], icon[1], initialLabel[1], tip[1]);
		tabs.addTab(TAB_TITLE[2], icon[2], initialLabel[2], tip[2]);
		tabs.addTab(TAB_TITLE[3], icon[3], initialLabel[3], tip[3]);

		tabAction = new TabAction(switchPanel);
		tabs.addChangeListener(tabAction);

		setSelectedIndex(getTabState());
	}

	private HTogglePanel initTogglePanel() {
		matchedPanel = new HMatchedPanel();
		appointmentPanel = new HAppointmentsPanel();
		suggestionPanel = new HSuggestionPanel();
		
		JITComponent[] contents = {
			suggestionPanel,
			matchedPanel,
			appointmentPanel,
			new HItemsPanel()
		};
		String[] titles = {
			"Autosuggestion",
			"Profiles Matched",
			"Online Appointments",
			"Items Received"
		};
		tabToggle = new HTogglePanel(titles, contents);
		return tabToggle;
	}

	/**
	 * Builds the tab pane and the profile card button below it.
	 */
	private void init() {
		setLayout(new BorderLayout());

		initTabPane();
		tabs.setBorder(new EmptyBorder(0, 0, 1, 0));
		add(tabs, BorderLayout.CENTER);

		profileCardButton = new MyProfileCardButton();
		matchedPanel.setQuickSearch(new HQuickSearchPanel(this, prospectPanel, false));

		add(profileCardButton, BorderLayout.SOUTH);
		tabs.setForegroundAt(tabs.getSelectedIndex(), Color.black);
	}

	@Override
	public boolean isResizable() {
		return true;
	}

	@Override
	public void repositionComponents() {
		if (profileCardButton != null) {
			profileCardButton.repositionComponents();
		}
	}

	@Override
	public void restoreState() throws Exception {
		galleryPanel.restoreState();
	}

	/**
	 * Sets the selected tab state to the specified panel.
	 * See {@link #SWITCHABLE_PANEL}
	 * 
	 * @param panelName
	 *            - panel's name retrieved from array of panel names
	 */
	public void setSelectedPanel(String panelName) {
		tabs.setSelectedIndex(0);
		switchPanel.setSelectedPanel(panelName, true);
	}

	/**
	 * Sets the selected tab state to the specified index.
	 * 
	 * @param i
	 *            - selected index to perform during the state change.
	 */
	public void setSelectedIndex(int i) {
		tabs.setSelectedIndex(i);
		tabAction.stateChanged(null);
	}

	@Override
	public void setResizable(boolean flag) {
	}

	@Override
	public void saveState() throws Exception {
		profilePanel.saveState();
		prospectPanel.saveState();
		galleryPanel.saveState();
		testimonialPanel.saveState();
	}

	/**
	 * Stores the current selected tab panel index in the tab state file.
	 * @param i - int (0-based)
	 */
	public static void setTabState(int i) {
		File file = new File(FileConstant.STATE_DIR + File.separator + "tab.state");

		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			DataIOHandler.write(file, ("" + i).getBytes());
		} catch (Exception e) {
			SystemLogger.printException(e);
		}
	}

	/**
	 * Sets the preference dialog which will be shared in all components in the tab
	 * panel including itself. This is used to setup the preference dialog according
	 * to login status.
	 * @param d - shared preference dialog
	 */
	public static void setPreferenceDialog(HPreferenceDialog d) {
		pref = d;
	}

	/**
	 * Updates the persistent state of this panel including profile,
	 * prospect and gallery persistent state. Calling <code>init</code>
	 * directly from the created object is not always valid. If a
	 * panel has already initialized, then it will instead add its
	 * persistent state into session manager.
	 */
	public void updatePersistentState() {
		if (!profilePanel.isInit()) {
			profilePanel.init();
		}
		else {
			SessionManager.addPersistentState(profilePanel);
		}
		if (!prospectPanel.isInit()) {
			prospectPanel.init();
		}
		else {
			SessionManager.addPersistentState(prospectPanel);
		}
		if (!galleryPanel.isInit()) {
			galleryPanel.init();
		}
		else {
			SessionManager.addPersistentState(galleryPanel);
		}
	}

	/**
	 * Action to perform when a tab state has changed.
	 */
	private class TabAction implements ChangeListener {
		private int prevIdx;
		private Color prevColor;
		private HSwitchPanel switchPanel;
		private HTogglePanel togglePanel;
		private MyCommunity community;

		protected TabAction(HSwitchPanel switchPanel) {
			this.switchPanel = switchPanel;
			this.togglePanel = initTogglePanel();
			prospectPanel.addStateChangeListener(HTabPanel.this.matchedPanel.getChangeItemListener());
			HTabPanel.pref.enableLoginOptions();
			profilePanel.setPreferenceDialog(HTabPanel.pref);
			testimonialPanel.setPreferenceDialog(HTabPanel.pref);
			prospectPanel.setPreferenceDialog(HTabPanel.pref);
			sharedPanel.setPreferenceDialog(HTabPanel.pref);
			HAppointmentDialog.setPreferenceDialog(HTabPanel.pref);
			HAppointmentsPanel.setPreferenceDialog(HTabPanel.pref);
		}

		/**
		 * Called when a tab state changed or tab index has changed.
		 * Replace/remove tab panel according to the corresponding
		 * panel title index.
		 */
		@Override
		public void stateChanged(ChangeEvent e) {
			Cursor waitCursor = tabs.getCursor();

			tabs.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			int selectedIdx = tabs.getSelectedIndex();

			tabs.setIconAt(selectedIdx, ResourceLocater.getImageIcon(tabIcon[selectedIdx]));
			tabs.setIconAt(prevIdx, ResourceLocater.getImageIcon(tabDIcon[prevIdx]));
			tabs.setForegroundAt(prevIdx, prevColor);
			prevColor = tabs.getForegroundAt(selectedIdx);
			tabs.setForegroundAt(selectedIdx, Color.black);

			if (selectedIdx == 0) {
				if (tabs.isAncestorOf(initialLabel[0])) {
					tabs.setComponentAt(selectedIdx, switchPanel);
				}
			} else if (selectedIdx == 1) {
				if (tabs.isAncestorOf(initialLabel[1])) {
					contactsPanel = new MyContactsPanel();
					tabs.setComponentAt(selectedIdx, contactsPanel);
				}
			} else if (selectedIdx == 2) {
				if (tabs.isAncestorOf(initialLabel[2])) {
					tabs.setComponentAt(selectedIdx, togglePanel);
					suggestionPanel.startRetrieval();
				}
			} else if (selectedIdx == 3) {
				if (tabs.isAncestorOf(initialLabel[3])) {
					if (community == null) {
						community = new MyCommunity();
						community.init();
					}
					tabs.setComponentAt(selectedIdx, community);
				}
			}
			tabs.revalidate();
			prevIdx = selectedIdx;
			tabs.setCursor(waitCursor);
		}
	}

	/**
	 * Action to perform when switching between subcomponents of main tab
	 * component. An <code>ActionEvent</code> is dispatched.
	 */
	private class SwitchAction implements ActionListener {
		private boolean isGalleryFirst = true;
		private boolean isTestimonialFirst = true;

		@Override
		public void actionPerformed(ActionEvent ev) {
			int id = ev.getID();

			try {
				// ids are indexes into SWITCHABLE_PANEL
				if (id == 3 && isGalleryFirst) {
					galleryPanel.startDisplaying();
					isGalleryFirst = false;
				} else if (id == 1 && isTestimonialFirst) {
					testimonialPanel.restoreState();
					isTestimonialFirst = false;
				} else if (id > SWITCHABLE_PANEL.length - 2) {
					profilePanel.displayPreferences();
				}
			} catch (Exception e) {
				SystemLogger.printException(e);
			}
		}

	}

	/**
	 * Test routine only.
	 * 
	 * @param args
	 *            - command line parameters.
	 */
	public static void main(String[] args) {
		MetalLookAndFeel.setCurrentTheme(new DefaultTheme());

		try {
			UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
		} catch (Exception e) {
			SystemLogger.printException(e);
		}

		JDialog d = new JDialog();
		d.setLayout(new BorderLayout());
		d.add(new HTabPanel(), BorderLayout.CENTER);
		d.setBounds(0, 0, 395, 640);
		d.setModal(true);
		d.setVisible(true);
		d.dispose();
	}
}
