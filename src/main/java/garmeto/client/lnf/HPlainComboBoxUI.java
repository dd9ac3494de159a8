package garmeto.client.lnf;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 *The <code>HPlainComboBoxUI</code> class supplies the pluggable UI to
 *<code>HPlainComboBox</code>: the white UI without its black frame (the
 *combo box draws its own pink border) and with a font of its own for the
 *selected value.
 */
public class HPlainComboBoxUI extends HWhiteComboBoxUI {
    /** font of the selected value, the combo box font when null */
    private Font selectionFont ;
    
    /**
     * @param font font used to paint the selected value
     */
    public void setSelectionFont(Font font) {
        selectionFont = font ;
    }
    
	public void paintCurrentValue(Graphics g, Rectangle bounds, boolean hasFocus) {
	    if (selectionFont != null) {
	        g.setFont(selectionFont) ;
	    }
	    super.paintCurrentValue(g, bounds, hasFocus) ;
	}
	
	public void paintCurrentValueBackground(Graphics g, Rectangle bounds,
	        boolean hasFocus) {
	    // the border and background of the combo box are enough
	}
	
}
