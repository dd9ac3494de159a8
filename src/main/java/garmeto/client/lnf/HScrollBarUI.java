/*
 * Restyles the basic scroll bar: installDefaults narrows it, configureScrollBarColors picks theme
 * colours that paintTrack and paintThumb then read, and both arrow buttons are zero-sized so the
 * track takes the full length.
 */
package garmeto.client.lnf;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * Slim scroll bar drawn in the theme colours, without arrow buttons.
 */
public class HScrollBarUI extends BasicScrollBarUI {

	private static final int WIDTH = 10;

	protected void installDefaults() {
		super.installDefaults();
		// Set after super.installDefaults, which loads the look and feel's own width and would
		// overwrite a value set before it.
		scrollBarWidth = WIDTH;
	}

	protected void configureScrollBarColors() {
		super.configureScrollBarColors();
		thumbColor = DefaultTheme.GREY_LINE_BORDER_THEME;
		thumbDarkShadowColor = DefaultTheme.GREY_TEXT_THEME;
		trackColor = DefaultTheme.LIGHT_GREY_THEME;
	}

	protected JButton createDecreaseButton(int orientation) {
		return createEmptyButton();
	}

	protected JButton createIncreaseButton(int orientation) {
		return createEmptyButton();
	}

	private JButton createEmptyButton() {
		JButton b = new JButton();
		// A zero preferred, minimum and maximum size leaves the layout no room to give the arrows.
		Dimension d = new Dimension(0, 0);
		b.setPreferredSize(d);
		b.setMinimumSize(d);
		b.setMaximumSize(d);
		return b;
	}

	protected void paintTrack(Graphics g, JComponent c, Rectangle r) {
		g.setColor(trackColor);
		g.fillRect(r.x, r.y, r.width, r.height);
	}

	protected void paintThumb(Graphics g, JComponent c, Rectangle r) {
		// An empty or disabled thumb is left out, so only the track shows.
		if (r.isEmpty() || !scrollbar.isEnabled()) {
			return;
		}
		g.setColor(thumbColor);
		// The fill is inset one pixel and the outline uses width - 3 so both end on the same
		// column: r.width 10 fills x+1 to x+8, and drawRect's right edge is x+1+7 = x+8.
		g.fillRect(r.x + 1, r.y + 1, r.width - 2, r.height - 2);
		g.setColor(thumbDarkShadowColor);
		g.drawRect(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
	}
}
