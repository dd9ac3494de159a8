/*
 * Shows the user's appointments in a table, built from XML files kept in a local appointments
 * state directory, one file per appointment. Rows live in a shared Vector of ItemData that a
 * background RetrieveItemThread fills and the Swing event thread reads, with copies and removals
 * done under the vector's lock. A minute-long Swing Timer starts a retrieval when none is pending,
 * cancels appointments whose time passed over a minute ago, and refreshes the service meter. A
 * right-click popup menu and double-click route the selected row to viewing, answering,
 * cancelling, messaging, contact and privacy actions. Static alert settings are loaded by
 * RestoreThread and decide whether new appointments play a sound or open a popup.
 */
package garmeto.client.widget.panel;

import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.JITComponent;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaAppointment;
import garmeto.arch.metadata.MetaMessage;
import garmeto.client.AppointmentManager;
import garmeto.client.ClientAdapter;
import garmeto.client.ContactsManager;
import garmeto.client.DataBrowsingManager;
import garmeto.client.GarmetoClient;
import garmeto.client.InboxManager;
import garmeto.client.ItemViewer;
import garmeto.client.PrivacyManager;
import garmeto.client.RemoteDataManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.lnf.HAppointmentCellRenderer;
import garmeto.client.lnf.HTableCellRenderer;
import garmeto.client.player.AudioPlayer;
import garmeto.client.widget.HAlertPopupWindow;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.dialog.HFlowerSelectionDialog;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.dialog.HPreferenceDialog;
import garmeto.client.widget.dialog.HUploadFileDialog;
import garmeto.util.ByteVector;
import garmeto.util.SystemLogger;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import org.w3c.dom.Document;

/**
 * HAppointmentsPanel class displays the list of available/ received appointments.
 */
public class HAppointmentsPanel extends JPanel implements JITComponent, ActionListener{
	
	private static final long serialVersionUID = 2291346068918300439L;
	public static final String[] APPOINTMENT_TYPE = {"Request", "Notice"};
	/**
	 * Index 0 (Pending) decides whether a request can still be answered, index 1 is written to a
	 * row and its file on acceptance, and index 2 is the dialog answer treated as a decline.
	 */
	public static final String[] STATUS_TYPE = {"Pending", "Accepted", "Declined", "Cancelled"};
	
	private boolean isInit;
	private JLabel recievedStatus;
	private final String[] header = {"Name", "Date/Time", "Status" };
	private JTable table;	
	private JPopupMenu popup;
	/**
	 * "#" entries become separators and index 1 becomes a submenu holding subitem; MenuAction
	 * matches clicked labels against fixed indices of this array, so reordering it means updating
	 * that dispatch too.
	 */
	private final String[] item = {"Send Message", "Send Other", "Send File", "#",
								   "View Request", "Cancel Appointment", "Edit Appointment Reminder...", "#",
								   "View Profile", "Add to Contacts...", "Bookmark User", "Block User"};
	private final String[] subitem = {"Send Flower"};
	private JComponent result;
	private JPanel contentPanel;
	/**
	 * Row i of the table is element i of this vector, so a selected row index is used directly as
	 * a vector index.
	 */
	private Vector<ItemData> recievedItem;
	/**
	 * Holds the retrieval currently running; the timer starts a new retrieval only while this is
	 * empty, and each RetrieveItemThread removes itself when done.
	 */
	private Vector<Runnable> task;
	private PopupListener popupListener;	
	private static boolean isPopupAlert;
	private static String audioAlert;
	private static boolean isMute;
	private HAppointmentCellRenderer renderer;
	/**
	 * Each file's name is the appointment reference that identifies a row and is passed to the
	 * server in responses.
	 */
	private static final String appointmentDir = FileConstant.STATE_DIR + File.separator + "appointments";
	private static HPreferenceDialog pref;
	
	/**
	 * Static, so each new panel replaces it and startUpdate/stopUpdate act only on the most
	 * recently built panel's timer.
	 */
	private static Timer reloadTimer;
	private Thread receiveThread;
	/**
	 * True until the first retrieval finishes; during that pass non-Pending appointments are not
	 * marked new and are not counted for alerts.
	 */
	private boolean isFirst;
	
