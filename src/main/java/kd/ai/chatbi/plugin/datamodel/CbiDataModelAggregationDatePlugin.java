/*
 * Form plugin for a grid in which each row binds a data source to the date dimension used for
 * aggregation, and derives that row's date format. Data sources can be chosen through the in-row
 * F7 or through the multi-select list that the new-entry operation opens. Either way
 * setDateTypeEntity runs, picks the field whose display name equals DATE_FIELD, and resolves its
 * format by one of three routes that SaasIndicatorDataSourceUtil selects: single-index SaaS
 * metric, multi-index SaaS metric, or a dimension value checked by DateFormatUtil. Choosing a date
 * field by hand in the combo goes through propertyChanged and dateValueCheck, which use the same
 * three routes for the chosen field. The combo is filled from the field metadata of the bound
 * sources via getDataSourceData and getDimensions. Save is blocked until every row has both a
 * source and a date field, and deleting rows that have sources first asks for confirmation, with a
 * page-cache flag letting the repeated operation through.
 */
package kd.ai.chatbi.plugin.datamodel;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.chatbi.common.DataModelMetricMapUtil;
import kd.ai.chatbi.common.SaasIndicatorDataSourceUtil;
import kd.ai.chatbi.common.enums.DataSourceNDimensionConfigEnum;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.sdk.trdmetric.model.TrdMultiMetric;
import kd.ai.chatbi.service.DataModelService;
import kd.ai.chatbi.trdmetric.service.TrdMetricInvokeService;
import kd.ai.chatbi.utils.DateFormatUtil;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Listens for F7 selection on the data source field and for cell clicks on the date grid. Apart
 * from the form model, the only state it keeps across requests is the delete-confirmation flag in
 * the page cache.
 */
public class CbiDataModelAggregationDatePlugin extends AbstractFormPlugin implements AfterF7SelectListener, BeforeF7SelectListener, CellClickListener {
    private static final Log logger = LogFactory.getLog(CbiDataModelAggregationDatePlugin.class);
    private static final String DATA_MODEL = "cbi_agent_datamodel";
    private static final String METRIC_MAP = "cbi_datamodel_metricmap";
    /**
     * Shared instance, safe for concurrent reads once configured; it is used only to parse the
     * multi-index metric model JSON into TrdMultiMetric.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final String FIELD_META = "fieldmeta";
    private static final String CBI_DATASOURCE = "cbi_datasource";
    private static final String CBI_METRIC_RENAME = "cbi_metric_rename";
    private static final String DISPLAY_NAME = "displayname";
    private static final String BIND_DATASOURCE_CALL_BACK = "bindDataSourceCallBack";
    private static final String FOCUS_METRIC_ID_CACHE = "focusMetricIdCache";
    private static final String SEARCH = "searchindicator";
    /**
     * Prefix for log lines about the dimension values read during date-format detection.
     */
    private static final String DATE_INFO_LOG = "CbiDataModelAggregationDatePlugin:Date_value:";
    private static final String AGGREGATION_DATE_LOG = "CbiDataModelAggregationDatePlugin:";
    /**
     * Display name a field must carry to be auto-picked as the aggregation date when a data source
     * is bound; the SaaS auto-pick routes also write it as the row's combo value.
     */
    private static final String DATE_FIELD = "日期";
    private static final String FIELD_CODE = "fieldcode";
    private static final String INDEX_TYPE = "indextype";
    private static final String DIMENSIONS = "DIMENSION";
    private static final String METRIC = "METRIC";
    private static final String DATA_MODEL_CONTROL = "datamodel";
    protected static final String FILTER_EQUAlS = "67";
    private static final String SAVE = "save";
    private static final String MODIFY = "modify";
    private static final String DELETE_ENTRY_ROW = "deleteentry";
    private static final String NEW_ENTRY = "newentry";
    private static final String DELETE_ENTRY_ROW_CALLBACK = "deleteentrycallback";
    /**
     * Page-cache key that holds "true" only between a confirmed delete and the re-invoked delete
     * operation; see deleteEntryRow.
     */
    private static final String DELETE_ENTRY_ROW_CACHE = "deleteentrycache";
    private static final String DELETE_METRIC = "deletemetric";
    private static final String ADD_METRIC = "addmetric";
    private static final String RENAME = "rename";
    private static final String CBI_DATAMODEL_ADDMETRIC = "cbi_datamodel_addmetric";
    private static final String DAY = "DAY";
    private static final String MONTH = "MONTH";
    private static final String YEAR = "YEAR";
    private static final String SYSTEM_CALCULATE = "SYSTEM_CALCULATE";
    private static final String METRIC_TREE_CACHE = "MetricTreeCache";
    private static final String DIMENSION_TREE_CACHE = "DimensionTreeCache";
    private static final String AGGREGATION_DATE = "aggregationDate";
    /**
     * Same text as DISPLAY_NAME, so both constants address the same map entry and fieldmeta
     * property.
     */
    protected static final String ACCESS_VALUE_COLUMN = "displayname";
    protected static final String ACCESS_VALUE_LIST = "accessValueList";
    protected static final String IS_MULTI_SELECT = "ismul";
    protected static final String ACCESS_VALUE_KEY = "displayname";
    protected static final String ACCESS_VALUE_FIELD_NAME = "fieldname";
    protected static final String ACCESS_VALUE_FIELD_TYPE = "fieldtype";
    private static final String VALUE_SOURCE_TYPE = "valuesourcetype";
    /**
     * Same text as FIELD_CODE, so map.get(ACCESS_VALUE_VAL) reads the field-code entry built in
     * getDimensions.
     */
    protected static final String ACCESS_VALUE_VAL = "fieldcode";
    /**
     * Fieldmeta property holding the field's code. The auto-pick and combo paths store it in
     * GROUP_BY_DATE_FIELD_KEY, while the display name goes into GROUP_BY_DATE_FIELD.
     */
    protected static final String DATASOURCE_COED = "code";
    protected static final String ACCESS_VALUE_ID = "id";
    protected static final String ACCESS_VALUE_TABLE_NAME = "name";
    /**
     * Key for a row index that is carried as a string; setDateDimensionField parses it back with
     * Integer.parseInt.
     */
    protected static final String ROW = "row";
    protected static final String RETURN_DATA = "returnData";
    private static final String DATE_FIELD_TYPE_CALLBACK = "dateFieldTypeCallBack";
    private static final String ACCESS_MODE_CALLBACK = "accessModeCallback";
    private static final String DIMENSION_TYPE_DATE = "DATE";
    private static final String DIMENSION_TYPE_NORMAL = "NORMAL";
    private static final String DIMENSION_TYPE = "dimensionType";
    private static final String COMBO_ITEM_CACHE = "comboItemCache";
    private static final String CBI_TRD_METRIC = "cbi_trd_metric";
    private static final String METRIC_CONTENT = "metriccontent";
    /**
     * Format used when the value source is system time, and the display format chosen for the DAY
     * aggregation type.
     */
    private static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
    /**
     * Data source property passed, together with the field code, to getTrdMultiMetricDateFormat on
     * the multi-index route.
     */
    private static final String TRD_INDEX_ID = "trdindexid";

