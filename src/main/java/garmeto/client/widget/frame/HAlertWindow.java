package garmeto.client.widget.frame;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.factory.SkinBorderFactory;
import garmeto.util.MoveAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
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

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Alert windows popup for specific purpose such as new contact or alert window.
 */
public class HAlertWindow extends HWindow
{    
    /** Serialization version id. */
    private static final long serialVersionUID = 8524591939963047905L;
    
    /** Popup alert image theme. */
    private static final String alertDir = FileConstant.THEME_DIR + FileConstant.ALERT_THEME_DIR;
    
    /** Popup alert type 1 - alert window. */
    public static final int TYPE_ALERT = 1;
    
    /** Popup alert type 2 - contact window. */
    public static final int TYPE_CONTACT = 2;
    
    /** Popup alert type 3 - item window. */
    public static final int TYPE_ITEM = 3;
    
    /** Background display image. */
    private JLabel bgImg;
    
    /** Title and control panel of the frame. */
    private JPanel titleBar;
    
    /** Mouse adaptor for moving the form. */
    private MoveAdapter moveAdapter;
    
    /** Title panel for image background. */
    private JPanel titlePanel;
    
    /** Frame title handlers. */
    private JButton[] func; 
    
    /** Frame icon. */
    private JLabel icon;
    
    /** Button representation in normal state. */
    private static final String[] buttons = { FileConstant.BUTTON_DIR + "btn_app_min.png",
                                              FileConstant.BUTTON_DIR + "btn_app_max.png",
                                              FileConstant.BUTTON_DIR + "btn_app_close.png" };
    
    /** Button representation at hover state (mouse over). */
    private static final String[] buttonsOn = { FileConstant.BUTTON_DIR + "btn_app_min_on.png",
                                                FileConstant.BUTTON_DIR + "btn_app_max_on.png",
                                                FileConstant.BUTTON_DIR + "btn_app_close_on.png" };
    
    /** Button representation in press down state. */
    private static final String[] buttonsDown = { FileConstant.BUTTON_DIR + "btn_app_min_dw.png",
                                                  FileConstant.BUTTON_DIR + "btn_app_max_dw.png",
                                                  FileConstant.BUTTON_DIR + "btn_app_close_dw.png" }; 
    
    /** Button representation in restored state. */
    private static final String[] restoreButtons = { FileConstant.BUTTON_DIR + "btn_app_restore.png",
                                                     FileConstant.BUTTON_DIR + "btn_app_restore_on.png",
                                                     FileConstant.BUTTON_DIR + "btn_app_restore_dw.png" };
    
    /**
     * Construct new un-initialized alert window.
     * @param type Window type: TYPE_ALERT, TYPE_CONTACT or TYPE_ITEM.
     */
    public HAlertWindow(int type) throws HeadlessException
    {
        super();
        init(type);
    }

    /**
     * Construct new un-initialized alert window with graphic configuration.
     * @param gc The <code>GraphicsConfiguration</code> that is used to construct the new FrameWindow.
     * @param type Window type: TYPE_ALERT, TYPE_CONTACT or TYPE_ITEM.
     */
    public HAlertWindow(GraphicsConfiguration gc, int type)
    {
        super(gc);
        init(type);
    }

    /**
     * Construct a new un-initialized frame window.
     * @param title Title of the frame window displayed at frame title.
     * @param type Window type: TYPE_ALERT, TYPE_CONTACT or TYPE_ITEM.
     */
    public HAlertWindow(String title, int type) throws HeadlessException
    {
        super(title);
        init(type);
    }

    /**
     * Construct a new un-initialized frame window.
     * @param title Title of the frame window displayed at frame title.
     * @param gc The <code>GraphicsConfiguration</code> that is used to construct the new FrameWindow.
     * @param type Window type: TYPE_ALERT, TYPE_CONTACT or TYPE_ITEM.
     */
    public HAlertWindow(String title, GraphicsConfiguration gc, int type)
    {
        super(title, gc);
        init(type);
    }

    /**
     * Create skin effect to specific button.
     * @param button The <code>JButton</code> component.
     * @param icon The image path for button initial state.
     * @param rIcon The image path for mouse roll over.
     * @param pIcon The image path for mouse press down.
     */
    protected void changeButtonSkin(JButton button, String icon, String rIcon, String pIcon) {
        button.setIcon(ResourceLocater.getImageIcon(icon));
        button.setRolloverIcon(ResourceLocater.getImageIcon(rIcon));
        button.setPressedIcon(ResourceLocater.getImageIcon(pIcon));
    }

