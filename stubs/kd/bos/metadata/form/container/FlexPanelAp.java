// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

/** Metadata of a flex panel. */
public class FlexPanelAp extends ContainerAp {
    public FlexPanelAp() {
    }
    @Override
    protected String getType() { return "flexpanel"; }
}
