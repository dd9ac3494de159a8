/*
 * Shows newly matched users one at a time as clickable preview buttons, paced by a shared Swing
 * timer. The constructor starts a background thread that restores the alert, sound and period
 * preferences and then creates a static timer whose ticks call actionPerformed on this panel. The
 * first tick builds the popup menu and starts the quick search. Each later tick reads the current
 * search set and adds the next user that has no marker file under the matched directory.
 * setQuickSearch must be called before the first tick, because that tick uses quickSearch.
 */
package garmeto.client.widget.panel;

import garmeto.arch.core.FileConstant;
import garmeto.arch.core.JITComponent;
import garmeto.client.ContactsManager;
import garmeto.client.DataBrowsingManager;
import garmeto.client.GalleryManager;
import garmeto.client.GarmetoClient;
import garmeto.client.InboxManager;
import garmeto.client.PrivacyManager;
import garmeto.client.player.AudioPlayer;
import garmeto.client.widget.HAlertPopupWindow;
import garmeto.client.widget.HPreviewButton;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.dialog.HAppointmentDialog;
import garmeto.client.widget.dialog.HFlowerSelectionDialog;
import garmeto.client.widget.dialog.HPreferenceDialog;
import garmeto.client.widget.dialog.HUploadFileDialog;
import garmeto.util.SystemLogger;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

public class HMatchedPanel extends JPanel implements JITComponent, ActionListener {

	private static final long serialVersionUID = -5406537506303818665L;

	private boolean isInit;
	
	private JPanel gp;
	private JLabel resultBar;
	
	/**
	 * A "#" entry becomes a separator and index 1 becomes the submenu that holds subitem.
	 * MenuAction matches titles at fixed indexes 0, 2, 4, 6, 7, 8 and 9, so reordering this array
	 * changes which action runs.
	 */
	private final String item[] = {
			"Send Message", "Send Other", "Send File", 
			"#", 
			"Request Appointment...", 
			"#", 
			"View Profile", "Add to Contacts...",  "Bookmark User", 		
			"Block User"
	};
	
	private final String subitem[] = {
			"Send Flower"
	};

	private JPopupMenu popup;
	private HPreviewButton selected;
	
	/**
	 * These static fields are shared by every instance. RestoreThread fills them, and the static
	 * setters overwrite them later.
	 */
	private static boolean isPopupAlert;
	private static String audioAlert;
	private static boolean isMute;
	private HQuickSearchPanel quickSearch;
	/**
	 * This stays null until RestoreThread runs. stopUpdate and startUpdate check for null, but
	 * setAlertPeriod needs the timer to exist already.
	 */
	private static Timer matchedTimer;
	
	/**
	 * result is the last search set read, and current is the index of the next entry to examine in
	 * it.
	 */
	private String result[];
	private int current;
	private ProfileDialogListener pdl;

	private static final String matchedDir = FileConstant.HOME_DIR + "matched";
	
	/**
	 * Counts entries passed over because their marker file already existed, so current - skipped
	 * is the number of buttons shown.
	 */
	private int skipped;
	
	private boolean hasSearchThreadStarted;

	public HMatchedPanel() {
		super(new BorderLayout());
		
		gp = new JPanel(new GridLayout(0, 5));
		gp.setBorder(new EmptyBorder(3, 5, 0, 5));
		gp.setOpaque(false);

		resultBar = new JLabel("Sourcing for matches, Please wait...");
		resultBar.setOpaque(false);
		resultBar.setBorder(new EmptyBorder(3, 10, 0, 0));

		// The preferences are restored and the timer is created on this thread, not in the
		// caller's thread.
		new Thread(new RestoreThread(this)).start();
	}
	
