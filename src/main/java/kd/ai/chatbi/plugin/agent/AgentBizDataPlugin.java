/*
 * Backs a configuration form for an agent's business data, with four entry grids: index/dimension
 * aliases, business-query packages, colloquial filters, and fallback replies. Clicking a row's
 * drag-config display opens a modal picker. The chosen row index is parked in the page cache so
 * closedCallBack can write the picked ids and names back to that row. Field edits are checked in
 * propertyChanged, and the whole form is validated before save. beforeDoOperation compares each
 * grid with the stored record and caches four change flags, which afterDoOperation reads after a
 * successful save to refresh search keywords and rules for an announced agent. Excel uploads from
 * four toolbars are parsed into string rows and written into the grids, while a page-cache flag
 * makes propertyChanged skip its checks during the import.
 */
package kd.ai.chatbi.plugin.agent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.AgentService;
import kd.ai.chatbi.service.DataModelService;
import kd.ai.chatbi.service.RecallProxyService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.AnchorItems;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.form.control.AnchorControl;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Acts both as the form plugin and as the upload listener of the four toolbars, so every upload
 * ends in afterUpload and is routed there by callback key.
 */
public class AgentBizDataPlugin extends AbstractFormPlugin implements UploadListener {

    /**
     * Shared by the instance methods and the static parseExcel, which can only log its own failure
     * here.
     */
    private static final Log log = LogFactory.getLog(AgentBizDataPlugin.class);
    private static final String PACKAGE_CONFIG_ENTITY = "packageconfigentry";
    private static final String MUL_COMBO_PACKAGE_GROUP = "packagegroup";

    /**
     * Fetched from the service factory when the plugin is constructed; it is only used in
     * afterDoOperation, after a successful save of an announced agent.
     */
    RecallProxyService recallProxyService = (RecallProxyService) ServiceFactory.getService("RecallProxyService");
    /**
     * Matches either an ASCII comma or a full-width comma, so "a，b,c" splits into three words;
     * extractPairs and the import handlers split on the ASCII comma only.
     */
    private static final String SEPARATOR_REGEX = "[，,]";
    /**
     * The three name maps and DRAG_CONFIG_MAP turn a changed field key into the key of the entry
     * grid that holds it; propertyChanged uses the map a key belongs to as the choice of which
     * check to run.
     */
    private final static Map<String, String> QUERY_NAME_MAP = new HashMap<>(16);
    private final static Map<String, String> ALIAS_MAP = new HashMap<>(16);
    private final static Map<String, String> FILTER_NAME_MAP = new HashMap<>(16);
    /**
     * The three ACCESS_VALUE constants and EXIST_DIMENSIONS are custom-parameter keys read by the
     * picker form; ACCESS_VALUE_KEY carries an entry id and ACCESS_VALUE_VAL carries the index
     * name.
     */
    protected static final String ACCESS_VALUE_KEY = "displayname";
    protected static final String EXIST_DIMENSIONS = "existDimensions";
    protected static final String ACCESS_VALUE_LIST = "accessValueList";
    protected static final String ACCESS_VALUE_VAL = "fieldcode";
    private static final String ACCESS_VALUE_INDEX_ID = "indexId";
    /**
     * Action id of the picker's close callback; closedCallBack acts only on this id.
     */
    private static final String SELECT_DIMENSION_CALLBACK = "agentBiz_dataModelF7_select";
    private final static Map<String, String> DRAG_CONFIG_MAP = new HashMap<>(16);

    static {
        ALIAS_MAP.put("indexalias", "nameconfigentry");
        QUERY_NAME_MAP.put("packagename", "packageconfigentry");
        ALIAS_MAP.put("packagealias", "packageconfigentry");
        DRAG_CONFIG_MAP.put("packagegroup", "packageconfigentry");
        FILTER_NAME_MAP.put("filtername", "filterconfigentry");
        ALIAS_MAP.put("filteralias", "filterconfigentry");
        QUERY_NAME_MAP.put("queryname", "fallbackconfigentry");
        ALIAS_MAP.put("fallbackalias", "fallbackconfigentry");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("dragconfigdisplay");
        Toolbar toolbar = this.getControl("advcontoolbarap");
        toolbar.addUploadListener(this);
        Toolbar toolbar1 = this.getControl("advcontoolbarap1");
        toolbar1.addUploadListener(this);
        Toolbar toolbar11 = this.getControl("advcontoolbarap11");
        toolbar11.addUploadListener(this);
        Toolbar toolbar111 = this.getControl("advcontoolbarap111");
        toolbar111.addUploadListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        getView().getFormShowParameter();
        getView().setVisible(false, new String[]{"titlepanelflex", "fs_baseinfo"});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("dragconfigdisplay".equals(key)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("nameconfigentry");
            EntryGrid entryGrid = this.getControl("nameconfigentry");
            int selectRow = entryGrid.getSelectRows()[0];
            DynamicObject dynamicObject = entryEntity.get(selectRow);
            selectDimension(dynamicObject);
            this.getView().getPageCache().put("dataModelF7_selectedRow", String.valueOf(selectRow));
        }
    }

    /**
     * Lists the data model's dimensions when the row's indextype is "dimension", and its metrics
     * otherwise, then opens the picker with every entry except the row's own field. For example,
     * with indexfieldid "101" and entries 101, 102 and 103, the picker receives 102 and 103. The
     * data model id comes from the page cache filled in afterBindData; if it was never cached,
     * Long.parseLong throws. A null result from the service is reported to the user instead of
     * opening the form.
     */
    private void selectDimension(DynamicObject dynamicObject) {
        String dragConfig = dynamicObject.getString("dragconfig");
        String indexFieldId = dynamicObject.getString("indexfieldid");
        String dataModelId = getView().getPageCache().get("agentBiz_dataModelId");
        DataModelService dataModelService = DataModelService.defaultInstance;
        Map<Long, Map<String, Object>> dataMap;
        String indexType = dynamicObject.getString("indextype");
        if ("dimension".equals(indexType)) {
            dataMap = dataModelService.queryAllDimension(Long.parseLong(dataModelId));
        } else {
            dataMap = dataModelService.queryAllMetric(Long.parseLong(dataModelId));
        }
        if (dataMap != null) {
            // The row's own field is excluded by comparing indexfieldid with the entryId's string
            // form, so both must be written the same way (for example "101" and 101).
            List<Map<String, Object>> accessVal = dataMap.entrySet().stream()
                    .filter(s -> !Objects.equals(indexFieldId, s.getValue().get("entryId").toString()))
                    .map(s -> {
                        Map<String, Object> map = new HashMap<>(4);
                        map.put(ACCESS_VALUE_KEY, s.getValue().get("entryId"));
                        map.put(ACCESS_VALUE_VAL, s.getValue().get("indexName"));
                        return map;
                    }).collect(Collectors.toList());
            // The ids already stored in dragconfig are passed along so the picker can show them as
            // chosen.
            Set<String> existDimensions = extractPairs(dragConfig);
            openAccessValueForm(accessVal, existDimensions, indexFieldId, indexType);
        }
        if (dataMap == null) {
            this.getView().showErrorNotification("您要读取的数据模型数据在系统中不存在，可能已经被删除。");
        }
    }

    /**
     * Splits the stored drag config on ASCII commas, dropping empty pieces; "12,,34" gives
     * {"12","34"} and a blank value gives an empty set. This matches the comma joining used in
     * closedCallBack.
     */
    private Set<String> extractPairs(String input) {
        if (StringUtils.isBlank(input)) return Collections.emptySet();
        return Arrays.stream(input.split(","))
                .filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }

    /**
     * Shows the picker modally and registers this plugin for its close callback. The picker type
     * is "dimension" for dimension rows and "measure" for every other index type.
     */
    private void openAccessValueForm(List<Map<String, Object>> data, Set<String> existDimension, String indexFieldId, String indexType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cbi_datamodel_f7");
        parameter.setCloseCallBack(new CloseCallBack(this, SELECT_DIMENSION_CALLBACK));
        parameter.setCustomParam(ACCESS_VALUE_LIST, data);
        parameter.setCustomParam("dataModel_F7type", "dimension".equals(indexType) ? "dimension" : "measure");
        parameter.setCustomParam(EXIST_DIMENSIONS, existDimension);
        parameter.setCustomParam(ACCESS_VALUE_INDEX_ID, indexFieldId);
        this.getView().showForm(parameter);
    }

    @Override
    public void initialize() {
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("packageconfigentry");
        entryGrid.addPackageDataListener(this::handlePackageDataEvent);
    }

