/*
 * Drives an agent's data-configuration form: the user picks dimensions of a linked data model,
 * each dimension's values are pulled into the "entryentity" grid, and value aliases are edited by
 * hand or imported from an uploaded Excel sheet. The chosen dimensions live as a comma list in
 * synchronizationdimension_tag and as a "；" list in dimensions. reloadDimensionValue and
 * confirmReloadDimension pass each one to updateDimensionConf, which diffs fetched values against
 * the grid rows. Edits and reloads set page-cache flags that updateDimensionStatus reads during
 * save to set dimensionstatus. After a successful save, afterDoOperation uses that status to send
 * an incremental or a full keyword write for an agent whose status is "announced".
 */
package kd.ai.chatbi.plugin.agent;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.DataModelService;
import kd.ai.chatbi.service.RecallProxyService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 数据配置表单插件
 */
public class CbiAgentDataConfigFormPlugin extends AbstractFormPlugin implements UploadListener {

    private static final Log logger = LogFactory.getLog(CbiAgentDataConfigFormPlugin.class);

    private static final LocaleString ILLEGAL_CHAR_FIELD_NAME = new LocaleString("非法字符");

    private static final String ACCESS_VALUE_COLUMN = "displayname";
    private static final String ACCESS_VALUE_LIST = "accessValueList";
    private static final String LINK_DATA_MODEL = "linkdatamodel";
    private static final String ACCESS_VALUE_KEY = "displayname";
    private static final String ACCESS_VALUE_VAL = "fieldcode";
    private static final String AVATAR_IMAGE_FIELD = "imageap";
    private static final String DATA_MODEL_AVATAR = "picturefield";
    private static final String SELECT_DIMENSION_CALLBACK = "selectDimensionCallback";
    private static final String ROW = "row";
    private static final String OPERATE = "operate";
    private static final String DIMENSION_VALUE_ALIAS = "dimensionvaluealias";
    /**
     * Page-cache flag set to "true" by propertyChanged when a value name or an alias is edited;
     * updateDimensionStatus resets it to "false" when it uses it to pick DimensionValueAdjusted.
     */
    private static final String DIMENSION_VALUE_ALIAS_CHANGE_CACHE = "dimensionValueAliasChangeCache";
    /**
     * Page-cache flag set to "true" by updateDimensionConf whenever a reload adds or deletes grid
     * rows; updateDimensionStatus resets it to "false" when it uses it to pick
     * DimensionInitialization.
     */
    private static final String DIMENSION_VALUE_CHANGE_CACHE = "dimensionValueChangeCache";
    private static final LocaleString BTN_FIELD_NAME = new LocaleString("维度");
    /**
     * Config keys and string defaults for the per-dimension and total value caps.
     * updateDimensionConf looks each key up through ChatBiConfig with its default and parses the
     * result with Integer.parseInt, so a non-numeric configured value makes that parse throw.
     */
    private static final String MAX_RECALL_SINGLE_DIMENSION_VALUES_COUNT = "max_recall_single_dimension_values_count";
    private static final String MAX_RECALL_SINGLE_DIMENSION_VALUES_COUNT_DEF = "100000";
    private static final String MAX_RECALL_TOTAL_DIMENSION_VALUES_COUNT = "max_recall_total_dimension_values_count";
    private static final String MAX_RECALL_TOTAL_DIMENSION_VALUES_COUNT_DEF = "200000";
    /**
     * Length limit for value names written into new grid rows: a name shorter than 200 characters
     * is kept, otherwise only its first 199 characters are stored, e.g. a 250-character value
     * becomes 199 characters. afterUpload applies the same 200/199 rule to aliases with literals.
     */
    private static final int MAX_DIMENSION_VALUE_LENGTH = 200;
    private static final String KEYS_MAP_CACHE = "keysMapCache";
    private static final String DIMENSION_BTN_FLEX = "dimension_btn_flex";
    private static final String DATA_MODEL_FORM = "gai_cbi_dataset";
    private static final String OPERATION_TYPE = "agentList_operationType";
    private static final String TYPE_NEW_AGENT = "newAgent";
    private static final String ENTRYENTITY = "entryentity";
    private static final String RELOAD_DIMENSION_CALLBACK = "reloadDimensionCallBack";
    /**
     * Confirm-callback id for the check_synchron path, which works against the parent view; a Yes
     * answer in confirmCallBack reloads the values and then invokes save on the parent view.
     */
    protected static final String SAVE_RELOAD_DIMENSION_CALLBACK = "saveReloadDimensionCallBack";
    protected static final String CONFIRM_RELOAD = "confirm_reload";
    private static final String REFRESH = "refresh";
    protected static final String IS_RELOAD_CONFIRM = "isReloadConfirm";
    protected static final String CHECK_SYNCHRONIZATION = "check_synchron";
    protected static final String FILTER_EQUAlS = "67";
    private static final String CBI_DATA_MODEL = "cbi_agent_datamodel";
    private static final String CBI_DATA_MODEL_DETAIL = "chatbi_datamodel_detail";
    private static final String CBI_DATAMODEL_EDIT_CALLBACK = "CBI_DATAMODEL_EDIT_CALLBACK";
    protected static final String GAI_CBI_THEME_IMPORT_LOG = "gai_cbi_theme_import_log";

    /**
     * Shared static cache used by saveForDownload to turn generated error workbooks into
     * downloadable temporary URLs.
     */
    protected static final TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

    // 维度列表
    private static final String DIMENSIONS = "dimensions";
    // 维度状态
    private static final String DIMENSION_STATUS = "dimensionstatus";
    // 维度未变更
    private static final String DIMENSION_UNUPDATED = "Unupdated";
    // 维度值调整
    private static final String DIMENSION_VALUE_ADJUSTED = "DimensionValueAdjusted";
    // 维度增加
    private static final String DIMENSION_INCREASED = "DimensionIncreased";
    // 维度减少
    private static final String DIMENSION_DECREASED = "DimensionDecreased";
    // 维度初始化
    private static final String DIMENSION_INITIALIZATION = "DimensionInitialization";
    // 维度减少，提示不同步
    private static final String DIMENSION_DECREASED_NONE = "DimensionDecreasedNone";
    // 维度调整，提示不同步
    private static final String DIMENSION_ADJUSTED = "DimensionAdjusted";
    // 维度同步变更标志
    private static final String SYNCHRONIZATION_DIMENSION = "synchronizationdimension_tag";
    // 数据配置
    private static final String DATA_CONFIG = "cbi_agent_dataconfig";
    // field 重新获取维度
    private static final String RELOAD_DIMENSIONS = "reload_dimensions";
    // 数据模型ID
    private static final String DATA_MODEL_ID = "datamodelid";
    // 维度名称
    private static final String DIMENSION_NAME = "dimensionname";
    // 维度值名称
    private static final String DIMENSION_VALUE_NAME = "dimensionvaluename";
    // 维度值更新时间
    private static final String DIMENSION_VALUE_UPDATE_TIME = "dimensionvalupdatetime";
    // 维度id
    private static final String DIMENSION_ID = "dimensionid";
    // 保存
    private static final String SAVE = "save";
    // 召回维度
    private static final String RECALL_DIMENSION_TAG = "recalldimension_tag";
    // 同步维度时间
    private static final String SYNCHRONIZATION_TIME = "synchronizationtime";
    // 数据模型名字
    private static final String DATAMODEL_NAME = "datamodel_name";
    // 重新获取维度缓存
    private static final String RELOAD_DIMENSION_CACHE = "reloadDimensionCache";

    private static final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Looked up from ServiceFactory once per plugin instance and used only after a successful
     * save, to push data-configuration keywords for the agent.
     */
    RecallProxyService recallProxyService = (RecallProxyService) ServiceFactory.getService("RecallProxyService");

