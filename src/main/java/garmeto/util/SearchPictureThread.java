/*
 * Runs a people search against the server and shows the matches as a paged grid of preview buttons
 * inside the search dialog. run() builds an XML search instruction from the criteria stored by
 * setParameter and sends it through ClientAdapter. It parses the response into the static
 * searchSet and sorts it by hiitchometer, highest first. It then builds the paging controls, popup
 * menu and grid, and hands the panel to the dialog through showResults. Photos load on
 * minimum-priority background threads that post icon updates to the Swing event thread, while
 * GridPanel.paint enlarges the page size when the visible area has room for more cells.
 */
package garmeto.util;

import garmeto.ResourceLocater;
import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.DisplayableSearch;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.ServerConstant;
import garmeto.client.ClientAdapter;
import garmeto.client.ContactsManager;
import garmeto.client.DataBrowsingManager;
import garmeto.client.GalleryManager;
import garmeto.client.InboxManager;
import garmeto.client.PrivacyManager;
import garmeto.client.widget.HPreviewButton;
import garmeto.client.widget.dialog.HAppointmentDialog;
import garmeto.client.widget.dialog.HFlowerSelectionDialog;
import garmeto.client.widget.dialog.HPreferenceDialog;
import garmeto.client.widget.dialog.HSearchDialog;
import garmeto.client.widget.dialog.HUploadFileDialog;
import garmeto.util.xml.DOMTag;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * SearchPictureThread
 * 
 * Thread to display search result in picture view.
 * 
 */
public class SearchPictureThread implements DisplayableSearch {
	
	/**
	 * Set by stop() and checked only inside run()'s response-parsing loop, where a true value
	 * makes run() return before any results are shown.
	 */
	private boolean endThread;
	/**
	 * The search criteria are stored by setParameter and read once at the start of run();
	 * initRequestType treats empty or "Any"-prefixed values as unset.
	 */
	private String id;
	private String country;
	private String cityState;
	private String language;
	private String gender;
	private String maritalStatus;
	private String age;
	private String onlineState;
	/**
	 * Static, so every instance shares one result set; run() replaces it on each search and
	 * clear() nulls it.
	 */
	private static SearchSet searchSet;
	private Cursor cursor;
	private HSearchDialog sd;
	private JLabel searchStatus;
	private JLabel setStatus;
	/**
	 * Created once on the first run() and shared by every preview button in every page.
	 */
	private JPopupMenu popup;
	/**
	 * "#" entries become separators and index 1 becomes a submenu holding the subitem entries;
	 * MenuAction matches the clicked text against these entries by index, so reordering this array
	 * changes which action each label runs.
	 */
	private final String item[] = new String[] { 
			"Send Message", 
			"Send Other", 
			"Send File", 
			"#", 
			"Request Appointment...",
			"#", 
			"View Profile", 
			"Add to Contacts...", 
			"Bookmark User", 
			"Block User"};
	
	private final String subitem[] = new String[] { 
			"Send Flower" };
	/**
	 * The last preview button that fired an action, recorded by ProfileDialogListener; it stays
	 * null until a button is clicked, so getSelectedUID and MenuAction need a prior click.
	 */
	private HPreviewButton selected;
	/**
	 * Results per page, starting at 27 (three full rows of GridPanel's initial nine columns); it
	 * is only reassigned in GridPanel.paint, and only to a larger value.
	 */
	private int setSize = 27;
	private GridPanel cp;
	private JPanel content;
	private JPanel resultStatusPanel;
	private JPanel searchButtonsPanel;
	private final String dimg = FileConstant.MISC_DIR+"misc_default.jpg";
	private final String ldImg = FileConstant.MISC_DIR+"misc_loading.gif";
	private JPanel innerp;
	/**
	 * Match count written by run() and read later by PhotoLoadingThread for the final status text.
	 */
	private int slen;
	
	/**
	 * The whole panel tree is built here, but results only appear after run() completes.
	 */
	public SearchPictureThread(final HSearchDialog sd, Cursor cursor) {
		this.cursor = cursor;
		this.sd = sd;
		cp = new GridPanel();
		cp.setBorder(new EmptyBorder(3,5,3,5));
		cp.setOpaque(false);
		init();
	}
	
