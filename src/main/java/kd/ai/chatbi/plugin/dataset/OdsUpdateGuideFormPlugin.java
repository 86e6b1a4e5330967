/*
 * Runs a multi-tab wizard that overwrites an existing dataset with the rows of a newly uploaded
 * Excel or CSV file. An upload and a sheet choice feed loadFile, which parses the file into a
 * preview and rebuilds the fieldmeta entry, carrying over defaults from the stored dataset's field
 * metadata. checkFieldChange stops the wizard on the upload tab when the header names differ from
 * the stored ones. The page cache holds the state shared across requests: the upload URL map, the
 * preview JSON, the selected sheet, the old and new table names, the vector field choices and the
 * import progress. Progress-bar ticks call insertData, which creates a fresh table and then writes
 * rows in batches of 10,000. At 100 percent a successful run points the dataset at the new table,
 * rewrites its field metadata, drops the previous table, saves the attachment and refreshes the
 * vectorized dimension fields.
 */
package kd.ai.chatbi.plugin.dataset;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.DataSetUtil;
import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.common.enums.VectorStatusEnum;
import kd.ai.chatbi.common.enums.VectorTypeEnum;
import kd.ai.chatbi.common.utils.DataModelUtil;
import kd.ai.chatbi.common.utils.DateUtil;
import kd.ai.chatbi.common.utils.ExcelCountUtil;
import kd.ai.chatbi.common.utils.ExcelParserUtil;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.plugin.indexplatform.FormPulginUtil;
import kd.ai.chatbi.sdk.util.NumberFormater;
import kd.ai.chatbi.service.SearchService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.ai.chatbi.utils.SystemPropertyUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.io.IOUtils;

/**
 * 数据湖【文件-Excel+Csv】覆盖更新向导
 */
public class OdsUpdateGuideFormPlugin extends AbstractFormPlugin implements UploadListener, TabSelectListener, ProgresssListener {

    private static final Log log = LogFactory.getLog(OdsUpdateGuideFormPlugin.class);

    /**
     * Key of the preview grid control. createGrid and setGridData both reach it through the client
     * view proxy, not through the data model, so the grid's columns and rows exist only on the
     * client.
     */
    private static final String VIEW_ENTRY = "viewentry";

    /**
     * 字段类型
     */
    private static final String FIELD_TYPE = "fieldtype";
    /**
     * 指标类型
     */
    private static final String INDEX_TYPE = "indextype";

    /**
     * 默认取值
     */
    private static final String DEFAULT_VALUE = "defaultvalue";
    /**
     * 默认取值类型
     */
    private static final String DEFAULT_VALUE_METHOD = "defaultvaluemethod";
    /**
     * 显示格式
     */
    private static final String DISPLAY_FORMAT = "displayformat";
    /**
     * 显示格式字符串
     */
    private static final String DISPLAY_FORMAT_STR = "displayformatstr";
    /**
     * 默认取值页面标识
     */
    private static final String FORM_DEFVAL_TAKE = "gai_cbi_defval_take";
    /**
     * 显示格式页面标识
     */
    private static final String FORM_DATA_FORMAT = "gai_cbi_data_format";

    /**
     * Action id of the default-value dialog. closedCallBack matches it and copies defValueMethod
     * and defValue back onto the fieldmeta row that was focused when the dialog opened.
     */
    private static final String DEFVALUE_CALLBACK = "defValue_callBack";

    /**
     * 显示格式页面返回操作标识
     */
    private static final String DISPFORMAT_CALLBACK = "dispFormat_callBack";

    /**
     * 记录导入数据条数
     */
    private static final String LABEL_COUNT = "label_count";
    /**
     * 新增表向量化字段赋值用
     */
    private static final String[] DS_META_FIELD_ARRAY = {"fid", "fentryid", "fseq", "ffieldcode", "ffieldname", "fdisplayname",
            "ffieldtype", "findextype", "fdefaultmethod", "fdefaultvalue", "fdisplayformat", "fdefaultvaluemethod", "fdisplayformatstr"};
    /**
     * 新增表向量化字段赋值用
     */
    private static final String[] DS_SYMBOL_ARRAY10 = {"?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?"};

    /**
     * 设置文件最大值
     */
    private static final int FILE_MAX_SIZE = 50 * 1024 * 1024;

    /**
     * 重试按钮
     */
    private static final String BTNRETRY = "btnretry";
    /**
     * 取消按钮
     */
    private static final String BTNCANCEL = "btncancel";
    /**
     * 失败提示
     */
    private static final String FLEXPANELAP_14 = "flexpanelap14";
    /**
     * 失败异常
     */
    private static final String LABELAP_7 = "labelap7";
    /**
     * 有效名称正则表达式模式常量。
     */
    private static final String VALID_NAME_PATTERN = "^[a-zA-Z0-9_\\.\\u4e00-\\u9fa5]+$";// 定义允许的特殊字符

    /**
     * 注册事件
     */
    @Override
    public void registerListener(EventObject e) {
        // The attachment panel, the guide tab and the progress bar all report to this plugin.
        // Uploads arrive in upload, afterUpload and afterRemove, tab switches arrive in
        // tabSelected, and each progress tick arrives in onProgress, which drives the whole
        // import.
        AttachmentPanel excelAttachmentPanel = this.getControl("odsfile");
        excelAttachmentPanel.addUploadListener(this);
        Tab tab = this.getView().getControl("guidecontent");
        tab.addTabSelectListener(this);
        ProgressBar bar = getView().getControl("progressbarap");
        bar.addProgressListener(this);
        // 添加按钮点击监听
        this.addClickListeners("btnprev", "btnnext", "btncancel", DEFAULT_VALUE, DISPLAY_FORMAT, "btnstop", "btnfinish", "deleteentry", "btnprev1", "btnnext1", BTNRETRY, "radiogroupfield", "buttonap1");

    }

    /**
     * 按钮点击监听
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The values below are read without a row index, so they come from the focused fieldmeta
        // row. They are passed as custom params so that each dialog opens prefilled, and the
        // results return through closedCallBack under DEFVALUE_CALLBACK or DISPFORMAT_CALLBACK.
        String key = ((Control) evt.getSource()).getKey();
        String fieldType = (String) getModel().getValue(FIELD_TYPE);
        String indexType = (String) getModel().getValue(INDEX_TYPE);
        String defaultValue = (String) getModel().getValue(DEFAULT_VALUE);
        String defaultValueMethod = (String) getModel().getValue(DEFAULT_VALUE_METHOD);
        String displayFormat = (String) getModel().getValue(DISPLAY_FORMAT);
        String displayFormatStr = (String) getModel().getValue(DISPLAY_FORMAT_STR);
        if (DEFAULT_VALUE.equals(key)) {
            //默认取值
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FORM_DEFVAL_TAKE);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption("默认取值");
            showParameter.setCustomParam(FIELD_TYPE, fieldType);
            showParameter.setCustomParam(INDEX_TYPE, indexType);
            showParameter.setCustomParam(DEFAULT_VALUE, defaultValue);
            showParameter.setCustomParam(DEFAULT_VALUE_METHOD, defaultValueMethod);
            showParameter.setCloseCallBack(new CloseCallBack(this, DEFVALUE_CALLBACK));
            getView().showForm(showParameter);
        } else if (DISPLAY_FORMAT.equals(key)) {
            //显示格式
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FORM_DATA_FORMAT);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption("显示格式");
            showParameter.setCustomParam(FIELD_TYPE, fieldType);
            showParameter.setCustomParam(INDEX_TYPE, indexType);
            showParameter.setCustomParam(DISPLAY_FORMAT, displayFormat);
            showParameter.setCustomParam(DISPLAY_FORMAT_STR, displayFormatStr);
            showParameter.setCloseCallBack(new CloseCallBack(this, DISPFORMAT_CALLBACK));
            getView().showForm(showParameter);
            // Clearing the cached preview makes the next visit to tabpageap2 reparse the file in
            // tabSelected, so a newly chosen display format shows in the grid. The cache is
            // cleared before the dialog returns, but the result is the same because the grid is
            // rebuilt only on the next tab visit.
            getView().getPageCache().put("ods_preView_key_value", null);
        }
        // beforeClick has already run checkData for btnnext. This call moves straight to the
        // preview tab, but only when the conditions inside jumpToDataViewEntry hold.
        if ("btnnext".equals(key)) {
            jumpToDataViewEntry();
        }
        if ("buttonap1".equals(key)) {
            //向量化字段选择 gai_cbi_sys_vector_select
            FormShowParameter formShowParameter = new FormShowParameter();
            // 弹窗打开
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 设置显示页面的ID
            String formId = "gai_cbi_sys_vector_select";
            formShowParameter.setFormId(formId);
            // The current selection is the update key list written by setVectorFileLabel or by the
            // select callback. When that cache is missing or empty, the dialog receives an empty
            // list.
            List<String> labelKeyList = new ArrayList<>(16);
            String labelKeyStr1 = getView().getPageCache().get("dataSet_sysFile_label_key_update");
            if (StringUtils.isNotEmpty(labelKeyStr1)) {
                labelKeyList = JSONObject.parseArray(labelKeyStr1, String.class);
            }
            // 标题内容填充
            formShowParameter.setCaption("选择维度字段");

            formShowParameter.setCustomParam("labelKeyList", labelKeyList);
            //向量化则需要获取数据集id
            long datasetId = Long.parseLong(getView().getPageCache().get("ods_datasetId_key_value"));
            // The id is parsed from ods_datasetId_key_value, which beforeBindData filled from the
            // dataSetId custom parameter. The select dialog uses it to look up the dataset's
            // existing vector setup.
            formShowParameter.setCustomParam("dataSetId", datasetId);
            // Only fields that are both DIMENSION and TEXT are offered for vectorization, mapped
            // from field code to display name. setVectorFileLabel applies the same filter, so
            // drawn labels and offered choices refer to the same set of columns.
            DynamicObjectCollection newFieldList = this.getModel().getEntryEntity("fieldmeta");
            Map<String, String> newDimensionFields = new HashMap<>(16);
            for (DynamicObject newFieldObj : newFieldList) {
                if ("DIMENSION".equals(newFieldObj.getString("indextype")) && "TEXT".equals(newFieldObj.getString("fieldtype"))) {
                    newDimensionFields.put(newFieldObj.getString("fieldcode"), newFieldObj.getString("displayname"));
                }
            }
            formShowParameter.setCustomParam("newDimensionFields", newDimensionFields);
            formShowParameter.setCustomParam("openSourceType", "覆盖更新向导");
            // 设置回调,第一个参数代表当前类,第二个是给回调函数传递唯一标识
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "gai_cbi_odsUpdateGuide_select_callBack"));
            // 弹出界面
            this.getView().showForm(formShowParameter);
        }
    }

    /**
     * 处理窗口关闭返回数据
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if ("gai_cbi_odsUpdateGuide_select_callBack".equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (null != returnData) {
                // A dialog closed without confirming (isSelect false) leaves the labels and caches
                // as they were. Otherwise deleteLabels clears every label listed under the init
                // and update keys before the new selection is drawn. The init key list itself
                // stays cached, because datasetVectorUpdate later uses it to delete the old
                // knowledge entries.
                boolean isSelect = (boolean) returnData.get("isSelect");
                if (!isSelect) {
                    return;
                }
                // 向量化维度字段清空有选择的字段
                deleteLabels();
                List<Object> selectDataList = (List<Object>) returnData.get("selectData");
                if (null != selectDataList && !selectDataList.isEmpty()) {
                    Map<String, String> selectDataMap = new HashMap<>(selectDataList.size());
                    // 前台页面展示
                    List<String> selectFileList = new ArrayList<>(selectDataList.size());
                    for (Object obj : selectDataList) {
                        Map<String, Object> map = (Map<String, Object>) obj;
                        String id = (String) map.get("id");
                        String text = (String) map.get("text");
                        // 添加标签
                        addLabel(id, text);
                        // selectDataMap maps field code to display name. It is what checkData and
                        // datasetVectorUpdate read. The key list only records which label controls
                        // exist, so a later deleteLabels can remove them.
                        selectDataMap.put(id, text);
                        selectFileList.add(id);
                    }
                    // Both caches are replaced as a whole, so the last confirmed selection wins.
                    // Example: picking fcolumn1 and fcolumn4 stores {fcolumn1: name1, fcolumn4:
                    // name4} and ["fcolumn1","fcolumn4"].
                    getView().getPageCache().put("dataSet_sysField_vector_selectData", JSONObject.toJSONString(selectDataMap));
                    getView().getPageCache().put("dataSet_sysFile_label_key_update", JSONObject.toJSONString(selectFileList));
                } else {
                    // 更新页面缓存为空
                    getView().getPageCache().put("dataSet_sysField_vector_selectData", "");
                    // Empty strings stand for "nothing selected". checkData then blocks mode 1,
                    // and datasetVectorUpdate, which parses the empty string to a null map,
                    // records a cancelled vector set.
                    getView().getPageCache().put("dataSet_sysFile_label_key_update", "");
                }
            }
        }
        // The vector dialog was handled above. For the two field dialogs, a window closed without
        // return data changes nothing.
        if (null == closedCallBackEvent.getReturnData()) {
            return;
        }
        if (DEFVALUE_CALLBACK.equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // Both values land on the focused fieldmeta row, the same row that click read them
            // from.
            getModel().setValue(DEFAULT_VALUE_METHOD, returnData.get("defValueMethod"));
            getModel().setValue(DEFAULT_VALUE, returnData.get("defValue"));
        }
        if (DISPFORMAT_CALLBACK.equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // The key names cross over. The dialog's displayformat is the braced pattern and goes
            // to displayformatstr, which the converters in loadFile read. data is the sample text
            // and goes to displayformat, matching the defaults in propertyChanged such as
            // 123456789.00 with {0}0.00.
            getModel().setValue(DISPLAY_FORMAT_STR, returnData.get("displayformat"));
            getModel().setValue(DISPLAY_FORMAT, returnData.get("data"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        // Deleting fieldmeta rows makes the cached preview stale, so it is dropped and the next
        // tabSelected rebuilds it. afterDeleteRow also redraws the grid at once.
        if ("deleteentry".equals(opKey)) {
            //清空数据预览
            getView().getPageCache().put("ods_preView_key_value", null);
        }
    }

    /**
     * 文件删除
     *
     * @param evt
     */
    public void afterRemove(UploadEvent evt) {
        // An empty string counts as blank in tabSelected, so removing the file forces a fresh
        // parse. Clearing name also makes checkData refuse to leave the upload tab until another
        // file is uploaded.
        getView().getPageCache().put("ods_preView_key_value", "");
        //重置文件名称
        getModel().setValue("name", "");
    }

