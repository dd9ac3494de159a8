/*
 * Restyles the spinner's arrow buttons and the text field of its editor; initEditor runs both when
 * the editor is first created and whenever the spinner swaps it, so a replaced editor keeps the
 * theme font and padding.
 */
package garmeto.client.lnf;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicSpinnerUI;

/**
 * Spinner with theme coloured arrows and a plain editor.
 */
public class HSpinnerUI extends BasicSpinnerUI {

	protected Component createNextButton() {
		return initButton(super.createNextButton());
	}

	protected Component createPreviousButton() {
		return initButton(super.createPreviousButton());
	}

	private Component initButton(Component c) {
		c.setBackground(DefaultTheme.LIGHT_GREY_THEME);
		// Only Swing components take a border; any other component just gets the background.
		if (c instanceof JComponent) {
			((JComponent) c).setBorder(new LineBorder(DefaultTheme.GREY_LINE_BORDER_THEME, 1));
		}
		return c;
	}

	protected JComponent createEditor() {
		JComponent editor = super.createEditor();
		initEditor(editor);
		return editor;
	}

	protected void replaceEditor(JComponent oldEditor, JComponent newEditor) {
		super.replaceEditor(oldEditor, newEditor);
		// Without this, an editor installed later by the spinner would keep the default look.
		initEditor(newEditor);
	}

	private void initEditor(JComponent editor) {
		if (editor instanceof JSpinner.DefaultEditor) {
			JSpinner.DefaultEditor de = (JSpinner.DefaultEditor) editor;
			de.getTextField().setBorder(new EmptyBorder(1, 3, 1, 3));
			de.getTextField().setFont(DefaultTheme.DEFAULT_FONT);
		}
	}
}
