/*
 * Shows stored instant-message history entries in a dialog, with a date list on the left, the
 * selected entry's text on the right, and a button that removes an entry. Construction builds the
 * layout and then calls restoreHistory, which hands the directory listing to a low-priority
 * background thread. That thread turns each file name into a readable time, appends an item to the
 * shared vector under its lock and posts a list refresh to the event thread. Selecting an item
 * reads its file on the event thread, and removing one drops it from the vector, refreshes the
 * list and deletes the file.
 */
package garmeto.client.widget.dialog;

import garmeto.arch.core.FileConstant;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.lnf.TextCellRenderer;
import garmeto.client.widget.HScrollPane;
import garmeto.util.DataIOHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Calendar;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

//---------------------------------------------------------------------------
public class IMHistoryEditor extends HGenericDialog {
	// Fields
	//-----------------------------------------------------------------------
	private final String msg =
		"<html>Please select the desired date for display or click remove to delete history.</html>";
	/**
	 * Shared between the loader thread, which appends, and the remove button, which deletes; both
	 * lock on it while changing it, and the list is refilled from it after each change.
	 */
	private Vector<HistoryItem> vec;
	private JList list;
	private JTextArea details;

	public static final int WIDTH = 500;
	public static final int HEIGHT = 500;
	/**
	 * Each regular file in this directory is one history entry, and its name must be a millisecond
	 * timestamp because convertDateTime parses it as a long.
	 */
	public static final String IM_HISTORY_DIR =
		FileConstant.STATE_DIR + File.separator + "history"
			+ File.separator + "message";

	// Constructors
	//-----------------------------------------------------------------------
	public IMHistoryEditor() {
		// The no-argument form relies on the superclass default constructor before building the
		// same layout.
		this.init();
	}

	public IMHistoryEditor(Frame frame) {
		super(frame);
		this.init();
	}

	public IMHistoryEditor(Dialog dialog) {
		super(dialog);
		this.init();
	}

	// Init
	//-----------------------------------------------------------------------
	private void init() {
		// Initial capacity only; the vector grows past 20 entries as files are found.
		vec = new Vector<HistoryItem>(20);
		list = new JList();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new TextCellRenderer());
		// Fires on every selection change and loads the chosen file into the text area.
		list.addListSelectionListener(new SelectionListener());

		// One border instance is reused for both scroll panes: a 1-pixel black line with 1 pixel
		// of padding inside.
		CompoundBorder border =
			new CompoundBorder(
				new LineBorder(Color.black, 1),
				new EmptyBorder(1, 1, 1, 1));