    /**
     * 切换页签加载视图
     *
     * @param tabSelectEvent tab切换事件
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String subTabKey = tabSelectEvent.getTabKey();
        // Only the preview tab needs work. A cached preview is reused as is. Otherwise the
        // attachment is parsed again with isField true and needFields false: loadFile then keeps
        // fieldmeta and builds the grid columns from the current fieldmeta rows, so edits made on
        // the field tab show up.
        if (subTabKey.equals("tabpageap2")) {
            Map<String, Object> preView;
            String preViewCacheValue = getView().getPageCache().get("ods_preView_key_value");
            if (StringUtils.isBlank(preViewCacheValue)) {
                preView = getAttachmentPanelData(50, true, true, false);
                getView().getPageCache().put("ods_preView_key_value", JSONObject.toJSONString(preView));
            } else {
                preView = JSONObject.parseObject(preViewCacheValue, new TypeReference<Map<String, Object>>() {
                });
            }
            getModel().setValue("viewname", getModel().getValue("name"));
            setViewVal(preView);
            // A new target table name is generated on every visit. Only the name cached when the
            // first progress tick runs createImportTable receives data, and datasetUpdate later
            // points the dataset at that name.
            createTableName();
            // 向量化初始字段展示
            setDataSetVectorLabel();
        } else {
            log.debug("tabSelected do nothing");
        }
    }

    /**
     * 关闭之前事件处理
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //判断数据是否有变化
        boolean dataChanged = getModel().getDataChanged();
        Tab tab = (Tab) this.getControl("guidecontent");
        String currentTab = tab.getCurrentTab();
        boolean isProgress = false;
        // progress is absent before the first tick, below 100 while batches are still being
        // written, and 0 after onProgress handled a failure. Any value under 100 counts as an
        // unfinished import.
        String progress = getView().getPageCache().get("progress");
        if (progress != null) {
            if (Integer.parseInt(progress) < 100) {
                isProgress = true;
            }
        }
        // Closing is held for confirmation when there are unsaved edits and either the user is not
        // on the final tab or the import has not finished. Example: dataChanged on tabpageap3 with
        // progress 100 closes without a prompt. The answer arrives in confirmCallBack under
        // dataset_update_guide_callBack_close.
        if (dataChanged && (!"tabpageap3".equals(currentTab) || isProgress)) {
            e.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("dataset_update_guide_callBack_close", this);
            this.getView().showConfirm("关闭之后，将会删除已导入的数据，以及前置的所有配置，请谨慎确定是否需要关闭", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }
        // A finished, successful import (progressRight "true" and progress at least 100) reports
        // dataSetUpdateSuccess to the parent form so the caller can react to the overwritten
        // dataset.
        String progressRight = getView().getPageCache().get("progressRight");
        if (StringUtils.isNotBlank(progressRight) && "true".equals(progressRight)) {
            if (StringUtils.isNotBlank(progress) && Integer.parseInt(progress) >= 100) {
                Map<String, Boolean> map = new HashMap<>(2);
                map.put("dataSetUpdateSuccess", true);
                this.getView().returnDataToParent(map);
            }
        }
    }

    /**
     * 确认返回
     *
     * @param evt 确认提示框事件对象
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // After a successful import the new table already backs the dataset, so this handler
        // refuses to undo it. It only switches the panels to the finished state and shows a
        // notice.
        if (callBackId.equals("dataset_update_guide_callBack_close")) {
            if (result == MessageBoxResult.Yes) {
                String progressRight = getView().getPageCache().get("progressRight");
                String progress = getView().getPageCache().get("progress");
                if (StringUtils.isNotBlank(progress) && Integer.parseInt(progress) >= 100) {
                    if (StringUtils.isNotBlank(progressRight) && "true".equals(progressRight)) {
                        this.getView().setVisible(Boolean.FALSE, "flexpanelap11");
                        this.getView().setVisible(Boolean.TRUE, "flexpanelap8");
                        this.getView().setVisible(Boolean.FALSE, "btnstop");
                        this.getView().setVisible(Boolean.TRUE, "btnfinish");
                        this.getView().showTipNotification("数据集已完成导入，无法取消；如需删除，请返回列表删除该数据集");
                        return;
                    }
                }
                // A positive progress means createImportTable has run, so the bar is stopped and
                // the new table dropped. With no progress yet, or with the 0 written after a
                // failure when onProgress has already dropped the table, nothing is dropped here.
                if (progress != null) {
                    if (0 < Integer.parseInt(progress)) {
                        ProgressBar bar = this.getView().getControl("progressbarap");
                        bar.stop();
                        datasetUpdateTableDel();
                    }
                }
                // The dirty flag is cleared first so that beforeClosed does not ask again during
                // this close.
                this.getModel().setDataChanged(false);
                this.getView().updateView();
                this.getView().close();
            }
        } else if (callBackId.equals("dataset_update_guide_callBack_btnstop")) {
            if (result == MessageBoxResult.Yes) {
                String progressRight = getView().getPageCache().get("progressRight");
                String progress = getView().getPageCache().get("progress");
                if (StringUtils.isNotBlank(progress) && Integer.parseInt(progress) >= 100) {
                    if (StringUtils.isNotBlank(progressRight) && "true".equals(progressRight)) {
                        this.getView().setVisible(Boolean.FALSE, "flexpanelap11");
                        this.getView().setVisible(Boolean.TRUE, "flexpanelap8");
                        this.getView().setVisible(Boolean.FALSE, "btnstop");
                        this.getView().setVisible(Boolean.TRUE, "btnfinish");
                        this.getView().showTipNotification("数据集已完成导入，无法取消；如需删除，请返回列表删除该数据集");
                        return;
                    }
                }
                ProgressBar bar = this.getView().getControl("progressbarap");
                bar.stop();
                datasetUpdateTableDel();
                this.getModel().setDataChanged(false);
                this.getView().updateView();
                this.getView().close();
            }
        }
    }

    /**
     * 按钮点击前事件。
     * <p>
     * 在按钮点击前触发，可以通过设置 evt.setCancel(true) 取消操作。
     *
     * @param evt 点击事件对象
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        Tab tab = (Tab) this.getControl("guidecontent");
        String currentTab = tab.getCurrentTab();
        String fieldType = (String) getModel().getValue(FIELD_TYPE);
        String indexType = (String) getModel().getValue(INDEX_TYPE);
        // Default values apply only to DIMENSION fields that are not NUM. Display formats apply to
        // every type except TEXT. Cancelling here keeps click from opening the dialog.
        if (DEFAULT_VALUE.equals(key)) {
            if (!"DIMENSION".equals(indexType)) {
                getView().showErrorNotification("仅维度类型字段支持设置维度默认取值");
                evt.setCancel(true);
                return;
            }
            if ("NUM".equals(fieldType)) {
                getView().showErrorNotification("数值类型字段暂不支持设置维度默认取值");
                evt.setCancel(true);
                return;
            }
        } else if (DISPLAY_FORMAT.equals(key)) {
            if ("TEXT".equals(fieldType)) {
                getView().showErrorNotification("文本类型字段暂不支持设置显示格式");
                evt.setCancel(true);
                return;
            }
        }
        // Cancel clears the dirty flag before closing, so beforeClosed lets the form close without
        // the confirmation prompt.
        if ("btncancel".equals(key)) {
            this.getModel().setDataChanged(false);
            this.getView().close();
            return;
        }
        // The CSV flag is written by afterUpload. For Excel files, Prev on tabpageap1 shows
        // flexpanelap7 and btnprev1 and hides flexpanelap3. For CSV uploads only Cancel and Prev
        // change places.
        String isCsvFileType = getView().getPageCache().get("ods_csv_file_type");
        if ("btnprev".equals(key) && "tabpageap1".equals(currentTab) && !"true".equals(isCsvFileType)) {
            getView().setVisible(Boolean.TRUE, "btnprev1");
            getView().setVisible(Boolean.TRUE, "flexpanelap7");
            getView().setVisible(Boolean.FALSE, "flexpanelap3");
            getView().setVisible(Boolean.FALSE, BTNCANCEL);
            getView().setVisible(Boolean.FALSE, "btnprev");
            return;
        }

        if ("btnprev".equals(key) && "tabpageap1".equals(currentTab) && "true".equals(isCsvFileType)) {
            getView().setVisible(Boolean.TRUE, BTNCANCEL);
            getView().setVisible(Boolean.FALSE, "btnprev");
            return;
        }
        // btnprev1 and btnnext1 only toggle flexpanelap3, flexpanelap7 and the navigation buttons.
        // Each restores exactly the visibility the other one changed.
        if ("btnprev1".equals(key)) {
            getView().setVisible(Boolean.TRUE, "flexpanelap3");
            getView().setVisible(Boolean.FALSE, "flexpanelap7");
            getView().setVisible(Boolean.FALSE, "btnnext");
            getView().setVisible(Boolean.TRUE, BTNCANCEL);
            getView().setVisible(Boolean.TRUE, "btnnext1");
            getView().setVisible(Boolean.FALSE, "btnprev1");
            return;
        }
        if ("btnnext1".equals(key)) {
            getView().setVisible(Boolean.FALSE, "flexpanelap3");
            getView().setVisible(Boolean.TRUE, "flexpanelap7");
            getView().setVisible(Boolean.TRUE, "btnnext");
            getView().setVisible(Boolean.FALSE, BTNCANCEL);
            getView().setVisible(Boolean.FALSE, "btnnext1");
            getView().setVisible(Boolean.TRUE, "btnprev1");
            return;
        }
        // checkData validates the step for the current tab and may cancel the event. When it does
        // not, click then calls jumpToDataViewEntry.
        if ("btnnext".equals(key)) {
            checkData(evt, currentTab);
        }
        //更新 判断是否成功，成功则直接返回完成，避免重复添加数据
        if ("btnstop".equals(key)) {
            // 取消更新进度
            boolean dataChanged = getModel().getDataChanged();
            // With unsaved edits, Stop asks for confirmation and the rollback runs in
            // confirmCallBack. Without edits the panels simply switch to the finished view.
            if (dataChanged) {
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("dataset_update_guide_callBack_btnstop", this);
                this.getView().showConfirm("取消进程之后，将会删除已导入的数据，以及前置的所有配置，请谨慎确定是否需要取消", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                return;
            }
            this.getView().setVisible(Boolean.FALSE, "flexpanelap11");
            this.getView().setVisible(Boolean.TRUE, "flexpanelap8");
            this.getView().setVisible(Boolean.FALSE, "btnstop");
            this.getView().setVisible(Boolean.TRUE, "btnfinish");
            return;
        }
        if ("btnfinish".equals(key)) {
            // 判断是否更新成功
            // 更新成功可以关闭并刷新页面
            String progressRight = getView().getPageCache().get("progressRight");
            String progress = getView().getPageCache().get("progress");
            // Only a finished, successful import reports success to the parent. A failed or
            // unfinished one closes without return data.
            if (StringUtils.isNotBlank(progressRight) && "true".equals(progressRight)) {
                if (StringUtils.isNotBlank(progress) && Integer.parseInt(progress) >= 100) {
                    Map<String, Boolean> map = new HashMap<>(2);
                    map.put("dataSetUpdateSuccess", true);
                    this.getView().returnDataToParent(map);
                }
            }
            // 更新失败
            // 直接关闭
            this.getModel().setDataChanged(false);
            this.getView().close();
            return;
        }
        if (BTNRETRY.equals(key)) {
            // Setting the client percent to 0 and restarting the bar resumes the tick loop.
            // Because onProgress cleared init on failure, the next insertData creates the table
            // again and createImportTable resets the batch cursor to row 0. If the restart throws,
            // the wizard closes instead.
            ProgressBar bar = getView().getControl("progressbarap");
            try {
                IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
                proxy.setFieldProperty(bar.getKey(), "percent", 0);
                bar.start();
            } catch (Exception e1) {
                bar.stop();
                this.getModel().setDataChanged(false);
                this.getView().close();
                log.error("OdsUpdateGuideFormPlugin btnretry progressbarap启动失败:{}", e1.getMessage());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // A field type change is handled twice. checkFieldTypeChanged compares the old and new
        // value, and the block further down coerces the index type and resets the row's defaults.
        if (FIELD_TYPE.equals(name)) {
            checkFieldTypeChanged(e);
        }
        if (INDEX_TYPE.equals(name)) {
            // Any index type change clears the cached preview. The defaults of the current
            // fieldmeta row are then reset according to the pair of index type and field type.
            getView().getPageCache().put("ods_preView_key_value", null);
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("fieldmeta");
            ChangeData[] changeSet = e.getChangeSet();
            ChangeData changeData = changeSet[0];
            String indexType = (String) changeData.getNewValue();
            // For DIMENSION fields: TEXT gets default 无 with method none and no format. DATE gets
            // 今年 with method thisYear, today's date as sample and pattern {yyyy/MM/dd}. NUM gets
            // an empty default with method none, the sample 123456789.00 and pattern {0}0.00.
            if ("DIMENSION".equals(indexType)) {
                String fieldType = (String) getModel().getValue(FIELD_TYPE, entryCurrentRowIndex);
                if ("TEXT".equals(fieldType)) {
                    getModel().setValue(DEFAULT_VALUE, "无", entryCurrentRowIndex);
                    getModel().setValue(DEFAULT_VALUE_METHOD, "none", entryCurrentRowIndex);
                    getModel().setValue(DISPLAY_FORMAT, null, entryCurrentRowIndex);
                    getModel().setValue("displayformatstr", null, entryCurrentRowIndex);
                } else if ("DATE".equals(fieldType)) {
                    getModel().setValue(DEFAULT_VALUE, "今年", entryCurrentRowIndex);
                    getModel().setValue(DEFAULT_VALUE_METHOD, "thisYear", entryCurrentRowIndex);
                    //获取当前日期
                    String currenteDateDisplayFormat = getCurrenteDateDisplayFormat();
                    getModel().setValue(DISPLAY_FORMAT, currenteDateDisplayFormat, entryCurrentRowIndex);
                    getModel().setValue("displayformatstr", "{yyyy/MM/dd}", entryCurrentRowIndex);
                } else if ("NUM".equals(fieldType)) {
                    getModel().setValue(DEFAULT_VALUE, "", entryCurrentRowIndex);
                    getModel().setValue(DEFAULT_VALUE_METHOD, "none", entryCurrentRowIndex);
                    getModel().setValue(DISPLAY_FORMAT, "123456789.00", entryCurrentRowIndex);
                    getModel().setValue("displayformatstr", "{0}0.00", entryCurrentRowIndex);
                }
            } else if ("METRIC".equals(indexType)) {
                // For METRIC fields, default value and method are cleared for every field type.
                // DATE and NUM keep the same display-format samples and patterns as in the
                // DIMENSION branch.
                String fieldType = (String) getModel().getValue(FIELD_TYPE, entryCurrentRowIndex);
                if ("TEXT".equals(fieldType)) {
                    getModel().setValue(DEFAULT_VALUE, null, entryCurrentRowIndex);
                    getModel().setValue(DEFAULT_VALUE_METHOD, null, entryCurrentRowIndex);
                    getModel().setValue(DISPLAY_FORMAT, null, entryCurrentRowIndex);
                    getModel().setValue("displayformatstr", null, entryCurrentRowIndex);
                } else if ("DATE".equals(fieldType)) {
                    getModel().setValue(DEFAULT_VALUE, null, entryCurrentRowIndex);
                    getModel().setValue(DEFAULT_VALUE_METHOD, null, entryCurrentRowIndex);
                    //获取当前日期
                    String currenteDateDisplayFormat = getCurrenteDateDisplayFormat();
                    getModel().setValue(DISPLAY_FORMAT, currenteDateDisplayFormat, entryCurrentRowIndex);
                    getModel().setValue("displayformatstr", "{yyyy/MM/dd}", entryCurrentRowIndex);
                } else if ("NUM".equals(fieldType)) {
                    getModel().setValue(DEFAULT_VALUE, null, entryCurrentRowIndex);
                    getModel().setValue(DEFAULT_VALUE_METHOD, null, entryCurrentRowIndex);
                    getModel().setValue(DISPLAY_FORMAT, "123456789.00", entryCurrentRowIndex);
                    getModel().setValue("displayformatstr", "{0}0.00", entryCurrentRowIndex);
                }
            }
        }
        // The index type is coerced to fit the new field type. TEXT and DATE cannot stay METRIC
        // and become DIMENSION, and NUM cannot stay DIMENSION and becomes METRIC. The values set
        // after that coercion in this block are the last ones written to the row.
        if (FIELD_TYPE.equals(name)) {
            getView().getPageCache().put("ods_preView_key_value", null);
            int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("fieldmeta");
            ChangeData[] changeSet = e.getChangeSet();
            ChangeData changeData = changeSet[0];
            String fiedldType = (String) changeData.getNewValue();
            String indexType = (String) getModel().getValue(INDEX_TYPE, entryCurrentRowIndex);
            // The row values here match what setFieldDefaultValue gives a new column of the same
            // type. A manual type change therefore yields the same defaults as the type detected
            // when the file was loaded.
            if ("TEXT".equals(fiedldType)) {
                if ("METRIC".equals(indexType)) {
                    getModel().setValue(INDEX_TYPE, "DIMENSION", entryCurrentRowIndex);
                }
                getModel().setValue(DEFAULT_VALUE, "无", entryCurrentRowIndex);
                getModel().setValue(DEFAULT_VALUE_METHOD, "none", entryCurrentRowIndex);
                getModel().setValue(DISPLAY_FORMAT, null, entryCurrentRowIndex);
                getModel().setValue(DISPLAY_FORMAT_STR, null, entryCurrentRowIndex);
            } else if ("DATE".equals(fiedldType)) {
                if ("METRIC".equals(indexType)) {
                    getModel().setValue(INDEX_TYPE, "DIMENSION", entryCurrentRowIndex);
                }
                getModel().setValue(DEFAULT_VALUE, "今年", entryCurrentRowIndex);
                getModel().setValue(DEFAULT_VALUE_METHOD, "thisYear", entryCurrentRowIndex);
                //获取当前日期
                String currenteDateDisplayFormat = getCurrenteDateDisplayFormat();
                getModel().setValue(DISPLAY_FORMAT, currenteDateDisplayFormat, entryCurrentRowIndex);
                getModel().setValue(DISPLAY_FORMAT_STR, "{yyyy/MM/dd}", entryCurrentRowIndex);
            } else if ("NUM".equals(fiedldType)) {
                if ("DIMENSION".equals(indexType)) {
                    getModel().setValue(INDEX_TYPE, "METRIC", entryCurrentRowIndex);
                }
                getModel().setValue(DEFAULT_VALUE, null, entryCurrentRowIndex);
                getModel().setValue(DEFAULT_VALUE_METHOD, null, entryCurrentRowIndex);
                getModel().setValue(DISPLAY_FORMAT, "123456789.00", entryCurrentRowIndex);
                getModel().setValue(DISPLAY_FORMAT_STR, "{0}0.00", entryCurrentRowIndex);
            }
        }
        if ("displayname".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            ChangeData changeData = changeSet[0];
            String fileName = (String) changeData.getNewValue();
            // This only warns. The blocking check with the same pattern runs in checkFile before
            // the user can leave tabpageap1. Example: sales.amount passes, while sales amount
            // fails because of the space.
            if (fileName != null && !Pattern.matches(VALID_NAME_PATTERN, fileName)) {
                getView().showTipNotification("字段名称仅支持大小写英文字母、汉字、数字、下划线和小数点。");
            }
        }


        // Mode 1 re-vectorizes and shows the field picker panel flexpanelap9. Any other value
        // hides it. setDataSetVectorLabel sets the group to 1 when it loads the stored vector
        // setup.
        if ("radiogroupfield".equals(name)) {
            String radiogroupfield = (String) getModel().getValue("radiogroupfield");
            if ("1".equals(radiogroupfield)) {
                getView().setVisible(Boolean.TRUE, "flexpanelap9");
            } else {
                getView().setVisible(Boolean.FALSE, "flexpanelap9");
            }
        }
    }

    /**
     * 删除全部标签
     */
    private void deleteLabels() {
        // The init list holds every field of the stored vector record, and the update list holds
        // the labels currently drawn. After a dialog selection, the update list can contain keys
        // that are not in the init list, so both lists are walked. Deleting a key that is not
        // present in the container is harmless to this flow.
        Container container = this.getView().getControl("flexpanelap16");
        String labelKeyStr1 = getView().getPageCache().get("dataSet_sysFile_label_key_init");
        if (StringUtils.isNotEmpty(labelKeyStr1)) {
            List<String> labelKeyList = JSONObject.parseArray(labelKeyStr1, String.class);
            for (String labelKey : labelKeyList) {
                container.deleteControls(new String[]{labelKey});
            }
        }
        String labelKeyStr2 = getView().getPageCache().get("dataSet_sysFile_label_key_update");
        if (StringUtils.isNotEmpty(labelKeyStr2)) {
            List<String> labelKeyList = JSONObject.parseArray(labelKeyStr2, String.class);
            for (String labelKey : labelKeyList) {
                container.deleteControls(new String[]{labelKey});
            }
        }
    }

