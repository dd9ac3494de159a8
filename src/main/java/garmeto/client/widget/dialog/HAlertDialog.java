/*
 * Builds a fixed 198 by 146 pixel window on top of HWindow. Its layered pane stacks a gradient
 * canvas and a three-part title bar skin behind a title row of logo icon, title label and frame
 * buttons. The window type picks the skin: TYPE_CONTACT uses the app2 images, TYPE_ALERT the plain
 * ones, and any other value builds no title bar. The icon, title and button panel share one
 * MoveAdapter registered as a mouse motion listener. FrameAction handles the frame buttons,
 * toggling between full-screen and saved bounds, and notifies window listeners before applying the
 * default close operation; each toggle calls repositionComponents to stretch the background
 * layers.
 */
package garmeto.client.widget.dialog;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.factory.SkinBorderFactory;
import garmeto.client.widget.frame.HWindow;
import garmeto.client.widget.panel.HCanvas;
import garmeto.util.MoveAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A small fixed-size window with its own skinned title bar and frame
 * buttons.
 * 
 */
public class HAlertDialog extends HWindow {

	private static final long serialVersionUID = 8524591939963047905L;
	/**
	 * Directory of the type 1 frame skin; only the gradient background is loaded from here, while
	 * the title bar images come from frameDir.
	 */
	private static final String frame1Dir = FileConstant.THEME_DIR
			+ FileConstant.FRAME_THEME_DIR + FileConstant.FRAME_TYPE1_THEME_DIR;
	private JPanel titleBar;
	private JButton[] frameButtons;
	private JPanel titlePanel;
	private MoveAdapter moveAdapter;
	/**
	 * The gradient canvas, kept so repositionComponents can resize it.
	 */
	private JComponent bgImg;
	/**
	 * Window type for type 1
	 */
	public static final int TYPE_ALERT = 1;
	/**
	 * Window type for type 2
	 */
	public static final int TYPE_CONTACT = 2;
	// skins
	private static final String[] buttonNormal = new String[] {
			FileConstant.BUTTON_DIR + "btn_app_min.png",
			FileConstant.BUTTON_DIR + "btn_app_max.png",
			FileConstant.BUTTON_DIR + "btn_app_close.png", };
	private static final String[] buttonOn = new String[] {
			FileConstant.BUTTON_DIR + "btn_app_min_on.png",
			FileConstant.BUTTON_DIR + "btn_app_max_on.png",
			FileConstant.BUTTON_DIR + "btn_app_close_on.png", };
	private static final String[] buttonDown = new String[] {
			FileConstant.BUTTON_DIR + "btn_app_min_dw.png",
			FileConstant.BUTTON_DIR + "btn_app_max_dw.png",
			FileConstant.BUTTON_DIR + "btn_app_close_dw.png", };
	/**
	 * Restore skin in normal, rollover and pressed order, put on the maximize button while the
	 * window fills the screen.
	 */
	private static final String[] buttonRestore = new String[] {
			FileConstant.BUTTON_DIR + "btn_app_restore.png",
			FileConstant.BUTTON_DIR + "btn_app_restore_on.png",
			FileConstant.BUTTON_DIR + "btn_app_restore_dw.png", };
	private JLabel icon;
	private JLabel titleLabel;
	private JComponent butPanel;

	public HAlertDialog(int type) throws HeadlessException {
		init(type);
	}

	public HAlertDialog(GraphicsConfiguration gc, int type) {
		super(gc);
		init(type);
	}

	public HAlertDialog(String title, int type) throws HeadlessException {
		super(title);
		init(type);
	}

	public HAlertDialog(String title, GraphicsConfiguration gc, int type) {
		super(title, gc);
		init(type);
	}

	/**
	 * Adds a separator to the titlebar
	 */
	public void addTitleBarSeparator() {
		// The separator goes into the SOUTH slot of titleBar, so this needs a window built as
		// TYPE_ALERT or TYPE_CONTACT.
		String[] paths = new String[] {
				frameDir + "type2_app_sep_left.png",
				frameDir + "type2_app_sep_center.png",
				frameDir + "type2_app_sep_right.png", };
		titleBar.add(SkinBorderFactory.createHorizontalBorder(paths[0], paths[1], paths[2],
				new Dimension(2, 7)), BorderLayout.SOUTH);
	}

	/**
	 * Changes the button skin
	 * 
	 * @param button
	 *            the button
	 * @param normal
	 *            the normal state skin
	 * @param rollover
	 *            the mouse over skin
	 * @param pressed
	 *            the mouse pressed skin
	 */
	protected void changeButtonSkin(JButton button, String normal,
			String rollover, String pressed) {
		// Each state gets its own icon loaded by path; FrameAction uses this to swap the maximize
		// button between its maximize and restore looks.
		button.setIcon(ResourceLocater.getImageIcon(normal));
		button.setRolloverIcon(ResourceLocater.getImageIcon(rollover));
		button.setPressedIcon(ResourceLocater.getImageIcon(pressed));
	}

