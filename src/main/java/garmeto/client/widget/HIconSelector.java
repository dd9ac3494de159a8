/*
 * A compact status picker: a button showing the current online-state icon plus a drop-down arrow,
 * both of which toggle a popup menu listing the states. Picking a menu item sends the state to the
 * server through updateOnlineStatus and updateStatus; only when the server answers with a true
 * Boolean are the button icon, the client's status icon, the status text and the static
 * currentState changed, and peer listeners notified. currentState and the icon button are static,
 * so they are shared by every instance, and the button refers to whichever selector was built
 * last.
 */
package garmeto.client.widget;

import garmeto.ResourceLocater;
import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.ServerConstant;
import garmeto.client.ClientAdapter;
import garmeto.client.ClientFrame;
import garmeto.client.GarmetoClient;
import garmeto.client.PeerEventManager;
import garmeto.client.widget.dialog.HReportDialog;
import garmeto.client.widget.panel.HGeneralPreferencePanel;
import garmeto.util.ByteVector;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.EmptyBorder;

import org.w3c.dom.Document;

public class HIconSelector extends JPanel {
	
	private static final long serialVersionUID = -8613217628202609518L;
	
	private JButton mb;
	/**
	 * Static so that the static updateOnlineStatus can change the icon; each new instance replaces
	 * it.
	 */
	private static JButton iconb;
	
	// Selection
	private JPopupMenu popup;
	
	// Icons
	private String[] icons;
	/**
	 * Sum of the widths of the icons given to createButton; with two icons of width 16 and 9 it
	 * becomes 25.
	 */
	private int width;
	private int height;
	
	// Constants
	public static final String[] STATE_ICON_NAME = {"icon_status_online.png", "icon_status_away.png", 
													"icon_status_busy.png", "icon_status_dnd.png", 
													"icon_status_invisible.png", "icon_status_offline.png"};
	
	/**
	 * Paired by index with STATE_ICON_NAME; a state's text selects the icon at the same position.
	 */
	public static final String[] ONLINE_STATE = {"Online", "Away", "Busy", "Do Not Disturb", "Privacy / Invisible", "Offline"};
	
	// Current State (static)
	private static String currentState = ONLINE_STATE[0];

	
	// Constructors
	public HIconSelector() {
		// The default icon names line up with ONLINE_STATE, so menu labels and icons match.
		this.icons = STATE_ICON_NAME;
		init();
	}
	
	
	/**
	 * The array must be no longer than ONLINE_STATE, because initMenu uses the same index into
	 * both.
	 */
	public HIconSelector(String[] icons) {
		this.icons = icons;
		init();
	}

	
	// Utility
	private JButton createButton(JButton button, String pic) {
		JButton b;
		// With no picture the button stays empty and adds nothing to width or height.
		if (pic != null && pic.length() > 0) {
			ImageIcon icon = ResourceLocater.getImageIcon(pic);
			b = new JButton(icon);
			int w = icon.getIconWidth();
			int h = icon.getIconHeight();
			b.setPreferredSize(new Dimension(w, h));
			// Both sizes are added up, so after two buttons width is the combined width and height
			// is the combined height.
			width += w; height += h;
		} else {
			b = new JButton();
		}
		b.setContentAreaFilled(false);
		b.setOpaque(false);
		b.setFocusPainted(false);
		b.setBorder(new EmptyBorder(0, 0, 0, 0));
		return b;
	}
	
	
	public static ImageIcon getStatusIcon(String state) {
		if (state != null && state.length() > 0) {
			for (int i = 0; i < ONLINE_STATE.length; i++) {
				// Needs an exact, case-sensitive match; a state not in ONLINE_STATE falls through
				// to null.
				if (ONLINE_STATE[i].compareTo(state) == 0) {
					// Always looks in STATE_ICON_NAME, even when the instance was built with
					// custom icons.
					return ResourceLocater.getImageIcon(FileConstant.ICON_DIR + STATE_ICON_NAME[i]);
				}
			}
		}
		return null;
	}
	
	
	private void init() {
		
		// Inner instances
		ButtonAction b_action = new ButtonAction();
		
		// Top button
		String pic = FileConstant.BUTTON_DIR + "btn_dropdown2.png";
		mb = createButton(mb, pic);
		mb.addActionListener(b_action);
		
		// Icon button
		pic = FileConstant.ICON_DIR + icons[0];
		// Starts with the first icon; the restored state set below replaces it if the server
		// accepts that state.
		iconb = createButton(iconb, pic);
		iconb.addActionListener(b_action);
		
		// Popup menu
		popup = new JPopupMenu();
		// Makes the icon button the popup's owner before the menu is filled.
		popup.setInvoker(iconb);
		
		initMenu();
		
		// Layout
		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		
		add(iconb);
		add(mb);
		
		// Sends the saved state through the normal update path, so the server is asked before the
		// icon changes.
		updateOnlineStatus(HGeneralPreferencePanel.restoreOnlineState());
	}
	
	
	private void initMenu() {
		MenuAction m_action = new MenuAction();
		for (int i = 0; i < icons.length; i++) {
			// Each item's text is the state name that MenuAction later sends, so labels must stay
			// equal to ONLINE_STATE entries.
			JMenuItem m = new JMenuItem(ONLINE_STATE[i], ResourceLocater.getImageIcon(FileConstant.ICON_DIR + icons[i]));
			m.addActionListener(m_action);
			popup.add(m);
		}
	}
	
	
	public static String getCurrentState() {
		return currentState;
	}


