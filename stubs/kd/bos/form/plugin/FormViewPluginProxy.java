// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;
import kd.bos.form.IClientViewProxy;

/** The view's service that lists its plug-ins; client actions do nothing. */
public class FormViewPluginProxy implements IClientViewProxy {
    private final List<IFormPlugin> plugins = new ArrayList<>();

    public FormViewPluginProxy() {
    }
    public FormViewPluginProxy(List<? extends IFormPlugin> plugins) {
        this.plugins.addAll(plugins);
    }
    public List<IFormPlugin> getPlugIns() { return plugins; }
}
