/*
 * Holds a board message and its replies, both as fields and as an XML tag tree that init rebuilds
 * from the basic fields. It can be built from a file, an XML string or raw values. The first two
 * parse the document, fill the fields and call init, then append name, date, reply count and each
 * reply. Text fields start as "Unknown", which setName and setDate treat as unset.
 */
package garmeto.arch.metadata;

import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.io.File;
import java.util.Vector;

import org.w3c.dom.Document;

public class MetaLiveBoard extends MetaData {
	
	// Basic
	private String ttle;
	private String cate;
	private String mesg;
	private boolean prvte;
	private boolean alert;
	private String uid;
	
	// Replies
	private int reply;
	private String name;
	private String date;
	private Vector<String[]> replies;
	
	/**
	 * Lets setTotalReplies write the reply tag at most once.
	 */
	private boolean isSet;
	
	public final static String TITLE_TAG = "title";
	public final static String CATEGORY_TAG = "category";
	public final static String MESSAGE_TAG = "message";
	public final static String PRIVATE_TAG = "private";
	public final static String ALERT_TAG = "alert";
	public final static String UID_TAG = "uid";
	public final static String REPLY_TAG = "reply";
	public final static String NAME_TAG = "name";
	public final static String DATE_TAG = "date";

	public final static String FILE_TAG = "file";
	public final static String RID_TAG = "rid";
	public final static String WHO_TAG = "who";
	public final static String TEXT_TAG = "text";
	public final static String TIME_TAG = "time";
	
	public MetaLiveBoard(File file) {
		ttle = "Unknown";
		cate = "Unknown";
		mesg = "Unknown";
		uid = "Unknown";
		
		name = "Unknown";
		date = "Unknown";
		
		initType(file);
	}
	
	public MetaLiveBoard(String doc) {
		ttle = "Unknown";
		cate = "Unknown";
		mesg = "Unknown";
		uid = "Unknown";
		
		name = "Unknown";
		date = "Unknown";
		
		initType(doc);
	}
	
	/**
	 * Null or empty text arguments keep the "Unknown" default. Each flag string becomes true only
	 * when it reads "true" in any letter case, so null gives false.
	 */
	public MetaLiveBoard(String uid, String title, String category, String message, String prvte, String alert) {
		this.ttle = "Unknown";
		this.cate = "Unknown";
		this.mesg = "Unknown";
		this.uid = "Unknown";
		
		this.name = "Unknown";
		this.date = "Unknown";
		
		if (uid!=null && uid.length()>0) {
			this.uid = uid;
		}
		
		if (title!=null && title.length()>0) {
			this.ttle = title;
		}
		
		if (category!=null && category.length()>0) {
			this.cate = category;
		}
		
		if (message!=null && message.length()>0) {
			this.mesg = message;
		}
		
		this.prvte = new Boolean(prvte);
		this.alert = new Boolean(alert);
		
		init();
	}
	
	/**
	 * Appends a Response element to the current tag tree, so xml must already exist, which init
	 * provides.
	 */
	public void addReply(String rid, String responder, String reply, String timestamp) {
		if (replies==null) {
			replies = new Vector<String[]>();
		}
		
		String[] info = {rid, responder, reply, timestamp};
		synchronized (replies) {
			replies.add(info);
		}
		
		DOMTag inst = new DOMTag("http://www.metadata.example", "Response");
		inst.appendTag(RID_TAG, String.class.getName(), rid);
		inst.appendTag(WHO_TAG, String.class.getName(), responder);
		inst.appendTag(TEXT_TAG, String.class.getName(), reply);
		inst.appendTag(TIME_TAG, String.class.getName(), timestamp);
		
		xml.appendDocument(inst);
	}
	
	public String getTitle() {
		return ttle;
	}
	
	public String getCategory() {
		return cate;
	}
	
	public String getMessage() {
		return mesg;
	}
	
	public String getUID() {
		return uid;
	}
	
	public int getTotalReplies() {
		return reply;
	}
	
	public String getName() {
		return name;
	}
	
	public String getDate() {
		return date;
	}
	
	// Format: [RID;RESPONDER;REPLY;TIMESTAMP]
	public String[][] getReplies() {
		// Returns null, not an empty array, when there are no replies. The rows are the stored
		// arrays themselves, so editing them edits this board's replies.
		if (replies!=null && !replies.isEmpty()) {
			Object[] temp;
			synchronized (replies) {
				temp = replies.toArray();
			}
			
			String[][] reply = new String[temp.length][4];
			for (int i=0; i<temp.length; i++) {
				reply[i] = (String[])temp[i];
			}
			
			return reply;
		}
		
		return null;
	}
	
