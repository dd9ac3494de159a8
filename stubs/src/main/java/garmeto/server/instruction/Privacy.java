// Stand-in for the Garmeto server: privacy locks and the block list.
package garmeto.server.instruction;

import garmeto.server.Call;
import garmeto.server.Store;

import java.io.File;
import java.util.Properties;

/**
 * uid/privacy.properties keeps the six locks the member uploaded (true = only mutual contacts may see
 * or send), uid/blocked/other the block list; Store.isLocked and Store.isBlocked
 * apply them.
 */
public class Privacy
{
    private static final String[] LOCKS = {"profile", "gallery", "testimonial", "contact", "shared", "inbox"};

    private static void answer(Call c, boolean b)
    {
        c.answer("<Boolean>"+b+"</Boolean>");
    }

    private static File settings(String uid)
    {
        return Store.file(uid, "privacy.properties");
    }

    private static synchronized void lock(Call c, String lock, boolean locked)
    {
        String uid = c.uid();

        if (uid == null)
        {
            answer(c, false);
            return;
        }

        Properties p = Store.properties(settings(uid));
        p.setProperty(lock, ""+locked);
        Store.write(settings(uid), p);
        answer(c, true);
    }

    public static void setProfileLock(Call c) { lock(c, "profile", true); }

    public static void removeProfileLock(Call c) { lock(c, "profile", false); }

    public static void setGalleryLock(Call c) { lock(c, "gallery", true); }

    public static void removeGalleryLock(Call c) { lock(c, "gallery", false); }

    public static void setTestimonialLock(Call c) { lock(c, "testimonial", true); }

    public static void removeTestimonialLock(Call c) { lock(c, "testimonial", false); }

    public static void setContactsLock(Call c) { lock(c, "contact", true); }

    public static void removeContactsLock(Call c) { lock(c, "contact", false); }

    public static void setSharedFolderLock(Call c) { lock(c, "shared", true); }

    public static void removeSharedFolderLock(Call c) { lock(c, "shared", false); }

    public static void setInboxLock(Call c) { lock(c, "inbox", true); }

    public static void removeInboxLock(Call c) { lock(c, "inbox", false); }

    public static void hasValidInformation(Call c)
    {
        answer(c, c.uid() != null && settings(c.uid()).isFile());
    }

    /**
     * Answers the six locks, true = locked.
     */
    public static void downloadSettings(Call c)
    {
        if (c.uid() == null)
        {
            c.answer(Call.EXPIRED);
            return;
        }

        Properties p = Store.properties(settings(c.uid()));
        StringBuilder sb = new StringBuilder();

        for (String lock : LOCKS)
            sb.append('<').append(lock).append('>').append("true".equals(p.getProperty(lock)))
                .append("</").append(lock).append('>');

        c.answer(sb.toString());
    }

    public static void blockUser(Call c)
    {
        String uid = c.uid(), other = c.param(0);
        boolean done = uid != null && Store.exists(other) && !uid.equals(other);

        if (done)
            Store.write(Store.file(uid, "blocked", other), "");

        answer(c, done);
    }

    public static void unblockUser(Call c)
    {
        String uid = c.uid(), other = c.param(0);
        boolean done = uid != null && Store.exists(other);

        if (done)
            new File(Store.dir(uid, "blocked"), other).delete();

        answer(c, done);
    }
}
