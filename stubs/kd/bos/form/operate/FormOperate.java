// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate {
    public FormOperate() {
    }
    public String getOperateKey() { return null; }
    public OperateOption getOption() { return null; }
}
