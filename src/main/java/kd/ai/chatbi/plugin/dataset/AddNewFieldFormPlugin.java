/*
 * Lets a user pick fields of a business entity from a tree and a flat grid, keeping a side list of
 * picked fields (field_card_entry) and returning newly picked fields to the calling form. On
 * creation, the entity key passed in the custom parameters drives initFieldTree. That method walks
 * the entity metadata through getChildNodes, flattens the leaves with tileTreeNode and fills the
 * field grid in initFieldEntry. Grid rows whose number matches an entry of the fieldmeta parameter
 * are flagged '0' in field_isexist, grayed, and pre-listed as cards. The grid selection and the
 * cards are kept in step by entryRowClick, the deletecardentry and donothing operations and
 * filterFieldEntEntry, each of which rewrites the selected-count label. The OK button returns only
 * selected grid rows whose field_isexist is '1'.
 */
package kd.ai.chatbi.plugin.dataset;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * Serves as both the row-click listener of the field grid and the node-click listener of the field
 * tree; both are registered in registerListener.
 */
public class AddNewFieldFormPlugin extends AbstractFormPlugin implements RowClickEventListener, TreeNodeClickListener {
    private static final String ENT_NAME_LABEL = "ent_name_label";
    private static final String SELECTED_NUMBER_LABEL = "selected_number_label";
    private static final String FIELD_TREE = "ent_field_tree";
    private static final String ENT_FIELD_ENTRY = "entfieldentry";
    private static final String FIELD_NAME = "field_name";
    private static final String FIELD_NUMBER = "field_number";
    private static final String FIELD_TYPE = "field_type";
    /**
     * Holds '0' on grid rows whose number matches an entry of fieldmeta; packageData, the limit
     * check in entryRowClick and the OK button all branch on that value.
     */
    private static final String FIELD_ISEXIST = "field_isexist";
    /**
     * Stores each grid row's tree parent id so filterFieldEntEntry can show the fields under a
     * clicked parent node.
     */
    private static final String FIELD_PARENT = "field_parent";
    /**
     * Cap on existing plus newly picked fields, enforced in entryRowClick; the label strings
     * repeat the same number as literal text.
     */
    private static final int MAX_SELECT_NUMBER = 1000;

    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
        // Hooks packageData to the grid so that each rendered row flagged as existing becomes
        // unselectable.
        entFieldEntry.addPackageDataListener(this::packageData);
    }

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
        // Three listeners: grid row clicks, the btnok button handled in click, and tree node
        // clicks handled in treeNodeClick.
        entFieldEntry.addRowClickListener(this);
        this.addClickListeners("btnok");
        TreeView entFiedlTree = this.getView().getControl(FIELD_TREE);
        entFiedlTree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The caller passes ent_name for the title label and ent_number, the key looked up in the
        // entity metadata cache; without ent_number no tree or grid is built and only an error
        // notification shows.
        String entName = (String) customParams.get("ent_name");
        String entNumber = (String) customParams.get("ent_number");
        if (StringUtils.isNotEmpty(entName)) {
            Label entNameLabel = this.getView().getControl(ENT_NAME_LABEL);
            entNameLabel.setText(entName);
        }
        if (StringUtils.isNotEmpty(entNumber)) {
            this.initFieldTree(entNumber);
        } else {
            this.getView().showErrorNotification("无法获取业务实体标识，加载内容失败");
        }
    }

    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);
        // The grid rows were created in afterCreateNewData through initFieldTree, so the
        // existing-field rows selected here are already present.
        this.selectInitExistField();
    }

    /**
     * Selects every grid row whose field_number equals the checkField value of some fieldmeta
     * entry, focusing the first match. The key read from each fieldmeta object comes from the
     * existField parameter and defaults to fieldcode. A null or empty fieldmeta selects nothing.
     * The donothing operation also uses this method to restore the opening selection.
     */
    private void selectInitExistField() {
        EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONArray fieldmeta = (JSONArray) customParams.get("fieldmeta");
        List<Integer> isExistRows = new ArrayList<>(8);
        DynamicObjectCollection entryEntitys = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
        String checkField = customParams.get("existField") == null ? "fieldcode" : (String) customParams.get("existField");
        for (int n = 0; n < entryEntitys.size(); n++) {
            DynamicObject entryEntity = (DynamicObject) entryEntitys.get(n);
            if (fieldmeta != null && fieldmeta.size() > 0) {
                for (int i = 0; i < fieldmeta.size(); i++) {
                    JSONObject dynamicObject = fieldmeta.getJSONObject(i);
                    if (StringUtils.equals(entryEntity.getString(FIELD_NUMBER), dynamicObject.getString(checkField))) {
                        isExistRows.add(n);
                        // One match is enough; the break keeps a row from being listed twice when
                        // fieldmeta holds duplicate numbers.
                        break;
                    }
                }
            }
        }
        if (isExistRows.size() > 0) {
            entFieldEntry.selectRows(isExistRows.stream().mapToInt(Integer::intValue).toArray(), isExistRows.get(0));
        }
    }

    /**
     * Keeps the cards in step with the grid selection after a row click. For a real row it
     * enforces the 1000 limit, adds a card for each newly selected field and drops cards whose
     * field is neither selected nor in fieldmeta; an empty selection resets the cards to the
     * fieldmeta ones. For row -1 it instead rebuilds the grid selection from the cards.
     */
    @Override
    public void entryRowClick(final RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        int row = evt.getRow();
        if (row != -1) {
            EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
            int[] selectRows = entFieldEntry.getSelectRows();
            JSONArray fieldmeta = (JSONArray) this.getView().getFormShowParameter().getCustomParam("fieldmeta");
            // A missing fieldmeta is treated as empty so that the size checks and loops below need
            // no null test.
            if (fieldmeta == null) {
                fieldmeta = new JSONArray();
            }
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Same key rule as selectInitExistField: existField if given, else fieldcode.
            String checkField = customParams.get("existField") == null ? "fieldcode" : (String) customParams.get("existField");
            if (selectRows != null && selectRows.length > 0) {
                // Existing fields count towards the limit of 1000 once, through fieldmeta. For
                // example, with 990 fieldmeta entries and 15 new selected rows, the total is 1005,
                // so only the first 10 new rows are kept alongside the existing-field rows. The
                // selection is then read back so the loop below sees the trimmed set.
                DynamicObjectCollection gridEntries = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
                int existSelectCount = 0;
                for (int selectRow : selectRows) {
                    // Counting the selected '0' rows lets the check subtract them. For example, 5
                    // selected rows of which 2 are existing add only 3 to fieldmeta.size().
                    if ("0".equals(((DynamicObject) gridEntries.get(selectRow)).getString(FIELD_ISEXIST))) {
                        existSelectCount++;
                    }
                }
                if (selectRows.length - existSelectCount + fieldmeta.size() > MAX_SELECT_NUMBER) {
                    this.getView().showTipNotification("最多支持接入1000个字段");
                    List<Integer> keptRows = new ArrayList<>(selectRows.length);
                    int newCount = 0;
                    for (int selectRow : selectRows) {
                        if ("0".equals(((DynamicObject) gridEntries.get(selectRow)).getString(FIELD_ISEXIST))) {
                            keptRows.add(selectRow);
                        } else if (newCount < MAX_SELECT_NUMBER - fieldmeta.size()) {
                            keptRows.add(selectRow);
                            newCount++;
                        }
                    }
                    entFieldEntry.selectRows(keptRows.stream().mapToInt(Integer::intValue).toArray(), -1);
                    selectRows = entFieldEntry.getSelectRows();
                }
                DynamicObjectCollection fieldCardEntryData = this.getModel().getEntryEntity("field_card_entry");
                // The card count is taken before any card is added, and the label adds
                // unExistCount to it; 3 cards plus 2 new picks shows 5.
                int fieldCardEntrySize = fieldCardEntryData.size();
                int unExistCount = 0;
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
                HashSet<String> entFieldNumberSet = new HashSet<>(8);
                // Each selected row is matched against the cards by field number, and only
                // unmatched rows get a new card, so reclicking an already listed field adds
                // nothing. Every selected number also goes into entFieldNumberSet for the removal
                // pass below.
                for (int selectRowIndex : selectRows) {
                    DynamicObject entField = (DynamicObject) entryEntity.get(selectRowIndex);
                    entFieldNumberSet.add(entField.getString(FIELD_NUMBER));
                    boolean isExist = false;
                    for (int i = 0; i < fieldCardEntryData.size(); i++) {
                        DynamicObject dynamicObject = (DynamicObject)fieldCardEntryData.get(i);
                        if (dynamicObject.getString("selected_field_number").equals(entField.getString(FIELD_NUMBER))) {
                            isExist = true;
                        }
                    }
                    if (!isExist) {
                        unExistCount++;
                        int rowIndex = this.getModel().createNewEntryRow("field_card_entry");
                        String fieldName = entField.getString(FIELD_NAME);
                        this.getModel().setValue("selected_field_name", fieldName, rowIndex);
                        this.getModel().setValue("selected_field_number", entField.getString(FIELD_NUMBER), rowIndex);
                        // The card records the grid row index so the deletecardentry operation can
                        // later unselect that row.
                        this.getModel().setValue("rowindex", selectRowIndex, rowIndex);
                        this.getModel().setValue("selected_field_type", entField.getString(FIELD_TYPE), rowIndex);
                    }
                }
                // Re-read so the removal pass also sees the cards just added.
                fieldCardEntryData = this.getModel().getEntryEntity("field_card_entry");
                // The label is rewritten only when something was added; otherwise it keeps its
                // earlier text unless the removal pass below changes it.
                if (unExistCount > 0) {
                    Label selectdeNumberLabel = this.getView().getControl(SELECTED_NUMBER_LABEL);
                    selectdeNumberLabel.setText(String.format("已选（%d/1000）", unExistCount + fieldCardEntrySize));
                }
                // A card is removed only when its number is in neither set, so cards for fieldmeta
                // fields survive even when their grid rows are no longer selected.
                HashSet<String> fieldMetaNumberSet = new HashSet<>(8);
                for (int i = 0; i < fieldmeta.size(); i++) {
                    fieldMetaNumberSet.add(fieldmeta.getJSONObject(i).getString(checkField));
                }
                Set<Integer> deleteCardRows = new HashSet<>(8);
                for (int i = 0; i < fieldCardEntryData.size(); i++) {
                    DynamicObject dynamicObject = (DynamicObject)fieldCardEntryData.get(i);
                    String fieldNumber = dynamicObject.getString("selected_field_number");
                    if (!entFieldNumberSet.contains(fieldNumber) && !fieldMetaNumberSet.contains(fieldNumber)){
                        deleteCardRows.add(i);
                    }
                }
                if(!deleteCardRows.isEmpty()){
                    // The indexes are collected first and deleted in one call, because deleting
                    // inside the scan would shift the positions of later rows.
                    this.getModel().deleteEntryRows("field_card_entry",deleteCardRows.stream().mapToInt(Integer::intValue).toArray());
                    Label selectdeNumberLabel = this.getView().getControl(SELECTED_NUMBER_LABEL);
                    selectdeNumberLabel.setText(String.format("已选（%d/1000）", this.getModel().getEntryEntity("field_card_entry").size()));
                }
            } else {
                // With nothing selected, every card is dropped and the label reset to 0.
                // initExistFieldCard then re-adds the fieldmeta cards and sets the label to their
                // count, for example 4 for four fieldmeta entries.
                Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
                selectdeNumberLabel.setText("已选（0/1000）");
                this.getModel().deleteEntryData("field_card_entry");
                initExistFieldCard(fieldmeta);
            }
        } else {
            // Row -1 branch. Card numbers are split by selected_field_isexist into '1', the value
            // the OK button treats as a new pick, and '0', the existing fields created by
            // initExistFieldCard.
            DynamicObjectCollection fieldCardEntryData = this.getModel().getEntryEntity("field_card_entry");
            List<String> unExistFieldNumbers = fieldCardEntryData.stream()
                    .filter(dynamicObject -> dynamicObject.getString("selected_field_isexist").equals("1"))
                    .map(dynamicObject -> dynamicObject.getString("selected_field_number"))
                    .collect(Collectors.toList());
            List<String> existFieldNumbers = fieldCardEntryData.stream()
                    .filter(dynamicObject -> dynamicObject.getString("selected_field_isexist").equals("0"))
                    .map(dynamicObject -> dynamicObject.getString("selected_field_number"))
                    .collect(Collectors.toList());

            DynamicObjectCollection entFieldEntry = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
            List<Integer> needSelectRowsUnExist = new ArrayList<>(16);
            List<Integer> needSelectRowsExist = new ArrayList<>(16);
            // Maps the card numbers back to grid row indexes by scanning the current grid rows.
            for (int i = 0; i < entFieldEntry.size(); i++) {
                DynamicObject dynamicObject = (DynamicObject)entFieldEntry.get(i);
                if (unExistFieldNumbers.contains(dynamicObject.getString(FIELD_NUMBER))) {
                    needSelectRowsUnExist.add(i);
                }
                if (existFieldNumbers.contains(dynamicObject.getString(FIELD_NUMBER))) {
                    needSelectRowsExist.add(i);
                }
            }

            // When the grid state carries a non-empty selRows list, new-pick rows missing from it
            // count as deselected and their cards are removed; existing-field rows are not checked
            // against it.
            AbstractGrid.GridState entryState = ((EntryGrid) evt.getSource()).getEntryState();
            if (entryState != null && entryState.getState() != null && entryState.getState().get("selRows") != null && !((ArrayList) entryState.getState().get("selRows")).isEmpty()) {
                ArrayList<Integer> selRows = (ArrayList) entryState.getState().get("selRows");
                Set<String> needRemoveNumberSet = new HashSet<>(8);
                // Walking backward and removing by Integer object uses List.remove(Object), which
                // deletes the value rather than a position, so the indexes of entries not yet
                // visited stay valid.
                for (int n = needSelectRowsUnExist.size() - 1; n >= 0; n--) {
                    Integer integer = needSelectRowsUnExist.get(n);
                    if (!selRows.contains(integer)) {
                        needSelectRowsUnExist.remove(integer);
                        needRemoveNumberSet.add(((DynamicObject) entFieldEntry.get(integer)).getString(FIELD_NUMBER));
                    }
                }
                if (!needRemoveNumberSet.isEmpty()) {
                    Set<Integer> deleteCardRows = new HashSet<>(8);
                    for (int i = 0; i < fieldCardEntryData.size(); i++) {
                        DynamicObject dynamicObject = (DynamicObject)fieldCardEntryData.get(i);
                        String fieldNumber = dynamicObject.getString("selected_field_number");
                        if (needRemoveNumberSet.contains(fieldNumber)){
                            deleteCardRows.add(i);
                        }
                    }
                    if(!deleteCardRows.isEmpty()){
                        this.getModel().deleteEntryRows("field_card_entry",deleteCardRows.stream().mapToInt(Integer::intValue).toArray());
                    }
                }
            }
            // The union of both lists becomes the new selection with row 1 as focus; no selectRows
            // call is made when both lists are empty.
            Set<Integer> needSelectRows = new HashSet<>(16);
            needSelectRows.addAll(needSelectRowsUnExist);
            needSelectRows.addAll(needSelectRowsExist);
            if (CollectionUtils.isNotEmpty(needSelectRows)) {
                EntryGrid entFieldEntryGrid = this.getView().getControl(ENT_FIELD_ENTRY);
                entFieldEntryGrid.selectRows(needSelectRows.stream().mapToInt(Integer::intValue).toArray(), 1);
            }
        }
    }

    /**
     * Appends one card per fieldmeta entry, each marked '0' in selected_field_isexist. The label
     * is set to the card count before the append plus fieldMeta.size(). Each caller clears
     * field_card_entry first, so the label equals the fieldmeta count. Null or empty fieldMeta
     * leaves cards and label untouched.
     */
    private void initExistFieldCard(JSONArray fieldMeta) {
        if(null == fieldMeta || fieldMeta.isEmpty()) {
            return;
        }
        DynamicObjectCollection fieldCardEntryData = this.getModel().getEntryEntity("field_card_entry");
        Label selectdeNumberLabel = this.getView().getControl(SELECTED_NUMBER_LABEL);
        selectdeNumberLabel.setText(String.format("已选（%d/1000）", fieldCardEntryData.size() + fieldMeta.size()));
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String checkField = customParams.get("existField") == null ? "fieldcode" : (String) customParams.get("existField");
        // Card names come from the existFieldName key of each fieldmeta object, defaulting to
        // fieldname, while card numbers use checkField.
        String checkFieldName = customParams.get("existFieldName") == null ? "fieldname" : (String) customParams.get("existFieldName");
        DynamicObjectCollection entFieldEntryData = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
        // Collectors.toMap throws on duplicate keys, so this relies on every grid field_number
        // being distinct.
        Map<String, String> fieldTypeMap = entFieldEntryData.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString(FIELD_NUMBER), dynamicObject -> dynamicObject.getString(FIELD_TYPE)));
        for (int i = 0; i < fieldMeta.size(); i++) {
            JSONObject fieldMetaObj = fieldMeta.getJSONObject(i);
            int rowIndex = this.getModel().createNewEntryRow("field_card_entry");
            this.getModel().setValue("selected_field_name", fieldMetaObj.getString(checkFieldName), rowIndex);
            String fieldNumber = fieldMetaObj.getString(checkField);
            this.getModel().setValue("selected_field_number", fieldNumber, rowIndex);
            // A fieldmeta field absent from the grid keeps rowindex -1 and gets a null type from
            // the map.
            int gridRowIndex = -1;
            for (int n = 0; n < entFieldEntryData.size(); n++) {
                if (StringUtils.equals(fieldNumber, ((DynamicObject) entFieldEntryData.get(n)).getString(FIELD_NUMBER))) {
                    gridRowIndex = n;
                    break;
                }
            }
            this.getModel().setValue("rowindex", gridRowIndex, rowIndex);
            this.getModel().setValue("selected_field_type", fieldTypeMap.get(fieldNumber), rowIndex);
            this.getModel().setValue("selected_field_isexist", "0", rowIndex);
        }
    }


    /**
     * Only btnok is handled. With no selected rows nothing happens and the form stays open.
     * Otherwise only rows flagged '1' are returned, so fields already in fieldmeta never go back
     * to the caller, and the returned list may be empty.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
            int[] selectedRows = entFieldEntry.getEntryState().getSelectedRows();
            if (selectedRows != null && selectedRows.length > 0) {
                List<DynamicObject> selectedFieldList = new ArrayList<>(16);
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
                for (int selectedRow : selectedRows) {
                    DynamicObject entryObj = (DynamicObject) entryEntity.get(selectedRow);
                    if("1".equals(entryObj.getString(FIELD_ISEXIST))){
                        selectedFieldList.add(entryObj);
                    }
                }
                this.getView().returnDataToParent(selectedFieldList);
                this.getView().close();
            }
        }
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // deletecardentry removes the focused card and unselects the grid row stored in its
        // rowindex; a card with rowindex -1 unselects nothing. The grid selection is rewritten
        // before the card is deleted, and the label then shows the remaining card count.
        if ("deletecardentry".equals(operateKey)) {
            int selectRowIndex = this.getModel().getEntryCurrentRowIndex("field_card_entry");
            DynamicObject deletCardEntry = this.getModel().getEntryRowEntity("field_card_entry", selectRowIndex);
            EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
            int rowindex = deletCardEntry.getInt("rowindex");
            int[] selectRows = entFieldEntry.getSelectRows();
            List<Integer> newSelectRowsList = new ArrayList<>(8);
            for (int selectRow : selectRows) {
                if (rowindex != selectRow) {
                    newSelectRowsList.add(selectRow);
                }
            }
            entFieldEntry.selectRows(newSelectRowsList.stream().mapToInt(Integer::intValue).toArray(), 1);
            this.getModel().deleteEntryRow("field_card_entry", selectRowIndex);
            Label selectdeNumberLabel = this.getView().getControl(SELECTED_NUMBER_LABEL);
            int fieldCardEntrySize = this.getModel().getEntryEntity("field_card_entry").size();
            selectdeNumberLabel.setText(String.format("已选（%d/1000）", fieldCardEntrySize));
        }
        // donothing restores the opening state. The cards are cleared first so initExistFieldCard
        // counts from zero. The selection is then emptied, the existing-field rows are reselected
        // and their cards are rebuilt.
        if ("donothing".equals(operateKey)) {
            this.getModel().deleteEntryData("field_card_entry");
            EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
            entFieldEntry.selectRows(new int[0], 0);
            this.selectInitExistField();
            JSONArray fieldmeta = (JSONArray) this.getView().getFormShowParameter().getCustomParam("fieldmeta");
            this.initExistFieldCard(fieldmeta);
            Label selectdeNumberLabel = this.getView().getControl(SELECTED_NUMBER_LABEL);
            // The label is written again after initExistFieldCard so it also reads 0 when
            // fieldmeta is null, a case in which initExistFieldCard returns without touching the
            // label.
            selectdeNumberLabel.setText(String.format("已选（%d/1000）", fieldmeta == null ? 0 : fieldmeta.size()));
        }
    }

    /**
     * Rebuilds the single-select tree and the field grid for the entity key. It adds a root named
     * by the entity's display name, the property nodes from getChildNodes, and grid rows from
     * initFieldEntry.
     */
    private void initFieldTree(String entityId) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entityId);
        TreeView treeView = this.getView().getControl(FIELD_TREE);
        // init tree
        treeView.deleteAllNodes();
        treeView.setMulti(false);
        // The root's id is the entity key and it has no parent id, which filterFieldEntEntry
        // treats as showing all fields.
        TreeNode root = new TreeNode(null, entityId, main.getDisplayName().getLocaleValue(), true);
        root.setIsOpened(true);
        root.setChildren(new ArrayList<>(8));
        treeView.addNode(root);
        //选中根节点
        treeView.focusNode(root);
        // Called with a null parent id and zero flags, so first-level ids are bare property names
        // and carry no parent id.
        List<TreeNode> childNodes = getChildNodes(main, entityId, null, 0, 0);
        // add child nodes
        treeView.addNodes(childNodes);
        //初始化字段录入列表
        initFieldEntry(childNodes);
        treeView.focusNode(root);
    }

    /**
     * Turns one entity type's properties into tree nodes, recursing into entries and base data.
     * entryFalg counts entry nesting and is forced to 2 under base data, while baseDataFlag counts
     * base-data nesting. Ids and texts become dotted paths from the parent; an entry entryentity
     * holding qty yields id entryentity.qty. A property is skipped when it is not stored and has
     * no alias, when the privacy center flags it for desensitising, or when it lacks a display
     * name.
     */
    private List<TreeNode> getChildNodes(DynamicObjectType entityType, String parentId, String parentName, int entryFalg, int baseDataFlag) {
        List<TreeNode> childNodes = new ArrayList<>(8);
        entityType.getProperties().forEach(property -> {
            // 获取每一个节点的对应的属性
            // 过滤掉不存库且无别名的字段
            if (property.isDbIgnore() && StringUtils.isEmpty(property.getAlias())) {
                // Inside forEach, return only skips this property.
                return;
            }
            // 解析节点字段，过滤敏感字段
            boolean isDesensitize = PrivacyCenterServiceHelper.isDesensitizeField(property, Lang.get().toString(), "FORM", null);
            // The check uses the current language and the FORM scene; a desensitized field gets no
            // node and therefore no grid row.
            if (isDesensitize) {
                return;
            }
            // 这里开始初始化每一个单独的子节点
            TreeNode treeNode = new TreeNode();
            String name = property.getName();
            String id = name;
            // 多级子节点需要将属性名称路径拼接起来
            if (StringUtils.isNotEmpty(parentId)) {
                treeNode.setParentid(parentId);
                //处理分录、多级基础资料字段
                if (entryFalg > 0 || baseDataFlag > 0) {
                    id = parentId + "." + id;
                }
            }
            treeNode.setId(id);
            // The id is already set, but a node without a display name is discarded before it is
            // added.
            if (property.getDisplayName() == null) {
                return;
            }
            treeNode.setText(property.getDisplayName().getLocaleValue());
            // 多级子节点需要将属性名称路径拼接起来
            if (StringUtils.isNotEmpty(parentName)) {
                treeNode.setText(parentName + "." + property.getDisplayName().getLocaleValue());
            }
            // 完善节点相应的信息
            // 相对复杂的数据类型需要进行递归
            if (property instanceof IntegerProp || property instanceof LongProp || property instanceof DecimalProp) {
                treeNode.setType("NUM");
            } else if (property instanceof DateProp || property instanceof DateTimeProp) {
                treeNode.setType("DATE");
            } else if (property instanceof EntryProp) {
                treeNode.setType("REF");
                // Entries nest at most two levels. A top-level entry recurses with 1 and an entry
                // inside it recurses with 2. A third-level entry, or any entry reached under base
                // data, is dropped along with its fields.
                if (entryFalg > 1) {
                    return;
                }
                // 递归获取子节点
                List<TreeNode> nextChildNodes = getChildNodes(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), id, treeNode.getText(), entryFalg + 1, 0);
                treeNode.addChildren(nextChildNodes);
            } else if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
                treeNode.setType("REF");
                //只支持一级的基础资料字段，返回时，以基础资料+字段组合返回
                if (baseDataFlag > 0) {
                    childNodes.add(treeNode);
                    return;
                }
                //处理多选基础资料字段
                if (property instanceof MulBasedataProp) {
                    // 递归获取子节点
                    List<TreeNode> nextChildNodes = getChildNodes(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), id, treeNode.getText(), 2, baseDataFlag + 1);
                    treeNode.addChildren(nextChildNodes);
                } else {
                    // 递归获取子节点
                    List<TreeNode> nextChildNodes = getChildNodes(((DynamicComplexProperty) property).getDynamicComplexPropertyType(), id, treeNode.getText(), 2, baseDataFlag + 1);
                    treeNode.addChildren(nextChildNodes);
                }
            } else {
                // 其他类型暂时给予文本类型
                treeNode.setType("TEXT");
            }
            childNodes.add(treeNode);
        });
        return childNodes;
    }

    /**
     * Clears the cards and the grid, then writes one grid row per flattened leaf. Because both are
     * emptied first, each new row index equals the leaf's position, and those indexes are the rows
     * that get grayed. Cards for fieldmeta are built only when at least one fieldmeta field
     * matched a grid row.
     */
    private void initFieldEntry(List<TreeNode> treeNodes) {
        Label selectdeNumberLabel = this.getView().getControl(SELECTED_NUMBER_LABEL);
        selectdeNumberLabel.setText("已选（0/1000）");
        this.getModel().deleteEntryData("field_card_entry");
        this.getModel().deleteEntryData(ENT_FIELD_ENTRY);
        List<TreeNode> fieldNodeList = new ArrayList<>(16);
        treeNodes.forEach(treeNode -> this.tileTreeNode(treeNode, fieldNodeList));
        if (CollectionUtils.isNotEmpty(fieldNodeList)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            JSONArray fieldmeta = (JSONArray) customParams.get("fieldmeta");
            List<Integer> isExistRows = new ArrayList<>(8);
            String checkField = customParams.get("existField") == null ? "fieldcode" : (String) customParams.get("existField");
            for (TreeNode treeNode : fieldNodeList) {
                int newEntryRow = this.getModel().createNewEntryRow(ENT_FIELD_ENTRY);
                this.getModel().setValue(FIELD_NAME, treeNode.getText(), newEntryRow);
                this.getModel().setValue(FIELD_NUMBER, treeNode.getId(), newEntryRow);
                this.getModel().setValue(FIELD_TYPE, treeNode.getType(), newEntryRow);
                this.getModel().setValue(FIELD_PARENT, treeNode.getParentid(), newEntryRow);
                if (fieldmeta != null && fieldmeta.size() > 0) {
                    boolean isExist = false;
                    for (int i = 0; i < fieldmeta.size(); i++) {
                        JSONObject dynamicObject = fieldmeta.getJSONObject(i);
                        if (treeNode.getId().equals(dynamicObject.getString(checkField))) {
                            isExist = true;
                            break;
                        }
                    }
                    if (isExist) {
                        // Only matched rows are set to '0'; other rows keep the field_isexist
                        // value they were created with.
                        this.getModel().setValue(FIELD_ISEXIST, "0", newEntryRow);
                        isExistRows.add(newEntryRow);
                    }
                }
            }
            if (CollectionUtils.isNotEmpty(isExistRows)) {
                EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
                // Grays the existing fields; packageData separately makes them unselectable.
                entFieldEntry.setRowBackcolor("#F2F2F2", isExistRows.stream().mapToInt(Integer::intValue).toArray());
                initExistFieldCard(fieldmeta);
            }
        }
    }

    /**
     * Depth-first flattening. A REF node contributes only its descendants and other nodes are
     * added in tree order, so the grid rows follow the tree order.
     */
    private void tileTreeNode(TreeNode node, List<TreeNode> tileNodeList) {
        if ("REF".equals(node.getType())) {
            if (CollectionUtils.isNotEmpty(node.getChildren())) {
                node.getChildren().forEach(childNode -> this.tileTreeNode(childNode, tileNodeList));
            }
        } else {
            tileNodeList.add(node);
        }
    }

    // 构建表格行
    private void packageData(PackageDataEvent event) {
        // 根据行的 field_isexist 判断字段是否已存在
        boolean isExist = "0".equalsIgnoreCase(event.getRowData().get(FIELD_ISEXIST).toString());
        // 根据规则设置表体行是否可点击
        if (isExist) {
            // Rows flagged '0' get f_comment in their no-link keys and are marked unselectable,
            // which keeps fields already in fieldmeta from being picked by clicking.
            event.getNoLinkKey().add("f_comment");
            event.setCanSelectRow(false);
        }
    }

    /**
     * Reacts only to the field tree, passing the focused node's state map to filterFieldEntEntry.
     */
    @Override
    public void treeNodeClick(final TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        TreeView clickTree = (TreeView) evt.getSource();
        String treeKey = clickTree.getKey();
        Map<String, Object> focusNode = clickTree.getTreeState().getFocusNode();
        if (FIELD_TREE.equals(treeKey)) {
            this.filterFieldEntEntry(focusNode);
        }
    }

    /**
     * Filters the grid to the clicked node, then reselects every grid row whose number has a card
     * so that the selection matches the card list.
     */
    private void filterFieldEntEntry(Map<String, Object> focusNode) {
        // A focused node with no parent id, such as the root or a first-level field built by
        // getChildNodes, clears the filter so the whole grid shows.
        if (StringUtils.isNotBlank(focusNode.get("parentid"))) {
            String id = (String) focusNode.get("id");
            EntryQueryParam entryQueryParam = new EntryQueryParam();
            List<EntryFilterItemInfo> filterItems = new ArrayList<>();
            // A leaf filters on its own number. A parent filters on field_parent, which matches
            // only its direct children; leaves of a sub-entry carry the sub-entry's id and are not
            // shown.
            if (!(Boolean) focusNode.get("isParent")) {
                filterItems.add(new EntryFilterItemInfo("field_number", id, "67"));
            } else {
                filterItems.add(new EntryFilterItemInfo("field_parent", id, "67"));
            }
            entryQueryParam.setFilterItems(filterItems);
            this.getModel().filterEntry(ENT_FIELD_ENTRY, entryQueryParam);
            this.getView().updateView(ENT_FIELD_ENTRY);
        } else {
            // An empty query removes any earlier filter.
            this.getModel().filterEntry(ENT_FIELD_ENTRY, new EntryQueryParam());
            this.getView().updateView(ENT_FIELD_ENTRY);
        }
        //遍历已选中字段，在字段列表中选中
        DynamicObjectCollection fieldCardEntry = this.getModel().getEntryEntity("field_card_entry");
        DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
        Set<Integer> selectRows = new HashSet<>(16);
        for (int i = 0; i < fieldEntry.size(); i++) {
            for (DynamicObject dynamicObject : fieldCardEntry) {
                if (StringUtils.equals(dynamicObject.getString("selected_field_number"), ((DynamicObject) fieldEntry.get(i)).getString(FIELD_NUMBER))) {
                    selectRows.add(i);
                    break;
                }
            }
        }
        if (selectRows.size() > 0) {
            int[] serows = selectRows.stream().mapToInt(Integer::intValue).toArray();
            EntryGrid entFieldEntry = this.getView().getControl(ENT_FIELD_ENTRY);
            entFieldEntry.selectRows(serows, serows[0]);
        }
    }
}
