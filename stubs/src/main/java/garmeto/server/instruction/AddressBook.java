// Stand-in for the Garmeto server: contacts (requests, groups) and bookmarks.
package garmeto.server.instruction;

import garmeto.arch.core.ServerConstant;
import garmeto.server.Call;
import garmeto.server.Store;

import java.io.File;
import java.sql.Timestamp;
import java.util.Arrays;

import org.w3c.dom.Element;

/**
 * uid/contacts/other holds the contact record (its group), uid/connected/other
 * marks a mutual contact, uid/bookmarks/other a bookmark.
 */
public class AddressBook
{
    private static void answer(Call c, boolean b)
    {
        c.answer("<Boolean>"+b+"</Boolean>");
    }

    private static File contact(String uid, String other)
    {
        return new File(Store.dir(uid, "contacts"), other);
    }

    private static String blank(String s)
    {
        return (s == null) ? "" : s.trim();
    }

    /**
     * A new request (blank reference) puts a request item in the other user's inbox,
     * or connects both at once when the other already keeps the caller as a contact;
     * a reference names the caller's request item from uid, which it accepts.
     */
    public static void addContact(Call c)
    {
        answer(c, add(c.uid(), c.param(0), c.param(1), blank(c.param(2)), null));
    }

    private static synchronized boolean add(String uid, String other, String message, String reference, byte[] record)
    {
        if (uid == null || !Store.exists(other) || uid.equals(other) || Store.isBlocked(other, uid))
            return false;

        File mine = contact(uid, other);

        if (reference.length() > 0)
        {
            File item = request(uid, reference);
            String xml = (item == null) ? null : Store.read(item);

            if (xml == null || !xml.contains("<uid>"+other+"</uid>") || !contact(other, uid).exists())
                return false;

            Store.write(item, xml.replace("<status>Pending</status>", "<status>Accepted</status>"));
            Store.deliver(other, "notice", item(19, uid, uid+" accepted your contact request.", "Unread"));
        }
        else
        if (mine.exists())
            return false;
        else
        if (!Premium.isPremium(uid) && count(uid) >= ServerConstant.MEMBER_CONTACT_LIMIT)
            return false;
        else
        if (!contact(other, uid).exists())
            Store.deliver(other, "request", item(27, uid, blank(message).length() > 0 ? message : uid+" would like to add you as a contact.", "Pending"));

        if (record != null || !mine.exists())
            Store.write(mine, (record == null) ? new byte[0] : record);

        if (contact(other, uid).exists())
        {
            Store.write(Store.file(uid, "connected", other), "");
            Store.write(Store.file(other, "connected", uid), "");
        }

        return true;
    }

    /**
     * @return uid's inbox file of that request item, or null for another name
     */
    private static File request(String uid, String reference)
    {
        if (!reference.matches("request[A-Za-z0-9_.-]*\\.xml"))
            return null;

        return new File(Store.dir(uid, "inbox"), reference);
    }

    private static int count(String uid)
    {
        String[] names = Store.dir(uid, "contacts").list();

        return (names == null) ? 0 : names.length;
    }

    private static String item(int type, String uid, String message, String status)
    {
        return "<Root><type>"+type+"</type><uid>"+uid+"</uid><message>"+Store.escape(message)
            +"</message><status>"+status+"</status></Root>";
    }

    /**
     * Stores the attached contact record (its group); a contact not yet in the
     * book is added as addContact does, with the hint's description as message.
     */
    public static void upload(Call c)
    {
        String uid = c.uid();
        boolean done = false;

        for (Element hint : c.hints())
        {
            String name = text(hint, "name"), size = text(hint, "size");

            if (name == null || size == null)
                continue;

            byte[] b = c.attachment(Long.parseLong(size.trim()));

            if (uid == null || !Store.exists(name))
                continue;

            synchronized (AddressBook.class)
            {
                if (contact(uid, name).exists())
                {
                    Store.write(contact(uid, name), b);
                    done = true;
                }
                else
                    done = add(uid, name, text(hint, "description"), "", b);
            }
        }

        answer(c, done);
    }

