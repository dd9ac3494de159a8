/*
 * Search dialog: a grid of criteria above a result area, with a bottom bar for choosing the
 * pictures or list view and for Search, Add to Contacts and Close. Search replaces any current
 * DisplayableSearch with a SearchTableThread or SearchPictureThread for the chosen view, passes it
 * the criteria, sets a wait cursor and runs it on a new thread. Results come back through
 * showResults, which swaps the result component in on the event thread and restores the cursor.
 * getAddButton and getContentPanel expose the add button and a parent component to code holding
 * this dialog. Switching view starts a fresh, empty search of the new kind.
 */
package garmeto.client.widget.dialog;

import garmeto.arch.core.DisplayableSearch;
import garmeto.arch.core.FileConstant;
import garmeto.client.ContactsManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HWhiteComboBox;
import garmeto.client.widget.panel.wizard.WizardStepOnePartOne;
import garmeto.client.widget.panel.wizard.WizardStepTwoPartOne;
import garmeto.client.widget.panel.wizard.WizardStepTwoPartTwo;
import garmeto.util.SearchPictureThread;
import garmeto.util.SearchTableThread;
import garmeto.util.SystemLogger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Dialog to search for other users, by their Garmeto Id or by their general
 * details. The results are shown as pictures (SearchPictureThread) or as a
 * list (SearchTableThread). A criterion left unset is sent as "Any"; an Id
 * given alone makes a token search.
 */
public class HSearchDialog extends HGenericDialog {

	private final String msg = "<html>Search for other Garmeto users by their Garmeto Id, "
			+ "or by their general details.</html>";

	private JLabel message;
	private JTextField id, cityState;
	private JComboBox country, language, gender, maritalStatus, age;
	private JCheckBox online;
	private JRadioButton picture, list;
	private JButton[] button;
	private JPanel result;
	private DisplayableSearch displayable;

	public HSearchDialog() {
		super();
		init();
	}

	private void init() {
		result = new JPanel(new BorderLayout());
		result.setOpaque(false);
		result.setBorder(new EmptyBorder(0, 10, 0, 10));

		message = new JLabel(msg);
		message.setOpaque(false);
		message.setBorder(new EmptyBorder(10, 10, 5, 10));

		JPanel north = new JPanel(new BorderLayout());
		north.setOpaque(false);
		north.add(message, BorderLayout.NORTH);
		north.add(initCriteria(), BorderLayout.CENTER);

		// The content pane of the inherited dialog holds three regions: message and criteria
		// north, results in the centre, buttons south.
		Container c = this.dialog.getContentPane();
		c.setLayout(new BorderLayout());
		c.add(north, BorderLayout.NORTH);
		c.add(result, BorderLayout.CENTER);
		c.add(initButtons(), BorderLayout.SOUTH);

		setTitle("Garmeto - Search for Other Garmeto Users");
	}

	private JComponent initCriteria() {
		id = new JTextField();
		// City/State starts as "Any", matching the value sent for an unset criterion.
		cityState = new JTextField("Any");
		// Editable boxes accept typed values besides the listed ones; gender and marital status
		// are restricted to their lists.
		country = initComboBox(new String[] { "Any", "Australia", "Canada",
				"China", "India", "Indonesia", "Malaysia", "New Zealand",
				"Philippines", "Singapore", "United Kingdom", "United States" }, true);
		language = initComboBox(WizardStepTwoPartTwo.LANGUAGE, true);
		gender = initComboBox(WizardStepTwoPartOne.withAny(WizardStepOnePartOne.GENDER), false);
		maritalStatus = initComboBox(
				WizardStepTwoPartOne.withAny(WizardStepOnePartOne.MARITAL_STATUS), false);
		age = initComboBox(WizardStepTwoPartOne.AGE, true);
		online = new JCheckBox("Online users only");
		online.setOpaque(false);

		String caption[] = { "Garmeto Id", "Gender", "Country", "Marital Status",
				"City/State", "Age", "Language" };
		// Parallel to caption: entry i is the editor captioned by caption[i], so both arrays must
		// keep the same length and order.
		JComponent criterion[] = { id, gender, country, maritalStatus, cityState,
				age, language };

		// Four columns hold two caption-editor pairs a row; the seven pairs take three and a half
		// rows, and the blank label and the checkbox fill the last half.
		JPanel p = new JPanel(new GridLayout(0, 4, 5, 5));
		p.setOpaque(false);
		for (int i = 0; i < caption.length; i++) {
			p.add(initLabel(caption[i]));
			p.add(criterion[i]);
		}
		p.add(new JLabel());
		p.add(online);
		p.setBorder(new EmptyBorder(0, 10, 0, 10));
		return p;
	}

	private JComboBox initComboBox(String[] items, boolean editable) {
		HWhiteComboBox box = new HWhiteComboBox(items);
		box.setEditable(editable);
		return box;
	}

	private JLabel initLabel(String text) {
		JLabel label = new JLabel(text);
		label.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		return label;
	}

