// Stand-in for the Garmeto server: each user's picture gallery, display picture and votes.
package garmeto.server.instruction;

import garmeto.server.Call;
import garmeto.server.Store;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Pictures are kept in <uid>/gallery/, their client timestamp and caption in
 * <uid>/gallery.properties, and one marker file per voter in <uid>/votes/<picture>/.
 */
public class Gallery
{
    private static File info(String uid)
    {
        return Store.file(uid, "gallery.properties");
    }

    /**
     * @return the names of uid's pictures, sorted
     */
    static String[] pictures(String uid)
    {
        String[] names = Store.file(uid, "gallery").list();

        if (names == null)
            return new String[0];

        Arrays.sort(names);

        return names;
    }

    /**
     * @return the text of the first element named tag inside e, or null
     */
    static String text(Element e, String tag)
    {
        return (e.getElementsByTagName(tag).getLength() > 0) ? e.getElementsByTagName(tag).item(0).getTextContent().trim() : null;
    }

    /**
     * @return true for a plain file name (no folder, no ':', not hidden)
     */
    static boolean isPlain(String name)
    {
        return name != null && name.length() > 0 && !name.startsWith(".") && name.indexOf('/') < 0
            && name.indexOf('\\') < 0 && name.indexOf(':') < 0;
    }

    /**
     * @return an error answer when owner is unknown or its gallery is closed to viewer, else null
     */
    private static String refusal(String owner, String viewer)
    {
        if (!Store.exists(owner))
            return "<error>This user does not exist.</error>";

        if (Store.isLocked(owner, "gallery", viewer))
            return "<blocked>This gallery is private.</blocked>";

        return null;
    }

    /**
     * Answers <synchronize/> when the hints name the stored pictures (name,
     * timestamp, size), else the owner and every picture with its bytes.
     */
    public static void synchronize(Call c)
    {
        String viewer = c.uid();
        String owner = (c.param("uid") != null) ? c.param("uid").trim() : viewer;

        if (viewer == null)
        {
            c.answer(Call.EXPIRED);
            return;
        }

        String refused = refusal(owner, viewer);

        if (refused != null)
        {
            c.answer(refused);
            return;
        }

        Set<String> hinted = new HashSet<String>();

        for (Element hint : c.hints())
            hinted.add(text(hint, "name")+"|"+text(hint, "timestamp")+"|"+text(hint, "size"));

        Properties p = Store.properties(info(owner));
        String[] names = pictures(owner);
        Set<String> stored = new HashSet<String>();

        for (String name : names)
            stored.add(name+"|"+p.getProperty(name+".timestamp")+"|"+Store.file(owner, "gallery", name).length());

        if (stored.equals(hinted))
        {
            c.answer("<synchronize/>");
            return;
        }

        c.answer("<uid>"+Store.escape(owner)+"</uid>");

        if (names.length == 0)
            c.answer("<information>Download: The gallery is empty.</information>");

        for (String name : names)
        {
            byte[] b = Store.bytes(Store.file(owner, "gallery", name));
            c.answer("<MetaFile><name>"+Store.escape(name)+"</name><timestamp>"+Store.escape(p.getProperty(name+".timestamp"))
                +"</timestamp><description>"+Store.escape(p.getProperty(name+".caption", "None"))+"</description><size>"
                +b.length+"</size></MetaFile>");
            c.attach(b);
        }
    }

    /**
     * Stores the pictures of the addHint builders (with their timestamp and
     * caption) and deletes those of the remove builders.
     */
    public static void upload(Call c)
    {
        String uid = c.uid();

        if (uid == null)
        {
            c.answer(Call.EXPIRED);
            return;
        }

        long size = 0;

        for (Element hint : c.hints())
            if ("addHint".equals(hint.getNodeName()) && text(hint, "size") != null)
                size += Long.parseLong(text(hint, "size"));

        if (Premium.used(Store.dir(uid))+size > Premium.limit(uid))
        {
            c.answer("<information>Error: You have exceeded your storage limit.</information>");
            return;
        }

        Properties p = Store.properties(info(uid));
        int stored = 0, removed = 0;

        for (Element hint : c.hints())
        {
            String name = text(hint, "name");

            if ("addHint".equals(hint.getNodeName()) && name != null && text(hint, "size") != null)
            {
                byte[] b = c.attachment(Long.parseLong(text(hint, "size")));

                if (!isPlain(name))
                    continue;

                Store.write(Store.file(uid, "gallery", name), b);
                p.setProperty(name+".timestamp", ""+text(hint, "timestamp"));
                p.setProperty(name+".caption", ""+text(hint, "description"));
                stored++;
            }
            else
            if ("remove".equals(hint.getNodeName()) && isPlain(text(hint, "file")))
            {
                name = text(hint, "file");

                if (Store.file(uid, "gallery", name).delete())
                    removed++;

                p.remove(name+".timestamp");
                p.remove(name+".caption");

                for (File vote : Store.dir(uid, "votes", name).listFiles())
                    vote.delete();

                Store.dir(uid, "votes", name).delete();
            }
        }

        Store.write(info(uid), p);

        if (stored+removed > 0)
            Store.touch(uid, "gallery");

        c.answer("<information>Upload: "+stored+" picture(s) stored, "+removed+" removed.</information>");
    }