	public HAppointmentsPanel(){
		super(new BorderLayout());
		this.setOpaque(false);
		this.isFirst = true;
		
		this.task = new Vector<Runnable>();
		this.recievedItem = new Vector<ItemData>(25);
		this.recievedStatus = new JLabel("No new appointment found...");
		contentPanel = new JPanel(new BorderLayout());
		
		// Fires every 60 seconds after a first delay of 7 seconds, calling actionPerformed on this
		// panel.
		reloadTimer = new Timer(60000, this);
		reloadTimer.setInitialDelay(7000);
		reloadTimer.start();
		
		// Alert settings are restored off the event thread, so they may still hold defaults when
		// the first retrieval ends.
		new Thread(new RestoreThread()).start();
	}

	/**
	 * Timer callback: starts a retrieval unless one is registered in task, then cancels expired
	 * appointments and refreshes the meter.
	 */
	public void actionPerformed(ActionEvent event) {
		synchronized (task){
			if (task.isEmpty()){
				startRetrieval();
			}
		}
		
		Object[] objItem = null;
		// Working on an array copy lets cancelItem remove elements from the vector while the loop
		// goes on.
		synchronized (recievedItem){
			objItem = recievedItem.toArray();
		}
				
		if (objItem != null  && objItem.length > 0){
			ItemData iData = null;
			
			// tm is the appointment time in milliseconds, so an item whose tm is 90000 ms before
			// now lies past this cutoff and is cancelled without confirmation.
			long time = System.currentTimeMillis() - 60000L;
			for (int i = 0; i < objItem.length; i++){
				iData = (ItemData) objItem[i];
				if (time > iData.tm){
					cancelItem(iData, false, i);
				}
			}
		}
		RemoteDataManager.downloadHiitchometer();
		HServicePanel.restoreMeter();
	}
	
	/**
	 * Asks AppointmentManager to cancel by reference and only changes the list if that returns
	 * true; isConfirm is passed through so timer cancels skip confirmation while menu cancels
	 * request it.
	 */
	private void cancelItem(ItemData iData, boolean isConfirm, int index){
		if (AppointmentManager.cancelAppointment(null, iData.reference, isConfirm)){
			if (!recievedItem.isEmpty()){						
				int sel = index;				
				// A negative index marks a menu-triggered cancel, which removes the selected row;
				// any other index removes the element equal to iData, matched by reference.
				if (index < 0){
					sel = table.getSelectedRow();
				}
						
				synchronized (recievedItem){
					if (index < 0){
						recievedItem.remove(sel);
					}
					else{
						recievedItem.remove(iData);
					}
				}
			}
			
			table.revalidate();
			contentPanel.revalidate();
			
			// Pushes the remaining row count to the toggle panel so its badge follows the list.
			HTogglePanel.setItemCount(2, recievedItem.size());
		}
	}
	
	/**
	 * Formats day.month.year plus a 24-hour time with an am/pm suffix; for example day 5 of month
	 * index 2 at 14:07 gives "5.3." then the year, a space and "14:07pm". viewNotice and
	 * viewRequest split this on the single space, so the format must keep exactly one.
	 */
	public static String extractDateTime(Calendar calendar){
		String date = calendar.get(Calendar.DATE) + "." + (calendar.get(Calendar.MONTH)+1) + "." + calendar.get(Calendar.YEAR);
		String time = calendar.get(Calendar.HOUR_OF_DAY) + ":";
		
		int min = calendar.get(Calendar.MINUTE);
		// Pads minutes below 10 so 9 becomes "09".
		if (min < 10){
			time += "0" + min;
		}
		else{
			time += min;
		}
		
		if (calendar.get(Calendar.AM_PM) == Calendar.AM){
			time += "am";
		}
		else{
			time += "pm";
		}
		return date + " " + time;
	}
	
	/**
	 * Initializes all the user interface.
	 */
	public void init(){
		recievedStatus.setOpaque(false);
		recievedStatus.setBorder(new EmptyBorder(2, 10, 2, 2));
		this.add(recievedStatus, BorderLayout.NORTH);
		
		contentPanel.setOpaque(false);
		this.add(contentPanel, BorderLayout.CENTER);
		
		// Flagged as initialised before the first retrieval so callers checking isInit see the
		// panel as ready.
		this.isInit = true;
		startRetrieval();
	}
	
