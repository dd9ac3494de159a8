package garmeto.client;

import garmeto.ResourceLocater;
import garmeto.arch.core.CacheData;
import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaFile;
import garmeto.arch.metadata.MetaGallery;
import garmeto.arch.param.FileData;
import garmeto.client.widget.factory.MetaFileFactory;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.client.widget.panel.MyGalleryPanel;
import garmeto.util.ByteVector;
import garmeto.util.DataTransferAdapter;
import garmeto.util.GalleryTransferThread;
import garmeto.util.SystemLogger;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.awt.Image;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;

import javax.swing.ImageIcon;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Handles the pictures of the galleries. The pictures of a user are cached in
 * CACHE_DIR/uid/gallery/ beside a gallery.xml that lists them.
 */
public class GalleryManager {

	private static final String NAMESPACE = "http://www.metadata.example";

	/**
	 * Absolute path of each own picture and its caption
	 */
	private static final Hashtable<String, String> infoMap = new Hashtable<String, String>();

	/**
	 * Downloads the own gallery into the cache. The gallery panel may proceed
	 * afterwards, whatever the outcome.
	 */
	public void downloadGalleryImages() {
		try {
			String uid = HLoginPanel.getUID();
			GalleryTransferThread transfer = new GalleryTransferThread(loadLocalData(uid), uid);
			transfer.add(new DataTransferAdapter() {
				public void processTransfer(FileData data) {
					if (data == null || data.file == null)
						return;
					for (int i=0; i<data.file.length; i++)
						if (data.file[i] != null && data.info[i] != null)
							infoMap.put(data.file[i].getAbsolutePath(), data.info[i].getDescription());
				}
			});
			transfer.run();
		}
		catch (Exception exp) {
			SystemLogger.printException(exp);
		}
		finally {
			MyGalleryPanel.setProceed(true);
		}
	}

	public static Hashtable<String, String> getInfoMap() {
		return infoMap;
	}

	/**
	 * Builds the gallery synchronize request of uid, with a hint for each picture
	 * already in the cache.
	 * @param uid owner of the gallery
	 * @return the request
	 */
	public static ByteVector loadLocalData(String uid) {
		MetaGallery mg = new MetaGallery();
		if (uid.equals(HLoginPanel.getUID()))
			mg.addSynchronizeInstruction();
		else
			mg.addBrowseInstruction(uid);

		String dir = galleryDir(uid);
		Document doc = DOMTag.parse(new File(dir + "gallery.xml"));
		if (doc != null) {
			NodeList files = doc.getElementsByTagName("MetaFile");
			for (int i=0; i<files.getLength(); i++) {
				try {
					MetaFile mf = MetaFileFactory.createMetaFile(files.item(i));
					// a picture missing from the cache must come again
					if (new File(dir + mf.getName()).isFile())
						mg.addHint(mf);
				}
				catch (Exception exp) {
					SystemLogger.printException(exp);
				}
			}
		}

		ByteVector vector = new ByteVector(1);
		vector.setInstruction(mg.getBytes());
		return vector;
	}

