package kd.ai.chatbi.plugin;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.utils.SystemPropertyUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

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
     */
    private static final String CALLBACK_EDITTEXT_PROMPTNAME = String.format("%s_%s", "callback_editText", ENTRY_PROMPT_NAME);
    /**
     * 当前业务示例问法
     */
    private static final String ENTRY_SAMPLE_QUESTION = "prompt_question_tag";
    /**
     * This resolves to "callback_editText_prompt_question_tag" and identifies the edit-text
     * callback for the sample question column.
     */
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


    /**
     * This is the full-width comma, not the ASCII one.
     */
    private static final String SPLIT_STR = "，";

    private static final Map<String, String> TAB_MAP = new HashMap<>();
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
        // TAB_MAP and TAB_TITLE_MAP are exact inverses of each other. A new tab must be added to
        // both, or lookups in one direction return null.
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

    private static final TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();

    private Integer getMaxSize() {
        int size = 32000;
        try {
            // The config value is read as text and may be absent or invalid, so it falls back to
            // 32000.
            size = Integer.parseInt(ChatBiConfig.getConfigValue("theme_prompt_maxLength", "32000"));
        } catch (Exception exception) {
            // 配置值非法时使用默认值
        }
        // A negative configured length is clamped to 0. An unparsable value keeps the 32000
        // default.
        return Math.max(size, 0);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BillShowParameter source = (BillShowParameter) e.getSource();
        // A null primary key means the bill is being created, so there is no stored number to
        // check yet.
        if (source.getPkId() == null) {// 新增
            return;
        }
        // Going through String.valueOf accepts a Long or a String key. A non-numeric key throws
        // NumberFormatException here.
        Long pkId = Long.parseLong(String.valueOf(source.getPkId()));
        checkNumber(pkId);
    }

    /**
     * 检查单据的业务编码是否为空
     *
     * @param pkId 单据ID
     */
    private void checkNumber(Long pkId) {
        String sql = "select fnumber from t_gai_cbi_single_scheme where fid = ?";
        String number = DB.query(DBRoute.of("aidb"), sql, new Object[]{pkId}, rs -> {
            if (rs.next()) {
                return rs.getString("fnumber");
            }
            // A missing row also yields "", so the update below then runs but matches no row.
            return "";
        });
        // 业务编号为空生成业务编号 规则：theme + yyyyMMdd + 001
        if (StringUtils.isEmpty(number)) {
            String dataSetNumber = createThemeNumber();
            String updateSql = "update t_gai_cbi_single_scheme set fnumber = ? where fid = ?";
            DB.execute(DBRoute.of("aidb"), updateSql, new Object[]{dataSetNumber, pkId});
        }
    }

    /**
     * 生成业务编号 规则：theme + yyyyMMdd + 001
     *
     * @return String
     */
    private String createThemeNumber() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        // The prefix is "theme" followed by the current date as yyyyMMdd, in the server's default
        // time zone.
        String prefix = String.format("%s%s", "theme", dateFormat.format(new Date()));
        // Matches any existing number that contains today's prefix. Descending string order puts
        // the largest three-digit suffix first, so only the first row is read.
        String sql = "select fnumber from t_gai_cbi_single_scheme where fnumber like '%" + prefix + "%' order by fnumber desc";
        String lastNumber = DB.query(DBRoute.of("aidb"), sql, rs -> {
            if (rs.next()) {
                return rs.getString("fnumber");
            }
            return "";
        });
        String seq = "";
        // No number exists for today's prefix yet, so the sequence starts at 001.
        if (kd.bos.util.StringUtils.isEmpty(lastNumber)) {
            seq = "001";
        } else {
            // Everything after the prefix must be digits, or parseInt throws
            // NumberFormatException. For example, if the latest number ends in 007, the new one
            // ends in 008.
            seq = lastNumber.replace(prefix, "");
            int seqNumber = Integer.parseInt(seq);
            // %03d pads to at least three digits and never truncates, so 999 is followed by 1000.
            seq = String.format("%03d", seqNumber + 1);
        }
        return String.format("%s%s", prefix, seq);
    }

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

        // The online/offline status icon is clickable as well.
        addClickListeners(ICON_SELECT);

        // 数据集输入框监听
        BasedataEdit prodVerF7 = (BasedataEdit) this.getView().getControl(DATASET);
        prodVerF7.addAfterF7SelectListener(this);

        // 输入框文字输入完成监听
        addClickListeners(ENTRY_PROMPT_NAME, ENTRY_SAMPLE_QUESTION);

        // All five toolbars share this plugin as their upload listener, so beforeUpload runs for
        // every import button and cannot tell which toolbar started it.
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
        // Row clicks on the business field entry are routed to this plugin.
        entryGrid.addRowClickListener(this);

        // 数据集单元格点击
        EntryGrid dataset = this.getControl(ENTRYENTITY_DATASET);
        // The dataset entry uses cell clicks rather than row clicks, so the clicked column is
        // available to the handler.
        dataset.addCellClickListener(this);
    }

    private void promptTip() {
        String content = "";
        // The tip text depends on isSingleData, which chooses between the business prompt wording
        // and the business rule wording.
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
        // The tip is set as a column property on the sample question column, so it applies to
        // every row of the prompt entry.
        entryGrid.setColumnProperty(ENTRY_SAMPLE_QUESTION, "tips", helperMap);
    }

    /**
     * 文件上传前事件
     */
    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        UploadListener.super.beforeUpload(evt);
        // The loading mask is shown before the size check, so it appears even for a file that will
        // be rejected.
        this.getView().showLoading(new LocaleString("正在导入数据，请稍后..."));
        List<Map<String, Object>> attachInfos = evt.getAttachInfos();
        if (Objects.nonNull(attachInfos)) {
            // Only the first attachment is checked. An empty, non-null list makes get(0) throw
            // IndexOutOfBoundsException.
            Map<String, Object> objectMap = attachInfos.get(0);
            // The tenant property is passed as a string, with "50" used when it is unset.
            String maxSize = SystemPropertyUtils.getPropertyByTenant("chatBi.billUpload.maxSize.default", "50");
            // noStatus is true when checkFileSize fails. The cached flag therefore holds "true"
            // for a file over the limit.
            boolean noStatus = !checkFileSize(objectMap, maxSize);
            // The result goes into the page cache as a string so later events in the same page can
            // read it.
            this.getView().getPageCache().put("billUpload_maxSize_enable", String.valueOf(noStatus));
        }
    }

}
