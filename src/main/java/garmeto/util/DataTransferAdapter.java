package garmeto.util;

import garmeto.arch.core.DataTransferListener;
import garmeto.arch.param.FileData;

/**
 * The listener interface for receiving data transfer events 
 * over opened connection. Use the adapter class as the 
 * programmer only override the desired event(s).
 */
public class DataTransferAdapter implements DataTransferListener
{
	/**
	 * Empty method of <code>DataTransferListener</code>.
	 * 
	 * @param respXml is the XML response to process.
	 */
	public void notifyResponse(String respXml) {}

	/**
	 * Empty method of <code>DataTransferListener</code>.
	 * 
	 * @param data is the result of downloading operation.
	 */
	public void processTransfer(FileData data) {}

	/**
	 * Empty method of <code>DataTransferListener</code>.
	 * 
	 * @param value is a value for the sake of comparing with 
	 * later values to compute what percetage the job finished in
	 * the whole data trasfer job.
	 */
	public void setStartValue(int value) {}

	/**
	 * Empty method of <code>DataTransferListener</code>.
	 * 
	 * @param value is the maximum value to be set by 
	 * <code>DataTransferListener<code> instance.
	 */
	public void setEndValue(int value) {}

	/**
	 * Empty method of <code>DataTransferListener</code>.
	 * 
	 * @param value is the value to set by 
	 * <code>DataTransferListener<code> instance.
	 */
	public void setCurrentValue(int value) {}
}
