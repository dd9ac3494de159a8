/*
 * Shows a read-only chat transcript, plays alert sounds, and saves each entry to a history file on
 * disk. Session notices and ordinary messages both insert a name run, a time run, a body and a
 * blank line at a tracked offset. Ordinary messages are first split into plain and emoticon runs
 * by scanning for every known emoticon string and sorting the hits by position. Alert sound names
 * and mute flags are static, so every pane shares them; they are loaded by a thread the
 * constructor starts, or replaced through the two static setters. History is written by
 * low-priority threads that lock the pane, and a session-start entry moves the pane to a new
 * history file.
 */
package garmeto.client.widget;

import garmeto.arch.core.FileConstant;
import garmeto.client.player.AudioPlayer;
import garmeto.client.widget.panel.HSoundsPreferencePanel;
import garmeto.util.DataIOHandler;
import garmeto.util.FileOperation;
import garmeto.util.SystemLogger;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

public class MessageDisplayPane extends JTextPane
{
    private static final long serialVersionUID = -2731116589346673253L;

    /**
     * Offset where the next text is inserted. Each insert adds exactly the inserted length, so it
     * stays at the end of the text this class has added; for example, a uid of "bob" plus three
     * spaces moves it by 6.
     */
    private int pos;

    private static String initAudioAlert;

    private static boolean isInitMute;

    private static String recvAudioAlert;

    private static boolean isRecvMute;

    /**
     * At first this is the message history directory; after a session-start entry it points at the
     * current history file, which later entries append to.
     */
    private File history;

    public MessageDisplayPane()
    {
        setEditable(false);

        history = new File(FileConstant.STATE_DIR + File.separator + "history"
                           + File.separator + "message");

        if (!history.exists())
            history.mkdirs();

        // Reading the sound state runs off the calling thread, so the constructor does not wait on
        // the state files; the static alert fields are set when the thread finishes.
        Thread thread = new Thread(new SoundStateThread());

        thread.start();
    }

    /**
     * Appends a session notice to the view and stores it in the
     * message history by starting a thread.
     */
    public void appendSessionMessage(String uid, String msg, int reason)
    {
        StyledDocument doc;

        try
        {
            // INSERT NAME
            doc = getStyledDocument();

            doc.insertString(pos, uid + "   ", doc.getStyle("name"));

            // The 3 accounts for the three spaces appended after the uid.
            pos += uid.length() + 3;

            // INSERT TIME
            String time = FileOperation.getLocalTime();

            doc.insertString(pos, time + "\n", doc.getStyle("time"));

            pos += time.length() + 1;

            // INSERT MESSAGE
            if (reason == 6)
            {
                doc.insertString(pos, msg,  doc.getStyle("sessionEnd"));
            }
            else if (reason == 8)
            {
                doc.insertString(pos, msg,  doc.getStyle("sessionStart"));
            }
            else
            {
                doc.insertString(pos, msg,  doc.getStyle("nudge"));
            }

            pos += msg.length();

            doc.insertString(pos, "\n\n", doc.getStyle("regular"));

            pos += 2;

            // Session notices use the init alert, while ordinary messages use the receive alert.
            if (!isInitMute)
                AudioPlayer.play(this, initAudioAlert);

            // Reason 6 adds a closing footer with the date, reason 8 opens a new history file, and
            // any other reason appends to the current file.
            if (reason == 6)
            {
                logHistory(false, uid, time, msg + "\n\nIM History ended on: "
                           + FileOperation.getLocalDate());
            }
            else if (reason == 8)
            {
                logHistory(true, uid, time, msg);
            }
            else
            {
                logHistory(false, uid, time, msg);
            }
        }
        catch(BadLocationException e)
        {
        }
    }

    /**
     * A positive integer in noEmoticons turns on emoticon splitting; null, empty, zero or negative
     * inserts the text as one regular run.
     */
    public void appendStyledMessage(String uid, String data, String noEmoticons)
    {
        StyledDocument doc;

        try
        {
            // INSERT NAME
            doc = getStyledDocument();

            doc.insertString(pos, uid + "   ", doc.getStyle("name"));

            pos += uid.length() + 3;

            // INSERT TIME
            String time = FileOperation.getLocalTime();

            doc.insertString(pos, time + "\n", doc.getStyle("time"));

            pos += time.length() + 1;

            // INSERT MESSAGE
            Object[] sData = verifyEmoticon(data, noEmoticons);

            for (int i = 0; i < sData.length; i++)
            {
                StyledData sd = (StyledData)sData[i];

                // Emoticon runs use the style whose name is the emoticon text itself, so the
                // document needs a style registered under each emoticon string.
                if (sd.isEmoticon)
                    doc.insertString(pos, sd.data, doc.getStyle(sd.data));
                else
                    doc.insertString(pos, sd.data,  doc.getStyle("regular"));

                pos += sd.data.length();
            }

            doc.insertString(pos, "\n\n", doc.getStyle("regular"));

            pos += 2;

            if (!isRecvMute)
                AudioPlayer.play(this, recvAudioAlert);

            // The history gets the raw text, not the split runs.
            logHistory(false, uid, time, data);
        }
        catch(BadLocationException e)
        {
        }
    }

