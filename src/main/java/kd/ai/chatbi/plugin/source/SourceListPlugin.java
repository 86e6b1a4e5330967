/*
 * Runs a card-style list of data source records. It sets up toolbar buttons and source-type radio
 * filters, and keeps the chosen radio filter and the quick-search text in the page cache as
 * strings. setFilter and setCardFilter rebuild list filters from that cache. Adding goes through a
 * modal selection form; its close callback refreshes the list and may open one or more editor
 * tabs. Deleting checks a data-rule permission and data-model references, then asks for
 * confirmation. The id is parked in the page cache so confirmCallBack can remove a value-mapping
 * row and then the record.
 */
package kd.ai.chatbi.plugin.source;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.FormPermissionUtil;
import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.common.utils.CbiUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.plugin.list.CardListConfig;
import kd.ai.chatbi.plugin.list.ICardListListener;
import kd.ai.chatbi.plugin.list.RadioButtonAp;
import kd.ai.chatbi.plugin.list.RadioButtonFilterEvent;
import kd.ai.chatbi.plugin.list.RadioButtonGroup;
import kd.ai.chatbi.service.DataModelService;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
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
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.New;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * <p>Description 数据源列表</p>
 *
 */
public class SourceListPlugin extends AbstractListPlugin implements ICardListListener, SearchEnterListener {

	private final static Log logger = LogFactory.getLog(SourceListPlugin.class);

	/**
	 * Page-cache key holding the active radio filter as a JSON map of property, cp and value; its
	 * absence means no type filter, which is the "btn_all" state.
	 */
	private final static String FILTER_CACHE_KEY = "cbi_current_source_button_filter";

	/**
	 * Action id that ties the selection form's close callback to the branch in closedCallBack.
	 */
	private static final String CBI_SOURCE_ADD_CALLBACK = "cbi_datasource_add_callback";

	/**
	 * Key of the card container; registerListener listens to it and click compares against it to
	 * open the selected row.
	 */
	private static final String CARD_FLEX = "cardflexpanelap4";

	/**
	 * Listener found lazily by getCardListListener; it stays null until the first lookup succeeds.
	 */
	private ICardListListener iCardListListener;

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		ListShowParameter formShowParameter = (ListShowParameter)this.getView().getFormShowParameter();
		// A missing openSource parameter becomes an empty string, so the comparison below simply
		// fails instead of dereferencing null.
		String openSource = Optional.ofNullable(formShowParameter.getCustomParams().get("openSource")).map(Objects::toString).orElse("");
		if("dataModel".equals(openSource)){
			BillList list = (BillList)getControl("billlistap");
			// Multi-select is switched on only when the list is opened with openSource
			// "dataModel"; otherwise the list keeps its default selection mode.
			list.setMulti(true);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both the card container and "lab_delete" report to click(), but click acts only on the
		// card container key.
		Container billList = (Container)this.getView().getControl(CARD_FLEX);
		billList.addClickListener(this);
		this.addClickListeners("lab_delete");
	}

	@Override
	public void listRowClick(ListRowClickEvent aEvent) {
		super.listRowClick(aEvent);
	}

