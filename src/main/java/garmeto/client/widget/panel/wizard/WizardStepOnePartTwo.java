/*
 * Builds a wizard panel of personal details in two side-by-side columns of four rows each. City,
 * state, occupation, height and weight are text fields, and language, religion and education are
 * editable combo boxes. When a profile is given it pre-fills every field, and city and state are
 * both split out of one combined city/state string. The language box starts with a short list, and
 * a popup listener appends the rest the first time the list opens. The getters return the current
 * text or selected item at call time.
 */
package garmeto.client.widget.panel.wizard;

import garmeto.arch.metadata.MetaProfile;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HWhiteComboBox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * This is Panel which shows some information about User, like City, State,
 * Language, Occupation, Religion, Education, Height and Weight
 */
public class WizardStepOnePartTwo extends JPanel {

	private static final long serialVersionUID = 8439696349827993263L;
	private JTextField city, state;
	private EmptyBorder em;
	private HWhiteComboBox language;
	private JTextField occupation;
	private HWhiteComboBox religion, education;
	private JTextField height, weight;
	private MetaProfile myProfile;
	/**
	 * One compound border, a 1-pixel black line with 1 pixel of inner padding, is shared by every
	 * text field.
	 */
	private CompoundBorder cmb;

	public WizardStepOnePartTwo (MetaProfile myProfile) {
		super(new BorderLayout());
		this.myProfile = myProfile;
		init();
	}

	private void init () {
		// Both borders are created first because every builder below reads cmb or em.
		cmb = new CompoundBorder(new LineBorder(Color.black, 1),
				new EmptyBorder(1, 1, 1, 1));
		em = new EmptyBorder(4, 0, 0, 4);
		// The left column holds city, state, language and weight; the right column (customPanel1)
		// holds occupation, religion, education and height. Each is a single-column grid, so its
		// four rows get equal height.
		JPanel customPanel = new JPanel(new GridLayout(0, 1));
		customPanel.setOpaque(false);
		customPanel.add(initCityInfo());
		customPanel.add(initStateInfo());
		customPanel.add(initLanguageInfo());
		customPanel.add(initWeightInfo());

		JPanel customPanel1 = new JPanel(new GridLayout(0, 1));
		customPanel1.setOpaque(false);
		customPanel1.add(initOccupationInfo());
		customPanel1.add(initReligionInfo());
		customPanel1.add(initEducationInfo());
		customPanel1.add(initHeightInfo());

		// One row and two columns with a 10-pixel gap gives both columns equal width.
		JPanel gridLayoutPanel = new JPanel(new GridLayout(1, 2, 10, 10));
		gridLayoutPanel.setOpaque(false);
		gridLayoutPanel.add(customPanel);
		gridLayoutPanel.add(customPanel1);
		add(gridLayoutPanel, BorderLayout.CENTER);
		setOpaque(false);
		setBorder(new EmptyBorder(15, 0, 20, 0));
	}

	/**
	 * City location information of user.
	 * 
	 * @return Component object to populate.
	 */
	  private JComponent initCityInfo () {
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		JLabel jl = new JLabel("City");
		jl.setForeground(DefaultTheme.ORANGE_THEME);
		jl.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		jl.setHorizontalAlignment(JLabel.LEFT);
		p.add(jl, BorderLayout.NORTH);
		city = new JTextField();
		city.setBorder(cmb);
		city.setPreferredSize(DefaultTheme.COMBOBOX_DIMENSION);
		p.add(city, BorderLayout.SOUTH);
		p.setBorder(em);
		// The city is the text before the first slash, trimmed. For example, "Paris /
		// Ile-de-France" has the slash at index 6, so substring(0, 6).trim() gives "Paris". With
		// no slash (index -1) or a slash at index 0, the whole string is used.
		if (myProfile != null) {
			String cityState = myProfile.getCityState();
			int index = cityState.indexOf("/");
			if (index > 0) {
				cityState = cityState.substring(0, index).trim();
			}
			city.setText(cityState);
		}
		return p;
	}
	  
	/**
	 * State location information of user.
	 * 
	 * @return Component object to populate.
	 */
	private JComponent initStateInfo () {
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		JLabel jl = new JLabel("State");
		jl.setForeground(DefaultTheme.ORANGE_THEME);
		jl.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		jl.setHorizontalAlignment(JLabel.LEFT);
		p.add(jl, BorderLayout.NORTH);
		state = new JTextField();
		state.setBorder(cmb);
		state.setPreferredSize(DefaultTheme.COMBOBOX_DIMENSION);
		p.add(state, BorderLayout.SOUTH);
		p.setBorder(em);
		if (myProfile != null) {
			String cityState = myProfile.getCityState();
			// The state is the text after the first slash, trimmed. For "Paris / Ile-de-France",
			// index 6 gives substring(7) = " Ile-de-France", trimmed to "Ile-de-France". With no
			// slash or a leading slash, the whole string is kept, so city and state then show the
			// same text. With a trailing slash, as in "Paris/", the state is empty.
			int index = cityState.indexOf("/");
			if (index > 0 && index < cityState.length()) {
				cityState = cityState.substring(index + 1).trim();
			}
			state.setText(cityState);
		}
		return p;
	}

