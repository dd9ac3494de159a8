package garmeto.client.widget.panel;

import garmeto.arch.core.JITComponent;
import garmeto.client.widget.HSlideButton;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * <P>
 * <B>Source</B> HTogglePanel.java
 * </P>
 * 
 * <P>
 * <B>Description</B>
 * This is a toggle widget intended to be used in multiple child actions in
 * one context. For example:<br><br>
 * <code>
 * 	JPanel panel = new HTogglePanel(TITLES, CONTENTS); <br><br>
 * 	add(panel); <br><br>
 * </code>
 * </P>
 * 
 */
public class HTogglePanel extends JPanel {
	private static final long serialVersionUID = -188287830719655099L;
	
	private JITComponent[] content;
	private JPanel top;
	private JPanel bottom;
	private HSlideButton[] toggleSwitch;
	/**
	 * Static, so it is shared by every instance and holds the buttons of the most recently
	 * constructed panel; setItemCount always targets that panel.
	 */
	private static HSlideButton[] lastToggleSwitch;
	private JPanel topLayer;

	/**
	 * @param titles
	 *            - array of titles for each button panel
	 * @param content
	 *            - array of content corresponding to the titles
	 * @throws IllegalArgumentException if an argument is null or empty.
	 */
	public HTogglePanel(String[] titles, JITComponent[] content)
			throws IllegalArgumentException {
		super(new BorderLayout());

		if (titles == null || titles.length <= 0 || content == null
				|| content.length <= 0) {
			throw new IllegalArgumentException(
					"Invalid number of arguments. Title and content panel must be > 0.");
		}
		this.content = content;
		init(titles);
	}
	
	/**
	 * Clicks the toggle button at the given index, opening its content.
	 * 
	 * @param index
	 *            - 0-based index.
	 */
	public void activateToggleButton(int index) {
		if (index >= 0 && index < toggleSwitch.length) {
			toggleSwitch[index].doClick();
		}
	}

	/**
	 * Initializes all components needed to start toggle operation.
	 * 
	 * @param titles
	 *            All titles used to create a HSlideButton.
	 */
	private void init(String[] titles) {
		toggleSwitch = new HSlideButton[titles.length];
		// Must be set before the doClick below, so item counts already apply to this panel while
		// its first content opens.
		lastToggleSwitch = toggleSwitch;

		ToggleAction action = new ToggleAction();

		top = new JPanel(new GridLayout(0, 1, 0, 0));
		bottom = new JPanel(new GridLayout(0, 1, 0, 0));

		for (int i = 0; i < titles.length; i++) {
			toggleSwitch[i] = new HSlideButton(titles[i]);
			toggleSwitch[i].addActionListener(action);
			top.add(toggleSwitch[i]);
			toggleSwitch[i].setCount(0);
		}

		topLayer = new JPanel(new BorderLayout());
		topLayer.setOpaque(false);
		topLayer.add(top, BorderLayout.NORTH);
		topLayer.add(bottom, BorderLayout.SOUTH);
		
		add(topLayer, BorderLayout.CENTER);

		// Opens the last title's content at construction, which lazily initialises only that
		// content.
		toggleSwitch[titles.length - 1].doClick();
		initBackgroundPanel();
	}
	
	/**
	 * Reconstruct the background panel and create layered structure.
	 */
	private void initBackgroundPanel() {
		// Removing first keeps topLayer from being added twice.
		if (isAncestorOf(topLayer)) {
			remove(topLayer);
		}

		setBounds(0, 0, 268, 297);
		add(topLayer, BorderLayout.CENTER);
	}

	/**
	 * Returns the reference of this panel.
	 * 
	 * @return Container (this)
	 */
	public Container getContentPane() {
		return this;
	}
	
