/*
 * Runs a multi-tab wizard that turns one uploaded Excel or CSV file into a stored dataset.
 * afterUpload caches the temp file's URL and lists its sheets. Leaving the first tab loads the
 * chosen sheet, infers column types and rebuilds the fieldmeta rows. checkFile validates those
 * rows before the preview tab renders a formatted grid and reserves a table name. Each
 * progress-bar tick runs insertData: the first tick writes the dataset, language and field rows
 * and creates the table, and later ticks insert batches of up to 10000 rows. Handlers share state
 * through page-cache keys, and stopping or closing mid-import calls datasetDel to remove what was
 * written.
 */
package kd.ai.chatbi.plugin.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.chatbi.common.DataSetBalkReplaceUtil;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.common.enums.ThemeTypeEnum;
import kd.ai.chatbi.common.utils.DataModelUtil;
import kd.ai.chatbi.common.utils.DateUtil;
import kd.ai.chatbi.common.utils.ExcelCountUtil;
import kd.ai.chatbi.common.utils.ExcelParserUtil;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.sdk.util.NumberFormater;
import kd.ai.chatbi.utils.SystemPropertyUtils;
import kd.bos.bill.BillShowParameter;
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
import kd.bos.form.StyleCss;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.io.IOUtils;

/**
 * Implements the upload, tab-select and progress listeners so that registerListener can hook the
 * odsfile panel, the guidecontent tab and the progressbarap bar back into this plugin. It keeps no
 * instance state beyond constants. Everything that must survive between requests lives in the
 * view's page cache as strings: the uploaded file URL, chosen sheet index, preview JSON, dataset
 * id, table name, init flag, batch position and progress.
 */
public class OdsGuideFormPlugin extends AbstractFormPlugin implements UploadListener, TabSelectListener, ProgresssListener {


    private static final Log log = LogFactory.getLog(OdsGuideFormPlugin.class);
    private static final String VIEW_ENTRY = "viewentry";
    private static final String FIELD_TYPE = "fieldtype";
    private static final String INDEX_TYPE = "indextype";
    private static final String DEFAULT_VALUE = "defaultvalue";
    private static final String DEFAULT_VALUE_METHOD = "defaultvaluemethod";
    private static final String DISPLAY_FORMAT = "displayformat";
    private static final String DISPLAY_FORMAT_STR = "displayformatstr";
    private static final String FORM_DEFVAL_TAKE = "gai_cbi_defval_take";
    private static final String FORM_DATA_FORMAT = "gai_cbi_data_format";
    private static final String DEFVALUE_CALLBACK = "defValue_callBack";
    private static final String DISPFORMAT_CALLBACK = "dispFormat_callBack";
    private static final String GAI_CBI_SOLUTION_CALLBACK = "gai_cbi_solution_callback";
    private static final String GAI_CBI_THEME_SINGLEDATA = "gai_cbi_theme_singledata";
    private static final String GAI_CBI_TOPIC_CALLBACK = "gai_cbi_topic_callback";
    private static final String LABEL_COUNT = "label_count";

    /**
     * Column list for t_gai_cbi_dataset_meta. Its 13 names must stay in the same order as the 13
     * values getDsMetaData appends to each row, from the dataset id through displayformatstr,
     * because executeBatch binds them by position.
     */
    private static final String[] DS_META_FIELD_ARRAY = {"fid", "fentryid", "fseq", "ffieldcode", "ffieldname", "fdisplayname", "ffieldtype", "findextype", "fdefaultmethod", "fdefaultvalue", "fdisplayformat", "fdefaultvaluemethod", "fdisplayformatstr"};
    /**
     * Columns of t_gai_cbi_dataset_l, bound by position to the four values datasetLInsert builds:
     * a new primary key, the dataset id, the locale and the dataset name.
     */
    private static final String[] FIELD_ARRAY = {"fpkid", "fid", "flocaleid", "fname"};
    /**
     * Columns of t_gai_cbi_dataset, in the order datasetInfoInsert adds its 13 values; fsourceid
     * receives the dataset id again and fsheetno the selected sheet index.
     */
    private static final String[] DATASET_FIELD_ARRAY = {"fid", "fsourcetype", "fname", "fsourceid", "ftablename", "fstatus", "fenable", "fcreatetime", "fmodifytime", "fcreatorid", "fmodifierid", "fsheetno", "fnumber"};

    /**
     * Placeholder lists joined into the VALUES clauses. Each must hold exactly as many question
     * marks as the column array it is paired with: this one has four for FIELD_ARRAY, and the next
     * two hold 13 each for DATASET_FIELD_ARRAY and DS_META_FIELD_ARRAY.
     */
    private static final String[] SYMBOL_ARRAY4 = {"?", "?", "?", "?"};
    private static final String[] SYMBOL_ARRAY9 = {"?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?"};
    private static final String[] DS_SYMBOL_ARRAY10 = {"?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?"};


    private static final int FILE_MAX_SIZE = 52428800;
    /**
     * Whole-string match of one or more ASCII letters, digits, underscores, dots or characters in
     * the given CJK range; spaces and an empty string fail. Applied to the dataset name and to
     * every field display name.
     */
    private static final String VALID_NAME_PATTERN = "^[a-zA-Z0-9_\\.\\u4e00-\\u9fa5]+$";
    private static final String BTNRETRY = "btnretry";
    private static final String BTNCANCEL = "btncancel";
    private static final String FLEXPANELAP_14 = "flexpanelap14";
    private static final String LABELAP_7 = "labelap7";


    /**
     * Registers this plugin with the attachment panel, the guide tab and the progress bar. It also
     * lists the button keys whose clicks reach beforeClick and click; a key left out of this list
     * gets no handling from either method.
     */
    @Override
    public void registerListener(EventObject e) {
        // 获取控件
        AttachmentPanel excelAttachmentPanel = (AttachmentPanel) this.getControl("odsfile");
        // 添加事件监听
        excelAttachmentPanel.addUploadListener(this);
        Tab tab = (Tab) this.getView().getControl("guidecontent");
        tab.addTabSelectListener(this);
        ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
        bar.addProgressListener(this);
        this.addClickListeners(new String[]{"btnprev", "btnnext", BTNCANCEL, "defaultvalue", "displayformat", "btnstop", "btnfinish", "deleteentry", "buttonap1", "buttonap2", "btnprev1", "btnnext1", BTNRETRY});
    }

