/*
 * Renders each list value that is an HTestimonialCell as that cell itself, initialising it the
 * first time it is drawn; any other value gives null.
 */
package garmeto.client.lnf;

import garmeto.client.widget.HTestimonialCell;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class HTestimonialCellRenderer implements ListCellRenderer {

	private LineBorder line = new LineBorder(DefaultTheme.DARK_PINK_THEME, 1);
	private EmptyBorder empty = new EmptyBorder(1, 1, 1, 1);

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		if (value instanceof HTestimonialCell) {
			HTestimonialCell cell = (HTestimonialCell) value;

			if (!cell.isInit()) {
				cell.init();
			}

			// Opaque only when selected, so the light pink shows on the selected entry alone; the
			// one-pixel empty border matches the line's width so cells do not shift.
			cell.setOpaque(isSelected);
			cell.setBackground(DefaultTheme.LIGHT_PINK_THEME);
			cell.setBorder(isSelected ? line : empty);

			return cell;
		}

		return null;
	}

}
