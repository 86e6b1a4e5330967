// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;

public class FormConfig {
    public FormConfig() {
    }
    public LocaleString getCaption() { return null; }
    public String getF7ListFormId() { return null; }
    public List<Plugin> getPlugins() { return null; }
}
