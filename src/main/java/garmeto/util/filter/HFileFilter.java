package garmeto.util.filter;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import javax.swing.filechooser.FileFilter;

/**
 * Base of the file chooser filters: accepts directories and the
 * files whose extension is one of the filter's, in any case.
 */
public abstract class HFileFilter extends FileFilter 
{
	private String description;
	private String[] extensions;

	/**
	 * Creates a filter for one type of a family, or for all of them.
	 * @param name the name of the type or family, e.g. "Image Files".
	 * @param types the extensions of each type.
	 * @param type the index of the type, -1 for all types;
	 * null types accept every file.
	 */
	protected HFileFilter(String name, String[][] types, int type) {
		if (types != null) {
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < types.length; i++) {
				if (type < 0 || type == i) {
					for (String ext : types[i]) {
						list.add(ext);
					}
				}
			}
			extensions = list.toArray(new String[list.size()]);
		}
		StringBuffer sb = new StringBuffer(name);
		if (extensions != null) {
			sb.append(" (");
			for (int i = 0; i < extensions.length; i++) {
				sb.append(i == 0 ? "*." : ", *.").append(extensions[i]);
			}
			sb.append(")");
		}
		description = sb.toString();
	}

	/**
	 * Accepts directories and files with one of the filter's extensions.
	 * @param f the file.
	 * @return true if the file is accepted.
	 */
	public boolean accept(File f) {
		if (f == null) {
			return false;
		}
		if (f.isDirectory() || extensions == null) {
			return true;
		}
		String name = f.getName().toLowerCase(Locale.ENGLISH);
		for (int i = 0; i < extensions.length; i++) {
			if (name.endsWith("." + extensions[i])) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the description shown by the file chooser.
	 * @return the description.
	 */
	public String getDescription() {
		return description;
	}
}
