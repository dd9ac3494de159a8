package garmeto.client;

import garmeto.arch.core.CacheData;
import garmeto.arch.core.ClientConstant;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.metadata.MetaCommunity;
import garmeto.arch.metadata.MetaLiveBoard;
import garmeto.arch.param.TopicData;
import garmeto.arch.param.TopicDataSet;
import garmeto.util.ByteVector;
import garmeto.util.FileOperation;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import org.w3c.dom.Document;

// ************************************************************************
// 
// Module/Class      : CommunityManager.java
// 
// ************************************************************************
/**
 * The community manager deals with communities such as new board, internal
 * editorial board and so forth. The call is blocking.
 */

public class CommunityManager {
	// **********************************************************************
	//
	// PUBLIC METHODS
	//
	// **********************************************************************	

	/**
	 * Add editorial reply.
	 */
	public static boolean addReply(String topicId, String who,
			String message, String date) {

		// All four values must be non-empty, otherwise the request is refused locally and nothing
		// is sent.
		if ((topicId == null) || (topicId.length() <= 0) 
				|| (who == null) || (who.length() <= 0) 
				|| (message == null) || (message.length() <= 0) 
				|| (date == null) || (date.length() <= 0))
			return (false);
		
		// ok request style one
		
		ByteVector bv = new ByteVector(1);
		MetaCommunity mc = new MetaCommunity();
		mc.addReplyTopicInstruction(topicId, who, message, date);
		bv.setInstruction(mc.getBytes());
		
		return (ClientAdapter.booleanRequest(bv, 
				ClientConstant.DEFAULT_SERVER,
				ServerConstant.DEFAULT_PORT));
	}
	
	/**
	 * Get the current news item.
	 */
	public static String getNews() {
		// construct the request
		
		ByteVector bv = new ByteVector(1);
		MetaCommunity mc = new MetaCommunity();
		
		mc.addGetNewsInstruction();
		bv.setInstruction(mc.getBytes());
		
		ClientAdapter ca = new ClientAdapter(true);
		
		// initialize to null otherwise compiler complains that it may not
		// have been initializated for no apparent reason.
		
		CacheData cd = null;
		
		if (ca.init(ClientConstant.DEFAULT_SERVER, 
				ServerConstant.DEFAULT_PORT)) 
		{
			if (ca.send(bv)) 
				cd = ca.recieveRaw();
		}
		
		// Ok cd should contain the news now
		
		bv = null;
		
		// Every failure path ends in the local-date placeholder below: no connection, a failed
		// send, an empty reply, or a reply without a "<news" tag. Callers therefore always get
		// displayable HTML and never null.
		if ((cd != null) && (cd.getSize() > 0)) {
			ca.close();
			
			String news = cd.getInstruction();
			
			// The marker check is a plain substring test, so "<news" anywhere in the reply is
			// enough to parse it.
			if ((news != null) && (news.length() > 0) 
					&& (news.indexOf("<news") >= 0)) 
			{
				Document doc = DOMTag.parse(news);
				
				String date = TagExtractor.extractTagValue(doc, "date"),
					   data = TagExtractor.extractTagValue(doc, "news");
				
				cd.cleanup();
				return ("<html><b>" + date + "</b><br>" + data + "</html>");
			} 
			else
				cd.cleanup();
		}
		
		return ("<html><b>" + FileOperation.getLocalLongDate() + "</b><br>" +
				"No news item.</html>"); 
	}
	
	/**
	 * Get category.
	 */

