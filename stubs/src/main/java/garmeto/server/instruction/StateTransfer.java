// Stand-in for the Garmeto server: each user's own state files (profile, prospect, picture, shout).
package garmeto.server.instruction;

import garmeto.server.Call;
import garmeto.server.Store;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.io.File;

import org.w3c.dom.Element;

public class StateTransfer
{
    static final String[] FILES = {"myprofile.xml", "mygallery.xml", "myalert.xml", "shout.xml"};

    /**
     * Stores the attached files named by the addHint builders under the caller's state/.
     */
    public static void upload(Call c)
    {
        String uid = c.uid();
        boolean answer = true;
        int count = 0;

        for (Element hint : c.hints())
        {
            if ("setUploadReturn".equals(hint.getNodeName()))
            {
                answer = !"false".equals(hint.getTextContent().trim());
                continue;
            }

            String name = text(hint, "name"), size = text(hint, "size");

            if (name == null || size == null)
                continue;

            byte[] b = c.attachment(Long.parseLong(size.trim()));

            // without a session (it then answers <expired>) or with an odd name nothing is kept
            if (uid != null && name.matches("[A-Za-z0-9_.-]+") && !name.startsWith("."))
            {
                Store.write(Store.file(uid, "state", name), b);
                count++;
            }
        }

        if (count > 0)
            Store.touch(uid, "profile");

        if (answer && uid != null)
            c.answer("<information>Upload: "+count+" file(s) stored.</information>");
    }

    private static String text(Element e, String tag)
    {
        return (e.getElementsByTagName(tag).getLength() > 0) ? e.getElementsByTagName(tag).item(0).getTextContent() : null;
    }

    public static void hasValidInformation(Call c)
    {
        String uid = c.uid();
        boolean valid = false;

        if (uid != null)
            for (String name : FILES)
                valid = valid || Store.file(uid, "state", name).isFile();

        c.answer("<Boolean>"+valid+"</Boolean>");
    }

    public static void synchronize(Call c)
    {
        String uid = c.uid();

        if (uid == null)
        {
            c.answer(Call.EXPIRED);
            return;
        }

        File[] files = new File[FILES.length];

        for (int i=0;i<FILES.length;i++)
            files[i] = Store.file(uid, "state", FILES[i]);

        Store.sendFiles(c, files);
    }

    public static void downloadProfile(Call c)
    {
        String uid = c.param(0);

        if (!Store.exists(uid))
            c.answer("<information>This user does not exist.</information>");
        else
        if (Store.isLocked(uid, "profile", c.uid()))
            c.answer("<blocked>This profile is private.</blocked>");
        else
        if (!Store.file(uid, "state", "myprofile.xml").isFile())
            c.answer("<information>This user has no profile yet.</information>");
        else
            Store.sendFiles(c, Store.file(uid, "state", "myprofile.xml"));
    }

    public static void downloadShoutMessage(Call c)
    {
        String uid = c.param(0);

        if (Store.exists(uid) && !Store.isBlocked(uid, c.uid()))
            Store.sendFiles(c, Store.file(uid, "state", "shout.xml"));
    }

    public static void getDisplayName(Call c)
    {
        String uid = c.param(0);
        String name = "Unknown";

        if (Store.exists(uid))
        {
            File profile = Store.file(uid, "state", "myprofile.xml");
            name = profile.isFile() ? TagExtractor.extractTagValue(DOMTag.parse(profile), "displayName") : uid;

            if (name.trim().length() == 0 || "Unknown".equals(name))
                name = uid;
        }

        c.answer("<displayName>"+Store.escape(name)+"</displayName>");
    }
}
