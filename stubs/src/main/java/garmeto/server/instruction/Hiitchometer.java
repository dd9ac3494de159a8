// Stand-in for the Garmeto server: the popularity meter ("Hiitchometer").
package garmeto.server.instruction;

import garmeto.arch.metadata.MetaMeter;
import garmeto.server.Call;
import garmeto.server.Store;

import java.io.File;

public class Hiitchometer
{
    private static int count(String uid, String folder)
    {
        String[] names = Store.file(uid, folder).list();

        return (names == null) ? 0 : names.length;
    }

    /**
     * @return uid's meter value (1 to MetaMeter.MAX_INT_METER_VALUE), from its
     * activity on the server: mutual contacts, items received, testimonials,
     * votes on its pictures, downloads of its shared files, its live-board
     * topics and the replies they got
     */
    public static int reading(String uid)
    {
        int[] board = LiveBoard.activity(uid);
        long value = 1+1000L*count(uid, "connected")+200L*count(uid, "inbox")+500L*count(uid, "testimonial")
            +300L*Gallery.votes(uid)+100L*SharedFolder.downloads(uid)+200L*board[0]+100L*board[1];

        return (int)Math.min(value, MetaMeter.MAX_INT_METER_VALUE);
    }

    /**
     * Writes uid's meter.xml (as MetaMeter reads it) and sends it.
     */
    private static void send(Call c, String uid)
    {
        File meter = Store.file(uid, "meter.xml");
        Store.write(meter, "<Hiitchometer><max>"+MetaMeter.MAX_METER_VALUE+"</max><min>0</min><value>"
            +reading(uid)+"</value></Hiitchometer>");
        Store.sendFiles(c, meter);
    }

    public static void synchronize(Call c)
    {
        if (c.uid() == null)
            c.answer(Call.EXPIRED);
        else
            send(c, c.uid());
    }

    public static void getMeterReading(Call c)
    {
        String uid = c.param("uid");

        if (!Store.exists(uid))
            c.answer("<error>This user does not exist.</error>");
        else
        if (Store.isBlocked(uid, c.uid()))
            c.answer("<blocked>Blocked by the user.</blocked>");
        else
            send(c, uid);
    }
}
