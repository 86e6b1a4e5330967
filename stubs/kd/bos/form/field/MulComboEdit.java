// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.MulComboProp;

/** A multi-choice combo field editor: a combo editor (the tree casts one control to both) with a multi-choice property. */
public class MulComboEdit extends ComboEdit {
    private MulComboProp property;

    public MulComboEdit() {
    }
    /** The field's property (one of the editor's own when the model has no multi-choice combo field of this key). */
    @Override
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
}
