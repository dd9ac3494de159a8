/*
 * Modal dialog that collects a new topic: a category, a visibility setting, a yes/no contacts
 * alert, a title and a message. Each constructor calls init, which builds the form from the
 * components created in initEntryInfo plus the Create/Cancel row from initButtons. One shared
 * listener records which button was pressed in isCancel and hides the dialog only on Cancel, or on
 * Create when title and message are both non-empty. After the modal dialog returns, the caller
 * checks isCancel and then calls getRequest, which reads the same components into a submit-topic
 * instruction.
 */
package garmeto.client.widget.dialog;

import garmeto.arch.core.FileConstant;
import garmeto.arch.metadata.MetaCommunity;
import garmeto.arch.metadata.MetaLiveBoard;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.lnf.HCheckBoxUI;
import garmeto.client.widget.HComboBox;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.panel.HFormField;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.client.widget.panel.HServicePanel;
import garmeto.client.widget.panel.MyCommunity;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class HTopicDialog extends HGenericDialog
{
	private JButton create, cancel;
	private JComponent[] cmp;
	/**
	 * Index 0 is the category combo and index 1 is the Public/Private combo.
	 */
	private HComboBox[] cb = new HComboBox[2];
	/**
	 * Yes and No share a ButtonGroup, so at most one is selected; only the Yes box is read back.
	 */
	private JCheckBox[] ccb = new JCheckBox[2];
	/**
	 * Each button press overwrites this; it starts true.
	 */
	private boolean isCancel = true;
	private JTextArea ta;
	private JTextField tf;
	private final String[] pv = { "Public", "Private" };
	
	public HTopicDialog() {
		super();
		init();
	}

	public HTopicDialog(Frame parent) {
		super(parent);
		init();
	}

	public HTopicDialog(Dialog parent) {
		super(parent);
		init();
	}

	/**
	 * Returns the selected position, not the label; with the default selection this is "1".
	 */
	public String getCategory() {
		return (cb[0].getSelectedIndex() + ""); 
	}
	
	public String getTitle() {
		return tf.getText();
	}
	
	public String getMessage() {
		return ta.getText();
	}
	
	public MetaCommunity getRequest() {
		// create request community object
		String auth = HLoginPanel.getUID();
		String identity = getTitle();
		// Sent inverted: "Public" gives "false" and "Private" gives "true".
		String visibility = !isPublic() + "";
		String type = getCategory();
		String topic = getMessage();
		String alertContacts = isAlertContacts() + "";
		MetaLiveBoard lb = new MetaLiveBoard(auth, identity, type, topic, visibility, alertContacts);
		lb.setName(HServicePanel.getDisplayName());

		MetaCommunity c = new MetaCommunity();
		c.addSubmitTopicInstruction(lb);
		return c;
	}

	private void init() {
		dialog.setModal(true);

		dialog.setTitle("Garmeto - " + "Create a New Topic");
		Container cp = dialog.getContentPane();
		cp.setLayout(new BorderLayout());

		JPanel ip = new JPanel(new BorderLayout());
		ip.setOpaque(false);
		ip.setBorder(new EmptyBorder(20, 15, 5, 15));
		ip.add(new JLabel("Please select a category to post."), BorderLayout.NORTH);

		HFormField fp = new HFormField();
		fp.setOpaque(false);
		fp.setVgap(10);
		fp.setBorderSpace(2, 5, 5, 5);

		// The first four labels go into the form paired with cmp[0..3]; the last label is placed
		// by hand beside the message scroll pane so the pane can take the CENTER space.
		String[] msg = { "<html><b>Category:</b></html>", "<html><b>Setting:</b></html>",
				"<html><b>Alert Contacts:</b></html>", "<html><b>Title:</b></html>",
				"<html><b>Message:</b></html>" };
		// This local shadows the field but points to the same array, because initEntryInfo stores
		// it in the field and also returns it.
		JComponent[] cmp = initEntryInfo();
		for (int i = 0; i < msg.length - 1; i++)
			fp.addEntrySet(msg[i], cmp[i]);

		JPanel cmsgp = new JPanel(new BorderLayout());
		cmsgp.setOpaque(false);

		JLabel cmsg = new JLabel(msg[msg.length - 1]);
		cmsg.setVerticalAlignment(SwingConstants.TOP);
		cmsg.setBorder(new EmptyBorder(0, 37, 0, 10));
		cmsgp.add(cmsg, BorderLayout.WEST);
		cmsgp.add(cmp[msg.length - 1], BorderLayout.CENTER);
		cmsgp.setBorder(new EmptyBorder(5, 0, 0, 5));

		JPanel np = new JPanel(new BorderLayout());
		np.setOpaque(false);
		np.add(fp, BorderLayout.NORTH);
		np.add(cmsgp, BorderLayout.CENTER);

		ip.add(np, BorderLayout.CENTER);
		ip.add(initButtons(), BorderLayout.SOUTH);

		cp.add(ip, BorderLayout.CENTER);
	}

	private JComponent[] initEntryInfo() {
		cmp = new JComponent[5];

		// topic category
		cb[0] = new HComboBox(MyCommunity.LIVE_BOARD_TOPIC);
		cb[0].setEditable(false);
		// Preselects the second category, so LIVE_BOARD_TOPIC must hold at least two entries.
		cb[0].setSelectedIndex(1);
		cmp[0] = cb[0];

		// topic visibility
		cb[1] = new HComboBox(pv);
		cb[1].setEditable(false);
		cb[1].setSelectedIndex(0);
		cmp[1] = cb[1];

		ccb[0] = new JCheckBox("<html><b>Yes</b></html>");
		ccb[1] = new JCheckBox("<html><b>No</b></html>");
		HCheckBoxUI cui = new HCheckBoxUI();
		ButtonGroup bg = new ButtonGroup();
		JPanel cp = new JPanel();
		cp.setOpaque(false);
		cp.setLayout(new BoxLayout(cp, BoxLayout.X_AXIS));
		for (int i = 0; i < ccb.length; i++) {
			ccb[i].setUI(cui);
			ccb[i].setOpaque(false);
			ccb[i].setFocusPainted(false);
			bg.add(ccb[i]);
			cp.add(ccb[i]);
			// Adds a gap only after the first box, between Yes and No.
			if (i <= 0)
				cp.add(Box.createHorizontalStrut(5));
		}
		// Yes is the default, so isAlertContacts is true unless the user picks No.
		ccb[0].setSelected(true);
		cp.add(Box.createHorizontalGlue());
		cmp[2] = cp;

		// topic title
		tf = new JTextField();
		cmp[3] = tf;

		// topic message
		ta = new JTextArea();
		ta.setWrapStyleWord(true);
		ta.setLineWrap(true);
		ta.setBorder(new EmptyBorder(1, 1, 1, 1));
		HScrollPane sp = new HScrollPane(ta);
		sp.setOpaque(false);
		sp.getViewport().setOpaque(false);
		sp.setBorder(new LineBorder(DefaultTheme.BORDER_THEME, 1));
		cmp[4] = sp;

		return cmp;
	}
	
	private JComponent initButtons() {
		JPanel bp = new JPanel();
		bp.setLayout(new BoxLayout(bp, BoxLayout.X_AXIS));
		bp.setOpaque(false);

		create = initButton(FileConstant.BUTTON_DIR + "btn_create.png", FileConstant.BUTTON_DIR + "btn_create_on.png",
				FileConstant.BUTTON_DIR + "btn_create_dw.png");
		cancel = initButton(FileConstant.BUTTON_DIR + "btn_cancel.png", FileConstant.BUTTON_DIR + "btn_cancel_on.png",
				FileConstant.BUTTON_DIR + "btn_cancel_dw.png");

		// add action listeners to buttons
		CreateListener listener = new CreateListener(cancel);
		create.addActionListener(listener);
		cancel.addActionListener(listener);

		bp.add(Box.createHorizontalGlue());
		bp.add(create);
		bp.add(cancel);
		
		bp.setBorder(new EmptyBorder(10, 0, 5, 15));
		return bp;
	}

	public boolean isAlertContacts() {
		return ccb[0].isSelected();
	}
	
	public boolean isCancel() {
		return isCancel;
	}

	public boolean isPublic() {
		String vis = (String) cb[1].getSelectedItem();
		// Exact match against "Public": "Private" gives a non-zero result and so false.
		int v = pv[0].compareTo(vis);
		if ( v == 0) return true;
		return false;
	}

	private class CreateListener implements ActionListener
	{
		private JComponent ccb;
		protected CreateListener(JComponent ccb) { this.ccb = ccb; }

		@Override
		public void actionPerformed(ActionEvent ae) {
			Object u;
			u = ae.getSource();
			// Any source other than the cancel button is treated as Create.
			if (ccb == u)
				isCancel = true;
			else
				isCancel = false;
			
			if (!isCancel) {
				String t = tf.getText();
				// Only empty text is rejected; a title of spaces passes. Returning here keeps the
				// dialog open with isCancel already false.
				if (t == null || t.length() <= 0) {
					 HOptionDialog.showMessageDialog("Garmeto - " + "Invalid Title", "Your title entry is invalid, please check it again.");
					 return; 
				}
				t = ta.getText();
				if (t == null || t.length() <= 0) {
					 HOptionDialog.showMessageDialog("Garmeto - " + "Invalid Message", "Your message entry is invalid, please check it again.");
					 return; 
				}
			}
			// Hiding the modal dialog returns control to the code that showed it.
			setVisible(false);
		}
	}
}
