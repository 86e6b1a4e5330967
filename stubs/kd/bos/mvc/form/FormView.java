// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.mvc.form;

import chatbi.host.Forms;
import chatbi.host.Host;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageTypes;
import kd.bos.form.PageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;

/**
 * An open page: form file, show parameter, model, plug-ins, controls (made on first lookup by the
 * class the form file names), page cache, the messages shown on it, confirmations waiting for an
 * answer, the data returned to the parent. chatbi.host.Host opens, dispatches and closes views.
 */
public class FormView implements IFormView {
    /** A message shown on the view: kind (message, tip, error, success, errmessage, confirm, fieldtip, url) and text. */
    public static final class Message {
        public final String kind;
        public final String text;

        public Message(String kind, String text) {
            this.kind = kind;
            this.text = text;
        }
        @Override
        public String toString() { return kind + ": " + text; }
    }

    /** A confirmation waiting for the user's answer. */
    public static final class Confirm {
        public final String message;
        public final MessageBoxOptions options;
        public final ConfirmCallBackListener listener;

        public Confirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
            this.message = message;
            this.options = options;
            this.listener = listener;
        }
    }

    private String formId;
    private String pageId;
    private Forms.Form form;
    private FormShowParameter parameter;
    private FormView parent;
    private FormModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final PageCache pageCache = new PageCache();
    private final List<Message> messages = new ArrayList<>();
    private final Deque<Confirm> confirms = new ArrayDeque<>();
    private final List<FormView> children = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Map<String, Object>> metadata = new HashMap<>();
    private OperationStatus status;
    private Object returnData;
    private boolean dataReturned;
    private boolean closed;
    private String title;

    public FormView() {
    }

    /** Host side: sets up the view before its plug-ins are made. */
    public void init(String formId, String pageId, Forms.Form form, FormShowParameter parameter, FormView parent) {
        this.formId = formId;
        this.pageId = pageId;
        this.form = form;
        this.parameter = parameter;
        this.parent = parent;
        this.status = parameter.getStatus();
    }

    public String getFormId() { return formId; }
    public Forms.Form getForm() { return form; }
    public List<AbstractFormPlugin> getPlugins() { return plugins; }
    public Map<String, Control> getControls() { return controls; }
    public List<Message> getMessages() { return messages; }
    public Deque<Confirm> getConfirms() { return confirms; }
    public List<FormView> getChildren() { return children; }
    public Object getReturnData() { return returnData; }
    public boolean isDataReturned() { return dataReturned; }
    public boolean isClosed() { return closed; }
    public void setClosed(boolean closed) { this.closed = closed; }
    public void setModel(FormModel model) { this.model = model; }
    public String getTitle() { return title; }

    /** Whether a control was hidden (setVisible false) or disabled (setEnable false); shown when never set. */
    public boolean isVisible(String key) { return visible.getOrDefault(key, true); }
    public boolean isEnabled(String key) { return enabled.getOrDefault(key, true); }

    /** Keys of the controls hidden now. */
    public List<String> getHiddenKeys() {
        List<String> keys = new ArrayList<>();
        visible.forEach((k, v) -> {
            if (!v) {
                keys.add(k);
            }
        });
        return keys;
    }

    /** Records a message and echoes it through the host. */
    public void record(String kind, String text) {
        Message m = new Message(kind, text);
        messages.add(m);
        Host.echo(this, m);
    }

    @Override
    public void close() { Host.close(this); }
    @Override
    public void createControlIndex(List<Control> list) { }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = Host.createControl(this, key);
            controls.put(key, c);
        }
        return (T) c;
    }

    @Override
    public FormShowParameter getFormShowParameter() { return parameter; }
    @Override
    public FormModel getModel() { return model; }
    @Override
    public PageCache getPageCache() { return pageCache; }
    @Override
    public String getPageId() { return pageId; }
    @Override
    public IFormView getParentView() { return parent; }

    /**
     * The requested type is ignored: every call builds a new FormViewPluginProxy over this view's
     * plug-ins and casts it to T, unlike the host, which returns the service registered for that
     * type.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) { return (T) new FormViewPluginProxy(plugins, this); }

    @Override
    public IFormView getView(String id) { return Host.view(id); }
    /**
     * This stub does nothing here and showLoading below does nothing either, unlike the host,
     * where they hide and show a loading mask on the page.
     */
    @Override
    public void hideLoading() { }
    @Override
    public OperationResult invokeOperation(String operateKey) { return Host.operate(this, operateKey, null); }
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) { return Host.operate(this, operateKey, option); }
    @Override
    public void openUrl(String url) { record("url", url); }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        dataReturned = true;
    }

    @Override
    public void sendFormAction(IFormView view) { }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            enabled.put(k, Boolean.TRUE.equals(enable));
        }
    }
    /**
     * The row and keys are ignored here, so per-row enabling has no effect and isEnabled never
     * sees it, unlike the host, which enables or disables those fields in that entry row.
     */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) { }
    @Override
    public void setFormTitle(LocaleString t) { title = t == null ? null : t.toString(); }
    @Override
    public OperationStatus getStatus() { return status; }
    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
        parameter.setStatus(status);
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String k : keys) {
            visible.put(k, Boolean.TRUE.equals(show));
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        confirms.add(new Confirm(message, options, listener));
        record("confirm", message);
    }
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonNames) {
        confirms.add(new Confirm(message, options, listener));
        record("confirm", detail == null || detail.isEmpty() ? message : message + " (" + detail + ")");
    }
    @Override
    public void showErrMessage(String message, String title) { record("errmessage", title == null ? message : message + " (" + title + ")"); }
    @Override
    public void showErrorNotification(String message) { record("error", message); }
    @Override
    public void showFieldTip(FieldTip tip) { record("fieldtip", String.valueOf(tip)); }
    @Override
    public void showForm(FormShowParameter p) { Host.show(this, p); }
    @Override
    public void showLoading(LocaleString message) { }
    @Override
    public void showMessage(String message) { record("message", message); }
    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        record("message", detail == null || detail.isEmpty() ? message : message + " (" + detail + ")");
    }
    @Override
    public void showSuccessNotification(String message) { record("success", message); }
    @Override
    public void showTipNotification(String message) { record("tip", message); }
    /**
     * The duration is ignored and the tip is recorded like any other, unlike the host, where it
     * sets how long the tip stays shown.
     */
    @Override
    public void showTipNotification(String message, Integer duration) { record("tip", message); }
    @Override
    public void updateControlMetadata(String key, Map<String, Object> meta) { metadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(meta); }
    /** The metadata the plug-ins sent the client for a control (style, colours ...), merged over the calls. */
    public Map<String, Object> getControlMetadata(String key) { return metadata.getOrDefault(key, Map.of()); }
    /**
     * This stub does nothing here, unlike the host, which refreshes the whole page on the client;
     * only the keyed overload below acts, and only for a data grid.
     */
    @Override
    public void updateView() { }
    @Override
    public void updateView(String key) {
        if (getControl(key) instanceof kd.bos.form.control.grid.DataGrid) {
            ((kd.bos.form.control.grid.DataGrid) getControl(key)).bindData(); // a data grid asks its listeners for columns and rows again
        }
    }

    @Override
    public String toString() { return formId + " (" + pageId + ")"; }
}
