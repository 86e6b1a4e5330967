// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.mvc.bill;

import kd.bos.mvc.form.FormView;

/** The view of a bill: a form view whose model holds one row of the bill entity. */
public class BillView extends FormView {
    public BillView() {
    }
}
