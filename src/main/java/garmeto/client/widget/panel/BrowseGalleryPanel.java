/*
 * Shows one user's gallery as a grid of clickable preview buttons, with a header giving the
 * picture count and a Public/Private mode. updateInfo clears the grid, sets the cache folder for
 * the uid and starts a SequentialThread. That thread asks GalleryManager for the image list, adds
 * loading placeholders on the Swing event thread, then fetches each image and swaps in its icon.
 * ImageLoadingThread is a second path that waits for the static isProceed flag and builds buttons
 * from files already cached, plus gallery.xml. Double-clicking a preview opens a viewer over the
 * active loader's list. init must run before updateInfo, since it creates the labels and the grid.
 */
package garmeto.client.widget.panel;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.HaltThread;
import garmeto.arch.core.JITComponent;
import garmeto.client.DataBrowsingManager;
import garmeto.client.GalleryManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HPreviewButton;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.dialog.HPictureViewerDialog;
import garmeto.util.FileOperation;
import garmeto.util.xml.DOMTag;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Gallery Browser
 *
 */
public class BrowseGalleryPanel extends JPanel implements JITComponent,HaltThread{
	
	private static final long serialVersionUID = -8900508224693258103L;
	/**
	 * Set only at the end of init; resetData reads it to decide whether there is a grid to clear.
	 */
	private boolean isInit;
	private JLabel info,mode;
	private JPanel galleryPanel;
	private ImageLoadingThread imgLoader;
	private PreviewClickAction selectAction;
	/**
	 * Static, so shared by every instance and thread: setProceed writes both, SequentialThread.run
	 * rewrites isPublic, and ImageLoadingThread waits until isProceed is true.
	 */
	private static boolean isProceed,isPublic;
	/**
	 * Built by updateInfo as the cache folder for a uid plus "gallery"; ImageLoadingThread lists
	 * and parses files from it.
	 */
	private String galleryDir;
	private DataBrowsingManager browsingManager;
	private HScrollPane scrollPane;
	private JLabel privateLabel;
	private Frame parent;
	/**
	 * Current sequential worker and its task; downloadSequentially replaces both on each call,
	 * after stopping the old task.
	 */
	private Thread sequentialWorker;
	private SequentialThread sequentialTask;

	/**
	 * Constructor
	 */
	public BrowseGalleryPanel(){
		super(new BorderLayout());
		setOpaque(false);
	}
	
	/**
	 * Reset Data Display
	 */
	protected void resetData(){
		if(isInit){
			// Locks galleryPanel, the same monitor both loaders hold while building their preview
			// lists.
			synchronized(galleryPanel){
				galleryPanel.removeAll();
				galleryPanel.revalidate();
				galleryPanel.repaint();
			}
		}
		info.setText("Loading, Please wait...");
		info.revalidate();
		info.repaint();
		mode.setText("Updating...");
		mode.revalidate();
		mode.repaint();
	}
	
	/**
	 * Display Image
	 */
	private void displayImage(){
		// Uses whichever loader is active: downloadSequentially nulls imgLoader, so a non-null
		// imgLoader means downloadAll ran last.
		HPreviewButton[] allPreviewData = null;
		if(imgLoader != null){
			allPreviewData = imgLoader.getAllPreviewData();
		}else{
			allPreviewData = sequentialTask.getAllPreviewData();
		}
		if(allPreviewData == null || allPreviewData.length <= 0)
			return;
		HPictureViewerDialog viewer = null;
		if(parent == null){
			viewer = new HPictureViewerDialog();
		}else{
			viewer = new HPictureViewerDialog(parent);
		}
		// The click action records the button before calling here; the loop finds its index by
		// identity, and if none matches setCurrent is not called.
		HPreviewButton selected = selectAction.getSelected();
		viewer.setPictures(allPreviewData);
		for(int i=0;i<allPreviewData.length;i++)
			if(allPreviewData[i] == selected){
				viewer.setCurrent(i);
				break;
			}
		viewer.setBounds(50,0,575,660);
		viewer.setResizable(true);
		viewer.setVisible(true);	
	}
	
	/**
	 * Download All in Browse Mode
	 * @param uid UID
	 */
	protected void downloadAll(String uid){
		// The manager and the loader are created once and reused; each call starts a new
		// low-priority thread on the same loader object.
		if(browsingManager == null)
			browsingManager = new DataBrowsingManager();
		browsingManager.downloadGalleryImages(uid);
		if(imgLoader == null)
			imgLoader = new ImageLoadingThread();
		Thread worker = new Thread(imgLoader);
		worker.setPriority(Thread.MIN_PRIORITY);
		worker.start();
	}
	
