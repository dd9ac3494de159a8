/*
 * Shows the inbox as a three-column table built from XML item files in the inbox folder under the
 * state directory, reloading it in the background. A repeating Swing timer and init() start
 * RetrieveItemThread, which asks InboxManager for new items, parses each file not yet loaded into
 * an ItemData row, and then rebuilds the table on the event thread. The shared task vector lists
 * running retrievals and downloads, so a timer tick is skipped while any of them is active.
 * recievedItem is the row list that background threads and the table model share, guarded by
 * synchronizing on it. A popup menu and double-clicks act on the selected row, and file downloads
 * run on their own thread while a timer repaints their progress.
 */
package garmeto.client.widget.panel;

import garmeto.arch.core.FileConstant;
import garmeto.arch.core.JITComponent;
import garmeto.client.ContactsManager;
import garmeto.client.DataBrowsingManager;
import garmeto.client.GarmetoClient;
import garmeto.client.InboxManager;
import garmeto.client.ItemViewer;
import garmeto.client.PrivacyManager;
import garmeto.client.SandboxManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.lnf.HItemsCellRenderer;
import garmeto.client.lnf.HTableCellRenderer;
import garmeto.client.player.AudioPlayer;
import garmeto.client.widget.HAlertPopupWindow;
import garmeto.client.widget.HProgressBar;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.dialog.HFlowerSelectionDialog;
import garmeto.client.widget.dialog.HPreferenceDialog;
import garmeto.client.widget.dialog.HUploadFileDialog;
import garmeto.util.SystemLogger;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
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
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

import org.w3c.dom.Document;

public class HItemsPanel extends JPanel implements JITComponent, ActionListener {
	
	private static final long serialVersionUID = 550658775958211417L;
	
	private boolean isInit;
	private JLabel recievedStatus;
	
	private final String[] header = {"Name", "Item", "Status"};
	private JTable t;
	private PopupListener pl;
	private JPopupMenu popup;
	/**
	 * Entries of "#" become separators and index 1 becomes the submenu for subitem. MenuAction
	 * matches a clicked item's text against fixed indexes of this array, so reordering it changes
	 * which action runs.
	 */
	private final String[] item = {"Send Message", "Send Other", "Send File", "#", "View Item", "Remove Item", "#", "View Profile", "Add to Contacts...", "Bookmark User", "Block User"};
	private final String[] subitem = {"Send Flower"};
	/**
	 * Row i of the table is element i here. readItem inserts at index 0, so the items read most
	 * recently appear at the top.
	 */
	private Vector<ItemData> recievedItem;
	private JComponent result;
	private JPanel contentPanel;
	
	private static final String inboxDir = FileConstant.STATE_DIR + File.separator + "inbox";
	
	public static final String[] ITEM_TYPE = {"Request", "Notice", "Message", "Gift", "File", "Testimonial", "Flower", "Referral"};
	/**
	 * Items whose status equals index 2, 3 or 4 (or the last download status) are never flagged as
	 * new.
	 */
	public static final String[] STATUS_TYPE = {"Pending", "Unread", "Read", "Accepted", "Declined"};
	public static final String[] DOWNLOAD_STATUS = {"Download", "Downloading", "Downloaded"};
	
	private static MyTestimonial myTestimonialPanel;
	
	private HItemsCellRenderer rcr;
	/**
	 * Holds each retrieval or download runnable while it runs. actionPerformed starts a timed
	 * reload only when this list is empty.
	 */
	private Vector<Runnable> task;
	private static String downloadDir;
	private ItemViewer itemViewer;
	
	private static boolean isPopupAlert;
	private static String audioAlert;
	private static boolean isMute;
	
	private static Timer reloadTimer;

