/*
 * Builds a modal preferences dialog with a column of category buttons on the left, a content area
 * in the centre and OK, Cancel and Apply buttons along the bottom. Nothing is laid out until
 * init() runs, and the show methods rely on the buttons it creates. Clicking a category creates
 * that category's panel the first time, caches it and swaps it into the content area. OK and Apply
 * push changed settings from a background thread, while Cancel hides the dialog and sets a static
 * flag. On the next show, that flag makes the privacy panel's block state be restored.
 */
package garmeto.client.widget.dialog;

import garmeto.arch.core.FileConstant;
import garmeto.arch.core.JITComponent;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.panel.HAlertsPreferencePanel;
import garmeto.client.widget.panel.HCommunityPreferencePanel;
import garmeto.client.widget.panel.HGeneralPreferencePanel;
import garmeto.client.widget.panel.HPrivacyPreferencePanel;
import garmeto.client.widget.panel.HSoundsPreferencePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * 
 * A dialog contains <code>JPanel</code> for preferences.
 */
public class HPreferenceDialog extends HGenericDialog implements JITComponent {
	
    /**
     * The order of this array fixes the indices used everywhere else: 0 General, 1 Privacy, 2
     * Alerts, 3 Sounds, 4 Community. Both catb and preference are sized from it, and the literal
     * indices in the show and apply methods assume this order.
     */
    final private static String[] tab = { "General", "Privacy", "Alerts", "Sounds", "Community"};
    private JPanel main;
	/**
	 * Padding for an unselected category button; CategoryAction puts it back on the previously
	 * selected button.
	 */
	private EmptyBorder eb = new EmptyBorder(1, 6, 1, 1);
    private boolean isInit;
	private JButton[] db;
	private JButton[] catb;
    /**
     * Holds one panel per category, in tab order; an entry stays null until its category is first
     * clicked.
     */
    private JPanel[] preference;
    /**
     * The panel now in the content area; Apply hands it to ApplyThread.
     */
    private JPanel selected;
	/**
	 * Static, so every instance of the dialog shares it. Cancel sets it, and a later
	 * setVisible(true) or a successful block-list apply clears it.
	 */
	private static boolean isRestoreBlockList;
    
    public HPreferenceDialog() {
    }
    
    public HPreferenceDialog(Frame frame) {
        super(frame);
    }
    
    public HPreferenceDialog(Dialog dialog) {
        super(dialog);
    }
    
    /**
     * Does nothing before init() has built the category buttons.
     */
    public void disableLoginOptions() {
    	if (catb != null)
    		catb[1].setEnabled(false); // Privacy
    }
    
    public void enableLoginOptions() {
    	if (catb != null)
    		catb[1].setEnabled(true); // Privacy
    }
    
    /**
     * Gives a white opaque panel a one-pixel line of colour c outside the inner border b.
     */
    private JPanel initPanel(Color c, Border b) {
        JPanel p = new JPanel();
        p.setOpaque(true);
        p.setBackground(Color.white);
        p.setBorder(new CompoundBorder(new LineBorder(c, 1), b));
        return p;
    }
    
    private JPanel initTabButtonPanel() { 
        JPanel p = initPanel(DefaultTheme.GREY_LINE_BORDER_THEME, new EmptyBorder(1, 1, 1, 1));
        p.setLayout(new BorderLayout());
        JPanel bp = new JPanel(new GridLayout(0, 1));
        bp.setOpaque(false);
        p.add(bp, BorderLayout.NORTH);
        
        // Every category button gets 122 by 24 pixels, and the single-column GridLayout stacks
        // them at the top of the panel.
        Dimension d = new Dimension(122, 24);
        // One shared listener serves all buttons, so its prev field can track the highlight across
        // categories.
        CategoryAction ca = new CategoryAction();
        catb = new JButton[tab.length];
        for (int i = 0; i < tab.length; i++) {
            catb[i] = new JButton(tab[i]);
            catb[i].setBorder(eb);
            catb[i].setBackground(Color.white);
            catb[i].setFocusPainted(false);
            catb[i].setPreferredSize(d);
            catb[i].addActionListener(ca);
            catb[i].setHorizontalAlignment(JButton.LEFT);
            bp.add(catb[i]);
        }
        // tab.length - 1 is 4 here, the last entry in tab.
        catb[tab.length-1].setEnabled(false); // Disabled Community
        return p;
    }
    
