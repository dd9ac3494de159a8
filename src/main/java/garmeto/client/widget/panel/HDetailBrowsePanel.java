package garmeto.client.widget.panel;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.JITComponent;
import garmeto.client.widget.dialog.HBrowseViewerDialog;
import garmeto.client.widget.factory.SkinBorderFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * The base panel to show the full profile of a single user in "tab" styles by
 * use of {@link HSwitchPanel}
 * 
 *
 */
public class HDetailBrowsePanel extends JPanel {
	private static final long serialVersionUID = 5602083153661377428L;
	/** Image for every panel background for all control components */
	private final String bg = FileConstant.BG_DIR + "bg_pict.png";
	/** Image added in drawing this component */
	private Image img;
	/** Y offset constant */
	private final int yOffset = -27;
	/** X offset constant */
	private final int xOffset = -21;
	/** Width of the panel */
	private final int width = 350;
	/** Height of the panel */
	private final int height = 195;
	
	/** Profile detail panel */
	private BrowseProfilePanel bpp;
	private BrowseGalleryPanel bgp;
	private BrowseTestimonialPanel btp;
	private BrowseContactsPanel bcp;
	private BrowseSharedPanel bsp;
	private BrowseLiveBoardPanel bmp;
	
	/** Type definition */
	private final String[] pt = {"My Profile", "My Gallery", 
			"My Testimonial", "My Contacts", 
			"My Shared Items", "My Board"};
	
	/** Switcher */
	private HSwitchPanel sw;
	
	/** Background border of dialog for skin style */
	private JComponent bgb;
	
	/** Switch action performed */
	private SwitchAction sa;
	
	/**
	 * Constructor 
	 */
	public HDetailBrowsePanel() {
		init();
	}
	
	/**
	 * Clear the existing data of this panel
	 */
	public void clearData() {
		bpp.resetData();
		bgp.resetData();
		btp.resetData();
		bcp.resetData();
		bsp.resetData();
		bmp.resetData();
	}
	
	/**
	 * Create border (background) for this component
	 * 
	 * @return JPanel the border
	 */
	private JPanel initBorder() {
		String[] h = {FileConstant.PROFILE_DIR + "profile_iframe_top_left.png",
				FileConstant.PROFILE_DIR + "profile_iframe_top.png",
				FileConstant.PROFILE_DIR + "profile_iframe_top_right.png"};
		String[] b = {FileConstant.PROFILE_DIR + "profile_iframe_bot_left.png",
				FileConstant.PROFILE_DIR + "profile_iframe_bot.png",
				FileConstant.PROFILE_DIR + "profile_iframe_bot_right.png"};
		JPanel bottomBorder = new JPanel(new BorderLayout());
		bottomBorder.setOpaque(false);
		
		Dimension d = new Dimension(5, 4);

		bottomBorder.add(SkinBorderFactory.createHorizontalBorder(h[0], 
				h[1], h[2], d), BorderLayout.NORTH);
		bottomBorder.add(SkinBorderFactory.createHorizontalBorder(b[0], 
				b[1], b[2], d), BorderLayout.SOUTH);
		
		Dimension d2 = new Dimension(4, 5);
		bottomBorder.add(SkinBorderFactory.createVerticalBorder(bottomBorder, 
				FileConstant.PROFILE_DIR + "profile_iframe_left.png", d2), BorderLayout.WEST);
		bottomBorder.add(SkinBorderFactory.createVerticalBorder(bottomBorder, 
				FileConstant.PROFILE_DIR + "profile_iframe_right.png", d2), BorderLayout.EAST);
		
		return bottomBorder;
	}
	
	/**
	 * Initialize panel to show detailed profile
	 */
	private JComponent initProfilePanel() {
		/** Create main panel */
		HCanvas c = new HCanvas(this, new BorderLayout());
		c.setOpaque(false);
		c.setImage(img);
		c.setDisplayType(HCanvas.BOTTOM_RIGHT);
		c.setOffsetY(yOffset);
		c.setOffsetX(xOffset);
		c.setBounds(0, 0, width, height);
		bpp = new BrowseProfilePanel();
		c.add(bpp, BorderLayout.CENTER);

		return c;
	}
	
