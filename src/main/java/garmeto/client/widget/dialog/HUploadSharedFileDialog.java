/*
 * Modal Swing dialog that lets a user pick a file, type a description and upload both for the
 * given uid through SharedFolderManager.uploadFile. init builds the layout: a message label, a
 * browse panel holding the path field, browse button, description field and share/cancel buttons,
 * and a storage notice. Pressing share validates the path and swaps the entry fields for the
 * progress bar. It then starts a low-priority upload thread plus a 500 ms Swing Timer that
 * repaints the bar and swaps the entry fields back once that thread has ended. Cancel and window
 * closing call setStop(true) on the bar and hide the dialog, and the static show method builds one
 * instance, blocks on it and disposes it.
 */
package garmeto.client.widget.dialog;

import garmeto.ResourceLocater;
import garmeto.arch.core.DisplayableSharedItem;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.Progression;
import garmeto.client.DataBrowsingManager;
import garmeto.client.SharedFolderManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HProgressBar;
import garmeto.client.widget.panel.HCanvas;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * A dialog for user to share a file with a description, using an embedded file chooser.
 */
public class HUploadSharedFileDialog extends HGenericDialog
{
	/**
	 * Also reused by restoreEntryComponents to reset the label after the progress view replaced
	 * it.
	 */
	private final String msg = "<html>Click Browse to select the file you want to share with others and include a short description about it.</html>";
	/**
	 * ePanel and dp are removed from and re-added to content when switching between the entry view
	 * and the progress view, so they must stay the same instances.
	 */
	private JPanel ePanel, content;
	private JTextField txt, about;
	/**
	 * The bar is also the Progression handed to the upload call, so the upload reports progress
	 * straight into the visible component.
	 */
	private HProgressBar pb;
	private String uid;
	private JPanel pbp;
	/**
	 * Index 0 is share and index 1 is cancel; share being disabled is how the listeners tell that
	 * an upload is running.
	 */
	private JButton[] button;
	private JLabel messageLabel;
	/**
	 * May be null; when set it is refreshed after a successful upload.
	 */
	private DisplayableSharedItem sharedPanel;
	private JPanel dp;

	/**
	 * Each constructor stores uid before init because init reads it for the title.
	 */
	public HUploadSharedFileDialog(String uid)
	{
		super();
		this.uid = uid;
		init();
	}
	
	public HUploadSharedFileDialog(Frame frame, String uid)
	{
		super(frame);
		this.uid = uid;
		init();
	}
	
	public HUploadSharedFileDialog(Dialog dialog, String uid)
	{
		super(dialog);
		this.uid = uid;
		init();
	}
	
	/**
	 * Returns the <code>Progression</code> object backed by the dialog's progress bar.
	 * @return
	 *   the <code>Progression</code> object, can be passed to server as a transmission progression updater.
	 */
	public Progression getProgression()
	{
		return pb;
	}
	
	/**
	 * Returns null only for an empty path; existence is checked by the callers.
	 */
	public File getFile()
	{
		String text = txt.getText();
		if (text!=null && text.length()>0) {
			return new File(text);
		} else
			return null;
	}
	
	public String getDescription()
	{
		String text = about.getText();
		if (text!=null && text.length()>0) {
			return text;
		} else
			return null;
	}
	
	/**
	 * Initialise required components and use it to setup the dialog.
	 */
	private void init()
	{
		// Closing is routed through WindowCloseListener instead, so the window button behaves like
		// cancel.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);


		// The progress panel is built here but only added to content by restoreProgressComponents.
		pb = new HProgressBar();
		pb.setStringPainted(true);
		pb.setTopBorderColor(DefaultTheme.GREY_LINE_BORDER_THEME);
		pb.setBottomBorderColor(DefaultTheme.LIGHT_GREY_THEME);

		pbp = new JPanel(new BorderLayout()); pbp.setOpaque(false);
		pbp.add(pb, BorderLayout.NORTH);
		
		Container contentPane = dialog.getContentPane();
		contentPane.setLayout(new BorderLayout());
		
		messageLabel = new JLabel(msg);
		messageLabel.setOpaque(false);
		messageLabel.setBorder(new EmptyBorder(15, 10, 0, 0));
		
		contentPane.add(messageLabel, BorderLayout.NORTH);
		contentPane.add(initBrowsePanel(), BorderLayout.CENTER);
		contentPane.add(initNotice(), BorderLayout.SOUTH);
		
		setTitle("Garmeto - Share Items ("+DataBrowsingManager.getDisplayName(uid)+")");
		
		dialog.addWindowListener(new WindowCloseListener());
	}
	
	/**
	 * Prepare buttons and add actions listeners
	 * @return
	 *   the panel holding the share and cancel buttons
	 */
	private JComponent initButtons()
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setOpaque(false);
		
		// Created inside initBrowsePanel, which init calls, so the array exists before any
		// listener or restore method can read it.
		button = new JButton[2];
		
