// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.plugin;

import java.util.List;
import kd.bos.form.IClientViewProxy;

public class FormViewPluginProxy implements IClientViewProxy {
    public FormViewPluginProxy() {
    }
    public List<IFormPlugin> getPlugIns() { return null; }
}
