/*
 * Moves whole byte arrays to and from files: the public static append, write and read methods each
 * build a throwaway instance and call its matching private method, which opens, uses and closes
 * its own stream, so no state is shared between calls.
 */
package garmeto.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class DataIOHandler 
{
	protected DataIOHandler() {}

	/**
	 * Appending data to file.
	 */
	private void appendData(File file, byte[] data) throws Exception
	{
		// Passing true opens in append mode, so bytes land after any existing content.
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file, true));
		bos.write(data, 0, data.length);
		bos.flush();
		bos.close();
	}

	/**
	 * Writing data to file.
	 */
	private void writeData(File file, byte[] data) throws Exception
	{
		// Passing false truncates any existing content before writing.
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file, false));
		bos.write(data, 0, data.length);
		bos.flush();
		bos.close();
	}
	
	/**
	 * Reading from file.
	 */
	private String readData(File file) throws Exception
	{
		int len = 8192;
		ByteArrayOutputStream data = new ByteArrayOutputStream(len);
		byte[] bytes = new byte[len];
		// Use buffered stream to re-direct content of local file. 
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		int read = 0;
		// Only the first read bytes of the chunk are valid, so a final partial chunk copies just
		// those.
		while ((read = bis.read(bytes)) != -1) {
			data.write(bytes, 0, read);
		}
		bis.close();

		// Decodes with the platform default charset, so non-ASCII text depends on host settings.
		return new String(data.toByteArray());
	}

	public static void append(File file, byte[] data) throws Exception
	{
		(new DataIOHandler()).appendData(file, data);
	}

	public static void write(File file, byte[] data) throws Exception
	{
		(new DataIOHandler()).writeData(file, data);
	}

	public static String read(File file) throws Exception
	{
		return (new DataIOHandler()).readData(file);
	}

}
