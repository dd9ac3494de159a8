/*
 * Builds the client's top menu bar and runs its menu commands. Only the four top-level menus are
 * created at construction; each menu's items are built from the ClientConstant string arrays the
 * first time that menu is opened. Login-dependent items are switched on and off by fixed item
 * positions, so the menus must already be built before those positions mean anything. Toggle items
 * show their state with two shared icons. Their setting is kept across runs by whether a marker
 * file under the state directory exists.
 */
package garmeto.client.widget;

import garmeto.ResourceLocater;
import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.client.ClientFrame;
import garmeto.client.ClientSecurityManager;
import garmeto.client.DataBrowsingManager;
import garmeto.client.GarmetoClient;
import garmeto.client.IMFrame;
import garmeto.client.SessionManager;
import garmeto.client.widget.dialog.HAlertDialog;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.dialog.HPreferenceDialog;
import garmeto.client.widget.dialog.HProfileWizard;
import garmeto.client.widget.dialog.HQuickTourWizard;
import garmeto.client.widget.dialog.HRegistrationEditorDialog;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.client.widget.panel.HServicePanel;
import garmeto.client.widget.panel.HTabPanel;
import garmeto.util.BrowserLauncher;
import garmeto.util.FileOperation;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.io.File;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.border.EmptyBorder;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class HMenuBar extends JMenuBar{
    private static final long serialVersionUID = 3147794210387299160L;
    
    /**
     * Window listener that File -> Exit uses to close the application; until setWindowAdapter is
     * called, Exit does nothing.
     */
    private WindowAdapter wa;
    
    /**
     * Leading characters of a menu string that buildMenu reads: "#" adds a separator, "%" adds a
     * check item, and "@" adds a nested submenu. buildMenu strips the prefix before the text is
     * shown.
     */
    public static final String MENU_BAR = "#", 
    	   					   MENU_CHECK_BOX = "%", 
    	   					   MENU_NESTED_ITEM = "@";
    
    /**
     * Shared icons that mark a check item off or on. switchCheckStatus compares them by identity,
     * so items must be given these exact instances.
     */
    public static final ImageIcon off = ResourceLocater.getImageIcon(new StringBuilder().append(FileConstant.BUTTON_DIR).append("btn_checkbox2.gif").toString()), 
    							   on = ResourceLocater.getImageIcon(new StringBuilder().append(FileConstant.BUTTON_DIR).append("btn_checkbox2_on.gif").toString());
    
    /**
     * Preferences dialog, created once in the constructor and shared with HTabPanel; File ->
     * Privacy and File -> Preferences initialise it on first use.
     */
    private HPreferenceDialog pref;
    
    private HLoginPanel lp;
    
    /**
     * The start-page marker means the option is off: when the file exists, the item starts with
     * the off icon, and turning the item on deletes the file.
     */
    private static final String startState = new StringBuilder().append(FileConstant.STATE_DIR).append(File.separator).append("start.state").toString();
    /**
     * The always-on-top marker means the option is on: when the file exists, the item starts
     * checked and the frame starts on top.
     */
    private static final String ontopState = new StringBuilder().append(FileConstant.STATE_DIR).append(File.separator).append("ontop.state").toString();
    /**
     * The memory-indicator marker, like the start-page one, means the option is off when the file
     * exists.
     */
    private static final String memoryState = new StringBuilder().append(FileConstant.STATE_DIR).append(File.separator).append("memory.state").toString();
    
    /**
     * A single launcher serves every browser-opening item; each handler sets its URL just before
     * calling actionPerformed, so the URL must always be set first.
     */
    private BrowserLauncher blr = new BrowserLauncher();
    
    private HTabPanel tabs;
    
    private HServicePanel service;
    
    private GarmetoClient lbar;
    
    /**
     * Sets up the bar, the preferences dialog and the initial always-on-top state; items inside
     * each menu are not built here.
     */
    public HMenuBar(){
        this.setBorderPainted(false);
        this.setOpaque(false);
        initMainMenu();
        // A fixed preferred size of 290 by 16 pixels keeps the bar compact in the frame.
        this.setPreferredSize(new Dimension(290, 16));
        
        pref = new HPreferenceDialog();
        pref.setLocationRelativeToParent();
        pref.setSize(490, 530);
        pref.setMinimumSize(490, 530);
        
        // HTabPanel gets the same dialog instance this bar uses, so both act on one set of
        // preferences.
        HTabPanel.setPreferenceDialog(pref);
        
        // Applies the saved always-on-top setting to the frame at startup; initToolsMenu later
        // reads the same file to set the matching check icon.
        if(new File(ontopState).exists()){
            ClientFrame.setAlwaysOnTop(true);
        }else{
            ClientFrame.setAlwaysOnTop(false);
        }
    }
    
    private void buildMenu(JMenu menu, String menuString, ActionListener listener){
        JMenuItem jmi;
        if(menuString.startsWith(MENU_CHECK_BOX)){//Check for menu
            jmi = new JMenuItem(menuString.substring(1));
            jmi.setIcon(off);//Set all as check off to start with
            if(listener != null)
            	jmi.addActionListener(listener);
            menu.add(jmi);
        }else if(menuString.startsWith(MENU_NESTED_ITEM)){//Check for nested menu
            menu.add(new JMenu(menuString.substring(1)));
        }else if(menuString.startsWith(MENU_BAR)){//Check for a separator
            menu.addSeparator();
        }else{
            jmi = new JMenuItem(menuString);
            if(listener != null){
            	jmi.addActionListener(listener);
            }
            menu.add(jmi);
        }
    }
    
    /**
     * Puts the menus in the logged-out state: status submenu, Privacy, Sign out and the account
     * tools are disabled, Clear cache is enabled, and the whole Actions menu is greyed. The null
     * checks cover positions where getItem returns null, such as separators. A menu not yet opened
     * gets the same state again from its lazy loader, which checks SessionManager.getSID.
     */
    public void disableLoginMenu(){
    	JMenu menu = this.getMenu(0);//File menu
    	JMenu menu1 = (JMenu) menu.getItem(0);//File -> My status
    	JMenuItem jmi;
    	if(menu1 != null)
    		menu1.setEnabled(false);
    	
    	// Clear cache is offered only while logged out; enableLoginMenu reverses this.
    	jmi = menu.getItem(2);//File -> Clear cache
    	if(jmi != null)
    		jmi.setEnabled(true);
    	
    	jmi = menu.getItem(4);//File -> Privacy
    	if(jmi != null)
    		jmi.setEnabled(false);
    	
    	jmi = menu.getItem(7);//File -> Sign out
    	if(jmi != null)
    		jmi.setEnabled(false);
    	
    	// The preferences dialog also hides its login-only options while logged out.
    	pref.disableLoginOptions();
    	
    	menu = this.getMenu(1);//Tools menu
    	
    	jmi = menu.getItem(4);//Tools -> Photo gallery
    	if(jmi != null)
    		jmi.setEnabled(false);
    	
    	jmi = menu.getItem(6);//Tools -> Update profile
    	if(jmi != null)
    		jmi.setEnabled(false);
    	
    	jmi = menu.getItem(10);//Tools -> Edit registration
    	if(jmi != null)
    		jmi.setEnabled(false);
    	
    	jmi = menu.getItem(11);//Tools -> Terminate account
    	if(jmi != null)
    		jmi.setEnabled(false);
    	
    	// The Actions menu is disabled as a whole, so its lazily built items never need separate
    	// handling.
    	menu = this.getMenu(2);//Actions menu
    	menu.setEnabled(false);
    	
    	// lbar is set only through setGarmetoClient; before that call, the main application is not
    	// told about the change.
    	if(lbar != null)
    		lbar.setEnabledStatus(false);
    }
    
    /**
     * Mirror of disableLoginMenu for the logged-in state, touching the same item positions with
     * the opposite enabled flags. Any change to item order in ClientConstant must be applied to
     * both methods and to the lazy loaders.
     */
    public void enableLoginMenu(){
    	JMenu menu = this.getMenu(0);//File menu
    	JMenu menu1 = (JMenu) menu.getItem(0);//File -> My status
    	JMenuItem jmi;
    	if(menu1 != null)
    		menu1.setEnabled(true);
    	
    	jmi = menu.getItem(2);//File -> Clear cache
    	if(jmi != null)
    		jmi.setEnabled(false);
    	
    	jmi = menu.getItem(4);//File -> Privacy
    	if(jmi != null)
    		jmi.setEnabled(true);
    	
    	jmi = menu.getItem(7);//File -> Sign out
    	if(jmi != null)
    		jmi.setEnabled(true);
    	
    	menu = this.getMenu(1);//Tools menu
    	
    	jmi = menu.getItem(4);//Tools -> Photo gallery
    	if(jmi != null)
    		jmi.setEnabled(true);
    	
    	jmi = menu.getItem(6);//Tools -> Update profile
    	if(jmi != null)
    		jmi.setEnabled(true);
    	
    	jmi = menu.getItem(10);//Tools -> Edit registration
    	if(jmi != null)
    		jmi.setEnabled(true);
    	
    	jmi = menu.getItem(11);//Tools -> Terminate account
    	if(jmi != null)
    		jmi.setEnabled(true);
    	
    	menu = this.getMenu(2);//Actions menu
    	menu.setEnabled(true);
    	
    	if(lbar != null)
    		lbar.setEnabledStatus(true);
    }
    
    /**
     * Adds one empty top-level menu per MAIN_MENU entry and shares one MenuLoader among them, so
     * per-menu load flags live in a single place.
     */
    private void initMainMenu(){
    	MenuLoader ml = new MenuLoader();
    	JMenu menu;
    	for(int i = 0, len = ClientConstant.MAIN_MENU.length; i < len; i++){
            menu = new JMenu(ClientConstant.MAIN_MENU[i]);
            menu.addMenuListener(ml);
            this.add(menu);
            // The third top-level menu (Actions) starts disabled because no session exists yet;
            // enableLoginMenu enables it after login.
            if(i == 2){
            	menu.setEnabled(false);
            }
        }
    }
    
    /**
     * Fills a top-level menu the first time it is selected. The menu is matched by its action
     * command, which for a JMenu defaults to its label text, against the MAIN_MENU strings.
     */
    private class MenuLoader implements MenuListener{
        private boolean[] isLoaded = {false, false, false, false, false, false, false};
        public void menuCanceled(MenuEvent e){}
        public void menuDeselected(MenuEvent e){}
        public void menuSelected(MenuEvent e){
            JMenu menu = (JMenu) e.getSource();
            String menuLabel = menu.getActionCommand();
            if(ClientConstant.MAIN_MENU[0].compareTo(menuLabel) == 0){//File menu
                if(!isLoaded[0]){
                    initFileMenu();
                    isLoaded[0] = true;//Set to true to prevent repeated menu loading
                    // Revalidating lets the popup lay out the items that were just added before it
                    // is shown.
                    menu.revalidate();
                }
            }else if(ClientConstant.MAIN_MENU[1].compareTo(menuLabel) == 0){//Tools menu
            	if(!isLoaded[1]){
            		initToolsMenu();
            		isLoaded[1] = true;//Set to true to prevent repeated menu loading
        			menu.revalidate();
            	}
            }else if(ClientConstant.MAIN_MENU[2].compareTo(menuLabel) == 0){
            	if(!isLoaded[2]){
            		initActionsMenu();
            		isLoaded[2] = true;//Set to true to prevent repeated menu loading
            		menu.revalidate();
                }
            }else if(ClientConstant.MAIN_MENU[3].compareTo(menuLabel) == 0){
            	if(!isLoaded[3]){
                	initHelpMenu();
                	isLoaded[3] = true;//Set to true to prevent repeated menu loading
                	menu.revalidate();
                }
            }
        }
    }
    
    /**
     * Builds the File menu and its My status submenu, then sets the start-page icon and the
     * login-dependent enabled states. The current session decides these states, because
     * disableLoginMenu or enableLoginMenu may have run before the items existed.
     */
    private void initFileMenu(){
    	JMenu menu = this.getMenu(0);//File menu
    	FileAction fileAction = new FileAction();
        for(int i = 0, len = ClientConstant.FILE_MENU.length; i < len; i++){
            buildMenu(menu, ClientConstant.FILE_MENU[i], fileAction);
        }
        
        // Initialize 'My status'
        JMenu menu1 = (JMenu) menu.getItem(0);//File -> My Status
        // Position 0 of FILE_MENU must be an "@" entry, or the cast above fails; its submenu items
        // all report to one MyStatusAction.
        MyStatusAction action = new MyStatusAction();
        for(int i = 0, len = ClientConstant.MY_STATUS_MENU.length; i < len; i++){
            buildMenu(menu1, ClientConstant.MY_STATUS_MENU[i], action);
        }
        
        // A start-page marker file means the option was turned off, so it gets the off icon.
        JMenuItem jmi = menu.getItem(1);//File -> Start page
        if(new File(startState).exists()){
            jmi.setIcon(off);
        }else{
            jmi.setIcon(on);
        }
        
        // Disable logged in operations
        if(SessionManager.getSID() == null){ //Not yet login
            menu1.setEnabled(false);
            jmi = menu.getItem(2);//File -> Clear cache
            jmi.setEnabled(true);
            
            jmi = menu.getItem(4);//File -> Privacy
            jmi.setEnabled(false);
            
            jmi = menu.getItem(7);//File -> Sign out
            jmi.setEnabled(false);
            
            
        }else{
        	jmi = menu.getItem(2);//File -> Clear cache
            jmi.setEnabled(false);
        }
    }
    
    /**
     * Builds the Tools menu, sets the two toggle icons from their marker files, and disables the
     * account items when no session exists.
     */
    private void initToolsMenu(){
    	JMenu menu = this.getMenu(1);//Tools menu
    	ToolsAction action = new ToolsAction();
    	for(int i = 0, len = ClientConstant.TOOLS_MENU.length; i < len; i++){
    		buildMenu(menu, ClientConstant.TOOLS_MENU[i], action);
        }

    	// Reads the always-on-top marker directly: an existing file means checked.
    	JMenuItem jmi = menu.getItem(0);//Tools -> Always on top
        if(new File(ontopState).exists()){
            jmi.setIcon(on);
        }else{
            jmi.setIcon(off);
        }
        
        // The memory-indicator marker is inverted: an existing file means the indicator is hidden,
        // so the item is unchecked.
        jmi = menu.getItem(2);//Tools -> Show memory indicator
        if(new File(memoryState).exists()){
            jmi.setIcon(off);
        }else{
        	jmi.setIcon(on);
        }
        
        // Disable logged in operations
        if(SessionManager.getSID() == null){ //Not yet login
            jmi = menu.getItem(4);//Tools -> Photo gallery
            if(jmi != null)
            	jmi.setEnabled(false);
            
            jmi = menu.getItem(6);//Tools -> Update profile
            if(jmi != null)
            	jmi.setEnabled(false);
            
            jmi = menu.getItem(10);//Tools -> Edit registration
            if(jmi != null)
            	jmi.setEnabled(false);
            
            jmi = menu.getItem(11);//Tools -> Terminate account
            if(jmi != null)
            	jmi.setEnabled(false);
        }
    }
    
    /**
     * Builds the Actions menu and fills its two submenus. Positions 0 and 6 of ACTIONS_MENU must
     * be "@" entries; SwitchPanelAction and CheckUpdateAction look up the same two positions.
     */
    private void initActionsMenu(){
    	JMenu menu = this.getMenu(2);//Actions menu
    	ActionsAction action = new ActionsAction();
    	for(int i = 0, len = ClientConstant.ACTIONS_MENU.length; i < len; i++){
    		buildMenu(menu, ClientConstant.ACTIONS_MENU[i], action);
        }
    	
    	// Initialize 'Go to'
        JMenu menu1 = (JMenu) menu.getItem(0);//Actions -> Go to
        // Each Go to item selects the tab whose index equals the item's position in this submenu.
        SwitchPanelAction switchListener = new SwitchPanelAction();
        for(int i = 0, len = ClientConstant.GO_TO_MENU.length; i < len; i++){
            buildMenu(menu1, ClientConstant.GO_TO_MENU[i], switchListener);
        }
        
        // Initialize 'Check for'
        JMenu menu2 = (JMenu) menu.getItem(6);//Actions -> Check for
        CheckUpdateAction updateListener = new CheckUpdateAction();
        for(int i = 0, len = ClientConstant.CHECK_FOR_MENU.length; i < len; i++){
            buildMenu(menu2, ClientConstant.CHECK_FOR_MENU[i], updateListener);
        }
    }
    
    /**
     * Builds the Help menu; all items share one HelpAction, which tells them apart by their text.
     */
    private void initHelpMenu(){
    	JMenu menu = this.getMenu(3);//Help menu
    	HelpAction helpAction = new HelpAction();
    	for(int i = 0, len = ClientConstant.HELP_MENU.length; i < len; i++){
    		buildMenu(menu, ClientConstant.HELP_MENU[i], helpAction);
        }
    }
    
    /**
     * Sets the always-on-top status in the menu
     * @param status the always-on-top status. If <code>true</code>, 
     * sets the menu to be on, else off;
     */
    public void setAlwaysOnTopStatus(boolean status){
    	// Only the icon changes here; the ontop marker file and the frame itself are left as they
    	// are.
    	JMenuItem jmi = this.getMenu(1).getItem(0); //Tools -> Always on top
    	if(jmi != null){
    		if(status){
        		jmi.setIcon(on);
        	}else{
        		jmi.setIcon(off);
        	}
    	}
    }
    
    /**
     * Sets the link to the main application
     * @param lbar a reference to the main application
     */
    public void setGarmetoClient(GarmetoClient lbar){
    	this.lbar = lbar;
    }
    
    /**
     * Sets the link to the login panel
     * @param lp a reference to the login panel
     */
    public void setLoginPanel(HLoginPanel lp){
    	this.lp = lp;
    }
    
    /**
     * Sets the link to the tab panel
     * @param tabs a reference to the tab panel
     */
    public void setTabPanel(HTabPanel tabs){
    	this.tabs = tabs;
    }
    
    /**
     * Sets the link to the service panel
     * @param service a reference to the service panel
     */
    public void setServicePanel(HServicePanel service){
    	this.service = service;
    }
    
    /**
     * Stores the window listener that File -> Exit calls.
     */
    public void setWindowAdapter(WindowAdapter wa){
        this.wa = wa;
    }
    
    /**
     * Flips a check item between the shared icons and returns the new state. An item showing off
     * becomes on and returns true. Any other icon, including none, becomes off and returns false.
     */
    public static boolean switchCheckStatus(JMenuItem jmi){
    	boolean isOn;
    	if(jmi.getIcon() == off){
			jmi.setIcon(on);
			isOn = true;
		}else{
			jmi.setIcon(off);
			isOn = false;
		}
    	return isOn;
    }
    
    /**
     * Dispatches File menu clicks by comparing the item's text with FILE_MENU entries.
     */
    private class FileAction implements ActionListener{
        public void actionPerformed(ActionEvent ae){
            JMenuItem jmi = (JMenuItem) ae.getSource();
            String actionCommand = jmi.getActionCommand();
            // endsWith is used because the constant keeps its "%" prefix while the item text does
            // not; for example, "%Start page" ends with "Start page".
            if(ClientConstant.FILE_MENU[1].endsWith(actionCommand)){// File -> Start page
                setStartPage(jmi);
            }else if(ClientConstant.FILE_MENU[2].compareTo(actionCommand) == 0){ // File -> Clear cache
            	clearCache();
            }else if(ClientConstant.FILE_MENU[4].compareTo(actionCommand) == 0){ // File -> Privacy
            	// The dialog is initialised only once, the first time Privacy or Preferences is
            	// chosen.
            	if(!pref.isInit()){
            		pref.init();
            	}
            	pref.showPrivacy();
            }else if(ClientConstant.FILE_MENU[5].compareTo(actionCommand) == 0){ // File -> Preferences
            	if(!HMenuBar.this.pref.isInit()){
            		HMenuBar.this.pref.init();
            	}
            	// The dialog's login options are disabled again before each display while logged
            	// out.
            	if(SessionManager.getSID() == null){
            		HMenuBar.this.pref.disableLoginOptions();
            	}
            	HMenuBar.this.pref.showGeneral();
            }else if(ClientConstant.FILE_MENU[7].compareTo(actionCommand) == 0){ // File -> Sign out
            	HMenuBar.this.lp.logout();
            }else if(ClientConstant.FILE_MENU[ClientConstant.FILE_MENU.length-1].compareTo(actionCommand) == 0){// File -> Exit
                if(wa != null){
                    // The null event is passed because this listener is called directly rather
                    // than by the window system.
                    wa.windowClosing(null);
                }
            }
        }
        
        /**
         * After a confirmation result of 0, a logged-out user's saved login details and cache are
         * cleared at once. With a session, only a cache.clear marker under HOME_DIR is created,
         * and the dialog text tells the user the removal is for later. A marker that already
         * exists is left as is.
         */
        private void clearCache(){
        	int choice = HOptionDialog.showConfirmationDialog(null, "Nimbly - Clear Cache", 
        			"<html>Clearing the cache will only remove all the local information<br>pertaining to Nimbly on this computer but not on the server.<br>The server will provide you with the option to restore any<br>available backup information upon your next sign in.<br><br><center><b>Do you really want to proceed?</b></center></html>", 
        			0);
        	if(choice == 0){
        		if(SessionManager.getSID() == null){
        			HMenuBar.this.lp.clearLoginDetails();
            		FileOperation.clearCache();
            	}else{
            		File delayCacheFile = new File(FileConstant.HOME_DIR+"cache.clear");
            		if(!delayCacheFile.exists()){
            			try{
            				delayCacheFile.getParentFile().mkdirs();
            				delayCacheFile.createNewFile();
            			}catch(IOException ioe){
            				HOptionDialog.showMessageDialog("Nimbly - Clear Cache", "Unable to mark the cache for later removal.");
            			}
            		}
            	}
        	}
        }
        
        /**
         * Turning the item on deletes the start marker and turning it off creates it. If creating
         * the file throws, the exception is dropped and the icon keeps its new state.
         */
        private void setStartPage(JMenuItem jmi){
        	File start = new File(startState);
            if(switchCheckStatus(jmi)){
            	start.delete();
            }else{
                try{
                	start.getParentFile().mkdirs();
                	start.createNewFile();
                }catch(IOException ioe){
                	
                }
            }
        }
    }
    
    /**
     * Sends the chosen My status item's text as the new online status.
     */
    private class MyStatusAction implements ActionListener{
		public void actionPerformed(ActionEvent ae) {
			JMenuItem jmi = (JMenuItem) ae.getSource();
			HIconSelector.updateOnlineStatus(jmi.getActionCommand());//Update the online status
		}
    }
    
    private class ToolsAction implements ActionListener{
    	/**
    	 * Fixed width and height, 490 by 400, for the registration editor dialog.
    	 */
    	private final int w = 490, h = 400;
		/**
		 * Dispatches Tools clicks; toggle entries use endsWith because their constants keep the
		 * "%" prefix.
		 */
		public void actionPerformed(ActionEvent ae) {
			JMenuItem jmi = (JMenuItem) ae.getSource();
	        String actionCommand = jmi.getActionCommand();
	        if(ClientConstant.TOOLS_MENU[0].endsWith(actionCommand)){// Tools -> Always on top
	            setAlwaysOnTop(jmi);
            }else if(ClientConstant.TOOLS_MENU[2].endsWith(actionCommand)){// Tools -> Show memory indicator
                setMemoryIndicator(jmi);
            }else if(ClientConstant.TOOLS_MENU[4].compareTo(actionCommand) == 0){// Tools -> Photo gallery
            	HTabPanel.activateGalleryEditor();
            }else if(ClientConstant.TOOLS_MENU[6].compareTo(actionCommand) == 0){// Tools -> Update profile
            	HProfileWizard.showWizard();
            }else if(ClientConstant.TOOLS_MENU[7].compareTo(actionCommand) == 0){// Tools -> Premium membership
            	blr.setURL("http://www.nimbly.example/premium.php");
            	blr.actionPerformed(ae);
            }else if(ClientConstant.TOOLS_MENU[8].compareTo(actionCommand) == 0){// Tools -> Share
            	blr.setURL("http://www.nimbly.example/share/share.html");
            	blr.actionPerformed(ae);
            }else if(ClientConstant.TOOLS_MENU[10].compareTo(actionCommand) == 0){// Tools -> Edit registration
                showRegistrationEditor();
            }else if(ClientConstant.TOOLS_MENU[11].compareTo(actionCommand) == 0){// Tools -> Terminate account
            	terminateAccount();
            }
		}
		/**
		 * The dialog is modal, so this call returns only after the user closes the editor.
		 */
		private void showRegistrationEditor(){
			HRegistrationEditorDialog hredd = new HRegistrationEditorDialog();
			hredd.setSize(w, h);
			hredd.setMinimumSize(w, h);
			hredd.setLocationRelativeToParent();
			hredd.setModal(true);
			hredd.setVisible(true);
        }
		/**
		 * After a confirmation result of 0 and a successful server-side removal, the user is
		 * logged out, saved login details are cleared, and the whole local home directory is
		 * deleted. Logging out comes first, while the local data still exists. If removal fails,
		 * only an error message is shown.
		 */
		private void terminateAccount(){
			int choice = HOptionDialog.showConfirmationDialog(null, "Nimbly - Terminate Your Account?", 
	    			"<html>Terminating your account will mean that all information about you is removed<br>from the Nimbly server. After you have terminated your account, the only way to<br>login to Nimbly again is by registering as a new user.<br><br><center><b>Do you really want to terminate your account?</b></center></html>", 
	    			0);
	    	if(choice == 0){
	    		if(ClientSecurityManager.removeAccount()){//Succeed in removing/terminating the account
	    			HMenuBar.this.lp.logout();
		        	HMenuBar.this.lp.clearLoginDetails();
		        	FileOperation.removeEntireDirectory(new File(FileConstant.HOME_DIR));//Remove all the local user data
		        }else{
		        	HOptionDialog.showMessageDialog("Nimbly - Account Termination Error", 
		        			"<html>Unable to successfully terminate your acount.<br>Please try again later.<html>");
		        }
	    	}
		}
		/**
		 * Turning the item on deletes the marker and shows the indicator; turning it off creates
		 * the marker and hides it. Hiding happens only if the marker file was created without an
		 * exception.
		 */
		private void setMemoryIndicator(JMenuItem jmi){
			File memory = new File(memoryState);
			if(switchCheckStatus(jmi)){
				memory.delete();
				HMenuBar.this.service.showMemoryIndicator(true);
			}else{
				try{
					memory.getParentFile().mkdirs();
					memory.createNewFile();
					HMenuBar.this.service.showMemoryIndicator(false);
				}catch(IOException ioe){
					
				}
			}
		}
		/**
		 * Turning the item on creates the marker and tells the main application to stay on top,
		 * but only if file creation did not throw. Turning it off deletes the marker and clears
		 * the setting.
		 */
		private void setAlwaysOnTop(JMenuItem jmi){
			File ontop = new File(ontopState);
	        if(switchCheckStatus(jmi)){
	            try{
	            	ontop.getParentFile().mkdirs();
	            	ontop.createNewFile();
	            	if(HMenuBar.this.lbar != null){
	            		HMenuBar.this.lbar.setAlwaysOnTop(true);
	            	}
	            }catch(IOException ioe){
	            	
	            }
	        }else{
	        	ontop.delete();
	        	if(HMenuBar.this.lbar != null){
	        		HMenuBar.this.lbar.setAlwaysOnTop(false);
	        	}
	        }
		}
    }
    
    /**
     * Dispatches Actions menu clicks; Share and Contact first bring the tab view forward and
     * select the right tab before opening their editors.
     */
    private class ActionsAction implements ActionListener{
		public void actionPerformed(ActionEvent ae) {
			JMenuItem jmi = (JMenuItem) ae.getSource();
	        String actionCommand = jmi.getActionCommand();
	        if(ClientConstant.ACTIONS_MENU[2].compareTo(actionCommand) == 0){// Actions -> Share
            	HMenuBar.this.service.switchToTabs();
            	// Share lives on tab 0 in the switchable panel at SWITCHABLE_PANEL[4], which must
            	// be selected before its shared panel's editor is activated.
            	HMenuBar.this.tabs.setSelectedIndex(0);
	            HMenuBar.this.tabs.setSelectedPanel(HTabPanel.SWITCHABLE_PANEL[4]);
	            HMenuBar.this.tabs.getSharedPanel().activateShareEditor();
            }else if(ClientConstant.ACTIONS_MENU[3].compareTo(actionCommand) == 0){// Actions -> Contact
            	HMenuBar.this.service.switchToTabs();
            	// Contact is on tab 1.
            	HMenuBar.this.tabs.setSelectedIndex(1);
	            HMenuBar.this.tabs.activateContactEditor();
            }else if(ClientConstant.ACTIONS_MENU[4].compareTo(actionCommand) == 0){// Actions -> Search
	            HMenuBar.this.tabs.activateSearchEditor();
            }else if(ClientConstant.ACTIONS_MENU[5].compareTo(actionCommand) == 0){// Actions -> Manage history
            	IMFrame.manageHistory();
            }else if(ClientConstant.ACTIONS_MENU[8].compareTo(actionCommand) == 0){// Actions -> View my profile
            	// The null first argument is passed as is; the profile shown is the logged-in
            	// user's own, taken from the login and service panels.
            	DataBrowsingManager.displayProfile(null, HLoginPanel.getUID(), HServicePanel.getDisplayName());
            }
		}
    }
    
    /**
     * Finds the clicked item's position among the Go to submenu's components and selects the tab
     * with the same index. For example, the third item selects tab 2. A separator in that submenu
     * would shift every later mapping by one.
     */
    private class SwitchPanelAction implements ActionListener{
		public void actionPerformed(ActionEvent ae) {
			HMenuBar.this.service.switchToTabs();
			JMenuItem jmi = (JMenuItem) ae.getSource();
        	JMenu menu = (JMenu) HMenuBar.this.getMenu(2).getItem(0);//Actions -> Go to
            Component[] applicatons = menu.getMenuComponents();
            for(int i = 0; i < applicatons.length; i++){
                if(jmi == applicatons[i]){
                    HMenuBar.this.tabs.setSelectedIndex(i);//Move to desired application
                    break;
                }
            }
		}
    }
    
    /**
     * Selects tab 2, then runs the update check matching the clicked item's position in the Check
     * for submenu: 0 is suggestions, 1 matches, 2 appointments and 3 items. Items at any later
     * position only switch the tab.
     */
    private class CheckUpdateAction implements ActionListener{
		public void actionPerformed(ActionEvent ae) {
			JMenuItem jmi = (JMenuItem) ae.getSource();
        	JMenu menu = (JMenu) HMenuBar.this.getMenu(2).getItem(6);//Actions -> Check for
            Component[] applicatons = menu.getMenuComponents();
            HMenuBar.this.tabs.setSelectedIndex(2);
            for(int i = 0; i < applicatons.length; i++){
                if(jmi == applicatons[i]){
                	if(i == 0){
                		HMenuBar.this.tabs.activateSuggestionUpdate();
                	}else if(i == 1){
                		HMenuBar.this.tabs.activateMatchUpdate();
                	}else if(i == 2){
                		HMenuBar.this.tabs.activateAppointmentUpdate();
                	}else if(i == 3){
                		HMenuBar.this.tabs.activateItemUpdate();
                	}
                    break;
                }
            }
		}
    }
    
    /**
     * Dispatches Help clicks by item text; three different entries open the same help page.
     */
    private class HelpAction implements ActionListener{
		public void actionPerformed(ActionEvent ae) {
	        String actionCommand = ((JMenuItem)ae.getSource()).getActionCommand();
	        if(ClientConstant.HELP_MENU[0].compareTo(actionCommand) == 0){
                blr.setURL("http://www.nimbly.example/help/help.html");
                blr.actionPerformed(ae);
            }else if(ClientConstant.HELP_MENU[1].compareTo(actionCommand) == 0){// Help -> Show quick tour
            	HQuickTourWizard.showWizard();
            }else if(ClientConstant.HELP_MENU[2].compareTo(actionCommand) == 0){
                blr.setURL("http://www.nimbly.example/help/help.html");
                blr.actionPerformed(ae);
            }else if(ClientConstant.HELP_MENU[3].compareTo(actionCommand) == 0){
            	blr.setURL("http://www.nimbly.example/help/help.html");
            	blr.actionPerformed(ae);
            }else if(ClientConstant.HELP_MENU[5].compareTo(actionCommand) == 0){// Help -> Website
            	blr.setURL("http://www.nimbly.example");
            	blr.actionPerformed(ae);
            }else if(ClientConstant.HELP_MENU[7].compareTo(actionCommand) == 0){// Help -> View EULA
            	blr.setURL("http://www.nimbly.example/eula.html");
            	blr.actionPerformed(ae);
            }else if(ClientConstant.HELP_MENU[9].compareTo(actionCommand) == 0){// Help -> About
            	showAbout();
            }
		}
		private void showAbout(){
			//Construct custom pane - start
			HAlertDialog aboutDialog = new HAlertDialog(1);
			aboutDialog.setTitle("About");
			aboutDialog.addTitleBarSeparator();
			
			ImageIcon imageIcon = ResourceLocater.getImageIcon(FileConstant.MISC_DIR + "misc_logo.png");
			
			JLabel imageLabel = new JLabel(imageIcon, JLabel.CENTER);
			imageLabel.setVerticalAlignment(JLabel.CENTER);
			imageLabel.setHorizontalTextPosition(JLabel.CENTER);
			imageLabel.setVerticalTextPosition(JLabel.BOTTOM);
			// The bottom padding of 15 pixels separates the logo from the text placed south of it.
			imageLabel.setBorder(new EmptyBorder(0, 0, 15, 0));
			
			Container contentPane = aboutDialog.getContentPane();
			contentPane.setLayout(new BorderLayout());
			contentPane.add(imageLabel, BorderLayout.CENTER);
			
			JLabel textLabel = new JLabel(
					new StringBuilder()
					.append("<html><center><b>")
					.append("Nimbly Version 1.3.7-RC")
					.append("</b><br>")
					.append("Copyright&#169;2006-2007 Nimbly Systems Inc. All rights reserved.<br>")
					.append("Visit http://www.nimbly.example<br><br>")
					.append("<font size=\"2\" color=\"#666666\">Unauthorized reproduction and/or distribution of this<br>program, or any portion of it, is prohabited by law.</font>")
					.append("</center></html>")
					.toString(), 
					JLabel.CENTER);
			textLabel.setBorder(new EmptyBorder(0, 0, 40, 0));
			contentPane.add(textLabel, BorderLayout.SOUTH);
			
			JFrame frame = ClientFrame.getFrame();
			// The dialog is placed relative to the main frame, 25 pixels left of it and 150 pixels
			// down, at a fixed 360 by 300 size.
			aboutDialog.setBounds(frame.getX()-25, frame.getY()+150, 360, 300);
			aboutDialog.setVisible(true);
		}
    }
}
