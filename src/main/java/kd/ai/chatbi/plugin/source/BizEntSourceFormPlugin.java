/*
 * Runs a two-tab wizard in which the user picks a cloud application, then one of its business
 * entities, then fields of that entity, and hands a data source description back to the parent
 * page. Opening the page fills the cloud/app tree. Clicking an app fills the entity grid. Next
 * moves to the field tab, which rebuilds the field tree and the flat field grid only when the
 * page-cache flag "selectdeEntChanged" says the chosen entity changed. Row clicks keep the
 * "field_card_entry" list in step with the field grid's selection, and the finish operation
 * assembles values and field metadata and returns them to the parent before closing. State passes
 * between handlers through model entries, grid selections and page-cache keys.
 */
package kd.ai.chatbi.plugin.source;

import com.alibaba.fastjson.JSONArray;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.enums.DataSourceIconEnum;
import kd.ai.chatbi.common.enums.ModelTypeIconEnum;
import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.common.utils.DataSourceFieldValidatorUtil;
import kd.ai.chatbi.plugin.dataset.BizEntDataSetSelectFormPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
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
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * @Description: 业务实体数据源选择-多选
 */
public class BizEntSourceFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TabSelectListener, RowClickEventListener {
    /**
     * The log category is taken from the dataset select plugin class, so this form's messages are
     * logged under that class name.
     */
    private static final Log logger = LogFactory.getLog(BizEntDataSetSelectFormPlugin.class);
    /**
     * Both trees send clicks to treeNodeClick, which tells them apart by these keys.
     */
    private static final String APP_TREE = "apptree";
    private static final String FIELD_TREE = "ent_field_tree";
    /**
     * ENT_ENTRY lists the business entities of the chosen app, and ENT_FIELD_ENTRY lists the
     * flattened leaf fields of the chosen entity.
     */
    private static final String ENT_ENTRY = "ententry";
    private static final String ENT_FIELD_ENTRY = "entfieldentry";
    private static final String ENT_NUMBER = "ent_number";
    private static final String ENT_NAME = "ent_name";
    private static final String ENT_TYPE = "ent_type";
    private static final String FIELD_NAME = "field_name";
    private static final String FIELD_NUMBER = "field_number";
    /**
     * Holds the tree parent id of each field row; filterFieldEntEntry matches on it when a parent
     * node of the field tree is clicked.
     */
    private static final String FIELD_PARENT = "field_parent";
    private static final String FIELD_TYPE = "field_type";

    // 页面参数
    private static final String BTN_NEXT = "btn_next";
    private static final String BTN_PREV = "btn_prev";
    private static final String BTN_CANCEL = "btncancel";
    private static final String BTN_FINISH = "btn_finish";
    private static final String BTN_FIELDCARD_DELETE = "btn_fieldcard_delete";
    private static final String TAB_SELECTBIZENT = "selectbizent";
    private static final String TAB_SELECTFIELD = "selectfield";
    private static final String TAB_FIELDSETTING = "fieldsetting";
    /**
     * The order of this array is the order Next and Prev step through; click moves one index
     * forward or back within it.
     */
    private static final String[] tabs = new String[]{TAB_SELECTBIZENT, TAB_SELECTFIELD};

    // 表字段
    private static final String[] DS_META_FIELD_ARRAY = {"fid", "fentryid", "fseq", "ffieldcode", "ffieldname", "fdisplayname", "ffieldtype", "findextype", "fcode"};
    /**
     * Sixteen columns for the data source insert; insertDataSource appends sixteen values in this
     * same order.
     */
    private static final String[] DATASET_FIELD_ARRAY = {"fid", "fmodifierid", "fcreatetime", "fmodifytime", "fnumber", "fstatus", "fcreatorid", "fenable", "fsourcetype", "fbizcode", "fbizname", "fcloudid", "fappid", "ftablename", "fname", "fpicture"};
    /**
     * Sixteen placeholders, one for each DATASET_FIELD_ARRAY column.
     */
    private static final String[] SYMBOL_ARRAY15 = {"?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?"};
    /**
     * Nine placeholders, one for each DS_META_FIELD_ARRAY column.
     */
    private static final String[] DS_SYMBOL_ARRAY8 = {"?", "?", "?", "?", "?", "?", "?", "?", "?"};
    /**
     * Caps the number of fields that can be selected, and is shown as the denominator of the
     * selected-count label.
     */
    private static final int MAX_FIELD_SIZE = 1000;
    public static final String ZH_CN = "zh_CN";

    private final SecureRandom random = new SecureRandom();


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 注册树控件事件  应用云树
        TreeView appTree = (TreeView) this.getView().getControl(APP_TREE);
        appTree.addTreeNodeClickListener(this);

        // 注册树控件事件  选择字段树
        TreeView entFiedlTree = (TreeView) this.getView().getControl(FIELD_TREE);
        entFiedlTree.addTreeNodeClickListener(this);

