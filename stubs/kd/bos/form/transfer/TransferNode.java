// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.transfer;

/** An item of a transfer container: id, text and whether it is disabled. */
public class TransferNode {
    private String id;
    private String text;
    private boolean disabled;

    public TransferNode() {
    }
    public TransferNode(String id, String text, boolean disabled) {
        this.id = id;
        this.text = text;
        this.disabled = disabled;
    }
    public String getId() { return id; }
    public String getText() { return text; }
    public boolean isDisabled() { return disabled; }
}
