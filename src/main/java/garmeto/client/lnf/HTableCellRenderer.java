/*
 * Header cell renderer that reuses one label for every column, resetting its font, colour,
 * alignment and border on each call.
 */
package garmeto.client.lnf;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table header cell: bold text over a grey bottom line.
 */
public class HTableCellRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = -4317250813745508137L;

	private Border border = new CompoundBorder(new MatteBorder(0, 0, 1, 0, DefaultTheme.GREY_LINE_BORDER_THEME),
			new EmptyBorder(2, 5, 2, 0));

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		// Selection and focus are passed as false, so a header cell never takes the selected
		// colours or focus border, whatever the table reports.
		super.getTableCellRendererComponent(table, value, false, false, row, column);
		setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		setForeground(DefaultTheme.LIGHT_BLACK_THEME);
		setHorizontalAlignment(SwingConstants.LEFT);
		// Not opaque, so the header's own background shows behind the text.
		setOpaque(false);
		setBorder(border);
		return this;
	}

}
