package garmeto.client.lnf;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Body cell of the shared file table: transparent, light pink when selected.
 */
public class HSharedItemRenderer extends DefaultTableCellRenderer {

	private static final long serialVersionUID = 2360873364188466215L;

	private EmptyBorder border = new EmptyBorder(0, 5, 0, 0);

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		// the selection background is the table's (light pink)
		super.getTableCellRendererComponent(table, value, isSelected, false, row, column);
		setOpaque(isSelected);
		setBorder(border);
		return this;
	}

}