        //注册页签切换事件
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);

        addClickListeners(BTN_NEXT, BTN_FINISH, BTN_PREV, BTN_FIELDCARD_DELETE, ENT_FIELD_ENTRY);

        EntryGrid entEntry = (EntryGrid) this.getView().getControl(ENT_ENTRY);
        entEntry.addRowClickListener(this);

        EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
        entFieldEntry.addRowClickListener(this);
    }

    @Override
    public void beforeDeleteEntry(BeforeDeleteEntryEventArgs e) {
        if (e.getEntryProp() != null) {
            if (e.getEntryProp().getName().equals("ententry")) {
                // 业务实体数据删除
                logger.info("beforeDeleteEntry,dataChanged : {} ", this.getModel().getDataChanged());
                this.getModel().setDataChanged(false);
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置页面按钮隐藏
        this.getView().setVisible(false, BTN_PREV, BTN_FINISH);
        //初始应用云树
        initCloudAppTree();
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        // 获取节点
        TreeView clickTree = (TreeView) evt.getSource();
        String treeKey = clickTree.getKey();
        Map<String, Object> focusNode = clickTree.getTreeState().getFocusNode();
        if (APP_TREE.equals(treeKey)) {
            // 选择了应用
            this.getModel().setDataChanged(Boolean.FALSE);
            clearEntEntry();

            this.getModel().setDataChanged(Boolean.FALSE);
            initEntEntry(focusNode);
        } else if (FIELD_TREE.equals(treeKey)) {
            // 选择了实体树
            filterFieldEntEntry(focusNode);
        }
    }

    /**
     * The root node built in initFieldTree has a null parent id, so clicking it takes the else
     * branch and clears the filter to show every field. A leaf node filters rows whose field
     * number equals the node id, and a parent node filters rows whose stored parent equals the
     * node id. For example, clicking entry node "billentry" shows rows such as "billentry.qty".
     * The "isParent" value must be present in the focus node map, because it is unboxed here.
     */
    private void filterFieldEntEntry(Map<String, Object> focusNode) {
        if (StringUtils.isNotBlank(focusNode.get("parentid"))) {
            String id = (String) focusNode.get("id");
            EntryQueryParam entryQueryParam = new EntryQueryParam();
            List<EntryFilterItemInfo> filterItems = new ArrayList<>(16);
            if (!(boolean) focusNode.get("isParent")) {
                filterItems.add(new EntryFilterItemInfo(FIELD_NUMBER, id, "67"));
            } else {
                // 不需要查询子元素  父级节点会查父级集合
                filterItems.add(new EntryFilterItemInfo(FIELD_PARENT, id, "67"));
            }
            entryQueryParam.setFilterItems(filterItems);
            this.getModel().filterEntry(ENT_FIELD_ENTRY, entryQueryParam);
            this.getView().updateView(ENT_FIELD_ENTRY);
        } else {
            this.getModel().filterEntry(ENT_FIELD_ENTRY, new EntryQueryParam());
            this.getView().updateView(ENT_FIELD_ENTRY);
        }

        // 查询字段卡片行  在实体字段分录中选中相关字段
        DynamicObjectCollection fieldCardEntry = this.getModel().getEntryEntity("field_card_entry");
        DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
        // Each row index is added at most once, because the inner scan stops at the first matching
        // card.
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
            EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
            // Focus goes to the first index taken from the set, and only when at least one card
            // matched.
            entFieldEntry.selectRows(serows, serows[0]);
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_NEXT.equals(key)) {
            // 入参校验
            Tab currentTab = (Tab) this.getView().getControl("tabap");
            if (TAB_SELECTBIZENT.equals(currentTab.getCurrentTab())) {
                EntryGrid entEntry = (EntryGrid) this.getView().getControl(ENT_ENTRY);
                int[] selectRows = entEntry.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    this.getView().showErrorNotification("请选择一个实体");
                    evt.setCancel(true);
                    return;
                }

                // 判断选择的实体是否发生变化
                // 首次选择或实体发生变化时做标记，实体未变化时清除标记
                String cachedEntNumber = this.getPageCache().get("currentEntNumber");
                // The entity number comes from the first selected row, the same row the field tab
                // later reads.
                int currentRowIndex = selectRows[0];
                DynamicObject currentRow = this.getModel().getEntryRowEntity(ENT_ENTRY, currentRowIndex);
                String currentEntNumber = currentRow.getString(ENT_NUMBER);
                if (StringUtils.isEmpty(cachedEntNumber)) {
                    this.getPageCache().put("currentEntNumber", currentEntNumber);
                    this.getPageCache().put("selectdeEntChanged", "1");
                } else {
                    if (!currentEntNumber.equals(cachedEntNumber)) {
                        this.getPageCache().put("selectdeEntChanged", "1");
                        this.getPageCache().put("currentEntNumber", currentEntNumber);
                    } else {
                        this.getPageCache().remove("selectdeEntChanged");
                    }
                }
            }
        }

        if (BTN_FINISH.equals(key)) {
            // validateData returns true only after it has cancelled the click, in which case no
            // loading mask is shown.
            if (Boolean.TRUE.equals(validateData(evt))) {
                return;
            }
            this.getView().showLoading(new LocaleString("正在新增数据源数据，请稍后..."));
        }

        // Going back drops the change flag so the next Next decides it afresh from the selected
        // entity.
        if (BTN_PREV.equals(key)) {
            this.getPageCache().remove("selectdeEntChanged");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_NEXT.equals(key)) {
            Tab tab = (Tab) this.getControl("tabap");
            String currentTab = tab.getCurrentTab();
            // 将数组转换为列表
            List<String> tabList = Arrays.asList(tabs);
            // 获取元素的索引
            int index = tabList.indexOf(currentTab);
            if (index < tabList.size() - 1) {
                tab.activeTab(tabList.get(index + 1));
            }
        }
        if (BTN_PREV.equals(key)) {
            Tab tab = (Tab) this.getControl("tabap");
            String currentTab = tab.getCurrentTab();
            // 将数组转换为列表
            List<String> tabList = Arrays.asList(tabs);
            // 获取元素的索引
            int index = tabList.indexOf(currentTab);
            if (index > 0) {
                tab.activeTab(tabList.get(index - 1));
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // 获取当前行
        int row = evt.getRow();
        // 选择树行,还是全不选中
        String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
        if (!ENT_FIELD_ENTRY.equals(entryKey)) {
            return;
        }
        if (row != -1) {
            // 获取所选择行
            EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
            int[] selectRows = entFieldEntry.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                // 限制只能选择1000行

                if (selectRows.length > MAX_FIELD_SIZE) {
                    this.getView().showTipNotification("最多支持接入" + MAX_FIELD_SIZE + "个字段");

                    // Only the first MAX_FIELD_SIZE entries of the selection array are kept, and
                    // no row is focused.
                    entFieldEntry.selectRows(Arrays.copyOf(selectRows, MAX_FIELD_SIZE), -1);

                }
                // The selection is read again so the loops below see the truncated selection.
                int[] selectRowsNew = entFieldEntry.getSelectRows();

                // 遍历选择的子元素 将元素追加到字段卡片行中
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
                int unExistCount = 0;
                // 字段卡片行
                DynamicObjectCollection fieldCardEntry = this.getModel().getEntryEntity("field_card_entry");
                // Numbers of all currently selected fields; cards whose number is missing from
                // this set are removed below.
                HashSet<String> entFieldNumberSet = new HashSet<>(8);
                for (int selectRowIndex : selectRowsNew) {
                    DynamicObject entField = (DynamicObject) entryEntity.get(selectRowIndex);
                    // 将选择的行字段编码添加到集合中
                    entFieldNumberSet.add(entField.getString(FIELD_NUMBER));

                    boolean isExist = false;
                    for (DynamicObject dynamicObject : fieldCardEntry) {
                        // Each selected row is compared with every card, so a field already on a
                        // card is never added twice.
                        if (dynamicObject.getString("selected_field_number").equals(entField.getString(FIELD_NUMBER))) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        // Each new card stores the field grid index in rowindex, which
                        // afterDoOperation uses to restore the selection after a card is deleted.
                        int rowIndex = this.getModel().createNewEntryRow("field_card_entry");
                        String fieldName = entField.getString(FIELD_NAME);
                        this.getModel().setValue("selected_field_name", fieldName, rowIndex);
                        this.getModel().setValue("selected_field_number", entField.getString(FIELD_NUMBER), rowIndex);
                        this.getModel().setValue("rowindex", selectRowIndex, rowIndex);
                        this.getModel().setValue("selected_field_type", entField.getString(FIELD_TYPE), rowIndex);
                    }
                }

                // Read again so the pruning loop sees the cards just added.
                fieldCardEntry = this.getModel().getEntryEntity("field_card_entry");

                // 先移除未选中的字段，清理字段卡片行（倒序遍历，删除后不影响前面的行号）
                for (int i = fieldCardEntry.size() - 1; i >= 0; i--) {
                    // 取出每一行
                    DynamicObject dynamicObject = (DynamicObject) fieldCardEntry.get(i);
                    // 获取选中字段编码
                    String fieldNumber = dynamicObject.getString("selected_field_number");
                    if (!entFieldNumberSet.contains(fieldNumber)) {
                        this.getModel().deleteEntryRow("field_card_entry", i);
                    }
                }

                // Above MAX_FIELD_SIZE only the tip is shown and the label keeps its earlier text.
                // unExistCount stays 0 here, so the label shows the card count.
                int entrySize = fieldCardEntry.size();
                if (entrySize > MAX_FIELD_SIZE) {
                    this.getView().showTipNotification("最多支持接入" + MAX_FIELD_SIZE + "个字段");
                } else {
                    // 更新已选字段数量label
                    Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
                    selectdeNumberLabel.setText(String.format("已选（%d/" + MAX_FIELD_SIZE + "）", entrySize + unExistCount));
                }
            } else {
                // 取消所有行，只更新已选字段数量label为0
                Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
                selectdeNumberLabel.setText("已选（0/" + MAX_FIELD_SIZE + "）");
                // 取消所有行 删除所有字段卡片行
                this.getModel().deleteEntryData("field_card_entry");
            }
        } else {
            // 取消操作
            DynamicObjectCollection fieldCardEntryData = this.getModel().getEntryEntity("field_card_entry");
            // Collects the field numbers of all cards; every field-grid row with one of these
            // numbers is selected again, with focus index 1.
            List<String> unExistFieldNumbers = fieldCardEntryData.stream()
                    .map(dynamicObject -> dynamicObject.getString("selected_field_number"))
                    .collect(Collectors.toList());
            // 获取实体字段分录行
            DynamicObjectCollection entFieldEntry = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
            List<Integer> needSelectRows = new ArrayList<>(16);
            for (int i = 0; i < entFieldEntry.size(); i++) {
                DynamicObject dynamicObject = (DynamicObject) entFieldEntry.get(i);
                if (unExistFieldNumbers.contains(dynamicObject.getString(FIELD_NUMBER))) {
                    needSelectRows.add(i);
                }
            }
            if (CollectionUtils.isNotEmpty(needSelectRows)) {
                EntryGrid entFieldEntryGrid = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
                entFieldEntryGrid.selectRows(needSelectRows.stream().mapToInt(Integer::intValue).toArray(), 1);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("deletecardentry".equals(operateKey)) {
            // 获取行
            int selectRowIndex = this.getModel().getEntryCurrentRowIndex("field_card_entry");
            this.getModel().deleteEntryRow("field_card_entry", selectRowIndex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // After a card is deleted, the label is set to the remaining card count, the grid
        // selection is cleared, and the rows recorded in each card's rowindex are selected again.
        // This relies on the field grid not being rebuilt while cards exist; initFieldEntry clears
        // both together, so the stored indexes stay valid.
        if ("deletecardentry".equals(operateKey)) {
            // 获取字段卡片行数据
            Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
            int fieldCardEntrySize = this.getModel().getEntryEntity("field_card_entry").size();
            selectdeNumberLabel.setText(String.format("已选（%d/" + MAX_FIELD_SIZE + "）", fieldCardEntrySize));

            // 取消选中树节点行
            EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
            entFieldEntry.selectRows(new int[0], -1);

            // 选中字段卡片的对应行
            DynamicObjectCollection fieldCardEntry = this.getModel().getEntryEntity("field_card_entry");
            List<Integer> rowIndexList = new ArrayList<>(16);
            fieldCardEntry.forEach(dynamicObject -> {
                int rowindex = dynamicObject.getInt("rowindex");
                rowIndexList.add(rowindex);
            });
            if (rowIndexList.size() > 0) {
                int[] selectRowArray = rowIndexList.stream().mapToInt(Integer::intValue).toArray();
                entFieldEntry.selectRows(selectRowArray, selectRowArray[0]);

            }
        }

        // Clears all cards, resets the count label and deselects every field row, keeping the
        // three in step.
        if ("deleteselectfield".equals(operateKey)) {
            this.getModel().deleteEntryData("field_card_entry");
            // 更新已选字段数量label为0
            Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
            selectdeNumberLabel.setText("已选（0/" + MAX_FIELD_SIZE + "）");
            // 取消选中树节点行
            EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
            entFieldEntry.selectRows(new int[0], -1);
        }

        // On success, the changed flag is reset before close so beforeClosed does not prompt, and
        // the parent receives the source list, a success flag and the source type. On failure,
        // only a false success flag is returned and the page stays open. hideLoading runs on both
        // paths.
        if (BTN_FINISH.equals(operateKey)) {
            // 执行数据新增
            try {
                List<Map<String, Object>> sourceList = assembleSourceData();

                Map<String, Object> map = new HashMap<>(16);
                this.getModel().setDataChanged(false);
                map.put("dataSourceList", sourceList);
                map.put("dataSetCreateSuccess", true);
                map.put("dataSourceType", SourceTypeEnum.FORM_PAGE.getValue());
                this.getView().returnDataToParent(map);
                this.getView().close();
            } catch (Exception e) {
                this.getView().hideLoading();
                this.getView().showTipNotification("数据导入失败。");
                logger.error("BizEntDataSetSelectFormPlugin onProgress数据导入失败:{}", e.getMessage());
                Map<String, Object> map = new HashMap<>(2);
                map.put("dataSetCreateSuccess", false);
                this.getView().returnDataToParent(map);
            }
            this.getView().hideLoading();
        }
    }

    /**
     * 数据导入 组装数据源
     */
    private List<Map<String, Object>> assembleSourceData() {
        // The result is a one-element list whose map carries the data source values under
        // "dataSetCreate_dataSource" and the field metadata list under "dataSetCreate_dsMetaData".
        Map<String, Object> map = new HashMap<>(16);
        // 数据源
        Map<String, Object> dataSourceMap = assembleDataSource(map);
        // 数据源元数据
        List<Map<String, Object>> fields = assembleDsMetaData(map);

        map.put("dataSetCreate_dataSource", dataSourceMap);
        map.put("dataSetCreate_dsMetaData", fields);

        // Records in the page cache that assembly finished.
        this.getPageCache().put("insertFinishFlag", "true");

        List<Map<String, Object>> sourceList = new ArrayList<>(16);
        sourceList.add(map);
        return sourceList;
    }


    /**
     * 组装数据源数据
     *
     * @param map 返回参数数据源
     * @return 数据集
     */
    private Map<String, Object> assembleDataSource(Map<String, Object> map) {
        // Reads the code and name of the first selected entity row, which the Next check on the
        // entity tab guarantees exists. The number comes from createDataSetNumber, so this queries
        // the database. With no focused app node, cloudid, appid and tablename are single spaces;
        // otherwise they are the node's parent id, the node id and the entity code.
        EntryGrid entEntry = (EntryGrid) this.getView().getControl(ENT_ENTRY);
        int[] selectRows = entEntry.getSelectRows();
        // 名称、编码、类型
        String bizEntCode = (String) this.getModel().getValue(ENT_NUMBER, selectRows[0]);
        String bizEntName = (String) this.getModel().getValue(ENT_NAME, selectRows[0]);
        Map<String, Object> dataSourceMap = new HashMap<>(16);
        dataSourceMap.put("number", createDataSetNumber());
        dataSourceMap.put("sourcetype", SourceTypeEnum.FORM_PAGE.getValue());
        dataSourceMap.put("bizcode", bizEntCode);
        dataSourceMap.put("bizname", bizEntName);

        TreeView treeView = (TreeView) this.getControl("apptree");
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        if (focusNode == null || focusNode.isEmpty()) {
            dataSourceMap.put("cloudid", " ");
            dataSourceMap.put("appid", " ");
            dataSourceMap.put("tablename", " ");
        } else {
            // 云id
            String appId = (String) focusNode.get("id");
            String cloudId = (String) focusNode.get("parentid");
            dataSourceMap.put("cloudid", cloudId);
            dataSourceMap.put("appid", appId);
            dataSourceMap.put("tablename", bizEntCode);
        }

        // 根据实体名称生成数据源名称
        String nameNew;
        if (StringUtils.isBlank(bizEntName)) {
            nameNew = "未命名数据源";
        } else {
            // All whitespace is removed before the name is generated; for example, "Sales Order"
            // is passed on as "SalesOrder". A blank name skips generation and uses the fixed
            // default.
            String name = bizEntName.replaceAll("\\s+", "");
            nameNew = DataSourceFieldValidatorUtil.generateNextDataSourceName(name);
        }
        dataSourceMap.put("name", nameNew);

        dataSourceMap.put("picture", DataSourceIconEnum.BIZ_SOURCE.getIconPath());

        return dataSourceMap;
    }

    /**
     * 构建数据源元数据
     *
     * @param map 返回的map
     * @return 元数据
     */
    private List<Map<String, Object>> assembleDsMetaData(Map<String, Object> map) {
        // 获取选择的分录行 返回数据源数组
        EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
        int[] selectRows = entFieldEntry.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
        List<DynamicObject> selectRowsData = new ArrayList<>(16);
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(selectRow);
            selectRowsData.add(dynamicObject);
        }

        // 拼装数据，构建请求参数
        int seq = 1;
        List<Map<String, Object>> fields = new ArrayList<>(selectRowsData.size());
        for (DynamicObject selectRow : selectRowsData) {
            // 以实体字段分录编码从页面缓存取字段设置
            String fieldCode = (String) selectRow.get(FIELD_NUMBER);
            String cacheEntry = this.getPageCache().get(fieldCode);
            String disPlayName;
            String fieldType;
            String indexType;
            if (StringUtils.isNotEmpty(cacheEntry)) {
                DynamicObject cacheEntryObj = (DynamicObject) SerializationUtils.deSerializeFromBase64(cacheEntry);
                disPlayName = (String) cacheEntryObj.get("displayname");
                fieldType = (String) cacheEntryObj.get("fieldtype");
                indexType = (String) cacheEntryObj.get("indextype");
            } else {
                // 字段名称--业务数据建模字段名称
                disPlayName = (String) selectRow.get(FIELD_NAME);
                // 字段类型--实体字段分录字段的类型
                fieldType = (String) selectRow.get(FIELD_TYPE);
                indexType = "NUM".equals(selectRow.get(FIELD_TYPE)) ? "METRIC" : "DIMENSION";
            }

            Map<String, Object> dataSourceMetaMap = new HashMap<>(16);
            // 序号
            dataSourceMetaMap.put("seq", seq);
            // 字段编码
            dataSourceMetaMap.put("fieldcode", fieldCode);
            // 字段名称--业务数据建模字段名称
            dataSourceMetaMap.put("fieldname", disPlayName);
            // fieldname keeps the raw display name, while displayname and code are derived by the
            // validator utility from the name and the field code.
            dataSourceMetaMap.put("displayname", DataSourceFieldValidatorUtil.replaceFieldName(disPlayName));
            dataSourceMetaMap.put("fieldtype", fieldType);
            dataSourceMetaMap.put("indextype", indexType);
            dataSourceMetaMap.put("code", DataSourceFieldValidatorUtil.generateCode(fieldCode));
            fields.add(dataSourceMetaMap);
            seq++;
        }
        return fields;
    }

    /**
     * Caches the dataset id first so datasetDel can delete the inserted rows. Then it writes one
     * data source row with status "B" and one metadata row per selected field, all keyed by that
     * id.
     */
    private void insertData(Long datasetId) {
        // 缓存数据源id 异常处理 删除数据源和元数据
        this.getView().getPageCache().put("ods_datasetId_key_value", String.valueOf(datasetId));
        // 数据源状态
        String status = "B";
        EntryGrid entEntry = (EntryGrid) this.getView().getControl(ENT_ENTRY);
        int[] selectRows = entEntry.getSelectRows();
        String entNumber = (String) this.getModel().getValue(ENT_NUMBER, selectRows[0]);
        String entName = (String) this.getModel().getValue(ENT_NAME, selectRows[0]);
        // 新增数据源数据
        insertDataSource(datasetId, entNumber, entName, status);

        // 构建数据源元数据
        List<Object[]> dsMetaData = getDsMetaData(datasetId);
        // 新增元数据
        insertDataSourceMeta(dsMetaData);

        this.getPageCache().put("insertFinishFlag", "true");
    }

    /**
     * 新增数据源数据
     *
     * @param datasetId   数据集ID
     * @param bizEntCode  业务实体编码
     * @param bizEntName  业务实体名称
     * @param status      状态
     */
    private void insertDataSource(long datasetId, String bizEntCode, String bizEntName, String status) {
        // 插入数据源数据
        List<Object> rowList = new ArrayList<>(16);
        // Values are appended in DATASET_FIELD_ARRAY order: id, modifier, create time, modify
        // time, number, status, creator, enable 1, source type, code, name, cloud, app, table,
        // generated name and picture, sixteen in all.
        Long userId = RequestContext.get().getCurrUserId();
        rowList.add(datasetId);
        rowList.add(userId);

        rowList.add(new Date());
        rowList.add(new Date());
        rowList.add(createDataSetNumber());
        rowList.add(status);

        rowList.add(userId);
        rowList.add(1);
        rowList.add(SourceTypeEnum.FORM_PAGE.getValue());
        rowList.add(bizEntCode);
        rowList.add(bizEntName);


        TreeView treeView = (TreeView) this.getControl("apptree");
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        // Without a focused app node, the cloud, app and table columns get single spaces, the same
        // as in assembleDataSource.
        if (focusNode == null || focusNode.isEmpty()) {
            rowList.add(" ");
            rowList.add(" ");
            rowList.add(" ");
        } else {
            String appId = (String) focusNode.get("id");
            String cloudId = (String) focusNode.get("parentid");
            rowList.add(cloudId);
            rowList.add(appId);
            rowList.add(bizEntCode);
        }

        // 实体名称为空时使用默认数据源名称
        if (StringUtils.isBlank(bizEntName)) {
            bizEntName = "未命名数据源";
        }

        // The name is built the same way as in assembleDataSource, with whitespace stripped and a
        // blank name replaced by the default, so both paths produce matching names.
        String name = bizEntName.replaceAll("\\s+", "");
        String nameNew = DataSourceFieldValidatorUtil.generateNextDataSourceName(name);
        rowList.add(nameNew);
        rowList.add(DataSourceIconEnum.BIZ_SOURCE.getIconPath());

        List<Object[]> tableData1 = new ArrayList<>(4);
        tableData1.add(rowList.toArray());
        List<String> fieldStrList1 = Arrays.asList(DATASET_FIELD_ARRAY);
        List<String> symbolList1 = Arrays.asList(SYMBOL_ARRAY15);
        // Builds a single-row batch insert with one placeholder per column.
        String insertSql1 = String.format("insert into %s (%s) values (%s)", "t_cbi_datasource", String.join(",", fieldStrList1), String.join(",", symbolList1));
        DB.executeBatch(DBRoute.of("aidb"), insertSql1, tableData1);
    }

    /**
     * Produces "ds" plus the current date as yyyyMMdd plus a three-digit sequence. The highest
     * existing number containing that prefix is read, the prefix is stripped, and the rest is
     * parsed and incremented. If the highest is the prefix followed by "007", the result ends in
     * "008"; with no match it ends in "001". %03d only pads to a minimum width, so 999 plus 1
     * gives "1000".
     */
    private String createDataSetNumber() {
        // 创建日期格式化器，指定日期格式为 yyyyMMdd
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        // 获取当前日期
        String prefix = String.format("%s%s", "ds", dateFormat.format(new Date()));
        // 查询当前最大的序号
        // 数据源编码查询sql语句
        String sql = "select fnumber from t_cbi_datasource where fnumber like '%" + prefix + "%' order by fnumber desc";
        String lastNumber = DB.query(DBRoute.of("aidb"), sql, rs -> {
            if (rs.next()) {
                return rs.getString("fnumber");
            }
            return "";

        });

        // 将序号格式为三位数字符串
        String seq = "";
        if (kd.bos.util.StringUtils.isEmpty(lastNumber)) {
            seq = "001";
        } else {
            seq = lastNumber.replace(prefix, "");
            int seqNumber = Integer.parseInt(seq);
            seq = String.format("%03d", seqNumber + 1);
        }
        // 返回 ds + 日期 + 三位序号
        return String.format("%s%s", prefix, seq);
    }

    /**
     * 插入业务数据源元数据(多行方式)
     */
    private static void insertDataSourceMeta(List<Object[]> dsMetaData) {
        // 插入数据源元数据数据
        List<String> dsMetaFieldStrList = Arrays.asList(DS_META_FIELD_ARRAY);
        // Each Object[] in dsMetaData must hold nine values matching DS_META_FIELD_ARRAY, as
        // getDsMetaData builds them.
        List<String> dsSymbolList = Arrays.asList(DS_SYMBOL_ARRAY8);

        String insertSql = String.format("insert into %s (%s) values (%s)", "t_cbi_datasource_meta", String.join(",", dsMetaFieldStrList), String.join(",", dsSymbolList));
        DB.executeBatch(DBRoute.of("aidb"), insertSql, dsMetaData);
    }

    /**
     * 构建数据源元数据
     */
    private List<Object[]> getDsMetaData(Long datasetId) {
        // 获取选择的分录行 返回数据源数组
        EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
        // Uses the same selection and setting rules as assembleDsMetaData, but builds positional
        // rows: dataset id as fid, a newly generated id as fentryid, then seq, code, name, display
        // name, type, index type and code.
        int[] selectRows = entFieldEntry.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
        List<DynamicObject> selectRowsData = new ArrayList<>(16);
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(selectRow);
            selectRowsData.add(dynamicObject);
        }
        // 拼装数据，构建请求参数
        int seq = 1;
        List<Object[]> dsMetaData = new ArrayList<>(16);

        for (DynamicObject selectRow : selectRowsData) {
            // 以实体字段分录编码从页面缓存取字段设置
            String fieldCode = (String) selectRow.get(FIELD_NUMBER);
            String cacheEntry = this.getPageCache().get(fieldCode);
            String disPlayName;
            String fieldType;
            String indexType;
            if (StringUtils.isNotEmpty(cacheEntry)) {
                DynamicObject cacheEntryObj = (DynamicObject) SerializationUtils.deSerializeFromBase64(cacheEntry);
                disPlayName = (String) cacheEntryObj.get("displayname");
                fieldType = (String) cacheEntryObj.get("fieldtype");
                indexType = (String) cacheEntryObj.get("indextype");
            } else {
                // 字段名称--业务数据建模字段名称
                disPlayName = (String) selectRow.get(FIELD_NAME);
                // 字段类型--实体字段分录字段的类型
                fieldType = (String) selectRow.get(FIELD_TYPE);
                indexType = "NUM".equals(selectRow.get(FIELD_TYPE)) ? "METRIC" : "DIMENSION";
            }
            List<Object> rows = new ArrayList<>(16);
            rows.add(datasetId);

            // Each metadata row gets its own long id generated for the "cbi_datasource" type,
            // while fid holds the shared dataset id that datasetDel deletes by.
            rows.add(ORM.create().genLongId("cbi_datasource"));
            rows.add(seq);
            rows.add(fieldCode);
            rows.add(disPlayName);
            rows.add(DataSourceFieldValidatorUtil.replaceFieldName(disPlayName));
            rows.add(fieldType);
            rows.add(indexType);
            rows.add(DataSourceFieldValidatorUtil.generateCode(fieldCode));

            dsMetaData.add(rows.toArray());
            seq++;
        }
        return dsMetaData;

    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        //切换数据
        if (TAB_SELECTBIZENT.equals(tabKey)) {
            this.getView().setVisible(false, BTN_PREV);
            this.getView().setVisible(true, BTN_NEXT);
            this.getView().setVisible(false, BTN_FINISH);
            this.getView().setVisible(true, BTN_CANCEL);
        }

        if (TAB_SELECTFIELD.equals(tabKey)) {
            this.getView().setVisible(true, BTN_PREV);
            this.getView().setVisible(false, BTN_NEXT);
            this.getView().setVisible(true, BTN_FINISH);
            this.getView().setVisible(false, BTN_CANCEL);

            // 构建实体树
            // 获取实体编码
            EntryGrid entEntry = (EntryGrid) this.getView().getControl(ENT_ENTRY);
            int[] selectRows = entEntry.getSelectRows();
            String formId = (String) this.getModel().getValue(ENT_NUMBER, selectRows[0]);

            String entName = (String) this.getModel().getValue(ENT_NAME, selectRows[0]);
            this.getView().getPageCache().put("bizEnt_source_name", entName);

            // 设置选择业务实体标签
            Label entNamelabel = this.getView().getControl("ent_name_label");
            entNamelabel.setText(entName);

            initFieldTree(formId);
        }
    }

    /**
     * 完成时校验是否选择了字段
     */
    private Boolean validateData(BeforeClickEvent evt) {
        // Returns true only when it has cancelled the click because no field is selected on the
        // field tab; on any other tab it returns false without checking.
        Tab currentTab = (Tab) this.getView().getControl("tabap");
        if (TAB_SELECTFIELD.equals(currentTab.getCurrentTab())) {
            EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
            int[] selectRows = entFieldEntry.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showTipNotification("请选择至少一个字段");
                evt.setCancel(true);
                return true;
            }
        }
        return false;
    }

    /**
     * 初始化选择字段树
     */
    private void initFieldTree(String entityId) {
        // Does nothing unless the change flag is set. The root node's id is the entity number and
        // its parent is null, which filterFieldEntEntry treats as show all. The tree is
        // single-select, and the same child nodes also fill the flat field grid.
        MainEntityType main = EntityMetadataCache.getDataEntityType(entityId);
        TreeView treeView = (TreeView) this.getView().getControl(FIELD_TREE);
        // 选择的实体发生变化时才重建字段树
        String selectdeEntChanged = this.getPageCache().get("selectdeEntChanged");
        if (StringUtils.isNotEmpty(selectdeEntChanged)) {
            // 清空树绑定的数据
            treeView.deleteAllNodes();
            treeView.setMulti(false);
            TreeNode root = new TreeNode(null, entityId, main.getDisplayName().getLocaleValue(), true);
            root.setIsOpened(true);
            root.setChildren(new ArrayList<>());
            treeView.addNode(root);
            treeView.focusNode(root);

            List<TreeNode> childNodes = getChildNodes(main, entityId, null, 0, 0);
            treeView.addNodes(childNodes);

            // 初始化字段分录
            initFieldEntry(childNodes);
        }
    }

    /**
     * 递归构建树节点属性
     *
     * @param entityType    实体
     * @param parentId      父节点
     * @param entryFlage    是否分录标志 用于级别控制  为1时 只解析一级，超过1 不解析子节点，主要是控制子分录的递归属性
     * @param baseDataFlage 是否基础资料标志 用于级别控制 为1时 只解析一级
     */
    private List<TreeNode> getChildNodes(DynamicObjectType entityType, String parentId, String parentName, int entryFlage
            , int baseDataFlage) {
        // Rules for each property: skip DB-ignored ones without an alias, desensitized ones, and
        // those without a display name. Ids gain a "parent." prefix only under an entry or
        // basedata node. NUM, DATE, REF and TEXT are chosen by property class. A top-level entry
        // recurses with flag 1 and a sub-entry with flag 2, and at flag 2 entries are dropped.
        // Basedata recurses one level with entry flag 2, so nested basedata becomes a childless
        // REF node and nested entries vanish.
        List<TreeNode> childNodes = new ArrayList<>();
        //排除业务实体版本字段
        if (StringUtils.equals(parentId, "name$version")) {
            return childNodes;
        }
        entityType.getProperties().forEach(property -> {
            // 1 忽略部分字段
            if (property.isDbIgnore()) {
                if (StringUtils.isEmpty(property.getAlias())) {
                    return;
                }
            }
            // Uses the current language and the "FORM" scene to ask the privacy service whether
            // the field is desensitized; desensitized fields are left out of the tree.
            boolean isDesensitize = PrivacyCenterServiceHelper.isDesensitizeField(property, Lang.get().toString(), "FORM", null);
            if (isDesensitize) {
                return;
            }

            // 设置树节点属性
            TreeNode treeNode = new TreeNode();
            String name = property.getName();
            //父子层级关系时，ID转换处理
            String id = name;
            // Top-level properties get the entity number as parent, but with both flags at 0 their
            // id stays the bare property name, for example "billno".
            if (StringUtils.isNotEmpty(parentId)) {
                treeNode.setParentid(parentId);
                // 是否分录、 基础资料
                if (entryFlage > 0 || baseDataFlage > 0) {
                    id = parentId + "." + id;
                }
            }
            treeNode.setId(id);
            if ((property.getDisplayName() != null)) {
                treeNode.setText(property.getDisplayName().getLocaleValue());
                // Under a parent the text is prefixed, so a child of entry "Details" reads
                // "Details.Qty", which tells apart same-named fields in the flat grid.
                if (StringUtils.isNotEmpty(parentName)) {
                    treeNode.setText(parentName + "." + property.getDisplayName().getLocaleValue());
                }
            } else {
                return;
            }

            if (property instanceof IntegerProp || property instanceof LongProp || property instanceof DecimalProp) {
                treeNode.setType("NUM");
            } else if (property instanceof DateProp || property instanceof DateTimeProp) {
                treeNode.setType("DATE");
            } else if (property instanceof EntryProp) {
                treeNode.setType("REF");
                // 选择字段数据源时只展示实体字段分录的单据头和子分录字段
                if (entryFlage > 1) {
                    return;
                }

                List<TreeNode> nextChildNodes = getChildNodes(((DynamicCollectionProperty) property).
                        getDynamicCollectionItemPropertyType(), id, treeNode.getText(), entryFlage + 1, 0);
                treeNode.addChildren(nextChildNodes);
            } else if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
                treeNode.setType("REF");
                // 只解析一级
                if (baseDataFlage > 0) {
                    // Basedata reached inside a basedata expansion is kept as a REF node with no
                    // children; tileTreeNode skips REF nodes, so it appears in the tree but never
                    // in the field grid.
                    childNodes.add(treeNode);
                    return;
                }
                // 基础资料多选比较特殊
                if (property instanceof MulBasedataProp) {
                    List<TreeNode> nextChildNodes = getChildNodes(((DynamicCollectionProperty) property).
                            getDynamicCollectionItemPropertyType(), id, treeNode.getText(), 2, baseDataFlage + 1);
                    treeNode.addChildren(nextChildNodes);
                } else {
                    List<TreeNode> nextChildNodes = getChildNodes(((DynamicComplexProperty) property).
                            getDynamicComplexPropertyType(), id, treeNode.getText(), 2, baseDataFlage + 1);
                    treeNode.addChildren(nextChildNodes);
                }
            } else {
                treeNode.setType("TEXT");
            }
            childNodes.add(treeNode);

        });
        return childNodes;
    }

    /**
     * Runs only when the change flag is set: it zeroes the label, clears both the cards and the
     * field grid, then adds one row per leaf with its text, id, type and parent id. Clearing the
     * cards together with the grid keeps the rowindex values stored on cards valid.
     */
    private void initFieldEntry(List<TreeNode> treeNodeList) {
        // 选择的实体发生变化时才重建字段分录
        String selectdeEntChanged = this.getPageCache().get("selectdeEntChanged");
        if (StringUtils.isNotEmpty(selectdeEntChanged)) {
            // 把已选字段数量置 0,删除之前添加的数据实体字段行和字段卡片行数据
            Label selectdeNumberLabel = this.getView().getControl("selected_number_label");
            selectdeNumberLabel.setText("已选（0/" + MAX_FIELD_SIZE + "）");
            this.getModel().deleteEntryData("field_card_entry");
            this.getModel().deleteEntryData(ENT_FIELD_ENTRY);
            // 平铺叶子节点，只取叶子节点的数据
            List<TreeNode> fieldNodeList = new ArrayList<>(16);
            treeNodeList.forEach(treeNode -> {
                tileTreeNode(treeNode, fieldNodeList);
            });

            if (CollectionUtils.isNotEmpty(fieldNodeList)) {
                for (TreeNode treeNode : fieldNodeList) {
                    int newEntryRow = this.getModel().createNewEntryRow(ENT_FIELD_ENTRY);
                    this.getModel().setValue(FIELD_NAME, treeNode.getText(), newEntryRow);
                    this.getModel().setValue(FIELD_NUMBER, treeNode.getId(), newEntryRow);
                    this.getModel().setValue(FIELD_TYPE, treeNode.getType(), newEntryRow);
                    this.getModel().setValue(FIELD_PARENT, treeNode.getParentid(), newEntryRow);
                }
            }
        }
    }

    /**
     * 树结构平铺遍历
     * 递归遍历树节点，如果节点为REF字段 递归处理
     */
    private void tileTreeNode(TreeNode node, List<TreeNode> tileNodeList) {
        // Visits depth-first in tree order; REF nodes are never added themselves, only their
        // descendants that are not REF.
        if ("REF".equals(node.getType())) {
            if (CollectionUtils.isNotEmpty(node.getChildren())) {
                node.getChildren().forEach(childNode -> {
                    tileTreeNode(childNode, tileNodeList);
                });
            }
        } else {
            tileNodeList.add(node);
        }
    }

    /**
     * 初始化业务实体列表
     */
    private void initEntEntry(Map<String, Object> focusNode) {
        // Only app nodes carry a non-blank parent id, because cloud nodes get "", so clicking a
        // cloud leaves the grid empty. Menus the user lacks permission for and the
        // "perm_superusercard" form are dropped. Each distinct entity number is loaded from cached
        // form metadata once. A blank model type is accepted, and a non-blank one must be
        // supported. The page index is reset to 1 after filling.
        if (StringUtils.isNotBlank(focusNode.get("parentid"))) {
            String appId = (String) focusNode.get("id");
            // 获取当前用户在该应用下无权限的菜单
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            List<String> noPermMenuIds = PermissionServiceHelper.getAllNoPermMenuIdsByAppId(userId, appId);
            // 获取应用的菜单
            String appNum = AppMetadataCache.getAppNumberById(appId);
            List<AppMenuInfo> menus = AppMetadataCache.getAppMenusInfoByAppId(appNum);

            List<AppMenuInfo> hasPermMenus = new ArrayList<>(8);
            // 取有权限菜单
            if (menus != null) {
                menus.forEach(menu -> {
                    if (!noPermMenuIds.contains(menu.getId()) && !"perm_superusercard".equals(menu.getFormId())) {
                        hasPermMenus.add(menu);
                    }
                });
            }
            // 构建实体列表数据
            if (hasPermMenus.size() > 0) {
                //  过滤重复的实体编码

                Set<String> formNumSet = new HashSet<>(16);
                // 遍历 根据实体编码查询实体信息、获取菜单的实体ID查询实体信息， 绑定分录实体
                QFilter numberFilter = null;
                for (AppMenuInfo menu : hasPermMenus) {

                    String entityNumber = menu.getEntityNumber();
                    // 实体编码为空 跳过
                    if (StringUtils.isEmpty(entityNumber)) {
                        continue;
                    }
                    // 实体编码重复 跳过
                    if (formNumSet.contains(entityNumber)) {
                        continue;
                    }
                    formNumSet.add(entityNumber);

                    numberFilter = new QFilter("number", "=", entityNumber);
                    DynamicObject formMeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", numberFilter.toArray());
                    if (formMeta != null) {
                        // 根据结构化类型过滤数据
                        String modelType = formMeta.getString("modeltype");
                        // A non-blank model type must be supported by ModelTypeIconEnum; otherwise
                        // the entity is skipped and gets no row.
                        if (StringUtils.isNotEmpty(modelType) && !ModelTypeIconEnum.isSupport(modelType)) {
                            continue;
                        }
                        int newEntryRow = this.getModel().createNewEntryRow(ENT_ENTRY);
                        this.getModel().setValue(ENT_NUMBER, formMeta.getString("basedatafield.number"), newEntryRow);
                        this.getModel().setValue(ENT_NAME, formMeta.getString("basedatafield.name"), newEntryRow);
                        this.getModel().setValue(ENT_TYPE, ModelTypeIconEnum.getNameByType(modelType), newEntryRow);

                    }

                }
                // 构建完实体数据 页面标记为未修改
                this.getModel().setDataChanged(false);
                EntryGrid entEntry = (EntryGrid) this.getView().getControl(ENT_ENTRY);
                entEntry.setPageIndex(1);
            }
        }
    }

    /**
     * 清空实体列表
     */
    private void clearEntEntry() {
        this.getModel().deleteEntryData(ENT_ENTRY);
    }

    /**
     * 初始应用云树
     */
    private void initCloudAppTree() {
        // When appNum is non-empty, its app info supplies the cloud id used at the end to keep
        // only that cloud; otherwise all permitted clouds are shown.
        String appNum = "";
        logger.info("当前应用id:" + appNum);
        String currentCloudId;
        if (StringUtils.isNotEmpty(appNum)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
            if (appInfo != null) {
                currentCloudId = appInfo.getCloudId();
            } else {
                currentCloudId = "";
            }
        } else {
            currentCloudId = "";
        }
        String langName = RequestContext.get().getLang().name();
        // 使用平台门户的工具类
        PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(logger, this.getView());
        // The result is an array of groups, and each group's items are maps with an "iscloud"
        // flag. Cloud items become root nodes keyed by id, and only the first group's cloud starts
        // open. App items are attached under the cloud named by their "cloudid", with the app
        // number stored as node data.
        JSONArray resultApps = portalUtil.getUserHasPerApp();
        // 获取结果数据
        if (resultApps != null && !resultApps.isEmpty()) {
            List<TreeNode> appList = new ArrayList<>(10);
            // 查询结果组装成树形
            Map<String, TreeNode> cloudNodeMap = new LinkedHashMap<>(10);
            for (int i = 0; i < resultApps.size(); i++) {
                // 获取每个分组，分组中有iscloud参数，如果引用为iscloud->true,则是云信息，为false则为应用信息
                JSONArray cloudAppItem = (JSONArray) resultApps.get(i);
                for (int j = 0; j < cloudAppItem.size(); j++) {
                    Object item = cloudAppItem.get(j);
                    Map<String, Object> itemMap = null;
                    if (item instanceof Map) {
                        itemMap = (Map<String, Object>) item;
                    }
                    if (itemMap != null) {
                        Boolean isCloud = (Boolean) itemMap.get("iscloud");
                        // 判断是否是云信息
                        if (isCloud != null && isCloud) {
                            String id = itemMap.get("id") == null ? null : itemMap.get("id").toString();
                            Map nameMap = (Map) itemMap.get("name");
                            // Names are read in the current language, falling back to zh_CN when
                            // the current language has no entry.
                            String tempAppid = nameMap.get(langName) == null ? nameMap.get(ZH_CN).toString() : nameMap.get(langName).toString();
                            // 不是空需要处理
                            if (StringUtils.isEmpty(id) || StringUtils.isEmpty(tempAppid)) {
                                // break, not continue: a cloud item with an empty id or name ends
                                // processing of the rest of its group.
                                break;
                            }
                            TreeNode cloudNode = new TreeNode();
                            //云节点信息处理
                            cloudNode.setId(id);
                            cloudNode.setText(tempAppid);
                            cloudNode.setParentid("");
                            if (i == 0) {
                                cloudNode.setIsOpened(true);
                            } else {
                                cloudNode.setIsOpened(false);
                            }
                            cloudNodeMap.put(id, cloudNode);
                        } else {   // 应用列表信息

                            String id = itemMap.get("cloudid") == null ? null : itemMap.get("cloudid").toString();
                            String tempAppNum = itemMap.get("number") == null ? null : itemMap.get("number").toString();
                            String tempAppid = itemMap.get("id") == null ? null : itemMap.get("id").toString();
                            // 应用名称
                            Map<String, String> nameMap = (Map<String, String>) itemMap.get("name");
                            String name = nameMap.get(langName) == null ? nameMap.get(ZH_CN) : nameMap.get(langName);
                            // 不是空处理，应用必须属于云，应用不能为空
                            if (StringUtils.isEmpty(id) || StringUtils.isEmpty(tempAppNum) || StringUtils.isEmpty(name)) {
                                continue;
                            }
                            // 此处如果不是同一个应用，需要跳过
                            if (StringUtils.isNotEmpty(appNum) && !appNum.equals(tempAppNum)) {
                                continue;
                            }
                            TreeNode appNode = new TreeNode();
                            appNode.setId(tempAppid);
                            appNode.setText(name);
                            appNode.setParentid(id);
                            appNode.setIsOpened(false);
                            appNode.setChildren((List<TreeNode>) null);
                            appNode.setData(tempAppNum);
                            // Expects the app's cloud to have been put in the map by an earlier
                            // item, since the lookup result is used at once.
                            TreeNode currCloudNode = cloudNodeMap.get(id);
                            currCloudNode.addChild(appNode);
                            cloudNodeMap.put(id, currCloudNode);
                        }
                    }
                }
            }
            List<TreeNode> cloudNodeList = new ArrayList<>(cloudNodeMap.values());
            // 剔除没有包含明细应用的云环境
            cloudNodeList = cloudNodeList.stream().filter(a -> CollectionUtils.isNotEmpty(a.getChildren())).collect(Collectors.toList());

            TreeView tree = (TreeView) this.getView().getControl(APP_TREE);
            // 当前应用的云id不为空，只展示当前云，否则不需要处理
            if (StringUtils.isNotEmpty(currentCloudId)) {
                if (cloudNodeList != null && cloudNodeList.size() > 0) {
                    cloudNodeList = cloudNodeList.stream().filter(a -> a.getId().equals(currentCloudId) && CollectionUtils.isNotEmpty(a.getChildren())).collect(Collectors.toList());
                }
            }

            tree.addNodes(cloudNodeList);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "没有获取到应用", "QuickLaunchConfigPlugin_5", "bos-portal-plugin"));
        }
    }

    /**
     * 数据源删除，删除新增的数据源及数据源实体
     */
    private void datasetDel() {
        // Returns when no dataset id was cached. Otherwise it deletes the data source row and the
        // metadata rows, both matched on fid, which getDsMetaData filled with the dataset id.
        if (this.getView().getPageCache().get("ods_datasetId_key_value") == null) {
            return;
        }
        long datasetId = Long.parseLong(this.getView().getPageCache().get("ods_datasetId_key_value"));
        String deleteSql1 = String.format("DELETE FROM %s WHERE fid = %s", "t_cbi_datasource", datasetId);
        DB.execute(DBRoute.of("aidb"), deleteSql1);

        String deleteSql3 = String.format("DELETE FROM %s WHERE fid = %s", "t_cbi_datasource_meta", datasetId);
        DB.execute(DBRoute.of("aidb"), deleteSql3);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // 页面关闭前，判断页签是否是在选择实体和选择字段，这两个页签若已选择数据 弹出提示
        Tab tab = (Tab) this.getControl("tabap");
        String currentTab = tab.getCurrentTab();

        boolean dataChanged = this.getModel().getDataChanged();
        if (Boolean.TRUE.equals(dataChanged) && (TAB_SELECTBIZENT.equals(currentTab) || TAB_SELECTFIELD.equals(currentTab))) {
            DynamicObjectCollection fieldCardEntry = this.getModel().getEntryEntity("field_card_entry");
            // 页面手动关闭
            String isConfirmClose = this.getView().getPageCache().get("isConfirmClose");
            if (fieldCardEntry != null && fieldCardEntry.size() > 0 && !"true".equals(isConfirmClose)) {
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("callBack_save", this);
                String msg = "检测到您有更改内容，是否不保存直接退出？";
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                e.setCancel(true);
            }

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // 获取交互的结果信息
        MessageBoxResult result = evt.getResult();
        // 交互成功
        if (result == MessageBoxResult.Yes) {
            String actionId = evt.getCallBackId();
            if (actionId.equals("callBack_save")) {
                this.getView().getPageCache().put("isConfirmClose", "true");
                // 页面手动触发关闭
                this.getView().close();
            }
        }
    }
}