    /**
     * Builds a name-to-name map of the linked model's flat dimensions for the selection dialog.
     * getDataModelId gives 0 when no model is linked, and a null query result is passed back as
     * null so selectDimension can show the missing-model error.
     */
    private Map<String, String> getDimensionMap() {
        long datamodelId = getDataModelId();
        Map<String, Long> flatDimensions = DataModelService.queryFlatDimensions(datamodelId);
        if (flatDimensions != null) {
            // 以维度名称同时作为键和值生成新的 Map
            return flatDimensions.keySet().stream().collect(Collectors.toMap(key -> key, key -> key));
        }
        return null;
    }

    /**
     * Registers clicks on the model-name label, the dimensions field and the link to the model,
     * and makes this plugin the upload listener of the "advcontoolbarap" toolbar so beforeUpload
     * and afterUpload receive the Excel import.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[]{DATAMODEL_NAME, DIMENSIONS, LINK_DATA_MODEL});
        Toolbar configImport = this.getControl("advcontoolbarap");
        configImport.addUploadListener(this);
    }

    /**
     * New bills here and loaded bills in loadData both put the same context variable, so the model
     * carries it however the form is opened.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
    }

    @Override
    public void loadData(LoadDataEventArgs e) {
        super.loadData(e);
        getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
    }

    /**
     * The show parameter is cast to BillShowParameter; in view status the reload-dimensions
     * control gets its metadata changed through setBtnColor.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        if (((BillShowParameter) getView().getFormShowParameter()).getBillStatus() == BillOperationStatus.VIEW) {
            setBtnColor(RELOAD_DIMENSIONS);
        }
    }

    /**
     * Fills the header after binding. Without a linked model it reports the error on the parent
     * view and stops; otherwise it shows the model name and avatar and rebuilds the dimensions
     * display from the comma list.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataModel = (DynamicObject) this.getModel().getValue(DATA_MODEL_ID);
        if (dataModel == null) {
            getView().getParentView().showErrorNotification("您要读取的数据模型数据在系统中不存在，可能已经被删除。");
            return;
        }

        Label control = this.getControl(DATAMODEL_NAME);
        control.setText(dataModel.getString("name"));

        // Relies on the synchronization field holding a value; the display is derived from it,
        // e.g. "A,B" becomes "A；B".
        String recallDimension = getModel().getValue(SYNCHRONIZATION_DIMENSION).toString();
        // Captured before the display is rewritten. When dimensions was empty, the rewrite below
        // is the first fill of the display, and the data-changed flag is cleared afterwards so
        // opening the form does not count as an edit.
        boolean isInit = StringUtils.isBlank(Optional.ofNullable(getModel().getValue(DIMENSIONS))
                .map(Object::toString)
                .orElse(""));

        getModel().beginInit();
        getModel().setValue(DIMENSIONS, formatString(recallDimension));
        Image dataModelAvatar = this.getControl(AVATAR_IMAGE_FIELD);
        dataModelAvatar.setUrl(dataModel.getString(DATA_MODEL_AVATAR));
        getModel().endInit();

        // 取消数据变更标志
        if (isInit) {
            getModel().setDataChanged(false);
        }
        getView().updateView(AVATAR_IMAGE_FIELD);
        getView().updateView(DIMENSIONS);
    }

    /**
     * 获取数据模型ID
     *
     * @return 数据模型ID，不存在时为0
     */
    private long getDataModelId() {
        DynamicObject dataModel = (DynamicObject) this.getModel().getValue(DATA_MODEL_ID);
        // Maps a missing model to 0 and casts the primary key to Long, so the key must be a Long;
        // callers then pass 0 to DataModelService as the model id.
        return Optional.ofNullable(dataModel).map(DataEntityBase::getPkValue).map(Long.class::cast).orElse(0L);
    }

    /**
     * Turns the stored comma list into the "；" display form. At most one leading and one trailing
     * comma is dropped, then the rest is split and rejoined, e.g. ",A,B," gives "A；B". A leftover
     * empty part stays, e.g. ",,A" gives "；A"; null or empty input gives "".
     */
    private static String formatString(String input) {
        // 判断是否为空
        if (input == null || input.isEmpty()) {
            return "";
        }

        String trimmed = input;
        // 去除首部的 ','
        if (trimmed.startsWith(",")) {
            trimmed = trimmed.substring(1);
        }

        // 去除尾部的 ','
        if (trimmed.endsWith(",")) {
            trimmed = trimmed.substring(0, trimmed.length() - 1);
        }

        // 按 ',' 分割字符串
        String[] parts = trimmed.split(",");

        // 用 '；' 重新连接字符串
        return String.join("；", parts);
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        UploadListener.super.beforeUpload(evt);
        this.getView().showLoading(new LocaleString("正在导入数据，请稍后..."));
    }

