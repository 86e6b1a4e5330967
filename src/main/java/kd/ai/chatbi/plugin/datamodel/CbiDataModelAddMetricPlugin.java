/*
 * Lets the user pick metric fields from a left grid (entfieldentry) filled from the parent's
 * "accessValueList". A right panel (field_card_entry) mirrors the checked rows, and a label shows
 * how many are picked. Left rows and panel cards are joined only through field_number, which the
 * panel stores as selected_field_number. Row clicks, header clicks, card deletion and clear_card
 * keep the check marks, panel and label in step. Search text goes through the page cache into
 * filterDimensionEntry, which refilters the grid and restores check marks with updateMetric.
 * "btnok" returns every selected left row to the parent and closes the form.
 */
package kd.ai.chatbi.plugin.datamodel;

import com.alibaba.fastjson.JSON;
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
import kd.bos.form.plugin.AbstractFormPlugin;

public class CbiDataModelAddMetricPlugin extends AbstractFormPlugin implements TreeNodeClickListener,  RowClickEventListener, SearchEnterListener {
    private static final String ENT_FIELD_ENTRY = "entfieldentry";
    private static final String FIELD_NUMBER = "field_number";
    private static final String FIELD_NAME = "field_name";
    private static final String FIELD_CODE = "field_code";
    private static final String FCODE = "code";
    private static final String SEARCH = "searchap";
    /**
     * The node map is cached under the same string as the search control key, "searchap".
     */
    private static final String NODE_DATA_CACHE = SEARCH;
    /**
     * filterDimensionEntry reads this cache key and SEARCH_FILTER_CACHE to build its filter;
     * search writes the second one.
     */
    private static final String NODE_FILTER_CACHE = "nodeFilterCache";
    private static final String SEARCH_FILTER_CACHE = "searchFilterCache";
    private static final String FIELD_DISPLAY_NAME = "field_displayname";
    private static final String FIELD_PARENT = "field_parent";
    private static final String FIELD_TYPE = "field_type";
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final int MAX_SELECT_NUMBER = 1000;


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations, entryRowClick and search are never called for the grid and
        // the search box.
        EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
        entFieldEntry.addRowClickListener(this);
        Search search = this.getView().getControl(SEARCH);
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        EntryGrid entryGrid = this.getControl("entfieldentry");
        Object valList = formShowParameter.getCustomParam("accessValueList");
        List<Map<String,String>> vals = objectMapper.convertValue(valList,
                new TypeReference<List<Map<String, String>>>() {});
        // An empty list leaves the grid empty and writes no node map to the page cache.
        if(vals.size() == 0){
            return;
        }
        this.getModel().batchCreateNewEntryRow(ENT_FIELD_ENTRY,vals.size());

        IntStream.range(0,vals.size()).forEach(i->{
            Map<String , String> entry = vals.get(i);
            this.getModel().setValue(FIELD_NAME,entry.get("fieldname"),i);
            this.getModel().setValue(FIELD_CODE,entry.get("fieldcode"),i);
            this.getModel().setValue(FIELD_DISPLAY_NAME,entry.get("displayname"),i);
            this.getModel().setValue(FIELD_TYPE,entry.get("fieldtype"),i);
            this.getModel().setValue(FIELD_PARENT, entry.get("id"),i);
            // field_number is id plus fieldname joined with no separator, for example id "m1" and
            // fieldname "amount" give "m1amount"; it is the key matched against panel cards.
            this.getModel().setValue(FIELD_NUMBER, entry.get("id") + entry.get("fieldname"),i);
        });
        // set to page cache
        Map<String, String> nodesData = vals.stream()
                .collect(Collectors.toMap(map -> map.get("id"),
                        map -> map.get("name"),
                        (existing, replacement) -> existing));
        // The map is stored as a JSON string because the page cache holds strings.
        this.getView().getPageCache().put(NODE_DATA_CACHE, JSON.toJSONString(nodesData));


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = FormUtils.getOpKey(afterDoOperationEventArgs);
        // clear_card is handled after the operation runs: the panel is emptied, the label is reset
        // and all left check marks are removed.
        if("clear_card".equals(opKey)){
            this.getModel().deleteEntryData("field_card_entry");
            //将已选个数设为0
            Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
            selectdeNumberLabel.setText("已选（0)");
            //勾选都取消!
            EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
            // An empty row array with focus -1 deselects every row of the left grid.
            entFieldEntry.selectRows(new int[0],-1);

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);

