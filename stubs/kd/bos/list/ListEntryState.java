// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.list;

public class ListEntryState {
    public ListEntryState() {
    }
    public int getCurrentPageIndex() { return 0; }
    public int getPageRows() { return 0; }
    public void setCurrentPageIndex(int a0) { }
    public void setPageRows(int a0) { }
}