	/**
	 * Download Sequentially
	 * @param uid UID
	 */
	protected void downloadSequentially(String uid){
		// stop only sets a flag, so the old thread runs on until it next checks it; its queued
		// Event Dispatch Thread (EDT) adds check the flag too.
		stopThreads();
		imgLoader = null;
		sequentialTask = new SequentialThread(uid);
		sequentialWorker = new Thread(sequentialTask);
		sequentialWorker.setPriority(Thread.MIN_PRIORITY);
		sequentialWorker.start();
	}
	
	/* 
	 * @see garmeto.arch.core.JITComponent#init()
	 */
	public void init() {
		privateLabel = new JLabel("<html>User has disallowed public viewing of his/her information.</html>");
		privateLabel.setOpaque(false);
		privateLabel.setHorizontalAlignment(SwingConstants.CENTER);
		privateLabel.setVerticalAlignment(SwingConstants.CENTER);
		// Starts at five columns; paint recomputes the column count from the panel width.
		galleryPanel = new JPanel(new GridLayout(0,5,3,3));
		galleryPanel.setBorder(new EmptyBorder(3,5,0,5));
		galleryPanel.setOpaque(false);
		add(initHeader(),BorderLayout.NORTH);
		JPanel center = new JPanel(new BorderLayout());
		center.setOpaque(false);
		center.add(galleryPanel,BorderLayout.NORTH);
		scrollPane = new HScrollPane(center);
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		scrollPane.setBorder(new EmptyBorder(2,0,2,0));
		add(scrollPane,BorderLayout.CENTER);
		setBorder(new EmptyBorder(0,1,0,1));
		isInit = true;
	}
	
	/**
	 * Init Header
	 * @return JComponent
	 */
	private JComponent initHeader(){
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(true);
		panel.setBackground(new Color(206,206,206));
		panel.setBorder(new EmptyBorder(3,15,3,15));
		info = new JLabel("Loading, Please wait...");
		info.setOpaque(false);
		info.setFont(new Font("Tahoma",0,12));
		mode = new JLabel("Updating...");
		mode.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		mode.setOpaque(false);
		panel.add(info,BorderLayout.WEST);
		panel.add(mode,BorderLayout.EAST);
		return panel;
	}
	
	/* 
	 * @see garmeto.arch.core.JITComponent#isInit()
	 */
	public boolean isInit() {
		return isInit;
	}
	
	/**
	 * If it's Proceeded
	 * @return boolean
	 */
	public static boolean isProceed(){
		return isProceed;
	}
	
	/* 
	 * @see java.awt.Container#paint(java.awt.Graphics)
	 */
	public void paint(Graphics g) {
		super.paint(g);
		int w = getWidth();
		w -= 20;
		// Keeps about 54 pixels per cell after a 20-pixel margin: width 560 gives 540/54 = 10
		// columns; width 50 gives 0, raised to 1 by Math.max.
		galleryPanel.setLayout(new GridLayout(0,Math.max(1,w/54),3,3));
	}
	
	/**
	 * Set Parent Frame
	 * @param parent Frame
	 */
	public void setParentFrame(Frame parent){
		this.parent = parent;
	}
	
	/**
	 * Set Process Status
	 * @param isProceed boolean
	 * @param isPublic boolean
	 */
	public static void setProceed(boolean isProceed,boolean isPublic){
		BrowseGalleryPanel.isPublic = isPublic;
		BrowseGalleryPanel.isProceed = isProceed;
	}
	
	/**
	 * Set Private Display
	 */
	private void setPrivateDisplay(){
		// Private mode replaces the scroll pane in CENTER with the notice label; setPublicDisplay
		// swaps them back.
		remove(scrollPane);
		add(privateLabel,BorderLayout.CENTER);
		revalidate();
		mode.setText("Private");
		repaint();
	}
	
	/**
	 * Set Public Display
	 */
	private void setPublicDisplay(){
		remove(privateLabel);
		add(scrollPane,BorderLayout.CENTER);
		revalidate();
		mode.setText("Public");
		repaint();
	}
	
	/* 
	 * @see garmeto.arch.core.HaltThread#stopThreads()
	 */
	public void stopThreads(){
		// Only the sequential task can be stopped; an ImageLoadingThread has no stop flag.
		if(sequentialTask != null)
			sequentialTask.stop();
	}
	
	/**
	 * Update Info 
	 * @param uid UID
	 */
	public void updateInfo(String uid){
		resetData();
		galleryDir = FileConstant.CACHE_DIR + File.separator  + uid + File.separator + "gallery";
		downloadSequentially(uid);
	}
	
	/**
	 * Update Info Data
	 */
	private void updateInfoData(){
		updateInfoData(-1);
	}
	
