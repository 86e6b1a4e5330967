/*
 * Lets a user pick or create a DataCloud metric-library connection, test it, choose a dataspace,
 * table and fields, and hand a new data source description back to the parent page. The form has
 * two tabs. On the dbconfig tab, beforeBindData lists every DataCloud cbi_trd_metric record, and
 * row clicks reload one record into the form. On the selectfield tab, DataCloudInvokeService
 * supplies the dataspaces, tables and column metadata. State passes between events through the
 * page cache: the metriccontent JSON, the dataspace name, the table name and alias, the chosen
 * connection id and name, and several flags. btn_next must pass beforeClick, which caches
 * metriccontent, before afterDoOperation saves the config and the field tab reads that cache;
 * btn_finsh then checks the chosen fields and returns the assembled maps.
 */
package kd.ai.chatbi.plugin.source;

import com.alibaba.fastjson.JSONArray;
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
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.DataSourceUtil;
import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.common.utils.DataSourceFieldValidatorUtil;
import kd.ai.chatbi.plugin.dataset.DBDataSetSelectFormPlugin;
import kd.ai.chatbi.trdmetric.service.DataCloudInvokeService;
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
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 第三方数据源-DataCloud
 */
public class TrdDataCloudSourceFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TabSelectListener, RowClickEventListener {

    /**
     * Shared logger for parse, connection, save and return failures in this plugin.
     */
    private static final Log logger = LogFactory.getLog(DBDataSetSelectFormPlugin.class);
    /**
     * Entry of the tables in the selected dataspace; each row holds table_name and table_alias,
     * filled by setTableNameList.
     */
    private static final String DB_ENTRY = "dbentry";
    /**
     * Entry of the columns of the chosen table, filled by initFieldEntry; its checked rows are
     * mirrored into field_card_entry.
     */
    private static final String ENT_FIELD_ENTRY = "entfieldentry";
    /**
     * Entity that stores the DataCloud connection configs; it is loaded, checked for duplicates,
     * saved and deleted here.
     */
    private static final String CBI_TRD_METRIC = "cbi_trd_metric";
    private static final String ENT_TABLE_NAME = "table_name";
    private static final String FIELD_NAME = "fieldname";
    private static final String FIELD_NUMBER = "fieldnumber";
    private static final String FIELD_TYPE = "fieldtype";
    private static final String BTN_NEXT = "btn_next";
    private static final String BTN_CANCEL = "btn_cancel";
    private static final String BTN_PREV = "btn_prev";
    private static final String BTN_FINSH = "btn_finsh";
    private static final String BTN_FIELDCARD_DELETE = "btn_fieldcard_delete";
    private static final String TAB_SELECTFIELD = "selectfield";
    private static final String[] DATASET_FIELD_ARRAY = {"fid", "fmodifierid", "fcreatetime", "fmodifytime",
            "fnumber", "fstatus", "fcreatorid", "fenable", "fsourcetype", "fdbconfigid", "ftablename", "fname",
            "fpicture"};
    private static final String[] SYMBOL_ARRAY12 = {"?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?"};
    private static final String[] DS_META_FIELD_ARRAY = {"fid", "fentryid", "fseq", "ffieldcode", "ffieldname",
            "fdisplayname", "ffieldtype", "findextype", "fcode"};
    private static final String[] DS_SYMBOL_ARRAY8 = {"?", "?", "?", "?", "?", "?", "?", "?", "?"};
    /**
     * Entry listing the saved DataCloud connections, one row per cbi_trd_metric record, with
     * trdmetricid and trdname.
     */
    public static final String ENTRYENTITY = "entryentity";
    /**
     * Column list passed to every load of cbi_trd_metric, so that initTrdMetricConfig can read
     * domain, trdappid, trdappsecret and gatewayauthconfig from the loaded object.
     */
    public static final String TRD_METRIC_FIELD = "id,modifytime,number,name,status,enable,implclass,metriccontent,metriccontent_tag,cloudid,appid,trdtype,domain,trdappid,trdappsecret,gatewayauthconfig";
    /**
     * Upper bound on checked field rows; entryRowClick cuts the selection down to this count, and
     * the label texts repeat the same 1000.
     */
    private static final int MAX_FIELD_SIZE = 1000; // 最大字段数量

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册监听表单界面
        Tab tab = this.getView().getControl("tabap");
        // tabSelected uses tab changes to swap the button sets and to load dataspaces when the
        // field tab opens.
        tab.addTabSelectListener(this);
        // 注册按钮监听事件
        this.addClickListeners(
                BTN_NEXT, BTN_CANCEL, BTN_PREV, BTN_FINSH, BTN_FIELDCARD_DELETE, "connectcheck", "btn_addtrd");
        // 注册分录行点击事件
        EntryGrid entEntry = this.getView().getControl(DB_ENTRY);
        // All three entry grids report to entryRowClick, which dispatches on the entry key of the
        // grid that raised the event.
        entEntry.addRowClickListener(this);
        //注册分录行点击事件

