// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.mvc.list;

import chatbi.host.Host;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.mvc.form.FormView;

/** The list of a bill entity; its rows sit in the BillList control "billlistap". */
public class ListView extends FormView implements IListView {
    public static final String LIST_KEY = "billlistap";
    private String billFormId;

    public ListView() {
    }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    @Override
    public String getBillFormId() { return billFormId; }

    /** The main list control. */
    public BillList getBillList() { return getControl(LIST_KEY); }

    @Override
    public ListSelectedRow getCurrentSelectedRowInfo() { return getBillList().getCurrentSelectedRowInfo(); }
    @Override
    public ListSelectedRowCollection getSelectedRows() { return getBillList().getSelectedRows(); }
    @Override
    public void refresh() { Host.bindList(this, getBillList()); }
}
