package garmeto.client.widget.frame;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.Resizable;
import garmeto.client.widget.factory.SkinBorderFactory;
import garmeto.util.ResizeAdapter;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.HeadlessException;
import java.awt.Rectangle;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * An undecorated JFrame with a skinned round border, resizable
 * edges and a layered pane holding the background and the
 * actual components.
 */
public class HWindow extends JFrame implements Resizable{
	
	/**
	 * The java.io.Serializable class ID.
	 */
	private static final long serialVersionUID = -7765339379211614492L;
	
	/** directory of the resources */
	protected static final String frameDir = FileConstant.THEME_DIR+FileConstant.FRAME_THEME_DIR+FileConstant.FRAME_TYPE2_THEME_DIR;
	
	/** the content pane which contains all the components */
	protected JPanel content;
	
	/** the layered pane where the real components will be
	 * hold.
	 */
	protected JLayeredPane lp;
	
	/**
	 * a panel which holds the content pane and the
	 * resizable borders
	 */
	protected JPanel compPanel;
	
	/** a round border which is the background of
	 * the HWindow.
	 */
	protected JPanel bgPanel;
	
	/** the resizable components of the frame */
	private Vector<ResizeAdapter> resizable;

	/** a flag that indicates if this frame is the first time it
	 * is opened.
	 */
	private boolean isFirst = true;
	
	/**
	 * Creates a new window with no title. The window will be initially 
	 * invisible.
	 * It invocates the <tt>init()</tt> method to initialize the window, 
	 * which means that the subclass of this new <tt>HWindow</tt> needs 
	 * not invoke the the <tt>init()</tt> method.
	 */
	public HWindow() throws HeadlessException {
		super();
		init();
	}
	
	/**
	 * Creates a new window with no title. The window is initially invisible.
	 * @param gc
	 * 		the GraphicsConfiguration of a screen device
	 */
	public HWindow(GraphicsConfiguration gc) {
		super(gc);
		init();
	}
	
	/**
	 * Creates a new window with the given title. The window is 
	 * initially invisible.
	 * @param title
	 * 		the new window's title. It may be null.
	 */
	public HWindow(String title) throws HeadlessException {
		super(title);
		init();
	}
	
	/**
	 * Creates a new window with the given title. The window is 
	 * initially invisible.
	 * @param title
	 * 		the new window's title. It may be null.
	 * @param gc
	 * 		the GraphicsConfiguration of a screen device.
	 */
	public HWindow(String title, GraphicsConfiguration gc) {
		super(title, gc);
		init();
	}
	
	/*
	 * Completes the initialization of this HWindow
	 */
	private void init(){
		resizable = new Vector<ResizeAdapter>();
		lp = new JLayeredPane();
		lp.setLayout(new BorderLayout());
		setUndecorated(true);
		Container cp = super.getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(lp, BorderLayout.CENTER);

		/*
		 * the actual content pane
		 */
		content = new JPanel();
		content.setOpaque(false);
		
		/*
		 * add the round border to this HWindow
		 * and move it into the bottom
		 * layer of the layered pane. 
		 */
		bgPanel = (JPanel)initRoundBorder();
		lp.add(bgPanel, 0);
		
		/*
		 * add the function layer to this HWindow
		 * and put it into the top layer
		 */
		compPanel = (JPanel)initFunctionLayer();
		lp.add(compPanel, 0);
		lp.moveToFront(compPanel);
		
		/*
		 * this will always show in the task bar.
		 */
		setIconImage(ResourceLocater.getImage(FileConstant.THEME_DIR
				+FileConstant.MISC_THEME_DIR
				+"misc_taskbar_logo.png"));
	}
	
	/*
	 * creates a transparent label that resizes the frame in the
	 * given direction when dragged
	 */
	private JLabel initResizable(int direction, Dimension d){
		JLabel resizable = new JLabel();
		resizable.setPreferredSize(d);
		resizable.setOpaque(false);
		ResizeAdapter ra = new ResizeAdapter(this, direction);
		this.resizable.add(ra);
		ra.setMinimumSize(310, 565);
		resizable.addMouseMotionListener(ra);
		return resizable;
	}
	
