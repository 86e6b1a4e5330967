// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

/** A list column: key, the field it shows and its order. */
public class ListColumn implements IListColumn {
    private String key;
    private String listFieldKey;
    private int seq;

    public ListColumn() {
    }
    /**
     * Caption and width are discarded in this stub; the platform's list column keeps both.
     */
    public void setCaption(LocaleString caption) { }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public String getListFieldKey() { return listFieldKey; }
    public void setListFieldKey(String listFieldKey) { this.listFieldKey = listFieldKey; }
    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
    public void setWidth(LocaleString width) { }
}
