// Stand-in for the Garmeto server: user search and prospect matching over the stored profiles.
package garmeto.server.instruction;

import garmeto.server.Call;
import garmeto.server.Store;
import garmeto.util.TagExtractor;
import garmeto.util.xml.DOMTag;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class MatchMaker
{
    // the fields of MyProspectPanel.getQuickSearchIndex(), in order, as named in myprofile.xml
    private static final String[] PROSPECT = {"relationship", "gender", "age", "zodiac", "country", "cityState",
        "language", "education", "occupation", "religion", "height", "weight", "interest"};

    // the criteria of the eight-field userSearch after uid, as named in myprofile.xml
    private static final String[] SEARCH = {"country", "cityState", "language", "gender", "maritalStatus", "age"};

    /**
     * @return true if the criterion is unset ("Any…", empty) or the value meets it:
     * a range "low-high" holds a number, else both are equal ignoring case
     */
    static boolean meets(String value, String criterion)
    {
        if (criterion == null || criterion.trim().length() == 0 || criterion.trim().startsWith("Any"))
            return true;

        criterion = criterion.trim();
        value = (value == null) ? "" : value.trim();

        if (criterion.matches("\\d+\\s*-\\s*\\d+") && value.matches("\\d+"))
        {
            String[] range = criterion.split("-");
            int v = Integer.parseInt(value);

            return v >= Integer.parseInt(range[0].trim()) && v <= Integer.parseInt(range[1].trim());
        }

        return value.equalsIgnoreCase(criterion);
    }

    /**
     * @return the users the caller may find: not the caller, not those who block it
     */
    private static List<String> candidates(String caller)
    {
        List<String> list = new ArrayList<String>();

        for (String uid : Store.users())
            if (!uid.equals(caller) && !Store.isBlocked(uid, caller))
                list.add(uid);

        return list;
    }

    private static Document profile(String uid)
    {
        return DOMTag.parse(Store.file(uid, "state", "myprofile.xml"));
    }

    /**
     * @return the profile value, "Unknown" when missing or empty
     */
    private static String value(Document profile, String tag)
    {
        return TagExtractor.extractTagValueWithDefault(profile, tag, "Unknown");
    }

    private static String displayName(Document profile, String uid)
    {
        String name = value(profile, "displayName");

        return "Unknown".equals(name) ? uid : name;
    }

    /**
     * @return the display name of uid's profile, else uid
     */
    static String displayName(String uid)
    {
        return displayName(profile(uid), uid);
    }

    /**
     * Answers, per user found, uid, hiitchometer, displayName, state, cityState and
     * country: by id alone (token, part of the id) or by the eight criteria.
     */
    public static void userSearch(Call c)
    {
        String caller = c.uid(), token = c.param("token");
        StringBuilder found = new StringBuilder();
        int count = 0;

        for (String uid : candidates(caller))
        {
            Document profile = profile(uid);
            boolean match;

            if (token != null)
                match = uid.toLowerCase().contains(token.trim().toLowerCase());
            else
            {
                String id = c.param("uid");
                match = meets("", id) || uid.toLowerCase().contains(id.trim().toLowerCase());

                for (String tag : SEARCH)
                    match = match && meets(value(profile, tag), c.param(tag));

                match = match && (!"true".equals(c.param("isOnline")) || !"Offline".equals(Session.statusFor(uid, caller)));
            }

            if (!match)
                continue;

            count++;
            found.append("<user><uid>"+Store.escape(uid)+"</uid><hiitchometer>"+Hiitchometer.reading(uid)
                +"</hiitchometer><displayName>"+Store.escape(displayName(profile, uid))+"</displayName><state>"
                +Store.escape(Session.statusFor(uid, caller))+"</state><cityState>"+Store.escape(value(profile, "cityState"))
                +"</cityState><country>"+Store.escape(value(profile, "country"))+"</country></user>");
        }

        c.answer(found.toString());
        c.answer("<information>"+Store.escape("<html>Found <b>"+count+"</b> user(s).</html>")+"</information>");
    }

    /**
     * Answers displayName:uid:picture for each user whose profile meets the
     * prospect of the request (the 13 fields of MyProspectPanel.getQuickSearchIndex).
     */
    public static void quickSearch(Call c)
    {
        String caller = c.uid(), request = c.param("request");
        String[] prospect = (request == null) ? new String[0] : request.split(":", -1);

        if (caller == null || prospect.length != PROSPECT.length)
        {
            c.answer("<error>The matching request is not valid.</error>");
            return;
        }

        int count = 0;

        for (String uid : candidates(caller))
        {
            Document profile = profile(uid);
            boolean match = profile != null;

            for (int i=0;i<PROSPECT.length && match;i++)
                match = meets(value(profile, PROSPECT[i]), prospect[i]);

            if (match)
            {
                count++;
                c.answer("<result>"+Store.escape(displayName(profile, uid).replace(':', ' ')+":"+uid+":"
                    +Gallery.displayPicture(uid))+"</result>");
            }
        }

        c.answer("<information>"+Store.escape("<html>Sourced <b>"+count+"</b> match(es).</html>")+"</information>");
    }
}
