package garmeto.client.widget.panel;

import garmeto.arch.core.FileConstant;
import garmeto.arch.core.JITComponent;
import garmeto.arch.core.PersistentState;
import garmeto.arch.metadata.MetaProspect;
import garmeto.client.SessionManager;
import garmeto.client.widget.dialog.HPreferenceDialog;
import garmeto.client.widget.panel.wizard.WizardStepOnePartOne;
import garmeto.client.widget.panel.wizard.WizardStepTwoPartOne;
import garmeto.util.StateChangeListener;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Panel containing the prospect, the profile the user is looking for. Each
 * value is edited in place; an edit is queued for synchronization and the
 * state change listeners are told, so the matched profiles are reloaded.
 * An unset value is "Any".
 * @see MetaProspect
 * @see HQuickSearchPanel
 */
public class MyProspectPanel extends JPanel implements PersistentState, JITComponent {

	/**
	 * Default serial id
	 */
	private static final long serialVersionUID = -2930775046378217620L;

	/**
	 * Persistent filename storing the prospect
	 */
	private static final String prospectState = 
		FileConstant.STATE_DIR + File.separator + "myalert.xml";

	/**
	 * Synchronization marker of the prospect
	 */
	private static final String stateFile = FileConstant.SYN_THEME_DIR + "myalert.xml";

	/**
	 * Captions of the prospect values, in the MetaProspect order
	 */
	private final String caption[] = { "Interested In:", "Gender:", "Age:", 
		"Zodiac Sign:", "Country:", "City/State:", "Language:", "Education:", 
		"Occupation:", "Religion:", "Height (cm):", "Weight (kg):", "Interest:" };

	/**
	 * Editors of the prospect values, in the MetaProspect order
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
	 * Shared preference dialog
	 */
	private HPreferenceDialog pref;

	/**
	 * Constructor to build the prospect panel
	 */
	public MyProspectPanel() {
		super(new BorderLayout());
		scl = new StateChangeListener(this, false);
	}

	/**
	 * Adds a listener told after each committed edit of the prospect
	 * @param l the listener
	 */
	public void addStateChangeListener(ActionListener l) {
		scl.addActionListener(l);
	}

	/**
	 * Persistent filename storing information of the panel
	 * @return string path and filename
	 */
	public String getPersistentFile() {
		return prospectState;
	}

	/**
	 * Returns the quick search request: the prospect values in the MetaProspect 
	 * order (relationship, gender, age, zodiac, country, cityState, language, 
	 * education, occupation, religion, height, weight, interest) joined with ":".
	 * A value is trimmed, "Any" when unset, and a ":" inside it becomes a space.
	 * The values are read from the file when the panel is not initialized.
	 * @return the quick search index
	 */
	public String getQuickSearchIndex() {
		if (isInit) {
			return getIndex(editors.getValues());
		}
		return getIndex(getValues(new MetaProspect(new File(prospectState))));
	}

	private static String getIndex(String value[]) {
		StringBuffer index = new StringBuffer();
		for (int i = 0; i < value.length; i++) {
			if (i > 0) {
				index.append(':');
			}
			index.append(WizardStepTwoPartOne.any(value[i]).replace(':', ' '));
		}
		return index.toString();
	}

	private static String[] getValues(MetaProspect mp) {
		return new String[] { mp.getRelationship(), mp.getGender(), mp.getAge(), 
			mp.getZodiac(), mp.getCountry(), mp.getCityState(), mp.getLanguage(), 
			mp.getEducation(), mp.getOccupation(), mp.getReligion(), mp.getHeight(), 
			mp.getWeight(), mp.getInterest() };
	}

	/**
	 * Builds the interface from the persistent file. The panel is queued for 
	 * synchronization when its marker is present.
	 */
	public void init() {
		setOpaque(false);
		setBorder(new EmptyBorder(0, 1, 0, 1));

		String choice[][] = new String[caption.length][];
		choice[0] = WizardStepTwoPartOne.withAny(WizardStepOnePartOne.RELATIONSHIP);
		choice[1] = WizardStepTwoPartOne.withAny(WizardStepOnePartOne.GENDER);
		choice[3] = WizardStepTwoPartOne.withAny(WizardStepOnePartOne.ZODIAC);
		editors = new ValueEditors() {
			String getValue(Object text) {
				return WizardStepTwoPartOne.any(text);
			}

			void edited() {
				scl.actionPerformed(null);
			}
		};
		add(editors.init(caption, choice), BorderLayout.CENTER);

		editors.setValues(getValues(new MetaProspect(new File(prospectState))));
		isInit = true;

		if (new File(stateFile).exists()) {
			SessionManager.addPersistentState(this);
		}
	}

	/**
	 * Checks if the panel has been initialized
	 * @return true if initialized. false otherwise
	 */
	public boolean isInit() {
		return isInit;
	}

	/**
	 * Restores the editors from the persistent file and arms the state change 
	 * listener
	 * @throws Exception upon an error or exception
	 */
	public void restoreState() throws Exception {
		if (isInit) {
			editors.setValues(getValues(new MetaProspect(new File(prospectState))));
		}
		scl.setTrigger(true);
	}

	/**
	 * Reloads the prospect after the file has been rewritten (by the profile 
	 * wizard) and tells the state change listeners.
	 */
	public void revalidateData() {
		editors.setValues(getValues(new MetaProspect(new File(prospectState))));
		revalidate();
		repaint();
		scl.setTrigger(true);
		scl.actionPerformed(null);
	}

	/**
	 * Saves the prospect, with its quick search index, to the persistent file. 
	 * Nothing is written before the panel has been initialized.
	 * @throws Exception upon an error or exception
	 */
	public void saveState() throws Exception {
		if (!isInit) {
			return;
		}
		String value[] = editors.getValues();
		MetaProspect mp = new MetaProspect();
		mp.setRelationship(value[0]);
		mp.setGender(value[1]);
		mp.setAge(value[2]);
		mp.setZodiac(value[3]);
		mp.setCountry(value[4]);
		mp.setCityState(value[5]);
		mp.setLanguage(value[6]);
		mp.setEducation(value[7]);
		mp.setOccupation(value[8]);
		mp.setReligion(value[9]);
		mp.setHeight(value[10]);
		mp.setWeight(value[11]);
		mp.setInterest(value[12]);
		mp.setIndex(getIndex(value));
		mp.save(new File(prospectState));
	}

	/**
	 * Sets the shared preference dialog
	 * @param d the preference dialog
	 */
	public void setPreferenceDialog(HPreferenceDialog d) {
		pref = d;
	}

}