	/**
	 * Sets the number of item in the array panel or the button label.
	 * 
	 * @param index
	 *            - 0-based index
	 * @param count
	 *            - amount of item the button label will attach.
	 */
	public static void setItemCount(int index, int count) {
		if (index >= 0) {
			if (lastToggleSwitch != null && index < lastToggleSwitch.length) {
				lastToggleSwitch[index].setCount(count);
			}
		}
	}

	/**
	 * Toggle Panel action that will perform the open/close command
	 * initialized by the user.
	 */
	private class ToggleAction implements ActionListener {

		/**
		 * Gives the insert index in bottom. With 2 buttons in bottom, i=2 gives 0, i=3 gives -1
		 * (append at the end), and i=1 gives 1.
		 */
		private int getPosition(int i) {
			if (i > bottom.getComponentCount()) {
				return -1;
			}
			
			if (i == bottom.getComponentCount()) {
				return 0;
			}
			return i;
		}

		public void actionPerformed(ActionEvent ev) {
			// event id 23 is the close action of HSlideButton
			if (ev.getID() == 23) {
				closePanel();
			} else {
				openPanel(ev, ev.getSource());
			}

			topLayer.repaint();
			topLayer.revalidate();
		}

		/**
		 * Moves selected button label to upper region and move the remaining
		 * button label to lower region. Initialize panel will also work with
		 * the corresponding button label panel if not have been initialized
		 * yet.
		 * 
		 * @param action
		 *            - command that will perform during open action
		 * @param source
		 *            - component caused action event
		 */
		private void openPanel(ActionEvent action, Object source) {
			boolean isTopPosition = false;
			JComponent c;
			
			// Buttons before the clicked one go back to top, and those after it move to bottom.
			// With 4 buttons and index 1 clicked, 0 and 1 stay in top while 2 and 3 go to bottom.
			for (int i = 0; i < content.length; i++) {
				if (source == toggleSwitch[i]) // caused open action event
				{
					isTopPosition = true;
					
					if (bottom.isAncestorOf(toggleSwitch[i])) {
						bottom.remove(toggleSwitch[i]);
						// Index i is valid because the loop runs in ascending order, so all lower
						// buttons are already in top.
						top.add(toggleSwitch[i], i);
					}
					// Content is initialised only on its first open.
					if (!(content[i].isInit())) {
						content[i].init();
					}
					// Every content element must be a JComponent, or this cast throws.
					c = (JComponent)content[i];
					if (!(topLayer.isAncestorOf(c))) {
						topLayer.add(c, BorderLayout.CENTER);
						c.revalidate();
					}
					// The open event is forwarded to content that listens for it.
					if (content[i] instanceof ActionListener) {
						((ActionListener)content[i]).actionPerformed(action);
					}
				} else {
					if (isTopPosition) // cause an open action event before,
										// remaining item in the top panel will
										// be placed to bottom panel
					{
						if (top.isAncestorOf(toggleSwitch[i])) {
							top.remove(toggleSwitch[i]);
							bottom.add(toggleSwitch[i], getPosition(i));
						}
					} else // cause an open action event after, remaining item in
							// the bottom panel will be placed to top panel
					{
						if (bottom.isAncestorOf(toggleSwitch[i])) {
							bottom.remove(toggleSwitch[i]);
							top.add(toggleSwitch[i], i);
						}
					}
					// Only the clicked button's content stays shown.
					topLayer.remove((JComponent)content[i]);
				}
			}
		}

		/**
		 * Removes the open content and moves the button labels in the
		 * bottom region back to the upper region.
		 */
		private void closePanel() {
			JComponent c;
			
			// Runs in ascending order so that top.add at index i stays valid.
			for (int i = 0; i < content.length; i++) {
				c = (JComponent)content[i];
				
				if (topLayer.isAncestorOf(c)) {
					topLayer.remove(c);
				}
				
				if (bottom.isAncestorOf(toggleSwitch[i])) {
					bottom.remove(toggleSwitch[i]);
					top.add(toggleSwitch[i], i);
				}
			}
		}
	}
}
