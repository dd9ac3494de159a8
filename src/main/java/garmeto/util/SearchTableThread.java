/*
 * Runs a member search against the server and turns the reply into a clickable result table inside
 * the search dialog. Callers store the criteria with setParameter, then run builds either a token
 * lookup or a full userSearch request, sends it through ClientAdapter, and parses parallel tag
 * lists from the reply into ResultantData rows, sorted by hiitchometer from highest to lowest.
 * Each row's uid and display name are also kept in searchItem as "uid:displayName", in the same
 * order as the table rows, so the mouse and menu handlers can map a selected row back to a user.
 * stop only sets a flag that the parsing loop checks.
 */
package garmeto.util;

import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.DisplayableSearch;
import garmeto.arch.core.ServerConstant;
import garmeto.client.ClientAdapter;
import garmeto.client.ContactsManager;
import garmeto.client.DataBrowsingManager;
import garmeto.client.InboxManager;
import garmeto.client.PrivacyManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.lnf.HTableCellRenderer;
import garmeto.client.lnf.HUserSearchTableRenderer;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.dialog.HAppointmentDialog;
import garmeto.client.widget.dialog.HFlowerSelectionDialog;
import garmeto.client.widget.dialog.HPreferenceDialog;
import garmeto.client.widget.dialog.HSearchDialog;
import garmeto.client.widget.dialog.HUploadFileDialog;
import garmeto.util.xml.DOMTag;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SearchTableThread implements DisplayableSearch {
    /**
     * Set by stop and read only inside run's parsing loop, where it makes run return without
     * showing any result.
     */
    private boolean endThread;
    /**
     * Passed back unchanged to showResults when the results are ready.
     */
    private Cursor cursor;

    /**
     * Search criteria from setParameter, in the order initRequestType takes them; run reads them
     * once, when it builds the request.
     */
    private String id;
    private String ct;
    private String cs;
    private String l;
    private String g;
    private String ms;
    private String a;
    private String ol;
    /**
     * One "uid:displayName" entry per result row, index-aligned with the table rows after sorting;
     * null until run finds at least one uid.
     */
    private Vector<String> searchItem;
    private HSearchDialog sd;
    private JLabel searchStatus;
    /**
     * Replaced on each initResultTable call that has rows; the handlers read the selected row from
     * whichever table was built last.
     */
    private JTable t;
    private PopupListener pl;
    /**
     * Built lazily on the first non-primary mouse press.
     */
    private JPopupMenu popup;
    private final String[] header = { "Hiitchometer", "Name", "Status", "City/State", "Counrty/Region" }; 
    /**
     * "#" becomes a separator and index 1 becomes a submenu holding the subitem entries;
     * MenuAction matches clicks against these strings by index, so reordering them changes which
     * action runs.
     */
    private final String[] item = { "Send Message", "Send Other", "Send File", "#", "Request Appointment...", "#", "View Profile", "Add to Contacts...", "Bookmark User", "Block User" };
    private final String[] subitem = { "Send Flower" };

    public SearchTableThread(HSearchDialog dialog, Cursor cursor) {
	this.cursor = cursor;
	sd = dialog;
    }
    
    /**
     * A null or already empty list is left alone; otherwise the vector is kept and only emptied.
     */
    @Override
    public void clear() {
	if(searchItem!=null && !searchItem.isEmpty()) {
	    searchItem.clear();
	}
    }
    
    /**
     * Returns a placeholder panel holding only the "Searching" label. This is also the only place
     * pl is created, and initResultTable attaches pl to each result table, so this must be called
     * before run builds one or the table gets no mouse handling.
     */
    @Override
    public JComponent getEmptyResult() {
	if(pl==null) {
	    pl = new PopupListener();
	}
	return initResultTable(null);
    }
    
    /**
     * Takes the part before the first colon of the selected row's entry, so it needs a selected
     * row and a filled searchItem.
     */
    @Override
    public String getSelectedUID() {
	return searchItem.get(t.getSelectedRow()).split(":")[0];
    }
    
    /**
     * Counts the criteria that are set, meaning non-empty and not starting with "Any"; userID also
     * sets flag, and online never counts. Example: userID "abc" with everything else "Any" gives
     * total 1 and flag 1, so only a token lookup is sent; adding gender "F" makes total 2 and
     * sends the full request.
     */
    private DOMTag initRequestType(String userID, String country, String cityState, String language, String gender, String maritalStatus, String age, String online) {	
	String uid;
	int total = 0;
	int flag = 0;
	
	if(userID!=null && userID.length()>0) {
	    uid = userID.trim();
	    total++;
	    flag = 1;
	}
	else {
	    // An empty id goes out as "Any" in the full request.
	    uid = "Any";
	}
	
	if(country!=null && country.length()>0 && !country.startsWith("Any")) {
	    country = country.trim();
	    total++;
	}
	
	// Only cityState is rewritten to "Any" when unset; the other unset criteria are sent exactly
	// as given.
	if(cityState==null || cityState.length()<=0 || cityState.startsWith("Any")) {
	    cityState = "Any";
	}
	else {
	    cityState = cityState.trim();
	    total++;
	}
	
	if(language!=null && language.length()>0 && !language.startsWith("Any")) {
	    language = language.trim();
	    total++;
	}
	
	if(gender!=null && gender.length()>0 && !gender.startsWith("Any")) {
	    gender = gender.trim();
	    total++;
	}
	
	if(maritalStatus!=null && maritalStatus.length()>0 && !maritalStatus.startsWith("Any")) {
	    maritalStatus = maritalStatus.trim();
	    total++;
	}
	
	if(age!=null && age.length()>0 && !age.startsWith("Any")) {
	    age = age.trim();
	    total++;
	}
	
	// a search by user id alone is sent as a token lookup
	if(total ==1 && flag==1) {
	    return initRequest(uid);
	}
		
	DOMTag instruction = new DOMTag("http://www.namespace.example", "MatchMaker");
	// The count argument is 8 here and 1 in initRequest, equal to the number of tags each request
	// appends.
	DOMTag request = new DOMTag("http://www.namespace.example", "userSearch", "garmeto.server.instruction.MatchMaker", false, 8, true);
	
	// Each tag also carries its value's class name, which is String for every value here.
	request.appendTag("uid", uid.getClass().getName(), uid, false);
	request.appendTag("country", country.getClass().getName(), country, false);
	request.appendTag("cityState", cityState.getClass().getName(), cityState, false);
	request.appendTag("language", language.getClass().getName(), language, false);
	request.appendTag("gender", gender.getClass().getName(), gender, false);
	request.appendTag("maritalStatus", maritalStatus.getClass().getName(), maritalStatus, false);
	request.appendTag("age", age.getClass().getName(), age, false);
	request.appendTag("isOnline", online.getClass().getName(), online, false);
	instruction.appendDocument(request);
	return instruction;
    }
    
    /**
     * Sends only the id, as a token tag, inside the same MatchMaker/userSearch envelope.
     */
    private DOMTag initRequest(String userID) {
	DOMTag instruction = new DOMTag("http://www.namespace.example", "MatchMaker");
	DOMTag request = new DOMTag("http://www.namespace.example", "userSearch", "garmeto.server.instruction.MatchMaker", false, 1, true);
	
	request.appendTag("token", userID.getClass().getName(), userID, false);
	instruction.appendDocument(request);
	return instruction;
    }
    
    /**
     * Builds a fresh panel on every call and replaces searchStatus, and t when there are rows, so
     * these fields always point at the most recently built panel. With null or empty data the
     * panel holds only the status label.
     */
    private JComponent initResultTable(final ResultantData[] data) {
	JPanel cont = new JPanel(new BorderLayout());
	
	searchStatus = new JLabel("Searching, Please wait...");
	searchStatus.setBorder(new EmptyBorder(5, 10, 5, 5));
	cont.add(searchStatus, BorderLayout.NORTH);

	if(data!=null && data.length>0) {
	    t = new JTable(new ResultTableModel(data));
	    t.setShowGrid(false);
	    t.setSelectionBackground(DefaultTheme.LIGHT_PINK_THEME);
	    t.setCellSelectionEnabled(false);
	    t.setColumnSelectionAllowed(false);
	    t.setRowSelectionAllowed(true);
	    t.setIntercellSpacing(new Dimension(0, 1));
	    t.setRowHeight(20);

	    HUserSearchTableRenderer renderer = new HUserSearchTableRenderer(sd.getAddButton());
	    // The model reports String for every column, so this renderer draws every cell.
	    t.setDefaultRenderer(String.class, renderer);
	    t.addMouseListener(pl);
	    t.getTableHeader().setDefaultRenderer(new HTableCellRenderer());

	    // With Swing's default preferred width of 75, these ratios give 75, 150, 37, 112 and 97
	    // pixels.
	    initColumnWidth(t.getColumnModel().getColumn(0), 1F);
	    initColumnWidth(t.getColumnModel().getColumn(1), 2F);
	    initColumnWidth(t.getColumnModel().getColumn(2), .5F);
	    initColumnWidth(t.getColumnModel().getColumn(3), 1.5F);
	    initColumnWidth(t.getColumnModel().getColumn(4), 1.3F);

	    HScrollPane sp = new HScrollPane(t);
	    sp.setBorder(new EmptyBorder(0, 0, 0, 0));
	    cont.add(sp, BorderLayout.CENTER);
	}
	
	CompoundBorder cb = new CompoundBorder(new EmptyBorder(10, 1, 1, 1), new LineBorder(new Color(197, 197, 197), 1));
	cont.setBorder(new CompoundBorder(cb, new EmptyBorder(1, 1, 1, 1)));	

	return cont;
    }
    
    /**
     * The cast truncates toward zero: 75 at ratio 0.5 gives 37.5, stored as 37.
     */
    private void initColumnWidth(TableColumn column, float ratio) {
	int result = (int)((float)column.getPreferredWidth() * ratio);
	column.setPreferredWidth(result);
    }
    
    /**
     * Walks item in order, adding a separator for "#", the submenu at index 1 and a
     * MenuAction-backed item for each other label. The subitem loop then fills that submenu, so it
     * relies on index 1 not being "#".
     */
    private void initMenu() {
	JMenu menu = null; 
	MenuAction action = new MenuAction();
	
	for(int i=0; i<item.length; i++) {
	    if(item[i].compareTo("#")==0) {
		popup.add(new JSeparator());
	    }
	    else {
		if(i==1) {
		    menu = new JMenu(item[i]);
		    popup.add(menu);
		}
		else {
		    JMenuItem mi = new JMenuItem(item[i]);
		    mi.addActionListener(action);
		    popup.add(mi);
		}
	    }
	}
	
	for(int j=0; j<subitem.length; j++) {
	    JMenuItem mi = new JMenuItem(subitem[j]);
	    mi.addActionListener(action);
	    menu.add(mi);
	}
    }
    
    /**
     * Steps run in order: request, send, parse, sort, fill searchItem, build the table, then set
     * the status text.
     */
    @Override
    public void run() {	
	ResultantData[] data = null;
	
	DOMTag instruction = initRequestType(id, ct, cs, l, g, ms, a, ol);
	ByteVector outData = new ByteVector(2);
	outData.setInstruction(instruction.toString().getBytes());

	// Blocks until the reply arrives; a null or empty reply skips parsing and leaves both data and
	// info null.
	String xml = ClientAdapter.instructionRequest(outData, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
	String info = null;
	
	if(xml!=null && xml.length()>0) {
	    Document doc = DOMTag.parse(xml);
	    
	    NodeList uidList = doc.getElementsByTagName("uid");
	    
	    if(uidList!=null) {
		int size = uidList.getLength();
		
		// The six tag lists are read in parallel by index, so the reply must carry each tag once
		// per uid, in the same order, each with a text child.
		if(size>0) {
		    NodeList hiitchometerList = doc.getElementsByTagName("hiitchometer");
		    NodeList displayNameList = doc.getElementsByTagName("displayName");
		    NodeList stateList = doc.getElementsByTagName("state");
		    NodeList cityStateList = doc.getElementsByTagName("cityState");
		    NodeList countryList = doc.getElementsByTagName("country");
		    searchItem = new Vector<String>(size);

		    data = new ResultantData[size];

		    for(int k=0; k<size; k++) {
			// Checked once per row; returning here skips showResults, so a stopped search leaves
			// the dialog as it was.
			if(endThread) {
			    return;
			}
			
			data[k] = new ResultantData();
			
			Node garmeto = hiitchometerList.item(k);
			data[k].hiitchometer = garmeto.getChildNodes().item(0).getTextContent();
			
			Node name = displayNameList.item(k);
			data[k].displayName = name.getChildNodes().item(0).getTextContent();

			Node state = stateList.item(k);
			data[k].onlineState = state.getChildNodes().item(0).getTextContent();

			Node city = cityStateList.item(k);
			data[k].cityState = city.getChildNodes().item(0).getTextContent();

			Node country = countryList.item(k);
			data[k].country = country.getChildNodes().item(0).getTextContent();

			Node userid = uidList.item(k);
			data[k].uid = userid.getChildNodes().item(0).getTextContent();
		    }
		}
	    }
	    
	    // Read even when no uid was found, so the status can still report an empty search.
	    info = TagExtractor.extractTagValue(doc, "information");
	}
	
	if(data!=null) {
	    if(data.length>1) {
		// compare ignores its own instance, so any element can serve as the comparator. Rows "60",
		// "95", "80" come out as 95, 80, 60.
		Arrays.sort(data, data[0]);
	    }
	    
	    if(data.length>0) {
		for(int j=0; j<data.length; j++) {
		    // Each add runs under the vector's own lock.
		    synchronized (searchItem) {
			searchItem.add(data[j].uid + ":" + data[j].displayName);
		    }
		}
		
		// The double-click hint is added only when rows exist, and only takes effect if the
		// information text contains </html>.
		info = info.replace("</html>", " Double click on item to view user profile.</html>");
	    }
	}
	
	// initResultTable replaces searchStatus with a new label, so the text must be set after it
	// returns to land on the panel being shown.
	sd.showResults(cursor , initResultTable(data));
	searchStatus.setText(info);
    }
 
    @Override
    public void setParameter(String userID, String country, String cityState, String language, String gender, String maritalStatus, String age, String online) {
	id = userID;
	ct = country;
	cs = cityState;
	l = language;
	g = gender;
	ms = maritalStatus;
	a = age;
	ol = online;
    }
     
    @Override
    public void stop() {
	endThread = true;
    }

    /**
     * Read-only model over the sorted rows; null data gives zero rows and zero columns.
     */
    private class ResultTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 620455914493669729L;

	private ResultantData[] data;
	
        public ResultTableModel(ResultantData[] data) {
            this.data = data;
        }

        @Override
        public String getColumnName(int col) {
            return header[col];
        }
        
        @Override
        public int getRowCount() {
            if(data!=null) {
        	return data.length;
            }
            
            return 0;
        }

        @Override
        public int getColumnCount() {
            if(data!=null) {
        	return 5;
            }
            
            return 0;
        }

        @Override
        public Object getValueAt(int row, int col) {
            if(data!=null && col==0) {
            	return data[row].hiitchometer;
            }
            else if(data!=null && col==1) {
                return data[row].displayName;
            }
            else if(data!=null && col==2) {
                return data[row].onlineState;
            }
            else if(data!=null && col==3) {
                return data[row].cityState;
            }
            else if(data!=null && col==4) {
                return data[row].country;
            }
            else if(data!=null) {
                return data[row].uid;
            }
            
            return null;
        }

        @Override
        public boolean isCellEditable(int row, int col) {
            return false;
        }

        @Override
        public Class<String> getColumnClass(int c) {
            return String.class;
        }
        
    }
    
    /**
     * One parsed result row, which also serves as the comparator used to sort the rows.
     */
    private class ResultantData implements Comparator<ResultantData> {
	protected String hiitchometer;
	protected String displayName;
	protected String onlineState;
	protected String cityState;
	protected String country;
	protected String uid;
	
	/**
	 * Parses hiitchometer as an int and orders larger values first; equal values return 0, and
	 * since Arrays.sort on objects is stable, ties keep the reply's order.
	 */
	@Override
	public int compare(ResultantData t, ResultantData u) {
	    int vt = Integer.parseInt(t.hiitchometer);
	    int vu = Integer.parseInt(u.hiitchometer);
	    
	    if(vt > vu) {
		return -1;
	    }
	    else if(vt < vu) {
		return 1;
	    }
	    
	    return 0;
	}
    }
    
    private class PopupListener extends MouseAdapter {
	@Override
	public void mouseClicked(MouseEvent e) {
	    // A double click opens the profile of the selected row, passing the uid and display name
	    // split back out of searchItem.
	    if(e.getClickCount()==2) {
		String value = searchItem.get(t.getSelectedRow());
		String vector[] = value.split(":");
		
		if(vector[0]!=null) {
		    DataBrowsingManager.displayProfile(sd.getContentPanel(), vector[0], vector[1]);
		}
	    }
	}
	
	@Override
	public void mousePressed(MouseEvent e) {
	    // Any non-primary button toggles the menu, which is built on first use and shown at the
	    // click's x, just below the selected row's cell.
	    if (e.getButton() != MouseEvent.BUTTON1) {   
		if(popup==null) {
		    popup = new JPopupMenu("Search Item Menu");
		    initMenu();
		}
		
		if(!popup.isVisible()) {
        	    Rectangle rect = t.getCellRect(t.getSelectedRow(), t.getSelectedColumn(), true);
        	    popup.show(t, e.getX(), rect.y + rect.height);
		}
		else {
		    popup.setVisible(false);
		}
	    }
	}
    }
    
    private class MenuAction implements ActionListener {
	@Override
	public void actionPerformed(ActionEvent e) {
	    // Matches the clicked item's label against item and subitem by index; separators and the
	    // "Send Other" submenu header never reach here. Any exception from the chosen handler is
	    // logged instead of reaching the event thread.
	    String option = ((JMenuItem)e.getSource()).getText();
	    String value = searchItem.get(t.getSelectedRow());
	    String vector[] = value.split(":");
	    
	    if(vector[0]!=null) {
		try {
		    if(item[0].compareTo(option)==0) {
        		InboxManager.sendMessage(vector[0], sd.getDialog());
        	    }
		    else if(item[2].compareTo(option)==0) {
			HUploadFileDialog.show(sd.getDialog(), vector[0]);
        	    }
		    else if(item[4].compareTo(option)==0) {
			HAppointmentDialog.show(sd.getDialog(), vector[0]);
        	    }
        	    else if(item[6].compareTo(option)==0) {
        		DataBrowsingManager.displayProfile(sd.getContentPanel(), vector[0], vector[1]);
        	    }
        	    else if(item[7].compareTo(option)==0) {
        		ContactsManager.addContact(vector[0], null, sd.getDialog(), true, true, null);
        	    }
		    else if(item[8].compareTo(option)==0) {
			ContactsManager.addBookmark(sd.getDialog(), vector[0]);
        	    }
		    else if(item[9].compareTo(option)==0) {
			// The local block list is updated, and the preference dialog told to restore it, only
			// when blockUser returns true.
			boolean flag = PrivacyManager.blockUser(sd.getDialog(), vector[0], false);
			
			if(flag) {
			    PrivacyManager.updateLocalBlockList(vector[0]);
			    HPreferenceDialog.setRestoreBlockList(true);
			}
        	    }	    
		    else if(subitem[0].compareTo(option)==0) {
			HFlowerSelectionDialog.show(sd.getDialog(), vector[0]);
		    }
		} catch(Exception ex) {
		    SystemLogger.printException(ex);
		}
	    }
	}
    }
}
