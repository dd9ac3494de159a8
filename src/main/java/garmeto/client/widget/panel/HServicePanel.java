/*
 * Builds the signed-in user's main content area: a layered pane holding a skinned header (photo
 * button, name, logo, meter bar, shout box and an optional storage indicator), a body that shows
 * either a start page or the tab panel, a status strip that has an advert above it for non-premium
 * users, and a status icon selector floating on top. The constructor runs init, which reads the
 * user id and premium flag, assembles header and body, then restores state from the tab panel and
 * the meter file. Several fields are static (name, meters, picture, premium flag, gallery
 * directory), so the static getters and restoreMeter reflect the most recently constructed panel.
 * repositionComponents must run after a resize to stretch the header background and keep the
 * status icon at the bottom-left, and saveState writes the meter values to the same file
 * restoreMeter reads.
 */
package garmeto.client.widget.panel;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.PersistentState;
import garmeto.arch.core.Resizable;
import garmeto.arch.metadata.MetaMeter;
import garmeto.client.AppointmentReminder;
import garmeto.client.PeerEventManager;
import garmeto.client.RemoteDataManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HIconSelector;
import garmeto.client.widget.HProgressBar;
import garmeto.client.widget.HShoutBox;
import garmeto.client.widget.factory.SkinBorderFactory;
import garmeto.util.BrowserLauncher;
import garmeto.util.SystemLogger;
import garmeto.web.UploadManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.Timer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The internal content area, which displays user related information and remote data owned by user.
 */
public class HServicePanel extends JPanel implements Resizable, PersistentState {
	private static final long serialVersionUID = 1638334116718351961L;

	/**
	 * Cached gallery directory for the current user id, set in init; updatePicture resolves
	 * picture file names against it.
	 */
	private static String galleryDir;
	private JLayeredPane layeredPane;
	private JComponent content;
	private JLabel statusBar;
	private HIconSelector statusIcon;
	private JLayeredPane headerPane;
	private JButton photo;
	/**
	 * Static so getDisplayName works without an instance; init creates it before initContentBody,
	 * because initLogo styles it and would fail on null.
	 */
	private static JLabel name;
	private JPanel bgHeader;
	private JPanel fgHeader;
	/**
	 * Meter value label and bar, assigned in initHmeter; restoreMeter checks both for null because
	 * it is static and may run before any panel is built.
	 */
	private static JLabel hmeter;
	private static HProgressBar pmeter;
	private HTabPanel tab;
	/**
	 * File name of the current display picture relative to galleryDir; set by restoreState and by
	 * updatePicture once an icon loads, and compared against by GalleryAction.
	 */
	private static String picture;
	private static final String meterFile = FileConstant.STATE_DIR + File.separator + "meter.xml";
	/**
	 * Fetched once in init; chooses advert versus plain status strip and whether the name label
	 * gets the premium icon.
	 */
	private static boolean isPremiumUser;
	/**
	 * Only the existence of this file is checked: if present, init shows the tabs at once instead
	 * of the start page.
	 */
	private static final String startState = FileConstant.STATE_DIR + File.separator + "start.state";
	/**
	 * If this file exists, initShoutBox leaves the storage indicator out; showMemoryIndicator can
	 * add it later.
	 */
	private static final String memoryState = FileConstant.STATE_DIR + File.separator + "memory.state";
	private StartPanel startPage;
	private JPanel memp;
	private JButton memory;
	/**
	 * True while the storage popup is showing; flipped on every click by StorageCapacityAction and
	 * reset by MemoryTimerAction when the popup times out.
	 */
	private boolean isAlt;

	public HServicePanel() {
		init();
	}

