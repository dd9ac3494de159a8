/*
 * Builds and maintains a Swing contact list: a vertical column of groups (a fixed "General" group
 * plus user-created ones) with a fixed "My Bookmarks" group below them, each holding contact or
 * bookmark cells. Three static tables, keyed by group name or by UID, are shared by the instance
 * code, background threads and the static notification methods, so each access locks the table it
 * touches. Construction clears the tables, lays out the panel and reads saved contact and bookmark
 * files; contacts are then added on the Swing thread by a background thread, and after that a
 * low-priority thread asks the user about contacts the server no longer reports. Notifications
 * that arrive before initialisation finishes are dropped, except incoming messages, which are
 * written to disk. One shared mouse listener on every cell handles selection, popup menus, profile
 * display and drag export.
 */
package garmeto.client.widget.panel;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.HGroupComponent;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.core.TransferableComponent;
import garmeto.arch.metadata.MetaContact;
import garmeto.client.ContactsManager;
import garmeto.client.DataBrowsingManager;
import garmeto.client.widget.HBookmarkCell;
import garmeto.client.widget.HButton;
import garmeto.client.widget.HContactCell;
import garmeto.client.widget.HGroup;
import garmeto.client.widget.HGroupCell;
import garmeto.client.widget.HIconSelector;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.dialog.HSearchDialog;
import garmeto.client.widget.dnd.TextTransferHandler;
import garmeto.util.DataIOHandler;
import garmeto.util.SystemLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Hashtable;
import java.util.Random;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;

/**
 * <p>Title: Contacts Panel </p>
 */
public class MyContactsPanel extends JPanel{
	
	private static final long serialVersionUID = -2787013659438566466L;

	private JPanel topLayer;
    
    /**
     * The two fixed groups built in init and registered under "General" and "My Bookmarks".
     */
    private HGroup general, bookmark;
    /**
     * Vertical box holding General and every user-created group; the bookmark group sits outside
     * it so it stays below them.
     */
    private JPanel grpPanel;
    
    /**
     * A single listener instance attached to every contact and bookmark cell for presses and
     * drags.
     */
    private ItemListener ll;
    
    /*Stores groups */
    private static Hashtable<String,HGroup> grpMap = new Hashtable<String, HGroup>();
    
    /*Stores contacts */
    private static Hashtable<String, HContactCell> idMap = new Hashtable<String,HContactCell>(68);
    
    /*Stores bookmarks */
    private static Hashtable<String, HBookmarkCell> bookmarkMap = new Hashtable<String,HBookmarkCell>(24);

    /**
     * Supplies the number used in the default name of a newly created group.
     */
    private Random rand = new Random();

    /**
     * Cell last selected with the left button; static so the static accessors and both mouse
     * listeners share it across panel instances.
     */
    private static HGroupCell prev;

    private GroupAction ga;
    /**
     * Stays false until init has started the restore; while false the static notification methods
     * return early or store the message on disk.
     */
    private static boolean isInit;
    private TextTransferHandler dndHandler;
    
    /**
     * Kept so activateContactEditor can click it programmatically.
     */
    private HButton butt;
    
    /**
     * Set once ContactUpdateThread has walked its file list; the constructor does not reset it.
     */
    private static boolean isRestored;
    public MyContactsPanel() {
    	super();
    	
    	dndHandler = new TextTransferHandler();
    	setLayout(new BorderLayout());
    	
    	// Reset before the rebuild so notifications arriving meanwhile take the not-initialised
    	// path; the static tables outlive any one panel, so they are emptied before init refills
    	// them.
    	isInit = false;
    	grpMap.clear();
    	idMap.clear();
    	bookmarkMap.clear();
    	init();
    }
    
    /*
     * Trigger "Add Contact" Button
     */
    public void activateContactEditor(){
    	// Fires AddContactAction exactly as a user click would, opening a fresh search dialog.
    	butt.doClick();
    }

