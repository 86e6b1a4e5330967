/*
 * Runs a modal dialog that edits one entry grid of dataset fields, each row holding the source
 * field name, dimension-or-metric flag, display name, synonyms, description, enable status and
 * hidden ids. Rows arrive as a JSON array from the opener, and the edited grid is sent back to the
 * opener on the "confirm" operation. Edits and operations are validated for unique, well-formed
 * field names and unique synonyms. A spreadsheet import fills name, synonyms and description into
 * rows whose source name and flag match. While it runs, the page-cache key "import" is set to
 * "load" so the per-edit validation stays silent. Rows marked "disable" can be removed through the
 * "clear_field" operation.
 */
package kd.ai.chatbi.plugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.ai.chatbi.utils.SystemPropertyUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * @description: 主题下主题字段单据表体分录弹窗
 */
public class DataSetFieldConfigPlugin extends AbstractFormPlugin implements UploadListener, RowClickEventListener {

    private static final String ENTRYENTITY = "entryentity";
    /**
     * Full-width comma; it splits synonym lists and joins row numbers in validation messages.
     */
    private static final String SPLIT_STR = "，";
    // 分录
    private static final String ENTRY_FIELD_ORIGIN_NAME = "field_originname";
    /**
     * Row status; the value "disable" marks a field that is no longer valid and so may be cleared.
     */
    private static final String ENTRY_FIELD_STATUS = "field_status";
    private static final String ENTRY_FIELD_INDICATOR = "field_indicator";
    private static final String ENTRY_FIELD_NAME = "field_name";
    private static final String ENTRY_FIELD_DESC = "field_desc";
    private static final String ENTRY_FIELD_SYNONYMS = "field_synonyms";
    // 非展示字段
    private static final String ENTRY_FIELD_NUMBER = "field_number";
    private static final String ENTRY_FIELD_DATASET_ID = "field_datasetid";
    private static final String ENTRY_FIELD_ID = "field_id";
    /**
     * Allows only ASCII letters, digits, underscore, dot and characters in the basic CJK range,
     * with at least one character.
     */
    private static final String VALID_NAME_PATTERN = "^[a-zA-Z0-9_\\.\\u4e00-\\u9fa5]+$";
    private static final String GAI_CBI_THEME_IMPORT_LOG = "gai_cbi_theme_import_log";
    private static final String ENTRYENTITY_FIELD = "entryentity";


