/*
 * Shows one user's testimonials as a list in a Swing panel and loads them on background threads.
 * updateInfo flags any earlier InfoThread to stop through its Stop object and starts a new
 * low-priority one. That thread clears the list, asks DataBrowsingManager to download, then either
 * fills the list from the cached XML files or swaps in a private-notice label. init must have run
 * first, since the labels and scroll pane used by those steps are created there. Double-clicking a
 * row opens a dialog whose photo another thread may replace once loaded.
 */
package garmeto.client.widget.panel;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.HaltThread;
import garmeto.arch.core.JITComponent;
import garmeto.arch.metadata.MetaTestimonial;
import garmeto.client.DataBrowsingManager;
import garmeto.client.GalleryManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.lnf.HTestimonialCellRenderer;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.HTestimonialCell;
import garmeto.client.widget.dialog.HAlertDialog;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class BrowseTestimonialPanel extends JPanel implements JITComponent, HaltThread {
	private static final long serialVersionUID = -6109468514080956540L;
	/**
	 * Set true only at the end of init, after the header, list styling and scroll pane are in
	 * place.
	 */
	private boolean isInit;
	private JLabel info, mode, bl;
	private JList list;
	/**
	 * Only a gender exactly equal to "Male" gets the male placeholder; any other value gets the
	 * female one.
	 */
	private static String male = "Male";
	private static final String girl = FileConstant.MISC_DIR + "misc_female_pict.jpg";
	private static final String guy = FileConstant.MISC_DIR + "misc_male_pict.jpg";
	private HScrollPane sp;
	private InfoThread prevThd;
	
	/**
	 * Cancel flag shared by one InfoThread and the loadCachedData call it makes; it is polled
	 * between steps and never interrupts a call already running.
	 */
	private class Stop {
		protected boolean isStop;
	}
	
	public BrowseTestimonialPanel() {
		super(new BorderLayout());
		setOpaque(false);
		bl = new JLabel("<html>User has disallowed public viewing of his/her information.</html>");
		bl.setOpaque(false);
		bl.setHorizontalAlignment(JLabel.CENTER);
		bl.setVerticalAlignment(JLabel.CENTER);
		list = new JList();
	}
	
	/**
	 * A cell that already holds a picture path is shown at once with no thread started; otherwise
	 * a gender placeholder is returned and PhotoLoadingThread may later replace it.
	 */
	private HPhotoFrame getPhotoIcon(final String gender, final String uid, final HTestimonialCell cell) {
		final HPhotoFrame pic;
		String picName = cell.getPicture();
		if(picName != null && picName.length() > 0) {
			pic = new HPhotoFrame(picName, false, 4);
			return pic;
		} else {
			if(male.compareTo(gender) == 0) {
				pic = new HPhotoFrame(guy, false, 4);
			} else {
				pic = new HPhotoFrame(girl, false, 4);
			}
		}
		// The loader also stores the found path in the cell, so reopening the same testimonial
		// takes the early return above.
		Thread thd = new Thread(new PhotoLoadingThread(pic, uid, cell));
		thd.setPriority(Thread.MIN_PRIORITY);
		thd.start();
		return pic;
	}
	
	public void init() {
		add(initHeader(), BorderLayout.NORTH);
		setBorder(new EmptyBorder(0,1,0,1));
		
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setOpaque(false);
		list.setCellRenderer(new HTestimonialCellRenderer());
		
		EmptyBorder eb = new EmptyBorder(2,0,2,0);
		list.setBorder(eb);
		sp = new HScrollPane(list);
		sp.setOpaque(false);
		sp.setBorder(eb);
		sp.getViewport().setOpaque(false);
		add(sp, BorderLayout.CENTER);
		
		// Double clicks on a row open the testimonial dialog through PopupListener.
		list.addMouseListener(new PopupListener());
		
		isInit = true;
	}
	
	private JComponent initHeader() {
		JPanel c = new JPanel(new BorderLayout());
		c.setOpaque(true);
		c.setBackground(new Color(206,206,206));
		c.setBorder(new EmptyBorder(3,15,3,15));
		info = new JLabel("Updating...");
		info.setOpaque(false);
		info.setFont(new Font("Tahoma", Font.PLAIN, 12));
		mode = new JLabel("Updating...");
		mode.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		mode.setOpaque(false);
		c.add(info, BorderLayout.WEST);
		c.add(mode, BorderLayout.EAST);
		return c;
	}
	
	public boolean isInit() {
		return isInit;
	}
	
	private void loadCachedData(String uid, Stop s) throws Exception {
		// Each file in CACHE_DIR/uid/testimonial is one testimonial named after its author plus
		// ".xml"; a name without ".xml" makes the substring below throw, which InfoThread reports
		// as a loading error.
		File dir = new File(FileConstant.CACHE_DIR + File.separator + uid + File.separator + "testimonial");
		if(dir.exists()) {
			File baseFile[] = dir.listFiles();
			if(baseFile != null && baseFile.length > 0) {
				MetaTestimonial mt = null;
				final Vector data = new Vector(baseFile.length);
				// The count is the number of files and is shown before any of them are parsed, so
				// it stays even if loading is stopped partway.
				info.setText("<html><b>" + baseFile.length + "</b> Testimonial(s)</html>");
				for(int k=0;k<baseFile.length;k++) {
					// Returning here leaves the list empty as resetData left it, because the new
					// data is only installed after the loop.
					if(s.isStop) return;
					String name = baseFile[k].getName();
					mt = new MetaTestimonial(baseFile[k]);
					String displayName = DataBrowsingManager.getDisplayName(name.substring(0, name.indexOf(".xml")));
					String date = mt.getDate();
					String gender = mt.getGender();
					String description = mt.getDescription();
					// The picture slot starts null so getPhotoIcon uses a placeholder and fetches
					// the photo; a description lacking "<html>" is wrapped so the cell treats it
					// as HTML.
					HTestimonialCell tc = new HTestimonialCell(displayName,
							date, gender, name, null, (description.indexOf("<html>") == -1 ? "<html>" + description + "</html>" : description));
					data.add(tc);
				}
				// The whole list is swapped in one step on the event thread after every file has
				// been parsed.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						synchronized(list) {
							list.setListData(data);
							list.revalidate();
							list.repaint();
						}
						BrowseTestimonialPanel.this.revalidate();
						BrowseTestimonialPanel.this.repaint();
					}
				});
			} else {
				info.setText("<html><b>0</b> Testimonial(s)</html>");
			}
		} else {
			info.setText("<html><b>0</b> Testimonial(s)</html>");
		}
	}
	
	/**
	 * Called from InfoThread: the list model and label texts change on the calling thread, and
	 * only the revalidate and repaint are deferred to the event thread.
	 */
	public void resetData() {
		synchronized(list) {
			list.setListData(new Vector());
		}
		info.setText("Loading, Please wait...");
		mode.setText("Updating...");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				synchronized(list) {
					list.revalidate();
					list.repaint();
				}
				info.revalidate();
				info.repaint();
				mode.revalidate();
				mode.repaint();
			}
		});
	}
	
	/**
	 * Replaces the scroll pane with the private notice; removing a component that is not a child
	 * does nothing, so repeated calls are harmless.
	 */
	private void setPrivateDisplay() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				remove(sp);
				add(bl, BorderLayout.CENTER);
				bl.revalidate();
				bl.repaint();
				mode.setText("Private");
				BrowseTestimonialPanel.this.revalidate();
				BrowseTestimonialPanel.this.repaint();
			}
		});
	}
	
	/**
	 * Mirror of setPrivateDisplay; on the first load bl was never added, so remove(bl) has no
	 * effect.
	 */
	private void setPublicDisplay() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				remove(bl);
				add(sp, BorderLayout.CENTER);
				mode.setText("Public");
				BrowseTestimonialPanel.this.revalidate();
				BrowseTestimonialPanel.this.repaint();
			}
		});
	}
	
	/**
	 * Only raises the previous thread's flag, which is read before the download, before loading
	 * the cache and between cached files.
	 */
	public void stopThreads() {
		if(prevThd != null)
			prevThd.stop();
	}
	
	private class InfoThread implements Runnable {
		private String uid;
		private Component parent;
		private Stop s;
		protected InfoThread(String uid, Component parent) {
			this.s = new Stop();
			this.uid = uid;
			this.parent = parent;
		}
		
		public void run() {
			resetData();
			if(s.isStop) return;
			
			/***
			 * Download testimonials; on success show the local cache
			 */
			Object result = null;
			// A null result means the download succeeded and the cache is current; anything else
			// is a String reply describing why it failed.
			if((result=DataBrowsingManager.downloadTestimonial(uid)) == null) {
				boolean err = false;
				try {
					setPublicDisplay();
					if(!s.isStop)
						loadCachedData(uid, s);
				} catch (Exception ex) {
					err = true;
				}
				if(err) {
					HOptionDialog.showMessageDialog(parent, "Garmeto - Testimonial Loading Error", 
							"Unable to load testimonial(s) due to unexpected error.");
				}
				return;
			}
			
			/**
			 * Uh oh! no information to load.
			 */
			setPrivateDisplay();
			info.setText("<html><b>0</b> Testimonial(s)</html>");
			
			/**
			 * If error not caused by private data.
			 */
			if(((String)result).indexOf("<blocked") == -1) {
				// Replies containing "<blocked" mean the user hid the data and get no dialog;
				// other replies are parsed for an "information" tag, and a reason of "Unknown" is
				// not shown.
				org.w3c.dom.Document dt = DOMTag.parse((String)result);
				String reason = TagExtractor.extractTagValue(dt, "information");
				if(reason.compareTo("Unknown") != 0)
					HOptionDialog.showMessageDialog(parent, "Garmeto - Testimonial Download Error", reason);
			}
		}
		
		public void stop() {
			s.isStop = true;
		}
	}
	
	/**
	 * A null or empty uid leaves the current thread and display untouched.
	 */
	public void updateInfo(String uid) {
		if(uid != null && uid.length() > 0) {
			stopThreads();
			prevThd = new InfoThread(uid, this);
			Thread thd = new Thread(prevThd);
			thd.setPriority(Thread.MIN_PRIORITY);
			thd.start();
		}
	}
	
	private class PhotoLoadingThread implements Runnable {
		private HPhotoFrame pic;
		private String uid;
		private HTestimonialCell tc;
		
		protected PhotoLoadingThread(HPhotoFrame pic, String uid, HTestimonialCell tc) {
			this.pic = pic;
			this.uid = uid;
			this.tc = tc;
		}
		
		public void run() {
			// The image lookup runs on this low-priority thread; only the resulting path is
			// applied on the event thread.
			final String path = GalleryManager.grabUserImageName(uid);
			if(path != null && path.length() > 0) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try {
							pic.setPhoto(path);
							tc.setPicture(path);
						} catch(Exception e) {
							// If setPhoto fails, the default image is shown and stored in the cell
							// so later views skip the lookup.
							String defaultPath = FileConstant.MISC_DIR + "misc_default.jpg";
							pic.setPhoto(defaultPath);
							tc.setPicture(defaultPath);
						}
					}
				});
			}
		}
	}
	
	private void viewTestimonial(HTestimonialCell tc) {
		final HAlertDialog miniOut = new HAlertDialog("Testimonial - " + tc.getName() + " (" + tc.getDate() + ")", 1);
		miniOut.setAlwaysOnTop(true);
		miniOut.addTitleBarSeparator();
		miniOut.setResizable(true);
		miniOut.setIcon(ResourceLocater.getImageIcon(FileConstant.ICON_DIR + "icon_testimonial.png"));
		miniOut.setLocationRelativeTo(this);
		miniOut.setSize(365,170);
		Container con = miniOut.getContentPane();
		con.setLayout(new BorderLayout());
		JPanel wrapper = new JPanel(new BorderLayout());
		wrapper.setOpaque(false);
		String fileName = tc.getFile();
		// The author's uid comes from the cached file name, so "abc.xml" gives "abc".
		String uid =  fileName.substring(0, fileName.lastIndexOf(".xml"));
		wrapper.add(getPhotoIcon(tc.getGender(), uid, tc), BorderLayout.NORTH);
		con.add(wrapper, BorderLayout.WEST);
		
		
		String desc = tc.getMessage();
		// The index is taken before the newline conversion; "x<html>y" becomes "<html>xy" by
		// dropping the first tag and prefixing one, while text with no tag is wrapped in both
		// tags.
		int index = desc.indexOf("<html>");
		if(desc.indexOf("\n") != -1)
			desc = TagExtractor.convertTextSpaceToHTML(desc);
		if(index >= 0) {
			if(!desc.startsWith("<html>"))
				desc = "<html>" + desc.replaceFirst("<html>", "");
		} else {
			desc = "<html>" + desc + "</html>";
		}
		JLabel reason = new JLabel(desc);
		reason.setOpaque(true);
		reason.setBorder(new EmptyBorder(10,10,2,10));
		
		JPanel spllr = new JPanel(new BorderLayout());
		spllr.add(reason, BorderLayout.NORTH);
		HScrollPane desc_sp = new HScrollPane(spllr);
		
		desc_sp.setBorder(new CompoundBorder(new EmptyBorder(5,5,5,5), new LineBorder(Color.white,3,true)));
		con.add(desc_sp, BorderLayout.CENTER);
		
		miniOut.setVisible(true);
	}
	
	private class PopupListener extends MouseAdapter {
		public void mouseClicked(final MouseEvent e) {
			if(e.getClickCount() == 2) {
				final HTestimonialCell tc;
				// The first click of a double click selects the row; the value is null when
				// nothing is selected, and no dialog opens.
				synchronized(list) {
					tc = (HTestimonialCell)list.getSelectedValue();
				}
				if(tc != null)
					viewTestimonial(tc);
			}
		}
	}
}