	/**
	 * Initialize panel to show testimonials view.
	 */
	private JComponent initTestimonialPanel() {
		/** Create main panel */
		HCanvas c = new HCanvas(this, new BorderLayout());
		c.setOpaque(false);
		c.setImage(img);
		c.setDisplayType(HCanvas.BOTTOM_RIGHT);
		c.setOffsetY(yOffset);
		c.setOffsetX(xOffset);
		c.setBounds(0, 0, width, height);
		btp = new BrowseTestimonialPanel();
		c.add(btp, BorderLayout.CENTER);

		return c;
	}
	
	/**
	 * Initialize panel to show contacts view.
	 */
	private JComponent initContactsPanel() {
		/** Create main panel */
		HCanvas c = new HCanvas(this, new BorderLayout());
		c.setOpaque(false);
		c.setImage(img);
		c.setDisplayType(HCanvas.BOTTOM_RIGHT);
		c.setOffsetY(yOffset);
		c.setOffsetX(xOffset);
		c.setBounds(0, 0, width, height);
		bcp = new BrowseContactsPanel();
		c.add(bcp, BorderLayout.CENTER);

		return c;
	}
	
	/**
	 * Initialize panel to show image gallery of the current user
	 */
	private JComponent initGalleryPanel() {
		/** Create main panel */
		HCanvas c = new HCanvas(this, new BorderLayout());
		c.setOpaque(false);
		c.setImage(img);
		c.setDisplayType(HCanvas.BOTTOM_RIGHT);
		c.setOffsetY(yOffset);
		c.setOffsetX(xOffset);
		c.setBounds(0, 0, width, height);
		bgp = new BrowseGalleryPanel();
		c.add(bgp, BorderLayout.CENTER);

		return c;
	}
	
	/**
	 * Initialize panel to show shared items of current user
	 */
	private JComponent initSharedPanel() {
		/** Create main panel */
		HCanvas c = new HCanvas(this, new BorderLayout());
		c.setOpaque(false);
		c.setImage(img);
		c.setDisplayType(HCanvas.BOTTOM_RIGHT);
		c.setOffsetY(yOffset);
		c.setOffsetX(xOffset);
		c.setBounds(0, 0, width, height);
		bsp = new BrowseSharedPanel();
		c.add(bsp, BorderLayout.CENTER);

		return c;
	}
	
	/**
	 * Initialize panel to show message board content of current user
	 */
	private JComponent initBoardPanel() {
		/** Create main panel */
		HCanvas c = new HCanvas(this, new BorderLayout());
		c.setOpaque(false);
		c.setImage(img);
		c.setDisplayType(HCanvas.BOTTOM_RIGHT);
		c.setOffsetY(yOffset);
		c.setOffsetX(xOffset);
		c.setBounds(0, 0, width, height);
		bmp = new BrowseLiveBoardPanel();
		c.add(bmp, BorderLayout.CENTER);

		return c;
	}
	
	/**
	 * Initialize components
	 */
	private void init() {
		/** Use layer pane for displaying */
		JLayeredPane contentPanel = new JLayeredPane();
		contentPanel.setLayout(new BorderLayout());
		setOpaque(false);
		
		/** Load image */
		setLayout(new BorderLayout());
		img = ResourceLocater.getImage(bg);
		img = img.getScaledInstance(150, 127, Image.SCALE_SMOOTH);
		
		/** Switch panel */
		JComponent[] pl = {initProfilePanel(), 
				initGalleryPanel(), initTestimonialPanel(), 
				initContactsPanel(), initSharedPanel(), 
				initBoardPanel()};
		JITComponent[] it = {bpp, bgp, btp, bcp, bsp, bmp};
		sw = new HSwitchPanel(pl, pt, it);
		sa = new SwitchAction();
		sw.addActionListener(sa);
		sw.setBorder(new EmptyBorder(3, 2, 3, 2));
		
		setPreferredSize(new Dimension(width, height));
		
		/** Layered pane */
		bgb = initBorder();
		contentPanel.add(bgb, 0);
		contentPanel.add(sw, 0);
		
		add(contentPanel, BorderLayout.CENTER);
	}
	
