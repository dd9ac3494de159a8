/*
 * Shows a picture, loaded by path, inside a decorative frame image whose large or thumbnail form
 * is chosen once at construction. The constructor sizes the component to the chosen frame icon and
 * then passes the picture to setPhoto. setPhoto rescales any picture outside the allowed range to
 * a square of SIZE_LARGE or SIZE_SMALL pixels before handing it to the canvas.
 */
package garmeto.client.widget.panel;

import garmeto.ResourceLocater;
import garmeto.arch.core.FileConstant;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

public class HPhotoFrame extends HCanvas {

	private static final long serialVersionUID = -9173556365655792923L;

	private static final ImageIcon iconLarge = 
			ResourceLocater.getImageIcon(FileConstant.MISC_DIR + "misc_photoframe.png");

	private static final ImageIcon iconSmall = 
			ResourceLocater.getImageIcon(FileConstant.MISC_DIR + "misc_photoframe_thumb.png");
	private JLabel pl = new JLabel(iconLarge), ps = new JLabel(iconSmall);
	
	public static final int SIZE_LARGE = 96, SIZE_SMALL = 50;
	
	private boolean isLarge;
	/**
	 * Scaling hint passed to getScaledInstance; the shorter constructors use Image.SCALE_SMOOTH.
	 */
	private int algo;
	
	private String pic;
	
	public HPhotoFrame(final String pic) {
		this(pic, true);
	}
	
	public HPhotoFrame(final String pic, final boolean isLarge) {
		this(pic, isLarge, Image.SCALE_SMOOTH);
	}
	
	public HPhotoFrame(final String pic, final boolean isLarge, final int algo) {
		setLayout(new BorderLayout());
		this.pic = pic;
		this.algo = algo;
		// isLarge and algo must be assigned before setPhoto runs below, because it reads both to
		// pick the size limit and the scaling hint.
		this.isLarge = isLarge;
		
		ImageIcon icon = null;
		// This local shadows the field of the same name and points at whichever label matches the
		// chosen size.
		JLabel pl = null;
		
		if (this.isLarge) {
			icon = iconLarge;
			pl = this.pl;
			setOwner(this.pl);
		}
		else {
			icon = iconSmall;
			pl = ps;
			setOwner(ps);
		}
		
		// The component takes the frame icon's size, not the picture's.
		final int w = icon.getIconWidth();
		final int h = icon.getIconHeight();
		
		pl.setOpaque(false);
		setPhoto(pic);
		
		setDisplayType(2);
		setBounds(0, 0, w, h);
		setPreferredSize(new Dimension(w, h));
		
		add(pl, BorderLayout.CENTER);
	}

	public String getPhoto() {
		return pic;
	}

	public void setPhoto(final String pic) {
		this.pic = pic;
		
		Image img = ResourceLocater.getImage(pic);
		// A path that yields no image leaves the current picture displayed, although pic has
		// already been updated.
		if (img != null) {
			
			final int w = img.getWidth(this);
			final int h = img.getHeight(this);
			int max = SIZE_LARGE;
			
			setOffsetY(1);
			if (!isLarge) {
				max = SIZE_SMALL;
				setOffsetX(1);
			}
			
			// Either side outside 5..max forces a square max-by-max copy, so the aspect ratio is
			// lost: a 200x100 picture in a large frame becomes 96x96. A width of -1, which Image
			// reports while it is still unknown, also triggers scaling.
			if (w > max || w < 5 || h > max || h < 5) {
				// Images are too big/too small: resize them
				img = img.getScaledInstance(max, max, algo);
			}
			
			setImage(img);
			revalidate();
			repaint();
		}
	}
	
	public void setBackground(final Color bg) {
		super.setBackground(bg);
	}
}