	/**
	 * Paging buttons appear only when results exceed one page, e.g. 30 results with a page size of
	 * 27 adds them, 20 removes them; the ancestor check keeps the panel from being added twice.
	 */
	private void adjustSearchBrowser(int slen) {
		if (slen > setSize) {
			if (!resultStatusPanel.isAncestorOf(searchButtonsPanel))
				resultStatusPanel.add(searchButtonsPanel, BorderLayout.EAST);
		}
		else resultStatusPanel.remove(searchButtonsPanel);
		resultStatusPanel.revalidate();
	}
	
	@Override
	public void clear() {
		// Each row's fields are cleared before the row itself; a set whose data is null or empty
		// is left in searchSet rather than reset.
		if (searchSet != null && searchSet.data != null && searchSet.data.length > 0) {
			for (int i=0; i<searchSet.data.length; i++) {
				searchSet.data[i].hiitchometer = null;
				searchSet.data[i].displayName = null;
				searchSet.data[i].onlineState = null;
				searchSet.data[i].cityState = null;
				searchSet.data[i].country = null;
				searchSet.data[i].uid = null;
				searchSet.data[i] = null;
			}
			searchSet.data = null;
			searchSet.set = 0;
			searchSet.start = -1;
			searchSet = null;
		}
	}
	
	@Override
	public JComponent getEmptyResult() {
		return content;
	}
	
	@Override
	public String getSelectedUID() {
		// Needs a preview button to have been clicked first, since selected is null until then.
		return (String)selected.getData();
	}

	/**
	 * The grid sits at the north of innerp so it keeps its preferred height instead of stretching
	 * over the centre area.
	 */
	private void init() {
		content = new JPanel(new BorderLayout());
		content.setOpaque(false);
		
		// init search status panel and add to top
		resultStatusPanel = initStatusBar();
		content.add(resultStatusPanel, BorderLayout.NORTH);
		
		// init search result panel and add to center
		innerp = new JPanel(new BorderLayout());
		innerp.setOpaque(false);
		innerp.add(cp, BorderLayout.NORTH);
		content.add(innerp, BorderLayout.CENTER);
		
		// init border
		CompoundBorder b1 = new CompoundBorder(new EmptyBorder(10, 1, 1, 1),
				new LineBorder(new Color(197,197,197), 1));
		content.setBorder(new CompoundBorder(b1, new EmptyBorder(1, 1, 1, 1)));
	}
	
	private JPanel initStatusBar() {
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		
		// init status label
		searchStatus = new JLabel("<html>Searching, Please wait...</html>");
		searchStatus.setOpaque(false);
		searchStatus.setBorder(new EmptyBorder(2, 10, 2, 0));
		p.add(searchStatus, BorderLayout.CENTER);
		
		p.setBorder(new EmptyBorder(1,0,1,0));
		return p;
	}
	
	/**
	 * Builds an image-only button whose icon swaps to the ovr image on mouse rollover.
	 */
	private JButton initSearchButton(String img, String ovr, Border b) {
		JButton btn = new JButton(ResourceLocater.getImageIcon(img));
		btn.setContentAreaFilled(false);
		btn.setOpaque(false);
		btn.setBorder(b);
		btn.setFocusPainted(false);
		btn.setRolloverEnabled(true);
		btn.setRolloverIcon(ResourceLocater.getImageIcon(ovr));
		return btn;
	}
	
