/*
 * Drives a form for picking dimensions. The parent passes a list of field maps and a set of
 * existing dimension names as custom params; these fill the entfieldentry grid and are mirrored as
 * selected cards in field_card_entry. Grid row clicks keep the cards and the "已选（n）" label in step
 * with the grid selection, and the card delete and clear operations push changes back into the
 * grid. Search text goes through the page cache into a LIKE filter, after which updateMetric
 * reapplies the selection from the cards. On confirm, the selected display names go back to the
 * parent, with a confirm dialog first if any existing dimension was deselected.
 */
package kd.ai.chatbi.plugin.agent;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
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
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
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

/**
 * 添加维度表单 插件类
 */
public class CbiAgentAddDimensionPlugin extends AbstractFormPlugin implements TreeNodeClickListener, RowClickEventListener, SearchEnterListener {

    // 维度界面 entfieldentry 字段 定义
    private static final String ENT_FIELD_ENTRY = "entfieldentry";
    /**
     * Key used to match grid rows against cards; afterCreateNewData fills it with the same display
     * name as field_displayname, so matching by number is matching by display name.
     */
    private static final String FIELD_NUMBER = "field_number";

    // 读入访问值key字段
    protected static final String ACCESS_VALUE_KEY = "displayname";


    // 父页面传入的已存在维度信息
    protected static final String EXIST_DIMENSIONS = "existDimensions";

    // 获取父页面传递字段
    protected static final String ACCESS_VALUE_LIST = "accessValueList";
    protected static final String ACCESS_VALUE_VAL = "fieldcode";

    private static final String FIELD_NAME = "field_name";
    private static final String FIELD_CODE = "field_code";
    private static final String SEARCH = "searchap";


    private static final String DELETE_CONFIRM_CALLBACK = "deleteConfirmCallback";
    private static final String NODE_DATA_CACHE = "searchap";
    /**
     * Holds the JSON int array of grid rows preselected at creation, written in afterCreateNewData
     * and read once in afterBindData.
     */
    private static final String SELECTED_ROWS_CACHE="selectedRowsCache";
    /**
     * Set to "true" when rows are created and flipped to "false" on the first afterBindData, so
     * the preselection is applied only once per page.
     */
    private static final String IS_INIT_CACHE="isInitCache";
    /**
     * Read by filterDimensionEntry as the value for an EQUAL filter on field_parent; a blank value
     * adds no parent filter.
     */
    private static final String NODE_FILTER_CACHE="nodeFilterCache";

    /**
     * Written by search with the raw search text and read by filterDimensionEntry for the LIKE
     * filter on display names.
     */
    private static final String SEARCH_FILTER_CACHE="searchFilterCache";


    // 字段中文名称
    private static final String FIELD_DISPLAY_NAME="field_displayname";

    /**
     * Column compared with EQUAL against the cached node filter value.
     */
    private static final String FIELD_PARENT="field_parent";