    @Override
    public void initialize() {
        // With no "edit" custom parameter the dialog is read-only; when the whole parameter map is
        // null the status is left unchanged.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams != null){
            Object edit = customParams.get("edit");
            if (null == edit){
                this.getView().setStatus(OperationStatus.VIEW);
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 导入
        Toolbar sementic_toolbar = (Toolbar) this.getControl("advcontoolbarap");
        // Uploads from this toolbar reach beforeUpload, upload and afterUpload below.
        sementic_toolbar.addUploadListener(this);

        // 分录行点击事件
        EntryGrid entryGrid = this.getControl("entryentity");
        // Row clicks drive whether the clear button is enabled.
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Each element is a JSON object keyed by the same field keys the entry uses, so values
        // copy across by key.
        JSONArray fieldRows = (JSONArray)formShowParameter.getCustomParam("currentRows");
        // 创建分录。
        this.getModel().batchCreateNewEntryRow(ENTRYENTITY, fieldRows.size());
        // Becomes true as soon as any incoming row has status "disable".
        boolean visible_fieldValid = false;
        for(int i = 0;i<fieldRows.size();i++){
            JSONObject row = fieldRows.getJSONObject(i);
            String status = row.getString(ENTRY_FIELD_STATUS);
            if ("disable".equals(status)){
                visible_fieldValid = true;
            }
            this.getModel().setValue(ENTRY_FIELD_ORIGIN_NAME,row.getString(ENTRY_FIELD_ORIGIN_NAME), i);
            this.getModel().setValue(ENTRY_FIELD_STATUS,status , i);
            this.getModel().setValue(ENTRY_FIELD_INDICATOR,row.getString(ENTRY_FIELD_INDICATOR) , i);
            this.getModel().setValue(ENTRY_FIELD_NAME, row.getString(ENTRY_FIELD_NAME), i);
            this.getModel().setValue(ENTRY_FIELD_SYNONYMS, row.getString(ENTRY_FIELD_SYNONYMS), i);
            this.getModel().setValue(ENTRY_FIELD_DESC, row.getString(ENTRY_FIELD_DESC), i);
            this.getModel().setValue(ENTRY_FIELD_NUMBER, row.getString(ENTRY_FIELD_NUMBER), i);
            this.getModel().setValue(ENTRY_FIELD_DATASET_ID, row.getString(ENTRY_FIELD_DATASET_ID), i);
            this.getModel().setValue(ENTRY_FIELD_ID, row.getString(ENTRY_FIELD_ID), i);
        }
        // The status column and clear button are shown only when some row is disabled.
        this.getView().setVisible(visible_fieldValid,ENTRY_FIELD_STATUS);
        this.getView().setVisible(visible_fieldValid,"clear_field");
        if (visible_fieldValid){
        	// The button stays disabled until a selection with a disabled row enables it in
        	// entryRowClick.
        	this.getView().setEnable(false, "clear_field");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 如果是导入，忽略本次校验
        String importStatus = (String)this.getPageCache().get("import");
        if(StringUtils.isNotEmpty(importStatus)){
            if("load".equals(importStatus)){
                return;
            }
        }
        // Runs the checks only for their tip notifications; synonyms are checked only when the
        // names pass.
        if(!(checkFieldName() && checkFieldSynonyms())){
            return ;
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);
        String callbackKey = evt.getCallbackKey();
        // Only the first uploaded file is processed.
        String url = (String) evt.getUrls()[0];
        // Set before any cell is written so propertyChanged stays quiet; both exit paths reset it
        // to "complex".
        this.getPageCache().put("import","load");
        boolean isSuccess = true;
        if (callbackKey.equalsIgnoreCase("semantic_import")) {
            try {
                List<List<String>> excelData = SingeThemeBillPlugin.parseExcel(url);

                // The map key joins the file's field name with the indicator code, e.g. "amount"
                // plus "METRIC" gives "amountMETRIC".
                Map<String, Integer> indexMap = new HashMap<>(excelData.size()); // [字段名]-索引，剩余的索引代表错误记录。
                Map<Integer, String> repetitionMap = new HashMap<>(excelData.size()); // 索引-[字段名]，重复导入提示
                // A file with only a header leaves both maps empty, so it ends with the success
                // notification and nothing changed; an empty file ends in the failure tip.
                if (excelData.size() > 1) {
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
                    // 通过分析表头，创建列名-列索引Map
                    List<String> column = excelData.get(0);
                    // Maps each header text to its column position, so columns may appear in any
                    // order.
                    Map<String, Integer> columnMap = new HashMap<>(8);
                    for (int i = 0; i < column.size(); i++) {
                        columnMap.put(column.get(i), i);
                    }

                    String originName = "字段名称";
                    String dimension = "维度/指标";
                    String fieldName = "主题字段名称";

                    // Only the source name, the dimension-or-metric column and the display name
                    // are required; synonyms and description are optional.
                    if (!columnMap.keySet().containsAll(Arrays.asList(originName, dimension, fieldName))) {
                        this.getView().showTipNotification("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
                        this.getView().hideLoading();
                        this.getPageCache().put("import", "complex");
                        return;
                    }

                    Map<String, List<String>> excelDataMap = new HashMap<>(excelData.size());// [字段名-字段-指标]，uploadRow

                    for (int i = 1; i < excelData.size(); i++) {
                        List<String> rowData = excelData.get(i);
                        String nameInFile = rowData.get(columnMap.get(originName));
                        String indicatorInFile = "";
                        // Cells other than the two accepted labels give an empty indicator code,
                        // so the key is the name alone.
                        if (rowData.get(columnMap.get(dimension)).equals("维度") ) {
                            indicatorInFile = "DIMENSION";
                        } else if (rowData.get(columnMap.get(dimension)).equals("指标")){
                            indicatorInFile = "METRIC";
                        }

                        // A third or later copy is found here, because the second copy has already
                        // removed the key from excelDataMap.
                        if(repetitionMap.containsValue(nameInFile + indicatorInFile)){
                            // 重复项大于等于2
                            repetitionMap.put(i,nameInFile + indicatorInFile);
                        }
                        else if(excelDataMap.containsKey(nameInFile + indicatorInFile)){
                            // On the second copy both the first and the current row index move to
                            // repetitionMap and the key is dropped, so no copy is imported.
                            // Example: file rows 1, 3 and 5 all give "amountMETRIC"; row 3 records
                            // 1 and 3, and row 5 is added by the branch above.
                            repetitionMap.put(indexMap.get(nameInFile + indicatorInFile),nameInFile + indicatorInFile);
                            repetitionMap.put(i,nameInFile + indicatorInFile);
                            excelDataMap.remove(nameInFile + indicatorInFile);
                            indexMap.remove(nameInFile + indicatorInFile);
                        }
                        else{
                            // The first copy is kept both as data and as a pending unmatched
                            // index.
                            excelDataMap.put(nameInFile + indicatorInFile, rowData);
                            indexMap.put(nameInFile + indicatorInFile, i);
                        }
                    }
                    // [模版列名-导入字段]
                    Map<String, String> fieldProperty = Stream.of(
                                    new Object[][]{
                                            {"主题字段名称", ENTRY_FIELD_NAME},
                                            {"字段同义词", ENTRY_FIELD_SYNONYMS},
                                            {"字段描述", ENTRY_FIELD_DESC}
                                    })
                            .collect(
                                    Collectors.toMap(data -> (String) data[0], data -> (String) data[1])
                            );

                    // Each grid row rebuilds its key from the model, so a match needs the grid
                    // indicator to hold "DIMENSION" or "METRIC" exactly as derived above.
                    for (int i = 0; i < entryEntity.size(); i++) {
                        int index = i;
                        String key = getModel().getValue(ENTRY_FIELD_ORIGIN_NAME,i).toString() + getModel().getValue(ENTRY_FIELD_INDICATOR, i).toString();
                        if (excelDataMap.containsKey(key)) {
                            // Removing the key marks the file row as matched; what is left in
                            // indexMap are file rows with no grid row.
                            indexMap.remove(key);
                            // The file row stays in excelDataMap, so several grid rows sharing one
                            // key all receive the same values.
                            List<String> rowData = excelDataMap.get(key);
                            // Writes only mapped columns that the header actually contains,
                            // leaving other cells of the row unchanged.
                            fieldProperty.entrySet()
                                    .stream()
                                    .filter(entry -> columnMap.containsKey(entry.getKey()))
                                    .forEach(entry -> this.getModel().setValue(entry.getValue(), rowData.get(columnMap.get(entry.getKey())), index));
                        }
                    }
                }

                // Any unmatched or repeated file row turns the import into a partial failure, even
                // though matched rows were already written.
                if(!indexMap.isEmpty() || !repetitionMap.isEmpty()){
                    isSuccess = false;
                }

                if(isSuccess){
                    this.getView().showSuccessNotification("导入成功。");
                } else {
                    // 有字段未进行匹配或者重复
                    Map<Integer,String> reason = SingeThemeBillPlugin.generateReason(indexMap,"字段名称、维度/指标与原数据集不匹配；");
                    Map<Integer,String> repeatError = SingeThemeBillPlugin.generateRepeatErrorInfo(repetitionMap,"字段名称、维度/指标重复；");
                    // The two maps are keyed by file row indices, and no index can be in both,
                    // because a repeated key is removed from indexMap.
                    reason.putAll(repeatError);
                    String downloadUrl = SingeThemeBillPlugin.addErrorReasonColumn(url,reason,SingeThemeBillPlugin.getFileNameFromUrl(url));
                    Map<String,Object> data = new HashMap<>(8);
                    data.put("url",downloadUrl);
                    data.put("reason",SingeThemeBillPlugin.generateFailedReason(reason));
                    // Data rows exclude the header. Example: 11 lines with 2 unmatched and 3
                    // repeated rows give 10 - 5 = 5 successful rows.
                    data.put("successRows",excelData.size() -reason.size() -1);
                    data.put("failedRows",reason.size());
                    openImportLogForm(data);
                }
            } catch (Exception e) {
                // Any exception, including a failed parse, ends here; loading is still hidden and
                // the cache reset below.
                this.getView().showTipNotification("导入失败！");
            }
        }
        this.getView().hideLoading();
        this.getPageCache().put("import", "complex");
    }

    /**
     * Opens the import log modally with the file link, reason text and row counts under the "data"
     * parameter.
     */
    private void openImportLogForm(Map<String,Object> data){
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(GAI_CBI_THEME_IMPORT_LOG);
        parameter.setCaption("导入日志");
        // The callback is keyed by the log form id.
        parameter.setCloseCallBack(new CloseCallBack(this,GAI_CBI_THEME_IMPORT_LOG));
        parameter.setCustomParam("data",data);
        this.getView().showForm(parameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The triggering operation key is read from the variable map rather than from the event.
        String optKey = (String) args.getVarMap().get("source.operateKey");
        // Clearing invalid rows is allowed even while names or synonyms still break the rules.
        if("clear_field".equals(optKey)){
            return;
        }
        if(!(checkFieldName() && checkFieldSynonyms())){
            args.setCancel(true);
            return ;
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
        // An empty grid is refused after the validations pass.
        if (entryEntity == null || entryEntity.isEmpty()) {
            this.getView().showTipNotification("字段语义配置分录不能为空。");
            args.setCancel(true);
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        if (operateKey.equals("clear_field")) {
            EntryGrid fieldEntry = this.getControl("entryentity");
            int[] invalidSelectRows = fieldEntry.getSelectRows();
            // Only selected rows with status "disable" are deleted; valid rows in the selection
            // stay.
            this.getModel().deleteEntryRows(ENTRYENTITY, getInvalidSelectRows(invalidSelectRows));
            this.getView().setEnable(false, "clear_field");
            // 仍有失效行时才显示字段状态列
            this.getView().setVisible(isInvalidRowsExist(),ENTRY_FIELD_STATUS);
        } else if (operateKey.equals("confirm")) {
            // Hands the whole current entry collection back to the opening form.
            DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
            this.getView().returnDataToParent(rows);
        }
    }

    /**
     * Returns false and shows a tip when names repeat or are malformed; empty names are ignored.
     * Repeats are compared case-insensitively and listed under the first spelling seen with
     * 1-based row numbers. Example: "Amount", "amount", "AMOUNT" in rows 1 to 3 give
     * 【Amount】：第1，2，3行.
     */
    private boolean checkFieldName() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
        // First-seen spelling to the sorted row numbers that use it.
        Map<String, TreeSet<Integer>> map = new HashMap<>(rows.size());

        // 先判断大小写
        Map<String,String> compareMap = new HashMap<>();
        List<String> repeatedName = new ArrayList<>(rows.size());
        List<String> fieldNames = new ArrayList<>(rows.size());

        if (rows != null && !rows.isEmpty()) {
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject) rows.get(i);
                String name = row.getString("field_name");
                if (StringUtils.isEmpty(name)) {
                    continue;
                }
                // 校验字段名的格式
                if(!Pattern.matches(VALID_NAME_PATTERN,name)){
                    // A malformed name is still checked for repeats below.
                    fieldNames.add(name);
                }
                // 判断重复
                if(compareMap.containsKey(name.toUpperCase())){
                    String originName = compareMap.get(name.toUpperCase());
                    TreeSet<Integer> treeSet = map.get(originName);
                    treeSet.add(i + 1);
                    if(!repeatedName.contains(originName)){
                        repeatedName.add(originName);
                    }
                }
                else{
                    TreeSet<Integer> treeSet = new TreeSet<>();
                    treeSet.add(i + 1);
                    map.put(name, treeSet);
                    compareMap.put(name.toUpperCase(),name);
                }
            }
        }

        // Repeats are reported first; malformed names are reported only when no name repeats.
        if(!repeatedName.isEmpty()){
            StringBuilder sb = new StringBuilder();
            for (String name : repeatedName) {
                TreeSet<Integer> treeSet = map.get(name);
                sb.append(String.format("【%s】：",name));
                sb.append("第");
                sb.append(treeSet.stream().map(Object::toString).collect(Collectors.joining(SPLIT_STR)));
                sb.append("行\r\n");
            }
            // Drops only the final newline character, so the message ends with the last "\r".
            String indexStr = sb.substring(0, sb.length() - 1);
            this.getView().showTipNotification("主题字段名称不允许重复，以下是重复的字段：\r\n" + indexStr);
            return false;
        }
        else if(!fieldNames.isEmpty()){
            // 有字段名不合格
            StringBuilder sb = new StringBuilder();
            for (String name : fieldNames) {
                sb.append(String.format("【%s】", name));
            }
            this.getView().showTipNotification("主题字段名称仅支持大小写英文字母、汉字、数字、下划线和小数点，以下主题字段名称不符合要求，请重新修改：\r\n" + sb);
            return false;
        }
        else{
            return true;
        }
    }

    /**
     * Returns false and shows a tip when any synonym appears more than once across the grid or
     * within one row; comparison is case-sensitive. Example: row 2 holding "a,a" gives 【a】：第2行,
     * since both copies add row 2 to one sorted set.
     */
    private boolean checkFieldSynonyms() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY);
        Map<String, TreeSet<Integer>> map = new HashMap<>();
        List<String> repeatedName = new ArrayList<>(rows.size());

        if (rows != null && !rows.isEmpty()) {
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject) rows.get(i);
                String synonyms = row.getString(ENTRY_FIELD_SYNONYMS);
                if (StringUtils.isEmpty(synonyms)) {
                    continue;
                }
                // ASCII commas are converted so both comma styles work as separators.
                synonyms = synonyms.replace(",",SPLIT_STR);
                String[] split = synonyms.split(SPLIT_STR);
                for (String s : split) {
                    // Consecutive or trailing commas produce empty pieces, which are skipped.
                    if (StringUtils.isEmpty(s)) {
                        continue;
                    }
                    if (map.containsKey(s)) {
                        TreeSet<Integer> treeSet = map.get(s);
                        treeSet.add(i + 1);
                        if(!repeatedName.contains(s)){
                            repeatedName.add(s);
                        }
                    } else {
                        TreeSet<Integer> treeSet = new TreeSet<>();
                        treeSet.add(i + 1);
                        map.put(s, treeSet);
                    }
                }
            }
        }


