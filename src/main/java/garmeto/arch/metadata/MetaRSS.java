/*
 * Fetches a document over HTTP GET when given a URL. It keeps the raw response text in data and,
 * when that text is non-empty, the parsed Document in doc. Both construction with a URL and setURL
 * with a different URL trigger the fetch. The no-argument constructor only builds an RSS root.
 */
package garmeto.arch.metadata;

import garmeto.util.xml.DOMTag;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.w3c.dom.Document;

public class MetaRSS extends MetaData {

	private URL url;
	private Document doc;
	private String data;
	private final String type= "GET";

	public MetaRSS() {
		xml= new DOMTag("http://www.appns.example", "RSS");
	}

	public MetaRSS(URL url) {
		this.url= url;

		init();
	}

	public URL getURL() {
		return url;
	}

	public String getData() {
		return data;
	}

	public Document getDocument() {
		return doc;
	}

	/**
	 * Any exception from fetching or parsing is caught here and not rethrown.
	 */
	private void init() {
		if(url != null) {
			try {
				data= readData();

				if(data!= null && data.length()> 0)
					doc= DOMTag.parse(data);
			}
			catch(Exception e) {
				// a failed fetch leaves data and doc unset
			}
		}
	}

	private String readData() throws Exception {
		StringBuffer buff= new StringBuffer(8192);
		int count= 0;
		byte buffer[]= new byte[8192];
		HttpURLConnection con = (HttpURLConnection)url.openConnection();
	    con.setRequestMethod(type);
	    con.connect();
	    BufferedInputStream inStream= new BufferedInputStream(con.getInputStream());

		while((count= inStream.read(buffer))!= -1){
			// Each chunk is decoded with the platform default charset as it arrives.
			buff= buff.append(new String(buffer, 0, count));
		}

		inStream.close();

		return buff.toString();
	}

	public void setURL(URL url) {
		// Re-fetches only when the URL differs. Setting an equal URL keeps the existing data and
		// doc.
		boolean changed= this.url == null || !this.url.equals(url);

		this.url= url;

		if(changed) {
			init();
		}
	}

	public static void main(String argv[]) {
		try {
			new MetaRSS(new URL("http://api.evdb.com/rest/events/get?app_key=YOUR_APP_KEY&page_size=5&keywords=technology&location=singapore"));
		}
		catch(MalformedURLException me) {
			me.printStackTrace();
		}
	}

}
