// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.ext.form.control;

import java.util.List;
import kd.bos.entity.ListboxItem;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;

public class Listbox extends Control {
    public Listbox() {
    }
    public void activeItem(String a0) { }
    public void addItems(List<ListboxItem> a0) { }
    public void addListboxClickListener(ListboxClickListener a0) { }
    public String getKey() { return null; }
}
