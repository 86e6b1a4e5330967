// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.form.IFormView;

/**
 * A control of a view. The view creates it by the class named in the form file and binds key and
 * view. Listeners are kept by their listener interface (addListener(ClickListener.class, plugin));
 * the host calls those of the interface that matches the user's action.
 */
public class Control {
    private String key;
    private IFormView view;
    private String customStyles;
    private final Map<Class<?>, List<Object>> listeners = new LinkedHashMap<>();

    public Control() {
    }

    /** Host side: called once when the view creates the control. */
    public final void bind(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
    public String getCustomeStyles() { return customStyles; }
    public void setCustomeStyles(String customStyles) { this.customStyles = customStyles; }

    /** Registers a listener under its listener interface (added once). */
    public void addListener(Class<?> type, Object listener) {
        List<Object> list = listeners.computeIfAbsent(type, t -> new ArrayList<>());
        if (listener != null && !list.contains(listener)) {
            list.add(listener);
        }
    }

    /** The listeners registered under the interface, in registration order. */
    @SuppressWarnings("unchecked")
    public <T> List<T> getListeners(Class<T> type) {
        return new ArrayList<>((List<T>) listeners.getOrDefault(type, new ArrayList<>()));
    }
}
