// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Gives a list its rows: the header fields of the listed entity's rows that pass the list's filters, by id. */
public class ListDataProvider {
    private String entityId;
    private List<QFilter> qFilters = new ArrayList<>();

    public ListDataProvider() {
    }

    /** Host side: the listed entity and the list's filters. */
    public void init(String entityId, List<QFilter> filters) {
        this.entityId = entityId;
        this.qFilters = filters == null ? new ArrayList<>() : filters;
    }
    public String getEntityId() { return entityId; }

    public DynamicObjectCollection getData(int start, int limit) {
        if (entityId == null) {
            return new DynamicObjectCollection();
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        StringBuilder select = new StringBuilder("id");
        for (IDataEntityProperty p : type.getProperties()) {
            if (!"id".equals(p.getName()) && (!(p instanceof DynamicCollectionProperty) || p instanceof MulBasedataProp)) {
                select.append(',').append(p.getName());
            }
        }
        List<QFilter> filters = new ArrayList<>();
        for (QFilter f : getQFilters()) {
            if (f != null) {
                filters.add(f);
            }
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityId, select.toString(), filters.toArray(new QFilter[0]), "id");
        List<DynamicObject> page = Arrays.asList(rows);
        int from = Math.min(Math.max(start, 0), page.size());
        // a page of at most limit rows
        int to = (int) Math.min(page.size(), (long) from + Math.max(limit, 0));
        return new DynamicObjectCollection(type, null, page.subList(from, to));
    }

    public List<QFilter> getQFilters() { return qFilters; }
}
