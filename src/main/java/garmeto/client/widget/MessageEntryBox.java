/*
 * Provides the message entry area of a chat window: a styled text pane with a status label beneath
 * it, and a column on the right holding a send button and an Enter-sends toggle. Key listeners on
 * the text pane enable the send button and announce typing state to peers over background threads.
 * Pressing send, or Enter while the toggle is selected, shows the message in the IMFrame given to
 * setIMFrame and clears the pane. A worker thread then posts the message as an XML tag document to
 * the IM server on port 13135. The isPrevious and isFirst flags are shared between the Swing event
 * thread and these worker threads.
 */
package garmeto.client.widget;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.client.ClientAdapter;
import garmeto.client.IMFrame;
import garmeto.client.PeerEventManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.factory.SystemTrayFactory;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.client.widget.panel.HServicePanel;
import garmeto.util.ByteVector;
import garmeto.util.xml.DOMTag;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.text.BadLocationException;
import javax.swing.text.StyledDocument;

public class MessageEntryBox extends JPanel
{
    private static final long serialVersionUID = 5249331496215358761L;

    /**
     * Receives typed text and emoticon art; its StyledDocument is exposed so callers can define
     * the styles that emoticon strings are looked up by.
     */
    private JTextPane txtArea;

    private JLabel statusBar;

    private JButton send;

    private String host;

    private String gid;

    /**
     * True once a typing-started event has been scheduled for peers; cleared when the pane is
     * emptied or a message is sent, so the next key press announces typing again.
     */
    private boolean isPrevious;

    private JToggleButton esend;

    private IMFrame parent;

    /**
     * Lets the first typing notification clear the system tray's IM frame once;
     * resetIMAlertTrigger sets it back to true.
     */
    private boolean isFirst = true;

    /**
     * Builds every child component, so txtArea, statusBar, send and esend are non-null for all
     * other methods.
     */
    public MessageEntryBox(String host, String gid)
    {
        super(new BorderLayout());

        this.host = host;

        this.gid = gid;

        add(initTextComponents(), BorderLayout.CENTER);

        add(initButtons(), BorderLayout.EAST);
    }

    public StyledDocument getStyledDocument()
    {
        return txtArea.getStyledDocument();
    }

    /**
     * Returns a new listener on each call; it expects the event source to be the emoticon art
     * String, not a component.
     */
    public ActionListener getActionListener()
    {
        return new EmoticonsAction();
    }

    public String getStatusText()
    {
        return statusBar.getText();
    }

    private JComponent initTextComponents()
    {
        JPanel panel = new JPanel(new BorderLayout());

        panel.setOpaque(false);

        txtArea = new JTextPane();

        txtArea.addKeyListener(new TypingListener());

        LineBorder lineBorder = new LineBorder(DefaultTheme.GREY_LINE_BORDER_THEME, 1);

        EmptyBorder emptyBorder = new EmptyBorder(3, 3, 3, 3);

        CompoundBorder compoundBorder = new CompoundBorder(lineBorder, emptyBorder);

        txtArea.setBorder(compoundBorder);

        statusBar = new JLabel(" ");

        statusBar.setOpaque(true);

        compoundBorder = new CompoundBorder(lineBorder, new EmptyBorder(1, 3, 1, 1));

        compoundBorder = new CompoundBorder(new EmptyBorder(1, 0, 0 , 0), compoundBorder);

        statusBar.setBorder(compoundBorder);

        statusBar.setFont(DefaultTheme.DEFAULT_FONT);

        statusBar.setBackground(DefaultTheme.LIGHT_GREY_THEME);

        statusBar.setForeground(new Color(88, 88, 88));

        panel.add(txtArea, BorderLayout.CENTER);

        panel.add(statusBar, BorderLayout.SOUTH);

        return panel;
    }

    private JComponent initButtons()
    {
        JPanel panel = new JPanel();

        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

        panel.setOpaque(false);

        // The send button starts disabled further down and is only enabled by typing or by
        // inserting an emoticon.
        send = initButton(FileConstant.CHAT_DIR + "chat_sendbtn.png",
                          FileConstant.CHAT_DIR + "chat_sendbtn_on.png",
                          FileConstant.CHAT_DIR + "chat_sendbtn_dw.png");

        send.setDisabledIcon(ResourceLocater.getImageIcon(FileConstant.CHAT_DIR +
                                                          "chat_sendbtn_off.png"));

        SendListener listener = new SendListener();

        send.addActionListener(listener);

        esend = new JToggleButton(ResourceLocater.getImageIcon(FileConstant.CHAT_DIR
                                                               + "chat_entersendbtn.png"));

        esend.setSelectedIcon(ResourceLocater.getImageIcon(FileConstant.CHAT_DIR
                              + "chat_entersendbtn_on.png"));

        esend.setBorder(new EmptyBorder(0, 1, 0, 0));

        esend.setContentAreaFilled(false);

        esend.setFocusPainted(false);

        // Clicking the toggle here leaves it selected, so Enter sends messages by default.
        esend.doClick();

        panel.add(send);

        panel.add(esend);

        send.setEnabled(false);

        return panel;
    }

