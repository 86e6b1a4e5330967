// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

public class ConfirmCallBackListener {
    public ConfirmCallBackListener() {
    }
    public ConfirmCallBackListener(String a0, Object a1) {
    }
}
