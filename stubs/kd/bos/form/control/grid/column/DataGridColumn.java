// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.grid.column;

import kd.bos.dataentity.entity.LocaleString;

public class DataGridColumn {
    public DataGridColumn() {
    }
    public void setCaption(LocaleString a0) { }
    public void setKey(String a0) { }
}
