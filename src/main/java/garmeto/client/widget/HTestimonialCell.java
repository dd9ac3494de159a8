/*
 * Represents one testimonial as a cell: a gender icon on the left, with the name and date above
 * the message on the right. The constructor only stores the values. The Swing children are built
 * on the first init call, and isInit guards against adding them twice. The two icons are loaded
 * once and shared by every cell. The file and picture values are held only for callers and are
 * never drawn.
 */
package garmeto.client.widget;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;
import garmeto.util.TagExtractor;

import java.awt.BorderLayout;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * Display a column cell of the more testimonial panel in a cell format 
 * HTestimonialCell.java
 */
public class HTestimonialCell extends JPanel {
	
	private static final long serialVersionUID = -2551899164688781097L;
	
	private EmptyBorder contentBorder;
	
	private String name;
	private String date;
	private String gender;
	private String msg;
	private String file;
	private String pic;
	
	private boolean isInit;
	
	private static ImageIcon girl;
	private static ImageIcon guy;
	
	private static String male; 
	
	static {
		// Loaded once when the class is first used, and shared by every cell.
		girl = ResourceLocater.getImageIcon(FileConstant.ICON_DIR + "icon_testimonialgirl_big.png");
		guy = ResourceLocater.getImageIcon(FileConstant.ICON_DIR + "icon_testimonialguy_big.png"); 
		male = "Male";
	}
	
	public HTestimonialCell(String name, String date, String gender, String file, String pic, String msg) {
		super(new BorderLayout());
		this.name = name;
		this.date = date;
		this.gender = gender;
		this.file = file;
		this.msg = msg;
		this.pic = pic;
		
		contentBorder = new EmptyBorder(0, 3, 0, 0);
	}
	
	/**
	 * @return Returns the file.
	 */
	public String getFile() {
		return file;
	}
	/**
	 * @return Returns the picture.
	 */
	public String getPicture() {
		return pic;
	}
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}
	/**
	 * @return Returns the date.
	 */
	public String getDate() {
		return date;
	}
	/**
	 * @return Returns the gender.
	 */
	public String getGender() {
		return gender;
	}
	/**
	 * @return Returns the message.
	 */
	public String getMessage() {
		return msg;
	}
	
	public void init() {
		// A second call does nothing, so children are never duplicated.
		if (!isInit) {
			setOpaque(false);
			JPanel main = new JPanel(new BorderLayout());
			main.setOpaque(false);
			JLabel label1 = new JLabel(name);
			label1.setOpaque(false);
			JLabel label2 = new JLabel(date);
			label2.setOpaque(false);
			main.add(label1, BorderLayout.WEST);
			main.add(label2, BorderLayout.EAST);
			
			JPanel content = new JPanel(new BorderLayout());
			content.setOpaque(false);
			content.setBorder(contentBorder);
			content.add(main, BorderLayout.NORTH);
			JLabel label = null;
			// The match is exact and case-sensitive: only "Male" gets the guy icon, and any other
			// value, such as "male", gets the girl icon. A null gender makes String.compareTo
			// throw a NullPointerException.
			if (male.compareTo(gender) == 0) {
				label = new JLabel(guy);
				label.setOpaque(false);
				add(label, BorderLayout.WEST);
			} else {
				label = new JLabel(girl);
				label.setOpaque(false);
				add(label, BorderLayout.WEST);
			}
			
			// The message is shown as the plain line text returned by TagExtractor, aligned
			// top-left.
			String lineMsg = TagExtractor.extractLineText(msg);
			label = new JLabel(lineMsg);
			label.setOpaque(false);
			label.setHorizontalAlignment(SwingConstants.LEFT);
			label.setVerticalAlignment(SwingConstants.TOP);
			content.add(label, BorderLayout.CENTER);
			add(content, BorderLayout.CENTER);
			
			isInit = true;
		}
	}

	public boolean isInit() {
		return this.isInit;
	}

	public void setPicture(String p) {
		// Changes only the stored value; cells already shown stay the same, since init never uses
		// pic.
		this.pic = p;
	}
	
}