    /**
     * Registers a contact cell under the contact's UID and opens the group so the new cell is
     * visible; a second call with the same UID replaces the table entry.
     */
    private void addGroupItem(final MetaContact mc, String status, String emailID, HGroup grp){
    	HContactCell cell = new HContactCell(mc, status, emailID);
    	cell.addMouseListener(ll);
    	cell.addMouseMotionListener(ll);
    	
    	synchronized (idMap) {
    		
    		idMap.put(mc.getUID(), cell);
		}
    	
    	grp.addContentData(cell);
    	grp.openGroup();
    	
    	cell.setTransferHandler(dndHandler);
    }
    
    /**
     * Bookmark variant: no email argument, stores into bookmarkMap and refreshes the group summary
     * straight away.
     */
    private void addGroupItem(final MetaContact mc, String status, HGroup grp){
    	HBookmarkCell cell = new HBookmarkCell(mc, status);
    	cell.addMouseListener(ll);
    	cell.addMouseMotionListener(ll);
    	
    	synchronized (bookmarkMap) {
    		
    		bookmarkMap.put(mc.getUID(), cell);
    	}
    	
    	grp.addContentData(cell);
    	grp.setSummary();
    	grp.openGroup();
    	
    	cell.setTransferHandler(dndHandler);
    }

    /**
     * Names the group "New Group " plus the random value with its sign dropped, e.g. nextInt -42
     * gives "New Group 42". The group passed in loses edit mode, and the new one becomes editable
     * and the current selection, so a following edit targets it.
     */
    private HGroup addContactsGroup(HGroup previousFocused){
		int next = rand.nextInt();
		String name = "New Group "+ (next>0 ? next : next*-1) ;
		previousFocused.setEditable(false);
		HGroup grp = new HGroup(name);
		grp.setEditable(true);
		grp.addActionListener(ga);
		grpPanel.add(grp);
		grpPanel.revalidate();
		revalidate();
		HGroup.setPreviousSelection(grp);
		/* Register the new group by name */
		synchronized (grpMap) {
			
			// Registered under the temporary name; restoreNewContacts moves it to the saved group
			// name with replaceGroup.
			grpMap.put(name, grp);
		}
		
		grp.setTransferHandler(dndHandler);
		return grp;
    }

    /*
     * Check if the user exists in contact list.
     * <p>
     * @param uid user id
     * </p>
     */
    public static boolean userExists(String uid){
		// Locked because background threads read and write this table too.
		synchronized (idMap) {
			
	    	return idMap.containsKey(uid);
		}
    }

    /*
     * Check if the group exists in contact list.
     * <p>
     * @param grpName group name
     * </p>
     */
    public static boolean groupExists(String grpName){
		synchronized (grpMap) {
			
	    	return grpMap.containsKey(grpName);
		}
    }
    
    /*
     * Get user existing list of group names.
     * <p>
     * @return Object array
     * </p>
     */
    public static Object[] getGroupNames(){
    	// Returns a snapshot of the keys, or null while the table is empty, which after init never
    	// happens since General and My Bookmarks are always added.
    	synchronized (grpMap) {
    		
			if(!grpMap.isEmpty()){
				
				return grpMap.keySet().toArray();
			}
		}
    	
    	return null;
    }
    
    /*
     * Get group previous selected group cell.
     * <p>
     * @return HGroupCell
     * </p>
     */
    public static HGroupCell getPreviousCell(){
    	
    	return prev;
    }