	/**
	 * Scales the column's current preferred width; with Swing's default of 75, a base of 0.7 gives
	 * 52 and 0.5 gives 37.
	 */
	private void initColumnWidth(TableColumn column, float base){
		column.setPreferredWidth((int) (column.getPreferredWidth() * base));	
	}
	
	/**
	 * Builds the popup once, all leaf items sharing one MenuAction that dispatches on label text.
	 */
	private void initMenu(){
		MenuAction action = new MenuAction();
		JMenu contact = null;
		for (int i = 0; i < item.length; i++){
			if ("#".compareTo(item[i]) == 0){
				popup.add(new JSeparator());
			}
			else if (i == 1){
				contact = new JMenu(item[i]);
				popup.add(contact);
			}
			else{
				JMenuItem popupItem = new JMenuItem(item[i]);
				popupItem.addActionListener(action);
				popup.add(popupItem);
			}
		}
		// contact is non-null here because index 1 always takes the submenu branch above.
		for (int i = 0; i < subitem.length; i++){
			JMenuItem popupItem = new JMenuItem(subitem[i]);
			popupItem.addActionListener(action);
			contact.add(popupItem);
		}
	}
	
	/**
	 * Builds a fresh panel for each retrieval; with no rows it returns an empty bordered panel and
	 * leaves the table field holding whatever table was built before.
	 */
	private JComponent initResultTable(){
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		
		if (!recievedItem.isEmpty()){
			// One listener is kept and attached to every rebuilt table.
			if (popupListener == null){
				popupListener =  new PopupListener();
			}			
			table = new JTable(new ResultTableModel());
			table.setShowGrid(false);
			table.setSelectionBackground(DefaultTheme.LIGHT_PINK_THEME);
			table.setCellSelectionEnabled(false);
			table.setColumnSelectionAllowed(false);
			table.setRowSelectionAllowed(true);
			table.setIntercellSpacing(new Dimension(0, 1));
			table.setOpaque(false);
			
			renderer = new HAppointmentCellRenderer();
			// Registered for String, which covers every column because the model reports String
			// for all of them.
			table.setDefaultRenderer(String.class, renderer);
			table.addMouseListener(popupListener);
			
			table.getTableHeader().setDefaultRenderer(new HTableCellRenderer());
			// Narrows the Name and Status columns so Date/Time gets the remaining width.
			initColumnWidth(table.getColumnModel().getColumn(0), 0.7f);
			initColumnWidth(table.getColumnModel().getColumn(2), 0.5f);
			
			final HScrollPane scroll = new HScrollPane(table);			
			scroll.setOpaque(false);
			scroll.getViewport().setOpaque(false);
			scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
			//add to panel
			panel.add(scroll, BorderLayout.CENTER);
			table.repaint();
		}
		panel.setBorder(new EmptyBorder(1, 1, 1, 1));
		return panel;
	}
	
	/**
	 * Checks the user interface has been initialized or not.
	 * 
	 * @return true if the user interface has been initialized
	 * 		 otherwise false
	 */
	public boolean isInit(){
		return this.isInit;
	}
	
	/**
	 * Set a reference of HPreferenceDialog.
	 * 
	 * @param pref
	 * 			The HPreferenceDialog object that is used to re-initialize alert user interface.
	 */
	public static void setPreferenceDialog(HPreferenceDialog pref){
		HAppointmentsPanel.pref = pref;
	}
	
	public static void setAudioAlert(String audioAlert, boolean isMute){
		HAppointmentsPanel.audioAlert = audioAlert;
		HAppointmentsPanel.isMute = isMute;
	}
	
