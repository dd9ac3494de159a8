/*
 * Builds a Sandbox root that receives download instructions. Each call appends an instruction
 * element bound to INSTRUCTION_CLASS, followed by its argument tags.
 */
package garmeto.arch.metadata;

import garmeto.util.xml.DOMTag;

public class MetaSandbox extends MetaData {

	private static final String INSTRUCTION_CLASS= "garmeto.server.instruction.Sandbox";

	public MetaSandbox() {
		xml= new DOMTag("http://www.appns.example", "Sandbox");
	}

	public void addDownloadInboxInstruction(String file, long offset) {
		// The file and offset tags go onto the root after the instruction element, matching its
		// count of 2. offset is written as decimal text.
		xml.appendDocument(new DOMTag("http://www.appns.example", "downloadInbox", INSTRUCTION_CLASS, false, 2, true));
		xml.appendTag("file", file.getClass().getName(), file);
		xml.appendTag("offset", (String.class).getName(), offset+ "");
	}

	public void addDownloadSharedInstruction(String uid, String file, long offset) {
		xml.appendDocument(new DOMTag("http://www.appns.example", "downloadShared", INSTRUCTION_CLASS, false, 3, true));
		xml.appendTag("uid", uid.getClass().getName(), uid);
		xml.appendTag("file", file.getClass().getName(), file);
		xml.appendTag("offset", (String.class).getName(), offset+ "");
	}

}