    /**
     * 设置列表模式样式
     */
    private void setListModeStyle() {
        // 列表模式的样式
        String sbStyle = "${ border-color: " + " var(--theme-color-level4) " + "!important; }\n" +
                "${ background: " + " var(--theme-color-level1) " + "!important; }\n";
        // 列表模式回显样式
        FormPulginUtil.setCustomStyle(getView(), "flexpanelap5", sbStyle);
    }

    /**
     * 添加标签。
     *
     * @param key   标签的键。
     * @param value 标签的值。
     */
    private void addLabel(String key, String value) {
        // Any control that already has this key is removed first. Selecting the same field twice
        // therefore leaves a single label. The key is the field code, which is also what
        // deleteLabels removes later.
        Container container = this.getView().getControl("flexpanelap16");
        // 删除已存在的控件
        container.deleteControls(new String[]{key});
        LabelAp label = new LabelAp();
        label.setKey(key);
        label.setName(new LocaleString(value));
        label.setBackColor("var(--theme-color-level3)");
        label.setRadius("2px");
        label.setForeColor("#212121");
        label.setFontSize(14);
        label.setParentId("flexpanelap16");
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
        // The LabelAp metadata is turned into a control map by createControl and appended to
        // flexpanelap16. Colors and borders use theme CSS variables, so the label follows the
        // current theme.
        List<Map<String, Object>> items = new ArrayList<>();
        items.add(label.createControl());
        container.addControls(items);
    }

    /**
     * 设置向量文件标签。
     *
     * @param resultDy 结果数据映射。
     */
    private void setVectorFileLabel(Map<String, Object> resultDy) {
        // ffields of the stored vector record is JSON mapping field code to display name. If it is
        // missing, the map stays empty: no labels are drawn, but the caches are still written as
        // [] and {}.
        String fields = (String) resultDy.get("ffields");
        Map<String, String> fFieldMap = new HashMap<>(16);
        if (StringUtils.isNotEmpty(fields)) {
            fFieldMap = JSONObject.parseObject(fields, new TypeReference<Map<String, String>>() {
            });
        }
        // This uses the same DIMENSION plus TEXT filter as the select dialog. A stored field whose
        // column changed type in the new file is therefore not preselected.
        DynamicObjectCollection newFieldList = this.getModel().getEntryEntity("fieldmeta");
        List<String> newFieldKeys = new ArrayList<>(16);
        for (DynamicObject newFieldObj : newFieldList) {
            if ("DIMENSION".equals(newFieldObj.getString("indextype")) && "TEXT".equals(newFieldObj.getString("fieldtype"))) {
                newFieldKeys.add(newFieldObj.getString("fieldcode"));
            }
        }
        List<String> labelKeys = new ArrayList<>(16);
        List<String> updateKeys = new ArrayList<>(16);
        Map<String, String> selectDataMap = new HashMap<>(16);
        // Every stored field goes into the init list, but only those still present as DIMENSION
        // TEXT fields get a label and count as selected. Example: stored {fcolumn1, fcolumn3} and
        // new TEXT dimensions {fcolumn1, fcolumn2} give init [fcolumn1, fcolumn3], update
        // [fcolumn1] and one label.
        for (Map.Entry<String, String> entry : fFieldMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            labelKeys.add(key);
            if (newFieldKeys.contains(key)) {
                updateKeys.add(key);
                // 添加标签
                addLabel(key, value);
                selectDataMap.put(key, value);
            }
        }
        // 更新页面缓存的key
        getView().getPageCache().put("dataSet_sysFile_label_key_init", JSONObject.toJSONString(labelKeys));
        getView().getPageCache().put("dataSet_sysFile_label_key_update", JSONObject.toJSONString(updateKeys));
        getView().getPageCache().put("dataSet_sysField_vector_selectData", JSONObject.toJSONString(selectDataMap));
        setListModeStyle();

    }


    /**
     * 检查字段类型是否已更改。
     * <p>
     * 如果字段类型从一种类型更改为另一种类型，则会触发此方法。
     * 它检查新旧字段类型是否不同，如果是，则重置缓存中的预览数据。
     *
     * @param evt 属性更改参数对象，包含字段更改的相关信息。
     */

    private void checkFieldTypeChanged(PropertyChangedArgs evt) {
        // Only a real change of value clears the cached preview. Setting the same type again keeps
        // it, so the next tab visit does not have to parse the file again.
        String newValue = (String) evt.getChangeSet()[0].getNewValue();
        String oldValue = (String) evt.getChangeSet()[0].getOldValue();
        if (!oldValue.equals(newValue)) {
            getView().getPageCache().put("ods_preView_key_value", null);
        }
    }


    /**
     * 检查数据的有效性和一致性。
     * <p>
     * 根据当前选中的页签（currentTab），执行不同的检查逻辑。
     * 如果检测到不合法的情况，取消后续操作并提示用户。
     *
     * @param evt        事件对象，用于传递用户操作事件。
     * @param currentTab 当前选中的页签标识，用于确定需要进行的检查类型。
     */
    private void checkData(BeforeClickEvent evt, String currentTab) {
        //验证当前页签
        //上传文件
        if ("tabpageap".equals(currentTab)) {
            // name is filled by afterUpload and emptied by afterRemove. A blank name therefore
            // means no file is attached.
            String name = (String) getModel().getValue("name");
            if (StringUtils.isBlank(name)) {
                getView().showTipNotification("请上传一个文件，再进行下一步操作");
                evt.setCancel(true);
                return;
            }
            getView().setVisible(Boolean.FALSE, BTNCANCEL);
            getView().setVisible(Boolean.TRUE, "btnprev");
            getView().setVisible(Boolean.FALSE, "btnprev1");
            // The index of the selected sheet row is cached for loadFile and importData, which
            // pass it to ExcelParserUtil. Choosing a different sheet than before throws away the
            // cached preview. Example: sheet 0 was used, row 2 is now selected, so the preview is
            // cleared and the cache becomes "2".
            EntryGrid entryGrid = getView().getControl("viewmetaentry");
            if (entryGrid != null && entryGrid.getSelectRows().length > 0) {
                int[] selectRows = entryGrid.getSelectRows();
                String selectRowsOld = getView().getPageCache().get("ods_sheet_selectRows_key_value");
                if (StringUtils.isNotBlank(selectRowsOld) && !selectRowsOld.equals(String.valueOf(selectRows[0]))) {
                    getView().getPageCache().put("ods_preView_key_value", null);
                }
                //切换页签重新加载数据预览
                getView().getPageCache().put("ods_sheet_selectRows_key_value", String.valueOf(selectRows[0]));
            }
            // The file is parsed again with needFields true, which rebuilds fieldmeta for the
            // chosen sheet and stores a fresh preview. The method cancels the click itself when
            // the upload can no longer be found.
            setDataSetFileInfo(evt);
            //判断字段是否产生变化
            String titleChange = checkFieldChange();
            // A header mismatch keeps the user on the upload tab and shows the missing and extra
            // names, so a different file has to be uploaded before going on.
            if (StringUtils.isNotBlank(titleChange)) {
                getView().showTipNotification(titleChange);
                this.getView().setVisible(Boolean.FALSE, "btnprev");
                this.getView().setVisible(Boolean.TRUE, "btnprev1");
                Tab tab = (Tab) this.getControl("guidecontent");
                tab.activeTab("tabpageap");
                evt.setCancel(true);
                return;
            }
        } else if ("tabpageap1".equals(currentTab)) {
            //数据预览
            checkFile(evt);
        } else if ("tabpageap2".equals(currentTab)) {
            //更新结果
            if (null == this.getModel().getValue("radiogroupfield") || StringUtils.isBlank((String) this.getModel().getValue("radiogroupfield"))) {
                // A vector mode must be chosen before the import starts. Mode 1 also needs a
                // non-empty selection read from the cache written by closedCallBack or
                // setVectorFileLabel. Both an empty string and {} fail that check.
                this.getView().showTipNotification("是否重新向量化不可为空，请先选择一种向量化模式");
                Tab tab = this.getControl("guidecontent");
                tab.activeTab("tabpageap2");
                evt.setCancel(true);
                return;
            }
            String modeType = (String) this.getModel().getValue("radiogroupfield");
            if ("1".equals(modeType)) {
                String fieldSelect = getView().getPageCache().get("dataSet_sysField_vector_selectData");
                if (StringUtils.isBlank(fieldSelect)) {
                    this.getView().showTipNotification("请选择向量化源字段后，再进行下一步操作。");
                    Tab tab = this.getControl("guidecontent");
                    tab.activeTab("tabpageap2");
                    evt.setCancel(true);
                    return;
                }
                Map<String, String> selectDataMap = JSONObject.parseObject(fieldSelect, new TypeReference<Map<String, String>>() {
                });
                if (null == selectDataMap || selectDataMap.isEmpty()) {
                    this.getView().showTipNotification("请选择向量化源字段后，再进行下一步操作。");
                    Tab tab = this.getControl("guidecontent");
                    tab.activeTab("tabpageap2");
                    evt.setCancel(true);
                    return;
                }
            }
            // Once the checks pass, navigation is hidden and Stop is shown. The import itself runs
            // in onProgress ticks, not in this handler.
            this.getView().setVisible(Boolean.FALSE, "flexpanelap8");
            this.getView().setVisible(Boolean.FALSE, "btnprev");
            this.getView().setVisible(Boolean.FALSE, "btnnext");
            this.getView().setVisible(Boolean.TRUE, "btnstop");
            log.debug("beforeClick do nothing,当前页签:tabpageap2");
        } else if ("tabpageap3".equals(currentTab)) {
            log.debug("beforeClick do nothing,当前页签:tabpageap3");
        } else {
            log.debug("beforeClick do nothing");
        }
    }

