/*
 * Builds and shows a modal request dialog with an optional photo, a subtitle, a message and
 * accept/decline image buttons, then returns which button was pressed. showRequestDialog picks the
 * dialog's owner from the parent, createRequestDialog lays out the content, and adjustMessageSize
 * wraps large messages in a scroll pane. The two button listeners write a shared static reply that
 * showRequestDialog reads once the dialog stops blocking.
 */
package garmeto.client.widget.dialog;

import garmeto.arch.core.FileConstant;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.panel.HItemsPanel;
import garmeto.client.widget.panel.HPhotoFrame;

import java.awt.BorderLayout;
import java.awt.Color;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class HTestimonialDialog extends HGenericDialog
{
	/**
	 * Shared by every call: reset to null before each show, written by a button listener, and read
	 * after the dialog closes.
	 */
	private static String replyString;
	
	protected HTestimonialDialog() {}

	/**
	 * Wraps the message in a bordered panel in the content pane's centre; only a message wider or
	 * taller than 450 pixels gets a scroll pane.
	 */
	private static void adjustMessageSize(JLabel msg, Container cp) {
		Dimension d = msg.getPreferredSize();
		JPanel lp = new JPanel(new BorderLayout());
		lp.setOpaque(false);

		lp.setBorder(new CompoundBorder(new EmptyBorder(5, 20, 10, 20), new LineBorder(new Color(197, 197, 197), 1)));
		// A 600x300 label gets a scroll pane, and the pane's preferred size becomes 450x300, each
		// side capped at 450. A 400x200 label is added directly at its own size.
		if (d.width > 450 || d.height > 450) {
			HScrollPane sp = new HScrollPane(msg);
			sp.setOpaque(false);
			sp.getViewport().setOpaque(false);
			sp.setBorder(new EmptyBorder(5, 5, 5, 5));
			lp.add(sp, BorderLayout.CENTER);
			cp.add(lp, BorderLayout.CENTER);
			int width = d.width > 450 ? 450 : d.width;
			int height = d.height > 450 ? 450 : d.height;
			cp.setPreferredSize(new Dimension(width, height));
		} else {
			lp.add(msg, BorderLayout.CENTER);
			cp.add(lp, BorderLayout.CENTER);
		}
	}

	/**
	 * Each string array holds three image paths, passed in order to initButton. The content pane
	 * ends up with the message in the centre, the buttons in the south and the photo and subtitle
	 * in the north.
	 */
	private static void createRequestDialog(String title, String subtitle, String msgString, String[] acceptString, String[] declineString, 
			final HOptionDialog optionDialog, String photo) {
		optionDialog.dialog.setGradientBackground(true);
		optionDialog.dialog.setResizable(true);
		optionDialog.setModal(true);

		JLabel msg = new JLabel(msgString);
		HPhotoFrame pf = null; 
		if (photo != null && photo.length() > 0) {
			pf = new HPhotoFrame(photo, false);
		}

		msg.setOpaque(false);
		msg.setHorizontalAlignment(SwingConstants.CENTER);
		
		optionDialog.setTitle(title);
		optionDialog.dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		Container cp = optionDialog.dialog.getContentPane();
		cp.setLayout(new BorderLayout());
		
		// The message must be placed before the preferred size is read below, or the dialog would
		// be sized without it.
		adjustMessageSize(msg, cp);
		
		JButton accept = optionDialog.initButton(acceptString[0], acceptString[1], acceptString[2]);
		accept.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// Accept stores entry 3 of STATUS_TYPE and decline stores entry 4. Hiding the
				// dialog lets the blocked setVisible(true) call in showRequestDialog return.
				replyString = HItemsPanel.STATUS_TYPE[3];
				optionDialog.setVisible(false);
			}
		});
		JButton decline = optionDialog.initButton(declineString[0], declineString[1], declineString[2]);
		decline.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				replyString = HItemsPanel.STATUS_TYPE[4];
				optionDialog.setVisible(false);
			}
		});

		JPanel pb = new JPanel();
		pb.setOpaque(false);
		pb.setLayout(new BoxLayout(pb, BoxLayout.X_AXIS));
		pb.add(Box.createHorizontalGlue());
		pb.add(accept);
		pb.add(new JLabel(" "));
		pb.add(decline);
		pb.add(Box.createHorizontalGlue());
		pb.setBorder(new EmptyBorder(5, 0, 10, 0));
		cp.add(pb, BorderLayout.SOUTH);

		JPanel pn = new JPanel(new BorderLayout());
		pn.setOpaque(false);
		if (pf != null)
			pn.add(pf, BorderLayout.WEST);

		JLabel sub = new JLabel(subtitle);
		sub.setBorder(new EmptyBorder(0, 10, 0, 0));
		pn.add(sub, BorderLayout.CENTER);

		pn.setBorder(new EmptyBorder(10, 20, 5, 20));
		cp.add(pn, BorderLayout.NORTH);

		// The size is read only after all three regions are filled, then padded by 30 and 156
		// pixels. A 450x300 preferred size gives a 480x456 dialog.
		Dimension d = cp.getPreferredSize();
		optionDialog.dialog.setSize(d.width + 30, d.height + 106 + 50);
		optionDialog.setLocationRelativeToParent();
	}

	public static String showRequestDialog(Component parent, String title, String subtitle, String msgString, String photo) {
		String[] acceptString = {
				FileConstant.BUTTON_DIR + "btn_accept.png", 
				FileConstant.BUTTON_DIR + "btn_accept_on.png", 
				FileConstant.BUTTON_DIR + "btn_accept_dw.png"
		};
		String[] declineString = {
				FileConstant.BUTTON_DIR + "btn_decline.png",
				FileConstant.BUTTON_DIR + "btn_decline_on.png",
				FileConstant.BUTTON_DIR + "btn_decline_dw.png"
		};

		HOptionDialog optionDialog = null;
		// A Frame or Dialog parent becomes the owner. Any other component, or null, gives an
		// ownerless dialog.
		if (parent != null) {
			if (parent instanceof Frame)
				optionDialog = new HOptionDialog((Frame) parent);
			else if (parent instanceof Dialog)
				optionDialog = new HOptionDialog((Dialog) parent);
			else 
				optionDialog = new HOptionDialog();
		} else {
			optionDialog = new HOptionDialog();
		}

		createRequestDialog(title, subtitle, msgString, acceptString, declineString, optionDialog, photo);
		optionDialog.dialog.setAlwaysOnTop(true);
		// The reset means that closing the window without pressing a button returns null.
		replyString = null;
		optionDialog.dialog.setVisible(true);
		return replyString;
	}
}
