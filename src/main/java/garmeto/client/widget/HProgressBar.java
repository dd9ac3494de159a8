/*
 * A progress bar drawn with a black track, orange fill and a two-colour frame drawn over the
 * standard painting. The darker colour outlines the whole bar and the lighter one redraws the
 * bottom and right edges for a bevelled look. It also keeps a stop flag for the Progression
 * interface, which callers set and read; the bar itself never acts on it.
 */
package garmeto.client.widget;

import garmeto.arch.core.Progression;
import garmeto.client.lnf.DefaultTheme;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.BoundedRangeModel;
import javax.swing.JProgressBar;

/**
 * HProgressBar
 * 
 * 
 */
public class HProgressBar extends JProgressBar implements Progression {
	
	private static final long serialVersionUID = 9038340447511347220L;
	
	private Color topBorderColor;
	private Color bottomBorderColor;
	
	/**
	 * Only stored here; the bar's drawing does not depend on it.
	 */
	private boolean isStop;
	

	// Constructors
	public HProgressBar() {
		init();
	}

	public HProgressBar(int orient) {
		super(orient);
		init();
	}

	public HProgressBar(int min, int max) {
		super(min, max);
		init();
	}

	public HProgressBar(int orient, int min, int max) {
		super(orient, min, max);
		init();
	}

	public HProgressBar(BoundedRangeModel newModel) {
		super(newModel);
		init();
	}

	
	// Inheritents
	public boolean isStop() {
		return isStop;
	}

	
	// Mutators
	private void init() {
		
		// The standard border is turned off because paint draws its own frame.
		setBorderPainted(false);
		setBackground(Color.black);
		setForeground(DefaultTheme.ORANGE_THEME);
		
		topBorderColor = new Color(142, 11, 11);
		bottomBorderColor = new Color(238, 65, 66);
	}
	
	
	public void setStop(boolean later) {
		isStop = later;
	}
	
	public void setTopBorderColor(Color top) {
		topBorderColor = top;
	}

	public void setBottomBorderColor(Color bottom) {
		bottomBorderColor = bottom;
	}
	
	
	// Draw border
	public void paint(Graphics g) {
		super.paint(g);
		
		// The frame is drawn only while the bar is opaque.
		if (isOpaque()) {
			Color color = g.getColor();
			
			g.setColor(topBorderColor);
			// A rectangle of the full size reaches one pixel past the right and bottom edges, so
			// only its top and left sides are seen.
			g.drawRect(0, 0, getWidth(), getHeight());
			
			g.setColor(bottomBorderColor);
			// The lighter colour draws the bottom and right edges inside the bounds, opposite the
			// darker top and left.
			g.drawLine(1, getHeight() - 1, getWidth() - 1, getHeight() - 1);
			g.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight());
			
			// Reset Color
			g.setColor(color);
		}
	}
}
