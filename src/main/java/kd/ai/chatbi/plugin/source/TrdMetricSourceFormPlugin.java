/*
 * Drives a two-tab wizard that registers third-party metric sources and turns chosen metrics into
 * data source definitions for the parent page. On the config tab, stored cbi_trd_metric records
 * fill a list and a picked row loads into the header fields. Next runs required-field, name,
 * connection and duplicate-config checks before the record is saved, and the connection call
 * stores the returned metric model JSON in metriccontent. The field tab parses that JSON into a
 * selectable list mirrored by a card entry capped at 1000 fields. Finish builds one map per
 * selected table or metric and returns the list; state passes between events through the form
 * model and page cache flags.
 */
package kd.ai.chatbi.plugin.source;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.DataSourceUtil;
import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.common.utils.BillUtil;
import kd.ai.chatbi.common.utils.DataSourceFieldValidatorUtil;
import kd.ai.chatbi.dbsource.DBSourceService;
import kd.ai.chatbi.plugin.dataset.DBDataSetSelectFormPlugin;
import kd.ai.chatbi.sdk.trdmetric.model.Dimension;
import kd.ai.chatbi.sdk.trdmetric.model.Metric;
import kd.ai.chatbi.sdk.trdmetric.model.MetricModel;
import kd.ai.chatbi.sdk.trdmetric.model.TrdMultiMetric;
import kd.ai.chatbi.sdk.trdmetric.model.TrdMultiTable;
import kd.ai.chatbi.sdk.trdmetric.model.TrdMultiTableField;
import kd.ai.chatbi.trdmetric.service.TrdMetricInvokeService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 第三方数据源配置插件
 *
 */
