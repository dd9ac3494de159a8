// Stand-in for the Garmeto server: the instant messaging relay (protocol.md §4).
package garmeto.server;

import garmeto.arch.core.CacheData;
import garmeto.arch.core.ServerConstant;
import garmeto.arch.net.SSLConnection;
import garmeto.arch.net.UDPConnection;
import garmeto.server.instruction.Session;
import garmeto.util.ByteVector;
import garmeto.util.SystemLogger;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.w3c.dom.Document;

/**
 * Chat goes through here, never client to client: the listeners of a peer group
 * connect on 13132 (a line with the group id, a line with their user id) and get
 * one XML document per line; chat posts come framed on 13135 and events as
 * datagrams on 13133 (gid:uid:displayName:event:details).
 */
public class Relay
{
    private static final int LISTENER_PORT = 13132;
    private static final int EVENT_PORT = 13133;
    private static final int POST_PORT = 13135;

    // an invitation nobody answers ends after this long
    private static final long WAIT = 60000L;

    private static final List<String> EVENTS = Arrays.asList("2", "4", "6", "10", "12", "14");

    private static final Map<String, Group> groups = new HashMap<String, Group>();

    private static SSLConnection lines, posts;

    private static UDPConnection events;

    private static Timer timer;

    private static class Group
    {
        String gid;
        List<String> members = new ArrayList<String>();
        Map<String, Writer> open = new HashMap<String, Writer>();
        boolean joined;
        long created = System.currentTimeMillis();
    }

    /**
     * Listens on the three IM ports; does nothing when already listening.
     * @return false (and listens on none) when a port can't be had
     */
    public static synchronized boolean start()
    {
        if (lines != null)
            return true;

        SSLConnection l = new SSLConnection(LISTENER_PORT), p = new SSLConnection(POST_PORT);
        UDPConnection u = new UDPConnection(null, EVENT_PORT, true);
        boolean ok = l.init();
        ok = ok && p.init();
        ok = ok && u.init();

        if (!ok)
        {
            l.shutdown();
            p.shutdown();
            u.cleanup();
            SystemLogger.printError(Relay.class.getName(), "Unable to listen on the IM ports, IM is off");
            return false;
        }

        lines = l;
        posts = p;
        events = u;
        accept(l, true);
        accept(p, false);

        new Thread(new Runnable()
        {
            public void run()
            {
                byte[] data;

                while ((data = u.receive()) != null)
                {
                    String text = UDPConnection.translate(data);

                    if (text != null)
                        event(text);
                }
            }
        }, "IM events").start();

        timer = new Timer("IM groups", true);
        timer.schedule(new TimerTask()
        {
            public void run()
            {
                check();
            }
        }, 2000, 2000);

        return true;
    }

    /**
     * Stops listening and drops every group; does nothing when not listening.
     */
    public static synchronized void stop()
    {
        if (lines == null)
            return;

        timer.cancel();
        lines.shutdown();
        posts.shutdown();
        events.cleanup();
        lines = null;

        for (Group g : groups.values())
            for (Writer w : g.open.values())
                close(w);

        groups.clear();
    }

    /**
     * Makes a group of host and the invitees, and offers it to each invitee
     * (marker file PEER_GROUP_DIR/invitee/gid, read by Session.synchronize).
     * @return the group id
     */
    public static synchronized String create(String host, List<String> invitees)
    {
        Group g = new Group();
        g.gid = UUID.randomUUID().toString().replace("-", "");
        g.members.add(host);
        g.members.addAll(invitees);
        groups.put(g.gid, g);

        for (String m : invitees)
            Store.write(marker(m, g.gid), "");

        return g.gid;
    }

    /**
     * Ends the group for everyone when uid is in it.
     * @return false if the group is there and uid is not in it
     */
    public static synchronized boolean leave(String uid, String gid)
    {
        Group g = groups.get(gid);

        if (g == null)
            return true;

        if (!g.members.contains(uid))
            return false;

        end(g, uid, null);

        return true;
    }

    private static File marker(String uid, String gid)
    {
        return new File(new File(ServerConstant.PEER_GROUP_DIR, uid), gid);
    }

    private static void accept(final SSLConnection ssl, final boolean listener)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                Socket s;

