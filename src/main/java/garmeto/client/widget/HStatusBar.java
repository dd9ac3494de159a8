/*
 * Acts as a status label that reports layout changes to registered ActionListeners. Whenever the
 * Resizable hook repositionComponents is called, every listener receives one "Painting Changed"
 * event from this label. It always reports itself as resizable and ignores setResizable.
 */
package garmeto.client.widget;

import garmeto.arch.core.Resizable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.border.EmptyBorder;

/**
 * JLabel that can handle repaint in the client area
 */
public class HStatusBar extends JLabel implements Resizable {
	
	private static final long serialVersionUID = -1773845566818750932L;
	
	private Vector<ActionListener> listeners;
	
	public HStatusBar(String txt, Icon ic, int hAlignment) {
		super(txt, ic, hAlignment);
		listeners = new Vector<ActionListener>();
		setBorder(new EmptyBorder(0, 8, 0, 0));
	}
	
	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}
	
	private void notifyPaintListener() {
		// Iterates over a snapshot array, so listeners added during notification are not called in
		// this round.
		Object[] list = listeners.toArray();
		if (list != null && list.length > 0) {
			// All listeners share one event with id 0 and source this label.
			ActionEvent e = new ActionEvent(this, 0, "Painting Changed");
			for (int i = 0; i < list.length; i++) {
				ActionListener l = (ActionListener)list[i];
				l.actionPerformed(e);
			}
		}
	}
	
	/**
	 * @see Resizable#setResizable(boolean)
	 */
	public void setResizable(boolean resizable) {
		
	}
	
	/**
	 * @see Resizable#isResizable()
	 */
	public boolean isResizable() {
		return true;
	}
	
	/**
	 * @see Resizable#repositionComponents()
	 */
	public void repositionComponents() {
		notifyPaintListener();
	}
	
	

}