	public void actionPerformed(ActionEvent evt) {
		// The first tick only does setup and shows no match. A match can appear from the second
		// tick on.
		if (!hasSearchThreadStarted) {
			initMenu();
			pdl = new ProfileDialogListener();
			quickSearch.startSearchThread(this, false);
			hasSearchThreadStarted = true;
			return;
		}
		
		String last[] = result;
		result = HQuickSearchPanel.getSearchSet();
		// The arrays are compared by reference, so only a newly returned array counts as a new
		// set.
		if (result != last) {
			// a new result set is read from its start; the count goes on
			skipped -= current;
			current = 0;
		}
		if (result == null || result.length <= 0) {
			resultBar.setText("<html>You do not have any match today.</html>");
			return;
		}

		HPreviewButton phpb = null;
		for (; current < result.length; ) {
			// An entry must have at least three colon-separated fields: label, user key and
			// picture. A shorter entry throws here.
			String split[] = result[current++].split(":");
			// A marker file records users that were already shown
			File newPic = new File(matchedDir + File.separator + split[1]);
			if (newPic.exists()) {
				skipped++;
				continue;
			}
			
			// The marker is created before the button is shown. If creation fails, the exception
			// is ignored and no marker exists, so the user can be shown again on a later pass.
			try {
				newPic.getParentFile().mkdirs();
				newPic.createNewFile();
			} catch (IOException e) {	
			}
			String pic = GalleryManager.grabUserImageName(split[1]);
			// A missing or empty gallery image falls back to the default picture.
			if (pic == null || pic.length() <= 0) {
				pic = FileConstant.MISC_DIR + "misc_default.jpg";
			}
			
			phpb = new HPreviewButton(pic, split[0]);
			phpb.setPicture(split[2]);
			phpb.setData(split[1]);
			phpb.setPopup(popup);
			phpb.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			phpb.addActionListener(pdl);

			gp.add(phpb);
			if (!isMute) {
				AudioPlayer.play(null, audioAlert);
			}
			if (isPopupAlert) {
				new HAlertPopupWindow(
					1, 
					split[1],
					HAlertPopupWindow.ALERT_STATUS[2],
					200
				);		
			}
			// For example, current 4 with skipped 1 gives a count of 3.
			int count = current - skipped;
			HTogglePanel.setItemCount(1, count);
			resultBar.setText("<html>You have <b>" + count + "</b> match(es) today.</html>");
			GarmetoClient.setStatusHint(10);

			// Returning here limits each tick to adding one button.
			return;
		}
		// This is reached once every remaining entry has been read, whether shown earlier or
		// skipped because of its marker.
		resultBar.setText("<html>You do not have any more match(es).</html>");
	}
	
	/**
	 * The returned listener forces a reloaded search whose results go to the button grid.
	 */
	public ActionListener getChangeItemListener() {
		return new ChangeItemAction(gp);
	}

	public void init() {
		setOpaque(false);
		setBorder(new EmptyBorder(0, 2, 0, 2));
		setLayout(new BorderLayout());

		JPanel gpHolder = new JPanel(new BorderLayout());
		gpHolder.setOpaque(false);
		// Placing the grid at NORTH of its holder keeps the rows at their preferred height instead
		// of stretching them to fill the scroll pane.
		gpHolder.add(gp, BorderLayout.NORTH);

		HScrollPane sp = new HScrollPane(gpHolder);
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
		sp.setBorder(new EmptyBorder(2, 0, 2, 0));
		add(sp, BorderLayout.CENTER);
		add(resultBar, BorderLayout.NORTH);
		
		isInit = true;
	}
	
	private void initMenu() {
		
		JMenuItem tmp = null;
		JMenu parent = null;
		MenuAction ma = new MenuAction();
		
		if (popup == null) {
			popup = new JPopupMenu("Profile Match Menu");
		}

		// The submenu is created only when index 1 is not "#". The second loop adds the subitems
		// to it and needs it to exist.
		for (int i = 0; i < item.length; i++) {
			if ("#".compareTo(item[i]) == 0) {
				popup.add(new JSeparator());
			} 
			else {
				if (i == 1) {
					parent = new JMenu(item[i]);
					popup.add(parent);
				} 
				else {
					tmp = new JMenuItem(item[i]);
					tmp.addActionListener(ma);
					popup.add(tmp);
				}
			}
		}
		
		for (int i = 0; i < subitem.length; i++) {
			tmp = new JMenuItem(subitem[i]);
			tmp.addActionListener(ma);
			parent.add(tmp);
		}
	}

	public boolean isInit() {
		return isInit;
	}
		
	public void paint(Graphics g) {
		super.paint(g);

		// The column count is the width divided by 54, with a minimum of one. A width of 300 gives
		// 5 columns, and a width under 54 gives 1.
		int h = getWidth();
		gp.setLayout(new GridLayout(0, Math.max(1, h / 54), 2, 2));
	}
	
	public void setQuickSearch(HQuickSearchPanel quickSearch) {
		this.quickSearch = quickSearch ;
	}
	
	public static void setAudioAlert(String audio, boolean isMute) {
		HMatchedPanel.audioAlert = audio;
		HMatchedPanel.isMute = isMute;
	}

	public static void setPopupAlert(boolean isPopup) {
		isPopupAlert = isPopup;
	}
	
	/**
	 * The timer is stopped, given the new delay in milliseconds and then restarted.
	 */
	public static void setAlertPeriod(int time) {
		matchedTimer.stop();
		matchedTimer.setDelay(time);
		matchedTimer.restart();
	}

	public static void stopUpdate() {
		if (matchedTimer != null) {
			matchedTimer.stop();
		}
	}
	