    /**
     * Attaches this plugin to the data source F7 (before and after select) and to cell clicks on
     * the date grid. Without these registrations the picker filtering, the auto-pick and the combo
     * narrowing below never run.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit prodVerF7 = this.getView().getControl(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey());
        prodVerF7.addAfterF7SelectListener(this);
        prodVerF7.addBeforeF7SelectListener(this);
        EntryGrid dataset = this.getControl(DataSourceNDimensionConfigEnum.DATE_TYPE_ENTITY.getKey());
        dataset.addCellClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * Dispatches on the operation key. A failed save validation cancels the save. deleteentry may
     * cancel itself in order to ask for confirmation. newentry opens the multi-select data source
     * list, whose result is handled in closedCallBack. Any other operation passes through
     * untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        switch (opKey) {
            case SAVE:
                if (!(save())) {
                    args.setCancel(true);
                }
                break;
            case DELETE_ENTRY_ROW:
                deleteEntryRow(args);
                break;
            case NEW_ENTRY:
                addDataSource();
                break;
        }
    }

    /**
     * Opens the data source list as a modal multi-select lookup. The chosen rows come back to
     * closedCallBack under BIND_DATASOURCE_CALL_BACK.
     */
    private void addDataSource() {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId("cbi_datasource");
        listShowParameter.setCaption("绑定数据源");
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setShowTitle(false);
        listShowParameter.setMultiSelect(true);
        listShowParameter.setLookUp(true);
        listShowParameter.setShowApproved(true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setCustomParam("openSource", "dataModel");
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("660");
        inlineStyleCss.setWidth("1200");
        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        // Excludes sources already bound in the grid. A null result means the grid has no rows,
        // and then no filter is set.
        List<QFilter> qFilters = getDataSourceQFilter();
        if (qFilters != null) {
            listShowParameter.getListFilterParameter().setQFilters(qFilters);
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, CbiDataModelAggregationDatePlugin.BIND_DATASOURCE_CALL_BACK);
        listShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(listShowParameter);

    }

    /**
     * Runs in two passes. On the first pass, if any selected row has a data source, the operation
     * is cancelled and a confirmation is shown; on Yes, confirmCallBack sets the cache flag and
     * re-invokes deleteentry. The second pass sees the flag, resets it to "false" and returns
     * without cancelling, so the delete goes through exactly once.
     */
    private void deleteEntryRow(BeforeDoOperationEventArgs args) {
        String cache = this.getView().getPageCache().get(DELETE_ENTRY_ROW_CACHE);
        // The comparison ignores case. Any other value, including null when the flag was never
        // set, falls through to the normal checks.
        if ("true".equalsIgnoreCase(cache)) {
            this.getView().getPageCache().put(DELETE_ENTRY_ROW_CACHE, "false");
            return;
        }
        EntryGrid entryGrid = this.getControl(DataSourceNDimensionConfigEnum.DATE_TYPE_ENTITY.getKey());
        int[] selectRows = entryGrid.getSelectRows();
        // Nothing is selected, so the operation is cancelled and no rows are deleted.
        if (selectRows == null || selectRows.length == 0) {
            args.setCancel(true);
            return;
        }
        // True only when every selected row lacks a data source. Example: rows 0 and 2 are
        // selected and only row 2 has a source, which maps to true and false; true && false gives
        // false, so the confirmation is shown. selectRows is non-empty here, so get() on the
        // reduced Optional always has a value.
        Boolean isAllEmpty = Arrays.stream(selectRows)
                .mapToObj(row -> (DynamicObject) this.getModel().getValue(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey(), row))
                .map(Objects::isNull)
                .reduce((a, b) -> a && b).get();
        // Only rows without a source are selected, so the delete proceeds without confirmation.
        if (isAllEmpty) {
            return;
        }
        ConfirmCallBackListener confirmListener = new ConfirmCallBackListener(DELETE_ENTRY_ROW_CALLBACK, this);
        this.getView().showConfirm("数据源被删除后，会导致关联该数据源的维度、指标的配置信息全部被删除，请谨慎操作，确定要继续吗？", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmListener);
        // This pass is cancelled whatever the user later answers; a Yes re-runs the operation
        // through confirmCallBack.
        args.setCancel(true);
    }

    /**
     * Handles only the delete confirmation. The flag must be set before invokeOperation, otherwise
     * the re-entered deleteEntryRow would prompt again. Cancel leaves the flag unset, and nothing
     * is deleted.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        if (callBackId.equals(DELETE_ENTRY_ROW_CALLBACK)
                && result == MessageBoxResult.Yes) {
            this.getView().getPageCache().put(DELETE_ENTRY_ROW_CACHE, "true");
            this.getView().invokeOperation(DELETE_ENTRY_ROW);
        }
    }

    /**
     * After a successful save, the model cache is refreshed.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs after) {
        super.afterDoOperation(after);
        String opKey = FormUtils.getOpKey(after);
        if (SAVE.equals(opKey)) {
            this.getModel().updateCache();
        }
    }

    /**
     * Fills the date-field combo with the display names of DIMENSION fields from every bound
     * source; cellClick later narrows the list to the clicked row's source. With no rows,
     * getDataSourceData returns null and the combo gets an empty list.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        List<Map<String, Object>> dataSourceData = getDataSourceData(DIMENSIONS);
        ComboEdit comboEdit = this.getControl(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD.getKey());
        comboEdit.setComboItems(getComboItems(dataSourceData));
    }

    /**
     * On the first failed check it notifies the parent view and returns false. The checks run from
     * the most specific message to the most general, so a row failing several gets the specific
     * one.
     */
    private boolean save() {
        DynamicObjectCollection dateEntity = this.getModel()
                .getEntryEntity(DataSourceNDimensionConfigEnum.DATE_TYPE_ENTITY.getKey());
        // Indexes of rows that have a date field set but no data source; the message treats these
        // as sources that no longer exist in the system.
        int[] emptyRows = IntStream.range(0, dateEntity.size())
                .filter(i -> dateEntity.get(i).getDynamicObject(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey()) == null)
                .filter(i -> StringUtils.isNotBlank(dateEntity.get(i).getString(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD.getKey())))
                .toArray();
        if (emptyRows.length != 0) {
            StringBuilder sb = new StringBuilder();
            // Builds a 1-based row list. For example, indexes 1 and 4 give 【第2行】、【第5行】、 and the
            // substring below drops the final separator.
            Arrays.stream(emptyRows).forEach(i -> {
                sb.append(String.format("【第%s行】", i + 1)).append("、");
            });
            this.getView().getParentView().showErrorNotification("数据源&日期配置中" + sb.substring(0, sb.length() - 1) + "所配置的数据源数据在系统中不存在，可能已经被删除。");
            return false;
        }
        // Any remaining row without a data source, including rows that also have no date field.
        List<DynamicObject> emptyObj = dateEntity.stream().filter(obj -> obj.getDynamicObject(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey()) == null)
                .collect(Collectors.toList());
        if (!emptyObj.isEmpty()) {
            this.getView().getParentView().showTipNotification("请按要求填写“数据源名称”。");
            return false;
        }
        // All rows have a source at this point, so this catches rows whose date field is blank
        // according to StringUtils.isBlank.
        List<DynamicObject> emptyDate = dateEntity.stream()
                .filter(obj -> StringUtils.isBlank(obj.getString(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD.getKey())))
                .collect(Collectors.toList());
        if (!emptyDate.isEmpty()) {
            this.getView().getParentView().showTipNotification("请按要求填写“聚合日期映射字段”。");
            return false;
        }
        return true;
    }

    /**
     * A click on the date-field cell reloads the combo for that row alone, so the dropdown offers
     * only the fields of the row's own data source.
     */
    public void cellClick(CellClickEvent cellClickEvent) {
        int row = cellClickEvent.getRow();
        String fieldKey = cellClickEvent.getFieldKey();
        if (DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD.getKey().equalsIgnoreCase(fieldKey)) {
            setDateFieldAccessValue(row);
        }
    }

    /**
     * Primary key of the row's data source, or 0 when the row has none; the cast expects the key
     * to be a Long.
     */
    private long getDataSourceId(int row) {
        DynamicObject dataSource = (DynamicObject) this.getModel().getValue(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey(), row);
        return Optional.ofNullable(dataSource)
                .map(DataEntityBase::getPkValue)
                .map(Long.class::cast)
                .orElseGet(() -> 0L);
    }

    /**
     * If the row has no data source, the combo is emptied and the user is told to choose a source
     * first. Otherwise the combo is filtered to that source's fields.
     */
    private void setDateFieldAccessValue(int row) {
        DynamicObject dataSource = (DynamicObject) this.getModel().getValue(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey(), row);
        if (dataSource == null) {
            ComboEdit comboEdit = this.getControl(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD.getKey());
            comboEdit.setComboItems(Collections.emptyList());
            this.getView().showTipNotification("请先选择数据源");
            return;
        }
        setNameCombo(row);
    }

    /**
     * Watches two fields. A new date-field choice is validated and its format resolved by
     * dateValueCheck; a new aggregation type sets the matching display format.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD.getKey().equals(name)) {
            // Only the first change-set entry is read. An empty value, which setDateFieldEmpty
            // writes, returns here, so clearing the field does not re-run the check.
            String newDate = Objects.toString(e.getChangeSet()[0].getNewValue(), null);
            if (newDate == null || newDate.isEmpty()) {
                return;
            }
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            dateValueCheck(newDate, rowIndex);
        }
        if (DataSourceNDimensionConfigEnum.AGGREGATION_DATA_TYPE.getKey().equals(name)) {
            String newValue = Objects.toString(e.getChangeSet()[0].getNewValue(), null);
            if (newValue == null || newValue.isEmpty()) {
                return;
            }
            // DAY maps to yyyy-MM-dd, MONTH to yyyy-MM, and any other value, YEAR included, to
            // yyyy.
            String format = "yyyy";
            if (DAY.equals(newValue)) {
                format = DEFAULT_DATE_FORMAT;
            } else if (MONTH.equals(newValue)) {
                format = "yyyy-MM";
            } else {
                format = "yyyy";
            }
            // Written without a row index, unlike the per-row grid fields.
            this.getModel().setValue(DataSourceNDimensionConfigEnum.AGGREGATION_DATA_TYPE_FORMAT.getKey(), format);
        }
    }

    /**
     * Resolves the format for a date field chosen by hand in one row. The chosen display name is
     * matched against the DIMENSION fields of that row's source, and no rows or no match clears
     * the row. The source's indicator type then picks how the format is found, and the field key
     * and format are written to the row.
     */
    private void dateValueCheck(String newDate, int row) {
        List<Map<String, Object>> dataSourceData = getDataSourceData(DIMENSIONS);
        if (dataSourceData == null || dataSourceData.isEmpty()) {
            setDateFieldEmpty(row);
            return;
        }
        // Precondition: the row has a data source, since the combo is only filled with fields for
        // rows that have one.
        long pkValue = (long) ((DynamicObject) this.getModel().getValue(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey(), row)).getPkValue();
        // getDataSourceData covers every row, so the id filter keeps only this row's source.
        // Example: rows bound to sources 101 and 202 both expose the chosen name, and for the row
        // holding 101 only the 101 entry survives.
        Optional<Map<String, Object>> first = dataSourceData.stream()
                .filter(map -> {
                    return map.get(ACCESS_VALUE_ID).toString().equals(String.valueOf(pkValue));
                })
                .filter(map -> {
                    return newDate.equals(map.get(DISPLAY_NAME));
                })
                .findFirst();
        if (!first.isPresent()) {
            setDateFieldEmpty(row);
            return;
        }
        SaasIndicatorDataSourceUtil.IndicatorType indicatorType = SaasIndicatorDataSourceUtil.getIndicatorType(pkValue);
        logger.info("CbiDataModelAggregationDatePlugin:indicatorType:{}, metricRow:{}", indicatorType, first.get());
        // Single-index SaaS route. A SYSTEM_TIME value source (compared ignoring case) always uses
        // yyyy-MM-dd; otherwise the format comes from the source's metric model.
        if (indicatorType == SaasIndicatorDataSourceUtil.IndicatorType.SAAS_SINGLE_INDEX) {
            Map<String, Object> metricRow = first.get();
            if ("SYSTEM_TIME".equalsIgnoreCase(metricRow.get(VALUE_SOURCE_TYPE).toString())) {
                setSaasGroupDate(row, metricRow.get(DATASOURCE_COED).toString(), DEFAULT_DATE_FORMAT, metricRow.get(DISPLAY_NAME).toString());
                return;
            }
            DynamicObject trdMetric = DataModelService.queryTrdMetric(pkValue);
            // Same key as pkValue, read again as a Long for the origin-name lookup.
            Long dataModelId = (Long) ((DynamicObject) this.getModel().getValue(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey(), row)).getPkValue();
            String name = DataModelService.querySaasIndicatorOriginName(dataModelId);
            String dateFormat = DataModelService.getTrdMetricDateFormat(DataModelService.getMetricModel(trdMetric), metricRow.get(ACCESS_VALUE_VAL).toString(), name);
            // A format that is missing or invalid clears the row instead of being stored.
            if (!DateFormatUtil.isValidTimeFormat(dateFormat)) {
                setDateFieldEmpty(row);
                return;
            }
            // The two writes are made in init mode, so the grid is refreshed explicitly
            // afterwards. The display name the user chose is left as it is.
            this.getModel().beginInit();
            this.getModel().setValue(DataSourceNDimensionConfigEnum.DATE_FORMAT.getKey(), dateFormat, row);
            this.getModel().setValue(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD_KEY.getKey(), metricRow.get(DATASOURCE_COED).toString(), row);
            this.getModel().endInit();
            this.getView().updateView(DataSourceNDimensionConfigEnum.DATE_TYPE_ENTITY.getKey());
        } else if (indicatorType == SaasIndicatorDataSourceUtil.IndicatorType.SAAS_MULTI_INDEX) {
            Map<String, Object> metricRow = first.get();
            try {
                String metricModelJson = TrdMetricInvokeService.invoke(String.valueOf(pkValue), "getMetricModel", null);
                logger.info("CbiDataModelAggregationDatePlugin:metriclModelJson: {}", metricModelJson);
                TrdMultiMetric trdMultiMetric = CbiDataModelAggregationDatePlugin.OBJECT_MAPPER
                        .readValue(metricModelJson, new TypeReference<TrdMultiMetric>() {
                        });
                String trdIndexId = ((DynamicObject) this.getModel().getValue(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey(), row))
                        .getString(TRD_INDEX_ID);
                String dateFormat = DataModelService.getTrdMultiMetricDateFormat(trdMultiMetric, metricRow.get(ACCESS_VALUE_VAL).toString(), trdIndexId);
                logger.info("CbiDataModelAggregationDatePlugin:dateFormat: {}", dateFormat);
                if (!DateFormatUtil.isValidTimeFormat(dateFormat)) {
                    setDateFieldEmpty(row);
                    return;
                }
                this.getModel().beginInit();
                this.getModel().setValue(DataSourceNDimensionConfigEnum.DATE_FORMAT.getKey(), dateFormat, row);
                this.getModel().setValue(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD_KEY.getKey(), metricRow.get(DATASOURCE_COED).toString(), row);
                this.getModel().endInit();
                this.getView().updateView(DataSourceNDimensionConfigEnum.DATE_TYPE_ENTITY.getKey());

            } catch (Exception e) {
                logger.error("CbiDataModelAggregationDatePlugin:" + e.getMessage());
                throw new KDBizException("获取Saas指标失败。");
            }
        } else {
            List<String> list;
            try {
                list = DataModelMetricMapUtil.queryDimensionValue(pkValue, first.get().get(ACCESS_VALUE_VAL).toString(), 1);
            } catch (Exception e) {
                logger.error(DATE_INFO_LOG + e.getMessage());
                list = Collections.emptyList();
            }
            if (list == null || list.isEmpty()) {
                getView().showTipNotification("请检查维度值格式");
                logger.info(DATE_INFO_LOG + (list == null ? "null" : "empty"));
                setDateFieldEmpty(row);
                return;
            }
            logger.info(DATE_INFO_LOG + list.get(0));
            String timeFormat = DateFormatUtil.checkTimeFormat(list.get(0), first.get().get(ACCESS_VALUE_FIELD_TYPE).toString());
            // "Error" is the result that marks a value whose format could not be detected.
            if (timeFormat.equals("Error")) {
                getView().showTipNotification("请检查维度值格式");
                setDateFieldEmpty(row);
                return;
            }
            // Written outside init mode and without a view refresh, unlike the SaaS routes.
            this.getModel().setValue(DataSourceNDimensionConfigEnum.DATE_FORMAT.getKey(), timeFormat, row);
            this.getModel().setValue(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD_KEY.getKey(), first.get().get(DATASOURCE_COED), row);
        }
    }

    /**
     * Clears the display name, key and format of one row together, so no stale key or format
     * survives a cleared choice.
     */
    private void setDateFieldEmpty(int row) {
        this.getModel().setValue(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD.getKey(), "", row);
        this.getModel().setValue(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD_KEY.getKey(), "", row);
        this.getModel().setValue(DataSourceNDimensionConfigEnum.DATE_FORMAT.getKey(), "", row);
    }

    /**
     * Gets the dimension fields of all rows, each tagged with its source's id, and keeps those
     * matching the row's own source.
     */
    private void setNameCombo(int row) {
        List<Map<String, Object>> nameCombo = getDataSourceData(DIMENSIONS);
        ComboEdit comboEdit = this.getControl(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD.getKey());
        // With no rows in the grid there are no fields, so the combo is emptied.
        if (nameCombo == null || nameCombo.isEmpty()) {
            comboEdit.setComboItems(Collections.emptyList());
            return;
        }
        long pkValue = (long) ((DynamicObject) this.getModel().getValue(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey(), row)).getPkValue();
        List<Map<String, Object>> comboItem = nameCombo.stream().filter(map -> {
            return map.get(ACCESS_VALUE_ID).toString().equals(String.valueOf(pkValue));
        }).collect(Collectors.toList());

        comboEdit.setComboItems(getComboItems(comboItem));
    }

    /**
     * Caption and value are both the field's display name, which is why dateValueCheck matches the
     * chosen value against DISPLAY_NAME rather than against a code. Null or empty input yields an
     * empty list.
     */
    private List<ComboItem> getComboItems(List<Map<String, Object>> data) {
        if (data == null || data.size() <= 0) {
            return Collections.emptyList();
        }
        return data.stream().map(item -> {
                    return new ComboItem(new LocaleString(item.get(DISPLAY_NAME).toString()), new LocaleString(item.get(DISPLAY_NAME).toString()).getLocaleValue());
                })
                .collect(Collectors.toList());
    }

    /**
     * Opens cbi_datamodel_accessval modally, passing the rows to show, the multi-select flag, the
     * column to display and the row index as a string. Its result returns to closedCallBack under
     * the given callback id.
     */
    private void openAccessValueForm(String caption, List<Map<String, Object>> data, String columnName, String callBack, int row, boolean isMultiSelect) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cbi_datamodel_accessval");
        parameter.setCaption(caption);
        parameter.setCloseCallBack(new CloseCallBack(this, callBack));
        parameter.setCustomParam(ACCESS_VALUE_LIST, data);
        parameter.setCustomParam(IS_MULTI_SELECT, isMultiSelect);
        parameter.setCustomParam(ACCESS_VALUE_KEY, columnName);
        parameter.setCustomParam(ROW, String.valueOf(row));
        this.getView().showForm(parameter);
    }

