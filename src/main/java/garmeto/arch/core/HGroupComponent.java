package garmeto.arch.core;

import garmeto.client.widget.HGroupCell;

/**
 * This interface defines a component that belongs to
 * a group cell.
 */
public interface HGroupComponent {

  /**
   * This method returns the group cell.
   * @return the group cell.
   */
  public HGroupCell getGroupCell();

  /**
   * This method sets the group cell.
   * @param cell the group cell.
   */
  public void setGroupCell(HGroupCell cell);
}
