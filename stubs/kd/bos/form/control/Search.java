// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    public Search() {
    }
    public void addEnterListener(SearchEnterListener a0) { }
}
