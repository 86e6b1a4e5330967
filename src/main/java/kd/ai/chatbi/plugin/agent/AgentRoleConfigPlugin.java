/*
 * Edits the rows of an agent's user role settings, where each row links a user to a dimension of
 * the agent's data model, one value of that dimension and a "superior" JSON built from the two.
 * Users are added in two ways: through a modal multi-select user list, whose closed callback
 * creates the rows, or by importing an uploaded spreadsheet that is checked against the data
 * model's dimensions and values, with failures sent to an import log form. The dimension and value
 * drop-downs are filled from data model queries, and the results are kept as JSON in the page
 * cache so later clicks and checks can reuse them. Changing a row's dimension clears its value and
 * superior. Choosing a value rebuilds the superior. Saving is cancelled while any row lacks a
 * user, dimension or value.
 */
package kd.ai.chatbi.plugin.agent;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.chatbi.common.entity.UserIdentityTree;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.DataModelService;
import kd.ai.chatbi.service.agent.AgentInfoService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.jetbrains.annotations.Nullable;

/**
 * Implements both listener interfaces so that registerListener can attach this same instance to
 * the grid and to the toolbar.
 */
public class AgentRoleConfigPlugin extends AbstractFormPlugin implements CellClickListener, UploadListener {
    private static final String DATA_CONFIG_FORM_ID = "cbi_agent_role_config";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String AGENT_BASE_ID = "agentbaseid";
    /**
     * Page cache key prefix; the dimension name is appended, and the entry holds a JSON array of
     * that dimension's values. It is written only when a query returns at least one value.
     */
    private static final String DIMENSION_VALUE_CACHE_PREFIX = "dimensionValueCache";
    private static final String USER_NAME = "userid";
    private static final String USER_NUMBER = "usernumber";
    /**
     * Page cache key for a JSON array of all flat dimension names of the agent's data model.
     */
    private static final String DIMENSION_CACHE = "dimensionCache";
    /**
     * Length limit for dimensions and values. A string of 255 or more characters is cut by
     * substring(0, 254), so a 300-character value is kept as its first 254 characters.
     */
    private static final int MAX_DIMENSION_VALUE_LENGTH = 255;
    private static final String DIMENSION = "dimension";
    private static final String SAVE = "save";
    private static final String DIMENSION_VALUE = "dimensionvalue";
    private static final String NEW_ENTRY = "newentry";
    private static final String BULK_FILL = "bulkfill";
    private static final String IMPORT = "import";
    private static final String SUPERIOR = "superior";
    private static final String ENTRYENTITY = "entryentity";
    protected static final String GAI_CBI_THEME_IMPORT_LOG = "gai_cbi_theme_import_log";
    /**
     * Reads back the sets that fastjson wrote into the page cache as JSON arrays.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //设置监听
        EntryGrid dataset = this.getControl(ENTRY_ENTITY);
        // Clicks on grid cells fill the value drop-down for the clicked row, and uploads from the
        // toolbar start the import in afterUpload.
        dataset.addCellClickListener(this);

        Toolbar configImport = this.getControl("advcontoolbarap");
        configImport.addUploadListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Dispatches on the operation key. Only the save branch can cancel the operation, which it
        // does when the checks fail.
        String opKey = FormUtils.getOpKey(args);
        switch (opKey) {
            case NEW_ENTRY: {
                // 新增
                addUser();
            }
            break;
            case BULK_FILL: {
                // 批量填充
                bulkFill();
            }
            break;
            case SAVE: {
                // 保存
                if (!save()) {
                    args.setCancel(true);
                }
            }
            default: {
                // do nothing
            }
        }
    }

    /**
     * 保存前检查
     * @return 检查结果 true：检查通过 false：检查不通过
     */
    private boolean save() {
        // Each check scans every row, so a field label appears in the message at most once,
        // however many rows miss it.
        DynamicObjectCollection dateEntity = getModel().getEntryEntity(ENTRY_ENTITY);
        // 检查1：对应用户为空
        List<DynamicObject> emptyObj = dateEntity.stream().filter(obj -> obj.getDynamicObject(USER_NAME) == null)
                .collect(Collectors.toList());
        List<String> emptyList = new ArrayList<>(4);
        if(!emptyObj.isEmpty()) {
            emptyList.add("\"用户\"");
        }
        // 检查2：维度为空
        List<DynamicObject> emptyDate = dateEntity.stream().filter(obj -> StringUtils.isBlank(obj.getString(DIMENSION)))
                .collect(Collectors.toList());
        if(!emptyDate.isEmpty()) {
            emptyList.add("\"选择身份所属维度\"");
        }
        // 检查3：维度值为空
        List<DynamicObject> emptyDimensionVal = dateEntity.stream().filter(obj -> StringUtils.isBlank(obj.getString(DIMENSION_VALUE)))
                .collect(Collectors.toList());
        if(!emptyDimensionVal.isEmpty()) {
            emptyList.add("\"选择用户身份信息\"");
        }
        if(emptyList.isEmpty()) {
            // 检查通过
            return true;
        }
        // The message goes to the parent view, with labels joined by "、". For example, rows
        // missing a user and a dimension produce both labels in check order.
        this.getView().getParentView().showTipNotification(String.format("请按要求填写%s", String.join("、", emptyList)));
        return false;
    }