	/**
	 * Private < - > Public Screen Switch
	 * @param p picture count, or negative to count the displayed pictures
	 */	
	private void updateInfoData(int p){
		// A count of 0 or more is shown as given; -1 counts the buttons already added to the grid.
		// Runs both from invokeLater and straight from SequentialThread.
		int size = p>=0?p:galleryPanel.getComponentCount();
		info.setText("<html><b>"+size+"</b> Picture(s) in Gallery</html>");
		// isPublic at call time decides which CENTER component is shown.
		if(isPublic)
			setPublicDisplay();
		else
			setPrivateDisplay();
		revalidate();
		repaint(); 
	}
	
	/*
	 * =======================
	 * INNER CLASS
	 * =======================
	 */
	
	/**
	 * Image Loading Thread
	 */
	private class ImageLoadingThread implements Runnable{
		
		/**
		 * Buttons in file order; handed to the viewer by getAllPreviewData.
		 */
		private Vector<HPreviewButton> previews;
		/**
		 * Maps a file path to its description, read from gallery.xml.
		 */
		private Hashtable<String,String> infoMap;
		
		/**
		 * Constructor
		 */
		protected ImageLoadingThread(){
			super();
			previews = new Vector<HPreviewButton>(20);
			// Both loaders share one click action, so getSelected works whichever loader made the
			// button.
			if(selectAction == null)
				selectAction = new PreviewClickAction();
		}
		
		/**
		 * Init Gallery Button
		 * @param imageFile File
		 * @return HPreviewButton
		 */
		private HPreviewButton initButton(String imageFile){
			HPreviewButton button = null;
			String tag;
			synchronized(infoMap){
				tag = infoMap.get(imageFile);
			}
			// A file with no entry in gallery.xml gets no button, so null is returned and run
			// skips it.
			if(tag != null){
				button = new HPreviewButton(imageFile,tag);
				button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				button.addActionListener(selectAction);
			}
			return button;
		}
		
		/* 
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// Blocks until isProceed is set, then starts a fresh info map.
			synchronizeThreads();
			File f = new File(galleryDir);
			final File[] pic = f.listFiles();
			if(pic != null && pic.length > 0){
				mapInfoData();
				synchronized(galleryPanel){
					previews.clear();
					for(int i=0;i<pic.length;i++){
						String fn = pic[i].getAbsolutePath();
						// gallery.xml sits in the same folder, so .xml files are skipped as
						// pictures.
						if(!fn.endsWith(".xml")){
							final HPreviewButton button = initButton(fn);
							if(button != null)
								previews.add(button);
							// Buttons are added to the grid on the EDT, one Runnable per file, in
							// listing order.
							SwingUtilities.invokeLater(new Runnable(){
								public void run(){
									if(button != null){
										galleryPanel.add(button);
										galleryPanel.revalidate();
										galleryPanel.repaint();
									}
								}
							});
						}
					}
				}
			}
			// Queued after all the add Runnables, so the EDT runs it last and the component count
			// includes every added button.
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					updateInfoData();
				}
			});
		}
		
		/**
		 * Map Info Data
		 */
		private void mapInfoData(){
			Document d = DOMTag.parse(new File(galleryDir + File.separator + "gallery.xml"));
			// If the file can't be parsed the map stays empty, so initButton gives no button for
			// any file.
			if(d == null) 
				return;
			NodeList n1 = d.getElementsByTagName("name"),
					 n2 = d.getElementsByTagName("description");
			for(int i=0;i<n1.getLength();i++)
				synchronized(infoMap){
					// Pairs the i-th name with the i-th description by position. The key is
					// galleryDir plus the name, which must equal the absolute path run looks up.
					infoMap.put(galleryDir + File.separator + n1.item(i).getTextContent(),n2.item(i).getTextContent());
				}
				
		}
		
		/**
		 * Get Preview Data
		 * @return HPreviewButton array
		 */
		public HPreviewButton[] getAllPreviewData(){
			// Copies the vector into a typed array, so the viewer gets a snapshot.
			Object[] btn = previews.toArray();
			HPreviewButton[] newBtn = new HPreviewButton[btn.length];
			for(int i=0;i<btn.length;i++)
				newBtn[i] = (HPreviewButton)btn[i];
			return newBtn;
		}
		
		/**
		 * Synch Threads
		 */
		private void synchronizeThreads(){
			// Polls once a second; exceptions from sleep are ignored and polling goes on.
			while(!isProceed){try {Thread.sleep(1000);} catch (Exception e){}}
			if(infoMap != null) infoMap.clear();
			infoMap = new Hashtable<String,String>(24);
		}
	}
	
	/**
	 * Preview Click Action (Gallery)
	 */
	private class PreviewClickAction implements ActionListener{
		
		/**
		 * Last button that fired any action, not only a double click.
		 */
		private HPreviewButton sel;
		
