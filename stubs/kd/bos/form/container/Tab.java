// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.container;

import chatbi.host.Forms;
import java.util.Map;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/**
 * A tab: the page shown. Until a page is activated that is the first page: the first TabPage
 * control listed after the tab in the form file, or else the first TabPage listed there at all.
 */
public class Tab extends Container {
    private String currentTab;

    public Tab() {
    }
    public void activeTab(String a0) { this.currentTab = a0; }
    public void addTabSelectListener(TabSelectListener a0) { addListener(TabSelectListener.class, a0); }
    public String getCurrentTab() { return currentTab != null ? currentTab : firstPage(); }

    /** Host side: the user picks a page; the tab select listeners are told. */
    public void select(String page) {
        currentTab = page;
        for (TabSelectListener listener : getListeners(TabSelectListener.class)) {
            listener.tabSelected(new TabSelectEvent(this, page));
        }
    }

    private String firstPage() {
        Forms.Form form = getView() == null || getView().getFormShowParameter() == null ? null
                : Forms.get(getView().getFormShowParameter().getFormId());
        if (form == null) {
            return null;
        }
        String first = null;
        boolean afterTab = false;
        for (Map.Entry<String, String> control : form.controls.entrySet()) {
            if ("TabPage".equals(control.getValue())) {
                if (afterTab) {
                    return control.getKey();
                }
                first = first == null ? control.getKey() : first;
            }
            afterTab = afterTab || control.getKey().equals(getKey());
        }
        return first;
    }

    @Override
    public String toString() {
        return "current tab " + getCurrentTab();
    }
}
