// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate() {
    }
}
