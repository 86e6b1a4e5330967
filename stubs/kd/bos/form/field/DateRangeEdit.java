// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class DateRangeEdit extends Control {
    public DateRangeEdit() {
    }
    public String getEndDateFieldKey() { return null; }
    public String getStartDateFieldKey() { return null; }
}