    /**
     * Required by CellClickListener; a double click does nothing.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * Only the result of the data source list is handled. A null return, as when the list is
     * closed without a choice, is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId) {
            case BIND_DATASOURCE_CALL_BACK:
                Object returnData = evt.getReturnData();
                if (returnData == null) {
                    return;
                }
                setCbiDatasource(returnData);
                break;
            default:
                break;
        }
    }

    /**
     * Appends one grid row for each chosen data source and auto-fills each new row's date field.
     */
    private void setCbiDatasource(Object returnData) {
        ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
        if (listSelectedRowCollection == null) {
            return;
        }
        // Keys are converted through their string form, so any numeric key type becomes a Long.
        List<Long> ids = listSelectedRowCollection.stream().map(r -> Long.parseLong(String.valueOf(r.getPrimaryKeyValue())))
                .collect(Collectors.toList());
        if (ids.isEmpty()) {
            return;
        }
        // All rows are created in one call, and the returned indexes are treated as consecutive
        // from beginRow. Example: with 3 existing rows and 2 chosen ids, rows 3 and 4 are created,
        // and row 4 receives ids.get(4 - 3).
        int[] newEntryRow = this.getModel().batchCreateNewEntryRow(DataSourceNDimensionConfigEnum.DATE_TYPE_ENTITY.getKey(), ids.size());
        int beginRow = newEntryRow[0];
        Arrays.stream(newEntryRow).forEach(i -> this.getModel().setValue(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey(), ids.get(i - beginRow), i));
        // Auto-fill runs only after every new row has its source set.
        Arrays.stream(newEntryRow).forEach(this::setDateTypeEntity);
    }

