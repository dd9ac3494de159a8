package garmeto.client.widget.panel.wizard;

import garmeto.arch.metadata.MetaProspect;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HWhiteComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * This is Panel which shows more of the prospect User is looking for, like
 * Zodiac, Religion, Language, Education and Interest. Every value is "Any"
 * when it is left unset.
 */
public class WizardStepTwoPartTwo extends JPanel {

	private static final long serialVersionUID = 5386290315563817025L;
	private HWhiteComboBox zodiac, religion, language, education;
	private JTextField interest;
	private EmptyBorder em;
	private MetaProspect myProspect;

	public WizardStepTwoPartTwo (MetaProspect myProspect) {
		super(new BorderLayout());
		this.myProspect = myProspect;
		init();
	}

	private void init () {
		em = new EmptyBorder(4, 0, 0, 4);

		String zodiacs[] = new String[WizardStepOnePartOne.ZODIAC.length + 1];
		zodiacs[0] = "Any";
		System.arraycopy(WizardStepOnePartOne.ZODIAC, 0, zodiacs, 1,
				WizardStepOnePartOne.ZODIAC.length);
		zodiac = initComboBox(zodiacs);
		String religions[] = { "Any", "Adventist", "Agnostic", "Animism", "Atheist",
				"Baptist", "Buddhist", "Caodaism", "Catholic", "Christian",
				"Hindu", "Iskcon", "Jainism", "Jewish", "Methodist", "Mormon",
				"Muslim", "None", "Orthodox", "Pentecostal", "Protestant",
				"Quaker", "Scientology", "Shinto", "Sikhism", "Spiritual",
				"Taoism", "Wiccan" };
		religion = initComboBox(religions);
		String languages[] = { "Any", "Arabic", "Cantonese", "English",
				"French", "German", "Hindi", "Japanese", "Malay", "Mandarin",
				"Portuguese", "Russian", "Spanish", "Tamil" };
		language = initComboBox(languages);
		String educations[] = { "Any", "Primary level", "Secondary level",
				"High School", "Tertiary level", "Technical Training",
				"Diploma", "College", "Bachelors Degree", "Bachelors Honors",
				"Masters Degree", "Doctoral Degree/Ph.D" };
		education = initComboBox(educations);
		interest = new JTextField("Any");
		interest.setBorder(new CompoundBorder(new LineBorder(Color.black, 1),
				new EmptyBorder(1, 1, 1, 1)));
		interest.setPreferredSize(DefaultTheme.COMBOBOX_DIMENSION);

		JPanel customPanel = new JPanel(new GridLayout(0, 1));
		customPanel.setOpaque(false);
		customPanel.add(initInfo("Zodiac", zodiac));
		customPanel.add(initInfo("Religion", religion));
		customPanel.add(initInfo("Interest", interest));

		JPanel customPanel1 = new JPanel(new GridLayout(0, 1));
		customPanel1.setOpaque(false);
		customPanel1.add(initInfo("Language", language));
		customPanel1.add(initInfo("Education", education));

		JPanel gridLayoutPanel = new JPanel(new GridLayout(1, 2, 10, 10));
		gridLayoutPanel.setOpaque(false);
		gridLayoutPanel.add(customPanel);
		gridLayoutPanel.add(customPanel1);
		add(gridLayoutPanel, BorderLayout.CENTER);
		setOpaque(false);
		setBorder(new EmptyBorder(15, 0, 20, 0));

		if (myProspect != null) {
			zodiac.setSelectedItem(myProspect.getZodiac());
			religion.setSelectedItem(myProspect.getReligion());
			language.setSelectedItem(myProspect.getLanguage());
			education.setSelectedItem(myProspect.getEducation());
			interest.setText(myProspect.getInterest());
		}
	}

	private HWhiteComboBox initComboBox (String items[]) {
		HWhiteComboBox box = new HWhiteComboBox(items);
		box.setEditable(true);
		box.setPreferredSize(DefaultTheme.COMBOBOX_DIMENSION);
		return box;
	}

	/**
	 * A labelled information field of the prospect.
	 * 
	 * @return Component object to populate.
	 */
	private JComponent initInfo (String caption, JComponent field) {
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		JLabel jl = new JLabel(caption);
		jl.setForeground(DefaultTheme.ORANGE_THEME);
		jl.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		jl.setHorizontalAlignment(JLabel.LEFT);
		p.add(jl, BorderLayout.NORTH);
		p.add(field, BorderLayout.SOUTH);
		p.setBorder(em);
		return p;
	}

	/**
	 * The value as entered, "Any" when empty.
	 */
	private static String any (Object value) {
		if (value == null || value.toString().trim().length() == 0) {
			return "Any";
		}
		return value.toString().trim();
	}

	private static String any (JComboBox box) {
		return any(box.getSelectedItem());
	}

	public String getZodiac () {
		return any(zodiac);
	}

	public String getReligion () {
		return any(religion);
	}

	public String getInterest () {
		return any(interest.getText());
	}

	public String getLanguage () {
		return any(language);
	}

	public String getEducation () {
		return any(education);
	}
}