    /*
     * Get counting for number of users added in contact panel.
     * <p>
     * @return int contacts length
     * </p>
     */
    public static int getContactCount(){
    	int size;
    	
		// Size is read under the lock and returned after it is released.
		synchronized (idMap) {
			
			size = idMap.size();
		}
		
    	return size;
    }
    
    
    /**
     * Order matters: the listener must exist before any cell is made, and both fixed groups must
     * be in grpMap before restoreState so restored contacts can find "General". restoreState only
     * starts a thread, so contacts may still be arriving after isInit turns true.
     */
    private void init(){
    	
    	ll = new ItemListener();
    	
    	topLayer = new JPanel(new BorderLayout());
    	topLayer.setOpaque(false);

    	/*Add Edit Button North*/
    	topLayer.add(initEditButton(), BorderLayout.NORTH);

    	/* General Group */
    	grpPanel = new JPanel();
        // The same deselect listener is put on grpPanel, contactBox and boxLayer, so a click on
        // empty space at any level clears the selection.
        GroupDeselectListener gl = new GroupDeselectListener();
        grpPanel.addMouseListener(gl);
    	grpPanel.setOpaque(false);
    	grpPanel.setLayout(new BoxLayout(grpPanel, BoxLayout.Y_AXIS));
    	general = new HGroup("General");
    	general.disableEditableMenu();
    	grpPanel.add(general);

    	/*Bookmarks Group*/ 
    	bookmark = new HGroup("My Bookmarks");
    	bookmark.disableEditableMenu();
    	bookmark.setTextForeground(new Color(0x888888));
    	
    	JPanel contactBox = new JPanel(new BorderLayout());
    	contactBox.addMouseListener(gl);
    	contactBox.setOpaque(false);
    	// North and south placement keeps bookmarks below the groups however many groups are
    	// added.
    	contactBox.add(grpPanel, BorderLayout.NORTH);
    	contactBox.add(bookmark, BorderLayout.SOUTH);
    	contactBox.setBorder(new EmptyBorder(8,0,2,0));
    	
    	JPanel boxLayer = new JPanel(new BorderLayout());
    	boxLayer.setOpaque(false);
    	boxLayer.addMouseListener(gl);
    	
    	// Placing the content north keeps it packed at the top of the scroll view instead of
    	// stretched to fill it.
    	boxLayer.add(contactBox, BorderLayout.NORTH);
    	
    	HScrollPane scroller = new HScrollPane(boxLayer);
    	scroller.setOpaque(false);
    	scroller.getViewport().setOpaque(false);
    	topLayer.add(scroller, BorderLayout.CENTER);
    	
    	add(topLayer, BorderLayout.CENTER);
    	
    	ga = new GroupAction();
    	general.addActionListener(ga);
    	bookmark.addActionListener(ga);

    	general.setTransferHandler(dndHandler);
    	bookmark.setTransferHandler(dndHandler);
    	
    	synchronized (grpMap) {
    		
			// These literal names are the keys that saved contacts and bookmarks look their group
			// up by.
			grpMap.put("General", general);
			grpMap.put("My Bookmarks", bookmark);
		}
		
    	// An exception from either restore shows one error dialog; if restoreState throws,
    	// restoreBookmarks is skipped.
    	try {

    		restoreState();
    		restoreBookmarks();
    		
    	}catch (Exception e) {
    		
    		HOptionDialog.showMessageDialog(this, "Garmeto - Error Restoring Contact List", "Uable to restore your contact list due to some unexpected error.");
		}
    	
        ContactsManager.setContactPanel(this);
        
    	isInit = true;
    	
    	initBackgroundPanel();
    }
    

    private JPanel initEditButton(){
    
    	// Entries 0, 1 and 2 are the left, centre and right images, for the normal and the
    	// selected state.
    	String[] p_skin = new String[]{FileConstant.MAIN_DIR+"main_btnbar_left.png", FileConstant.MAIN_DIR+"main_btnbar_center.png", FileConstant.MAIN_DIR+"main_btnbar_right.png"};
    	String[] s_skin = new String[]{FileConstant.MAIN_DIR+"main_btnbar_left_sel.png", FileConstant.MAIN_DIR+"main_btnbar_center_sel.png", FileConstant.MAIN_DIR+"main_btnbar_right_sel.png"};
    	
    	butt = new HButton();
    	butt.setNormalSkin(p_skin[0], p_skin[1], p_skin[2]);
    	butt.setSelectedSkin(s_skin[0], s_skin[1], s_skin[2]);
    	
    	JLabel jLabel = new JLabel(ResourceLocater.getImageIcon(FileConstant.MAIN_DIR+"main_addcontacttext.png"));
    	jLabel.setHorizontalAlignment(SwingConstants.LEFT);
    	
    	butt.addTopLayer(jLabel);
    	
    	butt.addActionListener(new AddContactAction());

    	return butt;
    	
    }
    