	public boolean isPrivate() {
		return prvte;
	}
	
	public boolean isAlert() {
		return alert;
	}
	
	protected void init() {
		xml = new DOMTag("http://www.metadata.example", this.getClass().getSimpleName(), this.getClass().getName(), false, 6);
		xml.appendTag(UID_TAG, uid.getClass().getName(), uid, false);
		xml.appendTag(TITLE_TAG, ttle.getClass().getName(), ttle, false);
		xml.appendTag(CATEGORY_TAG, cate.getClass().getName(), cate, false);
		xml.appendTag(MESSAGE_TAG, mesg.getClass().getName(), mesg, false);
		xml.appendTag(PRIVATE_TAG, String.class.getName(), ""+prvte, false);
		xml.appendTag(ALERT_TAG, String.class.getName(), ""+alert, false);
	}
	
	private void initType(Object doc) {
		Document src = null;		
		
		if (doc instanceof File) {
			src = DOMTag.parse((File)doc);
		} else if (doc instanceof String) {
			src = DOMTag.parse((String)doc);
		}
		
		// If it is valid XML
		if (src != null) {
			uid = TagExtractor.extractTagValue(src, UID_TAG);
			ttle = TagExtractor.extractTagValue(src, TITLE_TAG);
			cate = TagExtractor.extractTagValue(src, CATEGORY_TAG);
			mesg = TagExtractor.extractTagValue(src, MESSAGE_TAG);
			// Name and date go into locals so the fields still read "Unknown" when setName and
			// setDate run, which lets those setters accept them and append their tags.
			String name = TagExtractor.extractTagValue(src, NAME_TAG);
			String date = TagExtractor.extractTagValue(src, DATE_TAG);
			
			try {
				prvte = new Boolean(TagExtractor.extractTagValue(src, PRIVATE_TAG));
			} catch (Exception e) {
				prvte = false;
			}
			
			try {
				alert = new Boolean(TagExtractor.extractTagValue(src, ALERT_TAG));
			} catch (Exception e) {
				alert = false;
			}
			
			// Must precede the setters and replies below, because it replaces xml with the fresh
			// tree they append to.
			init();
			
			setName(name);
			setDate(date);
			
			// A missing or non-numeric count skips reading replies and gives 0. An exception while
			// adding replies also sets 0 but keeps the replies already added.
			try {
				reply = Integer.parseInt(TagExtractor.extractTagValue(src, REPLY_TAG));
				initReply(src);
			} catch (Exception e) {
				reply = 0;
			}
			
			setTotalReplies(reply);
		}
	}
	
	/**
	 * Replies are paired by position, so the who, text and time arrays must be at least as long as
	 * rids.
	 */
	private void initReply(Document doc) {
		String[] rids = TagExtractor.extractTagValues(doc, RID_TAG);
		
		if (rids!=null && rids.length>0) {
			String[] whos = TagExtractor.extractTagValues(doc, WHO_TAG);
			String[] texts = TagExtractor.extractTagValues(doc, TEXT_TAG);
			String[] times = TagExtractor.extractTagValues(doc, TIME_TAG);
			
			for (int i=0; i<rids.length; i++) {
				addReply(rids[i], whos[i], texts[i], times[i]);
			}
		}
	}
	
	public void setName(String name) {
		// A name that is non-empty and not "Unknown" is taken only while the current one is unset,
		// so the name tag is appended at most once.
		if (name!=null && name.length()>0 && "Unknown".compareTo(name)!=0) {
			if (this.name==null || this.name.length()<=0 || "Unknown".compareTo(this.name)==0) {
				this.name = name;
				xml.appendTag(NAME_TAG, String.class.getName(), this.name);
			}
		}
	}
	
	// Only the first call takes effect
	public void setTotalReplies(int count) {
		// A negative count is ignored and does not use up the single call. The stored count need
		// not match the replies held.
		if (count>=0 && !isSet) {
			isSet = true;
			this.reply = count;
			xml.appendTag(REPLY_TAG, Integer.class.getName(), ""+this.reply);
		}
	}
	
	public void setDate(String date) {
		if (date!=null && date.length()>0 && "Unknown".compareTo(date)!=0) {
			if (this.date==null || this.date.length()<=0 || "Unknown".compareTo(this.date)==0) {
				this.date = date;
				xml.appendTag(DATE_TAG, String.class.getName(), this.date);
			}
		}
	}

}
