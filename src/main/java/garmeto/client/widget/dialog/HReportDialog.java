/*
 * Parses a server response and pops up one message dialog holding the text of the first error,
 * blocked, warning or information element it finds. reportResponse picks a reporter by plain
 * substring search, in a fixed order. The warning case goes through reportError, which looks for
 * error elements first and then falls back to warning elements with a warning title. The Document
 * overloads run the same lookup on an already parsed tree. A response with none of these tags, or
 * with no matching element, shows nothing.
 */
package garmeto.client.widget.dialog;

import garmeto.util.xml.DOMTag;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The class HReportDialog supports to popup the dialog within certain error/warn info.   
 */
public class HReportDialog 
{
	protected HReportDialog() { }

	/**
	 * Checks run in order, so a response holding both "<error" and "<information" is reported only
	 * as an error; a response with none of the four substrings is ignored silently.
	 */
	public static void reportResponse(String response) {
		if (response.indexOf("<error") >= 0)
			reportError(response);
		else if (response.indexOf("<blocked") >= 0)
			reportBlocked(response);
		else if (response.indexOf("<warning") >= 0)
			reportError(response);
		else if (response.indexOf("<information") >= 0)
			reportInfo(response);
	}
	
	private static void reportBlocked(String response) {
		String tittle = "Garmeto - Blocked";
		Document doc = DOMTag.parse(response);
		NodeList nodes = doc.getElementsByTagName("blocked");
		// A substring match such as "<blockedItems" can pass the dispatch test without a real
		// blocked element, and then nothing is shown.
		if (nodes == null || nodes.getLength() <= 0) {
			return;
		}

		Node item = nodes.item(0);
		if (item != null)
			HOptionDialog.showMessageDialog(tittle, item.getTextContent());
	}
	
	public static void reportError(String response) {
		String tittle = "Garmeto - Error";
		Document doc = DOMTag.parse(response);
		NodeList nodes = doc.getElementsByTagName("error");
		// No error element found, so warning elements are tried and the title changes to match.
		if (nodes == null || nodes.getLength() <= 0) {
			nodes = doc.getElementsByTagName("warning");
			tittle = "Garmeto - Warning";
		}
		
		if (nodes == null || nodes.getLength() <= 0) {
			return;
		}

		Node item = nodes.item(0);
		if (item != null)
			HOptionDialog.showMessageDialog(tittle, item.getTextContent());
	}
	
	/**
	 * Same lookup as the String overload but skips parsing; doc must be non-null because it is
	 * dereferenced at once.
	 */
	public static void reportError(Document doc) {
		String tittle = "Garmeto - Error";

		NodeList nodes = doc.getElementsByTagName("error");
		if (nodes == null || nodes.getLength() <= 0) {
			nodes = doc.getElementsByTagName("warning");
			tittle = "Garmeto - Warning";
		}

		if (nodes == null || nodes.getLength() <= 0) {
			return;
		}

		Node item = nodes.item(0);
		if (item != null)
			HOptionDialog.showMessageDialog(tittle, item.getTextContent());
	}
	
	public static void reportInfo(String response) {
		String tittle = "Garmeto - Information";
		Document doc = DOMTag.parse(response);
		NodeList nodes = doc.getElementsByTagName("information");
		if (nodes == null || nodes.getLength() <= 0) 
			return;
		
		Node item = nodes.item(0);
		if (item != null)
			HOptionDialog.showMessageDialog(tittle, item.getTextContent());
	}

	public static void reportInfo(Document doc) {
		String tittle = "Garmeto - Information";

		NodeList nodes = doc.getElementsByTagName("information");
		if (nodes == null || nodes.getLength() <= 0)
			return;

		Node item = nodes.item(0);
		if (item != null)
			HOptionDialog.showMessageDialog(tittle, item.getTextContent());
	}
}
