/*
 * Base type for suggestion metadata records, each identified by a string id and carrying a title,
 * status text, numeric type and a new flag. The static parse method chooses the concrete record
 * for a file on disk. Subclasses supply the file location, status updates and the expiry check.
 */
package garmeto.arch.metadata;

import garmeto.client.widget.panel.HSuggestionPanel;

import java.io.File;

public abstract class MetaSuggestion extends MetaData
{
    protected String id, title, status;

    protected int type;
    protected boolean isNew;

    public static final String[] STATUS = new String[] { "Unread", "Updated", "Read", "Deleted", "Saved" };
    public static final int EVENT_TYPE = 0;

    public MetaSuggestion()
    {}

    @Override
    public boolean equals(final Object obj)
    {
        if(obj instanceof MetaSuggestion)
        {
            MetaSuggestion ot = (MetaSuggestion)obj;

            // Equality holds only when both ids are non-null and non-empty, so a record whose id
            // is null or empty is never equal to anything, not even itself.
            if(id != null && id.length() > 0 && ot.id != null && ot.id.length() > 0)
            {
                return (id.compareTo(ot.id) == 0) ? true : false;
            }
        }

        return false;
    }

    public abstract String getFile();

    public static MetaSuggestion parse(File file)
    {
        // Only an existing, non-empty, non-directory file whose name ends in "." plus the first
        // HSuggestionPanel.TYPE entry becomes a MetaEvent; any other file, including null, gives
        // null.
        if(file != null && file.exists() && !file.isDirectory() && file.length() > 0 && file.getName().endsWith("."+ HSuggestionPanel.TYPE[0]))
        {
            return new MetaEvent(file);
        }

        return null;
    }

    public abstract MetaEvent updateStatus(String mark) throws Exception;

    public abstract boolean isExpired();

    public String getID()
    {
        return id;
    }

    public boolean isNew()
    {
        return isNew;
    }

    public String getStatus()
    {
        return status;
    }

    public String getTitle()
    {
        return title;
    }

    public int getType()
    {
        return type;
    }

    public void setNew(final boolean isNew)
    {
        this.isNew = isNew;
    }
}