    /**
     * Set up the alert window with pre-defined GUI setup.
     * @param type Window type: TYPE_ALERT, TYPE_CONTACT or TYPE_ITEM.
     */
    private void init(int type)
    {
        moveAdapter = new MoveAdapter(this);
        
        // Background image placed at the bottom right corner.
        bgImg = new JLabel(ResourceLocater.getImageIcon(alertDir + "alert_bg.jpg"));
        
        lp.add(bgImg, 0);
        
        // Initialize border type, title bar panel and the menu.
        setWindowType(type);
        
        //Just create the screen so it does not allow to resize.
        setResizable(false);
        
        pack();
    }

    /**
     * Initialize the title labels.
     * @param compPanel The title bar panel.
     */
    private JComponent initTitle(JComponent compPanel)
    {
        EmptyBorder titleBord = new EmptyBorder(2, 5, 3, 0);
        JLabel titleLabel = new JLabel(getTitle());
        titleLabel.setOpaque(false);
        titleLabel.setBorder(titleBord);
        titleLabel.setForeground(Color.white);
        titleLabel.setFont(DefaultTheme.DEFAULT_TITLE_FONT);
        titleLabel.addMouseMotionListener(moveAdapter);
        
        return titleLabel;
    }
    
    /**
     * Initialize the frame icon.
     * @param compPanel The title bar panel.
     */
    private JComponent initIcon(JComponent compPanel) 
    {
        EmptyBorder b = new EmptyBorder(5, 5, 5, 0);
        ImageIcon icon_logo = ResourceLocater.getImageIcon(FileConstant.THEME_DIR +
                FileConstant.ICON_THEME_DIR + "icon_logo.png");
        
        icon = new JLabel(icon_logo);
        icon.setPreferredSize(new Dimension(26, 26));        
        icon.setVerticalAlignment(JLabel.CENTER);
        icon.setOpaque(false);
        icon.setBorder(b);
        icon.addMouseMotionListener(moveAdapter);
        
        return icon;
    }
    
    /**
     * Initialize the initial title panel.
     * @param titleType Which type of title bar to be created.<code>TYPE_ALERT</code>,
     *                  <code>TYPE_CONTACT</code> or <code>TYPE_ITEM</code>.
     */
    private JPanel initTitlebarBackground(int titleType)
    {
        String[] type1 = new String[] { frameDir + "type2_app_left.png", frameDir + "type2_app_center.png", 
                                        frameDir + "type2_app_right.png" };
        String[] type2 = new String[] { frameDir + "type2_app2_left.png", frameDir + "type2_app2_center.png", 
                                        frameDir + "type2_app2_right.png" };
        String[] type3 = new String[] { frameDir + "type2_app3_left.png", frameDir + "type2_app3_center.png", 
                                        frameDir + "type2_app3_right.png" };
        
        String[] bkgrndSkin = null;
        
        if (titleType == TYPE_CONTACT)
            bkgrndSkin = type2;
        else if (titleType == TYPE_ITEM) 
            bkgrndSkin = type3;
        else
            bkgrndSkin = type1;
        
        Dimension dim = new Dimension(20, 34);
        
        JPanel paperBg = new JPanel(new BorderLayout());
        paperBg.add(SkinBorderFactory.createHorizontalBorder(bkgrndSkin[0], bkgrndSkin[1], bkgrndSkin[2], dim), BorderLayout.NORTH);
        paperBg.setBorder(new EmptyBorder(1, 2, 1, 2));
        paperBg.setBounds(0, 0, 95, 36);
        paperBg.setOpaque(false);
        
        return paperBg;
    }
    
    /**
     * Initialize the title panel for each type of alert window.
     */
    private JPanel initTitlebar() 
    {
        JPanel titlePanel = new JPanel(new BorderLayout());
        titlePanel.setOpaque(false);
        titlePanel.add(initIcon(titlePanel), BorderLayout.WEST);
        titlePanel.add(initFrameButtons(), BorderLayout.EAST);    
        titlePanel.add(initTitle(titlePanel), BorderLayout.CENTER);
        
        titlePanel.setBorder(new EmptyBorder(5, 5, 0, 5));
        
        return titlePanel;
    }
    
    /**
     * Initialize the frame buttons (minimize, maximize and close); only close is shown.
     */
    private JComponent initFrameButtons()
    {
        func = new JButton[buttons.length];
        FrameAction titleAction = new FrameAction(this);
        
        JPanel btnPanel = new JPanel(new GridLayout(1, 3));
        btnPanel.setOpaque(false);
        
        func[0] = initButton(buttons[0], buttonsOn[0], buttonsDown[0]);
        func[0].addActionListener(titleAction);
        
        func[1] = initButton(buttons[1], buttonsOn[1], buttonsDown[1]);
        func[1].addActionListener(titleAction);

        func[2] = initButton(buttons[2], buttonsOn[2], buttonsDown[2]);
        func[2].addActionListener(titleAction);
        
        btnPanel.add(func[2]);        
        btnPanel.setBorder(new EmptyBorder(5, 5, 5, 5));        
        btnPanel.addMouseMotionListener(moveAdapter);
        
        return btnPanel;
    }
    
