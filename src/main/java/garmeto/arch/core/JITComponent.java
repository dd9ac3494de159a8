package garmeto.arch.core;

/**
 * This interface defines a component that is initialised
 * just in time, when it is first shown.
 */
public interface JITComponent {

  /**
   * This method initialises the component.
   */
  public void init();

  /**
   * This method returns true if the component is initialised.
   * @return true if initialised.
   */
  public boolean isInit();
}
