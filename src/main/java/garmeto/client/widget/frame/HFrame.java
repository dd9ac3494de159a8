package garmeto.client.widget.frame;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.Resizable;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.factory.SkinBorderFactory;
import garmeto.util.MoveAdapter;
import garmeto.util.ResizeAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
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
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * <p>
 * HFrame implements Resizable interface,so when you have some popup window etc.
 * You can prevent cross repainting by notify them to reposition.
 * </p>
 */
public class HFrame extends JFrame implements Resizable
{

   private static final long serialVersionUID = -2754179993260018586L;

   private static final String frameDir       = FileConstant.THEME_DIR + FileConstant.FRAME_THEME_DIR + FileConstant.FRAME_TYPE1_THEME_DIR;

   /** Content pane is the component container of the frame. */
   private JPanel            content;

   private ImageIcon         icon;

   private JPanel            titleBar;

   private JMenuBar          mbar;

   /** Frame function buttons. */
   private JButton[]         func;

   private MoveAdapter       ml;

   /** Container for components layers.E.g. Background layer,Components layer. */
   private JLayeredPane      lp;
   /** Top layer contains frame decoration components. */
   private JPanel            compPanel;

   private JPanel            bgPanel;
   /** Background of title bar only. */
   private JPanel            menuBgPanel;

   private static final String[] butt = {FileConstant.BUTTON_DIR + "btn_app_min.png",
         FileConstant.BUTTON_DIR + "btn_app_max.png", FileConstant.BUTTON_DIR + "btn_app_close.png"};

   private static final String[] butto = {FileConstant.BUTTON_DIR + "btn_app_min_on.png",
         FileConstant.BUTTON_DIR + "btn_app_max_on.png", FileConstant.BUTTON_DIR + "btn_app_close_on.png"};

   private static final String[] buttd = {FileConstant.BUTTON_DIR + "btn_app_min_dw.png",
         FileConstant.BUTTON_DIR + "btn_app_max_dw.png", FileConstant.BUTTON_DIR + "btn_app_close_dw.png"};

   private static final String[] buttr = {FileConstant.BUTTON_DIR + "btn_app_restore.png",
         FileConstant.BUTTON_DIR + "btn_app_restore_on.png", FileConstant.BUTTON_DIR + "btn_app_restore_dw.png"};



   /**
    * Container that hold all components added to this component listen for
    * Resizable event. All components added to layout should implement Resizable
    * to get reposition notification.<br>
    * Note: only components directly added to this container will get notified.
    * To get notifier at every detail component, you should invoke
    * {@link #recursivelyResize} to let all components detailly reposition.
    */
   private Vector<Resizable>  resizeListeners;

   /**
    * Components in this container are hidden whenever the frame is
    * repositioned.
    */
   private static Vector<Component> motionListeners;

   /** For workaroud the JDK6 drawing bug */
   private boolean isFirst    = true;

   /**
    * Construct a new frame.
    */
   public HFrame() throws HeadlessException
   {
      super();
      init();
   }

   /**
    * Create a JFrame in the specified <code>GraphicsConfiguration</code> of a
    * screen device and a blank title.
    * 
    * @param gc
    *           The <code>GraphicsConfiguration</code> that is used for this
    *           <code>Frame</code>. If <code>gc</code> is <code>null</code>, the
    *           system default <code>GraphicsConfiguration</code> is assumed.
    * @see GraphicsConfiguration
    */
   public HFrame(GraphicsConfiguration gc)
   {
      super(gc);
      init();
   }

   /**
    * Construct a new frame with a specific title.
    * 
    * @param title
    *           String
    * @throws HeadlessException
    * @see #getTitle
    */
   public HFrame(String title) throws HeadlessException
   {
      super(title);
      init();
   }

   /**
    * Create a JFrame with the specified title and the specified
    * <code>GraphicsConfiguration</code> of a screen device.
    * 
    * @param title
    *           the title to be displayed in the frame's border. A
    *           <code>null</code> value is treated as an empty string, "".
    * @param gc
    *           the <code>GraphicsConfiguration</code> that is used for this
    *           <code>Frame</code>. If <code>gc</code> is <code>null</code>, the
    *           system default <code>GraphicsConfiguration</code> is assumed.
    * @see GraphicsConfiguration
    */
   public HFrame(String title, GraphicsConfiguration gc)
   {
      super(title, gc);
      init();
   }

   public static void addMotionListener(Component l)
   {
      motionListeners.add(l);
   }

   public void addResizableListener(Resizable l)
   {
      resizeListeners.add(l);
   }

   protected void changeButtonSkin(JButton btn, String on, String rOn, String off)
   {
      btn.setIcon(ResourceLocater.getImageIcon(on));
      btn.setRolloverIcon(ResourceLocater.getImageIcon(rOn));
      btn.setPressedIcon(ResourceLocater.getImageIcon(off));
   }