    /**
     * Removes topLayer if present, sets fixed bounds of 268 by 297 and adds it back at centre;
     * topLayer is already added before this runs, so it is removed and re-added.
     */
    private void initBackgroundPanel(){
    	
    	if(isAncestorOf(topLayer)){
    		
    		remove(topLayer);
    	}
    	
    	setBounds(0, 0,268, 297);
    	add(topLayer, BorderLayout.CENTER);
    }
    
    private class AddContactAction implements ActionListener{
    	
    	/**
    	 * Holds the last search dialog so each click disposes it before opening a new one, leaving
    	 * at most one open from this button.
    	 */
    	private HSearchDialog prev;
    	public void actionPerformed(ActionEvent e) {
    		
    		if(prev != null){
    			
    			prev.dispose();
    			prev = null;
    		}
    		
    		HSearchDialog searchDialog = new HSearchDialog();
    		prev = searchDialog;
    		
    		searchDialog.setLocationRelativeToParent();
        	searchDialog.setSize(530, 458);
        	searchDialog.setMinimumSize(530, 458);
        	searchDialog.setModal(false);
        	searchDialog.setVisible(true);

    	}
    }
    
    private class GroupAction implements ActionListener{

		public void actionPerformed(ActionEvent e) {
			
			// Every group is wired to this listener, so the source is always an HGroup.
			final HGroup grp = (HGroup) e.getSource();
			// The event ID carries the group menu command rather than a standard AWT event type.
			final int id = e.getID();
			
			if(id == 1 /* create group */){
				
				addContactsGroup(grp);

			}else if(id == 7 /* edit group */){
				
				grp.setEditable(true);
				
			}else if(id == 11 /* remove group */){
				
				
				// Removal only goes ahead after a YES answer.
				if(HOptionDialog.showConfirmationDialog(null, "Garmeto - Delete Contact Group", 
						"<html>Removing a contact group will remove all contacts belonging to it." +
						"<br><center>Do you really want to remove <b>"+grp.toString()+"</b> from your contact list?</center></html>", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION){
					
					grp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
					removeGroup(grp);
				}
				
				
			}
		}
		
		/**
		 * Each cell is cast to HContactCell and removed through ContactsManager; the group is then
		 * dropped from grpMap by its toString value, which must match the key it is registered
		 * under, and from the panel.
		 */
		private void removeGroup(HGroup rmGrp){
			
			Object[] infos = rmGrp.toArray();
			
			if(infos != null && infos.length > 0){
				
				for(int i = 0; i < infos.length; i++){
					
					HContactCell rmCell = (HContactCell) infos[i];
					ContactsManager.removeContact(null, rmCell.getUID(), false);

				}
			}
			
			synchronized (grpMap) {
				
				grpMap.remove(rmGrp.toString());
			}
			
			grpPanel.remove(rmGrp);
			grpPanel.revalidate();
		}
    }

    public static boolean isRestored(){
    	
    	return isRestored;
    }
    
    /**
     * Moves a group from one key to another. oldName must be registered, since Hashtable rejects a
     * null value and put would throw NullPointerException; an existing group under stateUID is
     * replaced in the table.
     */
    public static void replaceGroup(String oldName, String stateUID){
    	
    	synchronized (grpMap) {
    		
    		HGroup grp = grpMap.remove(oldName);
    		grpMap.put(stateUID, grp);
		}
    	
    }
    
