/*
 * Abstract base for preference panels that holds a changed-state flag for subclasses and callers
 * to set and read. It also provides helpers that build an image separator canvas and an icon-only
 * button with optional rollover and pressed looks.
 */
package garmeto.client.widget.panel;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class HPreferencePanel extends JPanel {

	/**
	 * Never set by this class itself; subclasses or callers change it through setStateChanged.
	 */
	protected boolean isStateChanged;

	public HPreferencePanel() {};
	
	public HPreferencePanel(LayoutManager lm) {
		super(lm);
	};
	
	public boolean isStateChanged() {
		return isStateChanged;
	}

	public void setStateChanged(boolean isStateChanged) {
		this.isStateChanged = isStateChanged;
	}

	protected JPanel initSeparator(JComponent c) {
		HCanvas sep = new HCanvas(c);
		sep.setImage(
			ResourceLocater.getImage(FileConstant.MISC_DIR + "misc_separator.jpg")
		);
		sep.setDisplayType(3);
		// The preferred size is only 2x2 pixels, so the separator's visible extent depends on the
		// surrounding layout.
		sep.setPreferredSize(new Dimension(2, 2));
		sep.setOpaque(false);
		
		return sep;
	}

	/**
	 * Null or empty rollover and pressed paths are skipped, leaving only the normal icon. The
	 * normal path must yield an icon, because its size is read.
	 */
	protected JButton initButton(String normalIcon, String rolloverIcon, String pressedIcon) {
		final ImageIcon normal = ResourceLocater.getImageIcon(normalIcon);
		
		// Sets up a normal button.
		JButton jb = new JButton(normal);
		// Adds two pixels of slack on each axis, so a 32x32 icon gives a 34x34 button.
		jb.setPreferredSize(new Dimension(
			normal.getIconWidth() + 2, 
			normal.getIconHeight() + 2
		));
		// These three calls make the button draw only its icon, with no fill, border or focus
		// ring.
		jb.setContentAreaFilled(false);
		jb.setBorderPainted(false);
		jb.setFocusPainted(false);

		// If mouse rolls over button, set new look
		if (rolloverIcon != null && rolloverIcon.length() > 0) {																		
			ImageIcon rollover = ResourceLocater.getImageIcon(rolloverIcon);	
			jb.setRolloverEnabled(true);
			jb.setRolloverIcon(rollover);
		}

		// If mouse press button, set new look
		if (pressedIcon != null && pressedIcon.length() > 0) {
			ImageIcon pressed = ResourceLocater.getImageIcon(pressedIcon);	
			jb.setPressedIcon(pressed);
		}
		
		return jb;
	}
}
