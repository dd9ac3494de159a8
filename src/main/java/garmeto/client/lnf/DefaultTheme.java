/*
 * Defines the application's Metal theme on top of Ocean, plus shared colour, size and font
 * constants that the renderers and UI delegates in this package read directly. The constructor
 * writes component defaults into UIManager and sets the tooltip dismiss delay, so just creating a
 * theme changes state for the whole application. The overridden getters supply the colours and
 * fonts Metal reads when it installs its defaults. setLookAndFeel builds a theme, makes it Metal's
 * current theme, installs Metal and then refreshes an existing frame.
 */
package garmeto.client.lnf;

import garmeto.util.SystemLogger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.ColorUIResource;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.InsetsUIResource;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.plaf.metal.OceanTheme;

public class DefaultTheme extends OceanTheme {

	/**
	 * These plain Color constants are for code to set on individual components. Unlike the
	 * ColorUIResource fields below, such values are not replaced when the look and feel is
	 * reinstalled.
	 */
	public static final Color LIGHT_BLACK_THEME = new Color(68, 68, 68);
	public static final Color LIGHT_BLUE_THEME = new Color(201, 211, 212);
	public static final Color BORDER_THEME = new Color(68, 68, 68);
	public static final Color LIGHT_PINK_THEME = new Color(255, 189, 190);
	public static final Color DARK_PINK_THEME = new Color(200, 82, 82);
	public static final Color MEDIUM_PINK_THEME = new Color(239, 141, 142);
	public static final Color DARK_RED_THEME = new Color(177, 0, 3);
	public static final Color GREY_THEME = new Color(220, 220, 220);
	public static final Color LIGHT_GREY_THEME = new Color(229, 229, 229);
	public static final Color GREY_TEXT_THEME = new Color(138, 138, 138);
	public static final Color GREY_LINE_BORDER_THEME = new Color(187, 187, 187);
	public static final Color GREY_LINE_SEPARATOR_THEME = new Color(166, 185, 199);
	public static final Color MENU_GREY_THEME = new Color(213, 213, 213);

	public static final Color ORANGE_THEME = new Color(255, 145, 0);

	public static final Dimension TEXT_DIMENSION = new Dimension(213, 21);

	public static final Dimension COMBOBOX_DIMENSION = new Dimension(160, 18);
	public static final Dimension COMBOBOX_DIMENSION_BIG = new Dimension(160, 21);

	private final ColorUIResource white = new ColorUIResource(255, 255, 255);
	private final ColorUIResource lightBlack = new ColorUIResource(68, 68, 68);
	private final ColorUIResource lightPink = new ColorUIResource(255, 189, 190);
	private final ColorUIResource mediumPink = new ColorUIResource(239, 141, 142);
	public static final ColorUIResource menuGrey = new ColorUIResource(213, 213, 213);
	public static final ColorUIResource UNSELECTED_THEME = new ColorUIResource(111, 111, 111);

	/**
	 * Metal paints control and panel backgrounds with secondary3, so aliasing it to white gives
	 * those surfaces a white fill.
	 */
	private final ColorUIResource secondary3 = white;

	public static final String DEFAULT_FONT_NAME = "Tahoma";
	public static final int DEFAULT_FONT_SIZE = 11;
	public static final int SMALL_FONT_SIZE = 8;
	public static final int LARGE_FONT_SIZE = 16;
	public static final int MEDIUM_FONT_SIZE = 13;
	public static final Font DEFAULT_FONT = new Font(DEFAULT_FONT_NAME, Font.PLAIN, DEFAULT_FONT_SIZE);
	public static final Font DEFAULT_BOLD_FONT = new Font(DEFAULT_FONT_NAME, Font.BOLD, DEFAULT_FONT_SIZE);
	public static final Font DEFAULT_TITLE_TXT_FONT = new Font(DEFAULT_FONT_NAME, Font.BOLD, 12);
	public static final Font TITLE_TXT_FONT = new Font(DEFAULT_FONT_NAME, Font.PLAIN, 12);
	public static final Font DEFAULT_TITLE_FONT = new Font(DEFAULT_FONT_NAME, Font.BOLD, DEFAULT_FONT_SIZE);
	public static final Font DEFAULT_LARGE_FONT = new Font(DEFAULT_FONT_NAME, Font.BOLD, LARGE_FONT_SIZE);
	public static final Font DEFAULT_SMALL_FONT = new Font(DEFAULT_FONT_NAME, Font.PLAIN, SMALL_FONT_SIZE);
	public static final Font DEFAULT_TIME_FONT = new Font(DEFAULT_FONT_NAME, Font.PLAIN, 10);
	public static final Font DEFAULT_BOLD_MEDIUM_FONT = new Font(DEFAULT_FONT_NAME, Font.BOLD, MEDIUM_FONT_SIZE);
	public static final Font DEFAULT_MEDIUM_FONT = new Font(DEFAULT_FONT_NAME, Font.PLAIN, MEDIUM_FONT_SIZE);

