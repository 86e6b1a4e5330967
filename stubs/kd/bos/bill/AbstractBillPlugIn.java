// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Base of bill plug-ins (same callbacks as form plug-ins; the view is a BillView). */
public class AbstractBillPlugIn extends AbstractFormPlugin {
    public AbstractBillPlugIn() {
    }
}
