/*
 * Holds one MetaLiveBoard and its total, with blocked and error flags and an error message.
 */
package garmeto.arch.param;

import garmeto.arch.metadata.MetaLiveBoard;

public class TopicData {

    public MetaLiveBoard topic;
    public int           total;

    public boolean       isBlocked;
    public boolean       isError;
    public String        errMsg;
}
