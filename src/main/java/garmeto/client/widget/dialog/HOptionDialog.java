/*
 * Builds and shows modal option dialogs in three forms: a two-button confirmation that returns a
 * JOptionPane constant, an accept/decline request that returns a status string, and a
 * single-button message. Each public show method picks an owner from the caller component (a Frame
 * or a Dialog, otherwise none). It then passes the new instance to a private create method, which
 * lays out a message label above a centered button row and sizes the window, and finally shows it.
 * Button listeners write the answer into a static field and hide the dialog, so each show method
 * resets that field before showing and reads it right after setVisible(true) returns.
 */
package garmeto.client.widget.dialog;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.panel.HItemsPanel;
import garmeto.util.TagExtractor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Only the static show methods create instances; the constructors are protected and just hand the
 * owner, or none, to HGenericDialog.
 */
public class HOptionDialog extends HGenericDialog {
	/**
	 * Answer of the latest confirmation dialog, shared by all instances; it is reset before each
	 * dialog is shown so an earlier dialog's answer is not returned.
	 */
	private static int reply = JOptionPane.CANCEL_OPTION;
	/**
	 * Answer of the latest request dialog: one of the HItemsPanel status strings, or null when
	 * neither button was pressed.
	 */
	private static String replyString;
	
	//Normal: 0
	//On : 1
	//Down : 2
	private static final String[] ok = {FileConstant.BUTTON_DIR + "btn_ok.png", FileConstant.BUTTON_DIR + "btn_ok_on.png", FileConstant.BUTTON_DIR + "btn_ok_dw.png"};
	private static final String[] cancel = {FileConstant.BUTTON_DIR + "btn_cancel.png", FileConstant.BUTTON_DIR+"btn_cancel_on.png", FileConstant.BUTTON_DIR + "btn_cancel_dw.png"};
	private static final String[] yes = {FileConstant.BUTTON_DIR + "btn_yes.png", FileConstant.BUTTON_DIR+ "btn_yes_on.png", FileConstant.BUTTON_DIR+ "btn_yes_dw.png"};
	private static final String[] no = {FileConstant.BUTTON_DIR+"btn_no.png", FileConstant.BUTTON_DIR+"btn_no_on.png",FileConstant.BUTTON_DIR+"btn_no_dw.png"};
	
	protected HOptionDialog() 
	{
		super();
	}
	
	protected HOptionDialog(Frame frame) 
	{
		super(frame);		
	}
	
	protected HOptionDialog(Dialog dialog) 
	{
		super(dialog);		
	}
	
	/**
	 * Returns YES_OPTION only when the first button is pressed and CANCEL_OPTION otherwise; even
	 * in yes/no mode the second button gives CANCEL_OPTION rather than NO_OPTION, so callers
	 * should test for YES_OPTION.
	 */
	public static int showConfirmationDialog(Component callerComp, String title, String message, int option)
	{
		final HOptionDialog dialog;

		String[] buttonImages1 = null;
		String[] buttonImages2 = null;

		Frame parentFrame = null;
		Dialog parentDialog = null;

		// Only YES_NO_OPTION selects the yes/no images; any other value, including
		// OK_CANCEL_OPTION or an unknown number, falls back to ok/cancel.
		if(option == JOptionPane.YES_NO_OPTION)
		{
			buttonImages1 = yes;
			buttonImages2 = no;
		}
		else
		{
			buttonImages1 = ok;
			buttonImages2 = cancel;
		}

		// Only a Frame or a Dialog can own the dialog; any other component, such as a panel,
		// leaves both null, and the dialog is created without an owner.
		if(callerComp != null)
		{
			if(callerComp instanceof Frame) parentFrame = (Frame) callerComp;
			else if(callerComp instanceof Dialog) parentDialog = (Dialog) callerComp;

		}

		if(parentFrame != null)
			dialog = new HOptionDialog(parentFrame);
		else if(parentDialog != null)
			dialog = new HOptionDialog(parentDialog);
		else
			dialog = new HOptionDialog();

		createConfirmationDialog(title, message, buttonImages1, buttonImages2, dialog);
		// closing the window without a button counts as cancel
		reply = JOptionPane.CANCEL_OPTION;
		dialog.dialog.setAlwaysOnTop(true);
		dialog.dialog.setVisible(true);

		// Read after setVisible(true) returns; by then a button listener has stored its answer and
		// hidden the dialog, and hiding is what ends the call for a modal dialog.
		return reply;
	}

	

