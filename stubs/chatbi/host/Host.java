// Stand-in for the host platform (engine side, not kd.bos API): opens forms and dispatches the user's actions.
package chatbi.host;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormModel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The host side of the stand-in: opens forms from their form files and fires the plug-ins' events in the
 * host's order, runs operations, closes views with the parent's callback, and fires the user's actions
 * (click, toolbar item, entry row, cell, tab, confirmation answer, F7 pick, upload, list selection).
 *
 * <p>Open order: preOpenForm, loadCustomControlMetas, initialize, registerListener, getEntityType, then
 * createNewData + afterCreateNewData (or the bill row loaded by primary key + loadData), beforeBindData,
 * the lists bound (setFilter, data provider, rows), afterBindData.
 *
 * <p>Tests: {@code Host.reset(); Db.load(json); FormView v = Host.open("form_id", params);} then
 * {@code Host.click(v, "btnok")}, {@code Host.operate(v, "save")}, {@code v.getModel().getValue(..)},
 * {@code v.getMessages()}, {@code v.getReturnData()}, {@code Host.lastOpened()} ...
 */
public final class Host {
    private static final Map<String, FormView> VIEWS = new LinkedHashMap<>();
    private static final List<FormView> OPENED = new ArrayList<>();
    private static int pages;
    /** What a click's handlers asked of the client (a tab page shown): it answers once the click is done. */
    private static final List<Runnable> CLIENT = new ArrayList<>();
    private static int clicking;
    /** Where the host echoes what the user would see (opened/closed forms, messages); null = silent. */
    public static PrintStream out;

    static {
        Settings.applySystemProperties();
    }

    private Host() {
    }

    /** Empties the database (tables made again from the entity files) and forgets every view. */
    public static synchronized void reset() {
        Db.reset();
        kd.bos.mutex.DataMutex.releaseAll();
        VIEWS.clear();
        OPENED.clear();
        pages = 0;
        Settings.applySystemProperties();
    }

    // ---- opening

    /** A data entity, map or list as JSON objects and arrays of its values; numbers keep their type (a Long stays a Long). */
    private static Object plain(Object v) {
        if (v instanceof DynamicObject) {
            com.alibaba.fastjson.JSONObject m = new com.alibaba.fastjson.JSONObject(true);
            for (String key : ((DynamicObject) v).keys()) {
                m.put(key, plain(((DynamicObject) v).get(key)));
            }
            return m;
        }
        if (v instanceof Map) {
            com.alibaba.fastjson.JSONObject m = new com.alibaba.fastjson.JSONObject(true);
            ((Map<?, ?>) v).forEach((k, o) -> m.put(String.valueOf(k), plain(o)));
            return m;
        }
        if (v instanceof Collection) {
            com.alibaba.fastjson.JSONArray l = new com.alibaba.fastjson.JSONArray();
            ((Collection<?>) v).forEach(o -> l.add(plain(o)));
            return l;
        }
        return v == null || v instanceof Number || v instanceof CharSequence || v instanceof Boolean || v instanceof java.util.Date
                || v instanceof Enum ? v : com.alibaba.fastjson.JSON.toJSON(v);
    }

    /** The show parameter a form is opened with: a bill's or a list's when its form file says so. */
    public static FormShowParameter parameter(String formId) {
        Forms.Form form = Forms.get(formId);
        FormShowParameter p;
        if (form != null && "bill".equals(form.kind)) {
            p = new BillShowParameter();
        } else if (form != null && "list".equals(form.kind)) {
            p = new ListShowParameter();
            ((ListShowParameter) p).setBillFormId(form.entity);
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        return p;
    }

    /** Opens a form by id with custom parameters (no parent). */
    public static FormView open(String formId, Map<String, Object> customParams) {
        FormShowParameter p = parameter(formId);
        if (customParams != null) {
            p.setCustomParams(customParams);
        }
        return show(null, p);
    }

    /** Opens a bill by primary key (status EDIT). */
    public static FormView openBill(String formId, Object pkId) {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(formId);
        p.setPkId(pkId);
        p.setStatus(OperationStatus.EDIT);
        return show(null, p);
    }

    /** Opens the list of a bill entity. */
    public static FormView openList(String billFormId) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(billFormId);
        return show(null, p);
    }