    /**
     * The flag picks which table to remove from; the cell's group name then finds the group to
     * drop it from and refresh the summary. An unknown UID leaves everything unchanged.
     */
    public void removeContact(String uid, boolean isBookmark){
    	
    	HGroupCell removeCell = null;
    	
    	if(isBookmark){
    		
        	synchronized (bookmarkMap) {
        		
        		removeCell = bookmarkMap.remove(uid);
    		}

    	}else{
    		
    		synchronized (idMap) {
    			
    			removeCell = idMap.remove(uid);
    		}
    	}
    	
    	if(removeCell != null){
    		
    		HGroup userGrp = null;
    		
    		synchronized (grpMap) {
    			
    			userGrp = grpMap.get(removeCell.getGroup());
    		}
    		
    		if(userGrp != null){
    			
        		userGrp.removeContentData(removeCell);
        		userGrp.setSummary();
    		}

    	}
    }
    
    
    /**
     * Each plain file in the bookmarks directory is one bookmark, its file name being the UID. A
     * missing directory or a plain file at that path adds nothing, and UIDs already in bookmarkMap
     * are skipped.
     */
    public void restoreBookmarks() throws Exception{
    	
    	File state = new File(FileConstant.BOOKMARKS_THEME_DIR);

    	if(!state.exists()){
    		
    		return;
    	}
    	
    	if(state.isDirectory()){
    		
    		File[] ls = state.listFiles();
    		
    		if(ls != null && ls.length > 0){
    			
    			for(int i = 0; i < ls.length; i++){
    				
    				if(ls[i].isFile()){
    					
    					String uid = ls[i].getName();
    		    		MetaContact mc = new MetaContact(ls[i], "My Bookmarks");
    		    		
    					if(!bookmarkMap.containsKey(uid)){
    						
    			    		addGroupItem(mc, "Updating...", bookmark);
    						
    			    		// One thread per new bookmark fetches its display name while the cell
    			    		// shows "Updating...".
    			    		new Thread(new UpdateBookmarkThread(uid)).start();
    					}
    				}
    			}
    		}
    	}
    	
    }
    
    /**
     * Reads the cell under the table lock, then fetches the display name from DataBrowsingManager
     * off the Swing thread.
     */
    private class UpdateBookmarkThread implements Runnable{
    	
    	private String uid;
    	protected UpdateBookmarkThread(String uid){
    		this.uid = uid;
    	}
		public void run() {
			HBookmarkCell bookmarkCell = null;
			
			synchronized (bookmarkMap) {
				
				bookmarkCell = bookmarkMap.get(uid);
			}
			
			if(bookmarkCell != null){
				
				bookmarkCell.setDisplayName(DataBrowsingManager.getDisplayName(uid, false));
				
			}else{
				
				bookmarkCell.setDisplayName("Unknown");
			}
		}
    }
    
    /**
     * Each plain file in the contacts directory is one contact. Non-premium users are capped, e.g.
     * 50 files with a limit of 20 processes the first 20 entries; listFiles gives no guaranteed
     * order, so which files fall within the cap is not fixed.
     */
    public void restoreState() throws Exception{
    	
    	File state = new File(FileConstant.CONTACTS_THEME_DIR);

    	if(!state.exists()){
    		
    		return;
    	}
    	
    	if(state.isDirectory()){
    		
    		File[] ls = state.listFiles();
    		
    		if(ls != null && ls.length > 0){
    			
    			int length = ls.length;
    			
    			if(!HServicePanel.isPremiumUser()){
    				
    				if(length > ServerConstant.MEMBER_CONTACT_LIMIT){
    					
    					length = ServerConstant.MEMBER_CONTACT_LIMIT;
    				}
    			}
    			
    			// The work runs on its own thread, so init returns without waiting for contacts to
    			// appear.
    			Thread addContact = new Thread(new ContactUpdateThread(ls, length));
    			addContact.start();
    		}
    	}
    	
    }
    
    /**
     * Walks the first len entries; for each file whose UID is not yet in idMap it builds the
     * MetaContact on this thread and adds it on the Swing thread. A failure on one contact is
     * logged and the loop continues.
     */
    private class ContactUpdateThread implements Runnable{
    	private File[] ls;
    	private int len;
    	
    	protected ContactUpdateThread(File[] ls, int len){
    		this.ls = ls;
    		this.len = len;
    	}