   private void init()
   {
      resizeListeners = new Vector<Resizable>();
      motionListeners = new Vector<Component>();

      lp = new JLayeredPane();
      lp.setLayout(new BorderLayout());

      setUndecorated(true);

      // Make this panel listen to the frame dragging event.
      ml = new MoveAdapter(this);

      // Put the layered pane into the frame's real content pane.
      Container c = super.getContentPane();
      c.setLayout(new BorderLayout());
      c.add(lp, BorderLayout.CENTER);

      content = new JPanel();
      content.setOpaque(false);
      content.setBorder(new EmptyBorder(2, 0, 0, 0));
      icon = ResourceLocater.getImageIcon(frameDir + "type1_app_logo.png");
      setIconImage(icon.getImage());

      bgPanel = new JPanel(new BorderLayout());
      Border border = new LineBorder(DefaultTheme.BORDER_THEME, 1);
      bgPanel.setBorder(border);
      menuBgPanel = initTitlebarBackground();
      bgPanel.add(menuBgPanel, BorderLayout.NORTH);
      JPanel roundPanel = initRoundBorder();
      bgPanel.add(roundPanel, BorderLayout.CENTER);
      lp.add(bgPanel, 0);

      compPanel = initFunctionLayer();
      lp.add(compPanel, 0);
      lp.moveToFront(compPanel);
   }

   private JLabel initResizable(int dir, Dimension d)
   {
      JLabel l = new JLabel();
      l.setPreferredSize(d);
      l.setOpaque(false);
      ResizeAdapter ra = new ResizeAdapter(this, dir);
      ra.setMinimumSize(310, 565);
      l.addMouseMotionListener(ra);
      return l;
   }

   private JPanel initTransparentBorder()
   {
      JPanel p = new JPanel(new BorderLayout());
      p.setOpaque(false);

      JPanel top = new JPanel(new BorderLayout());
      top.setOpaque(false);
      final Dimension d1 = new Dimension(5, 5);
      final Dimension d2 = new Dimension(3, 3);
      JLabel labN = initResizable(1, d2);
      labN.setOpaque(false);
      labN.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
      top.add(labN, BorderLayout.WEST);

      labN = initResizable(2, d2);
      labN.setOpaque(false);
      labN.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
      top.add(labN, BorderLayout.CENTER);

      labN = initResizable(3, d2);
      labN.setOpaque(false);
      labN.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
      top.add(labN, BorderLayout.EAST);
      p.add(top, BorderLayout.NORTH);

      JPanel bottom = new JPanel(new BorderLayout());
      bottom.setOpaque(false);
      labN = initResizable(6, d1);
      labN.setOpaque(false);
      labN.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
      bottom.add(labN, BorderLayout.WEST);

      labN = initResizable(8, d1);
      labN.setOpaque(false);
      labN.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
      bottom.add(labN, BorderLayout.CENTER);

      labN = initResizable(7, d1);
      labN.setOpaque(false);
      labN.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
      bottom.add(labN, BorderLayout.EAST);
      p.add(bottom, BorderLayout.SOUTH);

      labN = initResizable(4, d1);
      labN.setOpaque(false);
      labN.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
      p.add(labN, BorderLayout.WEST);

      labN = initResizable(5, d1);
      labN.setOpaque(false);
      labN.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
      p.add(labN, BorderLayout.EAST);

      return p;
   }

   private JPanel initFunctionLayer()
   {
      JPanel p = new JPanel(new BorderLayout());
      p.setOpaque(false);

      p.add(content, BorderLayout.CENTER);

      titleBar = initTitlebar();
      p.add(titleBar, BorderLayout.NORTH);

      JPanel bot = initTransparentBorder();
      bot.add(p, BorderLayout.CENTER);

      return bot;
   }

