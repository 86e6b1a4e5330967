/*
 * Lists the distinct non-empty values of one field of a given entity as rows of a picker grid and
 * returns the rows the user selects. initFieldValue fills the grid during data creation and saves,
 * in the page cache, the indices of rows that match the preselected values. afterBindData reads
 * that cache to select those rows. The OK click sends each selected value back to the parent as a
 * map.
 */
package kd.ai.chatbi.plugin.know;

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

public class BasedataFvF7FormPlugin extends AbstractFormPlugin {

    private static final String ENTRY_ENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册确定按钮事件
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置表单标题
        getView().setFormTitle(new LocaleString("字段值列表"));
        initFieldValue();
    }

    /**
     * 初始化字段值
     * */
    private void initFieldValue() {
        String formId = (String) getView().getFormShowParameter().getCustomParam("formId");
        // 获取传递过来的字段编码
        String fieldCode = (String) getView().getFormShowParameter().getCustomParam("fieldCode");
        // Without an entity key, the form reports the problem and closes before any query runs;
        // the field code itself is not checked.
        if (StringUtils.isEmpty(formId)) {
            getView().showMessage("实体标识不能为空");
            getView().close();
            return;
        }
        String isMultiSelect = (String) getView().getFormShowParameter().getCustomParam("isMultiSelect");
        String selected = (String) getView().getFormShowParameter().getCustomParam("selected");
        // Preselected values arrive as one comma-separated string; when there are none, the array
        // stays empty and no row is marked.
        String[] selecteds = new String[0];
        if (StringUtils.isNotEmpty(selected)) {
            selecteds = selected.split(",");
        }
        // The filters drop null and empty values, and distinct then removes duplicates, so each
        // value gets exactly one row.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter(fieldCode, "is not null", null));
        qFilters.add(new QFilter(fieldCode, "!=", ""));
        DataSet dataSet = QueryServiceHelper.queryDataSet("CBI.writeBasedataKeyword", formId,
                fieldCode, qFilters.toArray(new QFilter[0]), null);
        dataSet = dataSet.distinct();
        List<String> selectIndex = new ArrayList<>();
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            String fieldValue = next.getString(fieldCode);
            int rowIndex = this.getModel().createNewEntryRow(ENTRY_ENTITY);
            this.getModel().setValue("fieldvalue", next.getString(fieldCode), rowIndex);
            // Records the new row index for each preselected value equal to this one. For example,
            // selected a,c over rows a, b, c yields indices 0 and 2.
            if (selecteds.length > 0) {
                for (int i = 0; i < selecteds.length; i++) {
                    if (selecteds[i].equals(fieldValue)) {
                        selectIndex.add(String.valueOf(rowIndex));
                    }
                }
            }
        }
        // The indices are kept as a comma string such as 0,2 so that afterBindData can select the
        // rows once the grid is bound; no matches store an empty string.
        getView().getPageCache().put("selectIndex", String.join(",", selectIndex));
        // 如果是多选，设置分录行为多选
        if ("true".equals(isMultiSelect)) {
            // Multi-selection is switched on only for the exact text true.
            getView().updateControlMetadata(ENTRY_ENTITY, MapUtils.of("ismul", true));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 从缓存中获取字段值下标
        String selectIndexs = getView().getPageCache().get("selectIndex");
        // An empty cache means nothing was preselected, so no row is selected.
        if (StringUtils.isNotEmpty(selectIndexs)) {
            EntryGrid entryGrid = this.getControl(ENTRY_ENTITY);
            String[] selectIdxArr = selectIndexs.split(",");
            int[] selectIdxs = new int[selectIdxArr.length];
            for (int i = 0; i < selectIdxArr.length; i++) {
                selectIdxs[i] = Integer.parseInt(selectIdxArr[i]);
            }
            // Selects all cached rows, passing the first cached index as the second argument.
            entryGrid.selectRows(selectIdxs, selectIdxs[0]);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // 点击确定按钮后，返回选择的字段值
        if ("btnok".equals(key)) {
            String entity = BasedataFvF7FormPlugin.ENTRY_ENTITY;
            EntryGrid entryGrid = this.getControl(entity);
            int[] selectRows = entryGrid.getSelectRows();
            List<Map<String, Object>> result = new ArrayList<>(16);
            // Each selected row becomes a map with a single fieldValue entry; with no selection,
            // an empty list is returned.
            for (int selectRow : selectRows) {
                DynamicObject dynamicObject = this.getModel().getEntryRowEntity(entity, selectRow);
                Map<String, Object> map = new HashMap<>(16);
                map.put("fieldValue", dynamicObject.getString("fieldvalue"));
                result.add(map);
            }
            getView().returnDataToParent(result);
            getView().close();
        }
    }
}
