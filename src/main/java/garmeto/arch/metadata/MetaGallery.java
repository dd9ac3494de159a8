/*
 * Collects gallery instructions as child elements of a root Gallery tag, in the order the add
 * methods are called, and labels each element with INSTRUCTION_CLASS. Both addHint methods nest a
 * MetaFile's XML inside their instruction. save writes the whole tag to the user's cached
 * gallery.xml. The static getTimestamp parses that same file to look up the timestamp stored for a
 * file name.
 */
package garmeto.arch.metadata;

import garmeto.arch.core.FileConstant;
import garmeto.client.widget.panel.HLoginPanel;
import garmeto.util.DataIOHandler;
import garmeto.util.xml.DOMTag;

import java.io.File;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class MetaGallery extends MetaData {

	public static final String INSTRUCTION_CLASS = "garmeto.server.instruction.Gallery";
	
	public MetaGallery() {
		xml = new DOMTag("http://www.metadata.example", "Gallery");
	}
	
	public void addSynchronizeInstruction() {
		DOMTag inst = new DOMTag("http://www.metadata.example", "synchronize", INSTRUCTION_CLASS, false,  0, true);
		xml.appendDocument(inst);
	}
	
	public void addBrowseInstruction(String imguid) {
		DOMTag inst = new DOMTag("http://www.metadata.example", "synchronize", INSTRUCTION_CLASS, false,  1, true);
		inst.appendTag("uid", imguid.getClass().getName(), imguid);
		xml.appendDocument(inst);
	}
	
	public void addUploadInstruction() {
		DOMTag inst = new DOMTag("http://www.metadata.example", "upload", INSTRUCTION_CLASS, false,  0, true);
		xml.appendDocument(inst);
	}
	
	public void addRemoveInstruction(String file) {
		String tag = "file";
		DOMTag inst = new DOMTag("http://www.metadata.example", "remove", INSTRUCTION_CLASS, false, 1, true);
		inst.appendTag(tag, tag.getClass().getName(), file);		
		xml.appendDocument(inst);
	}
	
	public void addHint(File file, String timestamp, String description) {
		// file.length() is 0 for a missing file, so size becomes "0", which still passes
		// MetaFile's non-empty check.
		MetaFile mf = new MetaFile(file.getName(), timestamp, description, file.length()+"");
		DOMTag inst = new DOMTag("http://www.metadata.example", "addHint", INSTRUCTION_CLASS, false, 1, true);
		inst.appendDocument(mf.getXML());
		xml.appendDocument(inst);
	}
	
	public void addHint(MetaFile mf) {
		DOMTag inst = new DOMTag("http://www.metadata.example", "addHint", INSTRUCTION_CLASS, false, 1, true);
		inst.appendDocument(mf.getXML());
		xml.appendDocument(inst);
	}
	
	public static String getTimestamp(String name) {
		// The path here uses the uid from HLoginPanel, while save takes its uid as a parameter.
		// The two must be the same for this lookup to see the saved data.
		String uid = HLoginPanel.getUID();
		
		// File check
		File check = new File(FileConstant.CACHE_DIR+File.separator+uid+File.separator+"gallery"+File.separator+"gallery.xml");
		if (check.exists()) {						
			Document doc = DOMTag.parse(check);
			
			NodeList nodes = doc.getElementsByTagName("name");
			if (nodes != null) {
				int index = -1;
				int length = nodes.getLength();						
				
				for (int i=0; i<length; i++) {
					String compare = nodes.item(i).getTextContent();
					
					// The search stops at the first equal name. If the file is missing or no name
					// matches, the method falls through to return null.
					if (name.compareTo(compare) == 0) {
						index = i;
						break;
					}
				}
				
				if (index >= 0) {
					// Pairs the nth name element with the nth timestamp element. This holds as
					// long as each name is written next to its timestamp, as MetaFile.init does.
					return doc.getElementsByTagName("timestamp").item(index).getTextContent();
				}
			}
		}
		
		return null;
	}
	
	public void save(String uid) throws Exception {
		File inst = new File(FileConstant.CACHE_DIR+File.separator+uid+File.separator+"gallery"+File.separator+"gallery.xml");
		if (!inst.exists()) {
			inst.getParentFile().mkdirs();
			inst.createNewFile();
		}
		
		DataIOHandler.write(inst, xml.toString().getBytes());
	}

}
