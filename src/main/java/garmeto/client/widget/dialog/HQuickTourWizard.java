/*
 * Shows a fixed-size quick tour dialog that moves through three screens: a welcome screen listing
 * the tour topics, a slideshow of screenshots with previous and next buttons, and a closing screen
 * with a done button. Every screen is placed in the center of one canvas that covers the dialog's
 * content pane, and screens are swapped by removing and adding panels on it. The go button builds
 * the slideshow once, on first use. The slideshow listeners share the slide index idx and the two
 * arrow buttons in butt. Stepping past the last slide swaps in the closing screen, and done hides
 * and disposes the dialog.
 */
package garmeto.client.widget.dialog;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.client.ClientFrame;
import garmeto.client.widget.panel.HCanvas;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class HQuickTourWizard{
	
	private HAlertDialog win;
	private HCanvas cv;
	/**
	 * Static prefix shared by every tour image path below, so all tour pictures resolve under the
	 * theme's tour folder.
	 */
	private static final String tourDir = FileConstant.THEME_DIR + FileConstant.TOUR_THEME_DIR;	
	/**
	 * Index 0 is the previous button and index 1 the next button. The array stays null until
	 * initSouthPanel runs, which happens only when the slideshow is first built, so the slideshow
	 * listeners and initSequencePanel rely on that order.
	 */
	private JButton[] butt;	
	private JPanel startPanel, entryPanel;
    private JLabel scrshot;
    /**
     * Index into slide of the screenshot being shown; it starts at the default 0 and can reach
     * slide.length, which is the point where the closing screen replaces the slideshow.
     */
    private int idx;
	/**
	 * Screenshots appear in this array order; with 13 entries the valid indexes are 0 to 12.
	 */
	private String[] slide = {
			tourDir + "tour_pict_profile1.png",
			tourDir + "tour_pict_profile2.png",
			tourDir + "tour_pict_gallery1.png",
			tourDir + "tour_pict_gallery2.png",
			tourDir + "tour_pict_contact1.png",
			tourDir + "tour_pict_contact2.png",
			tourDir + "tour_pict_contact3.png",
			tourDir + "tour_pict_card1.png",
			tourDir + "tour_pict_card2.png",
			tourDir + "tour_pict_alert1.png",
			tourDir + "tour_pict_alert2.png",
			tourDir + "tour_pict_alert3.png",
			tourDir + "tour_pict_alert4.png",
	};
	
	public HQuickTourWizard(){
		win = new HAlertDialog(1);
		win.setTitle("Quick Tour");
		win.addTitleBarSeparator();
		win.setIcon(ResourceLocater.getImageIcon(FileConstant.ICON_DIR + "icon_quicktour.png"));
		win.setLocationRelativeTo(ClientFrame.getFrame());		
		win.setSize(500, 400);
		win.setResizable(false);
		win.removeMaximizeButton();
		// Only the welcome screen is built here; the slideshow and closing screens are created
		// later from button listeners.
		init();
	}
	
	public void dispose(){
		win.dispose();
	}
	
	private void init(){
		Container con = win.getContentPane();
		con.setBackground(Color.white);
		con.setLayout(new BorderLayout());
		// Every screen of the tour is added to this canvas at BorderLayout.CENTER, so adding a new
		// screen there requires removing the previous one first.
		cv = new HCanvas(con);
		cv.setOpaque(false);
		cv.setImage(ResourceLocater.getImage(FileConstant.BG_DIR + "bg_canvas_gray.png"));
		cv.setDisplayType(2);
		cv.setBorder(new EmptyBorder(20, 15, 10, 25));
		con.add(cv, BorderLayout.CENTER);
		cv.setLayout(new BorderLayout());
		
		/*
		 * Initialize the welcome screen
		 * */
		startPanel = new JPanel(new BorderLayout());
		startPanel.setOpaque(false);
		JLabel label = new JLabel(ResourceLocater.getImageIcon(tourDir + "tour_pict_luggage.png"));
		label.setVerticalAlignment(JLabel.BOTTOM);
		label.setOpaque(false);
		label.setBorder(new EmptyBorder(15, 20, 0, 0));
		startPanel.add(label, BorderLayout.WEST);
		startPanel.add(initEastPanel(), BorderLayout.CENTER);
		startPanel.setBorder(new EmptyBorder(20, 0, 0, 0));
		// The welcome screen fills the canvas center until GoAction removes it.
		cv.add(startPanel, BorderLayout.CENTER);
	}

	/**
	 * Initialize the east panel for the entry page
	 * */
	private Component initEastPanel(){
		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.setOpaque(false);
		JLabel welcLabel = new JLabel(ResourceLocater.getImageIcon(tourDir + "tour_text_welcome.png"));
		welcLabel.setHorizontalAlignment(JLabel.LEFT);
		welcLabel.setOpaque(false);
		topPanel.add(welcLabel, BorderLayout.NORTH);
		
		topPanel.add(new JLabel("<html><font size=\"3\" face=\"Tahoma\" text=#ffffff ><br>" +
				"Here are the topics that will be covered:<br><br></font></html>"), BorderLayout.SOUTH);
		
		JButton goButt = new JButton(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_go.png"));		
		goButt.setContentAreaFilled(false);
		goButt.setFocusPainted(false);
		goButt.setBorder(new EmptyBorder(0, 0, 0, 0));
		goButt.setRolloverEnabled(true);
		goButt.setRolloverIcon(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_go_on.png"));
		goButt.setPressedIcon(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_go_dw.png"));
		goButt.addActionListener(new GoAction());
		JPanel welcomePanel = new JPanel(new BorderLayout());
		welcomePanel.setOpaque(false);
		welcomePanel.add(topPanel, BorderLayout.NORTH);
				
		String[] itemText = {
				"Create your Garmeto profile",
				"Manage your gallery",
				"Add contact",
				"View your profile card",
				"Garmeto alerts"
		};
		
		ImageIcon bullet = ResourceLocater.getImageIcon(tourDir + "tour_bullet.png");
		
		// Zero rows with one column lets the grid grow to any number of rows, giving each topic
		// label its own equal-height row.
		JPanel midPanel = new JPanel(new GridLayout(0, 1));
		midPanel.setOpaque(false);
		
		for(int x=0; x<itemText.length; x++){
			JLabel item = new JLabel(itemText[x], bullet, JLabel.LEFT);
			item.setOpaque(false);
			item.setForeground(Color.white);
			midPanel.add(item);
		}
		
		welcomePanel.add(midPanel, BorderLayout.CENTER);
		JPanel botPanel = new JPanel(new BorderLayout());
		botPanel.setOpaque(false);
		botPanel.add(goButt, BorderLayout.EAST);
		welcomePanel.add(botPanel, BorderLayout.SOUTH);
		welcomePanel.setBorder(new EmptyBorder(0, 20, 0, 10));
		return welcomePanel;
	}

	/**
	 * Sequence of tour images
	 * */
	private JPanel initSequencePanel(){
		JPanel main = new JPanel(new BorderLayout());
		main.setOpaque(false);
		// The slideshow always opens on the first screenshot because idx is still 0 when this
		// panel is built.
		scrshot = new JLabel(ResourceLocater.getImageIcon(slide[0]));
		scrshot.setOpaque(false);
		main.add(scrshot, BorderLayout.CENTER);
		main.add(initSouthPanel(), BorderLayout.SOUTH);
		main.setBorder(new EmptyBorder(0, 10, 0, 0));
        // The previous button starts disabled because the first slide is showing; butt exists at
        // this point only because initSouthPanel ran on the line above.
        butt[0].setEnabled(false);
		return main;
	}
	
	/**
	 * @return the south panel in the screenshot panel
	 * */
	private Component initSouthPanel(){
		// Names come in groups of three: normal, rollover and pressed icons, first for the
		// previous button and then for the next button.
		String[] bfile = {
			"btn_prev2.png",
			"btn_prev2_on.png",
			"btn_prev2_dw.png",
			"btn_next2.png",
			"btn_next2_on.png",
			"btn_next2_dw.png",
		};
		
		JPanel southPanel = new JPanel(new BorderLayout());
		southPanel.setOpaque(false);
		southPanel.add(initSeparator(), BorderLayout.NORTH);
		JPanel buttBar = new JPanel();
		buttBar.setOpaque(false);
		buttBar.setLayout(new BoxLayout(buttBar, BoxLayout.X_AXIS));
		buttBar.add(Box.createHorizontalGlue());
		MoveForwardAction mfa = new MoveForwardAction();
		MoveBackwardAction mba = new MoveBackwardAction();
		EmptyBorder emptyBorder = new EmptyBorder(0, 0, 0, 0);
		butt = new JButton[2];
		
        // The loop runs for x = 0 and x = 3, so x/3 maps each group of three icon names to butt[0]
        // and butt[1]. The 5-pixel strut is added only after the previous button, and the glue on
        // both sides centers the pair.
        for (int x = 0; x < bfile.length; x+=3) {
            butt[x/3] = new JButton(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + bfile[x]));
            butt[x/3].setContentAreaFilled(false);
            butt[x/3].setFocusPainted(false);
            butt[x/3].setBorder(emptyBorder);
            butt[x/3].setRolloverEnabled(true);
            butt[x/3].setRolloverIcon(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + bfile[x+1]));
            butt[x/3].setPressedIcon(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + bfile[x+2]));
            if(x == 0) butt[x/3].addActionListener(mba);
            else if(x == 3) butt[x/3].addActionListener(mfa);

            buttBar.add(butt[x/3]);
            if(x < 3) buttBar.add(Box.createHorizontalStrut(5));
        }

		buttBar.add(Box.createHorizontalGlue());
		buttBar.setBorder(new EmptyBorder(5, 0, 5, 0));
		southPanel.add(buttBar, BorderLayout.SOUTH);
		return southPanel;
	}
	
	private JComponent initSeparator(){
		ImageIcon icon = ResourceLocater.getImageIcon(FileConstant.MISC_DIR + "misc_separator2.png");
		JLabel label = new JLabel(icon);
		label.setOpaque(false);
		return label;
	}

	/* remove entry and sequence panel, add final panel */
	private void initFinalPanel(){
		// Removes the slideshow; the closing text goes into the center and the end picture into
		// the west region, and revalidate re-lays out the canvas with the new children.
		cv.remove(entryPanel);
		JComponent component = initFinalEastPanel();
		cv.add(component, BorderLayout.CENTER);
		JLabel pict = new JLabel(ResourceLocater.getImageIcon(tourDir + "tour_pict_endsign.png"));
		pict.setVerticalAlignment(JLabel.BOTTOM);
		pict.setOpaque(false);
		pict.setBorder(new EmptyBorder(0, 0, 0, 20));
		cv.add(pict, BorderLayout.WEST);
		cv.revalidate();
	}
	
	private JComponent initFinalEastPanel(){
		JPanel main = new JPanel(new BorderLayout());
		main.setOpaque(false);
		JLabel topSign = new JLabel(ResourceLocater.getImageIcon(tourDir + "tour_text_endtour.png"));
		topSign.setVerticalAlignment(JLabel.BOTTOM);
		topSign.setHorizontalAlignment(JLabel.LEFT);
		topSign.setOpaque(false);
		main.add(topSign, BorderLayout.NORTH);
		main.add(new JLabel("<html><font size=\"3\" face=\"Tahoma\" text=#ffffff >That is it, you have come to the end of<br>" +
				"the tour. Now go out and start making<br>" +
				"friends and let Garmeto bring you a world<br>" +
				"of surprises.</font><br></html>"), BorderLayout.CENTER);
		JPanel butPanel = new JPanel(new BorderLayout());
		butPanel.setOpaque(false);
		butPanel.setBorder(new EmptyBorder(0, 0, 15, 5));
		JButton done = new JButton(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_done.png"));
		done.setContentAreaFilled(false);
		done.setFocusPainted(false);
		done.setBorder(new EmptyBorder(0, 0, 0, 0));
		done.setRolloverEnabled(true);
		done.setRolloverIcon(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_done_on.png"));
		done.setPressedIcon(ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_done_dw.png"));
		done.addActionListener(new FinishedAction());
		butPanel.add(done, BorderLayout.EAST);
		main.add(butPanel, BorderLayout.SOUTH);
		main.setBorder(new EmptyBorder(15, 0, 10, 0));
		return main;
	}
	
	public boolean isVisible(){
		return win.isVisible();
	}
	
	public void setVisible(boolean b){
		win.setVisible(b);
	}
	/**
	 * Each call creates and shows a new dialog without keeping a reference to it.
	 */
	public static void showWizard(){
		new HQuickTourWizard().setVisible(true);
	}
	    
	private class MoveForwardAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
            // Example: with 13 slides and slide 12 showing, a click makes idx 13, which is at
            // least slide.length, so the next button is disabled and the closing screen replaces
            // the slideshow.
            idx++;
            if(idx >= slide.length){
            	butt[1].setEnabled(false);
                initFinalPanel();
                return;
            } 
            
            if(idx < slide.length){
            	scrshot.setIcon(ResourceLocater.getImageIcon(slide[idx]));
            }

            // After any forward step that stays within the slides, idx is at least 1, so going
            // back becomes possible.
            if(idx > 0){
            	butt[0].setEnabled(true);
            }
		}
	}
	
	private class MoveBackwardAction implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The pre-decrement moves idx before the image loads. Example: at idx 1 a click shows
            // slide[0] and disables the previous button.
            if(idx > 0){
                scrshot.setIcon(ResourceLocater.getImageIcon(slide[--idx]));
                if(idx <= 0) butt[0].setEnabled(false);
            }
            
            // Re-enables the next button whenever a later slide exists, so it is usable again
            // after stepping back.
            if(idx < slide.length-1){
            	butt[1].setEnabled(true);
            }
		}
	}

	private class GoAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			cv.remove(startPanel);
			// The slideshow is built once and reused on later clicks, which keeps idx and the
			// button states. The ancestor check keeps the panel from being added to the canvas
			// twice.
			if(entryPanel == null) entryPanel = initSequencePanel();
			if(!cv.isAncestorOf(entryPanel)){
				cv.add(entryPanel, BorderLayout.CENTER);
				cv.revalidate();
			}
		}
	}
	
	private class FinishedAction implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Hides the dialog first, then releases its window resources.
			win.setVisible(false);
			win.dispose();
		}
	}
}
