// Stand-in for the Garmeto server: online appointments ("dates").
package garmeto.server.instruction;

import garmeto.server.Call;
import garmeto.server.Store;

import java.io.File;
import java.util.Map;

/**
 * uid/appointments/date<millis>.xml is one side of an appointment: the recipient's
 * request (type 11) or the requester's notice (type 7), each naming the other
 * side's file in peer. The file name is the appointment reference.
 */
public class Appointment
{
    private static void bool(Call c, boolean b)
    {
        c.answer("<Boolean>"+b+"</Boolean>");
    }

    /**
     * @return a free file name in uid's appointments (callers hold the class lock until written)
     */
    private static File create(String uid)
    {
        long t = System.currentTimeMillis();
        File f;

        while ((f = Store.file(uid, "appointments", "date"+t+".xml")).exists())
            t++;

        return f;
    }

    private static String appointment(String root, int type, String other, String message, File f, String zone,
        long dateTime, File peer)
    {
        return "<"+root+"><type>"+type+"</type><uid>"+other+"</uid><message>"+Store.escape(message)
            +"</message><status>Pending</status><reference>"+f.getName()+"</reference><zone>"+Store.escape(zone)
            +"</zone><dateTime>"+dateTime+"</dateTime><peer>"+peer.getName()+"</peer></"+root+">";
    }

    /**
     * Gives the appointment a new status and message, as a notice.
     */
    private static void update(File f, String status, String message)
    {
        String xml = Store.read(f);

        if (xml != null)
            Store.write(f, xml.replaceFirst("<type>11</type>", "<type>7</type>")
                .replaceFirst("<status>[^<]*</status>", "<status>"+status+"</status>")
                .replaceFirst("<message>[^<]*</message>", "<message>"+Store.escape(message)+"</message>"));
    }

    /**
     * @return the other side's file of the appointment kept in xml, or null
     */
    private static File peer(String xml)
    {
        String other = Inbox.value(xml, "uid");
        File f = Store.exists(other) ? Inbox.entry(other, "appointments", Inbox.value(xml, "peer")) : null;

        return (f != null && f.isFile()) ? f : null;
    }

    public static void setAppointment(Call c)
    {
        String uid = c.uid();
        String to = c.param("uid");
        String refused = Inbox.refusal(uid, to);
        long dateTime;

        if (refused != null)
        {
            c.answer(refused);
            return;
        }

        try
        {
            dateTime = Long.parseLong(c.param("dateTime").trim());
        }
        catch (Exception e)
        {
            c.answer("<error>Invalid date and time.</error>");
            return;
        }

        String zone = (c.param("zone") == null) ? "" : c.param("zone");

        synchronized (Appointment.class)
        {
            File request = create(to);
            File notice = create(uid);

            Store.write(request, appointment("Request", 11, uid, "<html><b>"+uid+"</b> would like to have an online"
                +" appointment with you.</html>", request, zone, dateTime, notice));
            Store.write(notice, appointment("Notice", 7, to, "<html>You asked <b>"+to+"</b> for an online"
                +" appointment.</html>", notice, zone, dateTime, request));
        }

        c.answer("<Boolean>true</Boolean>");
    }

    /**
     * Answers a request: parameters uid, file name, Boolean, by position (their
     * tag names are their values).
     */
    public static void response(Call c)
    {
        String uid = c.uid();
        File f = Inbox.entry(uid, "appointments", c.param(1));
        String xml = (f == null) ? null : Store.read(f);

        if (xml == null || !"11".equals(Inbox.value(xml, "type")) || !"Pending".equals(Inbox.value(xml, "status")))
        {
            bool(c, false);
            return;
        }

        boolean accepted = "true".equals(c.param(2));
        File peer = peer(xml);

        if (accepted)
            Inbox.setStatus(f, "Accepted");
        else
            f.delete();

        if (peer != null)
            update(peer, accepted ? "Accepted" : "Declined", "<html><b>"+uid+"</b> "+(accepted ? "accepted" : "declined")
                +" your appointment request.</html>");

        bool(c, true);
    }

    /**
     * Removes the caller's side; the other side, if still live, becomes a Cancelled notice.
     */
    public static void cancel(Call c)
    {
        String uid = c.uid();
        File f = Inbox.entry(uid, "appointments", c.param("appointment"));

        if (f == null)
        {
            bool(c, false);
            return;
        }

        String xml = Store.read(f);
        File peer = (xml == null) ? null : peer(xml);
        String status = (peer == null) ? null : Inbox.value(Store.read(peer), "status");

        f.delete();

        if ("Pending".equals(status) || "Accepted".equals(status))
            update(peer, "Cancelled", "<html><b>"+uid+"</b> cancelled the appointment.</html>");

        bool(c, true);
    }

    /**
     * Sends the appointments the client lacks or holds with another status (the
     * hints' descriptions).
     */
    public static void download(Call c)
    {
        String uid = c.uid();

        if (uid == null)
        {
            c.answer(Call.EXPIRED);
            return;
        }

        Map<String, String> known = Inbox.hints(c);
        int count = 0;

        for (File f : Inbox.files(uid, "appointments"))
        {
            String status = known.get(f.getName());

            if (status == null || !status.equals(Inbox.value(Store.read(f), "status")))
            {
                Store.sendFiles(c, f);
                count++;
            }
        }

        c.answer("<information>"+((count == 0) ? "No new date found." : count+" date(s) updated.")+"</information>");
    }

    public static void synchronize(Call c)
    {
        String uid = c.uid();

        if (uid == null)
        {
            c.answer(Call.EXPIRED);
            return;
        }

        Store.sendFiles(c, Inbox.files(uid, "appointments"));
    }
}
