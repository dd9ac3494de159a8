/*
 * Uses each HGroupCell list value as its own component, initialising it and fixing its size to 245
 * by 18 px the first time it is shown; other values yield null.
 */
package garmeto.client.lnf;

import garmeto.client.widget.HGroupCell;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class HGroupCellRenderer implements ListCellRenderer {

	public static final int ITEM_HEIGHT = 18;
	public static final int ITEM_WIDTH = 245;

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		if (value instanceof HGroupCell) {
			HGroupCell cell = (HGroupCell) value;

			if (!cell.isInit()) {
				cell.init();
				cell.setPreferredSize(new Dimension(ITEM_WIDTH, ITEM_HEIGHT));
			}

			return cell;
		}

		return null;
	}

}