    /**
     * 检查文件。
     * <p>
     * 验证传入的事件对象中的字段列表是否符合要求，包括字段名称不能为空、字段名称唯一、
     * 字段名称符合特定规则以及字段名称长度限制。如果字段不满足任一条件，则取消后续操作并提示用户。
     *
     * @param evt 操作事件对象，包含了事件相关的信息，如是取消操作。
     */
    private void checkFile(BeforeClickEvent evt) {
        // The checks stop at the first failure, in this order: no rows; any blank display name; no
        // DIMENSION field; a non-NUM dimension without default value; duplicate display names;
        // names outside VALID_NAME_PATTERN; names longer than 50 characters.
        DynamicObjectCollection fields = this.getModel().getEntryEntity("fieldmeta");
        if (CollectionUtils.isEmpty(fields)) {
            getView().showTipNotification("字段列表不能为空。");
            evt.setCancel(true);
            return;
        }
        List<DynamicObject> displayNameList = fields.stream().filter(item -> StringUtils.isNotEmpty(item.getString("displayname"))).collect(Collectors.toList());
        if (fields.size() != displayNameList.size()) {
            getView().showTipNotification("【字段名称】不能为空");
            evt.setCancel(true);
            return;
        }
        List<DynamicObject> dimensionNum = fields.stream().filter(item -> "DIMENSION".equals(item.getString("indextype"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(dimensionNum)) {
            getView().showTipNotification("【维度/指标】字段至少设置一个维度字段");
            evt.setCancel(true);
            return;
        }
        // NUM dimensions are exempt because propertyChanged gives them an empty default. Example:
        // a DATE dimension whose default was cleared in the dialog fails here.
        List<DynamicObject> emptyDefValue = dimensionNum.stream().filter(item -> StringUtils.isEmpty(item.getString("defaultvalue")) && !"NUM".equals(item.getString("fieldtype"))).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(emptyDefValue)) {
            getView().showTipNotification("维度类型字段【缺省值】不能为空");
            evt.setCancel(true);
            return;
        }
        List<String> keys = new ArrayList<>(4);
        keys.add("displayname");
        // ifExistSameRecordInCollection compares the rows only on displayname. A non-blank result
        // is shown after 序号, and a blank result means every display name is unique.
        final String errorInfotemp = DataModelUtil.ifExistSameRecordInCollection(fields, keys);
        if (!StringUtils.isBlank(errorInfotemp)) {
            evt.setCancel(true);
            getView().showTipNotification("字段名称不可重复，序号" + errorInfotemp);
            return;
        }
        // Every failing name is collected into one message, each wrapped in 【】. Example: names "a
        // b" and "c-d" give 【a b】【c-d】.
        String invalidNames = fields.stream().map(item -> item.getString("displayname")).filter(StringUtils::isNotEmpty).filter(displayName -> !Pattern.matches(VALID_NAME_PATTERN, displayName)).map(invalidName -> String.format("【%s】", invalidName)).collect(Collectors.joining());
        if (StringUtils.isNotEmpty(invalidNames)) {
            final String notificationMessage = "字段名称仅支持大小写英文字母、汉字、数字、下划线和小数点，以下字段名称不符合要求，请重新修改：\r\n" + invalidNames;
            getView().showTipNotification(notificationMessage);
            evt.setCancel(true);
            return;
        }
        // Length is counted in Java chars. A 51-character name fails and a 50-character name
        // passes.
        String invalidDisplayNames = fields.stream().map(item -> item.getString("displayname"))
                .filter(StringUtils::isNotEmpty)
                .filter(displayName -> displayName.length() > 50)
                .map(displayName -> String.format("【%s】", displayName))
                .collect(Collectors.joining());
        if (StringUtils.isNotEmpty(invalidDisplayNames)) {
            final String notificationMessage = "字段名称长度不能超过50个字符，以下字段名称不符合要求，请重新修改：\r\n" + invalidDisplayNames;
            getView().showTipNotification(notificationMessage);
            evt.setCancel(true);
            return;
        }

    }

    /**
     * 设置数据集文件信息。
     * <p>
     * 此方法从页面缓存中获取上传文件的URL映射，然后通过获取内容流加载文件，
     * 并将预览数据保存到页面缓存中。如果无法获取到文件信息，将显示错误提示并取消事件。
     * </p>
     *
     * @param evt 用户交互事件对象，用于控制事件流程（如取消事件）。
     */
    private void setDataSetFileInfo(BeforeClickEvent evt) {
        // The URL map is cached by afterUpload. It is the only way back to the uploaded temp file,
        // whose content is fetched again here through getContent.
        String urlMapJson = getView().getPageCache().get("ods_file_urlMap_value");
        if (urlMapJson == null) {
            getView().showErrorNotification("无法获取到上传文件，请重试");
            evt.setCancel(true);
            return;
        }
        Map<String, Object> urlMap = JSONObject.parseObject(urlMapJson, new TypeReference<Map<String, Object>>() {
        });
        TempFileCacheDownloadable.Content content = getContent(urlMap);
        if (content == null) {
            getView().showErrorNotification("无法获取到上传文件信息，请重新上传");
            evt.setCancel(true);
            return;
        }
        // This performs the same load as the no-argument overload: 50 preview rows, an updated
        // count label, and fieldmeta rebuilt from the file with defaults carried over from the
        // stored metadata.
        Map<String, Object> preView = loadFile(content.getInputStream(), 50, true, true, true);
        getView().getPageCache().put("ods_preView_key_value", JSONObject.toJSONString(preView));
    }

    /**
     * 创建新的表名并更新页面缓存。
     * 如果尚未在缓存中找到表名，则使用新生成的表名填充缓存。
     */

    private void createTableName() {
        // ods_tableName_key_value keeps the table name passed in by the caller and is only filled
        // when it is missing. ods_tableNameNew_key_value gets a fresh t_cbi_a_ name on every call.
        // insertData imports into the new name, and datasetUpdate drops the old table, whose name
        // it reads from the database.
        String tableNameNew = "t_cbi_a_" + ID.genLongId();
        String tableName = getView().getPageCache().get("ods_tableName_key_value");
        if (tableName == null) {
            getView().getPageCache().put("ods_tableName_key_value", tableNameNew);
        }
        getView().getPageCache().put("ods_tableNameNew_key_value", tableNameNew);
    }

    /**
     * 在删除行事件后执行的操作。
     * <p>
     * 当表单中的某一行被删除后，该方法会检查被删除的行是否属于 "fieldmeta" 实体属性。
     * 如果是，则调用 getAttachmentPanelData 方法获取附件面板的数据，并更新视图。
     *
     * @param e 删除行事件参数对象，包含有关删除行操作的相关信息。
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // isField false makes loadFile take the grid columns from the remaining fieldmeta rows, so
        // a deleted field disappears from the grid at once without rebuilding the entry.
        if (StringUtils.equals("fieldmeta", e.getEntryProp().getName())) {
            Map<String, Object> preView = getAttachmentPanelData(50, false, true, true);
            setViewVal(preView);
        }
    }

    /**
     * 数据绑定后执行的方法。
     *
     * @param e 事件对象，表示数据绑定完成的事件。
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Prev and flexpanelap7 start hidden. afterUpload later decides which panel to show, based
        // on whether the file is CSV.
        getView().setVisible(Boolean.FALSE, "btnprev");
        getView().setVisible(Boolean.FALSE, "flexpanelap7");
    }


    /**
     * 在绑定数据之前执行的操作。
     * <p>
     * 此方法主要负责在数据绑定到视图之前，对视图的一些状态进行初始化设置，
     * 包括设置控件的可见性、获取文件上传的最大值、设置提示信息等。
     *
     * @param e 绑定数据前的事件对象，包含事件相关信息。
     */
    @Override
    public void beforeBindData(EventObject e) {

        super.beforeBindData(e);
        // The caller passes tableName, dataSetId and dataSetName as custom params. Every later
        // step reads them back from the page cache rather than from the show parameter.
        FormShowParameter showParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getCustomParams();
        //界面的初始化
        getView().setVisible(Boolean.TRUE, "odsfile");
        getView().setVisible(Boolean.FALSE, "btnstop");
        getView().setVisible(Boolean.FALSE, "btnfinish");
        getView().setVisible(Boolean.FALSE, "btnprev1");
        getView().setVisible(Boolean.FALSE, "btnnext1");
        getView().setVisible(Boolean.FALSE, BTNRETRY);
        getView().setVisible(Boolean.FALSE, FLEXPANELAP_14);
        // dataSetName is cached under the preview file name key. afterUpload therefore names the
        // upload after the dataset instead of after the uploaded file.
        String tableName = (String) customParams.get("tableName");
        getView().getPageCache().put("ods_tableName_key_value", tableName);
        Long dataSetId = (Long) customParams.get("dataSetId");
        getView().getPageCache().put("ods_datasetId_key_value", String.valueOf(dataSetId));
        String dataSetName = (String) customParams.get("dataSetName");
        getView().getPageCache().put("ods_preView_file_name", dataSetName);
        // The size limit is in MB and comes from a tenant property, defaulting to "50". The cached
        // value feeds checkFileSize, and both the hint text and the error message are built from
        // it.
        String maxSize = SystemPropertyUtils.getPropertyByTenant("chatBi.odsFile.maxSize.default", "50");
        getView().getPageCache().put("ods_file_maxSize_value", maxSize);
        Label label = this.getView().getControl("labelap4");
        String maxSizeStr = String.format("4、文件大小不允许超过%sM", maxSize);
        getView().getPageCache().put("ods_file_maxSize_errorMsg", String.format("文件大小不能超过%sM,请重新上传", maxSize));
        label.setText(maxSizeStr);
        // itime is set on the progress bar's metadata. Each tick of that bar calls onProgress,
        // which in turn calls insertData.
        Map<String, Object> map = new HashMap<>(2);
        map.put("itime", 50);
        getView().updateControlMetadata("progressbarap", map);
    }

    /**
     * 上传文件
     * 处理文件上传事件，验证文件大小是否符合要求。如果文件大小超出限制，则取消上传并提示错误信息。
     *
     * @param evt 上传事件对象，包含上传的文件信息
     */
    @Override
    public void upload(UploadEvent evt) {
        // The platform passes one entry per uploaded file. Map entries carry a size checked by
        // checkFileSize. A true cancel flag rejects the upload with the cached size message.
        Object[] urls = evt.getUrls();
        if (Objects.nonNull(urls)) {
            for (Object url : urls) {
                if (url instanceof LinkedHashMap) {
                    Map<String, Object> attUrl = (Map<String, Object>) url;
                    boolean no_status = !checkFileSize(attUrl);
                    evt.setCancel(no_status);
                    evt.setCancelMsg(getView().getPageCache().get("ods_file_maxSize_errorMsg"));
                }
            }
        }
    }


    /**
     * 检查文件大小是否超过限制。
     *
     * @param attUrl 包含附件URL信息的Map对象
     * @return 如果文件大小符合要求则返回true，否则返回false
     */
    private boolean checkFileSize(Map<String, Object> attUrl) {
        // size is in bytes and is compared with the limit in MB times 1024*1024. With the default
        // 50 the limit is 52,428,800 bytes, and a file of exactly that size is accepted.
        Integer size = (Integer) attUrl.get("size");
        int fileMaxSizeValue = Integer.parseInt(getView().getPageCache().get("ods_file_maxSize_value"));
        int fileMaxSize = fileMaxSizeValue * 1024 * 1024;
        return size <= fileMaxSize;
    }

    /**
     * 在文件上传后的处理方法。
     *
     * @param evt 上传事件对象，包含上传的文件信息。
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        // Only the first uploaded file is used.
        Object[] urls = evt.getUrls();
        if (urls == null || urls.length == 0) {
            return;
        }
        Map<String, Object> urlMap = (Map<String, Object>) urls[0];
        // The map is cached as JSON because the temp-file content has to be fetched again later by
        // setDataSetFileInfo.
        getView().getPageCache().put("ods_file_urlMap_value", JSONObject.toJSONString(urlMap));
        TempFileCacheDownloadable.Content content = getContent(urlMap);
        if (content == null) {
            return;
        }
        String dataSetName = getView().getPageCache().get("ods_preView_file_name");
        // Extensions are removed in the order .xlsx, .xls, .csv. report.xlsx therefore becomes
        // report; with .xls removed first it would become reportx.
        String fileNewName = content.getFilename().replace(".xlsx", "").replace(".xls", "").replace(".csv", "");
        // A dataset name supplied by the caller takes precedence over the uploaded file's name.
        String filename = dataSetName == null ? fileNewName : dataSetName;
        getView().getPageCache().put("ods_preView_file_name", filename);
        getModel().setValue("name", filename);
        // Fills the sheet list. With zero or one sheet it also loads the preview at once, so the
        // field check below has data to compare against.
        setViewMateData(content.getInputStream(), filename);
        //判断字段是否产生变化
        String titleChange = checkFieldChange();
        if (StringUtils.isNotBlank(titleChange)) {
            getView().showTipNotification(titleChange);
            Tab tab = (Tab) this.getControl("guidecontent");
            tab.activeTab("tabpageap");
            return;
        }
        // 按上传文件的原始名称判断文件类型
        boolean isCsvType = content.getFilename().endsWith(".csv");
        // endsWith is case-sensitive, so only a lowercase .csv suffix counts as CSV. The flag
        // decides which panel is visible here and how Prev behaves in beforeClick.
        getView().getPageCache().put("ods_csv_file_type", String.valueOf(isCsvType));
        if (isCsvType) {
            this.getView().setVisible(Boolean.TRUE, "flexpanelap3");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap7");
        } else {
            // 文本预览页面处理
            this.getView().setVisible(Boolean.FALSE, "flexpanelap3");
            this.getView().setVisible(Boolean.TRUE, "flexpanelap7");
        }
        // 直接跳转到数据预览页面
        jumpToDataViewEntry();
    }

    /**
     * 设置数据集的向量标签。
     * <p>
     * 此方法首先检查初始标签键是否已存在，如果存在则直接返回，不进行后续操作。
     * 如果标签键不存在，则根据数据集ID查询数据集向量，并将查询到的结果设置为文件标签。
     * 同时，默认设置向量化控件的值为“1”。
     * </p>
     */
    private void setDataSetVectorLabel() {
        // A non-empty init key list means the stored vector setup was already loaded, so
        // revisiting the tab does not reset the user's choice of labels or mode. Even an empty
        // stored field list is cached as [] and counts as loaded. With no stored record at all,
        // the cache stays unset, so every visit queries again and sets the mode back to 1.
        String labelKeyInit = getView().getPageCache().get("dataSet_sysFile_label_key_init");
        if (StringUtils.isNotEmpty(labelKeyInit)) {
            return;
        }
        long datasetId = Long.parseLong(getView().getPageCache().get("ods_datasetId_key_value"));
        // Only the first returned record is used.
        List<Map<String, Object>> mapList = DataSetUtil.queryDataSetVectorByDataSetId(datasetId);
        if (mapList.size() > 0) {
            setVectorFileLabel(mapList.get(0));
        }
        getModel().setValue("radiogroupfield", "1");
    }

    /**
     * 直接跳转到数据预览界面
     */

    private void jumpToDataViewEntry() {
        // The automatic jump happens only from the upload tab, when no field type changed against
        // the stored metadata and the jump flag is not "false". setFieldDefaultValue,
        // checkFieldChange and this method set that flag to "false", and nothing in this class
        // sets it back, so the jump fires at most once per wizard.
        Tab tab = (Tab) this.getControl("guidecontent");
        String hasDataTypeChangeStr = getView().getPageCache().get("ods_preViewUpdate_hasDataTypeChange");
        String jumpToPreViewStr = getView().getPageCache().get("ods_preViewUpdate_jumpToPreView");
        if (!"true".equals(hasDataTypeChangeStr) && "tabpageap".equals(tab.getCurrentTab()) && !"false".equals(jumpToPreViewStr)) {
            getModel().setValue("viewname", getModel().getValue("name"));
            String preViewCacheValue = getView().getPageCache().get("ods_preView_key_value");
            Map<String, Object> preView = JSONObject.parseObject(preViewCacheValue, new TypeReference<Map<String, Object>>() {
            });
            // Without a cached preview there is nothing to show, so the user stays on the current
            // tab.
            if (preView == null || preView.isEmpty()) {
                return;
            }
            // This is the same preparation that tabSelected performs for tabpageap2: grid, vector
            // labels and a new target table name.
            setViewVal(preView);
            setDataSetVectorLabel();
            createTableName();
            getView().setVisible(Boolean.FALSE, BTNCANCEL);
            getView().setVisible(Boolean.TRUE, "btnprev");
            getView().setVisible(Boolean.FALSE, "btnprev1");
            tab.activeTab("tabpageap2");
            //缓存用户没有修改字段类型，避免重复跳转
            getView().getPageCache().put("ods_preViewUpdate_jumpToPreView", "false");
        }
    }

    /**
     * 检查字段是否发生更改，并比较新旧字段集，返回字段变更的提示信息。
     * <p>
     * 此方法的目的是比较数据集预览数据中的字段与原有数据集中的字段，
     * 以确定是否有字段新增或缺少的情况，并生成相应的提示信息。
     * 如果字段未发生变化，但有不符合正则表达式的字段名称，则标记不自动跳转到数据预览。
     *
     * @return 如果字段发生变化，返回提示信息字符串；否则返回null。
     */
    private String checkFieldChange() {
        // 从缓存中获取数据集预览数据
        String preViewCacheValue = getView().getPageCache().get("ods_preView_key_value");
        // Without a cached preview there is nothing to compare, so the field check passes.
        if (StringUtils.isEmpty(preViewCacheValue)) {
            return null;
        }
        // 解析预览数据为Map对象
        Map<String, Object> preView = JSONObject.parseObject(preViewCacheValue, new TypeReference<Map<String, Object>>() {
        });
        // 提取预览数据中的字段列表
        List<Map<String, Object>> newFields = (List<Map<String, Object>>) preView.get("fields");
        // 构建新字段集合，排除序号字段
        Set<String> newSet = new HashSet<>(16);
        // Index 0 is the # column that loadFile always puts first, so it is skipped.
        for (int i = 0; i < newFields.size(); i++) {
            if (i == 0) {
                continue;
            }
            Map<String, Object> fieldMap = newFields.get(i);
            String newTitle = (String) fieldMap.get("title");
            newSet.add(newTitle);
        }
        // 获取原有数据集并提取其字段名称
        final String dataSetId = getView().getPageCache().get("ods_datasetId_key_value");
        // Old names are the stored dataset's fieldname values. New names are the header titles
        // with whitespace removed, and fcolumn codes for blank headers, so the names must match in
        // that form.
        DynamicObject load = BusinessDataServiceHelper.loadSingle(Long.parseLong(dataSetId), "gai_cbi_dataset");
        DynamicObjectCollection fieldMeta = load.getDynamicObjectCollection("fieldmeta");
        Set<String> oldSet = new HashSet<>(16);
        for (DynamicObject dynamic : fieldMeta) {
            oldSet.add(dynamic.getString("fieldname"));
        }
        // 初始化用于存放新增和缺少字段的列表
        List<String> addedFields = new ArrayList<>(newSet);
        // 过滤出新增字段
        addedFields.removeIf(oldSet::contains);
        // The comparison uses sets, so duplicate names collapse and column positions do not change
        // the result. Example: old {a,b,c} and new {a,b,d} give 缺少【c】 and 多了【d】.
        List<String> missingFields = new ArrayList<>(oldSet);
        // 过滤出缺少的字段
        missingFields.removeIf(newSet::contains);
        StringBuilder message;
        // 判断字段变更情况并生成相应的提示信息
        if (!missingFields.isEmpty() || !addedFields.isEmpty()) {
            message = new StringBuilder("覆盖更新上传的字段需要与源文件字段名称、顺序完全保持一致，请重新上传。\n");
            if (!missingFields.isEmpty()) {
                message.append("缺少以下字段：【").append(String.join("】【", missingFields)).append("】\n");
            }
            if (!addedFields.isEmpty()) {
                message.append("多了以下字段：【").append(String.join("】【", addedFields)).append("】\n");
            }
        } else {
            // 检查字段名称是否符合正则表达式
            List<String> titleFields = new ArrayList<>(newSet);
            // The names match but some break VALID_NAME_PATTERN. The automatic jump is turned off
            // so the user can rename them first, and null is returned so the upload itself is not
            // rejected.
            List<String> invalidNames = titleFields.stream().filter(title -> title != null && !Pattern.matches(VALID_NAME_PATTERN, title)).collect(Collectors.toList());
            // 如果不符合，则更新缓存
            if (!invalidNames.isEmpty()) {
                getView().getPageCache().put("ods_preViewUpdate_jumpToPreView", "false");
            }
            return null;
        }
        return message.toString();

    }

    /**
     * 设置视图的 Metadata 并进行相关操作。
     *
     * @param inputStream 待处理的输入流，包含文件的二进制数据。
     * @param filename    待处理文件的文件名。
     */
    private void setViewMateData(InputStream inputStream, String filename) {
        // 获取文件中所有的工作表名称收集列表
        List<String> sheetNames = ExcelParserUtil.getSheetNames(inputStream);
        // Sheet names replace the rows of viewmetaentry, and the first row is selected. With one
        // sheet the preview loads immediately; with several, the user picks one and checkData
        // loads it on Next. An empty sheet list loads the preview straight away.
        if (CollectionUtils.isNotEmpty(sheetNames)) {
            // 更新文件名称标签
            Label countLabel = this.getControl("filenamelabel");
            if (countLabel != null) {
                countLabel.setText(filename);
            }
            // 更新工作表选项卡
            DynamicObjectCollection dycFieldMetas = getModel().getEntryEntity("viewmetaentry");
            // The old sheet rows are cleared so that a second upload does not keep the first
            // file's sheets.
            dycFieldMetas.clear();
            final int sheetSize = sheetNames.size();
            for (int i = 0; i < sheetSize; i++) {
                // 处理每个工作表名称
                String sheetName = sheetNames.get(i);
                DynamicObject dyField = dycFieldMetas.addNew();
                dyField.set("sheetname", sheetName);
            }
            Tab tab = this.getControl("guidecontent");
            tab.activeTab("tabpageap");
            // 更新模型并视图内容
            getModel().updateEntryCache(dycFieldMetas);
            getView().updateView("viewmetaentry");
            if (dycFieldMetas.size() > 0) {
                EntryGrid entry = getView().getControl("viewmetaentry");
                entry.selectRows(0);
                if (dycFieldMetas.size() == 1) {
                    setDataSetFileInfo();
                }
            }
        } else {
            setDataSetFileInfo();
        }
    }

    /**
     * Same load as the overload that takes the click event, but errors are only shown because
     * there is no event to cancel. On success it moves to tabpageap1, whose Next button runs
     * checkFile, and shows Prev.
     */
    private void setDataSetFileInfo() {
        // 获取上传文件信息
        String urlMapJson = getView().getPageCache().get("ods_file_urlMap_value");
        if (urlMapJson == null) {
            getView().showErrorNotification("无法获取到上传文件，请重试");
            return;
        }
        // 解析文件信息并获取文件内容
        Map<String, Object> urlMap = JSONObject.parseObject(urlMapJson, new TypeReference<Map<String, Object>>() {
        });
        TempFileCacheDownloadable.Content content = getContent(urlMap);
        if (content == null) {
            getView().showErrorNotification("无法获取到上传文件信息，请重新上传");
            return;
        }
        // 读取文件内容并放入预览缓存
        Map<String, Object> preView = loadFile(content.getInputStream(), 50, true, true, true);
        getView().getPageCache().put("ods_preView_key_value", JSONObject.toJSONString(preView));
        // 更新界面状态
        getView().setVisible(Boolean.FALSE, "btncancel");
        getView().setVisible(Boolean.TRUE, "btnprev");
        Tab tab = (Tab) this.getControl("guidecontent");
        tab.activeTab("tabpageap1");
    }

    /**
     * 根据URL映射对象获取文件内容。
     *
     * @param urlMap 包含文件URL信息的映射对象。
     * @return 返回文件内容的Content对象，如果无法获取到文件内容，则返回null。
     */
    private static TempFileCacheDownloadable.Content getContent(Map<String, Object> urlMap) {
        // 检查urlMap是否为空
        if (urlMap == null || urlMap.isEmpty()) {
            // A missing or empty map yields null, and both callers treat null as "file not
            // available".
            return null;
        }
        // 从urlMap中获取文件的URL
        String fileUrl = (String) urlMap.get("url");
        String[] queryParams;
        try {
            // 将文件URL转换为URL对象，并获取查询参数
            URL url = new URL(fileUrl);
            // The temp-file URL carries configKey and id as query parameters, and together they
            // look up the content in the common temp-file cache. Example: the query
            // configKey=k&id=7 gives configKey k and id 7. A malformed URL is logged and turned
            // into a KDException.
            queryParams = url.getQuery().split("&");
        } catch (MalformedURLException e) {
            // 记录日志并抛出异常
            log.error("OdsFormPlugin getContent获取上传的文件失败:{}", e.getMessage());
            throw new KDException(new ErrorCode("", e.getMessage()));
        }
        // 将查询参数转换为键值对映射
        Map<String, String> downloadFileParams = new LinkedHashMap<>(2);
        for (String queryParam : queryParams) {
            // split has no limit, so in a value containing a second = only the text between the
            // two = signs is kept.
            String[] p = queryParam.split("=");
            downloadFileParams.put(p[0], p[1]);
        }
        // 从缓存中获取文件内容
        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
        return content;
    }

    /**
     * 获取附件面板的数据并加载文件内容。
     *
     * @param dataMaxRow  最大数据行数
     * @param isField     是否为表单字段
     * @param isView      是否为视图加载
     * @param needFields  是否需要加载字段信息
     * @return 返回包含文件内容的Map对象
     */
    private Map<String, Object> getAttachmentPanelData(int dataMaxRow, boolean isField, boolean isView, boolean needFields) {
        // A saved attachment (attPkId set) is downloaded through the attachment file service into
        // memory. A fresh upload is read from the temp-file cache. With no attachment, empty
        // fields and data are returned, which setViewVal ignores.
        Map<String, Object> result = new HashMap<>(10);
        AttachmentPanel sourceAttachmentPanel = this.getControl("odsfile");
        List<Map<String, Object>> sourceAttachmentData = sourceAttachmentPanel.getAttachmentData();
        if (CollectionUtils.isNotEmpty(sourceAttachmentData)) {
            InputStream inputStream;
            Map<String, Object> map = sourceAttachmentData.get(0);
            if (map.get("attPkId") != null) {
                // 从附件服务中加载文件的逻辑
                AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(map.get("attPkId"));
                String url = attachmentDto.getResourcePath();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                FileServiceFactory.getAttachmentFileService().download(url, out, null);
                inputStream = new ByteArrayInputStream(out.toByteArray());
            } else {
                String fileUrl = (String) map.get("url");
                String[] queryParams;
                try {
                    URL url = new URL(fileUrl);
                    queryParams = url.getQuery().split("&");
                } catch (MalformedURLException e) {
                    throw new KDException(new ErrorCode("", e.getMessage()));
                }
                Map<String, String> downloadFileParams = new LinkedHashMap<>(2);
                for (String queryParam : queryParams) {
                    String[] p = queryParam.split("=");
                    downloadFileParams.put(p[0], p[1]);
                }
                TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
                TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
                String filename = content.getFilename().replace(".xlsx", "").replace(".xls", "").replace(".csv", "");
                // This overwrites the cached name that beforeBindData set from dataSetName with
                // the uploaded file's name.
                getView().getPageCache().put("ods_preView_file_name", filename);
                inputStream = content.getInputStream();
            }
            result = loadFile(inputStream, dataMaxRow, isField, isView, needFields);
        } else {
            // 当没有附件数据时的处理逻辑
            result.put("fields", new ArrayList<Map<String, Object>>(0));
            result.put("data", new ArrayList<>(0));
        }
        return result;
    }

    /**
     * 加载文件并处理数据
     *
     * @param inputStream 输入流，用于读取文件内容
     * @param dataMaxRow  数据最大行数，超过此行数的数据将被忽略
     * @param isField     是否为字段加载，如果是，则会更新字段和数据映射
     * @param isView      是否更新导入数据条数提示
     * @param needFields  是否需要字段信息，如果为true，则会处理字段数据
     * @return 返回包含字段和数据信息的映射对象
     */
    private Map<String, Object> loadFile(InputStream inputStream, int dataMaxRow, boolean isField, boolean isView, boolean needFields) {

        Map<String, Object> fileData = new HashMap<>(2);
        List<Map<String, Object>> fields = new ArrayList<>(100);
        List<Map<String, Object>> dataList = new ArrayList<>(100);
        // 用于读取文件的字符集
        Charset charset = StandardCharsets.UTF_8;
        // 字段映射
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("fieldmeta");
        int selectRows = 0;
        //工作表选择
        String selectRowsKeyValue = getView().getPageCache().get("ods_sheet_selectRows_key_value");
        // The sheet index cached by checkData chooses which sheet ExcelParserUtil reads. It stays
        // 0 when no sheet was selected.
        if (selectRowsKeyValue != null) {
            selectRows = Integer.parseInt(selectRowsKeyValue);
        }
        InputStream countInputStream = null;
        try {
            // The stream is copied into a byte array so it can be read twice: once by readAll and
            // once by ExcelCountUtil for the total row count. If copying fails, the original
            // stream is parsed and the count stream stays null.
            byte[] byteArray = IOUtils.toByteArray(inputStream);
            countInputStream = new ByteArrayInputStream(byteArray);
            inputStream = new ByteArrayInputStream(byteArray);
        } catch (Exception ignored) {
        }
        // 从输入流中读取所有的Excel数据
        List<List<String>> excelData = ExcelParserUtil.readAll(inputStream, charset, dataMaxRow, selectRows);
        if (isView) {
            // The total row count comes from a separate pass over the full bytes, independent of
            // the preview limit. Example: a count of 1200 with dataMaxRow 50 shows
            // 导入数据1200条，预览前50条.
            Integer excelCount = ExcelCountUtil.getExcelCount(countInputStream, selectRows);
            // 更新导入数据条数标签
            Label countLabel = this.getControl(LABEL_COUNT);
            if (countLabel != null) {
                countLabel.setText(String.format("导入数据%s条，预览前%s条", excelCount, dataMaxRow));
            }
        }
        // Columns with no non-blank cell in the parsed rows start as TEXT. The others start with
        // an empty type that setFieldType fills from their values.
        boolean[] hasNonEmptyValue = getHasNonEmptyValue(excelData);
        for (int lineIndex = 0; lineIndex < excelData.size(); lineIndex++) {
            List<String> columns = excelData.get(lineIndex);
            // 处理表格的标题行
            if (lineIndex == 0) {
                for (int i = 0; i < columns.size(); i++) {
                    Map<String, Object> field = new LinkedHashMap<>(16);
                    // Codes are positional (fcolumn0, fcolumn1, ...). Old metadata, vector fields
                    // and the imported columns are therefore matched by column position, not by
                    // header text.
                    String code = "fcolumn" + i;
                    field.put("code", code);
                    // A blank header takes its code as title, and whitespace inside a header is
                    // removed. Example: "Sales Amount" becomes SalesAmount, which checkFieldChange
                    // then compares against the stored field names.
                    String title = StringUtils.isBlank(columns.get(i)) ? code : columns.get(i).replaceAll("\\s+", "");
                    field.put("title", title);
                    field.put("fieldtype", hasNonEmptyValue[i] ? "" : "TEXT");
                    fields.add(field);
                }
            } else {
                // 处理表格的数据行
                if (dataMaxRow >= 0 && lineIndex > dataMaxRow) {
                    continue;
                }
                int count = 0;
                Map<String, Object> preData = new HashMap<>(fields.size());
                preData.put("No", lineIndex);
                // Cells beyond the header width are dropped, and each kept cell refines the column
                // type. Example: values 12 and 3.5 keep NUM, while 12 followed by abc ends as
                // TEXT.
                for (String column : columns) {
                    if (count < fields.size()) {
                        Map<String, Object> field = fields.get(count);
                        setFieldType(column, field);
                        preData.put((String) field.get("code"), column);
                    }
                    count++;
                }
                dataList.add(preData);
            }
        }
        List<Map<String, Object>> allFields = new ArrayList<>(100);
        // The # column leads every field list. Its code No matches the row number key, and
        // checkFieldChange skips it by position.
        Map<String, Object> noField = new LinkedHashMap<>();
        noField.put("code", "No");
        noField.put("title", "#");
        noField.put("align", "center");
        noField.put("width", 50);
        allFields.add(noField);
        // Only with both flags is fieldmeta rebuilt from the file, with METRIC for NUM columns,
        // DIMENSION otherwise, and defaults from setFieldDefaultValue. In every other case the
        // grid columns mirror the current fieldmeta rows.
        if (isField && needFields) {
            Map<String, Map<String, String>> fieldMetaOldMap = this.getFieldMetaOldMap();
            // 如果当前请求为表单字段请求，更新数据集字段信息
            DynamicObjectCollection dycFieldMetas = getModel().getEntryEntity("fieldmeta");
            dycFieldMetas.clear();
            for (Map<String, Object> field : fields) {
                DynamicObject dyField = dycFieldMetas.addNew();
                dyField.set("fieldcode", field.get("code"));
                dyField.set("displayname", field.get("title"));
                dyField.set("fieldname", field.get("title"));
                dyField.set("fieldtype", field.get("fieldtype") == null ? "TEXT" : field.get("fieldtype"));
                String indextype = "NUM".equals(field.get("fieldtype")) ? "METRIC" : "DIMENSION";
                dyField.set("indextype", indextype);
                setFieldDefaultValue(fieldMetaOldMap, field, dyField, indextype);
            }
            Tab tab = this.getControl("guidecontent");
            tab.activeTab("tabpageap");
            // 更新数据模型
            getModel().updateEntryCache(dycFieldMetas);
            getView().updateView("fieldmeta");
            allFields.addAll(fields);
        } else {
            // 如果不是表单字段请求，将数据集字段信息转换为视图字段
            DynamicObjectCollection dycFieldMetas = getModel().getEntryEntity("fieldmeta");
            if (CollectionUtils.isNotEmpty(dycFieldMetas)) {
                for (DynamicObject dynamicObject : dycFieldMetas) {
                    Map<String, Object> field = new HashMap<>(3);
                    field.put("code", dynamicObject.getString("fieldcode"));
                    field.put("title", dynamicObject.getString("displayname"));
                    allFields.add(field);
                }
            }
        }
        List<Map<String, Object>> allDataList = new ArrayList<>(100);
        // Preview rows are renumbered from 1. A cell is kept only if its code matches a fieldmeta
        // row, which is how deleted fields vanish. DATE and NUM cells are formatted with the row's
        // displayformatstr, text longer than 256 characters is cut to its first 255, and empty
        // cells become null.
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> newData = new HashMap<>(30);
            newData.put("No", i + 1);
            for (Map.Entry<String, Object> entry : dataList.get(i).entrySet()) {
                List<DynamicObject> fieldList = entryEntity.stream().filter(item -> StringUtils.isNotBlank(item.getString("fieldcode")) && item.getString("fieldcode").equals(entry.getKey())).collect(Collectors.toList());
                if (fieldList != null && fieldList.size() > 0) {
                    DynamicObject fieldObject = fieldList.get(0);
                    String fieldType = fieldObject.getString("fieldtype");
                    if (entry.getValue() != null && !"".equals(entry.getValue())) {
                        String value = String.valueOf(entry.getValue());
                        if ("DATE".equals(fieldType)) {
                            newData.put(entry.getKey(), converterFormatDate(value, fieldObject.getString("displayformatstr")));
                        } else if ("NUM".equals(fieldType)) {
                            newData.put(entry.getKey(), converterFormatNumber(value, fieldObject.getString("displayformatstr")));
                        } else {
                            if (value != null && value.length() > 256) {
                                newData.put(entry.getKey(), value.substring(0, 255));
                            } else {
                                newData.put(entry.getKey(), value);
                            }
                        }
                    } else {
                        //空值不处理
                        newData.put(entry.getKey(), null);
                    }
                }
            }
            allDataList.add(newData);
        }
        // 将字段信息放入结果映射中
        if (allFields.size() == 1) {
            // A list with only the # column means there is no data column, so empty lists are
            // returned and setViewVal leaves the grid as it was.
            fileData.put("fields", new ArrayList<Map<String, Object>>(0));
            fileData.put("data", new ArrayList<>(0));
        } else {
            fileData.put("fields", allFields);
            fileData.put("data", allDataList);
        }
        return fileData;
    }