    /**
     * Fills one row from a map carrying row, fieldcode, fieldtype and displayname, detecting the
     * format from the first value returned for the field code. On an empty result or an
     * undetectable format it only shows a tip and leaves the row unchanged. The key stored here is
     * the fieldcode, not the code that the other routes store.
     */
    private void setDateDimensionField(Map<String, String> returnData) {
        if (returnData == null) {
            return;
        }
        int row = Integer.parseInt(returnData.get(ROW));
        long dsId = (long) ((DynamicObject) this.getModel().getValue(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey(), row)).getPkValue();
        List<String> list;
        try {
            list = DataModelMetricMapUtil.queryDimensionValue(dsId, returnData.get(FIELD_CODE), 1);
        } catch (Exception e) {
            logger.error(DATE_INFO_LOG + e.getMessage());
            list = Collections.emptyList();
        }
        if (list == null || list.isEmpty()) {
            logger.info(DATE_INFO_LOG + (list == null ? "null" : "empty"));
            getView().showTipNotification("请检查维度值格式");
            return;
        }
        logger.info(DATE_INFO_LOG + list.get(0));
        String timeFormat = DateFormatUtil.checkTimeFormat(list.get(0), returnData.get(ACCESS_VALUE_FIELD_TYPE));
        if (timeFormat.equals("Error")) {
            getView().showTipNotification("请检查维度值格式");
            return;
        }
        this.getModel().setValue(DataSourceNDimensionConfigEnum.DATE_FORMAT.getKey(), timeFormat, row);
        this.getModel().setValue(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD.getKey(), returnData.get(DISPLAY_NAME), row);
        this.getModel().setValue(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD_KEY.getKey(), returnData.get(FIELD_CODE), row);
    }

