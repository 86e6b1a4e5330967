// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.form.control.Control;

/** The editor of a field: its key is the field key; it knows the field's property in the view's model. */
public class FieldEdit extends Control {
    private LocaleString caption;

    public FieldEdit() {
    }
    public String getFieldKey() { return getKey(); }
    /** The field's property in the model's entity (entry fields included), or null. */
    public IDataEntityProperty getFieldProperty() {
        MainEntityType type = getView() == null || getView().getModel() == null ? null : getView().getModel().getDataEntityType();
        return type == null ? null : type.getAllFields().get(getFieldKey());
    }
    /** The caption set on the editor, else the field's display name, else the key. */
    public LocaleString getDisplayName() {
        if (caption != null) {
            return caption;
        }
        IDataEntityProperty property = getFieldProperty();
        return property != null && property.getDisplayName() != null ? property.getDisplayName() : new LocaleString(getKey());
    }
    public void setCaption(LocaleString caption) { this.caption = caption; }
    /**
     * Empty in this stub, so nothing changes, whereas the platform's editor enables or disables
     * this field on the client for the given row.
     */
    public void setEnable(String tag, boolean enable, int rowIndex) { }
}
