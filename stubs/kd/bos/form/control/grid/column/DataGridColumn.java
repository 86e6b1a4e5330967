// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.grid.column;

import kd.bos.dataentity.entity.LocaleString;

/** A column of a data grid: key and caption. */
public class DataGridColumn {
    private String key;
    private LocaleString caption;

    public DataGridColumn() {
    }
    public LocaleString getCaption() { return caption; }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
}
