package garmeto.client.widget.factory;

import garmeto.ResourceLocater;
import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.client.ClientFrame;
import garmeto.client.GarmetoClient;
import garmeto.client.IMFrame;
import garmeto.client.widget.HIconSelector;
import garmeto.util.BrowserLauncher;

import java.awt.CheckboxMenuItem;
import java.awt.Image;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

/**
 * Utility class for creating system tray menu. This factory will create a popup menu for the
 * system tray icon. Provide regular operations including open main window, change online status,
 * toggle topmost, open the website and exit app.
 */
public class SystemTrayFactory 
{
    /** Tray icon menu items. */
    public static final String[] MENU_ITEM = {
        "Open Garmeto", "#", "My Status", "Always on Top", "#",
        "Go to chatapp.example", "#", "Exit" };
    
    /** Always on top state file. */
    public static final String ON_TOP_STATE_FILE = FileConstant.STATE_DIR + File.separator + "ontop.state";
    
    /** Tray icon image list - related to <code>HIconSelector</code>. */
    public static final String[] TRAY_ICON_NAME = {
        "misc_taskbar_status_online.png", "misc_taskbar_status_away.png", "misc_taskbar_status_busy.png",
        "misc_taskbar_status_dnd.png", "misc_taskbar_status_privacy.png", "misc_taskbar_status_offline.png" };
    
    private static IMFrame im;
    private static int hint;
    
    /**
     * Create the system tray icon menu.
     * @param main The main frame that handle tray icon behaviors.
     * @return The Popup menu for the tray icon.
     */
    public PopupMenu createPopupMenu(ClientFrame main)
    {
        PopupMenu trayMenu = new PopupMenu("System Tray Menu");
        MenuAction eachOpsAction = new MenuAction(main);
        Menu statusMenu = null;
        
        File f = new File(ON_TOP_STATE_FILE);
        
        for (int i = 0; i < MENU_ITEM.length; i++)
        {
            if (i == 2)
            {
                statusMenu = new Menu(MENU_ITEM[i]);
                statusMenu.setEnabled(false); // Will be updated after login.
                trayMenu.add(statusMenu);
            }
            else if (i == 3)
            {
                CheckboxMenuItem onTop = new CheckboxMenuItem(MENU_ITEM[i]);
                if (f.exists()) // dose the state file exists?
                    onTop.setState(true);
                else
                    onTop.setState(false);
                
                onTop.addItemListener(new OnTopAction());
                trayMenu.add(onTop);
            }
            else if (MENU_ITEM[i].compareTo("#") == 0)
                trayMenu.addSeparator();
            else
            {
                MenuItem item = new MenuItem(MENU_ITEM[i]);
                item.addActionListener(eachOpsAction);
                trayMenu.add(item);
            }
        }
        
        MyStatusAction statusAction = new MyStatusAction();
        // Replicate the each status item to sub-menu.
        for (int i = 0; i < ClientConstant.MY_STATUS_MENU.length; i++)
        {
            MenuItem statusItem = new MenuItem(ClientConstant.MY_STATUS_MENU[i]);
            statusItem.addActionListener(statusAction);
            statusMenu.add(statusItem);
        }
        
        return trayMenu;
    }
    
    /**
     * Create the tray icon.
     * @param main The main frame that handle tray icon behaviors.
     * @return The tray icon.
     */
    public TrayIcon createTrayIcon(ClientFrame main)
    {
        Image img = ResourceLocater.getImage(FileConstant.MISC_DIR + "misc_taskbar_status_connect.png");
        TrayIcon icon = new TrayIcon(img, "Connecting...", createPopupMenu(main));
        icon.addActionListener(new TrayIconAction(main));
        return icon;
    }
    
    /**
     * Get the system tray status icon for the specified status from the image.
     * @param status The name of the display online status. For valid values, see
     *               <code>garmeto.client.widget.HIconSelector</code> ONLINE_STATE.
     * @return The regular <code>Image</code> object or <code>null</code> if not able to locate.
     */
    public static Image getTrayStatusIcon(String status)
    {
        if ((status != null) && (status.length() > 0))
        {
            for (int i = 0; i < HIconSelector.ONLINE_STATE.length; i++)
                if (HIconSelector.ONLINE_STATE[i].compareTo(status) == 0)
                    return ResourceLocater.getImage(FileConstant.MISC_DIR + TRAY_ICON_NAME[i]);
        }
        
        return null;
    }

