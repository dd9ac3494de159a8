/*
 * A combo box with a pink theme and custom UI that can turn editable when pressed. A static
 * reference remembers the box pressed last; each press ends editing on that box and on the
 * previously selected HTextField before optionally making the pressed box editable. setEditable
 * swaps border and opacity so the editable state looks like a field and the other looks like plain
 * text.
 */
package garmeto.client.widget;

import garmeto.client.lnf.DefaultTheme;
import garmeto.client.lnf.HPlainComboBoxUI;

import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * HPlainComboBox
 *
 */
public class HPlainComboBox extends JComboBox {
	
	private static final long serialVersionUID = 5658356903432564250L;
	
	/**
	 * When true, a press makes the box editable instead of opening its list.
	 */
	private boolean editState;
	
	// Little Hack
	private static HPlainComboBox prev;
	
	/**
	 * Kept so setSelectionFont can reach this UI instance.
	 */
	private HPlainComboBoxUI pcbui;


	// Constructor
	public HPlainComboBox(ComboBoxModel aModel) {
		super(aModel);
		init();
	}
	
	public HPlainComboBox(Object[] items) {
		super(items);
		init();
	}

	public HPlainComboBox(Vector items) {
		super(items);
		init();
	}
	
	public HPlainComboBox() {
		init();
	}
	
	
	// Accessors
	public static HPlainComboBox getPreviousSelection() {
		return prev;
	}
	
	
	// Mutators
	private void init() {
		pcbui = new HPlainComboBoxUI();
		setUI(pcbui);
		
		setBorder(new CompoundBorder(new LineBorder(DefaultTheme.DARK_PINK_THEME, 1), new EmptyBorder(2, 2, 2, 2)));
		setBackground(DefaultTheme.LIGHT_PINK_THEME);
		addMouseListener(new ComponentEventListener(this));
	}

	
	public void setSelectionFont(Font font) {
		pcbui.setSelectionFont(font);
	}
	
	public static void setPreviousSelection(HPlainComboBox prev) {
		HPlainComboBox.prev = prev;
	}
	
	public void setEditableWhenClicked(boolean enable) {
		editState = enable;
	}
	
	
	// Overrides
	public void setEditable(boolean value) {
		super.setEditable(value);
		if (!value) {
			// Non-editable: a plain padded border and no background.
			setBorder(new EmptyBorder(4, 4, 4, 4));
			setOpaque(false);
		} else {
			setBorder(new CompoundBorder(new LineBorder(DefaultTheme.DARK_PINK_THEME, 1), new EmptyBorder(1, 2, 1, 1)));
			setOpaque(true);
			// Selects the whole text so typing replaces it.
			editor.selectAll();
		}
			
	}
	
	
	// Listeners
	private class ComponentEventListener extends MouseAdapter {
		
		private HPlainComboBox parent;
		
		
		protected ComponentEventListener(HPlainComboBox parent) {
			this.parent = parent;
		}
		
		
		@Override
		public void mousePressed(MouseEvent event) {
			// Hack - Turn text-field back
			HTextField prev = HTextField.getPreviousSelection();
			if (prev != null) {
				// Any text field left in edit mode is closed and loses focus first, and its record
				// is cleared so this is done once.
				prev.setEditable(false);
				prev.transferFocus();
				
				HTextField.setPreviousSelection(null);
			}
				
			
			// Ends editing on the previously pressed box unless it is this same box.
			if (HPlainComboBox.prev != null && HPlainComboBox.prev != parent) {
				HPlainComboBox.prev.setEditable(false);
				HPlainComboBox.prev.transferFocus();
			}
			
			if (editState) {
				parent.setEditable(true);
				parent.requestFocusInWindow();
				// Hides the list that the press would otherwise open, leaving only the edit field.
				parent.setPopupVisible(false);
			}
			// Recorded even when editing is off, so the next press elsewhere closes this box.
			HPlainComboBox.prev = parent;
		}
		
	}
}