    /**
     * Applies aliases from the uploaded sheet to matching grid rows. Rows are matched on dimension
     * name plus value name. Rows with no match or with a repeated key are collected; if any exist,
     * a copy of the sheet with an error column is built and shown in the import-log dialog,
     * otherwise a success notice is shown.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);
        String callbackKey = evt.getCallbackKey();
        // Only the first uploaded URL is read; the "import" page-cache entry moves from "load" to
        // "completed" around the import.
        String url = (String) evt.getUrls()[0];
        this.getPageCache().put("import", "load");
        boolean isSuccess = true;
        // Uploads with any other callback key skip the import and only clear the loading mask.
        if (callbackKey.equalsIgnoreCase("import")) {
            try {
                List<List<String>> excelData = parseExcel(url);
                // 文件中的数据
                Map<String, Integer> indexMap = new HashMap<>(excelData.size());
                // 文件中重复的数据
                Map<Integer, String> repetitionMap = new HashMap<>(excelData.size());
                // Row 0 is the header, so at least one data row is needed before any matching
                // runs.
                if (excelData.size() > 1) {
                    // 获取当前界面的维度详情信息
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
                    List<String> column = excelData.get(0);
                    // Maps header text to column index. Extra columns are allowed, and for a
                    // repeated header text the rightmost column wins.
                    Map<String, Integer> columnMap = new HashMap<>(8);
                    for (int i = 0; i < column.size(); i++) {
                        columnMap.put(column.get(i), i);
                    }
                    String dimensionName = "维度名称";
                    String dimensionValueName = "维度值名称";
                    String dimensionValueAlias = "维度值口语化别名";
                    // All three headers (dimension name, dimension value name, colloquial alias)
                    // must be present; otherwise the user is told to correct the file and no row
                    // is changed.
                    if (!columnMap.keySet().containsAll(Arrays.asList(dimensionName, dimensionValueName, dimensionValueAlias))) {
                        this.getView().showTipNotification("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
                        this.getView().hideLoading();
                        return;
                    } else {
                        Map<String, List<String>> excelDataMap = new HashMap<>(excelData.size());
                        // 检查实体数据，同名维度。同名维度值
                        for (int i = 1; i < excelData.size(); i++) {
                            List<String> rowData = excelData.get(i);
                            String nameInFile = rowData.get(columnMap.get(dimensionName));
                            String valueInFile = rowData.get(columnMap.get(dimensionValueName));
                            if (repetitionMap.containsValue(nameInFile + valueInFile)) {
                                repetitionMap.put(i, nameInFile + valueInFile);
                            } else if (excelDataMap.containsKey(nameInFile + valueInFile)) {
                                repetitionMap.put(indexMap.get(nameInFile + valueInFile), nameInFile + valueInFile);
                                repetitionMap.put(i, nameInFile + valueInFile);
                                excelDataMap.remove(nameInFile + valueInFile);
                                indexMap.remove(nameInFile + valueInFile);
                            } else {
                                excelDataMap.put(nameInFile + valueInFile, rowData);
                                indexMap.put(nameInFile + valueInFile, i);
                            }
                        }
                        // 查找并更新
                        for (DynamicObject currentDataConfig : entryEntity) {
                            String key = currentDataConfig.getString(DIMENSION_NAME) + currentDataConfig.getString(DIMENSION_VALUE_NAME);
                            if (excelDataMap.containsKey(key)) {
                                indexMap.remove(key);
                                List<String> rowData = excelDataMap.get(key);
                                String alias = rowData.get(columnMap.get(dimensionValueAlias)).length() < 200 ?
                                        rowData.get(columnMap.get(dimensionValueAlias)) :
                                        rowData.get(columnMap.get(dimensionValueAlias)).substring(0, 199);
                                currentDataConfig.set(DIMENSION_VALUE_ALIAS, alias);
                            }
                        }
                        // The rows were changed in place, so the modified collection is written
                        // back into the model's entry cache before the view refresh.
                        this.getModel().updateEntryCache(entryEntity);
                        this.getView().updateView(ENTRYENTITY);// 拷贝进来的数据缓存时，界面不会自动更新，这里需要手动更新下
                    }
                }
                // Success needs every data row matched and no duplicates. A file with only a
                // header leaves both maps empty and is reported as a success.
                if (!(indexMap.isEmpty() && repetitionMap.isEmpty())) {
                    isSuccess = false;
                }
                if (isSuccess) {
                    this.getView().showSuccessNotification("导入成功。");
                } else {
                    // 不匹配的错误原因
                    Map<Integer, String> reason = generateReason(indexMap, "维度名称、维度值名称与原维度配置不匹配；");
                    // 重复维信息
                    Map<Integer, String> repeatError = generateRepeatErrorInfo(repetitionMap, "维度名称、维度值名称重复；");
                    reason.putAll(repeatError);
                    // 错误原因文件
                    String downloadUrl = addErrorReasonColumn(url, reason, getFileNameFromUrl(url));
                    Map<String, Object> data = new HashMap<>(8);
                    data.put("url", downloadUrl);
                    data.put("reason", generateFailedReason(reason));
                    // Data rows minus failed rows: a sheet with a header and 10 data rows (11
                    // rows) and 3 failed rows reports 7 successes and 3 failures.
                    data.put("successRows", excelData.size() - reason.size() - 1);
                    data.put("failedRows", reason.size());
                    openImportLogForm(data);
                }
            } catch (Exception e) {
                this.getView().showTipNotification("导入失败！");
            }
        }
        this.getView().hideLoading();
        this.getPageCache().put("import", "completed");
    }

    /**
     * Inverts row-key-to-index into index-to-reason; each index appears once in indexMap, so the
     * collector meets no duplicate keys.
     */
    protected static Map<Integer, String> generateReason(Map<String, Integer> indexMap, String reason) {
        return indexMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getValue, entry -> reason));
    }

    /**
     * Keeps the row indexes of repetitionMap and replaces each key text with the shared reason.
     */
    protected static Map<Integer, String> generateRepeatErrorInfo(Map<Integer, String> repetitionMap, String reason) {
        return repetitionMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entry -> reason));
    }

    /**
     * Builds one line per failed row, ordered by row through a TreeMap, and converts the 0-based
     * sheet index to the 1-based row a user sees: index 4 becomes row 5. The final newline is cut;
     * null or empty input yields "".
     */
    protected static String generateFailedReason(Map<Integer, String> reason) {
        if (reason != null && !reason.isEmpty()) {
            // 将 reason 按照行号排序
            Map<Integer, String> sortedReason = new TreeMap<>(reason);

            // 使用 StringBuilder 构建日志字符串
            StringBuilder failedReason = new StringBuilder();
            for (Map.Entry<Integer, String> entry : sortedReason.entrySet()) {
                int rowNum = entry.getKey() + 1; // 从 1 开始计数
                String reasonText = entry.getValue();
                failedReason.append("表格第").append(rowNum).append("行的").append(reasonText).append("\n");
            }

            // 删除最后一个换行符
            if (failedReason.length() > 0) {
                failedReason.setLength(failedReason.length() - 1);
            }

            return failedReason.toString();
        } else {
            return "";
        }
    }

    /**
     * 打开导入日志窗口
     *
     * @param data 数据
     */
    private void openImportLogForm(Map<String, Object> data) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(GAI_CBI_THEME_IMPORT_LOG);
        parameter.setCaption("导入日志");
        parameter.setCloseCallBack(new CloseCallBack(this, GAI_CBI_THEME_IMPORT_LOG));
        parameter.setCustomParam("data", data);
        this.getView().showForm(parameter);
    }

    /**
     * 添加错误原因列
     *
     * @param url      文件url
     * @param reason   错误原因
     * @param fileName 文件名
     * @return 错误原因文件的下载地址
     */
    protected static String addErrorReasonColumn(String url, Map<Integer, String> reason, String fileName) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        InputStream inputStream = fileService.getInputStream(url);
        try (Workbook workbook = new XSSFWorkbook(inputStream)) {

            Sheet sheet = workbook.getSheetAt(0);

            // 获取第一行的列数
            Row headerRow = sheet.getRow(0);
            int lastColumn = headerRow != null ? (int) headerRow.getLastCellNum() : 0;
            // 如果第一行为空，则创建第一行
            if (headerRow == null) {
                headerRow = sheet.createRow(0);
            }
            // 在第一行末尾创建新的列，并赋值为 "错误原因"
            Cell errorReasonHeader = headerRow.createCell(lastColumn);
            errorReasonHeader.setCellValue("错误原因");
            // 遍历 reason 中的行号和错误原因
            for (Map.Entry<Integer, String> entry : reason.entrySet()) {
                int rowNum = entry.getKey();
                String errorReason = entry.getValue();

                // 获取当前行
                Row row = sheet.getRow(rowNum);

                if (row == null) {
                    row = sheet.createRow(rowNum);
                }

                // 在当前行的新列中插入错误原因
                Cell errorReasonCell = row.createCell(lastColumn);
                errorReasonCell.setCellValue(errorReason);
            }

            // 将修改后的工作簿写入到输出流中
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            workbook.write(outputStream);
            workbook.close();
            inputStream.close();

            // 保存为临时文件并返回下载地址
            return saveForDownload(outputStream.toByteArray(), fileName + "ErrorLog.xlsx");
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new KDBizException("错误原因文件生成失败");
        }
    }


    /**
     * 保存文件url
     *
     * @param file 文件字节流
     * @param name 文件名
     * @return fileUrl
     */
    protected static String saveForDownload(byte[] file, String name) {
        String tempUrl = tempFileCache.saveAsUrl(name, file, 7200);
        String address = RequestContext.get().getClientFullContextPath();
        if (!address.endsWith("/")) {
            address = address + "/";
        }
        tempUrl = address + tempUrl;
        return tempUrl;
    }

    /**
     * 从 URL 中提取文件名（不包括扩展名）
     *
     * @param url 文件的 URL
     * @return 文件名（不包括扩展名）
     */
    protected static String getFileNameFromUrl(String url) {
        String fullName = getFullFileName(url);
        // 判断fullName是否包含.
        if (fullName.contains(".")) {
            return fullName.substring(0, fullName.lastIndexOf("."));
        } else {
            return fullName;
        }
    }

    /**
     * 从 URL 中提取完整的文件名（包括扩展名）
     *
     * @param url 文件的 URL
     * @return 完整的文件名（包括扩展名）
     */
    private static String getFullFileName(String url) {
        try {
            // Any "/" in the raw string decides: everything after the last one is returned, query
            // string included, e.g. "f/a.xlsx?t=1" gives "a.xlsx?t=1". Without a slash the string
            // is parsed as a URI; a parse failure or a URI with no path falls back to the raw
            // string.
            if (url.contains("/")) {
                return url.substring(url.lastIndexOf("/") + 1);
            } else {
                URI uri = new URI(url);
                String path = uri.getPath();
                return path.substring(path.lastIndexOf("/") + 1);
            }
        } catch (Exception e) {
            // 如果 URL 不是有效的 URI，则使用字符串分割方法提取文件名
            return url.contains("/") ? url.substring(url.lastIndexOf("/") + 1) : url;
        }
    }

    /**
     * 解析Excel文件
     *
     * @param url 文件url
     * @return 解析后的数据
     */
    public static List<List<String>> parseExcel(String url) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        List<List<String>> data = new ArrayList<>();
        InputStream inputStream = fileService.getInputStream(url);
        try (Workbook workbook = new XSSFWorkbook(inputStream)) {
            Sheet sheet = workbook.getSheetAt(0);
            // 第一行的列数为excel文件的列数
            Row column = sheet.getRow(0);
            // The column count comes from the header row only. Cells to its right are ignored, and
            // shorter rows are padded with "". A sheet with no header row throws here and is
            // rethrown below.
            int size = column.getLastCellNum();
            int lastRowNum = sheet.getLastRowNum();
            // Every index from 0 to the last row is emitted, including missing rows, so list
            // position j equals sheet row j; afterUpload and addErrorReasonColumn rely on that
            // alignment.
            for (int j = 0; j <= lastRowNum; j++) {
                Row row = sheet.getRow(j);
                List<String> rowData = new ArrayList<>();
                if (row == null) {
                    //  excel文件内有可能被随意插入空行，这其实已经对excel文件造成了污染，
                    //  故将空行视为  以列号顺序放入空格，且空格数 == 列数
                    //  为了保证正常逻辑，所以将空单元格值设为""，避免空指针
                    IntStream.range(0, size).forEach(i -> rowData.add(""));
                } else {
                    for (int i = 0; i < size; i++) {
                        // cell有可能为空，这也是对excel文件的污染，
                        // 为了保证行与列对应，将空单元格值设为""，避免空指针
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
            // Errors are logged and rethrown, so callers never get partial data.
            logger.error(e.getMessage());
            throw new KDBizException("Excel文件解析失败");
        }
        return data;
    }

    /**
     * 获取单元格的值
     *
     * @param cell 单元格
     * @return 单元格的值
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

    /**
     * Routes form operations by key. save runs alias validation and status classification;
     * check_synchron reloads dimension values with notices on the parent view and the parent
     * plugin's class name; confirm_reload applies a reload directly.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        if (SAVE.equals(opKey)) {
            save(args);
        } else if (CHECK_SYNCHRONIZATION.equals(opKey)) {
            // The returned flag decides whether the parent view's page cache records
            // isReloadConfirm.
            boolean isNeedConfirm = reloadDimensionValue(SAVE_RELOAD_DIMENSION_CALLBACK, this.getView().getParentView(), "kd.ai.chatbi.plugin.agent.CbiAgentPlugin");
            if (isNeedConfirm) {
                this.getView().getParentView().getPageCache().put(IS_RELOAD_CONFIRM, "true");
            }
        } else if (CONFIRM_RELOAD.equals(opKey)) {
            confirmReloadDimension();
        }
    }

    /**
     * 设置按钮颜色
     *
     * @param btn 按钮
     */
    private void setBtnColor(String btn) {
        Map<String, Object> config = new HashMap<>();
        config.put("fc", "#999999");
        this.getView().updateControlMetadata(btn, config);
    }

    /**
     * 检查维度和同步维度是否相同
     *
     * @return 是否相同
     */
    private boolean isDimensionSynchronization() {
        String recallDimensions = Optional.ofNullable(getModel().getValue(DIMENSIONS))
                .map(Object::toString)
                .orElseGet(() -> "");
        String synchronizationDimensions = Optional.ofNullable(getModel().getValue(SYNCHRONIZATION_DIMENSION))
                .map(Object::toString)
                .orElseGet(() -> "");
        return recallDimensions.equals(synchronizationDimensions);
    }

    /**
     * 检查单个维度值口语化别名是否重复
     *
     * @return 是否通过校验（无重复）
     */
    private boolean checkDimensionValueAlias() {
        // 校验数据模型是否存在
        long datamodelId = getDataModelId();
        Map<String, Long> flatDimension = DataModelService.queryFlatDimensions(datamodelId);
        if (flatDimension == null) {
            getView().getParentView().showErrorNotification("您要读取的数据模型数据在系统中不存在，可能已经被删除。");
            return false;
        }
        // 获取当前界面维度明细数据
        DynamicObjectCollection dimensionValue = getModel().getEntryEntity(ENTRYENTITY);
        // 获取所有的别名
        Map<String, List<Integer>> aliasSegmentToLineNumbers = IntStream.range(0, dimensionValue.size())
                .boxed()
                .flatMap(i -> {
                    // 首先获取该行数据的 dimensionvaluealias，并判断是否为空或者为空字符串。
                    // 都不满足条件，则跳过该行；
                    // 反之则根据[，]分隔符，进行分割，并去掉多余空格
                    String originalAlias = dimensionValue.get(i).getString(DIMENSION_VALUE_ALIAS);
                    if (StringUtils.isBlank(originalAlias)) {
                        return Stream.empty();
                    }
                    String[] segments = originalAlias.split("[，,]");
                    int lineNumber = i + 1;
                    return Arrays.stream(segments)
                            .map(String::trim)
                            .filter(segment -> !segment.isEmpty())
                            .map(segment -> new AbstractMap.SimpleEntry<>(segment, lineNumber));
                })
                // 把 Map.Entry<segment, lineNumber> 转换为 Map<segment, List<lineNumber>>
                // 这边要注意，在合并时需要将原有maplist和新元素进行引入，不然之前存储的会被后续元素覆盖。
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> new ArrayList<>(Collections.singletonList(entry.getValue())),
                        (existing, replacement) -> {
                            existing.addAll(replacement);
                            return existing;
                        }
                ));

        // 获取重复元素
        List<Map<String, String>> repeatedAlias = aliasSegmentToLineNumbers.entrySet()
                .stream()
                .filter(entry -> entry.getValue().size() > 1)
                .map(entry -> {
                    Map<String, String> resultMap = new HashMap<>();
                    resultMap.put("alias", entry.getKey());
                    List<Integer> sortedLineNumbers = entry.getValue().stream().distinct().sorted().collect(Collectors.toList());
                    resultMap.put("lineNumbers", sortedLineNumbers.stream().map(String::valueOf).collect(Collectors.joining(",")));
                    return resultMap;
                })
                .collect(Collectors.toList());

        if (!repeatedAlias.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            repeatedAlias.forEach(map -> {
                sb.append(String.format("【%s】：", map.get("alias")));
                sb.append("第")
                        .append(map.get("lineNumbers"));
                sb.append("行")
                        .append("\r\n");
            });
            String indexStr = sb.substring(0, sb.length() - 1);
            getView().getParentView().showTipNotification("维度值口语化别名不允许重复，以下是重复的字段：\r\n" + indexStr);
            return false;
        }
        return true;
    }

    /**
     * 保存前的校验
     *
     * @param args 操作参数
     */
    private void save(BeforeDoOperationEventArgs args) {
        // 新单据时记录上下文日志
        Long id = (Long) this.getModel().getValue("id");
        if (id == null || id.longValue() == 0) {
            logger.info("当前数据配置单据： this.getModel:{}， this.getView: {}",
                    this.getModel(),
                    this.getView());
            logger.info("当前页面缓存：{}", this.getView().getPageCache().getAll());

            logger.info("父页面单据：this.getParent.model: {}， this.getParent.getView: {}",
                    this.getView().getParentView().getModel(),
                    this.getView().getParentView());
            logger.info("父页面缓存：{}", this.getView().getParentView().getPageCache().getAll());
        }
        logger.info("this");

        if (!checkDimensionValueAlias()) {
            args.setCancel(true);
            return;
        }
        // 召回判定
        String recallDimensions = Optional.ofNullable(getModel().getValue(SYNCHRONIZATION_DIMENSION))
                .map(Object::toString)
                .orElseGet(() -> "");
        // Must be set before updateDimensionStatus, which reads recalldimension_tag as the local
        // side of its comparison.
        getModel().setValue(RECALL_DIMENSION_TAG, recallDimensions);

        updateDimensionStatus();


    }

    /**
     * Compares the dimension list stored in the database with the one being saved, both split on
     * commas with empty entries dropped, and sets dimensionstatus. With stored {A,B}: local {A,B}
     * is Unupdated unless a flag is set, {A,B,C} is DimensionIncreased, {A} is DimensionDecreased
     * and {A,C} is DimensionAdjusted. Stored {} with local {A} is DimensionInitialization.
     */
    private void updateDimensionStatus() {
        // 在这里使用dataentity来直接获取当前值
        long pkValue = (long) getModel().getDataEntity().getPkValue();
        // Loads only the synchronization field of the persisted row by this form's primary key, so
        // the comparison is against what was last saved, not against the in-memory edits.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkValue, DATA_CONFIG, SYNCHRONIZATION_DIMENSION);
        String recallDimension = dynamicObject.getString(SYNCHRONIZATION_DIMENSION);
        String localRecallDimension = getModel().getValue(RECALL_DIMENSION_TAG).toString();
        Set<String> recallSet = new HashSet<>(Arrays.asList(recallDimension.split(",")));
        // 移除空字符串
        recallSet.remove("");
        Set<String> localRecallSet = new HashSet<>(Arrays.asList(localRecallDimension.split(",")));
        // 移除空字符串
        localRecallSet.remove("");
        // 如果相等则是未变更
        if (recallSet.equals(localRecallSet)) {
            // 判断是否单独维度值口语化别名修改
            if ("true".equals(getView().getPageCache().get(DIMENSION_VALUE_ALIAS_CHANGE_CACHE))) {
                getView().getPageCache().put(DIMENSION_VALUE_ALIAS_CHANGE_CACHE, "false");
                getModel().setValue(DIMENSION_STATUS, DIMENSION_VALUE_ADJUSTED);
            } else if ("true".equals(getView().getPageCache().get(DIMENSION_VALUE_CHANGE_CACHE))) {
                getView().getPageCache().put(DIMENSION_VALUE_CHANGE_CACHE, "false");
                getModel().setValue(DIMENSION_STATUS, DIMENSION_INITIALIZATION);
            } else {
                getModel().setValue(DIMENSION_STATUS, DIMENSION_UNUPDATED);
            }
        // 本地包含召回的维度，说明维度增加
        } else if (localRecallSet.containsAll(recallSet)) {
            // 如果召回的维度为空，则为初始化
            if (recallSet.isEmpty()) {
                getModel().setValue(DIMENSION_STATUS, DIMENSION_INITIALIZATION);
            } else {
                getModel().setValue(DIMENSION_STATUS, DIMENSION_INCREASED);
            }
        // 召回的维度包含本地维度，说明维度减少
        } else if (recallSet.containsAll(localRecallSet)) {
            getModel().setValue(DIMENSION_STATUS, DIMENSION_DECREASED);
        // 维度既有增加也有减少
        } else {
            getModel().setValue(DIMENSION_STATUS, DIMENSION_ADJUSTED);
        }
    }

    /**
     * Handles two operations after they run. reload_dimensions re-fetches values for the current
     * selection when a model is linked; save decides, from the status set during
     * beforeDoOperation, which keyword write to send.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = FormUtils.getOpKey(afterDoOperationEventArgs);
        if (RELOAD_DIMENSIONS.equals(opKey)) {
            // 获取维度信息
            Long datamodelId = 0L;
            Object dataModelObj = this.getModel().getValue(DATA_MODEL_ID);
            if (!(dataModelObj instanceof DynamicObject)) {
                getView().showErrorNotification("您要读取的数据模型数据在系统中不存在，可能已经被删除。");
                return;
            } else {
                DynamicObject dataModel = (DynamicObject) dataModelObj;
                if (dataModel.getPkValue() != null) {
                    this.reloadDimensionValue(RELOAD_DIMENSION_CALLBACK, this.getView(), getPluginName());
                }
            }
        } else if (SAVE.equals(opKey)) {
            getModel().updateCache();
            // Only a successful save continues. DimensionIncreased and DimensionValueAdjusted with
            // a synchronization time take the incremental path and return. DimensionDecreased,
            // DimensionAdjusted and DimensionInitialization take the full write, and Unupdated
            // sends nothing. With no synchronization time, the first two statuses match neither
            // branch and nothing is sent. Each write happens only when the agent's base record has
            // status "announced", and each is followed by a new synchronization time.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                String statusObject = getModel().getValue(DIMENSION_STATUS).toString();
                Date changeTime = (Date) getModel().getValue(SYNCHRONIZATION_TIME);
                if (changeTime != null) {
                    // The stored time is read as a local date-time at UTC+08:00, e.g. an instant
                    // of 00:30 UTC becomes 08:30, and is passed to the incremental write.
                    LocalDateTime localDateTime = LocalDateTime.ofInstant(changeTime.toInstant(), ZoneId.of("UTC+08:00"));
                    if (statusObject.equals(DIMENSION_INCREASED) ||
                            statusObject.equals(DIMENSION_VALUE_ADJUSTED)) {
                        DynamicObject agentObjectId = (DynamicObject) this.getModel().getValue("agentbaseid");
                        if (agentObjectId != null) {
                            Long agentId = (Long) agentObjectId.getPkValue();
                            // 增加 判断当前状态是已发布
                            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(agentId, "cbi_agent_base");
                            if(dynamicObject.get("status").equals("announced")){
                                // 增量每次保存均进发送
                                recallProxyService.incrementWriteDataConfigKeyword(agentId, localDateTime);
                                updateSynchronizationTime();
                            }
                        }
                        return;
                    }
                }
                if (statusObject.equals(DIMENSION_DECREASED)
                        || statusObject.equals(DIMENSION_ADJUSTED)
                        || statusObject.equalsIgnoreCase((DIMENSION_INITIALIZATION))) {
                    DynamicObject agentObjectId = (DynamicObject) this.getModel().getValue("agentbaseid");
                    if (agentObjectId != null) {
                        Long agentId = (Long) agentObjectId.getPkValue();
                        // 增加 判断当前状态是已发布
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(agentId, "cbi_agent_base");
                        if(dynamicObject.get("status").equals("announced")){
                            recallProxyService.writeDataConfigKeyword(agentId);
                            updateSynchronizationTime();
                        }
                    }
                }
            }
        }
    }

    /**
     * Stamps the current time on the form's data entity and writes it with
     * SaveServiceHelper.update rather than through the form's save operation, so this class's save
     * handlers are not entered again.
     */
    private void updateSynchronizationTime() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        dataEntity.set(SYNCHRONIZATION_TIME, new Date());
        SaveServiceHelper.update(dataEntity);
    }

    /**
     * 维度名称、维度值名称更改
     *
     * @param callBack   回调函数名字
     * @param view       弹框的父界面
     * @param pluginName 插件全类名
     * @return 是否需要确认
     */
    private boolean reloadDimensionValue(String callBack, IFormView view, String pluginName) {
        // 处理完成后关闭loading
        this.getView().showLoading(new LocaleString("正在重新获取维度值，请稍后..."));
        // 获取当前界面显示的维度
        String dimensions = Optional.ofNullable(getModel().getValue(SYNCHRONIZATION_DIMENSION))
                .map(Object::toString)
                .orElseGet(() -> "");
        Set<String> dimensionVal = extractPairs(dimensions);

        // 获取当前界面维度明细数据
        DynamicObjectCollection dimensionValue = getModel().getEntryEntity(ENTRYENTITY);
        // 维度、维度值删除逻辑 ： 删除的维度直接删除界面缓存，使用更新缓存方式、使用页面刷新的方法刷新界面
        // 删除的维度直接在界面上删除界面缓存
        List<DynamicObject> deleteObj = dimensionValue.parallelStream()
                .filter(obj -> !dimensionVal.contains(obj.getString(DIMENSION_NAME)))
                .collect(Collectors.toList());
        dimensionValue.removeAll(deleteObj);
        // 使用更新缓存方式、使用页面刷新的方法
        getModel().updateEntryCache(dimensionValue);

        long datamodelId = getDataModelId();
        // 获取数据模型的维度
        Map<String, Long> flatDimension = DataModelService.queryFlatDimensions(datamodelId);
        // 获取原有维度
        ConcurrentMap<String, Set<String>> oldDimensionVal = dimensionValue.parallelStream()
                .collect(Collectors.groupingByConcurrent(map -> map.getString(DIMENSION_NAME),
                        Collectors.mapping(map -> map.getString(DIMENSION_VALUE_NAME), Collectors.toSet())));
        // 获取实体信息的维度明细类型
        DynamicObjectType type = getModel().getEntryEntity(ENTRYENTITY).getDynamicObjectType();
        // 记录同步的维度状态
        List<String> synchronDimension = new ArrayList<>(dimensionVal.size());
        boolean updateResult = true;
        // 隐私字段
        List<String> privacyFields = new ArrayList<>(dimensionVal.size());
        for (String value : dimensionVal) {
            updateResult = updateDimensionConf(value, datamodelId,
                    dimensionValue, oldDimensionVal.get(value),
                    flatDimension, type, synchronDimension, view, privacyFields);
            if (!updateResult) {
                break;
            }
        }
        // 处理存在隐私字段的场景
        if (privacyFields.size() > 0) {
            StringBuilder sb = new StringBuilder();
            privacyFields.forEach(privacyField -> {
                sb.append(String.format("【%s】", privacyField))
                        .append("、");
            });
            view.showTipNotification(String.format("部分维度值获取成功。\n以下维度值获取失败，不支持隐私字段：%s。",
                    sb.substring(0, sb.length() - 1)));
        }
        // 提示信息
        if (updateResult && privacyFields.size() == 0) {
            this.getView().showSuccessNotification("获取维度值成功。");
        }
        // 刷新界面
        getModel().beginInit();
        // Only dimensions that updateDimensionConf kept are written back. A dimension skipped
        // after an error, or never reached after the cap stop, leaves the list, while its existing
        // rows remain in the grid.
        getModel().setValue(SYNCHRONIZATION_DIMENSION, String.join(",", synchronDimension));
        getModel().setValue(DIMENSIONS, String.join("；", synchronDimension));
        getModel().endInit();
        getModel().updateEntryCache(dimensionValue);
        this.getView().updateView(ENTRYENTITY);
        getView().updateView(DIMENSIONS);
        getView().updateView(SYNCHRONIZATION_DIMENSION);
        this.getView().hideLoading();
        return false;
    }

    /**
     * For the reload confirmation raised by propertyChanged when dimensions was cleared, any
     * answer but Yes restores the display from the comma list, and Yes empties the comma list and
     * deletes every grid row. For the save-time confirmation, Yes reloads the values first and
     * then invokes save on the parent view, so that save sees the refreshed grid.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        if (RELOAD_DIMENSION_CALLBACK.equals(callBackId)) {
            if (result != MessageBoxResult.Yes) {
                getModel().beginInit();
                getModel().setValue(DIMENSIONS, formatString(getModel().getValue(SYNCHRONIZATION_DIMENSION).toString()));
                getModel().endInit();
                getView().updateView(DIMENSIONS);
                return;
            }
            // 清空当前同步维度
            getModel().setValue(SYNCHRONIZATION_DIMENSION, "");
            getModel().deleteEntryData(ENTRYENTITY);
        } else if (SAVE_RELOAD_DIMENSION_CALLBACK.equalsIgnoreCase(callBackId)) {
            if (result != MessageBoxResult.Yes) {
                return;
            }
            confirmReloadDimension();
            this.getView().getParentView().invokeOperation("save");
        }
    }

    /**
     * 重新获取维度经过确认后的处理
     */
    private void confirmReloadDimension() {
        // 获取当前界面显示的维度
        String dimensions = Optional.ofNullable(getModel().getValue(SYNCHRONIZATION_DIMENSION))
                .map(Object::toString)
                .orElseGet(() -> "");
        Set<String> dimensionVal = extractPairs(dimensions);

        // 获取当前界面维度明细数据
        DynamicObjectCollection dimensionValue = getModel().getEntryEntity(ENTRYENTITY);
        // 维度、维度值删除逻辑 ： 删除的维度直接删除界面缓存，使用更新缓存方式、使用页面刷新的方法刷新界面
        // 删除的维度直接在界面上删除界面缓存
        List<DynamicObject> deleteObj = dimensionValue.parallelStream()
                .filter(obj -> !dimensionVal.contains(obj.getString(DIMENSION_NAME)))
                .collect(Collectors.toList());
        dimensionValue.removeAll(deleteObj);
        // 使用更新缓存方式、使用页面刷新的方法
        getModel().updateEntryCache(dimensionValue);

        long datamodelId = getDataModelId();
        // 获取数据模型的维度
        Map<String, Long> flatDimension = DataModelService.queryFlatDimensions(datamodelId);
        // 获取原有维度
        ConcurrentMap<String, Set<String>> oldDimensionVal = dimensionValue.parallelStream()
                .collect(Collectors.groupingByConcurrent(map -> map.getString(DIMENSION_NAME),
                        Collectors.mapping(map -> map.getString(DIMENSION_VALUE_NAME), Collectors.toSet())));
        // 获取实体信息的维度明细类型
        DynamicObjectType type = getModel().getEntryEntity(ENTRYENTITY).getDynamicObjectType();
        // 记录同步的维度状态
        List<String> synchronDimension = new ArrayList<>(dimensionVal.size());
        boolean updateResult = true;
        // 隐私字段
        List<String> privacyFields = new ArrayList<>(dimensionVal.size());
        for (String value : dimensionVal) {
            updateResult = updateDimensionConf(value, datamodelId,
                    dimensionValue, oldDimensionVal.get(value),
                    flatDimension, type, synchronDimension, this.getView(), privacyFields);
            if (!updateResult) {
                break;
            }
        }
        // 处理存在隐私字段的场景
        if (privacyFields.size() > 0) {
            StringBuilder sb = new StringBuilder();
            privacyFields.forEach(privacyField -> {
                sb.append(String.format("【%s】", privacyField))
                        .append("、");
            });
            this.getView().showTipNotification(String.format("部分维度值获取成功。\n以下维度值获取失败，不支持隐私字段：%s。",
                    sb.substring(0, sb.length() - 1)));
        }
        // 提示信息
        if (updateResult && privacyFields.size() == 0) {
            this.getView().showSuccessNotification("获取维度值成功。");
        }
        // 刷新界面
        getModel().beginInit();
        getModel().setValue(SYNCHRONIZATION_DIMENSION, String.join(",", synchronDimension));
        getModel().setValue(DIMENSIONS, String.join("；", synchronDimension));
        getModel().endInit();
        getModel().updateEntryCache(dimensionValue);
        this.getView().updateView(ENTRYENTITY);
        getView().updateView(DIMENSIONS);
        getView().updateView(SYNCHRONIZATION_DIMENSION);
    }

    /**
     * Turns a map into combo items, using each value as the caption and each key as the item
     * value; an empty map gives an empty list.
     */
    private List<ComboItem> getComboItems(Map<String, String> btnMap) {
        if (btnMap.size() > 0) {
            return btnMap.entrySet().stream()
                    .map(entry -> new ComboItem(new LocaleString(entry.getValue()), entry.getKey()))
                    .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Reacts only to the first change in the change set. Editing a value name or an alias sets the
     * same alias-change flag, so either leads updateDimensionStatus to DimensionValueAdjusted when
     * the dimension list is unchanged. Clearing dimensions to null or blank asks for confirmation,
     * because confirmCallBack then deletes all rows.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        switch (name) {
            // 维度值名称
            case DIMENSION_VALUE_NAME:
                getView().getPageCache().put(DIMENSION_VALUE_ALIAS_CHANGE_CACHE, "true");
                break;
            // 维度值口语化别名
            case DIMENSION_VALUE_ALIAS:
                getView().getPageCache().put(DIMENSION_VALUE_ALIAS_CHANGE_CACHE, "true");
                break;
            case DIMENSIONS:
                if (!(changeData.getNewValue() != null &&
                        !StringUtils.isBlank(changeData.getNewValue().toString()))) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(RELOAD_DIMENSION_CALLBACK, getPluginName());
                    this.getView().showConfirm("删减维度会导致该维度相关的所有配置以及数据被清除，请谨慎操作，确定要继续吗？",
                            MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the "；" display field, not the comma list, and checks for an exact match of the
     * dimension name.
     */
    private boolean isRecalledDimension(String dimension) {
        // 获取当前界面显示的维度
        String dimensions = Optional.ofNullable(this.getModel().getValue(DIMENSIONS))
                .map(Object::toString)
                .orElseGet(() -> "");
        Set<String> dimensionVal = extractDimensionPairs(dimensions);
        return dimensionVal.contains(dimension);
    }

    /**
     * 维度名称变更、更新维度值逻辑
     *
     * @param newValue          维度名称
     * @param dataModelId       数据模型id
     * @param oldDimensionEntry 界面维度明细
     * @param oldDimensionVal   原有的维度名称和值
     * @param flatDimension     数据模型的维度
     * @param type              界面维度标识
     * @param synchronDimension 已同步的维度
     * @param view              提示信息所在界面
     * @param privacyFields     获取失败的隐私字段维度
     * @return 是否继续处理后续维度
     */
    private boolean updateDimensionConf(String newValue, long dataModelId,
                                        DynamicObjectCollection oldDimensionEntry,
                                        Set<String> oldDimensionVal, Map<String, Long> flatDimension,
                                        DynamicObjectType type, List<String> synchronDimension,
                                        IFormView view, List<String> privacyFields) {
        Set<String> dimensionVal;
        try {
            // 获取维度值
            dimensionVal = DataModelService.queryDimensionValues(dataModelId, newValue);
        } catch (Exception e) {
            // A privacy-field refusal is recorded in privacyFields, and the dimension stays in the
            // list if it already has rows or is shown in the display. Any other failure returns
            // true without adding the dimension, so it drops out of the rewritten list while its
            // existing rows stay in the grid.
            if (e instanceof KDBizException) {
                KDBizException e1 = (KDBizException) e;
                if (CBIErrorEnum.PRIVACY_FIELDS_NOT_SUPPORTED.getErrorCode().equals(e1.getErrorCode().getCode())) {
                    privacyFields.add(newValue);
                    // 处理隐私字段时，如果原始dimensionVal中不包含当前获取失败的维度，不能进行删除，只允许编辑或者未变更仅做状态存储，
                    // 防止后续隐私字段去除后无法进行修改。如果本地获取结果包含当前维度，同理存储synchronDimension缓存，仅进行状态维护，不做界面数据删除
                    if (oldDimensionVal != null || isRecalledDimension(newValue)) {
                        synchronDimension.add(newValue);
                    }
                    return true;
                }
            }
            return true;
        }
        // 去除空字符串
        dimensionVal.removeIf(s -> s == null || s.trim().isEmpty());
        // 代表新增的维度值
        Set<String> news = new HashSet<>(dimensionVal);

        // 防止召回异常，造成维度过大，单个维度的维度值数量上限从配置读取
        int maxSingle = Integer.parseInt(ChatBiConfig.getConfigValue(
                MAX_RECALL_SINGLE_DIMENSION_VALUES_COUNT,
                MAX_RECALL_SINGLE_DIMENSION_VALUES_COUNT_DEF));
        // 说明当前的维度值超过上限，只保留上限数量的维度值
        if (news.size() > maxSingle) {
            view.showTipNotification(String.format("维度【%s】的维度值超过【%s】条数据，超过上限，"
                    + "不支持向量化处理，日期、单据编码等字段不需要做向量化，直接问答即可。", newValue, maxSingle));
            Iterator<String> it = news.iterator();
            int count = 0;
            while (it.hasNext()) {
                it.next();
                if (count >= maxSingle) {
                    it.remove();
                }
                count++;
            }
        }
        // 如果原有维度和维度值都有,获取其交集，当交集不为空时，删除原本维度中维度值相同部分
        if (oldDimensionVal != null) {
            news.removeAll(oldDimensionVal);
            // 获取被删除的部分
            Set<String> deletes = new HashSet<>(oldDimensionVal);
            deletes.removeAll(dimensionVal);
            // 如果删除部分不为空
            if (!deletes.isEmpty()) {
                logger.info("删除维度数：{}", deletes.size());
                getView().getPageCache().put(DIMENSION_VALUE_CHANGE_CACHE, "true");
                List<DynamicObject> removeObj = oldDimensionEntry.parallelStream()
                        .filter(dynamicObject -> dynamicObject.getString(DIMENSION_NAME).equals(newValue))
                        .filter(dynamicObject -> deletes.contains(dynamicObject.getString(DIMENSION_VALUE_NAME)))
                        .collect(Collectors.toList());
                oldDimensionEntry.removeAll(removeObj);
            }
        }
        if (!news.isEmpty()) {
            logger.info("{} 新增维度数：{}", newValue, news.size());
            getView().getPageCache().put(DIMENSION_VALUE_CHANGE_CACHE, "true");
            // 新增 dimensionvalupdatetime
            Long entryId = flatDimension.get(newValue);
            Date now = new Date();
            // 防止召回异常，造成维度过大，维度值总数上限从配置读取
            int maxTotal = Integer.parseInt(ChatBiConfig.getConfigValue(
                    MAX_RECALL_TOTAL_DIMENSION_VALUES_COUNT,
                    MAX_RECALL_TOTAL_DIMENSION_VALUES_COUNT_DEF));
            // The total cap counts all grid rows across dimensions. When the grid is already at
            // the cap nothing is added, the dimension is kept only if it still has rows, and false
            // ends the caller's loop.
            if (oldDimensionEntry.size() >= maxTotal) {
                view.showTipNotification(String.format("已选维度的维度值总计超过【%s】条数据，超过上限，"
                        + "不支持向量化处理，日期、单据编码等字段不需要做向量化，直接问答即可。", maxTotal));
                boolean present = oldDimensionEntry.stream()
                        .anyMatch(dynamicObject -> dynamicObject.getString(DIMENSION_NAME).equals(newValue));
                if (present) {
                    synchronDimension.add(newValue);
                }
                return false;
            }
            for (String newDimensionValue : news) {
                // Each new row carries the dimension name, the value cut by the 200/199 rule, one
                // timestamp shared by this batch and the dimension id from flatDimension, which is
                // null when the model no longer has that name.
                DynamicObject entryObj = new DynamicObject(type);
                entryObj.set(DIMENSION_NAME, newValue);
                entryObj.set(DIMENSION_VALUE_NAME,
                        newDimensionValue.length() < MAX_DIMENSION_VALUE_LENGTH ?
                                newDimensionValue :
                                newDimensionValue.substring(0, MAX_DIMENSION_VALUE_LENGTH - 1));
                entryObj.set(DIMENSION_VALUE_UPDATE_TIME, now);
                entryObj.set(DIMENSION_ID, entryId);
                oldDimensionEntry.add(entryObj);
                // The cap is rechecked after each insert: with the default 200000 and 199998 rows,
                // adding 5 values stops after the second, leaving 200000 rows with the dimension
                // kept.
                if (oldDimensionEntry.size() >= maxTotal) {
                    view.showTipNotification(String.format("已选维度的维度值总计超过【%s】条数据，超过上限，"
                            + "不支持向量化处理，日期、单据编码等字段不需要做向量化，直接问答即可。", maxTotal));
                    synchronDimension.add(newValue);
                    return false;
                }
            }
        }
        synchronDimension.add(newValue);
        return true;
    }

    /**
     * Splits both comma lists into sets. When the old one is larger, keys only in the old list are
     * hidden; otherwise keys only in the new list are shown, so equal sizes take the show branch.
     */
    private void setBtnVisible(String oldValue, String newValue) {
        HashSet<String> oldDimensions = new HashSet<>(Arrays.asList(oldValue.split(",")));
        HashSet<String> newDimensions = new HashSet<>(Arrays.asList(newValue.split(",")));
        if (oldDimensions.size() > newDimensions.size()) {
            oldDimensions.removeAll(newDimensions);
            getView().setVisible(false, oldDimensions.toArray(new String[0]));
        } else {
            newDimensions.removeAll(oldDimensions);
            getView().setVisible(true, newDimensions.toArray(new String[0]));
        }
    }


    /**
     * The model-name label and the link both open the model detail. The dimensions field opens the
     * selection dialog only when a model with a primary key is linked, and it reports the
     * missing-model error when the value is null.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (DATAMODEL_NAME.equals(key)) {
            showDataModel();
        } else if (DIMENSIONS.equals(key)) {
            // 获取所有的维度名称
            Long datamodelId = 0L;
            Object dataModelObj = this.getModel().getValue(DATA_MODEL_ID);
            if (dataModelObj instanceof DynamicObject) {
                DynamicObject dataModel = (DynamicObject) dataModelObj;
                if (dataModel.getPkValue() != null) {
                    this.selectDimension();
                }
            }
            if (dataModelObj == null) {
                getView().showErrorNotification("您要读取的数据模型数据在系统中不存在，可能已经被删除。");
                return;
            }
        } else if (LINK_DATA_MODEL.equalsIgnoreCase(key)) {
            showDataModel();
        }
    }

    /**
     * 展示数据模型
     */
    private void showDataModel() {
        long datamodelId = 0L;
        Object dataModelObj = this.getModel().getValue(DATA_MODEL_ID);
        if (dataModelObj instanceof DynamicObject) {
            DynamicObject dataModel = (DynamicObject) dataModelObj;
            if (dataModel.getPkValue() != null) {
                datamodelId = ((Number) dataModel.getPkValue()).longValue();
                Map<String, Long> flatDimension = DataModelService.queryFlatDimensions(datamodelId);
                if (flatDimension != null) {
                    showBill(datamodelId);
                } else {
                    getView().showErrorNotification("您要读取的数据模型数据在系统中不存在，可能已经被删除。");
                    return;
                }
            }
        }
        if (dataModelObj == null) {
            getView().showErrorNotification("您要读取的数据模型数据在系统中不存在，可能已经被删除。");
            return;
        }
    }

    /**
     * 选择维度
     */
    private void selectDimension() {
        Map<String, String> keysMap = getDimensionMap();
        if (keysMap != null) {
            List<Map<String, Object>> accessVal = keysMap.keySet().stream().map(s -> {
                Map<String, Object> map = new HashMap<>(4);
                // 数据模型
                map.put(ACCESS_VALUE_KEY, s);
                map.put(ACCESS_VALUE_VAL, s);
                return map;
            }).collect(Collectors.toList());
            // 获取同步的维度
            String recallDimension = this.getModel().getValue(SYNCHRONIZATION_DIMENSION).toString();
            Set<String> existDimensions = extractPairs(recallDimension);
            this.openAccessValueForm(accessVal, existDimensions);
        }
        if (keysMap == null) {
            getView().showErrorNotification("您要读取的数据模型数据在系统中不存在，可能已经被删除。");
            return;
        }
    }

    /**
     * 查看维度
     *
     * @param data 可选维度信息
     */
    private void openAccessValueForm(List<Map<String, Object>> data, Set<String> existDimension) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cbi_dm_adddimension");
        parameter.setCloseCallBack(new CloseCallBack(this, SELECT_DIMENSION_CALLBACK));
        parameter.setCustomParam(ACCESS_VALUE_LIST, data);
        parameter.setCustomParam("existDimensions", existDimension);
        this.getView().showForm(parameter);
    }

    /**
     * A null result means the picker returned nothing and leaves the form as it is. Otherwise the
     * returned set is joined with commas in its iteration order and written to the comma list
     * inside an init block. An empty selection deletes every grid row; any other selection reloads
     * the values, which also rewrites the display field.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (SELECT_DIMENSION_CALLBACK.equals(actionId)) {
            // 选中的维度集合
            Set<String> returnDataMap = (Set<String>) closedCallBackEvent.getReturnData();
            if (returnDataMap == null) {
                return;
            }
            String selectDimensions = returnDataMap.stream().reduce((s, s2) -> s + "," + s2).orElse("");
            getModel().beginInit();
            // 设置同步维度
            getModel().setValue(SYNCHRONIZATION_DIMENSION, selectDimensions);
            getModel().endInit();
            this.getView().updateView(SYNCHRONIZATION_DIMENSION);
            // 为空清空已选的维度明细
            if(StringUtils.isEmpty(selectDimensions)) {
                getModel().deleteEntryData(ENTRYENTITY);
            } else {
                this.reloadDimensionValue(RELOAD_DIMENSION_CALLBACK, this.getView(), getPluginName());
            }

        }
    }

    /**
     * 查看单据
     *
     * @param pkId 单据id
     */
    public void showBill(Object pkId) {

        FormShowParameter bsp = new FormShowParameter();
        Map<String, Object> data = new HashMap<>(2);
        data.put("id", pkId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, CBI_DATA_MODEL);
        String name = dynamicObject.getString("name");
        data.put("isNew", false);
        bsp.setCaption(name);
        data.put("name", name);
        bsp.setCustomParam("data", data);
        bsp.setFormId(CBI_DATA_MODEL_DETAIL);
        bsp.setCustomParam("datamodelId", data.get("id"));
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bsp.setCustomParam(OPERATE, OperationStatus.VIEW.name());
        bsp.setCustomParam("status", "view");
        bsp.setCloseCallBack(new CloseCallBack(this, CBI_DATAMODEL_EDIT_CALLBACK));
        this.getView().showForm(bsp);

    }

    /**
     * 将逗号分隔的字符串解析为字符串集合
     *
     * @param input 逗号分隔的字符串
     * @return 解析后的字符串集合
     */
    private Set<String> extractPairs(String input) {
        if (StringUtils.isBlank(input)) {
            return Collections.emptySet();
        }
        return Arrays.stream(input.split(",")).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }

    /**
     * 将分号分隔的字符串解析为字符串集合
     *
     * @param dimension 分号分隔的字符串
     * @return 解析后的字符串集合
     */
    private Set<String> extractDimensionPairs(String dimension) {
        return Arrays.stream(dimension.split("；")).filter(s -> !s.isEmpty()).collect(Collectors.toSet());
    }
}
