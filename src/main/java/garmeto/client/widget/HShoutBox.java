/*
 * Shows a skinned one-line text field where the user types a shout message, with a dropdown button
 * whose popup fills the field with preset lines. The last message is read from a state file into
 * the field at construction and written back through the PersistentState hooks, with saveState and
 * restoreState both using the same file. When editing ends, through focus loss or Enter,
 * updateState compares the text with the value captured when focus was gained. Only a real change
 * fires the shared StateChangeListener. If a gallery state file exists, the change is also written
 * to a cache file and handed to UploadManager.
 */
package garmeto.client.widget;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.PersistentState;
import garmeto.arch.metadata.MetaShout;
import garmeto.client.SessionManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.factory.SkinBorderFactory;
import garmeto.client.widget.panel.HServicePanel;
import garmeto.util.DataIOHandler;
import garmeto.util.StateChangeListener;
import garmeto.util.SystemLogger;
import garmeto.util.TagExtractor;
import garmeto.web.UploadManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class HShoutBox  extends JPanel implements PersistentState {
	private static final long serialVersionUID = -3573285129186838621L;

	private JButton dropdownButton;
	private JPopupMenu popup;
	/**
	 * The message field; the popup, the menu actions and every state method read or write its
	 * text.
	 */
	private JTextField txt;
	/**
	 * Created in init before restoreState runs, because restoreState calls setTrigger(true) on it.
	 */
	private StateChangeListener stateChangeListener; 
	
	/**
	 * Only checked for existence in init to decide whether the component registers with
	 * SessionManager; nothing is read from it.
	 */
	private static final String stateFile = FileConstant.STATE_DIR + File.separator + "synchronize" + File.separator + "shout.xml";
	/**
	 * The file restoreState reads, saveState writes and getPersistentFile reports.
	 */
	private static final String shoutState = FileConstant.STATE_DIR + File.separator + "shout.xml";
	
	/**
	 * Text captured on focus gain and replaced after each detected change, so updateState can tell
	 * whether the user edited anything.
	 */
	private String prev;
	
	public final static String HINT = "Enter a message for others to see";
	
	public HShoutBox() {
		init();
	}
	
	/**
	 * The passed-in button is ignored and a new one is always built, so callers must use the
	 * return value. With an icon path, the preferred size equals the icon size; otherwise it is an
	 * empty button. Either way it is flat and transparent, with a 5-pixel left inset.
	 */
	private JButton createButton(JButton button, String iconPath) {
		if (iconPath != null && iconPath.length() > 0) {
			ImageIcon icon = ResourceLocater.getImageIcon(iconPath);
			button = new JButton(icon);
			int w = icon.getIconWidth();
			int h = icon.getIconHeight();
			button.setPreferredSize(new Dimension(w, h));
		} else {
			button = new JButton();
		}
		button.setContentAreaFilled(false);
		button.setOpaque(false);
		button.setFocusPainted(false);
		button.setBorder(new EmptyBorder(0, 5, 0, 0));
		return button;
	}

	protected void createPopup(JPanel p) {
		JPanel pa = new JPanel();
		pa.setOpaque(false);
		pa.setLayout(new BoxLayout(pa, BoxLayout.X_AXIS));
		pa.add(p);
		pa.add(initButton());
	}
	
	/**
	 * @see PersistentState#getPersistentFile()
	 */
	public String getPersistentFile() {
		return shoutState;
	}
	
	/**
	 * Creates the dropdown button and its popup menu
	 * @return JComponent
	 */

	protected JComponent initButton() {
		// The listener is given this panel, so the popup opens relative to the whole shout box
		// rather than to the button.
		ButtonAction ba = new ButtonAction(this);
		dropdownButton = createButton(dropdownButton, FileConstant.BUTTON_DIR + "btn_dropdown.png");
		dropdownButton.setRolloverEnabled(true);
		dropdownButton.setRolloverIcon(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_dropdown_on.png"));
		dropdownButton.addActionListener(ba);
		popup = new JPopupMenu();
		// The popup is invoked from the text field, not the button.
		popup.setInvoker(txt);
		initMenu();
		return dropdownButton;
	}
	
	private void init() {
        // Left, center and right skin images for the three-part border, in the order
        // SkinBorderFactory expects.
        String[] house = new String[] {FileConstant.MAIN_DIR + "main_shoutbox_left.png",
        		FileConstant.MAIN_DIR + "main_shoutbox_center.png",
        		FileConstant.MAIN_DIR + "main_shoutbox_right.png"};
        Dimension d = new Dimension(20, 18);
        JPanel topLeft = SkinBorderFactory.createHorizontalBorder(house[0], house[1], house[2], d);
        // The second child of the skin panel is where the text field is placed.
        JPanel p = (JPanel)topLeft.getComponent(1);
        txt = new JTextField(HINT);
        txt.setPreferredSize(DefaultTheme.TEXT_DIMENSION);
        txt.setOpaque(false);
        txt.setBorder(new EmptyBorder(0,0,0,0));
        txt.setForeground(Color.white);
        txt.setToolTipText("<html>Use of <b>HTML</b> is allowed</html>");
        
		p.setLayout(new BorderLayout());
		p.add(txt, BorderLayout.CENTER);
		
		setLayout(new BorderLayout());
		setOpaque(false);
		add(topLeft, BorderLayout.NORTH);
		topLeft.setPreferredSize(new Dimension(193,18));
		
		stateChangeListener = new StateChangeListener(this, false);
		// restoreState runs before registration, so a failed read is logged and leaves the
		// component unregistered with SessionManager.
		try {
			restoreState();
			File f = new File(stateFile);
			// Registers when the synchronize file exists. Otherwise it registers only when no
			// shout file exists yet, so an existing shout file without a synchronize file means no
			// registration.
			if (f.exists()) {
				SessionManager.addPersistentState(this);
			} else {
				f = new File(shoutState);
				if (!f.exists()) {
					SessionManager.addPersistentState(this);
				}
			}
		} catch (Exception ex) {
			SystemLogger.printException(ex);
		}
		
		// The listeners are added last, so restoring the saved text does not count as a user edit.
		txt.addFocusListener(new TxtFocusListener());
		txt.addActionListener(new EnterAction());
	}
	
	/**
	 * Fills the popup menu
	 */
	private void initMenu() {
		MenuAction ma = new MenuAction();
		// Adds three items numbered 0 to 2, with a separator after the first one.
		for (int i = 0; i < 3; i++) {
			JMenuItem item = new JMenuItem("Display my testimony " + i);
			item.addActionListener(ma);
			popup.add(item);
			if (i == 0) {
				popup.add(new JSeparator());
			}
		}
	}
	
	public void restoreState() throws Exception {
		File f = new File(shoutState);
		// An empty or missing file leaves the hint text in place; so does a stored message that is
		// empty.
		if (f.exists() && f.length() > 0) {
			String msg = new MetaShout(f).getMessage();
			if (msg != null && msg.length() > 0) {
				txt.setText(msg);
			}
		}
		stateChangeListener.setTrigger(true);
	}
	
	/**
	 * @see PersistentState#saveState()
	 */
	public void saveState() throws Exception {
		String s = txt.getText();
		// An empty field is never saved, so the previous file content is kept.
		if (s == null || s.length() <= 0) {
			return;
		}
		File f = new File(shoutState);
		if (!f.exists()) {
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
		MetaShout shout = new MetaShout(s);
		shout.save(f);
	}
	
	private void updateState() {
		boolean flag = false;
		String curr = txt.getText();
		// Nothing happens for empty text. Otherwise it fires when prev is empty or the text
		// differs: with prev "hi", typing "hi" does nothing, while "hello" fires the listener and
		// sets prev to "hello".
		if (curr == null || curr.length() <= 0) {
			return;
		}
		if (prev != null && prev.length() > 0) {
			if (curr.compareTo(prev) != 0) {
				flag = true;
			}
		} else {
			flag = true;
		}
		if (flag) {
			// Setting prev here means a second call with the same text, such as focusLost after
			// EnterAction, does not fire again.
			stateChangeListener.actionPerformed(null);
			prev = curr;
			
			String file = FileConstant.STATE_DIR + File.separator + "mygallery.xml";
			File f = new File(file);
			if (f.exists()) {
				updateWebContent();
			}
		}
		
	}
	
	/**
	 * Writes "name\nmessage\n" to web.state in the cache directory and asks UploadManager to send
	 * it. A missing name or message becomes "Unknown". Text containing "<html>" or "<HTML>" is
	 * reduced to plain line text first. Write or upload errors are only logged.
	 */
	private void updateWebContent() {
		String user = HServicePanel.getDisplayName();
		if (user == null || user.length() <= 0) {
			user = "Unknown";
		}
		String msg = txt.getText();
		if (msg == null || msg.length() <= 0) {
			msg = "Unknown";
		} else {
			if (msg.indexOf("<html>") >= 0 || msg.indexOf("<HTML>") >= 0) {
				msg = TagExtractor.extractLineText(msg);
			}
		}
		String web = user + "\n" + msg + "\n";
		File f = new File(FileConstant.CACHE_DIR + File.separator + "web.state");
		try {
			DataIOHandler.write(f, web.getBytes());
			UploadManager.updateWebFile(f.getAbsolutePath());
		} catch (Exception ex) {
			SystemLogger.printException(ex);
		}
	}
	
	private class ButtonAction implements ActionListener {

		private JPanel p;

		protected ButtonAction(JPanel p) {
			this.p = p;
		}

		/**
		 * Toggles the popup: it opens 10 pixels in from the left and 11 pixels above the bottom
		 * edge of the panel, and a second click hides it.
		 */
		public void actionPerformed(ActionEvent e) {
			if (!popup.isVisible()) {
				popup.show(p, 10, p.getHeight() - 11);
			} else {
				popup.setVisible(false);
			}
		}

	}
	
	private class MenuAction implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			// Copies the chosen item's label into the field. The change is picked up later, when
			// editing ends.
			JMenuItem item = (JMenuItem) e.getSource();
			txt.setText(item.getText());
		}

	}
	
	private class TxtFocusListener implements FocusListener {

		public void focusGained(FocusEvent e) {
			// Records the starting text and selects all of it, so typing replaces the old message.
			prev = txt.getText();
			if (prev != null && prev.length() > 0) {
				txt.setSelectionStart(0);
				txt.setSelectionEnd(prev.length());
			}
		}

		public void focusLost(FocusEvent e) {
			// Clears the selection highlight, checks for a change, then resets the text and
			// repaints.
			HTextField.removeHighlights(txt);
			updateState();
			txt.setText(txt.getText());
			txt.repaint();
		}
		
	}
	
	private class EnterAction implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			HTextField.removeHighlights(txt);
			// Focus is moved away before the change check. The check then sets prev, so the
			// focusLost that follows finds no change.
			txt.transferFocus();
			updateState();
			txt.setText(txt.getText());
			txt.repaint();
		}
		
	}

}
