// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.field;

import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

/** A base data field editor: picking a value (F7) calls the before and after F7 select listeners. */
public class BasedataEdit extends FieldEdit {
    public BasedataEdit() {
    }
    public void addAfterF7SelectListener(AfterF7SelectListener a0) { addListener(AfterF7SelectListener.class, a0); }
    public void addBeforeF7SelectListener(BeforeF7SelectListener a0) { addListener(BeforeF7SelectListener.class, a0); }
}
