/*
 * Starts the client through its main method and checks, on the event thread, that the visible
 * frame contains a login panel; the frame is disposed afterwards.
 */
package garmeto.client;

import static org.junit.jupiter.api.Assertions.*;

import garmeto.client.widget.panel.HLoginPanel;

import java.awt.Component;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class GarmetoClientTest {

	@Test
	void startOpensTheLoginWindow() throws Exception {
		GarmetoClient.main(new String[0]);

		final JFrame frame = ClientFrame.getFrame();
		final Component[] found = new Component[1];
		// The search runs through invokeAndWait so it happens on the event thread, and the result
		// comes out through a one-element array because the anonymous class can only capture final
		// locals.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				found[0] = Members.find(frame.getContentPane(), HLoginPanel.class);
			}
		});
		assertTrue(frame.isVisible());
		assertNotNull(found[0]);
		frame.dispose();
	}
}
