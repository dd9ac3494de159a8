package garmeto.client.widget.panel;

import garmeto.ResourceLocater;
import garmeto.arch.core.DisplayableSharedItem;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.JITComponent;
import garmeto.arch.core.PersistentState;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HButton;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.dialog.HPreferenceDialog;
import garmeto.client.widget.dialog.HUploadSharedFileDialog;
import garmeto.util.SharedFileTableThread;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Panel containing all the list of shared file to his/her peers. This
 * panel consists of the list of shared files and the panel control containing
 * buttons such as the add and preference button.
 * @see HUploadSharedFileDialog
 * @see HPreferenceDialog
 */
public class MySharedPanel extends JPanel implements PersistentState, JITComponent, DisplayableSharedItem {

	/**
	 * Default serial id
	 */
	private static final long serialVersionUID = 6001445685823172237L;
	
	/**
	 * This indicates if the panel has been initialized
	 */
	private boolean isInit;
	
	/**
	 * Panel containing the shared list component
	 */
	private JPanel contentPanel;
	
	/**
	 * Component currently showing the shared file list
	 */
	private JComponent result;
	
	/**
	 * User profile identifier
	 */
	private String id;
	
	/**
	 * Preference dialog
	 */
	private HPreferenceDialog pref;
	
	/**
	 * Empty margin for the button
	 */
	private EmptyBorder em = new EmptyBorder(1, 1, 1, 1);
	
	/**
	 * Button view
	 */
	private JButton shareb;
	
	
	/**
	 * Constructor to build the shared file panel
	 * @param id profile identifier
	 */
	public MySharedPanel(String id) {
		super(new BorderLayout());
		
		setOpaque(false);
		this.id = id;
	}
	
	/**
	 * Activates the shared file editor dialog
	 */
	public void activateShareEditor() {
		HUploadSharedFileDialog.show(null, HLoginPanel.getUID(), this);
	}

	/**
	 * Returns persistent filename of the state
	 * @return string persistent state filename
	 */
	public String getPersistentFile() {
		return null;
	}
	
	/**
	 * Restores the persistent state of this panel from its source, which is the
	 * persistent file as specified in the getPersistentFile() method.
	 * @throws Exception upon an error or exception
	 */	
	public void restoreState() throws Exception {}

	/**
	 * Saves the persistent state to the file as specified in the getPersistentFile() 
	 * method.
	 * @throws Exception upon an error or exception
	 */	
	public void saveState() throws Exception {}
	
	/**
	 * Builds the interface on first call and refreshes the shared file list.
	 */
	public void init() {
		if(!isInit) {
			contentPanel = new JPanel(new BorderLayout());
			contentPanel.setOpaque(false);
			
			result = new JLabel(" Updating data from server, please wait...");
			((JLabel)result).setHorizontalAlignment(JLabel.CENTER);
			result.setOpaque(false);
			
			contentPanel.add(result, BorderLayout.CENTER);
			
			add(initButton(), BorderLayout.NORTH);
			
			HScrollPane hsp = new HScrollPane(contentPanel);
			hsp.setOpaque(false);
			hsp.getViewport().setOpaque(false);
			add(hsp, BorderLayout.CENTER);
			
			add(initFunc(), BorderLayout.SOUTH);
		}
		
		refresh();
		
		isInit = true;
	}

	/**
	 * Initializes the function panel, which contains the add new share item button 
	 * 
	 * @return the initialized function panel
	 */
	private Component initFunc() {
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setOpaque(false);
		
		panel.add(Box.createHorizontalGlue());
		
		shareb = new JButton( ResourceLocater.getImageIcon(
				FileConstant.THEME_DIR + FileConstant.ICON_THEME_DIR + "icon_addfile.png"));
		shareb.setToolTipText("Share a new item");
		shareb.setContentAreaFilled(false);
		shareb.setBorder(em);
		shareb.setFocusPainted(false);
		shareb.addMouseListener(new UploadAction());
		
		panel.setBorder(new EmptyBorder(3, 0, 3, 5));
		
		panel.add(shareb);
		
		return panel;
	}

	/**
	 * Initializes the title panel with the button panel
	 * 
	 * @return hbutton the initialized privacy button
	 */
	private JPanel initButton() {
		String normalSkins[] = { 
			FileConstant.MAIN_DIR + "main_btnbar_left.png",
			FileConstant.MAIN_DIR + "main_btnbar_center.png",
			FileConstant.MAIN_DIR + "main_btnbar_right.png" 
		};
		
		String selectedSkins[] = { 
			FileConstant.MAIN_DIR + "main_btnbar_left_sel.png",
			FileConstant.MAIN_DIR + "main_btnbar_center_sel.png",
			FileConstant.MAIN_DIR + "main_btnbar_right_sel.png" 
		};
		
		HButton btn = new HButton();
		btn.setNormalSkin(normalSkins[0], normalSkins[1], normalSkins[2]);
		btn.setSelectedSkin(selectedSkins[0], selectedSkins[1], selectedSkins[2]);
		
		JLabel text = new JLabel(
			ResourceLocater.getImageIcon(FileConstant.MAIN_DIR + "main_editprivacytext.png"));
		text.setHorizontalAlignment(JLabel.LEFT);
		
		btn.addTopLayer(text);
		
		btn.addActionListener(new PreferenceListener());
		
		return btn;
	}
	
	/**
	 * Checks if the panel has been initialized
	 * 
	 * @return true if initialized. false otherwise
	 */
	public boolean isInit() {
		return isInit;
	}
	
	/**
	 * Refreshes the shared file list on a separate low-priority thread
	 */
	public void refresh() {
		Thread t = new Thread(new SharedFileTableThread(this, id));
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	/**
	 * Replaces the currently shown result component with the given one
	 * 
	 * @param jc item to show in the result component
	 */
	public void showResults(JComponent jc) {		
		if(result != null) {
			contentPanel.remove(result);
		}
		
		result = jc;
		contentPanel.add(result, BorderLayout.CENTER);
		
		contentPanel.revalidate();
	}
	
	/**
	 * Sets the preference dialog box
	 * 
	 * @param pref preference dialog
	 */
	public void setPreferenceDialog(HPreferenceDialog pref) {
		this.pref = pref;
	}
	
	/**
	 * Action to be carried out upon selecting the privacy setting button
	 */
	private class PreferenceListener implements ActionListener {
 
		/**
		 * Initializes the preference dialog if needed and shows its privacy settings.
		 * 
		 * @param ae action event
		 */
		public void actionPerformed(ActionEvent ae) {
			if(pref != null) {
				if(!pref.isInit()) {
					pref.init();
				}
				
				pref.showPrivacy();
			}
		}
		
	}

	/**
	 * Upload action
	 */
	private class UploadAction extends MouseAdapter {

		/**
		 * Line border
		 */
		private LineBorder lb = new LineBorder(DefaultTheme.DARK_PINK_THEME, 1);
		 
		/**
		 * Activates the shared file uploader
		 * 
		 * @param me mouse event
		 */
		public void mouseClicked(MouseEvent me) { 
			activateShareEditor();
		}
		
		/**
		 * Enters the component area
		 */
		public void mouseEntered(MouseEvent me) {
			JButton button = (JButton)me.getSource();
			button.setOpaque(true);
			button.setBorder(lb);
			button.setBackground(DefaultTheme.LIGHT_PINK_THEME);
		}
		
		/**
		 * Exits the component area
		 */
		public void mouseExited(MouseEvent me) {
			JButton button = (JButton)me.getSource();
			button.setOpaque(false);
			button.setBorder(em);
		}
		
	}
	
}
