// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.list;

/** Paging state of a list. */
public class ListEntryState {
    private int currentPageIndex = 1;
    private int pageRows = 20;

    public ListEntryState() {
    }
    public int getCurrentPageIndex() { return currentPageIndex; }
    public int getPageRows() { return pageRows; }
    public void setCurrentPageIndex(int currentPageIndex) { this.currentPageIndex = currentPageIndex; }
    public void setPageRows(int pageRows) { this.pageRows = pageRows; }
}
