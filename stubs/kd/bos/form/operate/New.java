// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.operate;

/** The "new" operation. */
public class New extends FormOperate {
    public New() {
    }
}
