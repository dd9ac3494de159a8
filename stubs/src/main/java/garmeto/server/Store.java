// Stand-in for the Garmeto server: its data, plain files under ServerConstant.USER_DB_DIR/<uid>/.
package garmeto.server;

import garmeto.arch.core.ServerConstant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Static helpers over the per-user folders.
 */
public class Store
{
    /**
     * @return USER_DB_DIR/uid/path..., created
     */
    public static File dir(String uid, String... path)
    {
        File f = path(uid, path);
        f.mkdirs();

        return f;
    }

    /**
     * @return USER_DB_DIR/uid/path..., its parent folder created
     */
    public static File file(String uid, String... path)
    {
        File f = path(uid, path);
        f.getParentFile().mkdirs();

        return f;
    }

    private static File path(String uid, String... path)
    {
        File f = new File(ServerConstant.USER_DB_DIR, uid);

        for (String p : path)
            f = new File(f, p);

        return f;
    }

    /**
     * @return the text of the file, or null if it is missing
     */
    public static String read(File f)
    {
        byte[] b = bytes(f);

        return (b == null) ? null : new String(b);
    }

    /**
     * @return the bytes of the file, or null if it is missing
     */
    public static byte[] bytes(File f)
    {
        try
        {
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void write(File f, String text)
    {
        write(f, text.getBytes());
    }

    public static void write(File f, byte[] b)
    {
        try
        {
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), b);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Unable to write "+f, e);
        }
    }

    /**
     * @return the properties kept in the file (empty if it is missing)
     */
    public static Properties properties(File f)
    {
        Properties p = new Properties();

        if (f.isFile())
        {
            try (FileInputStream in = new FileInputStream(f))
            {
                p.load(in);
            }
            catch (Exception e)
            {}
        }

        return p;
    }

    public static void write(File f, Properties p)
    {
        f.getParentFile().mkdirs();

        try (FileOutputStream out = new FileOutputStream(f))
        {
            p.store(out, null);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Unable to write "+f, e);
        }
    }

    /**
     * @return true if uid has an account
     */
    public static boolean exists(String uid)
    {
        return uid != null && uid.length() > 0 && uid.indexOf('/') < 0 && uid.indexOf('\\') < 0
            && !uid.startsWith(".") && path(uid, "account.properties").isFile();
    }

    /**
     * @return the ids of all accounts
     */
    public static List<String> users()
    {
        List<String> list = new ArrayList<String>();
        String[] names = new File(ServerConstant.USER_DB_DIR).list();

        if (names != null)
        {
            Arrays.sort(names);

            for (String n : names)
                if (exists(n))
                    list.add(n);
        }

        return list;
    }

    /**
     * @return s with & < > " ' escaped for XML text ("" for null)
     */
    public static String escape(String s)
    {
        if (s == null)
            return "";

        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Answers one MetaFile per existing file and attaches its bytes, in order.
     */
    public static void sendFiles(Call c, File... files)
    {
        for (File f : files)
        {
            byte[] b = bytes(f);

            if (b == null)
                continue;

            c.answer("<MetaFile><name>"+escape(f.getName())+"</name><timestamp>"
                +new Timestamp(f.lastModified())+"</timestamp><description>None</description><size>"
                +b.length+"</size></MetaFile>");
            c.attach(b);
        }
    }

    /**
     * Sets key (profile, shared, testimonial, gallery) of uid's changed.properties to now.
     */
    public static synchronized void touch(String uid, String key)
    {
        File f = file(uid, "changed.properties");
        Properties p = properties(f);
        p.setProperty(key, ""+System.currentTimeMillis());
        write(f, p);
    }

    /**
     * Writes xml to to/inbox/kind<millis>.xml.
     * @return the file name
     */
    public static synchronized String deliver(String to, String kind, String xml)
    {
        long t = System.currentTimeMillis();
        File f;

        while ((f = file(to, "inbox", kind+t+".xml")).exists())
            t++;

        write(f, xml);

        return f.getName();
    }

    /**
     * @return true if owner has blocked viewer
     */
    public static boolean isBlocked(String owner, String viewer)
    {
        return viewer != null && path(owner, "blocked", viewer).exists();
    }

    /**
     * @return true if a and b are mutual contacts
     */
    public static boolean isConnected(String a, String b)
    {
        return a != null && b != null && path(a, "connected", b).exists();
    }

    /**
     * @return true if owner keeps lock locked and viewer is neither owner nor a
     * mutual contact, or if owner has blocked viewer
     */
    public static boolean isLocked(String owner, String lock, String viewer)
    {
        if (owner.equals(viewer))
            return false;

        if (isBlocked(owner, viewer))
            return true;

        // until the owner uploads settings, the client's defaults: only the contact list is locked
        boolean locked = "true".equals(properties(path(owner, "privacy.properties")).getProperty(lock, ""+"contact".equals(lock)));

        return locked && !isConnected(owner, viewer);
    }
}
