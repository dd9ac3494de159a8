/*
 * Makes a toggle button without Swing's fill, border or focus painting. While the mouse is over
 * it, a rollover image is drawn behind the normal content. The image is taken from the given path,
 * or from a default profile icon when none is given. The button's preferred size is set to that
 * image's size. A mouse listener flips isMouseOver and repaints.
 */
package garmeto.client.widget;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

public class HToggleButton extends JToggleButton {
	
	private static final long serialVersionUID = -5042597290663399886L;
	
	private Image bg;
	private Dimension d;
	private boolean isMouseOver;
	/**
	 * Resource path of the rollover image; the constructors that take a path set it before
	 * initCommon reads it.
	 */
	private String rowOverIcon;
	
	public HToggleButton() {
		initCommon();
	}
	
	public HToggleButton(Icon i) {
		super(i);
		initCommon();
	}
	
	public HToggleButton(Icon i, boolean b) {
		super(i, b);
		initCommon();
	}
	
	public HToggleButton(String s) {
		super(s);
		initCommon();
	}
	
	public HToggleButton(String s, boolean b) {
		super(s, b);
		initCommon();
	}
	
	public HToggleButton(Action a) {
		super(a);
		initCommon();
	}
	
	public HToggleButton(String s, Icon i) {
		super(s, i);
		initCommon();
	}
	
	public HToggleButton(String s, Icon i, boolean b) {
		super(s, i, b);
		initCommon();
	}
	
	public HToggleButton(String s, Icon i, boolean b, String icon) {
		super(s, i, b);
		rowOverIcon = icon;
		initCommon();
	}
	
	public HToggleButton(String s, Icon i, String icon) {
		super(s, i);
		rowOverIcon = icon;
		initCommon();
	}
	
	public HToggleButton(Icon i, String icon) {
		super(i);
		rowOverIcon = icon;
		initCommon();
	}
	
	private void initCommon() {
		// A null or empty path falls back to the default selection image.
		if (rowOverIcon == null || rowOverIcon.length() <= 0) {
			rowOverIcon = FileConstant.PROFILE_DIR + "profile_icon_sel.png";
		} 
		ImageIcon imgIcon = ResourceLocater.getImageIcon(rowOverIcon);
		bg = imgIcon.getImage();
		// Fixes the preferred size to the image, for example 40x40 for a 40x40 image, so the
		// rollover image fills the button exactly.
		d = new Dimension(imgIcon.getIconWidth(), imgIcon.getIconHeight());
		setPreferredSize(d);
		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusPainted(false);
		addMouseListener(new MouseOverAdapter());
	}
	
	/**
	 * @see JToggleButton#paint(Graphics)
	 */
	public void paint(Graphics g) {
		if (isMouseOver) {
			// Drawn before super.paint, so the icon and text appear on top of the image.
			g.drawImage(bg, 0, 0, d.width, d.height, this);
		}
		super.paint(g);
	}
	
	private class MouseOverAdapter extends MouseAdapter {
		
		public void mouseEntered(MouseEvent e) {
			isMouseOver = true;
			repaint();
		}
		
		public void mouseExited(MouseEvent e) {
			isMouseOver = false;
			repaint();
		}
		
	}

}
