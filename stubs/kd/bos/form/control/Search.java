// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import java.util.ArrayList;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

/** A search box: keeps the text last searched. */
public class Search extends Control {
    private String searchKey;

    public Search() {
    }
    public void addEnterListener(SearchEnterListener listener) { addListener(SearchEnterListener.class, listener); }
    public String getSearchKey() { return searchKey; }
    public void setSearchKey(String searchKey) { this.searchKey = searchKey; }

    /** Host side: the user searches for the text; the enter listeners are told (search fields: number, name). */
    public void search(String text) {
        searchKey = text;
        for (SearchEnterListener listener : getListeners(SearchEnterListener.class)) {
            listener.search(new SearchEnterEvent(this, text, new ArrayList<>(java.util.List.of("number", "name"))));
        }
    }

    @Override
    public String toString() {
        return "search " + searchKey;
    }
}
