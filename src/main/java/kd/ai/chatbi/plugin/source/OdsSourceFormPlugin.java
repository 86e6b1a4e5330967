/*
 * Runs a multi-tab wizard that takes one uploaded spreadsheet or CSV file, previews it, lets the
 * user edit per-column field metadata, and then imports every row into a newly created table on
 * the "aidb" database route. Control passes from upload events (size check, sheet list) through
 * tab changes and button clicks, which validate each step and switch tabs, to the progress bar's
 * onProgress callbacks. On the first of those callbacks the dataset records and the table are
 * created; later callbacks insert the rows in slices. All steps share state only through string
 * keys in the page cache: the upload URL map, selected sheet index, preview JSON, table name,
 * dataset id, the "init" flag, batch offsets and the "progress" percentage. Stopping or closing
 * mid-import deletes the dataset rows and drops the table, while reaching 100 percent stores the
 * upload as a permanent attachment linked to the dataset.
 */
package kd.ai.chatbi.plugin.source;

import com.alibaba.excel.util.DateUtils;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.enums.DataSourceIconEnum;
import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.common.utils.DataModelUtil;
import kd.ai.chatbi.common.utils.DataSourceFieldValidatorUtil;
import kd.ai.chatbi.common.utils.DateUtil;
import kd.ai.chatbi.common.utils.ExcelCountUtil;
import kd.ai.chatbi.common.utils.ExcelParserUtil;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.utils.SystemPropertyUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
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
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.FileNameUtils;

import org.apache.commons.io.IOUtils;

/**
 * 上传ODS数据源
 */
