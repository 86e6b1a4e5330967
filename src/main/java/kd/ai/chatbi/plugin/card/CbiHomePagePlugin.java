/*
 * Runs the ChatBI home page: it embeds the web chat page in an iframe, hands the H5 question page
 * address to a QR-code control, and shows two bill lists, one of datasets (billlistap1) and one of
 * themes (billlistap). initialize attaches this plugin to both lists, and beforeBindData then
 * installs a data provider for each list that adds a view-permission filter and caps the page
 * size. Clicks on panels, images, labels and buttons, and front-end "clickOption" events, lead to
 * the same actions: import a dataset, create a theme, toggle the asking panel, or refresh. Create
 * actions need either admin rights or the item passed to checkPermission for the current user in
 * the "chatbi" app, otherwise a tip is shown. Rows open as read-only bills in new main tabs, with
 * page ids built by getBillPageId.
 */
package kd.ai.chatbi.plugin.card;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.IFrame;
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
import kd.bos.list.IListColumn;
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
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Acts as the form plugin and also as the column-creation, before-bind and hyperlink listener for
 * both bill lists, so each callback tells the lists apart by the source control.
 */
public class CbiHomePagePlugin extends AbstractFormPlugin implements CreateListColumnsListener, BeforeBindDataListener, HyperLinkClickListener {
    private static final Log logger = LogFactory.getLog(CbiHomePagePlugin.class);
    private final static String GAI_CBI_THEME_SINGLEDATA = "gai_cbi_theme_singledata";
    /**
     * Custom event name that customEvent matches while ignoring case; the event payload then picks
     * one of the option codes below.
     */
    private final static String CLICK_OPTION = "clickOption";
    /**
     * Key of the custom control that gets the H5 page URL under the parameter "url".
     */
    private final static String CUSTOMCONTROL_QRCODE = "customcontrol_qrcode";
    //页面选项
    private final static String IMPORT_DATA = "1"; //导入数据
    private final static String DEPLOY_THEMES = "3"; //部署主题
    private final static String BEGIN_ASKING = "5"; //开启问答

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("cardflexpanelap1", "cardflexpanelap2");
        addClickListeners("flexpanelap53", "flexpanelap82", "labelap6", "imageap112", "labelap12", "flexpanelap211", "imageap51");
        addClickListeners("flexpanelap5", "labelap", "imageap11", "labelap1", "flexpanelap21");
        addClickListeners("flexpanelap531", "buttonap", "buttonap1", "imageap1121", "labelap61", "labelap121");
        addClickListeners("buttonap2");
    }

    @Override
    public void initialize() {
        super.initialize();
        // Both lists get the same three listeners; createListColumns and hyperLinkClick find the
        // list that raised the event from the event source.
        BillList billList = (BillList)this.getControl("billlistap1");
        billList.addCreateListColumnsListener(this);
        billList.addBeforeBindDataListener(this);
        billList.addHyperClickListener(this);
        BillList billList2 = (BillList)this.getControl("billlistap");
        billList2.addCreateListColumnsListener(this);
        billList2.addBeforeBindDataListener(this);
        billList2.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Uses the configured "webchat_path" if there is one, otherwise the bundled relative page.
        String webpath = ChatBiConfig.getConfigValue("webchat_path", "./kingdee/chatbi/webbi/webindex.html");
        IFrame iframe = (IFrame) this.getView().getControl("iframeap");
        iframe.setSrc(webpath);

        //加载二维码
        Map<String, String> customParams = new HashMap<>(2);
        customParams.put("url", getH5IndexPath());
        CustomControl customcontrol = (CustomControl) this.getView().getControl(CUSTOMCONTROL_QRCODE);
        // The lookup result is checked, so binding goes on when no QR control is returned.
        if (customcontrol != null) {
            customcontrol.setData(customParams);
        }
    }

    /**
     * 获取H5问答页面地址
     */
    private String getH5IndexPath() {
        // Builds the address from the JVM property domain.contextUrl: a trailing slash is added
        // when missing, so a base "X" becomes "X/mobile.html?form=chatbi_h5_index&authflag=0".
        String contextUrl = System.getProperty("domain.contextUrl");
        if (!contextUrl.endsWith("/")) {
            contextUrl += "/";
        }
        // A "{tenantCode}" placeholder in the base is replaced with the current request's tenant
        // id before the page suffix is added.
        if (contextUrl.contains("{tenantCode}")) {
            contextUrl = contextUrl.replace("{tenantCode}", RequestContext.get().getTenantId());
        }
        contextUrl = contextUrl + "mobile.html?form=chatbi_h5_index&authflag=0";
        return contextUrl;
    }

    /**
     * Checks the given permission item on the given entity for the current user in the "chatbi"
     * app, and logs both the user id and the result.
     */
    private static boolean checkPermission(String entityNumber, String permItemId) {
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = "chatbi";
        logger.info("CbiHomePagePlugin checkPermission currUserId:{}", currUserId);
        boolean permission = PermissionServiceHelper.checkPermission(currUserId, appId, entityNumber, permItemId);
        logger.info("CbiHomePagePlugin checkPermission result:{}", permission);
        return permission;
    }

    @Override
    public void click(EventObject evt) {
        // The key of the clicked control picks the action; the admin flag is worked out once here
        // and passed down so that admins skip the item check.
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        long currUserId = RequestContext.get().getCurrUserId();
        boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
        if (!StringUtils.equals(key, "cardflexpanelap1") && !StringUtils.equals(key, "cardflexpanelap2")) {
            if (Arrays.asList("flexpanelap53", "flexpanelap82", "labelap6", "imageap112", "labelap12", "flexpanelap211", "imageap51").contains(key)) {
                this.deployThemes(adminUser);
            } else if (Arrays.asList("flexpanelap5", "labelap", "imageap11", "labelap1", "flexpanelap21").contains(key)) {
                this.importData(adminUser);
            } else if (Arrays.asList("flexpanelap531", "buttonap1", "imageap1121", "labelap61", "labelap121").contains(key)) {
                this.beginAsking();
            } else if ("buttonap".equals(key)) {
                // Shows flexpanelap2 and swaps buttonap for buttonap1; beginAsking undoes this.
                this.getView().setVisible(true, new String[]{"flexpanelap2"});
                this.getView().setVisible(false, new String[]{"buttonap"});
                this.getView().setVisible(true, new String[]{"buttonap1"});
            } else if ("buttonap2".equals(key)) {
                // Refreshes this page's view and then, through the iframe control's view,
                // refreshes the same page id and pushes a view update.
                String pageId = this.getView().getPageId();
                this.getView().getView(pageId).invokeOperation("refresh");
                IFrame iframeap = (IFrame)this.getControl("iframeap");
                iframeap.getView().getView(pageId).invokeOperation("refresh");
                iframeap.getView().updateView();
            }
        } else {
            // The two card panels open the row currently selected in the theme list; with no
            // selection nothing opens, and the selection is cleared either way so the next click
            // needs a new selection.
            BillList list = (BillList)this.getControl("billlistap");
            ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
            if (listSelectedRow != null) {
                Object pkId = listSelectedRow.getPrimaryKeyValue();
                this.showBill(pkId);
            }

            list.selectRows(new int[0]);
        }

    }

    private void beginAsking() {
        // Hides flexpanelap2 and shows buttonap instead of buttonap1, the reverse of the buttonap
        // branch in click.
        this.getView().setVisible(false, new String[]{"flexpanelap2"});
        this.getView().setVisible(true, new String[]{"buttonap"});
        this.getView().setVisible(false, new String[]{"buttonap1"});
    }

    private void importData(boolean adminUser) {
        // Opens the dataset list in a new main tab and passes isNewAdd="True" as a custom
        // parameter; a user who is not an admin and lacks the item gets a tip instead.
        if (adminUser || checkPermission("gai_cbi_dataset", "47156aff000000ac")) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("gai_cbi_dataset");
            showParameter.setCustomParam("isNewAdd", "True");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification("您没有新增数据集权限操作");
        }
    }

    private void deployThemes(boolean adminUser) {
        // Opens the theme bill form in a new main tab with no primary key set, after the same
        // admin-or-item check that importData uses.
        if (adminUser || checkPermission("gai_cbi_theme_singledata", "47156aff000000ac")) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("gai_cbi_theme_singledata");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        } else {
            this.getView().showTipNotification("您没有新增主题权限操作");
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
    }

    public void showBill(Object pkId) {
        // Loads the theme record first because its "name" becomes the tab caption; the bill then
        // opens in VIEW status, with a custom "status"="view" parameter as well.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "gai_cbi_theme_singledata");
        BillShowParameter bsp = new BillShowParameter();
        bsp.setPkId(pkId);
        bsp.setFormId("gai_cbi_theme_singledata");
        // Opening the same record again from this page gives the same page id.
        bsp.setPageId(CbiHomePagePlugin.getBillPageId(this.getView(), bsp.getFormId(), bsp.getPkId() + ""));
        String name = dynamicObject.getString("name");
        bsp.setCaption(name);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bsp.setStatus(OperationStatus.VIEW);
        bsp.setCustomParam("status", "view");
        this.getView().showForm(bsp);
    }

    /**
     * Installs the providers each time binding starts: the theme list gets BillListDataProvider2
     * and the dataset list gets BillListDataProvider.
     */
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
        BillList billList = (BillList)this.getControl("billlistap1");
        BillList billList2 = (BillList)this.getControl("billlistap");
        billList2.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
                args.setListDataProvider(new CbiHomePagePlugin.BillListDataProvider2());
            }
        });
        billList.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
                args.setListDataProvider(new CbiHomePagePlugin.BillListDataProvider());
            }
        });
    }

    /**
     * Reads the current selected row of whichever list raised the click, loads that key as a
     * gai_cbi_dataset record, and opens it read-only in a new tab only when the clicked field is
     * "name" and a record was found.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String filedName = hyperLinkClickEvent.getFieldName();
        HyperLinkClickEvent clickEvent = hyperLinkClickEvent;
        BillList billList = (BillList)clickEvent.getSource();
        ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
        // The unboxing cast expects the primary key to be a Long.
        long pkId = (Long)selectedRow.getPrimaryKeyValue();
        DynamicObject rowData = BusinessDataServiceHelper.loadSingle(pkId, "gai_cbi_dataset");
        if ("name".equals(filedName) && rowData != null) {
            BillShowParameter bsp = new BillShowParameter();
            bsp.setPkId(pkId);
            bsp.setFormId("gai_cbi_dataset");
            bsp.setPageId(CbiHomePagePlugin.getBillPageId(this.getView(), bsp.getFormId(), bsp.getPkId() + ""));
            String name = rowData.getString("name");
            bsp.setCaption(name);
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bsp.setStatus(OperationStatus.VIEW);
            bsp.setCustomParam("status", "view");
            this.getView().showForm(bsp);
        }

    }

    /**
     * Joins the form id, the host page id and the key, so "gai_cbi_dataset", host "P1" and key 100
     * give "gai_cbi_datasetP1_100".
     */
    public static String getBillPageId(IFormView targetView, String formId, String billPkid) {
        return formId + targetView.getPageId() + "_" + billPkid;
    }

    /**
     * Supplies rows to the dataset list.
     */
    public static class BillListDataProvider extends ListDataProvider {
        public BillListDataProvider() {
        }

        @Override
        public List<QFilter> getQFilters() {
            Long currUserId = RequestContext.get().getCurrUserId();
            List<QFilter> qFilters = super.getQFilters();
            if (qFilters == null) {
                qFilters = new ArrayList<>();
            }

            // Adds the user's gai_cbi_dataset view-permission filter to the base filters, and
            // starts a new list when the base returns null.
            PermissionService permissionService = (PermissionService) ServiceFactory.getService(PermissionService.class);
            QFilter chatbiFilter = permissionService.getViewPermFilter(RequestContext.get().getCurrUserId(), "chatbi", "gai_cbi_dataset");
            qFilters.add(chatbiFilter);
            return qFilters;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            long currUserId = RequestContext.get().getCurrUserId();
            boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
            // Admins and holders of the item get the requested page, limited to 8 rows, so a limit
            // of 20 fetches 8; everyone else gets the base result for start 0 and limit 0.
            if (adminUser || CbiHomePagePlugin.checkPermission("gai_cbi_dataset", "47150e89000000ac")) {
                return super.getData(start, Math.min(limit, 8));
            } else {
                DynamicObjectCollection dynamicObjectList = super.getData(0, 0);
                return dynamicObjectList;
            }
        }
    }

    /**
     * Works the same way as BillListDataProvider, but for the theme entity and with a 4-row cap.
     */
    public static class BillListDataProvider2 extends ListDataProvider {
        public BillListDataProvider2() {
        }

        @Override
        public List<QFilter> getQFilters() {
            Long currUserId = RequestContext.get().getCurrUserId();
            List<QFilter> qFilters = super.getQFilters();
            if (qFilters == null) {
                qFilters = new ArrayList<>();
            }
            PermissionService permissionService = (PermissionService) ServiceFactory.getService(PermissionService.class);
            QFilter chatbiFilter = permissionService.getViewPermFilter(RequestContext.get().getCurrUserId(), "chatbi", "gai_cbi_theme_singledata");
            qFilters.add(chatbiFilter);
            return qFilters;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            long currUserId = RequestContext.get().getCurrUserId();
            boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
            if (adminUser || CbiHomePagePlugin.checkPermission("gai_cbi_theme_singledata", "47150e89000000ac")) {
                // With a requested limit of 10, Math.min gives 4 rows.
                return super.getData(start, Math.min(limit, 4));
            } else {
                DynamicObjectCollection dynamicObjectList = super.getData(0, 0);
                return dynamicObjectList;
            }
        }
    }

    /**
     * Adds no columns to the dataset list; the theme list gets "name" and "desc" columns with
     * Chinese captions, both given sequence 0.
     */
    public void createListColumns(BeforeCreateListColumnsArgs beforeCreateListColumnsArgs) {
        Control src = (Control)beforeCreateListColumnsArgs.getSource();
        String ctrlKey = src.getKey();
        List<IListColumn> columns = beforeCreateListColumnsArgs.getListColumns();
        if ("billlistap1".equals(ctrlKey)) {
        } else if ("billlistap".equals(ctrlKey)) {
            columns.add(this.createListColumn("name", "主题名称", 0));
            columns.add(this.createListColumn("desc", "主题描述", 0));
        }

    }

    /**
     * Uses the same key for the list field and for the column, and fixes the width at 14%.
     */
    private ListColumn createListColumn(String key, String caption, int colIndex) {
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
        super.customEvent(e);
        String args = e.getEventArgs();
        String eventName = e.getEventName();
        // An empty or null payload is ignored; otherwise the admin flag is worked out as in click.
        if (CLICK_OPTION.equalsIgnoreCase(eventName)) {
            if (args == null || args.isEmpty()) {
                return;
            }
            long currUserId = RequestContext.get().getCurrUserId();
            boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
            // Matches the payload against the option codes "1", "3" and "5"; any other code falls
            // to default and does nothing.
            switch (args) {
                case IMPORT_DATA:
                    importData(adminUser);
                    break;
                case DEPLOY_THEMES:
                    deployThemes(adminUser);
                    break;
                case BEGIN_ASKING:
                    beginAsking();
                    break;
                default:
                    break;
            }
        } else {
            // Any event other than clickOption only refreshes the flexpanelap3 and flexpanelap4
            // panels.
            this.getView().updateView("flexpanelap3");
            this.getView().updateView("flexpanelap4");
        }
    }
}
