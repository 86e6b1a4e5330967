/*
 * Runs a dialog that edits a dimension hierarchy as tree-entry rows (id, pid, dimension name) plus
 * a multi-select analysis dimension, and hands both back to the calling form. On creation it reads
 * the custom parameters "accessValueList", "treeData" and "analysisdimension". It caches the
 * distinct display names in the page cache, then loads the tree rows and the combo options. Each
 * click on a name cell rebuilds that column's options from the cached set, minus names already
 * used by rows, keeping the clicked row's own value. On "btnok" it gathers the rows, rejects blank
 * names, and otherwise returns the data and closes.
 */
package kd.ai.chatbi.plugin.datamodel;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.enums.DataSourceNDimensionConfigEnum;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 维度层级配置
 */
public class CbiDataModelDimensionHierarchyPlugin extends AbstractFormPlugin implements CellClickListener {
    protected static final String FLAT_DIMENSION_DATA = "flatDimensionData";
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final String TREEENTRYENTITY = "treeentryentity";
    /**
     * Page-cache key for the serialized display-name set; it is the same string as the name
     * column's field key held in NAME.
     */
    private static final String NAME_COMBO = "dimensiontreename";
    protected static final String NAME = "dimensiontreename";
    protected static final String TREE_ID = "id";
    protected static final String TREE_PID = "pid";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 获取数据
        Object flatDimensionData = this.getView().getFormShowParameter().getCustomParam("accessValueList");
        // "accessValueList" must be present and every item must carry a non-null displayname,
        // otherwise the stream or toString below throws.
        List<Map<String, Object>> data = OBJECT_MAPPER.convertValue(flatDimensionData, new TypeReference<List<Map<String, Object>>>() {});
        // A set drops repeated display names; unlike the initialize options, DATE fields are not
        // filtered out here.
        Set<String> itemData = data.stream().map(item -> item.get("displayname").toString()).collect(Collectors.toSet());
        //缓存名称选项
        this.getView().getPageCache().put(NAME_COMBO, JSON.toJSONString(itemData));
        // Row -1 means no current row to keep; this runs before the tree rows are loaded, so only
        // rows already in the model are excluded.
        setNameCombo(-1);

        Object treeData = this.getView().getFormShowParameter().getCustomParam("treeData");
        // In view status the operation panel is hidden so the hierarchy cannot be edited.
        if (this.getView().getFormShowParameter().getStatus()== OperationStatus.VIEW) {
            this.getView().setVisible(false, new String[]{"operatepanel"});
        }


        List<Map<String, String>> treeDataList = OBJECT_MAPPER.convertValue(treeData, new TypeReference<List<Map<String, String>>>() {});
        this.setDimensionsConfigTreeEntry(treeDataList);