	public static TopicData getTopic(String id, String category) {
		if ((id == null) || (id.length() < 6) 
				|| (category == null) || (category.length() <= 0))
			return (null);

		// ok request style one
		
		ByteVector bv = new ByteVector(1);
		MetaCommunity mc = new MetaCommunity();
		
		mc.addGetTopicInstruction(id, category);
		bv.setInstruction(mc.getBytes());
		
		ClientAdapter ca = new ClientAdapter(true);

		// initialize to null otherwise compiler complains that it may not
		// have been initializated for no apparent reason.

		CacheData cd = null;

		if (ca.init(ClientConstant.DEFAULT_SERVER,
				ServerConstant.DEFAULT_PORT))
		{
			if (ca.send(bv))
				cd = ca.recieveRaw();
		}

		// Ok so lets see what we have 

		bv = null;
		
		if ((cd != null) && (cd.getSize() > 0)) {
			ca.close();
			
			String topic = cd.getInstruction();
			
			// Create the topic data object
			
			TopicData topicData = new TopicData();
			
			// Reply kinds are tested in this order: MetaLiveBoard, then blocked, then error. A
			// reply holding more than one marker is handled as the first one matched.
			if ((topic != null) && (topic.length() > 0) 
					&& (topic.indexOf("<MetaLiveBoard") >= 0))
			{
				Document doc = DOMTag.parse(topic);
				
				// The returned uid must meet the same six-character minimum as the requested id,
				// or no TopicData is returned.
				String tmp = TagExtractor.extractTagValue(doc, "uid");
				
				// christ the id must be either greater than or equal to six
				// characters long otherwise this has no point
				
				if ((tmp == null) || (tmp.length() < 6)) {
					// well invalid reply
					
					return (null);
				}
				
				cd.cleanup();
					
				// ok lets extract his topic data string from the xml return
				
				try {
					// If building the board throws, topic stays unset and total is 0. If only the
					// total fails to parse (for example "abc"), topic is kept and total becomes 0.
					topicData.topic = getMetaLiveBoard(doc, tmp);
					
					tmp = TagExtractor.extractTagValue(doc, "total");
					
					topicData.total = Integer.parseInt(tmp);
				}
				catch (Exception ex) {
					topicData.total = 0;		// for safety?
				}
	
				return (topicData);
			} 
			else if ((topic != null) && (topic.length() > 0) 
					&& (topic.indexOf("<blocked") >= 0)) 
			{
				Document doc = DOMTag.parse(topic);
				
				cd.cleanup();
					
				// ok lets extract his topic data string from the xml return
				
				try {
					// Boolean(String) is true only for "true" in any letter case, so any other
					// text gives false. Only an exception forces blocked to true.
					topicData.isBlocked = new Boolean(TagExtractor.extractTagValue(
						doc, "blocked")).booleanValue();
					
					String tmp = TagExtractor.extractTagValue(doc, "total");
					
					topicData.total = Integer.parseInt(tmp);
				}
				catch (Exception ex) {
					topicData.isBlocked = true;   // for safety?
					topicData.total = 0;		  // for safety?
				}
	
				return (topicData);
			} 
			else if ((topic != null) && (topic.length() > 0) 
					&& (topic.indexOf("<error") >= 0)) 
			{
				Document doc = DOMTag.parse(topic);
				
				cd.cleanup();
				
				// ok we have an error, parse this sucker
				
				topicData.errMsg = TagExtractor.extractTagValue(doc, "error");
				// An error reply always yields isError true and total 0, whatever the error text
				// holds.
				topicData.isError = true;
				topicData.total = 0;		  // for safety?
				
				return (topicData);
			} 
			else
				cd.cleanup();
		}
		
		// Null covers no connection, send failure, an empty or unrecognised reply, and a uid
		// shorter than six characters.
		return (null);		// damn!!! error has occurred
	}

	/**
	 * Private function to parse out MetaLiveBoard from a given Document.
	 */

