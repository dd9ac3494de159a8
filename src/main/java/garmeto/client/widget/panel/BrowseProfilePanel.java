/*
 * Shows one user's profile as a grey header strip above a scrollable column of caption/value rows.
 * The constructor only creates the value labels. init() must run before any other method, because
 * it builds the header labels info and mode, the row holder lp and the line array that the reset,
 * display-switch and update methods use. updateInfo downloads the profile text, then either
 * replaces lp's content with a private-profile notice or restores the stored rows and fills each
 * label from a MetaProfile parse. The homepage row opens a browser through ClickableAction, which
 * reads the address back out of the button's HTML text.
 */
package garmeto.client.widget.panel;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.JITComponent;
import garmeto.arch.metadata.MetaProfile;
import garmeto.client.DataBrowsingManager;
import garmeto.client.RemoteDataManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HScrollPane;
import garmeto.util.BrowserLauncher;
import garmeto.util.SystemLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public class BrowseProfilePanel extends JPanel implements JITComponent
{
	private static final long serialVersionUID = -5735572999491935029L;

	// Data fields
	private boolean isInit;

	// Display
	private JLabel info;
	/**
	 * Right side of the header; shows "Private" or "Public" once a display mode has been chosen.
	 */
	private JLabel mode;
	private JLabel relationship;
	private JLabel maritalStatus;
	private JLabel dob;
	private JLabel zodiac;
	private JLabel ethnicity;
	private JLabel country;
	private JLabel cityState;
	private JLabel religion;
	private JLabel language;
	private JLabel education;
	private JLabel occupation;
	private JLabel height;
	private JLabel weight;
	private JLabel interest;
	private JLabel description;
	/**
	 * Flat button whose text holds an HTML link when a homepage is known; ClickableAction parses
	 * the address back out of that exact text.
	 */
	private JButton url;

	// Standards
	private Dimension d;

	// Holders
	private JComponent[] line;
	/**
	 * BoxLayout column inside the scroll pane; its children are swapped on every private/public
	 * switch.
	 */
	private JPanel lp;
	/**
	 * Notice that stands in for all rows when a profile is private, blocked or missing.
	 */
	private JLabel bl;

	/**
	 * Placeholder shown in every label before data arrives and again after each resetData.
	 */
	private final String nil = "Updating...";

	/**
	 * Default Constructor.
	 */
	public BrowseProfilePanel()
	{
		// BorderLayout so init can put the header at NORTH and the scrolling rows at CENTER.
		super(new BorderLayout());
		setOpaque(false);

		relationship = new JLabel();
		maritalStatus = new JLabel();
		dob = new JLabel();
		zodiac = new JLabel();
		ethnicity = new JLabel();
		country = new JLabel();
		cityState = new JLabel();
		religion = new JLabel();
		language = new JLabel();
		education = new JLabel();
		occupation = new JLabel();
		height = new JLabel();
		weight = new JLabel();
		interest = new JLabel();
		description = new JLabel();
		url = new JButton();

		// Every caption gets this fixed 100x18 size, so all value columns start at the same x
		// position.
		d = new Dimension(100, 18);

		// The HTML wrapper lets the notice wrap to the panel width instead of staying on one
		// clipped line.
		bl = new JLabel("<html>User has disallowed public viewing of his/her information.</html>");
		bl.setOpaque(false);
		bl.setHorizontalAlignment(SwingConstants.CENTER);
		bl.setVerticalAlignment(SwingConstants.CENTER);

		setBorder(new EmptyBorder(0, 1, 0, 1));
	}

	/**
	 * Initialise.
	 */
	public void init()
	{
		// initHeader is where info and mode are created, so resetData and updateInfo fail until
		// this has run.
		add(initHeader(), BorderLayout.NORTH);

		JPanel panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(new EmptyBorder(10, 10, 3, 10));

		// l starts at -1 and is pre-incremented, so the first row lands at index 0 and the
		// sixteenth at 15. This fills the array exactly; adding a row means raising the array size
		// too.
		int l = -1;
		line = new JComponent[16];
		line[++l] = initDisplayLine(relationship, "Interested In:", nil);
		panel.add(line[l]);
		line[++l] = initDisplayLine(maritalStatus, "Marital Status:", nil);
		panel.add(line[l]);
		line[++l] = initDisplayLine(dob, "Birth Date:", nil);
		panel.add(line[l]);
		line[++l] = initDisplayLine(zodiac, "Zodiac Sign:", nil);
		panel.add(line[l]);
		line[++l] = initDisplayLine(ethnicity, "Ethnicity:", nil);
		panel.add(line[l]);
		line[++l] = initDisplayLine(country, "Country:", nil);
		panel.add(line[l]);
		line[++l] = initDisplayLine(cityState, "City/State:", nil);
		panel.add(line[l]);
		line[++l] = initDisplayLine(religion, "Religion:", nil);
		panel.add(line[l]);
		line[++l] = initDisplayLine(language, "Language:", nil);
		panel.add(line[l]);
		line[++l] = initDisplayLine(education, "Education:", nil);
		panel.add(line[l]);
		line[++l] = initDisplayLine(occupation, "Occupation:", nil);
		panel.add(line[l]);
		line[++l] = initDisplayLine(height, "Height (cm):", nil);
		panel.add(line[l]);
		line[++l] = initDisplayLine(weight, "Weight (kg):", nil);
		panel.add(line[l]);
		// Passing a listener gives the button a hand cursor and keeps it enabled until resetData
		// disables it.
		line[++l] = initClickableLine(url, "Homepage/Blog:", nil, new ClickableAction());
		panel.add(line[l]);
		line[++l] = initTextBox(interest, "Interest:", nil, new EmptyBorder(5, 0, 0, 0));
		panel.add(line[l]);
		line[++l] = initTextBox(description, "About Me:", nil, new EmptyBorder(8, 0, 0, 0));
		panel.add(line[l]);

		// Glue takes up spare height so the rows stay packed at the top of the column.
		panel.add(Box.createVerticalGlue());
		// Kept so setPrivateDisplay and setPublicDisplay can rebuild the column later.
		lp = panel;
		add(new HScrollPane(panel), BorderLayout.CENTER);
		isInit = true;
	}

	/**
	 * Initialise LINE-LAYOUT Component.
	 * 
	 * @param component
	 * @param caption
	 * @param defaultText
	 * @param action
	 * @return
	 */
	private JComponent initClickableLine(JButton component, String caption, String defaultText, ActionListener action)
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);

		// Caption sits to the west at the fixed width, with the button filling the rest of the
		// row.
		panel.add(initTitle(caption, SwingConstants.TOP), BorderLayout.WEST);
		// These settings strip the button's fill, focus ring and border so it reads like the
		// neighbouring labels.
		component.setContentAreaFilled(false);
		component.setFocusPainted(false);
		component.setFocusable(false);
		component.setBorder(new EmptyBorder(0, 0, 0, 0));
		component.setText(defaultText);
		component.setHorizontalAlignment(SwingConstants.LEFT);
		component.setVerticalAlignment(SwingConstants.TOP);

		// A null action leaves the button permanently disabled and without the hand cursor.
		if (action != null)
		{
			component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			component.addActionListener(action);
		}
		else
		{
			component.setEnabled(false);
		}

		panel.add(component, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Initialise TEXT-BOX Component.
	 * 
	 * @param component
	 * @param caption
	 * @param defaultText
	 * @param border
	 * @return
	 */
	private JComponent initTextBox(JLabel component, String caption, String defaultText, Border border)
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);

		// BOTTOM alignment keeps the caption tight against the text box placed beneath it.
		JComponent title = initTitle(caption, SwingConstants.BOTTOM);
		// The border adds a gap above the box: 5 px for Interest and 8 px for About Me.
		if (border != null) panel.setBorder(border);
		panel.add(title, BorderLayout.NORTH);
		component.setOpaque(false);
		component.setText(defaultText);
		component.setHorizontalAlignment(SwingConstants.LEFT);
		component.setVerticalAlignment(SwingConstants.TOP);
		panel.add(component, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Initialise TITLE Component.
	 * 
	 * @param text -
	 *            Text value
	 * @return
	 */
	private JComponent initTitle(String text, int alignment)
	{
		JLabel title = new JLabel(text);
		title.setOpaque(false);
		title.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		title.setPreferredSize(d);
		title.setVerticalAlignment(alignment);
		return title;
	}

	/**
	 * Initialise DISPLAY-LINE Component.
	 * 
	 * @param component
	 * @param caption
	 * @param defaultText
	 * @return
	 */
	private JComponent initDisplayLine(JLabel component, String caption, String defaultText)
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);

		panel.add(initTitle(caption, SwingConstants.TOP), BorderLayout.WEST);
		component.setOpaque(false);
		component.setText(defaultText);
		component.setHorizontalAlignment(SwingConstants.LEFT);
		component.setVerticalAlignment(SwingConstants.TOP);
		panel.add(component, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Initialise HEADER Component.
	 * 
	 * @return JComponent - The component to be used as the header of the STATUS TABLE.
	 */
	private JComponent initHeader()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(true);
		// Opaque grey background sets the header apart from the transparent rows.
		panel.setBackground(new Color(206, 206, 206));
		panel.setBorder(new EmptyBorder(3, 15, 3, 15));

		info = new JLabel(nil);
		info.setOpaque(false);
		info.setFont(new Font("Tahoma", Font.PLAIN, 12));
		mode = new JLabel(nil);
		mode.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		mode.setOpaque(false);

		panel.add(info, BorderLayout.WEST);
		panel.add(mode, BorderLayout.EAST);
		return panel;
	}

	/**
	 * Returns boolean value (TRUE / FALSE) to indicate if the panel is initialised.
	 */
	public boolean isInit()
	{
		return isInit;
	}

	/**
	 * Reset client display for new profile search.
	 */
	protected void resetData()
	{
		// Removes the premium icon that an earlier profile may have left.
		info.setIcon(null);
		info.setText("Loading, Please wait...");
		info.revalidate();
		info.repaint();

		mode.setText(nil);
		mode.revalidate();
		mode.repaint();

		relationship.setText(nil);
		maritalStatus.setText(nil);
		dob.setText(nil);
		zodiac.setText(nil);
		ethnicity.setText(nil);
		country.setText(nil);
		cityState.setText(nil);
		religion.setText(nil);
		language.setText(nil);
		education.setText(nil);
		occupation.setText(nil);
		height.setText(nil);
		weight.setText(nil);
		interest.setText(nil);
		description.setText(nil);

		// Disabling stops a click from opening the previous profile's link while new data loads.
		url.setText(nil);
		url.setEnabled(false);
	}

	/**
	 * Display for PRIVATE profile.
	 */
	public void setPrivateDisplay()
	{
		// removeAll only detaches the rows; they stay in line, so setPublicDisplay can put them
		// back.
		lp.removeAll();
		// Glue above and below bl centres the notice vertically.
		lp.add(Box.createVerticalGlue());
		lp.add(bl);
		lp.add(Box.createVerticalGlue());
		// revalidate is needed because lp's children changed; without it the old layout stays on
		// screen.
		lp.revalidate();
		mode.setText("Private");
		repaint();
	}

	/**
	 * Display for PUBLIC profile.
	 */
	public void setPublicDisplay()
	{
		lp.removeAll();
		// Re-adds all 16 rows in their original order, then restores the bottom glue.
		for (int i = 0; i < line.length; i++)
		{
			lp.add(line[i]);
		}
		lp.add(Box.createVerticalGlue());
		lp.revalidate();
		mode.setText("Public");
		repaint();
	}

	/**
	 * For display update of user data.
	 */
	public void updateInfo(String id, String unavailableText)
	{
		// A null or empty id is ignored, leaving the current display as it is.
		if (id != null && id.length() > 0)
		{
			// Clearing first means no value from an earlier profile survives if the download or
			// parse fails.
			resetData();
			try
			{
				String data = DataBrowsingManager.downloadUserProfile(id);
				// No data at all is treated like a blocked profile: show the notice plus the
				// caller's unavailable text.
				if (data == null || data.length() == 0)
				{
					setPrivateDisplay();
					info.setText(unavailableText);
				}
				else if (data.indexOf("<blocked") >= 0)
				{
					setPrivateDisplay();
					info.setText(unavailableText);
				}
				else
				{
					// Rows are restored before they are filled, so a previous private view doesn't
					// hide the new values.
					setPublicDisplay();
					MetaProfile mp = new MetaProfile(data);

					// The header reads name, gender, age, e.g. "Sam, Male, 30".
					String text = mp.getDisplayName();
					text = text + ", " + mp.getGender();
					text = text + ", " + mp.getAge();
					info.setText(text);

					maritalStatus.setText(mp.getMaritalStatus());
					dob.setText(mp.getBirthDate());
					zodiac.setText(mp.getZodiac());
					ethnicity.setText(mp.getEthnicity());
					country.setText(mp.getCountry());
					cityState.setText(mp.getCityState());
					religion.setText(mp.getReligion());
					language.setText(mp.getLanguage());
					education.setText(mp.getEducation());
					occupation.setText(mp.getOccupation());
					relationship.setText(mp.getRelationship());
					height.setText(mp.getHeight());
					weight.setText(mp.getWeight());
					interest.setText(mp.getInterest());
					description.setText(mp.getAbout());

					String urlText = mp.getURL();
					// compareTo(...) != 0 means the text differs from "Unknown", so the literal
					// "Unknown" counts as no homepage.
					if (urlText != null && urlText.length() > 0 && "Unknown".compareTo(urlText) != 0)
					{
						// The 33-character prefix and 11-character suffix here must match the
						// offsets ClickableAction strips. The href is never used for navigation.
						url.setText("<html><a href='http://localhost'>" + urlText + "</a></html>");
						url.setEnabled(true);
					}
					else
					{
						url.setText("Unknown");
						url.setEnabled(false);
					}

					// Premium status comes from a separate lookup keyed by the same id.
					if (RemoteDataManager.isPremiumUser(id))
					{
						final String premiumIconPath = FileConstant.THEME_DIR + FileConstant.ICON_THEME_DIR + "icon_premium.png";
						info.setIcon(ResourceLocater.getImageIcon(premiumIconPath));
					}
					else
					{
						info.setIcon(null);
					}
				}

				// Runs on both the private and public paths so the header and panel re-layout with
				// their new text.
				info.revalidate();
				info.repaint();
				revalidate();
				repaint();
			}
			catch (final Exception ex)
			{
				SystemLogger.printException(ex);
			}
		}
	}

	/**
	 * ACTION for url open ...
	 */
	private class ClickableAction implements ActionListener
	{
		/**
		 * One launcher per action, reused for every click.
		 */
		private BrowserLauncher blr;

		/**
		 * Default Constructor.
		 */
		public ClickableAction()
		{
			super();
			blr = new BrowserLauncher();
		}

		/**
		 * Get the string url from JButton's label and call the BrowseLauncher Action.
		 */
		public void actionPerformed(ActionEvent e)
		{
			// The cast holds because this listener is only attached to the url button.
			final JButton button = (JButton) e.getSource();
			final String urlText = button.getText();
			// The button is enabled only after updateInfo sets wrapped link text. Disabled
			// placeholder or "Unknown" text therefore never reaches the substring.
			if (urlText != null && urlText.length() > 0)
			{
				// Strip the surrounding "<html><a href='http://localhost'>" and "</a></html>"
				String url = urlText.substring(33, urlText.length() - 11);
				blr.setURL(url);
				blr.actionPerformed(e);
			}
		}
	}
}
