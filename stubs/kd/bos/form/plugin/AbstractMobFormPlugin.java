// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.plugin;

import java.util.EventObject;
import kd.bos.form.IFormView;

public class AbstractMobFormPlugin extends AbstractFormPlugin {
    public AbstractMobFormPlugin() {
    }
    public void afterBindData(EventObject a0) { }
    public IFormView getView() { return null; }
}
