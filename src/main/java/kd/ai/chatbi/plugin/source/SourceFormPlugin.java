/*
 * Runs the data source detail form: it fills the form from parameters passed by whoever opened it,
 * shows or hides fields by source type, edits the fieldmeta entry grid through toolbar buttons and
 * modal dialogs, checks the record before saving, and reports field changes to downstream models.
 * Opening goes through beforeBindData, which calls setFieldVisibility and one of the setInit
 * methods. Add-field, attribute and filter dialogs return their results through closedCallBack,
 * which tells them apart by action id. For a save, checkFile runs when bar_save is clicked, and
 * beforeDoOperation calls comparisonChange to diff the stored fields against the page and cache
 * that diff as JSON. After a successful save, afterDoOperation rewrites value-mapping codes and
 * sends the cached diff through dataSourceChangeNotify, while the page cache also holds the edit
 * flag and the row picked for the attribute dialog.
 */
package kd.ai.chatbi.plugin.source;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.SourceChangeContentDTO;
import kd.ai.chatbi.common.SourceChangeItemDTO;
import kd.ai.chatbi.common.SourceChangeResult;
import kd.ai.chatbi.common.SourceChangeType;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.common.utils.BillUtil;
import kd.ai.chatbi.common.utils.DataModelUtil;
import kd.ai.chatbi.common.utils.DataSourceFieldValidatorUtil;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.sdk.trdmetric.model.Dimension;
import kd.ai.chatbi.sdk.trdmetric.model.Metric;
import kd.ai.chatbi.sdk.trdmetric.model.MetricModel;
import kd.ai.chatbi.sdk.trdmetric.model.TrdMultiMetric;
import kd.ai.chatbi.sdk.trdmetric.model.TrdMultiTable;
import kd.ai.chatbi.sdk.trdmetric.model.TrdMultiTableField;
import kd.ai.chatbi.service.DataModelService;
import kd.ai.chatbi.service.DataSourceService;
import kd.ai.chatbi.trdmetric.service.DataCloudInvokeService;
import kd.ai.chatbi.trdmetric.service.TrdMetricInvokeService;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 数据源实体的表单插件。
 * <p>
 * 负责处理数据源详情页（cbi_datasource）的业务逻辑。 功能包括：接收引导页或列表页传入的初始化参数（如数据源类型、元数据、初始业务数据）
 * 、根据数据源类型动态控制字段可见性、处理字段的新增、复制与删除
 * 、处理第三方数据源的元数据同步与失效校验 、数据源字段变更对比与通知
 * 、提供数据过滤、值映射配置与保存校验等交互。
 * </p>
 */
