/*
 * Drives a form that maps the original values of a data source's dimensions to replacement values,
 * kept as entry rows of one record per data source. Before opening, an existing record for the
 * passed data source id is reopened in edit mode; otherwise a new record takes the id from the
 * custom parameters. Before binding, the dimension combo is filled from the data source and a
 * fieldcode-to-code map is put in the page cache. Changing a row's dimension clears that row, sets
 * its code from that map and caches the dimension's values, which a click on the value cell loads
 * into the value combo. On save, rows are checked first for blanks and then for duplicates, and
 * either failure cancels the save.
 */
package kd.ai.chatbi.plugin.source;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.DataModelMetricMapUtil;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.DataSourceService;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DimensionValueMappingCfFormPlugin extends AbstractFormPlugin implements CellClickListener {
    private static final Log log = LogFactory.getLog(DimensionValueMappingCfFormPlugin.class);

    private static final String ENTITY_DATASETID = "datasourceid";
    /**
     * 数据源
     */
    private static final String FORM_ID_DATASOURCE = "gai_cbi_datasource";
    /**
     * 维度值映射
     */
    private static final String FORM_ID_DS_VALUE_MAPPING = "cbi_dsvalue_mapping";

    /**
     * 分录标识
     */
    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Holds the same key as ENTITY_DATASETID; afterCreateNewData reads the custom parameter under
     * this name and writes it to the model field of the same name.
     */
    public static final String DATA_SET_ID = "datasourceid";

    public static final String SAVE = "save";

    /**
     * Page cache keys are this prefix plus a dimension field code, and each entry holds a JSON
     * array of that dimension's values.
     */
    private static final String DIMENSION_VALUE_CACHE_PREFIX = "dimensionValueMappingCache";

    /**
     * Entry field holding the selected dimension's fieldcode, which is the value of the dimension
     * combo items.
     */
    private static final String DIMENSION_FIELD_TYPE_CODE = "dimensionfieldcode";

    /**
     * Entry field set from the cached fieldcode-to-code map whenever the row's dimension changes.
     */
    private static final String DIMENSION_CODE = "dimensioncode";

    private static final String DIMENSION_VALUE = "originalvalue";

    private static final ObjectMapper objectMapper = new ObjectMapper();

    private static final String MAPPING_VALUE = "mappingvalue";

    /**
     * Registers this plugin on the entry grid; without it cellClick is never called and the value
     * combo is never filled.
     */
    @Override
    public void registerListener(java.util.EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        entryGrid.addCellClickListener(this);
    }

    /**
     * 在打开页面前触发
     *
     * @param e
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // 从页面中获取数据对象id
        FormShowParameter formShowParameter = e.getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // 判断传递过来的数据是否为空或者是否包含主键
        if (customParams != null && customParams.get(ENTITY_DATASETID) != null) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(FORM_ID_DS_VALUE_MAPPING, new QFilter[]{new QFilter(ENTITY_DATASETID, "=", customParams.get(ENTITY_DATASETID))});
            if (bill != null) {
                BillShowParameter parameter = (BillShowParameter) e.getFormShowParameter();
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setPkId(bill.getPkValue());
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setDimensionCombo();
    }

    /**
     * 新建数据包后触发
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 新增状态，获取数据源id
        if (this.getModel().getValue(ENTITY_DATASETID) == null) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            if (customParams != null && customParams.get(DATA_SET_ID) != null) {
                this.getModel().setValue(ENTITY_DATASETID, customParams.get(DATA_SET_ID));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        // Only the save operation is validated; the blank check runs before the duplicate check,
        // so duplicates are reported only once every row is complete.
        if (SAVE.equals(opKey)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
            if (checkFieldIsValue(args, entryEntity)) {
                return;
            }
            if (checkFieldDuplicateValue(args, entryEntity)) {
                return;
            }
        }
    }

    /**
     * 检查各字段是否有重复数据
     *
     * @param args
     * @param entryEntity
     */
    private Boolean checkFieldDuplicateValue(BeforeDoOperationEventArgs args, DynamicObjectCollection entryEntity) {
        Map<String, Map<String, List<Integer>>> originalValueMap = new HashMap<>(16);
        Map<String, Map<String, List<Integer>>> mappingValueMap = new HashMap<>(16);
        Map<String, Map<String, List<Integer>>> mappingOriginalRepeatMap = new HashMap<>(16);

        long dataSourceId = getDataSourceId();
        // Each distinct dimension's values are fetched once, from the page cache or by query,
        // before the row loop, rather than once per row.
        Set<String> dimensionCodes = entryEntity.stream()
                .map(obj -> obj.getString(DIMENSION_FIELD_TYPE_CODE))
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        Map<String, List<String>> dimensionValuesCache = new HashMap<>(16);
        for (String dimensionCode : dimensionCodes) {
            dimensionValuesCache.put(dimensionCode, getDimensionValues(dimensionCode, dataSourceId));
        }

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject object = entryEntity.get(i);
            String dimensionCode = object.getString(DIMENSION_FIELD_TYPE_CODE);
            String originalValue = object.getString(DIMENSION_VALUE);
            String mappingValue = object.getString(MAPPING_VALUE);

            if (StringUtils.isNotBlank(dimensionCode) && StringUtils.isNotBlank(originalValue)) {
                originalValueMap.computeIfAbsent(dimensionCode, k -> new HashMap<>(16))
                        .computeIfAbsent(originalValue, k -> new ArrayList<>(16))
                        .add(i + 1);
            }

            if (StringUtils.isNotBlank(dimensionCode) && StringUtils.isNotBlank(mappingValue)) {
                mappingValueMap.computeIfAbsent(dimensionCode, k -> new HashMap<>(16))
                        .computeIfAbsent(mappingValue, k -> new ArrayList<>(16))
                        .add(i + 1);
            }

            // A mapping value that is itself a real value of the same dimension is collected here
            // even when it appears in only one row.
            if (StringUtils.isNotBlank(dimensionCode) && StringUtils.isNotBlank(mappingValue)) {
                List<String> dimensionValues = dimensionValuesCache.get(dimensionCode);
                if (dimensionValues != null && dimensionValues.contains(mappingValue)) {
                    mappingOriginalRepeatMap.computeIfAbsent(dimensionCode, k -> new HashMap<>(16))
                            .computeIfAbsent(mappingValue, k -> new ArrayList<>(16))
                            .add(i + 1);
                }
            }
        }

        // Messages are ordered as mapping-equals-original, then mapping duplicates, then original
        // duplicates; each builder returns an empty list when it has nothing to report.
        List<String> errorMessages = new ArrayList<>(16);
        errorMessages.addAll(buildMappingOriginalRepeatMessages(mappingOriginalRepeatMap));
        errorMessages.addAll(buildMappingDuplicateMessages(mappingValueMap));
        errorMessages.addAll(buildOriginalDuplicateMessages(originalValueMap));

        if (!errorMessages.isEmpty()) {
            String fullMessage = "以下数据存在重复，会导致查数错误，请修改：\r\n" + String.join("\r\n", errorMessages);
            this.getView().showErrorNotification(fullMessage);
            args.setCancel(true);
            return true;
        }
        return false;
    }

    /**
     * Emits a header line and one line per original value found in more than one row. Example:
     * rows 2 and 5 both hold "A" under one dimension; joining [2, 5] with "行、第" gives "2行、第5", and
     * the format yields "第2行、第5行，原始维度值 [ A ] 重复".
     */
    private List<String> buildOriginalDuplicateMessages(Map<String, Map<String, List<Integer>>> originalValueMap) {
        List<String> messages = new ArrayList<>(16);
        // A map holding only single-row values counts as no duplicate, so the header is not added.
        boolean hasAny = originalValueMap.values().stream()
                .anyMatch(m -> m.values().stream().anyMatch(l -> l.size() > 1));
        if (!hasAny) {
            return messages;
        }
        messages.add("○ 原始的维度值存在多条相同记录");
        originalValueMap.forEach((dimensionCode, valueMap) ->
                valueMap.forEach((value, rows) -> {
                    if (rows.size() > 1) {
                        String rowStr = rows.stream()
                                .map(String::valueOf)
                                .collect(Collectors.joining("行、第"));
                        messages.add(String.format("第%s行，原始维度值 [ %s ] 重复", rowStr, value));
                    }
                }));
        return messages;
    }

    private List<String> buildMappingDuplicateMessages(Map<String, Map<String, List<Integer>>> mappingValueMap) {
        List<String> messages = new ArrayList<>(16);
        boolean hasAny = mappingValueMap.values().stream()
                .anyMatch(m -> m.values().stream().anyMatch(l -> l.size() > 1));
        if (!hasAny) {
            return messages;
        }
        messages.add("○ 映射的维度值之间存在重复");
        mappingValueMap.forEach((dimensionCode, valueMap) ->
                valueMap.forEach((value, rows) -> {
                    if (rows.size() > 1) {
                        String rowStr = rows.stream()
                                .map(String::valueOf)
                                .collect(Collectors.joining("行、第"));
                        messages.add(String.format("第%s行，映射的维度值 [ %s ] 重复", rowStr, value));
                    }
                }));
        // Adds a blank separator line after this group's messages.
        messages.add("\r");
        return messages;
    }

    /**
     * Unlike the two duplicate builders, every collected value is reported, since a single row is
     * enough for a mapping value to clash with a real dimension value; the same row-joining format
     * is used.
     */
    private List<String> buildMappingOriginalRepeatMessages(Map<String, Map<String, List<Integer>>> mappingOriginalRepeatMap) {
        List<String> messages = new ArrayList<>(16);
        boolean hasAny = mappingOriginalRepeatMap.values().stream().anyMatch(m -> !m.isEmpty());
        if (!hasAny) {
            return messages;
        }
        messages.add("○ 映射的维度值与原始的维度值重复");
        mappingOriginalRepeatMap.forEach((dimensionCode, valueMap) ->
                valueMap.forEach((value, rows) -> {
                    String rowStr = rows.stream()
                            .map(String::valueOf)
                            .collect(Collectors.joining("行、第"));
                    messages.add(String.format("第%s行映射的维度值 [ %s ] 与原始的维度值重复", rowStr, value));
                }));
        messages.add("\r");
        return messages;
    }

    /**
     * Collects every row in which the dimension, original value or mapping value is blank, shows
     * them in one tip, cancels the save and returns true; with no incomplete rows it returns
     * false.
     */
    private Boolean checkFieldIsValue(BeforeDoOperationEventArgs args, DynamicObjectCollection entryEntity) {
        List<Integer> emptyRows = new ArrayList<>(16);
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject object = entryEntity.get(i);
            String dimensionCode = object.getString(DIMENSION_FIELD_TYPE_CODE);
            String originalValue = object.getString(DIMENSION_VALUE);
            String mappingValue = object.getString(MAPPING_VALUE);
            if (StringUtils.isBlank(dimensionCode) || StringUtils.isBlank(originalValue) || StringUtils.isBlank(mappingValue)) {
                emptyRows.add(i + 1);
            }
        }
        if (!emptyRows.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            sb.append("以下行数据不完整，请补充完整后再提交：\n");
            sb.append("第").append(org.apache.commons.lang3.StringUtils.join(emptyRows, "行、第")).append("行");
            this.getView().showTipNotification(sb.toString());
            args.setCancel(true);
            return true;
        }
        return false;
    }

    /**
     * Reads the duration in seconds from config, defaulting to "10", and returns milliseconds, so
     * the default gives 10000; a non-numeric setting makes parseInt throw.
     */
    private Integer showTipCloseDuration() {
        String duration = ChatBiConfig.getConfigValue("dimensionValueMappingCfFormPlugin_showTipCloseDuration", "10");
        return Integer.parseInt(duration) * 1000;
    }


    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        int row = cellClickEvent.getRow();
        String fieldKey = cellClickEvent.getFieldKey();
        // The value combo's items are set on the column's control, so they are reloaded from the
        // clicked row's dimension each time a value cell is clicked.
        if (DIMENSION_VALUE.equalsIgnoreCase(fieldKey)) {
            setDimensionValue(row);
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * Refuses to fill the value combo until the row has a dimension, because the values are looked
     * up by that dimension.
     */
    private void setDimensionValue(int row) {
        Object dimension = this.getModel().getValue(DIMENSION_FIELD_TYPE_CODE, row);
        if (dimension == null || StringUtils.isBlank(dimension.toString())) {
            this.getView().showTipNotification("请先选择维度类型");
            return;
        }
        setDimensionValueCombo(row);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // 维度类型变化，清空维度值并缓存新维度的维度值
        if (DIMENSION_FIELD_TYPE_CODE.equalsIgnoreCase(name)) {
            // Only the first change in the change set is used to pick the row.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // The old original value and code belong to the previous dimension, so both are
            // cleared and the combo emptied before the new dimension is handled.
            this.getModel().setValue(DIMENSION_VALUE, "", rowIndex);
            this.getModel().setValue(DIMENSION_CODE, "", rowIndex);
            ComboEdit comboEdit = this.getControl(DIMENSION_VALUE);
            comboEdit.setComboItems(Collections.emptyList());

            Object newValue = e.getChangeSet()[0].getNewValue();
            String newDimension = newValue == null ? "" : newValue.toString();
            // Clearing the dimension stops here, leaving the row's value and code blank.
            if (StringUtils.isBlank(newDimension)) {
                return;
            }

            // This map is put in the page cache by setFieldCodeToCodeMap during beforeBindData; if
            // it cannot be read, an empty map is used and the row's code stays blank.
            String indexNameToCodeMapJson = this.getView().getPageCache().get("ds_setFieldCodeToCodeMap");
            Map<String, String> fieldCodeToCodeMap;
            try {
                fieldCodeToCodeMap =
                        objectMapper.readValue(indexNameToCodeMapJson, new TypeReference<Map<String, String>>() {
                        });
            } catch (Exception e1) {
                log.error("DimensionValueMappingCfFormPlugin.propertyChanged fieldCodeToCodeMap readValue error", e1);
                fieldCodeToCodeMap = Collections.emptyMap();
            }
            if (fieldCodeToCodeMap.size() != 0) {
                if (fieldCodeToCodeMap.containsKey(newDimension)) {
                    String code = fieldCodeToCodeMap.get(newDimension);
                    this.getModel().setValue(DIMENSION_CODE, code, rowIndex);
                }
            }
            // Values are queried only when no cache entry exists for this dimension, so switching
            // back to a dimension reuses its earlier result.
            if (this.getView().getPageCache().get(DIMENSION_VALUE_CACHE_PREFIX + newDimension) == null) {
                long dataSourceId = getDataSourceId();
                List<String> dimensionValues = getDimensionValue(newDimension, dataSourceId);
                this.getView().getPageCache().put(DIMENSION_VALUE_CACHE_PREFIX + newDimension, JSON.toJSONString(dimensionValues));
            }
        }
    }

    /**
     * Loads the row's dimension values, from cache or by query, and turns each into a combo item
     * whose caption and value are the same string; an empty or null list leaves the combo as it
     * is.
     */
    private void setDimensionValueCombo(int row) {
        long dataSourceId = getDataSourceId();
        // 获取维度字段编码
        String dimension = this.getModel().getValue(DIMENSION_FIELD_TYPE_CODE, row).toString();
        List<String> dimensionValues = getDimensionValues(dimension, dataSourceId);
        if (dimensionValues == null || dimensionValues.isEmpty()) {
            return;
        }
        List<ComboItem> comboList = dimensionValues.stream()
                .map(key -> new ComboItem(new LocaleString(key), key))
                .collect(Collectors.toList());
        ComboEdit comboEdit = this.getControl(DIMENSION_VALUE);
        comboEdit.setComboItems(comboList);
    }

    /**
     * Prefers the page cache entry for the dimension; a blank entry or one that fails to parse
     * falls back to a fresh query, which is not written back to the cache here.
     */
    private List<String> getDimensionValues(String dimension, long dataSourceId) {
        String cache = this.getView().getPageCache().get(DIMENSION_VALUE_CACHE_PREFIX + dimension);
        if (StringUtils.isBlank(cache)) {
            return getDimensionValue(dimension, dataSourceId);
        }
        try {
            return objectMapper.readValue(cache, new TypeReference<List<String>>() {});
        } catch (Exception e) {
            log.error("DimensionValueMappingCfFormPlugin getDimensionValues objectMapper.readValue error", e);
            return getDimensionValue(dimension, dataSourceId);
        }
    }

    /**
     * Queries the distinct values of one dimension for the data source; returns an empty list when
     * no data source is set or when the query throws.
     */
    private List<String> getDimensionValue(String dimension, long dataSourceId) {
        DynamicObject datasourceDy = (DynamicObject) this.getModel().getValue(ENTITY_DATASETID);
        if (null == datasourceDy) {
            return new ArrayList<>(16);
        }
        DynamicObjectCollection fieldMeta = datasourceDy.getDynamicObjectCollection("fieldmeta");

        // For sourcetype "6" the query takes the dimension's code rather than its fieldcode, so
        // the fieldcode is translated through the field metadata; with no match the dimension
        // becomes null.
        if ("6".equals(datasourceDy.getString("sourcetype"))) {
            dimension = findCodeByFieldCode(fieldMeta, dimension);
        }
        List<String> dimensionValues = new ArrayList<>(16);
        try {
            dimensionValues = DataModelMetricMapUtil.queryDimensionValue(dataSourceId, dimension, null);
        } catch (Exception e) {
            log.error("DimensionValueMappingCfFormPlugin.getDimensionValue维度值获取失败", e);
            // Every failure is logged, but the user is told only when the error code marks a
            // privacy field; other failures silently yield an empty list.
            if (e instanceof KDBizException) {
                KDBizException e1 = (KDBizException) e;
                boolean isPrivacy = CBIErrorEnum.PRIVACY_FIELDS_NOT_SUPPORTED.getErrorCode().equals(e1.getErrorCode().getCode());
                if (isPrivacy) {
                    this.getView().showErrorNotification("维度值获取失败，不支持查询隐私字段值");
                }
            }
        }
        return dimensionValues;
    }

    /**
     * Returns the code of the first field metadata row whose fieldcode equals the given one, or
     * null when none does.
     */
    private static String findCodeByFieldCode(DynamicObjectCollection fieldMeta, String fieldCode) {
        return fieldMeta.stream()
                .filter(field -> field.getString("fieldcode").equals(fieldCode))
                .map(field -> field.getString("code"))
                .findFirst()
                .orElse(null);
    }

    /**
     * Does nothing until a data source is set; otherwise builds the dimension combo from each
     * dimension carrying a fieldcode, captioned by its displayname, and then caches the
     * fieldcode-to-code map that propertyChanged reads.
     */
    private void setDimensionCombo() {
        if (this.getModel().getValue(ENTITY_DATASETID) == null) {
            return;
        }
        long dataSourceId = getDataSourceId();
        DataSourceService sourceService = new DataSourceService();
        Map<String, Map<String, String>> dimensions = sourceService.queryAllDimension(dataSourceId);
        if (dimensions == null || dimensions.isEmpty()) {
            return;
        }
        List<ComboItem> comboList = dimensions.values().stream()
                .filter(dimensionMap -> dimensionMap.containsKey("fieldcode"))
                .map(dimensionMap -> new ComboItem(new LocaleString(dimensionMap.get("displayname")), dimensionMap.get("fieldcode")))
                .collect(Collectors.toList());
        ComboEdit comboEdit = this.getControl(DIMENSION_FIELD_TYPE_CODE);
        comboEdit.setComboItems(comboList);
        setFieldCodeToCodeMap(dimensions);
    }

    /**
     * Reads the primary key of the data source held in the model; callers rely on the data source
     * field already being set.
     */
    private long getDataSourceId() {
        DynamicObject datasourceDy = (DynamicObject) this.getModel().getValue(ENTITY_DATASETID);
        long dataSourceId = (long) datasourceDy.getPkValue();
        return dataSourceId;
    }

    /**
     * Builds a map from each dimension's fieldcode to its code and stores it as JSON in the page
     * cache; when two dimensions share a fieldcode, the later one overwrites the earlier.
     */
    private void setFieldCodeToCodeMap(Map<String, Map<String, String>> dimensions) {
        Map<String, String> fieldCodeToCodeMap = new HashMap<>(16);
        for (Map<String, String> dimension : dimensions.values()) {
            fieldCodeToCodeMap.put(dimension.get("fieldcode"), dimension.get("code"));
        }
        this.getView().getPageCache().put("ds_setFieldCodeToCodeMap", JSON.toJSONString(fieldCodeToCodeMap));
    }
}
