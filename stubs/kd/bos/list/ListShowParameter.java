// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** Opens the list of a bill entity (billFormId). */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private ListFilterParameter listFilterParameter = new ListFilterParameter();
    private boolean lookUp;
    private boolean multiSelect = true;
    private boolean showApproved;
    private boolean showUsed;

    public ListShowParameter() {
        setFormId("bos_list");
    }
    public String getBillFormId() { return billFormId; }
    public void setBillFormId(String billFormId) { this.billFormId = billFormId; }
    public ListFilterParameter getListFilterParameter() { return listFilterParameter; }
    public void setListFilterParameter(ListFilterParameter p) { listFilterParameter = p == null ? new ListFilterParameter() : p; }
    public boolean isLookUp() { return lookUp; }
    public void setLookUp(boolean lookUp) { this.lookUp = lookUp; }
    public boolean isMultiSelect() { return multiSelect; }
    public void setMultiSelect(boolean multiSelect) { this.multiSelect = multiSelect; }
    public void setShowApproved(boolean showApproved) { this.showApproved = showApproved; }
    public void setShowUsed(boolean showUsed) { this.showUsed = showUsed; }
}
