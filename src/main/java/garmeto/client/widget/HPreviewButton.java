/*
 * A panel tile showing a picture above a caption that reports single clicks, double clicks and
 * popup triggers to its listeners, using the constants below as ActionEvent ids. Releasing the
 * mouse on a tile highlights it and removes the highlight from the tile released before, tracked
 * in one static field, so at most one tile looks selected at a time. The picture is either scaled
 * to 50 by 50 or shown at its own size inside a 50 by 50 slot, and the tile's preferred and
 * maximum size are taken from the two labels.
 */
package garmeto.client.widget;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.client.lnf.DefaultTheme;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * HPreviewButton
 * 
 */
public class HPreviewButton extends JPanel implements MouseListener {

	private static final long serialVersionUID = -6836787737981665750L;

	// Attributes
	private String pic;
	private String txt;
	private JPopupMenu popup;
	private LineBorder line;
	private EmptyBorder empty;
	/**
	 * Guarded by synchronizing on the vector itself, both when adding and when copying for
	 * notification.
	 */
	private Vector<ActionListener> action;
	/**
	 * Any object the caller attaches; the tile itself never reads it.
	 */
	private Object data;

	// Components
	private JLabel icon;
	private JLabel text;

	// Constants
	public static final int POPUP_TRIGGER = 0x0007;
	public static final int DOUBLE_CLICK = 0x000B;
	public static final int SINGLE_CLICK = 0x000D;

	// Miscellaneous picture
	private static final String miscPic = FileConstant.THEME_DIR + FileConstant.MISC_THEME_DIR + "misc_default.jpg";

	// Little Hack
	private static HPreviewButton prev;

	private boolean autoResize;
	/**
	 * Edge length in pixels of the picture area.
	 */
	final int sz = 50;

	// Enable / Disable Mouse Listener
	private boolean isMouse = true;

	// Constructors
	public HPreviewButton(String pic, String txt) {
		this(pic, txt, true);
	}

	public HPreviewButton(String pic, String txt, boolean autoResize) {
		this.pic = pic;
		this.txt = txt;
		this.autoResize = autoResize;

		action = new Vector<ActionListener>();
		init();
	}

	// Mutators
	public void addActionListener(ActionListener listener) {
		synchronized (action) {
			action.add(listener);
		}
	}

	// Accessor
	public String getPicture() {
		return pic;
	}

	public String getText() {
		return txt;
	}

	public Object getData() {
		return data;
	}

	private void init() {
		// Setting
		setOpaque(false);

		line = new LineBorder(DefaultTheme.DARK_PINK_THEME, 1);
		empty = new EmptyBorder(1, 1, 1, 1);

		if (pic == null || pic.length() <= 0) {
			// A null or empty path falls back to the default picture.
			pic = miscPic;
		}

		if (autoResize != false) {
			Image img = ResourceLocater.getImage(pic);
			// Scales the image to exactly 50 by 50, which may change its proportions.
			icon = new JLabel(new ImageIcon(img.getScaledInstance(sz, sz, Image.SCALE_SMOOTH)));
		} else {
			icon = new JLabel(ResourceLocater.getImageIcon(pic));
			// Without scaling the image keeps its own size inside a 50 by 50 slot and may be
			// cropped or padded.
			icon.setPreferredSize(new Dimension(sz, sz));
		}
		icon.setOpaque(true);
		icon.setBorder(new LineBorder(Color.white, 1));
		text = new JLabel(txt);
		text.setOpaque(false);
		text.setHorizontalAlignment(SwingConstants.LEFT);
		text.setBorder(new EmptyBorder(0, 0, 0, 0));

		// Layout
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(icon);
		add(text);

		// Size
		Dimension sz1 = icon.getPreferredSize();
		Dimension sz2 = text.getPreferredSize();
		// Two extra pixels leave room for the one-pixel border on each side; a 52-wide icon label
		// and labels 52 and 16 high give 54 by 70.
		Dimension sz = new Dimension(sz1.width + 2, sz1.height + sz2.height + 2);
		setPreferredSize(sz);
		// The maximum equals the preferred size so a BoxLayout parent does not stretch the tile.
		setMaximumSize(sz);

		addMouseListener(this);
	}

	// - Mouse Listener
	public void mouseClicked(MouseEvent e) {
		if (isMouse != true) {
			return;
		}
		// Any button other than the first counts as a popup trigger; listeners are notified even
		// with no popup set.
		if (e.getButton() != 1) {
			if (popup != null) {
				if (popup.isVisible()) {
					popup.setVisible(false);
				} else {
					Dimension d = getPreferredSize();
					popup.show(this, 0, d.height);
				}
			}
			notifyActionListeners(POPUP_TRIGGER);
		} else {
			// Swing reports the first click of a double-click with a count of 1, so listeners get
			// SINGLE_CLICK and then DOUBLE_CLICK.
			if (e.getClickCount() == 2) {
				notifyActionListeners(DOUBLE_CLICK);
			} else {
				notifyActionListeners(SINGLE_CLICK);
			}
		}
	}

	public void mousePressed(MouseEvent e) {
		// Empty
	}

	public void mouseReleased(MouseEvent e) {
		// Highlights this tile with a background and a line border.
		setOpaque(true);
		setBackground(DefaultTheme.LIGHT_PINK_THEME);
		setBorder(line);

		if (prev != null && prev != this) {
			prev.setOpaque(false);
			// The empty border is the same width as the line, so the old tile keeps its size.
			prev.setBorder(empty);
		}
		prev = this;
	}

	public void mouseEntered(MouseEvent e) {
		// Empty
	}

	public void mouseExited(MouseEvent e) {
		// Empty
	}

	// Notification
	private void notifyActionListeners(int action_id) {
		Object[] a = null;
		synchronized (action) {
			// Listeners are called on a copy outside the lock, so a listener may add listeners
			// without blocking or disturbing the loop.
			a = action.toArray();
		}
		if (a != null && a.length > 0) {
			ActionEvent e = new ActionEvent(this, action_id, "Action Event Activated");
			for (int i = 0; i < a.length; i++) {
				((ActionListener) a[i]).actionPerformed(e);
			}
		}
	}

	public void setEnabledMouse(boolean b) {
		isMouse = b;
	}

	public void setAutoResize(boolean b) {
		// Only affects later setIcon calls; the current picture is left as it is.
		autoResize = b;
	}

	public void setData(Object o) {
		this.data = o;
	}

	/**
	 * Follows the autoResize flag in force at the time of the call.
	 */
	public void setIcon(ImageIcon i) {
		if (autoResize)
	    {
			Image img = i.getImage();   
			this.icon.setIcon(new ImageIcon(img.getScaledInstance(sz, sz, Image.SCALE_SMOOTH)));   
	    }
	    else
	    {
		    this.icon.setIcon(i);
	    }
		this.icon.revalidate();
		this.icon.repaint();
	}

	public void setPicture(String pic) {
		// Only stores the path; the shown picture changes only through setIcon.
		this.pic = pic;
	}

	public void setPopup(JPopupMenu menu) {
		popup = menu;
	}

	public void setText(String text) {
		this.txt = text;

		// Both the stored caption and the label are updated; the tile's fixed size is not
		// recomputed.
		this.text.setText(txt);
		this.text.revalidate();
		this.text.repaint();
	}
}
