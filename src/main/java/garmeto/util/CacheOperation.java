package garmeto.util;

import garmeto.arch.core.CacheData;
import garmeto.arch.core.FileConstant;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * This class implements the operations on cache file.
 */
public class CacheOperation
{
	private byte[] pending;

	public boolean cacheFile(String fileName, CacheData data)
	{
		if (fileName != null && fileName.length() > 0 && data != null) {
			// Open file and read its content in chunks.
			File file = new File(fileName);
			if (!file.isDirectory() && file.exists()) {
				byte[] bytes = new byte[8192];
				try {
					BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
					int bytesRead = 0;
					byte[] buffer = null;
					while ((bytesRead = bis.read(bytes)) != -1) { 
						buffer = null;
						if (bytesRead < bytes.length) {
							buffer = new byte[bytesRead];
							System.arraycopy(bytes, 0, buffer, 0, buffer.length);
						} else {
							buffer = bytes;
							// The cache may keep the chunk, so read into a new one next time
							bytes = new byte[bytes.length];
						}
						// Add to data cache
						data.addAttachmentData(buffer);
					}
					bis.close();
					return true;
				} catch (Exception e) {
					SystemLogger.printException(e);
				}
			}
		}

		return false;
	}

	/**
	 * Cleanup the instance so that no object cached is being
	 * referenced.
	 */
	public void cleanup() {
		pending = null;
	}

	/**
	 * Clear an existing cached content, usually the cache is
	 * produced by alert or match process.
	 */
	public static void clearCache() {
		// Retrieve all cache files
		File[] files = new File(FileConstant.CACHE_DIR).listFiles();
		if (files != null && files.length > 0) {
			String filename = null;
			// Filter and only delete files like "garmeto*.cache".
			for (int i = 0; i < files.length; i++) { 
				filename = files[i].getName();
				if (filename.startsWith("garmeto") && filename.endsWith(".cache")) {
					files[i].delete();
				}
			}
		}
	}

	public boolean storeFile(String fileName, CacheData data, long size)
	{
		BufferedOutputStream bos = null;
		if (fileName != null && fileName.length() > 0) {
			try {
				File file = new File(fileName);
				byte[] bytes = null;

				if (!file.exists()) {
					file.getParentFile().mkdirs();
					file.createNewFile();
				}

				bos = new BufferedOutputStream(new FileOutputStream(file, false));
				long bytesLeft = size;

				// Bytes left over from the previous call are written first
				if (pending != null) {
					if (pending.length <= size) {
						bos.write(pending, 0, pending.length);
						bytesLeft = bytesLeft - pending.length;
						pending = null;
						if (bytesLeft == 0) {
							return true;
						}
					} else if (pending.length > size) {
						bos.write(pending, 0, (int)size);
						bytes = new byte[pending.length - (int)size];
						System.arraycopy(pending, (int)size, bytes, 0, bytes.length);
						pending = bytes;
						return true;
					}
				}

				while (true) {
					bytes = data.getAttachmentData();
					if (bytes == null) {
						break;
					}

					long newLeft = bytesLeft - bytes.length;
					if (newLeft < 0) {
						pending = new byte[bytes.length - (int)bytesLeft];
						System.arraycopy(bytes, (int)bytesLeft, pending, 0, pending.length);
						bos.write(bytes, 0, (int)bytesLeft);
						break;
					} else if (newLeft == 0) {
						bos.write(bytes);
						break;
					}

					bytesLeft = newLeft;
					bos.write(bytes);
				}

				bos.flush();

				return true;
			} catch (Exception e) {
				SystemLogger.printException(e);
			} finally {
				try {
					if (bos != null) {
						bos.flush();
						bos.close();
					}
				} catch (Exception e) {
					SystemLogger.printException(e);
				}
			}
		}

		return false;
	}

}
