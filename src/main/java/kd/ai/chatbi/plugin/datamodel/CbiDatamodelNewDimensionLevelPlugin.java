/*
 * Form plugin for the modal dimension-level dialog opened by the semantic page. On new data it
 * sets the model id and creates one "demsionlevelfiled" row per code parsed from the dimensionSet
 * parameter. A package-data listener fills that combo with the model's flat dimensions. On the
 * "donothing" operation it returns to the parent the chosen codes, their display names in row
 * order and the level name, then closes the dialog.
 */
package kd.ai.chatbi.plugin.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CbiDatamodelNewDimensionLevelPlugin extends AbstractFormPlugin implements RowClickEventListener {

    private static final Log log = LogFactory.getLog(CbiDatamodelNewDimensionLevelPlugin.class);
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String DEMSION_LEVEL_FILED ="demsionlevelfiled";
    /**
     * Used both as the model field key and as the custom parameter key, so the parameter value is
     * copied directly into the field.
     */
    private static final String ENTITY_DATA_MODEL_ID = "dataModelId";
    private static final String CBI_NEWDIMENSION_LEVEL = "cbi_newdimension_level";

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = getView().getControl(ENTRY_ENTITY);
        // Same package-data hook as on the semantic page, so row combos are refilled from the
        // current data model whenever the grid is packaged.
        entryGrid.addPackageDataListener(this::handlePackageDataEvent);
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Seeding happens only while the model field is still empty, so rows are not created again
        // once the model id is set.
        if (this.getModel().getValue(ENTITY_DATA_MODEL_ID) == null) {
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            if (customParams != null && customParams.get(ENTITY_DATA_MODEL_ID) != null) {
                this.getModel().setValue(ENTITY_DATA_MODEL_ID, customParams.get(ENTITY_DATA_MODEL_ID));
                String dimName = (String) customParams.get("dimensionlevel");
                String dimensionSet = (String) customParams.get("dimensionSet");
                // Parses the text form of a list. For example, "[101, 102]" loses its brackets,
                // becomes "101, 102", and splits on ", " into ["101", "102"]. Null, "[]" or an
                // empty string yield no rows.
                List<String> dimensionList = Optional.ofNullable(dimensionSet)
                        .map(dimensionText -> dimensionText.replaceAll("\\[|\\]", ""))
                        .filter(trimmedText -> !trimmedText.isEmpty())
                        .map(trimmedText -> Arrays.asList(trimmedText.split(", ")))
                        .orElseGet(Collections::emptyList);
                for (int i = 0; i < dimensionList.size(); i++) {
                    // Appends one row per code in the parsed order, which preserves the level
                    // sequence returned earlier.
                    int rowIndex = this.getModel().createNewEntryRow(ENTRY_ENTITY);
                    this.getModel().setValue(DEMSION_LEVEL_FILED, dimensionList.get(i), rowIndex);
                }
            }
        }
    }

    private void handlePackageDataEvent(PackageDataEvent packageDataEvent) {
        Object ctl = packageDataEvent.getSource();
        if (ctl instanceof ComboEdit && DEMSION_LEVEL_FILED.equals(((ComboEdit) ctl).getKey())) {
            ((ComboProp) ((ComboEdit) ctl).getProperty()).setComboItems(getComboValues());
            ((ComboEdit) ctl).setComboItems(getComboItems());
        }
    }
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
            return itemMapList.stream()
                    .map(itemMap -> new ValueMapItem(itemMap.get("imageKey"), itemMap.get("value"),
                            new LocaleString(itemMap.get("name"))))
                    .collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }
    /**
     * Same lookup as on the semantic page. It reads the "dataModelId" field as a referenced object
     * and maps each flatdimensions row to its name and its primary key as text, or returns an
     * empty list.
     */
    private List<Map<String, String>> getComboItemsMap() {
        DynamicObject dataSetObj = (DynamicObject) this.getModel().getValue(ENTITY_DATA_MODEL_ID);
        List<Map<String, String>> itemMapList = new ArrayList<>(8);
        if (dataSetObj != null) {
            long dataModelId = (long) dataSetObj.getPkValue();
            QFilter dataModelFilter = new QFilter("datamodel", "=", dataModelId);
            DynamicObject dataSet = BusinessDataServiceHelper.loadSingle("cbi_datamodel_metricmap", new QFilter[]{dataModelFilter});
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
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Copies the level name passed by the opener into the form. The custom parameter map must
        // be present here.
        Map<String, Object> customParams =  this.getView().getFormShowParameter().getCustomParams();
        String dimensionlevelname = (String)customParams.get("dimensionlevelname");
        this.getModel().setValue("dimensionlevelname", dimensionlevelname);
        initFormerData();
    }
    private void initFormerData() {
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String OperateKey = afterDoOperationEventArgs.getOperateKey();
        // The dialog's confirm action collects the results, returns them to the parent and closes
        // the dialog.
        if ("donothing".equals(OperateKey)) {
            Map<String, Object> map = new HashMap<>(16);
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
            // Field codes in row order. Rows with no selection are skipped.
            List<Object> fieldCode = dynamicObjectCollection.stream()
                    .map(obj -> obj.get("demsionlevelfiled"))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
            // Stored as list text, such as "[101, 102]", which the parent keeps and later sends
            // back as dimensionSet for afterCreateNewData to parse.
            map.put("fieldCode", fieldCode.toString());
            Map<String, Object> DownListValues = getSelectedDownListValues("cbi_dimension_level_cnf", "entryentity","demsionlevelfiled");
            if (DownListValues != null) {
                // getSelectedDownListValues returns an unordered HashMap, so entries are reordered
                // by row order here. The parent joins the values in this order. A code repeated
                // across rows appears once, at its first position.
                Map<String, Object> sortedDownListValues = new LinkedHashMap<>();
                for (Object key : fieldCode) {
                    if (key != null && DownListValues.containsKey(key.toString())) {
                        sortedDownListValues.put(key.toString(), DownListValues.get(key.toString()));
                    }
                }
                map.put("DownListValues", sortedDownListValues);
            } else {
                log.error("DownListValues is null");
            }
            Object dimensionLevelName = this.getModel().getValue("dimensionlevelname");
            if (dimensionLevelName != null) {
                map.put("dimensionlevelname", dimensionLevelName);
            } else {
                log.warn("dimensionlevelname is null, not added to map.");
            }
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }
    /**
     * Collects each non-empty combo value in the entry as a key mapped to true. Repeated codes
     * collapse into one key.
     */
    public Map<String, Object> getDownListFromEntry(String fromMark,String entryMark,String fieldMark) {
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity(entryMark);
        HashMap<String,Object> result = new HashMap<>(16);
        for (DynamicObject dynamicObject :dynamicObjectCollection){
            String key = dynamicObject.getString(fieldMark);
            if (key != null && !key.isEmpty()) {
                result.put(key, true);
            }
        }
        return result;
    }
    /**
     * Creates a blank object of the fromMark entity to reach the entry row type, then reads the
     * fieldMark combo items from metadata as a map of value to LocaleString name. These are the
     * metadata items, not the ones set at package time. The field must be a single combo for the
     * cast to hold.
     */
    public static Map<String, Object> getDownListFromEntry2(String fromMark, String entryMark, String fieldMark) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(fromMark);
        DynamicObjectType dynamicObjectType = dynamicObject.getDynamicObjectCollection(entryMark).getDynamicObjectType();
        DynamicObject entryDynamicOperationsObject = new DynamicObject(dynamicObjectType);
        ComboProp iDataEntityProperty = (ComboProp) entryDynamicOperationsObject.getDataEntityType().getProperties().get(fieldMark);
        HashMap<String, Object> mapSetResult = new HashMap<>(16);
        for (ValueMapItem comboItem : iDataEntityProperty.getComboItems()) {
            String key = comboItem.getValue();
            LocaleString value = comboItem.getName();
            mapSetResult.put(key, value);
        }
        return mapSetResult;
    }
    /**
     * Keeps only the selected codes that have a name among the metadata options, mapped to that
     * name. A selected code with no metadata option is dropped from the result.
     */
    public Map<String, Object> getSelectedDownListValues(String fromMark, String entryMark, String fieldMark) {
        Map<String, Object> selectedKeysMap = getDownListFromEntry(fromMark, entryMark, fieldMark);
        Map<String, Object> allOptionsMap = getDownListFromEntry2(fromMark, entryMark, fieldMark);
        Map<String, Object> result = new HashMap<>(16);
        for (String key : selectedKeysMap.keySet()) {
            Object value = allOptionsMap.get(key);
            if (value != null) {
                result.put(key, value);
            }
        }
        return result;
    }
}
