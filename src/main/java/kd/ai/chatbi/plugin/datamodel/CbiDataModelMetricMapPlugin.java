/*
 * Drives a form that maps a data model's metrics and dimensions onto data sources. Each row of the
 * date-type entry picks a data source. That source's "fieldmeta" rows supply the dimensions and
 * metrics on offer. From them the plugin rebuilds the dimension entry and tree, the metric tree
 * and the sub-caliber rows of each metric. Metrics are matched throughout by the composite key
 * "<data source pk>:<field code>", which is also the metric tree node id. Modal child forms report
 * back through closedCallBack under the action id given when they open, and the page cache keeps
 * the focused metric id across tree rebuilds.
 */
package kd.ai.chatbi.plugin.datamodel;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.chatbi.common.DataModelMetricMapUtil;
import kd.ai.chatbi.common.enums.DateAggregationEnum;
import kd.ai.chatbi.common.enums.MetricMapEnum;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.utils.DateFormatUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One instance listens to both trees, the data-source F7, the two entry grids, the panel buttons
 * and the search box. All of these are wired in registerListener, and every handler below depends
 * on that wiring.
 */
public class CbiDataModelMetricMapPlugin extends AbstractFormPlugin implements TreeNodeClickListener, AfterF7SelectListener, BeforeF7SelectListener, CellClickListener, SearchEnterListener {
    private static final String DATA_MODEL = "cbi_agent_datamodel";
    private static final String METRIC_MAP = "cbi_datamodel_metricmap";
    /**
     * Used only in closedCallBack, to turn the loosely typed return data of child forms into typed
     * maps and lists.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final String FIELD_META = "fieldmeta";
    private static final String CBI_DATASOURCE = "cbi_datasource";
    private static final String CBI_METRIC_RENAME = "cbi_metric_rename";
    private static final String DISPLAY_NAME = "displayname";
    /**
     * Page-cache key for the id of the metric node last clicked. updateMetricTreeByMetrics reads
     * it to refocus that node after it rebuilds the tree.
     */
    private static final String FOCUS_METRIC_ID_CACHE = "focusMetricIdCache";
    private static final String SEARCH = "searchindicator";
    /**
     * Display name that setDateTypeEntity looks for in a data source's field metadata when it
     * picks the date field automatically.
     */
    private static final String DATE_FIELD = "日期";
    private static final String FIELD_CODE = "fieldcode";
    private static final String INDEX_TYPE = "indextype";
    private static final String DIMENSIONS = "DIMENSION";
    private static final String METRIC = "METRIC";
    private static final String DATA_MODEL_CONTROL = "datamodel";
    /**
     * Operator code passed to every EntryFilterItemInfo built in this class. Both the sub-caliber
     * filter and the dimension filter use it.
     */
    protected static final String FILTER_EQUAlS = "67";
    private static final String SAVE = "save";
    private static final String DELETE_METRIC = "deletemetric";
    private static final String ADD_METRIC = "addmetric";
    private static final String RENAME = "rename";
    private static final String CBI_DATAMODEL_ADDMETRIC = "cbi_datamodel_addmetric";
    private static final String DAY = "DAY";
    private static final String MONTH = "MONTH";
    private static final String YEAR = "YEAR";
    private static final String SYSTEM_CALCULATE = "SYSTEM_CALCULATE";
    /**
     * Custom-param key under which updateMetricTreeByMetrics stores the metric tree root.
     * afterBindData reads it back to focus the first metric.
     */
    private static final String METRIC_TREE_CACHE = "MetricTreeCache";
    private static final String DIMENSION_TREE_CACHE = "DimensionTreeCache";
    /**
     * Id of the extra dimension tree node. Clicking it filters the dimension entry to DATE rows
     * rather than to one dimension name.
     */
    private static final String AGGREGATION_DATE = "aggregationDate";
    /**
     * Several of these keys share a value with other constants ("displayname", "fieldcode"). They
     * therefore read and write the same entry of the maps exchanged with child forms.
     */
    protected static final String ACCESS_VALUE_COLUMN = "displayname";
    protected static final String ACCESS_VALUE_LIST = "accessValueList";
    protected static final String IS_MULTI_SELECT = "ismul";
    protected static final String ACCESS_VALUE_KEY = "displayname";
    protected static final String ACCESS_VALUE_FIELD_NAME = "fieldname";
    protected static final String ACCESS_VALUE_FIELD_TYPE = "fieldtype";
    protected static final String ACCESS_VALUE_VAL = "fieldcode";
    protected static final String ACCESS_VALUE_ID = "id";
    protected static final String ACCESS_VALUE_TABLE_NAME = "name";
    protected static final String ROW = "row";
    protected static final String RETURN_DATA = "returnData";
    /**
     * Action ids for the access-value form. closedCallBack uses them to tell which cell the
     * returned choice belongs to.
     */
    private static final String DATE_FIELD_TYPE_CALLBACK = "dateFieldTypeCallBack";
    private static final String ACCESS_MODE_CALLBACK = "accessModeCallback";
    /**
     * Values stored under DIMENSION_TYPE. getAllDimensions assigns them, updateDimensionTree and
     * saveFlatDimensionEntry read them.
     */
    private static final String DIMENSION_TYPE_DATE = "DATE";
    private static final String DIMENSION_TYPE_NORMAL = "NORMAL";
    private static final String DIMENSION_TYPE = "dimensionType";

    /**
     * The data-source F7 gets both select listeners. The before listener narrows the list, and the
     * after listener fills in the row's date columns.
     */
    @Override
    public void registerListener(EventObject e) {
        TreeView dimensionTree = this.getView().getControl(MetricMapEnum.DIMENSION_TREE.getKey());
        dimensionTree.addTreeNodeClickListener(this);
        TreeView indicatorTree = this.getView().getControl(MetricMapEnum.INDICATOR_TREE.getKey());
        indicatorTree.addTreeNodeClickListener(this);
        BasedataEdit prodVerF7 = this.getView().getControl(MetricMapEnum.DATASOURCE_NAME.getKey());
        prodVerF7.addAfterF7SelectListener(this);
        prodVerF7.addBeforeF7SelectListener(this);

        // Both grids report to the same cellClick, which tells them apart only by the clicked
        // field key.
        EntryGrid dataset = this.getControl(MetricMapEnum.DATE_TYPE_ENTITY.getKey());
        dataset.addCellClickListener(this);
        EntryGrid subcaliber = this.getControl(MetricMapEnum.SUB_CALIBER.getKey());
        subcaliber.addCellClickListener(this);
        this.addClickListeners(MetricMapEnum.BTN_SOURCE_AND_DATE.getKey(), MetricMapEnum.BTN_DIMENSION.getKey(), MetricMapEnum.BTN_METRIC.getKey(), MetricMapEnum.BTN_ALL.getKey());
        Search search = this.getView().getControl(SEARCH);
        search.addEnterListener(this);
    }

