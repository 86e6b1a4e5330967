// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.container;

import chatbi.host.Forms;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

/**
 * A tab: the page shown. Until a page is activated that is the first page: the first TabPage
 * control listed after the tab in the form file, or else the first TabPage listed there at all.
 */
public class Tab extends Container {
    private String currentTab;
    private String stepFrom;

    public Tab() {
    }
    /** Shows the page (no page: nothing changes); as in the host's client, a page change reaches the tab select listeners (after a click's operation). */
    public void activeTab(String page) {
        if (page == null) {
            return;
        }
        if (!page.equals(getCurrentTab())) {
            chatbi.host.Host.later(() -> select(page));
        }
        this.currentTab = page;
    }
    public void addTabSelectListener(TabSelectListener listener) { addListener(TabSelectListener.class, listener); }
    public String getCurrentTab() { return currentTab != null ? currentTab : firstPage(); }

    /** Host side: the user picks a page; the tab select listeners are told. */
    public void select(String page) {
        currentTab = page;
        for (TabSelectListener listener : getListeners(TabSelectListener.class)) {
            listener.tabSelected(new TabSelectEvent(this, page));
        }
    }

    /** Host side: a wizard button is clicked while this page is shown. */
    public void markStep() {
        stepFrom = getCurrentTab();
    }

    /**
     * Host side: a wizard button picks the page that many places after (before) the current one; at an end
     * nothing moves, nor when a plug-in showed another page since the button was clicked.
     */
    public void step(int delta) {
        String from = stepFrom;
        stepFrom = null;
        if (from != null && !from.equals(getCurrentTab())) {
            return;
        }
        List<String> pages = pages();
        int at = pages.indexOf(getCurrentTab()) + delta;
        if (at >= 0 && at < pages.size() && pages.indexOf(getCurrentTab()) >= 0) {
            select(pages.get(at));
        }
    }

    /** The TabPage controls listed after the tab in the form file (all of them when none follows it). */
    private List<String> pages() {
        Forms.Form form = getView() == null || getView().getFormShowParameter() == null ? null
                : Forms.get(getView().getFormShowParameter().getFormId());
        List<String> all = new ArrayList<>();
        List<String> after = new ArrayList<>();
        boolean afterTab = false;
        for (Map.Entry<String, String> control : form == null ? Map.<String, String>of().entrySet() : form.controls.entrySet()) {
            if ("TabPage".equals(control.getValue())) {
                all.add(control.getKey());
                if (afterTab) {
                    after.add(control.getKey());
                }
            }
            afterTab = afterTab || control.getKey().equals(getKey());
        }
        return after.isEmpty() ? all : after;
    }

    private String firstPage() {
        List<String> pages = pages();
        return pages.isEmpty() ? null : pages.get(0);
    }

    @Override
    public String toString() {
        return "current tab " + getCurrentTab();
    }
}
