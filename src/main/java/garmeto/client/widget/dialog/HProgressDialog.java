/*
 * Shows an always-on-top download dialog with a header, a progress bar, a message label and a
 * Cancel button. The Progression interface is implemented by passing each call on to the
 * HProgressBar, so progress and stop state live in the bar. Every constructor builds the whole
 * layout through initCommon. Cancel sets the stop flag and hides the dialog, which lets code
 * polling isStop end its work.
 */
package garmeto.client.widget.dialog;

import garmeto.arch.core.FileConstant;
import garmeto.arch.core.Progression;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.widget.HProgressBar;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * 
 * A dialog for downloading process.
 */
public class HProgressDialog extends HGenericDialog implements Progression {

    private HProgressBar pb;
    private JLabel msg;

    public HProgressDialog() {
        initCommon();
    }
    
    public HProgressDialog(Dialog dialog) {
        super(dialog);
        initCommon();
    }
    
    public HProgressDialog(Frame frame) {
        super(frame);
        initCommon();
    }

    private void initCommon() {
        // Keeps the progress window above other windows while a download runs.
        dialog.setAlwaysOnTop(true);

        pb = new HProgressBar();
        pb.setTopBorderColor(DefaultTheme.GREY_LINE_BORDER_THEME);
        pb.setBottomBorderColor(DefaultTheme.LIGHT_GREY_THEME);
        pb.setStringPainted(true);
        // setStringPainted makes the bar draw its own text; the preferred size is 131 by 14
        // pixels.
        pb.setPreferredSize(new Dimension(131, 14));

        msg = new JLabel();
        msg.setHorizontalAlignment(SwingConstants.CENTER);
        msg.setVerticalAlignment(SwingConstants.TOP);
        msg.setFont(DefaultTheme.DEFAULT_BOLD_FONT);
        msg.setBorder(new EmptyBorder(20, 0, 0, 0));
        
        Container c = dialog.getContentPane();
        c.setLayout(new BorderLayout());
        
        JLabel hdr = new JLabel("Downloading...");
        hdr.setOpaque(false);
        hdr.setBorder(new EmptyBorder(20, 10, 20, 0));
        hdr.setFont(DefaultTheme.DEFAULT_FONT);
        c.add(hdr, BorderLayout.NORTH);
        c.add(initContent(), BorderLayout.CENTER);
        c.add(initButton(), BorderLayout.SOUTH);
        
    }
    
    /**
     * This no-argument overload wraps the inherited three-image initButton and right-aligns the
     * Cancel button.
     */
    private Component initButton() {
    	JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        JButton btn = initButton(FileConstant.BUTTON_DIR + "btn_cancel.png", FileConstant.BUTTON_DIR + "btn_cancel_on.png", FileConstant.BUTTON_DIR + "btn_cancel_dw.png");
    	btn.addActionListener(new CancelListener());
    	p.add(btn, BorderLayout.EAST);
    	p.setBorder(new EmptyBorder(5, 0, 5, 20));
		return p;
	}

	private Component initContent() {
    	JPanel p = new JPanel(new BorderLayout());
    	p.setOpaque(false);
    	p.add(pb, BorderLayout.NORTH);
    	p.add(msg, BorderLayout.CENTER);
    	p.setBorder(new EmptyBorder(0, 10, 0, 10));
		return p;
	}

	/**
     * Abstract method from <code>Progression</code>
     */
    public int getValue() {
        return pb.getValue();
    }
    
    /**
     * Reads the stop flag held by the bar, which setStop and the Cancel button set.
     */
    public boolean isStop() {
        return pb.isStop();
    }
    
    public void setMessage(String m) {
        // A null or empty message is ignored, so the previous text stays on screen.
        if (m != null && m.length() > 0)
            this.msg.setText(m);
    }
    
    /**
     * Abstract method from <code>Progression</code>
     */
    public void setIndeterminate(boolean b) {
        pb.setIndeterminate(b);
    }
    
    /**
     * Abstract method from <code>Progression</code>
     */
    public void setMaximum(int m) {
        pb.setMaximum(m);
    }
    
    /**
     * Abstract method from <code>Progression</code>
     */
    public void setMinimum(int m) {
        pb.setMinimum(m);
    }
    
    /**
     * Abstract method from <code>Progression</code>
     */
    public void setStop(boolean b) {
        pb.setStop(b);
    }
    
    /**
     * Abstract method from <code>Progression</code>
     */
    public void setValue(int value) {
        pb.setValue(value);
    }
    
    private class CancelListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The stop flag is set before hiding, so a worker checking isStop sees the cancel even
			// while the window is closing.
			setStop(true);
			setVisible(false);
		}
    }
    
    /**
     * Opens a 350 by 240 sample dialog at 50 percent, assuming the bar's default range of 0 to
     * 100.
     */
    public static void main(String args[]) {
        HProgressDialog gdlg = new HProgressDialog();
        gdlg.setResizable(false);
        gdlg.setTitle("Test");
        gdlg.setMessage("playlist.pls");
        gdlg.setBounds(100, 100, 350, 240);
        gdlg.setValue(50);
        gdlg.setVisible(true);
    }

}
