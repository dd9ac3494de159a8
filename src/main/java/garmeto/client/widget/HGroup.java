/*
 * A contact-group header panel that can collapse: a flip button, a bold name label and a summary
 * sit on top, and the group's cells are listed below only while the group is expanded. The cells
 * are kept in a Vector model and, in parallel, as components in itemList. setSummary recounts that
 * model. Pressing the header selects the group and records it in the static prev, which every
 * instance shares. Other mouse buttons open a popup whose entries fire action events to registered
 * listeners. Renaming swaps a text field in for the summary, and committing a new name rewrites,
 * saves and uploads every cell.
 */
package garmeto.client.widget;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.TransferableComponent;
import garmeto.client.ContactsManager;
import garmeto.client.DataBrowsingManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.panel.MyContactsPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.TransferHandler;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class HGroup extends JPanel implements TransferableComponent {

	private static final long serialVersionUID = 4617684110548912846L;
	
	private JTextField editor;
	
	private JLabel label;

	private JLabel summary;

	/**
	 * Index 0 is shown while collapsed, which is the starting state; index 1 is shown while
	 * expanded. ButtonAction swaps between them.
	 */
	private final ImageIcon[] icon = {
			ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_collapse.png"),
			ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_expand.png") };

	/**
	 * Static, so one selected group is shared by all instances. LabelListener deselects it when a
	 * different group is pressed.
	 */
	private static HGroup prev;
	
	private Vector<ActionListener> action;

	private JPopupMenu popup;

	/**
	 * Popup entries in order, where "#" becomes a separator. The popup children are therefore
	 * create=0, rename=1, separator=2, delete=3, and disableEditableMenu and MenuAction depend on
	 * these positions.
	 */
	private final String[] item = { "Create New Group", "Rename Group", "#",
			"Delete Group" };

	public static final int CREATE_GROUP = 1;

	public static final int RENAME_GROUP = 7;

	public static final int DELETE_GROUP = 11;

	private static EmptyBorder empty = new EmptyBorder(1, 1, 1, 1);

	private LineBorder line = new LineBorder(DefaultTheme.DARK_PINK_THEME, 1);

	private JPanel labelPanel;

	private JPanel summaryPanel;

	/**
	 * Cell model, guarded by synchronizing on the Vector itself; itemList holds the same cells as
	 * components.
	 */
	private Vector<Object> list;

	private boolean useSummary = true;

	private JPanel itemList;

	private int active;

	private JButton fp;

	/**
	 * Placing itemList at NORTH keeps cells at their preferred height. This container is attached
	 * at SOUTH only while the group is expanded.
	 */
	private JPanel itemListContainer;

	public HGroup(String label) {
		super(new BorderLayout());
		setOpaque(false);
		this.label = new JLabel(label);
		action = new Vector<ActionListener>();
		list = new Vector<Object>();
		init();
	}

	/**
	 * A duplicate cell is not added to the model again, but it is re-added to itemList, which
	 * moves it to the end. The cell is initialised lazily. The summary is not refreshed here.
	 */
	public void addContentData(HGroupCell cell) {
		synchronized (list) {
			if (!list.contains(cell)) {
				list.add(cell);
			}
			if (!cell.isInit()) {
				cell.init();
			}
			itemList.add(cell);
			itemList.revalidate();
			itemList.repaint();
		}
	}

	public void addActionListener(ActionListener actionListener) {
		action.add(actionListener);
	}

	public void cleanup(JComponent c, Transferable data, int action) {
	}

	/**
	 * The list is copied under its lock and counted outside it. Cells that are not HContactCell
	 * count toward the total but never as active. For example, three contact cells, one of whose
	 * status equals the last ONLINE_STATE entry, give active=2 and " - 2/3".
	 */
	private void calculateSummary() {
		Object[] contacts = null;
		synchronized (list) {
			contacts = list.toArray();
		}
		active = 0;
		if (contacts != null && contacts.length > 0) {
			for (int i = 0; i < contacts.length; i++) {
				if (contacts[i] instanceof HContactCell) {
					String status = ((HContactCell) contacts[i]).getOnlineStatus();
					if (HIconSelector.ONLINE_STATE[HIconSelector.ONLINE_STATE.length - 1]
							.compareTo(status) != 0) {
						active++;
					}
				}
			}
		}
	}

	/**
	 * The label still holds the old name at this point, so replaceGroup receives the old and new
	 * names before setEditable(false) copies the editor text into the label.
	 */
	public void deselect() {
		if (label != null && editor != null && editor.isVisible()) {
			MyContactsPanel.replaceGroup(label.getText(), editor.getText());
		}
		setEditable(false);
	}

	/**
	 * Positions 1 and 3 are Rename and Delete; position 2 is the separator.
	 */
	public void disableEditableMenu() {
		popup.getComponent(1).setEnabled(false);
		popup.getComponent(3).setEnabled(false);
	}

	public void enableEditableMenu() {
		popup.getComponent(1).setEnabled(true);
		popup.getComponent(3).setEnabled(true);
	}

	public String exportTextData() {
		return null;
	}

	public int getGroupHeaderHeight() {
		return summaryPanel.getHeight();
	}

	public Vector getList() {
		return list;
	}
	
	public static HGroup getPreviousSelection() {
		return prev;
	}
	
	public int getSourceActions() {
		return TransferHandler.MOVE;
	}

	/**
	 * data is split on ':' into a source group name and an id. The target name is c.toString(),
	 * which for an HGroup is its label text, so dropping onto the source group does nothing.
	 */
	public void importTextData(JComponent c, String data) {
		if (!MyContactsPanel.isRestored()) {
			return;
		}
		if (data != null && data.length() > 0) {
			String trg = c.toString();
			String[] src = data.split(":");
			if (src[0].compareTo(trg) == 0) {
				return;
			}
			if ("My Bookmarks".compareTo(trg) == 0) {
				// MOVE CONTACT INTO BOOKMARKS
				if(ContactsManager.addBookmark(null, src[1])) {
					if(MyContactsPanel.groupExists(src[0])) {
						ContactsManager.removeContact(null, src[1], false);
					}
				}
				return;
			}
			if (MyContactsPanel.groupExists(trg)) {
				String msg = "None";
				String dn = DataBrowsingManager.getDisplayName(src[1]);
				// When the source is My Bookmarks, a dialog result of 2 cancels the drop.
				// Otherwise a message is requested and the bookmark removed before the move. For
				// any other source, msg stays "None".
				if("My Bookmarks".compareTo(src[0]) == 0) {
					if (HOptionDialog
							.showConfirmationDialog(
									null,
									"Garmeto - Add Contact",
									"<html>Do you really want to add <b>"
											+ dn + "</b> to your contact list?</html>",
									0) == 2) {
						return;
					}
					msg = ContactsManager.showAddMessageDialog(null, src[1]);
					ContactsManager.removeBookmark(null, src[1], false);
				}
				try {
					ContactsManager.moveContact(src[1], trg, msg);
				} catch (IOException ioe) {
					HOptionDialog.showMessageDialog("Garmeto - Move Contact Error",
							"<html>Unable to move <b>" + dn
									+ "</b> to your contact group <b>"
									+ trg + "</b>.</html>");
				}
			}
		}
	}

	/**
	 * itemListContainer is built but not attached, so the group starts collapsed, matching icon[0]
	 * and ButtonAction.alt being false.
	 */
	private void init() {
		label.setOpaque(false);
		label.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		label.setForeground(new Color(0xa1,0,1));
		fp = initFlipButton();
		// One listener is shared by the label and the summary, so pressing either selects the
		// group or opens the menu.
		LabelListener l = new LabelListener(this, fp);
		label.addMouseListener(l);
		summary = new JLabel(" - 0/0");
		summary.setOpaque(false);
		summary.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		summary.setForeground(new Color(0xa1,0,1));
		summary.addMouseListener(l);
		labelPanel = new JPanel();
		labelPanel.setLayout(new BoxLayout(labelPanel, BoxLayout.X_AXIS));
		labelPanel.add(label);
		labelPanel.add(summary);
		labelPanel.setOpaque(false);
		summaryPanel = new JPanel(new BorderLayout());
		summaryPanel.setOpaque(false);
		summaryPanel.add(labelPanel, BorderLayout.WEST);
		JPanel container = new JPanel(new BorderLayout());
		container.setOpaque(false);
		container.add(fp, BorderLayout.CENTER);
		container.setBorder(new EmptyBorder(2, 5, 2, 5));
		add(container, BorderLayout.WEST);
		add(summaryPanel, BorderLayout.CENTER);
		// The popup must exist before initMenu adds its entries.
		popup = new JPopupMenu("Group Menu");
		initMenu();
		itemList = new JPanel();
		itemList.setLayout(new BoxLayout(itemList, BoxLayout.Y_AXIS));
		itemList.setOpaque(false);
		itemListContainer = new JPanel(new BorderLayout());
		itemListContainer.setOpaque(false);
		itemListContainer.add(itemList, BorderLayout.NORTH);
	}

	private void initMenu() {
		MenuAction ma = new MenuAction();
		for (int i = 0; i < item.length; i++) {
			if ("#".compareTo(item[i]) == 0) {
				popup.add(new JSeparator());
			} else {
				JMenuItem mi = new JMenuItem(item[i]);
				mi.addActionListener(ma);
				popup.add(mi);
			}
		}
	}

	private JButton initFlipButton() {
		JButton flipButton = new JButton(icon[0]);
		flipButton.setContentAreaFilled(false);
		flipButton.setBorder(new EmptyBorder(0, 0, 0, 0));
		flipButton.setOpaque(false);
		flipButton.setFocusPainted(false);
		flipButton.addActionListener(new ButtonAction());
		return flipButton;
	}

	public boolean isDropSource() {
		return false;
	}

	public boolean isDropTarget() {
		return true;
	}

	/**
	 * Listeners are snapshotted first, so changes to the listener list made during dispatch do not
	 * affect this loop. Each event carries this group as source, the given id and the command
	 * "Group Action".
	 */
	private void notifyActionListeners(int id) {
		if (!action.isEmpty()) {
			Object[] bundles = action.toArray();
			for (int i = 0; i < bundles.length; i++) {
				((ActionListener) bundles[i]).actionPerformed(new ActionEvent(
						this, id, "Group Action"));
			}
		}
	}

	/**
	 * Also refreshes the nested list panels; the null checks cover calls made before init has
	 * created them.
	 */
	public void revalidate() {
		if (itemList != null) {
			itemList.revalidate();
			itemList.repaint();
		}
		if (itemListContainer != null) {
			itemListContainer.revalidate();
			itemListContainer.repaint();
		}
		super.revalidate();
	}

	public void removeContentData(HGroupCell cell) {
		synchronized (list) {
			list.remove(cell);
			itemList.remove(cell);
			itemList.revalidate();
			itemList.repaint();
		}
	}

	/**
	 * Expands only when collapsed. Going through doClick keeps the icon and ButtonAction.alt in
	 * step.
	 */
	public void openGroup() {
		if (!isAncestorOf(itemListContainer)) {
			fp.doClick();
		}
	}
	
	public static void setPreviousSelection(HGroup prev) {
		HGroup.prev = prev;
	}
	
	/**
	 * When selected, the line border wraps the 1px empty border, so the border grows from 1px to
	 * 2px on each side.
	 */
	public void setSelected(boolean selected) {

		if (selected) {
			labelPanel.setOpaque(true);
			labelPanel.setBackground(DefaultTheme.LIGHT_PINK_THEME);
			labelPanel.setBorder(new CompoundBorder(line, empty));
		} else {
			labelPanel.setOpaque(false);
			labelPanel.setBorder(empty);
		}
		labelPanel.revalidate();
		summaryPanel.revalidate();
	}

	public void setText(String text) {
		label.setText(text);
		if (editor != null) {
			editor.setText(text);
		}
	}

	/**
	 * Synchronized on this group, while calculateSummary locks the list separately. With
	 * useSummary false only the total is shown, e.g. " - 3".
	 */
	public synchronized void setSummary() {
		calculateSummary();
		if (useSummary) {
			summary.setText(" - " + active + "/" + list.size());
		} else {
			summary.setText(" - " + list.size());
		}
		summary.revalidate();
		summary.repaint();
	}

	public void setTextForeground(Color color) {
		label.setForeground(color);
		summary.setForeground(color);
		if (editor != null) {
			editor.setForeground(color);
		}
	}

	public void setUseSummary(boolean useSummary) {
		this.useSummary = useSummary;
	}

	/**
	 * Turning editing on creates the editor once, puts it in CENTER in place of summaryPanel and
	 * selects all its text, so typing replaces the name.
	 */
	public void setEditable(boolean isEditable) {
		String text = label.getText();
		if (isEditable) {
			if (editor == null) {
				editor = new JTextField(text);
				editor.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
				editor.setForeground(new Color(0xa1, 0, 1));
				EditableAction action = new EditableAction();
				editor.addActionListener(action);
				editor.addFocusListener(action);
			}
			if (isAncestorOf(summaryPanel)) {
				remove(summaryPanel);
			}
			if (!isAncestorOf(editor)) {
				add(editor, BorderLayout.CENTER);
				editor.setVisible(true);
			}
			editor.requestFocusInWindow();
			if (text != null && text.length() > 0) {
				editor.setSelectionStart(0);
				editor.setSelectionEnd(text.length());
			}
			editor.revalidate();
			editor.repaint();
		} else {
			// flag is set only when the name changed, so an unchanged name skips the
			// save-and-upload pass. Empty text becomes "New Group " plus an int from 0 to 999,
			// since Math.random()*1000 lies in [0,1000).
			boolean flag = false;
			if (editor != null && isAncestorOf(editor)) {
				remove(editor);
				editor.setVisible(false);
			}
			if (!isAncestorOf(summaryPanel)) {
				add(summaryPanel, BorderLayout.CENTER);
			}
			if (editor != null) {
				String newText = editor.getText();
				String oldText = label.getText();
				if (newText != null && oldText != null
						&& newText.compareTo(oldText) == 0) {
					flag = false;
				} else {
					if (newText == null || newText.length() <= 0) {
						newText = "New Group " + (int) (Math.random() * 1000);
					}
					setText(newText);
					flag = true;
				}
			}
			setSelected(false);
			if (flag) {
				updateCellGroupData();
			}
		}
		revalidate();
		repaint();
	}

	public Object[] toArray() {
		return list.toArray();
	}

	public String toString() {
		return label.getText();
	}

	/**
	 * Works from a snapshot of the model. Each cell takes the current label as its group and is
	 * saved to a file named by its UID under CONTACTS_THEME_DIR.
	 */
	private void updateCellGroupData() {
		Object[] src = toArray();
		if (src != null && src.length > 0) {
			for (int i = 0; i < src.length; i++) {
				if (src[i] instanceof HGroupCell) {
					HGroupCell cell = (HGroupCell) src[i];
					cell.setGroup(label.getText());
					cell.save(new File(FileConstant.CONTACTS_THEME_DIR +
							File.separator + cell.getUID()));
					if (cell instanceof HContactCell) {
						// the new group name reaches the server, as a move does
						ContactsManager.uploadContact(cell.getUID(), "None");
					}
				}
			}
		}
	}

	/**
	 * alt false means collapsed, so the first click shows icon[1] and attaches the list. alt is
	 * flipped after the layout changes.
	 */
	private class ButtonAction implements ActionListener {

		private boolean alt;

		public void actionPerformed(ActionEvent e) {
			JButton button = (JButton) e.getSource();
			if (alt) {
				button.setIcon(icon[0]);
				if (isAncestorOf(itemListContainer)) {
					remove(itemListContainer);
				}
			} else {
				button.setIcon(icon[1]);
				add(itemListContainer, BorderLayout.SOUTH);
			}
			HGroup.this.revalidate();
			alt = !alt;
		}

	}

	private class EditableAction implements ActionListener, FocusListener {

		public void actionPerformed(ActionEvent e) {
			deselect();
		}

		public void focusGained(FocusEvent e) {
		}

		public void focusLost(FocusEvent e) {
			deselect();
		}

	}

	private class LabelListener extends MouseAdapter {

		private Component parent;

		private JButton fb;

		protected LabelListener(Component parent, JButton flipButton) {
			this.parent = parent;
			this.fb = flipButton;
		}

		/**
		 * A double click toggles expansion. mousePressed has already run for each press of that
		 * click.
		 */
		public void mouseClicked(MouseEvent e) {
			if (e.getClickCount() == 2) {
				fb.doClick();
			}
		}

		/**
		 * A press first deselects a different previously selected group, which commits any edit in
		 * progress there. A left press inside this group selects it, clears the selected cell held
		 * by MyContactsPanel and records this group as prev. Other buttons toggle the popup below
		 * the label, but only if listeners are registered.
		 */
		public void mousePressed(MouseEvent e) {
			Object src = e.getSource();
			int buttonID = e.getButton();
			if (prev != null && prev != parent) {
				prev.deselect();
			}
			if (((HGroup) parent).isAncestorOf((Component) src)
					&& buttonID == MouseEvent.BUTTON1) {
				setSelected(true);
				HGroupCell cell = null;
				if ((cell = MyContactsPanel.getPreviousCell()) != null) {
					cell.setSelected(false);
					MyContactsPanel.setPreviuosCell(null);
				}
				prev = (HGroup) parent;
			} else if (buttonID != MouseEvent.BUTTON1 && !action.isEmpty()
					&& popup != null) {
				if (popup.isVisible()) {
					popup.setVisible(false);
				} else {
					Dimension dim = label.getPreferredSize();
					popup.show(label, 0, dim.height);
				}
			}
		}
	}

	/**
	 * Matches the clicked entry by its text against item[0], item[1] and item[3]; the separator
	 * never fires.
	 */
	private class MenuAction implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			String cmd = ((JMenuItem) e.getSource()).getText();
			if (item[0].compareTo(cmd) == 0) {
				notifyActionListeners(CREATE_GROUP);
			} else if (item[1].compareTo(cmd) == 0) {
				notifyActionListeners(RENAME_GROUP);
			} else if (item[3].compareTo(cmd) == 0) {
				notifyActionListeners(DELETE_GROUP);
			}
		}
	}
}
