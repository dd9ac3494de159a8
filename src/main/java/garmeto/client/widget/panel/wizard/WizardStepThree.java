/*
 * Builds the picture step of a wizard: a framed preview on the left and, to its right, a path
 * field with a browse button below it. A path reaches setPicture either from the file chooser
 * through the browse button or by pressing Enter in the field. Both routes first check that the
 * file exists. setPicture then loads the image, scales it to a 96-pixel square and shows it in the
 * frame, or shows an error dialog if it cannot be read as an image. getPicture returns the field
 * text, which may be a typed path that was never previewed.
 */
package garmeto.client.widget.panel.wizard;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.dialog.HFileChooserDialog;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.panel.HCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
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
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Picture Entry panel
 */
public class WizardStepThree extends JPanel {

	private static final long serialVersionUID = -9060669802589410986L;
	private JLabel pic;
	/**
	 * The wizard image directory is the theme directory joined with the wizard sub-directory
	 * constant.
	 */
	private static final String wizardDir = FileConstant.THEME_DIR + FileConstant.WIZARD_THEME_DIR;
	private JTextField displayPic;
	private Frame parent;
	
	public WizardStepThree(Frame parent) {
		super(new BorderLayout());
		this.parent = parent;
		init();
	}
	
	public String getPicture() {
		return displayPic.getText();
	}
	
	private void init() {
		// In WEST the frame takes its preferred width, and the entry panel fills the remaining
		// width.
		add(initPictureFrame(), BorderLayout.WEST);
		add(initEntryPanel(), BorderLayout.CENTER);
		setOpaque(false);
		setBorder(new EmptyBorder(15, 10, 56, 0));
	}
	
	private JComponent initPictureFrame() {
		pic = new JLabel();
		pic.setOpaque(false);
		HCanvas canvas = new HCanvas(this);
		canvas.setOpaque(false);
		ImageIcon ii = ResourceLocater.getImageIcon(wizardDir + "wizard_photoframe.png");
		canvas.setImage(ii.getImage());
		canvas.setDisplayType(3);
		canvas.setBorder(new EmptyBorder(2, 2, 2, 2));
		canvas.setLayout(new BorderLayout());
		canvas.add(pic, BorderLayout.CENTER);
		// The canvas's preferred size equals the frame image's pixel size, so the canvas matches
		// the artwork. The picture label fills it inside a 2-pixel padding.
		canvas.setPreferredSize(new Dimension(ii.getIconWidth(), ii.getIconHeight()));
		JPanel jp = new JPanel(new BorderLayout());
		jp.setOpaque(false);
		// Placing the frame in NORTH keeps it at its preferred height instead of stretching it
		// down the panel.
		jp.add(canvas, BorderLayout.NORTH);
		return jp;
	}
	
	private JComponent initDisplayPicture() {
		JPanel customPanel = new JPanel(new BorderLayout());
		customPanel.setOpaque(false);
		JLabel label1 = new JLabel("Your display picture");
		label1.setForeground(DefaultTheme.ORANGE_THEME);
		label1.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		label1.setHorizontalAlignment(JLabel.LEFT);
		label1.setBorder(new EmptyBorder(15, 0, 3, 0));
		customPanel.add(label1, BorderLayout.NORTH);
		displayPic = new JTextField();
		displayPic.setBorder(new CompoundBorder(new LineBorder(Color.black,
				1), new EmptyBorder(1, 1, 1, 1)));
		displayPic.setPreferredSize(DefaultTheme.COMBOBOX_DIMENSION);
		// Pressing Enter in the field fires EnterAction, which previews the typed path.
		displayPic.addActionListener(new EnterAction());
		customPanel.add(displayPic, BorderLayout.SOUTH);
		return customPanel;
	}

	private JComponent initEntryPanel() {
		JPanel customPanel = new JPanel();
		customPanel.setOpaque(false); 
		customPanel.setLayout(new BoxLayout(customPanel, BoxLayout.Y_AXIS));
		customPanel.add(initDisplayPicture());

		JPanel bp = new JPanel(new BorderLayout());
		bp.setOpaque(false);
		JButton b1 = new JButton(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR
						+ "btn_browse2.png"));
		b1.setContentAreaFilled(false);
		b1.setFocusPainted(false);
		b1.setBorder(new EmptyBorder(0, 0, 0, 0));
		b1.setRolloverEnabled(true);
		b1.setRolloverIcon(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR
				+ "btn_browse2_on.png"));
		b1.setPressedIcon(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR
				+ "btn_browse2_dw.png"));
		b1.addActionListener(new BrowseAction());
		// EAST right-aligns the browse button under the path field.
		bp.add(b1, BorderLayout.EAST);
		customPanel.add(Box.createVerticalStrut(10));
		customPanel.add(bp);
		// The vertical glue takes spare height so the field and button stay at the top.
		customPanel.add(Box.createVerticalGlue());
		customPanel.setBorder(new EmptyBorder(0, 15, 15, 0));
		
		return customPanel;
	}

	private class BrowseAction implements ActionListener {

		private HFileChooserDialog fcd;
		
		/**
		 * One chooser dialog is created per action and reused on every click. Only one
		 * BrowseAction is made, in initEntryPanel.
		 */
		private BrowseAction() {
			fcd = new HFileChooserDialog(parent);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			fcd.showImageChooser();
			File file = fcd.getFile();
			// A null file leaves both the field and the preview unchanged.
			if(file != null) {
				if(file.exists()) {
					String absolute = file.getAbsolutePath();
					// The absolute path goes into the field first, so getPicture returns it even
					// if loading the image then fails.
					displayPic.setText(absolute);
					setPicture(absolute);
				} else {
					HOptionDialog.showMessageDialog(parent, "Garmeto - Picture Selection Error",
							"Unable to find selected file.");	
				}
			}
		}
		
	}
	
	private class EnterAction implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			String file = displayPic.getText();
			// A relative path typed here is resolved against the working directory, as File does.
			File f = new File(file);
			if(f.exists()) {
				setPicture(file);
			} else {
				HOptionDialog.showMessageDialog(parent, "Garmeto - Picture Selection Error",
					"Unable to find selected file.");
			}
		}
		
	}
	
	private void setPicture(String file) {
		Image img = ResourceLocater.getImage(file);
		if(img != null) {
			// Width and height are both forced to 96 regardless of aspect ratio, so a 200x100
			// image is stretched to 96x96.
			Image sicon = img.getScaledInstance(96, 96, Image.SCALE_SMOOTH);
			ImageIcon icon = new ImageIcon(sicon);
			pic.setIcon(icon);
		} else {
			HOptionDialog.showMessageDialog(parent, "Garmeto - Picture Selection Error",
					"Unable to convert selected file content into a valid graphic format.");
		}
	}

}
