/*
 * Builds and runs the application's main window. A static HFrame's content pane holds a top
 * banner, a layered pane with the HLoginPanel in lp, and a status bar. Login animation events swap
 * the login panel for a loading label, bring it back, or replace the whole view with an
 * HServicePanel. After each swap and on every resize, repositionComponents recentres these layers.
 * Window bounds are kept between runs as "x:y:width:height" in window.state, read by autoSizeFrame
 * and written by exit. The frame, status widgets, menu and service panel are static, so the static
 * helpers act on the most recently built ClientFrame.
 */
package garmeto.client;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.Resizable;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HMenuBar;
import garmeto.client.widget.HStatusBar;
import garmeto.client.widget.dialog.HGenericDialog;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.dialog.HProfileWizard;
import garmeto.client.widget.factory.SkinBorderFactory;
import garmeto.client.widget.frame.HFrame;
import garmeto.client.widget.panel.HAppointmentsPanel;
import garmeto.client.widget.panel.HCanvas;
import garmeto.client.widget.panel.HItemsPanel;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.client.widget.panel.HMatchedPanel;
import garmeto.client.widget.panel.HServicePanel;
import garmeto.client.widget.panel.HTabPanel;
import garmeto.util.DataIOHandler;
import garmeto.util.FileOperation;
import garmeto.util.SystemLogger;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class ClientFrame extends WindowAdapter implements Resizable {
	
	/**
	 * Static so getFrame, setAlwaysOnTop and the status helpers work without an instance; each new
	 * ClientFrame replaces it.
	 */
	private static HFrame frame;
	
	private HLoginPanel lp;
	
	private JLayeredPane layeredPane;
	
	// status bar, its icon and status text
	private static HStatusBar statusBar;
	
	private JLabel bgImg;
	
	/**
	 * Assigned in initStatusBar together with statusBar, so setStatusIcon can revalidate statusBar
	 * once this is non-null.
	 */
	private static JLabel statusIcon;
	
	/**
	 * Created on the first animation event with id 0 and reused afterwards; repositionComponents
	 * keeps its bounds equal to lp's.
	 */
	private JLabel lsc;
	
	/**
	 * Null until an animation event whose id is neither 0 nor 2; the null checks on it decide
	 * whether status text goes to it or to statusBar.
	 */
	private static HServicePanel servicePanel;
	
	/**
	 * Built by init; it is removed from the content pane when the service panel is shown and
	 * re-added for animation ids 0 and 2.
	 */
	private JPanel logp;
	
	private static final String loginDir = FileConstant.THEME_DIR + FileConstant.SIGNIN_THEME_DIR;
	
	private JLayeredPane headerlp;
	
	private JPanel lgp;
	
	private JPanel bgh;
	
	private static HMenuBar menu;
	
	/**
	 * Set only after lp.restoreState succeeds, so a failed attempt is retried on the next call and
	 * a successful one is never repeated.
	 */
	private boolean isRestored;
	
	public ClientFrame() {
		frame = new HFrame("Garmeto");
		// With DO_NOTHING_ON_CLOSE, closing the window only reaches windowClosing below, which
		// hides the frame; exit() is what ends the process.
		frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(this);
		HGenericDialog.setRoot(frame);
		// Must follow the frame's creation because init fills its content pane, and must precede
		// lp.setMenu because initLayeredPane is what assigns lp.
		logp = this.init();
		
		menu = new HMenuBar();
		frame.setJMenuBar(menu);
		menu.setWindowAdapter(this);
		frame.addResizableListener(this);
		lp.setMenu(menu);
		frame.setIconImage(ResourceLocater.getImage(FileConstant.THEME_DIR + FileConstant.MISC_THEME_DIR + "misc_taskbar_logo.png"));
	}
	
	/**
	 * Placed at its natural size at the origin; repositionComponents later anchors it to the
	 * layered pane's bottom-right corner and moves it behind lp.
	 */
	public void addBackgroundImage() {
		ImageIcon imageIcon = ResourceLocater.getImageIcon(FileConstant.BG_DIR + "bg_pict.png");
		bgImg = new JLabel(imageIcon);
		bgImg.setOpaque(false);
		bgImg.setBounds(0, 0, imageIcon.getIconWidth(),
				imageIcon.getIconHeight());
		layeredPane.add(bgImg, 0);
	}
	
	/**
	 * Any exception falls back to a centred 310x565 window: a missing file, a non-numeric field,
	 * or fewer than four fields. For example, a 1920x1080 screen gives x = 960 - 155 = 805 and y =
	 * 540 - 282 = 258.
	 */
	public void autoSizeFrame() {
		try {
			int[] state = restoreState();
			frame.setBounds(state[0], state[1], state[2], state[3]);
		} catch (Exception e) {
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			frame.setBounds((screenSize.width / 2) - 155, (screenSize.height / 2) - 282, 310, 565);
		}
	}
	
	public void dispose() {
		frame.dispose();
	}
	
	public void exit() {
		
		// Nothing happens unless the user answers yes; after disposing the frame, session cleanup
		// runs only while SessionManager reports a session id.
		if (HOptionDialog.showConfirmationDialog(null,
				"Garmeto - Exit Application?", "Do you really want to close Garmeto?",
				JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
			frame.dispose();
			
			if (SessionManager.getSID() != null) {
				try {
					String uid = HLoginPanel.getUID();
					// When the current UID is null or empty, the last signed-in user is used for
					// the existence check.
					if (uid == null || uid.length() <= 0) {
						uid = HLoginPanel.getLastLoginUser();
					}
					
					if (DataBrowsingManager.userExists(uid)) {
						lp.saveState();
						if (servicePanel != null) {
							servicePanel.saveState();
						}
					}
					
					// clear cache here.
					if ((new File(FileConstant.HOME_DIR + "cache.clear")).exists()) {
						lp.clearLoginDetails();
						FileOperation.clearCache();
					}
				} catch (Exception e) {
					SystemLogger.printException(e);
				}
				
				lp.logout();
			}
			
			// Runs whether or not a session existed, so window bounds and auto-login state are
			// saved on every confirmed exit.
			this.saveLocalState();
			
			System.exit(0);
		}
	}
	
	/**
	 * Prefers the service panel's text, falls back to the status bar, and returns an empty string
	 * before either exists.
	 */
	public static String getStatusText() {
		if (servicePanel != null) {
			return servicePanel.getStatusText();
		} else if (statusBar != null) {
			return statusBar.getText();
		}
		return "";
	}
	
	/*
	 * builds the main panel: top banner, layered pane and status bar
	 */
	private JPanel init() {
		Container cp;
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setOpaque(false);
		cp = frame.getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(mainPanel, BorderLayout.CENTER);
		mainPanel.add(initTopBanner(), BorderLayout.NORTH);
		// initLayeredPane also creates lp as a side effect; the constructor relies on that right
		// after init returns.
		layeredPane = initLayeredPane();
		mainPanel.add(layeredPane, BorderLayout.CENTER);
		mainPanel.add(initStatusBar("Not Connected"), BorderLayout.SOUTH);
		return mainPanel;
	}
	
	/*
	 * initialize top banner
	 */
	private JComponent initTopBanner() {
		// Left, centre and right header images passed to SkinBorderFactory to form the banner
		// background bgh.
		String iconsurls[] = { loginDir + "signin_header_left.png",
				loginDir + "signin_header_center.png",
				loginDir + "signin_header_right.png", };
		Dimension dim = new Dimension(20, 106);
		JPanel bannerPanel = new JPanel(new BorderLayout());
		bgh = SkinBorderFactory.createHorizontalBorder(iconsurls[0],
				iconsurls[1], iconsurls[2], dim);
		
		headerlp = new JLayeredPane();
		headerlp.setLayout(new BorderLayout());
		headerlp.add(bgh, 0);
		
		lgp = new JPanel();
		lgp.setLayout(new BoxLayout(lgp, BoxLayout.X_AXIS));
		lgp.setOpaque(false);
		JLabel iconLabel = new JLabel(ResourceLocater.getImageIcon(loginDir + "signin_logo.png"));
		iconLabel.setOpaque(false);
		iconLabel.setBorder(new EmptyBorder(10, 15, 0, 0));
		
		JLabel titleLabel = new JLabel(ResourceLocater.getImageIcon(loginDir + "signin_garmeto.png"));
		titleLabel.setOpaque(false);
		titleLabel.setBorder(new EmptyBorder(0, 10, 30, 0));
		
		lgp.add(iconLabel);
		lgp.add(titleLabel);
		
		headerlp.add(lgp, 0);
		bannerPanel.add(headerlp, BorderLayout.CENTER);
		bannerPanel.setPreferredSize(new Dimension(260, 106));
		// After these two calls lgp sits behind bgh in the same layer; repositionComponents
		// reverses this by moving bgh back and lgp front.
		headerlp.moveToBack(bgh);
		headerlp.moveToBack(lgp);
		return bannerPanel;
	}
	
	// initialize status bar
	private JComponent initStatusBar(String text) {

		// Three parts: a 43x26 canvas on the left with the status icon, a centre canvas holding
		// the HStatusBar text, and a fixed image on the right.
		JPanel statusPanel = new JPanel(new BorderLayout());
		final HCanvas statusBarCanvas = new HCanvas(statusPanel, new BorderLayout());
		final HCanvas statusIconCanvas = new HCanvas(statusPanel, new BorderLayout());
		statusIconCanvas.setImage(ResourceLocater.getImage(FileConstant.BG_DIR + "bg_status_left.png"));
		statusIconCanvas.setPreferredSize(new Dimension(43, 26));
		statusIconCanvas.setDisplayType(3);
		JLabel rightSide = new JLabel(ResourceLocater.getImageIcon(FileConstant.BG_DIR + "bg_status_right.png"));
		statusPanel.add(statusIconCanvas, BorderLayout.WEST);
		statusPanel.add(statusBarCanvas, BorderLayout.CENTER);
		statusPanel.add(rightSide, BorderLayout.EAST); 
		statusBarCanvas.setImage(ResourceLocater.getImage(FileConstant.BG_DIR + "bg_status_center.png"));
		statusBarCanvas.setDisplayType(3);
		statusBar = new HStatusBar(text, null, 2);
		statusBar.setOpaque(false);
		statusBarCanvas.add(statusBar, BorderLayout.CENTER);
		
		EmptyBorder border = new EmptyBorder(2, 0, 2, 0);
		statusBarCanvas.setBorder(border);
		
		ImageIcon imageIcon = ResourceLocater.getImageIcon(FileConstant.ICON_DIR + "icon_status_offline.png");
		statusIcon = new JLabel(imageIcon);
		statusIcon.setOpaque(false);
		statusIconCanvas.add(statusIcon, BorderLayout.CENTER);
		statusIconCanvas.setBorder(border);
		statusBarCanvas.setBorder(border);
		return statusPanel;
	}
	
	// initialize layered pane
	private JLayeredPane initLayeredPane() {
		
		// This local shadows the field; init assigns the returned pane to the field.
		JLayeredPane layeredPane = new JLayeredPane();
		
		lp = new HLoginPanel();

		// Fixed 290x390 size at the origin; repositionComponents later centres it, and the
		// animation listener registered below drives the view swaps.
		lp.setBounds(0, 0, 290, 390);
		lp.setOpaque(false);
		lp.setAnimationListener(this.new LoginAnimationListener());
		layeredPane.add(lp, 0);

		return layeredPane;
	}

	/** always returns true */
	public boolean isResizable() {
		return true;
	}

	public Rectangle getBounds() {
		return frame.getBounds();
	}
	
	public static JFrame getFrame() {
		return frame;
	}

	public boolean isVisible() {
		return frame.isVisible();
	}
	
	public void register() {
		lp.register();
	}

	/**
	 * Centres lp in the layered pane and shifts it 17 pixels down: a 310x400 pane and a 290x390 lp
	 * give x = 155 - 145 = 10 and y = 200 - 195 + 17 = 22. The loading label follows lp, the
	 * header background fills headerlp, and a present service panel is stretched to the full pane
	 * and repositioned itself.
	 */
	public void repositionComponents() {
		Rectangle rd = layeredPane.getBounds();
		Rectangle rl = lp.getBounds();

		int wp = (int) rd.getWidth();
		int hp = (int) rd.getHeight();

		int wl = (int) rl.getWidth();
		int hl = (int) rl.getHeight();

		if (bgImg != null) {
			Rectangle imgBounds = bgImg.getBounds();
			int wi = (int) imgBounds.getWidth();
			int hi = (int) imgBounds.getHeight();

			int x = wp - wi;
			int y = (int) (rd.getHeight() - hi);

			bgImg.setBounds(x, y, wi, hi);
			layeredPane.moveToBack(bgImg);
		}

		lp.setBounds(wp / 2 - wl / 2, hp / 2 - hl / 2 + 17, wl, hl);
		
		if (lp.isVisible()) {
			layeredPane.moveToFront(lp);
			lp.revalidate();
			lp.repaint();
			
		}
		
		if (lsc != null) {
			
			lsc.setBounds(lp.getX(), lp.getY(), lp.getWidth(), lp.getHeight());
			lsc.revalidate();
			lsc.repaint();
		}
		
		bgh.setBounds(0, 0, headerlp.getWidth(), headerlp.getHeight());
		headerlp.moveToBack(bgh);
		headerlp.moveToFront(lgp);
		
		
		if (servicePanel != null) {
			
			servicePanel.setBounds(0, 0, wp, hp);
			layeredPane.moveToFront(servicePanel);
			
			servicePanel.repositionComponents();
		}
		
		frame.invalidate();
		frame.validate();
		frame.repaint();
	}

	/**
	 * Returns one int per colon-separated field, so the array length follows the file's contents.
	 * It throws NumberFormatException on a non-numeric field and IOException when the file is
	 * absent.
	 */
	public int[] restoreState () throws Exception {
		File state = new File(FileConstant.STATE_DIR + File.separator + "window.state");
		
		if (state.exists()) {
			String[] split = DataIOHandler.read(state).split(":");
			int[] temp = new int[split.length];
			
			for(int i = 0; i < split.length; i++) {
				temp[i] = Integer.parseInt(split[i]);
			}
			
			return temp;
		}
		
		throw new IOException("Error restoring previous window state.");
	}
	
	public void restoreLoginStatus() {
		if (!isRestored) {
			try {
				lp.restoreState();
				isRestored = true;
			} catch (Exception e) {
				SystemLogger.printException(e);
			}
		}
	}
	
	public void setGarmetoClient(GarmetoClient client) {
		menu.setGarmetoClient(client);
	}
	
	public static void setAlwaysOnTop(boolean b) {
		frame.setAlwaysOnTop(b);
	}
	
	public static void setAlwaysOnTopStatus(boolean b) {
		if (menu != null) {
			menu.setAlwaysOnTopStatus(b);
		}
	}
	
	public void setResizable(boolean b) {
		
	}
	
	/**
	 * The state directory and file are created when missing; if the file cannot be created, an
	 * error is logged and nothing is written. Otherwise it writes, for example, "100:50:310:565"
	 * for a frame at (100, 50) sized 310x565.
	 */
	public void saveState() throws Exception{
		
		File stateDir = new File(FileConstant.STATE_DIR);
		if (!stateDir.exists()) {
			stateDir.mkdirs();
		}

		File state = new File(stateDir.getAbsolutePath() + File.separator +
				"window.state");
		
		if (!state.exists()) {
			
			if (!state.createNewFile()) {
				SystemLogger.printError(getClass().getName(), "Unable to create window state file.");
				
				return;
			}
		}
		
		String concat = frame.getX() + ":";
		concat += frame.getY() + ":";
		concat += frame.getWidth() + ":";
		concat += frame.getHeight();
		
		DataIOHandler.write(state, concat.getBytes());

	}

	private void saveLocalState() {
		try {
			
			// If saveState throws, the auto-login state is not saved either; the exception is only
			// logged.
			this.saveState();
			lp.saveAutoLoginState();
		} catch (Exception e) {
			SystemLogger.printException(e);
		}
	}

	public void setBounds(int x, int y, int width, int height) {
		frame.setBounds(x, y, width, height);
	}

	public void setVisible(final boolean visible) {
		frame.setVisible(visible);

		// Queued on the event thread so the layout runs after the current event, once the frame is
		// showing.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {

				if (visible)
					repositionComponents();
			}
		});
	}
	
	public static void setStatusText(String status) {
		// Null status values are ignored. Text goes to the service panel only while both a session
		// and the panel exist; otherwise it goes to the status bar.
		if (SessionManager.getSID() != null && servicePanel != null &&
				status != null) {
			servicePanel.setStatusText(status);
		} else if (statusBar != null && status != null) {
			statusBar.setText(status);
			statusBar.revalidate();
		}
	}
	
	public static void setStatusIcon(ImageIcon icon) {
		if (statusIcon != null && icon != null) {
			statusIcon.setIcon(icon);
			statusBar.revalidate();
		}
	}

	public void start() {
		lp.relogin();
	}

	/**
	 * The event id selects the view: 0 shows the loading label, 2 restores the login panel, and
	 * any other id builds the service panel. actionPerformed defers the work to the event thread.
	 */
	private class LoginAnimationListener implements ActionListener {

		public void actionPerformed(ActionEvent evt) {
			final int id = evt.getID();

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					animateAction(id);
				}
			});
		}
		
		private void animateAction (int id) {
			Container cp = frame.getContentPane();
			
			/* if for signout */
			if (servicePanel != null) {
				// Runs for every event while a service panel exists. It stops the periodic
				// updates, the reminder and the suggester before the panel leaves the content
				// pane.
				HAppointmentsPanel.stopUpdate();
				HMatchedPanel.stopUpdate();
				HItemsPanel.stopUpdate();
				AppointmentReminder.stop();
				Suggester.stop();
				cp.remove(servicePanel);
				cp.invalidate();
				cp.validate();
			}
			
			if (id == 0) {
				// Re-adding logp is needed when returning from the service panel, which replaced
				// it in the centre.
				if (!cp.isAncestorOf(logp))
					cp.add(logp, BorderLayout.CENTER);

				layeredPane.remove(lp);
				
				if (lsc == null) {
					lsc = new JLabel(
						ResourceLocater.getImageIcon(loginDir + "signin_loading.gif"));
					lsc.setFont(DefaultTheme.DEFAULT_LARGE_FONT);
					lsc.setText("Signing in, Please wait");
					lsc.setHorizontalAlignment(JLabel.CENTER);
					lsc.setVerticalAlignment(JLabel.CENTER);
					lsc.setHorizontalTextPosition(JLabel.CENTER);
					lsc.setVerticalTextPosition(JLabel.BOTTOM);
					lsc.setBorder(new EmptyBorder(0, 0, 80, 10));
					lsc.setBounds(lp.getX(), lp.getY(), lp.getWidth(), lp.getHeight());
				}
				
				layeredPane.add(lsc, 0);
				layeredPane.moveToFront(lsc);
				lsc.revalidate();
				layeredPane.revalidate();

			} else if (id == 2) {
				// The loading label is dropped and lp is put back in front, returning the layered
				// pane to the sign-in form.
				if (!cp.isAncestorOf(logp))
					cp.add(logp, BorderLayout.CENTER);
				if (lsc != null) {
					layeredPane.remove(lsc);
				}
			
				layeredPane.add(lp, 0);
				layeredPane.moveToFront(lp);
				layeredPane.revalidate();
				lp.revalidate();

			} else {

				// A new service panel is built on each sign-in. Restore or display failures are
				// logged, and the panel is still shown.
				servicePanel = new HServicePanel();		
				servicePanel.setBounds(0, 0, cp.getWidth(), cp.getHeight());
				HAppointmentsPanel.startUpdate();
				HMatchedPanel.startUpdate();
				HItemsPanel.startUpdate();
				
				try {
					servicePanel.restoreState();
					servicePanel.updateDisplayInfo();
				} catch (Exception e) {
					SystemLogger.printException(e);
				}
				
				cp.remove(logp);
				
				if (!cp.isAncestorOf(servicePanel)) {
					cp.add(servicePanel, BorderLayout.CENTER);
					servicePanel.revalidate();
				}

				// The menu and HProfileWizard are pointed at the new panel's tab, profile and
				// prospect panels so they act on the current view.
				HTabPanel tb = servicePanel.getTab();

				menu.setTabPanel(tb);
				menu.setServicePanel(servicePanel);
				menu.enableLoginMenu();
				
				HProfileWizard.setMyProfile(tb.getProfilePanel());
				HProfileWizard.setMyProspect(tb.getProspectPanel());
				HProfileWizard.setServicePanel(servicePanel);
			}

			// The frame is validated first so the content pane has current sizes before
			// repositionComponents reads them.
			frame.invalidate();
			frame.validate();
			repositionComponents();
		}
	}

	@Override
	public void windowClosing(WindowEvent e) {
		// Only hides the frame; the process keeps running until exit() is called.
		frame.setVisible(false);
		
	}
}
