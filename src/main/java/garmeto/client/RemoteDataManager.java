/*
 * Builds XML instruction requests for the server, sends them through ClientAdapter, and turns the
 * replies into local files or returned values. Each download method follows the same steps: wrap a
 * DOMTag request in a ByteVector, connect to the default server and port, send it, read the raw
 * reply, close the connection, write any MetaFile entries through convertToFile, and then clean up
 * the reply. Several download methods first delete and recreate a subdirectory of the state
 * directory, so that a reply replaces the earlier contents. Before writing, convertToFile checks
 * that each entry's resolved path stays inside the target directory. The last methods are one-shot
 * queries that return a string or a boolean from ClientAdapter helpers.
 */
package garmeto.client;

import garmeto.arch.core.CacheData;
import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.FileConstant;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaFile;
import garmeto.client.widget.factory.MetaFileFactory;
import garmeto.util.ByteVector;
import garmeto.util.CacheOperation;
import garmeto.util.DataIOHandler;
import garmeto.util.FileOperation;
import garmeto.util.SystemLogger;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.io.File;
import java.io.IOException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has no fields, so each method opens its own connection and no call shares state with another.
 */
public class RemoteDataManager
{
	/**
	 * Convert a cache data to files inside the directory provided. 
	 * @param data cache data holding the MetaFile instruction and the file contents
	 * @param dir directory in which the files are created
	 */
	public static void convertToFile(CacheData data, String dir)
	{
		// getElementsByTagName matches MetaFile elements at any depth, in document order.
		NodeList fileList = DOMTag.parse(data.getInstruction()).getElementsByTagName("MetaFile");
		
		if (fileList != null)
		{
			int fileCount = fileList.getLength();
			// One CacheOperation serves every entry and is cleaned up after the loop. Each entry's
			// errors are caught inside the loop, so one bad entry neither stops the others nor
			// skips the cleanup.
			CacheOperation cache = new CacheOperation();
			
			for (int i=0; i<fileCount; i++)
			{
				Node fileNode = fileList.item(i);
				
				if (fileNode != null)
				{
					try
					{
						MetaFile metaFile = MetaFileFactory.createMetaFile(fileNode);
						// The name is joined to dir without any checks, so a name such as "../x"
						// would point outside dir. That is why the containment test comes before
						// any write.
						String fileName = dir+File.separator+metaFile.getName();
						// The size text is parsed as a long. Non-numeric text throws
						// NumberFormatException, which is logged at the catch below and skips only
						// this entry.
						long fileSize = new Long(metaFile.getSize());
						
						// Example: with dir "state" and name "../etc/x", the canonical target
						// resolves beside "state" rather than under "state/", so the entry is
						// logged and nothing is written.
						if (!isInsideDirectory(new File(dir+File.separator), new File(fileName)))
						{
							SystemLogger.printError(RemoteDataManager.class.getName(), "File name outside of target directory, "+metaFile.getName()+".");
						}
						else if (fileSize > 0)
						{
							// Non-empty file: store its content from the cache
							cache.storeFile(fileName, data, fileSize);
						}
						else
						{
							// Empty file: only create it
							File file = new File(fileName);
							
							// The exists check leaves an existing file untouched, even if it has
							// content. If the parent directory is missing, createNewFile throws
							// IOException, which is logged like any other entry error.
							if (!file.exists() && !file.createNewFile())
							{
								SystemLogger.printError(RemoteDataManager.class.getName(), "Unable to create empty file, "+fileName+".");
							}
						}
					}
					catch (Exception e)
					{
						SystemLogger.printException(e);	
					}
				}
			}
			cache.cleanup();			
		}
	}
	
	/**
	 * Canonical paths resolve "." and "..", and the trailing separator stops a sibling prefix from
	 * passing. Example: base "/data/state" against target "/data/stateX/f" is rejected because
	 * "/data/stateX/f" does not start with "/data/state/". An empty name resolves to the base
	 * itself and is also rejected.
	 */
	private static boolean isInsideDirectory(File base, File target) throws IOException
	{
		// getCanonicalPath can throw IOException; the exception reaches convertToFile's per-entry
		// catch.
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		
		if (!basePath.endsWith(File.separator))
		{
			basePath = basePath+File.separator;
		}
		return targetPath.startsWith(basePath);
	}
	
	/*********************  SYNCHRONIZATION TASKS  ************************/
	public void downloadUserInformation()
	{
		DOMTag xml = new DOMTag("http://www.namespace.example", "synchronize", "garmeto.server.instruction.StateTransfer", false, 0, true);
		ByteVector state = new ByteVector(1);
		state.setInstruction(xml.toString().getBytes());
		
		ClientAdapter workspace = new ClientAdapter(true);
		CacheData stateReply = null;
		
		// If init or send fails, stateReply stays null and the method returns without writing
		// anything.
		if (workspace.init(ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT))
		{
			if (workspace.send(state))
			{
				stateReply = workspace.recieveRaw();
			}
		}

		// An empty reply is handled the same as no reply at all.
		if (stateReply != null && stateReply.getSize() > 0)
		{
			workspace.close();		// From now on, no communication

			String instruction = stateReply.getInstruction();
			
			// A cheap text test before any parsing. A reply without MetaFile entries writes
			// nothing, but it is still cleaned up.
			if (instruction != null && instruction.length() > 0 && instruction.indexOf("<MetaFile") >= 0)
			{
				// Writes straight into STATE_DIR without clearing it first, so files with other
				// names remain. An existing file whose new size is zero keeps its old content.
				convertToFile(stateReply, FileConstant.STATE_DIR);
			}
			// Runs whether or not files were written, and releases the reply's cached data.
			stateReply.cleanup();
		}
	}
	