	/**
	 * Lazily creates the button once, so repeated calls from showMemoryIndicator reuse it instead
	 * of attaching the listeners again.
	 */
	private void createMemoryIndicator() {
		if (memory == null) {
			memory = new JButton(ResourceLocater.getImageIcon(FileConstant.ICON_DIR + "icon_memory.png"));
			memory.setContentAreaFilled(false);
			memory.setFocusPainted(false);
			memory.setBorder(new EmptyBorder(1, 1, 1, 1));
			memory.setToolTipText("Check storage capacity on server");
			memory.addActionListener(new StorageCapacityAction());
			memory.addMouseListener(new HighlightAction());
		}
	}

	@Override
	public String getPersistentFile() {
		// The panel has no file of its own; the meter file is written and read separately by
		// saveState and restoreMeter.
		return null;
	}

	public String getStatusText() {
		if (statusBar != null) { return statusBar.getText(); }
		return "";
	}

	public static String getPicture() {
		return picture;
	}

	public static String getDisplayName() {
		if (name != null) { return name.getText(); }
		return null;
	}

	public HTabPanel getTab() {
		return tab;
	}

	/**
	 * Builds a row of caption, a 90x6 bar with range 0 to 100 and value 1, and the numeric value
	 * label, with trailing glue keeping them left; restoreMeter later replaces the range and
	 * value.
	 */
	private JComponent initHmeter() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setOpaque(false);
		panel.setBorder(new EmptyBorder(5, 0, 0, 5));

		JLabel label = new JLabel("Hiitchometer");
		label.setBorder(new EmptyBorder(0, 0, 0, 5));
		label.setOpaque(false);
		label.setForeground(Color.white);
		label.setVerticalAlignment(JLabel.BOTTOM);

		panel.add(label);

		pmeter = new HProgressBar(0, 100);
		// Identical preferred, minimum and maximum sizes stop BoxLayout from stretching or
		// shrinking the bar.
		Dimension dimension = new Dimension(90, 6);
		pmeter.setPreferredSize(dimension);
		pmeter.setMinimumSize(dimension);
		pmeter.setMaximumSize(dimension);
		pmeter.setValue(1);
		panel.add(pmeter);

		hmeter = new JLabel("1");
		hmeter.setBorder(new EmptyBorder(0, 5, 0, 20));
		hmeter.setOpaque(false);
		hmeter.setForeground(Color.white);
		hmeter.setFont(new Font("Tahoma", Font.PLAIN, 9));
		hmeter.setVerticalAlignment(JLabel.BOTTOM);
		panel.add(hmeter);

		panel.add(Box.createHorizontalGlue());