    /**
     * Builds both trees before binding, so afterBindData can focus a node in the metric tree.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
        Map<String, Object> data = (Map<String, Object>) showParameter.getCustomParam("data");

        // getAllDimensions tags each map with its dimension type, and updateDimensionTree needs
        // that tag to pick the NORMAL dimensions.
        List<Map<String, Object>> allDimensions = this.getAllDimensions();
        if (allDimensions != null) {
            this.updateDimensionTree(allDimensions);
        } else {
            this.updateDimensionTree(Collections.emptyList());
        }
        this.updateMetricTree();
    }

    /**
     * Focuses the first metric under the cached root and shows its sub-calibers. It then clears
     * the dirty flag so this programmatic setup does not count as a user edit.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeNode root = (TreeNode) this.getView().getFormShowParameter().getCustomParam(METRIC_TREE_CACHE);
        if (root != null && !root.getChildren().isEmpty()) {
            TreeNode child = (TreeNode) root.getChildren().get(0);
            TreeView treeView = this.getControl(MetricMapEnum.INDICATOR_TREE.getKey());
            treeView.focusNode(child);

            // Passes the tree state's focus-node map because filterIndicatorEntry reads its "id"
            // entry, not a TreeNode.
            this.filterIndicatorEntry(treeView.getTreeState().getFocusNode());
        }
        // Without this, the entry filtering and the values set while binding would leave the model
        // marked as changed.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Each panel button shows its own panel and hides the other two. BTN_ALL shows all three and
     * hides none.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String itemKey = ((Control) evt.getSource()).getKey();
        if (MetricMapEnum.BTN_ALL.getKey().equals(itemKey)) {
            this.flexSwitch(Arrays.asList(MetricMapEnum.BTN_SOURCE_AND_DATE.getTableKey(), MetricMapEnum.BTN_DIMENSION.getTableKey(), MetricMapEnum.BTN_METRIC.getTableKey()), Collections.emptyList());
        } else if (MetricMapEnum.BTN_SOURCE_AND_DATE.getKey().equals(itemKey)) {
            this.flexSwitch(Collections.singletonList(MetricMapEnum.BTN_SOURCE_AND_DATE.getTableKey()), Arrays.asList(MetricMapEnum.BTN_DIMENSION.getTableKey(), MetricMapEnum.BTN_METRIC.getTableKey()));
        } else if (MetricMapEnum.BTN_DIMENSION.getKey().equals(itemKey)) {
            this.flexSwitch(Collections.singletonList(MetricMapEnum.BTN_DIMENSION.getTableKey()), Arrays.asList(MetricMapEnum.BTN_SOURCE_AND_DATE.getTableKey(), MetricMapEnum.BTN_METRIC.getTableKey()));
        } else if (MetricMapEnum.BTN_METRIC.getKey().equals(itemKey)) {
            this.flexSwitch(Collections.singletonList(MetricMapEnum.BTN_METRIC.getTableKey()), Arrays.asList(MetricMapEnum.BTN_SOURCE_AND_DATE.getTableKey(), MetricMapEnum.BTN_DIMENSION.getTableKey()));
        }

    }

    /**
     * A null or empty list is skipped, so setVisible is never called with an empty key array.
     */
    private void flexSwitch(List<String> appear, List<String> disappear) {
        if (appear != null && !appear.isEmpty()) {
            this.getView().setVisible(true, appear.toArray(new String[0]));
        }

        if (disappear != null && !disappear.isEmpty()) {
            this.getView().setVisible(false, disappear.toArray(new String[0]));
        }

    }