	public void downloadTestimonial()
	{
		DOMTag xml = new DOMTag("http://www.namespace.example", "synchronize", "garmeto.server.instruction.Testimonial", false, 0, true);
		ByteVector vector = new ByteVector(1);
		vector.setInstruction(xml.toString().getBytes());

		ClientAdapter workspace = new ClientAdapter(true);
		CacheData stateReply = null;

		if (workspace.init(ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT))
		{
			if (workspace.send(vector))
			{
				stateReply = workspace.recieveRaw();
			}
		}

		if (stateReply != null && stateReply.getSize() > 0)
		{
			workspace.close();

			String instruction = stateReply.getInstruction();

			if (instruction != null && instruction.length() > 0 && instruction.indexOf("<MetaFile") >= 0)
			{
				// The directory is cleared only when the reply carries MetaFile entries; otherwise
				// the old contents stay.
				String statePath = FileConstant.STATE_DIR+File.separator+"testimonial";
				FileOperation.removeEntireDirectory(new File(statePath));
				// Must run before convertToFile: mkdirs also creates STATE_DIR if it is missing,
				// and the empty-file branch needs an existing parent directory.
				new File(statePath).mkdirs();
				convertToFile(stateReply, statePath);
			}
			stateReply.cleanup();
		}
	}
	
	public void downloadContacts()
	{
		DOMTag xml = new DOMTag("http://www.namespace.example", "synchronize", "garmeto.server.instruction.AddressBook", false, 0, true);
		ByteVector vector = new ByteVector(1);
		vector.setInstruction(xml.toString().getBytes());

		ClientAdapter workspace = new ClientAdapter(true);
		CacheData stateReply = null;

		if (workspace.init(ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT))
		{
			if (workspace.send(vector))
			{
				stateReply = workspace.recieveRaw();
			}
		}

		if (stateReply != null && stateReply.getSize() > 0)
		{
			workspace.close();

			String instruction = stateReply.getInstruction();
			
			if (instruction != null && instruction.length() > 0 && instruction.indexOf("<MetaFile") >= 0)
			{
				String statePath = FileConstant.STATE_DIR+File.separator+"contacts";
				FileOperation.removeEntireDirectory(new File(statePath));
				// Recreated after removal so that only the files from this reply remain under
				// contacts.
				new File(statePath).mkdirs();
				convertToFile(stateReply, statePath);
			}
			stateReply.cleanup();
		}
	}
	
	/**
	 * Static, unlike the other download methods, but it follows the same steps and writes directly
	 * into STATE_DIR without clearing it, just as downloadUserInformation does.
	 */
	public static void downloadHiitchometer()
	{
		DOMTag xml = new DOMTag("http://www.namespace.example", "synchronize", "garmeto.server.instruction.Hiitchometer", false, 0, true);
		ByteVector vector = new ByteVector(1);
		vector.setInstruction(xml.toString().getBytes());

		ClientAdapter workspace = new ClientAdapter(true);
		CacheData stateReply = null;

		if (workspace.init(ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT))
		{
			if (workspace.send(vector))
			{
				stateReply = workspace.recieveRaw();
			}
		}

		if (stateReply != null && stateReply.getSize() > 0)
		{
			workspace.close();
			
			String instruction = stateReply.getInstruction();
			
			if (instruction != null && instruction.length() > 0 && instruction.indexOf("<MetaFile") >= 0)
			{
				convertToFile(stateReply, FileConstant.STATE_DIR);
			}
			stateReply.cleanup();
		}
	}	
	
	/*********************  PRIVACY SETTINGS TASKS  ************************/		
	/**
	 * Download bookmarks of a user.
	 */
	public void downloadBookmarks()
	{
		// Uses the same AddressBook instruction as downloadContacts, but the operation name is
		// downloadBookmarks.
		DOMTag xml = new DOMTag("http://www.namespace.example", "downloadBookmarks", "garmeto.server.instruction.AddressBook", false, 0, true);
		ByteVector vector = new ByteVector(1);
		vector.setInstruction(xml.toString().getBytes());
				
		ClientAdapter workspace = new ClientAdapter(true);
		CacheData stateReply = null;

		if (workspace.init(ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT))
		{
			if (workspace.send(vector))
			{
				stateReply = workspace.recieveRaw();
			}
		}

		if (stateReply != null && stateReply.getSize() > 0)
		{
			workspace.close();

			String instruction = stateReply.getInstruction();

			if (instruction != null && instruction.length() > 0 && instruction.indexOf("<MetaFile") >= 0)
			{
				String statePath = FileConstant.STATE_DIR+File.separator+"bookmarks";
				FileOperation.removeEntireDirectory(new File(statePath));
				// Clearing and recreating the directory makes bookmarks hold exactly the entries
				// from this reply.
				new File(statePath).mkdirs();

				// Store it as a file
				convertToFile(stateReply, statePath);
			}
			stateReply.cleanup();
		}
	}
	

