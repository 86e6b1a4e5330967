/*
 * Backs a dialog that lists the columns of one database table and lets the user pick columns to
 * add. The table name and database key come from the form's custom parameters, and the columns
 * come from DBSourceService. Columns already in use arrive as the "fieldmeta" JSON array and are
 * matched by "fieldcode". They are marked with field_isexist "0", shaded, pre-selected and made
 * unselectable. Every grid selection change is mirrored into the "field_card_entry" cards and the
 * "已选（n/1000）" label. The OK button sends only newly picked rows to the parent. The filtered
 * fieldmeta is kept in the page cache under "fieldmeta_cache" so the clear operation can restore
 * the existing cards.
 */
package kd.ai.chatbi.plugin.dataset;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.dbsource.DBSourceService;
import kd.ai.chatbi.utils.SqlTypeClassifierUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.FieldInfo;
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
import kd.bos.util.CollectionUtils;

/**
 * 新增字段页面插件（新增字段插件）
 */
public class AddNewFieldDBFormPlugin extends AbstractFormPlugin implements RowClickEventListener {

    // 数据库表字段实体
    private static final String ENT_FIELD_ENTRY = "entfieldentry";
    // 字段名称
    private static final String FIELD_NAME = "field_name";
    // 字段编码
    private static final String FIELD_NUMBER = "field_number";
    // 备注
    private static final String FIELD_REMARKS = "field_remarks";
    // 字段类型
    private static final String FIELD_TYPE = "field_type";
    // 是否存在
    private static final String FIELD_ISEXIST = "field_isexist";
    // 最大选择
    private static final int MAX_SELECT_NUMBER = 1000;

    // 数据库服务类
    private final DBSourceService dbSourceService = new DBSourceService();

    /**
     * Hooks packageData onto the field grid so each row, as it is packaged for display, can be
     * locked when it is an existing field.
     */
    @Override
    public void initialize() {
        super.initialize();
        // 获取字段分录(列表)
        EntryGrid entFieldEntry = (EntryGrid)this.getView().getControl(ENT_FIELD_ENTRY);
        // 设置是否存在不可选
        entFieldEntry.addPackageDataListener(this::packageData);
    }

    /**
     * 注册事件监听
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // The row-click listener sends every selection change in the field grid to entryRowClick,
        // and "btnok" clicks go to click().
        super.registerListener(e);
        // 获取字段分录
        EntryGrid entFieldEntry = (EntryGrid)this.getView().getControl(ENT_FIELD_ENTRY);
        // 设置行点击事件
        entFieldEntry.addRowClickListener(this);
        // 添加按钮点击事件
        this.addClickListeners(new String[]{"btnok"});
    }

    /**
     * 数据创建后事件
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取页面参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 获取源表编码
        String entNumber = (String) customParams.get("ent_number");
        // 获取数据库连接
        String dbKey = (String) customParams.get("dbKey");
        // Only the table name is checked; dbKey is passed on even when absent, and loading depends
        // on DBSourceService handling that.
        if (StringUtils.isNotEmpty(entNumber)) {
            // 初始化字段实体
            initFieldEntry(dbKey, entNumber);
        } else {
            // 无法获取数据库表信息，加载内容失败
            this.getView().showErrorNotification("无法获取数据库表信息，加载内容失败");
        }
    }

    /**
     * 数据绑定后事件
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Pre-selection runs after binding because selectRows works on grid rows that exist only
        // once the entry built in afterCreateNewData is bound.
        super.afterBindData(e);
        // 默认选中已存在的字段
        this.selectInitExistField();
    }

    /**
     * 默认选中已存在的字段
     */
    private void selectInitExistField() {
        // 获取字段分录
        EntryGrid entFieldEntry = (EntryGrid)this.getView().getControl(ENT_FIELD_ENTRY);
        // 获取页面参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 获取已存在的字段元数据
        JSONArray fieldmeta = (JSONArray) customParams.get("fieldmeta");
        // 需要选中的行
        List<Integer> isExistRows = new ArrayList<>(8);
        // 字段分录
        DynamicObjectCollection entryEntitys = getModel().getEntryEntity(ENT_FIELD_ENTRY);
        // 循环字段分录
        for(int n = 0; n < entryEntitys.size(); n++) {
            // 获取单行
            DynamicObject entryEntity = entryEntitys.get(n);
            // A row counts as existing when its field_number equals the "fieldcode" of any
            // fieldmeta entry; with no fieldmeta, nothing is selected.
            if (fieldmeta != null && fieldmeta.size() > 0) {
                for(int i = 0; i < fieldmeta.size(); ++i) {
                    JSONObject dynamicObject = fieldmeta.getJSONObject(i);
                    if (StringUtils.equals(entryEntity.getString(FIELD_NUMBER), dynamicObject.getString("fieldcode"))) {
                        isExistRows.add(n);
                        break;
                    }
                }
            }
        }
        // 选中新行（行点击事件会被触发，确保我们的代码需要后执行）
        if (isExistRows.size() > 0) {
            // The matched indexes become the selection, with the first match as the focus row; for
            // example, matches at rows 2 and 5 give selectRows([2,5], 2).
            entFieldEntry.selectRows(isExistRows.stream().mapToInt(Integer::intValue).toArray(), isExistRows.get(0));
        }
    }