	public static void setPopupAlert(boolean isPopupAlert){
		HAppointmentsPanel.isPopupAlert = isPopupAlert;
	}
	
		
	/**
	 * Starts retrieving the appointments in a background thread,
	 * unless a retrieval is already running.
	 */
	public void startRetrieval(){
		// Only one retrieval thread runs at a time; a call during a running retrieval is dropped.
		if (receiveThread != null && receiveThread.isAlive()){
			return;
		}
		RetrieveItemThread reItem = new RetrieveItemThread();
		// Registering the task before the thread starts keeps the timer from launching a second
		// retrieval in between.
		synchronized (task){
			task.add(reItem);
		}
		receiveThread = new Thread(reItem);		
		// Lowest priority so file reading and downloading yield to the interface.
		receiveThread.setPriority(Thread.MIN_PRIORITY);		
		receiveThread.start();
	}
	
	public static void stopUpdate(){
		// Acts on the static timer, so it works whatever panel instance is current.
		if (reloadTimer != null){
			reloadTimer.stop();
		}
	}
	
	public static void startUpdate(){
		if (reloadTimer != null && !reloadTimer.isRunning()){
			reloadTimer.start();
		}
	}
	
	/**
	 * Counts rows still flagged new over a snapshot of the vector, for the status label.
	 */
	private int validateNew(){
		int numberOfNew = 0;
		ItemData iData;
		
		Object[] obj = null;
		synchronized (recievedItem){
			obj = recievedItem.toArray();
		}
		
		for (int i = 0; i < obj.length; i++){
			iData = (ItemData) obj[i];
			if (iData.isNew){
				numberOfNew++;
			}
		}
		return numberOfNew;
	}	
		
	/**
	 * Opens the row's file by its reference; afterwards the row is no longer new and the status
	 * label and table are refreshed.
	 */
	private void viewItem(ItemData iData){
		int appointType = iData.type;
		String reference = iData.reference;
		File file = new File(appointmentDir + File.separator + reference);
		// Type 11 goes through viewRequest and type 7 through viewNotice; other type values only
		// refresh the status text and leave the row new.
		if (appointType == 11){
			viewRequest(iData.uid, file, iData.dateTime);
			iData.isNew = false;
		}
		else if (appointType == 7){
			viewNotice(file, iData.dateTime);
			iData.isNew = false;
		}		
		this.recievedStatus.setText("<html>You have <b>" + validateNew() + "</b> new appointment(s).</html>");
		table.revalidate();
		table.repaint();
	}
	
	/**
	 * view the notice sent by another user, 
	 * this method retrieve the information from a file in order to put into dialog for view purposes.
	 * 
	 * @param file
	 * 		a file object that contain appointment infromation.
	 * @param dateTime
	 * 		Date/Time of the appointment.
	 */
	public void viewNotice(File file, String dateTime){
		// Shows a wait cursor while the file is read and restores the previous cursor before the
		// dialog opens.
		Cursor cursor = this.getCursor();
		this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				
		MetaMessage meta = new MetaMessage(file);		
		String message = meta.getMessage();
		// dateTime comes from extractDateTime, so index 0 is the date and index 1 the time.
		String[] dateTimeAppoint = dateTime.split("\\s");
		String newTag = "<br><br><center>Date: <b>" + dateTimeAppoint[0] + "</b> Time: <b>" + dateTimeAppoint[1] + "</b></center>"; 
		StringBuffer strBuff;
		// The date/time block goes just before the last closing html tag; a tag at position 0 or
		// none found means it is appended at the end instead.
		int index = message.lastIndexOf("</html>");
		if (index > 0){
			strBuff = new StringBuffer(message).insert(index, newTag);
		}
		else{
			strBuff = new StringBuffer(message).insert(message.length(), newTag);
		}
		message = strBuff.toString();
		
		// The dialog title takes the name column of the selected row, so a row must be selected
		// when this is called.
		String appointUID = (String)table.getValueAt(table.getSelectedRow(), 0);
		String title = "Garmeto - Appointment Notice ("+ appointUID + ")";
		
		this.setCursor(cursor);
		
		if (( message != null ) && ( message.length() > 0 )){
			HOptionDialog.showMessageDialog(title, message);
		}
		else{
			HOptionDialog.showMessageDialog(title, "Appointment message is empty or corrupted.");
		}
	}
	
