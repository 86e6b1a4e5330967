/*
 * Lets a user pick columns of one DataCloud table as fields. After a new form is created, the
 * table's column metadata is fetched with credentials from a cbi_trd_metric record and loaded into
 * the left-hand grid. Fields already bound, listed in the "fieldmeta" show parameter, are flagged,
 * greyed and made unselectable. Row clicks mirror the grid selection into the right-hand card
 * entry and a "selected (n/1000)" label, capping bound plus new fields at MAX_SELECT_NUMBER. The
 * deletecardentry and donothing operations undo picks, with the pruned bound list kept in the page
 * cache between initialization and a reset. The OK button returns the chosen unbound rows to the
 * parent and closes the form.
 */
package kd.ai.chatbi.plugin.source;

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

import kd.ai.chatbi.common.DataSourceUtil;
import kd.ai.chatbi.plugin.dataset.DBDataSetSelectFormPlugin;
import kd.ai.chatbi.trdmetric.service.DataCloudInvokeService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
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

/**
 * 添加字段-DataCloud字段信息获取
 */
public class AddNewFieldDataCloudFormPlugin extends AbstractFormPlugin implements RowClickEventListener {
    /**
     * Records failures of the metadata fetch in initFieldEntry.
     */
    private static final Log logger = LogFactory.getLog(DBDataSetSelectFormPlugin.class);

    /**
     * Key of the left-hand grid of table columns; the right-hand selection cards live in the entry
     * "field_card_entry".
     */
    private static final String ENT_FIELD_ENTRY = "entfieldentry";

    // 字段分录的字段标识
    private static final String FIELD_NAME = "field_name";
    /**
     * Field code of a column, the key matched against fieldmeta's "fieldcode" and the cards'
     * "selected_field_number" everywhere in this class.
     */
    private static final String FIELD_NUMBER = "field_number";
    private static final String FIELD_TYPE = "field_type";
    /**
     * Hidden flag: "0" marks a field already bound through fieldmeta, and such rows are greyed and
     * unselectable; OK returns only rows holding "1".
     */
    private static final String FIELD_ISEXIST = "field_isexist";

