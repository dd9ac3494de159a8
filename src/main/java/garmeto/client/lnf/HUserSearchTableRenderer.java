package garmeto.client.lnf;

import garmeto.client.widget.HIconSelector;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JTable;

/**
 * Body cell of the user search table. The status column shows the online
 * state icon; a selected row enables the "add to contacts" button. Cells are
 * drawn as the shared-file table's.
 */
public class HUserSearchTableRenderer extends HSharedItemRenderer {

	private static final long serialVersionUID = -6092354407713911672L;

	private static final int STATUS_COLUMN = 2;

	private JButton addButton;

	public HUserSearchTableRenderer(JButton addButton) {
		this.addButton = addButton;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		setIcon(null);
		setToolTipText(null);

		if (table.convertColumnIndexToModel(column) == STATUS_COLUMN && value != null) {
			Icon icon = HIconSelector.getStatusIcon(value.toString());
			if (icon != null) {
				setIcon(icon);
				setText(null);
				setToolTipText(value.toString());
			}
		}

		if (isSelected && addButton != null) {
			addButton.setEnabled(true);
		}
		return this;
	}

}
