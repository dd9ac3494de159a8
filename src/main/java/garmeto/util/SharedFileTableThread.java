/*
 * Loads the file list shared under one id from the default server, shows it in a
 * sortable-by-popularity table inside a DisplayableSharedItem, and starts downloads from that
 * table. run() sends a synchronize request built from the id, parses the returned XML into
 * ResultantData rows, sorts them by download count and hands the built component to showResults.
 * searchResults keeps a "uid:fileName" entry per row in the same sorted order, so the selected
 * table row index looks up the entry that the mouse listener, popup menu and DownloadThread act
 * on. stop() sets a flag that run() polls between steps, and downloadDir is static, so it is
 * shared by every instance.
 */
package garmeto.util;

import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.DisplayableSharedItem;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaSharedFolder;
import garmeto.client.ClientAdapter;
import garmeto.client.DataBrowsingManager;
import garmeto.client.SandboxManager;
import garmeto.client.SharedFolderManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.lnf.HSharedItemRenderer;
import garmeto.client.lnf.HTableCellRenderer;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.dialog.HProgressDialog;
import garmeto.client.widget.dialog.HUploadSharedFileDialog;
import garmeto.client.widget.panel.HGeneralPreferencePanel;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.util.xml.DOMTag;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SharedFileTableThread implements Runnable 
{
	/**
	 * Set by stop() from another thread and polled by run(); once true, run() returns without
	 * showing anything further.
	 */
	private boolean endThread;
	/**
	 * Holds "uid:fileName" per row, filled after sorting so index i matches table row i; null
	 * until run() parses at least one uid.
	 */
	private Vector<String> searchResults;
	/**
	 * Column titles; their order matches the column indices used in ResultTableModel.getValueAt.
	 */
	private final String []header = {"Shared", "File Name", "Description", "Size", "Type"};
	private JTable table;
	private String id;
	private SelectionListener selectionListener;
	private DisplayableSharedItem displayable;
	private JPopupMenu popup;
	/**
	 * "#" becomes a separator; MenuAction matches clicks by comparing item text with entries 0, 1
	 * and 3.
	 */
	private final String []menuItems = {"Download File", "Share New File", "#", "Remove File"};
	/**
	 * Static, so setting it from any instance changes the target folder for all; once set it
	 * always ends with File.separator.
	 */
	private static String downloadDir;
	/**
	 * True only after the server reply contained "<blocked>"; reset at the start of each run().
	 */
	private boolean isBlocked;
	private boolean isPopupDisabled;
	
	public SharedFileTableThread(DisplayableSharedItem displayable, String id)
	{
		this.id = id;
		this.displayable = displayable;
		// A null or empty stored directory leaves the current static value unchanged.
		setDownloadDirectory(HGeneralPreferencePanel.restoreDownloadDirectory());
	}
	
	/**
	 * Returns 0 before run() has found any items, and also after a blocked or empty reply.
	 */
	public int getItemCount()
	{
		if(searchResults != null)
		{
			return searchResults.size();
		}
		
		return 0;
	}
	
	private void initMenu()
	{
		MenuAction mca = new MenuAction();
        
        JMenuItem mi = null;
        
        // Builds the popup once; each real item shares the same MenuAction listener.
        for(int i=0;i< menuItems.length;i++)
        {
            if(menuItems[i].compareTo("#") == 0)
            {
                popup.add(new JSeparator());
            }
            else
            {
                mi = new JMenuItem(menuItems[i]);
                mi.addActionListener(mca);
                popup.add(mi);
            }
        }		
	}
	
	
	/**
	 * Returns null for a null or empty id; otherwise a synchronize instruction for that id as XML.
	 */
	private DOMTag initRequestType(String id)
	{
		if(id != null && id.length()>0)
		{
			MetaSharedFolder msf = new MetaSharedFolder();
	        msf.addSynchronizeInstruction(id);
	        DOMTag xml = msf.getXML();
	        
	        return xml;
		}	
		
		return null;
	}
	
	
	/**
	 * With null or empty data only an empty transparent panel is returned; otherwise it also
	 * stores the new JTable in the table field, replacing any earlier one.
	 */
	private JComponent initResultTable(ResultantData []data)
	{
		JPanel norpanel = new JPanel(new BorderLayout());
		norpanel.setOpaque(false);
		
		if(data != null && data.length > 0)
		{			
			table = new JTable(new ResultTableModel(data));
			
			table.setShowGrid(false);
			table.setOpaque(false);
			table.setSelectionBackground(DefaultTheme.LIGHT_PINK_THEME);
			
			table.setCellSelectionEnabled(false);
			table.setColumnSelectionAllowed(false);
			table.setRowSelectionAllowed(true);	
			table.setIntercellSpacing(new Dimension(0, 1));		
			
			HSharedItemRenderer cr = new HSharedItemRenderer();
			// Applies to every cell because getColumnClass reports String for all columns.
			table.setDefaultRenderer(String.class, cr);
			
			table.addMouseListener(selectionListener);
			
			JTableHeader header = table.getTableHeader();			
			header.setDefaultRenderer(new HTableCellRenderer());
			
			// Scales the default preferred widths, e.g. Swing's default 75 becomes 45 for column 0
			// and 150 for the description column.
			initColumnWidth(table.getColumnModel().getColumn(0), 0.6f);
			initColumnWidth(table.getColumnModel().getColumn(1), 1f);
			initColumnWidth(table.getColumnModel().getColumn(2), 2f);
			initColumnWidth(table.getColumnModel().getColumn(3), 1f);
			initColumnWidth(table.getColumnModel().getColumn(4), 0.4f);
			
			// The header is placed explicitly above the table in the same panel, so it scrolls
			// together with the rows inside the scroll pane.
			norpanel.add(header, BorderLayout.NORTH);
			norpanel.add(table, BorderLayout.CENTER);	
			
			HScrollPane sp = new HScrollPane(norpanel);
			sp.setOpaque(false);
			sp.getViewport().setOpaque(false);
			
			return sp;
		}
		
		return norpanel;
	}
	
	
	/**
	 * Multiplies the current preferred width by factor and truncates, e.g. 75 * 0.4 = 30.0 gives
	 * 30.
	 */
	private void initColumnWidth(TableColumn column, float factor)
	{
		column.setPreferredWidth((int)(column.getPreferredWidth()*factor));
	}
	
	
	public boolean isBlocked()
	{
		return isBlocked;
	}
	
	
	public void setPopupDisabled(boolean disabled)
	{
		this.isPopupDisabled = disabled;
	}
	
	
	public void run()
	{
		ResultantData []data = null;
		// Cleared first so a rerun after a blocked reply reports the new state.
		isBlocked = false;
		
		DOMTag xml = initRequestType(id);        
        ByteVector report = new ByteVector(2);
        report.setInstruction(xml.toString().getBytes());
        
        // Checked before the network call so a stop() issued early avoids the request.
        if(endThread)
        {
        	return;
        }
		
        String result = ClientAdapter.instructionRequest(report, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
        
        // A blocked reply shows a private notice instead of the table and skips parsing.
        if(result.indexOf("<blocked>") != -1)
        {
        	JLabel warning = new JLabel("Shared files are set as private.");
        	warning.setHorizontalAlignment(JLabel.CENTER);
        	warning.setOpaque(false);
        	displayable.showResults(warning);
        	isBlocked = true;
        	
        	return;
        }
        
        Document doc = DOMTag.parse(result);
        
        // The number of uid elements decides the row count; zero uids falls through to the "No
        // shared items" label.
        NodeList uidNodeSet = doc.getElementsByTagName("uid");            

        if(uidNodeSet!=null)
        {
            int personCount = uidNodeSet.getLength();
                        
            if(personCount>0)
            {
            	// Created once and reused, so repeated runs attach the same listener to each new
            	// table.
            	if(selectionListener == null)
            	{
            		selectionListener = new SelectionListener();
            	}
            	
            	// The lists are read in parallel: the i-th element of each tag forms row i, so
            	// every tag list must hold at least as many items as there are uids.
            	NodeList nameNodeSet = doc.getElementsByTagName("name");
            	NodeList downloadedSet = doc.getElementsByTagName("downloaded");
            	NodeList messageSet = doc.getElementsByTagName("message");
            	NodeList sizeSet = doc.getElementsByTagName("size");
            	NodeList typeSet = doc.getElementsByTagName("extension"); 
            	
                searchResults = new Vector<String>(personCount);
                data = new ResultantData[personCount];
                
                for(int i=0;i<personCount;i++)
                {
                	if(endThread)
                    {
                    	return;
                    }
                	
                	data[i] = new ResultantData();
                	
                	data[i].count = downloadedSet.item(i).getTextContent();
                	data[i].fileName = nameNodeSet.item(i).getTextContent();
                	data[i].description = messageSet.item(i).getTextContent();
                	data[i].size = sizeSet.item(i).getTextContent();
                	data[i].type = typeSet.item(i).getTextContent();
                	data[i].uid = uidNodeSet.item(i).getTextContent();
                }
            }
        }
		
        if(data != null && data.length > 0)
        {
        	if(endThread)
            {
            	return;
            }
        	
        	if(data.length > 1)
        	{
        		// Any element can act as the comparator because compare reads only its two
        		// arguments; e.g. counts 2, 9, 5 end up ordered 9, 5, 2.
        		Arrays.sort(data, data[0]);
        	}
        	
        	for(int i=0;i<data.length;i++)
        	{
        		if(endThread)
                {
                	return;
                }
        		
        		// Entries are added only after sorting, which keeps their indices aligned with the
        		// table rows.
        		synchronized (searchResults)
        		{
        			searchResults.add(data[i].uid+":"+data[i].fileName);
				}       		
        	}
        	
        	if(endThread)
            {
            	return;
            }
        	
        	// The table is built and shown only after the last stop check, so a stopped run never
        	// replaces what is displayed.
        	displayable.showResults(initResultTable(data));
        }
        else
        {
        	JLabel warning = new JLabel("No shared items were found.");
        	warning.setHorizontalAlignment(JLabel.CENTER);
        	warning.setOpaque(false);
        	displayable.showResults(warning);
        }
	}
	
	
	
	/**
	 * Adds a trailing separator so downloadDir + name forms a path, e.g. "/tmp/dl" becomes
	 * "/tmp/dl/".
	 */
	public static void setDownloadDirectory(String directory)
	{
		if(directory != null && directory.length() > 0)
		{
			downloadDir = directory;
			
			if(!downloadDir.endsWith(File.separator))
			{
				downloadDir += File.separator;
			}
		}
	}
	
	
	/**
	 * Decides what to do with an existing local copy of the selected file, then starts a
	 * DownloadThread at minimum priority; every error path shows a dialog and returns without
	 * downloading.
	 */
	private void startDowload()
	{
    	// Splits the selected row's entry at colons into uid and file name.
    	String []details = searchResults.get(table.getSelectedRow()).split(":");	  
    	
    	File dest = new File(downloadDir+details[1]);
    	
    	// Rejects file names that resolve outside the download folder, before any existing file is
    	// touched.
    	if(!isInsideDownloadDirectory(dest))
    	{
    		HOptionDialog.showMessageDialog("Garmeto - Permission Warning", "<html>Unable to save <b>"+dest.getName()+"</b> outside the download directory.</html>");
    		return;
    	}
    	
    	if(dest.exists())
    	{
    		if(!dest.canRead() || !dest.canWrite())
    		{
    			HOptionDialog.showMessageDialog("Garmeto - Permission Warning", "<html>Unable to override existing file <b>"+dest.getName()+"</b>.</html>");
    			return;
    		}
    		
    		// The remote size comes from the Size column text of the selected row, parsed as a
    		// long.
    		long remoteSize = new Long(((String)table.getValueAt(table.getSelectedRow(), 3)));
    		long localSize = dest.length();
    		
    		// Local file smaller than the remote one: a dialog result of 2 deletes it before
    		// downloading; any other result keeps it and downloads anyway.
    		if(localSize<remoteSize)
    		{    			
                if(HOptionDialog.showConfirmationDialog(null,"Garmeto - Partial File Exists", "<html><b>"+dest.getName()+"</b> seems to have been partially downloaded." +
                		"<br><br><center><b>Do you want to resume the download?</b></center></html>",0) == 2)
                {
                    if(!dest.delete())
                    {
                    	HOptionDialog.showMessageDialog("Garmeto - File Delete Error", "<html>Uable to remove partial downloaded file <b>"+dest.getName()+"</b>.</html>");
                		return;
                    }
                }  
    		}
    		else
    		{	
    			// Equal sizes: a result of 2 cancels; otherwise the old file is deleted and
    			// downloaded again.
    			if(localSize == remoteSize)
                {
	                if(HOptionDialog.showConfirmationDialog(null,"Garmeto - File Already Downloaded", "<html>File <b>"+dest.getName()+"</b> already appears to be downloaded." +
	                		"<br><br><center><b>Do you want to override it?</b></center></html>",0) == 2)
	                {
	                    return;
	                } 
	                
	                if(!dest.delete())
                    {
	                	HOptionDialog.showMessageDialog("Garmeto - File Delete Error", "<html>Uable to remove previous downloaded file <b>"+dest.getName()+"</b>.</html>");
                		return;    				
                    } 
                } 
	            else
	            {
	                // A local file larger than the remote size is deleted without asking.
	                if(!dest.delete())
	                {
	                	HOptionDialog.showMessageDialog("Garmeto - File Delete Error", "<html>Uable to remove corrupted file <b>"+dest.getName()+"</b>.</html>");
                		return;    				
	                }                
	            }   
    		}
    	}
    		
    	// DownloadThread reads the selected row again when it runs, so it uses whichever row is
    	// selected at that moment.
    	Thread downloader = new Thread(new DownloadThread());
    	downloader.setPriority(Thread.MIN_PRIORITY);
    	downloader.start();	    	
	}
	
	
	/**
	 * Only sets the flag; run() stops at its next check, and downloads already started are
	 * unaffected.
	 */
	public void stop()
	{
        this.endThread = true;
	}
	
	
	/**
	 * Compares canonical paths, so ".." and links are resolved first; e.g. with base "/home/u/dl/"
	 * the name "../x" resolves to "/home/u/x" and is rejected. An IOException also yields false.
	 */
	private static boolean isInsideDownloadDirectory(File dest)
	{
		try
		{
			String base = new File(downloadDir == null ? "" : downloadDir).getCanonicalPath();
			
			// The trailing separator stops a sibling such as "/home/u/dl2" from matching base
			// "/home/u/dl".
			if(!base.endsWith(File.separator))
			{
				base += File.separator;
			}
			
			return dest.getCanonicalPath().startsWith(base);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	
	/**
	 * One row of parsed text values; also serves as the sort comparator.
	 */
	private class ResultantData implements Comparator<ResultantData>
	{
		protected String count;
		protected String fileName;
		protected String size;
		protected String type;
		protected String description;
		protected String uid;
		
		/**
		 * Sorts by descending numeric download count; a count that is not an int makes
		 * Integer.parseInt throw from the sort.
		 */
		public int compare(ResultantData o1, ResultantData o2)
		{
			int num1 = Integer.parseInt(o1.count);
			int num2 = Integer.parseInt(o2.count);
			
			if(num1 > num2)
			{
				return -1;
			}
			else
			{
				if(num1 < num2)
				{
					return 1;
				}
			}
			
			return 0;		
		}
	}
	
	
	/**
	 * Read-only model over the sorted rows; with null data it reports no rows and no columns.
	 */
	private class ResultTableModel extends AbstractTableModel
    {
        private static final long serialVersionUID = -5272708955525197803L;

        
		private ResultantData []data;
		
		public ResultTableModel(ResultantData []data)
		{
			this.data = data;
		}

        @Override
        public String getColumnName(int column)
        {
            return header[column];
        }

        public int getRowCount()
        {
        	if(data != null)
        	{
        		return data.length;
        	}
        	
        	return 0;
        }

        public int getColumnCount()
        {
        	if(data != null)
        	{
        		return 5;
        	}
        	
            return 0;
        }

        /**
         * Maps columns 0-4 to count, name, description, size and type.
         */
        public Object getValueAt(int rowIndex, int columnIndex)
        {
        	if(data != null)
        	{
        		if(columnIndex == 0)
                {
                    return data[rowIndex].count;
                }
                else
                {
                	if(columnIndex == 1)
                	{
        	            return data[rowIndex].fileName;
                	}
                	else
                	{
                		if(columnIndex == 2)
                    	{
            	            return data[rowIndex].description;
                    	}
                		else
                		{
                			if(columnIndex == 3)
                        	{
                	            return data[rowIndex].size;
                        	}
                    		else
                    		{
                    			if(columnIndex == 4)
                            	{
                    	            return data[rowIndex].type;
                            	}
                    			else
                    			{
                    				// Reached only for an index above 4, which the table never
                    				// asks for since getColumnCount returns 5.
                    				return data[rowIndex].uid;
                    			}
                    		}
                		}
                	}
                }
        	}
        	
            return null;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return false;
        }

        @Override
        public Class<String> getColumnClass(int columnIndex)
        {
            return String.class;
        }
    }
	
	
	/**
	 * A double left click downloads the selected row; any other button toggles the popup menu.
	 */
	private class SelectionListener extends MouseAdapter
	{
		@Override
		public void mouseClicked(MouseEvent e)
		{
			if(e.getButton()==MouseEvent.BUTTON1 && e.getClickCount()==2)
	        {
				startDowload();
	        }
		}

		@Override
		public void mousePressed(MouseEvent e)
		{
			// The popup appears only when a row is already selected and popups are not disabled.
			if(e.getButton() != MouseEvent.BUTTON1)
	        {
				if(table.getSelectedRow() != -1 && !isPopupDisabled)
				{
					// The popup is built lazily on first use and reused afterwards.
					if(popup == null)
					{
						popup = new JPopupMenu("Shared Item Menu");
						initMenu();  
					}
					
					if(!popup.isVisible())
					{
						Rectangle cell = table.getCellRect(table.getSelectedRow(), table.getSelectedColumn(), true);
						
						// Placed at the mouse x position just below the selected cell, in table
						// coordinates.
						popup.show(table, e.getX(), cell.y+cell.height);						
					}
					else
					{
						popup.setVisible(false);
					}
				}
	        }
		}
	}
	
	
	/**
	 * Acts on the row selected when the menu item is clicked.
	 */
	private class MenuAction implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{			
			JMenuItem selectedItem = (JMenuItem)e.getSource();
			String actionCommand = selectedItem.getText();
			
			// A click with no selected row would pass -1 to searchResults.get and throw.
			String []details = searchResults.get(table.getSelectedRow()).split(":");
			
			if(details[0] != null)
			{
				if(menuItems[0].compareTo(actionCommand)==0)
                {
                    // download clicked
                	startDowload();
                }
                else if (menuItems[1].compareTo(actionCommand) == 0)
                {
                    // share new file clicked
                	HUploadSharedFileDialog.show(null, HLoginPanel.getUID(), displayable);
                }
                else if (menuItems[3].compareTo(actionCommand) == 0)
                {
                    // remove item clicked
                	SharedFolderManager.removeItem(null, details[1]);
                	displayable.refresh();
                }
			}				
		}
	}
	
	
	/**
	 * Runs one download off the event thread, showing progress in a dialog and refreshing the view
	 * when the download finishes.
	 */
	private class DownloadThread implements Runnable
    {
    	private HProgressDialog progressDialog;
    	
    	public DownloadThread()
    	{
    		// The dialog is created on the thread that builds this object, the one calling
    		// startDowload.
    		progressDialog = new HProgressDialog();
    	}
    	
		public void run()
        {
        	final String []details = searchResults.get(table.getSelectedRow()).split(":");  
            
            // The download folder containment is checked again here because the selected row may
            // have changed since startDowload.
            if(details[0] != null && isInsideDownloadDirectory(new File(downloadDir+details[1])))
	        {
            	// The dialog is configured and shown on the event dispatch thread.
            	SwingUtilities.invokeLater(new Runnable()
            	{
            		public void run()
                	{
            			progressDialog.setResizable(false);
                		progressDialog.setLocationRelativeToParent();
                		progressDialog.setTitle("Garmeto - Download File ("+DataBrowsingManager.getDisplayName(details[0])+")");
                		progressDialog.setMessage(details[1]);
                		progressDialog.setSize(350, 240);
                		progressDialog.setVisible(true);
                	} 
            	});
            	
                // Yields so the queued dialog setup has a chance to run before the download
                // begins.
                Thread.yield();
            	
            	File dest = new File(downloadDir+details[1]);
            	long remoteSize = new Long(((String)table.getValueAt(table.getSelectedRow(), 3)));
            	// Blocks this thread until the download call returns, reporting progress through
            	// the dialog.
            	SandboxManager.downloadShared(details[0], details[1], dest, remoteSize, progressDialog);
            	
            	// The dialog is closed and the view refreshed only after the download call returns
            	// normally.
            	progressDialog.setVisible(false);
                progressDialog.dispose();
                
                displayable.refresh();
			}	            
        }
    }
}
