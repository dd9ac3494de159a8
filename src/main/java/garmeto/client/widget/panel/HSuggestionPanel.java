/*
 * Shows suggestions stored as files under a state directory in a table with a right-click menu,
 * and keeps a status line with the count of new ones. startRetrieval starts a RetrieveItemThread,
 * which shows a waiting message and checks the directory off the event thread, then on the event
 * thread calls readSummary to parse files into the static recievedItem list, rebuilds the table
 * with initResultTable and updates the label and HTogglePanel count. addSuggestion, the menu
 * actions and double-clicks all act on that shared list, which is mutated while synchronized on
 * itself. init must run to attach the label and content area.
 */
package garmeto.client.widget.panel;

import garmeto.arch.core.FileConstant;
import garmeto.arch.core.JITComponent;
import garmeto.arch.metadata.MetaEvent;
import garmeto.arch.metadata.MetaSuggestion;
import garmeto.client.Suggester;
import garmeto.client.SuggestionViewer;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.lnf.HItemsCellRenderer;
import garmeto.client.lnf.HTableCellRenderer;
import garmeto.client.widget.HScrollPane;
import garmeto.util.SystemLogger;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

/**
 * Customize panel to host suggestion. 
 * Recommendations will be driven up by this panel.
 *
 */
public class HSuggestionPanel extends JPanel implements JITComponent, ActionListener{
	private static final long serialVersionUID = 6672287308492051396L;
	/**
	 * Guards init so the label and content panel are added only once.
	 */
	private boolean isInit;
	private JLabel recievedStatus;
	private final String[] header = {"Type", "Item", "Status"};
	public static final String[] TYPE = {"Event"};
	/**
	 * Static and replaced by a new table on each rebuild; it keeps its last value when the list
	 * becomes empty.
	 */
	private static JTable resultTable;
	private PopupListener popupListener;
	private JPopupMenu popup;
	private final String[] item = {"View Suggestion", "#", "Remove Suggestion"};
	/**
	 * Each file in this directory is parsed as one MetaSuggestion by readSummary.
	 */
	private static final String suggestionDir = FileConstant.STATE_DIR + File.separator + "suggestion" + File.separator;
	/**
	 * Newest first, and list index equals table row index, because the model reads rows straight
	 * from it.
	 */
	private static Vector<MetaSuggestion> recievedItem;
	private JComponent result;
	private JPanel contentPanel;
	/**
	 * Last retrieval thread; used to skip overlapping retrievals and to decide isFirst.
	 */
	private Thread prevThread;
	private static Suggester suggester;
	private static boolean isFirst;
	private SuggestionViewer suggestionViewer;

	/**
	 * Creates the panel and registers it with a new suggester.
	 */
	public HSuggestionPanel(){
		super(new BorderLayout());
		this.setOpaque(false);
		// The list is static, so constructing another panel replaces the list every instance
		// reads.
		recievedItem = new Vector<MetaSuggestion>(25);
		recievedStatus = new JLabel("No new suggestion found...");

		contentPanel = new JPanel(new BorderLayout());

		// Creates a suggester and hands this panel back to it, so resuggest can later find the
		// panel through it.
		suggester = new Suggester();
		suggester.setSuggestionPanel(this);
	}

	public void addSuggestion(MetaSuggestion suggestion){
		if(suggestion == null){
			return;
		}
		synchronized(recievedItem){
			// Inserted at index 0 so the newest suggestion is the top row.
			recievedItem.add(0, suggestion);
		}
		try{
			// STATUS[3] is the status readSummary leaves out of the list, so the file is not added
			// a second time on later reads; a failed save is only logged.
			suggestion.updateStatus(MetaSuggestion.STATUS[3]);
		}catch (Exception e){
			SystemLogger.printError(HSuggestionPanel.class.getName(), "Unable to save suggested event, file=" + suggestion.getFile());
		}
		startRetrieval();
	}
	
