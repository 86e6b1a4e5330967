/*
 * A card-style list of topics stored in gai_cbi_theme_singledata. Clicking a card or a hyperlink
 * opens that record in view mode in a new tab, and the list is refreshed when the tab closes.
 * Publish and offline change the record's status, save it, swap its picture and add or remove its
 * search knowledge, then toggle the action labels. Delete and offline are checked against
 * preset-data permissions, and offline needs a confirm dialog that re-invokes the operation. The
 * chosen status radio button is kept as JSON in the page cache and rebuilt in setFilter, and a
 * nested data provider flags preset rows in the experience environment.
 */
package kd.ai.chatbi.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.DataSetUtil;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.constants.ChatBiConstant;
import kd.ai.chatbi.common.enums.VectorTypeEnum;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.plugin.list.CardListConfig;
import kd.ai.chatbi.plugin.list.ICardListListener;
import kd.ai.chatbi.plugin.list.RadioButtonAp;
import kd.ai.chatbi.plugin.list.RadioButtonFilterEvent;
import kd.ai.chatbi.service.SearchService;
import kd.ai.chatbi.service.SingleThemeService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.New;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

/**
 * List plugin that also receives card-list callbacks (onInitCardListConfig,
 * onRadioButtonCheckFilter) through ICardListListener.
 */
public class CreateCbiTopicAgentListPlugin extends AbstractListPlugin implements ICardListListener {

    private static final Log logger = LogFactory.getLog(CreateCbiTopicAgentListPlugin.class);
    //设置过滤条件的缓存key
    private static final String CBI_CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY = "CBI_CURRENT_RADIO_BUTTON_FILTER";
    /**
     * Entity and form id of the topic record, used for every load, save, permission lookup and
     * bill form opened here.
     */
    private static final String GAI_CBI_THEME_SINGLEDATA = "gai_cbi_theme_singledata";
    /**
     * Action id given to the modal solution selector's close callback; closedCallBack matches it
     * to choose a single or multi data-set topic form.
     */
    private static final String GAI_CBI_SOLUTION_CALLBACK = "gai_cbi_solution_callback";
    /**
     * Action id given to every topic form opened from this list; closedCallBack refreshes the list
     * when such a form closes.
     */
    private static final String GAI_CBI_TOPIC_CALLBACK = "gai_cbi_topic_callback";
    /**
     * Path relative to the domain context URL; doOffline prepends that URL to build the picture
     * shown for offline topics.
     */
    private static final String OFFLINE_ICON = "/kingdee/chatbi/images/pc/other/themeoffLine.png";

