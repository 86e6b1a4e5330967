/*
 * Drives the agent detail form: it creates or loads an agent header record, opens its sub-records
 * as child pages inside tab containers, and coordinates saving, releasing, editing and taking the
 * agent offline. For a new agent, beforeBindData inserts a header row in status temp and the child
 * rows with raw SQL, then opens every tab; each child page id is kept in the page cache under its
 * tab key so the save helpers can find that view again. Saving runs each child view's save in
 * sequence and stops at the first failure, then moves the header status forward. A row mutex keyed
 * by the agent id controls who may edit, and page-cache keys record the current and previous tab
 * across refreshes. The show parameter's OPERATE value (VIEW or EDIT) sets button visibility and
 * the status of every child page.
 */
package kd.ai.chatbi.plugin.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.FormPermissionUtil;
import kd.ai.chatbi.common.enums.AgentStatusEnum;
import kd.ai.chatbi.common.enums.AgentTabEnum;
import kd.ai.chatbi.common.help.AgentCacheHelper;
import kd.ai.chatbi.common.utils.CacheBusinessData;
import kd.ai.chatbi.common.utils.CbiUtils;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.AgentImageService;
import kd.ai.chatbi.service.AgentService;
import kd.ai.chatbi.service.DataModelService;
import kd.ai.chatbi.service.RecallProxyService;
import kd.ai.chatbi.service.agent.AgentInfoService;
import kd.ai.chatbi.service.agent.impl.AgentPhotoService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.mvc.bill.BillView;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @description: 智能体表单插件
 */
public class CbiAgentPlugin extends AbstractFormPlugin implements TabSelectListener {
    private static final Log log = LogFactory.getLog(CbiAgentPlugin.class);
    /**
     * Entity key of the agent header; the status, name and picturefield values read and written
     * across this form all come from this record.
     */
    private static final String DATA_MODEL = "cbi_agent_base";
    private static final String AGGREGATION_DATE_CONF = "cbi_aggregation_date_conf";
    private static final String IMAGEAP = "imageap";
    private static final String EDITNAME = "editname";
    private static final String AGENT_EDITNAME = "agentname";
    private static final String DATA_MODEL_NEW_NAME = "newname";
    private static final String AGENT_LOGO = "agent_logo";
    /**
     * Column lists for the raw inserts below, each paired with a placeholder array of the same
     * length; both are comma-joined into the insert statement, so a new column needs a matching
     * "?" and a value at the same position in the row list.
     */
    private static final String[] AGENT_BASE_FIELD_ARRAY = {
            "fid","fcreatorid","fmodifierid","fcreatetime","fmodifytime",
            "fname","fnumber","fstatus","fdatamodel","fpredata"
    };
    private static final String[] AGENT_BASE_SYMBOL_ARRAY9 = {
            "?","?","?","?","?",
            "?","?","?","?","?"
    };
    private static final String[] BIZDATA_FIELD_ARRAY = {
            "fid","fbillno","fstatus","fcreatorid","fmodifierid",
            "fcreatetime","fmodifytime","fagentbaseid","fdefaultquery","fdatamodelid"
    };
    private static final String[] BIZDATA_SYMBOL_ARRAY9 = {
            "?","?","?","?","?",
            "?","?","?","?","?"
    };
    private static final String[] DATA_CONFIG_ARRAY = {
            "fid","fcreatorid","fmodifierid","fcreatetime","fmodifytime",
            "fagentbaseid","fdatamodelid"
    };
    private static final String[] DATA_CONFIG_SYMBOL_ARRAY = {
            "?","?","?","?","?",
            "?","?"
    };
    private static final String[] ROLE_CONFIG_ARRAY = {
            "fid","fcreatorid","fmodifierid","fcreatetime","fmodifytime",
            "fagentbaseid"
    };
    private static final String[] ROLE_CONFIG_SYMBOL_ARRAY = {
            "?","?","?","?","?",
            "?"
    };
    private static final String[] DISPLAY_CONFIG_ARRAY = {
            "fid","ftextfield","fagentbaseid"
    };
    private static final String[] DISPLAY_CONFIG_SYMBOL_ARRAY = {
            "?","?","?"
    };
    /**
     * Entry columns of the biz data record, one row per metric or dimension, filled in this order
     * by innitAgentBizData.
     */
    private static final String[] BIZDATA_NAMECF_FIELD_ARRAY = {
            "fid","fentryid","fseq","findextype","findexfieldid",
            "findexfield","fmodifierfield","fmodifydatefield"
    };
    private static final String[] BIZDATA_NAMECF_SYMBOL_ARRAY9 = {
            "?","?","?","?","?",
            "?","?","?"
    };
    /**
     * Twelve advanced settings columns; the last two receive the forecast length and unit chosen
     * from the data model's aggregation date type.
     */
    private static final String[] ADVANCED_SETTINGS_ARRAY = {
            "fid","fagentbaseid","fdatamodelid","fischeckdimension","fdimensionvalue",
            "fdimensionnumber","fundimensionvalue","fisusepredictive","fradiogroupfield","fisdatainterpret",
            "fforecastingepoch","fepochunit"
    };
    private static final String[] ADVANCED_SETTINGS_SYMBOL_ARRAY = {
            "?","?","?","?","?",
            "?","?","?","?","?",
            "?","?"
    };
    /**
     * Operation keys dispatched in beforeDoOperation; MODIFY is also the mutex operation name, and
     * RELEASE and OFFLINE are also the button keys toggled by setDataModelStatus and visibleBTN.
     */
    private static final String SAVE = "save";
    private static final String BTN_SAVE = "buttonap";
    private static final String RELEASE = "release";
    private static final String MODIFY = "modify";
    private static final String OFFLINE = "offline";
    protected static final String OPERATE = "operate";
    /**
     * Tab-tracking page-cache keys: the current key is what afterDoOperation reactivates after a
     * refresh, while the previous key still holds the tab being left during tabSelected, so a
     * failed save can go back to it.
     */
    private static final String CURRENT_TAB_CACHE = "currentTabCache";
    private static final String PREV_TAB_CACHE = "prevTabCache";
    private static final String TAB_CONTROL = "tabap";
    /**
     * Anchored at both ends, so only the exact unnamed-agent prefix followed by digits matches,
     * with the digits captured; the bare prefix alone does not match.
     */
    private static final Pattern PATTERN = Pattern.compile("^未命名智能体(\\d+)$");
    /**
     * Status given to a header row inserted for a new agent; beforeClosed deletes rows still in
     * it, and the first successful save moves them to unannounced.
     */
    private static final String AGENT_INIT_STATUS = "temp";
    /**
     * Used to remove recall data when an agent goes offline and to write keyword data during
     * release.
     */
    RecallProxyService recallProxyService= (RecallProxyService) ServiceFactory.getService("RecallProxyService");
    /**
     * Keys of the data map sent to the logo custom control, also used as page-cache keys:
     * agent_icon holds the shown picture URL and agent_src a picture picked in the control that
     * has not been saved yet.
     */
    protected static final String agent_src = "agentSrc";
    protected static final String agent_icon = "agentIcon";
    protected static final String agent_name = "agentName";
    protected static final String agent_icon_upload = "agentUpload";
    protected static final String agent_status = "agentStatus";
    /**
     * Set to "true" by tabSelected just before it triggers a save, so save can tell a tab-switch
     * save from a button save.
     */
    private static final String IS_TAB_SELECTED_SAVE_CACHE = "isTabSelectedSaveCache";
    private static final String REFRESH = "refresh";

    @Override
    public void registerListener(EventObject e) {
        // Handles clicks on rename, the save button, release and the image, and tab switches for
        // the auto-save in tabSelected.
        super.registerListener(e);
        this.addClickListeners(EDITNAME,BTN_SAVE,RELEASE,IMAGEAP);
        final Tab tab = this.getView().getControl(TAB_CONTROL);
        tab.addTabSelectListener(this);
    }

    private void setDataModelStatus(boolean isEditStatus,boolean isViewStatus){
        // The two flags are set independently; callers pass opposite values, so edit mode shows
        // save, rename, offline and release and view mode shows only modify.
        this.getView().setVisible(isEditStatus,BTN_SAVE,EDITNAME,OFFLINE,RELEASE);
        this.getView().setVisible(isViewStatus,MODIFY);
    }