public class SourceFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(SourceFormPlugin.class);

    /**
     * Toolbar key of the add-field button. beforeBindData decides whether it is visible,
     * beforeItemClick enforces the field-count cap for it, and itemClick opens the dialog that
     * matches the source type.
     */
    public static final String BAR_ADDNEWFIELD = "bar_addnewfield";
    /**
     * Toolbar key of the data filter button. It is shown only for business-form sources and is
     * hidden in preview mode.
     */
    public static final String BAR_DATAFILTERCONDITION = "bar_datafiltercondition";
    /**
     * Toolbar key that opens the value-mapping bill for this data source.
     */
    public static final String BAR_VALUEMAPPINGCF = "bar_valuemappingcf";
    /**
     * Used both as the model property that holds the filter text and as the custom parameter key
     * passed to the filter dialog.
     */
    private static final String DATA_FILTER = "data_filter";
    /**
     * Toolbar key that appends the single system-time date row. setFieldVisibility leaves it
     * visible only for the third-party source type.
     */
    private static final String BAR_ADDDATEFIELD = "bar_adddatefield";
    /**
     * Entity name of the third-party configuration record that validateThirdPartyDataSource loads
     * by primary key.
     */
    private static final String CBI_TRD_METRIC = "cbi_trd_metric";


    /**
     * 注册监听器，为工具栏按钮和控件绑定事件监听。
     * @param evt 事件对象
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // itemClick and beforeItemClick fire only for the item containers named here. The data
        // filter and value mapping keys are registered as well as the two toolbars.
        addItemClickListeners("tbmain", "advcontoolbarap1","bar_datafiltercondition","bar_valuemappingcf");
        // Registers plain clicks on the bdfield control; click opens the base-data attribute
        // picker for them.
        addClickListeners("bdfield");
    }

    /**
     * 在单据操作前进行校验，控制保存、修改、复制字段、删除字段等操作的合法性。
     * @param evt 操作事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        FormOperate formOperate = (FormOperate) evt.getSource();
        String operateKey = formOperate.getOperateKey();
        // Clearing the edit flag means a data filter dialog opened after this save gets a null
        // edit parameter. comparisonChange runs in this pre-operation phase, so the record it
        // loads from storage is still the version before this save.
        if ("save".equals(operateKey)) {
            getPageCache().remove("edit");
            comparisonChange(evt);
        } else if ("modify".equals(operateKey)) {
            // The edit flag is read back when the data filter dialog opens, so that dialog knows
            // the page is in edit mode.
            getPageCache().put("edit", OperationStatus.EDIT.name());
        } else if ("copyentry".equals(operateKey)) {
            String sourceType = (String) this.getModel().getValue("sourcetype");
            if (!SourceTypeEnum.TRD_SOURCE.getValue().equals(sourceType)) {
                getView().showTipNotification("该数据源不支持复制字段。");
                evt.setCancel(true);
                return;
            }
            EntryGrid entryGrid = this.getView().getControl("fieldmeta");
            int[] selectRows = entryGrid.getSelectRows();
            // No selection cancels the operation with a tip instead of copying nothing.
            if (selectRows.length == 0) {
                getView().showTipNotification("请先选择一条需要复制的字段。");
                evt.setCancel(true);
                return;
            }
            DynamicObjectCollection fields = this.getModel().getEntryEntity("fieldmeta");
            // Only the first selected row is copied, even when several rows are selected.
            DynamicObject billObj = fields.get(selectRows[0]);
            // Rows without a bdformid are not base-data fields, so copying them is refused.
            if (StringUtils.isEmpty(billObj.getString("bdformid"))) {
                getView().showTipNotification("只支持基础资料类型进行复制操作。");
                evt.setCancel(true);
                return;
            }
            int newRowIndex = this.getModel().createNewEntryRow("fieldmeta");
            this.getModel().setValue("fieldcode", billObj.get("fieldcode"), newRowIndex);
            this.getModel().setValue("fieldname", billObj.get("fieldname"), newRowIndex);
            this.getModel().setValue("fieldtype", billObj.get("fieldtype"), newRowIndex);
            this.getModel().setValue("indextype", billObj.get("indextype"), newRowIndex);
            this.getModel().setValue("bdformid", billObj.get("bdformid"), newRowIndex);
            this.getModel().setValue("bdname", billObj.get("bdname"), newRowIndex);
            getView().showSuccessNotification("复制成功。");
        } else if("deleteentry".equals(operateKey)) {
            String sourceType = (String) this.getModel().getValue("sourcetype");
            if (SourceTypeEnum.TRD_SOURCE.getValue().equals(sourceType)) {
                String sourcetypetag = (String) this.getModel().getValue("sourcetypetag");
                //saas多维表数据源不限制删除度量字段
                if ("saasMultiIndex".equals(sourcetypetag)) {
                    return;
                }
                EntryGrid entryGrid = this.getView().getControl("fieldmeta");
                int[] selectRows = entryGrid.getSelectRows();
                DynamicObjectCollection fields = this.getModel().getEntryEntity("fieldmeta");
                // Rows are checked in selection order. The first METRIC row found names itself in
                // the tip and stops the loop.
                for (int i : selectRows) {
                    DynamicObject dynamicObject = fields.get(i);
                    if ("METRIC".equals(dynamicObject.getString("indextype"))) {
                        getView().showTipNotification(String.format("当前指标【%s】来源SAAS指标库，不允许删除。", dynamicObject.getString("displayname")));
                        evt.setCancel(true);
                        return;
                    }
                }
                // This success tip is shown in the before-operation phase, once no METRIC row has
                // blocked the delete.
                getView().showSuccessNotification("删除成功。");
            }
        }
    }
    /**
     * 在单据操作后进行后续处理，如更新界面状态、维度映射编码、数据源变更通知等。
     * @param evt 操作事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String op = FormUtils.getOpKey(evt);
        switch (op) {
            case "save":
                // A failed save skips the status change and every follow-up step. A null operation
                // result is treated as success.
                if (evt.getOperationResult() != null && !evt.getOperationResult().isSuccess()) {
                    break;
                }
                // After saving, the page returns to view mode and the tab title takes the saved
                // name.
                getView().setStatus(OperationStatus.VIEW);
                getView().setFormTitle(new LocaleString((String) this.getModel().getValue("name")));
                // The id is only filled once the save has succeeded, which is why the mapping
                // update runs here and not before the operation.
                dealWithDimensionMappingCode((Long) this.getModel().getValue("id"));
                // Sends the diff that comparisonChange cached during beforeDoOperation of the same
                // save.
                dataSourceChangeNotify();
                break;
            case "modify":
                getView().setStatus(OperationStatus.EDIT);
                break;
            default:
                logger.debug("SourceFormPlugin afterDoOperation do nothing");
                break;
        }
    }

    /**
     * Brings the value-mapping record of this data source in line with its current dimensions.
     * Entries whose dimensionfieldcode is still a dimension field code are kept, and their
     * dimensioncode is set to that dimension's current code; all other entries are dropped, and
     * the record is saved. Example: an entry with dimensionfieldcode org and dimensioncode c1,
     * where the dimension org now has code c2, becomes c2. An entry for dept, which is no longer a
     * dimension, is removed.
     */
    private void dealWithDimensionMappingCode(Long dataSourceId) {
        DataSourceService sourceService = new DataSourceService();
        Map<String, Map<String, String>> dimensions = sourceService.queryAllDimension(dataSourceId);
        // A null or empty dimension map returns here without touching the mapping record.
        if (CollectionUtils.isEmpty(dimensions == null ? null : dimensions.values())) {
            return;
        }
        QFilter qFilter = new QFilter("datasourceid", "=", dataSourceId);
        // queryOne reads only the id. The full record, including its entry rows, is then loaded by
        // id so it can be modified and saved.
        DynamicObject dataModelInfo = QueryServiceHelper.queryOne("cbi_dsvalue_mapping", "datasourceid,id", new QFilter[]{qFilter});
        if (null == dataModelInfo) {
            return;
        }
        DynamicObject load = BusinessDataServiceHelper.loadSingle(dataModelInfo.get("id"), "cbi_dsvalue_mapping");
        if (null == load) {
            return;
        }
        DynamicObjectCollection mappingMetas = load.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(mappingMetas)) {
            return;
        }
        // When two dimensions share a fieldcode, the later one in iteration order wins, because
        // put overwrites the earlier value.
        Map<String, String> fieldCodeToCodeMap = new HashMap<>(16);
        for (Map<String, String> dimension : dimensions.values()) {
            fieldCodeToCodeMap.put(dimension.get("fieldcode"), dimension.get("code"));
        }
        // The kept entries are collected into a new collection, so unmatched entries disappear
        // once it replaces the old entry set.
        DynamicObjectCollection nweMappingMetas = new DynamicObjectCollection();
        for (DynamicObject dynamic : mappingMetas) {
            String dimensionFieldCode = dynamic.getString("dimensionfieldcode");
            String dimensionCode = dynamic.getString("dimensioncode");
            if (fieldCodeToCodeMap.containsKey(dimensionFieldCode)) {
                String newFieldCode = fieldCodeToCodeMap.get(dimensionFieldCode);
                if (!newFieldCode.equals(dimensionCode)) {
                    dynamic.set("dimensioncode", newFieldCode);
                }
                nweMappingMetas.add(dynamic);
            }
        }
        // The record is saved even when no code changed and no entry was dropped.
        load.set("entryentity", nweMappingMetas);
        SaveServiceHelper.save(new DynamicObject[]{load});
    }

    /**
     * 数据绑定前的准备工作，根据来源（来自引导页或列表页）初始化页面数据。
     * @param evt 事件对象
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        EntryGrid grid = this.getControl("fieldmeta");
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String sourceType;
        String predata = null;
        // guide means the form was opened from the creation guide. In that case the source type
        // comes from the parameters, status is set to B, and the matching setInit method fills the
        // record.
        String openFrom = (String) showParameter.getCustomParam("openDataSource_openFrom");
        if ("guide".equals(openFrom)) {
            sourceType = (String) showParameter.getCustomParam("sourcetype");
            this.getModel().setValue("sourcetype", sourceType);
            this.getModel().setValue("status", "B");
        } else {
            sourceType = (String) this.getModel().getValue("sourcetype");
            // The predata preview flag is read only when the form is not opened from the guide, so
            // a guide-opened form never enters preview mode.
            predata = (String) showParameter.getCustomParam("openDataSource_fromList_predata");
        }
        // Visibility is set before any entry rows are prefilled, and the source type in the model
        // is already set by this point.
        this.setFieldVisibility(sourceType,predata);
        // Each known source type relabels the fieldname column. Only the guide path prefills the
        // header and field rows.
        if (SourceTypeEnum.FORM_PAGE.getValue().equals(sourceType)) {
            //来源于业务表单 名称：业务实体字段名
            grid.setColumnProperty("fieldname", "header", new LocaleString("业务实体字段名"));
            if ("guide".equals(openFrom)) {
                setInitBizData(showParameter);
            }
        } else if (SourceTypeEnum.EXTERNAL_SOURCE.getValue().equals(sourceType)) {
            //来源于数据库 名称：数据库字段名
            grid.setColumnProperty("fieldname", "header", new LocaleString("数据库字段名"));
            if ("guide".equals(openFrom)) {
                setInitDbData(showParameter);
            }
        } else if (SourceTypeEnum.TRD_SOURCE.getValue().equals(sourceType)) {
            //来源于第三方 名称：源字段名
            grid.setColumnProperty("fieldname", "header", new LocaleString("源字段名"));
            if ("guide".equals(openFrom)) {
                setInitTrdMetricData(showParameter);
            }
        } else if (SourceTypeEnum.TRD_SOURCE_DATA_CLOUD.getValue().equals(sourceType)) {
            //来源于数据云 名称：源字段名
            grid.setColumnProperty("fieldname", "header", new LocaleString("源字段名"));
            if ("guide".equals(openFrom)) {
                setInitDataCloudMetricData(showParameter);
            }
            // The data center combo is filled on every open of a data cloud source that has an
            // account, not only on the guide path.
            String accountid = (String) this.getModel().getValue("accountid");
            if (StringUtils.isNotEmpty(accountid)) {
                setDatacenters(accountid);
            }
        } else {
            logger.debug("SourceFormPlugin beforeBindData do nothing");
        }
        //处理其他页面修改数据源逻辑
        String isOpenDataSourceEdit = (String) showParameter.getCustomParam("openDataSource_edit");
        if(StringUtils.isNotEmpty(isOpenDataSourceEdit)){
            getPageCache().put("edit", OperationStatus.EDIT.name());
        }
    }

    /**
     * 数据绑定后的处理，目前预留。
     * @param evt 事件对象
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
    }

    /**
     * Each branch hides the fields that do not apply to that source type. Only the business-form
     * and database branches explicitly show the add-field button, and the filter button is shown
     * only for business forms. The third-party branch is the only one that leaves the add-date
     * button visible. An unknown type hides almost everything, including the add-field button.
     */
    private void setFieldVisibility(String sourceType,String predata) {
        if (SourceTypeEnum.FORM_PAGE.getValue().equals(sourceType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"trdmetricid", "implclass", "dbtype", "dbname", "characterset", "ip", "port", "plugin", "odsfile", BAR_ADDDATEFIELD,"accountid","domain","trdappid","gatewayauthconfig"});
            this.getView().setVisible(Boolean.TRUE, new String[]{BAR_ADDNEWFIELD, BAR_DATAFILTERCONDITION});
        } else if (SourceTypeEnum.EXTERNAL_SOURCE.getValue().equals(sourceType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"trdmetricid","implclass", "bizcode", "bizname", "cloudid", "appid", "odsfile", BAR_ADDDATEFIELD, BAR_DATAFILTERCONDITION,"accountid","domain","trdappid","gatewayauthconfig"});
            this.getView().setVisible(Boolean.TRUE, new String[]{BAR_ADDNEWFIELD});
        } else if (SourceTypeEnum.TRD_SOURCE.getValue().equals(sourceType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"dbtype", "dbname", "characterset", "ip", "port", "odsfile", "bizcode", "bizname","tablename", "plugin", BAR_DATAFILTERCONDITION,"accountid","domain","trdappid","gatewayauthconfig"});
        } else if(SourceTypeEnum.TRD_SOURCE_DATA_CLOUD.getValue().equals(sourceType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"dbtype", "dbname", "characterset", "ip", "port", "odsfile", "bizcode", "bizname", "plugin", BAR_DATAFILTERCONDITION,"implclass", "cloudid", "appid", BAR_ADDDATEFIELD});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"trdmetricid","implclass", "bizcode", "bizname", "cloudid", "appid", "dbtype", "dbname", "characterset", "ip", "port", "plugin", BAR_ADDDATEFIELD, BAR_ADDNEWFIELD,BAR_DATAFILTERCONDITION,"accountid","domain","trdappid","gatewayauthconfig"});
        }
        //处理其他从列表页过来的预览数据源逻辑
        if (StringUtils.isNotBlank(predata) && "1".equals(predata)){
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_modify","bar_datafiltercondition","bar_valuemappingcf","bar_save"});
        }
    }

    /**
     * 从数据云数据源引导参数中初始化页面数据。
     * @param showParameter 表单打开参数
     */
    private void setInitDataCloudMetricData(FormShowParameter showParameter) {
        // Reads the header values from the dataSetCreate_dataSource map. accountid is written only
        // when it is non-empty, so an empty value leaves the model default. Field rows are then
        // added by setInitMetaData.
        Map<String, Object> dataSource = (Map) showParameter.getCustomParam("dataSetCreate_dataSource");
        this.getModel().setValue("number", dataSource.get("number"));
        this.getModel().setValue("name", dataSource.get("name"));
        this.getModel().setValue("picture", dataSource.get("picture"));
        this.getModel().setValue("trdmetricid", dataSource.get("trdmetricid"));
        this.getModel().setValue("trdindexid", dataSource.get("trdindexid"));
        this.getModel().setValue("tablename", dataSource.get("tablename"));
        String accountid = (String) dataSource.get("accountid");
        if (StringUtils.isNotEmpty(accountid)) {
            this.getModel().setValue("accountid", accountid);
        }
        setInitMetaData(showParameter);
    }

    /**
     * Third-party variant of the guide prefill. sourcetypetag is copied only when the map contains
     * that key, and this tag later switches the delete, dialog and remote-check behaviour.
     */
    private void setInitTrdMetricData(FormShowParameter showParameter) {
        Map<String, Object> dataSource = (Map) showParameter.getCustomParam("dataSetCreate_dataSource");
        this.getModel().setValue("number", dataSource.get("number"));
        this.getModel().setValue("name", dataSource.get("name"));
        this.getModel().setValue("cloudid", dataSource.get("cloudid"));
        this.getModel().setValue("appid", dataSource.get("appid"));
        this.getModel().setValue("picture", dataSource.get("picture"));
        this.getModel().setValue("trdmetricid", dataSource.get("trdmetricid"));
        this.getModel().setValue("trdindexid", dataSource.get("trdindexid"));

        if (dataSource.containsKey("sourcetypetag")) {
            this.getModel().setValue("sourcetypetag", dataSource.get("sourcetypetag"));
        }
        setInitMetaData(showParameter);
    }

    /**
     * Database variant of the guide prefill. dbconfigid is stored here, and itemClick later reads
     * its number as the dbKey for the database field dialog.
     */
    private void setInitDbData(FormShowParameter showParameter) {
        Map<String, Object> dataSource = (Map) showParameter.getCustomParam("dataSetCreate_dataSource");
        this.getModel().setValue("number", dataSource.get("number"));
        this.getModel().setValue("dbconfigid", dataSource.get("dbconfigid"));
        this.getModel().setValue("tablename", dataSource.get("tablename"));
        this.getModel().setValue("name", dataSource.get("name"));
        this.getModel().setValue("picture", dataSource.get("picture"));
        setInitMetaData(showParameter);

    }

    /**
     * Business-form variant of the guide prefill. tablename becomes the ent_number passed to the
     * add-field and filter dialogs.
     */
    private void setInitBizData(FormShowParameter showParameter) {
        Map<String, Object> dataSource = (Map) showParameter.getCustomParam("dataSetCreate_dataSource");
        this.getModel().setValue("number", dataSource.get("number"));
        this.getModel().setValue("bizcode", dataSource.get("bizcode"));
        this.getModel().setValue("bizname", dataSource.get("bizname"));
        this.getModel().setValue("cloudid", dataSource.get("cloudid"));
        this.getModel().setValue("appid", dataSource.get("appid"));
        this.getModel().setValue("tablename", dataSource.get("tablename"));
        this.getModel().setValue("name", dataSource.get("name"));
        this.getModel().setValue("picture", dataSource.get("picture"));
        setInitMetaData(showParameter);
    }

    /**
     * Appends one fieldmeta row for each metadata map passed by the guide; a missing or empty list
     * adds nothing. It relies on sourcetype already being set in the model, which beforeBindData
     * does before calling any setInit method.
     */
    private void setInitMetaData(FormShowParameter showParameter) {
        List<Map<String, Object>> fields = (List) showParameter.getCustomParam("dataSetCreate_dsMetaData");
        if (fields == null || fields.isEmpty()) {
            return;
        }
        String sourceType = (String) this.getModel().getValue("sourcetype");
        for (Map<String, Object> dataSourceMetaMap : fields) {
            String fieldCode = (String) dataSourceMetaMap.get("fieldcode");
            String fieldName = (String) dataSourceMetaMap.get("fieldname");
            String displayName = (String) dataSourceMetaMap.get("displayname");
            String fieldType = (String) dataSourceMetaMap.get("fieldtype");
            String indexType = (String) dataSourceMetaMap.get("indextype");
            String code = (String) dataSourceMetaMap.get("code");
            String bdformid = (String) dataSourceMetaMap.get("bdformid");
            int newRowIndex = this.getModel().createNewEntryRow("fieldmeta");
            this.getModel().setValue("fieldcode", fieldCode, newRowIndex);
            this.getModel().setValue("fieldname", fieldName, newRowIndex);
            this.getModel().setValue("displayname", displayName, newRowIndex);
            this.getModel().setValue("fieldtype", fieldType, newRowIndex);
            this.getModel().setValue("indextype", indexType, newRowIndex);
            this.getModel().setValue("code", code, newRowIndex);
            // Only third-party sources store a base-data form id on each row; its display name is
            // resolved through BillUtil.getFormName.
            if (SourceTypeEnum.TRD_SOURCE.getValue().equals(sourceType)) {
                this.getModel().setValue("bdformid", bdformid, newRowIndex);
                String bdname = BillUtil.getFormName(bdformid);
                this.getModel().setValue("bdname", bdname, newRowIndex);
            }
        }
    }

    /**
     * 在工具栏按钮点击前进行校验。
     * @param evt 事件参数
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // checkFile can cancel this click, which stops the save before it starts.
        if("bar_save".equals(itemKey)){
            checkFile(evt);
        }
        //自定义字段
        if (BAR_ADDNEWFIELD.equals(itemKey)) {
            String sourceType = (String) this.getModel().getValue("sourcetype");
            int size = 0;
            if (SourceTypeEnum.FORM_PAGE.getValue().equals(sourceType)) {
                String fileMax = ChatBiConfig.getConfigValue("biz_datasource_file_max", "1000");
                size = Integer.parseInt(fileMax);
            } else if (SourceTypeEnum.EXTERNAL_SOURCE.getValue().equals(sourceType)) {
                String fileMax = ChatBiConfig.getConfigValue("biz_datasource_file_max", "1000");
                size = Integer.parseInt(fileMax);
            } else if (SourceTypeEnum.TRD_SOURCE.getValue().equals(sourceType) || SourceTypeEnum.TRD_SOURCE_DATA_CLOUD.getValue().equals(sourceType)) {
                String fileMax = ChatBiConfig.getConfigValue("biz_datasource_file_max", "1000");
                size = Integer.parseInt(fileMax);
            }
            DynamicObjectCollection fieldmeta = this.getModel().getEntryEntity("fieldmeta");
            if (fieldmeta.size() >= size) {
                this.getView().showErrorNotification("已选字段已达到" + size + "个，不允许再新增字段。");
                evt.setCancel(true);
            }

        }
        //系统时间
        if (BAR_ADDDATEFIELD.equals(itemKey)) {
            DynamicObjectCollection fields = this.getModel().getEntryEntity("fieldmeta");
            List<DynamicObject> displayNameList = fields.stream().filter(item -> {
                return StringUtils.isNotEmpty(item.getString("valuesourcetype"));
            }).collect(Collectors.toList());
            if (displayNameList.size() != 0) {
                this.getView().showTipNotification("只能添加一个系统时间字段。");
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * 控件点击事件处理，如打开字段新增基础资料字段的表单。
     * @param evt 事件对象
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Opens the attribute picker for the base-data field on the first selected row. Further
        // attributes picked for the same field become extra rows in closedCallBack.
        if ("bdfield".equals(key)) {
            EntryGrid entryGrid = this.getView().getControl("fieldmeta");
            int[] selectRows = entryGrid.getSelectRows();
            if(selectRows.length == 0){
                this.getView().showErrorNotification("请先选择一条基础资料数据");
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fieldmeta");
            // This check runs after the selection check, so it can only trigger when the grid has
            // a selection but no rows in the model.
            if(entryEntity.size() == 0)  {
                this.getView().showErrorNotification("所属基础资料不可为空");
                return ;
            }
            // The row index is cached because closedCallBack runs in a later request and has no
            // other way to know which row was picked. It is an index into the current entry order.
            int selectRow = selectRows[0];
            this.getView().getPageCache().put("metric_add_field_callback_selectRow", String.valueOf(selectRow));
            DynamicObject object = entryEntity.get(selectRow);
            String number = object.getString("bdformid");
            String fieldcode = object.getString("fieldcode");
            // Collects the rows that belong to the same base-data form and field and already have
            // an attribute code, meaning attributes already picked. They are passed with the
            // property names bdfieldcode and bdfield under existField and existFieldName.
            DynamicObjectCollection fieldmetaNew = entryEntity.stream().filter(item -> number.equals(item.getString("bdformid")) && StringUtils.isNotEmpty(item.getString("bdfieldcode")) && fieldcode.equals(item.getString("fieldcode"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("gai_cbi_add_field");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("ent_number", number);
            showParameter.setCustomParam("fieldmeta", fieldmetaNew);
            showParameter.setCustomParam("existField","bdfieldcode");
            showParameter.setCustomParam("existFieldName","bdfield");
            // This action id is handled by the second branch of closedCallBack, which fills the
            // picked row or appends new rows.
            showParameter.setCloseCallBack(new CloseCallBack(this, "gai_cbi_trd_metric_add_field_callback"));
            this.getView().showForm(showParameter);
        }
    }

    /**
     * 工具栏按钮点击处理，包括按不同来源（业务表、数据库、第三方、数据云）打开新增字段表单、数据过滤、值映射配置和添加日期字段。
     * @param evt 事件对象
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Each source type opens its own add-field dialog, and all of them return through the
        // gai_cbi_add_field_callback action. An unknown source type opens nothing.
        if (BAR_ADDNEWFIELD.equals(itemKey)) {
            String sourceType = (String) this.getModel().getValue("sourcetype");
            if (SourceTypeEnum.FORM_PAGE.getValue().equals(sourceType)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("gai_cbi_add_field");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCustomParam("ent_number", this.getModel().getValue("tablename"));
                DynamicObjectCollection fieldmeta = this.getModel().getEntryEntity("fieldmeta");
                showParameter.setCustomParam("fieldmeta", fieldmeta);
                showParameter.setCloseCallBack(new CloseCallBack(this, "gai_cbi_add_field_callback"));
                this.getView().showForm(showParameter);
            } else if (SourceTypeEnum.EXTERNAL_SOURCE.getValue().equals(sourceType)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("chatbi_add_field_db");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // For database sources the dialog receives the number of the referenced database
                // configuration as dbKey, together with the table name.
                DynamicObject dbconfig = (DynamicObject) this.getModel().getValue("dbconfigid");
                showParameter.setCustomParam("ent_number", this.getModel().getValue("tablename"));
                showParameter.setCustomParam("dbKey", dbconfig.getString("number"));
                DynamicObjectCollection fieldmeta = this.getModel().getEntryEntity("fieldmeta");
                showParameter.setCustomParam("fieldmeta", fieldmeta);
                showParameter.setCloseCallBack(new CloseCallBack(this, "gai_cbi_add_field_callback"));
                this.getView().showForm(showParameter);
            } else if (SourceTypeEnum.TRD_SOURCE.getValue().equals(sourceType)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("chatbi_add_field_trd");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // trdmetricid is a reference field; its primary key is passed as a Long so the
                // dialog can load the third-party configuration.
                DynamicObject trdConfig = (DynamicObject) this.getModel().getValue("trdmetricid");
                showParameter.setCustomParam("trdindexid", this.getModel().getValue("trdindexid"));
                showParameter.setCustomParam("trdmetricid", (Long) trdConfig.getPkValue());
                showParameter.setCustomParam("sourcetypetag", this.getModel().getValue("sourcetypetag"));
                DynamicObjectCollection fieldmeta = this.getModel().getEntryEntity("fieldmeta");
                // Keeps only the first row for each fieldcode and drops rows without one. One
                // base-data field can be spread over several rows with different attributes.
                // Example: rows org/number, org/name and dept reduce to org and dept.
                Set<String> seenFieldCodes = new LinkedHashSet<>();
                fieldmeta = fieldmeta.stream()
                        .filter(item -> {
                            String fieldCode = item.getString("fieldcode");
                            if (fieldCode != null && !seenFieldCodes.contains(fieldCode)) {
                                seenFieldCodes.add(fieldCode);
                                return true;
                            }
                            return false;
                        })
                        .collect(Collectors.toCollection(DynamicObjectCollection::new));
                showParameter.setCustomParam("fieldmeta", fieldmeta);
                showParameter.setCloseCallBack(new CloseCallBack(this, "gai_cbi_add_field_callback"));
                this.getView().showForm(showParameter);
            } else if (SourceTypeEnum.TRD_SOURCE_DATA_CLOUD.getValue().equals(sourceType)) {
                // Same as the third-party branch, but it also passes the selected account and
                // table name that the data cloud dialog needs.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("cbi_add_field_datacloud");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                DynamicObject trdConfig = (DynamicObject) this.getModel().getValue("trdmetricid");
                showParameter.setCustomParam("trdindexid", this.getModel().getValue("trdindexid"));
                showParameter.setCustomParam("trdmetricid", (Long) trdConfig.getPkValue());
                showParameter.setCustomParam("sourcetypetag", this.getModel().getValue("sourcetypetag"));
                showParameter.setCustomParam("accountid", this.getModel().getValue("accountid"));
                showParameter.setCustomParam("tablename", this.getModel().getValue("tablename"));
                DynamicObjectCollection fieldmeta = this.getModel().getEntryEntity("fieldmeta");
                Set<String> seenFieldCodes = new LinkedHashSet<>();
                fieldmeta = fieldmeta.stream()
                        .filter(item -> {
                            String fieldCode = item.getString("fieldcode");
                            if (fieldCode != null && !seenFieldCodes.contains(fieldCode)) {
                                seenFieldCodes.add(fieldCode);
                                return true;
                            }
                            return false;
                        })
                        .collect(Collectors.toCollection(DynamicObjectCollection::new));
                showParameter.setCustomParam("fieldmeta", fieldmeta);
                showParameter.setCloseCallBack(new CloseCallBack(this, "gai_cbi_add_field_callback"));
                this.getView().showForm(showParameter);
            }
        } else if (BAR_DATAFILTERCONDITION.equals(itemKey)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("gai_cbi_data_filter");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("ent_number", this.getModel().getValue("tablename"));
            showParameter.setCustomParam(DATA_FILTER, this.getModel().getValue(DATA_FILTER));
            String dataSetId =String.valueOf(this.getModel().getValue("id"));
            showParameter.setCustomParam("dataSetId", dataSetId);
            showParameter.setCustomParam("edit", getPageCache().get("edit"));
            showParameter.setCloseCallBack(new CloseCallBack(this, "gai_cbi_data_filter_callback"));
            this.getView().showForm(showParameter);
        }else if(BAR_VALUEMAPPINGCF.equals(itemKey)){
            BillShowParameter bsp = new BillShowParameter();
            bsp.setFormId("cbi_dsvalue_mapping");
            bsp.getOpenStyle().setShowType(ShowType.NonModal);
            bsp.setStatus(OperationStatus.EDIT);
            bsp.setCustomParam("datasourceid", this.getModel().getValue("id"));
            this.getView().showForm(bsp);
        } else if (BAR_ADDDATEFIELD.equals(itemKey)) {
            String disPlayName = "日期";
            String fieldCode = "datecolumn";
            int newRowIndex = this.getModel().createNewEntryRow("fieldmeta");
            this.getModel().setValue("fieldcode", fieldCode, newRowIndex);
            this.getModel().setValue("fieldname", disPlayName, newRowIndex);
            this.getModel().setValue("code", fieldCode, newRowIndex);
            this.getModel().setValue("displayname", disPlayName, newRowIndex);
            this.getModel().setValue("fieldtype", "DATE", newRowIndex);
            this.getModel().setValue("indextype", "DIMENSION", newRowIndex);
            this.getModel().setValue("valuesourcetype", "SYSTEM_TIME", newRowIndex);
            this.getView().showSuccessNotification("日期字段添加成功。");
        }
    }

    /**
     * 保存前校验，包括名称、字段名称长度和特殊字符、字段编码特殊字符、基础资料属性完整性等。
     * @param evt 事件对象
     */
    private void checkFile(BeforeItemClickEvent evt){
        // The checks run in a fixed order, and the first one that fails cancels the click and
        // returns, so the user sees one message at a time. The remote check runs last, only after
        // all local checks pass.
        String nameOld = (String) this.getModel().getValue("name");
        if (StringUtils.isBlank(nameOld)){
            this.getView().showTipNotification("数据源名称不能为空。");
            evt.setCancel(true);
            return;
        }
        // 去除名称中的所有空白字符
        String name = nameOld.replaceAll("\\s+", "");
        this.getModel().setValue("name",name);
        DynamicObjectCollection fields = this.getModel().getEntryEntity("fieldmeta");
        if (CollectionUtils.isEmpty(fields)) {
            this.getView().showTipNotification("字段列表不能为空。");
            evt.setCancel(true);
            return;
        }

        // Every row must have a display name; a single empty one blocks the save.
        List<DynamicObject> displayNameList = fields.stream().filter(item -> {
            return StringUtils.isNotEmpty(item.getString("displayname"));
        }).collect(Collectors.toList());
        if (fields.size() != displayNameList.size()) {
            this.getView().showTipNotification("【字段名称】不能为空");
            evt.setCancel(true);
            return;
        }
        //校验数据源名称
        QFilter qfilter = new QFilter("name", "=", name);
        // The name counts as a duplicate when more than one stored record has it, or when exactly
        // one has it under a different id. Example: a new record, id 0, against a stored record
        // with id 42 is rejected. Record 42 saving its own name passes.
        DynamicObjectCollection resultDy = QueryServiceHelper.query("cbi_datasource", "id,name", new QFilter[]{qfilter});
        if (CollectionUtils.isNotEmpty(resultDy) && resultDy.size() > 1) {
            this.getView().showTipNotification("【数据源名称】不能与已有的数据源名称重复");
            evt.setCancel(true);
            return;
        }
        Long id = (Long) this.getModel().getValue("id");
        if (CollectionUtils.isNotEmpty(resultDy) && resultDy.get(0) != null && !id.equals(resultDy.get(0).getLong("id"))) {
            this.getView().showTipNotification("【数据源名称】不能与已有的数据源名称重复");
            evt.setCancel(true);
            return;
        }
        // 展示名称重复
        List<String> keys = new ArrayList<>(4);
        keys.add("displayname");
        // DataModelUtil returns a non-blank string describing the duplicated rows; it is appended
        // to the message after the word for sequence number.
        String errorInfotemp = DataModelUtil.ifExistSameRecordInCollection(fields, keys);
        if (!StringUtils.isBlank(errorInfotemp)) {
            evt.setCancel(true);
            this.getView().showTipNotification("字段名称不可重复，序号" + errorInfotemp);
            return;
        }

        // 展示字段编码检查
        List<String> codeKeys = new ArrayList<>(4);
        codeKeys.add("code");
        String errorCodeInfoTemp = DataModelUtil.ifExistSameRecordInCollection(fields, codeKeys);
        if (!StringUtils.isBlank(errorCodeInfoTemp)) {
            evt.setCancel(true);
            this.getView().showTipNotification("字段编码不可重复，序号" + errorCodeInfoTemp);
            evt.setCancel(true);
            return;
        }

        // 维度必须要有一个（强制）
        List<DynamicObject> dimensionNum = fields.stream().filter(item -> {
            return "DIMENSION".equals(item.getString("indextype"));
        }).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(dimensionNum)) {
            this.getView().showTipNotification("【维度/度量】字段至少设置一个维度字段");
            evt.setCancel(true);
            return;
        }
        // Gathers every display name longer than 50 characters into one message, each wrapped in
        // brackets.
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
            return;
        }

        // Display names are checked with the field-name symbol rules of
        // DataSourceFieldValidatorUtil. The offending characters of all rows are merged into one
        // set, and the order in which they are listed is not fixed.
        Set<Character> allInvalidChars1 = new HashSet<>(16);
        List<String> invalidFieldCodes1  = new ArrayList<>(16);
        for (Object field : fields) {
            DynamicObject item = (DynamicObject) field;
            String code = item.getString("displayname");
            if (StringUtils.isNotEmpty(code) && DataSourceFieldValidatorUtil.checkInvalid(code)) {
                Set<Character> invalidChars1 = DataSourceFieldValidatorUtil.getMatchedInvalidFieldNameSymbols(code);
                if (!invalidChars1.isEmpty()) {
                    allInvalidChars1.addAll(invalidChars1);
                    invalidFieldCodes1.add(String.format("【%s】", code));
                }
            }
        }
        if (!allInvalidChars1.isEmpty()) {
            String invalidCharStr = allInvalidChars1.stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(" "));
            String notificationMessage = String.format(
                    "字段名称不能携带干扰查数的字符【%s】，以下字段名称不符合要求，请重新修改：\r\n%s",
                    invalidCharStr,
                    String.join("，", invalidFieldCodes1)
            );
            this.getView().showTipNotification(notificationMessage);
            evt.setCancel(true);
            return;
        }


        // Codes are checked with a separate symbol rule, containsSymbol and
        // getMatchedInvalidSymbols, and the result is reported in the same merged form as display
        // names.
        Set<Character> allInvalidChars = new HashSet<>(16);
        List<String> invalidFieldCodes  = new ArrayList<>(16);
        for (Object field : fields) {
            DynamicObject item = (DynamicObject) field;
            String code = item.getString("code");
            if (StringUtils.isNotEmpty(code) && DataSourceFieldValidatorUtil.containsSymbol(code)) {
                Set<Character> invalidChars = DataSourceFieldValidatorUtil.getMatchedInvalidSymbols(code);
                if (!invalidChars.isEmpty()) {
                    allInvalidChars.addAll(invalidChars);
                    invalidFieldCodes.add(String.format("【%s】", code));
                }
            }
        }
        if (!allInvalidChars.isEmpty()) {
            String invalidCharStr = allInvalidChars.stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(" "));
            String notificationMessage = String.format(
                    "字段编码不能携带干扰查数的字符【%s】，以下字段编码不符合要求，请重新修改：\r\n%s",
                    invalidCharStr,
                    String.join("，", invalidFieldCodes)
            );
            this.getView().showTipNotification(notificationMessage);
            evt.setCancel(true);
            return;
        }


        // A BASE_DATA row with a form id must also have a chosen attribute, which is filled
        // through the bdfield picker.
        List<DynamicObject> bdFieldCodeList = fields.stream().filter(item -> {
            return StringUtils.isNotEmpty(item.getString("bdformid")) && StringUtils.isEmpty(item.getString("bdfield")) && "BASE_DATA".equals(item.getString("fieldtype"));
        }).collect(Collectors.toList());

        if (bdFieldCodeList.size() != 0) {
            this.getView().showTipNotification("数据类型为基础资料时，基础资料属性不允许为空，请选择基础资料属性。");
            evt.setCancel(true);
            return;
        }

        // Same rule that propertyChanged only warns about; this is where it actually blocks the
        // save.
        List<DynamicObject> dateList = fields.stream().filter(item -> {
            return "METRIC".equals(item.getString("indextype")) && "DATE".equals(item.getString("fieldtype"));
        }).collect(Collectors.toList());
        if (dateList.size() != 0) {
            this.getView().showTipNotification("仅文本和数值可作为度量，日期不可被作为度量。");
            evt.setCancel(true);
            return;
        }

        // Runs last because it can call a remote service and may write the third-party
        // configuration record.
        validateThirdPartyDataSource(evt, fields);
    }

    /**
     * 接收弹窗回调数据并设置到页面模型中。
     * @param evt 事件对象
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Each field returned by the add-field dialog becomes a new row. Its code comes from
        // generateCode and its display name from replaceFieldName. The role is derived from the
        // type: NUM becomes METRIC, and anything else, for example DATE, becomes DIMENSION.
        if ("gai_cbi_add_field_callback".equals(actionId)) {
            if (evt.getReturnData() == null) {
                return;
            }
            List<DynamicObject> newFields = (List<DynamicObject>) evt.getReturnData();
            if (newFields == null || newFields.size() <= 0) {
                return;
            }
            String sourceType = (String) this.getModel().getValue("sourcetype");
            for (DynamicObject newField : newFields) {
                int newRowIndex = this.getModel().createNewEntryRow("fieldmeta");
                String fieldCode = (String) newField.get("field_number");
                String code = DataSourceFieldValidatorUtil.generateCode(fieldCode);
                String fieldName = (String) newField.get("field_name");
                String disPlayName = DataSourceFieldValidatorUtil.replaceFieldName(fieldName);
                this.getModel().setValue("fieldcode", fieldCode, newRowIndex);
                this.getModel().setValue("fieldname", fieldName, newRowIndex);
                this.getModel().setValue("displayname", disPlayName, newRowIndex);
                String fieldType = (String) newField.get("field_type");
                this.getModel().setValue("fieldtype", fieldType, newRowIndex);
                String indexType = "NUM".equals(fieldType) ? "METRIC" : "DIMENSION";
                this.getModel().setValue("indextype", indexType, newRowIndex);
                this.getModel().setValue("code", code, newRowIndex);
                // Only third-party rows store the base-data form and its resolved name.
                if (SourceTypeEnum.TRD_SOURCE.getValue().equals(sourceType)) {
                    String bdformid = (String) newField.get("bdformid");
                    this.getModel().setValue("bdformid", bdformid, newRowIndex);
                    String bdname = BillUtil.getFormName(bdformid);
                    this.getModel().setValue("bdname", bdname, newRowIndex);
                }
            }
        }
        // Handles attributes picked for a base-data field. If the picked row has no attribute yet,
        // the first attribute fills that row; every other attribute gets a new row copied from it.
        // Example: row org with form bd_org and no attribute, picked number and name. The row gets
        // number, and a new row gets code generateCode("org_bd_org_name").
        if ("gai_cbi_trd_metric_add_field_callback".equals(actionId)) {
            if (evt.getReturnData() == null) {
                return;
            }
            List<DynamicObject> newFields = (List<DynamicObject>) evt.getReturnData();
            if (newFields == null || newFields.size() <= 0) {
                return;
            }
            // Reads the row index that click cached before opening the picker.
            int selectRow = Integer.parseInt(this.getView().getPageCache().get("metric_add_field_callback_selectRow"));
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fieldmeta");
            DynamicObject selectEntity = entryEntity.get(selectRow);
            boolean isFirst = true;
            for (DynamicObject newField : newFields) {
                String bdfield = (String) newField.get("field_name");
                String bdfieldcode = (String) newField.get("field_number");
                String code = DataSourceFieldValidatorUtil.generateCode(selectEntity.getString("fieldcode") + "_" + selectEntity.getString("bdformid") + "_" + bdfieldcode);
                String disPlayName = selectEntity.getString("displayname");
                // Trailing underscores are stripped: Org__ becomes Org. New rows therefore start
                // with the picked row's display name, and checkFile rejects duplicates, so these
                // names must differ by save time.
                disPlayName = disPlayName != null ? disPlayName.replaceAll("_+$", "") : "";
                // isFirst is cleared only by the fill step. If the picked row already has an
                // attribute, every returned attribute becomes a new row.
                if (isFirst && StringUtils.isEmpty(selectEntity.getString("bdfieldcode"))) {
                    this.getModel().setValue("bdfield",bdfield,selectRow);
                    this.getModel().setValue("bdfieldcode",bdfieldcode,selectRow);
                    isFirst = false;
                    continue;
                }
                int newRowIndex = this.getModel().createNewEntryRow("fieldmeta");
                this.getModel().setValue("fieldcode", selectEntity.get("fieldcode"), newRowIndex);
                this.getModel().setValue("fieldname", selectEntity.get("fieldname"), newRowIndex);
                this.getModel().setValue("code", code, newRowIndex);
                this.getModel().setValue("displayname", disPlayName, newRowIndex);
                this.getModel().setValue("fieldtype", selectEntity.get("fieldtype"), newRowIndex);
                this.getModel().setValue("indextype", selectEntity.get("indextype"), newRowIndex);
                this.getModel().setValue("amountname", selectEntity.get("amountname"), newRowIndex);
                this.getModel().setValue("bdname", selectEntity.get("bdname"), newRowIndex);
                this.getModel().setValue("bdformid", selectEntity.get("bdformid"), newRowIndex);
                this.getModel().setValue("bdfield", bdfield, newRowIndex);
                this.getModel().setValue("bdfieldcode", bdfieldcode, newRowIndex);
            }
        }
        // 处理数据过滤回调
        if ("gai_cbi_data_filter_callback".equals(actionId)) {
            Map<String,String> returnData = (Map<String, String>) evt.getReturnData();
            if (null != returnData) {
                String dataFilter = returnData.get("dataFilter");
                this.getModel().setValue(DATA_FILTER, dataFilter);
            }
        }
    }

    /**
     * 初始化插件，当前为空实现。
     */
    @Override
    public void initialize() {
        super.initialize();
    }

    /**
     * 属性变更处理，如基础资料属性置空和指标类型变更时的校验。
     * @param e 属性变更参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Clearing the attribute name also clears its code on the current row, so fieldKey and the
        // BASE_DATA check stop treating the row as having an attribute.
        if ("bdfield".equalsIgnoreCase(name)) {
            ChangeData changeData = e.getChangeSet()[0];
            String value = (String) changeData.getNewValue();
            if (StringUtils.isEmpty(value)) {
                this.getModel().setValue("bdfieldcode", "");
            }
        }
        // Turning a DATE row into a METRIC only shows a warning and leaves the value in place;
        // checkFile is what blocks the save.
        if ("indextype".equalsIgnoreCase(name)) {
            ChangeData changeData = e.getChangeSet()[0];
            String value = (String) changeData.getNewValue();
            if (StringUtils.isNotEmpty(value) && "METRIC".equals(value)) {
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fieldmeta");
                // The changed row is taken to be the current entry row, and its type is read from
                // the entry collection.
                int currentRowIndex = this.getModel().getEntryCurrentRowIndex("fieldmeta");
                DynamicObject object = entryEntity.get(currentRowIndex);
                String fieldtype = object.getString("fieldtype");
                if ("DATE".equals(fieldtype)) {
                    this.getView().showTipNotification("仅文本和数值可作为度量，日期不可被作为度量。");
                }
            }
        }
    }

    /**
     * 是否关闭变化比较
     * @return 是否关闭变化比较
     */
    private static boolean openComparisonChange() {
        // Returns true when comparison is switched off, which is the case when the config value is
        // exactly false, the default. Callers return early on true; any other value turns both
        // diffing and notification on.
        String isOpen = ChatBiConfig.getConfigValue("biz_datasource_comparisonChange","false");
        if ("false".equals(isOpen)) {
            logger.info("数据源变更同步已关闭");
            return true ;
        }
        return false ;
    }

    /**
     * 数据源变更通知
     */
    private void dataSourceChangeNotify() {
        // 判断是否开启同步开关，若没开启，则不需要同步
        if (openComparisonChange()) {
            return;
        }
        // Reads the JSON cached by comparisonChange. When comparison is on, this is the diff built
        // before the save that just succeeded.
        String comparisonChangeStr = this.getView().getPageCache().get("datasource_comparisonChange");
        // 判断数据源是否有变更，若无变更则不需要通知下游
        SourceChangeContentDTO contentDTO = JSONObject.parseObject(comparisonChangeStr, SourceChangeContentDTO.class);
        try {
            // No diff or an empty change list ends here, so downstream models are not called.
            if (contentDTO == null || contentDTO.getChanges() == null || contentDTO.getChanges().isEmpty()) {
                logger.info("SourceFormPlugin dataSourceChangeNotify,数据源无变更项目,无需通知下游");
                return;
            }
            logger.info("SourceFormPlugin dataSourceChangeNotify start,开启通知,开始同步数据源变更到指标模型,变动入参comparisonChangeStr:{}", comparisonChangeStr);
            SourceChangeResult result = DataModelService.dataSourceChangeNotify(contentDTO);
            logger.info("SourceFormPlugin dataSourceChangeNotify end,下游完成变更,返回结果");
            // Boolean.TRUE.equals makes a null success flag count as a failure. Failures are shown
            // to the user, but the record is already saved at this point.
            if (Boolean.TRUE.equals(result.getSuccess())) {
                logger.info("SourceFormPlugin dataSourceChangeNotify,数据源变更同步成功:{}", JSONObject.toJSONString(result));
            } else {
                this.getView().showErrorNotification("数据源变更同步失败:" + result.getFailResults());
                logger.error("SourceFormPlugin dataSourceChangeNotify,数据源变更同步失败:{}", JSONObject.toJSONString(result));
            }
        } catch (Exception e) {
            this.getView().showErrorNotification("数据源变更同步失败:" + e);
            logger.error("SourceFormPlugin dataSourceChangeNotify,数据源变更同步失败", e);
        }
    }

    /**
     * 数据源比对，将已保存字段与当前页面字段按fieldcode及基础资料属性对比，生成变更内容并放入页面缓存:
     * 删除字段 ，根据indextype区分为删除维度或删除度量
     * 新增字段 ，根据indextype区分为新增维度或新增度量
     * 字段维度与度量变化 : 度量转为维度 、 维度转为度量
     * 字段类型变化 : 根据indextype区分为维度类型变更或指标类型变更
     * 字段改名 : 展示名称修改、编码修改
     * @param args 保存操作事件参数
     */
    private void comparisonChange(BeforeDoOperationEventArgs args) {
        // 判断是否开启同步开关，若没开启，则不需要生成变更内容
        if (openComparisonChange()) {
            return;
        }
        // The record id decides whether there is a stored version to compare against.
        Long dataSourceId = (Long) this.getModel().getValue("id");
        // 保存时如果没有ID 说明是新建，都是新增字段，不需要生成比对
        if (dataSourceId == 0l) {
            logger.info("数据源id为空,不需要同步变更");
            return;
        }
        // 根据数据源ID，查询当前数据源已保存的字段，不存在则不需要同步变更
        DynamicObject load = BusinessDataServiceHelper.loadSingle(dataSourceId,"cbi_datasource");
        if (null == load) {
            logger.info("数据源记录为空,不需要同步变更");
            return;
        }
        DynamicObjectCollection cachedList = load.getDynamicObjectCollection("fieldmeta");
        DynamicObjectCollection inputList = this.getModel().getEntryEntity("fieldmeta");
        // 已有数据源字段放入Map
        Map<List<String>, DynamicObject> cachedMap = new HashMap<>(cachedList.size());
        for (DynamicObject f : cachedList) {
            cachedMap.put(fieldKey(f), f);
        }
        // 输入数据源集合放入Map
        Map<List<String>, DynamicObject> inputMap = new HashMap<>(inputList.size());
        for (DynamicObject f : inputList) {
            inputMap.put(fieldKey(f), f);
        }
        // 循环对比生成数据源变更改变
        List<SourceChangeItemDTO> changeList  = new ArrayList<>(cachedList.size());
        // Stored rows whose key is missing from the page become delete items, split into dimension
        // or metric by their stored role.
        cachedList.forEach(c -> {
            String code = c.getString("code");
            String fieldcode = c.getString("fieldcode");
            String displayname = c.getString("displayname");
            String fieldtype = c.getString("fieldtype");
            String oldIndexType = c.getString("indextype");
            // 删除字段
            if (!inputMap.containsKey(fieldKey(c))) {
                changeList.add(new SourceChangeItemDTO(deleteType(c), code, displayname, null, fieldtype, oldIndexType, null));
            }
        });
        // 循环判断新增、修改
        inputList.forEach(inputDy -> {
            String fieldcode = inputDy.getString("fieldcode");
            String displayname = inputDy.getString("displayname");
            String newFieldType = inputDy.getString("fieldtype");
            String newIndexType = inputDy.getString("indextype");
            DynamicObject cachedDy = cachedMap.get(fieldKey(inputDy));
            if (cachedDy == null) {
                changeList.add(new SourceChangeItemDTO(addType(inputDy), inputDy.getString("code"), null, displayname, newFieldType, null, newIndexType));
                return;
            }
            // Matched rows are reported under their stored code. Example: stored code c1 renamed
            // to c2 yields an UPDATE_CODE item with code c1, old value c1 and new value c2.
            String code = cachedDy.getString("code");
            String oldIndexType = cachedDy.getString("indextype");
            compareIndexFlip(changeList, code, cachedDy, inputDy);
            compareFieldType(changeList, code, cachedDy, inputDy);
            compareStringProp(changeList, SourceChangeType.UPDATE_DISPLAY_NAME, code, cachedDy.getString("displayname"), inputDy.getString("displayname"), newFieldType, oldIndexType, newIndexType);
            compareStringProp(changeList, SourceChangeType.UPDATE_CODE, code, cachedDy.getString("code"), inputDy.getString("code"), newFieldType, oldIndexType, newIndexType);
        });
        SourceChangeContentDTO contentDTO = new SourceChangeContentDTO();
        contentDTO.setDataSourceId(dataSourceId);
        contentDTO.setChanges(changeList);
        // The current user id goes into extra as modifierid, so downstream handlers know who made
        // the change.
        Map<String, Object> extra = new HashMap<>(16);
        long userId = RequestContext.get().getCurrUserId();
        extra.put("modifierid", userId);
        contentDTO.setExtra(extra);
        // Stored as JSON in the page cache, because dataSourceChangeNotify runs in
        // afterDoOperation and can only get the diff from there.
        this.getView().getPageCache().put("datasource_comparisonChange", JSONObject.toJSONString(contentDTO));
        logger.info("数据源变更对比结果dataSourceId:{},datasource_comparisonChange:{}", dataSourceId, JSONObject.toJSONString(contentDTO));
    }

    /**
     * Builds the identity of a row from its field code and attribute code, with a null or empty
     * attribute code stored as the empty string. Lists from Arrays.asList compare by content, so
     * they work as map keys. Example: org with no attribute and org with the name attribute are
     * different fields.
     */
    private static List<String> fieldKey(DynamicObject f) {
        String bdFieldCode = f.getString("bdfieldcode");
        return Arrays.asList(f.getString("fieldcode"), StringUtils.isEmpty(bdFieldCode) ? "" : bdFieldCode);
    }

    /**
     * Reports a change of role. The direction depends only on the new value: DIMENSION gives
     * FIELD_MEASURE_TO_DIMENSION, and any other new value gives FIELD_DIMENSION_TO_MEASURE.
     * Example: METRIC to DIMENSION is measure to dimension.
     */
    private static void compareIndexFlip(List<SourceChangeItemDTO> list, String code, DynamicObject cached, DynamicObject input) {
        String oldIdx = cached.getString("indextype");
        String newIdx = input.getString("indextype");
        if (Objects.equals(oldIdx, newIdx)) return;
        SourceChangeType type = "DIMENSION".equalsIgnoreCase(newIdx) ? SourceChangeType.FIELD_MEASURE_TO_DIMENSION : SourceChangeType.FIELD_DIMENSION_TO_MEASURE;
        list.add(new SourceChangeItemDTO(type, code, oldIdx, newIdx, input.getString("fieldtype"), oldIdx, newIdx));
    }

    /**
     * Reports a change of data type. The item type follows the new role, so a row that changes
     * both role and type produces a role item and a type item classified by its new role.
     */
    private static void compareFieldType(List<SourceChangeItemDTO> list, String code, DynamicObject cached, DynamicObject input) {
        String oldType = cached.getString("fieldtype");
        String newType = input.getString("fieldtype");
        if (Objects.equals(oldType, newType)) return;
        String idx = input.getString("indextype");
        SourceChangeType type = "DIMENSION".equalsIgnoreCase(idx) ? SourceChangeType.DIMENSION_TYPE_CHANGE : SourceChangeType.METRIC_TYPE_CHANGE;
        list.add(new SourceChangeItemDTO(type, code, oldType, newType, newType, cached.getString("indextype"), input.getString("indextype")));
    }

    /**
     * Adds an item whenever the two values differ by Objects.equals, so null against empty string
     * also counts as a change.
     */
    private static void compareStringProp(List<SourceChangeItemDTO> list, SourceChangeType type, String code, String oldVal, String newVal, String fieldType, String oldIndexType, String newIndexType) {
        if (!Objects.equals(oldVal, newVal)) {
            list.add(new SourceChangeItemDTO(type, code, oldVal, newVal, fieldType,oldIndexType, newIndexType));
        }
    }

    /**
     * Any role other than DIMENSION, including null, is reported as a metric deletion.
     */
    private static SourceChangeType deleteType(DynamicObject f) {
        return "DIMENSION".equalsIgnoreCase(f.getString("indextype")) ? SourceChangeType.DELETE_DIMENSION : SourceChangeType.DELETE_METRIC;
    }

    /**
     * Any role other than DIMENSION, including null, is reported as a metric addition.
     */
    private static SourceChangeType addType(DynamicObject f) {
        return "DIMENSION".equalsIgnoreCase(f.getString("indextype")) ? SourceChangeType.NEW_ADD_DIMENSION : SourceChangeType.NEW_ADD_METRIC;
    }


    /**
     * 校验第三方数据源是否失效
     * @param evt 保存按钮点击事件，校验不通过时取消
     * @param fields 当前页面字段列表
     */
    private void validateThirdPartyDataSource(BeforeItemClickEvent evt, DynamicObjectCollection fields) {
        // Only TRD_SOURCE is checked; data cloud and other types return at once. The click is
        // cancelled when the configuration or its record is missing, when the remote fetch fails,
        // when a field has expired, or on any exception. An empty remote field list passes.
        String sourceType = (String) this.getModel().getValue("sourcetype");
        Long dataSourceId = (Long) this.getModel().getValue("id");
        // 仅处理第三方数据源
        if (!SourceTypeEnum.TRD_SOURCE.getValue().equals(sourceType) || Objects.isNull(dataSourceId)) {
            return;
        }
        try {
            // 从表单数据读取第三方数据源配置
            DynamicObject trdConfig = (DynamicObject) this.getModel().getValue("trdmetricid");
            if (trdConfig == null) {
                logger.error("trdConfig为空,无法获取第三方数据源配置: {}", dataSourceId);
                this.getView().showErrorNotification("无法从该数据源获取第三方数据源配置id。");
                evt.setCancel(true);
                return;
            }
            // 根据trdmetricid从cbi_trd_metric表获取请求参数
            DynamicObject trdMetricDy = BusinessDataServiceHelper.loadSingle((Long) trdConfig.getPkValue(), CBI_TRD_METRIC);
            if (trdMetricDy == null) {
                logger.error("trdMetricDy为空,第三方数据源定义不存在: {}", dataSourceId);
                this.getView().showErrorNotification("查询第三方数据源配置记录失败，该数据源配置记录不存在或已被删除。");
                evt.setCancel(true);
                return;
            }
            String sourcetypetag = (String) this.getModel().getValue("sourcetypetag");
            List<Dimension> remoteDimensions = new ArrayList<>(16);
            // Multi-table sources compare against the fields of a remote table; other third-party
            // sources compare against the dimensions of one remote metric.
            if ("saasMultiIndex".equals(sourcetypetag)) {
                remoteDimensions = handleSaasMultiIndex(trdMetricDy, dataSourceId, evt);
            } else {
                remoteDimensions = handleSaasSingleIndex(trdMetricDy, dataSourceId, evt);
            }
            // A null here means a handler has already shown an error and cancelled the click, so
            // this method only returns.
            if (remoteDimensions == null || remoteDimensions.isEmpty()) {
                return;
            }
            // 对比本地字段与最新配置
            List<String> expiredFields = compareFieldsWithRemote(remoteDimensions, fields, sourcetypetag);
            if (!expiredFields.isEmpty()) {
                String message = String.format("%s字段已失效，请删除并重新配置", String.join("、", expiredFields));
                this.getView().showErrorNotification(message);
                evt.setCancel(true);
            }

        } catch (Exception e) {
            logger.error("对比第三方数据源失效字段失败,", e);
            this.getView().showErrorNotification("字段有效性校验过程中发生未知错误，请重试或联系管理员。");
            evt.setCancel(true);
        }
    }

    /**
     * Fetches the remote metric model and picks the metric whose id equals trdindexid. Only the
     * first match is used. A failed fetch or a missing metric shows an error, cancels the click
     * and returns null.
     */
    private List<Dimension> handleSaasSingleIndex(DynamicObject trdMetricDy, Long dataSourceId, BeforeItemClickEvent evt) {
        MetricModel remoteModel = fetchRemoteMetricModel(trdMetricDy);
        if (remoteModel == null) {
            logger.error("remoteModel为空,无法从第三方获取最新配置数据: {}", dataSourceId);
            this.getView().showErrorNotification("调用第三方指标接口失败，无法从第三方获取最新指标配置，请稍后再试。");
            evt.setCancel(true);
            return null;
        }
        String trdindexid = (String) this.getModel().getValue("trdindexid");
        List<Metric> matchedMetrics = remoteModel.getMetrics().stream()
                .filter(m -> StringUtils.equals(trdindexid, m.getId()))
                .collect(Collectors.toList());
        if (matchedMetrics.isEmpty()) {
            logger.error("最新的配置找不到该指标,可能是星空将该指标下架了: {}", trdindexid);
            this.getView().showErrorNotification("指标不存在或已被下架，请检查指标状态。");
            evt.setCancel(true);
            return null;
        }
        return matchedMetrics.get(0).getDimensions();
    }

    /**
     * Fetches the remote multi-table model and picks the table whose code equals trdindexid. Its
     * fields are converted to Dimension objects with code, name and type, so
     * compareFieldsWithRemote can treat both models the same way.
     */
    private List<Dimension> handleSaasMultiIndex(DynamicObject trdMetricDy, Long dataSourceId, BeforeItemClickEvent evt) {
        TrdMultiMetric remoteModel = fetchRemoteTrdMultiMetric(trdMetricDy);
        if (remoteModel == null) {
            logger.error("remoteModel为空,无法从第三方获取最新配置数据: {}", dataSourceId);
            this.getView().showErrorNotification("调用第三方指标接口失败，无法从第三方获取最新指标配置，请稍后再试。");
            evt.setCancel(true);
            return null;
        }
        String trdindexid = (String) this.getModel().getValue("trdindexid");
        List<TrdMultiTable> matchedTables = remoteModel.getTables().stream().filter(t -> StringUtils.equals(trdindexid, t.getCode())).collect(Collectors.toList());
        if (matchedTables.isEmpty()) {
            logger.error("最新的配置找不到该表,可能是星空将该表下架了: {}", trdindexid);
            this.getView().showErrorNotification("表不存在或已被下架，请检查表状态。");
            evt.setCancel(true);
            return null;
        }

        List<Dimension> dimensions = new ArrayList<>(16);
        for (TrdMultiTableField field : matchedTables.get(0).getFields()) {
            Dimension dim = new Dimension();
            dim.setCode(field.getCode());
            dim.setName(field.getName());
            dim.setType(field.getType());
            dimensions.add(dim);
        }
        return dimensions;
    }

    /**
     * 获取第三方最新字段配置
     * saas多维表模型：trdMetricDy -> serviceName + number -> 远程模型数据
     * @param trdMetricDy 第三方数据源配置记录
     * @return 远程多维表模型，调用失败时为null
     */
    private TrdMultiMetric fetchRemoteTrdMultiMetric(DynamicObject trdMetricDy) {
        // Both fetch methods call the same remote method, getMetricModel, with the configuration
        // number and differ only in the class the response is parsed into. An empty, null or {}
        // response counts as failure.
        String serviceName = trdMetricDy.getString("implclass");
        String number = trdMetricDy.getString("number");
        DynamicObject appidDy = (DynamicObject) trdMetricDy.get("appid");
        // The application id is the id of the referenced app object. A missing reference sends an
        // empty string.
        String appid = Optional.ofNullable(appidDy)
                .map(obj -> (String) obj.get("id"))
                .orElse("");
        String response = TrdMetricInvokeService.invoke(appid, serviceName, "getMetricModel", number);
        if (StringUtils.isEmpty(response) || "null".equals(response) || "{}".equals(response)) {
            logger.error("fetchRemoteTrdMultiMetric 调用第三方数据源接口失败 service {} with param {}", serviceName, number);
            return null;
        }
        // 与远程模型数据同步本地模型
        if (!StringUtils.equals((String) trdMetricDy.get("metriccontent"), response)) {
            trdMetricDy.set("metriccontent", response);
            logger.info("第三方数据源配置的指标发生了变化,开始更新第三方数据源配置记录");
            SaveServiceHelper.save(new DynamicObject[]{trdMetricDy});
        }
        return JSONObject.parseObject(response, TrdMultiMetric.class);
    }


    /**
     * 获取第三方最新字段配置
     * 指标库模型：trdMetricDy -> serviceName + number -> 远程模型数据
     * @param trdMetricDy 第三方数据源配置记录
     * @return 远程指标模型，调用失败时为null
     */
    private MetricModel fetchRemoteMetricModel(DynamicObject trdMetricDy) {
        // Same fetch and cache update as fetchRemoteTrdMultiMetric, but the response is parsed as
        // a single-metric model.
        String serviceName = trdMetricDy.getString("implclass");
        String number = trdMetricDy.getString("number");
        DynamicObject appidDy = (DynamicObject) trdMetricDy.get("appid");
        String appid = Optional.ofNullable(appidDy)
                .map(obj -> (String) obj.get("id"))
                .orElse("");
        String response = TrdMetricInvokeService.invoke(appid, serviceName, "getMetricModel", number);
        if (StringUtils.isEmpty(response) || "null".equals(response) || "{}".equals(response)) {
            logger.error("fetchRemoteMetricModel 调用第三方数据源接口失败service {} with param {}", serviceName, number);
            return null;
        }

        // 与远程模型数据同步本地模型
        if (!StringUtils.equals((String) trdMetricDy.get("metriccontent"), response)) {
            trdMetricDy.set("metriccontent", response);
            logger.info("第三方数据源配置的指标发生了变化,开始更新第三方数据源配置记录");
            SaveServiceHelper.save(new DynamicObject[]{trdMetricDy});
        }
        return JSONObject.parseObject(response, MetricModel.class);
    }

    /**
     * 对比本地字段与最新配置中的字段:
     * 1. saas多维表对比全部字段
     * 2. 其他来源跳过度量字段，仅对比维度字段
     * @param remoteDimensions 远程最新字段
     * @param localFields 本地字段
     * @param sourcetypetag 数据源类型标签
     * @return 已失效字段的展示名称
     */
    private List<String> compareFieldsWithRemote(List<Dimension> remoteDimensions, DynamicObjectCollection localFields, String sourcetypetag) {
        // Collects the display names of local fields whose code no longer appears among the remote
        // codes. Example: remote codes org and dept. A local DIMENSION row org passes, and a row
        // cust with display name Customer adds 【Customer】.
        List<String> expiredFields = new ArrayList<>();
        for (DynamicObject field : localFields) {
            String indextype = field.getString("indextype");
            String fieldCode = field.getString("fieldcode");
            String valuesourcetype = field.getString("valuesourcetype");
            // 非saas多维表时跳过度量字段，仅匹配维度字段
            if (!"saasMultiIndex".equals(sourcetypetag) && StringUtils.equals("METRIC", indextype)) {
                continue;
            }

            // 跳过无字段编码和系统时间字段
            if (StringUtils.isEmpty(fieldCode) || StringUtils.equals("SYSTEM_TIME", valuesourcetype)) {
                continue;
            }

            // 判断本地字段编码是否在第三方最新配置中存在
            boolean existsRemotely = remoteDimensions.stream()
                    .anyMatch(dim -> StringUtils.equals(fieldCode, dim.getCode()));

            if (!existsRemotely) {
                expiredFields.add(String.format("【%s】", field.getString("displayname")));
            }
        }
        return expiredFields;
    }

    /**
     * 设置数据中心
     * @param accountId 当前选中的数据中心id
     */
    private void setDatacenters(String accountId) {
        // Fills the accountid combo with the data centers reachable through the third-party
        // configuration. A missing domain, or the string null, returns early. A failed call is
        // logged and leaves the combo as it was, and so does an empty or unparsable result.
        DynamicObject trdConfig = (DynamicObject) this.getModel().getValue("trdmetricid");
        String domain = (String) trdConfig.get("domain");
        if (StringUtils.isEmpty(domain) || "null".equals(domain)) {
            return;
        }
        String datacenters = null;
        try {
            datacenters = DataCloudInvokeService.getAllDatacenters(domain, getAuthConfig(trdConfig, accountId));
        } catch (Exception e) {
            logger.error("setDatacenters error:" + e.getMessage());
            return;
        }
        JSONArray dataArray = JSONArray.parseArray(datacenters);
        if (dataArray == null || dataArray.isEmpty()){
            return;
        }
        List<ComboItem> comboList = new ArrayList<>(16);
        // Each array element gives one combo item, with accountName as the caption and accountId
        // as the value.
        for (int i = 0; i < dataArray.size(); i++) {
            JSONObject item = dataArray.getJSONObject(i);
            String accountIdStr = item.getString("accountId");
            String accountName = item.getString("accountName");
            ComboItem comboItem = new ComboItem(new LocaleString(accountName), accountIdStr);
            comboList.add(comboItem);
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl("accountid");
        comboEdit.setComboItems(comboList);
        // The value is set again after the items are replaced, so the combo shows the caption of
        // the account that is already selected.
        this.getModel().setValue("accountid", accountId);
    }

    /**
     * Collects the configuration's name, domain, app id, app secret, gateway settings and the
     * chosen account into the JSON that getAllDatacenters receives.
     */
    private JSONObject getAuthConfig(DynamicObject trdConfig, String accountId){
        JSONObject authConfig = new JSONObject();
        authConfig.put("name",trdConfig.get("name"));
        authConfig.put("domain",trdConfig.get("domain"));
        authConfig.put("appId",trdConfig.get("trdappid"));
        authConfig.put("appSecret",trdConfig.get("trdappsecret"));
        authConfig.put("gatewayAuthConfig",trdConfig.get("gatewayauthconfig"));
        authConfig.put("accountId",accountId);
        return authConfig;
    }
}
