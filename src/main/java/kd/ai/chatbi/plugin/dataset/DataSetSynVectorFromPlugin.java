/*
 * Drives a dialog that shows a dataset's vectorization history, lets the user choose which
 * dimension fields to vectorize, and starts, pauses, resumes or cancels the vector sync.
 * afterCreateNewData loads the history rows and the latest record's field labels. Then click,
 * confirmCallBack and handleVectorTask turn the chosen fields into knowledge deletions and
 * insertions through SearchService, write a new record and update t_gai_cbi_dataset. The page
 * cache is the shared state: it holds the dataset id and source type, the initial and updated
 * label keys, the current selection map and the add and delete differences, and each step reads
 * what an earlier step stored there. Field choice happens in a separate modal form whose close
 * callback rebuilds the labels, while row operations on the history grid go through
 * beforeDoOperation and the grid's package-data listener shows only the operations that fit each
 * row's status.
 */
package kd.ai.chatbi.plugin.dataset;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.DataSetUtil;
import kd.ai.chatbi.common.entity.Knowledge;
import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.common.enums.VectorStatusEnum;
import kd.ai.chatbi.common.enums.VectorTypeEnum;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.dbsource.DBSourceService;
import kd.ai.chatbi.plugin.indexplatform.FormPulginUtil;
import kd.ai.chatbi.service.SearchService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.ai.chatbi.utils.SqlTypeClassifierUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

public class DataSetSynVectorFromPlugin extends AbstractFormPlugin {

    private static final Log log= LogFactory.getLog(DataSetSynVectorFromPlugin.class);

