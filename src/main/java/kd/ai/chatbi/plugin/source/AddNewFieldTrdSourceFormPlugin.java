/*
 * Lets the user pick fields of one third-party metric or multi-table source, showing every
 * available field in a grid and the chosen ones as cards. When new data is created, the form loads
 * the source record and fetches its current definition from the remote service, saving it when it
 * changed. It then fills the grid and marks the fields passed in through the fieldmeta parameter
 * as greyed, unselectable rows with cards of their own. Row clicks keep the cards in step with the
 * grid selection under a limit of 1000 fields, and the page cache carries the code-to-id map and
 * the trimmed fieldmeta between requests. Pressing OK returns the selected rows whose
 * field_isexist is "1" to the parent and closes the form.
 */
package kd.ai.chatbi.plugin.source;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.DataSourceUtil;
import kd.ai.chatbi.plugin.dataset.DBDataSetSelectFormPlugin;
import kd.ai.chatbi.sdk.trdmetric.model.Dimension;
import kd.ai.chatbi.sdk.trdmetric.model.Metric;
import kd.ai.chatbi.sdk.trdmetric.model.MetricModel;
import kd.ai.chatbi.sdk.trdmetric.model.TrdMultiMetric;
import kd.ai.chatbi.sdk.trdmetric.model.TrdMultiTable;
import kd.ai.chatbi.sdk.trdmetric.model.TrdMultiTableField;
import kd.ai.chatbi.trdmetric.service.TrdMetricInvokeService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * Handles both the form lifecycle events and the row clicks of the field grid, since it registers
 * itself as that grid's row-click listener.
 */
public class AddNewFieldTrdSourceFormPlugin extends AbstractFormPlugin implements RowClickEventListener {
    private static final Log logger = LogFactory.getLog(DBDataSetSelectFormPlugin.class);

    /**
     * Key of the grid listing every available field; the cards' rowindex values and all selection
     * arrays refer to row indexes of this entry.
     */
    private static final String ENT_FIELD_ENTRY = "entfieldentry";
    private static final String FIELD_NAME = "field_name";
    private static final String FIELD_NUMBER = "field_number";
    private static final String FIELD_METRIC_ID = "metricid";
    private static final String FIELD_REMARKS = "field_remarks";
    private static final String FIELD_TYPE = "field_type";
    /**
     * Holds "0" for a field the model already has. Such rows are greyed, cannot be selected, and
     * are left out of the OK result, which only takes rows holding "1".
     */
    private static final String FIELD_ISEXIST = "field_isexist";
    // 表名
    private static final String CBI_TRD_METRIC = "cbi_trd_metric";

    /**
     * Upper bound shown in the selected-count label and enforced in entryRowClick, where the
     * fields already in fieldmeta use up part of it.
     */
    private static final int MAX_SELECT_NUMBER = 1000;

    /**
     * 插件初始化
     */
    @Override
    public void initialize() {
        super.initialize();
        // The formatting listener lets packageData block selection of existing-field rows while
        // the grid packages its row data.
        EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
        // 添加行格式化监听
        entFieldEntry.addPackageDataListener(this::packageData);
    }

    /**
     * 插件事件注册
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
        // Grid row clicks go to entryRowClick, and clicks on btnok go to click.
        entFieldEntry.addRowClickListener(this);
        this.addClickListeners("btnok");
    }

    /**
     * afterCreateNewData监听，初始化字段分录
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The cast unboxes a Long, so trdmetricid must be present; a missing value throws
        // NullPointerException.
        long trdMetricId = (long) customParams.get("trdmetricid");
        String trdIndexId = (String) customParams.get("trdindexid");
        String sourcetypetag = (String) customParams.get("sourcetypetag");
        // The grid and the page-cache entries are built here; afterBindData later selects rows
        // against this grid.
        this.initFieldEntry(trdMetricId, trdIndexId, sourcetypetag);
    }

    /**
     * afterBindData监听
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Reselects the rows of fields the model already has once the grid data is bound.
        this.selectInitExistField();
    }

    /**
     * 模型初始化选中模型中已经选中存在的字段
     */
    private void selectInitExistField() {

        EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONArray fieldmeta = (JSONArray) customParams.get("fieldmeta");
        List<Integer> isExistRows = new ArrayList<>(8);

        DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
        // Collects each grid row whose metricid value equals the fieldcode of some fieldmeta
        // entry; the inner loop stops at the first match, so a row is added at most once. With no
        // fieldmeta, nothing is collected.
        for (int n = 0; n < entryEntitys.size(); n++) {
            DynamicObject entryEntity = entryEntitys.get(n);

            if (fieldmeta != null && fieldmeta.size() > 0) {
                for (int i = 0; i < fieldmeta.size(); i++) {
                    JSONObject fieldMetaObj = fieldmeta.getJSONObject(i);
                    if (StringUtils.equals(entryEntity.getString(FIELD_METRIC_ID), fieldMetaObj.getString("fieldcode"))) {
                        isExistRows.add(n);
                        break;
                    }
                }
            }
        }

        // The first matched row is passed as the focus row; with no matches, the current selection
        // is left untouched.
        if (isExistRows.size() > 0) {
            // 已经选中的行
            entFieldEntry.selectRows(isExistRows.stream().mapToInt(Integer::intValue).toArray(), isExistRows.get(0));
        }
    }

