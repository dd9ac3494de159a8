/*
 * Shows a set of pictures one at a time in a dialog, with each picture's caption below it and a
 * bar of slideshow, navigation, zoom and vote controls along the bottom. Callers hand over the
 * pictures with setPictures and pick one with setCurrent, and setVisible then loads that picture;
 * until setPictures has run, navigation, setCurrent and stop do nothing. loadCurrentPicture stores
 * the full-size image and a scaled copy in shared fields, and the zoom methods swap between those
 * two copies. Play runs on its own thread, looping until the isStop flag is raised. Vote counts
 * are fetched on low-priority threads and written back to the label through the Swing event queue.
 */
package garmeto.client.widget.dialog;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.client.GalleryManager;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HPreviewButton;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.panel.HLoginPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * The Swing window itself is the inherited dialog field, which init uses as soon as the superclass
 * constructor has run.
 */
public class HPictureViewerDialog extends HGenericDialog {

    /**
     * Each entry supplies the caption via getText, the image path via getPicture, and via getData
     * a String that is compared with the login UID and used as the vote key.
     */
    private HPreviewButton[] pics;
    /**
     * Zero-based index; titles show it as current + 1, so index 0 of 5 reads "(1/5)".
     */
    private int current;

    /**
     * The slots have a fixed order: 0 play, 1 stop, 2 previous, 3 next, 4 zoom in, 5 zoom out.
     * OperationAction and the enable/disable calls rely on these positions.
     */
    private JButton[] operation;
    private JLabel picPanel;
    private JLabel txtPanel;
    private JPanel displayPanel;

    public final int DEFAULT_PREVIEW_SIZE = 450;

    /**
     * Raised by stop on the event thread and read by the play loop on its own thread; PlayThread
     * clears it before each run.
     */
    private boolean isStop;
    /**
     * Milliseconds each slide stays on screen; init sets 5000.
     */
    private int period;
    /**
     * Full-size image and its size from the most recent successful load, used by zoomIn to show
     * the picture unscaled.
     */
    private Image img;
    private int width, height;

    /**
     * Scaled copy from the most recent load, restored by zoomOut.
     */
    private ImageIcon icon;

    private JLabel vote;
    private JLabel vb;

    /**
     * One-pixel empty border, the same width as the hover LineBorder, so the vote icon keeps its
     * size when the highlight switches on and off.
     */
    private EmptyBorder em = new EmptyBorder(1, 1, 1, 1);

    public HPictureViewerDialog() {
        super();
        init();
    }

    public HPictureViewerDialog(Frame owner) {
        super(owner);
        init();
    }

    public HPictureViewerDialog(Dialog owner) {
        super(owner);
        init();
    }

    public int getCurrent() {
        return current;
    }

    /**
     * Every button gets its image and its "_on" image path through initButton, and all six share
     * one OperationAction listener.
     */
    private void initButtons() {
        final String[] playTrigger = {FileConstant.BUTTON_DIR +
                                                "btn_play.png",
                                      FileConstant.BUTTON_DIR +
                                                "btn_play_on.png"};
        final String[] stopTrigger = {FileConstant.BUTTON_DIR +
                                                "btn_stop.png",
                                      FileConstant.BUTTON_DIR +
                                                "btn_stop_on.png"};
        final String[] prevTrigger = {FileConstant.BUTTON_DIR +
                                                "btn_prev.png",
                                      FileConstant.BUTTON_DIR +
                                                "btn_prev_on.png"};
        final String[] nextTrigger = {FileConstant.BUTTON_DIR +
                                                "btn_next.png",
                                      FileConstant.BUTTON_DIR +
                                                "btn_next_on.png"};
        final String[] zoomInTrigger = {FileConstant.BUTTON_DIR +
                                                  "btn_zoomin.png",
                                        FileConstant.BUTTON_DIR +
                                                  "btn_zoomin_on.png"};
        final String[] zoomOutTrigger = {FileConstant.BUTTON_DIR +
                                                   "btn_zoomout.png",
                                         FileConstant.BUTTON_DIR +
                                                   "btn_zoomout_on.png"};

        operation = new JButton[6];

        operation[0] = initButton(playTrigger[0], playTrigger[1],
                                  null);
        operation[1] = initButton(stopTrigger[0], stopTrigger[1],
                                  null);
        operation[2] = initButton(prevTrigger[0], prevTrigger[1],
                                  null);
        operation[3] = initButton(nextTrigger[0], nextTrigger[1],
                                  null);
        operation[4] = initButton(zoomInTrigger[0], zoomInTrigger[1],
                                  null);
        operation[5] = initButton(zoomOutTrigger[0],
                                  zoomOutTrigger[1], null);

        OperationAction oa = new OperationAction();
        for (int i = 0; i < operation.length; i++) {
            operation[i].addActionListener(oa);
        }
        vb = new JLabel(ResourceLocater.getImageIcon(FileConstant.THEME_DIR +
                FileConstant.ICON_THEME_DIR + "icon_vote.png"));
        vb.setOpaque(false);
        vb.setToolTipText("Vote for this picture");

        vb.setBorder(em);

        vb.addMouseListener(new HighlightAction(vb));
        // Starts disabled; setCurrent enables it only for pictures whose owner id differs from the
        // logged-in UID.
        vb.setEnabled(false);

    }