    /**
     * 初始化字段分录
     * @param dbKey 数据库连接
     * @param entNumber 实体编码（表名）
     */
    private void initFieldEntry(String dbKey, String entNumber) {
        // 已选字段数量标签
        Label selectdeNumberLabel = (Label) this.getView().getControl("selected_number_label");
        // Resets the counter first; the grid is then rebuilt from the live table columns, and each
        // row's name falls back to the column name when the column comment is blank.
        selectdeNumberLabel.setText("已选（0/" + MAX_SELECT_NUMBER + "）");
        // 清楚已经存在的
        this.getModel().deleteEntryData("field_card_entry");
        // Both entries are cleared so a reload does not append duplicate rows or stale cards.
        this.getModel().deleteEntryData(ENT_FIELD_ENTRY);

        // 获取页面参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 已存在字段元数据
        JSONArray fieldmeta = (JSONArray) customParams.get("fieldmeta");
        // 需要选中的行索引
        List<Integer> isExistRows = new ArrayList<>(8);
        // 获取字段列表
        List<FieldInfo> fieldInfos = this.dbSourceService.getFieldInfo(dbKey, entNumber);
        // 循环处理设置字段分录
        for(FieldInfo fieldInfo : fieldInfos) {
            // 分录必须要一行一行的创建
            int newEntryRow = this.getModel().createNewEntryRow(ENT_FIELD_ENTRY);
            // 设置字段名称
            this.getModel().setValue(FIELD_NAME, StringUtils.isBlank(fieldInfo.getFieldComment()) ? fieldInfo.getFieldName() : fieldInfo.getFieldComment(), newEntryRow);
            // 设置字段编码
            this.getModel().setValue(FIELD_NUMBER, fieldInfo.getFieldName(), newEntryRow);
            // 设置字段类型
            this.getModel().setValue(FIELD_TYPE, formatDataType(fieldInfo.getJDBCDataType()), newEntryRow);
            // 设置字段备注
            this.getModel().setValue(FIELD_REMARKS, fieldInfo.getFieldComment(), newEntryRow);
            // Row matching runs while rows are created, so newEntryRow is the grid index later
            // used for shading and for pre-selection.
            if (fieldmeta != null && fieldmeta.size() > 0) {
                // 判断是否选中
                boolean isExist = false;
                for(int i = 0; i < fieldmeta.size(); ++i) {
                    JSONObject dynamicObject = fieldmeta.getJSONObject(i);
                    if (StringUtils.equals(fieldInfo.getFieldName(), dynamicObject.getString("fieldcode"))) {
                        isExist = true;
                        break;
                    }
                }
                // 存在进行标记
                if (isExist) {
                    // "0" is the existing marker read by packageData, entryRowClick and click;
                    // only these rows are collected for shading.
                    this.getModel().setValue(FIELD_ISEXIST, "0", newEntryRow);
                    isExistRows.add(newEntryRow);
                }
            }
        }

        // Prunes fieldmeta entries that name no column of the table. For example, fieldmeta a, b,
        // x against columns a, b leaves a, b, and only that pair is cached.
        if (fieldmeta != null && !fieldmeta.isEmpty()) {
            Iterator<Object> iterator = fieldmeta.iterator();
            // 过滤移除掉后台源表不存在的编码
            while (iterator.hasNext()) {
                JSONObject dynamicObject = (JSONObject) iterator.next();
                String fieldcode = dynamicObject.getString("fieldcode");
                // 如果数据源的编码中没有，就把当前遍历到的编码，删除掉
                if (fieldInfos.stream().noneMatch((fieldInfo) -> StringUtils.equals(fieldcode, fieldInfo.getFieldName()))) {
                    // Removing through the iterator deletes the current entry without breaking the
                    // ongoing iteration.
                    iterator.remove();
                }
            }
            // 缓存过滤后的外部传进来的编码，传多了（源表没有的编码），前端就会有悬空状态，没被选中也不可选
            this.getView().getPageCache().put("fieldmeta_cache", fieldmeta.toJSONString());
        }
        // 设置行背景色
        if (CollectionUtils.isNotEmpty(isExistRows)) {
            // 获取字段分录
            EntryGrid entFieldEntry = (EntryGrid)this.getView().getControl(ENT_FIELD_ENTRY);
            // 更改选中标记行的背景色
            entFieldEntry.setRowBackcolor("#F2F2F2", isExistRows.stream().mapToInt(Integer::intValue).toArray());
            // 存在的字段同步到右侧的已选字段卡片
            initExistFieldCard(fieldmeta);
        }

    }