    @Override
    public void preOpenForm( PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 预置的智能体仍然以浏览状态打开
        long id = Optional.ofNullable(e.getFormShowParameter().getCustomParam("agentList_selectAgentBaseId"))
                .map(Long.class::cast).orElseGet(()->0L);
        // A missing id is read as 0, which skips this check; preset agents return here before any
        // lock is requested, so they always open read-only.
        if (id > 0 && AgentService.isPresetAgent(id)) {
            e.getFormShowParameter().setCustomParam(OPERATE,OperationStatus.VIEW.name());
            return;
        }

        // OPERATE must be present and name an OperationStatus constant. A VIEW request becomes
        // EDIT when this user obtains the edit lock; otherwise the lock holder message is carried
        // in the msg parameter for afterBindData to show.
        String statusName = e.getFormShowParameter().getCustomParam(OPERATE).toString();
        if(OperationStatus.VIEW == OperationStatus.valueOf(statusName)){
            Map<String, Object> lockMsg = this.getLockMsg((Long) e.getFormShowParameter().getCustomParam("agentList_selectAgentBaseId"));
            if ((boolean) lockMsg.get("requireLock")) {
                e.getFormShowParameter().setCustomParam(OPERATE,OperationStatus.EDIT.name());
            }else {
                e.getFormShowParameter().setCustomParam("msg", lockMsg.get("msg"));
            }
        }
    }

    /**
     * 判断申请锁是否成功，并返回锁的信息
     */
    private Map<String,Object> getLockMsg(long agentBaseId) {
        // Tries to take the non-blocking edit mutex on the agent id. On success the lock stays
        // held and requireLock is true; on failure requireLock is false and msg names the holder.
        Map<String, Object> msgMap = new HashMap<>(4);

        // Defaults to success, so the map only changes when require returns false.
        msgMap.put("requireLock", true);
        // 申请锁，申请成功进入编辑界面
        boolean requLock = MutexHelper.require("chatbi_agent_detail", agentBaseId, MODIFY, false,null);
        if (!requLock) {
            msgMap.put("requireLock", false);

            // 申请锁失败，获取锁信息
            Map<String, String> infoMap = DataMutex.create().getLockInfo(String.valueOf(agentBaseId), "default_netctrl", "chatbi_agent_detail");
            // The lock record stores the holder id as a string; it is parsed and looked up in
            // bos_user to build the message. If no user row comes back, the map keeps requireLock
            // false with no msg entry.
            Object userIdObj = infoMap.get("userid");
            Long userId = Long.parseLong((String) userIdObj);
            QFilter qfilter = new QFilter("id", "=", userId);
            DynamicObjectCollection resultDy = QueryServiceHelper.query("bos_user", "name", new QFilter[]{qfilter});
            // 返回锁信息，userId
            for (DynamicObject dynamicObject : resultDy) {
                if (dynamicObject != null) {
                    String userName  = dynamicObject.getString("name");
                    msgMap.put("msg", "该智能体正在被用户" + userName+ "编辑，请稍后再试");
                }
            }
        }
        return msgMap;
    }

    /**
     * 设置按钮可见性
     */
    @Override
    public void afterBindData(EventObject evt){
        super.afterBindData(evt);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // View mode shows only the modify button; any other status shows the edit buttons, which
        // visibleBTN then narrows to one of release or offline.
        String statusName = formShowParameter.getCustomParam(OPERATE).toString();

        if(OperationStatus.VIEW == OperationStatus.valueOf(statusName)){
            setDataModelStatus(false,true);
        } else {
            setDataModelStatus(true,false);
        }

        String operationType = (String) formShowParameter.getCustomParam("agentList_operationType");
        // base_agentBaseId was placed in the page cache by beforeBindData, which runs before this
        // event. A new agent is given the fixed status new instead of reading its row.
        long agentBaseId = Long.parseLong(this.getView().getPageCache().get("base_agentBaseId"));
        try {
            String status;
            if ("newAgent".equals(operationType)) {
                status = "new";
            } else {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(agentBaseId, DATA_MODEL);
                status = dynamicObject.get("status").toString();
            }
            visibleBTN(status);
        } catch (Exception exception) {
            log.error("获取指标模型失败：{}", exception.getMessage());
        }

        String msg = (String)formShowParameter.getCustomParam("msg");
        // The message is shown once and the parameter cleared, so a later rebind such as a refresh
        // does not show it again.
        if (StringUtils.isNotBlank(msg)){
            this.getView().showErrorNotification(msg);
            formShowParameter.setCustomParam("msg", null);
        }
    }