    /**
     * initButtons has to run before the button bar is filled, because the bar reads the operation
     * array.
     */
    private void init() {
        period = 5000;
        isStop = new Boolean(false);

        picPanel = new JLabel();
        picPanel.setOpaque(false);
        picPanel.setHorizontalAlignment(JLabel.CENTER);
        picPanel.setVerticalAlignment(JLabel.CENTER);

        txtPanel = new JLabel();
        txtPanel.setOpaque(false);
        txtPanel.setHorizontalAlignment(JLabel.CENTER);
        txtPanel.setBorder(new EmptyBorder(5, 5, 25, 5));

        displayPanel = new JPanel(new BorderLayout());
        displayPanel.setOpaque(false);
        displayPanel.add(txtPanel, BorderLayout.SOUTH);

        displayPanel.add(new HScrollPane(picPanel),
                         BorderLayout.CENTER);

        Container c = dialog.getContentPane();
        c.setLayout(new BorderLayout());

        // image preview buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setOpaque(false);
        buttonPanel.setBorder(new EmptyBorder(5, 0, 15, 0));
        buttonPanel.setLayout(new BoxLayout(buttonPanel,
                BoxLayout.X_AXIS));

        initButtons();
        buttonPanel.add(operation[0]);
        buttonPanel.add(operation[1]);
        buttonPanel.add(operation[2]);
        buttonPanel.add(operation[3]);
        buttonPanel.add(operation[4]);

        // Nothing is zoomed or playing yet, so zoom out and stop start disabled; zoom out sits in
        // the vote panel, not in buttonPanel.
        operation[5].setEnabled(false);
        operation[1].setEnabled(false);

        JPanel imgButtonPanel = new JPanel(new BorderLayout());
        imgButtonPanel.setOpaque(false);
        imgButtonPanel.add(buttonPanel, BorderLayout.EAST);

        // vote mechanism
        JPanel v = new JPanel();
        v.setOpaque(false);
        v.setBorder(new EmptyBorder(5, 0, 15, 0));
        v.setLayout(new BoxLayout(v, BoxLayout.X_AXIS));

        v.add(operation[5]);
        v.add(Box.createHorizontalStrut(10));

        JLabel lbLine = new JLabel();
        lbLine.setOpaque(true);
        // A one-pixel-wide opaque label acts as a vertical separator between zoom out and the vote
        // icon.
        lbLine.setPreferredSize(new Dimension(1, 22));
        lbLine.setBackground(DefaultTheme.GREY_LINE_SEPARATOR_THEME);
        JPanel p = new JPanel(new BorderLayout());
        p.add(lbLine, BorderLayout.WEST);
        v.add(p);
        v.add(Box.createHorizontalStrut(10));

        v.add(vb);
        v.add(Box.createHorizontalStrut(2));
        // Placeholder text until LoadVotesThread posts the fetched count.
        vote = new JLabel("<html><b>Votes: </b>Updating...</html>");
        v.add(vote);

        JPanel other = new JPanel(new BorderLayout());
        other.setOpaque(false);
        other.add(v, BorderLayout.WEST);

        // Splits the bottom bar into two equal halves: controls on the left, zoom-out and voting
        // on the right.
        JPanel south = new JPanel(new GridLayout(1, 2));
        south.setOpaque(false);
        south.add(imgButtonPanel);
        south.add(other);

        c.add(south, BorderLayout.SOUTH);
        c.add(displayPanel, BorderLayout.CENTER);

        updateVotes();
        dialog.setMinimumSize(new Dimension(300, 300));
    }