    /**
     * 操作之前事件
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Handles two card-panel operations: removing one card and clearing all cards back to the
        // existing fields.
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        // 获取操作key
        String operateKey = op.getOperateKey();
        // Removing a card must also deselect its grid row; otherwise the next row click would see
        // the row still selected and recreate the card.
        if ("deletecardentry".equals(operateKey)) {
            // 获取选中的已选字段卡片
            int selectRowIndex = this.getModel().getEntryCurrentRowIndex("field_card_entry");
            // The current row of the card entry is taken as the card whose delete was triggered.
            DynamicObject deletCardEntry = this.getModel().getEntryRowEntity("field_card_entry", selectRowIndex);
            // 获取字段列表
            EntryGrid entFieldEntry = (EntryGrid)this.getView().getControl(ENT_FIELD_ENTRY);
            // 字段索引
            int rowindex = deletCardEntry.getInt("rowindex");
            // 获取选中的行
            int[] selectRows = entFieldEntry.getSelectRows();
            // 新的选中行
            List<Integer> newSelectRowsList = new ArrayList<>(8);
            // Keeps every selected row except the card's row. For example, selection [1,4,7] with
            // rowindex 4 becomes [1,7].
            for(int selectRow : selectRows) {
                if (rowindex != selectRow) {
                    newSelectRowsList.add(selectRow);
                }
            }
            // 取消选中当前点击的行，防止行点击事件由于选中事件不变，导致删不掉
            entFieldEntry.selectRows(newSelectRowsList.stream().mapToInt(Integer::intValue).toArray(), 1);
            // 删除该行
            this.getModel().deleteEntryRow("field_card_entry", selectRowIndex);
            // 已选字段数量标签
            Label selectdeNumberLabel = (Label) this.getView().getControl("selected_number_label");
            // 已选字段数量
            int fieldCardEntrySize = this.getModel().getEntryEntity("field_card_entry").size();
            // 修改已选字段数量，左侧取消一个（已存在的字段不能操作）
            selectdeNumberLabel.setText(String.format("已选（%d/" + MAX_SELECT_NUMBER + "）", fieldCardEntrySize));
        }else if ("donothing".equals(operateKey)) { // 已选数据清空
            // 删除已选字段
            this.getModel().deleteEntryData("field_card_entry");
            // 重置字段分录
            EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
            // An empty array drops the whole selection before the existing rows are selected
            // again.
            entFieldEntry.selectRows(new int[0], 0);
            // 选中初始已存在的字段
            selectInitExistField();
            // 已存在的字段重新添加到已选中
            String fieldmetaCache = this.getView().getPageCache().get("fieldmeta_cache");
            // 存在的字段缓存
            JSONArray fieldmeta = fieldmetaCache != null ? JSONArray.parseArray(fieldmetaCache) : null;
            // 存在的字段同步到右侧的已选字段卡片
            if (fieldmeta != null) {
                // The card entry was just emptied, so initExistFieldCard already shows
                // fieldmeta.size(); the next label write sets the same number again.
                initExistFieldCard(fieldmeta);
                //更新标签数量
                Label selectdeNumberLabel = (Label) this.getView().getControl("selected_number_label");
                selectdeNumberLabel.setText(String.format("已选（%d/" + MAX_SELECT_NUMBER + "）", fieldmeta.size()));
            }
        }
    }

    /**
     * 行点击事件
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Row -1 is the grid's select-all action and is handled in the final branch; any real row
        // rebuilds the cards from the full current selection, not just from the clicked row.
        RowClickEventListener.super.entryRowClick(evt);
        // 获取行
        int row = evt.getRow();
        if (row != -1) {
            // 获取字段列表
            EntryGrid entFieldEntry = (EntryGrid)this.getView().getControl(ENT_FIELD_ENTRY);
            // 选中行，每次都按当前选中的行重新处理，保持数据的正确性
            int[] selectRows = entFieldEntry.getSelectRows();
            // 获取已经存在的字段
            JSONArray fieldmeta = (JSONArray)this.getView().getFormShowParameter().getCustomParam("fieldmeta");
            // A missing fieldmeta is treated as empty, so it adds 0 to the count and protects no
            // cards.
            if (fieldmeta == null) {
                fieldmeta = new JSONArray();
            }
            if (selectRows != null && selectRows.length > 0) {
                //如果选中的数量超过剩余可选的数量，只记录当前选中的行，到最大值，后续的不添加到已选中，底部展示的已选数量标签是正确的
                // 已存在的字段行也在选中行中，只通过fieldmeta计数一次
                DynamicObjectCollection gridEntries = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
                // Existing rows sit in the selection but are already counted through
                // fieldmeta.size(), so they are subtracted once.
                int existSelectCount = 0;
                for (int selectRow : selectRows) {
                    if ("0".equals(((DynamicObject) gridEntries.get(selectRow)).getString(FIELD_ISEXIST))) {
                        existSelectCount++;
                    }
                }
                // Example: 10 existing fields and 1005 selected rows, 10 of them existing, give
                // 995 + 10 = 1005, which is over 1000, so the selection is trimmed.
                if (selectRows.length - existSelectCount + fieldmeta.size() > MAX_SELECT_NUMBER) {
                    // 最大数量限制
                    this.getView().showTipNotification("最多支持接入"+MAX_SELECT_NUMBER+"个字段");
                    //主动取消选中，只选中相应的数量大小（已存在的字段行保持选中）
                    List<Integer> keptRows = new ArrayList<>(selectRows.length);
                    // All existing rows stay selected, and new rows are kept in selection order up
                    // to 1000 minus fieldmeta.size(). With 10 existing fields, the first 990 new
                    // rows survive.
                    int newCount = 0;
                    for (int selectRow : selectRows) {
                        if ("0".equals(((DynamicObject) gridEntries.get(selectRow)).getString(FIELD_ISEXIST))) {
                            keptRows.add(selectRow);
                        } else if (newCount < MAX_SELECT_NUMBER - fieldmeta.size()) {
                            keptRows.add(selectRow);
                            newCount++;
                        }
                    }
                    // The trimmed selection is applied to the grid and read back so the card sync
                    // below matches what the grid shows.
                    entFieldEntry.selectRows(keptRows.stream().mapToInt(Integer::intValue).toArray(), -1);
                    //重新获取内容
                    selectRows = entFieldEntry.getSelectRows();
                }
                // 获取已选字段卡片数据
                DynamicObjectCollection fieldCardEntryData = this.getModel().getEntryEntity("field_card_entry");
                // 已选字段数量
                int fieldCardEntrySize = fieldCardEntryData.size();
                // 需要增加的字段行数
                int unExistCount = 0;
                // 字段列表
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
                // 新增未存在的字段
                Set<String> entFieldNumberSet = new HashSet<>(8);
                // Each selected row's number is recorded for the removal pass, and a card is
                // created only when no card with that number exists. Existing rows are usually
                // skipped because initExistFieldCard has already carded them.
                for(int selectRowIndex : selectRows) {
                    DynamicObject entField = (DynamicObject)entryEntity.get(selectRowIndex);
                    // 保存当前选择的字段的编码
                    entFieldNumberSet.add(entField.getString(FIELD_NUMBER));
                    // 是否存在
                    boolean isExist = false;
                    // The scan checks every card without stopping early; a single match is enough
                    // to skip creation.
                    for(DynamicObject dynamicObject : fieldCardEntryData) {
                        if (dynamicObject.getString("selected_field_number").equals(entField.getString(FIELD_NUMBER))) {
                            isExist = true;
                        }
                    }

                    if (!isExist) {
                        // 新增行
                        ++unExistCount;
                        int rowIndex = this.getModel().createNewEntryRow("field_card_entry");
                        // 字段名称
                        String fieldName = entField.getString("field_name");
                        // 设置已存储字段名称，column名称，存储的sql转换后的类型
                        this.getModel().setValue("selected_field_name", fieldName, rowIndex);
                        this.getModel().setValue("selected_field_number", entField.getString(FIELD_NUMBER), rowIndex);
                        // Stores the grid row so the "deletecardentry" operation can deselect it
                        // later.
                        this.getModel().setValue("rowindex", selectRowIndex, rowIndex);
                        this.getModel().setValue("selected_field_type", entField.getString(FIELD_TYPE), rowIndex);
                    }
                }
                // 重新获取字段分录
                fieldCardEntryData = this.getModel().getEntryEntity("field_card_entry");
                // This write is set again further down after the removals, so it is only the
                // interim total.
                if (unExistCount > 0) {
                    // 修改已选数量
                    Label selectdeNumberLabel = (Label)this.getView().getControl("selected_number_label");
                    // New total = cards before this click plus cards added now; the label is set
                    // again below after deselected cards are removed.
                    selectdeNumberLabel.setText(String.format("已选（%d/" + MAX_SELECT_NUMBER + "）", unExistCount + fieldCardEntrySize));
                }

                // 之前已存在的，新增的想法是，取消选中，然后删除新增的字段卡片数据
                Set<String> fieldMetaNumberSet = new HashSet<>(8);
                // Existing-field numbers protect their cards from removal even when their rows are
                // missing from the selection.
                for(int i = 0; i < fieldmeta.size(); ++i) {
                    fieldMetaNumberSet.add(fieldmeta.getJSONObject(i).getString("fieldcode"));
                }

                // 和新传取过来的源表比较，获取取消选中的源表 的编码
                for(int i = fieldCardEntryData.size() - 1; i >= 0; --i) {
                    DynamicObject dynamicObject = fieldCardEntryData.get(i);
                    // 已选字段编码
                    String fieldNumber = dynamicObject.getString("selected_field_number");
                    // 发现原有的encode，在新传来的源表编码，以及新选中的列表种不存在了，则需要删除
                    if (!entFieldNumberSet.contains(fieldNumber) && !fieldMetaNumberSet.contains(fieldNumber)) {
                        // A card is dropped only when its field is neither selected now nor an
                        // existing field; for example, unticking a newly added column removes its
                        // card.
                        getModel().deleteEntryRow("field_card_entry", i);
                    }
                }
                Label selectdeNumberLabel = (Label)this.getView().getControl("selected_number_label");
                // The final label is the actual card count after both the additions and the
                // removals.
                selectdeNumberLabel.setText(String.format("已选（%d/" + MAX_SELECT_NUMBER + "）", this.getModel().getEntryEntity("field_card_entry").size()));
            } else {
                // 删除所有数据
                Label selectdeNumberLabel = (Label) this.getView().getControl("selected_number_label");
                // An empty selection resets everything to the existing fields; when fieldmeta is
                // empty, the label stays at 0.
                selectdeNumberLabel.setText("已选（0/" + MAX_SELECT_NUMBER + "）");
                // Cards are cleared before being rebuilt so the existing-field cards are not
                // duplicated.
                this.getModel().deleteEntryData("field_card_entry");
                // 重新添加初始已存在的字段
                initExistFieldCard(fieldmeta);
            }
        } else {
            // 全选
            DynamicObjectCollection fieldCardEntryData = this.getModel().getEntryEntity("field_card_entry");
            // 需要选中的字段（不存在）
            List<String> unExistFieldNumbers = fieldCardEntryData.stream().filter(cardEntry -> cardEntry.getString("selected_field_isexist").equals("1")).map(cardEntry -> cardEntry.getString("selected_field_number")).collect(Collectors.toList());
            // 需要选中的字段（存在）
            List<String> existFieldNumbers = fieldCardEntryData.stream().filter(cardEntry -> cardEntry.getString("selected_field_isexist").equals("0")).map(cardEntry -> cardEntry.getString("selected_field_number")).collect(Collectors.toList());
            // 字段列表
            DynamicObjectCollection entFieldEntry = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
            // 需要选中的行
            List<Integer> needSelectRowsUnExist = new ArrayList<>(16);
            // 已存在的行
            List<Integer> needSelectRowsExist = new ArrayList<>(16);
            // Each grid row is compared against both number lists, which are searched linearly.
            for(int i = 0; i < entFieldEntry.size(); ++i) {
                // 字段实体
                DynamicObject dynamicObject = (DynamicObject)entFieldEntry.get(i);
                // 匹配新增的编码
                if (unExistFieldNumbers.contains(dynamicObject.getString(FIELD_NUMBER))) {
                    needSelectRowsUnExist.add(i);
                }
                // 匹配已经存在的编码
                if (existFieldNumbers.contains(dynamicObject.getString(FIELD_NUMBER))) {
                    needSelectRowsExist.add(i);
                }
            }

            // 获取当前的选中状态（最新的状态，是当前选中的所有的）
            AbstractGrid.GridState entryState = ((EntryGrid)evt.getSource()).getEntryState();
            // The grid state's "selRows" holds the selection after the select-all click; the
            // cleanup runs only when that list is present and non-empty.
            if (entryState != null && entryState.getState() != null && entryState.getState().get("selRows") != null && !((ArrayList)entryState.getState().get("selRows")).isEmpty()) {
                // 选中的行（真正的被选中的）
                ArrayList<Integer> selRows = (ArrayList<Integer>)entryState.getState().get("selRows");
                // 需要移除的字段编码
                Set<String> needRemoveNumberSet = new HashSet<>(8);
                // New-field rows missing from selRows were just deselected. Passing the Integer
                // picks List.remove(Object), so the row value is removed, not the element at that
                // index.
                for(int n = needSelectRowsUnExist.size() - 1; n >= 0; --n) {
                    Integer unExistRow = needSelectRowsUnExist.get(n);
                    if (!selRows.contains(unExistRow)) {
                        // 需要本次选中的集合中移除，取消选中
                        needSelectRowsUnExist.remove(unExistRow);
                        // 字段行查出对应的编码
                        needRemoveNumberSet.add(((DynamicObject)entFieldEntry.get(unExistRow)).getString(FIELD_NUMBER));
                    }
                }

                // 这里在处理下右侧的已选字段卡片的数据：删除本次新选中，又被取消选中的 字段对应的 卡片数据
                if (!needRemoveNumberSet.isEmpty()) {
                    // 需要删除的卡片行索引
                    Set<Integer> deleteCardRows = new HashSet<>(8);
                    // 删除已选卡片数据集合中的数据
                    for(int i = 0; i < fieldCardEntryData.size(); ++i) {
                        DynamicObject dynamicObject = (DynamicObject)fieldCardEntryData.get(i);
                        // 卡片数据的字段编码
                        String fieldNumber = dynamicObject.getString("selected_field_number");
                        // Card indexes are collected first and deleted in one call, so later
                        // indexes are not shifted partway through.
                        if (needRemoveNumberSet.contains(fieldNumber)) {
                            deleteCardRows.add(i);
                        }
                    }
                    if (!deleteCardRows.isEmpty()) {
                        // 删除本次遍历过程中，需要删除的卡片行索引
                        this.getModel().deleteEntryRows("field_card_entry", deleteCardRows.stream().mapToInt(Integer::intValue).toArray());
                    }
                }
            }

            // 本次，需要选中的全部的 行集合
            Set<Integer> needSelectRows = new HashSet<>(16);
            // The set merges the kept new rows with the existing rows and drops any duplicates
            // before the reselect.
            needSelectRows.addAll(needSelectRowsUnExist);
            needSelectRows.addAll(needSelectRowsExist);
            if (CollectionUtils.isNotEmpty(needSelectRows)) {
                //重新选中行,进行统一处理
                EntryGrid entFieldEntryGrid = (EntryGrid)this.getView().getControl(ENT_FIELD_ENTRY);
                // The union is reapplied so the grid selection matches the remaining cards.
                entFieldEntryGrid.selectRows(needSelectRows.stream().mapToInt(Integer::intValue).toArray(), 1);
            }
        }
    }

    /**
     * 点击事件
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 获取事件源key
        String key = ((Control)evt.getSource()).getKey();
        // Only the OK button is handled; with nothing selected the dialog stays open and returns
        // nothing.
        if ("btnok".equals(key)) {
            // 获取字段列表
            EntryGrid entFieldEntry = (EntryGrid)this.getView().getControl(ENT_FIELD_ENTRY);
            // 选中行
            int[] selectedRows = entFieldEntry.getEntryState().getSelectedRows();
            // This reads the selection from the grid's entry state rather than from getSelectRows
            // as the other handlers do.
            if (selectedRows != null && selectedRows.length > 0) {
                // 已选字段
                List<DynamicObject> selectedFieldList = new ArrayList<>(16);
                // 字段列表
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
                for(int selectedRow : selectedRows) {
                    // 获取选中的对应行
                    DynamicObject entryObj = (DynamicObject)entryEntity.get(selectedRow);
                    // 只返回不存在的字段
                    if ("1".equals(entryObj.getString("field_isexist"))) {
                        // Only rows with field_isexist "1" are returned, so existing fields never
                        // reach the parent, even if they are selected.
                        selectedFieldList.add(entryObj);
                    }
                }
                // 返回给前端
                this.getView().returnDataToParent(selectedFieldList);
                // The dialog closes right after handing the list to its parent.
                this.getView().close();
            }

        }
    }

    /**
     * 初始化已选字段卡片
     * @param fieldMeta
     */
    private void initExistFieldCard(JSONArray fieldMeta) {
        // A null or empty fieldmeta adds no cards and leaves the label unchanged.
        if (null == fieldMeta || fieldMeta.isEmpty()) {
            return;
        }
        // 获取字段卡片分录
        DynamicObjectCollection fieldCardEntryData = this.getModel().getEntryEntity("field_card_entry");
        Label selectdeNumberLabel = (Label) this.getView().getControl("selected_number_label");
        // The label is set before the cards are added, as current cards plus the fieldmeta entries
        // about to be added. For example, 0 cards and 3 entries show 3.
        selectdeNumberLabel.setText(String.format("已选（%d/" + MAX_SELECT_NUMBER + "）", fieldCardEntryData.size() + fieldMeta.size()));
        // 字段列表
        DynamicObjectCollection entFieldEntryData = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
        // 重新添加初始已存在的字段
        for(int i = 0; i < fieldMeta.size(); ++i) {
            JSONObject fieldMetaObj = fieldMeta.getJSONObject(i);
            // 添加卡片行
            int rowIndex = this.getModel().createNewEntryRow("field_card_entry");
            this.getModel().setValue("selected_field_name", fieldMetaObj.getString("fieldname"), rowIndex);
            this.getModel().setValue("selected_field_number", fieldMetaObj.getString("fieldcode"), rowIndex);
            // rowindex holds the field-grid row of this field, so "deletecardentry" deselects
            // that row (-1 when the grid has no such field).
            int gridRowIndex = -1;
            // A linear search finds the grid row with the same number; the first match wins.
            for(int n = 0; n < entFieldEntryData.size(); ++n) {
                if (StringUtils.equals(fieldMetaObj.getString("fieldcode"), entFieldEntryData.get(n).getString(FIELD_NUMBER))) {
                    gridRowIndex = n;
                    break;
                }
            }
            this.getModel().setValue("rowindex", gridRowIndex, rowIndex);
            this.getModel().setValue("selected_field_type", fieldMetaObj.getString("fieldtype"), rowIndex);
            // The "0" marker puts this card in the existing group of the select-all branch in
            // entryRowClick.
            this.getModel().setValue("selected_field_isexist", "0", rowIndex);
        }
    }

    /**
     * 格式化类型
     * @param jdbcType
     * @return
     */
    private String formatDataType(int jdbcType) {
        // 0 is java.sql.Types.NULL; a column reporting it is shown as "TEXT" instead of being
        // passed to the classifier.
        if (jdbcType == 0) {
            return "TEXT";
        }
        return SqlTypeClassifierUtil.classify(jdbcType);
    }

    /**
     * 列表数据包事件
     * @param event
     */
    private void packageData(PackageDataEvent event) {
        // 获取单行字段行数据，判断是否已经存在了：已经存在的字段不能进行编辑和勾选
        boolean isExist = "0".equalsIgnoreCase(event.getRowData().get("field_isexist").toString());
        // The "0" marker is compared ignoring case. Matching rows get "f_comment" in their no-link
        // keys and cannot be ticked, which is why existing rows stay out of user selection
        // changes.
        if (isExist) {
            // 字段备注不能编辑
            event.getNoLinkKey().add("f_comment");
            // 禁止勾选列
            event.setCanSelectRow(false);
        }
    }
}
