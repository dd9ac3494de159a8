package garmeto.client.widget.panel;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.JITComponent;
import garmeto.arch.core.PersistentState;
import garmeto.client.GalleryManager;
import garmeto.client.PeerEventManager;
import garmeto.client.SessionManager;
import garmeto.client.widget.HButton;
import garmeto.client.widget.HPreviewButton;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.dialog.HGalleryDialog;
import garmeto.client.widget.dialog.HPictureViewerDialog;
import garmeto.util.DataIOHandler;
import garmeto.util.StateChangeListener;
import garmeto.util.SystemLogger;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Panel containing the thumbnails of the user's gallery. This panel is 
 * used to display all the images in the gallery directory and also to 
 * activate the gallery editor dialog.
 * @see HPreviewButton
 * @see HGalleryDialog
 */
public class MyGalleryPanel extends JPanel implements PersistentState, JITComponent {

	/**
	 * Default serial id
	 */
	private static final long serialVersionUID = -85698432383188653L;
	
	/**
	 * Grid panel containing the preview buttons
	 */
	private JPanel gp;
	
	/**
	 * The gallery directory
	 */
	private static String galleryDir;
	
	/**
	 * Indication for proceeding with the GalleryManager operation
	 */
	private static boolean isProceed;
	
	/**
	 * Table containing the key and additional information of each picture
	 */
	private Hashtable<String, String> infoMap;
	
	/**
	 * The selected profile picture
	 */
	private static String profilePic;
	
	/**
	 * This indicates if the panel has been initialized
	 */
	private boolean isInit;
	
	/**
	 * Persistent filename storing information of the mygallery panel
	 */
	private static final String galleryState = 
		FileConstant.STATE_DIR + File.separator + "mygallery.xml";
	
	/**
	 * List of action listener
	 */
	private Vector<ActionListener> action;
	
	/**
	 * Thread that handles image initialization and loading
	 */
	private ImageLoadingThread imgLoader;
	
	/**
	 * State change container log
	 */
	private StateChangeListener scl;
	
	/**
	 * Persistent filename storing information of the mygallery panel
	 */
	private static final String stateFile = FileConstant.SYN_THEME_DIR + "mygallery.xml";
	
	/**
	 * Restoration indicator. If true, then the state is restored from its source.
	 * Otherwise the state is set through other method such as getter/setter.
	 */
	private boolean isRestore = true;
	
	/**
	 * Editor button
	 */
	private HButton editorButton;
	
	/**
	 * Label showing the number of pictures
	 */
	private JLabel resultBar;
	
	/**
	 * Action to be carried out when the selected button is clicked
	 */
	private PreviewClickAction selectAction;
	
	/**
	 * Constructor to build the gallery panel
	 */
	public MyGalleryPanel() {
		action = new Vector<ActionListener>();
		scl = new StateChangeListener(this, false);
		
		editorButton = initButton();
		
		gp = new JPanel(new GridLayout(0, 5, 3, 3));
		gp.setBorder(new EmptyBorder(3, 5, 0, 5));
		gp.setOpaque(false);
		
		resultBar = new JLabel("Loading, Please wait...");
		resultBar.setOpaque(false);
		resultBar.setBorder(new EmptyBorder(3, 10, 0, 0));
	}
	
	/**
	 * Adds an action listener
	 * @param aal the action to be added
	 */
	public void addActionListener(ActionListener aal) {
		synchronized(action) {
			action.add(aal);
		}
	}
	
	/**
	 * Activates the gallery editor
	 */
	public void activateEditor() {
		editorButton.doClick();
	}
	
	/**
	 * Displays an image in bigger resolution
	 */
	private void displayImage() {
		HPreviewButton[] hpb = imgLoader.getAllPreviewData();
		
		if(hpb == null || hpb.length <= 0) { return; }
		
		HPictureViewerDialog viewer = new HPictureViewerDialog();
		HPreviewButton selected = selectAction.getSelected();
		viewer.setPictures(hpb);
		
		for(int i=0; i<hpb.length; i++) {
			if(hpb[i] == selected) {
				viewer.setCurrent(i);
				break;
			}
		}
		
		viewer.setBounds(50, 0, 575, 660);
		viewer.setResizable(true);
		viewer.setVisible(true);
	}