		public void run() {
			
			for(int i = 0; i < len; i++){
				
				if(ls[i].isFile()){
					
					String uid = ls[i].getName();
					
					if(!idMap.containsKey(uid)){
						
						final MetaContact mc = new MetaContact(ls[i]);
						
						try {
							
							// invokeAndWait blocks until the contact is added, so a group created
							// for one contact exists before the next contact looks it up.
							SwingUtilities.invokeAndWait(new Runnable() {
								public void run() {
									
									restoreNewContacts(mc);
								}
							});
							
						} catch (Exception e) {
							
							SystemLogger.printException(e);
						}
					}
				}
			}
			
			isRestored = true;
			
			Thread removeContact = new Thread(new RemoveContactThread(ls, len));

			// Runs only after every contact was processed, at minimum priority, reusing the same
			// list and length.
			removeContact.setPriority(Thread.MIN_PRIORITY);
			removeContact.start();
		}
    	
    }

    /**
     * For each listed UID the server does not report, asks the user whether to remove it, naming
     * the contact or "Unknown" when no cell exists; questions come one at a time and only YES
     * removes through ContactsManager.
     */
    private class RemoveContactThread implements Runnable{
    	
    	private File[] ls;
    	private int len;
    	
    	protected RemoveContactThread(File[] ls, int len){
    		this.ls = ls;
    		this.len = len;
    	}

		public void run() {
			for(int i = 0; i < len; i++){
				
				if(ls[i].isFile()){
					
					String uid = ls[i].getName();
					
					if(!DataBrowsingManager.userExists(uid)){
						
						HContactCell ct = null;
		    			synchronized (idMap) {
		    				
		    				ct = idMap.get(uid);
		    				
		    			}
		    			
		    			// Shared tail of the dialog text; each variant supplies the opening html
		    			// tag and the name.
		    			String dialogContent = "may no longer exist on Garmeto.<br>Or the server might be currently too busy to respond.<br><br><center><b>Do you want to remove this contact?</b></center></html>";
		    			String content = null;
		    			
		    			if(ct != null){
		    				
		    				content = "<html>Your contact <b>"+ct.getDisplayName()+"</b> " + dialogContent;
		    				
		    			}else{
		    				
		    				content = "<html>Your contact <b>Unknown</b> " + dialogContent;
		    			}
						
		    			if(HOptionDialog.showConfirmationDialog(null, "Garmeto - Invalid Contact?", 
		    					content, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION){
		    				
		    				ContactsManager.removeContact(null, uid, false);
		    			}
					}
				}
			}
		}
    	
    }

    /**
     * Runs on the Swing thread. The contact starts as "Updating..." with an empty email and the
     * last entry of ONLINE_STATE as its online state, until UpdateContactThread fetches real
     * values.
     */
    private void restoreNewContacts(MetaContact contact){
		
    	String status = "Updating...";
		String emailID = "";
		String group = contact.getGroup();
		contact.setOnlineStatus(HIconSelector.ONLINE_STATE[HIconSelector.ONLINE_STATE.length-1]);
		
		HGroup usrGrp = null;
		
		synchronized (grpMap) {
			
			usrGrp = grpMap.get(group);
			
		}
		
		if(usrGrp != null){
			
			addGroupItem(contact, status, emailID, usrGrp);
			
		}else{
			
			// No group by that name yet: a new group is created, its key moved to the saved name,
			// its label set and editing switched off, so later contacts of the same group find it
			// in grpMap.
			usrGrp = addContactsGroup(general);
			
			replaceGroup(usrGrp.toString(), group);
			usrGrp.setText(group);
			usrGrp.setEditable(false);
			addGroupItem(contact, status, emailID, usrGrp);
		}
	
		new Thread(new UpdateContactThread(contact, usrGrp)).start();
    }
    
    
    /**
     * Fetches the display name and status off the Swing thread, updates the cell and group
     * summary, then posts the resize and revalidate to the Swing thread.
     */
    private class UpdateContactThread implements Runnable{
    	
    	private MetaContact mc;
    	private HGroup grp;
    	
    	protected UpdateContactThread(MetaContact mc, HGroup grp){
    		this.mc = mc;
    		this.grp = grp;
    	}

