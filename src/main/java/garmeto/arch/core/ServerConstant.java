/*
 * Holds the server's process-wide settings as static fields, which start from built-in defaults
 * and are then overridden once, when the class is first loaded, from an XML settings file. The
 * static block reads every Server, SMTP and IM tag first. It then replaces a default only when the
 * tag yields a usable value: a non-empty string, an integer other than -1, or, for the IM thread
 * counts, a positive integer. Field initializers run before the block, so paths derived from
 * GARMETO_HOME or DEFAULT_HOST keep their default-based values unless their own tag is set.
 */
package garmeto.arch.core;

import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.io.File;

import org.w3c.dom.Document;

public class ServerConstant {
    public static final int PROTOCOL_TCP = 1;
    public static final int PROTOCOL_SSL = 2;

    /**
     * Defaults to SSL; the settings file switches it to PROTOCOL_TCP only for the exact value
     * "plain".
     */
    public static int PROTOCOL=PROTOCOL_SSL;

    //port number configuration
    public static int DEFAULT_PORT=13131;
    public static final int DEBUG_PORT=13137;

    public static int HARVESTER_THREAD_COUNT=5;
    public static int WORKER_THREAD_COUNT=2;
    public static long DEFAULT_ADMIN_CYCLE=60000L;  //1 minute
    public static final long USER_LIMIT=10485760;	//10M
    /**
     * Starts equal to USER_LIMIT, where 10485760 bytes is 10 × 1024 × 1024; nothing in this class
     * changes it.
     */
    public static long USER_RESOURCE_LIMIT=USER_LIMIT;
    /**
     * 524288000 bytes is 500 × 1024 × 1024.
     */
    public static final long MEMBER_LIMIT=524288000;//500M
    public static long MEMBER_RESOURCE_LIMIT=MEMBER_LIMIT;
    public static String SMTP_SERVER="localhost";
    public static int SMTP_PORT=25;
    public static final int DEFAULT_BUFFER_SIZE=8192;
    
    public static String DEFAULT_HOST="localhost";
    public static final String SESSION_SEPARATOR="#";
    /**
     * Built from the JVM temp directory, e.g. /tmp/garmeto/cache on a Unix-like system where
     * java.io.tmpdir is /tmp.
     */
    public static String CACHE_DIR=System.getProperty("java.io.tmpdir")+File.separator+"garmeto"+File.separator+"cache";
    public static String GARMETO_HOME=System.getProperty("user.home")+File.separator+"garmeto";
    /**
     * Computed once from the default GARMETO_HOME and DEFAULT_HOST, so a later change to either
     * does not update it; only the database tag in the settings file rebuilds it.
     */
    public static String USER_DB_DIR=GARMETO_HOME+File.separator+DEFAULT_HOST;
    public static String SERVER_DB_DIR=GARMETO_HOME;
    public static String QUICK_SEARCH_DIR=GARMETO_HOME+File.separator+"search";
    public static String PREMIUM_DIR=GARMETO_HOME+File.separator+"premium";
    public static String PEER_GROUP_DIR=GARMETO_HOME+File.separator+"peers";

    //for SSL connection
    public static transient String KEY_PASS;
    /**
     * KEY_PASS, STORE_PASS and PASS_PHRASE stay null unless the settings file supplies non-empty
     * values; transient has no effect on static fields, since Java never serializes them.
     */
    public static transient String STORE_PASS; 
    public static transient String PASS_PHRASE; 
    public static String ALIAS;
    /**
     * Filled from the host tags of the settings file; stays null when the file is absent or its
     * document is null.
     */
    public static String[] HOST;

    //log directory
    public static String LOG_DIR=GARMETO_HOME+File.separator+"log";

    //administror directory
    public static String ADMIN_DIR=GARMETO_HOME+File.separator+"admin";

    public static String[] INSTRUCTION_TYPE=new String[] { "INVITE", "UPGRADE", "NOTICE", "BASIC_LIMIT", "PREMIUM_LIMIT", 
    	"CONTACT_LIMIT", "UNINVITE", "UNUPGRADE", "FEATURED", "REMOVE_ACCOUNT"};

    //folder for archived data
    public static String ARCHIVE_DIR=GARMETO_HOME+File.separator+"archive";

    //folder for featured data
    public static String FEATURED_DIR=GARMETO_HOME+File.separator+"featured";
    //folder for new data
    public static String NEW_DIR=GARMETO_HOME+File.separator+"new";

    //maximum number of contacts a member can list
    public static final int CONTACT_LIMIT=200;
    public static int MEMBER_CONTACT_LIMIT=CONTACT_LIMIT;

    //instant message thread counts
    public static int IM_MESSAGE_THREAD_COUNT=10;
    public static int IM_EVENT_THREAD_COUNT=8;
    public static int IM_CONNECT_THREAD_COUNT=5;

    public static final int FEATURED_COUNT=4;

    public static final int REBOOT_COUNT=3;