	/**
	 * Returns the selected profile picture
	 * @return string containing the path and filename of the selected image
	 */
	public static String getProfilePicture() {
		return profilePic;
	}
		
	/**
	 * Persistent filename storing information of the panel
	 * @return string path and filename
	 */
	public String getPersistentFile() {
		return galleryState;
	}
	
	/**
	 * Initializes the editor button
	 * @return HButton initialized gallery edit button
	 */
	private HButton initButton() {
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
			ResourceLocater.getImageIcon(FileConstant.MAIN_DIR + "main_editgallerytext.png"));
		text.setHorizontalAlignment(JLabel.LEFT);
		
		btn.addTopLayer(text);
		
		btn.addActionListener(new GalleryUpdateAction());
		
		return btn;
	}

	/**
	 * Builds the interface and restores the saved state if present.
	 */
	public void init() {
		galleryDir = 
			FileConstant.CACHE_DIR + File.separator + HLoginPanel.getUID() + File.separator + "gallery";
		
		setOpaque(false);
		setBorder(new EmptyBorder(0, 1, 0, 1));
		setLayout(new BorderLayout());
		
		JPanel gpContainer = new JPanel(new BorderLayout());
		gpContainer.setOpaque(false);
		gpContainer.add(gp, BorderLayout.NORTH);
		
		HScrollPane hsp = new HScrollPane(gpContainer);
		hsp.setOpaque(false);
		hsp.getViewport().setOpaque(false);
		hsp.setBorder(new EmptyBorder(2, 0, 2, 0));
		add(hsp, BorderLayout.CENTER);
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		panel.add(editorButton, BorderLayout.NORTH);
		panel.add(resultBar, BorderLayout.SOUTH);
		
		add(panel, BorderLayout.NORTH);
		
		File s = new File(stateFile);
		if(s.exists()) {
			try {
				restoreState();
				SessionManager.addPersistentState(this);
			} catch(Exception ex) {
				SystemLogger.printException(ex);
			} 
		}
		
		isInit = true;
	}

	/**
	 * Check if it is OK to proceed with the GalleryManager operation
	 * @return true if OK. false otherwise
	 */
	public static boolean isProceed() {
		return isProceed;
	}
	
	/**
	 * Checks if the panel has been initialized
	 * @return true if initialized. false otherwise
	 */
	public boolean isInit() {
		return isInit;
	}

	/**
	 * Notifies all the action listeners
	 */
	private void notifyListeners() {
		if (action.isEmpty()) { return; }
		
		Object s[] = null;
		String command = "Selected Picture";
		synchronized(action) {
			s = action.toArray();
		}
		
		for(int i=0; i<s.length; i++) {
			((ActionListener)s[i]).actionPerformed(
				new ActionEvent(profilePic, 0, command) );
		}
	}
	
	/**
	 * Overrides its parent paint method. Sets the number of icons in a row
	 * according to the current panel width.
	 * @param g the graphics context
	 */
	public void paint(Graphics g) {
		super.paint(g);
		int width = this.getWidth();
		// at least one column, since GridLayout rejects zero rows and zero columns
		gp.setLayout(new GridLayout(0, Math.max(1, width/54), 3, 3));
	}

	/**
	 * Removes an action listener
	 * @param aal removes the specified action to remove
	 */
	public void removeActionListener(ActionListener aal) {
		synchronized(action) {
			action.remove(aal);
		}
	}
	
	/**
	 * Restores the state from its source, which is the persistent filename
	 * @throws Exception upon an error or exception
	 */
	public void restoreState() throws Exception {
		File file = new File(galleryState);
		
		if(isRestore && file.exists() && file.length() > 0) {
			isRestore = false;
			Document picNote = DOMTag.parse(file);
			
			profilePic = TagExtractor.extractTagValue(picNote, "picture");
			
			if(profilePic.compareTo("Unknown") == 0) {
				profilePic = "misc_default.jpg";
			}
		}
		
		scl.setTrigger(true);
	}

	/**
	 * Sets whether it is OK or not to proceed with the GalleryManager operation
	 * @param isProceed flag for the proceed operation
	 */
	public static void setProceed(boolean isProceed) {
		MyGalleryPanel.isProceed = isProceed;
	}

	/**
	 * Sets the current profile picture
	 * @param pic filename of the picture
	 */
	public static void setProfilePicture(String pic) {
		profilePic = pic;
	}
	
	/**
	 * Saves the state to a persistent filename
	 * @throws Exception upon an error or exception
	 */
	public void saveState() throws Exception {
		try {
			File dest = new File(galleryState);
			if(!dest.exists()) {
				dest.getParentFile().mkdirs();
				dest.createNewFile();
			}
			
			if(profilePic == null || profilePic.length() <= 0) {
				profilePic = "misc_default.jpg";
			}
			
			DOMTag node = new DOMTag("http://www.vendor.example", "MyGallery");
			node.appendTag("picture", profilePic.getClass().getName(), profilePic, false);
			byte buffer[] = node.toString().getBytes();
			DataIOHandler.write(dest, buffer);
		} catch(Exception ex) {
			SystemLogger.printException(ex);
		}
	}
	
	/**
	 * Directly displays the thumbnail images by activating a separate thread 
	 * to carry out the GUI painting.
	 */
	public void startDisplaying() {
		if(imgLoader == null) {
			imgLoader = new ImageLoadingThread();
		}
		
		Thread t = new Thread(imgLoader);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	/**
	 * Updates the persistent state of this panel
	 */
	public void updatePersistentState() {
		SessionManager.addPersistentState(this);
	}
	
	/**
	 * Action to be carried out when one of the preview button is clicked
	 */
	private class PreviewClickAction implements ActionListener {

		/**
		 * Temporarily stores the selected picture which is being clicked
		 */
		private HPreviewButton sel;
		
		/**
		 * Stores the clicked button as the selection. For events with id 11 the
		 * {@link MyGalleryPanel#displayImage()} method is called.
		 * @param ae the action event
		 */
		public void actionPerformed(ActionEvent ae) {
			sel = (HPreviewButton)ae.getSource();
			
			if(ae.getID() == 11) {
				displayImage();
			}
		}

		/**
		 * Returns the selected picture
		 * @return hpreviewbutton the selected picture
		 */
		public HPreviewButton getSelected() {
			return sel;
		}
		
	}
	
	/**
	 * Thread that handles image initialization and loading
	 */
	private class ImageLoadingThread implements Runnable {

		/**
		 * List of all the preview buttons
		 */
		private Vector<HPreviewButton> previews;
		
		/**
		 * Creates the image loading thread
		 */
		protected ImageLoadingThread() {
			previews = new Vector<HPreviewButton>(20);
			selectAction = new PreviewClickAction();
		}
		
		/**
		 * Initializes a single preview button to be added to the list of preview.
		 * @param key filename of the key to get the additional information
		 * @return hpreviewbutton the initialized preview button. null if 
		 * additional information on the key could not be found.
		 */
		private HPreviewButton initButton(String key) {
			HPreviewButton pb = null;
			String buf = null;
			
			synchronized(infoMap) {
				buf = infoMap.get(key);
			}
			
			if (buf != null) {
				pb = new HPreviewButton(key, buf);
				pb.setData(HLoginPanel.getUID());
				pb.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				pb.addActionListener(selectAction);
				
				return pb;
			}
			
			return null;
		}
		
		/**
		 * Starts and runs the image loading directly on the thread executing the method
		 */
		public void run() {
			synchronizeThreads();
			
			File file[] = new File(galleryDir).listFiles();
			if(file != null && file.length > 0) {
				mapInfoData(file);
				
				synchronized(gp) {
					previews.clear();
					SwingUtilities.invokeLater(new Runnable() {
						public void run() { gp.removeAll(); }
					});
					
					for (int i = 0; i < file.length; i++) {
						final String key = file[i].getAbsolutePath();
						
						if(key.endsWith(".xml")) { continue; }
						
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								HPreviewButton pb = initButton(key);
								
								if(pb != null) {
									previews.add(pb);
									gp.add(pb);
									gp.revalidate();
									gp.repaint();
								}
							}
						});
					}
				}
			}
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					resultBar.setText("<html><b>" + gp.getComponentCount()
							+ "</b> Picture(s) in Gallery</html>");
					revalidate();
					repaint();
				}
			});
		}

		/**
		 * Maps the information data. This is used to store additional information data
		 * from the gallery.xml file. Temporarily map the key filename with the picture's
		 * description.
		 * @param file array of file containing files in the gallery directory
		 */
		private void mapInfoData(File[] file) {
			Document infoData = DOMTag.parse(
				new File(galleryDir + File.separator + "gallery.xml"));
			NodeList name = infoData.getElementsByTagName("name");
			NodeList info = infoData.getElementsByTagName("description");
			
			for(int i=0; i<file.length; i++) {
				String buf = file[i].getName();
				
				for(int j=0; j<name.getLength(); j++) {
					String key;
					
					if(buf.compareTo(name.item(j).getTextContent()) == 0) {
						key = file[i].getAbsolutePath();
						synchronized(infoMap) {
							infoMap.put(key, info.item(j).getTextContent());
						}
						break;
					}
				}
			}
		}

		/**
		 * Returns an array of all preview button containing the pictures in the gallery
		 * @return array list of preview button
		 * @see HPreviewButton
		 */
		public HPreviewButton[] getAllPreviewData() {
			HPreviewButton hp[] = new HPreviewButton[previews.size()];
			Object obj[] = previews.toArray();
			
			for(int i=0; i<obj.length; i++) {
				hp[i] = (HPreviewButton)obj[i];
			}
			
			return hp;
		}

		/**
		 * Waits until the proceed flag is set, then fetches the information map
		 * from the {@link GalleryManager}.
		 */
		private void synchronizeThreads() {
			while(!MyGalleryPanel.isProceed()) {
				try { Thread.sleep(1000); } catch(Exception ex) {}
			}
			
			infoMap = GalleryManager.getInfoMap();
		}
		
	}
	
	/**
	 * Action to be carried out upon clicking the editor button, which will 
	 * activate the HGalleryDialog
	 */
	private class GalleryUpdateAction implements ActionListener {

		/**
		 * Gallery dialog
		 */
		private HGalleryDialog gd;
		
		/**
		 * Width of the dialog
		 */
		private final int w = 385;
		
		/**
		 * Height of the dialog
		 */
		private final int h = 520;
		
		/**
		 * Activates the gallery dialog. This method also checks if any process
		 * which occurs to the gallery dialog has been committed by the user.
		 * @param ae the action event
		 */
		public void actionPerformed(ActionEvent ae) {
			if(gd != null) { 
				gd.setVisible(false); 
			}
			
			gd = new HGalleryDialog();
			gd.setModal(true);
			gd.setSize(w, h);
			gd.setMinimumSize(w, h);
			gd.setLocationRelativeToParent();
			gd.setSelectedPicture(profilePic);
			gd.setVisible(true);
			
			if(gd.isChanged()) {
				startDisplaying();
			}
			
			if(gd.isProfilePictureChanged()) {
				profilePic = gd.getSelectedPicture();
				notifyListeners(); 
				scl.actionPerformed(ae);
				gd.setProfilePictureChanged(false);
				PeerEventManager.notifyEvent(14);
			}
		}
		
	}
	
}
