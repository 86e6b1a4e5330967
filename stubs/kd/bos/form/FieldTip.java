// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

public class FieldTip {
    public FieldTip() {
    }
    public FieldTip(FieldTip.FieldTipsLevel a0, FieldTip.FieldTipsTypes a1, String a2, String a3) {
    }
    public void setSuccess(boolean a0) { }
    public static enum FieldTipsLevel {
        Info, Error;
    }
    public static enum FieldTipsTypes {
        others;
    }
}
