package garmeto.client.widget.factory;

import garmeto.ResourceLocater;
import garmeto.client.widget.panel.HCanvas;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A border panel factory to help construct frame-like widget by put tile scale on background.
 * Handy resource for frame decoraction of GUI.
 */
public class SkinBorderFactory
{
    /**
     * Pattern class that not needed instantiations.
     */
    protected SkinBorderFactory()
    { }
    
    /**
     * Create a horizontal border panel with three components - left edge, stretched background
     * in the center and right edge.
     * @param left The image path of the left edge label.
     * @param bckgrnd The background panel display image path.
     * @param right The right edge label image path.
     * @param d The preferred size of the background panel.
     */
    public static JPanel createHorizontalBorder(String left,String bckgrnd, String right, Dimension d)
    {   
        JPanel pane = new JPanel(new BorderLayout());
        pane.setOpaque(false);
        
        HCanvas bgPaper = new HCanvas(pane);
        
        JLabel leftSide = new JLabel(ResourceLocater.getImageIcon(left));
        JLabel rightSide = new JLabel(ResourceLocater.getImageIcon(right));

        pane.add(leftSide, BorderLayout.WEST);
        pane.add(bgPaper, BorderLayout.CENTER);
        pane.add(rightSide, BorderLayout.EAST);
        bgPaper.setImage(ResourceLocater.getImage(bckgrnd));
        bgPaper.setDisplayType(3);
        
        bgPaper.setPreferredSize(d);
        
        return pane;
    }
    
    /**
     * Create a vertical border panel with three components - top edge, stretched background
     * in the center and bottom edge.
     * @param top The top edge label image path.
     * @param bckgrnd The background panel display image path.
     * @param bottom The bottom edge label image path.
     * @param d The preferred size of the background panel.
     */
    public static JPanel createVerticalPane(String top,String bckgrnd, String bottom, Dimension d)
    {
        JPanel pane = new JPanel(new BorderLayout());
        pane.setOpaque(false);
        
        HCanvas bgPaper = new HCanvas(pane);
        
        JLabel leftSide = new JLabel(ResourceLocater.getImageIcon(top));
        JLabel rightSide = new JLabel(ResourceLocater.getImageIcon(bottom));

        pane.add(leftSide, BorderLayout.NORTH);
        pane.add(bgPaper, BorderLayout.CENTER);
        pane.add(rightSide, BorderLayout.SOUTH);
        bgPaper.setImage(ResourceLocater.getImage(bckgrnd));
        bgPaper.setDisplayType(3);
        
        bgPaper.setPreferredSize(d);
        
        return pane;
    }
    
    /**
     * Create a vertical border panel with a full axis scale background panel.
     * @param compPanel The container panel will hold the background.
     * @param bkgrnd The image path of the linear background image.
     * @param d The preferred size of the border panel.
     */
    public static JPanel createVerticalBorder(Container compPanel, String bkgrnd, Dimension d)
    {
        HCanvas pane = new HCanvas(compPanel);
        pane.setOpaque(false);
        
        pane.setImage(ResourceLocater.getImage(bkgrnd));
        pane.setDisplayType(3);
        pane.setPreferredSize(d);
        
        return pane;
    }

}
