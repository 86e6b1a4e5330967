// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

/** Whom to call when a child form closes: the plug-in (or other listener) and the action id. */
public class CloseCallBack {
    private Object plugin;
    private String actionId;

    public CloseCallBack() {
    }
    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }
    public Object getPlugin() { return plugin; }
    public String getActionId() { return actionId; }
}
