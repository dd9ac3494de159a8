/*
 * Modal dialog for editing the user's picture gallery. Showing it starts a background download,
 * and the Downloader callback then fills a scrollable list of picture buttons on the Swing thread,
 * or falls back to three bundled default pictures. Each button maps through picMap to a
 * PictureItem that holds its cached file path and its new/edited flags; clicking a button selects
 * it, shows it in the photo frame and loads its caption for editing. Browse copies a file into the
 * per-user gallery cache and adds it, and Remove queues the selection in removeList. Ok swaps the
 * layout for a loading label, builds upload and remove instructions and starts an upload thread
 * whose Uploader callback saves local hints and closes the dialog.
 */
package garmeto.client.widget.dialog;

import garmeto.ResourceLocater;
import garmeto.arch.core.CacheData;
import garmeto.arch.core.FileConstant;
import garmeto.arch.metadata.MetaGallery;
import garmeto.arch.param.FileData;
import garmeto.client.GalleryManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.panel.HCanvas;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.client.widget.panel.HPhotoFrame;
import garmeto.client.widget.panel.MyGalleryPanel;
import garmeto.util.BrowserLauncher;
import garmeto.util.ByteVector;
import garmeto.util.CacheOperation;
import garmeto.util.DataTransferAdapter;
import garmeto.util.FileCache;
import garmeto.util.GalleryTransferThread;
import garmeto.util.SystemLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.sql.Timestamp;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.metal.MetalLookAndFeel;

public class HGalleryDialog extends HGenericDialog {
	
	/**
	 * Vertical list with one button per picture followed by verticalGlue; also used as the lock
	 * around list edits.
	 */
	private JPanel picList;
	private HPhotoFrame photoFrame;
	private JTextField caption;
	/**
	 * Built lazily on the first Ok and placed in the content pane's centre in place of the editing
	 * panels.
	 */
	private JLabel lsc;
	/**
	 * top, left, right, bottom and bottomParent are kept so OkDialogListener can remove the
	 * editing panels and confirm buttons; left also carries the gallery size tooltip.
	 */
	private JComponent left;
	private JComponent right;
	private JComponent top;
	private JComponent bottom;
	private JComponent bottomParent;
	private JButton okButton;
	/**
	 * Maps each list button to its PictureItem, so a click can be resolved to a file; cleanup sets
	 * it to null, hence the null checks in methods that may run after closing.
	 */
	private Hashtable<JButton, PictureItem> picMap;
	private ChangePhotoListener cpl;
	private PictureItem currentSelection;
	/**
	 * First item added to an empty map, or after a removal the first remaining map value; supplies
	 * selectedPic and the item clicked after a removal.
	 */
	private PictureItem defaultItem;
	/**
	 * One glue instance, removed before and re-added after every batch of additions so it stays
	 * last and keeps the buttons packed at the top.
	 */
	private Component verticalGlue;
	
	/**
	 * Running total in bytes of the lengths of files added to the list, shown rounded to KB in the
	 * tooltip.
	 */
	private double currentSize;
	/**
	 * False once a download starts, true once an upload starts; decides whether closing the window
	 * asks for confirmation and is what isChanged reports.
	 */
	private boolean isUpload;
	
	/**
	 * dlt and ult are the download and upload jobs; closeDialog aborts whichever exists.
	 */
	private GalleryTransferThread dlt;
	private GalleryTransferThread ult;
	
	/**
	 * Synchronize instruction describing every kept picture, built once per dialog and saved
	 * locally after an upload response that does not start with "Error:".
	 */
	private MetaGallery hints;
	/**
	 * Items removed since the last Ok; on Ok their file names become remove instructions and their
	 * cached files are deleted.
	 */
	private Vector<PictureItem> removeList;
	
	private LoadingListener blinker;
	
	/**
	 * Bare file name, without directory, of the picture to select once the list is filled; matched
	 * against the end of each item's path.
	 */
	private String selectedPic;
	
	/**
	 * Set true by a list click or Ok, and cleared by Cancel and by closing the window when no
	 * upload has started.
	 */
	private boolean isProfilePictureChanged;
	
	private JButton removeb;
	
	/**
	 * Only builds the components; no download begins until setVisible(true).
	 */
	public HGalleryDialog() {
		currentSize = 0;
		init();
	}
	
