/*
 * A JButton that holds a reference to an HGroupCell, set and read through the HGroupComponent
 * accessors; the constructors only forward to JButton's.
 */
package garmeto.client.widget;

import garmeto.arch.core.HGroupComponent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

public class HGroupButton extends JButton implements HGroupComponent {
	private static final long serialVersionUID = -5317399407607116393L;

	/**
	 * null until setGroupCell is called.
	 */
	private HGroupCell grpCell;

	public HGroupButton() {
	}

	public HGroupButton(Icon icon) {
		super(icon);
	}

	public HGroupButton(String text) {
		super(text);
	}

	public HGroupButton(Action a) {
		super(a);
	}

	public HGroupButton(String text, Icon icon) {
		super(text, icon);
	}

	public HGroupCell getGroupCell() {
		return grpCell;
	}

	public void setGroupCell(HGroupCell cell) {
		this.grpCell = cell;
	}
}
