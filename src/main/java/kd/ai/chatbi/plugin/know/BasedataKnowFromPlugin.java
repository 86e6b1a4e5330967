/*
 * Backs the form that configures one base-data knowledge record. The user picks an entity through
 * a lookup list, which fills number, name, appid and cloudid. Text fields from it go into the
 * fieldmeta entry, and their codes become the options of the field-value entry's aliasfieldname
 * dropdown. Dialogs for adding fields, picking values and editing the data filter all return
 * through closedCallBack, keyed by action id. Save requires a unique number and at least one
 * enabled field. Enable, disable and sync push keywords to RecallProxyService or remove them. The
 * page-cache key "edit" and the enable flag decide which toolbar buttons show.
 */
package kd.ai.chatbi.plugin.know;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.ai.chatbi.common.utils.BillUtil;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.service.RecallProxyService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 基础资料知识配置表单
 */

public class BasedataKnowFromPlugin extends AbstractFormPlugin implements TabSelectListener {
    private static final String F_BASEDATA = "basedata";//基础资料
    private static final String BOS_ENTITY_OBJECT = "bos_entityobject";//实体元数据对象标识
    /**
     * Action id of the entity lookup's close callback; closedCallBack matches it ignoring case.
     */
    private static final String SELECT_BASE_DATA = "selectBasedata";
    /**
     * Toolbar item that opens the add-field dialog; tabSelected shows it only on the field tab.
     */
    public static final String BAR_ADDNEWFIELD = "bar_addnewfield";

    /**
     * Holds the filter text returned by the data-filter dialog and passed back to it when it
     * reopens.
     */
    private static final String DATA_FILTER="data_filter";//数据过滤sql字段标识

