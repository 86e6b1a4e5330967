/*
 * Configures the dimensions of one dataset: each entry row pairs a first-level dimension with a
 * drill-down dimension, both chosen from the dataset's fields whose indextype is DIMENSION. When
 * the form is opened with a dataSetId, preOpenForm switches to editing the stored configuration
 * for that dataset if one exists. Otherwise a new record is created and afterCreateNewData copies
 * the id into the datasetid field. The combo options are not stored on the form; a package-data
 * listener fills them each time the entry grid renders a combo cell, so they follow the dataset
 * currently set in datasetid. Field edits and the save operation both check that first-level
 * values do not repeat and that a drill-down does not match its row's first-level value.
 */
package kd.ai.chatbi.plugin.dataset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.utils.DataModelUtil;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据集维度设置插件
 */
public class DataSetDimensionCfFormPlugin extends AbstractFormPlugin {
    //过滤
    private static final String FILTER = "filter";
    private static final String SORT = "sort";
    private static final String COMBO_FIELD = "firstlevel";
    private static final String MUL_COMBO_FIELD = "mulcombo";
    private static final String ENTITY_DATASETID = "datasetid";
    private static final String FORMID_DATASET = "gai_cbi_dataset";
    private static final String FORMID_DATASET_CONFIG = "chatbi_dataset_demconfig";
    private static final String DATASET_FIELDMETA = "fieldmeta";
    //设置分录名
    private static final String ENTRY_ENTITY = "entryentity";


