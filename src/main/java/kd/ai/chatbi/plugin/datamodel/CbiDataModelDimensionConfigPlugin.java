/*
 * Backs the dimension configuration page of a data model. Each bind rebuilds a dimension tree from
 * the hierarchy tree entry. That tree holds a synthetic aggregation-date node plus every saved
 * normal flat dimension that is not in a hierarchy. Clicking a node filters the dimension entry
 * and builds a value preview, whose grid columns and rows go to the page cache as JSON and are
 * replayed by the grid listeners. Modal hierarchy and association dialogs rewrite their entries
 * through close callbacks. Save reconciles the flat dimension entry against data-source dimensions
 * and leaves added and deleted keys in the parent view cache, which the post-save step sends to
 * agents when a config switch is on.
 */
package kd.ai.chatbi.plugin.datamodel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.chatbi.common.AgentModelSyncResult;
import kd.ai.chatbi.common.DataModelMetricMapUtil;
import kd.ai.chatbi.common.SourceChangeContentDTO;
import kd.ai.chatbi.common.SourceChangeItemDTO;
import kd.ai.chatbi.common.SourceChangeType;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.enums.DataSourceNDimensionConfigEnum;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.AgentService;
import kd.ai.chatbi.service.DataModelDimensionUpdateService;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.grid.DataGrid;
import kd.bos.form.control.grid.DataGridRow;
import kd.bos.form.control.grid.DataGridRowBuilder;
import kd.bos.form.control.grid.column.DataGridColumn;
import kd.bos.form.control.grid.events.BeforeCreateDataGridColumnsEvent;
import kd.bos.form.control.grid.events.BeforeCreateDataGridColumnsListener;
import kd.bos.form.control.grid.events.DataGridBindDataEvent;
import kd.bos.form.control.grid.events.DataGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 维度配置插件：
 * 1、处理维度配置树，包括设置层级关系和展示未配置层级的显性维度；
 * 2、设置维度关联关系；
 */