    private static final String FIELD_TYPE="field_type";
    /**
     * Shared static mapper used to convert untyped custom params into typed collections and to
     * parse the cached row array.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();
    private static final int MAX_SELECT_NUMBER= 1000;


    /**
     * Registers this plugin for row clicks on the dimension grid and Enter in the search box;
     * entryRowClick and search are only invoked because of these registrations.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 维度界面 entfieldentry 行点击监听
        EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
        entFieldEntry.addRowClickListener(this);

        Search search = this.getView().getControl(SEARCH);
        search.addEnterListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取表单初始化参数
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // 获取维度表单 Grid
        EntryGrid entryGrid = this.getControl(ENT_FIELD_ENTRY);
        // 获取父页面传递表单数据值 并且进行类型转换
        Object valList = formShowParameter.getCustomParam(ACCESS_VALUE_LIST);
        // convertValue turns the parent's untyped param into typed maps; each map must supply the
        // displayname key, which becomes both the display name and the number of its row.
        List<Map<String,String>> vals = objectMapper.convertValue(valList, new TypeReference<List<Map<String, String>>>() {});
        Object existDimensionObj = formShowParameter.getCustomParam(EXIST_DIMENSIONS);
        // Names of dimensions the parent already has; they start as selected cards and are checked
        // again on confirm by isDeleteDimension.
        Set<String> existDimension = objectMapper.convertValue(existDimensionObj, new TypeReference<Set<String>>() {});
        // 若vals 大小为0 则直接返回
        if(vals.size()==0){
            // With no values no rows or cache entries are created, so afterBindData finds no init
            // flag and selects nothing.
            return ;
        }

        // 维度界面键值赋值
        this.getModel().batchCreateNewEntryRow(ENT_FIELD_ENTRY,vals.size());
        // The filter both fills each row and keeps the indexes whose name is an existing
        // dimension, adding a card for each. Example: vals A, B, C with existing {B} gives
        // existRows [1], one card B and a label of "已选（1）".
        int[] existRows =  IntStream.range(0,vals.size()).filter(i->{
            Map<String,String> entry = vals.get(i);
            String displayName = entry.get(ACCESS_VALUE_KEY);

            this.getModel().setValue(FIELD_DISPLAY_NAME, displayName, i);
            this.getModel().setValue(FIELD_NUMBER, displayName, i);

            // 查看是否已经存在维度
            if(existDimension.contains(displayName)){
                int rowIndex = this.getModel().createNewEntryRow("field_card_entry");
                this.getModel().setValue("selected_field_name", displayName, rowIndex);
                this.getModel().setValue("selected_field_number", displayName, rowIndex);
                // The card stores its own index in rowindex.
                this.getModel().setValue("rowindex",rowIndex,rowIndex);
            }
            return existDimension.contains(displayName);
        }).toArray();

        if(existRows.length>0){
            Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
            selectdeNumberLabel.setText(String.format("已选（%d）",existRows.length));
        }

        // The indexes are cached as JSON (e.g. "[1]") because the grid selection is applied later,
        // in afterBindData, once the data is bound.
        getPageCache().put(SELECTED_ROWS_CACHE, JSON.toJSONString(existRows));
        // 初始化添加维度表单已选卡片
        getPageCache().put(IS_INIT_CACHE,"true");


    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The flag check makes the preselection run on the first bind only, so later rebinds do
        // not override the user's choices.
        String isInit = this.getView().getPageCache().get(IS_INIT_CACHE);
        if("true".equals(isInit)){
            this.getView().getPageCache().put(IS_INIT_CACHE,"false");
            String existDimensionCache = this.getView().getPageCache().get(SELECTED_ROWS_CACHE);
            EntryGrid entryGrid = this.getControl(ENT_FIELD_ENTRY);
            if(!StringUtils.isBlank(existDimensionCache)) {
                try{
                    int[] existRows = objectMapper.readValue(existDimensionCache, int[].class);
                    // Selects the cached rows; -1 is passed as the focus row argument.
                    entryGrid.selectRows(existRows,-1);
                } catch (JsonProcessingException ex) {
                    // If the cached text cannot be parsed as an int array, the grid selection is
                    // cleared instead.
                    entryGrid.selectRows(new int[0],-1);
                }
            }
        }

    }


    /**
     * 清空事件回调方法
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = FormUtils.getOpKey(afterDoOperationEventArgs);
        // clear_card empties the cards, resets the label and clears the grid selection so all
        // three stay consistent.
        if("clear_card".equals(opKey)){
            // 清空已选维度
            this.getModel().deleteEntryData("field_card_entry");
            // 已选维度label 数量置为0
            Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
            selectdeNumberLabel.setText("已选（0）");

            // 取消维度EntryGrid的全部选中状态
            EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
            // An empty array clears every grid selection to match the now empty card list.
            entFieldEntry.selectRows(new int[0],-1);

        }


    }

    /**
     * 删除已选卡片与确定操作的回调
     * @param args 操作事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        // 删除已选维度卡片逻辑
        if("deletecardentry".equals(opKey)){
            // The card to delete is the current row of field_card_entry, i.e. the card the delete
            // was triggered on.
            int selectRowIndex = this.getModel().getEntryCurrentRowIndex("field_card_entry");
            DynamicObject deletCardEntry = this.getModel().getEntryRowEntity("field_card_entry", selectRowIndex);
            // Grid rows are matched to this card by display name, which equals the number set in
            // afterCreateNewData.
            String res = deletCardEntry.getString("selected_field_name");
            EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
            DynamicObjectCollection entity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
            deletCardEntry.getInt("rowindex");
            // The grid selection is rebuilt without rows whose display name equals the deleted
            // card. Example: selection [0, 2] with row 2 named B, deleting card B, leaves [0].
            int[] selectRows = entFieldEntry.getSelectRows();
            List<Integer> newSelectRowsList= new ArrayList<>(8);
            if((selectRows!=null) && (selectRows.length>0)){
                for (int selectRow : selectRows) {
                    // Selected row indexes are used directly as indexes into the grid's entry
                    // collection.
                    DynamicObject dynamicObject=(DynamicObject)entity.get(selectRow);
                    String resdisplayName = (String)dynamicObject.get("field_displayname");
                    // 保留与被删除维度不同的选中行 之后统一设置选中状态
                    if (!resdisplayName.equals(res)){
                        newSelectRowsList.add(selectRow);
                    }
                }
            }
            // 对维度选择界面选中状态进行设定
            entFieldEntry.selectRows(newSelectRowsList.stream().mapToInt(Integer::intValue).toArray(),1);
            // 删除已选维度卡片对应行
            this.getModel().deleteEntryRow("field_card_entry",selectRowIndex);
            // 按剩余卡片数更新已选label 上的数量
            Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
            // The label is recounted from the cards left after the deletion.
            int fieldCardEntrySize = this.getModel().getEntryEntity("field_card_entry").size();
            selectdeNumberLabel.setText(String.format("已选（%d）", fieldCardEntrySize));
        }

        // 表单确定逻辑
        if("btnok".equals(opKey)){
            // On confirm, the result is the set of display names of the grid rows selected at this
            // moment.
            EntryGrid entryGrid = this.getControl(ENT_FIELD_ENTRY);
            int[] selectRows = entryGrid.getSelectRows();
            // 获取被选择的数据
            Set<String> selectData = Arrays.stream(selectRows).mapToObj((i) -> {
                // getValue is converted with toString, and a Set drops duplicate names.
                return this.getModel().getValue(FIELD_DISPLAY_NAME, i).toString();
            }).collect(Collectors.toSet());

            // 判断用户是否为删减维度
            if(isDeleteDimension(selectData)){
                // The callback id routes the user's answer to confirmCallBack, which re-reads the
                // selection and returns it.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(DELETE_CONFIRM_CALLBACK,this);
                getView().showConfirm("删减维度会导致该维度相关的所有配置以及数据被清除，请谨慎操作，确定要继续吗？", MessageBoxOptions.OKCancel, ConfirmTypes.Default,confirmCallBacks);
                // Returning here keeps the form open; data is returned only from confirmCallBack
                // when the user answers Yes.
                return ;
            }
            // 父页面返回用户选中数据
            this.getView().returnDataToParent(selectData);
            // Closing after returnDataToParent hands the set of names to the parent.
            this.getView().close();
        }



    }

    /**
     * 删减维度确认框关闭后的回调
     * @param evt 确认框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt){
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        // Only the delete confirmation is handled, and any answer other than Yes leaves the form
        // open unchanged.
        if(DELETE_CONFIRM_CALLBACK.equals(callBackId)){
            if(result!= MessageBoxResult.Yes){
                return;
            }
            EntryGrid entryGrid = this.getControl(ENT_FIELD_ENTRY);
            // The selection is read again rather than reused from beforeDoOperation, so it
            // reflects the grid when the dialog closes.
            int[] selectRows = entryGrid.getSelectRows();
            // 获取被选择的数据
            Set<String> selectData = Arrays.stream(selectRows).mapToObj((i) -> {
                return this.getModel().getValue(FIELD_DISPLAY_NAME, i).toString();
            }).collect(Collectors.toSet());
            // 父页面返回用户选中数据
            this.getView().returnDataToParent(selectData);
            this.getView().close();
        }
    }

    /**
     * 判断是否为删减 维度 若是删减原维度 则返回true 或为新增维度 则返回false
     * @param selectData 用户选择好的数据
     * @return 是否删减了已存在维度
     */
    private boolean isDeleteDimension(Set<String> selectData){
        // 获取父页面传递过来的已存在维度
        Object existDimensionObj = this.getView().getFormShowParameter().getCustomParam(EXIST_DIMENSIONS);
        // The existing dimensions are re-read from the form parameters, the same source
        // afterCreateNewData used.
        Set<String> existDimension = objectMapper.convertValue(existDimensionObj, new TypeReference<Set<String>>() {});
        // Returns true when any existing name is missing from the selection. Example: existing {A,
        // B} and selected {A, C} gives true; an empty existing set always gives false.
        return !selectData.containsAll(existDimension);
    }

