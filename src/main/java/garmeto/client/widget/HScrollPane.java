/*
 * A borderless, transparent scroll pane whose scroll bars are HScrollBar instances. JScrollPane's
 * constructors call the two factory methods below, so every constructor gets the custom bars, and
 * init clears the border and the pane and viewport backgrounds.
 */
package garmeto.client.widget;

import java.awt.Component;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

/**
 * HScrollPane
 * 
 */
public class HScrollPane extends JScrollPane {
	
	private static final long serialVersionUID = -5322871600231851046L;

	// Constructor
	public HScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
		super(view, vsbPolicy, hsbPolicy);
		init();
	}
	
	
	public HScrollPane(Component view) {
		super(view);
		init();
	}
	
	
	public HScrollPane(int vsbPolicy, int hsbPolicy) {
		super(vsbPolicy, hsbPolicy);
		init();
	}
	
	
	public HScrollPane() {
		init();
	}
	
	
	// Mutators
	private void init() {
		setBorder(new EmptyBorder(0, 0, 0, 0));
		setOpaque(false);
		// The viewport is cleared too, otherwise its own background would cover the parent behind
		// the view.
		getViewport().setOpaque(false);
	}
	
	
	// Overrides
	public JScrollBar createHorizontalScrollBar() {
		// Called by JScrollPane when it builds the pane, so the themed bar is used from the start.
		return new HScrollBar(JScrollBar.HORIZONTAL);
	}
	
	
	public JScrollBar createVerticalScrollBar() {
		return new HScrollBar(JScrollBar.VERTICAL);
	}

}