	/*
	 * initiate the transparent border
	 */
	private JPanel initTransparentBorder(){
		JPanel[] transparentBorder = new JPanel[3];
		JPanel transparentBorderPanel = new JPanel(new BorderLayout());
		transparentBorderPanel.setOpaque(false);
		transparentBorder[0] = new JPanel(new BorderLayout());
		transparentBorder[0].setOpaque(false);
		Dimension d = new Dimension(5, 5);
		Dimension d2 = new Dimension(3, 3);
		
		JLabel resizable = (JLabel)initResizable(1, d2);
		resizable.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
		transparentBorder[0].add(resizable, BorderLayout.WEST);
		
		resizable = (JLabel)initResizable(2, d2);
		resizable.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
		transparentBorder[0].add(resizable, BorderLayout.CENTER);
		
		resizable = (JLabel)initResizable(3, d2);
		resizable.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
		transparentBorder[0].add(resizable, BorderLayout.EAST);
		transparentBorderPanel.add(transparentBorder[0], BorderLayout.NORTH);
		
		transparentBorder[1] = new JPanel(new BorderLayout());
		transparentBorder[1].setOpaque(false);
		
		resizable = (JLabel)initResizable(6, d);
		resizable.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
		transparentBorder[1].add(resizable, BorderLayout.WEST);
		
		resizable = (JLabel)initResizable(8, d);
		resizable.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
		transparentBorder[1].add(resizable, BorderLayout.CENTER);
		
		resizable = (JLabel)initResizable(7, d);
		resizable.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
		transparentBorder[1].add(resizable, BorderLayout.EAST);
		transparentBorderPanel.add(transparentBorder[1], BorderLayout.SOUTH);
		
		
		resizable = (JLabel)initResizable(4, d);
		resizable.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
		transparentBorderPanel.add(resizable, BorderLayout.WEST);
		
		resizable = (JLabel)initResizable(5, d);
		resizable.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
		transparentBorderPanel.add(resizable, BorderLayout.EAST);
		
		return transparentBorderPanel;
	}
	
	/*
	 * initiating the function layer where actual components of this
	 * HWindow are placed
	 */
	private JPanel initFunctionLayer(){
		JPanel functionLayer = new JPanel(new BorderLayout());
		functionLayer.setOpaque(false);
		functionLayer.add(content, BorderLayout.CENTER);
		JPanel p = initTransparentBorder();
		p.add(functionLayer, BorderLayout.CENTER);
		return p;
	}
	
	/*
	 * helper method which simplifies the operation of initializing
	 * buttons.
	 * @param iconPath
	 * 		button.setIcon(icon)
	 * @param rolloverPath
	 *		button.setRolloverIcon(rolloverIcons)
	 * @param pressedPath
	 * 		button.setPressedIcon(pressedIcons)
	 */
	protected JButton initButton(String iconPath,
				String rolloverPath,
				String pressedPath){
		ImageIcon temp = ResourceLocater.getImageIcon(iconPath);
		JButton button = new JButton(temp);
		button.setPreferredSize(new Dimension(temp.getIconWidth(), temp.getIconHeight()));
		button.setContentAreaFilled(false);
		button.setOpaque(false);
		button.setBorder(new EmptyBorder(0, 0, 0, 0));
		button.setFocusPainted(false);
		temp = ResourceLocater.getImageIcon(rolloverPath);
		button.setRolloverEnabled(true);
		button.setRolloverIcon(temp);
		temp = ResourceLocater.getImageIcon(pressedPath);
		button.setPressedIcon(temp);
		return button;
	}
	
	/*
	 * initiating the round border which is a background of this
	 * HWindow
	 */
	private JPanel initRoundBorder(){
		String[] borderIcons = {
				frameDir+"type2_top_left.png",
				frameDir+"type2_top.png",
				frameDir+"type2_top_right.png"
			};
		JPanel roundBorder = new JPanel(new BorderLayout());
		Dimension d = new Dimension(6, 6);
		roundBorder.add(
				SkinBorderFactory.createHorizontalBorder
						(borderIcons[0], borderIcons[1], borderIcons[2], d), BorderLayout.NORTH);
		
		borderIcons = new String[]{
				frameDir+"type2_left.png",
				frameDir+"type2_right.png"
			};
		Dimension d2 = new Dimension(4, 6);
		roundBorder.add(SkinBorderFactory.createVerticalBorder
				(roundBorder, borderIcons[0], d2), 
				BorderLayout.WEST);
		roundBorder.add(SkinBorderFactory.createVerticalBorder
				(roundBorder, borderIcons[1], d2), 
				BorderLayout.EAST);
		
		borderIcons = new String[]{
				frameDir+"type2_bot_left.png",
				frameDir+"type2_bot.png",
				frameDir+"type2_bot_right.png"
			};
		roundBorder.add(
				SkinBorderFactory.createHorizontalBorder(
						borderIcons[0], borderIcons[1], borderIcons[2], d), 
						BorderLayout.SOUTH);
		return roundBorder;
	}
	