    @Override
    public void afterBindData(EventObject e) {
        DynamicObject dataModelDy = (DynamicObject) this.getModel().getValue("datamodelid");
        // With no data model bound, nothing is cached, and later reads of "agentBiz_dataModelId"
        // get null.
        if (dataModelDy != null) {
            Long dataModelId = (Long) dataModelDy.getPkValue();
            this.getView().getPageCache().put("agentBiz_dataModelId", String.valueOf(dataModelId));
        }
        AnchorControl anchorCtl = (AnchorControl) this.getView().getControl("anchorcontrolap");
        anchorCtl.setHighlight(true);
        List<AnchorItems> items = new ArrayList<>(5);
        items.add(new AnchorItems("advconap4", "时间配置", new ArrayList<>(16)));
        items.add(new AnchorItems("advconap", "指标/维度查数配置", new ArrayList<>(16)));
        items.add(new AnchorItems("advconap1", "业务查询配置", new ArrayList<>(16)));
        items.add(new AnchorItems("advconap2", "口语化过滤条件配置", new ArrayList<>(16)));
        items.add(new AnchorItems("advconap3", "兜底配置", new ArrayList<>(16)));
        anchorCtl.addItems(items);
    }

    /**
     * Reacts only to the packagegroup combo editor. It sets the same metric list both as the
     * property's value map and as the editor's combo items, and the metric list is queried again
     * for each event.
     */
    private void handlePackageDataEvent(PackageDataEvent packageDataEvent) {
        Object ctl = packageDataEvent.getSource();
        if (ctl instanceof ComboEdit && MUL_COMBO_PACKAGE_GROUP.equals(((ComboEdit) ctl).getKey())) {
            ((ComboProp) ((ComboEdit) ctl).getProperty()).setComboItems(getPackageGroupComboValues());
            ((ComboEdit) ctl).setComboItems(getPackageGroupComboItems());
        }
    }

