/*
 * Builds the Alerts page of the preferences dialog and saves its choices as small files under a
 * popup folder in the state directory. The constructor lays out the page and restores each control
 * from those files. The apply methods later write each setting back to disk and push the new value
 * into the component that uses it. The on/off alerts are stored only by whether their file exists.
 * The two alert periods and the reminder choice are stored as decimal text. Listeners only set the
 * inherited isStateChanged flag.
 */
package garmeto.client.widget.panel;

import garmeto.arch.core.FileConstant;
import garmeto.client.AppointmentReminder;
import garmeto.client.SessionManager;
import garmeto.client.Suggester;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.lnf.HCheckBoxUI;
import garmeto.client.widget.HComboBox;
import garmeto.client.widget.HSpinner;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.util.DataIOHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class HAlertsPreferencePanel extends HPreferencePanel 
{
	private static final long	serialVersionUID	= -7887938410135696182L;

	//
	// alert
	//
	private static final String[] alertLabel = {
		"Contact comes online", 
		"New items are received", 
		"There are online appointment requests",
		"There are matching profiles",
		"There are additional suggestions"
	};
	
	/**
	 * One check box per alertLabel entry, created in initCheckBox at the same index as its label.
	 */
	private JCheckBox[]	alertCheck;
	/**
	 * Shared by every check box and by the reminder combo box, so it must exist before
	 * initReminder runs.
	 */
	private CheckBoxChangedAction cbca;
	/**
	 * Starting selection only; initCheckBox replaces it straight away with the state read from
	 * disk.
	 */
	private static final boolean[] prevState = { true, true, true, true, true };
	private HSpinner matchTime;
	private HSpinner suggestTime;
	
	//
	// alert reminder
	//
	private static final String[] reminderLabel = {
		"Do not remind me",
		"Every time I sign in to Garmeto"
	};
	
	private HComboBox rcb;

	//
	// files
	//
	private static String popupDir = FileConstant.STATE_DIR + File.separator + "popup";
	
	public static final String CONTACT_ALERT_FILE =
		popupDir + File.separator + "contacts.state";
	
	public static final String ITEMS_ALERT_FILE = 
		popupDir + File.separator + "items.state";
	
	public static final String APPOINTMENT_ALERT_FILE = 
		popupDir + File.separator + "appointment.state";
	
	public static final String MATCHED_ALERT_FILE = 
		popupDir + File.separator + "matched.state";
	
	public static final String MATCHED_PERIOD_FILE = 
		popupDir + File.separator + "period.state";
	
	public static final String REMINDER_ALERT_FILE = 
		popupDir + File.separator + "reminder.state";
	
	/**
	 * The suggestion on/off flag lives in event.state, while the suggestion period lives in
	 * suggestion.state.
	 */
	public static final String SUGGESTION_ALERT_FILE = 
		popupDir + File.separator + "event.state";
	
	public static final String SUGGESTION_PERIOD_FILE = 
		popupDir + File.separator + "suggestion.state";
	
	private Dialog parent;
	
	public HAlertsPreferencePanel(Dialog parent)
	{
		super(new BorderLayout());
		this.parent = parent;
		init();
	}
	
	/**
	 * The file is saved before SessionManager is told, so a failed save shows the error dialog and
	 * leaves the live setting unchanged. The next four apply methods follow the same pattern.
	 */
	public void applyContactsSetting()
	{
		try {
			boolean selected = this.alertCheck[0].isSelected();
			saveBooleanSetting(selected, new File(CONTACT_ALERT_FILE));
			SessionManager.setPopupAlert(selected);
		}
		catch(Exception e) {
			HOptionDialog.showMessageDialog(parent, "Garmeto - Alert Save Error",
					"Unable to save contacts alert setting.");
		}
	}
	
	public void applyItemsSetting()
	{
		try {
			boolean selected = this.alertCheck[1].isSelected();
			saveBooleanSetting(selected, new File(ITEMS_ALERT_FILE));
			HItemsPanel.setPopupAlert(selected);
		}
		catch(Exception e) {
			HOptionDialog.showMessageDialog(parent, "Garmeto - Alert Save Error",
					"Unable to save items alert setting.");
		}
	}
	
	public void applyAppointmentsSetting()
	{
		try {
			boolean selected = this.alertCheck[2].isSelected();
			saveBooleanSetting(selected, new File(APPOINTMENT_ALERT_FILE));
			HAppointmentsPanel.setPopupAlert(selected);
		}
		catch(Exception e) {
			HOptionDialog.showMessageDialog(parent, "Garmeto - Alert Save Error",
					"Unable to save online appointments alert setting.");
		}
	}
	
	public void applyMatchedSetting()
	{
		try {
			boolean selected = this.alertCheck[3].isSelected();
			saveBooleanSetting(selected, new File(MATCHED_ALERT_FILE));
			HMatchedPanel.setPopupAlert(selected);
		}
		catch(Exception e) {
			HOptionDialog.showMessageDialog(parent, "Garmeto - Alert Save Error",
					"Unable to save profile matched alert setting.");
		}
	}
	
	public void applySuggestionSetting()
	{
		try {
			boolean selected = this.alertCheck[4].isSelected();
			saveBooleanSetting(selected, new File(SUGGESTION_ALERT_FILE));
			Suggester.setPopupAlert(selected);
		}
		catch(Exception e) {
			HOptionDialog.showMessageDialog(parent, "Garmeto - Alert Save Error",
					"Unable to save matched suggestion alert setting.");
		}
	}	
	
	public void applyMatchedPeriodSetting()
	{
		try {
			// The spinner holds whole minutes, which are written to the file as text.
			Integer value = (Integer) this.matchTime.getValue();
			File file = new File(MATCHED_PERIOD_FILE);
			// The file and its parent folders are created first, so the write also works on a
			// first run.
			if(!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			DataIOHandler.write(file, value.toString().getBytes());
			// Converts minutes to milliseconds, so 10 minutes becomes 10 × 60 × 1000 = 600000.
			HMatchedPanel.setAlertPeriod(value.intValue() * 60 * 1000);
		}
		catch(Exception e) {
			HOptionDialog.showMessageDialog(parent, "Garmeto - Alert Save Error",
					"Unable to save profile matched period alert setting.");
		}
	}
	
	public void applySuggestionPeriodSetting()
	{
		try {
			Integer value = (Integer) this.suggestTime.getValue();
			File file = new File(SUGGESTION_PERIOD_FILE);
			if(!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			DataIOHandler.write(file, value.toString().getBytes());
			// Same conversion as the matched period; the default of 60 minutes becomes 3600000 ms.
			Suggester.setAlertPeriod(value.intValue() * 60 * 1000);
		}
		catch(Exception e) {
			HOptionDialog.showMessageDialog(parent, "Garmeto - Alert Save Error",
					"Unable to save suggestion period alert setting.");
		}
	}
	
	public void applyReminderSetting()
	{
		// The value stays -1 if the selected item matches neither label, and that -1 is still
		// passed on.
		int i = -1;
		String selectedItem = (String) this.rcb.getSelectedItem();
		File file = new File(REMINDER_ALERT_FILE);
		if(reminderLabel[0].compareTo(selectedItem) == 0) {
			// "Do not remind me" is stored by deleting the file, and restoreReminderState then
			// returns 0.
			if(file.exists()) file.delete();
			i = 0;
		}
		else if(reminderLabel[1].compareTo(selectedItem) == 0) {
			try {
				Integer integer = new Integer(1);
				if (!file.exists()) {
					file.getParentFile().mkdirs();
					file.createNewFile();
				}
				// Writes "1", which restoreReminderState parses back into the combo box index 1.
				DataIOHandler.write(file, integer.toString().getBytes());
			}
			catch (Exception e){
				HOptionDialog.showMessageDialog(parent, "Garmeto - Alert Save Error",
						"Unable to save reminder alert setting.");				
			}
			// This runs even if the write failed, so the reminder type still changes for the
			// session.
			i = 1;
		}
		
		AppointmentReminder.setReminderType(i);
	}
	
	private void init()
	{
		JPanel holder = new JPanel();
		holder.setLayout(new BoxLayout(holder, BoxLayout.Y_AXIS));
		
		JLabel help = new JLabel(
			"<html><b><font size=4>Alerts</font>" +
			"<br><br>" +
			"Display alerts when:</b></html>");
		
		JPanel labelHolder = new JPanel(new BorderLayout());
		labelHolder.add(help, BorderLayout.WEST);	
		holder.add(labelHolder);
		
		// initCheckBox must come before initReminder because it creates cbca, which the combo box
		// needs.
		holder.add(initCheckBox());
		holder.add(initSeparator(holder));
		holder.add(initReminder());
		
		add(holder, BorderLayout.NORTH);
	}
	
	private JPanel initCheckBox()
	{
		cbca = new CheckBoxChangedAction();
		HCheckBoxUI ui = new HCheckBoxUI();
		alertCheck = new JCheckBox[alertLabel.length];
		
		JPanel upperHolder = new JPanel(new GridLayout(0, 1));
		upperHolder.setOpaque(false);
		for(int i=0; i < alertCheck.length; i++) {
			alertCheck[i] = new JCheckBox(alertLabel[i]);
			alertCheck[i].setOpaque(false);
			alertCheck[i].setUI(ui);
			// Calling setSelected fires no ActionEvent, so neither this nor the restore below
			// marks the page as changed.
			alertCheck[i].setSelected(prevState[i]);
			alertCheck[i].setFocusPainted(false);
			alertCheck[i].addActionListener(cbca);
			upperHolder.add(alertCheck[i]);
		}		
		
		upperHolder.setBorder(new EmptyBorder(0, 20, 0, 5));
		JPanel holder = new JPanel(new BorderLayout());
		holder.add(upperHolder, BorderLayout.NORTH);
		holder.add(initAlertTimer(), BorderLayout.SOUTH);
		
		//
		// restore previous setting
		//
		alertCheck[0].setSelected(restoreAlertState(CONTACT_ALERT_FILE));
		alertCheck[1].setSelected(restoreAlertState(ITEMS_ALERT_FILE));
		alertCheck[2].setSelected(restoreAlertState(APPOINTMENT_ALERT_FILE));
		alertCheck[3].setSelected(restoreAlertState(MATCHED_ALERT_FILE));
		// A missing file means the alert is on, so on a first run every box ends up checked.
		alertCheck[4].setSelected(restoreAlertState(SUGGESTION_ALERT_FILE));
		
		return holder;		
	}
	
	private Component initAlertTimer()
	{
		JPanel holder = new JPanel(new BorderLayout());
		holder.setOpaque(false);
		
		//
		// profile matched
		//		
		JLabel matched = new JLabel(		
			"<html><br><b>When there is a matching profile:</b></html>");
		matched.setHorizontalAlignment(JLabel.LEFT);
		matched.setBorder(new EmptyBorder(0, 0, 5, 0));
		holder.add(matched, BorderLayout.NORTH);
		
		JPanel north = new JPanel();
		north.setLayout(new BoxLayout(north, BoxLayout.X_AXIS));
		north.add(new JLabel("Alert me every "));
		matchTime = new HSpinner();
		// The listener is added after setValue, so loading the saved period does not mark the page
		// as changed.
		matchTime.setValue(new Integer(restorePeriodState(MATCHED_PERIOD_FILE)));
		matchTime.addChangeListener(new TimeAction(matchTime));
		north.add(matchTime);
		north.add(new JLabel(" minutes"));
		north.add(Box.createHorizontalGlue());
		north.setBorder(new EmptyBorder(0, 24, 10, 0));
				
		holder.add(north, BorderLayout.CENTER);
		
		//
		// suggestion
		//
		JLabel suggestion = new JLabel("<html><b>When there is a suggestion:</b></html>");
		suggestion.setHorizontalAlignment(JLabel.LEFT);
		suggestion.setBorder(new EmptyBorder(0, 0, 5, 0));
		JPanel center = new JPanel(new BorderLayout());
		center.add(suggestion, BorderLayout.NORTH);
		
		JPanel south = new JPanel();
		south.setLayout(new BoxLayout(south, BoxLayout.X_AXIS));
		south.add(new JLabel("Alert me every "));
		suggestTime = new HSpinner();
		// If nothing valid is saved, restorePeriodState gives this spinner 60 and the matched
		// spinner 10.
		suggestTime.setValue(new Integer(restorePeriodState(SUGGESTION_PERIOD_FILE)));
		suggestTime.addChangeListener(new TimeAction(suggestTime));
		south.add(suggestTime);
		south.add(new JLabel(" minutes"));
		south.add(Box.createHorizontalGlue());
		south.setBorder(new EmptyBorder(0, 24, 10, 0));
		
		center.add(south, BorderLayout.SOUTH);
		
		holder.add(center, BorderLayout.SOUTH);
		
		return holder;		
	}
	
	private Component initReminder()
	{
		JPanel holder = new JPanel(new BorderLayout());
		holder.setOpaque(false);
		JLabel help = 
			new JLabel(
				"<html><br><b>Remind me of online appointments:</b></html>");
		help.setBorder(new EmptyBorder(0, 0, 5, 0));
		help.setHorizontalAlignment(JLabel.LEFT);
		
		rcb = new HComboBox(reminderLabel);
		rcb.setPreferredSize(
				new Dimension(
						DefaultTheme.COMBOBOX_DIMENSION_BIG.width + 50,
						DefaultTheme.COMBOBOX_DIMENSION_BIG.height));
		rcb.addActionListener(cbca);
		
		JPanel lower = new JPanel(new BorderLayout());
		lower.setBorder(new EmptyBorder(0, 24, 0, 0));		
		lower.add(rcb, BorderLayout.WEST);
		
		holder.add(help, BorderLayout.NORTH);
		holder.add(lower, BorderLayout.SOUTH);
		
		int restoreReminderState = restoreReminderState();
		// The saved number is used directly as the combo box index, with 0 selecting "Do not
		// remind me".
		rcb.setSelectedIndex(restoreReminderState);

		return holder;
	}
	
	//
	// some static methods
	//
	public static boolean restoreAlertState(String bf)
	{
		File file = new File(bf);
		if (file.exists()) return false;	
		
		return true;
	}
	
	/**
	 * Returns the saved minutes for a period file. A missing file, empty content or text that does
	 * not parse as an integer falls back to the default.
	 */
	public static int restorePeriodState(String pf)
	{
		File file = new File(pf);
		if (file.exists()) {
			try {
				String read = DataIOHandler.read(file);
				if (read != null && read.length() > 0) {
					// Any parse error is caught by the empty catch and falls through to the
					// default.
					return new Integer(read);
				}
			}
			catch (Exception e){}
		}
		
		// The default is picked by comparing the path: 60 minutes for the suggestion period, 10
		// for any other file.
		if(SUGGESTION_PERIOD_FILE.compareTo(pf) == 0) return 60; // min
		
		return 10;
	}
	
	/**
	 * Returns the saved reminder index, or 0 when the file is missing, empty or unreadable.
	 */
	public static int restoreReminderState()
	{
		File file = new File(REMINDER_ALERT_FILE);
		if (file.exists()){
			try {
				String read = DataIOHandler.read(file);
				if (read != null && read.length() > 0) {
					return new Integer(read);
				}				
			}
			catch (Exception e){}
		}
		
		return 0;
	}
	
	/**
	 * Writes the inverted on/off encoding: an unchecked box creates an empty file and a checked
	 * box deletes it. This matches what restoreAlertState reads.
	 */
	private void saveBooleanSetting(boolean selected, File file) throws Exception
	{
		if (!selected) {
			if(!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
		}
		else {
			if (file.exists()) file.delete();
		}		
	}
	
	/**
	 * Only marks the page as changed; nothing is saved until an apply method runs.
	 */
	private class CheckBoxChangedAction implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			isStateChanged = true;
		}		
	}
	
	/**
	 * Keeps a period spinner at 1 minute or more and marks the page as changed.
	 */
	private class TimeAction implements ChangeListener
	{
		private HSpinner tm;
		private final Integer min = new Integer(1);
		
		protected TimeAction(HSpinner tm)
		{
			this.tm = tm;
		}
		
		public void stateChanged(ChangeEvent e)
		{
			// A value of 0 or less is reset to 1. That setValue fires this listener again, which
			// then sees 1 and only sets the flag.
			if(((Integer) tm.getValue()).intValue() <= 0) {
				tm.setValue(min);
			}
			isStateChanged = true;
		}
	}
}
