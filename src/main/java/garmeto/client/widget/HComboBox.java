/*
 * Combo box that installs a fresh HComboBoxUI from either constructor, right after the superclass
 * builds the list, so every instance gets that look.
 */
package garmeto.client.widget;

import garmeto.client.lnf.HComboBoxUI;

import javax.swing.JComboBox;

/**
 * JComboBox with the dark bordered default look
 */
public class HComboBox extends JComboBox {
	
	private static final long serialVersionUID = -3165017740628351402L;

	public HComboBox() {
		super();
		initCommon();
	}
	
	public HComboBox(Object[] list) {
		super(list);
		initCommon();
	}
	
	private void initCommon() {
		setUI(new HComboBoxUI());
	}
	
}
