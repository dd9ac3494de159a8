/*
 * Builds a 300 by 27 pixel launch bar on a skinned frame. A JLayeredPane holds the frame panel
 * behind a transparent container. The container's top row is an HButton carrying an icon, a text
 * image and a search button. Pressing the bar asks DataBrowsingManager to show the logged-in
 * user's profile, anchored at the container. The search button, or activateSearchEditor, opens a
 * fresh non-modal search dialog and disposes any earlier one. The field normal records a laid-out
 * size; paint compares it with the current bounds and calls repositionComponents to resize the
 * frame when the widths differ.
 */
package garmeto.client.widget;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.client.DataBrowsingManager;
import garmeto.client.widget.dialog.HSearchDialog;
import garmeto.client.widget.factory.SkinBorderFactory;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.client.widget.panel.HServicePanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Buttons that will trigger a pop up profile card.
 * 
 */
public class MyProfileCardButton extends JPanel {

	private static final long serialVersionUID = -7808208200488714533L;
	/**
	 * Transparent holder of the launch bar, and also the component the profile card is displayed
	 * against.
	 */
	private JPanel container;
	private JLayeredPane layer;
	private JPanel bg;
	/**
	 * Size recorded by repositionComponents; it stays null until that method first runs, and while
	 * it is null paint never triggers repositioning.
	 */
	private Dimension normal;
	/**
	 * Search button created in initButtons; activateSearchEditor depends on init having run, which
	 * the constructor does.
	 */
	private JButton butt;

	public MyProfileCardButton() {
		super(new BorderLayout());
		init();
	}

	/**
	 * Simulates a press of the search button, so it goes through SearchDialogListener the same way
	 * a user click would.
	 */
	public void activateSearchEditor() {
		butt.doClick();
	}

	/**
	 * Uses the live size once the panel has been laid out, otherwise the preferred size; before
	 * layout getSize is 0 by 0, so the result is the 300 by 27 set in init.
	 */
	private Dimension getOptimalSize() {
		Dimension d = this.getSize();
		Dimension min = getPreferredSize();
		if (d.width <= 0) {
			return min;
		}
		return d;
	}

	private void init() {
		layer = new JLayeredPane();
		layer.setLayout(new BorderLayout());
		container = new JPanel(new BorderLayout());
		container.setOpaque(false);

		JPanel topLayer = initLaunchBar();
		container.add(topLayer, BorderLayout.NORTH);

		bg = initButtonBorder();
		// Both panels go into the default layer at position 0; adding the container second puts it
		// in front, so the skinned frame paints behind the bar.
		layer.add(bg, 0);
		layer.add(container, 0);
		this.add(layer, BorderLayout.CENTER);

		this.setOpaque(false);
		Dimension max = new Dimension(300, 27);
		// The frame is given explicit bounds here, and repositionComponents resizes them when the
		// width changes.
		bg.setBounds(0, 0, max.width, max.height);
		container.setBorder(new EmptyBorder(2, 2, 2, 2));
		this.setBounds(0, 0, max.width, max.height);
		this.setPreferredSize(max);
	}

	private JPanel initButtonBorder() {
		// Edge images for the top and bottom rows, each a left corner, a middle piece and a right
		// corner; all four edges share the 4 by 4 corner size.
		String[] paths = new String[] { FileConstant.MAIN_DIR + "main_view_top_left.png", FileConstant.MAIN_DIR + "main_view_top.png",
				FileConstant.MAIN_DIR + "main_view_top_right.png" };
		String[] paths2 = new String[] { FileConstant.MAIN_DIR + "main_view_bot_left.png", FileConstant.MAIN_DIR + "main_view_bot.png",
				FileConstant.MAIN_DIR + "main_view_bot_right.png" };
		JPanel bg = new JPanel(new BorderLayout());
		bg.setOpaque(false);

		Dimension cornerDim = new Dimension(4, 4);
		bg.add(SkinBorderFactory.createHorizontalBorder(paths[0], paths[1], paths[2], cornerDim), BorderLayout.NORTH);
		bg.add(SkinBorderFactory.createHorizontalBorder(paths2[0], paths2[1], paths2[2], cornerDim), BorderLayout.SOUTH);

		bg.add(SkinBorderFactory.createVerticalBorder(bg, FileConstant.MAIN_DIR + "main_view_left.png", cornerDim), BorderLayout.WEST);
		bg.add(SkinBorderFactory.createVerticalBorder(bg, FileConstant.MAIN_DIR + "main_view_right.png", cornerDim), BorderLayout.EAST);
		return bg;
	}