	private static void createConfirmationDialog(String title, String message, String[] buttonImages1, String[] buttonImages2, final HOptionDialog dialog)
	{

		dialog.dialog.setGradientBackground(true);

		dialog.dialog.setResizable(true);

		dialog.setModal(true);

		JLabel messageLabel = new JLabel(message);
		messageLabel.setOpaque(false);
		messageLabel.setHorizontalAlignment(JLabel.CENTER);

		dialog.setTitle(title);
		dialog.dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		Container container = dialog.dialog.getContentPane();
		container.setLayout(new BorderLayout());

		container.add(messageLabel, BorderLayout.CENTER);


		// The three image paths go to initButton in normal, rollover and pressed order, matching
		// the layout of the image arrays.
		JButton okBtn = dialog.initButton(buttonImages1[0], buttonImages1[1], buttonImages1[2]);
		okBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reply = JOptionPane.YES_OPTION;
				dialog.setVisible(false);
			}
		});

		JButton cancelBtn = dialog.initButton(buttonImages2[0], buttonImages2[1], buttonImages2[2]);
		cancelBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reply = JOptionPane.CANCEL_OPTION;
				dialog.setVisible(false);
			}
		});

		JPanel choicePanel = new JPanel();
		choicePanel.setOpaque(false);
		choicePanel.setLayout(new BoxLayout(choicePanel, BoxLayout.X_AXIS));
		choicePanel.add(Box.createHorizontalGlue());
		choicePanel.add(okBtn);
		choicePanel.add(new JLabel(" "));
		choicePanel.add(cancelBtn);
		choicePanel.add(Box.createHorizontalGlue());
		choicePanel.setBorder(new EmptyBorder(5, 0, 10, 0));
		container.add(choicePanel, BorderLayout.SOUTH);

		// The window size is the content's preferred size plus a fixed margin, so content of
		// 300x80 gives a 330x180 window.
		Dimension mainPanelDimen = container.getPreferredSize();
		dialog.dialog.setSize(mainPanelDimen.width + 30, mainPanelDimen.height + 100);
	
		dialog.setLocationRelativeToParent();
	}


	/**
	 * Same as the four-argument form, with no icon on the message.
	 */
	public static String showRequestDialog(Component callerComp, String title, String message)
	{
		return showRequestDialog(callerComp, title, message, null);
	}

	/**
	 * Returns the accept or decline status string, or null when the window is closed without
	 * pressing either button.
	 */
	public static String showRequestDialog(Component callerComp, String title, String message, String icon)
	{
		final HOptionDialog dialog;

		String[] buttonImages1 = {FileConstant.BUTTON_DIR + "btn_accept.png", FileConstant.BUTTON_DIR + "btn_accept_on.png", FileConstant.BUTTON_DIR + "btn_accept_dw.png"};
		String[] buttonImages2 = {FileConstant.BUTTON_DIR + "btn_decline.png", FileConstant.BUTTON_DIR + "btn_decline_on.png", FileConstant.BUTTON_DIR + "btn_decline_dw.png"};

		Frame parentFrame = null;
		Dialog parentDialog = null;


		if(callerComp != null)
		{
			if(callerComp instanceof Frame) parentFrame = (Frame) callerComp;
			else if(callerComp instanceof Dialog) parentDialog = (Dialog) callerComp;
		}

		if(parentFrame != null)
			dialog = new HOptionDialog(parentFrame);
		else if(parentDialog != null)
			dialog = new HOptionDialog(parentDialog);
		else
			dialog = new HOptionDialog();

		createRequestDialog(title, message, buttonImages1, buttonImages2, dialog, icon);
		// closing the window without a button gives no answer
		replyString = null;
		dialog.dialog.setAlwaysOnTop(true);
		dialog.dialog.setVisible(true);

		return replyString;
	}



	private static void createRequestDialog(String title, String message, String[] buttonImages1, String[] buttonImages2, final HOptionDialog dialog, String icon)
	{

		dialog.dialog.setGradientBackground(true);

		dialog.dialog.setResizable(true);

		dialog.setModal(true);

		JLabel messageLabel = new JLabel(message);

		// A null or empty icon path leaves the label without an icon.
		if(icon != null && icon.length() > 0) messageLabel.setIcon(ResourceLocater.getImageIcon(icon));
		messageLabel.setOpaque(false);
		messageLabel.setHorizontalAlignment(JLabel.CENTER);


		dialog.setTitle(title);
		dialog.dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		Container container = dialog.dialog.getContentPane();
		container.setLayout(new BorderLayout());
		// Adds the label to the center, wrapped in a scroll pane when it is too large.
		adjustMessageSize(messageLabel, container);

		JButton acceptBtn = dialog.initButton(buttonImages1[0], buttonImages1[1], buttonImages1[2]);
		acceptBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				replyString = HItemsPanel.STATUS_TYPE[3]; //ACCEPT
				dialog.setVisible(false);
			}
		});

		JButton declineBtn = dialog.initButton(buttonImages2[0], buttonImages2[1], buttonImages2[2]);
		declineBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				replyString = HItemsPanel.STATUS_TYPE[4]; //DECLINE
				dialog.setVisible(false);
			}
		});

		JPanel choicePanel = new JPanel();
		choicePanel.setOpaque(false);
		choicePanel.setLayout(new BoxLayout(choicePanel, BoxLayout.X_AXIS));
		choicePanel.add(Box.createHorizontalGlue());
		choicePanel.add(acceptBtn);
		choicePanel.add(new JLabel(" "));
		choicePanel.add(declineBtn);
		choicePanel.add(Box.createHorizontalGlue());
		choicePanel.setBorder(new EmptyBorder(5, 0, 10, 0));
		container.add(choicePanel, BorderLayout.SOUTH);

		Dimension mainPanelDimen = container.getPreferredSize();

		dialog.dialog.setSize(mainPanelDimen.width + 30, mainPanelDimen.height + 100);
		
		dialog.setLocationRelativeToParent();
	}

	/**
	 * Puts the label in the container's center directly when it fits within 450x450. Otherwise the
	 * label goes inside a scroll pane, and the container's preferred size is pinned to the label
	 * size clamped to that bound, so a 600x200 label makes the container prefer 450x200.
	 */
	private static void adjustMessageSize(JLabel messageLabel, Container container)
	{
		final int MAXWIDTH = 450;
		final int MAXHEIGHT = 450;

		Dimension dim = messageLabel.getPreferredSize();

		if(dim.width > MAXWIDTH || dim.height > MAXHEIGHT)
		{
			HScrollPane mainScrollPane = new HScrollPane(messageLabel); // 스크롤 가능한 panel
			mainScrollPane.setOpaque(false);
			mainScrollPane.getViewport().setOpaque(false);
			mainScrollPane.setBorder(new EmptyBorder(5, 5, 5, 5));
			container.add(mainScrollPane, BorderLayout.CENTER);
			int w = (dim.width > MAXWIDTH) ? MAXWIDTH: dim.width ;
			int h = (dim.height > MAXHEIGHT) ? MAXHEIGHT: dim.height;

			// Once set, this fixed preferred size is what the create methods read back, so the
			// button row added later does not enlarge it and the +100 height margin must make room
			// for it; the 600x200 example gives a 480x300 window.
			container.setPreferredSize(new Dimension(w, h));

		}
		else
			container.add(messageLabel, BorderLayout.CENTER);

	}


	public static void showMessageDialog(String title, String message)
	{
		showMessageDialog(null, title, message, null);
	}

	public static void showMessageDialog(Component component, String title, String message)
	{
		showMessageDialog(component, title, message, null);
	}


	/**
	 * Shows a modal single-button message; unlike the other dialogs, it returns nothing and stores
	 * no answer.
	 */
	public static void showMessageDialog(Component component, String title, String message, String icon)
	{

		final HOptionDialog dialog;



		Frame parentFrame = null;
		Dialog parentDialog = null;

		if(component != null)
		{
			if(component instanceof Frame) parentFrame = (Frame) component;
			else if(component instanceof Dialog) parentDialog = (Dialog) component;

		}

		if(parentFrame != null)
			dialog = new HOptionDialog(parentFrame);
		else if(parentDialog != null)
			dialog = new HOptionDialog(parentDialog);
		else
			dialog = new HOptionDialog();

		// The caller component is passed on so the window can be centered on it even when it could
		// not serve as the owner.
		createMessageDialog(component, title, message, dialog, icon);
		dialog.dialog.setAlwaysOnTop(true);
		dialog.dialog.setVisible(true);
	}




	private static void createMessageDialog(Component component, String title, String message, final HOptionDialog dialog, String icon)
	{

		dialog.dialog.setGradientBackground(true);

		dialog.dialog.setResizable(true);

		dialog.setModal(true);

		// Plain text is converted and wrapped in html tags so the label renders it as HTML, while
		// text that already contains <html> is used unchanged. The message must not be null, since
		// indexOf is called on it.
		if(message.indexOf("<html>") == -1)
		{
			String temp = "<html>" + TagExtractor.convertTextSpaceToHTML(message) + "</html>";
			message = temp;
		}

		JLabel messageLabel = new JLabel(message);
		if(icon != null && icon.length() > 0) messageLabel.setIcon(ResourceLocater.getImageIcon(icon));
		messageLabel.setOpaque(false);
		messageLabel.setHorizontalAlignment(JLabel.CENTER);

		dialog.setTitle(title);
		dialog.dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		Container container = dialog.dialog.getContentPane();
		container.setLayout(new BorderLayout());
		adjustMessageSize(messageLabel, container);

		JButton okBtn = dialog.initButton(ok[0], ok[1], ok[2]);
		okBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Only hides the dialog, because a message dialog has no answer to record.
				dialog.setVisible(false);
			}
		});

		JPanel choicePanel = new JPanel();
		choicePanel.setOpaque(false);
		choicePanel.setLayout(new BoxLayout(choicePanel, BoxLayout.X_AXIS));
		choicePanel.add(Box.createHorizontalGlue());
		choicePanel.add(okBtn);
		choicePanel.add(Box.createHorizontalGlue());
		choicePanel.setBorder(new EmptyBorder(5, 0, 10, 0));
		container.add(choicePanel, BorderLayout.SOUTH);

		Dimension mainPanelDimen = container.getPreferredSize();

		dialog.dialog.setSize(mainPanelDimen.width + 30, mainPanelDimen.height + 100);

		// Centers on any non-null caller component, including one that is neither a Frame nor a
		// Dialog; only without a component does it fall back to the parent-based placement.
		if(component != null) dialog.dialog.setLocationRelativeTo(component);
		else dialog.setLocationRelativeToParent();       //* 대화,메시지/부모/중앙에위치
	}

	/**
	 * Manual check that shows an ownerless message dialog.
	 */
	public static void main(String[] args)
	{
		showMessageDialog("Test Message", "Hello world test message!");
	}
}
