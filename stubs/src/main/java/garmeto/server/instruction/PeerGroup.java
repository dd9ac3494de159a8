// Stand-in for the Garmeto server: IM peer groups (the chat itself goes through garmeto.server.Relay).
package garmeto.server.instruction;

import garmeto.server.Call;
import garmeto.server.Relay;
import garmeto.server.Store;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

public class PeerGroup
{
    public static void createPeerGroup(Call c)
    {
        String uid = c.uid();
        List<String> invitees = new ArrayList<String>();

        if (uid == null)
        {
            c.answer(Call.EXPIRED);
            return;
        }

        for (Element hint : c.hints())
        {
            String other = hint.getTextContent().trim();

            if (!Store.exists(other) || other.equals(uid))
            {
                c.answer("<error>There is no such user to talk with.</error>");
                return;
            }

            if (Store.isBlocked(other, uid))
            {
                c.answer("<error>This user does not accept your messages.</error>");
                return;
            }

            invitees.add(other);
        }

        if (invitees.isEmpty())
        {
            c.answer("<error>Nobody to talk with.</error>");
            return;
        }

        c.answer("<gid>"+Relay.create(uid, invitees)+"</gid>");
    }

    public static void removePeerGroup(Call c)
    {
        String uid = c.uid(), gid = c.param("gid");

        c.answer("<Boolean>"+(uid != null && gid != null && Relay.leave(uid, gid))+"</Boolean>");
    }
}