    /**
     * Combines the cached node and search values into zero, one or two filter items; with both
     * blank the query param carries no filter items.
     */
    private void filterDimensionEntry(){
        String nodeFilter = this.getView().getPageCache().get(NODE_FILTER_CACHE);
        String searchFilter =this.getView().getPageCache().get(SEARCH_FILTER_CACHE);
        EntryQueryParam entryQueryParam = new EntryQueryParam();
        List<EntryFilterItemInfo> filterItems = new ArrayList<>();
        // With both values present, rows must match the parent exactly and contain the search text
        // in the display name.
        if(!StringUtils.isBlank(nodeFilter)&&!StringUtils.isBlank(searchFilter)){
            filterItems.add(new EntryFilterItemInfo(FIELD_PARENT,nodeFilter, CompareTypeEnum.EQUAL.getId()));
            filterItems.add(new EntryFilterItemInfo(FIELD_DISPLAY_NAME,searchFilter, CompareTypeEnum.LIKE.getId()));
            entryQueryParam.setFilterItems(filterItems);
        }else if(!StringUtils.isBlank(nodeFilter)){
            filterItems.add(new EntryFilterItemInfo(FIELD_PARENT,nodeFilter, CompareTypeEnum.EQUAL.getId()));
            entryQueryParam.setFilterItems(filterItems);
        }else if(!StringUtils.isBlank(searchFilter)){
            filterItems.add(new EntryFilterItemInfo(FIELD_DISPLAY_NAME,searchFilter, CompareTypeEnum.LIKE.getId()));
            entryQueryParam.setFilterItems(filterItems);
        }
        this.getModel().filterEntry(ENT_FIELD_ENTRY,entryQueryParam);
        this.getView().updateView(ENT_FIELD_ENTRY);
        // Filtering changes which rows are shown, so updateMetric reselects rows whose numbers
        // appear on the cards.
        updateMetric();
    }

