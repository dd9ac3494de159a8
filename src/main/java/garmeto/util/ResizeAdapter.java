/*
 * Resizes a component as the mouse drags the edge or corner picked at construction. Each edge
 * method reads the pointer's screen position and moves that edge to it, clamping width or height
 * to the minimum. Corner directions apply one vertical edge, then one horizontal edge. A Resizable
 * that reports itself not resizable is left untouched. After resizing, a Resizable lays itself out
 * through repositionComponents; any other component is invalidated and validated.
 */
package garmeto.util;

import garmeto.arch.core.Resizable;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

public class ResizeAdapter extends MouseMotionAdapter {
	private Component win;
	public static final int NORTH_WEST = 1;
	public static final int NORTH = 2;
	public static final int NORTH_EAST = 3;
	public static final int WEST = 4;
	public static final int EAST = 5;
	public static final int SOUTH_WEST = 6;
	public static final int SOUTH_EAST = 7;
	public static final int SOUTH = 8;
	/**
	 * One of the constants 1 to 8; any other value changes no bounds but still refreshes the
	 * layout.
	 */
	private int direction;
	private int minWidth = 5;
	private int minHeight = 5;

	public ResizeAdapter(Component win, int direction) {
		this.win = win;
		this.direction = direction;
	}

	@Override
	public void mouseDragged(MouseEvent me) {
		Resizable window = null;
		if (win instanceof Resizable) {
			window = (Resizable) win;
			if (!window.isResizable())
				return;
		}
		
		if (direction == NORTH)
			resizeNorth();
		else if (direction == SOUTH)
			resizeSouth();
		else if (direction == EAST)
			resizeEast();
		else if (direction == WEST)
			resizeWest();
		else if (direction == NORTH_WEST) {
			resizeNorth();
			resizeWest();
		}
		else if (direction == NORTH_EAST) {
			resizeNorth();
			resizeEast();
		}
		else if (direction == SOUTH_WEST) {
			resizeSouth();
			resizeWest();
		}
		else if (direction == SOUTH_EAST) {
			resizeSouth();
			resizeEast();
		}
		
		if (window != null)
			window.repositionComponents();
		else {
		// Refresh positions and sizes of all components
			win.invalidate();
			win.validate();
		}
	}

	private final void resizeNorth() {
		int y = (int) MouseInfo.getPointerInfo().getLocation().getY();
		// The top edge follows the pointer while the bottom stays: with top 100, height 200 and
		// the pointer at 80, diff is 20 and height 220, so the bottom stays at 300. When height is
		// clamped, y still takes the pointer value, so the bottom moves.
		int diff = win.getY() - y;
		int height = win.getHeight() + diff;
		if (height < minHeight)
			height = minHeight;
		win.setBounds(win.getX(), y, win.getWidth(), height);
	}

	private final void resizeSouth() {
		int y = (int) MouseInfo.getPointerInfo().getLocation().getY();
		int y2 = win.getY();
		int diff2 = (y - y2);
		int h = win.getHeight();
		// This reduces to pointer y minus top: a pointer at 350 over a top of 100 gives height
		// 250.
		int height = (h + (diff2 - h));
		if (height < minHeight)
			height = minHeight;
		win.setBounds(win.getX(), y2, win.getWidth(), height);
	}

	private final void resizeEast() {
		int x = (int) MouseInfo.getPointerInfo().getLocation().getX();
		int w = win.getWidth();
		// Likewise reduces to pointer x minus the left edge.
		int diffx = (w + ((x - win.getX()) - w));
		if (diffx < minWidth)
			diffx = minWidth;
		win.setBounds(win.getX(), win.getY(), diffx, win.getHeight());
	}

	private final void resizeWest() {
		int x = (int) MouseInfo.getPointerInfo().getLocation().getX();
		// Mirrors resizeNorth on the left edge, with the right edge held in place unless the width
		// is clamped.
		int diffx = win.getX() - x;
		int d = win.getWidth() + diffx;
		if (d < minWidth)
			d = minWidth;
		win.setBounds(x, win.getY(), d, win.getHeight());
	}
	
	/**
	 * Values of 5 or less are ignored, so the floor never drops below the default 5 pixels.
	 */
	public void setMinimumSize(int minWidth, int minHeight) {
		if (minWidth > 5)
			this.minWidth = minWidth;
		if (minHeight > 5)
			this.minHeight = minHeight;
	}
}
