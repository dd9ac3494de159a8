package garmeto.client.widget.dialog;

import garmeto.arch.core.FileConstant;
import garmeto.client.AppointmentManager;
import garmeto.client.DataBrowsingManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HDatePicker;
import garmeto.client.widget.HSpinner;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class HAppointmentDialog extends HGenericDialog {

	private final String msg = "<html>Choose a date and time " +
			"for your online appointment.</html>";
	private String uid; // user id
	private HDatePicker datePicker;
	private HSpinner timePicker;
	private JButton button[];
	private LineBorder lb;
	
	// reference to the preference dialog
	private static HPreferenceDialog pref;
	
	/**
	 * Creates a new AppointmentDialog.
	 */
	public HAppointmentDialog(String uid) {
		super();
		this.uid = uid;
		init();
	}
	
	/**
	 * Creates a new AppointmentDialog
	 */
	public HAppointmentDialog(Frame f, String uid) {
		super(f);
		this.uid = uid;
		init();
	}
	
	/**
	 * Creates a new AppointmentDialog
	 */
	public HAppointmentDialog(Dialog d, String uid) {
		super(d);
		this.uid = uid;
		init();
	}

	/** 
	 * Initializes the dialog's components.  
	 */
	private void init() {
		// initialize components
		lb = new LineBorder(DefaultTheme.GREY_LINE_BORDER_THEME, 1);
		
		Container pane = dialog.getContentPane();
		pane.setLayout(new BorderLayout());
		
		/*
		 * Add components to this dialog.
		 */
		// msg
		JLabel msgLabel = new JLabel(msg);
		msgLabel.setOpaque(false);
		msgLabel.setBorder(new EmptyBorder(15,0,10,0));
		pane.add(msgLabel, BorderLayout.NORTH);
		
		// add date picker
		pane.add(initDatePickerPanel(), BorderLayout.CENTER);
		
		// add time spinner
		pane.add(initTimePanel(), BorderLayout.EAST);
		
		// add buttons
		pane.add(initButtons(), BorderLayout.SOUTH);
		
		((JPanel) pane).setBorder(new EmptyBorder(0,10,0,10));
		setTitle("Garmeto - Request Appointment (" + 
				DataBrowsingManager.getDisplayName(uid) + ")");
	}

	/**
	 * Initializes the time panel.
	 */
	private Component initTimePanel() {
		// initialize the panel
		JPanel tpanel = new JPanel(new BorderLayout());
		tpanel.setOpaque(false);
		
		// initialize the time picker
		timePicker = new HSpinner(new SpinnerDateModel());
		timePicker.setEditor(new JSpinner.DateEditor(timePicker, "HH:mm:ss a"));
		tpanel.setBorder(new CompoundBorder(new TitledBorder(lb, "Time"), 
				new EmptyBorder(3,3,3,3)));
		
		tpanel.add(timePicker, BorderLayout.NORTH);
		
		// organize time picker and time picker panel
		JPanel spanel = new JPanel(new BorderLayout());
		spanel.setOpaque(false);
		spanel.add(tpanel, BorderLayout.NORTH);
		
		return spanel;
	}

	/**
	 * Initializes the date picker panel.
	 */
	private Component initDatePickerPanel() {
		// initialize the date picker panel
		JPanel dpanel = new JPanel(new BorderLayout());
		dpanel.setOpaque(false);
		
		// initialize the datepicker
		datePicker = new HDatePicker();
		datePicker.setSelectedMonth(new GregorianCalendar().get(Calendar.MONTH));
		dpanel.add(datePicker, BorderLayout.NORTH);
		
		// add titled border
		CompoundBorder cb = new CompoundBorder(
				new TitledBorder(lb, "Date"), datePicker.getBorder());
		datePicker.setBorder(cb);
		
		// add 'change reminder settings' link
		JButton prefLnk = new JButton("<html><a text=#b00000 " +
				"href=\"localhost\">Change your reminder settings.</a>");
		prefLnk.addActionListener(new LinkListener());
		prefLnk.setBorder(new EmptyBorder(0,0,0,0));
		prefLnk.setContentAreaFilled(false);
		prefLnk.setFocusPainted(false);
		prefLnk.setHorizontalAlignment(JButton.LEFT);
		prefLnk.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		dpanel.add(prefLnk, BorderLayout.SOUTH);
		dpanel.setBorder(new EmptyBorder(0,0,0,12));
		
		return dpanel;
	}

	/**
	 * Initializes the buttons.
	 */
	private JComponent initButtons() {
		JPanel panelButton = new JPanel();
		panelButton.setLayout(new BoxLayout(panelButton, BoxLayout.X_AXIS));
		panelButton.setOpaque(false);
		
		// create buttons
		button = new JButton[2];
		button[0] = this.initButton(FileConstant.BUTTON_DIR + "btn_ok.png",
				FileConstant.BUTTON_DIR + "btn_ok_on.png",
				FileConstant.BUTTON_DIR + "btn_ok_dw.png");
		
		button[1] = this.initButton(FileConstant.BUTTON_DIR + "btn_cancel.png",
				FileConstant.BUTTON_DIR + "btn_cancel_on.png",
				FileConstant.BUTTON_DIR + "btn_cancel_dw.png");
		
		// add listener to buttons
		ButtonListener listener = new ButtonListener();
		button[0].addActionListener(listener);
		button[1].addActionListener(listener);
		
		// add components
		panelButton.add(Box.createHorizontalGlue());
		panelButton.add(button[0]);
		panelButton.add(button[1]);
		
		// add border
		panelButton.setBorder(new EmptyBorder(15,0,10,0));
		
		return panelButton;
	}
	
	/**
	 * Set preference dialog.
	 * @param pref
	 */
	public static void setPreferenceDialog(HPreferenceDialog pref) {
		HAppointmentDialog.pref = pref;
	}

	/** 
	 * Display the new appointment dialog. 
	 */
	public static void show(Window parent, String uid) {
		if (uid == null || uid.length() <= 0) return;
		HAppointmentDialog dialog;
		
		// determine which constructor to use
		if (parent instanceof Frame) {
			dialog = new HAppointmentDialog((Frame) parent, uid);
		} else if (parent instanceof Dialog) {
			dialog = new HAppointmentDialog((Dialog) parent, uid);
		} else {
			dialog = new HAppointmentDialog(uid);
		}
		
		dialog.setLocationRelativeToParent();
		dialog.setSize(330, 310);
		dialog.setModal(true);
		dialog.setResizable(false);
		dialog.setVisible(true);
		dialog.dispose();
	}
	
	/**
	 * The listener interface for receiving action
	 * events from buttons.
	 */
	protected class ButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			Object source = e.getSource();
			setVisible(false);
			
			if (button[0] == source) {
				int time[] = this.extractTime(((Date) timePicker.getValue()).toString());
				Calendar cal = datePicker.getCalendar();
				cal.set(Calendar.HOUR_OF_DAY, time[0]);
				cal.set(Calendar.MINUTE, time[1]);
				cal.set(Calendar.SECOND, time[2]);
				
				// create appointment
				AppointmentManager.setAppointment(uid,
						datePicker.getTimeZone(), cal.getTimeInMillis());
			}
		}
		
		/**
		 * Extracts the time values from a date string.
		 */
		private int[] extractTime(String time) {
			String hms = time.split("\\s")[3];
			String[] arr = hms.split(":");
			int ret[] = new int[3];
			
			for (int i=0; i<ret.length; i++) {
				ret[i] = Integer.parseInt(arr[i]);
			}
			
			return ret;
		}
		
	}
	
	/**
	 * The listener interface for receiving action
	 * events from the 'change your reminder settings' link.
	 */
	protected class LinkListener implements ActionListener  {

		public void actionPerformed(ActionEvent e) {
			if (pref != null) {
				if (!pref.isInit()) pref.init();
				pref.showAlerts();
			}
		}
		
	}
}