	private JPanel initSearchButtons() {
		JPanel p = new JPanel();
		p.setOpaque(false);
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		
		// init status panel
		int count = setSize;
		if (searchSet != null && searchSet.data != null) {
			if (searchSet.data.length < setSize)
				count = searchSet.data.length;
			setStatus = new JLabel("1-" + count + " of " + searchSet.data.length+" ");
		}
		else setStatus = new JLabel("1-" + count + " of " + count +" ");
		
		// init buttons
		final Border b = new EmptyBorder(0, 0, 0, 0);
		
		JButton prev = initSearchButton(FileConstant.BUTTON_DIR+"btn_prev2.gif",
				FileConstant.BUTTON_DIR+"btn_prev2_on.gif", b);
		JButton next = initSearchButton(FileConstant.BUTTON_DIR+"btn_next2.gif",
				FileConstant.BUTTON_DIR+"btn_next2_on.gif", b);
		
		p.add(setStatus);
		p.add(prev);
		p.add(new JLabel(" "));
		p.add(next);
		
		p.setBorder(new EmptyBorder(0, 3, 0, 5));
		
		// add listeners here - browsing
		final SearchButtonListener sbl = new SearchButtonListener(prev, next);
		prev.addActionListener(sbl);
		next.addActionListener(sbl);
		
		return p;
	}
	
	private DOMTag initRequestType(String uid, 
			String country, 
			String cityState, 
			String language, 
			String gender, 
			String maritalStatus, 
			String age,
			String onlineState) {
		// pcnt counts how many criteria were given, and valid records whether a user id was one of
		// them.
		int pcnt = 0;
		boolean valid = false;
		String p_uid = null;
		String p_country = country;
		String p_cityState = null;
		String p_language = language;
		String p_gender = gender;
		String p_mStatus = maritalStatus;
		String p_age = age;
		// An empty user id or city becomes "Any"; the other criteria keep the value exactly as
		// passed when it is empty or "Any"-prefixed, and are only trimmed when set.
		if (uid != null && uid.length() > 0) {
			p_uid = uid.trim();
			pcnt++;
			valid = true;
		}
		else p_uid = "Any";
			
		if (country != null && country.length() > 0 && !country.startsWith("Any")) {
			p_country = country.trim();
			pcnt++;
		}
		if (cityState != null && cityState.length() > 0 && !cityState.startsWith("Any")) {
			p_cityState = cityState.trim();
			pcnt++;
		}
		else p_cityState = "Any";
		if (language != null && language.length() > 0 && !language.startsWith("Any")) {
			p_language = language.trim();
			pcnt++;
		}
		if (gender != null && gender.length() > 0 && !gender.startsWith("Any")) {
			p_gender = gender.trim();
			pcnt++;
		}
		if (maritalStatus != null && maritalStatus.length() > 0 && !maritalStatus.startsWith("Any")) {
			p_mStatus = maritalStatus.trim();
			pcnt++;
		}
		if (age != null && age.length() > 0 && !age.startsWith("Any")) {
			p_age = age.trim();
			pcnt++;
		}
		
		// a search by user id alone is sent as a token search
		if (pcnt == 1 && valid)
			return initRequest(p_uid);
		else {
			// The full request wraps one userSearch child holding eight tags in a fixed order;
			// onlineState is sent without any filtering.
			DOMTag root = new DOMTag("http://www.matchsite.example", "MatchMaker");
			DOMTag child = new DOMTag("http://www.matchsite.example",
					"userSearch",
					"garmeto.server.instruction.MatchMaker", false, 8, true);
			child.appendTag("uid", 
					p_uid.getClass().getName(), p_uid, false);
			child.appendTag("country", 
					p_country.getClass().getName(), p_country, false);
			child.appendTag("cityState", 
					p_cityState.getClass().getName(), p_cityState, false);
			child.appendTag("language", 
					p_language.getClass().getName(), p_language, false);
			child.appendTag("gender", 
					p_gender.getClass().getName(), p_gender, false);
			child.appendTag("maritalStatus", 
					p_mStatus.getClass().getName(), p_mStatus, false);
			child.appendTag("age", 
					p_age.getClass().getName(), p_age, false);
			child.appendTag("isOnline", 
					onlineState.getClass().getName(), onlineState, false);
			
			root.appendDocument(child);
			
			return root;
		}
	}
	
