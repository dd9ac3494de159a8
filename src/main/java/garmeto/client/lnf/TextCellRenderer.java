package garmeto.client.lnf;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * TextCellRender is a custom <code>Object</code> not to be confused
 * with <code>PlainListCellRender</code>. This render is used only for 
 * drawing small string text inside a <code>JList</code>. The border is
 * drawn only if the component is being selected.
 */
public class TextCellRenderer extends JLabel implements ListCellRenderer {
    private static final long serialVersionUID = -8454705761200948350L;
    
    /** component border if selected */
    private LineBorder line ;
    /** empty border if component is not selected */
    private EmptyBorder empty ;
    
    
    public TextCellRenderer() {
        super() ;
        init() ;
    }
    
    private void init() {
        line = new LineBorder(DefaultTheme.DARK_PINK_THEME, 1) ;
        empty = new EmptyBorder(2, 2, 2, 2) ;
    }
    
    /**
	 * @param     list  <code>JList</code> component drawing this component
	 * @param     value  <code>Object</code> value of this component
	 * @param     index  position of this component in list
	 * @param     isSelected  boolean is this component being selected
	 * @param     cellHasFocus  boolean does the component have focus
	 * @return    Component custom renderer
     */
    public Component getListCellRendererComponent(JList list, Object value, 
            int index, boolean isSelected, boolean cellHasFocus) {
        setText(value.toString()) ;
        if (isSelected) {
            setOpaque(true) ; 
            setBackground(DefaultTheme.LIGHT_PINK_THEME) ;
            setBorder(new CompoundBorder(line, empty)) ;
        }
        else {
            setOpaque(false) ;
            setBorder(empty) ;
        }
        return this ;
    }
}
