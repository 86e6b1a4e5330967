// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

/** An embedded page: keeps its address. */
public class IFrame extends Control {
    private String src;

    public IFrame() {
    }
    public String getSrc() { return src; }
    public void setSrc(String src) { this.src = src; }

    @Override
    public String toString() {
        return "src " + src;
    }
}
