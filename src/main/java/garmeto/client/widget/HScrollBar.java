/*
 * A scroll bar that installs its own HScrollBarUI in every constructor and returns that same
 * instance from getUI.
 */
package garmeto.client.widget;

import garmeto.client.lnf.HScrollBarUI;

import javax.swing.JScrollBar;
import javax.swing.plaf.ScrollBarUI;

/**
 * HScrollBar
 * 
 */
public class HScrollBar extends JScrollBar {
	
	private static final long serialVersionUID = 6009491656126772300L;
	
	/**
	 * Kept so getUI returns the exact UI instance that was installed.
	 */
	private HScrollBarUI scrollUI;
	

	// Construtors
	public HScrollBar() {
		init();
	}
	

	public HScrollBar(int orientation) {
		super(orientation);
		init();
	}
	

	public HScrollBar(int orientation, int value, int extent, int min, int max) {
		super(orientation, value, extent, min, max);
		init();
	}
	
	
	// Mutators
	private void init() {
		scrollUI = new HScrollBarUI();
		setUI(scrollUI);
	}
	
	
	// Overrides
	public ScrollBarUI getUI() {
		return scrollUI;
	}
}