   protected JButton initButton(String path, String rPath, String prPath)
   {
      ImageIcon icon = ResourceLocater.getImageIcon(path);
      JButton b = new JButton(icon);
      b.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));
      b.setContentAreaFilled(false);
      b.setOpaque(false);
      b.setBorder(new EmptyBorder(0, 0, 0, 0));
      b.setFocusPainted(false);

      ImageIcon rol = ResourceLocater.getImageIcon(rPath);
      b.setRolloverEnabled(true);
      b.setRolloverIcon(rol);

      icon = ResourceLocater.getImageIcon(prPath);
      b.setPressedIcon(icon);

      return b;
   }

   private JComponent initFrameButtons()
   {
      func = new JButton[butt.length];

      FrameAction action = new FrameAction(this);

      JPanel p = new JPanel(new GridLayout(1, 3, 0, 0));
      p.setOpaque(false);

      JButton b = initButton(butt[0], butto[0], buttd[0]);
      b.addActionListener(action);
      func[0] = b;
      p.add(b);

      b = initButton(butt[1], butto[1], buttd[1]);
      b.addActionListener(action);
      func[1] = b;
      p.add(b);

      b = initButton(butt[2], butto[2], buttd[2]);
      b.addActionListener(action);
      func[2] = b;
      p.add(b);

      p.setBorder(new EmptyBorder(1, 5, 6, 6));

      // Make this panel listen to the frame dragging event.
      p.addMouseMotionListener(ml);

      return p;
   }

   private JComponent initTitle(JComponent c)
   {
      EmptyBorder eb = new EmptyBorder(0, 5, 3, 0);

      JLabel b = new JLabel(getTitle());
      b.setOpaque(false);
      b.setBorder(eb);
      b.setForeground(Color.white);
      b.setFont(DefaultTheme.DEFAULT_TITLE_FONT);

      // Make this panel listen to the frame dragging event.
      b.addMouseMotionListener(ml);

      return b;
   }

   private JComponent initIcon(JComponent c)
   {
      EmptyBorder eb = new EmptyBorder(0, 3, 4, 0);

      JLabel l = new JLabel(new ImageIcon(getIconImage()));
      l.setOpaque(false);
      l.setBorder(eb);

      // Make this panel listen to the frame dragging event.
      l.addMouseMotionListener(ml);

      return l;
   }

   private JPanel initTitlebar()
   {
      JPanel p = new JPanel(new BorderLayout());
      p.setOpaque(false);

      JComponent c = initIcon(p);
      p.add(c, BorderLayout.WEST);

      c = initFrameButtons();
      p.add(c, BorderLayout.EAST);

      c = initTitle(p);
      p.add(c, BorderLayout.CENTER);

      p.setBorder(new EmptyBorder(1, 0, 1, 0));

      return p;
   }

   private JPanel initTitlebarBackground()
   {
      String[] path = {frameDir + "type1_app_left.png",
            frameDir + "type1_app_center.png", frameDir + "type1_app_right.png"};
      Dimension d = new Dimension(20, 25);
      JPanel p = new JPanel(new BorderLayout());

      JComponent menubar = SkinBorderFactory.createHorizontalBorder(path[0],
            path[1], path[2], d);
      p.add(menubar, BorderLayout.NORTH);
      p.setBorder(new EmptyBorder(1, 0, 1, 0));

      return p;
   }

   private JPanel initRoundBorder()
   {
      String[] path = {frameDir + "type1_top_left.png",
            frameDir + "type1_top.png", frameDir + "type1_top_right.png"};
      String[] pathb = {frameDir + "type1_bot_left.png",
            frameDir + "type1_bot.png", frameDir + "type1_bot_right.png"};
      Dimension d = new Dimension(7, 6);
      JPanel p = new JPanel(new BorderLayout());

      JComponent tp = SkinBorderFactory.createHorizontalBorder(path[0],
            path[1], path[2], d);
      p.add(tp, BorderLayout.NORTH);

      JComponent vl = SkinBorderFactory.createVerticalBorder(p, frameDir + "type1_left.png", d);
      p.add(vl, BorderLayout.WEST);

      JComponent vr = SkinBorderFactory.createVerticalBorder(p, frameDir + "type1_right.png", d);
      p.add(vr, BorderLayout.EAST);

      JComponent bp = SkinBorderFactory.createHorizontalBorder(pathb[0],
            pathb[1], pathb[2], d);
      p.add(bp, BorderLayout.SOUTH);

      return p;
   }

   /**
    * Returns the <code>contentPane</code> object for this frame.
    * 
    * @return the <code>contentPane</code> property
    * @see #setContentPane
    * @see RootPaneContainer#getContentPane
    */
   public Container getContentPane()
   {
      return content;
   }

   private void notifyResizeListener()
   {
      Object[] listenerList = resizeListeners.toArray();
      if (listenerList != null && listenerList.length > 0)
         for (int i = 0; i < listenerList.length; i++)
         {
            Resizable resizable = (Resizable) listenerList[i];
            resizable.repositionComponents();
         }
   }

   private void notifyMotionListener()
   {
      Object[] listenerList = motionListeners.toArray();
      if (listenerList != null && listenerList.length > 0)
         for (int i = 0; i < listenerList.length; i++)
         {
            Component c = (Component) listenerList[i];
            c.setVisible(false);
         }
   }

   /**
    * Recursivly traversal components in the JComponent and check whether the
    * components are Resizable or not. If YES, invoke its
    * <code>repositionComponents</code> to repaint itself.
    * 
    * @param cont
    *           JComponent
    */
   protected void recursivelyResize(JComponent cont)
   {
      int count = cont.getComponentCount();

      Component comp;
      for (int i = 0; i < count; i++)
      {
         comp = cont.getComponent(i);
         if (comp instanceof Resizable)
            ((Resizable) comp).repositionComponents();
         if (comp instanceof JComponent)
         {
            JComponent c = (JComponent) comp;
            if (c.getComponentCount() > 0)
               recursivelyResize(c);
         }
      }
   }

   /**
    * <p>
    * Notify all sub components added to this frame and the invoke component to
    * reposition using Resizable interface.
    * </p>
    * <p>
    * Only component directly added to this frame get notified. If you want to
    * get all notifiers tracelly, you can traval every component on the layout
    * yourself.
    * </p>
    */
   public void repositionComponents()
   {
      Rectangle r = this.getBounds();
      this.bgPanel.setBounds(0, 0, r.width, r.height);
      this.bgPanel.revalidate();

      // Relayout and repaint the frame.
      invalidate();
      validate();
      repaint();

      // to repaint other transparent components.
      notifyResizeListener();

      // Hide all registered motion listener components.
      notifyMotionListener();
   }

   // In JDK6,if we visible this panel at the first time,the panel is
   // not painted in some situation.So we set its bounds to force the panel
   // repaint
   private void fixJDK6PaintingBug()
   {
      if (isFirst)
      {
         isFirst = false;
         Rectangle r = this.getBounds();
         this.setBounds(r.x, r.y, r.width + 2, r.height + 2);
         this.setBounds(r.x, r.y, r.width, r.height);
         invalidate();
         validate();
         repaint();
      }
   }

   public void setVisible(boolean b)
   {
      super.setVisible(b);

      if (b)
      {
         repositionComponents();
         if (this.mbar != null)
         {
            Rectangle r = this.mbar.getBounds();
            JLabel pad = new JLabel();
            pad.setPreferredSize(r.getSize());
            menuBgPanel.add(pad, BorderLayout.SOUTH);
            this.menuBgPanel.revalidate();
         }
         fixJDK6PaintingBug();
      } else
      {
         isFirst = true;
      }
   }

   /**
    * @param bar
    *           JMenuBar
    * @see JFrame#getJMenuBar
    */
   public void setJMenuBar(JMenuBar bar)
   {
      this.mbar = bar;
      this.titleBar.add(mbar, BorderLayout.SOUTH);
   }

   public JMenuBar getJMenuBar()
   {
      return this.mbar;
   }

   private class FrameAction implements ActionListener
   {
      private java.awt.Window window;

      private boolean         alt = true;

      private Dimension       screenSize;

      private Rectangle       normalBounds;

      protected FrameAction(Window w)
      {
         this.window = w;
         screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      }

      public void actionPerformed(ActionEvent e)
      {
         Object source = e.getSource();
         if (func[0] == source)
         {
            // Invoking setExtendedState(int) to iconify this frame.
            setExtendedState(Frame.ICONIFIED);
         } else if (func[1] == source)
         {
            // Flip the button between maximize and restore.
            if (alt)
            {
               normalBounds = HFrame.this.getBounds();
               HFrame.this.setBounds(0, 0, (int) screenSize.getWidth(),
                     (int) screenSize.getHeight());
               changeButtonSkin(func[1], buttr[0], buttr[1], buttr[2]);
            } else
            {
               HFrame.this.setBounds(normalBounds);
               changeButtonSkin(func[1], butt[1], butto[1], buttd[1]);
            }
            alt = !alt;
            HFrame.this.repositionComponents();
         } else if (func[2] == source)
         {
            notifyCloseListeners(WindowEvent.WINDOW_CLOSING);

            int operation = getDefaultCloseOperation();
            if (operation == EXIT_ON_CLOSE)
            {
               HFrame.this.dispose();
               System.exit(0);
            } else if (operation == DISPOSE_ON_CLOSE)
            {
               HFrame.this.dispose();
            } else if (operation == HIDE_ON_CLOSE)
            {
               HFrame.this.setVisible(false);
            }
         }
      }

      private void notifyCloseListeners(int id)
      {
         WindowListener[] l = getWindowListeners();
         if (l != null && l.length > 0)
         {
            WindowEvent e = new WindowEvent(window, id);
            for (int i = 0; i < l.length; i++)
            {
               l[i].windowClosing(e);
            }
         }
      }

   }

   public static void main(String[] argv)
   {
      HFrame f = new HFrame("Test Frame");
      f.setBounds(50, 50, 400, 500);
      f.setDefaultCloseOperation(EXIT_ON_CLOSE);

      Container c = f.getContentPane();
      c.setLayout(new BorderLayout());
      c.add(new JButton("TESTING"), BorderLayout.CENTER);

      JMenuBar b = new JMenuBar();
      for (int i = 0; i < 3; i++)
      {
         b.add(new JMenu("Menu " + (i + 1)));
      }

      f.setJMenuBar(b);
      f.setVisible(true);
   }

}
