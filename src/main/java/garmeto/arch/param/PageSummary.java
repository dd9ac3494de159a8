/*
 * Abstract base holding paging counts: total, page count, page number and page size.
 */
package garmeto.arch.param;

public abstract class PageSummary {

    public int        total;
    public int        pageCount;
    public int        pageNumber;
    public int        pageSize;
}
