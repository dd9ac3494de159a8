package garmeto.arch.core;

import garmeto.arch.param.FileData;

/**
 * The listener interface for receiving data transfer events
 * over opened connection.
 */
public interface DataTransferListener {

  /**
   * This method is notified with the response.
   * @param respXml the response.
   */
  public void notifyResponse(String respXml);

  /**
   * This method is notified with the data transferred.
   * @param data the data, null if nothing was transferred.
   */
  public void processTransfer(FileData data);

  /**
   * This method is notified with the start value.
   * @param value the start value.
   */
  public void setStartValue(int value);

  /**
   * This method is notified with the end value.
   * @param value the end value.
   */
  public void setEndValue(int value);

  /**
   * This method is notified with the current value.
   * @param value the current value.
   */
  public void setCurrentValue(int value);
}
