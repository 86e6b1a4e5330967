/*
 * Lets the user bulk-rename a set of names passed in by the caller. The incoming index-to-name map
 * is cached in the page cache as JSON and shown in the findresult grid, with each name as both the
 * original and the replaced value. Changing the search field filters the grid again from that
 * cached copy. Changing the replace field rewrites the replaced name of every shown row whose
 * original contains the search text. The returndata operation sends the selected rows back to the
 * parent as index to replaced name, and the cache written in beforeBindData must exist before any
 * search, since filtering always starts from it rather than from the grid.
 */
package kd.ai.chatbi.plugin.dataset;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.chatbi.common.DataSetBalkReplaceUtil;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 批量编辑名称
 */
public class DataSetBulkReplaceFormPlugin extends AbstractFormPlugin {

    //查询的结果
    private static final String FIND_RESULT = "findresult";
    private static final String LIKE = "59";
    private static final String ENTRY_ENTITY_CACHE = "entryEntityCache";
    private static final ObjectMapper objectMapper = new ObjectMapper();

    //初始化
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter fsp = getView().getFormShowParameter();
        Object originData = fsp.getCustomParam("data");
        // The caller's data parameter is read as a map of index to name; this raw map is what gets
        // cached, not the before/after form built next.
        Map<Integer, String> displayName = objectMapper.convertValue(originData, Map.class);
        // 直接将 originData 中的每个值作为 before 和 after 的值
        Map<Integer, Map<String, String>> display = displayName.entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> {
                            Map<String, String> valueMap = new HashMap<>();
                            valueMap.put("before", entry.getValue());
                            valueMap.put("after", entry.getValue());
                            return valueMap;
                        }
                ));
        // Caching the untouched input lets later searches rebuild the grid from the full data,
        // even after rows were filtered out or renamed.
        getView().getPageCache().put(ENTRY_ENTITY_CACHE, JSON.toJSONString(displayName));
        // 将转换后的数据创建为 EntryGrid 行
        createEntryGrid(display);
    }

    // 按钮事件处理
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        if ("returndata".equalsIgnoreCase(opKey)) {
            // 返回选中行的替换结果
            EntryGrid result = getControl(FIND_RESULT);
            int[] selectRows = result.getSelectRows();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity(FIND_RESULT);
            // Only selected rows are returned, keyed by the index column, so the caller can match
            // each new name to its original position; selecting the row with index 3 and replaced
            // name sales_amount yields {3=sales_amount}.
            Map<Integer, String> returnData = Arrays.stream(selectRows)
                    .mapToObj(entryEntity::get)
                    .collect(Collectors.toMap(
                            dynamicObject -> dynamicObject.getInt("index"),
                            dynamicObject -> dynamicObject.getString("replacedname")));
            getView().returnDataToParent(returnData);
        }
    }

    /**
     * Clears the grid first, so every call replaces the rows rather than appending to them; an
     * empty map leaves the grid empty.
     */
    private void createEntryGrid(Map<Integer, Map<String, String>> display) {
        getModel().deleteEntryData(FIND_RESULT);
        if (display.size() == 0) {
            return;
        }
        getModel().batchCreateNewEntryRow(FIND_RESULT, display.size());
        // 使用TreeMap按键排序
        TreeMap<Integer, Map<String, String>> sortMap = new TreeMap<>(display);
        // 将排序后的TreeMap的entrySet转换为ArrayList
        ArrayList<Map.Entry<Integer, Map<String, String>>> entries = new ArrayList<>(sortMap.entrySet());
        // Rows are filled in ascending key order, so keys {3, 1} give row 0 index 1 and row 1
        // index 3; the index column keeps the original key, not the row position.
        IntStream.range(0, entries.size()).forEach(i -> {
            // 设置索引号
            getModel().setValue("index", entries.get(i).getKey(), i);
            // 获取替换前后的名称
            Map<String, String> value = entries.get(i).getValue();
            getModel().setValue("name", value.get("before"), i);
            getModel().setValue("replacedname", value.get("after"), i);
        });
    }

    /**
     * @param e 查找值或替换值变更
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String changeName = e.getProperty().getName();
        if ("search".equals(changeName)) {
            // The replace field is set to the search text and the model is marked unchanged, then
            // the grid is rebuilt from the cache, which resets every replaced name back to its
            // original.
            String search = e.getChangeSet()[0].getNewValue().toString();
            getModel().setValue("replace", search);
            getModel().setDataChanged(false);
            findBySearch(search);
        } else if ("replace".equals(changeName)) {
            String replace = e.getChangeSet()[0].getNewValue().toString();
            // A replace value containing any character rejected by the helper is not applied, and
            // the grid keeps its current replaced names.
            List<Character> illegalCharList = DataSetBalkReplaceUtil.getIllegalCharList(Collections.singletonList(replace));
            if (!illegalCharList.isEmpty()) {
                getView().showTipNotification("替换值仅支持大小写英文字母、汉字、数字、下划线和小数点，请重新修改。");
                return;
            }
            replace(replace);
        }
    }


    /**
     * Uses the search value stored in the model and refuses a blank one, since replacing an empty
     * substring would insert the replacement between every character of each name.
     */
    private void replace(String replace) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(FIND_RESULT);
        String search = getModel().getValue("search").toString();
        if (StringUtils.isBlank(search)) {
            getView().showTipNotification("不能替换空值，请重新输入。");
            return;
        }
        IntStream.range(0, entryEntity.size()).forEach(i -> {
            // Every literal occurrence is replaced starting from the original name, not from the
            // current replaced name, so repeated edits do not stack; name sales_amt with search
            // amt and replace amount gives sales_amount. Rows that do not contain the search text
            // keep their replaced name.
            if (getModel().getValue("name", i).toString().contains(search)) {
                getModel().setValue("replacedname", getModel().getValue("name", i).toString().replace(search, replace), i);
            }
        });
    }

    private void findBySearch(String search) {
        // Filtering is a plain substring match on the cached names, so an empty search keeps every
        // name; each kept name starts with identical original and replaced values.
        Map<Integer, String> displayName = getEntryEntityByCache();
        // 将缓存中的每个值作为 before 和 after 的值
        Map<Integer, Map<String, String>> display = displayName.entrySet().stream()
                .filter(entry -> entry.getValue().contains(search))  // 过滤出符合条件的 entry
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> {
                            Map<String, String> valueMap = new HashMap<>();
                            valueMap.put("before", entry.getValue());
                            valueMap.put("after", entry.getValue());
                            return valueMap;
                        }
                ));
        // 将转换后的数据创建为 EntryGrid 行
        createEntryGrid(display);
        // Refreshes the grid control so the rebuilt rows are sent to the client.
        getView().updateView(FIND_RESULT);
    }

    @SuppressWarnings("unchecked")
    private Map<Integer, String> getEntryEntityByCache() {
        // A failure to parse the cached JSON is turned into a business exception with a fixed
        // message.
        String cache = getView().getPageCache().get(ENTRY_ENTITY_CACHE);
        try {
            return objectMapper.readValue(cache, Map.class);
        } catch (JsonProcessingException e) {
            throw new KDBizException("字段名称解析异常");
        }
    }
}
