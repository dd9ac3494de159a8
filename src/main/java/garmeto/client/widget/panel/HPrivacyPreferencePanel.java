/*
 * Lets the user edit privacy settings: five "only my contacts may see" categories, an
 * anonymous-inbox lock and a list of blocked user IDs. On construction it reads the saved checkbox
 * states and block list from two state files under the state directory, then builds the controls
 * from those values. applyPrivacyPolicy pushes the six checkbox values to PrivacyManager and saves
 * them. applyBlockPolicy blocks the users still pending, unblocks those removed in the dialog, and
 * saves the list together with a progress index. Add and unblock buttons edit the in-memory list
 * through a shared listener; changes only reach PrivacyManager when the apply methods run.
 */
package garmeto.client.widget.panel;

import garmeto.arch.core.FileConstant;
import garmeto.client.DataBrowsingManager;
import garmeto.client.PrivacyManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.lnf.HCheckBoxUI;
import garmeto.client.lnf.TextCellRenderer;
import garmeto.client.widget.dialog.HDialog;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.util.DataIOHandler;
import garmeto.util.SystemLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class HPrivacyPreferencePanel extends HPreferencePanel {
	
	private static final long serialVersionUID = 4644796267536825034L;
	
	/**
	 * Checkbox labels, whose order fixes the meaning of prevState indices 0 to 4 and of the
	 * privateCheck array.
	 */
	private static final String[] privacyCheck = { "My Profile",
		"My Gallery",
		"My Testimonial",
		"My Contact list",
		"My Shared Items"
	};
	
	private JCheckBox privateCheck[], inboxCheck;
	private JList blockList;
	private JButton blockOp[];
	
	/**
	 * Users on the block list, in display order; entries before curBlockIndex have already been
	 * blocked through PrivacyManager.
	 */
	private Vector<String> blockedUsers;
	/**
	 * Users removed from the list since the last applyBlockPolicy; created on the first unblock
	 * click and cleared once they are unblocked.
	 */
	private Vector<String> unblockUsers;
	
	/**
	 * Owner for the input dialog and the window passed to PrivacyManager.blockUser.
	 */
	private Dialog parent;
	
	/**
	 * Holds the six booleans of prevState joined by ':'.
	 */
	private static final String privacyStateFile = FileConstant.STATE_DIR + File.separator + "privacy.state";
	
	/**
	 * Six entries: indices 0 to 4 follow privacyCheck and index 5 is the inbox lock; without a
	 * readable state file only the contact-list entry starts checked.
	 */
	private boolean prevState[] = new boolean[] { false, false, false, true, false, false };
	
	private CheckBoxChangedAction cbca;
	
	/**
	 * Set by add or unblock clicks; setBlockListChanged will not clear it while users remain
	 * unblocked.
	 */
	private boolean isBlockListChanged;
	
	// stores the blocked users followed by the index of the first user not yet blocked.
	private static final String blockStateFile = FileConstant.STATE_DIR + File.separator + "block.state";
	
	/**
	 * Number of leading blockedUsers entries already blocked, so applyBlockPolicy starts from
	 * here; e.g. [a, b, c] with 2 means only c is pending.
	 */
	private int curBlockIndex;
	
	/**
	 * blockedUsers must exist before init, because restoreBlockState adds to it and initBlockList
	 * reads it.
	 */
	public HPrivacyPreferencePanel(Dialog parent) {
		super(new BorderLayout());
		
		this.parent = parent;
		blockedUsers = new Vector<String>();
		
		init();
	}
	
	/**
	 * Each pending user is tried even after a failure, but the index moves only across an unbroken
	 * run of successes, so everything from the first failure is retried next time.
	 */
	public void applyBlockPolicy() {
		boolean fail = false;
		
		Object[] users = blockedUsers.toArray();
		
		if (users != null && users.length > 0) {
			if (curBlockIndex < users.length) {
				// Trace: [a, b, c] from 0 where b fails: a gives index 1, b sets fail, c succeeds
				// but the index stays 1, so b and c are tried again.
				for (int i = curBlockIndex; i < users.length; i++) {
					if (PrivacyManager.blockUser(parent, (String) users[i], false)) {
						if (!fail) {
							// increase, if there is no failure yet.
							curBlockIndex++;
						}
					} else {
						// stop advancing the index after the first failure.
						fail = true;
					}
				}
			}
		}
		
		// unblock those that need to unblocked.
		if (unblockUsers != null && !unblockUsers.isEmpty()) {
			// Unblocking ignores the result of each call, and the set is emptied so the same users
			// are not unblocked again.
			Object[] unblockedUsers = unblockUsers.toArray();
			for (int i = 0; i < unblockedUsers.length; i++) {
				PrivacyManager.unblockUser((String) unblockedUsers[i]);
			}
			unblockUsers.clear();
		}
		
		// save the index.
		try {
			// Runs even when nothing was blocked, so the saved index always matches the current
			// list; a write failure is only logged.
			saveBlockState();
		} catch (Exception ex) {
			SystemLogger.printException(ex);
		}
	}
	
	/**
	 * Copies the controls into prevState in the order the state file uses, then applies and saves
	 * them; a failed save is logged and leaves the locks applied.
	 */
	public void applyPrivacyPolicy() {
		// set all the privacy lock here.
		prevState[0] = isProfileSelected();
		prevState[1] = isGallerySelected();
		prevState[2] = isTestimonialSelected();
		prevState[3] = isContactSelected();
		prevState[4] = isSharedFolderSelected();
		prevState[5] = isInboxSelected();
		
		// set the actual lock.
		PrivacyManager.setupLocks(prevState);
		
		// save it to the state file.
		try {
			savePrivacyState();
		} catch (Exception ex) {
			SystemLogger.printException(ex);
		}
	}
	
	/**
	 * Returns null instead of an empty array when no one is blocked.
	 */
	public Object[] getBlockedUsers() {
		if (blockedUsers == null || blockedUsers.isEmpty()) {
			return null;
		}
		
		return blockedUsers.toArray();
	}
	
	private void init() {
		// Saved state has to be loaded before any control is built, since the checkboxes and the
		// list take their starting values from prevState and blockedUsers.
		restorePrivacyState();
		restoreBlockState();
		
		// initialize ActionListener
		cbca = new CheckBoxChangedAction();
		
		// set this panel opaque
		setOpaque(false);
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		
		panel.add(new JLabel("<html><b><font size=4>Privacy</font><br><br>" +
				"Only allow users on my contact list to see:</b></html>"),
				BorderLayout.NORTH);
		// cbca was created above because initCheckBox registers it on every checkbox.
		panel.add(initCheckBox(), BorderLayout.CENTER);
		
		add(panel, BorderLayout.NORTH);
		
		panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		
		JLabel label = new JLabel("<html><b><font size=4>Block list:</font><br></b></html>");
		label.setOpaque(false);
		label.setBorder(new EmptyBorder(5, 0, 5, 0));
		panel.add(label, BorderLayout.NORTH);
		
		panel.add(initBlockList(), BorderLayout.CENTER);
		
		add(panel, BorderLayout.CENTER);
	}
	
	private JPanel initBlockList() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		panel.setBorder(new EmptyBorder(0, 20, 10, 0));
		
		JLabel label = new JLabel("<html>Add users whom you want to block " +
				"communication with to the block list.</html>");
		
		panel.add(label, BorderLayout.NORTH);
		label.setOpaque(false);
		label.setBorder(new EmptyBorder(0, 0, 5, 0));
		
		// An empty list starts with no model data; later changes reach the display only through
		// setListData.
		if (!blockedUsers.isEmpty()) {
			blockList = new JList(blockedUsers);
		} else {
			blockList = new JList();
		}
		
		blockList.setBorder(new CompoundBorder(new LineBorder(Color.black, 1), new EmptyBorder(2, 2, 2, 2)));
		blockList.setCellRenderer(new TextCellRenderer());
		panel.add(blockList, BorderLayout.CENTER);
		
		panel.add(initBlockButtons(), BorderLayout.EAST);
		
		return panel;
	}
	
	private Component initBlockButtons() {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		
		// A single column with as many rows as needed and 5 pixels between the buttons.
		JPanel buttons = new JPanel(new GridLayout(0, 1, 0, 5));
		buttons.setOpaque(false);
		
		BlockListAction blockListAction = new BlockListAction();
		
		blockOp = new JButton[2];
		
		// blockOp[0] adds and blockOp[1] unblocks; BlockListAction tells them apart by event
		// source.
		blockOp[0] = initButton(FileConstant.BUTTON_DIR + "btn_add.png",
				FileConstant.BUTTON_DIR + "btn_add_on.png",
				FileConstant.BUTTON_DIR + "btn_add_dw.png");
		blockOp[0].addActionListener(blockListAction);
		buttons.add(blockOp[0]);
		
		blockOp[1] = initButton(FileConstant.BUTTON_DIR + "btn_unblock.png",
				FileConstant.BUTTON_DIR + "btn_unblock_on.png",
				FileConstant.BUTTON_DIR + "btn_unblock_dw.png");
		blockOp[1].addActionListener(blockListAction);
		buttons.add(blockOp[1]);
		
		panel.add(buttons, BorderLayout.NORTH);
		panel.setBorder(new EmptyBorder(0, 15, 0, 0));
		
		return panel;
	}
	
	/**
	 * Builds the inbox checkbox, reusing the given checkbox UI so it matches the category boxes.
	 */
	private JPanel initInbox(HCheckBoxUI hcbux) {
		JPanel panel = new JPanel(new BorderLayout());
		
		JLabel label = new JLabel("<html><font size=2>Note: When unchecked, anyone can view information in that category.</font></html>");
		label.setForeground(new Color(200, 200, 200));
		label.setBorder(new EmptyBorder(5, 0, 5, 0));
		panel.add(label, BorderLayout.NORTH);
		
		inboxCheck = new JCheckBox("<html>Do not allow any anonymous user to send me messages, " +
				"files, flowers or request for online appointments.</html>");
		inboxCheck.setOpaque(false);
		inboxCheck.setUI(hcbux);
		// The last prevState entry, index 5, belongs to this box.
		inboxCheck.setSelected(prevState[prevState.length - 1]);
		
		inboxCheck.setVerticalAlignment(SwingConstants.TOP);
		inboxCheck.setVerticalTextPosition(SwingConstants.TOP);
		inboxCheck.setFocusPainted(false);
		inboxCheck.addActionListener(cbca);
		
		JPanel p = new JPanel(new BorderLayout());
		p.add(inboxCheck, BorderLayout.CENTER);
		p.setBorder(new EmptyBorder(0, 20, 10, 0));
		
		panel.add(p, BorderLayout.CENTER);
		
		panel.add(initSeparator(panel), BorderLayout.SOUTH);
		
		return panel;
	}
	
	/**
	 * Builds the category checkboxes with the inbox section beneath; all six boxes report to cbca.
	 */
	private JPanel initCheckBox() {
		HCheckBoxUI hcbux = new HCheckBoxUI();
		privateCheck = new JCheckBox[privacyCheck.length];
		
		JPanel panel = new JPanel(new GridLayout(0, 1));
		panel.setOpaque(false);
		
		for (int i = 0; i < privacyCheck.length; i++) {
			privateCheck[i] = new JCheckBox(privacyCheck[i]);
			
			privateCheck[i].setOpaque(false);
			privateCheck[i].setUI(hcbux);
			// Box i starts from prevState[i], so the label order must match the state file order.
			privateCheck[i].setSelected(prevState[i]);
			privateCheck[i].setFocusPainted(false);
			privateCheck[i].addActionListener(cbca);

			panel.add(privateCheck[i]);
		}
		
		panel.setBorder(new EmptyBorder(0, 20, 0, 5));
		
		JPanel p = new JPanel(new BorderLayout());
		p.add(panel, BorderLayout.NORTH);
		p.add(initInbox(hcbux), BorderLayout.SOUTH);
		
		return p;
	}
	
	/**
	 * Indices 0 to 4 follow privacyCheck; these getters must not be called before init has built
	 * the boxes.
	 */
	public boolean isProfileSelected() {
		return privateCheck[0].isSelected();
	}
	
	public boolean isGallerySelected() {
		return privateCheck[1].isSelected();
	}
	
	public boolean isTestimonialSelected() {
		return privateCheck[2].isSelected();
	}
	
	public boolean isContactSelected() {
		return privateCheck[3].isSelected();
	}
	
	public boolean isSharedFolderSelected() {
		return privateCheck[4].isSelected();
	}
	
	public boolean isInboxSelected() {
		return inboxCheck.isSelected();
	}
	
	public boolean isBlockListChanged() {
		return isBlockListChanged;
	}
	
	/**
	 * This method will restore the state of the check box when the user login back.
	 */
	public void restorePrivacyState() {
		// Any read or parse problem is swallowed, leaving the defaults or whatever entries were
		// already restored.
		try {
			// the file for state
			File file = new File(privacyStateFile);
			
			// read its content
			String data = DataIOHandler.read(file);
			
			// check if the state is available.
			if (data != null && data.length() > 0) {
				// parse the data
				String[] tokens = data.split(":");
				
				// reset the state from 0 - length()
				for (int i = 0; i < tokens.length; i++) {
					// Only a token equal to "true", ignoring case, gives true; anything else gives
					// false.
					prevState[i] = new Boolean(tokens[i]).booleanValue();
				}
			}
		} catch (Exception ex) {
			// ignore
		}
	}
	
	/**
	 * The file holds the blocked users and a final progress index, e.g. "a:b:1" gives [a, b] with
	 * a already blocked; users already in the list are not added twice.
	 */
	public void restoreBlockState() {
		try {
			// the file for state
			File file = new File(blockStateFile);
			
			// read its content
			String data = DataIOHandler.read(file);
			
			// check if the state is available.
			if (data != null && data.length() > 0) {
				// parse the data
				String[] tokens = data.split(":");
				
				if (tokens != null) {
					// Stops before the last token, which is the index rather than a user.
					for (int i = 0; i < tokens.length - 1; i++) {
						if (!blockedUsers.contains(tokens[i])) {
							blockedUsers.add(tokens[i]);
						}
					}
					
					// get the index
					curBlockIndex = Integer.parseInt(tokens[tokens.length - 1]);
					
					// A negative saved index is treated as nothing blocked yet.
					if (curBlockIndex < 0) {
						curBlockIndex = 0;
					}
					
					// During construction this runs before initBlockList, so blockList is still
					// null and the list is shown later from blockedUsers.
					if (blockList != null) {
						blockList.setListData(blockedUsers);
					}
				}
			}
		} catch (Exception opex) {
			// ignore
		}
	}
	
	/**
	 * Writes e.g. "false:false:false:true:false:false", one entry per prevState slot in index
	 * order.
	 */
	public void savePrivacyState() throws Exception {
		String data = "";
		
		for (int i = 0; i < prevState.length; i++) {
			data += prevState[i];
			if (i < prevState.length - 1) {
				data += ":";
			}
		}
		
		DataIOHandler.write(new File(privacyStateFile), data.getBytes());
	}
	
	/**
	 * Joins the users with ':' and appends the index, e.g. [a, b] with 1 gives "a:b:1".
	 */
	public void saveBlockState() throws Exception {
		String data = "";
		File file = new File(blockStateFile);
		
		Object[] users = blockedUsers.toArray();
		
		if (users != null && users.length > 0) {
			for (int i = 0; i < users.length; i++) {
				data += users[i];
				if (i < users.length - 1) {
					data += ":";
				}
			}
			
			data += ":" + curBlockIndex;
			DataIOHandler.write(file, data.getBytes());
		} else {
			// delete it.
			if (file.exists()) {
				// With an empty list the file is removed instead, so the progress index is not
				// kept.
				file.delete();
			}
		}
	}
	
	/**
	 * Merges the given IDs into the list without duplicates; new names land after curBlockIndex
	 * and so count as pending.
	 */
	public void setBlockedUsers(String[] blockedUsers) {
		if (blockedUsers != null && blockedUsers.length > 0) {
			for (int i = 0; i < blockedUsers.length; i++) {
				if (!this.blockedUsers.contains(blockedUsers[i])) {
					this.blockedUsers.add(blockedUsers[i]);
				}
			}
			
			// Needs blockList, so it only works after construction has finished.
			blockList.setListData(this.blockedUsers);
		}
	}
	
	/**
	 * A request to clear the flag is ignored while curBlockIndex < blockedUsers.size(); e.g. 3
	 * users with index 1 keeps it true because two blocks are still pending.
	 */
	public void setBlockListChanged(boolean isBlockListChanged) {
		if (isBlockListChanged || curBlockIndex >= blockedUsers.size()) {
			this.isBlockListChanged = isBlockListChanged;
		} else {
			this.isBlockListChanged = true;
		}
	}
	
	/**
	 * Handles both list buttons; the ID dialog is built on first use and reused.
	 */
	private class BlockListAction implements ActionListener {
		
		private HDialog d;
		
		private JTextField tf = new JTextField();
		
		public void actionPerformed(ActionEvent e) {
			JButton source = (JButton) e.getSource();
			if (blockOp[0] == source) {
				String value = showInputDialog();
				
				if (value != null && value.length() > 0) {
					// Removing the ID from unblockUsers means that unblocking and then adding it
					// again before applying will not unblock it.
					synchronized (blockedUsers) {
						if (!blockedUsers.contains(value)) {
							blockedUsers.add(value);
						}
						if (unblockUsers != null) {
							unblockUsers.remove(value);
						}
					}
					
					// mark the list changed.
					isBlockListChanged = true;
				}
			} else if (blockOp[1] == source) {
				// With no selection, getSelectedIndex is -1 and nothing changes.
				int index = blockList.getSelectedIndex();
				
				if (index >= 0) {
					String value = null;
					
					synchronized (blockedUsers) {
						value = blockedUsers.remove(index);
						// Removing an already blocked entry shifts the rest left, so the index
						// drops to stay on the first pending user; e.g. [a, b, c] at 2, removing a
						// gives [b, c] at 1.
						if (index < curBlockIndex) {
							curBlockIndex--;
						}
					}
					
					if (unblockUsers == null) {
						unblockUsers = new Vector<String>();
					}
					
					if (!unblockUsers.contains(value)) {
						unblockUsers.add(value);
					}
					
					// mark the list changed.
					isBlockListChanged = true;
				}
			}
			
			// always update the list.
			blockList.setListData(blockedUsers);
		}
		
		/**
		 * Builds the modal ID prompt whose text field tf is read after the dialog closes.
		 */
		private void initInputDialog() {
			d = new HDialog(parent);
			d.setModal(true);
			d.setResizable(false);
			d.setLocationRelativeTo(parent);
			d.setSize(new Dimension(390, 224));
			
			Container c = d.getContentPane();
			c.setLayout(new BorderLayout());
			
			JPanel p = new JPanel(new BorderLayout());
			p.setOpaque(false);
			p.setBorder(new EmptyBorder(0, 10, 0, 5));
			
			p.add(new JLabel("<html><br>Enter the Garmeto ID of the person you wish to block.<br><br>" +
					"<b>Enter a valid Garmeto ID:</b></html>"), BorderLayout.NORTH);
			p.add(tf, BorderLayout.SOUTH);
			
			c.add(p, BorderLayout.NORTH);
			c.add(initInputDialogButtons(), BorderLayout.SOUTH);
			
			tf.setPreferredSize(DefaultTheme.TEXT_DIMENSION);
			
			// add event handling for clear up text
			d.addWindowListener(new WindowAdapter() {
				// Clearing the field makes closing the window behave like cancel, since
				// showInputDialog then returns an empty string.
				public void windowClosing(WindowEvent e) {
					tf.setText("");
				}
			});
		}
		
		private JPanel initInputDialogButtons() {
			JPanel panel = new JPanel(new BorderLayout());
			panel.setOpaque(false);
			panel.setBorder(new EmptyBorder(11, 7, 2, 7));
			
			JPanel buttons = new JPanel(new GridLayout(1, 0, 5, 0));
			buttons.setOpaque(false);
			
			JButton ok = initButton(FileConstant.BUTTON_DIR + "btn_block.png",
					FileConstant.BUTTON_DIR + "btn_block_on.png",
					FileConstant.BUTTON_DIR + "btn_block_dw.png");
			
			JButton cancel = initButton(FileConstant.BUTTON_DIR + "btn_cancel.png",
					FileConstant.BUTTON_DIR + "btn_cancel_on.png",
					FileConstant.BUTTON_DIR + "btn_cancel_dw.png");
			
			// The handler needs the cancel button to tell the two buttons apart and the field to
			// read or reset the ID.
			DialogButtonAction handler = new DialogButtonAction(d, cancel, tf);
			ok.addActionListener(handler);
			cancel.addActionListener(handler);
			
			buttons.add(ok);
			buttons.add(cancel);
			
			panel.add(buttons, BorderLayout.EAST);
			
			return panel;
		}
		
		/**
		 * Because the dialog is modal, setVisible blocks until a button or the close box hides it,
		 * and tf then holds the result.
		 */
		private String showInputDialog() {
			if (d == null) {
				// initalize the dialog box.
				initInputDialog();
			} 
			
			d.setVisible(true);
			
			// return the value
			return tf.getText();
		}
		
	}
	
	/**
	 * Closes the ID dialog on cancel, which empties the field, or on OK only when the typed user
	 * exists.
	 */
	private class DialogButtonAction implements ActionListener {
		
		private JButton cancel;
		private HDialog d;
		private JTextField t;
		
		protected DialogButtonAction(HDialog d, JButton cancel, JTextField t) {
			this.d = d;
			this.cancel = cancel;
			this.t = t;
		}
		
		public void actionPerformed(ActionEvent e) {
			JButton source = (JButton) e.getSource();
			boolean close = true;
			
			// Clearing the text makes the caller see an empty value and add nothing.
			if (cancel == source) {
				// reset value.
				t.setText("");
			} else {
				String value = t.getText();
				
				// check if user exists.
				close = DataBrowsingManager.userExists(value);
				
				// An unknown ID keeps the dialog open with the text selected so the user can
				// retype it at once.
				if (!close) {
					HOptionDialog.showMessageDialog(d, "Garmeto - User ID Error",
							"User " + value + " does not exist. Please enter again.");
					
					// focus on the editor.
					t.requestFocusInWindow();
					
					// select the text
					if (value != null && value.length() > 0) {
						t.setSelectionStart(0);
						t.setSelectionEnd(value.length());
					}
				}
			}
			
			// close stays true for cancel and becomes true for OK only after the existence check
			// passes.
			if (close) {
				d.setVisible(false);
			}
		}
		
	}
	
	/**
	 * Each checkbox click sets the inherited isStateChanged flag, whatever the new value is.
	 */
	private class CheckBoxChangedAction implements ActionListener {
		
		public void actionPerformed(ActionEvent e) {
			isStateChanged = true;	// any change marks the state changed
		}
		
	}

}