    private JPanel initDialogButtonPanel() {
    	JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        p.setBorder(new EmptyBorder(11, 7, 2, 7));
    	JPanel bp = new JPanel(new GridLayout(1, 0, 5, 0));
        bp.setOpaque(false);
    	db = new JButton[3];
    	DialogButtonAction da = new DialogButtonAction();
    	
        // db index 0 is OK, 1 is Cancel and 2 is Apply; DialogButtonAction tells them apart by
        // these positions.
        db[0] = initButton(FileConstant.BUTTON_DIR + "btn_ok.png", FileConstant.BUTTON_DIR + "btn_ok_on.png", FileConstant.BUTTON_DIR + "btn_ok_dw.png");
    	db[0].addActionListener(da);
        db[1] = initButton(FileConstant.BUTTON_DIR + "btn_cancel.png", FileConstant.BUTTON_DIR + "btn_cancel_on.png", FileConstant.BUTTON_DIR + "btn_cancel_dw.png");
    	db[1].addActionListener(da);
        db[2] = initButton(FileConstant.BUTTON_DIR + "btn_apply.png", FileConstant.BUTTON_DIR + "btn_apply_on.png", FileConstant.BUTTON_DIR + "btn_apply_dw.png");
    	db[2].addActionListener(da);
    	
    	bp.add(db[0]);
    	bp.add(db[1]);
    	bp.add(db[2]);
    	p.add(bp, BorderLayout.EAST);
    	return p;
    }

    /**
     * Init dialog content.
     */
    public void init() {
    	// This has to exist before any category click, because CategoryAction fills it lazily.
    	preference = new JPanel[tab.length];
    	JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
    	p.setBorder(new EmptyBorder(15, 12, 10, 12));
        main = initPanel(DefaultTheme.GREY_LINE_BORDER_THEME, new EmptyBorder(8, 10, 8, 10));
        main.setLayout(new BorderLayout());
        JPanel mp = new JPanel(new BorderLayout());
        mp.setOpaque(false);
        mp.setBorder(new EmptyBorder(0, 0, 0, 5));
        mp.add(initTabButtonPanel(), BorderLayout.CENTER);
    	
    	p.add(mp, BorderLayout.WEST);
    	p.add(main, BorderLayout.CENTER);
    	p.add(initDialogButtonPanel(), BorderLayout.SOUTH);
    	
        // dialog is the window inherited from HGenericDialog; the assembled panel replaces its
        // content layout.
        Container c = dialog.getContentPane();
        c.setLayout(new BorderLayout());
        c.add(p, BorderLayout.CENTER);
        setTitle("Garmeto - Preferences");
        setModal(true);
        setResizable(true);
        // The dialog is hidden rather than disposed on close, so the cached panels and their
        // unapplied edits survive for the next show.
        dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        isInit = true;
    }

    /** 
     * Abstract method from JITComponent
     */
    public boolean isInit() {
        return isInit;
    }
    
    /**
     * Works only after the privacy panel has been created; if preference[1] is null, the
     * instanceof test fails and nothing happens.
     */
    public void restoreBlockList() {
    	if (preference[1] instanceof HPrivacyPreferencePanel) {
    		((HPrivacyPreferencePanel)preference[1]).restoreBlockState();
    	}
    }
    
    public void showGeneral() {
        // doClick fires CategoryAction, which highlights the button and swaps in its panel before
        // the dialog becomes visible.
        catb[0].doClick();
        setVisible(true);
    }
    
    public void showPrivacy() {
        catb[1].doClick();
        setVisible(true);
    }
    
    public void showAlerts() {
        catb[2].doClick();
        setVisible(true);
    }
    
    public void showSounds() {
        catb[3].doClick();
        setVisible(true);
    }
    
    public void showCommunity() {
        catb[4].doClick();
        setVisible(true);
    }
    
