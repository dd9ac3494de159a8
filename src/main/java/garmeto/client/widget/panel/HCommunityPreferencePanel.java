package garmeto.client.widget.panel;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The preference panel for community settings.
 */
public class HCommunityPreferencePanel extends HPreferencePanel {
	private static final long serialVersionUID = -7465951849001664495L;
	
	/**
	 * Constructor.
	 */
	public HCommunityPreferencePanel() {
		super(new BorderLayout());
		init();
	}
	
	/**
	 * Initialize components.
	 */
	private void init() {
		// initialize panel
		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
		
		// initialize components
		JLabel label = new JLabel("<html><b><font size=4>Community</font>" + 
				"<br><br>" +
				"Group settings:" +
				"</b></html>");
		JPanel topLabelPanel = new JPanel(new BorderLayout());
		topLabelPanel.add(label, BorderLayout.WEST);
		
		// add component
		centerPanel.add(topLabelPanel);
		
		// add to this panel
		add(centerPanel, BorderLayout.NORTH);
	}
}
