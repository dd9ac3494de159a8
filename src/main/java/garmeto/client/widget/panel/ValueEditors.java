package garmeto.client.widget.panel;

import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HPlainComboBox;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.HTextField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Editors of a panel's values, one a captioned line: a combo box where the 
 * value is chosen from a list, a text field otherwise. An edit is committed 
 * when a value is entered or its editor loses the focus, if the values have 
 * changed.
 * @see MyProfilePanel
 * @see MyProspectPanel
 */
abstract class ValueEditors extends FocusAdapter implements ActionListener {

	/**
	 * Editors of the values
	 */
	private JComponent field[];

	/**
	 * The values last loaded or committed
	 */
	private String current[];

	/**
	 * True while the editors are being filled
	 */
	private boolean isLoading;

	/**
	 * Called after each committed edit
	 */
	abstract void edited();

	/**
	 * The value of an editor's text: trimmed, empty when unset
	 */
	String getValue(Object text) {
		return text == null ? "" : text.toString().trim();
	}

	/**
	 * The values shown in the editors
	 */
	String[] getValues() {
		String value[] = new String[field.length];
		for (int i = 0; i < field.length; i++) {
			if (field[i] instanceof JComboBox) {
				value[i] = getValue(((JComboBox)field[i]).getSelectedItem());
			} else {
				value[i] = getValue(((JTextField)field[i]).getText());
			}
		}
		return value;
	}

	/**
	 * Fills the editors with the values
	 */
	void setValues(String value[]) {
		isLoading = true;
		for (int i = 0; i < field.length; i++) {
			if (field[i] instanceof JComboBox) {
				JComboBox box = (JComboBox)field[i];
				boolean listed = false;
				for (int j = 0; j < box.getItemCount(); j++) {
					listed |= value[i].equals(box.getItemAt(j));
				}
				if (!listed) {
					box.addItem(value[i]);
				}
				box.setSelectedItem(value[i]);
			} else {
				((JTextField)field[i]).setText(value[i]);
			}
		}
		current = value;
		isLoading = false;
	}

	/**
	 * Builds the editors, a combo box where the line has choices
	 * @param caption the captions of the lines
	 * @param choice the choices of each line, null for a text field
	 * @return the scrolled lines
	 */
	JComponent init(String caption[], String choice[][]) {
		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(new EmptyBorder(10, 10, 3, 10));

		field = new JComponent[caption.length];
		for (int i = 0; i < field.length; i++) {
			if (choice[i] != null) {
				HPlainComboBox box = new HPlainComboBox(choice[i]);
				box.addActionListener(this);
				field[i] = box;
			} else {
				HTextField text = new HTextField();
				text.addActionListener(this);
				text.addFocusListener(this);
				field[i] = text;
			}
			panel.add(initLine(caption[i], field[i]));
		}
		panel.add(Box.createVerticalGlue());
		return new HScrollPane(panel);
	}

	/**
	 * A captioned line holding an editor
	 */
	private static JComponent initLine(String text, JComponent component) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);

		JLabel title = new JLabel(text);
		title.setOpaque(false);
		title.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		title.setPreferredSize(new Dimension(100, 18));
		title.setVerticalAlignment(SwingConstants.TOP);
		panel.add(title, BorderLayout.WEST);
		panel.add(component, BorderLayout.CENTER);

		return panel;
	}

	public void actionPerformed(ActionEvent e) {
		commit();
	}

	public void focusLost(FocusEvent e) {
		commit();
	}

	private void commit() {
		if (isLoading) { return; }

		String value[] = getValues();
		if (!Arrays.equals(value, current)) {
			current = value;
			edited();
		}
	}

}
