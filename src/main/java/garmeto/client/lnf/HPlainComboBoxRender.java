/*
 * One opaque label is reused as the list renderer for combo box items, with padding and pink or
 * grey backgrounds for selected and unselected rows.
 */
package garmeto.client.lnf;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JSeparator;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

public class HPlainComboBoxRender extends JLabel implements ListCellRenderer {

	private static final long serialVersionUID = 6118968315809381416L;
	private EmptyBorder em = new EmptyBorder(2, 10, 2, 2);

	public HPlainComboBoxRender(String text, Icon icon, int horizontalAlignment) {
		super(text, icon, horizontalAlignment);

		init();
	}

	public HPlainComboBoxRender(String text, int horizontalAlignment) {
		super(text, horizontalAlignment);

		init();
	}

	public HPlainComboBoxRender(String text) {
		super(text);

		init();
	}

	public HPlainComboBoxRender(Icon image, int horizontalAlignment) {
		super(image, horizontalAlignment);

		init();
	}

	public HPlainComboBoxRender(Icon image) {
		super(image);

		init();
	}

	public HPlainComboBoxRender() {
		super();

		init();
	}

	/**
	 * The label must be opaque for the background colours set while rendering to be painted at
	 * all; every constructor calls this.
	 */
	private void init() {
		setOpaque(true);
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		// A null value skips every setter, so the label is returned with the text and colours of
		// the last item it drew.
		if (value != null) {
			String str = value.toString();

			// An item whose text is exactly # renders as a fresh separator line instead of the
			// label.
			if ("#".compareTo(str) == 0) {
				return new JSeparator();
			}

			setText(str);
			setBorder(em);

			if (isSelected) {
				setBackground(DefaultTheme.MEDIUM_PINK_THEME);
			} else {
				setBackground(DefaultTheme.MENU_GREY_THEME);
			}
		}

		return this;
	}

}
