/*
 * Shows one bookmarked user as an icon-labelled row in the bookmark group, with a right-click menu
 * that hands the user's UID to messaging, file, appointment, profile, contact and blocking
 * actions. The constructor creates the label but does not attach it; init adds it to the cell
 * once. getPopupMenu builds the menu on its first call. MenuAction then picks an action by
 * matching the clicked item's text against the same label arrays.
 */
package garmeto.client.widget;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.metadata.MetaContact;
import garmeto.client.ContactsManager;
import garmeto.client.DataBrowsingManager;
import garmeto.client.InboxManager;
import garmeto.client.PrivacyManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.dialog.HAppointmentDialog;
import garmeto.client.widget.dialog.HFlowerSelectionDialog;
import garmeto.client.widget.dialog.HPreferenceDialog;
import garmeto.client.widget.dialog.HUploadFileDialog;
import garmeto.util.SystemLogger;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Bookmark cell. This is in charge of setting out a bookmarked user as a cell with its popup menu.
 */
public class HBookmarkCell extends HGroupCell {
	private static final long serialVersionUID = 1386744843881677365L;
	
	private ImageIcon icon;
	
	private HGroupLabel name;
	
	/**
	 * Positions matter here. Each "#" becomes a separator, index 1 becomes a submenu holding the
	 * subitem entries, and MenuAction compares clicked text against indexes 0, 2, 4 and 6 to 9.
	 * Reordering this array means updating both places.
	 */
	private final String[] item = {"Send Message", "Send Other", "Send File", 
	                               "#", "Request Appointment...", "#",
	                               "View Profile", "Add to Contacts...", "Delete Bookmark", "Block User"};
	
	private final String[] subitem = {"Send Flower"};
	
	private MetaContact data;
	
	/**
	 * Constructor to construct HBookmarkCell.
	 * 
	 * @param cell MetaContact cell
	 * @param display String name of the bookmark
	 */
	public HBookmarkCell(MetaContact cell, String display) {
		initCell();
		this.data = cell;
		setLayout(new BorderLayout());
    icon = ResourceLocater.getImageIcon(FileConstant.ICON_DIR+"icon_bookmark1.png");
    name = new HGroupLabel(display);
    name.setGroupCell(this);
    // This padding also becomes the inner part of the selected border in setSelected.
    unselected = new EmptyBorder(1, 1, 1, 3);
	}
	
	@Override
	public void addMouseListener(MouseListener ml) {
		// Listeners go on the name label, so clicks on the visible name reach the handler.
		name.addMouseListener(ml);
	}
	
	@Override
	public void addMouseMotionListener(MouseMotionListener mml) {
		name.addMouseMotionListener(mml);
	}
	
	@Override
	public String getUID() {
		return data.getUID();
	}

	@Override
	public String getDisplayName() { 
		return name.getText();
	}

	@Override
	public void init() {
		// The isInit guard keeps repeated calls from adding the label a second time.
		if(isInit) return;
		
		setOpaque(false);
    name.setIcon(icon);
    add(name, BorderLayout.WEST);
    setBorder(new EmptyBorder(0, 15, 0, 0));
    isInit = true;
	}
	
	/**
	 * Construct HBookmarkCell's menu items.
	 */
	private void initMenu() {
    JMenu submenu = null;
    MenuAction listener = new MenuAction(); 
	  for(int i=0; i<item.length; i++) {
	  	// The index-1 entry becomes a JMenu with no listener of its own; only the items added to
	  	// it below respond to clicks.
	  	if(item[i].compareTo("#")==0) {
	  		popup.add(new JSeparator());
	  	} else if(i==1) {
	  		submenu = new JMenu(item[i]);
	  		popup.add(submenu);
	  	} else {
	  		JMenuItem mi = new JMenuItem(item[i]);
	  		mi.addActionListener(listener);
	  		popup.add(mi);
	  	}
	  }
	  
	  // submenu is only non-null because item[1] is not "#". If that changed, this loop would
	  // throw a NullPointerException.
	  for(int j=0; j<subitem.length; j++) {
	  	JMenuItem smi = new JMenuItem(subitem[j]);
	  	smi.addActionListener(listener);
	  	submenu.add(smi);
	  }
	}
	