	public static void startUpdate() {
		if (matchedTimer != null && !matchedTimer.isRunning()) {
			matchedTimer.start();
		}
	}
	
	// AUXILLARY CLASSES
	//================================================

	private class MenuAction implements ActionListener {

		/**
		 * The clicked item's text is compared with the menu arrays. The "Send Other" submenu
		 * itself has no action of its own, and any exception is logged rather than thrown.
		 */
		public void actionPerformed(ActionEvent e) {
			String title = (String) ((JMenuItem) e.getSource()).getText();

			// selected is the last preview button that fired an action. It is null until one has.
			if (selected == null) return;
				
			try {  
				if (item[0].compareTo(title) == 0) {
					// Send Message
					InboxManager.sendMessage(
						(String) selected.getData(), 
						null
					);
				} 
				else if (item[2].compareTo(title) == 0) {
					// Send File
					HUploadFileDialog.show(
						null, 
						(String) selected.getData()
					);
				} 
				else if (item[4].compareTo(title) == 0 ) {
					// Request Appointment...
					HAppointmentDialog.show(
						null,
						(String) selected.getData()
					);
				} 
				else if (item[6].compareTo(title) == 0) {
					// View Profile
					DataBrowsingManager.displayProfile(
						gp, 
						(String) selected.getData(), 
						selected.getText()
					);
				} 
				else if (item[7].compareTo(title) == 0) {
					// Add to Contacts...
					ContactsManager.addContact(
						(String) selected.getData(), 
						null, null, true, 
						true, null	
					);
				} 
				else if (item[8].compareTo(title) == 0) {
					// Bookmark User
					ContactsManager.addBookmark(
						null, 
						(String) selected.getData()
					);
				} 
				else if (item[9].compareTo(title) == 0) {
					// Block User
					String data = (String) selected.getData();
					// The local block list and the preference restore flag change only when the
					// block call returns true.
					if (PrivacyManager.blockUser(null, data, false)) {
						PrivacyManager.updateLocalBlockList(data);
						HPreferenceDialog.setRestoreBlockList(true);
					}
				} 
				else if (subitem[0].compareTo(title) == 0) {
					// Send Flower
					HFlowerSelectionDialog.show(
						null, 
						(String) selected.getData()
					);
				}
			}
			catch (Exception ex) {
				SystemLogger.printException(ex);
			}
		}
	}
	
	private class ProfileDialogListener implements ActionListener {

		public void actionPerformed(ActionEvent evt) {
			// selected is assigned before the ID check, so any action event changes the target of
			// the popup menu, even when no profile opens.
			selected = (HPreviewButton) evt.getSource();
			if (evt.getID() != 11 ||
				selected == null) return;
			
			DataBrowsingManager.displayProfile(
					gp, 					 
				(String) selected.getData(),
				selected.getText()
			);
		}	
	}
	
	private class ChangeItemAction implements ActionListener {

		private JComponent jc;
		
		protected ChangeItemAction(JComponent jc) {
			this.jc = jc;
		}
		
		public void actionPerformed(ActionEvent evt) {
			// The search is told to reload first, then restarted with results going to jc.
			quickSearch.setReload(true);
			quickSearch.startSearchThread(jc, false);
		}	
	}
	
	private class RestoreThread implements Runnable {
	
		private ActionListener listener;
		
		
		protected RestoreThread(ActionListener listener) {
			this.listener = listener;
		}

		public void run() {
			// Restores Matched Pop Preference 
			isPopupAlert = HAlertsPreferencePanel.restoreAlertState(HAlertsPreferencePanel.MATCHED_ALERT_FILE);
	
			// Restores Matched Sound Preference
			Object param[] = HSoundsPreferencePanel.restoreAudioState(
				4, FileConstant.AUDIO_DIR +
				File.separator + "matched.state"
			);
			
			// param[0] holds the alert sound and param[1] holds the mute flag as a Boolean.
			audioAlert = (String) param[0];
			isMute = ((Boolean) param[1]).booleanValue();
			// The stored period is in minutes and is converted to milliseconds. For example, 5
			// becomes 300000.
			int interval = HAlertsPreferencePanel.restorePeriodState(
				HAlertsPreferencePanel.MATCHED_PERIOD_FILE
			) * 60 * 1000;
			
			// Building another panel replaces the shared timer, and the new timer's ticks go to
			// that panel.
			matchedTimer = new Timer(interval, listener);
			// The first tick comes after 240000 ms, whatever the restored period. Later ticks use
			// that period.
			matchedTimer.setInitialDelay(240000);
			matchedTimer.start();
		}
	}
}