		button[0] = initButton(FileConstant.BUTTON_DIR + "btn_share.png",
				FileConstant.BUTTON_DIR + "btn_share_on.png",
				FileConstant.BUTTON_DIR + "btn_share_dw.png");
		button[1] = initButton(FileConstant.BUTTON_DIR + "btn_cancel.png",
		FileConstant.BUTTON_DIR + "btn_cancel_on.png",
		FileConstant.BUTTON_DIR + "btn_cancel_dw.png");
		
		button[0].addActionListener(new UploadListener());
		button[1].addActionListener(new ButtonListener());

		panel.add(Box.createHorizontalGlue());
		panel.add(button[0]);
		panel.add(button[1]);
		
		panel.setBorder(new EmptyBorder(15, 0, 10, 0));
		
		return panel;
	}
	
	private Component initBrowsePanel()
	{
		content = new JPanel(new BorderLayout()); content.setOpaque(false);
		
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		
		txt = new JTextField();
		
		about = new JTextField();
		
		panel.add(txt, BorderLayout.NORTH);
		panel.setBorder(new EmptyBorder(7, 0, 3, 7));
		
		// This local button shadows the button array field.
		JButton button = initButton(FileConstant.BUTTON_DIR + "btn_browse.png",
				FileConstant.BUTTON_DIR + "btn_browse_on.png",
				FileConstant.BUTTON_DIR + "btn_browse_dw.png");
		button.addActionListener(new BrowseListener());

		ePanel = new JPanel(new BorderLayout());
		ePanel.setOpaque(false);
		ePanel.add(panel, BorderLayout.CENTER);
		ePanel.add(button, BorderLayout.EAST);
		
		JLabel desLabel = new JLabel("Description:");
		desLabel.setOpaque(false);
		desLabel.setBorder(new EmptyBorder(15,0,5,0));
		ePanel.add(desLabel, BorderLayout.SOUTH);
		
		dp = new JPanel(new BorderLayout());
		dp.setOpaque(false);
		dp.add(about, BorderLayout.NORTH);
		
		content.add(ePanel, BorderLayout.NORTH);
		
		content.add(dp, BorderLayout.CENTER);
		
		content.add(initButtons(), BorderLayout.SOUTH);
		
		content.setBorder(new EmptyBorder(10,10,0,10));
		
		return content;
	}
	
	private Component initNotice()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);
		
		panel.add(initSeparator(panel), BorderLayout.NORTH);
		
		final String noticeText = "<html>" +
				"<font size=\"2\" face=\"Tahoma\">" +
				"<br>" +
				"<b>Important</b><br>" +
				"<font color=\"#444444\">" +
				"Please note that basic members only have 10MB of storage space.<br>" +
				"While premium members can store files up to 500MB." +
				"</font>" +
				"</font>" +
				"</html>";
		
		JLabel label = new JLabel(noticeText);
		label.setOpaque(false);
		label.setBorder(new EmptyBorder(0, 8, 0, 0));
		
		panel.add(label, BorderLayout.CENTER);
		
		panel.setBorder(new EmptyBorder(5, 10, 10, 10));
		
		return panel;
	}
	
	private JComponent initSeparator(Container container)
	{
		HCanvas canvas = new HCanvas(container);
		canvas.setOpaque(false);
		canvas.setImage(ResourceLocater.getImage(FileConstant.MISC_DIR + "misc_separator.jpg"));
		canvas.setDisplayType(3);
		canvas.setPreferredSize(new Dimension(2,2));
		
		return canvas;
	}
	
	
	/**
	 * Undoes restoreProgressComponents and re-enables share. Container.remove ignores a component
	 * that is not a child, so running this from both cancel and the timer still yields the same
	 * layout.
	 */
	private void restoreEntryComponents()
	{
		content.remove(pbp);
		content.add(ePanel, BorderLayout.NORTH);
		content.add(dp, BorderLayout.CENTER);
		content.revalidate();
		
		messageLabel.setText(msg);
		messageLabel.revalidate();
		
		button[0].setEnabled(true);
		
		content.repaint();
	}
	
	private void restoreProgressComponents()
	{
		// The path is not re-checked here; UploadListener validated it just before.
		File f = new File(txt.getText());
		messageLabel.setText("<html>Sharing <b>"+f.getName()+"</b>...</html>");
		messageLabel.revalidate();
		
		content.remove(ePanel);
		content.remove(dp);
		content.add(pbp, BorderLayout.NORTH);
		content.revalidate();
		
		content.repaint();
	}
	
	public void setSharedPanel(DisplayableSharedItem item)
	{
		sharedPanel = item;
	}

	/**
	 * A null or empty uid returns without showing anything. The parent type selects the
	 * constructor so the dialog gets the matching owner, and because the dialog is modal
	 * setVisible blocks until it is hidden, after which it is disposed.
	 */
	public static void show(Window parent, String uid, DisplayableSharedItem panel)
	{
		if(uid == null || uid.length() <= 0)
			return;
		HUploadSharedFileDialog dialog = null;
		
		if(parent instanceof Frame)
			dialog = new HUploadSharedFileDialog((Frame)parent, uid);
		else if(parent instanceof Dialog)
			dialog = new HUploadSharedFileDialog((Dialog)parent, uid);
		else
			dialog = new HUploadSharedFileDialog(uid);
		
		dialog.setSharedPanel(panel);
		dialog.setLocationRelativeToParent();
		dialog.setSize(360, 300);
		dialog.setModal(true);
		dialog.setResizable(false);
		
		dialog.setVisible(true);
		
		dialog.dispose();
	}

	/**
	 * Class listening to the cancel button; stops the progress bar and hides the dialog.
	 */
	protected class ButtonListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent ev)
		{			
			// Signals the bar to stop, hides the dialog, and restores the entry view only if an
			// upload had disabled share.
			pb.setStop(true);
			setVisible(false);
			if (!button[0].isEnabled()) {
				restoreEntryComponents();
			}
		}
		
	}
	
	/**
	 * Class listening to the browse button; the file chooser is created on first use and reused afterwards.
	 */
	protected class BrowseListener implements ActionListener
	{
		private HFileChooserDialog chooser;
		
		@Override
		public void actionPerformed(ActionEvent ev)
		{
			// The chooser is created on first use and reused by later clicks.
			if (chooser == null)
				chooser = new HFileChooserDialog(dialog);
			
			chooser.setAcceptAllFileFilterUsed(true);
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.showChooser();
			
			File f = chooser.getFile();
			// Any null or non-existent result clears the path field, so getFile then returns null.
			if (f!=null && f.exists()) txt.setText(f.getAbsolutePath());
			else txt.setText("");
		}
	}
	
	/**
	 * Class listening the upload button, and will prepare an <code>Thread</code> object to complete the upload if needed.
	 * The button stays disabled while an upload is running.
	 */
	protected class UploadListener implements ActionListener
	{
		@Override
		public void actionPerformed(ActionEvent ev)
		{
			File f = getFile();
			//Check that the entered path is an existing, readable file.
			if (f!=null && f.exists() && !f.isDirectory() && f.canRead()) { //It's valid
				button[0].setEnabled(false);
				restoreProgressComponents();
				pb.setIndeterminate(true);
				
				// The upload runs off the event thread so the dialog stays responsive, while the
				// Timer fires on the event thread and can safely touch components.
				Thread thread = new Thread(new UploadThread());
				thread.setPriority(Thread.MIN_PRIORITY);
				PaintAction action = new PaintAction(thread);
				Timer timer = new Timer(500, action);
				// The Timer needs the action and the action needs the Timer, so the link is set
				// after both exist.
				action.setTimer(timer);
				
				// The thread starts before the timer, so the first tick 500 ms later sees a
				// running or finished thread, never an unstarted one.
				thread.start();
				timer.start();
			} else HOptionDialog.showMessageDialog(dialog, "Garmeto - Invalid File Selected", "Selected file <b>"+(f != null ? f.getName() : "")+"</b> is invalid. Please select again.");
		}
	}
	
	/**
	 * This thread is the one actually handling file upload transaction.
	 */
	private class UploadThread implements Runnable
	{

		@Override
		public void run() {
			// Path and description are read from the fields when the thread runs; refresh happens
			// only when the upload returns true and runs on this upload thread.
			if(SharedFolderManager.uploadFile(uid, getFile(), getDescription(), getProgression())) {
				if(sharedPanel != null)
					sharedPanel.refresh();
			}
		}
		
	}
	
	private class WindowCloseListener extends WindowAdapter
	{

		@Override
		public void windowClosing(WindowEvent e) {
			// Clicking cancel programmatically reuses ButtonListener, so closing stops the bar and
			// restores the entry view exactly as cancel does.
			button[1].doClick();
			setVisible(false);
		}
		
	}
	
	/**
	 * Repaints the progress bar periodically and restores the entry components once the upload thread has finished.
	 */
	private class PaintAction implements ActionListener
	{
		private Thread thread;
		private Timer timer;
		
		protected PaintAction(Thread t)
		{
			thread = t;
		}
		
		@Override
		public void actionPerformed(ActionEvent e) {
			// Forces a synchronous redraw of the bar on each tick rather than waiting for a queued
			// repaint.
			pb.paintImmediately(pb.getBounds());
			pb.revalidate();
			
			// Once the upload thread has died, the timer stops itself and the entry view comes
			// back with share enabled again.
			if (!thread.isAlive()) {
				timer.stop();
				restoreEntryComponents();
			}
		}
		
		protected void setTimer(Timer t) { timer = t; }
	}

}
