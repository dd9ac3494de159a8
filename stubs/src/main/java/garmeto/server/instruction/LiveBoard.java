// Stand-in for the Garmeto server: the community live board (topics, replies) and the news.
package garmeto.server.instruction;

import garmeto.arch.core.ServerConstant;
import garmeto.server.Call;
import garmeto.server.Store;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Properties;

/**
 * Each topic is SERVER_DB_DIR/board/<reference>.properties (uid, title, category,
 * message, private, alert, date, created, replies, reply.<i>.rid/who/text/time).
 * The news is SERVER_DB_DIR/news.xml (<News><date>…</date><news>HTML text, escaped</news></News>),
 * a default one when it is missing.
 */
public class LiveBoard
{
    private static final int PAGE = 10;

    private static final String DEFAULT_NEWS = "<date>Welcome</date><news>Welcome to the Garmeto community. "
        +"Share a topic on the live board and meet new people.</news>";

    private static File board()
    {
        File dir = new File(ServerConstant.SERVER_DB_DIR, "board");
        dir.mkdirs();

        return dir;
    }

    private static File topic(String reference)
    {
        return (reference == null || !Gallery.isPlain(reference)) ? null : new File(board(), reference+".properties");
    }

    /**
     * @return the topics, newest first (reference -> fields)
     */
    private static List<Properties> topics()
    {
        List<Properties> list = new ArrayList<Properties>();
        String[] names = board().list();

        if (names != null)
        {
            for (String name : names)
            {
                Properties p = Store.properties(new File(board(), name));
                p.setProperty("file", name.substring(0, name.length()-".properties".length()));
                list.add(p);
            }
        }

        Collections.sort(list, (a, b) -> Long.compare(Long.parseLong(b.getProperty("created", "0")),
            Long.parseLong(a.getProperty("created", "0"))));

        return list;
    }

    /**
     * @return {topics uid owns, replies those topics got}
     */
    static int[] activity(String uid)
    {
        int[] count = new int[2];

        for (Properties p : topics())
        {
            if (uid.equals(p.getProperty("uid")))
            {
                count[0]++;
                count[1] += Integer.parseInt(p.getProperty("replies", "0"));
            }
        }

        return count;
    }

    private static String tag(String name, String value)
    {
        return "<"+name+">"+Store.escape(value)+"</"+name+">";
    }

    /**
     * @return true if viewer may read the topic: public, or viewer is the owner or
     * a mutual contact of the owner, and not blocked by the owner
     */
    private static boolean mayRead(Properties p, String viewer)
    {
        String owner = p.getProperty("uid");

        if (Store.isBlocked(owner, viewer))
            return false;

        return !"true".equals(p.getProperty("private")) || owner.equals(viewer) || Store.isConnected(owner, viewer);
    }

    /**
     * Creates a topic of the caller; with alert, a notice goes to each mutual contact.
     */
    public static void submitTopic(Call c)
    {
        String uid = c.uid(), title = c.param("title");

        if (uid == null || title == null || title.trim().length() == 0)
        {
            c.answer("<Boolean>false</Boolean><error>The topic needs a title, and you must be signed in.</error>");
            return;
        }

        long now = System.currentTimeMillis();
        Properties p = new Properties();
        p.setProperty("uid", uid);
        p.setProperty("title", title);
        p.setProperty("category", ""+c.param("category"));
        p.setProperty("message", ""+c.param("message"));
        p.setProperty("private", ""+"true".equals(c.param("private")));
        p.setProperty("alert", ""+"true".equals(c.param("alert")));
        p.setProperty("date", new SimpleDateFormat("yyyy-MM-dd").format(new Date(now))); // MyCommunity reads yyyy-MM-dd
        p.setProperty("replies", "0");

        synchronized (LiveBoard.class)
        {
            // the reference is the topic's time: BrowseLiveBoardPanel shows it as one
            while (topic(""+now).exists())
                now++;

            p.setProperty("created", ""+now);
            Store.write(topic(""+now), p);
        }

        if ("true".equals(p.getProperty("alert")))
        {
            String[] contacts = Store.file(uid, "connected").list();

            for (int i=0;contacts != null && i<contacts.length;i++)
                Store.deliver(contacts[i], "notice", "<Notice><type>19</type>"+tag("uid", uid)
                    +tag("message", "<html>"+MatchMaker.displayName(uid)+" posted a new topic on the live board: <b>"
                        +title+"</b></html>")+"<status>Unread</status></Notice>");
        }

        c.answer("<Boolean>true</Boolean>");
    }

