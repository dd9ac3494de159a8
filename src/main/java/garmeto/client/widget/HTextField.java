/*
 * Provides a read-only text field for a details panel that turns editable on a mouse press. The
 * static prev field holds the one field currently being edited, shared by all instances. A press
 * first ends editing in the previously selected HPlainComboBox and in the previous field, then
 * makes the pressed field editable and records it. setEditable switches between a transparent
 * display look and an opaque bordered edit look.
 */
package garmeto.client.widget;

import garmeto.client.lnf.DefaultTheme;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.text.Highlighter;
import javax.swing.text.JTextComponent;

/**
 * Control data field in details panel
 */
public class HTextField extends JTextField {

	private static final long serialVersionUID = -2129565220778196909L;
	
	private Border hightLightBorder;
	private Border displayBorder;
	
	/**
	 * The field currently in edit mode, shared by all HTextFields; null until the first press.
	 */
	private static HTextField prev;
	
	public HTextField() {
		init();
	}
	
	public HTextField(String txt) {
		super(txt);
		init();
	}
	
	public static HTextField getPreviousSelection( ) {
		return prev;
	}
	
	private void init() {
		setOpaque(false);
		setBackground(DefaultTheme.LIGHT_PINK_THEME);
		// Both borders must exist before setEditable(false) is called at the end of init, since
		// setEditable applies one of them.
		hightLightBorder = new CompoundBorder(new LineBorder(DefaultTheme.DARK_PINK_THEME, 1), new EmptyBorder(2, 2, 2, 2));
		displayBorder = new EmptyBorder(1, 6, 1, 1);
		addMouseListener(new ComponentEventListener(this));
		setEditable(false);
	}
	
	/**
	 * Remove highlights from text component
	 * @param text
	 */
	public static void removeHighlights(JTextComponent text) {
		// Removes every highlight the component's highlighter holds. A component with no
		// highlighter is left alone.
		Highlighter hilite = text.getHighlighter();
		if (hilite != null) {
			Highlighter.Highlight[] hils = hilite.getHighlights();
			if (hils != null && hils.length > 0) {
		    	for (int i = 0; i < hils.length; i++) {
		    		hilite.removeHighlight(hils[i]);
		    	}
		    }
		}
	}
	
	public static void setPreviousSelection(HTextField field) {
		prev = field;
	}
	
	/**
	 * @see JTextField#setEditable(boolean)
	 */
	public void setEditable(boolean editable) {
		// Edit mode is opaque, uses the 1-pixel line plus 2-pixel padding border (3 pixels on each
		// side) and selects all text. Display mode is transparent, uses 1,6,1,1 insets and drops
		// highlights. The insets differ, so revalidate is needed afterwards.
		if (editable) {
			setOpaque(true);
			setBorder(hightLightBorder);
			setBackground(DefaultTheme.LIGHT_PINK_THEME);
			// A selection error is swallowed, so switching to edit mode still finishes.
			try {
				String txt = getText();
				if (txt != null && txt.length() > 0) {
					setSelectionStart(0);
					setSelectionEnd(txt.length());
				}
			} catch (Exception ex) {
				
			}
		} else {
			setOpaque(false);
			setBorder(displayBorder);
			removeHighlights(this);
		}
		super.setEditable(editable);
		revalidate();
	}
	
	private class ComponentEventListener extends MouseAdapter {
		
		private HTextField parent;
		
		protected ComponentEventListener(HTextField parent) {
			this.parent = parent;
		}
		
		public void mousePressed(MouseEvent e) {
			// Ends editing in any combo box first, then in another text field, so at most one
			// control stays editable.
			HPlainComboBox combo = HPlainComboBox.getPreviousSelection();
			if (combo != null) {
				combo.setEditable(false);
				combo.transferFocus();
				HPlainComboBox.setPreviousSelection(null);
			}
			if (prev != null) {
				// Pressing the field already in edit mode leaves it editable instead of toggling
				// it off.
				if (prev != parent) {
					prev.setEditable(false);
					prev.transferFocus();
				}
			}
			parent.setEditable(true);
			parent.requestFocusInWindow();
			prev = parent;
		}
		
	}
	
}