        //初始化
        MulComboEdit mulComboEdit = (MulComboEdit) this.getControl("analysisdimension");
        List<ComboItem> comboItems = new ArrayList();
        List<Map<String, String>> itemCom = new ArrayList(16);
        // Replaces the options set in initialize with only those display names listed in the
        // "analysisdimension" parameter.
        itemCom = this.getComboItemsMap();
        if (itemCom != null && !itemCom.isEmpty()) {
            for (Map<String, String> row : itemCom) {
                comboItems.add(new ComboItem(new LocaleString((String) row.get("name")), (String) row.get("value")));
            }
        }
        mulComboEdit.setComboItems(comboItems);
        // The parameter is stored as given, a comma-separated string that stringToList also
        // parses.
        this.getModel().setValue("analysisdimension", this.getView().getFormShowParameter().getCustomParam("analysisdimension").toString());
    }


    /**
     * Replaces the tree entry with one row per map, copying id, name and pid as strings.
     */
    private void setDimensionsConfigTreeEntry(List<Map<String, String>> hierarchyData) {
        DynamicObjectType treeEntryType = this.getModel().getEntryEntity("treeentryentity").getDynamicObjectType();

        // An empty list clears the rows only in view status; in other statuses existing rows are
        // left untouched.
        if(hierarchyData.size()==0) {
            if (this.getView().getFormShowParameter().getStatus()== OperationStatus.VIEW) {
                this.getModel().deleteEntryData("treeentryentity");
            }
            return;
        }
        // Old rows are deleted first so repeated loads do not accumulate duplicates.
        this.getModel().deleteEntryData("treeentryentity");
        DynamicObjectCollection treeEntryColl = this.getModel().getEntryEntity("treeentryentity");

        hierarchyData.forEach((configMap) -> {
            DynamicObject treeEntryObj = new DynamicObject(treeEntryType);
            treeEntryObj.set("id", configMap.get("id"));
            treeEntryObj.set(DataSourceNDimensionConfigEnum.DIMENSION_TREE_NAME.getKey(), configMap.get("dimensiontreename"));
            treeEntryObj.set("pid", configMap.get("pid"));


            treeEntryColl.add(treeEntryObj);
        });

        // Rows added straight to the collection need the cache update and view refresh before the
        // grid shows them.
        this.getModel().updateEntryCache(treeEntryColl);
        this.getView().updateView("treeentryentity");
    }

    /**
     * Sets the first options from all non-DATE display names; afterCreateNewData later narrows
     * them.
     */
    @Override
    public void initialize() {
        super.initialize();
        MulComboEdit mulComboEdit = (MulComboEdit) this.getControl("analysisdimension");
        mulComboEdit.setComboItems(this.getComboItems());
    }

    /**
     * Builds options keyed by display name, keeping the first item per name and skipping DATE
     * fields and null names. Example: items (A, TEXT), (A, DATE), (B, DATE) give one option, A.
     */
    private List<ComboItem> getComboItems() {
        List<Map<String, Object>> data = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam( "accessValueList");
        Map<String, Map<String, Object>> uniqueDataMap = new LinkedHashMap<>();
        for (Map<String, Object> item : data) {
            if (!"DATE".equals(item.get("fieldtype"))) {  // "DATE" 是日期类型的标识
                String fieldName = (String) item.get("displayname");
                if (fieldName != null) {
                    uniqueDataMap.putIfAbsent(fieldName, item);  // 如果 fieldname 不存在，则加入 map
                }
            }
        }

        // 转换回 List<Map<String, Object>>
        List<Map<String, Object>> uniqueData = new ArrayList<>(uniqueDataMap.values());
        if (!uniqueData.isEmpty()) {
            return uniqueData.stream().map((item) -> {
                return new ComboItem(new LocaleString(item.get("displayname").toString()), new LocaleString(item.get("displayname").toString()).getLocaleValue());
            }).collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }
    /**
     * Returns name/value maps for each data item whose display name appears in the
     * "analysisdimension" list, in data order. Example: list "A, B" and data A, C, B give A then
     * B. A repeated data item yields a repeated entry.
     */
    private List<Map<String, String>> getComboItemsMap() {
        List<Map<String, Object>> data = (List<Map<String, Object>>) this.getView().getFormShowParameter().getCustomParam("accessValueList");
        // The "analysisdimension" parameter must be non-null or toString throws.
        String analysisDimension = this.getView().getFormShowParameter().getCustomParam("analysisdimension").toString();
        List<Map<String, String>> itemMapList = new ArrayList(8);
        if (data != null && !analysisDimension.isEmpty()) {
            List<String> dimensionName = stringToList(analysisDimension);

            for (int i = 0; i < data.size(); ++i) {
                Map<String, Object> useData = (Map) data.get(i);
                String fieldCode = useData.get("displayname").toString();

                // 检查dimensionName中是否有fieldCode，如果有，就动态加入map
                if (dimensionName.contains(fieldCode)) {
                    Map<String, String> map = new HashMap(4);
                    map.put("name", useData.get("displayname").toString());
                    map.put("value", useData.get("displayname").toString());
                    itemMapList.add(map);
                }
            }
        }

        return itemMapList;
    }

    /**
     * Splits on commas, trims, drops empty parts: " A, ,B " gives [A, B]. Null or blank input
     * gives an empty immutable list.
     */
    public static List<String> stringToList(String input) {
        if (input != null && !input.trim().isEmpty()) {
            return Arrays.stream(input.split(",")).map(String::trim).filter((s) -> {
                return !s.isEmpty();
            }).collect(Collectors.toList());
        } else {
            return Collections.emptyList();
        }
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering on the grid is what makes cellClick fire for tree rows.
        EntryGrid dataset = this.getControl("treeentryentity");
        dataset.addCellClickListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        if ("btnok".equalsIgnoreCase(opKey)) {
            // 维度层级配置参数回传
            List<Map<String, String>> treeData=this.getModel().getEntryEntity("treeentryentity").stream().map(dynamicObject -> {
                Map<String, String> rowData = new HashMap<>(4);
                rowData.put("dimensiontreename",dynamicObject.getString("dimensiontreename"));
                rowData.put("id",dynamicObject.getString("id"));
                rowData.put("pid",dynamicObject.getString("pid"));
                return rowData;
            }).collect(Collectors.toList());
            // Rows whose name is null, empty or whitespace count as blank.
            List<Map<String, String>> emptyList = treeData.stream().filter(map -> StringUtils.isBlank(map.get("dimensiontreename"))).collect(Collectors.toList());
            Object analysisDimension = this.getModel().getValue("analysisdimension");
            Map<String, Object> resultData = new HashMap<>(16);
            resultData.put("treeData", treeData);
            resultData.put("analysisDimension", analysisDimension);

            // The check runs after the result map is built, but on failure only a tip is shown and
            // nothing is returned or closed, so the user can fix the rows.
            if(emptyList.size()>0){
                this.getView().showTipNotification("维度名称不允许为空，请选择维度。");
                return;
            }

            // The parent receives keys "treeData" and "analysisDimension"; the latter holds the
            // multi-select model value.
            this.getView().returnDataToParent(resultData);
            this.getView().close();
        }
    }



    /**
     * Each string becomes both the label and the value; an empty set gives an empty list.
     */
    private List<ComboItem> getComboItems(Set<String> data) {
        if(data.size()>0) {
            return data.stream().map(item -> new ComboItem(new LocaleString(item), item)).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
    /**
     * Only clicks on the name column refresh the options, limited to the clicked row.
     */
    public void cellClick(CellClickEvent cellClickEvent) {
        String fieldKey = cellClickEvent.getFieldKey();
        if (NAME.equalsIgnoreCase(fieldKey)) {
            int row = cellClickEvent.getRow();
            this.setNameCombo(row);
        }
    }

    /**
     * Because the combo's options are shared by the whole column, they reflect the last row passed
     * in. Example: cached {A, B, C}, rows hold A and B, clicked row holds B: removing gives {C},
     * adding back B gives {B, C}.
     */
    private void setNameCombo(int row) {
        String nameComboData = this.getView().getPageCache().get(NAME_COMBO);
        try {
            Set<String> nameCombo = OBJECT_MAPPER.readValue(nameComboData, new TypeReference<Set<String>>() {});
            //移除已经选择的选项
            DynamicObjectCollection tree = this.getModel().getEntryEntity("treeentryentity");
            tree.forEach((item)->{
                nameCombo.remove(item.getString("dimensiontreename"));
            });
            //设置当前选中选项
            if (row != -1) {
                Object rowValue = this.getModel().getValue("dimensiontreename", row);
                if (rowValue != null && !rowValue.toString().isEmpty()) {
                    nameCombo.add(this.getModel().getValue("dimensiontreename", row).toString());
                }
            }
            ComboEdit comboEdit = this.getControl("dimensiontreename");
            comboEdit.setComboItems(this.getComboItems(nameCombo));
        } catch (JsonProcessingException e) {
            // A page cache that cannot be parsed as a string set stops the form with a business
            // exception.
            throw new KDBizException("维度层级配置初始化失败。");
        }
    }
    /**
     * Required by CellClickListener; double clicks have no effect.
     */
    public void cellDoubleClick(CellClickEvent cellClickEvent) {
    }
}
