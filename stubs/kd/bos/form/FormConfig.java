// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;

/** A form's configuration from its form file: caption, F7 list form, plug-ins. */
public class FormConfig {
    private LocaleString caption;
    private String f7ListFormId;
    private List<Plugin> plugins = new ArrayList<>();

    public FormConfig() {
    }
    public FormConfig(LocaleString caption, String f7ListFormId, List<Plugin> plugins) {
        this.caption = caption;
        this.f7ListFormId = f7ListFormId;
        this.plugins = plugins;
    }
    public LocaleString getCaption() { return caption; }
    public String getF7ListFormId() { return f7ListFormId; }
    public List<Plugin> getPlugins() { return plugins; }
}
