// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

import java.util.List;
import java.util.Map;

public class BeforeUploadEvent extends java.util.EventObject {
    private List<Map<String,Object>> attachInfos;

    public BeforeUploadEvent() {
        super(new Object());
    }
    public BeforeUploadEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public BeforeUploadEvent(Object source, List<Map<String,Object>> attachInfos) {
        this(source);
        this.attachInfos = attachInfos;
    }
    public List<Map<String,Object>> getAttachInfos() { return attachInfos; }
}