	/**
	 * Copies the map values under the lock, then deletes from disk only files of items still
	 * flagged new, that is, added this session and not uploaded, because upload resets the flag. A
	 * failed delete only logs a warning. Both collections end up null, so the dialog cannot take
	 * new pictures afterwards.
	 */
	private void cleanup() {
		if(picMap != null) {
			if(!picMap.isEmpty()) {
				Object[] tmp = null;
				synchronized(picMap) {
					tmp = picMap.values().toArray();
				}
				if(tmp != null && tmp.length > 0) {
					for(int index=0;index < tmp.length;index++) {
						PictureItem item = (PictureItem)tmp[index];
						if(item.isNew) {
							File file = new File(item.pic);
							if(!file.delete()) {
								SystemLogger.printWarning(this.getClass().getName(), "Unable to remove cached picture, file="+file.getAbsolutePath());
							}
						}
					}
				}
			}
			picMap.clear();
		}
		picMap = null;
		if(removeList != null) {
			removeList.clear();
		}
		removeList = null;
	}
	
	/**
	 * Hides first, which goes through the override below with false and so starts no download,
	 * then releases items and aborts both transfers.
	 */
	private void closeDialog() {
		setVisible(false);
		cleanup();
		if(dlt != null) dlt.abort();
		if(ult != null) ult.abort();
	}
	
	/**
	 * Returns the text after the last separator, e.g. a path ending in "gallery" + separator +
	 * "a.jpg" gives "a.jpg"; null when nothing is selected.
	 */
	public String getSelectedPicture() {
		if(currentSelection != null) {
			return currentSelection.pic.substring(currentSelection.pic.lastIndexOf(File.separator)+1);
		}
		return null;
	}
	
	/**
	 * Lays out instructions at the top, the footer with confirm buttons, separator and agreement
	 * link at the bottom, the picture list in the centre and the manage panel on the right.
	 */
	private void init() {
		picMap = new Hashtable<JButton, PictureItem>(28);
		removeList = new Vector<PictureItem>();
		verticalGlue = Box.createVerticalGlue();
		
		// Closing is left to WindowOperationListener so that a running upload can prompt the user
		// instead of closing at once.
		dialog.setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowOperationListener());
		dialog.setTitle("Garmeto - Edit My Gallery");
		Container c = dialog.getContentPane();
		c.setLayout(new BorderLayout());
		
		JLabel instruction = new JLabel("<html>Premium members have 500MB while basic members only have 10MB of storage space. Click on the \"Browse\" button to upload pictures into your gallery. Choose a picture from your gallery to set as your profile display picture. Click \"Ok\" when you are ready to upload the new changes to your gallery.</html>");
		instruction.setOpaque(false);
		instruction.setBorder(new EmptyBorder(10,10,5,10));
		top = instruction;
		c.add(instruction, BorderLayout.NORTH);
		
		String html = "<html><font size=\"2\" face=\"Tahoma\"><b>Important</b><br><font color=\"#444444\">Do not upload pictures containing: nudity, copyrighted images, or those depicting hate or gore. </font>( <a text=#b00000 href=\"http://www.gallery-app.example/eula.html\">Garmeto End User Licence Agreement</a> )</font></html>";
		JPanel footerPanel = new JPanel(new BorderLayout());
		footerPanel.setOpaque(false);
		bottomParent = footerPanel;
		bottom = initConfirmButtons();
		footerPanel.add(bottom, BorderLayout.NORTH);
		footerPanel.add(initSeparator(footerPanel), BorderLayout.CENTER);
		JPanel statement = new JPanel(new BorderLayout());
		statement.setOpaque(false);
		statement.setBorder(new EmptyBorder(10, 10, 10, 0));
		// The agreement text is shown as a borderless, hand-cursor button whose click is handled
		// by BrowserLauncher.
		JButton message = new JButton(html);
		message.setContentAreaFilled(false);
		message.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		message.setFocusPainted(false);
		message.setBorder(new EmptyBorder(0,0,0,0));
		message.setHorizontalAlignment(SwingConstants.LEFT);
		BrowserLauncher bl = new BrowserLauncher();
		bl.setURL("http://www.gallery-app.example/eula.html");
		message.addActionListener(bl);
		statement.add(message, BorderLayout.SOUTH);
		
		footerPanel.add(statement, BorderLayout.SOUTH);
		footerPanel.setBorder(new EmptyBorder(0, 10, 10, 10));
		c.add(footerPanel, BorderLayout.SOUTH);
		
