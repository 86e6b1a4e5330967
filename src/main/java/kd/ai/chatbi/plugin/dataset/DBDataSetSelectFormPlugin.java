/*
 * Runs a wizard that turns one table of an external database into a stored dataset: the user picks
 * a data source in a tree, then a table, then fields, then settings for each field, may add a
 * filter and preview rows, and on the last tab the rows are written. Next and Prev use two steps:
 * beforeClick checks the current tab and may cancel, then click moves to the neighbouring tab, and
 * tabSelected rebuilds that tab's entries. State shared across steps lives in the page cache under
 * keys such as currentEntNumber, selectdeEntChanged, initField, insertFinishFlag and
 * ods_datasetId_key_value. The write starts from the finish tab's progress bar, whose ticks call
 * onProgress. onProgress inserts the dataset, its locale row and its field metadata on the "aidb"
 * route, and deletes them again if any step throws.
 */
package kd.ai.chatbi.plugin.dataset;

import com.fasterxml.jackson.databind.ObjectMapper;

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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.chatbi.common.DataSetBalkReplaceUtil;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.common.utils.DataModelUtil;
import kd.ai.chatbi.dbsource.DBSourceService;
import kd.ai.chatbi.utils.SqlTypeClassifierUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.DBType;
import kd.bos.db.FieldInfo;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeDto;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FilterFieldBuildOption;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * The form plugin also implements the listeners for tree clicks, tab switches, grid row clicks and
 * progress ticks; registerListener attaches this instance to each control so those callbacks fire.
 */
public class DBDataSetSelectFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TabSelectListener, RowClickEventListener, ProgresssListener {

    private final static Log logger = LogFactory.getLog(DBDataSetSelectFormPlugin.class);

    /**
     * Keys of controls and fields in the form: ENT_ENTRY lists tables, ENT_FIELD_ENTRY lists the
     * chosen table's columns, and FIELD_SETTING_ENTRY holds one settings row per chosen column.
     */
    private final static String APP_TREE = "apptree";
    private final static String ENT_ENTRY = "ententry";
    private final static String ENT_FIELD_ENTRY = "entfieldentry";
    private final static String DBCONFIG_FORMID = "chatbi_dbconfig_base";
    private final static String FIELD_SETTING_ENTRY = "fieldsettingentry";
    private final static String ENT_TABLE_NAME = "table_name";
    private final static String FIELD_NAME = "field_name";
    private final static String FIELD_NUMBER = "field_number";
    private final static String FIELD_REMARKS = "field_remarks";
    private final static String FIELD_TYPE = "field_type";
    private final static String DEFAULT_VALUE = "defaultvalue";
    private final static String DEFAULT_VALUE_METHOD = "defaultvaluemethod";
    private final static String DISPLAY_FORMAT = "displayformat";
    private final static String DISPLAY_FORMAT_STR = "displayformatstr";

    private final static String BTN_NEXT = "btn_next";
    private final static String BTN_CANCEL = "btn_cancel";
    private final static String BTN_PREV = "btn_prev";
    private final static String BTN_FINSH = "btn_finsh";
    private final static String BTN_TERMINATE = "btn_terminate";
    private final static String BTN_FIELDCARD_DELETE = "btn_fieldcard_delete";
    private final static String TAB_SELECTTABLE = "selecttable";
    private final static String TAB_SELECTFIELD = "selectfield";
    private final static String TAB_FIELDSETTING = "fieldsetting";
    private final static String TAB_FILTER = "tabpageap_filter";
    private final static String TAB_FINISH = "finish";
    private final static String TAB_DATAPREVIEW = "tabpageap_datapreview";
    /**
     * Ids of the modal forms opened for default value and display format, and the action ids that
     * closedCallBack matches when those forms return.
     */
    private final static String FORM_DEFVAL_TAKE = "gai_cbi_defval_take";
    private final static String FORM_DATA_FORMAT = "gai_cbi_data_format";
    private final static String DEFVALUE_CALLBACK = "defValue_callBack";
    private final static String DISPFORMAT_CALLBACK = "dispFormat_callBack";
    private final static String BTN_RETRY = "btn_retry";
    private final static String FLEXPANELAP_14 = "flexpanelap14";
    private final static String LABELAP_7 = "labelap7";

    /**
     * Used only by getRandomInt, to make the progress percentages shown while the dataset is being
     * written.
     */
    private final SecureRandom random = new SecureRandom();
    private static final String VALID_NAME_PATTERN = "^[a-zA-Z0-9_\\.\\u4e00-\\u9fa5]+$";//正则表达式模式，用于定义合法的字段名称

    /**
     * Order of the tabs that Next and Prev step through; the filter and data preview tabs are not
     * in it, so click cannot reach them by index.
     */
    private final static String[] tabs = new String[]{TAB_SELECTTABLE, TAB_SELECTFIELD, TAB_FIELDSETTING, TAB_FINISH};

    /**
     * Column order of the main dataset insert; insertDataSet adds its 14 values in exactly this
     * order, so the two must change together.
     */
    private final static String[] DATASET_FIELD_ARRAY = {"fid","fsourcetype", "fname", "fsourceid", "ftablename", "fstatus", "fenable", "fcreatetime", "fmodifytime","fcreatorid","fmodifierid","fdatafilter","fdbconfigid","fnumber"};
    /**
     * Columns of the locale row written by insertDataSetL: new primary key, dataset id, locale and
     * name, in that order.
     */
    private final static String[] FIELD_ARRAY = {"fpkid","fid", "flocaleid", "fname"};
    /**
     * Columns of each field metadata row; getDsMetaData builds its 13 values per row in this same
     * order.
     */
    private final static String[] DS_META_FIELD_ARRAY = {"fid","fentryid","fseq", "ffieldcode", "ffieldname", "fdisplayname", "ffieldtype", "findextype","fdefaultmethod", "fdefaultvalue", "fdisplayformat","fdefaultvaluemethod","fdisplayformatstr"};
    /**
     * Each placeholder array holds as many "?" as its paired column list (4, 14 and 13 here),
     * because the insert SQL joins them into the VALUES clause one for one.
     */
    private static final String[] SYMBOL_ARRAY4 = {"?", "?", "?", "?"};
    private static final String[] SYMBOL_ARRAY9 = {"?", "?", "?", "?", "?", "?", "?", "?", "?","?","?","?","?","?"};
    private static final String[] DS_SYMBOL_ARRAY10 = {"?", "?", "?", "?", "?", "?", "?", "?", "?","?","?","?","?"};


    /**
     * Upper limit on selected fields, enforced in entryRowClick and shown as the denominator of
     * the "selected" counter label.
     */
    private static final int MAX_FIELD_SIZE = 1000;


