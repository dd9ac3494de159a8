package garmeto.client.widget.panel;

import garmeto.arch.core.FileConstant;
import garmeto.arch.core.JITComponent;
import garmeto.arch.core.PersistentState;
import garmeto.arch.metadata.MetaProfile;
import garmeto.client.SessionManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HButton;
import garmeto.client.widget.HPlainComboBox;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.HTextField;
import garmeto.client.widget.dialog.HPreferenceDialog;
import garmeto.client.widget.dialog.HProfileWizard;
import garmeto.client.widget.panel.wizard.WizardStepOnePartOne;
import garmeto.util.StateChangeListener;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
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
	private JComponent field[];

	/**
	 * The values last loaded or committed
	 */
	private String current[];

	/**
	 * This indicates if the panel has been initialized
	 */
	private boolean isInit;

	/**
	 * True while the editors are being filled from the file
	 */
	private boolean isLoading;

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
			name = getValues()[0];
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
	 * The values shown in the editors
	 */
	private String[] getValues() {
		String value[] = new String[field.length];
		for (int i = 0; i < field.length; i++) {
			Object text;
			if (field[i] instanceof JComboBox) {
				text = ((JComboBox)field[i]).getSelectedItem();
			} else {
				text = ((JTextField)field[i]).getText();
			}
			value[i] = text == null ? "" : text.toString().trim();
		}
		return value;
	}

	/**
	 * Fills the editors with the values
	 */
	private void setValues(String value[]) {
		isLoading = true;
		for (int i = 0; i < field.length; i++) {
			if (field[i] instanceof JComboBox) {
				JComboBox box = (JComboBox)field[i];
				boolean listed = false;
				for (int j = 0; j < box.getItemCount(); j++) {
					listed |= value[i].equals(box.getItemAt(j));
				}
				if (!listed) {
					box.addItem(value[i]);
				}
				box.setSelectedItem(value[i]);
			} else {
				((JTextField)field[i]).setText(value[i]);
			}
		}
		current = value;
		isLoading = false;
	}

	/**
	 * Builds the interface from the persistent file. The panel is queued for 
	 * synchronization when its marker is present.
	 */
	public void init() {
		setOpaque(false);
		setBorder(new EmptyBorder(0, 1, 0, 1));

		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(new EmptyBorder(10, 10, 3, 10));

		EditAction edit = new EditAction();
		field = new JComponent[caption.length];
		for (int i = 0; i < field.length; i++) {
			if (i == 1) {
				field[i] = initComboBox(WizardStepOnePartOne.GENDER, edit);
			} else if (i == 3) {
				field[i] = initComboBox(WizardStepOnePartOne.MARITAL_STATUS, edit);
			} else if (i == 5) {
				field[i] = initComboBox(WizardStepOnePartOne.ZODIAC, edit);
			} else if (i == 13) {
				field[i] = initComboBox(WizardStepOnePartOne.RELATIONSHIP, edit);
			} else {
				HTextField text = new HTextField();
				text.addActionListener(edit);
				text.addFocusListener(edit);
				field[i] = text;
			}
			panel.add(initLine(caption[i], field[i]));
		}
		panel.add(Box.createVerticalGlue());

		add(initButton(), BorderLayout.NORTH);
		add(new HScrollPane(panel), BorderLayout.CENTER);

		setValues(getValues(new MetaProfile(new File(profileState))));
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

	private HPlainComboBox initComboBox(String items[], ActionListener edit) {
		HPlainComboBox box = new HPlainComboBox(items);
		box.addActionListener(edit);
		return box;
	}

	/**
	 * A captioned line holding an editor
	 */
	private JComponent initLine(String text, JComponent component) {
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);

		JLabel title = new JLabel(text);
		title.setOpaque(false);
		title.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		title.setPreferredSize(new Dimension(100, 18));
		title.setVerticalAlignment(SwingConstants.TOP);
		panel.add(title, BorderLayout.WEST);
		panel.add(component, BorderLayout.CENTER);

		return panel;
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
			setValues(getValues(new MetaProfile(new File(profileState))));
		}
		scl.setTrigger(true);
	}

	/**
	 * Reloads the profile after the file has been rewritten (by the profile 
	 * wizard) and tells the display listeners.
	 */
	public void revalidateData() {
		setValues(getValues(new MetaProfile(new File(profileState))));
		revalidate();
		repaint();
		notifyDisplayListeners();
	}

	/**
	 * Saves the profile to the persistent file. Nothing is written before the 
	 * panel has been initialized.
	 * @throws Exception upon an error or exception
	 */
	public void saveState() throws Exception {
		if (!isInit) {
			return;
		}
		String value[] = getValues();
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
		mp.save(new File(profileState));
	}

	/**
	 * Sets the shared preference dialog
	 * @param d the preference dialog
	 */
	public void setPreferenceDialog(HPreferenceDialog d) {
		pref = d;
	}

	/**
	 * Commits an edit when a value is entered or its editor loses the focus, 
	 * if the values have changed.
	 */
	private class EditAction extends FocusAdapter implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			commit();
		}

		public void focusLost(FocusEvent e) {
			commit();
		}

		private void commit() {
			if (isLoading) { return; }

			String value[] = getValues();
			if (!Arrays.equals(value, current)) {
				current = value;
				scl.actionPerformed(null);
				notifyDisplayListeners();
			}
		}

	}

}
