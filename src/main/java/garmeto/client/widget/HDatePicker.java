/*
 * Swing panel for picking a day: previous and next buttons around a month-and-year title, above a
 * seven-column grid of weekday headers and one toggle button per day. The single Calendar in
 * selected holds the chosen date; the month buttons and setSelectedMonth go through select, which
 * changes it and has initDays rebuild the title and grid, while a day button only sets its day.
 * getCalendar copies the date into a fresh calendar at midnight in the JVM default time zone.
 */
package garmeto.client.widget;

import garmeto.client.lnf.DefaultTheme;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Date picker: month navigation above a grid of the days of that month.
 * The date is taken in the local time zone.
 */
public class HDatePicker extends JPanel {

	private static final long serialVersionUID = 8530167407151629940L;

	/** month names indexed by Calendar.MONTH */
	public static final String[] MONTH = { "January", "February", "March", "April", "May", "June", "July",
			"August", "September", "October", "November", "December" };

	private static final String[] DAY = { "Su", "Mo", "Tu", "We", "Th", "Fr", "Sa" };

	// selected day, month and year
	private Calendar selected;

	private JLabel title;
	private JPanel days;
	private EmptyBorder cellBorder = new EmptyBorder(1, 1, 1, 1);

	public HDatePicker() {
		super(new BorderLayout());
		selected = new GregorianCalendar();
		init();
	}

	private void init() {
		setOpaque(false);
		setBorder(new EmptyBorder(2, 2, 2, 2));

		JButton prev = initButton("<");
		JButton next = initButton(">");
		prev.addActionListener(new MonthAction(-1));
		next.addActionListener(new MonthAction(1));

		title = new JLabel();
		title.setHorizontalAlignment(SwingConstants.CENTER);
		title.setFont(DefaultTheme.DEFAULT_BOLD_FONT);

		JPanel nav = new JPanel(new BorderLayout());
		nav.setOpaque(false);
		nav.add(prev, BorderLayout.WEST);
		nav.add(title, BorderLayout.CENTER);
		nav.add(next, BorderLayout.EAST);
		add(nav, BorderLayout.NORTH);

		// Zero rows with seven columns lets the grid grow: the headers fill the first row and the
		// days wrap each week.
		days = new JPanel(new GridLayout(0, 7));
		days.setOpaque(false);
		add(days, BorderLayout.CENTER);

		initDays();
	}

	private JButton initButton(String text) {
		JButton b = new JButton(text);
		b.setBorder(new EmptyBorder(1, 6, 1, 6));
		b.setFocusPainted(false);
		return b;
	}

	/**
	 * Rebuilds the title and the day grid for the selected month.
	 */
	private void initDays() {
		title.setText(MONTH[selected.get(Calendar.MONTH)] + " " + selected.get(Calendar.YEAR));
		// Drops the previous month's cells; without it each rebuild would append to the grid.
		days.removeAll();
		for (int i = 0; i < DAY.length; i++) {
			JLabel label = new JLabel(DAY[i]);
			label.setHorizontalAlignment(SwingConstants.CENTER);
			label.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
			days.add(label);
		}

		Calendar first = (Calendar) selected.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// Pads the first week up to the 1st's weekday: if the 1st is a Wednesday, DAY_OF_WEEK is
		// 4, so counting from SUNDAY (1) adds three blanks under Su, Mo and Tu.
		for (int i = Calendar.SUNDAY; i < first.get(Calendar.DAY_OF_WEEK); i++) {
			days.add(new JLabel());
		}

		// Grouping keeps one day toggled at a time, so a click moves the highlight without a
		// rebuild.
		ButtonGroup group = new ButtonGroup();
		int max = selected.getActualMaximum(Calendar.DAY_OF_MONTH);
		for (int d = 1; d <= max; d++) {
			JToggleButton b = new JToggleButton("" + d);
			b.setFont(DefaultTheme.DEFAULT_FONT);
			b.setBorder(cellBorder);
			b.setFocusPainted(false);
			b.setSelected(d == selected.get(Calendar.DAY_OF_MONTH));
			b.addActionListener(new DayAction(d));
			group.add(b);
			days.add(b);
		}
		days.revalidate();
		days.repaint();
	}

	/**
	 * @param month month as Calendar.MONTH (0 = January)
	 */
	public void setSelectedMonth(int month) {
		select(selected.get(Calendar.YEAR), month);
	}

	/**
	 * Moves to the given month, keeping the day where that month has it.
	 */
	private void select(int year, int month) {
		int day = selected.get(Calendar.DAY_OF_MONTH);
		// Setting the day to 1 first keeps the month change from overflowing; the old day is then
		// clamped, so January 31 moved to February 2023 becomes min(31, 28) = 28.
		selected.set(Calendar.DAY_OF_MONTH, 1);
		selected.set(Calendar.YEAR, year);
		selected.set(Calendar.MONTH, month);
		selected.set(Calendar.DAY_OF_MONTH, Math.min(day, selected.getActualMaximum(Calendar.DAY_OF_MONTH)));
		initDays();
	}

	/**
	 * @return a new Calendar at the start of the selected day, in the selected time zone
	 */
	public Calendar getCalendar() {
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone(getTimeZone()));
		// clear() drops the time fields, so the result is midnight of the selected date in the
		// zone getTimeZone names.
		cal.clear();
		cal.set(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH));
		return cal;
	}

	/**
	 * @return id of the time zone of the date
	 */
	public String getTimeZone() {
		return TimeZone.getDefault().getID();
	}

	private class MonthAction implements ActionListener {
		private int step;

		protected MonthAction(int step) {
			this.step = step;
		}

		public void actionPerformed(ActionEvent e) {
			// Works on a copy set to the 1st, so adding the step never clamps the day and the
			// month carries into the year: December 2023 plus 1 is January 2024; select then
			// restores the day.
			Calendar c = (Calendar) selected.clone();
			c.set(Calendar.DAY_OF_MONTH, 1);
			c.add(Calendar.MONTH, step);
			select(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
		}
	}

	private class DayAction implements ActionListener {
		private int day;

		protected DayAction(int day) {
			this.day = day;
		}

		public void actionPerformed(ActionEvent e) {
			// Only the field changes; the grid is not rebuilt.
			selected.set(Calendar.DAY_OF_MONTH, day);
		}
	}
}