	public HItemsPanel() {
		super(new BorderLayout());
		setOpaque(false);
		task = new Vector<Runnable>();
		recievedItem = new Vector<ItemData>(25);
		recievedStatus = new JLabel("No new items found...");
		contentPanel = new JPanel(new BorderLayout());
		// Fires every 1 × 60 × 1500 = 90,000 ms, i.e. every 90 seconds. The field is static, so
		// each new panel replaces the timer that stopUpdate and startUpdate control.
		reloadTimer = new Timer(1 * 60 * 1500, this);
		reloadTimer.start();
		// Loads the saved download folder and the alert and sound settings into the static fields
		// off the event thread.
		new Thread(new RestoreThread()).start();
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// The check and the start happen under one lock, so a tick cannot race a task that is just
		// being registered. Java monitors are reentrant, so startRetrieval's own lock on task does
		// not block here.
		synchronized (task) {
			if (task.isEmpty())
				startRetrieval();
		}
	}

	@Override
	public void init() {
		recievedStatus.setOpaque(false);
		recievedStatus.setBorder(new EmptyBorder(2, 10, 2, 2));
		add(recievedStatus, BorderLayout.NORTH);
		contentPanel.setOpaque(false);
		add(contentPanel, BorderLayout.CENTER);
		isInit = true;
		// The first load runs at once, without the empty-task check that timer ticks use.
		startRetrieval();
	}
	
	@Override
	public boolean isInit() {
		return isInit;
	}
	
	/**
	 * "Send Other" at index 1 becomes a JMenu with no listener of its own. The subitem loop adds
	 * to that menu, so it depends on index 1 not being "#".
	 */
	private void initMenu() {
		JMenu menu = null;
		MenuAction action = new MenuAction();
		for (int i = 0; i < item.length; i++) {
			if (item[i].compareTo("#") == 0) {
				popup.add(new JSeparator());
			} else if (i == 1) {
				menu = new JMenu(item[i]);
				popup.add(menu);
			} else {
				JMenuItem m = new JMenuItem(item[i]);
				m.addActionListener(action);
				popup.add(m);
			}
		}
		for (int i = 0; i < subitem.length; i++) {
			JMenuItem subm = new JMenuItem(subitem[i]);
			subm.addActionListener(action);
			menu.add(subm);
		}
	}
	
	/**
	 * Scales the column's current preferred width and truncates the result, e.g. JTable's default
	 * 75 × 0.70 = 52.5 gives 52.
	 */
	private void initColumnWidth(TableColumn tc, float w) {
		tc.setPreferredWidth((int)(tc.getPreferredWidth() * w));
	}
	
	/**
	 * With no items this returns only an empty bordered panel. Otherwise it builds a new JTable
	 * and renderer, replacing t and rcr, while reusing one PopupListener across rebuilds.
	 */
	private JComponent initResultTable() {
		JPanel tablePanel = new JPanel(new BorderLayout());
		tablePanel.setOpaque(false);
		
		if (!recievedItem.isEmpty()) {
			if (pl == null)
				pl = new PopupListener();
			t = new JTable(new ResultTableModel());
			t.setShowGrid(false);
			t.setSelectionBackground(DefaultTheme.LIGHT_PINK_THEME);
			t.setCellSelectionEnabled(false);
			t.setColumnSelectionAllowed(false);
			t.setRowSelectionAllowed(true);
			t.setIntercellSpacing(new Dimension(0, 1));
			t.setOpaque(false);
			rcr = new HItemsCellRenderer();
			t.setDefaultRenderer(String.class, rcr);
			t.addMouseListener(pl);
			JTableHeader th = t.getTableHeader();
			th.setDefaultRenderer(new HTableCellRenderer());
			
			// Only the Name and Status columns shrink, so the Item column takes a larger share of
			// the width.
			initColumnWidth(t.getColumnModel().getColumn(0), 0.70f);
			initColumnWidth(t.getColumnModel().getColumn(2), 0.50f);
			
			HScrollPane scroller = new HScrollPane(t);
			scroller.setOpaque(false);
			scroller.getViewport().setOpaque(false);
			scroller.setBorder(new EmptyBorder(0, 0, 0, 0));
			tablePanel.add(scroller, BorderLayout.CENTER);
			t.repaint();
			Dimension d = th.getPreferredSize();
			th.setPreferredSize(new Dimension(d.width, d.height + 4));
		}
		tablePanel.setBorder(new EmptyBorder(1, 1, 1, 1));
		return tablePanel;
	}
	