public class OdsSourceFormPlugin extends AbstractFormPlugin implements
        UploadListener, TabSelectListener, ProgresssListener {

    private static final Log log = LogFactory.getLog(OdsSourceFormPlugin.class);


    //字段类型字段名称
    private static final String FIELD_TYPE = "fieldtype";

    //指标类型字段名称
    private static final String INDEX_TYPE = "indextype";

    private static final String FORM_DEFVAL_TAKE = "gai_cbi_defval_take";

    private static final String FORM_DATA_FORMAT = "gai_cbi_data_format";

    private static final String DEFVALUE_CALLBACK = "defValue_callBack";

    private static final String DISPFORMAT_CALLBACK = "dispFormat_callBack";

    private static final String GAI_CBI_SOLUTION_CALLBACK = "gai_cbi_solution_callback";

    private static final String GAI_CBI_THEME_SINGLEDATA = "gai_cbi_theme_singledata";

    private static final String GAI_CBI_TOPIC_CALLBACK = "gai_cbi_topic_callback";

    /**
     * Key of the label that loadFile fills with the total row count and the preview size when it
     * is called with isView true.
     */
    private static final String LABEL_COUNT = "label_count";

    //数据集表字段
    private static final String[] DATASET_FIELD_ARRAY = {"fid", "fmodifierid", "fcreatetime", "fmodifytime", "fnumber", "fstatus", "fcreatorid", "fenable", "fsourcetype", "ftablename", "fname", "fpicture"};
    //数据集表字段符号
    private static final String[] SYMBOL_ARRAY9 = {"?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?"};

    //数据集指标字段
    private static final String[] DS_META_FIELD_ARRAY = {"fid", "fentryid", "fseq", "ffieldcode", "ffieldname", "fdisplayname", "ffieldtype", "findextype", "fcode"};
    //数据集指标符号
    private static final String[] DS_SYMBOL_ARRAY10 = {"?", "?", "?", "?", "?", "?", "?", "?", "?"};

    //excel文件字段
    private static final String[] FILE_ARRAY = {"fpkid", "fid", "fbasedataid"};
    //excel文件字段符号
    private static final String[] FILE_SYMBOL_ARRAY3 = {"?", "?", "?"};

    //重试按钮
    private static final String BTNRETRY = "btnretry";

    //取消按钮
    private static final String BTNCANCEL = "btncancel";

    //错误信息面板
    private static final String FLEXPANELAP_14 = "flexpanelap14";

    //错误信息标签
    private static final String LABELAP_7 = "labelap7";


    /**
     * Subscribes this plugin to the attachment panel's upload events, the wizard tab's selection
     * events and the progress bar's ticks, so upload, afterUpload, afterRemove, tabSelected and
     * onProgress below are called. The listed buttons get click listeners so that beforeClick can
     * route them.
     */
    @Override
    public void registerListener(EventObject e) {

        AttachmentPanel excelAttachmentPanel = this.getControl("odsfile");
        excelAttachmentPanel.addUploadListener(this);

        Tab tab = this.getView().getControl("guidecontent");
        tab.addTabSelectListener(this);


        ProgressBar bar = this.getView().getControl("progressbarap");
        bar.addProgressListener(this);

        this.addClickListeners("btnprev", "btnnext", "btncancel", "btnstop",
                "btnfinish", "deleteentry", "buttonap1", "buttonap2", "btnprev1",
                "btnnext1", "btnretry");

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        final String opKey = FormUtils.getOpKey(args);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
    }

    /**
     * Keeps the cached preview and each row's dimension/metric setting in step with edits in the
     * field grid. Any change to the index type or field type column clears the cached preview, so
     * the next visit to the preview tab rebuilds it instead of showing stale columns.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        final String name = e.getProperty().getName();
        if(INDEX_TYPE.equals(name)) {
            this.getView().getPageCache().put("ods_preView_key_value", null);
        }
        if (FIELD_TYPE.equals(name)) {
            this.getView().getPageCache().put("ods_preView_key_value", null);
            //获取变更行
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("fieldmeta");
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first entry of the change set is read.
            final ChangeData changeData = changeSet[0];
            final String fiedldType = (String) changeData.getNewValue();
            final String indexType = (String) this.getModel().getValue(INDEX_TYPE, entryCurrentRowIndex);
            // TEXT and DATE rows are moved off METRIC, and a NUM row on DIMENSION is moved to
            // METRIC. Example: switching a METRIC row from NUM to TEXT sets it to DIMENSION.
            // Writing indextype here raises propertyChanged again for that column, which only
            // clears the preview cache once more.
            if ("TEXT".equals(fiedldType)) {
                if ("METRIC".equals(indexType)) {
                    this.getModel().setValue(INDEX_TYPE, "DIMENSION", entryCurrentRowIndex);
                }
            } else if ("DATE".equals(fiedldType)) {
                if ("METRIC".equals(indexType)) {
                    this.getModel().setValue(INDEX_TYPE, "DIMENSION", entryCurrentRowIndex);
                }
            } else if ("NUM".equals(fiedldType)) {
                if ("DIMENSION".equals(indexType)) {
                    this.getModel().setValue(INDEX_TYPE, "METRIC", entryCurrentRowIndex);
                }
            }
        }
        // A display name is checked at once with the shared validator but only warned about; the
        // edit stays, and checkFile refuses the step later if the name is still invalid.
        if ("displayname".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            final ChangeData changeData = changeSet[0];
            final String fileName = (String) changeData.getNewValue();
            // A cleared cell arrives as null and is not checked.
            if (fileName == null) {
                return;
            }
            if (DataSourceFieldValidatorUtil.checkInvalid(fileName)) {
                String notificationMessage = "字段名称不能携带干扰查数的字符，以下字段名称不符合要求，请重新修改：\r\n" + fileName;
                this.getView().showTipNotification(notificationMessage);
            }
        }
    }

    /**
     * Deleting a field row clears the cached preview, since its columns no longer match the grid.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        final String opKey = FormUtils.getOpKey(args);
        if ("deleteentry".equals(opKey)) {
            this.getView().getPageCache().put("ods_preView_key_value", null);
        }
    }

    /**
     * Removing the uploaded file blanks the cached preview and the data source name. checkData
     * treats a blank name as no file and refuses to leave the first tab; tabSelected treats the
     * empty string as blank and rebuilds the preview.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        this.getView().getPageCache().put("ods_preView_key_value", "");
        this.getModel().setValue("name", "");
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {

    }

    /**
     * Runs after beforeBindData: the back button and the sheet panel flexpanelap7 start hidden
     * until a file is uploaded.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().setVisible(false, new String[]{"btnprev"});
        this.getView().setVisible(false, new String[]{"flexpanelap7"});
    }

    /**
     * Prepares the first tab. The progress bar gets its "itime" metadata, and every step button
     * except Cancel is hidden, along with the retry button and the error panel. The tenant's
     * maximum file size (default "50", in megabytes) goes into the page cache for checkFileSize,
     * and the hint label text and the rejection message are built from that same value so all
     * three agree.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> m = new HashMap<>(2);
        m.put("itime", 50);
        this.getView().updateControlMetadata("progressbarap", m);
        this.getView().setVisible(false, new String[]{"btnstop"});
        this.getView().setVisible(false, new String[]{"btnfinish"});
        this.getView().setVisible(false, new String[]{"btnprev1"});
        this.getView().setVisible(false, new String[]{"btnnext1"});
        this.getView().setVisible(false, new String[]{"btnnext"});

        this.getView().setVisible(false, new String[]{"btnretry"});
        this.getView().setVisible(false, new String[]{"flexpanelap14"});

        // 获取最大文件限制大小配置
        String maxSize = SystemPropertyUtils.getPropertyByTenant("chatBi.odsFile.maxSize.default", "50");
        // Must be a whole number of megabytes, because checkFileSize reads it back with
        // Integer.parseInt.
        this.getView().getPageCache().put("ods_file_maxSize_value", maxSize);
        Label label = this.getView().getControl("labelap4");
        String maxSizeStr = String.format("5、文件大小不允许超过%sM", maxSize);
        this.getView().getPageCache().put("ods_file_maxSize_errorMsg", String.format("文件大小不能超过%sM,请重新上传", maxSize));
        label.setText(maxSizeStr);
    }


    /**
     * Called before an upload is accepted. Each URL entry that is a LinkedHashMap is size-checked,
     * and an oversized file cancels the upload with the message prepared in beforeBindData. The
     * cancel flag is written once per checked entry, so when several entries are present the last
     * one's result is what stands.
     */
    @Override
    public void upload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        if (Objects.nonNull(urls)) {
            for (Object url : urls) {
                // Entries that are not LinkedHashMap instances are not size-checked.
                if (url instanceof LinkedHashMap) {
                    Map<String, Object> attUrl = (Map<String, Object>) url;
                    final boolean no_status = !checkFileSize(attUrl);
                    evt.setCancel(no_status);
                    evt.setCancelMsg(this.getView().getPageCache().get("ods_file_maxSize_errorMsg"));
                }
            }
        }
    }

    /**
     * Compares the reported byte size with the configured megabyte limit. Example: a limit of "50"
     * gives 50 * 1024 * 1024 = 52428800 bytes, so a file of exactly 52428800 bytes passes and one
     * byte more is rejected. The size entry must be an Integer, as the cast requires. The product
     * is computed in int, so it is correct only for limits up to 2047.
     */
    private boolean checkFileSize(Map<String, Object> attUrl) {
        //判断文件大小
        Integer size = (Integer) attUrl.get("size");
        int fileMaxSizeValue = Integer.parseInt(this.getView().getPageCache().get("ods_file_maxSize_value"));
        int fileMaxSize = fileMaxSizeValue * 1024 * 1024;
        return size <= fileMaxSize;
    }

    /**
     * Handles a finished upload. The first URL map is stored as JSON so later steps can fetch the
     * same temp file again. The file name without its extension becomes the data source name, and
     * the sheet list is built. A CSV file shows flexpanelap3 and hides the sheet panel
     * flexpanelap7, and a spreadsheet does the reverse. beforeClick reads the same
     * "ods_csv_file_type" flag to decide where Back leads.
     */
    @Override
    public void afterUpload(UploadEvent evt) {

        Object[] urls = evt.getUrls();
        if (urls == null || urls.length == 0) {
            return;
        }
        // Only the first uploaded file is used.
        Map<String, Object> urlMap = (Map<String, Object>) urls[0];
        this.getView().getPageCache().put("ods_file_urlMap_value", JSONObject.toJSONString(urlMap));
        TempFileCacheDownloadable.Content content = getContent(urlMap);
        if (content == null) {
            return;
        }

        String filename = content.getFilename();
        // Each replace removes its text anywhere in the name. Stripping ".xlsx" first stops ".xls"
        // from leaving a stray "x": "a.xlsx" becomes "a", and "sales.csv.xlsx" becomes "sales".
        filename = filename.replace(".xlsx", "").replace(".xls", "").replace(".csv", "");

        this.getView().getPageCache().put("ods_preView_file_name", filename);
        this.getModel().setValue("name", filename);

        this.getView().setVisible(true, new String[]{"btnnext"});

        // This stream is used to read sheet names; setDataSetFileInfo later calls getContent again
        // to get a fresh stream for the preview.
        setViewMateData(content.getInputStream(), filename);

        // The test uses the original name and is case-sensitive, so "DATA.CSV" is treated as a
        // spreadsheet.
        boolean isCsvType = content.getFilename().endsWith(".csv");
        this.getView().getPageCache().put("ods_csv_file_type", String.valueOf(isCsvType));
        if (isCsvType) {
            this.getView().setVisible(true, new String[]{"flexpanelap3"});
            this.getView().setVisible(false, new String[]{"flexpanelap7"});
        }else{
            this.getView().setVisible(false, new String[]{"flexpanelap3"});
            this.getView().setVisible(true, new String[]{"flexpanelap7"});
        }
    }

    /**
     * Fills the "viewmetaentry" grid with one row per sheet name and selects the first row. With
     * exactly one sheet, or when the parser returns no sheet names, the preview is built at once
     * and the wizard moves on to the field tab. With several sheets the user stays on the first
     * tab to pick one before pressing Next.
     */
    private void setViewMateData(InputStream inputStream, String filename) {
        List<String> sheetNames = ExcelParserUtil.getSheetNames(inputStream);
        if (CollectionUtils.isNotEmpty(sheetNames)) {
            Label countLabel = this.getControl("filenamelabel");
            if (countLabel != null) {
                countLabel.setText(filename);
            }

            DynamicObjectCollection dycFieldMetas = this.getModel().getEntryEntity("viewmetaentry");
            // Cleared so a second upload replaces the previous file's sheets instead of adding to
            // them.
            dycFieldMetas.clear();

            for (int i = 0; i < sheetNames.size(); i++) {
                final String sheetName = sheetNames.get(i);
                DynamicObject dyField = dycFieldMetas.addNew();
                dyField.set("sheetname", sheetName);
            }
            Tab tab = this.getControl("guidecontent");
            // The first tab is activated before the grid refresh; setDataSetFileInfo may then
            // switch to tabpageap1.
            tab.activeTab("tabpageap");
            this.getModel().updateEntryCache(dycFieldMetas);
            this.getView().updateView("viewmetaentry");
            if (dycFieldMetas.size() > 0) {
                EntryGrid entry = this.getView().getControl("viewmetaentry");
                // Row 0 is selected so checkData has a selection to store as the sheet index when
                // Next is pressed.
                entry.selectRows(0);
                if (dycFieldMetas.size() == 1) {
                    this.setDataSetFileInfo();
                }
            }
        } else {
            this.setDataSetFileInfo();
        }
    }

    /**
     * Reloads the uploaded file from the temp cache through the URL map saved by afterUpload. It
     * builds a preview of up to 50 rows, which also rebuilds the "fieldmeta" grid, caches the
     * preview as JSON, and moves to the field tab with Back shown and Cancel hidden. When the URL
     * map or the cached file is gone it shows an error and changes nothing.
     */
    private void setDataSetFileInfo() {
        String urlMapJson = this.getView().getPageCache().get("ods_file_urlMap_value");
        if (urlMapJson == null) {
            this.getView().showErrorNotification("无法获取到上传文件，请重试");
            return;
        }
        Map<String, Object> urlMap = JSONObject.parseObject(urlMapJson, new TypeReference<Map<String, Object>>() {
        });
        TempFileCacheDownloadable.Content content = getContent(urlMap);
        if (content == null) {
            this.getView().showErrorNotification("无法获取到上传文件信息，请重新上传");
            return;
        }

        //预览数据
        Map<String, Object> preView = loadFile(content.getInputStream(), 50, true, true, true);
        this.getView().getPageCache().put("ods_preView_key_value", JSONObject.toJSONString(preView));

        this.getView().setVisible(false, new String[]{"btncancel"});
        this.getView().setVisible(true, new String[]{"btnprev"});
        Tab tab = this.getControl("guidecontent");
        tab.activeTab("tabpageap1");
    }


    /**
     * When the preview tab tabpageap2 opens, the cached preview JSON is parsed; if the cache is
     * blank, the preview is rebuilt from the attachment panel and cached. That rebuild passes
     * needFields false, so the user's field edits are not overwritten. Entering tabpageap1 or
     * tabpageap2 creates a fresh table name. insertData, createImportTable and datasetDel all read
     * that cached name, so the last such tab visit before the import decides the table.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String subTabKey = tabSelectEvent.getTabKey();
        if (subTabKey.equals("tabpageap2")) {
            String preViewCacheValue = this.getView().getPageCache().get("ods_preView_key_value");
            Map<String, Object> preView;
            if (StringUtils.isBlank(preViewCacheValue)) {
                preView = getAttachmentPanelData(50, true, true, false);
                this.getView().getPageCache().put("ods_preView_key_value", JSONObject.toJSONString(preView));
            } else {
                preView = JSONObject.parseObject(preViewCacheValue, new TypeReference<Map<String, Object>>() {
                });
            }
            String tableName = createTableName();
            this.getView().getPageCache().put("ods_tableName_key_value", tableName);
        } else {
            log.debug("tabSelected do nothing");
        }

        if (subTabKey.equals("tabpageap1")) {
            String tableName = createTableName();
            this.getView().getPageCache().put("ods_tableName_key_value", tableName);
        }
    }

    /**
     * Cancels the close and asks for confirmation while the model has unsaved changes. The one
     * exception is the last tab tabpageap3 with no import under way, which closes directly. An
     * import counts as under way when the cached progress is below 100; with no progress cached it
     * does not. Example: progress "40" on tabpageap3 still prompts, while "100" there closes
     * directly.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        boolean dataChanged = this.getModel().getDataChanged();
        Tab tab = this.getControl("guidecontent");
        String currentTab = tab.getCurrentTab();
        boolean isProgress = false;
        String progress = this.getView().getPageCache().get("progress");
        if (progress != null) {
            if (Integer.parseInt(progress) < 100) {
                isProgress = true;
            }
        }
        if (dataChanged) {
            // 页签是最后一个页签，并且不在导入数据中，则不进入确认框
            if (!("tabpageap3".equals(currentTab) && !isProgress)) {
                e.setCancel(true);
                final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                        "dataset_guide_callBack_close", this);
                this.getView()
                        .showConfirm(
                                "关闭之后，将会删除已导入的数据，以及前置的所有配置，请谨慎确定是否需要关闭",
                                MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            }
        }
    }

    /**
     * Handles the two confirmations raised by beforeClosed and by the Stop button; only a Yes
     * result acts. For Stop, the progress bar is stopped, the partly created dataset is removed
     * through datasetDel, and the step buttons are hidden. For closing, the same cleanup happens
     * only when a positive progress is cached. Both paths then clear the dirty flag and close the
     * form.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        final String callBackId = evt.getCallBackId();
        final MessageBoxResult result = evt.getResult();

        if (callBackId.equals("dataset_guide_callBack_close")) {
            if(result == MessageBoxResult.Yes) {
                String progress = this.getView().getPageCache().get("progress");
                if(progress != null) {
                    // No cached progress, or "0" (left by onProgress after a failed import, which
                    // already called datasetDel), means there is nothing left to remove.
                    if( 0 < Integer.parseInt(progress)) {
                        ProgressBar bar = this.getView().getControl("progressbarap");
                        bar.stop();
                        datasetDel();
                    }
                }
                // Cleared before close() so beforeClosed finds no changes and does not prompt a
                // second time.
                this.getModel().setDataChanged(false);
                this.getView().updateView();
                this.getView().close();
            }
        } else if (callBackId.equals("dataset_guide_callBack_btnstop")) {
            if(result == MessageBoxResult.Yes) {
                ProgressBar bar = this.getView().getControl("progressbarap");
                bar.stop();
                datasetDel();

                this.getView().setVisible(false, new String[]{"btnstop"});
                this.getView().setVisible(false, new String[]{"btnprev"});
                this.getView().setVisible(false, new String[]{"btnnext"});
                this.getView().setVisible(false, new String[]{"btnfinish"});
                this.getModel().setDataChanged(false);
                this.getView().updateView();
                this.getView().close();
            }
        }
    }

    /**
     * Routes every wizard button before its click is processed, and evt.setCancel(true) is how a
     * step refuses to move on. Cancel closes at once. btnprev, btnprev1 and btnnext1 only toggle
     * panels, buttons and tabs, and Back's target depends on whether the upload was a CSV. btnnext
     * validates the current step through checkData, which may cancel the click. btnstop and
     * btnfinish end the import.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        Control con = (Control) evt.getSource();
        String key = con.getKey();

        Tab tab = this.getControl("guidecontent");
        String currentTab = tab.getCurrentTab();

        // Clearing the dirty flag first keeps beforeClosed from asking for confirmation.
        if ("btncancel".equals(key)) {

            this.getModel().setDataChanged(false);
            this.getView().close();
            return;
        }

        String isCsvFileType = this.getView().getPageCache().get("ods_csv_file_type");
        // For a spreadsheet, Back from the field tab returns to the sheet panel flexpanelap7 and
        // shows that panel's own back button btnprev1.
        if ("btnprev".equals(key) && "tabpageap1".equals(currentTab)
                && !"true".equals(isCsvFileType)) {
            this.getView().setVisible(true, new String[]{"btnprev1"});
            this.getView().setVisible(true, new String[]{"flexpanelap7"});
            this.getView().setVisible(false, new String[]{"flexpanelap3"});
            this.getView().setVisible(false, new String[]{"btncancel"});
            this.getView().setVisible(false, new String[]{"btnprev"});
            tab.activeTab("tabpageap");
            return;
        }
        // A CSV has no sheet list, so Back goes straight to the first tab and restores Cancel.
        if ("btnprev".equals(key) && "tabpageap1".equals(currentTab)
                && "true".equals(isCsvFileType)) {
            this.getView().setVisible(true, new String[]{"btncancel"});
            this.getView().setVisible(false, new String[]{"btnprev"});
            tab.activeTab("tabpageap");
            return;
        }
        // btnprev1 leaves the sheet panel for flexpanelap3 and shows btnnext1. btnnext1 below
        // reverses that, and it does not change the active tab.
        if ("btnprev1".equals(key)) {
            this.getView().setVisible(true, new String[]{"flexpanelap3"});
            this.getView().setVisible(false, new String[]{"flexpanelap7"});
            this.getView().setVisible(false, new String[]{"btnnext"});
            this.getView().setVisible(true, new String[]{"btncancel"});
            this.getView().setVisible(true, new String[]{"btnnext1"});
            this.getView().setVisible(false, new String[]{"btnprev1"});
            tab.activeTab("tabpageap");

            return;
        }

        if ("btnnext1".equals(key)) {

            this.getView().setVisible(false, new String[]{"flexpanelap3"});
            this.getView().setVisible(true, new String[]{"flexpanelap7"});
            this.getView().setVisible(true, new String[]{"btnnext"});
            this.getView().setVisible(false, new String[]{"btncancel"});
            this.getView().setVisible(false, new String[]{"btnnext1"});
            this.getView().setVisible(true, new String[]{"btnprev1"});

            return;
        }

        if ("btnnext".equals(key)) {
            checkData(evt, currentTab);
        }
        // With unsaved changes, stopping first asks for confirmation and the cleanup happens in
        // confirmCallBack. Otherwise the progress panel flexpanelap11 is swapped for flexpanelap8.
        if ("btnstop".equals(key)) {

            boolean dataChanged = this.getModel().getDataChanged();
            if (dataChanged) {
                evt.setCancel(true);
                final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                        "dataset_guide_callBack_btnstop", this);
                this.getView()
                        .showConfirm(
                                "取消进程之后，将会删除已导入的数据，以及前置的所有配置，请谨慎确定是否需要取消",
                                MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                return;
            }

            this.getView().setVisible(false, new String[]{"flexpanelap11"});
            this.getView().setVisible(true, new String[]{"flexpanelap8"});
            this.getView().setVisible(false, new String[]{"btnstop"});
            this.getView().setVisible(false, new String[]{"btnfinish"});
            return;
        }

        // Returns the outcome to the calling form, then closes without a prompt.
        // dataSetCreateSuccess is true, and dataSourceId is filled in, only when the cached
        // progress reached 100; the dataset id must then already be cached by insertData. Example:
        // progress "100" returns dataSourceId, true and the type; progress "60", or none, returns
        // only false and the type.
        if ("btnfinish".equals(key)) {
            String progress = this.getView().getPageCache().get("progress");
            Map<String, Object> map = new HashMap<>(16);
            boolean dataSetCreateSuccess = false;
            if(progress != null && Integer.parseInt(progress) >= 100) {
                Long datasetId = Long.parseLong(this.getView().getPageCache().get("ods_datasetId_key_value"));
                map.put("dataSourceId", datasetId);
                dataSetCreateSuccess = true;
            }
            map.put("dataSetCreateSuccess", dataSetCreateSuccess);
            map.put("dataSourceType", SourceTypeEnum.ODS_SOURCE.getValue());
            this.getView().returnDataToParent(map);
            this.getModel().setDataChanged(false);
            this.getView().close();
            return;
        }
    }


    /**
     * Validates the step behind the current tab when Next is pressed. On the first tab it needs a
     * name (set by afterUpload), stores the chosen sheet index, rebuilds the preview and field
     * grid from that sheet, and opens tabpageap1. On tabpageap1 it runs checkFile. On tabpageap3
     * it swaps the buttons so that only Stop shows.
     */
    private void checkData(BeforeClickEvent evt, String currentTab) {
        if ("tabpageap".equals(currentTab)) {
            String name = (String) this.getModel().getValue("name");
            if (StringUtils.isBlank(name)) {
                this.getView().showTipNotification("请上传一个文件，再进行下一步操作");
                evt.setCancel(true);
                return;
            }
            this.getView().setVisible(false, new String[]{"btncancel"});
            this.getView().setVisible(true, new String[]{"btnprev"});
            this.getView().setVisible(false, new String[]{"btnprev1"});

            // The first selected row is the sheet index that loadFile and importData pass to
            // readAll. Picking a different sheet from the stored one clears the cached preview.
            // Example: stored "0" and selection 2 clear the preview and store "2".
            EntryGrid entryGrid = this.getView().getControl("viewmetaentry");
            if (entryGrid != null) {
                if (entryGrid.getSelectRows().length > 0) {
                    int[] selectRows = entryGrid.getSelectRows();
                    String selectRowsOld = this.getView().getPageCache().get("ods_sheet_selectRows_key_value");
                    if (StringUtils.isNotBlank(selectRowsOld)) {
                        if (!selectRowsOld.equals(String.valueOf(selectRows[0]))) {
                            this.getView().getPageCache().put("ods_preView_key_value", null);
                        }
                    }

                    this.getView().getPageCache().put("ods_sheet_selectRows_key_value", String.valueOf(selectRows[0]));
                }
            }

            // Uses the sheet index stored just above, so the store has to happen first.
            setDataSetFileInfo(evt);
            Tab tab = this.getControl("guidecontent");
            tab.activeTab("tabpageap1");
        } else if ("tabpageap1".equals(currentTab)) {
            //格式校验
            checkFile(evt);
            log.debug("beforeClick do nothing,当前页签:tabpageap1");
        } else if ("tabpageap3".equals(currentTab)) {
            this.getView().setVisible(false, new String[]{"flexpanelap8"});
            this.getView().setVisible(false, new String[]{"btnprev"});
            this.getView().setVisible(false, new String[]{"btnnext"});
            this.getView().setVisible(true, new String[]{"btnstop"});
            log.debug("beforeClick do nothing,当前页签:tabpageap3");
        } else {
            log.debug("beforeClick do nothing");
        }
    }

    /**
     * Checks the field grid before the import tab opens, and stops at the first failure with a tip
     * and a cancelled click. The grid must not be empty. Every row needs a display name and a
     * code, and at least one row must be DIMENSION. Display names and codes must each be unique.
     * Display names may be at most 50 characters and must pass the validator, and codes must not
     * contain a symbol the validator rejects. Only when every check passes are the buttons swapped
     * to Stop and tabpageap3 opened.
     */
    private void checkFile(BeforeClickEvent evt) {
        DynamicObjectCollection fields = this.getModel().getEntryEntity("fieldmeta");
        if (CollectionUtils.isEmpty(fields)) {
            this.getView().showTipNotification("字段列表不能为空。");
            evt.setCancel(true);
            return;
        }

        // 字段名称不能为空
        List<DynamicObject> displayNameList = fields.stream().filter(item -> StringUtils.isNotEmpty(item.getString("displayname"))).collect(Collectors.toList());
        if (fields.size() != displayNameList.size()) {
            this.getView().showTipNotification("【字段名称】不能为空");
            evt.setCancel(true);
            return;
        }

        // 字段编码不能为空
        List<DynamicObject> codeList = fields.stream().filter(item -> StringUtils.isNotEmpty(item.getString("code"))).collect(Collectors.toList());
        if (fields.size() != codeList.size()) {
            this.getView().showTipNotification("【字段编码】不能为空");
            evt.setCancel(true);
            return;
        }

        // 需要设置一个维度字段
        List<DynamicObject> dimensionNum = fields.stream().filter(item -> "DIMENSION".equals(item.getString(INDEX_TYPE))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(dimensionNum)) {
            this.getView().showTipNotification("【维度/指标】字段至少设置一个维度字段");
            evt.setCancel(true);
            return;
        }


        // 字段重名校验
        List<String> keys = new ArrayList<>(4);
        keys.add("displayname");
        String errorInfotemp = DataModelUtil.ifExistSameRecordInCollection(fields, keys);
        if (!StringUtils.isBlank(errorInfotemp)) {
            evt.setCancel(true);
            this.getView().showTipNotification("字段名称不可重复，序号" + errorInfotemp);
            evt.setCancel(true);
            return;
        }

        // 字段名称编码校验
        List<String> codeKeys = new ArrayList<>(4);
        codeKeys.add("code");
        String errorCodeInfoTemp = DataModelUtil.ifExistSameRecordInCollection(fields, codeKeys);
        if (!StringUtils.isBlank(errorCodeInfoTemp)) {
            evt.setCancel(true);
            this.getView().showTipNotification("字段编码不可重复，序号" + errorCodeInfoTemp);
            evt.setCancel(true);
            return;
        }

        // Length is counted in Java chars, so a 50-character name passes and a 51-character one
        // fails. Every offending name is listed in brackets, not only the first.
        String invalidDisplayNames = fields.stream()
                .map(item -> item.getString("displayname"))
                .filter(StringUtils::isNotEmpty)
                .filter(displayName -> displayName.length() > 50)
                .map(displayName -> String.format("【%s】", displayName))
                .collect(Collectors.joining());
        if (StringUtils.isNotEmpty(invalidDisplayNames)) {
            String notificationMessage = "字段名称长度不能超过50个字符，以下字段名称不符合要求，请重新修改：\r\n" + invalidDisplayNames;
            this.getView().showTipNotification(notificationMessage);
            evt.setCancel(true);
            return;
        }

        // 这里字段名称不允许携带特俗字符
        String invalidNames = fields.stream()
                .map(item -> item.getString("displayname"))
                .filter(StringUtils::isNotEmpty)
                .filter(DataSourceFieldValidatorUtil::checkInvalid)
                .map(invalidName -> String.format("【%s】", invalidName))
                .collect(Collectors.joining());
        if (StringUtils.isNotEmpty(invalidNames)) {
            String notificationMessage = "字段名称不能携带干扰查数的字符，以下字段名称不符合要求，请重新修改：\r\n" + invalidNames;
            this.getView().showTipNotification(notificationMessage);
            evt.setCancel(true);
            return;
        }

        // 这里字段编码不允许携带特俗字符
        String invalidCodes = fields.stream()
                .map(item -> item.getString("code"))
                .filter(StringUtils::isNotEmpty)
                .filter(DataSourceFieldValidatorUtil::containsSymbol)
                .map(invalidName -> String.format("【%s】", invalidName))
                .collect(Collectors.joining());
        if (StringUtils.isNotEmpty(invalidCodes)) {
            String notificationMessage = "字段编码不能携带干扰查数的字符，以下字段名称不符合要求，请重新修改：\r\n" + invalidCodes;
            this.getView().showTipNotification(notificationMessage);
            evt.setCancel(true);
            return;
        }

        this.getView().setVisible(false, new String[]{"flexpanelap8"});
        this.getView().setVisible(false, new String[]{"btnprev"});
        this.getView().setVisible(false, new String[]{"btnnext"});
        this.getView().setVisible(true, new String[]{"btnstop"});
        this.getView().setVisible(false, new String[]{"btnfinish"});
        Tab tab = this.getControl("guidecontent");
        tab.activeTab("tabpageap3");
    }

    /**
     * Does the same reload and preview as setDataSetFileInfo(), but a missing file cancels the
     * Next click, and tab and button changes are left to checkData.
     */
    private void setDataSetFileInfo(BeforeClickEvent evt) {
        String urlMapJson = this.getView().getPageCache().get("ods_file_urlMap_value");
        if (urlMapJson == null) {
            this.getView().showErrorNotification("无法获取到上传文件，请重试");
            evt.setCancel(true);
            return;
        }
        Map<String, Object> urlMap = JSONObject.parseObject(urlMapJson, new TypeReference<Map<String, Object>>() {
        });
        TempFileCacheDownloadable.Content content = getContent(urlMap);
        if (content == null) {
            this.getView().showErrorNotification("无法获取到上传文件信息，请重新上传");
            evt.setCancel(true);
            return;
        }

        //预览数据
        Map<String, Object> preView = loadFile(content.getInputStream(), 50, true, true, true);
        this.getView().getPageCache().put("ods_preView_key_value", JSONObject.toJSONString(preView));
    }

    /**
     * Each call returns the fixed prefix plus a newly generated long id. Example: an id of 123
     * gives t_cbi_a_123.
     */
    private String createTableName() {
        return "t_cbi_a_" + ID.genLongId();
    }

    /**
     * Finds an uploaded file in the temp file cache from its download URL. The query string is
     * split into key=value pairs, and the configKey and id values select the cached content.
     * Example: a query of configKey=k&id=7 looks up key k, id 7. A null or empty map returns null,
     * and a malformed URL is logged and rethrown as KDException. The URL must have a query string,
     * and each pair must contain "=".
     */
    private static TempFileCacheDownloadable.Content getContent(Map<String, Object> urlMap) {
        if (urlMap == null || urlMap.isEmpty()) {
            return null;
        }

        String fileUrl = (String) urlMap.get("url");
        String[] queryParams;
        try {
            queryParams = new URL(fileUrl).getQuery().split("&");
        } catch (MalformedURLException e) {
            log.error("OdsFormPlugin getContent获取上传的文件失败:{}", e.getMessage());
            throw new KDException(new ErrorCode("", e.getMessage()));
        }
        Map<String, String> downloadFileParams = new LinkedHashMap<>(2);
        for (String queryParam : queryParams) {
            final String[] p = queryParam.split("=");
            downloadFileParams.put(p[0], p[1]);
        }
        final TempFileCacheDownloadable downLoad =
                (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        final TempFileCacheDownloadable.Content content =
                downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
        return content;
    }


    /**
     * Sets the bar's percent to 0 on the client and starts the bar as soon as the new form's data
     * exists. If that fails, the bar is stopped and the form closes with the dirty flag cleared,
     * so no confirmation appears.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        ProgressBar bar =this.getView().getControl("progressbarap");
        try {   IClientViewProxy proxy =(IClientViewProxy)this.getView().getService(IClientViewProxy.class);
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
     * Called on each progress tick. It runs one insertData step, then reports the cached progress
     * to the bar and the percentage label, using 10 when none is cached. At 100 or more the bar
     * stops, the finish controls appear and the uploaded file is bound as an attachment. Any
     * failure stops the bar and shows the retry panel with the exception message. It then resets
     * "init" and sets "progress" to "0", so insertData's first-step branch runs again, and removes
     * the dataset and table.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {

        ProgressBar bar = this.getView().getControl("progressbarap");

        try {
            insertData();
            String progress = this.getView().getPageCache().get("progress");

            if (StringUtils.isBlank(progress)) {
                progress = "10";
            }
            // Example: after the first step, insertData has cached "10" and createImportTable has
            // run, so the bar and label show 10%.
            progressEvent.setProgress(Integer.parseInt(progress));
            Label label = this.getView().getControl("progresstag");
            label.setText(progress + "%");
            if (Integer.parseInt(progress) >= 100) {
                bar.stop();
                this.getView().setVisible(false, new String[]{"flexpanelap11"});
                this.getView().setVisible(true, new String[]{"flexpanelap8"});
                this.getView().setVisible(false, new String[]{"btnstop"});
                this.getView().setVisible(true, new String[]{"btnfinish"});
                //绑定附件
                bindAttachment();
            }

        } catch (Exception e) {
            bar.stop();
            this.getView().showTipNotification("数据导入失败");
            this.getView().setVisible(false, new String[]{"flexpanelap11"});
            this.getView().setVisible(false, new String[]{"flexpanelap8"});
            this.getView().setVisible(false, new String[]{"btnstop"});
            this.getView().setVisible(false, new String[]{"btnfinish"});
            this.getView().setVisible(true, new String[]{"btnretry"});
            this.getView().setVisible(true, new String[]{"btncancel"});
            this.getView().setVisible(true, new String[]{"flexpanelap14"});
            Label label = this.getView().getControl("labelap7");
            label.setText("失败原因：" + e.getMessage());
            this.getView().getPageCache().put("init", null);
            this.getView().getPageCache().put("progress", "0");
            datasetDel();
            log.error("OdsSourceFormPlugin onProgress数据导入失败:{}", e.getMessage());
        }
    }

    /**
     * Makes the temporary upload permanent once the import completes. The temp file is uploaded to
     * the attachment file service under a timestamp-prefixed name, and a bd_attachment record is
     * saved with a newly generated id. The temp cache entry is then removed, and a row linking
     * that id to the dataset is written to t_cbi_datasource_file. Only the first attachment is
     * handled; with none it logs and returns.
     */
    private void bindAttachment() {
        AttachmentPanel attachmentPanel = this.getControl("odsfile");
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        if (CollectionUtils.isEmpty(attachmentData) || attachmentData.size() == 0) {
            log.error("OdsSourceFormPlugin bindAttachment attachmentData is null");
            return;
        }

        Map<String, Object> attmentInfor = attachmentData.get(0);
        String name = (String) attmentInfor.get("name");
        //文件重命名，防止重名
        name = DateUtils.format(new Date(), "yyyyMMddHHmmss") + name;
        String url = (String) attmentInfor.get("url");
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        RequestContext requestContext = RequestContext.get();
        String pathParam = FileNameUtils.getAttachmentFileName(
                requestContext.getTenantId(),
                requestContext.getAccountId(),
                "attachmentupload",
                name);
        FileItem item = new FileItem(name, pathParam, cache.getInputStream(url));
        //true:每次都创建新文件
        item.setCreateNewFileWhenExists(true);
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        String path = fileService.upload(item);
        // The map entry now holds the permanent path, which createAttDynamic stores as the
        // record's url.
        attmentInfor.put("url", path);

        String number = UUID.randomUUID().toString();
        ORM orm = ORM.create();
        long id = orm.genLongId("bd_attachment");
        // Requires insertData to have cached the dataset id; Long.parseLong throws when it is
        // missing.
        long datasetId = Long.parseLong(this.getView().getPageCache().get("ods_datasetId_key_value"));
        createAttDynamic(attmentInfor, number, id);

        // Removed only after the upload has read from this cache entry and the record is saved.
        cache.remove(url);

        //插入数据表文件关联关系
        datasetFileInsert(datasetId, id);
    }

    /**
     * Builds and saves one bd_attachment record from the panel entry's name, size, uid and url,
     * with the given id and number, status "B" and the current user as creator. The stored name is
     * the panel's original name, not the timestamped one. The type is the text after the last dot,
     * so "a.xlsx" gives "xlsx", and a name with no dot gives the whole name because lastIndexOf
     * returns -1.
     */
    private DynamicObject createAttDynamic(Map<String, Object> attmentInfor, String number, long id) {
        DynamicObject attObj = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
        String name = (String) attmentInfor.get("name");
        attObj.set("name", name);
        attObj.set("size", attmentInfor.get("size"));
        attObj.set("uid", attmentInfor.get("uid"));
        attObj.set("url", attmentInfor.get("url"));
        String type = name.substring(name.lastIndexOf(".") + 1);
        attObj.set("type", type);
        attObj.set("tempfile", 1);
        attObj.set("id", id);
        attObj.set("pageid", "");
        attObj.set("number", number);
        attObj.set("status", "B");
        Date now = new Date();
        // Stored as epoch milliseconds from the current time.
        attObj.set("modifytime", now.getTime());
        attObj.set("creator", UserServiceHelper.getCurrentUserId());
        SaveServiceHelper.save(new DynamicObject[]{attObj});
        return attObj;
    }


    /**
     * Performs one import step per progress tick, chosen by the "init" cache flag. The first step
     * reserves a dataset id, sets progress to 10, writes the dataset and its field metadata rows,
     * and creates the target table, which sets "init". Later steps import the next slice of rows.
     * Any exception sets progress to 100 and is rethrown as KDBizException for onProgress to
     * handle.
     */
    private void insertData() {
        try {
            AttachmentPanel sourceAttachmentPanel = this.getControl("odsfile");
            List<Map<String, Object>> sourceAttachmentData = sourceAttachmentPanel.getAttachmentData();
            String init = this.getView().getPageCache().get("init");
            long datasetId;
            // A blank init means createImportTable has not yet run for this import, which includes
            // after onProgress reset it following a failure.
            if (StringUtils.isBlank(init)) {

                String progress = this.getView().getPageCache().get("progress");
                // Progress is set to 10 only when nothing is cached. After a failure onProgress
                // leaves "0", which is not blank, so progress stays 0 until importData writes a
                // new value.
                if (StringUtils.isBlank(progress)) {
                    this.getView().getPageCache().put("progress", "10");
                }

                // Cached so later steps, datasetDel, bindAttachment and the finish button all
                // refer to the same dataset.
                datasetId = ORM.create().genLongId("cbi_datasource");
                this.getView().getPageCache().put("ods_datasetId_key_value", String.valueOf(datasetId));
            } else {
                datasetId = Long.parseLong(this.getView().getPageCache().get("ods_datasetId_key_value"));
            }

            List<Map<String, Object>> fieldMeta = new ArrayList<>(16);
            // Rebuilt on every step from the current field grid. Filling fieldMeta is a side
            // effect, and it sets the column order for both table creation and row inserts.
            List<Object[]> dsMetaData = getDsMetaData(fieldMeta, datasetId);
            String tableName = this.getView().getPageCache().get("ods_tableName_key_value");

            // The first step only creates the table; rows are inserted from the next tick on.
            if (StringUtils.isBlank(init)) {
                //创建表
                datasetInsert(dsMetaData, datasetId, tableName);
                createImportTable(fieldMeta, tableName);
            } else {
                importData(sourceAttachmentData, fieldMeta, tableName);
            }
        } catch (Exception e) {
            this.getView().getPageCache().put("progress", "100");
            log.error("OdsGuideProgressPlugin insertData 数据库插入数据失败:", e);
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * Turns each "fieldmeta" grid row into a map for fieldMeta and an Object[] for
     * t_cbi_datasource_meta in DS_META_FIELD_ARRAY order. The values are dataset id, a new entry
     * id, a 1-based sequence, field code, field name, display name, field type, index type
     * (DIMENSION when null) and code. Example: three grid rows give seq 1, 2 and 3 and three
     * arrays of nine values each.
     */
    private List<Object[]> getDsMetaData(List<Map<String, Object>> fieldMeta, long datasetId) {
        DynamicObjectCollection fieldDy = this.getModel().getEntryEntity("fieldmeta");
        List<Object[]> dsMetaData = new ArrayList<>(16);

        int seq = 1;
        for (DynamicObject field : fieldDy) {
            Map<String, Object> fieldMap = new HashMap<>(16);
            fieldMap.put("fieldcode", field.get("fieldcode"));
            fieldMap.put("fieldname", field.get("fieldname"));
            fieldMap.put("displayname", field.get("displayname"));
            fieldMap.put("fieldtype", field.get("fieldtype"));
            fieldMap.put("indextype", field.get("indextype"));
            fieldMeta.add(fieldMap);

            List<Object> rows = new ArrayList<>(16);
            rows.add(datasetId);
            // Each metadata row gets its own id from the generator keyed by "cbi_datasource".
            rows.add(ORM.create().genLongId("cbi_datasource"));
            rows.add(seq);
            String fieldCode = (String) field.get("fieldcode");
            rows.add(fieldCode);
            rows.add(field.get("fieldname"));
            rows.add(field.get("displayname"));
            rows.add(field.get("fieldtype"));
            rows.add(field.get("indextype") == null ? "DIMENSION" : field.get("indextype"));
            rows.add(field.get("code"));
            dsMetaData.add(rows.toArray());
            seq++;
        }

        return dsMetaData;
    }

    /**
     * Reads the selected sheet of the source file again on every call, and keeps only the data
     * rows from batchCheckIndex up to batchCheckLength further. It converts each value by its
     * field type and batch-inserts the slice into the import table, then advances batchCheckIndex
     * and stores progress as the percentage of rows done. The file comes from the attachment
     * service when the panel entry has attPkId, and otherwise from the temp file cache through its
     * URL.
     */
    private void importData(List<Map<String, Object>> sourceAttachmentData, List<Map<String, Object>> fieldMeta, String tableName) {
        InputStream inputStream = null;
        if (CollectionUtils.isNotEmpty(sourceAttachmentData)) {
            Map<String, Object> map = sourceAttachmentData.get(0);

            Object attPkId = map.get("attPkId");
            if (attPkId != null) {
                AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(map.get("attPkId"));
                String url = attachmentDto.getResourcePath();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                FileServiceFactory.getAttachmentFileService().download(url, out, null);
                inputStream = new ByteArrayInputStream(out.toByteArray());
            } else {

                String fileUrl = (String) map.get("url");
                String[] queryParams;
                try {
                    queryParams = new URL(fileUrl).getQuery().split("&");
                } catch (MalformedURLException e) {
                    log.error("OdsProgressPlugin insertData 获取文件失败:{}", e.getMessage());
                    throw new KDException(new ErrorCode("", e.getMessage()));
                }
                Map<String, String> downloadFileParams = new LinkedHashMap<>(2);
                for (String queryParam : queryParams) {
                    final String[] p = queryParam.split("=");
                    downloadFileParams.put(p[0], p[1]);
                }
                final TempFileCacheDownloadable downLoad =
                        (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
                final TempFileCacheDownloadable.Content content =
                        downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));

                inputStream = content.getInputStream();
            }
        }
        // With no file found the method returns before touching the cached progress.
        if (inputStream == null) {
            return;
        }


        List<Map<String, Object>> fields = new ArrayList<>(100);
        List<Map<String, Object>> dataList = new ArrayList<>(100);
        Charset charset = Charset.forName("UTF-8");

        int selectRows = 0;
        String selectRowsKeyValue = this.getView().getPageCache().get("ods_sheet_selectRows_key_value");
        if (selectRowsKeyValue != null) {
            selectRows = Integer.parseInt(selectRowsKeyValue);
        }
        List<List<String>> excelData = ExcelParserUtil.readAll(inputStream, charset, 0, selectRows);
        for (int lineIndex = 0; lineIndex < excelData.size(); lineIndex++) {
            List<String> columns = excelData.get(lineIndex);
            // Row 0 is the header; here only its width matters. It gives the codes fcolumn0,
            // fcolumn1 and so on, the same codes loadFile put in the field grid, so the data keys
            // match fieldMeta's fieldcode.
            if (lineIndex == 0) {
                for (int i = 0; i < columns.size(); i++) {
                    Map<String, Object> field = new LinkedHashMap<>(2);
                    String code = "fcolumn" + i;
                    field.put("code", code);
                    String title = StringUtils.isEmpty(columns.get(i)) ? code : columns.get(i).replaceAll("\\s+","");
                    field.put("title", title);
                    fields.add(field);
                }
            } else {
                int count = 0;
                Map<String, Object> preData = new HashMap<>(fields.size());
                for (String column : columns) {
                    // Cells beyond the header width are dropped; a short row simply lacks the keys
                    // for its missing cells.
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

            List<Object[]> tableData = new ArrayList<>(fieldMeta.size());

            // createImportTable seeds these as "0" and "10000" before the first slice, and they
            // are rewritten after each slice below.
            Integer batchCheckIndex = Integer.parseInt(this.getView().getPageCache().get("batchCheckIndex"));
            Integer batchCheckLength = Integer.parseInt(this.getView().getPageCache().get("batchCheckLength"));
            if (batchCheckIndex == null) {
                batchCheckIndex = 0;
            }

            if (batchCheckLength == null) {
                batchCheckLength = 10000;
            }

            // The end of the slice is capped at the row count. Example: 25000 data rows give
            // slices 0 to 10000, 10000 to 20000 and 20000 to 25000.
            Integer endCheckIndex = batchCheckIndex + batchCheckLength;
            if ((batchCheckIndex + batchCheckLength) >= dataList.size()) {
                endCheckIndex = dataList.size();
            }
            List<Map<String, Object>> subList = dataList.subList(batchCheckIndex, endCheckIndex);

            //插入数据前将数据按照类型转换一下，非日期型,非数字型且大于256长度的截取前255
            List<Map<String, Object>> allDataList = new ArrayList<>(100);
            for (int i = 0; i < subList.size(); i++) {
                Map<String, Object> newData = new HashMap<>(30);
                Map<String, Object> data = subList.get(i);
                for (Map.Entry<String, Object> entry : data.entrySet()) {
                    //根据key查找对应的配置信息
                    List<Map<String, Object>> fieldList = fieldMeta.stream().filter(item -> StringUtils.isNotBlank((String) item.get("fieldcode")) && item.get("fieldcode").equals(entry.getKey())).collect(Collectors.toList());
                    if (fieldList.size() > 0) {
                        Map<String, Object> fieldObject = fieldList.get(0);
                        String fieldType = (String) fieldObject.get("fieldtype");
                        String value = null;
                        if (entry.getValue() != null) {
                            value = String.valueOf(entry.getValue());
                        }
                        // DATE values go through the shared short-date converter, and NUM values
                        // through converterNumeric, which gives null for blank or unparseable
                        // text. Other text longer than 256 characters is cut to its first 255: a
                        // 256-character value is kept whole, and a 257-character one becomes 255.
                        if ("DATE".equals(fieldType)) {
                            newData.put(entry.getKey(),
                                    DateUtil.converterShortDateToLocalDateTime(value));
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

            // Each inserted row starts with a newly generated FID and then follows fieldMeta
            // order; a field missing from the row map inserts as null.
            for (Map<String, Object> data : allDataList) {
                List<Object> rowObjectList = new ArrayList<>(fieldMeta.size() + 1);
                rowObjectList.add(ORM.create().genLongId("cbi_datasource"));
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

            // Table and column names are formatted into the SQL, and the values are bound as
            // parameters. Example: fields fcolumn0 and fcolumn1 give insert into the table
            // (FID,fcolumn0,fcolumn1) values (?,?,?).
            String insertSql = String.format("insert into %s (%s) values (%s)", tableName, String.join(",", fieldStrList), String.join(",", symbolList));

            if (tableData.size() > 0) {
                DB.executeBatch(DBRoute.of("aidb"), insertSql, tableData);
            }

            this.getView().getPageCache().put("batchCheckIndex", String.valueOf(endCheckIndex));
            this.getView().getPageCache().put("batchCheckLength", String.valueOf(batchCheckLength));

            // Progress is the share of rows inserted so far, rounded down to two decimals and then
            // scaled. Example: endCheckIndex 10000 of 25000 rows gives 0.40, stored as "40". The
            // last slice reaches 25000 of 25000 and gives 100, which stops the bar in onProgress.
            BigDecimal progress = new BigDecimal(endCheckIndex).divide(new BigDecimal(dataList.size()), 2, RoundingMode.DOWN).multiply(new BigDecimal(100));
            // While the first rows are still going in, progress never reports below 10. Example:
            // 1000 of 20000 rows gives 5, which is raised to 10.
            if (progress.compareTo(new BigDecimal(10)) < 0) {
                progress = new BigDecimal(10);
            }

            this.getView().getPageCache().put("progress", progress.intValue() + "");
        } else {
            // With no fields or no data rows there is nothing to insert, so the import is marked
            // complete.
            this.getView().getPageCache().put("progress", "100");
        }
    }


    /**
     * Drops any existing table with the generated name, then creates it with a BIGINT FID primary
     * key, one column per field and two timestamp columns. DATE fields become DATETIME, NUM fields
     * DECIMAL(30,10), and anything else VARCHAR(520). Both statements use the KSQL_USERTABLES
     * existence check and run on the "aidb" route. Afterwards init is set to "1" and the batch
     * counters to 0 and 10000, which switches insertData to importing rows.
     */
    private void createImportTable(List<Map<String, Object>> fieldMeta, String tableName) {

        String dropTableSql = String.format("IF  EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s')  drop table %s;", tableName, tableName);
        DB.execute(DBRoute.of("aidb"), dropTableSql);

        // Example: fcolumn0 NUM and fcolumn1 TEXT give columns FID BIGINT primary key, fcolumn0
        // DECIMAL(30,10) DEFAULT 0, fcolumn1 VARCHAR(520) DEFAULT '', then FCREATETIME and
        // FMODIFYTIME.
        StringBuilder tableSql = new StringBuilder(String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s')  CREATE TABLE %s (FID BIGINT primary key, ", tableName, tableName));

        List<String> columnStrList = new ArrayList<>(fieldMeta.size());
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
        DB.execute(DBRoute.of("aidb"), tableSql.toString());
        // Written only after the CREATE statement succeeds, so a failed create leaves init blank.
        this.getView().getPageCache().put("init", "1");
        this.getView().getPageCache().put("batchCheckIndex", "0");
        this.getView().getPageCache().put("batchCheckLength", "10000");
    }


    /**
     * Writes the dataset header row with status "B" first, then its field metadata rows.
     */
    private void datasetInsert(List<Object[]> dsMetaData, long datasetId, String tableName) {
        String status = "B";
        datasetInfoInsert(datasetId, tableName, status);
        datasetMetaInsert(dsMetaData);
    }

    /**
     * Removes what insertData created for the cached dataset id: its t_cbi_datasource row, its
     * t_cbi_datasource_meta rows and the import table. Does nothing when no dataset id has been
     * cached.
     */
    private void datasetDel() {
        if (this.getView().getPageCache().get("ods_datasetId_key_value") == null) {
            return;
        }

        long datasetId = Long.parseLong(this.getView().getPageCache().get("ods_datasetId_key_value"));
        String tableName = this.getView().getPageCache().get("ods_tableName_key_value");

        // The id is a long and is formatted straight into the SQL text.
        String deleteSql1 = String.format("DELETE FROM %s WHERE fid = %s", "t_cbi_datasource", datasetId);
        DB.execute(DBRoute.of("aidb"), deleteSql1);

        // Metadata rows carry the dataset id in fid, because getDsMetaData writes it as their
        // first value.
        String deleteSql3 = String.format("DELETE FROM %s WHERE fid = %s", "t_cbi_datasource_meta", datasetId);
        DB.execute(DBRoute.of("aidb"), deleteSql3);

        String dropTableSql = String.format("IF  EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s')  drop table %s;", tableName, tableName);
        DB.execute(DBRoute.of("aidb"), dropTableSql);
    }

    /**
     * 批量插入指标元数据
     *
     * @param dsMetaData 批量数据
     */
    private static void datasetMetaInsert(List<Object[]> dsMetaData) {
        //插入指标元数据
        final List<String> dsMetaFieldStrList = Arrays.asList(DS_META_FIELD_ARRAY);
        // The nine placeholders line up with the nine DS_META_FIELD_ARRAY columns and the nine
        // values in each row from getDsMetaData.
        final List<String> dsSymbolList = Arrays.asList(DS_SYMBOL_ARRAY10);
        final String insertSql = String.format("insert into %s (%s) values (%s)", "t_cbi_datasource_meta", String.join(",", dsMetaFieldStrList), String.join(",", dsSymbolList));
        DB.executeBatch(DBRoute.of("aidb"), insertSql, dsMetaData);
    }

    /**
     * Links the saved bd_attachment id to the dataset with one row of new fpkid, dataset id and
     * attachment id in t_cbi_datasource_file.
     */
    private void datasetFileInsert(long datasetId, long odsFileKey) {

        //插入附件关联数据
        final List<Object> rowList0 = new ArrayList<>(4);
        rowList0.add(ORM.create().genLongId("cbi_datasource"));
        rowList0.add(datasetId);
        rowList0.add(odsFileKey);
        final List<Object[]> tableData0 = new ArrayList<>(4);
        tableData0.add(rowList0.toArray());
        final List<String> fieldStrList0 = Arrays.asList(FILE_ARRAY);
        final List<String> symbolList0 = Arrays.asList(FILE_SYMBOL_ARRAY3);
        final String insertSql0 = String.format("insert into %s (%s) values (%s)", "t_cbi_datasource_file", String.join(",", fieldStrList0), String.join(",", symbolList0));
        DB.executeBatch(DBRoute.of("aidb"), insertSql0, tableData0);
    }

    /**
     * Builds the single t_cbi_datasource row in DATASET_FIELD_ARRAY order. The values are id,
     * modifier, create and modify times, a generated number, status, creator, enable flag 1, the
     * ODS source type, table name, a display name and the icon path. The order of the adds must
     * match the twelve columns and twelve placeholders.
     */
    private void datasetInfoInsert(long datasetId, String tableName, String status) {
        //插入数据集信息
        final List<Object> rowList = new ArrayList<>(16);
        Long userId = RequestContext.get().getCurrUserId();
        rowList.add(datasetId);
        rowList.add(userId);
        rowList.add(new Date());
        rowList.add(new Date());
        rowList.add(createDataSetNumber());
        rowList.add(status);
        rowList.add(userId);
        rowList.add(1);
        rowList.add(SourceTypeEnum.ODS_SOURCE.getValue());
        rowList.add(tableName);

        // The model's name field with all whitespace removed, or a default when blank, is passed
        // to generateNextDataSourceName. Example: "my sales" is passed as "mysales".
        String nameOld = (String) this.getModel().getValue("name");
        if (StringUtils.isBlank(nameOld)) {
            nameOld = "未命名数据源";
        }

        String name = nameOld.replaceAll("\\s+","");
        String nameNew = DataSourceFieldValidatorUtil.generateNextDataSourceName(name);
        rowList.add(nameNew);
        rowList.add(DataSourceIconEnum.EXCEL_SOURCE.getIconPath());
        final List<Object[]> tableData1 = new ArrayList<>(4);
        tableData1.add(rowList.toArray());
        final List<String> fieldStrList1 = Arrays.asList(DATASET_FIELD_ARRAY);
        final List<String> symbolList1 = Arrays.asList(SYMBOL_ARRAY9);
        final String insertSql1 = String.format("insert into %s (%s) values (%s)", "t_cbi_datasource", String.join(",", fieldStrList1), String.join(",", symbolList1));
        DB.executeBatch(DBRoute.of("aidb"), insertSql1, tableData1);
    }

    /**
     * 获取数据集编码
     */
    private String createDataSetNumber() {

        // Numbers are "ds", then today's yyyyMMdd, then a counter of at least three digits. The
        // highest existing number containing that prefix is read and its counter increased by one.
        // Example: if the highest match is the prefix plus "007", the result is the prefix plus
        // "008"; with no match it is the prefix plus "001".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String prefix = String.format("%s%s", "ds", dateFormat.format(new Date()));
        String sql = "select fnumber from t_cbi_datasource where fnumber like '%" + prefix + "%' order by fnumber desc";
        // Only the first row of the descending result is read; an empty result gives "" and starts
        // the counter at 001.
        String lastNumber = DB.query(DBRoute.of("aidb"), sql, rs -> {
            if (rs.next()) {
                return rs.getString("fnumber");
            }
            return "";
        });
        String seq = "";
        if (kd.bos.util.StringUtils.isEmpty(lastNumber)) {
            seq = "001";
        } else {
            seq = lastNumber.replace(prefix, "");
            int seqNumber = Integer.parseInt(seq);
            seq = String.format("%03d", seqNumber + 1);
        }
        return String.format("%s%s", prefix, seq);
    }


    /**
     * Marks, for each header column, whether any data row below the header has a non-blank cell in
     * it. No data or a null header gives an empty array. Example: header [A,B] with rows [1,""]
     * and ["",""] gives [true,false]. The array has the header's width, which is how loadFile
     * indexes it.
     */
    private static boolean[] getHasNonEmptyValue(List<List<String>> excelData) {

        if (excelData == null || excelData.isEmpty()) {
            return new boolean[]{};
        }
        List<String> firstRow = excelData.get(0);
        if (firstRow == null) {
            return new boolean[]{};
        }
        boolean[] hasNonEmptyValue = new boolean[firstRow.size()];
        for (int i = 1; i < excelData.size(); i++) {
            List<String> row = excelData.get(i);
            if (row != null) {
                for (int j = 0; j < hasNonEmptyValue.length; j++) {
                    if (j < row.size()) {
                        String cellValue = row.get(j);
                        if (StringUtils.isNotBlank(cellValue)) {
                            hasNonEmptyValue[j] = true;
                        }
                    }
                }
            }
        }
        return hasNonEmptyValue;
    }

    /**
     * 根据单元格值推断并写入字段类型
     */
    private void setFieldType(String column, Map<String, Object> field) {
        // Blank cells never change the type. The first non-blank cell sets it, and any later cell
        // of a different type turns the column to TEXT, which then stays. Example: "1", "2.5", "x"
        // give NUM, NUM, then TEXT.
        if (StringUtils.isBlank(column)) {
            return;
        }
        String newType = determineType(column);
        String currentType = (String) field.get("fieldtype");
        if (StringUtils.isBlank(currentType)) {
            field.put("fieldtype", newType);
            return;
        }
        if (!newType.equals(currentType)) {
            field.put("fieldtype", "TEXT");
        }
    }

    /**
     * A value is tried as a number first and only then as a short date through the shared
     * converter, so text that fits both counts as NUM.
     */
    private String determineType(String column) {
        if (isNumeric(column)) {
            return "NUM";
        } else if (DateUtil.converterShortDateToLocalDateTime(column) != null) {
            return "DATE";
        } else {
            return "TEXT";
        }
    }

    /**
     * Input must not be null, since trim is called on it. Commas are removed anywhere, so "
     * 1,234.5 " and "1,2,3" both match, as do "-3" and "1e5". ".5" and "1." do not match, because
     * digits are required on both sides of the dot.
     */
    private static boolean isNumeric(String input) {
        // 先去除输入中的前后空白字符和逗号
        input = input.trim().replace(",", "");
        // 定义一个正则表达式模式，这个模式匹配所有有效的数字格式
        String numericPattern = "^[-+]?[0-9]+(\\.[0-9]+)?([eE][-+]?[0-9]+)?$";
        // 使用Pattern.matches方法进行匹配
        return Pattern.matches(numericPattern, input);
    }

    /**
     * Parses cell text for NUM columns into a BigDecimal after trimming and removing commas, and
     * returns null for blank input. A zero gets the scale written after its dot, so "0.00" keeps
     * two places and "0E+3" becomes plain 0. Text BigDecimal rejects falls back to the
     * default-locale NumberFormat, whose result passes through double. When that also fails, null
     * is returned.
     */
    private BigDecimal converterNumeric(String str) {
        if (StringUtils.isBlank(str)) {
            return null;
        }

        try {
            str = str.trim().replace(",", "");
            BigDecimal bigDecimal = new BigDecimal(str);
            if (bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
                String[] parts = str.split("\\.");
                int scale = parts.length > 1 ? parts[1].length() : 0;
                BigDecimal decimal = bigDecimal.setScale(scale, RoundingMode.UNNECESSARY);
                return decimal;
            }
            return bigDecimal;
        } catch (Exception e) {
            log.debug("converterNumeric bigDecimal转换数字异常：", e.getMessage());
            try {
                NumberFormat numberFormat = NumberFormat.getInstance();
                Number number = numberFormat.parse(str);
                return BigDecimal.valueOf(number.doubleValue());
            } catch (Exception e1) {
                log.debug("converterNumeric numberFormat转换数字异常：", e1.getMessage());
                return null;
            }
        }
    }

    /**
     * Loads a preview from the file now in the attachment panel. A saved attachment (attPkId
     * present) is downloaded into memory through the attachment file service. Otherwise the temp
     * file is found from its URL query, and its extension-stripped name is cached. The stream then
     * goes to loadFile with the given flags; with no attachment, empty fields and data lists are
     * returned.
     */
    private Map<String, Object> getAttachmentPanelData(int dataMaxRow, boolean isField, boolean isView, boolean needFields) {

        Map<String, Object> result = new HashMap<>(10);
        AttachmentPanel sourceAttachmentPanel = this.getControl("odsfile");
        List<Map<String, Object>> sourceAttachmentData = sourceAttachmentPanel.getAttachmentData();
        if (CollectionUtils.isNotEmpty(sourceAttachmentData)) {
            Map<String, Object> map = sourceAttachmentData.get(0);
            InputStream inputStream;
            Object attPkId = map.get("attPkId");
            if (attPkId != null) {
                AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(map.get("attPkId"));
                String url = attachmentDto.getResourcePath();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                FileServiceFactory.getAttachmentFileService().download(url, out, null);
                inputStream = new ByteArrayInputStream(out.toByteArray());
            } else {
                String fileUrl = (String) map.get("url");
                String[] queryParams;
                try {
                    queryParams = new URL(fileUrl).getQuery().split("&");
                } catch (MalformedURLException e) {
                    throw new KDException(new ErrorCode("", e.getMessage()));
                }
                Map<String, String> downloadFileParams = new LinkedHashMap<>(2);
                for (String queryParam : queryParams) {
                    final String[] p = queryParam.split("=");
                    downloadFileParams.put(p[0], p[1]);
                }
                final TempFileCacheDownloadable downLoad =
                        (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
                final TempFileCacheDownloadable.Content content =
                        downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));

                String filename = content.getFilename();

                filename = filename.replace(".xlsx", "").replace(".xls", "").replace(".csv", "");

                this.getView().getPageCache().put("ods_preView_file_name", filename);
                inputStream = content.getInputStream();
            }
            result = loadFile(inputStream, dataMaxRow, isField, isView, needFields);
        } else {
            result.put("fields", new ArrayList<>(0));
            result.put("data", new ArrayList<>(0));

        }
        return result;
    }

    /**
     * Reads the selected sheet (index from the page cache, default 0) and derives one field per
     * header column, with a code fcolumnN, a title without whitespace and a type inferred from the
     * cells. It returns "fields", a leading "#" column plus the fields, and "data", rows numbered
     * from 1. With isField and needFields both true it replaces the "fieldmeta" grid from the
     * inferred fields; otherwise the field list comes from the existing grid. With isView it also
     * sets the count label.
     */
    private Map<String, Object> loadFile(InputStream inputStream, int dataMaxRow, boolean isField, boolean isView, boolean needFields) {
        Map<String, Object> fileData = new HashMap<>(2);
        List<Map<String, Object>> fields = new ArrayList<>(100);
        List<Map<String, Object>> dataList = new ArrayList<>(100);
        Charset charset = StandardCharsets.UTF_8;
        // Used in the cell loop below to keep only cells whose code has a row in the field grid.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fieldmeta");
        int selectRows = 0;
        String selectRowsKeyValue = this.getView().getPageCache().get("ods_sheet_selectRows_key_value");
        if (selectRowsKeyValue != null) {
            selectRows = Integer.parseInt(selectRowsKeyValue);
        }

        InputStream countInputStream = null;
        try {
            // Copied into memory so the content can be read twice, once by the parser and once by
            // the row counter.
            byte[] byteArray = IOUtils.toByteArray(inputStream);
            countInputStream = new ByteArrayInputStream(byteArray);
            inputStream = new ByteArrayInputStream(byteArray);
        } catch (Exception ignore) {
        }
        List<List<String>> excelData = ExcelParserUtil.readAll(inputStream, charset, dataMaxRow, selectRows);

        if (isView) {
            Integer excelCount = ExcelCountUtil.getExcelCount(countInputStream, selectRows);
            Label countLabel = this.getControl(LABEL_COUNT);
            if (countLabel != null) {
                countLabel.setText(String.format("导入数据%s条，预览前%s条", excelCount, dataMaxRow));
            }
        }

        boolean[] hasNonEmptyValue = getHasNonEmptyValue(excelData);
        for (int lineIndex = 0; lineIndex < excelData.size(); lineIndex++) {
            List<String> columns = excelData.get(lineIndex);
            if (lineIndex == 0) {
                for (int i = 0; i < columns.size(); i++) {
                    Map<String, Object> field = new LinkedHashMap<>(16);
                    String code = "fcolumn" + i;
                    field.put("code", code);
                    String title = StringUtils.isBlank(columns.get(i)) ? code : columns.get(i).replaceAll("\\s+","");
                    field.put("title", title);
                    // 列中没有非空数据时，fieldtype 设为文本类型
                    field.put("fieldtype", hasNonEmptyValue[i] ? "" : "TEXT");
                    fields.add(field);
                }
            } else {
                if (dataMaxRow < 0 || lineIndex <= dataMaxRow) {
                    int count = 0;
                    Map<String, Object> preData = new HashMap<>(fields.size());
                    preData.put("No", lineIndex);
                    for (String column : columns) {
                        if (count < fields.size()) {
                            Map<String, Object> field = fields.get(count);

                            // Type inference sees only the rows kept here, so with a limit of 50
                            // the type reflects the first 50 data rows.
                            setFieldType(column, field);

                            preData.put((String) field.get("code"), column);
                        }
                        count++;
                    }
                    dataList.add(preData);
                }
            }
        }

        List<Map<String, Object>> allFields = new ArrayList<>(100);
        Map<String, Object> noField = new LinkedHashMap<>();
        noField.put("code", "No");
        noField.put("title", "#");
        noField.put("align", "center");
        noField.put("width", 50);
        allFields.add(noField);

        if (isField && needFields) {

            DynamicObjectCollection dycFieldMetas = this.getModel().getEntryEntity("fieldmeta");
            dycFieldMetas.clear();

            for (Map<String, Object> field : fields) {
                DynamicObject dyField = dycFieldMetas.addNew();
                dyField.set("fieldcode", field.get("code"));
                // The display name goes through replaceFieldName, while fieldname keeps the raw
                // header title.
                dyField.set("displayname", DataSourceFieldValidatorUtil.replaceFieldName((String) field.get("title")));
                dyField.set("fieldname", field.get("title"));
                // A null type becomes TEXT. A NUM field starts as METRIC and any other type as
                // DIMENSION, and propertyChanged keeps those pairs consistent after later edits.
                dyField.set("fieldtype", field.get("fieldtype") == null ? "TEXT" : field.get("fieldtype"));

                String indextype = "NUM".equals(field.get("fieldtype")) ? "METRIC" : "DIMENSION";
                dyField.set("indextype", indextype);
                dyField.set("code", field.get("code"));
            }
            Tab tab = this.getControl("guidecontent");
            // Switches back to the first tab; callers such as setDataSetFileInfo then open
            // tabpageap1.
            tab.activeTab("tabpageap");
            this.getModel().updateEntryCache(dycFieldMetas);
            this.getView().updateView("fieldmeta");

            allFields.addAll(fields);
        } else {
            DynamicObjectCollection dycFieldMetas = this.getModel().getEntryEntity("fieldmeta");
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
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> newData = new HashMap<>(30);
            newData.put("No", i + 1);
            Map<String, Object> data = dataList.get(i);
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                // Only cells whose code has a row in the "fieldmeta" grid are kept, so columns
                // whose grid rows were deleted drop out of the preview.
                List<DynamicObject> fieldList = entryEntity.stream().filter(item -> StringUtils.isNotBlank(item.getString("fieldcode")) && item.getString("fieldcode").equals(entry.getKey())).collect(Collectors.toList());
                if (fieldList != null && fieldList.size() > 0) {
                    final DynamicObject fieldObject = fieldList.get(0);
                    final String fieldType = fieldObject.getString("fieldtype");

                    // Null and empty values become null. Longer text follows the same rule as the
                    // import: text over 256 characters is cut to its first 255.
                    if ((entry.getValue() != null && !"".equals(entry.getValue()))) {
                        String value = String.valueOf(entry.getValue());
                        if (value != null && value.length() > 256) {
                            newData.put(entry.getKey(), value.substring(0, 255));
                        } else {
                            newData.put(entry.getKey(), value);
                        }
                    } else {
                        newData.put(entry.getKey(), null);
                    }
                }
            }
            allDataList.add(newData);
        }
        // The "#" column is always present, so a size of 1 means the file had no header columns,
        // and both lists are returned empty.
        if (allFields.size() == 1) {
            fileData.put("fields", new ArrayList<>(0));
            fileData.put("data", new ArrayList<>(0));
        } else {
            fileData.put("fields", allFields);
            fileData.put("data", allDataList);
        }
        return fileData;
    }

}