	/**
	 * Re-position all components to correct location
	 */
	public void repositionComponents() {
		Dimension dim = getPreferredSize();
		bgb.setBounds(0, 0, dim.width + 5, dim.height);
		bgb.revalidate();
		bgb.repaint();
	}
	
	public void setParentFrame(Frame parent) {
		bgp.setParentFrame(parent);
	}
	
	/**
	 * Set the frame which is used by the contacts panel for display.
	 * 
	 * @param display
	 */
	public void setDisplayFrame(HBrowseViewerDialog display) {
		bcp.setDisplayFrame(display);
	}
	
	/**
	 * Display a specific panel by passing the index. Index should be
	 * consistent with those created in this class. Start by 0.
	 * <br>
	 * Mainly used by clicked on panel from caller
	 * 
	 * @param index
	 */
	public void setSelectedPanel(int index) {
		stopPreviousThreads(sw.getCurrentIndex());
		sw.setSelectedPanel(pt[index], false);
	}
	
	/**
	 * Stop the background threads initiated from the panel at the given index
	 * 
	 * @param index
	 */
	private void stopPreviousThreads(int index) {
		if (index == 1) {
			bgp.stopThreads();
		} else if (index == 2) {
			btp.stopThreads();
		} else if (index == 3) {
			bcp.stopThreads();
		} else if (index == 4) {
			bsp.stopThreads();
		} else if (index == 5) {
			bmp.stopThreads();
		}
	}
	
	/**
	 * Update information display in each panel
	 * 
	 * @param uid
	 */
	public void updateInfo(String uid, String name, boolean b) {
		if (uid != null && uid.length() > 0) {
			sa.setUID(uid);
			sa.setName(name);
			InfoThread info = new InfoThread(uid, name);
			if (b) {
				Thread infoThread = new Thread(info);
				infoThread.setPriority(Thread.MIN_PRIORITY);
				infoThread.start();
			} else {
				info.run();
			}
		}
	}
	
	/**
	 * Action class to perform switching definition
	 */
	private class SwitchAction implements ActionListener {
		private String uid;
		private String name;
		
		public void actionPerformed(ActionEvent arg0) {
			stopPreviousThreads(sw.getPreviousIndex());
			int index = arg0.getID();
			if (index == 0) {
				bpp.updateInfo(this.uid, this.name);
			} else if (index == 1) {
				bgp.updateInfo(uid);
			} else if (index == 2) {
				btp.updateInfo(uid);
			} else if (index == 3) {
				bcp.updateInfo(uid);
			} else if (index == 4) {
				bsp.updateInfo(uid);
			} else if (index == 5) {
				bmp.updateInfo(uid);
			}
		}
		
		protected void setUID(String uid) {
			this.uid = uid;
		}
		
		protected void setName(String name) {
			this.name = name;
		}
		
	}
	
	/**
	 * Thread class to help load information asynchronously
	 */
	private class InfoThread implements Runnable {
		private String uid;
		private String name;
		
		protected InfoThread(String uid, String name) {
			this.uid = uid;
			this.name = name;
		}
		
		public void run() {
			stopPreviousThreads(sw.getPreviousIndex());
			
			// get current display
			int index = sw.getCurrentIndex();
			if (index == 0) {
				bpp.updateInfo(this.uid, this.name);
			} else if (index == 1) {
				bgp.updateInfo(uid);
			} else if (index == 2) {
				btp.updateInfo(uid);
			} else if (index == 3) {
				bcp.updateInfo(uid);
			} else if (index == 4) {
				bsp.updateInfo(uid);
			} else if (index == 5) {
				bmp.updateInfo(uid);
			}
		}
	}
}
