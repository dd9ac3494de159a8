/*
 * Keeps a list of byte chunks in memory, along with a running byte total and an optional
 * instruction held as bytes, and hands the chunks back one at a time through a cursor.
 * addAttachmentData appends chunks, getAttachmentData returns the chunk at position and moves
 * forward, and reset rewinds to the first chunk. cleanup must be the last call, since it nulls the
 * list that getVector, toArray and getAttachmentData read.
 */
package garmeto.util;

import garmeto.arch.core.CacheData;

import java.util.Vector;

/**
 * Class ByteVector.java stored bytes of attachments received from client
 * or server, either enrollment or locate-enrollment attachment.
 */
public class ByteVector implements CacheData 
{
	private Vector<byte[]> vector;
	/**
	 * Counts the bytes of every added chunk plus every instruction set, so two 3-byte chunks and a
	 * 4-byte instruction give 10.
	 */
	private long size;
	private int instructionSize;

	private byte[] instruction;
	private int position;

	public ByteVector() {
		this(10);
	}

	public ByteVector(int estmSize) {
		vector = new Vector<byte[]>(estmSize);
		size = 0;
		instructionSize = 0;
		position = 0;
	}

	public void addAttachmentData(byte[] bytes) 
	{
		// Null or empty data is ignored.
		if (bytes != null && bytes.length > 0) {
			vector.add(bytes);
			size += bytes.length;
		}
	}

	public void cleanup() 
	{
		// Clear vector
		if (vector != null) {
			vector.clear();
			vector = null;
		}
		// Clear all variables
		size = 0;
		instructionSize = 0;
		position = 0;
		instruction = null;
	}

	public int getInstructionSize() {
		return instructionSize;
	}

	public long getSize() {
		return size;
	}

	/**
	 * @return the vector, or null if it is empty
	 */
	public Vector getVector() {
		if (!vector.isEmpty()) {
			return vector;
		}

		return null;
	}

	public byte[] getAttachmentData() 
	{
		byte[][] arrays = toArray();
		if (arrays != null && arrays.length > 0) {
			if (position < arrays.length) {
				// With chunks A and B and position 0, successive calls return A, then B, then null
				// until reset; the array is rebuilt on each call.
				return arrays[position++];
			}
		}
		return null;
	}

	public String getInstruction() 
	{
		if (instruction != null && instruction.length > 0) {
			return new String(instruction);
		}
		return null;
	}

	public void reset() {
		position = 0;
	}

	public void setInstruction(byte[] instruction) 
	{
		instructionSize = instruction.length;
		// Each call adds its length without removing the previous instruction's, so size includes
		// every instruction ever set.
		size += instruction.length;

		this.instruction = instruction;
	}

	public byte[][] toArray() 
	{
		byte[][] result = null;
		if (!vector.isEmpty()) {
			// The untyped toArray gives Object[], so each element is cast back to byte[]; an empty
			// list yields null rather than an empty array.
			Object[] array = vector.toArray();
			result = new byte[array.length][];
			for (int i = 0; i < array.length; i++) {
				result[i] = (byte[])array[i];
			}
		}
		return result;
	}
}
