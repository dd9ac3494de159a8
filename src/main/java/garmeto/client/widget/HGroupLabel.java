/*
 * A JLabel that holds a reference to an HGroupCell through the HGroupComponent accessors; the
 * field stays null until setGroupCell is called.
 */
package garmeto.client.widget;

import garmeto.arch.core.HGroupComponent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class HGroupLabel extends JLabel implements HGroupComponent {

	private static final long serialVersionUID = -5694336520594882765L;

	private HGroupCell grpCell;
	
	public HGroupLabel() {
	}
	
	public HGroupLabel(String text) {
		super(text);
	}
	
	public HGroupLabel(String text, ImageIcon icon, int alignment) {
		super(text, icon, alignment);
	}

	public HGroupCell getGroupCell() {
		return grpCell;
	}

	public void setGroupCell(HGroupCell cell) {
		this.grpCell = cell;
	}
}
