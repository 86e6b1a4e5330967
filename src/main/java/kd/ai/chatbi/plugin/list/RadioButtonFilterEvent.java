/*
 * Event given to onRadioButtonCheckFilter, carrying the key of the checked radio button and a list
 * of query filters that the listener can set; both fields start null.
 */
package kd.ai.chatbi.plugin.list;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class RadioButtonFilterEvent extends EventObject {
    private String currentCheckKey;

    private List<QFilter> filters;

    public String getCurrentCheckKey() {
        return currentCheckKey;
    }

    public void setCurrentCheckKey(String currentCheckKey) {
        this.currentCheckKey = currentCheckKey;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters;
    }

    public RadioButtonFilterEvent(Object source) {
        super(source);
    }
}
