/*
 * Drives the agent card list page: it registers the card, label and search listeners, builds the
 * card toolbar and the status radio filter, and merges the chosen radio status, the quick-search
 * text and an exclusion of "temp" agents into the list query. Publish, offline, delete and copy
 * each take the list's current selected row, re-query its status, check data-rule permission, then
 * act at once (publish, copy) or show a confirm dialog whose callback reads the agent id back from
 * the page cache key "agentList_callBack_value_id". Creating an agent opens a single-select lookup
 * of announced data models, and its close callback opens the detail form. Shared state lives in
 * the page cache as strings: the radio filter JSON, the serialized quick-search filter and the
 * serialized CardListConfig.
 */
package kd.ai.chatbi.plugin.agent;

import com.alibaba.fastjson.JSON;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.FormPermissionUtil;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.enums.AgentStatusEnum;
import kd.ai.chatbi.common.enums.AgentTabEnum;
import kd.ai.chatbi.common.help.AgentCacheHelper;
import kd.ai.chatbi.common.utils.CacheBusinessData;
import kd.ai.chatbi.common.utils.SQLUtil;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.dbsource.DBSourceService;
import kd.ai.chatbi.plugin.list.CardListConfig;
import kd.ai.chatbi.plugin.list.ICardListListener;
import kd.ai.chatbi.plugin.list.RadioButtonAp;
import kd.ai.chatbi.plugin.list.RadioButtonFilterEvent;
import kd.ai.chatbi.plugin.list.RadioButtonGroup;
import kd.ai.chatbi.service.AgentService;
import kd.ai.chatbi.service.RecallProxyService;
import kd.ai.chatbi.service.agent.dao.AgentMapper;
import kd.ai.chatbi.service.agent.impl.AgentPhotoService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.New;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * <p>智能体列表</p>
 */
