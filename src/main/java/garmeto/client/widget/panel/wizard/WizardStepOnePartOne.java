/*
 * Shows and edits the user's own profile particulars in a two-column step, fills them from a
 * MetaProfile when one is given, and reads them back through getters as trimmed strings. The
 * constructor builds every field before it fills any, because select and setText act on the boxes
 * that init and initBirthDate create. Profile values that are null or "Unknown" become empty, and
 * a value missing from a fixed list is added to that box so it still shows. The birth date is
 * three boxes joined as "day month year", and getAge derives the age from them as of today.
 */
package garmeto.client.widget.panel.wizard;

import garmeto.arch.metadata.MetaProfile;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HDatePicker;
import garmeto.client.widget.HWhiteComboBox;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Calendar;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This is Panel which shows the particulars of User, like Display Name, Gender,
 * Birth Date, Marital Status, Zodiac, Ethnicity, Country and Interested In.
 * The age is worked out from the birth date.
 */
public class WizardStepOnePartOne extends JPanel {

	private static final long serialVersionUID = 2771034118540396151L;

	/**
	 * GENDER, RELATIONSHIP and ZODIAC are reused by the prospect steps, which put "Any" in front
	 * of them.
	 */
	public static final String GENDER[] = { "Male", "Female" };
	public static final String MARITAL_STATUS[] = { "Single", "Divorced",
			"Separated", "Widowed", "Married" };
	public static final String ZODIAC[] = { "Aries", "Taurus", "Gemini",
			"Cancer", "Leo", "Virgo", "Libra", "Scorpio", "Sagittarius",
			"Capricorn", "Aquarius", "Pisces" };
	public static final String RELATIONSHIP[] = { "Friendship", "Dating",
			"Long-term Relationship", "Marriage", "Activity Partner", "Pen Pal" };

	private JTextField displayName, country;
	private HWhiteComboBox gender, maritalStatus, zodiac, ethnicity, relationship;
	private HWhiteComboBox day, month, year;
	private MetaProfile myProfile;

	public WizardStepOnePartOne (MetaProfile myProfile) {
		super(new BorderLayout());
		this.myProfile = myProfile;
		init();
	}

	private void init () {
		displayName = WizardFields.initTextField("");
		country = WizardFields.initTextField("");
		gender = WizardFields.initComboBox(GENDER, false);
		maritalStatus = WizardFields.initComboBox(MARITAL_STATUS, false);
		zodiac = WizardFields.initComboBox(ZODIAC, false);
		// Editable, so the user can type an interest that is not listed; the ethnicity box below
		// works the same way.
		relationship = WizardFields.initComboBox(RELATIONSHIP, true);
		String ethnicities[] = { "Asian", "Black", "Caucasian",
				"Hispanic/Latino", "Indian", "Middle Eastern", "Mixed",
				"Native American", "Pacific Islander", "Other" };
		ethnicity = WizardFields.initComboBox(ethnicities, true);

		// initBirthDate is called while these arrays are built, so day, month and year already
		// exist when the profile values are selected below.
		WizardFields.initColumns(this, new JComponent[] {
				WizardFields.initInfo("Display Name", displayName),
				WizardFields.initInfo("Gender", gender),
				WizardFields.initInfo("Birth Date", initBirthDate()),
				WizardFields.initInfo("Country", country) }, new JComponent[] {
				WizardFields.initInfo("Marital Status", maritalStatus),
				WizardFields.initInfo("Zodiac", zodiac),
				WizardFields.initInfo("Ethnicity", ethnicity),
				WizardFields.initInfo("Interested In", relationship) });

		if (myProfile != null) {
			displayName.setText(known(myProfile.getDisplayName()));
			country.setText(known(myProfile.getCountry()));
			select(gender, myProfile.getGender());
			select(maritalStatus, myProfile.getMaritalStatus());
			select(zodiac, myProfile.getZodiac());
			select(ethnicity, myProfile.getEthnicity());
			select(relationship, myProfile.getRelationship());

			// birth date is kept as "day month year", e.g. "7 March 1980"
			String date[] = known(myProfile.getBirthDate()).split(" ");
			// Only a three-part date with a numeric day and year is applied; anything else leaves
			// the defaults of day "1", the first month and the year thisYear - 25.
			if (date.length == 3 && date[0].matches("\\d+") && date[2].matches("\\d+")) {
				// select adds a value the box does not list, for example a year outside the 83
				// listed years, so it still shows.
				select(day, date[0]);
				select(month, date[1]);
				select(year, date[2]);
			}
		}
	}

