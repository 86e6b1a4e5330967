// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;

/** The view's service that lists its plug-ins; client actions do nothing. */
public class FormViewPluginProxy implements IClientViewProxy {
    private final List<IFormPlugin> plugins = new ArrayList<>();
    private IFormView view;

    public FormViewPluginProxy() {
    }
    public FormViewPluginProxy(List<? extends IFormPlugin> plugins) {
        this.plugins.addAll(plugins);
    }
    public FormViewPluginProxy(List<? extends IFormPlugin> plugins, IFormView view) {
        this(plugins);
        this.view = view;
    }
    public List<IFormPlugin> getPlugIns() { return plugins; }

    /** The rows of an entry grid sent to the client ("data") are kept on the grid. */
    @Override
    public void setEntryProperty(String key, String property, Map<String, Object> value) {
        Object c = view == null ? null : view.getControl(key);
        if ("data".equals(property) && c instanceof kd.bos.form.control.EntryGrid) {
            ((kd.bos.form.control.EntryGrid) c).setClientData(value);
        }
    }

    /** A control's state as the client holds it: a combo's "st" lists its items as [value, {language: caption}]. */
    @Override
    public Map<String, Object> getControlMetaState(String key) {
        Map<String, Object> state = new HashMap<>();
        Object c = view == null ? null : view.getControl(key);
        if (c instanceof ComboEdit) {
            List<Object> items = new ArrayList<>();
            for (ComboItem i : ((ComboEdit) c).getComboItems()) {
                items.add(Arrays.asList(i.getValue(), Map.of(Lang.get().toString(), String.valueOf(i.getCaption()))));
            }
            state.put("st", items);
        }
        return state;
    }
}
