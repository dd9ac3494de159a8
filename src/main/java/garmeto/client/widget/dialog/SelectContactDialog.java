/*
 * Lets the user pick one contact from the files in the contacts directory and reports the choice
 * to the caller. Construction builds the list and buttons, then starts a background thread that
 * makes one item per file, using the file name as its uid together with a looked-up display name,
 * appends it to a shared vector under its lock and posts a list refresh to the event thread. The
 * first button stores the selected item and hides the dialog, refusing to close with nothing
 * selected; the second marks the dialog cancelled and hides it. After the dialog is hidden,
 * callers read isCancel and getSelected.
 */
package garmeto.client.widget.dialog;

import garmeto.arch.core.FileConstant;
import garmeto.client.DataBrowsingManager;
import garmeto.client.lnf.TextCellRenderer;
import garmeto.client.widget.HScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

//---------------------------------------------------------------------------
public class SelectContactDialog extends HGenericDialog {
	// Fields
	//-----------------------------------------------------------------------
	private final String msg =
		"<html>Please select the desired person to send this referral to and click \"Ok\".</html>";
	/**
	 * Filled by the loader thread and shown by the list; appends lock on it.
	 */
	private Vector<ContactItem> vec;
	private JList list;
	/**
	 * Index 0 confirms the selection and index 1 cancels; the listener tells them apart by event
	 * source.
	 */
	private JButton[] button;
	/**
	 * Starts false and is set only by the buttons, so if no button was pressed a caller sees false
	 * here and null from getSelected.
	 */
	private boolean isCancel;
	/**
	 * Set by the confirm button and cleared by cancel.
	 */
	private ContactItem selected;

	public static final int WIDTH = 250;
	public static final int HEIGHT = 300;

	// Constructors
	//-----------------------------------------------------------------------
	public SelectContactDialog() {
		this.init();
	}

	public SelectContactDialog(Frame frame) {
		super(frame);
		this.init();
	}

	public SelectContactDialog(Dialog dialog) {
		super(dialog);
		this.init();
	}

	/**
	 * Returns the chosen contact's file name, or null after cancel or when nothing was confirmed.
	 */
	public String getSelected() {
		if (selected != null) {
			return selected.uid;
		}
		return null;
	}

	// Init
	//-----------------------------------------------------------------------
	private void init() {
		vec = new Vector<ContactItem>(20);
		list = new JList();
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setCellRenderer(new TextCellRenderer());

		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		panel.setBorder(new EmptyBorder(10, 10, 10, 10));

		HScrollPane pane = new HScrollPane(list);
		pane.setOpaque(false);
		pane.getViewport().setOpaque(false);
		// A 1-pixel black line with 1 pixel of padding inside.
		pane.setBorder(
			new CompoundBorder(
				new LineBorder(Color.black, 1),
				new EmptyBorder(1, 1, 1, 1)));
		panel.add(pane, BorderLayout.CENTER);

		// Final layout
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BorderLayout());
		JLabel label = new JLabel(msg);
		label.setOpaque(false);
		label.setBorder(new EmptyBorder(10, 10, 0, 10));
		contentPane.add(label, BorderLayout.NORTH);
		contentPane.add(panel, BorderLayout.CENTER);
		contentPane.add(initButtons(), BorderLayout.SOUTH);

