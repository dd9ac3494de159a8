/*
 * Shows a browsed user's profile summary inside a viewer dialog: a photo, a meter bar, a shout
 * message, a row of recently browsed user links, eight action toggle buttons and a detail panel
 * that can be expanded. browseUser cancels any earlier lookup and starts a low-priority
 * InfoThread. That thread fetches data through the manager classes and pushes the results into the
 * components, queuing most Swing updates onto the event thread. The viewer dialog must be supplied
 * with setProfileViewerDialog before links, actions or the detail panel are used. Link labels and
 * the detail panel show whatever name setName last stored.
 */
package garmeto.client.widget.panel;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.metadata.MetaMeter;
import garmeto.client.ContactsManager;
import garmeto.client.DataBrowsingManager;
import garmeto.client.GalleryManager;
import garmeto.client.InboxManager;
import garmeto.client.PrivacyManager;
import garmeto.client.widget.HIconSelector;
import garmeto.client.widget.HProgressBar;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.HToggleButton;
import garmeto.client.widget.dialog.HAppointmentDialog;
import garmeto.client.widget.dialog.HBrowseViewerDialog;
import garmeto.client.widget.dialog.HFlowerSelectionDialog;
import garmeto.client.widget.dialog.HPreferenceDialog;
import garmeto.client.widget.dialog.HUploadFileDialog;
import garmeto.client.widget.dialog.SelectContactDialog;
import garmeto.client.widget.factory.SkinBorderFactory;
import garmeto.util.SystemLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class HBrowseViewerPanel extends JPanel {

	private static final long serialVersionUID = -702618112883767990L;

	private HPhotoFrame photoFrame;
	private JLabel hmeter;
	private HProgressBar pmeter;
	/**
	 * Written by the background thread in addLink and read by getStatus; it stays null until the
	 * first lookup reaches that step.
	 */
	private String status;
	private JLabel shout;
	private String name;
	/**
	 * Recent links in the order they were added, oldest first, trimmed to three by addLink. Both
	 * the background thread and the event thread use it, so every access synchronizes on the
	 * vector itself.
	 */
	private Vector<ButtonIdMap> uidMap;
	private JPanel linkPanel;
	private HBrowseViewerDialog viewerDialog;
	/**
	 * Cleared only while PreviousLinkAction reopens the dialog for a history link; while it is
	 * false, addLink updates the shout but leaves the link row alone.
	 */
	private boolean isUpdateLink = true;
	private HDetailBrowsePanel browsePanel;
	private String uid;
	private HToggleButton[] toggleButtons;
	private Font sharedFont;
	private JLabel updateLabel;
	private final String miscPic = FileConstant.MISC_DIR + "misc_default.jpg";
	/**
	 * The lookup started by the last browseUser call, kept so the next call can cancel it.
	 */
	private InfoThread prevThd;
	private JButton flipButton;
	/**
	 * True while the detail panel is attached below the summary; only FlipAction toggles it.
	 */
	private boolean isFlip;
	/**
	 * Dialog size captured when the detail panel is first created; every collapse returns to it
	 * and every expansion adds the detail panel's height to it.
	 */
	private Dimension originalSize;
	
	public HBrowseViewerPanel() {
		// All components and uidMap are built in the queued init, so they stay null until the
		// event thread runs it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				init();
			}
		});
	}
	 
	/**
	 * Adds the link.
	 * 
	 * @param u the uid
	 */
	private void addLink(final String u) {
		
		// Ids shorter than six characters are ignored, so nothing is fetched or shown for them.
		if (null == u || u.length() < 6)
			return;
		
		String shout = DataBrowsingManager.downloadShoutMessage(u);
		
		if (shout != null && shout.length() > 0) {
			// A shout equal to this prompt text is treated as having no shout at all.
			if ("Enter a message for others to see".compareTo(shout) == 0)
				this.shout.setText("");
			else
				this.shout.setText(shout);
		} else
			this.shout.setText("");
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				HBrowseViewerPanel.this.shout.revalidate();
				HBrowseViewerPanel.this.shout.repaint();
			}
		});
		
		if (isUpdateLink) {
			boolean needAdd = true;
			Object[] vector = null;
			
			// Copying to an array under the lock lets the search run without holding the lock
			// while the event thread adds buttons.
			synchronized (uidMap) {
				vector = uidMap.toArray();
			}
			
			/*
			 * Search the internal vector to see if parameter uid exists.
			 */
			if (vector != null && vector.length > 0)
				for (int j = 0; j < vector.length; j++) {
					final ButtonIdMap map = (ButtonIdMap) vector[j]; 
					// A user who is already in the row is not added again; their button is
					// relabelled with the current name instead.
					if (map.uid.compareTo(u) == 0) {
						needAdd = false;
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								
								map.button.setText("<html><font size=\"2\" face=\"Tahoma\">" +
										"&#8226 <a text=#000000 href=\"file://localhost\">" + 
										escapeHtml(name) + "</a></font></html>");
								map.button.revalidate();
								map.button.repaint();
							}
						});
						break;
					}
				}
			
			/*
			 * Uid does not exists in internal vector, add it now.
			 */
			if (needAdd) {
				final ButtonIdMap temp;
				synchronized (uidMap) {
					// Drop the oldest link once three are shown
					if (uidMap.size() > 2) {
						temp = uidMap.remove(0);
					} else
						temp = null;
				}
				
				// Example: the row holds A, B and C, and D is browsed. Size 3 is greater than 2,
				// so A is removed here, then A's button is dropped and D's is added, leaving B, C,
				// D. The add to uidMap happens later inside createLinkButton.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (temp != null && temp.button != null)
							linkPanel.remove(temp.button);
						linkPanel.add(createLinkButton(u));
						linkPanel.revalidate();
					}
				});
			}
		}
		
		// Fetched last, so getStatus keeps returning the previous user's status until this line
		// runs.
		status = DataBrowsingManager.getUserStatus(u);
	}

	/**
	 * Browse user.
	 * 
	 * @param u the uid
	 */
	public void browseUser(String u) {
		
		if (null == u || u.length() < 6)
			return;
		
		uid = u;
		
		// Stopping only sets a flag that the old thread checks between steps, so a step already
		// running still finishes.
		if (prevThd != null)
			prevThd.stop();
		
		prevThd = new InfoThread(u);
		Thread t = new Thread(prevThd);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * Clears the data of the detail panel.
	 */
	public void clearData() {
		browsePanel.clearData();
	}

	/**
	 * Creates the link for destination uid.
	 * 
	 * @param uid the uid
	 * 
	 * @return a link button
	 */
	private JButton createLinkButton(String uid) {
		JButton b = new JButton("<html><font size=\"2\" face=\"Tahoma\">&#8226 " +
				"<a text=#000000 href=\"file://localhost\">" + escapeHtml(name) + "</a></font></html>");
		b.setContentAreaFilled(false);
		b.setOpaque(false);
		b.setFocusPainted(false);
		b.setBorder(new EmptyBorder(0, 0, 0, 0));
		b.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		
		ButtonIdMap map = new ButtonIdMap();
		map.button = b;
		map.uid = uid;
		
		// The map is registered here on the event thread, after addLink has already trimmed the
		// vector.
		synchronized(uidMap) {
			this.uidMap.add(map);
		}
		
		// The listener captures the name as it is at creation time, so later setName calls do not
		// change which name this link reopens with.
		b.addActionListener(new PreviousLinkAction(uid, name));
		
		return b;
	}

	/**
	 * Gets the status.
	 * 
	 * @return the status
	 */
	public String getStatus() {
		// An empty or missing status falls back to the last entry of ONLINE_STATE.
		if (status == null || status.length() <= 0)
			return HIconSelector.ONLINE_STATE[HIconSelector.ONLINE_STATE.length - 1];
		else
			return status;
	}

	/**
	 * Initialize GUI components.
	 */
	private void init() {
		
		sharedFont = new Font("Tahoma", 0, 9);
		uidMap = new Vector<ButtonIdMap>();
		this.setLayout(new BorderLayout());
		
		JPanel info_shout = new JPanel(new BorderLayout());
		info_shout.setOpaque(false);
		info_shout.add(initDisplayInfo(), BorderLayout.NORTH);
		info_shout.add(initDisplayShout(), BorderLayout.CENTER);
		
		updateLabel = new JLabel("Updating...");
		updateLabel.setOpaque(false);
		updateLabel.setFont(sharedFont);
		updateLabel.setHorizontalAlignment(JLabel.RIGHT);
		updateLabel.setBorder(new EmptyBorder(5, 0, 5, 8));
		info_shout.add(updateLabel, BorderLayout.SOUTH);
		
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		p.add(info_shout, BorderLayout.CENTER);
		p.add(initButtons(), BorderLayout.SOUTH);
		p.add(initDisplayFrame(), BorderLayout.WEST);
		p.setBorder(new EmptyBorder(0, 2, 2, 7));
		this.add(p, BorderLayout.NORTH);
	}
	
	/**
	 * Initialize flip button.
	 */
	private JButton initFlipButton() {
		flipButton = new JButton(
				ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_up_close.png"));
		flipButton.setContentAreaFilled(false);
		flipButton.setBorder(new EmptyBorder(2, 13, 2, 0));
		flipButton.setFocusPainted(false);
		flipButton.setRolloverEnabled(true);
		flipButton.setRolloverIcon(
				ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_up_close_on.png"));
		flipButton.addActionListener(new FlipAction(flipButton));
		return flipButton;
	}

	/**
	 * Initializes the icon buttons.
	 * 
	 * @return the component
	 */
	private JComponent initButtons() {
		// The icons and toolTips arrays are parallel, and their order fixes the indices that
		// ButtonAction compares against.
		final String[] icons = { "icon_chat.png", "icon_sendflower.png", "icon_sendfile.png",
				"icon_fixdate.png", "icon_addcontact.png", "icon_bookmark.png", "icon_block.png",
				"icon_chgdisplay.png" };
		final String[] toolTips = { "Send message/chat with user", "Send gift(s) to user",
				"Send file(s) to user", "Fix a date with user", 
				"Add user to my contact list", "Add user to my bookmark", "Block this user",
				"Refer this user" };
		JPanel p = new JPanel();
		p.setBorder(new EmptyBorder(3, 0, 0, 0));
		p.setOpaque(false);
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.add(Box.createHorizontalGlue());
		// The group keeps at most one toggle selected, and ButtonAction reacts only to the
		// selected one.
		ButtonGroup g = new ButtonGroup();
		toggleButtons = new HToggleButton[icons.length];
		ButtonAction action = new ButtonAction();
		for (int i = 0; i < icons.length; i++) {
			toggleButtons[i] = new HToggleButton(
					ResourceLocater.getImageIcon(FileConstant.ICON_DIR + icons[i]));
			g.add(toggleButtons[i]);
			p.add(toggleButtons[i]);
			toggleButtons[i].setToolTipText(toolTips[i]);
			toggleButtons[i].setRolloverEnabled(true);
			toggleButtons[i].addActionListener(action);
		}
		p.add(initFlipButton());
		return p;
	}
	
	/**
	 * Initializes the hiitchometer.
	 * 
	 * @return the hiitchometer component
	 */
	private JComponent initHmeter() {
		
		JPanel p = new JPanel();
		p.setBorder(new EmptyBorder(3, 0, 0, 5));
		p.setOpaque(false);
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		
		JLabel label = new JLabel("Hiitchometer");
		label.setBorder(new EmptyBorder(0, 0, 0, 5));
		label.setOpaque(false);
		label.setVerticalAlignment(JLabel.BOTTOM);
		Font f = label.getFont();
		label.setFont(new Font(f.getFontName(), Font.BOLD, f.getSize()));
		p.add(label);
		
		// Starts on a 0 to 100 scale showing 1; restoreMeter replaces the bounds and value once a
		// meter file is read.
		pmeter = new HProgressBar(0, 100);
		Dimension d = new Dimension(90, 6);
		pmeter.setPreferredSize(d);
		pmeter.setMinimumSize(d);
		pmeter.setMaximumSize(d);
		pmeter.setValue(1);
		pmeter.setTopBorderColor(new Color(185, 185, 185));
		pmeter.setBottomBorderColor(Color.white);
		p.add(pmeter);
		
		hmeter = new JLabel("1");
		hmeter.setBorder(new EmptyBorder(0, 5, 0, 20));
		hmeter.setOpaque(false);
		hmeter.setFont(sharedFont);
		hmeter.setVerticalAlignment(JLabel.BOTTOM);
		p.add(hmeter);
		
		p.add(Box.createHorizontalGlue());
		
		return p;
	}
	
	/**
	 * Initializes the uid display.
	 * 
	 * @return the uid display component
	 */
	private JComponent initDisplayInfo() {
		
		JPanel p1 = new JPanel(new BorderLayout());
		p1.setOpaque(false);
		
		linkPanel = new JPanel();
		linkPanel.setOpaque(false);
		linkPanel.setLayout(new BoxLayout(linkPanel, BoxLayout.X_AXIS));
		
		JPanel p3 = new JPanel(new BorderLayout());
		p3.setOpaque(false);
		p3.add(linkPanel, BorderLayout.WEST);
		
		p1.add(p3, BorderLayout.NORTH);
		p1.add(initHmeter(), BorderLayout.SOUTH);
		p1.setBorder(new EmptyBorder(5, 10, 0, 0));
		
		return p1;
	}

	/**
	 * Initializes the shout panel.
	 * 
	 * @return the shout panel
	 */
	private JComponent initDisplayShout() {
		final String[] s = {
				FileConstant.BG_DIR + "bg_speechbox_left.png", 
				FileConstant.BG_DIR + "bg_speechbox_center.png", 
				FileConstant.BG_DIR + "bg_speechbox_right.png" };
		Dimension d = new Dimension(10, 72);
		JPanel p = SkinBorderFactory.createHorizontalBorder(
				s[0], s[1], s[2], d);
		// The panel's second child becomes the container for the scrolling shout label.
		JComponent c = (JComponent) p.getComponent(1);
		c.setLayout(new BorderLayout());
		shout = new JLabel("No shout message!");
		// Disabling HTML makes the label show shout text literally, so it needs no escaping,
		// unlike the link buttons.
		shout.putClientProperty("html.disable", Boolean.TRUE);
		shout.setVerticalAlignment(JLabel.TOP);
		shout.setHorizontalAlignment(JLabel.LEFT);
		shout.setOpaque(false);
		HScrollPane scroll = new HScrollPane(shout);
		scroll.setOpaque(false);
		scroll.getViewport().setOpaque(false);
		scroll.setBorder(new EmptyBorder(10, 0, 8, 0));
		c.add(scroll, BorderLayout.CENTER);
		return p;
	}

	/**
	 * Initializes display frame.
	 * 
	 * @return the display frame
	 */
	private JComponent initDisplayFrame() {

		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		photoFrame = new HPhotoFrame(miscPic);
		photoFrame.setOpaque(false);
		p.add(photoFrame);
		p.add(Box.createVerticalStrut(20));
		return p;
	}

	/**
	 * Sets the selected panel.
	 * 
	 * @param index the index
	 */
	public void setSelectedPanel(int index) {
		
		// The detail panel is created on first use, and the dialog size at that moment becomes
		// originalSize. This needs viewerDialog to have been set already.
		if (browsePanel == null) {
			originalSize = viewerDialog.getSize();
			browsePanel = new HDetailBrowsePanel();
			browsePanel.setOpaque(false);
			browsePanel.setParentFrame(viewerDialog.getFrame());
			browsePanel.setDisplayFrame(viewerDialog);
		}
		
		// A negative index only ensures the panel exists; FlipAction passes -1 for that reason.
		if (index >= 0)
			browsePanel.setSelectedPanel(index);
	}
	
	public void openDetailsPanel() {
		// Expanding goes through a programmatic click, so the icons, size and layout follow the
		// same FlipAction path as a user click.
		if (!isFlip) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					flipButton.doClick();
				}
			});
		}
	}

	/**
	 * Sets the profile viewer dialog.
	 * 
	 * @param viewerDlg the profile viewer dialog
	 */
	public void setProfileViewerDialog(HBrowseViewerDialog viewerDlg) {
		viewerDialog = viewerDlg;
	}

	/**
	 * Sets the user's name.
	 * 
	 * @param name the user's name
	 */
	@Override
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets to display unknown picture.
	 */
	public void setUnknownPicture() {
		if (photoFrame != null)
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					photoFrame.setPhoto(miscPic);
				}
			});
	}
	
	/**
	 * Selects a contact for referral.
	 * 
	 * @return the selected contact
	 */
	private String selectContact() {
		// The dialog is modal, so setVisible blocks until the user closes it; a cancel returns
		// null.
		SelectContactDialog dlg = new SelectContactDialog(viewerDialog.getFrame());
		dlg.setSize(250, 300);
		dlg.setResizable(true);
		dlg.setLocationRelativeToParent();
		dlg.setModal(true);
		dlg.setVisible(true);
		String name = null;
		if (!dlg.isCancel())
			name = dlg.getSelected();
		return name;
	}
	
	private static String escapeHtml(String s) {
		// Example: "Tom & <b>" becomes "Tom &amp; &lt;b&gt;".
		String text = String.valueOf(s);
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private class ButtonIdMap {
		protected JButton button;
		protected String uid;
	}
	
	private class PreviousLinkAction implements ActionListener {
		
		private String uid, userName;
		
		protected PreviousLinkAction(String uid, String name) {
			this.uid = uid;
			this.userName = name;
		}
		
		public void actionPerformed(ActionEvent e) {
			// The flag is false only while these calls run, and setVisible may block for the whole
			// time the dialog stays open.
			isUpdateLink = false;
			viewerDialog.setName(userName);
			viewerDialog.setUID(uid);
			viewerDialog.setVisible(true);
			isUpdateLink = true;
		}
		
	}
	
	/**
	 * Runs one lookup in a fixed order, checking isStop before each step so a newer browseUser
	 * call can cut it short. Later steps depend on earlier ones: the meter file is read only after
	 * downloadHiitchometer, and the photo is set only after the default picture has been queued.
	 */
	private class InfoThread implements Runnable {
		
		private boolean isStop;
		private String uid;
		
		protected InfoThread(String uid) {
			this.uid = uid;
		}
		
		public void run() {
			if (isStop) return;
			
			// Show default picture
			HBrowseViewerPanel.this.setUnknownPicture();
			
			if (isStop) return;
			
			// Update link
			addLink(uid);
			
			if (isStop) return;
			
			// Show profile data
			viewerDialog.updateDialogInfo();
			
			if (isStop) return;
			
			// The detail panel is refreshed only if setSelectedPanel has already created it.
			if (browsePanel != null)
				browsePanel.updateInfo(uid, name, false);
			
			if (isStop) return;
			
			// Download hiitchometer
			DataBrowsingManager.downloadHiitchometer(uid);
			
			if (isStop) return;
			
			// Restore hiitchometer
			String fileName = FileConstant.CACHE_DIR + File.separator + uid + 
					File.separator + "meter.xml";
			restoreMeter(fileName);
			
			if (isStop) return;
			
			// Fill "last login"
			updateLabel.setText("Last Login: " + DataBrowsingManager.getLastLogin(uid));
			
			if (isStop) return;
			
			final String icon = GalleryManager.grabUserImageName(uid);
			
			if (isStop) return;
			
			// Load profile picture
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// An empty or null image name leaves the default picture queued earlier. A
					// setPhoto failure also falls back to that default.
					if (icon != null && icon.length() > 0) {
						try {
							photoFrame.setPhoto(icon);
						} catch (Exception e) {
							photoFrame.setPhoto(miscPic);
						}
					}
					viewerDialog.repositionComponents();
				}
			});
		}
		
		/**
		 * Restores the hiitchometer.
		 * 
		 * @param fileName the hiitchometer meta file name
		 */
		public void restoreMeter(String fileName) {
			File meterFile = new File(fileName);
			// A missing or empty file leaves the meter showing its previous values.
			if (meterFile.exists() && meterFile.length() > 0) {
				MetaMeter metaMeter = new MetaMeter(meterFile);
				// The values are parsed as integers. A value that does not parse throws out of
				// run, which ends this lookup before the last-login and photo steps.
				int value = Integer.parseInt(metaMeter.getValue());
				int maximum = Integer.parseInt(metaMeter.getMaximum());
				int minimum = Integer.parseInt(metaMeter.getMinimum());
				// Example: a value of 45 with a minimum of 0 and a maximum of 100 fills the bar to
				// 45 of 100 and shows the label "45".
				pmeter.setMinimum(minimum);
				pmeter.setMaximum(maximum);
				pmeter.setValue(value);
				hmeter.setText("" + value);
			}
		}
		
		public void stop() {
			isStop = true;
		}
	}
	
	private class FlipAction implements ActionListener {
		
		private JButton button;
		
		protected FlipAction(JButton b) {
			this.button = b;
		}
		
		public void actionPerformed(ActionEvent e) {
			
			// The old state decides the branch, and the flag is flipped before any work, so a
			// click always toggles the state even if a later step fails.
			boolean flip = isFlip;
			isFlip = !isFlip;
			
			if (!flip) {
				button.setIcon(ResourceLocater.getImageIcon(
						FileConstant.BUTTON_DIR + "btn_up_open.png"));
				button.setRolloverIcon(ResourceLocater.getImageIcon(
						FileConstant.BUTTON_DIR + "btn_up_open_on.png"));
				// This creates the detail panel on first expansion, which also records
				// originalSize before it is used below.
				setSelectedPanel(-1);
				HBrowseViewerPanel.this.add(browsePanel, BorderLayout.CENTER);
				
				Dimension dim = browsePanel.getPreferredSize();
				// Example: an original size of 400 by 300 and a detail panel preferred height of
				// 250 resize the dialog to 400 by 550.
				viewerDialog.setSize(originalSize.width, 
						(int) (originalSize.height + dim.getHeight()));
				
				if (browsePanel != null) {
					browsePanel.updateInfo(uid, name, true);
					browsePanel.repositionComponents();
				}
			} else {
				button.setIcon(ResourceLocater.getImageIcon(
						FileConstant.BUTTON_DIR + "btn_up_close.png"));
				button.setRolloverIcon(ResourceLocater.getImageIcon(
						FileConstant.BUTTON_DIR + "btn_up_close_on.png"));
				// Collapsing only detaches the panel; it is kept and reused on the next expansion.
				HBrowseViewerPanel.this.remove(browsePanel);
				
				viewerDialog.setSize(originalSize.width, 
						originalSize.height);
			}
			
			viewerDialog.repositionComponents();
			
			revalidate();
			repaint();
		}
	}

	private class ButtonAction implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			
			HToggleButton button = (HToggleButton) e.getSource();
			
			// Deselection events are ignored; only a toggle that became or stayed selected
			// triggers its action.
			if (!button.isSelected())
				return;
			
			// Any exception from a manager or dialog is logged here and not passed on to Swing.
			try {
				
				// Send message
				if (toggleButtons[0] == button)
					InboxManager.sendMessage(uid, viewerDialog.getFrame());
				
				// Send flower
				else if (toggleButtons[1] == button)
					HFlowerSelectionDialog.show(viewerDialog.getFrame(), uid);
				
				// Send file
				else if (toggleButtons[2] == button)
					HUploadFileDialog.show(viewerDialog.getFrame(), uid);
				
				// Fix a date
				else if (toggleButtons[3] == button)
					HAppointmentDialog.show(viewerDialog.getFrame(), uid);
				
				// Add to a contact
				else if (toggleButtons[4] == button)
					ContactsManager.addContact(uid, null, 
							viewerDialog.getFrame(), true, true, null);
				
				// Add to a bookmark
				else if (toggleButtons[5] == button)
					ContactsManager.addBookmark(viewerDialog.getFrame(), uid);
				
				// Block this user
				else if (toggleButtons[6] == button) {
					boolean isBlocked = PrivacyManager.blockUser(
							viewerDialog.getFrame(), uid, true);
					// The local block list is updated and marked for restore only when blockUser
					// reports success.
					if (isBlocked) {
						PrivacyManager.updateLocalBlockList(uid);
						HPreferenceDialog.setRestoreBlockList(true);
					}
				}
				
				// Refer this user to a contact
				else if (toggleButtons[7] == button) {
					String name = selectContact();
					// A referral is sent only when a contact was chosen; a cancel or an empty
					// selection sends nothing.
					if (name != null && name.length() > 0)
						InboxManager.sendReferral(name, viewerDialog.getFrame(), uid);
				}
				
			} catch (Exception x) {
				SystemLogger.printException(x);
			}
		}
	}
}
