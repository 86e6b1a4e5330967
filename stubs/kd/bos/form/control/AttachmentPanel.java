// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import chatbi.host.Uploads;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.UploadListener;
import kd.bos.servicehelper.AttachmentServiceHelper;

/**
 * An attachment panel: the attachments stored for the bill on view (read once, on first use) and
 * the files the user uploads into it.
 */
public class AttachmentPanel extends Control {
    private List<Map<String, Object>> data;
    private boolean invisible;

    public AttachmentPanel() {
    }
    public void addUploadListener(UploadListener listener) { addListener(UploadListener.class, listener); }
    public List<Map<String,Object>> getAttachmentData() {
        if (data == null) {
            data = new ArrayList<>();
            IDataModel model = getView() == null ? null : getView().getModel();
            DynamicObject bill = model == null || model.getDataEntityType() == null ? null : model.getDataEntity();
            Object pk = bill == null ? null : bill.getPkValue();
            if (pk != null && !"0".equals(pk.toString())) {
                data.addAll(AttachmentServiceHelper.getAttachments(model.getDataEntityType().getName(), pk.toString(), getKey()));
            }
        }
        return data;
    }
    /**
     * Host side: the user uploads a file into the panel. Returns its map as the upload events carry
     * it (size an Integer); the panel's own data keeps a copy with the size as a Long.
     */
    public Map<String, Object> upload(String name, byte[] content) {
        Map<String, Object> att = Uploads.attachment(name, content);
        Map<String, Object> kept = new LinkedHashMap<>(att);
        kept.put("size", (long) content.length);
        getAttachmentData().add(kept);
        return att;
    }
    /** Host side: the user removes the attachment with this uid; returns its map, or null. */
    public Map<String, Object> remove(String uid) {
        for (Map<String, Object> att : getAttachmentData()) {
            if (uid.equals(att.get("uid"))) {
                data.remove(att);
                return att;
            }
        }
        return null;
    }
    /**
     * Collapsing is ignored in this stub, while the host sends it to the client.
     */
    public void setCollapse(boolean collapse) { }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }

    @Override
    public String toString() {
        return "attachments " + (getAttachmentData().stream().map(a -> a.get("name")).collect(java.util.stream.Collectors.toList()));
    }
}