	/**
	 * view the request sent by another user and process the response accordingly.
	 * 
	 * @param file
	 * 		a file object that contains appointment information.
	 * @param dateTime
	 * 		Date/Time of the appointment.
	 */
	public void viewRequest(String uid, File file, String dateTime){
		// Lets the user answer a Pending request and sends the response to the server; a request
		// with any other status is shown read-only through viewNotice.
		MetaMessage meta = new MetaMessage(file);
		
		String status = meta.getStatus();
		if (STATUS_TYPE[0].compareTo(status) != 0){
			viewNotice(file, dateTime);
			return;
		}
		
		String message = meta.getMessage();		
		String[] dateTimeAppoint = dateTime.split("\\s");
		String newTag = "<br><br><center>Date: <b>" + dateTimeAppoint[0] + "</b> Time: <b>" + dateTimeAppoint[1] + "</b></center>"; 
		StringBuffer strBuff;
		int index = message.lastIndexOf("</html>");
		if (index > 0){
			strBuff = new StringBuffer(message).insert(index, newTag);
		}
		else{
			strBuff = new StringBuffer(message).insert(message.length(), newTag);
		}
		message = strBuff.toString();
		
		String appointUID = (String)table.getValueAt(table.getSelectedRow(), 0);
		String title = "Garmeto - Request Appointment ("+ appointUID + ")";
		
		String option = HOptionDialog.showRequestDialog(null, title, message);
		if (( option != null ) && ( option.length() > 0 )){
			boolean isAcceptable = true;			
			// Only the Declined answer counts as a refusal; any other non-empty answer is sent as
			// acceptance.
			if (option.compareTo(STATUS_TYPE[2]) == 0){
				isAcceptable = false;
			}
			/*
			 * Prepare an instruction and send notification to the user
			 */
			MetaAppointment meta_ap = new MetaAppointment();
			// The response carries the sender uid, the file name as the appointment reference, and
			// the accept flag, sent as one instruction to the default server.
			meta_ap.addResponseInstruction(uid, file.getName(), isAcceptable);
			ByteVector byteVector = new ByteVector(1);
			byteVector.setInstruction(meta_ap.getBytes());
			boolean isSuccess = ClientAdapter.booleanRequest(byteVector, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
			// On a failed send nothing local changes, so the request stays Pending and can be
			// answered again.
			if (!isSuccess){
				title = "Garmeto - Appointment Response Failed ("+ appointUID + ")";
				message = "Unable to notify <b>" + appointUID + "</b> about your response to his/her appointment.";
				HOptionDialog.showMessageDialog(null, title, message);
			}
			else{
				/*
				 * delete the appointment request
				 */
				if (!isAcceptable){
					// A successful decline deletes the file and removes the selected row, so the
					// next retrieval will not reload it.
					file.delete();
					/*
					 * remove from table
					 */
					if (!recievedItem.isEmpty()){						
						int sel = table.getSelectedRow();
						synchronized (recievedItem){
							recievedItem.remove(sel);
						}
					}
					
					HTogglePanel.setItemCount(2, recievedItem.size());
				}
				/*
				 * change the status of appointment
				 */
				else{					
					// Acceptance rewrites the status in the file and in the row, so the next
					// retrieval's updateStatus sees no change.
					ItemViewer.changeStatus(meta, STATUS_TYPE[1]);
					recievedItem.get(table.getSelectedRow()).status = STATUS_TYPE[1];
				}
				table.revalidate();
				table.repaint();
				contentPanel.revalidate();
			}
		}
	}
	
	/**
	 * A table model thats display the result in a JTable-like object,
	 * It will extract the information from a vector of ItemData objects.
	 * 
	 */
	private class ResultTableModel extends AbstractTableModel{
		private static final long serialVersionUID = -7839631485595753809L;

		@Override
		public String getColumnName(int index) {
			return header[index];
		}

		@Override
		/*
		 * Return the size of vector = how many row are available in a list
		 */
		public int getRowCount() {
			// Row count follows the shared vector directly, so a removal shows once the table
			// revalidates.
			if (!recievedItem.isEmpty()){
				return recievedItem.size();
			}
			else{
				return 0;
			}
		}

		@Override
		public int getColumnCount() {
			return header.length;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			ItemData data = null;
			
			// Returns null for every cell while the list is empty; otherwise the row index reads
			// the vector directly.
			if (!recievedItem.isEmpty()){
				synchronized (recievedItem){
					data = recievedItem.get(rowIndex);
				}
			}
			else{
				return null;
			}
			
			/*
			 * check column [0] if match, return DisplayName. 
			 */			
			if (columnIndex == 0){
				return data.name;
			}
			/*
			 * check column [1] if match, return Date/Time
			 */
			else if (columnIndex == 1){
				return data.dateTime;
			}
			/*
			 * check column [2] if match, return Status
			 */
			else if (columnIndex == 2){
				String status = data.status;
				// The new marker is added only to the displayed text; the stored status stays
				// plain so it can be compared with file values.
				if (data.isNew){
					status += " [New]";
				}
				return status;
			}
			else{
				return null;
			}
		}
		
		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex){
			return false;
		}
		
		//===========All columns hold String values
		@Override
		public Class<String> getColumnClass(int columnIndex){
			// Reporting String for every column makes the String renderer apply table-wide.
			return String.class;
		}		
	}
	