	/**
	 * Birth date as day, month and year boxes.
	 * 
	 * @return Component object to populate.
	 */
	private JComponent initBirthDate () {
		String days[] = new String[31];
		for (int i = 0; i < days.length; i++) {
			days[i] = "" + (i + 1);
		}
		int thisYear = Calendar.getInstance().get(Calendar.YEAR);
		// 83 years, from thisYear - 18 at i = 0 down to thisYear - 100 at i = 82, newest first.
		String years[] = new String[83];
		for (int i = 0; i < years.length; i++) {
			years[i] = "" + (thisYear - 18 - i);
		}
		day = new HWhiteComboBox(days);
		month = new HWhiteComboBox(HDatePicker.MONTH);
		year = new HWhiteComboBox(years);
		// Preselects the year 25 years ago, which the list holds at index 7 (thisYear - 18 - 7).
		year.setSelectedItem("" + (thisYear - 25));

		JPanel p = new JPanel(new GridLayout(1, 3, 2, 0));
		p.setOpaque(false);
		p.add(day);
		p.add(month);
		p.add(year);
		// The three boxes together take the width of one single field, so the birth date lines up
		// with the other fields.
		p.setPreferredSize(DefaultTheme.COMBOBOX_DIMENSION);
		return p;
	}

	/**
	 * Selects the value, adding it first when the box does not list it.
	 */
	private static void select (JComboBox box, String value) {
		value = known(value);
		if (value.length() == 0) {
			return;
		}
		boolean listed = false;
		// Compares with equals, so a value that differs only in case or spacing is added as a new
		// item.
		for (int i = 0; i < box.getItemCount(); i++) {
			if (value.equals(box.getItemAt(i))) {
				listed = true;
			}
		}
		if (!listed) {
			box.addItem(value);
		}
		// JComboBox ignores setSelectedItem on a non-editable box when the item is not in its
		// list; adding the value first makes the selection take effect.
		box.setSelectedItem(value);
	}

	/**
	 * A missing profile value reads "Unknown"; it is shown as empty.
	 */
	private static String known (String value) {
		if (value == null || "Unknown".equals(value)) {
			return "";
		}
		return value;
	}

	private static String text (JComboBox box) {
		Object item = box.getSelectedItem();
		// Empty when nothing is selected; text typed into an editable box comes back trimmed.
		return item == null ? "" : item.toString().trim();
	}

	public String getDisplayName () {
		return displayName.getText().trim();
	}

	/**
	 * Age in whole years on today's date, from the birth date.
	 */
	public String getAge () {
		Calendar now = Calendar.getInstance();
		// Counts calendar years, then takes one off below if this year's birthday is still ahead.
		// For example, born on day 10 of month index 5, on day 3 of month index 5 the months match
		// and 3 < 10, so the result drops by one. getSelectedIndex is compared with
		// Calendar.MONTH, which counts from 0, so the order of the month list matters.
		int age = now.get(Calendar.YEAR) - Integer.parseInt(text(year));
		int m = month.getSelectedIndex();
		int d = Integer.parseInt(text(day));
		if (now.get(Calendar.MONTH) < m
				|| (now.get(Calendar.MONTH) == m && now.get(Calendar.DAY_OF_MONTH) < d)) {
			age--;
		}
		return "" + age;
	}

	public String getBirthDate () {
		// Uses the same "day month year" form that init splits, so a saved value reads back into
		// the boxes.
		return text(day) + " " + text(month) + " " + text(year);
	}

	public String getEthnicity () {
		return text(ethnicity);
	}

	public String getGender () {
		return text(gender);
	}

	public String getMaritalStatus () {
		return text(maritalStatus);
	}

	public String getZodiac () {
		return text(zodiac);
	}

	public String getCountry () {
		return country.getText().trim();
	}

	public String getRelationship () {
		return text(relationship);
	}
}