    /**
     * The two field-setting buttons open modal pickers seeded with the selected fieldmeta row's
     * values and tagged with callback ids that closedCallBack recognises. buttonap2 leaves the
     * guide for theme creation, and buttonap1 opens another dataset guide.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Read without a row index, these come from the fieldmeta row the model treats as current,
        // which is the row the picker will edit.
        String fieldType = (String) this.getModel().getValue(FIELD_TYPE);
        String indexType = (String) this.getModel().getValue(INDEX_TYPE);
        String defaultValue = (String) this.getModel().getValue(DEFAULT_VALUE);
        String defaultValueMethod = (String) this.getModel().getValue(DEFAULT_VALUE_METHOD);
        String displayFormat = (String) this.getModel().getValue(DISPLAY_FORMAT);
        String displayFormatStr = (String) this.getModel().getValue(DISPLAY_FORMAT_STR);
        if ("defaultvalue".equals(key)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FORM_DEFVAL_TAKE);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption("默认取值");
            showParameter.setCustomParam(FIELD_TYPE, fieldType);
            showParameter.setCustomParam(INDEX_TYPE, indexType);
            showParameter.setCustomParam(DEFAULT_VALUE, defaultValue);
            showParameter.setCustomParam(DEFAULT_VALUE_METHOD, defaultValueMethod);
            showParameter.setCloseCallBack(new CloseCallBack(this, DEFVALUE_CALLBACK));
            this.getView().showForm(showParameter);
        } else if ("displayformat".equals(key)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FORM_DATA_FORMAT);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption("显示格式");
            showParameter.setCustomParam(FIELD_TYPE, fieldType);
            showParameter.setCustomParam(INDEX_TYPE, indexType);
            showParameter.setCustomParam(DISPLAY_FORMAT, displayFormat);
            showParameter.setCustomParam(DISPLAY_FORMAT_STR, displayFormatStr);
            showParameter.setCloseCallBack(new CloseCallBack(this, DISPFORMAT_CALLBACK));
            this.getView().showForm(showParameter);
            // The cached preview is dropped so that the next visit to the preview tab rebuilds it
            // with whatever display format the picker returns.
            this.getView().getPageCache().put("ods_preView_key_value", null);
        }

        if ("buttonap2".equals(key)) {

            //判定是否开启多数据集主题
            String enable = ChatBiConfig.getConfigValue("enable_multi", "false");
            if (enable.equals("true")) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.getFormId();
                showParameter.setCustomParam("needClose", "True");
                showParameter.setFormId("gai_cbi_select_solution");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The close callback is bound to a fresh DataSetListFormPlugin rather than to this
                // plugin, whose page is closed just below.
                showParameter.setCloseCallBack(new CloseCallBack(new DataSetListFormPlugin(), GAI_CBI_SOLUTION_CALLBACK));
                String PageId = this.getView().getPageId();
                // Clearing the changed flag first keeps beforeClosed from cancelling the close
                // below and asking for confirmation.
                this.getModel().setDataChanged(false);

                // Opened from the grandparent view, not from this page, which is closed right
                // after.
                this.getView().getParentView().getParentView().showForm(showParameter);

                this.getView().getView(PageId).close();
            } else {
                // Without multi-dataset support the theme page opens directly in a main tab with
                // type singleDataSet, and the guide closes the same way as in the other branch.
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(GAI_CBI_THEME_SINGLEDATA);
                showParameter.setCaption("主题");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.getOpenStyle().setTargetKey("_submaintab_");
                showParameter.setCustomParam("type", "singleDataSet");
                this.getView().getParentView().getParentView().showForm(showParameter);
                String PageId = this.getView().getPageId();
                this.getModel().setDataChanged(false);
                this.getView().getView(PageId).close();
            }


        }
        if ("buttonap1".equals(key)) {

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("gai_cbi_dataset_guide");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption("新增数据集");
            // closedCallBack closes this guide when the nested guide closes, whether or not it
            // returns data.
            showParameter.setCloseCallBack(new CloseCallBack(this, "gai_cbi_dataset_guide_continueAdd"));
            this.getView().showForm(showParameter);
        }


    }


    /**
     * Runs the illegal-character check for display names after the bulk_replace operation has gone
     * through; other operations are ignored here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        if ("bulk_replace".equals(opKey)) {
            bulkReplace();
        }
    }

    //弹窗关闭
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Dispatches on the callback id set when each child form was opened. The continue-add id
        // is handled before the null check, so closing the nested guide closes this one even when
        // nothing is returned. Every later branch needs return data, and the early return keeps
        // the Map casts for the two picker ids from receiving null.
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        if ("gai_cbi_dataset_guide_continueAdd".equals(actionId)) {
            this.getView().close();
        }

        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }

        if ("btnok_gai_cbi_theme_singledata_callback".equals(actionId)) {
            this.getView().close();
        } else if (GAI_CBI_SOLUTION_CALLBACK.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();

            if (returnData != null) {
                JSONObject jsonObject = JSON.parseObject(returnData.toString());
                String type = "singleDataSet";
                if (!jsonObject.get("DataType").equals("SingleDataType")) {
                    type = ThemeTypeEnum.MULTIDATASET.getCode();
                }
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(GAI_CBI_THEME_SINGLEDATA);
                showParameter.setCaption("主题");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.getOpenStyle().setTargetKey("_submaintab_");
                showParameter.setCustomParam("type", type);
                showParameter.setCloseCallBack(new CloseCallBack(this, GAI_CBI_TOPIC_CALLBACK));
                this.getView().showForm(showParameter);
            }


        } else if ("gai_cbi_dataset_bulkrep".equalsIgnoreCase(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                ObjectMapper objectMapper = new ObjectMapper();
                // The bulk-replace form returns a map from an existing display name to its
                // replacement. Each fieldmeta row whose current display name is a key is
                // rewritten, and other rows keep their names. A map with key a b and value a_b
                // changes only rows named a b.
                Map<String, String> replacemap = objectMapper.convertValue(returnData, Map.class);
                DynamicObjectCollection fieldmeta = this.getModel().getEntryEntity("fieldmeta");
                IntStream.range(0, fieldmeta.size())
                        .forEach(i -> {
                            if (replacemap.containsKey(this.getModel().getValue("displayname", i).toString())) {
                                this.getModel().setValue("displayname", replacemap.get(this.getModel().getValue("displayname", i).toString()), i);

                            }
                        });
            }

        }


        if (DEFVALUE_CALLBACK.equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // Without a row index these writes land on the current fieldmeta row, the one whose
            // values click passed to the picker.
            this.getModel().setValue(DEFAULT_VALUE_METHOD, returnData.get("defValueMethod"));
            this.getModel().setValue(DEFAULT_VALUE, returnData.get("defValue"));
        }
        if (DISPFORMAT_CALLBACK.equals(actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // The picker's displayformat entry is the pattern, kept in displayformatstr and later
            // used by the preview converters; its data entry is the sample text shown in the
            // displayformat field.
            this.getModel().setValue(DISPLAY_FORMAT_STR, returnData.get("displayformat"));
            this.getModel().setValue(DISPLAY_FORMAT, returnData.get("data"));
        }

    }


    /**
     * Keeps a fieldmeta row's field type, dimension/metric role, default value and display format
     * consistent with each other, and warns about invalid display names. Both type branches act on
     * the current entry row and read only the first ChangeData, so they assume the edit came from
     * that row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 调用父类的属性改变
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        //维度/指标变更
        if (INDEX_TYPE.equals(name)) {
            // Any change here can alter how preview values are formatted, so the cached preview is
            // invalidated and rebuilt on the next visit to the preview tab.
            this.getView().getPageCache().put("ods_preView_key_value", null);
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("fieldmeta");
            ChangeData[] changeSet = e.getChangeSet();
            ChangeData changeData = changeSet[0]; // 变更数据
            String indexType = (String) changeData.getNewValue();
            //如果是维度
            if ("DIMENSION".equals(indexType)) {
                String fieldType = (String) this.getModel().getValue(FIELD_TYPE, entryCurrentRowIndex);
                if ("TEXT".equals(fieldType)) {
                    this.getModel().setValue(DEFAULT_VALUE, "无", entryCurrentRowIndex);
                    this.getModel().setValue(DEFAULT_VALUE_METHOD, "none", entryCurrentRowIndex);
                    this.getModel().setValue(DISPLAY_FORMAT, null, entryCurrentRowIndex);
                    this.getModel().setValue(DISPLAY_FORMAT_STR, null, entryCurrentRowIndex);

                } else if ("DATE".equals(fieldType)) {
                    this.getModel().setValue(DEFAULT_VALUE, "今年", entryCurrentRowIndex);
                    this.getModel().setValue(DEFAULT_VALUE_METHOD, "thisYear", entryCurrentRowIndex);
                    String currenteDateDisplayFormat = getCurrenteDateDisplayFormat();
                    this.getModel().setValue(DISPLAY_FORMAT, currenteDateDisplayFormat, entryCurrentRowIndex);
                    this.getModel().setValue(DISPLAY_FORMAT_STR, "{yyyy/MM/dd}", entryCurrentRowIndex);

                } else if ("NUM".equals(fieldType)) {
                    this.getModel().setValue(DEFAULT_VALUE, "", entryCurrentRowIndex);
                    this.getModel().setValue(DEFAULT_VALUE_METHOD, "none", entryCurrentRowIndex);
                    this.getModel().setValue(DISPLAY_FORMAT, "123456789.00", entryCurrentRowIndex);
                    this.getModel().setValue(DISPLAY_FORMAT_STR, "{0}0.00", entryCurrentRowIndex);
                }
                //如果是指标
            } else if ("METRIC".equals(indexType)) {
                String fieldType = (String) this.getModel().getValue(FIELD_TYPE, entryCurrentRowIndex);
                if ("TEXT".equals(fieldType)) {
                    this.getModel().setValue(DEFAULT_VALUE, null, entryCurrentRowIndex);
                    this.getModel().setValue(DEFAULT_VALUE_METHOD, null, entryCurrentRowIndex);
                    this.getModel().setValue(DISPLAY_FORMAT, null, entryCurrentRowIndex);
                    this.getModel().setValue(DISPLAY_FORMAT_STR, null, entryCurrentRowIndex);

                } else if ("DATE".equals(fieldType)) {
                    this.getModel().setValue(DEFAULT_VALUE, null, entryCurrentRowIndex);
                    this.getModel().setValue(DEFAULT_VALUE_METHOD, null, entryCurrentRowIndex);
                    String currenteDateDisplayFormat = getCurrenteDateDisplayFormat();
                    this.getModel().setValue(DISPLAY_FORMAT, currenteDateDisplayFormat, entryCurrentRowIndex);
                    this.getModel().setValue(DISPLAY_FORMAT_STR, "{yyyy/MM/dd}", entryCurrentRowIndex);

                } else if ("NUM".equals(fieldType)) {
                    this.getModel().setValue(DEFAULT_VALUE, null, entryCurrentRowIndex);
                    this.getModel().setValue(DEFAULT_VALUE_METHOD, null, entryCurrentRowIndex);
                    this.getModel().setValue(DISPLAY_FORMAT, "123456789.00", entryCurrentRowIndex);
                    this.getModel().setValue(DISPLAY_FORMAT_STR, "{0}0.00", entryCurrentRowIndex);
                }
            }
        }

        //字段类型变更
        if (FIELD_TYPE.equals(name)) {

            // A field-type change also moves the row to a compatible role: text and date rows
            // become dimensions and numeric rows become metrics. The role is set first and the
            // defaults after, so if setting INDEX_TYPE raises its own change event, the values
            // written here are the ones that remain.
            this.getView().getPageCache().put("ods_preView_key_value", null);
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("fieldmeta");
            ChangeData[] changeSet = e.getChangeSet();
            ChangeData changeData = changeSet[0]; // 变更数据
            String fiedldType = (String) changeData.getNewValue();
            String indexType = (String) this.getModel().getValue(INDEX_TYPE, entryCurrentRowIndex);
            // 如果修改成了文本字段，则维度/指标设置为维度
            if ("TEXT".equals(fiedldType)) {
                if ("METRIC".equals(indexType)) {
                    this.getModel().setValue(INDEX_TYPE, "DIMENSION", entryCurrentRowIndex);
                }
                this.getModel().setValue(DEFAULT_VALUE, "无", entryCurrentRowIndex);
                this.getModel().setValue(DEFAULT_VALUE_METHOD, "none", entryCurrentRowIndex);
                this.getModel().setValue(DISPLAY_FORMAT, null, entryCurrentRowIndex);
                this.getModel().setValue(DISPLAY_FORMAT_STR, null, entryCurrentRowIndex);

            } else if ("DATE".equals(fiedldType)) {
                if ("METRIC".equals(indexType)) {
                    this.getModel().setValue(INDEX_TYPE, "DIMENSION", entryCurrentRowIndex);

                }
                this.getModel().setValue(DEFAULT_VALUE, "今年", entryCurrentRowIndex);
                this.getModel().setValue(DEFAULT_VALUE_METHOD, "thisYear", entryCurrentRowIndex);
                String currenteDateDisplayFormat = getCurrenteDateDisplayFormat();
                this.getModel().setValue(DISPLAY_FORMAT, currenteDateDisplayFormat, entryCurrentRowIndex);
                this.getModel().setValue(DISPLAY_FORMAT_STR, "{yyyy/MM/dd}", entryCurrentRowIndex);
            } else if ("NUM".equals(fiedldType)) {
                // Numeric rows become metrics and, like metrics in the index-type branch, lose any
                // default value.
                if ("DIMENSION".equals(indexType)) {
                    this.getModel().setValue(INDEX_TYPE, "METRIC", entryCurrentRowIndex);
                }
                this.getModel().setValue(DEFAULT_VALUE, null, entryCurrentRowIndex);
                this.getModel().setValue(DEFAULT_VALUE_METHOD, null, entryCurrentRowIndex);
                this.getModel().setValue(DISPLAY_FORMAT, "123456789.00", entryCurrentRowIndex);
                this.getModel().setValue(DISPLAY_FORMAT_STR, "{0}0.00", entryCurrentRowIndex);
            }

        }

        //字段名称变更
        if ("displayname".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            ChangeData changeData = changeSet[0]; // 变更数据
            String fileName = (String) changeData.getNewValue();
            // A bad name only raises a tip here and the value is kept; checkFile rejects it when
            // the user tries to leave the field tab. A null new value is not checked.
            if (fileName != null && !Pattern.matches(VALID_NAME_PATTERN, fileName)) {
                this.getView().showTipNotification("字段名称仅支持大小写英文字母、汉字、数字、下划线和小数点。");
            }

        }


    }

    //删除分录前清空预览缓存
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Deleting field rows changes the preview columns, so the cached preview is cleared before
        // the delete runs; afterDeleteRow then redraws the grid.
        super.beforeDoOperation(args);

        String opKey = FormUtils.getOpKey(args);
        if ("deleteentry".equals(opKey)) {
            this.getView().getPageCache().put("ods_preView_key_value", null);
        }

    }

    /**
     * 移除附件后清空预览缓存和数据集名称
     *
     * @param evt 上传事件参数
     */
    public void afterRemove(UploadEvent evt) {
        // tabSelected treats an empty string as blank, just as it treats null, so the preview is
        // rebuilt from whatever attachment remains. Clearing name makes checkData refuse the next
        // step until a new file is uploaded.
        this.getView().getPageCache().put("ods_preView_key_value", "");
        this.getModel().setValue("name", "");

    }

    /**
     * Only the preview tab tabpageap2 does work. It reuses the cached preview JSON if present and
     * otherwise reloads up to 50 rows from the attachment panel. It then copies the dataset name
     * into viewname, redraws the grid and generates a new table name. Because the name is
     * regenerated on every visit, the import uses the name from the last time this tab was shown.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String subTabKey = tabSelectEvent.getTabKey();
        if (subTabKey.equals("tabpageap2")) {
            String preViewCacheValue = this.getView().getPageCache().get("ods_preView_key_value");
            Map<String, Object> preView;
            if (StringUtils.isBlank(preViewCacheValue)) {
                // Here needFields is false, so loadFile keeps the existing fieldmeta rows and
                // builds columns from their codes and display names rather than from the file
                // header. Values are formatted with each row's current type and pattern.
                preView = this.getAttachmentPanelData(50, true, true, false);
                this.getView().getPageCache().put("ods_preView_key_value", JSONObject.toJSONString(preView));
            } else {
                // fastjson parses nested arrays and objects as JSONArray and JSONObject, which
                // implement List and Map, so setViewVal's casts still hold for a cached preview.
                preView = JSONObject.parseObject(preViewCacheValue, new TypeReference<Map<String, Object>>() {
                });
            }

            this.getModel().setValue("viewname",this.getModel().getValue("name"));
            setViewVal(preView);
            String tableName = createTableName();
            this.getView().getPageCache().put("ods_tableName_key_value", tableName);


        } else {
            log.debug("tabSelected do nothing");
        }


    }

    /**
     * Checks every display name for characters DataSetBalkReplaceUtil treats as illegal. Empty
     * strings in its result are ignored when deciding whether anything is wrong, but the
     * bulk-replace form receives the unfiltered list.
     */
    private void bulkReplace() {
        DynamicObjectCollection fieldmeta = this.getModel().getEntryEntity("fieldmeta");
        // 获取 fieldmeta 中所有 displayname 字段的值
        List<String> displayname = fieldmeta.stream()
                .map(dynamicObject -> dynamicObject.getString("displayname"))
                .collect(Collectors.toList());
        // 检查字段名称是否存在非法字符
        List<String> illegalStringList = DataSetBalkReplaceUtil.getIllegalStringList(displayname);
        List<String> collect = illegalStringList.stream().filter(s -> !s.isEmpty()).collect(Collectors.toList());
        if (collect.isEmpty()) {

            this.getView().showTipNotification("当前字段名称不存在非法字符。");
        } else {

            openBulkEditForm(illegalStringList);
        }

    }

