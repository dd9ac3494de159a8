/*
 * Metal check box delegate that draws the box with image icons instead of Metal's glyph, choosing
 * the icon from the selection state at each paint.
 */
package garmeto.client.lnf;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.metal.MetalCheckBoxUI;

public class HCheckBoxUI extends MetalCheckBoxUI {

	private Icon selected = ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_checkbox_on.gif");
	private Icon unselected = ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_checkbox.gif");

	public void paint(Graphics g, JComponent c) {
		if (c instanceof AbstractButton) {
			AbstractButton btn = (AbstractButton) c;
			// The foreground is forced to black on every paint, overriding any colour set on the
			// button.
			btn.setForeground(new Color(0, 0, 0));
			if (btn.isSelected()) {
				btn.setIcon(selected);
			} else {
				btn.setIcon(unselected);
			}
		}
		super.paint(g, c);
	}

}
