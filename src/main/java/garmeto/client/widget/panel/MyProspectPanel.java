package garmeto.client.widget.panel;

import garmeto.arch.core.FileConstant;
import garmeto.arch.core.JITComponent;
import garmeto.arch.core.PersistentState;
import garmeto.arch.metadata.MetaProspect;
import garmeto.client.SessionManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HPlainComboBox;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.HTextField;
import garmeto.client.widget.dialog.HPreferenceDialog;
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

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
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
			return getIndex(getValues());
		}
		return getIndex(getValues(new MetaProspect(new File(prospectState))));
	}

	private static String getIndex(String value[]) {
		StringBuffer index = new StringBuffer();
		for (int i = 0; i < value.length; i++) {
			if (i > 0) {
				index.append(':');
			}
			index.append(any(value[i]).replace(':', ' '));
		}
		return index.toString();
	}

	/**
	 * The value trimmed, "Any" when unset
	 */
	private static String any(Object value) {
		if (value == null || value.toString().trim().length() == 0) {
			return "Any";
		}
		return value.toString().trim();
	}

	private static String[] getValues(MetaProspect mp) {
		return new String[] { mp.getRelationship(), mp.getGender(), mp.getAge(), 
			mp.getZodiac(), mp.getCountry(), mp.getCityState(), mp.getLanguage(), 
			mp.getEducation(), mp.getOccupation(), mp.getReligion(), mp.getHeight(), 
			mp.getWeight(), mp.getInterest() };
	}

	/**
	 * The values shown in the editors
	 */
	private String[] getValues() {
		String value[] = new String[field.length];
		for (int i = 0; i < field.length; i++) {
			if (field[i] instanceof JComboBox) {
				value[i] = any(((JComboBox)field[i]).getSelectedItem());
			} else {
				value[i] = any(((JTextField)field[i]).getText());
			}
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
			if (i == 0) {
				field[i] = initComboBox(WizardStepOnePartOne.RELATIONSHIP, edit);
			} else if (i == 1) {
				field[i] = initComboBox(WizardStepOnePartOne.GENDER, edit);
			} else if (i == 3) {
				field[i] = initComboBox(WizardStepOnePartOne.ZODIAC, edit);
			} else {
				HTextField text = new HTextField();
				text.addActionListener(edit);
				text.addFocusListener(edit);
				field[i] = text;
			}
			panel.add(initLine(caption[i], field[i]));
		}
		panel.add(Box.createVerticalGlue());
		add(new HScrollPane(panel), BorderLayout.CENTER);

		setValues(getValues(new MetaProspect(new File(prospectState))));
		isInit = true;

		if (new File(stateFile).exists()) {
			SessionManager.addPersistentState(this);
		}
	}

	private HPlainComboBox initComboBox(String items[], ActionListener edit) {
		HPlainComboBox box = new HPlainComboBox();
		box.addItem("Any");
		for (int i = 0; i < items.length; i++) {
			box.addItem(items[i]);
		}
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
	 * Restores the editors from the persistent file and arms the state change 
	 * listener
	 * @throws Exception upon an error or exception
	 */
	public void restoreState() throws Exception {
		if (isInit) {
			setValues(getValues(new MetaProspect(new File(prospectState))));
		}
		scl.setTrigger(true);
	}

	/**
	 * Reloads the prospect after the file has been rewritten (by the profile 
	 * wizard) and tells the state change listeners.
	 */
	public void revalidateData() {
		setValues(getValues(new MetaProspect(new File(prospectState))));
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
		String value[] = getValues();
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
			}
		}

	}

}
