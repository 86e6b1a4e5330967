// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.transfer;

/** An item of a transfer container: id, text and whether it is disabled. */
public class TransferNode {
    private String id;
    private String text;
    private boolean disabled;

    public TransferNode() {
    }
    public TransferNode(String a0, String a1, boolean a2) {
        this.id = a0;
        this.text = a1;
        this.disabled = a2;
    }
    public String getId() { return id; }
    public String getText() { return text; }
    public boolean isDisabled() { return disabled; }
}
