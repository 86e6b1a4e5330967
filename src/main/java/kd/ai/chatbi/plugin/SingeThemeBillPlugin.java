/*
 * Runs the edit form of a theme bill that works on one dataset (type singleDataSet) or on several,
 * switching tabs, fields and prompt wording by mode. Binding fills in numbering, button states,
 * dataset statuses and the remaining prompt length; afterUpload imports five Excel layouts into
 * entry grids and, for rejected rows, opens an import log with a downloadable error file.
 * beforeDoOperation validates save, announce and offline and defers destructive steps to
 * confirmCallBack, while afterDoOperation and the offline confirmation keep SearchService
 * knowledge in step. Events share state through page-cache keys: edit, import, and change flags
 * computed before a save and read after it.
 */
package kd.ai.chatbi.plugin;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.security.SecureRandom;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import kd.ai.chatbi.common.SQLValidatorUtil;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.constants.ChatBiConstant;
import kd.ai.chatbi.common.entity.DataCaseSetEntryDTO;
import kd.ai.chatbi.common.entity.DataSetDTO;
import kd.ai.chatbi.common.entity.DataSetEntryDTO;
import kd.ai.chatbi.common.entity.DataShowConfigEntryDTO;
import kd.ai.chatbi.common.entity.DataThemeBusinessEntryDTO;
import kd.ai.chatbi.common.entity.DataThemeFieldEntryDTO;
import kd.ai.chatbi.common.enums.SingleThemeStatusEnum;
import kd.ai.chatbi.common.enums.ThemeTypeEnum;
import kd.ai.chatbi.common.enums.VectorTypeEnum;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.SearchService;
import kd.ai.chatbi.service.SingleThemeService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.ai.chatbi.utils.PathUtil;
import kd.ai.chatbi.utils.SystemPropertyUtils;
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
import kd.bos.entity.datamodel.ListSelectedRowCollection;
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
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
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
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.tools.DataBaseSystemTableInfo;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Style;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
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
 * Form plugin for a theme bill in single- or multi-dataset mode. It controls button and field
 * visibility, validates operations before they run, and routes destructive actions through confirm
 * dialogs.
 * <p>
 * Form plugin for a single theme bill. It guards closing on unsaved changes, runs the offline,
 * delete-dataset and disable-dataset confirmations, and keeps published knowledge in step with
 * announce and save.
 */
public class SingeThemeBillPlugin extends AbstractFormPlugin implements ClickListener, AfterF7SelectListener, BeforeF7SelectListener, UploadListener, RowClickEventListener, CellClickListener {

    private static final Log logger = LogFactory.getLog(SingeThemeBillPlugin.class);

    private Random rand = new SecureRandom();

    /* 按钮 */
    /**
     * 保存
     */
    private static final String BTN_SAVE = "btn_save";

    /**
     * 修改
     */
    private static final String BTN_MODIFY = "btn_modify";

    /**
     * 已上线
     */
    private static final String BTN_ANNOUNCED = "btn_announce";

    /**
     * 已下线
     */
    private static final String BTN_OFFLINE = "btn_offline";

    /* 流式控制 */
    /**
     * 业务标签
     */
    private static final String FLEX_TABLE_FIELD = "tab_field";
    private static final String FLEX_TABLE_BUSINESS = "tab_business";
    private static final String FLEX_TABLE_PROMPT = "tab_prompt";
    private static final String FLEX_TABLE_DATASET = "tab_dataset";
    private static final String FLEX_TABLE_SHOWCONFIG = "tab_showconfig";

    /**
     * 所属主题
     */
    private static final String SCHEMA = "scheme";
    /**
     * 数据集
     */
    private static final String DATASET = "dataset";
    /**
     * 数据集同步状态
     */
    private static final String DATASET_SYNCSTATUS = "syncstatus";

    /**
     * 字段分录
     */
    private static final String ENTRYENTITY_FIELD = "field_entryentity";
    /**
     * 数据集分录
     */
    private static final String ENTRYENTITY_DATASET = "dataset_entryentity";
    /**
     * 业务规则分录
     */
    private static final String ENTRYENTITY_BUSINESS = "business_entryentity";
    /**
     * 提示词层
     */
    private static final String ENTRYENTITY_PROMPT = "prompt_entryentity";
    /**
     * 模板分录
     */
    private static final String ENTRYENTITY_SHOWCONFIG = "showconfig_entryentity";

    /**
     * ID
     */
    private static final String ENTRY_FIELD_ID = "field_id";
    /**
     * 描述
     */
    private static final String ENTRY_FIELD_DESC = "field_desc";

    /**
     * 同义词
     */
    private static final String ENTRY_FIELD_SYNONYMS = "field_synonyms";
    /**
     * 数据集分录ID
     */
    private static final String ENTRY_FIELD_DATASET_CONFIGID = "field_dataset_configid";
    /**
     * 数据集
     */
    private static final String ENTRY_FIELD_DATASET_ID = "field_datasetid";

    /**
     * 数据集同步状态
     */
    private static final String ENTRY_FIELD_STATUS = "field_status";

    /**
     * 沉淀数据集原始字段名称
     */
    private static final String ENTRY_FIELD_ORIGIN_NAME = "field_originname";

    /**
     * 字段是否是指标
     */
    private static final String ENTRY_FIELD_INDICATOR = "field_indicator";
    /**
     * 业务字段中文名称
     */
    private static final String ENTRY_FIELD_NAME = "field_name";
    /**
     * 业务字段英文名称
     */
    private static final String ENTRY_FIELD_NUMBER = "field_number";


    /**
     * 提示词名称
     */
    private static final String ENTRY_PROMPT_NAME = "prompt_name_tag";
    /**
     * This resolves to "callback_editText_prompt_name_tag" and identifies the edit-text callback
     * for the prompt name column.
     * <p>
     * The action id comes out as "callback_editText_prompt_name_tag". closedCallBack matches it
     * case-insensitively.
     */
    private static final String CALLBACK_EDITTEXT_PROMPTNAME = String.format("%s_%s", "callback_editText", ENTRY_PROMPT_NAME);
    /**
     * 当前业务示例问法
     */
    private static final String ENTRY_SAMPLE_QUESTION = "prompt_question_tag";
    private static final String CALLBACK_EDITTEXT_QUESTION = String.format("%s_%s", "callback_editText", ENTRY_SAMPLE_QUESTION);

    /**
     * 数据集名称(关联数据集分录)
     */
    private static final String ENTRY_DATASET_NAME = "dataset_name";

    /**
     * 数据集类型(关联数据集分录)
     */
    private static final String ENTRY_DATASET_TYPE = "dataset_type";

    /**
     * 数据集启用状态(关联数据集分录)
     */
    private static final String ENTRY_DATASET_STATUS = "dataset_status";


    /**
     * 分录提示词层、适用范围类型字段
     */
    private static final String ENTRY_PROMPT_APPLYSCALE = "prompt_applyscale";

    /**
     * 分录数据集变量名(用于维护分录选择)
     */
    private static final String ENTRY_DATASET_ID = "datasetid";

    /**
     * 分录数据集同步状态(用于维护分录选择)
     */
    private static final String ENTRY_DATASET_SYNCSTATUS = "dataset_syncstatus";


    /**
     * 提示词标签
     */
    private static final String LABEL_PROMPT_LIMIT = "label_prompt_limit";

    private static final String LABEL_FILED = "label_field";

    private static final String LABEL_DATASET = "label_dataset";

    private static final String LABEL_FILED_TIP = "label_field_tip";
    private static final String LABEL_BUSINESS = "label_business";
    private static final String LABEL_BUSINESS_TIP = "label_business_tip";

    private static final String LABEL_PROMPT = "label_prompt";
    private static final String LABEL_PROMPT_TIP = "label_prompt_tip";

    private static final String LABEL_DATASET_TIP = "label_dataset_tip";

    /**
     * 模板配置标签
     */
    private static final String LABEL_SHOWCONFIG = "label_showconfig";
    /**
     * 模板配置tip标签
     */
    private static final String LABEL_SHOWCONFIG_TIP = "label_showconfig_tip";


    private static final String SPLIT_STR = "，";

    /**
     * Keys are the clickable tab-header panels and values the tab pages they activate;
     * changeTabStatus looks up the page to open from the header key.
     */
    private static final Map<String, String> TAB_MAP = new HashMap<>();
    /**
     * Reverse of TAB_MAP, so the modify branch of beforeDoOperation can turn the currently open
     * tab page back into the header key it must highlight.
     */
    private static final Map<String, String> TAB_TITLE_MAP = new HashMap<>();

    private static final String TABPAGEAP_FIELD = "tabpageap_field";
    private static final String TABPAGEAP_BUSINESS = "tabpageap_business";
    private static final String TABPAGEAP_PROMPT = "tabpageap_prompt";
    private static final String TABPAGEAP_DATASET = "tabpageap_dataset";
    private static final String TABPAGEAP_SHOWCONFIG = "tabpageap_showconfig";

    /**
     * 案例集
     */
    private static final String LABEL_CASESET = "label_caseset";

    /**
     * 案例集Tip
     */
    private static final String LABEL_CASESET_TIP = "label_caseset_tip";

    /**
     * 案例集标签
     */
    private static final String FLEX_TAB_CASESET = "tab_caseset";

    /**
     * 案例集页签
     */
    private static final String TABPAGEAP_CASESET = "tabpageap_caseset";

    /**
     * 案例集分录
     */
    private static final String CASESET_ENTRYENTITY = "caseset_entryentity";

    static {
        // Six header/page pairs are registered in both directions; a new tab needs an entry in
        // each map, or changeTabStatus and the modify branch cannot find it.
        TAB_MAP.put(FLEX_TABLE_FIELD, TABPAGEAP_FIELD);
        TAB_MAP.put(FLEX_TABLE_BUSINESS, TABPAGEAP_BUSINESS);
        TAB_MAP.put(FLEX_TABLE_PROMPT, TABPAGEAP_PROMPT);
        TAB_MAP.put(FLEX_TABLE_DATASET, TABPAGEAP_DATASET);
        TAB_MAP.put(FLEX_TABLE_SHOWCONFIG, TABPAGEAP_SHOWCONFIG);
        TAB_MAP.put(FLEX_TAB_CASESET, TABPAGEAP_CASESET);

        TAB_TITLE_MAP.put(TABPAGEAP_FIELD, FLEX_TABLE_FIELD);
        TAB_TITLE_MAP.put(TABPAGEAP_BUSINESS, FLEX_TABLE_BUSINESS);
        TAB_TITLE_MAP.put(TABPAGEAP_PROMPT, FLEX_TABLE_PROMPT);
        TAB_TITLE_MAP.put(TABPAGEAP_DATASET, FLEX_TABLE_DATASET);
        TAB_TITLE_MAP.put(TABPAGEAP_SHOWCONFIG, FLEX_TABLE_SHOWCONFIG);
        TAB_TITLE_MAP.put(TABPAGEAP_CASESET, FLEX_TAB_CASESET);
    }

    /**
     * 已下线主题图标
     */
    private static final String OFFLINE_ICON = "/kingdee/chatbi/images/pc/other/themeoffLine.png";

    /**
     * 已上线/已下线标签图标
     */
    private static final String ICON_SELECT = "image_icon";

    /**
     * 表字段的校验正则表达式
     */
    private static final String VALID_NAME_PATTERN = "^[a-zA-Z0-9_\\.\\u4e00-\\u9fa5]+$";


    /**
     * 语义配置导入
     */
    private static final String SEMANTIC_CONFIG_IMPORT = "semantic_config_import";
    /**
     * 语义配置导出
     */
    private static final String SEMANTIC_CONFIG_EXPORT = "semantic_config_export";
    /**
     * 配置导入
     */
    private static final String SHOW_CONFIG_IMPORT = "show_config_import";
    /**
     * 配置导出
     */
    private static final String SHOW_CONFIG_EXPORT = "show_config_export";
    /**
     * 案例集导入
     */
    private static final String CASE_COLLECTION_IMPORT = "case_collection_import";
    /**
     * 案例集导出
     */
    private static final String CASE_COLLECTION_EXPORT = "case_collection_export";
    /**
     * 单据标识
     */
    private static final String GAI_CBI_DATASET = "gai_cbi_dataset";

    private static final String HAVE_SYSTEM_TABLE = "查询语句中包含数据库系统自带的表，查询语句禁止执行.";
    private static final String HAVE_SQL_INJECTION = "sql语句中有注入风险，取消操作。";

    private static final String SQL_SYNTAX_ERROR = "SQL有效性校验失败,请检查SQL语法";
    private static final String GAI_CBI_THEME_IMPORT_LOG = "gai_cbi_theme_import_log";

    /**
     * One cache shared by all instances; saveForDownload stores generated error workbooks in it
     * for 7200 seconds, after which the download link no longer resolves.
     */
    private static final TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

    /**
     * Reads theme_prompt_maxLength from ChatBiConfig with 32000 as default. A value that does not
     * parse, such as "abc", leaves 32000; a negative one such as "-5" is clamped to 0. Every
     * prompt length check and the remaining-characters label call this afresh, so a config change
     * takes effect on the next event.
     */
    private Integer getMaxSize() {
        int size = 32000;
        try {
            size = Integer.parseInt(ChatBiConfig.getConfigValue("theme_prompt_maxLength", "32000"));
        } catch (Exception exception) {
            // 配置值非法时使用默认值
        }
        return Math.max(size, 0);
    }

    /**
     * Runs before an existing bill is shown, so a record stored without a number gets one in the
     * database before its data is loaded into the model.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BillShowParameter source = (BillShowParameter) e.getSource();
        // A null primary key means the form opens for a new bill; afterBindData assigns its number
        // instead.
        if (source.getPkId() == null) {// 新增
            return;
        }
        // Converting through String.valueOf accepts a key passed as Long or as text; non-numeric
        // text makes parseLong throw.
        Long pkId = Long.parseLong(String.valueOf(source.getPkId()));
        checkNumber(pkId);
    }

    /**
     * 检查单据的业务编码是否为空
     *
     * @param pkId 单据ID
     */
    private void checkNumber(Long pkId) {
        // Reads the stored number straight from the table on the aidb route. No matching row also
        // yields "", so a missing record leads to generating a number too, and the update then
        // touches no rows.
        String sql = "select fnumber from t_gai_cbi_single_scheme where fid = ?";
        String number = DB.query(DBRoute.of("aidb"), sql, new Object[]{pkId}, rs -> {
            if (rs.next()) {
                return rs.getString("fnumber");
            }
            return "";
        });
        // 业务编号为空生成业务编号 规则：theme + yyyyMMdd + 001
        if (StringUtils.isEmpty(number)) {
            String dataSetNumber = createThemeNumber();
            String updateSql = "update t_gai_cbi_single_scheme set fnumber = ? where fid = ?";
            // The new number is written to the table directly instead of through the model, so it
            // is already present when the bill loads and does not mark the form as changed.
            DB.execute(DBRoute.of("aidb"), updateSql, new Object[]{dataSetNumber, pkId});
        }
    }