    /**
     * Rebuilds both the grid and the card list from the remote definition, so it must run before
     * anything reads the page-cache keys it writes. Example: dimensions A, B, C with fieldmeta
     * holding B and Z give three grid rows. B's row is marked as existing and greyed, Z is dropped
     * from fieldmeta, and one card for B is shown with the label reading 1/1000.
     */
    private void initFieldEntry(Long trdMetricId, String trdIndexId, String sourcetypetag) {

        Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
        selectdeNumberLabel.setText("已选（0/" + MAX_SELECT_NUMBER + "）");

        // Both entries are cleared first, so running this again does not stack duplicate rows or
        // cards.
        this.getModel().deleteEntryData("field_card_entry");
        this.getModel().deleteEntryData(ENT_FIELD_ENTRY);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONArray fieldmeta = (JSONArray) customParams.get("fieldmeta");
        List<Integer> isExistRows = new ArrayList<>(8);

        // Every lookup failure returns an empty list, which leaves the grid, isExistRows and the
        // cached map empty.
        List<Dimension> dimensionList = getTrdSourceCf(trdMetricId, trdIndexId, sourcetypetag);

        // 构建 Map，key 为 getCode()，value 为 getId()
        Map<String, String> fieldCodeToIdMap = dimensionList.stream().collect(Collectors.toMap(
                Dimension::getCode,
                Dimension::getId));
        // The code-to-id map is cached as JSON because entryRowClick and initExistFieldCard run on
        // later requests and must turn fieldmeta codes into metric ids. Collectors.toMap above
        // throws IllegalStateException if two dimensions share a code.
        this.getView().getPageCache().put("initFieldEntry_fieldCodeToIdMap" ,JSONObject.toJSONString(fieldCodeToIdMap));

        for (Dimension dimension : dimensionList) {
            // 添加一行数据
            int newEntryRow = this.getModel().createNewEntryRow(ENT_FIELD_ENTRY);

            // 给这一行赋值
            this.getModel().setValue(FIELD_NAME, dimension.getName(), newEntryRow);
            this.getModel().setValue(FIELD_NUMBER, dimension.getCode(), newEntryRow);
            // metricid holds the dimension id, which cards store as selected_field_number and row
            // clicks compare against; field_number holds the code, which is what fieldmeta entries
            // match.
            this.getModel().setValue(FIELD_METRIC_ID, dimension.getId(), newEntryRow);
            this.getModel().setValue(FIELD_TYPE, DataSourceUtil.formatDataType(dimension.getType()), newEntryRow);
            this.getModel().setValue("bdformid", dimension.getFormId(), newEntryRow);

            // A dimension counts as existing when its code equals some fieldmeta fieldcode. Only
            // those rows get field_isexist "0" and go into isExistRows, whose values are the new
            // row numbers.
            if (fieldmeta != null && fieldmeta.size() > 0) {
                boolean isExist = false;
                for (int i = 0; i < fieldmeta.size(); i++) {
                    JSONObject fieldMetaObj = fieldmeta.getJSONObject(i);
                    if (StringUtils.equals(dimension.getCode(), fieldMetaObj.getString("fieldcode"))) {
                        isExist = true;
                        break;
                    }
                }

                if (isExist) {
                    // 标记为已存在
                    this.getModel().setValue(FIELD_ISEXIST, "0", newEntryRow);
                    isExistRows.add(newEntryRow);
                }
            }
        }

        // 移除无效字段
        if (null != fieldmeta && !fieldmeta.isEmpty()) {
            // Drops fieldmeta entries whose code no longer appears among the fetched dimensions,
            // removing through the iterator so the traversal stays valid. Example: codes [B, Z]
            // against dimensions [A, B, C] leave [B].
            Iterator<Object> iterator = fieldmeta.iterator();
            while (iterator.hasNext()) {
                JSONObject fieldMetaObj = (JSONObject) iterator.next();
                String fieldcode = fieldMetaObj.getString("fieldcode");
                // 判断 dimensionList 中是否不存在该 fieldcode
                boolean isNotExist = dimensionList.stream()
                        .noneMatch(fieldInfo -> StringUtils.equals(fieldcode, fieldInfo.getCode()));

                if (isNotExist) {
                    iterator.remove(); // 安全地从集合中移除元素
                }
            }
            // The cache is written only when fieldmeta was non-empty; the donothing operation
            // reads it back to rebuild the cards.
            this.getView().getPageCache().put("fieldmeta_cache" ,fieldmeta.toJSONString());
        }

        // Grey rows and existing-field cards are set up only when at least one fetched field is
        // already in the model.
        if (CollectionUtils.isNotEmpty(isExistRows)) {

            EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
            // 设置颜色
            entFieldEntry.setRowBackcolor("#F2F2F2", isExistRows.stream().mapToInt(Integer::intValue).toArray());

            // 初始化已有字段卡片
            this.initExistFieldCard(fieldmeta);
        }
    }

