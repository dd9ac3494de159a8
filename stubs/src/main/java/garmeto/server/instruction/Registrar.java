// Stand-in for the Garmeto server: accounts and sign-in.
package garmeto.server.instruction;

import garmeto.arch.core.ServerConstant;
import garmeto.server.Call;
import garmeto.server.Store;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

public class Registrar
{
    // user ids are element names in Session.synchronize and folder names here
    private static final String ID = "[A-Za-z_][A-Za-z0-9_.-]{5,31}";

    private static Properties account(String uid)
    {
        return Store.properties(Store.file(uid, "account.properties"));
    }

    private static void refuse(Call c, String reason)
    {
        c.answer("<Boolean>false</Boolean><error>"+Store.escape(reason)+"</error>");
    }

    public static void createNewAccount(Call c)
    {
        String id = c.param("id"), password = c.param("password");

        if (id == null || !id.matches(ID) || password == null || password.length() < 6)
        {
            refuse(c, "The user Id must be 6 to 32 letters, digits, '.', '-' or '_' (starting with a letter), and the password at least 6 characters.");
            return;
        }

        synchronized (Registrar.class)
        {
            if (Store.exists(id))
            {
                refuse(c, "The user Id "+id+" is already taken, please choose another one.");
                return;
            }

            String now = ""+System.currentTimeMillis();
            Properties p = new Properties();
            p.setProperty("id", id);
            p.setProperty("password", password);
            p.setProperty("question", value(c.param("question")));
            p.setProperty("answer", value(c.param("answer")));
            p.setProperty("email", value(c.param("email")));
            p.setProperty("subscribe", value(c.param("subscribe")));
            p.setProperty("friend", value(c.param("friend")));
            p.setProperty("created", now);

            Properties changed = new Properties();
            changed.setProperty("profile", now);
            changed.setProperty("shared", now);
            changed.setProperty("testimonial", now);
            changed.setProperty("gallery", now);

            Store.write(Store.file(id, "changed.properties"), changed);
            Store.dir(id, "state");
            Store.write(Store.file(id, "account.properties"), p);
        }

        c.answer("<Boolean>true</Boolean>");
    }

    private static String value(String s)
    {
        return (s == null) ? "" : s;
    }

    public static void login(Call c)
    {
        String id = c.param("id"), password = c.param("password");

        synchronized (Registrar.class)
        {
            if (!Store.exists(id) || password == null || !password.equals(account(id).getProperty("password")))
            {
                refuse(c, "Invalid user Id or password.");
                return;
            }

            Properties p = account(id);
            p.setProperty("lastLogin", ""+System.currentTimeMillis());
            Store.write(Store.file(id, "account.properties"), p);
        }

        c.answer("<Boolean>true</Boolean><sId>"+Store.escape(Session.open(id))+"</sId>");
    }

    public static void logout(Call c)
    {
        c.answer("<Boolean>"+Session.close(c.sid())+"</Boolean>");
    }

    public static void retrievePassword(Call c)
    {
        String id = c.param("id");

        if (Store.exists(id))
        {
            Properties p = account(id);
            String question = value(c.param("question")).trim(), answer = value(c.param("answer")).trim();

            if (question.equals(p.getProperty("question", "").trim())
                && answer.equalsIgnoreCase(p.getProperty("answer", "").trim()))
            {
                c.answer("<Boolean>true</Boolean><password>"+Store.escape(p.getProperty("password"))+"</password>");
                return;
            }
        }

        refuse(c, "The user Id, security question and answer do not match.");
    }

    public static void editAccount(Call c)
    {
        String uid = c.uid(), password = c.param("password");

        if (uid == null || !uid.equals(c.param("id")))
        {
            c.answer("<Boolean>false</Boolean>"+Call.EXPIRED);
            return;
        }

        if (password == null || password.length() < 6)
        {
            refuse(c, "The password must be at least 6 characters.");
            return;
        }

        synchronized (Registrar.class)
        {
            Properties p = account(uid);
            String email = c.param("email");
            p.setProperty("password", password);
            p.setProperty("question", value(c.param("question")));
            p.setProperty("answer", value(c.param("answer")));

            if (email != null && email.length() > 0 && !"null".equals(email))
                p.setProperty("email", email);

            Store.write(Store.file(uid, "account.properties"), p);
        }

        c.answer("<Boolean>true</Boolean>");
    }

    public static void removeAccount(Call c)
    {
        String uid = c.uid();

        if (uid == null)
        {
            c.answer("<Boolean>false</Boolean>");
            return;
        }

        synchronized (Registrar.class)
        {
            Session.closeAll(uid);
            delete(new File(ServerConstant.USER_DB_DIR, uid));
            delete(new File(ServerConstant.PEER_GROUP_DIR, uid));
            delete(new File(ServerConstant.PREMIUM_DIR, uid));

            for (String other : Store.users())
                for (String kind : new String[] {"contacts", "connected", "bookmarks", "messages", "blocked"})
                    delete(new File(new File(new File(ServerConstant.USER_DB_DIR, other), kind), uid));
        }

        c.answer("<Boolean>true</Boolean>");
    }

    private static void delete(File f)
    {
        File[] children = f.listFiles();

        if (children != null)
            for (File child : children)
                delete(child);

        f.delete();
    }

    public static void exists(Call c)
    {
        c.answer("<Boolean>"+Store.exists(c.param(0))+"</Boolean>");
    }

    public static void lastLogin(Call c)
    {
        String uid = c.param(0);
        String login = Store.exists(uid) ? account(uid).getProperty("lastLogin") : null;

        if (login == null)
            login = "Unknown";
        else
            login = new SimpleDateFormat("d MMM yyyy, HH:mm").format(new Date(Long.parseLong(login)));

        c.answer("<login>"+Store.escape(login)+"</login>");
    }

    /**
     * Answers up to FEATURED_COUNT of the newest members with a profile, other than the caller.
     */
    public static void getFeaturedMembers(Call c)
    {
        List<String> featured = new ArrayList<String>();
        List<String> users = Store.users();

        users.sort((a, b) -> Long.compare(created(b), created(a)));

        for (String u : users)
        {
            if (featured.size() < ServerConstant.FEATURED_COUNT && !u.equals(c.uid())
                && new File(new File(new File(ServerConstant.USER_DB_DIR, u), "state"), "myprofile.xml").isFile())
                featured.add(u);
        }

        StringBuilder sb = new StringBuilder("<total>"+featured.size()+"</total>");

        for (String u : featured)
            sb.append("<uid>").append(u).append("</uid>");

        c.answer(sb.toString());
    }

    private static long created(String uid)
    {
        return Long.parseLong(account(uid).getProperty("created", "0"));
    }
}