    //static initialization which will try to find the settings file for server setting parameters
    static {
	// Builds an absolute path from the filesystem root, e.g. /etc/garmeto/server.xml on Unix-like
	// systems; with no file there, every default above stays in effect.
	StringBuffer sb=new StringBuffer(128).append(File.separator).append("etc").append(File.separator)
	.append("garmeto").append(File.separator).append("server").append(".xml");
	File xml=new File(sb.toString());
	if (xml.exists()) {
	    // A null document also leaves all defaults unchanged.
	    Document doc=DOMTag.parse(xml);
	    if (doc!=null) {
		String value;
		// All tags are read before any field is assigned, so the order of the assignments below
		// does not affect which values are read.
		value=TagExtractor.extractTagValue(doc, "Server", "home");
		String db=TagExtractor.extractTagValue(doc, "Server", "database");
		String cache=TagExtractor.extractTagValue(doc, "Server", "cache");
		int harvester=TagExtractor.extractTagIntValue(doc, "Server", "harvester");
		int worker=TagExtractor.extractTagIntValue(doc, "Server", "worker");
		int port=TagExtractor.extractTagIntValue(doc, "Server", "port");
		int admin=TagExtractor.extractTagIntValue(doc, "Server", "admin");
		String protocol=TagExtractor.extractTagValue(doc, "Server", "protocol");

		String smtpServer=TagExtractor.extractTagValue(doc, "SMTP", "server");
		int smtpPort=TagExtractor.extractTagIntValue(doc, "SMTP", "port");
		String keyPass=TagExtractor.extractTagValue(doc, "Server", "keypass");
		String storePass=TagExtractor.extractTagValue(doc, "Server", "storepass");
		String alias=TagExtractor.extractTagValue(doc, "Server", "alias");
		String searchDir=TagExtractor.extractTagValue(doc, "Server", "search");
		String premiumDir=TagExtractor.extractTagValue(doc, "Server", "premium");
		String peerDir=TagExtractor.extractTagValue(doc, "Server", "peer");
		String logDir=TagExtractor.extractTagValue(doc, "Server", "log");
		String adminDir=TagExtractor.extractTagValue(doc, "Server", "instruction");
		String archiveDir=TagExtractor.extractTagValue(doc, "Server", "archive");
		String newDir=TagExtractor.extractTagValue(doc, "Server", "new");
		String featuredDir=TagExtractor.extractTagValue(doc, "Server", "featured");
		String encriptionKey=TagExtractor.extractTagValue(doc, "Server", "encryptkey");

		int messageThreadCount=TagExtractor.extractTagIntValue(doc, "IM", "message");
		int eventThreadCount=TagExtractor.extractTagIntValue(doc, "IM", "event");
		int connectionThreadCount=TagExtractor.extractTagIntValue(doc, "IM", "connection");

		// Replacing the home here does not move LOG_DIR, ADMIN_DIR and the other derived paths,
		// which were already built from the default home.
		if (value!=null&&value.length()>0) {
		    GARMETO_HOME=value;
		}
		if (db!=null&&db.length()>0) {
		    SERVER_DB_DIR=db;
		    // The user database goes under the configured directory in a subfolder named after
		    // DEFAULT_HOST, e.g. database /data/db gives /data/db/localhost with the default host.
		    USER_DB_DIR=db+File.separator+DEFAULT_HOST;
		}
		if (cache!=null&&cache.length()>0) {
		    CACHE_DIR=cache;
		}
		// -1 is taken as "not given"; any other integer, including 0 or a negative one, replaces
		// the default.
		if (harvester!=-1) {
		    HARVESTER_THREAD_COUNT=harvester;
		}
		if (worker!=-1) {
		    WORKER_THREAD_COUNT=worker;
		}
		if (port!=-1) {
		    DEFAULT_PORT=port;
		}
		if (admin!=-1) {
		    // Read as milliseconds, like the 60000 default.
		    DEFAULT_ADMIN_CYCLE=admin;
		}

		if (searchDir!=null&&searchDir.length()>0) {
		    QUICK_SEARCH_DIR=searchDir;
		}
		if (premiumDir!=null&&premiumDir.length()>0) {
		    PREMIUM_DIR=premiumDir;
		}
		if (peerDir!=null&&peerDir.length()>0) {
		    PEER_GROUP_DIR=peerDir;
		}
		if (protocol!=null&&protocol.length()>0) {
		    // Exact, case-sensitive match: "plain" selects TCP, while any other non-empty value
		    // such as "Plain" or "tls" selects SSL.
		    if (protocol.compareTo("plain")==0) {
			PROTOCOL=ServerConstant.PROTOCOL_TCP;
		    }
		    else {
			PROTOCOL=ServerConstant.PROTOCOL_SSL;
		    }
		}
		if (smtpPort!=-1) {
		    SMTP_PORT=smtpPort;
		}
		if (smtpServer!=null&&smtpServer.length()>0) {
		    SMTP_SERVER=smtpServer;
		}
		if (keyPass!=null&&keyPass.length()>0) {
		    KEY_PASS=keyPass;
		}
		if (storePass!=null&&storePass.length()>0) {
		    STORE_PASS=storePass;
		}
		if (encriptionKey!=null&&encriptionKey.length()>0) {
		    PASS_PHRASE=encriptionKey;
		}
		if (alias!=null&&alias.length()>0) {
		    ALIAS=alias;
		}
		if (logDir!=null&&logDir.length()>0) {
		LOG_DIR=logDir;
		}
		if (adminDir!=null&&adminDir.length()>0) {
		    ADMIN_DIR=adminDir;
		}
		if (archiveDir!=null&&archiveDir.length()>0) {
		    ARCHIVE_DIR=archiveDir;
		}
		if (newDir!=null&&newDir.length()>0) {
		    NEW_DIR=newDir;
		}
		if (featuredDir!=null&&featuredDir.length()>0) {
		    FEATURED_DIR=featuredDir;
		}
		// Unlike the Server counts, IM thread counts accept only positive values, so 0 or -1 keeps
		// the defaults.
		if (messageThreadCount>0) {
		    IM_MESSAGE_THREAD_COUNT=messageThreadCount;
		}
		if (eventThreadCount>0) {
		    IM_EVENT_THREAD_COUNT=eventThreadCount;
		}
		if (connectionThreadCount>0) {
		    IM_CONNECT_THREAD_COUNT=connectionThreadCount;
		}
		// Assigned whenever the document is not null, unlike the guarded fields above.
		HOST=TagExtractor.extractTagValues(doc, "host");
	    }
	}
    }
}
