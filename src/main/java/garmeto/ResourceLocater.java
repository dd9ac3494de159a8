package garmeto;

import java.awt.Image;
import java.awt.MediaTracker;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Locates images and other resources: a path is first looked up as
 * a file, then as a class-path resource. A resource that cannot be
 * found gives null.
 */
public class ResourceLocater {
	// Only class-path images are cached: files may be overwritten under the same name.
	private static final Hashtable<String, ImageIcon> cache = new Hashtable<String, ImageIcon>();

	/**
	 * No ResourceLocater object should be created.
	 */
	protected ResourceLocater() {}

	/**
	 * Loads an image from a file or from the class path.
	 * @param path the file path or resource path.
	 * @return the image, null if it cannot be found or loaded.
	 */
	public static ImageIcon getImageIcon(String path) {
		if (path == null) {
			return null;
		}
		try {
			File file = new File(path);
			if (file.isFile()) {
				ImageIcon icon = new ImageIcon(Files.readAllBytes(file.toPath()));
				if (icon.getImageLoadStatus() != MediaTracker.COMPLETE) {
					Image image = ImageIO.read(file); // e.g. BMP
					icon = image == null ? null : new ImageIcon(image);
				}
				return icon;
			}
			ImageIcon icon = cache.get(path);
			if (icon == null) {
				URL url = getJarURL(path);
				if (url != null) {
					icon = new ImageIcon(url);
					if (icon.getImageLoadStatus() != MediaTracker.COMPLETE) {
						return null;
					}
					cache.put(path, icon);
				}
			}
			return icon;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Loads an image from a file or from the class path.
	 * @param path the file path or resource path.
	 * @return the image, null if it cannot be found or loaded.
	 */
	public static Image getImage(String path) {
		ImageIcon icon = getImageIcon(path);
		return icon == null ? null : icon.getImage();
	}

	/**
	 * Returns the URL of a class-path resource.
	 * @param path the resource path, with or without a leading slash.
	 * @return the URL, null if there is no such resource.
	 */
	public static URL getJarURL(String path) {
		if (path == null) {
			return null;
		}
		String name = path.replace('\\', '/');
		while (name.startsWith("/")) {
			name = name.substring(1);
		}
		return ResourceLocater.class.getResource("/" + name);
	}
}