    private void searchDimensionEntry(String text) {
        // Null or empty text applies a query param without filter items; otherwise a LIKE filter
        // on the display name is applied.
        if(text==null||text.isEmpty()){
            this.getModel().filterEntry(ENT_FIELD_ENTRY,new EntryQueryParam());
            this.getView().updateView(ENT_FIELD_ENTRY);
        }else{
            // 根据字段name 对dynamicObject 进行筛选
            EntryQueryParam entryQueryParam = new EntryQueryParam();
            List<EntryFilterItemInfo> filterItems = new ArrayList<>();
            filterItems.add(new EntryFilterItemInfo(FIELD_DISPLAY_NAME,text, CompareTypeEnum.LIKE.getId()));
            entryQueryParam.setFilterItems(filterItems);
            this.getModel().filterEntry(ENT_FIELD_ENTRY,entryQueryParam);
            this.getView().updateView(ENT_FIELD_ENTRY);
        }
        // Reselection runs in both branches so cards stay reflected in the grid after the filter
        // changes.
        updateMetric();
    }

    /**
     * 按已选卡片同步维度列表的选中状态 使已在卡片中的维度在选择界面中显示为选中
     */
    private void updateMetric(){
        // Cards are the source of truth here; grid rows are selected when their field_number
        // matches any card's selected_field_number.
        DynamicObjectCollection fieldCardEntry = this.getModel().getEntryEntity("field_card_entry");
        DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
        // 用来存放选中行号
        Set<Integer> selectRows= new HashSet<>(16);
        // The nested loop costs rows times cards comparisons; break stops at the first matching
        // card for a row.
        for (int i = 0; i < fieldEntry.size(); i++) {
            for (DynamicObject dynamicObject : fieldCardEntry) {
                if (StringUtils.equals(dynamicObject.getString("selected_field_number"), fieldEntry.get(i).getString("field_number"))) {
                    selectRows.add(i);
                    break;
                }
            }
        }
        // With no matches the grid selection is left as it was, not cleared.
        if (selectRows.size()>0) {
            int[] serows = selectRows.stream().mapToInt(Integer::intValue).toArray();
            EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
            // The first element of the HashSet-derived array is passed as the focus row, so which
            // matched row it is follows the set's iteration order.
            entFieldEntry.selectRows(serows, serows[0]);
        }
    }



