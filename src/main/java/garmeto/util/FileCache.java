/*
 * Stores appended bytes in a temporary file inside a given directory and reads them back in chunks
 * of up to 8192 bytes, starting from a saved offset. Each append reopens the file in append mode,
 * and each read reopens it and skips to position. Both hold a lock on the file object, so one
 * instance's writes and reads do not interleave. cleanup deletes the file, and size and
 * instruction bookkeeping follow the same rules as ByteVector.
 */
package garmeto.util;

import garmeto.arch.core.CacheData;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This class implements the boiler plate of an attachment in local 
 * temporary file cache.
 */
public class FileCache implements CacheData 
{
	private long size;
	private int instructionSize;

	private long position;
	private File tmpFile;
	private byte[] instruction;

	public FileCache(String tmpDir) {
		tmpFile = new File(tmpDir);
		// the sign-in clears the cache folder away
		tmpFile.mkdirs();
		// Runs after mkdirs, so an existing directory passes, and one that could not be created or
		// is inaccessible is rejected.
		if (!tmpFile.exists() || !tmpFile.canRead() || !tmpFile.canWrite()) {
			throw new IllegalArgumentException("Cache directory is invalid or " +
					"non-accessible, dir=" + tmpDir + ".");
		}
		// createTempFile picks a unique name beginning with garmeto and ending in .cache inside
		// the checked directory.
		try {
			// Create the temporary cache file inside the directory
			tmpFile = File.createTempFile("garmeto", ".cache", tmpFile);
		} catch (Exception e) {
			// Should not occur and catch in case it occurs.
			SystemLogger.printException(e);
		}
	}

	public void addAttachmentData(byte[] buffer) 
	{
		try {
			BufferedOutputStream bos = null;
			synchronized (tmpFile) {
				bos = new BufferedOutputStream(new FileOutputStream(tmpFile, true));
				bos.write(buffer, 0, buffer.length);
				bos.flush();
				bos.close();
			}
			// Counted only after the write succeeds; a failed write is logged and leaves size
			// unchanged.
			size += buffer.length;
		} catch (Exception e) {
			SystemLogger.printException(e);
		}
	}

	public void cleanup() 
	{
		if (tmpFile != null && tmpFile.exists()) {
			tmpFile.delete();
		}
		tmpFile = null;
		instruction = null;
		size = 0;
		instructionSize = 0;
		position = 0;
	}

	public int getInstructionSize() {
		return instructionSize;
	}

	public long getSize() {
		return size;
	}

	public byte[] getAttachmentData() 
	{
		byte[] buffer = new byte[8192];
		try {
			BufferedInputStream bis = null;
			int bytesRead = 0;
			synchronized (tmpFile) {
				bis = new BufferedInputStream(new FileInputStream(tmpFile));
				// A short skip is raised as IOException, which the catch turns into a null return.
				if (bis.skip(position) != position) {
					throw new IOException("Unable to skip to the location defined by position.");
				}
				bytesRead = bis.read(buffer, 0, buffer.length);
				bis.close();
				// For a 10000-byte file, the first call returns 8192 bytes and the second returns
				// 1808. On the third, read gives -1, so the array allocation throws and the method
				// returns null.
				if (bytesRead < buffer.length) {
					byte[] newBuffer = new byte[bytesRead];
					System.arraycopy(buffer, 0, newBuffer, 0, bytesRead);
					buffer = newBuffer;
				}
			}
			// Advanced only after a successful read, so a failed call leaves the offset where it
			// was.
			position += bytesRead;
		} catch (Exception e) {
			return null;
		}
		return buffer;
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
		// Each call adds to size again, so replacing an instruction keeps the old length counted.
		size += instruction.length;

		this.instruction = instruction;
	}
}
