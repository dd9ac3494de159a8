package garmeto.web;

import garmeto.arch.metadata.MetaEvent;
import garmeto.arch.metadata.MetaSuggestion;
import garmeto.arch.param.EventSummary;
import garmeto.util.SystemLogger;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Client of the events search service. The service address comes from the
 * system property "garmeto.web".
 *
 * Request: GET events/search?location=..&keywords=..&date=..&page_number=..&page_size=..
 * Answer:  &lt;search&gt; with total_items, page_size, page_count, page_number and
 *          &lt;events&gt;&lt;event id=".."&gt;title, url, description, start_time, stop_time,
 *          venue_name, venue_address, city_name, region_name, postal_code, country_name,
 *          created, modified, image&lt;/event&gt;...&lt;/events&gt;
 */
public class Eventful {
	
	private static final String DEFAULT_ADDRESS = "http://localhost:13180/";
	
	public Eventful() {
	}
	
	/**
	 * The base address of the web site, ending with a slash.
	 */
	static String getAddress() {
		String address = System.getProperty("garmeto.web", DEFAULT_ADDRESS);
		if (!address.endsWith("/")) {
			address = address + "/";
		}
		return address;
	}
	
	/**
	 * Searches events. Location and keywords come joined with "+".
	 * The page number is null for the first page, the page size -1 for the default size.
	 * Category and sort order are not used.
	 * 
	 * @return the page of events found, or null on error
	 */
	public EventSummary search(String location, String keywords, String date, String category, String pageNumber, int pageSize, String sortOrder) {
		StringBuffer sb = new StringBuffer(getAddress()).append("events/search?");
		append(sb, "location", location);
		append(sb, "keywords", keywords);
		append(sb, "date", date);
		append(sb, "page_number", pageNumber);
		// Zero or a negative size leaves page_size out, so the service uses its own default.
		if (pageSize > 0) {
			append(sb, "page_size", "" + pageSize);
		}
		
		try {
			Document doc = DOMTag.parse(read(sb.toString()));
			if (doc == null) {
				return null;
			}
			EventSummary es = new EventSummary();
			es.url = sb.toString();
			Element root = doc.getDocumentElement();
			// A missing or non-numeric count makes parseInt throw; the catch below then turns the
			// whole search into null.
			es.total = Integer.parseInt(value(root, "total_items"));
			es.pageSize = Integer.parseInt(value(root, "page_size"));
			es.pageCount = Integer.parseInt(value(root, "page_count"));
			es.pageNumber = Integer.parseInt(value(root, "page_number"));
			
			// one slot per place on the page; realTotal of them are filled
			NodeList list = doc.getElementsByTagName("event");
			// Taking the larger of the two keeps room when the service sends more events than
			// page_size; fewer events leave the trailing slots null.
			es.event = new MetaEvent[Math.max(es.pageSize, list.getLength())];
			for (int i = 0; i < list.getLength(); i++) {
				es.event[i] = toEvent((Element)list.item(i), keywords);
			}
			es.realTotal = list.getLength();
			return es;
		} catch (Exception e) {
			SystemLogger.printError(Eventful.class.getName(), "Unable to search events, url=" + sb + ", " + e);
			return null;
		}
	}
	
	private MetaEvent toEvent(Element e, String keywords) {
		MetaEvent me = new MetaEvent(e.getAttribute("id"), MetaSuggestion.STATUS[0], value(e, "title"), keywords);
		me.setURL(value(e, "url"));
		me.setDescription(value(e, "description"));
		me.setFrom(value(e, "start_time"));
		me.setTo(value(e, "stop_time"));
		me.setVenue(value(e, "venue_name"));
		me.setAddress(value(e, "venue_address"));
		me.setCity(value(e, "city_name"));
		me.setRegion(value(e, "region_name"));
		me.setPostcode(value(e, "postal_code"));
		me.setCountry(value(e, "country_name"));
		me.setCreated(value(e, "created"));
		me.setModified(value(e, "modified"));
		me.setImage(value(e, "image"));
		return me;
	}
	
	/**
	 * Text of the first element named tag under e, or null.
	 */
	private String value(Element e, String tag) {
		return TagExtractor.extractNodeValue(e.getElementsByTagName(tag));
	}
	
	private void append(StringBuffer sb, String name, String value) {
		// Null and empty values are left out. Only the first parameter follows the '?' with no
		// '&'.
		if (value != null && value.length() > 0) {
			if (sb.charAt(sb.length() - 1) != '?') {
				sb.append('&');
			}
			// URLEncoder writes a space as "+" and a literal "+" as "%2B". Turning "%2B" back
			// keeps the "+" joins as form-encoded spaces, so "rock+jazz" goes out unchanged.
			sb.append(name).append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8).replace("%2B", "+"));
		}
	}
	
	private String read(String url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(30000);
		try {
			// Any status other than 200 throws, so search logs the address and returns null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + conn.getResponseCode());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			in.close();
			// The body is always decoded as UTF-8, whatever charset the response declares.
			return out.toString(StandardCharsets.UTF_8);
		} finally {
			conn.disconnect();
		}
	}
}
