/*
 * Builds the pieces the wizard steps share: themed combo boxes and text fields, each wrapped by
 * initInfo under a bold orange caption, then laid out by initColumns in two equal columns. A step
 * makes its fields first, wraps each one with initInfo, and passes the two arrays to initColumns.
 * initColumns adds the grid to the step's BorderLayout.CENTER, so the steps are built with a
 * BorderLayout.
 */
package garmeto.client.widget.panel.wizard;

import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HWhiteComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * The fields of the profile wizard steps and their layout: labelled fields
 * in two columns.
 */
final class WizardFields {

	/**
	 * One instance is shared by every info panel; the 4-pixel top and right gaps separate stacked
	 * captions and keep the two columns apart.
	 */
	private static final EmptyBorder em = new EmptyBorder(4, 0, 0, 4);

	private WizardFields () {
	}

	static HWhiteComboBox initComboBox (String items[], boolean editable) {
		HWhiteComboBox box = new HWhiteComboBox(items);
		box.setEditable(editable);
		box.setPreferredSize(DefaultTheme.COMBOBOX_DIMENSION);
		return box;
	}

	static JTextField initTextField (String text) {
		JTextField field = new JTextField(text);
		// A 1-pixel black line with a 1-pixel inner gap, so the text does not touch the line.
		field.setBorder(new CompoundBorder(new LineBorder(Color.black, 1),
				new EmptyBorder(1, 1, 1, 1)));
		// Gets the same preferred size as the combo boxes, so both kinds of field line up in a
		// column.
		field.setPreferredSize(DefaultTheme.COMBOBOX_DIMENSION);
		return field;
	}

	/**
	 * A labelled information field.
	 * 
	 * @return Component object to populate.
	 */
	static JComponent initInfo (String caption, JComponent field) {
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		JLabel jl = new JLabel(caption);
		jl.setForeground(DefaultTheme.ORANGE_THEME);
		jl.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		jl.setHorizontalAlignment(JLabel.LEFT);
		// Caption above and field below; BorderLayout gives NORTH and SOUTH their preferred
		// heights, so the field is not stretched.
		p.add(jl, BorderLayout.NORTH);
		p.add(field, BorderLayout.SOUTH);
		p.setBorder(em);
		return p;
	}

	/**
	 * Lays the labelled fields of a step out in two columns.
	 */
	static void initColumns (JPanel step, JComponent left[], JComponent right[]) {
		// One row of two equal-width cells with a 10-pixel gap; a column with fewer entries still
		// takes half the width.
		JPanel gridLayoutPanel = new JPanel(new GridLayout(1, 2, 10, 10));
		gridLayoutPanel.setOpaque(false);
		gridLayoutPanel.add(initColumn(left));
		gridLayoutPanel.add(initColumn(right));
		step.add(gridLayoutPanel, BorderLayout.CENTER);
		step.setOpaque(false);
		step.setBorder(new EmptyBorder(15, 0, 20, 0));
	}

	private static JPanel initColumn (JComponent info[]) {
		// Zero rows with one column makes as many rows as entries, all of equal height, so columns
		// of different length get different row heights.
		JPanel customPanel = new JPanel(new GridLayout(0, 1));
		customPanel.setOpaque(false);
		for (int i = 0; i < info.length; i++) {
			customPanel.add(info[i]);
		}
		return customPanel;
	}
}
