/*
 * Backs a pick-list dialog that shows candidate fields in a grid entry and mirrors the picked ones
 * as cards in the field_card_entry entry, matching the two by field number. afterCreateNewData
 * fills the grid from the accessValueList custom parameter, creates cards for numbers found in
 * existDimensions and caches their row indexes. The first afterBindData then selects those rows.
 * Row clicks, select-all, search and card deletion each keep the card entry, the grid selection
 * and the "已选" count label in step. btnok returns the selected rows' numbers and names to the
 * parent and closes the view.
 */
package kd.ai.chatbi.plugin.datamodel;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;

public class DataModelF7FormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, RowClickEventListener, SearchEnterListener {
    /**
     * Key of the grid entry holding one row per candidate field; its control also fires the
     * row-click events handled below.
     */
    private static final String ENT_FIELD_ENTRY = "entfieldentry";

    private static final String FIELD_NUMBER = "field_number";

    protected static final String ACCESS_VALUE_KEY = "displayname";

    protected static final String EXIST_DIMENSIONS = "existDimensions";

    protected static final String ACCESS_VALUE_LIST = "accessValueList";

    protected static final String ACCESS_VALUE_VAL = "fieldcode";


    private static final String FIELD_NAME = "field_name";

    private static final String FIELD_CODE = "field_code";

    private static final String SEARCH = "searchap";

    private static final String DELETE_CONFIRM_CALLBACK = "deleteConfirmCallback";

    private static final String NODE_DATA_CACHE = "searchap";

    /**
     * Page-cache key for a JSON int array of grid row indexes, written in afterCreateNewData and
     * read back in afterBindData.
     */
    private static final String SELECTED_ROWS_CACHE = "selectedRowsCache";

    /**
     * Set to "true" at creation and flipped to "false" by the first afterBindData, so the cached
     * selection and the measure-mode relabelling are applied once per page.
     */
    private static final String IS_INIT_CACHE = "isInitCache";

    /**
     * Page-cache key read by filterDimensionEntry; when not blank, its value filters field_parent
     * by equality.
     */
    private static final String NODE_FILTER_CACHE = "nodeFilterCache";

    /**
     * Page-cache key for the last search text, written by search and read by filterDimensionEntry.
     */
    private static final String SEARCH_FILTER_CACHE = "searchFilterCache";

    private static final String FIELD_DISPLAY_NAME = "field_displayname";

    private static final String FIELD_PARENT = "field_parent";

    private static final String FIELD_TYPE = "field_type";

    /**
     * Shared Jackson mapper that turns custom parameters into typed collections and parses the
     * cached row-index array.
     */
    private final static ObjectMapper objectMapper = new ObjectMapper();

    private final static int MAX_SELECT_NUMBER = 1000;

