/*
 * Validated user account record that turns its fields into an XML document while it is being
 * constructed. Every other constructor delegates to the full char-array constructor. On the way
 * they convert String passwords to char arrays and supply defaults: "default" for the subscription
 * type and HLoginPanel.getUID() for the friend. The full constructor checks the fields in a fixed
 * order and throws on the first invalid one. If all pass, it calls init to build the tags.
 */
package garmeto.arch.metadata;

import garmeto.client.widget.panel.HLoginPanel;
import garmeto.util.xml.DOMTag;

public class MetaUser extends MetaData
{
    private String id, question, answer, email, friend, subscribeType;
    private char[] psswd;

    /**
     * A null password throws NullPointerException at toCharArray here, before any length check
     * runs.
     */
    public MetaUser(String uid, String password, String question, String answer, String email)
    {
        this(uid, password.toCharArray(), question, answer, "default", email);
    }

    public MetaUser(String uid, String password, String question, String answer, String subscribeType, String email)
    {
        this(uid, password.toCharArray(), question, answer, subscribeType, email);
    }

    public MetaUser(String uid, String password, String question, String answer, String subscribeType, String email, String friend)
    {
        this(uid, password.toCharArray(), question, answer, subscribeType, email, friend);
    }

    public MetaUser(String uid, char[] password, String question, String answer, String subscribeType, String email)
    {
        this(uid, password, question, answer, subscribeType, email, HLoginPanel.getUID());
    }

    public MetaUser(String uid, char[] password, String question, String answer, String subscribeType, String email, String friend)
    {
        // Checks run in the order uid, password, answer, question, email, and the first failure
        // aborts construction. For example, uid "abc12" (5 characters) throws before the password
        // is looked at.
        if(uid != null && uid.length() >= 6)
        {
            this.id = uid;
        }
        else
        {
            this.id = null;

            throw new NullPointerException("User Id must be at lease 6 chararters long.");
        }

        if(password != null && password.length >= 6)
        {
            // The caller's array is stored by reference, not copied, so later changes on either
            // side are seen by both.
            this.psswd = password;
        }
        else
        {
            this.psswd = null;

            throw new IllegalArgumentException("Password must be at lease 6 chararters long.");
        }

        if(answer != null && answer.length() > 0)
        {
            this.answer = answer;
        }
        else
        {
            this.answer = null;

            throw new NullPointerException("Answer to security question cannot be null.");
        }

        if(question != null && question.length() > 0)
        {
            this.question = question;
        }
        else
        {
            this.question = null;

            throw new NullPointerException("Security question cannot be null.");
        }

        // The subscription type is not checked and may be null or empty.
        this.subscribeType =  subscribeType;

        if(email != null && email.length() > 0)
        {
            this.email =  email;
        }
        else
        {
            this.email = null;

            throw new NullPointerException("Email cannot be null.");
        }

        if(friend != null && friend.length() > 0)
        {
            this.friend = friend;
        }
        else
        {
            // A null or empty friend falls back to the currently logged-in UID, the same value the
            // six-argument constructor passes in.
            this.friend = HLoginPanel.getUID();
        }

        init();
    }

    protected void init()
    {
        // The root tag is named after the runtime class, so a subclass produces its own element
        // name.
        xml = new DOMTag("http://www.appvendor.example", this.getClass().getSimpleName(), this.getClass().getName(), false, 7);
        xml.appendTag("id", String.class.getName(), id, false);
        // The password tag holds a String copied from the array at this moment, so a later
        // clearPassword leaves the tag unchanged.
        xml.appendTag("password", String.class.getName(), new String(psswd), false);
        xml.appendTag("question", String.class.getName(), question, false);
        xml.appendTag("answer", String.class.getName(), answer, false);
        xml.appendTag("subscribe", String.class.getName(), subscribeType, false);
        xml.appendTag("email", String.class.getName(), email, false);
        xml.appendTag("friend", String.class.getName(), friend, false);
    }

    /**
     * Each character is overwritten with zero in place, which also zeroes the array the caller
     * passed in. Afterwards getPassword returns a string of NUL characters of the original length.
     */
    public void clearPassword()
    {
        for(int i = 0; i < psswd.length; i++)
        {
            psswd[i] = 0;
        }
    }

    public String getAnswer()
    {
        return answer;
    }

    public String getEmail()
    {
        return email;
    }

    public String getFriend()
    {
        return friend;
    }

    public String getId()
    {
        return id;
    }

    public String getPassword()
    {
        // A new String is built from the current array contents on each call.
        return new String(psswd);
    }

    public String getQuestion()
    {
        return question;
    }

    public String getSubscriptionType()
    {
        return subscribeType;
    }
}
