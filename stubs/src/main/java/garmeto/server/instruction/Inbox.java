// Stand-in for the Garmeto server: the inbox (messages, flowers, files, referrals, testimonials).
package garmeto.server.instruction;

import garmeto.arch.core.ServerConstant;
import garmeto.server.Call;
import garmeto.server.Store;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * uid/inbox/<kind><millis>.xml holds one item (written with Store.deliver),
 * uid/sandbox/<name> the bytes of a file someone sent.
 */
public class Inbox
{
    /**
     * @return an item as the client reads it: type, other party, message, status and extras
     */
    static String item(int type, String uid, String message, String status, String extras)
    {
        return "<Root><type>"+type+"</type><uid>"+uid+"</uid><message>"+Store.escape(message)
            +"</message><status>"+status+"</status>"+extras+"</Root>";
    }

    /**
     * @return the text of the first element tag in xml, or null
     */
    static String value(String xml, String tag)
    {
        return TagExtractor.extractTagValueWithDefault(DOMTag.parse(xml, false), tag, null);
    }

    /**
     * Rewrites the status of the item kept in f.
     */
    static void setStatus(File f, String status)
    {
        String xml = Store.read(f);

        if (xml != null)
            Store.write(f, xml.replaceFirst("<status>[^<]*</status>", "<status>"+status+"</status>"));
    }

    /**
     * @return the file uid/folder/name when name is a plain file name, else null
     */
    static File entry(String uid, String folder, String name)
    {
        if (uid == null || name == null || name.length() == 0 || name.startsWith(".")
            || !name.equals(new File(name).getName()))
            return null;

        return Store.file(uid, folder, name);
    }

    /**
     * @return name -> description of the MetaFile hints of the call
     */
    static Map<String, String> hints(Call c)
    {
        Map<String, String> map = new HashMap<String, String>();

        for (Element h : c.hints())
        {
            NodeList names = h.getElementsByTagName("name");
            NodeList descriptions = h.getElementsByTagName("description");

            if (names.getLength() > 0)
                map.put(names.item(0).getTextContent(),
                    (descriptions.getLength() > 0) ? descriptions.item(0).getTextContent() : "");
        }

        return map;
    }

    /**
     * @return the sorted files of uid/folder
     */
    static File[] files(String uid, String folder)
    {
        File[] files = Store.dir(uid, folder).listFiles();

        if (files == null)
            return new File[0];

        Arrays.sort(files);

        return files;
    }

    /**
     * @return null when the caller may send to the recipient, else the answer refusing it
     */
    static String refusal(String uid, String to)
    {
        if (uid == null)
            return Call.EXPIRED;

        if (to == null || !Store.exists(to))
            return "<error>The user does not exist.</error>";

        if (to.equals(uid))
            return "<error>You cannot send items to yourself.</error>";

        if (Store.isLocked(to, "inbox", uid))
            return "<blocked>Blocked by the recipient.</blocked>";

        return null;
    }

    private static void send(Call c, String kind, int type, String message, String status, String extras)
    {
        String uid = c.uid();
        String to = c.param("uid");
        String refused = refusal(uid, to);

        if (refused != null)
        {
            c.answer(refused);
            return;
        }

        Store.deliver(to, kind, item(type, uid, message, status, extras));
        c.answer("<Boolean>true</Boolean>");
    }

    private static String text(Call c, String tag)
    {
        String s = c.param(tag);

        return (s == null) ? "" : s;
    }

    private static void bool(Call c, boolean b)
    {
        c.answer("<Boolean>"+b+"</Boolean>");
    }

    public static void synchronize(Call c)
    {
        String uid = c.uid();

        if (uid == null)
        {
            c.answer(Call.EXPIRED);
            return;
        }

        Store.sendFiles(c, files(uid, "inbox"));
    }

    public static void download(Call c)
    {
        String uid = c.uid();

        if (uid == null)
        {
            c.answer(Call.EXPIRED);
            return;
        }

        Map<String, String> known = hints(c);
        int count = 0;

        for (File f : files(uid, "inbox"))
        {
            if (!known.containsKey(f.getName()))
            {
                Store.sendFiles(c, f);
                count++;
            }
        }

        c.answer("<information>"+((count == 0) ? "No new item found." : count+" new item(s) found.")+"</information>");
    }

