/*
 * Shows the user's stored testimonials as a list in a panel, under a button that opens the privacy
 * preferences, and lets the user view or delete a testimonial or open the writer's profile.
 * restoreState turns each file in the testimonial state directory into an HTestimonialCell and
 * puts it in the data vector that feeds the JList. A delete removes the selected entry from that
 * vector, deletes the local file and sends a remove instruction to the server. The list's mouse
 * listener and popup menu are only set up by init. Writer photos load on low-priority background
 * threads, update the frame on the event dispatch thread, and are cached in the cell.
 */
package garmeto.client.widget.panel;

import garmeto.ResourceLocater;
import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.JITComponent;
import garmeto.arch.core.PersistentState;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaTestimonial;
import garmeto.client.ClientAdapter;
import garmeto.client.DataBrowsingManager;
import garmeto.client.GalleryManager;
import garmeto.client.SessionManager;
import garmeto.client.lnf.HTestimonialCellRenderer;
import garmeto.client.widget.HButton;
import garmeto.client.widget.HScrollPane;
import garmeto.client.widget.HTestimonialCell;
import garmeto.client.widget.dialog.HAlertDialog;
import garmeto.client.widget.dialog.HOptionDialog;
import garmeto.client.widget.dialog.HPreferenceDialog;
import garmeto.util.ByteVector;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class MyTestimonial extends JPanel implements PersistentState, JITComponent {

    private static final long serialVersionUID = -2912242437786318594L;
    private JList list;
    /**
     * Directory holding one testimonial file per writer; the file name without ".xml" is the
     * writer's user id.
     */
    private static final String stateDir = FileConstant.STATE_DIR + File.separator + "testimonial";
    private JPopupMenu popup;
    /**
     * Labels shown in the popup menu; MenuAction also matches a clicked item's text against these,
     * so they must stay distinct.
     */
    private final String item[] = { "View Testimonial", "Delete Testimonial", "View Profile" };
    private static String male = "Male";
    /**
     * Cells backing the list, in file order; list indexes map directly to positions in this
     * vector.
     */
    private Vector<HTestimonialCell> data;
    private static final String girl = FileConstant.MISC_DIR + "misc_female_pict.jpg";
    private static final String guy = FileConstant.MISC_DIR + "misc_male_pict.jpg";
    private HPreferenceDialog pref;
    private boolean isInit;

    public MyTestimonial() {
        list = new JList();
        // register this testimonial panel with the items panel
        HItemsPanel.setTestimonialPanel(this);
    }

    /**
     * The local file is checked before anything is removed: if it is already gone, neither the
     * list nor the server is touched. The entry removed from the list is the current selection,
     * not the cell passed in, so the cell passed in must be the selected one, as MenuAction
     * ensures.
     */
    private void deleteTestimonial(HTestimonialCell data) {
        int option = HOptionDialog.showConfirmationDialog(null, "Garmeto - Delete Testimonial",
                "<html>Are you sure you want to delete this testimonial?<br><center><b>"
                        + data.getName() + "</b>, " + data.getDate() + "</center></html>",
                JOptionPane.YES_NO_OPTION);

        // delete local and remote copy
        if (option == JOptionPane.YES_OPTION) {
            File file = new File(stateDir + File.separator + data.getFile());

            if (file.exists()) {
                int index = list.getSelectedIndex();
                if (index >= 0) {
                    this.data.remove(index);
                    list.setListData(this.data); // reload testimonial
                }

                // A failed local delete is reported but does not stop the remote remove request
                // below.
                if (!file.delete()) {
                    HOptionDialog.showMessageDialog("Garmeto - Delete Error",
                            "Unable to remove local testimonial, " + file.getAbsolutePath() + ".");
                }

                String filename = file.getName();

                // construct dom tag for removing testimonial
                DOMTag instruction = new DOMTag("http://www.appspace.example",
                        "remove", "garmeto.server.instruction.Testimonial", false,
                        1, true);
                // The only child tag is the file name, with String's class name as its type, so
                // the server is told which testimonial file to drop.
                instruction.appendTag("file", filename.getClass().getName(), filename,
                        false);

                ByteVector vector = new ByteVector(1);
                vector.setInstruction(instruction.toString().getBytes());

                // send remove testimonial request
                if (!ClientAdapter.booleanRequest(vector, ClientConstant.DEFAULT_SERVER,
                        ServerConstant.DEFAULT_PORT)) {
                    HOptionDialog.showMessageDialog("Garmeto - Delete Error",
                            "Unable to remove remote testimonial, " + filename);
                }
            }
        }
    }

    public String getPersistentFile() {
        return null;
    }

    /**
     * Gets icon of a profile photo.
     *
     * @param gender user gender.
     * @param name   user id of profile.
     * @param tc     a HTestimonialCell.
     * @return a HPhotoFrame.
     */
    private HPhotoFrame getPhotoIcon(String gender, String name, HTestimonialCell tc) {
        HPhotoFrame frame = null;

        String photo = tc.getPicture();

        // reuse the photo already loaded for this cell
        if (photo != null && photo.length() > 0) {
            frame = new HPhotoFrame(photo, false, 4);
            return frame;
        }

        // Any gender other than exactly "Male" gets the female placeholder.
        if (male.compareTo(gender) == 0) {
            frame = new HPhotoFrame(guy, false, 4);
        } else {
            frame = new HPhotoFrame(girl, false, 4);
        }

        // load the real photo in the background
        Thread jitCompiler = new Thread(new PhotoLoadingThread(frame, name, tc));
        // Minimum priority keeps the network lookup from competing with the UI thread.
        jitCompiler.setPriority(Thread.MIN_PRIORITY);
        jitCompiler.start();

        return frame;
    }

    /**
     * Builds a three-part skinned button (left, center and right images, with separate selected
     * images) and lays the privacy title image over it.
     */
    private JPanel initButton() {
        String[] st = { FileConstant.MAIN_DIR + "main_btnbar_left.png",
                FileConstant.MAIN_DIR + "main_btnbar_center.png",
                FileConstant.MAIN_DIR + "main_btnbar_right.png" };

        String[] sel = { FileConstant.MAIN_DIR + "main_btnbar_left_sel.png",
                FileConstant.MAIN_DIR + "main_btnbar_center_sel.png",
                FileConstant.MAIN_DIR + "main_btnbar_right_sel.png" };

        HButton button = new HButton();
        button.setNormalSkin(st[0], st[1], st[2]);
        button.setSelectedSkin(sel[0], sel[1], sel[2]);

        JLabel title = new JLabel(ResourceLocater.getImageIcon(
                FileConstant.MAIN_DIR + "main_editprivacytext.png"));
        title.setHorizontalAlignment(SwingConstants.LEFT);

        button.addTopLayer(title);
        button.addActionListener(new PreferenceListener());

        return button;
    }

    /**
     * Sets isInit only after the list, scroll pane, popup menu and mouse listener are all in
     * place, so callers can check isInit before use.
     */
    public void init() {
        // use default padding for a cell
        Border border = new EmptyBorder(0, 1, 0, 1);

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The list, scroll pane and viewport are all made non-opaque so the panel's background
        // shows through.
        list.setOpaque(false);

        // renderer for the testimonial cells
        HTestimonialCellRenderer renderer = new HTestimonialCellRenderer();
        list.setCellRenderer(renderer);
        list.setBorder(border);

        setOpaque(false);
        setBorder(border);
        setLayout(new BorderLayout());
        add(initButton(), BorderLayout.NORTH);

        // put testimonial list into a scroll pane
        HScrollPane scroller = new HScrollPane(list);
        scroller.setOpaque(false);
        scroller.setBorder(new EmptyBorder(2, 0, 2, 0));
        scroller.getViewport().setOpaque(false);
        add(scroller, BorderLayout.CENTER);

        popup = new JPopupMenu();
        initMenu();

        list.addMouseListener(new PopupListener());

        isInit = true;
    }

    private void initMenu() {
        MenuAction action = new MenuAction();

        for (int i = 0; i < item.length; i++) {
            JMenuItem mi = new JMenuItem(item[i]);
            mi.addActionListener(action);

            // Puts a separator before "View Profile", setting it apart from the two testimonial
            // actions.
            if (i == 2) {
                popup.add(new JSeparator());
            }

            popup.add(mi);
        }
    }

    public boolean isInit() {
        return isInit;
    }

    /**
     * Each file name must contain ".xml", otherwise substring gets an end index of -1 and throws.
     * For example "jdoe.xml" gives the id "jdoe", which is then mapped to a display name. When the
     * directory is missing or empty, the current list is left as it is.
     */
    @SuppressWarnings("unchecked")
    public void restoreState() throws Exception {
        File file = new File(stateDir);

        if (file.exists()) {
            // restore stored testimonials
            File[] fa = file.listFiles();

            if (fa != null && fa.length > 0) {
                if (!(data == null || data.isEmpty())) {
                    data.clear();
                }

                // instantiate a vector of HTestimonialCell
                data = new Vector<>(fa.length + 5);

                for (int i = 0; i < fa.length; i++) {
                    String filename = fa[i].getName();
                    MetaTestimonial mt = new MetaTestimonial(fa[i]);

                    String name = filename.substring(0, filename.indexOf(".xml"));
                    name = DataBrowsingManager.getDisplayName(name);

                    String date = mt.getDate();
                    String gender = mt.getGender();

                    String message = mt.getDescription();
                    // Descriptions without "<html>" are wrapped so JList's renderer treats them as
                    // HTML.
                    if (message.indexOf("<html>") == -1) {
                        message = "<html>" + message + "</html>";
                    }

                    // create a HTestimonialCell for each individual testimonial
                    data.add(new HTestimonialCell(name, date, gender, filename, null, message));
                }

                list.setListData(data); // build testimonial list
                list.revalidate();
                list.repaint();
            }
        }
    }

    @SuppressWarnings("FieldMayBeFinal")
    private class PhotoLoadingThread implements Runnable {
        private HPhotoFrame frame;
        private String name;
        private HTestimonialCell tc;

        @SuppressWarnings("FieldMayBeFinal")
        protected PhotoLoadingThread(HPhotoFrame frame, String name, HTestimonialCell tc) {
            this.frame = frame;
            this.name = name;
            this.tc = tc;
        }

        @SuppressWarnings("Convert2Lambda")
        public void run() {
            String photo = GalleryManager.grabUserImageName(name);

            if (photo != null && photo.length() > 0) {
                final String path = photo;

                // update the frame on the event dispatch thread
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            frame.setPhoto(path);
                            // If setPhoto throws, the catch puts the default image into both the
                            // frame and the cell, so that a later view does not try the failed
                            // path again.
                            tc.setPicture(path); // backup image path to avoid reloading later
                        } catch (Exception e) {
                            // fall back to the default image
                            String pathf = FileConstant.MISC_DIR + "misc_default.jpg";
                            frame.setPhoto(pathf);
                            tc.setPicture(pathf);
                        }
                    }
                });
            }
        }
    }

    /**
     * Initializes the preference dialog lazily on first click. If setPreferenceDialog was never
     * called, the button does nothing.
     */
    private class PreferenceListener implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            if (pref != null) {
                if (!pref.isInit()) {
                    pref.init();
                }
                pref.showPrivacy();
            }
        }
    }

    public void setPreferenceDialog(HPreferenceDialog pref) {
        this.pref = pref;
    }

    /**
     * Only ensures the testimonial directory exists; the testimonial files themselves are written
     * and deleted elsewhere in this class.
     */
    public void saveState() throws Exception {
        File file = new File(stateDir);

        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public void updatePersistentState() {
        SessionManager.addPersistentState(this);
    }

    /**
     * Shows the writer's photo on the left and the message in a scrolling label on the right. The
     * photo is keyed by the file name without ".xml", as in restoreState.
     */
    private void viewTestimonial(HTestimonialCell data) {
        HAlertDialog dialog = new HAlertDialog(
                "Testimonial - " + data.getName() + " (" + data.getDate() + ")",
                1);
        dialog.addTitleBarSeparator();
        dialog.setResizable(true);

        // set dialog icon
        ImageIcon icon =
                ResourceLocater.getImageIcon(FileConstant.ICON_DIR + "icon_testimonial.png");
        dialog.setIcon(icon);

        Image image = ResourceLocater
                .getImage(FileConstant.MISC_DIR + "misc_taskbar_testimonial.png");
        dialog.setIconImage(image);
        dialog.setLocationRelativeTo(this);
        dialog.setSize(365, 170);
        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout());

        JPanel pic = new JPanel(new BorderLayout());
        pic.setOpaque(false);
        String filename = data.getFile();
        filename = filename.substring(0, filename.lastIndexOf(".xml"));
        pic.add(getPhotoIcon(data.getGender(), filename, data), BorderLayout.NORTH);
        contentPane.add(pic, BorderLayout.WEST);

        String msg = data.getMessage();
        // The position of "<html>" is taken before the newline conversion, so it reflects the
        // stored message.
        int index = msg.indexOf("<html>");

        if (msg.indexOf("\n") != -1) {
            msg = TagExtractor.convertTextSpaceToHTML(msg);
        }

        // JLabel renders HTML only when the text starts with "<html>". If the tag sits elsewhere,
        // the first one is moved to the front: "hi <html>there" becomes "<html>hi there". Messages
        // without it are wrapped in full.
        if (index >= 0) {
            if (!msg.startsWith("<html>")) {
                msg = "<html>" + msg.replaceFirst("<html>", "");
            }
        } else {
            msg = "<html>" + msg + "</html>";
        }

        JLabel label = new JLabel(msg);
        label.setBorder(new EmptyBorder(10, 10, 2, 10));
        label.setOpaque(true);

        JPanel labelContainer = new JPanel(new BorderLayout());
        // Placing the label at NORTH keeps it at its preferred height at the top of the scroll
        // pane instead of stretching it over the viewport.
        labelContainer.add(label, BorderLayout.NORTH);

        HScrollPane editorScrollPane = new HScrollPane(labelContainer);
        editorScrollPane.setBorder(new CompoundBorder(
                new EmptyBorder(5, 5, 5, 5),
                new LineBorder(Color.white, 2, true)));
        contentPane.add(editorScrollPane, BorderLayout.CENTER);

        dialog.setVisible(true);
    }

    /**
     * Dispatches by the clicked item's text. The selected cell is not null-checked here, because
     * the popup is only shown while a row is selected.
     */
    private class MenuAction implements ActionListener {
        public void actionPerformed(ActionEvent ae) {
            String name = ((JMenuItem) ae.getSource()).getText();
            HTestimonialCell data = (HTestimonialCell) list.getSelectedValue();

            if (item[0].compareTo(name) == 0) {
                viewTestimonial(data);
            } else if (item[1].compareTo(name) == 0) {
                deleteTestimonial(data);
            } else if (item[2].compareTo(name) == 0) {
                // The profile id is the file name without its ".xml" suffix, while the cell's
                // display name is passed for showing.
                String filename = data.getFile();
                filename = filename.substring(0, filename.lastIndexOf(".xml"));
                DataBrowsingManager.displayProfile(list, filename, data.getName());
            }
        }
    }

    /**
     * A left double-click opens the selected testimonial; any other button toggles the popup menu,
     * which opens only while a row is selected.
     */
    private class PopupListener extends MouseAdapter {

        public void mouseClicked(MouseEvent me) {
            if (me.getButton() == MouseEvent.BUTTON1) {
                if (me.getClickCount() == 2) {
                    HTestimonialCell selected = (HTestimonialCell) list.getSelectedValue();
                    if (selected != null) {
                        viewTestimonial(selected);
                    }
                }
            } else {
                if (popup != null) {
                    if (popup.isVisible()) {
                        popup.setVisible(false);
                    } else {
                        int index = list.getSelectedIndex();

                        if (index < 0) {
                            return;
                        }

                        // adjust popup menu location - to fit in list
                        Dimension d = popup.getPreferredSize();
                        // Right-aligns the menu at x = 270 and places it just below the selected
                        // row, taking each row as 35 pixels high. For example, index 0 gives y =
                        // 35 and index 2 gives y = 105.
                        popup.show(list, 270 - d.width,
                                (index + 1) * 35);
                    }
                }
            }

        }

    }

}