		return panel;
	}

	/**
	 * Puts the name on the left and the logo on the right; the caller adds the meter row to the
	 * free SOUTH slot.
	 */
	private JPanel initLogo() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);

		name.setVerticalAlignment(JLabel.BOTTOM);
		name.setOpaque(false);
		name.setForeground(Color.white);
		name.setFont(DefaultTheme.DEFAULT_BOLD_MEDIUM_FONT);

		panel.add(name, BorderLayout.WEST);

		JLabel label = new JLabel(ResourceLocater.getImageIcon(FileConstant.MAIN_DIR + "main_logo.png"));
		label.setOpaque(false);
		panel.add(label, BorderLayout.EAST);
		panel.setBounds(0, 0, 148, 95);
		panel.setBorder(new EmptyBorder(10, 10, 0, 0));

		Dimension pref = name.getPreferredSize();
		// Width is fixed at 150 while keeping the natural height; repositionComponents later
		// recomputes it from the pane width.
		name.setPreferredSize(new Dimension(150, pref.height));

		return panel;
	}

	/**
	 * Keeps the wrapper in memp so showMemoryIndicator can add or remove the storage button to its
	 * EAST side after construction.
	 */
	private JPanel initShoutBox() {
		HShoutBox box = new HShoutBox();
		box.setBorder(new EmptyBorder(3, 7, 0, 5));

		File file = new File(memoryState);
		memp = new JPanel(new BorderLayout());
		memp.setOpaque(false);
		memp.add(box, BorderLayout.CENTER);
		memp.setBorder(new EmptyBorder(5, 0, 11, 0));

		if (!file.exists()) {
			createMemoryIndicator();
			memp.add(memory, BorderLayout.EAST);
		}

		return memp;
	}

	/**
	 * Two layers share the pane: a skinned background with hand-set bounds and a transparent
	 * foreground with the photo on the west and logo, meter and shout box in the centre.
	 */
	private JLayeredPane initContentHeader() {
		final String[] headerImages = {
			FileConstant.MAIN_DIR + "main_header_left.png",
			FileConstant.MAIN_DIR + "main_header_center.png",
			FileConstant.MAIN_DIR + "main_header_right.png"
		};
		JLayeredPane pane = new JLayeredPane();
		pane.setLayout(new BorderLayout());

		// background
		Dimension dimension = new Dimension(60, 95);
		bgHeader = SkinBorderFactory.createHorizontalBorder(headerImages[0], headerImages[1], headerImages[2], dimension);
		bgHeader.setOpaque(false);
		bgHeader.setBounds(0, 0, 148, 95);
		// Index 0 places each new child at the front of its layer, so fgHeader, added later,
		// paints over bgHeader.
		pane.add(bgHeader, 0);

		// contents
		fgHeader = new JPanel(new BorderLayout());
		fgHeader.setOpaque(false);

		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		initPhoto();
		panel.add(Box.createVerticalGlue());
		panel.add(photo);
		panel.add(Box.createVerticalGlue());

		fgHeader.add(panel, BorderLayout.WEST);

		panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);

		JPanel logo = initLogo();
		logo.add(initHmeter(), BorderLayout.SOUTH);
		panel.add(logo, BorderLayout.NORTH);
		panel.add(initShoutBox(), BorderLayout.CENTER);

		fgHeader.add(panel, BorderLayout.CENTER);
		fgHeader.setBorder(new EmptyBorder(0, 10, 0, 10));
		pane.add(fgHeader, 0);

		// Preferred size matches the 95 px background height so the header does not collapse.
		pane.setPreferredSize(new Dimension(148, 95));

		return pane;
	}

	/**
	 * A 50x50 button with the default thumbnail; clicking opens the gallery editor, and
	 * updatePicture later swaps in an icon scaled to the same size.
	 */
	private void initPhoto() {
		photo = new JButton(ResourceLocater.getImageIcon(FileConstant.MISC_DIR + "misc_default_thumb.jpg"));
		photo.setBorder(new LineBorder(Color.white, 1));
		photo.setContentAreaFilled(false);
		photo.setOpaque(false);
		photo.addActionListener(new GalleryEditorAction());
		photo.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		photo.setToolTipText("Change my display picture");
		photo.setPreferredSize(new Dimension(50, 50));
	}

	/**
	 * Requires statusBar to exist already, since it is placed into the status strip here; init
	 * creates it first and adds the tab or start page to CENTER afterwards.
	 */
	private JComponent initContentBody() {
		final String[] dividerImages = {
			FileConstant.MAIN_DIR + "main_divider_left.png",
			FileConstant.MAIN_DIR + "main_divider_center.png",
			FileConstant.MAIN_DIR + "main_divider_right.png"
		};
		final String[] statusImages = {
			FileConstant.BG_DIR + "bg_status_left.png",
			FileConstant.BG_DIR + "bg_status_center.png",
			FileConstant.BG_DIR + "bg_status_right.png"
		};
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		headerPane = initContentHeader();

		// add divider panel
		Dimension dimension = new Dimension(22, 6);
		JComponent component = SkinBorderFactory.createHorizontalBorder(dividerImages[0], dividerImages[1], dividerImages[2], dimension);
		component.setOpaque(false);

		JPanel div = new JPanel(new BorderLayout());
		div.setOpaque(false);
		div.add(headerPane, BorderLayout.NORTH);
		div.add(component, BorderLayout.SOUTH);

		panel.add(div, BorderLayout.NORTH);

		// add status panel
		dimension = new Dimension(20, 26);
		component = SkinBorderFactory.createHorizontalBorder(statusImages[0], statusImages[1], statusImages[2], dimension);
		component.setOpaque(false);

		// The status label goes into the factory component's child at index 1, which this cast
		// requires to be a JPanel.
		JPanel status = (JPanel) component.getComponent(1);
		status.setLayout(new BorderLayout());
		status.add(statusBar, BorderLayout.CENTER);

		// Non-premium users get the advert stacked above the status strip; premium users get the
		// strip alone with a one-pixel top gap.
		if (!isPremiumUser()) {
			JPanel inner = new JPanel(new BorderLayout());
			inner.setOpaque(false);
			inner.add(initAdvert(), BorderLayout.NORTH);
			inner.add(component, BorderLayout.SOUTH);
			panel.add(inner, BorderLayout.SOUTH);
		} else {
			component.setBorder(new EmptyBorder(1, 0, 0, 0));
			panel.add(component, BorderLayout.SOUTH);
		}

		Rectangle bounds = this.getBounds();
		panel.setBounds(0, 0, bounds.width, bounds.height);

		return panel;
	}

	/**
	 * Places the selector 5 px from the left and 26 px above the bottom, in front of the layered
	 * pane; repositionComponents recomputes this with a fixed 48x26 size.
	 */
	private void initStatusSwitcher() {
		statusIcon = new HIconSelector();
		statusIcon.setOpaque(false);
		Rectangle bounds = this.getBounds();
		statusIcon.setBounds(5, bounds.height - 26, statusIcon.getPreferredWidth(), statusIcon.getPreferredHeight());
		layeredPane.add(statusIcon, 0);
		layeredPane.moveToFront(statusIcon);
	}

	private JComponent initAdvert() {
		JButton button = new JButton(ResourceLocater.getImageIcon(FileConstant.MISC_DIR + "misc_banner.gif"));
		button.setHorizontalAlignment(JButton.LEFT);
		button.setBackground(Color.white);
		button.setFocusPainted(false);
		button.setBorder(new CompoundBorder(new LineBorder(DefaultTheme.GREY_LINE_BORDER_THEME, 1), new EmptyBorder(3, 30, 3, 1)));
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		button.addActionListener(new ActionListener() {
			// One launcher per button; the URL is set on each click before the event is delegated
			// to it.
			private BrowserLauncher blr = new BrowserLauncher();

			public void actionPerformed(ActionEvent event) {
				blr.setURL("http://www.sample-site.example");
				blr.actionPerformed(event);
			}
		});

		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		panel.add(button, BorderLayout.CENTER);
		panel.setBorder(new EmptyBorder(1, 0, 1, 0));

		return panel;
	}

	private void init() {
		// Order matters: the gallery path and premium flag come first, statusBar and name must
		// exist before initContentBody, and restoreState runs last because it needs tab, pmeter
		// and photo.
		galleryDir = FileConstant.CACHE_DIR + File.separator + HLoginPanel.getUID() + File.separator + "gallery";
		isPremiumUser = RemoteDataManager.isPremiumUser(HLoginPanel.getUID());

		setBackground(DefaultTheme.GREY_THEME);
		layeredPane = new JLayeredPane();
		layeredPane.setLayout(new BorderLayout());

		statusBar = new JLabel("Online");
		statusBar.setForeground(Color.black);
		statusBar.setOpaque(false);

		setLayout(new BorderLayout());

		name = new JLabel(HLoginPanel.getUID()); // set UID as default name

		tab = new HTabPanel();
		tab.setBounds(0, 0, 100, 195);
		tab.setOpaque(false);
		tab.setBackground(Color.white);

		content = initContentBody();
		initStatusSwitcher();

		layeredPane.add(content, 0);
		add(layeredPane, BorderLayout.CENTER);

		// The start page stays until the start state file exists; switchToTabs replaces it with
		// the tabs.
		if (new File(startState).exists()) { content.add(tab, BorderLayout.CENTER); }
		else {
			startPage = new StartPanel(this);
			content.add(startPage, BorderLayout.CENTER);
		}

		tab.addGalleryListener(new GalleryAction()); // add gallery listener
		tab.addDisplayListener(new DisplayChangedAction()); // add display listener

		// Failures while restoring are logged so construction still completes and the panel stays
		// usable.
		try {
			restoreState(); // restore state
		} catch (Exception e) {
			SystemLogger.printException(e);
		}

		// intialize reminder
		new AppointmentReminder(HAlertsPreferencePanel.restoreReminderState());
	}

	public static boolean isPremiumUser() {
		return isPremiumUser;
	}

	/**
	 * This component can be resized.
	 */
	public boolean isResizable() {
		return true;
	}

	/**
	 * Load client-side Hiitchometer setting.
	 */
	public static void restoreMeter() {
		// Nothing happens when the file is missing or empty.
		File file = new File(meterFile);
		if (file.exists() && file.length() > 0) {
			MetaMeter meter = new MetaMeter(file);

			int imax = 100000;
			int imin = 0;
			int meval = 0;
			try {
				// Parse order is value, maximum, minimum, so a failure keeps whatever parsed
				// before it: value "42" with maximum "x" leaves meval 42, imax 100000, imin 0, and
				// the bar pulses over 0 to 100000.
				meval = Integer.parseInt(meter.getValue());
				imax = Integer.parseInt(meter.getMaximum());
				imin = Integer.parseInt(meter.getMinimum());
				if (pmeter != null) {
					pmeter.setMinimum(imin);
					pmeter.setMaximum(imax);
					pmeter.setValue(meval);
					pmeter.revalidate();
					pmeter.repaint();
				}
			} catch (Exception e) {
				if (pmeter != null) {
					pmeter.setIndeterminate(true); // turn pulsing on when meter values cannot be read
					pmeter.setMinimum(imin);
					pmeter.setMaximum(imax);
					pmeter.revalidate();
					pmeter.repaint();
				}
			}

			// Runs in both outcomes, showing the last parsed value or 0.
			if (hmeter != null) {
				hmeter.setText("" + meval);
				hmeter.revalidate();
				hmeter.repaint();
			}
		}
	}

	/**
	 * Restore this panel to its previous state.
	 */
	public void restoreState() throws Exception {
		// The tab is restored first because the profile picture name comes from it; the picture is
		// then shown without uploading.
		tab.restoreState();
		restoreMeter(); // restore hiitchometer settings
		picture = tab.getProfilePicture();

		// show display picture for user
		updatePicture(picture, false);
	}

	/**
	 * Reposition components relative to the current frame size.
	 */
	public void repositionComponents() {
		// For a 400 px wide pane the name gets 400 - 90 - 50 = 260 px, and the background is
		// stretched to the full width at 95 px high.
		Rectangle bounds = layeredPane.getBounds();
		statusIcon.setBounds(5, bounds.height - 26, 48, 26); // reposition
		bgHeader.setBounds(0, 0, bounds.width, 95);
		bgHeader.revalidate();
		bgHeader.repaint();

		// resize name
		Dimension pref = name.getPreferredSize();
		name.setPreferredSize(new Dimension(bounds.width - 90 - 50, pref.height));
		// rearrange
		headerPane.moveToBack(bgHeader);
		headerPane.moveToFront(fgHeader);
		layeredPane.moveToFront(statusIcon); // always on top when applicable

		fgHeader.revalidate();
		fgHeader.repaint();

		if (tab != null) { tab.repositionComponents(); } // reposition components
		revalidate();
		repaint();
	}

	/**
	 * Turn the memory indicator on or off.
	 * 
	 * @param show
	 *            true if on, false otherwise
	 */
	public void showMemoryIndicator(boolean show) {
		if (show) {
			createMemoryIndicator();

			// Adds the button only when it is not already inside memp, so repeated calls do not
			// stack it.
			if (!memp.isAncestorOf(memory)) {
				memp.add(memory, BorderLayout.EAST);
				memp.revalidate();
			}
		} else if (memp.isAncestorOf(memory)) {
			memp.remove(memory);
			memp.revalidate();
		}
	}

	/**
	 * Set the current status (override default).
	 * 
	 * @param text
	 *            current status message
	 */
	public void setStatusText(String text) {
		// A null text is ignored and leaves the previous status.
		if (text != null) {
			statusBar.setText(text);
			statusBar.revalidate();
		}
	}

	/**
	 * This method has no effect.
	 */
	public void setResizable(boolean resizable) {
	}

	/**
	 * Save the current Hiitchometer and other settings to disk.
	 */
	public void saveState() throws Exception {
		// The tab saves first; then min, max and value are written as decimal strings to the file
		// restoreMeter reads, which requires initHmeter to have run.
		tab.saveState();
		String minimum = pmeter.getMinimum() + "";
		String maximum = pmeter.getMaximum() + "";
		String value = pmeter.getValue() + "";

		if (minimum != null && minimum.length() > 0 && maximum != null && maximum.length() > 0 && value != null
		    && value.length() > 0) {
			File file = new File(meterFile);
			MetaMeter meter = new MetaMeter();
			meter.setMaximum(maximum);
			meter.setMinimum(minimum);
			meter.setValue(value);
			meter.save(file);
		}
	}

	/**
	 * Show Garmeto tabs.
	 */
	public void switchToTabs() {
		// Removes the start page if shown, adds the tab only once and selects its saved index,
		// then relays out the whole panel.
		if (startPage != null && content.isAncestorOf(startPage)) { content.remove(startPage); }
		if (!content.isAncestorOf(tab)) {
			content.add(tab, BorderLayout.CENTER);
			tab.setSelectedIndex(HTabPanel.getTabState());
		}

		content.revalidate();
		content.repaint();
		repositionComponents();
		revalidate();
		repaint();
	}

	/**
	 * Update this panel with updated display info.
	 */
	public void updateDisplayInfo() {
		String display = null;
		// A null display name from the tab keeps the current text; the premium icon is set again
		// on each call.
		if (tab != null) { display = tab.getDisplayName(); }

		if (name != null) {
			if (display != null) { name.setText(display); }
			if (isPremiumUser) {
				String premium = FileConstant.THEME_DIR + FileConstant.ICON_THEME_DIR + "icon_premium.png";
				name.setIcon(ResourceLocater.getImageIcon(premium));
			}
			name.revalidate();
			name.repaint();
		}
	}

	/**
	 * Update the default display picture to the specified picture.
	 */
	public void updatePicture(String picture, boolean upload) {
		// Null or empty names are ignored; the stored picture changes only when the icon loads.
		if (picture == null || picture.length() <= 0) { return; }
		String path = HServicePanel.galleryDir + File.separator + picture;
		ImageIcon icon = ResourceLocater.getImageIcon(path);

		if (icon != null) {
			final int side = 50;
			if (icon.getIconWidth() != side || icon.getIconHeight() != side) {
				// Any other size is scaled to exactly 50x50, so a 200x150 image loses its aspect
				// ratio.
				icon = new ImageIcon(icon.getImage().getScaledInstance(side, side, Image.SCALE_SMOOTH));
			}
			photo.setIcon(icon);
			photo.revalidate();
			photo.repaint();
			HServicePanel.picture = picture;

			// Uploads the gallery file only when the caller asks for it.
			if (upload) { UploadManager.updateWebFile(path); } // upload to server, if applicable
		}
	}

	/**
	 * Update state to persistent store.
	 */
	public void updatePersistentState() {
		tab.updatePersistentState();
	}

	// listener for display info changes
	private class DisplayChangedAction implements ChangeListener {
		/**
		 * Refreshes the name label, then passes event code 10 to PeerEventManager.
		 */
		public void stateChanged(ChangeEvent event) {
			updateDisplayInfo();
			PeerEventManager.notifyEvent(10);
		}
	}

	// action listener for 'selected gallery display picture'
	private class GalleryAction implements ActionListener {
		/**
		 * Bundled stock pictures: selecting one is shown locally but never uploaded.
		 */
		final String[] suffixes = {
			File.separator + "misc_default.jpg",
			File.separator + "misc_female_pict.jpg",
			File.separator + "misc_male_pict.jpg"
		};

		public void actionPerformed(ActionEvent event) {
			// The event source must be the chosen picture path as a String; nothing happens when
			// no picture is recorded yet or the choice equals the current one.
			String source = (String) event.getSource();
			if (picture != null && source != null && picture.compareTo(source) != 0) {
				for (int i = 0; i < suffixes.length; i++) {
					// show but not to update these pictures
					if (source.endsWith(suffixes[i])) {
						updatePicture(source, false);
						return;
					}
				}

				updatePicture(source, true);
			}
		}
	}

	// update picture
	private class GalleryEditorAction implements ActionListener {
		public void actionPerformed(ActionEvent event) {
			HTabPanel.activateGalleryEditor();
		}
	}

	/**
	 * Hides the popup when the timer fires and clears isAlt so the next click shows it again.
	 */
	private class MemoryTimerAction implements ActionListener {
		private JWindow win;

		protected MemoryTimerAction(JWindow win) {
			this.win = win;
		}

		public void actionPerformed(ActionEvent event) {
			win.setVisible(false);
			isAlt = false;
		}
	}

	private class StorageCapacityAction implements ActionListener {
		private JWindow win;
		private JLabel label;
		private Timer timer;

		/**
		 * First click shows the capacity popup and second hides it; the window, label and 7000 ms
		 * single-shot timer are built once, and capacity is fetched on every show.
		 */
		public void actionPerformed(ActionEvent event) {
			if (!isAlt) {
				String capacity = " " + RemoteDataManager.getStorageCapacity() + " ";
				if (win == null) {
					label = new JLabel(capacity);
					label.setOpaque(false);
					label.setBorder(new LineBorder(Color.black, 1));

					win = new JWindow();
					win.setAlwaysOnTop(true);
					Container container = win.getContentPane();
					container.setLayout(new BorderLayout());
					container.add(label, BorderLayout.CENTER);
					win.setBackground(new Color(0xff, 0xff, 0xe1));

					timer = new Timer(7000, new MemoryTimerAction(win));
					timer.setRepeats(false);
				} else {
					label.setText(capacity);
				}

				win.pack();
				win.setLocationRelativeTo(memory);
				// Centred on the button, then shifted left by half the label width minus 10 and up
				// by its height plus 5: a 120x20 label moves 50 px left and 25 px up.
				win.setLocation(win.getX() - ((label.getWidth() / 2) - 10), win.getY() - label.getHeight() - 5);
				win.setVisible(true);
				timer.start();
			} else {
				win.setVisible(false);
				timer.stop();
			}
			isAlt = !isAlt;
		}
	}

	// mouse listener highlighting the memory indicator
	private class HighlightAction extends MouseAdapter {
		/**
		 * The highlight line and the empty border are both one pixel wide, so hovering does not
		 * shift the icon.
		 */
		private LineBorder highlightBorder = new LineBorder(new Color(199, 18, 19), 1);
		private EmptyBorder emptyBorder = new EmptyBorder(1, 1, 1, 1);

		public void mouseEntered(final MouseEvent event) {
			memory.setOpaque(true);
			memory.setBackground(DefaultTheme.LIGHT_PINK_THEME);
			memory.setBorder(highlightBorder);
		}

		/**
		 * Makes the button transparent again; the pink background stays set but is not painted
		 * while not opaque.
		 */
		public void mouseExited(MouseEvent event) {
			memory.setOpaque(false);
			memory.setBorder(emptyBorder);
		}
	}
}
