/*
 * Drives a two-tab wizard that connects to an external database and turns one of its tables into a
 * chat data source. The first tab lists saved connection configs of the type passed in
 * datasource_select_type, validates edits and registers the connection on one background thread
 * with a 10-second wait. The next button's checks run in beforeClick, the tab switch in click, and
 * the config is written with SQL in afterDoOperation. The second tab lists tables and fields and
 * mirrors selected fields as cards. Finish returns the assembled source and field metadata to the
 * parent, and page cache entries carry selections and flags between handlers.
 */
package kd.ai.chatbi.plugin.source;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.chatbi.common.DataSetBalkReplaceUtil;
import kd.ai.chatbi.common.DataSourceUtil;
import kd.ai.chatbi.common.enums.DataSourceIconEnum;
import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.common.utils.DataSourceFieldValidatorUtil;
import kd.ai.chatbi.dbsource.DBSourceService;
import kd.ai.chatbi.plugin.dataset.DBDataSetSelectFormPlugin;
import kd.ai.chatbi.utils.CacheUtils;
import kd.ai.chatbi.utils.SqlTypeClassifierUtil;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.FieldInfo;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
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
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.util.IPWhiteListUtil;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.CollectionUtils;

/**
 * @description 外部数据源-配置连接信息
 */
public class DbSourceFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TabSelectListener, RowClickEventListener {

    private static final Log logger = LogFactory.getLog(DBDataSetSelectFormPlugin.class);
    /**
     * Static, so it is shared by every instance of this form; its single thread runs connection
     * registrations one at a time, and dbSourceRegisterWithTimeout waits on it for at most 10
     * seconds.
     */
    private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("DbSourceFormPlugin_DBRegister", 1, "chatbi");

    private static final String DB_ENTRY = "dbentry";
    private static final String ENT_FIELD_ENTRY = "entfieldentry";
    private static final String DBCONFIG_FORMID = "chatbi_dbconfig_base";
    private static final String FIELD_SETTING_ENTRY = "fieldsettingentry";
    private static final String ENT_TABLE_NAME = "table_name";
    private static final String FIELD_NAME = "fieldname";
    private static final String FIELD_NUMBER = "fieldnumber";
    private static final String FIELD_REMARKS = "fieldremarks";
    private static final String FIELD_TYPE = "fieldtype";
    private static final String BTN_NEXT = "btn_next";
    private static final String BTN_CANCEL = "btn_cancel";
    private static final String BTN_PREV = "btn_prev";
    private static final String BTN_FINSH = "btn_finsh";
    private static final String BTN_FIELDCARD_DELETE = "btn_fieldcard_delete";
    private static final String TAB_SELECTFIELD = "selectfield";
    /**
     * Column list for the data source insert in insertDataSource; the row values there are
     * appended in exactly this order, and the placeholder array below holds the same count of
     * thirteen.
     */
    private static final String[] DATASET_FIELD_ARRAY = {"fid", "fmodifierid", "fcreatetime", "fmodifytime", "fnumber", "fstatus", "fcreatorid", "fenable", "fsourcetype", "fdbconfigid", "ftablename", "fname", "fpicture",};
    private static final String[] SYMBOL_ARRAY12 = {"?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?",};
    /**
     * Column list for the field metadata insert, matched by getDsMetaData's value order; its
     * placeholder array below has the same nine entries.
     */
    private static final String[] DS_META_FIELD_ARRAY = {"fid", "fentryid", "fseq", "ffieldcode", "ffieldname", "fdisplayname", "ffieldtype", "findextype", "fcode"};
    private static final String[] DS_SYMBOL_ARRAY8 = {"?", "?", "?", "?", "?", "?", "?", "?", "?"};
    /**
     * Column list for a new connection config row inserted after the next button; afterDoOperation
     * appends its sixteen values in this order, matched by the sixteen placeholders below.
     */
    private static final String[] DB_FIELD_ARRAY = {"fid", "fnumber", "fname", "fdbtype", "fip", "fusername", "fcharacterset", "fport", "fdbname", "fstatus", "fcreater", "fcreatedate", "fmodifier", "fmodifydate", "fpwd_enp", "fplugin"};
    private static final String[] DB_SYMBOL_ARRAY = {"?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?"};
    /**
     * Used for listing tables and fields; the registration, duplicate check and route removal
     * paths create their own service instances instead.
     */
    private final DBSourceService dbSourceService = new DBSourceService();
    /**
     * 最大字段数量
     */
    private static final int MAX_FIELD_SIZE = 1000;

