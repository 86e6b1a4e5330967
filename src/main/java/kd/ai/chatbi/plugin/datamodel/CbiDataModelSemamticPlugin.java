/*
 * Form plugin for a data model's semantic settings page. It reads the data model id from the
 * "data" custom parameter and, before opening, points the bill at that model's existing semantic
 * record. When data is bound, it syncs the "entryentity1" indicator rows with the indicator list
 * of the model's metric map record. A package-data listener fills the "demension_join_config"
 * multi-select in "entryentity" with the metric map's flat dimensions, found through the
 * "dataModel" field. Clicks on "displayformat" or "dimensionlevelname" open modal pickers,
 * closedCallBack writes their results back into the model, and a save clears the duplicate-submit
 * guard and resets a flag in the parent page cache.
 */
package kd.ai.chatbi.plugin.datamodel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.chatbi.common.utils.FormUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.MulComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.operate.DuplicateSubmitHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CbiDataModelSemamticPlugin extends AbstractFormPlugin{
    private static final  Log log = LogFactory.getLog(CbiDataModelSemamticPlugin.class);
    private static final String DATA_MODEL="cbi_agent_datamodel";
    /**
     * Entity of the semantic record that preOpenForm looks up by data model id, so an existing
     * record opens instead of a new one.
     */
    private static final String SEMAMTIC_MAP = "cbi_datamodel_semamtic";
    private static final String DATA_MODEL_CONTROL = "datamodel";
    /**
     * Metric map entity, one record per data model. Its "indicator_entity" collection drives the
     * indicator rows, and its "flatdimensions" collection supplies the join-config options.
     */
    private static final String DATAMODEL_METRICMAP = "cbi_datamodel_metricmap";
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Key of the multi-select combo whose items are replaced each time the entry grid packages its
     * data.
     */
    private static final String  DEMENSION_JOIN_CONFIG = "demension_join_config";

    /**
     * Field read as a DynamicObject reference when building combo options. It is separate from the
     * "datamodel" field, which beforeBindData sets with the raw id.
     */
    private static final String  ENTITY_DATA_MODEL_ID = "dataModel";

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = getView().getControl(ENTRY_ENTITY);
        // Hooking the grid's package event means the combo options are rebuilt from the current
        // model whenever the grid is sent to the client, rather than taken only from static
        // metadata.
        entryGrid.addPackageDataListener(this::handlePackageDataEvent);
    }
    /**
     * Handles only the join-config multi-combo. The property's value map items and the editor's
     * combo items get lists built from the same query, so stored values and shown labels match.
     */
    private void handlePackageDataEvent(PackageDataEvent packageDataEvent) {
        Object ctl = packageDataEvent.getSource();
        if (ctl instanceof MulComboEdit && DEMENSION_JOIN_CONFIG.equals(((MulComboEdit) ctl).getKey())) {
            ((MulComboProp) ((MulComboEdit) ctl).getProperty()).setComboItems(getComboValues());
            ((MulComboEdit)ctl).setComboItems(getComboItems());
        }
    }
    /**
     * Turns each name/value map into a display ComboItem. Each call queries the metric map again
     * through getComboItemsMap, so one package event runs that lookup twice, once here and once in
     * getComboValues.
     */
    private List<ComboItem> getComboItems() {
        List<Map<String, String>> itemMapList = getComboItemsMap();
        if (itemMapList.size() > 0) {
            return itemMapList.stream()
                    .map(itemMap -> new ComboItem(new LocaleString(itemMap.get("name")), itemMap.get("value")))
                    .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }
    private List<ValueMapItem> getComboValues() {
        List<Map<String, String>> itemMapList = getComboItemsMap();
        if (itemMapList.size() > 0) {
            // getComboItemsMap puts only "name" and "value" keys, so the image key passed here is
            // null.
            return itemMapList.stream()
                    .map(itemMap -> new ValueMapItem(itemMap.get("imageKey"), itemMap.get("value"),
                            new LocaleString(itemMap.get("name"))))
                    .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }
    /**
     * Loads the metric map whose "datamodel" equals the referenced model's primary key and turns
     * every flatdimensions row into a map of its name and its primary key as text. For example,
     * rows with keys 101 and 102 give values "101" and "102". The list is empty when no model is
     * referenced, no metric map exists, or the collection has no rows.
     */
    private List<Map<String, String>> getComboItemsMap() {
        DynamicObject dataSetObj = (DynamicObject) this.getModel().getValue(ENTITY_DATA_MODEL_ID);
        List<Map<String, String>> itemMapList = new ArrayList<>(8);
        if (dataSetObj != null) {
            // The cast requires the referenced model's primary key to be a Long.
            long dataModelId = (long) dataSetObj.getPkValue();
            QFilter dataModelFilter = new QFilter("datamodel", "=", dataModelId);
            DynamicObject dataSet = BusinessDataServiceHelper.loadSingle(DATAMODEL_METRICMAP, new QFilter[]{dataModelFilter});
            if (dataSet != null) {
                DynamicObjectCollection fieldMeta = dataSet.getDynamicObjectCollection("flatdimensions");
                if (fieldMeta.size() > 0) {
                    for (DynamicObject fieldMetaObj : fieldMeta) {
                        Map<String, String> map = new HashMap<>(8);
                        map.put("name", fieldMetaObj.getString("flatdimensionname"));
                        map.put("value", fieldMetaObj.getPkValue().toString());
                        itemMapList.add(map);
                    }
                }
            }

        }
        return itemMapList;
    }

    /**
     * Runs before the form is created. If a semantic record already exists for the model id,
     * setting its primary key makes the bill open that record. Otherwise the bill opens as new
     * data. The "data" custom parameter must be a map whose "id" is a Long, or the cast and
     * unboxing throw.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BillShowParameter showParameter = (BillShowParameter) e.getFormShowParameter();
        Map<String,Object> data = (Map<String, Object>) showParameter.getCustomParam("data");
        long dataModelId = (Long) data.get("id");
        QFilter dataModelFilter = new QFilter(DATA_MODEL_CONTROL, "=", dataModelId);
        DynamicObject dynamicObject =BusinessDataServiceHelper.loadSingle(SEMAMTIC_MAP, new QFilter[]{dataModelFilter});
        if (dynamicObject != null) {
            showParameter.setPkId(dynamicObject.getPkValue());
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Map<String,Object> data = (Map<String, Object>) showParameter.getCustomParam("data");
        long dataModelId = (Long) data.get("id");
        // Stores the raw model id in the form so a newly created semantic record is tied to its
        // data model.
        this.getModel().setValue(DATA_MODEL_CONTROL, dataModelId);
        //1.获取指标集数据
        QFilter dataModelFilter = new QFilter(DATA_MODEL_CONTROL, "=", dataModelId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(DATAMODEL_METRICMAP, new QFilter[]{dataModelFilter});
        if (dynamicObject != null ) {
            DynamicObjectCollection fieldIndicator = dynamicObject.getDynamicObjectCollection("indicator_entity");
            //2.更新指标维度分录
            if (fieldIndicator.size() > 0) {
                // A form with no indicator rows gets one row per metric map indicator, in the same
                // order. The reconcile block below then finds every id present and only refreshes
                // names.
                if (this.getModel().getEntryEntity("entryentity1").size() == 0) {
                    //2.1新增的行
                    this.getModel().batchCreateNewEntryRow("entryentity1", fieldIndicator.size());
                    IntStream.range(0, fieldIndicator.size()).forEach(rowIndex -> {
                        this.getModel().setValue("indicator_name", fieldIndicator.get(rowIndex).getString("indicatorname"), rowIndex);
                        this.getModel().setValue("indicatorid", fieldIndicator.get(rowIndex).getString("id"), rowIndex);
                    });
                }
                if (this.getModel().getEntryEntity("entryentity1").size() > 0) {
                    DynamicObjectCollection entryObject = this.getModel().getEntryEntity("entryentity1");
                    // These ids are captured before any deletion and later decide which metric map
                    // indicators count as new. Rows without an indicatorid are ignored.
                    List<String> entryIds = entryObject.stream()
                            .map(obj -> obj.getString("indicatorid"))
                            .filter(Objects::nonNull) // 过滤掉null值
                            .collect(Collectors.toList());
                    List<String> fieldIds = fieldIndicator.stream()
                            .map(obj -> obj.getString("id"))
                            .filter(Objects::nonNull) // 过滤掉null值
                            .collect(Collectors.toList());
                    List<Integer> deleteIndex = new ArrayList<>(4);
                    //2.2获取entryIds中不存在于fieldIds的索引，将索引添加到deleteIndex中
                    for (int i = 0; i < entryObject.size(); i++) {
                        String entryId = entryObject.get(i).getString("indicatorid");
                        if (entryId != null && !fieldIds.contains(entryId)) {
                            deleteIndex.add(i);
                        }
                    }
                    //2.3删除索引对应的行
                    int[] deletes = deleteIndex.stream().mapToInt(Integer::intValue).toArray();
                    // All stale rows are removed in one call, so removing one row cannot shift the
                    // indexes of the others before they are deleted.
                    this.getModel().deleteEntryRows("entryentity1", deletes);
                    //2.4根据新增指标id获取索引，根据索引新增对应的行
                    for (String fieldId : fieldIds) {
                        if (!entryIds.contains(fieldId)) {
                            int index = fieldIds.indexOf(fieldId);
                            this.getModel().createNewEntryRow("entryentity1", index, null);
                            this.getModel().setValue("indicatorid", fieldIndicator.get(index).getString("id"), index);
                            this.getModel().setValue("indicator_name", fieldIndicator.get(index).getString("indicatorname"), index);
                        }else{
                            //2.5根据id在fieldIndicator中获取相同的索引，然后根据索引获取对应的名称，将名称赋值给entryentity1的indicator_name字段
                            int index = fieldIds.indexOf(fieldId);
                            // The matching row is found by indicatorid, not by position, because
                            // earlier deletes and inserts may have moved it. The name is written
                            // only when it differs from the metric map's name.
                            DynamicObjectCollection rows = this.getModel().getEntryEntity("entryentity1");
                            int rowIndex = IntStream.range(0, rows.size())
                                    .filter(r -> fieldId.equals(rows.get(r).getString("indicatorid")))
                                    .findFirst().getAsInt();
                            if (!Objects.equals(fieldIndicator.get(index).getString("indicatorname"), rows.get(rowIndex).getString("indicator_name"))) {
                                this.getModel().setValue("indicator_name", fieldIndicator.get(index).getString("indicatorname"), rowIndex);
                            }
                        }

                    }
                    //2.6如果存在重复的id，删除重复的id
                    // 使用Map来跟踪每个ID的计数和索引
                    Map<String, Integer> idCountMap = new HashMap<>(16);
                    Map<String, List<Integer>> idIndexMap = new HashMap<>(16);

                    // 遍历当前分录行以收集计数和索引
                    DynamicObjectCollection currentRows = this.getModel().getEntryEntity("entryentity1");
                    for (int i = 0; i < currentRows.size(); i++) {
                        String entryId = currentRows.get(i).getString("indicatorid");
                        if (entryId == null) {
                            continue;
                        }
                        idCountMap.put(entryId, idCountMap.getOrDefault(entryId, 0) + 1);
                        idIndexMap.computeIfAbsent(entryId, k -> new ArrayList<>()).add(i);
                    }
                    // 创建一个用于存储要删除索引的列表
                    List<Integer> duplicateDeleteIndex = new ArrayList<>(16);
                    // 遍历idIndexMap以识别重复的ID并添加索引
                    for (Map.Entry<String, List<Integer>> entry : idIndexMap.entrySet()) {
                        String id = entry.getKey();
                        List<Integer> indices = entry.getValue();
                        // 检查计数是否大于1
                        if (idCountMap.get(id) > 1) {
                            // 添加除第一个之外的所有索引用于删除
                            for (int i = 1; i < indices.size(); i++) {
                                duplicateDeleteIndex.add(indices.get(i));
                            }
                        }
                    }
                    int[] duplicateDeletes = duplicateDeleteIndex.stream().mapToInt(Integer::intValue).toArray();
                    // Duplicates are removed in a single call for the same reason as the earlier
                    // batch delete.
                    this.getModel().deleteEntryRows("entryentity1", duplicateDeletes);
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Map<String,Object> data = (Map<String, Object>) showParameter.getCustomParam("data");
        long dataModelId = (Long) data.get("id");
        if ("save".equals(opKey)) {
        }
        if ("update".equals(opKey)) {
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs after) {
        super.afterDoOperation(after);
        String opKey = FormUtils.getOpKey(after);
        if ("save".equals(opKey)) {
            // 处理重复提交保存问题
            DuplicateSubmitHelper.clean(getView());
            // Writes "false" under the metric-semantic changed key in the parent view's page
            // cache.
            this.getView().getParentView().getPageCache().put("datamodel_detail_metricsemantic_changed", "false");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations, click never receives events from these two fields.
        addClickListeners("displayformat","dimensionlevelname");
    }
    @Override
    public void click(EventObject evt) {
        // The current-row values and the model id are read before branching. The "data"
        // parameter's "id" must be a Long here too.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        String fieldType = (String) this.getModel().getValue("indicator_type");
        String displayFormat = (String) this.getModel().getValue("displayformat");
        // Default format template passed to the display-format picker alongside the current
        // format.
        String displayFormatStr = "{0}0.00";
        String indexType = (String) this.getModel().getValue("index_type");
        String dimensionlevelname = (String) this.getModel().getValue("dimensionlevelname");
        String dimensionlevel = (String) this.getModel().getValue("dimensionlevel");
        String dimensionSet = (String) this.getModel().getValue("dimensionset_tag");
        Map<String,Object> pageDataInfo = (Map<String, Object>) this.getView().getFormShowParameter().getCustomParam("data");
        long dataModelId = (long) pageDataInfo.get("id");
        int num = this.getModel().getEntryCurrentRowIndex("entryentity2");
        // The format picker receives the field type, current format and index type. Its result
        // comes back through the "displayformater_callback" action.
        if (key.equals("displayformat")) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("gai_cbi_data_format");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 自定义传参
            showParameter.setCaption("显示格式");
            showParameter.setCustomParam("fieldtype", fieldType);
            showParameter.setCustomParam("displayFormat", displayFormat);
            showParameter.setCustomParam("index_type", indexType);
            showParameter.setCustomParam("displayFormatStr", displayFormatStr);
            //连接弹出窗口回调监听事件，必写，不然没办法传递值回来
            showParameter.setCloseCallBack(new CloseCallBack(this, "displayformater_callback"));
            this.getView().showForm(showParameter);
        }else if (key.equals("dimensionlevelname")){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("cbi_dimension_level_cnf");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 自定义传参
            showParameter.setCaption("新增维度层级关系");
            showParameter.setCustomParam("dimensionlevelname", dimensionlevelname);
            showParameter.setCustomParam("dataModelId", dataModelId);
            showParameter.setCustomParam("dimensionlevel", dimensionlevel);
            showParameter.setCustomParam("dimensionSet", dimensionSet);
            //连接弹出窗口回调监听事件，必写，不然没办法传递值回来
            showParameter.setCloseCallBack(new CloseCallBack(this, "dimensionlevelname_callback"));
            this.getView().showForm(showParameter);
        }
    }
    @SuppressWarnings("unchecked")
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // A dialog closed without return data leaves every field unchanged.
        if (closedCallBackEvent.getReturnData() == null) {
            return;
        }
        String actionId = closedCallBackEvent.getActionId();
        if ("displayformater_callback".equals(actionId)) {
            // 获取返回值，强转
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            this.getModel().setValue("displayformat", returnData.get("data"));
        } else if ("dimensionlevelname_callback".equals(actionId)) {
            // 获取返回值，强转
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            // DownListValues maps each chosen field code to its display name in row order. The
            // values are joined with "-", so two names A and B give "A-B", which becomes the
            // dimension level text.
            Map<String, Object> resultDataLevel = (Map<String, Object>) returnData.get("DownListValues");
            String result = resultDataLevel.values().stream().map(Object::toString).collect(Collectors.joining("-"));
            // fieldCode is the text form of a list, such as "[101, 102]". It goes into both
            // dimensionset and dimensionset_tag, and the tag is what the next click sends back as
            // dimensionSet.
            Object dimensionset = returnData.get("fieldCode");
            this.getModel().setValue("dimensionlevel", result);
            this.getModel().setValue("dimensionset",dimensionset);
            this.getModel().setValue("dimensionset_tag",dimensionset);
            this.getModel().setValue("dimensionlevelname", returnData.get("dimensionlevelname"));
        }
    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

    }

}