    @Override
    public void registerListener(EventObject e) {
        // Without these registrations entryRowClick and search would never be called for this
        // form.
        super.registerListener(e);
        EntryGrid entFieldEntry = getView().getControl(ENT_FIELD_ENTRY);
        entFieldEntry.addRowClickListener(this);

        Search search = getView().getControl(SEARCH);
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        EntryGrid entryGrid = this.getControl(ENT_FIELD_ENTRY);
        // The parameter is converted into a list of string maps; each map supplies one grid row
        // through its fieldcode and displayname keys.
        Object valList = formShowParameter.getCustomParam(ACCESS_VALUE_LIST);
        List<Map<String, String>> vals = objectMapper.convertValue(valList, new TypeReference<List<Map<String, String>>>() {
        });
        Object existDimensionObj = formShowParameter.getCustomParam(EXIST_DIMENSIONS);
        //已存在的维度集合，获取到后渲染卡片以及选中行
        Set<String> existDimension = objectMapper.convertValue(existDimensionObj, new TypeReference<Set<String>>() {
        });
        // With an empty list the method returns before any cache is written, so IS_INIT_CACHE
        // stays unset and afterBindData does nothing.
        if (vals.size() == 0) {
            return;
        }
        // 创建n(val.size())行
        this.getModel().batchCreateNewEntryRow(ENT_FIELD_ENTRY, vals.size());
        // The filter both writes each row and keeps the indexes whose number is in the existing
        // set; e.g. with three maps and only the second number existing, existRows is [1], one
        // card is created and the label reads "已选（1）".
        int[] existRows = IntStream.range(0, vals.size())
                // 获取val并遍历
                .filter(i -> {
                    Map<String, String> entry = vals.get(i);
                    String displayName = entry.get(ACCESS_VALUE_VAL);
                    String indexId = entry.get(ACCESS_VALUE_KEY);
                    // 设置值到第i行的对应字段
                    getModel().setValue(FIELD_DISPLAY_NAME, displayName, i);
                    // 设置值到第i行的对应字段
                    getModel().setValue(FIELD_NUMBER, indexId, i);

                    if (existDimension.contains(indexId)) {
                        // 第i行同时创建一行到卡片分录字段
                        int rowIndex = this.getModel().createNewEntryRow("field_card_entry");
                        getModel().setValue("selected_field_name", displayName, rowIndex);
                        getModel().setValue("selected_field_number", indexId, rowIndex);
                        getModel().setValue("selected_field_isexist", "1", rowIndex);
                        // The card stores its own row index in rowindex.
                        getModel().setValue("rowindex", rowIndex, rowIndex);
                    }
                    return existDimension.contains(indexId);
                }).toArray();
        // When nothing already exists the label is left as designed rather than set to zero.
        if (existRows.length > 0) {
            Label selectdeNumberLabel = getView().getControl("selected_number_label");
            selectdeNumberLabel.setText(String.format("已选（%d）", existRows.length));
        }
        // fastjson writes the indexes as a plain array such as "[1]", which Jackson can read back
        // as int[] in afterBindData.
        getPageCache().put(SELECTED_ROWS_CACHE, JSON.toJSONString(existRows));
        getPageCache().put(IS_INIT_CACHE, "true");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String isInit = getView().getPageCache().get(IS_INIT_CACHE);
        // Only the first bind after creation restores the selection, so later rebinds do not
        // overwrite what the user picked.
        if ("true".equals(isInit)) {
            getView().getPageCache().put(IS_INIT_CACHE, "false");
            String existDimensionCache = getView().getPageCache().get(SELECTED_ROWS_CACHE);
            EntryGrid entryGrid = this.getControl(ENT_FIELD_ENTRY);
            if (!StringUtils.isBlank(existDimensionCache)) {
                int[] existRows;
                try {
                    // If the cached text cannot be parsed, the grid is left with no selected rows
                    // instead of failing.
                    existRows = objectMapper.readValue(existDimensionCache, int[].class);
                    entryGrid.selectRows(existRows, -1);
                } catch (JsonProcessingException ex) {
                    entryGrid.selectRows(new int[0], -1);
                }
            }
            String f7Type = (String) getView().getFormShowParameter().getCustomParam("dataModel_F7type");
            // In "measure" mode the title label and the search box placeholder are changed through
            // control metadata.
            if ("measure".equals(f7Type)) {
                setLabel("labelap", "指标列表");
                Search search = getView().getControl(SEARCH);
                Map<String, Object> labelConfig = new HashMap<>();
                labelConfig.put("emptytip", "搜索指标名称");
                getView().updateControlMetadata(SEARCH, labelConfig);
            }
        }
    }

