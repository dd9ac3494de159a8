package garmeto.client.widget;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.JITComponent;
import garmeto.client.lnf.DefaultTheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.LineBorder;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * The <code>EmoticonSelector</code> class provides a collection of pictures
 * that represent emotions that can be added to the <code>StyledDocument</code>
 * of a <code>IMChatFrame</code>. Selecting an Emoticon in the tab adds that
 * specific Emoticon at the location of the caret in the conversation pane of the
 * <code>IMChatFrame</code>. Emoticons and the smiley characters they are derived
 * from are stored in separate arrays.
 */
public class EmoticonSelector extends JPanel implements JITComponent {
	/* id */
	private static final long serialVersionUID = 220999278672278488L;
	
	/* string directory of contact emoticons */
	private static final String emoticonDir = 
	    FileConstant.THEME_DIR + FileConstant.ICON_THEME_DIR + FileConstant.EMOTICONS_THEME_DIR;
	/* an array of the emoticons names */
	private final String[] name = {
			"emoticon_smile.png", "emoticon_laugh.png", "emoticon_wink.png",
			"emoticon_suprise.png", "emoticon_cheeky.png", "emoticon_devil.png",
			"emoticon_cry.png", "emoticon_shocked.png", "emoticon_angel.png",
			"emoticon_angry.png", "emoticon_nerd.png", "emoticon_confuse.png",
			"emoticon_cool.png", "emoticon_sad.png", "emoticon_shy.png",
			"emoticon_worried.png", "emoticon_inlove.png", "emoticon_heartbroken.png",
			"emoticon_sick.png", "emoticon_sleepy.png", "emoticon_quiet.png",
			"emoticon_party.png", "emoticon_silly.png", "emoticon_lol.png",
			"emoticon_callme.png", "emoticon_clown.png", "emoticon_dreaming.png",
			"emoticon_hug.png", "emoticon_ignore.png", "emoticon_kiss.png",
			"emoticon_liar.png", "emoticon_phhh.png", "emoticon_scared.png",
			"emoticon_smug.png", "emoticon_suspicion.png", "emoticon_whistle.png"};

	/* an array of the emoticon smiley characters */
	public static final String[] SMILEY_CHAR = { "\300", "\301", "\302", "\303",
	        "\304", "\305", "\306", "\307", "\310", "\311", "\312", "\313",
	        "\314", "\315", "\316", "\317", "\320", "\321", "\322", "\323",
	        "\324", "\325", "\326", "\327", "\330", "\331", "\332", "\333",
	        "\334", "\335", "\336", "\337", "\340", "\341", "\342", "\343" };
	
	/* an array of the emoticon smiley art */
	public static final String[] SMILEY_ART = { ":-)", ":-D", ";-)", ":-o", ":-p",
	    ">:)", ":'(", ":-O", "0:)", ":-<", "8-)", "%-)", "B-)", ":-(", "#-)", "!-(",
	    ":-3", "</3", "#-(", ":-S", ":-x", "&-)", "x-p", "@-)", ":-J", "<:)", "?-)",
	    ":-8", ":-]", ":-*", ":-}", ":-h", ":-k", ":-z", ":-/", ":-+"};
	
	/* is emoticon panel has been initialized */
	private boolean isInit;
	
	/* container for adding the panel */
	private HScrollPane arrayPanel;
	/* panel for storing all the emoticons */
	private JPanel p;
	/* action listener to whom this panel is registered */
	private ActionListener ba;
	/* array of buttons representing emoticons */
	private JButton[] buts;
	/* default line colour for session state components */
	private Color red;
	
	/**
	 * Constructs a new <code>EmoticonSelector</code> object from 
	 * the specified <code>ActionListener</code>.
	 * @param ba ActionListener action actionlistener for this button array
	 */
	public EmoticonSelector(ActionListener ba){
		super(new BorderLayout());
		this.ba = ba;
		red = new Color(218, 0, 0);
	}
	
	/**
	 * @param s String text for the window ornament
	 * @param color color of line
	 * @return a line component to decorate the emoticon window
	 */
	private Component createSessionState(String s, Color color) {
	    Line l = null ;
	    if (color == null) {
	        l = new Line(s, red) ;
	        l.setForeground(red) ;
	    }
	    else {
		    l = new Line(s, color);
	        l.setForeground(color);
	    }
        l.setFont(new Font("Tahoma", Font.BOLD, 12));
		JPanel p = new JPanel(new BorderLayout());
		p.add(l, BorderLayout.NORTH);
		return p;
	}
	
	/* close the emoticon panel */
	public void close(){
		if (isAncestorOf(arrayPanel)) {
	        remove(arrayPanel) ;
	        revalidate() ;
	    }
	}
	
	/* (non-Javadoc)
	 * @see garmeto.arch.core.JITComponent#init()
	 */
	public void init(){
		if(!isInit){
			p = new JPanel(new GridLayout(0, 6, 1, 1));
			p.setOpaque(false);
			LineBorder lb = new LineBorder(DefaultTheme.DARK_PINK_THEME, 1);
			ButtonAction ba = new ButtonAction();
			buts = new JButton[name.length];
			for(int i = 0; i < name.length; i++){
				buts[i] = new JButton(ResourceLocater.getImageIcon(emoticonDir + name[i]));
				buts[i].setContentAreaFilled(false);
				buts[i].setBorder(lb);
				buts[i].setFocusPainted(false);
				buts[i].addMouseListener(ba);
				buts[i].setFocusable(false);
				int ind = name[i].indexOf("_");
				int dot = name[i].indexOf(".");
				buts[i].setToolTipText(name[i].substring(ind + 1, dot) + 
						" is " + SMILEY_ART[i]);
				p.add(buts[i]);
			}
			arrayPanel = new HScrollPane(p);
			add(arrayPanel, BorderLayout.CENTER);
			setPreferredSize(new Dimension(34, 73));
		}
		isInit = true;
	}
	
