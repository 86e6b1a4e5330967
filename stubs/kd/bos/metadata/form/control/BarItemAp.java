// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.form.control;

/** Metadata of a toolbar item. */
public class BarItemAp extends ButtonAp {
    public BarItemAp() {
    }
    @Override
    protected String getType() { return "baritem"; }
}