    /** Opens a form from a show parameter; parent may be null. An open page id is activated again. */
    public static FormView show(FormView parent, FormShowParameter p) {
        if (p.getPageId() != null && VIEWS.containsKey(p.getPageId())) {
            FormView current = VIEWS.get(p.getPageId());
            if (p.getOpenStyle().getShowType() != kd.bos.form.ShowType.InCurrentForm) {
                return current;
            }
            // shown in the current form: the new form takes the page (and the parent) of the one it replaces
            current.setClosed(true);
            VIEWS.remove(current.getPageId());
            echo("replaced " + current);
            parent = (FormView) current.getParentView();
        }
        if (parent != null && p.getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer && p.getOpenStyle().getTargetKey() != null) {
            // a container shows one page: the new one replaces the page shown there before
            for (FormView old : new ArrayList<>(OPENED)) {
                if (old.getParentView() == parent && !old.isClosed() && p.getOpenStyle().getTargetKey().equals(
                        old.getFormShowParameter().getOpenStyle().getTargetKey())) {
                    old.setClosed(true);
                    VIEWS.remove(old.getPageId());
                    echo("replaced " + old);
                }
            }
        }
        String formId = p.getFormId();
        Forms.Form form = Forms.get(formId);
        if (p instanceof ListShowParameter && (form == null || !"list".equals(form.kind))) {
            form = Forms.listOf(((ListShowParameter) p).getBillFormId());
            formId = form != null ? form.id : ((ListShowParameter) p).getBillFormId();
        }
        String kind = form != null ? form.kind : p instanceof ListShowParameter ? "list"
                : p instanceof BillShowParameter && Meta.type(formId) != null ? "bill" : "form";
        FormView view = "list".equals(kind) ? new ListView() : "bill".equals(kind) ? new BillView() : new FormView();
        String pageId = p.getPageId() != null ? p.getPageId() : formId + "#" + (++pages);
        p.setPageId(pageId);
        if (parent != null) {
            p.setParentPageId(parent.getPageId());
        }
        String entity = form != null ? form.entity : "bill".equals(kind) ? formId : null;
        if (view instanceof ListView) {
            String listed = p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null
                    ? ((ListShowParameter) p).getBillFormId() : form != null ? form.entity : null;
            ((ListView) view).setBillFormId(listed);
            entity = null;
        }
        // custom parameters reach the page as JSON, as in the host: a data entity arrives as a JSON object of its values
        // (a map or list arrives as a JSON object or array), an enum as its name
        p.getCustomParams().replaceAll((k, v) -> v instanceof Enum ? ((Enum<?>) v).name()
                : v instanceof DynamicObject || v instanceof Map && !(v instanceof com.alibaba.fastjson.JSONObject)
                || v instanceof List && !(v instanceof com.alibaba.fastjson.JSONArray) ? plain(v) : v);
        view.init(formId, pageId, form, p, parent);
        if (form != null) {
            for (String className : form.plugins) {
                AbstractFormPlugin plugin = newPlugin(className);
                plugin.setView(view);
                view.getPlugins().add(plugin);
            }
        }
        view.setModel(new FormModel(view, entity, form != null ? form.entries : null));
        VIEWS.put(pageId, view);
        OPENED.add(view);
        if (parent != null) {
            parent.getChildren().add(view);
        }
        echo("opened " + view + (parent != null ? " from " + parent : "") + (form == null ? " (no form file)" : ""));

        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p, p);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.preOpenForm(pre);
        }
        if (pre.isCancel()) {
            VIEWS.remove(pageId);
            view.setClosed(true);
            echo("open cancelled: " + view);
            return view;
        }
        view.setStatus(p.getStatus());
        LoadCustomControlMetasArgs metas = new LoadCustomControlMetasArgs(p, new ArrayList<>());
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.loadCustomControlMetas(metas);
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.initialize();
        }
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.registerListener(e);
        }
        // the model's entity type, which a plug-in may replace (after its custom controls are loaded)
        GetEntityTypeEventArgs typeArgs = new GetEntityTypeEventArgs(view, entity != null ? Meta.type(entity) : null);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.getEntityType(typeArgs);
        }
        if (typeArgs.getNewEntityType() != null) {
            view.getModel().setEntityType(typeArgs.getNewEntityType());
        }
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        if (saved(pk) && entity != null) {
            loadBill(view, pk);
        } else {
            newData(view);
        }
        bind(view);
        return view;
    }

    /** Whether a primary key names a saved row (it is neither null nor 0). */
    private static boolean saved(Object pk) {
        return pk != null && !"0".equals(String.valueOf(pk));
    }

    private static AbstractFormPlugin newPlugin(String className) {
        try {
            return (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("plug-in " + className + ": " + ex, ex);
        }
    }

    private static void loadBill(FormView view, Object pk) {
        FormModel model = view.getModel();
        DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, model.getEntityId());
        model.setDataEntity(row);
        LoadDataEventArgs args = new LoadDataEventArgs(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.loadData(args);
        }
    }

    private static void newData(FormView view) {
        BizDataEventArgs args = new BizDataEventArgs(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.createNewData(args);
        }
        if (args.getDataEntity() instanceof DynamicObject) {
            view.getModel().setDataEntity((DynamicObject) args.getDataEntity());
        } else {
            view.getModel().createNewData();
        }
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterCreateNewData(e);
        }
    }

    private static void bind(FormView view) {
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforeBindData(e);
        }
        if (view instanceof ListView) {
            ((ListView) view).getBillList();
        }
        if (view.getForm() != null) {
            // the lists the form file names are shown with the form
            view.getForm().controls.forEach((k, v) -> {
                if (v.startsWith("BillList")) {
                    view.getControl(k);
                }
            });
        }
        for (Control c : new ArrayList<>(view.getControls().values())) {
            if (c instanceof BillList) {
                bindList(view, (BillList) c);
            }
        }
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterBindData(e);
        }
        for (Control c : new ArrayList<>(view.getControls().values())) {
            if (c instanceof kd.bos.form.control.TreeMenu && ((kd.bos.form.control.TreeMenu) c).getNodes().isEmpty()) {
                ((kd.bos.form.control.TreeMenu) c).addNodes(menuNodes(view.getFormShowParameter().getAppId()));
            }
        }
        for (Control c : new ArrayList<>(view.getControls().values())) {
            if (c instanceof EntryGrid) {
                for (int row = 0; row < view.getModel().getEntryRowCount(c.getKey()); row++) {
                    packageData(view, c.getKey(), row);
                }
            }
        }
        view.getModel().setDataChanged(false);
    }

    /** The navigation menu of an app: its bos_appmenu rows as tree nodes, a row under the menu its "parent" names. */
    private static List<kd.bos.entity.tree.TreeMenuNode> menuNodes(String appId) {
        Map<String, kd.bos.entity.tree.TreeMenuNode> nodes = new LinkedHashMap<>();
        for (kd.bos.entity.AppMenuInfo m : kd.bos.entity.AppMetadataCache.getAppMenusInfoByAppId(appId)) {
            kd.bos.entity.tree.TreeMenuNode node = new kd.bos.entity.tree.TreeMenuNode(m.getId(), m.getName());
            node.setChildren(new ArrayList<>());
            nodes.put(m.getId(), node);
        }
        List<kd.bos.entity.tree.TreeMenuNode> top = new ArrayList<>();
        Map<String, String> parents = new LinkedHashMap<>();
        for (DynamicObject r : nodes.isEmpty() ? new ArrayList<DynamicObject>() : kd.bos.servicehelper.QueryServiceHelper.query("bos_appmenu", "id,parent", new QFilter[]{new QFilter("id", "in", new ArrayList<>(nodes.keySet()))})) {
            parents.put(String.valueOf(r.get("id")), String.valueOf(r.get("parent")));
        }
        nodes.forEach((id, node) -> {
            kd.bos.entity.tree.TreeMenuNode parent = nodes.get(parents.get(id));
            (parent == null ? top : parent.getChildren()).add(node);
        });
        return top;
    }

    /**
     * The grid of an entry packs a row for the client: packageData on the grid's listeners, once for each
     * field of the row that has an editor in the form file (the editor is the event's source).
     */
    public static void packageData(FormView view, String entry, int row) {
        Control grid = view.getControls().get(entry);
        if (!(grid instanceof EntryGrid) || view.getForm() == null) {
            return;
        }
        List<kd.bos.form.events.PackageDataListener> listeners = grid.getListeners(kd.bos.form.events.PackageDataListener.class);
        kd.bos.dataentity.entity.DynamicObjectCollection rows = view.getModel().getEntryEntity(entry);
        if (listeners.isEmpty() || row < 0 || row >= rows.size()) {
            return;
        }
        DynamicObject r = rows.get(row);
        for (IDataEntityProperty p : r.getDataEntityType().getProperties()) {
            if (view.getForm().controls.containsKey(p.getName())) {
                kd.bos.entity.datamodel.events.PackageDataEvent e =
                        new kd.bos.entity.datamodel.events.PackageDataEvent(view.getControl(p.getName()), r, row, r.get(p.getName()));
                listeners.forEach(l -> l.packageData(e));
            }
        }
    }

    /** Binds a list control: its listeners, the list plug-ins' filter and data provider, then the rows. */
    public static void bindList(IFormView view, BillList list) {
        FormView v = (FormView) view;
        boolean main = v instanceof ListView && list.getKey().equals(ListView.LIST_KEY);
        if (main && list.getEntityId() == null) {
            list.setEntityId(((ListView) v).getBillFormId());
        }
        for (BeforeBindDataListener l : list.getListeners(BeforeBindDataListener.class)) {
            l.beforeBindData(new BeforeBindDataEvent(list));
        }
        BeforeCreateListColumnsArgs columns = new BeforeCreateListColumnsArgs(list, list.getColumns());
        for (CreateListColumnsListener l : list.getListeners(CreateListColumnsListener.class)) {
            l.createListColumns(columns);
        }
        List<QFilter> filters = new ArrayList<>();
        if (main && v.getFormShowParameter() instanceof ListShowParameter) {
            ListShowParameter lp = (ListShowParameter) v.getFormShowParameter();
            if (lp.getListFilterParameter().getFilter() != null) {
                filters.add(lp.getListFilterParameter().getFilter());
            }
            filters.addAll(lp.getListFilterParameter().getQFilters());
        }
        if (list.getQueryFilterParameter().getFilter() != null) {
            filters.add(list.getQueryFilterParameter().getFilter());
        }
        filters.addAll(list.getQueryFilterParameter().getQFilters());
        filters.addAll(list.getClientQueryFilterParameter().getQFilters());
        BeforeCreateListDataProviderArgs providerArgs = new BeforeCreateListDataProviderArgs(list);
        if (main) {
            SetFilterEvent filter = new SetFilterEvent(list, filters);
            listPlugins(v).forEach(plugin -> plugin.setFilter(filter));
            filters = filter.getQFilters();
            listPlugins(v).forEach(plugin -> plugin.beforeCreateListDataProvider(providerArgs));
        }
        for (CreateListDataProviderListener l : list.getListeners(CreateListDataProviderListener.class)) {
            l.createListDataProvider(providerArgs);
        }
        ListDataProvider provider = providerArgs.getListDataProvider() instanceof ListDataProvider
                ? (ListDataProvider) providerArgs.getListDataProvider() : new ListDataProvider();
        provider.init(list.getEntityId(), filters);
        // the stand-in shows one page that holds every row
        list.setRows(provider.getData(0, Integer.MAX_VALUE));
        list.selectRows();
    }

    /** The list plug-ins of a view. */
    private static List<AbstractListPlugin> listPlugins(IFormView view) {
        List<AbstractListPlugin> plugins = new ArrayList<>();
        for (AbstractFormPlugin plugin : ((FormView) view).getPlugins()) {
            if (plugin instanceof AbstractListPlugin) {
                plugins.add((AbstractListPlugin) plugin);
            }
        }
        return plugins;
    }

    /** Makes the control of a key: a plug-in's onGetControl, else the class the form file names, else Control. */
    public static Control createControl(FormView view, String key) {
        OnGetControlArgs args = new OnGetControlArgs(view, key);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.onGetControl(args);
        }
        Control c = args.getControl();
        if (c == null) {
            String name = view.getForm() != null ? view.getForm().controls.get(key) : null;
            if (name == null && view instanceof ListView && ListView.LIST_KEY.equals(key)) {
                name = "BillList";
            }
            // "BillList <entityId>": a list of that entity inside the form
            String[] parts = name == null ? new String[0] : name.split("\\s+");
            c = name == null ? new Control() : newControl(parts[0]);
            if (c instanceof BillList && parts.length > 1) {
                ((BillList) c).setEntityId(parts[1]);
            }
        }
        c.bind(key, view);
        return c;
    }

    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.",
        "kd.bos.form.container.", "kd.bos.ext.form.control.", "kd.bos.form.chart.", "kd.bos.form.cardentry.",
        "kd.bos.list.", "kd.bos.form.control.grid."};

    private static Control newControl(String name) {
        List<String> tried = new ArrayList<>();
        for (String pkg : name.contains(".") ? new String[]{""} : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + name).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException ex) {
                tried.add(pkg + name);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("control " + name + ": " + ex, ex);
            }
        }
        throw new IllegalStateException("no control class " + tried);
    }

    // ---- views

    /** The open view of a page id, or null. */
    public static FormView view(String pageId) {
        return VIEWS.get(pageId);
    }

    /** Every view opened since the last reset, in order (closed ones included). */
    public static List<FormView> opened() {
        return new ArrayList<>(OPENED);
    }

    /** The view opened last, or null. */
    public static FormView lastOpened() {
        return OPENED.isEmpty() ? null : OPENED.get(OPENED.size() - 1);
    }

    /** The view the user is on: the one opened last that is still open, or null. */
    public static FormView active() {
        for (int i = OPENED.size() - 1; i >= 0; i--) {
            if (!OPENED.get(i).isClosed()) {
                return OPENED.get(i);
            }
        }
        return null;
    }

    /** Closes a view: beforeClosed (may cancel), then the parent's closedCallBack with the returned data. */
    public static void close(FormView view) {
        if (view.isClosed()) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(view);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforeClosed(before);
        }
        if (before.isCancel()) {
            echo("close cancelled: " + view);
            return;
        }
        view.setClosed(true);
        VIEWS.remove(view.getPageId());
        echo("closed " + view + (view.isDataReturned() ? ", returned " + Text.of(view.getReturnData()) : ""));
        for (FormView child : new ArrayList<>(OPENED)) {
            if (child.getParentView() == view && !child.isClosed()
                    && child.getFormShowParameter().getOpenStyle().getShowType() == kd.bos.form.ShowType.InContainer) {
                close(child);
            }
        }
        CloseCallBack callBack = view.getFormShowParameter().getCloseCallBack();
        if (callBack != null && callBack.getPlugin() != null) {
            ClosedCallBackEvent evt = new ClosedCallBackEvent(view, callBack.getActionId(), view.getReturnData());
            call(callBack.getPlugin(), "closedCallBack", ClosedCallBackEvent.class, evt);
        }
    }

    private static void call(Object target, String method, Class<?> argType, Object arg) {
        if (target instanceof AbstractFormPlugin && method.equals("closedCallBack")) {
            ((AbstractFormPlugin) target).closedCallBack((ClosedCallBackEvent) arg);
        } else if (target instanceof AbstractFormPlugin && method.equals("confirmCallBack")) {
            ((AbstractFormPlugin) target).confirmCallBack((MessageBoxClosedEvent) arg);
        } else {
            try {
                Method m = target.getClass().getMethod(method, argType);
                m.invoke(target, arg);
            } catch (java.lang.reflect.InvocationTargetException ex) {
                throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause() : new IllegalStateException(ex.getCause());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(method + " on " + target.getClass().getName() + ": " + ex, ex);
            }
        }
    }

    // ---- operations

    public static OperationResult operate(FormView view, String operateKey) {
        return operate(view, operateKey, null);
    }

    /** Runs an operation: beforeDoOperation (may cancel), the operation, afterDoOperation with its result. */
    public static OperationResult operate(FormView view, String operateKey, OperateOption option) {
        AbstractOperate op = "new".equals(operateKey) ? new New() : "refresh".equals(operateKey) ? new Refresh() : new FormOperate();
        op.init(operateKey, option, view);
        ListSelectedRowCollection selected = view instanceof ListView ? ((ListView) view).getSelectedRows() : new ListSelectedRowCollection();
        Map<String, String> vars = new LinkedHashMap<>();
        vars.put("source.operateKey", operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selected, vars);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.beforeDoOperation(before);
        }
        OperationResult result = new OperationResult();
        if (before.cancel) {
            result.setSuccess(false);
            result.setMessage(before.getCancelMessage());
            echo("operation " + operateKey + " cancelled" + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
            return result;
        }
        boolean close = false;
        try {
            close = run(view, operateKey, selected, result);
        } catch (RuntimeException ex) {
            result.addErrorInfo(new OperateErrorInfo(ex.getMessage()));
            view.record("error", String.valueOf(ex.getMessage()));
        }
        echo("operation " + operateKey + (result.isSuccess() ? " done" : " failed"));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        for (AbstractFormPlugin plugin : view.getPlugins()) {
            plugin.afterDoOperation(after);
        }
        if (close) {
            close(view);
        }
        return result;
    }

    /**
     * An operation whose type the form file names ("opTypes"): enable / disable (the enable field of the selected
     * list rows or of the bill, saved), newentry &lt;entry&gt; (a row at the end), insertentry &lt;entry&gt; (a row under
     * the selected one; a tree entry's new row gets an id and the selected row's id as pid, 0 at the top), donothing (the plug-ins do the work), save (the bill saved, as by save),
     * nexttab / prevtab &lt;tab&gt; (a wizard's next or previous page of the tab is picked), statusconvert &lt;field&gt; &lt;value&gt;
     * (the bill's status field takes the value and the bill is saved), exportentry &lt;entry&gt; [plug-in class] (see EntryExport).
     */
    private static void runType(FormView view, String[] type, String entity, ListSelectedRowCollection selected, OperationResult result) {
        FormModel model = view.getModel();
        switch (type[0]) {
            case "enable":
            case "disable":
                String flag = "enable".equals(type[0]) ? "1" : "0";
                if (view instanceof ListView) {
                    for (ListSelectedRow r : selected) {
                        DynamicObject row = BusinessDataServiceHelper.loadSingle(r.getPrimaryKeyValue(), entity);
                        row.set("enable", flag);
                        SaveServiceHelper.save(new DynamicObject[]{row});
                        result.getSuccessPkIds().add(r.getPrimaryKeyValue());
                    }
                    ((ListView) view).refresh();
                } else {
                    model.setValue("enable", flag);
                    SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity(true)});
                    result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
                }
                return;
            case "newentry":
                treeRow(model, type[1], model.createNewEntryRow(type[1]), 0L);
                return;
            case "donothing":
                return;
            case "nexttab":
            case "prevtab":
                ((kd.bos.form.container.Tab) view.getControl(type[1])).step("nexttab".equals(type[0]) ? 1 : -1);
                return;
            case "save":
                run(view, "save", selected, result);
                return;
            case "statusconvert":
                model.setValue(type[1], type[2]);
                run(view, "save", selected, result);
                return;
            case "exportentry":
                EntryExport.export(view, type[1], type.length > 2 ? type[2] : null);
                return;
            case "insertentry":
                int[] rows = ((EntryGrid) view.getControl(type[1])).getSelectRows();
                int at = rows.length > 0 ? rows[0] : model.getEntryRowCount(type[1]) - 1;
                model.createNewEntryRow(type[1], at + 1, null);
                treeRow(model, type[1], at + 1, at >= 0 ? model.getEntryRowEntity(type[1], at).getPkValue() : 0L);
                return;
            default:
                throw new IllegalArgumentException("unknown operation type in form file: " + type[0]);
        }
    }

    /** A new row of a tree entry (an entry with a pid field) gets its own id and its parent's (0 at the top). */
    private static void treeRow(FormModel model, String entry, int row, Object pid) {
        if (!entry.equals(model.entryFor("pid", false))) {
            return;
        }
        DynamicObject r = model.getEntryRowEntity(entry, row);
        if (!saved(r.getPkValue())) {
            r.set("id", Db.nextId());
        }
        model.setValue("pid", pid, row);
    }

    /** The operation's own work; true when the view is to close afterwards. */
    private static boolean run(FormView view, String key, ListSelectedRowCollection selected, OperationResult result) {
        FormModel model = view.getModel();
        String entity = view instanceof ListView ? ((ListView) view).getBillFormId() : model.getEntityId();
        String opType = view.getForm() != null ? view.getForm().opTypes.get(key) : null;
        if (opType != null) {
            runType(view, opType.split("\\s+"), entity, selected, result);
            return false;
        }
        switch (key.toLowerCase()) {
            case "save":
            case "submit":
                // a dynamic form (kind form) keeps its data to itself; bills write theirs
                if (!(view instanceof ListView) && entity != null && !(view.getForm() != null && "form".equals(view.getForm().kind))) {
                    DynamicObject data = model.getDataEntity(true);
                    SaveServiceHelper.save(new DynamicObject[]{data});
                    result.getSuccessPkIds().add(data.getPkValue());
                    Object number = data.getDataEntityType().getProperty("number") != null ? data.get("number") : data.get("billno");
                    result.getBillNos().put(data.getPkValue(), number == null ? null : String.valueOf(number));
                    model.setDataChanged(false);
                    view.setStatus(OperationStatus.EDIT);
                }
                return false;
            case "delete":
                if (entity != null) {
                    List<Object> pks = new ArrayList<>();
                    if (view instanceof ListView) {
                        for (ListSelectedRow r : selected) {
                            pks.add(r.getPrimaryKeyValue());
                        }
                    } else if (model.getDataEntity().getPkValue() != null) {
                        pks.add(model.getDataEntity().getPkValue());
                    }
                    // the bill numbers of the deleted rows (number or billno), as the host reports them
                    Map<String, String> nos = new LinkedHashMap<>();
                    MainEntityType type = Meta.type(entity);
                    String noField = type == null ? null : type.getProperty("number") != null ? "number" : type.getProperty("billno") != null ? "billno" : null;
                    if (noField != null && !pks.isEmpty()) {
                        for (DynamicObject r : kd.bos.servicehelper.QueryServiceHelper.query(entity, "id," + noField, new QFilter[]{new QFilter("id", "in", pks)})) {
                            nos.put(String.valueOf(r.get("id")), r.getString(noField));
                        }
                    }
                    if (!pks.isEmpty()) {
                        DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("id", "in", pks)});
                    }
                    result.getSuccessPkIds().addAll(pks);
                    for (Object pk : pks) {
                        result.getBillNos().put(pk, nos.getOrDefault(String.valueOf(pk), pk == null ? null : String.valueOf(pk)));
                    }
                    if (view instanceof ListView) {
                        ((ListView) view).refresh();
                    }
                }
                return false;
            case "new":
                if (view instanceof ListView) {
                    BillShowParameter p = new BillShowParameter();
                    p.setFormId(entity);
                    p.setStatus(OperationStatus.ADDNEW);
                    show(view, p);
                } else {
                    newData(view);
                    bind(view);
                }
                return false;
            case "modify":
            case "view":
                if (view instanceof ListView) {
                    for (ListSelectedRow r : selected) {
                        BillShowParameter p = new BillShowParameter();
                        p.setFormId(entity);
                        p.setPkId(r.getPrimaryKeyValue());
                        p.setStatus("modify".equals(key) ? OperationStatus.EDIT : OperationStatus.VIEW);
                        show(view, p);
                    }
                } else {
                    view.setStatus("modify".equals(key) ? OperationStatus.EDIT : OperationStatus.VIEW);
                }
                return false;
            case "refresh":
                if (view instanceof ListView) {
                    ((ListView) view).refresh();
                } else if (entity == null || view.getForm() == null || !"bill".equals(view.getForm().kind)) {
                    // a form without entity (or a dynamic form) holds no saved data: refresh creates its data again
                    newData(view);
                    bind(view);
                } else if (saved(model.getDataEntity().getPkValue())) {
                    DynamicObject row = BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(), entity);
                    if (row != null) {
                        model.setDataEntity(row);
                        bind(view);
                    }
                }
                return false;
            case "close":
                return true;
            case "returndata":
                // a lookup list hands its ticked rows to the opener and closes; a form closes with the data its plug-ins returned
                if (view instanceof ListView && "doOpenParent".equals(view.getFormShowParameter().getCustomParam("selectaction")) && !selected.isEmpty()) {
                    // a picker that opens its row in the opener (selectaction doOpenParent) hands over the row's id, number and name
                    ListSelectedRow r = selected.get(0);
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("id", r.getPrimaryKeyValue());
                    row.put("number", r.getNumber());
                    row.put("name", r.getName());
                    view.returnDataToParent(row);
                } else if (view instanceof ListView) {
                    view.returnDataToParent(selected);
                }
                return true;
            case "newentry":
            case "deleteentry":
                if (!model.getEntryKeys().isEmpty()) {
                    String entry = model.getEntryKeys().get(0);
                    Control grid = view.getControl(entry);
                    if ("newentry".equalsIgnoreCase(key)) {
                        model.createNewEntryRow(entry);
                    } else if (grid instanceof EntryGrid && ((EntryGrid) grid).getSelectRows().length > 0) {
                        model.deleteEntryRows(entry, ((EntryGrid) grid).getSelectRows());
                        ((EntryGrid) grid).selectRows(new int[0], -1);
                    } else if (model.getEntryCurrentRowIndex(entry) >= 0) {
                        model.deleteEntryRow(entry, model.getEntryCurrentRowIndex(entry));
                    }
                }
                return false;
            default:
                return false;
        }
    }

    // ---- the user's actions

    /** Clicks a control: beforeClick (may cancel) and click on its click listeners, then its operation if any. */
    public static void click(IFormView view, String key) {
        clicking++;
        try {
            doClick(view, key);
        } finally {
            if (--clicking == 0) {
                while (!CLIENT.isEmpty()) {
                    CLIENT.remove(0).run();
                }
            }
        }
    }

    /** The client's event, once the click being handled is done (at once outside a click). */
    public static void later(Runnable event) {
        if (clicking > 0) {
            CLIENT.add(event);
        } else {
            event.run();
        }
    }

    private static void doClick(IFormView view, String key) {
        FormView v = (FormView) view;
        Control c = v.getControl(key);
        // a wizard button steps from the page shown when it is clicked; a page the plug-ins show meanwhile stands
        String wizardOp = v.getForm() != null ? v.getForm().opTypes.get(String.valueOf(v.getForm().operations.get(key))) : null;
        if (wizardOp != null && wizardOp.matches("(next|prev)tab \\S+")) {
            ((kd.bos.form.container.Tab) v.getControl(wizardOp.split(" ")[1])).markStep();
        }
        BeforeClickEvent before = new BeforeClickEvent(c);
        for (ClickListener l : c.getListeners(ClickListener.class)) {
            l.beforeClick(before);
        }
        if (before.isCancel()) {
            echo("click " + key + " cancelled");
            return;
        }
        EventObject e = new EventObject(c);
        for (ClickListener l : c.getListeners(ClickListener.class)) {
            l.click(e);
        }
        String op = v.getForm() != null ? v.getForm().operations.get(key) : null;
        if (op == null && c instanceof kd.bos.form.control.Button) {
            op = ((kd.bos.form.control.Button) c).getOperationKey();
        }
        if (op != null && !op.isEmpty() && !v.isClosed()) {
            operate(v, op, null);
        }
    }

    /** Clicks an item of a toolbar: beforeItemClick (may cancel), itemClick, then the item's operation if any. */
    public static void itemClick(IFormView view, String toolbar, String item) {
        FormView v = (FormView) view;
        Control c = v.getControl(toolbar);
        List<ItemClickListener> listeners = c.getListeners(ItemClickListener.class);
        if ("tbmain".equals(toolbar) && v.getForm() != null && "bill".equals(v.getForm().kind) || "toolbarap".equals(toolbar) && v instanceof ListView) {
            // a bill's main toolbar reaches every plug-in of the bill, a list's every plug-in of the list
            v.getPlugins().stream().filter(pl -> !listeners.contains(pl)).forEach(listeners::add);
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(c, item);
        for (ItemClickListener l : listeners) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            echo("item " + item + " cancelled");
            return;
        }
        ItemClickEvent e = new ItemClickEvent(c, item);
        for (ItemClickListener l : listeners) {
            l.itemClick(e);
        }
        String op = v.getForm() != null ? v.getForm().operations.get(item) : null;
        if (op != null && !v.isClosed()) {
            operate(v, op, null);
        }
    }

    /** Sets a header value as the user would (propertyChanged fires). */
    public static void setValue(IFormView view, String key, Object value) {
        FormView v = (FormView) view;
        if (v.getForm() != null && "CodeEdit".equals(v.getForm().controls.get(key))) {
            // text typed into a code editor stays in the editor
            ((kd.bos.form.control.CodeEdit) v.getControl(key)).setText(value == null ? null : String.valueOf(value));
            return;
        }
        view.getModel().setValue(key, value);
    }

    /** Sets a value of an entry row as the user would. */
    public static void setValue(IFormView view, String key, Object value, int row) {
        String entry = view.getModel() instanceof FormModel ? ((FormModel) view.getModel()).entryFor(key, true) : null;
        if (entry != null) {
            // typing into a cell puts the focus on its row
            ((FormModel) view.getModel()).setEntryCurrentRowIndex(entry, row);
        }
        view.getModel().setValue(key, value, row);
    }

    /** Ticks rows of a multi-select entry grid one by one, each tick a row click with the rows ticked so far. */
    public static void checkRows(IFormView view, String entry, int... rows) {
        EntryGrid grid = view.getControl(entry);
        for (int row : rows) {
            int[] ticked = java.util.stream.IntStream.concat(java.util.Arrays.stream(grid.getSelectRows()), java.util.stream.IntStream.of(row))
                    .distinct().toArray();
            grid.selectRows(ticked, row);
            rowClicked(grid, row);
        }
    }

    /** Clicks a row of an entry grid: the row gets the focus, then entryRowClick on its row listeners. */
    public static void rowClick(IFormView view, String entry, int row) {
        Control c = view.getControl(entry);
        if (c instanceof EntryGrid) {
            ((EntryGrid) c).selectRows(row);
        } else if (view.getModel() instanceof FormModel) {
            ((FormModel) view.getModel()).setEntryCurrentRowIndex(entry, row);
        }
        rowClicked(c, row);
    }

    /** entryRowClick on the row listeners of a grid. */
    private static void rowClicked(Control grid, int row) {
        RowClickEvent e = new RowClickEvent(grid, row);
        for (RowClickEventListener l : grid.getListeners(RowClickEventListener.class)) {
            l.entryRowClick(e);
        }
    }

    /** Clicks (or double-clicks) a cell of an entry grid. */
    public static void cellClick(IFormView view, String entry, String field, int row, boolean twice) {
        Control c = view.getControl(entry);
        if (c instanceof EntryGrid) {
            ((EntryGrid) c).selectRows(row);
        }
        CellClickEvent e = new CellClickEvent(c, field, row);
        for (CellClickListener l : c.getListeners(CellClickListener.class)) {
            if (twice) {
                l.cellDoubleClick(e);
            } else {
                l.cellClick(e);
            }
        }
    }

    /** Clicks a hyperlink cell of an entry grid or a list: the control's listeners, and for a list the list plug-ins. */
    public static void hyperLinkClick(IFormView view, String control, String field, int row) {
        Control c = view.getControl(control);
        HyperLinkClickEvent e;
        if (c instanceof BillList) {
            BillList list = (BillList) c;
            list.selectRows(new int[]{row});
            e = new BillListHyperLinkClickEvent(c, field, row, list.getCurrentSelectedRowInfo());
            HyperLinkClickArgs args = new HyperLinkClickArgs(c, e);
            listPlugins(view).forEach(plugin -> plugin.billListHyperLinkClick(args));
            if (args.isCancel()) {
                return;
            }
        } else {
            e = new HyperLinkClickEvent(c, field, row);
            if (c instanceof EntryGrid) {
                ((EntryGrid) c).selectRows(row);
            }
        }
        for (HyperLinkClickListener l : c.getListeners(HyperLinkClickListener.class)) {
            l.hyperLinkClick(e);
        }
    }

    /** Picks a page of a tab. */
    public static void tabSelect(IFormView view, String tab, String page) {
        Control c = view.getControl(tab);
        if (c instanceof kd.bos.form.container.Tab) {
            ((kd.bos.form.container.Tab) c).select(page);
            return;
        }
        TabSelectEvent e = new TabSelectEvent(c, page);
        for (TabSelectListener l : c.getListeners(TabSelectListener.class)) {
            l.tabSelected(e);
        }
    }

    /** Fires a custom control's event (customEvent on the plug-ins). */
    public static void customEvent(IFormView view, String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(view.getControl(key), key, eventName, eventArgs);
        for (AbstractFormPlugin plugin : ((FormView) view).getPlugins()) {
            plugin.customEvent(e);
        }
    }

    /** Answers the confirmation waiting longest on the view: yes, or no (Cancel for an OK/Cancel box). */
    public static void confirm(IFormView view, boolean yes) {
        FormView v = (FormView) view;
        FormView.Confirm c = v.getConfirms().poll();
        if (c == null) {
            throw new IllegalStateException("no confirmation is waiting on " + v);
        }
        MessageBoxResult answer = yes ? MessageBoxResult.Yes : c.options == MessageBoxOptions.YesNo ? MessageBoxResult.No : MessageBoxResult.Cancel;
        echo("answered " + answer + " to: " + c.message);
        if (c.listener != null && c.listener.getPlugin() != null) {
            MessageBoxClosedEvent e = new MessageBoxClosedEvent(v, c.listener.getCallBackId(), answer);
            call(c.listener.getPlugin(), "confirmCallBack", MessageBoxClosedEvent.class, e);
        }
    }

    /** Picks base data in a field's F7 list: beforeF7Select (may cancel), the value set, afterF7Select. */
    public static void f7(IFormView view, String field, Object pk, int row) {
        Control c = view.getControl(field);
        FormModel model = (FormModel) view.getModel();
        String entry = model.entryFor(field, row >= 0);
        IDataEntityProperty p = entry == null ? model.getDataEntityType().getProperty(field) : null;
        if (p == null) {
            p = new DynamicProperty(field, "basedata");
        }
        ListShowParameter lp = new ListShowParameter();
        BeforeF7SelectEvent before = new BeforeF7SelectEvent(c, p, Math.max(row, 0), lp);
        for (BeforeF7SelectListener l : c.getListeners(BeforeF7SelectListener.class)) {
            l.beforeF7Select(before);
        }
        if (before.isCancel()) {
            echo("F7 " + field + " cancelled");
            return;
        }
        if (entry == null) {
            model.setValue(field, pk);
        } else {
            model.setValue(field, pk, Math.max(row, 0));
        }
        AfterF7SelectEvent after = new AfterF7SelectEvent(c, Math.max(row, 0), new ListSelectedRow(pk));
        for (AfterF7SelectListener l : c.getListeners(AfterF7SelectListener.class)) {
            l.afterF7Select(after);
        }
    }

    /** Uploads files to a control: beforeUpload, upload, afterUpload on its upload listeners. */
    public static void upload(IFormView view, String control, Map<String, byte[]> files) {
        upload(view, control, control, files);
    }

    /** Uploads files through an item of a control (a toolbar's upload item): the event's callback key is the item. */
    public static void upload(IFormView view, String control, String item, Map<String, byte[]> files) {
        IDataEntityProperty field = view.getModel() instanceof FormModel ? ((FormModel) view.getModel()).getDataEntityType().getProperty(control) : null;
        if (field instanceof kd.bos.entity.property.MulBasedataProp && "bd_attachment".equals(((kd.bos.entity.property.MulBasedataProp) field).getBaseEntityId())) {
            // an attachment field: each file becomes a temporary attachment row (its temp file URL) and the field takes them
            List<Object> ids = new ArrayList<>();
            for (Map.Entry<String, byte[]> f : files.entrySet()) {
                DynamicObject a = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
                Uploads.attachment(f.getKey(), f.getValue()).forEach((k, v) -> {
                    if (a.getDataEntityType().getProperty(k) != null) {
                        a.set(k, v);
                    }
                });
                a.set("tempfile", 1);
                SaveServiceHelper.save(new DynamicObject[]{a});
                ids.add(a.getPkValue());
            }
            setValue(view, control, ids.toArray());
            return;
        }
        Control c = view.getControl(control);
        // an attachment panel keeps the files and its events carry their attachment maps; a toolbar's carry the URLs
        kd.bos.form.control.AttachmentPanel panel = c instanceof kd.bos.form.control.AttachmentPanel ? (kd.bos.form.control.AttachmentPanel) c : null;
        List<Map<String, Object>> infos = new ArrayList<>();
        List<Object> urls = new ArrayList<>();
        for (Map.Entry<String, byte[]> f : files.entrySet()) {
            Map<String, Object> att = panel != null ? panel.upload(f.getKey(), f.getValue()) : Uploads.attachment(f.getKey(), f.getValue());
            infos.add(att);
            urls.add(panel != null ? att : att.get("url"));
        }
        BeforeUploadEvent before = new BeforeUploadEvent(c, infos);
        for (UploadListener l : c.getListeners(UploadListener.class)) {
            l.beforeUpload(before);
        }
        UploadEvent e = new UploadEvent(c, urls.toArray(), item);
        for (UploadListener l : c.getListeners(UploadListener.class)) {
            l.upload(e);
        }
        if (e.isCancel()) {
            if (e.getCancelMsg() != null) {
                ((FormView) view).record("tip", e.getCancelMsg());
            }
            if (panel != null) {
                infos.forEach(att -> panel.remove((String) att.get("uid")));
            }
            return;
        }
        for (UploadListener l : c.getListeners(UploadListener.class)) {
            l.afterUpload(e);
        }
    }

    /** Ticks rows of a list by primary key (of an entry grid by row index); on the list view's main list the list plug-ins get listRowClick. */
    public static void selectRows(IFormView view, String listKey, Collection<Object> pks) {
        if (view.getControl(listKey) instanceof EntryGrid) {
            // an entry grid's rows are ticked by row index; the row ticked last gets the focus and its row click
            int[] rows = pks.stream().mapToInt(r -> ((Number) r).intValue()).toArray();
            EntryGrid grid = view.getControl(listKey);
            int last = rows.length > 0 ? rows[rows.length - 1] : -1;
            grid.selectRows(rows, last);
            if (last >= 0) {
                rowClicked(grid, last);
            }
            return;
        }
        BillList list = view.getControl(listKey);
        list.selectRowsByPk(new ArrayList<>(pks));
        if (view instanceof ListView && ListView.LIST_KEY.equals(listKey)) {
            ListSelectedRow current = list.getCurrentSelectedRowInfo();
            ListRowClickEvent e = new ListRowClickEvent(list, current == null ? -1 : current.getRowKey(), current);
            listPlugins(view).forEach(plugin -> plugin.listRowClick(e));
        }
    }

    // ---- output

    /** Echoes a message shown on a view. */
    public static void echo(FormView view, FormView.Message m) {
        echo("  [" + m.kind + "] " + m.text);
    }

    static void echo(String line) {
        if (out != null) {
            out.println(line);
        }
    }
}