    public static void hasValidInformation(Call c)
    {
        c.answer("<Boolean>"+(c.uid() != null && pictures(c.uid()).length > 0)+"</Boolean>");
    }

    /**
     * Answers the name and caption of each picture of uid.
     */
    public static void listPictures(Call c)
    {
        String owner = c.param("uid");
        String refused = refusal(owner, c.uid());

        if (refused != null)
        {
            c.answer(refused);
            return;
        }

        Properties p = Store.properties(info(owner));

        for (String name : pictures(owner))
            c.answer("<picture><name>"+Store.escape(name)+"</name><description>"
                +Store.escape(p.getProperty(name+".caption", "None"))+"</description></picture>");
    }

    /**
     * @return the file name of uid's display picture (state/mygallery.xml) when it
     * is in the gallery, else "Unknown"
     */
    static String displayPicture(String uid)
    {
        String name = TagExtractor.extractTagValue(DOMTag.parse(Store.file(uid, "state", "mygallery.xml")), "picture");

        return (isPlain(name) && Store.file(uid, "gallery", name).isFile()) ? name : "Unknown";
    }

    public static void getDefaultPicture(Call c)
    {
        String owner = c.param("uid");
        String name = (Store.exists(owner) && !Store.isBlocked(owner, c.uid())) ? displayPicture(owner) : "Unknown";

        c.answer("<picture>"+Store.escape(name)+"</picture>");
    }

    /**
     * Sends one picture; the display picture goes to everyone not blocked, the
     * others as the gallery lock allows.
     */
    public static void downloadPicture(Call c)
    {
        String owner = c.param("uid"), name = c.param("file");
        String refused = refusal(owner, c.uid());

        if (refused != null && !(Store.exists(owner) && !Store.isBlocked(owner, c.uid()) && displayPicture(owner).equals(name)))
            c.answer(refused);
        else
        if (!isPlain(name) || !Store.file(owner, "gallery", name).isFile())
            c.answer("<information>This picture is no longer in the gallery.</information>");
        else
            Store.sendFiles(c, Store.file(owner, "gallery", name));
    }

    /**
     * Counts the caller's vote for a picture, once per voter and picture.
     */
    public static void setVote(Call c)
    {
        String voter = c.uid(), owner = c.param("uid"), name = c.param("file");
        String refused = refusal(owner, voter);

        if (voter == null)
            c.answer(Call.EXPIRED);
        else
        if (refused != null)
            c.answer(refused);
        else
        if (!isPlain(name) || !Store.file(owner, "gallery", name).isFile())
            c.answer("<Boolean>false</Boolean><error>This picture is no longer in the gallery.</error>");
        else
        if (!createMarker(Store.file(owner, "votes", name, voter)))
            c.answer("<Boolean>false</Boolean><warning>You have already voted for this picture.</warning>");
        else
            c.answer("<Boolean>true</Boolean>");
    }

    private static boolean createMarker(File f)
    {
        try
        {
            return f.createNewFile();
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public static void getVotes(Call c)
    {
        String owner = c.param("uid"), name = c.param("file");
        String refused = refusal(owner, c.uid());

        if (refused != null)
        {
            c.answer(refused);
            return;
        }

        String[] votes = isPlain(name) ? Store.file(owner, "votes", name).list() : null;
        c.answer("<votes>"+((votes == null) ? 0 : votes.length)+"</votes>");
    }

    /**
     * @return the votes given to all of uid's pictures
     */
    static int votes(String uid)
    {
        int count = 0;

        for (String name : pictures(uid))
        {
            String[] votes = Store.file(uid, "votes", name).list();
            count += (votes == null) ? 0 : votes.length;
        }

        return count;
    }
}
