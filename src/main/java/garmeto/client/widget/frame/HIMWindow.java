package garmeto.client.widget.frame;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.factory.SkinBorderFactory;
import garmeto.util.MoveAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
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
import javax.swing.JFrame;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * An <tt>HWindow</tt> with a skinned title bar holding the window icon,
 * the title and the minimize, maximize and close buttons. The title bar
 * can be dragged to move the window.
 */
public class HIMWindow extends HWindow {
	
	/**
	 * The java.io.Serializable class ID.
	 */
	private static final long serialVersionUID = 8524591939963047905L;

	/** the iconLabel of this window */
	private JLabel icon;
	
	/** the title bar of this window */
	private JPanel titleBar;
	
	/** the title label of the title bar */
	private JLabel title;
	
	/** the minimize, maximize and close button of the frame */
	private JButton[] frameButtons;
	
	/** the background panel of the title bar */
	private JPanel titlePanel;
	
	/** MoveAdapter used to ensure the this frame is moveable */
	private MoveAdapter moveAdapter;
	
	/** the icons of which the title bar consists */
	private static final String[] minMaxCloseIcons ={
		FileConstant.BUTTON_DIR+"btn_app_min.png",
		FileConstant.BUTTON_DIR+"btn_app_max.png",
		FileConstant.BUTTON_DIR+"btn_app_close.png"};
	
	/** icons that will be displayed when mouse point through */
	private static final String[] rolloverIcons = {
		FileConstant.BUTTON_DIR+"btn_app_min_on.png",
		FileConstant.BUTTON_DIR+"btn_app_max_on.png",
		FileConstant.BUTTON_DIR+"btn_app_close_on.png"};
	
	/** icons that will be displayed when mose point down*/
	private static final String[] pressedIcons = {
		FileConstant.BUTTON_DIR+"btn_app_min_dw.png",
		FileConstant.BUTTON_DIR+"btn_app_max_dw.png",
		FileConstant.BUTTON_DIR+"btn_app_close_dw.png"};
	
	/** restore icon resources */
	private static final String[] restoreIcons = {
		FileConstant.BUTTON_DIR+"btn_app_restore.png",
		FileConstant.BUTTON_DIR+"btn_app_restore_on.png",
		FileConstant.BUTTON_DIR+"btn_app_restore_dw.png"};
	

	public HIMWindow() throws HeadlessException {
		super();
		init();
	}
	public HIMWindow(GraphicsConfiguration gc) {
		super(gc);
		init();
	}
	public HIMWindow(String title) throws HeadlessException {
		super(title);
		init();
	}
	public HIMWindow(String title, GraphicsConfiguration gc) {
		super(title, gc);
		init();
	}
	
	/**
	 * Add the title bar separator to the HIMWindow.
	 */
	public void addTitleBarSeparator() {
		String[] borderIcons = {
				frameDir+"type2_app_sep_left.png",
				frameDir+"type2_app_sep_center.png",
				frameDir+"type2_app_sep_right.png"
		};
		titleBar.add(
				SkinBorderFactory.createHorizontalBorder
					(borderIcons[0], borderIcons[1], borderIcons[2], new Dimension(2, 7)),
				BorderLayout.SOUTH);
	}
	
	/**
	 * Change the button skin.
	 * @param button
	 * 		the button whose skin will be changed
	 * @param iconPath
	 * 		the normal button skin
	 * @param rolloverPath
	 * 		the skin displayed then the mouse point through
	 * @param pressedPath
	 * 		the skin displayed when the mouse press on the
	 * 		button to be changed 
	 */
	protected void changeButtonSkin(JButton button, 
									String iconPath,
									String rolloverPath,
									String pressedPath){
		button.setIcon(ResourceLocater.getImageIcon(iconPath));
		button.setRolloverIcon(ResourceLocater.getImageIcon(rolloverPath));
		button.setPressedIcon(ResourceLocater.getImageIcon(pressedPath));
	}
	
	/*
	 * complete the initialization of this Frame
	 */
	private void init(){
		moveAdapter = new MoveAdapter(this);
		setIconImage(ResourceLocater.getImageIcon(FileConstant.ICON_DIR+"icon_logo.png").getImage());
		titleBar = (JPanel)initTitlebar();
		compPanel.add(titleBar, BorderLayout.NORTH);
		titlePanel = (JPanel)initTitlebarBackground();
		lp.add(titlePanel, 0);
	}
	
	/*
	 * initial the frame title
	 */
	private JComponent initTitle(JComponent parent){
		EmptyBorder eb = new EmptyBorder(5, 5, 3, 0);
		title = new JLabel(getTitle());
		title.setOpaque(false);
		title.setBorder(eb);
		title.setForeground(Color.white);
		title.setFont(DefaultTheme.DEFAULT_TITLE_FONT);
		title.addMouseMotionListener(moveAdapter);
		return title;
	}
	
	/*
	 * initial the frame icon 
	 */
	private JComponent initIcon(JComponent parent){
		EmptyBorder eb = new EmptyBorder(2, 5, 3, 0);
		icon = new JLabel(new ImageIcon(getIconImage()));
		icon.setOpaque(false);
		icon.setBorder(eb);
		icon.addMouseMotionListener(moveAdapter);
		icon.setPreferredSize(new Dimension(30, 30));
		return icon;
	}
	
	
	/*
	 * initial the title bar background skin
	 */
	private JPanel initTitlebarBackground(){
		String[] borderIcons = {
				frameDir+"type2_app_left.png",
				frameDir+"type2_app_center.png",
				frameDir+"type2_app_right.png"
			};
		Dimension d = new Dimension(20, 34);
		JPanel titlePanel = new JPanel(new BorderLayout());
		titlePanel.add(
				SkinBorderFactory.createHorizontalBorder
				(borderIcons[0], borderIcons[1], borderIcons[2], d), BorderLayout.NORTH);
		titlePanel.setBorder(new EmptyBorder(1, 2, 1, 2));
		titlePanel.setBounds(0, 0, 95, 40);
		titlePanel.setOpaque(false);
		return titlePanel;
	}
	
