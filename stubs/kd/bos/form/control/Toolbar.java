// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.UploadListener;

/** A toolbar: its items are clicked (item click listeners) and may upload files (upload listeners). */
public class Toolbar extends Control {
    public Toolbar() {
    }
    public void addClickListener(ClickListener listener) { addListener(ClickListener.class, listener); }
    public void addItemClickListener(ItemClickListener listener) { addListener(ItemClickListener.class, listener); }
    public void addUploadListener(UploadListener listener) { addListener(UploadListener.class, listener); }
}
