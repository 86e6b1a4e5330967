// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

import java.util.Map;
import kd.bos.bill.OperationStatus;

public class FormShowParameter {
    public FormShowParameter() {
    }
    public String getAppId() { return null; }
    public Object getCustomParam(String a0) { return null; }
    public Map<String,Object> getCustomParams() { return null; }
    public FormConfig getFormConfig() { return null; }
    public String getFormId() { return null; }
    public OpenStyle getOpenStyle() { return null; }
    public OperationStatus getStatus() { return null; }
    public void setCaption(String a0) { }
    public void setCloseCallBack(CloseCallBack a0) { }
    public void setCustomParam(String a0, Object a1) { }
    public void setCustomParams(Map<String,Object> a0) { }
    public void setFormId(String a0) { }
    public void setPageId(String a0) { }
    public void setShowClose(boolean a0) { }
    public void setShowTitle(boolean a0) { }
    public void setStatus(OperationStatus a0) { }
}
