package garmeto.arch.core;

import javax.swing.JComponent;

/**
 * This interface defines a component that displays
 * shared items.
 */
public interface DisplayableSharedItem {

  /**
   * This method refreshes the shared items.
   */
  public void refresh();

  /**
   * This method shows the results.
   * @param result the component holding the results.
   */
  public void showResults(JComponent result);
}
