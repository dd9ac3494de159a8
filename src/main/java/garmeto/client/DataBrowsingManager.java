/*
 * Fetches another user's profile, shout message, meter reading, testimonials, gallery, display
 * name, last login and status from the default server, and opens a shared viewer dialog on them.
 * Each request builds a DOMTag that names a server-side handler class and method, adds the uid,
 * and wraps it in a ByteVector. The request goes out either through a new ClientAdapter or through
 * the static ClientAdapter request helpers. Responses that contain "<MetaFile" are unpacked by
 * RemoteDataManager into the uid's folder under CACHE_DIR, and later reads go through those files.
 * With refresh off, most lookups skip the server when the cached file, folder or map entry is
 * under 30 seconds old; the one-argument overloads always pass true, so they always reach the
 * server.
 */
package garmeto.client;

import garmeto.arch.core.CacheData;
import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.param.FileData;
import garmeto.client.widget.HIconSelector;
import garmeto.client.widget.dialog.HBrowseViewerDialog;
import garmeto.client.widget.panel.BrowseGalleryPanel;
import garmeto.client.widget.panel.MyContactsPanel;
import garmeto.util.ByteVector;
import garmeto.util.DataIOHandler;
import garmeto.util.DataTransferAdapter;
import garmeto.util.FileOperation;
import garmeto.util.GalleryTransferThread;
import garmeto.util.SystemLogger;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.awt.Component;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DataBrowsingManager {

	/**
	 * Created on the first gallery download of this instance and reused by later downloads, so
	 * every transfer started here reports to the same callbacks.
	 */
	private Downloader remoteLoader;

	/**
	 * A single dialog shared by all callers: the first display creates it, and later calls only
	 * retarget it with a new uid and name.
	 */
	private static HBrowseViewerDialog profileViewer;
	/**
	 * Display names by uid, filled by getDisplayName; an entry counts as fresh only while prevName
	 * is under 30000 ms old.
	 */
	private static Hashtable<String, String> nameMap = new Hashtable<String, String>(48);
	/**
	 * One timestamp covering all uids, not one per uid: any getDisplayName call, hit or miss,
	 * restarts the 30-second window for every entry in nameMap.
	 */
	private static long prevName;
	private static Hashtable<String, String> lastLoginMap = new Hashtable<String, String>(48);
	/**
	 * Shared across all uids in the same way as prevName, but for lastLoginMap in getLastLogin.
	 */
	private static long prevLogin;

	/**
	 * saveProfileViewingHistory appends the uid straight onto this string to get one marker file
	 * per viewed user.
	 */
	public final static String HISTORY = FileConstant.STATE_DIR + File.separator + "history" + File.separator + FileConstant.PROFILE_THEME_DIR;

	/**
	 * Clears any board topic before showing, so the reused dialog is not left on a topic set by
	 * displayTopic. Each call also records the view in the history folder and clears the contact's
	 * update notice.
	 */
	public static void displayProfile(Component parent, String uid, String name) {
		if (profileViewer == null) {
			profileViewer = new HBrowseViewerDialog(parent, uid, name);
		} else {
			profileViewer.setUID(uid);
			profileViewer.setName(name);
		}

		Frame f = profileViewer.getFrame();
		// Placement and always-on-top are set only while the frame is hidden, so a dialog already
		// on screen keeps its position when retargeted.
		if (!f.isVisible()) {
			f.setAlwaysOnTop(true);

			if (parent != null) {
				profileViewer.setLocationRelativeTo(parent);
			}
		}
		profileViewer.setMyBoardTopic(null);
		profileViewer.setVisible(true);
		f.toFront();

		saveProfileViewingHistory(uid);
		MyContactsPanel.removeUpdateNotify(uid);
	}

	public static void displayTopic(Component parent, String uid, String name, String myboardTopic) {
		if (profileViewer == null) {
			profileViewer = new HBrowseViewerDialog(parent, uid, name);
		} else {
			profileViewer.setUID(uid);
			profileViewer.setName(name);
		}

		Frame f = profileViewer.getFrame();
		if (!f.isVisible()) {
			f.setAlwaysOnTop(true);

			if (parent != null) {
				profileViewer.setLocationRelativeTo(parent);
			}
		}
		profileViewer.setMyBoardTopic(myboardTopic);
		// 5 selects the board detail panel
		profileViewer.openDetailPanel(5);
		profileViewer.setVisible(true);
		f.toFront();

		saveProfileViewingHistory(uid);
		MyContactsPanel.removeUpdateNotify(uid);
	}

	public static void downloadHiitchometer(String uid) {
		downloadHiitchometer(uid, true);
	}

	/**
	 * Writes any result to disk and returns nothing. For example, with demandRefresh false and
	 * meter.xml changed 10 s ago, lastMod is at least now - 30000, so the method returns without a
	 * request.
	 */
	public static void downloadHiitchometer(String uid, boolean demandRefresh) {
		String cacheDir = FileConstant.CACHE_DIR + File.separator + uid;
		File meter = new File(cacheDir + File.separator + "meter.xml");
		if (!demandRefresh && meter.exists()) {
			long modOffset = System.currentTimeMillis() - 30000L;
			long lastMod = meter.lastModified();
			if (lastMod >= modOffset) {
				return;
			}
		}

		DOMTag itemTag = new DOMTag("http://www.messenger.example", "getMeterReading", "garmeto.server.instruction.Hiitchometer", false, 1, true);
		itemTag.appendTag("uid", uid.getClass().getName(), uid);

		ByteVector instruction = new ByteVector(1);
		instruction.setInstruction(itemTag.toString().getBytes());

		ClientAdapter adapter = new ClientAdapter(true);

		CacheData cache = null;
		// The adapter must both connect and send; if either step fails, cache stays null and
		// nothing on disk is touched.
		if (adapter.init(ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT) && adapter.send(instruction)) {
			cache = adapter.recieveRaw();
		}

		if (cache != null && cache.getSize() > 0) {
			adapter.close();

			String response = cache.getInstruction();
			if (response != null && response.length() > 0 && response.indexOf("<MetaFile") >= 0) { // response carries cached files
				RemoteDataManager.convertToFile(cache, FileConstant.CACHE_DIR + File.separator + uid);
			}
			cache.cleanup();
		}
	}



	public static String downloadShoutMessage(String uid) {
		return downloadShoutMessage(uid, true);
	}

	/**
	 * Gives, in order: a cached message under 30 s old (never "Unknown"); the message re-read from
	 * shout.xml after a file response; the message cached before the request, if not empty;
	 * otherwise null.
	 */
	public static String downloadShoutMessage(String uid, boolean forceRefresh) {
		String cacheDir = FileConstant.CACHE_DIR + File.separator + uid;
		File shout = new File(cacheDir + File.separator + "shout.xml");
		String message = null;
		if (shout.exists()) {
			message = getCachedText("message", shout);
			if (!forceRefresh && message != null && !"Unknown".equals(message)) {
				long modOffset = System.currentTimeMillis() - 30000L;
				long lastMod = shout.lastModified();
				if (lastMod >= modOffset) {
					return message;
				}
			}
		}

		DOMTag itemTag = new DOMTag("http://www.messenger.example", "downloadShoutMessage", "garmeto.server.instruction.StateTransfer", false, 1, true);
		itemTag.appendTag("uid", uid.getClass().getName(), uid);

		ByteVector instruction = new ByteVector(1);
		instruction.setInstruction(itemTag.toString().getBytes());

		ClientAdapter adapter = new ClientAdapter(true);

		CacheData cache = null;
		if (adapter.init(ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT) && adapter.send(instruction)) {
			cache = adapter.recieveRaw();
		}

		if (cache != null && cache.getSize() > 0) {
			adapter.close();
			String response = cache.getInstruction();
			if (response != null && response.length() > 0 && response.indexOf("<MetaFile") >= 0) { // response carries cached files
				RemoteDataManager.convertToFile(cache, cacheDir);
				cache.cleanup();

				return getCachedText("message", shout);
			} else {
				cache.cleanup();
			}
		}

		// Reached when the server gives nothing usable. The message read from shout.xml at the
		// start is returned even if it is stale or "Unknown".
		if (message != null && message.length() > 0) {
			return message;
		}

		return null;
	}

	public static String downloadUserProfile(String uid) throws Exception {
		return downloadUserProfile(uid, true);
	}

	/**
	 * Returns myprofile.xml's contents when it is fresh or was just rewritten from a file
	 * response. Otherwise it returns the raw response text, or null if nothing arrived. Exceptions
	 * from DataIOHandler.read reach the caller.
	 */
	public static String downloadUserProfile(String uid, boolean forceRefresh) throws Exception {
		String cacheDir = FileConstant.CACHE_DIR + File.separator + uid;
		File profile = new File(cacheDir + File.separator + "myprofile.xml");
		if (!forceRefresh && profile.exists()) {
			long modOffset = System.currentTimeMillis() - 30000L;
			long lastMod = profile.lastModified();
			if (lastMod >= modOffset) {
				return DataIOHandler.read(profile);
			}
		}

		DOMTag itemTag = new DOMTag("http://www.messenger.example", "downloadProfile", "garmeto.server.instruction.StateTransfer", false, 1, true);
		itemTag.appendTag("uid", uid.getClass().getName(), uid);

		ByteVector instruction = new ByteVector(1);
		instruction.setInstruction(itemTag.toString().getBytes());

		ClientAdapter adapter = new ClientAdapter(true);

		CacheData cache = null;
		if (adapter.init(ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT) && adapter.send(instruction)) {
			cache = adapter.recieveRaw();
		}

		String profileText = null;
		if (cache != null && cache.getSize() > 0) {
			adapter.close();
			profileText = cache.getInstruction();
			if (profileText != null && profileText.length() > 0 && profileText.indexOf("<MetaFile") >= 0) { // response carries cached files
				RemoteDataManager.convertToFile(cache, cacheDir);
				cache.cleanup();

				return DataIOHandler.read(profile);
			} else {
				cache.cleanup();
			}
		}

		return profileText;
	}

	/**
	 * Returns at once; the transfer runs on a minimum-priority thread. BrowseGalleryPanel's flag
	 * is set to not-proceed first, and the Downloader callbacks set it back once the thread
	 * responds.
	 */
	public void downloadGalleryImages(String uid) {
		BrowseGalleryPanel.setProceed(false, false);
		File f = new File(FileConstant.CACHE_DIR + File.separator + uid + File.separator + "gallery" + File.separator + "gallery.xml");

		// If a cached gallery.xml exists, it goes to removeEntireDirectory before the local
		// gallery data is loaded and handed to the transfer thread.
		if (f.exists()) {
			FileOperation.removeEntireDirectory(f);
		}
		ByteVector vector = GalleryManager.loadLocalData(uid);
		GalleryTransferThread gThread = new GalleryTransferThread(vector, uid);
		if (remoteLoader == null) {
			remoteLoader = new Downloader();
		}
		gThread.add(remoteLoader);
		Thread executer = new Thread(gThread);
		executer.setPriority(Thread.MIN_PRIORITY);
		executer.start();
	}

	public static String downloadTestimonial(String uid) {
		return downloadTestimonial(uid, true);
	}

	/**
	 * Null means success or a fresh, non-empty cache. Response text is returned only when the
	 * response is empty or contains "<blocked". The fixed error string is returned when nothing
	 * arrived. Freshness is judged by the folder's modification time, and an empty folder is
	 * always fetched again.
	 */
	public static String downloadTestimonial(String uid, boolean forceRefresh) {
		String cacheDir = FileConstant.CACHE_DIR + File.separator + uid + File.separator + "testimonial";
		File gdir = new File(cacheDir);
		if (!forceRefresh && gdir.exists()) {
			long modOffset = System.currentTimeMillis() - 30000L;
			long lastMod = gdir.lastModified();
			if (lastMod >= modOffset) {
				String list[] = gdir.list();
				if (list != null && list.length > 0) {
					return null;
				}
			}
		}

		// The folder is wiped and recreated before the request, so a failed request leaves an
		// empty testimonial folder that the next call will fetch again.
		FileOperation.removeEntireDirectory(gdir);
		new File(cacheDir).mkdirs();

		DOMTag itemTag = new DOMTag("http://www.messenger.example", "download", "garmeto.server.instruction.Testimonial", false, 1, true);
		itemTag.appendTag("uid", uid.getClass().getName(), uid);

		ByteVector instruction = new ByteVector(1);
		instruction.setInstruction(itemTag.toString().getBytes());

		ClientAdapter adapter = new ClientAdapter(true);

		CacheData cache = null;
		if (adapter.init(ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT) && adapter.send(instruction)) {
			cache = adapter.recieveRaw();
		}

		if (cache != null && cache.getSize() > 0) {
			adapter.close();
			String response = cache.getInstruction();
			if (response != null && response.length() > 0) {
				if (response.indexOf("<MetaFile") >= 0) { // response carries cached files
					File cd = new File(cacheDir);
					if (!cd.exists()) {
						cd.mkdirs();
					}

					RemoteDataManager.convertToFile(cache, cacheDir);
					cache.cleanup();
					return null;
				} else if (response.indexOf("<blocked") == -1) { // anything but blocking info
					cache.cleanup();
					return null;
				}
			}
			cache.cleanup();
			return response;
		} else {
			return "Unable to download testimonial(s) due to unexpected error.";
		}
	}

	/**
	 * Only valid after displayProfile or displayTopic has created the dialog; before that,
	 * profileViewer is null and this throws NullPointerException.
	 */
	public static Frame getBrowseViewerDialog() {
		return profileViewer.getFrame();
	}

	public static String getLastLogin(String uid) {
		return getLastLogin(uid, true);
	}

	/**
	 * For example, with force false, an entry "X" and the last lookup 10 s ago, "X" is returned
	 * and the timer restarts. A forced call never reads the map, so cached stays null and an
	 * "Unknown" reply is stored as is.
	 */
	public static String getLastLogin(String uid, boolean force) {
		String cached = null;
		long current = System.currentTimeMillis();

		if (!force && lastLoginMap.containsKey(uid)) {
			cached = lastLoginMap.get(uid);
			if (!"Unknown".equals(cached) && current - prevLogin < 30000L) {
				prevLogin = current;
				return cached;
			}
		}
		prevLogin = current;

		DOMTag itemTag = new DOMTag("http://www.messenger.example", "lastLogin", "garmeto.server.instruction.Registrar", false, 1, true);
		itemTag.appendTag("uid", uid.getClass().getName(), uid);

		ByteVector instruction = new ByteVector(1);
		instruction.setInstruction(itemTag.toString().getBytes());

		// Unlike the file downloads above, this uses ClientAdapter's static request helper and
		// parses its reply text directly.
		Document doc = DOMTag.parse(ClientAdapter.instructionRequest(instruction, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT));
		String login = TagExtractor.extractTagValue(doc, "login");

		// A server "Unknown" never overwrites a real value that was already cached for this uid.
		if ("Unknown".equals(login) && cached != null) {
			login = cached;
		}

		// The remove and put happen under the map's lock, so the stored login for the uid is
		// replaced as one step.
		synchronized (lastLoginMap) {
			if (lastLoginMap.containsKey(uid)) {
				lastLoginMap.remove(uid);
			}
			lastLoginMap.put(uid, login);
		}

		return login;
	}

	public static String getDisplayName(String uid) {
		return getDisplayName(uid, true);
	}

	/**
	 * Works like getLastLogin, using nameMap and prevName and the server's "displayName" tag.
	 */
	public static String getDisplayName(String uid, boolean refresh) {
		String cached = null;
		long current = System.currentTimeMillis();

		if (!refresh && nameMap.containsKey(uid)) {
			cached = nameMap.get(uid);
			if (!"Unknown".equals(cached) && current - prevName < 30000L) {
				prevName = current;
				return cached;
			}
		}
		prevName = current;

		DOMTag itemTag = new DOMTag("http://www.messenger.example", "getDisplayName", "garmeto.server.instruction.StateTransfer", false, 1, true);
		itemTag.appendTag("uid", uid.getClass().getName(), uid);

		ByteVector instruction = new ByteVector(1);
		instruction.setInstruction(itemTag.toString().getBytes());

		Document doc = DOMTag.parse(ClientAdapter.instructionRequest(instruction, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT));
		String name = TagExtractor.extractTagValue(doc, "displayName");

		if ("Unknown".equals(name) && cached != null) {
			name = cached;
		}

		synchronized (nameMap) {
			if (nameMap.containsKey(uid)) {
				nameMap.remove(uid);
			}
			nameMap.put(uid, name);
		}

		return name;
	}

	/**
	 * Returns the text of the first element named tagKey in the parsed file, or null when the file
	 * doesn't parse or has no such element.
	 */
	private static String getCachedText(String tagKey, File source) {
		Document doc = DOMTag.parse(source);
		if (doc != null) {
			NodeList nl = doc.getElementsByTagName(tagKey);
			if (nl != null && nl.getLength() > 0) {
				Node node = nl.item(0);
				return node.getTextContent();
			}
		}

		return null;
	}

	/**
	 * Not cached; each call asks the server. With an empty reply or no "state" element, the last
	 * entry of HIconSelector.ONLINE_STATE is returned.
	 */
	public static String getUserStatus(String uid) {
		DOMTag itemTag = new DOMTag("http://www.messenger.example", "getUserStatus", "garmeto.server.instruction.Session", false, 1, true);
		itemTag.appendTag("uid", uid.getClass().getName(), uid);

		ByteVector instruction = new ByteVector(1);
		instruction.setInstruction(itemTag.toString().getBytes());

		String text = ClientAdapter.instructionRequest(instruction, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
		if (text != null && text.length() > 0) {
			Document doc = DOMTag.parse(text);
			NodeList nl = doc.getElementsByTagName("state");
			if (nl != null && nl.getLength() > 0) {
				Node node = nl.item(0);
				return node.getTextContent();
			}
		}

		return HIconSelector.ONLINE_STATE[HIconSelector.ONLINE_STATE.length - 1];
	}

	/**
	 * The request carries no uid. The uid values are returned only when the reply's "total" is at
	 * least 1; otherwise the result is null.
	 */
	public static String[] getFeaturedMembers() {
		DOMTag itemTag = new DOMTag("http://www.messenger.example", "getFeaturedMembers", "garmeto.server.instruction.Registrar", false, 0, true);
		ByteVector instruction = new ByteVector(1);
		instruction.setInstruction(itemTag.toString().getBytes());

		String text = ClientAdapter.instructionRequest(instruction, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
		if (text != null && text.length() > 0) {
			Document doc = DOMTag.parse(text);
			int size = TagExtractor.extractTagIntValue(doc, "total", null);
			if (size >= 1) {
				String[] fb = TagExtractor.extractTagValues(doc, "uid");
				return fb;
			}
		}

		return null;
	}

	public static boolean userExists(String uid) {
		// Ids that are null or under 6 characters are rejected here, so no request is sent for
		// them.
		if (uid == null || uid.length() < 6) {
			return false;
		}

		DOMTag itemTag = new DOMTag("http://www.messenger.example", "exists", "garmeto.server.instruction.Registrar", false, 1, true);
		itemTag.appendTag("uid", uid.getClass().getName(), uid);

		ByteVector instruction = new ByteVector(1);
		instruction.setInstruction(itemTag.toString().getBytes());

		return ClientAdapter.booleanRequest(instruction, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
	}

	/**
	 * Deletes and recreates an empty marker file, so its modification time shows the latest view
	 * of the uid. Parent folders are created on first use, and IO errors are logged, not thrown.
	 */
	public static void saveProfileViewingHistory(String uid) {
		try {
			File file = new File(HISTORY + uid);
			if (file.exists()) {
				file.delete();
			} else {
				file.getParentFile().mkdirs();
			}
			file.createNewFile();
		} catch (IOException ex) {
			SystemLogger.printException(ex);
		}
	}

	/**
	 * Callbacks passed to GalleryTransferThread. Each one lets BrowseGalleryPanel proceed again,
	 * reporting failure only for a "Blocked:" message.
	 */
	private class Downloader extends DataTransferAdapter {

		@Override
		public void notifyResponse(String msg) {
			boolean success = true;
			if (msg != null && msg.startsWith("Blocked:")) {
				success = false;
			}
			BrowseGalleryPanel.setProceed(true, success);
		}

		@Override
		public void processTransfer(FileData fd) {
			// Each transferred file lets the gallery panel proceed and reports success.
			BrowseGalleryPanel.setProceed(true, true);
		}
	}
}
