/*
 * Builds a start screen in which a layered pane stacks a skinned background, a decorative picture
 * and a see-through content panel. The content panel holds an online-user counter, two alert link
 * buttons, a row of featured-member preview buttons, a "skip on login" checkbox and two image
 * buttons. The constructor lays everything out through initCommon, then a minimum-priority thread
 * looks up featured members, shows loading placeholders and swaps each one for a preview button on
 * the event thread. The counter and alert buttons are static, so the static setters change the
 * same components for every instance. A single popup menu acts on whichever preview button last
 * reported an action, held in sel.
 */
package garmeto.client.widget.panel;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.client.ContactsManager;
import garmeto.client.DataBrowsingManager;
import garmeto.client.GalleryManager;
import garmeto.client.InboxManager;
import garmeto.client.PrivacyManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.lnf.HCheckBoxUI;
import garmeto.client.widget.HPreviewButton;
import garmeto.client.widget.dialog.HAppointmentDialog;
import garmeto.client.widget.dialog.HFlowerSelectionDialog;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.dialog.HPreferenceDialog;
import garmeto.client.widget.dialog.HProfileWizard;
import garmeto.client.widget.dialog.HUploadFileDialog;
import garmeto.client.widget.factory.SkinBorderFactory;
import garmeto.util.BrowserLauncher;
import garmeto.util.SystemLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class StartPanel extends JPanel
{
	private static final long serialVersionUID = 6024527900041091364L;
	/**
	 * Marker file whose presence alone ticks the skip checkbox in initCheckBox; StartPageAction
	 * creates or deletes it.
	 */
	private static final String startState = FileConstant.STATE_DIR + File.separator + "start.state";

	private JPanel bg, container;
	private JLayeredPane layer;
	private JLabel bgImg;
	private HServicePanel service;
	/**
	 * One listener shared by all preview buttons, created by NewRegistrationThread's constructor
	 * before any button exists.
	 */
	private PreviewClickAction selectAction;
	/**
	 * Horizontal row that the background thread fills with placeholders and then preview buttons.
	 */
	private JPanel newPanel;
	/**
	 * Stays null until a non-empty featured list arrives, then is built once by initMenu.
	 */
	private JPopupMenu popup;
	/**
	 * Preview button last passed to PreviewClickAction; MenuAction reads its username data and
	 * display text.
	 */
	private HPreviewButton sel;

	/**
	 * Labels for the popup: "#" becomes a separator and index 1 becomes a submenu that holds
	 * subitem. MenuAction dispatches by comparing the clicked title with entries at fixed indices,
	 * so reordering this array means changing that dispatch too.
	 */
	private final String[] item = { "Send Message",
									"Send Other",
									"Send File",
									"#",
									"Request Appointment...",
									"#",
									"View Profile",
									"Add to Contacts...",
									"Bookmark User",
									"Block User"											};
	private final String[] subitem = { "Send Flower" };
	/**
	 * Static and shared across instances; shows "Updating..." until setCounter is first called.
	 */
	private static JLabel counter = new JLabel("Updating...");
	private static JButton items = new JButton("Updating...", ResourceLocater.getImageIcon(FileConstant.ICON_DIR + "icon_alert.png")),
						   appointments = new JButton("Updating...", ResourceLocater.getImageIcon(FileConstant.ICON_DIR + "icon_fixdate.png"));

	public StartPanel(HServicePanel service)
	{
		super(new BorderLayout());

		this.service = service;
		// Must run before the thread starts, because the thread writes into newPanel, which is
		// created during initCommon via initNewUsers.
		initCommon();

		counter.setOpaque(false);
		counter.setFont(DefaultTheme.DEFAULT_TIME_FONT);

		// Building the panel does not wait for the featured-member lookups; the runnable's
		// constructor still runs here on the calling thread.
		Thread thread = new Thread(new NewRegistrationThread());
		thread.setPriority(Thread.MIN_PRIORITY);
		thread.start();
	}

	/**
	 * Stacks two image-only buttons with a 3-pixel gap; each preferred size equals its icon, and
	 * rollover swaps in the matching "_on" image.
	 */
	private JPanel initButtons()
	{
		JButton button;
		ImageIcon icon, iconOn;
		EmptyBorder eb = new EmptyBorder(0, 1, 0, 0);
		JPanel row = new JPanel();

		row.setBorder(new EmptyBorder(5, 8, 5, 8));
		row.setLayout(new BoxLayout(row, BoxLayout.Y_AXIS));
		row.setOpaque(false);

		icon = ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_premium.png");
		button = new JButton(icon);
		button.setOpaque(false);
		button.setContentAreaFilled(false);
		button.setBorder(eb);
		button.setFocusPainted(false);
		button.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));

		iconOn = ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_premium_on.png");
		button.setRolloverEnabled(true);
		button.setRolloverIcon(iconOn);
		button.addActionListener(new PremiumAction());
		row.add(button);
		row.add(Box.createVerticalStrut(3));

		icon = ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_wizard.png");
		button = new JButton(icon);
		button.setOpaque(false);
		button.setContentAreaFilled(false);
		button.setBorder(eb);
		button.setFocusPainted(false);
		button.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));

		iconOn = ResourceLocater.getImageIcon(FileConstant.BUTTON_DIR + "btn_wizard_on.png");
		button.setRolloverEnabled(true);
		button.setRolloverIcon(iconOn);
		button.addActionListener(new WizardAction());
		row.add(button);

		return row;
	}

	/**
	 * The username travels as the button's data, and the label becomes its text, which MenuAction
	 * later reads back.
	 */
	private HPreviewButton initButton(String image, String label, String username)
	{
		HPreviewButton tmp = new HPreviewButton(image, label);
		tmp.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		tmp.setData(username);
		tmp.addActionListener(selectAction);
		tmp.setPopup(popup);
		return tmp;
	}

	/**
	 * Title and counter go north, alerts and featured members in the centre, and the checkbox
	 * above the two image buttons south.
	 */
	private void initContent(Container _container)
	{
		JLabel title = new JLabel("Start");
		title.setFont(DefaultTheme.DEFAULT_BOLD_MEDIUM_FONT);

		JPanel titleContainer = new JPanel(new BorderLayout());
		titleContainer.setOpaque(false);
		titleContainer.add(title, BorderLayout.WEST);
		titleContainer.add(counter, BorderLayout.EAST);
		titleContainer.setBorder(new EmptyBorder(5, 15, 5, 15));

		_container.add(titleContainer, BorderLayout.NORTH);
		_container.add(initAlertList(), BorderLayout.CENTER);

		JPanel checkPanelContainer = new JPanel(new BorderLayout());
		checkPanelContainer.setOpaque(false);
		checkPanelContainer.add(initCheckBox(new JCheckBox("Skip Start on login"), new StartPageAction(), new HCheckBoxUI()), BorderLayout.NORTH);
		checkPanelContainer.add(initButtons(), BorderLayout.SOUTH);
		_container.add(checkPanelContainer, BorderLayout.SOUTH);
	}

	/**
	 * A "You have," label with the Continue button pushed 150 pixels right, then the alert
	 * shortcuts and the featured row below.
	 */
	private Component initAlertList()
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);

		JLabel alert = new JLabel("You have,");
		JPanel container = new JPanel();
		container.setLayout(new BoxLayout(container, BoxLayout.X_AXIS));
		container.setOpaque(false);
		container.add(alert);

		JButton next = new JButton("Continue...");
		next.setFont(DefaultTheme.DEFAULT_BOLD_MEDIUM_FONT);
		next.setForeground(DefaultTheme.DARK_RED_THEME);
		next.setContentAreaFilled(false);
		next.setFocusPainted(false);
		EmptyBorder eb = new EmptyBorder(0, 0, 0, 0);
		next.setBorder(eb);
		next.addActionListener(new TabsSwitcherAction());

		next.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		container.add(Box.createHorizontalStrut(150));
		container.add(next);
		container.add(Box.createHorizontalGlue());
		container.setBorder(new EmptyBorder(5, 15, 1, 15));
		panel.add(container, BorderLayout.NORTH);

		container = new JPanel(new BorderLayout());
		container.setBorder(new EmptyBorder(0, 15, 0, 15));
		container.setOpaque(false);
		container.add(initShortcut(eb), BorderLayout.NORTH);
		container.add(initNewUsers(), BorderLayout.CENTER);

		panel.add(container, BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Both static buttons share one AlertSwitcherAction instance, which tells them apart by
	 * comparing the event source with these fields.
	 */
	private JComponent initShortcut(EmptyBorder eb)
	{
		ActionListener l = new AlertSwitcherAction();
		items.setContentAreaFilled(false);
		items.setFocusPainted(false);
		items.setBorder(eb);
		items.setHorizontalAlignment(SwingConstants.LEFT);
		items.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		items.addActionListener(l);

		JPanel itemsPanel = new JPanel(new BorderLayout());
		itemsPanel.setOpaque(false);
		itemsPanel.add(items, BorderLayout.WEST);

		appointments.setContentAreaFilled(false);
		appointments.setFocusPainted(false);
		appointments.setBorder(eb);
		appointments.setHorizontalAlignment(SwingConstants.LEFT);
		appointments.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		appointments.addActionListener(l);

		JPanel appointmentsPanel = new JPanel(new BorderLayout());
		appointmentsPanel.setOpaque(false);
		appointmentsPanel.add(appointments, BorderLayout.WEST);

		JPanel alertsPanel = new JPanel();
		alertsPanel.setLayout(new BoxLayout(alertsPanel, BoxLayout.Y_AXIS));
		alertsPanel.setOpaque(false);
		alertsPanel.add(itemsPanel);
		alertsPanel.add(appointmentsPanel);

		return alertsPanel;
	}

	private JComponent initNewUsers()
	{
		JPanel container, panel = new JPanel(new BorderLayout());

		panel.setBorder(new EmptyBorder(15, 0, 0, 40));
		panel.setOpaque(false);

		JLabel label = new JLabel("Featured Members");
		label.setFont(new Font("Tahoma", Font.BOLD, 10));
		panel.add(label, BorderLayout.NORTH);

		newPanel = new JPanel();
		newPanel.setLayout(new BoxLayout(newPanel, BoxLayout.X_AXIS));
		newPanel.setOpaque(false);
		// Placed WEST so the buttons keep their preferred widths instead of being stretched across
		// the panel.
		panel.add(newPanel, BorderLayout.WEST);

		container = new JPanel(new BorderLayout());
		container.setOpaque(false);
		container.add(panel, BorderLayout.NORTH);
		return container;
	}

	private JComponent initCheckBox(JCheckBox checkbox, ActionListener l, HCheckBoxUI checkboxUI)
	{
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.setOpaque(false);

		checkbox.addActionListener(l);
		checkbox.setUI(checkboxUI);
		checkbox.setOpaque(false);
		checkbox.setFocusPainted(false);

		// Initial state comes only from the marker file, not from any earlier click in this
		// session.
		if (new File(startState).exists())
			checkbox.setSelected(true);

		// The 170-pixel strut indents the checkbox to line up beside the decorative picture.
		panel.add(Box.createHorizontalStrut(170));
		panel.add(checkbox);
		panel.add(Box.createHorizontalGlue());
		panel.setBorder(new EmptyBorder(3, 0, 5, 10));

		return panel;
	}

	/**
	 * Each add at index 0 inserts in front within the default layer, so the final stacking from
	 * front to back is container, bgImg, bg; the non-opaque container lets the picture and skin
	 * show through. The bounds of bg and bgImg are set by hand here and in repositionComponents.
	 */
	private void initCommon()
	{
		JPanel mainContainer;

		layer = new JLayeredPane();
		layer.setLayout(new BorderLayout());
		layer.setBackground(Color.white);

		bg = initBackground();
		container = new JPanel(new BorderLayout())
					{
						private static final long serialVersionUID = -8517876402069832032L;

										@Override
										public void paint(Graphics gr)
										{
											super.paint(gr);
											Dimension size1 = container.getSize();
											Dimension size2 = bg.getSize();

											// keep the skinned background in step with the content size
											if ((size1.width != (size2.width - 2)) || (size1.height != (size2.height - 2)))
												repositionComponents();
										}
					};
		container.setOpaque(false);

		layer.add(bg, 0);
		mainContainer = this;
		mainContainer.add(layer, BorderLayout.CENTER);

		// Starting size used only until the first paint triggers repositionComponents.
		Dimension size = new Dimension(286, 274);
		bg.setBounds(1, 1, size.width, size.height);
		container.setBorder(new EmptyBorder(1, 0, 1, 0));
		this.setBackground(Color.white);
		this.setBorder(new LineBorder(DefaultTheme.GREY_LINE_BORDER_THEME, 1));

		ImageIcon tmpIcon = ResourceLocater.getImageIcon(FileConstant.BG_DIR + "bg_pict2.png");
		bgImg = new JLabel(tmpIcon);
		bgImg.setOpaque(false);
		// Places the picture at x 115 with its bottom 75 pixels above the panel bottom; for a
		// 100-pixel-high image, y = 274 - 100 - 75 = 99.
		bgImg.setBounds(115, size.height - tmpIcon.getIconHeight() - 75, tmpIcon.getIconWidth(), tmpIcon.getIconHeight());
		layer.add(bgImg);
		layer.moveToFront(bgImg);

	    initContent(container);

		layer.add(container, 0);
	}

	/**
	 * Nine-part skin: top and bottom strips of left, centre and right pieces, left and right edges
	 * sized 5 by 5, and a centre image drawn by HCanvas.
	 */
	private JPanel initBackground()
	{
		final String[] skinTop = {
									FileConstant.MAIN_DIR + "main_startbg_top_left.png",
									FileConstant.MAIN_DIR + "main_startbg_top_center.png",
									FileConstant.MAIN_DIR + "main_startbg_top_right.png"
								 };
		final String[] skinBot = {
									FileConstant.MAIN_DIR + "main_startbg_bot_left.png",
									FileConstant.MAIN_DIR + "main_startbg_bot_center.png",
									FileConstant.MAIN_DIR + "main_startbg_bot_right.png"
								 };
		JPanel panel = new JPanel(new BorderLayout());
		panel.setOpaque(false);

		Dimension topSize = new Dimension(5, 5);
		panel.add(SkinBorderFactory.createHorizontalBorder(skinTop[0], skinTop[1], skinTop[2], topSize), BorderLayout.NORTH);
		panel.add(SkinBorderFactory.createHorizontalBorder(skinBot[0], skinBot[1], skinBot[2], topSize), BorderLayout.SOUTH);

		panel.add(SkinBorderFactory.createVerticalBorder(panel, FileConstant.MAIN_DIR + "main_startbg_left.png", topSize), BorderLayout.WEST);
		panel.add(SkinBorderFactory.createVerticalBorder(panel, FileConstant.MAIN_DIR + "main_startbg_right.png", topSize), BorderLayout.EAST);

		HCanvas canvas = new HCanvas(panel);
		canvas.setImage(ResourceLocater.getImage(FileConstant.MAIN_DIR + "main_startbg_center.png"));
		canvas.setDisplayType(3);
		panel.add(canvas, BorderLayout.CENTER);

		return panel;
	}

	/**
	 * The separator test runs before the index test, so index 1 must not be "#". The submenu loop
	 * relies on m being set at index 1, which puts "Send Flower" under "Send Other".
	 */
	private void initMenu()
	{
		int i;
		JMenu m = null;
		JMenuItem item;
		MenuAction action = new MenuAction(this);

		for (i = 0; i < this.item.length; i++)
			if (this.item[i].compareTo("#") == 0)
				popup.add(new JSeparator());
			else if (i == 1)
			{
				m = new JMenu(this.item[i]);
				popup.add(m);
			}
			else
			{
				item = new JMenuItem(this.item[i]);
				item.addActionListener(action);
				popup.add(item);
			}

		for (i = 0; i < subitem.length; i++)
		{
			item = new JMenuItem(subitem[i]);
			item.addActionListener(action);
			m.add(item);
		}
	}

	/**
	 * Insets bg by 1 pixel on each side of the container, which makes the check in the container's
	 * paint false on the next paint and stops further calls. For a 300x280 container, bg becomes
	 * 298x278 at (1,1), and the picture's y becomes 280 minus its height minus 75.
	 */
	public void repositionComponents()
	{
		Dimension size = container.getSize();
		bg.setBounds(1, 1, size.width - 2, size.height - 2);
		bg.revalidate();
		bgImg.setLocation(115, size.height - bgImg.getHeight() - 75);
		this.revalidate();
	}

	/**
	 * Wraps the count in bold HTML link text; for example, 3 shows "3 new item(s)".
	 */
	public static void setItems(int total)
	{
		items.setText("<html><b><font size=\"3\" face=\"Tahoma\"><a text=#000000 href=\"items\">" + total + " new item(s)</a></font></b></html>");
	}

	public static void setAppointments(int total)
	{
		appointments.setText("<html><b><font size=\"3\" face=\"Tahoma\"><a text=#000000 href=\"appointments\">" + total + " new appointment(s)</a></font></b></html>");
	}

	public static void setCounter(int total)
	{
		// For example, 12 shows "12 Users Online".
		counter.setText(total + " Users Online");
	}


//++	INNER CLASS


	private class TabsSwitcherAction implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// Unlike AlertSwitcherAction, this checks for a null service first.
			if (service != null)
				service.switchToTabs();
		}
	}


	private class PremiumAction implements ActionListener
	{
		private BrowserLauncher bl;

		private PremiumAction()
		{
			bl = new BrowserLauncher();
		}

		/**
		 * Sets the fixed premium page address and then lets BrowserLauncher handle the same event.
		 */
		public void actionPerformed(ActionEvent e)
		{
			bl.setURL("http://www.service.example/premium.php");
			bl.actionPerformed(e);
		}
	}


	private class StartPageAction implements ActionListener
	{
		/**
		 * Ticking creates the marker file; createNewFile just returns false if it already exists.
		 * On IOException a dialog appears and the box stays ticked. Unticking deletes the file and
		 * ignores the result.
		 */
		public void actionPerformed(ActionEvent ev)
		{
			File configFile;
			JCheckBox cBox = (JCheckBox)ev.getSource();
			configFile = new File(startState);

			if (cBox.isSelected())
			{
				try
				{
					configFile.createNewFile();
				}
				catch (IOException ie)
				{
					HOptionDialog.showMessageDialog("Garmeto - Start Interface Error",
													"Unable to change setting to use Start on login.");
				}
			}
			else
				configFile.delete();
		}
	}


	private class AlertSwitcherAction implements ActionListener
	{
		/**
		 * Switches to the tabbed view, selects tab index 2, then turns on the item or appointment
		 * update view according to which static button fired.
		 */
		public void actionPerformed(ActionEvent ev)
		{
			Object obj = ev.getSource();

			service.switchToTabs();
			HTabPanel tabs = service.getTab();
			tabs.setSelectedIndex(2);

			if (obj == items)
				tabs.activateItemUpdate();
			else if (obj == appointments)
				tabs.activateAppointmentUpdate();
		}
	}


	private class WizardAction implements ActionListener
	{
		public void actionPerformed(ActionEvent ev)
		{
			HProfileWizard.showWizard();
		}
	}


	private class NewRegistrationThread implements Runnable
	{
		/**
		 * Runs on the constructing thread, so selectAction exists before any preview button is
		 * made.
		 */
		protected NewRegistrationThread()
		{
			if (selectAction == null)
				selectAction = new PreviewClickAction();
		}

		/**
		 * A null or empty list leaves the row empty and the popup null.
		 */
		public void run()
		{
			String imageName;
			String[] names = DataBrowsingManager.getFeaturedMembers();

			if (names != null && names.length > 0)
			{
				if (popup == null)
				{
					popup = new JPopupMenu("Featured Members Menu");
					initMenu();
				}

				// One 50x50 loading label per name is added first, so the row has its final width
				// before any lookup finishes.
				final JLabel[] cover = new JLabel[names.length];

				for (int i = 0 ; i < names.length ; i++)
				{
					cover[i] = new JLabel(ResourceLocater.getImageIcon(FileConstant.MISC_DIR + "misc_loading.gif"));
					cover[i].setPreferredSize(new Dimension(50, 50));
					cover[i].setOpaque(false);
					newPanel.add(cover[i]);
					newPanel.revalidate();
					newPanel.repaint();
				}

				// Each name's image and display name are looked up on this thread, and the swap is
				// queued on the event thread with idx and pb captured. New buttons go to the end
				// of the row, so with three names the row after the first swap is cover 1, cover
				// 2, button 0, strut, leaving placeholders to the left until their turn.
				for (int i = 0 ; i < names.length ; i++)
				{
					// Yields between lookups so the low-priority thread gives way to other work.
					Thread.yield();
					imageName = GalleryManager.grabUserImageName(names[i]);
					Thread.yield();
					String displayName = DataBrowsingManager.getDisplayName(names[i]);
					Thread.yield();
					final int idx = i;
					final HPreviewButton pb = initButton(imageName, displayName, names[i]);
					SwingUtilities.invokeLater(new Runnable()
											   {
						   								public void run()
						   								{
						   									newPanel.remove(cover[idx]);
						   									newPanel.add(pb);
						   									newPanel.add(Box.createHorizontalStrut(3));
														   	newPanel.revalidate();
														   	newPanel.repaint();
						   								}
											   });
				}
			}
		}
	}


	private class PreviewClickAction implements ActionListener
	{
		/**
		 * Every action from a preview button updates sel; only an event whose ID is 11 also opens
		 * that member's profile.
		 */
		public void actionPerformed(ActionEvent event)
		{
			sel = (HPreviewButton)event.getSource();
			if (event.getID() == 11)
				DataBrowsingManager.displayProfile(null, (String)sel.getData(), sel.getText());
		}

		/**
		 * Returns the shared outer field, the same one MenuAction reads.
		 */
		public HPreviewButton getSelected()
		{
			return sel;
		}
	}


	private class MenuAction implements ActionListener
	{
		private Component parent;

		/**
		 * The parent is the StartPanel itself and is used only when showing a profile.
		 */
		protected MenuAction(Component c)
		{
			parent = c;
		}

		public void actionPerformed(ActionEvent e)
		{
			String title = ((JMenuItem)e.getSource()).getText(), username = (String)sel.getData(), displayName = sel.getText();

			// A null or empty username skips every action.
			if (username != null && username.length() > 0)
				try
				{
					// Matches the title against labels at fixed indices; index 1 is the submenu
					// and has no branch of its own, and its child is matched through subitem[0].
					if (item[0].compareTo(title) == 0)
						InboxManager.sendMessage(username, null);
					else if (item[2].compareTo(title) == 0)
						HUploadFileDialog.show(null, username);
					else if (item[4].compareTo(title) == 0)
						HAppointmentDialog.show(null, username);
					else if (item[6].compareTo(title) == 0)
						DataBrowsingManager.displayProfile(parent, username, displayName);
					else if (item[7].compareTo(title) == 0)
						ContactsManager.addContact(username, null, null, true, true, null);
					else if (item[8].compareTo(title) == 0)
						ContactsManager.addBookmark(null, username);
					else if (item[9].compareTo(title) == 0)
					{
						// Only when blocking succeeds is the local block list updated and the
						// preference dialog flagged to restore its block list.
						if (PrivacyManager.blockUser(null, username, false) == true)
						{
							PrivacyManager.updateLocalBlockList(username);
							HPreferenceDialog.setRestoreBlockList(true);
						}
					}
					else if (subitem[0].compareTo(title) == 0)
						HFlowerSelectionDialog.show(null, username);
				}
				catch (Exception ex)
				{
					// Any failure from the chosen action is logged and not rethrown, so the menu
					// stays usable.
					SystemLogger.printException(ex);
				}
		}
	}
}
