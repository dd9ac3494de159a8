/*
 * Checks that a toggle panel with one slide button shows its content on start, hides it on a
 * double click of the button, and shows it again on a single click sent to the button's title
 * label.
 */
package garmeto.client.widget;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import garmeto.arch.core.JITComponent;
import garmeto.client.widget.panel.HTogglePanel;
import garmeto.server.StandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

class HButtonTest {

	/**
	 * Minimal JITComponent whose init only records that it ran; it serves as the panel's content.
	 */
	static class Content extends JPanel implements JITComponent {
		private boolean init;

		public void init() {
			init = true;
		}

		public boolean isInit() {
			return init;
		}
	}

	/**
	 * Sends a synthetic left-button click with the given click count at (1,1) straight to the
	 * component, with no real mouse.
	 */
	private static void click(Component c, int count) {
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, count, false,
				MouseEvent.BUTTON1));
	}

	@Test
	void singleClickOpensAndDoubleClickClosesTogglePanel() {
		Content content = new Content();
		HTogglePanel toggle = new HTogglePanel(new String[] { "Items Received" }, new JITComponent[] { content });
		HSlideButton button = StandIn.find(toggle, HSlideButton.class, b -> true);

		// the panel opens its last button on start
		assertTrue(toggle.isAncestorOf(content));

		click(button, 2);
		assertFalse(toggle.isAncestorOf(content), "double click must close");

		// a click on the title label (it has a tool tip) reaches the button too
		Component label = ((Container) ((Container) button.getComponent(1)).getComponent(0)).getComponent(0);
		click(label, 1);
		assertTrue(toggle.isAncestorOf(content), "single click must open");
	}
}
