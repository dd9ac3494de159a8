// Stand-in for the Garmeto server: premium membership and storage quotas.
package garmeto.server.instruction;

import garmeto.arch.core.ServerConstant;
import garmeto.server.Call;
import garmeto.server.Store;

import java.io.File;

public class Premium
{
    /**
     * Marks uid as a paid (premium) member or not. Nothing the client sends calls
     * this: only a test, or whoever runs the stand-in, does.
     */
    public static void setPremium(String uid, boolean premium)
    {
        File mark = new File(ServerConstant.PREMIUM_DIR, uid);

        if (premium)
            Store.write(mark, "");
        else
            mark.delete();
    }

    static boolean isPremium(String uid)
    {
        return Store.exists(uid) && new File(ServerConstant.PREMIUM_DIR, uid).isFile();
    }

    static long limit(String uid)
    {
        return isPremium(uid) ? ServerConstant.MEMBER_LIMIT : ServerConstant.USER_LIMIT;
    }

    static long used(File f)
    {
        File[] children = f.listFiles();
        long size = f.isFile() ? f.length() : 0;

        if (children != null)
            for (File child : children)
                size += used(child);

        return size;
    }

    public static void isPremiumMember(Call c)
    {
        c.answer("<Boolean>"+isPremium(c.param(0))+"</Boolean>");
    }

    public static void isResourceExceeded(Call c)
    {
        String uid = c.uid();
        boolean exceeded = uid != null && used(new File(ServerConstant.USER_DB_DIR, uid)) > limit(uid);

        c.answer("<Boolean>"+exceeded+"</Boolean>");
    }

    public static void getStorageCapacity(Call c)
    {
        String uid = c.uid();

        if (uid == null)
        {
            c.answer("<storage>Unknown</storage>");
            return;
        }

        double mb = 1024.0*1024.0;
        c.answer("<storage>"+String.format("%.1f MB of %.0f MB used", used(new File(ServerConstant.USER_DB_DIR, uid))/mb, limit(uid)/mb)+"</storage>");
    }
}
