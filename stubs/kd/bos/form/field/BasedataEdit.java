// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.field;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

/** A base data field editor: picking a value (F7) calls the before and after F7 select listeners. */
public class BasedataEdit extends FieldEdit {
    public BasedataEdit() {
    }
    public void addAfterF7SelectListener(AfterF7SelectListener listener) { addListener(AfterF7SelectListener.class, listener); }
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) { addListener(BeforeF7SelectListener.class, listener); }
}
