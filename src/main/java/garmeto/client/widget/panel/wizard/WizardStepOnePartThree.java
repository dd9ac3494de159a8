/*
 * Builds a wizard panel with two labelled, scrollable text areas for a user's interests and
 * self-description, stacked in a single-column grid. The constructor stores the profile and then
 * calls init, which creates the shared borders before it builds each section, because the section
 * builders apply those borders. When a profile is given, each area is pre-filled from it, and the
 * getters read back whatever text is in the areas at call time.
 */
package garmeto.client.widget.panel.wizard;

import garmeto.arch.metadata.MetaProfile;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HScrollPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class WizardStepOnePartThree extends JPanel {

	private static final long serialVersionUID = 7807972790995445531L;
	private JTextArea interest, aboutMe;
	private EmptyBorder em, ems, nb;
	private LineBorder cmb;
	private MetaProfile myProfile;

	public WizardStepOnePartThree (MetaProfile myProfile) {
		// Zero rows and one column lets the grid take any number of children in one column with
		// 5-pixel gaps, so the two sections get equal height.
		super(new GridLayout(0, 1, 5, 5));
		this.myProfile = myProfile;
		init();
	}

	private void init () {
		// The section builders read these border fields, so they must exist before the builders
		// run; if they were created later, the sections would be built with no border.
		em = new EmptyBorder(4, 0, 0, 4);
		ems = new EmptyBorder(0, 0, 3, 0);
		nb = new EmptyBorder(1, 1, 1, 1);
		cmb = new LineBorder(Color.black, 1);
		add(initInterestInfo());
		add(initAboutMeInfo());
		setOpaque(false);
		setBorder(new EmptyBorder(15, 0, 15, 0));
	}

	/**
	 * Interest information of user.
	 * 
	 * @return Component object to populate.
	 */
	private JComponent initInterestInfo () {
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		JLabel jl = new JLabel("Interest");
		jl.setForeground(DefaultTheme.ORANGE_THEME);
		jl.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		jl.setHorizontalAlignment(JLabel.LEFT);
		jl.setBorder(ems);
		p.add(jl, BorderLayout.NORTH);
		interest = new JTextArea();
		interest.setWrapStyleWord(true);
		interest.setBorder(nb);
		HScrollPane hsp = new HScrollPane(interest);
		hsp.setBorder(cmb);
		p.add(hsp, BorderLayout.CENTER);
		p.setBorder(em);
		
		// With a null profile the area starts empty; otherwise the profile text replaces it.
		if(myProfile != null) {
			interest.setText(myProfile.getInterest());
		}
		return p;
	}
	
	/**
	 * About me information of user.
	 * 
	 * @return Component object to populate.
	 */
	private JComponent initAboutMeInfo () {
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		JLabel jl = new JLabel("About Me");
		jl.setForeground(DefaultTheme.ORANGE_THEME);
		jl.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		jl.setHorizontalAlignment(JLabel.LEFT);
		jl.setBorder(ems);
		p.add(jl, BorderLayout.NORTH);
		aboutMe = new JTextArea();
		aboutMe.setWrapStyleWord(true);
		aboutMe.setBorder(nb);
		HScrollPane hsp = new HScrollPane(aboutMe);
		hsp.setBorder(cmb);
		p.add(hsp, BorderLayout.CENTER);
		p.setBorder(em);
		
		if(myProfile != null) {
			aboutMe.setText(myProfile.getAbout());
		}
		
		return p;
	}

	/**
	 * Returns the live text of the area, including any edits made after pre-filling.
	 */
	public String getInterest () {
		return interest.getText();
	}

	public String getAbout () {
		return aboutMe.getText();
	}

}
