package garmeto.web;

import garmeto.util.SystemLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a file over HTTP into a local folder, at the path of its address.
 */
public class DownloadManager {
	private String dir;
	private File file;
	
	public DownloadManager(String dir) {
		this.dir = dir;
	}
	
	/**
	 * Downloads url into dir + the file of url (its path and query, without the
	 * leading slash), where SuggestionViewer looks for it.
	 * 
	 * @return true only when the whole file has been written
	 */
	public boolean download(String url) {
		HttpURLConnection conn = null;
		try {
			URL addr = new URL(url);
			String name = addr.getFile();
			if (name.startsWith("/")) {
				name = name.substring(1);
			}
			file = new File(dir + name);
			// The folders are made before the request, so cleanup may have to remove them again
			// when the download fails.
			file.getParentFile().mkdirs();
			
			conn = (HttpURLConnection)addr.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				SystemLogger.printError(DownloadManager.class.getName(), "Unable to download " + url + ", HTTP " + conn.getResponseCode());
				return false;
			}
			long size = conn.getContentLengthLong();
			try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				long written = in.transferTo(out);
				// An unknown length is -1 and accepts any byte count; a short transfer returns
				// false and leaves the partial file for cleanup.
				return size < 0 || written == size;
			}
		} catch (Exception e) {
			SystemLogger.printError(DownloadManager.class.getName(), "Unable to download " + url + ", " + e);
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	/**
	 * Deletes what a failed download left: the partial file and the folders made for it.
	 */
	public void cleanup() {
		if (file == null) {
			return;
		}
		// file is set by the last download call, even one that failed before writing, so only that
		// attempt is removed.
		file.delete();
		// remove the folders left empty, up to dir (delete fails on a folder that is not empty)
		File top = new File(dir).getAbsoluteFile();
		File f = file.getAbsoluteFile().getParentFile();
		while (f != null && !f.equals(top) && f.delete()) {
			f = f.getParentFile();
		}
	}
}