		this.setTitle("Garmeto - Select a Contact");
		// Started after the list exists so posted refreshes have a target.
		this.restoreContacts();
	}

	private JComponent initButtons() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setOpaque(false);

		// Init buttons
		button = new JButton[2];
		// initButton builds each button from three image paths.
		button[0] =
			this.initButton(
				FileConstant.BUTTON_DIR + "btn_send.png",
				FileConstant.BUTTON_DIR + "btn_send_on.png",
				FileConstant.BUTTON_DIR + "btn_send_dw.png");

		button[1] =
			this.initButton(
				FileConstant.BUTTON_DIR + "btn_cancel.png",
				FileConstant.BUTTON_DIR + "btn_cancel_on.png",
				FileConstant.BUTTON_DIR + "btn_cancel_dw.png");

		ButtonListener listener = new ButtonListener();
		button[0].addActionListener(listener);
		button[1].addActionListener(listener);

		// Glue pushes both buttons to the right, with confirm placed left of cancel.
		panel.add(Box.createHorizontalGlue());;
		panel.add(button[0]);
		panel.add(button[1]);
		panel.setBorder(new EmptyBorder(15, 0, 10, 20));
		return panel;
	}

	public boolean isCancel() {
		return isCancel;
	}

	private void restoreContacts() {
		File dir = new File(FileConstant.CONTACTS_THEME_DIR);
		// No directory, a plain file at that path, or an empty or unreadable listing leaves the
		// list empty with no thread started.
		if (dir.exists() && dir.isDirectory()) {
			File[] fileList = dir.listFiles();

			if ((fileList != null) && (fileList.length > 0)) {
				Thread t = new Thread(new ContactUpdateThread(fileList));
				t.start();
			}
		}
	}

	// ButtonListener
	//-----------------------------------------------------------------------
	protected class ButtonListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			Object eventSrc = e.getSource();
			if (button[0] == eventSrc) {
				isCancel = false;

				// Update selected
				selected = (ContactItem) list.getSelectedValue();
				if (selected == null) {
					HOptionDialog.showMessageDialog(
						dialog,
						"Garmeto - Contact Selection Warning",
						"Invalid contact. Please select another one.");
					// Returning here keeps the dialog open so the user can choose again; isCancel
					// is already false.
					return;
				}
			} else if (button[1] == eventSrc) {
				isCancel = true;
				// Cancel discards any earlier confirmed choice.
				selected = null;
			}
			// Both outcomes only hide the dialog.
			setVisible(false);
		}
	}

	// ContactUpdateThread
	//-----------------------------------------------------------------------
	private class ContactUpdateThread implements Runnable {
		// Fields
		//-------------------------------------------------------------------
		private File[] fileList;

		// Constructor
		//-------------------------------------------------------------------
		protected ContactUpdateThread(File[] list) {
			fileList = list;
		}

		// Run
		//-------------------------------------------------------------------
		public void run() {
			for (int i = 0; i < fileList.length; i++) {
				if (fileList[i].isFile()) {
					ContactItem item = new ContactItem();
					// The file name itself is the contact's uid; the display name is looked up
					// only for uids not yet listed.
					item.uid = fileList[i].getName();

					// ContactItem.equals compares uids, so a uid already in the vector is skipped.
					if (!vec.contains(item)) {
						// Set name
						item.name =
							DataBrowsingManager.getDisplayName(item.uid, false);

						// Add to list
						synchronized (vec) {
							vec.add(item);
						}

						// Update component
						SwingUtilities.invokeLater(new Runnable() {
							// Posted to the event dispatch thread because Swing components are
							// changed there; one refresh is posted per added contact.
							public void run() {
								list.setListData(vec);
							}
						});
					}
				}
			}
		}
	} // End of ContactUpdateThread class

	// ContactItem
	//-----------------------------------------------------------------------
	private class ContactItem {
		/**
		 * Contact file name, used both as identity and as the value returned to callers.
		 */
		private String uid;
		/**
		 * Display text, returned by toString for the list.
		 */
		private String name;

		public boolean equals(Object o) {
			if (o instanceof ContactItem) {
				ContactItem item = (ContactItem) o;
				// uids are compared only when both are non-null and non-empty; any other pair is
				// unequal.
				if ((uid != null) && (uid.length() > 0)) {
					if ((item.uid != null) && (item.uid.length() > 0)) {
						return (uid.compareTo(item.uid) == 0);
					}
				}
			}
			return false;
		}

		public String toString() {
			return name;
		}
	} // End of ContactItem class
} // End of SelectContactDialog class
//---------------------------------------------------------------------------
