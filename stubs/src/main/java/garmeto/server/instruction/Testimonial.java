// Stand-in for the Garmeto server: testimonials.
package garmeto.server.instruction;

import garmeto.server.Call;
import garmeto.server.Store;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * uid/testimonial/<author>.xml is a testimonial uid accepted from author (sent
 * first as an inbox item of kind testimonial).
 */
public class Testimonial
{
    private static void bool(Call c, boolean b)
    {
        c.answer("<Boolean>"+b+"</Boolean>");
    }

    /**
     * @return the caller's pending testimonial item from author, or null
     */
    private static File pending(String uid, String author, String reference)
    {
        File f = Inbox.entry(uid, "inbox", reference);
        String xml = (f == null) ? null : Store.read(f);

        if (xml == null || !f.getName().startsWith("testimonial") || !"Pending".equals(Inbox.value(xml, "status"))
            || author == null || !author.equals(Inbox.value(xml, "uid")))
            return null;

        return f;
    }

    /**
     * Accepts a testimonial: keeps the attached file as the hint's name (author.xml);
     * the hint's description is the inbox item it answers.
     */
    public static void upload(Call c)
    {
        String uid = c.uid();

        if (uid == null)
        {
            c.answer(Call.EXPIRED);
            return;
        }

        for (Element h : c.hints())
        {
            NodeList names = h.getElementsByTagName("name");
            NodeList sizes = h.getElementsByTagName("size");
            NodeList descriptions = h.getElementsByTagName("description");

            if (names.getLength() == 0 || sizes.getLength() == 0 || descriptions.getLength() == 0)
                continue;

            String name = names.item(0).getTextContent();
            byte[] b = c.attachment(Long.parseLong(sizes.item(0).getTextContent().trim()));
            String author = name.endsWith(".xml") ? name.substring(0, name.length()-4) : null;
            File item = pending(uid, author, descriptions.item(0).getTextContent());
            File f = Inbox.entry(uid, "testimonial", name);

            if (item == null || f == null)
            {
                c.answer("<error>No such testimonial to accept.</error>");
                return;
            }

            Store.write(f, b);
            Inbox.setStatus(item, "Accepted");
            Store.touch(uid, "testimonial");

            if (Store.exists(author))
                Store.deliver(author, "notice", Inbox.item(19, uid, uid+" accepted your testimonial.", "Unread", ""));

            c.answer("<information>Upload: testimonial of "+author+" accepted.</information>");
            return;
        }

        c.answer("<error>No testimonial was sent.</error>");
    }

    public static void declineResponse(Call c)
    {
        String uid = c.uid();
        String author = c.param("uid");
        File item = (uid == null) ? null : pending(uid, author, c.param("reference"));

        if (item == null)
        {
            bool(c, false);
            return;
        }

        Inbox.setStatus(item, "Declined");

        if (Store.exists(author))
            Store.deliver(author, "notice", Inbox.item(19, uid, uid+" declined your testimonial.", "Unread", ""));

        bool(c, true);
    }

    public static void remove(Call c)
    {
        String uid = c.uid();
        File f = Inbox.entry(uid, "testimonial", c.param("file"));
        boolean removed = f != null && f.delete();

        if (removed)
            Store.touch(uid, "testimonial");

        bool(c, removed);
    }

    public static void hasValidInformation(Call c)
    {
        String uid = c.uid();

        bool(c, uid != null && Inbox.files(uid, "testimonial").length > 0);
    }

    public static void synchronize(Call c)
    {
        String uid = c.uid();

        if (uid == null)
        {
            c.answer(Call.EXPIRED);
            return;
        }

        Store.sendFiles(c, Inbox.files(uid, "testimonial"));
    }

    /**
     * Someone's testimonials, unless their Testimonial lock keeps the caller out.
     */
    public static void download(Call c)
    {
        String owner = c.param("uid");

        if (owner == null || !Store.exists(owner))
        {
            c.answer("<error>The user does not exist.</error>");
            return;
        }

        if (Store.isLocked(owner, "testimonial", c.uid()))
        {
            c.answer("<blocked>The testimonials of "+owner+" are private.</blocked>");
            return;
        }

        File[] files = Inbox.files(owner, "testimonial");

        if (files.length == 0)
            c.answer("<total>0</total>");

        Store.sendFiles(c, files);
    }
}