	/**
	 * Builds the same root and userSearch structure as the full request, but with a single token
	 * tag carrying the id.
	 */
	private DOMTag initRequest(String token) {
		DOMTag root = new DOMTag("http://www.matchsite.example", "MatchMaker");
		DOMTag child = new DOMTag("http://www.matchsite.example",
				"userSearch",
				"garmeto.server.instruction.MatchMaker", false, 1, true);
		child.appendTag("token", 
				token.getClass().getName(), token, false);
		
		root.appendDocument(child);
		return root;
	}
	
	/**
	 * fm is assigned when the loop reaches index 1, before the second loop adds the subitem
	 * entries under it.
	 */
	private void initMenu() {
		JMenu fm = null;
		final MenuAction ma = new MenuAction();
		for (int i=0; i<item.length; i++) {
			if (item[i].compareTo("#") == 0) popup.add(new JSeparator());
			else {
				if (i == 1) {
					fm = new JMenu(item[i]);
					popup.add(fm);
				}
				else {
					JMenuItem mi = new JMenuItem(item[i]);
					mi.addActionListener(ma);      
					popup.add(mi);
				}
			}
		}
		for (int i=0; i<subitem.length; i++) {
			JMenuItem mi = new JMenuItem(subitem[i]);
			mi.addActionListener(ma);      
			fm.add(mi);
		}
	}

