// Stand-in engine of the host platform (kd.bos): a DataSet over rows held in memory; not the real host.
package chatbi.host;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class MemDataSet implements DataSet {
    private final List<Row> rows;
    private int pos;

    public MemDataSet(List<Row> rows) {
        this.rows = rows;
    }

    /** Query rows as a DataSet (fields = the row type's properties). */
    public MemDataSet(DynamicObjectCollection objs) {
        this(new ArrayList<>());
        for (DynamicObject o : objs) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
                m.put(p.getName(), o.get(p.getName()));
            }
            rows.add(new Row(m));
        }
    }

    private List<Row> rest() {
        return new ArrayList<>(rows.subList(pos, rows.size()));
    }

    @Override
    public int count(String field, boolean distinct) {
        if (!distinct) {
            return rows.size() - pos;
        }
        Set<Object> seen = new LinkedHashSet<>();
        rest().forEach(r -> seen.add(r.get(field)));
        return seen.size();
    }
    @Override
    public DataSet distinct() {
        return new MemDataSet(new ArrayList<>(new LinkedHashSet<>(rest())));
    }
    @Override
    public DataSet top(int n) {
        List<Row> r = rest();
        return new MemDataSet(new ArrayList<>(r.subList(0, Math.min(Math.max(n, 0), r.size()))));
    }
    @Override
    public boolean hasNext() { return pos < rows.size(); }
    @Override
    public Row next() {
        if (!hasNext()) {
            throw new java.util.NoSuchElementException();
        }
        return rows.get(pos++);
    }
    @Override
    public Iterator<Row> iterator() { return this; }
    @Override
    public void close() {
        pos = rows.size();
    }
}