    public void setVisible(boolean b) {
    	// A pending restore is applied only when showing. If the privacy panel has never been
    	// created, the flag stays set for a later show.
    	if (b && isRestoreBlockList) {
    		if (preference[1] instanceof HPrivacyPreferencePanel) {
    			((HPrivacyPreferencePanel)preference[1]).restoreBlockState();
    			isRestoreBlockList = false;
    		}
    	}
    	super.setVisible(b);
    }
    
    public static void setRestoreBlockList(boolean b) {
    	isRestoreBlockList = b;
    }
    
    /**
     * Keeps the selected button highlighted and creates panels on demand.
     */
    private class CategoryAction implements ActionListener {
        private JButton prev;
        private Border line = new CompoundBorder(new LineBorder(DefaultTheme.DARK_PINK_THEME, 1), new EmptyBorder(0, 5, 0, 0));
        
        public void actionPerformed(ActionEvent evt) {
            // Resets the previous button to the plain style first. If the same button is clicked
            // twice, this reset is then overridden by the highlight below.
            if (prev != null) {
                prev.setBorder(eb);
                prev.setBackground(Color.white);
            }
            
            JButton curr = (JButton)evt.getSource();
            curr.setBorder(line);
            curr.setBackground(DefaultTheme.LIGHT_PINK_THEME);
            
            // General
            if (catb[0] == curr) {
                if (preference[0] == null) {
                    preference[0] = new HGeneralPreferencePanel(dialog);
                }
                selected = preference[0];
                
            // Privacy
            } else if (catb[1] == curr) {
                if (preference[1] == null) {
                    preference[1] = new HPrivacyPreferencePanel(dialog);
                }
                selected = preference[1];
                
            // Alerts
            } else if (catb[2] == curr) {
                if (preference[2] == null) {
                    preference[2] = new HAlertsPreferencePanel(dialog);
                }
                selected = preference[2];
                
            // Sounds
            } else if (catb[3] == curr) {
                if (preference[3] == null) {
                    preference[3] = new HSoundsPreferencePanel(dialog);
                }
                selected = preference[3];
                
            // Community
            } else if (catb[4] == curr) {
                if (preference[4] == null) {
                    // Unlike the other categories, the Community panel is built without the dialog
                    // as owner.
                    preference[4] = new HCommunityPreferencePanel();
                }
                selected = preference[4];
            }
            
            // Reselecting the category already shown skips the remove-and-relayout step.
            if (!main.isAncestorOf(selected)) {
            	main.removeAll();
            	main.add(selected, BorderLayout.CENTER);
            	main.revalidate();
                main.repaint();
            }
            
            prev = curr;
        }
    }
    
    private class DialogButtonAction implements ActionListener {
    	public void actionPerformed(ActionEvent evt) {
    		JButton curr = (JButton)evt.getSource();
    		
    		// OK
    		if (db[0] == curr) {
    			// OK applies every category, then hides the dialog.
    			applyAllSettings();
    			
    		// Cancel
    		} else if (db[1] == curr) {
    			setVisible(false);
				// This sets the shared flag, so the next time the dialog is shown the privacy
				// panel's restoreBlockState runs.
				setRestoreBlockList(true);
    			
    		// Apply Current Preferences
    		} else if (db[2] == curr) {
    			applyCurrentSettings();
    		}
    	}
    	
    	private void applyAllSettings() {
			// A null panel tells ApplyThread to apply all categories. The dialog hides right away
			// and does not wait for the thread to finish.
			Thread t = new Thread(new ApplyThread(null));
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
			setVisible(false);
		}
    	
    	private void applyCurrentSettings() {
			// Applies only the visible category; if no category was ever clicked, selected is null
			// and this behaves like OK without hiding.
			Thread t = new Thread(new ApplyThread(selected));
			t.setPriority(Thread.MIN_PRIORITY);
			t.start();
    	}
    }
    
    private class ApplyThread implements Runnable {
    	private Object current;

    	protected ApplyThread(Object o) {
    		current = o;
    	}
    	