    /**
     * 批量填充
     */
    private void bulkFill() {
        EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
        // At least one selected row is required. Otherwise a tip is shown and nothing changes.
        if (entryGrid == null || entryGrid.getSelectRows() == null || entryGrid.getSelectRows().length == 0) {
            this.getView().showTipNotification("请选择一条数据进行批量填充。");
            return;
        }

        // Only the first selected row is the source. It and every row below it are overwritten,
        // and rows above stay as they are. With 5 rows and row 2 selected, rows 2, 3 and 4 get its
        // dimension, value and superior. Null source values are copied as empty strings.
        int selectRow = entryGrid.getSelectRows()[0];
        Object dimensionObject = getModel().getValue(DIMENSION, selectRow);
        String dimension = dimensionObject == null ? "" : dimensionObject.toString();

        Object dimensionValueObject = getModel().getValue(DIMENSION_VALUE, selectRow);
        String dimensionValue = dimensionValueObject == null ? "" : dimensionValueObject.toString();

        Object superiorObject = getModel().getValue(SUPERIOR, selectRow);
        String superior = superiorObject == null ? "" : superiorObject.toString();

        DynamicObjectCollection roleConfig = getModel().getEntryEntity(ENTRY_ENTITY);
        IntStream.range(selectRow, roleConfig.size()).forEach(i -> {
            roleConfig.get(i).set(DIMENSION, dimension);
            roleConfig.get(i).set(DIMENSION_VALUE, dimensionValue);
            roleConfig.get(i).set(SUPERIOR, superior);
        });
        // The values were set on the row objects themselves, so the entry cache is updated and the
        // grid is refreshed to show them.
        getModel().updateEntryCache(roleConfig);
        getView().updateView(ENTRY_ENTITY);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the user list opened by addUser uses this action id. Null return data means the
        // list closed without a selection.
        if(NEW_ENTRY.equals(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if(returnData == null) {
                return;
            }
            setUser(returnData);
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);
        String callbackKey = evt.getCallbackKey();
        // Only the first uploaded file is read. The page cache flag marks the import as running
        // until it is set to completed at the end.
        String url = (String) evt.getUrls()[0];
        this.getPageCache().put(IMPORT, "load");
        boolean isSuccess = true;
        if(callbackKey.equalsIgnoreCase(IMPORT)) {
            try {
                // Row 0 is the header and the rest are data. A file with only a header imports
                // nothing, leaves every map empty and so reports success.
                List<List<String>> excelData = CbiAgentDataConfigFormPlugin.parseExcel(url);
                // indexMap maps a user number to the file row it came from while that row is still
                // pending. repetitionMap maps a row to a repeated number, and mismatchMap maps a
                // row to a failure reason.
                Map<String, Integer> indexMap = new HashMap<>(excelData.size());
                Map<Integer, String> repetitionMap = new HashMap<>(excelData.size());
                Map<Integer, String> mismatchMap = new HashMap<>(excelData.size());
                if(excelData.size() > 1) {
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
                    List<String> column = excelData.get(0);
                    // Maps header text to column index. A header repeated in the file keeps its
                    // last column.
                    Map<String, Integer> columnMap = new HashMap<>(8);
                    for (int i = 0; i < column.size(); i++) {
                        columnMap.put(column.get(i), i);
                    }
                    // 导入文件表头名称
                    String user = "用户";
                    String userNumber = "工号";
                    String dimension = "选择身份所属维度";
                    String dimensionValue = "选择用户身份信息";
                    // Only the number, dimension and value headers are required. The user-name
                    // column may be absent.
                    if(!columnMap.keySet().containsAll(Arrays.asList(userNumber,dimension,dimensionValue))) {
                        this.getView().showTipNotification("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
                        this.getView().hideLoading();
                        return;
                    }
                    // Numbers of users already in the grid. A file row with one of these numbers
                    // is counted as repeated and is not imported.
                    Set<String> existsNumber = entryEntity.stream()
                            .map(dynamicObject -> dynamicObject.getDynamicObject(USER_NAME))
                            .filter(dynamicObject -> dynamicObject != null)
                            .map(dynamicObject -> dynamicObject.getString("number"))
                            .collect(Collectors.toSet());
                    Map<String, List<String>> excelDataMap = new HashMap<>(excelData.size());
                    for (int i = 1; i < excelData.size(); i++) {
                        List<String> rowData = excelData.get(i);
                        String numberInFile = rowData.get(columnMap.get(userNumber));
                        // Duplicates within the file are traced like this for numbers A, B, A, A,
                        // none of them in the grid. Row 1 A is kept and row 2 B is kept. Row 3 A
                        // is found in excelDataMap, so row 3 is recorded as repeated and row 1 is
                        // dropped from both maps. Row 4 A matches a value already in repetitionMap
                        // and is also recorded. Only B goes on to import.
                        if(repetitionMap.containsValue(numberInFile) || existsNumber.contains(numberInFile)) {
                            repetitionMap.put(i, numberInFile);
                        } else {
                            if(excelDataMap.containsKey(numberInFile)) {
                                repetitionMap.put(i, numberInFile);
                                excelDataMap.remove(numberInFile);
                                indexMap.remove(numberInFile);
                            } else {
                                excelDataMap.put(numberInFile, rowData);
                                indexMap.put(numberInFile, i);
                            }
                        }
                    }
                    // HashMap value order is unspecified, so the new grid rows need not follow
                    // file order.
                    ArrayList<List<String>> excelDataList = new ArrayList<>(excelDataMap.values());
                    for (int i = 0; i < excelDataList.size(); i++) {
                        List<String> userConfig = excelDataList.get(i);
                        String number = userConfig.get(columnMap.get(userNumber));
                        // 0 means no bos_user has this number. The row then stays in indexMap and
                        // is later reported as not found.
                        long userId = getUserByNumber(number);
                        if(userId != 0L) {
                            // 字段校验
                            String dimensionData = userConfig.get(columnMap.get(dimension));
                            // Each failed check removes the number from indexMap and records the
                            // reason under its file row. This leaves indexMap, at the end, with
                            // only the rows whose user was not found.
                            if(!isValidDimension(dimensionData)) {
                                mismatchMap.put(indexMap.remove(number), "身份所属维度不存在；");
                            } else {
                                // The dimension is cut to the length limit only after it has
                                // passed the check against the full name.
                                dimensionData = dimensionData.length() < MAX_DIMENSION_VALUE_LENGTH ?
                                        dimensionData : dimensionData.substring(0, MAX_DIMENSION_VALUE_LENGTH - 1);
                                String dimensionValueData = userConfig.get(columnMap.get(dimensionValue));
                                // The value must be one of the known values for that dimension,
                                // taken from the page cache or queried.
                                if(!isValidDimensionValue(dimensionData, dimensionValueData)) {
                                    mismatchMap.put(indexMap.remove(number), "用户身份信息与所属维度不匹配；");
                                } else {
                                    indexMap.remove(number);
                                    // Each accepted row appends one grid row and sets the user by
                                    // its primary key.
                                    int newEntryRow = getModel().createNewEntryRow(ENTRY_ENTITY);
                                    getModel().setValue(USER_NAME, userId, newEntryRow);
                                    getModel().setValue(DIMENSION, dimensionData, newEntryRow);
                                    // 字段截取
                                    dimensionValueData = dimensionValueData.length() < MAX_DIMENSION_VALUE_LENGTH ?
                                            dimensionValueData : dimensionValueData.substring(0, MAX_DIMENSION_VALUE_LENGTH - 1);
                                    getModel().setValue(DIMENSION_VALUE, dimensionValueData, newEntryRow);
                                }
                            }
                        }
                    }
                }
                // Anything left in the three maps means at least one row failed.
                if(!indexMap.isEmpty() || !repetitionMap.isEmpty() || !mismatchMap.isEmpty()) {
                    isSuccess = false;
                }
                if(isSuccess) {
                    this.getView().showSuccessNotification("导入成功。");
                } else {
                    // The reasons from all three maps are merged by file row index, and the merged
                    // map drives both the annotated download file and the log.
                    Map<Integer, String> reason = CbiAgentDataConfigFormPlugin.generateReason(indexMap, "用户身份信息未在系统中检索到；");
                    Map<Integer, String> repeatError = CbiAgentDataConfigFormPlugin.generateRepeatErrorInfo(repetitionMap, "用户身份信息重复；");
                    reason.putAll(repeatError);
                    reason.putAll(mismatchMap);
                    String downloadUrl = CbiAgentDataConfigFormPlugin.addErrorReasonColumn(url, reason,
                            CbiAgentDataConfigFormPlugin.getFileNameFromUrl(url));
                    Map<String, Object> data = new HashMap<>(8);
                    data.put("url", downloadUrl);
                    data.put("reason", CbiAgentDataConfigFormPlugin.generateFailedReason(reason));
                    // The header row is subtracted. For example, 11 file rows including the header
                    // with 3 failed rows gives 7 successful rows.
                    data.put("successRows", excelData.size() - reason.size() - 1);
                    data.put("failedRows", reason.size());
                    openImportLogForm(data);
                }
            } catch (Exception e) {
                // Any exception during parsing, lookup or row creation ends in this one generic
                // tip.
                this.getView().showTipNotification("导入失败！");
            }
        }
        // Hides the loading mask and marks the import completed in the page cache.
        this.getView().hideLoading();
        this.getPageCache().put(IMPORT, "completed");
    }

    private boolean isValidDimensionValue(String dimensionData, String dimensionValueData) {
        // An empty or unavailable value list rejects every value for that dimension.
        Set<String> dimensionValues = getDimensionValues(dimensionData, getDataModelId());
        if(dimensionValues == null || dimensionValues.isEmpty()) {
            return false;
        }
        return dimensionValues.contains(dimensionValueData);
    }

    private long getUserByNumber(String number) {
        // Looks up bos_user by number and returns its id, or 0 when no user is found.
        QFilter qf = new QFilter("number", "=", number);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[]{qf});
        if(dynamicObject == null) {
            return 0L;
        }
        return dynamicObject.getLong("id");
    }

    private boolean isValidDimension(String dimension) {
        // Uses the cached dimension names. If the cache cannot be parsed, that set is empty and
        // every dimension is rejected.
        return getDimensions().contains(dimension);
    }

    /**
     * 打开导入日志
     * @param data 请求日志参数
     */
    private void openImportLogForm(Map<String, Object> data) {
        // The log form is modal and receives the map under the custom parameter "data", with the
        // keys url, reason, successRows and failedRows.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(GAI_CBI_THEME_IMPORT_LOG);
        parameter.setCaption("导入日志");
        parameter.setCloseCallBack(new CloseCallBack(this, GAI_CBI_THEME_IMPORT_LOG));
        parameter.setCustomParam("data", data);
        this.getView().showForm(parameter);
    }

    private void setUser(Object returnData) {
        ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
        if(listSelectedRowCollection == null) {
            return;
        }
        // Each selected row's primary key is parsed from its string form into a Long user id.
        List<Long> ids = listSelectedRowCollection.stream()
                .map(r -> Long.parseLong(String.valueOf(r.getPrimaryKeyValue())))
                .collect(Collectors.toList());
        if(ids.isEmpty()) {
            return;
        }
        // All rows are created in one batch. i - beginRow turns each returned row index into an
        // offset into ids, so the users are placed in selection order starting at the first new
        // row.
        int[] newEntryRow = getModel().batchCreateNewEntryRow(ENTRY_ENTITY, ids.size());
        int beginRow = newEntryRow[0];
        Arrays.stream(newEntryRow).forEach(i -> getModel().setValue(USER_NAME, ids.get(i - beginRow), i));
    }

    private void addUser() {
        ListShowParameter listShowParameter = new ListShowParameter();
        // Opens the user tree list as a modal multi-select lookup. Its selection comes back to
        // closedCallBack under the NEW_ENTRY action id.
        listShowParameter.setFormId("bos_usertreelistf7");
        listShowParameter.setBillFormId("bos_user");
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        listShowParameter.setShowTitle(false);
        listShowParameter.setMultiSelect(true); // 多选
        listShowParameter.setLookUp(true);
        listShowParameter.setShowApproved(true); // 已审核
        listShowParameter.setShowUsed(true); // 使用中
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("660");
        inlineStyleCss.setWidth("1200");
        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        // 过滤已选择用户
        QFilter id = getUserQFilter();
        if (id != null) {
            listShowParameter.getListFilterParameter().setQFilters(Collections.singletonList(id));
        }
        CloseCallBack closeCallBack = new CloseCallBack(this, NEW_ENTRY);
        listShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(listShowParameter);
    }

    @Nullable
    private QFilter getUserQFilter() {
        // Returns null for an empty grid. Rows without a user are skipped, and each remaining
        // user's primary key is cast to Long.
        DynamicObjectCollection dateType = getModel().getEntryEntity(ENTRY_ENTITY);
        if (dateType == null || dateType.isEmpty()) {
            return null;
        }
        List<Long> ids = dateType.stream().filter(dynamicObject -> dynamicObject.getDynamicObject(USER_NAME) != null)
                .map(dynamicObject -> {
                    DynamicObject user = dynamicObject.getDynamicObject(USER_NAME);
                    return (Long) user.getPkValue();
                }).collect(Collectors.toList());
        // If every row lacks a user, the list is empty and the filter is built with an empty "not
        // in" list.
        return new QFilter("id", "not in", ids);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // The dimension drop-down is filled once the data is bound, from the page cache or from a
        // fresh query.
        setDimensionCombo();
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {

        int row = cellClickEvent.getRow();
        String fieldKey = cellClickEvent.getFieldKey();
        // Only clicks in the value column react. They load the value options for the clicked row's
        // dimension.
        if(DIMENSION_VALUE.equalsIgnoreCase(fieldKey)) {
            setDimensionValue(row);
        }
    }

    /**
     * Left empty. Double clicks trigger nothing.
     */
    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    private void setDimensionValue(int row) {

        Object dimension = getModel().getValue(DIMENSION, row);
        // One value drop-down serves every row, so its items are cleared first. This keeps another
        // row's options from showing when the dimension is blank.
        ComboEdit comboEdit = this.getControl(DIMENSION_VALUE);
        comboEdit.setComboItems(Collections.emptyList());
        if(dimension == null || StringUtils.isBlank(dimension.toString())) {
            this.getView().showTipNotification("请先选择所属维度");
        } else {
            setDimensionValueCombo(row);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();
        // Only the first entry of the change set is used, both for its row and for its new value.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (DIMENSION.equalsIgnoreCase(name)) {
            // 维度
            getModel().setValue(DIMENSION_VALUE, "", rowIndex);
            getModel().setValue(SUPERIOR, "", rowIndex);
            String newDimension = e.getChangeSet()[0].getNewValue().toString();
            if (StringUtils.isBlank(newDimension)) return;
            // A dimension that is already cached is not queried again.
            if(this.getView().getPageCache().get(DIMENSION_VALUE_CACHE_PREFIX + newDimension) != null) return;
            long dataModelId = getDataModelId();
            Set<String> dimensionValues = queryUniqueDimensionValues(dataModelId, newDimension);
            // An empty result is not cached, so that dimension is queried again the next time it
            // is needed.
            if(!dimensionValues.isEmpty()) {
                this.getView().getPageCache().put(DIMENSION_VALUE_CACHE_PREFIX + newDimension,
                        JSON.toJSONString(dimensionValues));
            }
        } else if (DIMENSION_VALUE.equalsIgnoreCase(name)) {
            // 维度值
            ComboEdit comboEdit = this.getControl(DIMENSION_VALUE);
            // The shared drop-down is cleared after a value is picked, and the superior is rebuilt
            // for that row.
            comboEdit.setComboItems(Collections.emptyList());
            String newDimensionValue = e.getChangeSet()[0].getNewValue().toString();
            setDimensionValueSuperior(newDimensionValue, rowIndex);
        }
    }

    /**
     * 设置上级维度信息
     * @param newDimensionValue 维度值
     * @param row 行索引
     */
    private void setDimensionValueSuperior(String newDimensionValue, int row) {

        Object value = getModel().getValue(DIMENSION, row);
        // A blank dimension or blank value clears the superior instead of building it.
        if(value == null || StringUtils.isEmpty(value.toString()) || StringUtils.isEmpty(newDimensionValue)) {
            getModel().setValue(SUPERIOR, "", row);
            return;
        }
        AgentInfoService agentInfoService = (AgentInfoService) ServiceFactory.getService("AgentInfoService");
        long dataModelId = getDataModelId();
        UserIdentityTree userIdentityTree;
        try {
            // The tree is built from the data model, the dimension and the value, then stored in
            // the superior field as a JSON string. If the build throws, the JSON of an empty tree
            // is stored instead, so the field always holds a tree.
            userIdentityTree = agentInfoService.buildUserDepartmentTree(
                    dataModelId, value.toString(), newDimensionValue);
        } catch(Exception e) {
            userIdentityTree = new UserIdentityTree();
        }
        getModel().setValue(SUPERIOR, JSON.toJSONString(userIdentityTree), row);
    }

    private void setDimensionValueCombo(int row) {
        long dataModelId = getDataModelId();
        // Expects a non-null dimension. setDimensionValue checks this before it calls here.
        String dimension = getModel().getValue(DIMENSION, row).toString();
        Set<String> dimensionValues = getDimensionValues(dimension, dataModelId);
        if(dimensionValues == null || dimensionValues.isEmpty()) return;
        // Each option uses the value string as both its label and its stored value.
        List<ComboItem> comboList = dimensionValues.stream()
                .map(key -> new ComboItem(new LocaleString(key), key))
                .collect(Collectors.toList());
        ComboEdit comboEdit = this.getControl(DIMENSION_VALUE);
        comboEdit.setComboItems(comboList);
    }

    private Set<String> getDimensionValues(String dimension, long dataModelId) {
        // A blank or unparsable cache entry leads to a fresh query. That query's result is
        // returned but not written to the cache.
        String cache = this.getView().getPageCache().get(DIMENSION_VALUE_CACHE_PREFIX + dimension);
        if(StringUtils.isBlank(cache)) {
            return queryUniqueDimensionValues(dataModelId, dimension);
        }
        try {
            return objectMapper.readValue(cache, new TypeReference<Set<String>>() {});
        } catch (JsonProcessingException e) {
            return queryUniqueDimensionValues(dataModelId, dimension);
        }
    }

    /**
     * 查询唯一维度值
     * @param dataModelId 数据模型id
     * @param dimension 维度信息
     * @return 维度值信息
     */
    private Set<String> queryUniqueDimensionValues(long dataModelId, String dimension) {
        Set<String> strings;
        try {
            strings = DataModelService.queryDimensionValues(dataModelId, dimension);
        } catch (Exception e) {
            // A privacy-field error shows a message that names the dimension. Any other failure
            // returns an empty set without a message.
            if(e instanceof KDBizException) {
                KDBizException e1 = (KDBizException) e;
                if(CBIErrorEnum.PRIVACY_FIELDS_NOT_SUPPORTED.getErrorCode().equals(e1.getErrorCode().getCode())) {
                    this.getView().showErrorNotification(String.format("维度值获取失败，不支持隐私字段【%s】", dimension));
                    return Collections.emptySet();
                }
            }
            return Collections.emptySet();
        }
        // Blank values are dropped and long values cut to 254 characters. Two long values that
        // share their first 254 characters become one entry of the set.
        return strings.stream().filter(StringUtils::isNotBlank).map(s ->
                s.length() < MAX_DIMENSION_VALUE_LENGTH ? s : s.substring(0, MAX_DIMENSION_VALUE_LENGTH - 1))
                .collect(Collectors.toSet());
    }

    private void setDimensionCombo() {
        List<ComboItem> comboList = getDimensions().stream()
                .map(key -> new ComboItem(new LocaleString(key), key))
                .collect(Collectors.toList());
        ComboEdit comboEdit = this.getControl(DIMENSION);
        comboEdit.setComboItems(comboList);
    }

    private Set<String> getDimensions() {
        // A cache entry that cannot be parsed yields an empty set without a new query.
        String dimensionCache = this.getView().getPageCache().get(DIMENSION_CACHE);
        if(StringUtils.isNotBlank(dimensionCache)) {
            try {
                return objectMapper.readValue(dimensionCache, new TypeReference<Set<String>>() {});
            } catch (JsonProcessingException e) {
                return Collections.emptySet();
            }
        }
        long dataModelId = getDataModelId();
        // Only the map's keys, the dimension names, are used. They are cached only when the map is
        // not empty.
        Map<String, Long> dimensions = DataModelService.queryFlatDimensions(dataModelId);
        if(dimensions == null || dimensions.isEmpty()) {
            return Collections.emptySet();
        }
        this.getView().getPageCache().put(DIMENSION_CACHE, JSON.toJSONString(dimensions.keySet()));
        return dimensions.keySet();
    }

    private long getDataModelId() {
        // Requires the agent field to hold base data that has a data model. A null agent or data
        // model throws a NullPointerException.
        DynamicObject agent = (DynamicObject) getModel().getValue(AGENT_BASE_ID);
        return (Long) agent.getDynamicObject("datamodel").getPkValue();
    }
}