	/**
	 * The content panel where the componenets are added. 
	 */
	public Container getContentPane(){
		return content;
	}
	
	/**
	 * Repositions the resizable components contained in the given component
	 * and all of its descendants.
	 * @param p2 the container  
	 */
	protected void recursivelyResize(JComponent p2){
		int count = p2.getComponentCount();
		for(int i=0; i<count; i++){
			Component c = p2.getComponent(i);
			if(c instanceof Resizable){
				((Resizable)c).repositionComponents();
			}
			if(c instanceof JComponent){
				JComponent p3 = (JComponent)c;
				if(p3.getComponentCount()>0){
					recursivelyResize(p3);
				}
			}
		}
	}
	
	/**
	 * Repositioning the compoments after all of the 
	 * resizing thing has been done as smooth as 
	 * possible.
	 */
	public void repositionComponents(){
		Rectangle r = getBounds();
		bgPanel.setBounds(0, 0, r.width, r.height);
		compPanel.setBounds(0, 0, r.width, r.height);
		lp.moveToBack(bgPanel);
		lp.moveToFront(compPanel);
		invalidate();
		validate();
		repaint();
	}
	
	/**
	 * Resize the minimum size of this frame to fit the window.
	 * @param minSize
	 * 		the minimum size of this window
	 */
	public void setMinimumSize(Dimension minSize){
		setMinimumSize(minSize.width, minSize.height);
	}
	
	/**
	 * Resizing the minimum size of this window to the user 
	 * specified size.
	 * @param w
	 * 		the minimum width that this window can be shrunk
	 * @param h
	 * 		the minimum height that this window can be shrunk
	 */
	public void setMinimumSize(int w, int h){
		Object[] temp = resizable.toArray(); 
		for(int i=0; i<temp.length; i++){
			((ResizeAdapter)temp[i]).setMinimumSize(w, h);
		}
	}
	
	/**
	 * The first time the frame appears on the desktop, the
	 * components added to the content pane may not be painted
	 * properly. The frame is therefore enlarged slightly and
	 * restored to its original bounds afterwards, forcing a
	 * complete relayout and repaint.
	 */
	private void fixJDK6PaintingBug(){
		if(isFirst){//only work at the first time
			isFirst = false; 
			final Rectangle r = getBounds();
			setBounds(r.x, r.y, r.width+2, r.height+2);//temporarily enlarge the frame to force a relayout
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					setBounds(r.x, r.y, r.width, r.height);
					invalidate();
					validate();
					repaint();
				}
			});
		}
	}
	
	public void setVisible(boolean visible){
		super.setVisible(visible);
		if(visible){//this will be invoked every time the frame appears
			repositionComponents();
			fixJDK6PaintingBug();
		}else{
			isFirst = true;
		}
	}
	
	/**
	 *
	 * This HWindow does not support menus.
	 *  
	 */
	public void setJMenuBar(JMenuBar menu){
		throw new UnsupportedOperationException("HWindow does not support menus.");
	}
	
	/**
	 *
	 * This HWindow does not support menus.
	 * 
	 */
	public JMenuBar getJMenuBar(){
		throw new UnsupportedOperationException("HWindow does not support menus.");
	}
	
	public static void main(String[] args) {
		HWindow hiimw = new HWindow("Test Window");
		hiimw.setBounds(50, 50, 400, 500);
		hiimw.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		Container cp = hiimw.getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(new JButton("TESTING"), BorderLayout.CENTER);
		hiimw.setVisible(true);
	}
}
