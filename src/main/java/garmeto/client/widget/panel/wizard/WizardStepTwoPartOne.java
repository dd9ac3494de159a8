/*
 * Shows and edits what the user looks for in a prospect, using editable boxes and text fields that
 * start at "Any". When a MetaProspect is given, its values replace those defaults, and its city
 * and state are split out of one "city/state" text. Each getter passes its field's value through
 * any, so empty input reads back as "Any". WizardStepTwoPartTwo also uses any and withAny.
 */
package garmeto.client.widget.panel.wizard;

import garmeto.arch.metadata.MetaProspect;
import garmeto.client.widget.HWhiteComboBox;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This is Panel which shows the prospect User is looking for, like Interested In,
 * Gender, Age, Country, City, State, Height and Weight. Every value is "Any"
 * when it is left unset.
 */
public class WizardStepTwoPartOne extends JPanel {

	private static final long serialVersionUID = -3015889260174582904L;

	/**
	 * Holds "Any" itself, unlike the lists passed through withAny.
	 */
	public static final String AGE[] = { "Any", "18-25", "26-35", "36-45",
			"46-55", "56-65", "66-99" };
	private HWhiteComboBox relationship, gender, age;
	private JTextField country, city, state, height, weight;
	private MetaProspect myProspect;

	public WizardStepTwoPartOne (MetaProspect myProspect) {
		super(new BorderLayout());
		this.myProspect = myProspect;
		init();
	}

	private void init () {
		relationship = WizardFields.initComboBox(withAny(WizardStepOnePartOne.RELATIONSHIP), true);
		gender = WizardFields.initComboBox(withAny(WizardStepOnePartOne.GENDER), true);
		age = WizardFields.initComboBox(AGE, true);
		country = WizardFields.initTextField("Any");
		city = WizardFields.initTextField("Any");
		state = WizardFields.initTextField("Any");
		height = WizardFields.initTextField("Any");
		weight = WizardFields.initTextField("Any");

		WizardFields.initColumns(this, new JComponent[] {
				WizardFields.initInfo("Interested In", relationship),
				WizardFields.initInfo("Gender", gender),
				WizardFields.initInfo("Age", age),
				WizardFields.initInfo("Country", country) }, new JComponent[] {
				WizardFields.initInfo("City", city),
				WizardFields.initInfo("State", state),
				WizardFields.initInfo("Height (cm)", height),
				WizardFields.initInfo("Weight (kg)", weight) });

		if (myProspect != null) {
			// Unlike WizardStepOnePartOne.select, nothing is added to the list here; the boxes are
			// editable, and JComboBox then accepts a value that is not in the list.
			relationship.setSelectedItem(myProspect.getRelationship());
			gender.setSelectedItem(myProspect.getGender());
			age.setSelectedItem(myProspect.getAge());
			country.setText(myProspect.getCountry());
			height.setText(myProspect.getHeight());
			weight.setText(myProspect.getWeight());

			// "city/state", or a single part which is taken as the city
			String cityState = myProspect.getCityState();
			// For example, "Springfield / Ohio" gives city "Springfield" and state "Ohio";
			// "Springfield" alone leaves the state at "Any".
			int index = cityState.indexOf("/");
			if (index >= 0) {
				city.setText(cityState.substring(0, index).trim());
				state.setText(cityState.substring(index + 1).trim());
			} else {
				// Not trimmed here, but getCity trims when it reads the field.
				city.setText(cityState);
			}
		}
	}

	/**
	 * The value as entered, "Any" when empty.
	 */
	public static String any (Object value) {
		// Trims before the test, so input made only of whitespace also becomes "Any"; "  Paris "
		// reads back as "Paris".
		if (value == null || value.toString().trim().length() == 0) {
			return "Any";
		}
		return value.toString().trim();
	}

	/**
	 * The items led by "Any".
	 */
	public static String[] withAny (String items[]) {
		// One slot longer than the input; GENDER's two items become "Any", "Male", "Female". A new
		// array is built and the source list is only read.
		String all[] = new String[items.length + 1];
		all[0] = "Any";
		System.arraycopy(items, 0, all, 1, items.length);
		return all;
	}

	public String getRelationship () {
		return any(relationship.getSelectedItem());
	}

	public String getGender () {
		return any(gender.getSelectedItem());
	}

	public String getAge () {
		return any(age.getSelectedItem());
	}

	public String getCountry () {
		return any(country.getText());
	}

	public String getCity () {
		return any(city.getText());
	}

	public String getState () {
		return any(state.getText());
	}

	public String getProspectHeight () {
		return any(height.getText());
	}

	public String getWeight () {
		return any(weight.getText());
	}
}
