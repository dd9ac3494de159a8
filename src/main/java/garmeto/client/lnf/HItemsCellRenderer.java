/*
 * Renders table cells, showing a progress bar in column 2 while a row's status starts with the
 * second download status, and a flat left-aligned button with a smaller font otherwise. Progress
 * bars are kept per row in a map. A row gets its bar when its status starts with the first
 * download status, so it must pass through that state before a bar can be shown. Other code can
 * fetch or drop a row's bar through get and remove.
 */
package garmeto.client.lnf;

import garmeto.client.widget.HProgressBar;
import garmeto.client.widget.panel.HItemsPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellRenderer;

public class HItemsCellRenderer implements TableCellRenderer {

	/**
	 * Keys are row indices as decimal strings, so row 3 maps to "3"; each access locks on the map
	 * itself.
	 */
	private Hashtable<String, HProgressBar> pTable;

	public HItemsCellRenderer() {
		super();
		pTable = new Hashtable<String, HProgressBar>(36);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
			int column) {
		// to handle the progress bar cell
		if (column == 2) {
			String text = value.toString();
			if (text != null) {
				HProgressBar pgBar = null;

				String key = "" + row;

				synchronized (pTable) {
					if (pTable.containsKey(key)) {
						pgBar = pTable.get(key);
					}
				}

				// A bar is shown only if one was stored earlier for this row, so a row first seen
				// in the second status falls through to a text cell.
				if (pgBar != null && text.startsWith(HItemsPanel.DOWNLOAD_STATUS[1])) {
					JPanel pgPanel = new JPanel(new BorderLayout());

					if (isSelected) {
						pgPanel.setOpaque(true);
						pgPanel.setBackground(DefaultTheme.LIGHT_PINK_THEME);
					} else {
						pgPanel.setOpaque(false);
					}

					pgPanel.setBorder(new EmptyBorder(1, 1, 1, 1));
					pgPanel.add(pgBar, BorderLayout.CENTER);

					return pgPanel;
				} else if (text.startsWith(HItemsPanel.DOWNLOAD_STATUS[0])) {

					// An existing bar is reused, so its progress survives repeated renders of the
					// first status.
					if (pgBar == null) {
						pgBar = new HProgressBar(0, 50);
						pgBar.setString(null);
						pgBar.setStringPainted(true);
						pgBar.setTopBorderColor(DefaultTheme.GREY_LINE_BORDER_THEME);
						pgBar.setBottomBorderColor(DefaultTheme.LIGHT_GREY_THEME);
					}

					synchronized (pTable) {
						if (pTable.containsKey(key)) {
							pTable.remove(key);
						}

						pTable.put(key, pgBar);
					}
				}
			}
		}

		return createTextCell(value, isSelected, column);
	}

	private Component createTextCell(Object value, boolean isSelected, int column) {
		JButton cell = new JButton();

		Font f = cell.getFont();
		cell.setFont(new Font(f.getName(), f.getStyle(), f.getSize() - 1));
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

		if (column == 1) {
			cell.setForeground(DefaultTheme.GREY_TEXT_THEME);

		} else if (column == 2) {
			// Dark red marks text starting with either status type, or equal to the first download
			// status alone or followed by " [New]".
			if (obj.startsWith(HItemsPanel.STATUS_TYPE[0]) || obj.startsWith(HItemsPanel.STATUS_TYPE[1])
					|| (obj.compareTo(HItemsPanel.DOWNLOAD_STATUS[0])) == 0
					|| (obj.compareTo(HItemsPanel.DOWNLOAD_STATUS[0] + " " + "[New]")) == 0) {
				cell.setForeground(DefaultTheme.DARK_RED_THEME);
			} else {
				cell.setForeground(DefaultTheme.GREY_TEXT_THEME);
			}
		}

		return cell;
	}

	/**
	 * The key must be the row's string form, such as "3", because an Integer key never matches a
	 * stored entry.
	 */
	public HProgressBar get(Object key) {
		HProgressBar ret = null;

		synchronized (pTable) {
			ret = pTable.get(key);
		}

		return ret;
	}

	public void remove(Object key) {
		synchronized (pTable) {
			pTable.remove(key);
		}
	}

}
