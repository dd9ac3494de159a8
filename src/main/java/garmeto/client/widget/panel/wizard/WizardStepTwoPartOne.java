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
 * This is Panel which shows the prospect User is looking for, like Interested In,
 * Gender, Age, Country, City, State, Height and Weight. Every value is "Any"
 * when it is left unset.
 */
public class WizardStepTwoPartOne extends JPanel {

	private static final long serialVersionUID = -3015889260174582904L;

	public static final String AGE[] = { "Any", "18-25", "26-35", "36-45",
			"46-55", "56-65", "66-99" };
	private HWhiteComboBox relationship, gender, age;
	private JTextField country, city, state, height, weight;
	private EmptyBorder em;
	private CompoundBorder cmb;
	private MetaProspect myProspect;

	public WizardStepTwoPartOne (MetaProspect myProspect) {
		super(new BorderLayout());
		this.myProspect = myProspect;
		init();
	}

	private void init () {
		cmb = new CompoundBorder(new LineBorder(Color.black, 1),
				new EmptyBorder(1, 1, 1, 1));
		em = new EmptyBorder(4, 0, 0, 4);

		String relationships[] = new String[WizardStepOnePartOne.RELATIONSHIP.length + 1];
		relationships[0] = "Any";
		System.arraycopy(WizardStepOnePartOne.RELATIONSHIP, 0, relationships, 1,
				WizardStepOnePartOne.RELATIONSHIP.length);
		relationship = initComboBox(relationships);
		gender = initComboBox(new String[] { "Any", "Male", "Female" });
		age = initComboBox(AGE);
		country = initTextField();
		city = initTextField();
		state = initTextField();
		height = initTextField();
		weight = initTextField();

		JPanel customPanel = new JPanel(new GridLayout(0, 1));
		customPanel.setOpaque(false);
		customPanel.add(initInfo("Interested In", relationship));
		customPanel.add(initInfo("Gender", gender));
		customPanel.add(initInfo("Age", age));
		customPanel.add(initInfo("Country", country));

		JPanel customPanel1 = new JPanel(new GridLayout(0, 1));
		customPanel1.setOpaque(false);
		customPanel1.add(initInfo("City", city));
		customPanel1.add(initInfo("State", state));
		customPanel1.add(initInfo("Height (cm)", height));
		customPanel1.add(initInfo("Weight (kg)", weight));

		JPanel gridLayoutPanel = new JPanel(new GridLayout(1, 2, 10, 10));
		gridLayoutPanel.setOpaque(false);
		gridLayoutPanel.add(customPanel);
		gridLayoutPanel.add(customPanel1);
		add(gridLayoutPanel, BorderLayout.CENTER);
		setOpaque(false);
		setBorder(new EmptyBorder(15, 0, 20, 0));

		if (myProspect != null) {
			relationship.setSelectedItem(myProspect.getRelationship());
			gender.setSelectedItem(myProspect.getGender());
			age.setSelectedItem(myProspect.getAge());
			country.setText(myProspect.getCountry());
			height.setText(myProspect.getHeight());
			weight.setText(myProspect.getWeight());

			// "city/state", or a single part which is taken as the city
			String cityState = myProspect.getCityState();
			int index = cityState.indexOf("/");
			if (index >= 0) {
				city.setText(cityState.substring(0, index).trim());
				state.setText(cityState.substring(index + 1).trim());
			} else {
				city.setText(cityState);
			}
		}
	}

	private HWhiteComboBox initComboBox (String items[]) {
		HWhiteComboBox box = new HWhiteComboBox(items);
		box.setEditable(true);
		box.setPreferredSize(DefaultTheme.COMBOBOX_DIMENSION);
		return box;
	}

	private JTextField initTextField () {
		JTextField field = new JTextField("Any");
		field.setBorder(cmb);
		field.setPreferredSize(DefaultTheme.COMBOBOX_DIMENSION);
		return field;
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

	public String getRelationship () {
		return any(relationship);
	}

	public String getGender () {
		return any(gender);
	}

	public String getAge () {
		return any(age);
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
