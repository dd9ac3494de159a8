package garmeto.arch.core;

/**
 * This interface defines the data sent or received over
 * a Protocol: an instruction followed by attachments.
 */
public interface CacheData {

  /**
   * This method appends attachment data.
   * @param bytes the attachment data.
   */
  public void addAttachmentData(byte[] bytes);

  /**
   * This method releases the resources held by the data.
   */
  public void cleanup();

  /**
   * This method returns the next chunk of attachment data.
   * @return the next chunk, null at the end.
   */
  public byte[] getAttachmentData();

  /**
   * This method returns the instruction.
   * @return the instruction, null if none.
   */
  public String getInstruction();

  /**
   * This method returns the size of the instruction.
   * @return the size of the instruction in bytes.
   */
  public int getInstructionSize();

  /**
   * This method returns the total size.
   * @return the size of the instruction plus the attachments.
   */
  public long getSize();

  /**
   * This method rewinds the attachment data.
   */
  public void reset();

  /**
   * This method sets the instruction.
   * @param instruction the instruction.
   */
  public void setInstruction(byte[] instruction);
}
