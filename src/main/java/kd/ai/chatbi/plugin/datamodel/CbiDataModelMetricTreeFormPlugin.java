/*
 * Drives a form page where a user builds metric decomposition trees, where each row of the entry
 * grid holds a root metric id, a tree name, the tree as JSON text and creator and modifier data. A
 * TreeView lists the rows under a fixed root node "0", and a click loads the chosen row's JSON
 * into a custom editor control. The editor's update, changeName and changeRoot events are parsed
 * and written back into the rows. The FOCUS_NODE key in the parent view's page cache tells the
 * next list rebuild which tree to focus, and the model field CURRENT_METRIC_TREE holds the JSON of
 * the tree being edited. A placeholder row with root id -1 stands for a tree not yet chosen;
 * adding a tree creates it, and saving or picking a metric removes it.
 */
package kd.ai.chatbi.plugin.datamodel;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.ExpressionParser;
import kd.ai.chatbi.common.ExpressionTReeNodeUtil;
import kd.ai.chatbi.common.ExpressionValidator;
import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.entity.ExpressionTreeNode;
import kd.ai.chatbi.common.entity.IndicatorExpression;
import kd.ai.chatbi.common.enums.DataSourceNDimensionConfigEnum;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.jetbrains.annotations.NotNull;

public class CbiDataModelMetricTreeFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    private static final Log logger = LogFactory.getLog(CbiDataModelMetricTreeFormPlugin.class);

    /**
     * 控件：指标树
     */
    private static final String TREE_VIEW = "treeviewap";
    /**
     * 控件：entryentity
     */
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * 控件：实体：指标名称
     */
    private static final String INDICATOR_NAME = "indicator_name";
    /**
     * 默认指标树名称
     */
    private static final String DEFAULT_METRIC_TREE_NAME = "未命名指标树";
    /**
     * 默认指标树ID
     */
    private static final long DEFAULT_METRIC_TREE_ID = -1L;
    /**
     * 控件：更新信息
     */
    private static final String UPDATE_INFO_FLEX = "updateinfoflex";
    /**
     * 控件： 当前指标树创建人
     */
    private static final String CURRENT_CREATOR_ID = "currentcreatorid";
    /**
     * 控件：当前指标树修改人
     */
    private static final String CURRENT_MODIFIER_ID = "currentmodifierid";
    /**
     * 控件：修改时间
     */
    private static final String MODIFY_AT = "modifyat";
    /**
     * 控件：创建时间
     */
    private static final String CREATE_AT = "createat";
    /**
     * 控件：修改人
     */
    private static final String MODIFIER_ID = "modifierid";
    /**
     * 静态资源路径
     */
    private static final String DATASOURCE_PATH = "/kingdee/chatbi/images/pc/datamodel/";
    /**
     * 控件：创建人
     */
    private static final String CREATOR_ID = "creatorid";
    /**
     * 控件：创建时间
     */
    private static final String CREATE_TIME = "createtime";
    /**
     * 控件：修改时间
     */
    private static final String MODIFY_TIME = "modifytime";
    /**
     * 控件: 指标树内容
     */
    private static final String METRIC_TREE_CONTENT = "metrictreecontent";
    /**
     * flex: 添加指标树
     */
    private static final String ADD_METRIC_FLEX = "addmetricflex";
    /**
     * flex: 指标树命名信息
     */
    private static final String TREE_NAME_INFO_FLEX = "flexpanelap6";
    /**
     *  flex: 指标树编辑控件
     */
    private static final String METRIC_TREE_FLEX = "metrictreeflex";
    /**
     *  flex: 指标树自定义控件
     */
    private static final String INDICATOR_TREE = "indicatortree";
    /**
     * 事件：指标树更新
     */
    private static final String UPDATE_EVENT = "update";
    /**
     * 事件：指标树名称更改
     */
    private static final String CHANGE_NAME_EVENT = "changeName";
    /**
     * 事件：添加指标树
     */
    private static final String ADD_METRIC_TREE = "addmetrictree";
    /**
     * 事件：删除指标树
     */
    private static final String DELETE_METRIC_TREE = "deletemetrictree";
    /**
     * 事件： 指标树删除回调
     */
    private static final String DELETE_METRIC_TREE_CALLBACK = "deletemetrictreeCallback";
    /**
     * 当前选中指标树
     */
    private static final String CURRENT_METRIC_TREE = "currentmetrictree_tag";
    /**
     * 获取焦点的指标树ID
     */
    private static final String FOCUS_NODE = "focusNode";
    /**
     * 新增指标树名称
     */
    private static final String NEW_METRIC_TREE_NAME = "newMetricTreeName";
    /**
     * 保存操作
     */
    private static final String SAVE = "save";
    /**
     * 自定义控件临时数据
     */
    private static final String CUSTOM_DATA_CACHE = "customDataCache";
    /**
     * json工具类
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    /**
     * 指标树名称过长
     */
    private static final int MAX_METRIC_TREE_NAME = 200;
    /**
     * 指标树名称字符串过长
     */
    private static final int MAX_METRIC_TREE_DISPLAY_NAME = 17;
    /**
     * 事件：变更根节点
     */
    private static final String CHANGE_ROOT = "changeRoot";
    /**
     * 编辑确认回调
     */
    private static final String EDIT_CONFIRM_CALLBACK = "editConfirmCallback";
    /**
     * 缓存：更新节点
     */
    private static final String UPDATE_NODE_CACHE = "updateNodeCache";
    /**
     * 缓存：返回数据
     */
    private static final String RETURN_DATA_CACHE = "returnDataCache";

    /**
     * 注册监听器
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The list tree reports clicks to treeNodeClick through this registration, which is how
        // selecting a tree in the list reaches filterMetricTree and loads the editor.
        TreeView indicatorTree = this.getView().getControl(TREE_VIEW);
        indicatorTree.addTreeNodeClickListener(this);
    }

    /**
     * 绑定数据
     *
     * @param e 事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 第一次查询设置焦点节点缓存
        Optional<String> firstNode = Optional.ofNullable(this.getModel()
                        .getValue(DataSourceNDimensionConfigEnum.METRIC_TREE_ROOT_METRIC.getKey(), 0))
                .map(String::valueOf);
        // Row 0's root metric id becomes the focus key, so the setMetricTree call inside the init
        // below focuses and opens the first tree; with an empty grid nothing is put in the cache
        // and the list opens with its root focused.
        firstNode.ifPresent(s -> this.getView().getParentView().getPageCache().put(FOCUS_NODE, s));

        metricTreeBIllInit();
    }

    /**
     * 操作后
     *
     * @param afterDoOperationEventArgs
     *            操作后事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // 获取操作标识
        String opKey = FormUtils.getOpKey(afterDoOperationEventArgs);

        // 保存操作：更新缓存
        if(SAVE.equals(opKey)){
            // After a save the model cache is refreshed so later edits on this page start from the
            // stored state.
            this.getModel().updateCache();
        }

    }

    /**
     * 属性改变
     *
     * @param e
     *            事件对象
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 属性名称
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read; for the metric combo this is the chosen
        // metric id as text.
        Object newValue = e.getChangeSet()[0].getNewValue();

        // Picking a metric in the combo starts a new tree rooted at it, after the placeholder row
        // is dropped. A null or blank value returns at once, which also ends the branch if the
        // reset at its end raises this event again.
        if (DataSourceNDimensionConfigEnum.METRIC_TREE_SELECT_METRIC.getKey().equals(name)) {
            if (newValue == null || StringUtils.isBlank(newValue.toString())) {
                return;
            }

            // 先删除默认指标树
            deleteUntitledMetricTree();

            // 1、新增指标树节点
            addNewMetricTree(newValue.toString());
            // The combo is set back to empty once the tree exists, so the field is clear for the
            // next choice.
            this.getModel()
                    .setValue(DataSourceNDimensionConfigEnum.METRIC_TREE_SELECT_METRIC.getKey(), null);
        }
    }

    /**
     * 操作前
     *
     * @param args
     *            操作前事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // Add first puts in and focuses a placeholder row, then beginAddMetricTree rebuilds the
        // list; the rebuild focuses the placeholder, whose id -1 matches no stored tree in
        // showMetricTree, so the add panel with the metric combo appears instead of the editor.
        // Delete asks for confirmation first, and save drops the placeholder so it is not stored.
        String opKey = FormUtils.getOpKey(args);
        // 添加指标树
        if (ADD_METRIC_TREE.equalsIgnoreCase(opKey)){

            // 先添加默认指标树
            addUntitledMetricTree();

            beginAddMetricTree();
        } else if (DELETE_METRIC_TREE.equalsIgnoreCase(opKey)){

            // 删除指标树
            beginDeleteMetricTree();
        } else if (SAVE.equals(opKey)) {
            // 先删除默认指标树
            deleteUntitledMetricTree();
        }
    }

    /**
     * 添加默认指标树
     */
    private void addUntitledMetricTree(){

        // The placeholder is looked up by its default name rather than by root id -1; when one is
        // found it is only refocused, so repeated add clicks do not stack placeholders while one
        // keeps that name.
        DynamicObjectCollection metricTree = this.getModel().getEntryEntity(ENTRY_ENTITY);

        final Optional<DynamicObject> isExisted =
                metricTree.stream()
                        .filter(dynamicObject ->
                                dynamicObject.getString(DataSourceNDimensionConfigEnum.METRIC_TREE_NAME.getKey())
                                        .equals(DEFAULT_METRIC_TREE_NAME))
                        .findFirst();
        if (isExisted.isPresent()){
            this.getView().getParentView().getPageCache().put(FOCUS_NODE, String.valueOf(DEFAULT_METRIC_TREE_ID));
            return;
        }

        // The new row gets root id -1 and the default name, and the focus key -1 makes the next
        // list rebuild select it.
        int newEntryRow = this.getModel().createNewEntryRow(ENTRY_ENTITY);

        this.getModel().setValue(DataSourceNDimensionConfigEnum.METRIC_TREE_ROOT_METRIC.getKey(), DEFAULT_METRIC_TREE_ID,
                newEntryRow);
        this.getModel().setValue(DataSourceNDimensionConfigEnum.METRIC_TREE_NAME.getKey(), formatName(DEFAULT_METRIC_TREE_NAME, false),
                newEntryRow);

        this.getView().getParentView().getPageCache().put(FOCUS_NODE, String.valueOf(DEFAULT_METRIC_TREE_ID));
    }

    /**
     * 删除默认指标树
     */
    private void deleteUntitledMetricTree() {
        deleteMetricTree(DEFAULT_METRIC_TREE_ID);
    }

    /**
     * 删除指定根指标的指标树
     */
    private void deleteMetricTree(long metricTreeId){
        // Removes the first row whose root metric equals the given id; with no match nothing
        // changes. Called with -1 it drops the placeholder.
        DynamicObjectCollection metricTree = this.getModel().getEntryEntity(ENTRY_ENTITY);

        final Optional<DynamicObject> isExisted =
                metricTree.stream()
                        .filter(dynamicObject ->
                                dynamicObject.getLong(DataSourceNDimensionConfigEnum.METRIC_TREE_ROOT_METRIC.getKey())
                                        == metricTreeId)
                        .findFirst();
        if (isExisted.isPresent()){
            metricTree.remove(isExisted.get());
            // The edited collection is written back to the model cache and the grid redrawn, so
            // model and view both reflect the removal.
            this.getModel().updateEntryCache(metricTree);
            this.getView().updateView(ENTRY_ENTITY);
        }
    }

    /**
     * 删除指标树处理
     */
    private void beginDeleteMetricTree() {
        // 1、获取指标树列表选中选中
        TreeView metricTree = this.getView().getControl(TREE_VIEW);
        List<Map<String, Object>> selectedNodes = metricTree.getTreeState().getSelectedNodes();

        // Only the first selected node is tested: nothing selected, or the list root "0" selected
        // first, stops with a tip before any confirmation is shown.
        if (selectedNodes.isEmpty()|| selectedNodes.get(0).get("id").equals("0")){
            this.getView().showTipNotification("请先选择要删除的指标树。");
            return;
        }
        // 2、二次确认是否删除
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                DELETE_METRIC_TREE_CALLBACK, this);
        // The answer comes back in confirmCallBack under DELETE_METRIC_TREE_CALLBACK, and the rows
        // are removed only there, on Yes.
        this.getView().showConfirm("指标树删除后将无法恢复，确定要删除吗？", MessageBoxOptions.YesNo,
                ConfirmTypes.Default, confirmCallBacks);
    }

    /**
     * 二次确认回调
     * 
     * @param evt
     *            消息框事件对象
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Routes the two confirmations by callback id: delete runs deleteMetricTree, and the
        // cross-tree edit check raised in updateMetricTree resumes through updateNode. A result
        // other than Yes leaves the form unchanged.
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();

        if (callBackId.equals(DELETE_METRIC_TREE_CALLBACK)) {
            if (result == MessageBoxResult.Yes) {
                deleteMetricTree();
            }
        } else if (callBackId.equals(EDIT_CONFIRM_CALLBACK)) {
            if (result == MessageBoxResult.Yes) {
                updateNode();
            }
        }
    }

    /**
     * Finishes an edit that updateMetricTree paused for confirmation. The edited node and the
     * control's return data were kept as JSON in the page cache, and both entries are removed as
     * they are read. After parsing, the steps match the tail of updateMetricTree: cache the tree,
     * write its row, redraw the editor, focus it, then push the new decomposition into every row
     * whose content contains the parent id. A parse failure is logged and rethrown unchecked.
     */
    private void updateNode(){
        try {
            String returnDataStr = this.getView().getPageCache().get(RETURN_DATA_CACHE);
            this.getView().getPageCache().remove(RETURN_DATA_CACHE);
            String updatedNodeStr = this.getView().getPageCache().get(UPDATE_NODE_CACHE);
            this.getView().getPageCache().remove(UPDATE_NODE_CACHE);

            Map<String, String> returnData =
                    OBJECT_MAPPER.readValue(returnDataStr, new TypeReference<Map<String, String>>() {});
            ExpressionTreeNode updatedNode =
                    OBJECT_MAPPER.readValue(updatedNodeStr, ExpressionTreeNode.class);

            // 缓存当前指标树
            this.getModel().setValue(CURRENT_METRIC_TREE, updatedNodeStr);
            // 新增指标树节点
            addNewMetricTreeNode(Long.parseLong(updatedNode.getId()), updatedNode);

            // 3、自定义编辑控件：使用当前指标树进行编辑
            showMetricTreeNode(updatedNode, returnData);

            // 4、设置焦点指标树
            this.getView().getParentView().getPageCache().put(FOCUS_NODE, updatedNode.getId());

            // 5. 更新所有指标树
            updateAllMetricTree(returnData,  Collections.singletonList(Long.parseLong(updatedNode.getId())));
        } catch (JsonProcessingException e) {
            logger.error("指标树配置单据树节点内容解析失败。", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 删除指标树
     */
    private void deleteMetricTree(){
        // 1、获取指标树列表选中选中
        TreeView metricTree = this.getView().getControl(TREE_VIEW);
        // Every selected node except the list root becomes a delete id, so a multi-selection
        // removes several rows at once; ids are compared as text with each row's root metric.
        List<Map<String, Object>> selectedNodes = metricTree.getTreeState().getSelectedNodes();

        // 2、遍历指标树
        List<String> deleteIds = selectedNodes.stream()
                .filter(map -> !map.get("id").equals("0"))
                .map(map -> map.get("id").toString()).collect(Collectors.toList());

        DynamicObjectCollection metricTreeEntry = this.getModel().getEntryEntity(ENTRY_ENTITY);
        metricTreeEntry.removeIf(obj -> deleteIds.contains(String.valueOf(
                obj.getLong(DataSourceNDimensionConfigEnum.METRIC_TREE_ROOT_METRIC.getKey()))));
        this.getModel().updateEntryCache(metricTreeEntry);
        this.getView().updateView(ENTRY_ENTITY);

        // FOCUS_NODE holds the id of the tree shown in the editor; it decides below whether the
        // editor must move to another tree.
        String focusNode = this.getView().getParentView().getPageCache().get(FOCUS_NODE);

        // 3、判断取消关注指标树当前的编辑树是否被删除
        if (deleteIds.contains(focusNode)) {
            // The focused tree was deleted: the combo is cleared, the focus key dropped, and row 0
            // of the reduced grid becomes the new focus if any row is left.
            this.getModel()
                    .setValue(DataSourceNDimensionConfigEnum.METRIC_TREE_SELECT_METRIC.getKey(), null);

            // 4、查询第一个指标树 && 取消该指标树关注
            this.getView().getParentView().getPageCache().remove(FOCUS_NODE);
            Optional<String> firstNode = Optional.ofNullable(this.getModel()
                            .getValue(DataSourceNDimensionConfigEnum.METRIC_TREE_ROOT_METRIC.getKey(), 0))
                    .map(String::valueOf);

            // With a remaining row the editor is shown and setMetricTree consumes the new focus
            // key to load that tree; the data-changed flag is set because the removed rows are not
            // yet saved.
            if (firstNode.isPresent()) {
                // 4.1 关注第一个指标树
                this.getView().getParentView().getPageCache().put(FOCUS_NODE, firstNode.get());
                this.isShowMetricCustomControl(true);
                this.setMetricTree();

                // 指标树刷新未保存：设置数据改变
                this.getModel().setDataChanged(true);
            } else {
                // No rows are left, so the add panel with the metric combo is shown instead of an
                // editor.
                beginAddMetricTree();
            }
        } else {
            // The deleted trees were not in the editor; the focus key read above is still in the
            // cache, so the rebuild reselects the tree being edited.
            setMetricTree();
        }
    }

    /**
     * 展示未命名的指标树
     */
    private void showUntitledMetricTree() {
        // 1、隐藏指标树flex
        isShowMetricCustomControl(false);

        // 2、刷新选择指标树combo
        setSelectMetricCombo();
    }

    /**
     * 开始添加指标树
     */
    private void beginAddMetricTree() {

        // 1、设置指标树
        setMetricTree();
        // 1、隐藏指标树flex
        isShowMetricCustomControl(false);

        // 2、刷新选择指标树combo
        setSelectMetricCombo();

        // 3、重置指标树名称信息flex
        this.getModel().beginInit();
        // The selected-tree name is reset to empty, which getUpdateInfo later treats as no name
        // and replaces with the metric name plus 指标树; beginInit and endInit apply these resets as
        // initialization rather than as user edits.
        this.getModel().setValue(DataSourceNDimensionConfigEnum.METRIC_TREE_SELECTED_TREE_NAME.getKey(), "");
        this.getModel().setValue(DataSourceNDimensionConfigEnum.METRIC_TREE_SELECT_METRIC.getKey(), null);
        this.getModel().endInit();
    }

    /**
     * 添加指标树 新增指标树
     */
    private void addNewMetricTree(String metric) {

        // 。 获取选择指标树ID
        long selectedMetricId = Long.parseLong(metric);

        // 1、获取自定义控件
        CustomControl customcontrol = this.getView().getControl(INDICATOR_TREE);
        // The control receives indicatorList, treeData, rootIndicator, updateInfo and editable,
        // and the same map is also kept as JSON under CUSTOM_DATA_CACHE.
        Map<String, Object> customParams = new HashMap<>(4);

        // 2、指标树数据
        List<Map<String, String>> metrics = queryMetricAll();
        customParams.put("indicatorList", metrics);
        // The new root is built from the chosen metric id, its name from the database and a
        // generated id; queryNode then supplies any decomposition the metric already has, as a
        // tree root or inside another tree, so a metric broken down elsewhere starts with the same
        // children and formulas.
        ExpressionTreeNode newMetric = new ExpressionTreeNode(metric, queryMetricNameByEntryId(selectedMetricId), "", ExpressionTReeNodeUtil.ExpressionType.INDICATOR.getType(), ID.genStringId());
        ExpressionTreeNode existNode = queryNode(newMetric.getId());
        newMetric.setChildren(existNode.getChildren());
        newMetric.setFormulaText(existNode.getFormulaText());
        newMetric.setFormula(existNode.getFormula());
        // 缓存当前指标树
        this.getModel().setValue(CURRENT_METRIC_TREE, JSON.toJSONString(newMetric));
        customParams.put("treeData", newMetric);

        // 3、自定义控件更新信息
        customParams.put("rootIndicator", getAllRootIndicator());
        // getUpdateInfo runs before the row exists, so it takes its default branch and stores the
        // name it builds under NEW_METRIC_TREE_NAME; addNewMetricTreeNode at the end reads that
        // entry when it creates the row. Example: for a metric named 销售额 with the name field empty
        // or holding the default name, the panel and the new row both get 销售额指标树.
        customParams.put("updateInfo", getUpdateInfo(Long.parseLong(newMetric.getId()), newMetric.getTitle()));
        customParams.put("editable", getEditableStatus());

        customcontrol.setData(customParams);
        this.getView().getPageCache().put(CUSTOM_DATA_CACHE, JSON.toJSONString(customParams));

        // 4、控制编辑指标树界面
        isShowMetricCustomControl(true);

        // 5、添加指标树节点
        addNewMetricTreeNode(Long.parseLong(newMetric.getId()), newMetric);
    }

    /**
     * Root metric ids of all rows except the placeholder, as text, sent to the control as
     * rootIndicator.
     */
    private List<String> getAllRootIndicator() {
        return (List<String>) this.getModel().getEntryEntity(ENTRY_ENTITY)
                .stream()
                .filter(dynamicObject -> dynamicObject.getLong(
                                DataSourceNDimensionConfigEnum.METRIC_TREE_ROOT_METRIC.getKey()) != DEFAULT_METRIC_TREE_ID)
                .map(dynamicObject -> String.valueOf(dynamicObject.getLong(
                                DataSourceNDimensionConfigEnum.METRIC_TREE_ROOT_METRIC.getKey())))
                .collect(Collectors.toList());
    }

    /**
     * Swaps the root of the tree stored under replacedMetricId for metric. The new root borrows
     * any decomposition metric already has, replaceNodeRoot rewrites that row in place, and the
     * editor is redrawn with the new tree cached as current.
     */
    private void changeNodeRoot(long metric, long replacedMetricId){
        // 1、获取自定义控件
        CustomControl customcontrol = this.getView().getControl(INDICATOR_TREE);
        Map<String, Object> customParams = new HashMap<>(4);

        // 2、指标树数据
        List<Map<String, String>> metrics = queryMetricAll();
        customParams.put("indicatorList", metrics);

        // 使用前原有指标树，替换该指标
        ExpressionTreeNode newMetric = new ExpressionTreeNode(String.valueOf(metric), queryMetricNameByEntryId(metric), "", ExpressionTReeNodeUtil.ExpressionType.INDICATOR.getType(), ID.genStringId());
        ExpressionTreeNode existNode = queryNode(newMetric.getId());
        newMetric.setFormula(existNode.getFormula());
        newMetric.setChildren(existNode.getChildren());
        newMetric.setFormulaText(existNode.getFormulaText());

        // The row is rewritten before getUpdateInfo runs, so the row already carries the new id
        // and the control gets the row's stored creator, modifier and times rather than defaults.
        replaceNodeRoot(metric, newMetric, replacedMetricId);

        // 缓存当前指标树
        this.getModel().setValue(CURRENT_METRIC_TREE, JSON.toJSONString(newMetric));
        customParams.put("treeData", newMetric);

        // 3、自定义控件更新信息
        customParams.put("updateInfo", getUpdateInfo(Long.parseLong(newMetric.getId()), newMetric.getTitle()));
        customParams.put("editable", getEditableStatus());
        customParams.put("rootIndicator", getAllRootIndicator());

        customcontrol.setData(customParams);
        this.getView().getPageCache().put(CUSTOM_DATA_CACHE, JSON.toJSONString(customParams));

        // 4、控制编辑指标树界面
        isShowMetricCustomControl(true);
    }

    /**
     * 替换单据根节点
     * @param metricId 新指标ID
     * @param metricTreeNode 指标树节点
     */
    private void replaceNodeRoot(long metricId, ExpressionTreeNode metricTreeNode, long replacedMetricId){
        // 1、获取指标树列表选中选中
        DynamicObjectCollection treeEntry = this.getModel().getEntryEntity(ENTRY_ENTITY);

        // The row is found by the old root id; if none matches, this method changes nothing.
        final Optional<DynamicObject> root = treeEntry.stream().filter(dynamicObject1 -> dynamicObject1.getLong(
                DataSourceNDimensionConfigEnum.METRIC_TREE_ROOT_METRIC.getKey()) == replacedMetricId).findFirst();
        // seq is 1-based while setValue takes a 0-based row index, so a row with seq 3 is written
        // at index 2.
        int newEntryRow = 0;
        if (root.isPresent()) {
            DynamicObject dynamicObject = root.get();
            // 2、指标替换
            newEntryRow = dynamicObject.getInt("seq") - 1;
            this.getModel().setValue(DataSourceNDimensionConfigEnum.METRIC_TREE_ROOT_METRIC.getKey(), metricId,
                    newEntryRow);
            // The row records the current user and time as its last modifier, then gets the new
            // tree JSON and a name derived from the new root, cut to 199 characters when 200 or
            // longer.
            this.getModel().setValue(MODIFIER_ID, RequestContext.get().getCurrUserId(), newEntryRow);
            this.getModel().setValue(MODIFY_TIME, new Date(), newEntryRow);

            // 3、单据配置更新
            this.getModel()
                    .setValue(DataSourceNDimensionConfigEnum.METRIC_TREE_CONTENT.getKey(), JSON.toJSONString(metricTreeNode),
                            newEntryRow);
            // 4、设置指标树名称
            this.getModel().setValue(DataSourceNDimensionConfigEnum.METRIC_TREE_NAME.getKey(),
                    formatName(queryMetricNameByEntryId(metricId) + "指标树", false), newEntryRow);
        }
    }

    /**
     * 自定义控件：使用指标树
     * @param metricTreeId 指标树ID
     */
    private void showMetricTree(String metricTreeId){
        // 1、获取指标树列表选中选中
        DynamicObjectCollection metricTreeEntry = this.getModel().getEntryEntity(ENTRY_ENTITY);
        // Rows with root id -1 are skipped, so selecting the placeholder, or an id no row holds,
        // falls through to the untitled view with the add panel.
        Optional<DynamicObject> first = metricTreeEntry.stream()
                .filter(obj -> DEFAULT_METRIC_TREE_ID != obj.getLong(DataSourceNDimensionConfigEnum.METRIC_TREE_ROOT_METRIC.getKey()))
                .filter(obj -> metricTreeId.equals(
                        String.valueOf(obj.getLong(DataSourceNDimensionConfigEnum.METRIC_TREE_ROOT_METRIC.getKey()))))
                .findFirst();

        // 2、判断是否为新增指标树
        if (first.isPresent()) {
            // 3、设置自定义控件参数
            // 3.1 获取指标树全部配置
            String nodeContent = first.get().getString(DataSourceNDimensionConfigEnum.METRIC_TREE_CONTENT.getKey());
            logger.info("指标树配置单据树节点内容：{}", nodeContent);
            try {
                // The stored JSON is parsed and shown with empty return data, so the control gets
                // neither a reverse flag nor a legalId; then the editor is shown, the tree is
                // cached as the one being edited and its id is written to the selected root field.
                ExpressionTreeNode treeNode =
                        OBJECT_MAPPER.readValue(nodeContent, new TypeReference<ExpressionTreeNode>() {});
                showMetricTreeNode(treeNode, Collections.emptyMap());

                // 4、控制编辑指标树界面
                this.isShowMetricCustomControl(true);
                // 5、缓存当前指标树
                this.getModel().setValue(CURRENT_METRIC_TREE, JSON.toJSONString(treeNode));
                // 6、设置编辑指标树ID
                this.getModel().setValue(DataSourceNDimensionConfigEnum.METRIC_TREE_SELECTED_ROOT_METRIC.getKey(), metricTreeId);
            } catch (JsonProcessingException e) {
                logger.error("指标树配置单据树节点内容解析失败。", e);
                // A stored tree that cannot be parsed reaches the user as a business error.
                throw new KDBizException("指标树配置单据树节点内容解析失败。");
            }
        } else {
            this.showUntitledMetricTree();
        }
    }

    /**
     * 自定义事件
     * @param e 自定义事件
     */
    @Override
    public void customEvent(CustomEventArgs e) {

        String key = e.getKey();
        String eventName = e.getEventName();
        // Events from other custom controls are ignored. The arguments are a JSON object of
        // strings, and event names other than the three handled ones are parsed but do nothing.
        if (!INDICATOR_TREE.equalsIgnoreCase(key)) {
            return;
        }
        Map<String, String> returnData = null;
        try {
            returnData = OBJECT_MAPPER.readValue(e.getEventArgs(), new TypeReference<Map<String, String>>() {});

            if (UPDATE_EVENT.equals(eventName)) {
                // 更新 指标树参数
                updateMetricTree(returnData);
            } else if (CHANGE_NAME_EVENT.equals(eventName)) {
                // 更新 指标树名称
                changeMetricTreeName(returnData);
            } else if (CHANGE_ROOT.equals(eventName)) {
                changeRoot(returnData);
            }
        } catch (JsonProcessingException ex) {
            logger.error("指标树配置单据树节点内容解析失败。", ex);
            throw new KDBizException("指标树配置节点内容解析失败。");
        }
    }

    /**
     * Handles changeRoot from the editor, where returnData id is the metric chosen as the new
     * root. The row whose root matches the cached current tree's id is rewritten by
     * changeNodeRoot, then the list is rebuilt so its label shows the new name; a blank cached
     * tree or no matching row is only logged.
     */
    private void changeRoot(Map<String, String> returnData) {
        String value = this.getModel().getValue(CURRENT_METRIC_TREE).toString();
        if(StringUtils.isBlank(value)){
            logger.info("指标树不存在该指标树根节点， 更换根节点失败，currentTreeNode:{}， returnData：{}", value, returnData);
            return;
        }
        logger.info("指标树更换根节点：{}, returnData: {}", value, returnData);

        try {
            ExpressionTreeNode currentTreeNode =
                    OBJECT_MAPPER.readValue(value, new TypeReference<ExpressionTreeNode>() {});

            DynamicObjectCollection treeEntry = this.getModel().getEntryEntity(ENTRY_ENTITY);
            Optional<DynamicObject> root = treeEntry.stream().filter(
                    dynamicObject1 -> dynamicObject1.getLong(
                            DataSourceNDimensionConfigEnum.METRIC_TREE_ROOT_METRIC.getKey()) == Long.parseLong(
                            currentTreeNode.getId()))
                    .findFirst();
            if (!root.isPresent()) {
                logger.info("指标树不存在该指标树根节点， 更换根节点失败，currentTreeNode:{}， returnData：{}", currentTreeNode, returnData);
            } else {

                DynamicObject dynamicObject = root.get();
                // 1、更换根节点
                changeNodeRoot(Long.parseLong(returnData.get("id")), dynamicObject.getLong(
                        DataSourceNDimensionConfigEnum.METRIC_TREE_ROOT_METRIC.getKey()));

                // 2、刷新指标树列表
                setMetricTree();
            }
        } catch (JsonProcessingException e) {
            logger.error("指标树配置单据树节点内容解析失败。", e);
            throw new KDBizException("指标树解析失败。");
        }

    }

    /**
     * 更改指标树名称
     * @param returnData
     */
    private void changeMetricTreeName(Map<String, String> returnData) {
        // A blank name or the placeholder's default name is refused, and the editor is redrawn
        // from the cached current tree with reverse set in updateInfo, so the control receives the
        // unchanged tree with a reverse flag.
        if (StringUtils.isBlank(returnData.get("name"))
                || returnData.get("name").equals(DEFAULT_METRIC_TREE_NAME)) {
            this.getView()
                    .showTipNotification("该名称为初始化名称，不能作为当前指标树名称使用，请修改后再保存。");
            setPreviousCustomControlData(Collections.singletonMap("reverse", "true"));
            return;
        }

        DynamicObjectCollection metricTrees = this.getModel().getEntryEntity(ENTRY_ENTITY);
        Optional<DynamicObject> metricTreeOption = metricTrees.stream().filter(
                        obj -> returnData.get("id").equals(String.valueOf(
                                obj.getLong(DataSourceNDimensionConfigEnum.METRIC_TREE_ROOT_METRIC.getKey()))))
                .findFirst();
        // When a row holds that root id, its name is set (cut to 199 characters when 200 or
        // longer), the tree is refocused and the list rebuilt so the new label appears.
        if (metricTreeOption.isPresent()) {

            DynamicObject metricTree = metricTreeOption.get();
            // 1、设置指标名称
            int seq = metricTree.getInt("seq") - 1;
            this.getModel().setValue(DataSourceNDimensionConfigEnum.METRIC_TREE_NAME.getKey(),
                    formatName(returnData.get("name"), false), seq);
            // 2、设置指标树焦点
            this.getView().getParentView().getPageCache().put(FOCUS_NODE, returnData.get("id"));
            // 3、刷新列表指标树名称
            setMetricTree();
        } else {
            // No row has that id yet, so the name is parked under NEW_METRIC_TREE_NAME;
            // addNewMetricTreeNode uses and removes it when it creates the row.
            this.getView().getPageCache().put(NEW_METRIC_TREE_NAME, returnData.get("name"));
        }
    }

    /**
     * 更新指标树参数
     * @param returnData
     */
    private void updateMetricTree(Map<String, String> returnData) {
        
        // Update events pass a chain of checks, each of which may stop with a tip: the formula
        // must pass ExpressionValidator and parse into more than one token, no metric may reappear
        // among its own ancestors, and the terms must not cancel out. A passing edit either waits
        // for confirmation when another tree decomposes the same parent differently, or is applied
        // at once.
        logger.info("returndata: {}", returnData);
        
        boolean isValid = ExpressionValidator.isValidExpression(returnData.get("formula"));
        if (!isValid){
            this.getView().showTipNotification("计算公式未通过合法性校验，请确认。");
            return;
        }

        List<ExpressionTreeNode> formula = ExpressionParser.parse(returnData.get("formula"));
        logger.info("formula: {}", formula);
        // A formula that parses to a single token, such as one metric alone, is rejected with the
        // same tip as an invalid one.
        if (formula.size() == 1){
            this.getView().showTipNotification("计算公式未通过合法性校验，请确认。");
            return;
        }
        // 返回数据非空
        if (!returnData.isEmpty()) {
            // 单项指标需要
            List<ExpressionTreeNode> returnExpression = formatExpressionTreeNode(returnData);
            // children is filled with the parsed tokens, titled and expanded with existing
            // decompositions by formatExpressionTreeNode, because updateCurrentMetricTree reads
            // this key as JSON when it replaces the parent's children.
            returnData.put("children", JSON.toJSONString(returnExpression));
        }
        // 更新当前指标树
        ExpressionTreeNode updatedNode = updateCurrentMetricTree(returnData);

        // 2、判断出现过是否再出现 & 是否子节点也已经出现过
        Set<String> parentIds = new HashSet<>();

        // checkMetricTreeNode walks the updated tree; on failure parentIds is left holding the
        // ancestor path where the repeat was found, which the next step uses to name the offending
        // metric.
        boolean checkResult = checkMetricTreeNode(updatedNode, parentIds);
        if (!checkResult) {

            // 已有出现过的指标加入父节点
            Optional<ExpressionTreeNode> first =
                    formula.stream().filter(node -> node.getType().equals(ExpressionTReeNodeUtil.ExpressionType.INDICATOR.getType()))
                            .filter(node -> parentIds.contains(node.getId())).findFirst()
                            .map(node -> getChildNode(updatedNode, node.getId()));

            // The first metric token of the new formula that lies on that path is named in the
            // tip; if none does, the edit goes on past this check.
            if (first.isPresent()) {
                this.getView().showTipNotification(
                        String.format("公式校验不通过，不可选择%s作为当前指标的下游指标，请检查配置。", first.get().getTitle()));
                return;
            }
        }

        try {
            // canSimplify flags formulas whose terms cancel, as in the tip's example; an exception
            // here is logged and shown as an error but does not stop the edit.
            IndicatorExpression formulaExpression = IndicatorExpression.parseFormula(formula);
            if (IndicatorExpression.canSimplify(formulaExpression)) {
                this.getView().showTipNotification("公式校验不通过，存在指标抵消（例如”销售额-销售额“），请检查配置。");
                return;
            }
        } catch (Exception e) {
            logger.error("指标消减校验失败。", e);
            this.getView().showErrorNotification("指标消减校验失败。");
        }

        // If another row holds the same parent metric with different children, the edit is paused:
        // the editor is redrawn with the tree as it was before this edit, a confirmation names the
        // parent metric, and the new node and return data wait in the page cache for updateNode.
        if (isEntryExistParentId(returnData, Long.parseLong(updatedNode.getId()), formula)) {
            // 添加确认回调
            this.setPreviousCustomControlData(returnData);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                    EDIT_CONFIRM_CALLBACK, this);

            this.getView().showConfirm(
                    String.format("本次编辑将同步调整其他指标树中【%s】的拆解公式，请确定是否继续？",
                            queryMetricNameByEntryId(Long.parseLong(returnData.get("parentId")))),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);

            // updateNode reads and clears these two entries when the user confirms; if the user
            // does not confirm they stay in the cache.
            this.getView().getPageCache().put(UPDATE_NODE_CACHE, JSON.toJSONString(updatedNode));
            this.getView().getPageCache().put(RETURN_DATA_CACHE, JSON.toJSONString(returnData));

            return;
        }

        // 缓存当前指标树
        this.getModel().setValue(CURRENT_METRIC_TREE, JSON.toJSONString(updatedNode));

        // 3、新增指标树节点
        addNewMetricTreeNode(Long.parseLong(updatedNode.getId()), updatedNode);

        // 4、自定义编辑控件：使用当前指标树进行编辑
        showMetricTreeNode(updatedNode, returnData);

        // 5、设置焦点指标树
        this.getView().getParentView().getPageCache().put(FOCUS_NODE, updatedNode.getId());

        // 6. 更新所有指标树
        updateAllMetricTree(returnData,  Collections.singletonList(Long.parseLong(updatedNode.getId())));
    }

    /**
     * Tells whether another tree already decomposes parentId differently. It takes a row other
     * than the excluded one whose JSON text contains the parent id, finds that node in it and
     * compares its children with the new tokens position by position, keying metrics by id and
     * other tokens by title. Example: stored [A, +, B] against new [A, -, B] differs at the
     * operator, so it returns true; a size mismatch returns true at once; no such row, or empty
     * children, gives false.
     */
    private boolean isEntryExistParentId(Map<String, String> returnData, long excludedMetricTreeId,
            List<ExpressionTreeNode> children) {
        Optional<List<ExpressionTreeNode>> existChildrenOpt = this.getModel().getEntryEntity(ENTRY_ENTITY).stream().filter(
                dynamicObject -> dynamicObject.getLong(
                        DataSourceNDimensionConfigEnum.METRIC_TREE_ROOT_METRIC.getKey()) != excludedMetricTreeId)
                .filter(dynamicObject -> dynamicObject.getString(
                                DataSourceNDimensionConfigEnum.METRIC_TREE_CONTENT.getKey())
                        .contains(returnData.get("parentId")))
                .map(dynamicObject -> {
                    try {
                        return OBJECT_MAPPER.readValue(dynamicObject.getString(
                                        DataSourceNDimensionConfigEnum.METRIC_TREE_CONTENT.getKey()),
                                ExpressionTreeNode.class);
                    } catch (JsonProcessingException e) {
                        logger.error("指标树配置单据树节点内容解析失败。", e);
                        throw new KDBizException("指标树解析失败。");
                    }
                })
                .map(node -> Objects.requireNonNull(getChildNode(node, returnData.get("parentId"))).getChildren())
                .filter(Objects::nonNull)
                .findAny();

        if (existChildrenOpt.isPresent() && !existChildrenOpt.get().isEmpty()) {
            List<ExpressionTreeNode> existChildren = existChildrenOpt.get();
            if (existChildren.size() != children.size()) {
                return true;
            }
            List<String> originTitles = children.stream().map(node -> {
                if (node.getType().equals("indicator")) {
                    return node.getId();
                } else {
                    return node.getTitle();
                }
            }).collect(Collectors.toList());

            List<String> existTitles = existChildren.stream().map(node -> {
                if (node.getType().equals("indicator")) {
                    return node.getId();
                } else {
                    return node.getTitle();
                }
            }).collect(Collectors.toList());

            return !originTitles.equals(existTitles);
        }

        return false;
    }

    /**
     * Redraws the editor from the cached current tree, passing returnData through to
     * showMetricTreeNode so it can add either a reverse flag or a legalId.
     */
    private void setPreviousCustomControlData(Map<String, String> returnData) {
        String value = this.getModel().getValue(CURRENT_METRIC_TREE).toString();

        try {
            ExpressionTreeNode currentTreeNode =
                    OBJECT_MAPPER.readValue(value, new TypeReference<ExpressionTreeNode>() {});

            // 4、自定义编辑控件：使用当前指标树进行编辑
            showMetricTreeNode(currentTreeNode, returnData);
        } catch (JsonProcessingException e) {
            logger.info("value: {}", value);
            logger.error("指标树配置单据树节点内容解析失败。", e);
            throw new KDBizException("指标树解析失败。");
        }
    }

    /**
     * 校验指标树节点是否存在
     * @param node
     * @param ids
     * @return
     */
    private boolean checkMetricTreeNode(ExpressionTreeNode node, Set<String> ids) {

        // Depth-first walk that keeps the ids on the current path in ids: an id already on the
        // path returns false, and each id is removed on the way back out, so a metric may appear
        // in several branches but not below itself. Example: A with children [B, B] passes, while
        // A to B to A fails. On failure the path is left in ids for the caller.
        if (ids.contains(node.getId())) {
            return false;
        }
        // 1、指标树未重复
        ids.add(node.getId());
        if (node.getChildren() == null) {
            // 2.1 当前指标没有下级
            ids.remove(node.getId());
            return true;
        }

        // 2.2 子级递归遍历
        for (ExpressionTreeNode child : node.getChildren()) {
            if (!checkMetricTreeNode(child, ids)) {
                return false;
            }
        }

        ids.remove(node.getId());
        return true;
    }

    /**
     * 自定义控件：展示指标树节点
     * @param node 指标树
     */
    private void showMetricTreeNode(ExpressionTreeNode node, Map<String, String> returnData){
        // 1、构建自定义控件
        CustomControl customcontrol = this.getView().getControl(INDICATOR_TREE);

        // The control's input is rebuilt from scratch on every call: all selectable metrics, the
        // tree, all root ids, creator and modifier info, and whether the form may be edited.
        Map<String, Object> customParams = new HashMap<>(4);

        // 1.1 查询指标树列表
        List<Map<String, String>> metrics = queryMetricAll();
        customParams.put("indicatorList", metrics);

        // 1.2 当前指标树
        customParams.put("treeData", node);

        // 1.3 全部根指标
        customParams.put("rootIndicator", getAllRootIndicator());

        // 1.4 设置操作人相关信息
        customParams.put("updateInfo", getUpdateInfo(Long.parseLong(node.getId()), node.getTitle()));

        // 1.5 是否可编辑
        customParams.put("editable", getEditableStatus());

        // With empty returnData, as from showMetricTree, neither extra is added. A reverse value
        // of true puts a flag into the updateInfo map; otherwise legalId joins parentId and the
        // current time in milliseconds, for example 123 followed by a colon and the millis, so
        // values differ between edits of the same parent.
        if (!returnData.isEmpty()) {
            // 是否回调保存
            String reverse = returnData.get("reverse");
            if ("true".equals(reverse)) {

                @SuppressWarnings("unchecked")
                Map<String, String> updateInfo = (Map<String, String>)customParams.get("updateInfo");
                updateInfo.put("reverse", "true");
            } else {
                // 回显指标树
                customParams.put("legalId", String.join(":", returnData.get("parentId"), String.valueOf(System.currentTimeMillis())));
            }
        }

        // 2、将数据保存未暂存
        this.getView().getPageCache().put("customDataCache", JSON.toJSONString(customParams));

        // 3. 设置控件参数
        customcontrol.setData(customParams);
    }

    /**
     * EDIT and ADDNEW make the editor editable; any other form status, such as VIEW, makes it
     * read-only.
     */
    private boolean getEditableStatus() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        switch (status) {
            case EDIT:
            case ADDNEW:
                return true;
            default:
                return false;
        }
    }

    /**
     * Turns the formula into child nodes for the parent: metric tokens get their names from the
     * database, operator tokens get newly generated ids, and each metric token takes over the
     * children and formulas that queryNode finds for it, so nested decompositions stay attached.
     */
    @NotNull
    private List<ExpressionTreeNode> formatExpressionTreeNode(Map<String, String> returnData) {
        List<ExpressionTreeNode> formula = ExpressionParser.parse(returnData.get("formula"));

        formula.stream()
                .filter(node -> node.getType().equals(ExpressionTReeNodeUtil.ExpressionType.INDICATOR.getType()))
                .forEach(node -> {
                    node.setTitle(queryMetricNameByEntryId(Long.parseLong(node.getId())));
                });

        formula.stream().filter(node -> node.getType().equals(ExpressionTReeNodeUtil.ExpressionType.OPERATOR.getType()))
                .forEach(node -> {
                    node.setId(ID.genStringId());
                });

        formula.stream()
                .filter(node -> node.getType().equals(ExpressionTReeNodeUtil.ExpressionType.INDICATOR.getType()))
                .forEach(node -> {
                    ExpressionTreeNode existNode = queryNode(node.getId());
                    node.setChildren(existNode.getChildren());
                    node.setFormulaText(existNode.getFormulaText());
                    node.setFormula(existNode.getFormula());
                });

        return formula;
    }

    /**
     * 查询当前指标树
     * @param metricId
     * @return
     */
    private ExpressionTreeNode queryNode(String metricId) {
        // Looks up a metric's existing decomposition in two places. A row rooted at the metric
        // comes first, and its tree is returned if it has children; a root row without children
        // ends the search with an empty node. Otherwise rows are checked in ascending modify time,
        // and the first whose JSON text contains the id supplies the matching inner node if it has
        // children. The result is never null, so callers copy its fields directly.
        try {
            DynamicObjectCollection metricTrees = this.getModel().getEntryEntity(ENTRY_ENTITY);
            Optional<DynamicObject> rootMetricOptional = metricTrees.stream().filter(
                            obj -> metricId.equals(String.valueOf(
                                    obj.getLong(DataSourceNDimensionConfigEnum.METRIC_TREE_ROOT_METRIC.getKey()))))
                    .findFirst();

            // 1、查询根节点指标下拆解公式
            if (rootMetricOptional.isPresent()) {
                String nodeContent = rootMetricOptional.get()
                        .getString(DataSourceNDimensionConfigEnum.METRIC_TREE_CONTENT.getKey());
                ExpressionTreeNode rootMetric =
                        OBJECT_MAPPER.readValue(nodeContent, new TypeReference<ExpressionTreeNode>() {});
                if (rootMetric == null ||rootMetric.getChildren() == null) {
                    return new ExpressionTreeNode();
                }
                return rootMetric;
            }

            // 2、查询已存在指标树的子级拆解公式
            List<DynamicObject> sortedTrees = new ArrayList<>(metricTrees);
            // The sort works on a copy, so the grid order is untouched; the earliest-modified row
            // that mentions the id wins.
            sortedTrees.sort(Comparator.comparing(o -> o.getDate("modifytime")));
            Optional<DynamicObject> nodeOptional = sortedTrees.stream()
                    .filter(obj -> obj.getString(DataSourceNDimensionConfigEnum.METRIC_TREE_CONTENT.getKey())
                            .contains(metricId)).findFirst();
            if (nodeOptional.isPresent()) {
                String nodeContent =
                        nodeOptional.get().getString(DataSourceNDimensionConfigEnum.METRIC_TREE_CONTENT.getKey());
                ExpressionTreeNode nodeMetric =
                        OBJECT_MAPPER.readValue(nodeContent, new TypeReference<ExpressionTreeNode>() {});
                ExpressionTreeNode childNode = getChildNode(nodeMetric, metricId);
                if (childNode == null || childNode.getChildren() == null) {
                    return new ExpressionTreeNode();
                } else {
                    return childNode;
                }
            }
        } catch (JsonProcessingException e) {
            logger.error("指标树配置单据树节点内容解析失败。", e);
            throw new KDBizException("指标树解析失败。");
        }

        // 3、均没有查询到，则返回空树
        return new ExpressionTreeNode();
    }

    /**
     * 查询指标的下级节点
     * @param metricId 指标ID
     * @return 下级节点列表，没有时为空列表
     */
    private List<ExpressionTreeNode> queryNodeChildren(String metricId) {
        // An empty list when the metric has no decomposition.
        return queryNode(metricId).getChildren() == null ? Collections.emptyList() : queryNode(metricId).getChildren();
    }

    /**
     * 获取子节点
     * @param currentTreeNode 当前节点
     * @param metricId 指标ID
     * @return 子节点
     */
    private ExpressionTreeNode getChildNode(ExpressionTreeNode currentTreeNode, String metricId) {
        // Pre-order search starting with the given node itself; the first node with the id is
        // returned, null when none matches.
        if (currentTreeNode.getId().equals(metricId)) {
            return currentTreeNode;
        }
        if (currentTreeNode.getChildren() == null) {
            return null;
        }
        for (ExpressionTreeNode childNode : currentTreeNode.getChildren()) {
            ExpressionTreeNode child = getChildNode(childNode, metricId);
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /**
     * 更新当前指标树参数
     * @param returnData 自定义控件参数
     */
    private ExpressionTreeNode updateCurrentMetricTree(Map<String, String> returnData){
        // Parses the tree cached in CURRENT_METRIC_TREE, applies the edit in place through the
        // recursive overload and returns the edited tree; the cached field itself is not changed
        // here.
        String value = this.getModel().getValue(CURRENT_METRIC_TREE).toString();
        try {
            ExpressionTreeNode currentTreeNode =
                    OBJECT_MAPPER.readValue(value, new TypeReference<ExpressionTreeNode>() {});
            // 2、更新指标树
            updateCurrentMetricTree(currentTreeNode, returnData);
            return currentTreeNode;
        } catch (JsonProcessingException e) {
            logger.info("value： {}", value);
            logger.error("指标树配置单据树节点内容解析失败。", e);
            throw new KDBizException("指标树解析失败。");
        }
    }

    /**
     * Pushes an edit into the rows: each row whose JSON text contains parentId is parsed, its
     * matching nodes get the new children and formulas, and the row is written back as JSON before
     * the grid is refreshed. The text test skips rows that cannot hold the parent without parsing
     * them.
     */
    private void updateAllMetricTree(Map<String, String> returnData,  List<Long> excludedMetricTreeIds){
        DynamicObjectCollection metricTrees = this.getModel().getEntryEntity(ENTRY_ENTITY);
        try {
            for (DynamicObject metricTree : metricTrees) {
                String metricContent = metricTree.getString(DataSourceNDimensionConfigEnum.METRIC_TREE_CONTENT.getKey());
                if (!metricContent.contains(returnData.get("parentId"))) {
                    continue;
                }

                ExpressionTreeNode expressionTreeNode =
                        OBJECT_MAPPER.readValue(metricContent, new TypeReference<ExpressionTreeNode>() {});

                updateCurrentMetricTree(expressionTreeNode, returnData);

                metricTree.set(DataSourceNDimensionConfigEnum.METRIC_TREE_CONTENT.getKey(),
                        JSON.toJSONString(expressionTreeNode));
            }
            this.getModel().updateEntryCache(metricTrees);
            this.getView().updateView(ENTRY_ENTITY);
        } catch (JsonProcessingException e) {
            logger.error("指标树配置单据树节点内容解析失败。", e);
            throw new KDBizException("指标树解析失败。");
        }
    }

    /**
     * 递归更新当前指标树
     * @param currentTreeNode 当前指标树
     * @param returnData 自定义控件参数
     * @return 是否更新成功
     */
    private boolean updateCurrentMetricTree(ExpressionTreeNode currentTreeNode,
                                            Map<String, String> returnData) {

        // At a node whose id is parentId, the children are replaced from the returnData children
        // JSON and both formula fields are set. A match returns false, so the loop below never
        // ends early and every other node with that id is also rewritten, except any inside a
        // subtree just replaced, since the walk does not descend into new children.
        if (currentTreeNode.getId().equals(returnData.get("parentId"))) {
            // 设置新指标树子级
            try {
                currentTreeNode.setChildren(OBJECT_MAPPER.readValue(returnData.get("children"),
                        new TypeReference<List<ExpressionTreeNode>>() {}));
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
            currentTreeNode.setFormula(returnData.get("formula"));
            currentTreeNode.setFormulaText(returnData.get("formulaText"));

            return false;
        }
        if (currentTreeNode.getChildren() == null) {
            return false;
        }
        for (ExpressionTreeNode child : currentTreeNode.getChildren()) {
            boolean found = updateCurrentMetricTree(child, returnData);
            if (found) {
                return true;
            }
        }
        return false;
    }

    /**
     * 树节点点击事件
     *
     * @param evt
     *            树节点事件对象
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Clicks on the metric tree list load the clicked tree through its focus node; a click
        // from a tree with another key only reaches the default handler.
        TreeNodeClickListener.super.treeNodeClick(evt);
        TreeView clickTree = (TreeView)evt.getSource();

        // 1、获取当前事件树ID
        String treeKey = clickTree.getKey();

        // 2、获取当前操作节点
        Map<String, Object> focusNode = clickTree.getTreeState().getFocusNode();

        // 3、判断当前事件树ID是指标树列表则进行指标树节点过滤
        if (TREE_VIEW.equals(treeKey)) {

            // 3.1 过滤操作
            filterMetricTree(focusNode);
        }
    }

    /**
     * 查询指标树信息
     * @param node 指标树
     */
    private void filterMetricTree(Map<String, Object> node) {

        // 0、非法数据不进行
        if (node == null) {
            return;
        }

        // 1、设置指标树更新信息
        if (node.get("id").equals("0")) {
            // The update info panel is hidden for the list root "0" and shown for any other node.
            setUpdateInfoFlexVisible(false);
        } else {
            setUpdateInfoFlexVisible(true);
        }

        // 1、是否更改了数据，进行保存提示
        boolean dataChanged = this.getModel().getDataChanged();

        // 2、设置焦点指标树
        this.getView().getParentView().getPageCache().put(FOCUS_NODE, node.get("id").toString());

        // 3、设置指标树名称
        this.getModel().beginInit();
        // Name and root id are set between beginInit and endInit, and the flag read above is
        // restored at the end when it was false, so selecting a tree does not leave a clean form
        // marked as changed.
        this.getModel().setValue(DataSourceNDimensionConfigEnum.METRIC_TREE_SELECTED_TREE_NAME.getKey(), node.get("text"));
        this.getModel().setValue(DataSourceNDimensionConfigEnum.METRIC_TREE_SELECTED_ROOT_METRIC.getKey(),
                Long.parseLong(node.get("id").toString()));
        this.getModel().endInit();
        this.getView().updateView(DataSourceNDimensionConfigEnum.METRIC_TREE_SELECTED_TREE_NAME.getKey());

        // 4. 设置指标树界面参数
        showMetricTree(node.get("id").toString());

        // 4、回复数据更改，不进行保存提示
        if (!dataChanged) {
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 获取当前指标树更新信息
     * @param metricId 指标ID
     * @return 更新信息
     */
    private Map<String, String> getUpdateInfo(long metricId, String metricTreeName){
        // Builds the creator and modifier panel data for a tree. A stored row supplies formatted
        // create and modify times, the names of its creator and modifier users and its name. A
        // tree without a row gets the current user, loaded from bos_user, for both roles, the
        // present time for both times, and a name that is also stored under NEW_METRIC_TREE_NAME
        // for the row created later.
        DynamicObjectCollection metricTreeColl = this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.METRIC_TREE_ENTRYENTITY.getKey());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // 未保存的新增指标树 设置默认数据
        return metricTreeColl.stream().filter(dynamicObject -> dynamicObject.getLong(
                        DataSourceNDimensionConfigEnum.METRIC_TREE_ROOT_METRIC.getKey()) == metricId)
                .findFirst()
                .map(dynamicObject -> {
                    Map<String, String> updateInfo = new HashMap<>(8);
                    updateInfo.put("id", String.valueOf(metricId));
                    updateInfo.put(CREATE_AT, sdf.format(dynamicObject.getDate(CREATE_TIME)));
                    updateInfo.put(MODIFY_AT, sdf.format(dynamicObject.getDate(MODIFY_TIME)));
                    updateInfo.put(CURRENT_CREATOR_ID, dynamicObject.getDynamicObject(CREATOR_ID).getString("name"));
                    updateInfo.put(CURRENT_MODIFIER_ID, dynamicObject.getDynamicObject(MODIFIER_ID).getString("name"));
                    updateInfo.put(DataSourceNDimensionConfigEnum.METRIC_TREE_SELECTED_TREE_NAME.getKey(), dynamicObject.getString(
                            DataSourceNDimensionConfigEnum.METRIC_TREE_NAME.getKey()));

                    return updateInfo;
                }).orElseGet(() -> {
                    String formId = "bos_user";
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(RequestContext.get().getCurrUserId(), formId);
                    Map<String, String> updateInfo = new HashMap<>(8);
                    updateInfo.put("id", String.valueOf(metricId));
                    updateInfo.put(CREATE_AT, sdf.format(new Date()));
                    updateInfo.put(MODIFY_AT, sdf.format(new Date()));
                    updateInfo.put(CURRENT_CREATOR_ID, dynamicObject.getString("name"));
                    updateInfo.put(CURRENT_MODIFIER_ID, dynamicObject.getString("name"));

                    // The name comes from the selected-tree name field; when that is null, empty
                    // or the placeholder name, it becomes the title plus 指标树, so 销售额 gives 销售额指标树.
                    String name = Optional.ofNullable(this.getModel().getValue(DataSourceNDimensionConfigEnum.METRIC_TREE_SELECTED_TREE_NAME.getKey()))
                            .map(Object::toString)
                            .orElseGet(() -> metricTreeName + "指标树");

                    if (name.isEmpty() || DEFAULT_METRIC_TREE_NAME.equals(name)) {
                        name = metricTreeName + "指标树";
                    }
                    updateInfo.put(DataSourceNDimensionConfigEnum.METRIC_TREE_SELECTED_TREE_NAME.getKey(), name);

                    this.getView().getPageCache().put(NEW_METRIC_TREE_NAME, name);

                    return updateInfo;
                });
    }

    private void setLabel(String labelName, String value){
        Label label = getControl(labelName);
        label.setText(value);
    }

    /**
     * 指标树单据打开初始化
     */
    private void metricTreeBIllInit(){
        // 1、初始化不显示指标树界面
        isShowMetricCustomControl(false);

        // 2、初始化指标树列表
        setMetricTree();

        // 3、初始化选择指标 下拉框
        setSelectMetricCombo();
        // The selected root is reset to 0 after the list rebuild, replacing any id a focus step in
        // setMetricTree wrote; the changed flag is cleared next so opening the form counts as
        // unchanged, and the update panel is hidden last even when that focus step showed it.
        this.getModel().setValue(DataSourceNDimensionConfigEnum.METRIC_TREE_SELECTED_ROOT_METRIC.getKey(), 0L);

        // 4、初始化指标树未改变
        this.getModel().setDataChanged(false);

        // 5. 隐藏更新信息，新添加指标树时显示
        setUpdateInfoFlexVisible(false);
    }

    /**
     * 显示编辑指标树flex & 添加指标树 flex
     */
    private void isShowMetricCustomControl(boolean visible) {
        // The add and naming panels and the editor panel are always given opposite visibility.
        getView().setVisible(!visible, new String[]{ADD_METRIC_FLEX, TREE_NAME_INFO_FLEX});
        getView().setVisible(visible, new String[]{METRIC_TREE_FLEX});
    }

    /**
     * 设置指标树更新信息是否可见
     * @param visible 是否可见状态
     */
    private void setUpdateInfoFlexVisible(boolean visible){
        getView().setVisible(visible, new String[]{UPDATE_INFO_FLEX});
    }

    /**
     * 添加指标树节点
     * @param metricId        指标ID
     * @param metricTreeNode  指标树节点
     */
    private void addNewMetricTreeNode(long metricId, ExpressionTreeNode metricTreeNode) {
        // Writes a tree into the row rooted at metricId, creating the row when none exists. Both
        // cases set modifier, modify time and JSON content; only a new row also gets creator,
        // create time and a name, and triggers a list rebuild so it appears. The name is the one
        // parked under NEW_METRIC_TREE_NAME, consumed here, or else the metric name plus 指标树.
        DynamicObjectCollection treeEntry = this.getModel().getEntryEntity(ENTRY_ENTITY);
        final Optional<DynamicObject> root = treeEntry.stream()
                .filter(dynamicObject1 -> dynamicObject1.getLong(DataSourceNDimensionConfigEnum.METRIC_TREE_ROOT_METRIC.getKey()) == metricId)
                .findFirst();
        int newEntryRow = 0;

        if (root.isPresent()){
            DynamicObject dynamicObject = root.get();
            newEntryRow = dynamicObject.getInt("seq") - 1;
        } else {
            newEntryRow = this.getModel().createNewEntryRow(DataSourceNDimensionConfigEnum.METRIC_TREE_ENTRYENTITY.getKey());
        }

        // 1、指标树保存
        this.getModel()
                .setValue(DataSourceNDimensionConfigEnum.METRIC_TREE_ROOT_METRIC.getKey(), metricId, newEntryRow);
        this.getModel().setValue(MODIFIER_ID, RequestContext.get().getCurrUserId(), newEntryRow);
        this.getModel().setValue(MODIFY_TIME, new Date(), newEntryRow);

        // 2、单据配置更新
        this.getModel().setValue(DataSourceNDimensionConfigEnum.METRIC_TREE_CONTENT.getKey(), JSON.toJSONString(metricTreeNode),
                newEntryRow);

        // 3、设置指标树名称
        if(!root.isPresent()){
            this.getModel().setValue(CREATOR_ID, RequestContext.get().getCurrUserId(), newEntryRow);
            this.getModel().setValue(CREATE_TIME, new Date(), newEntryRow);

            String name = this.getView().getPageCache().get(NEW_METRIC_TREE_NAME);
            if (StringUtils.isNotBlank(name)){
                this.getView().getPageCache().remove(NEW_METRIC_TREE_NAME);

                this.getModel().setValue(DataSourceNDimensionConfigEnum.METRIC_TREE_NAME.getKey(),
                        formatName(name, false), newEntryRow);
            } else {
                this.getModel().setValue(DataSourceNDimensionConfigEnum.METRIC_TREE_NAME.getKey(),
                        formatName(queryMetricNameByEntryId(metricId) + "指标树", false), newEntryRow);
            }

            // 4、刷新指标树到ui
            setMetricTree();
        }
    }

    /**
     * 指标名称过长处理
     * @param originName        原始名称
     * @param isDisplayName     是否是UI展示（指标树名称）
     * @return 格式化后的名称
     */
    private String formatName(String originName, boolean isDisplayName) {
        // Display names under 17 characters pass unchanged; longer ones keep 16 characters plus
        // three dots, so a 20-character name shows as 19 characters. Stored names under 200
        // characters pass; longer ones are cut to their first 199.
        if (isDisplayName) {
            return originName.length() < MAX_METRIC_TREE_DISPLAY_NAME ? originName :
                    originName.substring(0, 16) + "...";
        }
        return originName.length() < MAX_METRIC_TREE_NAME ? originName : originName.substring(0, 199);
    }

    /**
     * 查询指标名称
     * @param entryId 指标id
     * @return 指标名称
     */
    private String queryMetricNameByEntryId(long entryId) {
        // Reads the metric's name by entry id with a bound parameter; the first result row is used
        // and an empty string is returned when none matches.
        String sql = "select findicator_name from t_cbi_datamodel_cnfd where fentryid = ?";
        return DB.query(CBIConstant.DB_ROUTE, sql, new Object[] {entryId}, resultSet -> {
            if (resultSet.next()) {
                return resultSet.getString("findicator_name");
            }
            return "";
        });
    }

    /**
     * 设置选择指标字段
     */
    private void setSelectMetricCombo() {

        // 1、获取指标字段
        ComboEdit comboEdit =
                this.getControl(DataSourceNDimensionConfigEnum.METRIC_TREE_SELECT_METRIC.getKey());

        // 2、获取已选择指标
        List<Long> metricTreeIds = getMetricTreeIds();

        // Offers only measures that are not already the root of a row, with the measure id as the
        // item value and its name as the label.
        List<ComboItem> items = queryMetricAll().stream()
                .filter(metric -> !metricTreeIds.contains(Long.parseLong(metric.get("id"))))
                .map(metric -> new ComboItem(new LocaleString(metric.get("title")), String.valueOf(metric.get("id"))))
                .collect(Collectors.toList());

        // 3、设置combo
        comboEdit.setComboItems(items);
    }

    /**
     * 设置指标树
     */
    private void setMetricTree() {

        // 1、根节点
        TreeView metricTree = this.getView().getControl(TREE_VIEW);
        // 查看状态不允许多选
        if (getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            // In view status the list is single-select; in other statuses the selection mode is
            // left as it is.
            metricTree.setMulti(false);
        }
        // The list is rebuilt from scratch: a root "0" opened and focused by default, and one
        // child per grid row whose display name is trimmed by formatName.
        metricTree.deleteAllNodes();
        TreeNode root = new TreeNode(null, "0", "指标树列表", true);

        // 2、获取全部指标树列表
        DynamicObjectCollection metricTreeEntry =
                this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.METRIC_TREE_ENTRYENTITY.getKey());

        // 3、设置根节点下级，打开
        root.setChildren(new ArrayList<>(metricTreeEntry.size() + 1));
        root.setIsOpened(true);
        metricTree.addNode(root);

        // 4、设置根节点焦点（默认第一个）
        metricTree.focusNode(root);

        // 5、添加下级
        List<TreeNode> children = metricTreeEntry.stream().map(dynamicObject -> {
            TreeNode node = new TreeNode();
            node.setId(String.valueOf(dynamicObject.getLong(DataSourceNDimensionConfigEnum.METRIC_TREE_ROOT_METRIC.getKey())));
            node.setText(formatName(
                    dynamicObject.getString(DataSourceNDimensionConfigEnum.METRIC_TREE_NAME.getKey()), true));
            node.setParentid("0");
            return node;
        }).collect(Collectors.toList());
        metricTree.addNodes(children);

        // 6、判断焦点是否在该指标树
        String focusNodeId = (String)this.getView().getParentView().getPageCache().get(FOCUS_NODE);

        // A pending focus key is removed as it is used, so later rebuilds keep the root focused
        // unless a key is set again. The child whose id matches ignoring case is focused and
        // loaded through filterMetricTree as if clicked; with no match the root stays focused.
        if (StringUtils.isNotBlank(focusNodeId)) {
            this.getView().getParentView().getPageCache().remove(FOCUS_NODE);

            // 7. 设置焦点指标树
            children.stream().filter(node -> node.getId().equalsIgnoreCase(focusNodeId)).findFirst().ifPresent(node -> {
                metricTree.focusNode(node);
                this.filterMetricTree(MapUtils.of("id", node.getId(), "text", node.getText()));
            });
        }
    }

    private static String getHost(){
        String host = RequestContext.get().getClientFullContextPath();
        // Drops one trailing slash from the client context path; a blank path is returned as it
        // is.
        if (!StringUtils.isBlank(host) && host.endsWith("/")){
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /**
     * 查询全部指标
     * @return 指标列表
     */
    private List<Map<String, String>> queryMetricAll(){

        // 1、查询全部指标
        long dataModelId = (long)((DynamicObject)this.getModel()
                .getValue(DataSourceNDimensionConfigEnum.DATA_MODEL.getKey())).getPkValue();
        // The data model field must hold a referenced object; its primary key selects the semantic
        // configuration, which is read through the cache.
        DynamicObject semanticBill = BusinessDataServiceHelper.loadSingleFromCache(DataSourceNDimensionConfigEnum.SEMENTIC_CONFIG_ALL.getKey(),
                new QFilter[] {new QFilter("datamodelid", "=", dataModelId)});
        DynamicObjectCollection metricAll =
                semanticBill.getDynamicObjectCollection(DataSourceNDimensionConfigEnum.SEMAMTIC_CONFIG.getKey());

        // 2.0 添加全部指标
        return metricAll.stream().filter(metric -> "original".equals(metric.getString("measuretype")))
                .map(metric -> {
                    // Only entries with measuretype original are offered. Each map carries the
                    // entry's primary key as id, its indicator name as title and a freshly
                    // generated key, so keys differ between calls.
                    HashMap<String, String> metricMap = new HashMap<>(4);
                    metricMap.put("id", metric.getPkValue().toString());
                    metricMap.put("title", metric.getString(INDICATOR_NAME));
                    metricMap.put("key", ID.genStringId());
                    return metricMap;
                }).collect(Collectors.toList());
    }

    /**
     * 查询已有指标树
     * @return 已有指标树列表
     */
    private List<Long> getMetricTreeIds(){
        // Root ids of all rows, including the placeholder's -1; used to hide metrics that already
        // head a tree from the combo.
        DynamicObjectCollection metricTreeEntry =
                this.getModel().getEntryEntity(DataSourceNDimensionConfigEnum.METRIC_TREE_ENTRYENTITY.getKey());

        // 2.0 收集已有指标树的根指标ID
        return metricTreeEntry.stream()
                .map(metricTreeData -> metricTreeData.getLong(
                        DataSourceNDimensionConfigEnum.METRIC_TREE_ROOT_METRIC.getKey()))
                .collect(Collectors.toList());
    }
}
