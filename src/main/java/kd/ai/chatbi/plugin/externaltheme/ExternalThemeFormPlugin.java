/*
 * Backs the external theme bill form. It gives new and copied records a unique
 * "theme"+date+sequence number and drives a side tab strip whose panels restyle on click. It
 * imports Excel uploads into the business-term, prompt, recommended-question, case-set and
 * field-semantic grids, and builds a downloadable error workbook plus a modal log when rows fail.
 * Save, announce, offline, entry and close operations are gated by duplicate, required-column,
 * length, icon and permission checks. Shared page-cache keys steer the flow: "edit" forces edit
 * mode and unlocks grid operation columns, and "import" is "load" during an upload so
 * propertyChanged skips its per-row checks. Child dialogs return their results through
 * closedCallBack, matched by callback id.
 */
package kd.ai.chatbi.plugin.externaltheme;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import kd.ai.chatbi.common.SQLValidatorUtil;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.constants.ChatBiConstant;
import kd.ai.chatbi.common.entity.DataCaseSetEntryDTO;
import kd.ai.chatbi.common.entity.DataShowConfigEntryDTO;
import kd.ai.chatbi.common.entity.DataThemeBusinessEntryDTO;
import kd.ai.chatbi.common.entity.DataThemeFieldEntryDTO;
import kd.ai.chatbi.common.enums.ExternalThemeStatusEnum;
import kd.ai.chatbi.common.enums.SingleThemeStatusEnum;
import kd.ai.chatbi.common.enums.VectorTypeEnum;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.SearchService;
import kd.ai.chatbi.service.SingleThemeService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.ai.chatbi.utils.PathUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.RWTableInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.api.model.DBInstance;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.tools.DataBaseSystemTableInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * 外部主题发布
 *
 */
public class ExternalThemeFormPlugin extends AbstractFormPlugin implements ClickListener, AfterF7SelectListener, BeforeF7SelectListener, UploadListener, RowClickEventListener, CellClickListener {
	/**
	 * Shared by the static helpers, which cannot reach an instance logger; parse and workbook
	 * failures are logged here before a KDBizException replaces them.
	 */
	private final static Log logger = LogFactory.getLog(ExternalThemeFormPlugin.class);
    private final static String BTN_SAVE = "btn_save"; // 保存按钮 [视图态不显示]

    private final static String BTN_MODIFY = "btn_modify"; // 编辑按钮 [仅查看态时才显示]

    private final static String BTN_ANNOUNCED = "btn_announce"; // 发布按钮

    private final static String BTN_OFFLINE = "btn_offline"; // 下线按钮

    /**
     * Keys of the clickable side panels. click and changeTabStatus use them, and TAB_MAP links
     * each one to a page of the "tabap" tab control.
     */
    private final static String FLEX_TABLE_FIELD = "tab_field";

    private final static String FLEX_TABLE_BUSINESS = "tab_business";

    private final static String FLEX_TABLE_PROMPT = "tab_prompt";

    private final static String FLEX_TABLE_DATASET = "tab_dataset";

    private final static String FLEX_TABLE_SHOWCONFIG = "tab_showconfig";

    /**
     * Key of the dataset F7 field. afterBindData disables it once the bill is announced, and
     * setDataSetEntityInfo reads the selected dataset from it.
     */
    private final static String DATASET = "dataset";

    private final static String DATASET_SYNCSTATUS = "syncstatus";

    /**
     * Keys of the entry grids that the imports fill and the checks validate; the same keys are
     * passed to getEntryEntity and getControl.
     */
    private final static String ENTRYENTITY_FIELD = "field_entryentity";

    private final static String ENTRYENTITY_BUSINESS = "business_entryentity";

    private final static String ENTRYENTITY_PROMPT = "prompt_entryentity";

    private final static String ENTRYENTITY_SHOWCONFIG = "showconfig_entryentity";

    /**
     * Column keys of the field semantic grid. ENTRY_FIELD_ORIGIN_NAME plus ENTRY_FIELD_INDICATOR
     * form the match key used by the semantic import.
     */
    private final static String ENTRY_FIELD_ID = "field_id"; // 主题字段id

    private final static String ENTRY_FIELD_DESC = "field_desc"; // 字段描述

    private final static String ENTRY_FIELD_SYNONYMS = "field_synonyms"; // 字段同义词

    private final static String ENTRY_FIELD_DATASET_CONFIGID = "field_dataset_configid";  //字段原数据集配置id

    private final static String ENTRY_FIELD_DATASET_ID = "field_datasetid"; // 字段原数据集id

    /**
     * A row whose status equals "disable" counts as invalid: it shows the status column and is the
     * only kind of row the clear_field operation deletes.
     */
    private final static String ENTRY_FIELD_STATUS = "field_status";    //字段状态

    private final static String ENTRY_FIELD_ORIGIN_NAME = "field_originname"; // 字段原始名

    private final static String ENTRY_FIELD_INDICATOR = "field_indicator"; // 字段数据类型

    private final static String ENTRY_FIELD_NAME = "field_name"; //字段名称

    private final static String ENTRY_FIELD_NUMBER = "field_number";    //字段编码

    private final static String ENTRY_PROMPT_NAME = "prompt_name_tag"; // 业务提示词标记 name_tag

    /**
     * Evaluates to "callback_editText_prompt_name_tag", the same id click() builds for this
     * column, so closedCallBack can tell which cell a text dialog was editing.
     */
    private final static String CALLBACK_EDITTEXT_PROMPTNAME = String.format("%s_%s", "callback_editText", ENTRY_PROMPT_NAME);

    private final static String ENTRY_SAMPLE_QUESTION = "prompt_question_tag"; // 示例问题标记 name_tag

    /**
     * Evaluates to "callback_editText_prompt_question_tag" and pairs with the sample-question
     * column the same way.
     */
    private final static String CALLBACK_EDITTEXT_QUESTION = String.format("%s_%s", "callback_editText", ENTRY_SAMPLE_QUESTION);

    private final static String ENTRY_DATASET_NAME = "dataset_name"; // 数据集名称

    private final static String ENTRY_DATASET_TYPE = "dataset_type"; // 数据集类型

    private final static String ENTRY_DATASET_STATUS = "dataset_status"; // 数据集状态

    /**
     * Read with toString and Long.parseLong in cellClick, so the cell must hold a value whose text
     * is a whole number.
     */
    private final static String ENTRY_DATASET_ID = "datasetid"; // 数据集id

    private final static String ENTRY_DATASET_SYNCSTATUS = "dataset_syncstatus"; // 数据集同步状态

    /**
     * Label that setPromptLimitLabel rewrites with the prompt character limit and how much of it
     * is left.
     */
    private final static String LABEL_PROMPT_LIMIT = "label_prompt_limit";

    private final static String LABEL_FILED = "label_field";

    private final static String LABEL_DATASET = "label_dataset";

    private final static String LABEL_FILED_TIP = "label_field_tip";

    private final static String LABEL_BUSINESS = "label_business";

    private final static String LABEL_BUSINESS_TIP = "label_business_tip";

    private final static String LABEL_PROMPT = "label_prompt";

    private final static String LABEL_PROMPT_TIP = "label_prompt_tip";

    private final static String LABEL_DATASET_TIP = "label_dataset_tip";

    private final static String LABEL_SHOWCONFIG = "label_showconfig";

    private final static String LABEL_SHOWCONFIG_TIP = "label_showconfig_tip";

    /*
    同义词分割字符串
     */
    private final static String SPLIT_STR = "，";

    /*
    左侧标签
     */
    private final static Map<String, String> TAB_MAP = new HashMap<>();

    /**
     * Inverse of TAB_MAP, from tab page key to panel key; the modify operation uses it to
     * re-highlight the panel of the page currently shown.
     */
    private final static Map<String, String> TAB_TITLE_MAP = new HashMap<>();

    private final static String LABEL_CASESET = "label_caseset"; // 案例集名称

    private final static String LABEL_CASESET_TIP = "label_caseset_tip";

    private final static String FLEX_TAB_CASESET = "tab_caseset"; // 案例集

    private final static String TABPAGEAP_CASESET = "tabpageap_caseset";

    private final static String CASESET_ENTRYENTITY = "caseset_entryentity";

    /**
     * Relative path of the offline icon. confirmCallBack stores it behind the domain URL, and
     * afterBindData recognises that stored value with contains().
     */
    private final static String OFFLINE_ICON = "/kingdee/chatbi/images/pc/other/themeoffLine.png"; // 下线的图标路径

    private final static String ICON_SELECT = "image_icon";

    /**
     * One or more ASCII letters, digits, underscores, dots or characters in the CJK block;
     * "amount_1.0" matches, while "a-b" and "a b" do not.
     */
    private final static String VALID_NAME_PATTERN = "^[a-zA-Z0-9_\\.\\u4e00-\\u9fa5]+$";

    /**
     * Upload callback keys; afterUpload compares them with equalsIgnoreCase.
     */
    private final static String SEMANTIC_CONFIG_IMPORT = "semantic_config_import"; //语义配置导入

    private final static String SEMANTIC_CONFIG_EXPORT = "semantic_config_export"; //语义配置导出

    private final static String SHOW_CONFIG_IMPORT = "show_config_import"; //推荐问法导入

    private final static String SHOW_CONFIG_EXPORT = "show_config_export"; //推荐问法导出

    private final static String CASE_COLLECTION_IMPORT = "case_collection_import"; //案例集导入

    private final static String CASE_COLLECTION_EXPORT = "case_collection_export"; //案例集导出
    private final static String GAI_CBI_DATASET = "gai_cbi_dataset";

    /**
     * Messages returned by checkSqlValidity. sqlCheck passes them on, and the case-set import
     * writes them into the error workbook.
     */
    private final static String HAVE_SYSTEM_TABLE = "查询语句中包含数据库系统自带的表，查询语句禁止执行.";

    private final static String HAVE_SQL_INJECTION = "sql语句中有注入风险，取消操作。";

    private final static String SQL_SYNTAX_ERROR = "SQL有效性校验失败,请检查SQL语法";

    /**
     * Form id of the modal import log; it doubles as the close-callback id of that form.
     */
    private static final String GAI_CBI_THEME_IMPORT_LOG = "gai_cbi_theme_import_log";
    /**
     * Shared by every form instance; saveForDownload keeps error workbooks in it for 7200 seconds.
     */
    private static final TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

    static {
        // Only five panels are mapped; the dataset panel has no entry here, and the two maps are
        // kept as exact inverses of each other.
        TAB_MAP.put(FLEX_TABLE_FIELD, "tabpageap_field");
        TAB_MAP.put(FLEX_TABLE_BUSINESS, "tabpageap_business");
        TAB_MAP.put(FLEX_TABLE_PROMPT, "tabpageap_prompt");
        TAB_MAP.put(FLEX_TABLE_SHOWCONFIG, "tabpageap_showconfig");
        TAB_MAP.put(FLEX_TAB_CASESET, "tabpageap_caseset");

        TAB_TITLE_MAP.put("tabpageap_field", FLEX_TABLE_FIELD);
        TAB_TITLE_MAP.put("tabpageap_business",FLEX_TABLE_BUSINESS);
        TAB_TITLE_MAP.put("tabpageap_prompt",FLEX_TABLE_PROMPT);
        TAB_TITLE_MAP.put("tabpageap_showconfig",FLEX_TABLE_SHOWCONFIG);
        TAB_TITLE_MAP.put("tabpageap_caseset",FLEX_TAB_CASESET);
    }

    /*
    业务提示词字数限制
     */
    private Integer getMaxSize() {
        int size = 32000;
        try {
            String configValue = ChatBiConfig.getConfigValue("theme_prompt_maxLength", "32000");
            size = Integer.parseInt(configValue);
        } catch (Exception e) {
            logger.error("access theme_prompt_maxLength:" + e);
        }
        return Math.max(size, 0);
    }

    @Override
	public void preOpenForm(PreOpenFormEventArgs e){
		super.preOpenForm(e);
        BillShowParameter source = (BillShowParameter) e.getSource();
        if (source.getPkId() == null) {
            return;
        }
        
        // Going through String.valueOf accepts a pk given either as a Long or as numeric text.
        Long pkId = Long.parseLong(String.valueOf(source.getPkId()));
        checkNumber(pkId);
    }

    /**
     * Loads the stored number for the id and, when it is null or empty, writes a freshly generated
     * one straight to the table. A missing row also yields "" from the mapper, and the update then
     * matches no row.
     */
    private void checkNumber(Long pkId) {
        String sql = "select fnumber from t_cbi_theme_external where fid = ?";
        // The result mapper reads only the first row and returns "" when there is none.
        String number = DB.query(DBRoute.of("aidb"), sql, new Object[]{pkId}, rs -> {
            if (rs.next()) {
                return rs.getString("fnumber");
            }
            return "";
        });

        // Empty means both a missing row and a null or blank fnumber, so either case gets a new
        // number.
        if (StringUtils.isEmpty(number)) {
            String dataSetNumber = createThemeNumber();
            String updateSql = "update t_cbi_theme_external set fnumber = ? where fid = ?";
            DB.execute(DBRoute.of("aidb"), updateSql, new Object[]{dataSetNumber, pkId});
        }
    }

