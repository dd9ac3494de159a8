/*
 * Holds one event suggestion as typed fields mirrored into an XML tag tree. It is built either
 * from explicit values plus set-once setters, or by reading the tags of a stored file. Because
 * each setter only fills an empty field, updateStatus can copy every field into a fresh instance
 * that carries a new status and save it. isUpdated, isBanned, isExpired and cleanup compare the
 * held values with files under the theme directories or with today's date.
 */
package garmeto.arch.metadata;

import garmeto.arch.core.FileConstant;
import garmeto.client.widget.panel.HSuggestionPanel;
import garmeto.util.FileOperation;
import garmeto.util.SystemLogger;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import org.w3c.dom.Document;

public class MetaEvent extends MetaSuggestion {
	
	private String description;	
	private String address;
	private String venue;
	private String city;
	private String country;
	private String region;
	private String postcode;
	private String from;
	private String to;
	private String url;
	
	private String created;
	private String modified;
	
	private String image;
	private String keywords;	
	
	// Internal usage
	private File file;
	/**
	 * Set only by the four-argument constructor, and only when id is non-null, so getFile returns
	 * null for events read through the File constructor.
	 */
	private String path;
			
	public MetaEvent(String id, String status, String title, String keywords) {
		xml = new DOMTag("http://www.metadata.example", "Event");				
		
		// Compulsory
		type = 0;		
		xml.appendTag("type", Integer.class.getName(), ""+type);
				
		if (id != null) {
			this.id = id;
			xml.appendTag("id", id.getClass().getName(), id);
			// The stored copy is named by the id with the first suggestion type as extension,
			// directly under the suggestion theme directory.
			path = FileConstant.SUGGEST_THEME_DIR + this.id + "." + HSuggestionPanel.TYPE[0];
			
			File temp = new File(path);
			if (!temp.exists()) {
				isNew = true;
			}
		}
		
		if (status != null) {
			this.status = status;
			xml.appendTag("status", status.getClass().getName(), status);
		}
		
		if (title != null) {
			this.title = title;
			xml.appendTag("title", title.getClass().getName(), title);
		}
		
		if (keywords != null) {
			this.keywords = keywords;
			xml.appendTag("keywords", keywords.getClass().getName(), keywords);
		}
	}
	
	/**
	 * Fills fields from an existing file; unlike the other constructor it creates no tag tree and
	 * leaves path unset.
	 */
	public MetaEvent(File file) {
		this.file = file;
		init();
	}

	/**
	 * Removes whatever the first path segment of the image URL names under the suggestion theme
	 * directory. For example, with "/" as separator, a URL file part of /abc/pic.jpg becomes
	 * abc/pic.jpg and then abc, so SUGGEST_THEME_DIR + abc is deleted as a file or a whole
	 * directory. A malformed URL is logged and nothing is deleted.
	 */
	public void cleanup() {
		if (image != null) {
			try {
				URL url = new URL(image);
				String fname = url.getFile();
				if (fname.startsWith(File.separator)) {
					fname = fname.substring(1);
				}
				int index = fname.indexOf(File.separator);
				if (index > 0) {
					fname = fname.substring(0, index);
				}
				File temp = new File(FileConstant.SUGGEST_THEME_DIR + fname);
				if (temp.exists()) {
					if (temp.isDirectory()) {
						FileOperation.removeEntireDirectory(temp);
					} else {
						temp.delete();
					}
				}
			} catch (MalformedURLException me) {
				SystemLogger.printException(me);
			}
		}
	}
	
	/**
	 * Equality rests on url alone: both urls must be non-empty and match exactly. Every other case
	 * yields false, even an event compared with itself while its url is empty.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof MetaEvent) {
			MetaEvent newEvent = (MetaEvent)obj;
			
			if (url!=null && url.length()>0 && newEvent.url!=null && newEvent.url.length()>0) {
				return url.compareTo(newEvent.url) == 0;								
			}			
		}
		
		return false;
	}
	
	private void init() {
		if (file != null) {
			if (file.exists() && !file.isDirectory()) {
				Document doc = DOMTag.parse(file);
				
				type = 0;
				id = TagExtractor.extractTagValue(doc, "id");
				status = TagExtractor.extractTagValue(doc, "status");
				title = TagExtractor.extractTagValue(doc, "title");
				keywords = TagExtractor.extractTagValue(doc, "keywords");
				
				description = TagExtractor.extractTagValue(doc, "description");
				address = TagExtractor.extractTagValue(doc, "address");
				venue = TagExtractor.extractTagValue(doc, "venue");
				city = TagExtractor.extractTagValue(doc, "city");
				country = TagExtractor.extractTagValue(doc, "country");
				region = TagExtractor.extractTagValue(doc, "region");
				postcode = TagExtractor.extractTagValue(doc, "postcode");
				from = TagExtractor.extractTagValue(doc, "from");
				to = TagExtractor.extractTagValue(doc, "to");
				url = TagExtractor.extractTagValue(doc, "url");
				image = TagExtractor.extractTagValue(doc, "image");
				
				created = TagExtractor.extractTagValue(doc, "created");
				modified = TagExtractor.extractTagValue(doc, "modified");
			}
		}
	}
	
	public boolean isBanned() {
		// Banned means a file or directory named exactly by the keywords exists in the banned
		// theme directory.
		return new File(FileConstant.BANNED_THEME_DIR+File.separator+keywords).exists();
	}
	
	/**
	 * Returns true, meaning the event should be written, unless a non-empty stored copy exists
	 * whose modified value is equal to or later than this one's by plain string order. Any
	 * exception, such as new File(null) when path is unset or a parse failure, also ends in true.
	 */
	public boolean isUpdated() {
		try {
			File check = new File(path);
			if (check.exists() && check.length()>0) {
				Document doc = DOMTag.parse(check);				
				String compare = TagExtractor.extractTagValue(doc, "modified");	
				
				if (modified == null || modified.length()<=0 || "Unknown".compareTo(compare)==0) {
					return true;
				} else {
					return (modified.compareTo(compare) > 0);
				}
			}
		} catch (Exception e) {
		}
		
		return true;
	}
	