public class CbiAgentListPlugin extends AbstractListPlugin implements ICardListListener, SearchEnterListener {
    private static final Log logger = LogFactory.getLog(CbiAgentListPlugin.class);
    /**
     * Page cache key under which cacheRadioButtonFilter stores the current radio filter as JSON;
     * setFilter rebuilds the filter from it, and choosing "all" removes it.
     */
    private static final String CBI_DATASOURCE_CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY = "CBI_DATASOURCE_CURRENT_RADIO_BUTTON_FILTER";
    private static final String DATASOURCE_PATH = "/kingdee/chatbi/images/pc/datasource/";
    /**
     * Key of the card container; a click on it opens the currently selected agent in view mode.
     */
    private static final String CARD_FLEX = "cardflexpanelap3";
    /**
     * Form id of the agent detail page, opened both for existing agents and for new agents after a
     * data model is picked.
     */
    private static final String T_CBI_AGENT_DETAIL = "chatbi_agent_detail";
    /**
     * Entity of agent base records; also used as the close-callback action id in showBill, so
     * closedCallBack refreshes the list when the detail tab closes.
     */
    private static final String T_CBI_AGENT_BASE = "cbi_agent_base";
    protected static final String OPERATE = "operate";
    /**
     * closedCallBack refreshes the list when a form closed with this action id returns.
     */
    private final static String CBI_DBCONFIG_NEW_CALLBACK = "cbi_dbconfig_new_callback";
    /**
     * Writes and deletes the recall-store keyword entries of an agent; publish writes them,
     * offline and delete clear them.
     */
    RecallProxyService recallProxyService = (RecallProxyService) ServiceFactory
            .getService("RecallProxyService");
    /**
     * 卡片列表监听器，从页面插件中查找并缓存
     */
    private ICardListListener iCardListListener;
    private static final String AGENT_BASE_ID = "agentbaseid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The card container click is routed to click(), which opens the selected card.
        Container billList = this.getView().getControl(CARD_FLEX);
        billList.addClickListener(this);
        // These label clicks also arrive in click(); only the publish label is acted on there.
        this.addClickListeners(new String[]{"lab_delete", "labelap_offline","labelap_announced", "labelap_copy"});
        Search search = (Search) this.getView().getControl("card_searchap");
        // The search control is looked up by key and may be absent, so its enter listener is
        // attached only when it exists.
        if (search != null) {
            search.addEnterListener(this);
        }
    }

    private boolean isRecommendQuestionInit() {
        String status = ChatBiConfig.getConfigValue("cbi_recommend_question_trans_status", "0");
        if ("0".equals(status)) {
            //0-未初始化;1-已初始化
            List<Object> params = new ArrayList(16);
            params.add(ID.genLongId());
            params.add("cbi_recommend_question_trans_status");
            params.add("推荐问题迁移");
            params.add("0");
            params.add("1");
            params.add("1");
            params.add(RequestContext.get().getCurrUserId());
            params.add(Timestamp.valueOf(LocalDateTime.now()));
            params.add(RequestContext.get().getCurrUserId());
            params.add(Timestamp.valueOf(LocalDateTime.now()));
            params.add("1");
            params.add("1");
            params.add(" ");
            params.add(" ");
            params.add("1");
            SQLUtil.execute("INSERT INTO t_cbi_config (fid, fcode, fdesc, fcategory, ftype, fvalue, fcreatorid, fcreatetime, fmodifierid, fmodifytime, fenable, ftextvalue, fencodevalue, fpicturevalue, fsystem) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", params.toArray());
            ChatBiConfig.refreshConfigValueCache("cbi_recommend_question_trans_status");
            return true;
        }
        return false;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The show parameter is cast to ListShowParameter, so this plugin expects to be opened as
        // a list.
        ListShowParameter formShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // A missing "openSource" parameter becomes "", which leaves single selection in place.
        String openSource = Optional.ofNullable(formShowParameter.getCustomParams().get("openSource")).map(Objects::toString).orElse("");
        if ("chatbiAssistant".equals(openSource)) {
            BillList list = this.getControl("billlistap");
            list.setMulti(true);
        }
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // A click on a card opens the row the list reports as current, then clears the selection
        // with an empty index array.
        if (StringUtils.equals(key, CARD_FLEX)) {
            BillList list = this.getControl("billlistap");
            ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
            if (listSelectedRow != null) {
                Object pkId = listSelectedRow.getPrimaryKeyValue();
                showBill(pkId, listSelectedRow.getName(), OperationStatus.VIEW);
            }
            list.selectRows(new int[]{});
        }

        // The publish label publishes the current selected agent in place, without a confirm
        // dialog.
        if (StringUtils.equals(key, "labelap_announced")) {
            announcedAgent();
        }
        if (StringUtils.equals(key, "labelap_copy")) {
        }
    }

    /**
     * Publishes the selected agent: re-reads its status from the database so a row deleted or
     * already published since the list loaded is caught, checks permission, writes recall
     * keywords, stamps the data config sync time, clears the cached data model and only then sets
     * the status to announced. If any earlier step throws, the status update is never reached.
     */
    private void announcedAgent() {
        BillList list = this.getControl("billlistap");
        ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
        if(listSelectedRow!=null&&listSelectedRow.getPrimaryKeyValue()!=null){
            // The primary key value is unboxed as a long, so the list must supply it as a Long.
            long pkId = (long) listSelectedRow.getPrimaryKeyValue();
            //检查智能体状态
            QFilter qFilter = new QFilter("id", "=", pkId);
            DynamicObject agentInfo = QueryServiceHelper.queryOne(T_CBI_AGENT_BASE, "status,id", new QFilter[]{qFilter});
            if (agentInfo == null) {
                this.getView().showTipNotification("智能体已被删除，无需发布。");
                refresh();
                return;
            }
            String status = agentInfo.getString("status");
            // Publishing an already announced agent only shows a tip and refreshes; any other
            // status goes on to publish.
            if (AgentStatusEnum.ANNOUNCED.getCode().equals(status)) {
                String msg = "智能体发布状态，无需再次发布。";
                AgentStatusEnum statusEnum = AgentStatusEnum.getByCode(status);
                if (statusEnum != null) {
                    msg = String.format("智能体是【%S】状态，无需发布。", statusEnum.getName());
                }
                this.getView().showTipNotification(msg);
                refresh();
                return;
            }

            //做权限校验,如果没有权限则提示
            boolean hasPermission = FormPermissionUtil.checkHasDataRulePermission(pkId, "cbi_agent_base", "4715e1f1000000ac");
            if (!hasPermission) {
                this.getView().showTipNotification("您没有权限发布该智能体。");
                return;
            }

            Date currentDate = new Date();
            long userId = RequestContext.get().getCurrUserId();
            //写入召回库数据配置及推荐问题关键词
            recallProxyService.writeDataConfigKeyword(pkId);
            // Data-config keywords are written first, then recommended-question keywords, then the
            // search-config keywords after the sync time is stamped.
            recallProxyService.writeRcommQuestionConfigKeyword(pkId);
            //更新同步时间并写入检索配置关键词
            updateSynchronizationTime(pkId);
            recallProxyService.writeSearchConfigKeyword(pkId, true,true,true,true);

            //清理智能体数据模型缓存
            AgentCacheHelper.removeAgentDataModel(String.valueOf(pkId));
            //更新智能体状态
            String updateSql1 = "UPDATE t_cbi_agent_base set fstatus = ? , fmodifierid = ? , fmodifytime = ? where fid = ?";
            // The status, modifier and modify time are written by direct SQL on the "aidb" route
            // rather than through a bill save.
            DB.update(DBRoute.of("aidb"), updateSql1, new Object[]{AgentStatusEnum.ANNOUNCED.getCode(), userId, currentDate, pkId});
            this.getView().showSuccessNotification("发布成功。");
            refresh();
            return;
        }
        // With no selected row, nothing is published and the list's refresh operation is invoked
        // instead.
        this.getView().invokeOperation("refresh");
    }

    /**
     * Stamps the current time on the agent's data config record, found by its agentbaseid; it
     * requires that record to exist, since the loaded object is used without a null check.
     */
    private void updateSynchronizationTime(long pkId){
        QFilter qFilter = new QFilter("agentbaseid", "=", pkId);

        DynamicObject dataConfig = BusinessDataServiceHelper.loadSingle(AgentTabEnum.agent_data_config.getBillKey(), new QFilter[]{qFilter});
        dataConfig.set("synchronizationtime", new Date());
        SaveServiceHelper.update(dataConfig);
    }

    /**
     * Called from initialize: deletes every agent whose status is "temp" and whose createtime is
     * at least 24 hours old, so half-created agents are purged each time the page initializes.
     */
    private void deleteTemplateAgent() {
        try {
            QFilter temp = new QFilter("status", "=", "temp");
            Date now = new Date();
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int; e.g. opened at 10:00,
            // agents created at or before 10:00 the previous day are removed.
            Date yesterday = new Date(now.getTime() - (24 * 60 * 60 * 1000));
            QFilter time = new QFilter("createtime", "<=", yesterday);
            QFilter combinedFilter = QFilter.and(temp, time);

            DynamicObjectCollection ids = QueryServiceHelper.query(T_CBI_AGENT_BASE, "id", new QFilter[]{combinedFilter});

            // 遍历并删除临时智能体
            ids.forEach(item -> {
                // Each id is deleted one by one; an exception stops the loop, but agents already
                // deleted stay deleted.
                long agentId = (Long) item.get("id");
                AgentService.deleteAgent(agentId);
            });
        } catch (Exception e) {
            // Any failure is logged with its message only, so opening the list is never blocked by
            // the cleanup.
            logger.error("删除状态为TEMP且创建时间超过24小时的数据模型时出现异常：{}", e.getMessage());
        }
    }

    /**
     * Handles the "offline" operation before it runs: cancels it when nothing is selected, the
     * agent is gone, it is not announced or permission is denied; otherwise it stores the id in
     * the page cache and asks for confirmation, and confirmCallBack does the actual status change.
     */
    private void offlineAgent(BeforeDoOperationEventArgs args) {
        BillList list = this.getControl("billlistap");
        ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();

        if(listSelectedRow==null|| listSelectedRow.getPrimaryKeyValue()==null){
            this.getView().invokeOperation("refresh");
            args.setCancel(true);
            return;
        }
        long pkId = (long) listSelectedRow.getPrimaryKeyValue();
        //检查智能体状态
        QFilter qFilter = new QFilter("id", "=", pkId);
        DynamicObject agentInfo = QueryServiceHelper.queryOne(T_CBI_AGENT_BASE, "status,id", new QFilter[]{qFilter});
        if (agentInfo == null) {
            this.getView().showTipNotification("智能体已被删除，无需下线。");
            args.setCancel(true);
            refresh();
            return;
        }
        String status = agentInfo.getString("status");
        // Only announced agents can go offline; for any other status the tip names the status when
        // AgentStatusEnum knows the code.
        if (!AgentStatusEnum.ANNOUNCED.getCode().equals(status)) {
            String msg = "智能体不是发布状态，无需下线。";
            AgentStatusEnum statusEnum = AgentStatusEnum.getByCode(status);
            if (statusEnum != null) {
                msg = String.format("智能体是【%S】状态，无需下线。", statusEnum.getName());
            }
            this.getView().showTipNotification(msg);
            args.setCancel(true);
            refresh();
            return;
        }

        //做权限校验,如果没有权限则提示
        boolean hasPermission = FormPermissionUtil.checkHasDataRulePermission(pkId, "cbi_agent_base", "4715a0df000000ac");
        if (hasPermission) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("agentList_offlineAgent_callBack", this);
            String messageStr = String.format("下线后用户将不能继续使用该智能体，请确定是否需要下线【%S】？", listSelectedRow.getName());
            // The id must be cached before showConfirm, because the callback receives only the
            // button result and reads the id back from this key.
            this.getView().getPageCache().put("agentList_callBack_value_id", String.valueOf(pkId));
            this.getView().showConfirm(messageStr, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        } else {
            args.setCancel(true);
            this.getView().showTipNotification("您没有权限下线该智能体。");
        }
    }

    /**
     * Removes the agent and then its recall-store entries; exceptions are logged and swallowed, so
     * the caller still shows its success message.
     */
    private void deleteAgent(Long deleteAgentId) {
        try {
            AgentService.deleteAgent(deleteAgentId);
            this.recallProxyService.deleteAll(deleteAgentId);
        } catch (Exception e) {
            logger.error("deleteAgent error", e);
        }
    }

    /**
     * Handles the "donothing_del" operation: announced agents are refused and must go offline
     * first; otherwise a permission check leads to a confirm dialog, and confirmCallBack performs
     * the deletion.
     */
    private void deleteAgentOpt(BeforeDoOperationEventArgs args) {
        BillList list = this.getControl("billlistap");
        ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
        if(listSelectedRow==null|| listSelectedRow.getPrimaryKeyValue()==null){
            this.getView().showSuccessNotification("删除成功。");
            args.setCancel(true);
            return;
        }
        long pkId = (long) listSelectedRow.getPrimaryKeyValue();
        //检查智能体状态
        QFilter qFilter = new QFilter("id", "=", pkId);
        DynamicObject agentInfo = QueryServiceHelper.queryOne(T_CBI_AGENT_BASE, "status,id", new QFilter[]{qFilter});
        if (agentInfo == null) {
            this.getView().showSuccessNotification("删除成功。");
            args.setCancel(true);
            refresh();
            return;
        }
        String status = agentInfo.getString("status");
        // This status check is what stops a published agent from being deleted while users can
        // still reach it.
        if (AgentStatusEnum.ANNOUNCED.getCode().equals(status)) {
            this.getView().showTipNotification("已发布智能体不允许删除，请先下架再删除。");
            args.setCancel(true);
            return;
        }

        //做权限校验,如果没有权限则提示
        boolean hasPermission = FormPermissionUtil.checkHasDataRulePermission(pkId, "cbi_agent_base", "4715e1f1000000ac");

        if (hasPermission) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("agentList_deleteAgent_callBack", this);
            String messageStr = String.format("删除【%s】后将无法恢复，确定要删除吗？", listSelectedRow.getName());
            // Shares the same page cache key as the offline dialog; each dialog overwrites it just
            // before it is shown.
            this.getView().getPageCache().put("agentList_callBack_value_id", String.valueOf(pkId));
            this.getView().showConfirm(messageStr, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        } else {
            this.getView().showTipNotification("您没有权限删除该智能体。");
        }
    }

    /**
     * Opens the agent detail form in a new main tab, passing the agent id, name, operation status
     * and operation type "openAgent" as custom params; the close callback id equals
     * T_CBI_AGENT_BASE, so closing the tab refreshes the list.
     */
    public void showBill(Object pkId, String name, OperationStatus operationStatus) {
        FormShowParameter bsp = new FormShowParameter();
        bsp.setFormId(T_CBI_AGENT_DETAIL);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bsp.setCaption(name);
        bsp.setCustomParam("operate", operationStatus);
        bsp.setCustomParam("status", "view");
        bsp.setCustomParam("agentList_selectAgentBaseId", pkId);
        bsp.setCustomParam("agentList_selectAgentName", name);
        bsp.setCustomParam("agentList_operationType", "openAgent");
        bsp.setCloseCallBack(new CloseCallBack(this, T_CBI_AGENT_BASE));
        getView().showForm(bsp);
    }

    public static String getBillPageId(IFormView targetView, String formId, String billPkid) {
        // Concatenates form id, page id, "_" and key; e.g. form "f", page "p1", key "9" gives
        // "fp1_9".
        String key = formId + targetView.getPageId() + "_" + billPkid;
        return key;
    }


    @Override
    public void onInitCardListConfig(CardListConfig config) {
        // Toolbar items map to the "new" and "refresh" operations, which beforeDoOperation
        // intercepts.
        BarItemAp newItem = new BarItemAp();
        newItem.setId("carditem_new");
        newItem.setKey("carditem_new");
        newItem.setOperationKey("new");
        newItem.setName(new LocaleString("新增智能体"));
        config.getBarItems().add(newItem);
        BarItemAp refreshItem = new BarItemAp();
        refreshItem.setId("carditem_refresh");
        refreshItem.setKey("carditem_refresh");
        refreshItem.setOperationKey("refresh");
        refreshItem.setName(new LocaleString("刷新"));
        config.getBarItems().add(refreshItem);
        // 设置筛选区
        RadioButtonAp radioButtonAp = new RadioButtonAp("radio_btn_all",
                new LocaleString("全部"), "");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);
        // "radio_btn_all" is the initially checked button; every radio key added here must match a
        // case in handleButtonFilter.
        config.getFilterRadioButtonGroup().setCurrentCheckButtonKey("radio_btn_all");
        radioButtonAp = new RadioButtonAp("radio_btn_announced", new LocaleString("已发布"), "");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);
        radioButtonAp = new RadioButtonAp("radio_btn_unannounced", new LocaleString("待发布"), "");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);
        radioButtonAp = new RadioButtonAp("radio_btn_offline", new LocaleString("已下线"), "");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The standard New operation is always cancelled and replaced by the data model picker,
        // whose close callback opens the detail form.
        if (args.getSource() instanceof New) {
            dataModelListShowF7();
            args.setCancel(true);
        }
        // Refresh is not cancelled: the list's filters are rebuilt first, then the platform
        // refresh proceeds.
        if (args.getSource()instanceof Refresh) {
            this.refresh();
            this.getView().showSuccessNotification("刷新成功。");
        }
        // Offline, delete and copy are dispatched by the operate key found in the variable map,
        // not by the operation source type.
        String optKey = (String) args.getVarMap().get("source.operateKey");
        if(StringUtils.equals(optKey,"offline")){
            offlineAgent(args);
        }
        else if(StringUtils.equals(optKey,"donothing_del")){
            deleteAgentOpt(args);
        }
        else if(StringUtils.equals(optKey,"labelap_copy")){
            // 复制
            BillList list = this.getControl("billlistap");
            ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
            // Copy with no selected row only refreshes and asks for a selection.
            if(listSelectedRow==null){
                this.refresh();
                this.getView().showTipNotification("请选择一条数据。");
                return;
            }
            long oldAgentId = (long)listSelectedRow.getPrimaryKeyValue();
            String oldName = listSelectedRow.getName();
            // The new id is generated before copying so the copied agent can be opened straight
            // away under that id.
            long newAgentId = ORM.create().genLongId(T_CBI_AGENT_BASE);
            // E.g. copying "销售分析" when "销售分析(2)" exists gives "销售分析(3)"; the name is then capped
            // at 50 characters and the copy is numbered by getNumber.
            String newName = generateDuplicateName(oldName);
            newName = newName.length() > 50 ? newName.substring(0,50) : newName;
            AgentService.copyAgent(oldAgentId,newAgentId,newName, getNumber());
            // 跳转复制的智能体页面
            showBill(newAgentId,newName,OperationStatus.EDIT);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        //删除成功后销毁对应数据源并刷新列表
        if ("delete".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // The bill numbers reported by a successful standard "delete" operation are handed to
            // DBSourceService to destroy their data sources; with none, only the list refresh
            // runs.
            List<String> values = new ArrayList<>(afterDoOperationEventArgs.getOperationResult().getBillNos().values());
            if (!values.isEmpty()) {
                DBSourceService dbSourceService = new DBSourceService();
                dbSourceService.destoryDataSource(values);
            }
            ((IListView) getView()).refresh();
        }
    }

    /**
     * 刷新列表
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Dispatches on the action id of the closed form; the detail-tab, new-config and db-config
        // callbacks all just refresh the list.
        String actionId = e.getActionId();
        if (CBI_DBCONFIG_NEW_CALLBACK.equals(actionId)) {
            ((IListView) getView()).refresh();
        }
        else if("callback_selectDataModelForAgent".equals(actionId)){
            // Return data is null when the data model picker closes without a choice, and then
            // nothing opens.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
            if(returnData==null){
                return;
            }
            // Keys are parsed through their string form; only the first id is used, matching the
            // picker's single-select setting.
            List<Long> ids= returnData.stream().map(r -> Long.parseLong(String.valueOf(r.getPrimaryKeyValue()))).collect(Collectors.toList());
            FormShowParameter bsp = new FormShowParameter();
            // 自动生成智能体名称
            String newAgentName = CbiAgentPlugin.createNewDataModelName();
            bsp.setCaption(newAgentName);
            bsp.setFormId(T_CBI_AGENT_DETAIL);
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bsp.setCustomParam("operate", OperationStatus.EDIT.name());
            bsp.setCustomParam("status", "view");
            bsp.setCustomParam("agentList_operationType", "newAgent");
            bsp.setCustomParam("agentList_selectDataModelId", ids.get(0));
            // 新建，名称前端显示为未命名智能体
            bsp.setCustomParam("agentList_selectDataModelName", "未命名智能体");
            // When the new-agent form closes, the "callback_newAgentConfig" branch refreshes the
            // list.
            bsp.setCloseCallBack(new CloseCallBack(this, "callback_newAgentConfig"));
            getView().showForm(bsp);
        }
        else if("callback_newAgentConfig".equals(actionId)){
            ((IListView) getView()).refresh();
        }
        else if(CbiAgentListPlugin.T_CBI_AGENT_BASE.equals(actionId)){
            ((IListView) getView()).refresh();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // The confirm callbacks for delete and offline both read the agent id from the page cache;
        // pressing anything but Yes returns before the refresh at the end.
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();

        if ("agentList_deleteAgent_callBack".equals(callBackId)) {
            if (result != MessageBoxResult.Yes) {
                return;
            }
            // The id was written by deleteAgentOpt just before its dialog; the agent, its recall
            // entries and then its chatbi_agent_rules rows are removed.
            String deleteAgentId = getView().getPageCache().get("agentList_callBack_value_id");
            deleteAgent(Long.parseLong(deleteAgentId));
            this.getView().showSuccessNotification("删除成功。");

            //删除过滤规则
            DeleteServiceHelper.delete("chatbi_agent_rules", new QFilter[]{new QFilter("agentid", "=", Long.parseLong(deleteAgentId))});
            refresh();

        }
        if ("agentList_offlineAgent_callBack".equals(callBackId)) {
            if (result != MessageBoxResult.Yes) {
                return;
            }
            // Offline clears the recall-store entries first, then sets the status to OFFLINE by
            // direct SQL with the current user and time.
            String offlineAgentId = getView().getPageCache().get("agentList_callBack_value_id");
            Date currentDate = new Date();
            long userId = RequestContext.get().getCurrUserId();
            try{
                // A failure clearing the recall store is ignored, so the status still changes to
                // offline.
                this.recallProxyService.deleteAll(Long.parseLong(offlineAgentId));
            }catch (Exception e){

            }
            String updateSql1 = "UPDATE t_cbi_agent_base set fstatus = ? , fmodifierid = ? , fmodifytime = ? where fid = ?";
            DB.update(DBRoute.of("aidb"), updateSql1, new Object[]{AgentStatusEnum.OFFLINE.getCode(), userId, currentDate, Long.parseLong(offlineAgentId)});
            this.getView().showSuccessNotification("下线成功。");
        }
        refresh();
    }

    @Override
    public void onRadioButtonCheckFilter(RadioButtonFilterEvent radioButtonFilterEvent) {
        handleButtonFilter(radioButtonFilterEvent);
    }

    /**
     * 处理按钮过滤
     *
     * @param radioButtonFilterEvent 单选按钮过滤事件
     */
    private void handleButtonFilter(RadioButtonFilterEvent radioButtonFilterEvent) {
        // "radio_btn_all" drops the cached filter and adds none; each other known key adds a
        // status equality filter and caches it. An unknown key only logs and leaves both filters
        // and cache unchanged.
        switch (radioButtonFilterEvent.getCurrentCheckKey()) {
            case "radio_btn_all":
                this.getPageCache().remove(CBI_DATASOURCE_CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY);
                break;
            case "radio_btn_unannounced":
                setRadioFilter(radioButtonFilterEvent, "status", "unannounced");
                break;
            case "radio_btn_announced":
                setRadioFilter(radioButtonFilterEvent, "status", "announced");
                break;
            case "radio_btn_offline":
                setRadioFilter(radioButtonFilterEvent, "status", "offline");
                break;
            default:
                logger.debug("onRadioButtonCheckFilter onRadioButtonCheckFilter do nothing");
        }
    }

    /**
     * 设置单选按钮过滤器
     *
     * @param radioButtonFilterEvent 单选按钮过滤事件
     * @param property               属性名称
     * @param value                  属性值
     */
    private void setRadioFilter(RadioButtonFilterEvent radioButtonFilterEvent, String property, String value) {
        // The filter is cached before it is added to the event, so setFilter and later refreshes
        // see the same choice.
        QFilter filter = new QFilter(property, "=", value);
        cacheRadioButtonFilter(filter);
        radioButtonFilterEvent.getFilters().add(filter);
    }

    private void cacheRadioButtonFilter(QFilter filter) {
        Map<String, Object> map = new HashMap<>();
        // A QFilter is stored as its property, compare operator and value because the page cache
        // holds strings; e.g. {"property":"status","cp":"=","value":"offline"}.
        map.put("property", filter.getProperty());
        map.put("cp", filter.getCP());
        map.put("value", filter.getValue());
        this.getPageCache().put(CBI_DATASOURCE_CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY, JSON.toJSONString(map));
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // Only in "Card" list mode with a cached radio filter are the incoming filters replaced by
        // the radio filter plus any cached quick-search filter; otherwise the incoming filters are
        // kept.
        String curListMode = this.getPageCache().get("ListMode");
        if (!StringUtils.isEmpty(curListMode) && StringUtils.equals(curListMode, "Card")) {
            String filterJson = this.getPageCache().get(CBI_DATASOURCE_CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY);
            if (!StringUtils.isEmpty(filterJson)) {
                Map<String, Object> mapFilter = JSON.parseObject(filterJson, Map.class);
                // The filter is rebuilt from the three cached parts written by
                // cacheRadioButtonFilter.
                QFilter radioFilter = new QFilter((String) mapFilter.get("property"), (String) mapFilter.get("cp"), mapFilter.get("value"));
                e.getQFilters().clear();
                e.getQFilters().add(radioFilter);
                logger.info("Agent setFilter:{}", JSON.toJSONString(e.getQFilters()));
                String quickSearchFilterString = this.getPageCache().get("CardMode_QuickSearchFilter");
                if (StringUtils.isNotEmpty(quickSearchFilterString)) {
                    QFilter quickSearchFilter = QFilter.fromSerializedString(quickSearchFilterString);
                    e.getQFilters().add(quickSearchFilter);
                }
            }
        }
        // Added in every mode, so agents in "temp" status never appear in the list.
        QFilter radioFilter = new QFilter("status", "!=", "temp");
        e.getQFilters().add(radioFilter);
        logger.info("Agent setFilter all:{}", JSON.toJSONString(e.getQFilters()));
        super.setFilter(e);
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        if (StringUtils.isNotEmpty(searchEnterEvent.getText())) {
            // Builds a full-text like filter over the search control's field names and caches it
            // in serialized form, because filters survive between requests only as page cache
            // strings.
            QFilter qFilter = QFilter.ftlike(searchEnterEvent.getText(), (String[]) searchEnterEvent.getFieldNames().toArray(new String[0]));
            this.getPageCache().put("CardMode_QuickSearchFilter", qFilter.toSerializedString());
        } else {
            // Empty text removes the cached quick search, so the next refresh lists all agents of
            // the chosen status.
            this.getPageCache().remove("CardMode_QuickSearchFilter");
        }

        this.refresh();
    }

    /**
     * Rebuilds the card filters from the page cache before reloading, so every refresh keeps the
     * current radio and search choices.
     */
    private void refresh() {
        this.setCardFilter();
        BillList list = this.getControl("billlistap");
        list.refresh();
    }

    private void setCardFilter() {
        BillList list = this.getControl("billlistap");
        // Server-side query filters are cleared and get only the cached quick-search filter back.
        list.getQueryFilterParameter().getQFilters().clear();
        String quickSearchFilterString = this.getPageCache().get("CardMode_QuickSearchFilter");
        if (StringUtils.isNotEmpty(quickSearchFilterString)) {
            QFilter quickSearchFilter = QFilter.fromSerializedString(quickSearchFilterString);
            list.getQueryFilterParameter().getQFilters().add(quickSearchFilter);
        }
        // Client filters are cleared and refilled with the radio filter regenerated from the
        // checked button key.
        list.getClientQueryFilterParameter().getQFilters().clear();

        CardListConfig config = getCardListConfig();
        // E.g. with "radio_btn_offline" checked, the listener adds status = "offline" and caches
        // it again, and that filter is copied into the client filters.
        RadioButtonFilterEvent radioButtonFilterEvent = new RadioButtonFilterEvent(config.getRadioButton(config.getFilterRadioButtonGroup().getCurrentCheckButtonKey()));
        radioButtonFilterEvent.setFilters(new ArrayList());
        radioButtonFilterEvent.setCurrentCheckKey(config.getFilterRadioButtonGroup().getCurrentCheckButtonKey());
        getCardListListener().onRadioButtonCheckFilter(radioButtonFilterEvent);
        if (!radioButtonFilterEvent.getFilters().isEmpty()) {
            list.getClientQueryFilterParameter().getQFilters().addAll(radioButtonFilterEvent.getFilters());
        }
    }

    private CardListConfig getCardListConfig() {
        String sConfig = this.getPageCache().get("CardListConfig");
        // The config is taken from the cached JSON when present; otherwise a default is built,
        // titled with the form caption, filled in by the card list listener and cached.
        if (StringUtils.isNotEmpty(sConfig)) {
            return (CardListConfig) JSON.parseObject(sConfig, CardListConfig.class);
        } else {
            CardListConfig cardListConfig = this.getDefaultConfig();
            cardListConfig.setTitle(this.getView().getFormShowParameter().getFormConfig().getCaption());
            ICardListListener iCardListListener = this.getCardListListener();
            if (iCardListListener != null) {
                iCardListListener.onInitCardListConfig(cardListConfig);
            }

            this.setCardListConfig(cardListConfig);
            return cardListConfig;
        }
    }

    private ICardListListener getCardListListener() {
        // The listener found on the first call is reused; while none is found the field stays null
        // and the search repeats on each call.
        if (this.iCardListListener != null) {
            return this.iCardListListener;
        } else {
            FormViewPluginProxy pluginProxy = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
            List<IFormPlugin> plugins = pluginProxy.getPlugIns();

            // The first plugin on the view that implements ICardListListener wins.
            for (IFormPlugin plugin : plugins) {
                if (plugin instanceof ICardListListener) {
                    this.iCardListListener = (ICardListListener) plugin;
                    break;
                }
            }

            return this.iCardListListener;
        }
    }

    private void setCardListConfig(CardListConfig config) {
        // The whole config is stored as JSON under "CardListConfig", which getCardListConfig reads
        // back.
        this.getPageCache().put("CardListConfig", JSON.toJSONString(config));
    }

    @Override
    public void initialize() {
        super.initialize();
        // Expired temp agents are purged each time the page initializes, before any list data is
        // loaded.
        deleteTemplateAgent();
    }

    private CardListConfig getDefaultConfig() {
        // Empty toolbar and radio group are set so onInitCardListConfig can add items to them
        // directly.
        CardListConfig cardListConfig = new CardListConfig();
        cardListConfig.setBarItems(new ArrayList());
        cardListConfig.setFilterRadioButtonGroup(new RadioButtonGroup());
        return cardListConfig;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // The picker opens right away only when the custom param "isNewAdd" is exactly the string
        // "True".
        String isnew = (String)showParameter.getCustomParam("isNewAdd");
        if ("True".equals(isnew)){
            dataModelListShowF7();
        }
    }
    private void recommendQuestionInit(){
        QFilter qFilter =new QFilter("status", "!=", "temp");
        DynamicObjectCollection idDynamicObjectCollection = QueryServiceHelper.query(T_CBI_AGENT_BASE, "id,name", new QFilter[]{qFilter});
        Map<Long, String> agents = idDynamicObjectCollection.stream()
                .map(dynamicObject -> new AbstractMap.SimpleEntry<>(dynamicObject.getLong("id"), dynamicObject.getString("name")))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (e1, e2) -> e1));

        for (Map.Entry<Long, String> agent : agents.entrySet()) {
            Long id = agent.getKey();
            transRecommendQuestion(id);
        }
        logger.info("推荐问题已迁移。");
    }

    private  void transRecommendQuestion(Long agentId) {
        QFilter qFilter = new QFilter("agentbaseid", "=", agentId);
        DynamicObject display = QueryServiceHelper.queryOne("cbi_display_config", "id", new QFilter[]{qFilter});
        DynamicObject baseInfo = QueryServiceHelper.queryOne(AgentTabEnum.agent_base_info.getBillKey(), "id", new QFilter[]{qFilter});
        if(display==null||baseInfo==null){
            return;
        }
        long displayId = display.getLong("id");
        long baseInfoId = baseInfo.getLong("id");
        AgentMapper.transRecommend(displayId,baseInfoId);
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the list's data provider so each loaded page gets photo URLs instead of stored
        // picture values.
        args.setListDataProvider(new BillListDataProvider());
    }

    public static class BillListDataProvider extends ListDataProvider {
        public BillListDataProvider() {
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Each requested page of rows is fetched by the parent provider, then its
            // "picturefield" values are replaced in place with URLs from AgentPhotoService before
            // being returned.
            DynamicObjectCollection rows = super.getData(start, limit);

            rows.forEach(dynamicObject -> {
                dynamicObject.set("picturefield", AgentPhotoService.getPhotoUrl(dynamicObject.getString("picturefield")));
            });

            return rows;
        }
    }

    /**
     * 弹出指标模型选择列表
     */
    private void dataModelListShowF7() {
        // Opens the platform list lookup form over cbi_agent_datamodel as a modal window.
        ListShowParameter listShowParameter = new ListShowParameter();

        //设置基础页面参数
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("cbi_agent_datamodel");
        listShowParameter.setCaption("绑定指标模型");
        //以模态窗口打开
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);

        // The window title bar is hidden; the caption is still set on the parameters.
        listShowParameter.setShowTitle(false);

        //设置数据过滤
        QFilter qEquals = new QFilter("status", "=", "announced");
        // Only data models with status "announced" can be picked.
        listShowParameter.getListFilterParameter().setFilter(qEquals);

        //设置window窗口大小
        StyleCss inlineStyleCss = new StyleCss();
        // Size is 1200 wide by 660 high, given as strings for the inline style.
        inlineStyleCss.setHeight("660");
        inlineStyleCss.setWidth("1200");
        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);

        //设置单选
        listShowParameter.setMultiSelect(false);

        //以查找选择模式打开
        listShowParameter.setLookUp(true);

        //已审核、已使用角标
        listShowParameter.setShowApproved(true);
        // Approved and used markers are shown on the listed data models.
        listShowParameter.setShowUsed(true);

        //绑定回调
        CloseCallBack closeCallBack = new CloseCallBack(this, "callback_selectDataModelForAgent");
        // The callback id must match the "callback_selectDataModelForAgent" branch in
        // closedCallBack, which opens the detail form.
        listShowParameter.setCloseCallBack(closeCallBack);

        //弹出视图
        this.getView().showForm(listShowParameter);
    }

    private static String getNumber() {
        // A new formatter per call, so no SimpleDateFormat instance is shared between threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        // 获取计数器值
        long number = CacheBusinessData.inc("AGENT_NUMBER_INIT","AGENT_NUMBER_INIT");
        // 格式化编号（AGENT+日期+序号）
        String fnumber = "AGENT" + dateFormat.format(new Date()) + String.format("%03d", number);
        // "AGENT" plus the yyyyMMdd date plus the counter padded to at least three digits: counter
        // 7 gives suffix "007", counter 1234 stays "1234".
        return fnumber;
    }

    /**
     * 匹配名称及末尾可选的“(数字)”编号
     */
    private static final Pattern NAME_PATTERN = Pattern.compile(
            "^(.*?)\\s*(?:\\((\\d+)\\))?$"
    );

    /**
     * Null or blank names return "未命名智能体(1)" without querying; otherwise the base name is stripped
     * of any trailing "(n)", existing names with that prefix are read from the database, and one
     * more than the highest number found is appended. E.g. "分析(2)" with existing "分析", "分析(2)" and
     * "分析 (5)" gives "分析(6)".
     */
    public static String generateDuplicateName(String originalName) {
        if (originalName == null || originalName.trim().isEmpty()) {
            return "未命名智能体(1)";
        }
        // 提取基础名称
        String baseName = extractBaseName(originalName);
        // 获取所有已有同名数字编号
        List<String> existingNames = getExistingAgentNames(baseName);
        // 查找最大的编号
        int maxNumber = findMaxNumber(baseName, existingNames);
        // 生成新名称：基础名称 + "(" + (最大编号+1) + ")"
        return baseName + "(" + (maxNumber + 1) + ")";
    }

    /**
     * NAME_PATTERN's lazy first group keeps the name minus optional spaces and a trailing
     * "(digits)": "报表 (12)" gives "报表", and "报表" stays "报表".
     */
    public static String extractBaseName(String name) {
        // 去除可能存在的末尾空格
        Matcher matcher = NAME_PATTERN.matcher(name.trim());
        // All parts of the pattern are optional, so a non-match only happens when "." cannot span
        // the name, e.g. one with a line break; the trimmed name is then used whole.
        if (!matcher.matches()) {
            return name.trim();
        }
        // 返回基础名称（去除括号和数字）
        return matcher.group(1).trim();
    }

    /**
     * Returns the largest n among names that are exactly the base name, optional spaces and "(n)";
     * 0 when the list is null, empty or has no such name.
     */
    public static int findMaxNumber(String baseName, List<String> existingNames) {
        int maxNumber = 0;
        if (existingNames == null || existingNames.isEmpty()) {
            return maxNumber;
        }
        // 转义baseName中的特殊字符
        String escapedBaseName = Pattern.quote(baseName);
        // 构建匹配模式：基础名称 + 可选空格 + "(数字)"
        Pattern pattern = Pattern.compile("^" + escapedBaseName + "\\s*\\((\\d+)\\)$");
        // Prefix matches such as "分析报表(9)" are skipped for base "分析", because the quoted base must
        // be followed directly by spaces and the parenthesised number.
        for (String name : existingNames) {
            Matcher matcher = pattern.matcher(name.trim());
            if (matcher.matches()) {
                try {
                    // Digits too long for an int, e.g. "(99999999999)", throw
                    // NumberFormatException; that name is logged and skipped.
                    int number = Integer.parseInt(matcher.group(1));
                    maxNumber = Math.max(maxNumber, number);
                } catch (NumberFormatException ignored) {
                    logger.warn("Failed to parse number from name: " + name);
                    continue;
                }
            }
        }
        return maxNumber;
    }

    /**
     * Reads every agent name starting with the base name on the "aidb" route, whatever its status,
     * so temp agents count too; findMaxNumber then keeps only exact matches.
     */
    public static List<String> getExistingAgentNames(String baseName) {
        // 构建查询：匹配基础名称开头的智能体
        String sql = "SELECT fname FROM t_cbi_agent_base WHERE fname LIKE ?";
        // "%" or "_" inside the base name act as LIKE wildcards and widen the result, which the
        // exact pattern in findMaxNumber filters out again.
        return (List)DB.query(DBRoute.of("aidb"), sql, new Object[]{baseName + "%"}, (rs) -> {
            List<String> names = new ArrayList(16);
            while (rs.next()) {
                names.add(rs.getString("fname"));
            }
            return names;
        });
    }
}