		public void run() {
			
			final String uid = mc.getUID();
			final HContactCell tmp;
			
			synchronized (idMap) {
				
				tmp = idMap.get(uid);
			}
			
			if(tmp != null){
				
				tmp.setDisplayName(DataBrowsingManager.getDisplayName(uid, false));
				tmp.setStatusIcon(DataBrowsingManager.getUserStatus(uid));
				grp.setSummary();

			}
			
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					
					tmp.reconfigureSize();
					grp.revalidate();
				}
			});
		}
    }
    
    /**
     * A click on empty panel space clears the previous group selection and the previously selected
     * cell, then moves focus away from the first contact cell found holding it.
     */
    private class GroupDeselectListener extends MouseAdapter{
    	
    	public void mouseClicked(MouseEvent e) {

			HGroup prevGrp = HGroup.getPreviousSelection();
			
			if(prevGrp != null){
				
				prevGrp.deselect();
				
			}
			
			if(prev != null){
    			
            	prev.setSelected(false);
    		}

			Object[] os;
			
			synchronized (idMap ) {
				
				// The values are copied under the lock so the focus check runs without holding it.
				os = idMap.values().toArray();
			}
			
			if(os != null && os.length > 0){
				
				for(int i = 0; i < os.length; i++){
					
					HContactCell ct = (HContactCell) os[i];
					
					if(ct.isFocusOwner()){
						
						ct.transferFocus();
						break;
					}
				}
			}
		}
    }
    
    /**
     * Refreshes one cell's status and name when it is pressed; a null or empty result leaves the
     * cell's current value.
     */
    private class StatusUpdateThread implements Runnable{
    	
    	private HContactCell cell;
    	
    	protected StatusUpdateThread(HContactCell cell){
    		
    		this.cell = cell;
    	}
    	
		public void run() {
        	
        	String uid = cell.getUID();
        	
        	String status = DataBrowsingManager.getUserStatus(uid);
        	
        	if(status != null && status.length() > 0){
        		cell.setStatusIcon(status);
        	}
        	
        	String displayName = DataBrowsingManager.getDisplayName(uid);
        	
        	if(displayName != null && displayName.length() > 0){
        		cell.setDisplayName(displayName);
        	}
		}
    }
    
    /**
     * A press resolves the owning cell, refreshes a contact's status in the background, selects on
     * the left button or toggles the popup on any other, and opens the profile on a double click.
     */
    private class ItemListener extends MouseAdapter{
    	
    	public void mousePressed(MouseEvent e) {
    		
            final Object source = e.getSource();
            HGroupCell cell = null;
            
            // Components inside a cell that implement HGroupComponent map to their cell, so clicks
            // on them act as clicks on the cell.
            if(source instanceof HGroupCell){
            	
            	cell = (HGroupCell) source;
            	
            }else if(source instanceof HGroupComponent){
            	
            	cell = ((HGroupComponent)source).getGroupCell();
            }
            
            if(cell instanceof HContactCell){
            	
            	Thread update = new Thread(new StatusUpdateThread((HContactCell) cell));
            	update.start();
            }

            if(e.getButton() == MouseEvent.BUTTON1){
            	
            	HGroup prevGrp = HGroup.getPreviousSelection();
            	if(prevGrp != null){
            		
            		prevGrp.setSelected(false);
            	}
            	
        		if(prev != null){
        			
                	prev.setSelected(false);
        		}

        		cell.setSelected(true);
        		prev = cell;
            	
            } else {
      
            	JPopupMenu pm = cell.getPopupMenu();
            	
        		// A press while the popup is open hides it instead.
        		if(!pm.isVisible()){
        			
        			// Shows the popup 10 pixels in from the left, just below the cell.
        			pm.show(cell, 10, cell.getHeight());
        		}else{
        			
        			pm.setVisible(false);
        		}
            }
            
            // Checked after the button branch, so the second press of a double click also
            // re-selects or toggles the popup, whichever button is used.
            if(e.getClickCount() == 2){
            	
            	DataBrowsingManager.displayProfile(cell, cell.getUID(), cell.getDisplayName());
            }
          
        }
    	
    	public void mouseDragged(MouseEvent e) {
    		
            // A drag on an inner component is exported for its cell; export only starts when the
            // cell is a TransferableComponent reporting itself as a drop source.
            JComponent c = (JComponent) e.getSource();
            
            if(c instanceof HGroupComponent){
            	
            	c = ((HGroupComponent)c).getGroupCell();
            }

            TransferHandler th = c.getTransferHandler();
            
			if(c instanceof TransferableComponent){
				
				TransferableComponent tc = (TransferableComponent)c;
				
				if(tc.isDropSource()){
					
	            	th.exportAsDrag(c, e, tc.getSourceActions());
				}
			}
        }
    }

	/**
	 * Lets other code change the cell that ItemListener and GroupDeselectListener deselect.
	 */
	public static void setPreviuosCell(HGroupCell prevCell) {
		
		prev = prevCell;
	}

	/**
	 * Ignored before init; otherwise the lookup and update run on the Swing thread, and an unknown
	 * UID is ignored.
	 */
	public static void removeUpdateNotify(final String uid) {
		
		if(!isInit){
			
			return;
		}
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				
				HContactCell cell = null;
				
				synchronized (idMap) {
					
					cell= idMap.get(uid);
				}
				
				if(cell != null){
					
					cell.removeUpdate();
				}
			}
		});
		
	}

	/**
	 * Before init only a non-empty message other than "Unknown" is kept, written to the message
	 * folder under STATE_DIR as the UID plus ".in", creating folders as needed; status and profile
	 * changes are dropped.
	 */
	public static void setContactStatus(final String uid,
			final String status, final String receivedMsg, final boolean withMessaging, final String profileChanges) {

		if(!isInit){

			if(receivedMsg != null && receivedMsg.length() > 0 && "Unknown".compareTo(receivedMsg) != 0){
				
	    		try {
	    			
	    			String msgstore = FileConstant.STATE_DIR + File.separator + "message" + File.separator;
	    			File uidState = new File(msgstore+uid+".in");
	    			
					if(!uidState.exists()){
						
						uidState.getParentFile().mkdirs();
						uidState.createNewFile();
					}
					
					// getBytes uses the platform default charset.
					DataIOHandler.write(uidState, receivedMsg.getBytes());
					
				} catch (Exception e) {
					
					SystemLogger.printException(e);
				}
				
			}
			return;
		}
		
		// After init every change runs on the Swing thread. The messaging flag is changed only
		// when it differs, a non-empty status also refreshes the group summary, and profile
		// changes are split on colons, e.g. "a:b" gives ["a", "b"].
		SwingUtilities.invokeLater(new Runnable() {
			
			public void run() {
				
				HContactCell cell = null;
				
				synchronized (idMap) {
					
					cell= idMap.get(uid);
				}
				
				if(cell != null){
					
					if(withMessaging){
						
						if(!cell.isMessagingEnabled()){
							
							cell.setEnableMessaging(withMessaging);
						}
						
						
					}else{
						
						if(cell.isMessagingEnabled()){
							
							cell.setEnableMessaging(withMessaging);
						}
					}
					
					if(status != null && status.length() > 0){
						
						cell.setStatusIcon(status);
						
						HGroup grp = null;
						
						synchronized (grpMap) {
							
							grp = grpMap.get(cell.getGroup());
						}
						
						if(grp != null){
							
							grp.setSummary();
						}
					}
					
					if(receivedMsg != null && receivedMsg.length() > 0 ){
						
						cell.setReceivedMessage(receivedMsg);
					}
					
					if(profileChanges != null && profileChanges.length() > 0){
						
						(cell).setProfileChanges(uid, profileChanges.split(":"));
					}
				}
			}
		});
		
	}

	/**
	 * Same pattern as removeUpdateNotify: ignored before init, then applied on the Swing thread to
	 * a known UID.
	 */
	public static void updateContactInteractivity(final String uid) {
		
		if(!isInit){
			
			return;
		}
		
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				
				HContactCell cell = null;
				
				synchronized (idMap) {
					
					cell= idMap.get(uid);
				}
				
				if(cell != null){
					
					cell.updateInteractivityLevel();
				}
			}
		});
		
	}



}