    /**
     * 删除标签事件
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The source is cast to AbstractOperate to read the operation key; only deletecardentry
        // and donothing are handled, and any other key just passes through to the superclass.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // 删除卡片事件
        if ("deletecardentry".equals(operateKey)) {
            // The card to remove is the current row of field_card_entry, and its rowindex tells
            // which grid row to deselect.
            int selectRowIndex = this.getModel().getEntryCurrentRowIndex("field_card_entry");

            DynamicObject deletCardEntry = this.getModel().getEntryRowEntity("field_card_entry", selectRowIndex);

            // 需要退选的行
            EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
            int rowindex = deletCardEntry.getInt("rowindex");
            int[] selectRows = entFieldEntry.getSelectRows();
            List<Integer> newSelectRowsList = new ArrayList<>(8);

            // Keeps every selected grid row except the card's own; a rowindex of -1, set for a
            // fieldmeta card with no matching grid row, matches nothing, so the selection stays as
            // it was.
            for (int selectRow : selectRows) {
                if (rowindex != selectRow) {
                    // 不是要删除的取消选中的行，添加至列表
                    newSelectRowsList.add(selectRow);
                }
            }

            // 清空选中行，重新更新
            entFieldEntry.selectRows(newSelectRowsList.stream().mapToInt(Integer::intValue).toArray(), 1);

            // 删除该卡片
            this.getModel().deleteEntryRow("field_card_entry", selectRowIndex);

            // 已选（1/1000）
            Label selectdeNumberLabel = this.getView().getControl("selected_number_label");

            // The count is read after the deletion, so it shows the cards left. For example, 4
            // cards before the delete show 已选（3/1000）.
            int fieldCardEntrySize = this.getModel().getEntryEntity("field_card_entry").size();
            selectdeNumberLabel.setText(String.format("已选（%d/" + MAX_SELECT_NUMBER + "）", fieldCardEntrySize));
        } else if ("donothing".equals(operateKey)) {
            // 删除标签结束后回调不执行任何操作，这里清理标签然后回显
            // 清空卡片数据
            this.getModel().deleteEntryData("field_card_entry");
            // Cards and selection are cleared first, so the existing fields can be reselected and
            // their cards rebuilt without duplicates.
            EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
            // 清空选中行
            entFieldEntry.selectRows(new int[]{}, 0);
            this.selectInitExistField();

            // 回显新建模型的字段
            String fieldmetaCache = this.getView().getPageCache().get("fieldmeta_cache");
            // fieldmeta_cache exists only when fieldmeta was non-empty at initialization; without
            // it no cards are rebuilt and the label keeps its last text.
            JSONArray fieldmeta = fieldmetaCache != null ? JSONArray.parseArray(fieldmetaCache) : null;
            if (fieldmeta != null) {
                // 已有选中字段初始化
                this.initExistFieldCard(fieldmeta);
                // 更新已选数量
                Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
                // Because the cards were cleared above, fieldmeta.size() equals the number of
                // cards just rebuilt.
                selectdeNumberLabel.setText(String.format("已选（%d/" + MAX_SELECT_NUMBER + "）", fieldmeta.size()));
            }
        }
    }

    /**
     * 点击事件选中行
     *
     * @param evt 行点击事件
     **/
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // A row of -1 takes the second branch, which restores the selection from the cards and the
        // grid state; any other row syncs the cards from the grid's selected rows.
        int row = evt.getRow();