    /**
     * Get the system tray hint (message received hint or re-open state).
     * @return Hint code.
     */
    public static int getHint()
    {
        return hint;
    }

    /**
     * Set the system tray hint by indicate message received or re-open frame.
     * @param hint The hint code.
     */
    public static void setHint(int hint)
    {
        SystemTrayFactory.hint = hint;
    }

    /**
     * Mark the tray icon with indication that a new message has arrived.
     * @param in The instance of the <code>IMFrame</code> object. If the single parameter is
     *           <code>null</code> then switch back to the status icon.
     */
    public static void setIMFrame(IMFrame in)
    {
        if (in == null)
        {
            hint = 0;
            GarmetoClient.setStatusIcon(HIconSelector.getCurrentState());
        }
        else
            hint = 6;
        
        im = in;
    }

    /**
     * Tray icon menu event handler.
     */
    private class MenuAction implements ActionListener
    {
        private BrowserLauncher browserLauncher;
        private ClientFrame main;
        
        protected MenuAction(ClientFrame main)
        {
            browserLauncher = new BrowserLauncher();
            this.main = main;
        }
        
        public void actionPerformed(ActionEvent e)
        {
            Object o = e.getSource();
            String action = ((MenuItem)o).getLabel();
            
            // Execute tray menu action according to tray icon menu item.
            if (MENU_ITEM[0].compareTo(action) == 0)
            {
                if (!main.isVisible())
                    main.setVisible(true);
            }
            else if (MENU_ITEM[5].compareTo(action) == 0)
            {
                browserLauncher.setURL("http://www.chatapp.example");
                browserLauncher.actionPerformed(e);
            }
            else if (MENU_ITEM[7].compareTo(action) == 0)
                main.exit();
        }
    }
    
    /**
     * Tray icon menu behaviours for "My Status".
     */
    private class MyStatusAction implements ActionListener 
    {
        public void actionPerformed(ActionEvent e) 
        {
            Object o = e.getSource();
            String status = ((MenuItem)o).getLabel();
            
            HIconSelector.updateOnlineStatus(status);
        }
    }
    
    /**
     * Controlling the tray icon behavior when message received and indicated the frame to top.
     */
    private class TrayIconAction implements ActionListener
    {
        private ClientFrame main;
        
        /**
         * TrayIconAction.
         * @param c <code>ClientFrame</code> 
         */
        protected TrayIconAction(ClientFrame c)
        {
            main = c;
        }
        
        public void actionPerformed(ActionEvent e)
        {
            if (hint == 6)
            {
                // Switch back to default or previous status icon.
                if (im != null)
                    im.setWindowVisible();
                setIMFrame(null);
            }
            else
            {
                if (!main.isVisible())
                    main.setVisible(true);
            }
        }
    }
    
    /**
     * Topmost action will alter the topmost mode of the specific components.
     */
    private class OnTopAction implements ItemListener
    {
        private File stateFile;

        protected OnTopAction()
        {
            stateFile = new File(ON_TOP_STATE_FILE);
        }

        public void itemStateChanged(ItemEvent e)
        {
            CheckboxMenuItem onTop = (CheckboxMenuItem)e.getSource();
            
            if (onTop.getState())
            {
                try
                {
                    stateFile.getParentFile().mkdirs(); // create parent dir
                    stateFile.createNewFile(); // create state file for top most
                    ClientFrame.setAlwaysOnTop(true);
                    ClientFrame.setAlwaysOnTopStatus(true);
                }
                catch (IOException ex)
                {}
            }
            else
            {
                stateFile.delete();
                ClientFrame.setAlwaysOnTop(false);
                ClientFrame.setAlwaysOnTopStatus(false);
            }
        }

    }

}
