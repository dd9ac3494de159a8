// Stand-in for the Garmeto server: sessions, presence and the heartbeat.
package garmeto.server.instruction;

import garmeto.arch.core.ServerConstant;
import garmeto.server.Call;
import garmeto.server.Store;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Session
{
    static final String[] STATES = {"Online", "Away", "Busy", "Do Not Disturb", "Privacy / Invisible", "Offline"};

    private static final String OFFLINE = "Offline";

    // a session not heard of for this long shows its user as Offline
    private static final long TIMEOUT = 60000L;

    private static final Map<String, String> users = new ConcurrentHashMap<String, String>();

    private static final Map<String, Long> seen = new ConcurrentHashMap<String, Long>();

    private static final Map<String, String> states = new ConcurrentHashMap<String, String>();

    /**
     * @return the user of the session, or null
     */
    public static String uidOf(String sid)
    {
        return (sid == null) ? null : users.get(sid);
    }

    /**
     * @return the real state of uid: "Offline" unless one of its sessions is alive
     */
    public static String status(String uid)
    {
        long now = System.currentTimeMillis();

        for (Map.Entry<String, String> e : users.entrySet())
        {
            Long t = seen.get(e.getKey());

            if (e.getValue().equals(uid) && t != null && now-t.longValue() < TIMEOUT)
                return states.getOrDefault(uid, STATES[0]);
        }

        return OFFLINE;
    }

    /**
     * @return the state of uid as viewer may see it: invisible and blocked show as "Offline"
     */
    public static String statusFor(String uid, String viewer)
    {
        String state = status(uid);

        if (uid.equals(viewer))
            return state;

        if (STATES[4].equals(state) || Store.isBlocked(uid, viewer))
            return OFFLINE;

        return state;
    }

    /**
     * Opens a session for uid, in the state Online.
     * @return its id
     */
    static String open(String uid)
    {
        String sid = uid+ServerConstant.SESSION_SEPARATOR+UUID.randomUUID().toString().replace("-", "");
        users.put(sid, uid);
        seen.put(sid, System.currentTimeMillis());
        states.put(uid, STATES[0]);

        return sid;
    }

    /**
     * Ends the session; its user goes Offline when it has no other session.
     * @return true if the session existed
     */
    static boolean close(String sid)
    {
        String uid = (sid == null) ? null : users.remove(sid);
        seen.remove(sid == null ? "" : sid);

        if (uid == null)
            return false;

        if (!users.containsValue(uid))
            states.remove(uid);

        return true;
    }

    /**
     * Ends every session of uid.
     */
    static void closeAll(String uid)
    {
        for (Map.Entry<String, String> e : users.entrySet())
            if (e.getValue().equals(uid))
                close(e.getKey());
    }

    public static void synchronize(Call c)
    {
        String uid = c.uid();

        if (uid == null || !uid.equals(c.param("id")))
        {
            c.answer("<expired>true</expired>");
            return;
        }

        seen.put(c.sid(), System.currentTimeMillis());

        int online = 0;

        for (String u : Store.users())
            if (!OFFLINE.equals(statusFor(u, null)))
                online++;

        StringBuilder sb = new StringBuilder("<online>"+online+"</online>");
        String[] contacts = Store.dir(uid, "contacts").list();

        if (contacts != null)
        {
            Arrays.sort(contacts);

            for (String other : contacts)
            {
                String message = Store.read(new File(Store.dir(uid, "messages"), other));
                Properties changed = Store.properties(new File(new File(ServerConstant.USER_DB_DIR, other), "changed.properties"));

                sb.append("<Contact>");

                if (message != null)
                    sb.append("<message>").append(Store.escape(message)).append("</message>");

                sb.append("<connected>").append(Store.isConnected(uid, other)).append("</connected><changed>")
                    .append(changed.getProperty("profile", "0")).append(':')
                    .append(changed.getProperty("shared", "0")).append(':')
                    .append(changed.getProperty("testimonial", "0")).append(':')
                    .append(changed.getProperty("gallery", "0")).append("</changed><")
                    .append(other).append('>').append(Store.escape(statusFor(other, uid)))
                    .append("</").append(other).append("></Contact>");
            }
        }

        String[] peers = new File(ServerConstant.PEER_GROUP_DIR, uid).list();

        if (peers != null)
        {
            Arrays.sort(peers);

            for (String gid : peers)
                sb.append("<peer>").append(Store.escape(gid)).append("</peer>");
        }

        c.answer(sb.toString());
    }

    public static void getUserStatus(Call c)
    {
        String uid = c.param(0);
        String state = (uid != null && Store.exists(uid)) ? statusFor(uid, c.uid()) : OFFLINE;

        c.answer("<state>"+Store.escape(state)+"</state>");
    }

    public static void updateUserStatus(Call c)
    {
        String uid = c.uid();
        String state = c.param(0);

        if (uid == null)
        {
            c.answer("<Boolean>false</Boolean>"+Call.EXPIRED);
            return;
        }

        if (state == null || !Arrays.asList(STATES).contains(state))
        {
            c.answer("<Boolean>false</Boolean><error>Unknown status.</error>");
            return;
        }

        states.put(uid, state);
        seen.put(c.sid(), System.currentTimeMillis());
        c.answer("<Boolean>true</Boolean>");
    }
}