    /**
     * Converts the metric list into combo items of name and value; an empty list yields an empty,
     * immutable list.
     */
    private List<ComboItem> getPackageGroupComboItems() {
        List<Map<String, String>> itemMapList = getPackageGroupComboItemsMap();
        if (itemMapList.size() > 0) {
            return itemMapList.stream().map(itemMap -> new ComboItem(new LocaleString(itemMap.get("name")), itemMap.get("value"))).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Builds the value-map form of the same list. The item maps have no "imageKey" entry, so the
     * image key passed is null.
     */
    private List<ValueMapItem> getPackageGroupComboValues() {
        List<Map<String, String>> itemMapList = getPackageGroupComboItemsMap();
        if (itemMapList.size() > 0) {
            return itemMapList.stream()
                    .map(itemMap -> new ValueMapItem(itemMap.get("imageKey"), itemMap.get("value"), new LocaleString(itemMap.get("name"))))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Reads the metrics of the data model currently on the form and returns one map per metric,
     * holding "name" (indexName) and "value" (entryId as a string). Returns an empty list when no
     * data model is set. The result is only as ordered as the service's map.
     */
    private List<Map<String, String>> getPackageGroupComboItemsMap() {
        DynamicObject dataModelDy = (DynamicObject) this.getModel().getValue("datamodelid");
        if (dataModelDy == null) {
            return Collections.emptyList();
        }
        Long dataModelId = (Long) dataModelDy.getPkValue();
        DataModelService modelService = DataModelService.defaultInstance;
        Map<Long, Map<String, Object>> allMetric = modelService.queryAllMetric(dataModelId);
        return allMetric.entrySet().stream().map(entry -> {
                    Map<String, String> map = new HashMap<>(2);
                    map.put("name", (String) entry.getValue().get("indexName"));
                    map.put("value", String.valueOf(entry.getValue().get("entryId")));
                    return map;
                }
        ).collect(Collectors.toList());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = FormUtils.getOpKey(afterDoOperationEventArgs);
        if ("save".equals(opKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            boolean isChangeNameCf = Boolean.parseBoolean(this.getPageCache().get("agentBiz_dataModel_isChangeStatus"));
            boolean isChangePackageCf = Boolean.parseBoolean(this.getPageCache().get("agentBiz_dataModel_isChangePackageCf"));
            boolean isChangeFilterCf = Boolean.parseBoolean(this.getPageCache().get("agentBiz_dataModel_isChangeFilterCf"));
            boolean isChangeFallbackCf = Boolean.parseBoolean(this.getPageCache().get("agentBiz_dataModel_isChangeFallbackCf"));
            log.info("beforeDoOperation save field isChangeStatus, isChangeNameCf:{},isChangePackageCf:{},isChangeFilterCf:{},isChangeFallbackCf:{}", isChangeNameCf, isChangePackageCf, isChangeFilterCf, isChangeFallbackCf);
            DynamicObject agentObjectId = (DynamicObject) this.getModel().getValue("agentbaseid");
            if (agentObjectId != null) {
                Long agentId = (Long) agentObjectId.getPkValue();
                // A loaded agent is assumed here; a null result would fail on the status read.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(agentId, "cbi_agent_base");
                if ("announced".equals(dynamicObject.get("status"))) {
                    recallProxyService.writeSearchConfigKeyword(agentId, isChangeNameCf, isChangePackageCf, isChangeFilterCf, isChangeFallbackCf);
                    AgentService.saveRule(agentId);
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (SELECT_DIMENSION_CALLBACK.equals(actionId)) {
            int selectRow = Integer.parseInt(this.getView().getPageCache().get("dataModelF7_selectedRow"));
            Map<String, Object> returnDataMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnDataMap == null || returnDataMap.size() == 0 || !"true".equals(returnDataMap.get("dataModelF7FormPlugin_select"))) {
                return;
            }
            // Ids and names are collected in the same stream order, so the n-th id and the n-th
            // name describe the same field.
            List<Map<String, Object>> results = (List<Map<String, Object>>) returnDataMap.get("dataModelF7FormPlugin_data");
            if (results != null && results.size() > 0) {
                List<String> fieldIds = results.stream().map(s -> String.valueOf(s.get("fieldid"))).collect(Collectors.toList());
                List<String> fieldNames = results.stream().map(s -> (String) s.get("fieldname")).collect(Collectors.toList());
                String dragConfig = String.join(",", fieldIds);
                String dragConfigDisplay = String.join(",", fieldNames);
                // dragconfig is written before dragconfigdisplay; propertyChanged clears
                // dragconfig on the current row when the display text turns out empty.
                this.getModel().setValue("dragconfig", dragConfig, selectRow);
                this.getModel().setValue("dragconfigdisplay", dragConfigDisplay, selectRow);
            } else {
                this.getModel().setValue("dragconfig", " ", selectRow);
                this.getModel().setValue("dragconfigdisplay", " ", selectRow);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        super.beforePropertyChanged(evt);
        String name = evt.getProperty().getName();
        String importStatus = this.getPageCache().get("entryEntity_isImportEnd");
        if (StringUtils.isNotEmpty(importStatus) && "false".equals(importStatus)) {
            return;
        }
        // A display value that is empty or only commas, such as ",,", means nothing is picked, so
        // the hidden id list on the current name-config row is cleared to match.
        if ("dragconfigdisplay".equals(name)) {
            ChangeData[] changeSet = evt.getChangeSet();
            ChangeData changeData = changeSet[0];
            String dragConfigDisplay = (String) changeData.getNewValue();
            boolean isEmpty = StringUtils.isEmpty(dragConfigDisplay) || StringUtils.isEmpty(dragConfigDisplay.replace(",", ""));
            if (isEmpty) {
                // The row to clear is the grid's current row, not a row taken from the change set.
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("nameconfigentry");
                this.getModel().setValue("dragconfig", "", entryCurrentRowIndex);
            }
            return;
        }
        String fieldKey = evt.getProperty().getName();
        // Query names are checked as a whole value, while aliases (needSeparation true) are split
        // into words so each word must be unique.
        if (QUERY_NAME_MAP.get(fieldKey) != null) {
            checkFieldNameDuplicated(evt, fieldKey, "查询词", QUERY_NAME_MAP.get(fieldKey), false);
            return;
        }
        if (FILTER_NAME_MAP.get(fieldKey) != null) {
            checkFieldNameDuplicated(evt, fieldKey, "过滤词", FILTER_NAME_MAP.get(fieldKey), false);
            return;
        }
        if (ALIAS_MAP.get(fieldKey) != null) {
            checkFieldNameDuplicated(evt, fieldKey, "口语化别名", ALIAS_MAP.get(fieldKey), true);
            return;
        }
        if (DRAG_CONFIG_MAP.get(fieldKey) != null) {
            checkDragConfig(evt);
            return;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        if ("save".equals(opKey)) {
            if (bizDataValidate(args)) {
                args.setCancel(true);
                return;
            }
            Long id = (Long) this.getModel().getValue("id");
            log.info("AgentBizDataPlugin beforeDoOperation bizData pkId:{}", id);
            // For a record that has not been saved yet, nothing is loaded, so all four old
            // collections are null. Any grid with rows then counts as changed.
            DynamicObject load = BusinessDataServiceHelper.loadSingle(id, "cbi_agent_bizdata");
            DynamicObjectCollection nameCfEntityOld = load==null?null:load.getDynamicObjectCollection("nameconfigentry");
            DynamicObjectCollection packageCfEntityOld = load==null?null:load.getDynamicObjectCollection("packageconfigentry");
            DynamicObjectCollection filterCfEntityOld = load==null?null:load.getDynamicObjectCollection("filterconfigentry");
            DynamicObjectCollection fixedFallbackCfEntityOld = load==null?null:load.getDynamicObjectCollection("fallbackconfigentry");
            boolean isChangeNameCf = isChangeNameCf(nameCfEntityOld);
            boolean isChangePackageCf = isPackageCf(packageCfEntityOld);
            boolean isChangeFilterCf = isFilterCf(filterCfEntityOld);
            boolean isChangeFallbackCf = isFixedFallbackCf(fixedFallbackCfEntityOld);
            log.info("beforeDoOperation save field isChangeStatus, isChangeNameCf:{},isChangePackageCf:{},isChangeFilterCf:{},isChangeFallbackCf:{}", isChangeNameCf, isChangePackageCf, isChangeFilterCf, isChangeFallbackCf);
            this.getPageCache().put("agentBiz_dataModel_isChangeStatus", String.valueOf(isChangeNameCf));
            this.getPageCache().put("agentBiz_dataModel_isChangePackageCf", String.valueOf(isChangePackageCf));
            this.getPageCache().put("agentBiz_dataModel_isChangeFilterCf", String.valueOf(isChangeFilterCf));
            this.getPageCache().put("agentBiz_dataModel_isChangeFallbackCf", String.valueOf(isChangeFallbackCf));
        }
        if ("tb_enable_packageconfig".equals(opKey)) {
            batchUpdateStatus(args, "packageconfigentry", "packagestatus", "1");
        }
        if ("tb_disable_packageconfig".equals(opKey)) {
            batchUpdateStatus(args, "packageconfigentry", "packagestatus", "0");
        }
        if ("tb_enable_filterconfig".equals(opKey)) {
            batchUpdateStatus(args, "filterconfigentry", "filterstatus", "1");
        }
        if ("tb_disable_filterconfig".equals(opKey)) {
            batchUpdateStatus(args, "filterconfigentry", "filterstatus", "0");
        }
        if ("tb_enable_fallbackconfig".equals(opKey)) {
            batchUpdateStatus(args, "fallbackconfigentry", "fallbackstatus", "1");
        }
        if ("tb_disable_fallbackconfig".equals(opKey)) {
            batchUpdateStatus(args, "fallbackconfigentry", "fallbackstatus", "0");
        }
    }

    /**
     * Writes status into field name on each selected row of the given grid. When the grid is empty
     * or no row is selected, the user gets a tip and the operation is cancelled. On success the
     * operation is not cancelled and continues after the rows are updated.
     */
    private void batchUpdateStatus(BeforeDoOperationEventArgs args, String entityStr, String name, String status) {
        DynamicObjectCollection entityDy = this.getModel().getEntryEntity(entityStr);
        boolean isEmptyEntity = (entityDy == null || entityDy.size() == 0);
        if (isEmptyEntity) {
            this.getView().showTipNotification("请选择要执行的数据。");
            args.setCancel(true);
            return;
        }
        EntryGrid rowEntry = (EntryGrid) this.getView().getControl(entityStr);
        int[] selectRows = rowEntry.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification("请选择要执行的数据。");
            args.setCancel(true);
            return;
        }
        for (int selectRow : selectRows) {
            getModel().setValue(name, status, selectRow);
        }
        this.getView().showSuccessNotification("启用状态更新成功。");
    }

    /**
     * Treats the name-config grid as changed when exactly one side is empty or the row counts
     * differ. For example, 3 saved rows and 4 current rows give true. Equal non-zero counts go to
     * a row-by-row comparison. Any exception is logged and reported as unchanged.
     */
    private boolean isChangeNameCf(DynamicObjectCollection nameCfEntityOld) {
        try {
            DynamicObjectCollection nameCfEntityNew = getModel().getEntryEntity("nameconfigentry");
            boolean isEmptyEntityOld = (nameCfEntityOld == null || nameCfEntityOld.size() == 0);
            boolean isEmptyEntityNew = (nameCfEntityNew == null || nameCfEntityNew.size() == 0);
            if (isEmptyEntityOld && isEmptyEntityNew) {
                return false;
            } else if (isEmptyEntityOld) {
                return true;
            } else if (isEmptyEntityNew) {
                return true;
            }
            //判断数组长度是否一致
            if (nameCfEntityOld.size() != nameCfEntityNew.size()) {
                return true;
            }
            return compareNameCfDetails(nameCfEntityOld, nameCfEntityNew);
        } catch (Exception e) {
            log.error("beforeDoOperation save field isChangeStatus,isChangeNameCf error", e);
            return false;
        }
    }

    /**
     * Indexes saved rows by primary key and compares only indexalias. A current row without a key,
     * or with a key absent from the saved set, counts as a change. Saved rows without a key are
     * left out of the index.
     */
    private boolean compareNameCfDetails(DynamicObjectCollection nameCfEntityOld, DynamicObjectCollection nameCfEntityNew) {
        Map<Long, Map<String, Object>> nameCfMapOld = new HashMap<>(16);
        for (DynamicObject dynamic : nameCfEntityOld) {
            Long entryId = (Long) dynamic.getPkValue();
            if (entryId == null) {
                continue;
            }
            Map<String, Object> field = new HashMap<>(2);
            field.put("entryId", entryId);
            field.put("indexalias", dynamic.getString("indexalias"));
            nameCfMapOld.put(entryId, field);
        }
        for (DynamicObject dynamic : nameCfEntityNew) {
            Long pkValue = (Long) dynamic.getPkValue();
            if (pkValue == null) {
                return true;
            }
            Map<String, Object> oldMap = nameCfMapOld.get(pkValue);
            if (oldMap == null || oldMap.isEmpty()) {
                return true;
            } else {
                String aliasNew = dynamic.getString("indexalias");
                String aliasOld = (String) oldMap.get("indexalias");
                if (!StringUtils.equals(aliasOld, aliasNew)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same empty, size and detail steps as isChangeNameCf, applied to the package grid; exceptions
     * count as unchanged.
     */
    private boolean isPackageCf(DynamicObjectCollection packageCfEntityOld) {
        try {
            DynamicObjectCollection packageCfEntityNew = getModel().getEntryEntity("packageconfigentry");
            boolean isEmptyEntityOld = (packageCfEntityOld == null || packageCfEntityOld.size() == 0);
            boolean isEmptyEntityNew = (packageCfEntityNew == null || packageCfEntityNew.size() == 0);
            if (isEmptyEntityOld && isEmptyEntityNew) {
                return false;
            } else if (isEmptyEntityOld) {
                return true;
            } else if (isEmptyEntityNew) {
                return true;
            }
            //判断数组长度是否一致
            if (packageCfEntityOld.size() != packageCfEntityNew.size()) {
                return true;
            }
            return comparePackageCfDetails(packageCfEntityOld, packageCfEntityNew);
        } catch (Exception e) {
            log.error("beforeDoOperation save field isChangeStatus,isPackageCf error", e);
            return false;
        }
    }

    /**
     * Compares package name, alias and status per primary key. A row differing in any of the
     * three, or a row without a saved match, makes the result true. Other package fields are not
     * part of the comparison.
     */
    private boolean comparePackageCfDetails(DynamicObjectCollection packageCfEntityOld, DynamicObjectCollection packageCfEntityNew) {
        Map<Long, Map<String, Object>> nameCfMapOld = new HashMap<>(16);
        for (DynamicObject dynamic : packageCfEntityOld) {
            Long entryId = (Long) dynamic.getPkValue();
            if (entryId == null) {
                continue;
            }
            Map<String, Object> field = new HashMap<>(16);
            field.put("entryId", entryId);
            field.put("packagename", dynamic.getString("packagename"));
            field.put("packagealias", dynamic.getString("packagealias"));
            field.put("packagestatus", dynamic.getString("packagestatus"));
            nameCfMapOld.put(entryId, field);
        }
        for (DynamicObject dynamic : packageCfEntityNew) {
            Long pkValue = (Long) dynamic.getPkValue();
            if (pkValue == null) {
                return true;
            }
            Map<String, Object> oldMap = nameCfMapOld.get(pkValue);
            if (oldMap == null || oldMap.isEmpty()) {
                return true;
            } else {
                String nameOld = (String) oldMap.get("packagename");
                String nameNew = dynamic.getString("packagename");
                String aliasOld = (String) oldMap.get("packagealias");
                String aliasNew = dynamic.getString("packagealias");
                String statusOld = (String) oldMap.get("packagestatus");
                String statusNew = dynamic.getString("packagestatus");
                if (!StringUtils.equals(nameOld, nameNew) || !StringUtils.equals(aliasOld, aliasNew) || !StringUtils.equals(statusOld, statusNew)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same empty, size and detail steps as isChangeNameCf, applied to the filter grid; exceptions
     * count as unchanged.
     */
    private boolean isFilterCf(DynamicObjectCollection filterCfEntityOld) {
        try {
            DynamicObjectCollection filterCfEntityNew = getModel().getEntryEntity("filterconfigentry");
            boolean isEmptyEntityOld = (filterCfEntityOld == null || filterCfEntityOld.size() == 0);
            boolean isEmptyEntityNew = (filterCfEntityNew == null || filterCfEntityNew.size() == 0);
            if (isEmptyEntityOld && isEmptyEntityNew) {
                return false;
            } else if (isEmptyEntityOld) {
                return true;
            } else if (isEmptyEntityNew) {
                return true;
            }
            //判断数组长度是否一致
            if (filterCfEntityOld.size() != filterCfEntityNew.size()) {
                return true;
            }
            return compareFilterCfDetails(filterCfEntityOld, filterCfEntityNew);
        } catch (Exception e) {
            log.error("beforeDoOperation save field isChangeStatus,isFilterCf error", e);
            return false;
        }
    }

    /**
     * Compares filter name, alias and status per primary key, in the same way as
     * comparePackageCfDetails; no other filter field is compared.
     */
    private boolean compareFilterCfDetails(DynamicObjectCollection filterCfEntityOld, DynamicObjectCollection filterCfEntityNew) {
        Map<Long, Map<String, Object>> nameCfMapOld = new HashMap<>(16);
        for (DynamicObject dynamic : filterCfEntityOld) {
            Long entryId = (Long) dynamic.getPkValue();
            if (entryId == null) {
                continue;
            }
            Map<String, Object> field = new HashMap<>(16);
            field.put("entryId", entryId);
            field.put("filtername", dynamic.getString("filtername"));
            field.put("filteralias", dynamic.getString("filteralias"));
            field.put("filterstatus", dynamic.getString("filterstatus"));
            nameCfMapOld.put(entryId, field);
        }
        for (DynamicObject dynamic : filterCfEntityNew) {
            Long pkValue = (Long) dynamic.getPkValue();
            if (pkValue == null) {
                return true;
            }
            Map<String, Object> oldMap = nameCfMapOld.get(pkValue);
            if (oldMap == null || oldMap.isEmpty()) {
                return true;
            } else {
                String nameOld = (String) oldMap.get("filtername");
                String nameNew = dynamic.getString("filtername");
                String aliasOld = (String) oldMap.get("filteralias");
                String aliasNew = dynamic.getString("filteralias");
                String statusOld = (String) oldMap.get("filterstatus");
                String statusNew = dynamic.getString("filterstatus");
                if (!StringUtils.equals(nameOld, nameNew) || !StringUtils.equals(aliasOld, aliasNew) || !StringUtils.equals(statusOld, statusNew)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same empty, size and detail steps as isChangeNameCf, applied to the fallback grid;
     * exceptions count as unchanged.
     */
    private boolean isFixedFallbackCf(DynamicObjectCollection fixedFallbackCfEntityOld) {
        try {
            DynamicObjectCollection fixedFallbackCfEntityNew = getModel().getEntryEntity("fallbackconfigentry");
            boolean isEmptyEntityOld = (fixedFallbackCfEntityOld == null || fixedFallbackCfEntityOld.size() == 0);
            boolean isEmptyEntityNew = (fixedFallbackCfEntityNew == null || fixedFallbackCfEntityNew.size() == 0);
            if (isEmptyEntityOld && isEmptyEntityNew) {
                return false;
            } else if (isEmptyEntityOld) {
                return true;
            } else if (isEmptyEntityNew) {
                return true;
            }
            //判断数组长度是否一致
            if (fixedFallbackCfEntityOld.size() != fixedFallbackCfEntityNew.size()) {
                return true;
            }
            return compareFixedFallbackCfDetails(fixedFallbackCfEntityOld, fixedFallbackCfEntityNew);
        } catch (Exception e) {
            log.error("beforeDoOperation save field isChangeStatus,isFixedFallbackCf error", e);
            return false;
        }
    }

    /**
     * Only rows whose questiontype is "notExistMeasure" take part. Saved rows of other types are
     * not indexed, and current rows of other types are skipped once they have a key. If row 7 was
     * saved as "persona" and is now "notExistMeasure", it has no saved match and the result is
     * true. Query name, alias and status are compared.
     */
    private boolean compareFixedFallbackCfDetails(DynamicObjectCollection fixedFallbackCfEntityOld, DynamicObjectCollection fixedFallbackCfEntityNew) {
        Map<Long, Map<String, Object>> nameCfMapOld = new HashMap<>(16);
        for (DynamicObject dynamic : fixedFallbackCfEntityOld) {
            Long entryId = (Long) dynamic.getPkValue();
            if (entryId == null) {
                continue;
            }
            if ("notExistMeasure".equals(dynamic.getString("questiontype"))) {
                Map<String, Object> field = new HashMap<>(16);
                field.put("entryId", entryId);
                field.put("queryname", dynamic.getString("queryname"));
                field.put("fallbackalias", dynamic.getString("fallbackalias"));
                field.put("fallbackstatus", dynamic.getString("fallbackstatus"));
                nameCfMapOld.put(entryId, field);
            }
        }
        for (DynamicObject dynamic : fixedFallbackCfEntityNew) {
            Long pkValue = (Long) dynamic.getPkValue();
            if (pkValue == null) {
                // A current row without a key counts as a change even when its question type is
                // not compared.
                return true;
            }
            if (!"notExistMeasure".equals(dynamic.getString("questiontype"))) {
                continue;
            }
            Map<String, Object> oldMap = nameCfMapOld.get(pkValue);
            if (oldMap == null || oldMap.isEmpty()) {
                return true;
            } else {
                String nameOld = (String) oldMap.get("queryname");
                String nameNew = dynamic.getString("queryname");
                String aliasOld = (String) oldMap.get("fallbackalias");
                String aliasNew = dynamic.getString("fallbackalias");
                String statusOld = (String) oldMap.get("fallbackstatus");
                String statusNew = dynamic.getString("fallbackstatus");
                if (!StringUtils.equals(nameOld, nameNew) || !StringUtils.equals(aliasOld, aliasNew) || !StringUtils.equals(statusOld, statusNew)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Splits the new packagegroup value on either comma kind and counts the non-blank trimmed
     * parts. "12, ,34" has two parts and passes, while "12，" has one and shows a tip. The tip does
     * not reject the edit; bizDataValidate enforces the rule at save.
     */
    private void checkDragConfig(PropertyChangedArgs evt) {
        String newValue = (String) evt.getChangeSet()[0].getNewValue();
        if (StringUtils.isEmpty(newValue) || StringUtils.isEmpty(newValue.trim())) {
            return;
        }
        String[] segments = newValue.split(SEPARATOR_REGEX);
        List<String> validSegments = new ArrayList<>(16);
        for (String segment : segments) {
            String trimmed = segment.trim();
            if (!trimmed.isEmpty()) {
                validSegments.add(trimmed);
            }
        }
        if (validSegments.size() < 2) {
            this.getView().showTipNotification("【业务查询1拖N配置】至少选择2个指标");
        }
    }

    /**
     * Checks a newly typed name against the same grid. Words in the new value that repeat each
     * other are reported first, and only if there are none is the value checked against the words
     * of every other row. Other rows are always split on both comma kinds and trimmed. The new
     * value is split only when needSeparation is true, so a query name must match another row's
     * word exactly. Only tips are shown; the value is kept. Errors show an error notification.
     */
    private void checkFieldNameDuplicated(PropertyChangedArgs evt, String fieldKey, String fieldName, String entry, boolean needSeparation) {
        try {
            DynamicObjectCollection fields = this.getModel().getEntryEntity(entry);
            String newValue = (String) evt.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty(newValue) || StringUtils.isEmpty(newValue.trim())) {
                return;
            }
            EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(entry);
            int[] selectRows = entFieldEntry.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                return;
            }
            // The first selected row is taken as the row being edited and left out of the
            // comparison, so a value never conflicts with itself.
            int selectRow = selectRows[0];
            Set<String> oldNameWords = new HashSet<>(16);
            // 收集现有名称中的所有分词
            for (int i = 0; i < fields.size(); i++) {
                DynamicObject field = (DynamicObject) fields.get(i);
                if (i == selectRow) {
                    // 跳过当前正在编辑的行
                    continue;
                }
                if (!StringUtils.isEmpty(field.getString(fieldKey))) {
                    String[] words = field.getString(fieldKey).split(SEPARATOR_REGEX);
                    for (String word : words) {
                        oldNameWords.add(word.trim());
                    }
                }
            }
            String[] newNameSegments;
            if (!needSeparation) {
                newNameSegments = new String[] {newValue};
            } else {
                newNameSegments = newValue.split(SEPARATOR_REGEX);
            }
            Set<String> newNameSet = new HashSet<>(16);
            Set<String> duplicateWords = new HashSet<>(16);
            for (String segment : newNameSegments) {
                String trimmed = segment.trim();
                // Set.add returns false for a word already seen in this value, so "a,b,a" collects
                // "a" as a duplicate.
                if (!trimmed.isEmpty() && !newNameSet.add(trimmed)) {
                    duplicateWords.add(trimmed);
                }
            }
            if (!duplicateWords.isEmpty()) {
                this.getView().showTipNotification(String.format("【%s】中存在重复的字段名称【%s】，请修改", fieldName, String.join("、", duplicateWords)));
                return;
            }
            // 检查新名称中的每个分词是否与现有名称冲突
            checkDuplicates(oldNameWords, newNameSegments, fieldName);
        } catch (Exception e) {
            log.error("字段名重复校验失败 dataSourceForm checkFieldNameDuplicated", e);
            this.getView().showErrorNotification("字段名重复校验失败，请联系管理员");
        }
    }

    /**
     * Stops at the first new word found among the other rows' words, so only one conflict is
     * reported per edit.
     */
    private void checkDuplicates(Set<String> oldNameWords, String[] newNameSegments, String fieldName) {
        for (String newName : newNameSegments) {
            String trimmed = newName.trim();
            if (oldNameWords.contains(trimmed)) {
                this.getView().showTipNotification(String.format("【%s】中存在重复的字段名称【%s】，请修改", fieldName, trimmed));
                return;
            }
        }
    }

    /**
     * Returns true when the form is invalid. Checks run grid by grid in a fixed order, and the
     * first failure shows its tip on the parent view and ends validation. For non-empty package,
     * filter and fallback grids, required fields are checked first, then drag configs, then
     * duplicate names, then alias words. The name-config grid only has its alias words checked.
     */
    private boolean bizDataValidate(BeforeDoOperationEventArgs evt) {
        DynamicObjectCollection nameCfEntity = getModel().getEntryEntity("nameconfigentry");
        boolean isNameCfEmpty = (nameCfEntity == null || nameCfEntity.size() == 0);
        if (!isNameCfEmpty) {
            if (checkSplitNameDuplicated("indexalias", "【指标/维度查数配置】口语化别名", nameCfEntity)) {
                return true;
            }
        }
        DynamicObjectCollection packageCfEntity = getModel().getEntryEntity("packageconfigentry");
        boolean isPackageCfEmpty = (packageCfEntity == null || packageCfEntity.size() == 0);
        if (!isPackageCfEmpty) {
            // Counting rows with a non-empty package name against the grid size finds any blank
            // row without listing which one.
            List<DynamicObject> packagenameList = packageCfEntity.stream().filter(item -> StringUtils.isNotEmpty(item.getString("packagename")))
                    .collect(Collectors.toList());
            if (packageCfEntity.size() != packagenameList.size()) {
                this.getView().getParentView().showTipNotification("【业务查询配置】查询词不能为空");
                return true;
            }
            List<DynamicObject> packagegroupList = packageCfEntity.stream().filter(item -> StringUtils.isNotEmpty(item.getString("packagegroup")))
                    .collect(Collectors.toList());
            if (packageCfEntity.size() != packagegroupList.size()) {
                this.getView().getParentView().showTipNotification("【业务查询配置】业务查询1拖N配置不能为空");
                return true;
            }
            // packagegroup was already checked as non-empty just above, so this check only rejects
            // rows with fewer than two entries.
            if (checkEntryDragConfig("packagegroup", "【业务查询配置】业务查询1拖N配置", packageCfEntity)) {
                return true;
            }
            if (checkFieldDuplicated("packagename", "【业务查询配置】查询词", packageCfEntity)) {
                return true;
            }
            if (checkSplitNameDuplicated("packagealias", "【业务查询配置】口语化别名", packageCfEntity)) {
                return true;
            }
        }
        DynamicObjectCollection filterCfEntity = getModel().getEntryEntity("filterconfigentry");
        boolean isFilterCfEmpty = (filterCfEntity == null || filterCfEntity.size() == 0);
        if (!isFilterCfEmpty) {
            List<DynamicObject> filternameList = filterCfEntity.stream().filter(item -> StringUtils.isNotEmpty(item.getString("filtername")))
                    .collect(Collectors.toList());
            if (filterCfEntity.size() != filternameList.size()) {
                this.getView().getParentView().showTipNotification("【口语化过滤条件配置】过滤词不能为空");
                return true;
            }
            List<DynamicObject> aliasconditionList = filterCfEntity.stream().filter(item -> StringUtils.isNotEmpty(item.getString("aliascondition")))
                    .collect(Collectors.toList());
            if (filterCfEntity.size() != aliasconditionList.size()) {
                this.getView().getParentView().showTipNotification("【口语化过滤条件配置】过滤条件不能为空");
                return true;
            }
            if (checkFieldDuplicated("filtername", "【口语化过滤条件配置】过滤词", filterCfEntity)) {
                return true;
            }
            if (checkSplitNameDuplicated("filteralias", "【口语化过滤条件配置】口语化别名", filterCfEntity)) {
                return true;
            }
        }
        DynamicObjectCollection fixedFallbackCfEntity = getModel().getEntryEntity("fallbackconfigentry");
        boolean isFixedFallbackCfEmpty = (fixedFallbackCfEntity == null || fixedFallbackCfEntity.size() == 0);
        if (!isFixedFallbackCfEmpty) {
            List<DynamicObject> querynameList = fixedFallbackCfEntity.stream().filter(item -> StringUtils.isNotEmpty(item.getString("queryname")))
                    .collect(Collectors.toList());
            if (fixedFallbackCfEntity.size() != querynameList.size()) {
                this.getView().getParentView().showTipNotification("【兜底配置】查询词不能为空");
                return true;
            }
            List<DynamicObject> fallbacktypeList = fixedFallbackCfEntity.stream().filter(item -> StringUtils.isNotEmpty(item.getString("fallbacktype")))
                    .collect(Collectors.toList());
            if (fixedFallbackCfEntity.size() != fallbacktypeList.size()) {
                this.getView().getParentView().showTipNotification("【兜底配置】回复方式不能为空");
                return true;
            }
            if (checkFieldDuplicated("queryname", "【兜底配置】查询词", fixedFallbackCfEntity)) {
                return true;
            }
            if (checkSplitNameDuplicated("fallbackalias", "【兜底配置】口语化别名", fixedFallbackCfEntity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds whole values repeated across rows of one grid, and reports 1-based row numbers sorted
     * by TreeSet. Names are listed in the order their first repeat was found. Rows "A","B","A"
     * produce "【A】：第1，3行". The final character is trimmed so the message does not end with a line
     * feed. Blank values are ignored.
     */
    private boolean checkFieldDuplicated(String fieldKey, String fieldName, DynamicObjectCollection entry) {
        Map<String, TreeSet<Integer>> map = new HashMap<>(entry.size());
        List<String> repeatedName = new ArrayList<>(entry.size());
        if (!entry.isEmpty()) {
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject row = entry.get(i);
                String name = row.getString(fieldKey);
                if (!kd.bos.util.StringUtils.isEmpty(name)) {
                    if (map.containsKey(name)) {
                        TreeSet<Integer> treeSet = map.get(name);
                        treeSet.add(i + 1);
                        if (!repeatedName.contains(name)) {
                            repeatedName.add(name);
                        }
                    } else {
                        TreeSet<Integer> treeSet = new TreeSet<>();
                        treeSet.add(i + 1);
                        map.put(name, treeSet);
                    }
                }
            }
        }
        if (!repeatedName.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String name : repeatedName) {
                TreeSet<Integer> treeSet = map.get(name);
                sb.append(String.format("【%s】：", name));
                sb.append("第");
                sb.append(treeSet.stream().map(Object::toString).collect(Collectors.joining("，")));
                sb.append("行\r\n");
            }
            // sb.length() - 1 drops only the trailing "\n", leaving its "\r" in place.
            String indexStr = sb.substring(0, sb.length() - 1);
            this.getView().getParentView().showTipNotification(String.format("%s不允许重复，以下是重复的字段：：\r\n%s", fieldName, indexStr));
            return true;
        }
        return false;
    }

    /**
     * Splits each row's value into trimmed words on either comma kind and reports words used more
     * than once, whether in different rows or in the same row. Rows "a,b" and "b，c" report b on
     * rows 1 and 2. A row "a,a" reports a on row 1 only, because row numbers are deduplicated
     * before formatting. Words come out in HashSet order, not row order.
     */
    private boolean checkSplitNameDuplicated(String fieldKey, String fieldName, DynamicObjectCollection entry) {
        if (entry.isEmpty()) {
            return false;
        }
        Set<String> allWords = new HashSet<>(16);
        Set<String> repeatedWords = new HashSet<>(16);
        Map<String, List<Integer>> wordToRowMap = new HashMap<>(16);
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = entry.get(i);
            String name = row.getString(fieldKey);
            if (!kd.bos.util.StringUtils.isEmpty(name)) {
                String[] words = name.split(SEPARATOR_REGEX);
                for (String word : words) {
                    word = word.trim();
                    if (!word.isEmpty()) {
                        // The first pass already catches a word repeated inside one row, because
                        // the first occurrence was added to allWords. The second pass adds that
                        // row again, which the HashSet at the end removes.
                        if (allWords.contains(word)) {
                            repeatedWords.add(word);
                            wordToRowMap.get(word).add(i + 1);
                        } else {
                            allWords.add(word);
                            wordToRowMap.put(word, new ArrayList<>(Collections.singletonList(i + 1)));
                        }
                    }
                }
                Set<String> rowWords = new HashSet<>(16);
                for (String word : words) {
                    word = word.trim();
                    if (!word.isEmpty()) {
                        if (rowWords.contains(word)) {
                            repeatedWords.add(word);
                            wordToRowMap.get(word).add(i + 1);
                        } else {
                            rowWords.add(word);
                        }
                    }
                }
            }
        }
        if (repeatedWords.isEmpty()) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        for (String word : repeatedWords) {
            List<Integer> rows = wordToRowMap.get(word);
            Set<Integer> uniqueRows = new HashSet<>(rows);
            sb.append(String.format("【%s】：", word));
            sb.append("第");
            sb.append(uniqueRows.stream().map(Object::toString).collect(Collectors.joining("，")));
            sb.append("行\r\n");
        }
        String indexStr = sb.substring(0, sb.length() - 1);
        this.getView().getParentView().showTipNotification(String.format("%s中的词不允许重复，以下是重复的字段：\r\n%s", fieldName, indexStr));
        return true;
    }

    /**
     * Collects, as 1-based numbers, every row whose drag config is blank or has fewer than two
     * non-blank parts after splitting on either comma kind. If any row fails, one tip lists them
     * all. Returns a boxed Boolean that callers unbox in an if.
     */
    private Boolean checkEntryDragConfig(String fieldKey, String fieldName, DynamicObjectCollection entry) {
        if (entry == null || entry.isEmpty()) {
            return false;
        }
        Set<Integer> invalidRows = new HashSet<>(16);
        // 验证每一行的拖N配置
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = entry.get(i);
            String packageGroup = row.getString(fieldKey);
            // 如果拖N配置为空或分割后不足2个字段，则记录该行号
            if (packageGroup == null || packageGroup.trim().isEmpty()) {
                invalidRows.add(i + 1);
            } else {
                String[] segments = packageGroup.split(SEPARATOR_REGEX);
                List<String> validSegments = new ArrayList<>(16);
                for (String segment : segments) {
                    if (segment != null && !segment.trim().isEmpty()) {
                        validSegments.add(segment.trim());
                    }
                }
                if (validSegments.size() < 2) {
                    invalidRows.add(i + 1);
                }
            }
        }
        if (invalidRows.isEmpty()) {
            return false;
        }
        // 构建错误信息
        String message = String.format("%s至少选择2个指标，以下是不符合条件的行号：\r\n第 %s 行", fieldName,
                invalidRows.stream().map(String::valueOf).collect(Collectors.joining("，")));
        this.getView().getParentView().showTipNotification(message);
        return true;
    }

    /**
     * Shows a loading mask for the import. setEndMessage and setEndMessageSuccess hide it, and so
     * does the end of afterUpload.
     */
    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        UploadListener.super.beforeUpload(evt);
        this.getView().showLoading(new LocaleString("正在导入数据，请稍后..."));
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);
        String callbackKey = evt.getCallbackKey();
        String url = (String) evt.getUrls()[0];
        this.getPageCache().put("entryEntity_isImportEnd", "false");
        try {
            if ("nameconfig_import".equalsIgnoreCase(callbackKey)) {
                handleNameConfigImport(url);
            }
            if ("packageconfig_import".equalsIgnoreCase(callbackKey)) {
                handlePackageConfigImport(url);
            }
            if ("filterconfig_import".equalsIgnoreCase(callbackKey)) {
                handleFilterConfigImport(url);
            }
            if ("fallbackconfig_import".equalsIgnoreCase(callbackKey)) {
                handleFallbackConfigImport(url);
            }
        } catch (Exception e) {
            this.setEndMessage("导入失败！");
            log.error("AgentBizDataPlugin.afterUpload error", e);
            return;
        }
        this.getView().hideLoading();
    }

    /**
     * Appends one fallback-grid row per valid Excel data row. Row 0 is the header: each header
     * text is mapped to its column index, and all six expected headers must be present. Question
     * type and reply method labels are translated into their codes, and status "是" becomes "1"
     * while anything else becomes "0". Skipped rows are reported as i + 1, the Excel row number
     * when no empty rows come before it. Existing grid rows are kept.
     */
    private void handleFallbackConfigImport(String url) {
        Map<String, Integer> columnMap = new HashMap<>(16);
        List<List<String>> excelData;
        try {
            excelData = parseExcel(url);
            if (excelData.size() == 0) {
                this.setEndMessage("excel无数据，无法导入。");
                return;
            }
            List<String> column = excelData.get(0);
            // When a header text repeats, the later column wins, because put overwrites the
            // earlier index.
            for (int row = 0; row < column.size(); row++) {
                columnMap.put(column.get(row), row);
            }
            boolean containsKey = columnMap.containsKey("问题类型") && columnMap.containsKey("查询词")&& columnMap.containsKey("口语化别名") && columnMap.containsKey("回复方式") && columnMap.containsKey("固定回复文案/Prompt配置") && columnMap.containsKey("启用状态");
            if (!containsKey) {
                this.setEndMessage("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
                return;
            }
        } catch (Exception e) {
            this.setEndMessage("导入失败！");
            log.error("AgentBizDataPlugin.afterUpload handleFallbackConfigImport error", e);
            return;
        }
        List<Integer> errorImport1 = new ArrayList<>(16);
        List<Integer> errorImport2 = new ArrayList<>(16);
        List<Integer> errorImport3 = new ArrayList<>(16);
        int success = 0;
        for (int i = 1; i < excelData.size(); i++) {
            List<String> rowData = excelData.get(i);
            // Every parsed row is padded to the header's width by parseExcel, so each column index
            // found in the header is in range.
            String questiontype = rowData.get(columnMap.get("问题类型"));
            String queryname = rowData.get(columnMap.get("查询词"));
            String fallbacktype = rowData.get(columnMap.get("回复方式"));
            if (StringUtils.isEmpty(questiontype)) {
                errorImport1.add(i + 1);
                continue;
            } else {
                // Only the three listed labels are accepted; any other text puts the row in the
                // question-type error list.
                if ("查在途指标（查数超范围）".equals(questiontype)) {
                    questiontype = "notExistMeasure";
                } else if ("人设".equals(questiontype)) {
                    questiontype = "persona";
                } else if ("闲聊".equals(questiontype)) {
                    questiontype = "simpleChat";
                } else {
                    errorImport1.add(i + 1);
                    continue;
                }
            }
            if (StringUtils.isEmpty(queryname)) {
                errorImport2.add(i + 1);
                continue;
            } else if (StringUtils.isEmpty(fallbacktype)) {
                errorImport3.add(i + 1);
                continue;
            } else {
                if ("模型处理".equals(fallbacktype)) {
                    fallbacktype = "modelProcessing";
                } else if ("固定回复".equals(fallbacktype)) {
                    fallbacktype = "fixedReply";
                } else {
                    errorImport1.add(i + 1);
                    continue;
                }
            }
            int newEntryRow = this.getModel().createNewEntryRow("fallbackconfigentry");
            String fallbackalias = rowData.get(columnMap.get("口语化别名"));
            String fixedfallback = rowData.get(columnMap.get("固定回复文案/Prompt配置"));
            this.getModel().setValue("questiontype", questiontype, newEntryRow);
            this.getModel().setValue("queryname", queryname, newEntryRow);
            this.getModel().setValue("fallbackalias", fallbackalias, newEntryRow);
            this.getModel().setValue("fallbacktype", fallbacktype, newEntryRow);
            this.getModel().setValue("fixedfallback", fixedfallback, newEntryRow);
            String status = "是".equals(rowData.get(columnMap.get("启用状态"))) ? "1" : "0";
            this.getModel().setValue("fallbackstatus", status, newEntryRow);
            success++;
        }
        // The message lists each error category that has rows, with comma-joined row numbers. With
        // no errors, the success notice is shown when every data row (all rows but the header) was
        // imported.
        if (errorImport1.size() > 0 || errorImport2.size() > 0 || errorImport3.size() > 0) {
            String error = "部分导入成功，以下excel序号的配置导入有异常:\r\n";
            error = errorImport1.size() > 0 ? error + String.format("问题类型为空或者不正确，序号【%s】\r\n", errorImport1.stream().map(Object::toString).collect(Collectors.joining(","))) : error;
            error = errorImport2.size() > 0 ? error + String.format("查询词为空，序号【%s】\r\n", errorImport2.stream().map(Object::toString).collect(Collectors.joining(","))) : error;
            error = errorImport3.size() > 0 ? error + String.format("回复方式为空或者不正确，序号【%s】\r\n", errorImport3.stream().map(Object::toString).collect(Collectors.joining(","))) : error;
            this.setEndMessage(error);
        } else {
            String endMessage = success == excelData.size() - 1 ? String.format("成功导入%s条数据。", success) : String.format("成功导入%s条数据，部分excel数据未满足条件自动跳过。", success);
            if (success == excelData.size() - 1) {
                this.setEndMessageSuccess(endMessage);
            } else {
                this.setEndMessage(endMessage);
            }
        }
    }

    /**
     * Works like handleFallbackConfigImport for the filter grid. It needs five headers, maps the
     * filter type labels "指标" to "measure" and "维度值" to "dimensionValue", and requires a filter
     * name and a filter condition. The alias is copied as typed, and status "是" becomes "1" while
     * anything else becomes "0".
     */
    private void handleFilterConfigImport(String url) {
        Map<String, Integer> columnMap = new HashMap<>(16);
        List<List<String>> excelData;
        try {
            excelData = parseExcel(url);
            if (excelData.size() == 0) {
                this.setEndMessage("excel无数据，无法导入。");
                return;
            }
            List<String> column = excelData.get(0);
            for (int row = 0; row < column.size(); row++) {
                columnMap.put(column.get(row), row);
            }
            boolean containsKey = columnMap.containsKey("过滤类型") && columnMap.containsKey("过滤词")&& columnMap.containsKey("口语化别名") && columnMap.containsKey("过滤条件") && columnMap.containsKey("启用状态");
            if (!containsKey) {
                this.setEndMessage("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
                return;
            }
        } catch (Exception e) {
            this.setEndMessage("导入失败！");
            log.error("AgentBizDataPlugin.afterUpload handleFilterConfigImport error", e);
            return;
        }
        List<Integer> errorImport1 = new ArrayList<>(16);
        List<Integer> errorImport2 = new ArrayList<>(16);
        List<Integer> errorImport3 = new ArrayList<>(16);
        int success = 0;
        for (int i = 1; i < excelData.size(); i++) {
            List<String> rowData = excelData.get(i);
            String filtertype = rowData.get(columnMap.get("过滤类型"));
            String filtername = rowData.get(columnMap.get("过滤词"));
            String aliascondition = rowData.get(columnMap.get("过滤条件"));
            if (StringUtils.isEmpty(filtertype)) {
                errorImport1.add(i + 1);
                continue;
            } else {
                if ("指标".equals(filtertype)) {
                    filtertype = "measure";
                } else if ("维度值".equals(filtertype)) {
                    filtertype = "dimensionValue";
                } else {
                    errorImport1.add(i + 1);
                    continue;
                }
            }
            if (StringUtils.isEmpty(filtername)) {
                errorImport2.add(i + 1);
                continue;
            } else if (StringUtils.isEmpty(aliascondition)) {
                errorImport3.add(i + 1);
                continue;
            }
            int newEntryRow = this.getModel().createNewEntryRow("filterconfigentry");
            String filteralias = rowData.get(columnMap.get("口语化别名"));
            this.getModel().setValue("filtertype", filtertype, newEntryRow);
            this.getModel().setValue("filtername", filtername, newEntryRow);
            this.getModel().setValue("filteralias", filteralias, newEntryRow);
            this.getModel().setValue("aliascondition", aliascondition, newEntryRow);
            String status = "是".equals(rowData.get(columnMap.get("启用状态"))) ? "1" : "0";
            this.getModel().setValue("filterstatus", status, newEntryRow);
            success++;
        }
        if (errorImport1.size() > 0 || errorImport2.size() > 0 || errorImport3.size() > 0) {
            String error = "部分导入成功，以下excel序号的配置导入有异常:\r\n";
            error = errorImport1.size() > 0 ? error + String.format("过滤类型为空或者不正确，序号【%s】\r\n", errorImport1.stream().map(Object::toString).collect(Collectors.joining(","))) : error;
            error = errorImport2.size() > 0 ? error + String.format("过滤词为空，序号【%s】\r\n", errorImport2.stream().map(Object::toString).collect(Collectors.joining(","))) : error;
            error = errorImport3.size() > 0 ? error + String.format("过滤条件为空，序号【%s】\r\n", errorImport3.stream().map(Object::toString).collect(Collectors.joining(","))) : error;
            this.setEndMessage(error);
        } else {
            String endMessage = success == excelData.size() - 1 ? String.format("成功导入%s条数据。", success) : String.format("成功导入%s条数据，部分excel数据未满足条件自动跳过。", success);
            if (success == excelData.size() - 1) {
                this.setEndMessageSuccess(endMessage);
            } else {
                this.setEndMessage(endMessage);
            }
        }
    }

    /**
     * Appends package rows from Excel. Only rows whose type is "业务查询" are accepted, and they are
     * stored as "measureGroup". Each needs a query name and a drag config. The drag config holds
     * metric names, which are turned into metric ids of the cached data model. Rows are reported
     * by Excel number (i + 1), and the summary is built as in the other imports.
     */
    private void handlePackageConfigImport(String url) {
        getModel().getEntryEntity("packageconfigentry");
        Map<String, Integer> columnMap = new HashMap<>(16);
        List<List<String>> excelData;
        try {
            excelData = parseExcel(url);
            if (excelData.size() == 0) {
                this.setEndMessage("excel无数据，无法导入。");
                return;
            }
            List<String> column = excelData.get(0);
            for (int row = 0; row < column.size(); row++) {
                columnMap.put(column.get(row), row);
            }
            boolean containsKey = columnMap.containsKey("查数类型") && columnMap.containsKey("查询词")&& columnMap.containsKey("口语化别名") && columnMap.containsKey("业务查询1拖N配置") && columnMap.containsKey("启用状态");
            if (!containsKey) {
                this.setEndMessage("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
                return;
            }
        } catch (Exception e) {
            this.setEndMessage("导入失败！");
            log.error("AgentBizDataPlugin.afterUpload handlePackageConfigImport error", e);
            return;
        }
        String dataModelId = this.getView().getPageCache().get("agentBiz_dataModelId");
        DataModelService modelService = DataModelService.defaultInstance;
        // The data model id comes from the page cache filled in afterBindData. The metric lookup
        // is keyed by indexName, so if two metrics share a name the later one wins.
        Map<Long, Map<String, Object>> metricDataMap = modelService.queryAllMetric(Long.parseLong(dataModelId));
        Map<String, Long> metricNameToIdMap = new HashMap<>(16);
        for (Map.Entry<Long, Map<String, Object>> entry : metricDataMap.entrySet()) {
            Long entryId = (Long) entry.getValue().get("entryId");
            String indexName = (String) entry.getValue().get("indexName");
            metricNameToIdMap.put(indexName, entryId);
        }
        List<Integer> errorImport1 = new ArrayList<>(16);
        List<Integer> errorImport2 = new ArrayList<>(16);
        List<Integer> errorImport3 = new ArrayList<>(16);
        int success = 0;
        for (int i = 1; i < excelData.size(); i++) {
            List<String> rowData = excelData.get(i);
            String packagetype = rowData.get(columnMap.get("查数类型"));
            String packagename = rowData.get(columnMap.get("查询词"));
            String packagegroup = rowData.get(columnMap.get("业务查询1拖N配置"));
            boolean isMatch = !StringUtils.isEmpty(packagetype) && "业务查询".equals(packagetype);
            if (!isMatch) {
                errorImport1.add(i + 1);
                continue;
            } else if (StringUtils.isEmpty(packagename)) {
                errorImport2.add(i + 1);
                continue;
            } else if (StringUtils.isEmpty(packagegroup)) {
                errorImport3.add(i + 1);
                continue;
            } else {
                packagetype = "measureGroup";
            }

            int newEntryRow = this.getModel().createNewEntryRow("packageconfigentry");
            String packagealias = rowData.get(columnMap.get("口语化别名"));
            this.getModel().setValue("packagetype", packagetype, newEntryRow);
            this.getModel().setValue("packagename", packagename, newEntryRow);
            this.getModel().setValue("packagealias", packagealias, newEntryRow);
            // Spaces become commas before splitting, so "Sales Cost" and "Sales,Cost" both give
            // ids such as "102,103". Names not found among the metrics are dropped without notice,
            // which can leave an empty packagegroup.
            packagegroup = packagegroup.replace(" ", ",");
            String[] indexFieldsArray = packagegroup.split(",");
            List<String> displayIndexImport = new ArrayList<>(16);
            for (String field : indexFieldsArray) {
                if (metricNameToIdMap.containsKey(field)) {
                    displayIndexImport.add(metricNameToIdMap.get(field).toString());
                }
            }
            String dragConfigDisplayImport = String.join(",", displayIndexImport);
            this.getModel().setValue("packagegroup", dragConfigDisplayImport, newEntryRow);
            String status = "是".equals(rowData.get(columnMap.get("启用状态"))) ? "1" : "0";
            this.getModel().setValue("packagestatus", status, newEntryRow);
            success++;
        }
        if (errorImport1.size() > 0 || errorImport2.size() > 0 || errorImport3.size() > 0) {
            String error = "部分导入成功，以下excel序号的配置导入有异常:\r\n";
            error = errorImport1.size() > 0 ? error + String.format("查数类型为空或者不正确，序号【%s】\r\n", errorImport1.stream().map(Object::toString).collect(Collectors.joining(","))) : error;
            error = errorImport2.size() > 0 ? error + String.format("查询词为空，序号【%s】\r\n", errorImport2.stream().map(Object::toString).collect(Collectors.joining(","))) : error;
            error = errorImport3.size() > 0 ? error + String.format("业务查询1拖N配置为空，序号【%s】\r\n", errorImport3.stream().map(Object::toString).collect(Collectors.joining(","))) : error;
            this.setEndMessage(error);
        } else {
            String endMessage = success == excelData.size() - 1 ? String.format("成功导入%s条数据。", success) : String.format("成功导入%s条数据，部分excel数据未满足条件自动跳过。", success);
            if (success == excelData.size() - 1) {
                this.setEndMessageSuccess(endMessage);
            } else {
                this.setEndMessage(endMessage);
            }
        }
    }

    /**
     * Updates existing name-config rows and never adds new ones, so the grid must already have
     * rows. Each grid row's type is turned into its label ("查维度" or "查指标"), and the row is matched
     * with every Excel row that has that label and the same query word. Each match sets the alias,
     * then the drag-config ids and names from the dimension or metric lookup. The success count
     * goes up once per match, and that count is compared with the grid size.
     */
    private void handleNameConfigImport(String url) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("nameconfigentry");
        if (entryEntity == null || entryEntity.size() == 0) {
            this.setEndMessage("指标/维度查数配置无数据，无法导入。");
            return;
        }
        Map<String, Integer> columnMap = new HashMap<>(16);
        List<List<String>> excelData;
        try {
            excelData = parseExcel(url);
            if (excelData.size() == 0) {
                this.setEndMessage("excel无数据，无法导入。");
                return;
            }
            List<String> column = excelData.get(0);
            for (int row = 0; row < column.size(); row++) {
                columnMap.put(column.get(row), row);
            }
            boolean containsKey = columnMap.containsKey("查数类型") && columnMap.containsKey("查询词")&& columnMap.containsKey("口语化别名") && columnMap.containsKey("1拖N配置");
            if (!containsKey) {
                this.setEndMessage("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
                return;
            }
        } catch (Exception e) {
            this.setEndMessage("导入失败！");
            log.error("AgentBizDataPlugin.afterUpload handleNameConfigImport error", e);
            return;
        }
        String dataModelId = this.getView().getPageCache().get("agentBiz_dataModelId");
        DataModelService modelService = DataModelService.defaultInstance;
        Map<Long, Map<String, Object>> metricDataMap = modelService.queryAllMetric(Long.parseLong(dataModelId));
        Map<String, Long> metricNameToIdMap = new HashMap<>(16);
        for (Map.Entry<Long, Map<String, Object>> entry : metricDataMap.entrySet()) {
            Long entryId = (Long) entry.getValue().get("entryId");
            String indexName = (String) entry.getValue().get("indexName");
            metricNameToIdMap.put(indexName, entryId);
        }
        // Dimensions get a name-to-id lookup separate from the metric one, because a dimension
        // row's drag config refers to dimensions and a metric row's to metrics.
        Map<Long, Map<String, Object>> dimensionDataMap = modelService.queryAllDimension(Long.parseLong(dataModelId));
        Map<String, Long> dimensionNameToIdMap = new HashMap<>(16);
        for (Map.Entry<Long, Map<String, Object>> entry : dimensionDataMap.entrySet()) {
            Long entryId = (Long) entry.getValue().get("entryId");
            String indexName = (String) entry.getValue().get("indexName");
            dimensionNameToIdMap.put(indexName, entryId);
        }
        int success = 0;
        for (int row = 0; row < entryEntity.size(); row++) {
            DynamicObject dy = entryEntity.get(row);
            String indexTypeOld = dy.getString("indextype");
            if ("dimension".equals(indexTypeOld)) {
                indexTypeOld = "查维度";
            } else if ("measure".equals(indexTypeOld)) {
                indexTypeOld = "查指标";
            }
            String indexFieldOld = dy.getString("indexfield");
            for (int i = 1; i < excelData.size(); i++) {
                List<String> rowData = excelData.get(i);
                String indexType = rowData.get(columnMap.get("查数类型"));
                String indexField = rowData.get(columnMap.get("查询词"));
                boolean isMatch = indexTypeOld.equals(indexType) && indexFieldOld.equals(indexField);
                if (!isMatch) {
                    continue;
                }
                this.getModel().setValue("indexalias", rowData.get(columnMap.get("口语化别名")), row);
                String dragconfigdisplayStr = rowData.get(columnMap.get("1拖N配置"));
                // Spaces become commas before splitting, so "A B" and "A,B" give the same list.
                // Only names found in the chosen lookup are kept, and ids and display names are
                // kept in step.
                dragconfigdisplayStr = dragconfigdisplayStr.replace(" ", ",");
                String[] indexFieldsArray = dragconfigdisplayStr.split(",");
                List<String> dragConfigList = new ArrayList<>(16);
                List<String> dragConfigDisplayList = new ArrayList<>(16);
                Map<String, Long> nameToIdMap = "查维度".equals(indexTypeOld) ? dimensionNameToIdMap : metricNameToIdMap;
                for (String field : indexFieldsArray) {
                    if (nameToIdMap.containsKey(field)) {
                        dragConfigList.add(nameToIdMap.get(field).toString());
                        dragConfigDisplayList.add(field);
                    }
                }
                String dragConfigImport = String.join(",", dragConfigList);
                String dragConfigDisplayImport = String.join(",", dragConfigDisplayList);
                success++;
                this.getModel().setValue("dragconfig", dragConfigImport, row);
                this.getModel().setValue("dragconfigdisplay", dragConfigDisplayImport, row);
            }
        }
        // The success notice is shown only when the number of matches equals the number of grid
        // rows; any other count shows a tip noting that unmatched rows were skipped.
        String endMessage = success == entryEntity.size() ? String.format("成功导入%s条数据。", success) : String.format("成功导入%s条数据，部分excel数据无法匹配自动跳过。", success);
        if (success == entryEntity.size()) {
            this.setEndMessageSuccess(endMessage);
        } else {
            this.setEndMessage(endMessage);
        }
    }

    /**
     * Ends an import with a tip notification. It hides the loading mask and sets the import flag
     * back to "true", so propertyChanged checks resume.
     */
    private void setEndMessage(String endMessage) {
        this.getView().hideLoading();
        this.getView().showTipNotification(endMessage);
        this.getPageCache().put("entryEntity_isImportEnd", "true");
    }

    /**
     * Same as setEndMessage but shows a success notification; the two differ only in the kind of
     * notice.
     */
    private void setEndMessageSuccess(String endMessage) {
        this.getView().hideLoading();
        this.getView().showSuccessNotification(endMessage);
        this.getPageCache().put("entryEntity_isImportEnd", "true");
    }

    /**
     * Reads the uploaded workbook from the attachment file service as .xlsx and returns the first
     * sheet as rows of strings. The column count comes from the header row, and every row is
     * padded with "" or cut to that width. POI's row iterator yields only rows that exist in the
     * file, so fully empty rows are left out. Any error, including a missing header row, is logged
     * and the rows read so far are returned, often an empty list that callers report as having no
     * data.
     */
    public static List<List<String>> parseExcel(String url) {
        // 获取文件服务实例
        FileService fileService = FileServiceFactory.getAttachmentFileService();

        List<List<String>> data = new ArrayList<>(16);
        InputStream inputStream = fileService.getInputStream(url);
        try (Workbook workbook = new XSSFWorkbook(inputStream)) {
            Sheet sheet = workbook.getSheetAt(0); // 获取第一个Sheet
            Row column = sheet.getRow(0);
            // getLastCellNum is one past the last cell index, so it equals the number of header
            // columns counted from column 0.
            int size = column.getLastCellNum();
            for (Row row : sheet) {
                List<String> rowData = new ArrayList<>(16);
                for (int i = 0; i < size; i++) {
                    Cell cell = row.getCell(i);
                    if (cell == null) {
                        rowData.add("");
                    } else {
                        rowData.add(getCellValueAsString(cell));
                    }
                }
                data.add(rowData);
            }
        } catch (Exception e) {
            log.error(e.getMessage());
        }
        return data;
    }

    /**
     * Turns a cell into text by type. Numbers give Java's double form, so 5 becomes "5.0".
     * Date-formatted numbers give Date.toString output. Booleans give "true" or "false". Formulas
     * give the formula text, such as "A1+B1", not the value. Blank and error cells give "".
     */
    private static String getCellValueAsString(Cell cell) {
        if (cell == null) {
            return "";
        }
        switch (cell.getCellType()) {
            case STRING:
                return cell.getStringCellValue();
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return cell.getDateCellValue().toString();
                } else {
                    return String.valueOf(cell.getNumericCellValue());
                }
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case FORMULA:
                return cell.getCellFormula();
            default:
                return "";
        }
    }

}