    /**
     * Opens the bulk-replace dialog sized to the number of illegal characters found in the list.
     * With 3 characters the height is 390 + 3 × 53 = 549; with 8 it would be 814 and is capped at
     * 800. closedCallBack applies the returned replacements.
     */
    private void openBulkEditForm(List<String> data) {
        // 创建参数对象，用于设置打开表单的参数
        FormShowParameter parameter = new FormShowParameter();
        // 计算基础高度，这里不要模板直接计算基础高度 一个元素高度53
        int i = DataSetBalkReplaceUtil.getIllegalCharList(data).size();
        // 设置表单打开方式为模式对话框
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // 创建样式对象，用于设置表单的 CSS 样式
        StyleCss styleCss = new StyleCss();
        // 设置表单的宽度为 780
        styleCss.setWidth("780");
        // 根据元素数量计算表单的最终高度。计算方法为基础高度 390 加上每个元素高度 53 乘以元素数量，
        int finalHeight = 390 + (i) * 53;
        // 检查计算得到的最终高度是否超过 800，如果超过则将最终高度设置为 800
        if (finalHeight > 800) {
            finalHeight = 800;
        }
        // 将最终高度设置到样式对象中
        styleCss.setHeight(String.valueOf(finalHeight));
        // 将样式对象设置到参数对象的打开样式中
        parameter.getOpenStyle().setInlineStyleCss(styleCss);
        // 设置要打开的表单的 ID
        parameter.setFormId("gai_cbi_dataset_bulkrep");
        // 设置表单的标题为 "批量替换"
        parameter.setCaption("批量替换");
        // 设置表单关闭时的回调函数
        parameter.setCloseCallBack(new CloseCallBack(this, "gai_cbi_dataset_bulkrep"));
        // 设置自定义参数，这里将非法字符列表传递给新表单
        parameter.setCustomParam("data", data);
        // 显示表单
        this.getView().showForm(parameter);
    }


    /**
     * Asks for confirmation before a close that would discard work. The progress value is the
     * string that insertData and importData store. For example, with changed data on tabpageap3
     * and progress 40, the close is cancelled and a confirmation shown, while progress 100 on that
     * tab lets it close. Paths that clear the changed flag first, such as cancel and finish, close
     * without asking.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 获取数据模型的修改状态，true表示数据有修改，false表示无修改
        boolean dataChanged = this.getModel().getDataChanged();
        // 获取名为"guidecontent"的Tab控件
        Tab tab = (Tab) this.getControl("guidecontent");
        // 获取当前选中的Tab的标识
        String currentTab = tab.getCurrentTab();

        // 初始化一个标志，用于表示进度条是否正在进行
        boolean isProgress = false;
        // 从页面缓存中获取进度条的进度值
        String progress = (String) this.getView().getPageCache().get("progress");
        // 如果进度值不为空且小于100，则表示进度条正在进行
        if (progress != null && Integer.parseInt(progress) < 100) {
            isProgress = true;
        }

        // 如果数据有修改，并且（不是最后一个Tab或者进度条正在进行），则需要进行二次确认
        if (dataChanged && (!"tabpageap3".equals(currentTab) || isProgress)) {
            // 取消当前的关闭操作
            e.setCancel(true);
            // 创建一个确认回调监听器，用于处理用户的确认操作
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("dataset_guide_callBack_close", this);
            // 显示一个确认对话框，提示用户是否要删除已导入的数据以及前置的所有配置
            this.getView().showConfirm("关闭之后，将会删除已导入的数据，以及前置的所有配置，请谨慎确定是否需要关闭", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    /**
     * Both callback ids come from showConfirm calls in this plugin. Closing deletes the dataset
     * only when progress is above zero, meaning insertData has started. After a failed import,
     * onProgress has already deleted it and reset progress to 0, so the delete is skipped. Stop
     * calls datasetDel unconditionally and closes the guide.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // 继承父类的 confirmCallBack 方法
        super.confirmCallBack(evt);
        // 获取回调标识
        String callBackId = evt.getCallBackId();
        // 获取对话框的点击结果
        MessageBoxResult result = evt.getResult();
        if (callBackId.equals("dataset_guide_callBack_close")) {
            // 处理关闭回调
            if (result == MessageBoxResult.Yes) {
                // 从页面缓存中获取进度值
                String progress = (String) this.getView().getPageCache().get("progress");
                // 如果进度值不为空且大于 0
                if (progress != null) {
                    if (0 < Integer.parseInt(progress)) {
                        // 获取进度条控件
                        ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
                        // 停止进度条
                        bar.stop();
                        // 执行删除操作
                        this.datasetDel();
                    }
                }
                // 将数据修改标志设置为 false
                this.getModel().setDataChanged(false);
                // 更新视图
                this.getView().updateView();
                // 关闭当前视图
                this.getView().close();
            }
        } else if (callBackId.equals("dataset_guide_callBack_btnstop")) {
            // 处理停止按钮回调
            if (result == MessageBoxResult.Yes) {
                // 获取进度条控件
                ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
                // 停止进度条
                bar.stop();
                // 执行删除操作
                this.datasetDel();
                // 隐藏停止按钮
                this.getView().setVisible(false, new String[]{"btnstop"});
                // 隐藏前一步按钮
                this.getView().setVisible(false, new String[]{"btnprev"});
                // 隐藏下一步按钮
                this.getView().setVisible(false, new String[]{"btnnext"});
                // 显示完成按钮
                this.getView().setVisible(true, new String[]{"btnfinish"});
                // 将数据修改标志设置为 false
                this.getModel().setDataChanged(false);
                // 更新视图
                this.getView().updateView();
                // 关闭当前视图
                this.getView().close();
            }
        }
    }

    /**
     * 在当前标签页切换意图上触发校验，校验失败报错提示，并取消操作
     *
     * @param evt 当前触发控件的BeforeClickEvent
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Field type and index type are read from the current fieldmeta row and matter only for
        // the two picker buttons. Navigation keys are handled further down, and each navigation
        // branch returns once it has adjusted visibility.
        super.beforeClick(evt);

        String key = ((Control) evt.getSource()).getKey();
        Tab tab = (Tab) this.getControl("guidecontent");
        String currentTab = tab.getCurrentTab();
        String fieldType = (String) this.getModel().getValue(FIELD_TYPE);
        String indexType = (String) this.getModel().getValue(INDEX_TYPE);

        // The default-value picker is allowed only for dimension rows that are not numeric, and
        // the display-format picker only for non-text rows. The numeric check runs only after the
        // dimension check passes, so a numeric metric gets the dimension message.
        if ("defaultvalue".equals(key)) {
            if (!"DIMENSION".equals(indexType)) {
                this.getView().showErrorNotification("仅维度类型字段支持设置维度默认取值");
                evt.setCancel(true);
                return;
            }

            if ("NUM".equals(fieldType)) {
                this.getView().showErrorNotification("数值类型字段暂不支持设置维度默认取值");
                evt.setCancel(true);
            }
        } else if ("displayformat".equals(key)) {
            if ("TEXT".equals(fieldType)) {
                this.getView().showErrorNotification("文本类型字段暂不支持设置显示格式");
                evt.setCancel(true);
            }
        }


        //取消按钮直接关闭页面
        if ("btncancel".equals(key)) {
            // Clearing the changed flag lets beforeClosed close without the confirmation prompt.
            this.getModel().setDataChanged(false);
            this.getView().close();
            return;
        }
        // 获取上传文件是否是 CSV 类型
        String isCsvFileType = (String) this.getView().getPageCache().get("ods_csv_file_type");
        if ("btnprev".equals(key) && "tabpageap1".equals(currentTab) && !"true".equals(isCsvFileType)) {
            // 显示上一步按钮1
            this.getView().setVisible(true, new String[]{"btnprev1"});
            this.getView().setVisible(true, new String[]{"flexpanelap7"});
            this.getView().setVisible(false, new String[]{"flexpanelap3"});
            this.getView().setVisible(false, new String[]{BTNCANCEL});
            this.getView().setVisible(false, new String[]{"btnprev"});
            return;
        }
        if ("btnprev".equals(key) && "tabpageap1".equals(currentTab) && "true".equals(isCsvFileType)) {
            this.getView().setVisible(true, new String[]{BTNCANCEL});
            this.getView().setVisible(false, new String[]{"btnprev"});
            return;
        }

        // btnprev1 and btnnext1 switch between the two panels afterUpload chooses from, adjusting
        // the buttons to match, without changing tab.
        if ("btnprev1".equals(key)) {

            this.getView().setVisible(true, new String[]{"flexpanelap3"});
            this.getView().setVisible(false, new String[]{"flexpanelap7"});
            this.getView().setVisible(false, new String[]{"btnnext"});
            this.getView().setVisible(true, new String[]{BTNCANCEL});
            this.getView().setVisible(true, new String[]{"btnnext1"});
            this.getView().setVisible(false, new String[]{"btnprev1"});
            return;

        }
        if ("btnnext1".equals(key)) {
            this.getView().setVisible(false, new String[]{"flexpanelap3"});
            this.getView().setVisible(true, new String[]{"flexpanelap7"});
            this.getView().setVisible(true, new String[]{"btnnext"});
            this.getView().setVisible(false, new String[]{BTNCANCEL});
            this.getView().setVisible(false, new String[]{"btnnext1"});
            this.getView().setVisible(true, new String[]{"btnprev1"});
            return;
        }

        if ("btnnext".equals(key)) {

            // checkData validates the current tab and may cancel evt.
            this.checkData(evt, currentTab);
        }
        if ("btnstop".equals(key)) {
            // With unsaved changes the stop is turned into a confirmation whose callback deletes
            // the imported data; otherwise the finished panel is shown directly.
            boolean dataChanged = this.getModel().getDataChanged();
            if (dataChanged) {
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("dataset_guide_callBack_btnstop", this);
                this.getView().showConfirm("取消进程之后，将会删除已导入的数据，以及前置的所有配置，请谨慎确定是否需要取消", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                return;
            }
            this.getView().setVisible(false, new String[]{"flexpanelap11"});
            this.getView().setVisible(true, new String[]{"flexpanelap8"});
            this.getView().setVisible(false, new String[]{"btnstop"});
            this.getView().setVisible(true, new String[]{"btnfinish"});
            return;
        }

        if ("btnfinish".equals(key)) {
            this.getModel().setDataChanged(false);
            this.getView().close();
            return;
        }

        if (BTNRETRY.equals(key)) {
            // Retry resets the bar to 0 percent and starts it again. onProgress's failure path has
            // already cleared init and set progress to 0, so on the next tick insertData creates a
            // fresh dataset id and recreates the cached table before importing.
            ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
            try {
                IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                proxy.setFieldProperty(bar.getKey(), "percent", 0);
                bar.start();
            } catch (Exception e) {
                // 停止进度条控件
                bar.stop();
                // If the bar cannot restart, the guide is closed without prompting.
                this.getModel().setDataChanged(false);
                this.getView().close();
                log.error("OdsGuideFormPlugin btnretry progressbarap启动失败:{}", e.getMessage());
            }
        }
    }

    /**
     * Per-tab validation for the next button. Leaving tabpageap requires a dataset name, which
     * afterUpload sets from the file name. It records the selected sheet row, clears the cached
     * preview when that row differs from the last one recorded, and reloads the sheet into
     * fieldmeta. For example, moving from sheet 0 to row 2 stores 2 and drops the old preview.
     */
    private void checkData(BeforeClickEvent evt, String currentTab) {
        if ("tabpageap".equals(currentTab)) {
            String name = (String) this.getModel().getValue("name");
            if (StringUtils.isBlank(name)) {
                this.getView().showTipNotification("请上传一个文件，再进行下一步操作");
                evt.setCancel(true);
                return;
            }
            this.getView().setVisible(false, new String[]{BTNCANCEL});
            this.getView().setVisible(true, new String[]{"btnprev"});
            this.getView().setVisible(false, new String[]{"btnprev1"});
            EntryGrid entryGrid = (EntryGrid) this.getView().getControl("viewmetaentry");
            if (entryGrid != null && entryGrid.getSelectRows().length > 0) {
                int[] selectRows = entryGrid.getSelectRows();
                String selectRowsOld = this.getView().getPageCache().get("ods_sheet_selectRows_key_value");
                if (StringUtils.isNotBlank(selectRowsOld) && !selectRowsOld.equals(String.valueOf(selectRows[0]))) {
                    this.getView().getPageCache().put("ods_preView_key_value", null);
                }
                this.getView().getPageCache().put("ods_sheet_selectRows_key_value", String.valueOf(selectRows[0]));
            }
            //准备数据集数据

            setDataSetFileInfo(evt);
        } else if ("tabpageap1".equals(currentTab)) {
            // Leaving the field tab runs the full name and field validation.
            checkFile(evt);
        } else if ("tabpageap2".equals(currentTab)) {
            // Leaving the preview tab only swaps the navigation buttons for the stop button; the
            // progress bar drives the import itself.
            this.getView().setVisible(false, new String[]{"flexpanelap8"});
            this.getView().setVisible(false, new String[]{"btnprev"});
            this.getView().setVisible(false, new String[]{"btnnext"});
            this.getView().setVisible(true, new String[]{"btnstop"});
            log.debug("beforeClick do nothing,当前页签:tabpageap2");
        } else if ("tabpageap3".equals(currentTab)) {
            log.debug("beforeClick do nothing,当前页签:tabpageap3");
        } else {
            log.debug("beforeClick do nothing");
        }
    }