	private void init(int type) {
		// Created first because initIcon, initTitle and initFrameButtons register it while
		// building the title row.
		moveAdapter = new MoveAdapter(this);
		HCanvas canvas = new HCanvas(lp);
		canvas.setImage(ResourceLocater.getImage(frame1Dir
				+ "type1_gradbg.png"));
		canvas.setDisplayType(3);
		canvas.setSingleRow(true);
		canvas.setOpaque(false);
		bgImg = canvas;
		lp.add(bgImg, 0);
		setWindowType(type);
		// The window is not resizable, and the overridden pack sets the fixed size, so the
		// maximize toggle is the only thing that changes the size.
		this.setResizable(false);
		this.pack();
	}

	private JComponent initTitle(JComponent topPanel) {
		EmptyBorder title = new EmptyBorder(2, 5, 1, 0);
		// Starts from the title passed to the constructor; later setTitle calls update this label.
		titleLabel = new JLabel(super.getTitle());
		titleLabel.setOpaque(false);
		titleLabel.setBorder(title);
		titleLabel.setForeground(Color.white);
		titleLabel.setFont(DefaultTheme.DEFAULT_TITLE_FONT);
		titleLabel.addMouseMotionListener(moveAdapter);
		return titleLabel;
	}

	private JComponent initIcon(JComponent topPanel) {
		EmptyBorder emp = new EmptyBorder(0, 5, 2, 0);
		ImageIcon img = ResourceLocater.getImageIcon(FileConstant.THEME_DIR
				+ FileConstant.ICON_THEME_DIR + "icon_logo.png");
		icon = new JLabel(img);
		icon.setOpaque(false);
		icon.setBorder(emp);
		icon.addMouseMotionListener(moveAdapter);
		// Fixed 30 by 30 slot for the logo, whatever the image size.
		icon.setPreferredSize(new Dimension(30,30));
		return icon;
	}

	private JPanel initTitlebarBackground(int type) {
		String[] path = null;
		String[] lw = new String[] { frameDir + "type2_app_left.png",
				frameDir + "type2_app_center.png",
				frameDir + "type2_app_right.png", };
		String[] blue = new String[] { frameDir + "type2_app2_left.png",
				frameDir + "type2_app2_center.png",
				frameDir + "type2_app2_right.png", };
		if (type == TYPE_CONTACT) {
			path = blue;
		} else {
			path = lw;
		}
		Dimension dim = new Dimension(20, 34);
		JPanel bg = new JPanel(new BorderLayout());
		bg.add(SkinBorderFactory.createHorizontalBorder(path[0], path[1], path[2], dim), BorderLayout.NORTH);
		bg.setBorder(new EmptyBorder(1, 2, 1, 2));
		// Initial bounds only; repositionComponents stretches this panel to the window width at a
		// height of 36.
		bg.setBounds(0, 0, 95, 36);
		bg.setOpaque(false);
		return bg;
	}

	private JPanel initTitlebar() {
		JPanel bg = new JPanel(new BorderLayout());
		bg.setOpaque(false);
		JComponent icon = initIcon(bg);
		bg.add(icon, BorderLayout.WEST);
		butPanel = initFrameButtons();
		bg.add(butPanel, BorderLayout.EAST);
		JComponent title = initTitle(bg);
		// Only the 28-pixel height matters here, because getWidth is 0 before layout and the
		// CENTER slot stretches the width anyway.
		title.setPreferredSize(new Dimension(title.getWidth(), 28));
		bg.add(title, BorderLayout.CENTER);
		bg.setBorder(new EmptyBorder(3, 5, 0, 5));
		return bg;
	}

	private JComponent initFrameButtons() {
		frameButtons = new JButton[buttonNormal.length];
		FrameAction frameAction = new FrameAction(this);
		JPanel buttonpane = new JPanel(new GridLayout(1, 3));
		buttonpane.setOpaque(false);
		// The minimize button is built and wired to FrameAction but never added to the panel, so
		// only maximize and close appear.
		frameButtons[0] = initButton(buttonNormal[0], buttonOn[0], buttonDown[0]);
		frameButtons[0].addActionListener(frameAction);
		frameButtons[1] = initButton(buttonNormal[1], buttonOn[1], buttonDown[1]);
		frameButtons[1].addActionListener(frameAction);
		buttonpane.add(frameButtons[1]);
		frameButtons[2] = initButton(buttonNormal[2], buttonOn[2], buttonDown[2]);
		frameButtons[2].addActionListener(frameAction);
		buttonpane.add(frameButtons[2]);
		buttonpane.setBorder(new EmptyBorder(2, 5, 3, 5));
		buttonpane.addMouseMotionListener(moveAdapter);
		return buttonpane;
	}

	/**
	 * Removes the maximize button
	 */
	public void removeMaximizeButton() {
		// The ancestor check makes repeated calls harmless; frameButtons[1] still exists
		// afterwards, so setMaximizeEnabled keeps working on it.
		if (butPanel.isAncestorOf(frameButtons[1])) {
			butPanel.remove(frameButtons[1]);
		}
	}

