/*
 * Carries MetaEvent entries, a url and realTotal on top of PageSummary paging fields.
 */
package garmeto.arch.param;

import garmeto.arch.metadata.MetaEvent;

public class EventSummary extends PageSummary {

    public MetaEvent[] event;
    public String url;
    public int realTotal;
}
