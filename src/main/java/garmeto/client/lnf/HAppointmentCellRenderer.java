/*
 * Renders table cells as flat, left-aligned buttons that show the value's text, highlighted pink
 * when selected and coloured by column.
 */
package garmeto.client.lnf;

import garmeto.client.widget.panel.HItemsPanel;

import java.awt.Component;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class HAppointmentCellRenderer implements TableCellRenderer {

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		// A new button is built on each call; the table only paints it, so no state carries from
		// one cell to the next.
		JButton cell = new JButton();
		cell.setHorizontalAlignment(SwingConstants.LEFT);
		cell.setOpaque(false);
		cell.setContentAreaFilled(false);

		if (isSelected) {
			cell.setOpaque(true);
			cell.setBackground(DefaultTheme.LIGHT_PINK_THEME);
		}

		String obj = value.toString();

		cell.setBorder(new EmptyBorder(0, 5, 0, 0));
		cell.setText(obj);

		// Column 1 is always grey. Column 2 turns dark red only when its text starts with
		// HItemsPanel.STATUS_TYPE[0]. Other columns keep the button's default foreground.
		if (column == 1) {
			cell.setForeground(DefaultTheme.GREY_TEXT_THEME);

		} else if (column == 2) {
			if (obj.startsWith(HItemsPanel.STATUS_TYPE[0])) {
				cell.setForeground(DefaultTheme.DARK_RED_THEME);
			} else {
				cell.setForeground(DefaultTheme.GREY_TEXT_THEME);
			}
		}

		return cell;
	}

}
