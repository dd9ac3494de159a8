package garmeto.arch.core;

/**
 * This interface defines a component that saves its state
 * to a file and restores it.
 */
public interface PersistentState {

  /**
   * This method returns the state file.
   * @return the absolute path of the state file.
   */
  public String getPersistentFile();

  /**
   * This method saves the state.
   * @throws Exception if the state cannot be saved.
   */
  public void saveState() throws Exception;

  /**
   * This method restores the state.
   * @throws Exception if the state cannot be restored.
   */
  public void restoreState() throws Exception;
}