		details = new JTextArea("Please select a history item on the left...");
		details.setWrapStyleWord(true);
		details.setLineWrap(true);
		details.setEditable(false);
		details.setBorder(new EmptyBorder(0, 0, 0, 0));
		HScrollPane pane = new HScrollPane(details);
		pane.setOpaque(false);
		pane.getViewport().setOpaque(false);
		pane.setBorder(border);

		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));

		HScrollPane listPane = new HScrollPane(list);
		listPane.setOpaque(false);
		listPane.getViewport().setOpaque(false);
		listPane.setBorder(border);

		JSplitPane splitPane = new JSplitPane();
		// Gives the date column 150 pixels; the message pane takes the rest.
		splitPane.setDividerLocation(150);
		splitPane.setLeftComponent(initLabel("Date & Time", listPane));
		splitPane.setRightComponent(initLabel("Message", pane));

		panel.add(splitPane, BorderLayout.CENTER);

		// Final layout
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BorderLayout());
		JLabel label = new JLabel(msg);
		label.setOpaque(false);
		label.setBorder(new EmptyBorder(10, 10, 0, 10));
		contentPane.add(label, BorderLayout.NORTH);
		contentPane.add(panel, BorderLayout.CENTER);
		contentPane.add(initButtons(), BorderLayout.SOUTH);

		this.setTitle("Garmeto - IM History Editor");
		// Runs last so the list exists before the loader thread starts posting updates to it.
		this.restoreHistory();
	}

	private Component initLabel(String title, Component c) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);

		// Init label
		JLabel label = new JLabel(title);
		label.setOpaque(true);
		// Opaque is set first so the grey theme background is actually painted behind the header
		// text.
		label.setBackground(DefaultTheme.GREY_THEME);
		label.setBorder(new EmptyBorder(3, 3, 3, 0));
		label.setHorizontalAlignment(SwingConstants.LEFT);

		panel.add(label, BorderLayout.NORTH);
		panel.add(c, BorderLayout.CENTER);
		return panel;
	}

	private JComponent initButtons() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setOpaque(false);

		// Init button
		JButton btn = new JButton();
		// initButton builds the button from three image paths, replacing the JButton created just
		// above.
		btn =
			this.initButton(
				FileConstant.BUTTON_DIR + "btn_remove.png",
				FileConstant.BUTTON_DIR + "btn_remove_on.png",
				FileConstant.BUTTON_DIR + "btn_remove_dw.png");
		btn.addActionListener(new ButtonListener());

		// Glue before the button pushes it to the right edge, and the border leaves 20 pixels
		// after it.
		panel.add(Box.createHorizontalGlue());
		panel.add(btn);
		panel.setBorder(new EmptyBorder(15, 0, 10, 20));
		return panel;
	}

	public void restoreHistory() {
		File dir = new File(IM_HISTORY_DIR);
		// A missing directory, or a path that is a plain file, leaves the list empty and starts no
		// thread.
		if (dir.exists() && dir.isDirectory()) {
			File[] fileList = dir.listFiles();

			// listFiles returns null on an I/O error, so both null and an empty array are skipped.
			if ((fileList != null) && (fileList.length > 0)) {
				Thread t = new Thread(new HistoryUpdateThread(fileList));
				// Minimum priority keeps the file scan behind the interface; calling
				// restoreHistory again starts another scan, and the contains check skips entries
				// already in the vector.
				t.setPriority(Thread.MIN_PRIORITY);
				t.start();
			}
		}
	}

	// ButtonListener
	//-----------------------------------------------------------------------
	protected class ButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Under single selection this is the one chosen item, or null when nothing is
			// selected, in which case the click does nothing.
			HistoryItem item = (HistoryItem) list.getSelectedValue();
			if (item != null) {
				// Remove from list and file system
				synchronized (vec) {
					// Locked because the loader thread may be appending at the same time.
					vec.remove(item);
				}
				list.setListData(vec);
				// The entry leaves the list before its backing file is deleted.
				item.ref.delete();
			}
		}
	}

	// HistoryUpdateThread
	//-----------------------------------------------------------------------
	private class HistoryUpdateThread implements Runnable {
		// Fields
		//-------------------------------------------------------------------
		private File[] fileList;

		// Constructor
		//-------------------------------------------------------------------
		protected HistoryUpdateThread(File[] list) {
			// Keeps the listing taken when restoreHistory ran; files added later are not seen by
			// this run.
			fileList = list;
		}

		// Run
		//-------------------------------------------------------------------
		public void run() {
			for (int i = 0; i < fileList.length; i++) {
				// Subdirectories are skipped.
				if (fileList[i].isFile()) {
					HistoryItem item = new HistoryItem();
					item.ref = fileList[i];

					if (!vec.contains(item)) {
						// A name that does not parse as a long makes convertDateTime throw
						// NumberFormatException, which ends this thread and leaves the remaining
						// files unlisted.
						String name = fileList[i].getName();

						// Convert time
						item.dateTime = this.convertDateTime(name);

						// Add to list
						synchronized (vec) {
							vec.add(item);
						}

						// Update component
						SwingUtilities.invokeLater(new Runnable() {
							// Swing components are changed on the event dispatch thread, so the
							// refresh is posted there; one refresh is posted per added file.
							public void run() {
								list.setListData(vec);
							}
						});
					}
				}
			}
		}

		// Convert Time
		//-------------------------------------------------------------------
		private String convertDateTime(String timeStr) {
			// Reads the name as milliseconds since the epoch in the default time zone and formats
			// it as day.month.year hour:minute with an am or pm suffix.
			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(new Long(timeStr).longValue());
			String date = now.get(Calendar.DAY_OF_MONTH) + "";
			if (date.length() < 2) {
				date = "0" + date;
			}
			// Calendar months start at 0, hence the +1: January's 0 becomes 1 and then "01".
			String month = (now.get(Calendar.MONTH) + 1) + "";
			if (month.length() < 2) {
				month = "0" + month;
			}
			// HOUR is the 12-hour field running 0 to 11, so 12:07 in the afternoon comes out as
			// "00:07pm".
			String hour = now.get(Calendar.HOUR) + "";
			if (hour.length() < 2) {
				hour = "0" + hour;
			}
			String min = now.get(Calendar.MINUTE) + "";
			if (min.length() < 2) {
				min = "0" + min;
			}

			String hourMin = hour + ":" + min;
			String amPm = null;
			// AM_PM is 0 before noon and 1 from noon on.
			if (0 == now.get(Calendar.AM_PM)) {
				amPm = hourMin + "am";
			} else {
				amPm = hourMin + "pm";
			}

			// The year is not padded; day 5, month index 0, hour 9 and minute 30 before noon give
			// "05.01.<year> 09:30am".
			return date + "." + month + "." + now.get(Calendar.YEAR) + " "
				+ amPm;
		}
	} // End of HistoryUpdateThread class

	// HistoryItem
	//-----------------------------------------------------------------------
	private class HistoryItem {
		/**
		 * Backing file whose path identifies the entry and which the remove button deletes.
		 */
		private File ref;
		/**
		 * Formatted time, returned by toString for display in the list.
		 */
		private String dateTime;

		public boolean equals(Object o) {
			if (o instanceof HistoryItem) {
				HistoryItem item = (HistoryItem) o;
				// Paths are compared only when both files have a nonzero size in bytes; any other
				// pair is unequal.
				if ((ref != null) && (ref.length() > 0)) {
					if ((item.ref != null) && (item.ref.length() > 0)) {
						return (ref.compareTo(item.ref) == 0);
					}
				}
			}
			return false;
		}

		public String toString() {
			return dateTime;
		}
	} // End of HistoryItem class

	// SelectionListener
	//-----------------------------------------------------------------------
	private class SelectionListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			// Ignores the intermediate events fired while a selection is still changing, so the
			// file is read once per final choice.
			if (!e.getValueIsAdjusting()) {
				if (!list.isSelectionEmpty()) {
					details.setText("Loading, please wait...");

					// Load history
					HistoryItem item = (HistoryItem) list.getSelectedValue();
					try {
						// The read runs here on the event thread; a null result and any exception
						// both show the same fallback text, and an exception also opens an error
						// dialog.
						String msg = DataIOHandler.read(item.ref);
						if (msg != null) {
							details.setText(msg);
						} else {
							details.setText("No valid history data found.");
						}
					} catch (Exception ex) {
						details.setText("No valid history data found.");
						HOptionDialog.showMessageDialog(
							dialog,
							"Garmeto - History Error",
							"Unable to read history.");
					}
				} else {
					// Reached when the selection is cleared, which brings back the starting
					// prompt.
					details.setText(
						"Please select a history item on the left...");
				}
			}
		}
	} // End of SelectionListener class
} // End of IMHistoryEditor class
//---------------------------------------------------------------------------