		/* 
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent e) {
			sel = (HPreviewButton)e.getSource();
			// Single clicks only record the selection; the DOUBLE_CLICK event id opens the viewer.
			if(e.getID() == HPreviewButton.DOUBLE_CLICK)
				displayImage();
		}
		
		/**
		 * Get Selected Component
		 * @return HPreviewButton
		 */
		public HPreviewButton getSelected(){
			return sel;
		}
	}
	
	/**
	 * SequentialThread
	 */
	private class SequentialThread implements Runnable{
		
		private Vector<HPreviewButton> previews;
		/**
		 * Set by stop and never cleared, so a stopped task is dropped and downloadSequentially
		 * makes a new one.
		 */
		private boolean isStop;
		private String uid;
		/**
		 * Shared with the EDT Runnables, which reach each button by index.
		 */
		private HPreviewButton[] buttons;
		
		/**
		 * Constructor
		 * @param uid UID
		 */
		protected SequentialThread(String uid){
			this.uid = uid;
			previews = new Vector<HPreviewButton>(20);
			if(selectAction == null)
				selectAction = new PreviewClickAction();
		}
		
		/**
		 * Init Button
		 * @param loadingStr String
		 * @param fileName String
		 * @return HPreviewButton
		 */
		private HPreviewButton initButton(String loadingStr,String fileName){
			HPreviewButton button = new HPreviewButton(loadingStr,fileName,false);
			button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			button.addActionListener(selectAction);
			return button;
		}
		
		/**
		 * Get Preview Data
		 * @return HPreviewButton array
		 */
		public HPreviewButton[] getAllPreviewData(){
			Object[] btn = previews.toArray();
			HPreviewButton[] newBtn = new HPreviewButton[btn.length];
			for(int i=0;i<btn.length;i++)
				newBtn[i] = (HPreviewButton)btn[i];
			return newBtn;
		}
		
		/* 
		 * @see java.lang.Runnable#run()
		 */
		public void run() {
			// Checks the stop flag before and after the blocking list request, so a superseded
			// task ends without touching the display.
			previews.clear();
			if(isStop) return;
			String[][] images = GalleryManager.getGalleryImages(uid);
			if(isStop) return;
			// Assumed public unless the result has fewer than two rows; a null result keeps public
			// mode and counts whatever is in the grid.
			isPublic = true;
			if(images == null) 
				updateInfoData();
			else{
				if(images.length < 2){
					isPublic = false;
					updateInfoData();
				}else{
					String saveToDir = FileConstant.CACHE_DIR + File.separator + uid + File.separator + "gallery" + File.separator;
					// For any uid other than the logged-in user's, the cache folder is deleted
					// first, so those images are fetched again each time.
					if(HLoginPanel.getUID().compareTo(uid) != 0)
						FileOperation.removeEntireDirectory(new File(saveToDir));
					// Row 0 holds the image file names; row 1 is read by the same index, so it
					// must be at least as long.
					if(images[0] != null && images[0].length > 0){
						buttons = new HPreviewButton[images[0].length];
						synchronized(galleryPanel){
							for(int i=0;i<images[0].length;i++){
								if(isStop) break;
								buttons[i] = initButton(FileConstant.MISC_DIR + "misc_loading.gif",images[1][i]);
								buttons[i].setPicture(saveToDir + images[0][i]);
								buttons[i].setData(uid);
								// Placeholders take no mouse input until their image has arrived.
								buttons[i].setEnabledMouse(false);
								previews.add(buttons[i]);
								final int index = i;
								// The index is copied to a final local so the Runnable can reach
								// the right slot in buttons.
								SwingUtilities.invokeLater(new Runnable(){
									public void run(){
										// Checked again on the EDT so a stopped task adds no
										// buttons after a newer one has started.
										if(isStop) return;
										galleryPanel.add(buttons[index]);
										galleryPanel.revalidate();
										galleryPanel.repaint();
									}
								});
							}
						}
						// Reports the list length rather than counting components, since the grid
						// adds may still be queued.
						updateInfoData(images[0].length);
						// Downloads one image at a time; a null or empty result leaves that
						// placeholder disabled with the loading icon.
						for(int i=0;i<images[0].length;i++){
							if(isStop) break;
							String temp = GalleryManager.grabUserImage(uid,images[0][i]);
							if(temp != null && temp.length() > 0){
								final int index = i;
								final String im = temp;
								buttons[i].setAutoResize(true);
								buttons[i].setPicture(temp);
								buttons[i].setEnabledMouse(true);
								SwingUtilities.invokeLater(new Runnable(){
									public void run(){
										// The icon is swapped on the EDT; path and mouse state
										// were already set on this worker thread.
										buttons[index].setIcon(ResourceLocater.getImageIcon(im));
										buttons[index].revalidate();
										buttons[index].repaint();
									}
								});
							}
						}
					}
				}
			}
		}
		
		/**
		 * Stop Thread
		 */
		public void stop(){
			isStop = true;
		}
	}
}
