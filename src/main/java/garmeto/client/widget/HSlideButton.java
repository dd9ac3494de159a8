/*
 * Builds a skinned slide-bar button that shows a bold white caption on the left and a numeric
 * count on the right. Both labels sit in one transparent panel laid over HButton's skin. Normal
 * and selected images come from left, center and right slide-bar pieces. Callers update the number
 * through setCount.
 */
package garmeto.client.widget;

import garmeto.arch.core.FileConstant;
import garmeto.client.lnf.DefaultTheme;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Slide Button is a skinned button with a label on the left and a count number on the right
 */
public class HSlideButton extends HButton {
	
	private static final long serialVersionUID = -2677910714981533650L;
	
	private JLabel label;
	private JLabel count;
	
	/**
	 * Caption text; it stays null for the no-argument constructor, which gives an empty label.
	 */
	protected String txt;
	
	public HSlideButton() {
		initCommon();
	}
	
	public HSlideButton(String txt) {
		this.txt = txt;
		initCommon();
	}
	
	private void initCommon() {
		if (txt != null && txt.length() > 0) {
			label = new JLabel(txt);
		} else {
			label = new JLabel();
		}
		label.setForeground(Color.white);
		label.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		count = new JLabel();
		count.setForeground(Color.white);
		// Both labels share one tooltip, so hovering over either part shows the same hint.
		String tip = "<html>Single click to Refresh.<br>Double click to Close.</html>";
		label.setToolTipText(tip);
		count.setToolTipText(tip);
		initButtonBackground();
		setOpaque(false);
	}
	
	private void initButtonBackground() {
		String[] normal = new String[] {FileConstant.MAIN_DIR + "main_slidebar_left.png",
		  		  			 		   FileConstant.MAIN_DIR + "main_slidebar_center.png",
		  		  			 		   FileConstant.MAIN_DIR + "main_slidebar_right.png"};
		String[] on = new String[] {FileConstant.MAIN_DIR + "main_slidebar_left_sel.png",
		  		  			 		 FileConstant.MAIN_DIR + "main_slidebar_center_sel.png",
		  		  			 		 FileConstant.MAIN_DIR + "main_slidebar_right_sel.png"};
		setNormalSkin(normal[0], normal[1], normal[2]);
		setSelectedSkin(on[0], on[1], on[2]);
		label.setHorizontalAlignment(SwingConstants.LEFT);
		
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		p.add(label, BorderLayout.WEST);
		p.add(count, BorderLayout.EAST);
		addTopLayer(p);
	}
	
	public void setCount(int num) {
		// Revalidates because the count sits in BorderLayout.EAST and its width changes with the
		// digit count, for example from 9 to 10.
		count.setText("" + num);
		count.revalidate();
		count.repaint();
	}
}
