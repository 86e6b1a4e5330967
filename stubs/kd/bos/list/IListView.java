// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    default String getBillFormId() { return null; }
    default ListSelectedRow getCurrentSelectedRowInfo() { return null; }
    default void refresh() { }
}
