// Stand-in for the Garmeto server: each user's public shared folder.
package garmeto.server.instruction;

import garmeto.server.Call;
import garmeto.server.Store;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * Files are kept in <uid>/shared/, their comment in <uid>/shared.properties
 * (key <name>.comment); Sandbox.downloadShared counts their downloads.
 */
public class SharedFolder
{
    private static File info(String uid)
    {
        return Store.file(uid, "shared.properties");
    }

    /**
     * @return the downloads of all of uid's shared files
     */
    static int downloads(String uid)
    {
        String[] names = Store.file(uid, "shared").list();
        int count = 0;

        for (int i=0;names != null && i<names.length;i++)
            count += Sandbox.downloaded(uid, names[i]);

        return count;
    }

    /**
     * Answers, for each shared file of the owner (sibling uid), its owner, name,
     * download count, comment, size and extension.
     */
    public static void synchronize(Call c)
    {
        String owner = c.param("uid");

        if (!Store.exists(owner))
        {
            c.answer("<error>This user does not exist.</error>");
            return;
        }

        if (Store.isLocked(owner, "shared", c.uid()))
        {
            c.answer("<blocked>Shared files are set as private.</blocked>");
            return;
        }

        Properties p = Store.properties(info(owner));
        String[] names = Store.dir(owner, "shared").list();
        Arrays.sort(names);

        for (String name : names)
        {
            int dot = name.lastIndexOf('.');
            String extension = (dot > 0 && dot < name.length()-1) ? name.substring(dot+1) : "None";

            c.answer("<item><uid>"+Store.escape(owner)+"</uid><name>"+Store.escape(name)+"</name><downloaded>"
                +Sandbox.downloaded(owner, name)+"</downloaded><message>"
                +Store.escape(p.getProperty(name+".comment", "No comments."))+"</message><size>"
                +Store.file(owner, "shared", name).length()+"</size><extension>"+Store.escape(extension)+"</extension></item>");
        }

        if (names.length == 0)
            c.answer("<information>No shared items were found.</information>");
    }

    /**
     * Stores the files of the addHint builders with their comment; a file of the
     * same name is replaced.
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
            if (Gallery.text(hint, "size") != null)
                size += Long.parseLong(Gallery.text(hint, "size"));

        if (Premium.used(Store.dir(uid))+size > Premium.limit(uid))
        {
            c.answer("<error>You have exceeded your storage limit, the file was not shared.</error>");
            return;
        }

        int count = 0;

        synchronized (SharedFolder.class)
        {
            Properties p = Store.properties(info(uid));

            for (Element hint : c.hints())
            {
                String name = Gallery.text(hint, "name");

                if (name == null || Gallery.text(hint, "size") == null)
                    continue;

                byte[] b = c.attachment(Long.parseLong(Gallery.text(hint, "size")));

                if (!Gallery.isPlain(name))
                    continue;

                Store.write(Store.file(uid, "shared", name), b);
                p.setProperty(name+".comment", ""+Gallery.text(hint, "description"));
                count++;
            }

            Store.write(info(uid), p);
        }

        if (count > 0)
            Store.touch(uid, "shared");

        c.answer("<information>Upload: "+count+" file(s) shared.</information>");
    }

    public static void remove(Call c)
    {
        String uid = c.uid(), name = c.param("item");

        if (uid == null || !Gallery.isPlain(name) || !Store.file(uid, "shared", name).delete())
        {
            c.answer("<Boolean>false</Boolean>");
            return;
        }

        synchronized (SharedFolder.class)
        {
            Properties p = Store.properties(info(uid));
            p.remove(name+".comment");
            Store.write(info(uid), p);
        }

        Store.touch(uid, "shared");
        c.answer("<Boolean>true</Boolean>");
    }
}
