package garmeto.arch.core;

/**
 * This interface defines a component whose children are
 * repositioned when it is resized.
 */
public interface Resizable {

  /**
   * This method returns true if the component is resizable.
   * @return true if resizable.
   */
  public boolean isResizable();

  /**
   * This method sets whether the component is resizable.
   * @param b true if resizable.
   */
  public void setResizable(boolean b);

  /**
   * This method repositions the child components.
   */
  public void repositionComponents();
}
