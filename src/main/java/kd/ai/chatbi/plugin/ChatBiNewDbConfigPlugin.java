/*
 * Drives a three-step wizard for adding a database connection config: pick a database type on the
 * first tab, fill in connection fields on the second, then reach a finish tab. Tab changes go
 * through tabActivate, which updates a steps custom control and which navigation buttons are
 * visible. Clicking next runs a chain of checks (parameter characters, port range, duplicate name,
 * a live connection attempt, duplicate connection target, a service-level duplicate check). Only
 * when all pass does it copy the form's data entity into a new chatbi_dbconfig_base record, and
 * the click is cancelled at the first failure. The status field is shared connection state:
 * editing any other field resets it to "0", and a successful registration sets it to "1".
 */
package kd.ai.chatbi.plugin;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.ai.chatbi.common.DataSourceUtil;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.dbsource.DBSourceService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DBType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.CreateDateProp;
import kd.bos.entity.property.ModifyDateProp;
import kd.bos.entity.property.UserProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ChatBiNewDbConfigPlugin extends AbstractFormPlugin implements TabSelectListener {
    private static final Log logger = LogFactory.getLog(ChatBiDbConfigListPlugin.class);

    private static final String btnPrev = "btnprev";
    private static final String btnNext = "btnnext";
    private static final String btnConnectCheck = "connectcheck";
    private static final String btnDone = "done";
    /**
     * These three keys serve as both click-listener keys and switch labels in click, where each
     * maps to a DBType passed to settingDB.
     */
    private static final String mySQL = "mysql";
    private static final String oracle = "oracle";
    private static final String postgreSQl = "postgresql";
    private static final String flexpanelap1 = "flexpanelap1";
    private static final String CHATBI_DBCONFIG_BASE = "chatbi_dbconfig_base";
    private static final String NEW_DATASOURCE = "newdatasource";
    private static final String NEW_DATASET = "newdataset";
    /**
     * Form id of the dataset selection page; newDataSet also uses it as the close-callback action
     * id that closedCallBack matches.
     */
    public static final String CBI_DATASET_SELECT = "gai_cbi_dataset_select";

    @Override
    public void registerListener(EventObject e) {
        // The tab listener keeps the steps control in sync on manual tab changes; every key
        // registered for clicks is handled in beforeClick or click.
        Tab tab = (Tab) this.getView().getControl("guidecontent");
        tab.addTabSelectListener(this);

        this.addClickListeners(new String[]{btnDone, btnNext, btnPrev, btnConnectCheck, mySQL, postgreSQl, oracle, NEW_DATASOURCE, NEW_DATASET});
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String subTabKey = tabSelectEvent.getTabKey();
        tabActivate(subTabKey);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        String key = ((Control) evt.getSource()).getKey();

        // Only the next button is validated here. The order runs local checks first, then database
        // queries, then the live connection attempt, and saves only after all of them pass.
        if (key.equals(btnNext)) {
            if (checkXSSLeak("dbname")) {
                evt.setCancel(true);
                return;
            }
            if (checkXSSLeak("username")) {
                evt.setCancel(true);
                return;
            }

            // portCheck runs before checkSameDataSource because that method parses the port with
            // Long.parseLong and would throw on non-numeric input.
            boolean port = portCheck(this.getModel().getValue("port").toString());
            if (!port) {
                evt.setCancel(true);
                return;
            }

            boolean nameExist = duplicateNameCheck();
            if (nameExist) {
                this.getView().showTipNotification(ResManager.loadKDString("数据源名称重复，请修改。", "ChatBiDbConfigPlugin_0", "ai-gai-cbi"));
                evt.setCancel(true);
                return;
            }

            // dbSourceRegister also writes status "1" or "0", so the saved record carries the
            // result of this connection attempt.
            boolean b = dbSourceRegister();
            if (!b) {
                this.getView().showTipNotification(ResManager.loadKDString("连接失败，请检查配置。", "ChatBiNewDbConfigPlugin_3", "ai-gai-cbi"));
                evt.setCancel(true);
                return;
            }

            // checkSameDataSource shows its own message naming the existing config, so none is
            // shown here.
            boolean isSameDataSource = checkSameDataSource();
            if (isSameDataSource) {
                evt.setCancel(true);
                return;
            }

            // A null return means the service found no conflicting data source; any other value is
            // the message to show.
            String s = checkSameDataSourceNew();
            if (s != null) {
                this.getView().showTipNotification(s);
                evt.setCancel(true);
                return;
            }

            // saveConfigToDB reports its own failure message, including the platform's error text.
            boolean isSuccess = saveConfigToDB();
            if (!isSuccess) {
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * Returns true when the value is rejected, after showing a tip that starts with the field's
     * display name. Both beforeClick and the connection check run it on dbname and username.
     */
    private boolean checkXSSLeak(String name) {
        String value = this.getModel().getValue(name).toString();
        TextEdit control = (TextEdit) this.getControl(name);
        String displayName = control.getDisplayName().toString();

        if (DataSourceUtil.containsIllegalCharacters(value)) {
            this.getView().showTipNotification(displayName + "格式无效，请确保名称中不包含 ?、=、& 等用于连接参数的特殊字符。");
            return true;
        }

        if (DataSourceUtil.containsDangerousKeywords(value)) {
            this.getView().showTipNotification(displayName + "检测到不安全的连接参数。为防止潜在的远程代码执行风险，系统已禁止此参数，请将其从配置中移除。");
            return true;
        }
        return false;
    }

    private String checkSameDataSourceNew() {
        DynamicObject config = (DynamicObject) this.getModel().getDataEntity();
        DBSourceService dbSourceService = new DBSourceService();
        return dbSourceService.checkSameDataSource(config);
    }

    /**
     * Treats a config as the same one when dbtype, ip, port and dbname all match exactly. The name
     * is not compared, because duplicateNameCheck covers it. Sorting by modifydatefield descending
     * with a limit of 1 means the message names the most recently modified match.
     */
    private boolean checkSameDataSource() {
        String dbType = this.getModel().getValue("dbtype").toString();
        String ip = this.getModel().getValue("ip").toString();
        String port = this.getModel().getValue("port").toString();

        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("dbtype", "=", dbType));
        filters.add(new QFilter("ip", "=", ip));
        filters.add(new QFilter("port", "=", Long.parseLong(port)));

        String dbName = this.getModel().getValue("dbname").toString();
        filters.add(new QFilter("dbname", "=", dbName));

        QFilter[] qFilters = filters.toArray(new QFilter[0]);

        DynamicObjectCollection existedDataSource = QueryServiceHelper.query(CHATBI_DBCONFIG_BASE, "name", qFilters, "modifydatefield desc", 1);
        if (existedDataSource.size() > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("该数据源配置已存在，数据源名称为：", "ChatBiNewDbConfigPlugin_4", "ai-gai-cbi") + existedDataSource.get(0).getString("name"));
            return true;
        }

        return false;
    }

    /**
     * Exact, case-as-stored match on name against every saved config; true means the name is
     * taken.
     */
    private boolean duplicateNameCheck() {
        String name = this.getModel().getValue("name").toString();
        QFilter qFilter = new QFilter("name", "=", name);
        return QueryServiceHelper.exists(CHATBI_DBCONFIG_BASE, new QFilter[]{qFilter});
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();

        switch (key) {
            case mySQL:
                settingDB(DBType.MySQL);
                break;
            case postgreSQl:
                settingDB(DBType.PostgreSQL);
                break;
            case oracle:
                settingDB(DBType.Oracle);
                break;
            case btnConnectCheck:
                // 连通性检查
                if (checkXSSLeak("dbname")) {
                    return;
                }
                if (checkXSSLeak("username")) {
                    return;
                }

                boolean port = portCheck(this.getModel().getValue("port").toString());
                if (!port) {
                    return;
                }
                // The connection test generates a fresh number before registering, so each test
                // replaces any number already on the model.
                complementNumber();
                boolean isSuccess = dbSourceRegister();
                if (isSuccess) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("连接成功。", "ChatBiNewDbConfigPlugin_0", "ai-gai-cbi"));
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("连接失败。", "ChatBiNewDbConfigPlugin_1", "ai-gai-cbi"));
                }
                break;
            case NEW_DATASET:
                // 打开数据集选择页面
                newDataSet();
                break;
            case NEW_DATASOURCE:
                // 清空数据并切换回数据库类型选择页面
                clearModelData();
                tabSwitch("tabpageap");
                break;
            // Only re-shows the dbname field; going back to the previous tab is not done here.
            case btnPrev:
                this.getView().setVisible(true, "dbname");
                break;
        }
    }

    /**
     * Accepts any integer from 0 to 65535 inclusive. For example, "3306" passes, "70000" and "-1"
     * fail the range check, and "abc" or "" fail parsing. Each failure shows its own tip and
     * returns false.
     */
    private boolean portCheck(String port) {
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

    /**
     * Opens the dataset selection form as a 960x580 modal in the parent view. sendFormAction
     * pushes that pending command to the parent before this wizard view closes itself.
     */
    private void newDataSet() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        String formId = CBI_DATASET_SELECT;
        formShowParameter.setFormId(formId);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960");
        styleCss.setHeight("580");
        formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, formId));
        this.getView().getParentView().showForm(formShowParameter);
        this.getView().sendFormAction(this.getView().getParentView());
        this.getView().close();
    }

    /**
     * Reads the stored dbtype only when it is a String that parses as an int; otherwise it falls
     * back to 0. The model is cleared only when that value differs from the chosen type, so
     * reselecting the same type keeps the entered fields.
     */
    @SuppressWarnings("DataFlowIssue")
    private void settingDB(DBType type) {
        Integer dbtype = Optional.ofNullable(this.getModel().getValue("dbtype")).filter(o -> o instanceof String)
                .map(o -> {
                    try {
                        return Integer.parseInt((String) o);
                    } catch (NumberFormatException e) {
                        return null;
                    }
                }).orElse(0);
        if (!Objects.equals(dbtype, type.getValue())) {
            // UI上重置一下数据
            clearModelData();
        }

        // 界面元素更新
        tabSwitch("tabpageap1");
        // dbtype is written after any clearing so it survives. The default port is then always
        // written, even when the type is unchanged, overwriting a port the user had typed.
        this.getModel().setValue("dbtype", type.getValue());
        switch (type) {
            case MySQL:
                this.getModel().setValue("port", "3306");
                break;
            case PostgreSQL:
                this.getModel().setValue("port", "5432");
                break;
            case Oracle:
                this.getModel().setValue("port", "1521");
                break;
        }
    }

    /**
     * Any edit to a field other than status resets status to "0", so a previously successful
     * connection no longer counts once connection data changes. Setting status itself re-enters
     * this method with name "status", which skips the reset and so avoids endless recursion.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (StringUtils.isBlank(name)) return;
        if (!"status".equals(name)) {
            this.getModel().setValue("status", "0");
        }
        switch (name) {
            case "port":
                FieldTip portTip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "port", "只允许输入数字");
                // The port tip is marked successful only when the new value parses as an int; the
                // tip is shown either way.
                String newPortValue = e.getChangeSet()[0].getNewValue().toString();
                portTip.setSuccess(true);
                try {
                    Integer.parseInt(newPortValue);
                } catch (Exception ex) {
                    portTip.setSuccess(false);
                }
                this.getView().showFieldTip(portTip);
                break;
            case "ip":
                FieldTip ipTip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "ip", "只允许大小写字母、数字、中文、点(.)，短横线(-)，斜杠(/) 冒号(:)");
                String newIpValue = e.getChangeSet()[0].getNewValue().toString();
                // The pattern allows ASCII letters, digits, the common CJK range, dot, slash,
                // colon and hyphen. A value with a space or an underscore leaves the tip
                // unsuccessful.
                if (newIpValue.matches("^[a-zA-Z0-9\\u4e00-\\u9fa5./:-]+$")) {
                    ipTip.setSuccess(true);
                }
                this.getView().showFieldTip(ipTip);
                break;
        }
    }

    /**
     * Tries the save up to 10 times. After a failed attempt it checks whether a saved record
     * already uses the current number. If none does, the failure has another cause and the loop
     * stops. Otherwise complementNumber generates a new number and the loop retries. A successful
     * save breaks out before any new number is generated.
     */
    private boolean saveConfigToDB() {
        // 编码重复时重新生成编码后重试
        OperationResult saveResult = null;
        for (int i = 0; i < 10; i++) {
            saveResult = createChatBiDbConfig();
            if (saveResult.isSuccess()) {
                break;
            } else {
                QFilter numberfilter = new QFilter("number", "=", this.getModel().getValue("number"));
                DynamicObjectCollection collections = QueryServiceHelper.query(CHATBI_DBCONFIG_BASE, "number", new QFilter[]{numberfilter});
                if (collections.isEmpty()) {
                    break;
                }
            }
            complementNumber();
        }

        if (saveResult == null) {
            this.getView().showTipNotification(ResManager.loadKDString("保存数据源配置失败。", "ChatBiNewDbConfigPlugin_2", "ai-gai-cbi"));
            return false;
        }

        if (!saveResult.isSuccess()) {
            this.getView().showTipNotification(ResManager.loadKDString("保存数据源配置失败。", "ChatBiNewDbConfigPlugin_2", "ai-gai-cbi") + saveResult.getMessage());
        }

        return saveResult.isSuccess();
    }

    /**
     * Builds an 8-digit yyyyMMdd date followed by 6 letters drawn uniformly from a-z with
     * SecureRandom, 14 characters in total. That gives 26^6 = 308,915,776 possible suffixes per
     * day.
     */
    private String generateRandomCode() {
        String date = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyyMMdd"));
        String letters = "abcdefghijklmnopqrstuvwxyz";
        StringBuilder randomPart = new StringBuilder();
        randomPart.append(date);
        SecureRandom secureRandom = new SecureRandom();
        for (int i = 0; i < 6; i++) {
            randomPart.append(letters.charAt(secureRandom.nextInt(letters.length())));
        }
        return randomPart.toString();
    }

    /**
     * Sets every property of the form's data entity to null in place, including dbtype, number and
     * status. Callers follow it with tabSwitch, whose updateView refreshes the client.
     */
    private void clearModelData() {
        DynamicObject oldData = this.getModel().getDataEntity();
        DynamicObjectType oldDynamicObjectType = oldData.getDynamicObjectType();
        DataEntityPropertyCollection properties = oldDynamicObjectType.getProperties();

        for (IDataEntityProperty property : properties) {
            oldData.set(property, null);
        }
    }

    /**
     * Closes this view when the dataset selection form opened by newDataSet reports back under its
     * form id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {

        if ("gai_cbi_dataset_select".equals(e.getActionId())) {
            this.getView().close();
        }

    }

    /**
     * For example, dbtype "6" yields "cbi_ext_mys_" followed by the 14-character code. A dbtype
     * outside "6", "5" and "2" leaves type empty, giving "cbi_ext__" plus the code.
     */
    private void complementNumber() {
        // 编码：前缀 + 数据库类型缩写 + 日期 + 随机字母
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

        String number = generateRandomCode();
        number = prefix + type + "_" + number;
        this.getModel().setValue("number", number);
    }

    /**
     * Any exception from registration counts as failure and leaves status "0"; success sets status
     * "1". Callers rely on the boolean return and the status field agreeing.
     */
    private boolean dbSourceRegister() {
        DynamicObject config = (DynamicObject) this.getModel().getDataEntity();
        DBSourceService dbSourceService = new DBSourceService();
        boolean isSuccess = false;
        try {
            dbSourceService.doRegisterDbSource(config);
            isSuccess = true;
        } catch (Exception e) {
            // 注册失败，重置连接状态
            isSuccess = false;
            this.getModel().setValue("status", "0");
        }
        if (isSuccess) {
            this.getModel().setValue("status", "1");
        }
        return isSuccess;
    }

    /**
     * Creates a new chatbi_dbconfig_base object with a freshly generated id and walks the
     * properties of the form entity's type. User properties receive the current user id, create
     * and modify date properties receive the current time, and every other value is copied across.
     * Properties that cannot be set on the target are logged and skipped. The save is a
     * single-object save operation.
     */
    private OperationResult createChatBiDbConfig() {
        DynamicObject config = (DynamicObject) this.getModel().getDataEntity();
        DynamicObject chatBiDbConfig = BusinessDataServiceHelper.newDynamicObject(CHATBI_DBCONFIG_BASE);
        DynamicObjectType configDynamicObjectType = config.getDynamicObjectType();
        DataEntityPropertyCollection properties = configDynamicObjectType.getProperties();

        long genId = ID.genLongId();
        RequestContext rc = RequestContext.get();
        long currUserId = rc.getCurrUserId();
        Date currDate = KDDateUtils.now();
        chatBiDbConfig.set("id", genId);
        for (IDataEntityProperty property : properties) {
            if (property instanceof UserProp) {
                chatBiDbConfig.set(property, currUserId);
            } else if (property instanceof CreateDateProp || property instanceof ModifyDateProp) {
                chatBiDbConfig.set(property, currDate);
            } else {
                try {
                    chatBiDbConfig.set(property, config.get(property));
                } catch (Exception e) {
                    logger.warn(e.toString());
                }
            }
        }
        OperateOption saveOperateOption = OperateOption.create();
        //告知平台本次操作可以跳过交互
        saveOperateOption.setVariableValue("ignorewarn", String.valueOf(true));
        saveOperateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        //设置是否检查必录字段
        saveOperateOption.setVariableValue("strictvalidation", String.valueOf(true));
        return SaveServiceHelper.saveOperate(CHATBI_DBCONFIG_BASE, new DynamicObject[]{chatBiDbConfig}, saveOperateOption);
    }

    /**
     * updateView is needed after activeTab so model changes made just before, such as
     * clearModelData, reach the client together with the tab change.
     */
    private void tabSwitch(String subTabKey) {
        Tab tab = (Tab) this.getView().getControl("guidecontent");
        tab.activeTab(subTabKey);
        this.getView().updateView();
    }

    /**
     * Pushes the current step number and the fixed step titles into the chatbisteps custom
     * control.
     */
    private void setCustomControl(int steps) {
        CustomControl chatBiSteps = (CustomControl) this.getControl("chatbisteps");
        Map<String, Object> data = getChatBiStepsData(steps);
        chatBiSteps.setData(data);
    }

    /**
     * 封装了steps自定义控件需要的数据结构
     *
     * @param steps 第几步
     * @return current、items
     */
    private Map<String, Object> getChatBiStepsData(int steps) {
        Map<String, Object> data = new HashMap<>();
        data.put("current", steps);

        // The three titles are fixed, and tabActivate passes a current value of 1, 2 or 3 to match
        // them.
        List<Map<String, String>> items = Stream.of("选择数据源", "配置连接", "完成")
                .map(title -> Collections.singletonMap("title", title))
                .collect(Collectors.toList());
        data.put("items", items);

        return data;
    }


    /**
     * The first tab hides every navigation button and flexpanelap1. The second tab shows prev,
     * connection check and next but hides done. Any other tab key is treated as the finish step.
     */
    private void tabActivate(String subTabKey) {
        if (subTabKey.equals("tabpageap")) {
            setCustomControl(1);
            this.getView().setVisible(false, "done", "btnnext", "btnprev", "connectcheck", flexpanelap1);
        } else if (subTabKey.equals("tabpageap1")) {
            setCustomControl(2);
            this.getView().setVisible(false, "done");
            this.getView().setVisible(true, "btnprev", "connectcheck", "btnnext", flexpanelap1);
        } else {
            setCustomControl(3);
            this.getView().setVisible(false, "btnnext", "btnprev", "connectcheck");
            this.getView().setVisible(true, "done", flexpanelap1);
        }
    }

    /**
     * Runs tabActivate for the tab that is current at load, so the steps control and buttons are
     * correct before any tab-select event fires.
     */
    @Override
    public void afterBindData(EventObject e) {
        Tab tab = (Tab) this.getView().getControl("guidecontent");
        String currentTab = tab.getCurrentTab();
        tabActivate(currentTab);
    }
}
