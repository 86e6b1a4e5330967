package kd.ai.chatbi.plugin.agent;

import chatbi.host.Host;
import kd.ai.chatbi.plugin.DialogParentPlugin;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.mvc.form.FormView;

/** Opens an agent's tab bill as the agent detail does: in EDIT, with the agent id, under a parent view. */
final class AgentTabs {
    private AgentTabs() {
    }

    /** The parent view (messages of the tab's save land there); the tab is Host.lastOpened(). */
    static FormView open(String formId, Object pkId, long agentBaseId) {
        FormView parent = Host.open("test_dialog_parent", null);
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        p.setStatus(OperationStatus.EDIT);
        p.setCustomParam("agentInfo_agentBaseId", agentBaseId);
        p.setCustomParam("agentPageId", parent.getPageId());
        ((DialogParentPlugin) parent.getPlugins().get(0)).openDialog(p, formId);
        return parent;
    }
}
