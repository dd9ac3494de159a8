/*
 * Shows one user's live board in Swing: a header with the topic count and a public or private
 * mode, a combo box of that user's topics, and the chosen topic's message followed by its replies.
 * Each row's photo and display name are loaded in the background. init must run once first;
 * updateInfo then sets the board owner and calls refresh, which flags any running loaders and
 * starts a TopicThread. That thread fills the shared summary vector and passes every UI change
 * through SwingUtilities.invokeLater. The static topic field holds the shown topic and is shared
 * by every instance of this panel.
 */
package garmeto.client.widget.panel;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.HaltThread;
import garmeto.arch.core.JITComponent;
import garmeto.arch.metadata.MetaLiveBoard;
import garmeto.arch.param.TopicData;
import garmeto.client.CommunityManager;
import garmeto.client.DataBrowsingManager;
import garmeto.client.GalleryManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HDatePicker;
import garmeto.client.widget.HPlainComboBox;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.dialog.HTopicReplyDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class BrowseLiveBoardPanel extends JPanel implements JITComponent,
		HaltThread {

	private static final long serialVersionUID = -1567267122878973055L;

	/**
	 * Guards init so the header, vectors and listener are built only once; later calls change
	 * nothing.
	 */
	private boolean isInit;

	private JLabel mode;

	/**
	 * Center label shown when the board blocks viewing; setPrivateDisplay adds it if absent and
	 * setPublicDisplay removes it.
	 */
	private JLabel bl;

	private JLabel info;

	/**
	 * Reference of the shown topic, static so setTopic reaches every panel; the topic's own row
	 * also passes it to createDateTime, so it is parsed as epoch milliseconds.
	 */
	private static String topic;

	/**
	 * Board owner's user id, used by TopicThread to fetch summaries and topics and by ReplyAction
	 * when posting.
	 */
	private String id;

	/**
	 * Current center component, replaced by setContent or setErrorMessage and removed by
	 * removeContent and DeleteAction.
	 */
	private JPanel content;

	private HPlainComboBox title;

	private JPanel itemPanel;

	private JPanel dataPanel;

	/**
	 * Topic summaries the combo box is built from; DeleteAction and TitleListener read it by the
	 * combo box's selected index, so positions must line up, and every access is under its own
	 * lock.
	 */
	private Vector<SummaryTopic> sum;

	/**
	 * Loading animation shown in each row's photo button until its DataLoadingThread sets the
	 * scaled photo.
	 */
	private final String miscPic = FileConstant.MISC_DIR + "misc_loading.gif";

	/**
	 * lbh is the hover border and emh the idle one; both are 1 pixel wide, so swapping them on
	 * hover does not shift the button.
	 */
	private LineBorder lbh = new LineBorder(new Color(199, 18, 19), 1);

	private EmptyBorder emh = new EmptyBorder(1, 1, 1, 1);

	/**
	 * Recipient value for the topic's own row; createDetailedPanel compares against it to leave
	 * out the separator line.
	 */
	private final String all = "All";

	/**
	 * Display names gathered by the row loaders without duplicates, offered as recipients in the
	 * reply dialog.
	 */
	private Vector<String> who;

	private ItemListener titleListener;

	/**
	 * Row loaders still tracked so stopThreads can flag them; it is created in init, so
	 * stopThreads before init skips it through its null check.
	 */
	private Vector<DataLoadingThread> dthread;

	private TopicThread tthread;

	public BrowseLiveBoardPanel() {
		super(new BorderLayout());
		setOpaque(false);
	}

	/**
	 * Needs title to exist already, which is why setContent calls createTitleSelector first.
	 */
	private void createTitleHeader() {
		itemPanel = new JPanel(new BorderLayout());

		itemPanel.setOpaque(true);
		itemPanel.setBackground(new Color(255, 213, 139));

		CompoundBorder cb1 = new CompoundBorder(new LineBorder(new Color(255,
				163, 2), 1), new EmptyBorder(1, 5, 1, 3));
		itemPanel.setBorder(cb1);

		itemPanel.add(title, BorderLayout.CENTER);
	}

	private void createTitleSelector() {
		// A new combo box is built from the current summaries on every setContent, so listeners
		// never pile up on an old one.
		title = new HPlainComboBox(sum);
		title.setEditable(false);
		title.setEditableWhenClicked(false);
		title.setBorder(new EmptyBorder(0, 0, 3, 5));
		title.setSelectionFont(DefaultTheme.DEFAULT_TITLE_TXT_FONT);
	}

	/**
	 * Builds the red time badge from a millisecond timestamp in the default time zone; a
	 * non-numeric ts throws NumberFormatException out of this method.
	 */
	private Component createDateTime(String ts) {
		GregorianCalendar gc = new GregorianCalendar();
		gc.setTimeInMillis(new Long(ts).longValue());

		// Calendar.HOUR is the 12-hour field running 0 to 11, so noon and midnight show as 00; one
		// digit is padded, e.g. 9 becomes "09".
		String hr = gc.get(Calendar.HOUR) + "";
		if (hr.length() < 2)
			hr = "0" + hr;

		String min = gc.get(Calendar.MINUTE) + "";
		if (min.length() < 2)
			min = "0" + min;

		int day = gc.get(Calendar.DAY_OF_MONTH);
		int month = gc.get(Calendar.MONTH);
		int year = gc.get(Calendar.YEAR);

		String am = "am";
		int n = gc.get(Calendar.AM_PM);
		if (n != Calendar.AM)
			am = "pm";

		// MONTH is indexed with the zero-based Calendar.MONTH; day 3, hour 9, minute 5, pm gives
		// "3 <name> <year> 09:05pm".
		String date = day + " " + HDatePicker.MONTH[month] + " " + year + " "
				+ hr + ":" + min + am;

		JLabel datetime = new JLabel(date, ResourceLocater.getImageIcon(
				FileConstant.ICON_DIR + "icon_time_small.png"),
				SwingConstants.TRAILING);
		datetime.setOpaque(true);
		datetime.setFont(DefaultTheme.DEFAULT_TIME_FONT);
		datetime.setBackground(new Color(228, 62, 62));
		datetime.setForeground(Color.white);
		datetime.setBorder(new EmptyBorder(1, 2, 1, 2));

		JPanel dt = new JPanel(new BorderLayout());
		dt.setOpaque(false);
		dt.add(datetime, BorderLayout.NORTH);

		return dt;
	}

	/**
	 * Builds one message row: the photo and name column on the left, with the time badge, reply
	 * button, recipient and body on the right, then starts a loader that fills in the name and
	 * photo.
	 */
	private Component createDetailedPanel(String displayID, String body,
			String who, String ts) {
		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setOpaque(false);

		int in = 5;

		// Reply rows get a 1-pixel grey separator above them, and the top inset grows from 5 to 8
		// so the badge and photo sit below the line; a reply addressed to the value of all looks
		// like the topic row.
		if (all.compareTo(who) != 0) {
			JLabel jl = new JLabel();
			jl.setOpaque(true);
			jl.setPreferredSize(new Dimension(50, 1));
			jl.setBackground(DefaultTheme.GREY_LINE_SEPARATOR_THEME);
			contentPanel.add(jl, BorderLayout.NORTH);
			in = (in + 3);
		}

		Component datetime = createDateTime(ts);

		JButton reply = new JButton(ResourceLocater.getImageIcon(
				FileConstant.ICON_DIR + "icon_replyboard.png"));
		// Stays disabled until the loader finds a display name and hands it to this button's
		// ReplyAction.
		reply.setEnabled(false);
		reply.setContentAreaFilled(false);
		reply.setFocusPainted(false);
		reply.setBorder(emh);
		// ReplyAction must be the first action listener, since DataLoadingThread fetches
		// getActionListeners()[0] and casts it.
		reply.addActionListener(new ReplyAction());
		reply.addMouseListener(new HighlightAction(reply));
		reply.setToolTipText("Reply to this message");

		JPanel menuPanel = new JPanel(new BorderLayout());
		menuPanel.setOpaque(false);
		menuPanel.setBorder(new EmptyBorder(in, 0, 0, 5));
		menuPanel.add(datetime, BorderLayout.WEST);
		menuPanel.add(reply, BorderLayout.EAST);

		JPanel thanks = new JPanel(new BorderLayout());
		thanks.setOpaque(false);
		thanks.add(menuPanel, BorderLayout.NORTH);

		JPanel msgPanel = new JPanel(new BorderLayout());
		msgPanel.setOpaque(false);

		JLabel to = new JLabel("To: " + who);
		to.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		msgPanel.add(to, BorderLayout.NORTH);

		JTextArea msgText = new JTextArea(body);
		msgText.setOpaque(false);
		msgText.setEditable(false);
		msgText.setWrapStyleWord(true);
		msgText.setLineWrap(true);
		msgPanel.add(msgText, BorderLayout.CENTER);

		thanks.add(msgPanel, BorderLayout.CENTER);

		contentPanel.add(thanks, BorderLayout.CENTER);

		JButton ct = new JButton(ResourceLocater.getImageIcon(miscPic));
		ct.setBorder(new LineBorder(Color.white, 1));
		ct.setContentAreaFilled(false);
		ct.setFocusPainted(false);

		JPanel user = new JPanel(new BorderLayout());
		user.setOpaque(false);

		JLabel loadingText = new JLabel("Updating...");
		loadingText.setHorizontalAlignment(SwingConstants.CENTER);
		user.add(ct, BorderLayout.CENTER);
		user.add(loadingText, BorderLayout.SOUTH);

		// Fixed width of 50 matches the 50x50 scaled photo, so a long name does not widen the
		// column.
		loadingText.setPreferredSize(new Dimension(50,
				loadingText.getPreferredSize().height));

		JPanel userPanel = new JPanel(new BorderLayout());
		userPanel.setOpaque(false);
		userPanel.add(user, BorderLayout.NORTH);
		userPanel.setBorder(new EmptyBorder(in, 5, 0, 10));

		contentPanel.add(userPanel, BorderLayout.WEST);
		contentPanel.setBorder(new EmptyBorder(5, 5, 1, 5));

		// Display name, photo and reply target are loaded in the background
		DataLoadingThread task = new DataLoadingThread(displayID, ct,
				loadingText, reply);
		// Added under the same lock stopThreads holds while it flags and clears, so no task slips
		// in between.
		synchronized (dthread) {
			dthread.add(task);
		}
		Thread t2 = new Thread(task);
		t2.setPriority(Thread.MIN_PRIORITY);
		t2.start();

		return contentPanel;
	}

	public void init() {
		if (!isInit) {
			dthread = new Vector<DataLoadingThread>(15);

			bl = new JLabel(
					"<html>User has disallowed public viewing of this topic.</html>");
			bl.setOpaque(false);
			bl.setHorizontalAlignment(SwingConstants.CENTER);
			bl.setVerticalAlignment(SwingConstants.CENTER);

			sum = new Vector<SummaryTopic>(20);
			who = new Vector<String>();
			titleListener = new TitleListener();

			Component header = initHeader();
			add(header, BorderLayout.NORTH);

			setBorder(new EmptyBorder(0, 1, 0, 1));
		}

		isInit = true;
	}

	private JComponent initHeader() {
		JPanel header = new JPanel(new BorderLayout());
		header.setOpaque(true);
		header.setBackground(new Color(206, 206, 206));
		header.setBorder(new EmptyBorder(3, 15, 3, 15));

		info = new JLabel("Updating...");
		info.setOpaque(false);
		info.setFont(new Font("Tahoma", Font.PLAIN, 12));

		mode = new JLabel("Updating...");
		mode.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
		mode.setOpaque(false);

		header.add(info, BorderLayout.WEST);
		header.add(mode, BorderLayout.EAST);

		return header;
	}

	public boolean isInit() {
		return isInit;
	}

	/**
	 * Order matters: old loaders are flagged before labels reset and the new TopicThread starts,
	 * so stale threads stop at their next check instead of writing into the new view.
	 */
	public void refresh() {
		stopThreads();
		resetData();

		tthread = new TopicThread(id, topic);
		Thread t = new Thread(tthread);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	public void resetData() {
		info.setText("Loading, Please wait...");
		info.revalidate();
		info.repaint();

		mode.setText("Updating...");
		mode.revalidate();
		mode.repaint();
	}

	/**
	 * The caller has already removed content, so the blocked label fills the center on its own.
	 */
	private void setPrivateDisplay(int total) {
		bl.revalidate();
		info.setText("<html><b>" + total + "</b> Topic(s) in My Board</html>");
		mode.setText("Private");
		if (!isAncestorOf(bl)) {
			add(bl, BorderLayout.CENTER);
			this.revalidate();
			this.repaint();
		}
	}

	private void setPublicDisplay(int total) {
		info.setText("<html><b>" + total + "</b> Topic(s) in My Board</html>");
		mode.setText("Public");
		if (isAncestorOf(bl)) {
			remove(bl);
			this.revalidate();
			this.repaint();
		}
	}

	/**
	 * Changes the topic for every instance; it takes effect on the next refresh.
	 */
	public static void setTopic(String topic) {
		BrowseLiveBoardPanel.topic = topic;
	}

	/**
	 * sum must hold an entry whose ref equals topic; otherwise indexOf gives -1 and get throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private void setContent(MetaLiveBoard lb) {
		content = new JPanel(new BorderLayout());
		content.setOpaque(false);

		createTitleSelector();
		createTitleHeader();

		JButton delete = new JButton(ResourceLocater.getImageIcon(
				FileConstant.ICON_DIR + "icon_delete.png"));
		delete.setContentAreaFilled(false);
		delete.setFocusPainted(false);
		delete.setBorder(emh);
		delete.addMouseListener(new HighlightAction(delete));
		delete.setToolTipText("Delete this topic");

		// Only the owner of the board may delete its topics
		String uid = HLoginPanel.getUID();
		// A user who is not the board owner sees the delete button disabled and gets no
		// DeleteAction.
		if (uid.compareTo(lb.getUID()) != 0) {
			delete.setEnabled(false);
		} else
			delete.addActionListener(new DeleteAction());

		itemPanel.add(delete, BorderLayout.EAST);

		content.add(itemPanel, BorderLayout.NORTH);

		// equals compares only ref, so the title given here does not affect the lookup.
		SummaryTopic ti = new SummaryTopic(topic, lb.getTitle());
		synchronized (sum) {
			title.setSelectedItem(sum.get(sum.indexOf(ti)));
		}

		dataPanel = new JPanel();
		dataPanel.setOpaque(false);
		dataPanel.setLayout(new BoxLayout(dataPanel, BoxLayout.Y_AXIS));

		// The topic row uses the owner as author, all as recipient and the topic reference as its
		// timestamp.
		Component data = createDetailedPanel(lb.getUID(), lb.getMessage(),
				all, topic);
		dataPanel.add(data);

		JPanel scrollPane = new JPanel(new BorderLayout());
		scrollPane.setOpaque(false);
		scrollPane.add(dataPanel, BorderLayout.NORTH);
		scrollPane.setBorder(new EmptyBorder(0, 0, 0, 12));

		HScrollPane jsp = new HScrollPane(scrollPane);
		jsp.setOpaque(false);
		jsp.getViewport().setOpaque(false);
		jsp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		content.add(jsp, BorderLayout.CENTER);

		this.add(content, BorderLayout.CENTER);

		// Each reply row holds: user id, recipient, message, timestamp
		String[][] replies = lb.getReplies();
		if (replies != null && replies.length > 0) {
			// Replies are appended in array order beneath the topic row; each row starts its own
			// loader, so n replies start n+1 threads.
			for (int i = 0; i < replies.length; i++) {
				data = createDetailedPanel(replies[i][0], replies[i][2],
						replies[i][1], replies[i][3]);
				dataPanel.add(data);
			}
		}
	}

	/**
	 * Only sets stop flags: a loader inside a blocking manager call finishes that call, then
	 * returns at its next check without using the result.
	 */
	public void stopThreads() {
		if (dthread != null && !dthread.isEmpty()) {
			synchronized (dthread) {
				Object[] tasks = dthread.toArray();
				for (int i = 0; i < tasks.length; i++) {
					DataLoadingThread t = (DataLoadingThread) tasks[i];
					t.setStop(true);
				}
				dthread.clear();
			}
		}

		if (tthread != null)
			tthread.setStop(true);
	}

	/**
	 * With no topic chosen, the first summary's reference is used; with no summaries topic stays
	 * null for the TopicThread.
	 */
	public void updateInfo(String id) {
		this.id = id;

		if (topic == null) {
			String[][] summary = CommunityManager.getTopicSummary(this.id);
			if (summary != null && summary.length > 0)
				topic = summary[0][0];
		}
		refresh();
	}

	private class TopicThread implements Runnable {

		private String uid;
		private String ref;
		private boolean isStop;

		protected TopicThread(String uid, String ref) {
			this.uid = uid;
			this.ref = ref;
		}

		/**
		 * The summary list is cleared before the stop check, so even a stopped thread leaves it
		 * empty.
		 */
		public void run() {
			if (sum != null) {
				synchronized (sum) {
					sum.clear();
				}
			}

			if (isStop)
				return;

			final String[][] summary = CommunityManager.getTopicSummary(uid);
			if (summary != null && summary.length > 0) {
				// Duplicates are skipped through SummaryTopic.equals, so two summaries with the
				// same reference give one combo entry.
				for (int i = 0; i < summary.length;) {
					if (isStop)
						return;

					SummaryTopic mt = new SummaryTopic(summary[i][0],
							summary[i][1]);
					synchronized (sum) {
						if (!sum.contains(mt))
							sum.add(mt);
					}

					i++;
				}
			}

			if (isStop)
				return;

			// Four outcomes follow: no data shows public with 0, blocked shows private with its
			// total, an error shows public with the summary count plus the message, otherwise
			// public with the total and the topic content.
			final TopicData data = CommunityManager.getTopic(uid, ref);
			if (data == null) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						removeContent();
						setPublicDisplay(0);
					}
				});

				return;
			}

			if (data.isBlocked) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						removeContent();
						setPrivateDisplay(data.total);
					}
				});

				return;
			}

			if (data.isError) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						removeContent();
						if (summary != null && summary.length > 0)
							setPublicDisplay(summary.length);
						else
							setPublicDisplay(0);

						// Clearing topic makes the next updateInfo fall back to the first summary
						// instead of the topic that failed.
						topic = null;
						setErrorMessage(data.errMsg);
					}
				});

				return;
			}

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					removeContent();
					setPublicDisplay(data.total);
				}
			});

			if (isStop)
				return;

			if (data.topic != null) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Checked again on the event thread, since a stop may arrive between
						// posting this task and its running.
						if (isStop)
							return;

						setContent(data.topic);
						content.revalidate();
						content.repaint();
						revalidate();
						repaint();

						// Attached only after setContent has selected the current topic, so that
						// selection does not fire TitleListener and start another refresh.
						title.addItemListener(titleListener);
					}
				});
			}
		}

		/**
		 * Runs on the event thread from invokeLater; the label replaces whatever was removed just
		 * before.
		 */
		private void setErrorMessage(String msg) {
			content = new JPanel(new BorderLayout());
			content.setOpaque(false);

			JLabel err = new JLabel(msg);
			err.setHorizontalAlignment(SwingConstants.CENTER);
			content.add(err, BorderLayout.CENTER);

			add(content, BorderLayout.CENTER);
		}

		private void removeContent() {
			if (content != null) {
				remove(content);
				revalidate();
				repaint();
			}
		}

		protected void setStop(boolean isStop) {
			this.isStop = isStop;
		}
	}

	/**
	 * The button is disabled during the operation; index i points into both the combo box and sum.
	 */
	private class DeleteAction implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			JButton b = (JButton) ae.getSource();
			b.setEnabled(false);

			int i = title.getSelectedIndex();
			if (i >= 0) {
				SummaryTopic t = null;
				synchronized (sum) {
					t = (SummaryTopic) sum.get(i);
				}

				if (t == null) {
					HOptionDialog.showMessageDialog(content,
							"Garmeto - Topic Selection Error",
							"Selected topic is invalid.");
				} else {
					int op = HOptionDialog
							.showConfirmationDialog(
									content,
									"Garmeto - Delete Topic?",
									"<html>You have selected to remove the current topic.<br><br><center><b>Do you really want to delete it?</b></center></html>",
									JOptionPane.YES_NO_OPTION);
					if (op == JOptionPane.YES_OPTION) {
						boolean isRemoved = CommunityManager.removeTopic(t.ref);
						if (isRemoved) {
							title.removeItemAt(i);

							if (title.getItemCount() > 0) {
								// Selecting index 0 fires TitleListener when it changes the
								// selection, which loads that topic.
								title.setSelectedIndex(0);
								b.setEnabled(true);
							} else {
								// With no topics left, the content is removed and the header shows
								// 0 topics; the button stays disabled.
								if (content != null) {
									remove(content);
									revalidate();
									repaint();

									setPublicDisplay(0);
								}
							}

							return;
						}

						HOptionDialog
								.showMessageDialog(content,
										"Garmeto - Remove Topic Error",
										"Unable to remove selected topic.");
					}
				}
			}

			// Re-enables the button after a cancel or a failed removal, but only while topics
			// remain.
			if (title.getItemCount() > 0)
				b.setEnabled(true);
		}
	}

	/**
	 * One combo box entry: toString gives the shown title, and equality uses only ref, so entries
	 * with a null ref never match anything, not even themselves.
	 */
	private class SummaryTopic {

		protected String ref;
		protected String title;

		protected SummaryTopic(String ref, String title) {
			this.ref = ref;
			this.title = title;
		}

		public String toString() {
			return title;
		}

		public boolean equals(Object obj) {
			if (obj instanceof SummaryTopic) {
				SummaryTopic s = (SummaryTopic) obj;
				if (ref != null && s.ref != null)
					return ref.compareTo(s.ref) == 0;
			}
			return false;
		}
	}

	/**
	 * Fills one row off the event thread: display name, recipient list, reply target, profile
	 * link, then photo; the stop flag is checked after each slow call.
	 */
	private class DataLoadingThread implements Runnable {

		private String uid;
		private JButton photo;
		private JLabel name;
		private JButton butt;
		private boolean isStop;

		private final String miscPic = FileConstant.MISC_DIR
				+ "misc_default.jpg";

		protected DataLoadingThread(String uid, JButton photo, JLabel name,
				JButton butt) {
			this.uid = uid;
			this.photo = photo;
			this.name = name;
			this.butt = butt;
		}

		public void run() {
			Thread.yield();

			if (isStop)
				return;

			String displayName = DataBrowsingManager.getDisplayName(uid, false);
			if (isStop)
				return;

			// Without a name the label keeps "Updating..." and the reply button stays disabled.
			if (displayName != null && displayName.length() > 0) {
				name.setText(displayName);
				name.setToolTipText(displayName);

				synchronized (who) {
					if (!who.contains(displayName))
						who.add(displayName);
				}

				ReplyAction ra = (ReplyAction) butt.getActionListeners()[0];
				ra.setWho(displayName);
				butt.setEnabled(true);
			}

			if (isStop)
				return;

			photo.setToolTipText("Click to view my profile");
			photo.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			// Added whether or not a name was found, so the profile may open with a null name.
			photo.addActionListener(new ProfileListener(uid, displayName));

			if (isStop)
				return;

			ImageIcon icn = GalleryManager.grabUserImage(uid);
			if (isStop)
				return;

			// A missing user image falls back to the default picture; both are scaled to 50x50 to
			// fit the row column.
			Image img = null;
			if (icn != null)
				img = icn.getImage();
			else
				img = ResourceLocater.getImage(miscPic);

			img = img.getScaledInstance(50, 50, Image.SCALE_SMOOTH);
			icn = new ImageIcon(img);
			photo.setIcon(icn);
		}

		protected void setStop(boolean isStop) {
			this.isStop = isStop;
		}
	}

	private class HighlightAction extends MouseAdapter {

		private JButton butt;

		protected HighlightAction(JButton butt) {
			this.butt = butt;
		}

		public void mouseEntered(MouseEvent e) {
			butt.setOpaque(true);
			butt.setBackground(DefaultTheme.LIGHT_PINK_THEME);
			butt.setBorder(lbh);
		}

		public void mouseExited(MouseEvent e) {
			butt.setOpaque(false);
			butt.setBorder(emh);
		}
	}

	/**
	 * Opens a 360x240 reply dialog listing the known names, with the row's author preselected once
	 * the loader has set it.
	 */
	private class ReplyAction implements ActionListener {
		private final int w = 360;
		private final int h = 240;
		private String whom;

		public void actionPerformed(ActionEvent ae) {
			final HTopicReplyDialog hd = new HTopicReplyDialog(
					DataBrowsingManager.getBrowseViewerDialog(), who);
			hd.setSize(w, h);
			hd.setMinimumSize(w, h);
			hd.setLocationRelativeToParent();

			if (whom != null && whom.length() > 0)
				hd.setSelectedItem(whom);

			hd.setModal(true);
			hd.setVisible(true);

			// Posting runs on its own thread; on success refresh reloads the topic so the new
			// reply appears.
			if (!hd.isCancel()) {
				Thread t1 = new Thread(new Runnable() {
					public void run() {
						// Reads the static topic when sending, so it targets whatever topic is
						// current at that moment.
						boolean isReply = CommunityManager.addReply(topic, id,
								hd.getName(), hd.getMessage());
						if (isReply) {
							refresh();
						} else {
							HOptionDialog
									.showMessageDialog(
											"Garmeto - Add Reply Error",
											"<html>System was unable to add your new live board reply.<br>Server may be busy, please try again later.</html>");
						}
					}
				});
				t1.setPriority(Thread.MIN_PRIORITY);
				t1.start();
			}
		}

		protected void setWho(String who) {
			this.whom = who;
		}
	}

	private class TitleListener implements ItemListener {
		public void itemStateChanged(ItemEvent ie) {
			// Only SELECTED events act, so the DESELECTED event of the same change does not
			// trigger a second refresh.
			if (ie.getStateChange() == ItemEvent.SELECTED) {
				int i = title.getSelectedIndex();

				SummaryTopic mt = null;
				synchronized (sum) {
					mt = (SummaryTopic) sum.get(i);
				}

				if (mt != null) {
					topic = mt.ref;
					refresh();
				}
			}
		}
	}

	private class ProfileListener implements ActionListener {

		private String id;
		private String name;

		public ProfileListener(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public void actionPerformed(ActionEvent ae) {
			// info serves as the parent component for the profile display.
			DataBrowsingManager.displayProfile(info, id, name);
		}
	}
}
