// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.ComboProp;

/** A combo field editor: keeps the items set on it. */
public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();
    private ComboProp property;

    public ComboEdit() {
    }
    /** The field's combo property (one of the editor's own when the model has no combo field of this key). */
    public ComboProp getProperty() {
        IDataEntityProperty field = getFieldProperty();
        if (field instanceof ComboProp) {
            return (ComboProp) field;
        }
        if (property == null) {
            property = new ComboProp();
            property.setName(getFieldKey());
        }
        return property;
    }
    public List<ComboItem> getComboItems() { return comboItems; }
    public void setComboItems(List<ComboItem> comboItems) { this.comboItems = comboItems == null ? new ArrayList<>() : comboItems; }

    @Override
    public String toString() {
        return "items " + comboItems;
    }
}
