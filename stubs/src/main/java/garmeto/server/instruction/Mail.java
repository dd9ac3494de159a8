// Stand-in for the Garmeto server: e-mail to a member, through the project's own SMTPMailer.
package garmeto.server.instruction;

import garmeto.server.Call;
import garmeto.server.Store;
import garmeto.util.SMTPMailer;
import garmeto.util.SystemLogger;

public class Mail
{
    /**
     * Mails subject and message to the address uid registered, when uid keeps the
     * caller as a contact; each mail sent is logged in the caller's mail/ folder.
     */
    public static void send(Call c)
    {
        String uid = c.uid(), to = c.param(0), subject = c.param(1), message = c.param(2);
        boolean sent = false;

        if (uid != null && Store.exists(to) && message != null && Store.file(to, "contacts", uid).exists()
            && !Store.isBlocked(to, uid))
        {
            String email = Store.properties(Store.file(to, "account.properties")).getProperty("email");
            String body = "<p>Garmeto member <b>"+uid+"</b> wrote:</p>"+message;

            try
            {
                sent = SMTPMailer.sendMail(email, subject, body);
            }
            catch (Exception e)
            {
                SystemLogger.printException(e);
            }

            if (sent)
                Store.write(Store.file(uid, "mail", System.currentTimeMillis()+".txt"), "To: "+to+" <"+email+">\nSubject: "+subject+"\n\n"+message);
        }

        c.answer("<Boolean>"+sent+"</Boolean>");
    }
}
