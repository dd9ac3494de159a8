/*
 * Shows and edits further prospect preferences in the same two-column layout, with three fields on
 * the left and two on the right. Each field starts at "Any": the lists lead with it, zodiac
 * through withAny, and the text field starts with it. A given MetaProspect overwrites these
 * starting values. Every getter returns its value through WizardStepTwoPartOne.any, so an empty
 * field reads "Any".
 */
package garmeto.client.widget.panel.wizard;

import garmeto.arch.metadata.MetaProspect;
import garmeto.client.widget.HWhiteComboBox;

import java.awt.BorderLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * This is Panel which shows more of the prospect User is looking for, like
 * Zodiac, Religion, Language, Education and Interest. Every value is "Any"
 * when it is left unset.
 */
public class WizardStepTwoPartTwo extends JPanel {

	private static final long serialVersionUID = 5386290315563817025L;

	/**
	 * Public and already led by "Any", so it can be given to a box without withAny.
	 */
	public static final String LANGUAGE[] = { "Any", "Arabic", "Cantonese",
			"English", "French", "German", "Hindi", "Japanese", "Malay",
			"Mandarin", "Portuguese", "Russian", "Spanish", "Tamil" };
	private HWhiteComboBox zodiac, religion, language, education;
	private JTextField interest;
	private MetaProspect myProspect;

	public WizardStepTwoPartTwo (MetaProspect myProspect) {
		super(new BorderLayout());
		this.myProspect = myProspect;
		init();
	}

	private void init () {
		// Reuses the profile step's zodiac names, led by "Any", so both steps offer the same
		// spellings.
		zodiac = WizardFields.initComboBox(
				WizardStepTwoPartOne.withAny(WizardStepOnePartOne.ZODIAC), true);
		String religions[] = { "Any", "Adventist", "Agnostic", "Animism", "Atheist",
				"Baptist", "Buddhist", "Caodaism", "Catholic", "Christian",
				"Hindu", "Iskcon", "Jainism", "Jewish", "Methodist", "Mormon",
				"Muslim", "None", "Orthodox", "Pentecostal", "Protestant",
				"Quaker", "Scientology", "Shinto", "Sikhism", "Spiritual",
				"Taoism", "Wiccan" };
		religion = WizardFields.initComboBox(religions, true);
		language = WizardFields.initComboBox(LANGUAGE, true);
		String educations[] = { "Any", "Primary level", "Secondary level",
				"High School", "Tertiary level", "Technical Training",
				"Diploma", "College", "Bachelors Degree", "Bachelors Honors",
				"Masters Degree", "Doctoral Degree/Ph.D" };
		education = WizardFields.initComboBox(educations, true);
		interest = WizardFields.initTextField("Any");

		// Three entries against two: both columns get the same height and each splits it evenly,
		// so the rows on the right come out taller.
		WizardFields.initColumns(this, new JComponent[] {
				WizardFields.initInfo("Zodiac", zodiac),
				WizardFields.initInfo("Religion", religion),
				WizardFields.initInfo("Interest", interest) }, new JComponent[] {
				WizardFields.initInfo("Language", language),
				WizardFields.initInfo("Education", education) });

		if (myProspect != null) {
			// No item is added for values outside the lists; the editable boxes take them as typed
			// values, and a null clears the selection, which the getters then read as "Any".
			zodiac.setSelectedItem(myProspect.getZodiac());
			religion.setSelectedItem(myProspect.getReligion());
			language.setSelectedItem(myProspect.getLanguage());
			education.setSelectedItem(myProspect.getEducation());
			// A null interest empties the field, and getInterest then reports it as "Any".
			interest.setText(myProspect.getInterest());
		}
	}

	public String getZodiac () {
		return WizardStepTwoPartOne.any(zodiac.getSelectedItem());
	}

	public String getReligion () {
		return WizardStepTwoPartOne.any(religion.getSelectedItem());
	}

	public String getInterest () {
		// The text field goes through the same any as the boxes, so it is trimmed the same way.
		return WizardStepTwoPartOne.any(interest.getText());
	}

	public String getLanguage () {
		return WizardStepTwoPartOne.any(language.getSelectedItem());
	}

	public String getEducation () {
		return WizardStepTwoPartOne.any(education.getSelectedItem());
	}
}