	private JComponent initButtons() {
		ButtonListener listener = new ButtonListener();

		picture = new JRadioButton("Pictures", true);
		list = new JRadioButton("List");
		ButtonGroup group = new ButtonGroup();
		group.add(picture);
		group.add(list);
		picture.setOpaque(false);
		list.setOpaque(false);
		picture.addActionListener(listener);
		// Both radio buttons share the listener and land in its final branch, which restarts the
		// view.
		list.addActionListener(listener);

		// Indices matter: the listener and getAddButton tell the buttons apart by position, 0
		// Search, 1 Add, 2 Close.
		button = new JButton[3];
		button[0] = initButton(FileConstant.BUTTON_DIR + "btn_go.png",
				FileConstant.BUTTON_DIR + "btn_go_on.png",
				FileConstant.BUTTON_DIR + "btn_go_dw.png");
		button[1] = initButton(FileConstant.BUTTON_DIR + "btn_add.png",
				FileConstant.BUTTON_DIR + "btn_add_on.png",
				FileConstant.BUTTON_DIR + "btn_add_dw.png");
		button[2] = initButton(FileConstant.BUTTON_DIR + "btn_close.png",
				FileConstant.BUTTON_DIR + "btn_close_on.png",
				FileConstant.BUTTON_DIR + "btn_close_dw.png");
		button[0].setToolTipText("Search");
		button[1].setToolTipText("Add to Contacts");
		// Add starts disabled, as no user can be selected before a search.
		button[1].setEnabled(false);
		for (int i = 0; i < button.length; i++) {
			button[i].addActionListener(listener);
		}

		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.setOpaque(false);
		p.add(initLabel("View: "));
		p.add(picture);
		p.add(list);
		p.add(Box.createHorizontalGlue());
		p.add(button[0]);
		p.add(button[1]);
		p.add(button[2]);
		p.setBorder(new EmptyBorder(10, 10, 10, 20));
		return p;
	}

	/**
	 * The button adding the selected user to the contacts; the search
	 * results enable it when a user is selected.
	 */
	public JButton getAddButton() {
		return button[1];
	}

	/**
	 * The parent for the profile viewer opened from the results.
	 */
	public Component getContentPanel() {
		return this.dialog.getContentPane();
	}

	public void setDisplayMessage(String html) {
		message.setText(html);
	}

	/**
	 * Shows the search result and restores the cursor. May be called from
	 * any thread.
	 */
	public void showResults(final Cursor restore, final JComponent component) {
		// Search threads call this off the event thread, so the swap and the cursor restore are
		// queued to it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				result.removeAll();
				result.add(component, BorderLayout.CENTER);
				result.revalidate();
				result.repaint();
				dialog.setCursor(restore);
			}
		});
	}

	/**
	 * Stops the previous search and makes a new one for the chosen view.
	 */
	private DisplayableSearch renewSearch(Cursor restore) {
		// The previous search is stopped and cleared before being replaced, and Add is disabled
		// since the old selection is gone.
		if (displayable != null) {
			displayable.stop();
			displayable.clear();
		}
		button[1].setEnabled(false);

		if (list.isSelected()) {
			displayable = new SearchTableThread(this, restore);
		} else {
			displayable = new SearchPictureThread(this, restore);
		}
		return displayable;
	}

	/**
	 * The value of the criterion, "Any" when unset.
	 */
	private static String any(Object value) {
		return WizardStepTwoPartOne.any(value);
	}

	private void search() {
		// The cursor is read before the wait cursor is set, so the search can put the earlier one
		// back through showResults.
		Cursor restore = dialog.getCursor();
		DisplayableSearch d = renewSearch(restore);
		d.getEmptyResult(); // the table view makes its mouse listener there
		// The Id is only trimmed, so an empty Id stays empty; every other criterion goes through
		// any, and the online box sends "true" or "Any".
		d.setParameter(id.getText().trim(), any(country.getSelectedItem()),
				any(cityState.getText()), any(language.getSelectedItem()),
				any(gender.getSelectedItem()), any(maritalStatus.getSelectedItem()),
				any(age.getSelectedItem()), online.isSelected() ? "true" : "Any");

		dialog.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		// Each search runs on its own thread, keeping the dialog responsive.
		new Thread(d).start();
	}

	private class ButtonListener implements ActionListener {
		@Override
		public void actionPerformed(ActionEvent e) {
			Object obj = e.getSource();
			if (obj == button[0]) {
				search();
			} else if (obj == button[1]) {
				// A failed add is logged and the dialog stays open.
				try {
					ContactsManager.addContact(displayable.getSelectedUID(),
							null, dialog, true, true, null);
				} catch (Exception ex) {
					SystemLogger.printException(ex);
				}
			} else if (obj == button[2]) {
				dispose();
			} else {
				// view switched
				Cursor restore = dialog.getCursor();
				showResults(restore, renewSearch(restore).getEmptyResult());
			}
		}
	}
}
