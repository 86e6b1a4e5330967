// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

/** A text field editor; its button calls the click listeners. */
public class TextEdit extends FieldEdit {
    public TextEdit() {
    }
    public void addButtonClickListener(ClickListener listener) { addListener(ClickListener.class, listener); }
}
