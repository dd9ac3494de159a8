/*
 * Builds the add-contact request inside the dialog supplied by HGenericDialog: an instruction
 * label, a word-wrapped message area beside the other user's picture, and Add and Cancel buttons.
 * Each time it is shown, a low-priority background thread looks up the user's display name and
 * photo by uid. It then replaces the placeholder title and the default thumbnail. After the dialog
 * hides, callers read isCancel to see which button closed it and getMessage for the text. Pressing
 * Add with more than 100 words shows a warning and keeps the dialog open.
 */
package garmeto.client.widget.dialog;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.client.DataBrowsingManager;
import garmeto.client.GalleryManager;
import garmeto.client.widget.HScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Dialog to pop up to request for an add contact.
 * 
 */
public class HAddContactDialog extends HGenericDialog {

	private final String msg = "<html>Please enter a personal message (max 100 words) to send to the other party. "
			+ "This message is part of a request to ask the other party to also include you into his/her contact list.</html>";

	private JTextArea txtArea;
	private JLabel pic;
	private String uid;
	/**
	 * False until a button sets it; Cancel sets it to true and Add sets it to false.
	 */
	private boolean isCancel;
	/**
	 * Index 0 is Add and index 1 is Cancel; ButtonListener tells them apart by identity.
	 */
	private JButton[] button;

	public HAddContactDialog(String uid) {
		super();
		this.uid = uid;
		init();
	}

	public HAddContactDialog(String uid, Frame owner) {
		super(owner);
		this.uid = uid;
		init();
	}

	public HAddContactDialog(String uid, Dialog owner) {
		super(owner);
		this.uid = uid;
		init();
	}

	public String getMessage() {
		return txtArea.getText();
	}

	private void init() {
		txtArea = new JTextArea();
		txtArea.setToolTipText("<html>Use of <b>HTML</b> is preferred</html>");
		txtArea.setLineWrap(true);
		txtArea.setWrapStyleWord(true);
		HScrollPane scroll = new HScrollPane(txtArea);
		scroll.setBorder(new CompoundBorder(new LineBorder(Color.black, 1),
				new EmptyBorder(2, 2, 2, 2)));

		JPanel owningPanel = new JPanel(new BorderLayout());
		owningPanel.setOpaque(false);
		owningPanel.setBorder(new EmptyBorder(10, 10, 10, 15));
		owningPanel.add(scroll, BorderLayout.CENTER);
		
		// Default thumbnail shown until PhotoLoadingThread loads the user's image; it stays if no
		// image comes back.
		pic = new JLabel(ResourceLocater.getImageIcon(FileConstant.MISC_DIR + "misc_default_thumb.jpg"));
		pic.setBorder(new CompoundBorder(new EmptyBorder(0, 0, 0, 8), new LineBorder(Color.white, 1)));
		pic.setVerticalAlignment(SwingConstants.TOP);
		pic.setHorizontalAlignment(SwingConstants.CENTER);
		owningPanel.add(pic, BorderLayout.WEST);

		Container c = this.dialog.getContentPane();
		c.setLayout(new BorderLayout());
		JLabel lbl = new JLabel(msg);
		lbl.setOpaque(false);
		lbl.setBorder(new EmptyBorder(10, 5, 0, 0));
		c.add(lbl, BorderLayout.NORTH);
		c.add(owningPanel, BorderLayout.CENTER);
		c.add(initButtons(), BorderLayout.SOUTH);

		// Placeholder title; PhotoLoadingThread replaces the text in parentheses with the display
		// name.
		setTitle("Garmeto - Add to Contacts (Updating...)");
	}

	private JComponent initButtons() {
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.setOpaque(false);
		button = new JButton[2];
		button[0] = initButton(FileConstant.BUTTON_DIR + "btn_add.png", FileConstant.BUTTON_DIR + "btn_add_on.png",
				FileConstant.BUTTON_DIR + "btn_add_dw.png");
		button[1] = initButton(FileConstant.BUTTON_DIR + "btn_cancel.png",
				FileConstant.BUTTON_DIR + "btn_cancel_on.png",
				FileConstant.BUTTON_DIR + "btn_cancel_dw.png");
		ButtonListener list = new ButtonListener();
		button[0].addActionListener(list);
		button[1].addActionListener(list);

		// The leading glue pushes both buttons to the right edge.
		p.add(Box.createHorizontalGlue());
		p.add(button[0]);
		p.add(button[1]);
		p.setBorder(new EmptyBorder(15, 0, 10, 20));
		return p;
	}

	public boolean isCancel() {
		return isCancel;
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			// A new thread is started for each showing, so the name and photo are fetched again
			// every time the dialog is made visible; hiding starts nothing.
			Thread t = new Thread(new PhotoLoadingThread());
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
		}
		super.setVisible(visible);
	}

	protected class ButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			Object obj = e.getSource();
			if (button[0] == obj) {
				// sending request
				isCancel = false;
				// Counts words as the pieces left after splitting on single whitespace characters;
				// 103 pieces, for example, gives the message that the limit is exceeded by 3.
				// Returning early leaves the dialog open with isCancel false.
				String[] text = txtArea.getText().split("\\s");
				if (text.length > 100) {
					String m = "<html>Please shorten your message to 100 or less words.<br>"
							+ "Current message exceeded limit by "
							+ (text.length - 100) + " word(s).</html>";
					HOptionDialog.showMessageDialog(dialog,
							"Garmeto - Exceeded Word Limit", m);
					return;
				}
			} else if (button[1] == obj) {
				// cancel
				isCancel = true;
			}
			// Both buttons end here, hiding the dialog so the caller can read isCancel and
			// getMessage.
			HAddContactDialog.this.setVisible(false);
		}
	}

	private class PhotoLoadingThread implements Runnable {

		@Override
		public void run() {
			// Runs apart from the thread that showed the dialog, so slow lookups do not hold up
			// its appearance.
			String name = DataBrowsingManager.getDisplayName(uid);
			HAddContactDialog.this.setTitle("Garmeto - Add to Contacts ("
					+ name + ")");
			ImageIcon temp = GalleryManager.grabUserImage(uid);
			if (temp != null) {
				pic.setIcon(temp);
				pic.revalidate();
			}
		}
	}
}