	private final FontUIResource defaultFont = new FontUIResource(DEFAULT_FONT_NAME, Font.PLAIN, DEFAULT_FONT_SIZE);
	private final FontUIResource smallFont = new FontUIResource(DEFAULT_FONT_NAME, Font.PLAIN, SMALL_FONT_SIZE);
	private final FontUIResource boldFont = new FontUIResource(DEFAULT_FONT_NAME, Font.BOLD, DEFAULT_FONT_SIZE);

	public DefaultTheme() {
		super();

		// UIManager.put stores into the developer defaults, which take precedence over
		// look-and-feel defaults, so these entries survive the later UIManager.setLookAndFeel call
		// in setLookAndFeel.
		UIManager.put("Button.select", LIGHT_PINK_THEME);
		UIManager.put("ToolTip.background", lightPink);

		UIManager.put("TabbedPane.contentAreaColor", white);
		UIManager.put("TabbedPane.contentBorderInsets", new InsetsUIResource(6, 3, 3, 3));
		UIManager.put("TabbedPane.foreground", UNSELECTED_THEME);

		UIManager.put("Menu.background", menuGrey);
		UIManager.put("Menu.border", new EmptyBorder(2, 2, 2, 2));

		UIManager.put("MenuItem.background", menuGrey);
		UIManager.put("MenuItem.border", new EmptyBorder(2, 2, 2, 2));

		LineBorder border = new LineBorder(LIGHT_BLACK_THEME, 1);
		LineBorder line = new LineBorder(new Color(50, 50, 50), 1);
		LineBorder line2 = new LineBorder(Color.white, 1);

		// Three nested borders make the popup edge: a 1 px dark line, a 1 px white line, then a 2
		// px band in the menu grey. That gives 4 px of inset on each side.
		UIManager.put("PopupMenu.border", new CompoundBorder(new CompoundBorder(line, line2), new LineBorder(DefaultTheme.menuGrey,
				2)));
		UIManager.put("PopupMenu.background", menuGrey);

		// One border instance is shared by text and password fields: a 1 px line plus 1 px of
		// empty space, so text sits 2 px inside the edge.
		CompoundBorder b = new CompoundBorder(border, new EmptyBorder(1, 1, 1, 1));
		UIManager.put("TextField.border", b);
		UIManager.put("PasswordField.border", b);

		ColorUIResource sepColor = new ColorUIResource(158, 158, 158);
		UIManager.put("Separator.foreground", sepColor);
		UIManager.put("Separator.shadow", sepColor);

		// This applies to the shared ToolTipManager, so every tooltip in the application stays for
		// 6000 ms, six seconds, before hiding.
		ToolTipManager.sharedInstance().setDismissDelay(6000);
	}

	public ColorUIResource getWindowBackground() {
		return white;
	}

	public String getName() {
		return "Garmeto Love";
	}

	protected ColorUIResource getSecondary3() {
		return secondary3;
	}

	public FontUIResource getSystemTextFont() {
		return defaultFont;
	}

	public FontUIResource getUserTextFont() {
		return defaultFont;
	}

	public FontUIResource getMenuTextFont() {
		return defaultFont;
	}

	public ColorUIResource getMenuSelectedBackground() {
		return mediumPink;
	}

	public ColorUIResource getPrimaryControlDarkShadow() {
		return lightBlack;
	}

	public FontUIResource getControlTextFont() {
		return defaultFont;
	}

	public FontUIResource getSubTextFont() {
		return smallFont;
	}

	public FontUIResource getWindowTitleFont() {
		return boldFont;
	}

	protected ColorUIResource getBlack() {
		return new ColorUIResource(0, 0, 0);
	}

	/**
	 * Set look and feel for default the theme
	 * 
	 * @param frame
	 */
	public static void setLookAndFeel(JFrame frame) {
		// Any exception from installing the look and feel is logged and the method returns,
		// leaving whatever look and feel was active before.
		try {
			DefaultTheme theme = new DefaultTheme();

			// With decoration off, frames and dialogs created afterwards keep native window
			// borders and title bars instead of ones painted by Metal.
			JFrame.setDefaultLookAndFeelDecorated(false);
			JDialog.setDefaultLookAndFeelDecorated(false);

			// The theme must be current before Metal is installed, because Metal reads the current
			// theme while building its defaults. Swapping these two calls would install Metal with
			// the previous theme instead.
			MetalLookAndFeel.setCurrentTheme(theme);
			UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");

			// Components that already exist keep their old UI delegates until updated. A null
			// frame therefore changes only the global settings that later components pick up.
			if (frame != null) {
				SwingUtilities.updateComponentTreeUI(frame);
			}
		} catch (Exception e) {
			SystemLogger.printException(e);
		}
	}
}