	/**
	 * class PopupListener extends MouseAdapter
	 * this inner class will display the popup menu, 
	 * when certain criteria are ready.
	 *
	 */
	private class PopupListener extends MouseAdapter {
		public void mousePressed(MouseEvent event) {
			// Any button other than the primary one opens or closes the menu.
			if (event.getButton() != MouseEvent.BUTTON1){
				//Display the popup when right clicked
				if (popup == null) {
					// The popup is built lazily on first use and then reused.
					popup = new JPopupMenu("Appointment Menu");
					initMenu();
				}				
				// A second press while the menu is visible hides it instead of reopening it.
				if (!popup.isVisible()) {
					int row = table.getSelectedRow();
					if (row >= 0){
						// The menu opens at the mouse x just below the selected row's cell, and
						// only when a row is selected.
						Rectangle rect = table.getCellRect(row, table.getSelectedColumn(), true);
						popup.show(table, event.getX(), rect.y + rect.height);
					}
				}
				else{
					popup.setVisible(false);
				}
			} 
		}
		/**
		 * A double click opens the selected row through viewItem, as the View Request menu item
		 * does.
		 */
		public void mouseClicked(MouseEvent event){
			if (event.getClickCount() == 2){			
				ItemData data = null;			
				synchronized (recievedItem){
					data = recievedItem.get(table.getSelectedRow());
				}
				if (data != null){
					viewItem(data);
				}
			}
		}
	}	
	private class MenuAction implements ActionListener{
		public void actionPerformed(ActionEvent event){
			// Actions are told apart by the clicked item's label text, compared against the item
			// and subitem arrays.
			String option = ((JMenuItem) event.getSource()).getText();
			ItemData data = null;
			synchronized (recievedItem){
				data = recievedItem.get(table.getSelectedRow());
			}
						
			if (data != null){
				try{
					// Indices 3 and 7 are separators and index 1 is the submenu, so they have no
					// branch here.
					if (item[0].compareTo(option) == 0){		
						InboxManager.sendMessage(data.uid, null);
					}
					else if (item[2].compareTo(option) == 0){
						HUploadFileDialog.show(null, data.uid);
					}
					else if (item[4].compareTo(option) == 0){
						viewItem(data);					
					}
					else if (item[5].compareTo(option) == 0){
						// A negative index with confirmation makes cancelItem remove the selected
						// row after the user confirms.
						cancelItem(data, true, -1);
					}				
					else if (item[6].compareTo(option) == 0){
						// The shared preference dialog is initialised on first use before its
						// alert section is shown; with no dialog set this item does nothing.
						if (pref != null){
							if (!pref.isInit()){
								pref.init();
							}
							pref.showAlerts();
						}
					}
					else if (item[8].compareTo(option) == 0){
						String displayName = (String) table.getValueAt(table.getSelectedRow(), 0);
						DataBrowsingManager.displayProfile(contentPanel, data.uid, displayName);
					}
					else if (item[9].compareTo(option) == 0){
						ContactsManager.addContact(data.uid, null, null, true, true, null);
					}
					else if (item[10].compareTo(option) == 0){
						ContactsManager.addBookmark(null, data.uid);
					}
					else if (item[11].compareTo(option) == 0){
						// The local block list is updated only when the server-side block
						// succeeds, and the preference dialog is told to reload it.
						if (PrivacyManager.blockUser(null, data.uid, false)){
							PrivacyManager.updateLocalBlockList(data.uid);
							HPreferenceDialog.setRestoreBlockList(true);
						}
					}
					else if (subitem[0].compareTo(option) == 0){
						HFlowerSelectionDialog.show(null, data.uid);
					}
				}
				catch (Exception exception){
					// Any failure in an action is logged so one bad action does not break the
					// menu.
					SystemLogger.printException(exception);
				}
			}
		}
	}	
	
