/*
 * Backs the metric semantic-configuration form of one data model, whose id arrives in the "data"
 * custom parameter and keys every load. Each metric row holds names, evaluation and target rules
 * and a display format, plus a sub-entry that maps it to data source fields with priorities. Rows
 * come from data source fields, a calculated-metric popup or an Excel import, and each popup
 * reports back through closedCallBack by action id. The update operation reconciles rows with the
 * data sources listed in the model's date configuration. Saving validates rows and caches add,
 * delete and rename lists, which afterDoOperation sends as change notifications when a config
 * switch is on.
 */
package kd.ai.chatbi.plugin.datamodel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.chatbi.common.AgentModelSyncResult;
import kd.ai.chatbi.common.AggregationMethod;
import kd.ai.chatbi.common.DataModelBatchEditDTO;
import kd.ai.chatbi.common.DataModelBatchEditUtil;
import kd.ai.chatbi.common.EvaluationMethod;
import kd.ai.chatbi.common.FormulaValidator;
import kd.ai.chatbi.common.ReachRule;
import kd.ai.chatbi.common.SourceChangeContentDTO;
import kd.ai.chatbi.common.SourceChangeItemDTO;
import kd.ai.chatbi.common.SourceChangeType;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.entity.MetricDataModelDTO;
import kd.ai.chatbi.common.enums.DataSourceNDimensionConfigEnum;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.AgentService;
import kd.ai.chatbi.service.agent.dao.AgentMapper;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FloatingDirection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.DuplicateSubmitHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 数据模型语义管理插件
 */
