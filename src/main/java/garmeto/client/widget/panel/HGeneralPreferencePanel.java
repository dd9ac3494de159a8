/*
 * Builds the general preferences page and keeps its settings as small files under the state
 * directory. The constructor builds every control and loads each saved value into it. User edits
 * only set the inherited isStateChanged flag. The public apply* methods then write the files and
 * push the values to HLoginPanel, HTabPanel, HItemsPanel, SharedFileTableThread and
 * SessionManager. The public static restore* methods read those files back and return a default
 * when a file is missing, empty or unreadable.
 */
package garmeto.client.widget.panel;

import garmeto.arch.core.FileConstant;
import garmeto.client.SessionManager;
import garmeto.client.lnf.HCheckBoxUI;
import garmeto.client.widget.HComboBox;
import garmeto.client.widget.HIconSelector;
import garmeto.client.widget.HSpinner;
import garmeto.client.widget.dialog.HFileChooserDialog;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.util.DataIOHandler;
import garmeto.util.SharedFileTableThread;
import garmeto.util.SystemLogger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class HGeneralPreferencePanel extends HPreferencePanel {

	private static final long serialVersionUID = -3491592983293760954L;
	
	/**
	 * Labels for the two startup check boxes; index 0 is the sign-in option and index 1 the update
	 * option, and autoCheck and prevAutoState use the same order.
	 */
	private static final String[] startupCheck = {"Automatically sign me in", "Automatically check for new updates"};
	private static final String showCheck = "Show me as";
	
	private JCheckBox[] autoCheck;
	/**
	 * Static, so every instance shares one array, and each call to initStatusOptions replaces it.
	 * Index 0 pairs with cmb[0] and the inactive status; index 1 pairs with cmb[1] and the sign-in
	 * status.
	 */
	private static JCheckBox[] statusCheck;
	
	/**
	 * Starting check state for autoCheck before the state files are read: sign-in unchecked,
	 * update checking on.
	 */
	private final boolean[] prevAutoState = {false, true};
	
	private Dialog parent;
	
	private CheckBoxChangedAction cbca;
	private JTextField downloadDir;
	
	private HSpinner inactiveTime;
	/**
	 * One look-and-feel delegate shared by all check boxes; initCheckBox creates it, so it must
	 * run before initStatusComponent.
	 */
	private HCheckBoxUI cbui;
	
	/**
	 * Stays null until the tab combo reports a SELECTED item, and applySigninTab does nothing
	 * while it is null or empty.
	 */
	private String selectedTab;
	private HComboBox[] cmb;
	
	/**
	 * The presence of the online and inactive files also drives the status check boxes, not only
	 * their text. The time file holds the spinner value times 6, and the upgrade file is present
	 * only when update checking is turned off.
	 */
	private static String onlineStateFile = FileConstant.STATE_DIR+File.separator+"online.state";
	private static String inactiveTimeFile = FileConstant.STATE_DIR+File.separator+"time.state";
	private static String inactiveStateFile = FileConstant.STATE_DIR+File.separator+"inactive.state";
	private static String upgradeStatusFile = FileConstant.STATE_DIR+File.separator+"upgrade.state";
	
	private StatusSelectionListener ssl;
	
	public HGeneralPreferencePanel(Dialog parent) {
		super(new BorderLayout());
		
		this.parent = parent;
		
		init();
	}
	
	/**
	 * Update checking is stored as the absence of the upgrade file. A selected box deletes the
	 * file and a cleared box creates it empty; initCheckBox reads it the same inverted way.
	 */
	public void applyAutoUpdate() {
		File f = new File(upgradeStatusFile);
		
		if(autoCheck[1].isSelected()) {
			if(f.exists()) {
				f.delete();
			}
		}
		else {
			if(!f.exists()) {
				try {
					f.getParentFile().mkdirs();
					f.createNewFile();
				} 
				catch (IOException e) {
					SystemLogger.printException(e);
				}
			}
		}
	}
	
	/**
	 * The only persistence here is HLoginPanel.setAutoLogin. initCheckBox reads the auto.state
	 * file directly to restore the check box.
	 */
	public void applyAutoLogin() {
		if(autoCheck[0].isSelected()) {
			HLoginPanel.setAutoLogin(true);
		}
		else {
			HLoginPanel.setAutoLogin(false);
		}
	}
	
	/**
	 * Linear search of HTabPanel.TAB_TITLE for the chosen title; the first exact match passes its
	 * index to setTabState, and an unmatched title changes nothing.
	 */
	public void applySigninTab() {
		if(selectedTab == null || selectedTab.length() <= 0) {
			return;
		}
		else {
			for(int i=0; i<HTabPanel.TAB_TITLE.length; i++) {
				if(HTabPanel.TAB_TITLE[i].compareTo(selectedTab) == 0) {
					HTabPanel.setTabState(i);
					return;
				}
			}
		}
	}
	
	public void applyDownloadDirectory() {
		String directory = downloadDir.getText();
		
		try {
			// The file is saved first, so an exception from the write skips both
			// setDownloadDirectory calls and leaves the live directory unchanged. The dialog then
			// shows the rejected text.
			saveDownloadDirectory(directory);
			
			HItemsPanel.setDownloadDirectory(directory);
			SharedFileTableThread.setDownloadDirectory(directory);
		}
		catch(Exception e) {
			HOptionDialog.showMessageDialog(parent, 
					"Garmeto - Invalid Directory", 
					"<html>Selected download directory <b>"+directory+"</b> is invalid.</html>");
		}
	}
	
	/**
	 * When checked, the combo's item is written as the sign-in status. When unchecked, the file is
	 * deleted, so restoreOnlineState falls back to ONLINE_STATE[0] and the check box starts
	 * cleared next time.
	 */
	public void applyOnlineStatus() {
		String onlineStatus = null;
		
		try {
			if(statusCheck[1].isSelected()) {
				onlineStatus = (String)cmb[1].getSelectedItem();
				
				saveStatus(onlineStateFile, onlineStatus);
			}
			else {
				new File(onlineStateFile).delete();
			}
		}
		catch(Exception e) {
			HOptionDialog.showMessageDialog(parent, 
					"Garmeto - Invalid Online Status", 
					"<html>Selected status <b>"+onlineStatus+"</b> is invalid.</html>");
		}
	}

	/**
	 * timeOut stays 0 if the failure happens before the multiplication, so the dialog can show 0.
	 */
	public void applyInactiveTime() {
		int timeOut = 0;
		
		try {
			if(statusCheck[0].isSelected()) {
				// The spinner value is stored times 6 and init divides by 6 to restore it: 20
				// gives 120, and 120 restores to 20.
				timeOut = ((Integer)inactiveTime.getValue()) * 6;
				
				saveInactiveTime(timeOut);
				saveStatus(inactiveStateFile, (String)cmb[0].getSelectedItem());
				
				SessionManager.setInactiveTimeOut(timeOut);
			}
			else {
				// Disabling deletes the inactive-status file and writes -1 as the time. On the
				// next start restoreInactiveTime returns -1, and -1/6 in integer division puts 0
				// into the spinner.
				new File(inactiveStateFile).delete();
				saveInactiveTime(-1);
				
				SessionManager.setInactiveTimeOut(-1);
			}
		}
		catch(Exception e) {
			HOptionDialog.showMessageDialog(parent, 
					"Garmeto - Save Time Error", 
					"<html>Unable to save inactive time of <b>"+(timeOut/100)+"</b> seconds.</html>");
		}
	}
	
	/**
	 * cbca and ssl must exist before the init* builders attach them. The saved states are applied
	 * only after initStatusOptions has created inactiveTime and cmb.
	 */
	private void init() {
		cbca = new CheckBoxChangedAction();
		ssl = new StatusSelectionListener();
		
		JPanel north = new JPanel();
		north.setLayout(new BoxLayout(north, BoxLayout.Y_AXIS));
		
		JLabel label = new JLabel("<html><b><font size=4>General</font><br><br>When I start Garmeto:</b></html>");
		JPanel labelPanel = new JPanel(new BorderLayout());
		labelPanel.add(label, BorderLayout.WEST);
		
		north.add(labelPanel);
		// initCheckBox must come before initStatusOptions because it creates cbui, which the
		// status check boxes use.
		north.add(initCheckBox());
		north.add(initSeparator(north));
		north.add(initDisplayOptions());
		north.add(initSeparator(north));
		north.add(initFileOptions());
		north.add(initSeparator(north));
		north.add(initPictureOptions());
		north.add(initSeparator(north));
		north.add(initStatusOptions());
		
		add(north, BorderLayout.NORTH);
		
		// The restore* methods never return null, since each has a default, so the compareTo calls
		// below are safe to make.
		String onlineState = restoreOnlineState();
		inactiveTime.setValue(new Integer(restoreInactiveTime()/6));
		String inactiveState = restoreInactiveState();
		
		boolean foundInactiveState = false, foundOnlineState = false;
		
		// A single pass over ONLINE_STATE selects both combos and stops early once both are found.
		// A saved string that matches nothing leaves that combo at its initial selection.
		for(int i=0; i<HIconSelector.ONLINE_STATE.length; i++) {
			if(HIconSelector.ONLINE_STATE[i].compareTo(inactiveState) == 0) {
				cmb[0].setSelectedIndex(i);
				foundInactiveState = true;
			}
			
			if(HIconSelector.ONLINE_STATE[i].compareTo(onlineState) == 0) {
				cmb[1].setSelectedIndex(i);
				foundOnlineState = true;
			}
			
			if(foundInactiveState && foundOnlineState) {
				break;
			}
		}
	}

	/**
	 * The index chooses the statusCheck and cmb slot, so initStatusOptions must allocate both
	 * arrays before calling this.
	 */
	private Component initStatusComponent(boolean status, int index) {
		JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));
		statusPanel.setBorder(new EmptyBorder(5, 20, 5, 0));
		
		statusCheck[index] = new JCheckBox(showCheck);
		statusCheck[index].setOpaque(false);
		statusCheck[index].setUI(cbui);
		statusCheck[index].setSelected(status);
		statusCheck[index].setFocusPainted(false);
		statusCheck[index].addActionListener(cbca);
		
		statusPanel.add(statusCheck[index]);
		
		cmb[index] = new HComboBox(HIconSelector.ONLINE_STATE);
		cmb[index].addItemListener(ssl);
		
		statusPanel.add(cmb[index]);
		
		statusPanel.add(Box.createHorizontalGlue());
		
		return statusPanel;
	}
	
	/**
	 * Rows appear in this order: inactive check box and combo, the minutes spinner, the sign-in
	 * check box and combo, then its caption. The check boxes start cleared, and the state files
	 * decide them at the end.
	 */
	private Component initStatusOptions() {
		statusCheck = new JCheckBox[2];
		cmb = new HComboBox[statusCheck.length];
		
		JPanel statusPanel = new JPanel();
		statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.Y_AXIS));
		statusPanel.setBorder(new EmptyBorder(5, 0, 5, 0));
		
		JLabel headerLabel = new JLabel("<html><b>My Status:</b></html>");
		JPanel titlePanel = new JPanel(new BorderLayout());
		titlePanel.add(headerLabel, BorderLayout.WEST);
		statusPanel.add(titlePanel);
		
		statusPanel.add(initStatusComponent(false, 0));
		
		inactiveTime = new HSpinner();
		// This default of 20 minutes is later overwritten by init from the time file, whose own
		// default is 120, giving 20 again.
		inactiveTime.setValue(new Integer(20));
		inactiveTime.addChangeListener(new TimeAction());
		
		JPanel subPanel = new JPanel();
		subPanel.setLayout(new BoxLayout(subPanel, BoxLayout.X_AXIS));
		JLabel subLabel = new JLabel("when I'm inactive for");
		subLabel.setHorizontalAlignment(SwingConstants.LEFT);
		subLabel.setBorder(new EmptyBorder(0, 0, 0, 5));
		subPanel.add(subLabel);
		
		subPanel.add(inactiveTime);
		
		JLabel minute = new JLabel("minute(s)");
		minute.setBorder(new EmptyBorder(0, 5, 0, 0));
		minute.setHorizontalAlignment(SwingConstants.LEFT);
		subPanel.add(minute);
		subPanel.setBorder(new EmptyBorder(0, 42, 10, 0));
		subPanel.add(Box.createHorizontalGlue());
		
		statusPanel.add(subPanel);
		
		JLabel subLabel1 = new JLabel("when I sign in to Garmeto");
		subLabel1.setHorizontalAlignment(SwingConstants.LEFT);
		JPanel subPanel1 = new JPanel(new BorderLayout());
		subPanel1.add(subLabel1, BorderLayout.WEST);
		subPanel1.setBorder(new EmptyBorder(0, 42, 0, 0));
		
		// The caption in subPanel1 is created before this call but added after it, so it shows
		// below the sign-in combo.
		statusPanel.add(initStatusComponent(false, 1));
		statusPanel.add(subPanel1);
		
		// A file's existence alone checks its box; its contents are applied later in init.
		File f = new File(inactiveStateFile);
		if(f.exists()) {
			statusCheck[0].setSelected(true);
		}
		
		f = new File(onlineStateFile);
		if(f.exists()) {
			statusCheck[1].setSelected(true);
		}
		
		return statusPanel;
	}
	
	private Component initPictureOptions() {
		JPanel picPanel = new JPanel(new BorderLayout());
		picPanel.setBorder(new EmptyBorder(5, 0, 5, 0));
		
		JLabel header = new JLabel("<html><b>My Display Picture:</b></html>");
		header.setBorder(new EmptyBorder(0, 0, 0, 10));
		
		JPanel headerPanel = new JPanel(new BorderLayout());
		headerPanel.add(header, BorderLayout.WEST);
		
		JButton changePicture = initButton(FileConstant.BUTTON_DIR+"btn_change.png",
				FileConstant.BUTTON_DIR+"btn_change_on.png", 
				FileConstant.BUTTON_DIR+"btn_change_dw.png");
		changePicture.addActionListener(new PictureListener());
		
		headerPanel.add(changePicture, BorderLayout.EAST);
		
		picPanel.add(headerPanel, BorderLayout.WEST);
		
		return picPanel;
	}

	/**
	 * Fills the field from restoreDownloadDirectory and pushes the value to HItemsPanel and
	 * SharedFileTableThread during construction. The saved directory is therefore live before any
	 * apply call.
	 */
	private Component initFileOptions() {
		JPanel filePanel = new JPanel(new BorderLayout());
		JLabel header = new JLabel("<html><b>File Transfer Options:</b></html>");
		
		filePanel.add(header, BorderLayout.NORTH);
		
		JPanel subPanel = new JPanel(new BorderLayout());
		subPanel.setBorder(new EmptyBorder(5, 20, 0, 10));
		
		JLabel label = new JLabel("Save received files to this folder");
		label.setBorder(new EmptyBorder(0, 0, 3, 0));
		
		subPanel.add(label, BorderLayout.NORTH);
		
		downloadDir = new JTextField();
		downloadDir.setBorder(new CompoundBorder(new EmptyBorder(4, 0, 6, 5), downloadDir.getBorder()));
		JButton browse = initButton(FileConstant.BUTTON_DIR+"btn_browse.png", 
				FileConstant.BUTTON_DIR+"btn_browse_on.png",
				FileConstant.BUTTON_DIR+"btn_browse_dw.png");
		browse.addActionListener(new BrowseListener());
		
		subPanel.add(downloadDir, BorderLayout.CENTER);
		subPanel.add(browse, BorderLayout.EAST);
		
		filePanel.add(subPanel, BorderLayout.SOUTH);
		filePanel.setBorder(new EmptyBorder(5, 0, 5, 0));
		
		String text = restoreDownloadDirectory();
		downloadDir.setText(text);
		
		HItemsPanel.setDownloadDirectory(text);
		SharedFileTableThread.setDownloadDirectory(text);
		
		return filePanel;
	}

	/**
	 * The tab combo is not kept in a field; its choice reaches applySigninTab only through
	 * TabSelectionListener setting selectedTab.
	 */
	private Component initDisplayOptions() {
		JPanel displayPanel = new JPanel(new BorderLayout());
		JLabel header = new JLabel("<html><b>When I sign in to Garmeto:</b></html>");
		
		displayPanel.add(header, BorderLayout.NORTH);
		
		JPanel subPanel = new JPanel();
		subPanel.setLayout(new BoxLayout(subPanel, BoxLayout.X_AXIS));
		
		JLabel label = new JLabel("Display");
		label.setBorder(new EmptyBorder(4, 20, 4, 10));
		
		subPanel.add(label);
		
		HComboBox cb = new HComboBox(HTabPanel.TAB_TITLE);
		cb.addItemListener(new TabSelectionListener());
		subPanel.add(cb);
		
		subPanel.add(Box.createHorizontalGlue());
		subPanel.setBorder(new EmptyBorder(3, 0, 0, 0));
		
		displayPanel.add(subPanel, BorderLayout.SOUTH);
		
		displayPanel.setBorder(new EmptyBorder(5, 0, 8, 0));
		
		Dimension size = cb.getPreferredSize();
		// The preferred width is halved so the combo does not take half the row's space.
		cb.setPreferredSize(new Dimension(size.width/2, size.height));
		cb.setSelectedIndex(HTabPanel.getTabState());
		
		return displayPanel;
	}
	
	/**
	 * The loop sets prevAutoState defaults first, and the two files then override them. auto.state
	 * can only turn the sign-in box on, and upgrade.state can only turn the update box off.
	 */
	private JPanel initCheckBox() {
		cbui = new HCheckBoxUI();
		
		autoCheck = new JCheckBox[startupCheck.length];
		
		JPanel checkPanel = new JPanel(new GridLayout(0, 1));
		checkPanel.setOpaque(false);
		
		for(int i=0; i<autoCheck.length; i++) {
			autoCheck[i] = new JCheckBox(startupCheck[i]);
			autoCheck[i].setOpaque(false);
			autoCheck[i].setUI(cbui);
			autoCheck[i].setSelected(prevAutoState[i]);
			autoCheck[i].setFocusPainted(false);
			autoCheck[i].addActionListener(cbca);
			
			checkPanel.add(autoCheck[i]);
		}
		
		File f = new File(FileConstant.STATE_DIR+File.separator+"auto.state");
		if(f.exists()) {
			autoCheck[0].setSelected(true);
		}
		
		f = new File(upgradeStatusFile);
		if(f.exists()) {
			autoCheck[1].setSelected(false);
		}
		
		checkPanel.setBorder(new EmptyBorder(0, 20, 5, 5));
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(checkPanel, BorderLayout.NORTH);
		
		return panel;
	}
	
	/**
	 * Returns the stored value, still multiplied by 6, or 120 when the file is absent or empty. A
	 * parse or read failure also gives 120: a file holding "abc" makes parseInt throw, and the
	 * empty catch keeps the default.
	 */
	public static int restoreInactiveTime() {
		File f = new File(inactiveTimeFile);
		int time = 120;
		
		if(f.exists()) {
			String str = null;
			
			try {
				str = DataIOHandler.read(f);
				
				if(str != null && str.length() > 0) {
					time = Integer.parseInt(str);
				}
			}
			catch(Exception e) {
			}
		}
		
		return time;
	}
	
	/**
	 * Falls back to ONLINE_STATE[1] when there is no usable saved text. The string returned is not
	 * checked against ONLINE_STATE.
	 */
	public static String restoreInactiveState() {
		File f = new File(inactiveStateFile);
		String state = HIconSelector.ONLINE_STATE[1];
		
		if(f.exists()) {
			String str = null;
			
			try {
				str = DataIOHandler.read(f);
				
				if(str != null && str.length() > 0) {
					state = str;
				}
			}
			catch(Exception e) {
			}
		}
		
		return state;
	}
	
	/**
	 * Same pattern as restoreInactiveState, but the default is ONLINE_STATE[0].
	 */
	public static String restoreOnlineState() {
		File f = new File(onlineStateFile);
		String state = HIconSelector.ONLINE_STATE[0];
		
		if(f.exists()) {
			String str = null;
			
			try {
				str = DataIOHandler.read(f);
				
				if(str != null && str.length() > 0) {
					state = str;
				}
			}
			catch(Exception e) {
			}
		}
		
		return state;
	}
	
	/**
	 * Defaults to the user home directory. The saved path is returned without any check that it
	 * exists or is a directory.
	 */
	public static String restoreDownloadDirectory() {
		File f = new File(FileConstant.STATE_DIR+File.separator+"download.state");
		String directory = FileConstant.USER_HOME_DIR;
		
		if(f.exists()) {
			String str = null;
			
			try {
				str = DataIOHandler.read(f);
				
				if(str != null && str.length() > 0) {
					directory = str;
				}
			}
			catch(Exception e) {
			}
		}
		
		return directory;
	}
	
	/**
	 * This and the two save methods below create any missing parent folders and the file, then
	 * replace the contents. Errors are thrown to the apply* caller, which shows the dialog.
	 */
	private void saveDownloadDirectory(String d) throws Exception {
		File f = new File(FileConstant.STATE_DIR+File.separator+"download.state");
		
		if(!f.exists()) {
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
		
		// String.getBytes uses the platform default charset, and the restore methods read the text
		// back through DataIOHandler.
		DataIOHandler.write(f, d.getBytes());
	}
	
	/**
	 * Despite its name, the first argument is the file path, so one method serves both the online
	 * and the inactive status files.
	 */
	private void saveStatus(String state, String onlineStatus) throws Exception {
		File f = new File(state);
		
		if(!f.exists()) {
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
		
		DataIOHandler.write(f, onlineStatus.getBytes());
	}

	private void saveInactiveTime(int timeOut) throws Exception {
		File f = new File(inactiveTimeFile);
		
		if(!f.exists()) {
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
		
		DataIOHandler.write(f, (timeOut+"").getBytes());
	}
	
	/**
	 * Shared by all four check boxes; any click marks the page as changed without recording which
	 * box was clicked.
	 */
	private class CheckBoxChangedAction implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			isStateChanged = true;
		}
	}
	
	/**
	 * Only the newly selected item counts; the DESELECTED event for the old item is ignored, so
	 * selectedTab always holds the current title.
	 */
	protected class TabSelectionListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			if(e.getStateChange() == ItemEvent.SELECTED) {
				isStateChanged = true;
				selectedTab = (String)e.getItem();
			}
		}
	}
	
	/**
	 * Both status combos share this listener, which marks a change. The apply* methods read the
	 * combos directly.
	 */
	protected class StatusSelectionListener implements ItemListener {

		public void itemStateChanged(ItemEvent e) {
			if(e.getStateChange() == ItemEvent.SELECTED) {
				isStateChanged = true;
			}
		}
	}
	
	/**
	 * One chooser dialog is created per listener and reused on every Browse click.
	 */
	private class BrowseListener implements ActionListener {
		private HFileChooserDialog fcd;

		public BrowseListener() {
			fcd = new HFileChooserDialog(parent);
		}
		
		public void actionPerformed(ActionEvent e) {
			fcd.setFileSelectionMode(1);
			fcd.showChooser();
			
			File selectedF = fcd.getFile();
			File selectedD = fcd.getDirectory();
			
			// The file result is tried before the directory result. A choice that does not exist
			// or is not a directory leaves the field and the changed flag untouched.
			if(selectedF != null && selectedF.exists() && selectedF.isDirectory()) {
				downloadDir.setText(selectedF.getAbsolutePath());
				isStateChanged = true;
			}
			else if(selectedD != null && selectedD.exists() && selectedD.isDirectory()) {
				downloadDir.setText(selectedD.getAbsolutePath());
				isStateChanged = true;
			}
		}
	}
	
	private class PictureListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			HTabPanel.activateGalleryEditor();
		}
	}
	
	/**
	 * Keeps the spinner at 1 or more and marks a change, but only while the inactive status box is
	 * checked.
	 */
	private class TimeAction implements ChangeListener {
		
		private final Integer min = new Integer(1);
		
		public void stateChanged(ChangeEvent e) {
			Integer value = (Integer)inactiveTime.getValue();
			
			// Setting min here fires this listener again with value 1, which then takes the normal
			// path.
			if(value.intValue() < 1) {
				inactiveTime.setValue(min);
			}
			
			if(statusCheck[0].isSelected()) {
				isStateChanged = true;
				
				// Writes the time immediately only if no time file exists yet. Later edits wait
				// for applyInactiveTime.
				if(!new File(inactiveTimeFile).exists()) {
					try {
						saveInactiveTime(value.intValue() * 6);
					} 
					catch (Exception e1) {
						SystemLogger.printException(e1);
					}
				}
			}
		}
	}
}
