/*
 * Represents one message-like item as XML. The int constructor starts a new root whose element
 * name comes from the panel type-name arrays, and records a numeric type tag. The setters then
 * append uid, message and status tags to that root. The File constructor instead parses a saved
 * document, keeps it for getDocument, and reads the four values back into fields.
 */
package garmeto.arch.metadata;

import garmeto.client.widget.panel.HAppointmentsPanel;
import garmeto.client.widget.panel.HItemsPanel;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.io.File;

import org.w3c.dom.Document;

public class MetaMessage extends MetaData {

	/**
	 * Type codes are plain distinct ints. The constructor maps each one to a root element name and
	 * stores any other value as NOTICE_TYPE.
	 */
	public static final int APPOINTMENT_NOTICE_TYPE= 7;
	public static final int APPOINTMENT_REQUEST_TYPE= 11;
	public static final int FLOWER_TYPE= 13;
	public static final int FILE_TYPE= 17;
	public static final int NOTICE_TYPE= 19;
	public static final int MESSAGE_TYPE= 23;
	public static final int REQUEST_TYPE= 27;
	public static final int TESTIMONIAL_TYPE= 31;
	public static final int REFERRAL_TYPE= 33;

	private String message;
	private String status;
	private String uid;
	private int type= NOTICE_TYPE;
	private File file;
	private Document tag;

	public MetaMessage(int type) {

		if(type== NOTICE_TYPE) {
			xml= new DOMTag("http://www.appns.example", HItemsPanel.ITEM_TYPE[1]);
			this.type= NOTICE_TYPE;
		}
		else if(type== MESSAGE_TYPE) {
			xml= new DOMTag("http://www.appns.example", HItemsPanel.ITEM_TYPE[2]);
			this.type= MESSAGE_TYPE;
		}
		else if(type== REQUEST_TYPE) {
			xml= new DOMTag("http://www.appns.example", HItemsPanel.ITEM_TYPE[0]);
			this.type= REQUEST_TYPE;
		}
		else if(type== TESTIMONIAL_TYPE) {
			xml= new DOMTag("http://www.appns.example", HItemsPanel.ITEM_TYPE[5]);
			this.type= TESTIMONIAL_TYPE;
		}
		else if(type== FILE_TYPE) {
			xml= new DOMTag("http://www.appns.example", HItemsPanel.ITEM_TYPE[4]);
			this.type= FILE_TYPE;
		}
		else if(type== FLOWER_TYPE) {
			xml= new DOMTag("http://www.appns.example", HItemsPanel.ITEM_TYPE[6]);
			this.type= FLOWER_TYPE;
		}
		else if(type== APPOINTMENT_NOTICE_TYPE) {
			xml= new DOMTag("http://www.appns.example", HAppointmentsPanel.APPOINTMENT_TYPE[1]);
			this.type= APPOINTMENT_NOTICE_TYPE;
		}
		else if(type== APPOINTMENT_REQUEST_TYPE) {
			xml= new DOMTag("http://www.appns.example", HAppointmentsPanel.APPOINTMENT_TYPE[0]);
			this.type= APPOINTMENT_REQUEST_TYPE;
		}
		else if(type== REFERRAL_TYPE) {
			// REQUEST_TYPE and REFERRAL_TYPE both use ITEM_TYPE[0], so only the type tag tells
			// them apart.
			xml= new DOMTag("http://www.appns.example", HItemsPanel.ITEM_TYPE[0]);
			this.type= REFERRAL_TYPE;
		}
		else {
			// Example: new MetaMessage(99) lands here, names the root ITEM_TYPE[1] and writes 19
			// in the type tag.
			xml= new DOMTag("http://www.appns.example", HItemsPanel.ITEM_TYPE[1]);
			this.type= NOTICE_TYPE;
		}
		// Writes the normalized this.type, not the argument. The declared type is the boxed
		// Integer's class name, java.lang.Integer.
		xml.appendTag("type", ((Integer)type).getClass().getName(), this.type + "", false);
	}

	public MetaMessage(File file) {
		this.file= file;

		init();
	}

	private void init() {
		// The parsed document is kept in tag so getDocument can return it.
		tag= DOMTag.parse(file);

		uid= TagExtractor.extractTagValue(tag, "uid");
		message= TagExtractor.extractTagValue(tag, "message");
		status= TagExtractor.extractTagValue(tag, "status");
		// type is taken from the file as stored, without the fallback to NOTICE_TYPE that the int
		// constructor applies.
		type= TagExtractor.extractTagIntValue(tag, "type", null);
	}

	public Document getDocument() {
		return tag;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message= message;

		// The declared type is java.lang.String. A null message throws NullPointerException here,
		// after the field has already been set.
		xml.appendTag("message", message.getClass().getName(), message, false);
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status= status;
		
		xml.appendTag("status", status.getClass().getName(), status, false);
	}

	public String getUID() {
		return uid;
	}

	public void setUID(String uid) {
		this.uid= uid;

		xml.appendTag("uid", uid.getClass().getName(), uid, false);
	}

	public int getType() {
		return type;
	}

	public File getFile() {
		return file;
	}

}
