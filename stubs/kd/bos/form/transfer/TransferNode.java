// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.transfer;

public class TransferNode {
    public TransferNode() {
    }
    public TransferNode(String a0, String a1, boolean a2) {
    }
}
