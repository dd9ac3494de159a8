/*
 * Builds a SharedFolder root of file-sharing instructions bound to INSTRUCTION_CLASS, appended in
 * call order.
 */
package garmeto.arch.metadata;

import garmeto.util.xml.DOMTag;

import java.io.File;

public class MetaSharedFolder extends MetaData {

	private static final String INSTRUCTION_CLASS= "garmeto.server.instruction.SharedFolder";

	public MetaSharedFolder() {
		xml= new DOMTag("http://www.appns.example", "SharedFolder");
	}

	public void addSynchronizeInstruction(String uid) {
		// Unlike the other methods here, the uid tag is appended to the root after the instruction
		// element rather than inside it.
		xml.appendDocument(new DOMTag("http://www.appns.example", "synchronize", INSTRUCTION_CLASS, false, 1, true));
		xml.appendTag("uid", uid.getClass().getName(), uid, false);
	}

	public void addUploadInstruction() {
		DOMTag tag= new DOMTag("http://www.appns.example", "upload", INSTRUCTION_CLASS, false, 0, true);
		xml.appendDocument(tag);
	}

	public void addRemoveInstruction(String file) {
		DOMTag tag= new DOMTag("http://www.appns.example", "remove", INSTRUCTION_CLASS, false, 1, true);
		tag.appendTag("file", file.getClass().getName(), file);
		xml.appendDocument(tag);
	}

	public void addHint(File file, String hash, String owner) {
		// The MetaFile gets the file name without its path and the length in bytes as text.
		// File.length returns 0 when the file does not exist.
		MetaFile mf= new MetaFile(file.getName(), hash, owner, file.length()+"");
		DOMTag tag= new DOMTag("http://www.appns.example", "addHint", INSTRUCTION_CLASS, false, 1, true);
		tag.appendDocument(mf.getXML());
		xml.appendDocument(tag);
	}

	/**
	 * Same as the other addHint, but for a MetaFile the caller has already built.
	 */
	public void addHint(MetaFile mf) {
		DOMTag tag= new DOMTag("http://www.appns.example", "addHint", INSTRUCTION_CLASS, false, 1, true);
		tag.appendDocument(mf.getXML());
		xml.appendDocument(tag);
	}

}