        if(!repeatedName.isEmpty()){
            StringBuilder sb = new StringBuilder();
            for (String name : repeatedName) {
                TreeSet<Integer> treeSet = map.get(name);
                sb.append(String.format("【%s】：",name));
                sb.append("第");
                sb.append(treeSet.stream().map(Object::toString).collect(Collectors.joining(SPLIT_STR)));
                sb.append("行\r\n");
            }
            // Both substrings together strip the trailing "\r\n" of the last line.
            String indexStr = sb.substring(0, sb.length() - 1);
            indexStr = indexStr.substring(0,indexStr.length()-1);
            this.getView().showTipNotification("字段同义词不允许重复，以下是重复的字段：\r\n" + indexStr);
            return false;
        }
        else{
            return true;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        EntryGrid source = (EntryGrid) e.getSource();
        // Reacts only to the field grid, whose entry key is compared without case.
        if (ENTRYENTITY.equalsIgnoreCase(source.getEntryKey())) {
            int[] selectRows = source.getSelectRows();
            int[] invalidSelectRows = getInvalidSelectRows(selectRows);
            // 选中行中有字段失效的行时才允许清除
            if (invalidSelectRows.length > 0) {
                this.getView().setEnable(true, "clear_field");
            } else {
                this.getView().setEnable(false, "clear_field");
            }
        }
    }

