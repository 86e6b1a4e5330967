/*
 * Opens an agent's configuration tab the way the agent detail page does. A recording parent is
 * created first. The tab's show parameter is set to EDIT and given the agent id, the parent's page
 * id and the operate flag, and it is then opened as a dialog of that parent. Callers keep the
 * returned parent to read save tips, and take the tab itself from Host.lastOpened().
 */
package kd.ai.chatbi.plugin.agent;

import kd.ai.chatbi.plugin.DialogParentPlugin;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/** Opens an agent's tab as the agent detail does: in EDIT, with the agent id, under a parent view. */
final class AgentTabs {
    /**
     * Holds only static helpers and is never instantiated.
     */
    private AgentTabs() {
    }

    /** Opens the tab bill; returns the parent view (messages of the tab's save land there); the tab is Host.lastOpened(). */
    static FormView open(String formId, Object pkId, long agentBaseId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        return open(p, agentBaseId);
    }

    /**
     * Works for any show parameter and overwrites its status and the three custom parameters. The
     * dialog action id is the form id, so each tab's callback can be told apart by the form it
     * came from.
     */
    static FormView open(FormShowParameter p, long agentBaseId) {
        DialogParentPlugin opener = DialogParentPlugin.open();
        FormView parent = (FormView) opener.getView();
        p.setStatus(OperationStatus.EDIT);
        p.setCustomParam("agentInfo_agentBaseId", agentBaseId);
        p.setCustomParam("agentPageId", parent.getPageId());
        p.setCustomParam("operate", "EDIT");
        opener.openDialog(p, p.getFormId());
        return parent;
    }
}