	/**
	 * The runnable is listed in task before its thread starts, so a timer tick arriving in between
	 * already sees the panel as busy.
	 */
	public void startRetrieval() {
		RetrieveItemThread tail = new RetrieveItemThread();
		synchronized (task) {
			task.add(tail);
		}
		Thread t = new Thread(tail);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	/**
	 * The item marked Downloading is data, the row last double-clicked, not one chosen by the
	 * arguments. sizeval must parse as a long, because SandboxThread converts it.
	 */
	public void startDownloadItem(String path, File file, String sizeval) {
		if (data != null)
			data.status = DOWNLOAD_STATUS[1];
		SandboxThread tail = new SandboxThread(path, file, sizeval);
		synchronized (task) {
			task.add(tail);
		}
		Thread t = new Thread(tail);
		t.setPriority(Thread.MIN_PRIORITY);
		PaintAction pa = new PaintAction(t, data);
		// Every 500 ms PaintAction repaints the row until the download thread dies, then stops
		// this timer. The timer is handed to the action before it starts so the action can stop
		// it.
		Timer pt = new Timer(500, pa);
		pa.setTimer(pt);
		t.start();
		pt.start();
	}
	
	public static void setAudioAlert(String audioPath, boolean isMute) {
		HItemsPanel.audioAlert = audioPath;
		HItemsPanel.isMute = isMute;
	}
	
	public static void setPopupAlert(boolean isPopup) {
		HItemsPanel.isPopupAlert = isPopup;
	}
	
	/**
	 * Null or empty paths are ignored. Otherwise a separator is appended when missing, e.g. "dl"
	 * becomes "dl" + File.separator.
	 */
	public static void setDownloadDirectory(String path) {
		if (path != null && path.length() > 0) {
			HItemsPanel.downloadDir = path;
			if (!HItemsPanel.downloadDir.endsWith(File.separator))
				HItemsPanel.downloadDir += File.separator;
		}
	}
	
	public static void setTestimonialPanel(MyTestimonial testimonialPnl) {
		HItemsPanel.myTestimonialPanel = testimonialPnl;
	}
	
	public static void stopUpdate() {
		if (reloadTimer != null)
			reloadTimer.stop();
	}

	public static void startUpdate() {
		if (reloadTimer != null && !reloadTimer.isRunning())
			reloadTimer.start();
	}
	
	/**
	 * Expects a selected row, since getSelectedRow returns -1 when none is selected. Clearing and
	 * reselecting the same row makes the table repaint the changed status.
	 */
	public void updateSelectedItemStatus(String status) {
		synchronized (recievedItem) {
			recievedItem.get(t.getSelectedRow()).status = status;
		}
		int row = t.getSelectedRow();
		t.clearSelection();
		if (row >= 0)
			t.setRowSelectionInterval(row, row);
	}
	
	public static void updateTestimonials() throws Exception {
		if (myTestimonialPanel != null)
			myTestimonialPanel.restoreState();
	}
	
	/**
	 * Chooses the viewer call by ITEM_TYPE and reads the item's file from the inbox folder by its
	 * reference. Gift items open nothing, but every type is still marked as seen and the new-item
	 * count is redrawn.
	 */
	private void viewItem(ItemData i) {
		if (itemViewer == null)
			itemViewer = new ItemViewer(this);
		String uid = i.uid;
		String type = i.type;
		File file = new File(inboxDir + File.separator + i.reference);
		if (ITEM_TYPE[0].compareTo(type) == 0) {
			itemViewer.viewRequest(uid, file);
		} else if (ITEM_TYPE[1].compareTo(type) == 0) {
			itemViewer.viewNotice(file, true);
		} else if (ITEM_TYPE[2].compareTo(type) == 0) {
			itemViewer.viewMessage(uid, file, true);
		} else if (ITEM_TYPE[3].compareTo(type) == 0) {
			// gifts have no viewer of their own
		} else if (ITEM_TYPE[4].compareTo(type) == 0) {
			itemViewer.viewDownload(i.size, i.remote, file, downloadDir);
		} else if (ITEM_TYPE[5].compareTo(type) == 0) {
			itemViewer.viewTestimonial(uid, file);
		} else if (ITEM_TYPE[6].compareTo(type) == 0) {
			itemViewer.viewFlower(uid, file, true);
		} else if (ITEM_TYPE[7].compareTo(type) == 0) {
			itemViewer.viewReferral(uid, file, true);
		}
		i.isNew = false;
		recievedStatus.setText("<html>You have <b>" + validateNew() + "</b> new item(s).</html>");
	}
	
	private ItemData data = null;
	
	/**
	 * Copies the list under its lock and counts the copy, so the lock is not held while looping.
	 */
	private int validateNew() {
		ItemData i = null;
		int count = 0;
		Object[] items;
		synchronized (recievedItem) {
			items = recievedItem.toArray();
		}
		for (int a = 0; a < items.length; a++) {
			i = (ItemData)items[a];
			if (i.isNew)
				count++;
		}
		return count;
	}
	
	/**
	 * Fetches the display name off the event thread. Rows show "Updating..." until run() stores
	 * the name and repaints the table.
	 */
	private class UpdateNameThread implements Runnable {
		
		private ItemData it;
		
		protected UpdateNameThread(ItemData it) {
			this.it = it;
		}
		
		@Override
		public void run() {
			if (it != null)
				it.name = DataBrowsingManager.getDisplayName(it.uid, false);
			else
				it.name = "Unknown";
			if (t != null) {
				t.revalidate();
				t.repaint();
			}
		}
	}
	
	/**
	 * Two items are equal when their reference (the XML file name) matches. readSummary's contains
	 * check depends on this to skip files it already loaded.
	 */
	private class ItemData {
		protected String uid;
		protected String type;
		protected String status;
		protected String reference;
		protected String remote;
		protected String size;
		protected String title;
		protected boolean isNew;
		protected String name;
		
		public boolean equals(Object o) {
			ItemData i = (ItemData)o;
			return reference.compareTo(i.reference) == 0;
		}
	}
	
	/**
	 * Reads straight from recievedItem with no copy, so a repaint shows the current rows. The
	 * Status column adds " [New]" for new items, e.g. "Unread [New]".
	 */
	private class ResultTableModel extends AbstractTableModel {

		private static final long serialVersionUID = -336639650624971814L;
		
		public String getColumnName(int col) {
			return header[col];
		}

		public int getRowCount() {
			if (!recievedItem.isEmpty())
				return recievedItem.size();
			else
				return 0;
		}

		public int getColumnCount() {
			return header.length;
		}

		public Object getValueAt(int row, int col) {
			ItemData i = null;
			if (!recievedItem.isEmpty()) {
				synchronized (recievedItem) {
					i = recievedItem.get(row);
				}
				if (col == 0) {
					return i.name;
				} else if (col == 1) {
					return i.title;
				} else if (col == 2) {
					String status = i.status;
					if (i.isNew)
						status += " [New]";
					return status;
				}
			}
			return null;
		}
		
		public boolean isCellEditable(int row, int col) {
			return false;
		}
		
		public Class<String> getColumnClass(int col) {
			return String.class;
		}
	}
	
	private class PopupListener extends MouseAdapter {
		
		/**
		 * Any button other than the left one toggles the popup, which is built on first use. It
		 * opens at the mouse x, just below the selected cell.
		 */
		public void mousePressed(MouseEvent e) {
			if (e.getButton() != MouseEvent.BUTTON1) {
				if (popup == null) {
					popup = new JPopupMenu("Inbox Item Menu");
					initMenu();
				}
				if (!popup.isVisible()) {
					int row = t.getSelectedRow();
					if (row >= 0) {
						Rectangle cr = t.getCellRect(row, t.getSelectedColumn(), true);
						popup.show(t, e.getX(), cr.y + cr.height);
					}
				
				} else
					popup.setVisible(false);
			}
		}
		
		/**
		 * A double-click stores the row in data, which startDownloadItem reads later.
		 */
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 2) {
				synchronized (recievedItem) {
					data = recievedItem.get(t.getSelectedRow());
				}
				if (data != null)
					viewItem(data);
			}
				
		}
	}
	
	private class MenuAction implements ActionListener {
		
		/**
		 * The action is chosen by comparing the clicked menu text with the item and subitem
		 * labels. "Send Other" is a submenu, so it never reaches this listener itself.
		 */
		public void actionPerformed(ActionEvent e) {
			String action = ((JMenuItem)e.getSource()).getText();
			
			ItemData i = null;
			synchronized (recievedItem) {
				i = recievedItem.get(t.getSelectedRow());
			}
			
			if (i != null) {
				try {
					if (item[0].compareTo(action) == 0) {
						InboxManager.sendMessage(i.uid, null);
					} else if (item[2].compareTo(action) == 0) {
						HUploadFileDialog.show(null, i.uid);
					} else if (item[4].compareTo(action) == 0) {
						viewItem(i);
					} else if (item[5].compareTo(action) == 0) {
						// The row is dropped only if InboxManager reports success. The renderer's
						// entry keyed by that row number is removed with it.
						if (InboxManager.removeItem(null, i.reference)) {
							if (!recievedItem.isEmpty()) {
								int row = t.getSelectedRow();
								synchronized (recievedItem) {
									recievedItem.remove(row);
								}
								rcr.remove("" + row);
							}
							t.revalidate();
							contentPanel.revalidate();
							HTogglePanel.setItemCount(3, recievedItem.size());
						}
					} else if (item[7].compareTo(action) == 0) {
						// Passes the resolved display name shown in column 0, not the uid.
						String name = (String)t.getValueAt(t.getSelectedRow(), 0);
						DataBrowsingManager.displayProfile(contentPanel, i.uid, name);
					} else if (item[8].compareTo(action) == 0) {
						ContactsManager.addContact(i.uid, null, null, true, true, null);
					} else if (item[9].compareTo(action) == 0) {
						ContactsManager.addBookmark(null, i.uid);
					} else if (item[10].compareTo(action) == 0) {
						if (PrivacyManager.blockUser(null, i.uid, false)) {
							PrivacyManager.updateLocalBlockList(i.uid);
							HPreferenceDialog.setRestoreBlockList(true);
						}
					} else if (subitem[0].compareTo(action) == 0) {
						HFlowerSelectionDialog.show(null, i.uid);
					}
				} catch (Exception exc) {
					SystemLogger.printException(exc);
				}
			}
		}
	}
	
	/**
	 * Reads already-stored items as not new, downloads more through InboxManager, reads the rest
	 * as new, rebuilds the table, then raises alerts if count is still positive.
	 */
	private class RetrieveItemThread implements Runnable {
		
		/**
		 * Starts as the number of entries in the inbox. It drops by one for each XML file already
		 * loaded and for each file read with a seen status. Example: 5 files, 3 already listed, 1
		 * of the other 2 "Read" gives 5 − 3 − 1 = 1, so alerts fire.
		 */
		private int count;
		
		public void run() {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if (result != null)
						contentPanel.remove(result);
					recievedStatus.setText("Retrieving, Please wait...");
				}
			});
			File[] items = null;
			File inbox = new File(inboxDir);
			if (inbox.exists()) {
				File[] f = inbox.listFiles();
				if (f != null && f.length > 0) {
					// Files already on disk are read first with isNew false, so only items added
					// by the download pass show as new.
					readSummary(false);
					InboxManager.downloadNewItems();
					items = inbox.listFiles();
				} else {
					InboxManager.downloadItems();
					items = inbox.listFiles();
				}
			} else {
				inbox.mkdirs();
				InboxManager.downloadItems();
				items = inbox.listFiles();
			}
			// Resetting count here discards the decrements from the first pass. An empty listing
			// gives 0, and no alert fires.
			count = items.length;
			readSummary(true);
			// The table is rebuilt on the event thread, and the selection is kept if that row
			// index still exists. The task entry is removed only here, so the next timed reload
			// waits until this rebuild has run.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					int selRow = -1;
					if (t != null)
						selRow = t.getSelectedRow();
					result = initResultTable();
					contentPanel.add(result, BorderLayout.CENTER);
					contentPanel.revalidate();
					if (t != null)
						HTogglePanel.setItemCount(3, t.getRowCount());
					else
						HTogglePanel.setItemCount(3, 0);
					synchronized (task) {
						task.remove(RetrieveItemThread.this);
					}
					if (selRow >= 0 && selRow < t.getRowCount())
						t.setRowSelectionInterval(selRow, selRow);
					recievedStatus.setText("<html>You have <b>" + validateNew() + "</b> new item(s).</html>");
				}
			});
			
			// Runs on the background thread right after queuing the rebuild, without waiting for
			// it.
			StartPanel.setItems(count);
			if (count > 0) {
				if (!isMute)
					AudioPlayer.play(null, audioAlert);
				if (isPopupAlert)
					new HAlertPopupWindow(3, HLoginPanel.getUID(), HAlertPopupWindow.ALERT_STATUS[3], 200);
				GarmetoClient.setStatusHint(4);
			}
		}
		
		/**
		 * One probe ItemData is reused, with only its reference set, for the equality lookups.
		 * Directories and files without an .xml suffix are skipped and do not affect count.
		 */
		private void readSummary(boolean isNew) {
			File inbox = new File(inboxDir);
			if (inbox.exists()) {
				File[] f = inbox.listFiles();
				if (f != null && f.length > 0) {
					String name = null;
					ItemData item = new ItemData();
					for (int i = 0; i < f.length; i++) {
						name = f[i].getName();
						item.reference = name;
						if (!f[i].isDirectory() && item.reference.endsWith(".xml")) {
							if (!recievedItem.contains(item))
								readItem(f[i], isNew);
							else
								count--;
						}
					}
				}
			}
		}
		
		/**
		 * A status of Read, Accepted, Declined or Downloaded clears isNew and lowers count. The
		 * row is then inserted at the top.
		 */
		private void readItem(File item, boolean isNew) {
			ItemData i = new ItemData();
			Document itemDoc = DOMTag.parse(item);
			i.uid = TagExtractor.extractTagValue(itemDoc, "uid");
			String[] itType = getItemType(item.getName(), itemDoc);
			i.type = itType[0];
			i.reference = itType[1];
			i.size = itType[2];
			i.remote = itType[3];
			i.title = itType[4];
			i.isNew = isNew;
			i.status = TagExtractor.extractTagValue(itemDoc, "status");
			i.name = "Updating...";
			new Thread(new UpdateNameThread(i)).start();
			if (STATUS_TYPE[2].compareTo(i.status) == 0) {
				i.isNew = false;
				count--;
			} else if (STATUS_TYPE[3].compareTo(i.status) == 0) {
				i.isNew = false;
				count--;
			} else if (STATUS_TYPE[4].compareTo(i.status) == 0) {
				i.isNew = false;
				count--;
			} else if (DOWNLOAD_STATUS[2].compareTo(i.status) == 0) {
				i.isNew = false;
				count--;
			}
			synchronized (recievedItem) {
				recievedItem.add(0, i);
			}
		}
		
		/**
		 * Returns {type, reference, size, remote name, title} based on the file-name prefix,
		 * starting from {null, name, "0", null, null}. A tag value of "Unknown" is treated as
		 * absent. For example, a gift with flower "Rose" becomes Flower with title "Flower -
		 * Rose", while "Unknown" gives Gift with "Gift - ?". An unmatched prefix leaves the type
		 * null.
		 */
		private String[] getItemType(String name, Document itemDoc) {
			String[] val = {null, name, "0", null, null};
			if (name.startsWith("request")) {
				val[0] = ITEM_TYPE[0];
				val[4] = ITEM_TYPE[0] + " - Contact";
			} else if (name.startsWith("notice")) {
				val[0] = ITEM_TYPE[1];
				val[4] = ITEM_TYPE[1] + " - System"; 
			} else if (name.startsWith("message")) {
				val[0] = ITEM_TYPE[2];
				val[4] = ITEM_TYPE[2] + " - Offline";
			} else if (name.startsWith("gift")) {
				String flower = TagExtractor.extractTagValue(itemDoc, "flower");
				if (flower.compareTo("Unknown") != 0) {
					val[0] = ITEM_TYPE[6];
					val[4] = ITEM_TYPE[6] + " - " + flower;
				}
				if (val[0] == null) {
					val[0] = ITEM_TYPE[3];
					val[4] = ITEM_TYPE[3] + " - ?"; 
				}
			} else if (name.startsWith("file")) {
				val[0] = ITEM_TYPE[4];
				name = TagExtractor.extractTagValue(itemDoc, "name");
				if (name.compareTo("Unknown") != 0)
					val[3] = name;
				// The title uses the extracted value even when it is "Unknown", giving "File -
				// Unknown", while the remote name stays null.
				val[4] = ITEM_TYPE[4] + " - " + name;
				String size = TagExtractor.extractTagValue(itemDoc, "size");
				if (size.compareTo("Unknown") != 0)
					val[2] = size;
			} else if (name.startsWith("testimonial")) {
				val[0] = ITEM_TYPE[5];
				val[4] = ITEM_TYPE[5] + " - " + TagExtractor.extractTagValue(itemDoc, "date");
			} else if (name.startsWith("referral")) {
				val[0] = ITEM_TYPE[7];
				val[4] = ITEM_TYPE[7] + " - Referral";
			}
			return val;
		}
		
	}
	
	/**
	 * Takes the progress bar that the renderer keyed by the selected row's number. The bar is
	 * indeterminate during the download and is reset to its minimum after the thread leaves task.
	 */
	private class SandboxThread implements Runnable {
		
		private String src;
		private File des;
		private String size;
		
		protected SandboxThread(String src, File des, String size) {
			this.src = src;
			this.des = des;
			this.size = size;
		}
		
		@Override
		public void run() {
			HProgressBar bar = rcr.get("" + t.getSelectedRow());
			bar.setIndeterminate(true);
			long fileSize = new Long(size).longValue();
			SandboxManager.downloadInbox(src, des, fileSize, bar);
			synchronized (task) {
				task.remove(this);
			}
			bar.setValue(bar.getMinimum());
		}
	}
	
	private class PaintAction implements ActionListener {

		private Thread at;
		private Timer pt;
		private ItemData sel;
		
		protected PaintAction(Thread at, ItemData sel) {
			this.at = at;
			this.sel = sel;
		}
		
		/**
		 * selectAll followed by clearSelection and reselecting the row forces a repaint, so the
		 * row's progress bar keeps updating.
		 */
		public void actionPerformed(ActionEvent e) {
			int row = t.getSelectedRow();
			t.selectAll();
			t.clearSelection();
			if (row >= 0)
				t.setRowSelectionInterval(row, row);
			if (!at.isAlive()) {
				pt.stop();
				if (sel != null)
					sel.status = DOWNLOAD_STATUS[2];
			}
		}
		
		protected void setTimer(Timer timer) {
			this.pt = timer;
		}
	}
	
	/**
	 * The saved audio state is read as a {path, mute} pair, and the second element is unboxed into
	 * isMute.
	 */
	private class RestoreThread implements Runnable {
		
		@Override
		public void run() {
			setDownloadDirectory(HGeneralPreferencePanel.restoreDownloadDirectory());
			isPopupAlert = HAlertsPreferencePanel.restoreAlertState(HAlertsPreferencePanel.ITEMS_ALERT_FILE);
			Object[] audio = HSoundsPreferencePanel.restoreAudioState(2, FileConstant.AUDIO_DIR + File.separator + "items.state");
			audioAlert = (String) audio[0];
			isMute = (Boolean) audio[1];
		}
	}
}