    private void setLabel(String labelName, String value) {
        Label label = this.getControl(labelName);
        label.setText(value);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = FormUtils.getOpKey(afterDoOperationEventArgs);
        // 清空 field_card_entry
        if ("clear_card".equals(opKey)) {
            this.getModel().deleteEntryData("field_card_entry");
            Label selectdeNumberLabel = getView().getControl("selected_number_label");
            selectdeNumberLabel.setText("已选（0)");
            EntryGrid entFieldEntry = getView().getControl(ENT_FIELD_ENTRY);
            entFieldEntry.selectRows(new int[0], -1);

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        // The card at the current card row is removed. Field rows are deselected by field number,
        // so only the selected field row matching the card's number is dropped.
        if ("deletecardentry".equals(opKey)) {
            // The card to delete is the current row of the card entry, and its number is what
            // links it back to the grid.
            int selectRowIndex = getModel().getEntryCurrentRowIndex("field_card_entry");
            DynamicObject deletCardEntry = getModel().getEntryRowEntity("field_card_entry", selectRowIndex);
            String res = deletCardEntry.getString("selected_field_number");

            EntryGrid entFieldEntry = getView().getControl(ENT_FIELD_ENTRY);
            DynamicObjectCollection entity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);

            int rowIndex = deletCardEntry.getInt("rowindex");
            int[] selectRows = entFieldEntry.getSelectRows();
            // 将数组转换为 List<Integer>，并移除目标元素

            List<Integer> newSelectRowsList = new ArrayList<>(8);
            // Selection is rebuilt from the grid's selected rows minus those sharing the card's
            // number; e.g. selected [0,2,5] with row 2 matching gives [0,5].
            if (selectRows != null && selectRows.length > 0) {
                for (int selectRow : selectRows) {
                    //选中的行的数据
                    DynamicObject dynamicObject = (DynamicObject) entity.get(selectRow);
                    String resdisplayName = dynamicObject.getString(FIELD_NUMBER);
                    if (!StringUtils.equals(resdisplayName, res)) {
                        newSelectRowsList.add(selectRow);
                    }
                }
            }

            // The grid selection is narrowed before the card row is deleted, and the label is then
            // recounted from the remaining cards.
            entFieldEntry.selectRows(newSelectRowsList.stream().mapToInt(Integer::intValue).toArray(), 1);
            getModel().deleteEntryRow("field_card_entry", selectRowIndex);

            Label selectdeNumberLabel = getView().getControl("selected_number_label");
            int fieldCardEntrySize = getModel().getEntryEntity("field_card_entry").size();
            selectdeNumberLabel.setText(String.format("已选（%d）", fieldCardEntrySize));
        }

        // The result is taken from the grid selection, not from the cards; with no rows selected
        // an empty list is returned.
        if ("btnok".equals(opKey)) {
            // The parent receives a flag key set to "true" plus a list of maps, each holding
            // fieldid (the row's number) and fieldname (its display name).
            Map<String, Object> returnDataMap = new HashMap<>(2);
            returnDataMap.put("dataModelF7FormPlugin_select", "true");
            EntryGrid entryGrid = getControl(ENT_FIELD_ENTRY);
            int[] selectRows = entryGrid.getSelectRows();
            List<Map<String, Object>> selectData = Arrays.stream(selectRows).mapToObj(i -> {
                Map<String, Object> map = new HashMap<>();
                getModel().getValue(FIELD_DISPLAY_NAME, i);
                String name = getModel().getValue(FIELD_DISPLAY_NAME, i).toString();
                String indexId = getModel().getValue(FIELD_NUMBER, i).toString();
                map.put("fieldid", indexId);
                map.put("fieldname", name);
                return map;
            }).collect(Collectors.toList());
            returnDataMap.put("dataModelF7FormPlugin_data", selectData);
            getView().returnDataToParent(returnDataMap);
            getView().close();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // Acts only on the delete-confirmation callback answered Yes, returning the display names
        // of the selected grid rows as a set, so equal names collapse into one entry.
        if (DELETE_CONFIRM_CALLBACK.equals(callBackId)) {
            if (result == MessageBoxResult.Yes) {
                //操作现有的维度，需要返回数据给调用方
                //维度字段名称
                EntryGrid entryGrid = this.getControl(ENT_FIELD_ENTRY);
                int[] selectRows = entryGrid.getSelectRows();
                Set<String> selectData = Arrays.stream(selectRows).mapToObj(i -> getModel().getValue(FIELD_DISPLAY_NAME, i).toString()).collect(Collectors.toSet());
                getView().returnDataToParent(selectData);
                getView().close();
            }
        }
    }

    /**
     * Returns true when some number from existDimensions is missing from the given set; an empty
     * existing set yields false because containsAll is then true.
     */
    private boolean isDeleteDimension(Set<String> selectData) {
        Object existDimensionObj = getView().getFormShowParameter().getCustomParam(EXIST_DIMENSIONS);
        //已存在的维度集合，获取到后渲染卡片以及选中行
        Set<String> existDimension = objectMapper.convertValue(existDimensionObj, new TypeReference<Set<String>>() {
        });
        return !selectData.containsAll(existDimension);
    }

    /**
     * 过滤维度词条
     */
    private void filterDimensionEntry() {
        String nodeFilter = getView().getPageCache().get(NODE_FILTER_CACHE);
        String searchFilter = getView().getPageCache().get(SEARCH_FILTER_CACHE);
        //如果有一个为空就直接取反，否则就是都不为空
        EntryQueryParam entryQueryParam = new EntryQueryParam();
        List<EntryFilterItemInfo> filterItems = new ArrayList<>();
        // Both non-blank cached values combine a parent equality filter and a display-name LIKE
        // filter; one alone is used by itself; with neither, an empty query param is passed to the
        // grid filter.
        if (!(StringUtils.isBlank(nodeFilter)) && !(StringUtils.isBlank(searchFilter))) {
            filterItems.add(new EntryFilterItemInfo(FIELD_PARENT, nodeFilter, CompareTypeEnum.EQUAL.getId()));
            filterItems.add(new EntryFilterItemInfo(FIELD_DISPLAY_NAME, searchFilter, CompareTypeEnum.LIKE.getId()));
            entryQueryParam.setFilterItems(filterItems);
        } else if (!(StringUtils.isBlank(nodeFilter))) {
            filterItems.add(new EntryFilterItemInfo(FIELD_PARENT, nodeFilter, CompareTypeEnum.EQUAL.getId()));
            entryQueryParam.setFilterItems(filterItems);
        } else if (!(StringUtils.isBlank(searchFilter))) {
            filterItems.add(new EntryFilterItemInfo(FIELD_DISPLAY_NAME, searchFilter, CompareTypeEnum.LIKE.getId()));
            entryQueryParam.setFilterItems(filterItems);
        }
        getModel().filterEntry(ENT_FIELD_ENTRY, entryQueryParam);
        getView().updateView(ENT_FIELD_ENTRY);
        //指标也需要联动搜索
        updateMetric();
    }


    /**
     * 搜索维度词条
     */
    private void searchDimensionEntry(String text) {
        // Null or empty text passes an empty query param to the grid filter; any other text
        // becomes a display-name LIKE filter.
        if (text != null && !text.isEmpty()) {
            EntryQueryParam entryQueryParam = new EntryQueryParam();
            List<EntryFilterItemInfo> filterItems = new ArrayList<>();
            filterItems.add(new EntryFilterItemInfo(FIELD_DISPLAY_NAME, text, CompareTypeEnum.LIKE.getId()));
            entryQueryParam.setFilterItems(filterItems);
            getModel().filterEntry(ENT_FIELD_ENTRY, entryQueryParam);
            getView().updateView(ENT_FIELD_ENTRY);
        } else {
            getModel().filterEntry(ENT_FIELD_ENTRY, new EntryQueryParam());
            getView().updateView(ENT_FIELD_ENTRY);
        }
        updateMetric();
    }

    /**
     * Selects each grid row whose number matches any card, checking every row against every card;
     * e.g. cards with numbers A and C over rows A, B, C select rows 0 and 2.
     */
    private void updateMetric() {
        DynamicObjectCollection fieldCardEntry = getModel().getEntryEntity("field_card_entry");
        DynamicObjectCollection fieldEntry = getModel().getEntryEntity(ENT_FIELD_ENTRY);
        Set<Integer> selectRows = new HashSet<>(16);
        //这里的根据number进行联动，保持新增和已选变动的逻辑一致，都使用number作为主键
        for (int i = 0; i < fieldEntry.size(); i++) {
            //已选的维度
            for (DynamicObject dynamicObject : fieldCardEntry) {
                if (StringUtils.equals(dynamicObject.getString("selected_field_number"), ((DynamicObject) fieldEntry.get(i)).getString(FIELD_NUMBER))) {
                    selectRows.add(i);
                    break;
                }
            }
        }
        // When no row matches, the current selection is left as it is rather than cleared.
        if (selectRows.size() > 0) {
            int[] serows = selectRows.stream().mapToInt(Integer::intValue).toArray();
            EntryGrid entFieldEntry = (getView().getControl(ENT_FIELD_ENTRY));
            // The first collected index is passed as the grid's focus row.
            entFieldEntry.selectRows(serows, serows[0]);
        }
    }


    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
        // Clicks from any other entry grid are ignored.
        if (!ENT_FIELD_ENTRY.equals(entryKey)) {
            return;
        }
        // A row of -1 is treated as a header click that selects or clears all rows, handled in the
        // else branch.
        if (row != -1) {
            //维度和指标的点击没有任何区别，统一处理即可
            EntryGrid entFieldEntry = (getView().getControl(ENT_FIELD_ENTRY));
            int[] selectRows = entFieldEntry.getSelectRows();
            //有选择至少一行
            if (selectRows != null && selectRows.length > 0) {
                // 获取整个ENTFIELDENTRY的集合
                int[] selectRowsNew = entFieldEntry.getSelectRows();
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENT_FIELD_ENTRY);
                // 维度或指标计数（唯一）
                int unExistCount = 0;
                DynamicObjectCollection fieldCardEntry = getModel().getEntryEntity("field_card_entry");
                // 记录选中维度的字段number集合（唯一）
                HashSet<String> entFieldNumberSet = new HashSet<>(8);
                // 遍历选中的行
                for (int selectRowIndex : selectRowsNew) {
                    DynamicObject entField = (DynamicObject) entryEntity.get(selectRowIndex);
                    entFieldNumberSet.add(entField.getString("field_number"));
                    // 是否已存在字段卡片中
                    boolean isExist = false;
                    // 遍历维度或指标卡片
                    for (DynamicObject dynamicObject : fieldCardEntry) {
                        // Matching is by field number, so two grid rows sharing a number map to a
                        // single card.
                        if (dynamicObject.getString("selected_field_number").equals(entField.getString(FIELD_NUMBER))) {
                            isExist = true;
                            break;
                        }
                    }
                    // 不存在卡片中，则添加到卡片中
                    if (!isExist) {
                        int rowIndex = this.getModel().createNewEntryRow("field_card_entry");
                        String displayName = entField.getString(FIELD_DISPLAY_NAME);
                        getModel().setValue("selected_field_name", displayName, rowIndex);
                        getModel().setValue("selected_field_number", entField.getString(FIELD_NUMBER), rowIndex);
                        getModel().setValue("selected_field_isexist", "1", rowIndex);
                        getModel().setValue("rowindex", rowIndex, rowIndex);
                    }
                }
                // 维度/指标名称对应多个值需要去除卡片
                fieldCardEntry = getModel().getEntryEntity("field_card_entry");
                // 倒序删除，避免删除后行号前移导致漏删
                for (int i = fieldCardEntry.size() - 1; i >= 0; i--) {
                    DynamicObject dynamicObject = (DynamicObject) fieldCardEntry.get(i);
                    String fieldNumber = dynamicObject.getString("selected_field_number");
                    if (!entFieldNumberSet.contains(fieldNumber)) {
                        getModel().deleteEntryRow("field_card_entry", i);
                    }
                }
                // 更新已选的长度
                int entrySize = fieldCardEntry.size();
                Label selectdeNumberLabel = getView().getControl("selected_number_label");
                selectdeNumberLabel.setText(String.format("已选（%d）", unExistCount + entrySize));
            } else { // 一行数据都没有，清空卡片多选记录
                Label selectdeNumberLabel = getView().getControl("selected_number_label");
                selectdeNumberLabel.setText("已选（0)");
                getModel().deleteEntryData("field_card_entry");
            }
        } else {
            //点击了全选
            DynamicObjectCollection fieldCardEntryData = getModel().getEntryEntity("field_card_entry");
            //已存在的维度number集合（卡片分录），用于控制单据体分录的勾选
            List<String> unExistFieldNumbers = fieldCardEntryData.stream().filter(dynamicObject -> dynamicObject.getString("selected_field_isexist").equals("1")).map(dynamicObject -> dynamicObject.getString("selected_field_number")).collect(Collectors.toList());
            List<String> existFieldNumbers = fieldCardEntryData.stream().filter(dynamicObject -> dynamicObject.getString("selected_field_isexist").equals("0")).map(dynamicObject -> dynamicObject.getString("selected_field_number")).collect(Collectors.toList());
            DynamicObjectCollection entFieldEntry = getModel().getEntryEntity(ENT_FIELD_ENTRY);
            List<Integer> needSelectRowsUnExist = new ArrayList<>(16);
            List<Integer> needSelectRowsExist = new ArrayList<>(16);
            // Each card number is mapped back to the grid row indexes carrying that number.
            for (int i = 0; i < entFieldEntry.size(); i++) {
                DynamicObject dynamicObject = (DynamicObject) entFieldEntry.get(i);
                //根据维度、度量的number匹配
                //因为唯一性是现存的之间进行处理，因此与scope区分开
                if (unExistFieldNumbers.contains(dynamicObject.getString(FIELD_NUMBER))) {
                    needSelectRowsUnExist.add(i);
                }
                if (existFieldNumbers.contains(dynamicObject.getString(FIELD_NUMBER))) {
                    needSelectRowsExist.add(i);
                }
            }
            AbstractGrid.GridState entryState = ((EntryGrid) evt.getSource()).getEntryState();
            // Only a non-empty "selRows" list in the grid state can remove cards; otherwise the
            // card-backed rows are simply reselected.
            if (entryState != null && entryState.getState() != null && entryState.getState().get("selRows") != null && !((ArrayList) entryState.getState().get("selRows")).isEmpty()) {
                //全选的集合
                ArrayList<Integer> selRows = (ArrayList) entryState.getState().get("selRows");
                Set<String> needRemoveNumberSet = new HashSet<>(8);
                for (int n = needSelectRowsUnExist.size() - 1; n >= 0; n--) {
                    Integer integer = needSelectRowsUnExist.get(n);
                    //只需要删除原选中的卡片分录分录即可
                    if (!selRows.contains(integer)) {
                        //找到卡片分录对应的那一行并删除
                        needSelectRowsUnExist.remove(integer);
                        needRemoveNumberSet.add(((DynamicObject) entFieldEntry.get(integer)).getString(FIELD_NUMBER));
                    }
                }
                // Cards whose numbers belong to rows missing from selRows are collected by index
                // and deleted in one call.
                if (!needRemoveNumberSet.isEmpty()) {
                    Set<Integer> deleteCardRows = new HashSet<>(8);
                    for (int i = 0; i < fieldCardEntryData.size(); i++) {
                        DynamicObject dynamicObject = (DynamicObject) fieldCardEntryData.get(i);
                        String fieldNumber = dynamicObject.getString("selected_field_number");
                        if (needRemoveNumberSet.contains(fieldNumber)) {
                            deleteCardRows.add(i);
                        }
                    }
                    if (!deleteCardRows.isEmpty()) {
                        getModel().deleteEntryRows("field_card_entry", deleteCardRows.stream().mapToInt(Integer::intValue).toArray());
                    }
                }
            }
            // This branch creates no cards; the grid is reselected from the remaining card-backed
            // rows and the label shows how many rows that is.
            Set<Integer> needSelectRows = new HashSet<>(16);
            needSelectRows.addAll(needSelectRowsUnExist);
            needSelectRows.addAll(needSelectRowsExist);
            if (CollectionUtils.isNotEmpty(needSelectRows)) {
                EntryGrid entFieldEntryGrid = (getView().getControl(ENT_FIELD_ENTRY));
                entFieldEntryGrid.selectRows(needSelectRows.stream().mapToInt(Integer::intValue).toArray(), 1);
            }
            Label selectdeNumberLabel = getView().getControl("selected_number_label");
            selectdeNumberLabel.setText(String.format("已选（%d）", needSelectRows.size()));
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        // The text is cached so filterDimensionEntry can combine it with the cached parent filter.
        getView().getPageCache().put(SEARCH_FILTER_CACHE, text);
        searchMetric(text);
    }

    /**
     * Delegates to filterDimensionEntry, which reads the search text from the page cache rather
     * than from its argument.
     */
    private void searchMetric(String text) {
        //维度和指标，存在的字段需要同步
        filterDimensionEntry();
    }

}
