/*
 * Intercepts operations on the workflow list before they run. Each operation first goes through
 * checkUserIdentifyKey, which guards delete, enable, disable, new and reloadpreset with a
 * per-session identity check. When that check fails, it cancels the operation and opens an
 * identity form. Preset workflows are then blocked from enable, disable and delete. Enable and
 * disable write the status field directly and save it, and delete is cancelled when an assistant
 * or another workflow's tool entry references the workflow. Reloadpreset re-runs the preset
 * initialisation and refreshes the list, and list hyperlink clicks pass the same session check.
 */
package kd.ai.chatbi.plugin.wfengine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.engine.WorkflowDefaultInit;
import kd.ai.chatbi.utils.CacheUtils;
import kd.ai.chatbi.utils.SystemPropertyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ChatBiWorkflowListFormPlugin extends AbstractListPlugin {

    /**
     * Cache entry name, paired with the global session id so that the identity flag is kept
     * separately for each session.
     */
    private static final String cacheKey = "workflow_userIdentifyKey";
    /**
     * Lifetime passed to CacheUtils.set each time a cached identity is found, so every guarded
     * action renews the entry.
     */
    private static final int timeout = 3600;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        // A false result means the operation was already cancelled and the identity form opened,
        // so nothing below may run.
        boolean check = checkUserIdentifyKey(args);
        if (!check) {
            return;
        }

        // Loads the selected rows as full workflow objects and stops at the first row whose
        // ispreset is "1"; that single row cancels the operation for the whole selection.
        if ("enable".equalsIgnoreCase(operateKey) || "disable".equalsIgnoreCase(operateKey) || "delete".equalsIgnoreCase(operateKey)) {
            // 预置工作流不允许启用、禁用或删除
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            MainEntityType assistantType = EntityMetadataCache.getDataEntityType("chatbi_workflow");
            DynamicObject[] load = BusinessDataServiceHelper.load(primaryKeyValues, assistantType);
            for (DynamicObject dynamicObject : load) {
                String ispreset = dynamicObject.getString("ispreset");
                if ("1".equals(ispreset)) {
                    this.getView().showTipNotification("预置工作流不允许此操作。");
                    args.setCancel(true);
                    return;
                }
            }
        }
        // Status is written as "1" for enable and "0" for disable on every selected row and saved
        // in one call, then the list is refreshed so the new state shows.
        if ("enable".equalsIgnoreCase(operateKey) || "disable".equalsIgnoreCase(operateKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            MainEntityType assistantType = EntityMetadataCache.getDataEntityType("chatbi_workflow");
            DynamicObject[] load = BusinessDataServiceHelper.load(primaryKeyValues, assistantType);
            for (DynamicObject dynamicObject : load) {
                dynamicObject.set("status", "enable".equalsIgnoreCase(operateKey) ? "1" : "0");
            }
            SaveServiceHelper.save(load);
            ((IListView) this.getView()).refresh();
            this.getView().showSuccessNotification("操作成功");
        }
        // 如果有小助手或其他工作流的工具引用了，则不允许删除
        else if ("delete".equalsIgnoreCase(operateKey)) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            // Every enabled assistant is loaded, and all of their entry rows are searched for
            // conn_workflowid references.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("chatbi_assistant", "id,entryentity.conn_workflowid", new QFilter[] {new QFilter("enable", "=", "1")});
            // Workflows are loaded with their tool entries because one workflow can be referenced
            // by another as a tool model.
            DynamicObject[] toolObjets = BusinessDataServiceHelper.load("chatbi_workflow","id,entryentity_tool.tool_model",null);
            // The reference check is skipped only when no enabled assistant was found and the tool
            // query returned null.
            if ((dynamicObjects == null || dynamicObjects.length == 0) && toolObjets == null) {
                return;
            }
            // 获取所有引用的工作流id
            List<DynamicObject> entryentity = new ArrayList<>();
            if (dynamicObjects != null) {
                for (DynamicObject assistant : dynamicObjects) {
                    entryentity.addAll(assistant.getDynamicObjectCollection("entryentity"));
                }
            }
            // Each selected row is checked first against assistant entries and then against tool
            // entries; the first match cancels the delete and reports the referenced workflow's
            // number. Keys are compared as strings, so a selected key 1001L matches a referenced
            // pk 1001L through "1001".
            for (ListSelectedRow row : selectedRows) {
                if (entryentity != null) {
                    for (DynamicObject entity : entryentity) {
                        DynamicObject connWorkflowid = entity.getDynamicObject("conn_workflowid");
                        if (connWorkflowid == null) {
                            continue;
                        }
                        if (StringUtils.equals(String.valueOf(row.getPrimaryKeyValue()), String.valueOf(connWorkflowid.getPkValue()))) {
                            args.setCancel(true);
                            String number = connWorkflowid.getString("number");
                            this.getView().showTipNotification("工作流【" + number + "】已被引用，不允许删除");
                            return;
                        }
                    }
                }
                if(toolObjets!=null){
                    for(DynamicObject entity : toolObjets){
                        DynamicObjectCollection toolentryentity = entity.getDynamicObjectCollection("entryentity_tool");
                        if(toolentryentity.size()> 0){
                            for (DynamicObject toolentity : toolentryentity) {
                                DynamicObject baseWorkentity = toolentity.getDynamicObject("tool_model");
                                if (baseWorkentity == null) {
                                    continue;
                                }
                                if (StringUtils.equals(String.valueOf(row.getPrimaryKeyValue()), String.valueOf(baseWorkentity.getPkValue()))) {
                                    args.setCancel(true);
                                    String number = baseWorkentity.getString("number");
                                    this.getView().showTipNotification("工作流【" + number + "】已被引用，不允许删除");
                                    return;
                                }
                            }
                        }
                    }
                }
            }

        } else if ("reloadpreset".equalsIgnoreCase(operateKey)) {
            // Reload runs inside beforeDoOperation without cancelling args, and the notice and
            // refresh follow the re-initialisation.
            WorkflowDefaultInit.reload();
            this.getView().showSuccessNotification("初始化预置工作流成功。");
            ((IListView) this.getView()).refresh();
        }
    }

    /**
     * 添加租户级校验身份的配置的控制,打开指定配置可以跳过身份校验
     */
    private boolean checkUserIdentifyKey(BeforeDoOperationEventArgs args) {
        // A tenant property equal to "true" skips the identity check entirely; any other value,
        // including the default "false", keeps it.
        String propertyByTenant = SystemPropertyUtils.getPropertyByTenant("cbi_chat_record_log_show", "false");
        if ("true".equals(propertyByTenant)) {
            return true;
        }
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Operations outside this set pass without any identity check.
        if (!"delete".equalsIgnoreCase(operateKey) && !"enable".equalsIgnoreCase(operateKey) && !"disable".equalsIgnoreCase(operateKey) && !"new".equalsIgnoreCase(operateKey) && !"reloadpreset".equals(operateKey)) {
            return true;
        }
        // Any non-null cached value for this session counts as a confirmed identity; the value
        // itself is not inspected.
        String s = CacheUtils.get(cacheKey, RequestContext.get().getGlobalSessionId());
        // On a miss the operation is cancelled and chatbi_user_identify opens modally; the
        // cancelled operation is not resumed by this method.
        if (s == null) {
            args.setCancel(true);
            // 弹出输入用户身份的窗口
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("chatbi_user_identify");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
            return false;
        } else {
            // Re-setting the entry renews its lifetime, so the confirmation lapses only after a
            // full timeout with no guarded action or link click.
            CacheUtils.set(cacheKey, RequestContext.get().getGlobalSessionId(), "true", timeout);
            return true;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // 添加租户级校验身份的配置的控制,打开指定配置可以跳过身份校验
        String propertyByTenant = SystemPropertyUtils.getPropertyByTenant("cbi_chat_record_log_show", "false");
        if ("true".equals(propertyByTenant)) {
            return;
        }

        // Same session check as checkUserIdentifyKey, applied to every hyperlink click with no
        // filtering by operation; a miss cancels the click and opens the identity form.
        String s = CacheUtils.get(cacheKey, RequestContext.get().getGlobalSessionId());
        if (s == null) {
            args.setCancel(true);
            // 弹出输入用户身份的窗口
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("chatbi_user_identify");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);
        } else {
            CacheUtils.set(cacheKey, RequestContext.get().getGlobalSessionId(), "true", timeout);
        }
    }
}
