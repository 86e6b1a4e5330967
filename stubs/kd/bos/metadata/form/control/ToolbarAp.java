// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.ContainerAp;

/** Metadata of a toolbar: its bar items. */
public class ToolbarAp extends ContainerAp {
    public ToolbarAp() {
    }
    @Override
    protected String getType() { return "toolbar"; }
}
