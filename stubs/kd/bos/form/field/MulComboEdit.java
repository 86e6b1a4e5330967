// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MulComboProp;

/** A multi-choice combo field editor: keeps the items set on it. */
public class MulComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();
    private MulComboProp property;

    public MulComboEdit() {
    }
    /** The field's property (one of the editor's own when the model has no multi-choice combo field of this key). */
    public MulComboProp getProperty() {
        IDataEntityProperty field = getFieldProperty();
        if (field instanceof MulComboProp) {
            return (MulComboProp) field;
        }
        if (property == null) {
            property = new MulComboProp();
            property.setName(getFieldKey());
        }
        return property;
    }
    public List<ComboItem> getComboItems() { return comboItems; }
    public void setComboItems(List<ComboItem> a0) { this.comboItems = a0 == null ? new ArrayList<>() : a0; }

    @Override
    public String toString() {
        return "items " + comboItems;
    }
}
