/*
 * Edits one stored database connection record and lists the datasets that reference it. Before
 * binding, it reads the record id from the "data" show parameter, loads the record's fields into
 * the model and fills the dataset entry with each dataset's theme names. The save and connect
 * operations are intercepted in beforeDoOperation, and both first check dbname and username. Save
 * then runs its checks in a fixed order before copying model values onto the loaded record.
 * Confirming the "referenced" prompt re-invokes save with an "isSave" page-cache flag that skips
 * those checks. Editing any field other than status resets status to "0".
 */
package kd.ai.chatbi.plugin.datasource;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.ai.chatbi.common.DataSourceUtil;
import kd.ai.chatbi.common.entity.DataThemeDTO;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.dbsource.DBSourceService;
import kd.ai.chatbi.service.SingleThemeService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

public class ChatBiDbBillPlugin extends AbstractFormPlugin {
    private static final String DATASET_ENTRY = "datasetentry";
    private static final String SAVE = "save";
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final String CONNECT = "connect";
    private static final String DBCONFIG_BASE = "chatbi_dbconfig_base";
    private static final String DATASET = "dataset";
    /**
     * These are the connection fields compared by isSameDataSource. name, dbtype, number and
     * status are left out, so changing only those never counts as changing the source.
     */
    private static final String[] fields = new String[] { "ip", "port", "username", "pwd", "dbname", "id","characterset","other","plugin" };
    /**
     * These fields are copied from the stored record into the model by setBaseData and back onto
     * the record by saveToDb. DBCONFIG_FIELDS joins the same list into the select string.
     */
    private static final String[] BASE_FIELDS = new String[] { "name", "ip", "port", "username", "pwd", "dbtype",
            "dbname", "number", "id", "status","characterset","other","plugin" };;
    private static final String DATASET_ENTITY = "gai_cbi_dataset";
    private static final String DATASET_FIELDS = "id, name, creator.name, modifier.name, createtime, modifytime";
    private static final String DBCONFIG_FIELDS = String.join(", ", BASE_FIELDS);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.fillData();
        // This is reset after fillData so the values it loads with setValue do not leave the form
        // marked as edited.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        if (SAVE.equals(opKey)) {
            this.save(args);
        } else if (CONNECT.equals(opKey)) {
            // The same two input checks as save run before connecting. A failing check shows its
            // own tip and skips the connect notification.
            if(this.checkXSSLeak("dbname")){
                return;
            }
            if(this.checkXSSLeak("username")){
                return;
            }
            // connect also writes status "1" or "0" into the model, so a manual test updates the
            // status shown.
            if (this.connect()) {
                this.getView()
                        .showSuccessNotification(ResManager.loadKDString("连接成功。",
                                "ChatBiNewDbConfigPlugin_0", "ai-gai-cbi", new Object[0]));
            } else {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("连接失败。",
                                "ChatBiNewDbConfigPlugin_1", "ai-gai-cbi", new Object[0]));
            }
        }
    }

    /**
     * Returns false at the first field whose string value differs. Objects.equals counts two nulls
     * as equal.
     */
    private boolean isSameDataSource(DynamicObject obj1, DynamicObject obj2) {
        // 判断连接相关字段是否一致
        for (String field : fields) {
            if (!Objects.equals(obj1.getString(field), obj2.getString(field))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Passes the whole current entity to DBSourceService. save treats any non-null result as a
     * message to show and stops without writing.
     */
    private String checkSameDataSourceNew(){
        DynamicObject config = this.getModel().getDataEntity();
        DBSourceService dbSourceService = new DBSourceService();
        String s = dbSourceService.checkSameDataSource(config);
        return s;
    }

    private boolean checkSameDataSourceExists(){
        String dbType = this.getModel().getValue("dbtype").toString();
        String ip = this.getModel().getValue("ip").toString();
        String port = this.getModel().getValue("port").toString();
        String dbName = this.getModel().getValue("dbname").toString();
        Long id = (Long) this.getModel().getValue("id");
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("dbtype", "=", dbType));
        filters.add(new QFilter("ip", "=", ip));
        // The port is compared as a long, so port text that is not a whole number throws
        // NumberFormatException here.
        filters.add(new QFilter("port", "=", Long.parseLong(port)));
        filters.add(new QFilter("dbname", "=", dbName));
        filters.add(new QFilter("id", "!=", id));
        QFilter[] qFilters = filters.toArray(new QFilter[0]);
        // Only the most recently modified match is fetched, because just one name is needed for
        // the message.
        DynamicObjectCollection existedDataSource = QueryServiceHelper.query(DBCONFIG_BASE, "name", qFilters, "modifydatefield desc", 1);
        if (existedDataSource.size() > 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("该数据源配置已存在，数据源名称为：","ChatBiNewDbConfigPlugin_4", "ai-gai-cbi", new Object[0]) + existedDataSource.get(0).getString("name"));
            return true;
        }
        return false;
    }

    /**
     * Overwrites every BASE_FIELDS value on the loaded record, including status, with the model's
     * current values, and runs no checks of its own.
     */
    private void saveToDb(DynamicObject oldObj) {
        for(String field : BASE_FIELDS) {
            oldObj.set(field, this.getModel().getValue(field));
        }
        SaveServiceHelper.update(oldObj);
        this.getView().showSuccessNotification("保存成功");
    }

    private void save(BeforeDoOperationEventArgs args) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object idObj = model.getValue("id");

        // Without an id there is no record to load, so nothing is checked or written.
        if(idObj == null) {
            return;
        }

        long id = (long) idObj;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, DBCONFIG_BASE);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // confirmCallBack sets this flag just before re-invoking save. The flag is removed first,
        // so only this one pass skips the checks and the next save runs them all again.
        String isSave = view.getPageCache().get("isSave");

        if("true".equalsIgnoreCase(isSave)) {
            view.getPageCache().remove("isSave");
            this.saveToDb(dynamicObject);
            return;
        }

        if (this.checkXSSLeak("dbname")) {
            return;
        }
        if (this.checkXSSLeak("username")) {
            return;
        }

        // connect runs before the duplicate checks so the status written by saveToDb reflects this
        // test.
        if (!this.connect()) {
            view.showTipNotification("数据源连接失败，请检查配置");
            return;
        }

        if (this.checkSameDataSourceExists()) {
            return;
        }

        String s = this.checkSameDataSourceNew();
        if(s != null){
            this.getView().showTipNotification(s);
            return;
        }

        // 判断是否被数据集引用
        if (this.isRef() && !this.isSameDataSource(dynamicObject, dataEntity)) {
            ConfirmCallBackListener confirmCallback = new ConfirmCallBackListener("callBack_save", this);
            view.showConfirm("该数据源已被数据集引用，修改会影响所有引用了该数据源的数据集，请确定是否需要修改。",
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallback);
            return;
        }

        if (this.duplicateNameCheck()) {
            view.showTipNotification(
                    ResManager.loadKDString("数据源名称重复，请修改。","ChatBiDbConfigPlugin_0", "ai-gai-cbi", new Object[0]));
            return;
        }

        this.saveToDb(dynamicObject);
    }
    /**
     * Returns true when the value is blocked. The illegal-character test runs before the keyword
     * test, so only one message shows at a time. The control must be a TextEdit, and the model
     * value must be non-null for toString.
     */
    private boolean checkXSSLeak(String name){
        String value = this.getModel().getValue(name).toString();
        TextEdit control = (TextEdit) getControl(name);
        String displayName = control.getDisplayName().toString();
        if (DataSourceUtil.containsIllegalCharacters(value)) {
            this.getView().showTipNotification(displayName+"格式无效，请确保名称中不包含 ?、=、& 等用于连接参数的特殊字符。");
            return true;
        }
        if (DataSourceUtil.containsDangerousKeywords(value)) {
            this.getView().showTipNotification(displayName+"检测到不安全的连接参数。为防止潜在的远程代码执行风险，系统已禁止此参数，请将其从配置中移除。");
            return true;
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();
        // Any answer other than Yes leaves the record unchanged.
        if (result != MessageBoxResult.Yes) {
            return;
        }
        String actionId = evt.getCallBackId();
        // The name and connection checks run again because save will skip them once the flag is
        // set. invokeOperation re-enters beforeDoOperation with the save key.
        if (actionId.equals("callBack_save")) {
            if (this.duplicateNameCheck()) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("数据源名称重复，请修改。",
                                "ChatBiDbConfigPlugin_0", "ai-gai-cbi", new Object[0]));
            } else if(this.connect()) {
                this.getView().getPageCache().put("isSave", "true");
                this.getView().invokeOperation("save");
            } else {
                this.getView().showTipNotification("连接不可用");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (StringUtils.isBlank(name)) {
            return;
        }
        // Any other edit marks the connection as untested. Excluding status keeps this setValue
        // from triggering the reset again on itself.
        if (!"status".equals(name)) {
            this.getModel().setValue("status", "0");
        }
        switch (name) {
            case "port":
                FieldTip portTip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "port",
                        "只允许输入数字");
                // Only the first change-set entry is checked. "3306" parses and sets the tip's
                // success flag, while "33a6" throws and clears it.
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
                FieldTip ipTip = new FieldTip(FieldTip.FieldTipsLevel.Info, FieldTip.FieldTipsTypes.others, "ip",
                        "只允许大小写字母、数字、中文、点(.)，短横线(-)，斜杠(/) 冒号(:)");
                String newIpValue = e.getChangeSet()[0].getNewValue().toString();
                // Allows letters, digits, CJK ideographs, dot, slash, colon and hyphen.
                // "db-host.local:1" matches, while a value containing a space does not, so no
                // success is set.
                if (newIpValue.matches("^[a-zA-Z0-9\\u4e00-\\u9fa5./:-]+$")) {
                    ipTip.setSuccess(true);
                }
                this.getView().showFieldTip(ipTip);
                break;
            default:
                break;
        }
    }

    /**
     * True when another record with a different id already uses this name. The id must be set,
     * because it is unboxed to a primitive long.
     */
    private boolean duplicateNameCheck() {
        String name = this.getModel().getValue("name").toString();
        long id = (long) this.getModel().getValue("id");
        QFilter nameFilter = new QFilter("name", "=", name);
        QFilter idQfilter = new QFilter("id", "!=", id);
        QFilter qFilter = nameFilter.and(idQfilter);
        return QueryServiceHelper.exists(DBCONFIG_BASE, new QFilter[] { qFilter });
    }

    /**
     * True when at least one dataset row stores this record's id in dbconfigid.
     */
    private boolean isRef() {
        Long id = (Long) this.getModel().getValue("id");
        QFilter qFilter = new QFilter("dbconfigid", "=", id);
        return QueryServiceHelper.exists(DATASET_ENTITY, new QFilter[] { qFilter });
    }

    /**
     * Any exception from registration counts as failure and is not rethrown. The status field ends
     * as "1" on success and "0" otherwise.
     */
    private boolean connect() {
        DynamicObject config = this.getModel().getDataEntity();
        DBSourceService dbSourceService = new DBSourceService();
        boolean isSuccess;
        try {
            dbSourceService.doRegisterDbSource(config);
            isSuccess = true;
        } catch (Exception e) {
            isSuccess = false;
            this.getModel().setValue("status", "0");
        }
        if (isSuccess) {
            this.getModel().setValue("status", "1");
        }
        return isSuccess;
    }

    private void fillData() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object data = formShowParameter.getCustomParam("data");
        // A missing "data" parameter, a missing id, or an id that is not numeric each leave the
        // form unfilled.
        if (data == null) {
            return;
        }
        Map<String, String> param = objectMapper.convertValue(data, Map.class);
        String idStr = param.get("id");
        if (idStr == null) {
            return;
        }
        long dbId;
        try {
            dbId = Long.parseLong(idStr);
        } catch (NumberFormatException e) {
            return;
        }
        QFilter qFilter = new QFilter("id", "=", dbId);
        DynamicObject dbConfig = QueryServiceHelper.queryOne(DBCONFIG_BASE, DBCONFIG_FIELDS, new QFilter[] { qFilter });
        // Datasets are still loaded and the label is still set when no config row matches the id.
        if (dbConfig != null) {
            this.setBaseData(dbConfig);
        }

        QFilter qFilter1 = new QFilter("dbconfigid", "=", dbId);
        DynamicObject[] datasets = BusinessDataServiceHelper.load(DATASET_ENTITY, DATASET_FIELDS,
                new QFilter[] { qFilter1 });
        Label label = (Label) this.getView().getControl("condition");
        // With 3 referencing datasets this reads "此数据源共有 3 个下游数据集". A null result counts as 0.
        label.setText(String.format("此数据源共有 %d 个下游数据集", datasets != null ? datasets.length : 0));

        this.setEntryData(datasets);
    }

    private void setBaseData(DynamicObject dbConfig) {
        IDataModel model = this.getModel();
        for (String field : BASE_FIELDS) {
            model.setValue(field, dbConfig.get(field));
        }
    }

    private void setEntryData(DynamicObject[] entry) {
        IDataModel model = this.getModel();
        if (entry == null || entry.length == 0) {
            return;
        }
        // All rows are created first, so row index i lines up with entry[i] in the loop below.
        model.batchCreateNewEntryRow(DATASET_ENTRY, entry.length);
        for (int i = 0; i < entry.length; i++) {
            DynamicObject rowData = entry[i];
            model.setValue(DATASET, rowData, i);
            long id = rowData.getLong("id");
            SingleThemeService service = SingleThemeService.getInstance();
            List<DataThemeDTO> themeList = service.queryByDataSet(id);
            StringBuilder sb = new StringBuilder();
            if (CollectionUtils.isNotEmpty(themeList)) {
                themeList.forEach(theme -> sb.append(theme.getName()).append("; "));
            }
            // This drops the last semicolon only. "A; B; " (length 6) loses index 4 and becomes
            // "A; B ". An empty theme list leaves an empty string.
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 2);
            }
            model.setValue("themesname", sb.toString(), i);
        }
    }
}