    /**
     * 维度EntryGrid 单行选中事件方法
     * @param evt 行点击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt){
        int row = evt.getRow();
        // Only clicks from entfieldentry are handled; clicks on other grids return at once.
        String entryKey = ((EntryGrid)((EntryGrid)evt.getSource())).getEntryKey();
        if (!"entfieldentry".equals(entryKey)) {
            return;
        }
        // A row of -1 takes the second branch below, which reconciles cards with the grid through
        // the grid state.
        if(row!=-1) {
            EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
            int[] selectRows = entFieldEntry.getSelectRows();
            // An empty or null selection clears all cards and resets the label to zero.
            if ((selectRows!=null) && (selectRows.length>0)){
                int[] selectRowsNew = entFieldEntry.getSelectRows();

                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
                // 记录悬浮label上 新增维度个数
                int unExistCount=0;
                // 已选维度卡片数据
                DynamicObjectCollection fieldCardEntry = this.getModel().getEntryEntity("field_card_entry");
                // Collects the numbers of all selected rows so cards not among them can be removed
                // after new cards are added.
                HashSet<String> entFieldNumberSet = new HashSet<>(8);
                for (int selectRowIndex : selectRowsNew) {
                    DynamicObject entField = (DynamicObject)entryEntity.get(selectRowIndex);
                    entFieldNumberSet.add(entField.getString("field_number"));
                    // A selected row gets a new card only if no card with its number exists, so
                    // cards are never duplicated.
                    boolean isExist=false;

                    // 判断维度卡片界面是否选中当前行
                    for (DynamicObject dynamicObject : fieldCardEntry) {
                        if (dynamicObject.getString("selected_field_number").equals(entField.getString("field_number"))) {
                            isExist = true;
                            break;
                        }
                    }
                    // 若卡片界面不存在该行维度 则将其添加到已选卡片界面
                    if (!isExist) {
                        int rowIndex = this.getModel().createNewEntryRow("field_card_entry");
                        String displayName = entField.getString("field_displayname");
                        this.getModel().setValue("selected_field_name", displayName, rowIndex);
                        this.getModel().setValue("selected_field_number", entField.getString("field_number"), rowIndex);
                        // The new card stores its own index in rowindex.
                        this.getModel().setValue("rowindex",rowIndex,rowIndex);
                    }
                }
                // The card collection is fetched again so the removal loop sees the cards just
                // added.
                fieldCardEntry = this.getModel().getEntryEntity("field_card_entry");
                // 从后往前删除 避免删除后行号前移导致漏删或误删
                for (int i = fieldCardEntry.size() - 1; i >= 0; i--) {
                    DynamicObject dynamicObject = fieldCardEntry.get(i);
                    String fieldNumber = dynamicObject.getString("selected_field_number");
                    // Any card whose number is not selected in the grid is removed, including
                    // cards for existing dimensions.
                    if (!entFieldNumberSet.contains(fieldNumber)) {
                        this.getModel().deleteEntryRow("field_card_entry", i);
                    }
                }

                int entrySize= fieldCardEntry.size();

                Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
                // 每次选中后更新悬浮label中数字
                selectdeNumberLabel.setText(String.format("已选（%d）",unExistCount+entrySize));

            }else{
                Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
                selectdeNumberLabel.setText("已选（0）");
                this.getModel().deleteEntryData("field_card_entry");
            }
        }else{
            DynamicObjectCollection fieldCardEntryData = this.getModel().getEntryEntity("field_card_entry");
            Object existDimensionObj = this.getView().getFormShowParameter().getCustomParam(EXIST_DIMENSIONS);
            // The existing dimensions are re-read from the form parameters, as in
            // afterCreateNewData.
            Set<String> existDimension = objectMapper.convertValue(existDimensionObj, new TypeReference<Set<String>>() {});
            // Cards are split by whether their number is one of the dimensions passed in by the
            // parent, and each list is matched against grid rows by number.
            List<String> unExistFieldNumbers =fieldCardEntryData.stream().filter(dynamicObject -> !existDimension.contains(dynamicObject.getString("selected_field_number"))).map(dynamicObject -> dynamicObject.getString("selected_field_number")).collect(Collectors.toList());
            List<String> existFieldNumbers = fieldCardEntryData.stream().filter(dynamicObject -> existDimension.contains(dynamicObject.getString("selected_field_number"))).map(dynamicObject -> dynamicObject.getString("selected_field_number")).collect(Collectors.toList());
            // 设置entFieldEntry 选中状态
            DynamicObjectCollection entFieldEntry = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
            // 若entry界面显示的行包含在卡片界面中 重新对其进行选中
            List<Integer> needSelectRowsUnExist= new ArrayList<>(16);
            List<Integer> needSelectRowsExist= new ArrayList<>(16);
            for (int i = 0; i < entFieldEntry.size(); i++) {
                DynamicObject dynamicObject = entFieldEntry.get(i);

                // A grid row can be in at most one of the two lists, since each card number is
                // either an existing dimension or not.
                if(unExistFieldNumbers.contains(dynamicObject.getString("field_number"))){
                    needSelectRowsUnExist.add(i);
                }
                if(existFieldNumbers.contains(dynamicObject.getString("field_number"))){
                    needSelectRowsExist.add(i);
                }
            }

            // 获取entygrid 组件
            EntryGrid entryGrid = (EntryGrid) evt.getSource();
            // The grid state's selRows entry is used as the current selection in this branch.
            AbstractGrid.GridState entryState = entryGrid.getEntryState();
            // 当用户取消勾选 对卡片界面 新增维度进行删除
            if((entryState!=null) && (entryState.getState()!=null) && (entryState.getState().get("selRows")!=null) && (!((ArrayList<Integer>) entryState.getState().get("selRows")).isEmpty())){
                ArrayList<Integer> selRows = (ArrayList<Integer>)entryState.getState().get("selRows");
                Set<String> needRemoveNumberSet= new HashSet<>(8);
                // 对新增 选中索引遍历
                for (int n = needSelectRowsUnExist.size() - 1; n >= 0; n--) {
                    Integer integer = needSelectRowsUnExist.get(n);
                    if (!selRows.contains(integer)) {
                        // 同时记录维度的number
                        needSelectRowsUnExist.remove(integer);
                        // The row's number is recorded so the matching cards can be found by
                        // number below.
                        needRemoveNumberSet.add(((DynamicObject)entFieldEntry.get(integer)).getString("field_number"));
                    }

                }

                // 若存在被取消选中的新增维度
                if(!needRemoveNumberSet.isEmpty()){
                    Set<Integer> deleteCardRows= new HashSet<>(8);
                    // All card indexes whose number was deselected are collected and deleted in a
                    // single deleteEntryRows call.
                    for (int i = 0; i < fieldCardEntryData.size(); i++) {
                        DynamicObject dynamicObject =  fieldCardEntryData.get(i);
                        String fieldNumber =  dynamicObject.getString("selected_field_number");
                        if (needRemoveNumberSet.contains(fieldNumber)) {
                            deleteCardRows.add(i);
                        }

                    }
                    if(!deleteCardRows.isEmpty()) {
                        // 对新增维度entryRow 在卡片界面进行删除
                        this.getModel().deleteEntryRows("field_card_entry", deleteCardRows.stream().mapToInt(Integer::intValue).toArray());
                    }
                }
            }

            // Rows matching remaining new-dimension cards plus rows matching existing-dimension
            // cards are reselected; existing dimensions therefore stay selected in this branch.
            // Example: existing {A}, cards A and C at rows 0 and 1, selRows [0]: card C is
            // removed, [0] is reselected and the label shows 1.
            Set<Integer> needSelectRows= new HashSet<>(16);
            needSelectRows.addAll(needSelectRowsUnExist);
            needSelectRows.addAll(needSelectRowsExist);
            if(CollectionUtils.isNotEmpty(needSelectRows)){
                EntryGrid entFieldEntryGrid = this.getView().getControl(ENT_FIELD_ENTRY);
                entFieldEntryGrid.selectRows(needSelectRows.stream().mapToInt(Integer::intValue).toArray(),1);
            }

            Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
            // 每次选中后更新悬浮label中数字
            selectdeNumberLabel.setText(String.format("已选（%d）",needSelectRows.size()));
        }
    }

    /**
     * Stores the search text in the page cache before filtering, because filterDimensionEntry
     * reads its filters only from the cache.
     */
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        this.getView().getPageCache().put(SEARCH_FILTER_CACHE, text);
        searchMetric(text);
    }


    /**
     * Delegates to filterDimensionEntry, which takes the search text from the page cache written
     * by search rather than from this argument.
     */
    private void searchMetric(String text) {
        filterDimensionEntry();
    }
}