    /**
     * 将数字字符串转换为指定格式的字符串。
     *
     * @param numberStr 数字字符串
     * @param format    数字格式
     * @return 格式化后的字符串，如果输入字符串或格式为空，则返回null
     */
    private String converterFormatNumber(String numberStr, String format) {
        // 检查输入字符串和格式是否为空
        if (StringUtils.isBlank(numberStr) || StringUtils.isBlank(format)) {
            return null;
        }
        // Thousands separators are removed before parsing, so 1,234.5 is parsed as 1234.5. Any
        // parse or format error gives null, which shows as an empty cell.
        try {
            // 去除输入字符串中的逗号
            numberStr = numberStr.replace(",", "");
            // 创建NumberFormater对象并使用给定的格式进行格式化
            NumberFormater numberFormater = new NumberFormater(format);
            return numberFormater.format(new BigDecimal(numberStr));
        } catch (Exception e) {
            // 记录异常信息并返回null
            log.debug("OdsGuideFormPlugin.converterFormatNumber parse转换异常");
        }
        return null;
    }

    /**
     * 将日期字符串转换为指定格式的字符串。
     *
     * @param numberStr 原始日期字符串
     * @param format    日期格式，可以包含大括号{}以指定实际日期格式
     * @return 格式化后的日期字符串，如果输入字符串或格式为空，则返回null
     */
    private String converterFormatDate(String numberStr, String format) {
        // 检查输入字符串和格式是否为空
        if (StringUtils.isBlank(numberStr) || StringUtils.isBlank(format)) {
            return null;
        }
        try {
            // 解析格式字符串中的日期模式
            int startIndex = format.indexOf('{');
            // The date pattern is the text between the first { and the first }, so {yyyy/MM/dd}
            // yields yyyy/MM/dd. Without a valid pair, the braces are stripped and the whole
            // string is used as the pattern.
            int endIndex = format.indexOf('}');
            String formatNew;
            if (startIndex != -1 && endIndex != -1 && endIndex > startIndex) {
                // 提取大括号中的格式字符串
                formatNew = format.substring(startIndex + 1, endIndex);
            } else {
                // 移除大括号，直接使用格式字符串
                formatNew = format.replace("{", "").replace("}", "");
            }
            // 将输入的日期字符串转换为LocalDateTime对象
            LocalDateTime localDateTime = DateUtil.converterShortDateToLocalDateTime(numberStr);
            // DateUtil decides which inputs count as dates. A null result means the text is
            // unreadable, and the cell shows null.
            if (localDateTime == null) {
                return null;
            }

            // 使用解析出的日期格式将日期格式化为字符串
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(formatNew);
            // The formatted date replaces the braced pattern, padded with a space on each side.
            // trim removes the padding only at the ends, so {yyyy/MM/dd} alone yields just the
            // date.
            String dateStr = " " + localDateTime.format(formatter) + " ";
            // 返回格式化后的日期字符串
            return format.replace("{" + formatNew + "}", dateStr).trim();
        } catch (Exception e) {
            // 记录异常信息并返回null
            log.debug("OdsUpdateGuideFormPlugin.converterFormatDate parse转换异常");
        }
        return null;
    }


