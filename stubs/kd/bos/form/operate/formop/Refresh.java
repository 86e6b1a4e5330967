// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.FormOperate;

/** The "refresh" operation. */
public class Refresh extends FormOperate {
    public Refresh() {
    }
}