    	/**
    	 * This runs off the Swing event thread at minimum priority.
    	 */
    	public void run() {
    		// Apply ALL
    		if (current == null) {
    			// Categories never opened are still null here, and each apply method skips a null
    			// panel.
    			applyGeneral(preference[0]);
            	applyPrivacy(preference[1]);
            	applyAlert(preference[2]);
            	applySound(preference[3]);
            	applyCommunity(preference[4]);
            	
    		// Apply CURRENT
    		} else {
	    		// Locks on the panel, so two Apply clicks on the same panel run one after the
	    		// other. The apply-all branch above takes no lock.
	    		synchronized (current) {
		            // Apply Privacy Policy
		    		if (current instanceof HPrivacyPreferencePanel) {
		    			applyPrivacy(current);
		    			
		    		// Apply General Preferences
		    		} else if (current instanceof HGeneralPreferencePanel) {
		    			applyGeneral(current);
		    			
		    		// Apply Alert Preferences
		    		} else if (current instanceof HAlertsPreferencePanel) {
		    			applyAlert(current);
		    			
		    		// Apply Sound Preferences
		    		} else if (current instanceof HSoundsPreferencePanel) {
		    			applySound(current);
		    			
		    		// Apply Community Preferences
		    		} else if (current instanceof HCommunityPreferencePanel) {
		    			applyCommunity(current);
		    		}
	    		}
    		}
    	}
    	
    	private void applyPrivacy(Object c) {
    		HPrivacyPreferencePanel pp = (HPrivacyPreferencePanel)c;
    		
    		// Policy state and block list are tracked by separate flags, so each one is applied
    		// only if it changed.
    		if (pp != null) {
	    		// Apply Privacy Policy
	    		if (pp.isStateChanged()) {
	    			pp.applyPrivacyPolicy();
	    			pp.setStateChanged(false);
	    		}
	    		// Apply Block Policy
	    		if (pp.isBlockListChanged()) {
	    			pp.applyBlockPolicy();
	    			// Once the block list is applied it is committed, so the restore pending from
	    			// an earlier Cancel is dropped.
	    			setRestoreBlockList(false);
	    			pp.setBlockListChanged(false);
	    		}
    		}
    	}
    	
    	private void applyGeneral(Object c) {
    		HGeneralPreferencePanel gp = (HGeneralPreferencePanel)c; 
    		// All six settings are applied together whenever the panel reports any change, and
    		// then the change flag is cleared.
    		if (gp != null && gp.isStateChanged()) {
    			gp.applyAutoLogin();
    			gp.applySigninTab();
    			gp.applyDownloadDirectory();
    			gp.applyAutoUpdate();
    			gp.applyInactiveTime();
    			gp.applyOnlineStatus();
    			gp.setStateChanged(false);
    		}
    	}
    	
    	private void applyAlert(Object c) {
    		HAlertsPreferencePanel ap = (HAlertsPreferencePanel)c;
    		if (ap != null && ap.isStateChanged()) {
    			ap.applyContactsSetting();
    			ap.applyItemsSetting();
    			ap.applyAppointmentsSetting();
    			ap.applyMatchedSetting();
    			ap.applyMatchedPeriodSetting();
    			ap.applyReminderSetting();
    			ap.applySuggestionSetting();
    			ap.applySuggestionPeriodSetting();
    			ap.setStateChanged(false);
    		}
    	}
    	
    	private void applySound(Object c) {
    		HSoundsPreferencePanel sp = (HSoundsPreferencePanel)c;
    		if (sp != null && sp.isStateChanged()) {
    			sp.applyAudioSettings();
    			sp.setStateChanged(false);
    		}
    	}
    	
    	private void applyCommunity(Object c) {
    		HCommunityPreferencePanel cp = (HCommunityPreferencePanel)c;
    		if (cp != null && cp.isStateChanged()) {
    			// Only the change flag is cleared; this category has no settings to push.
    			cp.setStateChanged(false);
    		}
    	}
    }
    
    /**
     * Opens the dialog on its own with no owner, at 490 by 530 pixels, on the Privacy category.
     */
    public static void main(String[] args) {
        HPreferenceDialog gdlg = new HPreferenceDialog();
        gdlg.init();
        gdlg.setBounds(50, 50, 490, 530);
        gdlg.showPrivacy();
    }
}