	private JComponent initResultTable() {
		if (searchSet != null && searchSet.data != null && searchSet.data.length > 0) {
			// Start index of the current page, e.g. page 2 with a page size of 27 gives 54; if
			// this equals searchSet.start, that page is already drawn and cp is returned without
			// being rebuilt.
			int start = setSize * searchSet.set;
			if (start == searchSet.start) {
				return cp;
			}
			searchSet.start = start;
			cp.removeAll();
			int len = setSize;
			int end = start + setSize;
			// Trims the last page, e.g. 60 results starting at 54 gives end 60 and len 6.
			if (searchSet.data.length < end) {
				end = searchSet.data.length;
				len = searchSet.data.length - start;
			}
			final Vector data = new Vector(len);
			final ProfileDialogListener l = new ProfileDialogListener();
			
			for (int i = start; i<end; i++) {
				// Buttons start with the loading image; each add is queued on the event thread in
				// order, and the revalidate runnable is queued after all of them, so layout sees
				// every button.
				final HPreviewButton pv = new HPreviewButton(ldImg, searchSet.data[i].displayName, false);
				pv.setData(searchSet.data[i].uid);
				pv.setPopup(popup);
				pv.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				pv.addActionListener(l);
				data.add(pv);
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						cp.add(pv);
					}
				});
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					cp.revalidate();
					innerp.revalidate();
					cp.repaint();
					content.revalidate();
					content.repaint();
				}
			});
			// Photo fetching runs off the event thread at minimum priority so it does not compete
			// with the UI.
			Thread pt = new Thread(new PhotoLoadingThread(data));
			pt.setPriority(Thread.MIN_PRIORITY);
			pt.start();
		}
		return content;
	}
	
	/**
	 * Appends only the extra buttons needed when the page grows to newSize, without clearing the
	 * current ones, e.g. page size 27, newSize 36 and page 0 give nextSize 9, start 27 and end 36
	 * when there is enough data, and the label reads "1-36 of N". It relies on setSize still
	 * holding the old size, which GridPanel.paint guarantees by updating setSize only afterwards.
	 */
	private void reloadBrowsing(final int newSize) {
		if (searchSet != null && searchSet.data != null && searchSet.data.length > 0) {
			int nextSize = newSize - setSize;
			if (nextSize <= 0) return;
			int istart = searchSet.set * setSize;
			int start = istart + setSize;
			if (searchSet.data.length < start) return;
			
			int end = start + nextSize; 
			if (searchSet.data.length < end)
				end = searchSet.data.length;
			setStatus.setText((istart+1) + "-" + end + " of " + searchSet.data.length+" ");
			
			final Vector data = new Vector(nextSize);
			final ProfileDialogListener l = new ProfileDialogListener();
			
			for (int i = start; i<end; i++) {
				final HPreviewButton pv = new HPreviewButton(ldImg, searchSet.data[i].displayName, false);
				pv.setData(searchSet.data[i].uid);
				pv.setPopup(popup);
				pv.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
				pv.addActionListener(l);
				data.add(pv);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						cp.add(pv);
					}
				});
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					cp.revalidate();
					innerp.revalidate();
					cp.repaint();
					content.revalidate();
					content.repaint();
				}
			});
			Thread pt = new Thread(new PhotoLoadingThread(data));
			pt.setPriority(Thread.MIN_PRIORITY);
			pt.start();
		}
	}
	
	/**
	 * Sends the search, parses the reply, updates the status text and paging controls, then passes
	 * the grid to the dialog.
	 */
	public void run() {
		DOMTag sinstr = initRequestType(id, 
				country, 
				cityState, 
				language, 
				gender, 
				maritalStatus,
				age,
				onlineState);
		ByteVector token = new ByteVector(2);
		token.setInstruction(sinstr.toString().getBytes());
		String response = ClientAdapter.instructionRequest(token, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
		// slen starts from the previous result set's length, so a reply that is empty or has no
		// uid tags leaves the earlier count in the status text.
		slen = 0;
		if (searchSet != null && searchSet.data != null)
			slen = searchSet.data.length;

		// process response
		if (response != null && response.length() > 0) {
			Document doc = DOMTag.parse(response);
			//uid
			NodeList nodes = doc.getElementsByTagName("uid");
			if (nodes != null) {
				int size = nodes.getLength();
				if (size > 0) {
					// Every tag list is read at the same index i, so row i combines the i-th of
					// each tag; the reply must carry these tags in matching order and count, each
					// holding its text as its first child node.
					NodeList ohiitchometer = doc.getElementsByTagName("hiitchometer");
					NodeList odisplay = doc.getElementsByTagName("displayName");
					NodeList oonlineState = doc.getElementsByTagName("state");
					NodeList ocityState = doc.getElementsByTagName("cityState");
					NodeList ocountry = doc.getElementsByTagName("country");
					
					// The new set replaces the shared one, starting at page 0 with start -1 so
					// that initResultTable will draw page 0.
					searchSet = new SearchSet();
					searchSet.data = new ResultantData[size];
					searchSet.set = 0;
					searchSet.start = -1;

					String state_text = null;
					Node child = null;
					Node onode;
					for (int i = 0; i<size; i++) {
						// When stopped mid-parse, run() returns here and leaves searchSet only
						// partly filled.
						if (endThread) return;
						onode = ohiitchometer.item(i);
						searchSet.data[i] = new ResultantData();
						child = onode.getChildNodes().item(0);
						searchSet.data[i].hiitchometer = child.getTextContent();
						//displayName
						onode = odisplay.item(i);
						child  = onode.getChildNodes().item(0);
						searchSet.data[i].displayName = child.getTextContent();
						//onlineState
						onode = oonlineState.item(i);
						child  = onode.getChildNodes().item(0);
						state_text = child.getTextContent();
						searchSet.data[i].onlineState = state_text;
						//cityState
						onode = ocityState.item(i);
						child  = onode.getChildNodes().item(0);
						state_text = child.getTextContent();
						searchSet.data[i].cityState = state_text;
						//country
						onode = ocountry.item(i);
						child  = onode.getChildNodes().item(0);
						state_text = child.getTextContent();
						searchSet.data[i].country = state_text;
						//uid
						onode = nodes.item(i);
						child  = onode.getChildNodes().item(0);
						searchSet.data[i].uid = child.getTextContent();
					}
					//update
					slen = searchSet.data.length;
				}
			}
		}
		
		//modify info status message
		if (slen > 0) 
			searchStatus.setText("<html>Loading <b>"+slen+"</b> match(es), please wait...</html>");
		else
			searchStatus.setText("<html><b>0</b> match(es) found.</html>");
		searchStatus.revalidate();
		searchStatus.repaint();
		
		//sort		
		if (searchSet != null && searchSet.data != null && searchSet.data.length > 1)
			Arrays.sort(searchSet.data, searchSet.data[0]);

		// The first run builds the paging panel, and later runs only relabel it.
		if (searchButtonsPanel == null) {
			searchButtonsPanel = initSearchButtons();
		}
		else {
			updateSearchInfo(slen);
		}
		
		adjustSearchBrowser(slen);
		
		// initMenu needs popup to exist, so it is created before the menu is filled.
		if (popup == null) {
			popup = new JPopupMenu("People Search Menu");
			initMenu();      
		}
		
		// showResults receives content, or cp when the current page had already been drawn.
		sd.showResults(cursor, initResultTable());
	}

	public void setParameter(String id, String country, String cityState,
			String language, String gender, String maritalStatus, String age, String onlineState) {
		this.id = id;
		this.country = country;
		this.cityState = cityState;
		this.language = language;
		this.gender = gender;
		this.maritalStatus = maritalStatus;
		this.age = age;
		this.onlineState = onlineState;
	}
	
	public void stop() {
		endThread = true;
	}
	
	/**
	 * Relabels to the first page, e.g. a size of 10 gives "1-10 of 10 ".
	 */
	private void updateSearchInfo(int size) {
		int s = setSize;
		if (size < setSize) s = size;
		setStatus.setText("1-" + s + " of " + size+" ");
	}
	
	/**
	 * Shows the range of the page searchSet.set points to, e.g. page 1 of 40 results with a page
	 * size of 27 reads "28-40 of 40 "; initResultTable then rebuilds the grid, because the new
	 * start differs from searchSet.start.
	 */
	private void updateBrowsing() {
		int start = searchSet.set * setSize;
		int end = start + setSize;
		if (searchSet.data.length < end)
			end = searchSet.data.length;
		setStatus.setText((start+1) + "-" + end + " of " + searchSet.data.length+" ");
		
		initResultTable();
	}
	
	private class MenuAction  implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The action is chosen by the clicked item's text; item[1] is the submenu and items 3
			// and 5 are separators, so those never match here.
			final String action = ((JMenuItem)e.getSource()).getText();
			final String uid = (String)selected.getData();
			final String username = selected.getText();
			if (uid != null && uid.length() > 0) {
				try {
					if (item[0].compareTo(action) == 0) { // send message
						InboxManager.sendMessage(uid, sd.getDialog());
					}
					else if (item[2].compareTo(action) == 0) { // Send File
						HUploadFileDialog.show(sd.getDialog(), uid);
					}
					else if (item[4].compareTo(action) == 0) { // Appointment
						HAppointmentDialog.show(sd.getDialog(), uid);
					}
					else if (item[6].compareTo(action) == 0) { // View Profile
						DataBrowsingManager.displayProfile(sd.getContentPanel(), uid, username);
					}
					else if (item[7].compareTo(action) == 0) { // Add 2 Contacts
						ContactsManager.addContact(uid, null, sd.getDialog(), true, true, null);
					}
					else if (item[8].compareTo(action) == 0) { // Bookmark
						ContactsManager.addBookmark(sd.getDialog(), uid);
					}
					else if (item[9].compareTo(action) == 0) { // Block
						if (PrivacyManager.blockUser(sd.getDialog(), uid, false)){
							PrivacyManager.updateLocalBlockList(uid);
							HPreferenceDialog.setRestoreBlockList(true);
						}
					}
					else if (subitem[0].compareTo(action) == 0) { // Send Flower
						HFlowerSelectionDialog.show(sd.getDialog(), uid);
					}
				}
				catch (Exception ce) {
					SystemLogger.printException(ce);
				}
			}
		}
	}
	
	private class PhotoLoadingThread implements Runnable {
		private Vector data;
		
		protected PhotoLoadingThread(Vector data) {
			this.data = data;
		}
		
		public void run() {
			// Each user's image is fetched on this background thread and applied on the event
			// thread, with the default image used when none is returned.
			Object []objs = data.toArray();
			if (objs != null && objs.length > 0) {
				for (int i=0; i<objs.length; i++) {
					HPreviewButton pv = (HPreviewButton)objs[i];
					String uid = (String)pv.getData();
					final ImageIcon image = GalleryManager.grabUserImage(uid);
					final HPreviewButton fpv = pv;
					pv.setAutoResize(true);
					
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (image != null) {
								fpv.setIcon(image);
							}
							else {
								fpv.setIcon(ResourceLocater.getImageIcon(dimg));
							}
						}
					});					
				}
				// Queued after all the icon updates, so the final count appears once they have
				// run; invokeAndWait blocks this thread until then, and any exception it throws is
				// ignored.
				try {
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							searchStatus.setText("<html>Found <b>"+slen+"</b> match(es). Double click on item to view user profile.</html>");
							searchStatus.revalidate();
							searchStatus.repaint();
						}
					});
				}
				catch (Exception e) {}
			}
		}
	}
	
	private class ProfileDialogListener implements ActionListener {

		public void actionPerformed(ActionEvent e)  {
			//set selected
			selected = (HPreviewButton)e.getSource();
			if (e.getID() == 11 && selected != null) {
				DataBrowsingManager.displayProfile(sd.getDialog(), (String)selected.getData(), selected.getText());
			}
			
			//enable add button
			if (sd != null) sd.getAddButton().setEnabled(true);
		}
	}
	
	/**
	 * Starts with nine columns; each paint checks how many 58x72 cells fit in the content panel
	 * and grows the page to fill them.
	 */
	private class GridPanel extends JPanel {
		private static final long serialVersionUID = 1307268168398796309L;
		private final int width = 58;
		private final int height = 72;

		protected GridPanel() {
			super(new GridLayout(0, 9, 2, 2));
		}
		
		public void paint(Graphics g) {
			super.paint(g);
			
			if (searchSet != null) {
				int size;
				// For example, content measuring 600x400 gives 10 columns and 5 rows, so a size of
				// 50; if 50 exceeds setSize and there are at least 50 results, the grid switches
				// to 10 columns and appends the extra buttons before setSize is updated.
				int newSize = content.getWidth()/width;
				size = newSize * (content.getHeight()/height);
				if (size > setSize && searchSet.data.length >= size) {
					setLayout(new GridLayout(0, newSize, 2, 2));
					reloadBrowsing(size);
					setSize = size;
				}
			}
		}
	}
	
	private class SearchButtonListener implements ActionListener {
		private JButton left;
		private JButton right;
		
		protected SearchButtonListener(JButton left, JButton right) {
			this.left = left;
			this.right = right;
		}
		
		/**
		 * Both buttons stay disabled while the page changes. Left moves back only from page 1 or
		 * later, and right moves on only when results remain, e.g. 60 results on page 1 gives
		 * start 27 and 33 remaining, which is more than 27, so the page becomes 2.
		 */
		public void actionPerformed(ActionEvent e) {
			// disable left and right button
			this.left.setEnabled(false);
			this.right.setEnabled(false);
			if (searchSet != null) {
				Object source = e.getSource();
				if (source == left) {
					if (searchSet.set > 0) {
						searchSet.set --;
						updateBrowsing();
					}
				}
				else if (source == right) {
					int start = searchSet.set * setSize;
					if (searchSet.data.length - start > setSize) {
						searchSet.set ++;
						updateBrowsing();
					}
				}
			}
			this.left.setEnabled(true);
			this.right.setEnabled(true);
		}
	}
	
	/**
	 * set is the current page index, and start is the first index of the page actually drawn, with
	 * -1 meaning none has been drawn yet.
	 */
	private class SearchSet {
		protected ResultantData data[];
		protected int set;
		protected int start;
	}

	private class ResultantData implements Comparator<ResultantData> {
		protected String hiitchometer;
		protected String displayName;
		protected String onlineState;
		protected String cityState;
		protected String country;
		protected String uid;
		
		// orders by hiitchometer, highest first
		public int compare(ResultantData o1, ResultantData o2) {
			int i1 = Integer.parseInt(o1.hiitchometer);
			int i2 = Integer.parseInt(o2.hiitchometer);
			if (i1 > i2) return -1;
			else if (i1 < i2) return 1;
			return 0;
		}
	}
}