	private static MetaLiveBoard getMetaLiveBoard(Document doc, String uid)
	{
		// These are single-valued tags read once for the whole topic.
		String title = TagExtractor.extractTagValue(doc, "title"),
			   category = TagExtractor.extractTagValue(doc, "category"),
			   priv = TagExtractor.extractTagValue(doc, "private"),
			   name = TagExtractor.extractTagValue(doc, "name"),
			   date = TagExtractor.extractTagValue(doc, "date"),
			   topic = TagExtractor.extractTagValue(doc, "message"),
			   status = TagExtractor.extractTagValue(doc, "alert");

		// create the topic
		MetaLiveBoard lb = new MetaLiveBoard(uid, title, category, 
				topic, priv, status);
		
		lb.setName(name);
		lb.setDate(date);
		
		// get total replies
		
		lb.setTotalReplies(TagExtractor.extractTagIntValue(doc, "reply", null));

		// ok lets extract the replies

		String[] uids = TagExtractor.extractTagValues(doc, "rid");
		
		// no replies

		if ((uids == null) || (uids.length <= 0))
			return (lb);
		
		// ok lets parse further

		String[] who = TagExtractor.extractTagValues(doc, "who"),
				 msg = TagExtractor.extractTagValues(doc, "text"),
				 times = TagExtractor.extractTagValues(doc, "time");
		
		// add reply

		for (int i = 0; i < uids.length; i++)
			lb.addReply(uids[i], who[i], msg[i], times[i]);
			
		return (lb);
	}
	
	/**
	 * Method to get all topics of the specified category within the specified 
	 * range.
	 */

	public static TopicDataSet getTopics(String category, String range) {
		return (getTopics(category, range, null));
	}

	/**
	 * Method to get all topics of the specified category within the specified 
	 * range and the specified topic filter. If the filter is null or empty
	 * then it will be assumed that the caller wants the entire list.
	 */

	public static TopicDataSet getTopics(String category, String range,
			String filter) 
	{
		// A missing category or range is sent as "Unknown" rather than rejected, unlike getTopic
		// and getTopicSummary.
		if ((category == null) || (category.length() <= 0))
			category = "Unknown";
		
		if ((range == null) || (range.length() <= 0))
			range = "Unknown";

		// ok request style one
		
		ByteVector bv = new ByteVector(1);
		MetaCommunity mc = new MetaCommunity();

		// An empty filter is treated exactly like null and requests the whole list.
		if ((filter == null) || (filter.length() <= 0)) {
			// oh ok after all
		
			mc.addGetTopicsInstruction(category, range);
		} 
		else
			mc.addGetTopicsInstruction(category, range, filter);
		
		bv.setInstruction(mc.getBytes());
		
		ClientAdapter ca = new ClientAdapter(true);

		// initialize to null otherwise compiler complains that it may not
		// have been initializated for no apparent reason.

		CacheData cd = null;

		if (ca.init(ClientConstant.DEFAULT_SERVER,
				ServerConstant.DEFAULT_PORT))
		{
			if (ca.send(bv))
				cd = ca.recieveRaw();
		}

		// Ok so lets see what we have 

		bv = null;
		
		if ((cd != null) && (cd.getSize() > 0)) {
			ca.close();
			
			String topic = cd.getInstruction();
			
			if ((topic != null) && (topic.length() > 0) 
					&& (topic.indexOf("<MetaLiveBoard") >= 0))
			{
				Document doc = DOMTag.parse(topic);
				
				// ok lets extract his topic data string from the xml return
			
			    String[] uids = TagExtractor.extractTagValues(doc, "uid");
				
				// christ, damn null array
				
				if ((uids == null) || (uids.length <= 0))
					return (null);
				
				// These arrays are read in parallel by position, indexed up to the number of uid
				// tags.
				String[] titles = TagExtractor.extractTagValues(doc, "title"),
						 categories = TagExtractor.extractTagValues(doc, 
								 "category"),
						 priv = TagExtractor.extractTagValues(doc, "private"),
						 owners = TagExtractor.extractTagValues(doc, "name"),
						 times = TagExtractor.extractTagValues(doc, "date"),
						 files = TagExtractor.extractTagValues(doc, "file"), 
						 replies = TagExtractor.extractTagValues(doc, "reply");
				
				MetaLiveBoard[] lbcs = new MetaLiveBoard[uids.length];
				
				for (int i = 0; i < lbcs.length; i++) {
					// A list reply is not read for message bodies or alerts, so each entry gets
					// "Unknown" and "false".
					lbcs[i] = new MetaLiveBoard(uids[i], 
							titles[i], categories[i], "Unknown", 
							priv[i], "false");
	
					lbcs[i].setName(owners[i]);
					lbcs[i].setDate(times[i]);
					
					try {
						// A missing or non-numeric reply count becomes 0, so "" gives 0.
						lbcs[i].setTotalReplies(Integer.parseInt(replies[i]));
					}
					catch (Exception ex) { 
						lbcs[i].setTotalReplies(0);
					}
					
					// ok add the file type

					DOMTag file = new DOMTag("http://www.vendor.example", 
							"Reference");
					file.appendTag("file", String.class.getName(), files[i]);
					
					lbcs[i].append(file);
				}
				
				cd.cleanup();
				cd = null;
				
				// create a Topic Data Set
				
				TopicDataSet tds = new TopicDataSet();
				tds.tpc = lbcs;
				// The index is passed through as text, unparsed.
				tds.index = TagExtractor.extractTagValue(doc, "index");
				
				try {
					tds.total = Integer.parseInt(TagExtractor.extractTagValue(
						doc, "total"));
				}
				catch (Exception ex) {
					tds.total = 0;		// for safety
				}
				
				return (tds);
			} 
			else
				cd.cleanup();
		}

		return (null);		// damn!!! error has occurred
	}
	
