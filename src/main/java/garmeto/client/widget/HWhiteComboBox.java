/*
 * Combo box drawn by HWhiteComboBoxUI and left non-opaque. When made editable, a mouse press in
 * its editor gives the combo focus and selects all of the editor's text.
 */
package garmeto.client.widget;

import garmeto.client.lnf.HWhiteComboBoxUI;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComboBox;

/**
 * JComboBox with white background
 */
public class HWhiteComboBox extends JComboBox {
	
	private static final long serialVersionUID = 572821293571457695L;

	public HWhiteComboBox() {
		super();
		initCommon();
	}
	
	public HWhiteComboBox(Object[] list) {
		super(list);
		initCommon();
	}
	
	private void initCommon() {
		setUI(new HWhiteComboBoxUI());
		setOpaque(false);
	}
	
	/**
	 * @see JComboBox#setEditable(boolean)
	 */
	public void setEditable(boolean editable) {
		super.setEditable(editable);
		// A listener is added on each call with true, so the press behaviour depends on the editor
		// existing at that time.
		if (editable && editor != null) {
			editor.getEditorComponent().addMouseListener(new TxtClickListener());
		}
	}
	
	private class TxtClickListener extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			// Focus goes to the combo box itself, then the editor selects all of its text so
			// typing replaces it.
			requestFocusInWindow();
			editor.selectAll();
		}
	}
	
}