	/**	
	 * RetrieveItemThread class used to load all the appointments from location.
	 * and summarizing it into table.
	 *
	 */
	private class RetrieveItemThread implements Runnable{
		/**
		 * Number of appointments found new in this pass; above zero it triggers the alerts at the
		 * end of run.
		 */
		private int count;
		
		public void run(){
			// Detaches the old result and shows a progress message on the event thread before the
			// slow work starts.
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					if (result != null){
						contentPanel.remove(result);
					}
					
					/*
					 * Set Status Text
					 */
					recievedStatus.setText("Retrieving, Please wait...");
				}
			});
			
			File[] childFiles = null;			
			File parentFile = new File(appointmentDir);
			//check if the appointment directory is created.
			if (parentFile.exists()){
				//get list of child files
				childFiles = parentFile.listFiles();
				// When files already exist they are loaded first as not new, so only files added
				// by the download count as new in the second pass.
				if (childFiles != null && childFiles.length > 0){				
					readSummary(false);
					AppointmentManager.downloadNewAppointments();
					childFiles = parentFile.listFiles();
				}
				else{
					// An empty or missing directory gets a full download rather than just new
					// items.
					AppointmentManager.downloadAppointments();
					childFiles = parentFile.listFiles();
				}
			}
			else{
				parentFile.mkdirs();
				AppointmentManager.downloadAppointments();
				childFiles = parentFile.listFiles();
			}
			// count starts from every entry now in the directory; the second readSummary subtracts
			// those already loaded. For example 5 files with 3 loaded leaves 2, and decrements
			// made during the first pass are discarded here.
			count = childFiles.length;
			readSummary(true);			
			
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					// Keeps the selected row index so the same position is reselected in the
					// rebuilt table when it still exists.
					int index = -1;
					if (table != null){
						index = table.getSelectedRow();
					}
					result = initResultTable();
					contentPanel.add(result, BorderLayout.CENTER);	
					contentPanel.revalidate();
					if (table != null){
						HTogglePanel.setItemCount(2, table.getRowCount());
					}
					else{
						HTogglePanel.setItemCount(2, 0);
					}
					if (index >= 0 && index < table.getRowCount()){
						table.setRowSelectionInterval(index, index);
					}
					
					//update top-control panel
					recievedStatus.setText("<html>You have <b>" + validateNew() + "</b> new appointment(s).</html>");
				}
			});
			// After the first pass, non-Pending appointments read later count as new.
			isFirst = false;
			//==============task completed, so remove this task
			synchronized (task){
				// Removing the task lets the timer start the next retrieval.
				task.remove(this);
			}
			// Sound, popup alert and status hint fire only when this pass found at least one new
			// appointment.
			StartPanel.setAppointments(count);
			if (count > 0){
				if (!isMute){
					AudioPlayer.play(null, audioAlert);
				}
				if (isPopupAlert){
					new HAlertPopupWindow(3, HLoginPanel.getUID(), HAlertPopupWindow.ALERT_STATUS[4], 200);
				}
				GarmetoClient.setStatusHint(8);
			}
		}
		
		/**
		 * Loads every .xml file not yet in the list and, for ones already loaded, refreshes their
		 * status from disk and lowers count.
		 */
		private void readSummary(boolean isNew){
			File parentFile = new File(appointmentDir);
			
			//check if the appointment directory is created.
			if (parentFile.exists()){
				//get list of child files
				File[] childFiles = parentFile.listFiles();
				if (childFiles != null && childFiles.length > 0){
									
					// One probe object is reused; only its reference is set, which is all
					// ItemData.equals compares.
					ItemData data = new ItemData();
					for (int i = 0; i < childFiles.length; i++){
						data.reference = childFiles[i].getName();
						if (childFiles[i].isDirectory()){
							continue;
						}
						if (!data.reference.endsWith(".xml")){
							continue;
						}
						//check if the appointment file has been load before.
						if (!recievedItem.contains(data)){
							// Unseen files are read and placed at the top of the list.
							readItem(childFiles[i], isNew);
						}
						else{
							// Already-loaded files are not new, so they are taken out of the
							// count.
							count --;
							updateStatus(childFiles, data, i);
						}
					}
				}
			}
		}

		/**
		 * Finds the loaded row with the same reference and copies the file's current status into
		 * it when it differs.
		 */
		private void updateStatus(File[] childFiles, ItemData data, int i) {
			Object[] item = null;
			synchronized (recievedItem){
				item = recievedItem.toArray();
			}
			if (item != null && item.length > 0){
				ItemData iData = null;
				String status = null;
				for (int a = 0; a < item.length; a++){
					iData = (ItemData) item[a];
					if (data.reference.compareTo(iData.reference) == 0){
						status = new MetaMessage(childFiles[i]).getStatus();
						// An unchanged status keeps scanning the remaining rows; a changed one is
						// written and ends the search.
						if (iData.status.compareTo(status) == 0){
							continue;
						}
						else{
							iData.status = status;
							break;
						}
					}
				}
			}
		}
		
		//read an appointment file and add its summary to the top of the list
		private void readItem(File file, boolean isNew){
			// Reads uid, time in milliseconds, status and type from the parsed file; the display
			// name is looked up from the uid.
			Document dom = DOMTag.parse(file);			
			ItemData iData = new ItemData();
			iData.uid = TagExtractor.extractTagValue(dom, "uid");
			iData.tm = new Long(TagExtractor.extractTagValue(dom, "dateTime"));
			
			Calendar calendar = new GregorianCalendar();
			calendar.setTimeInMillis(iData.tm);
			
			iData.dateTime = extractDateTime(calendar);
			iData.status = TagExtractor.extractTagValue(dom, "status");
			iData.reference = file.getName();
			iData.type = TagExtractor.extractTagIntValue(dom, "type", null);
			iData.isNew = isNew;
			
			iData.name = DataBrowsingManager.getDisplayName(iData.uid);
			/*
			 * Special case: if status is not "Pending"
			 */
			if (STATUS_TYPE[0].compareTo(iData.status) != 0 && isFirst){
				// On the first pass a non-Pending appointment is shown without the new marker and
				// does not count toward the alert.
				iData.isNew = false;
				count --;
			}
			
			synchronized (recievedItem){
				// Inserting at index 0 puts each newly read appointment at the top, shifting
				// existing rows down.
				recievedItem.add(0, iData);
			}
		}
	}	
	/**
	 * One table row; reference is the file name and tm the appointment time in milliseconds that
	 * also drives the expiry check.
	 */
	private class ItemData{
		protected String uid;
		protected String dateTime;
		protected String status;
		protected String reference;
		protected boolean isNew;
		protected int type;
		protected long tm;
		protected String name;
		
		public boolean equals(Object object){
			// Equality uses the reference alone, which is how Vector.contains and remove find a
			// row by file name.
			ItemData compare = (ItemData) object;			
			return (reference.compareTo(compare.reference) == 0);			
		}
	}
	
	private class RestoreThread implements Runnable{
		public void run(){
			// Restores the popup alert flag and the appointment sound settings from their state
			// files.
			isPopupAlert = HAlertsPreferencePanel.restoreAlertState(HAlertsPreferencePanel.APPOINTMENT_ALERT_FILE);
			
			Object[] align = HSoundsPreferencePanel.restoreAudioState(3,
					FileConstant.AUDIO_DIR + File.separator + "appointment.state");
			// The restored array holds the sound file at index 0 and the mute flag at index 1.
			audioAlert = (String) align[0];
			isMute = (Boolean) align[1];
		}
	}
}