	/**
	 * Language information of user.
	 * 
	 * @return Component object to populate.
	 */
	private JComponent initLanguageInfo () {
		// Only these eight languages are loaded at first, and MenuListener appends the rest on the
		// first popup. The index check in updateLanguage relies on this list having exactly eight
		// entries.
		String languages[] = { "Albanian", "Afrikaans", "Amharic", "Arabic",
				"Armenian", "Assamese", "Azeri", "Bahasa" };
		language = new HWhiteComboBox(languages);
		// Editable, so a language outside the list can be typed. getLanguage then returns the
		// typed value.
		language.setEditable(true);
		language.addPopupMenuListener(new MenuListener());
		language.setPreferredSize(DefaultTheme.COMBOBOX_DIMENSION);
		
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		JLabel jl = new JLabel("Language");
		jl.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		jl.setForeground(DefaultTheme.ORANGE_THEME);
		jl.setHorizontalAlignment(JLabel.LEFT);
		p.add(jl, BorderLayout.NORTH);
		// The strut adds a 3-pixel gap between label and box that the religion and education
		// sections do not have.
		p.add(Box.createVerticalStrut(3), BorderLayout.CENTER);
		p.add(language, BorderLayout.SOUTH);
		p.setBorder(em);
		
		if(myProfile != null) {
			// Selecting the profile's language happens before any extra languages are loaded, so
			// the value may not match an item in the short list.
			language.setSelectedItem(myProfile.getLanguage());
		}
		return p;
	}

	/**
	 * Occupation information of user.
	 * 
	 * @return Component object to populate.
	 */
	private JComponent initOccupationInfo () {
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		JLabel jl = new JLabel("Occupation");
		jl.setForeground(DefaultTheme.ORANGE_THEME);
		jl.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		jl.setHorizontalAlignment(JLabel.LEFT);
		p.add(jl, BorderLayout.NORTH);
		occupation = new JTextField();
		occupation.setBorder(cmb);
		occupation.setPreferredSize(DefaultTheme.COMBOBOX_DIMENSION);
		p.add(occupation, BorderLayout.SOUTH);
		p.setBorder(em);
		if(myProfile != null) {
			occupation.setText(myProfile.getOccupation());
		}
		return p;
	}

	/**
	 * Religion information of user.
	 * 
	 * @return Component object to populate.
	 */
	private JComponent initReligionInfo () {
		String religions[] = { "Adventist", "Agnostic", "Animism", "Atheist",
				"Baptist", "Buddhist", "Caodaism", "Catholic", "Christian",
				"Hindu", "Iskcon", "Jainism", "Jewish", "Methodist", "Mormon",
				"Muslim", "None", "Orthodox", "Pentecostal", "Protestant",
				"Quaker", "Scientology", "Shinto", "Sikhism", "Spiritual",
				"Taoism", "Wiccan" };
		religion = new HWhiteComboBox(religions);
		religion.setEditable(true);
		religion.setPreferredSize(DefaultTheme.COMBOBOX_DIMENSION);
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		JLabel jl = new JLabel("Religion");
		jl.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		jl.setForeground(DefaultTheme.ORANGE_THEME);
		jl.setHorizontalAlignment(JLabel.LEFT);
		p.add(jl, BorderLayout.NORTH);
		p.add(religion, BorderLayout.SOUTH);
		p.setBorder(em);
		if(myProfile != null) {
			religion.setSelectedItem(myProfile.getReligion());
		}
		return p;
	}

	/**
	 * Height information of user.
	 * 
	 * @return Component object to populate.
	 */
	private JComponent initHeightInfo () {
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		JLabel jl = new JLabel("Height (cm)");
		jl.setForeground(DefaultTheme.ORANGE_THEME);
		jl.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		jl.setHorizontalAlignment(JLabel.LEFT);
		p.add(jl, BorderLayout.NORTH);
		// "160" shows only when there is no profile; a profile value replaces it, even an empty
		// one.
		height = new JTextField("160");
		height.setBorder(cmb);
		height.setPreferredSize(DefaultTheme.COMBOBOX_DIMENSION);
		p.add(height, BorderLayout.SOUTH);
		p.setBorder(em);
		if(myProfile != null) {
			height.setText(myProfile.getHeight());
		}
		return p;
	}

	/**
	 * Weight information of user.
	 * 
	 * @return Component object to populate.
	 */
	private JComponent initWeightInfo () {
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		JLabel jl = new JLabel("Weight (kg)");
		jl.setForeground(DefaultTheme.ORANGE_THEME);
		jl.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		jl.setHorizontalAlignment(JLabel.LEFT);
		p.add(jl, BorderLayout.NORTH);
		// "60" is the default for the no-profile case, replaced by the profile value otherwise.
		weight = new JTextField("60");
		weight.setBorder(cmb);
		weight.setPreferredSize(DefaultTheme.COMBOBOX_DIMENSION);
		p.add(weight, BorderLayout.SOUTH);
		p.setBorder(em);
		if(myProfile != null) {
			weight.setText(myProfile.getWeight());
		}
		return p;
	}