	/* (non-Javadoc)
	 * @see garmeto.arch.core.JITComponent#isInit()
	 */
	public boolean isInit() {
		return isInit;
	}
	
	/**
	 * Adds <code>EmoticonSelector</code> to container scroll pane.
	 */
	public void open(){
		if(!isInit()){
			init();
		}
		if(!isAncestorOf(arrayPanel)) {
		    add(arrayPanel, BorderLayout.CENTER) ;
		    revalidate() ;
		}
	}
	
	/**
	 * Sets the character style for the <code>StyledDocument</code>
	 * of the <code>IMChatFrame</code>.
	 * @param sd StyledDocument document styled document to set the new style
	 * @param abbr boolean if abbreviated style is to be added
	 */
	public void setStyle(StyledDocument sd, boolean abbr) {
	    Style s1, def = StyleContext.getDefaultStyleContext().getStyle(StyleContext.DEFAULT_STYLE);
	    s1 = sd.addStyle("regular", def);
	    StyleConstants.setFontFamily(s1, "Tahoma");
	    StyleConstants.setFontSize(s1, 12);
	    StyleConstants.setForeground(s1, Color.black);
		Style nameStyle = sd.addStyle("name", s1);
		StyleConstants.setFontSize(nameStyle, 11);
		StyleConstants.setBold(nameStyle, true) ;
		StyleConstants.setForeground(nameStyle, new Color(85, 85, 85)) ;
	    Style timeStyle = sd.addStyle("time", s1) ;
	    StyleConstants.setFontSize(timeStyle, 10);
	    StyleConstants.setForeground(timeStyle, new Color(143, 143, 143));
	    Component c = createSessionState("Has left the IM group", null) ;
	    StyleConstants.setComponent(sd.addStyle("sessionEnd", s1), c);
	    c = createSessionState("Has joined the IM group", null) ;
	    StyleConstants.setComponent(sd.addStyle("sessionStart", s1), c);
	    c = createSessionState("Giving you a nudge", Color.blue) ;
	    StyleConstants.setComponent(sd.addStyle("nudge", s1), c);
	    if (abbr) {
			for (int i = 0; i < SMILEY_ART.length; i++) {
			    Style s2 = sd.addStyle(SMILEY_ART[i], s1) ;
			    StyleConstants.setAlignment(s2, StyleConstants.ALIGN_CENTER);
			    Icon ic = buts[i].getIcon();
			    if (ic != null) {
			        StyleConstants.setIcon(s2, ic) ;
			    }
				
			}
			
		}
	    else {
			for (int i = 0; i < SMILEY_CHAR.length; i++) {
			    Style s2 = sd.addStyle(SMILEY_CHAR[i], s1);
			    StyleConstants.setAlignment(s2, StyleConstants.ALIGN_CENTER);
			    Icon ic = buts[i].getIcon();
			    if (ic != null) {
			        StyleConstants.setIcon(s2, ic) ;
			    }
			}
		}
	}
	
	/* A custom mouse listener to paint components on mouse over */
	private class ButtonAction extends MouseAdapter {
	    /** (non-Javadoc)
	     * @param     event  the <code>MouseEvent</code>
	     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	     */
		public void mouseClicked(MouseEvent event) {
		    Object o = (Object)event.getSource() ;
			for(int i = 0; i < buts.length; i++){
				if(o == buts[i]){
					ba.actionPerformed(new ActionEvent(SMILEY_CHAR[i], event.getID(), 
						"Emoticon Action")) ;
					break ;
				}
			}
		}
		
		/** (non-Javadoc)
		 * @param     evt  the <code>MouseEvent</code>
		 * @see java.awt.event.MouseListener#mouseEntered(java.awt.event.MouseEvent)
		 */
		public void mouseEntered(MouseEvent evt){
		    JButton jb = (JButton)evt.getSource() ;
		    jb.setOpaque(true) ;
		    jb.setBackground(DefaultTheme.LIGHT_PINK_THEME) ;
		}
		
		/** (non-Javadoc)
		 * @param     evt  the <code>MouseEvent</code>
		 * @see java.awt.event.MouseListener#mouseExited(java.awt.event.MouseEvent)
		 */
		public void mouseExited(MouseEvent evt){
		    JButton jb = (JButton)evt.getSource() ;
		    jb.setOpaque(false) ;
		}
	}
	
	/* private class to create a border line */
	private class Line extends JLabel{
		/** (non-Javadoc)
		 * version ID for <code>Line</code>.
		 */
		private static final long serialVersionUID = 4062158823825936099L;
		/* colour of line to be painted */
		private Color lc;
		
		/** creates new <code>Line</code> label. There are two line
		 * components. One at the left and one at the right. This
		 * is done to create free space at the centre to display
		 * component message. */
		protected Line(String s, Color c){
			super(s);
			setHorizontalAlignment(JLabel.CENTER);
			setVerticalAlignment(JLabel.CENTER);
			lc = c;
		}
		
		/** (non-Javadoc)
		 * @see java.awt.Component#paint(java.awt.Graphics)
		 * @param g Graphics graphics content to paint the component
		 */
		public void paint(Graphics g){
			super.paint(g);
			Color oldColor = g.getColor();
			g.setColor(lc);
			int yPos = getHeight()/2 + 1;
			g.drawLine(0, yPos, getWidth()/2 - 80, yPos);
			g.drawLine(getWidth()/2 + 80, yPos, getWidth(), yPos);
			g.setColor(oldColor);
		}
	}
	
}
