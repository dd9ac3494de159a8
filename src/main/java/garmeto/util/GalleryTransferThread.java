/*
 * Runs one gallery request on a background thread and reports what it gets to registered
 * DataTransferListener objects. run first checks the request's own instruction: a synchronize
 * request is answered from the local cache by updateLocalPictures, and in local mode run stops
 * there. Otherwise a ClientAdapter sends the request to the default server. The reply is then
 * handled according to the tag its instruction contains: MetaFile payloads are written into the
 * owner's gallery cache by convertToFile, while information, blocked, error and warning replies
 * become text messages. The listener vector is shared by callers and the running thread, so add,
 * remove and both notify methods lock it.
 */
package garmeto.util;

import garmeto.arch.core.CacheData;
import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.DataTransferListener;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaFile;
import garmeto.arch.metadata.MetaGallery;
import garmeto.arch.param.FileData;
import garmeto.client.ClientAdapter;
import garmeto.client.widget.factory.MetaFileFactory;
import garmeto.util.xml.DOMTag;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GalleryTransferThread implements Runnable {
	private CacheData request;
	private Vector<DataTransferListener> listeners;
	private ClientAdapter worker;
	private String instrOrg;
	/**
	 * When true, run returns right after a synchronize instruction is answered from the local
	 * cache and never contacts the server.
	 */
	private boolean isLocal;
	/**
	 * Owner id that names the cache subdirectory read by updateLocalPictures.
	 */
	private String ouid;
	
	public GalleryTransferThread(CacheData request, String ouid) throws IllegalArgumentException {
		this(request, false, ouid);
	}
	
	public GalleryTransferThread(CacheData request, boolean isLocal, String ouid) throws IllegalArgumentException {
		// A null or zero-size request is rejected here, so run always has something to send.
		if (request == null || request.getSize() <= 0)
			throw new IllegalArgumentException("Invalid request, transfer request to server cannot be null or empty.");
		this.ouid = ouid;
		this.isLocal = isLocal;
		this.request = request;
		this.listeners = new Vector<DataTransferListener>();
		// The instruction is read once and kept, so run and updateLocalPictures both inspect the
		// request as it was at construction.
		instrOrg = this.request.getInstruction();
	}
	
	/**
	 * Closes and drops the server connection if one is open; clearing worker makes a second call
	 * do nothing.
	 */
	public void abort() {
		if (worker != null) {
			worker.close();
			worker = null;
		}
	}
	
	public void add(DataTransferListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Returns null when the reply's uid tag is missing, which TagExtractor reports as "Unknown".
	 * Each MetaFile element is turned into a MetaFile by the factory, and its bytes are copied
	 * from the reply into the owner's gallery directory with the declared size. If storing fails,
	 * the entry keeps its info and hint but has a null File. If the entry throws, the exception is
	 * logged and the File stays null.
	 */
	private FileData convertToFile(CacheData data) {
		Document doc = DOMTag.parse(data.getInstruction());
		String ouid = TagExtractor.extractTagValue(doc, "uid");
		
		if (ouid.compareTo("Unknown") != 0) {
			NodeList nodes = doc.getElementsByTagName("MetaFile");
			int totf = nodes.getLength();
			
			FileData fd = new FileData();
			fd.isNew = true;
			fd.file = new File[totf];
			fd.info = new MetaFile[totf];
			
			Node node;
			// Build meta hint
			MetaGallery mg = new MetaGallery();
			mg.addSynchronizeInstruction();
			CacheOperation cache = new CacheOperation();
			for (int i=0; i<totf; i++) {
				node = nodes.item(i);
				try {
					fd.info[i] = MetaFileFactory.createMetaFile(node);
					// The directory is built from the uid found in the reply, not from the ouid
					// field.
					String dir = FileConstant.CACHE_DIR +File.separator +ouid +File.separator +"gallery";
					String file = dir +File.separator +fd.info[i].getName();
					// A name such as "../x" resolves outside the gallery directory, so the entry
					// throws, is logged and gets no File.
					if (!isWithin(new File(dir), new File(file)))
						throw new IOException("Invalid file name in gallery response, name=" +fd.info[i].getName());
					if (cache.storeFile(file, data, new Long(fd.info[i].getSize())))
						fd.file[i] = new File(file);
					mg.addHint(fd.info[i]);
				}
				catch (Exception exp) {
					SystemLogger.printException(exp);
				}
			}
			
			cache.cleanup();
			// The array length equals the number of MetaFile elements, so even when every entry
			// failed the hints are saved and fd is returned; only a reply with zero elements
			// yields null.
			if (fd.file.length > 0) {
				try {
					mg.save(ouid);
				}
				catch (Exception exp) {
					SystemLogger.printException(exp);
				}
				return fd;
			}
		}
		return null;
	}
	
	/**
	 * Both paths are made canonical, which resolves ".." and links. A separator is then appended
	 * to the base so that /c/u/gallery does not count /c/u/gallery2/a.jpg as inside.
	 */
	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath +File.separator);
	}
	
	/**
	 * The listeners are copied under the lock and called outside it, so a listener may add or
	 * remove listeners during its callback.
	 */
	private void notifyListeners(FileData fd) {
		Object[] notify = null;
		synchronized (listeners) {
			notify = listeners.toArray();
		}
		
		if (notify != null && notify.length > 0) {
			DataTransferListener listener = null;
			for (int i=0; i<notify.length; i++) {
				listener = (DataTransferListener) notify[i];
				listener.processTransfer(fd);
			}
		}
	}
	
	private void notifyResponse(String message) {
		Object[] notify = null;
		synchronized (listeners) {
			notify = listeners.toArray();
		}
		
		if (notify != null && notify.length > 0) {
			DataTransferListener listener = null;
			for (int i=0; i<notify.length; i++) {
				listener = (DataTransferListener) notify[i];
				listener.notifyResponse(message);
			}
		}
	}
	
	public void remove(DataTransferListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	@Override
	public void run() {
		// Set when listeners already received the local file list; it suppresses the trailing null
		// notification.
		boolean localUpdated = false;
		if (instrOrg != null && instrOrg.length() > 0) {
			// A plain substring test, so any instruction containing "<synchronize" is served
			// locally first.
			if (instrOrg.indexOf("<synchronize") >= 0) {
				localUpdated = updateLocalPictures(ouid);
				if (isLocal)
					return;
			}
		}
		
		worker = new ClientAdapter(true);
		
		CacheData rep = null;
		// rep stays null if connecting or sending fails, which leads to the "no data" message
		// below.
		if (worker.init(ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT) && worker.send(request))
			rep = worker.recieveRaw();
		
		if (rep != null) {
			// The connection is closed as soon as a reply arrives, before it is parsed.
			worker.close();
			worker = null;
			
			String instr = rep.getInstruction();
			if (instr != null && instr.length() > 0) {
				if (instr.indexOf("<MetaFile") >= 0) {
					notifyListeners(convertToFile(rep));
					rep.cleanup();
					return;
				}
				else if (instr.indexOf("<synchronize/>") >= 0) {
					rep.cleanup();
					return;
				}
				else if (instr.indexOf("<information") >= 0) {
					Document doc = DOMTag.parse(instr);
					String infor = TagExtractor.extractTagValue(doc, "information");
					// An information tag without a value falls through to the
					// unrecognized-response message.
					if (infor.compareTo("Unknown") != 0) {
						notifyResponse(infor);
						rep.cleanup();
						// A "Download:" message also sends listeners a null FileData unless the
						// local list was already delivered.
						if (infor.startsWith("Download:") && !localUpdated)
							notifyListeners(null);
						return;
					}
				}
				else if (instr.indexOf("<blocked") >= 0) {
					rep.cleanup();
					notifyResponse("Blocked: Requested operation was blocked by resource owner.");
					return;
				}
				else if (instr.indexOf("<error") >= 0 || instr.indexOf("<warning") >= 0) {
					rep.cleanup();
					Document doc = DOMTag.parse(instr);
					String infor = TagExtractor.extractTagValue(doc, "error");
					// If the error tag is absent, the warning value is used instead. When both are
					// absent, the message reads "Warning: Unknown".
					if (infor.compareTo("Unknown") == 0)
						infor = "Warning: " +TagExtractor.extractTagValue(doc, "warning");
					else 
						infor = "Error: " +infor;
					notifyResponse(infor);
					return;
				}
			}
			rep.cleanup();
			notifyResponse("Error: Unrecognized server response, return=" +instr +".");
		}
		else {
			notifyResponse("Error: Data transfer failed, no data was returned by the server.");
		}
		// Reached after an unrecognized or missing reply; null tells listeners that no files came
		// back.
		if (!localUpdated)
			notifyListeners(null);
	}
	
	/**
	 * Reads four tag lists in parallel by index, so each of timestamp, description and size needs
	 * at least as many items as name. Every File points into the ouid gallery directory. isNew is
	 * false because the files are taken as already cached. Returns true only when at least one
	 * name was found and passed to the listeners.
	 */
	private boolean updateLocalPictures(String ouid) {
		if (instrOrg != null && instrOrg.length() > 0) {
			Document doc = DOMTag.parse(instrOrg);
			if (doc != null) {
				NodeList name = doc.getElementsByTagName("name");
				NodeList time = doc.getElementsByTagName("timestamp");
				NodeList desc = doc.getElementsByTagName("description");
				NodeList size = doc.getElementsByTagName("size");
				if (name != null) {
					int count = name.getLength();
					if (count > 0) {
						FileData fd = new FileData();
						fd.isNew = false;
						fd.file = new File[count];
						fd.info = new MetaFile[count];
						String lb = FileConstant.CACHE_DIR +File.separator +ouid +File.separator +"gallery" +File.separator;
						for (int i=0; i<count; i++) {
							String sname = name.item(i).getTextContent();
							String stime = time.item(i).getTextContent();
							String sdesc = desc.item(i).getTextContent();
							String ssize = size.item(i).getTextContent();
							MetaFile info = new MetaFile(sname, stime, sdesc, ssize);
							fd.file[i] = new File(lb +info.getName());
							fd.info[i] = info;
						}
						notifyListeners(fd);
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Manual test: empties CACHE_DIR/testing, sends a Gallery synchronize instruction for owner
	 * "testing", polls once a second until the thread ends, then lists the files found.
	 */
	public static void main(String[] args) {
		File dir = new File(FileConstant.CACHE_DIR +File.separator +"testing");
		File[] files = dir.listFiles();
		if (files != null && files.length > 0) {
			System.out.println("GalleryTransferThread: Cleaning up old transfered files.");
			for (int i=0; i<files.length; i++)
				if (files[i].delete())
					System.out.println("Removed: " +files[i].getAbsolutePath());
				else
					System.out.println("Remove Error: " +files[i].getAbsolutePath());
		}
		
		// Create Gallery Synchronize Instruction
		DOMTag tag = new DOMTag("http://www.app.example", "Gallery");
		DOMTag sync = new DOMTag("http://www.app.example", "synchronize", "garmeto.server.instruction.Gallery", false, 0, true);
		tag.appendDocument(sync);
		
		// Pack into a CacheData data structure
		ByteVector bv = new ByteVector(1);
		bv.setInstruction(tag.toString().getBytes());
		
		// Start data transfer
		GalleryTransferThread transfer = new GalleryTransferThread(bv, "testing");
		Thread thread = new Thread(transfer);
		thread.start();
		while (thread.isAlive()) {
			try {Thread.sleep(1000);} catch (Exception exp) {}
		}
		
		files = dir.listFiles();
		if (files != null && files.length > 0)
			for (int i=0; i<files.length; i++)
				System.out.println("Transfered download: " +files[i].getAbsolutePath());
		else
			System.out.println("Transfered download: None.");
	}
}
