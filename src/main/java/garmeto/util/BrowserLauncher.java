package garmeto.util;

import garmeto.client.widget.dialog.HOptionDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * BrowserLauncher can launch a web browser to navigate to
 * a particular URL. It is implemented as an ActionListener so that is
 * can launch the web browser when a button is pressed.
 */
public class BrowserLauncher implements ActionListener {
	private final String linuxCmd = "/usr/bin/firefox";
	private String winCmd = "\\Program Files\\Internet Explorer\\iexplore.exe";
	private String url;

	public BrowserLauncher() {
		if (isWindows()) {
			/* Ensure that the correct drive is prepended to the path of IE */
			String tmpDir = System.getProperty("java.io.tmpdir");
			winCmd = tmpDir.substring(0, 2) + winCmd;
		}
	}

	/**
	 * Check whether the host OS is Windows.
	 *
	 * @return true if running on Windows, otherwise false.
	 */
	public static boolean isWindows() {
		/* Check the system property "os.name" */
		String os = System.getProperty("os.name");
		if (os != null && os.length() > 0) {
			if (os.indexOf("Windows") != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Check whether the host OS is linux.
	 *
	 * @return true if running on linux, otherwise false.
	 */
	public static boolean isLinux() {
		/* Check the system property "os.name" */
		String os = System.getProperty("os.name");
		if (os != null && os.length() > 0) {
			if (os.indexOf("Linux") != -1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the command to launch the web browser with the
	 * <code>URL</code> appended.
	 *
	 * @return an array containing the command and URL.
	 */
	protected String[] getCommand() {
		String[] cmd = new String[2];

		/* Launch web browser based on supported OS */
		if (isWindows()) {
			cmd[0] = winCmd;
		} else {
			cmd[0] = linuxCmd;
		}
		cmd[1] = url;

		return cmd;
	}

	/**
	 * Gets the URL that the web browser will be launched.
	 *
	 * @return Returns the URL.
	 */
	public String getURL() {
		return url;
	}

	/**
	 * Launches the web browser to navigate to the URL.
	 */
	public void launch() {
		Thread thread = new Thread(new LaunchThread());
		thread.start();
	}

	/**
	 * Launches a web browser to navigate to the URL.
	 */
	private boolean runCommand() {
		String[] cmd = getCommand();
		try {
			Process pr = Runtime.getRuntime().exec(cmd);
			int exitValue = pr.waitFor();
			if (exitValue != 0) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Sets the URL to be launched in the web browser.
	 * 
	 * @param url is the URL to be launched.
	 */
	public void setURL(String url) {
		this.url = url;
	}

	/**
	 * Lanuch the web browser with a particular URL.
	 *
	 * @param url is the URL to be launched in the web browser.
	 */
	public static void launch(String url) {
		BrowserLauncher launcher = new BrowserLauncher();
		if (url != null && url.length() > 0) {
			launcher.setURL(url);
			launcher.launch();
		} else {
			HOptionDialog.showMessageDialog("Garmeto - URL Error",
					"<html>Unable to launch browser because of invalid URL.<br>URL=" + 
					url + ".</html>");
		}
	}

	/**
	 * Perform the lanuch of the web browser using configured URL in
	 * the separate thread.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (url != null && url.length() > 0) {
			launch();
		} else {
			HOptionDialog.showMessageDialog("Garmeto - URL Error",
					"<html>Unable to launch browser because of invalid URL.<br>URL=" + 
					url + ".</html>");
		}
	}

	/**
	 * Internal class for launching web browser.
	 */
	private class LaunchThread implements Runnable {
		public void run() {
			if (!runCommand()) {
				HOptionDialog.showMessageDialog("Garmeto - Browser Error",
						"<html>Web browser cannot be launched to view web site.<br>URL=" +
						url + ".</html>");
			}
		}
	}

	// Test our code
	public static void main(String[] args) {
		launch("http://www.sample-site.example");
	}

}
