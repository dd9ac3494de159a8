// Stand-in for the Garmeto server: short messages between mutual contacts.
package garmeto.server.instruction;

import garmeto.server.Call;
import garmeto.server.Store;

public class Messenger
{
    /**
     * Keeps the message as uid/messages/caller, which uid's next Session.synchronize hands out.
     */
    public static void message(Call c)
    {
        String uid = c.uid(), to = c.param(0), message = c.param(1);
        boolean sent = uid != null && Store.exists(to) && message != null && Store.isConnected(uid, to)
            && !Store.isBlocked(to, uid);

        if (sent)
            Store.write(Store.file(to, "messages", uid), message);

        c.answer("<Boolean>"+sent+"</Boolean>");
    }
}
