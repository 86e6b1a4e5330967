/*
 * Card-style list of database source configurations. Clicking the card panel opens the selected
 * row in its own tab, and the new operation is replaced by a modal creation form; closing either
 * form refreshes the list. Radio buttons filter rows by dbtype (6 MySQL, 5 PostgreSQL, 2 Oracle)
 * and store the chosen filter in the page cache as JSON. A custom data provider swaps each row's
 * creator for a clone whose picturefield holds a database-type image URL, and a successful delete
 * also destroys the matching data sources by bill number.
 */
package kd.ai.chatbi.plugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.utils.CbiUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.dbsource.DBSourceService;
import kd.ai.chatbi.plugin.list.CardListConfig;
import kd.ai.chatbi.plugin.list.ICardListListener;
import kd.ai.chatbi.plugin.list.RadioButtonAp;
import kd.ai.chatbi.plugin.list.RadioButtonFilterEvent;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.New;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

public class ChatBiDbConfigListPlugin extends AbstractListPlugin implements ICardListListener {
    /**
     * Page-cache key holding the current radio filter as JSON with property, cp and value; removed
     * when the All button is chosen.
     */
    private static final String CBI_DATASOURCE_CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY = "CBI_DATASOURCE_CURRENT_RADIO_BUTTON_FILTER";
    /**
     * Relative image folder; BillListDataProvider puts the host before it and a DatasourceFile
     * name after it.
     */
    public static final String DATASOURCE_PATH = "/kingdee/chatbi/images/pc/datasource/";
    /**
     * Key of the card panel, used both to register the click listener and to recognise the click
     * in click().
     */
    private final static String CARD_FLEX = "cardflexpanelap3";
    /**
     * Entity number used to load a row in showBill and also as the close-callback id of the detail
     * form.
     */
    private static final String T_CBI_DBCONFIG = "chatbi_dbconfig_base";
    private static final String CBI_DBCONFIG_NEW_CALLBACK = "cbi_dbconfig_new_callback";// 关闭回调标识,创建新数据源


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here routes clicks on the card panel to click(), which this class implements
        // as the listener.
        final Container billList = (Container) this.getView().getControl(CARD_FLEX);
        billList.addClickListener(this);
    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equals(key, CARD_FLEX)) {
            BillList list = (BillList) getControl("billlistap");
            // 当前选中行信息，包含主键ID
            ListSelectedRow listSelectedRow = (ListSelectedRow) list.getCurrentSelectedRowInfo();
            // No row selected means no form opens, but the selection is still cleared below.
            if (listSelectedRow != null) {
                Object pkId = listSelectedRow.getPrimaryKeyValue();
                showBill(pkId);
            }
            // The selection is cleared after each card click whether or not a detail form was
            // opened.
            list.selectRows(new int[0]);
        }
    }

    //查看卡片详情
    public void showBill(Object pkId) {
        // The row is loaded only to take its name for the tab caption; the detail form receives
        // the id through the data custom parameter.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, T_CBI_DBCONFIG);

        FormShowParameter bsp = new FormShowParameter();
        Map<String, String> data = new HashMap<>(2);
        data.put("id", String.valueOf(pkId));

        bsp.setCustomParam("data", data);
        bsp.setFormId("chatbi_dbconfig_bill");
        String name = dynamicObject.getString("name");

        bsp.setCaption(name);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bsp.setStatus(OperationStatus.EDIT);
        bsp.setCustomParam("status", "view");
        //回调事件
        bsp.setCloseCallBack(new CloseCallBack(this, T_CBI_DBCONFIG));
        getView().showForm(bsp);
    }


    /**
     * 获取单据PageId
     *
     * @param targetView 弹出页面的视图
     * @param formId     弹出页面ID
     * @param billPkid   单据主键值
     * @return java.lang.String PageId
     */
    public static String getBillPageId(IFormView targetView, String formId, String billPkid) {
        // No separator is placed between formId and the page id: formId f, page id p1 and key 9
        // give fp1_9.
        return formId + targetView.getPageId() + "_" + billPkid;
    }

    @Override
    public void onInitCardListConfig(CardListConfig config) {
        // Adds a toolbar item bound to the new operation, which beforeDoOperation intercepts, and
        // four radio buttons with All checked first; the button keys must match the cases in
        // onRadioButtonCheckFilter.
        BarItemAp newItem = new BarItemAp();
        newItem.setId("carditem_new");
        newItem.setKey("carditem_new");
        newItem.setOperationKey("new");
        newItem.setName(new LocaleString("新增数据源"));
        config.getBarItems().add(newItem);
        RadioButtonAp radioButtonAp = new RadioButtonAp("radio_btn_all", new LocaleString("全部"),"");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);
        config.getFilterRadioButtonGroup().setCurrentCheckButtonKey("radio_btn_all");
        radioButtonAp = new RadioButtonAp("radio_btn_mysql", new LocaleString("MySQL"),"");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);
        radioButtonAp = new RadioButtonAp("radio_btn_postgresql", new LocaleString("PostgreSQL"),"");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);
        radioButtonAp = new RadioButtonAp("radio_btn_oracle", new LocaleString("Oracle"),"");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The check is on the New operation class rather than an op key, so any new operation on
        // this list opens the modal creation form instead.
        if (args.getSource() instanceof New) {
            //新增数据源
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("chatbi_new_dbconfig");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            //回调事件
            showParameter.setCloseCallBack(new CloseCallBack(this, CBI_DBCONFIG_NEW_CALLBACK));
            this.getView().showForm(showParameter);
            // 阻止默认的操作
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("delete".equals(operateKey)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // 删除数据源
                List<String> values = new ArrayList<>(afterDoOperationEventArgs.getOperationResult().getBillNos().values());
                if (!values.isEmpty()) {
                    DBSourceService dbSourceService = new DBSourceService();
                    dbSourceService.destoryDataSource(values);
                }
                ((IListView) this.getView()).refresh();
            }
        }

    }

    /**
     * 关闭回调后刷新列表
     * @param e ClosedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // The creation dialog and the detail tab lead to the same refresh; any other action id is
        // ignored.
        if (CBI_DBCONFIG_NEW_CALLBACK.equals(e.getActionId())) {
            ((IListView) this.getView()).refresh();
        } else if (T_CBI_DBCONFIG.equals(e.getActionId())) {
            ((IListView) this.getView()).refresh();
        }
    }

    /**
     * 根据页面单选项进行过滤
     * @param radioButtonFilterEvent 单选过滤事件参数
     */
    @Override
    public void onRadioButtonCheckFilter(RadioButtonFilterEvent radioButtonFilterEvent) {
        // All adds no filter and clears the cached one; each database button adds a dbtype
        // equality filter, so radio_btn_postgresql gives dbtype = 5. Unknown keys add nothing and
        // leave the cache as it is.
        switch (radioButtonFilterEvent.getCurrentCheckKey()) {
            case "radio_btn_all":
                getPageCache().remove(CBI_DATASOURCE_CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY);
                break;
            case "radio_btn_mysql":
                setRadioFilter(radioButtonFilterEvent, "dbtype", "6");
                break;
            case "radio_btn_postgresql":
                setRadioFilter(radioButtonFilterEvent, "dbtype", "5");
                break;
            case "radio_btn_oracle":
                setRadioFilter(radioButtonFilterEvent, "dbtype", "2");
                break;
            default:
                break;

        }

    }

    /**
     * 设置卡片列表界面单选框筛选条件
     * @param radioButtonFilterEvent 单选过滤事件参数
     * @param property 数据属性
     * @param value 数据属性值
     */
    private void setRadioFilter(RadioButtonFilterEvent radioButtonFilterEvent, String property, String value) {
        QFilter filter = new QFilter(property, "=", value);
        // Caching before adding keeps the page cache in step with the last database filter
        // applied.
        cacheRadioButtonFilter(filter);
        radioButtonFilterEvent.getFilters().add(filter);
    }

    /**
     * 缓存单选筛选器
     * @param filter 单选过滤器
     */
    private void cacheRadioButtonFilter(QFilter filter) {
        Map<String,Object> map = new HashMap<>();
        map.put("property", filter.getProperty());
        map.put("cp", filter.getCP());
        map.put("value", filter.getValue());
        // Stored as a JSON string with keys property, cp and value, e.g. property dbtype, cp =,
        // value 6 for the MySQL button.
        getPageCache().put(CBI_DATASOURCE_CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY, JSON.toJSONString(map));
    }

    /**
     * Post-processes each fetched page so card rows show a database-type icon through the
     * creator's picture field.
     */
    public static class BillListDataProvider extends ListDataProvider {
        /**
         * Only these three dbtype codes have icons; rows with any other code are returned
         * unchanged.
         */
        private static final Map<String, DatasourceFile> DB_TYPE_MAP = new HashMap<>();

        static {
            DB_TYPE_MAP.put("6", DatasourceFile.MYSQL);
            DB_TYPE_MAP.put("5", DatasourceFile.POSTGRESQL);
            DB_TYPE_MAP.put("2", DatasourceFile.ORACLE);
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            rows.forEach(dynamicObject -> {
                String dbType = dynamicObject.getString("dbtype");
                DatasourceFile datasourceFile = DB_TYPE_MAP.get(dbType);
                if (datasourceFile != null) {
                    // For dbtype 5 the URL is the host, then DATASOURCE_PATH, then
                    // postgresqlrect.png.
                    String url = CbiUtils.getHost() + DATASOURCE_PATH + datasourceFile.getValue();
                    DynamicObject creator = dynamicObject.getDynamicObject("creater");
                    // The creator is replaced with a clone so the picture URL is set on the copy
                    // rather than on the loaded user object.
                    dynamicObject.set("creater", createOrCloneWithPictureField(creator, url));
                }
            });
            return rows;
        }

        private DynamicObject createOrCloneWithPictureField(DynamicObject source, String url) {
            if (source == null) {
                // A row with no creator uses the current user, loaded with picturefield, as the
                // source so the icon still appears.
                source = UserServiceHelper.getCurrentUser("picturefield");
            }
            CloneUtils cloneUtils = new CloneUtils(false, true);
            DynamicObject cloned = (DynamicObject) cloneUtils.clone(source);
            cloned.set("picturefield", url);
            return cloned;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replacing the default provider makes getData apply the icon substitution on every page
        // load.
        args.setListDataProvider(new BillListDataProvider());
    }


    /**
     * Image file names under DATASOURCE_PATH; in this class only MYSQL, POSTGRESQL and ORACLE are
     * used, through DB_TYPE_MAP.
     */
    public enum DatasourceFile {
            /**
             * mysql数据源
             */
            MYSQL("mysqlrect.png"),

            /**
             * postgresql
             */
            POSTGRESQL("postgresqlrect.png"),

            /**
             * oracle
             */
            ORACLE("oraclerect.png"),

            /**
             * 业务对象
             */
            BUSINESS_OBJECT("businessobject.png"),

            /**
             * 数据集
             */
            DATASET("dataset.png"),

            LETTER("letter.png"),

            /**
             * mysql数据源
             */
            MYSQL_NO_EDGE("mysqlnoedge.png"),

            /**
             * oracle数据源
             */
            ORACLE_NO_EDGE("oraclenoedge.png"),

            /**
             * postgresql数据源
             */
            POSTGRESQL_NO_EDGE("postgresqlnoedge.png"),

            /**
             * 成功
             */
            SUCCESS("success.png");

            private final String value;

            DatasourceFile(String value) {
                this.value = value;
            }

            public String getValue() {
                return this.value;
            }
        }
}
