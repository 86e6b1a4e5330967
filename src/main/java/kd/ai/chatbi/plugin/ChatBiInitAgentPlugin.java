/*
 * Lists the published agents that belong to installed assistant packages, so the user can choose
 * which ones to initialize. The cbi_home_config value is read as a JSON object mapping app ids to
 * arrays of agent ids or numbers, and keys starting with "collect_" are skipped. Each matched
 * agent becomes a grid row carrying its cloud id, app id, agent and init status. Rows with status
 * "1" are greyed out and made unselectable. The start operation opens the chatbi_initagent modal
 * with the selected uninitialized agents, and this form closes when that modal closes.
 */
package kd.ai.chatbi.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class ChatBiInitAgentPlugin extends AbstractFormPlugin {

    private Log log = LogFactory.getLog(ChatBiInitAgentPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entFieldEntry = this.getView().getControl("entryentity");
        // The listener runs as each grid row is packaged for the client and decides, row by row,
        // whether that row can be selected.
        entFieldEntry.addPackageDataListener(this::packageData);
        this.getView().setFormTitle(new LocaleString("请选择初始化的智能体"));
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //获取发布状态的智能体
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("cbi_agent_base",
                "id, number, name, initstatus", new QFilter[]{new QFilter("status","=","announced")});
        //获取已安装的助手包
        String homeConfig = ChatBiConfig.getConfigValue("cbi_home_config", "{}");
        //如果没有数据，则不需要初始化
        if("{}".equals(homeConfig)){
            // An empty "{}" config disables the OK button and leaves the grid with no rows.
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"btnok"});
            this.getView().showTipNotification("未找到需要初始化的智能体");
            return;
        }
            // Every key not starting with "collect_" is treated as an app id whose metadata and
            // cloud id are looked up.
            List<Map.Entry<String, Object>> appMap = JSONObject.parseObject(homeConfig).entrySet().stream().filter(entry -> !entry.getKey().startsWith("collect_")).collect(Collectors.toList());
            List<Map<String, Object>> values = new ArrayList<>(4);
            for (Map.Entry<String, Object> entry : appMap) {
                String appid = entry.getKey();
                AppInfo appInfo = AppMetadataCache.getAppInfo(appid);
                String cloudid = appInfo.getCloudId();
                // The value of each remaining entry is cast to a JSON array of agent references.
                JSONArray agentIds = (JSONArray) entry.getValue();
                for (Object agent : agentIds) {
                    Map<String, Object> map = new HashMap<>(4);
                    //拿到id或number对应的智能体
                    DynamicObject agentInfo = Arrays.stream(dynamicObjects).filter(dynamicObject -> {
                        // A reference matches either an agent's id or its number, compared as
                        // strings, so both 123 and "123" match id 123. The first match wins, and
                        // unmatched references are skipped.
                        String id = dynamicObject.getString("id");
                        String number = dynamicObject.getString("number");
                        return id.equals(String.valueOf(agent)) || number.equals(String.valueOf(agent));
                    }).findFirst().orElse(null);
                    if (null == agentInfo) {
                        continue;
                    }
                    map.put("cloudid", cloudid);
                    map.put("appid", appInfo.getId());
                    map.put("agentid", agentInfo.getPkValue());
                    // An empty initstatus is shown as "0", marking the agent as not yet
                    // initialized.
                    map.put("initstatus", StringUtils.isEmpty((String) agentInfo.get("initstatus")) ? "0" : agentInfo.get("initstatus"));
                    values.add(map);
                }

            }
            if(CollectionUtils.isNotEmpty(values)) {
                // Rows are created in one batch so that model row i lines up with values.get(i).
                this.getModel().batchCreateNewEntryRow("entryentity", values.size());
                for(int i=0; i<values.size(); i++) {
                    Map<String, Object> row = values.get(i);
                    this.getModel().setValue("cloudid", row.get("cloudid"), i);
                    this.getModel().setValue("appid", row.get("appid"), i);
                    this.getModel().setValue("agentid", row.get("agentid"), i);
                    this.getModel().setValue("initstatus", row.get("initstatus"), i);
                }
            }
    }

    private void packageData(PackageDataEvent event) {
        //初始化状态为1的行不可选
        boolean isExist = "1".equalsIgnoreCase(event.getRowData().get("initstatus").toString());
        if (isExist) {
            // For initialized rows, f_comment is added to the no-link keys and the row cannot be
            // selected.
            event.getNoLinkKey().add("f_comment");
            event.setCanSelectRow(false);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.beforeBindData(e);
        EntryGrid grid = this.getView().getControl("entryentity");
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        List<Integer> idx = new ArrayList<>();
        for(int i=0; i<entryentity.size();i++){
            String status = entryentity.get(i).getString("initstatus");
            // The indexes of initialized rows are collected and given a grey background, matching
            // the rows that packageData makes unselectable.
            if("1".equals(status)){
                idx.add(i);
            }
        }
        int[] select = idx.stream().mapToInt(Integer::intValue).toArray();
        grid.setRowBackcolor("#e8e9ef", select);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate)args.getSource();
        if ("start".equals(formOperate.getOperateKey())){
            //获取智能体
            EntryGrid grid = this.getView().getControl("entryentity");
            int[] selectRows = grid.getSelectRows();
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            List<Long> agentIds = new ArrayList<>(4);
            // Already initialized rows are skipped even when selected. For example, selecting rows
            // 0 and 1 when row 1 has status "1" sends only row 0's agent.
            for (int i : selectRows) {
                DynamicObject dynamicObject = entryentity.get(i);
                String initstatus = dynamicObject.getString("initstatus");
                if("1".equals(initstatus)){
                    continue;
                }
                // agentid is a reference field; its primary key is the Long id handed to the
                // modal.
                agentIds.add((Long) dynamicObject.getDynamicObject("agentid").getPkValue());
            }
            // When no uninitialized agent is selected, only a tip is shown and no modal opens.
            if(agentIds.size() == 0){
                this.getView().showTipNotification("请至少选中一个智能体");
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("chatbi_initagent");
            // The modal receives the agent ids under the custom parameter key "Init_agentIds".
            parameter.setCustomParam("Init_agentIds",agentIds);
            parameter.setCloseCallBack(new CloseCallBack(this, "init_close"));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // When the init modal closes, this form closes too, whatever the modal returned.
        if ("init_close" .equals(closedCallBackEvent.getActionId())){
            this.getView().close();
        }
    }

}
