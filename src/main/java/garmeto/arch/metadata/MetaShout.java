/*
 * Wraps one text message in a Shout root with a single message tag, or reads that message back
 * from a parsed file.
 */
package garmeto.arch.metadata;

import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.io.File;

import org.w3c.dom.Document;

public class MetaShout extends MetaData {

	private String mesg;

	public MetaShout(String mesg) {
		this.mesg= mesg;

		xml= new DOMTag("http://www.appns.example", "Shout");
		xml.appendTag("message", mesg.getClass().getName(), mesg);					
	}

	public MetaShout(File file) {
		Document doc= DOMTag.parse(file);
		mesg= TagExtractor.extractTagValue(doc, "message");
	}

	public String getMessage() {
		return mesg;
	}

	public void setMessage(String mesg) {
		this.mesg= mesg;

		// The root is rebuilt rather than appended to, so xml holds only the latest message.
		xml= new DOMTag("http://www.appns.example", "Shout");
		xml.appendTag("message", mesg.getClass().getName(), mesg);			
	}	

}