    /**
     * Shows the caption and a loading animation first, starts a vote refresh, then loads the
     * picture on the calling thread and replaces the animation with the scaled copy. When the load
     * returns null, the animation stays and img and icon keep the previous picture. pos is not
     * range-checked, so callers keep it inside the array.
     */
    private void loadCurrentPicture(int pos) {
        if (pics != null && pics.length > 0) {

            txtPanel.setText(pics[pos].getText());
            txtPanel.revalidate();

            ImageIcon loading = ResourceLocater.getImageIcon(FileConstant.
                    MISC_DIR + "misc_loading.gif");
            picPanel.setIcon(loading);
            picPanel.revalidate();

            updateVotes();

            ImageIcon ic = ResourceLocater.getImageIcon(pics[pos].getPicture());

            if (ic != null) {
                width = ic.getIconWidth();
                height = ic.getIconHeight();
                img = ic.getImage();

                // Landscape example: 900x600 gives bead 2.0 and 450x300. Portrait example:
                // 600x1200 gives bead about 2.67 and 225x450. A square picture, even 600x600,
                // matches neither branch and keeps its full size.
                if (width > height && width > 450) {
                    double bead = width / 450.0;
                    icon = new ImageIcon(img.getScaledInstance(450,
                            (int) (height / bead), Image.SCALE_SMOOTH));

                }
                else if (height > width && height > 450) {
                    double bead = height / 450.0;
                    icon = new ImageIcon(img.getScaledInstance((int) (width /
                            bead), 450, Image.SCALE_SMOOTH));
                }
                else {
                    // Pictures that need no shrinking are scaled to their own size, so icon is
                    // still a separate image from img.
                    icon = new ImageIcon(img.getScaledInstance(width, height,
                            Image.SCALE_SMOOTH));
                }

                picPanel.setIcon(icon);
                picPanel.revalidate();
            }
        }
    }

    /**
     * Does nothing on the last picture; the pre-increment makes the load use the new index.
     */
    public void next() {
        if (pics != null && pics.length > 0 && current < pics.length - 1) {
            loadCurrentPicture(++current);
            setTitle("Garmeto - Picture Viewer (" + (current + 1) + "/" +
                     pics.length + ")");
        }
    }

    /**
     * Mirror of next: does nothing on the first picture.
     */
    public void previous() {
        if (pics != null && pics.length > 0 && current > 0) {
            loadCurrentPicture(--current);
            setTitle("Garmeto - Picture Viewer (" + (current + 1) + "/" +
                     pics.length + ")");
        }
    }

    /**
     * Shows pictures from current through the last one, pausing period milliseconds after each,
     * the last included. An interrupt only cuts a pause short, and the loop goes on.
     */
    public void play() {
        operation[0].setEnabled(false);
        operation[1].setEnabled(true);
        if (pics != null && pics.length > 0) {
            while (current < pics.length && !isStop) {
                setTitle("Garmeto - Picture Viewer (" + (current + 1) + "/" +
                         pics.length + ")");
                loadCurrentPicture(current);
                try {
                    Thread.sleep(period);
                } catch (InterruptedException ex) {
                }
                // A stop is seen only after the pause and this increment, so stopping can take up
                // to period milliseconds to take effect.
                current++;
            }
            // Steps back onto the last shown picture. With 3 pictures played from 0 to the end,
            // current ends at 3 and becomes 2; stopped during picture 1's pause, it becomes 2 and
            // then 1.
            if (current > 0) {
                current--;
            }
        }
        operation[1].setEnabled(false);
        operation[0].setEnabled(true);
    }

    /**
     * Reloads the current picture on every call, including hiding; the title is set only once
     * pictures exist.
     */
    public void setVisible(boolean visible) {
        loadCurrentPicture(current);
        if (pics != null) {
            setTitle("Garmeto - Picture Viewer (" + (current + 1) + "/" +
                     pics.length + ")");
        }
        super.setVisible(visible);
    }

    /**
     * Only raises the flag; the running play loop notices it after its current pause.
     */
    public void stop() {
        if (pics != null && pics.length > 0) {
            isStop = true;
        }
    }

    /**
     * Out-of-range values are ignored. No picture is loaded here; setVisible or navigation does
     * that. The vote icon is disabled when the picture's owner id equals the login UID.
     */
    public void setCurrent(int cur) {
        if (pics != null && pics.length > 0 && cur >= 0 && cur < pics.length) {
            current = cur;
            setTitle("Garmeto - Picture Viewer (" + (current + 1) + "/" +
                     pics.length + ")");
            if (HLoginPanel.getUID().compareTo((String) pics[current].getData()) !=
                0) {
                vb.setEnabled(true);
            }
            else {
                vb.setEnabled(false);
            }
        }
    }

