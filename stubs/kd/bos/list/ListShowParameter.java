// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.list;

import java.util.Map;
import kd.bos.form.FormConfig;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;

public class ListShowParameter extends FormShowParameter {
    public ListShowParameter() {
    }
    public String getBillFormId() { return null; }
    public Map<String,Object> getCustomParams() { return null; }
    public FormConfig getFormConfig() { return null; }
    public ListFilterParameter getListFilterParameter() { return null; }
    public OpenStyle getOpenStyle() { return null; }
    public boolean isShowTitle() { return false; }
    public void setBillFormId(String a0) { }
    public void setListFilterParameter(ListFilterParameter a0) { }
    public void setLookUp(boolean a0) { }
    public void setMultiSelect(boolean a0) { }
    public void setShowApproved(boolean a0) { }
    public void setShowUsed(boolean a0) { }
}
