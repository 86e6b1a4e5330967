// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

import chatbi.host.Forms;
import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.Plugin;

public class FormMetadataCache {
    public FormMetadataCache() {
    }

    /** The configuration of the list form of a bill entity (or of the form itself when it is a list). */
    public static FormConfig getListFormConfig(String billFormId) {
        Forms.Form list = Forms.listOf(billFormId);
        return config(list != null ? list.id : billFormId);
    }

    public static FormConfig getFormConfig(String formId) {
        return config(formId);
    }

    private static FormConfig config(String formId) {
        Forms.Form f = Forms.get(formId);
        List<Plugin> plugins = new ArrayList<>();
        if (f == null) {
            return new FormConfig(new LocaleString(formId), null, plugins);
        }
        for (String p : f.plugins) {
            plugins.add(new Plugin(p));
        }
        return new FormConfig(new LocaleString(f.caption != null ? f.caption : formId), f.f7ListFormId, plugins);
    }
}
