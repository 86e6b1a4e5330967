// Stand-in for the host platform API (kd.bos); not the real host.
package kd.bos.form;

/** Whom to call when the user answers a confirmation: the callback id and the plug-in. */
public class ConfirmCallBackListener {
    private String callBackId;
    private Object plugin;

    public ConfirmCallBackListener() {
    }
    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }
    public String getCallBackId() { return callBackId; }
    public Object getPlugin() { return plugin; }
}