    /**
     * 设置字段的默认值。
     *
     * @param fieldMetaOldMap  存储旧字段元数据的映射，以字段代码为键，包含字段类型、默认值等信息。
     * @param field            新字段的信息，包括字段代码和类型等。
     * @param dyField          新动态字段对象，将根据字段类型和索引类型设置默认值或格式化信息。
     * @param indextype        字段的索引类型，可以是"DIMENSION"或"METRIC"，用于确定字段的默认值或格式化。
     */
    private void setFieldDefaultValue(Map<String, Map<String, String>> fieldMetaOldMap, Map<String, Object> field,
                                      DynamicObject dyField, String indextype) {
        // The type counts as changed only when the stored field with the same code has a different
        // fieldtype. Example: stored fcolumn2 is NUM and the file now gives TEXT, so
        // datatypechange becomes 是 and the automatic jump is turned off.
        String fieldType = (String) dyField.get("fieldtype");
        Map<String, String> fieldOldMap = fieldMetaOldMap.get(field.get("code"));
        // A column new to the dataset has no stored entry, so it never counts as changed and
        // receives the fresh defaults below.
        boolean dataTypeChange = fieldOldMap != null && fieldOldMap.size() > 0 && fieldOldMap.containsKey("fieldtype") && !fieldType.equals(fieldOldMap.get("fieldtype"));
        // When both the type and the index type match the stored field, the stored settings are
        // copied. TEXT dimensions get default value and method, DATE dimensions also their display
        // formats, and NUM metrics only their display formats. Every other case receives the same
        // fresh defaults that propertyChanged would set.
        if (!dataTypeChange && fieldOldMap != null && dyField.get("indextype").equals(fieldOldMap.get("indextype"))) {
            // 沿用原字段的默认取值与显示格式
            if ("DIMENSION".equals(indextype)) {
                if ("TEXT".equals(fieldType)) {
                    dyField.set("defaultvalue", fieldOldMap.get("defaultvalue"));
                    dyField.set("defaultvaluemethod", fieldOldMap.get("defaultvaluemethod"));
                } else if ("DATE".equals(fieldType)) {
                    dyField.set("defaultvalue", fieldOldMap.get("defaultvalue"));
                    dyField.set("defaultvaluemethod", fieldOldMap.get("defaultvaluemethod"));
                    dyField.set("displayformat", fieldOldMap.get("displayformat"));
                    dyField.set("displayformatstr", fieldOldMap.get("displayformatstr"));
                }
            } else if ("METRIC".equals(indextype)) {
                if ("NUM".equals(fieldType)) {
                    dyField.set("displayformat", fieldOldMap.get("displayformat"));
                    dyField.set("displayformatstr", fieldOldMap.get("displayformatstr"));
                }
            }
        } else if ("DIMENSION".equals(indextype)) {
            if ("TEXT".equals(fieldType)) {
                dyField.set("defaultvalue", "无");
                dyField.set("defaultvaluemethod", "none");
            } else if ("DATE".equals(fieldType)) {
                dyField.set("defaultvalue", "今年");
                dyField.set("defaultvaluemethod", "thisYear");
                //获取当前日期
                String currenteDateDisplayFormat = getCurrenteDateDisplayFormat();
                dyField.set("displayformat", currenteDateDisplayFormat);
                dyField.set("displayformatstr", "{yyyy/MM/dd}");
            }
        } else if ("METRIC".equals(indextype)) {
            if ("NUM".equals(fieldType)) {
                dyField.set("displayformat", "123456789.00");
                dyField.set("displayformatstr", "{0}0.00");
            }
        }
        //标识字段类型是否发生变化
        dyField.set("datatypechange", dataTypeChange ? "是" : "否");
        // A type change disables the automatic jump to the preview for the rest of the wizard, so
        // the user passes through the field tab and sees the changed field first.
        if (dataTypeChange) {
            //缓存用户修改字段类型，后面不自动跳转到数据预览页面
            getView().getPageCache().put("ods_preViewUpdate_hasDataTypeChange", "true");
            getView().getPageCache().put("ods_preViewUpdate_jumpToPreView", "false");

        }
    }

    /**
     * 获取字段元数据的旧映射。
     * <p>
     * 该方法从数据集中加载字段元数据，并构建一个映射，将字段代码映射到其相关属性上。
     * 这对于在更新或覆盖数据集时引用旧的元数据信息非常有用。
     *
     * @return Map<String, Map<String, String>> 字段元数据的旧映射，键为字段代码，值为字段属性的映射。
     */
    private Map<String, Map<String, String>> getFieldMetaOldMap() {
        // The map is keyed by fieldcode, which is the column position. A later stored row with the
        // same code replaces an earlier one.
        final String dataSetId = getView().getPageCache().get("ods_datasetId_key_value");
        DynamicObject load = BusinessDataServiceHelper.loadSingle(dataSetId, "gai_cbi_dataset");
        DynamicObjectCollection fieldMetas = load.getDynamicObjectCollection("fieldmeta");
        Map<String, Map<String, String>> fieldMetaOldMap = new HashMap<>();
        for (DynamicObject dynamic : fieldMetas) {
            Map<String, String> field = new HashMap<>(3);
            field.put("fieldcode", dynamic.getString("fieldcode"));
            field.put("fieldtype", dynamic.getString("fieldtype"));
            field.put("defaultvalue", dynamic.getString("defaultvalue"));
            field.put("defaultvaluemethod", dynamic.getString("defaultvaluemethod"));
            field.put("displayformat", dynamic.getString("displayformat"));
            field.put("displayformatstr", dynamic.getString("displayformatstr"));
            field.put("indextype", dynamic.getString("indextype"));
            fieldMetaOldMap.put(dynamic.getString("fieldcode"), field);
        }
        return fieldMetaOldMap;
    }


    /**
     * 获取当前日期并格式化为指定的字符串格式。
     * 此方法旨在提供当前日期的字符串表示，格式为"yyyy/MM/dd"。
     *
     * @return 返回当前日期的字符串表示，格式为"yyyy/MM/dd"。
     */
    private String getCurrenteDateDisplayFormat() {
        // Today's date in yyyy/MM/dd. It serves as the sample shown in displayformat next to the
        // {yyyy/MM/dd} pattern.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        return simpleDateFormat.format(new Date());
    }

    /**
     * 获取每个列是否包含非空值。
     *
     * @param excelData 二维列表，表示Excel表格数据。
     * @return 一个布尔数组，如果表格至少有一行数据，则数组的长度等于第一行的列数，
     * 表示每一列是否包含非空值；如果表格无数据或第一行为空，返回空数组。
     */
    private static boolean[] getHasNonEmptyValue(List<List<String>> excelData) {
        // 检查输入参数是否为空
        if (excelData == null || excelData.isEmpty()) {
            // The header row fixes the width. Cells past it are ignored, and short rows only mark
            // the columns they contain. Example: header [a,b] with rows [1,""] and [" ",x] gives
            // [true,true].
            return new boolean[0];
        }

        // 获取第一行数据，用于确定列数
        List<String> firstRow = excelData.get(0);
        if (firstRow == null) {
            return new boolean[0];
        }
        // 初始化数组以跟踪每一列是否有非空值
        boolean[] hasNonEmptyValue = new boolean[firstRow.size()];
        // 从第二行开始遍历数据行
        for (int i = 1; i < excelData.size(); i++) {
            List<String> row = excelData.get(i);
            if (row == null) {
                continue;
            }
            for (int j = 0; j < hasNonEmptyValue.length; j++) {
                if (j < row.size()) {
                    String cellValue = row.get(j);
                    // 如果找到一个非空值，标记该列
                    if (StringUtils.isNotBlank(cellValue)) {
                        hasNonEmptyValue[j] = true;
                    }
                }
            }

        }
        return hasNonEmptyValue;
    }

    /**
     * 设置字段类型
     * <p>
     * 根据给定的列数据更新字段类型。如果当前字段类型未定义，直接使用新类型。
     * 如果新类型与当前类型不同，将字段类型设置为“TEXT”。
     * </p>
     *
     * @param column 要分析的列数据字符串。
     * @param field  需要更新类型的字段映射，键为字段名称，值为字段类型。
     */
    private void setFieldType(String column, Map<String, Object> field) {
        // 检查列数据是否为空白字符串，若是则直接返回
        if (StringUtils.isBlank(column)) {
            // Blank cells never change the type. The first non-blank cell sets it, and any later
            // cell of another kind makes it TEXT. From then on the type stays TEXT, because TEXT
            // differs from every later NUM or DATE.
            return;
        }
        // 确定新类型
        String newType = determineType(column);
        // 获取当前类型
        String currentType = (String) field.get("fieldtype");
        // 如果当前类型未定义，直接使用新类型
        if (StringUtils.isBlank(currentType)) {
            field.put("fieldtype", newType);
            return;
        }
        // 如果新类型与当前类型不同，将字段类型设置为 TEXT
        if (!newType.equals(currentType)) {
            field.put("fieldtype", "TEXT");
        }
    }

    /**
     * 确定给定字符串列的类型
     * <p>
     * 此方法首先判断输入是否为数字，如果不是，则尝试将其解析为日期。
     * 如果都不是，则将输入视为文本。
     * </p>
     *
     * @param column 要检查类型的字符串列。
     * @return 返回列的类型，可能是 "DATE"（日期）、"NUM"（数字）或 "TEXT"（文本）。
     */
    private String determineType(String column) {
        // Numbers are tested first, so a digits-only value is NUM even when DateUtil would also
        // read it as a date. isNumeric trims and removes commas, then accepts an optional sign,
        // digits, an optional fraction and an optional exponent: 1,234.56 and -1e5 pass, .5 and
        // 12. do not.
        if (isNumeric(column)) {
            return "NUM";
        }
        if (DateUtil.converterShortDateToLocalDateTime(column) != null) {
            return "DATE";
        }
        return "TEXT";
    }

    /**
     * 判断输入的字符串是否表示一个数字。
     * <p>
     * 去除输入字符串的前后空格，并移除任何逗号。
     * 然后使用正则表达式模式来检查字符串是否表示一个数字，
     * 包括可能的负号、正号、小数点及科学记数法。
     *
     * @param input 要检查的输入字符串，表示可能的数字。
     * @return 如果输入字符串表示数字则返回 {@code true}，否则返回 {@code false}。
     */
    private static boolean isNumeric(String input) {
        // 去除输入字符串的前后空格
        input = input.trim();
        // 移除输入字符串中的所有逗号，用于处理千位分隔符
        input = input.replace(",", "");
        // 定义用于识别数字的正则表达式模式
        String numericPattern = "^[-+]?[0-9]+(\\.[0-9]+)?([eE][-+]?[0-9]+)?$";
        // 使用正则表达式模式来检查字符串是否代表一个数字
        return Pattern.matches(numericPattern, input);
    }


    /**
     * 将字符串转换为BigDecimal类型。
     * 如果字符串为空或无法转换为BigDecimal，将尝试使用NumberFormat转换字符串。
     *
     * @param str 待转换的字符串
     * @return 转换后的BigDecimal对象，如果字符串为空或无法转换，则返回null
     */
    private BigDecimal converterNumeric(String str) {
        // 检查字符串是否为空或仅包含空白字符
        if (StringUtils.isBlank(str)) {
            // A blank cell becomes null, which is written to the table as NULL.
            return null;
        }
        try {
            // 去除字符串两端的空白字符和逗号，准备进行数字转换
            str = str.trim();
            str = str.replace(",", "");
            // 将处理后的字符串转换为BigDecimal对象
            BigDecimal bigDecimal = new BigDecimal(str);
            // Non-zero values are returned as parsed. A zero keeps the scale written after the
            // point, so 0.000 stays 0.000 with scale 3 and 0 keeps scale 0.
            if (bigDecimal.compareTo(BigDecimal.ZERO) != 0) {
                return bigDecimal;
            } else {
                String[] parts = str.split("\\.");
                int scale = parts.length > 1 ? parts[1].length() : 0;
                BigDecimal decimal = bigDecimal.setScale(scale, RoundingMode.UNNECESSARY);
                return decimal;
            }
        } catch (Exception e) {
            // 记录转换失败的异常信息，并尝试使用NumberFormat进行转换
            log.debug("converterNumeric bigDecimal转换数字异常：", e.getMessage());
            try {
                // If BigDecimal rejects the text, NumberFormat for the default locale parses its
                // leading number, so 12abc gives 12.0. If that fails too, the result is null.
                NumberFormat numberFormat = NumberFormat.getInstance();
                // 尝试将字符串解析为数字，并转换为BigDecimal对象
                Number number = numberFormat.parse(str);
                return BigDecimal.valueOf(number.doubleValue());
            } catch (Exception e1) {
                // 如果NumberFormat转换也失败，则记录错误信息
                log.debug("converterNumeric numberFormat转换数字异常：", e1.getMessage());
            }
        }

        return null;
    }

    /**
     * 设置视图值
     * <p>
     * 此方法接收一个包含字段和值的Map，将其解析并设置到相应的视图中
     *
     * @param map 包含字段和值的Map
     */
    private void setViewVal(Map<String, Object> map) {

        List<Map<String, Object>> fields = (List<Map<String, Object>>) map.get("fields");
        List<Map<String, Object>> values = (List<Map<String, Object>>) map.get("data");
        // Nothing is drawn when either list is empty. An empty preview therefore leaves the
        // previous grid on screen.
        if (CollectionUtils.isEmpty(fields) || CollectionUtils.isEmpty(values)) {
            return;
        }
        createGrid(fields);
        setGridData(fields, values);

    }

    /**
     * 创建Grid控件并添加列
     * <p>
     * 此方法通过调用proxy的addAction方法，来创建Grid的列
     * 它构建了一个包含列数据的参数，并调用控件的方法来设置列
     *
     * @param colNames 包含列名和列数据的列表
     */
    private void createGrid(List<Map<String, Object>> colNames) {
        // Columns are created on the client by invoking createGridColumns on the viewentry control
        // through the view proxy. setGridData then fills rows in the same column order.
        Map<String, Object> meta = new HashMap<>(8);
        meta.put("key", VIEW_ENTRY);
        meta.put("methodname", "createGridColumns");

        Map<String, Object> args = new HashMap<>();
        args.put("columns", createColumns(colNames));

        meta.put("args", new Map[]{args});
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("InvokeControlMethod", meta);
    }

