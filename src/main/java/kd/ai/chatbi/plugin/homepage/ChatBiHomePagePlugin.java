/*
 * Drives the ChatBI home page: it wires listeners onto three card lists (agents, data models, data
 * sources), a navigation tree, buttons and clickable panels, then answers the events those
 * controls raise. initialize registers the list listeners, beforeBindData installs one nested data
 * provider per list, and each provider adds a view-permission filter, returns at most eight rows
 * and rewrites picture fields into full URLs. Card clicks read the list's current selection and
 * open a detail form in a new main tab, while customEvent turns "clickOption" codes into
 * permission-checked "new record" list forms. afterBindData sets the embedded chat iframe and the
 * QR code URL, then starts the workflow defaults initialisation on a background thread.
 */
package kd.ai.chatbi.plugin.homepage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.utils.CBIThreadUtils;
import kd.ai.chatbi.common.utils.CbiUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.engine.WorkflowDefaultInit;
import kd.ai.chatbi.service.agent.impl.AgentPhotoService;
import kd.ai.chatbi.utils.SystemPropertyUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.events.TreeMenuAddNodesEvent;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Cbi首页表单插件
 *
 */
public class ChatBiHomePagePlugin extends AbstractFormPlugin implements CreateListColumnsListener, BeforeBindDataListener, HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(ChatBiHomePagePlugin.class);
    private static final String CBI_AGENT_BASE = "cbi_agent_base";
    private static final String CHATBI_AGENT_DETAIL = "chatbi_agent_detail";
    private static final String CLICK_OPTION = "clickOption";
    private static final String CUSTOMCONTROL_QRCODE = "customcontrol_qrcode";
    /**
     * The codes 1, 3, 5 and 7 are matched exactly against the event args of a "clickOption" custom
     * event in customEvent; any other code does nothing.
     */
    private static final String IMPORT_DATA = "1";
    private static final String CONFIG_DATA_MODEL = "3";
    private static final String DEPLOY_AGENT = "5";
    private static final String BEGIN_ASKING = "7";
    private static final String CBI_DATA_MODEL = "cbi_agent_datamodel";
    private static final String CBI_DATA_MODEL_DETAIL = "chatbi_datamodel_detail";
    /**
     * Key of the agent card list. Clicks on three of the card panels read its selection, and
     * BillListDataProvider feeds it.
     */
    private static final String CARD_FLEX_AGENT = "billlistap";
    /**
     * Key of the data model card list. Clicks on three other card panels read its selection, and
     * BillListDataProvider2 feeds it.
     */
    private static final String CARD_FLEX_AGENT_DATA_MODEL = "billlistap2";
    /**
     * Maps a data model's modeltype value to an icon file under DATASOURCE_PATH. For example, type
     * "indicator" becomes host + "/kingdee/chatbi/images/pc/datamodel/indicatormodel_icon.png". It
     * is only read for models whose picture field is blank.
     */
    private static final Map<String, String> MODEL_AVATAR_MAP = new HashMap<>();
    private static final String MODEL_TYPE = "modeltype";
    private static final String DATASOURCE_PATH = "/kingdee/chatbi/images/pc/datamodel/";

    static {
        MODEL_AVATAR_MAP.put("indicator", "indicatormodel_icon.png");
        MODEL_AVATAR_MAP.put("entity", "entitymodel2x.png");
    }

    /**
     * 开始注册事件
     *
     * @param e 事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The panel and button keys registered here are the ones click() compares against, so a
        // key added to a branch there must also be registered here to fire.
        addClickListeners("flexpanelap14");
        addClickListeners("cardflexpanelap11", "cardflexpanelap21", "cardflexpanelap5", "cardflexpanelap1", "cardflexpanelap2",
                "cardflexpanelap", "cardflexpanelap51", "cardflexpanelap111");
        addClickListeners("buttonap", "buttonap1", "buttonap2");
        addClickListeners();
        // Each of the three card lists also gets this plugin as a click listener, on top of the
        // panels around the cards.
        BillList billlistap = this.getControl(CARD_FLEX_AGENT);
        billlistap.addClickListener(this);
        BillList billlistap2 = this.getControl(CARD_FLEX_AGENT_DATA_MODEL);
        billlistap2.addClickListener(this);
        BillList billlistap1 = this.getControl("billlistap1");
        billlistap1.addClickListener(this);
    }

    @Override
    public void initialize() {
        super.initialize();
        // Every list routes column creation, hyperlink clicks and before-bind events back to this
        // plugin. beforeBindData uses the before-bind event to install the list's data provider.
        BillList billlistap1 = this.getControl("billlistap1");
        billlistap1.addCreateListColumnsListener(this);
        billlistap1.addHyperClickListener(this);
        billlistap1.addBeforeBindDataListener(this);

        BillList billList = this.getControl(CARD_FLEX_AGENT);
        billList.addCreateListColumnsListener(this);
        billList.addBeforeBindDataListener(this);
        billList.addHyperClickListener(this);

        BillList billList2 = this.getControl(CARD_FLEX_AGENT_DATA_MODEL);
        billList2.addCreateListColumnsListener(this);
        billList2.addBeforeBindDataListener(this);
        billList2.addHyperClickListener(this);

        BillList billList1 = this.getControl("billlistap1");
        billList1.addCreateListColumnsListener(this);
        billList1.addBeforeBindDataListener(this);
        billList1.addHyperClickListener(this);

        // Menu nodes pass through doAddNodesListener before they are shown, so menu entries can be
        // hidden by configuration.
        TreeMenu tree = this.getView().getControl("navigationbar");
        tree.addTreeMenuAddNodesListener(this::doAddNodesListener);

    }

    /**
     * Prunes navigation nodes by text. The "历史版本" node is removed unless the show_history_menu
     * config is exactly "true". Under "系统配置", the "连接配置" child is removed unless the tenant
     * property chatbi_custom_connection is exactly "true". Both default to "false", so both
     * entries are hidden when nothing is configured. Only top-level nodes and the direct children
     * of that one node are examined.
     */
    public void doAddNodesListener(TreeMenuAddNodesEvent e) {
        List<TreeMenuNode> nodes = e.getNodes();
        Iterator<TreeMenuNode> iterator = nodes.iterator();
        String showHistoryMenu = ChatBiConfig.getConfigValue("show_history_menu", "false");
        String customConnection = SystemPropertyUtils.getPropertyByTenant("chatbi_custom_connection", "false");
        while (iterator.hasNext()) {
            TreeMenuNode next = iterator.next();
            if ("历史版本".equals(next.getText()) && !"true".equals(showHistoryMenu)) {
                // Removing through the iterator rather than the list keeps the loop valid while it
                // is still walking the same list.
                iterator.remove();
            }
            if ("系统配置".equals(next.getText()) && next.getChildren() != null) {
                List<TreeMenuNode> children = next.getChildren();
                children.removeIf(child -> "连接配置".equals(child.getText()) && !"true".equals(customConnection));
            }
        }
    }

    /**
     * 加载数据后事件
     *
     * @param e 事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 嵌入的问答页面地址
        String webpath = ChatBiConfig.getConfigValue("webchat_path", "./kingdee/chatbi/webbi/webindex.html");
        IFrame iframe = this.getView().getControl("iframeap");
        iframe.setSrc(webpath);

        // 二维码
        Map<String, String> customParams = new HashMap<>(2);
        // The QR code control receives the H5 entry URL, so scanning it opens the mobile home
        // form.
        customParams.put("url", getH5IndexPath());
        CustomControl customcontrol = this.getView().getControl(CUSTOMCONTROL_QRCODE);
        // The QR code control is optional on the form layout, and its data is only set when the
        // control is present.
        if (customcontrol != null) {
            customcontrol.setData(customParams);
        }
        // Runs after every data bind, so the workflow defaults initialisation is requested each
        // time the page binds.
        this.initWorkFlowConfig();
    }

    /**
     * 获取H5首页地址
     *
     * @return h5首页地址
     */
    private String getH5IndexPath() {
        // Needs the domain.contextUrl system property, because endsWith is called on it directly.
        // A missing trailing slash is appended and a literal {tenantCode} placeholder is replaced
        // by the current tenant id. The mobile entry "mobile.html?form=chatbi_h5_index&authflag=0"
        // is then appended to the result.
        String contextUrl = System.getProperty("domain.contextUrl");
        if (!contextUrl.endsWith("/")) {
            contextUrl = contextUrl + "/";
        }
        if (contextUrl.contains("{tenantCode}")) {
            contextUrl = contextUrl.replace("{tenantCode}", RequestContext.get().getTenantId());
        }
        return contextUrl + "mobile.html?form=chatbi_h5_index&authflag=0";
    }

    /**
     * 判断当前用户是否有指定权限项的权限
     *
     * @param formId 列表单据标识
     * @param permItemId 权限项编号
     * @return 是否有权限
     */
    private static boolean checkPermission(String formId, String permItemId) {
        // Static so the nested data providers can call it as well. The check always runs under app
        // "chatbi" for the current user, and the user and the outcome are both logged.
        long currUserId = RequestContext.get().getCurrUserId();
        final String APP_ID = "chatbi";
        logger.info("CbiHomePagePlugin checkPermission currUserId:{}", currUserId);
        boolean permission = PermissionServiceHelper.checkPermission(currUserId, APP_ID, formId, permItemId);
        logger.info("CbiHomePagePlugin checkPermission result:{}", permission);
        return permission;
    };

    @Override
    public void click(EventObject evt) {
        // Each group of card panel keys belongs to one list. The handler takes that list's current
        // selected row, opens the matching detail form when a row exists, and then calls
        // selectRows on the list. The remaining keys toggle the question panel or refresh the
        // page.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals(key, "cardflexpanelap1") || StringUtils.equals(key, "cardflexpanelap2") || StringUtils.equals(key, "cardflexpanelap")) {
            BillList list = this.getControl(CARD_FLEX_AGENT);
            ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
            // A click that lands on a card with no current selection opens nothing.
            if (listSelectedRow != null) {
                Object pkId = listSelectedRow.getPrimaryKeyValue();
                this.showAgentBill(pkId);
            }
            list.selectRows();
        } else if (StringUtils.equals(key, "cardflexpanelap5") || StringUtils.equals(key, "cardflexpanelap11") || StringUtils.equals(key, "cardflexpanelap21")) {
            BillList list = this.getControl(CARD_FLEX_AGENT_DATA_MODEL);
            ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
            if (listSelectedRow != null) {
                Object pkId = listSelectedRow.getPrimaryKeyValue();
                this.showAgentDataModelBill(pkId);
            }
            list.selectRows();
        } else if (StringUtils.equals(key, "cardflexpanelap51") || StringUtils.equals(key, "cardflexpanelap111")) {
            BillList list = this.getControl("billlistap1");
            ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
            if (listSelectedRow != null) {
                Object pkId = listSelectedRow.getPrimaryKeyValue();
                this.showDataSourceBill(pkId);
            }
            list.selectRows();
        } else if (Arrays.asList("buttonap1", "labelap61", "labelap121").contains(key)) {
            this.beginAsking();
        } else if ("buttonap".equals(key)) {
            this.getView().setVisible(Boolean.TRUE, "flexpanelap2");
            this.getView().setVisible(Boolean.FALSE, "buttonap");
            this.getView().setVisible(Boolean.TRUE, "buttonap1");
        } else if ("buttonap2".equals(key)) {
            // The "refresh" operation is invoked on the view found under this page's id, once
            // through this view and once through the iframe control's view. updateView then pushes
            // the iframe's view state to the client.
            String pageId = this.getView().getPageId();
            this.getView().getView(pageId).invokeOperation("refresh");
            IFrame iframeap = this.getControl("iframeap");
            iframeap.getView().getView(pageId).invokeOperation("refresh");
            iframeap.getView().updateView();
        }
    }

    /**
     * Hides flexpanelap2 again and restores buttonap in place of buttonap1. Both the "buttonap1"
     * click and the "7" option code land here.
     */
    private void beginAsking() {
        this.getView().setVisible(Boolean.FALSE, "flexpanelap2");
        this.getView().setVisible(Boolean.TRUE, "buttonap");
        this.getView().setVisible(Boolean.FALSE, "buttonap1");
    }

    /**
     * Admins skip the permission check. Other users need the given permission item on
     * cbi_datasource. On success the data source list opens in a new main tab with isNewAdd set to
     * "True"; otherwise only a tip is shown. configDataModel and deployAgent follow the same
     * pattern for their own forms.
     */
    private void importData(boolean adminUser) {
        if (adminUser || this.checkPermission("cbi_datasource", "47156aff000000ac")) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("cbi_datasource");
            showParameter.setCustomParam("isNewAdd", "True");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification("您没有新增数据源操作权限");
        }
    }

    /**
     * Same gate and open sequence as importData, checked against and opened on the data model form
     * cbi_agent_datamodel.
     */
    private void configDataModel(boolean adminUser) {
        if (adminUser || this.checkPermission(CBI_DATA_MODEL, "47156aff000000ac")) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(CBI_DATA_MODEL);
            showParameter.setCustomParam("isNewAdd", "True");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification("您没有新增数据模型操作权限");
        }
    }

    /**
     * Same gate and open sequence as importData, checked against and opened on the agent form
     * cbi_agent_base.
     */
    private void deployAgent(boolean adminUser) {
        if (adminUser || this.checkPermission(CBI_AGENT_BASE, "47156aff000000ac")) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId(CBI_AGENT_BASE);
            showParameter.setCustomParam("isNewAdd", "True");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification("您没有配置智能体操作权限");
        }
    }

    /**
     * 关闭事件处理
     *
     * @param e 事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    /**
     * 智能体管理卡片打开
     *
     * @param pkId 智能体管理表单主键
     */
    public void showAgentBill(Object pkId) {
        // The agent record is loaded only to read its name. The detail form then receives the key,
        // the name and the operation type "openAgent" as custom params and opens read-only in a
        // new main tab.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, CBI_AGENT_BASE);
        FormShowParameter bsp = new FormShowParameter();
        bsp.setFormId(CHATBI_AGENT_DETAIL);
        String name = dynamicObject.getString("name");
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bsp.setCustomParam("operate", OperationStatus.VIEW.name());
        bsp.setCustomParam("status", "view");
        bsp.setCustomParam("agentList_selectAgentBaseId", pkId);
        bsp.setCustomParam("agentList_selectDataModelName", name);
        bsp.setCustomParam("agentList_operationType", "openAgent");
        this.getView().showForm(bsp);
    }

    /**
     * 数据源打开
     *
     * @param pkId 数据源表单主键
     */
    public void showDataSourceBill(Object pkId) {
        // Opens the data source bill itself in view mode. The page id comes from getBillPageId, so
        // the same record maps to the same page id. The caption falls back to "数据源" when the name
        // is blank, and sourcetype is passed so the opened form can tell the source type.
        BillShowParameter bsp = new BillShowParameter();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "cbi_datasource");
        String name = dynamicObject.getString("name");
        bsp.setPkId(pkId);
        bsp.setFormId("cbi_datasource");
        bsp.setPageId(getBillPageId(this.getView(), bsp.getFormId(), bsp.getPkId() + ""));
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bsp.setStatus(OperationStatus.VIEW);
        bsp.setCaption(StringUtils.isBlank(name) ? "数据源" : name);
        bsp.setCustomParam("openDataSource_openFrom", "list");
        bsp.setCustomParam("sourcetype", dynamicObject.get("sourcetype"));
        this.getView().showForm(bsp);
    }

    /**
     * 数据模型打开
     *
     * @param pkId 数据模型表单主键
     */
    public void showAgentDataModelBill(Object pkId) {
        FormShowParameter bsp = new FormShowParameter();
        // The detail form receives a data map holding id, isNew=false and name, plus datamodelId
        // as a separate param with the same key value.
        Map<String, Object> data = new HashMap<>(16);
        data.put("id", pkId);
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "cbi_agent_datamodel");
        String name = dynamicObject.getString("name");
        data.put("isNew", false);
        bsp.setCaption(name);
        data.put("name", name);
        bsp.setCustomParam("data", data);
        bsp.setFormId(CBI_DATA_MODEL_DETAIL);
        bsp.setCustomParam("datamodelId", data.get("id"));
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bsp.setCustomParam("operate", OperationStatus.VIEW.name());
        bsp.setCustomParam("status", "view");
        this.getView().showForm(bsp);
    }

    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
        // Binds each list to its provider: billlistap uses BillListDataProvider for agents,
        // billlistap2 uses BillListDataProvider2 for data models, and billlistap1 uses
        // BillListDataProvider1 for data sources. These providers supply the permission filtering,
        // the eight-row cap and the picture URLs.
        BillList billList = this.getControl(CARD_FLEX_AGENT);
        BillList billList2 = this.getControl(CARD_FLEX_AGENT_DATA_MODEL);
        billList2.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            @Override
            public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
                args.setListDataProvider(new BillListDataProvider2());
            }
        });

        billList.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            @Override
            public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
                args.setListDataProvider(new BillListDataProvider());
            }
        });

        BillList billList1 = this.getControl("billlistap1");
        billList1.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            @Override
            public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
                args.setListDataProvider(new BillListDataProvider1());
            }
        });

    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        // Works from the source list's current selection, whose key is cast to Long and looked up
        // in cbi_datasource. Only a click on the "name" field with a found record opens the bill,
        // in view mode, using the same page-id scheme as showDataSourceBill.
        String filedName = hyperLinkClickEvent.getFieldName();
        HyperLinkClickEvent clickEvent = hyperLinkClickEvent;
        BillList billList = (BillList) clickEvent.getSource();
        ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
        long pkId = (Long) selectedRow.getPrimaryKeyValue();
        DynamicObject rowData = BusinessDataServiceHelper.loadSingle(pkId, "cbi_datasource");
        if ("name".equals(filedName) && rowData != null) {
            BillShowParameter bsp = new BillShowParameter();
            bsp.setPkId(pkId);
            bsp.setFormId("cbi_datasource");
            bsp.setPageId(getBillPageId(this.getView(), bsp.getFormId(), bsp.getPkId() + ""));
            String name = rowData.getString("name");
            bsp.setCaption(name);
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bsp.setStatus(OperationStatus.VIEW);
            bsp.setCustomParam("status", "view");
            this.getView().showForm(bsp);
        }
    }

    /**
     * Joins form id, host page id and record key. For example, form "cbi_datasource", page "P1"
     * and key 42 give "cbi_datasourceP1_42".
     */
    public static String getBillPageId(IFormView targetView, String formId, String billPkid) {
        return formId + targetView.getPageId() + "_" + billPkid;
    }

    /**
     * 智能体列表 BillListDataProvider
     */
    public static class BillListDataProvider extends ListDataProvider {

        /**
         * Appends the current user's view-permission filter for cbi_agent_base to the base
         * filters. It starts a new list when the base returns null.
         */
        @Override
        public List<QFilter> getQFilters() {
            Long currUserId = RequestContext.get().getCurrUserId();
            List<QFilter> qFilters = super.getQFilters();
            if (qFilters == null) {
                qFilters = new ArrayList<>(2);
            }
            PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
            QFilter chatbiFilter = permissionService.getViewPermFilter(RequestContext.get().getCurrUserId(), "chatbi", "cbi_agent_base");
            qFilters.add(chatbiFilter);
            return qFilters;
        }

        /**
         * A non-admin without the given permission item on cbi_agent_base gets a request for zero
         * rows. Otherwise the limit is capped at eight (limit 20 requests 8, limit 5 requests 5),
         * and each stored picturefield value is replaced by the URL AgentPhotoService builds from
         * it.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            long currUserId = RequestContext.get().getCurrUserId();
            boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
            if (!adminUser && !checkPermission("cbi_agent_base", "47150e89000000ac")) {
                return super.getData(0, 0);
            }
            DynamicObjectCollection rows = super.getData(start, Math.min(limit, 8));
            rows.forEach(dynamicObject -> dynamicObject.set("picturefield", AgentPhotoService.getPhotoUrl(dynamicObject.getString("picturefield"))));
            return rows;
        }
    }

    /**
     * 数据模型列表 BillListDataProvider2
     */
    public static class BillListDataProvider2 extends ListDataProvider {

        /**
         * Appends the current user's view-permission filter for cbi_agent_datamodel to the list
         * returned by the base provider.
         */
        @Override
        public List<QFilter> getQFilters() {
            Long currUserId = RequestContext.get().getCurrUserId();
            List<QFilter> qFilters = super.getQFilters();
            PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
            QFilter chatbiFilter = permissionService.getViewPermFilter(RequestContext.get().getCurrUserId(), "chatbi", CBI_DATA_MODEL);
            qFilters.add(chatbiFilter);
            return qFilters;
        }

        /**
         * Applies the same permission gate and eight-row cap as the agent provider. Rows with a
         * blank picturefield and a non-null modeltype get an icon URL from MODEL_AVATAR_MAP. The
         * URL is set on the row for this response and also recorded by key.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            long currUserId = RequestContext.get().getCurrUserId();
            boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
            if (!adminUser && !checkPermission(CBI_DATA_MODEL, "47150e89000000ac")) {
                return super.getData(0, 0);
            }
            DynamicObjectCollection rows = super.getData(start, Math.min(limit, 8));
            Map<Long, String> avatarUpdateMap = new HashMap<>(rows.size());
            rows.stream().filter(dynamicObject -> StringUtils.isBlank(dynamicObject.getString("picturefield"))).forEach(dynamicObject -> {
                String type = dynamicObject.getString(MODEL_TYPE);
                if (type != null) {
                    String url = CbiUtils.getHost() + DATASOURCE_PATH + MODEL_AVATAR_MAP.get(type);
                    avatarUpdateMap.put((Long) dynamicObject.getPkValue(), url);
                    dynamicObject.set("picturefield", url);
                }
            });
            // The recorded URLs are written back through freshly loaded records and saved, so
            // those models have a stored picture on the next load and are skipped by the blank
            // filter.
            if (avatarUpdateMap.size() > 0) {
                Object[] pkValueArray = avatarUpdateMap.keySet().toArray();
                DynamicObjectType dataModelType = BusinessDataServiceHelper.newDynamicObject("cbi_agent_datamodel").getDynamicObjectType();
                DynamicObject[] dataModels = BusinessDataServiceHelper.load(pkValueArray, dataModelType);
                Arrays.stream(dataModels).forEach(dynamicObject -> dynamicObject.set("picturefield", avatarUpdateMap.get((Long) dynamicObject.getPkValue())));
                SaveServiceHelper.save(dataModels);
            }
            return rows;
        }
    }

    /**
     * 数据源列表 BillListDataProvider1
     */
    public static class BillListDataProvider1 extends ListDataProvider {

        /**
         * Appends the current user's view-permission filter for cbi_datasource to the list
         * returned by the base provider.
         */
        @Override
        public List<QFilter> getQFilters() {
            Long currUserId = RequestContext.get().getCurrUserId();
            List<QFilter> qFilters = super.getQFilters();
            PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
            QFilter chatbiFilter = permissionService.getViewPermFilter(RequestContext.get().getCurrUserId(), "chatbi", "cbi_datasource");
            qFilters.add(chatbiFilter);
            return qFilters;
        }

        /**
         * Gates on the given permission item on cbi_datasource like the other providers. It always
         * requests eight rows from start, whatever limit is passed in. Each stored picture path is
         * prefixed with the host from CbiUtils.getHost, so the card can load it as a full URL.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            long currUserId = RequestContext.get().getCurrUserId();
            boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
            if (!adminUser && !checkPermission("cbi_datasource", "47150e89000000ac")) {
                return super.getData(0, 0);
            }
            DynamicObjectCollection rows = super.getData(start, 8);
            String host = CbiUtils.getHost();
            rows.forEach(dynamicObject -> {
                String pictureUrl = host + dynamicObject.getString("picture");
                dynamicObject.set("picture", pictureUrl);
            });
            return rows;
        }
    }

    @Override
    public void createListColumns(BeforeCreateListColumnsArgs beforeCreateListColumnsArgs) {
        // Reads the source key and the column list but changes neither, so each list keeps the
        // columns its own definition provides.
        Control src = (Control) beforeCreateListColumnsArgs.getSource();
        String key = src.getKey();
        List<ListColumn> listColumns = beforeCreateListColumnsArgs.getListColumns();
    }

    /**
     * 创建ListColumn
     *
     * @param key key
     * @param caption caption
     * @param colIndex colIndex
     * @return ListColumn
     */
    private ListColumn createListColumn (String key, String caption, int colIndex) {
        // Uses the same key for the column key and the list field key. Sequence follows colIndex,
        // and width is fixed at 14% with the caption wrapped as a LocaleString.
        ListColumn col = new ListColumn();
        col.setCaption(new LocaleString(caption));
        col.setListFieldKey(key);
        col.setKey(key);
        col.setSeq(colIndex);
        col.setWidth(new LocaleString("14%"));
        return col;
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // A "clickOption" event, matched case-insensitively, is ignored when its args are null or
        // empty. Otherwise admin status is computed once and passed to the chosen action. Any
        // other event name refreshes flexpanelap3 and flexpanelap4.
        super.customEvent(e);
        String args = e.getEventArgs();
        String eventName = e.getEventName();
        if (CLICK_OPTION.equalsIgnoreCase(eventName)) {
            if (args == null || args.isEmpty()) {
                return;
            }
            long currUserId = RequestContext.get().getCurrUserId();
            boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
            switch (args) {
                case IMPORT_DATA:
                    importData(adminUser);
                    break;
                case CONFIG_DATA_MODEL:
                    configDataModel (adminUser);
                    break;
                case DEPLOY_AGENT:
                    deployAgent(adminUser);
                    break;
                case BEGIN_ASKING:
                    beginAsking();
                    break;
            }
        } else {
            this.getView().updateView("flexpanelap3");
            this.getView().updateView("flexpanelap4");
        }
    }

    private void initWorkFlowConfig () {
        // Runs the workflow defaults initialisation on CBIThreadUtils's executor, so data binding
        // does not wait for it. Any exception is caught and logged inside the task, so a failure
        // shows nothing on the page.
        CBIThreadUtils.execute(() -> {
            try {
                WorkflowDefaultInit.init ();
            } catch (Exception e) {
                logger.error("initWorkFlowConfig error", e);
            }
        });
    }

}
