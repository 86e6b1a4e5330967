/*
 * Shows connection info from the caller: the "data" custom parameter is turned into text with
 * toString and written into "conn_info" before binding.
 */
package kd.ai.chatbi.plugin.agent;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

public class AgentConnectMessagePlugin extends AbstractFormPlugin {
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Object originData = this.getView().getFormShowParameter().getCustomParam("data");
        getModel().setValue("conn_info", originData.toString());
    }
}
