package garmeto.arch.core;

import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;

/**
 * This interface defines all the methods required by
 * a Component that can be dragged or dropped.
 */
public interface TransferableComponent {
 
  /**
   * This method is notified when data is transferred to
   * a component.
   * @param comp the component.
   * @param text the string transferred to the component.
   */
  public void importTextData(JComponent comp, String text);	
 
  /**
   * This method is notified when data is transferred from
   * a component.
   * @return text exported the transferable object.
   */
  public String exportTextData();
  
  /**
   * This method is notified when a cleanup after
   * a drop operation is needed.
   * @param comp the component.
   * @param t the Transferable object.
   * @param action the action performed.
   */
  public void cleanup(JComponent comp, Transferable t, int action); 
 
  /**
   * This method returns true if the component
   * can be drop source.
   * @return true if the component can be
   * drop source false otherwise.
   */
  public boolean isDropSource();
  
  /**
   * This method returns the source actions
   * for which the drag and drop works.
   * @return the source actions for which the drag
   * and drop works.
   */
  public int getSourceActions();
  
  /**
   * This method returns true if the component
   * can be drop target.
   * @return true if the component can be
   * drop target false otherwise.
   */
  public boolean isDropTarget();
}