    /**
     * Runs the form-side work before the platform executes the operation. For save, duplicate
     * metric names cancel the operation, so nothing is persisted.
     */
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        switch (opKey) {
            case SAVE:

                if (!this.checkMetricDuplicate()) {
                    args.setCancel(true);
                    return;
                }
                // Brings the flat dimension entry in line with the current dimensions before the
                // platform saves the model.
                this.save();
                break;

            case DELETE_METRIC:

                this.deleteMetric();
                break;

            case ADD_METRIC:
                this.addMetric();
                break;
            case RENAME:
                this.rename();
                break;
        }

    }

    /**
     * Returns false when two or more metric rows share a name. For example, names [A, B, A] give A
     * a frequency of 2, so the tip lists A once and save is cancelled.
     */
    private boolean checkMetricDuplicate() {

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MetricMapEnum.INDICATOR_ENTITY.getKey());
        List<String> names = entryEntity.stream().map((dynamicObject) -> dynamicObject.getString(MetricMapEnum.INDICATOR_NAME.getKey())).collect(Collectors.toList());

        // Collections.frequency rescans the whole list for each name, so the check grows with the
        // square of the row count. Collecting into a set lists each duplicate once.
        Set<String> duplicateNames = names.stream().filter((name) -> Collections.frequency(names, name) > 1).collect(Collectors.toSet());

        if (duplicateNames.size() > 0) {
            // The tip is shown on the parent view, not on this form.
            this.getView().getParentView().showTipNotification("以下指标名称重复，请修改：" + String.join("、", duplicateNames) + "。");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Turns the selected metric nodes other than the root into maps of {origin: node text, id:
     * composite key}. It also collects every current metric name and opens the rename form. The
     * result comes back in closedCallBack under CBI_METRIC_RENAME.
     */
    private void rename() {
        TreeView metricTree = (TreeView) this.getView().getControl(MetricMapEnum.INDICATOR_TREE.getKey());
        List<Map<String, Object>> selectedNodes = metricTree.getTreeState().getSelectedNodes();
        if (selectedNodes != null && !selectedNodes.isEmpty()) {
            // The root node is dropped so it is never offered for renaming. If only the root was
            // selected, the same tip is shown as for no selection.
            List<Map<String, Object>> chosenMetric = selectedNodes.stream().filter(map -> !map.get(ACCESS_VALUE_ID).equals("root")).map(map -> {
                Map<String, Object> metric = new HashMap(4);
                metric.put("origin", map.get("text"));
                metric.put(ACCESS_VALUE_ID, map.get(ACCESS_VALUE_ID));
                return metric;
            }).collect(Collectors.toList());

            if (chosenMetric.isEmpty()) {
                this.getView().showTipNotification("请先选择要修改的指标");
            } else {
                DynamicObjectCollection dateType = this.getModel().getEntryEntity(MetricMapEnum.INDICATOR_ENTITY.getKey());
                // Stays an empty set when the metric entry has no rows, so the rename form always
                // receives a non-null set.
                Set<String> allMetric = new HashSet(4);
                if (dateType != null && !dateType.isEmpty()) {
                    allMetric = (Set) dateType.stream().map((dynamicObject) -> dynamicObject.getString(MetricMapEnum.INDICATOR_NAME.getKey())).collect(Collectors.toSet());
                }

                this.openRenameForm(chosenMetric, allMetric);
            }
        } else {
            this.getView().showTipNotification("请先选择要修改的指标");
        }

    }

    /**
     * Modal form whose close callback carries CBI_METRIC_RENAME as its action id. closedCallBack
     * routes it to updateMetricName.
     */
    private void openRenameForm(List<Map<String, Object>> chosenMetric, Set<String> allMetric) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(CBI_METRIC_RENAME);
        parameter.setCloseCallBack(new CloseCallBack(this, CBI_METRIC_RENAME));
        parameter.setCustomParam("chosenMetric", chosenMetric);
        parameter.setCustomParam("allMetric", allMetric);
        this.getView().showForm(parameter);
    }

    /**
     * Refreshes the view first, then syncs the flat dimension entry, which is rebuilt from the
     * date-type and data-source rows.
     */
    private void save() {

        this.getView().updateView();
        this.saveFlatDimensionEntry();
    }

    /**
     * Syncs the flat dimension entry with the current dimensions by the key "name:type". For
     * example, current {Region:NORMAL, Day:DATE} against rows {Region:NORMAL, City:NORMAL} deletes
     * City, adds Day:DATE and keeps Region untouched.
     */
    private void saveFlatDimensionEntry() {
        List<Map<String, Object>> allDimensions = this.getAllDimensions();
        // An empty or missing dimension list returns here, so existing flat rows are kept rather
        // than cleared.
        if (allDimensions == null) {
            return;
        }
        if (allDimensions.isEmpty()) {
            return;
        }
        Set<String> fieldName = allDimensions.stream().map(map -> map.get(DISPLAY_NAME).toString() + ":" + map.get(DIMENSION_TYPE)).collect(Collectors.toSet());

        DynamicObjectCollection flatDimension = this.getModel().getEntryEntity(MetricMapEnum.FLAT_DIMENSIONS.getKey());

        Set<String> exists = (flatDimension.stream().map((dynamicObject) -> {
            return dynamicObject.getString(MetricMapEnum.FLAT_DIMENSION_NAME.getKey()) + ":" + dynamicObject.getString(MetricMapEnum.DIMENSION_TYPE.getKey());
        })).collect(Collectors.toSet());

        Set<String> news = (fieldName.stream().filter((e) -> {
            return !exists.contains(e);
        })).collect(Collectors.toSet());
        Set<String> deletes = (exists.stream().filter((e) -> {
            return !fieldName.contains(e);
        })).collect(Collectors.toSet());
        if (deletes.size() > 0) {
            // Row indexes are all computed from the entry as it stands before any deletion and are
            // then removed in one call.
            int[] deleteRows = IntStream.range(0, flatDimension.size()).filter((i) -> deletes.contains(this.getModel().getValue(MetricMapEnum.FLAT_DIMENSION_NAME.getKey(), i).toString() + ":" + this.getModel().getValue(MetricMapEnum.DIMENSION_TYPE.getKey(), i))).toArray();
            this.getModel().deleteEntryRows(MetricMapEnum.FLAT_DIMENSIONS.getKey(), deleteRows);
        }

        if (news.size() > 0) {
            // Only the first new row index is used, and the rest are addressed as beginRow + i.
            // This relies on the new rows being contiguous at the end.
            int beginRow = this.getModel().batchCreateNewEntryRow(MetricMapEnum.FLAT_DIMENSIONS.getKey(), news.size())[0];
            ArrayList<String> newsList = new ArrayList(news);
            IntStream.range(0, news.size()).forEach((i) -> {
                // Each set element is split back into the display name and the dimension type that
                // were joined with ':' above.
                String[] nameNType = newsList.get(i).split(":");
                this.getModel().setValue(MetricMapEnum.FLAT_DIMENSION_NAME.getKey(), nameNType[0], i + beginRow);
                this.getModel().setValue(MetricMapEnum.DIMENSION_TYPE.getKey(), nameNType[1], i + beginRow);
            });
        }
    }

    /**
     * Offers only the metrics of the chosen data sources that are not yet in the metric entry. It
     * matches them by "data source pk:field code", the same key used by the metric tree.
     */
    private void addMetric() {
        List<Map<String, Object>> allIndicators = this.getAllIndicators();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MetricMapEnum.INDICATOR_ENTITY.getKey());
        // Every metric row must have its data source set, because getPkValue is called on it
        // without a null check.
        Set<String> existIndicator = (Set) entryEntity.stream().map((dynamicObject) -> {
            return ((DynamicObject) dynamicObject.getDynamicObject(MetricMapEnum.INDICATOR_JOIN_DS.getKey())).getPkValue() + ":" + dynamicObject.getString(MetricMapEnum.INDICATOR_KEY.getKey());
        }).collect(Collectors.toSet());
        if (allIndicators == null) {
            this.getView().showTipNotification("当前数据模型中不存在指标。");
        } else {
            List<Map<String, Object>> collect = allIndicators.stream().filter((map) -> !existIndicator.contains(map.get(ACCESS_VALUE_ID).toString() + ":" + map.get(FIELD_CODE))).collect(Collectors.toList());
            // The add form opens even when every metric is already present, in which case it
            // receives an empty list.
            this.openAddMetricForm(collect);
        }
    }


    /**
     * Deletes the metric rows and sub-caliber rows whose composite key is among the selected node
     * ids, then rebuilds the metric tree. The root id "root" contains no ':' and so matches no
     * row.
     */
    private void deleteMetric() {

        TreeView metricTree = (TreeView) this.getView().getControl(MetricMapEnum.INDICATOR_TREE.getKey());
        List<String> selectedNodeId = metricTree.getTreeState().getSelectedNodeId();
        HashSet<String> ids = new HashSet(selectedNodeId);
        DynamicObjectCollection dateType = this.getModel().getEntryEntity(MetricMapEnum.INDICATOR_ENTITY.getKey());
        DynamicObjectCollection subcailber = this.getModel().getEntryEntity(MetricMapEnum.SUB_CALIBER.getKey());
        // With no metric rows at all, the sub-caliber entry is left untouched too.
        if (dateType != null && !dateType.isEmpty()) {
            int[] deleteIds = IntStream.range(0, dateType.size()).filter((i) -> {
                // Builds the same "pk:field code" form as the metric tree node ids, so a selected
                // node matches exactly its own row.
                String s = ((DynamicObject) this.getModel().getValue(MetricMapEnum.INDICATOR_JOIN_DS.getKey(), i)).getPkValue().toString() + ":" + this.getModel().getValue(MetricMapEnum.INDICATOR_KEY.getKey(), i).toString();
                return ids.contains(s);
            }).toArray();
            int[] subcalierDeleteIds = IntStream.range(0, subcailber.size()).filter((i) -> {
                // Sub-caliber rows are matched by their own data-source id and joined metric code.
                // All aggregation rows created for a metric are therefore removed along with it.
                String s = this.getModel().getValue(MetricMapEnum.SUBCALIBER_DSID.getKey(), i).toString() + ":" + this.getModel().getValue(MetricMapEnum.JOIN_METRIC.getKey(), i).toString();
                return ids.contains(s);
            }).toArray();

            // Both index arrays were computed before either delete, and each refers only to its
            // own entry, so the first delete does not shift the second.
            this.getModel().deleteEntryRows(MetricMapEnum.INDICATOR_ENTITY.getKey(), deleteIds);
            this.getModel().deleteEntryRows(MetricMapEnum.SUB_CALIBER.getKey(), subcalierDeleteIds);
            this.updateMetricTree();
        }
    }

    /**
     * After a successful save, marks the custom "data" param as no longer new and tells the
     * parent, through its page cache, that the metric map has no unsaved changes. It then
     * refreshes the model cache.
     */
    public void afterDoOperation(AfterDoOperationEventArgs after) {
        super.afterDoOperation(after);
        String opKey = FormUtils.getOpKey(after);
        if (SAVE.equals(opKey) && after.getOperationResult().isSuccess()) {
            // Assumes the opener passed a "data" map. Writing it back keeps the updated flag in
            // the show parameter.
            Map<String, Object> data = (Map) this.getView().getFormShowParameter().getCustomParam("data");
            data.put("isNew", false);
            this.getView().getFormShowParameter().setCustomParam("data", data);
            this.getView().getParentView().getPageCache().put("datamodel_detail_metricmap_changed", "false");
            this.getModel().updateCache();
        }
    }

    /**
     * Once date-type rows are gone, the dimension entry and tree are rebuilt from the data sources
     * that remain.
     */
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String name = e.getEntryProp().getName();
        if (MetricMapEnum.DATE_TYPE_ENTITY.getKey().equals(name)) {
            this.updateDimensionDetail();
        }

    }

    /**
     * Must run before deletion, because updateIndicatorDetail reads the data source of each row
     * being deleted. After deletion those rows could no longer be read.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        String name = e.getEntryProp().getName();
        if (MetricMapEnum.DATE_TYPE_ENTITY.getKey().equals(name)) {
            int[] rowIndexs = e.getRowIndexs();

            this.updateIndicatorDetail(rowIndexs);
        }

    }

    /**
     * Changing a row's data source rebuilds the dimensions so they follow the new source's field
     * metadata.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (MetricMapEnum.DATASOURCE_NAME.getKey().equals(name)) {
            this.updateDimensionDetail();
        }

    }

    /**
     * A dimension node filters the dimension entry by its id. A metric node is remembered in the
     * page cache, and its sub-calibers and related dimensions are then shown.
     */
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        TreeView clickTree = (TreeView) evt.getSource();
        String treeKey = clickTree.getKey();
        Map<String, Object> focusNode = clickTree.getTreeState().getFocusNode();
        if (MetricMapEnum.DIMENSION_TREE.getKey().equals(treeKey)) {
            this.filterDimensionEntry(focusNode.get(ACCESS_VALUE_ID).toString());
        } else if (MetricMapEnum.INDICATOR_TREE.getKey().equals(treeKey)) {
            String focusId = focusNode.get(ACCESS_VALUE_ID).toString();
            // Cached so a later rebuild of the metric tree can refocus this node instead of the
            // first one.
            this.getView().getPageCache().put(FOCUS_METRIC_ID_CACHE, focusId);
            this.filterIndicatorEntry(focusNode);
        }

    }

    /**
     * For the root, only the related-dimension entry is cleared, and the sub-caliber filter stays
     * as it was. For a metric, the data source name fills DB_SOURCE, the sub-caliber entry is
     * narrowed and the related dimensions are rebuilt.
     */
    private void filterIndicatorEntry(Map<String, Object> focusNode) {
        if (focusNode.get(ACCESS_VALUE_ID).toString().equals("root")) {
            this.getModel().deleteEntryData(MetricMapEnum.RELEVANT_DIMENSION.getKey());
        } else {
            // metric node ids have the form "<datasource id>:<field code>"
            String[] ids = focusNode.get(ACCESS_VALUE_ID).toString().split(":");
            // For example, "1001:amount" gives data source id "1001" and field code "amount".
            String id = ids[0];
            String fieldCode = ids[1];
            // Loads only the "name" property of the data source, through the cache, since nothing
            // else is read.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(id), CBI_DATASOURCE, "name");

            this.getModel().setValue(MetricMapEnum.DB_SOURCE.getKey(), dynamicObject.getString("name"));
            EntryQueryParam entryQueryParam = new EntryQueryParam();
            List<EntryFilterItemInfo> filterItems = new ArrayList();
            // The two equality filters together keep only the sub-caliber rows that belong to this
            // metric on this data source.
            filterItems.add(new EntryFilterItemInfo(MetricMapEnum.SUBCALIBER_DSID.getKey(), id, FILTER_EQUAlS));
            filterItems.add(new EntryFilterItemInfo(MetricMapEnum.JOIN_METRIC.getKey(), fieldCode, FILTER_EQUAlS));
            entryQueryParam.setFilterItems(filterItems);
            this.getModel().filterEntry(MetricMapEnum.SUB_CALIBER.getKey(), entryQueryParam);
            this.getView().updateView(MetricMapEnum.SUB_CALIBER.getKey());
            this.updateRelatingDimension(Long.parseLong(id));
        }
    }

    /**
     * Lists the names of the dimension rows joined to the given data source, in entry order, and
     * rewrites the related-dimension entry with them.
     */
    private void updateRelatingDimension(long datasourceId) {
        DynamicObjectCollection dimensions = this.getModel().getEntryEntity(MetricMapEnum.DIMENSION_ENTITY.getKey());
        // Casting the pk to Long and comparing it with the primitive unboxes it, so this is a
        // numeric comparison, not a reference comparison.
        List<String> relatingDimension = (List) dimensions.stream().filter((dynamicObject) -> (Long) ((DynamicObject) dynamicObject.getDynamicObject(MetricMapEnum.JOIN_DATASET.getKey())).getPkValue() == datasourceId).map((dynamicObject) -> dynamicObject.getString(MetricMapEnum.DIMENSION_NAME.getKey())).collect(Collectors.toList());
        // Cleared before refilling so rows from a previously focused metric do not remain, even
        // when no dimension matches.
        this.getModel().deleteEntryData(MetricMapEnum.RELEVANT_DIMENSION.getKey());
        if (relatingDimension.isEmpty()) {
            return;
        }

        // The entry was just emptied, so the new rows are at indexes 0 to n-1, which is what the
        // setValue loop addresses.
        this.getModel().batchCreateNewEntryRow(MetricMapEnum.RELEVANT_DIMENSION.getKey(), relatingDimension.size());
        IntStream.range(0, relatingDimension.size()).forEach((i) -> {
            this.getModel().setValue(MetricMapEnum.RELEVANT_DIMENSION_NAME.getKey(), relatingDimension.get(i), i);
        });
        this.getView().updateView(MetricMapEnum.RELEVANT_DIMENSION.getKey());
    }

    /**
     * A dimension name filters by that name among NORMAL rows, and "aggregationDate" filters to
     * DATE rows. "root" passes a query with no filter items, so all rows show.
     */
    private void filterDimensionEntry(String treeKey) {

        EntryQueryParam entryQueryParam = new EntryQueryParam();
        List<EntryFilterItemInfo> filterItems = new ArrayList();
        if (!treeKey.equals("root") && !treeKey.equals(AGGREGATION_DATE)) {
            filterItems.add(new EntryFilterItemInfo(MetricMapEnum.DIMENSION_NAME.getKey(), treeKey, FILTER_EQUAlS));
            filterItems.add(new EntryFilterItemInfo(MetricMapEnum.DIMENSION_CLASS.getKey(), "NORMAL", FILTER_EQUAlS));
            entryQueryParam.setFilterItems(filterItems);
        } else if (treeKey.equals(AGGREGATION_DATE)) {
            filterItems.add(new EntryFilterItemInfo(MetricMapEnum.DIMENSION_CLASS.getKey(), "DATE", FILTER_EQUAlS));
            entryQueryParam.setFilterItems(filterItems);
        }

        this.getModel().filterEntry(MetricMapEnum.DIMENSION_ENTITY.getKey(), entryQueryParam);
        this.getView().updateView(MetricMapEnum.DIMENSION_ENTITY.getKey());
    }

    /**
     * Takes the date-type rows about to be deleted and removes the metric rows and sub-caliber
     * rows joined to their data sources. It then rebuilds the metric tree.
     */
    private void updateIndicatorDetail(int[] rows) {
        if (rows.length == 0) {
            return;
        }
        // A row without a data source maps to 0 through getDynamicObjectPkValue, so it adds 0 to
        // the set instead of failing.
        Set<Long> deleteDatasource = (Arrays.stream(rows).mapToObj((row) -> this.getDynamicObjectPkValue(this.getModel().getValue(MetricMapEnum.DATASOURCE_NAME.getKey(), row))).collect(Collectors.toSet()));
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(MetricMapEnum.INDICATOR_ENTITY.getKey());
        if (entryEntity != null && !entryEntity.isEmpty()) {
            // Metric rows hold the data source as an object, while sub-caliber rows hold its id.
            // This is why the two lookups differ.
            int[] deleteIndicatorRows = IntStream.range(0, entryEntity.size()).filter((i) -> deleteDatasource.contains(this.getDynamicObjectPkValue(((DynamicObject) entryEntity.get(i)).getDynamicObject(MetricMapEnum.INDICATOR_JOIN_DS.getKey())))).toArray();
            this.getModel().deleteEntryRows(MetricMapEnum.INDICATOR_ENTITY.getKey(), deleteIndicatorRows);

            DynamicObjectCollection subcaliber = this.getModel().getEntryEntity(MetricMapEnum.SUB_CALIBER.getKey());
            int[] deleteSubRows = IntStream.range(0, subcaliber.size()).filter((i) -> deleteDatasource.contains((Long) this.getModel().getValue(MetricMapEnum.SUBCALIBER_DSID.getKey(), i))).toArray();
            this.getModel().deleteEntryRows(MetricMapEnum.SUB_CALIBER.getKey(), deleteSubRows);

            // Sub-caliber cleanup and the tree rebuild happen only when metric rows exist.
            this.updateMetricTree();
        }

    }

    /**
     * Rebuilds the dimension entry from the current data sources: one row per field-metadata
     * dimension with its name, field code, data source and type. The dimension tree is then
     * rebuilt as well.
     */
    private void updateDimensionDetail() {
        List<Map<String, Object>> allDimensions = this.getAllDimensions();

        if (allDimensions == null) {
            return;
        } else {
            // Resets the entry filter to show all rows before the entry is cleared and refilled.
            this.filterDimensionEntry("root");
            this.getModel().deleteEntryData(MetricMapEnum.DIMENSION_ENTITY.getKey());
            if (allDimensions.isEmpty()) {
                this.updateDimensionTree(Collections.emptyList());
            } else {
                // The entry was just cleared, so the rows run from 0, matching the loop index.
                this.getModel().batchCreateNewEntryRow(MetricMapEnum.DIMENSION_ENTITY.getKey(), allDimensions.size());
                IntStream.range(0, allDimensions.size()).forEach((i) -> {
                    Map<String, Object> map = (Map) allDimensions.get(i);
                    this.getModel().setValue(MetricMapEnum.DIMENSION_NAME.getKey(), map.get(ACCESS_VALUE_COLUMN), i);
                    this.getModel().setValue(MetricMapEnum.DIMENSION_KEY.getKey(), map.get(FIELD_CODE), i);
                    this.getModel().setValue(MetricMapEnum.JOIN_DATASET.getKey(), map.get(ACCESS_VALUE_ID), i);
                    this.getModel().setValue(MetricMapEnum.DIMENSION_CLASS.getKey(), map.get(DIMENSION_TYPE), i);
                });
                this.updateDimensionTree(allDimensions);
            }
        }
    }

    /**
     * Converts each metric row into a map of name, field code and data source. The "id" value is
     * the data source object, not its pk, and updateMetricTreeByMetrics depends on that. Returns
     * null when there are no rows.
     */
    private List<Map<String, Object>> getSelectedIndicators() {

        DynamicObjectCollection dateType = this.getModel().getEntryEntity(MetricMapEnum.INDICATOR_ENTITY.getKey());
        if (dateType != null && !dateType.isEmpty()) {
            return (List) dateType.stream().map((dynamicObject) -> {
                Map<String, Object> metric = new HashMap(4);
                metric.put(ACCESS_VALUE_COLUMN, dynamicObject.get(MetricMapEnum.INDICATOR_NAME.getKey()));
                metric.put(FIELD_CODE, dynamicObject.get(MetricMapEnum.INDICATOR_KEY.getKey()));
                metric.put(ACCESS_VALUE_ID, dynamicObject.get(MetricMapEnum.INDICATOR_JOIN_DS.getKey()));
                return metric;
            }).collect(Collectors.toList());
        } else {
            return null;
        }
    }

    /**
     * Returns an empty list rather than null when no date-type rows exist.
     */
    @Nullable
    private List<Map<String, Object>> getAllIndicators() {
        List<Map<String, Object>> result = this.getDataSourceData(METRIC);

        return result != null ? result : Collections.emptyList();
    }

    /**
     * Returns every DIMENSION field of the chosen data sources, each tagged DATE or NORMAL. For
     * example, if a row's source 1001 uses field "biz_date" as its date field, the map {id: 1001,
     * fieldcode: biz_date} is tagged DATE and all others are tagged NORMAL.
     */
    @Nullable
    private List<Map<String, Object>> getAllDimensions() {
        List<Map<String, Object>> allDimensions = this.getDataSourceData(DIMENSIONS);
        DynamicObjectCollection dateEntity = this.getModel().getEntryEntity(MetricMapEnum.DATE_TYPE_ENTITY.getKey());
        if (dateEntity != null && !dateEntity.isEmpty()) {
            // Rows without a data source are skipped, so they contribute no date field key.
            Set<String> dateSet = (dateEntity.stream().filter((dynamicObject) -> dynamicObject.getDynamicObject(MetricMapEnum.DATASOURCE_NAME.getKey()) != null).map((dynamicObject) -> {
                return ((DynamicObject) dynamicObject.getDynamicObject(MetricMapEnum.DATASOURCE_NAME.getKey())).getPkValue().toString() + ":" + dynamicObject.getString(MetricMapEnum.GROUP_BY_DATE_FIELD_KEY.getKey());
            })).collect(Collectors.toSet());
            if (allDimensions == null) {
                return Collections.emptyList();
            } else {
                // The maps from getDataSourceData are changed in place by adding the dimension
                // type entry.
                return (List) allDimensions.stream().map((m) -> {
                    if (dateSet.contains(m.get(ACCESS_VALUE_ID).toString() + ":" + m.get(FIELD_CODE).toString())) {
                        m.put(DIMENSION_TYPE, DIMENSION_TYPE_DATE);
                    } else {
                        m.put(DIMENSION_TYPE, DIMENSION_TYPE_NORMAL);
                    }

                    return m;
                }).collect(Collectors.toList());
            }
        } else {
            // With no date-type rows there is nothing to read, so an empty list is returned.
            return Collections.emptyList();
        }
    }

    /**
     * For every date-type row with a data source, collects that source's field-metadata entries
     * whose index type equals the argument. The results are flattened into one list, and null is
     * returned when the entry has no rows.
     */
    @Nullable
    private List<Map<String, Object>> getDataSourceData(String index) {
        DynamicObjectCollection dateType = this.getModel().getEntryEntity(MetricMapEnum.DATE_TYPE_ENTITY.getKey());
        if (dateType != null && !dateType.isEmpty()) {
            // Rows whose data source is null are dropped before lookup, so getDimensions always
            // receives an object.
            return IntStream.range(0, dateType.size()).mapToObj((i) -> (DynamicObject) this.getModel().getValue(MetricMapEnum.DATASOURCE_NAME.getKey(), i)).filter(Objects::nonNull).map((dynamicObject) -> (List<Map<String, Object>>) getDimensions(dynamicObject, index).apply(dynamicObject)).flatMap(Collection::stream).collect(Collectors.toList());
        } else {
            return null;
        }
    }

    /**
     * Builds a function mapping a data source to maps of display name, field code, field name,
     * field type, data source pk and data source name. Field metadata is read from the captured
     * data source. The only caller passes that same object as the argument.
     */
    @NotNull
    private static Function<DynamicObject, List<Map<String, Object>>> getDimensions(DynamicObject datasource, String index) {
        return (DynamicObject dynamicObject) -> {
            // The pk is cast to Long, so data sources must have a Long primary key.
            long pkValue = (Long) dynamicObject.getPkValue();
            String name = dynamicObject.getString("name");
            DynamicObjectCollection fieldmeta = datasource.getDynamicObjectCollection(FIELD_META);
            return (List<Map<String, Object>>) fieldmeta.stream().filter(Objects::nonNull).filter((object) -> index.equals(object.getString(INDEX_TYPE))).map((object) -> {
                Map<String, Object> map = new HashMap(4);
                map.put(ACCESS_VALUE_COLUMN, object.getString(DISPLAY_NAME));
                map.put(FIELD_CODE, object.getString(FIELD_CODE));
                map.put("fieldname", object.getString("fieldname"));
                map.put("fieldtype", object.getString("fieldtype"));
                map.put(ACCESS_VALUE_ID, pkValue);
                map.put("name", name);
                return map;
            }).collect(Collectors.toList());
        };
    }

    /**
     * Rebuilds the dimension tree under a "全部" root, with one child per distinct NORMAL display
     * name. When any such child exists, the aggregation date node is placed first. With no NORMAL
     * dimensions the root has no children at all, not even the date node.
     */
    private void updateDimensionTree(List<Map<String, Object>> allDimensions) {
        // Duplicate display names from different data sources collapse into one node, because
        // nodes are keyed by name only.
        Set<String> fieldName = allDimensions.stream().filter((map) -> DIMENSION_TYPE_NORMAL.equals(map.get(DIMENSION_TYPE))).map((map) -> {
            return map.get(DISPLAY_NAME).toString();
        }).collect(Collectors.toSet());
        TreeView dimensionTree = this.getView().getControl(MetricMapEnum.DIMENSION_TREE.getKey());
        dimensionTree.deleteAllNodes();
        TreeNode root = new TreeNode((String) null, "root", "全部", true);
        root.setChildren(new ArrayList(fieldName.size() + 1));
        root.setIsOpened(true);
        dimensionTree.addNode(root);
        // The root is focused after each rebuild, so any earlier focus in this tree is lost.
        dimensionTree.focusNode(root);
        List<TreeNode> childNodes = (List) fieldName.stream().map((field) -> {
            TreeNode node = new TreeNode();
            node.setId(field);
            node.setText(field);
            node.setParentid("root");
            return node;
        }).collect(Collectors.toList());
        List<TreeNode> children;
        if (childNodes.size() != 0) {
            TreeNode dateNode = new TreeNode();
            dateNode.setId(AGGREGATION_DATE);
            dateNode.setText("聚合日期");
            dateNode.setParentid("root");
            children = new ArrayList(childNodes.size() + 1);
            children.add(dateNode);
            children.addAll(childNodes);
        } else {
            children = Collections.emptyList();
        }

        dimensionTree.addNodes(children);
        // The root's children list is replaced only after the nodes are added to the view, so the
        // list passed to addNode above is just a sized placeholder.
        root.setChildren(children);
    }

    /**
     * Keeps only the metrics whose name contains the search text, a case-sensitive substring
     * match, and rebuilds the tree from them.
     */
    private void updateMetricTree(String search) {
        List<Map<String, Object>> allMetric = this.getSelectedIndicators();
        if (allMetric == null) {
            allMetric = Collections.emptyList();
        }

        List<Map<String, Object>> searchedMetric = allMetric.stream().filter((map) -> map.get(ACCESS_VALUE_COLUMN).toString().contains(search)).collect(Collectors.toList());
        this.updateMetricTreeByMetrics(searchedMetric);
    }

    /**
     * Passes null straight through when there are no metric rows, which gives a tree with just the
     * root.
     */
    private void updateMetricTree() {
        List<Map<String, Object>> allMetric = this.getSelectedIndicators();
        this.updateMetricTreeByMetrics(allMetric);
    }

    /**
     * Rebuilds the metric tree under a "全部" root, using composite-key ids. It refocuses the cached
     * metric if it is still present; otherwise it focuses the first child and shows that metric's
     * sub-calibers.
     */
    private void updateMetricTreeByMetrics(List<Map<String, Object>> allMetric) {
        TreeView metricTree = (TreeView) this.getView().getControl(MetricMapEnum.INDICATOR_TREE.getKey());
        // Set each time the tree is rebuilt, before any node is added.
        metricTree.setRestrictCheckEffectiveArea(true);

        // In this branch the cached root in the show parameter is not replaced, so afterBindData
        // may still see the previous tree.
        if (allMetric == null) {
            metricTree.deleteAllNodes();
            TreeNode root = new TreeNode((String) null, "root", "全部", true);
            root.setChildren(Collections.emptyList());
            root.setIsOpened(true);
            metricTree.addNode(root);
            metricTree.focusNode(root);
        } else {
            List<Map<String, String>> fieldData = (List) allMetric.stream().map((map) -> {
                Map<String, String> nodeData = new HashMap(4);
                nodeData.put(ACCESS_VALUE_COLUMN, map.get(ACCESS_VALUE_COLUMN).toString());
                nodeData.put(FIELD_CODE, map.get(FIELD_CODE).toString());
                // The "id" value must be the data source object produced by getSelectedIndicators,
                // and its pk becomes the first half of the node id.
                nodeData.put(ACCESS_VALUE_ID, ((DynamicObject) map.get(ACCESS_VALUE_ID)).getPkValue().toString());
                return nodeData;
            }).collect(Collectors.toList());
            metricTree.deleteAllNodes();
            TreeNode root = new TreeNode((String) null, "root", "全部", true);
            root.setChildren(new ArrayList(fieldData.size()));
            root.setIsOpened(true);
            metricTree.addNode(root);
            metricTree.focusNode(root);
            List<TreeNode> childNodes = (List) fieldData.stream().map((nodeData) -> {
                TreeNode node = new TreeNode();
                node.setId(nodeData.get(ACCESS_VALUE_ID) + ":" + nodeData.get(FIELD_CODE));
                node.setText(nodeData.get(ACCESS_VALUE_COLUMN));
                node.setParentid("root");
                return node;
            }).collect(Collectors.toList());
            root.setChildren(childNodes);
            // Stored so afterBindData can focus the first metric without rebuilding the tree.
            this.getView().getFormShowParameter().setCustomParam(METRIC_TREE_CACHE, root);
            if (childNodes.size() > 0) {
                metricTree.addNodes(childNodes);
                String focusId = (String) this.getView().getPageCache().get(FOCUS_METRIC_ID_CACHE);
                // The match ignores case. A missing cache entry gives null, which matches no node.
                Optional<TreeNode> first = childNodes.stream().filter((node) -> node.getId().equalsIgnoreCase(focusId)).findFirst();
                if (first.isPresent()) {
                    // When the remembered node is found, only the focus moves, and the sub-caliber
                    // filter is not applied again here.
                    metricTree.focusNode((TreeNode) first.get());
                } else {
                    metricTree.focusNode(childNodes.get(0));
                    // Applies the sub-caliber and related-dimension filters for the node that is
                    // now focused, using a one-entry map because filterIndicatorEntry reads only
                    // "id".
                    this.filterIndicatorEntry(Collections.singletonMap(ACCESS_VALUE_ID, ((TreeNode) childNodes.get(0)).getId()));
                }
            }
        }
    }

    /**
     * Routes each child form's return data by the action id given to its CloseCallBack. Other
     * action ids are ignored.
     */
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        List<Map<String, Object>> newMetric;
        Map<String, String> accessModeReturnData;
        Map<String, String> dateFieldReturnData;
        switch (actionId) {
            case DATE_FIELD_TYPE_CALLBACK:
                // Jackson turns a null return value into null, and every handler below returns
                // early on null.
                dateFieldReturnData = (Map) OBJECT_MAPPER.convertValue(evt.getReturnData(), new TypeReference<Map<String, String>>() {
                });
                this.setDateDimensionField(dateFieldReturnData);
                break;
            case CBI_DATAMODEL_ADDMETRIC:
                newMetric = (List) OBJECT_MAPPER.convertValue(evt.getReturnData(), new TypeReference<List<Map<String, Object>>>() {
                });
                this.updateMetricEntry(newMetric);
                break;
            case ACCESS_MODE_CALLBACK:
                accessModeReturnData = (Map) OBJECT_MAPPER.convertValue(evt.getReturnData(), new TypeReference<Map<String, String>>() {
                });
                this.setAccessModeField(accessModeReturnData);
                break;
            case CBI_METRIC_RENAME:
                Map<String, String> metricRenameReturnData = (Map) OBJECT_MAPPER.convertValue(evt.getReturnData(), new TypeReference<Map<String, String>>() {
                });
                this.updateMetricName(metricRenameReturnData);
        }


    }

    /**
     * Data maps composite keys to new names. For example, {"1001:amount": "Revenue"} renames the
     * row whose data source pk is 1001 and whose field code is "amount". Rows not in the map keep
     * their names.
     */
    private void updateMetricName(Map<String, String> data) {
        if (data != null && !data.isEmpty()) {
            DynamicObjectCollection dateType = (DynamicObjectCollection) this.getModel().getEntryEntity(MetricMapEnum.INDICATOR_ENTITY.getKey());
            // The key is built as in deleteMetric. getDynamicObjectPkValue accepts the data source
            // either as an object or as a bare Long.
            IntStream.range(0, dateType.size()).filter((i) -> data.containsKey(this.getDynamicObjectPkValue(this.getModel().getValue(MetricMapEnum.INDICATOR_JOIN_DS.getKey(), i)) + ":" + this.getModel().getValue(MetricMapEnum.INDICATOR_KEY.getKey(), i))).forEach((i) -> {
                this.getModel().setValue(MetricMapEnum.INDICATOR_NAME.getKey(), data.get(this.getDynamicObjectPkValue(this.getModel().getValue(MetricMapEnum.INDICATOR_JOIN_DS.getKey(), i)) + ":" + this.getModel().getValue(MetricMapEnum.INDICATOR_KEY.getKey(), i)), i);
            });
            this.updateMetricTree();
        }
    }

    /**
     * Returns the pk of a DynamicObject, a Long as it is, and 0 for anything else, including null.
     */
    private long getDynamicObjectPkValue(Object object) {
        if (object instanceof DynamicObject) {
            return (Long) ((DynamicObject) object).getPkValue();
        } else {
            return object instanceof Long ? (Long) object : 0L;
        }
    }

    /**
     * Adds one metric row per chosen metric, then its sub-caliber rows, then rebuilds the tree.
     * Names that are already present only trigger a tip. The rows are still added, and save is
     * later blocked by checkMetricDuplicate until they are renamed.
     */
    private void updateMetricEntry(List<Map<String, Object>> newMetric) {
        if (newMetric != null && !newMetric.isEmpty()) {
            Set<String> newMetricNameSet = (Set) newMetric.stream().map((map) -> {
                return map.get(ACCESS_VALUE_COLUMN).toString();
            }).collect(Collectors.toSet());
            DynamicObjectCollection metricEntry = this.getModel().getEntryEntity(MetricMapEnum.INDICATOR_ENTITY.getKey());
            Set<String> duplicate = (Set) metricEntry.stream().filter((dynamicObject) -> {
                return newMetricNameSet.contains(dynamicObject.getString(MetricMapEnum.INDICATOR_NAME.getKey()));
            }).map((dynamicObject) -> dynamicObject.getString(MetricMapEnum.INDICATOR_NAME.getKey())).collect(Collectors.toSet());
            if (!duplicate.isEmpty()) {
                this.getView().showTipNotification("以下指标名称重复，请修改：" + String.join("、", duplicate));
            }

            int[] newEntryRows = this.getModel().batchCreateNewEntryRow(MetricMapEnum.INDICATOR_ENTITY.getKey(), newMetric.size());
            int beginRow = newEntryRows[0];
            IntStream.range(0, newMetric.size()).forEach((i) -> {
                Map<String, Object> map = (Map) newMetric.get(i);
                this.getModel().setValue(MetricMapEnum.INDICATOR_NAME.getKey(), map.get(ACCESS_VALUE_COLUMN), i + beginRow);
                this.getModel().setValue(MetricMapEnum.INDICATOR_KEY.getKey(), map.get(FIELD_CODE), i + beginRow);
                // The data source is stored by its pk, parsed from the string form of the returned
                // id.
                this.getModel().setValue(MetricMapEnum.INDICATOR_JOIN_DS.getKey(), Long.parseLong(map.get(ACCESS_VALUE_ID).toString()), i + beginRow);
            });
            this.updateSubcaliberEntity(newMetric);
            this.updateMetricTree();
        }
    }

    /**
     * Reads the form's aggregation date type once and creates the sub-caliber rows for each new
     * metric according to it.
     */
    private void updateSubcaliberEntity(List<Map<String, Object>> newMetric) {
        String dateType = this.getModel().getValue(MetricMapEnum.AGGREGATION_DATA_TYPE.getKey()).toString();
        newMetric.forEach((map) -> {
            this.generateSubcaliber(dateType).accept(map);
        });
    }

    /**
     * Only DAY, MONTH and YEAR add rows. Any other value creates no sub-caliber rows for the
     * metric.
     */
    private Consumer<Map<String, Object>> generateSubcaliber(String dateType) {
        return (Map<String, Object> map) -> {
            switch (dateType) {
                case DAY:
                    this.dayAggregation(map);
                    break;
                case MONTH:
                    this.monthAggregation(map);
                    break;
                case YEAR:
                    this.yearAggregation(map);
            }

        };
    }

    /**
     * Adds one sub-caliber row per DayAggregation entry. Every row gets the date type, value type,
     * data source id, availability and joined field code. Only rows sharing DAILY_ACTUAL's fetch
     * method also get the metric itself as access mode and field code.
     */
    private void dayAggregation(Map<String, Object> metric) {
        List<DateAggregationEnum.DayAggregation> allEntries = DateAggregationEnum.DayAggregation.getAllEntries();
        int[] newEntryRow = this.getModel().batchCreateNewEntryRow(MetricMapEnum.SUB_CALIBER.getKey(), allEntries.size());
        int beginRow = newEntryRow[0];
        IntStream.range(0, allEntries.size()).forEach((i) -> {
            DateAggregationEnum.DayAggregation dayAggregation = (DateAggregationEnum.DayAggregation) allEntries.get(i);
            this.getModel().setValue(MetricMapEnum.DATE_TYPE.getKey(), dayAggregation.getDateType(), i + beginRow);
            this.getModel().setValue(MetricMapEnum.VALUE_TYPE.getKey(), dayAggregation.getValueType(), i + beginRow);
            // The other rows keep an empty access mode until one is chosen through the
            // access-value form.
            if (DateAggregationEnum.DayAggregation.DAILY_ACTUAL.getFetchMethod() == dayAggregation.getFetchMethod()) {
                this.getModel().setValue(MetricMapEnum.ACCESS_MODE.getKey(), metric.get(ACCESS_VALUE_COLUMN), i + beginRow);
                this.getModel().setValue(MetricMapEnum.SUBCALIBER_FIELDCODE.getKey(), metric.get(FIELD_CODE), i + beginRow);
            }

            this.getModel().setValue(MetricMapEnum.SUBCALIBER_DSID.getKey(), Long.parseLong(metric.get(ACCESS_VALUE_ID).toString()), i + beginRow);
            this.getModel().setValue(MetricMapEnum.AVAILABLE.getKey(), dayAggregation.isAvailable(), i + beginRow);
            // JOIN_METRIC and SUBCALIBER_DSID together are what deleteMetric and
            // filterIndicatorEntry match on.
            this.getModel().setValue(MetricMapEnum.JOIN_METRIC.getKey(), metric.get(FIELD_CODE), i + beginRow);
        });
    }

    /**
     * Same layout as dayAggregation, over the MonthAggregation entries. Only rows sharing
     * MONTHLY_ACTUAL's fetch method get the metric as access mode.
     */
    private void monthAggregation(Map<String, Object> metric) {
        List<DateAggregationEnum.MonthAggregation> allEntries = DateAggregationEnum.MonthAggregation.getAllEntries();
        int[] newEntryRow = this.getModel().batchCreateNewEntryRow(MetricMapEnum.SUB_CALIBER.getKey(), allEntries.size());
        int beginRow = newEntryRow[0];
        IntStream.range(0, allEntries.size()).forEach((i) -> {
            DateAggregationEnum.MonthAggregation aggregation = (DateAggregationEnum.MonthAggregation) allEntries.get(i);
            this.getModel().setValue(MetricMapEnum.DATE_TYPE.getKey(), aggregation.getDateType(), i + beginRow);
            this.getModel().setValue(MetricMapEnum.VALUE_TYPE.getKey(), aggregation.getValueType(), i + beginRow);
            if (DateAggregationEnum.MonthAggregation.MONTHLY_ACTUAL.getFetchMethod() == aggregation.getFetchMethod()) {
                this.getModel().setValue(MetricMapEnum.ACCESS_MODE.getKey(), metric.get(ACCESS_VALUE_COLUMN), i + beginRow);
                this.getModel().setValue(MetricMapEnum.SUBCALIBER_FIELDCODE.getKey(), metric.get(FIELD_CODE), i + beginRow);
            }

            this.getModel().setValue(MetricMapEnum.SUBCALIBER_DSID.getKey(), Long.parseLong(metric.get(ACCESS_VALUE_ID).toString()), i + beginRow);
            this.getModel().setValue(MetricMapEnum.AVAILABLE.getKey(), aggregation.isAvailable(), i + beginRow);
            this.getModel().setValue(MetricMapEnum.JOIN_METRIC.getKey(), metric.get(FIELD_CODE), i + beginRow);
        });
    }

    /**
     * Same layout as dayAggregation, over the YearAggregation entries. Only rows sharing
     * YEARLY_ACTUAL's fetch method get the metric as access mode.
     */
    private void yearAggregation(Map<String, Object> metric) {
        List<DateAggregationEnum.YearAggregation> allEntries = DateAggregationEnum.YearAggregation.getAllEntries();
        int[] newEntryRow = this.getModel().batchCreateNewEntryRow(MetricMapEnum.SUB_CALIBER.getKey(), allEntries.size());
        int beginRow = newEntryRow[0];
        IntStream.range(0, allEntries.size()).forEach((i) -> {
            DateAggregationEnum.YearAggregation aggregation = (DateAggregationEnum.YearAggregation) allEntries.get(i);
            this.getModel().setValue(MetricMapEnum.DATE_TYPE.getKey(), aggregation.getDateType(), i + beginRow);
            this.getModel().setValue(MetricMapEnum.VALUE_TYPE.getKey(), aggregation.getValueType(), i + beginRow);
            if (DateAggregationEnum.YearAggregation.YEARLY_ACTUAL.getFetchMethod() == aggregation.getFetchMethod()) {
                this.getModel().setValue(MetricMapEnum.ACCESS_MODE.getKey(), metric.get(ACCESS_VALUE_COLUMN), i + beginRow);
                this.getModel().setValue(MetricMapEnum.SUBCALIBER_FIELDCODE.getKey(), metric.get(FIELD_CODE), i + beginRow);
            }

            this.getModel().setValue(MetricMapEnum.SUBCALIBER_DSID.getKey(), Long.parseLong(metric.get(ACCESS_VALUE_ID).toString()), i + beginRow);
            this.getModel().setValue(MetricMapEnum.AVAILABLE.getKey(), aggregation.isAvailable(), i + beginRow);
            this.getModel().setValue(MetricMapEnum.JOIN_METRIC.getKey(), metric.get(FIELD_CODE), i + beginRow);
        });
    }

    /**
     * Applies a date field chosen in the access-value form to its date-type row. It samples a
     * value of that field, and if DateFormatUtil recognises its format, stores the format, name
     * and key and rebuilds the dimensions.
     */
    private void setDateDimensionField(Map<String, String> returnData) {
        if (returnData == null) {
            return;
        }
        // The row arrives as a String because openAccessValueForm sends it that way.
        int row = Integer.parseInt(returnData.get(ROW));
        long dsId = (Long) ((DynamicObject) this.getModel().getValue(MetricMapEnum.DATASOURCE_NAME.getKey(), row)).getPkValue();
        List<String> list = DataModelMetricMapUtil.queryDimensionValue(dsId, returnData.get(FIELD_CODE), 1);
        if (list != null && !list.isEmpty()) {
            // Only the first returned value is checked, and it decides the format for the whole
            // field.
            String timeFormat = DateFormatUtil.checkTimeFormat(list.get(0));
            // On "Error" or on no values the row is left unchanged and only a tip is shown.
            if (timeFormat.equals("Error")) {
                this.getView().showTipNotification("请检查维度值格式");
                return;
            }

            this.getModel().setValue(MetricMapEnum.DATE_FORMAT.getKey(), timeFormat, row);
            this.getModel().setValue(MetricMapEnum.GROUP_BY_DATE_FIELD.getKey(), returnData.get(ACCESS_VALUE_COLUMN), row);
            this.getModel().setValue(MetricMapEnum.GROUP_BY_DATE_FIELD_KEY.getKey(), returnData.get(FIELD_CODE), row);
            // Rebuilding is needed because the date field key decides which dimensions are tagged
            // DATE.
            this.updateDimensionDetail();
        } else {
            this.getView().showTipNotification("请检查维度值格式");
        }
    }

    /**
     * Writes the chosen metric, or the system-calculated option, into the access mode of the
     * sub-caliber row named by the returned "row" entry, then refreshes that grid.
     */
    private void setAccessModeField(Map<String, String> returnData) {
        if (returnData == null) {
            return;
        }
        int row = Integer.parseInt(returnData.get(ROW));
        this.getModel().setValue(MetricMapEnum.ACCESS_MODE.getKey(), returnData.get(ACCESS_VALUE_COLUMN), row);
        this.getModel().setValue(MetricMapEnum.SUBCALIBER_FIELDCODE.getKey(), returnData.get(FIELD_CODE), row);
        this.getView().updateView(MetricMapEnum.SUB_CALIBER.getKey());
    }

    /**
     * After a data source is picked in a date-type row, that row's date field and format are
     * filled in automatically.
     */
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {

        int currentRowIndex = afterF7SelectEvent.getCurrentRowIndex();

        BasedataEdit source = (BasedataEdit) afterF7SelectEvent.getSource();
        String fieldKey = source.getFieldKey();
        if (MetricMapEnum.DATASOURCE_NAME.getKey().equals(fieldKey)) {
            this.setDateTypeEntity(currentRowIndex);
        }

    }

    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String name = beforeF7SelectEvent.getProperty().getName();
        if (MetricMapEnum.DATASOURCE_NAME.getKey().equals(name)) {
            this.filterDataSource(beforeF7SelectEvent);
        }
    }

    /**
     * Excludes every data source already chosen in a date-type row by adding one "id != pk" filter
     * per chosen source. Each data source can therefore be picked in only one row.
     */
    private void filterDataSource(BeforeF7SelectEvent f7) {
        DynamicObjectCollection dateType = this.getModel().getEntryEntity(MetricMapEnum.DATE_TYPE_ENTITY.getKey());
        if (dateType != null && !dateType.isEmpty()) {
            ListShowParameter fsp = (ListShowParameter) f7.getFormShowParameter();
            List<QFilter> id = (List) dateType.stream().filter((dynamicObject) -> dynamicObject.getDynamicObject(MetricMapEnum.DATASOURCE_NAME.getKey()) != null).map((dynamicObject) -> {
                DynamicObject datasource = dynamicObject.getDynamicObject(MetricMapEnum.DATASOURCE_NAME.getKey());
                return new QFilter(ACCESS_VALUE_ID, "!=", datasource.getPkValue());
            }).collect(Collectors.toList());
            fsp.getListFilterParameter().setQFilters(id);
        }
    }

    /**
     * Picks the first field-metadata entry whose display name equals DATE_FIELD as the row's date
     * field, then samples one value to detect its format. If no such field exists, nothing changes
     * and no tip is shown.
     */
    private void setDateTypeEntity(int row) {
        DynamicObject value = (DynamicObject) this.getModel().getValue(MetricMapEnum.DATASOURCE_NAME.getKey(), row);
        if (value == null) {
            return;
        } else {
            DynamicObjectCollection fieldmeta = value.getDynamicObjectCollection(FIELD_META);
            Optional<DynamicObject> displayname = fieldmeta.stream().filter((dynamicObject) -> DATE_FIELD.equals(dynamicObject.getString(DISPLAY_NAME))).findFirst();
            if (displayname.isPresent()) {
                DynamicObject dynamicObject = (DynamicObject) displayname.get();

                // Reads the data source again from the model. It is the same value checked for
                // null above.
                long dsId = (Long) ((DynamicObject) this.getModel().getValue(MetricMapEnum.DATASOURCE_NAME.getKey(), row)).getPkValue();
                List<String> list = DataModelMetricMapUtil.queryDimensionValue(dsId, dynamicObject.getString(FIELD_CODE), 1);
                if (list != null && !list.isEmpty()) {
                    String timeFormat = DateFormatUtil.checkTimeFormat(list.get(0));
                    if (timeFormat.equals("Error")) {
                        this.getView().showTipNotification("请检查维度值格式");
                    } else {
                        this.getModel().setValue(MetricMapEnum.DATE_FORMAT.getKey(), timeFormat, row);
                        this.getModel().setValue(MetricMapEnum.GROUP_BY_DATE_FIELD.getKey(), dynamicObject.getString(DISPLAY_NAME), row);
                        this.getModel().setValue(MetricMapEnum.GROUP_BY_DATE_FIELD_KEY.getKey(), dynamicObject.getString(FIELD_CODE), row);
                        this.updateDimensionDetail();
                    }
                } else {
                    this.getView().showTipNotification("请检查维度值格式");
                }
            }

        }
    }

    /**
     * The date-field cell is compared ignoring case and the access-mode cell exactly. Each opens
     * the access-value form for the clicked row.
     */
    public void cellClick(CellClickEvent cellClickEvent) {
        int row = cellClickEvent.getRow();

        String fieldKey = cellClickEvent.getFieldKey();
        if (MetricMapEnum.GROUP_BY_DATE_FIELD.getKey().equalsIgnoreCase(fieldKey)) {
            this.setDateFieldAccessValue(row);
        } else if (MetricMapEnum.ACCESS_MODE.getKey().equals(fieldKey)) {
            this.setSubcaliberAccessModeValue(row);
        }
    }

    /**
     * Offers the DIMENSION fields of the row's data source as a single choice. The answer returns
     * under DATE_FIELD_TYPE_CALLBACK and is handled by setDateDimensionField.
     */
    private void setDateFieldAccessValue(int row) {
        DynamicObject dataSource = (DynamicObject) this.getModel().getValue(MetricMapEnum.DATASOURCE_NAME.getKey(), row);
        if (dataSource == null) {
            this.getView().showTipNotification("请先选择数据源");
            return;
        }
        DynamicObjectCollection fieldmeta = dataSource.getDynamicObjectCollection(FIELD_META);
        List<Map<String, Object>> accessVal = (List) fieldmeta.stream().filter((dynamicObject) -> DIMENSIONS.equals(dynamicObject.getString(INDEX_TYPE))).map((dynamicObject) -> {
            Map<String, Object> map = new HashMap(4);
            map.put(ACCESS_VALUE_COLUMN, dynamicObject.getString(DISPLAY_NAME));
            map.put(FIELD_CODE, dynamicObject.getString(FIELD_CODE));
            return map;
        }).collect(Collectors.toList());

        this.openAccessValueForm("聚合日期映射字段", accessVal, "聚合日期映射字段", DATE_FIELD_TYPE_CALLBACK, row, false);
    }

    /**
     * Offers the system-calculated option first, followed by every metric of the row's data
     * source. For example, with source 1001 having metrics A and B, the list is [系统自计算, A, B]. The
     * answer returns under ACCESS_MODE_CALLBACK.
     */
    private void setSubcaliberAccessModeValue(int row) {
        List<Map<String, Object>> allIndicators = this.getAllIndicators();
        long dsid = (Long) this.getModel().getValue(MetricMapEnum.SUBCALIBER_DSID.getKey(), row);
        // The primitive dsid is boxed to Long, so it equals the Long pk stored by getDimensions.
        List<Map<String, Object>> relavantMetric = (List) allIndicators.stream().filter((map) -> map.get(ACCESS_VALUE_ID).equals(dsid)).collect(Collectors.toList());
        Map<String, Object> calculate = new HashMap(4);
        calculate.put(ACCESS_VALUE_COLUMN, "系统自计算");
        calculate.put(FIELD_CODE, SYSTEM_CALCULATE);
        List<Map<String, Object>> accessMode;
        if (relavantMetric.isEmpty()) {
            accessMode = Collections.singletonList(calculate);
        } else {
            accessMode = new ArrayList(relavantMetric.size() + 1);
            accessMode.add(calculate);
            accessMode.addAll(relavantMetric);
        }

        this.openAccessValueForm("选择指标", accessMode, "指标", ACCESS_MODE_CALLBACK, row, false);
    }

    /**
     * Opens the shared access-value form in modal mode. The row index is sent as a String, and the
     * callbacks parse the "row" entry of the returned data back with Integer.parseInt.
     */
    private void openAccessValueForm(String caption, List<Map<String, Object>> data, String columnName, String callBack, int row, boolean isMultiSelect) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("cbi_datamodel_accessval");
        parameter.setCaption(caption);
        parameter.setCloseCallBack(new CloseCallBack(this, callBack));
        parameter.setCustomParam(ACCESS_VALUE_LIST, data);
        parameter.setCustomParam(IS_MULTI_SELECT, isMultiSelect);
        parameter.setCustomParam("displayname", columnName);
        parameter.setCustomParam(ROW, String.valueOf(row));
        this.getView().showForm(parameter);
    }

    /**
     * The chosen metrics come back under CBI_DATAMODEL_ADDMETRIC and are added by
     * updateMetricEntry.
     */
    private void openAddMetricForm(List<Map<String, Object>> data) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(CBI_DATAMODEL_ADDMETRIC);
        parameter.setCaption("请选择指标");
        parameter.setCloseCallBack(new CloseCallBack(this, CBI_DATAMODEL_ADDMETRIC));
        parameter.setCustomParam(ACCESS_VALUE_LIST, data);
        this.getView().showForm(parameter);
    }

    public void cellDoubleClick(CellClickEvent cellClickEvent) {

    }

    /**
     * Empty or null text restores the full metric tree, and anything else filters it by name.
     */
    public void search(SearchEnterEvent searchEnterEvent) {
        String text = searchEnterEvent.getText();
        if (text != null && !text.isEmpty()) {
            this.updateMetricTree(text);
        } else {
            this.updateMetricTree();
        }

    }
}
