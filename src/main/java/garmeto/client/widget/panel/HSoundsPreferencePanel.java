/*
 * Lets the user give each of eight client events its own alert sound and mute flag, and saves
 * those choices. Each SoundEventMap entry holds the state being edited; the JList shows these same
 * entries, so setting their fields changes the list's data directly. On construction the entries
 * are filled from one ".state" file per event, with fallbacks to the default wav names. ListAction
 * moves the text field's value into the last selected entry before it shows the next one.
 * applyAudioSettings must therefore flush the current text first; it then writes every file and
 * passes each setting to its consumer class.
 */
package garmeto.client.widget.panel;

import garmeto.arch.core.FileConstant;
import garmeto.client.AppointmentReminder;
import garmeto.client.SessionManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.lnf.HCheckBoxUI;
import garmeto.client.lnf.TextCellRenderer;
import garmeto.client.player.AudioPlayer;
import garmeto.client.widget.MessageDisplayPane;
import garmeto.client.widget.dialog.HFileChooserDialog;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.util.DataIOHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class HSoundsPreferencePanel extends HPreferencePanel
{
	private static final long serialVersionUID = -8034922287997211774L;
	/**
	 * Holds the entries of eventMap; its selection decides which entry the file field and the
	 * "Mute this sound" box are editing.
	 */
	private JList eventList;
	private static final String[] eventLabel = { "Signing in to Garmeto",
			"Contact comes online", "New items are received",
			"There are online appointment requests",
			"There are matching profiles", "Instant messaging is initiated",
			"Instant messages are received", "Notified of appointment" };
	private static final String[] eventFile = { "signin.wav",
			"contact_online.wav", "item_received.wav",
			"online_appointment.wav", "matching_profile.wav",
			"im_initiated.wav", "im_receive.wav", "appointment.wav" };
	/**
	 * These indexes must match the positions in eventLabel, eventFile and eventMap, and the order
	 * of the eight restore and save calls.
	 */
	public static final int SIGNIN = 0;
	public static final int CONTACT = 1;
	public static final int ITEM = 2;
	public static final int APPOINTMENT = 3;
	public static final int MATCHED = 4;
	public static final int IM_INIT = 5;
	public static final int IM_RECV = 6;
	public static final int APPT_REACHED = 7;
	/**
	 * Starts out with the default wav names, unmuted; restoreAll replaces these values with any
	 * stored ones.
	 */
	private SoundEventMap[] eventMap = { new SoundEventMap(eventLabel[SIGNIN],
			eventFile[SIGNIN]),
			new SoundEventMap(eventLabel[CONTACT], eventFile[CONTACT]),
			new SoundEventMap(eventLabel[ITEM], eventFile[ITEM]),
			new SoundEventMap(eventLabel[APPOINTMENT], eventFile[APPOINTMENT]),
			new SoundEventMap(eventLabel[MATCHED], eventFile[MATCHED]),
			new SoundEventMap(eventLabel[IM_INIT], eventFile[IM_INIT]),
			new SoundEventMap(eventLabel[IM_RECV], eventFile[IM_RECV]),
			new SoundEventMap(eventLabel[APPT_REACHED], eventFile[APPT_REACHED]) };
	private JTextField soundFile;
	private Dialog parent;
	private HCheckBoxUI cbui;
	private CheckBoxChangedAction cbca;
	private JCheckBox muteCurrent;
	private JCheckBox muteAll;

	/**
	 * Each event has its own state file under the audio directory, holding one "sound:mute" line.
	 */
	private static String signinAlertFile = FileConstant.AUDIO_DIR
			+ File.separator + "signin.state";
	private static String contactsAlertFile = FileConstant.AUDIO_DIR
			+ File.separator + "contacts.state";
	private static String itemsAlertFile = FileConstant.AUDIO_DIR
			+ File.separator + "items.state";
	private static String appointmentsAlertFile = FileConstant.AUDIO_DIR
			+ File.separator + "appointment.state";
	private static String matchedAlertFile = FileConstant.AUDIO_DIR
			+ File.separator + "matched.state";
	private static String imInitAlertFile = FileConstant.AUDIO_DIR
			+ File.separator + "iminit.state";
	private static String imRecvAlertFile = FileConstant.AUDIO_DIR
			+ File.separator + "imreceived.state";
	private static String apptReachedAlertFile = FileConstant.AUDIO_DIR
			+ File.separator + "apptreached.state";

	private JButton browse;
	private JButton play;

	/**
	 * The entry whose sound path the text field is showing; it is null until the first selection.
	 */
	private SoundEventMap prev;

	public HSoundsPreferencePanel(Dialog parent)
	{
		super(new BorderLayout());

		this.parent = parent;

		init();
	}

	/**
	 * Writes and applies all eight events in order; if any save throws, the events before it stay
	 * saved and applied, the ones after it are skipped, and one error dialog is shown.
	 */
	public void applyAudioSettings()
	{
		try
		{
			// ListAction copies the field back only when the selection changes, so without this
			// step an edit to the selected event would be lost.
			if (prev != null)
			{
				prev.sound = soundFile.getText();
			}

			saveAudioSetting(eventMap[SIGNIN], new File(signinAlertFile));
			HLoginPanel.setAudioAlert(eventMap[SIGNIN].sound,
					eventMap[SIGNIN].isMute);

			saveAudioSetting(eventMap[CONTACT], new File(contactsAlertFile));
			SessionManager.setAudioAlert(eventMap[CONTACT].sound,
					eventMap[CONTACT].isMute);

			saveAudioSetting(eventMap[ITEM], new File(itemsAlertFile));
			HItemsPanel.setAudioAlert(eventMap[ITEM].sound,
					eventMap[ITEM].isMute);

			saveAudioSetting(eventMap[APPOINTMENT], new File(
					appointmentsAlertFile));
			HAppointmentsPanel.setAudioAlert(eventMap[APPOINTMENT].sound,
					eventMap[APPOINTMENT].isMute);

			saveAudioSetting(eventMap[MATCHED], new File(matchedAlertFile));
			HMatchedPanel.setAudioAlert(eventMap[MATCHED].sound,
					eventMap[MATCHED].isMute);

			saveAudioSetting(eventMap[IM_INIT], new File(imInitAlertFile));
			MessageDisplayPane.setInitAudioAlert(eventMap[IM_INIT].sound,
					eventMap[IM_INIT].isMute);

			saveAudioSetting(eventMap[IM_RECV], new File(imRecvAlertFile));
			MessageDisplayPane.setReceiveAudioAlert(eventMap[IM_RECV].sound,
					eventMap[IM_RECV].isMute);

			saveAudioSetting(eventMap[APPT_REACHED], new File(
					apptReachedAlertFile));
			AppointmentReminder.setAlarmAlert(eventMap[APPT_REACHED].sound,
					eventMap[APPT_REACHED].isMute);
		}
		catch (Exception ex)
		{
			HOptionDialog.showMessageDialog(parent,
					"Garmeto - Audio Alert Save Error",
					"Unable to save audio alert settings.");
		}
	}

	private void init()
	{
		this.cbca = new CheckBoxChangedAction();
		this.cbui = new HCheckBoxUI();

		JPanel ct = new JPanel();
		ct.setLayout(new BoxLayout(ct, BoxLayout.Y_AXIS));
		JLabel label = new JLabel(
				"<html><b><font size=4>Sounds</font><br><br>Play an audible sound when:</b></html>");
		JPanel p = new JPanel(new BorderLayout());
		p.add(label, BorderLayout.WEST);
		ct.add(p);
		ct.add(initEventList());
		ct.add(initFileOptions());
		ct.add(initSeparator(ct));
		ct.add(initMuteOptions());
		add(ct, BorderLayout.NORTH);

		// disable audio file choosing pane
		soundFile.setEnabled(false);
		browse.setEnabled(false);
		play.setEnabled(false);

		// This must run after initEventList, because restoring fills in the entries that the list
		// is already showing.
		restoreAll();
	}

	private Component initMuteOptions()
	{
		JPanel p = new JPanel(new BorderLayout());
		JButton reset = initButton(FileConstant.BUTTON_DIR + "btn_reset.png",
				FileConstant.BUTTON_DIR + "btn_reset_on.png",
				FileConstant.BUTTON_DIR + "btn_reset_dw.png");
		reset.addActionListener(new ResetAction());

		muteAll = new JCheckBox("Mute all sounds");
		muteAll.setOpaque(false);
		muteAll.setUI(cbui);
		muteAll.setSelected(false);
		muteAll.setFocusPainted(false);
		// The same CheckBoxChangedAction serves both checkboxes and uses the event source to tell
		// them apart.
		muteAll.addActionListener(cbca);

		p.add(reset, BorderLayout.EAST);
		p.add(muteAll, BorderLayout.WEST);
		p.setBorder(new EmptyBorder(10, 24, 0, 10));
		return p;
	}

	private Component initEventList()
	{
		JPanel p = new JPanel(new BorderLayout());

		eventList = new JList(eventMap);
		eventList.setCellRenderer(new TextCellRenderer());
		eventList.addListSelectionListener(new ListAction());
		CompoundBorder cb = new CompoundBorder(new LineBorder(
				DefaultTheme.GREY_LINE_BORDER_THEME, 1), new EmptyBorder(2, 2,
				2, 2));
		eventList.setBorder(cb);
		p.add(eventList, BorderLayout.CENTER);

		p.setBorder(new EmptyBorder(5, 24, 5, 10));
		return p;
	}
	
	private Component initFileOptions()
	{
		JPanel p = new JPanel(new BorderLayout());

		play = initButton(FileConstant.BUTTON_DIR + "btn_play2.png",
				FileConstant.BUTTON_DIR + "btn_play2_on.png",
				FileConstant.BUTTON_DIR + "btn_play2_dw.png");
		play.setBorder(new EmptyBorder(0, 0, 3, 0));
		play.addActionListener(new PlayAction());
		p.add(play, BorderLayout.WEST);

		soundFile = new JTextField();
		soundFile.setBorder(new CompoundBorder(new EmptyBorder(4, 5, 6, 5),
				soundFile.getBorder()));
		
		browse = initButton(FileConstant.BUTTON_DIR + "btn_browse.png",
				FileConstant.BUTTON_DIR + "btn_browse_on.png",
				FileConstant.BUTTON_DIR + "btn_browse_dw.png");
		browse.addActionListener(new BrowseListener());

		p.add(soundFile, BorderLayout.CENTER);
		p.add(browse, BorderLayout.EAST);

		muteCurrent = new JCheckBox("Mute this sound");
		muteCurrent.setOpaque(false);
		muteCurrent.setUI(cbui);
		muteCurrent.setSelected(false);
		muteCurrent.setFocusPainted(false);
		muteCurrent.addActionListener(cbca);
		p.add(muteCurrent, BorderLayout.SOUTH);

		p.setBorder(new EmptyBorder(0, 24, 10, 10));
		return p;
	}

	private void restoreAll()
	{
		restoreEventMap(eventMap[SIGNIN], restoreAudioState(SIGNIN,
				signinAlertFile));
		restoreEventMap(eventMap[CONTACT], restoreAudioState(CONTACT,
				contactsAlertFile));
		restoreEventMap(eventMap[ITEM], restoreAudioState(ITEM, itemsAlertFile));
		restoreEventMap(eventMap[APPOINTMENT], restoreAudioState(APPOINTMENT,
				appointmentsAlertFile));
		restoreEventMap(eventMap[MATCHED], restoreAudioState(MATCHED,
				matchedAlertFile));
		restoreEventMap(eventMap[IM_INIT], restoreAudioState(IM_INIT,
				imInitAlertFile));
		restoreEventMap(eventMap[IM_RECV], restoreAudioState(IM_RECV,
				imRecvAlertFile));
		restoreEventMap(eventMap[APPT_REACHED], restoreAudioState(APPT_REACHED,
				apptReachedAlertFile));
	}

	/**
	 * restoreAudioState always returns two elements, sound path then Boolean, so both casts hold
	 * for its output.
	 */
	private void restoreEventMap(SoundEventMap map, Object[] state)
	{
		if (map != null && state != null && state.length > 0)
		{
			map.sound = (String) state[0];
			map.isMute = ((Boolean) state[1]).booleanValue();
		}
	}

	/**
	 * Public and static, so it can be called without a panel. It returns the default file name,
	 * unmuted, unless the state file exists and can be parsed; read errors are swallowed and the
	 * defaults are returned.
	 */
	public static Object[] restoreAudioState(int type, String dataFile)
	{
		Object[] state = { HSoundsPreferencePanel.eventFile[type],
				new Boolean(false) };
		File data = new File(dataFile);

		if (data.exists())
		{
			try
			{
				String restore = DataIOHandler.read(data);

				if (restore != null && restore.length() > 0)
				{
					// The last colon is the separator, so colons inside the path survive. For
					// example, "C:\snd\a.wav:true" yields the sound "C:\snd\a.wav" and the mute
					// flag true.
					int index = restore.lastIndexOf(":");
					String check = restore.substring(index + 1);
					// The Boolean(String) constructor gives true only for "true" in any letter
					// case; any other text reads as unmuted.
					state[1] = new Boolean(check);
					// With no colon, index is -1 and this substring throws, which the empty catch
					// absorbs. By then state[1] has already been set from the whole text, while
					// state[0] keeps the default.
					state[0] = restore.substring(0, index);
				}
			}
			catch (Exception ex)
			{
			}
		}

		return state;
	}

	/**
	 * Errors are passed up to applyAudioSettings, which reports them once for the whole batch.
	 */
	private void saveAudioSetting(SoundEventMap map, File data)
			throws Exception
	{
		if (map != null && data != null)
		{
			if (!data.exists())
			{
				// The audio directory may not exist on a first save, so it is created before the
				// file.
				data.getParentFile().mkdirs();
				data.createNewFile();
			}

			// Writes the same "sound:mute" format that restoreAudioState parses, for example
			// "signin.wav:false".
			DataIOHandler.write(data, (map.sound + ":" + map.isMute).getBytes());
		}
	}

	private class BrowseListener implements ActionListener
	{
		private HFileChooserDialog fcd;

		/**
		 * A single chooser dialog is built per listener and is reused for every Browse click.
		 */
		private BrowseListener()
		{
			this.fcd = new HFileChooserDialog(parent);
		}

		public void actionPerformed(ActionEvent ae)
		{
			this.fcd.showSoundChooser();
			File file = fcd.getFile();

			// A cancelled choice, a missing file or a directory leaves the field unchanged. An
			// accepted path reaches the entry only when the selection next changes or at apply
			// time.
			if (file != null && file.exists() && !file.isDirectory())
			{
				soundFile.setText(file.getAbsolutePath());
				isStateChanged = true;
			}
		}
	}

	private class ListAction implements ListSelectionListener
	{
		public void valueChanged(ListSelectionEvent lse)
		{
			// Intermediate events are skipped, so the copy-back below runs once per finished
			// selection change.
			if (!lse.getValueIsAdjusting())
			{
				if (!soundFile.isEnabled())
				{
					soundFile.setEnabled(true);
					browse.setEnabled(true);
					play.setEnabled(true);
				}

				if (prev != null)
				{
					prev.sound = soundFile.getText();
				}

				SoundEventMap map = (SoundEventMap) eventList
						.getSelectedValue();
				if (map != null)
				{
					soundFile.setText(map.sound);
					muteCurrent.setSelected(map.isMute);
				}

				// Stored even when null, so a cleared selection stops later copy-backs into the
				// old entry.
				prev = map;
			}
		}
	}

	/**
	 * An inner class, so every entry is tied to its panel. toString returns the event label rather
	 * than the sound path.
	 */
	private class SoundEventMap
	{
		protected String event;
		protected String sound;
		protected boolean isMute;

		protected SoundEventMap(String event, String sound)
		{
			this.event = event;
			this.sound = sound;
		}

		public String toString()
		{
			return event;
		}
	}

	private class CheckBoxChangedAction implements ActionListener
	{
		public void actionPerformed(ActionEvent ae)
		{
			isStateChanged = true;
			Object obj = ae.getSource();

			// Muting all also checks and disables the per-event box, so single events can't be
			// unmuted one at a time. Unchecking it unmutes every event, including ones that were
			// muted separately before.
			if (obj == muteAll)
			{
				if (muteAll.isSelected())
				{
					muteCurrent.setSelected(true);

					for (int i = 0; i < eventMap.length; i++)
					{
						eventMap[i].isMute = true;
					}

					muteCurrent.setEnabled(false);
				}
				else
				{
					muteCurrent.setSelected(false);

					for (int i = 0; i < eventMap.length; i++)
					{
						eventMap[i].isMute = false;
					}

					muteCurrent.setEnabled(true);
				}
			}
			else if (obj == muteCurrent)
			{
				// Changes only the selected entry's flag; it is written to disk only when
				// applyAudioSettings runs.
				SoundEventMap map = (SoundEventMap) eventList
						.getSelectedValue();

				// nothing to mute while no event is selected
				if (map == null)
				{
					return;
				}

				if (muteCurrent.isSelected())
				{
					map.isMute = true;
				}
				else
				{
					map.isMute = false;
				}
			}
		}
	}

	private class PlayAction implements ActionListener
	{
		public void actionPerformed(ActionEvent ae)
		{
			// Plays whatever the field holds at that moment, even if it has not been applied yet.
			AudioPlayer.play(parent, soundFile.getText());
		}
	}

	private class ResetAction implements ActionListener
	{
		/**
		 * Restores the default labels, sounds and mute flags, but only in memory; the state files
		 * change only on the next applyAudioSettings.
		 */
		public void actionPerformed(ActionEvent ae)
		{
			muteCurrent.setEnabled(true);
			muteCurrent.setSelected(false);
			muteAll.setSelected(false);

			for (int i = 0; i < eventMap.length; i++)
			{
				eventMap[i].event = eventLabel[i];
				eventMap[i].sound = eventFile[i];
				eventMap[i].isMute = false;
			}

			SoundEventMap map = (SoundEventMap) eventList.getSelectedValue();
			if (map != null)
			{
				// The field is refreshed so that the next copy-back into prev writes the default
				// value and not the old text.
				soundFile.setText(map.sound);
			}
			isStateChanged = true;
		}
	}
}
