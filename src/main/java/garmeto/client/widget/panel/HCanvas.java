package garmeto.client.widget.panel;

import garmeto.util.SystemLogger;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.MediaTracker;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * A JPanel extension which provides background image support
 * to Swing component.
 *
 */
public class HCanvas extends JPanel {
	private static final long serialVersionUID = 937594092657341454L;
	/** MediaTracker to track loading of the image */
	private MediaTracker tracker;
	/** Flag to indicate the image has been changed */
	private boolean isChanged;
	/** Image processed */
	private Image texture;
	/** Container which is the owner of current component */
	private Container owner;
	
	/** Constant definition provided for user to display the set image */
	public static final int SCALE = 1;
	public static final int CENTER = 2;
	public static final int TILE = 3;
	public static final int BOTTOM_RIGHT = 4;
	public static final int TOP_LEFT = 5;
	
	/** Define the image will be displayed as tile by default
	 * when the image does not have the same size as component*/
	private int displayType = TILE;
	
	/** x offset */
	private int offsetX;
	/** y offset */
	private int offsetY;
	
	/** Whether the tile is a single row tile only */
	private boolean isSingleRow;
	
	protected HCanvas() {
		tracker = new MediaTracker(this);
		setDoubleBuffered(true);
		// Not opaque, so super.paint does not fill the background over the image drawn just before
		// it.
		setOpaque(false);
	}
	
	public HCanvas(Container owner) {
		this.owner = owner;
		tracker = new MediaTracker(this);	
		setDoubleBuffered(true);
		setOpaque(false);
	}
	
	public HCanvas(Container owner, LayoutManager lm) {
		super(lm);
		this.owner = owner;
		tracker = new MediaTracker(this);
		setDoubleBuffered(true);
		setOpaque(false);
	}
	