    /**
     * Validates the dataset name and every fieldmeta row in a fixed order, stopping at the first
     * failure with a tip and a cancelled click. All whitespace is removed from the name and
     * written back before matching, so My Data becomes MyData. The result is then checked for
     * allowed characters and against the names of existing datasets.
     */
    private void checkFile(BeforeClickEvent evt) {
        //检查文件
        String nameOld = (String) this.getModel().getValue("name");
        if (StringUtils.isBlank(nameOld)) {
            this.getView().showTipNotification("数据集名称不能为空。");
            evt.setCancel(true);
            return;
        }

        // 去掉字符串中的所有空格
        String name = nameOld.replaceAll("\\s+", "");
        this.getModel().setValue("name", name);

        // 判断输入内容的正则表达式
        if (!Pattern.matches(VALID_NAME_PATTERN, name)) {
            this.getView().showTipNotification("数据集名称仅支持大小写英文字母、汉字、数字、下划线和小数点。");
            evt.setCancel(true);
            return;
        }

        // An exact-match query on gai_cbi_dataset; any hit rejects the name.
        QFilter qfilter = new QFilter("name", "=", name);
        // 查询结果
        DynamicObjectCollection resultDy = QueryServiceHelper.query("gai_cbi_dataset", "id,name", new QFilter[]{qfilter});
        if (CollectionUtils.isNotEmpty(resultDy)) {
            this.getView().showTipNotification("【数据集名称】不能与已有的数据集名称重复");
            evt.setCancel(true);
            return;
        }

        //检查字段信息是否填写完全，数据库类型等
        DynamicObjectCollection fields = this.getModel().getEntryEntity("fieldmeta");
        if (CollectionUtils.isEmpty(fields)) {
            this.getView().showTipNotification("字段列表不能为空。");
            evt.setCancel(true);
            return;
        }

        //检查【字段名称】是否都已填入
        List<DynamicObject> displayNameList = fields.stream().filter(item -> StringUtils.isNotEmpty(item.getString("displayname")))
                .collect(Collectors.toList());
        // Every row must have a non-empty display name; the filtered count differs from the row
        // count when any name is missing.
        if (fields.size() != displayNameList.size()) {
            this.getView().showTipNotification("【字段名称】不能为空");
            evt.setCancel(true);
            return;
        }

        //检查【维度/指标】字段是否至少存在一个维度字段
        List<DynamicObject> dimensionNum = fields.stream().filter(item -> "DIMENSION".equals(item.getString("indextype")))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(dimensionNum)) {
            this.getView().showTipNotification("【维度/指标】字段至少设置一个维度字段");
            evt.setCancel(true);
            return;
        }

        //检查【默认取值】字段是否为空，类型为维度的数值字段不做校验
        List<DynamicObject> emptyDefValue = dimensionNum.stream()
                .filter(item -> StringUtils.isEmpty(item.getString("defaultvalue"))
                        && !"NUM".equals(item.getString("fieldtype")))
                .collect(Collectors.toList());
        // Among dimension rows, text and date ones must have a default value; numeric dimensions
        // are exempt.
        if (CollectionUtils.isNotEmpty(emptyDefValue)) {
            this.getView().showTipNotification("维度类型字段【缺省值】不能为空");
            evt.setCancel(true);
            return;
        }


        List<String> keys = new ArrayList<>(4);
        keys.add("displayname");
        // DataModelUtil returns non-blank text when two rows share a display name, and that text
        // is appended to the message; a blank result means all names are distinct.
        String errorInfotemp = DataModelUtil.ifExistSameRecordInCollection(fields, keys);
        if (!StringUtils.isBlank(errorInfotemp)) {
            evt.setCancel(true);
            this.getView().showTipNotification("字段名称不可重复，序号" + errorInfotemp);
            return;
        }


        // 检查字段名称是否符合要求并生成错误信息
        String invalidNames = fields.stream()
                .map(item -> item.getString("displayname"))
                .filter(StringUtils::isNotEmpty)
                .filter(displayName -> !Pattern.matches(VALID_NAME_PATTERN, displayName))
                .map(invalidName -> String.format("【%s】", invalidName))
                .collect(Collectors.joining());

        if (StringUtils.isNotEmpty(invalidNames)) {
            String notificationMessage = "字段名称仅支持大小写英文字母、汉字、数字、下划线和小数点，以下字段名称不符合要求，请重新修改：\r\n" + invalidNames;
            this.getView().showTipNotification(notificationMessage);
            evt.setCancel(true);
            return;
        }

