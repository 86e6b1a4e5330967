// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends Control {
    public BasedataEdit() {
    }
    public void addAfterF7SelectListener(AfterF7SelectListener a0) { }
    public void addBeforeF7SelectListener(BeforeF7SelectListener a0) { }
    public String getFieldKey() { return null; }
}