    @Override
    public void initialize() {
        EntryGrid entryGrid = getView().getControl(ENTRY_ENTITY);
        // Registered at initialization so handlePackageDataEvent can inject the combo options
        // whenever the grid packages cell data for the client.
        entryGrid.addPackageDataListener(this::handlePackageDataEvent);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Looks up an existing configuration record for the dataset; if one is found, the form
        // opens that record in edit mode instead of a blank new one. The cast requires the form to
        // be shown as a bill.
        if (customParams != null && customParams.get("dataSetId") != null) {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(FORMID_DATASET_CONFIG,
                            new QFilter[]{new QFilter(ENTITY_DATASETID, "=", customParams.get("dataSetId"))});
            if (bill != null) {
                BillShowParameter parameter = (BillShowParameter) e.getFormShowParameter();
                parameter.setStatus(OperationStatus.EDIT);
                parameter.setPkId(bill.getPkValue());
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Fills datasetid only on a fresh record that has none yet, using the same dataSetId
        // parameter that preOpenForm checked.
        if (getModel().getValue(ENTITY_DATASETID) == null) {
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            if (customParams != null && customParams.get("dataSetId") != null) {
                getModel().setValue(ENTITY_DATASETID, customParams.get("dataSetId"));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String keyName = e.getProperty().getName();
        if (COMBO_FIELD.equals(keyName)) {
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
            int currentRowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);

            // Both values are read back from the current row of the model, which already holds the
            // changed first-level value.
            String mulComboValue = getModel().getEntryEntity(ENTRY_ENTITY).
                    get(currentRowIndex).getString(MUL_COMBO_FIELD);
            String firstLevelValue = getModel().getEntryEntity(ENTRY_ENTITY).
                    get(currentRowIndex).getString(COMBO_FIELD);
            if (mulComboValue == null){
                return;
            }
            // This is a substring test: it reports when the drill-down text contains the new
            // first-level code, but it does not undo the choice.
            if (mulComboValue.contains(firstLevelValue)&&!"".equals(firstLevelValue)) {
                getView().showErrorNotification("下转维度不允许包含已选中的一级维度");
            }

            if (entryEntity.size() > 0) {
                ChangeData[] changeSet = e.getChangeSet();
                ChangeData changeData = changeSet[0];
                //判断一级维度是否重复
                for (int i = 0; i < entryEntity.size(); i++) {
                    DynamicObject obj = entryEntity.get(i);
                    String field = obj.getString(COMBO_FIELD);
                    if (currentRowIndex != i && StringUtils.equals((String) changeData.getNewValue(), field) && !StringUtils.isBlank(field) && StringUtils.isNotBlank((String) changeData.getNewValue())) {
                        getView().showTipNotification("一级维度不允许重复");
                        getModel().setValue(COMBO_FIELD, changeData.getOldValue(),currentRowIndex);
                        break;
                    }
                }
                return;
            }
        }

        //判断下钻维度字段不能选中已选中的一级维度
        else if (MUL_COMBO_FIELD.equals(keyName)){
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
            int currentRowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
            String mulComboValue = getModel().getEntryEntity(ENTRY_ENTITY).
                    get(currentRowIndex).getString(MUL_COMBO_FIELD);
            String firstLevelValue = getModel().getEntryEntity(ENTRY_ENTITY).
                    get(currentRowIndex).getString(COMBO_FIELD);
            // Nothing is checked until both fields of the row have a value.
            if (firstLevelValue == null || mulComboValue == null){
                return;
            }
            // Here the test is whole-value equality, unlike the substring test used when the
            // first-level field changes.
            if (mulComboValue.equals(firstLevelValue)&&!"".equals(firstLevelValue)){
                getView().showErrorNotification("下钻维度不允许包含已选中的一级维度");
                getModel().setValue(MUL_COMBO_FIELD,mulComboValue,currentRowIndex);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        if ("save".equals(opKey)) {

            //-----一级维度不能重复--------
            String errorInfotemp = "";
            List<String> keys = new ArrayList<>(4);
            //维度一级
            keys.add(COMBO_FIELD);
            DynamicObjectCollection fields = getModel().getEntryEntity(ENTRY_ENTITY);
            errorInfotemp = DataModelUtil.ifExistSameRecordInCollection(fields, keys);
            if (!StringUtils.isBlank(errorInfotemp)) {
                args.setCancel(true);
                getView().showTipNotification("一级维度不可重复，序号" + errorInfotemp);
            }

            DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
            int currentRowIndexCount = getModel().getEntryRowCount(ENTRY_ENTITY);
            int currentRowIndex = getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);

            if (currentRowIndexCount<=0){
                return;
            }
            // Second pass walks the rows in order and stops at the first row that is missing
            // either dimension, with a message naming the missing one; a row with only a
            // first-level value cancels with the drill-down prompt. A row whose drill-down equals
            // its first-level value also cancels the save, but the loop goes on to later rows.
            for (int i = 0; i < currentRowIndexCount; i++){
                String mulComboValue = getModel().getEntryEntity(ENTRY_ENTITY).
                        get(i).getString(MUL_COMBO_FIELD);
                String firstLevelValue = getModel().getEntryEntity(ENTRY_ENTITY).
                        get(i).getString(COMBO_FIELD);

                if (mulComboValue == null && firstLevelValue == null){
                    args.setCancel(true);
                    getView().showTipNotification("请按要求填写“一级维度”和“下钻维度”");
                    break;
                }else if (mulComboValue == null && firstLevelValue != null) {
                    args.setCancel(true);
                    getView().showTipNotification("请按要求填写“下钻维度”");
                    break;
                }else if (mulComboValue != null && firstLevelValue == null) {
                    args.setCancel(true);
                    getView().showTipNotification("请按要求填写“一级维度”");
                    break;
                }else if (mulComboValue != null && StringUtils.isNotEmpty(firstLevelValue)&&(mulComboValue.equals(firstLevelValue))) {
                    args.setCancel(true);
                    getView().showErrorNotification("下钻维度不允许包含已选中的一级维度");
                }
            }
        }
    }

    /**
     * Both combo fields get the same option list. It is set both on the property's value map and
     * on the editor itself, and it is rebuilt on every call, so a change to datasetid changes the
     * options the next time the grid renders.
     */
    private void handlePackageDataEvent(PackageDataEvent packageDataEvent) {
        Object ctl = packageDataEvent.getSource();
        if ((ctl instanceof ComboEdit) && COMBO_FIELD.equals(((ComboEdit) ctl).getKey())) {
            ((ComboProp) ((ComboEdit) ctl).getProperty()).setComboItems(getComboValues());
            ((ComboEdit) ctl).setComboItems(getComboItems());
        }else if ((ctl instanceof ComboEdit) && MUL_COMBO_FIELD.equals(((ComboEdit) ctl).getKey())) {
            ((ComboProp) ((ComboEdit) ctl).getProperty()).setComboItems(getComboValues());
            ((ComboEdit) ctl).setComboItems(getComboItems());
        }
    }

    /**
     * Wraps each name/value pair as a display item; an empty source yields an empty immutable
     * list.
     */
    private List<ComboItem> getComboItems() {
        List<Map<String, String>> itemMapList = getComboItemsMap();
        if (itemMapList.size() > 0) {
            return itemMapList.stream().map(itemMap -> new ComboItem(new LocaleString(itemMap.get("name")), itemMap.get("value")))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * Builds the value-map form of the same options; the source maps carry no imageKey entry, so
     * each item gets a null image key.
     */
    private List<ValueMapItem> getComboValues() {
        List<Map<String, String>> itemMapList = getComboItemsMap();
        if (itemMapList.size() > 0) {
            return itemMapList.stream().map(itemMap -> new ValueMapItem(itemMap.get("imageKey"), itemMap.get("value"), new LocaleString(itemMap.get("name")))).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    private List<Map<String, String>> getComboItemsMap() {
        // datasetid is read as a referenced object; when it is empty the method returns an empty
        // list and neither combo offers any options.
        DynamicObject dataSetObj = (DynamicObject) getModel().getValue(ENTITY_DATASETID);
        List<Map<String, String>> itemMapList = new ArrayList<>(8);
        if (dataSetObj != null) {
            // The dataset is loaded through the cache by its primary key. Only fieldmeta rows
            // marked DIMENSION become options, each shown by its displayname and stored as its
            // fieldcode.
            DynamicObject dataSet = BusinessDataServiceHelper.loadSingleFromCache(dataSetObj.getPkValue(), FORMID_DATASET);
            DynamicObjectCollection fieldMeta = dataSet.getDynamicObjectCollection(DATASET_FIELDMETA);
            //获取自定义转维度的值
            if (fieldMeta.size() > 0) {
                for (DynamicObject dynamicObject : fieldMeta) {
                    // 筛选是维度的信息
                    if ("DIMENSION".equals(dynamicObject.getString("indextype"))) {
                        Map<String, String> map = new HashMap<>(4);
                        //维度的名
                        map.put("name", dynamicObject.getString("displayname"));
                        //维度的编码
                        map.put("value", dynamicObject.getString("fieldcode"));
                        itemMapList.add(map);
                    }
                }
            }
        }
        return itemMapList;
    }

}