    /**
     * 创建列表的列。
     *
     * @param colNames 包含列名的映射列表，每个映射表示一个列的名和标题。
     * @return 返回一个包含列信息的映射列表，每个映射表示一个列的配置。
     */
    public List<Map<String, Object>> createColumns(List<Map<String, Object>> colNames) {
        Map<String, Integer> dataIndex = new LinkedHashMap<>(8);
        // 初始化列表，用于存储创建的列信息
        List<Map<String, Object>> cols = new ArrayList<>(8);
        final int size = colNames.size();

        // 第一列是序号
        for (int i = 0; i < size; i++) {
            Map<String, Object> fieldMap = colNames.get(i);
            String dataIndexKey = (String) fieldMap.get("title");
            String viewKey = (String) fieldMap.get("title");
            // 确保数据索引的唯一性
            if (dataIndex.containsKey(dataIndexKey)) {
                // A repeated title gets its position appended. Example: titles #, a, a give the
                // data indexes #, a, a_2. getDataIndex applies the same rule, so headers and cell
                // values line up.
                dataIndexKey = dataIndexKey + "_" + i;
            }

            dataIndex.put(dataIndexKey, i + 2);
            cols.add(createColumn(dataIndexKey, viewKey));
        }

        return cols;
    }

    /**
     * 创建列
     *
     * @param dataIndexKey 数据索引键
     * @param viewKey      视图键，用于标题显示
     * @return 返回一个包含列配置的Map对象
     */
    public Map<String, Object> createColumn(String dataIndexKey, String viewKey) {
        // The header is wrapped in a LocaleString, and the column's dataIndex ties it to the keys
        // that getDataIndex sends with the row data.
        Map<String, Object> map = new HashMap<>();
        map.put("visible", true);
        map.put("dataIndex", dataIndexKey);
        map.put("header", new LocaleString(viewKey));
        return map;
    }

    /**
     * 设置网格数据。
     *
     * @param colNames 包含列名的列表，每个列名与一个映射关联，映射中包含列的元数据信息。
     * @param rs       包含实际数据的结果集，每个元素是一个映射，键是列名，值是对应的数据。
     */
    private void setGridData(List<Map<String, Object>> colNames, List<Map<String, Object>> rs) {
        Map<String, Object> data = new HashMap<>(10);
        List<String> colOrder = new ArrayList<>(16);
        // getDataIndex fills colOrder with field codes in column order. Each row is then built by
        // reading those codes, so a cell's position matches its header.
        data.put("dataindex", getDataIndex(colNames, colOrder));

        // At most 50 rows are sent, while datacount reports the full size. Paging is off, so
        // everything is shown as one page.
        List<Map<String, Object>> mapList = rs.subList(0, Math.min(rs.size(), 50));
        List<List<Object>> respMap = new ArrayList<>(16);
        for (Map<String, Object> row : mapList) {
            List<Object> rowData = new ArrayList<>(colOrder.size());
            for (String code : colOrder) {
                Object value = row.get(code);
                rowData.add(value);
            }
            respMap.add(rowData);
        }
        data.put("rows", respMap);
        data.put("datacount", rs.size());
        data.put("isSelectedAll", Boolean.FALSE);
        data.put("isSplitPage", Boolean.FALSE);
        data.put("pagerows", "1");
        data.put("pageindex", 1);
        data.put("pagecount", 1);
        data.put("realPageCount", 1);
        data.put("rowcount", 50);
        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.setEntryProperty(VIEW_ENTRY, "data", data);
    }

    /**
     * 根据列名称映射和列顺序列表，生成数据索引映射。
     *
     * @param colNames 列名称映射列表，每个映射包含列标题和对应的代码。
     * @param colOrder 列顺序列表，用于存储列代码。
     * @return 返回一个Map，其中包含列标题作为键，对应的唯一整数索引值作为值。
     */
    private Map<String, Integer> getDataIndex(List<Map<String, Object>> colNames, List<String> colOrder) {
        Map<String, Integer> dataIndex = new LinkedHashMap<>(8);
        int currColIndex = 0;
        for (int i = 0; i < colNames.size(); i++) {
            Map<String, Object> nameMap = colNames.get(i);
            String key = (String) nameMap.get("title");
            // Index values are plain positions starting at 0, with # at position 0. Duplicates are
            // renamed exactly as in createColumns.
            if (dataIndex.containsKey(key)) {
                key = key + "_" + i;
            }
            dataIndex.put(key, currColIndex);
            colOrder.add((String) nameMap.get("code"));
            currColIndex++;
        }
        return dataIndex;
    }

    /**
     * 在创建新数据后执行的方法。
     *
     * @param e 事件对象，代表创建新数据的事件。
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        ProgressBar bar = getView().getControl("progressbarap");
        try {
            // The client percent is reset to 0 and the bar started, which begins the tick loop
            // handled in onProgress. If the bar cannot start, the wizard closes without prompting.
            IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
            proxy.setFieldProperty(bar.getKey(), "percent", 0);
            bar.start();
        } catch (Exception e1) {
            bar.stop();
            this.getModel().setDataChanged(false);
            this.getView().close();
            log.error("OdsProgressPlugin afterCreateNewData 失败:{}", e1.getMessage());
        }
    }

    /**
     * 处理进度事件。该方法在进度连续接收新数据时调用，负责更新进度条和文本显示，根据进度阶段更新界面的可见性和行为。
     *
     * @param progressEvent 进度事件对象，包含当前的进度值。
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ProgressBar bar = getView().getControl("progressbarap");
        try {
            // Each tick first runs insertData. The first call creates the target table, and later
            // calls import one batch each and store the new progress in the cache.
            insertData();
            String progress = getView().getPageCache().get("progress");
            // Until insertData has written a value, the bar shows 10 percent.
            if (StringUtils.isBlank(progress)) {
                progress = "10";
            }
            progressEvent.setProgress(Integer.parseInt(progress));
            // 更新进度文本
            Label label = this.getView().getControl("progresstag");
            label.setText(progress + "%");
            // 根据进度处理不同阶段的UI更新
            if (Integer.parseInt(progress) < 100) {
                return;
            }
            // At 100 percent the bar stops and the finish panel appears. The dataset is switched
            // to the new table only when progressRight, set once the table was created, is still
            // "true".
            bar.stop();
            this.getView().setVisible(Boolean.FALSE, "flexpanelap11");
            this.getView().setVisible(Boolean.TRUE, "flexpanelap8");
            this.getView().setVisible(Boolean.FALSE, "btnstop");
            this.getView().setVisible(Boolean.TRUE, "btnfinish");
            String progressRight = getView().getPageCache().get("progressRight");
            if (!StringUtils.isBlank(progressRight) && "true".equals(progressRight)) {
                datasetUpdate();

                bindAttachment();
                // Vector update failures are logged and not rethrown. They therefore never reach
                // the outer handler, which would drop the new table.
                try {
                    datasetVectorUpdate();
                } catch (Exception e) {
                    log.error("OdsUpdateGuideFormPlugin searchService insertKnowledge向量化失败:{}", e.getMessage());
                }
            }
        } catch (Exception e) {
            // Any other failure drops the new table, shows the error with Retry and Cancel, and
            // resets init and progress. A retry then starts over with a new CREATE TABLE.
            bar.stop();
            datasetUpdateTableDel();
            this.getView().showTipNotification("数据导入失败");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap11");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap8");
            this.getView().setVisible(Boolean.FALSE, "btnstop");
            this.getView().setVisible(Boolean.FALSE, "btnfinish");
            this.getView().setVisible(Boolean.TRUE, BTNRETRY);
            this.getView().setVisible(Boolean.TRUE, BTNCANCEL);
            this.getView().setVisible(Boolean.TRUE, FLEXPANELAP_14);
            Label label = this.getView().getControl(LABELAP_7);
            label.setText("失败原因：" + e.getMessage());
            this.getView().getPageCache().put("init", null);
            this.getView().getPageCache().put("progress", "0");
            log.error("OdsUpdateGuideFormPlugin onProgress数据导入失败:{}", e.getMessage());
        }
    }

    /**
     * 将数据集的向量化结果更新到数据系统中
     * <p>
     * 本方法首先检查页面缓存中是否已标记为"end"，以避免重复处理同一数据集
     * 如果未标记为"end"，则设置临时标识以防止重复处理
     * 本方法还会根据当前模式类型决定是否继续处理数据集
     * 处理步骤包括：删除初始字段的向量知识、取消原有向量化记录，并根据最新选择的字段写入向量知识和新的向量化记录
     */
    private void datasetVectorUpdate() {
        // The end flag makes this run only once per wizard, even if several ticks arrive at 100
        // percent. It is set before the mode check, so mode 2 also counts as done.
        String isEnd = getView().getPageCache().get("dataSet_sysField_vector_selectData_end");
        if ("true".equals(isEnd)) {
            return;
        }
        //设置临时标识
        getView().getPageCache().put("dataSet_sysField_vector_selectData_end", "true");
        // Mode 2 keeps the existing vector setup untouched. Only mode 1 rewrites the knowledge
        // entries and the vector record.
        String modeType = (String) this.getModel().getValue("radiogroupfield");
        //不变
        if ("2".equals(modeType)) {
            return;
        }
        String datasetId = getView().getPageCache().get("ods_datasetId_key_value");
        String labelKeyStr1 = getView().getPageCache().get("dataSet_sysFile_label_key_init");
        SearchService searchService = (SearchService) ServiceFactory.getService("SearchService");
        // Knowledge is removed for every field in the stored vector record, whether or not it is
        // still selected, and then inserted again for the current selection.
        List<String> initField = StringUtils.isNotEmpty(labelKeyStr1) ? JSONObject.parseArray(labelKeyStr1, String.class)
                : Collections.emptyList();
        // 初始字段可能是老字段，新数据集可能没有该字段了，所以向量库中仍存在时也需要删除
        if (CollectionUtils.isNotEmpty(initField)) {
            initField.forEach(fieldCode -> searchService.deleteKnowledge(VectorTypeEnum.dimension.name(), SourceTypeEnum.ODS_SOURCE.getValue(), datasetId, fieldCode, false));
        }
        String fieldSelect = getView().getPageCache().get("dataSet_sysField_vector_selectData");
        Map<String, String> selectDataMap = JSONObject.parseObject(fieldSelect, new TypeReference<Map<String, String>>() {
        });
        // 取消原有的向量化记录
        DataSetUtil.updateDatasetVectorCancel(Long.parseLong(datasetId));
        // A non-empty selection is recorded as IN_PROGRESS with the code-to-name map. An empty or
        // unparsable one is recorded as ON_CANCELLED with {}. Both records carry the mode.
        if (null != selectDataMap && !selectDataMap.isEmpty()) {
            // 以最新的字段为准
            List<String> updateField = new ArrayList<>(16);
            updateField.addAll(selectDataMap.keySet());
            if (CollectionUtils.isNotEmpty(updateField)) {
                updateField.forEach(fieldCode -> searchService.insertKnowledge(VectorTypeEnum.dimension.name(), SourceTypeEnum.ODS_SOURCE.getValue(), datasetId, fieldCode));
            }
            // 新增关联表记录
            DataSetUtil.insertDatasetVectorRecord(Long.parseLong(datasetId),
                    VectorStatusEnum.IN_PROGRESS.getValue(),
                    JSONObject.toJSONString(selectDataMap),
                    "用户在覆盖更新时，调整维度向量化字段",
                    modeType,
                    "", "");
        } else {
            // 如果没有选字段，则新增关联表清空的记录
            DataSetUtil.insertDatasetVectorRecord(Long.parseLong(datasetId),
                    VectorStatusEnum.ON_CANCELLED.getValue(),
                    JSONObject.toJSONString(new HashMap<>()),
                    "用户在覆盖更新时，选择清空向量化维度字段",
                    modeType,
                    "", "");
        }
    }

    /**
     * 将数据集的临时附件转换为永久附件。
     */
    private void bindAttachment() {
        // 应用程序ID
        String appId = "ai";
        // 表单ID
        String formId = "gai_cbi_dataset";
        // 数据集ID
        long datasetId = Long.parseLong(getView().getPageCache().get("ods_datasetId_key_value"));

        // saveTempAttachments stores the panel's attachment data against the gai_cbi_dataset
        // record with this dataset id, under app id ai and the odsfile key.
        Map<String, Object> attachmentMap = new HashMap<>(1);
        AttachmentPanel attachmentPanel = this.getControl("odsfile");
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        attachmentMap.put("odsfile", attachmentData);
        AttachmentServiceHelper.saveTempAttachments(formId, datasetId, appId, attachmentMap);
    }

