/*
 * Builds an Inbox root tag and appends one child element per call, each naming INSTRUCTION_CLASS,
 * so the document lists instructions in call order. The simple instructions carry no children, the
 * others carry one tag per argument, and addHint embeds a MetaFile's XML. The builders call
 * getClass() on their String arguments, so a null argument there throws NullPointerException
 * before anything is appended.
 */
package garmeto.arch.metadata;

import garmeto.util.xml.DOMTag;

import java.io.File;

public class MetaInbox extends MetaData {
	
	private static final String INSTRUCTION_CLASS = "garmeto.server.instruction.Inbox";
	
	public MetaInbox() {
		xml = new DOMTag("http://www.metadata.example", "Inbox");
	}

	public void addDownloadInstruction() {
		DOMTag inst = new DOMTag("http://www.metadata.example", "download", INSTRUCTION_CLASS, false,  0, true);
		xml.appendDocument(inst);
	}
	
	public void addSynchronizeInstruction() {
		DOMTag inst = new DOMTag("http://www.metadata.example", "synchronize", INSTRUCTION_CLASS, false,  0, true);
		xml.appendDocument(inst);
	}
	
	public void addUploadInstruction(String file) {
		DOMTag inst = new DOMTag("http://www.metadata.example", "upload", INSTRUCTION_CLASS, false,  1, true);
		// The file argument is stored under the tag "uid", not "file".
		inst.appendTag("uid", file.getClass().getName(), file);
		xml.appendDocument(inst);
	}
	
	public void addRemoveInstruction(String file) {
		DOMTag inst = new DOMTag("http://www.metadata.example", "remove", INSTRUCTION_CLASS, false, 1, true);
		inst.appendTag("file", file.getClass().getName(), file);		
		xml.appendDocument(inst);
	}
	
	public void addResponseInstruction(String uid, String oldname, boolean oldimage, String newname) {
		DOMTag inst = new DOMTag("http://www.metadata.example", "response", INSTRUCTION_CLASS, false, 4, true);
		inst.appendTag("uid", uid.getClass().getName(), uid);
		inst.appendTag("item", oldname.getClass().getName(), oldname);
		// The flag is stored as the text "true" or "false", and newname is stored under
		// "reference".
		inst.appendTag("Boolean", String.class.getName(), ""+oldimage);
		inst.appendTag("reference", String.class.getName(), newname);
		xml.appendDocument(inst);
	}
	
	public void addHint(File file, String timestamp, String description) {
		// Works like MetaGallery.addHint: the file's base name and its byte length, written as a
		// decimal string, become the MetaFile fields.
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
	
	public void addGiftInstruction(String uid, String id, String image, String text) {
		DOMTag inst = new DOMTag("http://www.metadata.example", "gift", INSTRUCTION_CLASS, false, 4, true);
		inst.appendTag("uid", uid.getClass().getName(), uid);
		// Tag names differ from parameter names here: id is stored under "message", image under
		// "type" and text under "gift".
		inst.appendTag("message", id.getClass().getName(), id);
		inst.appendTag("type", image.getClass().getName(), image);
		inst.appendTag("gift", text.getClass().getName(), text);
		xml.appendDocument(inst);
	}
	
	public void addMessageInstruction(String uid, String message){
		DOMTag inst = new DOMTag("http://www.metadata.example", "message", INSTRUCTION_CLASS, false, 2, true);
		inst.appendTag("uid", uid.getClass().getName(), uid);
		inst.appendTag("message", message.getClass().getName(), message);
		xml.appendDocument(inst);
	}
	
	public void addReferralInstruction(String uid, String message, String id){
		DOMTag inst = new DOMTag("http://www.metadata.example", "referral", INSTRUCTION_CLASS, false, 3, true);
		inst.appendTag("uid", uid.getClass().getName(), uid);
		// id is appended before message, which is the reverse of the parameter order.
		inst.appendTag("id", id.getClass().getName(), id);
		inst.appendTag("message", message.getClass().getName(), message);
		xml.appendDocument(inst);
	}
	
	public void addTestimonialInstruction(String uid, String message, String gender, String date) {		
		// As in the other multi-field builders, the number passed to DOMTag equals the number of
		// tags appended after it, here four.
		DOMTag inst = new DOMTag("http://www.metadata.example", "testimonial", INSTRUCTION_CLASS, false, 4, true);
		inst.appendTag("uid", uid.getClass().getName(), uid);
		inst.appendTag("message", message.getClass().getName(), message);
		inst.appendTag("gender", gender.getClass().getName(), gender);
		inst.appendTag("date", date.getClass().getName(), date);
		xml.appendDocument(inst);
	}
}
