// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control.events;

import java.util.List;
import java.util.Map;

public class BeforeUploadEvent extends java.util.EventObject {
    public BeforeUploadEvent() {
        super(new Object());
    }
    public BeforeUploadEvent(Object source) {
        super(source == null ? new Object() : source);
    }
    public List<Map<String,Object>> getAttachInfos() { return null; }
}