	public int getPreferredHeight() {
		return height;
	}


	public int getPreferredWidth() {
		return width;
	}
	
	
	public static void updateOnlineStatus(String state) {
		if (state != null && state.length() > 0) {
			// Nothing on screen changes unless the server confirms the new state.
			if (updateStatus(state)) {
				// Null while no selector has been built, since this method is static and can run
				// earlier.
				if (iconb != null) iconb.setIcon(getStatusIcon(state));
				
				// Change current status icon
				GarmetoClient.setStatusIcon(state);
				
				// Notify peer event listeners of the status change
				PeerEventManager.notifyEvent(12);
			}
		}
	}
	
	
	private static boolean updateStatus(String status) {
		boolean result = false;
		// Builds the instruction naming the server-side call; the new state is added as a child
		// tag holding its class name and value.
		DOMTag tag = new DOMTag("http://www.sample-messenger.example", "updateUserStatus", "garmeto.server.instruction.Session", false, 1, true);
					tag.appendTag("state", status.getClass().getName(), status);
		ByteVector v = new ByteVector(2);
				   v.setInstruction(tag.toString().getBytes());
		String response = ClientAdapter.instructionRequest(v, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
		// An empty or null response skips the error dialog but still reports failure below.
		if (response != null && response.length() > 0) {
			Document doc = DOMTag.parse(response);
			// The Boolean constructor gives true only for the text "true" in any case, so a
			// missing tag counts as failure.
			if ((new Boolean(TagExtractor.extractTagValue(doc, "Boolean"))).booleanValue() == true) {
				result = true;
				ClientFrame.setStatusText(status);
				// currentState is changed only after the server agrees.
				currentState = status;
			} else {
				HReportDialog.reportError(response);
			}
		}
		if (!result) {
			ClientFrame.setStatusText("Attempt to change status has failed");
		}
		return result;
	}
	
	
	// Action listeners
	private class ButtonAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Opens the menu just under the icon button, whichever of the two buttons was clicked,
			// and a second click closes it.
			if (!popup.isVisible()) popup.show(iconb, 0, iconb.getHeight());
			else popup.setVisible(false);
		}
	}
	
	
	private class MenuAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			JMenuItem item = (JMenuItem)e.getSource();
			String text = item.getText();
			// The clicked item's label is the state to request.
			updateOnlineStatus(text);
		}
	}
}