    public static void remove(Call c)
    {
        File f = entry(c.uid(), "inbox", c.param("item"));

        if (f == null || !f.isFile())
        {
            bool(c, false);
            return;
        }

        String name = f.getName().startsWith("file") ? value(Store.read(f), "name") : null;
        boolean removed = f.delete();

        // the sent bytes go with the last item naming them
        if (removed && name != null)
        {
            boolean named = false;

            for (File other : files(c.uid(), "inbox"))
                named |= other.getName().startsWith("file") && name.equals(value(Store.read(other), "name"));

            File bytes = entry(c.uid(), "sandbox", name);

            if (!named && bytes != null)
                bytes.delete();
        }

        bool(c, removed);
    }

    public static void responseNotice(Call c)
    {
        File f = entry(c.uid(), "inbox", c.param("reference"));

        if (f == null || !f.isFile())
        {
            bool(c, false);
            return;
        }

        setStatus(f, f.getName().startsWith("file") ? "Downloaded" : "Read");
        bool(c, true);
    }

    /**
     * Accepts or declines a flower, and tells its sender.
     */
    public static void response(Call c)
    {
        String uid = c.uid();
        File f = entry(uid, "inbox", c.param("reference"));
        String xml = (f == null) ? null : Store.read(f);

        if (xml == null || !f.getName().startsWith("gift") || !"Pending".equals(value(xml, "status")))
        {
            bool(c, false);
            return;
        }

        boolean accepted = "true".equals(c.param("Boolean"));
        String sender = value(xml, "uid");
        String flower = value(xml, "flower");

        setStatus(f, accepted ? "Accepted" : "Declined");

        if (Store.exists(sender))
            Store.deliver(sender, "notice", item(19, uid, uid+(accepted ? " accepted" : " declined")
                +" your flower ("+flower+").", "Unread", ""));

        bool(c, true);
    }

    public static void message(Call c)
    {
        send(c, "message", 23, text(c, "message"), "Unread", "");
    }

    public static void referral(Call c)
    {
        String id = c.param("id");

        if (id == null || !Store.exists(id))
        {
            c.answer("<error>The referred user does not exist.</error>");
            return;
        }

        send(c, "referral", 33, text(c, "message"), "Unread", "<referral>"+id+"</referral>");
    }

    public static void testimonial(Call c)
    {
        send(c, "testimonial", 31, text(c, "message"), "Pending",
            "<gender>"+Store.escape(text(c, "gender"))+"</gender><date>"+Store.escape(text(c, "date"))+"</date>");
    }

    /**
     * A flower: message is the sender's text, gift the flower's name.
     */
    public static void gift(Call c)
    {
        String flower = c.param("gift");

        if (flower == null || flower.trim().length() == 0)
        {
            c.answer("<error>No flower chosen.</error>");
            return;
        }

        send(c, "gift", 13, text(c, "message"), "Pending", "<flower>"+Store.escape(flower)+"</flower>");
    }

    /**
     * Keeps the attached file in the recipient's sandbox and gives them a file item.
     */
    public static void upload(Call c)
    {
        String uid = c.uid();
        String to = c.param("uid");
        String refused = refusal(uid, to);

        if (refused != null)
        {
            c.answer(refused);
            return;
        }

        boolean sent = false;

        for (Element h : c.hints())
        {
            NodeList names = h.getElementsByTagName("name");
            NodeList sizes = h.getElementsByTagName("size");

            if (names.getLength() == 0 || sizes.getLength() == 0)
                continue;

            String name = names.item(0).getTextContent();
            long size = Long.parseLong(sizes.item(0).getTextContent().trim());
            byte[] b = c.attachment(size);
            File f = entry(to, "sandbox", name);

            if (f == null || b.length != size)
            {
                c.answer("<error>Invalid file "+Store.escape(name)+".</error>");
                return;
            }

            if (Premium.used(new File(ServerConstant.USER_DB_DIR, to))+size > Premium.limit(to))
            {
                c.answer("<error>The recipient has no storage left for "+Store.escape(name)+".</error>");
                return;
            }

            Store.write(f, b);
            Store.deliver(to, "file", item(17, uid, "<html><b>"+uid+"</b> sent you the file <b>"+name+"</b> ("
                +size+" bytes).</html>", "Download", "<name>"+Store.escape(name)+"</name><size>"+size+"</size>"));
            c.answer("<information>Upload: "+Store.escape(name)+" was sent.</information>");
            sent = true;
        }

        if (!sent)
            c.answer("<error>No file was sent.</error>");
    }
}