        if ("deletecardentry".equals(opKey)) {
            // The card to delete is the panel's current row, and its selected_field_number is the
            // key looked up among the left rows.
            int selectRowIndex = this.getModel().getEntryCurrentRowIndex("field_card_entry");
            DynamicObject deletCardEntry = this.getModel().getEntryRowEntity("field_card_entry",selectRowIndex);
            String res = deletCardEntry.getString("selected_field_number");
            EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
            DynamicObjectCollection entity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
            deletCardEntry.getInt("rowindex");
            int[] selectRows = entFieldEntry.getSelectRows();
            List<Integer> newSelectRowsList = new ArrayList<>(8);
            // Every selected left row is kept except the one whose field_number equals the card's,
            // which rebuilds the selection without it.
            if (selectRows != null && selectRows.length > 0) {
                for (int selectRow : selectRows) {
                    DynamicObject dynamicObject = entity.get(selectRow);
                    String resdisplayName = (String) dynamicObject.get(FIELD_NUMBER);
                    // Left rows are matched on field_number, so only the card's own field is deselected.
                    if(!resdisplayName.equals(res)) {
                        newSelectRowsList.add(selectRow);
                    }
                }
            }
            // The rebuilt selection replaces the grid's whole selection, so it must hold every row
            // that stays checked.
            entFieldEntry.selectRows(newSelectRowsList.stream().mapToInt(Integer::intValue).toArray(),1);
            // 调用删除方法删除当前行
            this.getModel().deleteEntryRow("field_card_entry", selectRowIndex);
            Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
            int fieldCardEntrySize = this.getModel().getEntryEntity("field_card_entry").size();
            selectdeNumberLabel.setText(String.format("已选（%d/1000）", fieldCardEntrySize));
        }