    private static String text(Element e, String tag)
    {
        return (e.getElementsByTagName(tag).getLength() > 0) ? e.getElementsByTagName(tag).item(0).getTextContent() : null;
    }

    public static synchronized void removeContact(Call c)
    {
        String uid = c.uid(), other = c.param(0);

        if (uid == null || !Store.exists(other))
        {
            answer(c, false);
            return;
        }

        contact(uid, other).delete();
        new File(Store.dir(uid, "connected"), other).delete();
        new File(Store.dir(other, "connected"), uid).delete();
        new File(Store.dir(uid, "messages"), other).delete();
        new File(Store.dir(other, "messages"), uid).delete();
        answer(c, true);
    }

    /**
     * Declines the caller's request item from uid: the item is marked Declined, uid
     * gets a notice and loses its pending entry.
     */
    public static synchronized void declineResponse(Call c)
    {
        String uid = c.uid(), other = c.param(0), reference = blank(c.param(1));
        File item = (uid == null) ? null : request(uid, reference);
        String xml = (item == null) ? null : Store.read(item);

        if (xml == null || !Store.exists(other) || !xml.contains("<uid>"+other+"</uid>") || contact(uid, other).exists())
        {
            answer(c, false);
            return;
        }

        Store.write(item, xml.replace("<status>Pending</status>", "<status>Declined</status>"));

        if (contact(other, uid).delete())
            Store.deliver(other, "notice", item(19, uid, uid+" declined your contact request.", "Unread"));

        answer(c, true);
    }

    public static synchronized void addBookmark(Call c)
    {
        String uid = c.uid(), other = c.param(0);

        if (uid == null || !Store.exists(other) || uid.equals(other))
        {
            answer(c, false);
            return;
        }

        Store.write(Store.file(uid, "bookmarks", other), "");
        answer(c, true);

        if (new File(Store.dir(other, "bookmarks"), uid).exists() && !Store.isBlocked(other, uid))
            c.answer("<matched>"+other+"</matched>");
    }

    public static void removeBookmark(Call c)
    {
        String uid = c.uid(), other = c.param(0);

        answer(c, uid != null && Store.exists(other) && new File(Store.dir(uid, "bookmarks"), other).delete());
    }

    public static void hasValidInformation(Call c)
    {
        answer(c, c.uid() != null && count(c.uid()) > 0);
    }

    public static void hasValidBookmark(Call c)
    {
        String[] names = (c.uid() == null) ? null : Store.dir(c.uid(), "bookmarks").list();

        answer(c, names != null && names.length > 0);
    }

    /**
     * Answers the caller's contact records, one file per contact.
     */
    public static void synchronize(Call c)
    {
        if (c.uid() == null)
        {
            c.answer(Call.EXPIRED);
            return;
        }

        Store.sendFiles(c, sorted(Store.dir(c.uid(), "contacts")));
    }

    public static void downloadBookmarks(Call c)
    {
        if (c.uid() == null)
        {
            c.answer(Call.EXPIRED);
            return;
        }

        Store.sendFiles(c, sorted(Store.dir(c.uid(), "bookmarks")));
    }

    private static File[] sorted(File dir)
    {
        File[] files = dir.listFiles();

        if (files == null)
            return new File[0];

        Arrays.sort(files);

        return files;
    }

    /**
     * Answers uid's mutual contacts as empty files inside one MetaFileList, none
     * or more (the client takes an answer without "<MetaFile" as an error),
     * unless uid keeps them private.
     */
    public static void download(Call c)
    {
        String uid = c.param(0);

        if (!Store.exists(uid))
        {
            c.answer("<information>This user does not exist.</information>");
            return;
        }

        if (Store.isLocked(uid, "contact", c.uid()))
        {
            c.answer("<blocked>This contact list is private.</blocked>");
            return;
        }

        c.answer("<MetaFileList>");

        for (File f : sorted(Store.dir(uid, "connected")))
            c.answer("<MetaFile><name>"+Store.escape(f.getName())+"</name><timestamp>"+new Timestamp(f.lastModified())
                +"</timestamp><description>None</description><size>0</size></MetaFile>");

        c.answer("</MetaFileList>");
    }
}