    private void visibleBTN(String status) {
        String statusName = this.getView().getFormShowParameter().getCustomParam(OPERATE).toString();
        // In view mode neither release nor offline is shown, so nothing is changed.
        if (OperationStatus.VIEW == OperationStatus.valueOf(statusName)) {
            return;
        }
        // Only announced shows offline and hides release; offline, unannounced, new and any other
        // value show release and hide offline.
        if (status.equalsIgnoreCase("announced")) {
            this.getView().setVisible(false,RELEASE);
            this.getView().setVisible(true,OFFLINE);
        } else if (status.equalsIgnoreCase("offline")) {
            this.getView().setVisible(true,RELEASE);
            this.getView().setVisible(false,OFFLINE);
        } else if (status.equalsIgnoreCase("unannounced")) {
            this.getView().setVisible(true,RELEASE);
            this.getView().setVisible(false,OFFLINE);
        } else {
            this.getView().setVisible(true,RELEASE);
            this.getView().setVisible(false,OFFLINE);
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String operationType = (String) showParameter.getCustomParam("agentList_operationType");
        Object agentId = showParameter.getCustomParam("agentList_selectAgentBaseId");
        // A new agent always gets a fresh id; otherwise the selected id is parsed, and if none was
        // passed a fresh id is generated as well, with no rows behind it.
        long agentBaseId = "newAgent".equals(operationType)
                ? ORM.create().genLongId(DATA_MODEL)
                : (agentId != null
                    ? Long.parseLong(agentId.toString())
                    : ORM.create().genLongId(DATA_MODEL));
        Long dataModelId = (Long) showParameter.getCustomParam("agentList_selectDataModelId");

        // Recorded as openAgent even for a new agent; save and release copy this back into the
        // show parameter, so any refresh after the first save reloads this agent instead of
        // creating another.
        this.getView().getPageCache().put("agentList_operationType", "openAgent");
        this.getView().getPageCache().put("base_agentBaseId", String.valueOf(agentBaseId));

        // 设置智能体名称
        String agentName = (String) showParameter.getCustomParam("agentList_selectAgentName");

        String defaultPhoto;
        Long bizDataId, dataConfigId, advanceSettingId, roleConfigId;
        // New agent: a unique unnamed name is chosen, written to both name fields, and rows for
        // header, biz data, data config, advanced settings and role config are inserted before the
        // tabs open, so each child page can load a record by id.
        if("newAgent".equals(operationType)) {
            agentName = createNewDataModelName();
            this.getModel().setValue(DATA_MODEL_NEW_NAME, agentName);

            Long userId = RequestContext.get().getCurrUserId();
            this.getModel().setValue(AGENT_EDITNAME, agentName);
            // The header row is inserted first with status temp. The biz data and data config
            // inserts return without writing when the data model has no metrics or dimensions, yet
            // their generated ids are still passed on to the tabs.
            innitAgentBase(showParameter, agentBaseId, userId, agentName);
            bizDataId = ORM.create().genLongId("cbi_agent_bizdata");
            innitAgentBizData(showParameter, agentBaseId, userId, bizDataId,dataModelId);
            dataConfigId = ORM.create().genLongId("cbi_agent_dataconfig");
            innitAgentDataConfig(showParameter, agentBaseId, userId, dataConfigId,dataModelId);
            advanceSettingId = ORM.create().genLongId("cbi_advanced_settings");
            innitAdvancedSettingConfig(agentBaseId,advanceSettingId,dataModelId);
            roleConfigId = ORM.create().genLongId("cbi_agent_role_config");
            initialRoleConfig(agentBaseId, userId,roleConfigId);
            // A new agent starts with the photo service's initial photo; for existing agents the
            // stored picturefield is used instead.
            defaultPhoto = AgentPhotoService.initAgentPhoto();
            AgentInfoService agentInfoService = (AgentInfoService) ServiceFactory.getService("AgentInfoService");
            agentInfoService.initialAnalysisConfig(agentBaseId);
        } else {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(agentBaseId, DATA_MODEL);
            agentName = dynamicObject.getString("name");
            this.getModel().setValue(DATA_MODEL_NEW_NAME, agentName);
            this.getModel().setValue(AGENT_EDITNAME, agentName);
            defaultPhoto = dynamicObject.getString("picturefield");

            // Existing agent: each sub-record id is the first row whose agentbaseid matches, or
            // null when there is none, in which case that tab opens without a primary key.
            QFilter qfilter = new QFilter("agentbaseid", "=", agentBaseId);
            DynamicObjectCollection resultDy = QueryServiceHelper.query("cbi_agent_bizdata", "id,agentbaseid", new QFilter[]{qfilter});
            bizDataId =  (resultDy != null && resultDy.size()>0)?Long.valueOf(resultDy.get(0).getLong("id")):null;

            DynamicObjectCollection datConfigResult = QueryServiceHelper.query("cbi_agent_dataconfig", "id,agentbaseid", new QFilter[]{qfilter});
            dataConfigId = (datConfigResult != null && datConfigResult.size()>0)?Long.valueOf(datConfigResult.get(0).getLong("id")):null;

            DynamicObjectCollection advanceConfigResult = QueryServiceHelper.query("cbi_advanced_settings", "id,agentbaseid", new QFilter[]{qfilter});
            advanceSettingId = (advanceConfigResult != null && advanceConfigResult.size()>0)?Long.valueOf(advanceConfigResult.get(0).getLong("id")):null;

            DynamicObjectCollection roleConfigResult = QueryServiceHelper.query("cbi_agent_role_config", "id,agentbaseid", new QFilter[]{qfilter});
            roleConfigId = (roleConfigResult != null && roleConfigResult.size()>0)?Long.valueOf(roleConfigResult.get(0).getLong("id")):null;
        }

        //智能体基础信息页面info
        Long agentBaseInfoId = initAgentBaseInfo(agentBaseId);

        // The lambda below can only capture effectively final locals, hence these copies.
        long finalAgentBaseId = agentBaseId;
        Long finalBizDataId = bizDataId;
        Long finalDataConfigId = dataConfigId;
        Long finalAdvanceSettingId = advanceSettingId;
        Long finalRoleConfigId = roleConfigId;
        Long finalAgentBaseInfoId = agentBaseInfoId;
        // Bill tabs go through openAgentBaseTab with their own record id, while analysis and
        // operations management have their own openers. Each opener caches the child page id under
        // its tab key, which the save helpers and isTabDataChanged rely on. Enum values not
        // matched here open no page.
        Arrays.stream(AgentTabEnum.values()).forEach(agentTabEnum -> {
            if (AgentTabEnum.agent_biz_data == agentTabEnum) {
                openAgentBaseTab(agentTabEnum.getTabKey(),agentTabEnum.getCaptionName(), agentTabEnum.getBillKey(), finalBizDataId, finalAgentBaseId);
            } else if(AgentTabEnum.agent_data_config == agentTabEnum){
                openAgentBaseTab(agentTabEnum.getTabKey(),agentTabEnum.getCaptionName(), agentTabEnum.getBillKey(), finalDataConfigId, finalAgentBaseId);
            }else if(AgentTabEnum.agent_advanceSetting == agentTabEnum){
                openAgentBaseTab(agentTabEnum.getTabKey(),agentTabEnum.getCaptionName(), agentTabEnum.getBillKey(), finalAdvanceSettingId, finalAgentBaseId);
            }else if(AgentTabEnum.agent_role_config == agentTabEnum){
                openAgentBaseTab(agentTabEnum.getTabKey(),agentTabEnum.getCaptionName(), agentTabEnum.getBillKey(), finalRoleConfigId, finalAgentBaseId);
            } else if (AgentTabEnum.agent_base_info == agentTabEnum) {
                openAgentBaseTab(agentTabEnum.getTabKey(),agentTabEnum.getCaptionName(), agentTabEnum.getBillKey(), finalAgentBaseInfoId, finalAgentBaseId);
            }else if(AgentTabEnum.agent_analysis == agentTabEnum){
                openAgentAnalysisTab(finalAgentBaseId, agentTabEnum);
            }else if(AgentTabEnum.agent_operations_management == agentTabEnum){
                openAgentOperationsManegement(finalAgentBaseId, agentTabEnum);
            }

        });

        CustomControl customcontrol = this.getView().getControl(AGENT_LOGO);
        // A blank stored picture falls back to the default before being turned into a full URL;
        // that URL is cached as agent_icon, which baseSave uses when no new picture was picked.
        if (customcontrol != null) {
            if (kd.bos.dataentity.utils.StringUtils.isBlank(defaultPhoto)) {
                defaultPhoto = AgentPhotoService.defaultPhoto();
            }
            defaultPhoto = AgentPhotoService.getPhotoUrl(defaultPhoto);
            customcontrol.setData(MapUtils.of(agent_icon, defaultPhoto,
                    agent_name, agentName,
                    agent_status, this.getView().getFormShowParameter().getCustomParam(OPERATE)));
            this.getView().getPageCache().put(agent_icon, defaultPhoto);
        }
        // The rename input stays hidden until beginEditName shows it.
        this.getView().setVisible(false, DATA_MODEL_NEW_NAME);
        // 默认展开智能体基础信息
        Tab tab = this.getView().getControl(TAB_CONTROL);
        tab.activeTab(AgentTabEnum.agent_base_info.getTabKey());
    }


    /**
     * Returns the id of the agent's existing base info row, or inserts a new one with the current
     * user as creator and modifier and returns the new id, so that tab always has a record to
     * open.
     */
    private Long initAgentBaseInfo(Long agentBaseId) {
        QFilter qfilter = new QFilter("agentbaseid", "=", agentBaseId);
        DynamicObjectCollection resultDy = QueryServiceHelper.query("cbi_agent_baseinfo", "id,agentbaseid", new QFilter[]{qfilter});
        if (resultDy != null && resultDy.size()>0) {
            return Long.valueOf(resultDy.get(0).getLong("id"));
        }
        Long userId = RequestContext.get().getCurrUserId();
        Long agentBaseInfoId = ORM.create().genLongId("cbi_agent_baseinfo");
        List<Object[]> tableData = new ArrayList<>(16);
        List<Object> rowList = new ArrayList<>(4);
        rowList.add(agentBaseInfoId);
        rowList.add(userId);
        rowList.add(userId);
        rowList.add(new java.util.Date());
        rowList.add(new java.util.Date());
        rowList.add(agentBaseId);
        tableData.add(rowList.toArray());
        // The base info row has the same six columns as the role config row, so the role config
        // name and placeholder arrays are reused for it.
        List<String> fieldStrList = Arrays.asList(ROLE_CONFIG_ARRAY);
        List<String> symbolList = Arrays.asList(ROLE_CONFIG_SYMBOL_ARRAY);
        String insertSql = String.format("insert into %s (%s) values (%s)",
                "t_cbi_agent_baseinfo", String.join(",", fieldStrList), String.join(",", symbolList));
        DB.executeBatch(DBRoute.of("aidb"), insertSql, tableData);
        return agentBaseInfoId;
    }

    /**
     * Builds a unique default name from the existing unnamed agents. Example: with stored names of
     * the bare prefix, prefix+2 and prefix+7, the pattern matches 2 and 7, the maximum is 7 and
     * the result is prefix+8. BigInteger parsing keeps very long digit runs from overflowing.
     */
    protected static String createNewDataModelName() {
        QFilter unnamedModel = new QFilter("name", "like", "%未命名智能体%");

        // The like filter matches the phrase anywhere in a name; the anchored PATTERN then keeps
        // only exact prefix-plus-digits names.
        DynamicObjectCollection unnamed =
                QueryServiceHelper.query(DATA_MODEL, "name", new QFilter[]{unnamedModel});
        if (unnamed != null
                && unnamed.size() != 0) {
            final Optional<BigInteger> max =
                    unnamed.stream().map(dynamicObject -> dynamicObject.getString("name"))
                            .map(PATTERN::matcher)
                            .filter(Matcher::matches)
                            .map(matcher -> matcher.group(1))
                            .map(BigInteger::new)
                            .max(Comparator.naturalOrder());

            if (!max.isPresent()) {
                // Unnamed names exist but none carries a number, for example only the bare prefix,
                // so numbering starts at 1.
                return "未命名智能体1";
            }
            BigInteger candidate = max.get().add(BigInteger.ONE);
            return "未命名智能体" + candidate.toString();
        }

        // No name contains the prefix yet, so the bare prefix is used with no number.
        return "未命名智能体";
    }

    /**
     * 校验权限后执行保存、发布、修改、下线操作
     *
     * @param args 事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String opKey = FormUtils.getOpKey(args);

        //判断智能体权限
        if (opKey.equals(SAVE) || opKey.equals(RELEASE) || opKey.equals(MODIFY) || opKey.equals(OFFLINE)) {
            // The four changing operations first require the data rule permission on the header
            // record; without it the operation is cancelled before any save runs.
            long agentBaseId = Long.parseLong(this.getView().getPageCache().get("base_agentBaseId"));
            boolean hasPerm = FormPermissionUtil.checkHasDataRulePermission(agentBaseId, DATA_MODEL, "4715a0df000000ac");
            if (!hasPerm) {
                this.getView().showTipNotification("您没有权限修改该智能体。");
                args.setCancel(true);
                return;
            }
        }

        switch (opKey) {
            case SAVE:
                // A failed save returns to the tab held as previous and cancels the operation, so
                // afterDoOperation does not run it further.
                if (!save()) {
                    final Tab tab = this.getControl(TAB_CONTROL);
                    tab.activeTab( this.getView().getPageCache().get(PREV_TAB_CACHE));
                    args.setCancel(true);
                }
                break;
            case RELEASE:
                // Release, modify and offline do their work here and never cancel the platform
                // operation, except when modify cannot get the lock.
                release(args);
                break;
            case MODIFY:
                modify(args);
                break;
            case OFFLINE:
                offline();
                break;
            default:
                break;
        }
    }

    private void offline() {
        long agentBaseId = Long.parseLong(this.getView().getPageCache().get("base_agentBaseId"));
        // Only a stored status of offline is refused here; every other status asks the user to
        // confirm.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(agentBaseId, DATA_MODEL);
        if (dynamicObject.getString("status").equals("offline")) {
            this.getView().showTipNotification("该智能体已下线,无需再次下线！");
            return;
        }
        // Nothing is changed yet; confirmCallBack takes the agent offline when the user answers
        // Yes under this callback id.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("agentList_offlineAgent_callBack", this);
        Object agentName = this.getModel().getValue(AGENT_EDITNAME);
        String messageStr = String.format("下线后用户将不能继续使用该智能体，请确定是否需要下线【%S】?", agentName);
        this.getView().showConfirm(messageStr, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
    }


    private void modify(BeforeDoOperationEventArgs args) {
        // The name is read before the refresh below and written back afterwards, so the shown name
        // survives the model being rebound.
        Object agentName = this.getModel().getValue(AGENT_EDITNAME);
        long agentBaseId = Long.parseLong(this.getView().getPageCache().get("base_agentBaseId"));
        String opKey = FormUtils.getOpKey(args);
        if (opKey.equals(MODIFY)) {
            // 申请锁，申请成功进入编辑界面
            boolean requLock = MutexHelper.require("chatbi_agent_detail", agentBaseId, MODIFY, false,null);
            // If another user holds the lock, their name is shown and the operation cancelled. If
            // no user row comes back for the lock holder, the loop does nothing and the method
            // goes on into edit mode.
            if (!requLock) {
                // 申请锁失败，获取锁信息
                Map<String, String> infoMap = DataMutex.create().getLockInfo(String.valueOf(agentBaseId), "default_netctrl", "chatbi_agent_detail");
                Object userIdObj = infoMap.get("userid");
                Long userId = Long.parseLong((String) userIdObj);
                QFilter qfilter = new QFilter("id", "=", userId);
                DynamicObjectCollection resultDy = QueryServiceHelper.query("bos_user", "name", new QFilter[]{qfilter});
                // 返回锁信息，userId
                for (DynamicObject dynamicObject : resultDy) {
                    if (dynamicObject != null) {
                        String userName  = dynamicObject.getString("name");
                        String message = "该数据模型正在被用户" + userName + "编辑，请稍后再试";
                        this.getView().showErrorNotification(message);
                        args.setCancel(true);
                        return;
                    }
                }

            }
            // These parameters make the refresh rebuild the page in edit status: beforeBindData
            // reloads the same agent id and reopens every tab with status EDIT.
            this.getView().getFormShowParameter().setCustomParam(OPERATE, OperationStatus.EDIT.name());
            this.getView().getFormShowParameter().setCustomParam("agentList_operationType", "openAgent");
            this.getView().getFormShowParameter().setCustomParam("agentList_selectAgentBaseId", agentBaseId);

            Tab tab = this.getControl(TAB_CONTROL);
            String prevTab = this.getView().getPageCache().get(PREV_TAB_CACHE);
            // The previous tab key is read before the refresh and reactivated afterwards, because
            // beforeBindData ends by activating the base info tab.
            this.getView().invokeOperation(REFRESH);
            tab.activeTab(prevTab);
            this.getModel().setValue(AGENT_EDITNAME, agentName);
            this.getModel().setValue(DATA_MODEL_NEW_NAME, agentName);

            // Reloads the stored status so release or offline is shown correctly, then swaps
            // modify for save.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(agentBaseId,DATA_MODEL);
            String status = dynamicObject.get("status").toString();
            visibleBTN(status);
            this.getView().setVisible(true,BTN_SAVE);
            this.getView().setVisible(false,MODIFY);
        }
    }

    /**
     * 保存或刷新后恢复当前页签并更新标题
     *
     * @param afterDoOperationEventArgs 事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Both cases reactivate the tab stored as current, because the refresh rebinds the form
        // and beforeBindData ends on the base info tab.
        String opKey = FormUtils.getOpKey(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        switch (opKey) {
            case SAVE:
                // There is no break after this case: every save, successful or not, continues into
                // the refresh steps below, which reactivate the current tab and reset the title.
                if (operationResult.isSuccess()) {
                    long agentBaseId = Long.parseLong(this.getView().getPageCache().get("base_agentBaseId"));
                    FormShowParameter showParameter = this.getView().getFormShowParameter();
                    showParameter.setCustomParam("agentList_selectAgentBaseId", agentBaseId);
                    this.getView().invokeOperation(REFRESH);
                    this.getView().showSuccessNotification("保存成功。");
                    this.getView().setFormTitle(new LocaleString((String) this.getModel().getValue(AGENT_EDITNAME)));
                }
            case REFRESH:
                final Tab tab = this.getControl(TAB_CONTROL);
                tab.activeTab(this.getView().getPageCache().get(CURRENT_TAB_CACHE));
                this.getView().setFormTitle(new LocaleString((String) this.getModel().getValue(AGENT_EDITNAME)));
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {

        super.confirmCallBack(evt);
        final String callBackId = evt.getCallBackId();
        final MessageBoxResult result = evt.getResult();

        // After a Yes, the data config child runs confirm_reload and then the whole form saves
        // again; any other answer leaves things as they are.
        if("saveReloadDimensionCallBack".equalsIgnoreCase(callBackId)){
            if (result != MessageBoxResult.Yes) {
                return;
            }
            this.invokeDataConfigOperation("confirm_reload");

            this.getView().invokeOperation(SAVE);
        }
        // Takes the agent offline only after a Yes: recall data for the agent is deleted first,
        // then the header status, modifier and modify time are written.
        if("agentList_offlineAgent_callBack".equals(callBackId)){
            if (result != MessageBoxResult.Yes) {
                return;
            }
            String agentBaseId =  this.getView().getPageCache().get("base_agentBaseId");

            try{
                recallProxyService.deleteAll(Long.parseLong(agentBaseId));
            }catch (Exception e){

            }

            DynamicObject agent = BusinessDataServiceHelper.loadSingle(agentBaseId, DATA_MODEL);
            agent.set("status", AgentStatusEnum.OFFLINE.getCode());
            agent.set("modifierid", RequestContext.get().getCurrUserId());
            agent.set("modifytime", new Date());
            SaveServiceHelper.update(agent);
            this.getView().showSuccessNotification("下线成功。");

            // The name is kept across the refresh, as in modify, so the field keeps the current
            // value.
            Object agentName = this.getModel().getValue(AGENT_EDITNAME);
            this.getView().invokeOperation(REFRESH);
            this.getModel().setValue(AGENT_EDITNAME, agentName);
        }
    }



    /**
     * 窗口关闭时
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Runs on every close: an agent still in temp status, never saved, is deleted along with
        // whatever AgentService removes for it.
        String agentBaseId = this.getView().getPageCache().get("base_agentBaseId");

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                DATA_MODEL, new QFilter[]{new QFilter("id", "=", Long.valueOf(agentBaseId))});

        if (AGENT_INIT_STATUS.equals(dynamicObject.getString("status"))) {
            AgentService.deleteAgent(Long.parseLong(agentBaseId));
        }

        try {
            // The edit lock is requested again and released only if require returns true; errors
            // here are logged and do not stop the close.
            boolean requLock = MutexHelper.require("chatbi_agent_detail", Long.parseLong(agentBaseId), MODIFY, false,null);
            if (requLock) {
                //释放锁
                MutexHelper.release("chatbi_agent_detail", MODIFY, agentBaseId);
            }
        } catch (Exception exception) {
            log.error("关闭页面chatbi_agent_detail释放锁失败:{}", exception.getMessage(), e);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String key = e.getKey();
        String eventName = e.getEventName();
        // Events come from the logo control; their JSON arguments carry the uploaded file, the
        // chosen picture and the entered name.
        JSONObject data = JSON.parseObject(e.getEventArgs());
        String agentBaseId = this.getView().getPageCache().get("base_agentBaseId");

        if (AGENT_LOGO.equalsIgnoreCase(key)) {
            CustomControl customcontrol = this.getView().getControl(AGENT_LOGO);

            // Every reply to the control starts from the cached current icon, so the control keeps
            // showing it unless a new picture is confirmed.
            Map<String, String> dataMap = new HashMap<>();
            dataMap.put(agent_icon, this.getView().getPageCache().get(agent_icon));
            if ("uploadPhoto".equalsIgnoreCase(eventName)) {
                // The uploaded file becomes the pending picture; baseSave prefers agent_src over
                // agent_icon, so it is stored on the next save even without a confirm event.
                this.getView().getPageCache().put(agent_src, data.getString("file"));

                if (customcontrol != null) {
                    dataMap.put(agent_icon_upload, data.getString("file"));
                    dataMap.put(agent_name, (String) this.getModel().getValue(AGENT_EDITNAME));
                    customcontrol.setData(dataMap);
                }
            } else if ("searchPhoto".equalsIgnoreCase(eventName)) {
                String agentBaseName = data.getString(agent_name);

                // Asks the image service for a picture for this agent and name; a null result is
                // reported as an error and the control is not updated.
                Map params = AgentImageService.searchPhoto(agentBaseId,agentBaseName);
                if (params == null) {
                    this.getView().showErrorNotification("图片生成异常，请稍后重试！");
                    return;
                }

                if (customcontrol != null) {
                    dataMap.put(agent_src, AgentPhotoService.getPhotoUrl(params.get("url").toString()));
                    dataMap.put(agent_name, agentBaseName);
                    customcontrol.setData(dataMap);
                }
            } else if ("confirm".equalsIgnoreCase(eventName)) {
                // Confirm makes a non-empty chosen picture both pending and current, and applies
                // the entered name to both name fields; nothing is written to the database until
                // save.
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(data.getString(agent_src))) {
                    this.getView().getPageCache().put(agent_src, data.getString(agent_src));
                    dataMap.put(agent_icon, data.getString(agent_src));
                }
                String agentBaseName = data.getString(agent_name);
                this.getModel().setValue(AGENT_EDITNAME, agentBaseName);
                this.getModel().setValue(DATA_MODEL_NEW_NAME, agentBaseName);
                dataMap.put(agent_name, agentBaseName);
                customcontrol.setData(dataMap);
                AgentCacheHelper.removeAgentPhoto(agentBaseId);
            }else if("close".equalsIgnoreCase(eventName)){
                // Closing the control clears the agent's cached photo as confirm does, without
                // changing the name or picture.
                AgentCacheHelper.removeAgentPhoto(agentBaseId);
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change in the change set is read; only the rename input is handled.
        ChangeData changeData = e.getChangeSet()[0];
        String newName ;
        switch (name) {
            //修改名称输入框后同步智能体名称
            case DATA_MODEL_NEW_NAME:
                // A cleared input passes null, which setNewName writes into the display name
                // field.
                newName = changeData.getNewValue() == null ? null : changeData.getNewValue().toString();
                setNewName(newName);
                break;
            default:
                break;
        }
    }

    private void setNewName(String newName) {
        // Copies the edited name to the display field and caches it, switches back from input to
        // label, and pushes the new name to the logo control.
        this.getModel().setValue(AGENT_EDITNAME, newName);
        this.getPageCache().put(DATA_MODEL_NEW_NAME, newName);
        this.getView().setVisible(false, DATA_MODEL_NEW_NAME);
        this.getView().setVisible(true, AGENT_EDITNAME);
        setAgentLogo(newName);
    }

    private void setAgentLogo(String newName) {
        // Sends the current icon, the new name and any pending picture to the logo control;
        // agent_src may be null when nothing was picked.
        CustomControl customcontrol = this.getView().getControl(AGENT_LOGO);
        Map<String, String> dataMap = new HashMap<>();
        dataMap.put(agent_icon, this.getView().getPageCache().get(agent_icon));
        dataMap.put(agent_name, newName);
        dataMap.put(agent_src, this.getView().getPageCache().get(agent_src));
        customcontrol.setData(dataMap);
    }

    private boolean save() {

        // Child saves run in this order and && stops at the first failure, so later children and
        // the header are not saved; data config and biz data come before the header's name checks.
        if (!(dataConfigSave()
                && agentBizDataSave()
                && baseSave()
                && advanceSettingSave()
                && roleConfigSave()
                && agentBaseInfoSave()
                && analysisConfigSave())) {

            // When a tab switch triggered the save, the user is sent back to the tab they were
            // leaving, which PREV_TAB_CACHE still holds at this point.
            String isSelected = this.getView().getPageCache().get(IS_TAB_SELECTED_SAVE_CACHE);
            if(isSelected != null && Boolean.parseBoolean(isSelected)) {
                String prevTab = this.getView().getPageCache().get(PREV_TAB_CACHE);
                final Tab tab = this.getControl(TAB_CONTROL);
                tab.activeTab(prevTab);
            }
            return false;
        }
        String agentBaseId = this.getView().getPageCache().get("base_agentBaseId");
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // Copies the cached openAgent into the show parameter so a later refresh loads this agent
        // instead of creating a new one.
        String operationType = this.getView().getPageCache().get("agentList_operationType");
        showParameter.setCustomParam("agentList_operationType", operationType);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(agentBaseId, DATA_MODEL);
        // A temp or offline agent becomes unannounced after saving; an announced one keeps its
        // status, and its cached data model is dropped so readers load the saved data.
        if ("offline".equals(dynamicObject.get("status")) || AGENT_INIT_STATUS.equals(dynamicObject.get("status"))) {
            dynamicObject.set("status", "unannounced");
            SaveServiceHelper.update(dynamicObject);
        } else if ("announced".equals(dynamicObject.get("status"))) {
            AgentCacheHelper.removeAgentDataModel(String.valueOf(agentBaseId));
        }

        String isSelected = this.getView().getPageCache().get(IS_TAB_SELECTED_SAVE_CACHE);
        // A button save refreshes the form and returns to the previous tab; a tab-switch save
        // skips the refresh so the newly chosen tab stays open.
        if(isSelected == null || !Boolean.parseBoolean(isSelected)){
            showParameter.setCustomParam("agentList_selectAgentBaseId", Long.parseLong(agentBaseId));
            final Tab tab = this.getControl(TAB_CONTROL);
            String prevTab = this.getView().getPageCache().get(PREV_TAB_CACHE);
            this.getView().invokeOperation(REFRESH);
            tab.activeTab(prevTab);
        }
        this.getView().setFormTitle(new LocaleString((String) this.getModel().getValue(AGENT_EDITNAME)));

        return true;
    }

    private boolean baseSave(){
        // Validates the name and writes the name, picture and modifier to the header; returns
        // false with a tip when the name is blank or already used by a different agent.
        final String agentBaseId = this.getView().getPageCache().get("base_agentBaseId");
        final String name = (String) this.getView().getModel().getValue(AGENT_EDITNAME);
        if(kd.bos.dataentity.utils.StringUtils.isBlank(name)) {
            this.getView().showTipNotification("保存失败,智能体名称不能为空！");
            return false;
        }

        // Duplicate check by exact name: if agent A is saved under a name held by agent B, B's row
        // is found and its key differs from A's id, so the save fails; finding A's own row passes.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
                DATA_MODEL,new QFilter[]{new QFilter("name", "=", name)});

        if(dynamicObject != null && !agentBaseId.equals(String.valueOf(dynamicObject.getPkValue()))) {
            this.getView().showTipNotification(String.format("保存失败,名称重复【%s】！", name));
            return false;
        }

        // When no record has this name, the agent's own header is loaded by id.
        if(dynamicObject == null) {
            dynamicObject = BusinessDataServiceHelper.loadSingle(DATA_MODEL, new QFilter[]{new QFilter("id", "=", Long.valueOf(agentBaseId))});
        }

        if (dynamicObject != null) {
            // Prefers the pending picture from the logo control over the current icon.
            String logo =
                    this.getView().getPageCache().get(agent_src);
            if (StringUtil.isEmpty(logo)) {
                logo = this.getView().getPageCache().get(agent_icon);
            }
            // The host prefix is stripped so a relative path is stored; beforeBindData turns it
            // back into a full URL through getPhotoUrl.
            dynamicObject.set("picturefield", logo.replace(CbiUtils.getHost(), ""));
            dynamicObject.set("name",name );
            dynamicObject.set("modifierid", RequestContext.get().getCurrUserId());
            SaveServiceHelper.update(dynamicObject);
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            // Later refreshes read this parameter, so it follows the saved name.
            showParameter.setCustomParam("agentList_selectAgentName" ,name);
        }
        return true;
    }

    private boolean dataConfigSave(){
        // Each child view is found through the page id cached under its tab key when the tab was
        // opened; its own save operation decides success.
        final BillView billView = (BillView) this.getView().getView(this.getPageCache().get(AgentTabEnum.agent_data_config.getTabKey()));
        final OperationResult saveResult = billView.invokeOperation("save");
        return saveResult.isSuccess();
    }

    private void invokeDataConfigOperation(final String operationType) {
        // Runs a named operation on the data config child without checking the result.
        final BillView billView = (BillView) this.getView().getView(this.getPageCache().get(AgentTabEnum.agent_data_config.getTabKey()));
        billView.invokeOperation(operationType);
    }

    private boolean roleConfigSave(){
        final BillView billView = (BillView) this.getView().getView(this.getPageCache().get(AgentTabEnum.agent_role_config.getTabKey()));
        final OperationResult saveResult = billView.invokeOperation("save");
        return saveResult.isSuccess();
    }

    private boolean agentBizDataSave(){
        final BillView billView = (BillView) this.getView().getView(this.getPageCache().get(AgentTabEnum.agent_biz_data.getTabKey()));
        final OperationResult saveResult = billView.invokeOperation("save");
        return saveResult.isSuccess();
    }

    private boolean agentBaseInfoSave(){
        final BillView billView = (BillView) this.getView().getView(this.getPageCache().get(AgentTabEnum.agent_base_info.getTabKey()));
        final OperationResult saveResult = billView.invokeOperation("save");
        return saveResult.isSuccess();
    }

    private boolean advanceSettingSave(){
        final BillView billView = (BillView) this.getView().getView(this.getPageCache().get(AgentTabEnum.agent_advanceSetting.getTabKey()));
        final OperationResult saveResult = billView.invokeOperation("save");
        return saveResult.isSuccess();
    }

    private boolean analysisConfigSave() {
        // The analysis tab is opened as a list, not a bill, in which case there is nothing to save
        // and success is returned.
        final IFormView agentAnalysis = this.getView().getView(this.getPageCache().get(AgentTabEnum.agent_analysis.getTabKey()));
        if(agentAnalysis instanceof BillView){
            final BillView billView = (BillView) this.getView().getView(this.getPageCache().get(AgentTabEnum.agent_analysis.getTabKey()));
            final OperationResult saveResult = billView.invokeOperation("save");
            return saveResult.isSuccess();
        }else {
            return true;
        }

    }

    private void release(BeforeDoOperationEventArgs args) {
        // Saves every child first, with biz data before data config here; on any failure it
        // returns without a message of its own and without cancelling the operation.
        if (!( agentBizDataSave()
                && dataConfigSave()
                && baseSave()
                && advanceSettingSave()
                && roleConfigSave()
                && agentBaseInfoSave()
                && analysisConfigSave())) {
            return;
        }

        long agentBaseId = Long.parseLong(this.getView().getPageCache().get("base_agentBaseId"));

        try {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(agentBaseId, DATA_MODEL);
            // An already announced agent gets only a tip; nothing is written.
            if(dynamicObject.getString("status").equals("announced")) {
                this.getView().showTipNotification("该智能体已发布,无需再次发布！");
                return;
            }

            SaveServiceHelper.update(dynamicObject);

            //数据输入配置 keyword
            recallProxyService.writeDataConfigKeyword(agentBaseId);
            //预置问题 keyword
            recallProxyService.writeRcommQuestionConfigKeyword(agentBaseId);
            //更新同步时间
            updateSynchronizationTime();
            //检索配置 keyword
            recallProxyService.writeSearchConfigKeyword(agentBaseId,true,true,true,true);

            //保存规则
            AgentService.saveRule(agentBaseId);

            // 更新智能体状态
            dynamicObject.set("status", "announced");
            // The status becomes announced only after the keyword writes, the sync time update and
            // rule saving all return without throwing; an exception in any of them leaves the
            // earlier status in place and is reported below.
            SaveServiceHelper.update(dynamicObject);

            // The cached data model is dropped so readers pick up the released configuration.
            AgentCacheHelper.removeAgentDataModel(String.valueOf(agentBaseId));

            visibleBTN("announced");
            // Copies the agent id and the cached operation type into the show parameter so the
            // refresh reloads this agent.
            this.getView().getFormShowParameter().setCustomParam("agentList_selectAgentBaseId", agentBaseId);
            this.getView().getFormShowParameter().setCustomParam("agentList_operationType",  this.getView().getPageCache().get("agentList_operationType"));
            this.getView().invokeOperation(REFRESH);
            this.getView().showSuccessNotification("发布成功。");
            this.getView().setFormTitle(new LocaleString((String) this.getModel().getValue(AGENT_EDITNAME)));

        } catch (Exception e) {
            // Any failure during release is logged and shown with the exception message; the form
            // is not refreshed.
            log.error("更新状态失败", e);
            this.getView().showErrorNotification("发布失败：" + e.getMessage());
        }
    }

    private void updateSynchronizationTime(){
        // Stamps the data config record of this agent with the current time; it expects that
        // record to exist.
        String agentBaseId = this.getView().getPageCache().get("base_agentBaseId");
        QFilter qFilter = new QFilter("agentbaseid", "=", Long.valueOf(agentBaseId));
        DynamicObject dataConfig = BusinessDataServiceHelper.loadSingle(AgentTabEnum.agent_data_config.getBillKey(), new QFilter[]{qFilter});
        dataConfig.set("synchronizationtime",new Date());
        SaveServiceHelper.update(dataConfig);
    }

    /**
     * Writes one biz data header row and one entry row per metric or dimension of the selected
     * data model; when the model returns nothing, no rows are written at all.
     */
    private static void innitAgentBizData(FormShowParameter source, Long agentBaseId, Long userId, Long bizDataId,Long dataModelId) {
        // 获取初始化的指标模型的指标和维度
        DataModelService modelService = DataModelService.defaultInstance;
        final Map<Long, Map<String, Object>> allMetricAndDimension =
                modelService.queryAllMetricOrDimension((Long) source.getCustomParam("agentList_selectDataModelId"), null);
        if (null == allMetricAndDimension || allMetricAndDimension.isEmpty()) {
            return;
        }

        List<Object[]> tableData = new ArrayList<>(16);
        List<Object> rowList = new ArrayList<>(4);
        // The generated id doubles as the bill number; the status is "B" and the default query is
        // thisMonth.
        rowList.add(bizDataId);//fid
        rowList.add(bizDataId);//fbillno
        rowList.add("B");//fstatus
        rowList.add(userId);//fcreatorid
        rowList.add(userId);//modifierid
        rowList.add(new java.util.Date());//createtime
        rowList.add(new java.util.Date());//modifytime
        rowList.add(agentBaseId);//fagentbaseid
        rowList.add("thisMonth");//fdefaultquery
        rowList.add(dataModelId);//fdatamodelid
        tableData.add(rowList.toArray());
        List<String> fieldStrList = Arrays.asList(BIZDATA_FIELD_ARRAY);
        List<String> symbolList = Arrays.asList(BIZDATA_SYMBOL_ARRAY9);
        String insertSql = String.format("insert into %s (%s) values (%s)",
                "t_cbi_agent_bizdata", String.join(",", fieldStrList), String.join(",", symbolList));
        DB.executeBatch(DBRoute.of("aidb"), insertSql, tableData);

        //智能体数据列表
        final List<Map.Entry<Long, Map<String, Object>>> sortedEntries = allMetricAndDimension.entrySet()
                .stream()
                // 按照 indexType 排序，DIMENSION 在前
                .sorted(Comparator.comparing(entry -> {
                    // Sort key 0 for dimensions and 1 for everything else, so all dimensions come
                    // before metrics.
                    String indexType =(String) entry.getValue().get("indexType");
                    return "DIMENSION".equals(indexType) ? 0 : 1;
                }))
                .collect(Collectors.toList());

        List<Object[]> tableData1 = new ArrayList<>(allMetricAndDimension.size());
        // Sequence numbers start at 1 in sorted order; with one dimension and two metrics, the
        // dimension gets 1 and the metrics 2 and 3.
        int seq = 1;
        // 注意这里遍历排序后的列表
        for (final Map.Entry<Long, Map<String, Object>> entry : sortedEntries) {
            List<Object> rowList1 = new ArrayList<>(8);
            rowList1.add(bizDataId);//fid
            // Each entry gets its own generated id, while fid links it to the header row above.
            Long entryId = ORM.create().genLongId("cbi_agent_bizdata");
            rowList1.add(entryId);//分录id
            rowList1.add(seq++);//seq
            String indexType =(String) entry.getValue().get("indexType"); //指标/维度
            // Index types other than DIMENSION are stored as measure.
            rowList1.add("DIMENSION".equals(indexType) ? "dimension" : "measure");
            rowList1.add(entry.getKey());//外部字段id
            String indexName = (String) entry.getValue().get("indexName");//指标/维度名称
            rowList1.add(indexName);
            rowList1.add(userId);//修改人id
            rowList1.add(new java.util.Date());//修改时间
            tableData1.add(rowList1.toArray());
        }

        List<String> fieldStrList1 = Arrays.asList(BIZDATA_NAMECF_FIELD_ARRAY);
        List<String> symbolList1 = Arrays.asList(BIZDATA_NAMECF_SYMBOL_ARRAY9);
        String insertSql1 = String.format("insert into %s (%s) values (%s)",
                "t_cbi_agent_biz_namecf", String.join(",", fieldStrList1), String.join(",", symbolList1));
        DB.executeBatch(DBRoute.of("aidb"), insertSql1, tableData1);
    }

    /**
     * Inserts the agent header row in status temp with a generated number and the selected data
     * model; fpredata is "0".
     */
    private static void innitAgentBase(FormShowParameter source, Long agentBaseId,Long userId,String name) {
        List<Object> rowList = new ArrayList<>(4);
        rowList.add(agentBaseId);
        rowList.add(userId);
        rowList.add(userId);
        rowList.add(new java.util.Date());
        rowList.add(new java.util.Date());
        rowList.add(name);
        // Number from getNumber, unique per counter value.
        rowList.add(getNumber());
        rowList.add(AGENT_INIT_STATUS);//fstatus
        // Taken straight from the show parameter, not converted.
        rowList.add(source.getCustomParam("agentList_selectDataModelId"));
        rowList.add("0");//fpredata
        List<Object[]> tableData = new ArrayList<>(4);
        tableData.add(rowList.toArray());
        List<String> fieldStrList1 = Arrays.asList(AGENT_BASE_FIELD_ARRAY);
        List<String> symbolList1 = Arrays.asList(AGENT_BASE_SYMBOL_ARRAY9);
        String insertSql1 = String.format("insert into %s (%s) values (%s)",
                "t_cbi_agent_base", String.join(",", fieldStrList1), String.join(",", symbolList1));
        DB.executeBatch(DBRoute.of("aidb"), insertSql1, tableData);

    }

    /**
     * Builds AGENT, the day as yyyyMMdd and the counter padded to at least three digits; a counter
     * value of 5 gives AGENT plus eight date digits plus 005, while values of 1000 and above print
     * in full.
     */
    private static String getNumber() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        // A shared counter kept under this key, so numbers stay distinct across sessions.
        long number = CacheBusinessData.inc("AGENT_NUMBER_INIT","AGENT_NUMBER_INIT");
        String fnumber = "AGENT" + dateFormat.format(new java.util.Date()) + String.format("%03d", number);
        return fnumber;
    }