                while ((s = ssl.listen()) != null)
                {
                    final Socket socket = s;

                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            if (listener)
                                join(socket);
                            else
                                post(ssl, socket);
                        }
                    }).start();
                }
            }
        }, "IM relay").start();
    }

    /**
     * A listener: pairs it with the members already there, each told of the other.
     */
    private static void join(Socket socket)
    {
        try
        {
            socket.setSoTimeout(20000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            String gid = in.readLine(), uid = in.readLine();
            // no read time-out left: closing would wait that long for the client
            socket.setSoTimeout(0);
            Writer out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));

            synchronized (Relay.class)
            {
                Group g = groups.get(gid);

                if (g == null || !g.members.contains(uid) || g.open.containsKey(uid))
                {
                    // no uid: the listener stops without a window
                    write(out, "<IM><end>true</end></IM>");
                    close(out);
                    return;
                }

                marker(uid, gid).delete();

                for (Map.Entry<String, Writer> e : g.open.entrySet())
                {
                    write(e.getValue(), im(uid, gid, "<message>"+Store.escape(uid)+" joined the conversation</message>"));
                    write(out, im(e.getKey(), gid, "<message>"+Store.escape(e.getKey())+" joined the conversation</message>"));
                    g.joined = true;
                }

                g.open.put(uid, out);
            }
        }
        catch (Exception e)
        {
            SystemLogger.printException(e);
        }
    }

    /**
     * A framed IM document: relayed to the other members; with end, it ends the group.
     */
    private static void post(SSLConnection ssl, Socket socket)
    {
        try
        {
            CacheData request = ssl.read(socket);
            String text = request.getInstruction();
            Document doc = DOMTag.parse(text, false);
            boolean done = false;

            if (doc != null)
            {
                String uid = TagExtractor.extractTagValue(doc, "uid");
                boolean end = !"Unknown".equals(TagExtractor.extractTagValue(doc, "end"));

                synchronized (Relay.class)
                {
                    Group g = groups.get(TagExtractor.extractTagValue(doc, "gid"));

                    if (g != null && g.open.containsKey(uid))
                    {
                        if (end)
                            end(g, uid, text);
                        else
                            send(g, uid, text);

                        done = true;
                    }
                    else
                        done = end;
                }
            }

            ByteVector answer = new ByteVector();
            answer.setInstruction(("<Boolean>"+done+"</Boolean>").getBytes());
            ssl.send(answer, socket);
        }
        catch (Exception e)
        {
            SystemLogger.printException(e);
        }
        finally
        {
            try
            {
                socket.close();
            }
            catch (Exception e)
            {}
        }
    }

    /**
     * A datagram gid:uid:displayName:event:details (the name may hold colons).
     */
    private static synchronized void event(String text)
    {
        String[] f = text.split(":", -1);
        int e = 3;

        while (e < f.length && !EVENTS.contains(f[e]))
            e++;

        Group g = groups.get(f[0]);

        if (e >= f.length || g == null || !g.members.contains(f[1]))
            return;

        String uid = f[1], event = f[e];
        String name = Store.escape(String.join(":", Arrays.copyOfRange(f, 2, e)));
        String details = String.join(":", Arrays.copyOfRange(f, e+1, f.length));

        if ("6".equals(event))
            end(g, uid, null);
        else if ("2".equals(event) && "true".equals(details))
            send(g, uid, im(uid, g.gid, "<type>2</type><source>"+name+"</source>"));
        else if ("2".equals(event))
            send(g, uid, im(uid, g.gid, "<type>2</type><clear>true</clear>"));
        else if ("4".equals(event))
            send(g, uid, im(uid, g.gid, "<type>4</type><source>"+name+"</source>"));
        else
            send(g, uid, im(uid, g.gid, "<type>"+event+"</type><source>"+Store.escape(uid)+"</source>"));
    }

    /**
     * Ends groups whose members went offline, and invitations not answered in time.
     */
    private static synchronized void check()
    {
        for (Group g : new ArrayList<Group>(groups.values()))
        {
            for (String m : g.members)
            {
                if ("Offline".equals(Session.status(m)))
                {
                    end(g, m, null);
                    break;
                }

                if (!g.joined && !g.open.containsKey(m) && System.currentTimeMillis()-g.created > WAIT)
                {
                    end(g, m, null);
                    break;
                }
            }
        }
    }

    private static void send(Group g, String from, String doc)
    {
        for (Map.Entry<String, Writer> e : g.open.entrySet())
            if (!e.getKey().equals(from))
                write(e.getValue(), doc);
    }

    /**
     * Tells every listener of the group that it ended (the others get doc, or a notice
     * that uid left; uid gets a notice about another member) and drops the group.
     */
    private static void end(Group g, String uid, String doc)
    {
        groups.remove(g.gid);

        for (String m : g.members)
            marker(m, g.gid).delete();

        String time = "<end>"+new Timestamp(System.currentTimeMillis())+"</end>";
        String other = g.members.get(g.members.get(0).equals(uid) ? 1 : 0);

        if (doc == null)
            doc = im(uid, g.gid, "<message>"+Store.escape(uid)+(g.joined ? " has left the conversation" : " is not available")+"</message>"+time);

        for (Map.Entry<String, Writer> e : g.open.entrySet())
        {
            if (e.getKey().equals(uid))
                write(e.getValue(), im(other, g.gid, "<message>The conversation has ended</message>"+time));
            else
                write(e.getValue(), doc);

            close(e.getValue());
        }
    }

    private static String im(String uid, String gid, String body)
    {
        return "<IM><uid>"+Store.escape(uid)+"</uid><gid>"+Store.escape(gid)+"</gid>"+body+"</IM>";
    }

    private static void write(Writer w, String doc)
    {
        try
        {
            w.write(doc.replace('\n', ' ').replace('\r', ' ')+"\n");
            w.flush();
        }
        catch (Exception e)
        {
            SystemLogger.printException(e);
        }
    }

    private static void close(Writer w)
    {
        try
        {
            w.close();
        }
        catch (Exception e)
        {}
    }
}