	/**
	 * Get summary of all liveboard topics of the specified category.
	*/

	public static String[][] getTopicSummary(String category) {
		// A category shorter than six characters is rejected locally without contacting the
		// server.
		if ((category == null) || (category.length() < 6))
			return (null);

		// ok request style one
		
		ByteVector bv = new ByteVector(1);
		MetaCommunity mc = new MetaCommunity();
		
		mc.addGetTopicSummaryInstruction(category);
		bv.setInstruction(mc.getBytes());
		
		ClientAdapter ca = new ClientAdapter(true);

		// initialize to null otherwise compiler complains that it may not
		// have been initializated for no apparent reason.

		CacheData cd = null;

		if (ca.init(ClientConstant.DEFAULT_SERVER,
				ServerConstant.DEFAULT_PORT))
		{
			if (ca.send(bv))
				cd = ca.recieveRaw();
		}

		// Ok so lets see what we have 

		bv = null;
		
		if ((cd != null) && (cd.getSize() > 0)) {
			ca.close();
			
			String topic = cd.getInstruction();
			
			if ((topic != null) && (topic.length() > 0) 
					&& (topic.indexOf("<Summary") >= 0))
			{
				Document doc = DOMTag.parse(topic);
				
				// ok lets extract his topic data string from the xml return
			
			    String[] files = TagExtractor.extractTagValues(doc, "file"),
			    		 title = TagExtractor.extractTagValues(doc, "title");

				// With no file tags this is an empty array, not null; null means the request
				// failed. Each row is {file, title}.
				String s[][] = new String[(files == null) ? 0 : files.length][2]; 
				
				for (int i = 0; i < s.length; i++) {
					s[i][0] = files[i];
					s[i][1] = title[i];
				}
				
				cd.cleanup();
				cd = null;
				return (s);
			} 
			else
				cd.cleanup();
		}

		return (null);		// damn!!! error has occurred
	}
	
	/**
	 * Remove topic reference.
	 */
	
	public static boolean removeTopic(String file) {
		// An empty file name is refused locally, returning false without a request.
		if ((file == null) || (file.length() <= 0))
			return (false);
		
		ByteVector bv = new ByteVector(1);
		MetaCommunity mc = new MetaCommunity();
		
		mc.addRemoveTopicInstruction(file);
		bv.setInstruction(mc.getBytes());
		
		return (ClientAdapter.booleanRequest(bv, 
				ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT));
	}

	/**
	 * Submit topic.
	 */

	public static boolean submitTopic(MetaCommunity topic) {
		if (topic == null)
			return (false);

		ByteVector bv = new ByteVector(1);		// style one request

		// The topic's bytes are sent unchanged, so the caller must already have added the
		// instruction to it.
		bv.setInstruction(topic.getBytes());
		return (ClientAdapter.booleanRequest(bv,
				ClientConstant.DEFAULT_SERVER, ServerConstant.DEFAULT_PORT));
	}
}