    /**
     * Inserts the advanced settings row with fixed defaults plus a forecast length and unit
     * derived from the data model's aggregation date configuration.
     */
    private static void innitAdvancedSettingConfig(Long agentBaseId, Long advanceSettingId,Long dataModelId) {
        List<Object> rowList = new ArrayList<>(4);
        List<Object[]> tableData = new ArrayList<>(16);

        //聚合日期配置
        DynamicObject aggreDate = QueryServiceHelper.queryOne(AGGREGATION_DATE_CONF, "aggregationdatetype", new QFilter[]{
                new QFilter("datamodelid", "=",  dataModelId)
        });


        // Defaults: dimension checking on with limit 1000, predictive use off, data interpretation
        // on.
        rowList.add(advanceSettingId);
        rowList.add(agentBaseId);//fagentbaseid
        rowList.add(dataModelId);//fdatamodelid
        rowList.add("1");//fischeckdimension
        rowList.add("1");//fdimensionvalue
        rowList.add("1000");//fdimensionnumber
        rowList.add("0");//fundimensionvalue
        rowList.add("0");//fisusepredictive//开关
        rowList.add("1");//fradiogroupfield
        rowList.add("1");//fisdatainterpret

        // Case-insensitive choice: YEAR gives 1 YEAR, MONTH gives 3 MONTH, any other non-blank
        // type gives 30 DAY.
        if(aggreDate != null && StringUtils.isNotBlank(aggreDate.getString("aggregationdatetype"))){
            String aggregationDateField = aggreDate.getString("aggregationdatetype");
            if(aggregationDateField.equalsIgnoreCase("YEAR")){
                rowList.add(1);//fforecastingepoch
                rowList.add("YEAR");//fepochunit
            }else if(aggregationDateField.equalsIgnoreCase("MONTH")){
                rowList.add(3);//fforecastingepoch
                rowList.add("MONTH");//fepochunit
            }else{
                rowList.add(30);//fforecastingepoch
                rowList.add("DAY");//fepochunit
            }
        }else{
            // With no configuration row or a blank type, the forecast is 3 MONTH.
            rowList.add(3);//fforecastingepoch
            rowList.add("MONTH");//fepochunit
        }

        tableData.add(rowList.toArray());
        // 填充tableData
        List<String> fieldStrList1 = Arrays.asList(ADVANCED_SETTINGS_ARRAY);
        List<String> symbolList1 = Arrays.asList(ADVANCED_SETTINGS_SYMBOL_ARRAY);
        String insertSql1 = String.format("insert into %s (%s) values (%s)",
                "t_cbi_advanced_settings", String.join(",", fieldStrList1), String.join(",", symbolList1));
        DB.executeBatch(DBRoute.of("aidb"), insertSql1, tableData);

    }
    //数据配置
    private static void innitAgentDataConfig(FormShowParameter source, Long agentBaseId, Long userId, Long bizDataId,Long dataModelId) {
        // 获取初始化的指标模型的指标和维度
        DataModelService modelService = DataModelService.defaultInstance;
        // Writes the data config row only when the data model has metrics or dimensions, so a
        // model that returns nothing leaves the agent without a data config row.
        final Map<Long, Map<String, Object>> allMetricAndDimension =
                modelService.queryAllMetricOrDimension((Long) source.getCustomParam("agentList_selectDataModelId"), null);
        if (null == allMetricAndDimension || allMetricAndDimension.isEmpty()) {
            return;
        }

        List<Object[]> tableData = new ArrayList<>(16);
        List<Object> rowList = new ArrayList<>(4);
        // The fid is whatever id the caller passes; beforeBindData passes the generated data
        // config id.
        rowList.add(bizDataId);//fid
        rowList.add(userId);//fcreatorid
        rowList.add(userId);//modifierid
        rowList.add(new java.util.Date());//createtime
        rowList.add(new java.util.Date());//modifytime
        rowList.add(agentBaseId);//fagentbaseid
        rowList.add(dataModelId);//fdatamodelid
        tableData.add(rowList.toArray());
        List<String> fieldStrList = Arrays.asList(DATA_CONFIG_ARRAY);
        List<String> symbolList = Arrays.asList(DATA_CONFIG_SYMBOL_ARRAY);
        String insertSql = String.format("insert into %s (%s) values (%s)",
                "t_cbi_agent_dataconfig", String.join(",", fieldStrList), String.join(",", symbolList));
        DB.executeBatch(DBRoute.of("aidb"), insertSql, tableData);
        return;
    }