        if (row != -1) {
            // 需要退选的行
            EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
            int[] selectRows = entFieldEntry.getSelectRows();
            // fieldmeta is read from the show parameters on each click and replaced by an empty
            // array when absent, so its size can be used in the limit below.
            JSONArray fieldmeta = Optional.ofNullable((JSONArray) this.getView().getFormShowParameter().getCustomParam("fieldmeta")).orElseGet(JSONArray::new);

            if (selectRows != null && selectRows.length > 0) {
                // 限制最多选择1000条字段
                // 已存在字段只按 fieldmeta 计数一次
                DynamicObjectCollection gridEntries = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
                List<Integer> keptRows = new ArrayList<>(selectRows.length);
                int newCount = 0;
                // Existing-field rows are always kept, and new rows are kept in order until
                // MAX_SELECT_NUMBER minus fieldmeta.size() of them are taken. Example: with 3
                // fieldmeta entries and 1000 new rows selected, 997 are kept, the rest are dropped
                // and a tip is shown.
                for (int selectRow : selectRows) {
                    if ("0".equals(gridEntries.get(selectRow).getString(FIELD_ISEXIST))) {
                        keptRows.add(selectRow);
                    } else if (newCount < MAX_SELECT_NUMBER - fieldmeta.size()) {
                        keptRows.add(selectRow);
                        newCount++;
                    }
                }
                // Only when rows were dropped is the grid reselected and its selection re-read, so
                // the following steps see the trimmed selection.
                if (keptRows.size() < selectRows.length) {
                    this.getView().showTipNotification("最多支持接入" + MAX_SELECT_NUMBER + "个字段");
                    entFieldEntry.selectRows(keptRows.stream().mapToInt(Integer::intValue).toArray(), -1);
                    selectRows = entFieldEntry.getSelectRows();
                }

                // 先查看已经选中列表中是否存在，不存在新建一行数据加入已选列表模型
                DynamicObjectCollection fieldCardEntryData = this.getModel().getEntryEntity("field_card_entry");
                int fieldCardEntrySize = fieldCardEntryData.size();
                int unExistCount = 0;
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);

                HashSet<String> entFieldNumberSet = new HashSet<>(8);
                // Each selected row's metricid goes into entFieldNumberSet. A card is created only
                // when no existing card already has that metricid as selected_field_number, and
                // rowindex records the grid row for later deselection.
                for (int selectRowIndex : selectRows) {
                    DynamicObject entField = entryEntity.get(selectRowIndex);
                    entFieldNumberSet.add(entField.getString(FIELD_METRIC_ID));
                    boolean isExist = false;
                    // 已选列表查询是否已经加入
                    for (DynamicObject cardRow : fieldCardEntryData) {

                        if (cardRow.getString("selected_field_number").equals(entField.getString(FIELD_METRIC_ID))) {
                            isExist = true;
                        }
                    }
                    // 不存在加入已选列表模型
                    if (!isExist) {
                        unExistCount++;
                        int rowIndex = this.getModel().createNewEntryRow("field_card_entry");
                        String fieldName = entField.getString(FIELD_NAME);
                        this.getModel().setValue("selected_field_name", fieldName, rowIndex);
                        this.getModel().setValue("selected_field_number", entField.getString(FIELD_METRIC_ID), rowIndex);
                        this.getModel().setValue("rowindex", selectRowIndex, rowIndex);
                        this.getModel().setValue("selected_field_type", entField.getString(FIELD_TYPE), rowIndex);
                    }
                }
                fieldCardEntryData = this.getModel().getEntryEntity("field_card_entry");
                // The label changes only when cards were added, counting the cards before the loop
                // plus the new ones. For example, 2 + 3 shows 已选（5/1000）.
                if (unExistCount > 0) {
                    // 更新已选数量
                    Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
                    selectdeNumberLabel.setText(String.format("已选（%d/" + MAX_SELECT_NUMBER + "）", unExistCount + fieldCardEntrySize));
                }

                // 移除无效的已选字段
                // 将fieldmeta的fieldcode转换为metricid集合
                HashSet<String> fieldMetaNumberSet = new HashSet<>(8);
                // 获取init存缓存的fieldcodeToFieldIdMap
                String fieldCodeToIdMapStr = this.getView().getPageCache().get("initFieldEntry_fieldCodeToIdMap");
                // The cached map turns each fieldmeta code into a metric id, so the set compares
                // against card numbers; a code missing from the map adds null.
                Map<String, String> fieldCodeToIdMap = JSONObject.parseObject(fieldCodeToIdMapStr, new TypeReference<Map<String, String>>() {});
                for (int i = 0; i < fieldmeta.size(); i++) {
                    fieldMetaNumberSet.add(fieldCodeToIdMap.get(fieldmeta.getJSONObject(i).getString("fieldcode")));
                }

                Set<Integer> deleteCardRows = new HashSet<>(16);
                // 遍历卡片数据验证是不是在entryModel中被选中了，或者出自建模集合，
                // 既未被选中也不出自建模集合的卡片直接移除
                for(int i = 0; i <fieldCardEntryData.size(); i++){
                    DynamicObject cardRow = (DynamicObject) fieldCardEntryData.get(i);
                    String fieldNumber = cardRow.getString("selected_field_number");
                    if(entFieldNumberSet.contains(fieldNumber)){
                        continue;
                    }else{
                        if(fieldMetaNumberSet.contains(fieldNumber)){
                            continue;
                        }
                        deleteCardRows.add(i);
                    }
                }
                if(!deleteCardRows.isEmpty()){
                    // Indexes are gathered first and deleted in one call, so removals cannot shift
                    // the indexes still being checked inside the loop.
                    this.getModel().deleteEntryRows("field_card_entry" , deleteCardRows.stream().mapToInt(Integer::intValue).toArray());
                    Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
                    selectdeNumberLabel.setText(String.format("已选（%d/" + MAX_SELECT_NUMBER + "）", this.getModel().getEntryEntity("field_card_entry").size()));
                }

            } else {
                // 重置已选
                Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
                // With nothing selected, every card is dropped and only the fieldmeta cards are
                // rebuilt; initExistFieldCard then rewrites the label when fieldmeta is non-empty.
                selectdeNumberLabel.setText("已选（0/" + MAX_SELECT_NUMBER + "）");

                // 清空卡片集合
                this.getModel().deleteEntryData("field_card_entry");
                // 重新加载已存在的字段
                this.initExistFieldCard(fieldmeta);
            }
        } else {

            // 点击两侧选中框
            // 行数据变更
            // 影响删除卡片数据
            DynamicObjectCollection fieldCardEntryData = this.getModel().getEntryEntity("field_card_entry");

            // Cards are split by selected_field_isexist. Cards holding "1" are dropped when their
            // row is no longer selected, while cards holding "0", built from fieldmeta, always
            // have their rows reselected.
            List<String> unExistFieldNumbers = fieldCardEntryData
                    .stream()
                    .filter(rowObj -> "1".equals(rowObj.getString("selected_field_isexist"))) // 筛选 selected_field_isexist 为 1 的行
                    .map(rowObj -> rowObj.getString("selected_field_number")) // 提取 fieldnumber 字段
                    .collect(Collectors.toList());

            List<String> existFieldNumbers = fieldCardEntryData
                    .stream()
                    .filter(rowObj -> "0".equals(rowObj.getString("selected_field_isexist"))) // 筛选 selected_field_isexist 为 0 的行
                    .map(rowObj -> rowObj.getString("selected_field_number")) // 提取 fieldnumber 字段
                    .collect(Collectors.toList());

            DynamicObjectCollection entFieldEntry = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
            List<Integer> needSelectRowsUnExist = new ArrayList<>(16);
            List<Integer> needSelectRowsExist = new ArrayList<>(16);
            // Maps each card number back to its grid row by metricid; a card with no matching grid
            // row contributes nothing.
            for (int i = 0; i < entFieldEntry.size(); i++) {
                DynamicObject entryObj = (DynamicObject) entFieldEntry.get(i);
                if (unExistFieldNumbers.contains(entryObj.getString(FIELD_METRIC_ID))) {
                    needSelectRowsUnExist.add(i);
                }
                if (existFieldNumbers.contains(entryObj.getString(FIELD_METRIC_ID))) {
                    needSelectRowsExist.add(i);
                }
            }

            // 根据表格当前选中状态，移除已取消选中的行及其卡片
            AbstractGrid.GridState entryState = ((EntryGrid) evt.getSource()).getEntryState();
            // selRows in the grid state gives the selection after the click. When it is missing or
            // empty, no cards are removed and only the reselect below runs.
            if (entryState != null && entryState.getState() != null && entryState.getState().get("selRows") != null && !((ArrayList<?>)entryState.getState().get("selRows")).isEmpty()) {
                ArrayList<Integer> selRows = (ArrayList<Integer>) entryState.getState().get("selRows");
                Set<String> needRemoveNumberSet = new HashSet<>(8);
                // Iterating backwards over the list while removing from it keeps the unvisited
                // positions intact. Because remove gets an Integer, List.remove(Object) removes by
                // value, not by position.
                for (int n = (needSelectRowsUnExist.size() - 1); n >= 0; n--) {
                    Integer integer = needSelectRowsUnExist.get(n);
                    // 当前选中行中不存在这个索引，说明已被取消选中
                    if (!selRows.contains(integer)) {
                        needSelectRowsUnExist.remove(integer);
                        // 加入待删除卡片KEY
                        needRemoveNumberSet.add(((DynamicObject) entFieldEntry.get(integer)).getString(FIELD_METRIC_ID));
                    }
                }

                // 需要移除卡片
                if(!needRemoveNumberSet.isEmpty()){
                    // All matching card indexes are gathered before one deleteEntryRows call, and
                    // the label is then refreshed from the remaining card count.
                    Set<Integer> deleteCardRows = new HashSet<>(8);
                    for(int i = 0; i < fieldCardEntryData.size(); i++){
                        DynamicObject cardRow = (DynamicObject) fieldCardEntryData.get(i);
                        String fieldNumber = cardRow.getString("selected_field_number");
                        if(needRemoveNumberSet.contains(fieldNumber)){
                            deleteCardRows.add(i);
                        }
                    }
                    if(!deleteCardRows.isEmpty()){
                        this.getModel().deleteEntryRows("field_card_entry" , deleteCardRows.stream().mapToInt(Integer::intValue).toArray());
                        Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
                        selectdeNumberLabel.setText(String.format("已选（%d/" + MAX_SELECT_NUMBER + "）", this.getModel().getEntryEntity("field_card_entry").size()));
                    }
                }
            }

            // 重新选中需要保留的行
            Set<Integer> needSelectRows = new HashSet<>(16);
            // The set merges both lists so each row is passed to selectRows once; when both are
            // empty, the grid selection is left as it is.
            needSelectRows.addAll(needSelectRowsUnExist);
            needSelectRows.addAll(needSelectRowsExist);
            if(CollectionUtils.isNotEmpty(needSelectRows)){
                EntryGrid entFieldEntryGrid = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
                entFieldEntryGrid.selectRows(needSelectRows.stream().mapToInt(Integer::intValue).toArray(), 1);
            }

        }
    }

    /**
     * Acts only on the btnok key; with no selected rows, nothing is returned and the form stays
     * open.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {

            // 获取已选中模型的行索引
            EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
            int[] selectedRows = entFieldEntry.getEntryState().getSelectedRows();

            if (selectedRows != null && selectedRows.length > 0) {
                List<DynamicObject> selectedFieldList = new ArrayList<>(16);
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
                for (int selectedRow : selectedRows) {
                    DynamicObject entryObj = entryEntity.get(selectedRow);
                    // 只返回 field_isexist 为 1 的行
                    if ("1".equals(entryObj.getString(FIELD_ISEXIST))) {
                        selectedFieldList.add(entryObj);
                    }
                }
                // The parent receives the grid's own DynamicObject rows, carrying name, number,
                // metricid, type and bdformid.
                this.getView().returnDataToParent(selectedFieldList);
                this.getView().close();
            }
        }
    }

    /**
     * 初始化已存在选中的字段卡片
     */
    private void initExistFieldCard(JSONArray fieldMeta) {

        // Reads the code-to-id map from the page cache, so it works only after initFieldEntry has
        // run. Cards are appended, and each caller clears field_card_entry beforehand.
        if(null == fieldMeta || fieldMeta.isEmpty()){
            return;
        }

        // 模型中已经选择的行数
        DynamicObjectCollection fieldCardEntryData = this.getModel().getEntryEntity("field_card_entry");

        // 回显已有字段
        // 已选（1/1000）
        Label selectdeNumberLabel = this.getView().getControl("selected_number_label");

        // The count is taken before the loop adds cards, so it equals the current cards plus one
        // per fieldmeta entry. For example, 0 + 2 shows 已选（2/1000）.
        selectdeNumberLabel.setText(String.format("已选（%d/" + MAX_SELECT_NUMBER + "）", fieldCardEntryData.size() + fieldMeta.size()));
        // 从缓存读取 fieldcode 到 metricid 的映射
        String fieldCodeToIdMapStr = this.getView().getPageCache().get("initFieldEntry_fieldCodeToIdMap");
        Map<String, String> fieldCodeToIdMap = JSONObject.parseObject(fieldCodeToIdMapStr, new TypeReference<Map<String, String>>() {});

        for (int i = 0; i < fieldMeta.size(); i++) {
            JSONObject fieldMetaObj = fieldMeta.getJSONObject(i);

            int rowIndex = this.getModel().createNewEntryRow("field_card_entry");
            this.getModel().setValue("selected_field_name", fieldMetaObj.getString("fieldname"), rowIndex);
            // selected_field_number gets the metric id rather than the code, so these cards
            // compare against grid metricid values; a code missing from the map leaves it null.
            this.getModel().setValue("selected_field_number", fieldCodeToIdMap.get(fieldMetaObj.getString("fieldcode")), rowIndex);
            // rowindex becomes the grid row whose field_number equals the fieldcode, or stays -1
            // when no row matches.
            int gridRow = -1;
            DynamicObjectCollection fieldEntries = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
            for (int n = 0; n < fieldEntries.size(); n++) {
                if (StringUtils.equals(fieldEntries.get(n).getString(FIELD_NUMBER), fieldMetaObj.getString("fieldcode"))) {
                    gridRow = n;
                    break;
                }
            }
            this.getModel().setValue("rowindex", gridRow, rowIndex);
            this.getModel().setValue("selected_field_type", fieldMetaObj.getString("fieldtype"), rowIndex);
            // "0" marks the card as coming from fieldmeta, so the checkbox branch of entryRowClick
            // always reselects its row.
            this.getModel().setValue("selected_field_isexist", "0", rowIndex);
        }
    }

    private void packageData(PackageDataEvent event) {
        // Only rows whose field_isexist is "0" get the f_comment column unlinked and row selection
        // disabled; all other rows are rendered unchanged.
        boolean isExist = "0".equalsIgnoreCase(event.getRowData().get(FIELD_ISEXIST).toString());
        if(isExist){
            // 不能选中
            event.getNoLinkKey().add("f_comment");
            event.setCanSelectRow(false);
        }
    }

    /**
     * A missing record and any thrown exception both end in an empty list with an error
     * notification. sourceTypeTag decides whether the remote definition is read as tables or as
     * metrics.
     */
    private List<Dimension> getTrdSourceCf(Long trdMetricId, String trdIndexId, String sourceTypeTag) {
        try {

            // Loads the cbi_trd_metric record by id; a null result means the record no longer
            // exists.
            DynamicObject trdMetricDy = BusinessDataServiceHelper.loadSingle(trdMetricId, CBI_TRD_METRIC);
            if (null == trdMetricDy) {
                logger.error("getTrdSourceCf 记录表查询不到该数据源配置,可能是该记录被删除: {}", trdMetricId);
                this.getView().showErrorNotification("获取第三方数据源配置失败，查不到配置表记录");
                return Collections.emptyList();
            }

            // "saasMultiIndex" matches trdIndexId to a table code, while any other tag, null
            // included, matches it to a metric id.
            if ("saasMultiIndex".equals(sourceTypeTag)) {
                // 处理 TrdMultiMetric
                return getDimensionsFromTrdMultiMetric(trdMetricDy, trdIndexId);
            } else {
                // 处理 MetricModel
                return getDimensionsFromMetricModel(trdMetricDy, trdIndexId);
            }

        } catch (Exception e) {
            logger.error("getTrdSourceCf 获取第三方数据源配置失败", e);
            this.getView().showErrorNotification("获取第三方数据源配置失败" + e.getMessage());
            return Collections.emptyList();
        }
    }

    private List<Dimension> getDimensionsFromMetricModel(DynamicObject trdMetricDy, String trdIndexId) {
        MetricModel remoteModel = this.getRemoteMetricModel(trdMetricDy);
        if (null == remoteModel) {
            logger.error("getDimensionsFromMetricModel 调用星空接口查询不到数据: {}", trdMetricDy.getPkValue());
            this.getView().showErrorNotification("获取第三方数据源配置失败，查不到最新配置信息");
            return Collections.emptyList();
        }
        // Only the first metric whose id equals trdIndexId is used, and its dimension list goes to
        // the caller unchanged.
        List<Metric> matchedMetrics = remoteModel
                .getMetrics()
                .stream()
                .filter(m -> StringUtils.equals(trdIndexId, m.getId()))
                .collect(Collectors.toList());
        if (matchedMetrics.isEmpty()) {
            logger.error("getDimensionsFromMetricModel 找不到该指标配置,可能是星空将该指标下架了: {}", trdIndexId);
            this.getView().showErrorNotification("获取第三方数据源配置失败，最新配置中找不到该指标配置信息，该指标可能已被下架");
            return Collections.emptyList();
        }

        // 获取到该指标的字段配置信息
        return matchedMetrics.get(0).getDimensions();
    }

    /**
     * Walks the response, its tables, the table whose code equals trdIndexId and that table's
     * fields, returning an empty list at the first missing level. The empty-field case only logs,
     * without a notification.
     */
    private List<Dimension> getDimensionsFromTrdMultiMetric(DynamicObject trdMetricDy, String trdIndexId) {
        TrdMultiMetric remoteModel = this.getRemoteTrdMultiMetric(trdMetricDy);
        if (null == remoteModel) {
            logger.error("getDimensionsFromTrdMultiMetric 调用星空接口查询不到数据: {}", trdMetricDy.getPkValue());
            this.getView().showErrorNotification("获取第三方数据源配置失败，查不到最新配置信息");
            return Collections.emptyList();
        }

        List<TrdMultiTable> tables = remoteModel.getTables();
        if (tables == null || tables.isEmpty()) {
            logger.error("getDimensionsFromTrdMultiMetric 返回的数据没有 table 信息");
            this.getView().showErrorNotification("获取第三方数据源配置失败，最新配置中找不到表信息");
            return Collections.emptyList();
        }

        // 根据 trdIndexId 匹配对应的 table
        TrdMultiTable matchedTable = tables.stream()
                .filter(t -> t.getCode() != null && t.getCode().equals(trdIndexId))
                .findFirst()
                .orElse(null);

        if (matchedTable == null) {
            logger.error("getDimensionsFromTrdMultiMetric 找不到对应的 table 配置: {}", trdIndexId);
            this.getView().showErrorNotification("获取第三方数据源配置失败，最新配置中找不到该表配置信息");
            return Collections.emptyList();
        }

        List<TrdMultiTableField> fields = matchedTable.getFields();
        if (fields == null || fields.isEmpty()) {
            logger.error("getDimensionsFromTrdMultiMetric 对应的 table 没有字段定义: {}", matchedTable.getCode());
            return Collections.emptyList();
        }

        // 映射为 Dimension
        return fields.stream().map(field -> {
            Dimension dim = new Dimension();
            dim.setId(field.getId());
            dim.setCode(field.getCode());
            dim.setName(field.getName());
            dim.setType(field.getFieldType()); // fieldType 按原样返回
            dim.setFormId(field.getFormId());
            return dim;
        }).collect(Collectors.toList());
    }

    /**
     * Calls the remote getMetricModel method of the service named by implclass, passing the
     * record's number, under the appid's id or an empty string when appid is unset. An empty,
     * "null" or "{}" response counts as failure and yields null.
     */
    private MetricModel getRemoteMetricModel(DynamicObject trdMetricDy) {
        String serviceName = trdMetricDy.getString("implclass");
        String number = trdMetricDy.getString("number");
        DynamicObject appidDy = (DynamicObject) trdMetricDy.get("appid");
        String appid = Optional.ofNullable(appidDy).map(obj -> (String) obj.get("id")).orElse("");
        String response = TrdMetricInvokeService.invoke(appid, serviceName, "getMetricModel", number);
        if (StringUtils.isEmpty(response) || "null".equals(response) || "{}".equals(response)) {
            logger.error("getRemoteMetricModel 调用第三方数据源接口失败,请检查第三方数据源配置service {} with param {}", serviceName, number);
            return null;
        }

        // 检查是否和最新的一样,不一样就更新记录
        if (!StringUtils.equals((String) trdMetricDy.get("metriccontent"), response)) {
            trdMetricDy.set("metriccontent", response);
            // 更新第三方数据源配置
            logger.info("getRemoteMetricModel 第三方数据源配置的指标发生了变化,开始更新第三方数据源配置记录");
            SaveServiceHelper.save(new DynamicObject[]{trdMetricDy});
        }

        // fastjson maps the JSON response onto MetricModel.
        return JSONObject.parseObject(response, MetricModel.class);
    }

    /**
     * Makes the same remote call as getRemoteMetricModel, with the same failure test and
     * write-back, but parses the response as TrdMultiMetric.
     */
    private TrdMultiMetric getRemoteTrdMultiMetric(DynamicObject trdMetricDy) {
        String serviceName = trdMetricDy.getString("implclass");
        String number = trdMetricDy.getString("number");
        DynamicObject appidDy = (DynamicObject) trdMetricDy.get("appid");
        String appid = Optional.ofNullable(appidDy).map(obj -> (String) obj.get("id")).orElse("");
        String response = TrdMetricInvokeService.invoke(appid, serviceName, "getMetricModel", number);
        if (StringUtils.isEmpty(response) || "null".equals(response) || "{}".equals(response)) {
            logger.error("getRemoteTrdMultiMetric 调用第三方数据源接口失败,请检查第三方数据源配置service {} with param {}", serviceName, number);
            return null;
        }

        // 检查是否和最新的一样,不一样就更新记录
        if (!StringUtils.equals((String) trdMetricDy.get("metriccontent"), response)) {
            trdMetricDy.set("metriccontent", response);
            // 更新第三方数据源配置
            logger.info("getRemoteTrdMultiMetric 第三方数据源配置的指标发生了变化,开始更新第三方数据源配置记录");
            SaveServiceHelper.save(new DynamicObject[]{trdMetricDy});
        }

        return JSONObject.parseObject(response, TrdMultiMetric.class);
    }
}
