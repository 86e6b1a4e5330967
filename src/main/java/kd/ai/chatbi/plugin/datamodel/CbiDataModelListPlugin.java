/*
 * Runs a card-style list of data model records: status radio buttons and a quick search build
 * query filters, which are kept as strings in the page cache and rebuilt by setFilter and
 * setCardFilter on each refresh. Adding a model first saves a TEMP record with a generated name
 * and number, then opens the detail form on its id; TEMP rows stay hidden from the list and are
 * purged after 24 hours whenever the list initializes. Publish, offline and delete check data-rule
 * permissions and references before changing status. Offline and delete wait for a confirm dialog
 * whose callback finishes the work, with delete handing its key over through the page cache. A
 * custom data provider fills and saves missing avatar URLs as rows are fetched.
 */
package kd.ai.chatbi.plugin.datamodel;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigInteger;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.FormPermissionUtil;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.enums.DataModelStatusEnum;
import kd.ai.chatbi.common.enums.DataSourceNDimensionConfigEnum;
import kd.ai.chatbi.common.utils.CbiUtils;
import kd.ai.chatbi.common.utils.SQLUtil;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.plugin.list.CardListConfig;
import kd.ai.chatbi.plugin.list.ICardListListener;
import kd.ai.chatbi.plugin.list.RadioButtonAp;
import kd.ai.chatbi.plugin.list.RadioButtonFilterEvent;
import kd.ai.chatbi.plugin.list.RadioButtonGroup;
import kd.ai.chatbi.service.DataModelService;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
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
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据模型列表插件
 */
