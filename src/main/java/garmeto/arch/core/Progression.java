package garmeto.arch.core;

/**
 * This interface defines a progress sink that can be stopped.
 */
public interface Progression {

  /**
   * This method returns the current value.
   * @return the current value.
   */
  public int getValue();

  /**
   * This method returns true if the progress is stopped.
   * @return true if stopped.
   */
  public boolean isStop();

  /**
   * This method stops or resumes the progress.
   * @param b true to stop.
   */
  public void setStop(boolean b);

  /**
   * This method sets the indeterminate mode.
   * @param b true for indeterminate.
   */
  public void setIndeterminate(boolean b);

  /**
   * This method sets the maximum value.
   * @param m the maximum value.
   */
  public void setMaximum(int m);

  /**
   * This method sets the minimum value.
   * @param m the minimum value.
   */
  public void setMinimum(int m);

  /**
   * This method sets the current value.
   * @param value the current value.
   */
  public void setValue(int value);
}