	public void downloadPrivacySettings(File file)
	{
		DOMTag xml = new DOMTag("http://www.namespace.example", "downloadSettings", "garmeto.server.instruction.Privacy", false, 0, true);
		ByteVector vector = new ByteVector(1);
		vector.setInstruction(xml.toString().getBytes());

		ClientAdapter workspace = new ClientAdapter(true);
		CacheData stateReply = null;

		if (workspace.init(ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT))
		{
			if (workspace.send(vector))
			{
				stateReply = workspace.recieveRaw();
			}
		}

		if (stateReply != null && stateReply.getSize() > 0)
		{
			workspace.close();			

			String instruction = stateReply.getInstruction();

			// Unlike the download methods, there is no MetaFile test here; the reply is read as
			// XML holding one value per setting.
			if (instruction != null && instruction.length() > 0)
			{
				Document xmlDoc = DOMTag.parse(instruction);

				// Boolean(String) is true only for "true" in any letter case. A missing tag or any
				// other text gives false.
				boolean isProfilePublic = new Boolean(TagExtractor.extractTagValue(xmlDoc, "profile")).booleanValue();
				boolean isGalleryPublic = new Boolean(TagExtractor.extractTagValue(xmlDoc, "gallery")).booleanValue();
				boolean isTestimonialPublic = new Boolean(TagExtractor.extractTagValue(xmlDoc, "testimonial")).booleanValue();
				boolean isContactsPublic = new Boolean(TagExtractor.extractTagValue(xmlDoc, "contact")).booleanValue();
				boolean isSharedPublic = new Boolean(TagExtractor.extractTagValue(xmlDoc, "shared")).booleanValue();
				boolean isInboxPublic = new Boolean(TagExtractor.extractTagValue(xmlDoc, "inbox")).booleanValue();
				// Six flags in a fixed order, joined by colons. Example: if only profile and
				// gallery are true, the text is "true:true:false:false:false:false".
				String settings = isProfilePublic+":"+isGalleryPublic+":"+isTestimonialPublic+":"+isContactsPublic+":"+isSharedPublic+":"+isInboxPublic;

				try
				{
					// Write errors are caught and ignored, so the caller cannot tell whether the
					// file was written.
					DataIOHandler.write(file, settings.getBytes());
				}
				catch (Exception ex)
				{
					// Failed to write the settings file
				}				
			}
			stateReply.cleanup();
		}
	}
	
	/*********************  PREMIUM SERVICE TASKS  ************************/			
	public static String getStorageCapacity()
	{
		DOMTag request = new DOMTag("http://www.namespace.example", "getStorageCapacity", "garmeto.server.instruction.Premium", false, 0, true);
		ByteVector vector = new ByteVector(1);
		vector.setInstruction(request.toString().getBytes());

		// The reply text is parsed as XML and the storage tag's value is returned unchanged as a
		// string.
		Document xmlDoc = DOMTag.parse(ClientAdapter.instructionRequest(vector, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT));
		
		return TagExtractor.extractTagValue(xmlDoc, "storage");
	}
	
	/**
	 * instructionName is appended to the server instruction package prefix, and tagName becomes
	 * the operation name. Example: ("Premium", "isResourceExceeded") builds the same request as
	 * hasResourceExceeded.
	 */
	public boolean hasValidServerInformation(String instructionName, String tagName)
	{
		DOMTag instruction = new DOMTag("http://www.namespace.example", tagName, "garmeto.server.instruction."+instructionName, false, 0, true);
		ByteVector vector = new ByteVector(1);
		vector.setInstruction(instruction.toString().getBytes());
		
		return ClientAdapter.booleanRequest(vector, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
	}

	public static boolean hasResourceExceeded()
	{
		DOMTag instruction = new DOMTag("http://www.namespace.example", "isResourceExceeded", "garmeto.server.instruction.Premium", false, 0, true);
		ByteVector vector = new ByteVector(1);
		vector.setInstruction(instruction.toString().getBytes());
		
		return ClientAdapter.booleanRequest(vector, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
	}
	
	public static boolean isPremiumUser(String userID)
	{
		// Unlike the other requests, this one passes 1 where they pass 0, and it appends one uid
		// tag.
		DOMTag instruction = new DOMTag("http://www.namespace.example", "isPremiumMember", "garmeto.server.instruction.Premium", false, 1, true);
		// userID.getClass().getName() gives "java.lang.String" as the tag's type. A null userID
		// throws NullPointerException before any request is sent.
		instruction.appendTag("uid", userID.getClass().getName(), userID);
		
		ByteVector vector = new ByteVector(1);
		vector.setInstruction(instruction.toString().getBytes());
		
		return ClientAdapter.booleanRequest(vector, ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT);
	}
}
