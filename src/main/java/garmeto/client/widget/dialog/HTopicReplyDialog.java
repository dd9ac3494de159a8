/*
 * Modal dialog for replying to a topic: a recipient combo filled from the given names, a message
 * area, and Send/Cancel buttons. Each constructor stores the names before calling init, because
 * init builds the combo from them and selects the first entry. A shared listener sets isCancel
 * from the pressed button and hides the dialog on Cancel, or on Send when a recipient is selected
 * and the message is non-empty. The caller then reads isCancel, getName and getMessage.
 */
package garmeto.client.widget.dialog;

import garmeto.arch.core.FileConstant;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HComboBox;
import garmeto.client.widget.HScrollPane;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class HTopicReplyDialog extends HGenericDialog
{
	private JButton send, cancel;
	private boolean isCancel = true;
	private JTextArea ta;
	private HComboBox tf;
	/**
	 * Must be set before init runs; init selects index 0, so it needs at least one name.
	 */
	private Vector<String> name;
	
	public HTopicReplyDialog(Vector<String> name) {
		super();
		this.name = name;
		init();
	}

	public HTopicReplyDialog(Frame parent, Vector<String> name) {
		super(parent);
		this.name = name;
		init();
	}

	public HTopicReplyDialog(Dialog parent, Vector<String> name) {
		super(parent);
		this.name = name;
		init();
	}
	
	public String getMessage() {
		return ta.getText();
	}
	
	public String getName() {
		return (String) tf.getSelectedItem();
	}

	private void init() {
		dialog.setModal(true);

		dialog.setTitle("Garmeto - " + "Reply to Topic");
		Container cp = dialog.getContentPane();
		cp.setLayout(new BorderLayout());

		JPanel ip = new JPanel(new BorderLayout());
		ip.setOpaque(false);
		ip.setBorder(new EmptyBorder(20, 15, 10, 15));
		ip.add(new JLabel("Please enter your reply message."), BorderLayout.NORTH);

		// The combo is built from an array copy of the vector's contents at construction time.
		tf = new HComboBox(name.toArray());
		tf.setEditable(false);
		tf.setSelectedIndex(0);

		JPanel mp = new JPanel(new BorderLayout());
		mp.setOpaque(false);
		
		JLabel un = new JLabel("<html><b>To:</b></html>");
		// The 37-pixel left inset appears to line the "To:" label up with the wider "Message:"
		// label below.
		un.setBorder(new EmptyBorder(0, 37, 0, 10));
		mp.add(un, BorderLayout.WEST);
		mp.add(tf, BorderLayout.CENTER);
		mp.setBorder(new EmptyBorder(10, 0, 0, 0));
		
		ta = new JTextArea();
		ta.setWrapStyleWord(true);
		ta.setLineWrap(true);
		ta.setBorder(new EmptyBorder(1, 1, 1, 1));
		HScrollPane sp = new HScrollPane(ta);
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
		// This is only a starting size; inside the CENTER slot the pane stretches with the dialog.
		sp.setPreferredSize(new Dimension(50, 60));
		sp.setBorder(new LineBorder(DefaultTheme.BORDER_THEME, 1));
		
		JPanel tp = new JPanel(new BorderLayout());
		tp.setOpaque(false);
		
		JLabel msg = new JLabel("<html><b>Message:</b></html>");
		msg.setVerticalAlignment(SwingConstants.TOP);
		msg.setBorder(new EmptyBorder(0, 5, 0, 10));
		tp.add(msg, BorderLayout.WEST);
		tp.add(sp, BorderLayout.CENTER);
		tp.setBorder(new EmptyBorder(10, 0, 0, 5));
		
		JPanel np = new JPanel(new BorderLayout());
		np.setOpaque(false);
		np.add(mp, BorderLayout.NORTH);
		np.add(tp, BorderLayout.CENTER);

		ip.add(np, BorderLayout.CENTER);
		ip.add(initButtons(), BorderLayout.SOUTH);

		cp.add(ip, BorderLayout.CENTER);
	}
	
	private JComponent initButtons() {
		JPanel bp = new JPanel();
		bp.setLayout(new BoxLayout(bp, BoxLayout.X_AXIS));
		bp.setOpaque(false);

		send = initButton(FileConstant.BUTTON_DIR + "btn_send.png", FileConstant.BUTTON_DIR + "btn_send_on.png",
				FileConstant.BUTTON_DIR + "btn_send_dw.png");
		cancel = initButton(FileConstant.BUTTON_DIR + "btn_cancel.png", FileConstant.BUTTON_DIR + "btn_cancel_on.png",
				FileConstant.BUTTON_DIR + "btn_cancel_dw.png");

		// add action listeners to buttons
		SendListener listener = new SendListener(cancel);
		send.addActionListener(listener);
		cancel.addActionListener(listener);

		bp.add(Box.createHorizontalGlue());
		bp.add(send);
		bp.add(cancel);
		
		bp.setBorder(new EmptyBorder(15, 0, 10, 15));
		return bp;
	}

	public boolean isCancel() {
		return isCancel;
	}
	
	/**
	 * Lets the caller preselect a recipient after construction, replacing the default first entry.
	 */
	public void setSelectedIndex(int anIndex) {
		tf.setSelectedIndex(anIndex);
	}

	public void setSelectedItem(Object anObject) {
		tf.setSelectedItem(anObject);
	}

	private class SendListener implements ActionListener
	{
		private JComponent ccb;
		protected SendListener(JComponent ccb) { this.ccb = ccb; }

		@Override
		public void actionPerformed(ActionEvent ae) {
			Object u;
			u = ae.getSource();
			// Identity check against the cancel button; any other source counts as Send.
			if (ccb == u)
				isCancel = true;
			else
				isCancel = false;
			
			if (!isCancel) {
				String n = (String) tf.getSelectedItem();
				// Rejects a null or empty recipient before the message is checked; on failure the
				// dialog stays open.
				if (n == null || n.length() <= 0) {
					 HOptionDialog.showMessageDialog("Garmeto - " + "Invalid User Id", "Your user Id entry is invalid, please check it again.");
					 return; 
				}

				n = ta.getText();
				// Only empty text is rejected; a message of spaces passes.
				if (n == null || n.length() <= 0) {
					 HOptionDialog.showMessageDialog("Garmeto - " + "Invalid Message", "Your message entry is invalid, please check it again.");
					 return; 
				}
			}
			setVisible(false);
		}
	}
}
