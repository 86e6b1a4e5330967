// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.operate;

import kd.bos.form.IFormView;

public class DuplicateSubmitHelper {
    public DuplicateSubmitHelper() {
    }
    public static void clean(IFormView view) { }
}
