/*
 * open fetches the first plugin of the hosted parent form. openDialog sets a close callback that
 * names this plugin and the given action id, then shows the dialog. When the dialog closes, the
 * host calls closedCallBack, which records the event for the test to inspect.
 */
package kd.ai.chatbi.plugin;

import java.util.ArrayList;
import java.util.List;

import chatbi.host.Host;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Test parent form (form test_dialog_parent): opens a dialog with a close callback and keeps the
 * callbacks it gets.
 */
public class DialogParentPlugin extends AbstractFormPlugin {

    /**
     * Events are appended in arrival order and never removed.
     */
    public final List<ClosedCallBackEvent> callBacks = new ArrayList<>();

    /** Opens the parent form; its plugin is returned. */
    public static DialogParentPlugin open() {
        return (DialogParentPlugin) Host.open("test_dialog_parent", null).getPlugins().get(0);
    }

    public void openDialog(FormShowParameter parameter, String actionId) {
        parameter.setCloseCallBack(new CloseCallBack(this, actionId));
        getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        callBacks.add(evt);
    }
}
