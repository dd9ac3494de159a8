/*
 * Drags a component by the screen position of the mouse pointer. mouseMoved records where the
 * pointer is; each drag shifts the component by how far the pointer moved since the last event. It
 * then hides every component registered through addMotionListener. That registry is static and
 * each constructor replaces it, so registrations made before the newest MoveAdapter was built are
 * dropped.
 */
package garmeto.util;

import java.awt.Component;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

public class MoveAdapter implements MouseMotionListener {
	private Component win;
	private Point prev;
	
	private static Vector<Component> motionListeners;
	
	public MoveAdapter(Component win) {
		this.win = win;
		motionListeners = new Vector<Component>();
	}
	
	public static void addMotionListener(Component comp) {
		motionListeners.add(comp);
	}
	
	private void notifyMotionListener() {
		Object[] listener = motionListeners.toArray();
		if (listener != null && listener.length > 0) {
			for (int i=0; i<listener.length; i++) {
				((Component)listener[i]).setVisible(false);
			}
		}
	}
	
	@Override
	public void mouseDragged(MouseEvent me) {
		Point here = MouseInfo.getPointerInfo().getLocation();
		if (prev != null)
			win.setLocation((int) (win.getX() +here.getX() -prev.getX()), (int) (win.getY() +here.getY()-prev.getY()));
		prev = here;
		notifyMotionListener();
	}
	
	@Override
	public void mouseMoved(MouseEvent me) {
		prev = MouseInfo.getPointerInfo().getLocation();
	}
}