public class TrdMetricSourceFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TabSelectListener,
        RowClickEventListener{
    private static final Log logger = LogFactory.getLog(DBDataSetSelectFormPlugin.class);
    /**
     * Grid on the field tab listing the tables or metrics parsed from metriccontent; its selected
     * rows are what Finish reads as the user's choice.
     */
    private static final String ENT_FIELD_ENTRY = "entfieldentry";
    /**
     * Entity holding third-party metric configurations; it fills the config list, is queried for
     * duplicate names and settings, and is saved when Next completes.
     */
    private static final String CBI_TRD_METRIC = "cbi_trd_metric";
    private static final String FIELD_SETTING_ENTRY = "fieldsettingentry";
    private static final String ENT_TABLE_NAME = "table_name";
    private static final String FIELD_NAME = "metricname";
    private static final String FIELD_NUMBER = "metricnumber";
    /**
     * Column in the field grid holding the key matched at Finish: the table code in multi-table
     * mode, the metric id in single-metric mode.
     */
    private static final String FIELD_METRIC_ID = "metricid";
    private static final String FIELD_TYPE = "fieldtype";
    private static final String BTN_NEXT = "btn_next";
    private static final String BTN_CANCEL = "btn_cancel";
    private static final String BTN_PREV = "btn_prev";
    private static final String BTN_FINSH = "btn_finsh";
    private static final String BTN_FIELDCARD_DELETE = "btn_fieldcard_delete";
    /**
     * Key of the second tab; selecting it rebuilds the field grid, and beforeClosed checks for it
     * before asking about unsaved cards.
     */
    private static final String TAB_SELECTFIELD = "selectfield";
    /**
     * Column order for a t_cbi_datasource row; insertDataSource appends its 13 values in exactly
     * this order, and SYMBOL_ARRAY12 supplies one placeholder per column.
     */
    private static final String[] DATASET_FIELD_ARRAY = {"fid", "fmodifierid", "fcreatetime", "fmodifytime", "fnumber"
            , "fstatus", "fcreatorid", "fenable", "fsourcetype", "fdbconfigid", "ftablename", "fname", "fpicture",};
    private static final String[] SYMBOL_ARRAY12 = {"?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?",};
    /**
     * Columns of a t_cbi_datasource_meta row in the order getDsMetaData fills each array;
     * DS_SYMBOL_ARRAY8 holds the matching nine placeholders.
     */
    private static final String[] DS_META_FIELD_ARRAY = {"fid", "fentryid", "fseq", "ffieldcode", "ffieldname",
            "fdisplayname", "ffieldtype", "findextype", "fcode"};
    private static final String[] DS_SYMBOL_ARRAY8 = {"?", "?", "?", "?", "?", "?", "?", "?", "?",};
    /**
     * Sixteen connection-config columns, paired one to one with the sixteen placeholders in
     * DB_SYMBOL_ARRAY.
     */
    private static final String[] DB_FIELD_ARRAY = {"fid", "fnumber", "fname", "fdbtype", "fip", "fusername",
            "fcharacterset", "fport", "fdbname", "fstatus", "fcreater", "fcreatedate", "fmodifier", "fmodifydate",
            "fpwd_enp", "fplugin",};
    private static final String[] DB_SYMBOL_ARRAY = {"?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?",
            "?", "?", "?",};
    public static final String CONNECTCHECK = "connectcheck";
    public static final String BTN_ADDTRD = "btn_addtrd";
    public static final String ENTRYENTITY = "entryentity";
    /**
     * Properties loaded for each configuration; trdtype is read so DataCloud records can be left
     * out of the list, and implclass backs the plugin header field.
     */
    public static final String TRD_METRIC_FIELD =
            "id,modifytime,number,name,status,enable,implclass,metriccontent,metriccontent_tag,cloudid,appid,trdtype";

    private final DBSourceService dbSourceService = new DBSourceService();
    /**
     * Upper bound on selected fields, matching the denominator in the selected-count label; a
     * larger selection is cut back to its first 1000 rows.
     */
    private static final int MAX_FIELD_SIZE = 1000;

    /**
     * Wires the tab switch, the wizard and config buttons, and row clicks on both grids, so
     * tabSelected, beforeClick, click and entryRowClick receive their events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);

        this.addClickListeners(new String[]{BTN_NEXT, BTN_CANCEL, BTN_PREV, BTN_FINSH, BTN_FIELDCARD_DELETE, CONNECTCHECK, BTN_ADDTRD});

        EntryGrid dbCfEntry = this.getView().getControl(ENTRYENTITY);
        dbCfEntry.addRowClickListener(this);
        EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
        entFieldEntry.addRowClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Only the config tab is active when the form opens, so the back and finish buttons stay
        // hidden until tabSelected shows them.
        this.getView().setVisible(false, BTN_PREV, BTN_FINSH);
        // Icon path reused as the picture of every data source assembled later in this form.
        this.getPageCache().put("datasource_iconPath", "/icons/pc/entrance/cwy_hswdgxsz_48_48.png");
        // An empty id means no record is being edited, so the first loaded record fills the header
        // fields.
        boolean innitResult = this.innitTrdMetricList("");
        // True only when no configuration exists at all; the data-changed reset is then skipped
        // because nothing was filled.
        if (innitResult) {
            return;
        }
        this.getModel().setDataChanged(false);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        int rowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
        // Highlights the first configuration row so the grid matches the record that
        // innitTrdMetricList loaded into the header.
        if (rowCount > 0) {
            EntryGrid entEntry = this.getView().getControl(ENTRYENTITY);
            entEntry.selectRows(0);
        }
    }

    private void initDbEntEntry() {

    }

    /**
     * Runs the checks that can veto a button before click acts on it; setting cancel stops the
     * click, so a failed check keeps the wizard on its current tab, and each check shows its own
     * message.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Checks run cheapest first: empty fields, then a name query, then the remote connection,
        // then the duplicate-settings query, so the remote call happens only for complete,
        // uniquely named input.
        if (BTN_NEXT.equals(key)) {
            //点击下一步，参数校验
            if (this.parameterValidation(evt)) {
                evt.setCancel(true);
                return;
            }
            //名称校验
            if (duplicateNameCheck()) {
                this.getView().showTipNotification("指标库名称重复，请修改。");
                evt.setCancel(true);
                return;
            }
            // Besides checking, a successful connection stores the fresh metric model in
            // metriccontent, which the field tab parses next.
            if (this.checkConnect(evt)) {
                evt.setCancel(true);
                return;
            }
            if (checkSameDataSource()) {
                evt.setCancel(true);
                return;
            }
        }
        // The test-connection button runs the same two checks but only reports the outcome; it has
        // no tab change to cancel.
        if (CONNECTCHECK.equals(key)) {
            // 参数校验
            if (this.parameterValidation(evt)) {
                return;
            }
            if (this.checkConnect(evt)) {
                return;
            }
            this.getView().showSuccessNotification("连接成功。");
            return;
        }
        if (BTN_FINSH.equals(key)) {
            // Finish is vetoed when no row in the field grid is selected.
            this.checkFieldSettingEntry(evt);
            // This flag makes beforeClosed skip its unsaved-changes prompt once Finish has been
            // pressed.
            this.getView().getPageCache().put("datasource_insertFlg", "true");
        }
        if (BTN_PREV.equals(key)) {
            // 点击上一步：聚焦到该id对应的分录行
            String dbId = (String) this.getModel().getValue("id");
            // After Next the saved record's id is in the model, so the list is rebuilt with that
            // record loaded into the header and its row selected again.
            boolean innitResult = this.innitTrdMetricList(dbId);
            if (innitResult) {
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRYENTITY);
            if (entryEntity.size() > 0) {
                EntryGrid entEntry = this.getView().getControl(ENTRYENTITY);
                // Linear scan that stops at the first row whose trdmetricid, compared as text,
                // equals the edited record's id.
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject dy = entryEntity.get(i);
                    if (dbId.equals(String.valueOf(dy.get("trdmetricid")))) {
                        entEntry.selectRows(i);
                        break;
                    }
                }
            }
        }
        if (BTN_ADDTRD.equals(key)) {
            // Adding a new config empties the header, clears the grid selection and resets the
            // row-click flag so later edits are tracked again in propertyChanged.
            this.clearDbConfig();
            EntryGrid entEntry = this.getView().getControl(ENTRYENTITY);
            // Passing an empty index array deselects every configuration row.
            entEntry.selectRows(new int[0], 0);
            this.getModel().setDataChanged(false);
            this.getView().getPageCache().put("datasource_entryRowClick", "false");
        }
    }

    /**
     * Empties every header field and unlocks number, app and plugin, which initTrdMetricConfig may
     * have locked; the data-changed flag is reset so clearing alone does not count as an edit.
     */
    private void clearDbConfig() {
        this.getModel().setValue("id", "");
        this.getModel().setValue("number", "");
        this.getModel().setValue("name", "");
        this.getModel().setValue("cloudid", "");
        this.getModel().setValue("appid", "");
        this.getModel().setValue("plugin", "");
        this.getModel().setValue("metriccontent", "");
        this.getView().setEnable(true, "number", "appid", "plugin");
        this.getModel().setDataChanged(false);
    }

    /**
     * Copies a stored configuration into the header fields, reducing the cloudid and appid
     * references to their ids, or to empty strings when unset.
     */
    private void initTrdMetricConfig(DynamicObject dym) {
        this.getModel().setValue("id", dym.get("id"));
        this.getModel().setValue("name", dym.get("name"));
        this.getModel().setValue("number", dym.get("number"));

        String cloudid = (null == dym.getDynamicObject("cloudid")) ? ""
                : (String) dym.getDynamicObject("cloudid").get("id");
        this.getModel().setValue("cloudid", cloudid);

        String appid = (null == dym.getDynamicObject("appid")) ? "" : (String) dym.getDynamicObject("appid").get("id");
        this.getModel().setValue("appid", appid);

        this.getModel().setValue("plugin", dym.get("implclass"));
        this.getModel().setValue("metriccontent", dym.get("metriccontent"));
        // Looks up the data sources built on this configuration to decide whether its identifying
        // fields may still change.
        QFilter qfilter = new QFilter("trdmetricid", "=", dym.get("id"));
        DynamicObjectCollection resultDy = QueryServiceHelper.query("cbi_datasource", "id,name", new QFilter[]{qfilter});
        // Locking applies only when two or more cbi_datasource rows point to this configuration;
        // with zero or one the fields remain editable.
        if (resultDy != null && resultDy.size() > 1) {
            this.getView().setEnable(false, "number", "appid", "plugin");
        } else {
            this.getView().setEnable(true, "number", "appid", "plugin");
        }
    }

    /**
     * Rebuilds the configuration grid from every stored record, newest modification first with id
     * as tie-breaker, and loads one record into the header. dbId chooses that record, and an empty
     * dbId means the first one; returns true only when no record exists.
     */
    private boolean innitTrdMetricList(String dbId) {
        this.getModel().deleteEntryData(ENTRYENTITY);
        DynamicObject[] load = BusinessDataServiceHelper.load(CBI_TRD_METRIC, TRD_METRIC_FIELD,
                new QFilter[0], "modifytime desc ,id asc");
        if (load == null || load.length == 0) {
            return true;
        }
        for (int i = 0; i < load.length; i++) {
            DynamicObject dym = load[i];
            // DataCloud configurations are not managed in this form and get no row.
            if (dym == null || "DataCloud".equals(dym.get("trdtype"))) {
                continue;
            }
            int newRowIndex = this.getModel().createNewEntryRow(ENTRYENTITY);
            this.getModel().setValue("trdmetricid", dym.get("id"), newRowIndex);
            this.getModel().setValue("trdname", dym.get("name"), newRowIndex);

            //新增时第一条数据的配置，编辑时待保存的配置
            boolean needSetConfig = (StringUtils.isNotEmpty(dbId) && dbId.equals(String.valueOf(dym.get("id")))) ||
                    (StringUtils.isEmpty(dbId) && i == 0);
            if (needSetConfig) {
                //初始化配置
                this.initTrdMetricConfig(dym);
                this.getModel().setDataChanged(false);
            }
            // Creating rows and setting header values marks the model changed; resetting keeps the
            // initial load from counting as user edits.
            this.getModel().setDataChanged(false);
        }
        return false;
    }

    /**
     * 参数校验
     */
    private boolean parameterValidation(BeforeClickEvent evt) {
        // Returns true and cancels the click when number, name, app or plugin is missing; appid
        // holds a reference object, so it is tested for null instead of emptiness.
        if (StringUtils.isEmpty((String) this.getModel().getValue("number"))
                || StringUtils.isEmpty((String) this.getModel().getValue("name"))
                || null == this.getModel().getValue("appid")
                || StringUtils.isEmpty((String) this.getModel().getValue("plugin"))) {
            this.getView().showTipNotification("必填参数不可为空。");
            evt.setCancel(true);
            return true;
        }
        return false;
    }


    /**
     * 测试连接
     */
    private boolean checkConnect(BeforeClickEvent evt) {
        // Calls getMetricModel on the configured plugin through TrdMetricInvokeService, passing
        // the library number, and returns true on failure. An empty response, the literal text
        // null or an empty JSON object all count as failure; any other text is stored unparsed in
        // metriccontent.
        String serviceName = this.getModel().getValue("plugin").toString();
        String number = this.getModel().getValue("number").toString();
        DynamicObject appidDy = (DynamicObject) this.getModel().getValue("appid");
        String appid = (null == appidDy) ? "" : (String) appidDy.get("id");
        try {
            String resp = TrdMetricInvokeService.invoke(appid, serviceName,
                    "getMetricModel", number);
            if (StringUtils.isEmpty(resp) || "null".equals(resp) || "{}".equals(resp)) {
                //连接指标异常
                this.getView().showErrorNotification("连接指标库异常，请检查以下内容：\n"
                        + "1. 指标库服务是否正常运行；\n"
                        + "2. 配置信息是否正确（如所属应用、自定义插件等配置信息）。");
                return true;
            } else {
                this.getModel().setValue("metriccontent", resp);
            }
        } catch (Exception e) {
            // Only the exception path cancels the event itself; on an empty response cancelling is
            // left to the caller, which Next does.
            evt.setCancel(true);
            this.getView().showErrorNotification("连接指标库失败，请检查配置信息。");
            logger.error("TrdMetricSourceFormPlugin checkConnect实例化类失败：{}", serviceName, e);
            return true;
        }
        return false;
    }

    /**
     * 校验数据源配置是否冲突，即指标编码、指标插件以及所属应用都一样
     */
    private boolean checkSameDataSource() {
        // Returns true when another record has the same number, plugin and app. While editing, the
        // record's own id is excluded so saving it unchanged is no conflict; the query returns at
        // most one row, newest first, so the message names the most recently modified match.
        String number = this.getModel().getValue("number").toString();
        DynamicObject appidDy = (DynamicObject) this.getModel().getValue("appid");
        String appid = (null == appidDy) ? "" : (String) appidDy.get("id");
        String plugin = this.getModel().getValue("plugin").toString();

        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("number", "=", number));
        filters.add(new QFilter("implclass", "=", plugin));
        filters.add(new QFilter("appid", "=", appid));

        String id = (String) this.getModel().getValue("id");
        if (StringUtils.isNotEmpty(id)) {
            filters.add(new QFilter("id", "!=", Long.parseLong(id)));
        }

        QFilter[] qFilters = filters.toArray(new QFilter[0]);
        DynamicObjectCollection existedDataSource = QueryServiceHelper.query(CBI_TRD_METRIC, "name",
                qFilters, "modifytime desc", 1);
        if (existedDataSource.size() > 0) {
            this.getView().showTipNotification(
                    "该数据源配置已存在，数据源名称为：" + existedDataSource.get(0).getString("name"));
            return true;
        }
        return false;
    }

    /**
     * 名称校验
     */
    private boolean duplicateNameCheck() {
        // Returns true when another configuration already uses this name. Without an id any match
        // counts; with one, only matches carrying a different id. Example: editing id 100 while
        // records 100 and 205 share the name returns true; if only 100 has it, false.
        Object nameObj = this.getModel().getValue("name");
        Object idObj = this.getModel().getValue("id");
        // Blank names return false here because parameterValidation has already rejected them on
        // Next.
        if (nameObj == null || (StringUtils.isBlank(nameObj.toString()))) {
            return false;
        }
        String name = nameObj.toString();
        String dbKey = null;
        if (idObj != null) {
            dbKey = idObj.toString();
        }
        QFilter qfilter = new QFilter("name", "=", name);
        DynamicObjectCollection resultDy = QueryServiceHelper.query("cbi_trd_metric", "id,name", new QFilter[]{qfilter});
        if (StringUtils.isBlank(dbKey)) {
            return CollectionUtils.isNotEmpty(resultDy);
        }
        for (DynamicObject dy : resultDy) {
            String recordId = String.valueOf(dy.getLong("id"));
            if (!recordId.equals(dbKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 按钮点击
     */
    @Override
    public void click(EventObject evt) {
        // Runs only for clicks that beforeClick did not cancel, so reaching the field tab means
        // every Next check passed.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_NEXT.equals(key)) {
            Tab tab = this.getControl("tabap");
            // Activating the tab fires tabSelected, which swaps the button set and rebuilds the
            // field grid.
            tab.activeTab(TAB_SELECTFIELD);
        }
        if (BTN_PREV.equals(key)) {
            Tab tab = this.getControl("tabap");
            tab.activeTab("trdmetricconfig");
        }
    }

    /**
     * Swaps the visible wizard buttons: the config tab shows cancel, test and next, while the
     * field tab shows back and finish.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if ("trdmetricconfig".equals(tabKey)) {
            this.getView().setVisible(true, BTN_CANCEL, CONNECTCHECK, BTN_NEXT);
            this.getView().setVisible(false, BTN_PREV, BTN_FINSH);
        }
        if (TAB_SELECTFIELD.equals(tabKey)) {
            this.getView().setVisible(true, BTN_PREV, BTN_FINSH);
            this.getView().setVisible(false, BTN_CANCEL, CONNECTCHECK, BTN_NEXT);
            // Rebuilding on every visit discards earlier selections and cards, so returning from
            // the config tab always starts the field choice afresh.
            this.initFieldEntry();
        }
    }

    /**
     * 初始化字段列表分录
     */
    private void initFieldEntry() {
        // Parses metriccontent and fills the field grid with one row per table or metric. A type
        // of multi selects the TrdMultiMetric shape, keyed by table code; anything else is read as
        // MetricModel, keyed by metric id. A parse error is logged and reported, and the grid
        // stays empty.
        Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
        selectdeNumberLabel.setText("已选（0/1000）");
        this.getModel().deleteEntryData("field_card_entry");
        this.getModel().deleteEntryData(ENT_FIELD_ENTRY);

        // Null or empty content leaves both entries cleared and the count label at zero.
        if (this.getModel().getValue("metriccontent") != null && !"".equals(this.getModel().getValue("metriccontent"))) {
            String metricContentStr = String.valueOf(this.getModel().getValue("metriccontent"));
            if (StringUtils.isNotEmpty(metricContentStr)) {
                try {
                    // 检查metricContentStr中是否有type字段，取值multi为多维表模型，否则为多个单维表
                    JSONObject jsonObject = JSONObject.parseObject(metricContentStr);
                    if (jsonObject.containsKey("type") && jsonObject.getString("type") != null
                            && "multi".equals(jsonObject.getString("type"))) {
                        // 多维表模型：解析TrdMultiMetric对象
                        TrdMultiMetric trdMultiMetric = JSONObject.parseObject(metricContentStr, TrdMultiMetric.class);
                        if (trdMultiMetric.getTables() != null) {
                            for (TrdMultiTable table : trdMultiMetric.getTables()) {
                                int newEntryRow = this.getModel().createNewEntryRow(ENT_FIELD_ENTRY);
                                this.getModel().setValue(FIELD_NAME, table.getName(), newEntryRow);
                                this.getModel().setValue(FIELD_NUMBER, table.getCode(), newEntryRow);
                                this.getModel().setValue(FIELD_METRIC_ID, table.getCode(), newEntryRow);
                                this.getModel().setValue("metricdesc", table.getDescription(), newEntryRow);
                            }
                        }
                    } else {
                        // 单维表模式：解析MetricModel对象
                        MetricModel modelContent = JSONObject.parseObject(metricContentStr, MetricModel.class);
                        if (modelContent.getMetrics() != null) {
                            for (Metric metric : modelContent.getMetrics()) {
                                int newEntryRow = this.getModel().createNewEntryRow(ENT_FIELD_ENTRY);
                                this.getModel().setValue(FIELD_NAME, metric.getName(), newEntryRow);
                                this.getModel().setValue(FIELD_NUMBER, metric.getCode(), newEntryRow);
                                this.getModel().setValue(FIELD_METRIC_ID, metric.getId(), newEntryRow);
                                this.getModel().setValue("metricdesc", metric.getDescription(), newEntryRow);
                            }
                        }
                    }
                } catch (Exception e) {
                    // 如果解析失败，记录日志并提示用户
                    logger.error("Failed to parse metric content", e);
                    this.getView().showErrorNotification("解析指标内容失败，请检查配置。");
                }
            }
        }
    }

    /**
     * 检查字段设置分录是否有选中字段
     */
    private void checkFieldSettingEntry(BeforeClickEvent evt) {
        // Reads the selection from the grid control; a null or empty selection shows a tip and
        // cancels the finish click.
        EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
        int[] selectRows = entFieldEntry.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification("请选择至少一个字段");
            evt.setCancel(true);
        }
    }

    /**
     * 所选数据表分录单击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Handles row clicks on both grids: on the configuration grid it loads the clicked record
        // into the header, and on the field grid it keeps the selected-field cards in step with
        // the grid selection.
        String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
        int row = evt.getRow();
        if (ENTRYENTITY.equals(entryKey)) {
            // The row-click flag makes propertyChanged ignore the header updates that follow, so
            // loading a record neither marks the config changed nor recomputes cloudid.
            this.getView().getPageCache().put("datasource_dbConfig_changed", "false");
            this.getView().getPageCache().put("datasource_entryRowClick", "true");
            this.getModel().setDataChanged(false);
            int entryRowCount = this.getModel().getEntryRowCount(ENTRYENTITY);
            if (entryRowCount <= 0) {
                return;
            }
            EntryGrid entEntry = this.getView().getControl(ENTRYENTITY);
            int[] selectRows = entEntry.getSelectRows();
            if (selectRows.length == 0) {
                return;
            }
            // The first selected row decides which record loads; the full record is reloaded from
            // storage by id because the grid row holds only id and name.
            String dbKey = (String) this.getModel().getValue("trdmetricid", selectRows[0]);
            DynamicObject[] load = BusinessDataServiceHelper.load(CBI_TRD_METRIC, TRD_METRIC_FIELD,
                    new QFilter[]{new QFilter("id", "=", Long.parseLong(dbKey))});
            this.initTrdMetricConfig(load[0]);
            this.getModel().setDataChanged(false);
        }
        //判断筛选单击事件，并处理对应的逻辑
        if (ENT_FIELD_ENTRY.equals(entryKey)) {
            //row等于-1表示点击的是表头，此时按已选字段卡片恢复选中行
            if (row != -1) {
                // The whole current selection is reconciled with the cards rather than only the
                // clicked row.
                EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
                int[] selectRows = entFieldEntry.getSelectRows();
                if (selectRows != null && selectRows.length > 0) {
                    // Over 1000 rows keeps only the first 1000 and the grid is read again
                    // afterwards, so the rest of this branch works on the trimmed selection.
                    if (selectRows.length > MAX_FIELD_SIZE) {
                        this.getView().showTipNotification("最多支持接入1000个字段");
                        entFieldEntry.selectRows(Arrays.copyOf(selectRows, MAX_FIELD_SIZE), -1);
                    }
                    //重新获取已经选中的分录
                    int[] selectRowsNew = entFieldEntry.getSelectRows();
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
                    int unExistCount = 0;

                    DynamicObjectCollection fieldCardEntry = this.getModel().getEntryEntity("field_card_entry");
                    HashSet<String> entFieldNumberSet = new HashSet<>(8);
                    // Adds a card for each selected row not yet carded, storing its grid index in
                    // rowindex so card deletions can restore the grid selection; the set collects
                    // every selected key for the pruning pass.
                    for (int selectRowIndex : selectRowsNew) {
                        //分录中当前点击的行
                        DynamicObject entField = entryEntity.get(selectRowIndex);
                        entFieldNumberSet.add(entField.getString(FIELD_METRIC_ID));
                        boolean isExist = false;
                        for (DynamicObject dynamicObject : fieldCardEntry) {
                            if (dynamicObject.getString("selected_field_number")
                                    .equals(entField.getString(FIELD_METRIC_ID))) {
                                isExist = true;
                                break;
                            }
                        }
                        //如果已经选中的字段列表中不存在，则创建卡片分录
                        if (!isExist) {
                            int rowIndex = this.getModel().createNewEntryRow("field_card_entry");
                            String fieldName = entField.getString(FIELD_NAME);
                            this.getModel().setValue("selected_field_name", fieldName, rowIndex);
                            this.getModel()
                                    .setValue("selected_field_number", entField.getString(FIELD_METRIC_ID), rowIndex);
                            this.getModel().setValue("rowindex", selectRowIndex, rowIndex);
                        }
                    }
                    fieldCardEntry = this.getModel().getEntryEntity("field_card_entry");
                    // Removes cards whose key is no longer selected, walking backwards so a
                    // deletion does not shift rows still to be checked. Example: selected keys A
                    // and C with cards A and B ends with cards A and C.
                    for (int i = fieldCardEntry.size() - 1; i >= 0; i--) {
                        DynamicObject dynamicObject = fieldCardEntry.get(i);
                        String fieldNumber = dynamicObject.getString("selected_field_number");
                        // 如果字段列表中不包含已选字段列表中的字段，则删除已选字段列表中的字段
                        if (!entFieldNumberSet.contains(fieldNumber)) {
                            this.getModel().deleteEntryRow("field_card_entry", i);
                        }
                    }

                    // The label shows how many cards remain, so the example above reads
                    // 已选（2/1000）.
                    int entrySize = fieldCardEntry.size();
                    if (entrySize > MAX_FIELD_SIZE) {
                        this.getView().showTipNotification("最多支持接入1000个字段");
                    } else {
                        Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
                        selectdeNumberLabel.setText(String.format("已选（%d/1000）", unExistCount + entrySize));
                    }
                } else {
                    // An empty selection clears every card and resets the label to zero.
                    Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
                    selectdeNumberLabel.setText("已选（0/1000）");
                    this.getModel().deleteEntryData("field_card_entry");
                }
            } else {
                // Header click: the grid selection is rebuilt from the keys held by the cards, so
                // the cards remain the record of what is chosen.
                DynamicObjectCollection fieldCardEntryData = this.getModel().getEntryEntity("field_card_entry");
                List<String> unExistFieldNumbers = fieldCardEntryData.stream()
                        .map(dynamicObject -> dynamicObject.getString("selected_field_number"))
                        .collect(Collectors.toList());
                DynamicObjectCollection entFieldEntry = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
                List<Integer> needSelectRows = new ArrayList<>(16);
                for (int i = 0; i < entFieldEntry.size(); i++) {
                    DynamicObject dynamicObject = entFieldEntry.get(i);
                    if (unExistFieldNumbers.contains(dynamicObject.getString(FIELD_METRIC_ID))) {
                        needSelectRows.add(i);
                    }
                }
                if (CollectionUtils.isNotEmpty(needSelectRows)) {
                    EntryGrid entFieldEntryGrid = this.getView().getControl(ENT_FIELD_ENTRY);
                    entFieldEntryGrid.selectRows(needSelectRows.stream().mapToInt(Integer::intValue).toArray(), 1);
                }
            }
        }
    }


    /**
     * 清空所选列表和已选字段卡片
     */
    private void clearEntEntry() {
        // Empties the field grid and the card entry together so no card outlives its row.
        this.getModel().deleteEntryData(ENT_FIELD_ENTRY);
        this.getModel().deleteEntryData("field_card_entry");
    }

    /**
     * Acts before the platform runs an operation: removes the focused card, shows a loading mask
     * during finish, or allows deleting a configuration only when no data source still uses it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("deletecardentry".equals(operateKey)) {
            // Removes the card that currently has focus; afterDoOperation then re-syncs the grid
            // selection and the count label.
            int selectRowIndex = this.getModel().getEntryCurrentRowIndex("field_card_entry");
            this.getModel().deleteEntryRow("field_card_entry", selectRowIndex);
        }
        if (BTN_FINSH.equals(operateKey)) {
            // The mask stays until the view closes, or until afterDoOperation hides it when
            // assembling fails.
            this.getView().showLoading(new LocaleString("正在新增数据源数据，请稍后..."));
        }

        if ("delconfigentry".equals(operateKey)) {
            String idStr = (String) this.getModel().getValue("id");
            if (StringUtils.isEmpty(idStr)) {
                this.getView().showTipNotification("请先选择要删除的连接配置。");
                args.cancel = true;
                return;
            }
            long dbId = Long.parseLong(idStr);
            // A configuration may be deleted only when no cbi_datasource row references its id.
            QFilter qfilter = new QFilter("trdmetricid", "=", dbId);
            DynamicObjectCollection resultDy = QueryServiceHelper.query("cbi_datasource",
                    "id,name", new QFilter[]{qfilter});
            if (resultDy == null || resultDy.size() == 0) {
                // 删除选中行数据
                QFilter qFilter1 = new QFilter("id", "=", dbId);
                DynamicObject dbConfig = QueryServiceHelper.queryOne(CBI_TRD_METRIC,
                        "number,id", new QFilter[]{qFilter1});
                // No stored record means the row exists only in the form, so it is removed at once
                // without asking.
                if (dbConfig == null) {
                    int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
                    this.getModel().deleteEntryRow(ENTRYENTITY, rowIndex);
                    this.getView().showSuccessNotification("连接配置删除成功。");
                    args.cancel = true;
                    return;
                }
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                        "datasetDbConfig_deleteEntryId_callBack", this);
                String messageStr = "连接配置删除后将无法恢复，确定要删除该配置吗？";
                // The id is cached because the answer arrives in a separate event,
                // confirmCallBack, which reads it back.
                this.getView().getPageCache()
                        .put("datasetDbConfig_deleteEntryId_callBack_value", String.valueOf(dbId));
                this.getView().showConfirm(messageStr, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        confirmCallBacks);
                // The platform operation is cancelled here; the delete itself happens in
                // confirmCallBack after a Yes.
                args.cancel = true;
            } else if (resultDy.size() == 1) {
                String messageStr = String.format("连接配置已被%s数据源引用，不允许删除。", resultDy.get(0).get("name"));
                this.getView().showTipNotification(messageStr);
                args.cancel = true;
            } else {
                // Lists the referencing names, each wrapped in brackets and joined by 、 except
                // after the last; names X and Y give 【X】、【Y】.
                StringBuilder schemeNameStr = new StringBuilder();
                for (int i = 0; i < resultDy.size(); i++) {
                    DynamicObject dynamicObject = resultDy.get(i);
                    String endStr = (resultDy.size() - 1 == i ? "】" : "】、");
                    schemeNameStr.append("【").append(dynamicObject.getString("name")).append(endStr);
                }
                String messageStr = String.format("连接配置已被%s数据源引用，不允许删除。", schemeNameStr);
                this.getView().showTipNotification(messageStr);
                args.cancel = true;
            }
        }
    }

    /**
     * Finishes operations after they run: re-syncs the grid after card removal or clearing, hands
     * assembled data sources to the parent on finish, and saves the header configuration on next.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("deletecardentry".equals(operateKey)) {
            Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
            int fieldCardEntrySize = this.getModel().getEntryEntity("field_card_entry").size();
            selectdeNumberLabel.setText(String.format("已选（%d/1000）", fieldCardEntrySize));
            //删除后按已选字段卡片同步所选列表的选中行
            EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
            // Clears the grid selection, then reselects the rows recorded in the remaining cards'
            // rowindex, focusing the first of them.
            entFieldEntry.selectRows(new int[0], -1);
            DynamicObjectCollection fieldCardEntry = this.getModel().getEntryEntity("field_card_entry");
            List<Integer> rowIndexList = new ArrayList<>(16);
            fieldCardEntry.forEach(dynamicObject -> {
                int rowindex = dynamicObject.getInt("rowindex");
                rowIndexList.add(rowindex);
            });
            if (rowIndexList.size() > 0) {
                int[] selectRowArray = rowIndexList.stream().mapToInt(Integer::intValue).toArray();
                entFieldEntry.selectRows(selectRowArray, selectRowArray[0]);
            }
        }
        // Clearing all cards also deselects every grid row, keeping the two views consistent.
        if ("clearcard".equals(operateKey)) {
            //同步清空所选列表和已选字段卡片分录
            this.getModel().deleteEntryData("field_card_entry");
            Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
            selectdeNumberLabel.setText("已选（0/1000）");
            EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
            entFieldEntry.selectRows(new int[0], -1);
        }
        if (BTN_FINSH.equals(operateKey)) {
            //获取所选分录中选中的行
            EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
            // Collects the key column of each selected row: table codes in multi mode and metric
            // ids in single mode, matching what the assemble methods compare against.
            int[] selectRows = entFieldEntry.getSelectRows();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
            List<String> selectCode = new ArrayList<>(16);
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = entryEntity.get(selectRow);
                selectCode.add((String) dynamicObject.get(FIELD_METRIC_ID));
            }
            try {
                List<Map<String, Object>> sourceList = this.assembleSourceData(selectCode);
                Map<String, Object> map = new HashMap<>(16);
                // The change flag is reset before the view closes so the page is not treated as
                // holding unsaved edits.
                this.getModel().setDataChanged(false);
                //数据源列表
                map.put("dataSourceList", sourceList);
                // The parent receives the assembled list under dataSourceList together with a
                // success flag and the third-party source type.
                map.put("dataSetCreateSuccess", true);
                map.put("dataSourceType", SourceTypeEnum.TRD_SOURCE.getValue());
                this.getView().returnDataToParent(map);
                this.getView().close();
            } catch (Exception e) {
                // On failure the parent still gets a result, with dataSetCreateSuccess false, and
                // the form stays open with a tip shown.
                this.getView().hideLoading();
                this.getView().showTipNotification("新增数据源失败。");
                logger.error("trdMetricSourceFormPlugin"
                        + " " + " afterDoOperation 新增数据源-数据库类型-失败", e);
                Map<String, Object> map = new HashMap<>(2);
                map.put("dataSetCreateSuccess", false);
                this.getView().returnDataToParent(map);
            }
        }
        if (BTN_NEXT.equals(operateKey)) {
            this.getView().getPageCache().get("datasource_dbConfig_changed");
            // Next persists the header as a cbi_trd_metric record: an existing id is updated only
            // when a stored value differs from the form, and a missing id creates a new record.
            String dbKey = (String) this.getModel().getValue("id");
            String name = (String) this.getModel().getValue("name");

            String number = (String) this.getModel().getValue("number");
            DynamicObject cloudIdObj = (DynamicObject) this.getModel().getValue("cloudid");
            String cloudid = (null == cloudIdObj) ? "" : (String) cloudIdObj.get("id");
            DynamicObject appIdObj = (DynamicObject) this.getModel().getValue("appid");
            String appid = (String) appIdObj.get("id");
            String plugin = (String) this.getModel().getValue("plugin");
            String metriccontent = (String) this.getModel().getValue("metriccontent");

            if (StringUtils.isNotEmpty(dbKey)) {
                long id = Long.parseLong(dbKey);
                DynamicObject load = BusinessDataServiceHelper.loadSingle(id, CBI_TRD_METRIC);
                if (!load.get("number").equals(number) || !load.get("name").equals(name)
                        || !load.get("appid").equals(appid) || !load.get("implclass").equals(plugin)
                        || !load.get("metriccontent").equals(metriccontent)) {
                    this.updateTrdMetricSource(name, number, cloudid, appid, plugin, metriccontent, load);
                }
            } else {
                // New records are created as SaaS, enabled and stamped with the current user as
                // creator; status and the header values are filled by updateTrdMetricSource.
                DynamicObject load = BusinessDataServiceHelper.newDynamicObject(CBI_TRD_METRIC);
                load.set("trdtype", "SaaS");
                load.set("enable", "1");
                load.set("creator", RequestContext.get().getCurrUserId());
                this.updateTrdMetricSource(name, number, cloudid, appid, plugin, metriccontent, load);
            }
        }
    }

    /**
     * 更新或者新增第三方指标
     */
    private void updateTrdMetricSource(String name, String number, String cloudid, String appid, String plugin,
            String metriccontent, DynamicObject load) {
        // Writes the header values into the given record, marks it announced and saves it. The
        // saved primary key is written back to the id field, which the back button, the duplicate
        // checks and the assemble methods read afterwards; an empty save result is only logged.
        load.set("status", "announced");
        load.set("name", name);
        load.set("number", number);
        load.set("cloudid", cloudid);
        load.set("appid", appid);
        load.set("implclass", plugin);
        load.set("metriccontent", metriccontent);
        DynamicObject[] result = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{load});
        if (result.length > 0) {
            this.getModel().setValue("id", String.valueOf(result[0].getPkValue()));
        } else {
            logger.error("trdMetricSourceFormPlugin  afterDoOperation 点击下一步时,第三方数据源更新或新增失败");
        }
    }

    /**
     * 组装数据源数据
     *
     * @param selectIds 选中的指标id集合
     */
    private List<Map<String, Object>> assembleSourceData(List<String> selectIds) {
        // Chooses the parser with the same multi type test as initFieldEntry, so the keys in
        // selectIds are the same kind of key the grid held. Null content yields an empty list.
        List<Map<String, Object>> sourceList = new ArrayList<>(16);
        if (null == this.getModel().getValue("metriccontent")) {
            return sourceList;
        }
        String metricContentStr = String.valueOf(this.getModel().getValue("metriccontent"));
        // 判断metricContentStr是否为TrdMultiMetric类型
        JSONObject jsonObject = JSONObject.parseObject(metricContentStr);
        if (jsonObject.containsKey("type") && jsonObject.getString("type") != null
                && "multi".equals(jsonObject.getString("type"))) {
            TrdMultiMetric trdMultiMetric = JSONObject.parseObject(metricContentStr, TrdMultiMetric.class);
            sourceList.addAll(assembleTrdMultiMetricSourceData(trdMultiMetric, selectIds));
        } else {
            MetricModel modelContent = JSONObject.parseObject(metricContentStr, MetricModel.class);
            sourceList.addAll(assembleMetricModelSourceData(modelContent, selectIds));
        }
        // The flag is written only after assembly finished without throwing.
        this.getPageCache().put("insertFinishFlag", "true");
        return sourceList;
    }

    /**
     * Builds one entry per table whose code was selected, in the model's table order. Each entry
     * pairs a data source map under dataSetCreate_dataSource with a list of field maps under
     * dataSetCreate_dsMetaData.
     */
    private List<Map<String, Object>> assembleTrdMultiMetricSourceData(TrdMultiMetric trdMultiMetric,
            List<String> selectCodes) {
        List<Map<String, Object>> sourceList = new ArrayList<>(16);
        DynamicObject appidDy = (DynamicObject) this.getModel().getValue("appid");
        String appid = (null == appidDy) ? "" : (String) appidDy.get("id");
        DynamicObject cloudidDy = (DynamicObject) this.getModel().getValue("cloudid");
        String cloudid = (null == cloudidDy) ? "" : (String) cloudidDy.get("id");
        String plugin = (String) this.getModel().getValue("plugin");
        String dataSetNumber = null;
        for (TrdMultiTable table : trdMultiMetric.getTables()) {
            String tableCode = table.getCode();
            if (!selectCodes.contains(tableCode)) {
                continue;
            }
            Map<String, Object> dataSourceMap = new HashMap<>(16);
            List<Map<String, Object>> fields = new ArrayList<>(16);
            // Only the first number comes from the stored maximum; later ones count up locally
            // because earlier numbers in this batch are not stored yet. Example: a first table
            // numbered …007 makes the second …008.
            dataSetNumber = (null == dataSetNumber) ? this.createDataSetNumber()
                    : this.nextDataSetNumber(dataSetNumber);
            dataSourceMap.put("number", dataSetNumber);
            dataSourceMap.put("sourcetype", SourceTypeEnum.TRD_SOURCE.getValue());
            // Relies on Next having saved the configuration, so the id field holds a numeric key.
            long dbKey = Long.parseLong((String) this.getModel().getValue("id"));
            dataSourceMap.put("trdmetricid", dbKey);
            dataSourceMap.put("trdindexid", tableCode);
            dataSourceMap.put("appid", appid);
            dataSourceMap.put("cloudid", cloudid);
            dataSourceMap.put("plugin", plugin);
            dataSourceMap.put("sourcetypetag", "saasMultiIndex");
            // 数据源名称取表名并去空格，表名称为空则取未命名数据源
            String tableName = table.getName();
            String nameNew;
            if (StringUtils.isBlank(tableName)) {
                nameNew = "未命名数据源";
            } else {
                // All whitespace is removed before a unique name is generated; a table named Sales
                // Amount becomes SalesAmount.
                String name = tableName.replaceAll("\\s+", "");
                // 校验是否有相同的名字 再加1
                nameNew = DataSourceFieldValidatorUtil.generateNextDataSourceName(name);
            }
            dataSourceMap.put("name", nameNew);

            String iconPath = this.getPageCache().get("datasource_iconPath");
            dataSourceMap.put("picture", iconPath);
            // 数据源元数据
            List<TrdMultiTableField> tableFields = table.getFields();
            // Fields are numbered from 1 in the order the table lists them.
            int seq = 1;
            for (TrdMultiTableField field : tableFields) {
                String fieldCode = field.getCode();
                String displayName = field.getName();
                String fieldType = DataSourceUtil.formatDataType(field.getFieldType());
                // Field kinds METRIC and METRICS, in any letter case, become METRIC; every other
                // kind becomes DIMENSION.
                String type =
                        "METRIC".equalsIgnoreCase(field.getType()) || "METRICS".equalsIgnoreCase(field.getType()) ? "METRIC"
                                : "DIMENSION";
                Map<String, Object> dataSourceMetaMap = new HashMap<>(16);
                dataSourceMetaMap.put("seq", seq);
                dataSourceMetaMap.put("fieldcode", fieldCode);
                dataSourceMetaMap.put("fieldname", displayName);
                dataSourceMetaMap.put("displayname", DataSourceFieldValidatorUtil.replaceFieldName(displayName));
                dataSourceMetaMap.put("fieldtype", fieldType);
                dataSourceMetaMap.put("indextype", type);
                dataSourceMetaMap.put("code", DataSourceFieldValidatorUtil.generateCode(fieldCode));
                // The field's form id is carried over, and bdname holds the name
                // BillUtil.getFormName returns for it.
                dataSourceMetaMap.put("bdformid", field.getFormId());
                dataSourceMetaMap.put("bdname", BillUtil.getFormName(field.getFormId()));
                fields.add(dataSourceMetaMap);
                seq++;
            }

            Map<String, Object> map = new HashMap<>(16);
            map.put("dataSetCreate_dataSource", dataSourceMap);
            map.put("dataSetCreate_dsMetaData", fields);
            sourceList.add(map);
        }
        return sourceList;
    }



    /**
     * 组装数据源数据
     *
     * @param modelContent 第三方指标返回单维表模型数据
     * @param selectIds    选中的指标id集合
     */
    private List<Map<String, Object>> assembleMetricModelSourceData(MetricModel modelContent, List<String> selectIds) {
        // Builds one entry per metric whose id was selected. The metric itself becomes field 1
        // with kind METRIC and its dimensions follow as DIMENSION fields from seq 2, so a metric
        // with two dimensions yields seqs 1, 2 and 3.
        List<Map<String, Object>> sourceList = new ArrayList<>(16);
        if (null == modelContent) {
            return sourceList;
        }
        List<Metric> metrics = modelContent.getMetrics();
        DynamicObject appidDy = (DynamicObject) this.getModel().getValue("appid");
        String appid = (null == appidDy) ? "" : (String) appidDy.get("id");
        DynamicObject cloudidDy = (DynamicObject) this.getModel().getValue("cloudid");
        String cloudid = (null == cloudidDy) ? "" : (String) cloudidDy.get("id");
        String plugin = (String) this.getModel().getValue("plugin");
        String dataSetNumber = null;
        for (Metric metric : metrics) {
            String metricId = metric.getId();
            String metricCode = metric.getCode();
            if (!selectIds.contains(metricId)) {
                continue;
            }
            Map<String, Object> dataSourceMap = new HashMap<>(16);
            List<Map<String, Object>> fields = new ArrayList<>(metrics.size());
            dataSetNumber = (null == dataSetNumber) ? this.createDataSetNumber()
                    : this.nextDataSetNumber(dataSetNumber);
            dataSourceMap.put("number", dataSetNumber);
            dataSourceMap.put("sourcetype", SourceTypeEnum.TRD_SOURCE.getValue());
            long dbKey = Long.parseLong((String) this.getModel().getValue("id"));
            dataSourceMap.put("trdmetricid", dbKey);
            dataSourceMap.put("trdindexid", metricId);
            dataSourceMap.put("appid", appid);
            dataSourceMap.put("cloudid", cloudid);
            dataSourceMap.put("plugin", plugin);
            dataSourceMap.put("sourcetypetag", "saasSingleIndex");
            // 数据源名称取指标名并去空格，名称为空则取未命名数据源
            String tableName = metric.getName();
            String nameNew;
            if (StringUtils.isBlank(tableName)) {
                nameNew = "未命名数据源";
            } else {
                String name = tableName.replaceAll("\\s+", "");
                // 校验是否有相同的名字 再加1
                nameNew = DataSourceFieldValidatorUtil.generateNextDataSourceName(name);
            }
            dataSourceMap.put("name", nameNew);

            String iconPath = this.getPageCache().get("datasource_iconPath");
            dataSourceMap.put("picture", iconPath);
            // 单维表指标：数据源元数据
            Map<String, Object> indicatorMetaMap = new HashMap<>(16);
            // The metric's own type passes through DataSourceUtil.formatDataType just as dimension
            // types do.
            String metricFieldType = DataSourceUtil.formatDataType(metric.getType());
            indicatorMetaMap.put("seq", 1);
            indicatorMetaMap.put("fieldcode", metricCode);
            indicatorMetaMap.put("fieldname", tableName);
            indicatorMetaMap.put("displayname", DataSourceFieldValidatorUtil.replaceFieldName(tableName));
            indicatorMetaMap.put("fieldtype", metricFieldType);
            indicatorMetaMap.put("indextype", "METRIC");
            indicatorMetaMap.put("code", DataSourceFieldValidatorUtil.generateCode(metricCode));
            fields.add(indicatorMetaMap);
            // 维度字段元数据
            List<Dimension> dimensions = metric.getDimensions();
            // Dimension numbering starts at 2 because seq 1 is taken by the metric field.
            int seq = 2;
            for (Dimension dimension : dimensions) {
                String fieldCode = dimension.getCode();
                String disPlayName = dimension.getName();
                String fieldType = DataSourceUtil.formatDataType(dimension.getType());
                String indexType = "DIMENSION";
                Map<String, Object> dataSourceMetaMap = new HashMap<>(16);
                dataSourceMetaMap.put("seq", seq);
                dataSourceMetaMap.put("fieldcode", fieldCode);
                dataSourceMetaMap.put("fieldname", disPlayName);
                dataSourceMetaMap.put("displayname", DataSourceFieldValidatorUtil.replaceFieldName(disPlayName));
                dataSourceMetaMap.put("fieldtype", fieldType);
                dataSourceMetaMap.put("indextype", indexType);
                dataSourceMetaMap.put("code", DataSourceFieldValidatorUtil.generateCode(fieldCode));
                dataSourceMetaMap.put("bdformid", dimension.getFormId());
                dataSourceMetaMap.put("bdname", BillUtil.getFormName(dimension.getFormId()));
                fields.add(dataSourceMetaMap);
                seq++;
            }

            Map<String, Object> map = new HashMap<>(16);
            map.put("dataSetCreate_dataSource", dataSourceMap);
            map.put("dataSetCreate_dsMetaData", fields);
            sourceList.add(map);
        }
        return sourceList;
    }

    /**
     * Builds a single data source map with a fresh number, the configuration id and the fixed
     * table name 第三方指标, which after whitespace removal is passed to name generation.
     */
    private Map<String, Object> assembleDataSource() {
        Map<String, Object> dataSourceMap = new HashMap<>(16);
        dataSourceMap.put("number", this.createDataSetNumber());
        dataSourceMap.put("sourcetype", SourceTypeEnum.TRD_SOURCE.getValue());
        long dbKey = Long.parseLong((String) this.getModel().getValue("id"));
        dataSourceMap.put("trdmetricid", dbKey);
        String tableName = "第三方指标";
        dataSourceMap.put("tablename", tableName);
        // 数据源名称取表名并去空格，表名称为空则取未命名数据源
        String nameNew;
        if (StringUtils.isBlank(tableName)) {
            nameNew = "未命名数据源";
        } else {
            String name = tableName.replaceAll("\\s+", "");
            // 校验是否有相同的名字 再加1
            nameNew = DataSourceFieldValidatorUtil.generateNextDataSourceName(name);
        }
        dataSourceMap.put("name", nameNew);

        String iconPath = this.getPageCache().get("datasource_iconPath");
        dataSourceMap.put("picture", iconPath);
        return dataSourceMap;
    }

    /**
     * Turns the selected field-grid rows into field maps numbered from 1. A page cache entry keyed
     * by the field code, when present, is a Base64-serialized object whose display name, type and
     * kind override the row; otherwise a row typed NUM becomes METRIC and any other DIMENSION.
     */
    private List<Map<String, Object>> assembleDsMetaData() {
        //获取所选分录中选中的行
        EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
        int[] selectRows = entFieldEntry.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
        List<DynamicObject> selectRowsData = new ArrayList<>(16);
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entryEntity.get(selectRow);
            selectRowsData.add(dynamicObject);
        }
        // 数据源元数据
        int seq = 1;
        List<Map<String, Object>> fields = new ArrayList<>(selectRowsData.size());
        for (DynamicObject selectRow : selectRowsData) {
            String disPlayName;
            String fieldType;
            String indexType;
            String fieldCode = (String) selectRow.get(FIELD_METRIC_ID);
            String cacheEntry = this.getPageCache().get(fieldCode);
            if (StringUtils.isNotEmpty(cacheEntry)) {
                DynamicObject cacheEntryObj = (DynamicObject) SerializationUtils.deSerializeFromBase64(cacheEntry);
                disPlayName = (String) cacheEntryObj.get("displayname");
                fieldType = (String) cacheEntryObj.get(FIELD_TYPE);
                indexType = (String) cacheEntryObj.get("indextype");
            } else {
                disPlayName = (String) selectRow.get(FIELD_NAME);
                fieldType = (String) selectRow.get(FIELD_TYPE);
                indexType = ("NUM".equals(selectRow.get(FIELD_TYPE))) ? "METRIC" : "DIMENSION";
            }
            Map<String, Object> dataSourceMetaMap = new HashMap<>(16);
            dataSourceMetaMap.put("seq", seq);
            dataSourceMetaMap.put("fieldcode", fieldCode);
            dataSourceMetaMap.put("fieldname", disPlayName);
            dataSourceMetaMap.put("displayname", DataSourceFieldValidatorUtil.replaceFieldName(disPlayName));
            dataSourceMetaMap.put("fieldtype", fieldType);
            dataSourceMetaMap.put("indextype", indexType);
            dataSourceMetaMap.put("code", DataSourceFieldValidatorUtil.generateCode(fieldCode));
            fields.add(dataSourceMetaMap);
            seq++;
        }
        return fields;
    }

    /**
     * 插入第三方指标数据源
     *
     * @param selectCode 选中的编码
     */
    private void insertTrdMetricData(List<String> selectCode) {
        // 获取指标内容
        String metricContentStr = String.valueOf(this.getModel().getValue("metriccontent"));
        // 解析metricContentStr为MetricModel对象
        MetricModel modelContent = JSONObject.parseObject(metricContentStr, MetricModel.class);
        // Saves data sources directly instead of returning maps: content is read as MetricModel,
        // selection is matched on metric code, and one cbi_datasource object with its fieldmeta
        // entries is built per selected metric.
        List<Metric> metrics = modelContent.getMetrics();
        // 组装cbi_datasource数据及其字段元数据分录
        List<DynamicObject> tmplMetricDys = new ArrayList<>(metrics.size());
        long dbKey = Long.parseLong((String) this.getModel().getValue("id"));
        DynamicObject appidDy = (DynamicObject) this.getModel().getValue("appid");
        String appid = (null == appidDy) ? "" : (String) appidDy.get("id");
        DynamicObject cloudidDy = (DynamicObject) this.getModel().getValue("cloudid");
        String cloudid = (null == cloudidDy) ? "" : (String) cloudidDy.get("id");
        // Every data source built here gets status B and is enabled.
        String status = "B";
        for (Metric metric : metrics) {
            String metricCode = metric.getCode();
            //如果选中列表不包含当前指标，则不插入数据
            if (!selectCode.contains(metricCode)) {
                continue;
            }
            // 单维表指标：数据源
            DynamicObject trdDataSource = BusinessDataServiceHelper.newDynamicObject("cbi_datasource");
            trdDataSource.set("number", this.createDataSetNumber());
            trdDataSource.set("sourcetype", SourceTypeEnum.TRD_SOURCE.getValue());
            trdDataSource.set("trdmetricid", dbKey);
            trdDataSource.set("appid", appid);
            trdDataSource.set("cloudid", cloudid);
            trdDataSource.set("status", status);
            trdDataSource.set("enable", 1);
            trdDataSource.set("creator", RequestContext.get().getCurrUserId());
            // 数据源名称取指标名并去空格，名称为空则取未命名数据源
            String tableName = metric.getName();
            String nameNew;
            if (StringUtils.isBlank(tableName)) {
                nameNew = "未命名数据源";
            } else {
                String name = tableName.replaceAll("\\s+", "");
                // 校验是否有相同的名字 再加1
                nameNew = DataSourceFieldValidatorUtil.generateNextDataSourceName(name);
            }
            trdDataSource.set("name", nameNew);

            String iconPath = this.getPageCache().get("datasource_iconPath");
            trdDataSource.set("picture", iconPath);
            // 数据源元数据
            DynamicObjectCollection dataSourceMetaEntry =
                    (DynamicObjectCollection) trdDataSource.getDynamicObjectCollection("fieldmeta");
            // 单维表指标：指标字段数据
            DynamicObject indicatorEntry = new DynamicObject(dataSourceMetaEntry.getDynamicObjectType());
            indicatorEntry.set("fieldcode", metricCode);
            indicatorEntry.set("fieldname", tableName);
            indicatorEntry.set("displayname", DataSourceFieldValidatorUtil.replaceFieldName(tableName));
            String metricFieldType = DataSourceUtil.formatDataType(metric.getType());
            indicatorEntry.set("fieldtype", metricFieldType);
            indicatorEntry.set("indextype", "METRIC");
            indicatorEntry.set("code", DataSourceFieldValidatorUtil.generateCode(metricCode));
            indicatorEntry.set("bdformid", metric.getFormId());
            indicatorEntry.set("bdname", BillUtil.getFormName(metric.getFormId()));
            dataSourceMetaEntry.add(indicatorEntry);

            // 单维表指标：维度字段数据
            List<Dimension> dimensions = metric.getDimensions();
            for (Dimension dimension : dimensions) {
                String fieldCode = dimension.getCode();
                String disPlayName = dimension.getName();
                String fieldType = DataSourceUtil.formatDataType(dimension.getType());
                // 如果 fieldType 为 NUM 则指标类型为 METRIC 否则为 DIMENSION
                String indexType = ("NUM".equals(fieldType)) ? "METRIC" : "DIMENSION";
                DynamicObject metricEntry = new DynamicObject(dataSourceMetaEntry.getDynamicObjectType());
                metricEntry.set("fieldcode", fieldCode);
                metricEntry.set("fieldname", disPlayName);
                metricEntry.set("displayname", DataSourceFieldValidatorUtil.replaceFieldName(disPlayName));
                metricEntry.set("fieldtype", fieldType);
                metricEntry.set("indextype", indexType);
                metricEntry.set("code", DataSourceFieldValidatorUtil.generateCode(fieldCode));
                metricEntry.set("bdformid", dimension.getFormId());
                metricEntry.set("bdname", BillUtil.getFormName(dimension.getFormId()));
                dataSourceMetaEntry.add(metricEntry);
            }
            trdDataSource.set("fieldmeta", dataSourceMetaEntry);
            tmplMetricDys.add(trdDataSource);
        }
        //使用SaveServiceHelper保存数据
        SaveServiceHelper.save(tmplMetricDys.toArray(new DynamicObject[0]));
        // All selected metrics are saved in one call after the loop, and the flag is set only once
        // that call returns.
        this.getPageCache().put("insertFinishFlag", "true");
    }

    /**
     * Writes one data source row and its field rows with plain SQL on the aidb route. The dataset
     * id is cached first so datasetDel can remove the same id later; field rows are built before
     * the source row is inserted but written after it.
     */
    private void insertData(Long datasetId) {
        this.getView().getPageCache().put("ods_datasetId_key_value", String.valueOf(datasetId));
        List<Object[]> dsMetaData = this.getDsMetaData(datasetId);
        String status = "B";
        this.insertDataSource(datasetId, status);
        this.insertDataSourceMeta(dsMetaData);
        this.getPageCache().put("insertFinishFlag", "true");
    }

    /**
     * Builds one positional array per selected field-grid row in DS_META_FIELD_ARRAY order:
     * dataset id, new entry id, seq from 1, code, name, cleaned display name, type, kind and
     * generated code. Cached overrides and the NUM rule work as in assembleDsMetaData.
     */
    private List<Object[]> getDsMetaData(Long datasetId) {
        //获取所选分录中选中的行
        EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
        int[] selectRows = entFieldEntry.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
        List<DynamicObject> selectRowsData = new ArrayList<>(16);
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entryEntity.get(selectRow);
            selectRowsData.add(dynamicObject);
        }
        // 数据源元数据
        int seq = 1;
        List<Object[]> dsMetaData = new ArrayList<>(16);
        for (DynamicObject selectRow : selectRowsData) {
            String disPlayName;
            String fieldType;
            String indexType;
            String fieldCode = (String) selectRow.get(FIELD_METRIC_ID);
            String cacheEntry = this.getPageCache().get(fieldCode);
            if (StringUtils.isNotEmpty(cacheEntry)) {
                DynamicObject cacheEntryObj = (DynamicObject) SerializationUtils.deSerializeFromBase64(cacheEntry);
                disPlayName = (String) cacheEntryObj.get("displayname");
                fieldType = (String) cacheEntryObj.get(FIELD_TYPE);
                indexType = (String) cacheEntryObj.get("indextype");
            } else {
                disPlayName = (String) selectRow.get(FIELD_NAME);
                fieldType = (String) selectRow.get(FIELD_TYPE);
                indexType = ("NUM".equals(selectRow.get(FIELD_TYPE))) ? "METRIC" : "DIMENSION";
            }
            List<Object> rows = new ArrayList<>(16);
            rows.add(datasetId);
            // Each field row gets its own generated long id for fentryid.
            rows.add(ORM.create().genLongId("cbi_datasource"));
            rows.add(seq);
            rows.add(fieldCode);
            rows.add(disPlayName);
            rows.add(DataSourceFieldValidatorUtil.replaceFieldName(disPlayName));
            rows.add(fieldType);
            rows.add(indexType);
            rows.add(DataSourceFieldValidatorUtil.generateCode(fieldCode));
            dsMetaData.add(rows.toArray());
            seq++;
        }
        return dsMetaData;
    }

    /**
     * 插入数据源元数据
     */
    private static void insertDataSourceMeta(List<Object[]> dsMetaData) {
        // Builds one parameterized insert with nine columns and nine placeholders and runs it once
        // per array in a batch, so each array must follow DS_META_FIELD_ARRAY order and length.
        List<String> dsMetaFieldStrList = Arrays.asList(DS_META_FIELD_ARRAY);
        List<String> dsSymbolList = Arrays.asList(DS_SYMBOL_ARRAY8);
        // 插入数据源元数据数据
        String insertSql = String.format("insert into %s (%s) values (%s)", "t_cbi_datasource_meta",
                String.join(",", dsMetaFieldStrList), String.join(",", dsSymbolList));
        DB.executeBatch(DBRoute.of("aidb"), insertSql, dsMetaData);
    }

    /**
     * 插入数据源数据
     */
    private void insertDataSource(long datasetId, String status) {
        // 插入数据源数据
        List<Object> rowList = new ArrayList<>(16);
        // Values are appended in DATASET_FIELD_ARRAY order: id, modifier, create and modify times,
        // number, status, creator, enable, source type, configuration id, table name, name and
        // picture; the current user fills both modifier and creator.
        Long userId = RequestContext.get().getCurrUserId();
        rowList.add(datasetId);
        rowList.add(userId);
        rowList.add(new Date());
        rowList.add(new Date());
        rowList.add(this.createDataSetNumber());
        rowList.add(status);
        rowList.add(userId);
        rowList.add(1);
        rowList.add(SourceTypeEnum.EXTERNAL_SOURCE.getValue());
        long dbKey = Long.parseLong((String) this.getModel().getValue("id"));
        rowList.add(dbKey);
        // The table name comes from the page cache; when blank, the name column falls back to
        // 未命名数据源 while the tablename column keeps the blank value.
        String tableName = this.getView().getPageCache().get("datasource_tableName");
        rowList.add(tableName);
        // 数据源名称取表名并去空格，有相同的名字再加1，表名称为空则取未命名数据源
        if (StringUtils.isBlank(tableName)) {
            rowList.add("未命名数据源");
        } else {
            String name = tableName.replaceAll("\\s+", "");
            String nameNew = DataSourceFieldValidatorUtil.generateNextDataSourceName(name);
            rowList.add(nameNew);
        }
        String iconPath = this.getPageCache().get("datasource_iconPath");
        rowList.add(iconPath);
        List<Object[]> tableData1 = new ArrayList<>(4);
        tableData1.add(rowList.toArray());
        List<String> fieldStrList1 = Arrays.asList(DATASET_FIELD_ARRAY);
        List<String> symbolList1 = Arrays.asList(SYMBOL_ARRAY12);
        String insertSql1 = String.format("insert into %s (%s) values (%s)", "t_cbi_datasource",
                String.join(",", fieldStrList1), String.join(",", symbolList1));
        // A one-row batch using the same positional binding as the field rows.
        DB.executeBatch(DBRoute.of("aidb"), insertSql1, tableData1);
    }


    /**
     * 生成数据集编号
     */
    private String createDataSetNumber() {
        // Numbers take the form ds, the current date as yyyyMMdd and a three-digit sequence. The
        // highest stored number containing today's prefix is read from t_gai_cbi_dataset; none
        // gives 001, otherwise the prefix is stripped and the rest incremented, so …007 becomes
        // …008.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String prefix = String.format("%s%s", "ds", dateFormat.format(new Date()));
        //查询当天最大的数据集编号
        String sql = "select fnumber from t_gai_cbi_dataset where fnumber like '%" + prefix + "%' order by fnumber "
                + "desc";
        // Only the first row of the descending result is read, which is the greatest matching
        // number as text.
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
            // %03d pads to three digits but does not cap, so after 999 the suffix becomes 1000.
            seq = String.format("%03d", seqNumber + 1);
        }
        return String.format("%s%s", prefix, seq);
    }

    /**
     * 在上一个编号的基础上顺延一个序号
     */
    private String nextDataSetNumber(String previous) {
        // The first 10 characters are the ds prefix plus eight date digits; the remainder is
        // parsed and incremented, so a number ending 012 yields one ending 013.
        String prefix = previous.substring(0, 10);
        int seqNumber = Integer.parseInt(previous.substring(10));
        return String.format("%s%03d", prefix, seqNumber + 1);
    }

    /**
     * 删除缓存id对应的数据集数据
     */
    private void datasetDel() {
        // Does nothing unless insertData cached a dataset id; otherwise deletes that id by fid
        // from the dataset table, its _l table and its meta table.
        if (this.getView().getPageCache().get("ods_datasetId_key_value") == null) {
            return;
        }
        long datasetId = Long.parseLong(this.getView().getPageCache().get("ods_datasetId_key_value"));
        String deleteSql1 = String.format("DELETE FROM %s WHERE fid = %s", "t_gai_cbi_dataset", datasetId);
        DB.execute(DBRoute.of("aidb"), deleteSql1);
        String deleteSql2 = String.format("DELETE FROM %s WHERE fid = %s", "t_gai_cbi_dataset_l", datasetId);
        DB.execute(DBRoute.of("aidb"), deleteSql2);
        String deleteSql3 = String.format("DELETE FROM %s WHERE fid = %s", "t_gai_cbi_dataset_meta", datasetId);
        DB.execute(DBRoute.of("aidb"), deleteSql3);
    }

    /**
     * Marks the config changed when number, name, app or plugin is edited while the row-click flag
     * is not true, and derives cloudid from a newly chosen app via BillUtil.getCloudId. A cleared
     * app leaves cloudid as it was.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        String isEntryRowClick = (String) this.getView().getPageCache().get("datasource_entryRowClick");
        if (!"true".equals(isEntryRowClick)) {
            if ("number".equals(name) || "name".equals(name) || "appid".equals(name) || "plugin".equals(name)) {
                this.getView().getPageCache().put("datasource_dbConfig_changed", "true");
                if ("appid".equals(name)) {
                    DynamicObject appidDy = (DynamicObject) this.getModel().getValue("appid");
                    if (null != appidDy) {
                        this.getModel().setValue("cloudid", BillUtil.getCloudId((String) appidDy.get("id")));
                    }
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        evt.getActionId();

    }

    /**
     * Intercepts closing on the field or table tab when cards exist, Finish has not been pressed
     * and the user has not already confirmed; the close is cancelled and a confirmation shown
     * instead.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Tab tab = this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        if (TAB_SELECTFIELD.equals(currentTab) || "selecttable".equals(currentTab)) {
            DynamicObjectCollection fieldCardEntry = this.getModel().getEntryEntity("field_card_entry");

            String isConfirmClose = (String) this.getView().getPageCache().get("isConfirmClose");
            String insertFinish = (String) this.getView().getPageCache().get("datasource_insertFlg");
            if (!"true".equals(insertFinish) && fieldCardEntry != null && fieldCardEntry.size() > 0 && !"true".equals(
                    isConfirmClose)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("callBack_save", this);
                String msg = "检测到您有更改内容，是否不保存直接退出？";
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                e.setCancel(true);
            }
        }
    }

    /**
     * Completes the two confirmations. For the close prompt it sets isConfirmClose so the repeated
     * close passes beforeClosed. For the delete prompt it removes the focused grid row, deletes
     * the cached id from t_cbi_trd_metric, and resets the header and selection as adding a new
     * config does.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        String actionId = evt.getCallBackId();
        if ("callBack_save".equals(actionId) && result == MessageBoxResult.Yes) {
            this.getView().getPageCache().put("isConfirmClose", "true");
            this.getView().close();
        }
        if ("datasetDbConfig_deleteEntryId_callBack".equals(actionId) && result == MessageBoxResult.Yes) {
            // 删除第三方指标配置
            int rowIndex = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
            this.getModel().deleteEntryRow(ENTRYENTITY, rowIndex);
            String dbId = this.getView().getPageCache().get("datasetDbConfig_deleteEntryId_callBack_value");
            // The id was cached by beforeDoOperation when the prompt was shown; parsing it as a
            // long keeps the value numeric in the statement.
            String deleteSql = String.format("DELETE FROM %s WHERE fid = %s", "t_cbi_trd_metric", Long.parseLong(dbId));
            DB.execute(DBRoute.of("aidb"), deleteSql);
            this.clearDbConfig();
            EntryGrid entEntry = this.getView().getControl(ENTRYENTITY);
            entEntry.selectRows(new int[0], 0);
            this.getModel().setDataChanged(false);
            this.getView().getPageCache().put("datasource_entryRowClick", "false");
            this.getView().showSuccessNotification("连接配置删除成功。");
        }
    }


}
