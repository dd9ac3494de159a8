package garmeto.client.widget.dialog;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.client.widget.HIconSelector;
import garmeto.client.widget.factory.SystemTrayFactory;
import garmeto.client.widget.panel.BrowseLiveBoardPanel;
import garmeto.client.widget.panel.HBrowseViewerPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

/**
 * Shows a user's profile card in a small window.
 */
public class HBrowseViewerDialog {

	private HBrowseViewerPanel pvp;
	private Component parent;
	private String name, uid;
	private HAlertDialog d;

	// frame size
	private final int height = 365;
	private final int width = 207;
	
	/**
	 * Creates a new HBrowseViewerDialog.
	 * @param parent
	 * @param uid
	 * @param name
	 */
	public HBrowseViewerDialog(Component parent, String uid, String name) {
		super();
		this.parent = parent;
		this.uid = uid;
		this.name = name;

		// create browse viewer panel
		pvp = new HBrowseViewerPanel();
		pvp.setOpaque(false);
		
		ImageIcon icon = ResourceLocater.getImageIcon(FileConstant.ICON_DIR + 
				HIconSelector.STATE_ICON_NAME[HIconSelector.STATE_ICON_NAME.length-1]);

		// create frame
		d = new HAlertDialog("Profile Card - " + this.name + " (Offline)", 1);
		d.setDefaultCloseOperation(HAlertDialog.HIDE_ON_CLOSE);
		d.addTitleBarSeparator();
		d.setIcon(icon);
		d.setIconImage(ResourceLocater.getImage(FileConstant.MISC_DIR + 
				SystemTrayFactory.TRAY_ICON_NAME[SystemTrayFactory.TRAY_ICON_NAME.length-1]));
		d.setLocationRelativeTo(this.parent);
		d.setSize(height, width);
		d.setResizable(false);
		d.removeMaximizeButton();

		Container pane = d.getContentPane();
		pane.setLayout(new BorderLayout());
		pane.add(pvp, BorderLayout.CENTER);
		pvp.setProfileViewerDialog(this);
	}
	
	public Frame getFrame() {
		return d;
	}
	
	public Dimension getSize() {
		return d.getSize();
	}
	
	/**
	 * Initializes this window. 
	 */
	private void init() {
		pvp.setName(name);
		pvp.browseUser(uid);	// set all the inputs of the different panel
	}

	/**
	 * Brings up the Personal Information panel.
	 * @param index	the selected panel number
	 */
	public void openDetailPanel(int index) {
		pvp.setSelectedPanel(index);
		pvp.openDetailsPanel();
	}

	/**
	 * Repositions all the components in this dialog.
	 */
	public void repositionComponents() {
		d.repositionComponents();
	}

	/**
	 * Sets the name of the profile user.
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Sets the user id of the browsed user.
	 * @param uid
	 */
	public void setUID(String uid) {
		this.uid = uid;
	}

	/**
	 * Sets the bounds of the browseviewer dialog.
	 * @param x	x-coordinate of the location of this dialog
	 * @param y	y-coordinate of the location of this dialog
	 * @param width	default width of this dialog
	 * @param height default height of this dialog
	 */
	public void setBounds(int x, int y, int width, int height) {
		d.setBounds(x, y, width, height);
	}

	/**
	 * Sets the size of the browseviewer dialog
	 * @param width	default width of this dialog
	 * @param height default height of this dialog
	 */
	public void setSize(int width, int height) {
		d.setSize(width, height);
	}

	/**
	 * Sets the size of the browseviewer dialog
	 * @param dimension	the size of this dialog
	 */
	public void setSize(Dimension dimension) {
		d.setSize(dimension);
	}

	/**
	 * Shows or hides the browse viewer dialog on the event dispatch thread.
	 * @param visible true if it is visible, false otherwise.
	 */
	public void setVisible(final boolean visible) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (visible) 
					HBrowseViewerDialog.this.init();
				
				d.setVisible(visible);
				if (!visible) {
					pvp.setUnknownPicture();
					pvp.clearData();
				}
			}
		});
	}
	
	/**
	 * Sets the location of the dialog relative to the specified component.
	 * @param c the component in which this dialog is relative to
	 */
	public void setLocationRelativeTo(Component c) {
		d.setLocationRelativeTo(c);
	}
	
	/**
	 * See enclosed method.
	 * @param topic
	 * @see garmeto.client.widget.panel.BrowseLiveBoardPanel#setTopic(String)
	 */
	public void setMyBoardTopic(String topic) {
		BrowseLiveBoardPanel.setTopic(topic);
	}

	/**
	 * Updates the header and image on this dialog.
	 */
	public void updateDialogInfo() {
		String status = pvp.getStatus();
		
		ImageIcon icon = HIconSelector.getStatusIcon(status);
		if (icon == null)
			icon = ResourceLocater.getImageIcon(FileConstant.ICON_DIR +
					HIconSelector.STATE_ICON_NAME[HIconSelector.STATE_ICON_NAME.length-1]);
		
		d.setTitle("Profile Card - " + name + " (" + status + ")");
		d.setIcon(icon);
		d.setIconImage(SystemTrayFactory.getTrayStatusIcon(status));
	}
	
	public static void main(String[] args) {
		HBrowseViewerDialog d = new HBrowseViewerDialog(null,
				"testing", "Sample Person");
		d.d.setBounds(50, 50, 365, 195);
		d.d.setVisible(true);
	}
}