    /**
     * 将数据插入数据库的方法。
     */
    private void insertData() {
        try {
            AttachmentPanel sourceAttachmentPanel = this.getControl("odsfile");
            List<Map<String, Object>> sourceAttachmentData = sourceAttachmentPanel.getAttachmentData();
            //判断是否初始化，未初始化则建表
            //否则将数据插入数据库指定的表
            String init = getView().getPageCache().get("init");
            //获取标识id
            long datasetId = Long.parseLong(getView().getPageCache().get("ods_datasetId_key_value"));
            // Field metadata is rebuilt from the fieldmeta rows on every tick and cached as JSON.
            // datasetUpdate reads the last cached copy, so the entry ids it writes are the ones
            // generated on the final tick.
            List<Map<String, Object>> fieldMeta = new ArrayList<>(16);
            List<Object[]> dsMetaData = getDsMetaData(fieldMeta, datasetId);
            getView().getPageCache().put("ods_fieldMeta_value", JSONObject.toJSONString(dsMetaData));
            //创建表名称
            String tableName = getView().getPageCache().get("ods_tableNameNew_key_value");
            // A blank init means no table exists yet, either on the first tick or after a failure
            // reset. The table is created and progressRight marked "true". createImportTable sets
            // init, so later ticks import rows.
            if (StringUtils.isBlank(init)) {
                //增加缓存
                String progress = getView().getPageCache().get("progress");
                // Progress is set to 10 only when absent. After a failure it is "0" and stays so
                // until importData writes the first batch's value.
                if (StringUtils.isBlank(progress)) {
                    getView().getPageCache().put("progress", "10");
                }
                createImportTable(fieldMeta, tableName);
                getView().getPageCache().put("progressRight", "true");
            } else {
                //插入数据
                importData(sourceAttachmentData, fieldMeta, tableName);
            }
        } catch (Exception e) {
            // A failure marks the run as unsuccessful and complete before rethrowing. The handler
            // in onProgress then overwrites progress with 0.
            getView().getPageCache().put("progressRight", "false");
            getView().getPageCache().put("progress", "100");
            log.error("OdsUpdateGuideProgressPlugin insertData 数据库插入数据失败:{}", e.getMessage());
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * 获取数据集的元数据，并将其填充到给定的列表中。
     *
     * @param fieldMeta 一个包含字段信息的列表，用于存储每个字段的相关数据。
     * @param datasetId 数据集的ID。
     * @return 返回一个包含数据集元数据的列表。
     */
    private List<Object[]> getDsMetaData(List<Map<String, Object>> fieldMeta, long datasetId) {
        DynamicObjectCollection fieldDy = this.getModel().getEntryEntity("fieldmeta");
        List<Object[]> dsMetaData = new ArrayList<>(16);
        // Each row follows DS_META_FIELD_ARRAY: the dataset id as fid, a new entry id, a 1-based
        // sequence, then code, names, types, defaults and formats, giving 13 values for the 13
        // placeholders. A missing index type becomes DIMENSION and a missing defaultmethod an
        // empty string.
        int seq = 1;
        for (DynamicObject field : fieldDy) {
            Map<String, Object> fieldMap = new HashMap<>(16);
            fieldMap.put("fieldcode", field.get("fieldcode"));
            fieldMap.put("fieldname", field.get("fieldname"));
            fieldMap.put("displayname", field.get("displayname"));
            fieldMap.put("fieldtype", field.get("fieldtype"));
            fieldMap.put("indextype", field.get("indextype"));
            fieldMap.put("defaultmethod", field.get("defaultmethod"));
            fieldMap.put("defaultvalue", field.get("defaultvalue"));
            fieldMap.put("displayformat", field.get("displayformat"));
            // fieldMeta holds what createImportTable and importData need: fieldcode names the
            // column, and fieldtype chooses its SQL type and value conversion.
            fieldMeta.add(fieldMap);

            List<Object> rows = new ArrayList<>(16);
            rows.add(datasetId);
            rows.add(ORM.create().genLongId("gai_cbi_dataset"));
            rows.add(seq);
            rows.add(field.get("fieldcode"));
            rows.add(field.get("fieldname"));
            rows.add(field.get("displayname"));
            rows.add(field.get("fieldtype"));
            rows.add(field.get("indextype") == null ? "DIMENSION" : field.get("indextype"));
            rows.add(field.get("defaultmethod") == null ? "" : field.get("defaultmethod"));
            rows.add(field.get("defaultvalue"));
            rows.add(field.get("displayformat"));
            rows.add(field.get("defaultvaluemethod"));
            rows.add(field.get("displayformatstr"));
            dsMetaData.add(rows.toArray());
            seq++;
        }
        return dsMetaData;
    }

    /**
     * 导入数据到数据库的方法。
     *
     * @param sourceAttachmentData 源附件数据列表，每个元素包含附件的相关信息。
     * @param fieldMeta            字段元数据列表，描述每个字段的属性。
     * @param tableName            目标表名，数据将被插入到这个表中。
     */
    private void importData(List<Map<String, Object>> sourceAttachmentData, List<Map<String, Object>> fieldMeta, String tableName) {
        // The file is downloaded and parsed again on every batch tick, and the batch is then cut
        // from the full row list.
        InputStream inputStream = null;
        if (CollectionUtils.isNotEmpty(sourceAttachmentData)) {
            InputStream inputStream2;
            Map<String, Object> map = sourceAttachmentData.get(0);
            if (map.get("attPkId") != null) {
                // 从附件服务中加载文件的逻辑
                AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(map.get("attPkId"));
                String url = attachmentDto.getResourcePath();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                FileServiceFactory.getAttachmentFileService().download(url, out, null);
                inputStream2 = new ByteArrayInputStream(out.toByteArray());
            } else {
                // 处理从URL加载文件的逻辑
                String fileUrl = (String) map.get("url");
                String[] queryParams;
                try {
                    URL url = new URL(fileUrl);
                    queryParams = url.getQuery().split("&");
                } catch (MalformedURLException e) {
                    log.error("OdsProgressPlugin insertData 获取文件失败:{}", e.getMessage());
                    throw new KDException(new ErrorCode("", e.getMessage()));
                }
                Map<String, String> downloadFileParams = new LinkedHashMap<>(2);
                for (String queryParam : queryParams) {
                    String[] p = queryParam.split("=");
                    downloadFileParams.put(p[0], p[1]);
                }
                TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
                TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
                inputStream2 = content.getInputStream();
            }
            inputStream = inputStream2;
        }
        if (inputStream == null) {
            return;
        }
        List<Map<String, Object>> fields = new ArrayList<>(100);
        List<Map<String, Object>> dataList = new ArrayList<>(100);
        // 用于读取文件的字符集
        Charset charset = Charset.forName("UTF-8");

        int selectRows = 0;
        //工作表选择
        String selectRowsKeyValue = getView().getPageCache().get("ods_sheet_selectRows_key_value");
        if (selectRowsKeyValue != null) {
            selectRows = Integer.parseInt(selectRowsKeyValue);
        }
        // 从输入流中读取所有的Excel数据
        List<List<String>> excelData = ExcelParserUtil.readAll(inputStream, charset, 0, selectRows);
        // Header parsing produces the same positional fcolumn codes as loadFile, so the codes line
        // up with fieldmeta. Unlike loadFile, this loop applies no row limit and keeps every data
        // row.
        for (int lineIndex = 0; lineIndex < excelData.size(); lineIndex++) {
            List<String> columns = excelData.get(lineIndex);
            // 处理表格的标题行
            if (lineIndex == 0) {
                for (int i = 0; i < columns.size(); i++) {
                    Map<String, Object> field = new LinkedHashMap<>(16);
                    String code = "fcolumn" + i;
                    field.put("code", code);
                    String title = StringUtils.isEmpty(columns.get(i)) ? code : columns.get(i).replaceAll("\\s+", "");
                    field.put("title", title);
                    fields.add(field);
                }
            } else {
                // 处理表格的数据行
                int count = 0;
                Map<String, Object> preData = new HashMap<>(fields.size());
                for (String column : columns) {
                    if (count < fields.size()) {
                        Map<String, Object> field = fields.get(count);
                        preData.put((String) field.get("code"), column);
                    }
                    count++;
                }
                dataList.add(preData);
            }
        }

        if (CollectionUtils.isNotEmpty(fieldMeta) && CollectionUtils.isNotEmpty(dataList)) {
            // The batch start and size come from the cache, where createImportTable set them to 0
            // and 10000.
            List<Object[]> tableData = new ArrayList<>(fieldMeta.size());
            // 分批处理数据，批次下标与批次长度缓存在页面缓存中
            Integer batchCheckIndex = Integer.parseInt(getView().getPageCache().get("batchCheckIndex"));
            Integer batchCheckLength = Integer.parseInt(getView().getPageCache().get("batchCheckLength"));
            if (batchCheckIndex == null) {
                batchCheckIndex = 0;
            }
            if (batchCheckLength == null) {
                batchCheckLength = 10000;
            }
            // Example: start 20,000, size 10,000 and 25,000 rows give an end clamped to 25,000, so
            // the last batch holds 5,000 rows.
            Integer endCheckIndex = batchCheckIndex + batchCheckLength;
            if ((batchCheckIndex + batchCheckLength) >= dataList.size()) {
                endCheckIndex = dataList.size();
            }
            List<Map<String, Object>> subList = dataList.subList(batchCheckIndex, endCheckIndex);
            List<Map<String, Object>> allDataList = new ArrayList<>(100);
            for (int i = 0; i < subList.size(); i++) {
                Map<String, Object> newData = new HashMap<>(30);
                for (Map.Entry<String, Object> entry : subList.get(i).entrySet()) {
                    List<Map<String, Object>> fieldList = fieldMeta.stream().filter(item -> StringUtils.isNotBlank((String) item.get("fieldcode")) && item.get("fieldcode").equals(entry.getKey())).collect(Collectors.toList());
                    if (fieldList.size() > 0) {
                        Map<String, Object> fieldObject = fieldList.get(0);
                        String fieldType = (String) fieldObject.get("fieldtype");
                        String value = null;
                        if (entry.getValue() != null) {
                            value = String.valueOf(entry.getValue());
                        }
                        // DATE cells are stored as the LocalDateTime returned by DateUtil and NUM
                        // cells as the result of converterNumeric, so unreadable values become
                        // null. Text longer than 256 characters is cut to its first 255.
                        if ("DATE".equals(fieldType)) {
                            newData.put(entry.getKey(), DateUtil.converterShortDateToLocalDateTime(value));
                        } else if ("NUM".equals(fieldType)) {
                            newData.put(entry.getKey(), converterNumeric(value));
                        } else {
                            if (value != null && value.length() > 256) {
                                newData.put(entry.getKey(), value.substring(0, 255));
                            } else {
                                newData.put(entry.getKey(), value);
                            }
                        }
                    }
                }
                allDataList.add(newData);
            }

            for (Map<String, Object> data : allDataList) {
                // Each row starts with a new FID followed by values in fieldMeta order, matching
                // the column list built below.
                List<Object> rowObjectList = new ArrayList<>(fieldMeta.size() + 1);
                rowObjectList.add(ORM.create().genLongId("gai_cbi_dataset"));
                for (Map<String, Object> field : fieldMeta) {
                    if (field.get("fieldcode") != null) {
                        rowObjectList.add(data.get(field.get("fieldcode")));
                    }
                }
                if (rowObjectList.size() > 0) {
                    tableData.add(rowObjectList.toArray());
                }
            }

            List<String> fieldStrList = new ArrayList<>(fieldMeta.size() + 1);
            List<String> symbolList = new ArrayList<>(fieldMeta.size() + 1);
            fieldStrList.add("FID");
            symbolList.add("?");
            for (Map<String, Object> field : fieldMeta) {
                fieldStrList.add((String) field.get("fieldcode"));
                symbolList.add("?");
            }
            // Column names come from the fieldmeta codes and the table name from the cache, and
            // both are written into the SQL text. Cell values are bound through the ?
            // placeholders.
            String insertSql = String.format("insert into %s (%s) values (%s)", tableName, String.join(",", fieldStrList), String.join(",", symbolList));
            if (tableData.size() > 0) {
                DB.executeBatch(DBRoute.of("aidb"), insertSql, tableData);
            }
            //记录下一批次的起始下标与批次长度
            getView().getPageCache().put("batchCheckIndex", String.valueOf(endCheckIndex));
            // The cached end index becomes the next batch's start. Progress at 100 ends the loop
            // in onProgress.
            getView().getPageCache().put("batchCheckLength", String.valueOf(batchCheckLength));
            // Progress is the share of rows written so far, rounded down to two decimals and then
            // scaled to a percentage. With 25,000 data rows the first batch ends at 10,000, which
            // gives 0.40 and so 40. The second gives 0.80 and so 80. The last batch is clamped to
            // 25,000 and gives 100, which onProgress treats as finished.
            BigDecimal progress = (new BigDecimal(endCheckIndex)).divide(new BigDecimal(dataList.size()), 2, BigDecimal.ROUND_DOWN).multiply(new BigDecimal(100));
            // Progress never drops below 10, the value the first tick shows. Example: 500 of
            // 25,000 rows is 0.02, so 2, which is raised to 10.
            if (progress.compareTo(new BigDecimal(10)) < 0) {
                progress = new BigDecimal(10);
            }
            getView().getPageCache().put("progress", progress.intValue() + "");
        } else {
            // 没有可导入的数据行，直接完成
            getView().getPageCache().put("progress", "100");
        }

    }

    /**
     * 根据给定的字段元数据和表名创建导入表。
     * <p>
     * 本方法首先删除已存在的同名表（如果存在），然后创建一个新表，包含指定的字段和数据类型。
     * 如果字段类型为DATE或NUM，则使用特定的数据类型和默认值。
     * 如果字段类型未知或未提供，则使用VARCHAR作为默认数据类型。
     *
     * @param fieldMeta 包含字段定义的元数据列表。
     * @param tableName 要创建的表名。
     */
    private void createImportTable(List<Map<String, Object>> fieldMeta, String tableName) {
        // The target name is dropped first if it exists, so a retry or a repeated name starts from
        // an empty table. The IF EXISTS check against KSQL_USERTABLES keeps the drop from failing
        // when the table is absent.
        String dropTableSql = String.format("IF  EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s')  drop table %s;", tableName, tableName);
        DB.execute(DBRoute.of("aidb"), dropTableSql);

        StringBuilder tableSql = new StringBuilder(String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s')  CREATE TABLE %s (FID BIGINT primary key, ", tableName, tableName));
        List<String> columnStrList = new ArrayList<>(fieldMeta.size());

        // Column types follow the field type: DATE becomes DATETIME defaulting to the current
        // time, NUM becomes DECIMAL(30,10) defaulting to 0, and everything else VARCHAR(520)
        // defaulting to ''. FID is the primary key, and two timestamp columns are appended at the
        // end.
        for (Map<String, Object> field : fieldMeta) {
            if (field.get("fieldtype") != null && "DATE".equals(field.get("fieldtype"))) {
                columnStrList.add(String.format("%s DATETIME DEFAULT GETDATE() ", field.get("fieldcode")));
            } else if (field.get("fieldtype") != null && "NUM".equals(field.get("fieldtype"))) {
                columnStrList.add(String.format("%s DECIMAL(30,10) DEFAULT 0 ", field.get("fieldcode")));
            } else {
                columnStrList.add(String.format("%s VARCHAR(520) DEFAULT '' ", field.get("fieldcode")));
            }
        }
        columnStrList.add("FCREATETIME DATETIME DEFAULT GETDATE() ");
        columnStrList.add("FMODIFYTIME DATETIME DEFAULT GETDATE() ");

        tableSql.append(String.join(",", columnStrList)).append(" );");

        // Once the table exists, init and the batch cursor are set, so the next tick starts
        // importing at row 0 in batches of 10,000.
        DB.execute(DBRoute.of("aidb"), tableSql.toString());
        //设置表创建成功标识
        getView().getPageCache().put("init", "1");
        //批量处理下标从零开始
        getView().getPageCache().put("batchCheckIndex", "0");
        //每次处理一万条数据
        getView().getPageCache().put("batchCheckLength", "10000");
    }

    /**
     * 更新数据集的方法
     * <p>
     * 本方法从页面缓存中获取当前数据集的ID、元数据字符串等信息，
     * 然后根据模式类型和页面缓存中的信息，对数据集进行更新操作
     * 包括更新数据库表的信息、更新数据集元数据、删除旧表等操作
     */
    private void datasetUpdate() {
        // The metadata rows cached by insertData become the dataset's new field metadata.
        long datasetId = Long.parseLong(getView().getPageCache().get("ods_datasetId_key_value"));
        String fieldMetaStr = getView().getPageCache().get("ods_fieldMeta_value");
        List<Object[]> dsMetaData = JSONObject.parseObject(fieldMetaStr, new TypeReference<List<Object[]>>() {
        });
        int modeType = Integer.parseInt((String) this.getModel().getValue("radiogroupfield"));
        String selectRowsKeyValue = getView().getPageCache().get("ods_sheet_selectRows_key_value");
        selectRowsKeyValue = StringUtils.isBlank(selectRowsKeyValue) ? "0" : selectRowsKeyValue;
        String tableNameNew = getView().getPageCache().get("ods_tableNameNew_key_value");
        // The old table name is read before the update below overwrites ftablename.
        String tableNameOld = DB.query(DBRoute.of("aidb"), "select ftablename from t_gai_cbi_dataset where fid = ?", new Object[]{datasetId},
                rs -> rs.next() ? rs.getString(1) : null);
        // Mode 1 (re-vectorize) also resets fstatus to 0. Both modes store the modifier, the time,
        // the sheet index and the new table name.
        if (modeType == 1) {
            int status = 0;
            String updateSql1 = "update t_gai_cbi_dataset set fstatus = ?,fmodifierid = ?,fmodifytime = ?, fsheetno = ? , ftablename = ? where fid = ?";
            DB.update(DBRoute.of("aidb"), updateSql1, new Object[]{status, RequestContext.get().getCurrUserId(), new Date(), selectRowsKeyValue, tableNameNew, datasetId});
        } else {
            String updateSql1 = "update t_gai_cbi_dataset set fmodifierid = ?,fmodifytime = ?, fsheetno = ? , ftablename = ? where fid = ?";
            DB.update(DBRoute.of("aidb"), updateSql1, new Object[]{RequestContext.get().getCurrUserId(), new Date(), selectRowsKeyValue, tableNameNew, datasetId});
        }
        // Replaces all field metadata rows of the dataset with the rows built from the current
        // fieldmeta entry.
        datasetMetaUpdate(dsMetaData, datasetId);
        //删除数据库之前创建的表
        if (StringUtils.isNotBlank(tableNameOld) && !tableNameOld.equals(tableNameNew)) {
            // The previous table is dropped only when its name differs from the new one, so a
            // dataset already pointing at the new table keeps it.
            String dropTableSql = String.format("IF  EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s')  drop table %s;", tableNameOld, tableNameOld);
            DB.execute(DBRoute.of("aidb"), dropTableSql);
        }
    }

    /**
     * 删除数据集更新过程中创建的新表，常用于回滚操作。
     */
    private void datasetUpdateTableDel() {
        // Drops the table the current import writes to, named by the last createTableName call.
        // The dataset's previous table is not touched.
        String tableNameNew = getView().getPageCache().get("ods_tableNameNew_key_value");
        String dropTableSql = String.format("IF  EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s')  drop table %s;", tableNameNew, tableNameNew);
        DB.execute(DBRoute.of("aidb"), dropTableSql);
    }

    /**
     * 更新数据集元数据。
     *
     * @param dsMetaData 数据集元数据的列表，每个元数据由一个对象数组表示。
     * @param datasetId  数据集的唯一标识符。
     */
    private static void datasetMetaUpdate(List<Object[]> dsMetaData, Long datasetId) {
        // Every meta row whose fid is the dataset id is deleted, and the cached rows are then
        // inserted in one batch. DS_META_FIELD_ARRAY and DS_SYMBOL_ARRAY10 both have 13 entries,
        // matching the 13 values per row built by getDsMetaData.
        String deleteSql3 = String.format("DELETE FROM %s WHERE fid = %s", "t_gai_cbi_dataset_meta", datasetId);
        DB.execute(DBRoute.of("aidb"), deleteSql3);

        List<String> dsMetaFieldStrList = Arrays.asList(DS_META_FIELD_ARRAY);
        List<String> dsSymbolList = Arrays.asList(DS_SYMBOL_ARRAY10);

        String insertSql = String.format("insert into %s (%s) values (%s)", "t_gai_cbi_dataset_meta", String.join(",", dsMetaFieldStrList), String.join(",", dsSymbolList));
        DB.executeBatch(DBRoute.of("aidb"), insertSql, dsMetaData);
    }
}