	public void repositionComponents() {
		Rectangle r = this.getBounds();
		// The title skin spans the full width at 36 pixels. The gradient sits 4 pixels in from
		// each side and starts at 34, overlapping the title skin by 2. A width of 198, for
		// example, gives a 190 by 109 gradient at (4, 34).
		titlePanel.setBounds(0, 0, r.width, 36);
		bgImg.setBounds(4, 34, r.width - 8, 109);
		// Moving the title skin back first and the gradient second leaves the gradient furthest
		// back, with the title skin just in front of it.
		lp.moveToBack(titlePanel);
		lp.moveToBack(bgImg);
		titlePanel.revalidate();
		titlePanel.repaint();
		bgImg.revalidate();
		bgImg.repaint();
		super.repositionComponents();
	}

	public void pack() {
		// Gives 198 by 146 at the origin, whatever the content's preferred size.
		this.setBounds(0, 0, 192 + 6, 143 + 3);
	}

	/**
	 * Enables/disables the maximize button
	 * 
	 * @param enable
	 *            true to enable, false otherwise
	 */
	public void setMaximizeEnabled(boolean enable) {
		frameButtons[1].setEnabled(enable);
	}

	/**
	 * Sets the icon.
	 * 
	 * @param img
	 *            the desired icon image
	 */
	public void setIcon(ImageIcon img) {
		// Updates both the window's own icon image and the logo label in the title row.
		this.setIconImage(img.getImage());
		this.icon.setIcon(img);
		this.icon.revalidate();
	}

	public void setTitle(String title) {
		super.setTitle(title);
		// titleLabel is null until the title bar has been built, and stays null for other window
		// types, so the guard lets the title be set at any time.
		if (titleLabel != null) {
			titleLabel.setText(title);
		}
	}

	/**
	 * Sets the window type
	 * 
	 * @param type
	 *            the desired type
	 */
	private void setWindowType(int type) {
		// Other values leave titleBar and titlePanel unset, so the methods that use them need one
		// of these two types.
		if (type == TYPE_ALERT || type == TYPE_CONTACT) {
			titleBar = initTitlebar();
			compPanel.add(titleBar, BorderLayout.NORTH);
			titlePanel = initTitlebarBackground(type);
			lp.add(titlePanel, 0);
		}
	}

	private class FrameAction implements ActionListener {
		private Window window;
		/**
		 * True means the next maximize press fills the screen; false means it restores the saved
		 * bounds.
		 */
		private boolean alt = true;
		private Dimension screenSize;
		private Rectangle normalBounds;

		protected FrameAction(Window window) {
			this.window = window;
			// The screen size is read once, when initFrameButtons creates the action.
			screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			Object obj = e.getSource();
			if (frameButtons[0] == obj) {
				// minimize
				HAlertDialog.this.setExtendedState(JFrame.ICONIFIED);
			} else if (frameButtons[1] == obj) {
				// maximize
				if (alt) {
					// Saves the current bounds for restoring, then fills the screen from the
					// origin. A 198 by 146 window at (100, 100), for example, grows to the full
					// screen at (0, 0) and returns to its old place on the next press.
					normalBounds = HAlertDialog.this.getBounds();
					HAlertDialog.this.setBounds(0, 0, (int)screenSize.getWidth(), (int) screenSize.getHeight());
					changeButtonSkin(frameButtons[1],
							buttonRestore[0], buttonRestore[1],
							buttonRestore[2]);
				} else {
					HAlertDialog.this.setBounds(normalBounds);
					changeButtonSkin(frameButtons[1],
							buttonNormal[1], buttonOn[1], buttonDown[1]);
				}
				alt = !alt;
				// The background layers were given explicit bounds, so this call resizes them to
				// the new window width.
				repositionComponents();
			} else if (frameButtons[2] == obj) {
				// close
				notifyCloseListeners(WindowEvent.WINDOW_CLOSING);
				// After listeners are told, the default close operation decides what happens: exit
				// disposes and ends the JVM with status 0, dispose and hide act on this window
				// only, and do-nothing leaves it open.
				int closeop = getDefaultCloseOperation();
				if (closeop == JFrame.EXIT_ON_CLOSE) {
					HAlertDialog.this.dispose();
					System.exit(0);
				} else if (closeop == JFrame.DISPOSE_ON_CLOSE) {
					HAlertDialog.this.dispose();
				} else if (closeop == JFrame.HIDE_ON_CLOSE) {
					HAlertDialog.this.setVisible(false);
				}
				// do nothing here on DO_NOTHING_ON_CLOSE
			}
		}
		
		private void notifyCloseListeners(int id) {
			// Calls windowClosing directly on each registered listener, with an event whose source
			// is the window passed to the constructor; nothing is sent when no listeners are
			// registered.
			WindowListener[] list = HAlertDialog.this.getWindowListeners();
			if (list != null && list.length > 0) {
				WindowEvent e = new WindowEvent(window, id);
				for (int i = 0;i < list.length;i++) {
					list[i].windowClosing(e);
				}
			}
		}
	}
	
	/**
	 * Demo entry point that opens a contact-type window whose close button ends the program.
	 */
	public static void main(String[] args) {
		HAlertDialog frm = new HAlertDialog("Test Window", TYPE_CONTACT);
		frm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frm.setVisible(true);
	}
}
