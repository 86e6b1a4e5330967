// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public class ListColumn implements IListColumn {
    public ListColumn() {
    }
    public void setCaption(LocaleString a0) { }
    public void setKey(String a0) { }
    public void setListFieldKey(String a0) { }
    public void setSeq(int a0) { }
    public void setWidth(LocaleString a0) { }
}
