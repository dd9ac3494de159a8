// Stand-in for the Garmeto server: file downloads, answered unframed.
package garmeto.server.instruction;

import garmeto.server.Call;
import garmeto.server.Store;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;

/**
 * Answers the bytes of a file from the requested offset and closes; a refused or
 * missing file closes at once. Shared-file downloads (from offset 0) are counted
 * in owner/downloaded.properties (file name = count).
 */
public class Sandbox
{
    private static void send(Call c, File f)
    {
        byte[] b = (f == null) ? null : Store.bytes(f);
        long offset = 0;

        try
        {
            offset = Long.parseLong(c.param("offset").trim());
        }
        catch (Exception e)
        {}

        if (b == null || offset < 0 || offset > b.length)
            c.raw(new byte[0]);
        else
            c.raw(Arrays.copyOfRange(b, (int)offset, b.length));
    }

    public static void downloadInbox(Call c)
    {
        send(c, Inbox.entry(c.uid(), "sandbox", c.param("file")));
    }

    public static void downloadShared(Call c)
    {
        String uid = c.uid();
        String owner = c.param("uid");

        if (uid == null || owner == null || !Store.exists(owner) || Store.isLocked(owner, "shared", uid))
        {
            c.raw(new byte[0]);
            return;
        }

        File f = Inbox.entry(owner, "shared", c.param("file"));
        send(c, f);

        // a resumed download is the same download
        if (f != null && f.isFile() && "0".equals(String.valueOf(c.param("offset")).trim()))
            count(owner, f.getName());
    }

    private static synchronized void count(String owner, String name)
    {
        File f = Store.file(owner, "downloaded.properties");
        Properties p = Store.properties(f);
        p.setProperty(name, ""+(Long.parseLong(p.getProperty(name, "0"))+1));
        Store.write(f, p);
    }

    /**
     * @return how often the shared file name of owner was downloaded
     */
    public static long downloaded(String owner, String name)
    {
        return Long.parseLong(Store.properties(Store.file(owner, "downloaded.properties")).getProperty(name, "0"));
    }
}