public class CbiDataModelListPlugin extends AbstractListPlugin  implements
        ICardListListener, SearchEnterListener {

    private static final Log log = LogFactory.getLog(CbiDataModelListPlugin.class);
    /**
     * Page-cache key for the checked status filter, stored as JSON by cacheRadioButtonFilter,
     * removed when "all" is checked, and read back by setFilter in card mode.
     */
    private static final String CBI_DATAMODEL_CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY = "CBI_DATAMODEL_CURRENT_RADIO_BUTTON_FILTER";

    /**
     * 卡片容器
     */
    private static final String CARD_FLEX = "cardflexpanelap3";

    /**
     * Path segment placed between CbiUtils.getHost() and an icon file name from MODEL_AVATAR_MAP
     * to form the picturefield URL.
     */
    private static final String DATASOURCE_PATH = "/kingdee/chatbi/images/pc/datamodel/";

    private static final String MODEL_TYPE = "modeltype";

    /**
     * 已发布
     */
    private static final String BTN_ANNOUNCED = "radio_btn_announced";
    /**
     * 已下线
     */
    private static final String BTN_OFFLINE = "radio_btn_offline";
    /**
     * 待发布
     */
    private static final String BTN_UNANNOUNCED = "radio_btn_unannounced";
    /**
     * 全部
     */
    private static final String BTN_ALL = "radio_btn_all";

    /**
     * 界面
     */
    private static final String CBI_DATA_MODEL_DETAIL = "chatbi_datamodel_detail";

    /**
     * 删除确认
     */
    private static final String DELETE_CALLBACK = "DataModelList_delete_callBack";

    /**
     * 智能体
     */
    private static final String AGENT_BASE = "cbi_agent_base";

    /**
     * Page-cache key that carries the primary key from deleteDataModel to the delete branch of
     * confirmCallBack, which reads it and then removes it.
     */
    private static final String DELETE_CALLBACK_PK_ID = "DataModelList_delete_callBack_pkid";

    /**
     * 数据模型
     */
    private static final String CBI_DATA_MODEL = "cbi_agent_datamodel";

    /** 数据模型数据库真实表名 **/
    protected static final String CBI_DATA_MODEL_TABLE_NAME = "t_cbi_datamodel";

    /**
     * Forms whose rows point at a data model through the DataSourceNDimensionConfigEnum.DATA_MODEL
     * field; deleteRelatingForm clears all three whenever a model is deleted.
     */
    private static final String[] DATA_MODEL_RELATING_FORM = {"cbi_aggregation_date_conf", "cbi_dimension_config", "cbi_datamodel_semcnf"};

    private static final String OPERATE = "operate";
    /**
     * 新增回调
     */
    private static final String CBI_DATAMODEL_NEW_CALLBACK = "CBI_DATAMODEL_NEW_CALLBACK";
    /**
     * 编辑回调
     */
    private static final String CBI_DATAMODEL_EDIT_CALLBACK = "CBI_DATAMODEL_EDIT_CALLBACK";

    /**
     * Matches only the unnamed base name followed directly by digits, with the digits in group 1;
     * the bare base name with no suffix does not match.
     */
    private static final Pattern PATTERN = Pattern.compile("^未命名指标模型(\\d+)$");

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    DataModelService modelService = DataModelService.defaultInstance;

    /**
     * Filled lazily by getCardListListener with the first view plugin that implements
     * ICardListListener, then reused.
     */
    private ICardListListener iCardListListener;

    /**
     * Keyed by model type; newDataModel and BillListDataProvider look up the icon file name here.
     */
    private static final Map<String, String> MODEL_AVATAR_MAP = new HashMap<>();
    /**
     * Dimension class value that initDefaultDatasoure uses to pick which dimension entries can
     * become defaults.
     */
    private static final String DIMENSION_TYPE_NORMAL = "NORMAL";

    static {
        MODEL_AVATAR_MAP.put("indicator", "indicatormodel_icon.png");
        MODEL_AVATAR_MAP.put("entity", "entitymodel2x.png");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Container billList = this.getView().getControl(CARD_FLEX);
        billList.addClickListener(this);
        Label offline = this.getView().getControl("offline");
        offline.addClickListener(this);
        Label announce = this.getView().getControl("announce");
        announce.addClickListener(this);
        Label copy = this.getView().getControl("copy");
        copy.addClickListener(this);
        Label delete = this.getView().getControl("delete");
        delete.addClickListener(this);
        Search search = getView().getControl("card_searchap");
        if (search != null) {
            search.addEnterListener(this);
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
        if (StringUtils.equals(key, CARD_FLEX)) {
            BillList list = (BillList) this.getControl("billlistap");
            ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
            if (listSelectedRow != null) {
                Object pkId = listSelectedRow.getPrimaryKeyValue();
                showBill(pkId,"", OperationStatus.VIEW);
            }
            list.selectRows(new int[]{});
        } else if ("announce".equals(key)) {
            doPulish();
        }
    }

    /**
     * 卡片视图，发布
     */
    private void doPulish() {
        BillList list = this.getControl("billlistap");
        // 获取选中行信息
        ListSelectedRow row = list.getCurrentSelectedRowInfo();
        if (row == null) {
            this.getView().showTipNotification("请选择要发布的数据模型。");
            return;
        }
        Object pkId = row.getPrimaryKeyValue();
        final DynamicObject currentObj = BusinessDataServiceHelper.loadSingle(pkId, "cbi_agent_datamodel");
        // 已发布数据模型中有相同名称的禁止发布
        String name = currentObj.getString("name");
        QFilter nameFilter = new QFilter("name", "=", name);
        QFilter statusFilter = new QFilter("status", "=", "announced");
        QFilter selfFilter = new QFilter("id", "!=", pkId);
        QFilter[] filters = new QFilter[] { nameFilter, statusFilter, selfFilter};
        DynamicObject[] exit = BusinessDataServiceHelper.load("cbi_agent_datamodel", "id", filters );
        if (exit != null && exit.length > 0) {
            this.getView().showTipNotification("已发布过名称为【" + name + "】的数据模型，请重命名。");
            return;
        }

        try {
            // 数据权限控制
            if (!FormPermissionUtil.checkHasDataRulePermission((Long)pkId, CBI_DATA_MODEL, "4715a0df000000ac")) {
                this.getView().showTipNotification("您没有权限发布该数据模型。");
                return;
            }

            // 校验数据源是否存在
            QFilter dataModelFilter = new QFilter("datamodelid", "=", pkId);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cbi_aggregation_date_conf", new QFilter[] {dataModelFilter});
            if (dynamicObject != null) {
                final DynamicObjectCollection filemate = dynamicObject.getDynamicObjectCollection("dateentity");
                if (filemate != null && filemate.size() > 0) {
                    // 修改状态为发布
                    currentObj.set("status", "announced");
                    SaveServiceHelper.update(currentObj);
                    this.getView().showSuccessNotification("发布成功");
                    ((IListView) this.getView()).refresh();
                } else {
                    this.getView().showTipNotification("请至少添加一个数据源。");
                }
            }
        } catch (Exception e) {
            // If any step inside the try throws, the model is set to OFFLINE, saved, and the error
            // text is shown.
            e.printStackTrace();
            // 修改状态为下线
            currentObj.set("status", DataModelStatusEnum.OFFLINE.getCode());
            SaveServiceHelper.save(new DynamicObject[] { currentObj });
            this.getView().showTipNotification("发布失败：" + e.getMessage());
            ((IListView) this.getView()).refresh();
        }
    }

    /**
     * 卡片视图，下线
     */
    private void doOffline() {
        BillList list = this.getControl("billlistap");
        // 获取选中行信息
        ListSelectedRow row = list.getCurrentSelectedRowInfo();
        if (row == null) {
            this.getView().showTipNotification("请选择要下线的数据模型。");
            return;
        }
        // 已被智能体引用的，不能下线
        long dataModelId = (long) row.getPrimaryKeyValue();
        try {
            // 数据权限控制
            if (!FormPermissionUtil.checkHasDataRulePermission(dataModelId, CBI_DATA_MODEL, "4715a0df000000ac")) {
                this.getView().showTipNotification("您没有权限下线该数据模型。");
                return;
            }

            List<Map<String, Object>> res = DataModelService.queryIsUsedByOnlineAgent(dataModelId);
            if (!res.isEmpty()) {
                StringBuilder agentNames = new StringBuilder();

                for (Map<String, Object> item : res) {
                    // Agent names are appended with a comma after each, so agents A and B give
                    // "A,B," before the trim below.
                    agentNames.append(item.get("fname")).append(",");
                }

                if (agentNames.length() > 0) {
                    agentNames.deleteCharAt(agentNames.length() - 1);
                }

                // String.join with a single element returns that element unchanged, so the message
                // shows the comma-separated text, for example "A,B".
                String agentNamesStr = String.join("、", agentNames);
                String message = String.format("该数据模型已被%s引用，禁止下线。", agentNamesStr);
                this.getView().showTipNotification(message);
                return;
            }
            final DynamicObject currentObj = BusinessDataServiceHelper.loadSingle(dataModelId, CBI_DATA_MODEL);
            currentObj.set("status", DataModelStatusEnum.OFFLINE.getCode());
            SaveServiceHelper.update(currentObj);
            this.getView().showSuccessNotification("下线成功");
            ((IListView) this.getView()).refresh();

        } catch (Exception e) {
            log.error("下线失败：{}", e.getMessage());
            this.getView().showErrorNotification("下线失败：" + e.getMessage());
            ((IListView) this.getView()).refresh();
        }


    }



    /**
     * 数据模型编辑
     * @param pkId 主键id，为空时新增
     * @param modelType 模型类型
     * @param status 区分编辑还是查看
     */
    public void showBill(Object pkId, String modelType, OperationStatus status) {
        FormShowParameter bsp = new FormShowParameter();
        Map<String, Object> data = new HashMap<>(2);
        String name;

        if (pkId != null) {
            // 编辑
            data.put("id", pkId);
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, CBI_DATA_MODEL);
            name = dynamicObject.getString("name");
            data.put("isNew", false);
        } else {
            // 新增
            data.put("isNew", true);
            name = createNewDataModelName();
            DynamicObject dynamicObject =  newDataModel(name, modelType);
            data.put("id", dynamicObject.getPkValue());
        }

        bsp.setCaption(name);
        data.put("name", name);
        bsp.setCustomParam("data", data);
        bsp.setFormId(CBI_DATA_MODEL_DETAIL);
        bsp.setCustomParam("datamodelId", data.get("id"));
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bsp.setCustomParam(OPERATE, status.name());
        bsp.setCustomParam("status", "view");
        bsp.setCloseCallBack(new CloseCallBack(this, CBI_DATAMODEL_EDIT_CALLBACK));
        this.getView().showForm(bsp);
    }

    /**
     * Builds and saves a TEMP model with the current user as creator and modifier, a generated
     * number, an avatar URL for its type, and predata "0". The id comes from ID.genLongId before
     * saving, so the caller can use getPkValue right away. While the status stays TEMP, setFilter
     * keeps the row out of the list.
     */
    private DynamicObject newDataModel(String name, String modelType) {
        DynamicObject dataModel = BusinessDataServiceHelper.newDynamicObject(CBI_DATA_MODEL);
        long id = ID.genLongId();
        dataModel.set("name", name);
        dataModel.set("status", DataModelStatusEnum.TEMP.getCode());
        dataModel.set("number", generateNumber());
        dataModel.set(MODEL_TYPE, modelType);
        dataModel.set("id", id);
        dataModel.set("modifierid", RequestContext.get().getCurrUserId());
        dataModel.set("creatorid", RequestContext.get().getCurrUserId());
        String url =  CbiUtils.getHost() + DATASOURCE_PATH + MODEL_AVATAR_MAP.get(modelType);
        dataModel.set("picturefield", url);
        dataModel.set("predata", "0");
        SaveServiceHelper.save(new DynamicObject[] { dataModel });
        return dataModel;
    }

    /**
     * 生成数据模型编号
     * MM格式：MM + yyMMdd + 三位流水号
     */
    private String generateNumber() {
        // 获取时间戳 (yyMMdd格式)
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyMMdd");
        // The yyMMdd text of today's date is the middle part of every number issued today.
        String timestamp = LocalDateTime.now().format(formatter);

        // 获取当天最大流水号
        QFilter todayDataModelQf = new QFilter("number", "like", "%" + timestamp + "%");
        DynamicObjectCollection todayDataModel = QueryServiceHelper.query(CBI_DATA_MODEL, "number", new QFilter[]{todayDataModelQf});

        if (todayDataModel == null || todayDataModel.size() == 0) {
            return "MM" + timestamp + "001";
        } else {
            // 提取所有编号
            int number = todayDataModel.stream().map((dynamicObject) -> dynamicObject.getString("number"))
                    .map((s) -> s.substring(s.length() - 3))
                    .mapToInt(Integer::parseInt)
                    .max().orElse(0);
            return "MM" + timestamp + String.format("%03d", number + 1);
        }
    }

    /**
     * 创建未命名模型名称
     * @return 创建未命名模型名称
     */
    protected static String createNewDataModelName() {
        QFilter unnamedModel = new QFilter("name", "like", "%未命名指标模型%");
        DynamicObjectCollection unnamed = QueryServiceHelper.query(CBI_DATA_MODEL, "name", new QFilter[]{unnamedModel});

        if (unnamed == null || unnamed.size() == 0) {
            return "未命名指标模型";
        } else {
            List<BigInteger> nums = unnamed.stream().
                    map((dynamicObject) -> dynamicObject.getString("name"))
                    .map(PATTERN::matcher)
                    .filter(Matcher::matches)
                    .map((matcher) -> matcher.group(1))
                    .map(BigInteger::new)
                    .collect(Collectors.toList());

            BigInteger candidate;
            // The loop has an empty body; the increment in its header steps the candidate until it
            // is not in nums.
            for(candidate = BigInteger.ONE; nums.contains(candidate); candidate = candidate.add(BigInteger.ONE)) {
            }

            return "未命名指标模型" + candidate.toString();
        }
    }


    /**
     * Concatenates formId, the view's pageId, an underscore and the key; formId "f", pageId "p"
     * and key "9" give "fp_9".
     */
    public static String getBillPageId(IFormView targetView, String formId, String billPkid) {
        // 由formId、pageId和pkid拼接表单页面id
        return formId + (targetView.getPageId()) + "_" + billPkid;
    }


    @Override
    public void initialize() {
        super.initialize();
        deleteTemplateDataModel();
    }

    @Override
    public void onInitCardListConfig(CardListConfig config) {
        // 按钮
        BarItemAp newItem = new BarItemAp();
        newItem.setId("carditem_new");
        newItem.setKey("carditem_new");
        newItem.setOperationKey("new");
        newItem.setName(new LocaleString("新增指标模型"));
        config.getBarItems().add(newItem);

        BarItemAp refresh = new BarItemAp();
        refresh.setId("carditem_refresh");
        refresh.setKey("carditem_refresh");
        refresh.setOperationKey("refresh");
        refresh.setName(new LocaleString("刷新"));
        config.getBarItems().add(refresh);

        // 查询框radio按钮
        { // 默认那个
            RadioButtonAp radioButtonAp = new RadioButtonAp(BTN_ALL, new LocaleString("全部"), "");
            config.getFilterRadioButtonGroup().addButton(radioButtonAp);
            config.getFilterRadioButtonGroup().setCurrentCheckButtonKey(BTN_ALL);
        }
        {
            RadioButtonAp radioButtonAp = new RadioButtonAp(BTN_ANNOUNCED, new LocaleString("已发布"), "");
            config.getFilterRadioButtonGroup().addButton(radioButtonAp);
        }
        {
            RadioButtonAp radioButtonAp = new RadioButtonAp(BTN_UNANNOUNCED, new LocaleString("待发布"), "");
            config.getFilterRadioButtonGroup().addButton(radioButtonAp);
        }
        {
            RadioButtonAp radioButtonAp = new RadioButtonAp(BTN_OFFLINE, new LocaleString("已下线"), "");
            config.getFilterRadioButtonGroup().addButton(radioButtonAp);
        }
    }

    /**
     * Every branch cancels the platform operation, so this plugin does all of the work itself.
     * Offline acts on load[0], the first loaded selected row, and delete on the loaded row matching
     * the list's current row. Offline runs twice: the
     * first pass has no afterconfirm variable, shows a confirmation and cancels. confirmCallBack
     * then re-invokes the operation with afterconfirm set.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key comes from the event's variable map, not from the source object; the
        // New check below tests the source type instead.
        String optKey = (String) args.getVarMap().get("source.operateKey");
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        MainEntityType assistantType = EntityMetadataCache.getDataEntityType("cbi_agent_datamodel");
        // All selected rows are loaded before any branch. The offline and delete branches read
        // load[0], so they need at least one selected row.
        DynamicObject[] load = BusinessDataServiceHelper.load(primaryKeyValues, assistantType);

        // 新增操作
        if (args.getSource() instanceof New) {
            String modelType = "indicator";
            showBill(null, modelType,OperationStatus.EDIT);
            args.setCancel(true);
        } else if ("offline".equals(optKey)) {
            // 申请下线
            DynamicObject currentObj = load[0];
            FormOperate operate = (FormOperate) args.getSource();
            RefObject<String> afterConfim = new RefObject<>();
            if (!operate.getOption().tryGetVariableValue("afterconfirm", afterConfim)) {
                // 二次确认
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("offline", this);
                String confirmTip = "下线后用户将不能继续使用该数据模型，请确定是否需要下线？";
                this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                args.setCancel(true);
                return;
            }
            doOffline();
            args.setCancel(true);
            operate.getOption().setVariableValue("afterconfirm", "true");
        }  else if ("delete".equals(optKey)) {
            // 删除操作
            DynamicObject currentObj = load[0];
            // Starts from load[0] and switches to the loaded row whose key equals the list's
            // current row; if none matches, load[0] is kept.
            ListSelectedRow currentRow = ((BillList) this.getControl("billlistap")).getCurrentSelectedRowInfo();
            if (currentRow != null) {
                for (DynamicObject obj : load) {
                    if (obj.getPkValue().equals(currentRow.getPrimaryKeyValue())) {
                        currentObj = obj;
                    }
                }
            }
            // 数据权限控制
            if (!FormPermissionUtil.checkHasDataRulePermission((Long)currentObj.getPkValue(), CBI_DATA_MODEL, "4715e1f1000000ac")) {
                this.getView().showTipNotification("您没有权限删除该数据模型。");
                args.setCancel(true);
                return;
            }
            // The name comes from the loaded row matching the list's current selected row, which
            // deleteDataModel also takes the primary key from.
            deleteDataModel(currentObj.getString("name"));
            args.setCancel(true);
        }
    }



    /**
     * 删除操作
     *
     * @param dataModelName 数据模型名称
     */
    private void deleteDataModel(String dataModelName) {
        // Acts on the list's current row. If there is no row, or the record is already gone, it
        // shows success and refreshes, treating the model as already deleted. Announced models are
        // refused. A model is also blocked when any agent that is not TEMP references it, and the
        // agent names are joined with 、 in the message. Otherwise the key is saved and a Yes/No
        // confirm is shown; the row is deleted in confirmCallBack, not here.
        BillList list = this.getControl("billlistap");
        // 获取选中行信息
        ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
        if (listSelectedRow == null || listSelectedRow.getPrimaryKeyValue() == null) {
            this.getView().showSuccessNotification("删除成功。");
            this.getView().invokeOperation("refresh");
            return;
        }

        // Unboxing cast; the list primary key must be a Long.
        long pkId = (long)listSelectedRow.getPrimaryKeyValue();
        // 已发布的不能删除
        QFilter qFilter = new QFilter("id", "=", pkId);
        DynamicObject agentInfo = QueryServiceHelper.queryOne(CBI_DATA_MODEL, "status,id", new QFilter[]{qFilter});
        if (agentInfo == null) {
            this.getView().showSuccessNotification("删除成功。");
            this.getView().invokeOperation("refresh");
            return;
        }
        String status = (String) agentInfo.get("status");
        if (DataModelStatusEnum.ANNOUNCED.getCode().equals(status)) {
            this.getView().showTipNotification("已发布数据模型不允许删除，请先下架再删除。");
            return;
        }

        // 先校验该模型是否被智能体使用
        QFilter isQuote = new QFilter("datamodel", "=", agentInfo.getLong("id"));

        // 智能体不能为未发布的状态
        QFilter statusTemp = new QFilter("status", "!=", "temp");
        QFilter filter = QFilter.and(isQuote, statusTemp);

        final DynamicObjectCollection quoteAgent = QueryServiceHelper.query(AGENT_BASE, "id, name", new QFilter[]{filter});
        if (quoteAgent == null || quoteAgent.size() == 0) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DELETE_CALLBACK, this);
            // 提示语句
            String messageStr = String.format("删除【%s】后将无法恢复，确定要删除吗？",dataModelName);
            // The key is kept in the page cache so it is still there when confirmCallBack handles
            // the Yes answer.
            this.getView().getPageCache().put(DELETE_CALLBACK_PK_ID, String.valueOf(pkId));
            this.getView().showConfirm(messageStr, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
        } else {
            String name = quoteAgent.stream().map((dynamicObject) -> dynamicObject.getString("name")).collect(Collectors.joining("、"));
            String message = "【" + dataModelName + "】已被智能体【" + name + "】引用，不允许删除。";
            this.getView().showMessage(message);
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("delete".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            ((IListView) this.getView()).refresh();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
    }

    /**
     * 按钮动作
     *
     * @param radioButtonFilterEvent 参数
     */
    @Override
    public void onRadioButtonCheckFilter(RadioButtonFilterEvent radioButtonFilterEvent) {
        switch (radioButtonFilterEvent.getCurrentCheckKey()) {
            case BTN_ALL:
                // 不过滤
                getPageCache().remove(CBI_DATAMODEL_CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY); //清空过滤条件
                break;
            case BTN_ANNOUNCED:
                setRadioFilter(radioButtonFilterEvent, "status", DataModelStatusEnum.ANNOUNCED.getCode());
                break;
            case BTN_UNANNOUNCED:
                setRadioFilter(radioButtonFilterEvent, "status", DataModelStatusEnum.UNANNOUNCED.getCode());
                break;
            case BTN_OFFLINE:
                setRadioFilter(radioButtonFilterEvent, "status", DataModelStatusEnum.OFFLINE.getCode());
                break;
            default:
                break;
        }
    }

    /**
     * The filter is cached as well as added to the event, so setFilter can rebuild it on later
     * queries that do not pass through the radio event.
     */
    private void setRadioFilter(RadioButtonFilterEvent radioButtonFilterEvent, String property, String value) {
        QFilter filter = new QFilter(property, "=", value);
        cacheRadioButtonFilter(filter);
        radioButtonFilterEvent.getFilters().add(filter);
    }

    /**
     * The page cache holds strings, so the filter is kept as JSON with only its property, the
     * getCP() value and its value; setFilter rebuilds a QFilter from these three.
     */
    private void cacheRadioButtonFilter(QFilter filter) {
        Map<String, Object> map = new HashMap<>();
        map.put("property", filter.getProperty());
        map.put("cp", filter.getCP());
        map.put("value", filter.getValue());
        getPageCache().put(CBI_DATAMODEL_CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY, JSON.toJSONString(map));
    }

    /**
     * 下线与删除的二次确认
     *
     * @param messageBoxClosedEvent 确认框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // The offline branch re-invokes offline only for a Yes result, with afterconfirm set so
        // that beforeDoOperation goes straight to doOffline. The delete branch returns early
        // unless the answer is Yes. It then deletes the model row by SQL on the aidb route and
        // removes its related form rows. Every path except a declined delete ends in refresh.
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();

        if (StringUtils.equals("offline", messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 执行下线操作
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("afterconfirm", "true");
                this.getView().invokeOperation("offline", operateOption);
            }
        } else if (DELETE_CALLBACK.equals(messageBoxClosedEvent.getCallBackId())) {
            if (!(result == MessageBoxResult.Yes)) {
                return;
            }

            String deleteDataModelId = this.getView().getPageCache().get(DELETE_CALLBACK_PK_ID);
            // The cached key is removed before the delete runs, so a later confirm cannot pick up
            // this id again.
            this.getView().getPageCache().remove(DELETE_CALLBACK_PK_ID);
            // The id was written from a long by deleteDataModel, so the value placed in the
            // statement is a plain decimal number.
            final String sql = String.format("DELETE FROM %s WHERE fid = %s", CBI_DATA_MODEL_TABLE_NAME, deleteDataModelId);
            DB.execute(DBRoute.of("aidb"), sql);
            deleteRelatingForm(Long.parseLong(deleteDataModelId));
            this.getView().showSuccessNotification("删除成功。");
        }
        refresh();
    }

    /**
     * 删除数据模型相关联的表单
     * @param dataModelId 数据模型id
     */
    private void deleteRelatingForm(Long dataModelId) {
        // One filter on the data model id is applied to each related form in turn, and
        // DeleteServiceHelper deletes the matching rows.
        QFilter qf = new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(), "=", dataModelId);
        Arrays.stream(DATA_MODEL_RELATING_FORM).forEach(form -> DeleteServiceHelper.delete(form, new QFilter[] { qf }));
    }

    /**
     * 刷新
     */
    private void refresh() {
        // The filters must be rebuilt before list.refresh, or the query would run with the filters
        // from before the search or radio change.
        this.setCardFilter();
        BillList list = this.getControl("billlistap");
        list.refresh();
    }


    @Override
    public void setFilter(SetFilterEvent e) {
        QFilter qFilter = new QFilter("status", "!=", DataModelStatusEnum.TEMP.getCode());
        e.getQFilters().add(qFilter);
        String curListMode = this.getPageCache().get("ListMode");
        if (!StringUtils.isEmpty(curListMode) && StringUtils.equals(curListMode, "Card")) {
            // 卡片编辑模式下过滤
            String filterJson = this.getPageCache().get(CBI_DATAMODEL_CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY);
            if (!StringUtils.isEmpty(filterJson)) {
                Map<String, Object> mapFilter = (Map) JSON.parseObject(filterJson, Map.class);
                QFilter radioFilter = new QFilter((String) mapFilter.get("property"), (String) mapFilter.get("cp"), mapFilter.get("value"));
                e.getQFilters().clear();
                e.getQFilters().add(radioFilter);

                String quickSearchFilterString = this.getPageCache().get("CardMode_QuickSearchFilter");
                if (StringUtils.isNotEmpty(quickSearchFilterString)) {
                    QFilter quickSearchFilter = QFilter.fromSerializedString(quickSearchFilterString);
                    e.getQFilters().add(quickSearchFilter);
                }
            }
        }
        super.setFilter(e);
    }

    /**
     * 删除新增时未保存数据的模型
     */
    private void deleteTemplateDataModel() {
        // 查询创建时间超过24小时并且状态为TEMP的数据模型并删除

        try {
            QFilter temp = new QFilter("status", "=", DataModelStatusEnum.TEMP.getCode());

            // 获取当前时间和24小时前的时间
            final Date now = new Date();
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, so only models created at least a full day ago
            // match.
            final Date yesterday = new Date(now.getTime() - 24 * 60 * 60 * 1000L);
            QFilter time = new QFilter("createtime", "<=", yesterday);
            QFilter combinedFilter = QFilter.and(temp, time);
            DynamicObjectCollection ids = QueryServiceHelper.query("cbi_agent_datamodel", "id", new QFilter[]{combinedFilter});
            // Each stale id is deleted one at a time. An exception stops the remaining deletions,
            // and the catch below only logs it.
            ids.forEach(item -> {
                long dataModelId = (long)item.get("id");
                deleteNewDataModel(dataModelId);
            });
        } catch (Exception e) {
            log.error("删除状态为TEMP且创建时间超过24小时的数据模型时出现异常：{}", e.getMessage());
        }

    }

    /**
     * 删除指定数据模型
     * @param deleteDataModelId 数据模型id
     */
    private void deleteNewDataModel(long deleteDataModelId) {

        final String sql = String.format("DELETE FROM %s WHERE fid = %s", CBI_DATA_MODEL_TABLE_NAME, deleteDataModelId);
        DB.execute(DBRoute.of("aidb"), sql);
        deleteRelatingForm(deleteDataModelId);
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        if (StringUtils.isNotEmpty(searchEnterEvent.getText())) {
            QFilter qFilter = QFilter.ftlike(searchEnterEvent.getText(), (String[]) searchEnterEvent.getFieldNames().toArray(new String[0]));
            this.getPageCache().put("CardMode_QuickSearchFilter", qFilter.toSerializedString());
        } else {
            this.getPageCache().remove("CardMode_QuickSearchFilter");
        }

        this.refresh();
    }

    private void setCardFilter() {
        // Rebuilds both filter sets from cached state. Server filters are cleared and only the
        // quick search is added back. Client filters are cleared and refilled by sending a fresh
        // radio event, built from the cached config's checked key, to the card listener. For "all"
        // the event comes back with no filters, so only the quick search applies.
        BillList list = this.getControl("billlistap");
        list.getQueryFilterParameter().getQFilters().clear();//清空所有过滤
        String quickSearchFilterString = this.getPageCache().get("CardMode_QuickSearchFilter");
        if (StringUtils.isNotEmpty(quickSearchFilterString)) {
            QFilter quickSearchFilter = QFilter.fromSerializedString(quickSearchFilterString);//反序列化
            list.getQueryFilterParameter().getQFilters().add(quickSearchFilter);
        }
        list.getClientQueryFilterParameter().getQFilters().clear();//清空所有过滤
        CardListConfig config = this.getCardListConfig();

        RadioButtonFilterEvent radioButtonFilterEvent = new RadioButtonFilterEvent(
                config.getRadioButton(
                        config.getFilterRadioButtonGroup().getCurrentCheckButtonKey())
        );
        radioButtonFilterEvent.setFilters(new ArrayList<>());
        radioButtonFilterEvent.setCurrentCheckKey(config.getFilterRadioButtonGroup().getCurrentCheckButtonKey());
        this.getCardListListener().onRadioButtonCheckFilter(radioButtonFilterEvent);

        if (!radioButtonFilterEvent.getFilters().isEmpty()) {
            list.getClientQueryFilterParameter().getQFilters().addAll(radioButtonFilterEvent.getFilters());
        }
    }

    /**
     * The config is read from the page cache when present. Otherwise it is built with the form
     * caption as title, completed by the card listener and cached, so onInitCardListConfig runs
     * only on the first call for a page.
     */
    private CardListConfig getCardListConfig() {
        String sConfig = this.getPageCache().get("CardListConfig");
        if (StringUtils.isNotEmpty(sConfig)) {
            return (CardListConfig) JSON.parseObject(sConfig, CardListConfig.class);
        }

        CardListConfig cardListConfig = this.getDefaultConfig();
        cardListConfig.setTitle(this.getView().getFormShowParameter().getFormConfig().getCaption());

        ICardListListener iCardListListener = this.getCardListListener();
        if (iCardListListener != null) {
            iCardListListener.onInitCardListConfig(cardListConfig);
        }

        this.setCardListConfig(cardListConfig);
        return cardListConfig;
    }

    private ICardListListener getCardListListener() {
        if (this.iCardListListener != null) {
            return this.iCardListListener;
        }

        // Takes the first plugin on the view that implements ICardListListener, which may be this
        // plugin or another one; it stays null if none does.
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy) this.getView().getService(FormViewPluginProxy.class);
        List<IFormPlugin> plugins = pluginProxy.getPlugIns();
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof ICardListListener) {
                this.iCardListListener = (ICardListListener) plugin;
                break;
            }
        }

        return this.iCardListListener;
    }

    private void setCardListConfig(CardListConfig config) {
        this.getPageCache().put("CardListConfig", JSON.toJSONString(config));
    }

    private CardListConfig getDefaultConfig() {
        CardListConfig cardListConfig = new CardListConfig();
        cardListConfig.setBarItems(new ArrayList<>());
        cardListConfig.setFilterRadioButtonGroup(new RadioButtonGroup());
        return cardListConfig;

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the default provider so that avatar backfilling runs on every page of list
        // data.
        args.setListDataProvider(new BillListDataProvider());
    }

    public static class BillListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            Map<Long, String> avatarUpdateMap = new HashMap<>(rows.size());
            rows.stream().filter(dynamicObject -> StringUtils.isBlank(dynamicObject.getString("picturefield")))
                    .forEach(dynamicObject -> {
                        String type = dynamicObject.getString(MODEL_TYPE);
                        if (type != null) {
                            String url = CbiUtils.getHost() + DATASOURCE_PATH + MODEL_AVATAR_MAP.get(type);
                            // The cast needs the primary key to be a Long, since avatarUpdateMap
                            // is keyed by long.
                            avatarUpdateMap.put((long) dynamicObject.getPkValue(), url);
                            dynamicObject.set("picturefield", url);
                        }
                    });

            if (avatarUpdateMap.size() > 0) {
                Object[] pkValueArray = avatarUpdateMap.keySet().toArray();
                DynamicObjectType dataModelType = BusinessDataServiceHelper.newDynamicObject(CBI_DATA_MODEL).getDynamicObjectType();
                DynamicObject[] dataModels = BusinessDataServiceHelper.load(pkValueArray, dataModelType);
                Arrays.stream(dataModels)
                    .forEach(dynamicObject -> dynamicObject.set("picturefield", avatarUpdateMap.get((long) dynamicObject.getPkValue())));
                SaveServiceHelper.save(dataModels);
            }

            return rows;
        }
    }

    /**
     * 根据变量值判断添加是否添加模型
     *
     * @param e the event data after the new data create
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String isNew = (String) showParameter.getCustomParam("isNewAdd");
        if ("True".equals(isNew)) {
            // 新增直接进指标模型新增界面
            String modelType = "indicator";
            showBill(null, modelType, OperationStatus.EDIT);
        }
    }

    /**
     * Runs initDefaultDatasoure for every model that is not TEMP. The merge function keeps the
     * first entry if an id appears twice.
     */
    private void initDefaultDatasoure() {
        QFilter qFilter = new QFilter("status", "!=","temp");
        DynamicObjectCollection idDynamicObjectCollection = QueryServiceHelper.query(CBI_DATA_MODEL, "id,name", new QFilter[]{qFilter});
        Map<Long, String> dataModels = idDynamicObjectCollection.stream()
                .map(dynamicObject -> new AbstractMap.SimpleEntry<>(dynamicObject.getLong("id"), dynamicObject.getString("name")))
                .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue, (e1, e2) -> e1));
        for (Map.Entry<Long, String> dataModel : dataModels.entrySet()) {
            Long id = dataModel.getKey();
            initDefaultDatasoure(id);
        }

    }

    /**
     * Returns without saving when the model has no dimension config or its entry list is empty.
     */
    private void initDefaultDatasoure(Long dataModelId) {
        QFilter qFilter = new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(), "=", dataModelId);
        DynamicObject dimensionConfig = BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum.CBI_DIMENSION_CONFIG.getKey(), new QFilter[]{qFilter});
        if (dimensionConfig == null) {
            return;
        }

        DynamicObjectCollection dimensionBill = dimensionConfig.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.DIMENSION_ENTITY.getKey());
        if (dimensionBill.isEmpty()) {
            return;
        }

        // 每个普通维度名称的第一条设为默认数据源
        Set<String> setDefault = new HashSet<>(8);
        // setDefault.add returns false for a name already seen, so only the first NORMAL entry per
        // dimension name is set true; later ones keep their value. For entries NORMAL/Region,
        // NORMAL/Region and NORMAL/Product, the first and third become defaults.
        dimensionBill.stream()
                .filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_CLASS.getKey()).equals(DIMENSION_TYPE_NORMAL))
                .filter(dynamicObject -> setDefault.add(dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_NAME.getKey())))
                .forEach(dynamicObject ->dynamicObject.set(DataSourceNDimensionConfigEnum.DEFAULT_DATASOURCE.getKey(),true));

        SaveServiceHelper.save(new DynamicObject[]{dimensionConfig});
    }



    /**
     * 根据t_cbi_config中的初始化状态判断是否需要进行指标模型的默认数据源初始化，需要时写入初始化记录。
     *
     * @return true需要初始化，false不需要
     */
    private boolean isDefaultDatasoureInit() {
        // Treats a missing config value as "0". Only then does it insert the status row and return
        // true; any other value returns false without writing.
        String status = ChatBiConfig.getConfigValue("cbi_default_datasource_init_status", "0");
        if ("0".equals(status)) {
            // Fifteen values are given in the same order as the fifteen columns of the INSERT
            // below, with fvalue set to "1".
            List<Object> params = new ArrayList<>(16);
            params.add(ID.genLongId());
            params.add("cbi_default_datasource_init_status");
            params.add("初始化默认数据源");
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
            SQLUtil.execute("INSERT INTO t_cbi_config (fid, fcode, fdesc, fcategory, ftype, fvalue, fcreatorid, " +
                            "fcreatetime, fmodifierid, fmodifytime, fenable, ftextvalue, fencodevalue, fpicturevalue, fsystem) " +
                            "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                    params.toArray());
            // Refreshes the cached value for this key so the next read sees the inserted row.
            ChatBiConfig.refreshConfigValueCache("cbi_default_datasource_init_status");
            return true;
        }
        return false;
    }
}