	@Override
	public void onInitCardListConfig(CardListConfig aConfig) {
		// 配置上方按钮
		kd.bos.metadata.form.control.BarItemAp newItem = new kd.bos.metadata.form.control.BarItemAp();
		// Called from getCardListConfig only when no config is cached yet. The "new" and "refresh"
		// operation keys reach beforeDoOperation, and each radio key added here must match a case
		// in handleButtonFilter or it falls to the logging default.
		newItem.setId("carditem_new");
		newItem.setKey("carditem_new");
		newItem.setOperationKey("new");
		newItem.setName(new kd.bos.dataentity.entity.LocaleString("新增数据源"));
		aConfig.getBarItems().add(newItem);
		kd.bos.metadata.form.control.BarItemAp refreshItem = new kd.bos.metadata.form.control.BarItemAp();
		refreshItem.setId("carditem_refresh");
		refreshItem.setKey("carditem_refresh");
		refreshItem.setOperationKey("refresh");
		refreshItem.setName(new kd.bos.dataentity.entity.LocaleString("刷新"));
		aConfig.getBarItems().add(refreshItem);

		// 配置单选按钮
		RadioButtonAp radioButtonAp = new RadioButtonAp("btn_all", new LocaleString("全部"), "");
		aConfig.getFilterRadioButtonGroup().addButton(radioButtonAp);
		aConfig.getFilterRadioButtonGroup().setCurrentCheckButtonKey("btn_all");
		radioButtonAp = new RadioButtonAp("btn_biz", new LocaleString("业务实体"), "");
		aConfig.getFilterRadioButtonGroup().addButton(radioButtonAp);
		radioButtonAp = new RadioButtonAp("btn_db", new LocaleString("数据库"), "");
		aConfig.getFilterRadioButtonGroup().addButton(radioButtonAp);
		radioButtonAp = new RadioButtonAp("btn_ods", new LocaleString("本地文件"), "");
		aConfig.getFilterRadioButtonGroup().addButton(radioButtonAp);
		radioButtonAp = new RadioButtonAp("btn_trd_metric", new LocaleString("SaaS指标库"), "");
		aConfig.getFilterRadioButtonGroup().addButton(radioButtonAp);
		radioButtonAp = new RadioButtonAp("btn_trd_datacloud", new LocaleString("DataCloud指标库"), "");
		aConfig.getFilterRadioButtonGroup().addButton(radioButtonAp);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The standard New operation is cancelled, and the selection guide modal opens instead, so
		// a blank bill form never appears from this list.
		if (args.getSource() instanceof New) {
			this.dataSourceSelectGuide();
			args.setCancel(true);
		}
		// The operate key arrives through the var map; "card_delete" hands control to
		// deleteDataSource, which decides itself whether to cancel.
		String optKey = (String)args.getVarMap().get("source.operateKey");
		if("card_delete".equals(optKey)){
			this.deleteDataSource(args);
		}
	}
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// CBI_SOURCE_ADD_CALLBACK
		if (CBI_SOURCE_ADD_CALLBACK.equals(e.getActionId())) {
			((IListView)this.getView()).refresh();
			// The list is refreshed before the return data is read, so it updates even when the
			// form closes without data (null or empty map).
			Map<String, Object> returnData = (Map)e.getReturnData();
			if (returnData != null && returnData.size() > 0) {
				// Editor tabs open only when creation succeeded and the returned operation is not
				// "list".
				if ((Boolean)returnData.get("dataSetCreateSuccess")
					&& !"list".equals(returnData.get("openDataSource_operation"))) {
					openDataSourceInfo(returnData);
				}
			}
		}
	}

	// 打开新的窗口
	private void openDataSourceInfo(Map<String, Object> returnData) {
		// The type chooses between reopening a single saved record and opening new-record tabs.
		String dataSourceType = (String)returnData.get("dataSourceType");
		// 本地源文件
		if (SourceTypeEnum.ODS_SOURCE.getValue().equals(dataSourceType)) {
		  // Local-file sources already have a saved record, so its id is opened directly in EDIT
		  // status.
		  Long billPkId = (Long)returnData.get("dataSourceId");
			BillShowParameter bsp = new BillShowParameter();
			bsp.setPkId(billPkId);
			bsp.setFormId("cbi_datasource");
			bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			bsp.setStatus(OperationStatus.EDIT);
			bsp.setCustomParam("openDataSource_edit", OperationStatus.EDIT.name());
			bsp.setCustomParam("sourcetype", dataSourceType);
			this.getView().showForm(bsp);
		} else {
			// 业务实体，外部数据源 打开多个窗口
			List<Map<String, Object>> sourceList = (List<Map<String, Object>>)returnData.get("dataSourceList");
			// Other types open one ADDNEW tab per entry in dataSourceList, each carrying its own
			// data source and metadata values; a null or empty list opens nothing.
			if (CollectionUtils.isNotEmpty(sourceList)) {
				for (Map<String, Object> map : sourceList) {
					BillShowParameter bsp = new BillShowParameter();
					bsp.setFormId("cbi_datasource");
					bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					bsp.setStatus(OperationStatus.ADDNEW);
					bsp.setCustomParam("openDataSource_edit", OperationStatus.EDIT.name());
					bsp.setCustomParam("openDataSource_openFrom", "guide");
					bsp.setCustomParam("sourcetype", dataSourceType);
					bsp.setCustomParam("dataSetCreate_dataSource", map.get("dataSetCreate_dataSource"));
					bsp.setCustomParam("dataSetCreate_dsMetaData", map.get("dataSetCreate_dsMetaData"));
					this.getView().showForm(bsp);
				}
			}
		}
	}

	@Override
	public void onRadioButtonCheckFilter(RadioButtonFilterEvent radioButtonFilterEvent) {
		this.handleButtonFilter(radioButtonFilterEvent);
	}

	/**
	 * 处理单选按钮过滤
	 *
	 * @param radioButtonFilterEvent
	 */
	private void handleButtonFilter(RadioButtonFilterEvent radioButtonFilterEvent) {
		// Each type case builds a sourcetype equality filter, caches it and adds it to the event's
		// filters. "btn_all" removes the cached filter and adds nothing, and unknown keys only
		// log. For example, "btn_ods" yields sourcetype = the ODS_SOURCE value, which setFilter
		// later rebuilds from the cache.
		switch (radioButtonFilterEvent.getCurrentCheckKey()) {
			case "btn_all":
				this.getPageCache().remove(FILTER_CACHE_KEY);
				break;
			case "btn_biz":
				QFilter filter = new QFilter("sourcetype", "=", SourceTypeEnum.FORM_PAGE.getValue());
				this.cacheRadioButtonFilter(filter);
				radioButtonFilterEvent.getFilters().add(filter);
				break;
			case "btn_db":
				filter = new QFilter("sourcetype", "=", SourceTypeEnum.EXTERNAL_SOURCE.getValue());
				this.cacheRadioButtonFilter(filter);
				radioButtonFilterEvent.getFilters().add(filter);
				break;
			case "btn_ods":
				filter = new QFilter("sourcetype", "=", SourceTypeEnum.ODS_SOURCE.getValue());
				this.cacheRadioButtonFilter(filter);
				radioButtonFilterEvent.getFilters().add(filter);
				break;
			case "btn_trd_metric":
				filter = new QFilter("sourcetype", "=", SourceTypeEnum.TRD_SOURCE.getValue());
				this.cacheRadioButtonFilter(filter);
				radioButtonFilterEvent.getFilters().add(filter);
				break;
			case "btn_trd_datacloud":
				filter = new QFilter("sourcetype", "=", SourceTypeEnum.TRD_SOURCE_DATA_CLOUD.getValue());
				this.cacheRadioButtonFilter(filter);
				radioButtonFilterEvent.getFilters().add(filter);
				break;
			default:
				logger.debug("onRadioButtonCheckFilter onRadioButtonCheckFilter do nothing");
				break;
		}
	}

	/**
	 * 缓存当前单选按钮的过滤条件
	 *
	 * @param filter
	 */
	private void cacheRadioButtonFilter(QFilter filter) {
		// Only the top-level property, operator and value are stored, so setFilter can rebuild
		// exactly one simple condition from this map.
		Map<String, Object> map = new HashMap<>(16);
		map.put("property", filter.getProperty());
		map.put("cp", filter.getCP());
		map.put("value", filter.getValue());
		this.getPageCache().put(FILTER_CACHE_KEY, JSON.toJSONString(map));
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control)evt.getSource();
		String key = control.getKey();
		// Only card clicks are handled; a click on "lab_delete" passes through this method without
		// effect.
		if (StringUtils.equals(key, CARD_FLEX)) {
			BillList list = (BillList)this.getControl("billlistap");
			ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
			if (listSelectedRow != null) {
				Object pkId = listSelectedRow.getPrimaryKeyValue();
				String name = listSelectedRow.getName();
				this.showBill(pkId, name);
			}
			// The selection is cleared after every card click, whether or not a row was found.
			list.selectRows(new int[] {});
		}
	}

	/**
	 * 打开数据源详情
	 *
	 * @param pkId
	 */
	public void showBill(Object pkId, String name) {
		// The record is reloaded first; null means it no longer exists, so the user gets a tip and
		// the list refreshes instead of opening a form.
		DynamicObject rowData = BusinessDataServiceHelper.loadSingle(pkId, "cbi_datasource");
		if (null == rowData) {
			this.getView().showTipNotification("该数据源已被删除。");
			this.getView().invokeOperation("refresh");
			return;
		}
		BillShowParameter bsp = new BillShowParameter();
		bsp.setPkId(pkId);
		bsp.setFormId("cbi_datasource");
		// The page id depends only on form, list page and key, so the same record opened from the
		// same list always gets the same page id.
		bsp.setPageId(getBillPageId(this.getView(), bsp.getFormId(), bsp.getPkId() + ""));
		bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		bsp.setStatus(OperationStatus.VIEW);
		bsp.setCaption(StringUtils.isBlank(name) ? "数据源" : name);
		bsp.setCustomParam("openDataSource_openFrom", "list");
		// Source type and predata are copied from the freshly loaded row rather than from the list
		// row.
		bsp.setCustomParam("sourcetype", rowData.get("sourcetype"));
		bsp.setCustomParam("openDataSource_fromList_predata", rowData.get("predata"));
		this.getView().showForm(bsp);
	}

	/***
	 * 获取表单页面ID
	 *
	 * @param targetView 当前界面
	 * @param formId     目标表单标识
	 * @param billPkId   目标数据包
	 * @return 结果
	 */
	public static String getBillPageId(final IFormView targetView, final String formId,
		final String billPkId) {
		// Plain concatenation with no separator between form id and page id; formId
		// "cbi_datasource", page id "P1" and key "42" give "cbi_datasourceP1_42".
		return formId + targetView.getPageId() + "_" + billPkId;
	}

	public void search(SearchEnterEvent searchEnterEvent) {
		// Non-empty text becomes a full-text-like filter over the event's field names, serialized
		// into the cache; empty text clears it. setCardFilter then rebuilds the list filters
		// before the refresh.
		if(StringUtils.isNotEmpty(searchEnterEvent.getText())){
			QFilter qFilter = QFilter.ftlike(searchEnterEvent.getText(), searchEnterEvent.getFieldNames().toArray(new String[0]));
			this.getPageCache().put("CardMode_QuickSearchFilter",qFilter.toSerializedString());
		}else{
			this.getPageCache().remove("CardMode_QuickSearchFilter");
		}
		this.setCardFilter();
		BillList list = (BillList)this.getControl("billlistap");
		list.refresh();
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		String curListMode = getPageCache().get("ListMode");
		// The override applies only when the cached ListMode is "Card" and a radio filter is
		// cached; otherwise incoming filters pass to super unchanged.
		if (!StringUtils.isEmpty(curListMode) && StringUtils.equals(curListMode, "Card")){
			String filterJson = this.getPageCache().get(FILTER_CACHE_KEY);
			if (!StringUtils.isEmpty(filterJson)) {
				Map<String, Object> mapFilter = JSON.parseObject(filterJson, Map.class);
				QFilter radioFilter = new QFilter((String)mapFilter.get("property"),  (String)mapFilter.get("cp"), mapFilter.get("value"));
				// Clearing discards any filters supplied before this point, leaving only the radio
				// filter plus the optional quick-search filter.
				e.getQFilters().clear();
				e.getQFilters().add(radioFilter);
				String quickSearchFilterString = getPageCache().get("CardMode_QuickSearchFilter");
				if (StringUtils.isNotEmpty(quickSearchFilterString)) {
					QFilter quickSearchFilter = QFilter.fromSerializedString(quickSearchFilterString);
					e.getQFilters().add(quickSearchFilter);
				}
				logger.info("DataSource setFilter:{}", JSON.toJSONString(e.getQFilters()));
			}
		}
		logger.info("DataSource setFilter all:{}", JSON.toJSONString(e.getQFilters()));
		super.setFilter(e);
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		// Replaces the default provider so every fetched page goes through the picture rewrite
		// below.
		args.setListDataProvider(new BillListDataProvider());
	}

	/**
	 * Each requested page of rows has its "picture" value overwritten in place with the host from
	 * CbiUtils.getHost() prepended to the stored value, and the same collection is returned.
	 */
	public static class BillListDataProvider extends ListDataProvider {

		@Override
		public DynamicObjectCollection getData(int start, int limit) {
			DynamicObjectCollection rows = super.getData(start, limit);
			String host = CbiUtils.getHost();
			rows.forEach(dynamicObject -> {
				String pictureUrl = host + dynamicObject.getString("picture");
				dynamicObject.set("picture", pictureUrl);
			});
			return rows;
		}
	}

	@SuppressWarnings("unchecked")
	private void setCardFilter() {
		BillList list = (BillList)this.getControl("billlistap");
		// Server-side filters are reset and only the cached quick-search filter is put back.
		list.getQueryFilterParameter().getQFilters().clear();
		String quickSearchFilterString = getPageCache().get("CardMode_QuickSearchFilter");
		if (StringUtils.isNotEmpty(quickSearchFilterString)) {
			QFilter quickSearchFilter = QFilter.fromSerializedString(quickSearchFilterString);
			list.getQueryFilterParameter().getQFilters().add(quickSearchFilter);
		}

		// Client-side filters are rebuilt by running the currently checked radio key through the
		// listener's onRadioButtonCheckFilter. That pass also re-caches or removes the radio
		// filter under FILTER_CACHE_KEY.
		list.getClientQueryFilterParameter().getQFilters().clear();
		CardListConfig config = this.getCardListConfig();
		RadioButtonFilterEvent radioButtonFilterEvent = new RadioButtonFilterEvent(
			config.getRadioButton(config.getFilterRadioButtonGroup().getCurrentCheckButtonKey()));
		radioButtonFilterEvent.setFilters(new ArrayList<QFilter>(16));
		radioButtonFilterEvent.setCurrentCheckKey(config.getFilterRadioButtonGroup().getCurrentCheckButtonKey());
		this.getCardListListener().onRadioButtonCheckFilter(radioButtonFilterEvent);
		if (!radioButtonFilterEvent.getFilters().isEmpty()) {
			list.getClientQueryFilterParameter().getQFilters().addAll(radioButtonFilterEvent.getFilters());
		}
	}

	private CardListConfig getCardListConfig() {
		// The config lives in the page cache as JSON. The first call builds a default, titles it
		// with the form caption, lets the listener add buttons and caches it. Later calls only
		// deserialize, so onInitCardListConfig runs once per page cache.
		String sConfig = this.getPageCache().get("CardListConfig");
		if (StringUtils.isNotEmpty(sConfig)) {
			return JSON.parseObject(sConfig, CardListConfig.class);
		}
		CardListConfig cardListConfig = this.getDefaultConfig();
		cardListConfig.setTitle(this.getView().getFormShowParameter().getFormConfig().getCaption());
		ICardListListener iCardListListener = this.getCardListListener();
		if (iCardListListener != null){
			iCardListListener.onInitCardListConfig(cardListConfig);
		}
		this.setCardListConfig(cardListConfig);
		return cardListConfig;
	}

	private ICardListListener getCardListListener() {
		// The first plugin on the view that implements ICardListListener is kept in the field. If
		// none is found, null is returned and the search repeats on the next call.
		if (iCardListListener != null) {
			return iCardListListener;
		}
		FormViewPluginProxy pluginProxy = (FormViewPluginProxy)this.getView().getService(FormViewPluginProxy.class);
		List<IFormPlugin> plugins = pluginProxy.getPlugIns();
		for (IFormPlugin plugin : plugins) {
			if (plugin instanceof ICardListListener) {
				this.iCardListListener = (ICardListListener)plugin;
				break;
			}
		}
		return this.iCardListListener;
	}

	private void setCardListConfig(CardListConfig config) {
		this.getPageCache().put("CardListConfig", JSON.toJSONString(config));
	}

	/**
	 * Starts with an empty bar-item list and an empty radio group, which onInitCardListConfig then
	 * fills.
	 */
	private CardListConfig getDefaultConfig() {
		CardListConfig cardListConfig = new CardListConfig();
		cardListConfig.setBarItems(new ArrayList<BarItemAp>(16));
		cardListConfig.setFilterRadioButtonGroup(new RadioButtonGroup());
		return cardListConfig;
	}

	/**
	 * 新增数据源
	 * 		新增成功后弹出选择引导步骤
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		String isnew = (String)showParameter.getCustomParam("isNewAdd");
		// Only the exact string "True" in the isNewAdd parameter opens the guide after new data is
		// created.
		if ("True".equals(isnew)) {
			this.dataSourceSelectGuide();
		}
	}

	/**
	 * 唤起新增数据源弹框
	 */
	private void dataSourceSelectGuide() {
		FormShowParameter formShowParameter = new FormShowParameter();
		// Modal selection form; the close callback carries CBI_SOURCE_ADD_CALLBACK so
		// closedCallBack can refresh and open editors.
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		String formId = "cbi_datasource_select";
		formShowParameter.setFormId(formId);
		formShowParameter.setCloseCallBack(new CloseCallBack(this, CBI_SOURCE_ADD_CALLBACK));
		this.getView().showForm(formShowParameter);
	}

	@SuppressWarnings("unchecked")
	private void deleteDataSource(BeforeDoOperationEventArgs args) {
		BillList list = (BillList)this.getControl("billlistap");
		ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
		// With no selected row or key, control falls to the end, which shows the success text,
		// refreshes and cancels.
		if(listSelectedRow != null && listSelectedRow.getPrimaryKeyValue() != null){
			long pkId = (Long)listSelectedRow.getPrimaryKeyValue();
			// Deletion needs data-rule permission on this record for the given permission item;
			// without it the operation is cancelled.
			boolean hasPrem = FormPermissionUtil.checkHasDataRulePermission(pkId, "cbi_datasource", "4715e1f1000000ac");
			if(!hasPrem){
				this.getView().showTipNotification("您没有权限删除该数据源。");
				args.setCancel(true);
				return;
			}
			QFilter qFilter = new QFilter("id","=",pkId);
			// If the record is already gone, the user sees success and a refresh instead of an
			// error.
			DynamicObject dy = QueryServiceHelper.queryOne("cbi_datasource", "name,id", new QFilter[]{qFilter});
			if(dy == null){
				this.getView().showSuccessNotification("删除成功。");
				this.getView().invokeOperation("refresh");
				args.setCancel(true);
				return;
			}
			List<String> messages = new ArrayList<>(16);
			DataModelService service = DataModelService.defaultInstance;
			List<Map<String, Object>> mapList = service.queryDataSourceReferencedBySourceId(pkId);
			if (CollectionUtils.isNotEmpty(mapList)) {
				// Names of referencing data models are joined with "、". Models A and B referencing
				// source S give "【S】已被【A、B】数据模型引用，不允许删除", and the delete is cancelled.
				String names = mapList.stream().map(map -> (String)map.get("name")).collect(Collectors.joining("、"));
				messages.add("【" + listSelectedRow.getName() + "】" + "已被" + "【" + names + "】数据模型引用，不允许删除");
			}
			if (CollectionUtils.isNotEmpty(messages)) {
				String message = String.join("\n", messages);
				this.getView().showMessage(message);
				args.setCancel(true);
				return;
			}
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("datasourceList_deleteDataSource_callBack", this);
			String messageStr = String.format("删除【%s】后将无法恢复，确定要删除吗？", listSelectedRow.getName());
			// The key is stored as a string in the view's page cache so confirmCallBack can parse
			// it back after the user answers.
			this.getView().getPageCache().put("datasourceList_callBack_value_id",String.valueOf(pkId));
			this.getView().showConfirm(messageStr, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
			// On this path the operation is left uncancelled and the actual delete waits for the
			// confirmation.
			return ;
		}
		this.getView().showSuccessNotification("删除成功。");
		this.getView().invokeOperation("refresh");
		args.setCancel(true);
	}

	/**
	 * 删除数据源交互
	 * @param evt
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		MessageBoxResult result = evt.getResult();
		if ("datasourceList_deleteDataSource_callBack".equals(callBackId)) {
			// Any answer other than Yes leaves everything unchanged.
			if(result != MessageBoxResult.Yes){
				return;
			}
			Long deleteDatasourceId = Long.parseLong(this.getView().getPageCache().get("datasourceList_callBack_value_id"));
			QFilter qFilter = new QFilter("datasourceid", "=", deleteDatasourceId);
			// At most one mapping row is looked up and deleted before the record. If that delete
			// fails, the method stops and the data source itself is kept.
			DynamicObject dsValueMapping = QueryServiceHelper.queryOne("cbi_dsvalue_mapping", "datasourceid,id", new QFilter[] {qFilter});
			DeleteServiceHelper deleteServiceHelper = new DeleteServiceHelper();
			if(dsValueMapping != null){
				OperationResult dsValueMappingDelete = deleteServiceHelper.deleteOperate("cbi_dsvalue_mapping", new Long[] {Long.parseLong(dsValueMapping.getString("id"))},
					OperateOption.create());
				if (!dsValueMappingDelete.isSuccess()) {
					this.getView().showErrorNotification("该数据源配置了维度映射值,请先解绑后在执行删除。");
					return;
				}
			}
			Long[] ids = {deleteDatasourceId};
			// The record is deleted with default options, and the list refreshes on both success
			// and failure.
			OperationResult deleteOperate = deleteServiceHelper.deleteOperate("cbi_datasource", ids, OperateOption.create());
			if (deleteOperate.isSuccess()){
				this.getView().showSuccessNotification("删除成功。");
				this.getView().invokeOperation("refresh");
			}else {
				// Shows the first error's message when there is one, otherwise a generic "record
				// in use by another user" text.
				String errorMessage = deleteOperate.getAllErrorInfo().size() > 0 && deleteOperate.getAllErrorInfo().get(0) != null
						? ((OperateErrorInfo)deleteOperate.getAllErrorInfo().get(0)).getMessage() :"其他用户正在编辑该记录，请稍后再试或联系系统管理员。";
				this.getView().showErrorNotification(errorMessage);
				this.getView().invokeOperation("refresh");
			}

		}
	}
}