    /**
     * Inserts the role config row linking the generated id to the agent, with the current user as
     * creator and modifier.
     */
    private static void initialRoleConfig(Long agentBaseId, Long userId,Long roleConfigId)  {
        List<Object[]> tableData = new ArrayList<>(16);
        List<Object> rowList = new ArrayList<>(4);
        rowList.add(roleConfigId);//fid
        rowList.add(userId);//fcreatorid
        rowList.add(userId);//modifierid
        rowList.add(new java.util.Date());//createtime
        rowList.add(new java.util.Date());//modifytime
        rowList.add(agentBaseId);//fagentbaseid
        tableData.add(rowList.toArray());
        List<String> fieldStrList = Arrays.asList(ROLE_CONFIG_ARRAY);
        List<String> symbolList = Arrays.asList(ROLE_CONFIG_SYMBOL_ARRAY);
        String insertSql = String.format("insert into %s (%s) values (%s)",
                "t_cbi_agent_role_config", String.join(",", fieldStrList), String.join(",", symbolList));
        DB.executeBatch(DBRoute.of("aidb"), insertSql, tableData);
    }

    /**
     * 处理点击事件，点击编辑名称时进入名称编辑
     * @param evt 点击事件
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // Only rename has an action here; save and release clicks reach beforeDoOperation as
        // operations.
        final String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case EDITNAME:
                beginEditName();
                break;
            // IMAGEAP runs on into default and does nothing; logo interaction arrives through
            // customEvent.
            case IMAGEAP:

            default:
                break;
        }
    }

    private void beginEditName(){
        // Shows the rename input in place of the label and prefills it with the current name;
        // setNewName reverses this when the input changes.
        this.getView().setVisible(true, DATA_MODEL_NEW_NAME);
        this.getView().setVisible(false, AGENT_EDITNAME);

        this.getModel().setValue(DATA_MODEL_NEW_NAME, this.getModel().getValue(AGENT_EDITNAME));
    }

    /**
     * 切换tab分页签时，若当前页签数据有修改则先保存
     *
     * @param tabSelectEvent tab分页签
     */
    @Override
    public void tabSelected(final TabSelectEvent tabSelectEvent) {
        // Auto-saves the tab being left when its child view has unsaved changes.
        String subTabKey = tabSelectEvent.getTabKey();
        // 获取当前 Tab 页
        String currentTab = this.getView().getPageCache().get(CURRENT_TAB_CACHE);


        if (isTabDataChanged(currentTab)) {
            // 更新当前 Tab 页
            this.getView().getPageCache().put(CURRENT_TAB_CACHE, subTabKey);
            // CURRENT_TAB_CACHE is set to the new tab before the save, so the refresh steps in
            // afterDoOperation open the new tab; the flag makes save skip its own refresh.
            this.getView().getPageCache().put(IS_TAB_SELECTED_SAVE_CACHE,"true");
            this.getView().invokeOperation(SAVE);
        }
        // 更新当前 Tab 页
        this.getView().getPageCache().put(CURRENT_TAB_CACHE, subTabKey);
        // Both keys now point at the new tab, which save and modify return to until the next
        // switch.
        this.getView().getPageCache().put(PREV_TAB_CACHE, subTabKey);
    }