		// left is assigned here; updateTotalSize writes its tooltip, so pictures can only be added
		// after this point.
		left = initPictureList();
		c.add(left, BorderLayout.CENTER);
		
		right = initManagePanel();
		c.add(right, BorderLayout.EAST);
	}
	
	private JComponent initPhotoFrame() {
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		
		JLabel info = new JLabel("Profile Picture:");
		info.setOpaque(false);
		info.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		info.setHorizontalAlignment(SwingConstants.LEFT);
		info.setBorder(new EmptyBorder(0,5,0,0));
		p.add(info, BorderLayout.NORTH);
		
		// The frame starts on the bundled default picture until a selection replaces it.
		photoFrame = new HPhotoFrame(FileConstant.MISC_DIR+"misc_default.jpg");
		photoFrame.setOpaque(false);
		p.add(photoFrame, BorderLayout.WEST);
		
		JLabel sug = new JLabel("(Preferred size: 96px by 96px)");
		sug.setOpaque(false);
		sug.setFont(DefaultTheme.DEFAULT_TIME_FONT);
		sug.setHorizontalAlignment(SwingConstants.LEFT);
		sug.setBorder(new EmptyBorder(3,5,0,0));
		p.add(sug, BorderLayout.SOUTH);
		
		p.setBorder(new EmptyBorder(0,0,5,70));
		return p;
	}
	
	private JComponent initCaptionPanel() {
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		caption = new JTextField();
		// Initial text matches the caption of the first default picture; pressing Enter applies
		// the field to the current selection.
		caption.setText("Couple");
		caption.setPreferredSize(DefaultTheme.TEXT_DIMENSION);
		caption.addActionListener(new CaptionUpdateListener());
		
		JLabel info = new JLabel("Caption:");
		info.setOpaque(false);
		info.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		info.setHorizontalAlignment(SwingConstants.LEFT);
		info.setBorder(new EmptyBorder(0,0,5,0));
		p.add(info, BorderLayout.NORTH);
		
		p.add(caption, BorderLayout.SOUTH);
		p.setBorder(new EmptyBorder(0,5,5,15));
		return p;
	}
	
	private JComponent initManagePanel() {
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		p.add(initManageButtons(), BorderLayout.NORTH);
		p.add(initPhotoFrame(), BorderLayout.WEST);
		p.add(initCaptionPanel(), BorderLayout.SOUTH);
		p.setPreferredSize(new Dimension(200, 400));
		p.setBorder(new EmptyBorder(0,15,14,0));
		return p;
	}
	
	private JComponent initConfirmButtons() {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.setOpaque(false);
		
		JButton ok = initButton(FileConstant.BUTTON_DIR+"btn_ok.png", FileConstant.BUTTON_DIR+"btn_ok_on.png", FileConstant.BUTTON_DIR+"btn_ok_dw.png");
		JButton cancel = initButton(FileConstant.BUTTON_DIR+"btn_cancel.png", FileConstant.BUTTON_DIR+"btn_cancel_on.png", FileConstant.BUTTON_DIR+"btn_cancel_dw.png");
		p.add(Box.createHorizontalGlue());
		p.add(ok);
		p.add(cancel);
		cancel.addActionListener(new CancelDialogListener());
		ok.addActionListener(new OkDialogListener());
		p.setBorder(new EmptyBorder(0,0,10,10));
		// Kept so Ok can disable it while the upload runs.
		okButton = ok;
		return p;
	}
	
	private JComponent initManageButtons() {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
		p.setOpaque(false);
		
		JButton browse = initButton(FileConstant.BUTTON_DIR+"btn_browse.png", FileConstant.BUTTON_DIR+"btn_browse_on.png", FileConstant.BUTTON_DIR+"btn_browse_dw.png");
		removeb = initButton(FileConstant.BUTTON_DIR+"btn_remove.png", FileConstant.BUTTON_DIR+"btn_remove_on.png", FileConstant.BUTTON_DIR+"btn_remove_dw.png");
		p.add(Box.createHorizontalGlue());
		p.add(browse);
		p.add(removeb);
		browse.addActionListener(new BrowsePictureListener());
		removeb.addActionListener(new RemovePhotoListener());
		p.setBorder(new EmptyBorder(15,0,15,85));
		return p;
	}
	
	private JComponent initSeparator(Container parent) {
		HCanvas c = new HCanvas(parent);
		c.setOpaque(false);
		c.setImage(ResourceLocater.getImage(FileConstant.MISC_DIR+"misc_separator.jpg"));
		c.setDisplayType(3);
		c.setPreferredSize(new Dimension(2,2));
		return c;
	}
	
	/**
	 * Uses the given thumbnail when icon is non-empty; otherwise loads the full image and scales
	 * it to 50x50. Returns null when the image or icon cannot be loaded, and callers skip null.
	 * Because PictureItem equality is by path, removeList.remove cancels a pending removal of the
	 * same file when it is added again. The map is keyed by the new button, so adding the same
	 * path twice gives two entries.
	 */
	private JComponent initPictureItem(String icon, String image, String caption, boolean isNew) {
		Image img = null;
		ImageIcon imgIcon = null;
		
		if(icon != null && icon.length() > 0) {
			imgIcon = ResourceLocater.getImageIcon(icon);
		} else {
			img = ResourceLocater.getImage(image);
			if(img == null) return null;
			int size = 50;
			imgIcon = new ImageIcon(img.getScaledInstance(size, size, Image.SCALE_SMOOTH));
		}
		
		if(imgIcon == null) {
			return null;
		}
		
		JButton sub = new JButton(imgIcon);
		sub.setText(caption);
		sub.setHorizontalAlignment(SwingConstants.LEFT);
		sub.setHorizontalTextPosition(SwingConstants.TRAILING);
		sub.setContentAreaFilled(false);
		sub.setBorderPainted(false);
		sub.setBorder(new EmptyBorder(1,4,0,0));
		sub.setPreferredSize(new Dimension(50,51));
		sub.setFocusPainted(false);
		sub.addActionListener(cpl);
		PictureItem item = new PictureItem(image, sub);
		item.isNew = isNew;
		if(removeList != null) {
			synchronized(removeList) {
				removeList.remove(item);
			}
		}
		if(picMap != null) {
			synchronized(picMap) {
				// The first item put into an empty map becomes defaultItem.
				if(picMap.isEmpty()) {
					defaultItem = item;
				}
				picMap.put(sub, item);
			}
		}
		return sub;
	}
	
	private JComponent initPictureList() {
		// The shared listener must exist before any item is built, because initPictureItem
		// attaches it to every button.
		cpl = new ChangePhotoListener();
		picList = new JPanel();
		picList.setOpaque(false);
		picList.setLayout(new BoxLayout(picList, BoxLayout.Y_AXIS));
		picList.setBorder(new EmptyBorder(2, 0, 2, 0));
		
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		JLabel title = new JLabel("My Gallery");
		title.setOpaque(false);
		title.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		title.setBorder(new EmptyBorder(15,0,3,0));
		HScrollPane container = new HScrollPane(picList);
		container.setBorder(new CompoundBorder(new EmptyBorder(2,0,5,0), new LineBorder(DefaultTheme.LIGHT_BLACK_THEME, 1)));
		p.add(title, BorderLayout.NORTH);
		p.add(container, BorderLayout.CENTER);
		
		JLabel loading = new JLabel("Loading...");
		loading.setOpaque(false);
		blinker = new LoadingListener(loading);
		p.add(loading, BorderLayout.SOUTH);
		
		p.setBorder(new EmptyBorder(0,10,5,20));
		return p;
	}
	
	/**
	 * True once an upload thread has been started since the last download.
	 */
	public boolean isChanged() {
		return isUpload;
	}
	
	public boolean isProfilePictureChanged() {
		return isProfilePictureChanged;
	}
	
	/**
	 * Runs the download at minimum priority with the blinking label going. When isProceed holds
	 * and the user has no cached gallery.xml, the defaults are added and selected at once rather
	 * than waiting for the thread. isUpload is reset, so the next close does not ask for
	 * confirmation.
	 */
	private void startDownloading(ByteVector packet) {
		boolean isProceed = MyGalleryPanel.isProceed();
		String uid = HLoginPanel.getUID();
		dlt  = new GalleryTransferThread(packet, isProceed, uid);
		dlt.add(new Downloader());
		Thread t = new Thread(dlt);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
		blinker.start();
		if(isProceed) {
			File f = new File(FileConstant.CACHE_DIR+File.separator+uid+File.separator+"gallery"+File.separator+"gallery.xml");
			if(!f.exists()) {
				useDefaultPictures();
				blinker.stop();
				updateSelectedPicture();
			}
		}
		isUpload = false;
	}
	
	/**
	 * Setting isUpload makes closing the window ask whether to stop the upload.
	 */
	private void startUploading(CacheData localCache) {
		ult = new GalleryTransferThread(localCache, HLoginPanel.getUID());
		ult.add(new Uploader());
		Thread t = new Thread(ult);
		t.start();
		isUpload = true;
	}
	
	/**
	 * Every show starts a fresh download from local data, and it starts before the superclass
	 * call, which for a modal dialog does not return until the dialog closes.
	 */
	@Override
	public void setVisible(boolean isVisible) {
		if(isVisible) {
			startDownloading(GalleryManager.loadLocalData(HLoginPanel.getUID()));
		}
		super.setVisible(isVisible);
	}
	
	public void setSelectedPicture(String pictureName) {
		this.selectedPic = pictureName;
	}
	
	public void setProfilePictureChanged(boolean changed) {
		this.isProfilePictureChanged = changed;
	}
	
	/**
	 * Copies the three bundled pictures into the gallery cache and adds them with their ready-made
	 * thumbnails, the captions Couple, Female and Male, and the new flag, so the first Ok uploads
	 * them. selectedPic becomes the file name of the first item added to an empty map.
	 */
	public void useDefaultPictures() {
		if(picList == null) {
			return;
		}
		
		String[] keys = {"misc_default.jpg", "misc_female_pict.jpg", "misc_male_pict.jpg"};
		String[] glyph = {"misc_default_thumb.jpg", "misc_female_thumb.jpg", "misc_male_thumb.jpg"};
		String[] defaultGallery = {"Couple", "Female", "Male"};
		synchronized(picList) {
			picList.remove(verticalGlue);
			for(int index=0;index < keys.length;index++) {
				GalleryManager.saveImageInCache(FileConstant.MISC_DIR+keys[index], keys[index]);
				String cacheDir = FileConstant.CACHE_DIR+File.separator+HLoginPanel.getUID()+File.separator+"gallery"+File.separator+keys[index];
				picList.add(initPictureItem(FileConstant.MISC_DIR+glyph[index], cacheDir, defaultGallery[index], true));
				updateTotalSize(new File(keys[index]));
			}
			picList.add(verticalGlue);
		}
		picList.revalidate();
		selectedPic = defaultItem.pic.substring(defaultItem.pic.lastIndexOf(File.separator)+1, defaultItem.pic.length());
	}
	
	/**
	 * Applies only a non-empty text that differs from the button's; e.g. a button reading "My
	 * Caption" with "Beach" in the field becomes "Beach" and is marked edited, so Ok re-caches it.
	 * An empty field leaves the caption unchanged.
	 */
	private void updateCaption(PictureItem pi) {
		String input = caption.getText();
		if(input != null && input.length() > 0 && pi != null && input.compareTo(pi.item.getText()) != 0) {
			pi.item.setText(input);
			pi.item.revalidate();
			pi.isEdited = true;
		}
	}
	
	/**
	 * currentSize is a double, so the division is not truncated: 51200 + 10240 bytes gives 61440 /
	 * 1024 = 60, shown as "60KB".
	 */
	private void updateTotalSize(File file) {
		currentSize += file.length();
		left.setToolTipText("<html>Current local gallery size: <b>"+Math.round(currentSize/1024)+"KB</b>.</html>");
	}
	
	/**
	 * captions is read in parallel with files, and "My Caption" is used when captions is null.
	 * Files whose image fails to load are neither listed nor counted; the Remove button is enabled
	 * if at least one button was added.
	 */
	private void updateLocalGallery(File[] files, String[] captions, boolean isNew) {
		if(files != null && files.length > 0) {
			boolean success = false;
			synchronized(picList) {
				picList.remove(verticalGlue);
				for(int index=0;index < files.length;index++) {
					String tmp = "My Caption";
					if(captions != null) {
						tmp = captions[index];
					}
					JComponent button = initPictureItem(null, files[index].getAbsolutePath(), tmp, isNew);
					if(button != null) {
						picList.add(button);
						updateTotalSize(files[index]);
						success = true;
					}
				}
				picList.add(verticalGlue);
			}
			picList.revalidate();
			if(removeb != null) {
				if(success && !removeb.isEnabled()) {
					removeb.setEnabled(true);
				}
			}
		}
	}
	
	/**
	 * Matching separator plus name avoids "a.jpg" matching "ba.jpg"; the first match in the map's
	 * iteration order wins. Selection is set directly without firing the click listener, so
	 * isProfilePictureChanged is left as it is.
	 */
	public void updateSelectedPicture() {
		if(picMap == null) {
			return;
		}
		if(selectedPic != null && !picMap.isEmpty() && selectedPic.length() > 0) {
			Object[] tmp = null;
			synchronized(picMap) {
				tmp = picMap.values().toArray();
			}
			for(int index=0;index < tmp.length;index++) {
				PictureItem pi = (PictureItem)tmp[index];
				if(pi.pic.endsWith(File.separator+selectedPic)) {
					currentSelection = pi;
					caption.setText(currentSelection.item.getText());
					photoFrame.setPhoto(currentSelection.pic);
					return;
				}
			}
		}
	}
	
	/**
	 * Enter in the caption field writes the text to the selected picture.
	 */
	private class CaptionUpdateListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ae) {
			updateCaption(currentSelection);
		}
		
	}
	
	/**
	 * Keeps at least one picture: the current selection is taken out of the list and the map and
	 * queued for removal. The first remaining map value is then clicked, so ChangePhotoListener
	 * selects it and shows it.
	 */
	private class RemovePhotoListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ae) {
			removeb.setEnabled(false);
			int mapSize = 0;
			synchronized(picMap) {
				mapSize = picMap.size();
			}
			if(mapSize <= 1) { // one (1) is minimum
				HOptionDialog.showMessageDialog("Garmeto - Warning", "<html>There must be at lease one picture in your gallery.<br>The selected picture will not be removed.</html>");
				return;
			}
			if(currentSelection != null) {
				synchronized(picList) {
					picList.remove(currentSelection.item);
				}
				synchronized(removeList) {
					removeList.add(currentSelection);
				}
				synchronized(picMap) {
					picMap.remove(currentSelection.item);
					Object[] tmp = picMap.values().toArray();
					defaultItem = (PictureItem)tmp[0];
				}
				defaultItem.item.doClick();
				picList.revalidate();
				picList.repaint();
			} else {
				HOptionDialog.showMessageDialog("Garmeto - Warning", "<html>No valid picture in your gallery has been selected.<br>Please select a picture first.</html>");
			}
			removeb.setEnabled(true);
		}
		
	}
	
	/**
	 * The chosen file is copied into the user's gallery cache under its own name, and the cached
	 * copy, not the original, is added flagged new.
	 */
	private class BrowsePictureListener implements ActionListener {
		
		private HFileChooserDialog fcd;
		
		public BrowsePictureListener() {
			if(fcd == null) {
				fcd = new HFileChooserDialog(dialog);
			}
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			fcd.showImageChooser();
			File file = fcd.getFile();
			if(file != null && file.exists()) {
				String filename = file.getName();
				GalleryManager.saveImageInCache(file.getAbsolutePath(), filename);
				File[] files = {new File(FileConstant.CACHE_DIR+File.separator+HLoginPanel.getUID()+File.separator+"gallery"+File.separator+filename)};
				updateLocalGallery(files, null, true);
			}
		}
		
	}
	
	/**
	 * Highlights the clicked button in red and returns the previous one to black. Pending caption
	 * text is applied to the old selection first, so typing and then clicking another picture
	 * without pressing Enter keeps the edit. The new caption is loaded fully selected so that
	 * typing replaces it.
	 */
	private class ChangePhotoListener implements ActionListener {

		private JComponent src;
		private JComponent prev;
		
		@Override
		public void actionPerformed(ActionEvent ae) {
			src = (JComponent)ae.getSource();
			src.setForeground(Color.red);
			Object pi = null;
			synchronized(picMap) {
				pi = picMap.get(src);
			}
			if(currentSelection != null) {
				updateCaption(currentSelection);
			}
			if(pi instanceof PictureItem) {
				currentSelection = (PictureItem)pi;
				photoFrame.setPhoto(currentSelection.pic);
				String tempcap = currentSelection.item.getText();
				caption.setText(tempcap);
				caption.requestFocusInWindow();
				if(tempcap != null && tempcap.length() > 0) {
					caption.setSelectionStart(0);
					caption.setSelectionEnd(tempcap.length());
				}
				isProfilePictureChanged = true;
			}
			src.revalidate();
			if(prev != null && prev != src) {
				prev.setForeground(Color.black);
			}
			prev = src;
		}
		
	}
	
	private class OkDialogListener implements ActionListener {
		
		private MetaGallery instr;
		/**
		 * Set when any picture is cached for upload or any removal is queued; if it stays false
		 * the dialog closes without uploading.
		 */
		private boolean isValid;

		@Override
		public void actionPerformed(ActionEvent ae) {
			if(lsc == null) {
				lsc = new JLabel(ResourceLocater.getImageIcon(FileConstant.THEME_DIR+FileConstant.SIGNIN_THEME_DIR+"signin_loading.gif"));
				lsc.setFont(DefaultTheme.DEFAULT_LARGE_FONT);
				lsc.setText("Uploading file(s), Please wait");
				lsc.setHorizontalAlignment(SwingConstants.CENTER);
				lsc.setVerticalAlignment(SwingConstants.CENTER);
				lsc.setHorizontalTextPosition(SwingConstants.CENTER);
				lsc.setVerticalTextPosition(SwingConstants.BOTTOM);
			}
			// The editing panels are removed and the layout is revalidated so only the loading
			// label remains visible.
			dialog.remove(top);
			dialog.remove(left);
			dialog.remove(right);
			bottomParent.remove(bottom);
			dialog.getContentPane().add(lsc, BorderLayout.CENTER);
			lsc.revalidate();
			dialog.invalidate();
			dialog.validate();
			okButton.setEnabled(false);
			// Commits whatever is still in the caption field before items are read.
			updateCaption(currentSelection);
			
			isValid = false;
			instr = new MetaGallery();
			instr.addUploadInstruction();
			upload();
			isProfilePictureChanged = true;
		}
		
		/**
		 * All pictures cached in one batch share one timestamp. New or edited items that cache
		 * successfully are hinted in both hints and instr and have their flags reset; unchanged
		 * items go only into hints, with their existing timestamp. An item that fails to cache
		 * stays flagged new, so cleanup deletes its file on close.
		 */
		private void upload() {
			
			if(picMap.isEmpty()) {
				dialog.setVisible(false);
				return;
			}
			Object[] tmp = null;
			synchronized(picMap) {
				tmp = picMap.values().toArray();
			}
			String timestamp = new Timestamp(System.currentTimeMillis()).toString();
			CacheData localCache = new FileCache(FileConstant.CACHE_DIR);
			
			CacheOperation op = new CacheOperation();
			
			if(hints == null) {
				hints = new MetaGallery();
				hints.addSynchronizeInstruction();
			}
			
			for(int index = 0;index < tmp.length;index++) {
				PictureItem pi = (PictureItem)tmp[index];
				File file = new File(pi.pic);
				String cap = pi.item.getText();
				if(pi.isNew || pi.isEdited) {
					if(op.cacheFile(pi.pic, localCache)) {
						op.cleanup();
						hints.addHint(file, timestamp, cap);
						instr.addHint(file, timestamp, cap);
						isValid = true;
						pi.isNew = false; // reset
						pi.isEdited = false;
					}
				} else {
					hints.addHint(file, MetaGallery.getTimestamp(file.getName()), cap);
				}
			}
			
			// Queued removals also count as changes and set isValid.
			addRemoveList(); // add to instruction, if any
			
			if(isValid) {
				localCache.setInstruction(instr.getBytes());
				startUploading(localCache);
			} else {
				dialog.setVisible(false);
			}
		}
		
		/**
		 * Each removal is sent by file name only, and its locally cached copy is deleted straight
		 * away; a failed delete only logs a warning.
		 */
		private void addRemoveList() {
			if(!removeList.isEmpty()) {
				isValid = true;
				synchronized(removeList) {
					Object[] tmp = removeList.toArray();
					for(int index=0;index < tmp.length;index++) {
						PictureItem pi = (PictureItem)tmp[index];
						instr.addRemoveInstruction(pi.pic.substring(pi.pic.lastIndexOf(File.separator)+1));
						File file = new File(pi.pic);
						if(!file.delete()) {
							SystemLogger.printWarning(this.getClass().getName(), "Unable to remove cached picture, file="+file.getAbsolutePath());
						}
					}
					removeList.clear();
				}
			}
		}
		
	}
	
	private class CancelDialogListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Cancelling reports no profile picture change.
			isProfilePictureChanged = false;
			closeDialog();
		}
		
	}
	
	private class WindowOperationListener extends WindowAdapter {
		
		@Override 
		public void windowClosing(WindowEvent we) {
			synchronized(picList) {
				// With no upload started, the window closes at once.
				if(!isUpload) {
					isProfilePictureChanged = false;
					closeDialog();
					return;
				}
				// Set before asking, so it stays true whether or not the user stops the upload.
				isProfilePictureChanged = true;
				// option type 0 asks yes/no; a result of 0 means yes
				int option = HOptionDialog.showConfirmationDialog(dialog, "Garmeto - Stop Upload?", "<html>Do you really want to stop uploading<br>the new changes to your gallery?</html>", 0);
				if(option == 0) {
					closeDialog();
				}
			}
		}
		
	}
	
	/**
	 * A Swing timer fires every 500 ms and toggles alt; on ticks where alt was true it sets the
	 * label white, then repaints.
	 */
	private class LoadingListener implements ActionListener {

		private JLabel label;
		private boolean alt;
		private Timer timer;
		
		protected LoadingListener(JLabel label) {
			this.label = label;
			timer = new Timer(500, this);
		}
		
		@Override
		public void actionPerformed(ActionEvent ae) {
			if(alt) {
				label.setForeground(Color.white);
			}
			label.revalidate();
			label.repaint();
			alt = !alt;
		}
		
		public void start() {
			timer.start();
		}
		
		/**
		 * Stopping also leaves the label white and repainted.
		 */
		public void stop() {
			timer.stop();
			label.setForeground(Color.white);
			label.revalidate();
			label.repaint();
		}
		
	}
	
	/**
	 * Equality compares paths only, which is what lets removeList.remove match an item built from
	 * the same file.
	 */
	private class PictureItem {
		
		protected String pic;
		protected JButton item;
		protected boolean isNew;
		protected boolean isEdited;
		
		protected PictureItem(String pic, JButton item) {
			this.pic = pic;
			this.item = item;
		}
		
		@Override
		public boolean equals(Object o) {
			if(o instanceof PictureItem) {
				PictureItem p = (PictureItem)o;
				return pic.compareTo(p.pic) == 0;
			}
			return false;
		}
	}
	
	/**
	 * Callback for download reply from server
	 * 
	 */
	private class Downloader extends DataTransferAdapter {
		
		/**
		 * Shows the server's message and stops the blinking label.
		 */
		@Override
		public void notifyResponse(String msg) {
			HOptionDialog.showMessageDialog("Garmeto - Server Response", msg);
			blinker.stop();
		}
		
		/**
		 * List changes are posted with invokeLater so they run on the event thread. Null or empty
		 * data falls back to the default pictures; either way the saved selection is then applied.
		 */
		@Override
		public void processTransfer(final FileData fd) {
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					if(fd != null && fd.file.length > 0) {
						String[] captions = new String[fd.file.length];
						for(int index = 0;index < fd.file.length;index++) {
							captions[index] = fd.info[index].getDescription();
						}
						updateLocalGallery(fd.file, captions, fd.isNew);
					} else {
						useDefaultPictures();
					}
					updateSelectedPicture();
					blinker.stop();
				}
				
			});
		}
		
	}
	
	/**
	 * Callback for upload reply from server
	 * 
	 */
	private class Uploader extends DataTransferAdapter {

		/**
		 * Hints are saved locally unless the message starts with "Error:", and the message is
		 * shown unless it starts with "Upload:"; a null message does neither. The dialog is always
		 * closed, on the event thread.
		 */
		@Override
		public void notifyResponse(String msg) {
			if(msg != null && !msg.startsWith("Error:")) {
				try {
					hints.save(HLoginPanel.getUID());
				} catch (Exception e) {
					HOptionDialog.showMessageDialog("Garmeto - Save Gallery Hints Error", "Unable to save to your local gallery hints cache.");
				}
			}
			
			if(msg != null && !msg.startsWith("Upload:")) {
				HOptionDialog.showMessageDialog("Garmeto - Server Response", msg);
			}
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					closeDialog();
				}
				
			});
		}
		
	}
	
	/**
	 * Stand-alone launch: applies the theme and Metal look and feel, then shows the dialog modally
	 * at 395x550 and disposes it once setVisible returns.
	 */
	public static void main(String[] args) {
		MetalLookAndFeel.setCurrentTheme(new DefaultTheme());
		try {
			UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
		} catch (Exception e) {
			SystemLogger.printException(e);
		}
		HGalleryDialog hgd = new HGalleryDialog();
		hgd.setBounds(0,0,395,550);
		hgd.setModal(true);
		hgd.setVisible(true);
		hgd.dispose();
	}
	
}