    private void createHistory(String time, String uid, String mesg)
    {
        // The new file sits in the same directory as the current history, or in the directory
        // itself the first time, and is named by the current time in milliseconds.
        history = new File((history.isFile() ? history.getParentFile() : history)
                           .getAbsolutePath() + File.separator
                           + System.currentTimeMillis());

        try
        {
            history.createNewFile();

            // Only a non-empty message without a trailing newline gets one, so the record always
            // ends on a line break in that case.
            if (mesg != null && mesg.length() > 0 && !mesg.endsWith("\n"))
                mesg += "\n";

            String record = "IM history started on: " + FileOperation.getLocalDate()
                            + "\n\n" + uid + " " + time + "\n" + mesg;

            DataIOHandler.append(history, record.getBytes());
        }
        catch (Exception e)
        {
            SystemLogger.printException(e);
        }
    }

    /**
     * Each entry gets its own minimum-priority thread; HistoryThread locks this pane, so no two
     * writes run at once.
     */
    private void logHistory(boolean isStart, String uid, String time, String mesg)
    {
        Thread thread;

        thread = new Thread(new HistoryThread(isStart, uid, time, mesg, this));

        thread.setPriority(Thread.MIN_PRIORITY);

        thread.start();
    }

    public static void setInitAudioAlert(String initAudioAlert, boolean isInitMute)
    {
        MessageDisplayPane.initAudioAlert = initAudioAlert;

        MessageDisplayPane.isInitMute = isInitMute;
    }

    public static void setReceiveAudioAlert(String recvAudioAlert, boolean isRecvMute)
    {
        MessageDisplayPane.recvAudioAlert = recvAudioAlert;

        MessageDisplayPane.isRecvMute = isRecvMute;
    }

    public void scrollToEnd()
    {
        // Since pos is the end of the appended text, this moves the caret, and so the view, to the
        // last entry.
        setCaretPosition(pos);
    }

    /**
     * Reads two saved states, with ids 5 and 6. Each result must hold a String sound name at index
     * 0 and a Boolean mute flag at index 1, or the casts fail.
     */
    private class SoundStateThread implements Runnable
    {
        public void run()
        {
            Object[] state;
            // INIT STATE
            state = HSoundsPreferencePanel.restoreAudioState(5, FileConstant.AUDIO_DIR
                    + File.separator + "iminit.state");

            initAudioAlert = (String)state[0];

            isInitMute = ((Boolean)state[1]).booleanValue();

            // RECV STATE
            state = HSoundsPreferencePanel.restoreAudioState(6, FileConstant.AUDIO_DIR
                    + File.separator + "imreceived.state");

            recvAudioAlert = (String)state[0];

            isRecvMute = ((Boolean)state[1]).booleanValue();
        }
    }

    /**
     * One run of the message; isEmoticon stays false for plain text.
     */
    private class StyledData
    {
        protected boolean isEmoticon;

        protected String data;
    }

    /**
     * Holds the offset of one emoticon match and also serves as the comparator that sorts matches
     * by that offset.
     */
    private class EmoteData implements Comparator<EmoteData>
    {
        protected int idx;

        protected String emote;

        protected EmoteData(int idx, String emote)
        {
            this.idx = idx;

            this.emote = emote;
        }

        public int compare(EmoteData a, EmoteData b)
        {
            if (a.idx > b.idx)
                return 1;
            else if (a.idx < b.idx)
                return -1;

            return 0;
        }
    }

