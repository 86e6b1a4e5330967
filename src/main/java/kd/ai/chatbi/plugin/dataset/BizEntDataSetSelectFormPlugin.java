/*
 * Runs a five-tab wizard that builds a chat BI dataset from one business entity. The user picks a
 * cloud and app, then an entity, then fields from the entity's metadata tree, then an optional
 * data-permission filter and per-field settings; a progress bar then writes the dataset rows. Each
 * tab move goes through beforeClick (validation and change detection), then click (activating the
 * neighbouring entry of the tabs array), and tabSelected then builds that tab's content. The page
 * cache carries state between events: the chosen entity number and its change flag, the dataset
 * name, edited field-setting rows, a flag that mutes propertyChanged, and the inserted dataset id
 * used for rollback.
 */
package kd.ai.chatbi.plugin.dataset;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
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
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.chatbi.common.DataSetBalkReplaceUtil;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.enums.ModelTypeIconEnum;
import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.common.enums.ThemeTypeEnum;
import kd.ai.chatbi.common.utils.DataModelUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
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
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * Registers itself in registerListener as the listener for tree clicks, tab switches, entry-row
 * clicks and progress ticks, so those callbacks all land in this one plugin instance.
 */
public class BizEntDataSetSelectFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, TabSelectListener,
        RowClickEventListener, ProgresssListener {
    private static final Log logger = LogFactory.getLog(BizEntDataSetSelectFormPlugin.class);
    private static final String APP_TREE = "apptree";
    private static final String FIELD_TREE = "ent_field_tree";
    private static final String ENT_ENTRY = "ententry";
    private static final String ENT_FIELD_ENTRY = "entfieldentry";
    private static final String FIELD_SETTING_ENTRY = "fieldsettingentry";
    private static final String ENT_NUMBER = "ent_number";
    private static final String ENT_NAME = "ent_name";
    private static final String ENT_TYPE = "ent_type";
    private static final String FIELD_NAME = "field_name";
    private static final String FIELD_NUMBER = "field_number";
    private static final String FIELD_PARENT = "field_parent";
    private static final String FIELD_TYPE = "field_type";

    private static final String DEFAULT_VALUE = "defaultvalue";
    private static final String DEFAULT_VALUE_METHOD = "defaultvaluemethod";
    private static final String DISPLAY_FORMAT = "displayformat";
    private static final String DISPLAY_FORMAT_STR = "displayformatstr";
    private static final String BTN_NEXT = "btn_next";

    private static final String BTN_CANCEL = "btn_cancel";
    private static final String BTN_PREV = "btn_prev";
    private static final String BTN_FINSH = "btn_finsh";
    private static final String BTN_TERMINATE = "btn_terminate";
    private static final String BTN_FIELDCARD_DELETE = "btn_fieldcard_delete";
    private static final String TAB_SELECTBIZENT = "selectbizent";
    private static final String TAB_SETDATAFILTER = "setdatafilter";
    private static final String TAB_SELECTFIELD = "selectfield";
    private static final String TAB_FIELDSETTING = "fieldsetting";
    private static final String TAB_FINISH = "finish";
    private static final String FORM_DEFVAL_TAKE = "gai_cbi_defval_take";
    private static final String FORM_DATA_FORMAT = "gai_cbi_data_format";
    private static final String DEFVALUE_CALLBACK = "defValue_callBack";
    private static final String DISPFORMAT_CALLBACK = "dispFormat_callBack";

    private static final String GAI_CBI_SOLUTION_CALLBACK = "gai_cbi_solution_callback";
    private static final String GAI_CBI_TOPIC_CALLBACK = "gai_cbi_topic_callback";
    /**
     * Wizard order used by the next and previous buttons: click moves one index forward or back in
     * this array, so reordering it changes the navigation sequence and the order in which
     * tabSelected initialises tabs.
     */
    private static final String[] tabs = { TAB_SELECTBIZENT, TAB_SELECTFIELD, TAB_SETDATAFILTER, TAB_FIELDSETTING, TAB_FINISH };
    /**
     * Column list for t_gai_cbi_dataset_meta; getDsMetaData must build each row with exactly these
     * 13 values in this order, and DS_SYMBOL_ARRAY10 supplies the 13 matching placeholders.
     */
    private static final String[] DS_META_FIELD_ARRAY = { "fid", "fentryid", "fseq", "ffieldcode", "ffieldname", "fdisplayname", "ffieldtype", "findextype", "fdefaultmethod", "fdefaultvalue", "fdisplayformat", "fdefaultvaluemethod", "fdisplayformatstr" };
    private static final String[] FIELD_ARRAY = { "fpkid", "fid", "flocaleid", "fname" };
    /**
     * Column list for t_gai_cbi_dataset; insertDataSet appends its 16 values in this order, so
     * adding or moving a column means changing both this array and that method's rowList, and
     * SYMBOL_ARRAY9.
     */
    private static final String[] DATASET_FIELD_ARRAY = { "fid", "fsourcetype", "fname", "fsourceid", "ftablename", "fstatus", "fenable", "fcreatetime", "fmodifytime", "fcreatorid", "fmodifierid", "fdatafilter", "fnumber", "fcloudid", "fappid", "fentityname" };
    /**
     * Placeholder lists joined into the VALUES clause: four for FIELD_ARRAY, sixteen here for
     * DATASET_FIELD_ARRAY and thirteen below for DS_META_FIELD_ARRAY; each count must equal its
     * column list or the batch insert will not bind.
     */
    private static final String[] SYMBOL_ARRAY4 = { "?", "?", "?", "?" };
    private static final String[] SYMBOL_ARRAY9 = { "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?" };
    private static final String[] DS_SYMBOL_ARRAY10 = { "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?", "?" };
    private static final String BTN_RETRY = "btn_retry";
    private static final String FLEXPANELAP_14 = "flexpanelap14";
    private static final String LABELAP_7 = "labelap7";
    public static final String ZH_CN = "zh_CN";
    /**
     * Upper bound on selected fields, enforced in entryRowClick by truncating the grid selection
     * and echoed in the "/1000" label text, which must be kept in step with this value.
     */
    private static final int MAX_FIELD_SIZE = 1000;
    /**
     * Shared by getRandomInt to produce the intermediate progress percentages shown while the
     * dataset is being inserted.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Accepts one or more ASCII letters, digits, underscores, dots or CJK characters from U+4E00
     * to U+9FA5; used for both the dataset name and every field display name, so "a b" fails on
     * the space and "销售.额_1" passes.
     */
    private static final String VALID_NAME_PATTERN = "^[a-zA-Z0-9_\\.\\u4e00-\\u9fa5]+$"; 


    /**
     * Wires the controls once per view: both trees share treeNodeClick, both grids share
     * entryRowClick, and the button keys listed here are the only ones that reach beforeClick and
     * click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView appTree = (TreeView) getView().getControl(APP_TREE);
        appTree.addTreeNodeClickListener(this);
        TreeView entFiedlTree = (TreeView) getView().getControl(FIELD_TREE);
        entFiedlTree.addTreeNodeClickListener(this);
        Tab tab = (Tab) getView().getControl("tabap");
        tab.addTabSelectListener(this);
        addClickListeners(BTN_NEXT, BTN_CANCEL, BTN_PREV, BTN_FINSH, BTN_FIELDCARD_DELETE,
                DEFAULT_VALUE, DISPLAY_FORMAT,"buttonap2","buttonap1",BTN_RETRY,ENT_FIELD_ENTRY);
        EntryGrid entEntry = (EntryGrid)getView().getControl(ENT_ENTRY);
        entEntry.addRowClickListener(this);

        EntryGrid entFieldEntry = (EntryGrid)getView().getControl(ENT_FIELD_ENTRY);
        entFieldEntry.addRowClickListener(this);
        ProgressBar bar = (ProgressBar)getView().getControl("progressbarap");
        bar.addProgressListener(this);
    }
    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
    }
    /**
     * Deleting rows from the entity grid would mark the model dirty; clearing the flag keeps that
     * programmatic change from counting as a user edit.
     */
    @Override
    public void beforeDeleteEntry(BeforeDeleteEntryEventArgs e){
        if(e.getEntryProp() != null && e.getEntryProp().getName().equals(ENT_ENTRY)){
            logger.info("beforeDeleteEntry,dataChanged : {} ",getModel().getDataChanged());
            getModel().setDataChanged(false);
        }
    }

    /**
     * Sets the progress bar's itime metadata to 50 before binding, and hides the retry button and
     * the error panel, which onProgress reveals only after an insert fails.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map m=new HashMap();
        m.put("itime",50);
        getView().updateControlMetadata("progressbarap",m);

        getView().setVisible(Boolean.FALSE,new String[]{BTN_RETRY});
        getView().setVisible(Boolean.FALSE,new String[]{FLEXPANELAP_14});
    }

    /**
     * On a fresh page only the first tab is active, so back, finish and terminate are hidden; the
     * app tree is built here because every later step starts from an app node click.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getView().setVisible(false,BTN_PREV,BTN_FINSH,BTN_TERMINATE);
        initCloudAppTree();
    }

    /**
     * Two trees feed this handler: a click in the app tree reloads the entity grid for that app,
     * and a click in the field tree filters the field grid to the clicked branch or field.
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        TreeNodeClickListener.super.treeNodeClick(evt);
        TreeView clickTree = (TreeView) evt.getSource();
        String treeKey = clickTree.getKey();
        Map<String, Object> focusNode = clickTree.getTreeState().getFocusNode();
        if(APP_TREE.equals(treeKey)){
            //点击应用节点，清空实体数据
            getModel().setDataChanged(Boolean.FALSE);
            clearEntEntry();
            getModel().setDataChanged(Boolean.FALSE);
            //点击应用时初始化实体
            initEntEntry(focusNode);
        }else if(FIELD_TREE.equals(treeKey)){
            filterFieldEntEntry(focusNode);
        }
    }

    /**
     * The root node is created without a parent id, so clicking it clears the filter and shows
     * every field; a leaf filters on its own field number, and a parent node filters on
     * field_parent to show its children. Filter codes 67 are passed as they are.
     */
    private void filterFieldEntEntry(Map<String, Object> focusNode) {
        if(StringUtils.isNotBlank(focusNode.get("parentid"))){

            String id = (String)focusNode.get("id");
            EntryQueryParam entryQueryParam = new EntryQueryParam();
            List<EntryFilterItemInfo> filterItems = new ArrayList<>();
            if(!((Boolean) focusNode.get("isParent"))){
                filterItems.add(new EntryFilterItemInfo(FIELD_NUMBER,id,"67"));
            }else {
                filterItems.add(new EntryFilterItemInfo(FIELD_PARENT,id,"67"));
            }
            entryQueryParam.setFilterItems(filterItems);
            getModel().filterEntry(ENT_FIELD_ENTRY, entryQueryParam);
            getView().updateView(ENT_FIELD_ENTRY);
        }else {
            getModel().filterEntry(ENT_FIELD_ENTRY,new EntryQueryParam());
            getView().updateView(ENT_FIELD_ENTRY);
        }

        // After filtering, each visible row whose field number is already in the card entry is
        // selected again, so fields picked earlier stay marked in the filtered grid. The nested
        // loop costs rows × cards comparisons.
        DynamicObjectCollection fieldCardEntry = getModel().getEntryEntity("field_card_entry");

        DynamicObjectCollection fieldEntry = getModel().getEntryEntity(ENT_FIELD_ENTRY);
        Set<Integer> selectRows  = new HashSet<>(16);
        for (int i = 0; i < fieldEntry.size(); i++) {
            for (DynamicObject dynamicObject : fieldCardEntry) {
                if (StringUtils.equals(dynamicObject.getString("selected_field_number"), ((DynamicObject)fieldEntry.get(i)).getString(FIELD_NUMBER))) {
                    selectRows.add(i);
                    break;
                }
            }
        }
        // The first matching index becomes the focused row; with nothing matching, no selection
        // call is made.
        if(selectRows.size() > 0){
            int[] serows = selectRows.stream().mapToInt(Integer::intValue).toArray();
            EntryGrid entFieldEntry = (EntryGrid) getView().getControl(ENT_FIELD_ENTRY);
            entFieldEntry.selectRows(serows,serows[0]);
        }
    }

    /**
     * Runs before click and can cancel it. On the first tab it records which entity is selected; a
     * cancel here stops click from advancing the tab.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (BTN_NEXT.equals(key)) {
            Tab currentTab = (Tab)getView().getControl("tabap");
            if(TAB_SELECTBIZENT.equals(currentTab.getCurrentTab())) {
                // 取实体卡片中选中的第一行判断是否需要过滤条件
                EntryGrid entEntry = (EntryGrid) getView().getControl(ENT_ENTRY);
                int[] selectRows = entEntry.getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    getView().showErrorNotification("请选择一个实体");
                    evt.setCancel(true);
                    return;
                }
                // 选中的的实体编码
                String cachedEntNumber = getPageCache().get("currentEntNumber");
                // Only the first selected row counts. The change flag is set when no entity was
                // cached yet or a different one is chosen, and removed when the same one is chosen
                // again. initFilterCondition, initFieldTree and initFieldEntry rebuild their
                // content only while the flag is set, so returning with the same entity keeps
                // earlier choices.
                int currentRowIndex = selectRows[0];
                DynamicObject currentRow = getModel().getEntryRowEntity(ENT_ENTRY, currentRowIndex);
                String currentEntNumber = currentRow.getString(ENT_NUMBER);
                if (StringUtils.isEmpty(cachedEntNumber)) {
                    getPageCache().put("currentEntNumber", currentEntNumber);
                    getPageCache().put("selectdeEntChanged", "1");
                } else if (!currentEntNumber.equals(cachedEntNumber)) {
                    getPageCache().put("selectdeEntChanged", "1");
                    getPageCache().put("currentEntNumber", currentEntNumber);
                } else {
                    getPageCache().remove("selectdeEntChanged");
                }
            }
            // Per-tab validation; it may cancel the event, which then keeps click from moving on.
            validateData(evt);
        }else if(BTN_PREV.equals(key)){
            // Clearing the flag on Back means that landing on the field tab again through
            // tabSelected does not rebuild the field tree and grid, so the selected fields survive
            // a round trip.
            getPageCache().remove("selectdeEntChanged");
        }
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Moves to the next entry of tabs; on the last tab the index check stops it, and
        // activating the tab fires tabSelected to build that page.
        if (BTN_NEXT.equals(key)) {
            Tab tab =(Tab) getControl("tabap");
            String currentTab = tab.getCurrentTab();
            List<String> tabList = Arrays.asList(tabs);
            int index = tabList.indexOf(currentTab);
            if(index < tabList.size() - 1) {
                tab.activeTab(tabList.get(index + 1));
            }
        }
        // Moves one tab back; index 0 has no predecessor, so Back on the first tab does nothing
        // here.
        if (BTN_PREV.equals(key)) {
            Tab tab =(Tab) getControl("tabap");
            String currentTab = tab.getCurrentTab();
            List<String> tabList = Arrays.asList(tabs);
            int index = tabList.indexOf(currentTab);
            if(index > 0) {
                tab.activeTab(tabList.get(index - 1));
            }
        }
        // Opens the default-value dialog for the current field-setting row, passing its field
        // type, index type and current default, so the dialog can show options that fit the type.
        // The result comes back through closedCallBack under DEFVALUE_CALLBACK.
        if (DEFAULT_VALUE.equals(key)) {
            String fieldType = (String) getModel().getValue("fieldtype");
            String indexType = (String) getModel().getValue("indextype");
            String defaultValue = (String) getModel().getValue(DEFAULT_VALUE);
            String defaultValueMethod = (String) getModel().getValue(DEFAULT_VALUE_METHOD);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FORM_DEFVAL_TAKE);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption("默认取值");
            showParameter.setCustomParam("fieldtype",fieldType);
            showParameter.setCustomParam("indextype",indexType);
            showParameter.setCustomParam(DEFAULT_VALUE,defaultValue);
            showParameter.setCustomParam(DEFAULT_VALUE_METHOD,defaultValueMethod);
            showParameter.setCloseCallBack(new CloseCallBack(this, DEFVALUE_CALLBACK));
            getView().showForm(showParameter);
        }
        // Same pattern for the display format: the current format and its pattern string go in,
        // and closedCallBack under DISPFORMAT_CALLBACK writes the choice back.
        if (DISPLAY_FORMAT.equals(key)) {
            String fieldType = (String) getModel().getValue("fieldtype");
            String indexType = (String) getModel().getValue("indextype");
            String displayFormat = (String) getModel().getValue(DISPLAY_FORMAT);
            String displayFormatStr = (String) getModel().getValue(DISPLAY_FORMAT_STR);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FORM_DATA_FORMAT);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption("显示格式");
            showParameter.setCustomParam("fieldtype",fieldType);
            showParameter.setCustomParam("indextype",indexType);
            showParameter.setCustomParam(DISPLAY_FORMAT,displayFormat);
            showParameter.setCustomParam(DISPLAY_FORMAT_STR,displayFormatStr);
            showParameter.setCloseCallBack(new CloseCallBack(this, DISPFORMAT_CALLBACK));
            getView().showForm(showParameter);
        }
        //触发创建按钮
        if ("buttonap2".equals(key)) {
            // With the enable_multi config value "true" a solution-picker dialog opens; otherwise
            // a single-dataset theme page opens in a main tab. In both cases the form is shown
            // from the grandparent view, and this wizard page is then closed by its page id.
            String enable= ChatBiConfig.getConfigValue("enable_multi","false");
            if (enable.equals("true")) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("gai_cbi_select_solution");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(new DataSetListFormPlugin(), GAI_CBI_SOLUTION_CALLBACK));
                String pageId = getView().getPageId();
                getView().getParentView().getParentView().showForm(showParameter);
                getView().getView(pageId).close();
            } else {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("gai_cbi_theme_singledata");
                showParameter.setCaption("主题");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.getOpenStyle().setTargetKey("_submaintab_");
                showParameter.setCustomParam("type", "singleDataSet");
                String pageId = getView().getPageId();
                getView().getParentView().getParentView().showForm(showParameter);
                getView().getView(pageId).close();
            }
        }
        //新增数据集
        if ("buttonap1".equals(key)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("gai_cbi_dataset_guide_biz");
            showParameter.setCaption("新增数据集");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "gai_cbi_dataset_guide_biz_continueAdd"));
            getView().showForm(showParameter);

        }
        // Retry resets the bar to 0 percent and restarts it, which calls onProgress again and
        // reruns insertData with a new dataset id. If restarting throws, the page is closed with
        // the dirty flag cleared so beforeClosed's unsaved-change check is not triggered by the
        // model flag.
        if(BTN_RETRY.equals(key)){
            ProgressBar bar = (ProgressBar)getView().getControl("progressbarap");
            try{
                IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
                proxy.setFieldProperty(bar.getKey(), "percent", 0);
                bar.start();
            }catch (Exception e1){
                bar.stop();
                getModel().setDataChanged(false);
                getView().close();
                logger.error("BizEntDataSetSelectFormPlugin btnretry progressbarap启动失败:{}",e1.getMessage());
            }
        }
    }
    /**
     * Only clicks in the field grid are handled. The card entry (field_card_entry) mirrors the
     * grid's current selection, so this handler rebuilds it after every click.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        int row = evt.getRow();
        //点击表体处理
        String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
        if(!ENT_FIELD_ENTRY.equals(entryKey)){
            return;
        }
        if(row != -1) {
            EntryGrid entFieldEntry = (EntryGrid) getView().getControl(ENT_FIELD_ENTRY);
            int[] selectRows = entFieldEntry.getSelectRows();
            if(!(selectRows == null || selectRows.length == 0)){
                // A selection over the limit is cut to its first 1000 indices and re-applied, and
                // the selection is then read back so the loop below works on the trimmed set.
                if(selectRows.length > MAX_FIELD_SIZE) {
                    getView().showTipNotification("最多支持接入1000个字段");
                    entFieldEntry.selectRows(Arrays.copyOf(selectRows, MAX_FIELD_SIZE),-1);
                }
                int[] selectRowsNew = entFieldEntry.getSelectRows();
                DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENT_FIELD_ENTRY);
                int unExistCount = 0;
                DynamicObjectCollection fieldCardEntry = getModel().getEntryEntity("field_card_entry");
                HashSet<String> entFieldNumberSet = new HashSet<>(8);
                // Adds a card for each selected field not yet present, matching by field number so
                // that repeated clicks create no duplicates. Each card stores its grid index in
                // rowindex, which afterDoOperation uses to restore the selection.
                for (int selectRowIndex : selectRowsNew) {
                    DynamicObject entField = (DynamicObject)entryEntity.get(selectRowIndex);
                    entFieldNumberSet.add(entField.getString(FIELD_NUMBER));
                    // 判断在卡片中是否已经存在，避免重复插入
                    boolean isExist = false;
                    for (DynamicObject dynamicObject : fieldCardEntry) {
                        if (dynamicObject.getString("selected_field_number").equals(entField.getString(FIELD_NUMBER))) {
                            isExist = true;
                            break;
                        }
                    }
                    if (!isExist) {
                        int rowIndex = getModel().createNewEntryRow("field_card_entry");
                        String fieldName = entField.getString(FIELD_NAME);
                        getModel().setValue("selected_field_name",fieldName,rowIndex);
                        getModel().setValue("selected_field_number",entField.getString(FIELD_NUMBER),rowIndex);
                        getModel().setValue("rowindex",selectRowIndex,rowIndex);
                        getModel().setValue("selected_field_type",entField.getString(FIELD_TYPE),rowIndex);
                    }
                }
                fieldCardEntry = getModel().getEntryEntity("field_card_entry");
                // Cards whose field is no longer selected are removed from the highest index down,
                // so each deletion leaves the indices still to be visited unchanged.
                for(int i=fieldCardEntry.size()-1;i>=0;i--){
                    DynamicObject dynamicObject = (DynamicObject) fieldCardEntry.get(i);
                    String fieldNumber = dynamicObject.getString("selected_field_number");
                    if(!entFieldNumberSet.contains(fieldNumber)){
                        getModel().deleteEntryRow("field_card_entry",i);
                    }
                }
                // The label shows the card entry's row count against the 1000 limit; an empty
                // selection falls to the else branch, which clears every card and resets the label
                // to zero.
                int entrySize = fieldCardEntry.size();
                if(entrySize > MAX_FIELD_SIZE){
                    getView().showTipNotification("最多支持接入1000个字段");
                }else {
                    Label selectdeNumberLabel = (Label) getView().getControl("selected_number_label");
                    selectdeNumberLabel.setText(String.format("已选（%d/1000）", unExistCount + entrySize));
                }
            }else {
                Label selectdeNumberLabel = (Label) getView().getControl("selected_number_label");
                selectdeNumberLabel.setText("已选（0/1000）");
                getModel().deleteEntryData("field_card_entry");
            }
        }else {

            // With row -1, the grid selection is rebuilt from the cards: every grid row whose
            // field number appears in the card entry is selected again, with row 1 passed as the
            // focus.
            DynamicObjectCollection fieldCardEntryData = getModel().getEntryEntity("field_card_entry");
            List<String> unExistFieldNumbers = fieldCardEntryData.stream()
                    .map(dynamicObject -> dynamicObject.getString("selected_field_number"))
                    .collect(Collectors.toList());
            DynamicObjectCollection entFieldEntry = getModel().getEntryEntity(ENT_FIELD_ENTRY);
            List<Integer> needSelectRows = new ArrayList<>(16);
            for(int i=0;i<entFieldEntry.size();i++){
                DynamicObject dynamicObject = (DynamicObject) entFieldEntry.get(i);
                if (unExistFieldNumbers.contains(dynamicObject.getString(FIELD_NUMBER))) {
                    needSelectRows.add(i);
                }
            }
            if(CollectionUtils.isNotEmpty(needSelectRows)){
                EntryGrid entFieldEntryGrid = (EntryGrid) getView().getControl(ENT_FIELD_ENTRY);
                entFieldEntryGrid.selectRows(needSelectRows.stream().mapToInt(Integer::intValue).toArray(),1);
            }
        }
    }

    /**
     * While initFieldSettingEntry fills rows it sets initFieldSettingField, and every reaction
     * below is skipped then, so filling a row neither resets its defaults nor overwrites its
     * cached copy.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        String initFieldSettingField = getPageCache().get("initFieldSettingField");
        if(StringUtils.isEmpty(initFieldSettingField)){
            if("indextype".equals(name)){
                int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex(FIELD_SETTING_ENTRY);
                ChangeData[] changeSet = e.getChangeSet();
                ChangeData changeData = changeSet[0];
                String indexType = (String) changeData.getNewValue();
                // Choosing DIMENSION gives a TEXT field the default "无" with method none and no
                // format; a DATE field gets "今年" with method thisYear and today's date as the
                // sample format with pattern {yyyy/MM/dd}; a NUM field gets an empty default with
                // method none and format 123456789.00 with pattern {0}0.00.
                if("DIMENSION".equals(indexType)) {
                    String fieldType = (String) getModel().getValue(FIELD_TYPE,entryCurrentRowIndex);
                    if("TEXT".equals(fieldType)) {
                        getModel().setValue(DEFAULT_VALUE,"无",entryCurrentRowIndex);
                        getModel().setValue(DEFAULT_VALUE_METHOD,"none",entryCurrentRowIndex);
                        getModel().setValue(DISPLAY_FORMAT,null,entryCurrentRowIndex);
                        getModel().setValue(DISPLAY_FORMAT_STR,null,entryCurrentRowIndex);
                    }else if("DATE".equals(fieldType)){
                        getModel().setValue(DEFAULT_VALUE,"今年",entryCurrentRowIndex);
                        getModel().setValue(DEFAULT_VALUE_METHOD,"thisYear",entryCurrentRowIndex);
                        String currenteDateDisplayFormat = getCurrenteDateDisplayFormat();
                        getModel().setValue(DISPLAY_FORMAT,currenteDateDisplayFormat,entryCurrentRowIndex);
                        getModel().setValue(DISPLAY_FORMAT_STR,"{yyyy/MM/dd}",entryCurrentRowIndex);
                    }else if("NUM".equals(fieldType)){
                        getModel().setValue(DEFAULT_VALUE,"",entryCurrentRowIndex);
                        getModel().setValue(DEFAULT_VALUE_METHOD,"none",entryCurrentRowIndex);
                        getModel().setValue(DISPLAY_FORMAT,"123456789.00",entryCurrentRowIndex);
                        getModel().setValue(DISPLAY_FORMAT_STR,"{0}0.00",entryCurrentRowIndex);
                    }
                }else if("METRIC".equals(indexType)){
                    String fieldType = (String) getModel().getValue(FIELD_TYPE,entryCurrentRowIndex);
                    if("TEXT".equals(fieldType)) {
                        getModel().setValue(DEFAULT_VALUE,null,entryCurrentRowIndex);
                        getModel().setValue(DEFAULT_VALUE_METHOD,null,entryCurrentRowIndex);
                        getModel().setValue(DISPLAY_FORMAT,null,entryCurrentRowIndex);
                        getModel().setValue(DISPLAY_FORMAT_STR,null,entryCurrentRowIndex);
                    }else if("DATE".equals(fieldType)){
                        getModel().setValue(DEFAULT_VALUE,null,entryCurrentRowIndex);
                        getModel().setValue(DEFAULT_VALUE_METHOD,null,entryCurrentRowIndex);
                        String currenteDateDisplayFormat = getCurrenteDateDisplayFormat();
                        getModel().setValue(DISPLAY_FORMAT,currenteDateDisplayFormat,entryCurrentRowIndex);
                        getModel().setValue(DISPLAY_FORMAT_STR,"{yyyy/MM/dd}",entryCurrentRowIndex);
                    }else if("NUM".equals(fieldType)){
                        getModel().setValue(DEFAULT_VALUE,null,entryCurrentRowIndex);
                        getModel().setValue(DEFAULT_VALUE_METHOD,null,entryCurrentRowIndex);
                        getModel().setValue(DISPLAY_FORMAT,"123456789.00",entryCurrentRowIndex);
                        getModel().setValue(DISPLAY_FORMAT_STR,"{0}0.00",entryCurrentRowIndex);
                    }
                }
            }
            // Any edit to display name, index type, default value or display format stores the
            // whole row, Base64-serialized, under its field code. initFieldSettingEntry reads it
            // back, so user edits survive leaving and re-entering the field-setting tab.
            if("displayname".equals(name) || "indextype".equals(name) || DEFAULT_VALUE.equals(name) || DISPLAY_FORMAT.equals(name)){
                ChangeData[] changeSet = e.getChangeSet();
                DynamicObject changeEntry = changeSet[0].getDataEntity();
                String fieldcode = changeEntry.getString("fieldcode");
                getPageCache().put(fieldcode,SerializationUtils.serializeToBase64(changeEntry));
            }
            // The typed dataset name is cached, so initFieldSettingEntry can restore it instead of
            // resetting it to the entity name.
            if("name".equals(name)){
                ChangeData[] changeSet = e.getChangeSet();
                String newName = (String)changeSet[0].getNewValue();
                getPageCache().put("dataSetName",newName);
            }

            if("displayname".equals(name)){
                //判断字段名称是否合法
                ChangeData[] changeSet = e.getChangeSet();
                ChangeData changeData = changeSet[0];
                String fileName = (String) changeData.getNewValue();
                // Only a warning: the value is kept, and checkFieldSettingEntry blocks the Next
                // step later if the name still fails the pattern.
                if(fileName != null && !Pattern.matches(VALID_NAME_PATTERN, fileName)){
                    getView().showTipNotification("字段名称仅支持大小写英文字母、汉字、数字、下划线和小数点。");
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        // Removes the card at the current row before the operation runs; afterDoOperation then
        // resyncs the label and the grid selection.
        if("deletecardentry".equals(operateKey)){
            int selectRowIndex = getModel().getEntryCurrentRowIndex("field_card_entry");
            getModel().deleteEntryRow("field_card_entry",selectRowIndex);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if("deletecardentry".equals(operateKey)){
            Label selectdeNumberLabel = (Label) getView().getControl("selected_number_label");
            int fieldCardEntrySize = getModel().getEntryEntity("field_card_entry").size();
            selectdeNumberLabel.setText(String.format("已选（%d/1000）", fieldCardEntrySize));
            EntryGrid entFieldEntry = (EntryGrid) getView().getControl(ENT_FIELD_ENTRY);
            // The grid selection is cleared first and then rebuilt from each remaining card's
            // stored rowindex, so the removed field is unselected. With no cards left, the
            // selection stays empty.
            entFieldEntry.selectRows(new int[0],-1);
            DynamicObjectCollection fieldCardEntry = getModel().getEntryEntity("field_card_entry");
            List<Integer> rowIndexList = new ArrayList<>(16);
            fieldCardEntry.forEach(dynamicObject -> {
                int rowindex = dynamicObject.getInt("rowindex");
                rowIndexList.add(rowindex);
            });
            if(rowIndexList.size() > 0){
                int[] selectRowArray = rowIndexList.stream().mapToInt(Integer::intValue).toArray();
                entFieldEntry.selectRows(selectRowArray,selectRowArray[0]);
            }
        }
        // Clears every card and the grid selection, which resets the field choice to zero.
        if("donothing".equals(operateKey)){
            getModel().deleteEntryData("field_card_entry");
            Label selectdeNumberLabel = (Label) getView().getControl("selected_number_label");
            selectdeNumberLabel.setText("已选（0/1000）");
            EntryGrid entFieldEntry = (EntryGrid) getView().getControl(ENT_FIELD_ENTRY);
            entFieldEntry.selectRows(new int[0],-1);
        }
        // Collects the display names that contain illegal characters and opens the replace dialog
        // when there are any.
        if("bulk_replace".equals(operateKey)){
            bulkReplace();
        }
    }

    /**
     * Dispatches on the action id of the dialog that closed. Only the continue-add case acts
     * without return data; the others need data and stop at the null check.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Placed before the null check so this page closes whenever the new-dataset dialog closes,
        // even if that dialog returned nothing.
        if("gai_cbi_dataset_guide_biz_continueAdd".equals(actionId)){
            getView().close();
        }
        if(closedCallBackEvent.getReturnData() == null){
            return;
        }
        // Writes onto the field-setting row that is current, because no row index is passed to
        // setValue.
        if(DEFVALUE_CALLBACK.equals(actionId)){
            @SuppressWarnings("unchecked")
            Map<String,Object> returnData = (Map<String,Object>)closedCallBackEvent.getReturnData();
            getModel().setValue(DEFAULT_VALUE_METHOD,returnData.get("defValueMethod"));
            getModel().setValue(DEFAULT_VALUE,returnData.get("defValue"));
        }
        // The dialog's displayformat value goes into DISPLAY_FORMAT_STR and its data value into
        // DISPLAY_FORMAT, matching the keys click sent it under.
        if(DISPFORMAT_CALLBACK.equals(actionId)){
            @SuppressWarnings("unchecked")
            Map<String,Object> returnData = (Map<String,Object>)closedCallBackEvent.getReturnData();
            getModel().setValue(DISPLAY_FORMAT_STR,returnData.get(DISPLAY_FORMAT));
            getModel().setValue(DISPLAY_FORMAT,returnData.get("data"));
        }
        // The returned DataType selects the theme page mode: "SingleDataType" opens it as
        // singleDataSet, and any other value uses the multi-dataset code.
        if (GAI_CBI_SOLUTION_CALLBACK.equals(closedCallBackEvent.getActionId())) {
            JSONObject jsonObject = JSON.parseObject(closedCallBackEvent.getReturnData().toString());
            String type = "singleDataSet";
            if (!jsonObject.get("DataType").equals("SingleDataType")) {
                type = ThemeTypeEnum.MULTIDATASET.getCode();
            }
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("gai_cbi_theme_singledata");
            showParameter.setCaption("主题");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.getOpenStyle().setTargetKey("_submaintab_");
            showParameter.setCustomParam("type", type);
            showParameter.setCloseCallBack(new CloseCallBack(this,GAI_CBI_TOPIC_CALLBACK));
            getView().showForm(showParameter);
        }
        // The returned map goes from illegal name to replacement. Each field-setting row whose
        // display name is a key gets the mapped value; for example {"a b":"ab"} turns a row named
        // "a b" into "ab". Each setValue fires propertyChanged, so the row cache and the name
        // check run again.
        if ("gai_cbi_dataset_bulkrep".equalsIgnoreCase(actionId)) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                ObjectMapper objectMapper = new ObjectMapper();
                Map<String, String> replacemap = objectMapper.convertValue(returnData, Map.class);
                DynamicObjectCollection fieldmeta = getModel().getEntryEntity("fieldsettingentry");
                IntStream.range(0, fieldmeta.size()).forEach(dynamicObject -> {
                    if (replacemap.containsKey(getModel().getValue("displayname", dynamicObject).toString())) {
                        getModel().setValue("displayname", replacemap.get(getModel().getValue("displayname", dynamicObject).toString()), dynamicObject);
                    }
                });
            }
        }
    }



    /**
     * Called by the running progress bar. A single call performs the whole insert; when
     * insertFinishFlag is then "true", the bar is set to 100, stopped, and the result panel and
     * finish button replace the progress controls.
     */
    @Override
    public void onProgress(ProgressEvent progressEvent) {
        ProgressBar bar = (ProgressBar)getView().getControl("progressbarap");
        try{
            // An early random value between 10 and 50 gives visible movement before the first
            // insert starts.
            Integer beforeInsertData = getRandomInt(10, 50);
            progressEvent.setProgress(beforeInsertData);
            insertData(progressEvent);
            boolean insertFinishFlag = "true".equals(getPageCache().get("insertFinishFlag"));
            //插入数据完成后流程
            if(insertFinishFlag){
                progressEvent.setProgress(100);
                bar.stop();
                getView().setVisible(Boolean.FALSE,new String[]{"flexpanelap111"});
                getView().setVisible(Boolean.FALSE,new String[]{BTN_TERMINATE});
                getView().setVisible(Boolean.FALSE,new String[]{BTN_PREV});
                getView().setVisible(Boolean.FALSE,new String[]{"progresstag"});
                getView().setVisible(Boolean.TRUE,new String[]{"flexpanelap82"});
                getView().setVisible(Boolean.TRUE,new String[]{BTN_FINSH});
            }
        }catch (Exception e){
            // On any failure the bar stops, navigation is hidden, retry, cancel and the error
            // panel appear with the exception message, and datasetDel removes whatever rows were
            // already written under the cached id.
            bar.stop();
            getView().showTipNotification("数据导入失败");
            getView().setVisible(Boolean.FALSE,new String[]{BTN_TERMINATE});
            getView().setVisible(Boolean.FALSE,new String[]{BTN_PREV});
            getView().setVisible(Boolean.FALSE,new String[]{BTN_NEXT});
            getView().setVisible(Boolean.FALSE,new String[]{BTN_FINSH});
            getView().setVisible(Boolean.FALSE,new String[]{"progresstag"});
            getView().setVisible(Boolean.FALSE,new String[]{"flexpanelap82"});
            getView().setVisible(Boolean.FALSE,new String[]{"flexpanelap211"});
            getView().setVisible(Boolean.TRUE,new String[]{BTN_RETRY});
            getView().setVisible(Boolean.TRUE,new String[]{BTN_CANCEL});
            getView().setVisible(Boolean.TRUE,new String[]{FLEXPANELAP_14});
            Label label=(Label)getView().getControl(LABELAP_7);
            label.setText("失败原因：" + e.getMessage());
            //删除已经插入的数据,防止出现脏数据
            datasetDel();

            logger.error("BizEntDataSetSelectFormPlugin onProgress数据导入失败:{}",e.getMessage());
        }
    }

    /**
     * Writes the dataset header, its localized name row and one meta row per field setting, in
     * that order; after each step it pushes a random percentage (10–50, then 50–90, then 100) to
     * the bar and to the progresstag label.
     */
    private void insertData(ProgressEvent progressEvent) {

        getView().setVisible(Boolean.TRUE,new String[]{"progresstag"});
        getView().setVisible(Boolean.FALSE,new String[]{"labelap5"});

        // The id is cached before any insert, so datasetDel can delete by it even when the first
        // insert fails partway.
        long datasetId = ORM.create().genLongId("gai_cbi_dataset");
        getView().getPageCache().put("ods_datasetId_key_value", String.valueOf(datasetId));
        // Meta rows are built from the field-setting entry before any SQL runs, so every meta row
        // carries the same datasetId as the header.
        List<Object[]> dsMetaData = getDsMetaData(datasetId);
        int status = 4;
        EntryGrid entEntry = (EntryGrid)getView().getControl(ENT_ENTRY);
        int[] selectRows = entEntry.getSelectRows();
        // Uses the first selected entity row, as the earlier tabs did; the entity number is stored
        // as the table name and the entity name as fentityname.
        String entNumber = (String) getModel().getValue(ENT_NUMBER,selectRows[0]);
        String entName = (String) getModel().getValue(ENT_NAME,selectRows[0]);
        Label label = (Label)getView().getControl("progresstag");

        insertDataSet(datasetId,entNumber,entName,status);
        Integer afterInsertDataSet = getRandomInt(10, 50);
        progressEvent.setProgress(afterInsertDataSet);
        label.setText(afterInsertDataSet+"%");

        insertDataSetL(datasetId);
        Integer afterInsertDataSetL = getRandomInt(50, 90);
        progressEvent.setProgress(afterInsertDataSetL);
        label.setText(afterInsertDataSetL+"%");

        insertDataSertMeta(dsMetaData);
        progressEvent.setProgress(100);
        label.setText("100%");
        // onProgress reads this flag right after insertData returns to decide between the success
        // layout and staying in progress.
        getPageCache().put("insertFinishFlag", "true");
    }
    /**
     * Inclusive on both ends: for min 10 and max 50, nextInt(41) yields 0–40, and adding 10 gives
     * 10–50.
     */
    private Integer getRandomInt(Integer min, Integer max) {
        return random.nextInt((max - min) + 1) + min;
    }

    /**
     * Builds one row in DATASET_FIELD_ARRAY order. datasetId fills both fid and fsourceid, the
     * given status goes into fstatus, fenable is 1, both timestamps are now, and the current user
     * is both creator and modifier.
     */
    private void insertDataSet(long datasetId, String tableName, String entName, int status) {
        List<Object> rowList = new ArrayList<>(16);
        rowList.add(datasetId);
        rowList.add(SourceTypeEnum.FORM_PAGE.getValue());
        rowList.add(getModel().getValue("name"));
        rowList.add(datasetId);
        rowList.add(tableName);
        rowList.add(status);
        rowList.add(1);
        rowList.add(new Date());
        rowList.add(new Date());
        Long userId = RequestContext.get().getCurrUserId();
        rowList.add(userId);
        rowList.add(userId);
        //构建数据权限信息
        FilterGrid filterGrid = (FilterGrid)getView().getControl("filtergridap");
        FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
        // A filter with at least one row is stored as JSON in fdatafilter; otherwise an empty
        // string is stored.
        if (fc != null && !CollectionUtils.isEmpty(fc.getFilterRow())) {
            String dataFilter = SerializationUtils.toJsonString(fc);
            rowList.add(dataFilter);
        } else {
            rowList.add("");
        }
        //构建数据集编码信息
        rowList.add(createDataSetNumber());
        //根据页面选择应用
        TreeView treeView = getControl(APP_TREE);
        // The app tree's focused node supplies the app id and, through its parent id, the cloud
        // id. With no focus node, three single spaces fill fcloudid, fappid and fentityname so the
        // column count stays 16.
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        //添加应用、云信息
        if(focusNode != null && !focusNode.isEmpty()){
            String appId = (String) focusNode.get("id");
            String cloudId = (String) focusNode.get("parentid");
            rowList.add(cloudId);
            rowList.add(appId);
            rowList.add(entName);
        }else {
            rowList.add(" ");
            rowList.add(" ");
            rowList.add(" ");
        }

        // Joins the column names and the placeholders into one parameterized insert and runs it as
        // a single-row batch on the aidb route.
        List<Object[]> tableData1 = new ArrayList<>(4);
        tableData1.add(rowList.toArray());
        List<String> fieldStrList1 = Arrays.asList(DATASET_FIELD_ARRAY);
        List<String> symbolList1 = Arrays.asList(SYMBOL_ARRAY9);
        String insertSql1 = String.format("insert into %s (%s) values (%s)", "t_gai_cbi_dataset",
                String.join(",",fieldStrList1), String.join(",",symbolList1));
        DB.executeBatch(DBRoute.of("aidb"), insertSql1, tableData1);
    }

    /**
     * Codes take the form "ds" + yyyyMMdd + a three-digit sequence. The highest existing code
     * containing today's prefix is found by descending string order and incremented: if it ends in
     * 007 the new one ends in 008, and with none found the sequence starts at 001.
     */
    private String createDataSetNumber() {

        // 创建一个 SimpleDateFormat 对象来定义日期格式
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");

        // 将日期格式化为 "yyyyMMdd" 格式的字符串
        String prefix = String.format("%s%s", "ds", dateFormat.format(new Date()));
        String sql = "select fnumber from t_gai_cbi_dataset where fnumber like '%" + prefix + "%' order by fnumber desc";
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
            // Removes the prefix to leave the numeric tail; parseInt throws if anything besides
            // digits remains, and that exception would reach onProgress's failure path.
            seq = lastNumber.replace(prefix, "");
            int seqNumber = Integer.parseInt(seq);
            seq = String.format("%03d", seqNumber + 1);
        }
        return String.format("%s%s", prefix,seq);
    }


    /**
     * One zh_CN row in t_gai_cbi_dataset_l, with a fresh primary key, fid equal to the dataset id,
     * and the wizard's name field; datasetDel deletes this row by that fid.
     */
    private void insertDataSetL(long datasetId) {
        List<Object> rowList0 = new ArrayList<>(4);
        rowList0.add(ORM.create().genLongId("gai_cbi_dataset"));
        rowList0.add(datasetId);
        rowList0.add(ZH_CN);
        rowList0.add(getModel().getValue("name"));
        List<Object[]> tableData0 = new ArrayList<>(4);
        tableData0.add(rowList0.toArray());
        List<String> fieldStrList0 = Arrays.asList(FIELD_ARRAY);
        List<String> symbolList0 = Arrays.asList(SYMBOL_ARRAY4);
        String insertSql0 = String.format("insert into %s (%s) values (%s)", "t_gai_cbi_dataset_l",
                String.join(",",fieldStrList0), String.join(",",symbolList0));
        DB.executeBatch(DBRoute.of("aidb"), insertSql0, tableData0);
    }

    /**
     * Inserts all meta rows in one batch; each row must already hold 13 values in
     * DS_META_FIELD_ARRAY order.
     */
    private static void insertDataSertMeta(List<Object[]> dsMetaData) {
        List<String> dsMetaFieldStrList = Arrays.asList(DS_META_FIELD_ARRAY);
        List<String> dsSymbolList = Arrays.asList(DS_SYMBOL_ARRAY10);
        String insertSql = String.format("insert into %s (%s) values (%s)","t_gai_cbi_dataset_meta",
                String.join(",",dsMetaFieldStrList), String.join(",",dsSymbolList));
        DB.executeBatch(DBRoute.of("aidb"), insertSql, dsMetaData);
    }

    /**
     * One row per field-setting entry, with fseq counting from 1 in grid order, so three fields
     * get 1, 2 and 3. Each row gets its own fentryid, and every row shares datasetId as fid.
     */
    private List<Object[]> getDsMetaData(Long datasetId) {
        DynamicObjectCollection fieldDy = getModel().getEntryEntity(FIELD_SETTING_ENTRY);
        List<Object[]> dsMetaData = new ArrayList<>(16);
        int seq = 1;
        for(DynamicObject field : fieldDy) {
            List<Object> rows = new ArrayList<>(16);

            rows.add(datasetId);
            rows.add(ORM.create().genLongId("gai_cbi_dataset")); // fentryid
            rows.add(seq); // fseq
            rows.add(field.get("fieldcode")); //ffieldcode
            rows.add(field.get("fieldname")); //ffieldname
            rows.add(field.get("displayname")); //fdisplayname
            rows.add(field.get("fieldtype")); //ffieldtype
            // A missing index type is stored as DIMENSION and a missing defaultmethod as an empty
            // string; the other values are copied as they are, nulls included.
            rows.add(field.get("indextype") == null ? "DIMENSION" : field.get("indextype")); //findextype
            rows.add(field.get("defaultmethod") == null ? "" : field.get("defaultmethod")); //fdefaultmethod
            rows.add(field.get("defaultvalue")); //fdefaultvalue
            rows.add(field.get(DISPLAY_FORMAT)); //fdisplayformat
            rows.add(field.get("defaultvaluemethod")); //fdefaultvaluemethod
            rows.add(field.get("displayformatstr")); //fdisplayformatstr
            dsMetaData.add(rows.toArray());
            seq++;
        }
        return dsMetaData;
    }

    /**
     * Builds each tab's content when it is shown and toggles the buttons; the data filter tab
     * needs nothing here because initFilterCondition filled it during validation.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabKey = tabSelectEvent.getTabKey();
        if(TAB_SELECTBIZENT.equals(tabKey)){
            getView().setVisible(true,BTN_CANCEL);
            getView().setVisible(false,BTN_PREV);
        }
        if(TAB_SETDATAFILTER.equals(tabKey)){
        }
        // Assumes an entity row is selected, which beforeClick enforced; the field tree is rebuilt
        // only when the selectdeEntChanged flag is set.
        if(TAB_SELECTFIELD.equals(tabKey)){

            getView().setVisible(true,BTN_PREV);
            getView().setVisible(false,BTN_CANCEL);
            EntryGrid entEntry = (EntryGrid)getView().getControl(ENT_ENTRY);
            int[] selectRows = entEntry.getSelectRows();
            String formId = (String) getModel().getValue(ENT_NUMBER,selectRows[0]);
            String entName = (String) getModel().getValue(ENT_NAME,selectRows[0]);
            Label entNamelabel = (Label) getView().getControl("ent_name_label");
            entNamelabel.setText(entName);
            initFieldTree(formId);

        }
        // Rebuilds the field-setting rows from the current grid selection each time this tab
        // opens; cached row edits and the cached name are applied on top.
        if(TAB_FIELDSETTING.equals(tabKey)){
            getView().setVisible(true,BTN_NEXT);
            getView().setVisible(false,BTN_FINSH);
            EntryGrid entEntry = (EntryGrid)getView().getControl(ENT_ENTRY);
            int[] selectRows = entEntry.getSelectRows();
            String entityName = (String) getModel().getValue(ENT_NAME,selectRows[0]);
            initFieldSettingEntry(entityName);
        }

        // Entering the last tab starts the import: the bar is reset to 0 and started, which leads
        // to onProgress. If starting throws, the bar is stopped and the page closed.
        if(TAB_FINISH.equals(tabKey)){
            getView().setVisible(Boolean.TRUE,BTN_TERMINATE);
            getView().setVisible(Boolean.FALSE,BTN_PREV);
            getView().setVisible(Boolean.FALSE,BTN_NEXT);
            getView().setVisible(Boolean.FALSE,BTN_FINSH);
            getView().setVisible(Boolean.FALSE,new String[]{"progresstag"});
            getView().setVisible(Boolean.FALSE,new String[]{"flexpanelap82"});

            ProgressBar bar = (ProgressBar)getView().getControl("progressbarap");
            try{
                IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
                proxy.setFieldProperty(bar.getKey(), "percent", 0);
                bar.start();
            }catch (Exception e1){
                bar.stop();
                getView().close();
            }
        }
    }

    /**
     * Validation depends on the tab being left. The first tab loads the filter grid for a newly
     * chosen entity, the field tab requires at least one field, the field-setting tab runs the
     * full settings check, and the filter tab checks filter permissions.
     */
    private void validateData(BeforeClickEvent evt) {
        Tab currentTab = (Tab)getView().getControl("tabap");
        if(TAB_SELECTBIZENT.equals(currentTab.getCurrentTab())){
            //只选择了一个实体后下一步
            EntryGrid entEntry = (EntryGrid)getView().getControl(ENT_ENTRY);
            int[] selectRows = entEntry.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                return;
            }
            // 选中的的实体编码
            String selectdeEntChanged = getPageCache().get("selectdeEntChanged");
            // The filter grid is rebuilt only for a changed entity, so a filter the user set up
            // earlier survives Back and Next with the same entity.
            if(StringUtils.isNotEmpty(selectdeEntChanged)){
                initFilterCondition(selectRows);
            }
        }else if(TAB_SELECTFIELD.equals(currentTab.getCurrentTab())){
            EntryGrid entFieldEntry = (EntryGrid)getView().getControl(ENT_FIELD_ENTRY);
            int[] selectRows = entFieldEntry.getSelectRows();
            // Cancelling keeps click from leaving the field tab with nothing selected.
            if (selectRows == null || selectRows.length == 0) {
                getView().showTipNotification("请选择至少一个字段");
                evt.setCancel(true);
            }
        }else if(TAB_FIELDSETTING.equals(currentTab.getCurrentTab())){
            checkFieldSettingEntry(evt);
        }else if(TAB_SETDATAFILTER.equals(currentTab.getCurrentTab())){
            checkSetDataFilterRule(evt);
        }
    }

    /**
     * Only a non-empty filter is checked. When the entity's metadata cannot be loaded, Next is
     * cancelled with an error; otherwise the platform permission check runs on the filter against
     * that entity type.
     */
    private void checkSetDataFilterRule(BeforeClickEvent evt) {
        FilterGrid filterGrid = (FilterGrid)getView().getControl("filtergridap");
        FilterCondition fc = filterGrid.getFilterGridState().getFilterCondition();
        if (fc != null && !CollectionUtils.isEmpty(fc.getFilterRow())) {
            String billFormId = filterGrid.getEntityNumber();
            MainEntityType entityType;
            try {
                entityType = EntityMetadataCache.getDataEntityType(billFormId);
            } catch (Exception e) {
                evt.setCancel(true);
                getView().showErrorNotification("当前表单元数据信息不完整，可能已被不当删除，无法加载。");
                return;
            }
            // 用于判断当前用户是否拥有创建数据集/设置数据权限框中的过滤条件的权限
            PermCommonUtil.validateFilterCondition(entityType, fc);
        }
    }

    /**
     * Points the filter grid at the chosen entity and offers the columns the platform lists for
     * filtering, minus those removed by removeExtraColumn; the grid is refreshed at the end so the
     * client shows the new columns.
     */
    private void initFilterCondition(int[] selectRows) {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENT_ENTRY);
        DynamicObject dynamicObject = (DynamicObject) entryEntity.get(selectRows[0]);
        String entityNum = dynamicObject.getString(ENT_NUMBER);
        String entType = dynamicObject.getString(ENT_TYPE);
        FilterGrid filterGrid = (FilterGrid)getView().getControl("filtergridap");
        filterGrid.setEntityNumber(entityNum);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNum);
        // 筛选当前单据中显示在数据权限框内的基础资料字段和常用字段
        List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
        // 移除单据中全局共享的字段
        PermCommonUtil.removeExtraColumn(filterColumns,entityType);
        filterGrid.setFilterColumns(filterColumns);
        // For entities of type "单据" that have a billstatus column, the filter starts with one row
        // on billstatus with value C (compare code 105) as a default the user can change.
        if("单据".equals(entType)) {
            Boolean containStatus= Boolean.FALSE;
            //filterColumns 包含 status字段
            for (Map<String, Object> column : filterColumns) {
                if ("billstatus".equals(column.get("fieldName"))) {
                    containStatus = true;
                }
            }
            if(containStatus) {
                FilterCondition filterCondition = new FilterCondition();
                List<FilterValue> values = new ArrayList<>(16);
                FilterValue value = new FilterValue();
                value.setValue("C");
                values.add(value);
                SimpleFilterRow filterRow = new SimpleFilterRow("","105","billstatus","","0" ,values);
                List<SimpleFilterRow> filterRows = new ArrayList<>(16);
                filterRows.add(filterRow);
                filterCondition.setFilterRow(filterRows);
                // 设置高级过滤框
                filterGrid.SetValue(filterCondition);
            }
        }
        getView().updateView("filtergridap");
    }


    /**
     * Checks run in a fixed order, and the first failure shows a tip, cancels Next and returns, so
     * the user sees only one problem at a time.
     */
    private void checkFieldSettingEntry(BeforeClickEvent evt) {
        String nameOld = (String)getModel().getValue("name");
        if(StringUtils.isBlank(nameOld)){
            getView().showTipNotification("数据集名称不能为空。");
            evt.setCancel(true);
            return;
        }
        //去除字符串中的所有空白字符
        String name = nameOld.replaceAll("\\s+", "");
        // Whitespace is removed from the name and the result written back before the pattern
        // check, so "sales data" becomes "salesdata" both on the form and in the stored record.
        getModel().setValue("name", name);
        if(!Pattern.matches(VALID_NAME_PATTERN, name)){
            getView().showTipNotification("数据集名称仅支持大小写英文字母、汉字、数字、下划线和小数点。");
            evt.setCancel(true);
            return;
        }

        //提示名称重复
        QFilter qfilter = new QFilter("name", "=", name);
        // Any existing dataset with exactly this name blocks progress.
        DynamicObjectCollection resultDy = QueryServiceHelper.query("gai_cbi_dataset", "id,name", new QFilter[]{qfilter});
        if (CollectionUtils.isNotEmpty(resultDy)) {
            getView().showTipNotification("【数据集名称】不能与已有的数据集名称重复");
            evt.setCancel(true);
            return;
        }

        DynamicObjectCollection fields = getModel().getEntryEntity(FIELD_SETTING_ENTRY);
        if(CollectionUtils.isEmpty(fields)){
            getView().showTipNotification("字段列表不能为空。");
            evt.setCancel(true);
            return;
        }
        //判断有没有数值类型的字段
        List<DynamicObject> collectNum=fields.stream().filter(item->"NUM".equals(item.getString("fieldtype"))).collect(Collectors.toList());
        // A dataset needs at least one NUM field and at least one row marked DIMENSION; either
        // check alone can fail.
        if(CollectionUtils.isEmpty(collectNum)){
            getView().showTipNotification("至少要有一个数值类型的字段。");
            evt.setCancel(true);
            return;

        }
        //判断有无维度指标为维度的字段
        List<DynamicObject> dimensionNum=fields.stream().filter(item->"DIMENSION".equals(item.getString("indextype"))).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(dimensionNum)){
            getView().showTipNotification("【维度/指标】字段至少设置一个维度字段");
            evt.setCancel(true);
            return;
        }

        //判断维度字段的缺省值是否为空
        List<DynamicObject> emptyDefValue=dimensionNum.stream()
                .filter(item->kd.ai.chatbi.common.utils.StringUtils.isEmpty(item.getString("defaultvalue"))&&!"NUM".equals(item.getString("fieldtype")))
                .collect(Collectors.toList());
        // Every dimension row that is not NUM must have a default value; a NUM field set as a
        // dimension may leave it empty.
        if(CollectionUtils.isNotEmpty(emptyDefValue)){
            getView().showTipNotification("维度类型字段【缺省值】不能为空");
            evt.setCancel(true);
            return;

        }
        //判断显示名称是否为空
        List<DynamicObject> emptyDisplayName=fields
                .stream()
                .filter(item->StringUtils.isEmpty(
                        item.getString("displayname")))
                .collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(emptyDisplayName)){
            getView().showTipNotification("【字段名称】不能为空");
            evt.setCancel(true);
            return;
        }
        // 判断显示名称是否重复
        List<String> keys = new ArrayList<>(4);
        keys.add("displayname");
        // The helper reports duplicate display names as a non-blank string that is appended to the
        // tip; a blank result means the names are unique.
        String errorInfotemp = DataModelUtil.ifExistSameRecordInCollection(fields, keys);
        if (!kd.ai.chatbi.common.utils.StringUtils.isBlank(errorInfotemp)) {
            evt.setCancel(true);
            getView().showTipNotification("字段名称不可重复，序号" + errorInfotemp);
            return;
        }
        // 字段名称不能包含非法符号
        String invalidNames = fields.stream()
                .map(item -> item.getString("displayname"))
                .filter(StringUtils::isNotEmpty)
                .filter(displayName -> !Pattern.matches(VALID_NAME_PATTERN, displayName))
                .map(invalidName -> String.format("【%s】", invalidName))
                .collect(Collectors.joining());
        if (StringUtils.isNotEmpty(invalidNames)) {
            String notificationMessage = "字段名称仅支持大小写英文字母、汉字、数字、下划线和小数点，以下字段名称不符合要求，请重新修改：\r\n" + invalidNames;
            getView().showTipNotification(notificationMessage);
            evt.setCancel(true);
            return;
        }

        // 判断字段长度
        String invalidDisplayNames = fields.stream()
                .map(item -> item.getString("displayname"))
                .filter(kd.ai.chatbi.common.utils.StringUtils::isNotEmpty)
                .filter(displayName -> displayName.length() > 50)
                .map(displayName -> String.format("【%s】", displayName))
                .collect(Collectors.joining());
        // Names longer than 50 characters are listed in brackets; for example a 51-character name
        // fails while one of 50 passes.
        if (kd.ai.chatbi.common.utils.StringUtils.isNotEmpty(invalidDisplayNames)) {
            String notificationMessage = "字段名称长度不能超过50个字符，以下字段名称不符合要求，请重新修改：\r\n" + invalidDisplayNames;
            getView().showTipNotification(notificationMessage);
            evt.setCancel(true);
            return;
        }
    }


    /**
     * Rebuilds the field-setting entry from scratch, one row per selected field in selection
     * order. A field edited before is restored from its cached row; a new field gets type-based
     * defaults.
     */
    private void initFieldSettingEntry(String entityName) {
        String cachedName = getPageCache().get("dataSetName");
        // The entity name is the starting dataset name, and a name typed earlier and cached by
        // propertyChanged replaces it.
        getModel().setValue("name", entityName);
        if(StringUtils.isNotEmpty(cachedName)) {
            getModel().setValue("name",cachedName);
        }
        // Clearing first prevents duplicates when the tab is entered again.
        getModel().deleteEntryData(FIELD_SETTING_ENTRY);
        EntryGrid entFieldEntry = (EntryGrid)getView().getControl(ENT_FIELD_ENTRY);
        int[] selectRows = entFieldEntry.getSelectRows();
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENT_FIELD_ENTRY);
        List<DynamicObject> selectRowsData = new ArrayList<>(16);
        for (int selectRow : selectRows) {
            DynamicObject dynamicObject = (DynamicObject)entryEntity.get(selectRow);
            selectRowsData.add(dynamicObject);
        }
        for (DynamicObject selectRow : selectRowsData) {
            int newEntryRow = getModel().createNewEntryRow(FIELD_SETTING_ENTRY);
            String fieldCode = (String) selectRow.get(FIELD_NUMBER);
            getModel().setValue("fieldcode",fieldCode,newEntryRow);
            getModel().setValue("fieldname",selectRow.get(FIELD_NAME),newEntryRow);
            String cacheEntry = getPageCache().get(fieldCode);
            if(StringUtils.isNotEmpty(cacheEntry)){
                // Set before the setValue calls so that propertyChanged neither applies index-type
                // defaults over the restored values nor re-caches rows during filling.
                getPageCache().put("initFieldSettingField","1");
                DynamicObject cacheEntryObj = (DynamicObject)SerializationUtils.deSerializeFromBase64(cacheEntry);
                getModel().setValue("displayname",cacheEntryObj.get("displayname"),newEntryRow);
                getModel().setValue("fieldtype",cacheEntryObj.get("fieldtype"),newEntryRow);
                getModel().setValue(DEFAULT_VALUE,cacheEntryObj.get(DEFAULT_VALUE),newEntryRow);
                getModel().setValue(DEFAULT_VALUE_METHOD,cacheEntryObj.get(DEFAULT_VALUE_METHOD),newEntryRow);
                getModel().setValue(DISPLAY_FORMAT,cacheEntryObj.get(DISPLAY_FORMAT),newEntryRow);
                getModel().setValue(DISPLAY_FORMAT_STR,cacheEntryObj.get(DISPLAY_FORMAT_STR),newEntryRow);
                getModel().setValue("indextype",cacheEntryObj.get("indextype"),newEntryRow);
            }else {
                getPageCache().put("initFieldSettingField","1");
                getModel().setValue("displayname",selectRow.get(FIELD_NAME),newEntryRow);
                getModel().setValue("fieldtype",selectRow.get(FIELD_TYPE),newEntryRow);
                //默认的indextype,日期和文本类型是维度，数值类型是指标
                String indexType = "NUM".equals(selectRow.get(FIELD_TYPE)) ? "METRIC" : "DIMENSION";
                // NUM fields start as METRIC with the numeric sample format; TEXT and DATE start
                // as DIMENSION with the same defaults propertyChanged would apply; other types get
                // only the index type.
                getModel().setValue("indextype",indexType,newEntryRow);
                if("DIMENSION".equals(indexType)) {
                    String fieldType = (String) selectRow.get(FIELD_TYPE);
                    if("TEXT".equals(fieldType)) {
                    getModel().setValue(DEFAULT_VALUE,"无",newEntryRow);
                    getModel().setValue(DEFAULT_VALUE_METHOD,"none",newEntryRow);
                    }else if("DATE".equals(fieldType)){
                    getModel().setValue(DEFAULT_VALUE,"今年",newEntryRow);
                    getModel().setValue(DEFAULT_VALUE_METHOD,"thisYear",newEntryRow);
                    String currenteDateDisplayFormat = getCurrenteDateDisplayFormat();
                    getModel().setValue(DISPLAY_FORMAT,currenteDateDisplayFormat,newEntryRow);
                    getModel().setValue(DISPLAY_FORMAT_STR,"{yyyy/MM/dd}",newEntryRow);
                    }
                }else if("METRIC".equals(indexType)) {
                    String fieldType = (String) selectRow.get(FIELD_TYPE);
                    if("NUM".equals(fieldType)){
                        getModel().setValue(DISPLAY_FORMAT,"123456789.00",newEntryRow);
                        getModel().setValue(DISPLAY_FORMAT_STR,"{0}0.00",newEntryRow);
                    }
                }
            }
        }
        // Removed once every row is filled, so later user edits reach propertyChanged again.
        getPageCache().remove("initFieldSettingField");
    }

    /**
     * Today's date in yyyy/MM/dd, used as the sample shown for date display formats.
     */
    private String getCurrenteDateDisplayFormat() {
        SimpleDateFormat simpleDateFormat =new SimpleDateFormat("yyyy/MM/dd");
        return simpleDateFormat.format(new Date());
    }

    /**
     * Rebuilds only when the entity changed: a single-select tree with the entity's display name
     * as an open, focused root, whose children come from the recursive getChildNodes; the same
     * nodes then refill the field grid.
     */
    private void initFieldTree(String entityId) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entityId);
        TreeView treeView = getView().getControl(FIELD_TREE);
        String selectdeEntChanged = getPageCache().get("selectdeEntChanged");
        if(StringUtils.isNotEmpty(selectdeEntChanged)){
            treeView.deleteAllNodes();
            treeView.setMulti(false);
            TreeNode root = new TreeNode(null, entityId, main.getDisplayName().getLocaleValue(), true);
            root.setIsOpened(true);
            root.setChildren(new ArrayList<>());
            treeView.addNode(root);
            //下拉选择实体字段时默认选中根节点
            treeView.focusNode(root);
            /* 子节点预加载 */
            List<TreeNode> childNodes = this.getChildNodes(main,  entityId,null,0,0);
            treeView.addNodes(childNodes);
            initFieldEntry(childNodes);
        }
    }

    private List<TreeNode> getChildNodes(DynamicObjectType entityType, String parentId) {
        List<TreeNode> childNodes = new ArrayList<>();
        /* 直接获取属性 */
        entityType.getProperties().forEach(property -> {
            /* 表单树只展示基础信息、明细数据两个部分，其他把部分都不展示 */
            if (property instanceof EntryProp || property instanceof BasedataProp || property instanceof MulBasedataProp) {
                TreeNode treeNode = new TreeNode();
                String name = property.getName();
                treeNode.setId(name);
                treeNode.setText(property.getDisplayName().getLocaleValue());
                treeNode.setType("REF");
                childNodes.add(treeNode);
            }
        });
        return childNodes;
    }


    /**
     * Turns entity properties into tree nodes. Properties that are not stored and have no alias
     * are skipped, and so are those without a display name. Inside an entry or base-data branch,
     * ids and texts are prefixed with the parent's, so a field qty under entry items becomes
     * items.qty.
     */
    private List<TreeNode> getChildNodes(DynamicObjectType entityType, String parentId,String parentName,int entryFlage,int baseDataFlag) {
        List<TreeNode> childNodes = new ArrayList<>();
        // A parent id of name$version yields no children.
        if (StringUtils.equals(parentId,"name$version")) {
            return childNodes;
        }
        // 直接获取属性
        entityType.getProperties().forEach(property -> {
            // 不入库且无别名的字段不展示
            if (!(property.isDbIgnore() && StringUtils.isEmpty(property.getAlias()))) {
                TreeNode treeNode = new TreeNode();
                String name = property.getName();
                String id = name;
                // 如果父级节点存在，需要拼接
                if (StringUtils.isNotEmpty(parentId)) {
                    // 给他增加父级id
                    treeNode.setParentid(parentId);
                    // At the top level both counters are 0 and the id is the bare property name;
                    // only nested calls, where a counter is above 0, add the parent prefix.
                    if(entryFlage > 0 || baseDataFlag > 0){
                        id = parentId + "." + id;
                    }
                }
                treeNode.setId(id);
                // Returning inside forEach only skips this property; the remaining properties are
                // still processed.
                if (property.getDisplayName() == null) {
                    return;
                }
                treeNode.setText(property.getDisplayName().getLocaleValue());
                if (StringUtils.isNotEmpty(parentName)) {
                    treeNode.setText(parentName + "." + property.getDisplayName().getLocaleValue());
                }
                // Integer, long and decimal properties become NUM leaves and date and datetime
                // properties become DATE; entries and base data become REF branches, and
                // everything else becomes TEXT.
                if (property instanceof IntegerProp || property instanceof LongProp || property instanceof DecimalProp) {
                    treeNode.setType("NUM");
                } else if (property instanceof DateProp || property instanceof DateTimeProp) {
                    treeNode.setType("DATE");
                } else {
                    if (property instanceof EntryProp) {
                        treeNode.setType("REF");
                        // Entries are expanded two levels deep: a top-level entry recurses with
                        // level 1, an entry inside it recurses with level 2, and an entry found at
                        // level 2 is dropped.
                        if(entryFlage > 1 ){
                            return;
                        }
                        /* 非子节点-再次递归调用 */
                            List<TreeNode> nextChildNodes = this.getChildNodes(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), id, treeNode.getText(),entryFlage + 1,0);
                            treeNode.addChildren(nextChildNodes);

                    } else if (property instanceof BasedataProp || property instanceof MulBasedataProp) {
                        treeNode.setType("REF");
                        // Base data found inside a base-data branch is added as a REF node without
                        // children, so only the first level is expanded. The recursion passes
                        // entry level 2, so entries inside base data are dropped.
                        if(baseDataFlag > 0){
                            /* 仅第一层平铺 */
                            childNodes.add(treeNode);
                            return;
                        }
                        // Multi-select base data exposes its fields through the collection item
                        // type, single base data through the complex property type; both recurse
                        // one base-data level deeper.
                        if(property instanceof MulBasedataProp){
                            /* 子节点预加载 */
                            List<TreeNode> nextChildNodes = this.getChildNodes(((DynamicCollectionProperty) property).getDynamicCollectionItemPropertyType(), id, treeNode.getText(),2,baseDataFlag + 1);
                            treeNode.addChildren(nextChildNodes);
                        }else {
                            List<TreeNode> nextChildNodes = this.getChildNodes(((DynamicComplexProperty) property).getDynamicComplexPropertyType(), id, treeNode.getText(),2,baseDataFlag + 1);
                            treeNode.addChildren(nextChildNodes);
                        }
                    } else {
                        treeNode.setType("TEXT");
                    }
                }
                childNodes.add(treeNode);
            }

        });
        return childNodes;
    }


    /**
     * Replaces the field grid with every leaf of the tree and clears the cards and the counter, so
     * a new entity starts with nothing selected.
     */
    private void initFieldEntry(List<TreeNode> treeNodeList) {
        String selectdeEntChanged = getPageCache().get("selectdeEntChanged");
        if (StringUtils.isNotEmpty(selectdeEntChanged)){
            Label selectdeNumberLabel = (Label) getView().getControl("selected_number_label");
            selectdeNumberLabel.setText("已选（0/1000）");
            getModel().deleteEntryData("field_card_entry");
            //清空之前数据
            getModel().deleteEntryData(ENT_FIELD_ENTRY);
            List<TreeNode> fieldNodeList = new ArrayList<>(16);
            // Flattening keeps only NUM, DATE and TEXT leaves; each grid row stores the node's
            // text, id, type and parent id, and filterFieldEntEntry filters on the last of these.
            treeNodeList.forEach(treeNode -> {
                tileTreeNode(treeNode,fieldNodeList);
            });
            if(CollectionUtils.isNotEmpty(fieldNodeList)){
                for (TreeNode treeNode : fieldNodeList) {
                    int newEntryRow = getModel().createNewEntryRow(ENT_FIELD_ENTRY);
                    getModel().setValue(FIELD_NAME,treeNode.getText(),newEntryRow);
                    getModel().setValue(FIELD_NUMBER,treeNode.getId(),newEntryRow);
                    getModel().setValue(FIELD_TYPE,treeNode.getType(),newEntryRow);
                    getModel().setValue(FIELD_PARENT,treeNode.getParentid(),newEntryRow);
                }
            }
        }
    }
    /**
     * Depth-first: REF nodes contribute only their descendants, so a REF node with no children
     * adds nothing, and every other node is added in tree order.
     */
    private void tileTreeNode(TreeNode node,List<TreeNode> tileNodeList) {
        if("REF".equals(node.getType())) {
            if(CollectionUtils.isNotEmpty(node.getChildren())) {
                node.getChildren().forEach(childNode -> {
                    tileTreeNode(childNode,tileNodeList);
                });
            }
        }else {
            tileNodeList.add(node);
        }
    }
    /**
     * Cloud nodes carry an empty parent id and are ignored; for an app node the entity grid is
     * filled from the app's menus that the current user may open.
     */
    private void initEntEntry(Map<String, Object> focusNode) {
        //点击的是应用
        if(StringUtils.isNotBlank(focusNode.get("parentid"))){
            //通过应用id拿到实体数据
            String appId = (String) focusNode.get("id");
            // Menus the user has no permission for, and the perm_superusercard form, are excluded
            // before any entity is read.
            Long userId = Long.parseLong(RequestContext.get().getUserId());
            List<String> noPermMenuIds = PermissionServiceHelper.getAllNoPermMenuIdsByAppId(userId, appId);

            //根据应用id把元数据信息加载出来
            String appNum = AppMetadataCache.getAppNumberById(appId);
            List<AppMenuInfo> menus = AppMetadataCache.getAppMenusInfoByAppId(appNum);
            List<AppMenuInfo> hasPermMenus = new ArrayList<>(8);
            if (menus != null) {
                menus.forEach(menu -> {
                    if (!noPermMenuIds.contains(menu.getId()) && !"perm_superusercard".equals(menu.getFormId())) {
                        hasPermMenus.add(menu);
                    }
                });
                //根据左侧的应用获取当前应用下所有的实体
                if(hasPermMenus.size()  > 0){
                    //按实体编码滤重
                    Set<String> formNumSet = new HashSet<>(16);
                    for (AppMenuInfo menu: hasPermMenus){
                        String entityNumber = menu.getEntityNumber();
                        // Several menus can open the same entity, so entities are de-duplicated by
                        // number, and menus with no entity number are skipped.
                        if(StringUtils.isEmpty(entityNumber) || formNumSet.contains(entityNumber)){
                            continue;
                        }
                        formNumSet.add(entityNumber);
                        QFilter numberFilter = new QFilter("number", "=", entityNumber);
                        DynamicObject formMeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", numberFilter.toArray());
                        if(formMeta != null){
                            String modelType = formMeta.getString("modeltype");
                            // Entities whose model type is set but not supported are skipped; a
                            // form with an empty model type is still listed, with its type name
                            // taken from that empty value.
                            if(StringUtils.isNotEmpty(modelType) && !ModelTypeIconEnum.isSupport(modelType)){
                                continue;
                            }
                            int newEntryRow = getModel().createNewEntryRow(ENT_ENTRY);
                            getModel().setValue(ENT_NUMBER,formMeta.getString("basedatafield.number"),newEntryRow);
                            getModel().setValue(ENT_NAME,formMeta.getString("basedatafield.name"),newEntryRow);
                            getModel().setValue(ENT_TYPE,ModelTypeIconEnum.getNameByType(modelType),newEntryRow);
                        }
                    }
                    // Rows added here are not user edits, so the dirty flag is cleared, and the
                    // grid is reset to its first page.
                    getModel().setDataChanged(false);
                    EntryGrid entEntry = (EntryGrid)getView().getControl(ENT_ENTRY);
                    entEntry.setPageIndex(1);
                }

            }
        }
    }

    private void clearEntEntry() {
        getModel().deleteEntryData(ENT_ENTRY);
    }


    /**
     * Builds a two-level cloud/app tree from the apps the current user may use. The result is a
     * list of groups; each group holds cloud items and app items, and an app is hung under the
     * cloud whose id equals its cloudid.
     */
    private void initCloudAppTree() {
        String appNum = "";
        logger.info("当前应用id:" + appNum);
        //传进来的应用id非空，获取所属的云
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
        // Names are read for the session language and fall back to the zh_CN entry when that
        // language has none.
        String langName = RequestContext.get().getLang().name();
        PortalUsableFuncUtil portalUtil = new PortalUsableFuncUtil(logger, getView());
        // When no apps come back, a tip is shown and the tree stays empty.
        JSONArray resultApps = portalUtil.getUserHasPerApp();
        if (resultApps != null && !resultApps.isEmpty()) {
            List<TreeNode> cloudNodeList = new ArrayList<>(10);
            Map<String, TreeNode> cloudNodeMap = new LinkedHashMap<>(10);
            for (int i = 0; i < resultApps.size(); i++) {
                JSONArray cloudAppItem = (JSONArray)resultApps.get(i);
                for (int j = 0; j < cloudAppItem.size(); j++) {
                    Object item = cloudAppItem.get(j);
                    Map<String, Object> itemMap = null;
                    if (item instanceof Map) {
                        itemMap = (Map)item;
                    }
                    if (itemMap != null) {
                        // Cloud items become top-level nodes kept in insertion order; an app can
                        // be attached only if its cloud appeared earlier in the list.
                        Boolean isCloud = (Boolean)itemMap.get("iscloud");
                        if ((isCloud != null && isCloud)) {
                            String id = itemMap.get("id") == null ? null : itemMap.get("id").toString();
                            Map nameMap =  (Map)itemMap.get("name");
                            String tempAppid = (nameMap.get(langName)) == null ? nameMap.get(ZH_CN).toString() : nameMap.get(langName).toString();
                            if (StringUtils.isEmpty(id) || StringUtils.isEmpty(tempAppid)) {
                                // A cloud with an empty id or name ends the scan of the current
                                // group; later groups are still read.
                                break;
                            }
                            TreeNode cloudNode = new TreeNode();
                            cloudNode.setId(id);
                            cloudNode.setText(tempAppid);
                            cloudNode.setParentid("");
                            // Only clouds from the first group start expanded.
                            if (i == 0) {
                                cloudNode.setIsOpened(true);
                            } else {
                                cloudNode.setIsOpened(false);
                            }
                            cloudNodeMap.put(id, cloudNode);
                        } else {
                            String id = itemMap.get("cloudid") == null ? null : itemMap.get("cloudid").toString();
                            String tempAppNum = itemMap.get("number") == null ? null : itemMap.get("number").toString();
                            String tempAppid = itemMap.get("id") == null ? null : itemMap.get("id").toString();
                            Map nameMap =  (Map)itemMap.get("name");
                            String name = (nameMap.get(langName)) == null ? nameMap.get(ZH_CN).toString() : nameMap.get(langName).toString();
                            // An app needs a cloud id, a number and a name; when appNum is set,
                            // the app's number must also match it.
                            if (!StringUtils.isEmpty(id) && !StringUtils.isEmpty(tempAppNum) && !StringUtils.isEmpty(name)
                                    && (!StringUtils.isNotEmpty(appNum) || appNum.equals(tempAppNum))) {
                                TreeNode appNode = new TreeNode();
                                appNode.setId(tempAppid);
                                appNode.setText(name);
                                appNode.setParentid(id);
                                appNode.setIsOpened(false);
                                appNode.setChildren((List)null);
                                appNode.setData(tempAppNum);
                                // The app node's data holds the app number, and its parentid is
                                // the cloud id, which initEntEntry later uses to tell an app from
                                // a cloud.
                                TreeNode currCloudNode = (TreeNode)cloudNodeMap.get(id);
                                currCloudNode.addChild(appNode);
                                cloudNodeMap.put(id, currCloudNode);
                            }
                        }
                    }
                }
            }
            cloudNodeList = new ArrayList(cloudNodeMap.values());
            // Clouds that end with no apps are dropped, so every cloud shown has something to
            // click.
            cloudNodeList = (List)cloudNodeList.stream().filter((a) -> {
                return CollectionUtils.isNotEmpty(((TreeNode)a).getChildren());
            }).collect(Collectors.toList());
            TreeView tree = (TreeView)getView().getControl("apptree");
            // With a current cloud id, the tree is limited to that cloud.
            if (StringUtils.isNotEmpty(currentCloudId) && cloudNodeList != null && cloudNodeList.size() > 0) {
                cloudNodeList = (List)cloudNodeList.stream().filter((a) -> {
                    return ((TreeNode)a).getId().equals(currentCloudId) && CollectionUtils.isNotEmpty(((TreeNode)a).getChildren());
                }).collect(Collectors.toList());
            }
            tree.addNodes(cloudNodeList);
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有获取到应用", "QuickLaunchConfigPlugin_5", "bos-portal-plugin", new Object[0]));
        }

    }

    /**
     * 判断应用下是否存在AI能处理的实体
     */
    private Boolean isExistSupportEnt(String appNum, String appId){
        List<AppMenuInfo> menus = AppMetadataCache.getAppMenusInfoByAppId(appNum);
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        List<String> noPermMenuIds = PermissionServiceHelper.getAllNoPermMenuIdsByAppId(userId, appId);
        List<AppMenuInfo> hasPermMenus = new ArrayList<>(8);
        menus.forEach(menu -> {
            if (!noPermMenuIds.contains(menu.getId()) && !"perm_superusercard".equals(menu.getFormId())) {
                hasPermMenus.add(menu);
            }
        });
        if(CollectionUtils.isEmpty(hasPermMenus)){
            return Boolean.FALSE;
        }
        List<AppMenuInfo> supportMenus = new ArrayList<>(8);
        hasPermMenus.forEach(menu -> {
            String entityNumber = menu.getEntityNumber();
            QFilter numberFilter = new QFilter("number", "=", entityNumber);
            DynamicObject formMeta = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", numberFilter.toArray());
            if(formMeta != null){
                String modelType = formMeta.getString("modeltype");
                if(StringUtils.isNotEmpty(modelType) && ModelTypeIconEnum.isSupport(modelType)){
                    supportMenus.add(menu);
                }
            }
        });
        if(CollectionUtils.isEmpty(supportMenus)){
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
    /**
     * Rollback for a failed import: deletes by the cached dataset id from all three tables; if no
     * id was cached, nothing was inserted and nothing is deleted.
     */
    private void datasetDel(){
        // 删除关联的数据
        if(getView().getPageCache().get("ods_datasetId_key_value") == null){
            return;
        }
        // The id comes from the page cache and is parsed into a long before being put into the SQL
        // text, so only a numeric value reaches the statements.
        long datasetId = Long.parseLong(getView().getPageCache().get("ods_datasetId_key_value"));
        String deleteSql1 = String.format("DELETE FROM %s WHERE fid = %s", "t_gai_cbi_dataset", datasetId);
        DB.execute(DBRoute.of("aidb"), deleteSql1);
        String deleteSql2 = String.format("DELETE FROM %s WHERE fid = %s", "t_gai_cbi_dataset_l", datasetId);
        DB.execute(DBRoute.of("aidb"), deleteSql2);
        String deleteSql3 = String.format("DELETE FROM %s WHERE fid = %s", "t_gai_cbi_dataset_meta", datasetId);
        DB.execute(DBRoute.of("aidb"), deleteSql3);


    }


    /**
     * On any tab before finish, closing with selected fields in the card entry is cancelled and
     * replaced by a confirmation; confirmCallBack reopens the close after the user agrees.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Tab tab =(Tab) getControl("tabap");
        String currentTab = tab.getCurrentTab();
        if(TAB_SELECTBIZENT.equals(currentTab) || TAB_SELECTFIELD.equals(currentTab) || TAB_SETDATAFILTER.equals(currentTab) || TAB_FIELDSETTING.equals(currentTab)){
            DynamicObjectCollection fieldCardEntry = getModel().getEntryEntity("field_card_entry");
            String isConfirmClose = getView().getPageCache().get("isConfirmClose");
            // isConfirmClose lets the second close pass this check, so the confirmation is not
            // shown twice.
            if(fieldCardEntry != null && fieldCardEntry.size() > 0 && !"true".equals(isConfirmClose)){
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("callBack_save", this);
                String msg = "检测到您有更改内容，是否不保存直接退出？";
                getView().showConfirm(msg,MessageBoxOptions.OKCancel,ConfirmTypes.Default, confirmCallBacks);
                e.setCancel(true);
            }
        }
    }
    /**
     * Only an OK answer to the callBack_save prompt acts; Cancel leaves the page open.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        MessageBoxResult result = evt.getResult();//获取用户点击确认框上的哪个选项
        //根据用户选择进行相应处理
        if (result == MessageBoxResult.Yes) {
            String actionId = evt.getCallBackId();
            if(actionId.equals("callBack_save")){
                // Setting the flag before close() makes beforeClosed allow the close that follows.
                getView().getPageCache().put("isConfirmClose","true");
                getView().close();
            }
        }
    }

    /**
     * The helper returns one entry per display name; blank entries mean no illegal text, so the
     * dialog opens only when at least one entry is non-blank.
     */
    private void bulkReplace() {
        // 获取字段设置页面的所有字段名称
        DynamicObjectCollection fieldmeta = this.getModel().getEntryEntity(FIELD_SETTING_ENTRY);

        List<String> displayname = fieldmeta.stream()
                .map(dynamicObject -> dynamicObject.getString("displayname"))
                .collect(Collectors.toList());
        List<String> illegalStringList = DataSetBalkReplaceUtil.getIllegalStringList(displayname);
        List<String> collect = illegalStringList.stream().filter(s -> !s.isEmpty()).collect(Collectors.toList());
        if (collect.isEmpty()) {
            getView().showTipNotification("当前字段名称不存在非法字符。");
        } else {
            openBulkEditForm(illegalStringList);
        }
    }

    /**
     * Sizes the replace dialog to the number of distinct illegal characters and passes the name
     * list as a parameter; the result comes back through closedCallBack under
     * gai_cbi_dataset_bulkrep.
     */
    private void openBulkEditForm(List<String> data) {
        FormShowParameter parameter = new FormShowParameter();
        int illegalCharCount = DataSetBalkReplaceUtil.getIllegalCharList(data).size();

        parameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("780");
        // Height grows 53 per illegal character above a base of 390 and is capped at 800: three
        // characters give 549, and eight would give 814, which is cut to 800.
        int totalHeight = 390 + illegalCharCount * 53;
        if (totalHeight > 800) {
            totalHeight = 800;
        }
        styleCss.setHeight(String.valueOf(totalHeight));
        parameter.getOpenStyle().setInlineStyleCss(styleCss);
        parameter.setFormId("gai_cbi_dataset_bulkrep");
        parameter.setCaption("批量替换");

        parameter.setCloseCallBack(new CloseCallBack(this, "gai_cbi_dataset_bulkrep"));
        parameter.setCustomParam("data", data);
        getView().showForm(parameter);
    }
}