        EntryGrid dbCfEntry = this.getView().getControl(ENTRYENTITY);
        dbCfEntry.addRowClickListener(this);
        // 注册分录行点击事件
        EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
        entFieldEntry.addRowClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 默认将上一步、下一步按钮隐藏
        getView().setVisible(false, BTN_PREV, BTN_FINSH);
        // assembleDataSource reads this cached path back as the picture of the new data source.
        getPageCache().put("datasource_iconPath", "/icons/pc/entrance/cwy_hswdgxsz_48_48.png");
        // 查询DataCloud类型的指标库配置
        if(innitTrdMetricList("")) return;
        // Clears the dirty flag raised by the setValue calls that filled the connection fields
        // while loading.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Selects the first connection row, which with an empty id is the record
        // innitTrdMetricList already copied into the form.
        int rowCount = getModel().getEntryRowCount(ENTRYENTITY);
        if(rowCount > 0){
            EntryGrid entEntry = this.getView().getControl(ENTRYENTITY);
            entEntry.selectRows(0);
        }
    }

    /**
     * Reads the tables response cached by checkConnect, fills the dbselect combo with one item per
     * entry of dataspaceList (name shown, dataspaceId as value), and fills the table entry from
     * the first dataspace. An empty cache does nothing; any parse failure, including a missing
     * dataspaceList key, ends in the catch block with a tip.
     */
    private void initDbEntEntry() {
        String metriccontentStr = (String) getView().getPageCache().get("metriccontent");
        if(StringUtils.isNotEmpty(metriccontentStr)){
            try {
                JSONObject jsonObject = JSONObject.parseObject(metriccontentStr);
                List<JSONObject> dataspaceList = jsonObject.getJSONArray("dataspaceList").toJavaList(JSONObject.class);
                if(!dataspaceList.isEmpty()){
                    List<ComboItem> comboItems = new ArrayList<ComboItem>(16);
                    String firstDataSpaceId = null;
                    String firstDataSpaceName = null;
                    // 遍历数据空间列表
                    for (JSONObject dataspace : dataspaceList) {
                        // 取出dataspaceId和dataspaceName
                        String dataSpaceId = dataspace.getString("dataspaceId");
                        String dataSpaceName = dataspace.getString("dataspaceName");
                        if(firstDataSpaceId == null){
                            firstDataSpaceId = dataSpaceId;
                            firstDataSpaceName = dataSpaceName;
                            // 选择下拉的第一项
                            setTableNameList(dataspace);
                        }
                        ComboItem comboItem = new ComboItem(new LocaleString(dataSpaceName), dataSpaceId);
                        comboItems.add(comboItem);
                    }
                    ComboEdit comboEdit = this.getControl("dbselect");
                    comboEdit.setComboItems(comboItems);
                    if(firstDataSpaceId != null){
                        getModel().setValue("dbselect", firstDataSpaceId);
                        // The dataspace name, not its id, is cached because initFieldEntry passes
                        // it to getDwTableMeta and assembleDataSource stores it as trdindexid.
                        getView().getPageCache().put("dbselect_dataspaceName", firstDataSpaceName);
                    }
                }
            } catch (Exception e) {
                getView().showTipNotification("解析数据空间信息失败");
                logger.error("解析数据空间信息失败", e);
            }
        }
    }

    /**
     * Turns the tableList of one dataspace into DB_ENTRY rows, copying tableName to table_name and
     * tableAlias to table_alias. Values are written at indexes 0 to n-1, so the entry must be
     * empty first; both callers clear it through clearEntEntry. An empty tableList adds no rows.
     */
    private void setTableNameList(JSONObject dataSpace) {
        List<Map<String, String>> tables = new ArrayList<Map<String, String>>(16);
        // 取出tableList
        List<JSONObject> tableList = dataSpace.getJSONArray("tableList").toJavaList(JSONObject.class);
        // 遍历tableList
        for (JSONObject table : tableList) {
            Map<String, String> tableInfo = new HashMap<String, String>(16);
            // 取出tableName和tableAlias
            tableInfo.put("tableName", table.getString("tableName"));
            tableInfo.put("tableAlias", table.getString("tableAlias"));
            tables.add(tableInfo);
        }
        if(!tables.isEmpty()){
            getModel().batchCreateNewEntryRow(DB_ENTRY, tables.size());
            for (int i = 0; i < tables.size(); i++) {
                Map<String, String> tableInfo = tables.get(i);
                getModel().setValue(ENT_TABLE_NAME, tableInfo.get("tableName"), i);
                getModel().setValue("table_alias", tableInfo.get("tableAlias"), i);
            }
            // 定位到第一页
            EntryGrid entEntry = this.getView().getControl(DB_ENTRY);
            // Brings the grid back to its first page after a refill.
            entEntry.setPageIndex(1);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The next-step checks run in a fixed order: required fields, duplicate name, live
        // connection and then identical credentials. checkConnect must come before the field tab
        // opens, because it caches the metriccontent that tabSelected needs.
        if(BTN_NEXT.equals(key)){
            if(parameterValidation(evt)) {
                evt.setCancel(true);
                return;
            }
            //校验指标库名称重复
            if(duplicateNameCheck()){
                this.getView().showTipNotification("指标库名称重复，请修改。");
                evt.setCancel(true);
                return;
            };
            if(checkConnect(evt)) {
                evt.setCancel(true);
                return;
            }
            if(checkSameDataSource()){
                evt.setCancel(true);
                return;
            }
            // When the current connection is the one whose table was picked earlier, that table
            // row is selected again and the method returns.
            String newDbId = (String)getModel().getValue("id");
            String dbIdSelect = getView().getPageCache().get("datasource_dbId_select");
            if(StringUtils.isNotEmpty(dbIdSelect) && dbIdSelect.equals(newDbId)){
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(DB_ENTRY);
                if(!entryEntity.isEmpty()){
                    EntryGrid entEntry = this.getView().getControl(DB_ENTRY);
                    String tableName = getView().getPageCache().get("datasource_tableName");
                    for (int i = 0; i< entryEntity.size() ;i++){
                        DynamicObject dy = entryEntity.get(i);
                        // tableName comes from the cache written in entryRowClick together with
                        // datasource_dbId_select, so it is set whenever this branch matches.
                        if(tableName.equals(String.valueOf(dy.get(ENT_TABLE_NAME)))){
                            entEntry.selectRows(i);
                            return;
                        }
                    }
                }
            }
        }
        // A connection test without saving; a successful test also refreshes the cached
        // metriccontent.
        if("connectcheck".equals(key)){
            if(parameterValidation(evt)) return;
            if(checkConnect(evt)) return;
            getView().showSuccessNotification("连接成功。");
            return;
        }
        if(BTN_FINSH.equals(key)){
            // 保存并返回值给chatbi聊天区域
            checkFieldSettingEntry(evt);
            // The insert flag is written even when the check above cancels; beforeClosed reads it
            // to decide whether to skip the discard prompt.
            getView().getPageCache().put("datasource_insertFlg", "true");
        }
        if(BTN_PREV.equals(key)){
            String dbId = (String)getModel().getValue("id");
            // Rebuilds the connection list so that it shows the latest saved values, and keeps the
            // current id loaded into the form.
            if(innitTrdMetricList(dbId)) return;
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRYENTITY);
            if(entryEntity.size() > 0){
                EntryGrid entEntry = this.getView().getControl(ENTRYENTITY);
                for (int i = 0; i< entryEntity.size() ;i++){
                    DynamicObject dy = entryEntity.get(i);
                    if(dbId.equals(String.valueOf(dy.get("trdmetricid")))){
                        entEntry.selectRows(i);
                        break;
                    }
                }
            }
            // If the focused connection row differs from the connection whose table was cached,
            // the cached table name and alias are blanked, so a table from another connection is
            // not reused.
            String newDbId = (String)getModel().getValue("trdmetricid");
            String selectTableDb = getView().getPageCache().get("datasource_dbId_select");
            if(StringUtils.isNotEmpty(newDbId) && !newDbId.equals(selectTableDb)){
                getPageCache().put( "datasource_tableName", "");
                getView().getPageCache().put("datasource_tableAlias", "");
            }
        }
        // Prepares a blank form for a new connection. With an empty id, afterDoOperation inserts a
        // new record on the next click of btn_next.
        if("btn_addtrd".equals(key)){
            clearDbConfig();
            EntryGrid entEntry = this.getView().getControl(ENTRYENTITY);
            entEntry.selectRows(new int[0],0);
            getModel().setDataChanged(false);
            // With the row-click flag false, later edits of name set datasource_dbConfig_changed
            // in propertyChanged.
            getView().getPageCache().put("datasource_entryRowClick","false");
        }
    }
    /**
     * Empties the connection fields and unlocks the credential fields that initTrdMetricConfig may
     * have disabled.
     */
    private void clearDbConfig() {
        getModel().setValue("id","");
        getModel().setValue("name","");
        getModel().setValue("domain","");
        getModel().setValue("appid","");
        getModel().setValue("appsecret","");
        getModel().setValue("gatewayauthconfig","");
        getModel().setValue("accountid","");
        getView().setEnable(true,"appid","domain","appsecret","gatewayauthconfig");
        getModel().setDataChanged(false);
    }
    /**
     * Copies a cbi_trd_metric record into the form and reloads the data-center combo for its
     * domain. It then counts the cbi_datasource rows that reference the record: with 0 or 1 the
     * credential fields stay editable, with 2 or more they are disabled.
     */
    private void initTrdMetricConfig(DynamicObject dym) {
        getModel().setValue("id",dym.get("id"));
        getModel().setValue("name",dym.get("name"));
        getModel().setValue("number",dym.get("number"));
        getModel().setValue("domain",dym.get("domain"));
        getModel().setValue("appid",dym.get("trdappid"));
        getModel().setValue("appsecret",dym.get("trdappsecret"));
        getModel().setValue("gatewayauthconfig",dym.get("gatewayauthconfig"));
        // This call must follow the domain setValue, because setDatacenters reads the domain from
        // the model.
        setDatacenters();
        //判断指标库是否被数据源引用
        QFilter qfilter = new QFilter("trdmetricid", "=", dym.get("id"));
        DynamicObjectCollection resultDy = QueryServiceHelper.query("cbi_datasource","id,name", new QFilter[]{qfilter});
        if(resultDy == null || resultDy.size() <= 1){
            getView().setEnable(true,"appid","domain","appsecret","gatewayauthconfig");
        }else{
            getView().setEnable(false,"appid","domain","appsecret","gatewayauthconfig");
        }
    }

    /**
     * Fetches the data centers for the current domain and fills the accountid combo with
     * accountName as text and accountId as value. It returns false for an empty domain, the
     * literal text "null", a service exception or an empty or null response; propertyChanged then
     * clears the combo. It does not choose an accountid value.
     */
    private Boolean setDatacenters() {
        String domain = (String)getModel().getValue("domain");
        if(StringUtils.isEmpty(domain) || "null".equals(domain)) return false;
        String datacenters = null;
        try {
            datacenters = DataCloudInvokeService.getAllDatacenters(domain,getAuthConfig());
        } catch (Exception e) {
            logger.error("setDatacenters error:" + e.getMessage());
            return false;
        }
        JSONArray dataArray = JSONArray.parseArray(datacenters);
        if(dataArray == null || dataArray.isEmpty()) return false;
        List<ComboItem> comboList = new ArrayList<>(16);
        for(int i = 0;i<dataArray.size();i++){
            JSONObject item = dataArray.getJSONObject(i);
            String accountId = item.getString("accountId");
            String accountName = item.getString("accountName");
            ComboItem comboItem = new ComboItem(new LocaleString(accountName), accountId);
            comboList.add(comboItem);
        }
        ComboEdit comboEdit = this.getControl("accountid");
        comboEdit.setComboItems(comboList);
        return true;
    }

    /**
     * Rebuilds ENTRYENTITY from every DataCloud record, ordered by newest modifytime and then by
     * id. It returns true when there are none. It also loads one record into the form: the one
     * whose id equals dbId or, when dbId is empty, the first.
     */
    private boolean innitTrdMetricList(String dbId) {
        // 清空指标库分录
        getModel().deleteEntryData(ENTRYENTITY);
        // 查询DataCloud类型的指标库配置
        DynamicObject[] load = BusinessDataServiceHelper.load(CBI_TRD_METRIC, TRD_METRIC_FIELD, new QFilter[]{new QFilter("trdtype", "=", "DataCloud")}, "modifytime desc ,id asc");
        if(load == null || load.length == 0){
            return true;
        }
        for (int i = 0; i < load.length; i++) {
            DynamicObject dym = load[i];
            if(dym == null) continue;
            int newRowIndex = getModel().createNewEntryRow(ENTRYENTITY);
            getModel().setValue("trdmetricid",dym.get("id"),newRowIndex);
            getModel().setValue("trdname",dym.get("name"),newRowIndex);
            // && binds tighter than ||, so this reads: (dbId given and equal to this id) or (dbId
            // empty and first row). With dbId "" row 0 is loaded; with an id that matches no row,
            // the form keeps its values.
            boolean needSetConfig = StringUtils.isNotEmpty(dbId) && dbId.equals(String.valueOf(dym.get("id"))) || (StringUtils.isEmpty(dbId) && i==0);
            if(needSetConfig){
                initTrdMetricConfig(dym);
                getModel().setDataChanged(false);
            }
            getModel().setDataChanged(false);
        }
        return false;
    }
    /**
     * Returns true and cancels on the first failed rule. Name, domain and appsecret must be
     * non-empty, while appid is only tested for null. accountid must be non-empty. A non-empty
     * Header must parse as a non-empty JSON object: "{}" gives the first tip, and text such as
     * "abc" throws and gives the second.
     */
    private boolean parameterValidation(BeforeClickEvent evt) {
        if(StringUtils.isEmpty((String)getModel().getValue("name")) || StringUtils.isEmpty((String) getModel().getValue("domain"))
                || null == getModel().getValue("appid") || StringUtils.isEmpty((String) getModel().getValue("appsecret"))) {
            this.getView().showTipNotification("必填参数不可为空。");
            evt.setCancel(true);
            return true;
        }
        if(StringUtils.isEmpty((String) getModel().getValue("accountid"))) {
            this.getView().showTipNotification("【数据中心】不可为空。");
            evt.setCancel(true);
            return true;
        }
        if(StringUtils.isNotEmpty((String) getModel().getValue("gatewayauthconfig"))){
            try {
                JSONObject gatewayAuthConfigJson = JSONObject.parseObject((String)getModel().getValue("gatewayauthconfig"));
                if(gatewayAuthConfigJson == null || gatewayAuthConfigJson.isEmpty()) {
                    this.getView().showTipNotification("【Header】字段请输入有效的JSON格式内容。例如：{\"Authorization\": \"Bearer token\"}");
                    evt.setCancel(true);
                    return true;
                }
            } catch (Exception e) {
                logger.error("TrdDataCloudSourceFormPlugin parameterValidation gatewayauthconfig is not a valid JSON", e);
                this.getView().showTipNotification("【Header】格式不正确，请输入有效的JSON格式内容。例如：{\"Authorization\": \"Bearer token\"}");
                evt.setCancel(true);;
                return true;
            }
        }
        return false;
    }

    /**
     * Calls getDwTables with the form's auth config and caches the JSON response as metriccontent
     * for initDbEntEntry and for the dbselect change handler. Returns true on a null or empty
     * response, without cancelling, and on an exception, which does cancel. The next-step branch
     * of beforeClick cancels in both cases.
     */
    private boolean checkConnect(BeforeClickEvent evt) {
        try {
            JSONObject authConfig = getAuthConfig();
            JSONObject resp = DataCloudInvokeService.getDwTables(authConfig);
            if(resp == null || resp.isEmpty()) {
                this.getView().showErrorNotification("连接DataCloud指标库异常，请检查以下内容：\n1. 指标库服务是否正常运行；\n2. 配置信息是否正确（如所属应用、自定义插件等配置信息）。");
                return true;
            }
            getView().getPageCache().put("metriccontent", resp.toJSONString());
        } catch (Exception e) {
            evt.setCancel(true);
            this.getView().showErrorNotification("连接指标库失败，请检查配置信息。");
            logger.error("TrdDataCloudSourceFormPlugin checkConnect实例化类失败" ,e);
            return true;
        }
        return false;
    }

    /**
     * Builds the camelCase auth object passed to every DataCloudInvokeService call. It holds raw
     * model values, which may be null, for example accountId before a data center is chosen.
     */
    private JSONObject getAuthConfig() {
        JSONObject authConfig = new JSONObject();
        authConfig.put("name",getModel().getValue("name"));
        authConfig.put("domain",getModel().getValue("domain"));
        authConfig.put("appId",getModel().getValue("appid"));
        authConfig.put("appSecret",getModel().getValue("appsecret"));
        authConfig.put("gatewayAuthConfig",getModel().getValue("gatewayauthconfig"));
        authConfig.put("accountId",getModel().getValue("accountid"));
        return authConfig;
    }

    /**
     * 创建数据源前，检查是否已经存在相同的数据源
     */
    private boolean checkSameDataSource() {
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("domain", "=", (String)getModel().getValue("domain")));
        filters.add(new QFilter("trdappid", "=", (String)getModel().getValue("appid")));
        filters.add(new QFilter("trdappsecret", "=", (String)getModel().getValue("appsecret")));
        filters.add(new QFilter("gatewayauthconfig", "=", (String)getModel().getValue("gatewayauthconfig")));
        String id = (String)getModel().getValue("id");
        if(StringUtils.isNotEmpty(id)) {
            // When editing, the record itself is excluded; id holds the numeric primary key as
            // text, written by saveOrUpdateTrdMetric or loaded from the record.
            filters.add(new QFilter("id", "!=", Long.parseLong(id)));
        }
        QFilter[] qFilters = filters.toArray(new QFilter[0]);
        DynamicObjectCollection existedDataSource = QueryServiceHelper.query("cbi_trd_metric", "name", qFilters, "modifytime desc", 1);
        if(existedDataSource.size() > 0) {
            this.getView().showTipNotification("该数据源配置已存在，数据源名称为：" + existedDataSource.get(0).getString("name"));
            return true;
        }
        return false;
    }

    /**
     * 检查指标库名称是否重复
     */
    private boolean duplicateNameCheck(){
        Object nameObj = getModel().getValue("name");
        Object idObj = getModel().getValue("id");
        if(nameObj == null || StringUtils.isBlank(nameObj.toString())){
            return false;
        }
        String name = nameObj.toString();
        String dbKey = idObj != null?idObj.toString():null;
        QFilter qfilter = new QFilter("name", "=", name);
        DynamicObjectCollection resultDy = QueryServiceHelper.query("cbi_trd_metric","id,name", new QFilter[]{qfilter});
        if(StringUtils.isBlank(dbKey)){
            return CollectionUtils.isNotEmpty(resultDy);
        }
        for (DynamicObject dy: resultDy) {
            String recordId = String.valueOf(dy.getLong("id"));
            if(!recordId.equals(dbKey)){
                return true;
            }
        }
        return false;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if(BTN_NEXT.equals(key)){
            Tab tab = this.getControl("tabap");
            tab.activeTab(TAB_SELECTFIELD);
        }
        if(BTN_PREV.equals(key)){
            Tab tab = this.getControl("tabap");
            tab.activeTab("dbconfig");
        }
    }

    /**
     * Shows the buttons that belong to each tab. When the field tab opens, dataspaces and tables
     * are reloaded only if the connection name differs from datasource_selectDbname, which
     * entryRowClick stores when a table is picked. Going back and forward again without renaming
     * therefore keeps the table, field and card entries.
     */
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        //数据来源-tab
        if("dbconfig".equals(tabKey)){
            // 隐藏上一步、完成按钮
            getView().setVisible(true, BTN_CANCEL,"connectcheck", BTN_NEXT);
            getView().setVisible(false, BTN_PREV, BTN_FINSH);
        }
        //设置字段-tab
        if("selectfield".equals(tabKey)){
            getView().setVisible(true, BTN_PREV, BTN_FINSH);
            getView().setVisible(false, BTN_CANCEL,"connectcheck", BTN_NEXT);
            String selectDbname = getPageCache().get("datasource_selectDbname");
            String dbname = (String) getModel().getValue("name");
            // The comparison uses the connection name, so two connections with the same name would
            // keep each other's table list.
            if(!dbname.equals(selectDbname)){
                clearEntEntry();
                // 获取设置字段公共方法
                initDbEntEntry();
            }
       }
    }

    /**
     * Resets the counter label, clears the field grid and the cards, and then loads the columns of
     * tableName in the cached dataspace. Each field's alias goes to fieldname, its name to
     * fieldnumber, and its type after DataSourceUtil.formatDataType to fieldtype. A null response
     * or an empty fields array leaves both entries empty.
     */
    private void initFieldEntry(String tableName) {
        Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
        selectdeNumberLabel.setText("已选（0/1000）");
        // 清空分录
        getModel().deleteEntryData("field_card_entry");
        getModel().deleteEntryData("entfieldentry");
        JSONObject authConfig = getAuthConfig();
        String dataSpaceName = getPageCache().get("dbselect_dataspaceName");
        JSONObject resp = DataCloudInvokeService.getDwTableMeta(authConfig,dataSpaceName,tableName);
        if(resp != null){
            JSONArray fieldsArray = resp.getJSONArray("fields");
            if(fieldsArray != null && !fieldsArray.isEmpty()){
                for(int i = 0;i<fieldsArray.size();i++){
                    JSONObject fieldObj = fieldsArray.getJSONObject(i);
                    if(fieldObj != null){
                        int newEntryRow = getModel().createNewEntryRow(ENT_FIELD_ENTRY);
                        getModel().setValue(FIELD_NAME, fieldObj.getString("alias"), newEntryRow);
                        getModel().setValue(FIELD_NUMBER, fieldObj.getString("name"), newEntryRow);
                        getModel().setValue(FIELD_TYPE, DataSourceUtil.formatDataType(fieldObj.getString("type")), newEntryRow);
                    }
                }
            }
        }
    }

    /**
     * Cancels finishing when no field row is checked, or when none of the checked rows has
     * fieldtype NUM. For example, checking only a text column and a date column is rejected.
     */
    private void checkFieldSettingEntry(BeforeClickEvent evt) {
        // 判断当前是否有选中的记录
        // 获取选中节点信息
        EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
        int[] selectRows = entFieldEntry.getSelectRows();
        if (selectRows != null && selectRows.length != 0) {
            // 获取entFieldEntry分录选中的记录
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENT_FIELD_ENTRY);
            List<DynamicObject> selectRowsData = new ArrayList<>(16);
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = entryEntity.get(selectRow);
                selectRowsData.add(dynamicObject);
            }
            // 字段存在判断是否是数值类型，至少有一个数值
            List<DynamicObject> collectNum = selectRowsData.stream().filter(item -> "NUM".equals(item.getString("fieldtype"))).collect(Collectors.toList());
            if(CollectionUtils.isEmpty(collectNum)){
                this.getView().showTipNotification("至少要有一个数值类型的字段。");
                evt.setCancel(true);
                return;
            }
        }else{
            this.getView().showTipNotification("请选择至少一个字段");
            evt.setCancel(true);
        }
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
        int row = evt.getRow();
        if (ENTRYENTITY.equals(entryKey)) {
            // The row-click flag stops the name setValue in initTrdMetricConfig from marking the
            // config as changed in propertyChanged.
            getView().getPageCache().put("datasource_dbConfig_changed", "false");
            getView().getPageCache().put("datasource_entryRowClick","true");
            getModel().setDataChanged(false);
            int entryRowCount = getModel().getEntryRowCount(ENTRYENTITY);
            if (entryRowCount <= 0) return;
            EntryGrid entEntry = this.getView().getControl(ENTRYENTITY);
            int[] selectRows = entEntry.getSelectRows();
            if(selectRows.length==0) return;
            String dbKey = (String) getModel().getValue("trdmetricid", selectRows[0]);
            //根据指标库id查询最新指标库信息
            DynamicObject[] load = BusinessDataServiceHelper.load(CBI_TRD_METRIC, TRD_METRIC_FIELD, new QFilter[]{new QFilter("id", "=", Long.parseLong(dbKey))});
            initTrdMetricConfig(load[0]);
            getModel().setDataChanged(false);
        }
        if (DB_ENTRY.equals(entryKey)) {
            int entryRowCount = getModel().getEntryRowCount(DB_ENTRY);
            if (entryRowCount <= 0) return;
            EntryGrid entEntry = this.getView().getControl(DB_ENTRY);
            int[] selectRows = entEntry.getSelectRows();
            if(selectRows.length==0) return;
            String tableName = (String) getModel().getValue(ENT_TABLE_NAME, selectRows[0]);
            String tableAlias = (String) getModel().getValue("table_alias", selectRows[0]);
            // These cache entries are read by beforeClick to reselect the table, by tabSelected to
            // compare the connection name, and by assembleDataSource when finishing.
            getView().getPageCache().put("datasource_tableName", tableName);
            getView().getPageCache().put("datasource_tableAlias", tableAlias);
            getView().getPageCache().put("datasource_dbId_select", (String) getModel().getValue("id"));
            getPageCache().put("datasource_selectDbname", String.valueOf(getModel().getValue("name")));
            initFieldEntry(tableName);
        }
        if(ENT_FIELD_ENTRY.equals(entryKey)){
            if(-1 != row){
                // 记录字段信息
                EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
                int[] selectRows = entFieldEntry.getSelectRows();
                if(selectRows != null && selectRows.length > 0){
                    // Arrays.copyOf keeps the first 1000 selected indexes, and the grid is
                    // reselected with only those.
                    if(selectRows.length>MAX_FIELD_SIZE){
                        this.getView().showTipNotification("最多支持接入1000个字段");
                        entFieldEntry.selectRows(Arrays.copyOf(selectRows,MAX_FIELD_SIZE),-1);
                    }

                    int[] selectRowsNew = entFieldEntry.getSelectRows();
                    // 获取entFieldEntry分录选中的记录
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENT_FIELD_ENTRY);
                    int unExistCount = 0;
                    // 已选字段卡片记录
                    DynamicObjectCollection fieldCardEntry = getModel().getEntryEntity("field_card_entry");
                    // Collects the fieldnumber of every checked row; the deletion pass below uses
                    // this set.
                    HashSet<String> entFieldNumberSet = new HashSet<>(8);
                    for (int selectRowIndex : selectRowsNew) {
                        DynamicObject entField = (DynamicObject) entryEntity.get(selectRowIndex);
                        entFieldNumberSet.add(entField.getString("fieldnumber"));
                        boolean isExist = false;
                        for (DynamicObject dynamicObject2 : fieldCardEntry) {
                            if (dynamicObject2.getString("selected_field_number").equals(entField.getString("fieldnumber"))) {
                                isExist = true;
                                break;
                            }
                        }
                        // A card is added only for fields not already carded, matched on
                        // fieldnumber. rowindex stores the grid row so that afterDoOperation can
                        // check the same rows again.
                        if (!isExist) {
                            // 同步新增已选字段卡片记录
                            int rowIndex = getModel().createNewEntryRow("field_card_entry");
                            String fieldName = entField.getString(FIELD_NAME);
                            getModel().setValue("selected_field_name", fieldName, rowIndex);
                            getModel().setValue("selected_field_number", entField.getString(FIELD_NUMBER), rowIndex);
                            getModel().setValue("rowindex", selectRowIndex, rowIndex);
                            getModel().setValue("selected_field_type", entField.getString(FIELD_TYPE), rowIndex);
                        }
                    }
                    /**表格跟已选字段卡片同步*/
                    //  取消勾选的删除已选卡片，倒序遍历避免删除后下标错位
                    fieldCardEntry = getModel().getEntryEntity("field_card_entry");
                    // The pass goes backwards so that deleting row i does not shift the indexes
                    // still to be visited.
                    for (int i = fieldCardEntry.size() - 1; i >= 0; i--) {// 已选字段集合
                        DynamicObject dynamicObject = (DynamicObject) fieldCardEntry.get(i);
                        String fieldNumber = dynamicObject.getString("selected_field_number");
                        if (!entFieldNumberSet.contains(fieldNumber)) {// 字段名称（已选字段卡片）在已选字段（表格中）不存在则删除
                            getModel().deleteEntryRow("field_card_entry", i);
                        }
                    }
                    int entrySize = fieldCardEntry.size();
                    if (entrySize > MAX_FIELD_SIZE) {// 超过上限时提示
                        this.getView().showTipNotification("最多支持接入1000个字段");
                    } else {
                        Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
                        // The count shown is the number of cards: for example, 3 checked rows show
                        // 3/1000.
                        selectdeNumberLabel.setText(String.format("已选（%d/1000）", unExistCount + entrySize));
                    }
                }else{
                    // With no row checked, all cards are dropped and the counter reads zero.
                    Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
                    selectdeNumberLabel.setText("已选（0/1000）");
                    getModel().deleteEntryData("field_card_entry");

                }
            }else{
                // 定位所选字段
                DynamicObjectCollection fieldCardEntryData = getModel().getEntryEntity("field_card_entry");
                List<String> unExistFieldNumbers = fieldCardEntryData.stream().map(dynamicObject
                        -> dynamicObject.getString("selected_field_number")).collect(Collectors.toList());
                DynamicObjectCollection entFieldEntry = getModel().getEntryEntity(ENT_FIELD_ENTRY);
                List<Integer> needSelectRows = new ArrayList<>(16);
                for (int i = 0; i < entFieldEntry.size(); i++) {
                    DynamicObject dynamicObject = (DynamicObject)entFieldEntry.get(i);
                    boolean exist = unExistFieldNumbers.contains(dynamicObject.getString("fieldnumber"));
                    if(exist){
                        needSelectRows.add(i);
                    }
                }
                if(CollectionUtils.isNotEmpty(needSelectRows)){
                    EntryGrid entFieldEntryGrid = this.getView().getControl(ENT_FIELD_ENTRY);
                    entFieldEntryGrid.selectRows(needSelectRows.stream().mapToInt(Integer::intValue).toArray(),1);
                }
            }
        }
    }


    /**
     * Clears the tables, the fields and the cards, so setTableNameList can write from row 0 and no
     * old selection survives a change of dataspace.
     */
    private void clearEntEntry() {
        // 清空分录
        getModel().deleteEntryData(DB_ENTRY);
        getModel().deleteEntryData(ENT_FIELD_ENTRY);
        getModel().deleteEntryData("field_card_entry");
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // 删除已选表卡片
        if ("deletecardentry".equals(operateKey)) {
            // 获取当前选中的卡片明显行号
            int selectRowIndex = getModel().getEntryCurrentRowIndex("field_card_entry");
            getModel().deleteEntryRow("field_card_entry", selectRowIndex);
        }

        if("btn_addtrd".equals(operateKey)){
            //清空当前表单数据，执行新增
            getModel().setDataChanged(false);
        }
        if(BTN_FINSH.equals(operateKey)){
        }
        if("deldbconfigentry".equals(operateKey)){
            //根据指标库id查询数据源
            String dbIdStr = (String) getModel().getValue("id");
            // An empty id means the connection was never saved, so there is nothing to delete.
            if(StringUtils.isEmpty(dbIdStr)){
                args.cancel=true;
                return;
            }
            long dbId = Long.parseLong(dbIdStr);
            QFilter qfilter = new QFilter("trdmetricid", "=", dbId);
            DynamicObjectCollection resultDy = QueryServiceHelper.query("cbi_datasource","id,name", new QFilter[]{qfilter});
            if(resultDy == null || resultDy.size() == 0){
                //判断是否还存在指标库
                QFilter qFilter1 = new QFilter("id", "=", dbId);
                DynamicObject dbConfig = QueryServiceHelper.queryOne("cbi_trd_metric", "number,id", new QFilter[]{qFilter1});
                // The record no longer exists in the database, so only the grid row is removed.
                if(dbConfig == null) {//删除数据库连接配置前端显示
                    int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
                    getModel().deleteEntryRow("entryentity", rowIndex);
                    getView().showSuccessNotification("连接配置删除成功。");
                    args.cancel=true;
                    return;
                }
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("datasetDbConfig_deleteEntryId_callBack", this);
                String messageStr = "连接配置删除后将无法恢复，确定要删除该配置吗？";
                // 弹出确认正常对话框
                // 传入所需的参数
                getView().getPageCache().put("datasetDbConfig_deleteEntryId_callBack_value", String.valueOf(dbId));
                getView().showConfirm(messageStr, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                args.cancel=true;
                return;
            }else if(resultDy.size() == 1){
                String messageStr = String.format("连接配置已被%s数据源引用，不允许删除。", resultDy.get(0).get("name"));
                getView().showTipNotification(messageStr);
                args.cancel=true;
                return;
            }
            // With several referencing data sources, the names are joined: "A" and "B" give
            // 【A】、【B】.
            StringBuilder schemeNameStr = new StringBuilder();
                for (int i = 0; i < resultDy.size(); i++) {
                    DynamicObject dynamicObject = (DynamicObject) resultDy.get(i);
                    String endStr = (resultDy.size() - 1) == i?"】":"】、";
                    schemeNameStr.append("【").append(dynamicObject.getString("name")).append(endStr);
                }
                String messageStr = String.format("连接配置已被%s数据源引用，不允许删除。",schemeNameStr);
                this.getView().showTipNotification(messageStr);
                args.cancel=true;
        }
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("deletecardentry".equals(operateKey)) {
            Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
            int fieldCardEntrySize = getModel().getEntryEntity("field_card_entry").size();
            selectdeNumberLabel.setText(String.format("已选（%d/1000）", fieldCardEntrySize));
            // 清空entFieldEntry的勾选，按已选卡片重新勾选
            EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
            // Clears all checks and then checks the rows recorded in the remaining cards; the
            // first recorded row becomes the focused one.
            entFieldEntry.selectRows(new int[0], -1);
            // 获取$field_card_entry所有行
            DynamicObjectCollection fieldCardEntry = getModel().getEntryEntity("field_card_entry");
            // 遍历fieldCardEntry
            List<Integer> rowIndexList = new ArrayList<>(16);
            fieldCardEntry.forEach(dynamicObject -> {
                int rowindex = dynamicObject.getInt("rowindex");
                rowIndexList.add(rowindex);
            });
            if(rowIndexList.size()>0){
                int[] selectRowArray = rowIndexList.stream().mapToInt(Integer::intValue).toArray();
                entFieldEntry.selectRows(selectRowArray,selectRowArray[0]);
            }
        }
        if("clearcard".equals(operateKey)){
            getModel().deleteEntryData("field_card_entry");
            Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
            selectdeNumberLabel.setText("已选（0/1000）");
            EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
            entFieldEntry.selectRows(new int[0], -1);
        }

        // Assembles the data source and field maps and returns them to the parent with the success
        // flag and the DataCloud source type, then closes. On failure a false flag is returned and
        // the form stays open.
        if(BTN_FINSH.equals(operateKey)){
            try {
                List<Map<String, Object>> sourceList = assembleSourceData();
                Map<String, Object> map = new HashMap<>(16);
                getModel().setDataChanged(false);
                map.put("dataSourceList", sourceList);
                //传递数据源保存成功标识
                map.put("dataSetCreateSuccess", true);
                //传递chatbi数据源类型，当前为DataCloud数据源
                map.put("dataSourceType", SourceTypeEnum.TRD_SOURCE_DATA_CLOUD.getValue());
                this.getView().returnDataToParent(map);
                this.getView().close();
            } catch (Exception e) {
                this.getView().showTipNotification("新增数据源失败。");
                logger.error("DbSourceFormPlugin  afterDoOperation 新增数据源-数据库类型-失败", e);
                Map<String, Object> map = new HashMap<>(2);
                //传递数据源保存失败标识
                map.put("dataSetCreateSuccess", false);
                this.getView().returnDataToParent(map);
            }
        }
        if("btn_next".equals(operateKey)){
            //保存或者更新第三方数据源配置
            //新建时先保存，更新时判断数据有没有进行更改，然后进行保存。
            String dbKey = (String) getModel().getValue("id");
            // An existing record is saved only when name, domain, app id, secret or Header differ
            // from the stored values; accountid is not part of the record.
            if(StringUtils.isNotEmpty(dbKey)) {
                long id = Long.parseLong(dbKey);
                DynamicObject load = BusinessDataServiceHelper.loadSingle(id, "cbi_trd_metric");
                //click btn_next 下一步的时候，判断数据源配置修改情况，有修改就更新
                if (!Objects.equals(load.get("name"), getModel().getValue("name")) || !Objects.equals(load.get("domain"), getModel().getValue("domain")) || !Objects.equals(load.get("trdappid"), getModel().getValue("appid")) || !Objects.equals(load.get("trdappsecret"), getModel().getValue("appsecret")) || !Objects.equals(load.get("gatewayauthconfig"), getModel().getValue("gatewayauthconfig"))){
                    saveOrUpdateTrdMetric(false, load);
                }
            }else{
                // 点击btn_next的时候，还需要进行保存
                DynamicObject load = BusinessDataServiceHelper.newDynamicObject("cbi_trd_metric");
                saveOrUpdateTrdMetric(true, load);
            }
        }
    }
    /**
     * Copies the five connection fields onto targetDO. A new record also gets the current user as
     * creator and trdtype DataCloud, which innitTrdMetricList filters on, plus a status and an
     * enabled flag. After a successful save, the primary key is written into id;
     * assembleDataSource needs it to fill trdmetricid.
     */
    private void saveOrUpdateTrdMetric(boolean isNew, DynamicObject targetDO) {
        targetDO.set("name",getModel().getValue("name"));
        targetDO.set("domain",getModel().getValue("domain"));
        targetDO.set("trdappid",getModel().getValue("appid"));
        targetDO.set("trdappsecret",getModel().getValue("appsecret"));
        targetDO.set("gatewayauthconfig",getModel().getValue("gatewayauthconfig"));
        if(isNew){
            targetDO.set("creator",RequestContext.get().getCurrUserId());
            targetDO.set("trdtype","DataCloud");
            targetDO.set("status","announced");
            targetDO.set("enable","1");
        }

        try {
            DynamicObject[] result = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{targetDO});
            if(result.length > 0){
                getModel().setValue("id", String.valueOf(result[0].getPkValue()));
            }else{
                logger.error("TrdDataCloudSourceFormPlugin afterDoOperation 点击下一步时, 第三方数据源更新或新增失败");
            }
        } catch (Exception ex) {
            logger.error("保存第三方数据源配置异常",ex);
            // On failure id keeps its old value, so for a new connection it stays empty.
            this.getView().showTipNotification("保存DataCloud连接配置失败。");
        }
    }
    /**
     * @description 组装返回前端的数据
     * @return List<Map< String, Object>>
     */
    private List<Map<String, Object>> assembleSourceData() {
        Map<String, Object> map = new HashMap<>(16);
        Map<String, Object> dataSources = assembleDataSource();
        List<Map<String, Object>> fields = assembleDsMetaData();
        map.put("dataSetCreate_dataSource", dataSources);
        map.put("dataSetCreate_dsMetaData", fields);
        // 标记将数据源与字段信息添加完成
        getPageCache().put("insertFinishFlag", "true");
        List<Map<String, Object>> sourceList = new ArrayList<>(16);
        sourceList.add(map);
        return sourceList;

    }


    /**
     * @description DataCloud数据源
     * @return Map<String, Object>
     */
    private Map<String, Object> assembleDataSource() {
        Map<String, Object> dataSourceMap = new HashMap<>(16);
        dataSourceMap.put("number", createDataSetNumber());
        dataSourceMap.put("sourcetype", SourceTypeEnum.TRD_SOURCE_DATA_CLOUD.getValue());
        //新增数据源对应指标库id
        long dbKey = Long.parseLong((String) getModel().getValue("id"));
        dataSourceMap.put("trdmetricid", dbKey);
        String dataSpaceName = (String) getView().getPageCache().get("dbselect_dataspaceName");
        dataSourceMap.put("trdindexid",dataSpaceName);
        String tableName = (String) getView().getPageCache().get("datasource_tableName");
        dataSourceMap.put("tablename", tableName);
        dataSourceMap.put("accountid",getModel().getValue("accountid"));
        String tableAlias = (String) getView().getPageCache().get("datasource_tableAlias");
        String nameNew;
        if (StringUtils.isBlank(tableAlias)) {
            nameNew = "未命名数据源";
        } else {
            String name = tableAlias.replaceAll("\\s+", "");
            nameNew = DataSourceFieldValidatorUtil.generateNextDataSourceName(name);
        }
        dataSourceMap.put("name", nameNew);
        //数据库类型图标
        String iconPath = (String) getPageCache().get("datasource_iconPath");
        dataSourceMap.put("picture", iconPath);
        return dataSourceMap;

    }


    /**
     * @description 获取字段集合放入 dsMetaData 集合
     * @return List< Map< String, Object>>
     */
    private List<Map<String, Object>> assembleDsMetaData() {
        // 选中的字段行
        EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
        int[] selectRows = entFieldEntry.getSelectRows();
        // 获取entFieldEntry分录选中的记录
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENT_FIELD_ENTRY);
        List<DynamicObject> selectRowsData = new ArrayList<>(16);
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entryEntity.get(selectRow);
            selectRowsData.add(dynamicObject);
        }
        int seq = 1;
        List<Map<String, Object>> fields = new ArrayList<>(selectRowsData.size());
        // 遍历选中的字段
        for (DynamicObject selectRow : selectRowsData) {
            String fieldCode = (String) selectRow.get("fieldnumber");
            String disPlayName;
            String fieldType;
            String indexType;
            // When the page cache holds a Base64-serialized object under the field code, its
            // displayname, fieldtype and indextype are used instead of the row values.
            String cacheEntry = getPageCache().get(fieldCode);
            if (StringUtils.isNotEmpty(cacheEntry)) {
                DynamicObject cacheEntryObj = (DynamicObject) SerializationUtils.deSerializeFromBase64(cacheEntry);
                disPlayName = (String) cacheEntryObj.get("displayname");
                fieldType = (String) cacheEntryObj.get("fieldtype");
                indexType = (String) cacheEntryObj.get("indextype");
            } else {
                disPlayName = (String) selectRow.get("fieldname");
                fieldType = (String) selectRow.get("fieldtype");
                // NUM columns become METRIC and all other columns become DIMENSION.
                indexType = "NUM".equals(selectRow.get("fieldtype")) ? "METRIC" : "DIMENSION";
            }
            Map<String, Object> dataSourceMetaMap = new HashMap<>(16);
            dataSourceMetaMap.put("seq", seq);
            dataSourceMetaMap.put("fieldcode", fieldCode);
            dataSourceMetaMap.put("fieldname", disPlayName);
            dataSourceMetaMap.put("displayname", DataSourceFieldValidatorUtil.replaceFieldName(disPlayName));
            dataSourceMetaMap.put("fieldtype", fieldType);
            dataSourceMetaMap.put("indextype", indexType);
            // fieldname keeps the raw display name, while displayname and code go through
            // DataSourceFieldValidatorUtil.
            dataSourceMetaMap.put("code", DataSourceFieldValidatorUtil.generateCode(fieldCode));
            fields.add(dataSourceMetaMap);
            seq++;
        }

        return fields;
    }
    /**
     * Makes the next dataset number "ds" plus the date as yyyyMMdd plus a three-digit sequence. It
     * takes the highest existing fnumber containing that prefix in t_gai_cbi_dataset, removes the
     * prefix and adds one: a last number ending in 007 gives 008, and no match gives 001. %03d
     * pads but does not cut, so 999 gives 1000.
     */
    private String createDataSetNumber() {
        // 获取当前日期将 日期格式化位yyyyMMdd的形式返回
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String prefix = String.format("%s%s", "ds", dateFormat.format(new Date()));
        String sql = "select fnumber from t_gai_cbi_dataset where fnumber like '%" + prefix + "%' order by fnumber desc";
        // The result-set callback returns the first row only, which after the descending sort is
        // the highest number.
        String lastNumber = DB.query(DBRoute.of("aidb"), sql, rs -> {
            while(rs.next()) {
                return rs.getString("fnumber");
            }
            return "";
        });
        String  seq = "";
        if (kd.bos.util.StringUtils.isEmpty(lastNumber)) {
            seq = "001";
        } else {
            seq = lastNumber.replace(prefix, "");
            int seqNumber = Integer.parseInt(seq);
            seq = String.format("%03d", ++seqNumber);
        }
        return String.format("%s%s", prefix, seq);
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // The row-click flag stays "true" after a connection row click until btn_addtrd or a
        // deletion resets it.
        String isEntryRowClick = getView().getPageCache().get("datasource_entryRowClick");
        if(!"true".equals(isEntryRowClick) && "name".equals(name)){
            getView().getPageCache().put("datasource_dbConfig_changed","true");
        }
        if("domain".equals(name) && !setDatacenters()){
            ComboEdit comboEdit = this.getControl("accountid");
            comboEdit.setComboItems(new ArrayList<>(16));
            getModel().setValue("accountid", "");
        }
        if("dbselect".equals(name)){
            // The entries are cleared first, so a change to an empty or unknown dataspace leaves
            // no tables, fields or cards from the previous one.
            clearEntEntry();
            String metriccontentStr = (String) getView().getPageCache().get("metriccontent");
            String dbSelect = (String) getModel().getValue("dbselect");
            if(StringUtils.isEmpty(metriccontentStr) || "".equals(metriccontentStr) || "".equals(dbSelect) || StringUtils.isEmpty(dbSelect)){
                getView().getPageCache().put("dbselect_dataspaceName", "");
                return;
            }
            try {
                JSONObject jsonObject = JSONObject.parseObject(metriccontentStr);
                List<JSONObject> dataspaceList = jsonObject.getJSONArray("dataspaceList").toJavaList(JSONObject.class);
                if(dataspaceList.isEmpty()) return;
                // 遍历数据空间列表
                for (JSONObject dataspace : dataspaceList) {
                    // 取出dataspaceId和dataspaceName
                    String dataSpaceId = dataspace.getString("dataspaceId");
                    String dataSpaceName = dataspace.getString("dataspaceName");
                    // The dataspace is matched by id; its name is cached for the metadata call and
                    // setTableNameList fills the table rows.
                    if(StringUtils.equals(dataSpaceId, dbSelect)){
                        getView().getPageCache().put("dbselect_dataspaceName", dataSpaceName);
                        setTableNameList(dataspace);
                        break;
                    }

                }
            } catch (Exception e1) {
                getView().showTipNotification("解析数据失败");
                logger.error("解析数据空间信息失败", e1);
            }

        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        evt.getActionId();
    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Tab tab = this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        if (TAB_SELECTFIELD.equals(currentTab) || "selecttable".equals(currentTab)) {
            DynamicObjectCollection fieldCardEntry = getModel().getEntryEntity("field_card_entry");
            // 点击保存后，通知关闭弹窗做的判断
            String isConfirmClose = getView().getPageCache().get("isConfirmClose");
            String insertFinish = getView().getPageCache().get("datasource_insertFlg");
            // 选数据-字段-点击保存的时候，不进行修改判断；
            if (!"true".equals(insertFinish) && (fieldCardEntry != null && fieldCardEntry.size() > 0) && !"true".equals(isConfirmClose)) {//且已选不为0
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("callBack_save", this);
                String msg = "检测到您有更改内容，是否不保存直接退出？";
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                e.setCancel(true);
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt){
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        String actionId = evt.getCallBackId();
        if("callBack_save".equals(actionId) && result == MessageBoxResult.Yes){
            getView().getPageCache().put("isConfirmClose", "true");
            getView().close();
        }
        // On confirmation the focused connection row is removed and its record is deleted by id.
        // The form is then reset to the blank new-connection state used by btn_addtrd.
        if("datasetDbConfig_deleteEntryId_callBack".equals(actionId) && result == MessageBoxResult.Yes){
            int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
            getModel().deleteEntryRow("entryentity", rowIndex);
            String dbId = (String)getView().getPageCache().get("datasetDbConfig_deleteEntryId_callBack_value");
            // The cached id is parsed as a long before it is put into the statement.
            String deleteSql = String.format("DELETE FROM %s WHERE fid = %s", "t_cbi_trd_metric",Long.parseLong(dbId));
            DB.execute(DBRoute.of("aidb"), deleteSql);
            clearDbConfig();
            EntryGrid entEntry = this.getView().getControl(ENTRYENTITY);
            entEntry.selectRows(new int[0],0);
            getModel().setDataChanged(false);
            getView().getPageCache().put("datasource_entryRowClick","false");
            getView().showSuccessNotification("连接配置删除成功。");
        }
    }
}