    /**
     * Cap on bound plus newly chosen fields, also shown as the denominator of the selection label.
     */
    private static final int MAX_SELECT_NUMBER = 1000;

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
        // packageData runs as each grid row is packaged for display, so the unselectable state
        // follows the flag on every render.
        entFieldEntry.addPackageDataListener(this::packageData);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
        // Row clicks drive the card sync in entryRowClick, and btnok is routed to click.
        entFieldEntry.addRowClickListener(this);
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // trdmetricid must be present as a Long; a missing value fails on unboxing, and any other
        // type fails on the cast.
        long trdMetricId = (Long) customParams.get("trdmetricid");
        // The trdindexid parameter is passed on as the data space name for the metadata call.
        String dataSpaceName = (String) customParams.get("trdindexid");
        String tableName = (String) customParams.get("tablename");
        String accountId = (String) customParams.get("accountid");
        this.initFieldEntry(trdMetricId, dataSpaceName, tableName, accountId);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding, once the rows built in afterCreateNewData exist, so bound rows can
        // be found by index and selected.
        this.selectInitExistField();
    }

    /**
     * Selects every grid row whose field code matches a fieldcode in the fieldmeta show parameter;
     * with no fieldmeta or no match the selection is left as it is.
     */
    private void selectInitExistField() {
        EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
        // 选中已绑定的字段
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONArray fieldmeta = (JSONArray) customParams.get("fieldmeta");
        List<Integer> isExistRows = new ArrayList<>(8);
        DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
        for (int n = 0; n < entryEntitys.size(); n++) {
            DynamicObject entryEntity = entryEntitys.get(n);
            if (null != fieldmeta && fieldmeta.size() > 0) {
                for (int i = 0; i < fieldmeta.size(); i++) {
                    JSONObject dynamicObject = fieldmeta.getJSONObject(i);
                    if (StringUtils.equals(entryEntity.getString(FIELD_NUMBER), dynamicObject.getString("fieldcode"))) {
                        isExistRows.add(n);
                        // The break keeps each row in the list once, even if fieldmeta lists its
                        // code twice.
                        break;
                    }
                }
            }
        }
        if ((isExistRows.size() > 0)) {
            // The first matched row is passed as the second argument alongside the full list of
            // matched row indices.
            entFieldEntry.selectRows(isExistRows.stream().mapToInt(Integer::intValue).toArray(), isExistRows.get(0));
        }
    }

    /**
     * Rebuilds the grid from DataCloud table metadata: clears both entries, loads the metric
     * record, fetches the table's fields and adds one row per non-null field, flagging rows whose
     * code matches fieldmeta with "0". A failure is logged and shown as an error, yet the pruning,
     * greying and card building below still run on whatever rows were added.
     */
    private void initFieldEntry(Long trdMetricId, String dataSpaceName, String tableName, String accountId) {

        // 初始化标签和清理实体数据
        Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
        // The label starts at 0 of the cap; initExistFieldCard overwrites it when any bound field
        // matched a row.
        selectdeNumberLabel.setText("已选（0/" + MAX_SELECT_NUMBER + "）");

        // Both entries are cleared first, so the grid and cards hold only rows built by this call.
        this.getModel().deleteEntryData("field_card_entry");
        this.getModel().deleteEntryData(ENT_FIELD_ENTRY);

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONArray fieldmeta = (JSONArray) customParams.get("fieldmeta");

        List<Integer> isExistRows = new ArrayList<>(8);
        try {
            // A null record skips the fetch and leaves the grid empty, which then makes the
            // pruning below drop every bound field.
            DynamicObject trdMetricDy = BusinessDataServiceHelper.loadSingle(trdMetricId, "cbi_trd_metric");

            if (trdMetricDy != null) {
                // The auth config copies the metric's name, domain, app id, app secret and gateway
                // auth config, plus the account id from the show parameters.
                JSONObject authConfig = new JSONObject();
                authConfig.put("name", trdMetricDy.get("name"));
                authConfig.put("domain", trdMetricDy.get("domain"));
                authConfig.put("appId", trdMetricDy.get("trdappid"));
                authConfig.put("appSecret", trdMetricDy.get("trdappsecret"));
                authConfig.put("gatewayAuthConfig", trdMetricDy.get("gatewayauthconfig"));
                authConfig.put("accountId", accountId);
                // 调用逻辑获取表字段信息
                JSONObject resp = DataCloudInvokeService.getDwTableMeta(authConfig, dataSpaceName, tableName);

                if (resp != null) {
                    // 解析字段信息并插入到表格中
                    JSONArray fieldsArray = resp.getJSONArray("fields");
                    if (fieldsArray != null && !fieldsArray.isEmpty()) {
                        for (int i = 0; i < fieldsArray.size(); i++) {
                            JSONObject fieldObj = fieldsArray.getJSONObject(i);
                            if (fieldObj != null) {
                                int newEntryRow = this.getModel().createNewEntryRow(ENT_FIELD_ENTRY);
                                // alias becomes the displayed name and name becomes the field
                                // code.
                                this.getModel().setValue(FIELD_NAME, fieldObj.getString("alias"), newEntryRow);
                                this.getModel().setValue(FIELD_NUMBER, fieldObj.getString("name"), newEntryRow);
                                // The raw column type is converted by
                                // DataSourceUtil.formatDataType before it is shown.
                                this.getModel().setValue(FIELD_TYPE, DataSourceUtil.formatDataType(fieldObj.getString("type")), newEntryRow);

                                // 判断是否在已选中字段
                                if (null != fieldmeta && fieldmeta.size() > 0) {
                                    boolean isExist = false;
                                    for (int j = 0; j < fieldmeta.size(); j++) {
                                        JSONObject dynamicObject = fieldmeta.getJSONObject(j);
                                        if (StringUtils.equals(fieldObj.getString("name"), dynamicObject.getString("fieldcode"))) {
                                            // 相同字段
                                            isExist = true;
                                            break;
                                        }
                                    }
                                    if (isExist) {
                                        // Unmatched rows get no flag value here.
                                        this.getModel().setValue(FIELD_ISEXIST, "0", newEntryRow);
                                        // createNewEntryRow returns the new row's index, so
                                        // isExistRows holds grid indices for the greying below.
                                        isExistRows.add(newEntryRow);
                                    }
                                }

                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            logger.error("获取DataCloud字段信息失败", ex);
            // Rows added before the exception stay in the grid; the exception message is shown to
            // the user.
            this.getView().showErrorNotification("获取字段信息失败：" + ex.getMessage());
        }

        // 清理字段：去除已选中字段中的无效字段
        if (fieldmeta != null && !fieldmeta.isEmpty()) {
            // Pruning removes bound fields whose code no longer appears in the grid, e.g. a
            // fieldcode the fetched table does not list; with an empty grid every entry is
            // removed.
            Iterator<Object> iterator = fieldmeta.iterator();
            while (iterator.hasNext()) {
                // Each fieldmeta item is cast to JSONObject, so any other element type fails here.
                JSONObject dynamicObject = (JSONObject) iterator.next();
                String fieldcode = dynamicObject.getString("fieldcode");

                // 检查字段是否存在于表格数据中
                boolean fieldExists = false;
                // The grid is re-read for every bound field, giving one full scan of the rows per
                // fieldmeta entry.
                DynamicObjectCollection entryEntities = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
                for (int i = 0; i < entryEntities.size(); i++) {
                    DynamicObject entry = entryEntities.get(i);
                    if (StringUtils.equals(fieldcode, entry.getString(FIELD_NUMBER))) {
                        fieldExists = true;
                        break;
                    }
                }

                // 如果字段不存在，从参数中移除
                if (!fieldExists) {
                    iterator.remove();
                }
            }
            // The pruned list is cached as JSON text for the donothing reset; when fieldmeta was
            // null or empty on entry this call writes nothing to the cache.
            this.getView().getPageCache().put("fieldmeta_cache", fieldmeta.toJSONString());
        }

        // 设置已存在的行为置灰样式（不可选择）
        if ((isExistRows.size() > 0)) {
            EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
            // Bound rows get a grey background; packageData separately makes them unselectable.
            entFieldEntry.setRowBackcolor("#F2F2F2", isExistRows.stream().mapToInt(Integer::intValue).toArray());
            // 记载已存在的字段到类别表中
            this.initExistFieldCard(fieldmeta);
        }
    }

    /**
     * 操作
     *
     * @param args the BeforeDoOperationEventArgs
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // deletecardentry removes the focused card and deselects its grid row; donothing drops all
        // user picks and rebuilds the selection and cards from the bound fields only.
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("deletecardentry".equals(operateKey)) {
            // The card to delete is the card entry's current row.
            int selectRowIndex = this.getModel().getEntryCurrentRowIndex("field_card_entry");
            DynamicObject deletCardEntry = this.getModel().getEntryRowEntity("field_card_entry", selectRowIndex);

            EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
            //获取当前页面选中数据行
            int rowindex = deletCardEntry.getInt("rowindex");
            int[] selectRows = entFieldEntry.getSelectRows();
            List<Integer> newSelectRowsList = new ArrayList<>(8);
            for (int selectRow : selectRows) {
                // Every selected row except the card's grid row stays selected.
                if (rowindex != selectRow) {
                    newSelectRowsList.add(selectRow);
                }
            }
            entFieldEntry.selectRows(newSelectRowsList.stream().mapToInt(Integer::intValue).toArray(), 1);

            this.getModel().deleteEntryRow("field_card_entry", selectRowIndex);
            // 左侧数量更新
            Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
            int fieldCardEntrySize = this.getModel().getEntryEntity("field_card_entry").size();
            // After deletion the label is recomputed from the remaining card count.
            selectdeNumberLabel.setText(String.format("已选（%d/" + MAX_SELECT_NUMBER + "）", fieldCardEntrySize));
        } else if ("donothing".equals(operateKey)) {
            // 首先清空
            this.getModel().deleteEntryData("field_card_entry");
            // 再添加
            EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
            // Clearing the selection first means only bound rows end up selected after
            // selectInitExistField.
            entFieldEntry.selectRows(new int[]{}, 0);
            // 重新选中已绑定的字段
            this.selectInitExistField();
            // 判断是否在已选中字段
            String fieldmetaCache = this.getView().getPageCache().get("fieldmeta_cache");
            // With no cache entry, as when there were no bound fields at init, no cards are added
            // and the label keeps its previous text.
            JSONArray fieldmeta = fieldmetaCache != null ? JSONArray.parseArray(fieldmetaCache) : null;
            if (fieldmeta != null) {
                this.initExistFieldCard(fieldmeta);
                Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
                // The label shows the cached bound count, which equals the card count since the
                // card entry was cleared above.
                selectdeNumberLabel.setText(String.format("已选（%d/" + MAX_SELECT_NUMBER + "）", fieldmeta.size()));
            }
        }
    }

    /**
     * Keeps the card entry in step with the grid selection on each row click; a row of -1 means
     * the header was clicked, and grid rows are then re-selected from the cards.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        int row = evt.getRow();
        if (row != -1) {
            // 填充右侧信息，校验选择数量上限
            EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
            int[] selectRows = entFieldEntry.getSelectRows();
            // Read from the show parameter and treated as empty when absent; its size reserves
            // part of the cap.
            JSONArray fieldmeta = (JSONArray) this.getView().getFormShowParameter().getCustomParam("fieldmeta");
            if (null == fieldmeta) {
                fieldmeta = new JSONArray();
            }
            if (null != selectRows && selectRows.length > 0) {
                // Bound rows count once, through fieldmeta; with 10 bound fields and 995 new rows
                // selected, 1005 exceeds the cap and the bound rows plus the first 990 new rows
                // stay selected. The selection is read again so later steps use the trimmed set.
                DynamicObjectCollection gridEntries = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
                List<Integer> keptRows = new ArrayList<>(selectRows.length);
                int newCount = 0;
                for (int selectRow : selectRows) {
                    // Rows flagged "0" are bound and always kept; other rows are kept, in
                    // selection order, until the quota of the cap minus the fieldmeta size is used
                    // up.
                    if ("0".equals(gridEntries.get(selectRow).getString(FIELD_ISEXIST))) {
                        keptRows.add(selectRow);
                    } else if (newCount < MAX_SELECT_NUMBER - fieldmeta.size()) {
                        keptRows.add(selectRow);
                        newCount++;
                    }
                }
                // The tip and reselect happen only when at least one row was dropped.
                if (keptRows.size() < selectRows.length) {
                    this.getView().showTipNotification("最多支持接入" + MAX_SELECT_NUMBER + "个字段");
                    entFieldEntry.selectRows(keptRows.stream().mapToInt(Integer::intValue).toArray(), -1);
                    selectRows = entFieldEntry.getSelectRows();
                }

                DynamicObjectCollection fieldCardEntryData = this.getModel().getEntryEntity("field_card_entry");
                int fieldCardEntrySize = fieldCardEntryData.size();
                int unExistCount = 0;
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
                // Codes of all selected rows, used below to decide which cards survive.
                HashSet<String> entFieldNumberSet = new HashSet<>(8);
                for (int selectRowIndex : selectRows) {
                    DynamicObject entField = entryEntity.get(selectRowIndex);
                    entFieldNumberSet.add(entField.getString(FIELD_NUMBER));
                    boolean isExist = false;
                    // Each selected row is checked against every card; a card with the same code
                    // means the field is already shown.
                    for (DynamicObject dynamicObject : fieldCardEntryData) {
                        if (dynamicObject.getString("selected_field_number").equals(entField.getString(FIELD_NUMBER))) {
                            isExist = true;
                        }
                    }
                    if (!isExist) {
                        unExistCount++;
                        int rowIndex = this.getModel().createNewEntryRow("field_card_entry");
                        // 处理字段别名字段
                        String fieldName = entField.getString(FIELD_NAME);

                        this.getModel().setValue("selected_field_name", fieldName, rowIndex);
                        this.getModel().setValue("selected_field_number", entField.getString(FIELD_NUMBER), rowIndex);
                        // rowindex stores the grid index so deletecardentry can later deselect
                        // this row.
                        this.getModel().setValue("rowindex", selectRowIndex, rowIndex);
                        this.getModel().setValue("selected_field_type", entField.getString(FIELD_TYPE), rowIndex);
                    }
                }
                // Re-read so the cleanup below also sees the cards just added.
                fieldCardEntryData = this.getModel().getEntryEntity("field_card_entry");
                // When a card was added, the label shows the earlier card count plus the new
                // ones; it is set again below when cards are removed.
                if (unExistCount > 0) {
                    Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
                    selectdeNumberLabel.setText(String.format("已选（%d/" + MAX_SELECT_NUMBER + "）", unExistCount + fieldCardEntrySize));
                }

                // 清理
                HashSet<String> fieldMetaNumberSet = new HashSet<>(8);
                // Codes of the bound fields; their cards are never removed by this cleanup.
                for (int i = 0; i < fieldmeta.size(); i++) {
                    fieldMetaNumberSet.add(fieldmeta.getJSONObject(i).getString("fieldcode"));
                }
                // 移除既未选中又不在已有字段中的卡片行
                Set<Integer> deleteCardRows = new HashSet<>(16);
                for (int i = 0; i < fieldCardEntryData.size(); i++) {
                    DynamicObject dynamicObject = fieldCardEntryData.get(i);
                    String fieldNumber = dynamicObject.getString("selected_field_number");
                    // A card survives if its field is still selected or is bound; e.g. deselecting
                    // one new field deletes its card while bound cards remain.
                    if (!entFieldNumberSet.contains(fieldNumber)) {
                        if (!fieldMetaNumberSet.contains(fieldNumber)) {
                            deleteCardRows.add(i);
                        }
                    }
                }
                if (!deleteCardRows.isEmpty()) {
                    // Indices are collected first and deleted in one call, so no deletion shifts
                    // the indices of cards still to be checked.
                    this.getModel().deleteEntryRows("field_card_entry", deleteCardRows.stream().mapToInt(Integer::intValue).toArray());
                    Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
                    selectdeNumberLabel.setText(String.format("已选（%d/" + MAX_SELECT_NUMBER + "）", this.getModel().getEntryEntity("field_card_entry").size()));
                }
            } else {
                // 所有数据都取消选中时清理
                Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
                // When fieldmeta is non-empty, initExistFieldCard below replaces this 0 with the
                // bound count as it rebuilds the bound cards.
                selectdeNumberLabel.setText("已选（0/" + MAX_SELECT_NUMBER + "）");
                this.getModel().deleteEntryData("field_card_entry");
                this.initExistFieldCard(fieldmeta);
            }
        } else {
            // 点击标题头进入，按右侧字段重新选中左侧对应行
            // 获取右侧字段数据
            DynamicObjectCollection fieldCardEntryData = this.getModel().getEntryEntity("field_card_entry");
            // Cards are split by selected_field_isexist into "1" and "0" groups; cards holding any
            // other value are not re-selected.
            List<String> unExistFieldNumbers = fieldCardEntryData.stream().filter(dynamicObject -> "1".equals(dynamicObject.getString("selected_field_isexist"))).map(dynamicObject -> dynamicObject.getString("selected_field_number")).collect(Collectors.toList());
            List<String> existFieldNumbers = fieldCardEntryData.stream().filter(dynamicObject -> "0".equals(dynamicObject.getString("selected_field_isexist"))).map(dynamicObject -> dynamicObject.getString("selected_field_number")).collect(Collectors.toList());
            // 遍历左侧字段
            DynamicObjectCollection entFieldEntry = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
            List<Integer> needSelectRowsUnExist = new ArrayList<>(16);
            List<Integer> needSelectRowsExist = new ArrayList<>(16);
            for (int i = 0; i < entFieldEntry.size(); i++) {
                DynamicObject dynamicObject = entFieldEntry.get(i);
                if (unExistFieldNumbers.contains(dynamicObject.getString(FIELD_NUMBER))) {
                    needSelectRowsUnExist.add(i);
                }
                if (existFieldNumbers.contains(dynamicObject.getString(FIELD_NUMBER))) {
                    needSelectRowsExist.add(i);
                }
            }
            // The set merges both lists, so a row matched by both groups is selected once.
            Set<Integer> needSelectRows = new HashSet<>(16);
            needSelectRows.addAll(needSelectRowsUnExist);
            needSelectRows.addAll(needSelectRowsExist);
            if (needSelectRows.size() > 0) {
                EntryGrid entFieldEntryGrid = this.getView().getControl(ENT_FIELD_ENTRY);
                entFieldEntryGrid.selectRows(needSelectRows.stream().mapToInt(Integer::intValue).toArray(), 1);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Only btnok is handled; other clicks go no further than the superclass.
        if ("btnok".equals(key)) {
            EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
            // The selection is taken from the grid's entry state.
            int[] selectedRows = entFieldEntry.getEntryState().getSelectedRows();
            if (null != selectedRows && selectedRows.length > 0) {
                List<DynamicObject> selectedFieldList = new ArrayList<>(16);
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
                for (int selectedRow : selectedRows) {
                    DynamicObject entryObj = entryEntity.get(selectedRow);
                    // Bound rows ("0") and rows with any other flag are left out, so the parent
                    // receives only the grid rows holding "1".
                    if ("1".equals(entryObj.getString(FIELD_ISEXIST))) {
                        selectedFieldList.add(entryObj);
                    }
                }
                this.getView().returnDataToParent(selectedFieldList);
                // With no selected rows OK neither returns data nor closes the form.
                this.getView().close();
            }
        }
    }

    /**
     * Appends one card per fieldmeta entry, flagged "0", copying fieldname, fieldcode and
     * fieldtype; rowindex is the first grid row with the same code, or -1 when none matches. Null
     * or empty input changes nothing, not even the label.
     */
    private void initExistFieldCard(JSONArray fieldMeta) {
        if (null == fieldMeta || fieldMeta.isEmpty()) {
            return;
        }
        DynamicObjectCollection fieldCardEntryData = this.getModel().getEntryEntity("field_card_entry");
        Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
        // The label is set before the cards are appended; e.g. 2 existing cards and 3 bound fields
        // give "5/1000".
        selectdeNumberLabel.setText(String.format("已选（%d/" + MAX_SELECT_NUMBER + "）", fieldCardEntryData.size() + fieldMeta.size()));
        for (int i = 0; i < fieldMeta.size(); i++) {
            JSONObject fieldMetaObj = fieldMeta.getJSONObject(i);
            int rowIndex = this.getModel().createNewEntryRow("field_card_entry");
            this.getModel().setValue("selected_field_name", fieldMetaObj.getString("fieldname"), rowIndex);
            this.getModel().setValue("selected_field_number", fieldMetaObj.getString("fieldcode"), rowIndex);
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
            this.getModel().setValue("selected_field_isexist", "0", rowIndex);
        }
    }

    /**
     * 包装行数据
     *
     * @param event the event
     */
    private void packageData(PackageDataEvent event) {
        // 判断隐藏的字段是否是0
        boolean isExist = "0".equalsIgnoreCase(event.getRowData().get(FIELD_ISEXIST).toString());
        // Rows flagged "0" drop the f_comment link and cannot be selected; the flag value must be
        // non-null for toString to succeed.
        if (isExist) { // 带有已存在
            event.getNoLinkKey().add("f_comment");
            event.setCanSelectRow(false);
        }
    }
}