	public String getAddress() {
		return address;
	}
	
	/**
	 * As with every setter here, only the first non-null value is stored and appended as a tag;
	 * later calls change nothing.
	 */
	public void setAddress(String address) {
		if (this.address==null && address!=null) {
			this.address = address;
			xml.appendTag("address", address.getClass().getName(), address);
		}
	}
	
	public String getCity() {
		return city;
	}
	
	public void setCity(String city) {
		if (this.city==null && city!=null) {
			this.city = city;
			xml.appendTag("city", city.getClass().getName(), city);
		}
	}
	
	public String getCountry() {
		return country;
	}
	
	public void setCountry(String country) {
		if (this.country==null && country!=null) {
			this.country = country;
			xml.appendTag("country", country.getClass().getName(), country);
		}
	}
	
	public String getCreated() {
		return created;
	}
	
	public void setCreated(String created) {
		if (this.created==null && created!=null) {
			this.created = created;
			xml.appendTag("created", created.getClass().getName(), created);
		}
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		if (this.description==null && description!=null) {
			this.description = description;
			xml.appendTag("description", description.getClass().getName(), description);
		}
	}
	
	public String getFile() {
		return path;
	}
	
	public String getFrom() {
		return from;
	}
	
	public void setFrom(String from) {
		if (this.from==null && from!=null) {
			this.from = from;
			xml.appendTag("from", from.getClass().getName(), from);
		}
	}
	
	public String getModified() {
		return modified;
	}
	
	public void setModified(String modified) {
		if (this.modified==null && modified!=null) {
			this.modified = modified;
			xml.appendTag("modified", modified.getClass().getName(), modified);
		}
	}
	
	public String getPostcode() {
		return postcode;
	}
	
	/**
	 * Uses the end date, or the start date when there is no end. With neither, the event counts as
	 * expired.
	 */
	public boolean isExpired() {
		String time = null;
		
		if (to!=null && to.length()>0) {
			time = to;
		} else if (from!=null && from.length()>0) {
			time = from;
		} else {
			return true;
		}
		
		Calendar cal = Calendar.getInstance();
		// Day and month are zero-padded, so day 5 becomes 05 and Calendar month index 2 becomes
		// 03. This gives now the yyyy-MM-dd shape that string comparison relies on.
		String date = ""+cal.get(Calendar.DAY_OF_MONTH);
		if (date.length()<2) {
			date = "0"+date;
		}
		String month = ""+(cal.get(Calendar.MONTH)+1);
		if (month.length()<2) {
			month = "0"+month;
		}
		String now = cal.get(Calendar.YEAR)+"-"+month+"-"+date;
			
		// Only the text before the first whitespace is compared, so a trailing clock time is
		// ignored and an event ending today is not yet expired.
		return (now.compareTo(time.split("\\s")[0]) > 0);
	}
	
	public void setPostcode(String postcode) {
		if (this.postcode==null && postcode!=null) {
			this.postcode = postcode;
			xml.appendTag("postcode", postcode.getClass().getName(), postcode);
		}
	}
	
	public String getRegion() {
		return region;
	}
	
	public void setRegion(String region) {
		if (this.region==null && region!=null) {
			this.region = region;
			xml.appendTag("region", region.getClass().getName(), region);
		}
	}
	
	public String getTo() {
		return to;
	}
	
	public void setTo(String to) {
		if (this.to==null && to!=null) {
			this.to = to;
			xml.appendTag("to", to.getClass().getName(), to);
		}
	}
	
	public String getURL() {
		return url;
	}
	
	public void setURL(String url) {
		if (this.url==null && url!=null) {
			this.url = url;
			xml.appendTag("url", url.getClass().getName(), url);
		}
	}
	
	public String getVenue() {
		return venue;
	}
	
	public void setVenue(String venue) {
		if (this.venue==null && venue!=null) {
			this.venue = venue;
			xml.appendTag("venue", venue.getClass().getName(), venue);
		}
	}
	
	public String getImage() {
		return image;
	}
	
	public void setImage(String image) {
		if (this.image==null && image!=null) {
			this.image = image;
			xml.appendTag("image", this.image.getClass().getName(), this.image);
		}
	}
	
	public String getKeywords() {
		return keywords;
	}
	
	/**
	 * Leaves this event untouched and returns a copy with the new status. The copy is saved at the
	 * path derived from the same id. A null id leaves the copy without a path, so creating the
	 * File throws.
	 */
	public MetaEvent updateStatus(String status) throws Exception {
		MetaEvent me = new MetaEvent(id, status, title, keywords);
		me.setAddress(address);
		me.setCity(city);
		me.setCountry(country);
		me.setCreated(created);
		me.setDescription(description);
		me.setFrom(from);
		me.setModified(modified);
		me.setPostcode(postcode);
		me.setRegion(region);
		me.setTo(to);
		me.setURL(url);
		me.setVenue(venue);
		me.setImage(image);
		me.save(new File(me.getFile()));
		
		return me;
	}

}
