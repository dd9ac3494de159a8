/*
 * Builds a modal dialog that shows one suggested event and lets the user save it or ask not to see
 * that kind of event again. The constructors store the event and call init, which assembles a
 * compact layout from initMiniInfo (title, icon, from/to dates and a details link) and
 * initMiniButtons (two checkboxes, a close button and a logo link). init then starts a
 * low-priority background thread that pre-ticks the "don't suggest" checkbox when the event's
 * keywords match a file name in the banned-theme directory. initInfo and initButtons build a
 * fuller variant with a scrollable HTML description and only the ban checkbox. Callers read the
 * choices afterwards through isBanned and isSaved.
 */
package garmeto.client.widget.dialog;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.metadata.MetaEvent;
import garmeto.client.lnf.DefaultTheme;
import garmeto.client.lnf.HCheckBoxUI;
import garmeto.client.widget.HScrollPane;
import garmeto.util.BrowserLauncher;
import garmeto.util.TagExtractor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class HEventDialog extends HGenericDialog{
	private JButton close;
	/**
	 * Checkbox array: index 0 is the "don't suggest" box and index 1 the "save" box. initMiniInfo
	 * allocates it with two slots and initInfo with one, and the button builders fill it
	 * afterwards.
	 */
	private JCheckBox[] ccb;
	private MetaEvent me;
	/**
	 * Title label created in initMiniInfo; setImage later swaps its placeholder icon.
	 */
	private JLabel tl;
	
	/**
	 * Each constructor must store the event before calling init, because every builder reads it.
	 */
	public HEventDialog (MetaEvent me){
		this.me = me;
		init();
	}
	
	public HEventDialog (Frame f, MetaEvent me){
		super(f);
		this.me = me;
		init();
	}
	
	public HEventDialog (Dialog f, MetaEvent me){
		super(f);
		this.me = me;
		init();
	}
	
	/**
	 * Returns false when the checkbox slot has not been filled, so calling this before the buttons
	 * exist is harmless.
	 */
	public boolean isBanned(){
		if (ccb[0]!=null)
			return ccb[0].isSelected();
		else
			return false;
	}
	
	/**
	 * Same null guard as isBanned, for the "save" checkbox in slot 1.
	 */
	public boolean isSaved(){
		if (ccb[1]!=null)
			return ccb[1].isSelected();
		else
			return false;
	}
	
	private void init(){
		dialog.setModal(true);
		dialog.setTitle("Garmeto - Suggested Event");
		dialog.setGradientBackground(true);
		Container cp = dialog.getContentPane();
		cp.setLayout(new BorderLayout());
		JPanel jp= new JPanel(new BorderLayout());
		jp.setOpaque(false);
		jp.setBorder(new EmptyBorder(20,15,10,15));
		// initMiniInfo must run before initMiniButtons, because it allocates ccb and
		// initMiniButtons writes into it; the argument order of these two add calls gives that
		// sequence.
		jp.add(initMiniInfo(),BorderLayout.NORTH);
		jp.add(initMiniButtons(),BorderLayout.SOUTH);
		cp.add(jp, BorderLayout.NORTH);
		
		// The thread starts only after ccb is filled, since its callback selects ccb[0]; the
		// directory scan runs off the event thread so building the dialog is not held up.
		Thread t = new Thread(new KeywordThread());
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	/**
	 * Creates a borderless, hand-cursor image button that opens a fixed website through
	 * BrowserLauncher. A new one is made for each layout because a component can have only one
	 * parent.
	 */
	private Component initPics(){
		JButton pic1 = new JButton(ResourceLocater.getImageIcon(FileConstant.MISC_DIR + "misc_eventful_logo.gif"));
		BrowserLauncher b = new BrowserLauncher();
		b.setURL("http://eventful.com/");
		pic1.addActionListener(b);
		pic1.setBorder(new EmptyBorder(5,0,5,0));
		pic1.setContentAreaFilled(false);
		pic1.setFocusPainted(false);
		pic1.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		
		return pic1;
	}
	
	
	/**
	 * Lists the banned-theme directory and compares each name to the event's keywords for an
	 * exact, case-sensitive match. On the first hit it stops scanning and queues the checkbox
	 * update with invokeLater, so Swing is touched only on the event thread. A missing directory
	 * (null listing), an empty directory, or empty keywords leave the checkbox untouched.
	 */
	private class KeywordThread implements Runnable{
		public void run(){
			String[] files = new File(FileConstant.BANNED_THEME_DIR).list();
			String key = me.getKeywords();
			if (files!= null && files.length > 0 && key != null && key.length() > 0 ){
				for (int i=0;i<files.length;i++){
					if (key.compareTo(files[i])==0){
						SwingUtilities.invokeLater(new Runnable(){
							public void run(){
								ccb[0].setSelected(true);
								ccb[0].revalidate();
								ccb[0].repaint();
							}});
						break;
					}
				}
			}
		}
	}
	
	/**
	 * Builds the compact info panel: the title label with a placeholder icon above centered text,
	 * then the from/to line, then a "More Details" link button that opens the event's URL.
	 */
	private Component initMiniInfo(){
		ccb = new JCheckBox[2];
		JPanel jp = new JPanel(new BorderLayout());
		jp.setOpaque(false);
		tl = new JLabel(me.getTitle());
		tl.setIconTextGap(15);
		tl.setFont(DefaultTheme.DEFAULT_LARGE_FONT);
		tl.setBorder(new EmptyBorder(0,0,15,0));
		tl.setHorizontalAlignment(SwingConstants.CENTER);
		tl.setVerticalAlignment(SwingConstants.CENTER);
		tl.setHorizontalTextPosition(SwingConstants.CENTER);
		tl.setVerticalTextPosition(SwingConstants.TOP);
		tl.setIcon(ResourceLocater.getImageIcon(FileConstant.MISC_DIR+"misc_no_pict.png"));
		jp.add(tl, BorderLayout.NORTH);
		JPanel dateloc = new JPanel();
		dateloc.setLayout(new BoxLayout(dateloc, BoxLayout.X_AXIS));
		dateloc.setOpaque(false);
		dateloc.setBorder(new EmptyBorder(0,0,10,0));
		JLabel t1 = new JLabel("From: ");
		t1.setFont(DefaultTheme.DEFAULT_TITLE_TXT_FONT);
		JLabel d1 = new JLabel("Unknown");
		d1.setFont(DefaultTheme.TITLE_TXT_FONT);
		JLabel t2 = new JLabel("To: ");
		t2.setFont(DefaultTheme.DEFAULT_TITLE_TXT_FONT);
		JLabel d2 = new JLabel("Unknown");
		d2.setFont(DefaultTheme.TITLE_TXT_FONT);
		dateloc.add(Box.createHorizontalGlue());
		dateloc.add(t1);
		dateloc.add(d1);
		dateloc.add(Box.createHorizontalStrut(15));
		dateloc.add(t2);
		dateloc.add(d2);
		dateloc.add(Box.createHorizontalGlue());

		String f = me.getFrom();
		// Dates stay "Unknown" unless a real value is given; only the first whitespace-separated
		// token is shown, so "Sat 8pm" displays as "Sat".
		if (f!= null && f.length()>0 && "Unknown".compareTo(f)!=0){
			d1.setText(f.split("\\s")[0]);
		}
		String t = me.getTo();
		if (t!= null && t.length()>0 && "Unknown".compareTo(t)!=0){
			d2.setText(t.split("\\s")[0]);
		}
		
		JButton btn = new JButton("<html><a text=#b00000 href=\"localhost\">More Details</a></html>");
		btn.setFont(DefaultTheme.DEFAULT_BOLD_MEDIUM_FONT);
		BrowserLauncher b = new BrowserLauncher();
		b.setURL(me.getURL());
		btn.addActionListener(b);
		btn.setBorder(new EmptyBorder(0,0,0,0));
		btn.setContentAreaFilled(false);
		btn.setFocusPainted(false);
		btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		// Fixed preferred size for the link button, since it has no border or filled area to size
		// it otherwise.
		btn.setPreferredSize(new Dimension(97, 33));
		jp.add(dateloc,BorderLayout.CENTER);
		jp.add(btn, BorderLayout.SOUTH);
		
		return jp;
	}
	
	/**
	 * Builds the full info panel as one HTML label with When, Where and What sections inside a
	 * transparent scroll pane. Each optional field is skipped when it is null, empty or the
	 * literal "Unknown". Also resets ccb to a single slot, for the ban checkbox only.
	 */
	protected Component initInfo(){
		ccb = new JCheckBox[1];
		JPanel jp = new JPanel(new BorderLayout());
		jp.setOpaque(false);
		JLabel t = new JLabel("<html>" + me.getTitle() + "</html>");
		t.setFont(DefaultTheme.DEFAULT_LARGE_FONT);
		t.setHorizontalAlignment(SwingConstants.LEFT);
		jp.add(t, BorderLayout.NORTH);
		
		StringBuffer sb = new StringBuffer(256).append("<html><h3>When</h3>From: ").append(me.getFrom());
		String tt = me.getTo();
		if (tt!= null && tt.length()>0 && "Unknown".compareTo(tt)!=0){
			sb = sb.append("<br>To: ").append(tt);
		}
		sb = sb.append("<br><h3>Where</h3>");
		String ttt = me.getVenue();
		// combine records whether a first part was written, so the second part gets a ", "
		// separator. For example, venue "Hall" and city "Leeds" give "Hall, Leeds<br>", while city
		// alone gives "Leeds<br>".
		boolean combine = false;
		if (ttt!= null && ttt.length()>0 && "Unknown".compareTo(ttt)!=0){
			sb = sb.append(ttt);
			combine = true;
		}
		ttt = me.getCity();
		if (ttt!= null && ttt.length()>0 && "Unknown".compareTo(ttt)!=0){
			if (combine)
				sb = sb.append(", ");
			sb = sb.append(ttt).append("<br>");
		}
		ttt = me.getAddress();
		if (ttt!= null && ttt.length()>0 && "Unknown".compareTo(ttt)!=0){
			sb = sb.append(ttt).append("<br>");
		}
		ttt = me.getPostcode();
		if (ttt!= null && ttt.length()>0 && "Unknown".compareTo(ttt)!=0){
			sb = sb.append(ttt).append("<br>");
		}
		ttt = me.getRegion();
		// Reset so that region and country are joined the same way, independently of the
		// venue/city line.
		combine = false;
		if (ttt!= null && ttt.length()>0 && "Unknown".compareTo(ttt)!=0){
			sb = sb.append(ttt);
			combine = true;
		}
		ttt = me.getCountry();
		if (ttt!= null && ttt.length()>0 && "Unknown".compareTo(ttt)!=0){
			if (combine)
				sb = sb.append(", ");
			sb = sb.append(ttt);
		}
		
		String s = me.getDescription();
		// A description with content is converted to HTML spacing by TagExtractor; otherwise
		// "Unknown" is shown.
		if (s!= null && s.length()>0)
			s = TagExtractor.convertTextSpaceToHTML(s);
		else
			s = "Unknown";
		sb = sb.append("<h3>What</h3>").append(s).append("<br><br></html>");
		JLabel tm = new JLabel(sb.toString());
		tm.setVerticalAlignment(SwingConstants.TOP);
		
		JButton btn = new JButton("<html><a text=#b00000 href=\"localhost\">More Details</a></html>");
		btn.setFont(DefaultTheme.DEFAULT_BOLD_MEDIUM_FONT);
		BrowserLauncher b = new BrowserLauncher();
		b.setURL(me.getURL());
		btn.addActionListener(b);
		btn.setBorder(new EmptyBorder(0,0,0,0));
		btn.setContentAreaFilled(false);
		btn.setFocusPainted(false);
		btn.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		
		// The scroll pane and its viewport are made non-opaque so the dialog's gradient background
		// shows through.
		HScrollPane msp = new HScrollPane(tm);
		msp.setOpaque(false);
		msp.getViewport().setOpaque(false);

		jp.add(msp, BorderLayout.CENTER);
		JPanel lp = new JPanel(new BorderLayout());
		lp.setOpaque(false);
		lp.add(initPics(),BorderLayout.WEST);
		lp.add(btn,BorderLayout.EAST);
		jp.add(lp, BorderLayout.SOUTH);
		
		return jp;
	}
	
	/**
	 * Builds the compact bottom area: the save and ban checkboxes (save shown first), then the
	 * centered close button, then a one-pixel grey separator line above the logo link.
	 */
	private JComponent initMiniButtons(){
		JPanel jp = new JPanel();
		jp.setLayout(new BoxLayout(jp, BoxLayout.X_AXIS));
		jp.setOpaque(false);
		
		close = initButton(FileConstant.BUTTON_DIR + "btn_close.png", FileConstant.BUTTON_DIR + "btn_close_on.png", FileConstant.BUTTON_DIR + "btn_close_dw.png");
		close.addActionListener(new CloseListener());

		jp.add(Box.createHorizontalGlue());
		jp.add(close);
		jp.add(Box.createHorizontalGlue());
		jp.setBorder(new EmptyBorder(10,0,10,0));
		
		JPanel pp = new JPanel(new BorderLayout());
		pp.setOpaque(false);
		
		JPanel lp = new JPanel();
		lp.setOpaque(false);
		lp.setLayout(new BoxLayout(lp, BoxLayout.X_AXIS));
		// A single HCheckBoxUI instance is shared by both checkboxes.
		HCheckBoxUI ui = new HCheckBoxUI();
		ccb[0] = new JCheckBox("Don't suggest these type of events anymore");
		ccb[0].setUI(ui);
		ccb[0].setOpaque(false);
		ccb[0].setFocusPainted(false);
		ccb[1] = new JCheckBox("Save this event");
		ccb[1].setUI(ui);
		ccb[1].setOpaque(false);
		ccb[1].setFocusPainted(false);
		lp.add(Box.createHorizontalGlue());
		lp.add(ccb[1]);
		lp.add(Box.createHorizontalStrut(5));
		lp.add(ccb[0]);
		lp.add(Box.createHorizontalGlue());
		lp.setBorder(new EmptyBorder(5,0,10,0));
		
		JPanel bp = new JPanel(new BorderLayout());
		bp.setOpaque(false);
		bp.add(initPics(),BorderLayout.WEST);
		
		// An opaque one-pixel-high label painted in the theme's grey acts as a horizontal
		// separator line.
		JLabel tmp = new JLabel();
		tmp.setOpaque(true);
		tmp.setPreferredSize(new Dimension(50, 1));
		tmp.setBackground(DefaultTheme.GREY_LINE_SEPARATOR_THEME);
		bp.add(tmp, BorderLayout.NORTH);
		pp.add(lp, BorderLayout.NORTH);
		pp.add(jp, BorderLayout.CENTER);
		pp.add(bp, BorderLayout.SOUTH);
		
		return pp;
	}
	
	/**
	 * Full-layout counterpart of initMiniButtons: a separator line, only the ban checkbox, then
	 * the close button. It fills only ccb[0], which matches the single slot that initInfo
	 * allocates.
	 */
	protected JComponent initButtons(){
		JPanel jp = new JPanel();
		jp.setLayout(new BoxLayout(jp, BoxLayout.X_AXIS));
		jp.setOpaque(false);
		
		close = initButton(FileConstant.BUTTON_DIR + "btn_close.png", FileConstant.BUTTON_DIR + "btn_close_on.png", FileConstant.BUTTON_DIR + "btn_close_dw.png");
		close.addActionListener(new CloseListener());

		jp.add(Box.createHorizontalGlue());
		jp.add(close);
		jp.add(Box.createHorizontalGlue());
		jp.setBorder(new EmptyBorder(15,0,10,0));
		
		JPanel pp = new JPanel(new BorderLayout());
		pp.setOpaque(false);
		
		//Line sep
		JLabel tmp = new JLabel();
		tmp.setOpaque(true);
		tmp.setPreferredSize(new Dimension(50, 1));
		tmp.setBackground(DefaultTheme.GREY_LINE_SEPARATOR_THEME);
		pp.add(tmp, BorderLayout.NORTH);
		
		JPanel lp = new JPanel();
		lp.setOpaque(false);
		lp.setLayout(new BoxLayout(lp, BoxLayout.X_AXIS));
		ccb[0] = new JCheckBox("Don't suggest these type of events anymore");
		ccb[0].setUI(new HCheckBoxUI());
		ccb[0].setOpaque(false);
		ccb[0].setFocusPainted(false);
		lp.add(Box.createHorizontalGlue());
		lp.add(ccb[0]);
		lp.add(Box.createHorizontalGlue());
		lp.setBorder(new EmptyBorder(15,0,0,0));
		pp.add(lp, BorderLayout.CENTER);
		pp.add(jp, BorderLayout.SOUTH);
		
		return pp;
	}

	/**
	 * Hides the dialog; the checkbox states remain readable afterwards through isBanned and
	 * isSaved.
	 */
	private class CloseListener implements ActionListener{
		public void actionPerformed(ActionEvent e){
			setVisible(false);
		}
	}
	
	/**
	 * A null icon is ignored, so the placeholder stays; otherwise the title label is re-laid out
	 * and repainted to show the new image.
	 */
	public void setImage(ImageIcon ii){
		if (ii != null){
			tl.setIcon(ii);
			tl.revalidate();
			tl.repaint();
		}
	}
	
	/**
	 * Works only in the compact layout, where slot 1 exists and holds the save checkbox.
	 */
	public void setSaved(boolean b){
		if (ccb[1] != null){
			ccb[1].setSelected(b);
			ccb[1].revalidate();
			ccb[1].repaint();
		}
	}
}