    /**
     * 获取字段失效的行
     */
    private int[] getInvalidSelectRows(int[] selectRows) {
        DynamicObjectCollection fieldRows = this.getModel().getEntryEntity(ENTRYENTITY);
        return Arrays.stream(selectRows).filter(i -> "disable".equals(((DynamicObject) fieldRows.get(i)).getString(ENTRY_FIELD_STATUS))).toArray();
    }

    /**
     * 字段有效性列是否可见：所有行都是有效的，则隐藏列
     */
    private boolean isInvalidRowsExist() {
        DynamicObjectCollection fieldRows = this.getModel().getEntryEntity(ENTRYENTITY);
        return fieldRows.stream().anyMatch(dynamicObject -> "disable".equals(dynamicObject.getString(ENTRY_FIELD_STATUS)));
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        UploadListener.super.beforeUpload(evt);
        List<Map<String, Object>> attachInfos = evt.getAttachInfos();
        if (Objects.nonNull(attachInfos)) {
            // Only the first attachment is checked; the result is left in the page cache for
            // upload to read.
            Map<String, Object> objectMap = attachInfos.get(0);
            // Tenant setting in megabytes, with 50 when unset.
            String maxSize = SystemPropertyUtils.getPropertyByTenant("chatBi.datasetFieldpload.maxSize.default", "50");
            boolean noStatus = !checkFileSize(objectMap,maxSize);
            // Stores "true" when the file is too large, because checkFileSize returns true only
            // for acceptable files.
            this.getView().getPageCache().put("billUpload_maxSize_enable", String.valueOf( noStatus));
        }
    }


    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        Object[] urls = evt.getUrls();
        if (Objects.nonNull(urls)){
            for (Object url : urls) {
                String maxSize = SystemPropertyUtils.getPropertyByTenant("chatBi.datasetFieldpload.maxSize.default", "50");
                // Entries that are maps carry a size and are checked directly; the cached flag
                // from beforeUpload is checked for every entry.
                if (url instanceof LinkedHashMap) {
                    Map<String, Object> attUrl = (Map<String, Object>) url;
                    boolean noStatus = !checkFileSize(attUrl, maxSize);
                    if (Boolean.TRUE.equals(noStatus)) {
                        // 取消上传
                        evt.setCancel(noStatus);
                        this.getView().showErrorNotification(String.format("文件大小不能超过%sM,请重新上传",maxSize));
                        return;
                    }
                }
                String maxSizeEnable = this.getView().getPageCache().get("billUpload_maxSize_enable");
                if ("true".equals(maxSizeEnable)) {
                    evt.setCancel(true);
                    this.getView().showErrorNotification(String.format("文件大小不能超过%sM,请重新上传",maxSize));
                    return;
                }
            }
        }
    }
    /**
     * Returns true when the "size" entry in bytes is at most maxSize megabytes, and also when the
     * map is null or empty.
     */
    private boolean checkFileSize(Map<String, Object> attUrl,String maxSize){
        // 文件大小校验
        if (attUrl == null || attUrl.isEmpty()){
            return true;
        }
        Integer size = (Integer)attUrl.get("size");
        int fileMaxSizeValue = Integer.parseInt(maxSize);
        // Int arithmetic: 50 gives 52,428,800 bytes, and only limits below 2048 stay within the
        // int range.
        int fileMaxSize = fileMaxSizeValue*1024*1024;
        if (size <= fileMaxSize){
            // 文件合格
            return true;
        } else {
            return false;
        }
    }
}
