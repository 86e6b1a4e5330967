/*
 * Drives a list that shows its records as a standard grid or as cards, keeping its state in the
 * page cache. A card configuration of title, toolbar items and filter radio buttons is built once,
 * customised by the plugin implementing ICardListListener, and cached as JSON.
 * loadCustomControlMetas renders it, onGetControl creates buttons for its keys, and click records
 * the checked filter button. The mode follows the list's active view and restyles the form.
 * setCardFilter rebuilds the query filters from the cached quick search and checked button before
 * refreshes and page changes in card mode.
 */
package kd.ai.chatbi.plugin;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.enuz.CbiFormIdEnum;
import kd.ai.chatbi.plugin.indexplatform.FormPulginUtil;
import kd.ai.chatbi.plugin.list.CardListConfig;
import kd.ai.chatbi.plugin.list.ICardListListener;
import kd.ai.chatbi.plugin.list.RadioButtonAp;
import kd.ai.chatbi.plugin.list.RadioButtonFilterEvent;
import kd.ai.chatbi.plugin.list.RadioButtonGroup;
import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.plugin.Plugin;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.ActiveViewEvent;
import kd.bos.form.control.events.ActiveViewListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.QueryExceedMaxCountEvent;
import kd.bos.list.events.QueryExceedMaxCountListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class GaiCbiListPlugin extends AbstractListPlugin implements ActiveViewListener, SearchEnterListener, QueryExceedMaxCountListener, PagerClickListener {
    /**
     * Listener found among this view's plugins; held per plugin instance, not in the page cache,
     * so a null result leads to a fresh scan on the next call.
     */
    private ICardListListener iCardListListener = null;
    private static final Log logger = LogFactory.getLog(GaiCbiListPlugin.class);
    /**
     * Returns the first plugin on the view that implements ICardListListener, caching it in the
     * field; returns null when none does.
     */
    private ICardListListener getCardListListener() {
        if (iCardListListener != null) {
            return iCardListListener;
        }
        FormViewPluginProxy pluginProxy = (FormViewPluginProxy) getView().getService(FormViewPluginProxy.class);
        List<IFormPlugin> plugins = pluginProxy.getPlugIns();
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof ICardListListener) {
                iCardListListener = (ICardListListener) plugin;
                break;
            }
        }
        return iCardListListener;
    }
    /**
     * Works from the show parameter alone: loads each configured plugin class by name and returns
     * an instance of the first one assignable to ICardListListener. Classes that cannot be found
     * are logged and skipped; null comes back when no class matches.
     */
    private ICardListListener getCardListListener(ListShowParameter listShowParameter) {

        List<Plugin> pluginList = listShowParameter.getFormConfig().getPlugins();
        for (Plugin plugin : pluginList) {
            try {
                Class<?> clazz = Class.forName(plugin.getClassName());
                if (!ICardListListener.class.isAssignableFrom(clazz)) {
                    continue;
                }

                ICardListListener listener = (ICardListListener) TypesContainer.createInstance(clazz);
                return listener;
            } catch (ClassNotFoundException ex) {
                logger.error(ex);
            }
        }
        return null;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The bill form id is passed to the custom control as its data under "formId".
        String formId = ((ListShowParameter)this.getView().getFormShowParameter()).getBillFormId();

        CustomControl control = (CustomControl)this.getControl("customcontrolap");
        Map<String, String> data = new HashMap<>();
        data.put("formId", formId);
        control.setData(data);
    }
    /**
     * Starts with no toolbar items and an empty radio button group, which the listener may fill in
     * onInitCardListConfig.
     */
    private CardListConfig getDefaultConfig() {
        CardListConfig cardListConfig = new CardListConfig();
        /*默认的bar*/

        cardListConfig.setBarItems(new ArrayList<BarItemAp>());
        cardListConfig.setFilterRadioButtonGroup(new RadioButtonGroup());

        return cardListConfig;
    }
    /**
     * Built only once per page: later calls deserialise the JSON in the page cache, so each one
     * yields a new object and any change to it persists only through setCardListConfig.
     */
    private CardListConfig getCardListConfig() {
        String sConfig = getPageCache().get("CardListConfig");
        if (StringUtils.isNotEmpty(sConfig)) {
            return JSON.parseObject(sConfig, CardListConfig.class);
        }
        CardListConfig cardListConfig = getDefaultConfig();

        cardListConfig.setTitle(getView().getFormShowParameter().getFormConfig().getCaption());
        ICardListListener iCardListListener = getCardListListener();
        if (iCardListListener != null) {
            iCardListListener.onInitCardListConfig(cardListConfig);
        }

        setCardListConfig(cardListConfig);
        return cardListConfig;
    }
    private void setCardListConfig(CardListConfig config) {
        getPageCache().put("CardListConfig", JSON.toJSONString(config));
    }
    /**
     * Variant for loadCustomControlMetas that neither reads nor writes the page cache; the title
     * is set only when the show parameter asks for one.
     */
    private CardListConfig getCardListConfig(ListShowParameter listShowParameter) {
        CardListConfig cardListConfig = getDefaultConfig();
        if (listShowParameter.isShowTitle()) {
            cardListConfig.setTitle(listShowParameter.getFormConfig().getCaption());
        }

        ICardListListener iCardListListener = getCardListListener(listShowParameter);
        if (iCardListListener != null) {
            iCardListListener.onInitCardListConfig(cardListConfig);
        }

        return cardListConfig;
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Active view switches, over-limit queries and page clicks on the grid are routed to this
        // plugin so the mode and card filter stay in step with the grid.
        BillList list = (BillList)this.getControl("billlistap");
        list.addActiveViewListener(this);
        list.addQueryExceedMaxCountListener(this);
        list.addPagerClickListener(this);

        Search search = (Search)this.getView().getControl("card_searchap");
        search.addEnterListener(this);

        // Reading the config here builds and caches it the first time, before the other handlers
        // need it.
        CardListConfig config = getCardListConfig();

        /*过滤按钮*/
        List<String> filterBtnKeys = new ArrayList<>(0);
        List<RadioButtonAp> radioButtonApList = config.getFilterRadioButtonGroup().getButtonApList();
        for (RadioButtonAp radioButtonAp : radioButtonApList) {
            filterBtnKeys.add(radioButtonAp.getKey());
        }
        // Every filter radio button key gets a click listener; with no buttons the array is empty
        // and nothing is added.
        this.addClickListeners(filterBtnKeys.toArray(new String[0]));
    }

    /**
     * Sends three client metadata entries: the title label's caption, the toolbar's items and the
     * filter button container's items, each item list taken from the "items" entry of a metadata
     * object built only to render the configured bar items or radio buttons.
     */
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        CardListConfig config = this.getCardListConfig((ListShowParameter)e.getSource());

        Map<String, Object> mapTitle = new HashMap<>();
        mapTitle.put("id", "card_lbl_title");
        mapTitle.put("caption", config.getTitle());
        e.getItems().add(mapTitle);

        ToolbarAp toolbarAp = new ToolbarAp();
        toolbarAp.setId("mytoolbarap");
        toolbarAp.setKey("mytoolbarap");
        List<BarItemAp> barItemApList = config.getBarItems();
        for (BarItemAp barItemAp : barItemApList) {
            toolbarAp.getItems().add(barItemAp);
        }

        Map<String, Object> mapToolBar = new HashMap<>();
        mapToolBar.put("id", "card_toolbarap");
        mapToolBar.put("items", toolbarAp.createControl().get("items"));
        e.getItems().add(mapToolBar);

        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setId("myflexpanelap");
        flexPanelAp.setKey("myflexpanelap");
        List<RadioButtonAp> radioButtonApList = config.getFilterRadioButtonGroup().getButtonApList();
        for (RadioButtonAp radioButtonAp : radioButtonApList) {
            flexPanelAp.getItems().add(radioButtonAp);
        }
        Map<String, Object> mapfilterButton = new HashMap<>();
        mapfilterButton.put("id", "card_filterbtn_container");
        mapfilterButton.put("items", flexPanelAp.createControl().get("items"));
        e.getItems().add(mapfilterButton);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        CardListConfig config = getCardListConfig();

        // A key may match a bar item, a radio button or neither; only bar item buttons get an
        // item-click listener here, while radio button keys get their click listener in
        // registerListener.
        BarItemAp barItemAp = config.getBarItem(e.getKey());
        if (barItemAp != null) {
            Button button = new Button();
            button.setKey(barItemAp.getKey());
            button.setOperationKey(barItemAp.getOperationKey());
            button.addItemClickListener(this);
            button.setView(this.getView());
            e.setControl(button);
        }

        RadioButtonAp radioButtonAp = config.getRadioButton(e.getKey());
        if (radioButtonAp != null) {
            Button button = new Button();
            button.setKey(radioButtonAp.getKey());
            button.setOperationKey(radioButtonAp.getOperationKey());
            button.setView(this.getView());
            e.setControl(button);
        }
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Runs the initial switch only when no mode is cached yet; a "gridview" default view
        // starts in list mode, anything else, including no default, starts in card mode.
        if (this.getCurrentListMode() == null) {
            BillList list = (BillList)this.getControl("billlistap");
            if (list.getDefaultView() != null && list.getDefaultView().equals("gridview")) {
                switchListMode(ListMode.List);
            } else {
                switchListMode(ListMode.Card);
            }
        }
    }

    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        CardListConfig config = getCardListConfig();

        RadioButtonAp radioButtonAp = config.getRadioButton(key);
        if (radioButtonAp != null) {
            // The checked key must be saved before setCardFilter, which rereads the config from
            // the page cache to build the radio button filter.
            config.getFilterRadioButtonGroup().setCurrentCheckButtonKey(radioButtonAp.getKey());
            setCardListConfig(config);

            setCardFilter();
            BillList list = (BillList)this.getControl("billlistap");
            list.refresh();

            // Pushes the new checked state to the client after the list has been refreshed.
            config.getFilterRadioButtonGroup().updateControlMetadata(this.getView());
        }
    }

    public void search(SearchEnterEvent searchEnterEvent) {
        if (StringUtils.isNotEmpty(searchEnterEvent.getText())) {
            // Builds a full-text like filter over the searched fields and caches it serialised;
            // empty text removes it, so the next setCardFilter drops the quick search.
            QFilter qFilter = QFilter.ftlike(searchEnterEvent.getText(), (String[])searchEnterEvent.getFieldNames().toArray(new String[0]));
            getPageCache().put("CardMode_QuickSearchFilter", qFilter.toSerializedString());
        } else {
            this.getPageCache().remove("CardMode_QuickSearchFilter");
        }

        // Outside card mode setCardFilter returns at once, so in list mode only the refresh runs.
        this.setCardFilter();
        BillList list = (BillList)this.getControl("billlistap");
        list.refresh();
    }

    public void activeView(ActiveViewEvent activeViewEvent) {
        if (activeViewEvent.getView().equals("gridview")) {
            switchListMode(ListMode.List);
        } else {
            switchListMode(ListMode.Card);
        }
    }

    /**
     * Null means no mode has been chosen yet for this page; a cached name is read back with
     * valueOf.
     */
    private ListMode getCurrentListMode() {
        String curListMode = getPageCache().get("ListMode");
        if (StringUtils.isNotEmpty(curListMode)) {
            return ListMode.valueOf(curListMode);
        }
        return null;
    }
    private void setCurrentListMode(ListMode listMode) {
        getPageCache().put("ListMode", listMode.name());
    }
    private void switchListMode(ListMode listMode) {
        ListMode curMode = this.getCurrentListMode();
        // Switching to the mode already active does nothing, not even a refresh.
        if (curMode != null && curMode == listMode) {
            return;
        }

        // The new mode is cached before anything else because setCardFilter only acts when the
        // cached mode is Card.
        this.setCurrentListMode(listMode);
        switch (listMode) {
            case List:
                ListView listView = (ListView)this.getView();
                String billFormId = listView.getBillFormId();
                // For the GAI_TOOL bill form, compared ignoring case, list mode opens a
                // bos_templatetreelist page in the current form instead of restyling this one.
                if (CbiFormIdEnum.GAI_TOOL.getId().equalsIgnoreCase(billFormId)) {
                    // 1、创建列表显示参数
                    ListShowParameter lsp = new ListShowParameter();
                    // 2、设置要打开的页面标识
                    lsp.setBillFormId(billFormId);
                    lsp.setFormId("bos_templatetreelist");
                    // 3、设置打开页面的方式
                    lsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
                    // 4、打开页面
                    this.getView().showForm(lsp);
                } else {
                    // curMode is null only on the first switch, which lets the page-info methods
                    // tell a first load apart.
                    this.setListModePageInfo(curMode == null);
                    this.setListModeStyle();
                }

                break;
            case Card:
                this.setCardFilter();
                this.setCardModePageInfo(curMode == null);
                this.setCardModeStyle();
                break;
            default:
                break;
        }

        BillList list = (BillList)this.getControl("billlistap");
        list.refresh();
    }


    /**
     * Caches the grid's current page index and rows per page under the Card- keys.
     */
    private void setCardModePageInfo(boolean bFirstLoad) {
        BillList list = (BillList) this.getControl("billlistap");

        //记录下列表模式下的页码和每页行数
        getPageCache().put("Card-pageIndex", String.valueOf(list.getEntryState().getCurrentPageIndex()));
        getPageCache().put("Card-pageRow", String.valueOf(list.getEntryState().getPageRows()));
    }
    /**
     * Puts the grid on page 1. On the first load it keeps the rows per page it came with;
     * otherwise it first caches the current page index and rows, then sets rows to 10. For
     * example, a grid on page 3 with 20 rows is cached as 3 and 20 and then shows page 1 with 10
     * rows.
     */
    private void setListModePageInfo(boolean bFirstLoad) {
        BillList list = (BillList) this.getControl("billlistap");

        int pageRow = 10;
        int pageIndex = 1;
        if (bFirstLoad) {
            //第一次进入时，使用初始传入的值
            pageRow = list.getEntryState().getPageRows();
        } else {
            //保存卡片列表页面当前的页码和每页行数
            getPageCache().put("Card-pageIndex", String.valueOf(list.getEntryState().getCurrentPageIndex()));
            getPageCache().put("Card-pageRow", String.valueOf(list.getEntryState().getPageRows()));

        }

        list.getEntryState().setPageRows(pageRow);
        list.getEntryState().setCurrentPageIndex(pageIndex);
    }
    /**
     * List mode gives the outer container a flat background, hides the card header and sets the
     * filter panel and grid to empty "${}" rules, replacing card-mode styling; the builder is
     * emptied between controls so no rule carries over to the next one.
     */
    private void setListModeStyle() {
        StringBuilder sbStyle = new StringBuilder();
        sbStyle.append("${ background-color: #E2E7EF; }");

        FormPulginUtil.setCustomStyle(this.getView(), "flex_container_all", sbStyle.toString());
        sbStyle.delete(0, sbStyle.length());
        sbStyle.append("${ display:none; }\n");
        FormPulginUtil.setCustomStyle(this.getView(), "flex_card_header", sbStyle.toString());
        sbStyle.delete(0, sbStyle.length());

        sbStyle.append("${}");
        FormPulginUtil.setCustomStyle(this.getView(), "flexpanelap", sbStyle.toString());

        sbStyle.delete(0, sbStyle.length());
        sbStyle.append("${}");
        FormPulginUtil.setCustomStyle(this.getView(), "billlistap", sbStyle.toString());
    }
    /**
     * Card mode mirrors the list-mode styles: a gradient background, an empty rule on the header
     * so it shows again, a hidden filter panel and several rules on the grid's inner elements.
     */
    private void setCardModeStyle() {
        StringBuilder sbStyle = new StringBuilder();
        sbStyle.append("${ background-image: linear-gradient(180deg, var(--theme-color-level1) 0%, #FFFFFF 86%); }\n");
        FormPulginUtil.setCustomStyle(this.getView(), "flex_container_all", sbStyle.toString());
        sbStyle.delete(0, sbStyle.length());

        sbStyle.append("${}");
        FormPulginUtil.setCustomStyle(this.getView(), "flex_card_header", sbStyle.toString());
        sbStyle.delete(0, sbStyle.length());
        sbStyle.append("${ display:none; }\n");
        FormPulginUtil.setCustomStyle(this.getView(), "flexpanelap", sbStyle.toString());
        sbStyle.delete(0, sbStyle.length());

        sbStyle.append("$+div{ margin-top:-8px; margin-right:54px;}\n");
        sbStyle.append("$ div.x-Dtok1y>div { background-color: transparent!important; }\n");
        sbStyle.append("$ div.x-Dtok1y>div._17unDfqU { height: 100%; }\n");
        sbStyle.append("$ div.x-Dtok1y>div._17unDfqU>div { height: 100%; }\n");
        sbStyle.append("$ div.x-Dtok1y>div.oCkmDxX5 > div:first-of-type { visibility: hidden; }\n");
        sbStyle.append("$ .x-Dtok1y:last-of-type { flex-direction: column-reverse; }\n");
        FormPulginUtil.setCustomStyle(this.getView(), "billlistap", sbStyle.toString());
    }

    /**
     * Reapplies the card filter when the grid reports that a query exceeded its maximum count.
     */
    public void queryExceedMaxCount(QueryExceedMaxCountEvent queryExceedMaxCountEvent) {
        this.setCardFilter();
    }

    /**
     * Page clicks reapply the card filter so the quick search and radio button conditions stay set
     * when the page changes.
     */
    public void pagerClick(PagerClickEvent pagerClickEvent) {
        this.setCardFilter();
    }

    private void setCardFilter() {
        if (this.getCurrentListMode() != ListMode.Card) {
            return;
        }

        BillList list = (BillList)this.getControl("billlistap");
        // Server-side filters are cleared first so repeated calls do not stack the same
        // conditions; only the cached quick search is put back.
        list.getQueryFilterParameter().getQFilters().clear();

        //设置快速搜索条件
        String quickSearchFilterString = getPageCache().get("CardMode_QuickSearchFilter");
        if (StringUtils.isNotEmpty(quickSearchFilterString)) {
            QFilter quickSearchFilter = QFilter.fromSerializedString(quickSearchFilterString);
            list.getQueryFilterParameter().getQFilters().add(quickSearchFilter);
        }

        // Client-side filters are likewise rebuilt from scratch each time, from the checked radio
        // button only.
        list.getClientQueryFilterParameter().getQFilters().clear();
        CardListConfig config = getCardListConfig();
        //含有选中过滤按钮
        if (null != config
                && null != config.getFilterRadioButtonGroup()
                && null != config.getFilterRadioButtonGroup().getCurrentCheckButtonKey()) {

            RadioButtonFilterEvent radioButtonFilterEvent = new RadioButtonFilterEvent(config.getRadioButton(config.getFilterRadioButtonGroup().getCurrentCheckButtonKey()));
            radioButtonFilterEvent.setFilters(new ArrayList<QFilter>());
            radioButtonFilterEvent.setCurrentCheckKey(config.getFilterRadioButtonGroup().getCurrentCheckButtonKey());

            // The listener fills the event's empty filter list for the checked button; nothing is
            // added when it leaves the list empty.
            getCardListListener().onRadioButtonCheckFilter(radioButtonFilterEvent);

            if (!radioButtonFilterEvent.getFilters().isEmpty()) {
                list.getClientQueryFilterParameter().getQFilters().addAll(radioButtonFilterEvent.getFilters());
            }
        }
    }

    /**
     * Stored in the page cache by name(), so renaming a constant makes an already cached value
     * unreadable by valueOf.
     */
    private enum ListMode {
        List,
        Card;
    }
}
