package garmeto.util;

import garmeto.arch.core.FileConstant;
import garmeto.client.widget.HDatePicker;

import java.io.File;
import java.util.Calendar;

/**
 * Utility class to manipulate files.
 */
public class FileOperation 
{
	/**
	 * No FileOperation object should be created.
	 *
	 */
	protected FileOperation() {}

	/**
	 * Clears local cache for some files.
	 * 
	 */
	public static void clearCache() {
		File file = new File(FileConstant.CACHE_DIR);
		if (file.exists()) {
			removeEntireDirectory(file);
		}
		
		// Remove local cache files. 
		String cachePath = FileConstant.STATE_DIR + File.separator;
		file = new File(cachePath + "myprofile.xml");
		file.delete();
		
		file = new File(cachePath + "mygallery.xml");
		file.delete();
		
		file = new File(cachePath + "myalert.xml");
		file.delete();
		
		file = new File(cachePath + "shout.xml");
		file.delete();
		
		file = new File(cachePath + "meter.xml");
		file.delete();
		
		file = new File(FileConstant.STATE_DIR + File.separator + 
				"testimonial");
		if (file.exists()) {
			removeEntireDirectory(file);
		}
		
		file = new File(FileConstant.STATE_DIR + File.separator + 
				"contacts");
		if (file.exists()) {
			removeEntireDirectory(file);
		}
		
		file = new File(FileConstant.STATE_DIR + File.separator + 
				"bookmarks");
		if (file.exists()) {
			removeEntireDirectory(file);
		}
		
		file = new File(FileConstant.STATE_DIR + File.separator + 
				"inbox");
		if (file.exists()) {
			removeEntireDirectory(file);
		}
		
		file = new File(cachePath + "privacy.state");
		file.delete();
		
		file = new File(FileConstant.STATE_DIR + File.separator + 
				"appointments");
		if (file.exists()) {
			removeEntireDirectory(file);
		}
		
		file = new File(FileConstant.HOME_DIR + "matched");
		if (file.exists()) {
			removeEntireDirectory(file);
		}
	}
	
	/**
	 * <code>getLocalDate</code> returns the local date of the underlying 
	 * device which is associated with the host 'localhost'.
	 * Note that the string is in the format of <day of month>.<month of year>.<year>
	 * 
	 * @return local date in string.
	 */
	public static String getLocalDate() {
		Calendar cal = Calendar.getInstance();
		String day = "" + cal.get(Calendar.DAY_OF_MONTH);
		if (day.length() < 2) {
			day = "0" + day;
		}
		String month = "" + (cal.get(Calendar.MONTH) + 1);
		if (month.length() < 2) {
			month = "0" + month;
		}
		String year = "" + cal.get(Calendar.YEAR);
		return day + "." + month + "." + year;
	}

	/**
	 * <code>getLocalLongDate</code> returns the local date of the underlying 
	 * device which is associated with the host 'localhost'.
	 * Note that the string is in the format of <day of month> <month of year> <year>
	 * 
	 * @return local long date in string.
	 */
	public static String getLocalLongDate() {
		Calendar cal = Calendar.getInstance();
		String day = "" + cal.get(Calendar.DAY_OF_MONTH); 
		if (day.length() < 2) {
			day = "0" + day;
		}
		String month = HDatePicker.MONTH[cal.get(Calendar.MONTH)];
		String year = "" + cal.get(Calendar.YEAR);
		return day + " " + month + " " + year;
	}

	/**
	 * <code>getLocalTime</code> returns the current time in 12h/am format, bases
	 * on the local time in specific timezone.
	 * 
	 * @return local time in string.
	 */
	public static String getLocalTime() {
		Calendar cal = Calendar.getInstance();
		String hour = "" + cal.get(Calendar.HOUR);
		if (hour.length() < 2) {
			hour = "0" + hour;
		}
		String minute = "" + cal.get(Calendar.MINUTE);
		if (minute.length() < 2) {
			minute = "0" + minute;
		}
		String time = hour + ":" + minute;
		if (0 == cal.get(Calendar.AM_PM)) {
			time = time + "am";
		} else {
			time = time + "pm";
		}
		return time;
	}

	/**
	 * 
	 * @param dir  directory containing files.
	 * @return byte size of files in the directory.
	 */
	public static long getDirectorySize(File dir) {
		if (!dir.exists()) {
			return 0;
		}

		FileOperation op = new FileOperation();
		long size = 0;

		File[] files = dir.listFiles();
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					size += op.getTotalDirectorySize(files[i]);
				}
				size += files[i].length();
			}
		}

		size += dir.length();
		return size;
	}

	/**
	 * 
	 * @param dir  directory containing files.
	 * @return byte size of files in the directory.
	 */
	private long getTotalDirectorySize(File dir) {
		long size = 0;

		long totalSize = 0;
		File[] files = dir.listFiles();
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					totalSize += getTotalDirectorySize(files[i]);
				}
				totalSize += files[i].length();
			}
		}
		size += totalSize;
		return size;
	}

	/**
	 * Removes all files and sub-folders within a directory, but does not
	 * delete the directory.
	 * 
	 * @param dir which contains files or sub-folders.
	 */
	private void removeDirectoryFiles(File dir) {
		File[] files = dir.listFiles();
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					removeDirectoryFiles(files[i]);
				}
				files[i].delete();
			}
		}
	}

	/**
	 * Removes all files and sub-folders within a directory, and then
	 * deletes the directory itself.
	 * 
	 * @param dir which contains files or sub-folders.
	 * @return true if the directory was deleted.
	 */  
	public static boolean removeEntireDirectory(File dir) {
		FileOperation op = new FileOperation();

		File[] files = dir.listFiles();
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					op.removeDirectoryFiles(files[i]);
				}
				files[i].delete();
			}
		}

		if (dir.delete()) {
			return true;
		}

		return false;
	}
}
