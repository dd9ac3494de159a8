package garmeto.client.widget.panel;

import garmeto.arch.core.FileConstant;
import garmeto.arch.core.JITComponent;
import garmeto.arch.core.PersistentState;
import garmeto.arch.metadata.MetaProfile;
import garmeto.client.SessionManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HButton;
import garmeto.client.widget.dialog.HPreferenceDialog;
import garmeto.client.widget.dialog.HProfileWizard;
import garmeto.client.widget.panel.wizard.WizardStepOnePartOne;
import garmeto.util.StateChangeListener;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Panel containing the user's own profile, the editable counterpart of 
 * BrowseProfilePanel. Each value is edited in place; an edit is queued for 
 * synchronization and the display listeners are told.
 * @see MetaProfile
 * @see BrowseProfilePanel
 */
public class MyProfilePanel extends JPanel implements PersistentState, JITComponent {

	/**
	 * Default serial id
	 */
	private static final long serialVersionUID = 4420896405335276211L;

	/**
	 * Persistent filename storing the profile
	 */
	private static final String profileState = 
		FileConstant.STATE_DIR + File.separator + "myprofile.xml";

	/**
	 * Synchronization marker of the profile
	 */
	private static final String stateFile = FileConstant.SYN_THEME_DIR + "myprofile.xml";

	/**
	 * Captions of the profile values, in the MetaProfile order
	 */
	private final String caption[] = { "Display Name:", "Gender:", "Age:", 
		"Marital Status:", "Birth Date:", "Zodiac Sign:", "Ethnicity:", "Country:", 
		"City/State:", "Religion:", "Language:", "Education:", "Occupation:", 
		"Interested In:", "Height (cm):", "Weight (kg):", "Interest:", "About Me:", 
		"Homepage/Blog:" };

	/**
	 * Editors of the profile values, in the MetaProfile order
	 */
	private ValueEditors editors;

	/**
	 * This indicates if the panel has been initialized
	 */
	private boolean isInit;

	/**
	 * State change container log
	 */
	private StateChangeListener scl;

	/**
	 * Listeners told when the display name changes
	 */
	private Vector<ChangeListener> display;

	/**
	 * Shared preference dialog
	 */
	private HPreferenceDialog pref;

	/**
	 * Constructor to build the profile panel
	 */
	public MyProfilePanel() {
		super(new BorderLayout());
		scl = new StateChangeListener(this, false);
		display = new Vector<ChangeListener>();
	}

	/**
	 * Adds a listener told when the display name or picture changes
	 * @param l the listener
	 */
	public void addDisplayListener(ChangeListener l) {
		synchronized(display) {
			display.add(l);
		}
	}

	/**
	 * Shows the privacy preferences
	 */
	public void displayPreferences() {
		if (pref == null) { return; }

		if (!pref.isInit()) {
			pref.init();
		}
		pref.showPrivacy();
	}

	/**
	 * Returns the display name
	 * @return the display name, null if unknown
	 */
	public String getDisplayName() {
		String name;
		if (isInit) {
			name = editors.getValues()[0];
		} else {
			name = new MetaProfile(new File(profileState)).getDisplayName();
		}

		if (name.length() == 0 || "Unknown".compareTo(name) == 0) {
			return null;
		}
		return name;
	}

	/**
	 * Persistent filename storing information of the panel
	 * @return string path and filename
	 */
	public String getPersistentFile() {
		return profileState;
	}

	private static String[] getValues(MetaProfile mp) {
		String value[] = { mp.getDisplayName(), mp.getGender(), mp.getAge(), 
			mp.getMaritalStatus(), mp.getBirthDate(), mp.getZodiac(), mp.getEthnicity(), 
			mp.getCountry(), mp.getCityState(), mp.getReligion(), mp.getLanguage(), 
			mp.getEducation(), mp.getOccupation(), mp.getRelationship(), mp.getHeight(), 
			mp.getWeight(), mp.getInterest(), mp.getAbout(), mp.getURL() };

		if ("Unknown".compareTo(value[8]) == 0) {
			value[8] = "My City/My State";
		}
		return value;
	}