    /**
     * Answers a page of topics (newest first) from offset start, of one category
     * when filter is given, with the offset of the next page (index) and the total.
     */
    public static void getTopics(Call c)
    {
        String filter = c.param("filter");
        int start = 0;

        try
        {
            start = Math.max(0, Integer.parseInt(c.param("start").trim()));
        }
        catch (Exception e)
        {}

        List<Properties> list = new ArrayList<Properties>();

        for (Properties p : topics())
            if (filter == null || filter.trim().length() == 0 || filter.trim().equals(p.getProperty("category")))
                list.add(p);

        int end = Math.min(list.size(), start+PAGE);

        for (int i=start;i<end;i++)
        {
            Properties p = list.get(i);
            c.answer("<MetaLiveBoard>"+tag("uid", p.getProperty("uid"))+tag("title", p.getProperty("title"))
                +tag("category", p.getProperty("category"))+tag("private", p.getProperty("private"))
                +tag("name", MatchMaker.displayName(p.getProperty("uid")))+tag("date", p.getProperty("date"))
                +tag("file", p.getProperty("file"))+tag("reply", p.getProperty("replies"))+"</MetaLiveBoard>");
        }

        if (start >= end)
            c.answer("<information>No topic was found.</information>");

        c.answer("<index>"+end+"</index><total>"+list.size()+"</total>");
    }

    /**
     * Answers reference and title of each topic of the board owner uid.
     */
    public static void getTopicSummary(Call c)
    {
        String owner = c.param("uid");
        StringBuilder summary = new StringBuilder();

        for (Properties p : topics())
            if (p.getProperty("uid").equals(owner))
                summary.append("<topic>"+tag("file", p.getProperty("file"))+tag("title", p.getProperty("title"))+"</topic>");

        if (summary.length() == 0)
            c.answer("<information>This board has no topic.</information>");
        else
            c.answer("<Summary>"+summary+"</Summary>");
    }

    /**
     * Answers one topic of the board owner uid with its replies, or
     * <blocked>true</blocked> when it is private and the caller is no contact.
     */
    public static void getTopic(Call c)
    {
        String owner = c.param("uid");
        File f = topic(c.param("reference"));
        Properties p = (f == null) ? null : Store.properties(f);

        if (p == null || !f.isFile() || !p.getProperty("uid").equals(owner))
        {
            c.answer("<error>This topic no longer exists.</error>");
            return;
        }

        int total = activity(owner)[0];

        if (!mayRead(p, c.uid()))
        {
            c.answer("<blocked>true</blocked><total>"+total+"</total>");
            return;
        }

        int replies = Integer.parseInt(p.getProperty("replies", "0"));
        StringBuilder sb = new StringBuilder("<MetaLiveBoard>");
        sb.append(tag("uid", owner)+tag("title", p.getProperty("title"))+tag("category", p.getProperty("category"))
            +tag("private", p.getProperty("private"))+tag("name", MatchMaker.displayName(owner))+tag("date", p.getProperty("date"))
            +tag("message", p.getProperty("message"))+tag("alert", p.getProperty("alert"))+tag("reply", ""+replies));

        for (int i=0;i<replies;i++)
            sb.append("<Response>"+tag("rid", p.getProperty("reply."+i+".rid"))+tag("who", p.getProperty("reply."+i+".who"))
                +tag("text", p.getProperty("reply."+i+".text"))+tag("time", p.getProperty("reply."+i+".time"))+"</Response>");

        c.answer(sb+"</MetaLiveBoard><total>"+total+"</total>");
    }

    /**
     * Adds the caller's reply (to who) to a topic it may read.
     */
    public static void addReply(Call c)
    {
        String uid = c.uid(), message = c.param("message");

        synchronized (LiveBoard.class)
        {
            File f = topic(c.param("reference"));
            Properties p = (f == null) ? null : Store.properties(f);

            if (uid == null || p == null || !f.isFile() || !mayRead(p, uid) || message == null || message.length() == 0)
            {
                c.answer("<Boolean>false</Boolean><error>Your reply could not be added to this topic.</error>");
                return;
            }

            int i = Integer.parseInt(p.getProperty("replies", "0"));
            p.setProperty("reply."+i+".rid", uid);
            p.setProperty("reply."+i+".who", ""+c.param("who"));
            p.setProperty("reply."+i+".text", message);
            p.setProperty("reply."+i+".time", ""+System.currentTimeMillis()); // read as epoch milliseconds
            p.setProperty("replies", ""+(i+1));
            Store.write(f, p);
        }

        c.answer("<Boolean>true</Boolean>");
    }

    /**
     * Deletes a topic of the caller.
     */
    public static void remove(Call c)
    {
        File f = topic(c.param("reference"));

        synchronized (LiveBoard.class)
        {
            if (f == null || c.uid() == null || !c.uid().equals(Store.properties(f).getProperty("uid")) || !f.delete())
            {
                c.answer("<Boolean>false</Boolean><error>Only the owner can delete a topic.</error>");
                return;
            }
        }

        c.answer("<Boolean>true</Boolean>");
    }

    public static void getNews(Call c)
    {
        String news = Store.read(new File(ServerConstant.SERVER_DB_DIR, "news.xml"));

        c.answer((news != null && news.indexOf("<news") >= 0) ? news.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "") : DEFAULT_NEWS);
    }
}