	/**
	 * Asks the server for the pictures of uid.
	 * @param uid owner of the gallery
	 * @return null on failure; an array shorter than 2 if the gallery is not public;
	 * else [0] the file names and [1] their captions
	 */
	public static String[][] getGalleryImages(String uid) {
		DOMTag tag = new DOMTag(NAMESPACE, "listPictures", MetaGallery.INSTRUCTION_CLASS, false, 1, true);
		tag.appendTag("uid", uid.getClass().getName(), uid);
		ByteVector vector = new ByteVector(1);
		vector.setInstruction(tag.toString().getBytes());

		String response = ClientAdapter.instructionRequest(vector, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
		if (response == null || response.indexOf("<error") >= 0 || response.indexOf("<warning") >= 0)
			return null;
		if (response.indexOf("<blocked") >= 0)
			return new String[1][0];

		Document doc = DOMTag.parse(response);
		if (doc == null)
			return null;
		String[] names = TagExtractor.extractTagValues(doc, "name");
		String[] captions = TagExtractor.extractTagValues(doc, "description");
		if (names == null || captions == null || captions.length != names.length)
			return new String[][] {new String[0], new String[0]};
		return new String[][] {names, captions};
	}

	/**
	 * Makes sure a picture of uid is in the cache, downloading it if needed.
	 * @param uid owner of the picture
	 * @param picture file name of the picture
	 * @return absolute path of the cached picture, or null
	 */
	public static String grabUserImage(String uid, String picture) {
		String dir = galleryDir(uid);
		File file = new File(dir + picture);
		if (file.isFile())
			return file.getAbsolutePath();

		ClientAdapter adapter = new ClientAdapter(true);
		CacheData cache = null;
		if (adapter.init(ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT) && adapter.send(pictureRequest("downloadPicture", uid, picture)))
			cache = adapter.recieveRaw();
		adapter.close();

		if (cache != null) {
			String response = cache.getInstruction();
			if (response != null && response.indexOf("<MetaFile") >= 0) {
				new File(dir).mkdirs();
				RemoteDataManager.convertToFile(cache, dir);
			}
			cache.cleanup();
		}

		return file.isFile() ? file.getAbsolutePath() : null;
	}

	/**
	 * @param uid the user
	 * @return the display picture of uid at the gallery's thumbnail size, which
	 * the layouts of its callers hold, or null
	 */
	public static ImageIcon grabUserImage(String uid) {
		ImageIcon icon = ResourceLocater.getImageIcon(grabUserImageName(uid));
		return (icon == null) ? null : new ImageIcon(icon.getImage().getScaledInstance(50, 50, Image.SCALE_SMOOTH));
	}

	/**
	 * @param uid the user
	 * @return absolute path of the cached display picture of uid, or null if none
	 */
	public static String grabUserImageName(String uid) {
		String picture = grabDefaultPicture(uid);
		if (picture.compareTo("Unknown") == 0 || picture.length() == 0)
			return null;
		return grabUserImage(uid, picture);
	}

	/**
	 * @param uid the user
	 * @return file name of the display picture of uid as the server knows it,
	 * "Unknown" if none
	 */
	public static String grabDefaultPicture(String uid) {
		DOMTag tag = new DOMTag(NAMESPACE, "getDefaultPicture", MetaGallery.INSTRUCTION_CLASS, false, 1, true);
		tag.appendTag("uid", uid.getClass().getName(), uid);
		ByteVector vector = new ByteVector(1);
		vector.setInstruction(tag.toString().getBytes());

		Document doc = DOMTag.parse(ClientAdapter.instructionRequest(vector, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT));
		return TagExtractor.extractTagValue(doc, "picture");
	}

	/**
	 * Votes for a picture of uid.
	 * @return false if already voted or the server did not count it
	 */
	public static boolean setVote(String uid, String picture) {
		return ClientAdapter.booleanRequest(pictureRequest("setVote", uid, picture), ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
	}

	/**
	 * @return the number of votes of a picture of uid
	 */
	public static int getVotes(String uid, String picture) {
		Document doc = DOMTag.parse(ClientAdapter.instructionRequest(pictureRequest("getVotes", uid, picture), ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT));
		return Math.max(0, TagExtractor.extractTagIntValue(doc, "votes", null));
	}

	/**
	 * Copies a picture into the own gallery cache.
	 * @param source a file, or a theme resource
	 * @param name file name in the cache
	 */
	public static void saveImageInCache(String source, String name) {
		File target = new File(galleryDir(HLoginPanel.getUID()) + name);
		target.getParentFile().mkdirs();
		try {
			File file = new File(source);
			if (file.isFile()) {
				Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			else {
				URL url = ResourceLocater.getJarURL(source);
				if (url != null) {
					InputStream in = url.openStream();
					try {
						Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					finally {
						in.close();
					}
				}
			}
		}
		catch (Exception exp) {
			SystemLogger.printException(exp);
		}
	}

	private static ByteVector pictureRequest(String method, String uid, String picture) {
		DOMTag tag = new DOMTag(NAMESPACE, method, MetaGallery.INSTRUCTION_CLASS, false, 2, true);
		tag.appendTag("uid", uid.getClass().getName(), uid);
		tag.appendTag("file", picture.getClass().getName(), picture);
		ByteVector vector = new ByteVector(1);
		vector.setInstruction(tag.toString().getBytes());
		return vector;
	}

	private static String galleryDir(String uid) {
		return FileConstant.CACHE_DIR + File.separator + uid + File.separator + "gallery" + File.separator;
	}
}