    /**
     * Form id of the dataset entity; it is loaded by id in setFieldForVector and in the three row
     * operations to read and write its status, source type, table name and field metadata.
     */
    public static final  String GAI_CBI_DATASET = "gai_cbi_dataset";
    /**
     * Reads column metadata of external database tables, used only when the dataset source type is
     * EXTERNAL_SOURCE.
     */
    private final DBSourceService dbSourceService = new DBSourceService();
    /**
     * Lower-case column names that mark a date column as a modification time; a date column whose
     * lowercased name equals one of these becomes the default of fieldforvector. Matching is
     * exact, so a name such as modify_time does not match.
     */
    private static final List<String> MODIFY_TIME_PATTERNS = Arrays.asList( "modifytime", "modifydate", "updatetime", "updatedate","fmodifytime", "fmodifydate", "fupdatetime", "fupdatedate"
    );
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Of these keys, click acts only on btnok; the picker button bar_selectfile is handled as
        // an operation in afterDoOperation.
        addClickListeners("buttonap","flexpanelap5","combofield","bar_selectfile","btnok", "radiogroupfield");
        addItemClickListeners("buttonap");
    }
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = (FormShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        // dataSetId must arrive as a Long custom param; the cast and unboxing fail on null or on
        // any other boxed type.
        long dataSetId = (long) customParams.get("dataSetId");
        String dataSetSourceType = (String) customParams.get("dataSetSourceType");
        // Cached under the keys that click, handleVectorTask and afterDoOperation read back; the
        // source type is passed unchanged to every knowledge delete and insert.
        this.getView().getPageCache().put("dataSet_sys_vector_dataSetId", String.valueOf(dataSetId));
        this.getView().getPageCache().put("dataSet_sys_vector_dataSetSourceType", dataSetSourceType);
        // Index 0 of this list is treated as the latest record: only it supplies the field labels
        // and, in setVectorRecord, the live vector count.
        List<Map<String, Object>> mapList = DataSetUtil.queryDataSetVectorByDataSetId(dataSetId);
        // 字段选择器标签
        List<String> labelKeys = new ArrayList<>(16);
        Map<String,String> selectDataMap = new HashMap<>(16);
        if (mapList.size() > 0) {
            // One grid row per record is created up front so setVectorRecord can fill row i by
            // index before the single updateView.
            this.getModel().batchCreateNewEntryRow("entryentity", mapList.size());
            for (int i = 0; i < mapList.size(); i++) {
                if (i == 0){
                    // Labels, labelKeys and selectDataMap come from the first record only; with no
                    // records all three stay empty and btnok refuses to start until the user picks
                    // fields.
                    setVectorFileLabel(mapList.get(0), labelKeys,selectDataMap);
                }
                setVectorRecord(mapList.get(i), i);
            }
            this.getView().updateView("entryentity");
        }
        //设置字段下拉选择器
        setFieldForVector(String.valueOf(dataSetId));
        // 设置容器样式
        setListModeStyle();
        // The same map is stored twice: initDataMap stays fixed as the code-to-name lookup for
        // getFailFieldStr, while selectData is replaced whenever the picker returns. Setting
        // value_update to false makes afterDoOperation hand the initial keys to the picker.
        this.getView().getPageCache().put("dataSet_sysFile_label_key_init", JSONObject.toJSONString(labelKeys));
        this.getView().getPageCache().put("dataSet_sysFile_label_key_initDataMap", JSONObject.toJSONString(selectDataMap));
        this.getView().getPageCache().put("dataSet_sysField_vector_selectData", JSONObject.toJSONString(selectDataMap));
        this.getView().getPageCache().put("dataSet_sysFile_value_update", "false");


    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        // Only the confirm button is handled; every other registered key falls through with no
        // effect.
        if ("btnok".equals(key)){
            // 确定按钮,确认启动数据集向量同步
            // 校验向量化模式
            if (null == this.getModel().getValue("radiogroupfield") || StringUtils.isBlank((String) this.getModel().getValue("radiogroupfield"))){
                this.getView().showTipNotification("向量化模式不可为空，请先选择一种向量化模式");
                return;
            }
            // 校验字段组合标签选
            String fieldSelect = this.getView().getPageCache().get("dataSet_sysField_vector_selectData");
            // An empty string here means the picker last returned with nothing selected, since
            // closedCallBack stores an empty string in that case.
            if (StringUtils.isBlank(fieldSelect)) {
                this.getView().showTipNotification("请选择向量化源字段后再发起向量化任务。");
                return;
            }
            Map<String,String> selectDataMap = JSONObject.parseObject(fieldSelect, new TypeReference<Map<String, String>>() {});

            // A selection that parses to an empty map is rejected with the same tip.
            if (null == selectDataMap || selectDataMap.isEmpty()){
                this.getView().showTipNotification("请选择向量化源字段后再发起向量化任务。");
                return;
            }
            String labelKeyStr = this.getView().getPageCache().get("dataSet_sysFile_label_key_init");
            // initField holds the field codes of the latest record as loaded at open, not as
            // edited in this session.
            List<String> initField = labelKeyStr != null ? JSONObject.parseArray(labelKeyStr, String.class) : Collections.emptyList();
            if (initField.isEmpty() && selectDataMap.isEmpty()) {
                this.getView().close();
                return;
            }
            List<String> addDifference;
            List<String> delDifference;
            List<String> updateField = new ArrayList<>(16);
            // No earlier fields means everything selected is new; addDifference and updateField
            // are the same list object in this branch.
            if (initField.isEmpty()){
                delDifference = Collections.emptyList();
                updateField.addAll(selectDataMap.keySet());
                addDifference = updateField;
            }else {
                // Example: initial [a, b] and selection {b, c} give delDifference [a] and
                // addDifference [c]; in mode 1 handleVectorTask deletes the knowledge of a and
                // inserts c, leaving b untouched.
                updateField.addAll(selectDataMap.keySet());
                // 初始字段与选中字段做差，得到需要删除的字段
                delDifference = new ArrayList<>(initField);
                delDifference.removeAll(updateField);
                // 选中字段与初始字段做差，得到需要向量化的字段
                addDifference =  new ArrayList<>(updateField);
                addDifference.removeAll(initField);
                // 差集为空时，只增量模式直接关闭，重新向量化模式则对初始字段全量处理
                if (addDifference.size() == 0 && delDifference.size() == 0 ){
                    // Mode 1 with an unchanged selection has nothing to do, so the dialog closes
                    // without starting a task or writing a record.
                    String modeType = (String) this.getModel().getValue("radiogroupfield");
                    if ("1".equals(modeType)){
                        this.getView().close();
                        return;
                    }
                    // handleVectorTask reads these lists only in mode 1; its other branch works
                    // from the initial keys and the selection directly, so in that mode these
                    // values only fill the cache.
                    delDifference = new ArrayList<>(initField);
                    addDifference = new ArrayList<>(initField);
                }
            }
            // These two cache entries hand the differences to handleVectorTask, which runs either
            // right away or later from confirmCallBack.
            this.getView().getPageCache().put("dataSet_sysField_vector_selectData_delDifference", JSONObject.toJSONString(delDifference));
            this.getView().getPageCache().put("dataSet_sysField_vector_selectData_addDifference", JSONObject.toJSONString(addDifference));
            // 判断弹出确认提示框（通过查询“知识库记录表中是否有记录”，有记录弹出确认）
            String datasetId = this.getView().getPageCache().get("dataSet_sys_vector_dataSetId");
            // Any existing record means earlier vector data exists, so the user must confirm; the
            // first record's fid is kept so handleVectorTask can rewrite that record's message.
            List<Map<String, Object>> list = DataSetUtil.queryDataSetVectorByDataSetId(Long.parseLong(datasetId));
            if (null != list && list.size() != 0){
                // 缓存向量化数据集记录的id
                this.getView().getPageCache().put("dataSet_sysField_dataset_vector_fid", String.valueOf(list.get(0).get("fid")));
                // 弹出确认框
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("dataset_Field_Vector_confirm_callBack", this);
                this.getView().showConfirm("点击确定后，系统将发起新的向量化任务，当前正在进行中的向量化任务将被自动取消，已入库的向量化数据将被删除，当前的向量化结果将被覆盖，是否确定？", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            } else {
                // 数据集,字段向量化操作
                handleVectorTask();
                // 关闭前返回成功标识
                Map<String, Boolean> map = new HashMap<>(2);
                map.put("dataSetVectorStartSuccess", true);
                this.getView().returnDataToParent(map);
                this.getView().close();
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // Cancel, or any other callback id, leaves the dialog open with nothing changed.
        if ("dataset_Field_Vector_confirm_callBack".equals(callBackId)&&result== MessageBoxResult.Yes){
            // 数据集,字段向量化操作
            handleVectorTask();
            // Clears the model's changed flag so the close that follows treats the form as
            // unmodified.
            this.getModel().setDataChanged(false);
            // 关闭前返回成功标识
            Map<String, Boolean> map = new HashMap<>(2);
            map.put("dataSetVectorStartSuccess", true);
            this.getView().returnDataToParent(map);
            this.getView().close();
        }

    }

    /**
     * Needs btnok to have cached the selection, the differences and, when records existed, the
     * previous record fid. Order matters: pending work is cancelled first, then the old record's
     * message is refreshed with the current count, then knowledge is deleted before it is
     * inserted, and only then are the new record and the dataset status written.
     */
    private void handleVectorTask() {
        String fieldSelect = this.getView().getPageCache().get("dataSet_sysField_vector_selectData");
        Map<String,String> selectDataMap = JSONObject.parseObject(fieldSelect, new TypeReference<Map<String, String>>() {});
        String datasetId = this.getView().getPageCache().get("dataSet_sys_vector_dataSetId");
        //取消向量化检查更新记录表状态
        DataSetUtil.updateDatasetVectorCancel(Long.parseLong(datasetId));
        //开启新的向量化
        SearchService searchService = (SearchService) ServiceFactory.getService("SearchService");
        // 是否发起了新的向量化
        boolean isChangeVector = false;
        // 更新上一条向量化记录的提示信息
        String fid = this.getView().getPageCache().get("dataSet_sysField_dataset_vector_fid");
        if (null != fid){
            // The count is taken before any deletion below, so the previous record keeps the
            // number of rows that existed under its own fields.
            long count = searchService.count(datasetId);
            DataSetUtil.updateDatasetVectorRecordMessage(Long.parseLong(fid), Long.parseLong(datasetId),String.format("向量化成功，本次同步后总计有 %s 行维度值数据可使用（去重存储）",count));
        }
        // 查询向量化配置字段
        IClientViewProxy iClientViewProxy = this.getView().getService(IClientViewProxy.class);
        // Captions are read from the combo's client state because setFieldForVector built the
        // items at runtime; each entry of st is a list whose element 0 is the value and element 1
        // a map of captions keyed by language code.
        Map<String, Object> stringObjectMap = iClientViewProxy.getControlMetaState("fieldforvector");
        List<Object> listItems = (List<Object>) stringObjectMap.get("st");
        String fieldForVector = "";
        String fieldNameForVector = "";
        //选择后的数据字段
        String selectField = (String) this.getModel().getValue("fieldforvector");
        // A value that matches no item, such as an empty one, leaves both the field and its name
        // as empty strings in the new record.
        if (null != listItems && !listItems.isEmpty()){
            for (Object listItem : listItems) {
                List<Object> data = (List<Object>) listItem;
                //key字段
                String value = (String) data.get(0);
                if (selectField.equals(value)){
                   fieldForVector =   value;
                   Map<String,String> captionMap = (Map<String, String>) data.get(1);
                   // Caption in the current language; it is null when the item has no caption for
                   // that language.
                   String fieldValue = captionMap.get(Lang.get().toString());
                    fieldNameForVector =  fieldValue;
                    break;
                }
            }
        }

        String modeType= (String) this.getModel().getValue("radiogroupfield");
        // 1只增量 2重新向量化
        String dataSetSourceType = this.getView().getPageCache().get("dataSet_sys_vector_dataSetSourceType");
        if ("1".equals(modeType)){
            // 缩减差集合
            String delDifference = this.getView().getPageCache().get("dataSet_sysField_vector_selectData_delDifference");
            List<String> delDifferenceList = new ArrayList<>(16);
            // In mode 1 each removed field's knowledge is deleted separately, so fields present
            // both before and now keep their vectors.
            if (StringUtils.isNotEmpty(delDifference)) {
                delDifferenceList = JSONObject.parseArray(delDifference, String.class);
                if (CollectionUtils.isNotEmpty(delDifferenceList)){
                    // 删除知识库向量化结果
                    for (String fieldCode : delDifferenceList) {
                        searchService.deleteKnowledge(VectorTypeEnum.dimension.name(), dataSetSourceType, datasetId, fieldCode,false);
                    }
                }
            }
            // 新增集合
            String addDifference = this.getView().getPageCache().get("dataSet_sysField_vector_selectData_addDifference");
            List<String> addDifferenceList = new ArrayList<>(16);
            if (StringUtils.isNotEmpty(addDifference)) {
                addDifferenceList = JSONObject.parseArray(addDifference, String.class);
                if (CollectionUtils.isNotEmpty(addDifferenceList)){
                    for (String fieldCode : addDifferenceList) {
                        // 新增知识
                        searchService.insertKnowledge(VectorTypeEnum.dimension.name(), dataSetSourceType, datasetId, fieldCode);
                        // Any insertion makes the new record and the dataset start as IN_PROGRESS
                        // instead of SUCCESS.
                        isChangeVector = true;
                    }
                }
            }
            // 根据知识库查询新增的结果并更新向量化记录结果
            // 仅当新增集合为空，而删除集合不为空时才做失败判断
            if (delDifferenceList != null && delDifferenceList.size()>0 && (addDifferenceList == null || addDifferenceList.size() == 0)){
                // Filters knowledge rows by the dataset id in fsign and the dimension vector type
                // in ftype.
                LinkedHashMap<String, Object> filter = new LinkedHashMap<>();
                filter.put("fsign", datasetId);
                filter.put("ftype", VectorTypeEnum.dimension.name());
                List<Knowledge> list = searchService.queryKnowledge(filter);
                //获取向量化失败的所有字段
                Map<Integer, List<Knowledge>> statusMap = list.stream().collect(Collectors.groupingBy(Knowledge::getStatus));
                // 状态2代表失败
                if (statusMap.containsKey(2)) {
                    String failFieldStr = getFailFieldStr(statusMap);
                    int dataSetStatus = VectorStatusEnum.FAIL.getValue();
                    DataSetUtil.insertDatasetVectorRecord(Long.parseLong(datasetId), dataSetStatus, JSONObject.toJSONString(selectDataMap), failFieldStr, modeType,fieldForVector,fieldNameForVector);
                    // The dataset table gets the same status as the record, together with the
                    // current user and time.
                    String updateSql1="update t_gai_cbi_dataset set fstatus = ?,fmodifierid = ?,fmodifytime = ? where fid = ?";
                    DB.update(DBRoute.of("aidb"),updateSql1,new Object[]{dataSetStatus, RequestContext.get().getCurrUserId(), new Date(),Long.parseLong(datasetId)});
                    return;
                }
            }
        }else {
            // 重新向量化
            // cache缓存中获取初始化labels,并逐个删除原始结果
            String labelKeyStr = this.getView().getPageCache().get("dataSet_sysFile_label_key_init");
            List<String> initField = labelKeyStr != null ? JSONObject.parseArray(labelKeyStr, String.class) : Collections.emptyList();
            if (CollectionUtils.isNotEmpty(initField)){
                for (String fieldCode : initField) {
                    // 删除知识库向量化结果
                    searchService.deleteKnowledge(VectorTypeEnum.dimension.name(), dataSetSourceType, datasetId, fieldCode,false);
                }
            }
            // 逐个新增选中字段的维度知识
            List<String> updateField = new ArrayList<>(16);
            updateField.addAll(selectDataMap.keySet());
            if (CollectionUtils.isNotEmpty(updateField)){
                for (String fieldCode : updateField) {
                    // 新增知识
                    searchService.insertKnowledge(VectorTypeEnum.dimension.name(), dataSetSourceType, datasetId, fieldCode);
                    isChangeVector = true;
                }
            }
        }
        // 插入记录表启动向量化任务，同步更新数据集表状态
        int dataSetStatus = isChangeVector ? VectorStatusEnum.IN_PROGRESS.getValue() : VectorStatusEnum.SUCCESS.getValue() ;
        DataSetUtil.insertDatasetVectorRecord(Long.parseLong(datasetId), dataSetStatus, JSONObject.toJSONString(selectDataMap), "用户调整维度向量化字段", modeType,fieldForVector,fieldNameForVector);
        String updateSql1="update t_gai_cbi_dataset set fstatus = ?,fmodifierid = ?,fmodifytime = ? where fid = ?";
        DB.update(DBRoute.of("aidb"),updateSql1,new Object[]{dataSetStatus, RequestContext.get().getCurrUserId(), new Date(),Long.parseLong(datasetId)});

    }

    /**
     * 从statusMap中获取知识库向量化失败的字段及失败原因并以字符串返回显示
     */
    private String getFailFieldStr(Map<Integer, List<Knowledge>> statusMap) {
        // The code-to-name map comes from the latest record at dialog open; failing codes not in
        // it are skipped, so fields added in this session never appear by name.
        String initDataMapStr = this.getView().getPageCache().get("dataSet_sysFile_label_key_initDataMap");
        Map<String,String> initDataMap = JSONObject.parseObject(initDataMapStr, new TypeReference<Map<String, String>>() {});
        StringBuilder failFieldMsg = new StringBuilder();
        failFieldMsg.append("失败维度：");
        List<Knowledge> failKnowledgeList = statusMap.get(2);
        // Only the first six failures are looked at, and a separator follows each name at
        // positions 0 to 4. Example: failures for A, B and C give A；B；C；, while eight failures
        // give A；B；C；D；E；F followed by 等8个维度.
        for (int i = 0; i < failKnowledgeList.size(); i++) {
            if (i<6){
                String fieldCode = failKnowledgeList.get(i).getFieldCode();
                if (initDataMap.containsKey(fieldCode)){
                    failFieldMsg.append(initDataMap.get(fieldCode));
                    if (i<5){
                        failFieldMsg.append("；");
                    }
                }
            }
        }
        failFieldMsg = failKnowledgeList.size()>5 ? failFieldMsg.append("等").append(failKnowledgeList.size()).append("个维度") : failFieldMsg;
        failFieldMsg.append(";\n失败原因：");
        // Distinct non-empty failure messages are joined with newlines and then cut to at most
        // 1500 characters.
        String errorMsg = statusMap.get(2).stream().map(Knowledge::getMessage).filter(kd.bos.util.StringUtils::isNotEmpty).distinct().collect(Collectors.joining("\n"));
        errorMsg=errorMsg.substring(0,Math.min(1500, errorMsg.length()));
        return failFieldMsg.append(errorMsg).toString();
    }

    /**
     * Builds the date-column choices for fieldforvector from the dataset's source type and picks a
     * default; load[0] expects the dataset id to exist.
     */
    private void setFieldForVector(String dataSetId){
        MainEntityType dataSetEntityType = EntityMetadataCache.getDataEntityType(GAI_CBI_DATASET);
        DynamicObject[] load = BusinessDataServiceHelper.load(new Object[]{Long.parseLong(dataSetId)}, dataSetEntityType);
        DynamicObject mainDynamicObject = load[0];
        String sourceType = mainDynamicObject.getString("sourcetype");
        List<ComboItem> comboItems = new ArrayList<>();
        //默认值
        String fieldNameForVector = "";
        if (SourceTypeEnum.ODS_SOURCE.getValue().equals(sourceType)){
            // ODS datasets get no date choices: the panel holding them is hidden and the combo
            // stays empty.
            this.getView().setVisible(false,"flexpanelap1");
        }else if (SourceTypeEnum.FORM_PAGE.getValue().equals(sourceType)){
            // 单据数据集 组织获取所有备选维度字段
            String parentId = mainDynamicObject.getString("tablename");
            fieldNameForVector = setBizField(parentId, comboItems);
        }
        else if (SourceTypeEnum.EXTERNAL_SOURCE.getValue().equals(sourceType)){
            DynamicObject dbconfigidDy = (DynamicObject)  mainDynamicObject.get("dbconfigid");
            String dbKey = dbconfigidDy.getString("number");
            String tableName = mainDynamicObject.getString("tablename");
            // External tables offer only columns classified as DATE, by raw column name. Unlike
            // setBizField, a later matching column overwrites an earlier one, so the last
            // modification-time name wins.
            List<FieldInfo> fieldInfos = this.dbSourceService.getFieldInfo(dbKey, tableName);
            for (FieldInfo info : fieldInfos){
                String type = formatDataType(info.getJDBCDataType());
                if ("DATE".equals(type)) {
                    comboItems.add(new ComboItem(new LocaleString(info.getFieldName()), info.getFieldName()));

                    for (String pattern : MODIFY_TIME_PATTERNS) {
                        if (pattern.equals(info.getFieldName().toLowerCase())) {
                            fieldNameForVector = info.getFieldName();
                        }
                    }
                }
            }
        }else{
            log.debug("do nothing");
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl("fieldforvector");
        comboEdit.setComboItems(comboItems);
        // Every open starts in mode 1 (incremental only), whatever mode the latest record used.
        this.getModel().setValue("radiogroupfield", "1");
        this.getModel().setValue("fieldforvector", fieldNameForVector);

    }
    /**
     * Adds each stored date or datetime property that has a display name as a choice, with the
     * display name as caption and the property name as value. It returns the first property whose
     * name equals a modification-time pattern, or an empty string.
     */
    private String setBizField(String parentId,List<ComboItem> comboItems){
        MainEntityType bizDataEntityType = EntityMetadataCache.getDataEntityType(parentId);
        List<String> fieldNameList = new ArrayList<>();
        bizDataEntityType.getProperties().forEach(property -> {
            // Skips properties not stored in the database unless they carry an alias.
            if (property.isDbIgnore() && kd.bos.dataentity.utils.StringUtils.isEmpty(property.getAlias()))
            { return; }
            if (property.getDisplayName() == null)
            {
                return;
            }
            if (property instanceof DateProp || property instanceof DateTimeProp) {
                String fieldName = property.getDisplayName().getLocaleValue();
                String fieldCode = property.getName();
                comboItems.add(new ComboItem(new LocaleString(fieldName), fieldCode));
                for (String pattern : MODIFY_TIME_PATTERNS) {
                    if (pattern.equals(fieldCode.toLowerCase())) {
                        fieldNameList.add(fieldCode);
                    }
                }
            }

        });
        return !fieldNameList.isEmpty() && fieldNameList.size()>0  ? fieldNameList.get(0) : "";
    }

    // JDBC类型为0时按文本处理，其余按SQL类型分类
    private String formatDataType(int jdbcType){
        // Type 0 never reaches the classifier, so such columns are never DATE and never offered.
        if (jdbcType==0) return "TEXT";
        return SqlTypeClassifierUtil.classify(jdbcType);
    }


    //设置标签
    private void setVectorFileLabel(Map<String, Object> resultDy, List<String> labelKeys,Map<String,String> selectDataMap) {
        // ffields is a JSON object mapping field code to display name; a blank value leaves the
        // map empty and adds no labels.
        String fields = (String) resultDy.get("ffields");
        Map<String,String> fFieldMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(fields)) {
            fFieldMap = JSONObject.parseObject(fields, new TypeReference<Map<String, String>>() {});
        }
        for (Map.Entry<String, String> entry : fFieldMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            addLabel(key,value);
            labelKeys.add(key);
            selectDataMap.put(key,value);
        }
        // 设置选中的向量化字段
        this.getModel().setValue("fieldforvector",(String) resultDy.get("fieldnameforvector"));
    }
    // 设置标签容器样式
    private void setListModeStyle() {
        // The rules recolour the label container's border and background with theme colours and
        // are passed to FormPulginUtil.setCustomStyle as written.
        String sbStyle = "${ border-color:  var(--theme-color-level4) !important; }\n" +
                "${ background:  var(--theme-color-level1) !important; }\n";
        FormPulginUtil.setCustomStyle(this.getView(),"flexpanelap5",sbStyle);
    }

    /**
     * Each label's control key is the field code, which lets deleteLabels and this method remove
     * it by that key.
     */
    private void addLabel(String key, String value) {
        Container container = (Container)this.getView().getControl("flexpanelap5");
        // 防止重复生成名称相同的维度向量化字段标签
        container.deleteControls(new String[]{key});
        LabelAp label = new LabelAp();
        label.setKey(key);
        label.setName(new LocaleString(value));
        label.setBackColor("var(--theme-color-level3)");
        label.setRadius("2px");
        label.setForeColor("#212121");
        label.setFontSize(14);
        label.setParentId("flexpanelap5");
        Style style = new Style();
        Margin margin = new Margin();
        margin.setTop("8px");
        margin.setLeft("8px");
        style.setMargin(margin);
        Padding padding = new Padding();
        padding.setLeft("8px");
        padding.setRight("8px");
        style.setPadding(padding);
        Border border = new Border();
        border.setTop("0.5px solid var(--theme-color-level6)");
        border.setBottom("0.5px solid var(--theme-color-level6)");
        border.setLeft("0.5px solid var(--theme-color-level6)");
        border.setRight("0.5px solid var(--theme-color-level6)");
        style.setBorder(border);
        label.setStyle(style);
        List<Map<String, Object>> items = new ArrayList<>();
        items.add(label.createControl());
        container.addControls(items);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // After the first picker return, value_update is true and the picker receives the keys
        // from that return, so a reopened picker shows the latest choice rather than the record's.
        if ("bar_selectfile".equals(operateKey)){
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            String formId = "gai_cbi_sys_vector_select";
            formShowParameter.setFormId(formId);
            // 获得所有标签初始标签,第一次采用初始值,后续为更新的值
            List<String> labelKeyList = new ArrayList<>(16);
            boolean isUpdate = Boolean.parseBoolean(this.getView().getPageCache().get("dataSet_sysFile_value_update"));
            if (isUpdate) {
                String labelKeyStr = this.getView().getPageCache().get("dataSet_sysFile_label_key_update");
                if (StringUtils.isNotEmpty(labelKeyStr)) {
                    labelKeyList = JSONObject.parseArray(labelKeyStr, String.class);
                }
            }else {
                String labelKeyStr = this.getView().getPageCache().get("dataSet_sysFile_label_key_init");
                if (StringUtils.isNotEmpty(labelKeyStr)) {
                    labelKeyList = JSONObject.parseArray(labelKeyStr, String.class);
                }
            }
            formShowParameter.setCaption("选择维度字段");
            formShowParameter.setCustomParam("labelKeyList",labelKeyList);
            String dataSetId = this.getView().getPageCache().get("dataSet_sys_vector_dataSetId");
            formShowParameter.setCustomParam("dataSetId", Long.parseLong(dataSetId));
            // The close callback id must match the one checked in closedCallBack, or the picker's
            // result is ignored.
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "gai_cbi_sys_vector_select_callBack"));
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("gai_cbi_sys_vector_select_callBack".equals(actionId)){
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (null != returnData){
                // The returned map must hold isSelect as a Boolean; false means the picker was
                // dismissed and nothing changes.
                boolean isSelect = (boolean) returnData.get("isSelect");
                if (!isSelect) {
                    return;
                }
                // 先删除原来的标签,然后再添加
                deleteLabels();
                // 更新了标签
                this.getView().getPageCache().put("dataSet_sysFile_value_update","true");
                List<Object> selectDataList = (List<Object>) returnData.get("selectData");
                if (null != selectDataList && !selectDataList.isEmpty()){
                    // 得到标签的字段id集合
                    Map<String,String> selectDataMap = new HashMap<>(selectDataList.size());
                    List<String> selectFileList = new ArrayList<>(selectDataList.size());
                    // Each item carries the field code in id and its display name in text; the
                    // codes become label keys and selection map keys.
                    for (Object obj : selectDataList) {
                        Map<String, Object> map = (Map<String, Object>) obj;
                        String id = (String) map.get("id");
                        String text = (String) map.get("text");
                        addLabel(id,text);
                        selectDataMap.put(id,text);
                        selectFileList.add(id);
                    }
                    this.getView().getPageCache().put("dataSet_sysField_vector_selectData", JSONObject.toJSONString(selectDataMap));
                    this.getView().getPageCache().put("dataSet_sysFile_label_key_update", JSONObject.toJSONString(selectFileList));
                }else {
                    // An empty choice stores empty strings, which btnok rejects with the field
                    // selection tip.
                    this.getView().getPageCache().put("dataSet_sysField_vector_selectData", "");
                    this.getView().getPageCache().put("dataSet_sysFile_label_key_update", "");
                }
            }
        }
    }

    private void deleteLabels() {
        Container container = (Container)this.getView().getControl("flexpanelap5");
        // 删除初始的标签
        String labelKeyStr = this.getView().getPageCache().get("dataSet_sysFile_label_key_init");
        if (StringUtils.isNotEmpty(labelKeyStr)) {
            List<String> labelKeyList = JSONObject.parseArray(labelKeyStr, String.class);
            for (String labelKey : labelKeyList) {
                container.deleteControls(new String[]{labelKey});
            }
        }
        // 删除后来更新的标签
        String labelKeyStr2 = this.getView().getPageCache().get("dataSet_sysFile_label_key_update");
        if (StringUtils.isNotEmpty(labelKeyStr2)) {
            List<String> labelKeyList = JSONObject.parseArray(labelKeyStr2, String.class);
            for (String labelKey : labelKeyList) {
                container.deleteControls(new String[]{labelKey});
            }
        }

    }

    /**
     * Fills grid row i from one record map; the casts require fstatus and foperator to be numeric
     * strings and the times to be Timestamps.
     */
    private void setVectorRecord(Map<String, Object> dy, int i) {
        if (null == dy) {
            return ;
        }
        VectorStatusEnum fStatus = VectorStatusEnum.getByValue(Integer.parseInt((String) dy.get("fstatus")));
        // The grid stores the status name, not its value; initialize compares these names to
        // decide which row operations to show.
        this.getModel().setValue("status", fStatus.getName(), i);
        this.getModel().setValue("createtime", dateFormat((Timestamp) dy.get("fcreatetime")), i);
        this.getModel().setValue("modifytime", dateFormat((Timestamp) dy.get("fmodifytime")), i);
        this.getModel().setValue("datasetid", dy.get("fdatasetid"), i);
        this.getModel().setValue("id", dy.get("fid"), i);

        // The operator is shown by simplified Chinese name from bos_user, or as "-" when no user
        // is found.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong((String) dy.get("foperator")), "bos_user");
        String operator = "-";
            if (null != dynamicObject){
                OrmLocaleValue name = (OrmLocaleValue) dynamicObject.get("name");
                operator = name.getLocaleValue_zh_CN();
            }
        this.getModel().setValue("operator", operator, i);
        this.getModel().setValue("operatetime", dateFormat((Timestamp) dy.get("foperatetime")), i);
        String fields = (String) dy.get("ffields");
        if (StringUtils.isNotEmpty(fields)) {
            Map<String,String> fFieldMap = JSONObject.parseObject(fields, new TypeReference<Map<String, String>>() {});
            StringBuilder fieldBuilder = new StringBuilder(); 
            for (Map.Entry<String, String> entry : fFieldMap.entrySet()) {
                String value = entry.getValue();
                fieldBuilder.append(value).append("；");
            }
            // Drops the trailing separator: {a=A, b=B} builds A；B；, shown as A；B, and an empty map
            // gives "-".
            String fieldsStr = fieldBuilder.toString().length() > 1 ? fieldBuilder.substring(0, fieldBuilder.toString().length() - 1) : "-";
            this.getModel().setValue("fields", fieldsStr, i);
        }
        //只有最新一条记录同步成功时才显示向量数据条数
        if (i==0 && VectorStatusEnum.SUCCESS.getValue() == fStatus.getValue()){
            SearchService searchService = (SearchService) ServiceFactory.getService("SearchService");
            // fdatasetid must be a Long here, unlike the string values read for fstatus and
            // foperator.
            long count = searchService.count(String.valueOf((Long) dy.get("fdatasetid")));
            this.getModel().setValue("message", String.format("向量化成功，本次同步后总计有 %s 行维度值数据可使用（去重存储）",count), i);
        }else {
            this.getModel().setValue("message", dy.get("fmessage"), i);
        }

    }

    private String dateFormat(Timestamp time) {
        // Null gives "-"; otherwise the time is formatted as year.month.day hour:minute:second in
        // the JVM's default time zone.
        if (null ==time) {
            return "-";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");
        Date date = new Date(time.getTime());
        return sdf.format(date);
    }

    @Override
    public void initialize() {
        EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
        // Runs as grid rows are packed for the client; for operation-column cells it sets the
        // visibility and locking of each row's operations from the status name.
        entryGrid.addPackageDataListener(e -> {
            if (e.getSource() instanceof OperationColumn) {
                List<OperationColItem> operationColItems = (List<OperationColItem>) e.getFormatValue();
                // 根据同步状态控制操作列按钮的显隐
                DynamicObject rowData = e.getRowData();
                String status = rowData.getString("status");
                // Finished, failed and cancelled rows show no operations at all.
                if(VectorStatusEnum.SUCCESS.getName().equals(status) || VectorStatusEnum.FAIL.getName().equals(status) || VectorStatusEnum.ON_CANCELLED.getName().equals(status)){
                    operationColItems.forEach(colItem -> {
                        colItem.setVisible(false);
                    });
                }else if (VectorStatusEnum.IN_PROGRESS.getName().equals(status)){
                    operationColItems.forEach(colItem -> {
                        if ("stop_vector".equalsIgnoreCase(colItem.getOperationKey()) || "cancel_vector".equalsIgnoreCase(colItem.getOperationKey()) ){
                            colItem.setVisible(true);
                            colItem.setLocked(false);
                        }else {
                            colItem.setVisible(false);
                            colItem.setLocked(true);
                        }
                    });
                }else if (VectorStatusEnum.ON_PAUSED.getName().equals(status)) {
                    operationColItems.forEach(colItem -> {
                        if ("continue_vector".equalsIgnoreCase(colItem.getOperationKey()) || "cancel_vector".equalsIgnoreCase(colItem.getOperationKey()) ){
                            colItem.setVisible(true);
                            colItem.setLocked(false);
                        }else {
                            colItem.setVisible(false);
                            colItem.setLocked(true);
                        }
                    });
                }else if (VectorStatusEnum.NOT_SYNCHRONIZED.getName().equals(status)){
                    operationColItems.forEach(colItem -> {
                        if ("continue_vector".equalsIgnoreCase(colItem.getOperationKey())){
                            colItem.setVisible(true);
                            colItem.setLocked(false);
                        }else {
                            colItem.setVisible(false);
                            colItem.setLocked(true);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Each of the three row operations does its work here and then triggers refresh; other
        // operation keys pass through untouched.
        String opKey = FormUtils.getOpKey(args);
        SearchService searchService = (SearchService) ServiceFactory.getService("SearchService");
        if ("continue_vector".equals(opKey)){
            //继续同步，数据集状态改为同步中
            continueVector(searchService);
            this.getView().invokeOperation("refresh");
            return;
        }
        if ("stop_vector".equals(opKey)) {
            // 暂停向量化，数据集状态改为暂停
            stopVector(searchService);
            this.getView().invokeOperation("refresh");
            return;
        }
        if ("cancel_vector".equals(opKey)) {
            cancelVector(searchService);
            this.getView().invokeOperation("refresh");
            return;
        }
    }

    /**
     * Acts on the first selected grid row and the dataset it points to, so at least one row must
     * be selected.
     */
    private void cancelVector(SearchService searchService) {
        DynamicObjectCollection vectorEntity = this.getModel().getEntryEntity("entryentity");
        EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
        //获取选中行
        int selectRow = (entryGrid.getSelectRows())[0];
        DynamicObject dynamicObject = (DynamicObject) vectorEntity.get(selectRow);
        long dataSetId = Long.parseLong((String) dynamicObject.get("datasetid"));
        //获取业务模型
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(GAI_CBI_DATASET);
        //获取指定id的动态对象
        DynamicObject[] load = BusinessDataServiceHelper.load(new Object[]{dataSetId}, entityType);

        DynamicObject mainDynamicObject = load[0];
        //业务模型为同步中和暂停状态时更新状态为等待取消
        if (!"0".equals(mainDynamicObject.getString("status")) && !"3".equals(mainDynamicObject.getString("status"))){
            this.getView().showTipNotification(String.format("该数据集同步状态为【%s】，无法取消",VectorStatusEnum.getByValue(mainDynamicObject.getInt("status")).getName()));
            return;
        }
        // 删除该数据集相关的知识
        String id = String.valueOf(mainDynamicObject.getPkValue());
        String sourceType = mainDynamicObject.getString("sourcetype");
        // All knowledge of the dataset is deleted before its status becomes 5, and the record is
        // then marked cancelled with a message.
        searchService.batchDeleteKnowledgeByDataSet(sourceType,id);
        // 更新数据集为等待取消
        mainDynamicObject.set("status","5");
        SaveServiceHelper.update(mainDynamicObject);
        //记录表status由进行中变为已取消
        DataSetUtil.updateDatasetVectorCancel(((long) mainDynamicObject.getPkValue()), "用户取消向量化任务");
        this.getView().showSuccessNotification("取消向量同步成功");

    }

    /**
     * Outcomes by dataset status: 1 stays 1, IN_PROGRESS records become SUCCESS and a tip appears;
     * 0 stops the vector job, becomes 3 and moves IN_PROGRESS records to ON_PAUSED; any other
     * value is saved unchanged and IN_PROGRESS records take that status's value.
     */
    private void stopVector(SearchService searchService) {
        DynamicObjectCollection vectorEntity = this.getModel().getEntryEntity("entryentity");
        EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
        //获取选中行
        int selectRow = (entryGrid.getSelectRows())[0];
        DynamicObject dynamicObject = (DynamicObject) vectorEntity.get(selectRow);
        long dataSetId = Long.parseLong((String) dynamicObject.get("datasetid"));
        //获取业务模型
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(GAI_CBI_DATASET);
        //获取指定id的动态对象
        DynamicObject[] load = BusinessDataServiceHelper.load(new Object[]{dataSetId}, entityType);

        DynamicObject mainDynamicObject = load[0];

        if ("1".equals(mainDynamicObject.getString("status"))) {
            //数据集已成功时不能暂停
            mainDynamicObject.set("status", mainDynamicObject.getString("status"));
            SaveServiceHelper.update(mainDynamicObject);

            //记录表status由进行中变为已成功
            DataSetUtil.updateDatasetVectorRecordStatus(((long) mainDynamicObject.getPkValue()), VectorStatusEnum.IN_PROGRESS.getValue(),   VectorStatusEnum.SUCCESS.getValue(),null);
            this.getView().showTipNotification("该数据集已完成同步，无法暂停");
            return;
        }
        if (!"0".equals(mainDynamicObject.getString("status"))) {
            // 非同步中状态不可操作暂停
            mainDynamicObject.set("status", mainDynamicObject.getString("status"));
            SaveServiceHelper.update(mainDynamicObject);
            int newStatus = VectorStatusEnum.getByValue(mainDynamicObject.getInt("status")).getValue();
            DataSetUtil.updateDatasetVectorRecordStatus(((long) mainDynamicObject.getPkValue()), VectorStatusEnum.IN_PROGRESS.getValue(), newStatus, null);
            return;
        }
        // 根据业务模型的主键id暂停向量化同步
        String id = String.valueOf(mainDynamicObject.getPkValue());
        String sourceType = mainDynamicObject.getString("sourcetype");
        // The job is stopped first, then the dataset is saved as 3 and its records are moved from
        // IN_PROGRESS to ON_PAUSED.
        searchService.stopVectorByDimension(sourceType,id);

        // 更新该数据集为暂停状态
        mainDynamicObject.set("status","3");
        SaveServiceHelper.update(mainDynamicObject);

        //记录表status改为已暂停
        DataSetUtil.updateDatasetVectorRecordStatus(((long) mainDynamicObject.getPkValue()), VectorStatusEnum.IN_PROGRESS.getValue(), VectorStatusEnum.ON_PAUSED.getValue(), "用户暂停向量化任务");
        this.getView().showSuccessNotification("暂停向量同步成功");
    }

    /**
     * For any dataset status other than 1, it marks the dataset 0 (running) and retries its text
     * dimension fields; for status 1 it only copies the dataset status to the selected record.
     */
    private void continueVector(SearchService searchService) {
        DynamicObjectCollection vectorEntity = this.getModel().getEntryEntity("entryentity");
        EntryGrid entryGrid = (EntryGrid) getControl("entryentity");
        //获取选中行
        int selectRow = (entryGrid.getSelectRows())[0];
        DynamicObject vectorDy = (DynamicObject) vectorEntity.get(selectRow);
        long dataSetId = Long.parseLong((String) vectorDy.get("datasetid"));
        //获取业务模型
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(GAI_CBI_DATASET);
        //获取指定id的动态对象
        DynamicObject[] load = BusinessDataServiceHelper.load(new Object[]{dataSetId}, entityType);

        DynamicObject mainDynamicObject = load[0];
        // 数据集同步状态
        String status = mainDynamicObject.getString("status");
        // 数据集未成功时继续同步，已成功时只刷新记录表状态
        if (!"1".equals(status)) {
            //修改数据集状态为同步中
            mainDynamicObject.set("status", "0");
            // The dataset is saved as 0 before the label list is checked.
            SaveServiceHelper.update(mainDynamicObject);
            // 根据业务模型的主键id重新开启向量化同步
            String id = String.valueOf(mainDynamicObject.getPkValue());
            String sourceType = mainDynamicObject.getString("sourcetype");
            DynamicObjectCollection fieldMeta = mainDynamicObject.getDynamicObjectCollection("fieldmeta");
            //获取cache缓存中的修改之前的labels
            String  fields = this.getView().getPageCache().get("dataSet_sysFile_label_key_init");
            List<String> fieldList =  new ArrayList<>(16);
            if (StringUtils.isNotEmpty(fields)){
                fieldList = JSONObject.parseArray(fields, String.class);
            }
            // An empty initial label list returns here with the dataset already saved as 0, with
            // no retry and no tip.
            if (null == fieldList || fieldList.isEmpty()){
                return;
            }
            boolean hasTextDimension = false;
            for (DynamicObject entryDynamicObject : fieldMeta) {
                String indexType = entryDynamicObject.getString("indextype");
                String fieldType = entryDynamicObject.getString("fieldtype");
                String fieldCode = entryDynamicObject.getString("fieldcode");
                // 只重试初始标签中的文本维度字段
                if ("DIMENSION".equals(indexType) && "TEXT".equals(fieldType) && fieldList.contains(fieldCode)){
                    searchService.retryKnowledge(VectorTypeEnum.dimension.name(),sourceType,id,fieldCode,false);
                    hasTextDimension = true;
                }
            }
            //没有文本维度字段时直接置为成功
            if (!hasTextDimension){
                mainDynamicObject.set("status", "1");
                SaveServiceHelper.update(mainDynamicObject);
                //记录表status由已暂停变为已成功
                DataSetUtil.updateDatasetVectorRecordStatus(((long) mainDynamicObject.getPkValue()), VectorStatusEnum.ON_PAUSED.getValue(), VectorStatusEnum.SUCCESS.getValue(), "向量同步成功");
            }else {
                // 按数据集当前状态更新所选记录的status
                int newStatus = VectorStatusEnum.getByValue(mainDynamicObject.getInt("status")).getValue();
                DataSetUtil.updateDatasetVectorRecordStatus(((long) mainDynamicObject.getPkValue()), vectorDy.getLong("id"), newStatus);
            }
            this.getView().showTipNotification("正在进行向量同步，请稍等");
        }else {
            // status为1仍能点击继续同步, 刷新对应记录表status信息
            int newStatus = VectorStatusEnum.getByValue(mainDynamicObject.getInt("status")).getValue();
            DataSetUtil.updateDatasetVectorRecordStatus(((long) mainDynamicObject.getPkValue()), vectorDy.getLong("id"), newStatus);
        }
    }
}