    /**
     * 生成业务编号 规则：theme + yyyyMMdd + 001
     *
     * @return String
     */
    private String createThemeNumber() {
        // Builds "theme" plus the current date as yyyyMMdd and looks up the highest stored number
        // containing that prefix. With none, the sequence is 001; if the highest is the prefix
        // followed by "007", the remainder parses to 7 and the result ends in "008". Numbers are
        // ordered as text, so the three-digit padding keeps that order numeric for sequences up to
        // 999.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String prefix = String.format("%s%s", "theme", dateFormat.format(new Date()));
        String sql = "select fnumber from t_gai_cbi_single_scheme where fnumber like '%" + prefix + "%' order by fnumber desc";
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
            // Removing the prefix must leave only digits; any other remainder makes parseInt throw
            // NumberFormatException, which reaches the calling event.
            seq = lastNumber.replace(prefix, "");
            int seqNumber = Integer.parseInt(seq);
            seq = String.format("%03d", seqNumber + 1);
        }
        return String.format("%s%s", prefix, seq);
    }

    /**
     * Wires every control this plugin reacts to: tab headers, their labels and tips, the icon
     * image and the two prompt text columns go to beforeClick and click; the dataset F7 goes to
     * afterF7Select; five toolbars go to the upload callbacks; the field grid to entryRowClick and
     * the dataset grid to cellClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        /**
         * 流式控制
         */
        addClickListeners(FLEX_TABLE_FIELD
                , FLEX_TABLE_DATASET
                , FLEX_TABLE_BUSINESS
                , FLEX_TABLE_PROMPT
                , LABEL_FILED
                , LABEL_BUSINESS
                , LABEL_PROMPT
                , LABEL_FILED_TIP
                , LABEL_BUSINESS_TIP
                , LABEL_PROMPT_TIP
                , LABEL_DATASET
                , LABEL_DATASET_TIP
        );
        /**
         * 模板配置、案例集标签
         */
        addClickListeners(LABEL_SHOWCONFIG, LABEL_SHOWCONFIG_TIP, FLEX_TABLE_SHOWCONFIG
                , LABEL_CASESET, LABEL_CASESET_TIP, FLEX_TAB_CASESET
        );

        // Clicking the icon image opens the icon picker, but only while the page cache marks the
        // bill as being edited.
        addClickListeners(ICON_SELECT);

        // 数据集输入框监听
        BasedataEdit prodVerF7 = (BasedataEdit) this.getView().getControl(DATASET);
        prodVerF7.addAfterF7SelectListener(this);

        // 输入框文字输入完成监听
        addClickListeners(ENTRY_PROMPT_NAME, ENTRY_SAMPLE_QUESTION);

        // Each toolbar carries an import button; the upload's callback key, not the toolbar,
        // selects the branch taken in afterUpload.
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
        // 业务字段行点击
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_FIELD);
        // Row clicks on the field grid turn the clear_field button on only when the selection
        // contains rows marked invalid.
        entryGrid.addRowClickListener(this);

        // 数据集单元格点击
        EntryGrid dataset = this.getControl(ENTRYENTITY_DATASET);
        // A click on a dataset_name cell opens that dataset in view mode through cellClick.
        dataset.addCellClickListener(this);
    }

    /**
     * Sets the tooltip of the sample-question column, worded for prompts in single-dataset mode
     * and for business rules otherwise; afterBindData calls it once the mode is known.
     */
    private void promptTip() {
        String content = "";
        if (isSingleData()) {
            content = "对业务提示词的内容举一个用户常见问法的例子，便于模型更好理解怎么使用这段提示词";
        } else {
            content = "对业务规则的内容举一个常见问法的例子，便于模型更好地理解怎么使用这段业务规则";
        }
        EntryGrid entryGrid = this.getControl(ENTRYENTITY_PROMPT);

        //构造一个map
        Map<String, Object> helperMap = new HashMap<>();
        helperMap.put("type", "text");
        Map<String, Object> contentMap = new HashMap<>();
        contentMap.put("", content);
        helperMap.put("content", contentMap);
        // The helper map is passed as the column's "tips" property with type "text"; the tooltip
        // text sits inside the nested content map.
        entryGrid.setColumnProperty(ENTRY_SAMPLE_QUESTION, "tips", helperMap);
    }

    /**
     * 文件上传前事件
     */
    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        // Shows the loading mask before the file arrives and records in the page cache whether the
        // first attachment exceeds the tenant limit (chatBi.billUpload.maxSize.default, 50 MB by
        // default). upload reads that "true"/"false" flag to cancel, and afterUpload or the cancel
        // path hides the mask.
        UploadListener.super.beforeUpload(evt);
        this.getView().showLoading(new LocaleString("正在导入数据，请稍后..."));
        List<Map<String, Object>> attachInfos = evt.getAttachInfos();
        if (Objects.nonNull(attachInfos)) {
            // Only the first attachment is measured here; upload checks each URL entry again.
            Map<String, Object> objectMap = attachInfos.get(0);
            String maxSize = SystemPropertyUtils.getPropertyByTenant("chatBi.billUpload.maxSize.default", "50");
            boolean noStatus = !checkFileSize(objectMap, maxSize);
            this.getView().getPageCache().put("billUpload_maxSize_enable", String.valueOf(noStatus));
        }
    }

	/**
	 * Imports an uploaded workbook into one entry grid chosen by the upload's callback key:
	 * business terms, prompts or rules, recommended questions, case set or field semantics. Each
	 * branch parses the sheet with parseExcel, maps header titles to column positions and checks
	 * the required titles before writing rows. Branches that reject rows build an error workbook
	 * and open the import log; any exception inside a branch only shows a generic failure tip.
	 */
	@Override
	public void afterUpload(UploadEvent evt) {
		UploadListener.super.afterUpload(evt);
		String callbackKey = evt.getCallbackKey();
		String url = (String) evt.getUrls()[0];
		// While "import" is "load", propertyChanged skips the business and prompt validations that
		// each setValue would otherwise trigger row by row; the flag goes back to "complex" on
		// every exit.
		getPageCache().put("import", "load");
		// Turns false when a row is rejected; the prompt and case-set branches then open the
		// import log instead of the success tip, and the semantic branch sets it from its maps.
		boolean isSuccess = true;
		if (callbackKey.equalsIgnoreCase("knowledge_import")) {
			try {
				List<List<String>> excelData = parseExcel(url);
				if (excelData.size() > 1) {
					DynamicObjectCollection entryEntity = getModel().getEntryEntity("business_entryentity");
					// New rows are appended after the existing ones, so sheet row i lands at size
					// + i - 1; with 3 existing rows, sheet row 1 goes to index 3 and sheet row 2
					// to index 4.
					int size = entryEntity.size();
					// Header titles map to column positions; if a title appears twice, the later
					// column wins.
					List<String> column = excelData.get(0);
					// 导入的Excel表头
					Map<String, Integer> columnMap = new HashMap<>(8);
					for (int i = 0; i < column.size(); i++) {
						columnMap.put(column.get(i), i);
					}
					// 判断表头是否符合
					if (!columnMap.containsKey("业务名词")) {
						this.getView().showTipNotification("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
						this.getView().hideLoading();
						getPageCache().put("import", "complex");
						return;
					}
					// 获得模型信息
					this.getModel().batchCreateNewEntryRow("business_entryentity", excelData.size() - 1);
					for (int i = 1; i < excelData.size(); i++) {
						List<String> rowData = excelData.get(i);
						int index = size + i - 1;
						if (columnMap.containsKey("业务名词")) {
							this.getModel().setValue("business_name", rowData.get(columnMap.get("业务名词")), index);
						}
						if (columnMap.containsKey("业务名词同义词")) {
							this.getModel().setValue("business_synonyms", rowData.get(columnMap.get("业务名词同义词")), index);
						}
						if (columnMap.containsKey("解释说明")) {
							this.getModel().setValue("business_desc", rowData.get(columnMap.get("解释说明")), index);
						}
					}
				}
				// Shows a tip for blank required cells but neither stops nor undoes the import.
				this.checkMustInputByEntryEntity("business_entryentity");
				// Imported rows stay even when duplicates are found; the success tip is then
				// replaced by the duplicate messages the two checks show.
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
				// Counts rows kept in the grid: incremented for each sheet row and decremented
				// when that row is deleted again.
				int successRows = 0;
				if (excelData.size() > 1) {
					DynamicObjectCollection entryEntity = getModel().getEntryEntity("prompt_entryentity");
					List<String> column = excelData.get(0);
					// 导入的Excel表头
					Map<String, Integer> columnMap = new HashMap<>(8);
					for (int i = 0; i < column.size(); i++) {
						columnMap.put(column.get(i), i);
					}
					// 判断表头是否符合
					Set<String> dataHeader;
					// Single-dataset sheets need the prompt column; multi-dataset sheets need the
					// rule and scope columns. promptName picks the matching text column for the
					// row value.
					if (isSingleData()) {
						dataHeader = new HashSet<>(Collections.singletonList("业务提示词"));
					} else {
						dataHeader = new HashSet<>(Arrays.asList("业务规则", "适用范围"));
					}
					String promptName = "业务提示词";
					if (!isSingleData()) {
						promptName = "业务规则";
					}
					if (!columnMap.keySet().containsAll(dataHeader)) {
						this.getView().showTipNotification("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
						this.getView().hideLoading();
						getPageCache().put("import", "complex");
						return;
					}
					// 获得模型信息
					for (int i = 1; i < excelData.size(); i++) {
						successRows += 1;
						// Each row is created before it is validated, so a rejected row is deleted
						// again and later rows keep their grid positions.
						int newEntryRow = this.getModel().createNewEntryRow("prompt_entryentity");
						List<String> rowData = excelData.get(i);
						if (columnMap.containsKey(promptName)) {
							this.getModel().setValue("prompt_name_tag", rowData.get(columnMap.get(promptName)), newEntryRow);
						}
						if (columnMap.containsKey("示例问题")) {
							this.getModel().setValue("prompt_question_tag", rowData.get(columnMap.get("示例问题")), newEntryRow);
						}
						if (columnMap.containsKey("适用范围")) {
							// Scope text decides the row: the global value sets scale "all" with
							// the whole-theme label; the partial value with a dataset column
							// resolves codes through setApplyScale; another value with a dataset
							// column counts as a wrong scope; without the dataset column any
							// non-global value is reported as missing datasets.
							String scope = rowData.get(columnMap.get("适用范围"));
							if ("全局适用".equals(scope)) {
								this.getModel().setValue("prompt_applyscale", "all", newEntryRow);
								this.getModel().setValue("prompt_apply_dataset", "主题内全部数据集", newEntryRow);
							} else if ("部分数据集适用".equals(scope) && columnMap.containsKey("适用数据集")) {
								this.getModel().setValue("prompt_applyscale", "part", newEntryRow);
								String applyScale = rowData.get(columnMap.get("适用数据集"));
								boolean setResult = setApplyScale(newEntryRow, applyScale, i);
								if (!setResult) {
									isSuccess = false;
									// Keys are sheet row indexes, matching addErrorReasonColumn;
									// indexMap holds the text written into the error column and
									// reasonMap the text listed in the log.
									indexMap.put(i, "数据集编码不在当前主题的数据集配置中");
									reasonMap.put(i, "数据集编码不在当前主题的数据集配置；");
									this.getModel().deleteEntryRow("prompt_entryentity", newEntryRow);
									successRows -= 1;
									continue;
								}
							} else if (columnMap.containsKey("适用数据集")) {
								indexMap.put(i, "适用范围字段填写错误");
								reasonMap.put(i, "适用范围字段填写错误；");
								this.getModel().deleteEntryRow("prompt_entryentity", newEntryRow);
								isSuccess = false;
								successRows -= 1;
								continue;
							} else {
								indexMap.put(i, "未填写适用数据集");
								reasonMap.put(i, "未填写适用数据集；");
								this.getModel().deleteEntryRow("prompt_entryentity", newEntryRow);
								isSuccess = false;
								successRows -= 1;
								continue;
							}
						}
						// After each kept row, checkPrompt tests the running total of all prompt
						// rows against getMaxSize. The first row that pushes it over is deleted
						// and the loop stops, so later sheet rows are never read.
						if (!checkPrompt()) {
							isSuccess = false;
							indexMap.put(i, "累计字符超出上限");
							reasonMap.put(i, String.format("累计字符数超出了上限，该行及之后的所有%s均未被导入；", promptName));
							this.getModel().deleteEntryRow("prompt_entryentity", newEntryRow);
							successRows -= 1;
							break;
						}
					}
				}
				this.checkMustInputByEntryEntity("prompt_entryentity");
				if (isSuccess) {
					this.getView().showSuccessNotification("导入成功。");
				} else {
					// Reopens the uploaded file, writes the reasons into a new column and returns
					// a temporary download link for it.
					String downloadUrl = addErrorReasonColumn(url, indexMap, getFileNameFromUrl(url));
					Map<String, Object> data = new HashMap<>(8);
					data.put("url", downloadUrl);
					data.put("reason", generateFailedReason(reasonMap));
					data.put("successRows", successRows);
					// Rows skipped after the limit break count as failed: with 10 data rows (size
					// 11) and the limit hit on the fourth, successRows is 3 and failedRows 11 - 3
					// - 1 = 7.
					data.put("failedRows", excelData.size() - successRows - 1);
					openImportLogForm(data);
				}
				// Refreshes the remaining-characters label from the rows now in the grid.
				loadPromptTip();
			} catch (Exception e) {
				this.getView().showTipNotification("导入失败！");
			}
		} else if (callbackKey.equalsIgnoreCase("show_config_import")) {
			try {
				List<List<String>> excelData = parseExcel(url);
				if (excelData.size() > 1) {
					List<String> column = excelData.get(0);
					// 导入的Excel表头
					Map<String, Integer> columnMap = new HashMap<>(8);
					for (int i = 0; i < column.size(); i++) {
						columnMap.put(column.get(i), i);
					}
					// 判断表头是否符合
					String configName = "推荐问法";
					Set<String> dataHeader = Collections.singleton(configName);
					if (!columnMap.keySet().containsAll(dataHeader)) {
						this.getView().showTipNotification("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
						this.getView().hideLoading();
						getPageCache().put("import", "complex");
						return;
					}
					// 获得模型信息
					for (int i = 1; i < excelData.size(); i++) {
						int newEntryRow = this.getModel().createNewEntryRow("showconfig_entryentity");
						List<String> rowData = excelData.get(i);
						if (columnMap.containsKey(configName)) {
							this.getModel().setValue("config_name", rowData.get(columnMap.get(configName)), newEntryRow);
						}
						if (columnMap.containsKey("推荐问法简称")) {
							this.getModel().setValue("config_shortname", rowData.get(columnMap.get("推荐问法简称")), newEntryRow);
						}
					}
				}
				this.checkMustInputByEntryEntity("showconfig_entryentity");
				this.getView().showSuccessNotification("导入成功。");
			} catch (Exception e) {
				this.getView().showTipNotification("导入失败！");
			}
		} else if (callbackKey.equalsIgnoreCase("case_collection_import")) {
			try {
				List<List<String>> excelData = parseExcel(url);
				Map<Integer, String> indexMap = new HashMap<>(excelData.size());
				Map<Integer, String> reasonMap = new HashMap<>(excelData.size());
				if (excelData.size() > 1) {
					DynamicObjectCollection entryEntity = getModel().getEntryEntity("caseset_entryentity");
					int size = entryEntity.size();
					List<String> column = excelData.get(0);
					// 导入的Excel表头
					Map<String, Integer> columnMap = new HashMap<>(8);
					for (int i = 0; i < column.size(); i++) {
						columnMap.put(column.get(i), i);
					}
					// 判断表头是否符合
					String question = "用户问题";
					String sql = "期望执行的SQL";
					if (!columnMap.containsKey(question) || !columnMap.containsKey(sql)) {
						this.getView().showTipNotification("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
						this.getView().hideLoading();
						getPageCache().put("import", "complex");
						return;
					}
					for (int i = 1; i < excelData.size(); i++) {
						int newEntryRow = this.getModel().createNewEntryRow("caseset_entryentity");
						List<String> rowData = excelData.get(i);
						if (columnMap.containsKey(question)) {
							String excelQuestion = rowData.get(columnMap.get(question));
							if (excelQuestion.isEmpty()) {
								isSuccess = false;
								indexMap.put(i, "用户问题为空");
								reasonMap.put(i, "用户问题为空；");
								this.getModel().deleteEntryRow("caseset_entryentity", newEntryRow);
								continue;
							}
							this.getModel().setValue("question", rowData.get(columnMap.get(question)), newEntryRow);
						}
						if (columnMap.containsKey(sql)) {
							String expectedSql = rowData.get(columnMap.get(sql));
							String validMsg = sqlCheck(expectedSql);
							// sqlCheck returns "" for SQL that passes every check; null is treated
							// the same way.
							if (validMsg == null || validMsg.isEmpty()) {
								this.getModel().setValue("expectedsql", rowData.get(columnMap.get(sql)), newEntryRow);
							} else {
								isSuccess = false;
								indexMap.put(i, String.format("SQL校验错误，错误原因：%s。", validMsg));
								reasonMap.put(i, String.format("期望执行的SQL字段校验错误，错误原因：%s；", validMsg));
								this.getModel().deleteEntryRow("caseset_entryentity", newEntryRow);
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
					// Each rejected row adds exactly one reasonMap entry, so 5 data rows (size 6)
					// with 2 rejections give 3 successes and 2 failures.
					data.put("successRows", excelData.size() - reasonMap.size() - 1);
					data.put("failedRows", reasonMap.size());
					openImportLogForm(data);
				}
			} catch (Exception e) {
				this.getView().showTipNotification("导入失败！");
			}
		} else if (callbackKey.equalsIgnoreCase("semantic_config_import")) {
			try {
				List<List<String>> excelData = parseExcel(url);
				Map<String, Integer> indexMap = new HashMap<>(excelData.size());
				Map<Integer, String> repetitionMap = new HashMap<>(excelData.size());
				if (excelData.size() > 1) {
					DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("field_entryentity");
					// 获得模型信息
					List<String> column = excelData.get(0);
					// 导入的Excel表头
					Map<String, Integer> columnMap = new HashMap<>(8);
					for (int i = 0; i < column.size(); i++) {
						columnMap.put(column.get(i), i);
					}
					// 判断表头是否符合
					String originName = "字段名称";
					String dimension = "维度/指标";
					String fieldName = "主题字段名称";
					// All three titles are required; the synonym and description columns are
					// optional and copied only when present (see fieldProperty).
					if (!columnMap.keySet().containsAll(Arrays.asList(originName, dimension, fieldName))) {
						this.getView().showTipNotification("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
						this.getView().hideLoading();
						getPageCache().put("import", "complex");
						return;
					}
					// key: 字段名称+维度/指标 value: excel数据
					Map<String, List<String>> excelDataMap = new HashMap<>(excelData.size());
					for (int i = 1; i < excelData.size(); i++) {
						List<String> rowData = excelData.get(i);
						String nameInFile = rowData.get(columnMap.get(originName));
						String indicatorInFile = "";
						// Only the exact texts for dimension and metric are recognised; any other
						// text leaves an empty suffix, so the key is the bare name.
						if (rowData.get(columnMap.get(dimension)).equals("维度")) {
							indicatorInFile = "DIMENSION";
						} else if (rowData.get(columnMap.get(dimension)).equals("指标")) {
							indicatorInFile = "METRIC";
						}
						// The first repeat moves both the earlier and the current row into
						// repetitionMap and drops the key from excelDataMap and indexMap, so
						// neither is applied; a third occurrence is caught by containsValue. With
						// one key on rows 2, 5 and 7, all three end up in repetitionMap and none
						// updates the grid.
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
					// Maps sheet titles to the grid fields they overwrite; the theme field name
					// column is also required, so it is written for every matched row.
					Map<String, String> fieldProperty = Stream.of(
							new Object[][]{
									{"主题字段名称", "field_name"},
									{"字段同义词", "field_synonyms"},
									{"字段描述", "field_desc"},
							}
					).collect(Collectors.toMap(data -> (String) data[0], data -> (String) data[1]));
					for (int i = 0; i < entryEntity.size(); i++) {
						int index = i;
						// Built from the grid the same way as the sheet key, so a row matches only
						// when both the original field name and the indicator code agree. Every
						// grid row with that key receives the values.
						String key = this.getModel().getValue("field_originname", i).toString() + this.getModel().getValue("field_indicator", i).toString();
						if (excelDataMap.containsKey(key)) {
							// Removing the key marks the sheet row as used; whatever stays in
							// indexMap afterwards had no matching grid row.
							indexMap.remove(key);
							List<String> rowData = excelDataMap.get(key);
							fieldProperty.entrySet().stream()
									.filter(entry -> columnMap.containsKey(entry.getKey()))
									.forEach(entry -> this.getModel().setValue(entry.getValue(), rowData.get(columnMap.get(entry.getKey())), index));
						}
					}
				}
				if (!indexMap.isEmpty() || !repetitionMap.isEmpty()) {
					isSuccess = false;
				}
				if (isSuccess) {
					this.getView().showSuccessNotification("导入成功。");
				} else {
					// indexMap is keyed by field key, so generateReason turns it into
					// row-to-reason before the two sets merge; repeated keys were already removed
					// from indexMap, so the two sets name different rows.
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
		// Closes the loading mask opened in beforeUpload once any branch has finished, including
		// after a caught failure.
		this.getView().hideLoading();
		// Branches that return early after a header mismatch reset the flag themselves.
		getPageCache().put("import", "complex");
	}

	/**
	 * Turns a key-to-sheet-row map into sheet-row-to-reason with the same text for every row:
	 * {"amountMETRIC"=3} gives {3=reason}. Two keys pointing at one row would make toMap throw.
	 */
	protected static Map<Integer, String> generateReason(Map<String, Integer> indexMap, String reason) {
		return indexMap.entrySet().stream()
				.collect(Collectors.toMap(
						Map.Entry::getValue,
						entry -> reason
				));
	}

	/**
	 * Keeps the sheet-row keys of repetitionMap and replaces each value with the single reason
	 * text.
	 */
	protected static Map<Integer, String> generateRepeatErrorInfo(Map<Integer, String> repetitionMap, String reason) {
		return repetitionMap.entrySet().stream()
				.collect(Collectors.toMap(
						Map.Entry::getKey,
						entry -> reason
				));
	}

	/**
	 * Lists reasons in row order for the import log. Keys are 0-based sheet rows with the header
	 * at 0, so rowNum + 1 is the row number Excel shows: {4="x；", 2="y；"} yields lines for rows 3
	 * and 5, with the final newline removed. null or empty input gives "".
	 */
	protected static String generateFailedReason(Map<Integer, String> reason) {
		if (reason == null || reason.isEmpty()) {
			return "";
		}
		Map<Integer, String> sortedReason = new TreeMap<>(reason);
		StringBuilder failedReason = new StringBuilder();
		for (Map.Entry<Integer, String> entry : sortedReason.entrySet()) {
			int rowNum = entry.getKey() + 1;
			String reasonText = entry.getValue();
			failedReason.append("表格第")
					.append(rowNum)
					.append("行的")
					.append(reasonText).append("\n");
		}
		if (failedReason.length() > 0) {
			failedReason.setLength(failedReason.length() - 1);
		}
		return failedReason.toString();
	}

    /**
     * 打开导入日志
     */
    private void openImportLogForm(Map<String, Object> data) {
        // Opens the import log modally and hands it the url, reason, successRows and failedRows
        // map as custom parameter "data". closedCallBack has no branch for this callback id, so
        // closing the log changes nothing on the bill.
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("gai_cbi_theme_import_log");
        parameter.setCaption("导入日志");
        parameter.setCloseCallBack(new CloseCallBack(this, "gai_cbi_theme_import_log"));
        parameter.setCustomParam("data", data);

        this.getView().showForm(parameter);
    }

    /**
     * 添加错误原因列并生成下载链接
     *
     * @param url      文件链接
     * @param reason   错误原因 key: rowIndex，value: 错误原因
     * @param fileName 文件名
     * @return 下载地址
     */
    protected static String addErrorReasonColumn(String url, Map<Integer, String> reason, String fileName) {
        // Loads the uploaded workbook again and appends a reason column to its first sheet. The
        // column index is the header's getLastCellNum, one past its last cell: a header filling A
        // to C puts reasons in D. Each reason goes to the row whose index is its key, creating
        // missing rows. The result is stored by saveForDownload under the original name plus
        // "ErrorLog.xlsx"; any failure is logged and rethrown as KDBizException.
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        InputStream inputStream = fileService.getInputStream(url);
        try (Workbook workbook = new XSSFWorkbook(inputStream)) {
            // 获取第一个工作表
            Sheet sheet = workbook.getSheetAt(0);
            // 获取列数
            Row headerRow = sheet.getRow(0);
            // Without a header row the reason column starts at index 0, and a header row is
            // created to hold its title.
            int lastColumn = headerRow != null ? headerRow.getLastCellNum() : 0;

            // 如果标题行不存在，则创建它
            if (headerRow == null) {
                headerRow = sheet.createRow(0);
            }
            // 在标题行添加“错误原因”列标题
            Cell errorReasonHeader = headerRow.createCell(lastColumn);
            errorReasonHeader.setCellValue("错误原因");

            // 遍历指定的行，添加错误原因
            for (Map.Entry<Integer, String> entry : reason.entrySet()) {
                int rowNum = entry.getKey();
                String errorReason = entry.getValue();
                Row row = sheet.getRow(rowNum);
                // 如果行不存在，则创建它
                if (row == null) {
                    row = sheet.createRow(rowNum);
                }
                // 在新添加的列中写入错误原因
                Cell errorReasonCell = row.createCell(lastColumn);
                errorReasonCell.setCellValue(errorReason);
            }

            // 将工作簿写入临时文件
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            workbook.write(outputStream);
            workbook.close();
            inputStream.close();
            return saveForDownload(outputStream.toByteArray(), fileName + "ErrorLog.xlsx");
        } catch (Exception e) {
            logger.error(e.getMessage());
            throw new KDBizException("错误原因文件生成失败");
        }
    }

    /**
     * 将文件保存到临时文件中，并返回下载地址。
     *
     * @param file 文件
     * @param name 文件名
     * @return 下载地址
     */
    protected static String saveForDownload(byte[] file, String name) {
        // Stores the bytes in the temporary file cache for 7200 seconds and prefixes the returned
        // relative path with the client context path, adding "/" only when it is missing, so "ctx"
        // and "ctx/" both give "ctx/" plus the cache path.
        String tempUrl = tempFileCache.saveAsUrl(name, file, 7200);
        String address = RequestContext.get().getClientFullContextPath();
        if (!address.endsWith("/")) {
            address = address + "/";
        }
        tempUrl = address + tempUrl;
        return tempUrl;
    }

    /**
     * 根据 url 链接得到文件名并裁剪后缀。
     *
     * @param url 文件链接
     * @return 文件名
     */
    protected static String getFileNameFromUrl(String url) {
        // Takes the last path segment and drops everything from its last dot:
        // "files/report.v2.xlsx" gives "report.v2", and a name without a dot is returned whole.
        String fullName = getFullFileName(url);
        if (fullName.contains(".")) {
            return fullName.substring(0, fullName.lastIndexOf("."));
        }
        return fullName;
    }

    /**
     * Returns the text after the last "/" when there is one. Otherwise the string is parsed as a
     * URI and the last segment of its path is used; any exception there, including from a null
     * path, falls back to the whole string.
     */
    @NotNull
    private static String getFullFileName(String url) {
        try {
            if (url.contains("/")) {
                return url.substring(url.lastIndexOf("/") + 1);
            }
            URI uri = new URI(url);
            String path = uri.getPath();
            return path.substring(path.lastIndexOf("/") + 1);
        } catch (Exception e) {
            return url.contains("/") ? url.substring(url.lastIndexOf("/") + 1) : url;
        }
    }

    /**
     * Cancels the upload with an error when a URL entry given as a map reports a size over the
     * tenant limit, or when beforeUpload stored "true" for the first attachment. It returns at the
     * first oversize case, so the message appears once.
     */
    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        Object[] urls = evt.getUrls();
        if (Objects.nonNull(urls)) {
            for (Object url : urls) {
                String maxSize = SystemPropertyUtils.getPropertyByTenant("chatBi.billUpload.maxSize.default", "50");
                // Only map-shaped entries carry a size; other entries are checked solely through
                // the cached beforeUpload flag.
                if (url instanceof LinkedHashMap) {
                    Map<String, Object> attUrl = (Map<String, Object>) url;
                    boolean noStatus = !checkFileSize(attUrl, maxSize);
                    if (Boolean.TRUE.equals(noStatus)) {
                        evt.setCancel(noStatus);
                        getView().showErrorNotification(String.format("文件大小不能超过%sM,请重新上传", maxSize));
                        getView().hideLoading();
                        return;
                    }
                }
                String maxSizeEnable = getView().getPageCache().get("billUpload_maxSize_enable");
                if ("true".equals(maxSizeEnable)) {
                    evt.setCancel(true);
                    getView().showErrorNotification(String.format("文件大小不能超过%sM,请重新上传", maxSize));
                    getView().hideLoading();
                    return;
                }
            }
        }
    }

    /**
     * Returns true when the attachment fits; a null or empty map passes. The limit is in MB and
     * converted to bytes: 50 becomes 52,428,800. A non-numeric limit makes parseInt throw, a map
     * without "size" fails on unboxing, and the int product stays positive only for limits below
     * 2048.
     */
    private boolean checkFileSize(Map<String, Object> attUrl, String maxSize) {
        //附件判断文件大小
        if (attUrl == null || attUrl.isEmpty()) {
            return true;
        }
        Integer size = (Integer) attUrl.get("size");
        //获取配置的默认值
        int fileMaxSizeValue = Integer.parseInt(maxSize);
        //最大文件大小转换为byte
        int fileMaxSize = fileMaxSizeValue * 1024 * 1024;
        return size <= fileMaxSize;
    }

    /**
     * Reads the first sheet into rows of strings, with the header as element 0. Every row is
     * exactly as wide as the header: cells past the header are ignored and missing cells become
     * "". A missing row still adds a row of blanks, so list index equals sheet row index, the same
     * indexing that addErrorReasonColumn uses for its keys. A file that cannot be read, or has no
     * header row, is logged and raised as a KDBizException.
     */
    public static List<List<String>> parseExcel(String url) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        List<List<String>> data = new ArrayList<>();
        InputStream inputStream = fileService.getInputStream(url);
        try (Workbook workbook = new XSSFWorkbook(inputStream)) {
            Sheet sheet = workbook.getSheetAt(0);
            Row headerRow = sheet.getRow(0);
            // 这个size是可以拿到空的表头
            int size = headerRow.getLastCellNum();
            // getLastRowNum is the 0-based index of the last row, so the loop runs up to and
            // including it.
            int lastRowNum = sheet.getLastRowNum();
            for (int j = 0; j <= lastRowNum; j++) {
                Row row = sheet.getRow(j);
                List<String> rowData = new ArrayList<>();
                if (row == null) {
                    IntStream.range(0, size).forEach(k -> rowData.add(""));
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
     * Converts one cell to text. Date-formatted numbers use Date.toString, other numbers are
     * formatted as Excel displays them, booleans become "true"/"false", formula cells return the
     * formula text rather than its result, and blank or error cells give "".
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
     * A copied bill starts unannounced with a fresh number and opens in edit mode through the
     * "edit" page-cache flag read by visibleBTN and the grid listeners.
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.getModel().setValue("status", SingleThemeStatusEnum.UNANNOUNCED.getCode());
        this.getModel().setValue("number", createThemeNumber());
        this.getPageCache().put("edit", "true");
    }

    /**
     * Before the field, business or prompt header takes effect while the field or business tab is
     * open, runs that tab's duplicate checks; cancelling keeps the user on the tab with errors.
     * Clicks on dataset, recommended-question and case-set headers are not checked.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Tab tab = (Tab) this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals("tab_field") || key.equals("label_field") || key.equals("label_field_tip")
        || key.equals("tab_business") || key.equals("label_business") || key.equals("label_business_tip")
        || key.equals("tab_prompt") || key.equals("label_prompt") || key.equals("label_prompt_tip")) {
            if (currentTab.equals("tabpageap_field")) {
                if (!checkFieldName(true) || !checkFieldSynonyms()) {
                    evt.setCancel(true);
                    return;
                }
            } else if (currentTab.equals("tabpageap_business")) {
                if (!checkBusinessName() || !checkBusinessSynonyms()) {
                    evt.setCancel(true);
                    return;
                }
            }
        }
    }

    /**
     * Tab header clicks clear all tab styles and highlight the chosen one; prompt text cells open
     * a modal text editor; the icon image opens the icon picker when editing.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (key.equals("tab_field") || key.equals("label_field") || key.equals("label_field_tip")) {
            clearTabStyle();
            changeTabStatus("tab_field");
        } else if (key.equals("tab_business") || key.equals("label_business") || key.equals("label_business_tip")) {
            clearTabStyle();
            changeTabStatus("tab_business");
        } else if (key.equals("tab_prompt") || key.equals("label_prompt") || key.equals("label_prompt_tip")) {
            clearTabStyle();
            changeTabStatus("tab_prompt");
        } else if (key.equals("tab_dataset") || key.equals("label_dataset") || key.equals("label_dataset_tip")) {
            clearTabStyle();
            changeTabStatus("tab_dataset");
        } else if (key.equals("tab_showconfig") || key.equals("label_showconfig") || key.equals("label_showconfig_tip")) {
            clearTabStyle();
            changeTabStatus("tab_showconfig");
        } else if (key.equals("tab_caseset") || key.equals("label_caseset") || key.equals("label_caseset_tip")) {
            clearTabStyle();
            changeTabStatus("tab_caseset");
        } else if (key.equals("prompt_name_tag") || key.equals("prompt_question_tag")) {
            String caption = "";
            if (key.equals("prompt_name_tag")) {
                if (isSingleData()) {
                    caption = "业务提示词";
                } else {
                    caption = "业务规则配置";
                }
            } else if (key.equals("prompt_question_tag")) {
                caption = "示例问题";
            }
            EntryGrid entryGrid = this.getControl("prompt_entryentity");
            // The text dialog edits the first selected row, and closedCallBack writes its result
            // back to the first selected row, so the selection must stay unchanged while the
            // dialog is open.
            int[] selectRows = entryGrid.getSelectRows();

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("gai_cbi_text_dialog");
            showParameter.setCaption(caption);
            // Yields callback_editText_prompt_name_tag or callback_editText_prompt_question_tag,
            // the ids closedCallBack compares against its two CALLBACK_EDITTEXT constants.
            CloseCallBack closeCallBack = new CloseCallBack(this, String.format("%s_%s", "callback_editText", key));
            showParameter.setCloseCallBack(closeCallBack);
            String textValue = (String) this.getModel().getValue(key, selectRows[0]);
            showParameter.setCustomParam("textValue", textValue);
            this.getView().showForm(showParameter);
        } else if (key.equals("image_icon")) {
            String edit = (String) this.getPageCache().get("edit");
            if ("true".equals(edit)) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("gai_cbi_icon_select");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCaption("图标选择");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "iconPickerBack"));
                formShowParameter.setCustomParam("mode", "2");
                String iconinfo = (String) this.getModel().getValue("iconinfo");
                if (kd.bos.util.StringUtils.isNotEmpty(iconinfo)) {
                    // iconinfo holds name_color as written by the iconPickerBack branch of
                    // closedCallBack; the picker receives both parts to preselect the current
                    // icon.
                    String[] icon = iconinfo.split("_");
                    formShowParameter.setCustomParam("name", icon[0]);
                    formShowParameter.setCustomParam("color", icon[1]);
                }
                getView().showForm(formShowParameter);
            }
        }

    }

    /**
     * Colours the status field: green when announced, orange when unannounced, grey for any other
     * status. A null status makes equals throw.
     */
    private void dealWithStatusStyle() {
        String status = (String) this.getModel().getValue("status");
        String color = "";
        if (status.equals(SingleThemeStatusEnum.ANNOUNCED.getCode())) {
            color = "#1ba854";
        } else if (status.equals(SingleThemeStatusEnum.UNANNOUNCED.getCode())) {
            color = "#ff854d";
        } else {
            color = "#999999";
        }
        Map<String, Object> config = new HashMap<>();
        config.put("fc", color);
        this.getView().updateControlMetadata("status", config);
    }

    /**
     * Activates the tab page TAB_MAP assigns to the header key, gives that header the selected
     * background and a 3px blue right border, then recolours its label and tip. clearTabStyle has
     * to run first, since this method styles only the new selection.
     */
    private void changeTabStatus(String key) {
        Tab tab = (Tab) this.getControl("tabap");
        String tabId = TAB_MAP.get(key);
        tab.activeTab(tabId);
        Map<String, Object> config = new HashMap<>();
        config.put("bgik", "/kingdee/chatbi/images/pc/other/tab_select@3x.png");
        Style style = new Style();
        Border border = new Border();
        border.setRight("3px solid #5582F3");
        style.setBorder(border);
        config.put("s", style.getStyle());
        this.getView().updateControlMetadata(key, config);

        String label = "";
        String labelTip = "";
        if ("tab_field".equals(key)) {
            label = "label_field";
            labelTip = "label_field_tip";
        } else if ("tab_dataset".equals(key)) {
            label = "label_dataset";
            labelTip = "label_dataset_tip";
        } else if ("tab_business".equals(key)) {
            label = "label_business";
            labelTip = "label_business_tip";
        } else if ("tab_prompt".equals(key)) {
            label = "label_prompt";
            labelTip = "label_prompt_tip";
        }else if ("tab_showconfig".equals(key)) {
            label = "label_showconfig";
            labelTip = "label_showconfig_tip";
        }else if ("tab_caseset".equals(key)) {
            label="label_caseset";
            labelTip = "label_caseset_tip";
        }
        Map<String, Object> labelConfig = new HashMap<>();
        labelConfig.put("fc", "#2857E7");
        this.getView().updateControlMetadata(label, labelConfig);
        Map<String, Object> labelTipConfig = new HashMap<>();
        labelTipConfig.put("fc", "#435589");
        this.getView().updateControlMetadata(labelTip, labelTipConfig);

    }

    /**
     * Resets all six tab headers to a thin grey border with no background image and all twelve
     * labels to the default text colour.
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
        this.getView().updateControlMetadata("tab_field", config);
        this.getView().updateControlMetadata("tab_dataset", config);
        this.getView().updateControlMetadata("tab_business", config);
        this.getView().updateControlMetadata("tab_prompt", config);
        this.getView().updateControlMetadata("tab_showconfig", config);
        this.getView().updateControlMetadata("tab_caseset", config);
        Map<String, Object> labelConfig = new HashMap<>();
        labelConfig.put("fc", "#212121");
        this.getView().updateControlMetadata("label_field", labelConfig);
        this.getView().updateControlMetadata("label_field_tip", labelConfig);
        this.getView().updateControlMetadata("label_dataset", labelConfig);
        this.getView().updateControlMetadata("label_dataset_tip", labelConfig);
        this.getView().updateControlMetadata("label_business", labelConfig);
        this.getView().updateControlMetadata("label_business_tip", labelConfig);
        this.getView().updateControlMetadata("label_prompt", labelConfig);
        this.getView().updateControlMetadata("label_prompt_tip", labelConfig);
        this.getView().updateControlMetadata("label_showconfig", labelConfig);
        this.getView().updateControlMetadata("label_showconfig_tip", labelConfig);
        this.getView().updateControlMetadata("label_caseset", labelConfig);
        this.getView().updateControlMetadata("label_caseset_tip", labelConfig);
    }

    /**
     * Sets up a new bill from the "type" custom parameter, defaulting to singleDataSet. Single
     * mode opens on the field tab; any other type opens on the dataset tab and relabels the prompt
     * area as business rules. The "edit" flag makes later bindings treat the new bill as editable.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        clearTabStyle();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        formShowParameter.getStatus();
        String type = Optional.ofNullable((String) formShowParameter.getCustomParam("type")).orElse("singleDataSet");
        Label label_tip = this.getControl("label_prompt_tip");
        Label label = this.getControl("label_prompt");
        TextEdit control = this.getControl("prompt_name_tag");
        if (type.equals("singleDataSet")) {
            changeTabStatus("tab_field");
        } else {
            control.setCaption(new LocaleString("业务规则"));
            changeTabStatus("tab_dataset");
            label_tip.setText("承载企业特殊的业务规则");
            label.setText("业务规则配置");
        }

        // 新建时默认进入编辑状态
        this.getPageCache().put("edit", "true");
    }

    /**
     * Single mode shows the dataset F7, its sync status and the field tab; multi mode shows the
     * dataset tab and the two apply-scope columns of the prompt grid instead.
     */
    private void visibleBill(boolean isSingleDataSet) {
        this.getView().setVisible(isSingleDataSet, new String[]{"dataset"});
        this.getView().setVisible(isSingleDataSet, new String[]{"syncstatus"});
        this.getView().setVisible(isSingleDataSet, new String[]{"tab_field"});
        this.getView().setVisible(isSingleDataSet, new String[]{"tabpageap_field"});
        this.getView().setVisible(!isSingleDataSet, new String[]{"tab_dataset"});
        this.getView().setVisible(!isSingleDataSet, new String[]{"tabpageap_dataset"});
        this.getView().setVisible(!isSingleDataSet, new String[]{"prompt_apply_dataset"});
        this.getView().setVisible(!isSingleDataSet, new String[]{"prompt_applyscale"});
    }

    private void loadDataSetButton() {
        if (isSingleData()) {
            return;
        }
        DynamicObjectCollection rows = this.getModel().getEntryEntity("dataset_entryentity");
        EntryGrid entryGrid = this.getControl("dataset_entryentity");
        if (rows == null || rows.isEmpty()) {
            return;
        }
        OperationColumn column = this.getControl("dataset_operation");
        column.addItemClickListener(new ItemClickListener() {
            @Override
            public void beforeItemClick(BeforeItemClickEvent evt) {
                ItemClickListener.super.beforeItemClick(evt);
                Object source = evt.getSource();
                System.out.println(source);
            }
        });
        List<OperationColItem> operationColItems = column.getOperationColItems();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            row.getString("dataset_status");
            column.setOperationColItems(operationColItems);
        }
    }

    /**
     * Multi mode only. For each prompt row, scope "part" enables its dataset selector; any other
     * scope sets the whole-theme label and disables it. The dataset column is shown only when at
     * least one row is partial, and hidden when there are no prompt rows.
     */
    private void loadPromptScale() {
        if (isSingleData()) {
            return;
        }
        DynamicObjectCollection rows = this.getModel().getEntryEntity("prompt_entryentity");
        if (rows == null || rows.isEmpty()) {
            this.getView().setVisible(false, new String[]{"prompt_apply_dataset"});
            return;
        }
        ComboEdit comboEdit = this.getControl("prompt_apply_dataset");
        AtomicBoolean isVisible = new AtomicBoolean(false);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (row.getString("prompt_applyscale").equalsIgnoreCase("part")) {
                comboEdit.setEnable("s", true, i);
                isVisible.set(true);
            } else {
                this.getModel().setValue("prompt_apply_dataset", "主题内全部数据集", i);
                comboEdit.setEnable("s", false, i);
            }
        }
        this.getView().setVisible(isVisible.get(), new String[]{"prompt_apply_dataset"});
    }

	// 是否是单数据集
	private boolean isSingleData(){
		// Reads the bill's type field; null or any value other than singleDataSet counts as
		// multi-dataset mode.
		return "singleDataSet".equals(this.getModel().getValue("type"));
	}

	/**
	 * Finishes each binding of data to the form. New bills opened with a type get number, scheme
	 * and type; then buttons, the prompt label, visibility and labels follow the mode. Dataset
	 * statuses are refreshed from the service and the change flag reset, the invalid-field column
	 * and clear button appear when needed, and the prompt combo, tooltip and icon image are set
	 * last.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		SingleThemeService service=SingleThemeService.getInstance();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		OperationStatus status = formShowParameter.getStatus();
		String type = (String) formShowParameter.getCustomParam("type");
		// The type parameter exists only when the form was opened with it; otherwise the stored
		// type field decides the mode.
		if(kd.bos.util.StringUtils.isNotEmpty(type)){

			if(status == OperationStatus.ADDNEW){
				this.getModel().setValue("number",createThemeNumber());
				this.getModel().setValue("scheme",type.equals("singleDataSet")?"单数据集":"多数据集");
				this.getModel().setValue("type",type);
			}

		}else{
			type=(String) this.getModel().getValue("type");
		}

		// 1.设置按钮是否可见
		// 2.加载提示语配置信息
		visibleBTN();

		loadPromptTip();

		String billStatus=(String) this.getModel().getValue("status");
		// A published bill cannot switch its single dataset; the field is locked right after
		// binding.
		if(SingleThemeStatusEnum.ANNOUNCED.getCode().equals(billStatus)){

			// 这里立刻控制数据集不可编辑
			this.getView().setEnable(false,new String[]{"dataset"});

		}

		// 设置单据显示
		visibleBill(isSingleData());

		// 多数据集时，提示语区域改为业务规则
		TextEdit control=(TextEdit)this.getControl("prompt_name_tag");

		Label labelTip = (Label)this.getControl("label_prompt_tip");
		Label label = (Label) this.getControl("label_prompt");

		if(!type.equals("singleDataSet")){
			labelTip.setText("承载企业特殊的业务规则");
			label.setText("业务规则配置");
			control.setCaption(new LocaleString("业务规则"));

			//设置业务规则上限
			loadPromptScale();
			//多数据集 调用接口查询数据集状态
			DynamicObjectCollection dataSetRows = this.getModel().getEntryEntity("dataset_entryentity");
			if(dataSetRows != null && !dataSetRows.isEmpty()) {
				// Names and sync statuses are looked up in one call; each stored dataset id has to
				// appear in the result, because a missing id leaves map null and the next line
				// fails.
				List<Long> dataSetIdList = dataSetRows.stream().map(row -> row.getLong("datasetid")).collect(Collectors.toList());
				Map<Long, Map<String, String>> dataSetStatusMap = service.queryDataSetNameAndStatus(dataSetIdList);
				for(int i = 0;i < dataSetRows.size(); i++) {
					DynamicObject row = (DynamicObject) dataSetRows.get(i);
					Map<String, String> map = dataSetStatusMap.get(row.getLong("datasetid"));
					this.getModel().setValue("dataset_syncstatus",map.get("status"),i);
					this.getModel().setValue("dataset_name",map.get("name"),i);
				}
			}
			// The values just written are display data from the service; clearing the change flag
			// keeps beforeClosed from asking to save them.
			this.getModel().setDataChanged(false);
		}else {
			DynamicObject dataSet = (DynamicObject) this.getModel().getValue("dataset");
			if(dataSet != null) {
				String dataSetStatus = service.queryDataSetStatus(dataSet.getLong("id"));
				this.getModel().setValue("syncstatus",dataSetStatus);
			}
			this.getModel().setDataChanged(false);
		}

		boolean visible_fieldValid=false;

		DynamicObjectCollection fieldRows = this.getModel().getEntryEntity("field_entryentity");
		if(fieldRows!=null&&!fieldRows.isEmpty()){  // 判断是否有效字段的分录有数据

			for(DynamicObject row:fieldRows){

				// Field rows marked "disable" are invalid; a single one is enough to show the
				// status column and the clear_field button.
				if("disable".equals(row.getString("field_status"))){

					visible_fieldValid=true;
					break;

				}

			}

		}

		// 判断是否开启多数据集，决定方案字段是否显示
		String enableMulti = ChatBiConfig.getConfigValue("enable_multi","false");
		// The scheme field is hidden unless enable_multi is set to something other than "false",
		// which is also the default.
		if (enableMulti.equals("false")){
			this.getView().setVisible(false, new String[]{"scheme"});
		}else {
			this.getView().setVisible(true, new String[]{"scheme"});
		}

		// 如果有无效字段，就显示字段状态和清理无效字段按钮

		this.getView().setVisible(visible_fieldValid,new String[]{"field_status"});
		this.getView().setVisible(visible_fieldValid,new String[]{"clear_field"});
		if(visible_fieldValid){

			// The clear button starts disabled; entryRowClick enables it once the selection
			// contains an invalid row.
			this.getView().setEnable(false,new String[]{"clear_field"});

		}

		setApplyDataSet();

		promptTip();

		// 关于图标
		Image iconPickers=(Image)this.getView().getControl("image_icon");
		String imgUrl = (String)this.getModel().getValue("picture");
		if(kd.bos.util.StringUtils.isNotEmpty(imgUrl)){
			// The offline branch of confirmCallBack passes the offline icon already prefixed with
			// the domain URL to updatePicture, so a picture containing that path is shown as is;
			// other pictures are resolved to full image URLs.
			if(imgUrl.contains("/kingdee/chatbi/images/pc/other/themeoffLine.png")) {
				iconPickers.setUrl(imgUrl);
			}else {
				iconPickers.setUrl(UrlService.getImageFullUrl(imgUrl));
			}
		}

	}

	/**
	 * 设置纵向多数据集提示语应用的数据集的下拉项
	 */
	private void setApplyDataSet() {

		// Fills the multi-select options of the prompt's dataset column from the dataset grid:
		// label dataset_name, value the datasetid as text. The column stores its selection as
		// comma-joined ids, the format setApplyScale writes.
		if(isSingleData()){
			return;
		}

		MulComboEdit mulComboEdit=(MulComboEdit)this.getControl("prompt_apply_dataset");

		List<ComboItem> comboItems=new ArrayList<>();

		DynamicObjectCollection rows = this.getModel().getEntryEntity("dataset_entryentity");
		if(rows!=null&&!rows.isEmpty()) {

			for(DynamicObject row:rows){

				comboItems.add(new ComboItem(new LocaleString(row.getString("dataset_name")),row.getString("datasetid")));

			}


		}

		mulComboEdit.setComboItems(comboItems);


	}

	/**
	 * 设置纵向多数据集提示语应用的数据集的下拉项
	 */
	private void setApplyDataSet(int size) {

		// Same options as the no-argument version, but built from the first size dataset rows
		// through getValue; closedCallBack passes the row count reached after appending new
		// datasets. A row without datasetid fails on toString.
		if(isSingleData()){
			return;
		}

		MulComboEdit mulComboEdit=(MulComboEdit)this.getControl("prompt_apply_dataset");

		List<ComboItem> comboItems=new ArrayList<>(10);

		for(int i=0;i<size;i++){

			String key=(String)this.getModel().getValue("dataset_name",i);

			Long value =(Long)this.getModel().getValue("datasetid",i);
			LocaleString localeString=new LocaleString(key);
			ComboItem comboItem=new ComboItem(localeString,value.toString());
			comboItems.add(comboItem);

		}

		mulComboEdit.setComboItems(comboItems);

	}

	/**
	 * Subtracts the length of every prompt and sample question from getMaxSize and shows the rest:
	 * with limit 32000 and rows of 100+20 and 50+0 characters the label shows 31830. The remainder
	 * goes negative when stored text already exceeds the limit.
	 */
	private void loadPromptTip () {
		DynamicObjectCollection rows = this.getModel().getEntryEntity("prompt_entryentity");
		int leftSize = getMaxSize(); // 可用长度
		if(CollectionUtils.isNotEmpty(rows)) {
			for(DynamicObject row:rows){
				String prompt = row.getString("prompt_name_tag");
				String question = row.getString("prompt_question_tag");
				leftSize -= (prompt.length() + question.length());
			}
		}
		setPromptLimitLabel(getMaxSize(),leftSize);
	}

	/**
	 * Sets the four buttons from the form status, then overrides announce and offline from the
	 * bill status; the "edit" flag turns a view into EDIT first. An announced bill in edit mode
	 * thus shows save and offline and hides modify and announce.
	 */
	private void visibleBTN(){

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		OperationStatus status = formShowParameter.getStatus();

		String edit = this.getPageCache().get("edit");
		if(kd.bos.util.StringUtils.isNotEmpty(edit) && edit.equalsIgnoreCase("true")) {
			status = OperationStatus.EDIT;
			this.getView().setStatus(OperationStatus.EDIT);
		}

		String billStatus=(String) this.getModel().getValue("status");

		if(status == OperationStatus.ADDNEW){// 新增

			this.getView().setVisible(true,"btn_save");
			this.getView().setVisible(false,"btn_modify");

			this.getView().setVisible(false,"btn_announce");
			this.getView().setVisible(false,"btn_offline");

		}else  if(status == OperationStatus.VIEW){// 查看

			this.getView().setVisible(false,"btn_save");
			this.getView().setVisible(true,"btn_modify");

			this.getView().setVisible(true,"btn_announce");
			this.getView().setVisible(true,"btn_offline");

		}else if(status == OperationStatus.EDIT){// 编辑

			this.getView().setVisible(true,"btn_save");
			this.getView().setVisible(false,"btn_modify");

			this.getView().setVisible(true,"btn_announce");
			this.getView().setVisible(true,"btn_offline");

		}

		// 当前是已发布状态时，发布按钮不可见
		if(billStatus.equals(SingleThemeStatusEnum.ANNOUNCED.getCode())){

			this.getView().setVisible(false,"btn_announce");
			this.getView().setVisible(true,"btn_offline");

		}else{

			this.getView().setVisible(true,"btn_announce");
			this.getView().setVisible(false,"btn_offline");

		}

	}

	// 保存时判断主题编码的唯一性
	private void dealWithNumber(){

		// New bills use id 0, so the query compares against every stored bill. When another bill
		// already has this number a new one is generated, one higher than the day's highest.
		Long id=Optional.ofNullable((Long)this.getModel().getValue("id")).orElse(0L);
		String number=(String)this.getModel().getValue("number");

		String sql="select fnumber from t_gai_cbi_single_scheme where fnumber = ? and fid !=?";
		boolean isExist=DB.query(DBRoute.of("aidb"), sql,new Object[]{number,id}, ResultSet::next);


		if(isExist){

			// 重新创建一个
			this.getModel().setValue("number",createThemeNumber());

		}

	}

	/**
	 * Validates or diverts operations before they run; cancelling args stops the operation.
	 * Branches handle adding prompt rows, announce, offline, dataset deletion and disabling, save,
	 * modify, adding business rows and the interpretation dialog.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String optKey = (String) args.getVarMap().get("source.operateKey");

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		OperationStatus status = formShowParameter.getStatus();

		Long id=(Long) this.getModel().getValue("id");

		String name = (String) this.getModel().getValue("name");
		String number=(String) this.getModel().getValue("number");
		String billStatus=(String) this.getModel().getValue("status");
		String picturePath = (String)this.getModel().getValue("picture");

		// Sums prompt and question lengths of all rows. Only a total exactly equal to getMaxSize
		// cancels the new row: with a limit of 32000, 32000 used blocks it and 31999 lets it
		// through.
		if(optKey.equals("newentry_2")){

			int usedSize=0;

			// 判断当前长度是否到达上限
			DynamicObjectCollection rows = this.getModel().getEntryEntity("prompt_entryentity");
			if(rows!=null&&!rows.isEmpty()) {

				for(DynamicObject row:rows){
					String prompt = row.getString("prompt_name_tag");
					String question = row.getString("prompt_question_tag");
					usedSize+=(prompt.length()+question.length());
				}
			}

			if(usedSize==getMaxSize().intValue()){
				args.setCancel(true);
				this.getView().showTipNotification(String.format("提示词长度最大为：%s,不允许再新增!", getMaxSize()));
			}


	   	}else if(optKey.equals("announce")){ // 发布校验

			// 校验 如果编码存在，重新生成一个
			dealWithNumber();

			// 1.对空分录进行删除
			checkBusinessBlankEntry();
			checkPromptBlankEntry();
			checkShowConfigBlankEntry();
			// 主题的图标不能为空
			String picture = (String) this.getModel().getValue("picture");
			if(kd.bos.util.StringUtils.isEmpty(picture)) {
				args.setCancel(true); // 取消操作
				this.getView().showTipNotification("主题图标不能为空");
				return;
			}

			if(status!=OperationStatus.ADDNEW){

				// 非管理员，无权限
				if(ChatBiConstant.isExpPermission() || !ChatBiConstant.isAdmin()) {
					boolean preData = ChatBiConstant.isPreData("gai_cbi_theme_singledata", number);
					DynamicObject createrfield = (DynamicObject) this.getModel().getValue("createrfield");
					long currUserId = RequestContext.get().getCurrUserId();
					if (currUserId != createrfield.getLong("id") && preData) {
						this.getView().showErrorNotification("您没有特殊数据权限(发布)。");
						args.setCancel(true);
						return;
					}
				}

			}

			// 2.字段名、业务规则名称、业务规则别名之间不能为空
			if(!checkFieldName(true) || !checkBusinessName() || !checkBusinessSynonyms() || !checkFieldSynonyms() ){
				args.setCancel(true);
				return;
			}

			// 3.当前主题内没有数据集
			DynamicObjectCollection dataSetRows = this.getModel().getEntryEntity("dataset_entryentity");
			if((dataSetRows == null || dataSetRows.isEmpty()) && !isSingleData()){

				this.getView().showTipNotification("请至少添加一个数据集");
				args.setCancel(true);
				return;

			}

			// 当前主题内没有启用的数据集
			if(!isSingleData() && dataSetRows != null) {
				// In multi mode at least one dataset row must be "enable"; rows marked disable do
				// not count.
				long count = dataSetRows.stream().filter(d -> d.getString("dataset_status").equals("enable")).count();
				if(count == 0) {
					this.getView().showTipNotification("一个主题内至少需要一个可用的数据集");
					args.setCancel(true);
					return;
				}
			}

			if(!isSingleData()){
				// checkMultiDataSet covers the multi-mode field checks, which checkFieldName and
				// checkFieldSynonyms skip in that mode.
				if(!checkMultiDataSet()){
					args.setCancel(true);
					return;
				}
			}else{

				DynamicObjectCollection fieldRows = this.getModel().getEntryEntity("field_entryentity");
				if(fieldRows==null||fieldRows.isEmpty()){

					this.getView().showTipNotification("字段语义配置分录不能为空。");
					args.setCancel(true);
					return;
				}

			}

			// When origin_picture holds a value it replaces picture before publishing; the offline
			// confirmation hands updatePicture both the offline icon URL and the picture in use.
			String originPicture = (String)this.getModel().getValue("origin_picture");
			if(kd.bos.util.StringUtils.isNotEmpty(originPicture)){
				this.getModel().setValue("picture",originPicture);
			}

		}else if(optKey.equalsIgnoreCase("offLine")){ // 下线时校验

			// 非管理员，无权限
			if(ChatBiConstant.isExpPermission() || !ChatBiConstant.isAdmin()) {

				boolean preData = ChatBiConstant.isPreData("gai_cbi_theme_singledata", number);
				DynamicObject createrfield = (DynamicObject) this.getModel().getValue("createrfield");
				long currUserId = RequestContext.get().getCurrUserId();
				if (currUserId != createrfield.getLong("id") && preData) {
					this.getView().showErrorNotification("您没有特殊数据权限(下线)。");
					args.setCancel(true);
					return;
				}

			}

			boolean dataChanged = this.getModel().getDataChanged();
			// Offline requires a saved bill, since its confirmation acts on stored values and then
			// refreshes the form.
			if(dataChanged){
				args.setCancel(true);
				this.getView().showTipNotification("请先保存后再下线。");
				return;
			}

			// The operation is not cancelled here; status, knowledge and picture change only when
			// the user confirms in the callBack_offLine branch of confirmCallBack.
			ConfirmCallBackListener confirmCallBacks=new ConfirmCallBackListener("callBack_offLine",this);
			this.getView().showConfirm("下线后用户将不能继续使用该主题，请确定是否需要下线",
					MessageBoxOptions.OKCancel, ConfirmTypes.Default,confirmCallBacks);

		// 删除数据集前先弹出确认
		}else if(optKey.equals("deleteentry_dataset")){

			ConfirmCallBackListener confirmCallBacks=new ConfirmCallBackListener("callBack_deleteDataSet",this);
			this.getView().showConfirm("删除后该数据集的配置不可复原，用户将不能继续使用该数据集，请确定是否需要删除",
					MessageBoxOptions.OKCancel, ConfirmTypes.Default,confirmCallBacks);

			// The delete operation is always cancelled; rows are removed only by the
			// callBack_deleteDataSet branch after confirmation, together with the dataset's field
			// rows.
			args.setCancel(true);

		}else if(optKey.equals("save")){

			// Save first reports blank required cells in the business, recommended-question and
			// prompt grids; the remaining checks mirror announce.
			if(!checkAllEntryEntityMustInput()){
				args.setCancel(true);
				return;
			}

			// 校验保存时，如果编码存在，重新生成一个
			dealWithNumber();

			// 1.对空分录进行删除
			checkBusinessBlankEntry();
			checkPromptBlankEntry();
			checkShowConfigBlankEntry();
			// 主题的图标不能为空
			String picture = (String) this.getModel().getValue("picture");
			if(kd.bos.util.StringUtils.isEmpty(picture)) {
				args.setCancel(true); // 取消操作
				this.getView().showTipNotification("主题图标不能为空");
				return;
			}

			// 2.字段名、业务规则名称、业务规则别名之间不能为空
			if(!checkFieldName(true) || !checkBusinessName() || !checkBusinessSynonyms() || !checkFieldSynonyms() ){
				args.setCancel(true);
				return;
			}

			// 3.当前主题内没有数据集
			DynamicObjectCollection dataSetRows = this.getModel().getEntryEntity("dataset_entryentity");
			if((dataSetRows == null || dataSetRows.isEmpty()) && !isSingleData()){

				this.getView().showTipNotification("请至少添加一个数据集");
				args.setCancel(true);
				return;

			}

			// 当前主题内没有启用的数据集
			if(!isSingleData() && dataSetRows != null) {
				long count = dataSetRows.stream().filter(d -> d.getString("dataset_status").equals("enable")).count();
				if(count == 0) {
					this.getView().showTipNotification("一个主题内至少需要一个可用的数据集");
					args.setCancel(true);
					return;
				}
			}

			if(!isSingleData()){

				if(!checkMultiDataSet()){
					args.setCancel(true);
					return;
				}
			}else{

				DynamicObjectCollection fieldRows = this.getModel().getEntryEntity("field_entryentity");
				if(fieldRows==null||fieldRows.isEmpty()){

					this.getView().showTipNotification("字段语义配置分录不能为空。");
					args.setCancel(true);
					return;
				}

			}

			// Saving an offline bill sets it back to unannounced, so it needs a new announce to be
			// published again.
			if(billStatus.equals(SingleThemeStatusEnum.OFFLINE.getCode())){

				this.getModel().setValue("status",SingleThemeStatusEnum.UNANNOUNCED.getCode());

			}

			// 记录各项配置是否有变化
			boolean metric = isChangeMetric();
			boolean business = isChangeBusiness();

			boolean caseSet = isChangeCaseSet();
			boolean showConfig = isChangeShowConfig();

			this.getPageCache().put("metric",String.valueOf(metric));
			this.getPageCache().put("business",String.valueOf(business));

			this.getPageCache().put("change_caseSet",String.valueOf(caseSet));
			this.getPageCache().put("change_showConfig",String.valueOf(showConfig));

		}else if(optKey.equals("modify")){ // 修改时，要定当前切换的是第几个标签

			// 预置数据无法修改
			if(ChatBiConstant.isExpPermission()) {
				// When isExpPermission is true, bills whose number isPreData reports cannot be
				// edited by any user.
				boolean preData = ChatBiConstant.isPreData("gai_cbi_theme_singledata", number);
				if (preData) {
					this.getView().showTipNotification("不允许修改预置数据");
					args.setCancel(true);
					return;
				}
			}

			String type =(String) this.getModel().getValue("type");

			this.getView().setStatus(OperationStatus.EDIT);

			// 判断当前那个tab页
			Tab tab = this.getControl("tabap");

			String currentTab = tab.getCurrentTab();

			// The field tab is hidden in multi mode, so a multi bill open on it is switched to the
			// dataset tab before highlighting.
			if("multiDataSet".equals(type) && currentTab.equals("tabpageap_field")){
				currentTab = "tabpageap_dataset";
			}

			// updateView re-renders the form, which drops the tab styling; changeTabStatus then
			// re-highlights the current tab.
			this.getView().updateView();

			// 修改相关tab高亮
			changeTabStatus(TAB_TITLE_MAP.get(currentTab));

			// Marks edit mode for visibleBTN and the grid listeners in initialize, which unlock
			// operation columns when the flag is set.
			this.getPageCache().put("edit","true");

		}else if(optKey.equals("newentry")){

			// A new business row is refused while names or synonyms are duplicated.
			if(!checkBusinessSynonyms() || !checkBusinessName()){
				args.setCancel(true);
			}


		}else if(optKey.equals("dataset_disable")){

			// Looks for another enabled dataset besides the first selected row: rows [enable,
			// enable, disable] with row 0 selected pass, while [enable, disable] with row 0
			// selected show the tip and disable nothing.
			boolean hasValid = false;
			EntryGrid entryGrid = this.getControl("dataset_entryentity");
			int[] selectRows = entryGrid.getSelectRows();

			DynamicObjectCollection dataSetRows = this.getModel().getEntryEntity("dataset_entryentity");

			for(int i = 0; i < dataSetRows.size(); i++) {
				DynamicObject row = (DynamicObject) dataSetRows.get(i);
				if(i != selectRows[0]) {
					if(row.getString("dataset_status").equals("enable")){
						hasValid = true;
					}
				}
			}
			if(!hasValid) {
				this.getView().showTipNotification("一个主题内至少需要一个可用的数据集");
			}else {
				ConfirmCallBackListener confirmCallBacks=new ConfirmCallBackListener("callBack_disableDataSet",this);
				this.getView().showConfirm("禁用后用户将不能继续使用该数据集，请确定是否需要禁用",
						MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
			}
			// Disabling waits for the confirmation (callBack_disableDataSet) and never takes the last enabled dataset.
			args.setCancel(true);

		}else if(optKey.equals("dataintconfig")) {
			// Opens the interpretation form modally in edit mode with this bill's primary key as
			// "id".
			BillShowParameter bsp = new BillShowParameter();
			bsp.setFormId("cbi_dataset_interpretion");
			bsp.getOpenStyle().setShowType(ShowType.Modal);
			bsp.setStatus(OperationStatus.EDIT);
			bsp.setCustomParam("id",this.getModel().getDataEntity().getPkValue());
			this.getView().showForm(bsp);
		}

	}

    public void darkPicture() throws Exception {

    }

    /**
     * When the model holds unsaved changes, closing is cancelled and the user is asked;
     * confirmCallBack closes the form on Yes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 获取数据是否已更改
        boolean dataChanged = this.getModel().getDataChanged();
        if (dataChanged) {
            e.setCancel(true);// 取消事件
            // 定义确定类型和回调函数
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("callBack_close", this);
            // 显示带有OK和Cancel按钮的确认框
            this.getView().showConfirm("该主题未保存，是否直接退出", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
        }
    }

    /**
     * Completes the confirmations raised by beforeClosed and beforeDoOperation, matched by
     * callback id; each branch acts only on Yes.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // 获取回调函数的标识符和信息框的响应结果
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();

        if (callBackId.equals("callBack_close")) {
            if (result == MessageBoxResult.Yes) {
                // 设置数据未更改并更新视图
                this.getModel().setDataChanged(false);
                this.getView().updateView();
                this.getView().close();
            }
        } else if (callBackId.equals("callBack_offLine")) {
            if (result != MessageBoxResult.Yes) return;
            Long id = (Long) this.getModel().getValue("id");
            String name = (String) this.getModel().getValue("name");
            String billStatus = (String) this.getModel().getValue("status");
            OperationStatus status = this.getView().getFormShowParameter().getStatus();
            // Re-checks the state when the user confirms: new bills and bills that are unannounced
            // or already offline get a tip and nothing changes.
            if (status == OperationStatus.ADDNEW) {
                this.getView().showTipNotification("未发布不支持下线。");
            } else if (billStatus.equals(SingleThemeStatusEnum.UNANNOUNCED.getCode())) {
                this.getView().showTipNotification("单据是待发布状态，无需下线。");
            } else if (billStatus.equals(SingleThemeStatusEnum.OFFLINE.getCode())) {
                this.getView().showTipNotification("单据是下线状态，无需下线。");
            } else {
                // Removes all four knowledge types with delDb true, whereas the save path passes
                // false.
                deleteknowledge(String.valueOf(id), true, true, true, true, true);
                //更新为下线状态
                SingleThemeService service = SingleThemeService.getInstance();
                service.updateStatus(id, SingleThemeStatusEnum.OFFLINE);
                //更新封面
                String domainContextUrl = UrlService.getDomainContextUrl();
                // Sets the cover to the offline icon under the domain URL and also passes the
                // current picture to the service.
                service.updatePicture(id, String.format("%s%s", domainContextUrl, "/kingdee/chatbi/images/pc/other/themeoffLine.png"), (String) this.getModel().getValue("picture"));
                visibleBTN();
                getView().showSuccessNotification("下线成功");
                // Refresh reloads the stored bill so the form shows the new status and picture.
                this.getView().invokeOperation("refresh");
            }
        } else if (callBackId.equals("callBack_deleteDataSet")) {
            if (result != MessageBoxResult.Yes) return;
            EntryGrid entryGrid = this.getControl("dataset_entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // 同步删除该数据集的字段行及提示词中对它的引用
            for (int selectRow : selectRows) {
                DynamicObjectCollection fieldRows = this.getModel().getEntryEntity("field_entryentity");
                List<Integer> deleteIds = new ArrayList<>();
                Long dataSetId = (Long) this.getModel().getValue("datasetid", selectRow);
                for (int i = 0; i < fieldRows.size(); i++) {
                    DynamicObject fieldRow = fieldRows.get(i);
                    // Matching field row indexes are collected first and deleted in one call, so
                    // deletion does not shift indexes during the scan.
                    if (dataSetId == fieldRow.getLong("field_datasetid")) deleteIds.add(i);
                }
                this.getModel().deleteEntryRows("field_entryentity", deleteIds.stream().mapToInt(Integer::intValue).toArray());
                DynamicObjectCollection promptRows = this.getModel().getEntryEntity("prompt_entryentity");
                if (promptRows == null || promptRows.isEmpty()) continue;
                for (int i = 0; i < promptRows.size(); i++) {
                    String value = (String) this.getModel().getValue("prompt_apply_dataset", i);
                    if (kd.bos.util.StringUtils.isNotEmpty(value)) {
                        // prompt_apply_dataset holds comma-joined ids; removing "," plus the id
                        // takes out a reference preceded by a comma, so "11,22,33" without dataset
                        // 22 becomes "11,33".
                        value = value.replace("," + dataSetId, "");
                        this.getModel().setValue("prompt_apply_dataset", value, i);
                    }
                }
            }
            //删除数据集行
            this.getModel().deleteEntryRows("dataset_entryentity", selectRows);
            // Rebuilds the dataset options of the prompt column from the remaining rows.
            setApplyDataSet();
        } else if (callBackId.equals("callBack_disableDataSet")) {
            if (result != MessageBoxResult.Yes) return;
            EntryGrid entryGrid = this.getControl("dataset_entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // Only the first selected row is disabled, the same row beforeDoOperation checked.
            this.getModel().setValue("dataset_status", "disable", selectRows[0]);
        }
    }

    /**
     * Runs after operations complete. A successful announce publishes all four knowledge types and
     * sets the status; a successful save of an already announced bill re-publishes only the types
     * flagged as changed. Other keys open dialogs or adjust grid state.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String optKey = args.getOperateKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        Long id = (Long) this.getModel().getValue("id");
        String billStatus = (String) this.getModel().getValue("status");
        EntryGrid entryGrid = this.getControl("dataset_entryentity");
        String name = (String) this.getModel().getValue("name");
        String picturePath = (String) this.getModel().getValue("picture");
        int[] selectRows = entryGrid.getSelectRows();
        OperationResult operationResult = args.getOperationResult();

        if (optKey.equals("announce")) {
            if (operationResult.isSuccess()) {
                //对发布状态的执行新增操作
                insertknowledge(String.valueOf(id), true, true, true, true);
                SingleThemeService service = SingleThemeService.getInstance();
                // Status is written through the service after the announce operation itself, and
                // refresh then loads it into the form.
                service.updateStatus(id, SingleThemeStatusEnum.ANNOUNCED);
                visibleBTN();
                this.getView().invokeOperation("refresh");
            }
        } else if (optKey.equalsIgnoreCase("offLine")) {

        } else if (optKey.equals("save")) {
            // 保存之后的动作
            if (operationResult.isSuccess()) {
                // Only stored, announced bills have published knowledge to replace; unannounced
                // bills publish when announced. Each changed type is deleted with delDb false and
                // inserted again.
                if (status != OperationStatus.ADDNEW && billStatus.equals(SingleThemeStatusEnum.ANNOUNCED.getCode())) {
                    boolean metric = Boolean.parseBoolean(this.getPageCache().get("metric"));
                    boolean business = Boolean.parseBoolean(this.getPageCache().get("business"));
                    boolean changeCaseSet = Boolean.parseBoolean(this.getPageCache().get("change_caseSet"));
                    boolean changeShowConfig = Boolean.parseBoolean(this.getPageCache().get("change_showConfig"));
                    deleteknowledge(String.valueOf(id), metric, business, false, changeCaseSet, changeShowConfig);
                    insertknowledge(String.valueOf(id), metric, business, changeCaseSet, changeShowConfig);
                }
            }
        } else if (optKey.equals("deleteentry_2")) {
            loadPromptTip();
            loadPromptScale();
        } else if (optKey.equals("clear_field")) {
            EntryGrid fieldEntry = this.getControl("field_entryentity");
            int[] invalidSelectRows = fieldEntry.getSelectRows();
            // Deletes only the selected rows that are invalid; valid rows in the selection stay.
            // The status column hides once no invalid row remains.
            this.getModel().deleteEntryRows("field_entryentity", getInvalidSelectRows(invalidSelectRows));
            this.getView().setEnable(false, new String[]{"clear_field"});
            this.getView().setVisible(isInvalidRowsExist(), new String[]{"field_status"});
        } else if (optKey.equalsIgnoreCase("addDataSet")) {
            // Opens a multi-select lookup of datasets filtered by "not in" on the ids already in
            // the grid; with an empty grid the filter stays null and every dataset is listed. The
            // selection comes back through callback_addDataSet.
            ListShowParameter listShowParameter = new ListShowParameter();
            listShowParameter.setFormId("bos_listf7");
            listShowParameter.setBillFormId("gai_cbi_dataset");
            listShowParameter.setCaption("添加数据集");
            listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            listShowParameter.setShowTitle(false);
            StyleCss inlineStyleCss = new StyleCss();
            // 主页面添加的数据集 在添加数据集 - F7下拉中过滤
            QFilter qEquals = null;
            List<Long> ids = new ArrayList<>();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dataset_entryentity");
            if (entryEntity != null && !entryEntity.isEmpty()) {
                entryEntity.forEach(e -> ids.add(e.getLong("datasetid")));
                QFilter idFilter = new QFilter("id", "not in", ids);
                if (qEquals == null) {
                    qEquals = idFilter;
                } else {
                    qEquals.and(idFilter);
                }
            }
            listShowParameter.getListFilterParameter().setFilter(qEquals);
            inlineStyleCss.setHeight("660");
            inlineStyleCss.setWidth("1200");
            listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
            listShowParameter.setMultiSelect(true);
            listShowParameter.setLookUp(true);
            listShowParameter.setShowApproved(true);
            listShowParameter.setShowUsed(true);
            CloseCallBack closeCallBack = new CloseCallBack(this, "callback_addDataSet");
            listShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(listShowParameter);
        } else if (optKey.equalsIgnoreCase("dataset_enable")) {
            // Sets the status of the first selected dataset row directly.
            this.getModel().setValue("dataset_status", "enable", selectRows[0]);
        } else if (optKey.equalsIgnoreCase("dataset_disable")) {
            this.getModel().setValue("dataset_status", "disable", selectRows[0]);
        } else if (optKey.equalsIgnoreCase("fileconfig")) {
            // Passes the field rows of the first selected dataset and the edit flag to the field
            // configuration dialog; callback_editDataSet writes the edited rows back.
            Long dataSetId = (Long) this.getModel().getValue("datasetid", selectRows[0]);
            DynamicObjectCollection fieldRows = this.getModel().getEntryEntity("field_entryentity");
            List<DynamicObject> currentRows = fieldRows.stream().filter(row -> row.getLong("field_datasetid") == dataSetId).collect(Collectors.toList());
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("gai_cbi_field_config");
            CloseCallBack closeCallBack = new CloseCallBack(this, "callback_editDataSet");
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setCustomParam("currentRows", currentRows);
            showParameter.setCustomParam("edit", getPageCache().get("edit"));
            this.getView().showForm(showParameter);
        } else if (optKey.equalsIgnoreCase("newentry_2")) {
            loadPromptScale();
        } else if (optKey.equalsIgnoreCase("addcaseset")) {
            FormShowParameter showParameter = new FormShowParameter();
            // 如果字段配置为空 提示 先配置字段在添加案例
            if (setDataSetEntityInfo(showParameter)) return;
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 弹出案例集界面
            showParameter.setFormId("gai_cbi_caseset");
            // 传主题数据
            showParameter.setCustomParam("topicid", String.valueOf(id));
            CloseCallBack closeCallBack = new CloseCallBack(this, "callback_addcaseset");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        } else if (optKey.equalsIgnoreCase("editcaseset")) {
            FormShowParameter showParameter = new FormShowParameter();
            // 如果字段配置为空 提示 先配置字段在添加案例
            if (setDataSetEntityInfo(showParameter)) return;
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 弹出案例集界面
            showParameter.setFormId("gai_cbi_caseset");
            // 传主题数据
            showParameter.setCustomParam("topicid", String.valueOf(id));
            // The case dialog is filled from the first selected case row, and callback_editcaseset
            // writes back to the first selected row.
            DynamicObjectCollection caseSetRows = this.getModel().getEntryEntity("caseset_entryentity");
            EntryGrid entEntry = this.getView().getControl("caseset_entryentity");
            int[] caseSetSelectRows = entEntry.getSelectRows();
            DynamicObject currentRows = caseSetRows.get(caseSetSelectRows[0]);
            showParameter.setCustomParam("question", currentRows.getString("question"));
            showParameter.setCustomParam("expectedsql", currentRows.getString("expectedsql"));
            CloseCallBack closeCallBack = new CloseCallBack(this, "callback_editcaseset");
            showParameter.setCloseCallBack(closeCallBack);
            showParameter.setCaption("编辑案例");
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Puts the theme's datasets and fields into the case dialog's parameters; returns true after a
     * tip when a required grid or dataset is missing. Multi mode sends one list of field maps per
     * dataset that has fields; single mode sends the dataset's name, falling back to the zh_CN
     * value when the current locale has none, its id and one flat field list.
     */
    private boolean setDataSetEntityInfo(FormShowParameter showParameter) {
        String scheme = (String) this.getModel().getValue("scheme");
        // scheme is compared with the name of ThemeTypeEnum.SINGELDATASET; any other value, null
        // included, takes the multi-dataset path.
        if (!ThemeTypeEnum.SINGELDATASET.getName().equals(scheme)) {
            showParameter.setCustomParam("scheme", ThemeTypeEnum.MULTIDATASET.getCode());
            DynamicObjectCollection fieldEntity = this.getModel().getEntryEntity("field_entryentity");
            DynamicObjectCollection dataSetEntity = this.getModel().getEntryEntity("dataset_entryentity");
            if (fieldEntity == null || dataSetEntity == null) {
                getView().showTipNotification("请先选择数据集后，再配置案例集");
                return true;
            }
            List<List<Map<String, Object>>> fieldRowList = new ArrayList<>(dataSetEntity.size());
            for (DynamicObject dataSetObj : dataSetEntity) {
                List<Map<String, Object>> dataSetFieldMap = new ArrayList<>(fieldEntity.size());
                for (DynamicObject fieldObj : fieldEntity) {
                    if (dataSetObj.getLong("datasetid") == fieldObj.getLong("field_datasetid")) {
                        Map<String, Object> map = new HashMap<>();
                        map.put("dataSetId", dataSetObj.getLong("datasetid"));
                        map.put("dataSetName", dataSetObj.getString("dataset_name"));
                        map.put("fieldId", fieldObj.get("field_id"));
                        map.put("fieldNme", fieldObj.get("field_name"));
                        map.put("fieldIndicator", fieldObj.get("field_indicator"));
                        dataSetFieldMap.add(map);
                    }
                }
                if (!dataSetFieldMap.isEmpty()) fieldRowList.add(dataSetFieldMap);
            }
            showParameter.setCustomParam("fieldRows", fieldRowList);
        } else {
            showParameter.setCustomParam("scheme", "singleDataSet");
            DynamicObject dataSetDy = (DynamicObject) this.getModel().getValue("dataset");
            DynamicObjectCollection fieldEntity = this.getModel().getEntryEntity("field_entryentity");
            if (dataSetDy == null || fieldEntity == null) {
                getView().showTipNotification("请先选择数据集后，再配置案例集");
                return true;
            }
            ILocaleString localeString = dataSetDy.getLocaleString("name");
            String dataSetName = localeString.getLocaleValue() == null ? localeString.getLocaleValue_zh_CN() : localeString.getLocaleValue();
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
        }
        return false;
    }

    /**
     * Reports whether business rows differ from the stored ones: a different row count, a name not
     * stored, or changed synonyms or status. The status "true" compares as "1", anything else as
     * "0". Rows are matched by name, so order does not matter, and descriptions are not compared,
     * so a description change alone leaves the business flag false.
     */
    private boolean isChangeBusiness() {
        SingleThemeService service = SingleThemeService.getInstance();
        Long id = (Long) this.getModel().getValue("id");
        List<DataThemeBusinessEntryDTO> originList = service.queryBusinessEntryById(id); // 业务术语
        Map<String, DataThemeBusinessEntryDTO> originMap = new HashMap<>();
        originList.forEach(e -> originMap.put(e.getBusinessName(), e));

        DynamicObjectCollection rows = this.getModel().getEntryEntity("business_entryentity");
        if (originList.size() != rows.size()) {
            return true;
        }
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            String businessName = row.getString("business_name");
            String synonyms = row.getString("business_synonyms");
            DataThemeBusinessEntryDTO origin = originMap.get(businessName);
            String businesstermstatus = "true".equalsIgnoreCase(row.getString("businesstermstatus")) ? "1" : "0";
            if (origin == null) return true;
            if (!origin.getBusinessName().equals(businessName)
                    || !origin.getSynonyms().equals(synonyms) || !origin.getBusinesstermstatus().equals(businesstermstatus)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares only METRIC field rows with the stored metrics, matched by name; in multi mode only
     * rows of enabled datasets count. It is true when a current metric's name is not stored or its
     * synonyms differ; stored metrics without a current row do not make it true.
     */
    private boolean isChangeMetric() {
        SingleThemeService service = SingleThemeService.getInstance();
        Long id = (Long) this.getModel().getValue("id");
        String type = (String) this.getModel().getValue("type");
        List<DataThemeFieldEntryDTO> originList;
        if (type.equals("singleDataSet")) {
            originList = service.querySingleFieldEntryById(id);
        } else {
            originList = service.queryMultiFieldEntryById(id);
        }
        originList = originList.stream().filter(e -> e.getIndicator().equals("METRIC")).collect(Collectors.toList());
        Map<String, DataThemeFieldEntryDTO> originMap = new HashMap<>(originList.size());
        originList.forEach(e -> {
            DataThemeFieldEntryDTO dto = originMap.put(e.getName(), e);
        });
        List<DynamicObject> rows = this.getModel().getEntryEntity("field_entryentity").stream().filter(r -> r.getString("field_indicator").equals("METRIC")).collect(Collectors.toList());
        if (!type.equals("singleDataSet")) {
            List<Long> dataSetIdList = this.getModel().getEntryEntity("dataset_entryentity").stream()
                    .filter(r -> r.getString("dataset_status").equals("enable")).map(r -> r.getLong("datasetid")).collect(Collectors.toList());
            rows = rows.stream().filter(r -> dataSetIdList.contains(r.getLong("field_datasetid"))).collect(Collectors.toList());
        }

        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            String name = row.getString("field_name");
            String synonyms = row.getString("field_synonyms");
            DataThemeFieldEntryDTO origin = originMap.get(name);
            if (origin == null) return true;
            if (!origin.getName().equals(name) || !origin.getSynonyms().equals(synonyms)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Left empty so the superclass hook does not run here; propertyChanged calls
     * super.beforePropertyChanged itself.
     */
    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {

    }

    /**
     * Reacts to edits per grid: field rows run the single-mode duplicate and name checks, business
     * rows the duplicate checks, prompt rows clear the dataset choice on scope change and cap the
     * total text length. A change to name is trimmed at the end.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        super.beforePropertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        IDataEntityType parent = property.getParent();
        String parentName = parent.getName();
        // The row index comes from the first change in the set; the prompt branch applies its
        // clearing and truncation to that row.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        this.getView().getFormShowParameter().getStatus();

        if ("field_entryentity".equals(parentName)) {
            // 指标列表
            if (!checkFieldName(false) || !checkFieldSynonyms()) {
                return;
            }
        } else if ("business_entryentity".equals(parentName)) {
            // During an import the business checks are skipped so each imported cell does not
            // raise its own duplicate tip; afterUpload runs the checks once.
            String importStatus = this.getPageCache().get("import");
            if (kd.bos.util.StringUtils.isNotEmpty(importStatus) && "load".equals(importStatus)) {
                // 加载逻辑不走校验
                return;
            }
            if (!checkBusinessName() || !checkBusinessSynonyms()) {
                return;
            }
        } else if ("prompt_entryentity".equals(parentName)) {
            //当修改了适用范围时，清空适用数据集
            if ("prompt_applyscale".equalsIgnoreCase(name)) {
                // Changing the scope clears the dataset selection, since the old ids belong to the
                // previous scope; loadPromptScale then re-enables or disables the selector.
                getModel().setValue("prompt_apply_dataset", null, rowIndex);
                this.loadPromptScale();
            }
            String importStatus = this.getPageCache().get("import");
            if (kd.bos.util.StringUtils.isNotEmpty(importStatus) && "load".equals(importStatus)) {
                // 加载逻辑不走校验
                return;
            }
            // Caps the total prompt text. usedSize sums both columns of all other rows plus the
            // untouched column of this row, and the edited text may use what is left. With limit
            // 100, other rows at 70, this row's question at 10 and a new 30-character prompt, 20
            // characters remain, the prompt is cut to 20 and the label shows 0.
            if (name.equals("prompt_name_tag") || name.equals("prompt_question_tag")) {
                int maxSize = getMaxSize();
                int usedSize = 0;
                String text = "";
                DynamicObjectCollection rows = getModel().getEntryEntity("prompt_entryentity");
                if (rows != null && !rows.isEmpty()) {
                    for (int i = 0; i < rows.size(); i++) {
                        DynamicObject row = (DynamicObject) rows.get(i);
                        String prompt = row.getString("prompt_name_tag");
                        String question = row.getString("prompt_question_tag");
                        if (i != rowIndex) {
                            usedSize = usedSize + prompt.length() + question.length();
                        } else {
                            //计算当前修改的值
                            if (name.equals("prompt_name_tag")) {
                                usedSize = usedSize + question.length();
                            } else {
                                usedSize = usedSize + prompt.length();
                            }
                            text = row.getString(name);
                        }
                    }
                    if (text.length() > (maxSize - usedSize)) {
                        // Math.max keeps the cut at 0 when other rows already use more than the
                        // limit; setValue here fires propertyChanged again, and the shortened text
                        // then fits.
                        text = text.substring(0, Math.max(maxSize - usedSize, 0));
                        this.getView().showTipNotification(String.format("提示词总字数不允许超过%s", getMaxSize()));
                        getModel().setValue(name, text, rowIndex);
                    }
                    usedSize = usedSize + text.length();
                    setPromptLimitLabel(maxSize, (maxSize - usedSize));
                }
            }
        } else if ("dataset_entryentity".equals(parentName)) {
        }

        // Setting the trimmed value fires propertyChanged again; the second trim changes nothing,
        // so the recursion stops there.
        if ("name".equals(name)) {
            String nameValue = (String) this.getModel().getValue("name");
            this.getModel().setValue("name", nameValue.trim());
        }
    }

    /**
     * Returns false when all prompt rows together exceed getMaxSize; text stays "", so the test is
     * usedSize > maxSize. With limit 100, 105 used gives false and a 0 label, while 100 used gives
     * true and a 0 label. An empty grid returns true without touching the label.
     */
    private boolean checkPrompt() {
        int maxSize = getMaxSize();
        int usedSize = 0;
        String text = "";
        DynamicObjectCollection rows = getModel().getEntryEntity("prompt_entryentity");
        if (rows != null && !rows.isEmpty()) {
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject) rows.get(i);
                String prompt = row.getString("prompt_name_tag");
                String question = row.getString("prompt_question_tag");
                usedSize = usedSize + prompt.length() + question.length();
            }
            if (text.length() > (maxSize - usedSize)) {
                setPromptLimitLabel(maxSize, 0);
                return false;
            }
            setPromptLimitLabel(maxSize, (maxSize - usedSize));
        }
        return true;
    }

    /**
     * Writes limit and remainder into the label, worded for prompts in single mode and for total
     * text in multi mode.
     */
    private void setPromptLimitLabel(int maxSize, int leftSize) {
        Label label = this.getControl("label_prompt_limit");
        if (isSingleData()) {
            label.setText(String.format("限制提示词总字数为%s字，剩余字数：%s", maxSize, leftSize));
        } else {
            label.setText(String.format("限制总字数为%s字，剩余字数：%s", maxSize, leftSize));
        }
    }

    /**
     * Receives the results of child dialogs by action id: added datasets, edited dataset fields,
     * edited prompt texts, added or edited cases and the chosen icon. A null return means the
     * dialog closed without a result and is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // 判断是哪个弹框回调
        SingleThemeService service = SingleThemeService.getInstance();
        if (actionId.equals("callback_addDataSet")) {//新增数据集
            // 获取返回数据
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
            if (returnData == null) return;
            // Each selected list row's primary key is parsed into a dataset id.
            List<Long> ids = returnData.stream().map(r -> Long.parseLong(r.getPrimaryKeyValue() + "")).collect(Collectors.toList());
            // 根据ids 查询出名称
            List<DataSetDTO> dataSetList = service.queryDataSetByIds(ids);
            DynamicObjectCollection rows = getModel().getEntryEntity("dataset_entryentity");
            // Dataset rows are appended from count and field rows from fieldEntrySize: adding one
            // dataset with 3 fields to 2 dataset rows and 5 field rows fills dataset row 2 and
            // field rows 5 to 7.
            int count = rows.size();

            DynamicObjectCollection fieldRows = getModel().getEntryEntity("field_entryentity");
            int fieldEntrySize = 0;
            if (fieldRows != null) {
                fieldEntrySize = fieldRows.size();
            }
            // When the service finds none of the ids, nothing is added.
            if (dataSetList == null || dataSetList.isEmpty()) return;

            Map<Long, DataSetDTO> dataSetMap = dataSetList.stream().collect(Collectors.toMap(DataSetDTO::getId, d -> d));

            getModel().batchCreateNewEntryRow("dataset_entryentity", dataSetList.size());
            for (int i = 0; i < dataSetList.size(); i++) {
                DataSetDTO row = dataSetList.get(i);
                getModel().setValue("datasetid", row.getId(), count);
                getModel().setValue("dataset_name", row.getName(), count);
                getModel().setValue("dataset_type", row.getType(), count);
                getModel().setValue("dataset_status", "enable", count);
                getModel().setValue("dataset_syncstatus", row.getStatus(), count);
                // Field rows are read per dataset, created in one batch and filled at the running
                // fieldEntrySize index, each tagged with its dataset id so later deletes and
                // checks can find them.
                List<DataSetEntryDTO> dataSetEntryList = service.queryDataSetEntryById(row.getId());
                getModel().batchCreateNewEntryRow("field_entryentity", dataSetEntryList.size());
                for (int j = 0; j < dataSetEntryList.size(); j++) {
                    DataSetEntryDTO entry = dataSetEntryList.get(j);
                    getModel().setValue("field_id", entry.getEntryId(), fieldEntrySize);
                    getModel().setValue("field_originname", entry.getName(), fieldEntrySize);
                    getModel().setValue("field_indicator", entry.getIndicator(), fieldEntrySize);
                    getModel().setValue("field_name", entry.getName(), fieldEntrySize);
                    getModel().setValue("field_number", entry.getNumber(), fieldEntrySize);
                    getModel().setValue("field_datasetid", row.getId(), fieldEntrySize);
                    fieldEntrySize++;
                }
                count++;
            }
            // count now equals the dataset row total, so the prompt column gets options for every
            // dataset.
            setApplyDataSet(count);
        } else if (actionId.equals("callback_editDataSet")) {
            //编辑数据集
            DynamicObjectCollection returnData = (DynamicObjectCollection) evt.getReturnData();
            if (returnData == null) return;
            Map<String, DynamicObject> fieldMap = new HashMap<>();
            // Returned rows are keyed by field_number; the dataset id comes from the first
            // returned row, so the dialog has to return at least one row.
            returnData.forEach(r -> fieldMap.put(r.getString("field_number"), r));
            DynamicObject dynamicObject = returnData.get(0);
            Long dataSetId = dynamicObject.getLong("field_datasetid");

            DynamicObjectCollection fieldRows = getModel().getEntryEntity("field_entryentity");
            if (fieldRows.isEmpty()) return;
            // Only field rows of that dataset are touched: rows whose number came back are
            // overwritten, the rest are deleted. With rows [a, b, c] and only a and c returned, b
            // is deleted and the index steps back, so c, now at b's position, is still visited.
            for (int i = 0; i < fieldRows.size(); i++) {
                if (dataSetId != ((DynamicObject) fieldRows.get(i)).getLong("field_datasetid")) continue;
                DynamicObject row = fieldMap.get(fieldRows.get(i).getString("field_number"));
                if (row == null) {
                    getModel().deleteEntryRow("field_entryentity", i);
                    // 删除后后续行前移，需重新检查当前下标
                    i--;
                } else {
                    getModel().setValue("field_id", row.getLong("field_id"), i);
                    getModel().setValue("field_originname", row.getString("field_originname"), i);
                    getModel().setValue("field_indicator", row.getString("field_indicator"), i);
                    getModel().setValue("field_name", row.getString("field_name"), i);
                    getModel().setValue("field_synonyms", row.getString("field_synonyms"), i);
                    getModel().setValue("field_desc", row.getString("field_desc"), i);
                    getModel().setValue("field_number", row.getString("field_number"), i);
                    getModel().setValue("field_datasetid", row.getString("field_datasetid"), i);
                    getModel().setValue("field_id", row.getString("field_id"), i);
                }
            }
        } else if (actionId.equalsIgnoreCase(CALLBACK_EDITTEXT_PROMPTNAME)) {
            //提示词名称
            String returnData = (String) evt.getReturnData();
            if (returnData == null) return;
            EntryGrid entryGrid = this.getControl("prompt_entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // The edited text goes to the first selected prompt row; propertyChanged then applies
            // the length cap.
            getModel().setValue("prompt_name_tag", returnData, selectRows[0]);

        } else if (actionId.equalsIgnoreCase(CALLBACK_EDITTEXT_QUESTION)) {
            //提示词问题
            String returnData = (String) evt.getReturnData();
            if (returnData == null) return;
            EntryGrid entryGrid = this.getControl("prompt_entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            getModel().setValue("prompt_question_tag", returnData, selectRows[0]);

        } else if (actionId.equalsIgnoreCase("callback_addcaseset")) {
            //添加案例推荐
            Map<String, String> returnMap = (Map<String, String>) evt.getReturnData();
            if (returnMap == null || returnMap.isEmpty()) return;
            // A new case row is appended with the dialog's question and SQL.
            int rowIndex = getModel().createNewEntryRow("caseset_entryentity");
            getModel().setValue("question", returnMap.get("question"), rowIndex);
            getModel().setValue("expectedsql", returnMap.get("expectedsql"), rowIndex);
        } else if (actionId.equalsIgnoreCase("callback_editcaseset")) {
            //编辑案例推荐
            Map<String, String> returnMap = (Map<String, String>) evt.getReturnData();
            if (returnMap == null || returnMap.isEmpty()) return;
            EntryGrid entryGrid = this.getControl("caseset_entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            getModel().setValue("question", returnMap.get("question"), selectRows[0]);
            getModel().setValue("expectedsql", returnMap.get("expectedsql"), selectRows[0]);
        } else if (actionId.equalsIgnoreCase("iconPickerBack")) {
            //获取返回的信息
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            if (returnData == null) return;
            Object name = returnData.get("name");
            // iconinfo is stored as name_color for click to split when reopening the picker; the
            // image shows the full URL of the returned picture.
            getModel().setValue("iconinfo", name + "_" + returnData.get("color"));
            String imageUrl = (String) returnData.get("imageUrl");
            getModel().setValue("picture", imageUrl);
            Image iconPickers = this.getView().getControl("image_icon");
            iconPickers.setUrl(PathUtil.getImageFullUrl(imageUrl));
        }

    }

    /**
     * Runs after the single dataset F7 changes. It refreshes sync status, reads the dataset's
     * field metadata in fseq order and replaces all field rows with it, using the display name as
     * both original and theme name. With no metadata rows the old field rows remain.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        SingleThemeService service = SingleThemeService.getInstance();
        DynamicObject dataSet = (DynamicObject) getModel().getValue("dataset");
        if (dataSet == null) return;
        Long entryId = dataSet.getLong("id");
        String dataSetStatus = service.queryDataSetStatus(entryId);
        getModel().setValue("syncstatus", dataSetStatus);
        String querySql = "select fdisplayname,fentryid,findextype,ffieldcode from t_gai_cbi_dataset_meta where fid = ? order by fseq";

        //先把数据查询出来,再赋值
        List<Map<String, Object>> data = new ArrayList<>();
        // While "false", checkFieldName holds back its name-format warning, which the row-by-row
        // setValue calls would otherwise raise through propertyChanged; it turns "true" after the
        // rows are filled.
        this.getView().getPageCache().put("singeTheme_add_dataSetField_end", "false");
        DB.query(DBRoute.of("aidb"), querySql, new Object[]{entryId}, resultSet -> {
            while (resultSet.next()) {
                Map<String, Object> field = new HashMap<>();
                String displayName = resultSet.getString("fdisplayname");
                field.put("name", displayName);
                field.put("indexType", resultSet.getString("findextype"));
                field.put("id", resultSet.getString("fentryid"));
                field.put("number", resultSet.getString("ffieldcode"));
                data.add(field);
            }
            return null;
        });

        if (!data.isEmpty()) {
            DynamicObjectCollection rows = getModel().getEntryEntity("field_entryentity");
            if (rows != null && !rows.isEmpty()) {
                getModel().deleteEntryData("field_entryentity");
            }
            getModel().batchCreateNewEntryRow("field_entryentity", data.size());
            for (int i = 0; i < data.size(); i++) {
                Map<String, Object> map = data.get(i);
                getModel().setValue("field_id", map.get("id"), i);
                getModel().setValue("field_originname", map.get("name"), i);
                getModel().setValue("field_indicator", map.get("indexType"), i);
                getModel().setValue("field_name", map.get("name"), i);
                getModel().setValue("field_number", map.get("number"), i);
            }
            this.getView().getPageCache().put("singeTheme_add_dataSetField_end", "true");
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
    }

    /**
     * Registers packaging listeners on three grids that lock or unlock row operation buttons
     * whenever rows are sent to the client. In view mode without the "edit" flag operations are
     * locked, with the dataset grid keeping fileconfig usable; otherwise all are unlocked. The
     * prompt grid also enables the dataset selector only for partial-scope rows.
     */
    @Override
    public void initialize() {
        super.initialize();
        //查看状态下锁定分录的操作列
        EntryGrid entryGrid = this.getControl("dataset_entryentity");
        entryGrid.addPackageDataListener(e -> {
            DynamicObject rowData = e.getRowData();
            String status = rowData.getString("dataset_status");
            // Dataset rows without a status are skipped, leaving their operation buttons as
            // packaged.
            if (status != null) {
                if (e.getSource() instanceof OperationColumn) {
                    OperationStatus formStatus = ((OperationColumn) e.getSource()).getView().getFormShowParameter().getStatus();
                    String edit = this.getPageCache().get("edit");
                    List<OperationColItem> operationColItems = (List) e.getFormatValue();
                    // edit is only ever put as "true" in this class, so any cached value counts as
                    // editing.
                    if (formStatus == OperationStatus.VIEW && null == edit) {
                        operationColItems.forEach(colItem -> {
                            String operationKey = colItem.getOperationKey();
                            // fileconfig stays clickable in view mode so the field configuration
                            // can still be opened; the dialog receives the edit flag from
                            // afterDoOperation.
                            if (!"fileconfig".equalsIgnoreCase(operationKey)) {
                                colItem.setLocked(true);
                            }

                        });

                    } else {
                        operationColItems.forEach(colItem -> {
                            colItem.setLocked(false);
                        });
                    }
                }
            }
        });


        EntryGrid bentryGrid = this.getControl("business_entryentity");
        bentryGrid.addPackageDataListener(e -> {
            if (e.getSource() instanceof OperationColumn) {
                OperationStatus status = ((OperationColumn) e.getSource()).getView().getFormShowParameter().getStatus();
                String edit = this.getPageCache().get("edit");
                List<OperationColItem> operationColItems = (List) e.getFormatValue();
                if (status == OperationStatus.VIEW && null == edit) {
                    operationColItems.forEach(colItem -> colItem.setLocked(true));
                } else {
                    operationColItems.forEach(colItem -> colItem.setLocked(false));
                }
            }
        });

        //设置提示词的编辑
        EntryGrid entryPrompt = this.getControl("prompt_entryentity");
        entryPrompt.addPackageDataListener(e -> {
            Object source = e.getSource();
            DynamicObject rowData = e.getRowData();
            rowData.getString("prompt_applyscale");
            String promptApplyscale = rowData.getString("prompt_applyscale");
            if (source instanceof OperationColumn) {
                OperationStatus status = ((OperationColumn) e.getSource()).getView().getFormShowParameter().getStatus();
                String edit = this.getPageCache().get("edit");
                List<OperationColItem> operationColItems = (List) e.getFormatValue();
                if (status == OperationStatus.VIEW && null == edit) {
                    operationColItems.forEach(colItem -> {
                        colItem.setLocked(true);
                    });

                } else {
                    operationColItems.forEach(colItem -> {
                        colItem.setLocked(false);
                    });
                }
            } else if (source instanceof ComboEdit) {
                // 仅当适用范围为部分时，适用数据集可编辑
                ComboEdit comboEdit = (ComboEdit) source;
                String key = comboEdit.getKey();
                e.getRowIndex();
                if (key.equals("prompt_apply_dataset")) {
                    // Matches loadPromptScale so the enable state survives re-rendering of the
                    // grid.
                    if ("part".equalsIgnoreCase(promptApplyscale)) {
                        comboEdit.setEnable("s", true, e.getRowIndex());
                    } else {
                        comboEdit.setEnable("s", false, e.getRowIndex());
                    }
                }
            }

        });

    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }

    /**
     * Calls SearchService.insertKnowledge once per flagged type, naming the type from
     * VectorTypeEnum and passing the bill id; the other arguments are null.
     */
    private void insertknowledge(String id, boolean metric, boolean business, boolean changeCaseSet, boolean changeShowConfig) {
        SearchService searchService = (SearchService) ServiceFactory.getService("SearchService");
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
     * Calls deleteKnowledge once per flagged type with the bill id and delDb; the offline
     * confirmation passes true and the save path false.
     */
    private void deleteknowledge(String id, boolean metric, boolean business, boolean delDb, boolean changeCaseSet, boolean changeShowConfig) {
        SearchService searchService = (SearchService) ServiceFactory.getService("SearchService");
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
     * 校验主题字段名称
     */
    private boolean checkFieldName(boolean isEmpty) {
        // Single mode only; multi-mode names are checked by checkMultiDataSet. Duplicates ignore
        // case and are reported under the first spelling with 1-based rows: "Amount" on row 1 and
        // "amount" on row 3 give 【Amount】：第1，3行. Blank names are skipped, and format failures are
        // reported only once no duplicate remains.
        if (!isSingleData()) {
            return true;
        }
        DynamicObjectCollection rows = getModel().getEntryEntity("field_entryentity");
        Map<String, TreeSet<Integer>> map = new HashMap<>(rows.size());
        Map<String, String> compareMap = new HashMap<>();
        List<String> repeatedName = new ArrayList<>(rows.size());
        List<String> fieldNames = new ArrayList<>(rows.size());
        if (rows != null && !rows.isEmpty()) {
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject) rows.get(i);
                String name = row.getString("field_name");
                if (kd.bos.util.StringUtils.isEmpty(name)) {
                    continue;
                }
                if (!Pattern.matches("^[a-zA-Z0-9_.\\u4e00-\\u9fa5]+$", name)) {
                    fieldNames.add(name);
                }
                // compareMap maps the upper-case form to the first spelling seen, which is the key
                // of map; later rows add their numbers to that entry.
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
        // 校验主题字段名称是否重复
        if (!repeatedName.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String name : repeatedName) {
                TreeSet<Integer> treeSet = map.get(name);
                sb.append(String.format("【%s】：", name));
                sb.append("第");
                sb.append(treeSet.stream().map(Object::toString).collect(Collectors.joining("，")));
                sb.append("行\r\n");
            }
            // Drops the final "\n" of the message, leaving the last "\r".
            String indexStr = sb.substring(0, sb.length() - 1);
            getView().showTipNotification("主题字段名称不允许重复，以下是重复的字段：\r\n" + indexStr);
            return false;
        }
        String isEnd = getView().getPageCache().get("singeTheme_add_dataSetField_end");
        // 校验字段名称是否满足正则
        if (!fieldNames.isEmpty() && (kd.bos.util.StringUtils.isEmpty(isEnd) || "true".equalsIgnoreCase(isEnd))) {
            StringBuilder sb = new StringBuilder();
            for (String name : fieldNames) {
                sb.append(String.format("【%s】", name));
            }
            getView().showTipNotification("主题字段名称仅支持大小写英文字母、汉字、数字、下划线和小数点，以下主题字段名称不符合要求，请重新修改：\r\n" + sb);
            return false;
        }
        return true;
    }

    /**
     * 校验字段同义词不能重复
     */
    private boolean checkFieldSynonyms() {
        // Single mode only. Splits each row's synonyms on half- and full-width commas and reports
        // any synonym used twice, even twice in one row: "a，a" on row 1 gives 【a】：第1行, and "a,b"
        // on row 1 with "b" on row 2 gives 【b】：第1，2行. Matching is case-sensitive and empty pieces
        // are ignored.
        if (!isSingleData()) {
            return true;
        }
        DynamicObjectCollection rows = getModel().getEntryEntity("field_entryentity");
        Map<String, TreeSet<Integer>> map = new HashMap<>();
        List<String> repeatedName = new ArrayList<>();
        if (rows != null && !rows.isEmpty()) {
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject) rows.get(i);
                String synonyms = row.getString("field_synonyms");
                if (!kd.bos.util.StringUtils.isEmpty(synonyms)) {
                    // 替换英文逗号
                    synonyms = synonyms.replace(",", "，");
                    String[] split = synonyms.split("，");
                    for (String s : split) {
                        if (kd.bos.util.StringUtils.isEmpty(s)) {
                            continue;
                        }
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
        // 校验字段同义词是否重复
        if (!repeatedName.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String name : repeatedName) {
                TreeSet<Integer> treeSet = map.get(name);
                sb.append(String.format("【%s】：", name));
                sb.append("第");
                sb.append(treeSet.stream().map(Object::toString).collect(Collectors.joining("，")));
                sb.append("行\r\n");
            }
            // The two substrings remove the closing "\r\n".
            String indexStr = sb.substring(0, sb.length() - 1);
            indexStr = indexStr.substring(0, indexStr.length() - 1);
            getView().showTipNotification("字段同义词不允许重复，以下是重复的字段：\r\n" + indexStr);
            return false;
        }
        return true;
    }

    /**
     * 校验业务名词不能重复
     */
    private boolean checkBusinessName() {
        // Reports business names used on more than one row, matched exactly and case-sensitively,
        // with 1-based row numbers; blank names are skipped.
        DynamicObjectCollection rows = getModel().getEntryEntity("business_entryentity");
        Map<String, TreeSet<Integer>> map = new HashMap<>(rows.size());
        List<String> repeatedName = new ArrayList<>(rows.size());
        if (rows != null && !rows.isEmpty()) {
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject) rows.get(i);
                String name = row.getString("business_name");
                if (kd.bos.util.StringUtils.isEmpty(name)) {
                    continue;
                }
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
        // 校验业务名词是否重复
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
            getView().showTipNotification("业务名词不允许重复，以下是重复的字段：\r\n" + indexStr);
            return false;
        }
        return true;
    }

    /**
     * 校验所有单据体的必填字段
     */
    private boolean checkAllEntryEntityMustInput() {
        // reduce combines the results only after each grid has been checked, so a tip is shown for
        // every grid with blanks, not just the first.
        List<String> allEntry = Arrays.asList(
                "business_entryentity", "showconfig_entryentity",
                "prompt_entryentity");
        return allEntry.stream().map(this::checkMustInputByEntryEntity)
                .reduce((a, b) -> a && b).get();
    }

    /**
     * Names the required column for each grid; the prompt grid's label follows the mode. Unknown
     * grid keys pass.
     */
    private boolean checkMustInputByEntryEntity(String entryEntity) {
        switch (entryEntity) {
            case "business_entryentity":
                return checkMustInput(entryEntity, Collections.singletonMap("business_name", "业务名词"));
            case "showconfig_entryentity":
                return checkMustInput(entryEntity, Collections.singletonMap("config_name", "推荐问法"));
            case "prompt_entryentity":
                if (isSingleData()) {
                    return checkMustInput(entryEntity, Collections.singletonMap("prompt_name_tag", "业务提示语"));
                } else {
                    return checkMustInput(entryEntity, Collections.singletonMap("prompt_name_tag", "业务规则"));
                }
            default:
                // do nothing
        }

        return true;
    }

    /**
     * Counts blank cells per required column across all rows and shows one tip per column, adding
     * the count when there are several: three blank business names show the column label followed
     * by (3).
     */
    private boolean checkMustInput(String entryEntity, Map<String, String> fieldProp) {
        DynamicObjectCollection rows = getModel().getEntryEntity(entryEntity);
        Map<String, Integer> emptyField = new HashMap<>(8);
        if (rows != null && !rows.isEmpty()) {
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject) rows.get(i);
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
                    getView().showTipNotification(String.format("请按要求填写\"%s\"", fieldName));
                } else {
                    getView().showTipNotification(String.format("请按要求填写\"%s(%s)\"", fieldName, count));
                }
            });
            return false;
        }

        return true;
    }

    /**
     * 校验业务名词同义词不能重复
     */
    private boolean checkBusinessSynonyms() {
        // Same splitting and reporting as checkFieldSynonyms, for business rows and in both modes.
        DynamicObjectCollection rows = getModel().getEntryEntity("business_entryentity");
        Map<String, TreeSet<Integer>> map = new HashMap<>();
        List<String> repeatedName = new ArrayList<>();
        if (rows != null && !rows.isEmpty()) {
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject) rows.get(i);
                String synonyms = row.getString("business_synonyms");
                if (!kd.bos.util.StringUtils.isEmpty(synonyms)) {
                    // 替换英文逗号
                    synonyms = synonyms.replace(",", "，");
                    String[] split = synonyms.split("，");
                    for (String s : split) {
                        if (kd.bos.util.StringUtils.isEmpty(s)) {
                            continue;
                        }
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
        // 校验业务名词同义词是否重复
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
            getView().showTipNotification("业务名词同义词不允许重复，以下是重复的字段：\r\n" + indexStr);
            return false;
        }
        return true;
    }

    /**
     * 校验多数据集中指标字段名称唯一及字段名称格式
     */
    private boolean checkMultiDataSet() {
        // [字段，数据集]
        Map<String, TreeSet<String>> map = new HashMap<>();
        // Multi-mode field check. Metric names must be unique across the theme, ignoring case; the
        // message lists the datasets holding each repeated name, sorted and joined as 【A】和【B】 or
        // 【A】、【B】和【C】. Names failing the format are grouped by dataset and reported only when no
        // metric repeats. Dimension names may repeat and null names are skipped.
        Map<String, String> compareMap = new HashMap<>();
        List<String> repeatedName = new ArrayList<>();
        DynamicObjectCollection dataSetRows = getModel().getEntryEntity("dataset_entryentity");
        // [数据集id，数据集名称]
        Map<Long, String> dataSetMap = new HashMap<>();
        dataSetRows.forEach(r -> {
            // Dataset names are wrapped in 【】 here so the messages can use them directly.
            String s = dataSetMap.put(r.getLong("datasetid"), "【" + r.getString("dataset_name") + "】");
        });
        DynamicObjectCollection fieldRows = getModel().getEntryEntity("field_entryentity");
        // 数据集，name list
        Map<String, List<String>> fieldNameMap = new HashMap<>(16);
        for (int i = 0; i < fieldRows.size(); i++) {
            DynamicObject row = (DynamicObject) fieldRows.get(i);
            long dataSetId = row.getLong("field_datasetid");
            String name = row.getString("field_name");
            if (name == null) {
                continue;
            }
            if (!Pattern.matches("^[a-zA-Z0-9_.\\u4e00-\\u9fa5]+$", name)) {
                if (fieldNameMap.containsKey(dataSetMap.get(dataSetId))) {
                    List<String> nameList = fieldNameMap.get(dataSetMap.get(dataSetId));
                    nameList.add(name);
                    fieldNameMap.put(dataSetMap.get(dataSetId), nameList);
                } else {
                    List<String> nameList = new ArrayList<>(16);
                    nameList.add(name);
                    fieldNameMap.put(dataSetMap.get(dataSetId), nameList);
                }
            }
            if (row.getString("field_indicator").equals("METRIC")) {
                if (compareMap.containsKey(name.toUpperCase())) {
                    String originName = compareMap.get(name.toUpperCase());
                    TreeSet<String> treeSet = map.get(originName);
                    treeSet.add(dataSetMap.get(dataSetId));
                    if (!repeatedName.contains(originName)) {
                        repeatedName.add(originName);
                    }
                } else {
                    TreeSet<String> treeSet = new TreeSet<>();
                    treeSet.add(dataSetMap.get(dataSetId));
                    map.put(name, treeSet);
                    compareMap.put(name.toUpperCase(), name);
                }
            }
        }
        // 校验同名指标
        if (!repeatedName.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String name : repeatedName) {
                TreeSet<String> treeSet = map.get(name);
                sb.append(String.format("【%s】：", name));
                sb.append("在");
                int temp = 0;
                for (String treeStr : treeSet) {
                    if (temp == treeSet.size() - 1) {
                        sb.append("和");
                    } else if (temp != 0) {
                        sb.append("、");
                    }
                    temp++;
                    sb.append(treeStr);
                }
                sb.append("中存在\r\n");
            }
            String indexStr = sb.substring(0, sb.length() - 1);
            getView().showTipNotification("指标类型的字段在同一个主题内的字段名称需要唯一，请修改以下重复的主题字段名：\r\n" + indexStr);
            return false;
        }
        // 校验字段名称是否满足正则
        if (!fieldNameMap.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            fieldNameMap.forEach((dataSetName, names) -> {
                sb.append("数据集").append(dataSetName).append("，字段名称：");
                sb.append(names.stream().map(Object::toString).collect(Collectors.joining("、")));
                sb.append("\r\n");
            });
            // Trims the trailing "\r\n" of the last dataset line.
            String invalidFieldNames = sb.substring(0, sb.length() - 2);
            getView().showTipNotification("主题字段名称仅支持大小写英文字母、汉字、数字、下划线和小数点，以下主题字段名称不符合要求，请重新修改：\r\n" + invalidFieldNames);
            return false;
        }
        return true;
    }

    /**
     * 删除业务名词中的空行
     */
    private void checkBusinessBlankEntry() {
        // Deletes business rows whose name, synonyms and description are all blank, in one call so
        // indexes stay valid; announce and save run this before validating.
        DynamicObjectCollection rows = getModel().getEntryEntity("business_entryentity");
        if (rows != null && !rows.isEmpty()) {
            List<Integer> indexList = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject) rows.get(i);
                String name = row.getString("business_name");
                String synonyms = row.getString("business_synonyms");
                String desc = row.getString("business_desc");
                if (kd.bos.util.StringUtils.isEmpty(name)
                        && kd.bos.util.StringUtils.isEmpty(synonyms)
                        && kd.bos.util.StringUtils.isEmpty(desc)) {
                    indexList.add(i);
                }
            }
            if (CollectionUtils.isNotEmpty(indexList)) {
                getModel()
                        .deleteEntryRows("business_entryentity",
                                indexList.stream().mapToInt(i -> i).toArray());
            }
        }
    }

    /**
     * 删除业务提示语中的空行
     */
    private void checkPromptBlankEntry() {
        // Deletes prompt rows whose text and sample question are both blank.
        DynamicObjectCollection rows = getModel().getEntryEntity("prompt_entryentity");
        if (rows != null && !rows.isEmpty()) {
            // 待删除的空行索引
            List<Integer> indexList = new ArrayList<>(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject) rows.get(i);
                String name = row.getString("prompt_name_tag");
                String questionTag = row.getString("prompt_question_tag");
                if (kd.bos.util.StringUtils.isEmpty(name)
                        && kd.bos.util.StringUtils.isEmpty(questionTag)) {
                    indexList.add(i);
                }
            }
            if (CollectionUtils.isNotEmpty(indexList)) {
                getModel()
                        .deleteEntryRows("prompt_entryentity",
                                indexList.stream().mapToInt(i -> i).toArray());
            }
        }
    }

    /**
     * 删除推荐问法中的空行
     */
    private void checkShowConfigBlankEntry() {
        // Deletes recommended-question rows whose name and short name are both blank.
        DynamicObjectCollection rows = getModel().getEntryEntity("showconfig_entryentity");
        if (rows != null && !rows.isEmpty()) {
            // 待删除的空行索引
            List<Integer> indexList = new ArrayList<>(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject) rows.get(i);
                String name = row.getString("config_name");
                String shortname = row.getString("config_shortname");
                if (kd.bos.util.StringUtils.isEmpty(name) && kd.bos.util.StringUtils.isEmpty(shortname)) {
                    indexList.add(i);
                }
            }
            if (CollectionUtils.isNotEmpty(indexList)) {
                getModel()
                        .deleteEntryRows("showconfig_entryentity",
                                indexList.stream().mapToInt(i -> i).toArray());
            }
        }
    }

    /**
     * 检查主题数据集状态
     */
    private boolean checkDataSetStatus() {
        // Single mode compares syncstatus with "1"; multi mode needs "1" on every dataset row and
        // returns false with no rows.
        if (isSingleData()) {
            String syncStatus = (String) getModel().getValue("syncstatus");
            return syncStatus.equals("1");
        } else {
            DynamicObjectCollection rows = getModel().getEntryEntity("dataset_entryentity");
            if (rows != null && !rows.isEmpty()) {
                return rows.stream().allMatch(r -> r.getString("dataset_syncstatus").equals("1"));
            } else {
                return false;
            }
        }
    }

    /**
     * 判断是否改变了案例集
     */
    private boolean isChangeCaseSet() {
        // True when case rows differ in count from the stored ones or a question is not stored;
        // the expected SQL is not compared.
        SingleThemeService service = SingleThemeService.getInstance();
        Long id = (Long) getModel().getValue("id");
        List<DataCaseSetEntryDTO> originList = service.queryCaseSetEntryById(id);
        DynamicObjectCollection rows = getModel().getEntryEntity("caseset_entryentity");
        if (originList.size() != rows.size()) {
            return true;
        }
        Map<String, DataCaseSetEntryDTO> originMap = new HashMap<>();
        originList.forEach(e -> originMap.put(e.getQuestion(), e));
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = (DynamicObject) rows.get(i);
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
     * 判断是否改变了推荐问法
     */
    private boolean isChangeShowConfig() {
        // True when recommended questions differ in count or a name is not stored; short names are
        // not compared.
        SingleThemeService service = SingleThemeService.getInstance();
        Long id = (Long) getModel().getValue("id");
        List<DataShowConfigEntryDTO> originList = service.queryShowConfigEntryById(id);
        DynamicObjectCollection rows = getModel().getEntryEntity("showconfig_entryentity");
        if (originList.size() != rows.size()) {
            return true;
        }
        Map<String, DataShowConfigEntryDTO> originMap = new HashMap<>();
        originList.forEach(e -> originMap.put(e.getConfigName(), e));
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = (DynamicObject) rows.get(i);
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
     * 根据数据集编码设置该行的适用数据集；编码不全在数据集分录中时返回false
     *
     * @param index   行号
     * @param numbers 数据集编码，多个用逗号分隔
     */
    private boolean setApplyScale(int index, String numbers, int i) {
        // Resolves dataset codes from a comma-separated string against this theme's datasets and
        // writes their ids, comma-joined in query order, into the row: "DS1,DS2" with ids 11 and
        // 22 gives "11,22". Only the whole string is trimmed, so a space after a comma stays part
        // of the next code, and any code not found returns false without writing.
        String[] dataSetNumbers = numbers.trim().split(",");
        DynamicObjectCollection dataset = getModel().getEntryEntity("dataset_entryentity");
        dataset.forEach(dynamicObject -> dynamicObject.getLong("datasetid"));
        List<Long> ids = (List<Long>) dataset.stream()
                .map(dynamicObject -> dynamicObject.getLong("datasetid"))
                .collect(Collectors.toList());
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObjectCollection datasetQueryResult = QueryServiceHelper.query("gai_cbi_dataset", "id,number", new QFilter[]{qFilter});

        if (!datasetQueryResult.stream().map(d -> d.getString("number")).collect(Collectors.toSet()).containsAll(Arrays.asList(dataSetNumbers))) {
            return false;
        }

        String applyDataset = datasetQueryResult.stream()
                .filter(dynamicObject -> Arrays.asList(dataSetNumbers).contains(dynamicObject.getString("number")))
                .map(dynamicObject -> String.valueOf(dynamicObject.getLong("id")))
                .reduce((s1, s2) -> s1 + "," + s2)
                .orElse("");
        getModel().setValue("prompt_apply_dataset", applyDataset, index);
        return true;
    }


    /**
     * sql基础校验
     */
    private String sqlCheck(String expectedSql) {
        // Returns "" when the SQL passes and a message otherwise. Checks run in order: blank, over
        // 2000 characters, system tables and the injection test, then SQLValidatorUtil; a missing
        // isValid counts as valid, and any exception from the validator gives a fixed syntax
        // message.
        if (kd.bos.util.StringUtils.isBlank(expectedSql)) {
            return "期望执行的SQL不允许为空";
        }
        if (expectedSql.length() > 2000) {
            return "SQL超长";
        }
        String validMsg = checkSqlValidity(expectedSql);
        if (!validMsg.isEmpty()) {
            return validMsg;
        }

        try {
            Map<String, Object> validateResp = SQLValidatorUtil.validateSQL(expectedSql);
            if (validateResp.get("isValid") == null || (boolean) validateResp.get("isValid")) {
                return "";
            }
            return validateResp.get("errorInfo").toString();
        } catch (Exception e) {
            return "SQL 合法性校验失败,请检查SQL语法";
        }
    }


    /**
     * 检查SQL语句的合法性：
     * 1、检查是否查询了数据库系统自带的表。
     * 2、检查是否有注入风险。
     */
    private String checkSqlValidity(String sql) {
        // Returns "" only when the SQL names no system table and the injection test finds nothing;
        // otherwise one of three messages. The aidb instance's database type selects the table
        // list and injection rules, and any exception, such as SQL the table parser cannot read,
        // yields the syntax message.
        try {
            //使用aidb路由的数据库实例校验
            DBRoute dbRoute = DBRoute.of("aidb");
            DBInstance dbInstance = getDbInstance(dbRoute);
            // 获取数据库实例，增加判空逻辑
            if (dbInstance == null) {
                return "获取数据库实例失败,无法完成SQL合法性校验";
            }

            //不允许查询数据库系统的表
            if (selectSystemTable(sql, dbInstance)) {
                return "查询语句中包含数据库系统自带的表，查询语句禁止执行.";
            }

            //sql语句中注入风险判断
            if (!checkSqlInjection(dbInstance.getDbtype(), sql)) {
                return "";
            }
        } catch (Exception e) {
            logger.error("checkSqlValidity error:{}", e.getMessage());
            return "SQL有效性校验失败,请检查SQL语法";
        }
        return "sql语句中有注入风险，取消操作。";
    }

    private DBInstance getDbInstance(DBRoute route) {
        RequestContext requestContext = RequestContext.get();
        String accountId = requestContext.getAccountId();
        String tenantId = requestContext.getTenantId();
        // Resolves the account from the current request's account and tenant ids; its instance
        // list is then searched by route key.
        Account correctAccount = AccountUtils.getCorrectAccount(accountId, tenantId);
        return getDataBaseInstance(correctAccount, route.getRouteKey());
    }


    /**
     * Route keys match case-insensitively. Among matching instances [A writable, B with
     * getReadOnly "1", C writable], B is returned; with only writable matches the last one wins. A
     * blank route key or an empty list gives null.
     */
    private DBInstance getDataBaseInstance(Account account, String routeKey) {
        List<DBInstance> dbInstanceList = account.getDBInstanceList();
        if (!StringUtils.isEmpty(routeKey)) {
            DBInstance returnInstance = null;
            if (CollectionUtils.isEmpty(dbInstanceList)) {
                return null;
            } else {
                for (DBInstance instance : dbInstanceList) {
                    // 优先取只读实例，否则取最后一个匹配的实例
                    if (routeKey.equalsIgnoreCase(instance.getRouteKey())) {
                        returnInstance = instance;
                        if ("1".equals(instance.getReadOnly())) {
                            break;
                        }
                    }
                }
            }
            return returnInstance;
        }
        return null;
    }

    /**
     * 不允许查询数据库系统的表，判断sql语句中是否包含数据库系统自带的表
     */
    private boolean selectSystemTable(String sql, DBInstance dbInstance) {
        // Parses every table the SQL reads or writes and lower-cases each name with
        // Locale.ENGLISH, so the default locale cannot alter letters, before asking
        // DataBaseSystemTableInfo whether it belongs to the instance's database type.
        String type = dbInstance.getDbtype();
        RWTableInfo tableInfo = RWTableInfo.parseRWTableInfo(sql);
        Set<String> tables = tableInfo.getAllTables();
        for (String table : tables) {
            if (StringUtils.isBlank(table)) {
                continue;
            }
            // 判断是否系统表。
            boolean isSystemTable = DataBaseSystemTableInfo.isSystemTable(table.toLowerCase(Locale.ENGLISH), type);
            if (isSystemTable) {
                return true;
            }
        }
        return false;
    }

    /**
     * The injection test runs only for database type code "2"; every other type passes.
     */
    private boolean checkSqlInjection(String dbType, String sql) {
        if ("2".equals(dbType)) {
            return mysqlSqlInjection(sql);
        }
        return false;
    }

    /**
     * Flags SQL containing "updatexml" in any letter case.
     */
    private boolean mysqlSqlInjection(String sql) {
        sql = sql.toLowerCase();
        if (sql.contains("updatexml")) {
            return true;
        }
        return false;
    }

    /**
     * Enables clear_field only when the field grid's selection holds at least one invalid row.
     */
    @Override
    public void entryRowClick(RowClickEvent e) {
        EntryGrid source = (EntryGrid) e.getSource();
        if ("field_entryentity".equalsIgnoreCase(source.getEntryKey())) {
            int[] selectRows = source.getSelectRows();
            int[] invalidSelectRows = getInvalidSelectRows(selectRows);
            if (invalidSelectRows .length> 0) {
                this.getView().setEnable(true, "clear_field");
            } else {
                this.getView().setEnable(false, "clear_field");
            }
        }
    }

    /**
     * Keeps selected indexes whose field row is "disable": selection [0, 2, 5] with only row 2
     * invalid gives [2].
     */
    private int[] getInvalidSelectRows(int[] selectRows) {
        DynamicObjectCollection fieldRows = this.getModel().getEntryEntity("field_entryentity");
        int[] invalidSelectRows = Arrays.stream(selectRows)
                .filter(i -> "disable".equals(((DynamicObject) fieldRows.get(i)).getString("field_status")))
                .toArray();
        return invalidSelectRows;
    }

    private boolean isInvalidRowsExist() {
        DynamicObjectCollection fieldRows = this.getModel().getEntryEntity("field_entryentity");
        boolean anyRowMeetsCondition = fieldRows.stream()
                .anyMatch(dynamicObject -> "disable".equals(dynamicObject.getString("field_status")));
        return anyRowMeetsCondition;
    }

    /**
     * A click on a dataset name cell opens that dataset; other cells of the dataset grid do
     * nothing.
     */
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        if ("dataset_name".equals(fieldKey)) {
            int row = cellClickEvent.getRow();
            long datasetId = Long.parseLong(this.getModel().getValue("datasetid", row).toString());
            String name = this.getModel().getValue("dataset_name", row).toString();
            openDatasetForm(datasetId, name);
        }
    }

    public void cellDoubleClick(CellClickEvent cellClickEvent) {
        // 不执行
    }

    /**
     * Opens the dataset bill in a new main tab in view mode, captioned with its name.
     */
    private void openDatasetForm(long datasetId, String name) {
        BillShowParameter bsp = new BillShowParameter();
        bsp.setPkId(datasetId);
        bsp.setFormId("gai_cbi_dataset");
        bsp.setCaption(name);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bsp.setStatus(OperationStatus.VIEW);
        bsp.setCustomParam("status", "view");
        this.getView().showForm(bsp);
    }

}