	/*
	 * initializing the title bar where the icon and the 
	 * title, buttons are on
	 */
	private JPanel initTitlebar(){
		JPanel titleBar = new JPanel(new BorderLayout());
		titleBar.setOpaque(false);
		
		titleBar.add(initIcon(titleBar), BorderLayout.WEST);
		titleBar.add(initFrameButtons(), BorderLayout.EAST);
		titleBar.add(initTitle(titleBar), BorderLayout.CENTER);
		
		titleBar.setBorder(new EmptyBorder(3, 5, 1, 5));
		return titleBar;
	}
	
	/*
	 * initial the buttons of this frame
	 */
	private JComponent initFrameButtons(){
		frameButtons = new JButton[minMaxCloseIcons.length];
		FrameAction frameAct = new FrameAction(this);
		JPanel p2 = new JPanel(new GridLayout(1, 3));
		p2.setOpaque(false);
		frameButtons[0] = initButton(minMaxCloseIcons[0],
				rolloverIcons[0],
				pressedIcons[0]);
		frameButtons[0].addActionListener(frameAct);
		p2.add(frameButtons[0]);
		
		frameButtons[1] = initButton(minMaxCloseIcons[1],
				rolloverIcons[1],
				pressedIcons[1]);
		frameButtons[1].addActionListener(frameAct);
		p2.add(frameButtons[1]);
		
		frameButtons[2] = initButton(minMaxCloseIcons[2],
				rolloverIcons[2],
				pressedIcons[2]);
		frameButtons[2].addActionListener(frameAct);
		p2.add(frameButtons[2]);
		p2.setBorder(new EmptyBorder(5, 5, 5, 5));
		p2.addMouseMotionListener(moveAdapter);
		return p2;
	}
	
	/**
	 * Compoments where the frames background skins are
	 * placed will be repositioned to fit the whole 
	 * layered pane.
	 */
	public void repositionComponents() {
		Rectangle r = getBounds();
		titlePanel.setBounds(0, 0, r.width, 40);
		super.repositionComponents();
	}
	
	/**
	 * Set the window's icon to be a new one.
	 * @param newIcon
	 * 		the new icon
	 */
	public void setIcon(ImageIcon newIcon){
		icon.setIcon(newIcon);
		icon.revalidate();
	}
	
	/**
	 * Set the title of this window, in the title bar too.
	 * @param newTitle
	 * 		the new title
	 */
	public void setTitle(String newTitle){
		super.setTitle(newTitle);
		title.setText(newTitle);
	}
	
	/**
	 * Set the icon image of this frame.
	 * @param newIconImage
	 * 		the new icon image of this window
	 */
	public void setIconImage(ImageIcon newIconImage){
		setIconImage(newIconImage.getImage());
	}
	
	/*
	 * handles the minimize, maximize/restore and close buttons
	 * of the title bar
	 */
	private class FrameAction implements ActionListener {
		
		private Window window;
		private boolean alt = true;
		private Dimension sd;
		private Rectangle norm;
		
		protected FrameAction(Window window){
			this.window = window;
			sd = Toolkit.getDefaultToolkit().getScreenSize();
		}
		
		public void actionPerformed(ActionEvent e) {
			Object o = e.getSource();
			if(frameButtons[0] == o) {
				setExtendedState(JFrame.ICONIFIED);
			} else if(frameButtons[1] == o) {
				if(alt){
					norm = window.getBounds();
					window.setBounds(
							0, 0, 
							(int)sd.getWidth(), 
							(int)sd.getHeight());
					changeButtonSkin(frameButtons[1], 
							restoreIcons[0],
							restoreIcons[1],
							restoreIcons[2]);
				}else{
					window.setBounds(norm);
					changeButtonSkin(frameButtons[1], 
							minMaxCloseIcons[1], 
							rolloverIcons[1], 
							pressedIcons[1]);
				}
				alt = !alt;
				repositionComponents();
			} else if (frameButtons[2] == o) {
				notifyCloseListeners(WindowEvent.WINDOW_CLOSING);
				int dco = getDefaultCloseOperation();
				if(dco == JFrame.EXIT_ON_CLOSE){
					dispose();
					System.exit(0);
				}else if(dco == JFrame.DISPOSE_ON_CLOSE){
					dispose();
				}else if(dco == JFrame.HIDE_ON_CLOSE){
					setVisible(false);
				}
			}
		}
		
		/**
		 * This method can notify all the window listeners of this frame
		 * about the closing event through invoking each listener's 
		 * <tt>windowClosing</tt> method.
		 * @param eventType
		 * 		the type of the window event 
		 */
		private void notifyCloseListeners(int eventType){
			WindowListener[] wls = HIMWindow.this.getWindowListeners();
			if(wls != null && wls.length >0){
				WindowEvent e = new WindowEvent(window, eventType);
				for(int i=0; i<wls.length; i++){
					wls[i].windowClosing(e);
				}
			}
		}
	}
	
	public static void main(String[] args) {
		HIMWindow hiimw = new HIMWindow("Test Window");
		hiimw.setBounds(50, 50, 400, 500);
		hiimw.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Container cp = hiimw.getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(new JButton("TESTING"), BorderLayout.CENTER);
		hiimw.setVisible(true);
	}
}