    protected JButton initButton(String image, String rollover, String pressed)
    {
        ImageIcon icon = ResourceLocater.getImageIcon(image);

        JButton btn = new JButton(icon);

        // Sizing the button to the icon keeps it from taking the BoxLayout column's extra space.
        btn.setPreferredSize(new Dimension(icon.getIconWidth(), icon.getIconHeight()));

        // IMAGE-ONLY BUTTON: NO CONTENT AREA, BORDER OR FOCUS PAINTING
        btn.setContentAreaFilled(false);

        btn.setBorderPainted(false);

        btn.setFocusPainted(false);

        // A null or empty path skips that icon, so the button can be built with only its base
        // image.
        if (rollover != null && rollover.length() > 0)
        {
            ImageIcon hover = ResourceLocater.getImageIcon(rollover);

            btn.setRolloverEnabled(true);

            btn.setRolloverIcon(hover);
        }

        if (pressed != null && pressed.length() > 0)
            btn.setPressedIcon(ResourceLocater.getImageIcon(pressed));

        return btn;
    }

    public void resetIMAlertTrigger()
    {
        isFirst = true;
    }

    /**
     * Only disabling is passed to the children; calling setEnabled(true) does not re-enable the
     * text pane, send or toggle buttons.
     */
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        if (!enabled)
        {
            txtArea.setEditable(false);

            txtArea.setEnabled(false);

            send.setEnabled(false);

            esend.setEnabled(false);
        }
    }

    private class SendListener implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            // Disabled first, so a blank message also leaves the button off until more is typed.
            send.setEnabled(false);

            String msg = txtArea.getText();

            if (msg == null)
            {
                isPrevious = false;

                return;
            }

            // Whitespace-only input is dropped without sending; isPrevious is reset so the next
            // key press announces typing again.
            if ((msg = msg.trim()).length() <= 0)
            {
                isPrevious = false;

                return;
            }

            // Enter-to-send goes through send.doClick, so both paths arrive here with send as the
            // source.
            if (e.getSource() == send)
            {
                DOMTag dom = new DOMTag("http://www.chatter.example", "IM");

                dom.appendTag("uid", String.class.getName(), HLoginPanel.getUID());

                dom.appendTag("gid", String.class.getName(), gid);

                // Counts distinct emoticon kinds found, not occurrences: a message holding the
                // same emoticon three times gives 1.
                int noEmoticons = 0;

                // Each character shortcut is replaced with its art string; text that already
                // contains the art is counted without change.
                for (int i = 0; i < EmoticonSelector.SMILEY_CHAR.length; i++)
                {
                    if (msg.indexOf(EmoticonSelector.SMILEY_CHAR[i]) >= 0)
                    {
                        msg = msg.replaceAll(EmoticonSelector.SMILEY_CHAR[i],
                                             EmoticonSelector.SMILEY_ART[i]);

                        noEmoticons++;
                    }
                    else if (msg.indexOf(EmoticonSelector.SMILEY_ART[i]) >= 0)
                    {
                        noEmoticons++;
                    }
                }

                // DISPLAY MESSAGE ON CLIENT'S VIEW
                if (parent != null)
                {
                    if (noEmoticons > 0)
                        parent.appendText(HServicePanel.getDisplayName(), msg,
                                          "" + noEmoticons);

                    else
                        parent.appendText(HServicePanel.getDisplayName(), msg, null);
                }

                isPrevious = false;

                txtArea.setText("");

                // FOR CLIENT TO STAY RESPONSIVE, LAUNCH A THREAD TO SEND
                // MESSAGE TO PEER(S)

                SendingThread worker;

                // The message tag is added by the worker, so dom holds only uid and gid at this
                // point.
                worker = new SendingThread(dom, noEmoticons, msg);

                new Thread(worker).start();
            }
        }
    }

    private class SendingThread implements Runnable
    {
        /**
         * Started with uid and gid tags; run appends the message tags before serialising it.
         */
        private DOMTag xml;

        private int count;

        private String msg;

        protected SendingThread(DOMTag xml, int count, String msg)
        {
            this.xml = xml;

            this.count = count;

            this.msg = msg;
        }

        public void run()
        {
            // THE MESSAGE IS SENT AS COLON-SEPARATED CHARACTER CODES

            char[] raw = msg.toCharArray();

            // Presized for about three digits per character; the buffer still grows if codes are
            // longer.
            StringBuffer buffer = new StringBuffer(raw.length * 3);

            // Each char becomes its decimal code, joined by colons with no trailing colon, so "Hi"
            // becomes "72:105".
            for (int i = 0; i < raw.length; i++)
            {
                buffer = buffer.append((int)raw[i]);

                if (i < raw.length - 1)
                    buffer = buffer.append(":");
            }

            // The emoticons tag is only sent when at least one emoticon kind was counted;
            // receivers see no such tag otherwise.
            if (count > 0)
            {
                xml.appendTag("message", String.class.getName(), buffer.toString());

                xml.appendTag("emoticons", String.class.getName(), count + "");
            }
            else
            {
                xml.appendTag("message", String.class.getName(), buffer.toString());
            }

            // FIRE
            ByteVector vector = new ByteVector(1);

            // The serialised XML becomes the instruction bytes, using String.getBytes with the
            // platform default charset.
            vector.setInstruction(xml.toString().getBytes());

            // DISPLAY MESSAGE IF THERE IS A COMMUNICATION PROBLEM
            // WITH THE IM SERVER
            if (!ClientAdapter.booleanRequest(vector, host, 13135))
                HOptionDialog.showMessageDialog("Chatter - IM Error", "Unable to send "
                    + "message to the IM server.");
        }
    }

    private class EmoticonsAction implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            try
            {
                // The art string doubles as the style name, so a style of that name must exist in
                // the document for the insert to carry an icon.
                String art = (String)e.getSource();

                StyledDocument doc = txtArea.getStyledDocument();

                doc.insertString(txtArea.getCaretPosition(), art, doc.getStyle(art));

                // Skipped if the insert throws, so a failed insert leaves the send button as it
                // was.
                send.setEnabled(true);
            }
            catch(BadLocationException ex)
            {
            }
        }
    }

    private class TypingListener implements KeyListener
    {
        public void keyPressed(KeyEvent e)
        {
            // Only the first key press since the last reset starts a notifier; isPrevious is set
            // before the thread starts so later presses send nothing.
            if (!isPrevious)
            {
                isPrevious = true;

                Thread thread = new Thread(new TypingThread());

                thread.setPriority(Thread.MIN_PRIORITY);

                thread.start();
            }
        }

        public void keyReleased(KeyEvent e)
        {
        }

        public void keyTyped(KeyEvent e)
        {
            char c = e.getKeyChar();

            // Backspace and delete are checked here, after the edit, so an emptied pane can
            // withdraw the typing state.
            if (c == KeyEvent.VK_BACK_SPACE || c == KeyEvent.VK_DELETE)
            {
                // DISABLE SEND BUTTON IF USER
                // HAD ENTIRELY DELETED INPUT
                String s = txtArea.getText();

                if (s == null)
                {
                    send.setEnabled(false);
                }
                else if (s.trim().length() <= 0)
                {
                    // Blank text turns typing off: isPrevious becomes false and a notifier sends
                    // "false" to peers.
                    send.setEnabled(false);

                    isPrevious = false;

                    Thread thread = new Thread(new TypingThread());

                    thread.setPriority(Thread.MIN_PRIORITY);

                    thread.start();

                    return;
                }
            }
            else
            {
                // Any other key, Enter included, enables sending.
                if (!send.isEnabled())
                    send.setEnabled(true);

                if (esend.isSelected() && c == KeyEvent.VK_ENTER)
                {
                    // The click is deferred on the event thread until the current key event has
                    // been handled.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            send.doClick();
                        }
                    });
                }
            }
        }
    }

    private class TypingThread implements Runnable
    {
        public void run()
        {
            // NOTIFY PEERS OF THE TYPING STATE
            PeerEventManager.sendEvent(gid, 2,
                                       isPrevious + "");

            // Runs only on the first notification after construction or resetIMAlertTrigger, and
            // clears the tray's IM frame.
            if (isFirst)
            {
                SystemTrayFactory.setIMFrame(null);

                isFirst = false;
            }
        }
    }

    /**
     * Inserts like EmoticonsAction but leaves the send button state unchanged; a bad caret
     * position is ignored.
     */
    public void setEmoticon(String art)
    {
        try
        {
            StyledDocument doc = txtArea.getStyledDocument();

            doc.insertString(txtArea.getCaretPosition(), art, doc.getStyle(art));
        }
        catch(BadLocationException ex)
        {
        }
    }

    public void setStatusText(String s)
    {
        statusBar.setText(s);
    }

    public void setIMFrame(IMFrame parent)
    {
        this.parent = parent;
    }
}