	/**
	 * Builds the interface from the persistent file. The panel is queued for 
	 * synchronization when its marker is present.
	 */
	public void init() {
		setOpaque(false);
		setBorder(new EmptyBorder(0, 1, 0, 1));

		String choice[][] = new String[caption.length][];
		choice[1] = WizardStepOnePartOne.GENDER;
		choice[3] = WizardStepOnePartOne.MARITAL_STATUS;
		choice[5] = WizardStepOnePartOne.ZODIAC;
		choice[13] = WizardStepOnePartOne.RELATIONSHIP;
		editors = new ValueEditors() {
			void edited() {
				scl.actionPerformed(null);
				notifyDisplayListeners();
			}
		};
		JComponent lines = editors.init(caption, choice);

		add(initButton(), BorderLayout.NORTH);
		add(lines, BorderLayout.CENTER);

		editors.setValues(getValues(new MetaProfile(new File(profileState))));
		isInit = true;

		if (new File(stateFile).exists()) {
			SessionManager.addPersistentState(this);
		}
	}

	/**
	 * Initializes the button starting the profile wizard
	 * @return HButton initialized profile wizard button
	 */
	private HButton initButton() {
		HButton btn = new HButton();
		btn.setNormalSkin(FileConstant.MAIN_DIR + "main_btnbar_left.png",
			FileConstant.MAIN_DIR + "main_btnbar_center.png",
			FileConstant.MAIN_DIR + "main_btnbar_right.png");
		btn.setSelectedSkin(FileConstant.MAIN_DIR + "main_btnbar_left_sel.png",
			FileConstant.MAIN_DIR + "main_btnbar_center_sel.png",
			FileConstant.MAIN_DIR + "main_btnbar_right_sel.png");

		JLabel text = new JLabel("Update Profile...");
		text.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		text.setHorizontalAlignment(JLabel.LEFT);
		btn.addTopLayer(text);

		btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				HProfileWizard.showWizard();
			}
		});
		return btn;
	}

	/**
	 * Checks if the panel has been initialized
	 * @return true if initialized. false otherwise
	 */
	public boolean isInit() {
		return isInit;
	}

	/**
	 * Tells the display listeners
	 */
	public void notifyDisplayListeners() {
		Object l[];
		synchronized(display) {
			l = display.toArray();
		}

		for (int i = 0; i < l.length; i++) {
			((ChangeListener)l[i]).stateChanged(new ChangeEvent(this));
		}
	}

	/**
	 * Restores the editors from the persistent file and arms the state change 
	 * listener
	 * @throws Exception upon an error or exception
	 */
	public void restoreState() throws Exception {
		if (isInit) {
			editors.setValues(getValues(new MetaProfile(new File(profileState))));
		}
		scl.setTrigger(true);
	}

	/**
	 * Reloads the profile after the file has been rewritten (by the profile 
	 * wizard) and tells the display listeners.
	 */
	public void revalidateData() {
		editors.setValues(getValues(new MetaProfile(new File(profileState))));
		revalidate();
		repaint();
		notifyDisplayListeners();
	}

	/**
	 * Saves the profile to the persistent file, and has the suggestions follow 
	 * an edited one. Nothing is written before the panel has been initialized.
	 * @throws Exception upon an error or exception
	 */
	public void saveState() throws Exception {
		if (!isInit) {
			return;
		}
		String value[] = editors.getValues();
		MetaProfile mp = new MetaProfile();
		mp.setDisplayName(value[0]);
		mp.setGender(value[1]);
		mp.setAge(value[2]);
		mp.setMaritalStatus(value[3]);
		mp.setBirthDate(value[4]);
		mp.setZodiac(value[5]);
		mp.setEthnicity(value[6]);
		mp.setCountry(value[7]);
		mp.setCityState(value[8]);
		mp.setReligion(value[9]);
		mp.setLanguage(value[10]);
		mp.setEducation(value[11]);
		mp.setOccupation(value[12]);
		mp.setRelationship(value[13]);
		mp.setHeight(value[14]);
		mp.setWeight(value[15]);
		mp.setInterest(value[16]);
		mp.setAbout(value[17]);
		mp.setURL(value[18]);
		File file = new File(profileState);
		// the first save of a new home writes the blank profile, before the suggestions start
		boolean isEdited = file.exists();
		mp.save(file);

		if (isEdited) {
			HSuggestionPanel.resuggest();
		}
	}

	/**
	 * Sets the shared preference dialog
	 * @param d the preference dialog
	 */
	public void setPreferenceDialog(HPreferenceDialog d) {
		pref = d;
	}

}
