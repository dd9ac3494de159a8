/*
 * Shows one user's contacts as a paged grid of picture buttons, under a header with the contact
 * count, a public or private mode and paging controls. updateInfo stops any earlier load, clears
 * the grid and starts a low-priority ContactLoadingThread. That thread downloads the contacts,
 * lists one cached file per contact, and then shows either the private message or the page
 * controls and the first page. updateContacts puts placeholder buttons on the grid and then fills
 * in names and pictures, and BrowseButtonListener reloads it one page of setSize at a time. init
 * must run before updateInfo, because it creates the labels and the grid.
 */
package garmeto.client.widget.panel;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.HaltThread;
import garmeto.arch.core.JITComponent;
import garmeto.client.ContactsManager;
import garmeto.client.DataBrowsingManager;
import garmeto.client.GalleryManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HPreviewButton;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.dialog.HBrowseViewerDialog;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class BrowseContactsPanel extends JPanel implements JITComponent, HaltThread 
{
	private static final long serialVersionUID = -1604351967491901348L;
	
	private JPanel gridPanel = null;
	private JLabel info, mode, privateLabel, browseStatus;
	private boolean isInit = false;
	private PreviewClickAction selectAction = null;
	private String contactsDir = null;
	private HScrollPane scrollPane = null;
	private HBrowseViewerDialog viewerDialog = null;
	private BrowseSet browseSet = null;
	private JPanel browseButtonPanel = null;
	private JComponent browseHeadingPanel = null;
	/**
	 * The runnable of the latest load, kept so that a new updateInfo call or stopThreads can
	 * cancel it.
	 */
	private ContactLoadingThread prevThd = null;
	/**
	 * Stop flag used by page navigation; stopThreads raises it and BrowseButtonListener.update
	 * lowers it again before it loads a page.
	 */
	private Stop browseStop = new Stop();
	
	/**
	 * Contacts per page; the paging arithmetic in run, initBrowseButtons and BrowseButtonListener
	 * all rests on this value.
	 */
	private final int setSize = 12;
	
	public BrowseContactsPanel()
	{
		super(new BorderLayout());
		setOpaque(false);
	}
	
	/**
	 * Fills a placeholder button for one contact, whose uid is the file name. The image is looked
	 * up on the calling thread and the default picture is used when none is found; only the text
	 * and icon changes go to the event thread.
	 */
	private void addContact(File user, HPreviewButton button)
	{
		String uid = user.getName();
		String imageFileName = GalleryManager.grabUserImageName(uid);
		String name = DataBrowsingManager.getDisplayName(uid);
		
		button.setAutoResize(true);
		button.setData(uid);
		
		ImageIcon icon = ResourceLocater.getImageIcon(imageFileName);
		
		if(icon == null)
		{
			icon = ResourceLocater.getImageIcon(FileConstant.MISC_DIR + "misc_default.jpg");
		}
		
		final ImageIcon finalIcon = icon;
		
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				button.setText(name);
				button.setIcon(finalIcon);
				
				button.revalidate();
				button.repaint();
			}
		});
	}
	
	/**
	 * Relies on setDisplayFrame having supplied the dialog; the dialog is filled with the uid and
	 * name, then shown and brought to the front.
	 */
	public void displayContact(String uid, String name)
	{
		viewerDialog.setUID(uid);
		viewerDialog.setName(name);
		
		viewerDialog.setVisible(true);
		viewerDialog.getFrame().toFront();
	}
	
	/**
	 * Every button shares the single selectAction, so the listener must exist before any button is
	 * made; the ContactLoadingThread constructor creates it.
	 */
	private HPreviewButton initButton(String iconFile, String defaultStrTxt, String data)
	{
		HPreviewButton button = new HPreviewButton(iconFile, defaultStrTxt, false);
		button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		button.setData(data);
		
		// add listener
		button.addActionListener(selectAction);
		return button;
	}
	
	@Override
	public void init()
	{
		privateLabel = new JLabel("<html>User has disallowed public viewing of his/her information.</html>");
		privateLabel.setOpaque(false);
		privateLabel.setHorizontalAlignment(SwingConstants.CENTER);
		privateLabel.setVerticalAlignment(SwingConstants.CENTER);
		
		// Five columns is only the starting layout; paint sets the real column count from the
		// panel width.
		gridPanel = new JPanel(new GridLayout(0, 5, 2, 2));
		gridPanel.setBorder(new EmptyBorder(3, 5, 0, 5));
		gridPanel.setOpaque(false);
		
		browseHeadingPanel = initHeader();
		add(browseHeadingPanel, BorderLayout.NORTH);
		
		JPanel dummy = new JPanel(new BorderLayout());
		dummy.setOpaque(false);
		
		dummy.add(gridPanel, BorderLayout.NORTH);
		
		// wrap in scroll pane
		scrollPane = new HScrollPane(dummy);
		scrollPane.setOpaque(false);
		
		scrollPane.getViewport().setOpaque(false);
		scrollPane.setBorder(new EmptyBorder(2, 0, 2, 0));
		
		add(scrollPane, BorderLayout.CENTER);
		
		setBorder(new EmptyBorder(0, 1, 0, 1));
		isInit = true;
	}
	
	private JComponent initHeader()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(true);
		panel.setBackground(new Color(206, 206, 206));
		panel.setBorder(new EmptyBorder(3, 15, 3, 15));
		
		info = new JLabel("Loading, Please wait...");
		info.setOpaque(false);
		info.setFont(new Font("Tahoma", Font.PLAIN, 12));
		
		mode = new JLabel("Updating...");
		mode.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		mode.setOpaque(false);
		
		panel.add(info, BorderLayout.WEST);
		panel.add(mode, BorderLayout.EAST);
		
		return panel;
	}
	
	private JButton initBrowseButton(String iconImageName, String rolloverImageName, Border bdr)
	{
		JButton ret = new JButton(ResourceLocater.getImageIcon(iconImageName));
		ret.setContentAreaFilled(false);
		ret.setOpaque(false);
		ret.setBorder(bdr);
		ret.setFocusPainted(false);
		ret.setRolloverEnabled(true);
		ret.setRolloverIcon(ResourceLocater.getImageIcon(rolloverImageName));
		
		return ret;
	}
	
	private JPanel initBrowseButtons()
	{
		JPanel ret = new JPanel();
		ret.setOpaque(false);
		ret.setLayout(new BoxLayout(ret, BoxLayout.X_AXIS));
		
		int _last = setSize;
		
		if(browseSet.data.length < setSize)
			_last = browseSet.data.length;
		
		browseStatus = new JLabel("1-" + _last + " of " + browseSet.data.length + " ");
		Border bdr = new EmptyBorder(0, 0, 0, 0);
		JButton prev = initBrowseButton(FileConstant.BUTTON_DIR + "btn_prev2.gif", FileConstant.BUTTON_DIR + "btn_prev2_on.gif", bdr);
		JButton next = initBrowseButton(FileConstant.BUTTON_DIR + "btn_next2.gif", FileConstant.BUTTON_DIR + "btn_next2_on.gif", bdr);
		
		ret.add(browseStatus);
		ret.add(prev);
		ret.add(new JLabel(" "));
		ret.add(next);
		
		ret.setBorder(new EmptyBorder(0, 3, 0, 5));
		
		BrowseButtonListener listener = new BrowseButtonListener(prev, next);
		prev.addActionListener(listener);
		next.addActionListener(listener);
		
		return ret;
	}
	
	@Override
	public boolean isInit()
	{
		return isInit;
	}
	
	@Override
	public void paint(Graphics g)
	{
		super.paint(g);
		
		// About 54 pixels per column after a 20 pixel margin, with at least one column: a 300
		// pixel wide panel gives 280 / 54 = 5 columns.
		int width = getWidth() - 20;
		int col = Math.max(1, width / 54);
		
		gridPanel.setLayout(new GridLayout(0, col, 3, 3));
	}
	
	public void resetData()
    {
	    if(isInit)
	    {
	    	// Locks the same monitor as the button-creation loop in updateContacts, so a clear
	    	// does not run during that loop.
	    	synchronized (gridPanel)
			{
	    		gridPanel.removeAll();
	    		gridPanel.revalidate();
	    		gridPanel.repaint();
			}
	    }
	    
	    info.setText("Loading, Please wait...");
	    info.revalidate();
	    info.repaint();
	    
	    mode.setText("Updating...");
	    mode.revalidate();
	    mode.repaint();
    }
	
	public void setDisplayFrame(HBrowseViewerDialog viewer)
	{
		viewerDialog = viewer;
	}
	
	private void setPrivateDisplay()
	{
		remove(scrollPane);
		add(privateLabel, BorderLayout.CENTER);
		revalidate();
		
		mode.setText("Private");
		repaint();
	}
	
	private void setPublicDisplay()
	{
		remove(privateLabel);
		add(scrollPane, BorderLayout.CENTER);
		revalidate();
		
		mode.setText("Public");
		repaint();
	}
	
	/**
	 * The shared browseStop is raised only when a load has been started, so a page load is not
	 * cancelled before the first updateInfo.
	 */
	@Override
	public void stopThreads()
	{
		if(prevThd != null)
		{
			prevThd.stop();
			browseStop.isStop = true;
		}
	}
	
	public void updateInfo(String uid)
	{
		stopThreads();
		resetData();
		// The loading thread reads this path after the download, so it must be set before the
		// thread starts.
		contactsDir = FileConstant.CACHE_DIR + File.separator + uid + File.separator + "contacts";
		
		Thread thd = null;
		prevThd = new ContactLoadingThread(uid, this);
		thd = new Thread(prevThd);
		thd.setPriority(Thread.MIN_PRIORITY);
		thd.start();
	}
	
	/**
	 * Loads entries start (inclusive) to _last (exclusive) of browseSet.data. A first pass makes
	 * loading placeholders and queues them on the event thread. A second pass fills each one, so
	 * the grid appears before any picture is read. Both passes stop as soon as stopFlag is raised.
	 */
	private void updateContacts(int start, int _last, Stop stopFlag)
	{
		// initialize array, indexed relative to start
		HPreviewButton[] buttons = new HPreviewButton[_last - start + 1];
		
		synchronized (gridPanel)
		{
			for(int x = start; x < _last; x++)
			{
				if(stopFlag.isStop)
					return;
				
				if(browseSet != null && browseSet.data != null && browseSet.data.length > 0)
				{
					// The button's data is the file name, which addContact later sets again as the
					// uid.
					final HPreviewButton button = initButton(FileConstant.MISC_DIR + "misc_loading.gif", "Updating...", browseSet.data[x].getName());
					buttons[x - start] = button;
					
					SwingUtilities.invokeLater(new Runnable()
					{
						@Override
						public void run()
		                {
			                gridPanel.add(button);
		                    gridPanel.revalidate();
		                    gridPanel.repaint();
		                }
					});
				}
			}
		}
		
		// add stuff to the buttons
		for(int x = start; x < _last; x++)
		{
			// Checked per contact, so a cancelled load stops before it loads further pictures.
			if(stopFlag.isStop)
				return;
			
			if(browseSet != null && browseSet.data != null && browseSet.data.length > 0)
				addContact(browseSet.data[x], buttons[x - start]);
		}
	}
	
	/**
	 * Loads a user's contacts off the event thread. Its own isStop is checked between steps, and
	 * stopFlag is passed into updateContacts; stop raises both.
	 */
	private class ContactLoadingThread implements Runnable
	{
		private String uid;
		private Component parent;
		private boolean isStop;
		private Stop stopFlag = new Stop();
		
		protected ContactLoadingThread(String uid, Component parent)
		{
			this.uid = uid;
			this.parent = parent;
			
			if(selectAction == null)
				selectAction = new PreviewClickAction();
		}
		
		/**
		 * Method that displays a private flag message
		 * @param xml
		 */
		private void displayPrivateContent(String xml)
		{
			setPrivateDisplay();
			
			// A message containing "<blocked" only shows the private view. Otherwise the
			// "information" value is read and shown in a dialog unless it is "Unknown".
			if(!(xml.indexOf("<blocked") != -1))
			{
				org.w3c.dom.Document tag = DOMTag.parse(xml);
				String information = TagExtractor.extractTagValue(tag, "information");
				
				if(information.compareTo("Unknown") != 0)
					HOptionDialog.showMessageDialog(parent, "Garmeto - Contacts Download Error", information);
			}
			
			info.setText("<html><b>0</b> Contact(s)</html>");
		}
		
		/**
		 * Starts paging at page 0 over the listed files and replaces any earlier page control
		 * panel with a new one, centred between glue in the header.
		 */
		private void initBrowseHeader(File[] tmp)
		{
			browseSet = new BrowseSet();
			browseSet.data = tmp;
			browseSet.set = 0;
			
			if(browseButtonPanel != null)
			{
				browseHeadingPanel.remove(browseButtonPanel);
				browseButtonPanel = null;
			}
			
			if(browseButtonPanel == null)
			{
				JPanel browsePanel = initBrowseButtons();
				
				browseButtonPanel = new JPanel();
				browseButtonPanel.setOpaque(false);
				browseButtonPanel.setLayout(new BoxLayout(browseButtonPanel, BoxLayout.X_AXIS));
				browseButtonPanel.add(Box.createHorizontalGlue());
				browseButtonPanel.add(browsePanel);
				browseButtonPanel.add(Box.createHorizontalGlue());
			}
			
			if(!browseHeadingPanel.isAncestorOf(browseButtonPanel))
				browseHeadingPanel.add(browseButtonPanel, BorderLayout.CENTER);
		}
		
		@Override
		public void run()
		{
			if(isStop)
				return;
			
			String xmlError = null;
			// A non-null result is error XML, which leads to the private view; null means the
			// contacts were stored under contactsDir.
			if((xmlError = ContactsManager.downloadContacts(uid)) != null)
			{
				if(isStop)
					return;
				
				if(browseButtonPanel != null)
					browseHeadingPanel.remove(browseButtonPanel);
				
				displayPrivateContent(xmlError);
			}
			else
			{
				if(isStop)
					return;
				
				File f = new File(contactsDir);
				// Each file in the contacts directory is one contact; a null listing skips the
				// grid but still ends with the revalidate below.
				File[] tmp = f.listFiles();
				
				if(tmp != null)
				{
					setPublicDisplay();
					
					info.setText("<html><b>" + tmp.length + "</b> Contact(s)</html>");
					info.revalidate();
					
					int _last = 0;
					
					if(isStop)
						return;
					
					initBrowseHeader(tmp);
					
					// Paging controls stay only when there is more than one page. For example, 30
					// contacts show 1-12 with controls, while 8 contacts load all 8 and the
					// controls are removed.
					if(tmp.length > setSize)
					{
						_last = setSize;
						browseStatus.setText("1-" + setSize + " of " + browseSet.data.length + " ");
					}
					else
					{
						if(browseButtonPanel != null)
							browseHeadingPanel.remove(browseButtonPanel);
						
						_last = tmp.length;
					}
					
					if(isStop)
						return;
					
					updateContacts(0, _last, stopFlag);
				}
			}
			
			// Relayout of the whole panel is queued on the event thread after the header and grid
			// changes.
			SwingUtilities.invokeLater(new Runnable()
			{
				@Override
                public void run()
                {
					revalidate();
					repaint();
                }
			});
		}
		
		public void stop()
		{
			isStop = true;
			stopFlag.isStop = true;
		}
	}
	
	private class BrowseButtonListener implements ActionListener
	{
		private JButton prev, next;
		
		protected BrowseButtonListener(JButton prev, JButton next)
		{
			this.prev = prev;
			this.next = next;
		}

		/**
		 * Both buttons are disabled while a page loads and are then enabled again according to the
		 * new page index.
		 */
		@Override
		public void actionPerformed(ActionEvent e)
		{
			prev.setEnabled(false);
			next.setEnabled(false);
			
			if(browseSet != null)
			{
				Object obj = e.getSource();
				
				if(obj == prev)
				{
					if(browseSet.set > 0)
					{
						browseSet.set--;
						update();
					}
				}
				else
				{
					if(obj == next)
					{
						// Next moves on only if more than one page remains from the current start:
						// with 30 contacts at page 1, 30 - 12 = 18 > 12, so page 2 is loaded.
						int _last = browseSet.set * setSize;
						
						if((browseSet.data.length - _last) > setSize)
						{
							browseSet.set++;
							update();
						}
					}
				}
			}
			
			if(browseSet.set > 0)
			{
				// scroll up not disabled
				prev.setEnabled(true);
			}
			
			// The same test as next: at page 2 of 30, 30 - 24 = 6, so next stays disabled.
			if((browseSet.data.length - (browseSet.set * setSize)) > setSize)
			{
				// scroll down not disabled
				next.setEnabled(true);
			}
		}
		
		/**
		 * Shows page browseSet.set, clamping the end to the list length: page 2 of 30 gives start
		 * 24, end 36 clamped to 30, and status "25-30 of 30". The previous cancel is cleared, the
		 * grid is emptied, and the page is then loaded on the event thread.
		 */
		private void update()
		{
			int start = browseSet.set * setSize;
			int _last = start + setSize;
			
			if(browseSet.data.length < _last)
				_last = browseSet.data.length;
			
			browseStatus.setText((start + 1) + "-" + _last + " of " + browseSet.data.length + " ");
			
			browseStop.isStop = false;
			
			gridPanel.removeAll();
			gridPanel.revalidate();
			gridPanel.repaint();
			
			updateContacts(start, _last, browseStop);
		}
	}
	
	private class PreviewClickAction implements ActionListener
	{
		private HPreviewButton selected;
		
		@Override
		public void actionPerformed(ActionEvent e)
		{
			selected = (HPreviewButton) e.getSource();
			
			// Every event records the source button, but only a double click opens the viewer.
			if(e.getID() == HPreviewButton.DOUBLE_CLICK)
			{
				// show the selected contact
				displayContact((String) selected.getData(), selected.getText());
			}
		}

		public HPreviewButton getSelected()
		{
			return selected;
		}
	}
	
	/**
	 * A mutable holder, so that a loop that was given the object sees a later stop request.
	 */
	private class Stop
    {
	    protected boolean isStop;
    }
	
	/**
	 * The listed contact files and the zero-based index of the page that is shown.
	 */
	private class BrowseSet
	{
		protected File[] data;
		protected int set;
	}
}
