/*
 * Restyles a Metal combo box: the arrow button gets an image icon with a transparent look, the
 * editor and current-value area get a black outline, and the popup gets a layered border. The
 * renderer is built once per UI instance and then reused. On each paint, the popup list is placed
 * in an HScrollPane the first time its model holds more items than its visible row count. The
 * popup is then sized to the list height plus the border offset and, while shown, placed under the
 * arrow button, so paint relies on createArrowButton having stored the button in b.
 */
package garmeto.client.lnf;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.client.widget.HScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.ComboBoxEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.ListCellRenderer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.ComboPopup;
import javax.swing.plaf.metal.MetalComboBoxButton;
import javax.swing.plaf.metal.MetalComboBoxUI;

/**
 *The <code>HWhiteComboBoxUI</code> class supplies the white pluggable UI
 *to <code>HPlainComboBox</code>. It provides scrolling functionality to
 * the popup list, uses a custom icon for the arrow button and a black,
 * white and grey border around the popup.
 */
public class HWhiteComboBoxUI extends MetalComboBoxUI {
    /** width of combo box. */ 
    private int width ; 
    /** border offset */
    private final static int borderOffset = 8 ;
    
    /** scroll bar has been changed */
    private boolean scrollBarChanged ; 
    
    /** button decorator */
    private JButton b ;
    /** plain combo box renderer singleton */
    private HPlainComboBoxRender pcbr ;
    
    /**
     * @return JButton upper decorating button of <code>HPlainComboBox</code>
     */
    protected JButton createArrowButton() {
        // The icon is loaded first because its width and height become the button's preferred size
        // below.
        ImageIcon icon = ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_dropdown4.png");
        b = super.createArrowButton() ;
        if (b instanceof MetalComboBoxButton){
            MetalComboBoxButton b1 = (MetalComboBoxButton)b ;
            // The left padding of borderOffset (8) pixels separates the icon from the value area.
            b1.setBorder(new EmptyBorder(0, borderOffset, 0, 0)) ;
            b1.setComboIcon(icon) ;
            b1.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight())) ;
            b1.setContentAreaFilled(false) ;
            b1.setOpaque(false) ;
       }
       return b ;
    }
    
	/**
	 * @return ComboBoxEditor field editor associated with <code>HPlainComboBox</code>
	 */
    protected ComboBoxEditor createEditor() {
        ComboBoxEditor editor = super.createEditor() ;
        Component component = editor.getEditorComponent() ;
        if (component instanceof JComponent) {
            JComponent jc = (JComponent)component ;
            LineBorder lb = new LineBorder(Color.black, 1) ;
            jc.setBorder(new CompoundBorder(lb, new EmptyBorder(1, 1, 1, 1))) ;
        }
        return editor ;
    }
    
	/**
	 * @return ListCellRenderer custom renderer for <code>HPlainComboBox</code>
	 */
    protected ListCellRenderer createRenderer() {
    	// Creating the renderer lazily makes every createRenderer call on this UI return the same
    	// instance.
    	if(pcbr == null)
    		pcbr = new HPlainComboBoxRender();
    	return pcbr;
    }
    
    /** create new <code>Popup</code> list for <code>HPlainComboBox</code>
	 * @return ComboPopup list
	 */
	protected ComboPopup createPopup() {
	    ComboPopup popup = super.createPopup() ;
	    if (popup instanceof JPopupMenu) {
	        JPopupMenu jpm = (JPopupMenu)popup ;
	        LineBorder lb1 = new LineBorder(Color.black, 1) ;
	        LineBorder lb2 = new LineBorder(Color.white, 1) ;
	        // Black outermost, then white, then a 2 pixel DefaultTheme.menuGrey line innermost.
	        jpm.setBorder(new CompoundBorder(new CompoundBorder(lb1, lb2), 
	                new LineBorder(DefaultTheme.menuGrey, 2))) ;
	    }
	    return popup ;
	}
	
	public void paint(Graphics g, JComponent c) {
	    if (popup != null) {
	        JList list = popup.getList() ;
	        Dimension d1 = list.getPreferredSize() ;
	        Dimension d2 = list.getPreferredScrollableViewportSize() ;
	        if (popup instanceof JPopupMenu) {
	            JPopupMenu jpm = (JPopupMenu)popup ;
	            // swap in a scroll pane once the list outgrows its visible rows
	            if (!scrollBarChanged && list.getModel().getSize() > 
	                    list.getVisibleRowCount()) {
	                // Existing popup children are cleared so the scroll pane becomes the only
	                // child. The flag keeps this to once per UI, so a list that later shrinks
	                // keeps its scroll pane.
	                jpm.removeAll() ;
	                jpm.setLayout(new BorderLayout()) ;
	                jpm.add(new HScrollPane(list), BorderLayout.CENTER) ;
	                scrollBarChanged = true ;
	            }
	            width = getPreferredSize(jpm).width ; 
	            // The smaller of the list's full height and its viewport height is used, e.g. list
	            // 60 and viewport 160 gives a popup height of 68, while list 300 and viewport 160
	            // gives 168.
	            if (d1.height < d2.height) { 
	                jpm.setPreferredSize(new Dimension(width, d1.height + borderOffset)) ;
	            }
	            else {
	                jpm.setPreferredSize(new Dimension(width, d2.height + borderOffset)) ;
	            }
	            if (jpm.isVisible()) {
	                Point p = b.getLocationOnScreen() ;
	                if (p != null) {
	                    // The popup's right edge lines up with the button's right edge, just below
	                    // it; a button at (500, 100) sized 20 by 22 with a popup width of 150 puts
	                    // the popup at (370, 122).
	                    jpm.setLocation((int)p.getX() + b.getWidth() - width, 
	                            (int)p.getY() + b.getHeight()) ;
	                }
	            }
	            jpm.revalidate() ;
	        }
	    }
	    // The popup is adjusted before the default painting runs.
	    super.paint(g, c) ;
	}
		
	public void paintCurrentValue(Graphics g, Rectangle bounds, boolean hasFocus) {
	    Object o = comboBox.getSelectedItem() ;
	    g.setColor(Color.black) ;
	    if (o != null) {
	        // The baseline is half the bounds height plus 4, measured from the top of the
	        // component rather than bounds.y, so a height of 20 draws at y 14; nothing is drawn
	        // when there is no selection.
	        g.drawString(o.toString(), bounds.x + 4, (bounds.height / 2) + 4) ;
	    }
	}
	
	public void paintCurrentValueBackground(Graphics g, Rectangle bounds,
	        boolean hasFocus) {
	    g.setColor(Color.black) ;
	    // Only a black outline is drawn; the area inside is not filled.
	    g.drawRect(bounds.x, bounds.y, bounds.width, bounds.height - 1) ;
	}
	
}
