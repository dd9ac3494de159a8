package garmeto.web;

import garmeto.client.widget.panel.HLoginPanel;
import garmeto.util.SystemLogger;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Publishes files (the shout text "web.state", the display picture) to the
 * web site, for the user signed in: POST upload?uid=..&amp;name=.. with the
 * file's bytes as the body. The site's address comes from "garmeto.web".
 */
public class UploadManager {
	
	protected UploadManager() {}
	
	/**
	 * Sends the file on a background thread; errors are logged, never thrown.
	 */
	public static void updateWebFile(String absolutePath) {
		final String uid = HLoginPanel.getUID();
		final File file = new File(absolutePath);
		if (uid == null || uid.length() <= 0) {
			SystemLogger.printWarning(UploadManager.class.getName(), "Not signed in, file not published: " + absolutePath);
			return;
		}
		Thread thread = new Thread(new Runnable() {
			public void run() {
				upload(uid, file);
			}
		});
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}
	
	private static void upload(String uid, File file) {
		HttpURLConnection conn = null;
		try {
			byte[] data = Files.readAllBytes(file.toPath());
			String url = Eventful.getAddress() + "upload?uid=" + URLEncoder.encode(uid, StandardCharsets.UTF_8)
				+ "&name=" + URLEncoder.encode(file.getName(), StandardCharsets.UTF_8);
			conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/octet-stream");
			conn.setFixedLengthStreamingMode(data.length);
			try (OutputStream out = conn.getOutputStream()) {
				out.write(data);
			}
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				SystemLogger.printError(UploadManager.class.getName(), "Unable to publish " + file + ", HTTP " + conn.getResponseCode());
			}
		} catch (Exception e) {
			SystemLogger.printError(UploadManager.class.getName(), "Unable to publish " + file + ", " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