    /**
     * For each emoticon string in turn, it finds matches from left to right without overlap, then
     * starts again at 0 for the next string. For example, ":)a:)" with ":)" finds 0, then 3 when
     * it searches again from 2. It returns null for a null or empty message, or when nothing
     * matches.
     */
    private EmoteData[] verifyEmoticonData(String mesg)
    {
        EmoteData[] emotes = null;

        int idx, startIdx = 0;

        if (mesg != null && mesg.length() > 0)
        {
            Vector<EmoteData> entry;

            entry = new Vector<EmoteData>();

            // COLLECT EVERY OCCURRENCE OF EACH EMOTICON BEFORE MOVING ON
            int i = 0;

            while (i < EmoticonSelector.SMILEY_ART.length)
            {
                idx = mesg.indexOf(EmoticonSelector.SMILEY_ART[i], startIdx);

                if (idx >= 0)
                {
                    entry.add(new EmoteData(idx, EmoticonSelector.SMILEY_ART[i]));

                    startIdx = idx + EmoticonSelector.SMILEY_ART[i].length();
                }
                else
                {
                    i++;

                    startIdx = 0;
                }
            }

            if (!entry.isEmpty())
            {
                // Copies the Vector into a typed array that Arrays.sort and the callers can use.
                Object[] objs = entry.toArray();

                emotes = new EmoteData[objs.length];

                for (int j = 0; j < emotes.length; j++)
                    emotes[j] = (EmoteData)objs[j];
            }
        }

        return emotes;
    }

    private Object[] verifyEmoticon(String mesg, String noEmoticons)
    {
        int startIdx = 0;

        Vector<StyledData> styledData;

        StyledData data;

        styledData = new Vector<StyledData>();

        // A noEmoticons value that is not numeric makes Integer.parseInt throw a
        // NumberFormatException out of this method.
        if (noEmoticons == null || noEmoticons.length() <= 0
                || Integer.parseInt(noEmoticons) <= 0)
        {
            data = new StyledData();

            data.data = mesg;

            styledData.add(data);

            return styledData.toArray();
        }

        // DETERMINE EMOTICON INDEX
        EmoteData[] emotes = verifyEmoticonData(mesg);

        if (emotes != null && emotes.length > 0)
        {
            // ARRANGE IN ASCENDING INDEX ORDER TO RENDER
            // STYLED FORMAT
            Arrays.sort(emotes, emotes[0]);

            // Worked trace: "hi:)yo" with the match ":)" at 2 gives the run "hi", then the
            // emoticon ":)", then startIdx becomes 4 and the tail "yo" follows.
            for (int i = 0; i < emotes.length; i++)
            {
                // Text before a match is added only when the match is not at offset 0; two
                // adjacent matches give an empty plain run between them.
                if (emotes[i].idx > 0)
                {
                    data = new StyledData();

                    data.data = mesg.substring(startIdx, emotes[i].idx);

                    styledData.add(data);
                }

                startIdx = emotes[i].idx + emotes[i].emote.length();

                data = new StyledData();

                data.data = emotes[i].emote;

                data.isEmoticon = true;

                styledData.add(data);
            }

            // Adds any text after the last emoticon as a final plain run.
            if (startIdx < mesg.length())
            {
                data = new StyledData();

                data.data = mesg.substring(startIdx, mesg.length());

                styledData.add(data);
            }

            return styledData.toArray();
        }

        // RETURN REGULAR FORMAT
        data = new StyledData();

        data.data = mesg;

        styledData.add(data);

        return styledData.toArray();
    }

    private class HistoryThread implements Runnable
    {
        private String time;

        private String mesg;

        private boolean isStart;

        private String uid;

        /**
         * The pane whose monitor serializes history writes across all of its threads.
         */
        private Object parent;

        protected HistoryThread(boolean isStart, String uid, String time, String mesg,
                                Object parent)
        {
            this.time = time;

            this.mesg = mesg;

            this.isStart = isStart;

            this.uid = uid;

            this.parent = parent;
        }

        public void run()
        {
            synchronized (parent)
            {
                if (isStart)
                {
                    // CREATE NEW HISTORY FILE AND RECORD THE
                    // MESSAGE IF IT EXISTS
                    createHistory(time, uid, mesg);
                }
                else
                {
                    // WRITE MESSAGE INTO THE HISTORY FILE
                    try
                    {
                        // Each record is a blank line, then the uid and time, then the message,
                        // appended to whatever file history points at when the thread runs.
                        mesg = "\n" + uid + " " + time + "\n" + mesg + "\n";

                        DataIOHandler.append(history, mesg.getBytes());
                    }
                    catch (Exception e)
                    {
                        SystemLogger.printException(e);
                    }
                }
            }
        }
    }
}