	/**
	 * Education information of user.
	 * 
	 * @return Component object to populate.
	 */
	private JComponent initEducationInfo () {
		String educations[] = { "Primary level", "Secondary level",
				"High School", "Tertiary level", "Technical Training",
				"Diploma", "College", "Bachelors Degree", "Bachelors Honors",
				"Masters Degree", "Doctoral Degree/Ph.D" };
		education = new HWhiteComboBox(educations);
		education.setEditable(true);
		education.setPreferredSize(DefaultTheme.COMBOBOX_DIMENSION);
		
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		JLabel jl = new JLabel("Education");
		jl.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		jl.setForeground(DefaultTheme.ORANGE_THEME);
		jl.setHorizontalAlignment(JLabel.LEFT);
		p.add(jl, BorderLayout.NORTH);
		p.add(education, BorderLayout.SOUTH);
		p.setBorder(em);
		if(myProfile != null) {
			education.setSelectedItem(myProfile.getEducation());
		}
		return p;
	}
	
	public String getCity() {
		return city.getText();
	}
	
	public String getState() {
		return state.getText();
	}

	public String getLanguage()	{
		// The cast assumes the selected item is a String, as every list entry here is.
		return (String) language.getSelectedItem();
	}

	public String getOccupation() {
		return occupation.getText();
	}

	public String getReligion() {
		return (String)religion.getSelectedItem();
	}

	public String getEducation() {
		return (String) education.getSelectedItem();
	}

	/**
	 * This cannot be named getHeight, because Component already declares getHeight() returning
	 * int, and a method with the same signature but a String return would not compile.
	 */
	public String getProfileHeight() {
		return height.getText();
	}

	public String getWeight() {
		return weight.getText();
	}

	/**
	 * Adds the remaining languages the first time the language popup opens.
	 */
	private class MenuListener implements PopupMenuListener {

		/**
		 * Starts false and is set after the first expansion, so the extra languages are appended
		 * only once. A single listener is created per panel, so the flag is per panel.
		 */
		private boolean isLanguage;

		@Override
		public void popupMenuWillBecomeVisible (PopupMenuEvent e) {
			HWhiteComboBox comp = (HWhiteComboBox) e.getSource();
			// The source check keeps the expansion tied to the language box, even though the
			// listener receives events from whatever it is attached to.
			if (comp == language && !isLanguage) {
				updateLanguage();
				isLanguage = true;
			}
		}

		@Override
		public void popupMenuWillBecomeInvisible (PopupMenuEvent e) {
		}

		@Override
		public void popupMenuCanceled (PopupMenuEvent e) {
		}

		private void updateLanguage () {
			String languages[] = { "Bosnian", "Bulgarian", "Burmese", "Bengali",
					"Cantonese", "Catalan", "Chipewyan", "Cree", "Croatian",
					"Czech", "Dari", "Danish", "Dogrib/Tli Cho", "Dutch",
					"Dzongkha", "English", "Esperanto", "Estonian", "Fijian",
					"Filipino", "Finnish", "French", "German", "Greek",
					"Gujrati", "Gwich'in", "Haitian Creole", "Hebrew", "Hindi",
					"Hmong", "Hungarian", "Icelandic", "Indian", "Indonesian",
					"Inuktitut", "Inuvialuktun", "Irish", "Italian", "Japanese",
					"Kazakh", "Khmer", "Korean", "Lao", "Latin", "Latvian",
					"Lithuanian", "Malay", "Mandarin", "Māori", "Marathi",
					"Moldovian", "Motu", "Mongolian", "Ndebele", "Nepali",
					"Northern Sotho", "Norwegian", "Occitan", "Pashtu",
					"Persian", "Polish", "Portuguese", "Punjabi",
					"Rhaeto-Romansh", "Romanian", "Russian", "Sardinian",
					"Serbian", "Sinhala", "Slavey", "Slovak", "Slovene",
					"Somali", "Sotho", "Spanish", "Swahili", "Swazi",
					"Swedish", "Sign Language", "Tagalog", "Taiwanese", "Tamil",
					"Telugu", "Thai", "Tok Pisin", "Tongan", "Tsonga",
					"Tswana", "Turkish", "Ukrainian", "Urdu", "Venda",
					"Vietnamese", "Visayan", "Welsh", "Xhosa", "Yiddish",
					"Zulu" };
			// Removing and adding items can move the combo box selection, so the current item is
			// saved first and restored at the end.
			Object item = language.getSelectedItem();
			// A selection positioned after the eight initial entries is removed before the full
			// list is appended, then reselected at the end.
			if (language.getSelectedIndex() > 7) {
				language.removeItem(item);
			}
			// The extra names are appended after the initial eight in array order, so the combined
			// list is not alphabetical as a whole.
			for (int i = 0; i < languages.length; i++) {
				language.addItem(languages[i]);
			}
			language.setSelectedItem(item);
		}
	}
}