    /**
     * Re-position all the components and labeling in the glass pane.
     */
    public void repositionComponents()
    {
        Rectangle bounds = getBounds();
        int width = bounds.width;
            
        titlePanel.setBounds(0, 0, width, 36);
        bgImg.setBounds(width - 194, bounds.height - 113, 190,109);
        
        lp.moveToBack(titlePanel);
        lp.moveToBack(bgImg);
        titlePanel.revalidate();
        bgImg.revalidate();
        
        super.repositionComponents();
    }
    
    /**
     * The default size of a pop up window is 198x146.
     */
    public void pack()
    { setBounds(0, 0, 198, 146); }

    /**
     * Set the frame icon set to alert window.
     * @param newIcon <code>ImageIcon</code> to be displayed.
     */
    public void setIcon(ImageIcon newIcon) 
    {
        setIconImage(newIcon.getImage());
        icon.setIcon(newIcon);
        icon.revalidate();
    }
    
    /**
     * Set the window type from predefined set.
     * @param type One of the TYPE constants.
     */
    private void setWindowType(int type)
    {
        if (type == TYPE_ALERT || type == TYPE_CONTACT || type == TYPE_ITEM)
        {
            titleBar = initTitlebar();
            compPanel.add(titleBar, BorderLayout.NORTH);
            titlePanel = initTitlebarBackground(type);
            lp.add(titlePanel, 0);
        }
    }
    
    /**
     * Action commands for titlebar buttons.
     */
    private class FrameAction implements ActionListener 
    {
        private Window window;
        
        private Dimension screenSize;
        private Rectangle normalBounds;
        private boolean restored;
        
        protected FrameAction(Window window)
        {
            restored = true;
            
            this.window = window;
            screenSize = Toolkit.getDefaultToolkit().getScreenSize(); 
        }
        
        public void actionPerformed(ActionEvent e)
        {
            Object o = e.getSource();
            
            if (func[0] == o)
                setExtendedState(Frame.ICONIFIED);
            else if (func[1] == o)
            {
                if (restored == true)
                {
                    normalBounds = HAlertWindow.this.getBounds();
                    HAlertWindow.this.setBounds(0, 0, (int)screenSize.getWidth(), (int)screenSize.getHeight());
                    changeButtonSkin(func[1], restoreButtons[0], restoreButtons[1], restoreButtons[2]);    
                }
                else
                {
                    HAlertWindow.this.setBounds(normalBounds); // revert back to the original bounds.
                    changeButtonSkin(func[1], buttons[1], buttonsOn[1], buttonsDown[1]);
                }
                
                restored = restored ? false : true; // toggle
                repositionComponents();
            }
            else if (func[2] == o)
            {
                notifyCloseListeners(WindowEvent.WINDOW_CLOSING);
                
                // Determine whether to do system exit or just close the window.
                int defClose = HAlertWindow.this.getDefaultCloseOperation();
                
                if (defClose == JFrame.EXIT_ON_CLOSE)
                {
                    // Dispose the window and exit the program.
                    HAlertWindow.this.dispose();
                    System.exit(0);
                }
                else if (defClose == JFrame.DISPOSE_ON_CLOSE)
                    HAlertWindow.this.dispose();
                else if (defClose == JFrame.HIDE_ON_CLOSE)
                    HAlertWindow.this.setVisible(false);
            }
        }
        
        /**
         * Calls windowClosing of each registered window listener directly with a WindowEvent.
         * @param id Typically this will be <code>WindowEvent.WINDOW_CLOSING</code>.
         */
        private void notifyCloseListeners(int id)
        {
            WindowListener[] window_listeners = HAlertWindow.this.getWindowListeners();
            
            if ((window_listeners != null) && (window_listeners.length > 0))
            {
                WindowEvent e = new WindowEvent(window, id); // Dispatch a notification
                
                for (int i = 0; i < window_listeners.length; i++)
                    window_listeners[i].windowClosing(e);
            }
        } 
    }
    
    /**
     * Unit testing form.
     * @param args Specific command line parameters.
     */
    public static void main(String[] args)
    {
        HAlertWindow frame = new HAlertWindow("Test Window", TYPE_CONTACT); 
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setVisible(true);
    }
}
