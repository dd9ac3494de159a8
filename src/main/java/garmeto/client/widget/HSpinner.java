/*
 * Wraps JSpinner so that every instance, with or without a model, gets the custom HSpinnerUI and a
 * one-pixel black line border.
 */
package garmeto.client.widget;

import garmeto.client.lnf.HSpinnerUI;

import java.awt.Color;

import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.border.LineBorder;

/**
 * JSpinner Wrapper - no image 
 * HSpinner.java
 */
public class HSpinner extends JSpinner {
	
	private static final long serialVersionUID = 3214603262006618769L;

	public HSpinner() {
		super();
		initCommon();
	}
	
	public HSpinner(SpinnerModel sm) {
		super(sm);
		initCommon();
	}
	
	private void initCommon() {
		setUI(new HSpinnerUI());
		setBorder(new LineBorder(Color.black, 1));
	}

	
}
