/*
 * Drives a four-tab wizard that exports preset scripts as a downloadable zip. On a new form it
 * copies each connection entry of a chatbi_assistant record into the linkconfig grid, tagging
 * every row with the assistant id and its entry id. The next and last operations step through tab1
 * to tab4 and toggle the next and last buttons so that neither can move past an end. The ok
 * operation gathers the rows selected in the system, workflow, link and agent lists, and asks
 * ScriptService for script URLs and file names. It then writes a chatbi.xml manifest listing those
 * names and zips everything into a temporary file that the view opens.
 */
package kd.ai.chatbi.plugin;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.chatbi.service.ScriptService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @description 导出脚本插件
 */
public class ChatBiExportScriptPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The load uses an empty filter array, so whichever chatbi_assistant record it returns
        // supplies the connections; the listed fields are the only ones read below.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("chatbi_assistant",
                "id, entryentity.conn_number,entryentity.conn_name," +
                        "entryentity.conn_type,entryentity.conn_adapt,entryentity.conn_theme," +
                        "entryentity.conn_agent,entryentity.conn_workflowid,entryentity.conn_enable", new QFilter[0]);

        DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
        //每条连接配置生成一行
        this.getModel().batchCreateNewEntryRow("linkconfig", entryentity.size());
        for(int i = 0; i< entryentity.size();i++){
            DynamicObject row = entryentity.get(i);
            this.getModel().setValue("conn_number",row.getString("conn_number"), i);
            this.getModel().setValue("conn_name",row.getString("conn_name"), i);
            this.getModel().setValue("conn_type",row.getString("conn_type"), i);
            this.getModel().setValue("conn_adapt",row.getString("conn_adapt"), i);
            this.getModel().setValue("conn_themename",row.getString("conn_theme"), i);
            this.getModel().setValue("conn_agentname",row.getString("conn_agent"), i);
            // The workflow is a reference, so its name is copied, or null when no workflow is set.
            this.getModel().setValue("conn_workflowidname",
                    Optional.ofNullable(row.getDynamicObject("conn_workflowid")).map(d->d.getString("name")).orElse(null), i);
            this.getModel().setValue("conn_enable",row.get("conn_enable"), i);
            // Every row carries the same assistant id; exportScript reads it back from the first
            // row only.
            this.getModel().setValue("connid",dynamicObject.get("id"),i);
            // connentryid keeps the source entry's primary key, so selected grid rows can be
            // mapped back to assistant entries at export time.
            this.getModel().setValue("connentryid",row.getPkValue(),i);
        }



    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The form first shows tab1, so the back button starts disabled there.
        Tab tab = this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        if("tab1".equals(currentTab)){
            //禁用返回按钮
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"last"});
        }
    }

    /**
     * tab切换控制
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        // Navigation is handled here without cancelling the operation; only the active tab and the
        // button states change.
        if("ok".equals(formOperate.getOperateKey())){
            exportScript();
        }else if("next".equals(formOperate.getOperateKey())){
            Tab tab = this.getControl("tabap");
            String currentTab = tab.getCurrentTab();
            // Forward steps go tab1 to tab2 to tab3 to tab4. Each step enables last, and reaching
            // tab4 disables next. On tab4 no branch matches, so next does nothing.
            if("tab1".equals(currentTab)){
                tab.activeTab("tab2");
                //启用返回按钮
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"last"});
            }else if("tab2".equals(currentTab)){
                tab.activeTab("tab3");
                //启用返回按钮
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"last"});
            }else if("tab3".equals(currentTab)){
                tab.activeTab("tab4");
                //禁用下一步按钮
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"next"});
                //启用返回按钮
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"last"});
            }
        }else if("last".equals(formOperate.getOperateKey())){
            Tab tab = this.getControl("tabap");
            String currentTab = tab.getCurrentTab();
            // Backward steps mirror the forward ones: each step enables next, and reaching tab1
            // disables last again.
            if("tab4".equals(currentTab)){
                tab.activeTab("tab3");
                //启用下一步按钮
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"next"});
            }else if("tab3".equals(currentTab)){
                tab.activeTab("tab2");
                //启用下一步按钮
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"next"});
            }else if("tab2".equals(currentTab)){
                tab.activeTab("tab1");
                //启用下一步按钮
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"next"});
                //禁用返回按钮
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"last"});
            }
        }
    }

    /**
     * 根据tab页选择的数据进行脚本导出
     */
    private void exportScript(){
        BillList sybill = this.getControl("systemconfig");
        //获取选中的sybill数据
        ListSelectedRowCollection sySelectedRows = sybill.getSelectedRows();
        BillList wfbill = this.getControl("workflowconfig");
        //获取选中的wfbill数据
        ListSelectedRowCollection wfSelectedRows = wfbill.getSelectedRows();
        EntryGrid linkbill = this.getControl("linkconfig");
        int[] sllinkRowIndexs = linkbill.getSelectRows();
        BillList asInfo = this.getControl("agentinfo");
        ListSelectedRowCollection asRows = asInfo.getSelectedRows();

        // An export needs at least one selection in any of the four lists; when all are empty,
        // only a tip is shown and nothing is called.
        if(sySelectedRows.isEmpty() && wfSelectedRows.isEmpty() && sllinkRowIndexs.length == 0 && asRows.isEmpty()){
            this.getView().showTipNotification("请至少选择一个导出项目。");
            return;
        }
        try {
            ScriptService scriptService = (ScriptService) ServiceFactory.getService("ScriptService");
            //获取选中行的id
            List<String> sybillList = sySelectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).map(String::valueOf).collect(Collectors.toList());
            List<String> wfbillList = wfSelectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).map(String::valueOf).collect(Collectors.toList());
            //获取连接详情部分id和连接id
            DynamicObjectCollection connSelectedRows = this.getModel().getEntryEntity("linkconfig");
            // The connection id comes from the first grid row because every row holds the same
            // assistant id; it is null only when the grid is empty.
            String connid = connSelectedRows.isEmpty() ? null : connSelectedRows.get(0).getString("connid");
            List<String> connEntryIdlist = new ArrayList<>(connSelectedRows.size());
            // Selected indexes refer to grid rows in entry order, so selected indexes [0, 2] yield
            // the connentryid of rows 0 and 2.
            for (int sllinkRowIndex : sllinkRowIndexs) {
                connEntryIdlist.add(connSelectedRows.get(sllinkRowIndex).getString("connentryid"));
            }
            // The returned map is read for "urls" and "fileNames" lists. Copying them into new
            // ArrayLists lets the agent scripts be appended below.
            Map<String, List<String>> systemScript = scriptService.getSystemScript(sybillList, wfbillList, connid, connEntryIdlist);
            List<String> urlList = new ArrayList<>(systemScript.get("urls"));
            List<String> fileNameList = new ArrayList<>(systemScript.get("fileNames"));
            // There is one getAgentScript call per selected agent; its URLs and file names are
            // appended in the same order, so the two lists stay aligned.
            for (ListSelectedRow asRow : asRows) {
                Long agentId = (Long) asRow.getPrimaryKeyValue();
                Map<String, List<String>> agentScript = scriptService.getAgentScript(agentId);
                urlList.addAll(agentScript.get("urls"));
                fileNameList.addAll(agentScript.get("fileNames"));
            }
            StringBuilder chatbi = new StringBuilder();
            // The manifest declares each file name as a KSQL script split on ";" against dbkey
            // aidb. For example, the file name "a.sql" produces a SqlScript element whose text is
            // preinsdata/a.sql.
            chatbi.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            chatbi.append("<DataModel dympath=\"metadata\" xmlpath=\"preinsdata/xml\">\n");
            for(String fn:fileNameList){
                chatbi.append("<SqlScript Type=\"KSQL\" Separator=\";\" dbkey=\"aidb\">").append("preinsdata/").append(fn).append("</SqlScript>\n");
            }
            chatbi.append("</DataModel>");

            // The manifest is stored in the temp file cache for 300 seconds, and its URL is added
            // so that it is zipped together with the scripts.
            String chatbiXmlUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("/chatbi/chatbi.xml", chatbi.toString().getBytes(StandardCharsets.UTF_8), 300);
            urlList.add(chatbiXmlUrl);
            // The timestamp runs to the second, so exports started in different seconds get
            // distinct zip names.
            String dateStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
            String zipName = "ChatBI预置脚本_"+dateStr+".zip";
            // compress bundles every collected URL into one zip, also kept for 300 seconds, and
            // the resulting URL is opened in the view.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().compress(zipName, urlList.toArray(new String[0]), 300);
            this.getView().openUrl(url);
        }catch (KDBizException kdBizException){
            this.getView().showErrorNotification(kdBizException.getMessage());
        }catch (Exception e){
            this.getView().showErrMessage(e.getMessage(),"导出脚本失败。");
        }
    }


}
