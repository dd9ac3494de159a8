package garmeto.client.lnf;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * Flat tabs: the selected tab is white like the content area, the others
 * light grey, all outlined with a grey line.
 */
public class HTabbedPaneUI extends BasicTabbedPaneUI {

	protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h,
			boolean isSelected) {
		g.setColor(isSelected ? Color.white : DefaultTheme.LIGHT_GREY_THEME);
		g.fillRect(x, y, w, h);
	}

	protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h,
			boolean isSelected) {
		g.setColor(DefaultTheme.GREY_LINE_BORDER_THEME);
		g.drawLine(x, y + h - 1, x, y);
		g.drawLine(x, y, x + w - 1, y);
		g.drawLine(x + w - 1, y, x + w - 1, y + h - 1);
	}

	protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex,
			Rectangle iconRect, Rectangle textRect, boolean isSelected) {
		// no focus ring
	}
}
