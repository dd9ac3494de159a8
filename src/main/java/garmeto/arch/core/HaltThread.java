package garmeto.arch.core;

/**
 * This interface defines a component that runs threads
 * which can be stopped.
 */
public interface HaltThread {

  /**
   * This method stops the running threads.
   */
  public void stopThreads();
}