public class CbiDataModelSemConfigPlugin extends AbstractFormPlugin implements UploadListener, HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(CbiDataModelSemConfigPlugin.class);

    private static final String ADD_METRIC = "addmetric";
    private static final String DELETE_METRIC = "deletemetric";
    private static final String METRIC = "METRIC";
    private static final String FIELD_META = "fieldmeta";
    private static final String INDEX_TYPE = "indextype";
    /**
     * Keys of the per-field maps built by getDimensions and getDataSourceDataLimitSourceIds; the
     * same keys are read back by updateMetricEntry and createJoinMessage, so renaming one here
     * changes both the producer and the consumers.
     */
    protected static final String ACCESS_VALUE_KEY = "displayname";
    protected static final String ACCESS_VALUE_VAL = "fieldcode";
    protected static final String FCODE = "code";
    protected static final String ACCESS_VALUE_FIELD_NAME = "fieldname";
    protected static final String ACCESS_VALUE_FIELD_TYPE = "fieldtype";
    protected static final String ACCESS_VALUE_ID = "id";
    protected static final String ACCESS_VALUE_TABLE_NAME = "name";
    private static final String DATAMODEL_METRICMAP = "cbi_datamodel_metricmap";
    /**
     * Bill whose "dateentity" rows each reference a data source; loading it by model id is how
     * this plugin learns which data sources belong to the model.
     */
    private static final String AGGREGATION_DATE_CONF = "cbi_aggregation_date_conf";
    private static final String CBI_DATAMODEL_ADDMETRIC = "cbi_datamodel_addmetric";
    protected static final String ACCESS_VALUE_LIST = "accessValueList";

    /**
     * Shared Jackson mapper, used only to turn the add-metric popup's untyped return data into a
     * list of maps.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final String ENTRYENTITY1 = "entryentity1";
    private static final String DISPLAYFORMAT = "displayformat";
    private static final String INDICATOR_TYPE = "indicator_type";
    private static final String ISUSESECONDCOMPUTER = "isusesecondcomputer";
    private static final String INDICATOR_NAME = "indicator_name";
    private static final String EVALUATION_METHOD = "evaluation_method";
    private static final String REACH_RULE = "reach_rule";
    private static final String REACH_NAME = "reach_name";
    private static final String AGGREGATIONMETHOD = "aggregationmethod";
    private static final String CBI_DATAMODEL_BULKEDIT = "cbi_datamodel_bulkedit";
    private static final String DISPLAY_FORMAT = "displayformat";

    private static final String DISPLAY_FORMAT_STR = "displayformatstr";

    private static final String SYNCHRONIZATION_UPDATE = "cbi_data_model_synchronization_update";

    /**
     * Page-cache keys filled during the save branch of beforeDoOperation and read by updateAgent
     * after the save, carrying the diff between saved and edited metrics across the two events.
     */
    private static final String DELETE_COMPUTER_METRIC_CACHE = "delete_computer_metric_cache";
    private static final String ADD_COMPUTER_METRIC_CACHE = "add_computer_metric_cache";
    private static final String UPDATE_COMPUTER_METRIC_CACHE = "update_computer_metric_cache";
    /**
     * Field on the dimension attribution bill holding metric codes as one comma-separated string;
     * deleteAttrMetricByCode removes deleted codes from it.
     */
    private static final String EXCLUDE_METRIC = "largeeffindicators_tag";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BillShowParameter showParameter = (BillShowParameter) e.getFormShowParameter();

        /* 获取页面传递进来的数据模型id的数据 */
        Map<String, Object> data = (Map<String, Object>) showParameter.getCustomParam("data");
        // The cast unboxes the map value, so the caller must put a Long under "id"; an Integer or
        // string would throw ClassCastException.
        long dataModelId = (long) data.get("id");

        QFilter dataModelFilter = new QFilter("datamodelid", "=", dataModelId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cbi_datamodel_semcnf", new QFilter[]{dataModelFilter});
        if (dynamicObject != null) {
            showParameter.setPkId(dynamicObject.getPkValue());
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 获取触发事件的操作标识
        String opKey = FormUtils.getOpKey(args);
        BillShowParameter showParameter = (BillShowParameter) getView().getFormShowParameter();
        Map<String, Object> data = (Map<String, Object>) showParameter.getCustomParam("data");
        long dataModelId = (long) data.get("id");
        // Validations run in a fixed order and the first failure cancels the save; each check
        // shows its own message on the parent view, so only one message appears per attempt.
        if ("save".equals(opKey)) {

            // Besides checking names, this call rewrites duplicate indicator keys on the rows, so
            // the key rewrite happens even when a later check cancels the save.
            if (!this.checkMetricDuplicate()) {
                args.setCancel(true);
                return;
            }

            if (!this.checkStatisticalCaliberLegality()) {
                args.setCancel(true);
                return;
            }

            if (!this.isDisplayNull()) {
                args.setCancel(true);
                return;
            }

            if (!this.isNumberReachNull()) {
                args.setCancel(true);
                return;
            }

            if (!this.isCompareReachNull()) {
                args.setCancel(true);
                return;
            }

            //判断是否有修改过来源表的名字，查找绑定的智能体，发送字段变更的通知。
            DynamicObjectCollection entryentity1 = this.getModel().getEntryEntity(ENTRYENTITY1);
            Map<Long, MetricDataModelDTO> newMetricList = new HashMap<>(16);
            List<MetricDataModelDTO> addMetricList = new ArrayList<>(16);
            // Rows with primary key 0 are unsaved and go to the add list with code, name and
            // measure type only; saved rows are keyed by entry id so they can be matched against
            // the stored metrics below.
            for (DynamicObject dynamicObject : entryentity1) {
                Long entryId = (Long) dynamicObject.getPkValue();
                if (entryId.equals(0L)) {
                    MetricDataModelDTO metricDataModelDTO = new MetricDataModelDTO();
                    String metricName = dynamicObject.getString(INDICATOR_NAME);
                    String measureType = dynamicObject.getString("measuretype");
                    String code = dynamicObject.getString("indicatorkey");
                    metricDataModelDTO.setMetricCode(code);
                    metricDataModelDTO.setDisplayName(metricName);
                    metricDataModelDTO.setMeasureType(measureType);
                    addMetricList.add(metricDataModelDTO);
                }
                if (!entryId.equals(0L)) {
                    MetricDataModelDTO metricDataModelDTO = new MetricDataModelDTO();
                    String metricName = dynamicObject.getString(INDICATOR_NAME);
                    String measureType = dynamicObject.getString("measuretype");
                    String code = dynamicObject.getString("indicatorkey");
                    String fieldType = dynamicObject.getString("index_type");
                    metricDataModelDTO.setEntryId(entryId);
                    metricDataModelDTO.setDisplayName(metricName);
                    metricDataModelDTO.setMeasureType(measureType);
                    metricDataModelDTO.setMetricCode(code);
                    metricDataModelDTO.setFieldType(fieldType);
                    newMetricList.put(entryId, metricDataModelDTO);

                }

            }

            // Compares stored metrics with the edited rows by entry id: stored but missing from
            // the form means deleted, present with a different display name means renamed. For
            // example stored {101:"Revenue", 102:"Cost"} against form rows 101 "Sales" and a new
            // row gives delete [Cost], update [Revenue] and add [new row]. The update list keeps
            // the stored DTO, so it carries the old name; the new name is fetched after the save.
            Map<Long, MetricDataModelDTO> savedMetricDataModel = AgentMapper.getMetricDataModelByDataModelId(dataModelId);
            List<MetricDataModelDTO> updateMetricList = new ArrayList<>(16);
            List<MetricDataModelDTO> deleteMetricList = new ArrayList<>(16);
            for (Map.Entry<Long, MetricDataModelDTO> savedEntry : savedMetricDataModel.entrySet()) {
                Long savedEntryId = savedEntry.getKey();
                MetricDataModelDTO savedMetric = savedEntry.getValue();

                // 检查新列表中是否存在该entryId
                MetricDataModelDTO newMetric = newMetricList.get(savedEntryId);

                // 如果新列表中不存在, 添加到删除列表
                if (newMetric == null) {
                    deleteMetricList.add(savedMetric);
                } else {
                    // 如果存在但名称不同, 添加到更新列表
                    if (!savedMetric.getDisplayName().equals(newMetric.getDisplayName())) {
                        updateMetricList.add(savedMetric);
                    }
                }
            }
            // The three lists are serialized with fastjson into the page cache so updateAgent can
            // read them after the save finishes; they are written whether or not synchronization
            // is switched on.
            this.getView().getPageCache().put(DELETE_COMPUTER_METRIC_CACHE, JSON.toJSONString(deleteMetricList));
            this.getView().getPageCache().put(ADD_COMPUTER_METRIC_CACHE, JSON.toJSONString(addMetricList));
            this.getView().getPageCache().put(UPDATE_COMPUTER_METRIC_CACHE, JSON.toJSONString(updateMetricList));
            this.getModel().updateCache();
        }


        // Reconciles metric rows with the model's current data sources: with no date configuration
        // or no data sources every row is cleared, otherwise mappings for removed sources are
        // deleted before rows and mappings for added sources are created.
        if ("update".equals(opKey)) {
            try {
                QFilter dataModelFilter = new QFilter("datamodelid", "=", dataModelId);
                DynamicObject aggdynamicObject = BusinessDataServiceHelper.loadSingle(AGGREGATION_DATE_CONF, new QFilter[]{dataModelFilter});

                // 检查基础数据
                if (aggdynamicObject == null || !hasValidDateEntity(aggdynamicObject)) {
                    // The return leaves beforeDoOperation entirely, which is harmless here because
                    // no later branch matches the "update" key.
                    clearAllMetrics();
                    return;
                }

                // 获取新数据源ID
                Set<Long> newDataSourceIds = extractNewDataSourceIds(aggdynamicObject);
                if (newDataSourceIds.isEmpty()) {
                    clearAllMetrics();
                    return;
                }

                // 处理数据源变更
                Set<Long> oldDataSourceIds = extractOldDataSourceIds();
                processRemovedDataSources(oldDataSourceIds, newDataSourceIds);
                processAddedDataSources(oldDataSourceIds, newDataSourceIds, aggdynamicObject);


            } catch (Exception e) {
                logger.error("指标语义管理更新操作异常", e);
                this.getView().showTipNotification("更新操作失败，请检查配置" + e);
            }
        }


        if (ADD_METRIC.equals(opKey)) {
            this.addMetric();
        }

        // Opens the source-mapping drawer for the grid's current row, passing its sub-entry rows
        // as plain maps; no close callback is registered, so nothing from this drawer returns
        // through closedCallBack.
        if ("operationcolumnap".equals(opKey)) {
            int entryentity1 = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY1);
            DynamicObject entryid = this.getModel().getEntryRowEntity(ENTRYENTITY1, entryentity1);
            DynamicObjectCollection subentry = (DynamicObjectCollection) entryid.get("subentryentity");
            List<Map<String, Object>> maps = new ArrayList<>(8);
            for (DynamicObject subentryentity : subentry) {
                Map<String, Object> map = new HashMap<>(4);
                map.put("metricfieldcode", subentryentity.getString("metricfieldcode"));
                map.put("datasourceid", subentryentity.getString("datasourceid"));
                map.put("priority", subentryentity.getInt("priority"));
                maps.add(map);
            }

            FormShowParameter showParameter1 = new FormShowParameter();
            showParameter1.setStatus(this.getView().getFormShowParameter().getStatus());

            showParameter1.setFormId("cbi_join_dimension_data");
            showParameter1.getOpenStyle().setPlaceholder(false);
            showParameter1.getOpenStyle().setShowType(ShowType.PageDrawer);
            showParameter1.getOpenStyle().setFloatingDirection(FloatingDirection.BottomRight);
            // 设置样式
            StyleCss styleCss = new StyleCss();
            styleCss.setWidth("960");
            styleCss.setHeight("580");
            showParameter1.getOpenStyle().setInlineStyleCss(styleCss);
            showParameter1.setCaption("来源映射");
            showParameter1.setCustomParam("dataModelId", dataModelId);
            showParameter1.setCustomParam("metricMapList", maps);
            this.getView().showForm(showParameter1);
        }

        if ("bulkedit".equals(opKey)) {
            this.bulkEdit();
        }

        if ("addcalculatemetric".equals(opKey)) {
            this.addCalculateMetric();
        }

        // Deletion is refused as soon as any selected row has measure type "original" (compared
        // case-insensitively); rows with another or empty measure type can be deleted.
        if ("deleteentry".equalsIgnoreCase(opKey)) {
            EntryGrid fieldEntry = this.getControl(ENTRYENTITY1);
            int[] invalidSelectRows = fieldEntry.getSelectRows();
            for (int row : invalidSelectRows) {
                String measureType = (String) this.getModel().getValue("measuretype", row);
                if ("original".equalsIgnoreCase(measureType)) {
                    this.getView().showErrorNotification("删除失败，原子指标无法删除。");
                    args.setCancel(true);
                    return;
                }
            }
        }


    }

    /**
     * Maps each operand token found in a calculated row's expression to that row's indicator name.
     * Example: row "Margin" with expression "a/(b+c)" yields {a:Margin, b:Margin, c:Margin}; when
     * two calculated rows share a token, the later row's name overwrites the earlier one.
     */
    private Map<String,String> getCalculateMeasuresMap() {
        Map<String, String> measures = new HashMap<>(2);
        DynamicObjectCollection collection = this.getModel().getEntryEntity(ENTRYENTITY1);
        if (collection == null || collection.isEmpty()) {
            return measures;
        }

        for (DynamicObject dynamicObject : collection) {
            String measuretype = dynamicObject.getString("measuretype");
            String indicatorName = dynamicObject.getString(INDICATOR_NAME);
            if (!"calculate".equals(measuretype)) {
                continue;
            }

            List<String> calculateexpression = this.getMeasureFromExpression(dynamicObject.getString("calculateexpression"));
            if (calculateexpression.isEmpty()) {
                continue;
            }

            calculateexpression.forEach(measure -> {
                measures.put(measure, indicatorName);
            });

        }

        return measures;
    }

    /**
     * Tokenizes an expression by turning + - * / and parentheses into spaces and splitting on
     * whitespace. Example: "(a+b)*2" becomes " a b  2" and then ["a","b","2"], so numeric literals
     * are kept as tokens; the leading empty piece is filtered out, and a null expression gives an
     * empty list.
     */
    private List<String> getMeasureFromExpression(String expression) {
        List<String> measures = new ArrayList<>(2);
        if (expression != null) {
            String replaced = expression.replaceAll("[-+*/()]", " ");
            String[] parts = replaced.split("\\s+");
            if (parts.length > 0) {
                measures = Arrays.stream(parts)
                        .filter(s -> (!s.isEmpty()))
                        .collect(Collectors.toList());
            }
        }
        return measures;
    }


    /**
     * Opens the semantic-info modal to define a new calculated metric, seeding it with default
     * indicator values, the original metrics as formula operands and the list of existing rows.
     */
    private void addCalculateMetric() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("cbi_dm_semantic_info");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, "cbi_dm_semantic_info_callback"));
        parameter.setCustomParam(INDICATOR_NAME, "未命名计算指标");
        parameter.setCustomParam("measureType", "calculate");

        BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> data = (Map<String, Object>) showParameter.getCustomParam("data");
        long dataModelId = (long) data.get("id");
        parameter.setCustomParam("datamodelid", dataModelId);

        JSONObject calculateCustomControl = new JSONObject();
        // Only rows of measure type "original" are offered as operands, each identified by its
        // indicator key.
        calculateCustomControl.put("data", getCalculateMeasures());
        calculateCustomControl.put("formula", "");
        calculateCustomControl.put("formulaText", "");
        parameter.setCustomParam("calculateMeasure", calculateCustomControl);

        JSONObject defaultIndicatorInfo = new JSONObject();
        defaultIndicatorInfo.put(INDICATOR_NAME, "未命名计算指标");
        defaultIndicatorInfo.put(EVALUATION_METHOD, "1");
        defaultIndicatorInfo.put(REACH_RULE, "0");
        defaultIndicatorInfo.put(DISPLAY_FORMAT, "123456789.00");
        defaultIndicatorInfo.put(DISPLAY_FORMAT_STR, "{0}0.00");
        defaultIndicatorInfo.put("measureType", "calculate");
        defaultIndicatorInfo.put(INDEX_TYPE, "NUM");
        defaultIndicatorInfo.put(AGGREGATIONMETHOD, "sum");
        parameter.setCustomParam("indicatorInfo", defaultIndicatorInfo);
        // 是否允许修改（指标）数据类型
        parameter.setCustomParam("indextype_allowEdit", false);

        parameter.setStatus(this.getView().getFormShowParameter().getStatus());

        // This action id is what closedCallBack matches to append the returned metric as a new
        // row.
        parameter.setCloseCallBack(new CloseCallBack(this, "addCalculateMetric"));

        // 所有指标集合
        List<Map<String, Object>> metricMapList = new ArrayList<>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY1);
        for (DynamicObject dynamicObject1 : entryEntity) {
            // Rows whose primary key is null are left out; each listed row's "fieldcode" is its
            // primary key as a string, which keeps the identifiers distinct.
            if (null == dynamicObject1.getPkValue()) {
                // 无主键的指标行跳过
                continue;
            }
            Map<String, Object> map = new HashMap<>(4);
            // 唯一标识，不能重复
            map.put("fieldcode", String.valueOf(dynamicObject1.getPkValue()));
            // 指标Key
            map.put("indicatorkey", dynamicObject1.getString("indicatorkey"));
            // 指标名称 - 度量使用
            map.put(ACCESS_VALUE_KEY, dynamicObject1.get(INDICATOR_NAME));
            metricMapList.add(map);
        }
        parameter.setCustomParam("metricMapList", metricMapList);


        this.getView().showForm(parameter);

    }

    /**
     * 操作提交后的后处理事件
     *
     * @param after 操作事件对象
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs after) {
        super.afterDoOperation(after);
        String opKey = FormUtils.getOpKey(after);
        if ("save".equals(opKey)) {
            this.getModel().updateCache();
            DuplicateSubmitHelper.clean(this.getView());
            if (isSynchronizationUpdate()) {
                this.updateAgent();
            }
        }
    }

    /**
     * 注册监听
     *
     * @param evt 事件对象
     */
    @Override
    public void registerListener(EventObject evt) {
        // Registers click handling for the display-format and mapping-column controls, the upload
        // listener on the toolbar that hosts the import button, and hyperlink clicks on the metric
        // grid, which hyperLinkClick narrows to the indicator name column.
        super.registerListener(evt);
        // 添加控件点击事件监听器
        this.addClickListeners(DISPLAYFORMAT, "operationcolumnap");
        //导入事件
        Toolbar sementic_toolbar = this.getControl("advcontoolbarap2");
        sementic_toolbar.addUploadListener(this);
        EntryGrid grid = this.getControl(ENTRYENTITY1);
        grid.addHyperClickListener(this);
    }

    /**
     * 按钮点击事件
     *
     * @param evt 事件对象
     */
    @Override
    public void click(EventObject evt) {
        // Only the display-format control opens a popup here; the other registered key reaches
        // beforeDoOperation as an operation instead.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        // 原"显示格式"
        String displayFormat = (String) this.getModel().getValue(DISPLAYFORMAT);
        // 合成"显示格式"
        String displayFormatStr = (String) this.getModel().getValue(DISPLAY_FORMAT_STR);
        String indexType = (String) this.getModel().getValue("index_type");

        Map<String, Object> pageDataInfo = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("data");
        long dataModelId = (long) pageDataInfo.get("id");
        DynamicObject dataSource = (DynamicObject) this.getModel().getValue("indicator_join_ds");

        // 展示数据格式
        if (key.equals(DISPLAYFORMAT)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("gai_cbi_data_format");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption("显示格式");
            // The popup always receives field type "NUM"; the row's own data type is passed
            // separately under "index_type".
            showParameter.setCustomParam("fieldtype", "NUM");
            // 原"显示格式"
            showParameter.setCustomParam(DISPLAYFORMAT, displayFormat);
            showParameter.setCustomParam("index_type", indexType);
            // 合成"显示格式"
            showParameter.setCustomParam(DISPLAY_FORMAT_STR, displayFormatStr);
            showParameter.setCloseCallBack(new CloseCallBack(this, "displayformater_callback"));
            this.getView().showForm(showParameter);
        }

    }

    /**
     * 关闭表单回调事件处理
     *
     * @param closedCallBackEvent 关闭回调事件对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }

        final String actionId = closedCallBackEvent.getActionId();

        if ("displayformater_callback".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // 格式化展示
            this.getModel().setValue(DISPLAY_FORMAT_STR, returnData.get(DISPLAY_FORMAT));
            // 将选中的格式设置到显示格式字段
            this.getModel().setValue(DISPLAYFORMAT, returnData.get("data"));
        }

        if (CBI_DATAMODEL_ADDMETRIC.equals(actionId)) {
            // Appends one row per chosen field, then builds sub-entry mappings for exactly the new
            // row range returned by updateMetricEntry.
            List<Map<String, Object>> newMetric = OBJECT_MAPPER.convertValue(closedCallBackEvent.getReturnData(), new TypeReference<List<Map<String, Object>>>() {
            });
            int[] res = this.updateMetricEntry(newMetric);
            this.createJoinMessage(res);
        }

        if ("addCalculateMetric".equals(actionId)) {
            this.addCalculateMetricToEntryGrid(closedCallBackEvent.getReturnData());
        }

        if (CBI_DATAMODEL_BULKEDIT.equals(actionId)) {
            DataModelBatchEditDTO editDTO = (DataModelBatchEditDTO) closedCallBackEvent.getReturnData();
            this.bulkUpdate(editDTO);
        }

        if ("cbi_dm_semantic_info_callback".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // The row index was cached by hyperLinkClick when the popup opened, so every value
            // below is written to the row that was clicked.
            int selectRow = Integer.parseInt(this.getView().getPageCache().get("cbi_dm_semantic_info_selectRow"));

            Map<String, Object> indicatorMap = (Map<String, Object>) returnData.get("semanticInfo_indicatorMap");
            List<Map<String, Object>> subEntryMapList = (List<Map<String, Object>>) returnData.get("semanticInfo_subEntryMapList");

            // 指标评价方式
            this.getModel().setValue(EVALUATION_METHOD, indicatorMap.get(EVALUATION_METHOD), selectRow);
            // 目标达成方式
            this.getModel().setValue(REACH_RULE, indicatorMap.get(REACH_RULE), selectRow);
            // 目标值
            this.getModel().setValue(REACH_NAME, indicatorMap.get(REACH_NAME), selectRow);
            // 默认聚合方式
            this.getModel().setValue(AGGREGATIONMETHOD, indicatorMap.get(AGGREGATIONMETHOD), selectRow);
            // 指标数值类型
            this.getModel().setValue(INDICATOR_TYPE, indicatorMap.get(INDICATOR_TYPE), selectRow);

            // 数据类型
            this.getModel().setValue(INDEX_TYPE, indicatorMap.get(INDEX_TYPE), selectRow);
            // 显示格式
            this.getModel().setValue(DISPLAYFORMAT, indicatorMap.get(DISPLAYFORMAT), selectRow);
            // 合成"显示格式"
            this.getModel().setValue(DISPLAY_FORMAT_STR, indicatorMap.get(DISPLAY_FORMAT_STR), selectRow);
            // 指标口径定义
            this.getModel().setValue("definition", indicatorMap.get("definition"), selectRow);
            // 指标域值说明-高风险值
            this.getModel().setValue("highriskvalue", indicatorMap.get("highriskvalue"), selectRow);
            // 指标域值说明-中风险值
            this.getModel().setValue("midriskvalue", indicatorMap.get("midriskvalue"), selectRow);
            // 指标域值说明-低风险值
            this.getModel().setValue("lowriskvalue", indicatorMap.get("lowriskvalue"), selectRow);
            // 是否开启风险预警
            String isActivateriskwarn = Boolean.TRUE.equals(indicatorMap.get("activateriskwarn")) ? "1" : "0";
            this.getModel().setValue("activateriskwarn", isActivateriskwarn, selectRow);
            // 风险预警对比目标
            this.getModel().setValue("comparetarget", indicatorMap.get("comparetarget"), selectRow);
            // 风险预警计算方式
            this.getModel().setValue("warningmethod", indicatorMap.get("warningmethod"), selectRow);
            // 指标名称
            this.getModel().setValue(INDICATOR_NAME, indicatorMap.get(INDICATOR_NAME), selectRow);
            // 指标计算关系
            this.getModel().setValue("indicator_computer", indicatorMap.get("expressionshow"), selectRow);
            // 指标计算表达式
            this.getModel().setValue("calculateexpression", indicatorMap.get("expression"), selectRow);
            //来源映射优先级
            DynamicObjectCollection subEntitys = this.getModel().getEntryEntity("subentryentity");
            for (Map<String, Object> map : subEntryMapList) {
                String datasourceid = (String) map.get("datasourceid");
                String metricfieldcode = (String) map.get("metricfieldcode");
                // Old and returned mappings are matched on data source id and field code
                // concatenated; the old id is a Long and the returned id a string, and both
                // concatenate to the same text, e.g. 1001 and "amt" give "1001amt". Only the
                // priority of a matched row is changed; unmatched returned entries add nothing.
                String machKey = datasourceid + metricfieldcode; // 组合key
                for (DynamicObject subEntry : subEntitys) {
                    Long datasourceidOld = (Long) subEntry.get("datasourceid");
                    String metricfieldcodeOld = (String) (subEntry.get("metricfieldcode"));
                    String machKeyOld = datasourceidOld + metricfieldcodeOld;
                    if (machKey.equals(machKeyOld)) {
                        subEntry.set("priority", map.get("priority"));
                    }
                }
            }

        }

    }

    /**
     * Appends a calculated metric from the semantic-info popup's result; a duplicate name only
     * raises a tip, the row is still created and the save-time name check will reject it.
     */
    private void addCalculateMetricToEntryGrid(Object returnDataObj) {
        if (returnDataObj == null) {
            return;
        }

        Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
        Map<String, Object> indicatorMap = (Map<String, Object>) returnData.get("semanticInfo_indicatorMap");
        String indicatorName = (String) indicatorMap.get(INDICATOR_NAME);

        DynamicObjectCollection metricEntry = this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey());
        Set<String> duplicate = metricEntry.stream()
                .filter(dynamicObject -> (StringUtils.equals(dynamicObject.getString(DataSourceNDimensionConfigEnum.SEMAMTIC_INDICATOR_NAME.getKey()), indicatorName)))
                .map(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.SEMAMTIC_INDICATOR_NAME.getKey()))
                .collect(Collectors.toSet());
        if (!duplicate.isEmpty()) {
            this.getView().showTipNotification("以下指标名称重复，请修改：" + String.join("、", duplicate));
        }

        // 创建新行
        int newEntryRow = this.getModel().createNewEntryRow(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey());

        //评价方式
        this.getModel().setValue(EVALUATION_METHOD, indicatorMap.get(EVALUATION_METHOD), newEntryRow);
        //达成规则
        this.getModel().setValue(REACH_RULE, indicatorMap.get(REACH_RULE), newEntryRow);
        //规则值
        this.getModel().setValue(REACH_NAME, indicatorMap.get(REACH_NAME), newEntryRow);
        //聚合方式
        this.getModel().setValue(AGGREGATIONMETHOD, indicatorMap.get(AGGREGATIONMETHOD), newEntryRow);
        //指标数值类型
        this.getModel().setValue(INDICATOR_TYPE, indicatorMap.get(INDICATOR_TYPE), newEntryRow);
        // 数据类型
        this.getModel().setValue(INDEX_TYPE, indicatorMap.get(INDEX_TYPE), newEntryRow);
        // 显示格式
        this.getModel().setValue(DISPLAYFORMAT, indicatorMap.get(DISPLAYFORMAT), newEntryRow);
        // 合成"显示格式"
        this.getModel().setValue(DISPLAY_FORMAT_STR, indicatorMap.get(DISPLAY_FORMAT_STR), newEntryRow);
        // 指标口径定义
        this.getModel().setValue("definition", indicatorMap.get("definition"), newEntryRow);
        // 指标域值说明-高风险值
        this.getModel().setValue("highriskvalue", indicatorMap.get("highriskvalue"), newEntryRow);
        // 指标域值说明-中风险值
        this.getModel().setValue("midriskvalue", indicatorMap.get("midriskvalue"), newEntryRow);
        // 指标域值说明-低风险值
        this.getModel().setValue("lowriskvalue", indicatorMap.get("lowriskvalue"), newEntryRow);
        // 是否开启风险预警
        String isActivateriskwarn = Boolean.TRUE.equals(indicatorMap.get("activateriskwarn")) ? "1" : "0";
        this.getModel().setValue("activateriskwarn", isActivateriskwarn, newEntryRow);
        // 风险预警对比目标
        this.getModel().setValue("comparetarget", indicatorMap.get("comparetarget"), newEntryRow);
        // 风险预警计算方式
        this.getModel().setValue("warningmethod", indicatorMap.get("warningmethod"), newEntryRow);
        // 指标名称
        this.getModel().setValue(INDICATOR_NAME, indicatorMap.get(INDICATOR_NAME), newEntryRow);

        // The key is derived from the new row's index, e.g. row 7 gets "fcbicalculate7"; if that
        // collides with an existing key, the save-time renumbering adds a suffix.
        this.getModel().setValue("indicatorkey", "fcbicalculate" + newEntryRow, newEntryRow);

        // 指标计算关系
        this.getModel().setValue("indicator_computer", indicatorMap.get("expressionshow"), newEntryRow);
        // 指标计算表达式
        this.getModel().setValue("calculateexpression", indicatorMap.get("expression"), newEntryRow);
        // 度量类型
        this.getModel().setValue("measuretype", "calculate", newEntryRow);

    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        UploadListener.super.beforeUpload(evt);
        this.getView().showLoading(new LocaleString("正在导入数据，请稍后..."));
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);
        String callbackKey = evt.getCallbackKey();
        // Only the first uploaded file is processed.
        String url = (String) evt.getUrls()[0];

        // The "import" page-cache entry is "load" while importing and is set to "complex" once the
        // import finishes.
        this.getPageCache().put("import", "load");
        if (callbackKey.equals("semantic_config_import")) {
            try {
                List<List<String>> excelData = parseExcel(url);
                // The first row is the header, so at least one data row is needed; with only a
                // header nothing is applied but the loading mask is still removed.
                if (excelData.size() > 1) {
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY1);
                    List<String> column = excelData.get(0);
                    // 列名-下标映射关系
                    Map<String, Integer> columnMap = new HashMap<>(16);
                    for (int i = 0; i < column.size(); i++) {
                        columnMap.put(column.get(i), i);
                    }

                    String indicatorName = "指标名称";
                    String evaluationMethod = "指标评价方式";
                    String reachRule = "目标达成方式";
                    String reachName = "目标值";
                    String aggregationMethod = "默认聚合方式";
                    String displayFormat = "显示格式";
                    String indicatorComputer = "指标计算关系";
                    String definition = "指标口径说明";
                    String indextype = "指标数据类型";

                    // All nine expected headers must be present; extra columns are allowed and
                    // column order is not checked here.
                    if (!columnMap.keySet().containsAll(Arrays.asList(indicatorName, evaluationMethod, reachRule, reachName, aggregationMethod, displayFormat, indicatorComputer, definition, indextype))) {
                        this.getView().showTipNotification("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
                        this.getView().hideLoading();
                        return;
                    }

                    // 处理指标重复问题
                    Map<String, List<String>> excalDataMap = new HashMap<>(excelData.size());
                    Map<String, Integer> nameCountMap = new HashMap<>();

                    // Rows with an empty name are skipped; any name appearing more than once
                    // rejects the whole import before any row is changed.
                    for (int i = 1; i < excelData.size(); i++) {
                        List<String> rowData = excelData.get(i);
                        String nameInFile = rowData.get(columnMap.get(indicatorName));
                        if (nameInFile != null && !nameInFile.isEmpty()) {
                            // 统计重复指标名称
                            nameCountMap.put(nameInFile, nameCountMap.getOrDefault(nameInFile, 0) + 1);
                            excalDataMap.put(nameInFile, rowData);
                        }
                    }

                    // 找出重复的指标名称
                    List<String> duplicateNames = nameCountMap.entrySet().stream()
                            .filter(entry -> entry.getValue() > 1)
                            .map(Map.Entry::getKey)
                            .collect(Collectors.toList());

                    if (!duplicateNames.isEmpty()) {
                        String message = "指标名称：" + String.join("，", duplicateNames) + "重复，导致导入失败，请修改后再导入。";
                        this.getView().showTipNotification(message);
                        this.getView().hideLoading();
                        return;
                    }

                    for (int i = 0; i < entryEntity.size(); i++) {
                        String key = this.getModel().getValue(INDICATOR_NAME, i).toString();
                        String measuretype = this.getModel().getValue("measuretype", i).toString();
                        if (excalDataMap.containsKey(key) && !"calculate".equals(measuretype)) {

                            List<String> rowData = excalDataMap.get(key);
                            // Values are taken from fixed positions (1 evaluation method, 2 data
                            // type, 3 reach rule, 4 target value, 5 aggregation, 8 computation
                            // relation, 9 definition), not through columnMap, so the template's
                            // column order must match these positions.
                            String rowDataEvaluationMethod = EvaluationMethod.fromCnName(rowData.get(1));
                            String indextypeName = rowData.get(2);
                            String rowDataReachRule = ReachRule.fromCnName(rowData.get(3));
                            String reachNameData = rowData.get(4);
                            String rowDataAggregationmethod = AggregationMethod.fromCnName(rowData.get(5));
                            String indicatorComputerData = rowData.get(8);
                            String definitionName = rowData.get(9);

                            if (StringUtils.isNotEmpty(rowDataEvaluationMethod)) {
                                this.getModel().setValue(EVALUATION_METHOD, rowDataEvaluationMethod, i);
                            }

                            if (StringUtils.isNotEmpty(indextypeName)) {
                                // The data type cell maps "数值" to "NUM" and any other non-empty
                                // text to "TEXT".
                                if ("数值".equals(indextypeName)) {
                                    indextypeName = "NUM";
                                } else {
                                    indextypeName = "TEXT";
                                }
                                this.getModel().setValue(INDEX_TYPE, indextypeName, i);
                            }

                            if (StringUtils.isNotEmpty(rowDataReachRule)) {
                                this.getModel().setValue(REACH_RULE, rowDataReachRule, i);
                            }

                            // The target value is written even when the cell is empty, clearing
                            // any earlier value.
                            this.getModel().setValue(REACH_NAME, reachNameData, i);

                            if (StringUtils.isNotEmpty(rowDataAggregationmethod)) {
                                // 文本类型是否数值统计
                                boolean check = "TEXT".equals(indextypeName) && "sum".equals(rowDataAggregationmethod);
                                if (!check) {
                                    this.getModel().setValue(AGGREGATIONMETHOD, rowDataAggregationmethod, i);
                                }
                            }

                            // Every row touched by the import is marked as an original metric.
                            this.getModel().setValue("measuretype", "original", i);

                            this.getModel().setValue("definition", definitionName, i);
                        }
                    }
                    this.getView().showSuccessNotification("导入成功。");
                }
            } catch (Exception e) {
                this.getView().showTipNotification("导入失败！");
            }
        }
        this.getView().hideLoading();
        this.getPageCache().put("import", "complex");
        this.getView().updateView();
    }

    /**
     * Reads the first sheet of an .xlsx attachment into rows of strings, each padded to the header
     * row's width. Example: a 10-cell header and a missing sheet row give ten empty strings; cells
     * beyond the header width are dropped. Errors are logged and the rows read so far are
     * returned, so a missing header row yields an empty list.
     */
    public static List<List<String>> parseExcel(String url) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        List<List<String>> data = new ArrayList<>();
        InputStream inputStream = fileService.getInputStream(url);
        try (Workbook workbook = new XSSFWorkbook(inputStream)) {
            // 数据在第一个sheet中
            Sheet sheet = workbook.getSheetAt(0);
            Row column = sheet.getRow(0);
            int size = column.getLastCellNum();
            int lastRowNum = sheet.getLastRowNum();
            for (int j = 0; j <= lastRowNum; j++) {
                Row row = sheet.getRow(j);

                List<String> rowData = new ArrayList<>();
                if (row == null) {
                    // 如果行为空，添加全空单元格
                    IntStream.range(0, size).forEach(i -> rowData.add(""));
                } else {
                    for (int i = 0; i < size; i++) {
                        Cell cell = row.getCell(i);
                        if (cell == null) {
                            rowData.add("");
                        } else {
                            rowData.add(getCellValueAsString(cell));
                        }
                    }
                }
                data.add(rowData);
            }
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        return data;
    }

    /**
     * Date-formatted numbers use Date.toString, other numbers are rendered as Excel displays them,
     * formula cells return the formula text rather than its result, and blank or error cells
     * become "".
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
                    DataFormatter formatter = new DataFormatter();
                    return formatter.formatCellValue(cell);
                }
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case FORMULA:
                return cell.getCellFormula();
            default:
                return "";
        }
    }

    private void createJoinMessagePriority() {

    }

    /**
     * 添加指标映射
     */
    private void createJoinMessage(int[] newData) {
        List<Map<String, Object>> allIndicators = this.getAllIndicators();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey());
        // A null range means updateMetricEntry added nothing; with no data source metrics there is
        // nothing to map either.
        if (newData == null || entryEntity == null || allIndicators == null || allIndicators.isEmpty()) {
            return;
        }
        // 创建映射关系：displayname -> [id, fieldcode]
        Map<String, List<Map<String, Object>>> fieldCodeToIdsMap = new HashMap<>();

        for (Map<String, Object> indicator : allIndicators) {
            String displayname = (String) indicator.get("displayname");
            String fieldName = (String) indicator.get("fieldcode");
            Object id = indicator.get("id");
            if (displayname == null || id == null) {
                continue;

            }

            // 构建正向映射：displayname -> [ids]
            fieldCodeToIdsMap.computeIfAbsent(displayname, k -> new ArrayList<>())
                    .add(new HashMap<String, Object>() {{
                        put("id", id);
                        put("fieldcode", fieldName);
                    }});

        }
        for (int i = 0; i < entryEntity.size(); i++) {
            if ((i >= newData[0] && i <= newData[1])) {
                DynamicObject indicator = (DynamicObject) entryEntity.get(i);
                List<Map<String, Object>> res = new ArrayList<>(allIndicators.size());
                String displayname = indicator.getString(INDICATOR_NAME);

                String indicatorkey = indicator.getString("indicatorkey");

                if (displayname != null && fieldCodeToIdsMap.containsKey(displayname)) {

                    List<Map<String, Object>> matchedIds = fieldCodeToIdsMap.get(displayname);
                    for (Map<String, Object> item : matchedIds) {
                        item.put(ACCESS_VALUE_KEY, displayname);
                        res.add(item);
                    }
                }

                DynamicObjectCollection subEntry = indicator.getDynamicObjectCollection("subentryentity");
                for (int j = 0; j < res.size(); j++) {
                    Map<String, Object> item = res.get(j);
                    DynamicObject subEntryItem = subEntry.addNew();
                    subEntryItem.set("metricfieldcode", item.get("fieldcode"));
                    subEntryItem.set("datasourceid", item.get("id"));
                    subEntryItem.set("priority", j + 1);
                }


            }
        }

        this.getView().updateView("subentryentity");
        this.getView().updateView(ENTRYENTITY1);

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey());
        this.getView().setVisible(dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty(), "semantic_config_import");


    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        //如果目标达成方式为无目标，则目标值为空
        int i = e.getChangeSet()[0].getRowIndex();
        if (this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey()).get(i).get("reach_rule").equals("0")) {
            this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey()).get(i).set(REACH_NAME, "");
            this.getView().updateView();


        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        boolean dataChanged = this.getModel().getDataChanged();
        if (!dataChanged) {
            this.getModel().updateCache();
            this.getModel().setDataChanged(false);
        }


    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey());
        this.getView().setVisible(dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty(), "semantic_config_import");


    }

    /**
     * 新增指标
     */
    private void addMetric() {
        // 当前数据模型中所有指标对应的数据源指标
        List<Map<String, Object>> allIndicators = this.getAllIndicators();
        List<Map<String, Object>> newallIndicators = Collections.emptyList();
        if (allIndicators != null) {
            newallIndicators = deduplicateByFieldnameKeepFirst(allIndicators);
        }
        // 表格数据
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey());
        // 获取已存在的指标key集合（id+displayname）
        Set<String> existIndicator = entryEntity.stream()
                .filter(dynamicObject ->
                        "original".equals(dynamicObject.getString("measuretype")))
                .map(dynamicObject ->
                        dynamicObject.getDynamicObject(DataSourceNDimensionConfigEnum.INDICATOR_JOIN_DS.getKey()).getPkValue() +
                                ":" +
                                dynamicObject.getString(DataSourceNDimensionConfigEnum.SEMAMTIC_INDICATOR_NAME.getKey())
                )
                .collect(Collectors.toSet());

        if (newallIndicators == null) {
            this.getView().showTipNotification("当前数据模型中不存在指标,请配置数据源。");
            return;
        }

        // 过滤已存在的指标：id:displayname
        List<Map<String, Object>> collect = newallIndicators.stream()
                .filter(map ->
                        !existIndicator.contains(
                                map.get("id").toString() + ":" + map.get("displayname")
                        )
                ).collect(Collectors.toMap(
                        map -> map.get("displayname"),
                        map -> map,
                        (existing, replacement) -> existing
                ))
                // 取按 displayname 去重后的 Map 对象
                .values().stream()
                // 然后再转成 List
                .collect(Collectors.toList());

        // 打开新增度量表单
        this.openAddMetricForm(collect);
    }

    /**
     * Keeps the first map for each "displayname" value, in list order; the seen-set filter relies
     * on the stream being sequential. A null display name counts as a key too, so only its first
     * map is kept. Null or empty input returns a new empty list.
     */
    public static List<Map<String, Object>> deduplicateByFieldnameKeepFirst(List<Map<String, Object>> list) {
        if (list == null || list.isEmpty()) {
            return new ArrayList<>();
        }
        Set<Object> seen = new LinkedHashSet<>();
        return list.stream()
                .filter(map -> {
                    Object key = map.get("displayname");
                    return seen.add(key); // add返回true说明第一次出现
                })
                .collect(Collectors.toList());
    }

    /**
     * 获取当前实体中的所有指标
     *
     * @return 原子指标列表
     */
    @Nullable
    private List<Map<String, Object>> getAllIndicators() {
        return this.getDataSourceData(METRIC);
    }

    @Nullable
    private List<Map<String, Object>> getDataSourceData(String index) {
        BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> data = (Map<String, Object>) showParameter.getCustomParam("data");
        long dataModelId = (long) data.get("id");

        QFilter dataModelFilter = new QFilter("datamodelid", "=", dataModelId);
        DynamicObject aggdynamicObject = BusinessDataServiceHelper.loadSingle(AGGREGATION_DATE_CONF, new QFilter[]{dataModelFilter});
        if (aggdynamicObject == null) {
            return null;
        }
        // 模型日期信息-新
        DynamicObjectCollection dateType = aggdynamicObject.getDynamicObjectCollection("dateentity");
        if (dateType == null || dateType.isEmpty()) {
            return null;
        }

        // 遍历所有子实体
        return IntStream.range(0, dateType.size())
                // 获取当前行数据源对象
                .mapToObj(i -> ((DynamicObject) dateType.get(i)).getDynamicObject((DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey())))
                .filter(Objects::nonNull)
                // 将每个数据源转换为指标列表
                .map(dynamicObject -> getDimensions(dynamicObject, index).apply(dynamicObject))
                // 将子列表展平为单个流
                .flatMap(Collection::stream)
                // 终端操作：收集为最终列表
                .collect(Collectors.toList());

    }

    @NotNull
    private static Function<DynamicObject, List<Map<String, Object>>> getDimensions(DynamicObject datasource, String index) {
        return dynamicObject -> {
            // 数据源ID
            long pkValue = (long) dynamicObject.getPkValue();
            // 数据源名称
            String name = dynamicObject.getString(ACCESS_VALUE_TABLE_NAME);
            // 指标集合
            DynamicObjectCollection fieldmeta = datasource.getDynamicObjectCollection(FIELD_META);
            // 根据实体值，找到数据源下的所有指标数据
            List<Map<String, Object>> res = fieldmeta.stream().filter(Objects::nonNull)
                    // 过滤数据类型为指标的数据
                    .filter(object -> index.equals(object.getString(INDEX_TYPE)))
                    .map(object -> {
                        Map<String, Object> map = new HashMap<>(4);
                        map.put(ACCESS_VALUE_KEY, object.getString(ACCESS_VALUE_KEY));
                        map.put(ACCESS_VALUE_VAL, object.getString(FCODE));
                        map.put(ACCESS_VALUE_FIELD_NAME, object.getString(ACCESS_VALUE_FIELD_NAME));
                        map.put(ACCESS_VALUE_FIELD_TYPE, object.getString(ACCESS_VALUE_FIELD_TYPE));
                        map.put(ACCESS_VALUE_ID, pkValue);
                        map.put(ACCESS_VALUE_TABLE_NAME, name);

                        return map;
                    }).collect(Collectors.toList());
            return res;
        };
    }


    /**
     * 打开新增度量表单
     *
     * @param data 原子指标
     */
    private void openAddMetricForm(List<Map<String, Object>> data) {
        // Modal whose close callback carries the same id as the form, which closedCallBack uses to
        // append the chosen metrics.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(CBI_DATAMODEL_ADDMETRIC);
        parameter.setCaption("请选择指标");
        parameter.setCloseCallBack(new CloseCallBack(this, CBI_DATAMODEL_ADDMETRIC));
        parameter.setCustomParam(ACCESS_VALUE_LIST, data);
        this.getView().showForm(parameter);
    }

    /**
     * 追加添加新行实体数据
     *
     * @param newMetric 元数据
     * @return 新增行的起始和结束索引数组（格式：[beginRow, endRow]）
     */
    private int[] updateMetricEntry(List<Map<String, Object>> newMetric) {
        if (newMetric == null || newMetric.isEmpty()) {
            return null;
        }
        // 提取新指标名称集合
        Set<String> newMetricNameSet = newMetric.stream()
                .map(map -> map.get(ACCESS_VALUE_KEY).toString())
                .collect(Collectors.toSet());
        // 构建重复指标名称集合
        DynamicObjectCollection metricEntry = this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey());
        Set<String> duplicate = metricEntry.stream()
                .filter(dynamicObject -> newMetricNameSet.contains(dynamicObject.get(DataSourceNDimensionConfigEnum.SEMAMTIC_INDICATOR_NAME.getKey())))
                .map(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.SEMAMTIC_INDICATOR_NAME.getKey()))
                .collect(Collectors.toSet());
        if (!duplicate.isEmpty()) {
            this.getView().showTipNotification("以下指标名称重复，请修改：" + String.join("、", duplicate));
        }

        // 步骤1: 批量创建新行，记录起始索引
        int[] newEntryRows = this.getModel().batchCreateNewEntryRow(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey(), newMetric.size());
        int beginRow = newEntryRows[0];
        int endRow = newEntryRows[newEntryRows.length - 1];


        // 步骤2: 为新增行分配值
        IntStream.range(0, newMetric.size()).forEach(i -> {
            Map<String, Object> newMetricEntry = newMetric.get(i);
            this.getModel().setValue(DataSourceNDimensionConfigEnum.SEMAMTIC_INDICATOR_NAME.getKey(), newMetricEntry.get(ACCESS_VALUE_KEY), i + beginRow);
            this.getModel().setValue(DataSourceNDimensionConfigEnum.SEMAMTIC_FIELDNAME_NAME.getKey(), newMetricEntry.get(ACCESS_VALUE_FIELD_NAME), i + beginRow);
            // The source id is reparsed from its string form so a Long reaches the base data field
            // whatever numeric type the map held.
            this.getModel().setValue(DataSourceNDimensionConfigEnum.INDICATOR_JOIN_DS.getKey(), Long.parseLong(newMetricEntry.get(ACCESS_VALUE_ID).toString()), i + beginRow);
            this.getModel().setValue(DataSourceNDimensionConfigEnum.SEMAMTIC_INDICATOR_KEY.getKey(), newMetricEntry.get(ACCESS_VALUE_VAL), i + beginRow);
            this.getModel().setValue(DataSourceNDimensionConfigEnum.INDEX_TYPE.getKey(), newMetricEntry.get(ACCESS_VALUE_FIELD_TYPE), i + beginRow);

        });
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey());
        // 提取指标键集合
        List<String> indicatorKeyList = entryEntity.stream().map(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.SEMAMTIC_INDICATOR_KEY.getKey())).collect(Collectors.toList());
        Map<String, Integer> keyIndexMap = new HashMap<>();
        List<String> processedIndicatorKeyList = new ArrayList<>();
        for (int i = 0; i < indicatorKeyList.size(); i++) {
            String key = indicatorKeyList.get(i);
            if (!keyIndexMap.containsKey(key)) {
                // 首次出现直接添加
                keyIndexMap.put(key, i + 1);
                processedIndicatorKeyList.add(key);
            } else {
                // 重复指标键添加序号
                int index = keyIndexMap.get(key);
                String newKey = key + "_" + (i + 1);
                keyIndexMap.put(key, index + 1);
                processedIndicatorKeyList.add(newKey);
            }
        }

        // 处理后的指标键集合替换原有指标键
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
            String newKey = processedIndicatorKeyList.get(i);
            dynamicObject.set(DataSourceNDimensionConfigEnum.SEMAMTIC_INDICATOR_KEY.getKey(), newKey);

        }

        return new int[]{beginRow, endRow};
    }

    /**
     * 校验统计口径设置 - 父界面提示
     *
     * @return boolean true: 校验通过 false: 校验失败
     */
    private boolean checkStatisticalCaliberLegality() {

        // 获取指标数据源映射实体对象
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey());

        // 提取所有指标的计算关系
        List<String> definitions = entryEntity.stream()
                .map(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.INDICATOR_COMPUTER.getKey()))
                .collect(Collectors.toList());

        // 提取所有指标名称并转换为列表
        List<String> names = entryEntity.stream()
                .map(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.SEMAMTIC_INDICATOR_NAME.getKey()))
                .collect(Collectors.toList());
        // 提取所有指标名称并转换为集合
        Set<String> nameSet = entryEntity.stream()
                .map(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.SEMAMTIC_INDICATOR_NAME.getKey()))
                .collect(Collectors.toSet());

        // 收集所有不合法的公式对应的行号
        List<Integer> invalidIndicatorNames = new ArrayList<>(16);

        // 遍历每一个指标关系公式
        for (int i = 0; i < definitions.size(); i++) {
            String currentDefinition = definitions.get(i);
            // 检查当前公式是否合法
            boolean isValid = FormulaValidator.isValidFormula(currentDefinition, nameSet);
            if (!isValid) {
                // 公式不合法，记录对应的行号
                invalidIndicatorNames.add(i + 1);
            }
        }

        // 如果存在不合法的公式，返回 false 并提示用户
        if (!invalidIndicatorNames.isEmpty()) {
            String joinedInvalidNames = invalidIndicatorNames.stream()
                    .map(Object::toString)
                    .collect(Collectors.joining("、"));
            String errorMessages = "以下指标计算关系定义不合法，请检查以下行号：" + joinedInvalidNames + "。";
            this.getView().getParentView().showTipNotification(errorMessages);
            return false;
        }

        // 所有公式都合法，返回 true
        return true;
    }

    /**
     * 校验指标名称 - 父界面提示
     *
     * @return boolean true: 校验通过 false: 校验失败
     */
    private boolean checkMetricDuplicate() {

        // 获取指标数据源映射实体对象
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey());

        // 提取指标名称为空的行
        List<String> emptyNames = entryEntity.stream()
                .filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.SEMAMTIC_INDICATOR_NAME.getKey()) == null || dynamicObject.getString(DataSourceNDimensionConfigEnum.SEMAMTIC_INDICATOR_NAME.getKey()).isEmpty())
                .map(dynamicObject -> "第" + (entryEntity.indexOf(dynamicObject) + 1) + "行")
                .collect(Collectors.toList());

        if (!emptyNames.isEmpty()) {
            this.getView().getParentView().showTipNotification("以下行的指标名称为空，请填写：" + String.join("、", emptyNames) + "。");
            return false;
        }
        // 提取所有指标名称
        List<String> names = entryEntity.stream()
                .map(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.SEMAMTIC_INDICATOR_NAME.getKey()))
                .collect(Collectors.toList());

        //判断重复的元素
        Set<String> duplicateNames = names.stream()
                .filter(name -> Collections.frequency(names, name) > 1)
                .collect(Collectors.toSet());
        //校验指标命名是否重复
        if (duplicateNames.size() > 0) {
            // 如果存在重复的指标名称，返回 false 并提示用户
            this.getView().getParentView().showTipNotification("以下指标名称重复，请修改：" + String.join("、", duplicateNames) + "。");
            return false;
        }

        //处理指标标识重复
        List<String> indicatorKeyList = entryEntity.stream()
                .map(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.SEMAMTIC_INDICATOR_KEY.getKey()))
                .collect(Collectors.toList());
        Map<String, Integer> keyIndexMap = new HashMap<>();
        List<String> processedIndicatorKeyList = new ArrayList<>();

        for (int i = 0; i < indicatorKeyList.size(); i++) {
            String key = indicatorKeyList.get(i);
            if (!keyIndexMap.containsKey(key)) {
                // 第一次出现该键，直接添加
                keyIndexMap.put(key, i + 1);
                processedIndicatorKeyList.add(key);
            } else {
                // 已经出现过该键，添加后缀
                int index = keyIndexMap.get(key);
                String newKey = key + "_" + (i + 1);
                keyIndexMap.put(key, index + 1);
                processedIndicatorKeyList.add(newKey);
            }
        }

        // 通过索引更新 DynamicObject 中的指标键
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
            String newKey = processedIndicatorKeyList.get(i);
            dynamicObject.set(DataSourceNDimensionConfigEnum.SEMAMTIC_INDICATOR_KEY.getKey(), newKey);
        }

        return true;
    }

    /**
     * 校验是否存在目标值为空
     *
     * @return boolean
     */
    private boolean isNumberReachNull() {
        // 获取指标数据源映射实体对象
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey());
        // 初始化一个列表来存储指标名称
        List<String> missingDisplayFormatIndicators = new ArrayList<>(16);
        // 遍历实体对象集合
        for (DynamicObject dynamicObject : entryEntity) {
            // 获取reachRule 和 reach_name的值
            Object reachRule = dynamicObject.getString(DataSourceNDimensionConfigEnum.REACH_RULE.getKey());
            Object reachName = dynamicObject.get(REACH_NAME);
            // 检查reachRule是否为"2"且reach_name是否为空
            if (reachRule.toString().equals("2") && (reachName == null || reachName.toString().trim().isEmpty())) {
                // 获取指标名称
                Object indicatorName = dynamicObject.get(INDICATOR_NAME);
                String name = reachName != null ? indicatorName.toString() : "未知指标";
                // 将指标名称添加到列表中
                missingDisplayFormatIndicators.add(name);
            }
        }
        // 如果有任何指标的reach_name未设置，则显示提示并返回false
        if (!missingDisplayFormatIndicators.isEmpty()) {
            String message = "以下指标的目标值未设置：" + String.join(", ", missingDisplayFormatIndicators) + "，保存失败。";
            this.getView().getParentView().showTipNotification(message);
            return false;
        }
        // 所有指标都已设置reach_name，返回true
        return true;
    }


    /**
     * 校验是否存在比较目标为空
     *
     * @return boolean
     */
    private boolean isCompareReachNull() {
        // 获取指标数据源映射实体对象
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey());

        // 初始化一个列表来存储指标名称
        List<String> allIndicatorNames = new ArrayList<>(16);
        List<String> missingIndicatorNames = new ArrayList<>(16);
        List<String> invalidIndicatorNames = new ArrayList<>(16);

        // 获取所有的指标名称，用于比较目标
        for (DynamicObject dynamicObject : entryEntity) {
            Object indicatorName = dynamicObject.get(INDICATOR_NAME);
            if (indicatorName != null && !indicatorName.toString().trim().isEmpty()) {
                allIndicatorNames.add(indicatorName.toString().trim());
            }
        }

        // 遍历实体对象集合
        for (DynamicObject dynamicObject : entryEntity) {
            // 获取reachRule 和 reach_name的值
            Object reachRule = dynamicObject.getString(DataSourceNDimensionConfigEnum.REACH_RULE.getKey());
            Object reachName = dynamicObject.get(REACH_NAME);
            // 检查reachRule是否为"1"且reach_name是否为空
            if (reachRule.toString().equals("1") && (reachName == null || reachName.toString().trim().isEmpty())) {
                // 获取指标名称
                Object indicatorName = dynamicObject.get(INDICATOR_NAME);
                String name = reachName != null ? indicatorName.toString() : "未知指标";
                // 将指标名称添加到列表中
                missingIndicatorNames.add(name);
            }

            // 检查reachRule是否为"1"且reach_name是否不在allIndicatorNames中
            if (reachRule.toString().equals("1") && (reachName != null && !reachName.toString().trim().isEmpty())) {
                String reachNameStr = reachName.toString();
                if (!allIndicatorNames.contains(reachNameStr.trim())) {
                    // 获取指标名称
                    Object indicatorName = dynamicObject.get(INDICATOR_NAME);
                    String name = reachName != null ? indicatorName.toString() : "未知指标";
                    // 将指标名称添加到列表中
                    invalidIndicatorNames.add(name);
                }
            }

        }

        // 如果有任何指标的reach_name未设置或不存在，则显示提示并返回false
        if (!invalidIndicatorNames.isEmpty() && !missingIndicatorNames.isEmpty()) {
            String message1 = "以下指标的【目标值】未设置：" + String.join(", ", missingIndicatorNames);
            String message2 = "以下指标设置的【目标值】不存在：" + String.join(", ", invalidIndicatorNames) + "，保存失败。";
            this.getView().getParentView().showTipNotification(message1 + "\r\n" + message2);
            return false;
        }
        // 只有未设置的情况
        if (!missingIndicatorNames.isEmpty()) {
            String message = "以下指标的【目标值】未设置：" + String.join(", ", missingIndicatorNames) + "，保存失败。";
            this.getView().getParentView().showTipNotification(message);
            return false;
        }
        // 只有不存在的情况
        if (!invalidIndicatorNames.isEmpty()) {
            String message = "以下指标设置的【目标值】不存在：" + String.join(", ", invalidIndicatorNames) + "，保存失败。";
            this.getView().getParentView().showTipNotification(message);
            return false;
        }

        return true;
    }

    /**
     * 校验是否显示格式为空
     *
     * @return boolean
     */
    private boolean isDisplayNull() {
        // 获取指标数据源映射实体对象
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey());

        // 初始化一个列表来存储指标名称
        List<String> missingDisplayFormatIndicators = new ArrayList<>();

        // 遍历实体对象集合
        for (DynamicObject row : entryEntity) {
            // 获取DisplayFormat的值
            Object displayFormat = row.get(DISPLAYFORMAT);
            // 检查displayFormat是否为空（包括null或者全是空格的字符串）
            if (displayFormat == null || displayFormat.toString().trim().isEmpty()) {
                // 获取指标名称
                Object indicatorName = row.get(INDICATOR_NAME);
                String name = indicatorName != null ? indicatorName.toString() : "未知指标";
                // 将指标名称添加到列表中
                missingDisplayFormatIndicators.add(name);
            }
        }

        // 如果有任何指标的显示格式未设置，则显示提示并返回false
        if (!missingDisplayFormatIndicators.isEmpty()) {
            String message = "以下指标的显示格式未设置：" + String.join(", ", missingDisplayFormatIndicators) + "，保存失败。";
            this.getView().getParentView().showTipNotification(message);
            return false;
        }
        return true;
    }

    /**
     * 删除指标实体数据
     * <p>
     * 1. 遍历实体数据
     * 2. 获取子实体数据，根据数据源id判断
     * 3. 是否需要整行一并删除
     * - 如果删除子实体后，还存在指标
     * 不处理
     * - 如果删除子实体后，不存在指标
     * 删除整行数据
     *
     * @param dataSourceIds 数据源id合集
     */
    private void deleteMetricsByDataSourceIds(Set<Long> dataSourceIds) {
        // 从模型中获取主实体对象：指标数据来源实体
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey());
        if (entryEntity != null && entryEntity.size() != 0) {
            // 遍历主实体数据
            for (DynamicObject entryid : entryEntity) {
                // 获取子实体对象
                DynamicObjectCollection subEntitys = (DynamicObjectCollection) entryid.get("subentryentity");
                List<Integer> rowsToDelete = new ArrayList<>();
                if (subEntitys == null || subEntitys.size() == 0) {
                    continue;
                }
                // 遍历删除数据源指标数据
                for (int i = 0; i < subEntitys.size(); i++) {
                    DynamicObject subEntityDy = (DynamicObject) subEntitys.get(i);
                    Long dataSourceidOld = (Long) subEntityDy.get("datasourceid");
                    if (dataSourceidOld != null && dataSourceIds.contains(dataSourceidOld)) {
                        rowsToDelete.add(i);
                    }
                }
                // 对索引列表进行降序排序，确保从后向前删除
                rowsToDelete.sort(Collections.reverseOrder());

                // 从后向前删除行
                for (int rowIndex : rowsToDelete) {
                    // The loop variable is a primitive int, so remove(int) deletes by position
                    // rather than by value.
                    subEntitys.remove(rowIndex);
                }

            }
            // 刷新子实体数据
            this.getView().updateView("subentryentity");
            this.getView().updateView(ENTRYENTITY1);
        }

        if (entryEntity != null && entryEntity.size() != 0) {
            List<Integer> entryRowsToDeletes = new ArrayList<>();
            // 遍历删除整行指标数据
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject entryid = (DynamicObject) entryEntity.get(i);
                // Non-calculated rows that had no mappings before this call are deleted as well,
                // because the check only looks at the current sub-entry.
                if ("calculate".equals(entryid.getString("measuretype"))) {
                    continue;
                }
                DynamicObjectCollection subEntitys = (DynamicObjectCollection) entryid.get("subentryentity");
                // 判断是否为空
                if (subEntitys == null || subEntitys.size() == 0) {
                    entryRowsToDeletes.add(i);
                }
            }

            // 对索引列表进行降序排序，确保从后向前删除
            entryRowsToDeletes.sort(Collections.reverseOrder());

            // 从后向前删除主实体数据
            for (int rowIndex : entryRowsToDeletes) {
                this.getModel().deleteEntryRow(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey(), rowIndex);
            }
        }

        // 刷新子实体数据
        this.getView().updateView("subentryentity");
        this.getView().updateView(ENTRYENTITY1);
    }

    /**
     * 批量编辑操作
     */
    private void bulkEdit() {
        EntryGrid entryGrid = this.getControl(ENTRYENTITY1);
        int[] selectRows = entryGrid.getSelectRows();
        // 1、判断是否选择数据
        if (selectRows.length == 0) {
            this.getView().showTipNotification("请选择要执行的数据");
            return;
        }
        // 2、实现数据过滤和格式化
        DynamicObjectCollection entryGridData = this.getModel().getEntryEntity(ENTRYENTITY1);
        Map<String, Object> data = this.generateBulkEditFormParameter(entryGridData, selectRows);
        // 3、打开弹窗表单
        this.openBulkEditForm(data);
    }

    /**
     * Pre-fills a property only when all selected rows share its value: display format, evaluation
     * method and reach rule are each checked by counting distinct values, and the shared value is
     * read from the first selected row. Example: two rows with equal display formats but different
     * evaluation methods pre-fill only the display format. The field type always comes from the
     * first selected row's indicator type.
     */
    private Map<String, Object> generateBulkEditFormParameter(DynamicObjectCollection entryGridData, int[] selectRows) {
        Map<String, Object> data = new HashMap<>(4);
        List<String> propertyList = new ArrayList<>(8);
        // 显示格式是否一致
        boolean isDisplayConsistent = Arrays.stream(selectRows)
                .mapToObj(entryGridData::get)
                .map(dynamicObject -> dynamicObject.get(DISPLAYFORMAT))
                .distinct()
                .count() == 1;
        if (isDisplayConsistent) {
            propertyList.add(DISPLAYFORMAT);
        }
        // 指标评价方式是否一致
        boolean isEvalutionMethodConsistent = Arrays.stream(selectRows)
                .mapToObj(entryGridData::get)
                .map(dynamicObject -> dynamicObject.get(EVALUATION_METHOD))
                .distinct()
                .count() == 1;
        if (isEvalutionMethodConsistent) {
            propertyList.add(EVALUATION_METHOD);
        }
        // 目标达成方式是否一致
        boolean isReachRuleConsistent = Arrays.stream(selectRows)
                .mapToObj(entryGridData::get)
                .map(dynamicObject -> dynamicObject.get(REACH_RULE))
                .distinct()
                .count() == 1;
        if (isReachRuleConsistent) {
            propertyList.add(REACH_RULE);
        }

        Map<String, Object> display = propertyList.stream()
                .collect(HashMap<String, Object>::new,
                        (map, property) -> map.put(property, (String) this.getModel().getValue(property, selectRows[0])),
                        HashMap::putAll);

        String fieldtype = entryGridData.get(selectRows[0]).get(INDICATOR_TYPE).toString();
        Map<String, String> type = Collections.singletonMap("fieldtype", fieldtype);


        data.put("type", type);
        data.put("display", display);
        return data;
    }

    /* 打开批量编辑页面 */
    private void openBulkEditForm(Map<String, Object> data) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(CBI_DATAMODEL_BULKEDIT);
        parameter.setCaption("批量编辑");
        parameter.setCloseCallBack(new CloseCallBack(this, CBI_DATAMODEL_BULKEDIT));
        parameter.setCustomParam("data", data);
        this.getView().showForm(parameter);
    }

    /**
     * Dispatches on the popup's edit type; each handler re-reads the grid selection at callback
     * time, so rows selected while the popup is open are the ones changed. Unlisted types change
     * nothing.
     */
    private void bulkUpdate(DataModelBatchEditDTO dataModelBatchEditDTO) {
        DataModelBatchEditDTO.EditType type = dataModelBatchEditDTO.getEditContent().getType();
        switch (type) {
            case METRIC_METHOD:
                this.metricMethodEdit((DataModelBatchEditDTO.Metric_Evaluation_Method) dataModelBatchEditDTO.getEditContent());
                break;
            case DATA_TYPE:
                this.dateTypeEdit((DataModelBatchEditDTO.MetricTypeEdit) dataModelBatchEditDTO.getEditContent());
                break;
            case IS_USE_SECOND_COMPUTER:
                this.isUseSecondComputer((DataModelBatchEditDTO.IsUseSecondComputer) dataModelBatchEditDTO.getEditContent());
                break;
            case REACH_RULE:
                this.reachRuleEdit((DataModelBatchEditDTO.Reach_Rule) dataModelBatchEditDTO.getEditContent());
                break;
            case AGGREGATION_METHOD:
                this.aggregationTypeEdit((DataModelBatchEditDTO.Aggregation_Type) dataModelBatchEditDTO.getEditContent());
                break;
            case DISPLAY_FORMAT:
                this.displayFormatEdit((DataModelBatchEditDTO.DisplayFormatEdit) dataModelBatchEditDTO.getEditContent());
                break;
            default:
                break;
        }
    }

    private void metricMethodEdit(DataModelBatchEditDTO.Metric_Evaluation_Method metricMethodEdit) {
        int[] editSelectRows = this.getEditSelectRows();
        Arrays.stream(editSelectRows).forEach(i -> {
            this.getModel().setValue(EVALUATION_METHOD, metricMethodEdit.getEvaluationType().getCode(), i);
        });
    }

    private void dateTypeEdit(DataModelBatchEditDTO.MetricTypeEdit metricTypeEdit) {
        int[] editSelectRows = this.getEditSelectRows();
        Arrays.stream(editSelectRows).forEach(i -> {
            this.getModel().setValue(INDICATOR_TYPE, metricTypeEdit.getNewDataType().getVal(), i);
        });
    }

    private void isUseSecondComputer(DataModelBatchEditDTO.IsUseSecondComputer isUseSecondComputer) {
        int[] editSelectRows = this.getEditSelectRows();
        Arrays.stream(editSelectRows).forEach(i -> {
            this.getModel().setValue(ISUSESECONDCOMPUTER, isUseSecondComputer.getSecondComputerType().getCode(), i);
        });
    }

    private void reachRuleEdit(DataModelBatchEditDTO.Reach_Rule reachRuleEdit) {
        int[] editSelectRows = this.getEditSelectRows();
        Arrays.stream(editSelectRows).forEach(i -> {
            this.getModel().setValue(REACH_RULE, reachRuleEdit.getReachType().getCode(), i);
        });
    }

    private void aggregationTypeEdit(DataModelBatchEditDTO.Aggregation_Type aggregationTypeEdit) {
        int[] editSelectRows = this.getEditSelectRows();
        Arrays.stream(editSelectRows).forEach(i -> {
            this.getModel().setValue(AGGREGATIONMETHOD, aggregationTypeEdit.getAggregationType().getCode(), i);
        });
    }

    private void displayFormatEdit(DataModelBatchEditDTO.DisplayFormatEdit displayFormatEdit) {
        int[] editSelectRows = this.getEditSelectRows();
        // The util returns "data" for the display format and "displayformat" for the composed
        // string, matching the crossover in the display-format callback.
        Map<String, String> numberFormat = DataModelBatchEditUtil.getFormat(displayFormatEdit.getFormatContent());
        Arrays.stream(editSelectRows).forEach(i -> {
            this.getModel().setValue(DISPLAYFORMAT, numberFormat.get("data"), i);
            this.getModel().setValue(DISPLAY_FORMAT_STR, numberFormat.get(DISPLAY_FORMAT), i);
        });
    }

    /**
     * 获取指标数据源选中行
     *
     * @return 选中行
     */
    private int[] getEditSelectRows() {
        EntryGrid fieldMeta = this.getControl(ENTRYENTITY1);
        return fieldMeta.getSelectRows();
    }

    /**
     * Opening a metric name link shows the semantic-info modal for that row, passing its values,
     * its source mappings, the other rows and whether its data type may be changed; the clicked
     * row index is cached for the callback that writes results back.
     */
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        if (INDICATOR_NAME.equals(fieldName)) {
            int rowIndex = evt.getRowIndex();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY1);
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(rowIndex);
            this.getView().getPageCache().put("cbi_dm_semantic_info_selectRow", String.valueOf(rowIndex));

            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("cbi_dm_semantic_info");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, "cbi_dm_semantic_info_callback"));
            parameter.setCustomParam("dmSemcnfId", dynamicObject.getPkValue());
            parameter.setCustomParam(INDICATOR_NAME, dynamicObject.getString(INDICATOR_NAME));
            parameter.setCustomParam("measureType", dynamicObject.getString("measuretype"));
            // Calculated metrics also get the operand list and their current formula and display
            // text so the formula editor opens pre-filled.
            if (StringUtils.equals(dynamicObject.getString("measuretype"), "calculate")) {
                JSONObject calculateCustomControl = new JSONObject();
                calculateCustomControl.put("data", getCalculateMeasures());
                calculateCustomControl.put("formula", dynamicObject.getString("calculateexpression"));
                calculateCustomControl.put("formulaText", dynamicObject.getString("indicator_computer"));
                parameter.setCustomParam("calculateMeasure", calculateCustomControl);
            }


            parameter.setStatus(this.getView().getFormShowParameter().getStatus());

            BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
            Map<String, Object> data = (Map<String, Object>) showParameter.getCustomParam("data");
            long dataModelId = (long) data.get("id");
            parameter.setCustomParam("datamodelid", dataModelId);

            // 主键ID
            String semanticPkId = String.valueOf(this.getModel().getValue("id"));
            parameter.setCustomParam("semanticPkId", semanticPkId);

            parameter.setCustomParam("indicatorInfo", dynamicObject);

            // Mappings are taken from the grid's current row index, which the framework tracks
            // separately from the link event's row index.
            int entryentity1 = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY1);
            DynamicObject entryid = this.getModel().getEntryRowEntity(ENTRYENTITY1, entryentity1);
            DynamicObjectCollection subentry = (DynamicObjectCollection) entryid.get("subentryentity");
            List<Map<String, Object>> subEntryMapList = new ArrayList<>(8);
            Map<Long, String> dataSourceFieldMap = new HashMap<>(subentry.size());
            for (DynamicObject subentryentity : subentry) {
                Map<String, Object> map = new HashMap<>(4);
                String fieldcode = subentryentity.getString("metricfieldcode");
                map.put("metricfieldcode", fieldcode);
                map.put("datasourceid", subentryentity.getString("datasourceid"));
                map.put("priority", subentryentity.getInt("priority"));
                subEntryMapList.add(map);

                // One field code is kept per data source; if a source appears in several mappings,
                // the later code replaces the earlier.
                dataSourceFieldMap.put(subentryentity.getLong("datasourceid"), fieldcode);

            }
            parameter.setCustomParam("subEntryMapList", subEntryMapList);

            // 所有指标集合
            List<Map<String, Object>> metricMapList = new ArrayList<>(16);
            for (DynamicObject dynamicObject1 : entryEntity) {
                // Lists every other row that has a primary key, excluding the clicked row.
                if (null != dynamicObject1.getPkValue() && !dynamicObject1.getPkValue().equals(dynamicObject.getPkValue())) {
                    Map<String, Object> map = new HashMap<>(4);
                    // 唯一标识，不能重复
                    map.put("fieldcode", String.valueOf(dynamicObject1.getPkValue()));
                    // 指标Key
                    map.put("indicatorkey", dynamicObject1.getString("indicatorkey"));
                    // 指标名称 - 度量使用
                    map.put(ACCESS_VALUE_KEY, dynamicObject1.get(INDICATOR_NAME));
                    metricMapList.add(map);
                }
            }
            parameter.setCustomParam("metricMapList", metricMapList);

            // Looks up the field type of each mapped field in its data source (one load per
            // source) and drops the row's own data type; editing is allowed only if some other
            // type remains. Example: mapped types {NUM, TEXT} with row type NUM leaves {TEXT}, so
            // editing is allowed; all NUM leaves none.
            Set<String> fieldTypes = new HashSet<>(16);
            for (Map.Entry<Long, String> entry : dataSourceFieldMap.entrySet()) {
                Long dataSourceId = entry.getKey();
                String code = entry.getValue();

                DynamicObject load = BusinessDataServiceHelper.loadSingle(dataSourceId, "cbi_datasource");
                DynamicObjectCollection fieldMetasOld = load.getDynamicObjectCollection("fieldmeta");
                String fieldType = fieldMetasOld.stream().filter(object -> code.equals(object.getString(FCODE))).findFirst().map(object -> object.getString(ACCESS_VALUE_FIELD_TYPE)).orElse(null);
                if (StringUtils.isNotEmpty(fieldType)) {
                    fieldTypes.add(fieldType);
                }
            }
            String indextype = dynamicObject.getString(INDEX_TYPE);
            fieldTypes.remove(indextype);

            parameter.setCustomParam("indextype_allowEdit", fieldTypes.size() > 0);

            this.getView().showForm(parameter);

        }

    }

    /**
     * Operands for formulas: original rows only, each as id = indicator key and title = indicator
     * name.
     */
    private Object getCalculateMeasures() {
        DynamicObjectCollection metricEntry = this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey());
        return metricEntry.stream()
                .filter(dynamicObject -> "original".equals(dynamicObject.getString("measuretype")))
                .map(dynamicObject -> {
                    Map<String, String> map = new HashMap<>(4);
                    map.put("id", dynamicObject.getString("indicatorkey"));
                    map.put("title", dynamicObject.getString(INDICATOR_NAME));
                    return map;
                })
                .collect(Collectors.toList());
    }

    /**
     * 获取当前实体中的所有指标 - 排除指定数据源下的指标
     *
     * @param dataSourceIds 排除的数据源
     * @return 原子指标列表
     */
    private List<Map<String, Object>> getAllIndicatorsLimitSourceIds(List<Long> dataSourceIds) {
        return this.getDataSourceDataLimitSourceIds(dataSourceIds);
    }

    /**
     * 获取数据源下指标
     *
     * @param dataSourceIds 排除的数据源
     * @return 原子指标集合
     */
    private List<Map<String, Object>> getDataSourceDataLimitSourceIds(List<Long> dataSourceIds) {
        BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> data = (Map<String, Object>) showParameter.getCustomParam("data");
        long dataModelId = (long) data.get("id");

        QFilter dataModelFilter = new QFilter("datamodelid", "=", dataModelId);
        DynamicObject aggdynamicObject = BusinessDataServiceHelper.loadSingle(AGGREGATION_DATE_CONF, new QFilter[]{dataModelFilter});
        if (aggdynamicObject == null) {
            return Collections.emptyList();
        }
        // 模型日期信息-新
        DynamicObjectCollection dynamicObjects = aggdynamicObject.getDynamicObjectCollection("dateentity");
        if (dynamicObjects == null || dynamicObjects.isEmpty()) {
            return Collections.emptyList();
        }

        /*收集已存在的指标数据-要过滤的指标 START*/

        Set<String> metricfieldcodeSet = new HashSet<>(16);
        DynamicObject semcnfDy = BusinessDataServiceHelper.loadSingle("cbi_datamodel_semcnf", new QFilter[]{dataModelFilter});
        DynamicObjectCollection entryids = semcnfDy == null ? null : semcnfDy.getDynamicObjectCollection("entryentity1");
        if (entryids != null && entryids.size() != 0) {
            for (DynamicObject entryid : entryids) {
                // 获取子实体对象
                DynamicObjectCollection subEntitys = (DynamicObjectCollection) entryid.get("subentryentity");
                if (subEntitys == null || subEntitys.size() == 0) {
                    continue;
                }
                // 遍历收集子实体数据
                for (DynamicObject subEntry : subEntitys) {
                    Long datasourceidOld = (Long) subEntry.get("datasourceid");
                    String metricfieldcodeOld = (String) (subEntry.get("metricfieldcode"));
                    if (datasourceidOld == null || metricfieldcodeOld == null) {
                        continue;
                    }
                    String machKeyOld = datasourceidOld + "_" + metricfieldcodeOld;
                    metricfieldcodeSet.add(machKeyOld);
                }
            }
        }
        /*收集已存在的指标数据 END*/


        Set<String> displayNames = new HashSet<>();
        // 1. 遍历数据集合中的每个元素。
        dynamicObjects.forEach(dynamicObject -> {
            // 2. 获取每个元素中的数据源对象动态对象（外键关联）。
            DynamicObject dataSourceObj = dynamicObject.getDynamicObject(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey());

            // 3. 检查dataSourceObj是否不为空，这是为了处理数据源缺失或未关联的情况。
            // 3.1 如果标注-数据源为空，会跳过当前的迭代。
            // 3.2 排除的数据源
            // 3.3 已添加的过滤指标
            if (dataSourceObj != null && !dataSourceIds.contains((Long) dataSourceObj.getPkValue())) {

                // 4. 获取数据源的ID，并将结果转换为long类型。
                long pkValue = (long) dataSourceObj.getPkValue();
                // 5. 获取数据源中的指标集合
                DynamicObjectCollection fieldmeta = dataSourceObj.getDynamicObjectCollection(FIELD_META);
                // 6. 遍历指标集合中的每个对象。
                fieldmeta.forEach(object -> {
                    if (METRIC.equals(object.getString(INDEX_TYPE))
                            && metricfieldcodeSet.contains(pkValue + "_" + object.getString(FCODE))
                    ) {
                        displayNames.add(object.getString(ACCESS_VALUE_KEY));
                    }
                });
            }
        });


        // metricName -> 指标名称
        Map<String, Map<String, Integer>> typeCountMap = new HashMap<>(32);
        // 键 displayname 的最多fieldtype
        Map<String, String> finalTypeMap = new HashMap<>(16);
        dynamicObjects.forEach(dynamicObject -> {
            DynamicObject dataSourceDy = dynamicObject.getDynamicObject(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey());
            if (dataSourceDy == null) {
                return;
            }
            DynamicObjectCollection fieldmeta = dataSourceDy.getDynamicObjectCollection(FIELD_META);

            fieldmeta.forEach(obj -> {
                if (!METRIC.equals(obj.getString(INDEX_TYPE))) {
                    return;
                }
                String key = obj.getString(ACCESS_VALUE_KEY);
                String type = obj.getString(ACCESS_VALUE_FIELD_TYPE);
                typeCountMap.computeIfAbsent(key, k -> new HashMap<>())
                        .merge(type, 1, Integer::sum);
            });
        });

        // 构建结果映射
        typeCountMap.forEach((key, countMap) -> {
            String mostType = countMap.entrySet().stream()
                    .max(Map.Entry.comparingByValue())
                    .map(Map.Entry::getKey)
                    .orElse("NUM");
            finalTypeMap.put(key, mostType);
        });


        // 7. 定义最终的指标映射列表
        List<Map<String, Object>> allMetric = new ArrayList<>();
        //用来记录已经添加过的displayname
        Set<String> addedKeys = new HashSet<>();
        // 8. 再次遍历数据集合中的每个元素。
        dynamicObjects.forEach(dynamicObject -> {
            // 9. 获取每个元素中的数据源对象动态对象（外键关联）。
            DynamicObject dataSourceDy = dynamicObject.getDynamicObject(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey());
            // 10. 检查数据源是否为空。
            if (dataSourceDy == null) {
                return;
            }
            // 11. 获取数据源的ID。
            long pkValue = (long) dataSourceDy.getPkValue();
            // 12. 获取数据源的名称。
            String name =  dataSourceDy.getString(ACCESS_VALUE_TABLE_NAME);
            // 13. 获取数据源的指标集合。
            DynamicObjectCollection fieldmeta = dataSourceDy.getDynamicObjectCollection(FIELD_META);
            // 14. 过滤并映射指标数据。
            List<Map<String, Object>> metrics = fieldmeta.stream()
                    .filter(Objects::nonNull)
                    .filter(object -> (METRIC.equals(object.getString(INDEX_TYPE))
                            && !displayNames.contains(object.getString(ACCESS_VALUE_KEY))))
                    .map(object -> {
                        Map<String, Object> map = new HashMap<>(16);
                        map.put(ACCESS_VALUE_KEY, object.getString(ACCESS_VALUE_KEY));
                        map.put(ACCESS_VALUE_VAL, object.getString(FCODE));
                        map.put(ACCESS_VALUE_FIELD_NAME, object.getString(ACCESS_VALUE_FIELD_NAME));
                        map.put(ACCESS_VALUE_FIELD_TYPE, finalTypeMap.get(object.getString(ACCESS_VALUE_KEY)));
                        map.put(ACCESS_VALUE_ID, pkValue);
                        map.put(ACCESS_VALUE_TABLE_NAME, name);
                        return map;
                    })
                    .filter(map -> addedKeys.add((String) map.get(ACCESS_VALUE_KEY)))
                    .collect(Collectors.toList());
            allMetric.addAll(metrics);
        });
        return allMetric;
    }


    /**
     * 检查是否有有效的数据实体
     *
     * @param aggdynamicObject 数据实体
     * @return true - 是
     */
    private boolean hasValidDateEntity(DynamicObject aggdynamicObject) {
        // 模型日期信息
        DynamicObjectCollection dateType = aggdynamicObject.getDynamicObjectCollection("dateentity");
        return dateType != null && !dateType.isEmpty();
    }

    /**
     * 清除当前所有指标
     */
    private void clearAllMetrics() {
        // Deletes every row, calculated ones included, from the last index down so remaining
        // indices stay valid.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey());
        if (entryEntity != null && !entryEntity.isEmpty()) {
            List<Integer> rowsToDelete = IntStream.range(0, entryEntity.size())
                    .boxed()
                    .collect(Collectors.toList());

            rowsToDelete.sort(Collections.reverseOrder());

            // 从后向前删除行
            for (int rowIndex : rowsToDelete) {
                this.getModel().deleteEntryRow(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey(), rowIndex);
            }
        }
        // 刷新子实体数据
        this.getView().updateView("subentryentity");
        this.getView().updateView(ENTRYENTITY1);
    }

    /**
     * 提取新数据源id集合
     *
     * @param aggdynamicObject 数据实体
     * @return 新数据源id集合
     */
    private Set<Long> extractNewDataSourceIds(DynamicObject aggdynamicObject) {
        // New source ids come from each date entry's "datasourceid" reference; entries without a
        // source are ignored.
        Set<Long> newDataSourceIds = new HashSet<>(16);
        // 模型日期信息-新
        DynamicObjectCollection dateType = aggdynamicObject.getDynamicObjectCollection("dateentity");
        if (dateType != null) {
            for (DynamicObject dateentity : dateType) {
                DynamicObject dataSource = (DynamicObject) dateentity.get("datasourceid");
                if (dataSource != null) {
                    Long dataSourceId = (Long) dataSource.getPkValue();
                    newDataSourceIds.add(dataSourceId);
                }
            }
        }
        return newDataSourceIds;
    }

    /**
     * 提取老数据源id集合
     *
     * @return 老数据源id集合
     */
    private Set<Long> extractOldDataSourceIds() {
        // Old source ids are those referenced by any sub-entry mapping currently on the form.
        Set<Long> oldDataSourceIds = new HashSet<>(16);
        DynamicObjectCollection entryentity1 = this.getModel().getEntryEntity(ENTRYENTITY1);
        if (entryentity1 != null) {
            for (DynamicObject entryid : entryentity1) {
                DynamicObjectCollection subEntitys = (DynamicObjectCollection) entryid.get("subentryentity");
                if (subEntitys != null && !subEntitys.isEmpty()) {
                    for (DynamicObject subEntry : subEntitys) {
                        Long datasourceidOld = (Long) subEntry.get("datasourceid");
                        if (datasourceidOld != null) {
                            oldDataSourceIds.add(datasourceidOld);
                        }
                    }

                }
            }
        }
        return oldDataSourceIds;
    }

    /**
     * 处理删除的数据源
     *
     * @param oldDataSourceIds 老数据源id
     * @param newDataSourceIds 新数据源id
     */
    private void processRemovedDataSources(Set<Long> oldDataSourceIds, Set<Long> newDataSourceIds) {
        // Removed sources are old minus new; only they are passed on for deletion.
        Set<Long> removedDataSourceIds = new HashSet<>(oldDataSourceIds);
        removedDataSourceIds.removeAll(newDataSourceIds);
        if (!removedDataSourceIds.isEmpty()) {
            this.deleteMetricsByDataSourceIds(removedDataSourceIds);
        }
    }

    /**
     * 处理新增的数据源
     *
     * @param oldDataSourceIds 老数据源id
     * @param newDataSourceIds 新数据源id
     */
    private void processAddedDataSources(Set<Long> oldDataSourceIds, Set<Long> newDataSourceIds, DynamicObject aggdynamicObject) {
        // 找出新增的数据源ID: 新集合中有，但旧集合中没有的
        Set<Long> addDataSourceIds = new HashSet<>(newDataSourceIds);
        addDataSourceIds.removeAll(oldDataSourceIds);
        if (addDataSourceIds.isEmpty()) {
            return;
        }

        List<Map<String, Object>> allIndicators = this.getAllIndicatorsLimitSourceIds(new ArrayList<>(addDataSourceIds));
        DynamicObjectCollection entryentityNew = this.getModel().getEntryEntity(ENTRYENTITY1);
        for (DynamicObject entryid : entryentityNew) {
            DynamicObjectCollection subEntitys = (DynamicObjectCollection) entryid.get("subentryentity");
            if (subEntitys == null || subEntitys.isEmpty()) {
                continue;
            }
            Map<Long, String> displayNames = new HashMap<>(16);
            Set<String> existingFieldNames = new HashSet<>(16);
            for (DynamicObject subEntityDy : subEntitys) {
                String metricfieldcodeOld = subEntityDy.getString("metricfieldcode");
                Long datasourceidOld = Long.parseLong(subEntityDy.getString("datasourceid"));
                // 字段编码为空时跳过
                if (StringUtils.isNotEmpty(metricfieldcodeOld)) {
                    // One data source load per mapping row; a mapping whose field code no longer
                    // exists in its source contributes no name.
                    DynamicObject load = BusinessDataServiceHelper.loadSingle(datasourceidOld, "cbi_datasource");
                    DynamicObjectCollection fieldMetasOld = load.getDynamicObjectCollection("fieldmeta");
                    String fieldNameOld = fieldMetasOld.stream().filter(object -> metricfieldcodeOld.equals(object.getString(FCODE))).findFirst().map(object -> object.getString(ACCESS_VALUE_KEY)).orElse(null);
                    if (StringUtils.isNotEmpty(fieldNameOld)) {
                        existingFieldNames.add(fieldNameOld);
                    }
                }
            }

            // 处理每个新数据源
            for (Long newDataSourceId : addDataSourceIds) {
                // 遍历已存在的字段名称
                for (String fieldName : existingFieldNames) {
                    // Keyed by source id, so when several names match in one added source, the
                    // last match processed replaces the earlier one for that row.
                    this.processDataSourceMapping(displayNames, fieldName, newDataSourceId);
                }
            }

            // 如果有需要添加的映射，处理它们
            if (!displayNames.isEmpty()) {
                // 计算新的最大优先级值
                int maxPriority = this.getMaxPriority(subEntitys);
                // 添加新的数据源映射条目
                this.addNewDataSourceEntries(displayNames, subEntitys, maxPriority);
            }
        }
        // New rows take the most common field type from getAllIndicatorsLimitSourceIds, while
        // their mappings come from createJoinMessage matching names across all metric fields.
        int[] res = this.updateMetricEntry(allIndicators);
        this.createJoinMessage(res);
    }

    /**
     * 获取最大优先级
     *
     * @param subEntitys 数据实体集合
     * @return 最大优先级
     */
    private int getMaxPriority(DynamicObjectCollection subEntitys) {
        // Highest existing priority, or 0 when there are no mappings, so appended priorities
        // continue after it.
        return subEntitys.stream()
                .mapToInt(subEntry -> (Integer) subEntry.get("priority"))
                .max()
                // 如果没有找到最大值，则返回默认值 0
                .orElse(0);
    }

    /**
     * 添加新的数据源映射条目
     *
     * @param displayNames 数据集合
     * @param subEntitys   数据源集合
     * @param maxPriority  最大优先级
     */
    private void addNewDataSourceEntries(Map<Long, String> displayNames, DynamicObjectCollection subEntitys, int maxPriority) {

        // 遍历新映射集合 将新映射添加到实体集合中
        for (Map.Entry<Long, String> entry : displayNames.entrySet()) {
            Long datasourceid = entry.getKey();
            String metricfieldcode = entry.getValue();
            DynamicObject subEntryItem = subEntitys.addNew();
            subEntryItem.set("metricfieldcode", metricfieldcode);
            subEntryItem.set("datasourceid", datasourceid);
            subEntryItem.set("priority", maxPriority + 1);
            maxPriority++;
        }
    }

    /**
     * 处理数据源字段映射
     *
     * @param displayNames   显示名映射表
     * @param fieldNameOld   旧数据源字段值
     * @param newDataSourceId 新数据源id
     */
    private void processDataSourceMapping(Map<Long, String> displayNames, String fieldNameOld, Long newDataSourceId) {
        // 加载数据源
        DynamicObject dataSourceObj = BusinessDataServiceHelper.loadSingle(newDataSourceId, "cbi_datasource");

        if (dataSourceObj != null) {
            // 获取数据源中的指标集合
            DynamicObjectCollection fieldmeta = dataSourceObj.getDynamicObjectCollection("fieldmeta");

            // 遍历指标集合寻找匹配字段
            fieldmeta.forEach(object -> {
                if (!(METRIC.equals(object.getString(INDEX_TYPE)) && fieldNameOld.equals(object.getString("displayname")))) {
                    return;
                }

                // 找到匹配字段，添加映射
                displayNames.put((Long) dataSourceObj.getPkValue(), object.getString("code"));
            });
        }
    }

    /**
     * Sends the cached diff in order add, delete, update, skipping a list that is absent, empty or
     * "[]"; each list becomes one notification. Deleted codes are also removed from the dimension
     * attribution bill. The cache was written by fastjson and is read by Jackson, so
     * MetricDataModelDTO property names must read back the same way. A JSON error is logged and
     * rethrown as a business exception, stopping the later steps.
     */
    private void updateAgent() {
        try {
            String addMetricCache = this.getView().getPageCache().get(ADD_COMPUTER_METRIC_CACHE);
            if (addMetricCache != null && !addMetricCache.isEmpty() && !"[]".equals(addMetricCache)) {
                ObjectMapper objectMapper = new ObjectMapper();
                List<MetricDataModelDTO> addMetricList = objectMapper.readValue(addMetricCache, new TypeReference<List<MetricDataModelDTO>>() {
                });
                SourceChangeContentDTO sourceChangecontentDTO = this.buildAddMetricChangeContent(addMetricList);
                AgentService.dataModelChangeNotify(sourceChangecontentDTO, new AgentModelSyncResult());
            }

            String deletesCache = this.getView().getPageCache().get(DELETE_COMPUTER_METRIC_CACHE);
            if (deletesCache != null && !deletesCache.isEmpty() && !"[]".equals(deletesCache)) {
                ObjectMapper objectMapper = new ObjectMapper();
                List<MetricDataModelDTO> deletes = objectMapper.readValue(deletesCache, new TypeReference<List<MetricDataModelDTO>>() {
                });
                SourceChangeContentDTO sourceChangecontentDTO = this.buildDeleteMetricChangeContent(deletes);
                AgentService.dataModelChangeNotify(sourceChangecontentDTO, new AgentModelSyncResult());
                this.deleteAttrMetricByCode(deletes);
            }

            String updateMetricNameCache = this.getView().getPageCache().get(UPDATE_COMPUTER_METRIC_CACHE);
            if (updateMetricNameCache != null && !updateMetricNameCache.isEmpty() && !"[]".equals(updateMetricNameCache)) {
                ObjectMapper objectMapper = new ObjectMapper();
                List<MetricDataModelDTO> updateMetricList = objectMapper.readValue(updateMetricNameCache, new TypeReference<List<MetricDataModelDTO>>() {
                });
                SourceChangeContentDTO sourceChangecontentDTO = this.buildUpdateMetricChangeContent(updateMetricList);
                AgentService.dataModelChangeNotify(sourceChangecontentDTO, new AgentModelSyncResult());
            }
        } catch (JsonProcessingException e) {
            logger.error("通知智能体更新失败:{}", e.getMessage());
            throw new KDBizException("通知智能体更新失败:{}");
        }

    }

    /**
     * Removes deleted metric codes from the comma-separated list on the model's dimension
     * attribution bill and saves it. Example: ",m1,m2,m3," with m2 deleted becomes ",m1,m3,". The
     * model id falls back to 0 when the data model field is empty.
     */
    private void deleteAttrMetricByCode(List<MetricDataModelDTO> deletes) {
        Long dataModelId = Optional.ofNullable((DynamicObject) this.getModel().getValue(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey()))
                .map(dynamicObject -> (Long) dynamicObject.getPkValue())
                .orElseGet(() -> 0L);


        QFilter qFilter = new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(), "=", dataModelId);
        DynamicObject dimensionConfig = BusinessDataServiceHelper.loadSingle(DataSourceNDimensionConfigEnum.DIMENSION_ATTRIBUTION_BILL.getKey(),
                new QFilter[]{qFilter}
        );

        String dimensionConfigString = dimensionConfig.get(EXCLUDE_METRIC).toString();
        List<String> result = Arrays.stream(dimensionConfigString.split(","))
                .filter(s -> !s.trim().isEmpty())
                .collect(Collectors.toList());
        for (MetricDataModelDTO metricDataModelDTO : deletes) {
            // List.remove(Object) drops only the first occurrence of a code.
            if (result.contains(metricDataModelDTO.getMetricCode())) {
                result.remove(metricDataModelDTO.getMetricCode());
            }
        }
        String newDimensionConfigString = listToCommaSeparatedString(result);

        // Joining a single string returns it unchanged, so the stored value is exactly the wrapped
        // list.
        dimensionConfig.set(EXCLUDE_METRIC, String.join(",", newDimensionConfigString));
        SaveServiceHelper.save(new DynamicObject[]{dimensionConfig});

    }

    /**
     * Wraps the items in leading and trailing commas, e.g. ["a","b"] gives ",a,b,"; a null or
     * empty list gives ",".
     */
    public static String listToCommaSeparatedString(List<String> list) {
        if (list == null || list.isEmpty()) {
            return ",";
        }
        return "," + String.join(",", list) + ",";
    }

    @NotNull
    private SourceChangeContentDTO buildAddMetricChangeContent(List<MetricDataModelDTO> addMetricList) {
        Long dataModelId = Optional.ofNullable((DynamicObject) this.getModel().getValue(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey()))
                .map(dynamicObject -> (Long) dynamicObject.getPkValue())
                .orElseGet(() -> 0L);
        SourceChangeContentDTO sourceChangeContentDTO = new SourceChangeContentDTO();
        sourceChangeContentDTO.setDataModelId(dataModelId);
        List<SourceChangeItemDTO> sourceChangeItemDTOList = new ArrayList<>(16);
        for (MetricDataModelDTO metricDataModelDTO : addMetricList) {
            SourceChangeItemDTO sourceChangeItemDTO = new SourceChangeItemDTO();
            sourceChangeItemDTO.setChangeType(SourceChangeType.NEW_ADD_METRIC);
            sourceChangeItemDTO.setCode(metricDataModelDTO.getMetricCode());
            Long entryId = AgentMapper.getEntryIdByMetricCode(metricDataModelDTO.getMetricCode(), dataModelId);
            sourceChangeItemDTO.setId(entryId);
            sourceChangeItemDTO.setNewValue(metricDataModelDTO.getDisplayName());
            sourceChangeItemDTO.setNewIndexType(metricDataModelDTO.getFieldType());
            sourceChangeItemDTOList.add(sourceChangeItemDTO);
        }
        sourceChangeContentDTO.setChanges(sourceChangeItemDTOList);
        return sourceChangeContentDTO;
    }

    @NotNull
    private SourceChangeContentDTO buildDeleteMetricChangeContent(List<MetricDataModelDTO> deletes) {
        Long dataModelId = Optional.ofNullable((DynamicObject) this.getModel().getValue(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey()))
                .map(dynamicObject -> (Long) dynamicObject.getPkValue())
                .orElseGet(() -> 0L);
        SourceChangeContentDTO sourceChangeContentDTO = new SourceChangeContentDTO();
        sourceChangeContentDTO.setDataModelId(dataModelId);
        List<SourceChangeItemDTO> sourceChangeItemDTOList = new ArrayList<>(16);
        for (MetricDataModelDTO metricDataModelDTO : deletes) {
            SourceChangeItemDTO sourceChangeItemDTO = new SourceChangeItemDTO();
            sourceChangeItemDTO.setChangeType(SourceChangeType.DELETE_METRIC);
            sourceChangeItemDTO.setId(metricDataModelDTO.getEntryId());
            sourceChangeItemDTO.setOldValue(metricDataModelDTO.getDisplayName());
            sourceChangeItemDTO.setCode(metricDataModelDTO.getMetricCode());
            sourceChangeItemDTO.setNewIndexType(metricDataModelDTO.getFieldType());
            sourceChangeItemDTOList.add(sourceChangeItemDTO);
        }
        sourceChangeContentDTO.setChanges(sourceChangeItemDTOList);
        return sourceChangeContentDTO;
    }

    @NotNull
    private SourceChangeContentDTO buildUpdateMetricChangeContent(List<MetricDataModelDTO> updateMetricList) {
        Long dataModelId = Optional.ofNullable((DynamicObject) this.getModel().getValue(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey()))
                .map(dynamicObject -> (Long) dynamicObject.getPkValue())
                .orElseGet(() -> 0L);
        SourceChangeContentDTO sourceChangeContentDTO = new SourceChangeContentDTO();
        sourceChangeContentDTO.setDataModelId(dataModelId);
        List<SourceChangeItemDTO> sourceChangeItemDTOList = new ArrayList<>(16);
        for (MetricDataModelDTO metricDataModelDTO : updateMetricList) {
            SourceChangeItemDTO sourceChangeItemDTO = new SourceChangeItemDTO();
            sourceChangeItemDTO.setChangeType(SourceChangeType.UPDATE_DISPLAY_NAME);
            sourceChangeItemDTO.setId(metricDataModelDTO.getEntryId());
            sourceChangeItemDTO.setOldValue(metricDataModelDTO.getDisplayName());
            sourceChangeItemDTO.setCode(metricDataModelDTO.getMetricCode());
            String metricNewName = AgentMapper.getMetricNameIdByMetricCode(metricDataModelDTO.getMetricCode(), dataModelId);
            sourceChangeItemDTO.setNewValue(metricNewName);
            sourceChangeItemDTO.setNewIndexType(metricDataModelDTO.getFieldType());
            sourceChangeItemDTOList.add(sourceChangeItemDTO);
        }
        sourceChangeContentDTO.setChanges(sourceChangeItemDTOList);
        return sourceChangeContentDTO;
    }


    /**
     * Synchronization runs only when the config value is exactly "true"; missing values default to
     * "false", and every other value is logged and treated as off.
     */
    private static boolean isSynchronizationUpdate() {
        String isOpen = ChatBiConfig.getConfigValue(SYNCHRONIZATION_UPDATE, "false");
        if (!"true".equals(isOpen)) {
            logger.info("指标模型变更同步已关闭");
            return false;
        }
        return true;
    }

}
