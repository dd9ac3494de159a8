package garmeto.client.widget;

import garmeto.ResourceLocater;
import garmeto.client.widget.panel.HCanvas;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * HButton is a skinned button made of three parts: a left edge, a tiled
 * center and a right edge (components 0, 1 and 2). Content is laid over
 * the center with addTopLayer.
 */
public class HButton extends JPanel implements MouseListener {

	private static final long serialVersionUID = 4210973645012795433L;

	// Constants
	public static final int SINGLE_CLICK = ActionEvent.ACTION_PERFORMED;
	public static final int DOUBLE_CLICK = 23;

	// Skins: left, center, right image paths
	private String[] normal;
	private String[] selected;
	private String[] pressed;
	private String[] released;

	// Components
	private SkinPart left;
	private SkinPart center;
	private SkinPart right;

	private Vector<ActionListener> action;

	public HButton() {
		action = new Vector<ActionListener>();

		setLayout(new BorderLayout());
		setOpaque(false);

		left = new SkinPart();
		center = new SkinPart();
		right = new SkinPart();
		add(left, BorderLayout.WEST);
		add(center, BorderLayout.CENTER);
		add(right, BorderLayout.EAST);

		addMouseListener(this);
	}

	// Mutators
	public void addActionListener(ActionListener listener) {
		synchronized (action) {
			action.add(listener);
		}
	}

	/**
	 * Places the content over the center of the skin. Labels inside it pass
	 * their mouse events to this button (a label with a tool tip would keep them).
	 */
	public void addTopLayer(JComponent c) {
		center.add(c, BorderLayout.CENTER);
		listenLabels(c);
	}

	private void listenLabels(Component c) {
		if (c instanceof JLabel) {
			c.addMouseListener(this);
		}
		if (c instanceof Container) {
			Component[] children = ((Container) c).getComponents();
			for (int i = 0; i < children.length; i++) {
				listenLabels(children[i]);
			}
		}
	}

	/**
	 * Fires a single click to the action listeners.
	 */
	public void doClick() {
		notifyActionListeners(SINGLE_CLICK);
	}

	public void setNormalSkin(String left, String center, String right) {
		normal = new String[] {left, center, right};
		showSkin(normal);
	}

	public void setSelectedSkin(String left, String center, String right) {
		selected = new String[] {left, center, right};
	}

	public void setPressedSkin(String left, String center, String right) {
		pressed = new String[] {left, center, right};
	}

	public void setReleasedSkin(String left, String center, String right) {
		released = new String[] {left, center, right};
	}

	private void showSkin(String[] skin) {
		if (skin == null) {
			return;
		}
		left.setSkin(ResourceLocater.getImage(skin[0]));
		center.setSkin(ResourceLocater.getImage(skin[1]));
		right.setSkin(ResourceLocater.getImage(skin[2]));
		revalidate();
		repaint();
	}

	// - Mouse Listener
	public void mouseClicked(MouseEvent e) {
		if (e.getClickCount() == 2) {
			notifyActionListeners(DOUBLE_CLICK);
		} else {
			notifyActionListeners(SINGLE_CLICK);
		}
	}

	public void mousePressed(MouseEvent e) {
		showSkin(pressed);
	}

	public void mouseReleased(MouseEvent e) {
		showSkin(released != null ? released : selected);
	}

	public void mouseEntered(MouseEvent e) {
		showSkin(selected);
	}

	public void mouseExited(MouseEvent e) {
		showSkin(normal);
	}

	// Notification
	private void notifyActionListeners(int action_id) {
		Object[] a = null;
		synchronized (action) {
			a = action.toArray();
		}
		if (a != null && a.length > 0) {
			ActionEvent e = new ActionEvent(this, action_id, "Action Event Activated");
			for (int i = 0; i < a.length; i++) {
				((ActionListener) a[i]).actionPerformed(e);
			}
		}
	}

	/**
	 * One part of the skin: tiles its image and is at least as big as it.
	 */
	private class SkinPart extends HCanvas {

		private static final long serialVersionUID = -3419560275013986261L;

		private Image skin;

		protected SkinPart() {
			super(HButton.this, new BorderLayout());
		}

		protected void setSkin(Image image) {
			// keep the last image: HCanvas paints nothing, not even children, without one
			if (image != null) {
				skin = image;
				setImage(image);
			}
		}

		public Dimension getPreferredSize() {
			Dimension d = super.getPreferredSize();
			if (skin != null) {
				d.width = Math.max(d.width, skin.getWidth(this));
				d.height = Math.max(d.height, skin.getHeight(this));
			}
			return d;
		}
	}
}