    public void setPictures(HPreviewButton[] pics) {
        this.pics = pics;
    }

    /**
     * Clearing the flag first keeps an earlier stop from ending the new slideshow at once.
     */
    private class PlayThread implements Runnable {
        public void run() {
            isStop = new Boolean(false);
            play();
        }
    }

    /**
     * Play goes to a new thread so its sleeps do not block the event thread; every other button
     * runs directly.
     */
    private class OperationAction implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            JButton source = (JButton) ae.getSource();
            if (source == operation[0]) {
                new Thread(new PlayThread()).start();
            }
            else if (source == operation[1]) {
                stop();
            }
            else if (source == operation[2]) {
                previous();
            }
            else if (source == operation[3]) {
                next();
            }
            else if (source == operation[4]) {
                zoomIn();
            }
            else if (source == operation[5]) {
                zoomOut();
            }
        }
    }

    /**
     * Hover turns on a red one-pixel border and a pink opaque background; leaving restores the
     * transparent look and the matching empty border.
     */
    private class HighlightAction extends MouseAdapter {

        private LineBorder lb = new LineBorder(new Color(199, 18, 19), 1);
        private JLabel butt;

        protected HighlightAction(final JLabel butt) {
            this.butt = butt;
        }

        public void mouseEntered(MouseEvent mEvt) {
            butt.setOpaque(true);
            butt.setBackground(DefaultTheme.LIGHT_PINK_THEME);
            butt.setBorder(lb);
        }

        public void mouseExited(MouseEvent mEvt) {
            butt.setOpaque(false);
            butt.setBorder(em);
        }

        public void mouseClicked(MouseEvent mEvt) {
            // The vote key's picture name is the path text after the last File.separator, so
            // "a/b/c.png" on a slash-separated system gives "c.png".
            String picURI = pics[current].getPicture();
            String picName = picURI.substring(picURI.lastIndexOf(File.
                    separator) + 1);
            // On success the count is fetched again on the event thread; a false result shows the
            // warning instead.
            if (GalleryManager.setVote((String) pics[current].getData(), picName)) {
                int votes = GalleryManager.getVotes((String) pics[current].getData(),
                        picName);
                vote.setText("<html><b>Votes: </b>" + votes + "</html>");
                vote.revalidate();
                vote.repaint();
            }
            else {
                HOptionDialog.showMessageDialog(dialog, "Garmeto - Vote Warning",
                                                "<html>Sorry but you are not allowed to vote on a picture twice.<br>" +
                                                "If you have not voted before, then the server might be<br>" +
                                                "busy. Please try again later.</html>");
            }
        }
    }

    /**
     * Fetches the count off the event thread and posts the label change through invokeLater; votes
     * is final so the inner Runnable can capture it.
     */
    private class LoadVotesThread implements Runnable {
        public void run() {
            vote.setText("<html><b>Votes: </b>Updating...</html>");
            String picURI = pics[current].getPicture();
            String picName = picURI.substring(picURI.lastIndexOf(File.separator) +
                                              1);
            final int votes = GalleryManager.getVotes((String) pics[current].
                    getData(), picName);

            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    vote.setText("<html><b>Votes: </b>" +
                                 votes + "</html>");
                    vote.revalidate();
                    vote.repaint();
                }
            });
        }
    }

    /**
     * A fresh low-priority thread is started per call, so quick navigation can leave several
     * fetches running.
     */
    private void updateVotes() {
        Thread t = new Thread(new LoadVotesThread());
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Scales the stored full-size image to its own size and swaps which zoom button is enabled, so
     * only one of the two is active at a time.
     */
    public void zoomIn() {
        operation[4].setEnabled(false);
        picPanel.setIcon(new ImageIcon(img.getScaledInstance(width, height,
                Image.SCALE_SMOOTH)));
        picPanel.revalidate();
        operation[5].setEnabled(true);
    }

    /**
     * Puts back the scaled copy from the last load.
     */
    public void zoomOut() {
        operation[5].setEnabled(false);
        picPanel.setIcon(icon);
        picPanel.revalidate();
        operation[4].setEnabled(true);
    }

    /**
     * Opens the dialog with no pictures set, so setVisible loads nothing and leaves the title
     * unset.
     */
    public static void main(String[] args) {
        HPictureViewerDialog ib = new HPictureViewerDialog();
        ib.setBounds(50, 50, 425, 510);
        ib.setModal(false);
        ib.setVisible(true);
    }
}
