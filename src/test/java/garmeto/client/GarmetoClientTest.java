package garmeto.client;

import static org.junit.jupiter.api.Assertions.*;

import garmeto.client.widget.panel.HLoginPanel;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class GarmetoClientTest {

	@Test
	void startOpensTheLoginWindow() throws Exception {
		GarmetoClient.main(new String[0]);

		final JFrame frame = ClientFrame.getFrame();
		final Component[] found = new Component[1];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				found[0] = find(frame.getContentPane(), HLoginPanel.class);
			}
		});
		assertTrue(frame.isVisible());
		assertNotNull(found[0]);
		frame.dispose();
	}

	private static Component find(Container c, Class<?> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				return child;
			if (child instanceof Container) {
				Component inner = find((Container) child, type);
				if (inner != null)
					return inner;
			}
		}
		return null;
	}
}