	private JButton initButtons() {
		ImageIcon normal = ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_opensearch.png");
		butt = new JButton(normal);
		butt.setOpaque(false);
		butt.setContentAreaFilled(false);
		butt.setBorder(new EmptyBorder(2, 0, 0, 0));
		butt.setFocusPainted(false);
		// Sizing the button to its icon with no content fill leaves only the image visible; the
		// 2-pixel top border shifts the icon down.
		butt.setPreferredSize(new Dimension(normal.getIconWidth(), normal.getIconHeight()));

		ImageIcon pressed = ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_opensearch_on.png");
		butt.setPressedIcon(pressed);
		butt.addActionListener(new SearchDialogListener());
		return butt;
	}

	private JPanel initTopLayer() {
		JPanel top = new JPanel(new BorderLayout());
		top.setOpaque(false);

		JLabel icon = new JLabel(ResourceLocater.getImageIcon(FileConstant.ICON_DIR + "icon_profilecard.png"));
		icon.setOpaque(false);
		icon.setBorder(new EmptyBorder(0, 0, 0, 5));
		top.add(icon, BorderLayout.WEST);

		JLabel text = new JLabel(ResourceLocater.getImageIcon(FileConstant.MAIN_DIR + "main_view_text.png"));
		text.setBorder(new EmptyBorder(3, 0, 0, 0));
		text.setHorizontalAlignment(SwingConstants.LEFT);
		text.setOpaque(false);
		top.add(text, BorderLayout.CENTER);

		// initButtons also stores this button in butt, which activateSearchEditor uses.
		JButton button = initButtons();
		top.add(button, BorderLayout.EAST);
		return top;
	}

	private JPanel initLaunchBar() {
		String[] normal = new String[] { FileConstant.MAIN_DIR + "main_viewbar_left.png", FileConstant.MAIN_DIR + "main_viewbar_center.png",
				FileConstant.MAIN_DIR + "main_viewbar_right.png" };
		String[] selected = new String[] { FileConstant.MAIN_DIR + "main_viewbar_left_sel.png", FileConstant.MAIN_DIR + "main_viewbar_center_sel.png",
				FileConstant.MAIN_DIR + "main_viewbar_right_sel.png" };
		// HButton switches between the normal and selected three-part skins, and the top layer
		// built below is laid over that skin.
		HButton launchBut = new HButton();
		launchBut.setOpaque(false);
		launchBut.setNormalSkin(normal[0], normal[1], normal[2]);
		launchBut.setSelectedSkin(selected[0], selected[1], selected[2]);
		JPanel top = initTopLayer();
		launchBut.addTopLayer(top);
		launchBut.addActionListener(new ProfileCardLauncher());
		return launchBut;
	}

	@Override
	public void paint(Graphics g) {
		super.paint(g);
		Rectangle r = this.getBounds();
		// Runs after the normal paint and resizes only when a size has been recorded and its width
		// differs; for example, a recorded 300 and a current 420 make repositionComponents stretch
		// the frame to 420.
		if (r != null && normal != null && r.width != normal.width) {
			// size is different
			repositionComponents();
		}
	}

	/**
	 * Resizes the frame to the optimal size and records it; an existing recorded height is kept
	 * and only the width changes, so a recorded 300x27 with a new size of 420x30 gives 420x27.
	 */
	public void repositionComponents() {
		Dimension max = getOptimalSize();
		bg.setBounds(0, 0, max.width, max.height);
		bg.revalidate();
		if (normal != null) {
			normal = new Dimension(max.width, normal.height);
		} else {
			normal = max;
		}
		this.revalidate();
	}

	private class SearchDialogListener implements ActionListener {

		private HSearchDialog prev;

		@Override
		public void actionPerformed(ActionEvent e) {
			// Disposes the dialog from the previous press, so repeated presses leave only one
			// search dialog from this button open.
			if (prev != null) {
				prev.dispose();
				prev = null;
			}
			HSearchDialog dialog = new HSearchDialog();
			dialog.setDisplayMessage("<html>Looking for that special someone or just keen on meeting new people? Customize your search using either their Garmeto Id or their general details in the advance search options.</html>");
			prev = dialog;
			dialog.setLocationRelativeToParent();
			dialog.setSize(530, 458);
			dialog.setMinimumSize(530, 458);
			// Non-modal, so the main window stays usable while searching.
			dialog.setModal(false);
			dialog.setTitle("Garmeto - Search for Other Garmeto Users");
			dialog.setVisible(true);
		}

	}

	private class ProfileCardLauncher implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Shows the current user's own profile, taking the id from HLoginPanel and the name
			// from HServicePanel, with the container as the anchor.
			DataBrowsingManager.displayProfile(container, HLoginPanel.getUID(), HServicePanel.getDisplayName());
		}

	}

}