    /**
     * 注册监听器
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Hooks the tab container, the wizard buttons and three grids: entryentity lists saved
        // connections, dbentry lists tables and entfieldentry lists fields, and entryRowClick
        // tells them apart by entry key.
        super.registerListener(e);
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
        this.addClickListeners(BTN_NEXT, BTN_CANCEL, BTN_PREV, BTN_FINSH, BTN_FIELDCARD_DELETE, "connectcheck", "btn_adddb");
        // 绑定表格行点击事件
        EntryGrid entEntry = this.getView().getControl("dbentry");
        entEntry.addRowClickListener(this);
        EntryGrid dbCfEntry = this.getView().getControl("entryentity");
        dbCfEntry.addRowClickListener(this);
        EntryGrid entFieldEntry = this.getView().getControl("entfieldentry");
        entFieldEntry.addRowClickListener(this);

    }


    /**
     * @param e -eventObj
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Prepares the connection tab before first display, hiding the buttons that belong to the
        // field tab and choosing icon, type code and default port from the type the caller passed.
        super.beforeBindData(e);
        this.getView().setVisible(false, BTN_PREV, BTN_FINSH);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String datasourceType = (String) showParameter.getCustomParam("datasource_select_type");
        String dbType = "";
        String iconPath = "";
        String defaultPort = "";
        // Any type other than MySQL or PostgreSQL, including a missing parameter, falls back to
        // the Oracle icon, type code and port 1521.
        if ("MySQL".equals(datasourceType)) {
            iconPath = DataSourceIconEnum.MYSQL_SOURCE.getIconPath();
            dbType = String.valueOf(DBType.MySQL.getValue());
            defaultPort = "3306";
        } else if ("PostgreSQL".equals(datasourceType)) {
            iconPath = DataSourceIconEnum.PGSQL_SOURCE.getIconPath();
            dbType = String.valueOf(DBType.PostgreSQL.getValue());
            defaultPort = "5432";
        } else {
            iconPath = DataSourceIconEnum.ORACLE_SOURCE.getIconPath();
            dbType = String.valueOf(DBType.Oracle.getValue());
            defaultPort = "1521";
        }
        // These cached values are read again by the previous button, clearDbConfig and
        // assembleDataSource, so they must be stored before any of those run.
        this.getPageCache().put("datasource_select_type", datasourceType);
        this.getPageCache().put("datasource_dbType", dbType);
        this.getPageCache().put("datasource_iconPath", iconPath);
        this.getPageCache().put("datasource_defaultPort", defaultPort);
        Label dbLabel = this.getView().getControl("lab_db");
        dbLabel.setText(datasourceType);
        // When no active config of this type exists, innitDbList has already filled dbtype and the
        // default port, and the early return skips resetting the changed flag.
        if (innitDbList(dbType, defaultPort, null)) {
            return;
        }
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Selecting row 0 highlights the most recently modified config, the same row whose values
        // innitDbList loaded into the form when no id was given.
        int rowCount = this.getModel().getEntryRowCount("entryentity");
        if (rowCount > 0) {
            EntryGrid entEntry = this.getView().getControl("entryentity");
            entEntry.selectRows(0);
        }

    }


    /**
     * 初始化dbentry表格
     *
     */
    private void initDbEntEntry() {
        // Tables are fetched by the config number, the same value complementNumber fills and
        // dbSourceRegister registers before this tab is reached.
        String dbKey = String.valueOf(this.getModel().getValue("number"));
        if (StringUtils.isNotBlank(dbKey)) {
            List<String> tables = null;
            try {
                tables = this.dbSourceService.getTables(dbKey);
            } catch (Exception e) {
                this.getView().showTipNotification("当前数据源不可用");
            }
            if (tables == null || tables.isEmpty()) {
                return;
            }
            // Rows are created in one batch and then filled by index 0 to n-1, which relies on the
            // grid having been emptied first, as tabSelected does through clearEntEntry.
            this.getModel().batchCreateNewEntryRow(DB_ENTRY, tables.size());
            for (int i = 0; i < tables.size(); i++) {
                this.getModel().setValue(ENT_TABLE_NAME, tables.get(i), i);
            }
            EntryGrid entEntry = this.getView().getControl(DB_ENTRY);
            entEntry.setPageIndex(1);
        }
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Checks run in this order and the first failure cancels the click so the tab stays put:
        // required fields, name clash, connection test with registration, same host, port and
        // database, and for new configs the service-level duplicate check.
        if (BTN_NEXT.equals(key)) {
            // 参数校验
            if (parameterValidation(evt)) {
                evt.setCancel(true);
                return;
            }
            if (duplicateNameCheck()) {
                this.getView().showTipNotification("数据源名称重复，请修改。");
                evt.setCancel(true);
                return;
            }

            if (checkConnect(evt)) {
                evt.setCancel(true);
                return;
            }
            // 判断当前数据源是否存在
            if (checkSameDataSource()) {
                evt.setCancel(true);
                return;
            }
            // An empty id means the config has not yet been inserted by afterDoOperation, so only
            // then is the service asked whether an equivalent config already exists.
            String id = (String) this.getModel().getValue("id");
            if (StringUtils.isEmpty(id)) {
                String res = checkSameDataSourceNew();
                if (res != null) {
                    this.getView().showTipNotification(res);
                    evt.setCancel(true);
                    return;
                }
            }

            // When the table grid was filled for this same config, the table picked earlier is
            // highlighted again by matching the cached table name against each row.
            String newDbId = (String) this.getModel().getValue("id");
            String dbIdSelect = this.getView().getPageCache().get("datasource_dbId_select");
            if (StringUtils.isNotEmpty(dbIdSelect) && dbIdSelect.equals(newDbId)) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("dbentry");
                if (!entryEntity.isEmpty()) {
                    EntryGrid entEntry = this.getView().getControl("dbentry");
                    String tableName = this.getView().getPageCache().get("datasource_tableName");
                    for (int i = 0; i < entryEntity.size(); i++) {
                        DynamicObject dy = entryEntity.get(i);
                        if (tableName.equals(String.valueOf(dy.get("table_name")))) {
                            entEntry.selectRows(i);
                            break;
                        }
                    }
                    return;
                }
            }

        }
        // The helpers cancel the event themselves on failure, so these branches just stop; a pass
        // only shows a success tip and nothing is saved.
        if ("connectcheck".equals(key)) {
            if (parameterValidation(evt)) {
                return;
            }
            if (checkConnect(evt)) {
                return;
            }
            this.getView().showSuccessNotification("连接成功。");
            return;
        }
        // Finish requires at least one selected field of type NUM; the insert flag lets
        // beforeClosed skip its unsaved-changes prompt.
        if (BTN_FINSH.equals(key)) {
            checkFieldSettingEntry(evt);
            this.getView().getPageCache().put("datasource_insertFlg", "true");
        }
        // Going back reloads the connection list with the current id so that config stays loaded
        // in the form, then highlights its row in entryentity.
        if (BTN_PREV.equals(key)) {
            String dbType = this.getPageCache().get("datasource_dbType");
            String defaultPort = this.getPageCache().get("datasource_defaultPort");
            String dbId = (String) this.getModel().getValue("id");
            if (innitDbList(dbType, defaultPort, dbId)) {
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            if (!entryEntity.isEmpty()) {
                EntryGrid entEntry = this.getView().getControl("entryentity");
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject dy = entryEntity.get(i);
                    if (dbId.equals(String.valueOf(dy.get("dbid")))) {
                        entEntry.selectRows(i);
                        break;
                    }
                }
            }
            // If the header dbid differs from the config whose tables were picked, the cached
            // table name is blanked so an earlier table is not reselected.
            String newDbId = (String) this.getModel().getValue("dbid");
            String selectTableDb = this.getView().getPageCache().get("datasource_dbId_select");
            if (StringUtils.isNotEmpty(newDbId) && !newDbId.equals(selectTableDb)) {
                this.getPageCache().put("datasource_tableName", "");

            }
        }
        // Adding a connection blanks the form and clears the list selection; resetting the
        // row-click flag lets propertyChanged track edits again.
        if ("btn_adddb".equals(key)) {
            // 设置表单值
            clearDbConfig();
            EntryGrid entEntry = this.getView().getControl("entryentity");
            entEntry.selectRows(new int[]{}, 0);
            this.getModel().setDataChanged(false);
            this.getView().getPageCache().put("datasource_entryRowClick", "false");
        }
    }

    private void clearDbConfig() {
        // Resets the connection fields for a new entry: port returns to the type's default cached
        // in beforeBindData and charset to UTF-8, while an empty id marks the config as unsaved
        // for the next-button logic.
        String defaultPort = this.getPageCache().get("datasource_defaultPort");
        this.getModel().setValue("id", "");
        this.getModel().setValue("number", "");
        this.getModel().setValue("name", "");
        this.getModel().setValue("ip", "");
        this.getModel().setValue("port", defaultPort);
        this.getModel().setValue("dbname", "");
        this.getModel().setValue("username", "");
        this.getModel().setValue("pwd", "");
        this.getModel().setValue("dbcharset", "UTF-8");
        this.getModel().setValue("plugin", "");
        this.getModel().setValue("status", "");
        this.getModel().setDataChanged(false);
    }

    /**
     * 加载连接配置列表
     *
     * @param dbType
     * @param defaultPort
     * @param dbId
     * @return boolean
     */
    private boolean innitDbList(String dbType, String defaultPort, String dbId) {
        // Rebuilds the connection list from active configs (status 1) of the given type, newest
        // modification first with id as tie-break. The header is filled from the row whose id
        // equals dbId, or from the first row when dbId is empty; when dbId matches no row the
        // header keeps its values. Returns true only when no config exists, after seeding dbtype
        // and port.
        this.getModel().deleteEntryData("entryentity");
        DynamicObject[] load = BusinessDataServiceHelper.load(DBCONFIG_FORMID, "id,number,name,dbtype,ip,username,characterset,port,dbname,other,status,picture,plugin,modifydatefield", new QFilter[]{new QFilter("status", QCP.equals, "1"), new QFilter("dbtype", QCP.equals, dbType)}, "modifydatefield desc ,id asc");
        if (load == null || load.length == 0) {
            this.getModel().setValue("dbtype", dbType);
            this.getModel().setValue("port", defaultPort);
            return true;
        }
        for (int i = 0; i < load.length; i++) {
            DynamicObject dym = load[i];
            int newRowIndex = this.getModel().createNewEntryRow("entryentity");
            this.getModel().setValue("dbid", dym.get("id"), newRowIndex);
            this.getModel().setValue("dbnamecf", dym.get("name"), newRowIndex);
            // Example: with dbId empty only i == 0 loads the header; with dbId "42" only the row
            // whose id prints as 42 does, wherever the ordering puts it.
            boolean needSetConfig =
                    (StringUtils.isNotEmpty(dbId) &&
                            dbId.equals(String.valueOf(dym.get("id")))) ||
                            (StringUtils.isEmpty(dbId) && i == 0);
            if (needSetConfig) {
                this.getModel().setValue("id", dym.get("id"));
                this.getModel().setValue("dbtype", dym.get("dbtype"));
                this.getModel().setValue("name", dym.get("name"));
                this.getModel().setValue("number", dym.get("number"));
                this.getModel().setValue("ip", dym.get("ip"));
                this.getModel().setValue("port", dym.get("port"));
                this.getModel().setValue("dbname", dym.get("dbname"));
                this.getModel().setValue("username", dym.get("username"));
                // The password field gets "*" instead of the stored secret; dbSourceRegister and
                // the btn_next update both treat "*" as keep the saved password.
                this.getModel().setValue("pwd", "*");
                this.getModel().setValue("dbcharset", dym.get("characterset"));
                this.getModel().setValue("plugin", dym.get("plugin"));
                this.getModel().setValue("status", dym.get("status"));
                this.getModel().setDataChanged(false);
            }
            this.getModel().setDataChanged(false);
        }
        return false;
    }


    /**
     * 必填参数校验
     *
     * @param evt
     * @return
     */
    private boolean parameterValidation(BeforeClickEvent evt) {
        // Returns true and cancels when any required connection field is empty; name and plugin
        // are not required here, and a blank name never counts as a duplicate in
        // duplicateNameCheck.
        if (StringUtils.isEmpty((String) this.getModel().getValue("ip")) ||
                StringUtils.isEmpty((String) this.getModel().getValue("port")) ||
                StringUtils.isEmpty((String) this.getModel().getValue("dbname")) ||
                StringUtils.isEmpty((String) this.getModel().getValue("username")) ||
                StringUtils.isEmpty((String) this.getModel().getValue("pwd")) ||
                StringUtils.isEmpty((String) this.getModel().getValue("dbcharset"))) {
            this.getView().showTipNotification("必填参数不可为空。");
            evt.setCancel(true);
            return true;
        }
        return false;
    }


    /**
     * 检查数据源连接
     *
     * @param evt
     * @return
     */
    private boolean checkConnect(BeforeClickEvent evt) {

        // 编码补全
        complementNumber();
        // The number is filled before these checks so registration below, and the later table
        // listing, have a key. dbname and username are screened for characters and keywords that
        // would change the connection parameters.
        if (checkXSSLeak("dbname") || checkXSSLeak("username")) {
            evt.setCancel(true);
            return true;
        }
        // Port arrives as text; a non-numeric or out-of-range value stops here with a tip from
        // portCheck.
        String portStr = this.getModel().getValue("port").toString();
        boolean port = portCheck(portStr);
        if (!port) {
            evt.setCancel(true);
            return true;
        }
        if (!ipCheck(this.getModel().getValue("ip").toString())) {
            evt.setCancel(true);
            return true;
        }
        // Registration serves as the real connection test, and its outcome also sets the status
        // field to "1" or "0".
        boolean isRegister = dbSourceRegisterWithTimeout();
        if (!isRegister) {
            evt.setCancel(true);
            return true;
        }
        return false;
    }

    /**
     * ip格式校验
     *
     * @param ip
     * @return
     */
    private boolean ipCheck(String ip) {

        try {
            // The address passes when IPWhiteListUtil accepts it as either an IPv4 or an IPv6
            // address; otherwise a format tip is shown and false is returned.
            boolean validIpAddress = IPWhiteListUtil.isValidIpAddress(ip);
            boolean validIpV6Address = IPWhiteListUtil.isValidIpV6Address(ip);
            if (validIpAddress || validIpV6Address) {
                return true;
            }
            this.getView().showTipNotification("IP地址格式不正确。");
            return false;
        } catch (Exception e) {
            return true;
        }

    }


    private boolean dbSourceRegisterWithTimeout() {
        // Throttles attempts per global session: the count in CacheUtils starts at 1 and is
        // written back with a timeout of 60 on each attempt. Trace: attempts one through seven are
        // allowed; on the eighth the stored value is 7, which exceeds 6, so it is refused without
        // registering.
        String s = CacheUtils.get("datasource_register_frequency", RequestContext.get().getGlobalSessionId());
        if (s != null && Integer.parseInt(s) > 6) {
            this.getView().showTipNotification("请求太频繁，请一分钟后再试。");
            return false;
        }
        int timeout = 60;
        int times = 1;
        if (s != null) {
            times = Integer.parseInt(s) + 1;
        }
        CacheUtils.set("datasource_register_frequency", RequestContext.get().getGlobalSessionId(), String.valueOf(times), timeout);
        // The registration runs on the shared single-thread pool while this thread waits up to 10
        // seconds; on timeout or any other error the task is cancelled with interruption and
        // status becomes "0".
        Future<Boolean> future = threadPool.submit(this::dbSourceRegister);
        try {
            Boolean b = future.get(10, TimeUnit.SECONDS);
            this.getModel().setValue("status", Boolean.TRUE.equals(b) ? "1" : "0");
            if (!b) {
                this.getView().showTipNotification("连接失败，请检查各项配置。");
            }
            return b;
        } catch (TimeoutException e) {
            future.cancel(true);
            this.getModel().setValue("status", "0");
            this.getView().showTipNotification("连接超时，请检查网络或配置。");
            logger.error("数据源注册超时", e);
            return false;
        } catch (Exception e) {
            future.cancel(true);
            this.getModel().setValue("status", "0");
            this.getView().showTipNotification("连接失败，请检查配置。");
            logger.error("数据源注册异常", e);
            return false;
        }
    }


    /**
     * 补全编码
     */
    private void complementNumber() {
        // Keeps an existing number; otherwise builds cbi_ext_ plus a type tag, an underscore and a
        // random code. dbtype 6, 5 and 2 give mys, pgs and ora; any other dbtype leaves the tag
        // empty, giving cbi_ext__ followed by the code.
        String number = (String) this.getModel().getValue("number");
        if (StringUtils.isNotEmpty(number)) {
            return;
        }
        String prefix = "cbi_ext_";
        String dbtype = this.getModel().getValue("dbtype").toString();
        String type = "";
        switch (dbtype) {
            case "6":
                type = "mys";
                break;
            case "5":
                type = "pgs";
                break;
            case "2":
                type = "ora";
                break;
        }

        number = generateRandomCode();
        number = prefix + type + "_" + number;
        this.getModel().setValue("number", number);
    }

    private String generateRandomCode() {
        // The code is today's date as eight yyyyMMdd digits followed by six lowercase letters
        // drawn with SecureRandom, 14 characters in all; two codes from the same day differ only
        // in those letters.
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String letters = "abcdefghijklmnopqrstuvwxyz";

        StringBuilder randomPart = new StringBuilder();
        randomPart.append(date);

        SecureRandom secureRandom = new SecureRandom();
        for (int i = 0; i < 6; i++) {
            int index = secureRandom.nextInt(letters.length());
            randomPart.append(letters.charAt(index));
        }

        return randomPart.toString();
    }

    /**
     * 注册数据源到db数据路由
     */
    private boolean dbSourceRegister() {
        // Runs on the pool thread. It copies only the connection fields into a new object of the
        // same type, so the service receives a separate object and the form entity keeps its "*"
        // password. Any exception from the password lookup or the registration yields false.
        String dbKey = (String) this.getModel().getValue("id");
        // 复制当前配置，密码为*时取已保存的密码
        DynamicObject config = this.getModel().getDataEntity();
        DynamicObject configNew = new DynamicObject(config.getDynamicObjectType());
        configNew.set("number", config.get("number"));
        configNew.set("dbtype", config.get("dbtype"));
        configNew.set("ip", config.get("ip"));
        configNew.set("port", config.get("port"));
        configNew.set("dbname", config.get("dbname"));
        configNew.set("username", config.get("username"));
        Object dwpStr = config.get("pwd");
        configNew.set("pwd", dwpStr);
        // Only an edited config, with a non-empty id that parses as a long, whose password is
        // still "*" needs the stored value; if no row matches, the copy keeps "*".
        if (StringUtils.isNotEmpty(dbKey) && "*".equals(dwpStr)) {
            try {
                QFilter qfilter = new QFilter("id", QCP.equals, Long.parseLong(dbKey));
                DynamicObjectCollection resultDy = QueryServiceHelper.query(DBCONFIG_FORMID, "id,name,pwd", new QFilter[]{qfilter});
                if (resultDy != null && !resultDy.isEmpty()) {
                    configNew.set("pwd", resultDy.get(0).get("pwd"));
                }
            } catch (Exception e) {
                logger.error("数据源注册失败,密码错误", e);
                return false;

            }
        }
        DBSourceService dbSourceService = new DBSourceService();
        boolean isSuccess;
        try {
            dbSourceService.doRegisterDbSource(configNew);
            isSuccess = true;
        } catch (Exception e) {
            isSuccess = false;
            logger.error("数据源注册失败", e);
        }

        return isSuccess;
    }

    /**
     * Delegates the duplicate check to the service; a non-null result is the message that
     * beforeClick shows before cancelling.
     */
    private String checkSameDataSourceNew() {
        DynamicObject config = this.getModel().getDataEntity();
        DBSourceService dbSourceService = new DBSourceService();
        return dbSourceService.checkSameDataSource(config);
    }


    /**
     * 检查数据源是否重复
     *
     * @return
     */
    private boolean checkSameDataSource() {
        // Looks for another config with the same type, ip, port and database name; when editing,
        // the config's own id is excluded so saving it unchanged is not flagged. Only the most
        // recently modified match is fetched, and its name goes into the tip. Port and id must
        // parse as longs here.
        String dbType = this.getModel().getValue("dbtype").toString();
        String ip = this.getModel().getValue("ip").toString();
        String port = this.getModel().getValue("port").toString();
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("dbtype", QCP.equals, dbType));
        filters.add(new QFilter("ip", QCP.equals, ip));
        filters.add(new QFilter("port", QCP.equals, Long.parseLong(port)));
        String dbName = this.getModel().getValue("dbname").toString();
        filters.add(new QFilter("dbname", QCP.equals, dbName));
        String id = (String) this.getModel().getValue("id");
        // 编辑数据源则添加id过滤
        if (StringUtils.isNotEmpty(id)) {
            filters.add(new QFilter("id", QCP.not_equals, Long.parseLong(id)));
        }
        QFilter[] qFilters = filters.toArray(new QFilter[0]);
        DynamicObjectCollection existedDataSource = QueryServiceHelper.query(DBCONFIG_FORMID, "name", qFilters, "modifydatefield desc", 1);
        if (existedDataSource.size() > 0) {
            this.getView().showTipNotification("该数据源配置已存在，数据源名称为：" + existedDataSource.get(0).getString("name"));
            return true;
        }
        return false;
    }


    /**
     * 检查名称是否重复
     */
    private boolean duplicateNameCheck() {
        // Blank names never count as duplicates. For a new config any record with the name is a
        // clash; when editing, only records with a different id are. Example: editing id 42 named
        // Sales, with Sales stored only under 42, returns false; another Sales row under 43
        // returns true.
        Object nameObj = this.getModel().getValue("name");
        Object idObj = this.getModel().getValue("id");
        if (nameObj == null || StringUtils.isBlank(nameObj.toString())) {
            return false;
        }
        String name = nameObj.toString();
        String dbKey = idObj != null ? idObj.toString() : null;
        QFilter qfilter = new QFilter("name", QCP.equals, name);
        DynamicObjectCollection resultDy = QueryServiceHelper.query(DBCONFIG_FORMID, "id,name", new QFilter[]{qfilter});

        if (StringUtils.isBlank(dbKey)) {
            return CollectionUtils.isNotEmpty(resultDy);
        } else {
            for (DynamicObject dy : resultDy) {
                String recordId = String.valueOf(dy.getLong("id"));
                if (!recordId.equals(dbKey)) {
                    return true;
                }
            }
            return false;
        }
    }


    /**
     * 端口范围 0-65535
     *
     * @param port
     * @return
     */
    private boolean portCheck(String port) {
        // Example: "3306" passes, "70000" shows the range tip and "abc" the number tip, and both
        // failures return false; negative values also fail the range check.
        try {
            int portInt = Integer.parseInt(port);
            if (portInt < 0 || portInt > 65535) {
                this.getView().showTipNotification("端口号范围0-65535。");
                return false;
            }
            return true;
        } catch (NumberFormatException e) {
            this.getView().showTipNotification("请输入正确端口号");
            return false;
        }
    }


    private boolean checkXSSLeak(String name) {
        // Returns true when the named field holds characters or keywords that DataSourceUtil flags
        // as connection parameters, naming the field in the tip by the control's display name.
        String value = this.getModel().getValue(name).toString();
        TextEdit control = this.getControl(name);
        String displayName = control.getDisplayName().toString();
        if (DataSourceUtil.containsIllegalCharacters(value)) {
            this.getView().showTipNotification(displayName + "格式无效，请确保名称不为空且不包含 ?、=、& 等用于连接参数的特殊字符。");
            return true;
        }
        if (DataSourceUtil.containsDangerousKeywords(value)) {
            this.getView().showTipNotification(displayName + "检测到不安全的连接参数。为防止潜在的远程代码执行风险，系统已禁止此参数，请将其从配置中移除。");
            return true;
        }
        return false;
    }


    @Override
    public void click(EventObject evt) {
        // Runs only when beforeClick was not cancelled, so reaching the tab switch means every
        // next-button check passed; the previous button returns to the connection tab.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_NEXT.equals(key)) {
            Tab tab = this.getControl("tabap");
            tab.activeTab("selectfield");


        }
        if (BTN_PREV.equals(key)) {
            Tab tab = this.getControl("tabap");
            tab.activeTab("dbconfig");
        }

    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Swaps which footer buttons are visible: the connection tab shows cancel, connect test
        // and next, and the field tab shows previous and finish.
        String tabKey = tabSelectEvent.getTabKey();
        if ("dbconfig".equals(tabKey)) {
            this.getView().setVisible(true, BTN_CANCEL, "connectcheck", BTN_NEXT);
            this.getView().setVisible(false, BTN_PREV, BTN_FINSH);

        }
        if (TAB_SELECTFIELD.equals(tabKey)) {
            this.getView().setVisible(true, BTN_PREV, BTN_FINSH);
            this.getView().setVisible(false, BTN_CANCEL, "connectcheck", BTN_NEXT);
            // 如果库改变了，字段要重新加载
            String selectDbname = (String) this.getPageCache().get("datasource_selectDbname");
            String dbname = (String) this.getModel().getValue("dbname");
            if (!dbname.equals(selectDbname) ||
                    !String.valueOf(this.getModel().getValue("id")).equals(this.getPageCache().get("datasource_dbId_select"))) {
                clearEntEntry();
                initDbEntEntry();
            }

        }
    }

    /**
     * 根据表动态加载字段
     *
     * @param tableName
     */
    private void initFieldEntry(String tableName) {
        // Clears the field grid and the field cards and resets the counter before loading, so
        // switching tables never mixes fields. Each column's display name is its comment, or its
        // name when the comment is blank, and its type comes from formatDataType. An empty table
        // name leaves both grids empty.
        Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
        selectdeNumberLabel.setText("已选（0/" + MAX_FIELD_SIZE + "）");
        this.getModel().deleteEntryData("field_card_entry");
        this.getModel().deleteEntryData("entfieldentry");
        String dbKey = String.valueOf(this.getModel().getValue("number"));
        if (StringUtils.isNotEmpty(tableName)) {
            List<FieldInfo> fieldInfos = this.dbSourceService.getFieldInfo(dbKey, tableName);
            for (FieldInfo fieldInfo : fieldInfos) {
                int newEntryRow = this.getModel().createNewEntryRow(ENT_FIELD_ENTRY);
                this.getModel().setValue(FIELD_NAME, StringUtils.isBlank(fieldInfo.getFieldComment()) ? fieldInfo.getFieldName() : fieldInfo.getFieldComment(), newEntryRow);
                this.getModel().setValue(FIELD_NUMBER, fieldInfo.getFieldName(), newEntryRow);
                this.getModel().setValue(FIELD_REMARKS, fieldInfo.getFieldComment(), newEntryRow);
                this.getModel().setValue(FIELD_TYPE, formatDataType(fieldInfo.getJDBCDataType()), newEntryRow);
                logger.info("DbSource_fieldInfo:{}", JSON.toJSONString(fieldInfo));
            }
        }

    }

    /**
     * 校验已选字段，至少需要一个数值类型字段
     */
    private void checkFieldSettingEntry(BeforeClickEvent evt) {
        // Cancels finish when no field row is selected or when none of the selected rows has type
        // NUM. Example: selecting a TEXT and a NUM column passes; selecting only TEXT columns
        // shows the numeric-field tip.
        EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
        int[] selectRows = entFieldEntry.getSelectRows();
        if (selectRows != null && selectRows.length != 0) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
            List<DynamicObject> selectRowsData = new ArrayList<>(16);
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = entryEntity.get(selectRow);
                selectRowsData.add(dynamicObject);
            }
            List<DynamicObject> collectNum = selectRowsData.stream().filter(item -> "NUM".equals(item.getString(FIELD_TYPE))).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(collectNum)) {
                this.getView().showTipNotification("至少要有一个数值类型的字段。");
                evt.setCancel(true);
                return;
            }
            return;
        }
        this.getView().showTipNotification("请选择至少一个字段");
        evt.setCancel(true);

    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        // One handler serves three grids, told apart by entry key: clicking a saved connection
        // reloads the form from storage, clicking a table loads its fields, and clicking in the
        // field grid keeps the field cards in step with the selection.
        String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
        int row = evt.getRow();
        // 设置表单值
        if ("entryentity".equals(entryKey)) {
            cancelFieldTip();
            // The row-click flag makes propertyChanged ignore the field writes below, so loading a
            // saved config is not recorded as a user edit.
            this.getView().getPageCache().put("datasource_dbConfig_changed", "false");
            this.getView().getPageCache().put("datasource_entryRowClick", "true");
            this.getModel().setDataChanged(false);
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            if (entryRowCount <= 0) {
                return;
            }
            EntryGrid entEntry = this.getView().getControl("entryentity");
            int[] selectRows = entEntry.getSelectRows();
            if (selectRows.length == 0) {
                return;
            }
            // The dbid column holds the config id as text; it is parsed to a long and only an
            // active config with that id is loaded.
            String dbKey = (String) this.getModel().getValue("dbid", selectRows[0]);
            DynamicObject[] load = BusinessDataServiceHelper.load(DBCONFIG_FORMID, "id,number,name,dbtype,ip,username,characterset,port,dbname,other,status,picture,plugin", new QFilter[]{new QFilter("status", QCP.equals, "1"), new QFilter("id", QCP.equals, Long.parseLong(dbKey))});
            DynamicObject dbCf = load[0];
            this.getModel().setValue("id", dbCf.get("id"));
            this.getModel().setValue("dbtype", dbCf.get("dbtype"));
            this.getModel().setValue("name", dbCf.get("name"));
            this.getModel().setValue("ip", dbCf.get("ip"));
            this.getModel().setValue("number", dbCf.get("number"));
            this.getModel().setValue("port", dbCf.get("port"));
            this.getModel().setValue("dbname", dbCf.get("dbname"));
            this.getModel().setValue("username", dbCf.get("username"));
            // As in innitDbList, the stored password is not shown and the field gets "*".
            this.getModel().setValue("pwd", "*");
            this.getModel().setValue("dbcharset", dbCf.get("characterset"));
            this.getModel().setValue("plugin", dbCf.get("plugin"));
            this.getModel().setValue("status", dbCf.get("status"));
        }
        if ("dbentry".equals(entryKey)) {
            int entryRowCount = this.getModel().getEntryRowCount("dbentry");
            if (entryRowCount <= 0) {
                return;
            }
            EntryGrid entEntry = this.getView().getControl("dbentry");
            int[] selectRows = entEntry.getSelectRows();
            if (selectRows.length == 0) {
                return;
            }
            String tableName = (String) this.getModel().getValue(ENT_TABLE_NAME, selectRows[0]);
            // These cache entries record which table, config id and database name the field grid
            // was built from; tabSelected, the next button and assembleDataSource read them back.
            this.getView().getPageCache().put("datasource_tableName", tableName);
            this.getView().getPageCache().put("datasource_dbId_select", (String) this.getModel().getValue("id"));
            this.getPageCache().put("datasource_selectDbname", String.valueOf(this.getModel().getValue("dbname")));
            initFieldEntry(tableName);
        }

        // 字段勾选变化时同步字段预览
        if (ENT_FIELD_ENTRY.equals(entryKey)) {
            // A row index other than -1 means the selection was changed from the grid; row -1 is
            // handled by the else branch below.
            if (row != -1) {
                EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
                int[] selectRows = entFieldEntry.getSelectRows();
                if (selectRows != null && selectRows.length > 0) {
                    // More than 1000 selected rows are trimmed to the first 1000 in array order,
                    // and the selection is read again before syncing the cards.
                    if (selectRows.length > MAX_FIELD_SIZE) {
                        this.getView().showTipNotification("最多支持接入" + MAX_FIELD_SIZE + "个字段");
                        entFieldEntry.selectRows(Arrays.copyOf(selectRows, MAX_FIELD_SIZE), -1);
                    }
                    int[] selectRowsNew = entFieldEntry.getSelectRows();
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
                    int unExistCount = 0;
                    DynamicObjectCollection fieldCardEntry = this.getModel().getEntryEntity("field_card_entry");
                    HashSet<String> entFieldNumberSet = new HashSet<>(8);
                    // Adds a card for each selected field not already on a card, matching by field
                    // number, and records its grid row index so afterDoOperation can restore the
                    // selection later.
                    for (int selectRowIndex : selectRowsNew) {
                        DynamicObject entField = entryEntity.get(selectRowIndex);
                        entFieldNumberSet.add(entField.getString(FIELD_NUMBER));
                        boolean isExist = false;
                        for (DynamicObject dynamicObject : fieldCardEntry) {
                            if (dynamicObject.getString("selected_field_number").equals(entField.getString(FIELD_NUMBER))) {
                                isExist = true;
                                break;
                            }
                        }
                        if (!isExist) {
                            int rowIndex = this.getModel().createNewEntryRow("field_card_entry");
                            String fieldName = entField.getString(FIELD_NAME);
                            this.getModel().setValue("selected_field_name", fieldName, rowIndex);
                            this.getModel().setValue("selected_field_number", entField.getString(FIELD_NUMBER), rowIndex);
                            this.getModel().setValue("rowindex", selectRowIndex, rowIndex);
                            this.getModel().setValue("selected_field_type", entField.getString("fieldtype"), rowIndex);
                        }
                    }
                    // 删除字段预览
                    fieldCardEntry = this.getModel().getEntryEntity("field_card_entry");

                    // Walks backwards so deleting a card does not shift the indexes still to be
                    // visited; any card whose field is no longer selected is removed.
                    for (int i = fieldCardEntry.size() - 1; i >= 0; i--) {
                        DynamicObject dynamicObject = fieldCardEntry.get(i);
                        String fieldNumber = dynamicObject.getString("selected_field_number");
                        if (!entFieldNumberSet.contains(fieldNumber)) {
                            this.getModel().deleteEntryRow("field_card_entry", i);
                        }
                    }

                    // The counter shows the card count out of 1000, or a tip when the count still
                    // exceeds the cap.
                    int entrySize = fieldCardEntry.size();
                    if (entrySize > MAX_FIELD_SIZE) {
                        this.getView().showTipNotification("最多支持接入" + MAX_FIELD_SIZE + "个字段");
                    } else {
                        Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
                        selectdeNumberLabel.setText(String.format("已选（%d/" + MAX_FIELD_SIZE + "）", unExistCount + entrySize));
                    }
                } else {
                    // An empty selection clears every card and resets the counter to zero.
                    Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
                    selectdeNumberLabel.setText("已选（0/" + MAX_FIELD_SIZE + "）");
                    this.getModel().deleteEntryData("field_card_entry");
                }

            } else {
                // 按字段预览重新勾选字段
                DynamicObjectCollection fieldCardEntryData = this.getModel().getEntryEntity("field_card_entry");
                // With row -1 the grid selection is rebuilt from the cards: each field row whose
                // number appears on a card is selected, and nothing is selected when no row
                // matches.
                List<String> unExistFieldNumbers = fieldCardEntryData.stream().map(dynamicObject -> {
                    return dynamicObject.getString("selected_field_number");
                }).collect(Collectors.toList());
                DynamicObjectCollection entFieldEntry = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
                List<Integer> needSelectRows = new ArrayList<>(16);
                for (int i = 0; i < entFieldEntry.size(); i++) {
                    DynamicObject dynamicObject = entFieldEntry.get(i);
                    if (unExistFieldNumbers.contains(dynamicObject.getString(FIELD_NUMBER))) {
                        needSelectRows.add(i);
                    }
                }
                if (CollectionUtils.isNotEmpty(needSelectRows)) {
                    EntryGrid entFieldEntryGrid = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
                    entFieldEntryGrid.selectRows(needSelectRows.stream().mapToInt(Integer::intValue).toArray(), 1);
                }
            }

        }
    }

    /**
     * 字段类型转换
     *
     * @param jdbcType
     * @return 字段类型，jdbcType为0时返回TEXT
     */
    private String formatDataType(int jdbcType) {
        // A JDBC type of 0 maps to TEXT and every other code goes to SqlTypeClassifierUtil;
        // elsewhere in this form only the value NUM counts as numeric.
        if (jdbcType == 0) {
            return "TEXT";
        }
        return SqlTypeClassifierUtil.classify(jdbcType);
    }

    /**
     * 清空各表格数据
     */
    private void clearEntEntry() {
        // Empties the table grid and everything built from it, the field grid and the cards, so
        // initDbEntEntry can refill rows by index.
        this.getModel().deleteEntryData("dbentry");
        this.getModel().deleteEntryData("entfieldentry");
        this.getModel().deleteEntryData("field_card_entry");
    }

    /**
     * 操作执行前处理
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("deletecardentry".equals(operateKey)) {
            // deletecardentry removes the current card row; afterDoOperation then recounts the
            // cards and reselects the field grid.
            int selectRowIndex = this.getModel().getEntryCurrentRowIndex("field_card_entry");
            this.getModel().deleteEntryRow("field_card_entry", selectRowIndex);
        }
        if ("btn_adddb".equals(operateKey)) {
            this.getModel().setDataChanged(false);
            cancelFieldTip();
        }
        if ("btn_finsh".equals(operateKey)) {
            // The loading mask stays until the view closes on success or hideLoading runs in
            // afterDoOperation's failure path.
            this.getView().showLoading(new LocaleString("正在新增数据源数据，请稍后..."));
        }


        if ("deldbconfigentry".equals(operateKey)) {
            // Only a saved config can be deleted.
            String dbIdStr = (String) this.getModel().getValue("id");
            if (StringUtils.isEmpty(dbIdStr)) {
                args.setCancel(true);
                return;
            }
            // A config referenced by any cbi_datasource row through dbconfigid cannot be deleted.
            long dbId = Long.parseLong(dbIdStr);
            // 校验该连接配置是否被数据源引用
            QFilter qfilter = new QFilter("dbconfigid", QCP.equals, dbId);
            DynamicObjectCollection resultDy = QueryServiceHelper.query("cbi_datasource", "id,name", new QFilter[]{qfilter});

            // Unreferenced configs: when the id has no stored row only the grid row is removed;
            // otherwise the user is asked to confirm, with the id and number kept in the page
            // cache for confirmCallBack. The operation itself is cancelled on every path through
            // this branch.
            if (resultDy == null || resultDy.size() == 0) {
                // 未被使用
                QFilter qFilter1 = new QFilter("id", QCP.equals, dbId);
                DynamicObject dbConfigBase = QueryServiceHelper.queryOne("chatbi_dbconfig_base", "number,id", new QFilter[]{qFilter1});
                if (dbConfigBase == null) {
                    int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                    this.getModel().deleteEntryRow("entryentity", rowIndex);
                    this.getView().showSuccessNotification("连接配置删除成功。");
                    args.setCancel(true);
                    return;
                }
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("datasetDbConfig_deleteEntryId_callBack", this);
                String messageStr = "连接配置删除后将无法恢复，确定要删除该配置吗？";
                this.getView().getPageCache().put("datasetDbConfig_deleteEntryId_callBack_value", String.valueOf(dbId));
                this.getView().getPageCache().put("datasetDbConfig_deleteEntryNumber_callBack_value", (String) dbConfigBase.get("number"));
                this.getView().showConfirm(messageStr, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                args.setCancel(true);
                return;
            }
            if (resultDy.size() == 1) {
                String messageStr = String.format("连接配置已被%s数据源引用，不允许删除。", resultDy.get(0).get("name"));
                this.getView().showTipNotification(messageStr);
                args.setCancel(true);
                return;
            }
            // With several referencing data sources the names are joined as 【A】、【B】、【C】, the last
            // without the trailing separator.
            StringBuilder schemeNameStr = new StringBuilder();
            for (int i = 0; i < resultDy.size(); i++) {
                DynamicObject dynamicObject = resultDy.get(i);
                String endStr = (resultDy.size() - 1) == i ? "】" : "】、";
                schemeNameStr.append("【").append(dynamicObject.getString("name")).append(endStr);
            }
            String messageStr = String.format("连接配置已被%s数据源引用，不允许删除。", schemeNameStr);
            this.getView().showTipNotification(messageStr);
            args.setCancel(true);

        }

    }

    private void cancelFieldTip() {
        // Shows empty tips marked successful on port and ip, replacing any warning tips
        // propertyChanged put on those fields.
        boolean isSuccess = true;
        FieldTip portTip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "port", "");
        FieldTip ipTip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "ip", "");
        portTip.setSuccess(isSuccess);
        this.getView().showFieldTip(portTip);
        ipTip.setSuccess(isSuccess);
        this.getView().showFieldTip(ipTip);
    }

    /**
     * 操作执行后处理
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After beforeDoOperation removed a card, the counter is recounted and the field selection
        // is rebuilt from each remaining card's stored row index, focusing the first. Example:
        // cards made from rows 2 and 5 leave rows 2 and 5 selected.
        if ("deletecardentry".equals(operateKey)) {
            Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
            int fieldCardEntrySize = this.getModel().getEntryEntity("field_card_entry").size();
            selectdeNumberLabel.setText(String.format("已选（%d/" + MAX_FIELD_SIZE + "）", fieldCardEntrySize));
            EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
            entFieldEntry.selectRows(new int[]{}, -1);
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
        // Clearing the cards also resets the counter and drops the whole field grid selection so
        // both stay in step.
        if ("clearcard".equals(operateKey)) {
            this.getModel().deleteEntryData("field_card_entry");
            Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
            selectdeNumberLabel.setText("已选（0/" + MAX_FIELD_SIZE + "）");
            EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
            entFieldEntry.selectRows(new int[]{}, -1);
        }

        if ("bulk_replace".equals(operateKey)) {
            bulkReplace();
        }

        // Finish: returns the assembled data source and field metadata to the parent under
        // dataSourceList, with dataSetCreateSuccess true and the external source type, then
        // closes. Any exception hides the loading mask, shows a tip and reports
        // dataSetCreateSuccess false to the parent while the form stays open.
        if (BTN_FINSH.equals(operateKey)) {
            try {
                List<Map<String, Object>> sourceList = assembleSourceData();
                Map<String, Object> map = new HashMap<>(16);
                this.getModel().setDataChanged(false);
                map.put("dataSourceList", sourceList);
                map.put("dataSetCreateSuccess", true);
                map.put("dataSourceType", SourceTypeEnum.EXTERNAL_SOURCE.getValue());

                this.getView().returnDataToParent(map);
                this.getView().close();
            } catch (Exception e) {
                this.getView().hideLoading();
                this.getView().showTipNotification("新增数据源失败。");
                logger.error("DbSourceFormPlugin  afterDoOperation 新增数据源-数据库类型-失败", e);
                Map<String, Object> map = new HashMap<>(2);
                map.put("dataSetCreateSuccess", false);
                this.getView().returnDataToParent(map);
            }

        }
        // Next: persists the connection config after beforeClick's checks passed. An edit with
        // unchanged values and a "*" password writes nothing, other edits update the row, and a
        // new config is inserted under a fresh id that is put back into the form.
        if (BTN_NEXT.equals(operateKey)) {

            String dbKey = (String) this.getModel().getValue("id");
            String id = (String) this.getModel().getValue("id");
            String dbtype = (String) this.getModel().getValue("dbtype");
            String name = (String) this.getModel().getValue("name");
            String number = (String) this.getModel().getValue("number");
            String ip = (String) this.getModel().getValue("ip");
            long port = Long.parseLong((String) this.getModel().getValue("port"));
            String dbname = (String) this.getModel().getValue("dbname");
            String username = (String) this.getModel().getValue("username");
            String dwpStr = (String) this.getModel().getValue("pwd");
            String dbcharset = (String) this.getModel().getValue("dbcharset");
            String plugin = (String) this.getModel().getValue("plugin");
            String status = (String) this.getModel().getValue("status");
            Date currentDate = new Date();
            long userId = RequestContext.get().getCurrUserId();
            // 编辑
            if (StringUtils.isNotEmpty(dbKey)) {
                long dbId = Long.parseLong(id);
                // 选择基础表数据
                DynamicObject load = BusinessDataServiceHelper.loadSingle(DBCONFIG_FORMID, new QFilter[]{new QFilter("id", QCP.equals, dbId)});
                // Every listed value must equal the stored record and the password must still be
                // "*" for the update to be skipped.
                if (load.get("name").equals(name) &&
                        load.get("ip").equals(ip) &&
                        load.get("port").equals(port) &&
                        load.get("dbname").equals(dbname) &&
                        load.get("username").equals(username) &&
                        load.get("dbcharset").equals(dbcharset) &&
                        load.get("plugin").equals(plugin) &&
                        "*".equals(dwpStr)
                ) {
                    return;
                }
                String updateSql;
                Object[] params;
                // A newly typed password is encrypted with Encrypters and written; otherwise the
                // second statement leaves out fpwd_enp so the stored password stays as it was.
                // Parameters follow the placeholders in order, with dbId last for the where
                // clause.
                if (StringUtils.isNotEmpty(dwpStr) && !"*".equals(dwpStr)) {
                    dwpStr = Encrypters.encode(dwpStr);
                    params = new Object[]{number, dbtype, ip, username,
                            dbcharset, port, dbname,
                            status, userId, currentDate, plugin,
                            dwpStr, name, dbId};
                    updateSql = "update t_cbi_dbconfig set fnumber = ? , fdbtype = ? , fip = ? , fusername = ? , fcharacterset = ? , fport = ? , fdbname = ? , fstatus = ? , " +
                            " fmodifier = ? , fmodifydate = ? , fplugin = ? , fpwd_enp = ? , fname  = ? where fid = ? ";
                } else {
                    params = new Object[]{number, dbtype, ip, username,
                            dbcharset, port, dbname,
                            status, userId, currentDate, plugin,
                            name, dbId};
                    updateSql = "update t_cbi_dbconfig set fnumber = ? , fdbtype = ? , fip = ? , fusername = ? , fcharacterset = ? , fport = ? , fdbname = ? , fstatus = ? , " +
                            " fmodifier = ? , fmodifydate = ? , fplugin  = ? , fname  = ? where fid = ? ";
                }
                DB.update(DBRoute.of("aidb"), updateSql, params);
                return;
            }
            // Values are appended in the exact order of DB_FIELD_ARRAY; the user id and current
            // time appear twice, once for the creator columns and once for the modifier columns.
            List<Object> rowList = new ArrayList<>(4);
            long dbId = ORM.create().genLongId(DBCONFIG_FORMID);
            rowList.add(dbId);
            rowList.add(number);
            rowList.add(name);
            rowList.add(dbtype);
            rowList.add(ip);
            rowList.add(username);
            rowList.add(dbcharset);
            rowList.add(port);
            rowList.add(dbname);
            rowList.add(status);
            rowList.add(userId);
            rowList.add(currentDate);
            rowList.add(userId);
            rowList.add(currentDate);
            rowList.add(Encrypters.encode(dwpStr));
            rowList.add(plugin);
            List<Object[]> tableData = new ArrayList<>(4);
            tableData.add(rowList.toArray());
            List<String> fieldStrList = Arrays.asList(DB_FIELD_ARRAY);
            List<String> symbolList = Arrays.asList(DB_SYMBOL_ARRAY);
            String insertSql = String.format("insert into %s (%s) values (%s)", "t_cbi_dbconfig", String.join(",", fieldStrList), String.join(",", symbolList));
            DB.executeBatch(DBRoute.of("aidb"), insertSql, tableData);
            // Writing the new id back makes later steps, such as assembleDataSource and the
            // previous button, treat the config as saved.
            this.getModel().setValue("id", dbId);
        }

    }

    /**
     * Wraps one map holding the data source fields and its field metadata into a single-element
     * list for the parent, and flags the insert as finished in the page cache.
     */
    private List<Map<String, Object>> assembleSourceData() {
        Map<String, Object> map = new HashMap<>(16);
        Map<String, Object> dataSources = assembleDataSource();
        List<Map<String, Object>> fields = assembleDsMetaData();
        map.put("dataSetCreate_dataSource", dataSources);
        map.put("dataSetCreate_dsMetaData", fields);
        getPageCache().put("insertFinishFlag", "true");
        List<Map<String, Object>> sourceList = new ArrayList<>(16);
        sourceList.add(map);
        return sourceList;
    }

    /**
     * The config id must already be set, as afterDoOperation for next does. The name comes from
     * the cached table name with all whitespace removed, so "sales order" becomes "salesorder"
     * before generateNextDataSourceName; with no table a fixed name is used.
     */
    private Map<String, Object> assembleDataSource() {
        Map<String, Object> dataSourceMap = new HashMap<>(16);
        dataSourceMap.put("number", createDataSetNumber());
        dataSourceMap.put("sourcetype", SourceTypeEnum.EXTERNAL_SOURCE.getValue());
        long dbKey = Long.parseLong((String) this.getModel().getValue("id"));
        dataSourceMap.put("dbconfigid", dbKey);
        String tableName = this.getView().getPageCache().get("datasource_tableName");
        dataSourceMap.put("tablename", tableName);
        String nameNew;
        if (StringUtils.isBlank(tableName)) {
            nameNew = "未命名数据源";
        } else {
            String name = tableName.replaceAll("\\s+", "");
            nameNew = DataSourceFieldValidatorUtil.generateNextDataSourceName(name);
        }
        dataSourceMap.put("name", nameNew);
        String iconPath = this.getPageCache().get("datasource_iconPath");
        dataSourceMap.put("picture", iconPath);
        return dataSourceMap;
    }

    /**
     * Builds one map per selected field row in selection order, numbering seq from 1. A page cache
     * entry stored under the field code, a Base64-serialised object, supplies display name, type
     * and index type; otherwise the field name and type are used and NUM fields become METRIC, all
     * others DIMENSION.
     */
    private List<Map<String, Object>> assembleDsMetaData() {
        // 获取左边字段选中的行
        EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
        int[] selectRows = entFieldEntry.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
        List<DynamicObject> selectRowsData = new ArrayList<>(16);
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entryEntity.get(selectRow);
            selectRowsData.add(dynamicObject);
        }
        int seq = 1;
        List<Map<String, Object>> fields = new ArrayList<>(selectRowsData.size());
        for (DynamicObject selectRow : selectRowsData) {
            String fieldCode = (String) selectRow.get(FIELD_NUMBER);
            String cacheEntry = this.getPageCache().get(fieldCode);
            String disPlayName;
            String fieldType;
            String indexType;
            if (StringUtils.isNotEmpty(cacheEntry)) {
                DynamicObject cacheEntryObj = (DynamicObject) SerializationUtils.deSerializeFromBase64(cacheEntry);
                disPlayName = (String) cacheEntryObj.get("displayname");
                fieldType = (String) cacheEntryObj.get("fieldtype");
                indexType = (String) cacheEntryObj.get("indextype");
            } else {
                disPlayName = (String) selectRow.get("fieldname");
                fieldType = (String) selectRow.get("fieldtype");
                indexType = "NUM".equals(selectRow.get("fieldtype")) ? "METRIC" : "DIMENSION";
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
     * Stores the dataset id under the page cache key that datasetDel reads, then writes the data
     * source row with status B followed by its field metadata rows.
     */
    private void insertData(Long datasetId) {
        this.getView().getPageCache().put("ods_datasetId_key_value", String.valueOf(datasetId));
        List<Object[]> dsMetaData = getDsMetaData(datasetId);
        String status = "B";
        insertDataSource(datasetId, status);
        insertDataSourceMeta(dsMetaData);
        getPageCache().put("insertFinishFlag", "true");
    }

    /**
     * Resolves each selected field as assembleDsMetaData does, but each row is an array in
     * DS_META_FIELD_ARRAY order: dataset id, a newly generated entry id, seq from 1, code, name,
     * display name, type, index type and generated code.
     */
    private List<Object[]> getDsMetaData(Long datasetId) {
        // 获取左边字段选中的行
        EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
        int[] selectRows = entFieldEntry.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
        List<DynamicObject> selectRowsData = new ArrayList<>(16);
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entryEntity.get(selectRow);
            selectRowsData.add(dynamicObject);
        }
        int seq = 1;
        List<Object[]> dsMetaData = new ArrayList<>(16);
        for (DynamicObject selectRow : selectRowsData) {
            String fieldCode = (String) selectRow.get(FIELD_NUMBER);
            String cacheEntry = this.getPageCache().get(fieldCode);
            String disPlayName;
            String fieldType;
            String indexType;
            if (StringUtils.isNotEmpty(cacheEntry)) {
                DynamicObject cacheEntryObj = (DynamicObject) SerializationUtils.deSerializeFromBase64(cacheEntry);
                disPlayName = (String) cacheEntryObj.get("displayname");
                fieldType = (String) cacheEntryObj.get("fieldtype");
                indexType = (String) cacheEntryObj.get("indextype");
            } else {
                disPlayName = (String) selectRow.get("fieldname");
                fieldType = (String) selectRow.get("fieldtype");
                indexType = "NUM".equals(selectRow.get("fieldtype")) ? "METRIC" : "DIMENSION";
            }
            List<Object> rows = new ArrayList<>(16);
            rows.add(datasetId);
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
     * Batch-inserts all metadata rows with one statement that has one placeholder per column.
     */
    private static void insertDataSourceMeta(List<Object[]> dsMetaData) {
        List<String> dsMetaFieldStrList = Arrays.asList(DS_META_FIELD_ARRAY);
        List<String> dsSymbolList = Arrays.asList(DS_SYMBOL_ARRAY8);
        String insertSql = String.format("insert into %s (%s) values (%s)", "t_cbi_datasource_meta", String.join(",", dsMetaFieldStrList), String.join(",", dsSymbolList));
        DB.executeBatch(DBRoute.of("aidb"), insertSql, dsMetaData);
    }

    /**
     * Values follow DATASET_FIELD_ARRAY order; the constant 1 fills the enable column, and the
     * user id fills both the modifier and the creator columns.
     */
    private void insertDataSource(long datasetId, String status) {
        List<Object> rowList = new ArrayList<>(16);
        Long userId = RequestContext.get().getCurrUserId();
        rowList.add(datasetId);
        rowList.add(userId);
        rowList.add(new Date());
        rowList.add(new Date());
        rowList.add(createDataSetNumber());
        rowList.add(status);
        rowList.add(userId);
        rowList.add(1);
        rowList.add(SourceTypeEnum.EXTERNAL_SOURCE.getValue());
        long dbKey = Long.parseLong((String) this.getModel().getValue("id"));
        rowList.add(dbKey);
        String tableName = this.getView().getPageCache().get("datasource_tableName");
        rowList.add(tableName);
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
        String insertSql1 = String.format("insert into %s (%s) values (%s)", "t_cbi_datasource", String.join(",", fieldStrList1), String.join(",", symbolList1));
        DB.executeBatch(DBRoute.of("aidb"), insertSql1, tableData1);
    }


    /**
     * 生成数据集编码
     * <p>
     * 规则：ds+当前日期(yyyyMMdd)+三位序号
     *
     * @return 数据集编码
     */
    private String createDataSetNumber() {
        // Finds the highest existing number containing ds plus today's yyyyMMdd, taking the first
        // row in descending order, strips the prefix and adds one. Example: a last number ending
        // in 007 gives one ending in 008, and no match gives 001.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String prefix = String.format("%s%s", "ds", dateFormat.format(new Date()));

        String sql = "select fnumber from t_gai_cbi_dataset where fnumber like '%" + prefix + "%' order by fnumber desc";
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
     * Deletes the rows for the dataset id that insertData cached from the three dataset tables;
     * does nothing when no id was cached.
     */
    private void datasetDel() {
        if (this.getView().getPageCache().get("ods_datasetId_key_value") == null) {
            return;
        }
        long datasetId = Long.parseLong(this.getView().getPageCache().get("ods_datasetId_key_value"));
        String deleteSql1 = String.format("DELETE FROM %s WHERE fid = %s",
                "t_gai_cbi_dataset", datasetId);
        DB.execute(DBRoute.of("aidb"), deleteSql1);
        String deleteSql2 = String.format("DELETE FROM %s WHERE fid = %s",
                "t_gai_cbi_dataset_l", datasetId);
        DB.execute(DBRoute.of("aidb"), deleteSql2);
        String deleteSql3 = String.format("DELETE FROM %s WHERE fid = %s",
                "t_gai_cbi_dataset_meta", datasetId);
        DB.execute(DBRoute.of("aidb"), deleteSql3);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Connection edits mark the config as changed unless the page cache's row-click flag is
        // "true" from entryRowClick. Port and ip edits also get an inline tip, and a dbname edit
        // reruns the name duplicate check.
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        String isEntryRowClick = this.getView().getPageCache().get("datasource_entryRowClick");
        if (!"true".equals(isEntryRowClick) && (
                "ip".equals(name) ||
                        "port".equals(name) ||
                        "dbname".equals(name) ||
                        "username".equals(name) ||
                        "pwd".equals(name) ||
                        "dbcharset".equals(name) ||
                        "plugin".equals(name)

        )) {
            this.getView().getPageCache().put("datasource_dbConfig_changed", "true");

            if ("port".equals(name)) {
                String tip = "端口设置不正确,请修改";
                boolean isSuccess = true;
                // Example: "8080" gives a success tip, "70000" the range message and "80a" the
                // digits-only message.
                String newPortValue = e.getChangeSet()[0].getNewValue().toString();
                try {
                    int portInt = Integer.parseInt(newPortValue);
                    if (portInt < 0 || portInt > 65535) {
                        tip = "端口号范围0-65535,请修改。";
                        isSuccess = false;
                    }
                } catch (Exception ex) {
                    tip = "只允许输入数字";
                    isSuccess = false;
                }
                FieldTip portTip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "port", tip);
                portTip.setSuccess(isSuccess);
                this.getView().showFieldTip(portTip);
                return;
            }
            if ("ip".equals(name)) {
                FieldTip ipTip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "ip", "只允许大小写字母、数字、中文、点(.)，短横线(-)，斜杠(/) 冒号(:)");
                String newIpValue = e.getChangeSet()[0].getNewValue().toString();
                if (newIpValue.matches("^[a-zA-Z0-9\\u4e00-\\u9fa5./:-]+$")) {
                    ipTip.setSuccess(true);
                }
                this.getView().showFieldTip(ipTip);
                return;
            }
            if ("dbname".equals(name)) {
                if (duplicateNameCheck()) {
                    this.getView().showTipNotification("数据源名称重复，请修改。");
                    return;
                }
            }
        }

    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The bulk replace dialog returns a map of old display name to new one; each field
        // settings row whose display name is a key gets the mapped value.
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("gai_cbi_dataset_bulkrep".equalsIgnoreCase(actionId)) {
            Object returnData = evt.getReturnData();
            if (returnData != null) {
                ObjectMapper objectMapper = new ObjectMapper();
                Map<String, String> replacemap = objectMapper.convertValue(returnData, Map.class);
                DynamicObjectCollection fieldmeta = this.getModel().getEntryEntity(FIELD_SETTING_ENTRY);
                IntStream.range(0, fieldmeta.size()).forEach(i -> {
                    if (replacemap.containsKey(this.getModel().getValue("displayname", i).toString())) {
                        this.getModel().setValue("displayname", replacemap.get(this.getModel().getValue("displayname", i).toString()), i);
                    }
                });
            }
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // On the field or table selection tab, closing with field cards present asks for
        // confirmation unless finish already set the insert flag or the user has confirmed once,
        // and the close is cancelled until then.
        super.beforeClosed(e);
        Tab tab = getControl("tabap");
        String currentTab = tab.getCurrentTab();
        if (TAB_SELECTFIELD.equals(currentTab) || "selecttable".equals(currentTab)) {
            DynamicObjectCollection fieldCardEntry = this.getModel().getEntryEntity("field_card_entry");
            String isConfirmClose = (String) this.getView().getPageCache().get("isConfirmClose");
            String insertFinish = (String) this.getView().getPageCache().get("datasource_insertFlg");
            if (!"true".equals(insertFinish)
                    &&
                    fieldCardEntry != null &&
                    fieldCardEntry.size() > 0 &&
                    !"true".equals(isConfirmClose)
            ) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("callBack_save", this);
                String msg = "检测到您有更改内容，是否不保存直接退出？";
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                e.setCancel(true);
            }
        }

    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        String actionId = evt.getCallBackId();
        if ("callBack_save".equals(actionId)) {
            if (result == MessageBoxResult.Yes) {
                // The confirmation flag lets the repeated close pass the check in beforeClosed.
                this.getView().getPageCache().put("isConfirmClose", "true");
                this.getView().close();
            }
        }
        if ("datasetDbConfig_deleteEntryId_callBack".equals(actionId)) {
            if (result == MessageBoxResult.Yes) {

                // Deleting removes the grid row and the stored config, blanks the form, and
                // removes the data source route registered under the config number cached before
                // the prompt.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                this.getModel().deleteEntryRow("entryentity", rowIndex);
                String dbId = this.getView().getPageCache().get("datasetDbConfig_deleteEntryId_callBack_value");
                String deleteSql = String.format("DELETE FROM %s WHERE fid = %s", "t_cbi_dbconfig", Long.parseLong(dbId));
                DB.execute(DBRoute.of("aidb"), deleteSql);
                clearDbConfig();
                EntryGrid entEntry = this.getView().getControl("entryentity");
                entEntry.selectRows(new int[]{}, 0);
                this.getModel().setDataChanged(false);
                this.getView().getPageCache().put("datasource_entryRowClick", "false");

                String dbNumber = this.getView().getPageCache().get("datasetDbConfig_deleteEntryNumber_callBack_value");
                List<String> routeKeys = new ArrayList<>(16);
                routeKeys.add(dbNumber);
                DBSourceService dbSourceService = new DBSourceService();
                dbSourceService.destoryDataSource(routeKeys);
                // 删除外部连接配置则移除数据源路由
                this.getView().showSuccessNotification("连接配置删除成功。");
            }
        }
    }

    /**
     * 执行批量填入
     */
    private void bulkReplace() {
        // Collects the display names of the field settings entry and asks DataSetBalkReplaceUtil
        // for their illegal parts; the dialog opens only when some entry is non-empty, and it
        // receives the full list, empty entries included.
        DynamicObjectCollection fieldmeta = this.getModel().getEntryEntity(FIELD_SETTING_ENTRY);
        List<String> displayname = fieldmeta.stream().map(dynamicObject -> dynamicObject.getString("displayname")).collect(Collectors.toList());
        List<String> illegalStringList = DataSetBalkReplaceUtil.getIllegalStringList(displayname);
        List<String> collect = illegalStringList.stream().filter(s -> !s.isEmpty()).collect(Collectors.toList());
        if (collect.isEmpty()) {
            this.getView().showTipNotification("当前字段名称不存在非法字符。");
        } else {
            openBulkEditForm(illegalStringList);
        }
    }

    /**
     * 打开批量编辑表单
     * @param data 非法字段列表
     */
    private void openBulkEditForm(List<String> data) {
        // Height grows by 53 per illegal character from a base of 390 and is capped at 800: 3
        // characters give 549, 7 give 761, and from 8 on (814 and up) it stays at 800. The close
        // callback id matches the one closedCallBack checks.
        FormShowParameter parameter = new FormShowParameter();
        int illegalCharCount = DataSetBalkReplaceUtil.getIllegalCharList(data).size();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("780");
        int totalHeight = 390 + illegalCharCount * 53;
        if (totalHeight > 800) {
            totalHeight = 800;
        }
        styleCss.setHeight(String.valueOf(totalHeight));
        parameter.getOpenStyle().setInlineStyleCss(styleCss);
        parameter.setFormId("gai_cbi_dataset_bulkrep");
        parameter.setCaption("批量替换");
        parameter.setCloseCallBack(new CloseCallBack(this, "gai_cbi_dataset_bulkrep"));
        parameter.setCustomParam("data", data);
        this.getView().showForm(parameter);
    }

}