    private static final Log log = LogFactory.getLog(CreateCbiTopicAgentListPlugin.class);

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);


    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);


        // Card panels are registered so their clicks reach click(), which opens the selected
        // record.
        Container billList = (Container) getView().getControl("cardflexpanelap3");
        billList.addClickListener(this);

        Container billList_all = (Container) getView().getControl("cardflexpanelap1");
        billList.addClickListener(this);


        // Of these labels, click() acts directly only on labelap_publish, and beforeClick checks
        // clicks on labelap_delete for preset-data permission.
        Label offline = (Label)getView().getControl("labelap_offline");
        offline.addClickListener(this);
        Label publish = (Label)getView().getControl("labelap_publish");
        publish.addClickListener(this);
        Label copy = (Label)getView().getControl("labelap_copy");
        copy.addClickListener(this);
        Label delete = (Label)getView().getControl("labelap_delete");
        delete.addClickListener(this);

        // These two keys are the ones click() compares against to open the card's record.
        this.addClickListeners("cardflexpanelap","cardflexpanelap2");





    }

    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);

    }

    /**
     * Dispatches clicks by control key: card panels open the currently selected row, the publish
     * label runs doPulish, and other keys do nothing here.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        String key = control.getKey();

        // A card click relies on the list already holding the clicked card as its current row;
        // with no current row nothing opens.
        if (StringUtils.equals(key,"cardflexpanelap2")||StringUtils.equals(key,"cardflexpanelap")){
            BillList list = (BillList)this.getControl("billlistap");
            ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
            if (listSelectedRow != null){
                Object pkId = listSelectedRow.getPrimaryKeyValue();
                showBill(pkId);
            }

            // The selection is cleared with an empty index array after every card click, whether
            // or not a record was opened.
            list.selectRows(new int[0]);

        }else if ("labelap_publish".equals(key)){
            doPulish();
        }


    }


    /**
     * Opens one topic record in read-only mode in a new main tab, captioned with the record's
     * name, which it loads first. The page id from getBillPageId ties the tab to this list page
     * and record. Closing the tab fires GAI_CBI_TOPIC_CALLBACK, which refreshes the list.
     */
    public void showBill(Object pkId){

        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, GAI_CBI_THEME_SINGLEDATA);
        BillShowParameter bsp = new BillShowParameter();
        bsp.setPkId(pkId);
        bsp.setFormId(GAI_CBI_THEME_SINGLEDATA);
        bsp.setPageId(getBillPageId(this.getView(),bsp.getFormId(),bsp.getPkId()+""));

        String name = dynamicObject.getString("name");
        bsp.setCaption(name);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bsp.setStatus(OperationStatus.VIEW);
        // Besides the VIEW status, the form gets a custom parameter status=view that the opened
        // form can read.
        bsp.setCustomParam("status","view");
        bsp.setCloseCallBack(new CloseCallBack(this, GAI_CBI_TOPIC_CALLBACK));
        this.getView().showForm(bsp);

    }


    /**
     * Builds a page id by plain concatenation, e.g. form "gai_cbi_theme_singledata", list page
     * "P1" and key 42 give "gai_cbi_theme_singledataP1_42", so reopening the same record from the
     * same list page yields the same id.
     */
    public static String getBillPageId(IFormView targetView, String formId, String billPkid){
        return formId + targetView.getPageId() + "_" + billPkid;
    }



    /**
     * Publishes the current row: permission check, then a check that the name is unique among
     * announced topics, then set status announced, save, restore the picture, index knowledge,
     * switch labels and refresh the list.
     */
    private void doPulish(){
        BillList list = (BillList)this.getControl("billlistap");
        ListSelectedRow row = list.getCurrentSelectedRowInfo();
        if (row == null) {
            this.getView().showTipNotification("请选择要发布的主题");
            return;
        }
        Object pkId = row.getPrimaryKeyValue();
        DynamicObject currentObj = BusinessDataServiceHelper.loadSingle(pkId, GAI_CBI_THEME_SINGLEDATA);
        String name = currentObj.getString("name");
        String number = currentObj.getString("number");


        DynamicObject createrfield = currentObj.getDynamicObject("createrfield");

        // The check applies when experience permission is on or the user is not an admin;
        // publishing is refused only when the user did not create the record and its number is
        // registered as preset data.
        if (ChatBiConstant.isExpPermission() || !ChatBiConstant.isAdmin()){
            long currUserId = RequestContext.get().getCurrUserId();
            if (currUserId != createrfield.getLong("id")){
                boolean preData = ChatBiConstant.isPreData(GAI_CBI_THEME_SINGLEDATA, number);
                if (preData){
                    this.getView().showErrorNotification("您没有特殊数据权限(发布)。");
                    return;
                }
            }
        }


        // Looks for other announced topics with the same name; the id filter excludes the record
        // being published so republishing does not collide with itself.
        QFilter nameFilter = new QFilter("name","=",name);
        QFilter statusFilter = new QFilter("status","=","announced");
        QFilter selfFilter = new QFilter("id","!=",pkId);
        QFilter[] filters = {nameFilter,statusFilter,selfFilter};
        DynamicObject[] exist = BusinessDataServiceHelper.load(GAI_CBI_THEME_SINGLEDATA, "id", filters);
        if (exist != null && exist.length > 0){
            this.getView().showTipNotification("已发布过名称为【"+name+"】的主题，请重新命名");
            return;
        }


        // Status is saved before the picture and knowledge updates, so a failure in any later step
        // lands in the catch below.
        try{
            currentObj.set("status","announced");
            SaveServiceHelper.save(new DynamicObject[]{currentObj});

            //更新图片，改为在线图片
            SingleThemeService service = SingleThemeService.getInstance();
            // The stored origin picture is passed to updatePicture as the new picture when it is
            // non-empty; doOffline calls the same method with the offline icon and the current
            // picture.
            String originPicture = currentObj.getString("origin_picture");
            if (StringUtils.isNotEmpty(originPicture)){
                service.updatePicture(Long.parseLong(String.valueOf(pkId)),originPicture,"");
            }
            // Indexes the record's id under four vector types so it can be found by search;
            // doOffline removes the same four.
            insertknowledge((String.valueOf(pkId)));
            updateButtonStatus("publishSuccess");
            int currentPageIndex = list.getEntryState().getCurrentPageIndex();
            ((IListView)getView()).refresh();
        }catch (Exception e){
            e.printStackTrace();
            //保存失败回退之前的状态
            currentObj.set("status", "unannounced");
            SaveServiceHelper.save(new DynamicObject[]{currentObj});
            this.getView().showTipNotification("发布失败：" + e.getMessage());
            ((IListView)getView()).refresh();
        }

    }

    /**
     * Reports whether the topic's data sets all have status "1". A single-data-set topic checks
     * its one dataset reference. Otherwise the dataset ids come from the entry rows: no rows
     * returns false, and allMatch returns true on an empty status map, so rows whose ids yield no
     * statuses count as ready.
     */
    private boolean checkDataSetStatus(DynamicObject row){
        String type = row.getString("type");
        SingleThemeService service = SingleThemeService.getInstance();
        if (type.equals("singleDataSet")) {
            DynamicObject dataSet = row.getDynamicObject("dataset");
            String dataSetStatus = service.queryDataSetStatus(dataSet.getLong("id"));
            return dataSetStatus.equals("1");
        } else {
            DynamicObjectCollection entryentity = row.getDynamicObjectCollection("dataset_entryentity");
            if (entryentity == null || entryentity.isEmpty()){
                return false;
            }
            List<Long> dataSetId = entryentity.stream().map(entry -> {
                return entry.getLong("datasetid");
            }).collect(Collectors.toList());

            Map<Long, String> dataSetStatusMap = service.queryDataSetStatus(dataSetId);
            return dataSetStatusMap.values().stream().allMatch(status -> {
                return status.equals("1");
            });
        }
    }


    /**
     * Takes the current row offline: sets status offLine, saves, shows the offline icon as its
     * picture, removes its search knowledge, then toggles labels and refreshes. It is reached from
     * beforeDoOperation's second pass, after the confirm dialog.
     */
    private void doOffline(){
        BillList list = (BillList)this.getControl("billlistap");
        ListSelectedRow row = list.getCurrentSelectedRowInfo();
        if (row == null) {
            this.getView().showTipNotification("请选择要下线的主题");
            return;
        }
        Object pkId = row.getPrimaryKeyValue();
        DynamicObject currentObj = BusinessDataServiceHelper.loadSingle(pkId, GAI_CBI_THEME_SINGLEDATA);
        //设置下线时的图片
        try{
            currentObj.set("status","offLine");
            SaveServiceHelper.save(new DynamicObject[]{currentObj});
            SingleThemeService service = SingleThemeService.getInstance();
            String picturePath = currentObj.getString("picture");
            String domainContextUrl = UrlService.getDomainContextUrl();
            // String.format joins the two parts directly, so the leading slash of OFFLINE_ICON
            // separates the domain context path from the image path; the current picture is passed
            // as the third argument.
            service.updatePicture(Long.parseLong(String.valueOf(pkId)), String.format("%s%s", domainContextUrl, OFFLINE_ICON), picturePath);
            deleteknowledge((String.valueOf(pkId)));
            this.getView().showSuccessNotification("下线成功");
            //下线成功之后按钮样式也要随之变化
            updateButtonStatus("offlineSuccess");
            ((IListView)getView()).refresh();
        }catch (Exception e){
            e.printStackTrace();
            this.getView().showTipNotification("下线失败：" + e.getMessage());
        }

    }


    /**
     * After publishing, publish is hidden and offline shown; after going offline, the reverse.
     * Copy and delete stay visible in both cases, and any other action string changes nothing.
     */
    private void updateButtonStatus(String action) {
        if ("publishSuccess".equals(action)) {
            this.getView().setVisible(false,"labelap_publish");
            this.getView().setVisible(true,"labelap_offline");
            this.getView().setVisible(true,"labelap_copy");
            this.getView().setVisible(true,"labelap_delete");


        } else if ("offlineSuccess".equals(action)) {
            this.getView().setVisible(true,"labelap_publish");
            this.getView().setVisible(false,"labelap_offline");
            this.getView().setVisible(true,"labelap_copy");
            this.getView().setVisible(true,"labelap_delete");
        }
    }


    /**
     * The default hyperlink handling is cancelled after the record is opened through showBill, so
     * the record opens in view mode in its own tab.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);

        BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        Object pkId = linkClickEvent.getCurrentRow().getPrimaryKeyValue();
        showBill(pkId);

        args.setCancel(true);

    }



    /**
     * Adds a toolbar item bound to the "new" operation, which beforeDoOperation may redirect to
     * the solution selector. It then adds four status radio buttons with "all" checked by default.
     * Their keys must match the cases in onRadioButtonCheckFilter.
     */
    @Override
    public void onInitCardListConfig(CardListConfig config) {
        //新增按钮
        BarItemAp newItem = new BarItemAp();
        newItem.setId("carditem_new");
        newItem.setKey("carditem_new");
        newItem.setOperationKey("new");
        newItem.setName(new LocaleString("新增主题"));
        config.getBarItems().add(newItem);

        //单选
        //添加全部
        RadioButtonAp radioButtonAp = new RadioButtonAp("radio_btn_all",new LocaleString("全部"),"");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);
        //默认选中
        config.getFilterRadioButtonGroup().setCurrentCheckButtonKey("radio_btn_all");
        //已发布
        radioButtonAp = new RadioButtonAp("radio_btn_announced",new LocaleString("已发布"),"");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);

        //待发布
        radioButtonAp = new RadioButtonAp("radio_btn_unannounced",new LocaleString("待发布"),"");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);

        //已下线
        radioButtonAp = new RadioButtonAp("radio_btn_offLine",new LocaleString("已下线"),"");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);



    }

    /**
     * Runs for every clicked control and loads all selected records first; only labelap_delete is
     * checked. Only the first loaded record is examined, and cancelling the event stops the click
     * when a non-creator without admin rights targets preset data.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);

        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        MainEntityType assistantType = EntityMetadataCache.getDataEntityType(GAI_CBI_THEME_SINGLEDATA);
        DynamicObject[] load = BusinessDataServiceHelper.load(primaryKeyValues, assistantType);
        String key = ((Control)evt.getSource()).getKey();
        // 删除
        if (key.equals("labelap_delete") && load.length > 0){
            DynamicObject currentObj = load[0];
            String name = currentObj.getString("name");
            String number = currentObj.getString("number");

            if (ChatBiConstant.isExpPermission() || !ChatBiConstant.isAdmin()){
                boolean preData = ChatBiConstant.isPreData(GAI_CBI_THEME_SINGLEDATA, number);

                DynamicObject createrfield = currentObj.getDynamicObject("createrfield");
                long currUserId = RequestContext.get().getCurrUserId();
                if (currUserId != createrfield.getLong("id")){
                    if (preData){
                        this.getView().showTipNotification("不允许删除预置数据");
                        evt.setCancel(true);
                        return;
                    }
                }
            }
        }


    }
    /**
     * Checks permissions for offline and delete, drives the offline confirm round trip, deletes
     * dataset interpretations before delete, and may swap "new" for the solution selector.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        ListSelectedRowCollection selectedRows = this.getSelectedRows();

        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        MainEntityType assistantType = EntityMetadataCache.getDataEntityType(GAI_CBI_THEME_SINGLEDATA);
        DynamicObject[] load = BusinessDataServiceHelper.load(primaryKeyValues, assistantType);

        // The operation key is read from the event's variable map under "source.operateKey", not
        // from the operate object.
        String optKey = (String)args.getVarMap().get("source.operateKey");
        // Offline checks only the first selected record, with the same creator and preset-data
        // rule as publish.
        if ("offline".equals(optKey)){
           DynamicObject currentObj = load[0];
           String name = currentObj.getString("name");
           String number = currentObj.getString("number");


            if (ChatBiConstant.isExpPermission() || !ChatBiConstant.isAdmin()){
                boolean preData = ChatBiConstant.isPreData(GAI_CBI_THEME_SINGLEDATA, number);

                DynamicObject createrfield = currentObj.getDynamicObject("createrfield");
                long currUserId = RequestContext.get().getCurrUserId();
                if (currUserId != createrfield.getLong("id")){
                    if (preData){
                        this.getView().showErrorNotification("您没有特殊数据权限(下线)。");
                        return;
                    }
                }
            }



            // The first pass has no afterconfirm variable, so it shows the confirm dialog and
            // cancels. confirmCallBack then re-invokes offline with afterconfirm=true, so the
            // second pass runs doOffline and also cancels the standard operation, leaving
            // doOffline to do the work.
            FormOperate operate = (FormOperate)args.getSource();
            RefObject<String> afterConfim = new RefObject();
            if (!operate.getOption().tryGetVariableValue("afterconfirm",afterConfim)){
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("offline", this);
                String confirmTip = "下线后用户将不能继续使用该主题，请确定是否需要下线";
                this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                args.setCancel(true);
                return;

            }else {
                this.doOffline();
                args.setCancel(true);
                operate.getOption().setVariableValue("afterconfirm","true");
            }

        }else if ("delete".equals(optKey)){
            for (DynamicObject currentObj : load) {
            String name = currentObj.getString("name");
            String number = currentObj.getString("number");

            if (ChatBiConstant.isExpPermission() || !ChatBiConstant.isAdmin()){
                DynamicObject createrfield = currentObj.getDynamicObject("createrfield");
                long currUserId = RequestContext.get().getCurrUserId();
                if (currUserId != createrfield.getLong("id")){
                    boolean preData = ChatBiConstant.isPreData(GAI_CBI_THEME_SINGLEDATA, number);
                    if (preData){
                        this.getView().showTipNotification("不允许删除预置数据");
                        args.setCancel(true);
                        return;
                    }
                }
            }
            }
            // Dataset interpretations are removed for each record before the delete operation
            // itself runs; the primary key is cast to Long.
            for (DynamicObject currentObj : load) {
                DataSetUtil.deleteDatasetInterpretio((Long) currentObj.getPkValue());
            }
        }




        // When the config value enable_multi is exactly "true" (default "false"), the modal
        // solution selector replaces the standard new operation, and its result is handled in
        // closedCallBack.
        if (args.getSource() instanceof New){
            String enable = ChatBiConfig.getConfigValue("enable_multi", "false");
            if (enable.equals("true")) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("gai_cbi_select_solution");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(this, GAI_CBI_SOLUTION_CALLBACK));
                this.getView().showForm(showParameter);
                args.setCancel(true);
            }
        }


    }

    /**
     * Re-invokes offline with afterconfirm=true only for the "offline" callback id and a Yes
     * result; any other result leaves the record unchanged.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        if (StringUtils.equals("offline",messageBoxClosedEvent.getCallBackId()) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){

            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("afterconfirm", "true");

            this.getView().invokeOperation("offline", operateOption);
        }

    }

    /**
     * "All" removes the cached filter so setFilter adds none. Each status button adds a status
     * filter to the event and caches it so setFilter can apply it again on later queries. Unknown
     * keys change nothing.
     */
    @Override
    public void onRadioButtonCheckFilter(RadioButtonFilterEvent radioButtonFilterEvent) {
        switch (radioButtonFilterEvent.getCurrentCheckKey()) {
            case "radio_btn_all":
                this.getPageCache().remove(CBI_CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY);
                break;
            case "radio_btn_announced" :
                //已发布状态
                QFilter announcedfilter = new QFilter("status","=","announced");
                cacheRadioButtonFilter(announcedfilter);
                radioButtonFilterEvent.getFilters().add(announcedfilter);
                break;
            case "radio_btn_unannounced":
                //未发布状态
                QFilter unannouncedfilter = new QFilter("status","=","unannounced");
                cacheRadioButtonFilter(unannouncedfilter);
                radioButtonFilterEvent.getFilters().add(unannouncedfilter);
                break;
            case "radio_btn_offLine":
                //已下线状态
                QFilter offLineFilter = new QFilter("status", "=", "offLine");
                cacheRadioButtonFilter(offLineFilter);
                radioButtonFilterEvent.getFilters().add(offLineFilter);
                break;
            default:break;
        }
    }

    /**
     * 缓存过滤条件
     */
    private void cacheRadioButtonFilter(final QFilter filter) {
        // Only property, operator and value are stored, e.g.
        // {"property":"status","cp":"=","value":"offLine"}; any filters nested in the QFilter are
        // not kept.
        final Map<String, Object> map = new HashMap<>();
        map.put("property", filter.getProperty());
        map.put("cp", filter.getCP());
        map.put("value", filter.getValue());
        this.getPageCache().put(CBI_CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY, JSON.toJSONString(map));
    }

    /**
     * Only when the page cache's ListMode is "Card" and a radio filter is cached: existing filters
     * on status and createtime are dropped and the cached status filter is appended. For example,
     * [status=announced, name like x] with offLine cached becomes [name like x, status=offLine]. A
     * null filter list is left as is.
     */
    @Override
    public void setFilter(SetFilterEvent e) {

        String curListMode = getPageCache().get("ListMode");
        if (!StringUtils.isEmpty(curListMode)) {
            if (StringUtils.equals(curListMode, "Card")) {
                String filterJson = getPageCache().get(CBI_CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY);
                if (!StringUtils.isEmpty(filterJson)) {
                    // The value comes back from JSON as a plain object, which is passed unchanged
                    // to the rebuilt QFilter.
                    Map<String, Object> mapFilter = (Map) JSON.parseObject(filterJson, Map.class);
                    QFilter radioFilter = new QFilter((String)mapFilter.get("property"), (String)mapFilter.get("cp"), mapFilter.get("value"));
                    List<QFilter> filters = e.getQFilters();
                    List<QFilter> newFilters = new ArrayList<>();
                    if (filters != null) {
                        for (QFilter item : filters) {
                            String property = item.getProperty();
                            if (!StringUtils.equals(property,"status") && !StringUtils.equals(property,"createtime") ){
                                newFilters.add(item);
                            }
                        }
                        e.getQFilters().clear();
                        e.getQFilters().addAll(newFilters);
                        e.getQFilters().add(radioFilter);
                        logger.info("cbi topic tools filters:{}", JSON.toJSONString(e.getQFilters()));
                    }
                }
            }
        }
        logger.info("cbi topic tools filters all:{}", JSON.toJSONString(e.getQFilters()));
        super.setFilter(e);

    }

    /**
     * For the solution selector, the returned JSON's DataType picks the topic form's custom type:
     * SingleDataType gives singleDataSet, MultiDataType gives multiDataSet, and other values open
     * nothing. Any topic form closing refreshes the list.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (GAI_CBI_SOLUTION_CALLBACK.equals(e.getActionId())){
            Object returnData = e.getReturnData();
            if (returnData!=null){
                JSONObject jsonObject = JSON.parseObject(returnData.toString());
                if (jsonObject.get("DataType").equals("SingleDataType")){
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("gai_cbi_theme_singledata");
                    showParameter.setCaption("主题");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    // Both branches open the topic form in the "_submaintab_" target with the
                    // topic callback, so closing it refreshes this list.
                    showParameter.getOpenStyle().setTargetKey("_submaintab_");
                    showParameter.setCustomParam("type","singleDataSet");
                    showParameter.setCloseCallBack(new CloseCallBack(this, GAI_CBI_TOPIC_CALLBACK));
                    this.getView().showForm(showParameter);
                }else if(jsonObject.get("DataType").equals("MultiDataType")){
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setFormId("gai_cbi_theme_singledata");
                    showParameter.setCaption("主题");
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.getOpenStyle().setTargetKey("_submaintab_");
                    showParameter.setCustomParam("type","multiDataSet");
                    showParameter.setCloseCallBack(new CloseCallBack(this, GAI_CBI_TOPIC_CALLBACK));
                    this.getView().showForm(showParameter);
                }
            }
        }
        if (GAI_CBI_TOPIC_CALLBACK.equals(e.getActionId())){
            ((IListView)this.getView()).refresh();
        }
    }
    //新增知识

    private void insertknowledge(String id) {
        // Calls the search service once per vector type (metric, business, caseSet, showConfig)
        // with the topic id as a string, leaving the other arguments null.
        SearchService searchService = (SearchService) ServiceFactory.getService("SearchService");
        searchService.insertKnowledge(VectorTypeEnum.metric.name(), null, id, null);
        searchService.insertKnowledge(VectorTypeEnum.business.name(), null, id, null);
        searchService.insertKnowledge(VectorTypeEnum.caseSet.name(), null, id, null);
        searchService.insertKnowledge(VectorTypeEnum.showConfig.name(), null, id, null);
    }
    //删除知识

    private void deleteknowledge(String id) {
        // Mirrors insertknowledge for the same four types, passing true as the final argument to
        // each delete call.
        SearchService searchService = (SearchService) ServiceFactory.getService("SearchService");
        searchService.deleteKnowledge(VectorTypeEnum.metric.name(), null, id, null, true);
        searchService.deleteKnowledge(VectorTypeEnum.business.name(), null, id, null, true);
        searchService.deleteKnowledge(VectorTypeEnum.caseSet.name(), null, id, null, true);
        searchService.deleteKnowledge(VectorTypeEnum.showConfig.name(), null, id, null, true);
    }

    /**
     * 指定自定义类为数据源
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Replaces the default provider so every page of rows passes through the preset-data
        // marking below.
        super.beforeCreateListDataProvider(args);
        args.setListDataProvider(new CreateCbiTopicAgentListDataProvider());
    }

    /**
     * 自定义数据源
     */
    static class CreateCbiTopicAgentListDataProvider extends ListDataProvider {


        /**
         * Fetches the page from the base provider, then, in the experience environment only, sets
         * predata_pic to "true" on rows whose number is in the preset list. An exception is
         * printed and the data is returned with whatever marking was done before it.
         */
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection data = super.getData(start, limit);
            boolean expEnv = ChatBiConstant.isExpEnv();
            try {
                //体验环境下标记预置数据
                if (expEnv) {
                    List<String> preDataList = ChatBiConstant.getPreData(GAI_CBI_THEME_SINGLEDATA);
                    for (DynamicObject row : data) {
                        // The value read here is the row's number, which is what the preset list
                        // is matched against.
                        String name = row.getString("number");
                        if (preDataList.contains(name)) {
                            row.set("predata_pic","true");
                        }
                    }
                }
            } catch (Exception e) {
                System.out.println(e);
            }
            return data;
        }

        /**
         * Returns the base provider's filters unchanged.
         */
        @Override
        public List<QFilter> getQFilters() {
            return super.getQFilters();
        }
    }
}
