// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Rows of an entry (parent set) or the result rows of a query. */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType itemType;
    private Object parent;

    public DynamicObjectCollection() {
    }
    public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
        this.itemType = itemType;
        this.parent = parent;
    }
    public DynamicObjectCollection(DynamicObjectType itemType, Object parent, Collection<? extends DynamicObject> rows) {
        this(itemType, parent);
        addAll(rows);
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(getDynamicObjectType());
        add(row);
        return row;
    }
    public DynamicObjectType getDynamicObjectType() {
        if (itemType == null) {
            itemType = new DynamicObjectType();
        }
        return itemType;
    }
    public Object getParent() { return parent; }

    @Override
    public boolean add(DynamicObject row) {
        boolean r = super.add(row);
        numberRow(row, size());
        return r;
    }
    @Override
    public void add(int index, DynamicObject row) {
        super.add(index, row);
        numberRow(row, index + 1);
    }

    /** An entry row added without a row number gets its position as "seq". */
    private void numberRow(DynamicObject row, int seq) {
        if (parent != null && row != null && row.getInt("seq") == 0) {
            row.set("seq", seq);
        }
    }
}