	public void actionPerformed(ActionEvent e){
		// Runs the suggester on a low-priority thread so the event thread is not blocked; the
		// event is not passed on.
		Thread thread = new Thread(new Runnable(){
			public void run(){
				suggester.actionPerformed(null);
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	@Override
	public void init() {
		if(!isInit){
			isInit = true;
			recievedStatus.setOpaque(false);
			recievedStatus.setBorder(new EmptyBorder(2, 10, 2, 2));
			add(recievedStatus, BorderLayout.NORTH);
			contentPanel.setOpaque(false);
			add(contentPanel, BorderLayout.CENTER);
		}
	}

	@Override
	public boolean isInit() {
		return isInit;
	}

	private void initMenu(){
		MenuAction action = new MenuAction();
		JMenuItem item;
		for(int i = 0; i < this.item.length; i++){
			// The "#" entry becomes a separator; the other entries share one MenuAction that
			// dispatches on the item text.
			if(this.item[i].compareTo("#") == 0){
				popup.add(new JSeparator());
			}else{
				item = new JMenuItem(this.item[i]);
				item.addActionListener(action);
				popup.add(item);
			}
		}
	}
	
	private void initColumnWidth(TableColumn column, float scale){
		// Scales the current preferred width, e.g. 75 at 0.3 gives 22.5, truncated to 22.
		column.setPreferredWidth((int)(column.getPreferredWidth() * scale));
	}

	private JComponent initResultTable(){
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		// With an empty list only an empty bordered panel is returned and no table is built.
		if(!recievedItem.isEmpty()){
			if(popupListener == null){
				popupListener = new PopupListener();
			}
			resultTable = new JTable(new ResultTableModel());
			resultTable.setShowGrid(false);
			resultTable.setSelectionBackground(DefaultTheme.LIGHT_PINK_THEME);
			resultTable.setCellSelectionEnabled(false);
			resultTable.setColumnSelectionAllowed(false);
			resultTable.setRowSelectionAllowed(true);
			resultTable.setIntercellSpacing(new Dimension(0, 1));
			resultTable.setOpaque(false);
			resultTable.setDefaultRenderer(String.class, new HItemsCellRenderer());
			resultTable.addMouseListener(popupListener);

			JTableHeader tableHeader = resultTable.getTableHeader();
			tableHeader.setDefaultRenderer(new HTableCellRenderer());
			// Type shrinks to 0.3 and Status to 0.5 of their width, leaving Item the widest
			// column.
			initColumnWidth(resultTable.getColumnModel().getColumn(0), 0.3f);
			initColumnWidth(resultTable.getColumnModel().getColumn(2), 0.5f);
			HScrollPane c = new HScrollPane(resultTable);
			c.setOpaque(false);
			c.getViewport().setOpaque(false);
			c.setBorder(new EmptyBorder(0, 0, 0, 0));
			panel.add(c, BorderLayout.CENTER);
			resultTable.repaint();
			Dimension dim = tableHeader.getPreferredSize();
			// Adds 4 pixels of height to the header.
			tableHeader.setPreferredSize(new Dimension(dim.width, dim.height + 4));
		}
		panel.setBorder(new EmptyBorder(1, 1, 1, 1));
		return panel;
	}
	
	public static void resuggest(){
		// Stops the running suggester and binds a new one to the same panel; the constructor must
		// have run first, or suggester is null.
		Suggester.stop();
		HSuggestionPanel panel = suggester.getSuggestionPanel();
		suggester = new Suggester();
		suggester.setSuggestionPanel(panel);
	}
	
	private void readSummary(){
		File file = new File(suggestionDir);
		if(file.exists()){
			File summaryFiles[] = file.listFiles();
			if(summaryFiles != null && summaryFiles.length > 0){
				MetaSuggestion suggestion;
				for(int i = 0; i < summaryFiles.length; i++){
					// Files that fail to parse come back null and are skipped.
					suggestion = MetaSuggestion.parse(summaryFiles[i]);
					if(suggestion != null){
						/*
						 * On the first retrieval, move every suggestion that is
						 * not in status[3] or status[4] to status[3].
						 */
						if(isFirst){
							try{
								String status = suggestion.getStatus();
								if(MetaSuggestion.STATUS[4].compareTo(status) != 0 && MetaSuggestion.STATUS[3].compareTo(status) != 0){
									suggestion = suggestion.updateStatus(MetaSuggestion.STATUS[3]);
								}
							}catch (Exception e){
								SystemLogger.printException(e);
							}
						}
						// Already listed suggestions are not added again; this depends on how
						// MetaSuggestion defines equality.
						if(!recievedItem.contains(suggestion)){
							// STATUS[3] entries stay out of the list; once expired their file is
							// deleted and events are cleaned up.
							if(MetaSuggestion.STATUS[3].compareTo(suggestion.getStatus()) == 0){
								if(suggestion.isExpired()){
									summaryFiles[i].delete();
									if(suggestion instanceof MetaEvent){
										((MetaEvent)suggestion).cleanup();
									}
								}
							}else{
								// Only STATUS[0] is flagged new, which adds the "[New]" tag and
								// counts toward validateNew.
								if(MetaSuggestion.STATUS[0].compareTo(suggestion.getStatus()) == 0){
									suggestion.setNew(true);
								}else{
									suggestion.setNew(false);
								}
								synchronized(recievedItem){
									recievedItem.add(0, suggestion);
								}
							}
						}
					}
				}
			}
		}
	}

	public void startRetrieval(){
		if(prevThread == null){
			// isFirst is true only for this panel's first retrieval; every later call clears it.
			if(!isFirst){
				isFirst = true;
			}
		}else{
			isFirst = false;
		}
		// A request made while a retrieval is still running is dropped, not queued.
		if(prevThread == null || !prevThread.isAlive()){
			prevThread = new Thread(new RetrieveItemThread());
			prevThread.setPriority(Thread.MIN_PRIORITY);
			prevThread.start();
		}
	}
	
	private void viewItem(MetaSuggestion suggestion){
		if(suggestionViewer == null){
			suggestionViewer = new SuggestionViewer();
		}
		MetaSuggestion updatedument = null;
		// Only type 0 (event) has a viewer; other types just repaint.
		if(suggestion.getType() == 0){
			updatedument = suggestionViewer.viewEvent((MetaEvent)suggestion);
		}
		if(updatedument != null){
			synchronized(recievedItem){
				// The updated object replaces the old one at the same index, so its row keeps its
				// position.
				int index = recievedItem.indexOf(suggestion);
				recievedItem.remove(suggestion);
				recievedItem.add(index, updatedument);
			}
		}
		if(resultTable != null){
			resultTable.revalidate();
			resultTable.repaint();
		}
	}

	private int validateNew(){
		MetaSuggestion[] current = null;
		int total = 0;
		synchronized(recievedItem){
			// Copies the list under the lock, then counts the new flags outside it.
			current = recievedItem.toArray(new MetaSuggestion[0]);
		}
		if(current != null && current.length > 0){
			for(int i = 0; i < current.length; i++){
				if(current[i].isNew()){
					total++;
				}
			}
		}
		return total;
	}
	
	private class MenuAction implements ActionListener{

		public void actionPerformed(ActionEvent e){
			String action = ((JMenuItem)e.getSource()).getText();
			MetaSuggestion suggestion = null;
			synchronized(recievedItem){
				suggestion = recievedItem.get(resultTable.getSelectedRow());
			}
			if(suggestion != null){
				// Dispatches by comparing the clicked item's text with the menu labels.
				if(item[0].compareTo(action) == 0){
					viewItem(suggestion);
				}else if(item[2].compareTo(action) == 0){
					delete(suggestion);
				}
			}
		}

		private void delete(MetaSuggestion suggestion){
			try{
				// Marking STATUS[3] keeps readSummary from listing it again and lets its file be
				// deleted once expired.
				suggestion.updateStatus(MetaSuggestion.STATUS[3]);
			}catch (Exception e){
				SystemLogger.printError(this.getClass().getName(), "Unable to save suggestion status, file=" + suggestion.getFile());
			}
			if(!recievedItem.isEmpty()){
				int index = resultTable.getSelectedRow();
				synchronized(recievedItem){
					// Removes by the selected row, relying on rows and list indices matching.
					recievedItem.remove(index);
				}
			}
			resultTable.revalidate();
			contentPanel.revalidate();
			// Refreshes the count shown at toggle index 0.
			HTogglePanel.setItemCount(0, recievedItem.size());
		}
	}
	
	private class PopupListener extends MouseAdapter{
		public void mousePressed(MouseEvent e){
			// Any button other than the left one opens the menu, which is built on first use.
			if(e.getButton() != MouseEvent.BUTTON1){
				if(popup == null){
					popup = new JPopupMenu("Autosuggestion Menu");
					initMenu();
				}
				if(!popup.isVisible()){
					int index = resultTable.getSelectedRow();
					if(index >= 0){
						Rectangle rectangle = resultTable.getCellRect(index, resultTable.getSelectedColumn(), true);
						// Opens at the mouse x, just below the selected row's cell.
						popup.show(resultTable, e.getX(), rectangle.y + rectangle.height);
					}
				}else{
					// Pressing again while the menu is showing hides it.
					popup.setVisible(false);
				}
			}
		}

		public void mouseClicked(MouseEvent e){
			// A double-click opens the selected suggestion, the same as View Suggestion.
			if(e.getClickCount() ==  2){
				MetaSuggestion suggestion = null;
				synchronized(recievedItem){
					suggestion = recievedItem.get(resultTable.getSelectedRow());
				}
				if(suggestion != null){
					viewItem(suggestion);
				}
			}
		}
	}

	private class ResultTableModel extends AbstractTableModel{
		private static final long serialVersionUID = -7698988756130276947L;

		public String getColumnName(int column) {
			return header[column];
		}

		public int getRowCount() {
			if(!recievedItem.isEmpty()){
				return recievedItem.size();
			}
			return 0;
		}

		public int getColumnCount() {
			return header.length;
		}
		
		public Object getValueAt(int rowIndex, int columnIndex){
			MetaSuggestion pattern = null;
			if(!recievedItem.isEmpty()){
				synchronized(recievedItem){
					pattern = recievedItem.get(rowIndex);
				}
				if(columnIndex == 0){
					// TYPE is indexed by the suggestion type; it holds only "Event", for type 0.
					return TYPE[pattern.getType()];
				}else if(columnIndex == 1){
					return pattern.getTitle();
				}else if(columnIndex == 2){
					String status = pattern.getStatus();
					if(pattern.isNew()){
						// New suggestions show e.g. "Pending [New]" when the status is "Pending".
						status = status + " " + "[New]";
					}
					return status;
				}
			}
			return null;
		}

		public boolean isCellEditable(int rowIndex, int columnIndex){
			return false;
		}

		public Class<String> getColumnClass(int columnIndex) {
			return String.class;
		}
	}

	private class RetrieveItemThread implements Runnable{
		public void run(){
			// First step on the event thread: drop the old table and show the waiting message.
			SwingUtilities.invokeLater(new Runnable(){
				public void run(){
					if(result != null){
						contentPanel.remove(result);
					}
					String searchCondition = "Proposing, Please wait...";
					recievedStatus.setText(searchCondition);
				}
			});
			Thread.yield();
			File file = null;
			File[] summary = null;
			file = new File(suggestionDir);
			if(file.exists()){
				// The directory is only listed here to see whether any files exist; it is created
				// if missing.
				summary = file.listFiles();
			}else{
				file.mkdirs();
			}
			final boolean hasSummary = summary != null && summary.length > 0;
			try{
				// invokeAndWait keeps this thread alive until the rebuild finishes, so
				// startRetrieval cannot start another one meanwhile.
				SwingUtilities.invokeAndWait(new Runnable(){
					public void run(){
						if(hasSummary){
							readSummary();
						}
						int index = -1;
						if(resultTable != null){
							// Saves the selected row before the table is replaced, so it can be
							// restored.
							index = resultTable.getSelectedRow();
						}
						result = initResultTable();
						contentPanel.add(result, BorderLayout.CENTER);
						contentPanel.revalidate();
						if(resultTable != null){
							HTogglePanel.setItemCount(0, resultTable.getRowCount());
						}else{
							HTogglePanel.setItemCount(0, 0);
						}
						// Restores the selection only if that row still exists after the rebuild.
						if(index >= 0 && index < resultTable.getRowCount()){
							resultTable.setRowSelectionInterval(index, index);
						}
						String searchCondition = "<html>You have <b>" + validateNew() + "</b> new suggestion(s).</html>";
						recievedStatus.setText(searchCondition);
					}
				});
			}catch (Exception e){
				SystemLogger.printException(e);
			}
		}
	}
}