	public int getDisplayType() {
		return displayType;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void paint(Graphics g) {
		// Without an image, paint returns early and nothing is painted, not even child components.
		if (texture == null)
		{
			return;
		}
		// The background is drawn before super.paint so that child components end up on top of it.
		if (displayType == SCALE) {
			paintScale(g);
			setDirty(false);
		} else if (displayType == CENTER) {
			paintCenter(g);
			setDirty(false);
		} else if (displayType == TILE) {
			paintTile(g);
			setDirty(false);
		} else if (displayType == BOTTOM_RIGHT) {
			paintBottomRight(g);
			setDirty(false);
		} else if (displayType == TOP_LEFT) {
			paintTopLeft(g);
			setDirty(false);
		} else {			
			// A value outside SCALE..TOP_LEFT draws no image and leaves the dirty flag set.
			setDirty(true);
		}
		super.paint(g);
		if (owner != null) {
			owner.invalidate();
			owner.validate();
		}
	}
	
	/**
	 * Paint the image to fill full panel. Image will be resize and redraw
	 * only if the texture has been changed.
	 * 
	 * @param g the graphic object
	 */
	private void paintScale(Graphics g) {
		// Needs an owner; the image is sized to the owner's width and height.
		Graphics2D g2 = (Graphics2D) g;
		
		/** Scale the image if only changed */
		if (isChanged) {
			// The scaled copy replaces texture, so later paints reuse it until setDirty(true) is
			// called again.
			Image scaledTexture = texture.getScaledInstance(owner.getWidth(),
					owner.getHeight(), Image.SCALE_SMOOTH);
			tracker.addImage(scaledTexture, 0);
			try { 
				// Blocks until every image added under this ID is loaded; on interruption nothing
				// is drawn this pass.
				tracker.waitForID(0);
				texture = scaledTexture;
			} catch (Exception e) {
				SystemLogger.printException(e);
				return;
			}
		}
		g2.drawImage(texture, 0, 0, this);
	}
	
	/**
	 * Paint the image on the center of the panel.
	 * 
	 * @param g the graphic object
	 */
	private void paintCenter(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		Rectangle bounds = owner.getBounds();

		// Example: owner 300x200 and image 100x50 give x = 150 - 50 + offsetX = 100 and y = 100 -
		// 25 + offsetY = 75 when the offsets are zero.
		int width = (int) bounds.getWidth() / 2;
		int height = (int) bounds.getHeight() / 2;
		/** Wait for the image to load if only changed */
		if (isChanged) {
			tracker.addImage(texture, 1);
			try {
				tracker.waitForID(1);
			} catch (Exception e) {
				SystemLogger.printException(e);
				return;
			}
		}
		int imgWidth = texture.getWidth(this) / 2;
		int imgHeight = texture.getHeight(this) / 2;

		g2.drawImage(texture, width - imgWidth + offsetX, height - imgHeight
				+ offsetY, this);
	}
	
	/**
	 * Use the image as tile background.
	 * 
	 * @param g the graphic object
	 */
	private void paintTile(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		Rectangle bounds = owner.getBounds();

		int width = (int) bounds.getWidth();
		int height = (int) bounds.getHeight();
		/** Wait for the image to load if only changed */
		if (isChanged) {
			tracker.addImage(texture, 2);
			try {
				tracker.waitForID(2);
			} catch (Exception e) {
				SystemLogger.printException(e);
				return;
			}
		}
		
		// getWidth/getHeight return -1 while the size is unknown; a step of zero or less would
		// never end the loops below.
		if (texture.getWidth(this) <= 0 || texture.getHeight(this) <= 0) {
			return;
		}
		if (isSingleRow) { // whether to create single row only
			// Example: width 250 with a 100-pixel tile draws at x = 0, 100 and 200, and the last
			// tile is clipped.
			for (int i = 0; i < width; i += texture.getWidth(this)) {
				g2.drawImage(texture, i, 0, this);
			}
		} else { // create the full width of the component
			for (int i = 0; i < width; i += texture.getWidth(this)) {
				for (int j = 0; j < height; j += texture.getHeight(this)) {
					g2.drawImage(texture, i, j, this);
				}
			}
		}
	}
	
	/**
	 * Use the image as bottom right background.
	 * 
	 * @param g the graphic object
	 */
	private void paintBottomRight(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;
		Rectangle bounds = owner.getBounds();

		int width = (int) bounds.getWidth();
		int height = (int) bounds.getHeight();
		/** Wait for the image to load if only changed */
		if (isChanged) {
			tracker.addImage(texture, 1);
			try {
				tracker.waitForID(1);
			} catch (Exception e) {
				SystemLogger.printException(e);
				return;
			}
		}
		int imgWidth = texture.getWidth(this);
		int imgHeight = texture.getHeight(this);

		// Example: owner 300x200 and image 100x50 place the image at x = 200 + offsetX, y = 150 +
		// offsetY.
		g2.drawImage(texture, width - imgWidth + offsetX, height - imgHeight
				+ offsetY, this);
	}
	
	/**
	 * Paint the image at the top left corner of the panel.
	 * 
	 * @param g the graphic object
	 */
	private void paintTopLeft(Graphics g) {
		Graphics2D g2 = (Graphics2D) g;

		/** Wait for the image to load if only changed */
		if (isChanged) {
			tracker.addImage(texture, 2);
			try {
				tracker.waitForID(2);
			} catch (Exception e) {
				SystemLogger.printException(e);
				return;
			}
		}
		
		g2.drawImage(texture, 0, 0, this);
	}
	
	/**
	 * Set the owner
	 * 
	 * @param owner the container which owns this component
	 */
	public void setOwner(Container owner) {
		this.owner = owner;
	}
	
	/**
	 * Set to true if component need repaint. Note that this will have 
	 * impact on change of image. Synchronized for thread safe on 
	 * setting image
	 * 
	 * @param isChanged
	 */
	public synchronized void setDirty(boolean isChanged) {
		this.isChanged = isChanged;
	}
	
	/**
	 * Update the image processed for painting
	 * 
	 * @param image
	 */
	public void setImage(Image image) {
		// Does not set the dirty flag, so call setDirty(true) to make the next paint wait for
		// loading or rescale.
		this.texture = image;
	}
	
	/**
	 * Choose the drawing type of this component. Tile is 
	 * used as default.
	 * 
	 * @param flag
	 */
	public void setDisplayType(int flag) {
		// Expects one of the constants above; offsets apply only to CENTER and BOTTOM_RIGHT.
		this.displayType = flag;
	}
	
	/**
	 * Set the x offset when painting bottom right or center
	 * 
	 * @param x
	 */
	public void setOffsetX(int x) {
		this.offsetX = x;
	}
	
	/**
	 * Set the y offset when painting bottom right or center
	 * 
	 * @param y
	 */
	public void setOffsetY(int y) {
		this.offsetY = y;
	}
	
	/**
	 * Set if this panel draws the tile as a single row only
	 * (instead of up to the entire height)
	 * 
	 * @param isSingleRow true if require to draw only one row
	 */
	public void setSingleRow(boolean isSingleRow) {
		this.isSingleRow = isSingleRow;
	}
}