    private boolean isTabDataChanged(String cacheKey) {
        try {
            // Any exception, for example no child view cached for that key or a list view that
            // fails the cast, counts as unchanged.
            BillView billView = (BillView) this.getView().getView(this.getPageCache().get(cacheKey));
            return billView.getModel().getDataChanged();
        } catch (Exception e) {
            return false;
        }
    }

    private void openAgentBaseTab(final String targetKey, final String captionName, final String billKey, final Long billPkId,final Long agentBaseId) {
        // Opens a child bill inside the tab container, loaded by its record id and in the same
        // status as this form.
        BillShowParameter bsp = new BillShowParameter();
        bsp.getOpenStyle().setShowType(ShowType.InContainer);
        bsp.getOpenStyle().setTargetKey(targetKey);
        bsp.setFormId(billKey);
        bsp.setPkId(billPkId);
        bsp.setCaption(captionName);
        //智能体表单的编辑状态
        OperationStatus operationStatus = OperationStatus.valueOf(this.getView().getFormShowParameter().getCustomParam(OPERATE).toString());
        bsp.setStatus(operationStatus);
        bsp.setCustomParam("agentInfo_agentBaseId",agentBaseId );
        // A random UUID without dashes (32 hex characters) plus the tab key, so each opening gets
        // a distinct page id.
        String pageId = UUID.randomUUID().toString().replace("-","")+targetKey;
        bsp.setPageId(pageId);

        // Cached under the tab key so save helpers and isTabDataChanged can find this child view.
        this.getView().getPageCache().put(targetKey, pageId);
        this.getView().showForm(bsp);
    }

