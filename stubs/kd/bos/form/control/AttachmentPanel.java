// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    public AttachmentPanel() {
    }
    public void addUploadListener(UploadListener a0) { }
    public List<Map<String,Object>> getAttachmentData() { return null; }
    public void setCollapse(boolean a0) { }
    public void setInvisible(boolean a0) { }
}
