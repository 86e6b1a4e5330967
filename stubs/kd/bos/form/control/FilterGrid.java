// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.events.FilterGridF7ClickListener;

/** A filter grid: the entity it filters, its columns and the condition set on it (by code or the user). */
public class FilterGrid extends Control {
    private String entityNumber;
    private MainEntityType mainEntityType;
    private List<Map<String, Object>> filterColumns = new ArrayList<>();
    private List<Map<String, Object>> filterFields = new ArrayList<>();
    private FilterCondition condition;

    public FilterGrid() {
    }
    public void SetValue(FilterCondition condition) { this.condition = condition; }
    public void addFilterGridF7ClickEvents(FilterGridF7ClickListener listener) { addListener(FilterGridF7ClickListener.class, listener); }
    public String getEntityNumber() { return entityNumber; }
    public void setEntityNumber(String entityNumber) { this.entityNumber = entityNumber; }
    public FilterGridState getFilterGridState() { return new FilterGridState(condition); }
    public List<Map<String, Object>> getFilterColumns() { return filterColumns; }
    public void setFilterColumns(List<Map<String,Object>> filterColumns) { this.filterColumns = filterColumns; }
    public List<Map<String, Object>> getFilterFields() { return filterFields; }
    public void setFilterFields(List<Map<String,Object>> filterFields) { this.filterFields = filterFields; }
    public MainEntityType getMainEntityType() { return mainEntityType; }
    public void setMainEntityType(MainEntityType mainEntityType) { this.mainEntityType = mainEntityType; }

    @Override
    public String toString() {
        return "entity " + entityNumber + ", condition " + (condition == null ? null : kd.bos.dataentity.serialization.SerializationUtils.toJsonString(condition));
    }
}
