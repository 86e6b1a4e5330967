// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.entity.commonfield;

public class TextField {
    public TextField() {
    }
    public void setDefValue(String a0) { }
    public void setId(String a0) { }
    public void setKey(String a0) { }
}