    /**
     * 打开运营管理tab
     */
    private void openAgentOperationsManegement(final Long agentBaseId, AgentTabEnum agentTabEnum) {
        // Opens the operations management form in its tab, passing the agent id, the operation
        // status and this page's id.
        FormShowParameter bsp = new FormShowParameter();
        bsp.getOpenStyle().setShowType(ShowType.InContainer);
        bsp.getOpenStyle().setTargetKey(agentTabEnum.getTabKey());
        bsp.setFormId("cbi_agent_management");
        // The second setFormId replaces the first, so the tab's bill key decides which form opens.
        bsp.setFormId(agentTabEnum.getBillKey());
        bsp.setShowTitle(false);
        bsp.setStatus(OperationStatus.valueOf((String) this.getView().getFormShowParameter().getCustomParam(OPERATE)));

        bsp.setCustomParam("agentInfo_agentBaseId", agentBaseId);
        bsp.setCustomParam(OPERATE, this.getView().getFormShowParameter().getCustomParam(OPERATE).toString());
        String pageId = UUID.randomUUID().toString().replace("-", "") + agentTabEnum.getTabKey();
        bsp.setCustomParam("pageId", pageId);
        // Gives the child this page's id so it can reach the parent view.
        bsp.setCustomParam("agentPageId", this.getView().getPageId());

        bsp.setPageId(pageId);
        this.getView().getPageCache().put(agentTabEnum.getTabKey(), pageId);
        this.getView().showForm(bsp);
    }