public class CbiDataModelDimensionConfigPlugin extends AbstractFormPlugin
        implements TreeNodeClickListener, DataGridBindDataListener, BeforeCreateDataGridColumnsListener {

    private static final Log log = LogFactory.getLog(CbiDataModelDimensionConfigPlugin.class);

    /**
     * 数据模型表单。
     */
    private static final String DATA_MODEL = "cbi_agent_datamodel";

    /**
     * 指标映射表单。
     */
    private static final String METRIC_MAP = "cbi_datamodel_metricmap";

    /**
     * jackson对象映射。
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * 字段元数据。
     */
    private static final String FIELD_META = "fieldmeta";

    /**
     * 数据源表单。
     */
    private static final String CBI_DATASOURCE = "cbi_datasource";

    /**
     * 指标改名对应的表单。
     */
    private static final String CBI_METRIC_RENAME = "cbi_metric_rename";

    /**
     * 显示名称。
     */
    private static final String DISPLAY_NAME = "displayname";

    /**
     * 编码。
     */
    protected static final String DATASOURCE_COED = "code";

    /**
     * 焦点指标ID缓存key。
     */
    private static final String FOCUS_METRIC_ID_CACHE = "focusMetricIdCache";

    /**
     * 搜索。
     */
    private static final String SEARCH = "searchindicator";

    /**
     * 日期字段。
     */
    private static final String DATE_FIELD = "日期";

    /**
     * 维度字段编码。
     */
    private static final String FIELD_CODE = "fieldcode";

    /**
     * 字段索引类型。
     */
    private static final String INDEX_TYPE = "indextype";

    // 维度类型
    private static final String DIMENSIONS = "DIMENSION";

    // 指标类型
    private static final String METRIC = "METRIC";

    // 维度控件
    private static final String DATA_MODEL_CONTROL = "datamodel";

    /**
     * filter等于条件。
     */
    protected static final String FILTER_EQUAlS = "67";

    // 操作
    private static final String SAVE = "save";
    /**
     * Operation key handled in beforeDoOperation; it refreshes the association, dimension and
     * hierarchy entries and then invokes save, which runs the flat-dimension reconcile.
     */
    private static final String UPDATE = "update";

    private static final String DELETE_METRIC = "deletemetric";

    private static final String ADD_METRIC = "addmetric";

    private static final String RENAME = "rename";

    private static final String CBI_DATAMODEL_ADDMETRIC = "cbi_datamodel_addmetric";

    // 时间相关取值
    private static final String DAY = "DAY";
    private static final String MONTH = "MONTH";
    private static final String YEAR = "YEAR";


    // 系统计算
    private static final String SYSTEM_CALCULATE = "SYSTEM_CALCULATE";

    // 缓存数指标树key和维度树key
    private static final String METRIC_TREE_CACHE = "MetricTreeCache";
    private static final String DIMENSION_TREE_CACHE = "DimensionTreeCache";

    // 维度树聚合日期节点设置
    private static final String AGGREGATION_DATE = "aggregationDate";
    /**
     * Caption of the synthetic date node; its id AGGREGATION_DATE, not this text, is what
     * filterDimensionEntry and setDimensionInfoView compare against.
     */
    private static final String AGGREGATION_DATE_NAME = "聚合日期";

    // 数据源弹窗
    protected static final String ACCESS_VALUE_COLUMN = "displayname";
    /**
     * Custom parameter key under which openForm hands the list of normal dimensions to the
     * hierarchy and association dialogs.
     */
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

    // closCallBack
    private static final String DATE_FIELD_TYPE_CALLBACK = "dateFieldTypeCallBack";

    private static final String ACCESS_MODE_CALLBACK = "accessModeCallback";


    // 维度类型
    private static final String DIMENSION_TYPE_DATE = "DATE";
    /**
     * Value written under DIMENSION_TYPE by getAllDimensions for every dimension not matched to an
     * aggregation date field, and the dimension class value used to filter the dimension entry.
     */
    private static final String DIMENSION_TYPE_NORMAL = "NORMAL";


    /**
     * Map key that getAllDimensions adds to each dimension map, holding either DIMENSION_TYPE_DATE
     * or DIMENSION_TYPE_NORMAL.
     */
    private static final String DIMENSION_TYPE = "dimensionType";

    // 维度配置相关
    // 层级
    private static final String HIERARCHY_SETUP = "hierarchysetup";
    // 关联
    private static final String ASSOCIATION_SETUP = "associationsetup";

    // 层级设置表单
    private static final String HIERARCHY_SETUP_FORM = "cbi_dimension_hierarchy";
    // 关联设置表单
    private static final String ASSOCIATION_SETUP_FORM = "cbi_dimension_association";

    // 层级树实体
    private static final String TREE_ENTRY_ENTITY = "dimensionconftree";

    // 传入维度树参数
    protected static final String TREE_DATA = "treeData";

    // 主模型维度参数
    private static final String ANALYSIS_DIMENSION = "analysisdimension";

    /**
     * Prefix for the success log written in getAggregationDateEntity.
     */
    private static final String LOG_PREFIX = "DimensionConfigLog:";


    /**
     * Matches text ending in an underscore and exactly three digits; group 1 is the part before
     * the underscore, group 2 the digits, so "amount_007" gives "amount" and "007" while
     * "amount_07" does not match.
     */
    private static final Pattern pattern = Pattern.compile("^(.*)_(\\d{3})$");

    /**
     * Config key read by isSynchronizationUpdate; agents are notified after save only when its
     * value is exactly "true".
     */
    private static final String SYNCHRONIZATION_UPDATE = "biz_datasource_comparisonChange";

    /**
     * Parent-view page cache key holding a JSON map from "name:type" to the primary key of each
     * flat dimension row removed by saveFlatDimensionEntry; updateAgent reads and removes it.
     */
    private static final String DELETE_FLAT_DIMENSION_CACHE = "deleteFlatDimensionCache";

    /**
     * Parent-view page cache key holding a JSON set of "name:type" keys for flat dimension rows
     * added by saveFlatDimensionEntry; updateAgent reads and removes it.
     */
    private static final String ADD_FLAT_DIMENSION_CACHE = "addFlatDimensionCache";

    /**
     * Hooks this plugin onto the value preview grid so that its columns and rows come from the
     * page cache entries written by setDimensionInfoView.
     */
    @Override
    public void initialize() {
        DataGrid dataGrid = this.getControl("valuepreviewentry");
        dataGrid.addBeforeCreateDataGridColumnsListener(this);
        dataGrid.addBindDataListener(this);
    }

    @Override
    public void beforeCreateDataGridColumns(BeforeCreateDataGridColumnsEvent event) {
        // The column list is cached as JSON under dimensionView_dataGridColumns; when nothing is
        // cached the grid keeps only its declared columns.
        String dataGridColumnStr = (String) this.getView().getPageCache().get("dimensionView_dataGridColumns");
        if (StringUtils.isEmpty(dataGridColumnStr)) {
            return;
        } else {
            // 从缓存中读取动态列
            List<DataGridColumn> dataGridColumnNew = JSON.parseArray(dataGridColumnStr, DataGridColumn.class);
            if (dataGridColumnNew != null && !dataGridColumnNew.isEmpty()) {
                List<DataGridColumn> dataGridColumns = event.getDataGridColumns();
                // Cached columns are appended after the grid's own columns; the first cached
                // column is the fcolumn0 value column and the rest are one per data source.
                dataGridColumns.addAll(dataGridColumnNew);
                // Rebuilding the grid must not leave the form marked as edited, so the dirty flag
                // is cleared after the columns are added.
                this.getModel().setDataChanged(false);
                return;
            }
        }
    }

    @Override
    public void dataGridBindData(DataGridBindDataEvent e) {
        // 创建数据行的对象
        List<Object> list = new ArrayList<>();
        // Row values are cached as a JSON array of row objects built by getDataGridColumnValues,
        // one per previewed dimension value.
        String columnValuesStr = (String) this.getView().getPageCache().get("dimensionView_dataGridColumnValues");
        // With no cached rows the grid is bound to an empty list, so it shows no preview.
        if (StringUtils.isEmpty(columnValuesStr)) {
            e.setData(list);
            this.getModel().setDataChanged(false);
            return;
        }
        // A parse failure is only logged; the grid is then bound to the still-empty list instead
        // of the failure escaping the bind event.
        try {
            List<Object> columnValues = JSON.parseArray(columnValuesStr, Object.class);
            if (columnValues != null && !columnValues.isEmpty()) {
                list.addAll(columnValues);
            }
            this.getModel().setDataChanged(false);
        } catch (Exception ex) {
            log.warn("解析数据列配置失败: {}", columnValuesStr, ex);
        }
        e.setData(list);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Tree rows are read from the tree entry on every bind, so the tree control always
        // reflects the saved hierarchy rows.
        List<Map<String, String>> treeData = this.getTreeData();
        // Besides redrawing the tree, this stores the first child node in the page cache under
        // firstFocusNode_map, which the next step reads.
        setDimensionsConfigTree(treeData);

        // 初始化时设置关注节点
        String firstFocusNode = (String) this.getView().getPageCache().get("firstFocusNode_map");
        // Builds the preview for the node focused by setDimensionsConfigTree, so the page shows
        // data without a click; the focus node is the aggregation-date node whenever the tree has
        // children.
        if (StringUtils.isNotEmpty(firstFocusNode) && !"".equals(firstFocusNode)) {
            Map<String, Object> focusNodeMap = JSONObject.parseObject(firstFocusNode);
            setDimensionInfoView(focusNodeMap);
            this.getModel().setDataChanged(false);
        }

        // 数据未变更时刷新模型缓存
        boolean dataChanged = this.getModel().getDataChanged();
        if (!dataChanged) {
            this.getModel().updateCache();
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 将按钮字体颜色置灰。
     *
     * @param btn 按钮标识
     */
    private void setBtnColor(String btn) {
        Map<String, Object> config = new HashMap<>();
        config.put("fc", "#999999");
        this.getView().updateControlMetadata(btn, config);
    }

    /**
     * 注册监听器。
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 按钮监听
        this.addClickListeners(new String[]{HIERARCHY_SETUP, ASSOCIATION_SETUP});

        // 维度树节点监听
        TreeView indicatorTree =
                this.getView().getControl(DataSourceNDimensionConfigEnum.DIMENSION_TREE.getKey());
        // Node clicks on the dimension tree reach treeNodeClick, which filters the entry and
        // refreshes the preview.
        indicatorTree.addTreeNodeClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The control key selects the dialog to open; the same keys come back as action ids in
        // closedCallBack.
        String itemKey = ((Control) evt.getSource()).getKey();
        switch (itemKey) {
            case HIERARCHY_SETUP:
                setHierarchySetup();
                break;
            case ASSOCIATION_SETUP:
                setAssociationSetup();
                break;
            default:
                break;
        }
    }


    /**
     * 弹窗关闭回调。
     *
     * @param closedCallBackEvent 事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // The action id is the callback name given to openForm, so it matches the button key that
        // opened the dialog.
        switch (actionId) {
            case HIERARCHY_SETUP:
                // A null return means the dialog closed without confirming, so the current
                // hierarchy is kept.
                if (returnData == null) {
                    return;
                }
                // The hierarchy dialog returns a map with the tree rows under treeData and the
                // chosen analysis dimension under "analysisDimension".
                Map<String, Object> returnData1 = (Map<String, Object>) returnData;
                // Jackson converts the returned structure into id, pid and name maps of strings,
                // the same shape getTreeData produces.
                List<Map<String, String>> treeData = OBJECT_MAPPER.convertValue(returnData1.get(TREE_DATA), new TypeReference<List<Map<String, String>>>() {
                });
                // The entry is rewritten first and then the tree is redrawn from the same list, so
                // the control and the entry hold identical ids and pids.
                setDimensionsConfigTreeEntry(treeData);
                setDimensionsConfigTree(treeData);
                // The returned key is the camel-case "analysisDimension", while the model field is
                // ANALYSIS_DIMENSION.
                this.getModel().setValue(ANALYSIS_DIMENSION, returnData1.get("analysisDimension"));
                break;
            case ASSOCIATION_SETUP:
                if (returnData == null) {
                    return;
                }
                // The association dialog returns a list of strings, and setAssociationEntry stores
                // each one as one association row.
                List<String> associationData = OBJECT_MAPPER.convertValue(returnData, new TypeReference<List<String>>() {
                });
                setAssociationEntry(associationData);
                break;
            default:
                break;
        }
    }

    /**
     * TreeNode点击事件。
     *
     * @param evt evt
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        TreeView clickTree = (TreeView) evt.getSource();
        String treeKey = clickTree.getKey();
        // The focus node map carries at least "id" and "text"; filterDimensionEntry and
        // setDimensionInfoView both read those keys.
        Map<String, Object> focusNode = clickTree.getTreeState().getFocusNode();
        // 维度树节点事件
        if (DataSourceNDimensionConfigEnum.DIMENSION_TREE.getKey().equals(treeKey)) {
            //节点事件：过滤分录
            filterDimensionEntry(focusNode);
            //设置数据预览视图
            setDimensionInfoView(focusNode);
        }
    }


    /**
     * 过滤维度分录。
     *
     * @param node node
     */
    private void filterDimensionEntry(Map<String, Object> node) {
        // Picks filter items by node id: a normal node filters by name equal to its text and class
        // NORMAL, the date node filters by class DATE, and the root "0" adds no items, which shows
        // every row.
        EntryQueryParam entryQueryParam = new EntryQueryParam();
        List<EntryFilterItemInfo> filterItems = new ArrayList<>();
        // The id must be present, since equals is called on it; updateDimensionEntry passes a map
        // with only id "0" to reach the no-filter case.
        if (!node.get("id").equals("0") && !node.get("id").equals(AGGREGATION_DATE)) {
            //除根节点和聚合日期节点外，过滤所展示的字段
            filterItems.add(new EntryFilterItemInfo(DataSourceNDimensionConfigEnum.DIMENSION_NAME.getKey(), node.get("text").toString(), FILTER_EQUAlS));
            filterItems.add(new EntryFilterItemInfo(DataSourceNDimensionConfigEnum.DIMENSION_CLASS.getKey(), DIMENSION_TYPE_NORMAL, FILTER_EQUAlS));
            entryQueryParam.setFilterItems(filterItems);
        } else if (node.get("id").equals(AGGREGATION_DATE)) {
            // 聚合日期节点
            filterItems.add(new EntryFilterItemInfo(DataSourceNDimensionConfigEnum.DIMENSION_CLASS.getKey(), DIMENSION_TYPE_DATE, FILTER_EQUAlS));
            entryQueryParam.setFilterItems(filterItems);
        }
        // The same query parameter object is applied in all three cases; for the root its filter
        // list is simply never set.
        this.getModel().filterEntry(DataSourceNDimensionConfigEnum.DIMENSION_ENTITY.getKey(), entryQueryParam);
        this.getView().updateView(DataSourceNDimensionConfigEnum.DIMENSION_ENTITY.getKey());
    }


    /**
     * 更新关联分录。
     *
     * @param associationData 关联数据
     */
    private void setAssociationEntry(List<String> associationData) {
        // Association rows are always replaced wholesale rather than merged.
        this.getModel().deleteEntryData(DataSourceNDimensionConfigEnum.DIMENSION_ASSOCIATION_ENTRY.getKey());
        // An empty result leaves the association entry empty.
        if (associationData.isEmpty()) {
            return;
        }
        // Rows are created right after the entry was cleared, so the new rows are indexed 0 to
        // size-1 and line up with associationData positions.
        this.getModel().batchCreateNewEntryRow(DataSourceNDimensionConfigEnum.DIMENSION_ASSOCIATION_ENTRY.getKey(),
                associationData.size());
        IntStream.range(0, associationData.size()).forEach(i -> this.getModel().setValue(
                DataSourceNDimensionConfigEnum.DIMENSION_ASSOCIATION_NAME.getKey(), associationData.get(i), i));
    }

    /**
     * 层级关系设置。
     */
    private void setHierarchySetup() {
        // Sends the current tree rows, the normal dimensions and the current analysis dimension to
        // the dialog; date dimensions are filtered out, so they never appear in hierarchies.
        List<Map<String, String>> treeData = this.getTreeData();
        List<Map<String, Object>> normalDimensions = Objects.requireNonNull(getAllDimensions()).stream()
                .filter(map -> map.get(DIMENSION_TYPE).equals(DIMENSION_TYPE_NORMAL)).collect(Collectors.toList());
        Object analysisDimensionName = this.getModel().getValue(ANALYSIS_DIMENSION);
        this.openForm("维度层级设置", normalDimensions, treeData, analysisDimensionName, HIERARCHY_SETUP,
                HIERARCHY_SETUP_FORM);
    }

    @NotNull
    private List<Map<String, String>> getTreeData() {
        // Each tree entry row becomes a map with dimensiontreename, id and pid as strings, the
        // shape shared by the hierarchy dialog, setDimensionsConfigTreeEntry and
        // deleteMultipleHierarchies.
        return this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.DIMENSION_CONF_TREE_ENTRY.getKey())
                .stream().map(dynamicObject -> {
                    Map<String, String> rowData = new HashMap<>(4);
                    rowData.put("dimensiontreename", dynamicObject.getString("dimensiontreename"));
                    rowData.put("id", dynamicObject.getString("id"));
                    rowData.put("pid", dynamicObject.getString("pid"));
                    return rowData;
                }).collect(Collectors.toList());
    }

    /**
     * 关联关系设置。
     */
    private void setAssociationSetup() {
        // Like the hierarchy dialog, the association dialog is offered only dimensions whose
        // dimensionType is NORMAL.
        List<Map<String, Object>> normalDimensions = Objects.requireNonNull(getAllDimensions()).stream()
                .filter(map -> map.get(DIMENSION_TYPE).equals(DIMENSION_TYPE_NORMAL)).collect(Collectors.toList());
        // Each association row holds one name string, and updateDimensionAssociationEntry treats
        // that string as a comma-separated list of dimension names.
        List<String> associationData = this.getModel()
                .getEntryEntity(DataSourceNDimensionConfigEnum.DIMENSION_ASSOCIATION_ENTRY.getKey()).stream()
                .map(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_ASSOCIATION_NAME.getKey()))
                .collect(Collectors.toList());
        // No analysis dimension is passed here; the existing association strings travel in the
        // TREE_DATA parameter slot.
        this.openForm("维度关联设置", normalDimensions, associationData, null, ASSOCIATION_SETUP,
                ASSOCIATION_SETUP_FORM);
    }

    //设置维度配置树实体。

    private void setDimensionsConfigTreeEntry(List<Map<String, String>> hierarchyData) {
        // The row type is taken before the entry is cleared, so new rows can be built from it
        // afterwards.
        DynamicObjectType treeEntryType = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY).getDynamicObjectType();
        this.getModel().deleteEntryData(TREE_ENTRY_ENTITY);
        DynamicObjectCollection treeEntryColl = this.getModel().getEntryEntity(TREE_ENTRY_ENTITY);
        hierarchyData.forEach(configMap -> {
            DynamicObject treeEntryObj = new DynamicObject(treeEntryType);
            // Ids are copied from the map instead of being generated, so pid values in other rows
            // keep pointing at the right parent after the round trip.
            treeEntryObj.set("id", configMap.get("id"));
            treeEntryObj.set(DataSourceNDimensionConfigEnum.DIMENSION_TREE_NAME.getKey(),
                    configMap.get("dimensiontreename"));
            treeEntryObj.set("pid", configMap.get("pid"));
            treeEntryColl.add(treeEntryObj);
        });

        // Rows added straight to the collection bypass createNewEntryRow, so the entry cache is
        // updated explicitly before the view is refreshed.
        this.getModel().updateEntryCache(treeEntryColl);
        this.getView()
                .updateView(TREE_ENTRY_ENTITY);
    }

    private void setDimensionsConfigTree(List<Map<String, String>> hierarchyData) {
        // Names already placed in a hierarchy are excluded below, so they are not shown twice.
        Set<String> hierarchyDimension = hierarchyData.stream()
                .map(map -> map.get("dimensiontreename"))
                .collect(Collectors.toSet());
        // A null result is treated as no dimensions, which leaves only the root node.
        List<Map<String, Object>> allDimensions = this.getAllDimensions();
        if (allDimensions == null) {
            allDimensions = Collections.emptyList();
        }
        // Only names saved as NORMAL in the flat dimension entry qualify, so a dimension found in
        // a data source but not yet saved does not appear in the tree.
        DynamicObjectCollection  flatDimension = this.getModel()
                .getEntryEntity(DataSourceNDimensionConfigEnum.FLAT_DIMENSIONS.getKey());
        Set<String> existDimensions = flatDimension.stream().filter( dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_TYPE.getKey()).equals(DIMENSION_TYPE_NORMAL))
                .map(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey()))
                .collect(Collectors.toSet());
        // Flat children are the normal data-source dimensions that are also saved flat rows and
        // not in a hierarchy; for example, sources A, B, C with flat rows A, B and hierarchy B
        // give the single child A.
        Set<String> fieldName = allDimensions.stream()
                .filter(map -> existDimensions.contains(map.get(DISPLAY_NAME).toString()))
                .filter(map -> DIMENSION_TYPE_NORMAL.equals(map.get(DIMENSION_TYPE)))
                .filter(map -> !hierarchyDimension.contains(map.get(DISPLAY_NAME).toString()))
                .map(map -> map.get(DISPLAY_NAME).toString()).collect(Collectors.toSet());
        TreeView dimensionTree = this.getView().getControl(DataSourceNDimensionConfigEnum.DIMENSION_TREE.getKey());
        dimensionTree.deleteAllNodes();
        // The root id "0" is the value other code treats as the top: filterDimensionEntry and
        // setDimensionInfoView use it for the show-all case.
        TreeNode root = new TreeNode(null, "0", "全部", true);
        // Capacity covers the flat nodes, the hierarchy nodes and the date node.
        root.setChildren(new ArrayList<>(fieldName.size() + hierarchyData.size() + 1));
        root.setIsOpened(true);
        dimensionTree.addNode(root);
        dimensionTree.focusNode(root);
        // Flat dimension nodes use the display name as both id and text and hang directly under
        // the root.
        List<TreeNode> childNodes = fieldName.stream().map(field -> {
            TreeNode node = new TreeNode();
            node.setId(field);
            node.setText(field);
            node.setParentid("0");
            return node;
        }).collect(Collectors.toList());
        // Hierarchy nodes keep their own pid, so they nest under their parent rows, and rows whose
        // pid is "0" sit directly under the root.
        List<TreeNode> hierarchyNodes = generateHierarchyNode(hierarchyData);
        List<TreeNode> children;
        // With neither flat nor hierarchy nodes, the date node is not added either and the tree
        // shows only the root.
        if (childNodes.size() == 0 && hierarchyNodes.size() == 0) {
            children = Collections.emptyList();
        } else {
            // The date node is placed first, so it becomes the default focus below.
            TreeNode dateNode = new TreeNode();
            dateNode.setId(AGGREGATION_DATE);
            dateNode.setText(AGGREGATION_DATE_NAME);
            dateNode.setParentid("0");
            children = new ArrayList<>(childNodes.size() + hierarchyNodes.size() + 1);
            children.add(dateNode);
            children.addAll(hierarchyNodes);
            children.addAll(childNodes);
        }
        dimensionTree.addNodes(children);
        // The first child's id and text are cached under firstFocusNode_map for afterBindData, and
        // the control focus moves from the root to that child.
        if (children.size() != 0) {
            Map<String, Object> focusNode = new HashMap<>(2);
            focusNode.put("id", children.get(0).getId());
            focusNode.put("text", children.get(0).getText());
            this.getView().getPageCache().put("firstFocusNode_map", JSONObject.toJSONString(focusNode));
            dimensionTree.focusNode(children.get(0));
        }
    }

    private List<TreeNode> generateHierarchyNode(List<Map<String, String>> hierarchyData) {
        // Produces one node per hierarchy row, with the row's id, name and pid.
        return hierarchyData.stream().map(map -> {
            TreeNode node = new TreeNode();
            node.setId(map.get("id"));
            node.setText(map.get("dimensiontreename"));
            node.setParentid(map.get("pid"));
            return node;
        }).collect(Collectors.toList());

    }

    /**
     * 保存后更新关联智能体。
     * @param afterDoOperationEventArgs event
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = FormUtils.getOpKey(afterDoOperationEventArgs);
        // Only the save operation triggers the post-save steps.
        if (SAVE.equals(opKey)) {
            // 更新缓存
            this.getModel().updateCache();
            if (isSynchronizationUpdate()) {
                // Agent notices go out only when the synchronization switch is on; otherwise the
                // cached add and delete sets stay in the parent view cache.
                updateAgent();
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Keeps the showdefault checkbox in dimensionsourceentry exclusive and mirrors the choice
        // onto the default flag of the matching dimension entry row.
        if ("showdefault".equals(name)) {
            // The changed value is read as a primitive boolean, so this relies on the checkbox
            // always delivering a Boolean.
            boolean isDefault = (boolean) e.getChangeSet()[0].getNewValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            boolean oldIsDefault = Boolean.TRUE.equals(e.getChangeSet()[0].getOldValue());
            // Clearing the checked row is undone, so a default can only be moved to another row,
            // never removed.
            if (oldIsDefault && !isDefault) {
                this.getModel().setValue("showdefault", true, rowIndex);
            } else if (!oldIsDefault && isDefault) {
                DynamicObjectCollection dimensionsourceentry =
                        this.getModel().getEntryEntity("dimensionsourceentry");
                // dimensionbillseq holds the 1-based seq of the dimension entry row, set in
                // setDimensionInfoView, so seq-1 is that row's index.
                int dimensionbillseq =
                        (int) this.getModel().getValue("dimensionbillseq", rowIndex);
                this.getModel().setValue("default", true,
                        dimensionbillseq - 1);
                // Changes inside beginInit and endInit do not raise propertyChanged again, so
                // unchecking the old row does not hit the re-check branch above.
                this.getModel().beginInit();
                // Finds the first other checked row; for example, with row 0 checked and row 2
                // newly checked, row 0 is cleared and the default flag moves between their
                // dimension rows.
                OptionalInt oldDefault = IntStream.range(0, dimensionsourceentry.size())
                        .filter(index -> index != rowIndex)
                        .filter(index -> (boolean) this.getModel().getValue("showdefault", index))
                        .findFirst();
                if (oldDefault.isPresent()) {
                    this.getModel().setValue("showdefault", false,
                            oldDefault.getAsInt());
                    int oldDimensionBillSeq =
                            (int) this.getModel().getValue("dimensionbillseq",
                                    oldDefault.getAsInt());
                    this.getModel().setValue("default", false,
                            oldDimensionBillSeq - 1);
                }
                this.getModel().endInit();
                // The entry is refreshed explicitly because the values set during init do not
                // refresh the view.
                this.getView().updateView("dimensionsourceentry");
            }
        }
    }

    /**
     * 更新关联智能体。
     */
    private void updateAgent() {
        try {
            // The delete set is read from the parent view because saveFlatDimensionEntry writes it
            // there.
            String deletesCache = (String) this.getView().getParentView().getPageCache().get(DELETE_FLAT_DIMENSION_CACHE);
            if (deletesCache != null && !deletesCache.isEmpty()) {
                // The cache entry is removed before parsing, so each change set is sent once; if
                // parsing fails, that set is not retried on the next save.
                this.getView().getParentView().getPageCache().remove(DELETE_FLAT_DIMENSION_CACHE);
                Map<String, Long> deletes = OBJECT_MAPPER.readValue(deletesCache, new TypeReference<Map<String, Long>>() {
                });
                // Only NORMAL deletions become change items; see
                // buildDeleteDimensionChangeContent.
                SourceChangeContentDTO sourceChangecontentDTO = buildDeleteDimensionChangeContent(deletes);
                // 发送通知
                AgentService.dataModelChangeNotify(sourceChangecontentDTO, new AgentModelSyncResult());
            }
            // Added keys are handled after deletions, with their own notice.
            String newsCache = (String) this.getView().getParentView().getPageCache().get(ADD_FLAT_DIMENSION_CACHE);
            if (newsCache != null && !newsCache.isEmpty()) {
                this.getView().getParentView().getPageCache().remove(ADD_FLAT_DIMENSION_CACHE);
                Set<String> news = OBJECT_MAPPER.readValue(newsCache, new TypeReference<Set<String>>() {
                });
                // New items take their ids from the saved flat rows, so this must run after the
                // save has assigned primary keys.
                SourceChangeContentDTO newDimensionChangeDTO = buildAddDimensionChangeContent(news);
                AgentService.dataModelChangeNotify(newDimensionChangeDTO, new AgentModelSyncResult());
            }
        } catch (JsonProcessingException e) {
            log.error("通知智能体更新失败：{}。", e.getMessage());
            throw new KDBizException("相关智能体同步更新失败。");
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);
        // Save reconciles flat dimensions before the save runs; update rewrites entries and then
        // invokes save, which comes back here with the save key.
        switch (opKey) {
            case SAVE:
                save(args);
                break;
            case UPDATE:
                update();
                break;
            default:
                break;
        }
    }

    /**
     * 保存。
     *
     * @param args 参数
     */
    private void save(BeforeDoOperationEventArgs args) {
        // Flat dimension reconciliation is the only work done before saving.
        saveFlatDimensionEntry(args);
    }

    /**
     * 保存拍平的维度分录。
     *
     * @param args 参数
     */
    private void saveFlatDimensionEntry(BeforeDoOperationEventArgs args) {
        // Dimensions come from the data sources in this model's aggregation-date configuration,
        // each tagged DATE or NORMAL.
        List<Map<String, Object>> allDimensions = getAllDimensions();
        // A null list leaves the flat entry untouched.
        if (allDimensions == null) {
            return;
        }
        // An empty list means every saved flat row is recorded as deleted and the entry is
        // cleared.
        if (allDimensions.isEmpty()) {
            DynamicObjectCollection flatDimension = this.getModel()
                    .getEntryEntity(DataSourceNDimensionConfigEnum.FLAT_DIMENSIONS.getKey());
            // Keys are "name:type" mapped to the row's primary key, with the first row kept on
            // duplicate keys; the cast expects a Long primary key.
            Map<String, Long> deleteMap = flatDimension.stream().map(
                            dynamicObject -> new AbstractMap.SimpleEntry<>(dynamicObject.getString(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey()) + ":"
                                    + dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_TYPE.getKey()), (Long) dynamicObject.getPkValue()))
                    .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue, (v1, v2) -> v1));
            this.getView().getParentView().getPageCache().put(DELETE_FLAT_DIMENSION_CACHE, JSON.toJSONString(deleteMap));

            this.getModel()
                    .deleteEntryData(DataSourceNDimensionConfigEnum.FLAT_DIMENSIONS.getKey());
            return;
        }
        // Keys combine display name and type, for example "Region:NORMAL". The same name under two
        // types gives two keys, while the same name and type from two sources collapses into one.
        Set<String> fieldName = allDimensions.stream().map(map -> map.get(DISPLAY_NAME).toString() + ":" + map.get(DIMENSION_TYPE))
                .collect(Collectors.toSet());
        // Counts how many names have already claimed each code, to number the repeats.
        Map<String, AtomicInteger> counter = new HashMap<>();
        // Display name maps to code; when several sources share a display name, the first one's
        // code is kept.
        Map<String, String> nameKeyMap = allDimensions.stream().collect(Collectors.toMap(
                map -> map.get(DISPLAY_NAME).toString(),
                map -> map.get(DATASOURCE_COED).toString(),
                (v1, v2) -> v1));
        // 为重复编码生成带序号后缀的唯一编码

        Map<String, String> flatDimensionNameKey = nameKeyMap.entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> {
                            // Within this map, names sharing a code get numbered suffixes in hash
                            // order: the first keeps "area", the next gets "area_001", then
                            // "area_002"; which name gets which suffix follows HashMap iteration.
                            String value = entry.getValue();
                            AtomicInteger count = counter.computeIfAbsent(value, k -> new AtomicInteger(0));
                            int c = count.getAndIncrement();
                            if (c == 0) {
                                return value;
                            }
                            return value + "_" + String.format("%03d", c);
                        },
                        (v1, v2) -> v1
                ));
        DynamicObjectCollection flatDimension = this.getModel()
                .getEntryEntity(DataSourceNDimensionConfigEnum.FLAT_DIMENSIONS.getKey());
        // Existing keys use the same "name:type" form as fieldName, so the two sets can be diffed.
        Set<String> exists = flatDimension.stream()
                .map(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey()) + ":" + dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_TYPE.getKey()))
                .collect(Collectors.toSet());
        // Keys present in the sources but not in the entry are new rows to create.
        Set<String> news = fieldName.stream()
                .filter(e -> !exists.contains(e))
                .collect(Collectors.toSet());
        // Keys present in the entry but gone from the sources are rows to remove.
        Set<String> deletes = exists.stream()
                .filter(e -> !fieldName.contains(e)).collect(Collectors.toSet());
        if (deletes.size() > 0) {
            // Row indexes are found by reading each row's name and type from the model, so they
            // match the rows that deleteEntryRows removes.
            int[] deleteRows = IntStream.range(0, flatDimension.size()).filter(i -> deletes.contains(this.getModel().getValue(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey(), i).toString() + ":" + this.getModel().getValue(DataSourceNDimensionConfigEnum.DIMENSION_TYPE.getKey(), i))).toArray();
            // Primary keys of the removed rows are captured before deletion, because the rows are
            // gone afterwards.
            Map<String, Long> deleteMap =  flatDimension.stream().filter(dynamicObject -> deletes.contains(dynamicObject.getString(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey()) + ":" + dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_TYPE.getKey())))
                    .map(
                    dynamicObject -> new AbstractMap.SimpleEntry<>(dynamicObject.getString(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey()) + ":"
                            + dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_TYPE.getKey()), (Long) dynamicObject.getPkValue()))
                    .collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue, (v1, v2) -> v1));

            // The delete map is cached in the parent view for updateAgent after save; the
            // empty-list case above writes the same key.
            this.getView().getParentView().getPageCache().put(DELETE_FLAT_DIMENSION_CACHE, JSON.toJSONString(deleteMap));
            this.getModel()
                    .deleteEntryRows(DataSourceNDimensionConfigEnum.FLAT_DIMENSIONS.getKey(), deleteRows);
        }
        // Reading the entry again after deletion shows which rows remain.
        DynamicObjectCollection newFlatDimension = this.getModel()
                .getEntryEntity(DataSourceNDimensionConfigEnum.FLAT_DIMENSIONS.getKey());
        // Checked after deletions and before new rows are created. When no rows are left, each
        // code from flatDimensionNameKey is run through getNewKey against the keys given in this
        // save. Otherwise each code is run through getNewKey against the keys still present.
        boolean isNewFlatDimension = newFlatDimension.size() == 0;

        if (news.size() > 0) {
            // The index of the first created row is the base, and the new rows are addressed as
            // consecutive offsets from it.
            int beginRow = this.getModel().batchCreateNewEntryRow(DataSourceNDimensionConfigEnum.FLAT_DIMENSIONS.getKey(), news.size())[0];
            // The full set of added keys, including DATE ones, is cached;
            // buildAddDimensionChangeContent keeps only NORMAL ones.
            this.getView().getParentView().getPageCache().put(ADD_FLAT_DIMENSION_CACHE, JSON.toJSONString(news));


            // A list fixes one iteration order, so index i picks the same key in each setValue
            // call.
            ArrayList<String> newsList = new ArrayList<>(news);
            if(isNewFlatDimension){
                // Starts empty, so codes are kept unique only among the rows created in this pass.
                Set<String> usedKey = new HashSet<>();
                IntStream.range(0, news.size()).forEach(i -> {
                    // Element 0 of the split is the display name and element 1 the type.
                    String[] nameNType = newsList.get(i).split(":");
                    this.getModel().setValue(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey(), nameNType[0], i + beginRow);
                    this.getModel().setValue(DataSourceNDimensionConfigEnum.DIMENSION_TYPE.getKey(), nameNType[1], i + beginRow);
                    // The code comes from flatDimensionNameKey by display name; getNewKey adds a
                    // suffix if another row in this batch already took it, and records the result.
                    this.getModel().setValue(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_KEY.getKey(), getNewKey(flatDimensionNameKey.get(nameNType[0]), usedKey), i + beginRow);
                });
            }else{
                // Codes of the surviving rows seed the used set; getNewKey adds each new code to
                // it, so later rows in this loop avoid it too.
                Set<String> existKey = newFlatDimension.stream()
                        .map(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_KEY.getKey()))
                        .collect(Collectors.toSet());
                IntStream.range(0, news.size()).forEach(i -> {
                    String[] nameNType = newsList.get(i).split(":");
                    // For example, with "area" and "area_001" already used, an incoming code
                    // "area" becomes "area_002".
                    String newKey = getNewKey(flatDimensionNameKey.get(nameNType[0]), existKey);
                    this.getModel().setValue(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey(), nameNType[0], i + beginRow);
                    this.getModel().setValue(DataSourceNDimensionConfigEnum.DIMENSION_TYPE.getKey(), nameNType[1], i + beginRow);
                    this.getModel().setValue(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_KEY.getKey(), newKey, i + beginRow);
                });
            }

        }
    }



    @NotNull
    private SourceChangeContentDTO buildDeleteDimensionChangeContent(Map<String, Long> deletes) {
        // The data model id falls back to 0 when the model field is empty.
        Long dataModelId = Optional.ofNullable((DynamicObject) this.getModel()
                        .getValue(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey()))
                .map(dynamicObject -> (Long) dynamicObject.getPkValue()).orElseGet(() -> 0L);
        SourceChangeContentDTO sourceChangeContentDTO = new SourceChangeContentDTO();
        sourceChangeContentDTO.setDataModelId(dataModelId);
        // Only NORMAL deletions produce change items, so removed date dimensions are not reported.
        List<SourceChangeItemDTO> changeItem = deletes.entrySet().stream().filter(deleteDimension-> deleteDimension.getKey().split(":")[1].equals(DIMENSION_TYPE_NORMAL))
                .map(deleteDimension -> {
            // The name part of the "name:type" key is sent as the old value.
            String deleteDimensionName = deleteDimension.getKey().split(":")[0];
            SourceChangeItemDTO sourceChangeItemDTO = new SourceChangeItemDTO();
            sourceChangeItemDTO.setChangeType(SourceChangeType.DELETE_DIMENSION);
            sourceChangeItemDTO.setOldValue(deleteDimensionName);
            sourceChangeItemDTO.setNewIndexType("dimension");
            sourceChangeItemDTO.setOldIndexType("dimension");
            // The item id is the primary key of the removed flat row, taken from the cached delete
            // map.
            sourceChangeItemDTO.setId(deleteDimension.getValue());
            return sourceChangeItemDTO;
        }).collect(Collectors.toList());

        sourceChangeContentDTO.setChanges(changeItem);
        return sourceChangeContentDTO;
    }

    @NotNull
    private SourceChangeContentDTO buildAddDimensionChangeContent(Set<String> news) {
        // Same data-model id lookup as the delete notice, with 0 as the fallback.
        Long dataModelId = Optional.ofNullable((DynamicObject) this.getModel()
                        .getValue(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey()))
                .map(dynamicObject -> (Long) dynamicObject.getPkValue()).orElseGet(() -> 0L);
        SourceChangeContentDTO sourceChangeContentDTO = new SourceChangeContentDTO();
        sourceChangeContentDTO.setDataModelId(dataModelId);
        // The flat entry is read after save, so each new row already has its primary key.
        DynamicObjectCollection flatDimension = this.getModel()
                .getEntryEntity(DataSourceNDimensionConfigEnum.FLAT_DIMENSIONS.getKey());
        // Maps display name to primary key for NORMAL rows, keeping the first on duplicate names.
        Map<String, Long> nameIdMap = flatDimension.stream()
                .filter(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_TYPE.getKey()).equals(DIMENSION_TYPE_NORMAL))
                .map(dynamicObject -> new AbstractMap.SimpleEntry<>(dynamicObject.getString(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey()), (Long) dynamicObject.getPkValue()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (a, b) -> a));
        // As with deletions, only NORMAL additions become change items.
        List<SourceChangeItemDTO> changeItem = news.stream().filter(newDimension-> newDimension.split(":")[1].equals(DIMENSION_TYPE_NORMAL)).map(newDimension -> {
            String newDimensionName = newDimension.split(":")[0];
            SourceChangeItemDTO sourceChangeItemDTO = new SourceChangeItemDTO();
            sourceChangeItemDTO.setChangeType(SourceChangeType.NEW_ADD_DIMENSION);
            sourceChangeItemDTO.setNewValue(newDimensionName);
            // The id is null when no NORMAL flat row carries that name.
            sourceChangeItemDTO.setId(nameIdMap.get(newDimensionName));
            sourceChangeItemDTO.setNewIndexType("dimension");
            sourceChangeItemDTO.setOldIndexType("dimension");
            return sourceChangeItemDTO;
        }).collect(Collectors.toList());
        sourceChangeContentDTO.setChanges(changeItem);
        return sourceChangeContentDTO;
    }

    private static boolean isSynchronizationUpdate() {
        // The default is "false"; any value other than exactly "true", such as "TRUE", leaves
        // synchronization off.
        String isOpen = ChatBiConfig.getConfigValue(SYNCHRONIZATION_UPDATE, "false");
        if (!"true".equals(isOpen)) {
            //未开启智能体同步更新功能
            log.info("指标模型变更同步已关闭");
            return false;
        }
        return true;
    }

    /**
     * Adds the key to the set and returns it when it was free; otherwise it retries with the next
     * suffix, so {"area","area_001"} turns "area" into "area_002" and leaves that in the set.
     */
    private static String getNewKey(String key,Set<String> existKey) {
        if (existKey.add(key)) {
            return key;
        }
        // A null key is returned as null the first time, because the set accepts it; a second null
        // goes through setSuffix and becomes "fcolumn_001".
        return getNewKey(setSuffix(key),existKey);
    }

    /**
     * Bumps a three-digit suffix or appends one: "area_009" becomes "area_010", "area_999" wraps
     * to "area_001", and "area" becomes "area_001".
     */
    private static String setSuffix(String str) {
        if (str == null) {
            // A null code starts from this fixed default.
            return "fcolumn_001";
        }
        Matcher matcher = pattern.matcher(str);
        if (matcher.matches()) {
            String prefix = matcher.group(1);
            String numberStr = matcher.group(2);
            try {
                int number = Integer.parseInt(numberStr);
                int newNumber = number + 1;
                // Suffixes stay three digits because the number wraps from 999 back to 1.
                if (newNumber > 999) {
                    newNumber = 1;
                }
                // 将新数字格式化为3位数字符串（例如 1 -> "001"）
                String newNumberStr = String.format("%03d", newNumber);
                return prefix + "_" + newNumberStr;
            } catch (NumberFormatException e) {
                // 如果解析数字失败，返回添加默认后缀的结果
                return str + "_001";
            }
        } else {
            // Text without a three-digit suffix, such as "area_7", gets "_001" appended.
            return str + "_001";
        }
    }


    /**
     * 处理字符串，保留三位数字后缀之前的主体部分
     * 例如："example_001" -> "example"
     * "example" -> "example"
     * null -> "fcolumn"
     */
    private static String processString(String str) {
        if (str == null) {
            return "fcolumn";
        }

        Matcher matcher = pattern.matcher(str);
        if (matcher.matches()) {
            // 匹配到 _XXX 格式，返回第一个捕获组（主体部分）
            return matcher.group(1).isEmpty() ? "fcolumn" : matcher.group(1);
        } else {
            // 没有 _XXX 后缀，直接返回原字符串
            return str;
        }
    }

    /**
     * 更新操作。
     */
    private void update() {
        // Association and hierarchy cleanup find removed names by comparing the flat entry with
        // the sources; the flat entry is changed only later by the save path, so those names are
        // still visible here.
        List<Map<String, Object>> allDimensions = getAllDimensions();
        // 更新关联关系
        updateDimensionAssociationEntry(allDimensions);
        // 更新维度分录
        updateDimensionEntry(allDimensions);
        // 更新维度层级
        updateDimensionHierarchyEntry(allDimensions);

        // Invoking save runs beforeDoOperation with the save key, which reconciles the flat entry,
        // and afterDoOperation may then notify agents.
        this.getView().invokeOperation(SAVE);
    }

    /**
     * 更新维度层级树信息分录。
     *
     * @param allDimensions 所有维度
     */
    private void updateDimensionHierarchyEntry(List<Map<String, Object>> allDimensions) {
        // With dimensions present, only hierarchy trees touching removed names are dropped; with
        // none, the whole tree entry is cleared.
        if (allDimensions != null && !allDimensions.isEmpty()) {
            Set<String> deleteNames = getDeleteDimensions(allDimensions);
            List<Map<String, String>> treeData = this.getTreeData();
            // Collects the tree ids whose names were removed; each id then brings down its whole
            // tree.
            Set<String> deletes = treeData.stream().filter(e -> deleteNames.contains(e.get("dimensiontreename")))
                    .map(e -> e.get("id")).collect(Collectors.toSet());
            // Each listed id removes every node of the tree that contains it, so a removed leaf
            // also removes its siblings and ancestors.
            List<Map<String, String>> newTreeData = deleteMultipleHierarchies(treeData, deletes);
            // The entry and the tree control are both rebuilt from the pruned rows.
            setDimensionsConfigTreeEntry(newTreeData);
            setDimensionsConfigTree(newTreeData);
        } else {
            // With no dimensions, the tree entry is cleared without redrawing the tree control.
            this.getModel().deleteEntryData(DataSourceNDimensionConfigEnum.DIMENSION_CONF_TREE_ENTRY.getKey());
        }
    }

    @NotNull
    private Set<String> getDeleteDimensions(List<Map<String, Object>> allDimensions) {
        // Returns names held in the flat entry under any type that are not among the current
        // NORMAL names; for example, flat A, B, D with source normals A, C gives B and D.
        Set<String> fieldName = allDimensions.stream()
                .filter(map -> map.get(DIMENSION_TYPE).equals(DIMENSION_TYPE_NORMAL))
                .map(map -> map.get(DISPLAY_NAME).toString()).collect(Collectors.toSet());
        DynamicObjectCollection flatDimension = this.getModel()
                .getEntryEntity(DataSourceNDimensionConfigEnum.FLAT_DIMENSIONS.getKey());
        Set<String> exists = flatDimension.stream()
                .map(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.FLAT_DIMENSION_NAME.getKey()))
                .collect(Collectors.toSet());
        return exists.stream().filter(e -> !fieldName.contains(e)).collect(Collectors.toSet());
    }

    /**
     * 更新关联关系分录。
     *
     * @param allDimensions 所有维度
     */
    private void updateDimensionAssociationEntry(List<Map<String, Object>> allDimensions) {
        // With dimensions present, only rows that mention a removed name are dropped; with none,
        // the whole association entry is cleared.
        if (allDimensions != null && !allDimensions.isEmpty()) {
            Set<String> deleteNames = getDeleteDimensions(allDimensions);
            // Nothing was removed, so every association row stays.
            if (deleteNames.isEmpty()) {
                return;
            }
            DynamicObjectCollection associationEntry = this.getModel()
                    .getEntryEntity(DataSourceNDimensionConfigEnum.DIMENSION_ASSOCIATION_ENTRY.getKey());
            // Each row's name is split on commas, and a row is marked when any listed name was
            // removed; for example, "A,B" goes when B is removed.
            int[] deleteRows = IntStream.range(0, associationEntry.size()).filter(i -> {
                String associationDimensionName = this.getModel()
                        .getValue(DataSourceNDimensionConfigEnum.DIMENSION_ASSOCIATION_NAME.getKey(), i).toString();
                HashSet<String> assciSet = new HashSet<>(Arrays.asList(associationDimensionName.split(",")));
                return !Collections.disjoint(assciSet, deleteNames);
            }).toArray();
            if (deleteRows.length == 0) {
                return;
            }
            this.getModel()
                    .deleteEntryRows(DataSourceNDimensionConfigEnum.DIMENSION_ASSOCIATION_ENTRY.getKey(), deleteRows);
        } else {
            // No dimensions at all clears every association row.
            this.getModel().deleteEntryData(DataSourceNDimensionConfigEnum.DIMENSION_ASSOCIATION_ENTRY.getKey());
        }

    }

    /**
     * 更新维度信息分录，保留已选默认数据源信息。
     *
     * @param allDimensions 所有维度
     */
    private void updateDimensionEntry(List<Map<String, Object>> allDimensions) {
        // Resets the dimension entry filter to the no-filter root case before the rows are read
        // and rebuilt.
        filterDimensionEntry(Collections.singletonMap("id", "0"));
        DynamicObjectCollection dimensionBill =
                this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.DIMENSION_ENTITY.getKey());
        // Keys "name:dataSourceId:code" mark the rows that were default, so the choice can be
        // carried over to the rebuilt rows; the join dataset must be set on every default row.
        Set<String> defaultConfig = dimensionBill.stream().filter(dynamicObject -> dynamicObject.getBoolean(DataSourceNDimensionConfigEnum.DEFAULT_DATASOURCE.getKey()))
                .map(dynamicObject -> dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_NAME.getKey()) + ":"
                        + ((DynamicObject) dynamicObject.get(DataSourceNDimensionConfigEnum.JOIN_DATASET.getKey())).getPkValue().toString() + ":"
                        + dynamicObject.getString(DataSourceNDimensionConfigEnum.DIMENSION_KEY.getKey()))
                .collect(Collectors.toSet());
        // The entry is always rebuilt from scratch; without dimensions it stays empty.
        this.getModel().deleteEntryData(DataSourceNDimensionConfigEnum.DIMENSION_ENTITY.getKey());
        if (allDimensions == null || allDimensions.isEmpty()) {
            return;
        }
        Set<String> setDefault = new HashSet<>(8);
        Map<String, Integer> indexMap = new HashMap<>(8);

        // Rows are created in allDimensions order, so row i describes allDimensions.get(i).
        this.getModel()
                .batchCreateNewEntryRow(DataSourceNDimensionConfigEnum.DIMENSION_ENTITY.getKey(), allDimensions.size());
        for (int i = 0; i < allDimensions.size(); i++) {
            Map<String, Object> map = allDimensions.get(i);
            this.getModel().setValue(DataSourceNDimensionConfigEnum.DIMENSION_NAME.getKey(), map.get(DISPLAY_NAME), i);
            this.getModel().setValue(DataSourceNDimensionConfigEnum.DIMENSION_KEY.getKey(), map.get(DATASOURCE_COED), i);
            // The join dataset is set from the data source primary key held under "id".
            this.getModel().setValue(DataSourceNDimensionConfigEnum.JOIN_DATASET.getKey(), map.get("id"), i);
            this.getModel().setValue(DataSourceNDimensionConfigEnum.DIMENSION_CLASS.getKey(), map.get(DIMENSION_TYPE), i);
            // Built in the same form as the defaultConfig keys so the old default can be matched.
            String key = map.get(DISPLAY_NAME) + ":" + map.get("id") + ":" + map.get(DATASOURCE_COED);
            // Only NORMAL rows take part in default handling; DATE rows are never marked default.
            if (DIMENSION_TYPE_NORMAL.equals(map.get(DIMENSION_TYPE))) {
                // The first row for each name becomes default and its index is remembered.
                boolean add = setDefault.add(map.get(DISPLAY_NAME).toString());
                if (add) {
                    this.getModel().setValue(DataSourceNDimensionConfigEnum.DEFAULT_DATASOURCE.getKey(), true, i);
                    indexMap.put(map.get(DISPLAY_NAME).toString(), i);
                }
                // A later row with the same name that was default before takes the flag from the
                // first row; for example, Region from sources 10 and 20, with 20 default before,
                // ends with 20 default and 10 cleared.
                if (defaultConfig.contains(key) && !add) {
                    this.getModel().setValue(DataSourceNDimensionConfigEnum.DEFAULT_DATASOURCE.getKey(), true, i);
                    this.getModel().setValue(DataSourceNDimensionConfigEnum.DEFAULT_DATASOURCE.getKey(), false,
                            indexMap.get(map.get(DISPLAY_NAME).toString()));
                }
            }
        }
        log.info("updateDimensionEntry");
    }

    @Nullable
    private List<Map<String, Object>> getAllDimensions() {
        // Both this call and the one below load the aggregation-date configuration.
        List<Map<String, Object>> allDimensions = getDataSourceData(DIMENSIONS);
        DynamicObjectCollection dateEntity = getAggregationDateEntity();
        // Without aggregation-date rows the result is an empty list, not null.
        if (dateEntity == null || dateEntity.isEmpty()) {
            return Collections.emptyList();
        }
        // Each key joins a data source primary key and its group-by date field key, the pair that
        // marks a date dimension.
        Set<String> dateSet = dateEntity.stream()
                .filter(dynamicObject -> dynamicObject.getDynamicObject(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey()) != null)
                .map(dynamicObject -> dynamicObject.getDynamicObject(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey())
                        .getPkValue().toString() + ":" + dynamicObject.getString(DataSourceNDimensionConfigEnum.GROUP_BY_DATE_FIELD_KEY.getKey()))
                .collect(Collectors.toSet());
        if (allDimensions == null) {
            return Collections.emptyList();
        }
        return allDimensions.stream().map(m ->
        {
            // A dimension whose "dataSourceId:code" is in that set becomes DATE, for example id 42
            // with the code named by source 42's date field; all others become NORMAL. The maps
            // are changed in place.
            if (dateSet.contains(m.get("id").toString() + ":" + m.get(DATASOURCE_COED).toString())) {
                m.put(DIMENSION_TYPE, DIMENSION_TYPE_DATE);
            } else {
                m.put(DIMENSION_TYPE, DIMENSION_TYPE_NORMAL);
            }
            return m;
        }).collect(Collectors.toList());
    }

    private DynamicObjectCollection getAggregationDateEntity() {
        // The data model primary key falls back to 0 when the field is empty.
        Long dataModelId = Optional.ofNullable((DynamicObject) this.getModel()
                        .getValue(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey()))
                .map(dynamicObject -> (Long) dynamicObject.getPkValue()).orElseGet(() -> 0L);
        // The error is shown and logged, but the query still runs with id 0.
        if (dataModelId == 0) {
            getView().showErrorNotification("读取数据模型数据失败，请刷新重试。");
            log.error("读取数据模型数据失败，数据模型{}。", this.getModel().getValue(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey()));
        }
        QFilter qf = new QFilter(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey(), "=", dataModelId);
        // Loads the single aggregation-date configuration for this data model.
        DynamicObject aggConf = BusinessDataServiceHelper.loadSingle(
                DataSourceNDimensionConfigEnum.CBI_AGGREGATION_DATE_CONF.getKey(), new QFilter[]{qf});
        // Without a configuration the caller gets null rather than an empty collection.
        if (aggConf == null) {
            return null;
        }
        log.info(LOG_PREFIX + "读取数据模型数据成功，数据模型{}，数据源列表{}，数据模型ID{}。", aggConf,
                aggConf.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.DATE_TYPE_ENTITY.getKey()), dataModelId);
        return aggConf.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.DATE_TYPE_ENTITY.getKey());
    }

    @Nullable
    private List<Map<String, Object>> getDataSourceData(String index) {
        // Returns null when no aggregation rows exist, which getAllDimensions turns into an empty
        // list.
        DynamicObjectCollection dateType = getAggregationDateEntity();
        if (dateType == null || dateType.isEmpty()) {
            return null;
        }
        // Takes the data source of each aggregation row, skips empty ones and flattens their
        // matching field metadata into one list.
        return dateType.stream()
                .map(dynamicObject -> dynamicObject.getDynamicObject(DataSourceNDimensionConfigEnum.DATASOURCE_NAME.getKey()))
                .filter(Objects::nonNull)
                .map(dynamicObject -> getDimensions(dynamicObject, index).apply(dynamicObject))
                .flatMap(Collection::stream).collect(Collectors.toList());
    }

    /**
     * Returns a function that reads fieldmeta from the datasource parameter and the id and name
     * from its argument; the only caller passes the same object for both.
     */
    @NotNull
    private static Function<DynamicObject, List<Map<String, Object>>> getDimensions(DynamicObject datasource,
                                                                                    String index) {
        return dynamicObject -> {
            // The primary key is unboxed to long, so a data source without a long key would fail
            // here.
            long pkValue = (long) dynamicObject.getPkValue();
            String name = dynamicObject.getString("name");
            DynamicObjectCollection fieldmeta = datasource.getDynamicObjectCollection(FIELD_META);
            // Each field row whose index type equals the requested index becomes a map of its
            // name, code and type fields, tagged with the source's primary key under "id" and its
            // name under "name".
            return fieldmeta.stream().filter(Objects::nonNull)
                    .filter(object -> index.equals(object.getString(INDEX_TYPE))).map(object -> {
                        Map<String, Object> map = new HashMap<>(4);
                        map.put(DISPLAY_NAME, object.getString(DISPLAY_NAME));
                        map.put(FIELD_CODE, object.getString(FIELD_CODE));
                        map.put("fieldname", object.getString("fieldname"));
                        map.put("code", object.getString("code"));
                        map.put("fieldtype", object.getString("fieldtype"));
                        map.put("id", pkValue);
                        map.put("name", name);
                        return map;
                    }).collect(Collectors.toList());
        };
    }

    /**
     * Opens a modal dialog with a close callback on this plugin, whose action id is the callback
     * name; the dialog is read-only when the bill is in view status.
     */
    private void openForm(String caption, List<Map<String, Object>> allDimensions, Object treeData,
                          Object analysisDimension, String callBack, String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(formId);
        // The cast assumes this form was opened with bill show parameters.
        if (((BillShowParameter) this.getView().getFormShowParameter()).getBillStatus() == BillOperationStatus.VIEW) {
            parameter.setStatus(OperationStatus.VIEW);
        } else {
            parameter.setStatus(OperationStatus.EDIT);
        }
        parameter.setCaption(caption);
        parameter.setCloseCallBack(new CloseCallBack(this, callBack));
        // Dimensions, tree or association data and the analysis dimension travel as custom
        // parameters for the dialog to read.
        parameter.setCustomParam(ACCESS_VALUE_LIST, allDimensions);
        parameter.setCustomParam(TREE_DATA, treeData);
        parameter.setCustomParam(ANALYSIS_DIMENSION, analysisDimension);
        this.getView().showForm(parameter);
    }

    /**
     * * 删除多个层级结构中的元素
     * *
     * * @param dataList 原始数据列表
     * * @param targetIds 要删除的目标ID集合
     * * @return 删除指定元素后的数据列表
     * *
     */
    public static List<Map<String, String>> deleteMultipleHierarchies(List<Map<String, String>> dataList, Set<String> targetIds) {
        // Ids are processed one at a time on the output of the previous pass, so an id already
        // removed with an earlier tree is no longer found.
        List<Map<String, String>> currentData = new ArrayList<>(dataList);
        for (String targetId : targetIds) {
            currentData = deleteHierarchy(currentData, targetId);
        }
        return currentData;
    }

    /**
     * * 删除层级结构中指定ID的元素
     * *
     * * @param dataList 包含层级关系的数据列表
     * * @param targetId 要删除的目标ID
     * * @return 删除指定元素后的数据列表
     * 
     */
    public static List<Map<String, String>> deleteHierarchy(List<Map<String, String>> dataList, String targetId) {
        // 创建原始数据列表的副本，避免修改原始列表
        List<Map<String, String>> result = new ArrayList<>(dataList);

        // 查找目标节点所在树的全部节点
        Set<String> idsToDelete = DataModelDimensionUpdateService.getAllNodesInTree(result,targetId);

        // 过滤掉需要删除的元素
        return result.stream()
                .filter(item -> !idsToDelete.contains(item.get("id")))
                .collect(Collectors.toList());
    }

    /**
     * * 查找需要删除的所有ID（包括目标元素、其所有父级和所有子级）
     * *
     * * @param dataList 层级数据列表
     * * @param targetId 目标ID
     * * @return 需要删除的ID集合
     * 
     */
    private static Set<String> findIdsToDelete(List<Map<String, String>> dataList, String targetId) {
        Set<String> idsToDelete = new HashSet<>();

        // 查找所有父级ID（递归向上）
        findAllParents(dataList, targetId, idsToDelete);

        // 查找所有子级ID（递归向下）
        findAllChildren(dataList, targetId, idsToDelete);

        return idsToDelete;
    }

    /**
     * * 递归查找某个元素的所有父级
     * *
     * * @param dataList 层级数据列表
     * * @param currentId 当前元素ID
     * * @param parentIds 用于存储父级ID的集合
     * 
     */
    private static void findAllParents(List<Map<String, String>> dataList, String currentId, Set<String> parentIds) {
        // 找到当前元素
        Optional<Map<String, String>> currentData = dataList.stream()
                .filter(item -> currentId.equals(item.get("id")))
                .findFirst();

        if (currentData.isPresent()) {
            String pid = currentData.get().get("pid");
            // 如果父级ID不为"0"，则继续向上查找
            if (!"0".equals(pid)) {
                parentIds.add(pid);
                findAllParents(dataList, pid, parentIds);
            }
            // 当前元素也加入需要删除的集合
            parentIds.add(currentId);
        }
    }

    /**
     * * 递归查找某个元素的所有子级
     * *
     * * @param dataList 层级数据列表
     * * @param parentId 父级元素ID
     * * @param childIds 用于存储子级ID的集合
     * 
     */
    private static void findAllChildren(List<Map<String, String>> dataList, String parentId, Set<String> childIds) {
        // 找到所有直接子级
        List<String> directChildren = dataList.stream()
                .filter(item -> parentId.equals(item.get("pid")))
                .map(item -> item.get("id"))
                .collect(Collectors.toList());

        childIds.addAll(directChildren);

        // 递归查找每个子级的子级
        for (String childId : directChildren) {
            findAllChildren(dataList, childId, childIds);
        }
    }

    /**
     * 维度信息预览。
     *
     * @param focusNode focusNode
     */
    private void setDimensionInfoView(Map<String, Object> focusNode) {
        // The default checkbox column is hidden for the aggregation-date node and shown for every
        // other node.
        if (Optional.ofNullable(focusNode).map(node -> node.get("id")).orElseGet(() -> "").equals(AGGREGATION_DATE)) {
            this.getView().setVisible(false, "showdefault");
        } else {
            this.getView().setVisible(true, "showdefault");

        }
        // The rows come from the dimension entry rebuilt by updateDimensionEntry and hold name,
        // class, code, join dataset, default flag and seq.
        DynamicObjectCollection fieldMeta =
                this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.DIMENSION_ENTITY.getKey());
        // The header field shows the clicked node's text.
        this.getModel().setValue(DISPLAY_NAME, focusNode.get("text"));
        // Both side entries are cleared before being refilled, so they show only data for the
        // clicked node.
        this.getModel().deleteEntryData("relatedindicatorentry");
        this.getModel().deleteEntryData("dimensionsourceentry");
        List<DynamicObject> fieldMetaSelect = new ArrayList<>(16);
        // Selection mirrors filterDimensionEntry: a normal node takes NORMAL rows with its name,
        // the date node takes DATE rows, and the root takes all rows.
        for (DynamicObject dynamicObject : fieldMeta) {
            // 普通维度节点
            if (!focusNode.get("id").equals("0") && !focusNode.get("id").equals(AGGREGATION_DATE)) {
                if (dynamicObject.get("dimensionname").equals(focusNode.get("text")) && dynamicObject.get(
                        "dimensionclass").equals(DIMENSION_TYPE_NORMAL)) {
                    fieldMetaSelect.add(dynamicObject);
                }
            } else if (focusNode.get("id").equals(AGGREGATION_DATE)) {
                if (dynamicObject.get("dimensionclass").equals(DIMENSION_TYPE_DATE)) {
                    fieldMetaSelect.add(dynamicObject);
                }
            } else {
                fieldMetaSelect.add(dynamicObject);
            }
        }
        // With no matching rows the method stops here, leaving both side entries empty and the
        // cached grid data unchanged.
        if (fieldMetaSelect.isEmpty()) {
            return;
        }
        List<DataGridColumn> dataGridColumns = new ArrayList<>(fieldMetaSelect.size());
        // Column fcolumn0 holds the dimension values, and each data source later adds one column
        // fcolumnN showing a tick or a cross.
        DataGridColumn column = new DataGridColumn();
        column.setKey("fcolumn0");
        column.setCaption(new LocaleString("维度值"));
        dataGridColumns.add(column);
        int columnIndex = 1;
        // tempDimensionValueMap holds the first source whose query returned a full 100 values,
        // allDimensionValueMap collects shorter results per source, dimensionFieldMap lists each
        // source's field codes, and columnIdToDimensionMap links grid columns to sources.
        Map<Long, List<Object>> tempDimensionValueMap = new HashMap<>(fieldMetaSelect.size());
        Map<Long, List<Object>> allDimensionValueMap = new HashMap<>(fieldMetaSelect.size());
        Map<Long, List<String>> dimensionFieldMap = new HashMap<>(fieldMetaSelect.size());
        Map<String, Long> columnIdToDimensionMap = new HashMap<>(fieldMetaSelect.size());

        Set<Long> dataSourceIdSet = new HashSet<>(fieldMetaSelect.size());
        for (DynamicObject dynamicObject : fieldMetaSelect) {
            DynamicObject datasoureDy = (DynamicObject) dynamicObject.get("joindataset");
            String dimensionCode = (String) dynamicObject.get("dimensionkey");
            boolean isDefault = dynamicObject.getBoolean(DataSourceNDimensionConfigEnum.DEFAULT_DATASOURCE.getKey());
            int seq = dynamicObject.getInt("seq");
            long dataSourceId = (long) datasoureDy.getPkValue();
            DynamicObjectCollection fieldmeta = datasoureDy.getDynamicObjectCollection(FIELD_META);
            // The field code is found by matching the dimension key to a fieldmeta code among
            // dimension fields, and is "" when nothing matches.
            String fieldcode = fieldmeta.stream()
                    .filter(object1 -> DIMENSIONS.equals(object1.getString(INDEX_TYPE)) && object1.getString(
                            DATASOURCE_COED).equals(dimensionCode))
                    .map(object1 -> object1.getString(FIELD_CODE)).findFirst().orElse("");

            // Every selected row adds its field code to its source's list, which later drives the
            // existence queries.
            if (dimensionFieldMap.containsKey(dataSourceId)) {
                List<String> list = dimensionFieldMap.get(dataSourceId);
                list.add(fieldcode);
                dimensionFieldMap.put(dataSourceId, list);
            } else {
                List<String> list = new ArrayList<>(16);
                list.add(fieldcode);
                dimensionFieldMap.put(dataSourceId, list);
            }
            // Once 100 values are gathered for a source, that source is not queried again.
            if (allDimensionValueMap.containsKey(dataSourceId)
                    && allDimensionValueMap.get(dataSourceId).size() >= 100) {
                continue;
            }
            // Values are queried only until one source has returned a full 100; after that no
            // further sources are queried.
            if (tempDimensionValueMap.size() == 0) {
                //获取维度值
                String queryField = fieldcode;
                // For sourcetype "6" the query uses the field's code instead of its field code.
                if ("6".equals(datasoureDy.getString("sourcetype"))) {
                    queryField = fieldmeta.stream()
                            .filter(object1 -> DIMENSIONS.equals(object1.getString(INDEX_TYPE)) && object1.getString(
                                    DATASOURCE_COED).equals(dimensionCode))
                            .map(object1 -> object1.getString(DATASOURCE_COED)).findFirst().orElse("");
                }
                List<Object> dimensionValues = new ArrayList<>(16);
                try {
                    // At most 100 values are requested; on failure the error is logged and the
                    // empty list is used.
                    dimensionValues = DataModelMetricMapUtil.queryDimensionToObjectValue(dataSourceId, queryField, 100);// 获取维度值，最多100条
                } catch (Exception e) {
                    log.error("CbiDataModelDimensionConfigPlugin.setDimensionInfoView维度值获取失败", e);
                }
                // A full 100 marks this source as the reference set; shorter results are added to
                // that source's list in allDimensionValueMap.
                if (dimensionValues.size() == 100) {
                    tempDimensionValueMap.put(dataSourceId, dimensionValues);
                } else {
                    if (allDimensionValueMap.containsKey(dataSourceId)) {
                        List<Object> list = allDimensionValueMap.get(dataSourceId);
                        list.addAll(dimensionValues);
                        allDimensionValueMap.put(dataSourceId, list);
                    } else {
                        allDimensionValueMap.put(dataSourceId, dimensionValues);
                    }
                }
            }
            // Only the first row seen for each data source adds a grid column and source rows, so
            // a later row from the same source adds neither.
            if (dataSourceIdSet.add(dataSourceId)) {
                DataGridColumn column1 = new DataGridColumn();
                String columnKey = "fcolumn" + columnIndex;
                column1.setKey(columnKey);
                String dataSoureName = datasoureDy.getString("name");
                column1.setCaption(new LocaleString(dataSoureName));
                dataGridColumns.add(column1);
                columnIdToDimensionMap.put(columnKey, dataSourceId);
                columnIndex++;
                //设置维度引用数据源分录值
                for (DynamicObject object : fieldmeta) {
                    if (DIMENSIONS.equals(object.getString(INDEX_TYPE)) && object.getString(
                            DATASOURCE_COED).equals(dimensionCode)) {
                        // One source row is added for each fieldmeta entry that matches the
                        // dimension key.
                        int rowIndex = this.getModel().createNewEntryRow("dimensionsourceentry");
                        // 名称
                        this.getModel()
                                .setValue("dimension_name",
                                        object.getString(DISPLAY_NAME), rowIndex);
                        // 类型
                        this.getModel()
                                .setValue("dimension_type",
                                        object.getString("fieldtype"), rowIndex);
                        // 来源
                        this.getModel()
                                .setValue("sourcename", datasoureDy.getString("name"),
                                        rowIndex);
                        // Setting the checkbox during init keeps propertyChanged from running its
                        // exclusivity logic while the rows are loaded.
                        if (isDefault) {
                            this.getModel().beginInit();
                            this.getModel()
                                    .setValue("showdefault", true, rowIndex);
                            this.getModel().endInit();
                        }
                        // Stores the dimension entry seq so propertyChanged can find that row
                        // again as seq-1.
                        this.getModel().setValue("dimensionbillseq", seq, rowIndex);
                        fieldcode = object.getString(FIELD_CODE);
                    }
                }
            }
        }
        this.getView().updateView("dimensionsourceentry");
        // The data model field must be set, since its primary key is read without a null check.
        long dataModelId = (long) ((DynamicObject) this.getModel()
                .getValue(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey())).getPkValue();
        QFilter qFilter = new QFilter("datamodelid", "=", dataModelId);
        // 查询数据模型语义配置
        DynamicObject dataModelInfo = QueryServiceHelper.queryOne("cbi_datamodel_semcnf", "datamodelid,id", new QFilter[]{qFilter});
        // 加载指标实体
        DynamicObject load = BusinessDataServiceHelper.loadSingle(dataModelInfo.get("id"),
                "cbi_datamodel_semcnf");
        DynamicObjectCollection entryentity1 = load.getDynamicObjectCollection("entryentity1");

        HashSet<String> indicatorRelatedKeys = new HashSet<>(16);
        //遍历指标实体
        for (DynamicObject entryid : entryentity1) {
            DynamicObjectCollection subEntitys = (DynamicObjectCollection) entryid.get("subentryentity");
            if (subEntitys == null || subEntitys.isEmpty()) {
                continue;
            }
            boolean isRelated = false;
            Set<String> fieldtypes = new HashSet<>(16);
            String indicatorName = entryid.getString("indicator_name");
            //遍历指标子实体
            for (DynamicObject subEntry : subEntitys) {
                Long datasourceidOld = (Long) subEntry.get("datasourceid");
                if (datasourceidOld == null || !dataSourceIdSet.contains(datasourceidOld)) {
                    continue;
                }
                isRelated = true;
                String metricfieldcodeOld = subEntry.getString("metricfieldcode");
                // Each related sub-row loads its data source to find the metric field's type by
                // matching the field code.
                DynamicObject datasourceDy = BusinessDataServiceHelper.loadSingle(datasourceidOld, "cbi_datasource");
                DynamicObjectCollection fieldMetasOld = datasourceDy.getDynamicObjectCollection("fieldmeta");
                // The type is null when no fieldmeta code matches the metric field code.
                String fieldtype = fieldMetasOld.stream().filter(object1 -> metricfieldcodeOld.equals(object1.getString("code")))
                        .findFirst().map(object1 -> object1.getString("fieldtype")).orElse(null);
                fieldtypes.add(fieldtype);
            }
            if (isRelated) {
                int rowIndex = this.getModel()
                        .createNewEntryRow("relatedindicatorentry");
                this.getModel()
                        .setValue("indicatorname", indicatorName, rowIndex);
                this.getModel().setValue("definition",
                        entryid.getString("definition"), rowIndex);
                this.getModel().setValue("measuretype",
                        entryid.getString("measuretype"), rowIndex);
                // Distinct field types are joined with commas and their labels translated, for
                // example "NUM,TEXT" becomes "数值,文本"; the order follows the set.
                String fieldtype = String.join(",", fieldtypes);
                fieldtype = fieldtype
                        .replace("TEXT", "文本")
                        .replace("NUM", "数值")
                        .replace("DATE", "日期")
                        .replace("BASE_DATA", "基础资料");
                this.getModel().setValue("indicatortype", fieldtype, rowIndex);
                // Keys of related indicators are kept so calculated indicators can be matched in
                // the next loop.
                indicatorRelatedKeys.add(entryid.getString("indicatorkey"));
            }
        }

        //关联计算公式指标实体
        for (DynamicObject entryid : entryentity1) {
            // Only indicators with measuretype "calculate" and a non-empty expression are
            // considered in this loop.
            if (entryid == null || entryid.get("measuretype") == null || !"calculate".equals(entryid.getString(
                    "measuretype"))) {
                continue;
            }
            String calculateexpression =
                    (String) entryid.get("calculateexpression");
            if (calculateexpression == null || calculateexpression.isEmpty()) {
                continue;
            }
            // Operand tokens come from getMeasureFromExpression, and the indicator is listed only
            // when every token is a related indicator key; for example, "(a+b)/c" needs a, b and
            // c.
            List<String> expressions = getMeasureFromExpression(calculateexpression);
            if (expressions.isEmpty() || !indicatorRelatedKeys.containsAll(expressions)) {
                continue;
            }
            int rowIndex =
                    this.getModel().createNewEntryRow("relatedindicatorentry");
            this.getModel().setValue("indicatorname",
                    entryid.getString("indicator_name"), rowIndex);
            this.getModel().setValue("definition",
                    entryid.getString("definition"), rowIndex);
            this.getModel().setValue("measuretype",
                    entryid.getString("measuretype"), rowIndex);
            this.getModel().setValue("indicator_computer",
                    entryid.getString("indicator_computer"), rowIndex);
            // The indicator type is taken from the indicator's indextype field.
            this.getModel().setValue("indicatortype",
                    entryid.getString("indextype"), rowIndex);
        }

        // Both the columns and the rows are cached, and updateView then makes the grid listeners
        // read them back.
        List<Object> list = getDataGridColumnValues(fieldMetaSelect, dataGridColumns, tempDimensionValueMap,
                allDimensionValueMap, dimensionFieldMap, columnIdToDimensionMap);
        this.getView().getPageCache().put("dimensionView_dataGridColumns", JSON.toJSONString(dataGridColumns));
        this.getView().getPageCache().put("dimensionView_dataGridColumnValues", JSON.toJSONString(list));
        this.getView().updateView("valuepreviewentry");
        // Switches to the tab holding the preview.
        Tab tab = this.getView().getControl("tabap");
        tab.activeTab("tabpageap");
        // Filling the preview entries must not count as a user edit.
        this.getModel().setDataChanged(false);
    }

    private static List<Object> getDataGridColumnValues(List<DynamicObject> fieldMetaSelect,
                                                        List<DataGridColumn> dataGridColumns, Map<Long, List<Object>> tempDimensionValueMap,
                                                        Map<Long, List<Object>> allDimensionValueMap, Map<Long, List<String>> dimensionFieldMap,
                                                        Map<String, Long> columnIdToDimensionMap) {

        List<Object> list = new ArrayList<>(16);
        String format1 = "yyyy-MM-dd";
        String format2 = "yyyy-MM-dd HH:mm:ss";
        // Date values use the full date-time pattern, and one formatter instance serves every row
        // of this call.
        SimpleDateFormat sdf = new SimpleDateFormat(format2);

        // With a single data source every value comes from that source, so each source column
        // shows a tick.
        if (dimensionFieldMap.size() == 1) {
            // 单数据源，数据源列全部显示勾
            Map<Long, List<Object>> dimensionValueMap = (tempDimensionValueMap.size() != 0)
                    ? tempDimensionValueMap : allDimensionValueMap;
            // 合并维度值数据并排序
            List<Object> objectList = new ArrayList<>(16);
            for (Map.Entry<Long, List<Object>> entry : dimensionValueMap.entrySet()) {
                objectList.addAll(entry.getValue());
            }
            // 按元素的字符串结果排序
            objectList.sort((o1, o2) -> {
                String str1 = o1 != null ? o1.toString() : "";
                String str2 = o2 != null ? o2.toString() : "";
                return str1.compareTo(str2);
            });
            for (int i = 0; i < objectList.size(); i++) {
                DataGridRowBuilder builder = new DataGridRowBuilder(dataGridColumns);
                Object dimensionValue = objectList.get(i);
                // Skipped values still advance i, so rk and seq keep gaps; for example, with
                // values [null, "A"], "A" gets rk 1 and seq 2.
                if (dimensionValue == null || dimensionValue.toString().isEmpty()) {
                    continue;
                }
                // 日期格式化
                dimensionValue = formatDate(format1, format2, sdf, dimensionValue);
                if (dimensionValue == null) {
                    continue;
                }
                DataGridRow row = builder.buildRow();
                row.setValue("rk", i);
                row.setValue("seq", i + 1);
                row.setValue("fcolumn0", dimensionValue);
                // 对应数据源的维度值列，显示勾
                // 遍历columnIdToDimensionMap，所有维度值列都显示勾
                for (Map.Entry<String, Long> entry : columnIdToDimensionMap.entrySet()) {
                    String columnId = entry.getKey();
                    String showInfo = "√";
                    row.setValue(columnId, showInfo);
                }
                list.add(row.get());
            }
            return list;
        } else {
            // ========== 多数据源：维度值列 + 各数据源列 ==========
            Map<Long, List<Object>> existDimensionValueMap = new HashMap<>(fieldMetaSelect.size());
            List<Object> tempDimensionValues = new ArrayList<>(16);
            if (tempDimensionValueMap.size() != 0) {
                // ========== 场景 A：存在取满 100 条维度值的数据源 ==========
                // 根据tempDimensionValueMap查询其他数据源存在的值
                for (Map.Entry<Long, List<Object>> entry : tempDimensionValueMap.entrySet()) {
                    // setDimensionInfoView fills this map at most once, so the loop runs a single
                    // time: other sources are asked which of the reference values they hold.
                    Long idKey = entry.getKey();
                    List<Object> valueList = entry.getValue();
                    tempDimensionValues = valueList;
                    for (Map.Entry<Long, List<String>> fieldEntry : dimensionFieldMap.entrySet()) {
                        Long fieldEntryKey = fieldEntry.getKey();
                        // dimensionFieldMap包含了tempDimensionValueMap中的idKey，跳过
                        if (idKey.equals(fieldEntry.getKey())) {
                            continue;
                        }
                        List<String> fieldValue = fieldEntry.getValue();
                        Set<Object> allValues = new HashSet<>(16);
                        for (String field : fieldValue) {
                            List<String> dimensionValues = DataModelMetricMapUtil.queryExistDimensionValue(fieldEntryKey, field, valueList);
                            allValues.addAll(dimensionValues);
                        }
                        existDimensionValueMap.put(fieldEntryKey, new ArrayList<>(allValues));
                    }
                    //  缓存tempDimensionValueMap对应的有值的维度值
                    existDimensionValueMap.put(idKey, tempDimensionValues);
                }
                //tempDimensionValueMap中的不为空，只有一个数据源
                // 排序
                tempDimensionValues.sort((o1, o2) -> {
                    String str1 = o1 != null ? o1.toString() : "";
                    String str2 = o2 != null ? o2.toString() : "";
                    return str1.compareTo(str2);
                });
                for (int i = 0; i < tempDimensionValues.size(); i++) {
                    DataGridRowBuilder builder = new DataGridRowBuilder(dataGridColumns);
                    Object dimensionValue = tempDimensionValues.get(i);
                    Object dimensionValueObj = tempDimensionValues.get(i);
                    if (dimensionValue == null || dimensionValue.toString().isEmpty()) {
                        continue;
                    }
                    dimensionValue = formatDate(format1, format2, sdf, dimensionValue);
                    if (dimensionValue == null) {
                        continue;
                    }
                    DataGridRow row = builder.buildRow();
                    row.setValue("rk", i);
                    row.setValue("seq", i + 1);
                    row.setValue("fcolumn0", dimensionValue);
                    // 判断各数据源的维度值列是否有值，勾或叉
                    for (Map.Entry<String, Long> entry : columnIdToDimensionMap.entrySet()) {
                        String columnId = entry.getKey();
                        Long dimensionId = entry.getValue();
                        List<Object> existValues = existDimensionValueMap.get(dimensionId);
                        // A tick is shown when the source's list holds either the raw value or its
                        // formatted string; otherwise a cross is shown.
                        String showInfo = (existValues != null && existValues.size() > 0 && (existValues.contains(dimensionValueObj) || existValues.contains(dimensionValue))) ? "√" : "×";
                        row.setValue(columnId, showInfo);
                    }
                    list.add(row.get());
                }
            } else {
                // ========== 场景 B：各数据源维度值均不足 100 条 ==========
                Set<Object> uniqueDimensionValues = new HashSet<>(16);
                for (Map.Entry<Long, List<Object>> entry : allDimensionValueMap.entrySet()) {
                    uniqueDimensionValues.addAll(entry.getValue());
                }
                tempDimensionValues = new ArrayList<>(uniqueDimensionValues);
                // 取前100个值
                if (tempDimensionValues.size() > 100) {
                    tempDimensionValues = tempDimensionValues.subList(0, 100);
                }
                // 排序
                tempDimensionValues.sort((o1, o2) -> {
                    String str1 = o1 != null ? o1.toString() : "";
                    String str2 = o2 != null ? o2.toString() : "";
                    return str1.compareTo(str2);
                });
                // 根据tempDimensionValues所有值查询各数据源存在的值
                for (Map.Entry<Long, List<String>> fieldEntry : dimensionFieldMap.entrySet()) {
                    Long fieldEntryKey = fieldEntry.getKey();
                    List<String> fieldValue = fieldEntry.getValue();
                    Set<Object> allValues = new HashSet<>(16);
                    for (String field : fieldValue) {
                        List<String> dimensionValues = DataModelMetricMapUtil.queryExistDimensionValue(fieldEntryKey, field, tempDimensionValues);
                        allValues.addAll(dimensionValues);
                    }
                    existDimensionValueMap.put(fieldEntryKey, new ArrayList<>(allValues));
                }
                for (int i = 0; i < tempDimensionValues.size(); i++) {
                    DataGridRowBuilder builder = new DataGridRowBuilder(dataGridColumns);
                    Object dimensionValue = tempDimensionValues.get(i);
                    Object dimensionValueObj = tempDimensionValues.get(i);
                    if (dimensionValue == null || dimensionValue.toString().isEmpty()) {
                        continue;
                    }
                    dimensionValue = formatDate(format1, format2, sdf, dimensionValue);
                    if (dimensionValue == null) {
                        continue;
                    }
                    DataGridRow row = builder.buildRow();
                    row.setValue("rk", i);
                    row.setValue("seq", i + 1);
                    row.setValue("fcolumn0", dimensionValue);
                    // 判断各数据源的维度值列是否有值，勾或叉
                    for (Map.Entry<String, Long> entry : columnIdToDimensionMap.entrySet()) {
                        String columnId = entry.getKey();
                        Long dimensionId = entry.getValue();
                        List<Object> existValues = existDimensionValueMap.get(dimensionId);
                        // Same tick or cross rule as the reference-set case, applied against each
                        // source's existing values.
                        String showInfo = (existValues != null && existValues.size() > 0 && (existValues.contains(dimensionValueObj) || existValues.contains(dimensionValue))) ? "√" : "×";
                        row.setValue(columnId, showInfo);
                    }
                    list.add(row.get());
                }
            }
            return list;
        }
    }

    /**
     * Date values use the date-time pattern, LocalDateTime the same pattern, LocalDate the
     * date-only pattern, and any other value its string form; a blank string gives null so the
     * caller drops the row.
     */
    private static Object formatDate(String format1, String format2, SimpleDateFormat sdf, Object dimensionValue) {
        try {
            if (dimensionValue instanceof Date) {
                dimensionValue = sdf.format((Date) dimensionValue);
                return dimensionValue;
            } else if (dimensionValue instanceof LocalDateTime) {
                dimensionValue = ((LocalDateTime) dimensionValue)
                        .format(DateTimeFormatter.ofPattern(format2));
                return dimensionValue;
            } else if (dimensionValue instanceof LocalDate) {
                dimensionValue = ((LocalDate) dimensionValue)
                        .format(DateTimeFormatter.ofPattern(format1));
                return dimensionValue;
            } else {
                String str = dimensionValue.toString();
                if (!str.isEmpty()) {
                    dimensionValue = str;
                    return dimensionValue;
                }
                return null;
            }
        } catch (Exception e) {
            // A formatting failure falls back to the string form, and a blank string still gives
            // null.
            log.error("getDataGridColumnValues日期格式转换异常", e);
            String str = dimensionValue.toString();
            if (str.isEmpty()) {
                return null;
            } else {
                dimensionValue = str;
                return dimensionValue;
            }
        }
    }

    /**
     * Treats the operators - + * / and parentheses as separators and returns the remaining
     * non-empty tokens; for example, "(sales-cost)/qty" gives sales, cost and qty, and null gives
     * an empty list.
     */
    public List<String> getMeasureFromExpression(String expression) {
        List<String> measures = new ArrayList<>(16);
        if (expression != null) {
            // Replacing operators with spaces lets one whitespace split separate the operands.
            String replaced = expression.replaceAll("[-+*/()]", " ");
            String[] parts = replaced.split("\\s+"); // 匹配一个或多个空格
            if (parts.length > 0) {
                // A leading separator leaves an empty first token, which is filtered out here.
                measures = Arrays.stream(parts)
                        .filter(s -> !s.isEmpty())
                        .collect(Collectors.toList());
            }
        }
        return measures;
    }
}
