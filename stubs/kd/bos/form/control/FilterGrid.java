// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import java.util.List;
import java.util.Map;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.events.FilterGridF7ClickListener;

public class FilterGrid extends Control {
    public FilterGrid() {
    }
    public void SetValue(FilterCondition a0) { }
    public void addFilterGridF7ClickEvents(FilterGridF7ClickListener a0) { }
    public String getEntityNumber() { return null; }
    public FilterGridState getFilterGridState() { return null; }
    public void setEntityNumber(String a0) { }
    public void setFilterColumns(List<Map<String,Object>> a0) { }
    public void setFilterFields(List<Map<String,Object>> a0) { }
    public void setMainEntityType(MainEntityType a0) { }
}
