/*
 * Picker dialog that lists either datasets or the fields of one dataset in an entry grid,
 * depending on the "F7type" custom parameter. It preselects rows that match the comma-separated
 * "selected" parameter and returns the chosen rows to the parent form as a list of maps.
 * afterCreateNewData fills the grid and stores the mode and the matched row indexes in the page
 * cache. afterBindData later reads those indexes to select the rows once the grid is bound. click
 * on btnok reads the same cached mode to decide which grid to read and which keys to return.
 */
package kd.ai.chatbi.plugin.dataset;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class DataSetF7FormPlugin extends AbstractFormPlugin {

    /**
     * Key of the dataset entry grid, which is hidden in FIELD mode; FIELD_ENTITY is the field
     * grid, which is hidden in DATASET mode.
     */
    private static final String DATASET_ENTITY = "dataset_entity";
    private static final String FIELD_ENTITY = "field_entity";

    /**
     * 注册监听事件
     */
    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Only btnok is registered, so click only handles that key.
        this.addClickListeners("btnok");
    }

    /**
     * 页面初始化
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String f7Type = (String) getView().getFormShowParameter().getCustomParam("F7type");
        // Cached because afterBindData and click run in later events. If the value is neither
        // DATASET nor FIELD, nothing is loaded and both later callbacks fall back to the field
        // grid.
        getView().getPageCache().put("f7Type", f7Type);
        if ("DATASET".equals(f7Type)) {
            // 数据集F7
            this.getView().setVisible(false, new String[]{FIELD_ENTITY});
            this.getView().setFormTitle(new LocaleString("数据集列表"));
            initDataSet();
        } else if ("FIELD".equals(f7Type)) {
            // 字段F7
            this.getView().setVisible(false, new String[]{DATASET_ENTITY});
            this.getView().setFormTitle(new LocaleString("数据集字段列表"));
            initField();
        }
    }

    /**
     * 初始化数据
     */
    private void initDataSet(){
        // Custom parameters are read as Strings; multi-selection is enabled only when this is
        // exactly "true".
        String isMultiSelect = (String) getView().getFormShowParameter().getCustomParam("isMultiSelect");
        String selected = (String) getView().getFormShowParameter().getCustomParam("selected");
        String sourceType = (String) getView().getFormShowParameter().getCustomParam("sourceType");
        // Stays empty when nothing was preselected, so the matching loop below is skipped.
        String[] selecteds = new String[0];
        if (StringUtils.isNotEmpty(selected)){
            selecteds = selected.split(",");
        }
        List<QFilter> qFilters = new ArrayList<>();
        // Without sourceType no filter is added and every gai_cbi_dataset record is listed. For
        // example, "A,B" becomes an in-filter on A and B.
        if (StringUtils.isNotEmpty(sourceType)){
            String[] souceTypes = sourceType.split(",");
            qFilters.add(new QFilter("sourcetype", "in", (Object[]) souceTypes));
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(DataSetF7FormPlugin.class.getName(), "gai_cbi_dataset", "id,number,name,sourcetype,tablename", qFilters.toArray(new QFilter[0]), null);
        List<String> selectIndex = new ArrayList<>();
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            // Each query row becomes a new grid row; rowIndex is its position and is what gets
            // recorded for preselection.
            int rowIndex = getModel().createNewEntryRow(DATASET_ENTITY);
            getModel().setValue("id", next.getLong("id"), rowIndex);
            getModel().setValue("number", next.getString("number"), rowIndex);
            getModel().setValue("name", next.getString("name"), rowIndex);
            getModel().setValue("sourcetype", next.getString("sourcetype"), rowIndex);
            getModel().setValue("tablename", next.getString("tablename"), rowIndex);
            String id = next.getString("id");
            // Ids are compared as strings. For example, with selected "12,15" and the row for id
            // 15 at index 3, "3" is added. A duplicate id in selected adds the same index twice.
            if (selecteds.length > 0){
                for (int i = 0; i < selecteds.length; i++){
                    if (selecteds[i].equals(id)){
                        selectIndex.add(String.valueOf(rowIndex));
                    }
                }
            }
        }
        // Joined as, for example, "0,3". This is an empty string when nothing matched, which
        // afterBindData skips.
        getView().getPageCache().put("selectIndex", String.join(",", selectIndex));
        if ("true".equals(isMultiSelect)){
            // Switches the grid to multi-selection at runtime; otherwise the grid keeps its
            // designed selection mode.
            getView().updateControlMetadata(DATASET_ENTITY, MapUtils.of("ismul", true));
        }
    }

    /**
     * 初始化数据
     */
    private void initField(){
        String id = (String) getView().getFormShowParameter().getCustomParam("id");
        // The field list needs a dataset id; without one the dialog shows a message and closes
        // before any query runs.
        if (StringUtils.isEmpty(id)){
            getView().showMessage("数据集id不能为空");
            getView().close();
            return;
        }
        String indexType = (String) getView().getFormShowParameter().getCustomParam("indexType");
        String isMultiSelect = (String) getView().getFormShowParameter().getCustomParam("isMultiSelect");
        String selected = (String) getView().getFormShowParameter().getCustomParam("selected");
        String[] selecteds = new String[0];
        if (StringUtils.isNotEmpty(selected)){
            selecteds = selected.split(",");
        }
        List<QFilter> qFilters = new ArrayList<>();
        // Long.parseLong throws NumberFormatException if the id is not numeric.
        qFilters.add(new QFilter("id", "=", Long.parseLong(id)));
        if (StringUtils.isNotEmpty(indexType)){
            // When given, indexType keeps only fields whose indextype equals it.
            qFilters.add(new QFilter("fieldmeta.indextype", "=", indexType));
        }
        DataSet dataSet = QueryServiceHelper.queryDataSet(DataSetF7FormPlugin.class.getName(), "gai_cbi_dataset", "fieldmeta.fieldcode,fieldmeta.fieldname,fieldmeta.fieldtype,fieldmeta.indextype", qFilters.toArray(new QFilter[0]), null);
        List<String> selectIndex = new ArrayList<>();
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            // One field grid row is added per row returned by the fieldmeta query.
            int rowIndex = getModel().createNewEntryRow(FIELD_ENTITY);
            getModel().setValue("fieldcode", next.getString("fieldmeta.fieldcode"), rowIndex);
            getModel().setValue("fieldname", next.getString("fieldmeta.fieldname"), rowIndex);
            getModel().setValue("fieldtype", next.getString("fieldmeta.fieldtype"), rowIndex);
            getModel().setValue("indextype", next.getString("fieldmeta.indextype"), rowIndex);
            String fieldCode = next.getString("fieldmeta.fieldcode");
            if (selecteds.length > 0){
                for (int i = 0; i < selecteds.length; i++){
                    // Field rows are matched on fieldcode, not on an id.
                    if (selecteds[i].equals(fieldCode)){
                        selectIndex.add(String.valueOf(rowIndex));
                    }
                }
            }
        }
        getView().getPageCache().put("selectIndex", String.join(",", selectIndex));
        if ("true".equals(isMultiSelect)){
            getView().updateControlMetadata(FIELD_ENTITY, MapUtils.of("ismul", true));
        }
    }

    /**
     * 数据绑定完成后，回选表格中选中项
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Any mode other than DATASET, including null, uses the field grid.
        String f7Type = getView().getPageCache().get("f7Type");
        String entity = FIELD_ENTITY;
        if ("DATASET".equals(f7Type)) {
            entity = DATASET_ENTITY;
        }
        String selectIndexs = getView().getPageCache().get("selectIndex");
        // Runs only when something matched, so selectIdxs has at least one element and
        // selectIdxs[0] exists. The first matched row becomes the focused row.
        if (StringUtils.isNotEmpty(selectIndexs)) {
            EntryGrid entryGrid = getControl(entity);
            String[] selectIdxArr = selectIndexs.split(",");
            int[] selectIdxs = new int[selectIdxArr.length];
            for (int i = 0; i < selectIdxArr.length; i++) {
                selectIdxs[i] = Integer.parseInt(selectIdxArr[i]);
            }
            entryGrid.selectRows(selectIdxs, selectIdxs[0]);
        }
    }

    /**
     * 按钮点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            String f7Type = getView().getPageCache().get("f7Type");
            String entity = FIELD_ENTITY;
            if ("DATASET".equals(f7Type)) {
                entity = DATASET_ENTITY;
            }
            EntryGrid entryGrid = getControl(entity);
            // Indexes of the rows currently selected in the grid, used to read the matching entry
            // rows from the model.
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length > 0){
                List<Map<String, Object>> result = new ArrayList<>(selectRows.length);
                for (int i = 0; i < selectRows.length; i++){
                    // Reads each selected row back from the model rather than from the query, so
                    // the values come from what the init methods set.
                    DynamicObject dynamicObject = getModel().getEntryRowEntity(entity, selectRows[i]);
                    Map<String, Object> map = new HashMap<>();
                    if ("DATASET".equals(f7Type)) {
                        // The map keys returned to the parent use camelCase (sourceType,
                        // tableName) even though the grid field names are lowercase.
                        map.put("id", dynamicObject.getString("id"));
                        map.put("number", dynamicObject.getString("number"));
                        map.put("name", dynamicObject.getString("name"));
                        map.put("sourceType", dynamicObject.getString("sourcetype"));
                        map.put("tableName", dynamicObject.getString("tablename"));
                    } else {
                        map.put("fieldCode", dynamicObject.getString("fieldcode"));
                        map.put("fieldName", dynamicObject.getString("fieldname"));
                        map.put("fieldType", dynamicObject.getString("fieldtype"));
                        map.put("indexType", dynamicObject.getString("indextype"));
                    }
                    result.add(map);
                }
                // The parent always receives a List of maps, even in single-select mode, and the
                // dialog then closes.
                this.getView().returnDataToParent(result);
                this.getView().close();
            } else {
                // With no row selected, the dialog stays open and shows a prompt.
                getView().showMessage("请选择一条数据");
            }
        }
    }
}