        if ("btnok".equals(opKey)) {

            EntryGrid entryGrid = this.getControl(ENT_FIELD_ENTRY);
            int[] selectRows = entryGrid.getSelectRows();
            // With no selection, a tip is shown and the form stays open without returning
            // anything.
            if(selectRows.length == 0){
                this.getView().showTipNotification("请选择数据");
                return;
            }

            // Each selected row becomes a map with fieldcode, id (from field_parent), displayname,
            // fieldname and fieldtype, in selection order.
            List<Map<String,Object>> returnData = Arrays.stream(selectRows).mapToObj(i->{
                Map<String , Object> data = new HashMap<>(4);
                data.put("fieldcode",this.getModel().getValue(FIELD_CODE,i));
                data.put("id",this.getModel().getValue(FIELD_PARENT,i));
                data.put("displayname",this.getModel().getValue(FIELD_DISPLAY_NAME,i));
                data.put("fieldname",this.getModel().getValue(FIELD_NAME,i));
                data.put("fieldtype",this.getModel().getValue(FIELD_TYPE,i));
                return data;
            }).collect(Collectors.toList());

            // The parent gets a list of maps, one per selected row, and the form then closes.
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }

    }

    private void filterDimensionEntry(){
        String nodeFilter = this.getView().getPageCache().get(NODE_FILTER_CACHE);
        String searchFilter = this.getView().getPageCache().get(SEARCH_FILTER_CACHE);
        EntryQueryParam entryQueryParam = new EntryQueryParam();
        List<EntryFilterItemInfo> filterItems = new ArrayList<>();
        // Both cached filters give an AND of an exact field_parent match and a LIKE on the display
        // name; one filter alone gives just that condition.
        if(!StringUtils.isBlank(nodeFilter) && !StringUtils.isBlank(searchFilter)){
            filterItems.add(new EntryFilterItemInfo(FIELD_PARENT, nodeFilter, CompareTypeEnum.EQUAL.getId()));
            filterItems.add(new EntryFilterItemInfo(FIELD_DISPLAY_NAME, searchFilter, CompareTypeEnum.LIKE.getId()));
            entryQueryParam.setFilterItems(filterItems);
        }else if(!StringUtils.isBlank(nodeFilter)){
            filterItems.add(new EntryFilterItemInfo(FIELD_PARENT, nodeFilter, CompareTypeEnum.EQUAL.getId()));
            entryQueryParam.setFilterItems(filterItems);
        }else if(!StringUtils.isBlank(searchFilter)){
            filterItems.add(new EntryFilterItemInfo(FIELD_DISPLAY_NAME, searchFilter, CompareTypeEnum.LIKE.getId()));
            entryQueryParam.setFilterItems(filterItems);
        }
        // If neither filter is set, the EntryQueryParam has no filter items, so every row is shown
        // again.
        this.getModel().filterEntry(ENT_FIELD_ENTRY, entryQueryParam);
        this.getView().updateView(ENT_FIELD_ENTRY);
        // After refiltering, check marks are rebuilt from the panel so picked fields show as
        // checked again.
        updateMetric();
    }

    /**
     * 过滤实体搜索框
     * @param text 搜索框内容
     */
    private void searchDimensionEntry(String text){
        // Null or empty text clears the filter; any other text filters the display name with LIKE.
        if(text == null || text.isEmpty()){
            this.getModel().filterEntry(ENT_FIELD_ENTRY, new EntryQueryParam());
            this.getView().updateView(ENT_FIELD_ENTRY);
        }else{
            EntryQueryParam entryQueryParam = new EntryQueryParam();
            List<EntryFilterItemInfo> filterItems = new ArrayList<>();
            filterItems.add(new EntryFilterItemInfo(FIELD_DISPLAY_NAME, text, CompareTypeEnum.LIKE.getId()));
            entryQueryParam.setFilterItems(filterItems);
            this.getModel().filterEntry(ENT_FIELD_ENTRY, entryQueryParam);
            this.getView().updateView(ENT_FIELD_ENTRY);
        }
        updateMetric();

    }

    /**
     * 更新指标勾选状态
     */
    private void updateMetric(){
        DynamicObjectCollection fieldCardEntry = this.getModel().getEntryEntity("field_card_entry");
        //获取实体
        DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
        // Collects the left row indexes whose field_number matches any panel card; a set keeps
        // each index once.
        Set<Integer> selectRows = new HashSet<>(16);
        for (int i = 0; i < fieldEntry.size(); i++) {
            for(DynamicObject dynamicObject : fieldCardEntry){
                // Nested loop over left rows and cards; the inner break stops at the first
                // matching card, so if the panel has "m1amount" and the rows are "m1amount" and
                // "m1qty", only row 0 is selected.
                if(StringUtils.equals(dynamicObject.getString("selected_field_number"), fieldEntry.get(i).getString("field_number"))){
                    selectRows.add(i);
                    break;
                }
            }
        }
        // When no row matches, selectRows is not called and the grid selection is left as it was.
        if(selectRows.size() > 0){
            int[] serows = selectRows.stream().mapToInt(Integer::intValue).toArray();
            EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
            // Focus goes to the first index the HashSet yields, which is not guaranteed to be the
            // lowest.
            entFieldEntry.selectRows(serows, serows[0]);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();//获取行号
        // Clicks on any grid other than the left field grid are ignored.
        String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
        if (!ENT_FIELD_ENTRY.equals(entryKey)) {
            return;
        }
        // A row of -1 marks a click on the header; any other value is a row click.
        if(row != -1){
            // 左侧实体被点击
            EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
            // The selection read here already includes the click, so the panel is synced to the
            // grid's current check marks.
            int[] selectRows = entFieldEntry.getSelectRows();
            if(selectRows != null && selectRows.length > 0){
                //1.将勾选的数据添加到右侧的面板中
                int[] selectRowsNew = entFieldEntry.getSelectRows();
                //获取左侧整个实体对象
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
                int unExistCount=0;
                //获取面板实体
                DynamicObjectCollection fieldCardEntry = this.getModel().getEntryEntity("field_card_entry");
                // 将勾选的字段数字添加到 Set 中,左侧面板已被勾选的集合
                HashSet<String> entFieldNumberSet = new HashSet<>(8);
                // Each selected row's number goes into entFieldNumberSet, and a card is added only
                // when no card already has that number.
                for (int selectRowIndex : selectRowsNew) {
                    //依次获取被勾选的每一行
                    DynamicObject entField = (DynamicObject) entryEntity.get(selectRowIndex);
                    //将被勾选的"字段"加入到已被勾选的集合
                    entFieldNumberSet.add(entField.getString("field_number"));
                    boolean isExist = false;

                    for (DynamicObject dynamicObject : fieldCardEntry) {
                        //判断面板上指标已存在的话，不添加，并赋值isExist
                        if (dynamicObject.getString("selected_field_number").equals(entField.getString(FIELD_NUMBER))) {
                            isExist = true;
                            break;
                        }
                    }
                    if(!isExist){
                        int rowIndex = this.getModel().createNewEntryRow("field_card_entry");
                        String displayName = entField.getString("field_displayname");
                        this.getModel().setValue("selected_field_name",displayName,rowIndex);
                        this.getModel().setValue("selected_field_number",entField.getString("field_number"),rowIndex);
                        // 存入当前行索引
                        this.getModel().setValue("rowindex", rowIndex,rowIndex);

                    }
                }
                //创建行后再重新获取面板实体
                fieldCardEntry = this.getModel().getEntryEntity("field_card_entry");
                //2.取消勾选时则要从右侧中删除，倒序遍历以免删除后行号错位
                for (int i = fieldCardEntry.size() - 1; i >= 0; i--) {
                    DynamicObject dynamicObject = (DynamicObject) fieldCardEntry.get(i);
                    String fieldNumber = dynamicObject.getString("selected_field_number");

                    // 如果 entFieldNumberSet 中不包含该 fieldNumber，则从 fieldCardEntry 中删除
                    if (!entFieldNumberSet.contains(fieldNumber)) {
                        // A card whose number is not among the selected rows belongs to a row that
                        // was just unchecked; deleting from the end keeps lower indexes valid. For
                        // example, with rows A and C selected and cards A and B, C is added and B
                        // removed.
                        this.getModel().deleteEntryRow("field_card_entry", i);
                    }
                }
                int entrySize = fieldCardEntry.size();
                // 2.更新已选数量
                Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
                // The label text is built from the panel collection's size read after the removal
                // loop.
                selectdeNumberLabel.setText(String.format("已选（%d）", unExistCount + entrySize));
            }else{
                // 取消勾选导致全都删完
                Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
                // The last check mark was removed, so the panel is emptied and the label reset to
                // zero.
                selectdeNumberLabel.setText("已选（0)");
                this.getModel().deleteEntryData("field_card_entry");
            }

        }else {
            //标题栏获取焦点，实际上是全选！

            //面板实体
            DynamicObjectCollection fieldCardEntryData = this.getModel().getEntryEntity("field_card_entry");
            //字段编码列表
            List<String> unExistFieldNumbers = fieldCardEntryData.stream()
                    .map(dynamicObject -> dynamicObject.getString("selected_field_number"))
                    .collect(Collectors.toList());
            //获取左侧整个实体
            DynamicObjectCollection entFieldEntry = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
            //设置要勾选的行
            List<Integer> needSelectRows = new ArrayList<>(16);
            //遍历左侧整个实体
            for (int i = 0; i < entFieldEntry.size(); i++) {
                // Existing card numbers are held in a list, so each contains check is a linear
                // scan of the panel.
                DynamicObject dynamicObject = (DynamicObject) entFieldEntry.get(i);
                // 如果当前DynamicObject的字段编号不在unExistFieldNumbers列表中，则添加到面板；所有行索引加入needSelectRows
                if (!unExistFieldNumbers.contains(dynamicObject.getString("field_number"))) {
                    // A card is added only for rows not already in the panel, so repeated header
                    // clicks create no duplicates.
                    int rowIndex = this.getModel().createNewEntryRow("field_card_entry");
                    this.getModel().setValue("selected_field_name",dynamicObject.getString(FIELD_DISPLAY_NAME),rowIndex);
                    this.getModel().setValue("selected_field_number",dynamicObject.getString(FIELD_NUMBER),rowIndex);
                    this.getModel().setValue("rowindex", rowIndex,rowIndex);
                }
                // Every left row index is collected, whether its card is new or already existed,
                // so the whole grid gets checked.
                needSelectRows.add(i);
            }
            // The header-click path selects every left row and updates the counter to the panel size.
            EntryGrid entFieldGrid = this.getView().getControl(ENT_FIELD_ENTRY);
            // Focus goes to the first row, or -1 when the grid has no rows.
            entFieldGrid.selectRows(needSelectRows.stream().mapToInt(Integer::intValue).toArray(), needSelectRows.isEmpty() ? -1 : needSelectRows.get(0));
            Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
            // After a header click, the label shows the panel's full size.
            selectdeNumberLabel.setText(String.format("已选（%d）", this.getModel().getEntryEntity("field_card_entry").size()));


        }

    }


    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        // 获取搜索框的文本内容
        String text = searchEnterEvent.getText();
        // The text is cached before filtering because filterDimensionEntry reads the search filter
        // from the page cache, not from a parameter.
        this.getView().getPageCache().put(SEARCH_FILTER_CACHE, text);
        searchMetric(text);
    }

    /**
     * 搜索指标
     * @param text 搜索文本
     */
    private void searchMetric(String text){
        // The text argument is not used; filtering relies only on the cached node and search
        // filters.
        filterDimensionEntry();
    }

}