	@Override
	public JPopupMenu getPopupMenu() {
		// The menu is created lazily, and initMenu relies on popup already being assigned here.
		if(popup==null) {
			popup = new JPopupMenu("Bookmark Item Menu");
	    initMenu();		
		}
		
		return popup;
	}
	
	/**
	 * The group id of the bookmark. 
	 */
	@Override
	public String getGroup() {
		// The group is fixed, which is why setGroup ignores its argument and save writes nothing.
		return "My Bookmarks";
	}
	
	@Override
	public void save(File file) {}
	
	@Override
	public void setGroup(String groupId) {}

	/**
	 * The display name of the bookmark cell.
	 */
	public void setDisplayName(String name) {
		// A null or empty name is shown as "Unknown".
		if(name!=null && name.length()>0) {
			this.name.setText(name);
	  } else {
	  	this.name.setText("Unknown");
	  }
	}
	
	/**
	 * Selected/highlight the currently selected cell.
	 */
	@Override
	public void setSelected(boolean selected) {
		 // Returning early when the state is unchanged avoids needless border changes and
		 // repaints.
		 if(isSelected==selected) return;
		 isSelected = selected;
		 
		 if(selected) {
			 name.setOpaque(true);
		   name.setBackground(DefaultTheme.LIGHT_PINK_THEME);
		   name.setBorder(new CompoundBorder(line, unselected));
		 } else {
			 name.setOpaque(false);
		   name.setBorder(empty);
		 }
		 
		 name.revalidate();
		 name.repaint();
	}
	
	private class MenuAction implements ActionListener {
		@Override
	  public void actionPerformed(ActionEvent ae) {
	    // The action is chosen by label text, so labels must stay unique. For example, clicking
	    // "Delete Bookmark" matches item[8].
	    String action = ((JMenuItem)ae.getSource()).getText();
	    String uid = null;
	    // When the UID is null, no action runs.
	    if((uid=HBookmarkCell.this.getUID())!=null) {
		    try {
		    	if(item[0].compareTo(action)==0) {
		    		InboxManager.sendMessage(uid, null);
		    	} else if(item[2].compareTo(action)==0) {
		    		HUploadFileDialog.show(null, uid);
		    	} else if(item[4].compareTo(action)==0) {
		    		HAppointmentDialog.show(null, uid);
		    	} else if(item[6].compareTo(action)==0) {
		    		DataBrowsingManager.displayProfile(name, uid, name.getText());
		    	}	else if(item[7].compareTo(action)==0) {
		    		// The bookmark is removed only if adding the contact succeeds, so a failed add
		    		// keeps it.
		    		if(ContactsManager.addContact(uid, null, null, true, false, null))
		    			ContactsManager.removeBookmark(null, uid);
		    	} else if(item[8].compareTo(action)==0) {
		    		ContactsManager.removeBookmark(null, uid);
		    	} else if(item[9].compareTo(action)==0) {
		    		// The local block list and the preference dialog's restore flag are updated
		    		// only after a successful block.
		    		if(PrivacyManager.blockUser(null, uid, false)) {
		    			PrivacyManager.updateLocalBlockList(uid);
		    			HPreferenceDialog.setRestoreBlockList(true);
		    		}
		    	} else if(subitem[0].compareTo(action)==0) {
		    		HFlowerSelectionDialog.show(null, uid);
		    	}
		    	
		   	} catch(Exception e) {
		   		// Any exception from an action is logged and goes no further, so the menu stays
		   		// usable.
		   		SystemLogger.printException(e);
		   	}
	    }
	  }
	}
}
