// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

public class CloseCallBack {
    public CloseCallBack() {
    }
    public CloseCallBack(Object a0, String a1) {
    }
}