        // 检查字段名称长度不能超过50并生成错误信息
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
        }


    }

    /**
     * Reloads the uploaded file for the chosen sheet during the next click on the sheet tab. The
     * URL map cached by afterUpload is parsed again and the temp file fetched anew. loadFile with
     * needFields true rebuilds the fieldmeta rows from the header, and the resulting preview is
     * cached for tabSelected. A missing URL or a temp file that cannot be found cancels the click.
     */
    private void setDataSetFileInfo(BeforeClickEvent evt) {
        //准备数据集数据
        String urlMapJson = (String) this.getView().getPageCache().get("ods_file_urlMap_value");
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

        //加载所选sheet页的预览数据
        Map<String, Object> preView = loadFile(content.getInputStream(), 50, true, true, true);

        this.getView().getPageCache().put("ods_preView_key_value", JSONObject.toJSONString(preView));
    }

    /**
     * Each call returns a new name built from a generated long id, so every visit to the preview
     * tab reserves a different table.
     */
    private String createTableName() {
        return "t_cbi_a_" + ID.genLongId();
    }

    /**
     * After field rows are removed, redraws the preview from the file without rebuilding
     * fieldmeta. With isField false the columns come from the remaining rows, and values whose
     * codes no longer match any row are left out of each preview row.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        if (StringUtils.equals("fieldmeta", e.getEntryProp().getName())) {
            Map<String, Object> preView = this.getAttachmentPanelData(50, false, true, true);
            setViewVal(preView);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Hidden after binding so that the back button and the workbook panel appear only once
        // afterUpload or navigation shows them.
        this.getView().setVisible(false, new String[]{"btnprev"});
        this.getView().setVisible(false, new String[]{"flexpanelap7"});
    }

    /**
     * Sets the initial button layout and reads the tenant's maximum upload size, defaulting to 50
     * megabytes. The size string is cached for checkFileSize and the matching error text for
     * upload, and the same number is shown in the instruction label.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.getView().setVisible(false, new String[]{"btnstop"});
        this.getView().setVisible(false, new String[]{"btnfinish"});
        this.getView().setVisible(false, new String[]{"btnprev1"});
        this.getView().setVisible(false, new String[]{"btnnext1"});
        this.getView().setVisible(false, new String[]{BTNRETRY});
        this.getView().setVisible(false, new String[]{"flexpanelap14"});
        String maxSize = SystemPropertyUtils.getPropertyByTenant("chatBi.odsFile.maxSize.default", "50");
        this.getView().getPageCache().put("ods_file_maxSize_value", maxSize);
        Label label = (Label) this.getView().getControl("labelap4");
        String maxSizeStr = String.format("5、文件大小不允许超过%sM", maxSize);
        this.getView().getPageCache().put("ods_file_maxSize_errorMsg", String.format("文件大小不能超过%sM,请重新上传", maxSize));
        label.setText(maxSizeStr);
        Map<String, Object> map = new HashMap<>(2);
        map.put("itime", 50);
        this.getView().updateControlMetadata("progressbarap", map);
    }

    /**
     * 上传前校验文件大小
     *
     * @param evt Upload事件
     */
    @Override
    public void upload(UploadEvent evt) {
        // Checks each uploaded file's reported size before it is accepted; entries that are not
        // LinkedHashMap instances are ignored. The cancel message set alongside the flag is the
        // one prepared in beforeBindData.
        Object[] urls = evt.getUrls();

        if (Objects.nonNull(urls)) {

            for (Object url : urls) {
                if (url instanceof java.util.LinkedHashMap) {
                    Map<String, Object> attUrl = (Map<String, Object>) url;
                    boolean no_status = !checkFileSize(attUrl);
                    evt.setCancel(no_status);
                    evt.setCancelMsg(this.getView().getPageCache().get("ods_file_maxSize_errorMsg"));

                }
            }
        }
    }

    /**
     * Compares the byte size reported by the upload against the cached limit in megabytes. With
     * the default 50 the limit is 50 × 1024 × 1024 = 52,428,800 bytes, so a file of exactly that
     * size passes and one byte more fails.
     */
    private boolean checkFileSize(Map<String, Object> attUrl) {
        Integer size = (Integer) attUrl.get("size");

        int fileMaxSizeValue = Integer.parseInt(this.getView().getPageCache().get("ods_file_maxSize_value"));
        int fileMaxSize = fileMaxSizeValue * 1024 * 1024;
        return size <= fileMaxSize;
    }

    /**
     * 上传完成后读取文件并加载sheet页信息
     *
     * @param evt:UploadEvent
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        // Handles only the first uploaded file. Its URL map is cached as JSON because later steps
        // fetch the temp file again from that URL instead of keeping the stream. The extension is
        // stripped to form the default dataset name. The sheets are then listed and the CSV flag
        // stored for the back-button logic in beforeClick.
        Object[] urls = evt.getUrls();

        if (urls == null || urls.length == 0) {
            return;
        }

        Map<String, Object> urlMap = (Map<String, Object>) urls[0];


        this.getView().getPageCache().put("ods_file_urlMap_value", JSONObject.toJSONString(urlMap));

        TempFileCacheDownloadable.Content content = getContent(urlMap);
        // 判断content是否为空，若为空直接return
        if (content == null) {
            return;
        }
        // Replacing .xlsx before .xls matters: report.xlsx becomes report, whereas the other order
        // would leave reportx. Every occurrence is removed, not only a trailing one.
        String filename = content.getFilename()
                .replace(".xlsx", "")
                .replace(".xls", "")
                .replace(".csv", "");
        this.getView().getPageCache().put("ods_preView_file_name", filename);
        this.getModel().setValue("name", filename);
        setViewMateData(content.getInputStream(), filename);
        // The original file name is tested, since the stripped name no longer carries its
        // extension.
        boolean isCsvType = content.getFilename().endsWith(".csv");
        // 将上传文件是否是 CSV 类型存入页面缓存
        this.getView().getPageCache().put("ods_csv_file_type", String.valueOf(isCsvType));
        if (isCsvType) {
            this.getView().setVisible(true, new String[]{"flexpanelap3"});
            this.getView().setVisible(false, new String[]{"flexpanelap7"});
        } else {
            this.getView().setVisible(false, new String[]{"flexpanelap3"});
            this.getView().setVisible(true, new String[]{"flexpanelap7"});
        }


    }

    /**
     * Lists the workbook's sheets in viewmetaentry and selects the first. With exactly one sheet,
     * or when no sheet names come back, the file is loaded straight away and the guide moves to
     * the field tab. With several sheets, the user picks one and checkData loads it.
     */
    private void setViewMateData(InputStream inputStream, String filename) {
        List<String> sheetNames = ExcelParserUtil.getSheetNames(inputStream);
        if (CollectionUtils.isNotEmpty(sheetNames)) {
            Label countLabel = (Label) this.getControl("filenamelabel");
            if (countLabel != null) {
                countLabel.setText(filename);
            }
            DynamicObjectCollection dycFieldMetas = this.getModel().getEntryEntity("viewmetaentry");
            // Clear existing data
            dycFieldMetas.clear();
            for (int i = 0; i < sheetNames.size(); i++) {
                String sheetName = sheetNames.get(i);
                DynamicObject dyField = dycFieldMetas.addNew();
                dyField.set("sheetname", sheetName);
            }
            Tab tab = (Tab) this.getControl("guidecontent");
            tab.activeTab("tabpageap");
            // Update the entry cache and refresh the view to reflect changes
            this.getModel().updateEntryCache(dycFieldMetas);
            this.getView().updateView("viewmetaentry");
            // 如果dycFieldMetas非空，则选择第一行
            if (dycFieldMetas.size() > 0) {
                EntryGrid entry = (EntryGrid) this.getView().getControl("viewmetaentry");
                // Selecting row 0 gives checkData a selected row to record when the user moves on
                // without choosing.
                entry.selectRows(0);
                //非多sheet页需要直接设置字段元数据
                if (dycFieldMetas.size() == 1) {
                    setDataSetFileInfo();
                }
            }
        } else {
            setDataSetFileInfo();
        }
    }

    /**
     * Same reload as the click-time version, used during upload when no sheet choice is needed;
     * failures show an error but cancel nothing. It also opens tabpageap1 directly. On a first
     * upload no sheet index is cached yet, so loadFile reads sheet 0.
     */
    private void setDataSetFileInfo() {
        //准备数据集数据
        String urlMapJson = (String) this.getView().getPageCache().get("ods_file_urlMap_value");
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

        //加载所选sheet页的预览数据
        Map<String, Object> preView = loadFile(content.getInputStream(), 50, true, true, true);

        this.getView().getPageCache().put("ods_preView_key_value", JSONObject.toJSONString(preView));

        this.getView().setVisible(false, new String[]{BTNCANCEL});
        this.getView().setVisible(true, new String[]{"btnprev"});
        Tab tab = (Tab) this.getControl("guidecontent");
        tab.activeTab("tabpageap1");
    }

    /**
     * Turns the temp upload URL into a temp file cache lookup. The query string is split into
     * name=value pairs, and the configKey and id values select the cached file, so
     * ?configKey=k&id=7 looks up key k with id 7. A null or empty map returns null, and a
     * malformed URL is logged and rethrown as KDException.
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
            String[] p = queryParam.split("=");
            downloadFileParams.put(p[0], p[1]);
        }

        TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
        return content;
    }


    /**
     * 获取附件文件内容
     *
     * @param dataMaxRow 预览的最大数据行数
     * @param isField    是否需要刷新字段信息
     * @param isView     是否需要刷新视图
     * @param needFields 是否需要生成字段元数据
     * @return Map<String, Object>: {"fields": [], "data: []"}
     */
    private Map<String, Object> getAttachmentPanelData(int dataMaxRow, boolean isField, boolean isView, boolean needFields) {
        // Opens the first attachment on the odsfile panel and hands it to loadFile. A saved
        // attachment, one with attPkId, is downloaded in full into memory through the attachment
        // file service. A fresh upload is read from the temp file cache, and its stripped file
        // name is cached again. With no attachment it returns empty fields and data, which
        // setViewVal skips.
        Map<String, Object> result = new HashMap<>(10);
        AttachmentPanel sourceAttachmentPanel = (AttachmentPanel) this.getControl("odsfile");
        List<Map<String, Object>> sourceAttachmentData = sourceAttachmentPanel.getAttachmentData();
        if (CollectionUtils.isNotEmpty(sourceAttachmentData)) {
            Map<String, Object> map = sourceAttachmentData.get(0);
            Object attPkId = map.get("attPkId");
            InputStream inputStream;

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
                    String[] p = queryParam.split("=");
                    downloadFileParams.put(p[0], p[1]);
                }
                TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
                TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));

                String filename = content.getFilename()
                        .replace(".xlsx", "")
                        .replace(".xls", "")
                        .replace(".csv", "");
                this.getView().getPageCache().put("ods_preView_file_name", filename);

                inputStream = content.getInputStream();
            }
            //视图需要进行加载数据
            result = loadFile(inputStream, dataMaxRow, isField, isView, needFields);
        } else {
            /**
             * result: {
             *      "fields": [],
             *      "data": []
             * }
             */
            result.put("fields", new ArrayList<>(0));
            result.put("data", new ArrayList<>(0));
        }
        return result;
    }

    /**
     * Reads one sheet of the file and returns the preview as fields plus data, optionally
     * rebuilding the fieldmeta rows. The header row defines one field per column, coded fcolumn0,
     * fcolumn1 and so on. Each later row up to dataMaxRow is stored by those codes while
     * setFieldType narrows the column type. The preview values are then formatted through the
     * fieldmeta row with the same code.
     */
    private Map<String, Object> loadFile(InputStream inputStream, int dataMaxRow, boolean isField, boolean isView, boolean needFields) {
        Map<String, Object> fileData = new HashMap<>(2);
        List<Map<String, Object>> fields = new ArrayList<>(100);
        List<Map<String, Object>> dataList = new ArrayList<>(100);
        Charset charset = StandardCharsets.UTF_8;
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fieldmeta");

        int selectRows = 0;
        // The sheet index chosen on the first tab; 0 when none was recorded.
        String selectRowsKeyValue = (String) this.getView().getPageCache().get("ods_sheet_selectRows_key_value");
        if (selectRowsKeyValue != null) {
            selectRows = Integer.parseInt(selectRowsKeyValue);
        }

        InputStream countInputStream = null;
        try {
            // The stream is copied to bytes so it can be read twice, once for the rows and once
            // for the full row count. If copying fails, the original stream is used for the rows
            // and the count stream stays null.
            byte[] byteArray = IOUtils.toByteArray(inputStream);
            countInputStream = new ByteArrayInputStream(byteArray);
            inputStream = new ByteArrayInputStream(byteArray);
        } catch (Exception e) {
            //不做任何处理
        }


        List<List<String>> excelData = ExcelParserUtil.readAll(inputStream, charset, dataMaxRow, selectRows);
        if (isView) {
            // The label shows the full count from ExcelCountUtil next to the preview limit, for
            // example 1200 rows imported and the first 50 previewed.
            Integer excelCount = ExcelCountUtil.getExcelCount(countInputStream, selectRows);
            Label countLabel = (Label) this.getControl("label_count");
            if (countLabel != null) {
                countLabel.setText(String.format("导入数据%s条，预览前%s条", excelCount, dataMaxRow));
            }
        }

        //判断excel的每列是否存在非空值
        boolean[] hasNonEmptyValue = getHasNonEmptyValue(excelData);

        //遍历每行
        for (int lineIndex = 0; lineIndex < excelData.size(); lineIndex++) {

            List<String> columns = excelData.get(lineIndex);
            // Row 0 is the header. A blank header cell takes its code as title, so an unnamed
            // third column is titled fcolumn2; whitespace is removed from other titles. A column
            // with no non-blank data cell starts as TEXT; the rest start empty and get their type
            // from setFieldType.
            if (lineIndex == 0) {
                for (int i = 0; i < columns.size(); i++) {
                    Map<String, Object> field = new LinkedHashMap<>(16);
                    String code = "fcolumn" + i;
                    field.put("code", code);
                    String title = StringUtils.isBlank(columns.get(i))
                            ? code : columns.get(i).replaceAll("\\s+", "");
                    field.put("title", title);
                    field.put("fieldtype", hasNonEmptyValue[i] ? "" : "TEXT");
                    fields.add(field);
                }
            } else if (dataMaxRow < 0 || lineIndex <= dataMaxRow) {
                int count = 0;
                Map<String, Object> preData = new HashMap<>(fields.size());
                // No holds the file row number here; it is replaced by a 1-based preview position
                // when the values are formatted.
                preData.put("No", lineIndex);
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


        //处理字段
        List<Map<String, Object>> allFields = new ArrayList<>(100);
        // The # column comes first in every preview grid; if it ends up the only column, the
        // method returns empty lists.
        Map<String, Object> noField = new LinkedHashMap<>();
        noField.put("code", "No");
        noField.put("title", "#");
        noField.put("align", "center");
        noField.put("width", 50);

        allFields.add(noField);
        // Rebuilds the fieldmeta rows: numeric columns become metrics and everything else becomes
        // a dimension, with the same defaults propertyChanged would set for that type. For
        // example, header Amount with values 10 and 12.5 yields a NUM metric formatted as {0}0.00.
        if (isField && needFields) {
            DynamicObjectCollection dycFieldMetas = this.getModel().getEntryEntity("fieldmeta");
            // Clear existing data
            dycFieldMetas.clear();
            // 生成指标字段/维度字段
            for (Map<String, Object> field : fields) {
                DynamicObject dyField = dycFieldMetas.addNew();
                dyField.set("fieldcode", field.get("code"));
                dyField.set("displayname", field.get("title"));
                dyField.set("fieldname", field.get("title"));
                dyField.set("fieldtype", field.get("fieldtype") == null ? "TEXT" : field.get("fieldtype"));
                //所有的数值字段默认为指标字段，其余字段默认为维度字段
                String indextype = "NUM".equals(field.get("fieldtype")) ? "METRIC" : "DIMENSION";
                dyField.set("indextype", indextype);
                String fieldType = (String) dyField.get("fieldtype");
                if ("DIMENSION".equals(indextype)) {
                    if ("TEXT".equals(fieldType)) {
                        dyField.set("defaultvalue", "无");
                        dyField.set("defaultvaluemethod", "none");
                    } else if ("DATE".equals(fieldType)) {
                        dyField.set("defaultvalue", "今年");
                        dyField.set("defaultvaluemethod", "thisYear");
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
            }
            Tab tab = (Tab) this.getControl("guidecontent");
            tab.activeTab("tabpageap");
            // Update the entry cache and refresh the view to reflect changes
            this.getModel().updateEntryCache(dycFieldMetas);
            this.getView().updateView("fieldmeta");
            allFields.addAll(fields);
        } else {
            // Without a rebuild, the grid columns follow the current fieldmeta rows, so renamed
            // display names and deleted rows are reflected even though the file header is
            // unchanged.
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
            Map<String, Object> oldData = dataList.get(i);
            for (Map.Entry<String, Object> entry : oldData.entrySet()) {

                // Each value is formatted by the fieldmeta row whose fieldcode equals the cell's
                // code. Cells with no matching row are left out, and empty ones become null.
                List<DynamicObject> fieldList = entryEntity.stream().filter(item ->
                        StringUtils.isNotBlank(item.getString("fieldcode"))
                                && item.getString("fieldcode").equals(entry.getKey())).collect(Collectors.toList());
                if (fieldList != null && fieldList.size() > 0) {
                    DynamicObject fieldObject = fieldList.get(0);
                    String fieldType = fieldObject.getString("fieldtype");
                    if (entry.getValue() == null || "".equals(entry.getValue())) {
                        newData.put(entry.getKey(), null);
                        continue;
                    }
                    String value = String.valueOf(entry.getValue());
                    // Dates and numbers go through the row's display pattern, so an unparsable
                    // value, or a row without a pattern, previews as null.
                    if ("DATE".equals(fieldType)) {

                        newData.put(entry.getKey(), converterFormatDate(value, fieldObject.getString(DISPLAY_FORMAT_STR)));
                    } else if ("NUM".equals(fieldType)) {

                        newData.put(entry.getKey(), converterFormatNumber(value, fieldObject.getString(DISPLAY_FORMAT_STR)));

                    } else {
                        // Text longer than 256 characters is cut to its first 255; a value of
                        // exactly 256 is kept whole.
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
        if (allFields.size() == 1) {
            /**
             * result: {
             *      "fields": [],
             *      "data": []
             * }
             */
            fileData.put("fields", new ArrayList<>(0));
            fileData.put("data", new ArrayList<>(0));
        } else {
            fileData.put("fields", allFields);
            fileData.put("data", allDataList);
        }
        return fileData;
    }

    /**
     * Formats one preview cell with a numeric display pattern such as {0}0.00. Thousands
     * separators are removed before parsing, so 1,234.5 is read as 1234.5. A blank value or
     * pattern, or any parse or format error, yields null.
     */
    private String converterFormatNumber(String numberStr, String format) {
        if (StringUtils.isBlank(numberStr) || StringUtils.isBlank(format)) {
            return null;
        }
        try {
            numberStr = numberStr.trim().replace(",", "");
            NumberFormater numberFormater = new NumberFormater(format);
            String valueStr = numberFormater.format(new BigDecimal(numberStr));
            return valueStr;
        } catch (Exception e) {
            log.debug("OdsGuideFormPlugin.converterFormatNumber parse转换异常");
        }
        return null;
    }

    /**
     * Renders a date cell with a pattern written in braces. The text between the first { and } is
     * the DateTimeFormatter pattern, so {yyyy/MM/dd} gives yyyy/MM/dd. The formatted value, padded
     * with spaces, replaces the braced part, and the result is trimmed, leaving just the date when
     * the braces are the whole pattern. Values DateUtil cannot parse, and any formatting error,
     * give null.
     */
    private String converterFormatDate(String numberStr, String format) {
        if (StringUtils.isBlank(numberStr) || StringUtils.isBlank(format)) {
            return null;
        }
        try {
            String formatNew;
            int startIndex = format.indexOf('{');
            int endIndex = format.indexOf('}');
            if (startIndex != -1 && endIndex != -1 && endIndex > startIndex) {
                formatNew = format.substring(startIndex + 1, endIndex);
            } else {
                formatNew = format.replace("{", "").replace("}", "");
            }
            LocalDateTime localDateTime = DateUtil.converterShortDateToLocalDateTime(numberStr);
            if (localDateTime == null) {
                return null;
            }
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern(formatNew);
            String dateStr = " " + localDateTime.format(formatter) + " ";
            return format.replace("{" + formatNew + "}", dateStr).trim();
        } catch (Exception e) {
            log.debug("OdsGuideFormPlugin.converterFormatDate parse转换异常");
        }
        return null;
    }

    /**
     * Today's date in yyyy/MM/dd, used as the sample text in displayformat next to the
     * {yyyy/MM/dd} pattern.
     */
    private String getCurrenteDateDisplayFormat() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        return simpleDateFormat.format(new Date());
    }


    /**
     * Marks which header columns have at least one non-blank data cell. The width comes from the
     * header row, data rows are scanned from row 1, and null rows and missing trailing cells are
     * skipped. For header a, b, c with data rows [" ", "x"] and ["", ""] the result is false,
     * true, false.
     */
    private static boolean[] getHasNonEmptyValue(List<List<String>> excelData) {
        if (excelData == null || excelData.isEmpty()) {
            return new boolean[0];
        }

        // 确定数组长度
        List<String> firstRow = excelData.get(0);
        if (firstRow == null) {
            return new boolean[0];
        }

        boolean[] hasNonEmptyValue = new boolean[firstRow.size()];

        // 遍历 excelData 的每一行
        for (int i = 1; i < excelData.size(); i++) {
            List<String> row = excelData.get(i);
            if (row == null) {
                continue;
            }

            // 遍历 hasNonEmptyValue 的每个索引
            for (int j = 0; j < hasNonEmptyValue.length; j++) {
                // 确保索引不越界
                if (j >= row.size()) {
                    continue;
                }

                String cellValue = row.get(j);

                // 检查单元格是否非空并且包含非空白字符
                if (StringUtils.isNotBlank(cellValue)) {

                    hasNonEmptyValue[j] = true; // 如果有任何一个非空且不全是空白字符的值，就标记为 true
                }
            }
        }

        return hasNonEmptyValue;
    }

    /**
     * Narrows a column's type one non-blank cell at a time. The first cell sets the type; any
     * later cell of another type turns it into TEXT. TEXT stays TEXT because a later mismatch sets
     * TEXT again. Values 3, 4.5 and then a date give NUM, NUM, then TEXT.
     */
    private void setFieldType(String column, Map<String, Object> field) {
        if (StringUtils.isBlank(column)) {
            return;
        }
        String newType = determineType(column);
        String currentType = (String) field.get("fieldtype");

        // 如果当前字段类型为空，根据列值直接设置字段类型
        if (StringUtils.isBlank(currentType)) {
            field.put("fieldtype", newType);
        } else {
            // 如果当前字段类型与新列值的类型不同，设置为文本类型
            if (!newType.equals(currentType)) {
                field.put("fieldtype", "TEXT");
            }
        }
    }

    /**
     * Numbers are tested before dates, so a value that both isNumeric and DateUtil accept is typed
     * NUM.
     */
    private String determineType(String column) {
        if (isNumeric(column)) {
            return "NUM"; // numeric
        } else if (DateUtil.converterShortDateToLocalDateTime(column) != null) {
            return "DATE"; // date
        } else {
            return "TEXT"; // other types
        }
    }

    /**
     * Accepts an optional sign, digits, an optional fraction with at least one digit and an
     * optional exponent, after trimming and deleting every comma. 1,234.5 and -2e3 pass; .5, 1.
     * and 12% fail.
     */
    private static boolean isNumeric(String input) {
        // 如果有千分位逗号，先将其去除
        input = input.trim().replace(",", "");

        // 匹配整数、小数和科学计数法的正则表达式
        String numericPattern = "^[-+]?[0-9]+(\\.[0-9]+)?([eE][-+]?[0-9]+)?$";

        // 匹配
        return Pattern.matches(numericPattern, input);
    }

    /**
     * 将string转换成数字
     * 有限位小数的格式才面向数字字段
     */
    private BigDecimal converterNumeric(String str) {
        // Converts an import cell for a NUM column; a blank cell gives null. Non-zero values are
        // returned as parsed, and a zero keeps the decimal places written in the cell, so 0.00 has
        // scale 2. Text that BigDecimal rejects is tried again with the default-locale
        // NumberFormat and returned as a BigDecimal built from a double. If that also fails, the
        // result is null.
        if (StringUtils.isBlank(str)) {
            return null;
        }

        try {
            str = str.trim().replace(",", "");
            BigDecimal bigDecimal = new BigDecimal(str);
            if (bigDecimal.compareTo(BigDecimal.ZERO) != 0) {
                return bigDecimal;
            }

            //获取小数点后的位数
            String[] parts = str.split("\\.");
            int scale = parts.length > 1 ? parts[1].length() : 0;

            // 按小数位数设置标度
            BigDecimal decimal = bigDecimal.
                    setScale(scale, RoundingMode.UNNECESSARY);
            return decimal;
        } catch (Exception e) {
            log.debug("converterNumeric bigDecimal转换数字异常：", e.getMessage());
        }

        try {
            NumberFormat numberFormat = NumberFormat.getInstance();
            Number number = numberFormat.parse(str);
            return BigDecimal.valueOf(number.doubleValue());
        } catch (Exception e) {
            //不当问题，日志打印debug
            log.debug("converterNumeric numberFormat转换数字异常：", e.getMessage());
            return null;
        }

    }

    /**
     * Draws the preview only when both fields and data are non-empty; otherwise nothing is sent to
     * the grid.
     */
    private void setViewVal(Map<String, Object> map) {
        List<Map<String, Object>> fields = (List<Map<String, Object>>) map.get("fields");
        List<Map<String, Object>> values = (List<Map<String, Object>>) map.get("data");
        if (CollectionUtils.isEmpty(fields) || CollectionUtils.isEmpty(values)) {
            return;
        }
        createGrid(fields);
        setGridData(fields, values);
    }

    /**
     * Asks the client to rebuild the viewentry columns by invoking its createGridColumns method
     * with the definitions from createColumns; setViewVal sends this before the rows.
     */
    private void createGrid(List<Map<String, Object>> colNames) {
        Map<String, Object> meta = new HashMap<>(8);
        meta.put("key", "viewentry");
        meta.put("methodname", "createGridColumns");
        Map<String, Object> args = new HashMap<>();
        args.put("columns", this.createColumns(colNames));
        meta.put("args", new Map[]{args});
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("InvokeControlMethod", meta);
    }

    /**
     * Builds one visible column per field, keyed by title. A repeated title gets an underscore and
     * its position appended, so titles a, a, a become a, a_1, a_2. getDataIndex applies the same
     * rule so the row data lines up. The map here serves to detect repeats.
     */
    public List<Map<String, Object>> createColumns(List<Map<String, Object>> colNames) {
        Map<String, Integer> dataIndex = new LinkedHashMap<>(8);
        List<Map<String, Object>> cols = new ArrayList<>(8);
        for (int i = 0; i < colNames.size(); i++) {
            Map<String, Object> fieldMap = colNames.get(i);
            String dataIndexKey = (String) fieldMap.get("title");
            String viewKey = (String) fieldMap.get("title");
            if (dataIndex.containsKey(dataIndexKey)) {
                dataIndexKey = dataIndexKey + "_" + i;
            }
            dataIndex.put(dataIndexKey, i + 2);
            cols.add(createColumn(dataIndexKey, viewKey));
        }
        return cols;
    }

    /**
     * The header is wrapped in a LocaleString, while dataIndex stays the plain key that
     * getDataIndex also produces.
     */
    public Map<String, Object> createColumn(String dataIndexKey, String viewKey) {
        Map<String, Object> map = new HashMap<>();
        map.put("visible", true);
        map.put("dataIndex", dataIndexKey);
        map.put("header", new LocaleString(viewKey));
        return map;
    }

    /**
     * Sends at most 50 preview rows to the viewentry grid as one unpaged block. Each row becomes a
     * list of values in the order of the field codes collected by getDataIndex, starting with No.
     * datacount reports the full number of rows passed in.
     */
    private void setGridData(List<Map<String, Object>> colNames, List<Map<String, Object>> rs) {
        Map<String, Object> data = new HashMap<>(10);
        List<String> colOrder = new ArrayList<>(16);
        data.put("dataindex", getDataIndex(colNames, colOrder));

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
        data.put("isSelectedAll", false);
        data.put("isSplitPage", false);
        data.put("pagerows", "1");
        data.put("pageindex", 1);
        data.put("pagecount", 1);
        data.put("realPageCount", 1);
        data.put("rowcount", 50);
        IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
        clientViewProxy.setEntryProperty("viewentry", "data", data);
    }

    /**
     * Maps each column key to its position using the same title and repeat suffix as
     * createColumns, and fills colOrder with the field codes in that order. For titles #, a, a it
     * maps # to 0, a to 1 and a_2 to 2, and colOrder holds No followed by the two codes.
     */
    private Map<String, Integer> getDataIndex(List<Map<String, Object>> colNames, List<String> colOrder) {
        Map<String, Integer> dataIndex = new LinkedHashMap<>(8);
        for (int i = 0; i < colNames.size(); i++) {
            Map<String, Object> nameMap = colNames.get(i);
            String key = (String) nameMap.get("title");
            if (dataIndex.containsKey(key)) {
                key = key + "_" + i;
            }
            dataIndex.put(key, i);
            colOrder.add((String) nameMap.get("code"));
        }
        return dataIndex;
    }

    /**
     * 新建数据后启动进度条
     *
     * @param e: EventObject
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Starts the progress bar that drives onProgress at 0 percent when new data is created. If
        // the bar cannot start, the guide closes without a prompt.
        ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
        try {
            IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
            proxy.setFieldProperty(bar.getKey(), "percent", 0);
            bar.start();
        } catch (Exception e1) {
            // 停止进度条控件
            bar.stop();
            this.getModel().setDataChanged(false);
            this.getView().close();
            log.error("OdsProgressPlugin afterCreateNewData 失败:{}", e1.getMessage());
        }
    }


    /**
     * Called on each progress tick, and each call runs one step of insertData. The first step
     * creates the dataset and table; later steps insert one batch each and advance the cached
     * progress shown on the bar and label. At 100 the bar stops, the finished panel appears and
     * the file is attached to the new dataset. Any failure shows the reason with a retry button,
     * resets init and progress and deletes what was written.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
        try {
            this.insertData();

            String progress = (String) this.getView().getPageCache().get("progress");
            if (StringUtils.isBlank(progress)) {
                progress = "10";
            }
            progressEvent.setProgress(Integer.parseInt(progress));
            Label label = (Label) this.getView().getControl("progresstag");
            label.setText(progress + "%");
            if (Integer.parseInt(progress) >= 100) {
                // 停止进度条控件
                bar.stop();
                this.getView().setVisible(false, new String[]{"flexpanelap11"});
                this.getView().setVisible(true, new String[]{"flexpanelap8"});
                this.getView().setVisible(false, new String[]{"btnstop"});
                this.getView().setVisible(true, new String[]{"btnfinish"});
                bindAttachment();
            }
        } catch (Exception e) {
            // 停止进度条控件
            bar.stop();
            this.getView().showTipNotification("数据导入失败");
            this.getView().setVisible(false, new String[]{"flexpanelap11"});
            this.getView().setVisible(false, new String[]{"flexpanelap8"});
            this.getView().setVisible(false, new String[]{"btnstop"});
            this.getView().setVisible(false, new String[]{"btnfinish"});
            this.getView().setVisible(true, new String[]{BTNRETRY});
            this.getView().setVisible(true, new String[]{BTNCANCEL});
            this.getView().setVisible(true, new String[]{FLEXPANELAP_14});
            Label label = (Label) this.getView().getControl(LABELAP_7);
            label.setText("失败原因：" + e.getMessage());
            // Clearing init makes the next insertData, after a retry, start over with a new
            // dataset id and a recreated table.
            this.getView().getPageCache().put("init", null);
            this.getView().getPageCache().put("progress", "0");
            this.datasetDel();
            log.error("OdsGuideFormPlugin onProgress数据导入失败:{}", e.getMessage());
        }


    }

    /**
     * Saves the panel's uploaded attachments against the gai_cbi_dataset record that insertData
     * created, using the dataset id cached there.
     */
    private void bindAttachment() {

        String appId = "ai";
        String formId = "gai_cbi_dataset";
        long datasetId = Long.parseLong((String) this.getView().getPageCache().get("ods_datasetId_key_value"));

        Map<String, Object> attachmentMap = new HashMap<>(1);

        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("odsfile");
        List<Map<String, Object>> attachmentData = attachmentPanel.getAttachmentData();
        attachmentMap.put("odsfile", attachmentData);
        AttachmentServiceHelper.saveTempAttachments(formId, datasetId, appId, attachmentMap);
    }

    /**
     * Performs one import step per call, chosen by the cached init flag. While init is blank, it
     * seeds progress with 10 when none is cached, then allocates and caches a new dataset id. It
     * then writes the dataset, language and field rows and creates the table, which sets init.
     * Later calls reuse the cached id and import the next batch. The field rows are rebuilt from
     * fieldmeta on every call, each time with new entry ids.
     */
    private void insertData() {
        try {
            AttachmentPanel sourceAttachmentPanel = (AttachmentPanel) this.getControl("odsfile");
            List<Map<String, Object>> sourceAttachmentData = sourceAttachmentPanel.getAttachmentData();
            String init = (String) this.getView().getPageCache().get("init");
            long datasetId;
            if (StringUtils.isBlank(init)) {
                String progress = (String) this.getView().getPageCache().get("progress");
                if (StringUtils.isBlank(progress)) {
                    this.getView().getPageCache().put("progress", "10");
                }
                datasetId = ORM.create().genLongId("gai_cbi_dataset");
                this.getView().getPageCache().put("ods_datasetId_key_value", String.valueOf(datasetId));
            } else {
                datasetId = Long.parseLong((String) this.getView().getPageCache().get("ods_datasetId_key_value"));
            }
            List<Map<String, Object>> fieldMeta = new ArrayList<>(16);
            //获取字段数据
            List<Object[]> dsMetaData = getDsMetaData(fieldMeta, datasetId);
            //获取表名
            String tableName = (String) this.getView().getPageCache().get("ods_tableName_key_value");
            if (StringUtils.isBlank(init)) {
                datasetInsert(dsMetaData, datasetId, tableName);
                createImportTable(fieldMeta, tableName);
            } else {
                importData(sourceAttachmentData, fieldMeta, tableName);

            }
        } catch (Exception e) {
            // Progress is marked 100 before rethrowing; onProgress's failure handler then replaces
            // it with 0.
            this.getView().getPageCache().put("progress", "100");
            log.error("OdsGuideProgressPlugin insertData 数据库插入数据失败:{}", e.getMessage());
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * Walks fieldmeta in order and produces two views of it: simple maps for table creation and
     * import, and one positional row per field for t_gai_cbi_dataset_meta. Rows are numbered from
     * 1. A missing index type is stored as DIMENSION and a missing defaultmethod as an empty
     * string.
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
            fieldMap.put("defaultmethod", field.get("defaultmethod"));
            fieldMap.put("defaultvalue", field.get("defaultvalue"));
            fieldMap.put("displayformat", field.get("displayformat"));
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
     * Imports one batch into the dataset table. The whole sheet is read again on every call and
     * split into header fields and data rows keyed by fcolumn code. The rows from batchCheckIndex
     * up to batchCheckLength further are converted by type and inserted with new FIDs. The end
     * position and the share of rows done are cached for the next call and for onProgress.
     */
    private void importData(List<Map<String, Object>> sourceAttachmentData, List<Map<String, Object>> fieldMeta, String tableName) {
        InputStream inputStream = null;
        if (CollectionUtils.isNotEmpty(sourceAttachmentData)) {
            Map<String, Object> map = sourceAttachmentData.get(0);
            Object attPkId = map.get("attPkId");

            // Same two sources as getAttachmentPanelData: a saved attachment downloaded into
            // memory, or the temp upload cache.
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
                    String[] p = queryParam.split("=");
                    downloadFileParams.put(p[0], p[1]);
                }
                TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
                TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
                inputStream = content.getInputStream();
            }
        }
        if (inputStream == null) {
            return;
        }
        List<Map<String, Object>> fields = new ArrayList<>(100);
        List<Map<String, Object>> dataList = new ArrayList<>(100);
        Charset charset = Charset.forName("UTF-8");


        // Uses the sheet recorded on the first tab, or sheet 0.
        int selectRows = 0;
        String selectRowsKeyValue = (String) this.getView().getPageCache().get("ods_sheet_selectRows_key_value");
        if (selectRowsKeyValue != null) {
            selectRows = Integer.parseInt(selectRowsKeyValue);
        }

        List<List<String>> excelData = ExcelParserUtil.readAll(inputStream, charset, 0, selectRows);


        //遍历每行
        for (int lineIndex = 0; lineIndex < excelData.size(); lineIndex++) {

            List<String> columns = excelData.get(lineIndex);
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
        // With no fields or no data rows there is nothing to insert, so progress jumps to 100 and
        // onProgress finishes.
        if (CollectionUtils.isEmpty(fieldMeta) || CollectionUtils.isEmpty(dataList)) {
            this.getView().getPageCache().put("progress", "100");
            return;
        }
        List<Object[]> tableData = new ArrayList<>(fieldMeta.size());

        // createImportTable seeds both keys with 0 and 10000 before the first batch.
        Integer batchCheckIndex = Integer.parseInt((String) this.getView().getPageCache().get("batchCheckIndex"));
        Integer batchCheckLength = Integer.parseInt((String) this.getView().getPageCache().get("batchCheckLength"));

        if (batchCheckIndex == null) {
            batchCheckIndex = 0;
        }
        if (batchCheckLength == null) {
            batchCheckLength = 10000;
        }
        // The batch end is clamped to the row count: with 25,000 rows the batches are 0 to 10,000,
        // 10,000 to 20,000 and 20,000 to 25,000.
        Integer endCheckIndex = batchCheckIndex + batchCheckLength;
        if (batchCheckIndex + batchCheckLength >= dataList.size()) {
            endCheckIndex = dataList.size();
        }

        List<Map<String, Object>> subList = dataList.subList(batchCheckIndex, endCheckIndex);

        List<Map<String, Object>> allDataList = new ArrayList<>(100);
        for (int i = 0; i < subList.size(); i++) {
            Map<String, Object> newData = new HashMap<>(30);
            Map<String, Object> oldData = subList.get(i);
            for (Map.Entry<String, Object> entry : oldData.entrySet()) {

                List<Map<String, Object>> fieldList = fieldMeta.stream().filter(item ->
                        StringUtils.isNotBlank((String) item.get("fieldcode"))
                                && item.get("fieldcode").equals(entry.getKey())).collect(Collectors.toList());
                if (fieldList.size() > 0) {
                    Map<String, Object> fieldObject = fieldList.get(0);
                    String fieldType = (String) fieldObject.get("fieldtype");
                    String value = null;
                    if (entry.getValue() != null) {
                        value = String.valueOf(entry.getValue());
                    }

                    // Dates are stored as the LocalDateTime that DateUtil parses and numbers via
                    // converterNumeric. Text over 256 characters is cut to 255, within the
                    // VARCHAR(520) column that createImportTable defines.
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


        //插入数据
        for (Map<String, Object> data : allDataList) {

            // Each row starts with a new FID, followed by the values in fieldMeta order, so the
            // column list built below must follow the same order; a field the row lacks
            // contributes null.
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


        //创建数据
        String insertSql = String.format("insert into %s (%s) values (%s)", tableName, String.join(",", fieldStrList), String.join(",", symbolList));
        if (tableData.size() > 0) {
            DB.executeBatch(DBRoute.of("aidb"), insertSql, tableData);
        }

        // Storing the end index makes the next tick continue where this batch stopped.
        this.getView().getPageCache().put("batchCheckIndex", String.valueOf(endCheckIndex));
        this.getView().getPageCache().put("batchCheckLength", String.valueOf(batchCheckLength));
        // Progress is the imported share, rounded down to two decimals, times 100, and never below 10.
        // With 25,000 rows the three batches report 40, 80 and 100; onProgress stops the bar once
        // the value reaches 100.
        BigDecimal progress = new BigDecimal(endCheckIndex).
                divide(new BigDecimal(dataList.size()), 2, BigDecimal.ROUND_DOWN).
                multiply(new BigDecimal(100));
        if (progress.compareTo(new BigDecimal(10)) < 0) {
            progress = new BigDecimal(10);
        }
        this.getView().getPageCache().put("progress", progress.intValue() + "");
    }

    /**
     * Recreates the dataset's table. Any table of that name listed in KSQL_USERTABLES is dropped,
     * then one is created with a BIGINT FID key and a column per field: DATE maps to DATETIME, NUM
     * to DECIMAL(30,10), others to VARCHAR(520). Create and modify time columns are appended, so
     * fields fcolumn0 and fcolumn1 give FID, fcolumn0, fcolumn1, FCREATETIME, FMODIFYTIME. Setting
     * init and the batch keys afterwards routes the next tick to importData from row 0.
     */
    private void createImportTable(List<Map<String, Object>> fieldMeta, String tableName) {


        // 构建删除表的 SQL 语句
        String dropTableSql = String.format("IF  EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') " + " drop table %s;", tableName, tableName);

        // 执行删除表的 SQL 语句
        DB.execute(DBRoute.of("aidb"), dropTableSql);

        // 构建创建表的 SQL 语句
        StringBuilder tableSql = new StringBuilder(String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') " + " CREATE TABLE %s (FID BIGINT primary key, ", tableName, tableName));

        // 创建一个列字符串列表，预先分配大小
        List<String> columnStrList = new ArrayList<>(fieldMeta.size());

        // 处理字段元数据
        for (Map<String, Object> field : fieldMeta) {
            // 根据字段类型生成相应的列定义
            if (field.get("fieldtype") != null && "DATE".equals(field.get("fieldtype"))) {
                columnStrList.add(String.format("%s DATETIME DEFAULT GETDATE() ", field.get("fieldcode")));
            } else if (field.get("fieldtype") != null && "NUM".equals(field.get("fieldtype"))) {
                columnStrList.add(String.format("%s DECIMAL(30,10) DEFAULT 0 ", field.get("fieldcode")));
            } else {
                columnStrList.add(String.format("%s VARCHAR(520) DEFAULT '' ", field.get("fieldcode")));
            }
        }

        // 添加两个默认的列
        columnStrList.add("FCREATETIME DATETIME DEFAULT GETDATE() ");
        columnStrList.add("FMODIFYTIME DATETIME DEFAULT GETDATE() ");

        // 将所有列定义添加到表 SQL 语句中
        tableSql.append(String.join(",", columnStrList)).append(" );");

        // 执行创建表的 SQL 语句
        DB.execute(DBRoute.of("aidb"), tableSql.toString());

        // 设置初始化标志
        this.getView().getPageCache().put("init", "1");
        // 设置批处理索引
        this.getView().getPageCache().put("batchCheckIndex", "0");
        // 设置批处理长度
        this.getView().getPageCache().put("batchCheckLength", "10000");

    }

    /**
     * Writes the dataset header row, then its name row in t_gai_cbi_dataset_l, then one metadata
     * row per field; datasetDel removes all three by dataset id.
     */
    private void datasetInsert(List<Object[]> dsMetaData, long datasetId, String tableName) {
        int status = 4;
        datasetInfoInsert(datasetId, tableName, status);
        datasetLInsert(datasetId);
        datasetMetaInsert(dsMetaData);
    }

    /**
     * Undoes an import. Without a cached dataset id nothing has been created, and it returns.
     * Otherwise it deletes the header, language and metadata rows whose fid equals that id, since
     * getDsMetaData and datasetLInsert store it in their fid columns. It then drops the import
     * table if KSQL_USERTABLES lists it.
     */
    private void datasetDel() {
        if (this.getView().getPageCache().get("ods_datasetId_key_value") == null) {
            return;
        }
        long datasetId = Long.parseLong((String) this.getView().getPageCache().get("ods_datasetId_key_value"));
        String tableName = (String) this.getView().getPageCache().get("ods_tableName_key_value");

        String deleteSql1 = String.format("DELETE FROM %s WHERE fid = %s", "t_gai_cbi_dataset", datasetId);
        DB.execute(DBRoute.of("aidb"), deleteSql1);

        String deleteSql2 = String.format("DELETE FROM %s WHERE fid = %s", "t_gai_cbi_dataset_l", datasetId);
        DB.execute(DBRoute.of("aidb"), deleteSql2);

        String deleteSql3 = String.format("DELETE FROM %s WHERE fid = %s", "t_gai_cbi_dataset_meta", datasetId);
        DB.execute(DBRoute.of("aidb"), deleteSql3);

        // 构建删除表的 SQL 语句
        String dropTableSql = String.format("IF  EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') " + " drop table %s;", tableName, tableName);

        // 执行删除表的 SQL 语句
        DB.execute(DBRoute.of("aidb"), dropTableSql);

    }

    /**
     * One batch insert covering every field row built by getDsMetaData.
     */
    private static void datasetMetaInsert(List<Object[]> dsMetaData) {
        List<String> dsMetaFieldStrList = Arrays.asList(DS_META_FIELD_ARRAY);
        List<String> dsSymbolList = Arrays.asList(DS_SYMBOL_ARRAY10);

        // 写入数据集元数据表
        String insertSql = String.format("insert into %s (%s) values (%s)", "t_gai_cbi_dataset_meta", String.join(",", dsMetaFieldStrList), String.join(",", dsSymbolList));
        DB.executeBatch(DBRoute.of("aidb"), insertSql, dsMetaData);
    }

    /**
     * Stores the dataset name under locale zh_CN only, with its own generated primary key and the
     * dataset id as fid.
     */
    private void datasetLInsert(long datasetId) {
        List<Object> rowList0 = new ArrayList<>(4);
        rowList0.add(ORM.create().genLongId("gai_cbi_dataset"));
        rowList0.add(datasetId);
        rowList0.add("zh_CN");
        rowList0.add(this.getModel().getValue("name"));
        List<Object[]> tableData0 = new ArrayList<>(4);
        tableData0.add(rowList0.toArray());
        List<String> fieldStrList0 = Arrays.asList(FIELD_ARRAY);
        List<String> symbolList0 = Arrays.asList(SYMBOL_ARRAY4);
        // 写入数据集多语言表
        String insertSql0 = String.format("insert into %s (%s) values (%s)", "t_gai_cbi_dataset_l", String.join(",", fieldStrList0), String.join(",", symbolList0));
        DB.executeBatch(DBRoute.of("aidb"), insertSql0, tableData0);
    }

    /**
     * Builds the single t_gai_cbi_dataset row in DATASET_FIELD_ARRAY order. The values are the
     * dataset id, the ODS source type, the name, the id again as source id, the table name, the
     * given status, enabled flag 1 and the current time for creation and modification. The current
     * user follows as creator and modifier, then the chosen sheet index (0 when none) and a new
     * dataset number.
     */
    private void datasetInfoInsert(long datasetId, String tableName, int status) {
        List<Object> rowList = new ArrayList<>(16);
        rowList.add(datasetId);
        rowList.add(SourceTypeEnum.ODS_SOURCE.getValue());
        rowList.add(this.getModel().getValue("name"));
        rowList.add(datasetId);
        rowList.add(tableName);
        rowList.add(status);
        rowList.add(1);
        rowList.add(new Date());
        rowList.add(new Date());
        Long userId = RequestContext.get().getCurrUserId();
        rowList.add(userId);
        rowList.add(userId);
        String selectRowsKeyValue = (String) this.getView().getPageCache().get("ods_sheet_selectRows_key_value");
        selectRowsKeyValue = StringUtils.isBlank(selectRowsKeyValue) ? "0" : selectRowsKeyValue;
        rowList.add(selectRowsKeyValue);
        rowList.add(createDataSetNumber());
        List<Object[]> tableData1 = new ArrayList<>(4);
        tableData1.add(rowList.toArray());
        List<String> fieldStrList1 = Arrays.asList(DATASET_FIELD_ARRAY);
        List<String> symbolList1 = Arrays.asList(SYMBOL_ARRAY9);
        // 创建数据集
        String insertSql1 = String.format("insert into %s (%s) values (%s)", "t_gai_cbi_dataset", String.join(",", fieldStrList1), String.join(",", symbolList1));
        DB.executeBatch(DBRoute.of("aidb"), insertSql1, tableData1);
    }

    /**
     * Builds today's dataset number from ds, the date as yyyyMMdd and a three-digit sequence. The
     * highest existing number containing the prefix is read, and if there is none the sequence is
     * 001. Otherwise the prefix is removed and the rest incremented, so a last number ending in
     * 007 yields 008.
     */
    private String createDataSetNumber() {
        // 创建日期格式化对象，格式为 yyyyMMdd
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        // 生成前缀：ds + 当前日期
        String prefix = String.format("%s%s", "ds", dateFormat.format(new Date()));
        // 构建SQL查询语句，用于查询包含当前前缀的编号，并按降序排列
        String sql = "select fnumber from t_gai_cbi_dataset where fnumber like '%" + prefix + "%' order by fnumber desc";

        // 执行SQL查询，获取最后一个编号
        String lastNumber = DB.query(DBRoute.of("aidb"), sql, (ResultSet rs) -> {
            if (rs.next()) {
                return rs.getString("fnumber");
            } else {
                return "";
            }
        });

        String seq = "";
        // 如果没有查询到最后一个编号，说明是首次生成该前缀的序列号
        if (kd.bos.util.StringUtils.isEmpty(lastNumber)) {
            seq = "001"; // 初始序列号为001
        } else {
            // 移除前缀，得到后缀编号
            seq = lastNumber.replace(prefix, "");
            // 将后缀编号转换为整数
            int seqNumber = Integer.parseInt(seq);
            // 序列号加1并格式化为3位数字
            seq = String.format("%03d", seqNumber + 1);
        }

        // 构建并返回最终的编号：前缀 + 序列号
        return String.format("%s%s", prefix, seq);
    }


}