    /**
     * Once a source is picked in a row, the previous date choice is cleared and the row is
     * auto-filled for the new source. The clears are written without a row index, while the
     * auto-fill uses currentRowIndex.
     */
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        int currentRowIndex = afterF7SelectEvent.getCurrentRowIndex();
        BasedataEdit source = (BasedataEdit) afterF7SelectEvent.getSource();
        String fieldKey = source.getFieldKey();
        if (DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey().equals(fieldKey)) {
            this.getModel().setValue(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD.getKey(), "");
            this.getModel().setValue(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD_KEY.getKey(), "");
            setDateTypeEntity(currentRowIndex);
        }
    }

    /**
     * Single-index SaaS auto-pick. It finds the DATE_FIELD field in the source's fieldmeta and
     * clears the row if there is none. SYSTEM_TIME sources use yyyy-MM-dd; otherwise the format is
     * read from the metric model, and the row is cleared if that format is not valid.
     */
    private void setSaasIndicatorDataAggregation(int row, DynamicObject dataSource) {
        DynamicObjectCollection fieldmeta = dataSource.getDynamicObjectCollection(FIELD_META);
        Optional<DynamicObject> displayField = fieldmeta
                .stream().filter(field -> {
                    return DATE_FIELD.equals(field.getString(DISPLAY_NAME));
                })
                .findFirst();
        if (!displayField.isPresent()) {
            setDateFieldEmpty(row);
            return;
        }
        DynamicObject dynamicObject = displayField.get();
        if ("SYSTEM_TIME".equalsIgnoreCase(dynamicObject.getString(VALUE_SOURCE_TYPE))) {
            setSaasGroupDate(row, dynamicObject.getString(DATASOURCE_COED), DEFAULT_DATE_FORMAT, DATE_FIELD);
            return;
        }
        // The source's key is used both to find the metric and for the origin-name lookup; the
        // cast expects a Long key.
        DynamicObject trdMetric = DataModelService.queryTrdMetric((Long) dataSource.getPkValue());
        String name = DataModelService.querySaasIndicatorOriginName((Long) dataSource.getPkValue());
        String dateFormat = DataModelService.getTrdMetricDateFormat(DataModelService.getMetricModel(trdMetric), dynamicObject.getString(ACCESS_VALUE_VAL), name);
        if (!DateFormatUtil.isValidTimeFormat(dateFormat)) {
            setDateFieldEmpty(row);
            return;
        }
        setSaasGroupDate(row, dynamicObject.getString(DATASOURCE_COED), dateFormat, DATE_FIELD);
    }

    /**
     * Multi-index SaaS auto-pick. After the same DATE_FIELD lookup, the metric model JSON is
     * fetched and parsed to find the format for the field code and the source's trdindexid. Any
     * failure is logged and rethrown as a business exception.
     */
    private void setSaasMultiIndicatorDataAggregation(int row, DynamicObject dataSource) {
        DynamicObjectCollection fieldmeta = dataSource.getDynamicObjectCollection(FIELD_META);
        Optional<DynamicObject> displayField = fieldmeta
                .stream().filter(field -> {
                    return DATE_FIELD.equals(field.getString(DISPLAY_NAME));
                })
                .findFirst();
        if (!displayField.isPresent()) {
            setDateFieldEmpty(row);
            return;
        }
        DynamicObject dynamicObject = displayField.get();
        try {
            String metricModelJson = TrdMetricInvokeService.invoke(String.valueOf(dataSource.getPkValue()), "getMetricModel", null);
            logger.info("CbiDataModelAggregationDatePlugin:metricModel: {}", metricModelJson);
            TrdMultiMetric trdMultiMetric = CbiDataModelAggregationDatePlugin.OBJECT_MAPPER
                    .readValue(metricModelJson, new TypeReference<TrdMultiMetric>() {
                    });
            String dateFormat = DataModelService.getTrdMultiMetricDateFormat(trdMultiMetric,
                    dynamicObject.getString(ACCESS_VALUE_VAL), dataSource.getString(TRD_INDEX_ID));
            logger.info("CbiDataModelAggregationDatePlugin:dateFormat: {}", dateFormat);
            if (!DateFormatUtil.isValidTimeFormat(dateFormat)) {
                setDateFieldEmpty(row);
                return;
            }
            setSaasGroupDate(row, dynamicObject.getString(DATASOURCE_COED), dateFormat, DATE_FIELD);
        } catch (Exception e) {
            logger.error("CbiDataModelAggregationDatePlugin:" + e.getMessage());
            throw new KDBizException("获取Saas指标失败。");
        }
    }

    /**
     * Writes the format, display name and key of one row in init mode, then refreshes the grid so
     * the values appear.
     */
    private void setSaasGroupDate(int row, String key, String dateFormat, String dateField) {
        this.getModel().beginInit();
        this.getModel().setValue(DataSourceNDimensionConfigEnum.DATE_FORMAT.getKey(), dateFormat, row);
        this.getModel().setValue(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD.getKey(), dateField, row);
        this.getModel().setValue(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD_KEY.getKey(), key, row);
        this.getModel().endInit();
        this.getView().updateView(DataSourceNDimensionConfigEnum.DATE_TYPE_ENTITY.getKey());
    }

    /**
     * Auto-fills a row's date field from its data source, choosing the route by indicator type; a
     * row without a source is cleared. Runs after an in-row F7 selection and after bulk binding.
     */
    private void setDateTypeEntity(int row) {
        DynamicObject value = (DynamicObject) this.getModel().getValue(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey(), row);
        if (value == null) {
            setDateFieldEmpty(row);
            return;
        }
        SaasIndicatorDataSourceUtil.IndicatorType indicatorType = SaasIndicatorDataSourceUtil.getIndicatorType(value);
        logger.info("CbiDataModelAggregationDatePlugin:indicatorType:{}", indicatorType);
        if (indicatorType == SaasIndicatorDataSourceUtil.IndicatorType.SAAS_SINGLE_INDEX) {
            setSaasIndicatorDataAggregation(row, value);
        } else if (indicatorType == SaasIndicatorDataSourceUtil.IndicatorType.SAAS_MULTI_INDEX) {
            setSaasMultiIndicatorDataAggregation(row, value);
        } else {
            // Route for other sources. It auto-picks the DATE_FIELD field and detects the format
            // from the first value returned for its field code.
            DynamicObjectCollection fieldmeta = value.getDynamicObjectCollection(FIELD_META);
            Optional<DynamicObject> displayField = fieldmeta
                    .stream().filter(field -> {
                        return DATE_FIELD.equals(field.getString(DISPLAY_NAME));
                    })
                    .findFirst();
            if (!displayField.isPresent()) {
                setDateFieldEmpty(row);
                return;
            }
            DynamicObject dynamicObject = displayField.get();
            // Reads the same source as value; the cast expects a Long key.
            long dsId = (long) ((DynamicObject) this.getModel().getValue(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey(), row)).getPkValue();
            List<String> list;
            try {
                list = DataModelMetricMapUtil.queryDimensionValue(dsId, dynamicObject.getString(ACCESS_VALUE_VAL), 1);
            } catch (Exception e) {
                logger.error("CbiDataModelAggregationDatePlugin:Date_value:" + e.getMessage());
                list = Collections.emptyList();
            }
            if (list == null || list.isEmpty()) {
                getView().showTipNotification("请检查维度值格式");
                setDateFieldEmpty(row);
                return;
            }
            String timeFormat = DateFormatUtil.checkTimeFormat(list.get(0), dynamicObject.getString(ACCESS_VALUE_FIELD_TYPE));
            if (timeFormat.equals("Error")) {
                getView().showTipNotification("请检查维度值格式");
                setDateFieldEmpty(row);
                return;
            }
            // Written outside init mode, so these are ordinary value changes.
            this.getModel().setValue(DataSourceNDimensionConfigEnum.DATE_FORMAT.getKey(), timeFormat, row);
            this.getModel().setValue(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD.getKey(), dynamicObject.getString(DISPLAY_NAME), row);
            this.getModel().setValue(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD_KEY.getKey(), dynamicObject.getString(DATASOURCE_COED), row);
        }
    }

    /**
     * Only the data source field's picker is filtered.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if (DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey().equals(name)) {
            filterDataSource(beforeF7SelectEvent);
        }
    }

    /**
     * Hides sources already bound in other rows and forces single selection in the in-row picker.
     * With an empty grid the picker is left unchanged.
     */
    private void filterDataSource(BeforeF7SelectEvent f7) {
        ListShowParameter fsp = (ListShowParameter) f7.getFormShowParameter();
        List<QFilter> qFilters = getDataSourceQFilter();
        if (qFilters == null) {
            return;
        }
        fsp.getListFilterParameter().setQFilters(qFilters);
        fsp.setMultiSelect(false);
    }

    /**
     * Builds one id != key filter per row that has a source, so the lists exclude every bound
     * source. Returns null for an empty grid and an empty list when no row has a source yet;
     * callers skip only the null case.
     */
    @Nullable
    private List<QFilter> getDataSourceQFilter() {
        DynamicObjectCollection dateType = this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.DATE_TYPE_ENTITY.getKey());
        if (dateType != null && !dateType.isEmpty()) {
            return dateType.stream()
                    .filter(dynamicObject -> dynamicObject.getDynamicObject(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey()) != null)
                    .map(dynamicObject -> {
                        DynamicObject datasource = dynamicObject.getDynamicObject(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey());
                        return new QFilter("id", "!=", datasource.getPkValue());
                    })
                    .collect(Collectors.toList());
        }
        return null;
    }

    /**
     * Loads, through the cached loader, the saved aggregation-date configuration whose data model
     * equals the header DATA_MODEL value, and returns its date rows.
     */
    private DynamicObjectCollection getAggregationDateEntity() {
        long dataModelId = (long) ((DynamicObject) this.getModel().getValue(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey())).getPkValue();
        QFilter qf = new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(), "=", dataModelId);
        DynamicObject aggConf = BusinessDataServiceHelper.loadSingleFromCache(DataSourceNDimensionConfigEnum.CBI_AGGREGATION_DATE_CONF.getKey(), new QFilter[]{qf});
        return aggConf.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.DATE_TYPE_ENTITY.getKey());
    }

    /**
     * Flattens the fieldmeta entries of the given index type from every row's data source into
     * maps, skipping rows without a source. Returns null for an empty grid, and an empty list when
     * nothing matches.
     */
    @Nullable
    private List<Map<String, Object>> getDataSourceData(String index) {
        DynamicObjectCollection dateType = this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.DATE_TYPE_ENTITY.getKey());
        if (dateType == null || dateType.isEmpty()) {
            return null;
        }
        return dateType.stream()
                .map(dynamicObject -> dynamicObject.getDynamicObject(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey()))
                .filter(Objects::nonNull)
                .map(dynamicObject -> getDimensions(dynamicObject, index).apply(dynamicObject))
                .flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * Builds a mapper that turns the fieldmeta entries whose indextype equals index into maps
     * holding display name, codes, field name and type, and value source type, plus the source's
     * id and name. Fieldmeta is read from datasource, while id and name come from the function's
     * argument; getDataSourceData passes the same object for both.
     */
    @NotNull
    private static Function<DynamicObject, List<Map<String, Object>>> getDimensions(DynamicObject datasource, String index) {
        return dynamicObject -> {
            long pkValue = (long) dynamicObject.getPkValue();
            String name = dynamicObject.getString(ACCESS_VALUE_TABLE_NAME);
            DynamicObjectCollection fieldmeta = datasource.getDynamicObjectCollection(FIELD_META);
            return fieldmeta.stream()
                    .filter(Objects::nonNull)
                    .filter(object -> index.equals(object.getString(INDEX_TYPE)))
                    .map(object -> {
                        Map<String, Object> map = new HashMap<>(4);
                        map.put(DISPLAY_NAME, object.getString(DISPLAY_NAME));
                        map.put(FIELD_CODE, object.getString(FIELD_CODE));
                        map.put(DATASOURCE_COED, object.getString(DATASOURCE_COED));
                        map.put(ACCESS_VALUE_FIELD_NAME, object.getString(ACCESS_VALUE_FIELD_NAME));
                        map.put(ACCESS_VALUE_FIELD_TYPE, object.getString(ACCESS_VALUE_FIELD_TYPE));
                        map.put(VALUE_SOURCE_TYPE, object.getString(VALUE_SOURCE_TYPE));
                        // Tags each entry with its source's key, so callers such as setNameCombo
                        // and dateValueCheck can pick one row's fields back out of the flattened
                        // list.
                        map.put(ACCESS_VALUE_ID, pkValue);
                        map.put(ACCESS_VALUE_TABLE_NAME, name);
                        return map;
                    })
                    .collect(Collectors.toList());
        };
    }

    /**
     * Finds the metric-map record for a data model by its datamodel field, then loads the full
     * object by the id found. Expects such a record to exist.
     */
    private static DynamicObject queryMetricMap(long dataModelId) {
        QFilter qFilter = new QFilter(DATA_MODEL_CONTROL, "=", dataModelId);
        DynamicObject dataModelInfo = QueryServiceHelper.queryOne(METRIC_MAP, "datamodel,id", new QFilter[]{qFilter});
        return BusinessDataServiceHelper.loadSingle(
                dataModelInfo.get("id"),
                METRIC_MAP);
    }

}