    /**
     * 打开智能体分析列表页签
     */
    private void openAgentAnalysisTab(final long agentBaseId, AgentTabEnum agentTabEnum) {
        // Opens the analysis list in its tab, with the enum's bill key as the bill behind the
        // list.
        ListShowParameter bsp = new ListShowParameter();
        bsp.getOpenStyle().setShowType(ShowType.InContainer);
        bsp.getOpenStyle().setTargetKey(agentTabEnum.getTabKey());
        bsp.setFormId("cbi_agent_analysis_inh");
        bsp.setBillFormId(agentTabEnum.getBillKey());
        bsp.setShowTitle(false);
        bsp.setStatus(OperationStatus.valueOf((String) this.getView().getFormShowParameter().getCustomParam(OPERATE)));
        // 按智能体过滤列表数据
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // Only rows of this agent are listed.
        listFilterParameter.setFilter(new QFilter("agentbaseid","=", agentBaseId));
        bsp.setListFilterParameter(listFilterParameter);

        bsp.setCustomParam("agentInfo_agentBaseId", agentBaseId);
        bsp.setCustomParam(OPERATE, this.getView().getFormShowParameter().getCustomParam(OPERATE).toString());

        String pageId = UUID.randomUUID().toString().replace("-", "") + agentTabEnum.getTabKey();
        bsp.setCustomParam("pageId", pageId);
        bsp.setCustomParam("agentPageId", this.getView().getPageId());

        bsp.setPageId(pageId);
        this.getView().getPageCache().put(agentTabEnum.getTabKey(), pageId);
        this.getView().showForm(bsp);
    }

    /**
     * 新建数据后，按传入的智能体名称设置名称
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Applies the name passed in the show parameter, which may be null, to the display field
        // and logo; beforeBindData later sets the name from the new or stored record.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        setNewName((String)formShowParameter.getCustomParam("agentList_selectAgentName"));
    }
}
