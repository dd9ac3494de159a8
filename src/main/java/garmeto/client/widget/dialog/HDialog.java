/*
 * Builds an undecorated Swing dialog that draws its own skinned frame inside a layered pane. The
 * pane holds three stacked children: a background panel with the title-bar and rounded-edge
 * images, a picture or gradient component, and a front layer. The front layer carries the title
 * bar, the caller's content panel and invisible resize strips. getContentPane hands callers that
 * inner panel, while init builds everything and the first visible paint sizes the children through
 * repositionComponents. One shared MoveAdapter drags the dialog from title-bar parts, and eight
 * ResizeAdapters resize it from the edges and also receive any minimum size.
 */
package garmeto.client.widget.dialog;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.Resizable;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.factory.SkinBorderFactory;
import garmeto.client.widget.panel.HCanvas;
import garmeto.util.MoveAdapter;
import garmeto.util.ResizeAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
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
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class HDialog extends JDialog implements Resizable {

  private static final long serialVersionUID = 2295242394702276645L;
  /**
   * Each frame skin image is resolved as this joined directory plus a file name.
   */
  private static final String frameDir = FileConstant.THEME_DIR + FileConstant.FRAME_THEME_DIR
      + FileConstant.FRAME_TYPE1_THEME_DIR;

  private JPanel content;
  private JLabel icon;
  private JPanel titleBar;
  /**
   * Index 0 is the maximize/restore button and index 1 the close button; FrameAction tells them
   * apart by comparing the event source to these references.
   */
  private JButton[] func;
  /**
   * The same adapter instance is attached to the icon, the title label and the button panel, so
   * dragging any of them moves the dialog.
   */
  private MoveAdapter ml;
  /**
   * The only child of the real content pane; its children are placed by explicit bounds in
   * repositionComponents rather than by a layout.
   */
  private JLayeredPane lp;
  private JPanel compPanel;
  private JPanel bgPanel;
  /**
   * Title constructors assign this before calling init, because initTitle reads it once when
   * building the label.
   */
  private String localTitle;
  private JLabel titleComp;
  private JComponent bgImg;

  /**
   * Gets one adapter per edge or corner strip, eight in all after init; setMinimumSize forwards to
   * each of them.
   */
  private Vector<ResizeAdapter> resizable;

  /**
   * The first three arrays run in parallel as normal, rollover and pressed images, so index i of
   * each belongs to button i.
   */
  private static final String[] butt = { FileConstant.BUTTON_DIR + "btn_app_max.png",
    FileConstant.BUTTON_DIR + "btn_app_close.png" };
  private static final String[] butto = { FileConstant.BUTTON_DIR + "btn_app_max_on.png",
    FileConstant.BUTTON_DIR + "btn_app_close_on.png" };
  private static final String[] buttd = { FileConstant.BUTTON_DIR + "btn_app_max_dw.png",
    FileConstant.BUTTON_DIR + "btn_app_close_dw.png" };
  /**
   * Holds the normal, rollover and pressed images of the restore state, swapped onto the maximize
   * button while the dialog is maximized.
   */
  private static final String[] buttr = { FileConstant.BUTTON_DIR + "btn_app_restore.png",
    FileConstant.BUTTON_DIR + "btn_app_restore_on.png", FileConstant.BUTTON_DIR + "btn_app_restore_dw.png" };
  /**
   * Chooses which bounds repositionComponents gives to bgImg.
   */
  private boolean isGradientBG;
  /**
   * While true, the next paint of a visible dialog lays out the layered children.
   */
  private boolean isReposition = true;
  private boolean isFirst = true;

  public HDialog() throws HeadlessException {
    super();
    init();
  }

  public HDialog(Frame owner) throws HeadlessException {
    super(owner);
    init();
  }

  public HDialog(Frame owner, boolean modal) throws HeadlessException {
    super(owner, modal);
    init();
  }

  public HDialog(Frame owner, String title) throws HeadlessException {
    super(owner, title);
    this.localTitle = title;
    init();
  }

  public HDialog(Frame owner, String title, boolean modal) throws HeadlessException {
    super(owner, title, modal);
    this.localTitle = title;
    init();
  }

  public HDialog(Frame owner, String title, boolean modal, GraphicsConfiguration gc) {
    super(owner, title, modal, gc);
    this.localTitle = title;
    init();
  }

  public HDialog(Dialog owner) throws HeadlessException {
    super(owner);
    init();
  }

  public HDialog(Dialog owner, boolean modal) throws HeadlessException {
    super(owner, modal);
    init();
  }

  public HDialog(Dialog owner, String title) throws HeadlessException {
    super(owner, title);
    this.localTitle = title;
    init();
  }

  public HDialog(Dialog owner, String title, boolean modal) throws HeadlessException {
    super(owner, title, modal);
    this.localTitle = title;
    init();
  }

  public HDialog(Dialog owner, String title, boolean modal, GraphicsConfiguration gc) throws HeadlessException {
    super(owner, title, modal, gc);
    this.localTitle = title;
    init();
  }

  protected void changeButtonSkin(JButton button, String normal, String roll, String press) {
    button.setIcon(ResourceLocater.getImageIcon(normal));
    button.setRolloverIcon(ResourceLocater.getImageIcon(roll));
    button.setPressedIcon(ResourceLocater.getImageIcon(press));
  }

  private void init() {

    setUndecorated(true);

    resizable = new Vector<ResizeAdapter>();
    lp = new JLayeredPane();
    ml = new MoveAdapter(this);

    // The real content pane must come from super, since this class overrides getContentPane to
    // return the inner panel.
    Container c = super.getContentPane();
    c.setLayout(new BorderLayout());
    c.add(lp, BorderLayout.CENTER);

    content = new JPanel();
    content.setOpaque(false);
    content.setBorder(new EmptyBorder(0, 0, 0, 0));

    bgPanel = new JPanel(new BorderLayout());
    bgPanel.setOpaque(false);
    bgPanel.setBorder(new LineBorder(DefaultTheme.BORDER_THEME, 1));
    // lp must already exist here, because initRoundBorder calls setGradientBackground, which adds
    // bgImg to lp.
    bgPanel.add(initTitlebarBackground(), BorderLayout.NORTH);

    JPanel p = initRoundBorder();

    bgPanel.add(p, BorderLayout.CENTER);
    // All children go into the default layer; the integer is only a position, and the final
    // stacking is set by the moveToFront and moveToBack calls.
    lp.add(bgPanel, 0);

    compPanel = initFunctionLayer();
    lp.add(compPanel, 0);
    // The function layer sits in front so its buttons and resize strips receive mouse input above
    // the skin images.
    lp.moveToFront(compPanel);
  }

  /**
   * Creates an empty label of the given size that resizes the dialog when dragged; pos is passed
   * unchanged to the adapter, and the caller sets the matching cursor.
   */
  private JLabel initResizable(int pos, Dimension d) {
    JLabel l = new JLabel();
    l.setPreferredSize(d);
    l.setOpaque(false);
    ResizeAdapter ra = new ResizeAdapter(this, pos);
    resizable.add(ra);
    l.addMouseMotionListener(ra);
    return l;
  }

  private JPanel initTransparentBorder() {

    JPanel panel = new JPanel(new BorderLayout());
    panel.setOpaque(false);

    JPanel pan = new JPanel(new BorderLayout());
    pan.setOpaque(false);
    // Top strips are 3 pixels thick; the bottom and side strips are 5.
    Dimension d = new Dimension(5, 5), db = new Dimension(3, 3);

    JLabel tl = initResizable(1, db);
    tl.setCursor(Cursor.getPredefinedCursor(Cursor.NW_RESIZE_CURSOR));
    pan.add(tl, BorderLayout.WEST);

    JLabel t = initResizable(2, db);
    t.setCursor(Cursor.getPredefinedCursor(Cursor.N_RESIZE_CURSOR));
    pan.add(t, BorderLayout.CENTER);

    JLabel tr = initResizable(3, db);
    tr.setCursor(Cursor.getPredefinedCursor(Cursor.NE_RESIZE_CURSOR));
    pan.add(tr, BorderLayout.EAST);

    // The top row spans the width with a corner strip at each end; the bottom row added below
    // mirrors it, and the side strips fill the height between.
    panel.add(pan, BorderLayout.NORTH);

    pan = new JPanel(new BorderLayout());
    pan.setOpaque(false);

    JLabel bl = initResizable(6, d);
    bl.setCursor(Cursor.getPredefinedCursor(Cursor.SW_RESIZE_CURSOR));
    pan.add(bl, BorderLayout.WEST);

    JLabel b = initResizable(8, d);
    b.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
    pan.add(b, BorderLayout.CENTER);

    JLabel br = initResizable(7, d);
    br.setCursor(Cursor.getPredefinedCursor(Cursor.SE_RESIZE_CURSOR));
    pan.add(br, BorderLayout.EAST);
    panel.add(pan, BorderLayout.SOUTH);

    JLabel l = initResizable(4, d);
    l.setCursor(Cursor.getPredefinedCursor(Cursor.W_RESIZE_CURSOR));
    panel.add(l, BorderLayout.WEST);

    JLabel r = initResizable(5, d);
    r.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
    panel.add(r, BorderLayout.EAST);

    return panel;
  }

  /**
   * Creates the layer holding the title bar, the content and the resize borders.
   */
  private JPanel initFunctionLayer() {

    JPanel layer = new JPanel(new BorderLayout());
    layer.setOpaque(false);
    layer.add(content, BorderLayout.CENTER);

    titleBar = initTitlebar();
    layer.add(titleBar, BorderLayout.NORTH);

    // Putting the layer in the border panel's center surrounds the title bar and content with the
    // resize strips.
    JPanel pan = initTransparentBorder();
    pan.add(layer, BorderLayout.CENTER);
    return pan;
  }

  /**
   * The preferred size is taken from the normal icon, so the button is exactly the image's size;
   * with no fill, focus paint or border, only the image shows.
   */
  public JButton initButton(String normal, String rollover, String clicked) {
    ImageIcon normalIcon = ResourceLocater.getImageIcon(normal);
    JButton b = new JButton(normalIcon);
    b.setPreferredSize(new Dimension(normalIcon.getIconWidth(), normalIcon.getIconHeight()));
    b.setContentAreaFilled(false);
    b.setOpaque(false);
    b.setBorder(new EmptyBorder(0, 0, 0, 0));
    b.setFocusPainted(false);

    ImageIcon rollOver = ResourceLocater.getImageIcon(rollover);
    b.setRolloverEnabled(true);
    b.setRolloverIcon(rollOver);

    ImageIcon pressed = ResourceLocater.getImageIcon(clicked);
    b.setPressedIcon(pressed);
    return b;
  }

  private JComponent initFrameButtons() {

    func = new JButton[butt.length];
    FrameAction action = new FrameAction(this);
    JPanel p = new JPanel(new GridLayout(1, 3));
    p.setOpaque(false);

    func[0] = initButton(butt[0], butto[0], buttd[0]);
    func[0].addActionListener(action);
    p.add(func[0]);
    func[1] = initButton(butt[1], butto[1], buttd[1]);
    func[1].addActionListener(action);
    p.add(func[1]);

    p.setBorder(new EmptyBorder(1, 5, 4, 5));
    // The panel's own gaps around the buttons also drag the dialog.
    p.addMouseMotionListener(ml);

    return p;
  }

  private JComponent initTitle(JComponent parent) {
    EmptyBorder b = new EmptyBorder(1, 5, 3, 0);
    JLabel l = new JLabel(localTitle);
    l.setOpaque(false);
    l.setBorder(b);
    l.setForeground(Color.white);
    l.setFont(DefaultTheme.DEFAULT_TITLE_FONT);

    l.addMouseMotionListener(ml);
    titleComp = l;
    return l;
  }

  private JComponent initIcon(JComponent parent) {
    EmptyBorder b = new EmptyBorder(0, 3, 4, 0);
    ImageIcon i = ResourceLocater.getImageIcon(frameDir + "type1_app_logo.png");
    icon = new JLabel(i);
    icon.setOpaque(false);
    icon.setBorder(b);
    icon.addMouseMotionListener(ml);

    return icon;
  }

  /**
   * The title label goes in the center, so it takes whatever width the icon and buttons leave.
   */
  private JPanel initTitlebar() {
    JPanel p = new JPanel(new BorderLayout());
    p.setOpaque(false);
    p.add(initIcon(p), BorderLayout.WEST);
    p.add(initFrameButtons(), BorderLayout.EAST);
    p.add(initTitle(p), BorderLayout.CENTER);
    p.setBorder(new EmptyBorder(1, 0, 1, 0));

    return p;
  }

  private JPanel initTitlebarBackground() {
    String[] files = { frameDir + "type1_app_left.png", frameDir + "type1_app_center.png",
      frameDir + "type1_app_right.png"
    };
    Dimension d = new Dimension(20, 25);

    JPanel p = new JPanel(new BorderLayout());
    p.add(SkinBorderFactory.createHorizontalBorder(files[0], files[1], files[2], d), BorderLayout.NORTH);
    p.setBorder(new EmptyBorder(1, 0, 0, 0));
    return p;
  }

  private JPanel initRoundBorder() {
    String[] top = { frameDir + "type1_top_left.png", frameDir + "type1_top.png",
      frameDir + "type1_top_right.png"
    }, bot = { frameDir + "type1_bot_left.png", frameDir
        + "type1_bot.png", frameDir + "type1_bot_right.png"
    };
    Dimension d = new Dimension(7, 6);
    JPanel p = new JPanel(new BorderLayout());
    p.setOpaque(false);

    // Upper boundary
    p.add(SkinBorderFactory.createHorizontalBorder(top[0], top[1], top[2], d), BorderLayout.NORTH);

    // Left boundary
    p.add(SkinBorderFactory.createVerticalBorder(p, frameDir + "type1_left.png", d), BorderLayout.WEST);

    // Right boundary
    p.add(SkinBorderFactory.createVerticalBorder(p, frameDir + "type1_right.png", d), BorderLayout.EAST);

    // Lower boundary
    p.add(SkinBorderFactory.createHorizontalBorder(bot[0], bot[1], bot[2], d), BorderLayout.SOUTH);
    // Installs the default bottom-right picture during init, so bgImg is never null by the time
    // repositionComponents runs.
    setGradientBackground(false);
    return p;
  }

  @Override
  public Container getContentPane() {
    // Components callers add here appear between the title bar and the resize strips, not over the
    // skin.
    return content;
  }

  /**
   * On its first call it grows the dialog by 2 pixels in each direction, then restores the saved
   * bounds on a later event-dispatch turn and revalidates, forcing a full relayout and repaint.
   */
  private void fixJDK6PaintingBug() {
    if (isFirst) {
      isFirst = false;
      Rectangle r = getBounds();
      setBounds(r.x, r.y, r.width + 2, r.height + 2);
      SwingUtilities.invokeLater(new Runnable() {

        public void run() {
          // r still holds the bounds read before the 2-pixel growth, so this puts the dialog back
          // exactly.
          HDialog.this.setBounds(r.x, r.y, r.width, r.height);
          invalidate();
          validate();
          repaint();
        }
      });
    } else {
      isFirst = true;
      isReposition = true;
    }
  }

  @Override
  public void paint(Graphics g) {
    super.paint(g);
    // Laying out only when visible makes getBounds reflect the shown window; the flag limits this
    // to one pass.
    if (isVisible() && isReposition) {
      repositionComponents();

      /** Fix JDK6 painting bug **/
      fixJDK6PaintingBug();

      // Later paints skip repositioning; the maximize button calls repositionComponents directly
      // instead.
      isReposition = false;
    }
  }

  /**
   * For a 400x500 dialog both full panels get 0,0,400,500 and the default picture gets 203,306 at
   * 192x189, leaving a 5-pixel margin at right and bottom; the gradient instead gets a full-width
   * band 109 pixels tall starting at y 30.
   */
  public void repositionComponents() {
    Rectangle r = getBounds();

    bgPanel.setBounds(0, 0, r.width, r.height);

    compPanel.setBounds(0, 0, r.width, r.height);

    if (isGradientBG) {
      bgImg.setBounds(0, 30, r.width, 109);
    } else {
      bgImg.setBounds(r.width - 197, r.height - 194, 192, 189);
    }

    // The resulting order, back to front, is bgImg, bgPanel, compPanel; bgPanel is non-opaque, so
    // the picture shows through it.
    lp.moveToBack(bgPanel);
    if (lp.isAncestorOf(bgImg)) {
      lp.moveToBack(bgImg);
    }
    lp.moveToFront(compPanel);

    invalidate();
    validate();

    repaint();
  }

  public void setGradientBackground(boolean b) {
    // Removing the old component keeps exactly one background image in the layered pane.
    if (bgImg != null) {
      lp.remove(bgImg);
    }

    JComponent c;
    // Gradient background
    if (b) {
      HCanvas hc = new HCanvas(lp);
      hc.setImage(ResourceLocater.getImage(frameDir + "type1_gradbg.png"));
      hc.setDisplayType(3);
      c = hc;
    } else {
      JLabel l = new JLabel(ResourceLocater.getImageIcon(FileConstant.BG_DIR + "bg_pict.png"));
      l.setHorizontalAlignment(SwingConstants.RIGHT);
      l.setVerticalAlignment(SwingConstants.BOTTOM);
      c = l;
    }

    // A newly made component has no size until repositionComponents sets its bounds, so switching
    // after the dialog is shown needs a repositionComponents call.
    bgImg = c;

    if (!lp.isAncestorOf(bgImg)) {
      lp.add(bgImg, 0);
    }

    lp.moveToBack(bgImg);

    isGradientBG = b;
  }

  /**
   * Replaces only the image of the title-bar icon label created in init.
   */
  public void setIcon(ImageIcon i) {
    icon.setIcon(i);
    icon.revalidate();
  }

  /**
   * This forwards only to the resize adapters; the window's own minimum size is not set.
   */
  public void setMinimumSize(Dimension d) {
    setMinimumSize(d.width, d.height);
  }

  public void setMinimumSize(int width, int height) {
    Object[] o = resizable.toArray();
    for (int i = 0; i < o.length; i++) {
      ((ResizeAdapter) o[i]).setMinimumSize(width, height);
    }
  }

  public void setTitle(String t) {
    // A null title throws NullPointerException here, before either label or window title changes.
    localTitle = t.toString();
    titleComp.setText(localTitle);
    super.setTitle(t);
  }

  private class FrameAction implements ActionListener {

    /**
     * The dialog itself, used as the source of the close events built in notifyCloseListeners.
     */
    private Window window;
    /**
     * True means the next press maximizes; each press flips it.
     */
    private boolean alt = true;
    private Dimension sd;
    private Rectangle norm;

    protected FrameAction(Window window) {
      this.window = window;
      // The screen size is read once, so maximizing uses the size current when the dialog was
      // built.
      sd = Toolkit.getDefaultToolkit().getScreenSize();
    }

    public void actionPerformed(ActionEvent e) {
      Object o = e.getSource();

      if (func[0] == o) {
        if (alt) {
          // For example a 50,50,400,500 dialog is saved here and set to 0,0 at full screen size;
          // the next press restores 50,50,400,500.
          norm = getBounds();
          setBounds(0, 0, (int) sd.getWidth(), (int) sd.getHeight());
          changeButtonSkin(func[0], buttr[0], buttr[1], buttr[2]);
        } else {
          setBounds(norm);
          changeButtonSkin(func[0], butt[0], butto[0], buttd[0]);
        }
        alt = !alt;
        repositionComponents();
      } else if (func[1] == o) {
        // Listeners get the closing event before the close operation and the closed event after
        // it, even when the operation does nothing.
        notifyCloseListeners(WindowEvent.WINDOW_CLOSING);
        int close = getDefaultCloseOperation();
        // Each branch follows the value set by setDefaultCloseOperation; any other value leaves
        // the dialog as it is.
        if (close == WindowConstants.EXIT_ON_CLOSE) {
          dispose();
          System.exit(0);
        } else if (close == WindowConstants.DISPOSE_ON_CLOSE) {
          dispose();
        } else if (close == WindowConstants.HIDE_ON_CLOSE) {
          setVisible(false);
        }
        notifyCloseListeners(WindowEvent.WINDOW_CLOSED);
      }
    }

    /**
     * Invokes the windowClosing or windowClosed event on all window listeners currently attached to this dialog.
     */
    private void notifyCloseListeners(int event) {

      WindowListener[] wls = getWindowListeners();
      if (wls != null && wls.length > 0) {
        // One event object, with the dialog as source, is shared by every listener in the loop.
        WindowEvent we = new WindowEvent(window, event);
        for (int i = 0; i < wls.length; i++) {
          if (event == WindowEvent.WINDOW_CLOSED) {
            wls[i].windowClosed(we);
          } else {
            wls[i].windowClosing(we);
          }
        }
      }
    }
  }

  /** For testing purpose only! **/
  public static void main(String[] args) {
    // A small visible parent lets the dialog be opened with an owner frame.
    JFrame parent = new JFrame("Test Parent");
    parent.setBounds(0, 0, 50, 50);
    parent.setVisible(true);

    HDialog d = new HDialog(parent);
    d.setTitle("Test Dialog");
    d.setBounds(50, 50, 400, 500);
    d.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    // This is the inner content panel, so the test button fills the area under the custom title
    // bar.
    Container cp = d.getContentPane();
    cp.setLayout(new BorderLayout());
    cp.add(new JButton("TESTING"), BorderLayout.CENTER);

    d.setVisible(true);
  }
}
