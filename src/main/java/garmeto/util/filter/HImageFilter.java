package garmeto.util.filter;

/**
 * Filter for image files: 0 = GIF, 1 = JPEG, 2 = BMP, 3 = PNG, -1 = all.
 */
public class HImageFilter extends HFileFilter 
{
	private static final String[] NAMES = { "GIF Images", "JPEG Images", "BMP Images", "PNG Images" };
	private static final String[][] TYPES = { {"gif"}, {"jpg", "jpeg"}, {"bmp"}, {"png"} };

	/**
	 * @param type the image type, -1 for all images.
	 */
	public HImageFilter(int type) {
		// A negative type gets the general name; a type above 3 throws
		// ArrayIndexOutOfBoundsException here.
		super(type < 0 ? "Image Files" : NAMES[type], TYPES, type);
	}
}