    @Override
    public void initialize() {
        super.initialize();

        // 基础资料添加F7事件
        TextEdit baseDataEdit = (TextEdit)this.getControl(F_BASEDATA);
        // Registering this plugin makes clicks on the F7 buttons of both text fields arrive in
        // click().
        baseDataEdit.addButtonClickListener(this);
        // 数据值添加F7事件
        TextEdit fieldValueEdit = (TextEdit)this.getControl("fieldvalue");
        fieldValueEdit.addButtonClickListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // These bar keys are registered for click(), where only the two F7 field keys have a case;
        // any other key falls through the default branch.
        this.addClickListeners(new String[]{"bar_enable", "bar_disable", "bar_sync"});//启用、禁用、同步
        this.addItemClickListeners(new String[]{"advcontoolbarap"});//字段映射页签上面

        // 绑定页签选中变化事件
        Tab tab = (Tab)this.getView().getControl("tabap");
        // Tab switches reach tabSelected, which toggles the two entry toolbar buttons.
        tab.addTabSelectListener(this);
    }
    @Override
    public void click(EventObject evt) {
        // Lower-casing with a fixed English locale keeps the match with the lower-case keys
        // independent of the server's default locale.
        String key = ((Control)evt.getSource()).getKey().toLowerCase(Locale.ENGLISH);//控件Key
        switch (key) {
            case F_BASEDATA:
                showBasetypeSelector(evt);
                break;
                // 数据值
            case "fieldvalue":
                this.showFieldValueSelector(evt);
                break;
            default:
                break;
        }
    }
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        visibleBar();
        setEnableVisibleBar();
        // Starts in the same button state that tabSelected sets for fieldtab.
        this.getView().setVisible(true, new String[]{"bar_addnewfield"});
        this.getView().setVisible(false, new String[]{"addfieldvalue"});
        // Rebuilds the aliasfieldname options from the fieldmeta rows just loaded, so saved
        // field-value rows have options to display.
        initFieldValueComboItem();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Runs after binding so appid and cloudid are recomputed from the bound number.
        setAppid();
    }

    /**
     * 在操作执行前触发
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        String operateKey = FormUtils.getOpKey(args);

        //保存
        if ("save".equals(operateKey)) {
            List<QFilter> qFilters = new ArrayList<>();
            // A key of 0 means the record has not been saved yet, so there is no own row to
            // exclude. For a saved record with id 42 and number X, the query becomes id != 42 and
            // number = X, and re-saving it does not count itself as a duplicate.
            long pkValue = (long) this.getModel().getDataEntity().getPkValue();
            if (0L != pkValue) {
                qFilters.add(new QFilter("id", "!=", pkValue));
            }
            String number = (String) this.getModel().getValue("number");
            qFilters.add(new QFilter("number", "=", number));
            QFilter[] param = qFilters.toArray(new QFilter[0]);
            // Any other cbi_basedata_know row with the same number cancels the save.
            boolean exists = QueryServiceHelper.exists("cbi_basedata_know", param);
            if (exists){
                this.getView().showTipNotification("基础资料已存在");
                args.setCancel(true);
            }else {
                // 提交前，判断是否有字段，并有启用字段
                DynamicObjectCollection dataSetRows = this.getModel().getEntryEntity("fieldmeta");
                if (dataSetRows == null || dataSetRows.isEmpty()) {
                    this.getView().showTipNotification("请选择至少添加一个字段");
                    args.setCancel(true);
                    return;
                }

                // fieldstatus is compared as the string "true"; rows with any other value count as
                // disabled.
                long count = dataSetRows.stream()
                        .map(row -> row.getString("fieldstatus"))
                        .filter(status -> "true".equals(status))
                        .count();
                if (count == 0) {
                    this.getView().showTipNotification("至少启用一个字段");
                    args.setCancel(true);
                    return;
                }
                // Status B is written only after every check passes, just before the save goes
                // ahead.
                this.getModel().setValue("status","B");
            }
        //编辑
        }else if ("modify".equals(operateKey)) {
            // The "edit" flag is handed to the data-filter dialog and removed again after a
            // successful save.
            this.getPageCache().put("edit", OperationStatus.EDIT.name());
            this.getView().setStatus(OperationStatus.EDIT);
            visibleBar();
            // Sync is hidden while the record is being edited.
            this.getView().setVisible(false, new String[]{"bar_sync"});
        //同步数据到知识库
        } else if ("syncdata".equals(operateKey)) {
            Object enable = this.getModel().getValue("enable");
            // Sync runs only when enable is "1"; otherwise the operation does nothing and shows no
            // message.
            if("1".equals(enable)){
                this.getView().showLoading(new LocaleString("正在同步数据，请稍后..."));
                long id = (long) this.getModel().getDataEntity().getPkValue();
                RecallProxyService recallProxyService = (RecallProxyService) ServiceFactory.getService("RecallProxyService");
                // Writes the keywords synchronously between showLoading and hideLoading.
                recallProxyService.writeBasedataKeyword(id);
                this.getView().hideLoading();
                this.getView().showSuccessNotification("同步数据成功");
            }
            //数据过滤条件
        }else if("datafiltercondition".equals(operateKey)){
            Object number = this.getModel().getValue("number");
            // Without a chosen entity the filter dialog is not opened; the method returns without
            // cancelling the operation.
            if(null == number || "".equals(number)){
                this.getView().showTipNotification("请选择基础资料");
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            //启动的表单id
            showParameter.setFormId("gai_cbi_data_filter");
            //弹出的方式
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            //为自定义参数赋值并传到目标页面
            showParameter.setCustomParam("ent_number", this.getModel().getValue("number"));
            showParameter.setCustomParam(DATA_FILTER, this.getModel().getValue(DATA_FILTER));
            String dataSetId = String.valueOf(this.getModel().getValue("id"));
            showParameter.setCustomParam("dataSetId", dataSetId);
            // Tells the dialog whether this form is currently in edit mode.
            showParameter.setCustomParam("edit", this.getPageCache().get("edit"));
            // The returned filter is stored into data_filter in closedCallBack.
            showParameter.setCloseCallBack(new CloseCallBack(this, "cbi_data_filter_callback"));
            //弹窗
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // The primary key is read and cast to long before the operation key is checked, so this
        // runs for every operation.
        long id = (long) this.getModel().getDataEntity().getPkValue();
        String operateKey = FormUtils.getOpKey(args);

        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            this.getView().setStatus(OperationStatus.VIEW);
            // Clearing "edit" after a successful save stops the filter dialog from being opened as
            // editable.
            this.getPageCache().remove("edit");
            visibleBar();
            setEnableVisibleBar();
        } else if ("enable".equals(operateKey) && args.getOperationResult().isSuccess()) {
            RecallProxyService recallProxyService = (RecallProxyService) ServiceFactory.getService("RecallProxyService");
            // Keywords are written by record id once enabling succeeds.
            recallProxyService.writeBasedataKeyword(id);
            setEnableVisibleBar();
        } else if ("disable".equals(operateKey) && args.getOperationResult().isSuccess()) {
            setEnableVisibleBar();
            RecallProxyService recallProxyService = (RecallProxyService) ServiceFactory.getService("RecallProxyService");
            String number = (String) this.getModel().getValue("number");
            // Keywords are removed by number, not id, once disabling succeeds.
            recallProxyService.deleteBasedataKeyword(number);
        }
    }

    /**
     * 显示基础资料单据类型列表
     */
    private void showBasetypeSelector(EventObject evt) {
        ListShowParameter showParameter = new ListShowParameter();
        // Lists entity metadata objects (bos_entityobject) in that entity's own F7 list form.
        showParameter.setBillFormId(BOS_ENTITY_OBJECT);

        // 获取列表的配置
        FormConfig formConfig = FormMetadataCache.getListFormConfig(BOS_ENTITY_OBJECT);

        // 使用F7列表表单ID
        showParameter.setFormId(formConfig.getF7ListFormId());

        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(css);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(false);
        showParameter.setMultiSelect(false);
        // Single selection in lookup mode; the chosen row's number and name come back under
        // SELECT_BASE_DATA.
        showParameter.setLookUp(true);

        showParameter.setCustomParam("selectaction", "doOpenParent");
        showParameter.setCustomParam("modeltype", "BaseFormModel");

        // 加过滤条件, 按主键字段类型过滤
        QFilter pkTypeFilter = new QFilter("pkfieldtype", "=", 1);
        // Only entities whose pkfieldtype equals 1 are offered.
        showParameter.getListFilterParameter().getQFilters().add(pkTypeFilter);

        CloseCallBack closeCallBack = new CloseCallBack(this, SELECT_BASE_DATA);
        showParameter.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParameter);
    }

    /**
     * 显示数据值列表，单选
     */
    private void showFieldValueSelector(EventObject evt){

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setFormId("cbi_basedata_fv_f7");
        // The picker gets the entity number, so it can only list meaningful values once an entity
        // has been chosen.
        formShowParameter.setCustomParam("formId",this.getModel().getValue("number"));//基础资料number
        // 当前点击的entryIndex
        int entryRowIndex = this.getModel().getEntryCurrentRowIndex("fieldvalueentity");
        // 字段编码、字段值
        Object aliasfieldname  = this.getModel().getValue("aliasfieldname", entryRowIndex);
        // A field code is required first, because the picker lists the values of that one field.
        if (null != aliasfieldname && !"".equals(aliasfieldname)) {

            Object value = this.getModel().getValue("fieldvalue", entryRowIndex);
            formShowParameter.setCustomParam("fieldCode",aliasfieldname);//字段编码
            formShowParameter.setCustomParam("selected",value);//选中的值
            // Passed as the string "false", not a boolean.
            formShowParameter.setCustomParam("isMultiSelect","false");//是否多选

            CloseCallBack closeCallBack = new CloseCallBack(this, "cbi_basedata_fv_callback");
            formShowParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(formShowParameter);
        }else {
            this.getView().showTipNotification("请先选择字段名称");
        }
    }

    /**
     * 弹窗回调后触发
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // A dialog that closes without data is ignored for every action id.
        if(evt.getReturnData()==null)
            return;
        String actionId = evt.getActionId();
        if (SELECT_BASE_DATA.equalsIgnoreCase(actionId)){
            Map<String, Object>retData = (Map<String, Object>)evt.getReturnData();
            // An empty map from the lookup leaves the form unchanged.
            if (retData.size()>0){
                String oldNumber = (String)this.getModel().getValue("number");
                String newNumber = String.valueOf(retData.get("number"));
                // Choosing a different entity clears both entries and the dropdown options, since
                // the fields belong to the old entity. For example, switching from number A to B
                // empties fieldmeta, while choosing A again keeps the rows.
                if(!newNumber.equals(oldNumber)){
                    this.getModel().deleteEntryData("fieldmeta");
                    this.getModel().deleteEntryData("fieldvalueentity");
                    ComboEdit comboEdit = (ComboEdit)this.getControl("aliasfieldname");
                    comboEdit.setComboItems(null);
                }
                this.getModel().setValue("number", newNumber);
                this.getModel().setValue("name",String.valueOf(retData.get("name")));
                // The display name is written to both name and basedata.
                this.getModel().setValue("basedata",String.valueOf(retData.get("name")));

                setAppid();
            }
        } else if ("add_field_callback".equals(actionId)) {
            List<DynamicObject> newFields = (List<DynamicObject>) evt.getReturnData();
            if (newFields != null && newFields.size() > 0) {
                // If any returned field is not TEXT, the whole batch is rejected and no rows are
                // added. For example, three fields with one of type INTEGER give a count of 1,
                // which shows the tip and adds nothing.
                long count = newFields.stream().filter(field -> !"TEXT".equalsIgnoreCase(field.getString("field_type"))).count();
                if (count > 0){
                    this.getView().showTipNotification("只能选择文本类型的字段");
                    return;
                }
                for (DynamicObject newField : newFields) {
                    String fieldType = newField.getString("field_type");
                    // 添加到分录
                    int newRowIndex = this.getModel().createNewEntryRow("fieldmeta");
                    this.getModel().setValue("fieldcode", newField.getString("field_number"), newRowIndex);
                    this.getModel().setValue("fieldname", newField.getString("field_name"), newRowIndex);
                    this.getModel().setValue("fieldtype", fieldType, newRowIndex);
                }

                // 初始化 字段值的字段标识（下拉框）
                initFieldValueComboItem();
            }
        }else if ("cbi_data_filter_callback".equals(actionId)){
            // The dialog's map carries the filter under the key dataFilter; a missing key writes
            // null.
            String dataFilterStr = (String) ((Map<String, Object>) evt.getReturnData()).get("dataFilter");
            this.getModel().setValue(DATA_FILTER,dataFilterStr);
        }else if ("cbi_basedata_fv_callback".equals(actionId)){
            Object returnData = evt.getReturnData();
            if (null != returnData) {
                List<Map<String,Object>> list = (List<Map<String,Object>>)returnData;
                // 回填数据值
                int entryRowIndex = this.getModel().getEntryCurrentRowIndex("fieldvalueentity");
                // The picker is single-select, so only the first returned entry is used.
                this.getModel().setValue("fieldvalue", list.get(0).get("fieldValue"), entryRowIndex);
            }
        }
    }

    /**
     * 工具栏按钮点击监听
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();//按钮标识
        // 新增字段
        if (BAR_ADDNEWFIELD.equals(itemKey)){
            Object number = this.getModel().getValue("number");
            // Adding fields needs a chosen entity, because the dialog lists that entity's fields.
            if(null == number || "".equals(number)){
                this.getView().showTipNotification("请选择基础资料");
                return;
            }
            FormShowParameter showParameter = new FormShowParameter();
            //启动的表单id
            showParameter.setFormId("gai_cbi_add_field");
            //弹出的方式
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            //为自定义参数赋值并传到目标页面
            showParameter.setCustomParam("ent_number", number);
            // 当前已有的字段分录
            DynamicObjectCollection fieldmeta = this.getModel().getEntryEntity("fieldmeta");
            showParameter.setCustomParam("fieldmeta", fieldmeta);
            showParameter.setCloseCallBack(new CloseCallBack(this, "add_field_callback"));// 回调
            //弹窗
            this.getView().showForm(showParameter);
        // 新增数据值
        }else if ("addfieldvalue".equals(itemKey)){
            // Adds a blank value row; the user then picks its field and value.
            this.getModel().createNewEntryRow("fieldvalueentity");
        }
    }

    /**
     * 设置字段标识
     */
    private void initFieldValueComboItem(){
        DynamicObjectCollection dataSetRows = this.getModel().getEntryEntity("fieldmeta");
        // When there are no field rows the dropdown is left untouched, so a previous
        // setComboItems(null) stays in effect.
        if (dataSetRows == null || dataSetRows.isEmpty()) {
            return;
        }
        // 创建ComboItem列表
        List<ComboItem> comboItems = new ArrayList<>();
        for (DynamicObject dataSetRow : dataSetRows) {
            String fieldCode = dataSetRow.getString("fieldcode");
            String fieldName = dataSetRow.getString("fieldname");
            // Each option shows the field name and stores the field code, which
            // showFieldValueSelector later passes as fieldCode.
            comboItems.add(new ComboItem(new LocaleString(fieldName), fieldCode));
        }

        ComboEdit comboEdit = (ComboEdit)this.getControl("aliasfieldname");
        comboEdit.setComboItems(comboItems);
    }

    /**
     * 显示 编辑
     */
    private void visibleBar(){
        // 查看状态
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Reads the status the form was opened with; any status other than VIEW or EDIT leaves
        // both buttons as they are.
        OperationStatus status = formShowParameter.getStatus();
        if (status == OperationStatus.VIEW) {
            this.getView().setVisible(false, new String[]{"bar_save"});
            this.getView().setVisible(true, new String[]{"bar_modify"});
        }else if (status == OperationStatus.EDIT) {
            this.getView().setVisible(true, new String[]{"bar_save"});
            this.getView().setVisible(false, new String[]{"bar_modify"});
        }
    }
    /**
     * 显示、隐藏启用、禁用按钮
     */
    private void setEnableVisibleBar() {
        // 新增状态
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        OperationStatus status = formShowParameter.getStatus();
        // A new record only gets the "edit" flag; the enable, disable and sync buttons keep their
        // default visibility.
        if (status == OperationStatus.ADDNEW) {
            this.getPageCache().put("edit", OperationStatus.EDIT.name());
            return;
        }

        String enable = (String) this.getModel().getValue("enable");
        // Enabled records show disable and sync; any other enable value shows only enable.
        if ("1".equals(enable)) {
            this.getView().setVisible(true, new String[]{"bar_disable"});
            this.getView().setVisible(true, new String[]{"bar_sync"});
            this.getView().setVisible(false, new String[]{"bar_enable"});
        } else {
            this.getView().setVisible(false, new String[]{"bar_disable"});
            this.getView().setVisible(false, new String[]{"bar_sync"});
            this.getView().setVisible(true, new String[]{"bar_enable"});
        }
    }
    /**
     * 页面标签切换
     * @param tabSelectEvent
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        // Any other tab key leaves both buttons unchanged.
        if ("fieldtab".equals(tabKey)) {
            // 字段映射
           this.getView().setVisible(true, new String[]{BAR_ADDNEWFIELD});
           this.getView().setVisible(false, new String[]{"addfieldvalue"});
        } else if ("fieldaliastab".equals(tabKey)) {
            // 数据值
            this.getView().setVisible(false, new String[]{BAR_ADDNEWFIELD});
            this.getView().setVisible(true, new String[]{"addfieldvalue"});
        }
    }

    /**
     * 应用库id、云id的赋值
     */
    private void setAppid(){
        String number = (String)this.getModel().getValue("number");
        // Without a number, appid and cloudid keep their current values.
        if (null != number && !"".equals(number)){
            // 填充基础资料应用库id
            String appId = BillUtil.getAppId(number);
            // Resolves the app id from the entity number, then stores the app's primary key and
            // cloud id.
            this.getModel().setValue("appid",BillUtil.getAppPkId(appId));
            this.getModel().setValue("cloudid",BillUtil.getCloudId(appId));
        }
    }
}