    /**
     * Gives table names and column details for a data source key; the key is the id of the focused
     * tree node.
     */
    private final DBSourceService dbSourceService = new DBSourceService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView appTree = (TreeView) getView().getControl(APP_TREE);
        appTree.addTreeNodeClickListener(this);
        Tab tab = (Tab) getView().getControl("tabap");
        tab.addTabSelectListener(this);
        addClickListeners(BTN_NEXT, BTN_CANCEL, BTN_PREV, BTN_FINSH, BTN_FIELDCARD_DELETE, DEFAULT_VALUE, DISPLAY_FORMAT,"buttonap_addtheme","buttonap_add",BTN_RETRY);
        EntryGrid entEntry = (EntryGrid) getView().getControl(ENT_ENTRY);
        entEntry.addRowClickListener(this);
        EntryGrid entFieldEntry = (EntryGrid) getView().getControl(ENT_FIELD_ENTRY);
        entFieldEntry.addRowClickListener(this);
        ProgressBar bar = (ProgressBar) getView().getControl("progressbarap");
        bar.addProgressListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 动画的运行时间设置为50
        Map<String, Object> m = new HashMap<>(2);
        m.put("itime", 50);
        this.getView().updateControlMetadata("progressbarap", m);
        getView().setVisible(Boolean.FALSE, BTN_RETRY);//重试按钮不可见
        getView().setVisible(Boolean.FALSE, FLEXPANELAP_14);//失败原因不可见
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        EntryGrid entryGrid = (EntryGrid) getView().getControl(ENT_ENTRY);
        entryGrid.setPageIndex(0);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
        getView().setVisible(false, BTN_PREV, BTN_FINSH, BTN_TERMINATE);
        initCloudAppTree();
    }

    /**
     * Loads data source configs with status "1" and groups them into one parent node per dbtype,
     * each config being a child whose id is the config number. That number is the key used later
     * by getDBKey, initEntEntry and the preview query route. Example: configs A and B with dbtype
     * "x" and C with dbtype "y" give two parents, "x" holding A and B and "y" holding C.
     */
    private void initCloudAppTree() {
        // 查询 status 为 1 的数据源
        DynamicObject[] load = BusinessDataServiceHelper.load(DBCONFIG_FORMID, "number,dbtype,name", new QFilter[]{new QFilter("status", "=", "1")});
        // With no enabled source, the tree is left empty and a tip asks the user to configure one
        // first.
        if (load == null || load.length == 0) {
            this.getView().showTipNotification("请先配置数据源");
            return;
        }

        // 按 dbtype 分组节点
        Map<String, TreeNode> typeNodeMap = new LinkedHashMap<>(8);
        for (DynamicObject dym : load) {
            if (!typeNodeMap.containsKey(dym.getString("dbtype"))) {
                TreeNode node = new TreeNode();
                node.setId(dym.getString("dbtype"));
                node.setText(getDBNameByType(dym.getString("dbtype")));
                node.setParentid("");
                node.setIcon("");
                node.setChildren(new ArrayList<>());
                node.setIsOpened(true);
                node.setChildren(new ArrayList<>());
                typeNodeMap.put(dym.getString("dbtype"), node);
            }
            // The child's parent id is the dbtype, and that non-blank parent id is what
            // initEntEntry uses to tell a data source from a group node.
            TreeNode node = typeNodeMap.get(dym.getString("dbtype"));
            TreeNode childnode = new TreeNode();
            childnode.setId(dym.getString("number"));
            childnode.setText(dym.getString("name"));
            childnode.setParentid(dym.getString("dbtype"));
            childnode.setIcon("");
            node.getChildren().add(childnode);
        }
        // 构建 cloudNodeList
        List<TreeNode> cloudNodeList = new ArrayList<>(typeNodeMap.values());
        // 过滤掉 children 为空的节点
        cloudNodeList = cloudNodeList.stream()
                .filter(node -> CollectionUtils.isNotEmpty(node.getChildren()))
                .collect(Collectors.toList());

        TreeView tree = this.getView().getControl("apptree");
        tree.addNodes(cloudNodeList);
    }



    // 树状结构点击逻辑
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        TreeView clickTree = (TreeView) evt.getSource();
        String treeKey = clickTree.getKey();
        Map<String, Object> focusNode = clickTree.getTreeState().getFocusNode();
        if (APP_TREE.equals(treeKey)) {
            this.getModel().setDataChanged(Boolean.FALSE);
            clearEntEntry();
            initEntEntry(focusNode);
        }
    }

    /**
     * Acts only on child nodes (non-blank parentid), since parent nodes have the empty parent id
     * and stand for a database type, not a source. If listing tables throws, a tip is shown,
     * tables stays null and the grid stays empty.
     */
    private void initEntEntry(Map<String, Object> focusNode) {

        if (StringUtils.isNotBlank(focusNode.get("parentid"))) {
            String dbkey = (String) focusNode.get("id");
            List<String> tables = null;
            try {
                // 获取表名列表
                tables = dbSourceService.getTables(dbkey);
            } catch (Exception e) {
                // 处理异常情况
                this.getView().showTipNotification("当前数据源不可用");
            }
            // The caller has already cleared the grid, so the rows created in one batch take
            // indexes 0 to size-1 and line up with the table list by position.
            if (tables != null && tables.size() > 0) {
                //通过tables size,新增多行数据，并设置表名
                this.getModel().batchCreateNewEntryRow(ENT_ENTRY, tables.size());
                for (int i = 0; i < tables.size(); i++) {
                    this.getModel().setValue(ENT_TABLE_NAME, tables.get(i), i);
                }
                EntryGrid entEntry = (EntryGrid) this.getView().getControl(ENT_ENTRY);
                // Moves the grid back to its first page after the reload.
                entEntry.setPageIndex(1);
            }

        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_NEXT.equals(key)) {
            Tab currentTab = (Tab) getView().getControl("tabap");
            if (TAB_SELECTTABLE.equals(currentTab.getCurrentTab())) {
                EntryGrid entEntry = (EntryGrid) getView().getControl(ENT_ENTRY);
                int[] selectRows = entEntry.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    this.getView().showTipNotification("请先选择一张表");
                    evt.setCancel(true);
                    return;
                }
                // 记录已选择的表名
                String cachedEntNumber = this.getPageCache().get("currentEntNumber");
                // Only the first selected row counts; the dataset is built from a single table.
                int currentRowIndex = selectRows[0];
                DynamicObject currentRow = this.getModel().getEntryRowEntity(ENT_ENTRY, currentRowIndex);
                String currentEntNumber = currentRow.getString(ENT_TABLE_NAME);

                // First choice or a different table: set initField and selectdeEntChanged so the
                // field list and field settings are rebuilt. Same table as before: drop
                // selectdeEntChanged so earlier field choices are kept. Example: choose t1, Next,
                // go back, keep t1, Next, and the selected fields survive.
                if (StringUtils.isEmpty(cachedEntNumber)) {
                    this.getPageCache().put("initField", "true");
                    this.getPageCache().put("currentEntNumber", currentEntNumber);
                    this.getPageCache().put("selectdeEntChanged", "1");
                } else if (!currentEntNumber.equals(cachedEntNumber)) {
                    this.getPageCache().put("initField", "true");
                    this.getPageCache().put("selectdeEntChanged", "1");
                    this.getPageCache().put("currentEntNumber", currentEntNumber);
                } else {
                    this.getPageCache().remove("selectdeEntChanged");
                }

            }
            // Display formats are checked before the wider field-setting checks in validateData,
            // so a missing format is reported first.
            if (currentTab.getCurrentTab().equals(TAB_FIELDSETTING)) {
                if (!checkFormat()) {
                    evt.setCancel(true);
                    return;
                }
            }
            validateData(evt);
        } else if (BTN_PREV.equals(key)) {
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
            List<String> tabList = Arrays.asList(tabs);
            int index = tabList.indexOf(currentTab);
            if (index < tabList.size() - 1) {
                tab.activeTab(tabList.get(index + 1));
            }
        }
        if (BTN_PREV.equals(key)) {
            Tab tab = (Tab) this.getControl("tabap");
            String currentTab = tab.getCurrentTab();
            List<String> tabList = Arrays.asList(tabs);
            int index = tabList.indexOf(currentTab);
            if (index > 0) {
                tab.activeTab(tabList.get(index - 1));
            }
        }

        // Opens the default value dialog for the row the user is on, passing its type, index type
        // and current values. The result returns through DEFVALUE_CALLBACK, and closedCallBack
        // writes it back to the current row.
        if (DEFAULT_VALUE.equals(key)) {
            String fieldType = (String) this.getModel().getValue("fieldtype");
            String indexType = (String) this.getModel().getValue("indextype");
            String defaultValue = (String) this.getModel().getValue(DEFAULT_VALUE);
            String defaultValueMethod = (String) this.getModel().getValue(DEFAULT_VALUE_METHOD);

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FORM_DEFVAL_TAKE);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption("默认取值");
            showParameter.setCustomParam("fieldtype", fieldType);
            showParameter.setCustomParam("indextype", indexType);
            showParameter.setCustomParam("defaultvalue", defaultValue);
            showParameter.setCustomParam("defaultvaluemethod", defaultValueMethod);
            // 设置回调
            showParameter.setCloseCallBack(new CloseCallBack(this, DEFVALUE_CALLBACK));
            this.getView().showForm(showParameter);
        }

        // Same pattern for the display format dialog; its result returns through
        // DISPFORMAT_CALLBACK.
        if (DISPLAY_FORMAT.equals(key)) {
            String fieldType = (String) this.getModel().getValue("fieldtype");
            String indexType = (String) this.getModel().getValue("indextype");
            String displayFormat = (String) this.getModel().getValue("displayformat");
            String displayFormatStr = (String) this.getModel().getValue("displayformatstr");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FORM_DATA_FORMAT);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption("显示格式");
            showParameter.setCustomParam("fieldtype", fieldType);
            showParameter.setCustomParam("indextype", indexType);
            showParameter.setCustomParam("displayformat", displayFormat);
            showParameter.setCustomParam("displayformatstr", displayFormatStr);
            showParameter.setCloseCallBack(new CloseCallBack(this, DISPFORMAT_CALLBACK));
            this.getView().showForm(showParameter);
        }

        // When the "enable_multi" config is "true" the solution selector opens with callbacks
        // handled by a new DataSetListFormPlugin; otherwise the single-dataset theme bill opens in
        // a main tab. In both cases the form is shown from the view two levels up and then this
        // wizard is closed by its page id.
        if ("buttonap_addtheme".equals(key)) {
            String enable = ChatBiConfig.getConfigValue("enable_multi", "false");
            if (enable.equals("true")) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("gai_cbi_select_solution");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // 绑定回调处理类
                showParameter.setCloseCallBack(new CloseCallBack(new DataSetListFormPlugin(),"gai_cbi_solution_callback"));
                String pageId = getView().getPageId();
                getView().getParentView().getParentView().showForm(showParameter);
                getView().getView(pageId).close();
            } else {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("gai_cbi_theme_singledata");
                showParameter.setCaption("主题");//名称
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.getOpenStyle().setTargetKey("_submaintab_");
                showParameter.setCustomParam("type", "singleDataSet");
                String pageId = getView().getPageId();
                getView().getParentView().getParentView().showForm(showParameter);
                getView().getView(pageId).close();
            }

        }

        // Opens another copy of the guide form; when it closes with the continueAdd action,
        // closedCallBack closes this wizard.
        if ("buttonap_add".equals(key)) {

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("gai_cbi_dataset_guide_db");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption("新增数据集");//名称
            showParameter.setCloseCallBack(new CloseCallBack(this,"gai_cbi_dataset_guide_db_continueAdd"));
            getView().showForm(showParameter);
        }

        // Resets the bar to 0 on the client and starts it again, so onProgress runs the whole
        // write once more with a new dataset id. If restarting fails, the bar stops, the model is
        // marked unchanged, the wizard closes and the error is logged.
        if (BTN_RETRY.equals(key)) {
            ProgressBar bar = (ProgressBar) getView().getControl("progressbarap");
            try {
                IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
                proxy.setFieldProperty(bar.getKey(), "percent", 0);
                bar.start();
            } catch (Exception e1) {
                bar.stop();
                this.getModel().setDataChanged(false);
                getView().close();
                logger.error("DBDataSetSelectFormPlugin btnretry progressbarap启动失败:{}", e1.getMessage());
            }
        }

    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if (TAB_SELECTTABLE.equals(tabKey)) {
            this.getView().setVisible(true, BTN_CANCEL);
            this.getView().setVisible(false, BTN_PREV);
        }
        if (TAB_SELECTFIELD.equals(tabKey)) {
            this.getView().setVisible(true, BTN_PREV);
            this.getView().setVisible(false, BTN_CANCEL);
            EntryGrid entEntry = (EntryGrid) getView().getControl(ENT_ENTRY);
            int[] selectRows = entEntry.getSelectRows();
            String tableName = (String) this.getModel().getValue(ENT_TABLE_NAME, selectRows[0]);
            initFieldEntry(tableName);
        }

        if (TAB_FIELDSETTING.equals(tabKey)) {
            this.getView().setVisible(true, BTN_NEXT);
            this.getView().setVisible(false, BTN_FINSH);
            EntryGrid entEntry = (EntryGrid) getView().getControl(ENT_ENTRY);
            int[] selectRows = entEntry.getSelectRows();
            String tableName = (String) this.getModel().getValue(ENT_TABLE_NAME, selectRows[0]);
            initFieldSettingEntry(tableName);
        }
        // Entering finish hides the step buttons and starts the progress bar; the bar's ticks call
        // onProgress, which is where the database writes actually happen.
        if (TAB_FINISH.equals(tabKey)) {
            this.getView().setVisible(Boolean.TRUE, BTN_TERMINATE);
            this.getView().setVisible(Boolean.FALSE, BTN_PREV);
            this.getView().setVisible(Boolean.FALSE, BTN_NEXT);
            this.getView().setVisible(Boolean.FALSE, BTN_FINSH);
            this.getView().setVisible(Boolean.FALSE, "progresstag");//0%标签不可见
            this.getView().setVisible(Boolean.FALSE, "flexpanelap82");//成功panel不可见

            ProgressBar bar = (ProgressBar) getView().getControl("progressbarap");
            try {
                IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
                proxy.setFieldProperty(bar.getKey(), "percent", 0);
                bar.start();
            } catch (Exception e1) {
                bar.stop();
                getView().close();
            }
        }

        // The preview is rebuilt every time this tab is selected, so it reflects the current
        // fields and filter.
        if (TAB_DATAPREVIEW.equals(tabKey)) {
            previewData();
        }
    }

    /**
     * Requires a display format on every METRIC row and on every DATE row that is not METRIC; the
     * first row missing one stops the loop with a tip. Example: a DIMENSION DATE row with an empty
     * format fails, while a DIMENSION TEXT row with none passes.
     */
    private boolean checkFormat() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(FIELD_SETTING_ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            String indextype = row.getString("indextype");//索引类型
            String displayname = row.getString("displayname");//显示名
            String fieldtype = row.getString("fieldtype");//字段类型
            String displayFormat = row.getString("displayformat");//显示格式

            if ("METRIC".equals(indextype)) {
                if (StringUtils.isEmpty(displayFormat)) {
                    this.getView().showTipNotification("格式化显示不能为空");
                    return false;
                }
            } else if ("DATE".equals(fieldtype)) {
                if (StringUtils.isEmpty(displayFormat)) {
                    this.getView().showTipNotification("格式化显示不能为空");
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * 初始化字段表
     */
    private void initFieldEntry(String tableName) {
        String selectdeEntChanged = this.getPageCache().get("selectdeEntChanged");
        if (StringUtils.isNotEmpty(selectdeEntChanged)) {
            Label selectdeNumberLabel = (Label) this.getView().getControl("selected_number_label");
            selectdeNumberLabel.setText("已选（0/1000）");
            this.getModel().deleteEntryData("field_card_entry");
            this.getModel().deleteEntryData(ENT_FIELD_ENTRY);
            TreeView treeView = (TreeView) this.getView().getControl(APP_TREE);
            Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
            String dbKey = (String) focusNode.get("id");
            if (StringUtils.isNotEmpty(tableName)) {
                List<FieldInfo> fieldInfos = dbSourceService.getFieldInfo(dbKey, tableName);
                for (FieldInfo fieldInfo : fieldInfos) {
                    int newEntryRow = this.getModel().createNewEntryRow(ENT_FIELD_ENTRY);
                    this.getModel().setValue(FIELD_NAME, StringUtils.isBlank(fieldInfo.getFieldComment()) ? fieldInfo.getFieldName() : fieldInfo.getFieldComment(), newEntryRow);
                    this.getModel().setValue(FIELD_NUMBER, fieldInfo.getFieldName(), newEntryRow);
                    this.getModel().setValue(FIELD_REMARKS, fieldInfo.getFieldComment(), newEntryRow);
                    this.getModel().setValue(FIELD_TYPE, formatDataType(fieldInfo.getJDBCDataType()), newEntryRow);
                }
            }
        }
    }

    /**
     * Checks depend on the tab being left. Leaving the table tab does not validate anything more;
     * it prepares the filter grid for the chosen table so the filter tab is ready.
     */
    private void validateData(BeforeClickEvent evt) {
        Tab currentTab = (Tab) getView().getControl("tabap");
        if (TAB_SELECTFIELD.equals(currentTab.getCurrentTab())) {
            EntryGrid entFieldEntry = (EntryGrid) getView().getControl(ENT_FIELD_ENTRY);
            int[] selectRows = entFieldEntry.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                this.getView().showTipNotification("请选择至少一个字段");
                evt.setCancel(true);
            }

        } else if (TAB_FIELDSETTING.equals(currentTab.getCurrentTab())) {
            checkFieldSettingEntry(evt);
        } else if (TAB_SELECTTABLE.equals(currentTab.getCurrentTab())) {
            initFilterConditionV2();
        } else if (TAB_FILTER.equals(currentTab.getCurrentTab())) {
            checkSetDataFilterRule(evt);
        }
    }

    /**
     * Builds an entity type from the table's columns and gives it to the filter grid. Text columns
     * lose the compare types whose ids are "34" and "17". Setting a new empty FilterCondition
     * clears any filter left from a previously chosen table.
     */
    private void initFilterConditionV2() {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
        MainEntityType entityType = createEntityType();
        filterGrid.setMainEntityType(entityType);
        FilterFieldBuildOption option = new FilterFieldBuildOption();
        List<Map<String, Object>> filterColumns = FormTreeBuilder.buildFilterColumns(entityType, option);
        for (Map<String, Object> filterColumn : filterColumns) {
            String type = (String) filterColumn.get("type");
            if ("text".equals(type)) {
                List<CompareTypeDto> compareTypeList = (List<CompareTypeDto>) filterColumn.get("compareTypes");
                compareTypeList.removeIf(c -> c.getId().equals("34") || c.getId().equals("17"));
            }

        }
        filterGrid.setFilterFields(filterColumns);

        FilterCondition filterCondition = new FilterCondition();
        filterGrid.SetValue(filterCondition);

        // Columns are cleaned with PermCommonUtil only after setFilterFields has used the full
        // list, and the cleaned list is set as the grid's columns.
        PermCommonUtil.removeExtraColumn(filterColumns, entityType);
        filterGrid.setFilterColumns(filterColumns);
        this.getView().updateView("filtergridap");
    }

    /**
     * Each call asks the data source for the table's columns again and maps them to properties by
     * type: NUM to DecimalProp, DATE to DateProp, anything else to TextProp carrying the JDBC
     * type. Name and alias are both the column name, so filters and previews refer to real column
     * names.
     */
    private MainEntityType createEntityType() {
        String dbKey = getDBKey();
        String tableName = getTableName();
        List<FieldInfo> fieldInfos = dbSourceService.getFieldInfo(dbKey, tableName);
        MainEntityType entityType = new BasedataEntityType();
        entityType.setName(tableName);
        for (FieldInfo info : fieldInfos) {
            String type = formatDataType(info.getJDBCDataType());
            if ("NUM".equals(type)) {
                DecimalProp prop = new DecimalProp();
                prop.setName(info.getFieldName());
                prop.setAlias(info.getFieldName());
                entityType.addProperty(prop);
            } else if ("DATE".equals(type)) {
                DateProp prop = new DateProp();
                prop.setName(info.getFieldName());
                prop.setAlias(info.getFieldName());
                entityType.addProperty(prop);
            } else {
                TextProp prop = new TextProp();
                prop.setName(info.getFieldName());
                prop.setAlias(info.getFieldName());
                prop.setDbType(info.getJDBCDataType());
                entityType.addProperty(prop);
            }
        }
        return entityType;
    }

    /**
     * Checks run in a fixed order and the first failure cancels the click and returns, so the user
     * sees one problem at a time. The order is: dataset name, uniqueness, field list, at least one
     * NUM field, at least one dimension, defaults for dimensions, display names present, unique,
     * valid characters, at most 50 characters.
     */
    private void checkFieldSettingEntry(BeforeClickEvent evt) {
        String nameOld = (String) getModel().getValue("name");
        if (StringUtils.isBlank(nameOld)) {
            this.getView().showTipNotification("数据集名称不能为空。");
            evt.setCancel(true);
            return;

        }

        // All whitespace is removed and written back before the pattern and uniqueness checks.
        // Example: " sales data " becomes "salesdata".
        String name = nameOld.replaceAll("\\s+", "");
        this.getModel().setValue("name", name);

        if (!Pattern.matches(VALID_NAME_PATTERN, name)) {
            this.getView().showTipNotification("数据集名称仅支持大小写英文字母、汉字、数字、下划线和小数点。");
            evt.setCancel(true);
            return;
        }

        // Uniqueness is an exact name match against all existing datasets.
        QFilter qfilter = new QFilter("name", "=", name);
        DynamicObjectCollection resultDy = QueryServiceHelper.query("gai_cbi_dataset", "id,name", new QFilter[]{qfilter});
        if (CollectionUtils.isNotEmpty(resultDy)) {
            this.getView().showTipNotification("【数据集名称】不能与已有的数据集名称重复");
            evt.setCancel(true);
            return;
        }

        DynamicObjectCollection fields = this.getModel().getEntryEntity(FIELD_SETTING_ENTRY);
        if (CollectionUtils.isEmpty(fields)) {
            this.getView().showTipNotification("字段列表不能为空。");
            evt.setCancel(true);
            return;
        }
        List<DynamicObject> collectNum = fields.stream().filter(item -> "NUM".equals(item.getString("fieldtype"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(collectNum)) {
            this.getView().showTipNotification("至少要有一个数值类型的字段。");
            evt.setCancel(true);
            return;
        }
        List<DynamicObject> dimensionNum = fields.stream().filter(item -> "DIMENSION".equals(item.getString("indextype"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(dimensionNum)) {
            this.getView().showTipNotification("【维度/指标】字段至少设置一个维度字段");
            evt.setCancel(true);
            return;
        }
        // Only non-NUM dimension rows need a default value; a NUM field set as a dimension may
        // leave it empty.
        List<DynamicObject> emptyDefValue = dimensionNum.stream().filter(item -> kd.ai.chatbi.common.utils.StringUtils.isEmpty(item.getString("defaultvalue")) && !"NUM".equals(item.getString("fieldtype"))).collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(emptyDefValue)) {
            this.getView().showTipNotification("维度类型字段【缺省值】不能为空");
            evt.setCancel(true);
            return;
        }

        List<DynamicObject> emptyDisplayName = fields.stream().filter(item -> StringUtils.isEmpty(item.getString("displayname"))).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(emptyDisplayName)) {
            this.getView().showTipNotification("【字段名称】不能为空");
            evt.setCancel(true);
            return;
        }

        // A non-blank result from the duplicate check means two rows share a display name, and the
        // text is appended after the serial-number wording of the tip.
        List<String> keys = new ArrayList<>(4);
        keys.add("displayname");
        String errorInfotemp = DataModelUtil.ifExistSameRecordInCollection(fields, keys);
        if (!StringUtils.isBlank(errorInfotemp)) {
            // 提示重复的字段名称
            evt.setCancel(true);

            this.getView().showTipNotification("字段名称不可重复，序号" + errorInfotemp);
            return;
        }
        // Gathers every invalid name into one message rather than stopping at the first. Example:
        // "a-b" and "c d" give "【a-b】【c d】".
        String invalidNames = fields.stream()
                .map(item -> item.getString("displayname"))
                .filter(StringUtils::isNotEmpty)
                .filter(displayName -> !Pattern.matches(VALID_NAME_PATTERN, displayName))
                .map(invalidName -> String.format("【%s】", invalidName))
                .collect(Collectors.joining());

        if (StringUtils.isNotEmpty(invalidNames)) {
            String notificationMessage = "字段名称仅支持大小写英文字母、汉字、数字、下划线和小数点，以下字段名称不符合要求，请重新修改：\r\n" + invalidNames;
            this.getView().showTipNotification(notificationMessage);
            evt.setCancel(true);
            return;
        }


        // 检查字段名称长度
        String invalidDisplayNames = fields.stream()
                .map(item -> item.getString("displayname"))
                .filter(kd.ai.chatbi.common.utils.StringUtils::isNotEmpty)
                .filter(displayName -> displayName.length() > 50)
                .map(displayName -> String.format("【%s】", displayName))
                .collect(Collectors.joining());

        if (kd.ai.chatbi.common.utils.StringUtils.isNotEmpty(invalidDisplayNames)) {
            String notificationMessage = "字段名称长度不能超过50个字符，以下字段名称不符合要求，请重新修改：\r\n" + invalidDisplayNames;
            this.getView().showTipNotification(notificationMessage);
            evt.setCancel(true);
            return;
        }
    }


    /**
     * Runs only while initField is set, which happens when beforeClick sees a new table, so
     * returning to this tab with the same table keeps the user's edits. Rows are rebuilt from the
     * selected field rows in selection order. Each row's settings come either from a
     * Base64-serialized row cached under its field code or from defaults chosen by its type.
     */
    private void initFieldSettingEntry(String tableName) {
        String refreshField = this.getPageCache().get("initField");
        if (StringUtils.isEmpty(refreshField) || refreshField.equals("false")) {
            return;
        }

        String cachedName = this.getPageCache().get("dataSetName");

        // The table name is the default dataset name, replaced by a cached dataSetName when one is
        // present.
        this.getModel().setValue("name", tableName);
        if (StringUtils.isNotEmpty(cachedName)) {
            this.getModel().setValue("name", cachedName);
        }
        this.getModel().deleteEntryData(FIELD_SETTING_ENTRY);
        EntryGrid entFieldEntry = (EntryGrid) getView().getControl(ENT_FIELD_ENTRY);
        int[] selectRows = entFieldEntry.getSelectRows();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
        // 保存选择的字段
        List<DynamicObject> selectRowsData = new ArrayList<>(16);
        for (int i : selectRows) {
            DynamicObject dynamicObject = entryEntity.get(i);
            selectRowsData.add(dynamicObject);
        }
        for (DynamicObject selectRow : selectRowsData) {
            int newEntryRow = this.getModel().createNewEntryRow(FIELD_SETTING_ENTRY);
            String fieldCode = (String) selectRow.get(FIELD_NUMBER);
            this.getModel().setValue("fieldcode", fieldCode, newEntryRow);
            this.getModel().setValue("fieldname", selectRow.get(FIELD_NAME), newEntryRow);
            String cacheEntry = this.getPageCache().get(fieldCode);

            if (StringUtils.isNotEmpty(cacheEntry)) {
                this.getPageCache().put("initFieldSettingField", "1");
                DynamicObject cacheEntryObj = (DynamicObject) SerializationUtils.deSerializeFromBase64(cacheEntry);
                this.getModel().setValue("displayname", cacheEntryObj.get("displayname"), newEntryRow);
                this.getModel().setValue("fieldtype", cacheEntryObj.get("fieldtype"), newEntryRow);
                this.getModel().setValue(DEFAULT_VALUE, cacheEntryObj.get(DEFAULT_VALUE), newEntryRow);
                this.getModel().setValue(DEFAULT_VALUE_METHOD, cacheEntryObj.get(DEFAULT_VALUE_METHOD), newEntryRow);
                this.getModel().setValue(DISPLAY_FORMAT, cacheEntryObj.get(DISPLAY_FORMAT), newEntryRow);
                this.getModel().setValue(DISPLAY_FORMAT_STR, cacheEntryObj.get(DISPLAY_FORMAT_STR), newEntryRow);
                this.getModel().setValue("indextype", cacheEntryObj.get("indextype"), newEntryRow);
            } else {
                this.getPageCache().put("initFieldSettingField", "1");
                this.getModel().setValue("displayname", selectRow.get(FIELD_NAME), newEntryRow);
                String fieldType = selectRow.getString("field_type");
                this.getModel().setValue("fieldtype", fieldType, newEntryRow);
                // Defaults: NUM fields become METRIC and all other types become DIMENSION. TEXT
                // dimensions get the "none" default method, DATE dimensions get "thisYear" with
                // today's date as a sample format, and NUM metrics get a two-decimal format. A
                // dimension of another type gets no default, which checkFieldSettingEntry rejects
                // later.
                String indexType = "NUM".equals(fieldType) ? "METRIC" : "DIMENSION";
                this.getModel().setValue("indextype", indexType, newEntryRow);
                if ("DIMENSION".equals(indexType)) {
                    if ("TEXT".equals(fieldType)) {
                        this.getModel().setValue(DEFAULT_VALUE, "无", newEntryRow);
                        this.getModel().setValue(DEFAULT_VALUE_METHOD, "none", newEntryRow);
                    } else if ("DATE".equals(fieldType)) {
                        this.getModel().setValue(DEFAULT_VALUE, "今年", newEntryRow);
                        this.getModel().setValue(DEFAULT_VALUE_METHOD, "thisYear", newEntryRow);
                        String currenteDateDisplayFormat = getCurrenteDateDisplayFormat();
                        this.getModel().setValue(DISPLAY_FORMAT, currenteDateDisplayFormat, newEntryRow);
                        this.getModel().setValue(DISPLAY_FORMAT_STR, "{yyyy/MM/dd}", newEntryRow);
                    }
                } else if ("METRIC".equals(indexType)) {
                    if ("NUM".equals(fieldType)) {
                        this.getModel().setValue(DISPLAY_FORMAT, "123456789.00", newEntryRow);
                        this.getModel().setValue(DISPLAY_FORMAT_STR, "{0}0.00", newEntryRow);
                    }
                }
            }
        }

        // Clearing initField here is what stops the next visit from overwriting edits.
        this.getPageCache().remove("initFieldSettingField");
        this.getPageCache().remove("initField");
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        // 全选字段
        if (row == -1) {
            DynamicObjectCollection fieldCardEntryData = this.getModel().getEntryEntity("field_card_entry");
            List<String> unExistFieldNumbers = fieldCardEntryData.stream()
                    .map(cardRow -> cardRow.getString("selected_field_number"))
                    .collect(Collectors.toList());
            DynamicObjectCollection entFieldEntry = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
            List<Integer> needSelectRows = new ArrayList<>(16);
            for (int i = 0; i < entFieldEntry.size(); i++) {
                DynamicObject dynamicObject = entFieldEntry.get(i);
                if (unExistFieldNumbers.contains(dynamicObject.getString(FIELD_NUMBER))) {
                    needSelectRows.add(i);
                }
            }
            if (CollectionUtils.isNotEmpty(needSelectRows)) {
                EntryGrid entFieldEntryGrid = (EntryGrid) getView().getControl(ENT_FIELD_ENTRY);
                entFieldEntryGrid.selectRows(needSelectRows.stream().mapToInt(Integer::intValue).toArray(), 1);
            }
        } else {
            // 勾选字段
            EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
            int[] selectRows = entFieldEntry.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                // 最多选择多少字段
                if (selectRows.length > MAX_FIELD_SIZE) {
                    this.getView().showTipNotification("最多支持接入" + MAX_FIELD_SIZE + "个字段");
                    // A selection over the limit is cut to its first MAX_FIELD_SIZE rows and read
                    // again, so the cards never follow more than the limit.
                    entFieldEntry.selectRows(Arrays.copyOf(selectRows, MAX_FIELD_SIZE), -1);
                }
                int[] selectRowsNew = entFieldEntry.getSelectRows();

                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENT_FIELD_ENTRY);
                // 有几个字段不存在
                int unExistCount = 0;
                DynamicObjectCollection fieldCardEntry = this.getModel().getEntryEntity("field_card_entry");
                HashSet<String> entFieldNumberSet = new HashSet<>(8);
                // Adds a card for each selected field that has none yet, storing its grid row
                // index so afterDoOperation can reselect it later.
                for (int selectRowIndex : selectRowsNew) {
                    DynamicObject entField = entryEntity.get(selectRowIndex);
                    entFieldNumberSet.add(entField.getString(FIELD_NUMBER));
                    boolean isExist = false;
                    for (DynamicObject dynamicObject : fieldCardEntry) {
                        if (dynamicObject.getString("selected_field_number").equals(entField.getString(FIELD_NUMBER))) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        int rowIndex = this.getModel().createNewEntryRow("field_card_entry");
                        String fieldName = entField.getString(FIELD_NAME);
                        this.getModel().setValue("selected_field_name", fieldName, rowIndex);
                        this.getModel().setValue("selected_field_number", entField.getString(FIELD_NUMBER), rowIndex);
                        this.getModel().setValue("rowindex", selectRowIndex, rowIndex);
                        this.getModel().setValue("selected_field_type", entField.getString(FIELD_TYPE), rowIndex);
                    }
                }
                // The cards are read again and scanned from the end, so deleting a row does not
                // shift the rows still to be checked. Example: cards {a, b} and selection {b, c}
                // add c, delete a, and the label shows 2.
                fieldCardEntry = this.getModel().getEntryEntity("field_card_entry");
                // 删除左边未选择中的字段
                for (int i = fieldCardEntry.size() - 1; i >= 0; i--) {
                    DynamicObject dynamicObject = fieldCardEntry.get(i);
                    String fieldNumber = dynamicObject.getString("selected_field_number");
                    if (!entFieldNumberSet.contains(fieldNumber)) {
                        this.getModel().deleteEntryRow("field_card_entry", i);
                    }
                }

                int entrySize = fieldCardEntry.size();
                if (entrySize > MAX_FIELD_SIZE) {
                    this.getView().showTipNotification("最多支持接入" + MAX_FIELD_SIZE + "个字段");
                } else {
                    Label selectdeNumberLabel = (Label) this.getView().getControl("selected_number_label");
                    selectdeNumberLabel.setText(String.format("已选（%d" + "/" + MAX_FIELD_SIZE + "）", unExistCount + entrySize));
                }
            } else {
                Label selectdeNumberLabel = (Label) this.getView().getControl("selected_number_label");
                selectdeNumberLabel.setText("已选（0/" + MAX_FIELD_SIZE + "）");
                this.getModel().deleteEntryData("field_card_entry");
            }
        }
    }

    /**
     * JDBC type 0 is java.sql.Types.NULL and is treated as TEXT; other types go to
     * SqlTypeClassifierUtil, whose results are compared with "NUM", "DATE" and "TEXT" throughout.
     */
    private String formatDataType(int jdbcType) {
        if (jdbcType == 0) {
            return "TEXT";
        }
        return SqlTypeClassifierUtil.classify(jdbcType);
    }

    /**
     * Gives today's date in year/month/day with slashes, used as the sample display value for new
     * DATE fields.
     */
    private String getCurrenteDateDisplayFormat() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
        return simpleDateFormat.format(new Date());
    }

    private void clearEntEntry() {
        this.getModel().deleteEntryData(ENT_ENTRY);
    }

    /**
     * Matches the stored dbtype text against each DBType's numeric value as a string and returns
     * that constant's name; an unknown type gives "" and the group node has empty text.
     */
    private String getDBNameByType(String dbtype) {
        for (DBType db : DBType.values()) {
            if (StringUtils.equals(dbtype, String.valueOf(db.getValue()))) {
                return db.name();
            }
        }
        return "";
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 删除行
        super.beforeDoOperation(args);
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("deletecardentry".equals(operateKey)) {
            int selectRowIndex = this.getModel().getEntryCurrentRowIndex("field_card_entry");
            this.getModel().deleteEntryRow("field_card_entry", selectRowIndex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // 操作后执行
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("deletecardentry".equals(operateKey)) {
            Label selectdeNumberLabel = (Label) this.getView().getControl("selected_number_label");
            int fieldCardEntrySize = this.getModel().getEntryEntity("field_card_entry").size();
            selectdeNumberLabel.setText(String.format("已选（%d" + "/" + MAX_FIELD_SIZE + "）", fieldCardEntrySize));
            EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
            entFieldEntry.selectRows(new int[]{}, -1);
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
        if ("clearcard".equals(operateKey)) {
            this.getModel().deleteEntryData("field_card_entry");
            Label selectdeNumberLabel = (Label) this.getView().getControl("selected_number_label");
            selectdeNumberLabel.setText("已选（0/" + MAX_FIELD_SIZE + "）");
            EntryGrid entFieldEntry = (EntryGrid) this.getView().getControl(ENT_FIELD_ENTRY);
            entFieldEntry.selectRows(new int[]{}, -1);
        }

        if ("bulk_replace".equals(operateKey)) {
            bulkReplace();
        }
    }

    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ProgressBar bar = (ProgressBar) this.getView().getControl("progressbarap");
        try {
            Integer beforeInsertData = getRandomInt(10, 50);
            progressEvent.setProgress(beforeInsertData);

            // 插入数据集，数据集明细，元数据
            insertData(progressEvent);

            boolean insertFinishFlag = "true".equals(getPageCache().get("insertFinishFlag"));
            if (insertFinishFlag) {
                progressEvent.setProgress(100);
                bar.stop();
                this.getView().setVisible(Boolean.FALSE, "flexpanelap111");//进度panel不可见
                this.getView().setVisible(Boolean.FALSE, BTN_TERMINATE);
                this.getView().setVisible(Boolean.FALSE, BTN_PREV);
                this.getView().setVisible(Boolean.FALSE, "progresstag");//0%标签不可见
                this.getView().setVisible(Boolean.TRUE, "flexpanelap82");//成功panel可见
                this.getView().setVisible(Boolean.TRUE, BTN_FINSH);
            }
        } catch (Exception e) {
            bar.stop();
            this.getView().showTipNotification("数据导入失败");
            this.getView().setVisible(Boolean.FALSE, "flexpanelap111");//进度panel不可见
            this.getView().setVisible(Boolean.FALSE, BTN_TERMINATE);
            this.getView().setVisible(Boolean.FALSE, BTN_PREV);
            this.getView().setVisible(Boolean.FALSE, BTN_NEXT);
            this.getView().setVisible(Boolean.FALSE, "btn_finsh");
            this.getView().setVisible(Boolean.FALSE, "progresstag");//0%标签不可见
            this.getView().setVisible(Boolean.FALSE, "flexpanelap82");//成功panel不可见
            this.getView().setVisible(Boolean.TRUE, BTN_RETRY);//重试按钮可见
            this.getView().setVisible(Boolean.TRUE, BTN_CANCEL);//取消按钮可见
            this.getView().setVisible(Boolean.TRUE, FLEXPANELAP_14);//失败原因可见
            Label label = (Label) this.getView().getControl(LABELAP_7);//标签
            label.setText("失败原因：" + e.getMessage());
            datasetDel();
            logger.error("DBEntDataSetSelectFormPlugin onProgress数据导入失败:{}", e.getMessage());
        }
    }

    /**
     * The new dataset id is cached before anything is written so datasetDel can find partial rows
     * if a later insert throws. Metadata rows are built before the first write. The three inserts
     * then run in order (main, locale, metadata) with progress moving through 10–50, 50–90 and
     * 100; insertFinishFlag is set only after all three succeed.
     */
    private void insertData(ProgressEvent progressEvent) {
        this.getView().setVisible(Boolean.TRUE, "progresstag");//0%标签可见
        this.getView().setVisible(Boolean.FALSE, "labelap5");//文字标签不可见
        //创建datasetId
        long datasetId = ORM.create().genLongId("gai_cbi_dataset");
        this.getView().getPageCache().put("ods_datasetId_key_value", String.valueOf(datasetId));

        //创建元数据时使用
        List<Object[]> dsMetaData = getDsMetaData(datasetId);
        // Stored in the dataset's status column as written.
        int status = 4;
        EntryGrid entEntry = (EntryGrid) getView().getControl(ENT_ENTRY);
        int[] selectRows = entEntry.getSelectRows();
        String entNumber = (String) this.getModel().getValue(ENT_TABLE_NAME, selectRows[0]);
        Label label = (Label) this.getView().getControl("progresstag");//0%标签
        insertDataSet(datasetId, entNumber, status);
        Integer afterInsertDataSet = getRandomInt(10, 50);
        progressEvent.setProgress(afterInsertDataSet);
        label.setText(afterInsertDataSet + "%");//0%标签

        insertDataSetL(datasetId);
        Integer afterInsertDataSetL = getRandomInt(50, 90);
        progressEvent.setProgress(afterInsertDataSetL);
        label.setText(afterInsertDataSetL + "%");//0%标签

        insertDataSertMeta(dsMetaData);
        progressEvent.setProgress(100);
        label.setText("100%");//0%标签
        getPageCache().put("insertFinishFlag", "true");
    }

    /**
     * Both bounds are inclusive: nextInt(max - min + 1) + min. Example: min 10 and max 50 give
     * nextInt(41), that is 0..40, plus 10, so 10..50.
     */
    private Integer getRandomInt(Integer min, Integer max) {
        return random.nextInt(max - min + 1) + min;
    }

    /**
     * Builds one value array per field-setting row, in DS_META_FIELD_ARRAY order. The dataset id
     * goes in fid and a fresh id in fentryid, and seq counts from 1 in grid order.
     */
    private List<Object[]> getDsMetaData(Long datasetId) {
        final String DIMENSION = "DIMENSION";
        DynamicObjectCollection fieldDy = this.getModel().getEntryEntity("fieldsettingentry");
        List<Object[]> dsMetaData = new ArrayList<>(16);
        //获得字段信息
        int seq = 1;
        for (DynamicObject field : fieldDy) {
            List<Object> rows = new ArrayList<>(16);
            rows.add(datasetId);
            rows.add(ORM.create().genLongId("gai_cbi_dataset"));
            rows.add(seq);
            rows.add(field.get("fieldcode"));
            rows.add(field.get("fieldname"));
            rows.add(field.get("displayname"));
            rows.add(field.get("fieldtype"));
            // A missing index type is stored as DIMENSION and a missing defaultmethod as an empty
            // string; the other settings are stored as they are, nulls included.
            rows.add(field.get("indextype") == null ? DIMENSION : field.get("indextype"));
            rows.add(field.get("defaultmethod") == null ? "" : field.get("defaultmethod"));
            rows.add(field.get("defaultvalue"));
            rows.add(field.get("displayformat"));
            rows.add(field.get("defaultvaluemethod"));
            rows.add(field.get("displayformatstr"));
            dsMetaData.add(rows.toArray());
            seq++;
        }

        return dsMetaData;
    }

    /**
     * Writes a single locale row with a new primary key, the dataset id in fid, locale zh_CN and
     * the dataset name from the model.
     */
    private void insertDataSetL(long datasetId) {
        List<Object> rowList0 = new ArrayList<>(4);
        rowList0.add(ORM.create().genLongId("gai_cbi_dataset"));
        rowList0.add(datasetId);
        rowList0.add("zh_CN");
        rowList0.add(this.getModel().getValue("name"));
        List<Object[]> tableData0 = new ArrayList<>(4);
        tableData0.add(rowList0.toArray());
        //插入表
        List<String> fieldStrList0 = Arrays.asList(FIELD_ARRAY);
        List<String> symbolList0 = Arrays.asList(SYMBOL_ARRAY4);
        String insertSql0 = String.format("insert into %s (%s) values (%s)", "t_gai_cbi_dataset_l", String.join(",", fieldStrList0), String.join(",", symbolList0));
        DB.executeBatch(DBRoute.of("aidb"), insertSql0, tableData0);
    }

    /**
     * All metadata rows go in one batch call on the "aidb" route; checkFieldSettingEntry has
     * already rejected an empty field list.
     */
    private static void insertDataSertMeta(List<Object[]> dsMetaData) {
        List<String> dsMetaFieldStrList = Arrays.asList(DS_META_FIELD_ARRAY);
        List<String> dsSymbolList = Arrays.asList(DS_SYMBOL_ARRAY10);
        String insertSql = String.format("insert into %s (%s) values (%s)", "t_gai_cbi_dataset_meta", String.join(",", dsMetaFieldStrList), String.join(",", dsSymbolList));
        DB.executeBatch(DBRoute.of("aidb"), insertSql, dsMetaData);

    }

    /**
     * Builds the main dataset row in DATASET_FIELD_ARRAY order: the dataset id is used both as fid
     * and as fsourceid, enable is 1, create and modify times are now, and creator and modifier are
     * the current user. Then come the filter, the data source config's primary key and a generated
     * number.
     */
    private void insertDataSet( long datasetId, String tableName, int status) {
        List<Object> rowList = new ArrayList<>(16);
        rowList.add(datasetId);
        rowList.add(SourceTypeEnum.EXTERNAL_SOURCE.getValue());
        rowList.add(this.getModel().getValue("name"));
        rowList.add(datasetId);
        rowList.add(tableName);
        rowList.add(status);
        rowList.add(1);
        rowList.add(new Date());
        rowList.add(new Date());

        Long userId = RequestContext.get().getCurrUserId();
        rowList.add(userId);
        rowList.add(userId);
        //数据过滤
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
        FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
        // A filter with no rows is stored as an empty string; otherwise the whole FilterCondition
        // is stored as JSON.
        if (fc == null || CollectionUtils.isEmpty(fc.getFilterRow())) {
            rowList.add("");
        } else {
            String dataFilter = SerializationUtils.toJsonString(fc);
            rowList.add(dataFilter);
        }

        TreeView apptree = (TreeView) getView().getControl("apptree");
        Map<String, Object> focusNode = apptree.getTreeState().getFocusNode();
        String routeKey = (String) focusNode.get("id");
        // The focused tree node id is the config number, so the config is looked up by number to
        // store its primary key.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(DBCONFIG_FORMID, new QFilter[]{new QFilter("number", "=", routeKey)});
        rowList.add(dynamicObject.getPkValue());// datasource
        //需要生成编码
        rowList.add(createDataSetNumber());
        List<Object[]> tableData1 = new ArrayList<>(4);
        tableData1.add(rowList.toArray());
        //插入表

        List<String> fieldStrList1 = Arrays.asList(DATASET_FIELD_ARRAY);
        List<String> symbolList1 = Arrays.asList(SYMBOL_ARRAY9);
        String insertSql1 = String.format("insert into %s (%s) values (%s)", "t_gai_cbi_dataset", String.join(",", fieldStrList1), String.join(",", symbolList1));
        DB.executeBatch(DBRoute.of("aidb"), insertSql1, tableData1);
    }

    /***
     * 生成数据集编码
     * dsyyyyMMdd001
     */

    private String createDataSetNumber() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        String prefix = String.format("%s%s", "ds",dateFormat.format(new Date()));
        String sql = "select fnumber from t_gai_cbi_dataset where fnumber like '%"+prefix+"%' order by fnumber desc";
        String lastNumber = DB.query(DBRoute.of("aidb"), sql, rs -> {
            if (rs.next()) {
                return rs.getString("fnumber");
            }
            return "";
        });

        String seq = "";
        if (kd.bos.util.StringUtils.isEmpty(lastNumber)) {
            seq = "001";
        } else {
            seq = lastNumber.replace(prefix, "");
            int seqNumber = Integer.parseInt(seq);
            seq = String.format("%03d", seqNumber + 1);
        }

        return String.format("%s%s",prefix, seq);

    }

    /**
     * Does nothing when no dataset id was cached; otherwise it deletes by fid from all three
     * tables, and fid holds the dataset id in each of them.
     */
    private void datasetDel() {
        if (this.getView().getPageCache().get("ods_datasetId_key_value") == null) {
            return;
        }
        long datasetId = Long.parseLong(this.getView().getPageCache().get("ods_datasetId_key_value"));
        String deleteSql1 = String.format("DELETE FROM %s WHERE fid = %s", "t_gai_cbi_dataset", datasetId);
        DB.execute(DBRoute.of("aidb"), deleteSql1);
        String deleteSql2 = String.format("DELETE FROM %s WHERE fid = %s", "t_gai_cbi_dataset_l", datasetId);
        DB.execute(DBRoute.of("aidb"), deleteSql2);
        String deleteSql3 = String.format("DELETE FROM %s WHERE fid = %s", "t_gai_cbi_dataset_meta", datasetId);
        DB.execute(DBRoute.of("aidb"), deleteSql3);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (name.equals("indextype")) {
            this.getView().updateView(FIELD_SETTING_ENTRY);
        }
        if ("displayname".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            ChangeData changeData = changeSet[0];
            String fileName = (String) changeData.getNewValue();
            if (fileName != null && !Pattern.matches(VALID_NAME_PATTERN, fileName)) {
                this.getView().showTipNotification("字段名称仅支持大小写英文字母、汉字、数字、下划线和小数点。");
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
        filterGrid.addFilterGridF7ClickEvents(e -> e.setCancel(true));


        EntryGrid entryGrid = (EntryGrid) this.getControl(FIELD_SETTING_ENTRY);
        entryGrid.addPackageDataListener(e -> {
            DynamicObject rowData = e.getRowData();//行数据
            String indextype = rowData.getString("indextype");//索引类型
            String fieldtype = rowData.getString("fieldtype");//字段类型
            Object source = e.getSource();
            // 判断获取的控件是否为列表控制的控件
            if (source instanceof ComboEdit) {
                ComboEdit edit = (ComboEdit) source;
                String key = edit.getKey();
            } else if (source instanceof TextEdit) {
                TextEdit textEdit = (TextEdit) source;
                String key = textEdit.getKey();
                if (key.equals("defaultvalue")) {
                    if ("METRIC".equals(indextype)) {
                        textEdit.setEnable("", false, e.getRowIndex());
                    } else {
                        textEdit.setEnable("", true, e.getRowIndex());
                    }

                } else if (key.equals("displayformat")) {
                    if ("METRIC".equals(indextype)) {
                        textEdit.setEnable("", true, e.getRowIndex());
                    } else {
                        if ("DATE".equals(fieldtype)) {
                            textEdit.setEnable("", true, e.getRowIndex());
                        } else {
                            textEdit.setEnable("", false, e.getRowIndex());
                        }
                    }

                }
            }

        });
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("gai_cbi_dataset_guide_db_continueAdd".equals(actionId)) {
            this.getView().close();
        }
        if (evt.getReturnData() == null) {
            return;
        }
        if (actionId.equals(DEFVALUE_CALLBACK)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            this.getModel().setValue(DEFAULT_VALUE_METHOD, returnData.get("defValueMethod"));
            this.getModel().setValue(DEFAULT_VALUE, returnData.get("defValue"));
        } else if (actionId.equals(DISPFORMAT_CALLBACK)) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            this.getModel().setValue(DISPLAY_FORMAT_STR, returnData.get("displayformat"));
            this.getModel().setValue(DISPLAY_FORMAT, returnData.get("data"));
        }
        // The bulk-replace result maps old display names to new ones; a row is renamed only if its
        // whole display name is a key. Example: {"a-b": "a_b"} renames "a-b" but leaves "xa-b"
        // alone.
        if ("gai_cbi_dataset_bulkrep".equalsIgnoreCase(actionId)) {
            Object returnData = evt.getReturnData();
            if (returnData != null) {
                ObjectMapper objectMapper = new ObjectMapper();
                Map<String, String> replacemap = objectMapper.convertValue(returnData, Map.class);
                DynamicObjectCollection fieldmeta = this.getModel().getEntryEntity("fieldsettingentry");
                IntStream.range(0, fieldmeta.size()).forEach(i -> {
                    if (replacemap.containsKey(getModel().getValue("displayname", i).toString())) {
                        this.getModel().setValue("displayname", replacemap.get(getModel().getValue("displayname", i).toString()), i);
                    }
                });

            }

        }
    }

    /**
     * Needs a selected row in the table grid; beforeClick makes sure of this before any later tab
     * can call it.
     */
    private String getTableName() {
        EntryGrid entEntry = (EntryGrid) getView().getControl(ENT_ENTRY);
        int[] selectRows = entEntry.getSelectRows();
        return (String) this.getModel().getValue(ENT_TABLE_NAME, selectRows[0]);
    }

    /**
     * The focused node's id is the data source config number, used both as the key for
     * DBSourceService and as the DBRoute in setGridData.
     */
    private String getDBKey() {
        TreeView treeView = (TreeView) this.getView().getControl(APP_TREE);
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        return (String) focusNode.get("id");
    }

    /**
     * 数据预览
     */
    private void previewData() {
        createGrid();
        setGridData();
    }

    /**
     * An empty filter passes; otherwise the condition is validated against an entity type built
     * from the table's current columns.
     */
    private void checkSetDataFilterRule(BeforeClickEvent evt) {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("filtergridap");
        FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
        if (fc == null || CollectionUtils.isEmpty(fc.getFilterRow())) {
            return;
        }
        MainEntityType entityType = createEntityType();
        PermCommonUtil.validateFilterCondition(entityType, fc);
    }

    /**
     * Verifies the table and every chosen column against the source before joining their names
     * into the query text. Filter values from FilterBuilder are bound as parameters, and with no
     * filter the WHERE clause is "1 = 1". At most 50 rows are requested.
     */
    private void setGridData() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(FIELD_SETTING_ENTRY);
        String tableName = getTableName();
        List<String> fieldCodes = rows.stream().map(r -> r.getString("fieldcode")).collect(Collectors.toList());
        if (!isExistingColumns(getDBKey(), tableName, fieldCodes)) {
            this.getView().showTipNotification("数据预览失败");
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("select top 50 ");
        String selectRow = String.join(",", fieldCodes);
        sb.append(selectRow);
        sb.append(" from ");
        sb.append(tableName);
        FilterGrid filterGrid = (FilterGrid) this.getControl("filtergridap");
        FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
        String filter = " 1 = 1 ";
        List<Object> params = new ArrayList<>();
        if (fc != null && !CollectionUtils.isEmpty(fc.getFilterRow())) {
            MainEntityType entityType = createEntityType();
            FilterBuilder filterBuilder = new FilterBuilder(entityType, fc, false);
            filterBuilder.buildFilter();
            filter = filterBuilder.getFilterString();
            List<SqlParameter> paramList = filterBuilder.getFilterObject().getParam();
            params = paramList.stream().map(SqlParameter::getValue).collect(Collectors.toList());
        }
        sb.append(" where ");
        sb.append(filter);
        // getDataIndex fills colOrder as a side effect, so it must run before the query reads
        // values in that order. Example: fields [a, b] give dataindex {seq: 0, a: 1, b: 2} and
        // each row [n, a, b] with n counting from 1.
        Map<String, Object> data = new HashMap<>(10);
        List<String> colOrder = new ArrayList<>(16);
        data.put("dataindex", getDataIndex(colOrder));
        List<List<Object>> respMap = new ArrayList<>(16);
        AtomicInteger count = new AtomicInteger(0);
        DB.query(DBRoute.of(getDBKey()), sb.toString(), params.toArray(), rs -> {
            while (rs.next()) {
                List<Object> rowData = new ArrayList<>(16);
                // 第一列是序号
                rowData.add(count.get() + 1);
                for (String code : colOrder) {
                    Object value = rs.getObject(code);
                    rowData.add(value);
                }
                respMap.add(rowData);
                count.getAndIncrement();
            }
            return null;
        });
        // The grid gets all rows as one page, with counts taken from the rows actually read.
        data.put("rows", respMap);
        data.put("datacount", respMap.size());
        data.put("isSelectedAll", Boolean.FALSE);
        data.put("isSplitPage", Boolean.FALSE);
        data.put("pagerows", "1");
        data.put("pageindex", 1);
        data.put("pagecount", 1);
        data.put("realPageCount", 1);
        data.put("rowcount", 50);

        IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
        clientViewProxy.setEntryProperty("entry_datapreview", "data", data);
    }

    /**
     * Returns false if the table list fails to load, the table is not in it, or no column info
     * comes back. Returns true only when every field code equals a column name exactly. Example:
     * columns {a, b, c} accept [a, c] but reject [a, d].
     */
    private boolean isExistingColumns(String dbKey, String tableName, List<String> fieldCodes) {
        List<String> tables;
        try {
            tables = dbSourceService.getTables(dbKey);
        } catch (Exception e) {
            return false;
        }
        if (tables == null || tableName == null || !tables.contains(tableName)) {
            return false;
        }
        List<FieldInfo> fieldInfos = dbSourceService.getFieldInfo(dbKey, tableName);
        if (fieldInfos == null) {
            return false;
        }
        Set<String> columns = fieldInfos.stream().map(FieldInfo::getFieldName).collect(Collectors.toSet());
        return columns.containsAll(fieldCodes);
    }

    /**
     * Sends the column definitions to the client as a createGridColumns call on the preview entry.
     */
    private void createGrid() {
        Map<String, Object> meta = new HashMap<>(8);
        meta.put("key", "entry_datapreview");
        meta.put("methodname", "createGridColumns");
        Map<String, Object> args = new HashMap<>();
        args.put("columns", createColumns());
        meta.put("args", new Map[]{args});
        IClientViewProxy clientViewProxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("InvokeControlMethod", meta);
    }

    /**
     * Position 0 is the sequence column; each field code takes the next position in grid order,
     * and colOrder receives the codes in that same order.
     */
    private Map<String, Integer> getDataIndex(List<String> colOrder) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(FIELD_SETTING_ENTRY);
        Map<String, Integer> dataIndex = new LinkedHashMap<>(8);
        dataIndex.put("seq", 0);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            String fieldCode = row.getString("fieldcode");
            dataIndex.put(fieldCode, i + 1);
            colOrder.add(fieldCode);
        }
        return dataIndex;
    }

    /**
     * Headers are the display names, and each dataIndex is the field code, matching the keys
     * getDataIndex produces.
     */
    private List<Map<String, Object>> createColumns() {
        List<Map<String, Object>> columns = new ArrayList<>(8);
        Map<String, Object> seqMap = new HashMap<>();
        seqMap.put("visible", true);
        seqMap.put("dataIndex", "seq");
        seqMap.put("header", new LocaleString("序号"));
        columns.add(seqMap);
        DynamicObjectCollection rows = this.getModel().getEntryEntity(FIELD_SETTING_ENTRY);
        for (DynamicObject row : rows) {
            String fieldCode = row.getString("fieldcode");
            String displayName = row.getString("displayname");
            Map<String, Object> map = new HashMap<>();
            map.put("visible", true);
            map.put("dataIndex", fieldCode);
            map.put("header", new LocaleString(displayName));
            columns.add(map);
        }
        return columns;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Tab tab = (Tab) this.getControl("tabap");
        String currentTab = tab.getCurrentTab();
        if (TAB_SELECTFIELD.equals(currentTab) || TAB_SELECTTABLE.equals(currentTab) || TAB_FIELDSETTING.equals(currentTab)) {
            DynamicObjectCollection fieldCardEntry = this.getModel().getEntryEntity("field_card_entry");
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
        MessageBoxResult result = evt.getResult();
        if (result == MessageBoxResult.Yes) {
            String actionId = evt.getCallBackId();
            if (actionId.equals("callBack_save")) {
                this.getView().getPageCache().put("isConfirmClose", "true");
                this.getView().close();
            }
        }
    }

    /**
     * Passes the display names to DataSetBalkReplaceUtil. If every returned entry is empty only a
     * tip is shown; otherwise the full list, empty entries included, goes to the bulk-replace
     * form.
     */
    private void bulkReplace() {
        DynamicObjectCollection fieldmeta = this.getModel().getEntryEntity(FIELD_SETTING_ENTRY);
        List<String> displayname = fieldmeta.stream().map(dynamicObject -> dynamicObject.getString("displayname")).collect(Collectors.toList());
        List<String> illegalStringList = DataSetBalkReplaceUtil.getIllegalStringList(displayname);
        List<String> collect = illegalStringList.stream().filter(s -> !s.isEmpty()).collect(Collectors.toList());
        if (collect.isEmpty()) {
            this.getView().showTipNotification("当前字段名称不存在非法字符。");
        } else {
            openBulkEditForm(illegalStringList);
        }

    }

    /**
     * Height grows by 53 for each item getIllegalCharList returns, on top of 390, capped at 800.
     * Example: 5 items give 655, 8 items give 814 and are capped to 800. The callback id equals
     * the form id, which closedCallBack matches to apply the renames.
     */
    private void openBulkEditForm(List<String> data) {
        FormShowParameter parameter = new FormShowParameter();
        int illegalCharCount = DataSetBalkReplaceUtil.getIllegalCharList(data).size();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("780");
        int totalHeight = 390 + (illegalCharCount * 53);
        if (totalHeight > 800) {
            totalHeight = 800;
        }
        styleCss.setHeight(String.valueOf(totalHeight));
        parameter.getOpenStyle().setInlineStyleCss(styleCss);
        parameter.setFormId("gai_cbi_dataset_bulkrep");
        parameter.setCaption("批量替换");
        parameter.setCloseCallBack(new CloseCallBack(this, "gai_cbi_dataset_bulkrep"));
        parameter.setCustomParam("data", data);
        this.getView().showForm(parameter);

    }


}