    /**
     * Builds "theme" + today's yyyyMMdd + a three-digit sequence. It takes the largest existing
     * number that contains today's prefix, sorted as text in descending order, and adds one. For
     * prefix P with last number P+"007", the result is P+"008"; with no match it is P+"001".
     */
    private String createThemeNumber() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String prefix = String.format("%s%s", "theme", dateFormat.format(new Date()));
        // The LIKE pattern wraps the prefix in wildcards, so a match may sit anywhere in fnumber.
        // The descending text order picks the largest three-digit suffix.
        String sql = "select fnumber from t_cbi_theme_external where fnumber like '%" + prefix + "%' order by fnumber desc";

        String lastNumber = DB.query(DBRoute.of("aidb"), sql, rs -> {
            if (rs.next()) {
                return rs.getString("fnumber");
            }
            return "";
        });

        String seq = "";
        if(kd.bos.util.StringUtils.isEmpty(lastNumber)) {
            // 从001开始
            seq = "001";
        }else{
            // Stripping the prefix must leave only digits. Anything else makes parseInt throw
            // NumberFormatException, which this method does not catch.
            seq = lastNumber.replace(prefix, "");
            int seqNumber = Integer.parseInt(seq);
            // %03d zero-pads to width three, so 9 becomes "010".
            seq = String.format("%03d", seqNumber + 1);
        }
        return String.format("%s%s", prefix, seq);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(FLEX_TABLE_FIELD, FLEX_TABLE_DATASET, FLEX_TABLE_BUSINESS, FLEX_TABLE_PROMPT,
                LABEL_FILED, LABEL_BUSINESS, LABEL_PROMPT, LABEL_FILED_TIP, LABEL_BUSINESS_TIP, LABEL_PROMPT_TIP, LABEL_DATASET, LABEL_DATASET_TIP);
        addClickListeners(LABEL_SHOWCONFIG, LABEL_SHOWCONFIG_TIP, FLEX_TABLE_SHOWCONFIG, LABEL_CASESET, LABEL_CASESET_TIP, FLEX_TAB_CASESET);
        addClickListeners(ICON_SELECT);
        BasedataEdit prodVerF7 = this.getView().getControl(DATASET);
        prodVerF7.addAfterF7SelectListener(this);
        // Clicks on the two prompt columns open the long-text dialog in click().
        addClickListeners(ENTRY_PROMPT_NAME, ENTRY_SAMPLE_QUESTION);
        // The toolbar keys map to the import buttons: business terms, prompts, recommended
        // questions, case sets and field semantics; afterUpload branches on the callback key, not
        // the toolbar.
        Toolbar business_toolbar = this.getControl("advcontoolbarap");
        business_toolbar.addUploadListener(this);
        Toolbar prompt_toolbar = this.getControl("prompt_advcontoolbarap");
        prompt_toolbar.addUploadListener(this);
        Toolbar showconfig_toolbar = this.getControl("advcontoolbarap4");
        showconfig_toolbar.addUploadListener(this);
        Toolbar case_toolbar = this.getControl("advcontoolbarap5");
        case_toolbar.addUploadListener(this);
        Toolbar sementic_toolbar = this.getControl("advcontoolbarap2");
        sementic_toolbar.addUploadListener(this);
        EntryGrid entryGrid = this.getControl("field_entryentity");
        entryGrid.addRowClickListener(this);
    }

    /**
     * Attaches a hint to the sample-question column of the prompt grid. The text asks for an
     * example of a typical user question showing how the prompt is used.
     */
    private void promptTip(){
        String content = "对业务提示词的内容举一个用户常见问法的例子，便于模型更好理解怎么使用这段提示词";
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_PROMPT);
        Map<String, Object> helperMap = new HashMap<>();
        helperMap.put("type", "text");
        Map<String, Object> contentMap = new HashMap<>();
        contentMap.put("", content);
        helperMap.put("content", contentMap);
        entryGrid.setColumnProperty(ENTRY_SAMPLE_QUESTION, "tips", helperMap);
    }

    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        UploadListener.super.beforeUpload(evt);
        getView().showLoading(new LocaleString("正在导入数据，请稍后..."));
    }
    @Override
    public void afterUpload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);
        final String callbackKey = evt.getCallbackKey();
        Object[] urls = evt.getUrls();
        // Only the first URL is imported; any further uploaded files are left unread.
        String url = (String) urls[0];
        this.getPageCache().put("import", "load");
        boolean isSuccess = true;
        // Business terms are appended after the existing rows. With 3 rows already in the grid and
        // 2 data rows in the file, the rows created get indices 3 and 4 (size + i - 1).
        if (callbackKey.equalsIgnoreCase("knowledge_import")) {
            try {
                List<List<String>> excelData = parseExcel(url);
                if (excelData.size() > 1) {
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY_BUSINESS);
                    int size = entryEntity.size();
                    List<String> column = excelData.get(0);
                    Map<String, Integer> columnMap = new HashMap<>(8);
                    for (int i = 0; i < column.size(); i++) {
                        columnMap.put(column.get(i), i);
                    }
                    // The business-term column is the only required header; the synonym and
                    // description columns are filled only when present.
                    if (!columnMap.containsKey("业务名词")) {
                        this.getView().showTipNotification("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
                        this.getView().hideLoading();
                        this.getPageCache().put("import","complex");
                        return;
                    }
                    // All new rows are created in one batch before any value is set, so the
                    // computed indices exist when setValue runs.
                    this.getModel().batchCreateNewEntryRow("business_entryentity", excelData.size() - 1);
                    for (int i = 1; i < excelData.size(); i++) {
                        List<String> rowData = excelData.get(i);
                        int index = size + i - 1;
                        if (columnMap.containsKey("业务名词")) {
                            this.getModel().setValue("business_name", rowData.get(columnMap.get("业务名词")),  index);
                        }
                        if (columnMap.containsKey("业务名词同义词")) {
                            this.getModel().setValue("business_synonyms", rowData.get(columnMap.get("业务名词同义词")), index);
                        }
                        if (columnMap.containsKey("解释说明")) {
                            this.getModel().setValue("business_desc", rowData.get(columnMap.get("解释说明")), index);
                        }
                    }
                }
                // After filling, rows with an empty business term are reported. The success
                // message appears only when neither term names nor synonyms are duplicated;
                // otherwise those checks show their own tips and the imported rows stay in the
                // grid.
                checkMustInputByEntryEntity(ENTRYENTITY_BUSINESS);
                if (checkBusinessName() && checkBusinessSynonyms()) {
                    this.getView().showSuccessNotification("导入成功。");
                }

            } catch (Exception e) {
                this.getView().showTipNotification("导入失败！");
            }
        } else if (callbackKey.equalsIgnoreCase("prompt_import")) {
            try {
                List<List<String>> excelData = parseExcel(url);
                Map<Integer, String> indexMap = new HashMap<>(excelData.size());
                Map<Integer, String> reasonMap = new HashMap<>(excelData.size());
                int successRows = 0;
                Set<String> dataHeader;
                String promptName;
                if (excelData.size() > 1) {
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY_PROMPT);
                    List<String> column = excelData.get(0);
                    Map<String, Integer> columnMap = new HashMap<>(8);
                    for (int i = 0; i < column.size(); i++) {
                        columnMap.put(column.get(i), i);
                    }
                    // The prompt column is the only required header; the sample-question column is
                    // optional.
                    dataHeader = new HashSet<>(Collections.singletonList("业务提示词"));
                    promptName = "业务提示词";
                    if (!columnMap.keySet().containsAll(dataHeader)) {
                        this.getView().showTipNotification("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
                        this.getView().hideLoading();
                        this.getPageCache().put("import","complex");
                        return;
                    }
                    for (int i = 1; i < excelData.size(); i++) {
                        successRows++;
                        int newEntryRow = this.getModel().createNewEntryRow(ENTRYENTITY_PROMPT);
                        List<String> rowData = excelData.get(i);
                        if (columnMap.containsKey(promptName)) {
                            this.getModel().setValue(ENTRY_PROMPT_NAME, rowData.get(columnMap.get(promptName)), newEntryRow);
                        }
                        if (columnMap.containsKey("示例问题")) {
                            this.getModel().setValue(ENTRY_SAMPLE_QUESTION, rowData.get(columnMap.get("示例问题")), newEntryRow);
                        }
                        // checkPrompt returns false only when the total of all prompt and question
                        // lengths exceeds getMaxSize().
                        if (!checkPrompt()) {
                            isSuccess = false;
                            indexMap.put(i, "累计字符超出上限");
                            reasonMap.put(i, String.format("累计字符数超出了上限，该行及之后的所有%s均未被导入；", promptName));
                            this.getModel().deleteEntryRow(ENTRYENTITY_PROMPT, newEntryRow);
                            successRows--;
                            break;
                        }
                    }
                }

                checkMustInputByEntryEntity(ENTRYENTITY_PROMPT);

                // On failure, the uploaded workbook gets an error-reason column keyed by sheet row
                // index, and the log dialog opens with its download URL and the counts.
                if (isSuccess) {
                    this.getView().showSuccessNotification("导入成功。");
                } else {
                    String downloadUrl = addErrorReasonColumn(url, indexMap, getFileNameFromUrl(url));
                    Map<String, Object> data = new HashMap<>(8);
                    data.put("url", downloadUrl);
                    data.put("reason", generateFailedReason(reasonMap));
                    data.put("successRows", successRows);
                    data.put("failedRows", excelData.size() - successRows - 1);
                    openImportLogForm(data);
                }
                // Recomputes the remaining-characters label from the rows that were actually kept.
                loadPromptTip();
            } catch (Exception e) {
                this.getView().showTipNotification("导入失败！");
            }
        } else if (callbackKey.equalsIgnoreCase(SHOW_CONFIG_IMPORT)) {
            try {
                List<List<String>> excelData = parseExcel(url);
                Set<String> dataHeader;
                String configName;
                if (excelData.size() > 1) {
                    List<String> column = excelData.get(0);
                    Map<String, Integer> columnMap = new HashMap<>(8);
                    for (int i = 0; i < column.size(); i++) {
                        columnMap.put(column.get(i), i);
                    }
                    configName = "推荐问法";
                    dataHeader = Collections.singleton(configName);
                    if (!columnMap.keySet().containsAll(dataHeader)) {
                        this.getView().showTipNotification("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
                        this.getView().hideLoading();
                        this.getPageCache().put("import","complex");
                        return;
                    }
                    for (int i = 1; i < excelData.size(); i++) {
                        int newEntryRow = this.getModel().createNewEntryRow(ENTRYENTITY_SHOWCONFIG);
                        List<String> rowData = excelData.get(i);
                        if (columnMap.containsKey(configName)) {
                            this.getModel().setValue("config_name", rowData.get(columnMap.get(configName)), newEntryRow);
                        }
                        if (columnMap.containsKey("推荐问法简称")) {
                            this.getModel().setValue("config_shortname", rowData.get(columnMap.get("推荐问法简称")), newEntryRow);
                        }
                    }
                }
                checkMustInputByEntryEntity(ENTRYENTITY_SHOWCONFIG);
                this.getView().showSuccessNotification("导入成功。");
            } catch (Exception e) {
                this.getView().showTipNotification("导入失败！");
            }
        } else if (callbackKey.equalsIgnoreCase(CASE_COLLECTION_IMPORT)) {
            try {
                List<List<String>> excelData = parseExcel(url);
                Map<Integer, String> indexMap = new HashMap<>(excelData.size());
                Map<Integer, String> reasonMap = new HashMap<>(excelData.size());
                if (excelData.size() > 1) {
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(CASESET_ENTRYENTITY);
                    int size = entryEntity.size();
                    List<String> column = excelData.get(0);
                    Map<String, Integer> columnMap = new HashMap<>(8);
                    for (int i = 0; i < column.size(); i++) {
                        columnMap.put(column.get(i), i);
                    }
                    String question = "用户问题";
                    String sql = "期望执行的SQL";
                    if (!columnMap.containsKey(question) || !columnMap.containsKey(sql)) {
                        this.getView().showTipNotification("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
                        this.getView().hideLoading();
                        this.getPageCache().put("import","complex");
                        return;
                    }
                    for (int i = 1; i < excelData.size(); i++) {
                        int newEntryRow = this.getModel().createNewEntryRow(CASESET_ENTRYENTITY);
                        List<String> rowData = excelData.get(i);
                        if (columnMap.containsKey(question)) {
                            String excelQuestion = rowData.get(columnMap.get(question));
                            // isEmpty means a question of only spaces is accepted; continue means
                            // a row with an empty question never has its SQL checked, so each row
                            // gets at most one reason.
                            if (excelQuestion.isEmpty()) {
                                isSuccess = false;
                                indexMap.put(i, "用户问题为空");
                                reasonMap.put(i, "用户问题为空；");
                                this.getModel().deleteEntryRow(CASESET_ENTRYENTITY, newEntryRow);
                                continue;
                            }
                            this.getModel().setValue("question", rowData.get(columnMap.get(question)), newEntryRow);
                        }
                        if (columnMap.containsKey(sql)) {
                            String expectedSql = rowData.get(columnMap.get(sql));
                            String validMsg = sqlCheck(expectedSql);
                            // sqlCheck returns "" when the SQL passes every check; any other text
                            // is the failure reason.
                            if (validMsg == null || validMsg.isEmpty()) {
                                this.getModel().setValue("expectedsql", rowData.get(columnMap.get(sql)), newEntryRow);
                            } else {
                                isSuccess = false;
                                indexMap.put(i, String.format("SQL校验错误，错误原因：%s。", validMsg));
                                reasonMap.put(i, String.format("期望执行的SQL字段校验错误，错误原因：%s；", validMsg));
                                this.getModel().deleteEntryRow(CASESET_ENTRYENTITY, newEntryRow);
                            }
                        }
                    }
                }

                if (isSuccess) {
                    this.getView().showSuccessNotification("导入成功。");
                } else {
                    String downloadUrl = addErrorReasonColumn(url, indexMap, getFileNameFromUrl(url));
                    Map<String, Object> data = new HashMap<>(8);
                    data.put("url", downloadUrl);
                    data.put("reason", generateFailedReason(reasonMap));
                    // Success and failure counts come from reasonMap, which holds one entry per
                    // rejected row.
                    data.put("successRows", excelData.size() - reasonMap.size() - 1);
                    data.put("failedRows", reasonMap.size());
                    openImportLogForm(data);
                }
            } catch (Exception e) {
                this.getView().showTipNotification("导入失败！");
            }
        } else if (callbackKey.equalsIgnoreCase(SEMANTIC_CONFIG_IMPORT)) {
            try {
                List<List<String>> excelData = parseExcel(url);
                Map<String, Integer> indexMap = new HashMap<>(excelData.size());
                Map<Integer, String> repetitionMap = new HashMap<>(excelData.size());
                String originName;
                if (excelData.size() > 1) {
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY_FIELD);
                    List<String> column = excelData.get(0);
                    Map<String, Integer> columnMap = new HashMap<>(8);
                    for (int i = 0; i < column.size(); i++) {
                        columnMap.put(column.get(i), i);
                    }
                    originName = "字段名称";
                    String dimension = "维度/指标";
                    String fieldName = "主题字段名称";
                    // All three headers are required: original field name, dimension/metric, and
                    // theme field name.
                    if (!columnMap.keySet().containsAll(Arrays.asList(originName, dimension, fieldName))) {
                        this.getView().showTipNotification("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
                        this.getView().hideLoading();
                        this.getPageCache().put("import","complex");
                        return;
                    }
                    Map<String, List<String>> excelDataMap = new HashMap<>(excelData.size());
                    for (int i = 1; i < excelData.size(); i++) {
                        List<String> rowData = excelData.get(i);
                        String nameInFile = rowData.get(columnMap.get(originName));
                        String indicatorInFile = "";
                        if (rowData.get(columnMap.get(dimension)).equals("维度")) {
                            indicatorInFile = "DIMENSION";
                        } else if (rowData.get(columnMap.get(dimension)).equals("指标")) {
                            indicatorInFile = "METRIC";
                        }

                        // A key that already repeated sends every further occurrence straight to
                        // repetitionMap. At the second occurrence both rows move there and the key
                        // leaves excelDataMap, so neither row is applied. With "amount"+"指标" at
                        // sheet rows 1, 3 and 5, rows 1, 3 and 5 are all reported as duplicates.
                        if (repetitionMap.containsValue(nameInFile + indicatorInFile)) {
                            repetitionMap.put(i, nameInFile + indicatorInFile);
                        } else if (excelDataMap.containsKey(nameInFile + indicatorInFile)) {
                            repetitionMap.put(indexMap.get(nameInFile + indicatorInFile), nameInFile + indicatorInFile);
                            repetitionMap.put(i, nameInFile + indicatorInFile);
                            excelDataMap.remove(nameInFile + indicatorInFile);
                            indexMap.remove(nameInFile + indicatorInFile);
                        } else {
                            excelDataMap.put(nameInFile + indicatorInFile, rowData);
                            indexMap.put(nameInFile + indicatorInFile, i);
                        }
                    }
                    String fieldNameExcelOne = "主题字段名称";
                    // Maps file headers to entry properties; only headers present in the file are
                    // written, so a file without the synonym column leaves existing synonyms
                    // untouched.
                    Map<String, String> fieldProperty = Stream.of(new Object[][]{
                            {fieldNameExcelOne, ENTRY_FIELD_NAME},
                            {"字段同义词", ENTRY_FIELD_SYNONYMS},
                            {"字段描述", ENTRY_FIELD_DESC}
                    }).collect(Collectors.toMap(pair -> (String) pair[0], pair -> (String) pair[1]));
                    for (int i =0; i< entryEntity.size(); i++){
                        final int index = i;
                        // The grid key is built the same way as the file key, so a field row
                        // stored with indicator METRIC matches a sheet row marked "指标". toString
                        // means a null name or indicator in a grid row throws here.
                        final String key = this.getModel().getValue(ENTRY_FIELD_ORIGIN_NAME, i).toString() + this.getModel().getValue(ENTRY_FIELD_INDICATOR, i).toString();
                        if (excelDataMap.containsKey(key)) {
                            // A matched key is removed from indexMap, so after this loop indexMap
                            // holds only sheet rows that matched no field row.
                            indexMap.remove(key);
                            List<String> rowData = excelDataMap.get(key);
                            fieldProperty.entrySet().stream()
                                    .filter(entry -> columnMap.containsKey(entry.getKey()))
                                    .forEach(entry -> this.getModel().setValue(entry.getValue(),
                                             rowData.get(columnMap.get(entry.getKey())), index));
                        }
                    }
                }
                // Any unmatched or duplicated sheet row makes the whole import count as failed,
                // although matched rows have already been written.
                if (!indexMap.isEmpty() || !repetitionMap.isEmpty()) {
                    isSuccess = false;
                }

                if (isSuccess) {
                    this.getView().showSuccessNotification("导入成功。");
                } else {
                    // Unmatched and duplicate rows get different reasons. A row cannot be in both
                    // maps, because duplicated keys were removed from indexMap.
                    Map<Integer, String> reason = generateReason(indexMap, "字段名称、维度/指标与原数据集不匹配；");
                    Map<Integer, String> repeatError = generateRepeatErrorInfo(repetitionMap, "字段名称、维度/指标重复；");
                    reason.putAll(repeatError);
                    String downloadUrl = addErrorReasonColumn(url, reason, getFileNameFromUrl(url));
                    Map<String, Object> data = new HashMap<>(8);
                    data.put("url", downloadUrl);
                    data.put("reason", generateFailedReason(reason));
                    data.put("successRows", excelData.size() - reason.size() - 1);
                    data.put("failedRows", reason.size());
                    openImportLogForm(data);
                }
            } catch (Exception e) {
                this.getView().showTipNotification("导入失败！");
            }
        }
        // Reached after every branch and for an unknown callback key; the early header-mismatch
        // returns do the same two steps themselves.
        this.getView().hideLoading();
        this.getPageCache().put("import","complex");
    }
    /**
     * Turns key -> sheet row into sheet row -> the same reason text. Collectors.toMap throws on a
     * repeated row, but each sheet row is stored under one key only.
     */
    protected static Map<Integer, String> generateReason(Map<String, Integer> indexMap, String reason) {
        return indexMap.entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getValue,
                        entry -> reason
                ));
    }

    /**
     * Keeps the sheet row indices of repetitionMap and gives each the same reason text.
     */
    protected static Map<Integer, String> generateRepeatErrorInfo(Map<Integer, String> repetitionMap, String reason){
        return repetitionMap.entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> reason
                ));
    }

    /**
     * Builds one line per failed row, ordered by row through a TreeMap, and turns the 0-based
     * sheet index into a 1-based row number. {3:"x", 1:"y"} gives "表格第2行的y" and "表格第4行的x" joined
     * by a newline with no trailing newline. Null or empty input gives "".
     */
    protected static String generateFailedReason(Map<Integer, String> reason){
        if (reason == null || reason.isEmpty()){
            return "";
        }else {
            Map<Integer, String> sortedReason = new TreeMap<>(reason);
            StringBuilder failedReason = new StringBuilder();
            for (Map.Entry<Integer, String> entry : sortedReason.entrySet()) {
                int rowNum = entry.getKey() + 1;
                String reasonText = entry.getValue();
                failedReason.append("表格第").append(rowNum).append("行的").append(reasonText).append("\n");
            }
            if (failedReason.length() > 0) {
                failedReason.setLength(failedReason.length() - 1);
            }
            return failedReason.toString();
        }
    }

    /**
     * Opens the modal import log and hands over the url, reason and counts under the custom
     * parameter "data". closedCallBack has no branch for this callback id, so closing the log
     * triggers nothing more.
     */
    private void openImportLogForm(Map<String,Object> data){
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(GAI_CBI_THEME_IMPORT_LOG);
        parameter.setCaption("导入日志");
        parameter.setCloseCallBack(new CloseCallBack(this, GAI_CBI_THEME_IMPORT_LOG));
        parameter.setCustomParam("data",data);
        this.getView().showForm(parameter);
    }
    /**
     * Reopens the uploaded file, writes each reason in a new "错误原因" column on the sheet row named
     * by its key, and returns a temporary download URL for the copy. getLastCellNum is one past
     * the last header cell, so a 3-column header puts reasons in the fourth column. Missing rows
     * are created. Any failure is logged and rethrown as KDBizException.
     */
    protected static String addErrorReasonColumn(String url, Map<Integer, String> reason, String fileName) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        InputStream inputStream = fileService.getInputStream(url);
        try (Workbook workbook = new XSSFWorkbook(inputStream)) {
            Sheet sheet = workbook.getSheetAt(0);
            Row headerRow = sheet.getRow(0);
            int lastColumn = headerRow != null ? headerRow.getLastCellNum() : 0;
            if (headerRow == null) {
                headerRow = sheet.createRow(0);
            }
            Cell errorReasonHeader = headerRow.createCell(lastColumn);
            errorReasonHeader.setCellValue("错误原因");
            for (Map.Entry<Integer, String> entry : reason.entrySet()) {
                // Keys are 0-based sheet row indices as produced by parseExcel, where index 0 is
                // the header, so they address the same rows the import read.
                int rowNum = entry.getKey();
                String errorReason = entry.getValue();
                Row row = sheet.getRow(rowNum);
                if (row == null) {
                    row = sheet.createRow(rowNum);
                }
                Cell errorReasonCell = row.createCell(lastColumn);
                errorReasonCell.setCellValue(errorReason);
            }
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            workbook.write(outputStream);
            workbook.close();
            inputStream.close();
            // The file name becomes the upload's base name plus "ErrorLog.xlsx"; "sales.xlsx"
            // gives "salesErrorLog.xlsx".
            return saveForDownload(outputStream.toByteArray(), fileName + "ErrorLog.xlsx");
        } catch (Exception e) {
            logger.error(e.getMessage());
        }
        throw new KDBizException("错误原因文件生成失败");
    }
    /**
     * Stores the bytes in the temp file cache for 7200 seconds and prefixes the returned relative
     * URL with the client context path. The check before joining ensures exactly one slash between
     * the two parts.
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
     * Strips the text after the last dot of the file name: "a.b.xlsx" gives "a.b", and a name
     * without a dot is returned unchanged.
     */
    protected static String getFileNameFromUrl(String url){
        String fullName = getFullFileName(url);
        if (fullName.contains(".")){
            return fullName.substring(0,fullName.lastIndexOf("."));
        }else {
            return fullName;
        }
    }

    @NotNull
    private static String getFullFileName(String url) {
        try {
            if (url.contains("/")){
                return url.substring(url.lastIndexOf("/") + 1);
            } else {
                URI uri = new URI(url);
                String path = uri.getPath();
                return path.substring(path.lastIndexOf("/") + 1);
            }
        } catch (Exception e) {
            // 如果解析失败，尝试直接提取
            return url.contains("/") ? url.substring(url.lastIndexOf("/") + 1) : url;
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        final String callbackKey = evt.getCallbackKey();
        Object[] urls = evt.getUrls();
        String url = (String) urls[0];
    }

    /**
     * Reads the first sheet into a list of string rows of fixed width, where the width is the
     * header row's cell count. Every row from 0 to the last row is kept: a missing row becomes all
     * "", missing cells become "", and cells to the right of the header are dropped. Callers can
     * therefore index any row by a header position. A missing header row or unreadable file ends
     * as KDBizException "文件解析失败".
     */
    public static List<List<String>> parseExcel(String url){
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        List<List<String>> data = new ArrayList<>();
        InputStream inputStream = fileService.getInputStream(url);
        try (Workbook workbook = new XSSFWorkbook(inputStream)) {
            Sheet sheet = workbook.getSheetAt(0);
            Row column = sheet.getRow(0);
            int size = column.getLastCellNum();
            int lastRowNum = sheet.getLastRowNum();
            for (int j = 0; j <= lastRowNum; j++) {
                Row row = sheet.getRow(j);
                List<String> rowData = new ArrayList<>();
                if (row == null) {
                    // Padding empty rows to full width keeps rowData.get(column) from going out of
                    // bounds in the import loops.
                    IntStream.range(0, size).forEach(idx -> rowData.add(""));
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
            throw new KDBizException("文件解析失败");
        }
        return data;
    }

    /**
     * Converts a cell to text by type. Strings are returned as-is, and date-formatted numbers use
     * Date.toString in the JVM default format. Other numbers use the cell's display format, so 1
     * shows as "1", not "1.0". Booleans become "true" or "false", formulas return their formula
     * text such as "SUM(A1:A3)" and not the computed result, and blank or error cells give "".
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
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.getModel().setValue("status", ExternalThemeStatusEnum.UNANNOUNCED.getCode());
        this.getModel().setValue("number", createThemeNumber());
        getPageCache().put("edit", "true");
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Tab tab = this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        String key = ((Control)evt.getSource()).getKey();
        if (key.equals(FLEX_TABLE_FIELD) || key.equals(LABEL_FILED) || key.equals(LABEL_FILED_TIP)
                || key.equals(FLEX_TABLE_BUSINESS) || key.equals(LABEL_BUSINESS) || key.equals(LABEL_BUSINESS_TIP)
                || key.equals(FLEX_TABLE_PROMPT) || key.equals(LABEL_PROMPT) || key.equals(LABEL_PROMPT_TIP)) {
            // The return skips the business check, because the current page can only be one of the
            // two.
            if (currentTab.equals("tabpageap_field") && (!this.checkFieldName(true) || !this.checkFieldSynonyms())) {
                evt.setCancel(true);
                return;
            }

            if (currentTab.equals("tabpageap_business") && (!this.checkBusinessName() || !this.checkBusinessSynonyms())) {
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        if (key.equals(FLEX_TABLE_FIELD) || key.equals(LABEL_FILED) || key.equals(LABEL_FILED_TIP)) {
            this.clearTabStyle();
            this.changeTabStatus(FLEX_TABLE_FIELD);
        } else if (key.equals(FLEX_TABLE_BUSINESS) || key.equals(LABEL_BUSINESS) || key.equals(LABEL_BUSINESS_TIP)) {
            this.clearTabStyle();
            this.changeTabStatus(FLEX_TABLE_BUSINESS);
        } else if (key.equals(FLEX_TABLE_PROMPT) || key.equals(LABEL_PROMPT) || key.equals(LABEL_PROMPT_TIP)) {
            this.clearTabStyle();
            this.changeTabStatus(FLEX_TABLE_PROMPT);
        } else if (key.equals(FLEX_TABLE_DATASET) || key.equals(LABEL_DATASET) || key.equals(LABEL_DATASET_TIP)) {
            this.clearTabStyle();
            this.changeTabStatus(FLEX_TABLE_DATASET);
        } else if (key.equals(FLEX_TABLE_SHOWCONFIG) || key.equals(LABEL_SHOWCONFIG) || key.equals(LABEL_SHOWCONFIG_TIP)) {
            this.clearTabStyle();
            this.changeTabStatus(FLEX_TABLE_SHOWCONFIG);
        } else if (key.equals(FLEX_TAB_CASESET) || key.equals(LABEL_CASESET) || key.equals(LABEL_CASESET_TIP)) {
            this.clearTabStyle();
            this.changeTabStatus(FLEX_TAB_CASESET);
        } else if (key.equals(ENTRY_PROMPT_NAME) || key.equals(ENTRY_SAMPLE_QUESTION)) {
            // The caption follows the clicked column: prompt text or sample question.
            String caption = "业务提示词";
            if (key.equals(ENTRY_PROMPT_NAME)) {
                caption = "业务提示词";
            } else if (key.equals(ENTRY_SAMPLE_QUESTION)) {
                caption = "示例问题";
            }
            EntryGrid entryGrid = this.getControl(ENTRYENTITY_PROMPT);
            int[] selectRows = entryGrid.getSelectRows();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("cbi_theme_text_dialog");
            showParameter.setCaption(caption);
            // The callback id "callback_editText_<column key>" equals CALLBACK_EDITTEXT_PROMPTNAME
            // or CALLBACK_EDITTEXT_QUESTION, which closedCallBack uses to write the result back.
            CloseCallBack closeCallBack = new CloseCallBack(this, String.format("%s_%s", "callback_editText", key));
            showParameter.setCloseCallBack(closeCallBack);
            // Assumes at least one prompt row is selected; with none, selectRows[0] throws.
            // closedCallBack later writes into the row that is first selected at that time.
            String textValue = (String)this.getModel().getValue(key, selectRows[0]);
            showParameter.setCustomParam("textValue", textValue);
            this.getView().showForm(showParameter);
        } else if (key.equals(ICON_SELECT)) {
            // The picker opens only when the page cache marks the form as editable, so it stays
            // inert in plain view mode.
            String edit = getPageCache().get("edit");
            if ("true".equals(edit)){
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("cbi_theme_icon_select");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCaption("图标选择");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "iconPickerBack"));
                formShowParameter.setCustomParam("mode", "2");
                String iconinfo = (String)getModel().getValue("iconinfo");
                if (kd.bos.util.StringUtils.isNotEmpty(iconinfo)){
                    // iconinfo is stored by closedCallBack as name + "_" + color, so piece 0 is
                    // the name and piece 1 the color passed to the picker.
                    String[] icon = iconinfo.split("_");
                    formShowParameter.setCustomParam("name",icon[0]);
                    formShowParameter.setCustomParam("color",icon[1]);
                }
                getView().showForm(formShowParameter);
            }
        }

    }

    /**
     * Highlights one panel. It activates the tab page mapped by TAB_MAP, sets the panel's
     * background image and a 3px blue right border, and recolors its label and tip label. Callers
     * run clearTabStyle first so only one panel looks selected.
     */
    private void changeTabStatus(String key) {
        Tab tab = this.getControl("tabap");
        String s = TAB_MAP.get(key);
        tab.activeTab(s); //切换为选中

        // "bgik" and "s" are the metadata keys this form uses for a panel's background image and
        // style; clearTabStyle sets the same keys back.
        Map<String, Object> config = new HashMap<>();
        config.put("bgik", "/kingdee/chatbi/images/pc/other/tab_select@3x.png");
        Style style = new Style();
        Border border = new Border();
        border.setRight("3px solid #5582F3");
        style.setBorder(border);
        config.put("s", style.getStyle());
        this.getView().updateControlMetadata(key, config);

        // 选中标签的字体颜色
        String label = "";
        // Stays "" for a key not listed below, and the label updates are then sent with an empty
        // control key.
        String labelTip = "";
        if (FLEX_TABLE_FIELD.equals(key)) {
            label = LABEL_FILED;
            labelTip = LABEL_FILED_TIP;
        } else if (FLEX_TABLE_DATASET.equals(key)) {
            label = LABEL_DATASET;
            labelTip = LABEL_DATASET_TIP;
        } else if (FLEX_TABLE_BUSINESS.equals(key)){
            label = LABEL_BUSINESS;
            labelTip = LABEL_BUSINESS_TIP;
        } else if (FLEX_TABLE_PROMPT.equals(key)) {
            label = LABEL_PROMPT;
            labelTip = LABEL_PROMPT_TIP;
        } else if (FLEX_TABLE_SHOWCONFIG.equals(key)) {
            label = LABEL_SHOWCONFIG;
            labelTip = LABEL_SHOWCONFIG_TIP;
        } else if (FLEX_TAB_CASESET.equals(key)) {
            label = LABEL_CASESET;
            labelTip = LABEL_CASESET_TIP;
        }

        Map<String, Object> labelConfig = new HashMap<>();
        labelConfig.put("fc", "#2857E7");
        this.getView().updateControlMetadata(label, labelConfig);

        Map<String, Object> labelTipConfig = new HashMap<>();
        labelTipConfig.put("fc", "#435589");
        this.getView().updateControlMetadata(labelTip, labelTipConfig);
    }
    /**
     * Resets all six panels to a thin grey right and bottom border with no background image, and
     * all twelve labels to the default text color.
     */
    private void clearTabStyle() {
        Map<String, Object> config = new HashMap<>();
        Style style = new Style();
        Border border = new Border();
        border.setRight("1px solid rgb(235, 238, 242)");
        border.setBottom("1px solid rgb(235, 238, 242)");
        style.setBorder(border);
        config.put("s", style.getStyle());
        config.put("bgik", null);
        this.getView().updateControlMetadata(FLEX_TABLE_FIELD, config);
        this.getView().updateControlMetadata(FLEX_TABLE_DATASET, config);
        this.getView().updateControlMetadata(FLEX_TABLE_BUSINESS, config);
        this.getView().updateControlMetadata(FLEX_TABLE_PROMPT, config);
        this.getView().updateControlMetadata(FLEX_TABLE_SHOWCONFIG, config);
        this.getView().updateControlMetadata(FLEX_TAB_CASESET, config);
        Map<String, Object> labelConfig = new HashMap<>();
        labelConfig.put("fc", "#212121");
        this.getView().updateControlMetadata(LABEL_FILED, labelConfig);
        this.getView().updateControlMetadata(LABEL_FILED_TIP, labelConfig);
        this.getView().updateControlMetadata(LABEL_DATASET, labelConfig);
        this.getView().updateControlMetadata(LABEL_DATASET_TIP, labelConfig);
        this.getView().updateControlMetadata(LABEL_BUSINESS, labelConfig);
        this.getView().updateControlMetadata(LABEL_BUSINESS_TIP, labelConfig);
        this.getView().updateControlMetadata(LABEL_PROMPT, labelConfig);
        this.getView().updateControlMetadata(LABEL_PROMPT_TIP, labelConfig);
        this.getView().updateControlMetadata(LABEL_SHOWCONFIG, labelConfig);
        this.getView().updateControlMetadata(LABEL_SHOWCONFIG_TIP, labelConfig);
        this.getView().updateControlMetadata(LABEL_CASESET, labelConfig);
        this.getView().updateControlMetadata(LABEL_CASESET_TIP, labelConfig);
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        clearTabStyle();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        Label label_tip = (Label)this.getControl(LABEL_PROMPT_TIP);
        Label label = (Label)this.getControl(LABEL_PROMPT);
        TextEdit control = (TextEdit)this.getControl(ENTRY_PROMPT_NAME);
        changeTabStatus(FLEX_TABLE_FIELD);
        getPageCache().put("edit", "true");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        final SingleThemeService service = SingleThemeService.getInstance();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        String type = (String)formShowParameter.getCustomParam("type");
        if (status == OperationStatus.ADDNEW) {
            getModel().setValue("number", createThemeNumber());
        }
        this.visibleBTN();
        this.loadPromptTip();

        String billStatus = (String)this.getModel().getValue("status");
        if (ExternalThemeStatusEnum.ANNOUNCED.getCode().equals(billStatus)) {
            this.getView().setEnable(false, DATASET);
        }
        TextEdit control = (TextEdit)this.getControl(ENTRY_PROMPT_NAME);
        Label labelTip = (Label)this.getControl(LABEL_PROMPT_TIP);
        Label label = (Label)this.getControl(LABEL_PROMPT);

        // Runs after the number may have been set above, so opening the form alone does not count
        // as an unsaved change for beforeClosed or the offline check.
        this.getModel().setDataChanged(false);
        // 判断是否有无效的字段
        boolean visible_fieldValid = false;
        DynamicObjectCollection fieldRows = this.getModel().getEntryEntity(ENTRYENTITY_FIELD);
        if (fieldRows != null && !fieldRows.isEmpty()) {
            for (DynamicObject row : fieldRows) {
                if ("disable".equals(row.getString(ENTRY_FIELD_STATUS))) {
                    visible_fieldValid = true;
                    break;
                }
            }
        }
        // The status column and clear_field button appear only if a disabled field row exists. The
        // button stays disabled until entryRowClick sees such a row selected.
        this.getView().setVisible(visible_fieldValid, ENTRY_FIELD_STATUS);
        this.getView().setVisible(visible_fieldValid, "clear_field");
        if (visible_fieldValid) {
            this.getView().setEnable(false, "clear_field");
        }
        this.promptTip();
        Image iconPickers = (Image)this.getView().getControl(ICON_SELECT);
        String imgUrl = (String) this.getModel().getValue("picture");
        if (kd.bos.util.StringUtils.isNotEmpty(imgUrl)) {
            // The offline picture is stored as a full URL by confirmCallBack and is used as-is;
            // any other stored path is turned into a full URL first.
            if (imgUrl.contains(OFFLINE_ICON)) {
                iconPickers.setUrl(imgUrl);
            } else {
                iconPickers.setUrl(UrlService.getImageFullUrl(imgUrl));
            }
        }
    }

    /**
     * Shows the limit minus the combined length of every prompt and sample question. With a limit
     * of 100 and rows of 30+10 and 20+5 characters it shows 35; stored text over the limit gives a
     * negative number.
     */
    private void loadPromptTip(){
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY_PROMPT);
        int leftSize = getMaxSize();
        if (CollectionUtils.isNotEmpty(rows)) {
            for (DynamicObject row : rows) {
                String prompt = row.getString(ENTRY_PROMPT_NAME);
                String question = row.getString(ENTRY_SAMPLE_QUESTION);
                leftSize -= (prompt.length()) + (question.length());
            }
        }
        this.setPromptLimitLabel(getMaxSize(), leftSize);
    }

    /**
     * Sets the four buttons. Edit mode from the page cache wins over the open status and is also
     * pushed to the view. The first block sets visibility by open status; the bill status block
     * then runs for every status and always decides announce and offline: announced shows only
     * offline, anything else shows only announce.
     */
    private void visibleBTN() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        String edit = getPageCache().get("edit");
        if (kd.bos.util.StringUtils.isNotEmpty(edit) && edit.equalsIgnoreCase("true")) {
            status = OperationStatus.EDIT;
            getView().setStatus(OperationStatus.EDIT);
        }

        String billStatus = (String)this.getModel().getValue("status");

        if (status == OperationStatus.ADDNEW) {
            this.getView().setVisible(true, BTN_SAVE);
            this.getView().setVisible(false, BTN_MODIFY);
            this.getView().setVisible(false, BTN_ANNOUNCED);
            this.getView().setVisible(false, BTN_OFFLINE);
        } else if (status == OperationStatus.VIEW) {
            this.getView().setVisible(false, BTN_SAVE);
            this.getView().setVisible(true, BTN_MODIFY);
            this.getView().setVisible(true, BTN_ANNOUNCED);
            this.getView().setVisible(true, BTN_OFFLINE);
        } else if (status == OperationStatus.EDIT) {
            this.getView().setVisible(true, BTN_SAVE);
            this.getView().setVisible(false, BTN_MODIFY);
            this.getView().setVisible(true, BTN_ANNOUNCED);
            this.getView().setVisible(true, BTN_OFFLINE);
        }
        if (billStatus.equals(ExternalThemeStatusEnum.ANNOUNCED.getCode())) {
            this.getView().setVisible(false, BTN_ANNOUNCED);
            this.getView().setVisible(true, BTN_OFFLINE);
        } else {
            this.getView().setVisible(true, BTN_ANNOUNCED);
            this.getView().setVisible(false, BTN_OFFLINE);
        }
    }

    /**
     * Regenerates the number when another record (a different fid) already uses it. An unsaved
     * bill has no id and is compared as 0, so any record with that number counts as a clash.
     */
    private void dealWithNumber() {
        Long id = Optional.ofNullable((Long)getModel().getValue("id")).orElse(0L);
        String number = (String)getModel().getValue("number");
        String sql = "select fnumber from t_cbi_theme_external where fnumber = ? and fid !=?";
        boolean isExist = DB.query(DBRoute.of("aidb"), sql, new Object[]{number, id}, ResultSet::next);
        if (isExist) {
            getModel().setValue("number", createThemeNumber());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String optKey = (String)args.getVarMap().get("source.operateKey");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        Long id = (Long)this.getModel().getValue("id");
        String name = (String)this.getModel().getValue("name");
        String number = (String)this.getModel().getValue("number");
        String billStatus = (String)this.getModel().getValue("status");
        String picturePath = (String)this.getModel().getValue("picture");
        // Adding a prompt row is refused only when the used length equals the limit exactly. With
        // a limit of 100, a total of 100 blocks the row while 99 or 120 let it through.
        if (optKey.equals("newentry_2")) {
            int usedSize = 0;
            DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY_PROMPT);
            if (rows != null && !rows.isEmpty()) {
                for (DynamicObject row : rows) {
                    String prompt = row.getString(ENTRY_PROMPT_NAME);
                    String question = row.getString(ENTRY_SAMPLE_QUESTION);
                    usedSize += prompt.length() + question.length();
                }
            }
            if (usedSize == getMaxSize()) {
                args.setCancel(true);
                this.getView().showTipNotification(String.format("提示词长度最大为：%s,不允许再新增!", getMaxSize()));
            }

        } else if (optKey.equals("announce")) {
            dealWithNumber();
            checkBusinessBlankEntry();
            checkPromptBlankEntry();
            checkShowConfigBlankEntry();
            String picture = (String)this.getModel().getValue("picture");
            if (kd.bos.util.StringUtils.isEmpty(picture)) {
                args.setCancel(true);
                this.getView().showTipNotification("主题图标不能为空");
                return;
            }
            // For an existing bill, when the flag from isExpPermission is set or the user is not
            // an admin, a record marked as preset data may be announced only by its creator.
            if (status != OperationStatus.ADDNEW && (ChatBiConstant.isExpPermission() || !ChatBiConstant.isAdmin())) {
                boolean preData = ChatBiConstant.isPreData("gai_cbi_theme_singledata", number);
                DynamicObject createrfield = (DynamicObject)this.getModel().getValue("createrfield");
                long currUserId = RequestContext.get().getCurrUserId();
                if (currUserId != createrfield.getLong("id") && preData) {
                    this.getView().showErrorNotification("您没有特殊数据权限(发布)。");
                    args.setCancel(true);
                    return;
                }
            }

            if (!this.checkFieldName(true) || !this.checkBusinessName() || !this.checkBusinessSynonyms() || !this.checkFieldSynonyms()) {
                args.setCancel(true);
                return;
            }

            DynamicObjectCollection fieldRows = this.getModel().getEntryEntity(ENTRYENTITY_FIELD);
            if (fieldRows == null || fieldRows.isEmpty()) {
                this.getView().showTipNotification("字段语义配置分录不能为空。");
                args.setCancel(true);
                return;
            }
            // A non-empty origin_picture replaces the current picture just before announcing.
            String originPicture = (String)getModel().getValue("origin_picture");
            if (kd.bos.util.StringUtils.isNotEmpty(originPicture)) {
                this.getModel().setValue("picture", originPicture);
            }
        } else if (optKey.equalsIgnoreCase("offLine")) {
            if (ChatBiConstant.isExpPermission() || !ChatBiConstant.isAdmin()) {
                boolean preData = ChatBiConstant.isPreData("gai_cbi_theme_singledata", number);
                DynamicObject createrfield = (DynamicObject)this.getModel().getValue("createrfield");
                long currUserId = RequestContext.get().getCurrUserId();
                if (currUserId != createrfield.getLong("id") && preData) {
                    this.getView().showErrorNotification("您没有特殊数据权限(下线)。");
                    args.setCancel(true);
                    return;
                }
            }

            boolean dataChanged = this.getModel().getDataChanged();
            if (dataChanged) {
                args.setCancel(true);
                this.getView().showTipNotification("请先保存后再下线。");
            } else {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("callBack_offLine", this);
                this.getView().showConfirm("下线后用户将不能继续使用该主题，请确定是否需要下线", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            }
        } else if (optKey.equals("save")) {
            if (!checkAllEntryEntityMustInput()) {
                args.setCancel(true);
                return;
            }
            dealWithNumber();
            checkBusinessBlankEntry();
            checkPromptBlankEntry();
            checkShowConfigBlankEntry();
            String picture = (String)this.getModel().getValue("picture");
            if (kd.bos.util.StringUtils.isEmpty(picture)) {
                args.setCancel(true);
                this.getView().showTipNotification("主题图标不能为空");
                return;
            }

            if (!this.checkFieldName(true) || !this.checkBusinessName() || !this.checkBusinessSynonyms() || !this.checkFieldSynonyms()) {
                args.setCancel(true);
                return;
            }

            DynamicObjectCollection fieldRows = this.getModel().getEntryEntity(ENTRYENTITY_FIELD);
            if (fieldRows == null || fieldRows.isEmpty()) {
                this.getView().showTipNotification("字段语义配置分录不能为空。");
                args.setCancel(true);
                return;
            }

            // Saving an offline bill returns it to unannounced, so it can be announced again.
            if (billStatus.equals(ExternalThemeStatusEnum.OFFLINE.getCode())) {
                this.getModel().setValue("status", ExternalThemeStatusEnum.UNANNOUNCED.getCode());
            }
        } else if (optKey.equals("modify")) {
            String type = (String)this.getModel().getValue("type");
            getView().setStatus(OperationStatus.EDIT);

            Tab tab = this.getControl("tabap");
            String currentTab = tab.getCurrentTab();

            getView().updateView();
            this.changeTabStatus(TAB_TITLE_MAP.get(currentTab));
            getPageCache().put("edit", "true");
        } else if(optKey.equals("newentry")) {
            if (!checkBusinessSynonyms() || !checkBusinessName()) {
                args.setCancel(true);
            }
        } else if (optKey.equals("dataintconfig")) {
            BillShowParameter bsp = new BillShowParameter();
            bsp.setFormId("cbi_dataset_interpretion");
            bsp.getOpenStyle().setShowType(ShowType.Modal);
            bsp.setStatus(OperationStatus.EDIT);
            bsp.setCustomParam("id", this.getModel().getDataEntity().getPkValue());
            this.getView().showForm(bsp);
        }
    }
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        boolean dataChanged = this.getModel().getDataChanged();
        if (dataChanged) {
            e.setCancel(true);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("callBack_close", this);
            this.getView().showConfirm("该主题未保存，是否直接退出", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        if (callBackId.equals("callBack_close")) {
            if (result == MessageBoxResult.Yes) {
                this.getModel().setDataChanged(false);
                this.getView().updateView();
                this.getView().close();
            }
        } else if (callBackId.equals("callBack_offLine")) {
            if (result != MessageBoxResult.Yes) {
                return;
            } else {
                Long id = (Long)this.getModel().getValue("id");
                String name = (String)this.getModel().getValue("name");
                String billStatus = (String)this.getModel().getValue("status");
                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                // New, unannounced and already-offline bills are turned away with a tip; only the
                // remaining status values reach the service calls.
                if (status == OperationStatus.ADDNEW) {
                    this.getView().showTipNotification("未发布不支持下线。");
                } else if (billStatus.equals(SingleThemeStatusEnum.UNANNOUNCED.getCode())) {
                    this.getView().showTipNotification("单据是待发布状态，无需下线。");
                } else if (billStatus.equals(SingleThemeStatusEnum.OFFLINE.getCode())) {
                    this.getView().showTipNotification("单据是下线状态，无需下线。");
                } else {
                    SingleThemeService service = SingleThemeService.getInstance();
                    // The service sets the offline status and swaps the picture for the full
                    // offline icon URL, passing the current picture as a further argument. The
                    // refresh then reloads the saved state.
                    service.updateStatus(id, SingleThemeStatusEnum.OFFLINE);
                    String domainContextUrl = UrlService.getDomainContextUrl();
                    service.updatePicture(id, String.format("%s%s", domainContextUrl, OFFLINE_ICON), (String)this.getModel().getValue("picture"));
                    this.visibleBTN();
                    this.getView().showSuccessNotification("下线成功");
                    this.getView().invokeOperation("refresh");
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        Long id = (Long)this.getModel().getValue("id");
        String billStatus = (String)this.getModel().getValue("status");
        String name = (String)this.getModel().getValue("name");
        String picturePath = (String)this.getModel().getValue("picture");
        OperationResult operationResult = args.getOperationResult();
        if (optKey.equals("announce")) {
            if (operationResult.isSuccess()) {
                final SingleThemeService service = SingleThemeService.getInstance();
                this.visibleBTN();
                getView().invokeOperation("refresh");
            }
        } else if (!optKey.equalsIgnoreCase("offLine") && !optKey.equals("save")) {
            if (optKey.equals("deleteentry_2")) {
                loadPromptTip();
            } else if (optKey.equals("clear_field")) {
                EntryGrid fieldEntry = this.getControl(ENTRYENTITY_FIELD);
                int[] invalidSelectRows = fieldEntry.getSelectRows();
                // Filtering the selection keeps valid rows that were selected with invalid ones.
                // The status column stays visible only while a disabled row remains.
                getModel().deleteEntryRows(ENTRYENTITY_FIELD, getInvalidSelectRows(invalidSelectRows));
                getView().setEnable(false, "clear_field");
                getView().setVisible(isInvalidRowsExist(), "field_status");
            }else if (optKey.equalsIgnoreCase("addcaseset")) {
                // 未选择数据集时不打开案例界面
                FormShowParameter showParameter = new FormShowParameter();
                // setDataSetEntityInfo returns true after showing a tip when no dataset is chosen,
                // and the dialog is then not opened.
                if(setDataSetEntityInfo(showParameter)){
                    return;
                }
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setFormId("cbi_theme_add_caseset");
                showParameter.setCustomParam("topicid", String.valueOf(id));
                CloseCallBack closeCallBack = new CloseCallBack(this, "callback_addcaseset");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else if (optKey.equalsIgnoreCase("editcaseset")) {
                // 未选择数据集时不打开案例界面
                FormShowParameter showParameter = new FormShowParameter();
                if(setDataSetEntityInfo(showParameter)){
                    return;
                }
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setFormId("cbi_theme_add_caseset");
                showParameter.setCustomParam("topicid", String.valueOf(id));
                DynamicObjectCollection caseSetRows = this.getModel().getEntryEntity(CASESET_ENTRYENTITY);
                EntryGrid entEntry = getView().getControl(CASESET_ENTRYENTITY);
                int[] caseSetSelectRows = entEntry.getSelectRows();
                // The dialog edits the first selected case row, and closedCallBack writes its
                // result back to the row that is first selected then.
                DynamicObject currentRows = (DynamicObject)caseSetRows.get(caseSetSelectRows[0]);
                showParameter.setCustomParam("question", currentRows.getString("question"));
                showParameter.setCustomParam("expectedsql", currentRows.getString("expectedsql"));
                CloseCallBack closeCallBack = new CloseCallBack(this, "callback_editcaseset");
                showParameter.setCloseCallBack(closeCallBack);
                showParameter.setCaption("编辑案例");
                this.getView().showForm(showParameter);
            }
        }
    }

    /**
     * Fills the case dialog's parameters with the chosen dataset's name and id and a list of the
     * field rows (id, name, indicator). It returns true, meaning stop, when no dataset or field
     * grid is available. The dataset name falls back to the zh_CN value when the current locale
     * has none.
     */
    private boolean setDataSetEntityInfo(FormShowParameter showParameter) {
        showParameter.setCustomParam("scheme", "singleDataSet");

        DynamicObject dataSetDy = (DynamicObject)this.getModel().getValue(DATASET);
        DynamicObjectCollection fieldEntity = this.getModel().getEntryEntity(ENTRYENTITY_FIELD);
        if (dataSetDy == null || fieldEntity == null) {
            this.getView().showTipNotification("请先选择数据集后，再配置案例集");
            return true;
        }

        ILocaleString localeString = dataSetDy.getLocaleString("name");
        String dataSetName = localeString.getLocaleValue() == null
                ? localeString.getLocaleValue_zh_CN() : (String) localeString.getLocaleValue();
        showParameter.setCustomParam("dataSetName", dataSetName);
        showParameter.setCustomParam("dataSetId", (Long) dataSetDy.get("id"));
        List<Map<String, Object>> fieldRowMap = new ArrayList<>(16);
        fieldEntity.forEach(row -> {
            Map<String, Object> map = new HashMap<>();
            map.put("fieldId", row.get("field_id"));
            map.put("fieldNme", row.get("field_name"));
            map.put("fieldIndicator", row.get("field_indicator"));
            fieldRowMap.add(map);
        });
        showParameter.setCustomParam("fieldRows", fieldRowMap);
        return false;
    }
    /**
     * Reports whether the business grid differs from the stored business entries of this id. A
     * different row count, a name with no stored entry, or a different synonym or status value
     * counts as a change; "true" status maps to "1" and anything else to "0". Stored entries are
     * keyed by name, so of two stored entries with the same name only the last is compared.
     */
    private boolean isChangeBusiness() {
        SingleThemeService service = SingleThemeService.getInstance();
        Long id = (Long)this.getModel().getValue("id");
        List<DataThemeBusinessEntryDTO> originList = service.queryBusinessEntryById(id);
        Map<String, DataThemeBusinessEntryDTO> originMap = new HashMap<>();
        originList.forEach(e -> {
            originMap.put(e.getBusinessName(), e);
        });
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY_BUSINESS);
        if (originList.size() != rows.size()) {
            return true;
        }
        int i = 0;

        while(i < rows.size()) {
            DynamicObject row = (DynamicObject)rows.get(i);
            String businessName = row.getString("business_name");
            String synonyms = row.getString("business_synonyms");
            DataThemeBusinessEntryDTO origin = (DataThemeBusinessEntryDTO)originMap.get(businessName);
            String businesstermstatus = "true".equalsIgnoreCase(row.getString("businesstermstatus")) ? "1" : "0";
            if (origin == null) {
                return true;
            }

            if (!origin.getBusinessName().equals(businessName) || !origin.getSynonyms().equals(synonyms) || !origin.getBusinesstermstatus().equals(businesstermstatus)) {
                return true;
            }

            ++i;
        }

        return false;
    }

    /**
     * Reports whether any METRIC field row differs from stored metric entries; the type chooses
     * the single- or multi-dataset query. A current metric with no stored entry of that name, or
     * with different synonyms, counts as a change. Stored metrics missing from the form are not
     * examined.
     */
    private boolean isChangeMetric() {
        SingleThemeService service = SingleThemeService.getInstance();
        Long id = (Long)this.getModel().getValue("id");
        String type = (String)this.getModel().getValue("type");
        List<DataThemeFieldEntryDTO> originList;
        if (type.equals("singleDataSet")) {
            originList = service.querySingleFieldEntryById(id);
        } else {
            originList = service.queryMultiFieldEntryById(id);
        }

        originList = originList.stream().filter((e) -> {
            return e.getIndicator().equals("METRIC");
        }).collect(Collectors.toList());
        Map<String, DataThemeFieldEntryDTO> originMap = new HashMap<>(originList.size());
        originList.forEach((e) -> {
            DataThemeFieldEntryDTO dto = originMap.put(e.getName(), e);
        });
        List<DynamicObject> rows = (List)this.getModel().getEntryEntity(ENTRYENTITY_FIELD).stream().filter((r) -> {
            return r.getString("field_indicator").equals("METRIC");
        }).collect(Collectors.toList());

        for(int i = 0; i < rows.size(); ++i) {
            DynamicObject row = (DynamicObject)rows.get(i);
            String name = row.getString("field_name");
            String synonyms = row.getString("field_synonyms");
            DataThemeFieldEntryDTO origin = (DataThemeFieldEntryDTO)originMap.get(name);
            if (origin == null) {
                return true;
            }

            if (!origin.getName().equals(name) || !origin.getSynonyms().equals(synonyms)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        super.beforePropertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        IDataEntityType parent = property.getParent();
        String parentName = parent.getName();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        if (ENTRYENTITY_FIELD.equals(parentName)) {
            if (!this.checkFieldName(false) || !this.checkFieldSynonyms()) {
                return;
            }
        } else if (ENTRYENTITY_BUSINESS.equals(parentName)) {
            String importStatus = this.getPageCache().get("import");
            if (kd.bos.util.StringUtils.isNotEmpty(importStatus) && "load".equals(importStatus)) {
                return;
            }
            if (!this.checkBusinessName() || !this.checkBusinessSynonyms()) {
                return;
            }
        } else if (ENTRYENTITY_PROMPT.equals(parentName)) {
            String importStatus = this.getPageCache().get("import");
            if (kd.bos.util.StringUtils.isNotEmpty(importStatus) && "load".equals(importStatus)) {
                return;
            }
            if (name.equals(ENTRY_PROMPT_NAME) || name.equals(ENTRY_SAMPLE_QUESTION)) {
                int maxSize = getMaxSize();
                int usedSize = 0;
                String text = "";
                DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY_PROMPT);
                if (rows == null || rows.isEmpty()) {
                    return;
                }
                for (int i = 0; i < rows.size(); i++) {
                    DynamicObject row = (DynamicObject) rows.get(i);
                    String prompt = row.getString(ENTRY_PROMPT_NAME);
                    String question = row.getString(ENTRY_SAMPLE_QUESTION);
                    // The edited row contributes only its other column to usedSize, so usedSize
                    // counts everything except the new text.
                    if (i != rowIndex) {
                        usedSize += prompt.length() + question.length();
                    } else {
                        if (name.equals(ENTRY_PROMPT_NAME)) {
                            usedSize += question.length();
                        } else {
                            usedSize += prompt.length();
                        }
                        text = row.getString(name);
                    }
                }

                // New text longer than the space left is cut to fit. With a limit of 100 and 90
                // characters used elsewhere, a 15-character entry is cut to 10 and written back.
                // When the rest already exceeds the limit, Math.max keeps the cut at 0 characters.
                if (text.length() > maxSize - usedSize) { // 超出截断
                    text = text.substring(0, Math.max(maxSize - usedSize, 0));
                    this.getView().showTipNotification(String.format("提示词总字数不允许超过%s", getMaxSize()));
                    this.getModel().setValue(name, text, rowIndex);
                }
                usedSize += text.length();
                setPromptLimitLabel(maxSize, maxSize - usedSize);
            }
        }

        // The name is written back trimmed; a trimmed value trims to itself, so a second pass
        // leaves it unchanged.
        if ("name".equals(name)) {
            String nameValue = (String)this.getModel().getValue("name");
            this.getModel().setValue("name", nameValue.trim());
        }
    }
    /**
     * Totals all prompt and question lengths. Because text stays "", it returns false exactly when
     * the total exceeds the limit, and then shows 0 remaining. With a limit of 100 and a total of
     * 120 it returns false; with 80 it shows 20 and returns true. Empty or missing rows return
     * true without touching the label.
     */
    private boolean checkPrompt() {
        int maxSize = getMaxSize();
        int usedSize = 0;
        String text = "";
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY_PROMPT);
        if (rows == null || rows.isEmpty()) {
            return true;
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = (DynamicObject) rows.get(i);
            String prompt = row.getString(ENTRY_PROMPT_NAME);
            String question = row.getString(ENTRY_SAMPLE_QUESTION);
            usedSize += prompt.length() + question.length();
        }
        if (text.length() > maxSize - usedSize) {
            setPromptLimitLabel(maxSize, 0);
            return false;
        }
        setPromptLimitLabel(maxSize, maxSize - usedSize);
        return true;
    }

    /**
     * The label shows the limit and leftSize as given, including a negative leftSize.
     */
    private void setPromptLimitLabel(int maxSize, int leftSize) {
        Label label = this.getControl(LABEL_PROMPT_LIMIT);
        label.setText(String.format("限制提示词总字数为%s字，剩余字数：%s", maxSize, leftSize));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        final SingleThemeService service = SingleThemeService.getInstance();
        if (actionId.equalsIgnoreCase(CALLBACK_EDITTEXT_PROMPTNAME)) {
            String returnData = (String)evt.getReturnData();
            if (returnData == null) {
                return;
            }

            EntryGrid entryGrid = this.getControl(ENTRYENTITY_PROMPT);
            int[] selectRows = entryGrid.getSelectRows();
            // Assumes a prompt row is still selected, as it was when click() opened the dialog.
            this.getModel().setValue(ENTRY_PROMPT_NAME, returnData, selectRows[0]);
        } else if (actionId.equalsIgnoreCase(CALLBACK_EDITTEXT_QUESTION)) {
            String returnData = (String)evt.getReturnData();
            if (returnData == null) {
                return;
            }

            EntryGrid entryGrid = this.getControl(ENTRYENTITY_PROMPT);
            int[] selectRows = entryGrid.getSelectRows();
            this.getModel().setValue(ENTRY_SAMPLE_QUESTION, returnData, selectRows[0]);
        } else if (actionId.equalsIgnoreCase("callback_addcaseset")) {
            Map<String, String> returnMap = (Map)evt.getReturnData();
            if (returnMap == null || returnMap.isEmpty()) {
                return;
            }
            int rowIndex = this.getModel().createNewEntryRow(CASESET_ENTRYENTITY);
            this.getModel().setValue("question", returnMap.get("question"), rowIndex);
            this.getModel().setValue("expectedsql", returnMap.get("expectedsql"), rowIndex);
        } else if (actionId.equalsIgnoreCase("callback_editcaseset")) {
            Map<String, String> returnMap = (Map)evt.getReturnData();
            if (returnMap == null || returnMap.isEmpty()) {
                return;
            }
            EntryGrid entryGrid = this.getControl(CASESET_ENTRYENTITY);
            int[] selectRows = entryGrid.getSelectRows();
            this.getModel().setValue("question", returnMap.get("question"), selectRows[0]);
            this.getModel().setValue("expectedsql", returnMap.get("expectedsql"), selectRows[0]);
        } else if (actionId.equalsIgnoreCase("iconPickerBack")){
            Map<String, Object> returnData = (Map<String, Object>)evt.getReturnData();
            if (returnData == null) {
                return;
            }
            Object name = returnData.get("name");
            // Stored as name + "_" + color, the format click() splits to pre-select the picker.
            this.getModel().setValue("iconinfo", name + "_" + returnData.get("color"));
            String imageUrl = (String) returnData.get("imageUrl");
            this.getModel().setValue("picture", imageUrl);
            Image iconPickers = (Image)this.getView().getControl(ICON_SELECT);
            iconPickers.setUrl(PathUtil.getImageFullUrl(imageUrl));
        }
    }
    @Override
    public void afterF7Select(AfterF7SelectEvent args) {
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {

    }

    @Override
    public void initialize(){
        super.initialize();
        EntryGrid bentryGrid = this.getControl(ENTRYENTITY_BUSINESS);
        bentryGrid.addPackageDataListener(e -> {
            Object source = e.getSource();
            if (source instanceof OperationColumn) {
                OperationStatus status = ((OperationColumn)e.getSource()).getView().getFormShowParameter().getStatus();
                String edit = getPageCache().get("edit");
                List<OperationColItem> operationColItems = (List)e.getFormatValue();
                if (status == OperationStatus.VIEW && null == edit) {
                    operationColItems.forEach(colItem -> {
                        colItem.setLocked(true);
                    });
                } else {
                    operationColItems.forEach(colItem -> {
                        colItem.setLocked(false);
                    });
                }
            }
        });
        EntryGrid entryPrompt = this.getControl(ENTRYENTITY_PROMPT);
        entryPrompt.addPackageDataListener(e -> {
            Object source = e.getSource();
            Object rowData = e.getRowData();
            if (source instanceof OperationColumn) {
                OperationStatus status = ((OperationColumn)e.getSource()).getView().getFormShowParameter().getStatus();
                String edit = getPageCache().get("edit");
                List<OperationColItem> operationColItems = (List)e.getFormatValue();
                if (status == OperationStatus.VIEW && null == edit) {
                    operationColItems.forEach(colItem -> {
                        colItem.setLocked(true);
                    });
                } else {
                    operationColItems.forEach(colItem -> {
                        colItem.setLocked(false);
                    });
                }
            }
        });
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent args) {

    }

    /**
     * For each flag set, asks SearchService to insert knowledge of the matching vector type for
     * this id.
     */
    private void insertknowledge(String id, boolean metric, boolean business, boolean changeCaseSet, boolean changeShowConfig) {
        SearchService searchService = (SearchService)ServiceFactory.getService("SearchService");
        if (metric) {
            searchService.insertKnowledge(VectorTypeEnum.metric.name(), null, id, null);
        }

        if (business) {
            searchService.insertKnowledge(VectorTypeEnum.business.name(), null, id, null);
        }

        if (changeCaseSet) {
            searchService.insertKnowledge(VectorTypeEnum.caseSet.name(), null, id, null);
        }

        if (changeShowConfig) {
            searchService.insertKnowledge(VectorTypeEnum.showConfig.name(), null, id, null);
        }

    }

    /**
     * Mirror of insertknowledge that removes knowledge per vector type and passes delDb through to
     * each call.
     */
    private void deleteknowledge(String id, boolean metric, boolean business, boolean delDb, boolean changeCaseSet, boolean changeShowConfig) {
        SearchService searchService = (SearchService)ServiceFactory.getService("SearchService");
        if (metric) {
            searchService.deleteKnowledge(VectorTypeEnum.metric.name(), null, id, null, delDb);
        }

        if (business) {
            searchService.deleteKnowledge(VectorTypeEnum.business.name(), null, id, null, delDb);
        }

        if (changeCaseSet) {
            searchService.deleteKnowledge(VectorTypeEnum.caseSet.name(), null, id, null, delDb);
        }

        if (changeShowConfig) {
            searchService.deleteKnowledge(VectorTypeEnum.showConfig.name(), null, id, null, delDb);
        }

    }

    /**
     * Validates theme field names and shows a tip on failure. Duplicates are found
     * case-insensitively and reported under the first spelling with 1-based rows: "Amount" in row
     * 1 and "amount" in row 2 give "【Amount】：第1，2行". Duplicates return false before the character
     * check. Names outside VALID_NAME_PATTERN fail only when the "singeTheme_add_dataSetField_end"
     * page cache value is empty or "true". Empty names are ignored.
     */
    private boolean checkFieldName(boolean isEmpty) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY_FIELD);
        Map<String, TreeSet<Integer>> map = new HashMap<>(rows.size());
        Map<String, String> compareMap = new HashMap<>();
        List<String> repeatedName = new ArrayList<>(rows.size());
        List<String> fieldNames = new ArrayList<>(rows.size());
        if (rows != null && !rows.isEmpty()) {
            for(int i = 0; i < rows.size(); ++i) {
                DynamicObject row = (DynamicObject)rows.get(i);
                String name = row.getString("field_name");
                if (!kd.bos.util.StringUtils.isEmpty(name)) {
                    if (!Pattern.matches(VALID_NAME_PATTERN, name)) {
                        fieldNames.add(name);
                    }

                    // compareMap links the uppercase form to the first spelling seen, which is the
                    // key under which map collects the row numbers.
                    if (compareMap.containsKey(name.toUpperCase())) {
                        String originName = compareMap.get(name.toUpperCase());
                        TreeSet<Integer> treeSet = map.get(originName);
                        treeSet.add(i + 1);
                        if (!repeatedName.contains(originName)) {
                            repeatedName.add(originName);
                        }
                    } else {
                        TreeSet<Integer> treeSet = new TreeSet<>();
                        treeSet.add(i + 1);
                        map.put(name, treeSet);
                        compareMap.put(name.toUpperCase(), name);
                    }
                }
            }
        }

        if (!repeatedName.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            for (String name : repeatedName) {
                TreeSet<Integer> treeSet = map.get(name);
                sb.append(String.format("【%s】：", name));
                sb.append("第");
                sb.append(treeSet.stream().map(Object::toString).collect(Collectors.joining("，")));
                sb.append("行\r\n");
            }

            // Drops only the final "\n", so the message ends with "\r".
            String indexStr = sb.substring(0, sb.length() - 1);
            this.getView().showTipNotification("主题字段名称不允许重复，以下是重复的字段：\r\n" + indexStr);
            return false;
        }

        String isEnd = (String)this.getView().getPageCache().get("singeTheme_add_dataSetField_end");
        if (!fieldNames.isEmpty() && (kd.bos.util.StringUtils.isEmpty(isEnd) || "true".equalsIgnoreCase(isEnd))) {
            StringBuilder sb = new StringBuilder();

            for (String name : fieldNames) {
                sb.append(String.format("【%s】", name));
            }

            this.getView().showTipNotification("主题字段名称仅支持大小写英文字母、汉字、数字、下划线和小数点，以下主题字段名称不符合要求，请重新修改：\r\n" + sb);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Finds synonyms repeated across field rows, case-sensitively. ASCII commas are first turned
     * into the full-width separator, so "a,b" and "a，b" split the same. A synonym repeated within
     * one row adds the same row number to a set and shows once: row 1 "a,b" and row 3 "b" give
     * "【b】：第1，3行".
     */
    private boolean checkFieldSynonyms() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY_FIELD);
        Map<String, TreeSet<Integer>> map = new HashMap<>();
        List<String> repeatedName = new ArrayList<>();
        if (rows != null && !rows.isEmpty()) {
            for(int i = 0; i < rows.size(); ++i) {
                DynamicObject row = (DynamicObject)rows.get(i);
                String synonyms = row.getString("field_synonyms");
                if (!kd.bos.util.StringUtils.isEmpty(synonyms)) {
                    synonyms = synonyms.replace(",", SPLIT_STR);
                    String[] split = synonyms.split(SPLIT_STR);

                    for (String s : split) {
                        if (!kd.bos.util.StringUtils.isEmpty(s)) {
                            if (map.containsKey(s)) {
                                TreeSet<Integer> treeSet = map.get(s);
                                treeSet.add(i + 1);
                                if (!repeatedName.contains(s)) {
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
            }
        }

        if (!repeatedName.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            for (String name : repeatedName) {
                TreeSet<Integer> treeSet = map.get(name);
                sb.append(String.format("【%s】：", name));
                sb.append("第");
                sb.append(treeSet.stream().map(Object::toString).collect(Collectors.joining("，")));
                sb.append("行\r\n");
            }

            String indexStr = sb.substring(0, sb.length() - 1);
            // The second cut also removes the trailing "\r".
            indexStr = indexStr.substring(0, indexStr.length() - 1);
            this.getView().showTipNotification("字段同义词不允许重复，以下是重复的字段：\r\n" + indexStr);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same report as checkFieldName, but names compare exactly, so "Amount" and "amount" are not
     * duplicates here, and there is no character rule.
     */
    private boolean checkBusinessName() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY_BUSINESS);
        Map<String, TreeSet<Integer>> map = new HashMap<>(rows.size());
        List<String> repeatedName = new ArrayList<>(rows.size());
        if (rows != null && !rows.isEmpty()) {
            for(int i = 0; i < rows.size(); ++i) {
                DynamicObject row = (DynamicObject)rows.get(i);
                String name = row.getString("business_name");
                if (!kd.bos.util.StringUtils.isEmpty(name)) {
                    if (map.containsKey(name)) {
                        TreeSet<Integer> treeSet = map.get(name);
                        treeSet.add(i + 1);
                        if (!repeatedName.contains(name)) {
                            repeatedName.add(name);
                        }
                    } else {
                        TreeSet<Integer> treeSet = new TreeSet<>();
                        treeSet.add(i + 1);
                        map.put(name, treeSet);
                    }
                }
            }
        }

        if (!repeatedName.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            for (String name : repeatedName) {
                TreeSet<Integer> treeSet = map.get(name);
                sb.append(String.format("【%s】：", name));
                sb.append("第");
                sb.append(treeSet.stream().map(Object::toString).collect(Collectors.joining("，")));
                sb.append("行\r\n");
            }

            String indexStr = sb.substring(0, sb.length() - 1);
            this.getView().showTipNotification("业务名词不允许重复，以下是重复的字段：\r\n" + indexStr);
            return false;
        } else {
            return true;
        }
    }

    /**
     * All three grids are checked and all their tips shown: map runs for every element before
     * reduce combines the results. get() never fails because the list is not empty.
     */
    private boolean checkAllEntryEntityMustInput() {
        List<String> allEntry = Arrays.asList(ENTRYENTITY_BUSINESS, ENTRYENTITY_SHOWCONFIG, ENTRYENTITY_PROMPT);
        return allEntry.stream().map(this::checkMustInputByEntryEntity).reduce((a,b) -> a && b).get();
    }

    /**
     * Names the required column of each grid and its display name; any other key counts as
     * passing.
     */
    private boolean checkMustInputByEntryEntity(String entryEntity) {
        switch (entryEntity) {
            case ENTRYENTITY_BUSINESS:
                return checkMustInput(entryEntity, Collections.singletonMap("business_name","业务名词"));
            case ENTRYENTITY_SHOWCONFIG:
                return checkMustInput(entryEntity, Collections.singletonMap("config_name","推荐问法"));
            case ENTRYENTITY_PROMPT:
                return checkMustInput(entryEntity, Collections.singletonMap(ENTRY_PROMPT_NAME,"业务提示语"));
            default:
                return true;
        }
    }

    /**
     * Counts empty required values per column across all rows and shows one tip per column, adding
     * the count when it is above one: three empty business terms give "请按要求填写"业务名词(3)"". Returns
     * false if anything is missing.
     */
    private boolean checkMustInput(String entryEntity, Map<String, String> fieldProp) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(entryEntity);
        Map<String, Integer> emptyField = new HashMap<>(8);
        if (rows != null && !rows.isEmpty()) {
            for(int i = 0; i < rows.size(); ++i) {
                DynamicObject row = (DynamicObject)rows.get(i);
                fieldProp.forEach((prop, name) -> {
                    if (kd.bos.util.StringUtils.isEmpty(row.getString(prop))) {
                        int emptyCount = emptyField.getOrDefault(name, 0) + 1;
                        emptyField.put(name, emptyCount);
                    }
                });
            }
        }

        if (!emptyField.isEmpty()) {
            emptyField.forEach((fieldName, count) -> {
                if (count == 1) {
                    this.getView().showTipNotification(String.format("请按要求填写\"%s\"", fieldName));
                } else {
                    this.getView().showTipNotification(String.format("请按要求填写\"%s(%s)\"", fieldName, count));
                }
            });
            return false;
        } else {
            return true;
        }
    }

    /**
     * Same synonym check as checkFieldSynonyms, applied to the business grid.
     */
    private boolean checkBusinessSynonyms() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY_BUSINESS);
        Map<String, TreeSet<Integer>> map = new HashMap<>();
        List<String> repeatedName = new ArrayList<>();
        if (rows != null && !rows.isEmpty()) {
            for(int i = 0; i < rows.size(); ++i) {
                DynamicObject row = (DynamicObject)rows.get(i);
                String synonyms = row.getString("business_synonyms");
                if (!kd.bos.util.StringUtils.isEmpty(synonyms)) {
                    synonyms = synonyms.replace(",", SPLIT_STR);
                    String[] split = synonyms.split(SPLIT_STR);

                    for (String s : split) {
                        if (!kd.bos.util.StringUtils.isEmpty(s)) {
                            if (map.containsKey(s)) {
                                TreeSet<Integer> treeSet = map.get(s);
                                treeSet.add(i + 1);
                                if (!repeatedName.contains(s)) {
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
            }
        }

        if (!repeatedName.isEmpty()) {
            StringBuilder sb = new StringBuilder();

            for (String name : repeatedName) {
                TreeSet<Integer> treeSet = map.get(name);
                sb.append(String.format("【%s】：", name));
                sb.append("第");
                sb.append(treeSet.stream().map(Object::toString).collect(Collectors.joining("，")));
                sb.append("行\r\n");
            }

            String indexStr = sb.substring(0, sb.length() - 1);
            indexStr = indexStr.substring(0, indexStr.length() - 1);
            this.getView().showTipNotification("业务名词同义词不允许重复，以下是重复的字段：\r\n" + indexStr);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Removes business rows whose term, synonyms and description are all empty. Indices are
     * collected first and deleted in one call, so positions do not shift while scanning.
     */
    private void checkBusinessBlankEntry() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY_BUSINESS);
        if (rows != null && !rows.isEmpty()) {
            List<Integer> indexList = new ArrayList<>();

            for(int i = 0; i < rows.size(); ++i) {
                DynamicObject row = (DynamicObject)rows.get(i);
                String name = row.getString("business_name");
                String synonyms = row.getString("business_synonyms");
                String desc = row.getString("business_desc");
                if (kd.bos.util.StringUtils.isEmpty(name) && kd.bos.util.StringUtils.isEmpty(synonyms) && kd.bos.util.StringUtils.isEmpty(desc)) {
                    indexList.add(i);
                }
            }

            if (CollectionUtils.isNotEmpty(indexList)) {
                this.getModel().deleteEntryRows(ENTRYENTITY_BUSINESS, indexList.stream().mapToInt((idx) -> {
                    return idx;
                }).toArray());
            }
        }

    }

    /**
     * Removes prompt rows where both the prompt and the sample question are empty.
     */
    private void checkPromptBlankEntry() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY_PROMPT);
        if (rows != null && !rows.isEmpty()) {
            List<Integer> indexList = new ArrayList<>(rows.size());

            for(int i = 0; i < rows.size(); ++i) {
                DynamicObject row = (DynamicObject)rows.get(i);
                String name = row.getString("prompt_name_tag");
                String questionTag = row.getString("prompt_question_tag");
                if (kd.bos.util.StringUtils.isEmpty(name) && kd.bos.util.StringUtils.isEmpty(questionTag)) {
                    indexList.add(i);
                }
            }

            if (CollectionUtils.isNotEmpty(indexList)) {
                this.getModel().deleteEntryRows(ENTRYENTITY_PROMPT, indexList.stream().mapToInt((idx) -> {
                    return idx;
                }).toArray());
            }

        }
    }

    /**
     * Removes recommended-question rows where both the name and the short name are empty.
     */
    private void checkShowConfigBlankEntry() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRYENTITY_SHOWCONFIG);
        if (rows != null && !rows.isEmpty()) {
            List<Integer> indexList = new ArrayList<>(rows.size());

            for(int i = 0; i < rows.size(); ++i) {
                DynamicObject row = (DynamicObject)rows.get(i);
                String name = row.getString("config_name");
                String shortname = row.getString("config_shortname");
                if (kd.bos.util.StringUtils.isEmpty(name) && kd.bos.util.StringUtils.isEmpty(shortname)) {
                    indexList.add(i);
                }
            }

            if (CollectionUtils.isNotEmpty(indexList)) {
                this.getModel().deleteEntryRows(ENTRYENTITY_SHOWCONFIG, indexList.stream().mapToInt((idx) -> {
                    return idx;
                }).toArray());
            }

        }
    }

    /**
     * Reports a case-set change when the row count differs or a question has no stored entry with
     * that text. Only questions are compared, so an edited expected SQL under an unchanged
     * question does not count.
     */
    private boolean isChangeCaseSet() {
        SingleThemeService service = SingleThemeService.getInstance();
        Long id = (Long)this.getModel().getValue("id");
        List<DataCaseSetEntryDTO> originList = service.queryCaseSetEntryById(id);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(CASESET_ENTRYENTITY);
        if (originList.size() != rows.size()) {
            return true;
        }
        Map<String, DataCaseSetEntryDTO> originMap = new HashMap<>();
        originList.forEach(e -> {
            originMap.put(e.getQuestion(), e);
        });
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = (DynamicObject)rows.get(i);
            String question = row.getString("question");
            DataCaseSetEntryDTO origin = originMap.get(question);
            if (origin == null) {
                return true;
            }
            if (!origin.getQuestion().equals(question)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Like isChangeCaseSet but keyed by recommended-question name; short names are not compared.
     */
    private boolean isChangeShowConfig() {
        SingleThemeService service = SingleThemeService.getInstance();
        Long id = (Long)this.getModel().getValue("id");
        List<DataShowConfigEntryDTO> originList = service.queryShowConfigEntryById(id);
        DynamicObjectCollection rows = this.getModel().getEntryEntity("showconfig_entryentity");
        if (originList.size() != rows.size()) {
            return true;
        }
        Map<String, DataShowConfigEntryDTO> originMap = new HashMap<>();
        originList.forEach(e -> {
            originMap.put(e.getConfigName(), e);
        });
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = (DynamicObject)rows.get(i);
            String configName = row.getString("config_name");
            DataShowConfigEntryDTO origin = originMap.get(configName);
            if (origin == null) {
                return true;
            }
            if (!origin.getConfigName().equals(configName)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Returns "" when the SQL is acceptable and a reason otherwise. The order is: blank, more than
     * 2000 characters, checkSqlValidity, then SQLValidatorUtil. A response without "isValid"
     * counts as valid, and an exception from the validator yields a syntax message.
     */
    private String sqlCheck(String expectedSql) {
        if (kd.bos.util.StringUtils.isBlank(expectedSql)) {
            return "期望执行的SQL不允许为空";
        }
        if (expectedSql != null && expectedSql.length() > 2000) {
            return "SQL超长";
        }
        // 自定义校验
        String validMsg = checkSqlValidity(expectedSql);
        if (!validMsg.isEmpty()) {
            return validMsg;
        }
        try {
            Map<String, Object> validateResp = SQLValidatorUtil.validateSQL(expectedSql);
            if (validateResp.get("isValid") == null || (boolean) validateResp.get("isValid")) {
                return "";
            } else {
                return validateResp.get("errorInfo").toString();
            }
        } catch (Exception e) {
            return "SQL 合法性校验失败,请检查SQL语法";
        }
    }
    /**
     * Resolves the "aidb" database instance and rejects SQL that reads a database system table or
     * trips checkSqlInjection. Any exception, such as a table-parse failure, is logged and
     * returned as SQL_SYNTAX_ERROR, so this never throws.
     */
    private String checkSqlValidity(String sql) {
        try {
            DBRoute dbRoute = DBRoute.of("aidb");
            DBInstance dbInstance = getDbInstance(dbRoute);
            if (dbInstance == null) {
                return "获取数据库实例失败,无法完成SQL合法性校验";
            }
            if (selectSystemTable(sql, dbInstance)) {
                return HAVE_SYSTEM_TABLE;
            } else if (!checkSqlInjection(dbInstance.getDbtype(), sql)) {
                return "";
            } else {
                return HAVE_SQL_INJECTION;
            }
        } catch (Exception e) {
            logger.error("checkSqlValidity error:{}", e.getMessage());
            return SQL_SYNTAX_ERROR;
        }
    }
    /**
     * Looks up the current account from the request's account and tenant ids, then picks its
     * instance for the route key.
     */
    private DBInstance getDbInstance(DBRoute route) {
        RequestContext requestContext = RequestContext.get();
        String accountId = requestContext.getAccountId();
        String tenantId = requestContext.getTenantId();
        Account correctAccount = AccountUtils.getCorrectAccount(accountId, tenantId);
        return this.getDataBaseInstance(correctAccount, route.getRouteKey());
    }
    /**
     * Scans the account's instances for those whose route key equals routeKey ignoring case. It
     * stops at the first match whose readOnly is "1"; otherwise it keeps the last match. For
     * matches [A rw, B ro, C rw] it returns B, and with no match it returns null. An empty route
     * key or instance list also gives null.
     */
    private DBInstance getDataBaseInstance(Account account, String routeKey) {
        List<DBInstance> dbInstanceList = account.getDBInstanceList();
        if (!StringUtils.isEmpty(routeKey) && !CollectionUtils.isEmpty(dbInstanceList)) {
            DBInstance returnInstance = null;
            Iterator<DBInstance> iterator = dbInstanceList.iterator();
            while (true) {
                DBInstance instance;
                do {
                    if (!iterator.hasNext()) {
                        return returnInstance;
                    }
                    instance = iterator.next();
                } while (!routeKey.equalsIgnoreCase(instance.getRouteKey()));
                returnInstance = instance;
                if ("1".equals(instance.getReadOnly())) {
                    break;
                }
            }
            return returnInstance;
        } else {
            return null;
        }
    }
    /**
     * Parses every table the SQL reads or writes and returns true as soon as one is a system table
     * for the instance's database type. Names are lower-cased with Locale.ENGLISH so the result
     * does not depend on the server locale.
     */
    private boolean selectSystemTable(String sql, DBInstance dbInstance) {
        String type = dbInstance.getDbtype();
        RWTableInfo tableInfo = RWTableInfo.parseRWTableInfo(sql);

        Set<String> tables = tableInfo.getAllTables();
        for(String table : tables)  {
            if(StringUtils.isBlank(table)) {
				continue;
			}
			if (DataBaseSystemTableInfo.isSystemTable(table.toLowerCase(Locale.ENGLISH), type)) {
                return true;
            }
        }
        return false;
    }
    /**
     * Only the database type code "2" gets a pattern check; every other type returns false,
     * meaning nothing found.
     */
    private boolean checkSqlInjection(String dbType, String sql) {
        if ("2".equals(dbType)) {
            return mysqlSqlInjection(sql);
        }
        return false;
    }
    /**
     * Flags any SQL containing "updatexml" in any letter case, wherever it appears, including
     * inside string literals or comments.
     */
    private boolean mysqlSqlInjection(String sql) {
        sql = sql.toLowerCase();
        if (sql.contains("updatexml")) {
            return true;
        }
        return false;
    }

    @Override
    public void entryRowClick(RowClickEvent e) {
        EntryGrid source = (EntryGrid)e.getSource();
        if (ENTRYENTITY_FIELD.equalsIgnoreCase(source.getEntryKey())) {
            int[] selectRows = source.getSelectRows();
            // 校验选择的行中是否有无效字段
            int[] invalidSelectRows = getInvalidSelectRows(selectRows);
            // 如果有无效字段,将按钮设置为可用
            if (invalidSelectRows.length > 0) {
                this.getView().setEnable(true, "clear_field");
            } else {
                // 如果没有无效字段,将按钮设置为不可用
                this.getView().setEnable(false, "clear_field");
            }

        }
    }
    /**
     * Returns the selected indices whose field row has status "disable", keeping the selection
     * order.
     */
    private int[] getInvalidSelectRows(int[] selectRows) {
        DynamicObjectCollection fieldRows = this.getModel().getEntryEntity(ENTRYENTITY_FIELD);
        return Arrays.stream(selectRows)
                .filter(i -> "disable".equals(((DynamicObject) fieldRows.get(i)).getString(ENTRY_FIELD_STATUS)))
                .toArray();
    }
    /**
     * True while any field row still has status "disable".
     */
    private boolean isInvalidRowsExist() {
        DynamicObjectCollection fieldRows = this.getModel().getEntryEntity(ENTRYENTITY_FIELD);
        return fieldRows.stream().anyMatch(dynamicObject -> "disable".equals(dynamicObject.getString(ENTRY_FIELD_STATUS)));
    }

    @Override
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        if (ENTRY_DATASET_NAME.equals(fieldKey)) {
            int row = cellClickEvent.getRow();
            long datasetId = Long.parseLong(this.getModel().getValue(ENTRY_DATASET_ID, row).toString());
            String name = this.getModel().getValue(ENTRY_DATASET_NAME, row).toString();
            this.openDatasetForm(datasetId, name);
        }
    }

    @Override
    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * Opens the dataset bill read-only in a new main tab, captioned with the dataset name.
     */
    private void openDatasetForm(long datasetId, String name) {
        BillShowParameter bsp = new BillShowParameter();
        bsp.setPkId(datasetId);
        bsp.setFormId(GAI_CBI_DATASET);
        bsp.setCaption(name);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bsp.setStatus(OperationStatus.VIEW);
        bsp.setCustomParam("status", "view");
        this.getView().showForm(bsp);
    }
}
