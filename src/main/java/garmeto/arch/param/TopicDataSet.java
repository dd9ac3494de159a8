/*
 * Holds an array of MetaLiveBoard entries with a total and an index string.
 */
package garmeto.arch.param;

import garmeto.arch.metadata.MetaLiveBoard;

public class TopicDataSet {

    public MetaLiveBoard[] tpc;
    public int             total;

    public String          index;
}
