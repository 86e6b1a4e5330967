// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadListener;

/** A toolbar: its items are clicked (item click listeners) and may upload files (upload listeners). */
public class Toolbar extends Control {
    public Toolbar() {
    }
    public void addClickListener(ClickListener a0) { addListener(ClickListener.class, a0); }
    public void addItemClickListener(ItemClickListener a0) { addListener(ItemClickListener.class, a0); }
    public void addUploadListener(UploadListener a0) { addListener(UploadListener.class, a0); }
}
