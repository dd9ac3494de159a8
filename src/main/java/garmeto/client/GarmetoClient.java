package garmeto.client;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.factory.SystemTrayFactory;
import garmeto.util.SystemLogger;

import java.awt.CheckboxMenuItem;
import java.awt.Image;
import java.awt.SystemTray;
import java.awt.TrayIcon;

/**
 * The start of Garmeto: opens the main frame with the tray icon, or the
 * launch bar where the system has no tray, and restores the last login.
 */
public class GarmetoClient {

	private static ClientFrame frame;

	private static TrayIcon tray;

	private static LaunchBar launchBar;

	public static void main(String[] args) {
		SystemLogger.setMode(true);
		DefaultTheme.setLookAndFeel(null);

		frame = new ClientFrame();
		frame.addBackgroundImage();
		frame.autoSizeFrame();
		frame.setGarmetoClient(new GarmetoClient());

		if (SystemTray.isSupported()) {
			try {
				tray = new SystemTrayFactory().createTrayIcon(frame);
				SystemTray.getSystemTray().add(tray);
			}
			catch (Exception exp) {
				SystemLogger.printException(exp);
				tray = null;
			}
		}

		if (tray != null) {
			frame.restoreLoginStatus();
		}
		else {
			// the launch bar restores the login itself
			launchBar = new LaunchBar(frame);
			launchBar.setVisible(true);
		}

		frame.setVisible(true);
	}

	/**
	 * Shows an online state (HIconSelector.ONLINE_STATE) on the tray icon or launch bar.
	 * @param state the online state
	 */
	public static void setStatusIcon(String state) {
		if (tray != null) {
			Image image = SystemTrayFactory.getTrayStatusIcon(state);
			if (image != null)
				tray.setImage(image);
			tray.setToolTip("Garmeto - " + state);
		}
		if (launchBar != null)
			LaunchBar.setStatusIcon(state);
	}

	/**
	 * Shows a hint on the tray icon: 2 connecting, 4 new items, 6 incoming
	 * message, 8 new appointment, 10 new matches. A pending incoming message
	 * stays until its window is opened.
	 * @param hint the hint code
	 */
	public static void setStatusHint(int hint) {
		if (SystemTrayFactory.getHint() == 6 && hint != 6 && hint != 2)
			return;
		SystemTrayFactory.setHint(hint);

		if (tray == null)
			return;
		if (hint == 2)
			tray.setImage(ResourceLocater.getImage(FileConstant.MISC_DIR + "misc_taskbar_status_connect.png"));
		else if (hint == 6)
			tray.setImage(ResourceLocater.getImage(FileConstant.MISC_DIR + "misc_chaticon.png"));
		else if (hint == 4)
			tray.displayMessage("Garmeto", "You have new items.", TrayIcon.MessageType.INFO);
		else if (hint == 8)
			tray.displayMessage("Garmeto", "You have a new appointment.", TrayIcon.MessageType.INFO);
		else if (hint == 10)
			tray.displayMessage("Garmeto", "You have new matches.", TrayIcon.MessageType.INFO);
	}

	/**
	 * Shows a message from the tray icon; nothing without a tray.
	 */
	public static void setSystemHintMessage(String caption, String text) {
		if (tray != null)
			tray.displayMessage(caption, text, TrayIcon.MessageType.INFO);
	}

	/**
	 * Enables the "My Status" menu of the tray icon or launch bar.
	 */
	public void setEnabledStatus(boolean b) {
		if (tray != null)
			tray.getPopupMenu().getItem(2).setEnabled(b);
		if (launchBar != null)
			launchBar.setEnabledStatus(b);
	}

	/**
	 * Keeps the main frame and the launch bar on top of other windows.
	 */
	public void setAlwaysOnTop(boolean b) {
		ClientFrame.setAlwaysOnTop(b);
		if (launchBar != null)
			launchBar.setAlwaysOnTop(b);
		if (tray != null)
			((CheckboxMenuItem) tray.getPopupMenu().getItem(3)).setState(b);
	}
}
