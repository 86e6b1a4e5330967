package kd.ai.chatbi.plugin;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.constants.ChatBiConstant;
import kd.ai.chatbi.common.enums.SingleThemeStatusEnum;
import kd.ai.chatbi.service.SingleThemeService;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;
import kd.bos.util.CollectionUtils;

/**
 * Form plugin for a theme bill in single- or multi-dataset mode. It controls button and field
 * visibility, validates operations before they run, and routes destructive actions through confirm
 * dialogs.
 */
public class SingeThemeBillPlugin extends AbstractFormPlugin implements ClickListener,AfterF7SelectListener,BeforeF7SelectListener, UploadListener,RowClickEventListener,CellClickListener {

	private static final Map<String, String> TAB_TITLE_MAP = new HashMap<>();


	// 是否是单数据集
	private boolean isSingleData(){
		// Any type other than "singleDataSet", including null, is handled as multi-dataset.
		return "singleDataSet".equals(this.getModel().getValue("type"));
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		SingleThemeService service=SingleThemeService.getInstance();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		OperationStatus status = formShowParameter.getStatus();
		String type = (String) formShowParameter.getCustomParam("type");
		// A "type" custom parameter is present only when the caller passes it. Even then, the
		// number, scheme and type are written only for a new bill, and otherwise the stored type
		// is used.
		if(kd.bos.util.StringUtils.isNotEmpty(type)){

			if(status == OperationStatus.ADDNEW){
				this.getModel().setValue("number",createThemeNumber());
				this.getModel().setValue("scheme",type.equals("singleDataSet")?"单数据集":"多数据集");
				this.getModel().setValue("type",type);
			}

		}else{
			type=(String) this.getModel().getValue("type");
		}

		// 1.设置按钮是否可见
		// 2.加载提示语配置信息
		visibleBTN();

		loadPromptTip();

		String billStatus=(String) this.getModel().getValue("status");
		if(SingleThemeStatusEnum.ANNOUNCED.getCode().equals(billStatus)){

			// 这里立刻控制数据集不可编辑
			this.getView().setEnable(false,new String[]{"dataset"});

		}

		// 设置单据显示
		visibleBill(isSingleData());

		// 多数据集时，提示语区域改为业务规则
		TextEdit control=(TextEdit)this.getControl("prompt_name_tag");

		Label labelTip = (Label)this.getControl("label_prompt_tip");
		Label label = (Label) this.getControl("label_prompt");

		// A multi-dataset theme reuses the prompt area as business rules, so its labels and
		// caption are relabelled.
		if(!type.equals("singleDataSet")){
			labelTip.setText("承载企业特殊的业务规则");
			label.setText("业务规则配置");
			control.setCaption(new LocaleString("业务规则"));

			//设置业务规则上限
			loadPromptScale();
			//多数据集 调用接口查询数据集状态
			DynamicObjectCollection dataSetRows = this.getModel().getEntryEntity("dataset_entryentity");
			if(dataSetRows != null && !dataSetRows.isEmpty()) {
				// One batch query fetches name and status for all datasets. Row index i is then
				// used to write the results back to the matching entry row.
				List<Long> dataSetIdList = dataSetRows.stream().map(row -> row.getLong("datasetid")).collect(Collectors.toList());
				Map<Long, Map<String, String>> dataSetStatusMap = service.queryDataSetNameAndStatus(dataSetIdList);
				for(int i = 0;i < dataSetRows.size(); i++) {
					DynamicObject row = (DynamicObject) dataSetRows.get(i);
					Map<String, String> map = dataSetStatusMap.get(row.getLong("datasetid"));
					this.getModel().setValue("dataset_syncstatus",map.get("status"),i);
					this.getModel().setValue("dataset_name",map.get("name"),i);
				}
			}
			// The status and name writes above only refresh what is shown, so the change flag is
			// reset; otherwise the offline check at the "请先保存后再下线" step would demand a save right
			// after opening.
			this.getModel().setDataChanged(false);
		}else {
			DynamicObject dataSet = (DynamicObject) this.getModel().getValue("dataset");
			if(dataSet != null) {
				String dataSetStatus = service.queryDataSetStatus(dataSet.getLong("id"));
				this.getModel().setValue("syncstatus",dataSetStatus);
			}
			// Same reset as in the multi-dataset branch, so the refreshed sync status does not
			// count as an edit.
			this.getModel().setDataChanged(false);
		}

		boolean visible_fieldValid=false;

		DynamicObjectCollection fieldRows = this.getModel().getEntryEntity("field_entryentity");
		// A single field row marked "disable" is enough to show the field status column and the
		// clear button. The button is shown but disabled.
		if(fieldRows!=null&&!fieldRows.isEmpty()){  // 判断是否有效字段的分录有数据

			for(DynamicObject row:fieldRows){

				if("disable".equals(row.getString("field_status"))){

					visible_fieldValid=true;
					break;

				}

			}

		}

		// 判断是否开启多数据集，决定方案字段是否显示
		String enableMulti = ChatBiConfig.getConfigValue("enable_multi","false");
		// Only the exact value "false" hides the scheme field. Any other value shows it.
		if (enableMulti.equals("false")){
			this.getView().setVisible(false, new String[]{"scheme"});
		}else {
			this.getView().setVisible(true, new String[]{"scheme"});
		}

		// 如果有无效字段，就显示字段状态和清理无效字段按钮

		this.getView().setVisible(visible_fieldValid,new String[]{"field_status"});
		this.getView().setVisible(visible_fieldValid,new String[]{"clear_field"});
		if(visible_fieldValid){

			this.getView().setEnable(false,new String[]{"clear_field"});

		}

		setApplyDataSet();

		promptTip();

		// 关于图标
		Image iconPickers=(Image)this.getView().getControl("image_icon");
		String imgUrl = (String)this.getModel().getValue("picture");
		if(kd.bos.util.StringUtils.isNotEmpty(imgUrl)){
			// The built-in offline icon path is used as is. Any other stored path is expanded to a
			// full image URL.
			if(imgUrl.contains("/kingdee/chatbi/images/pc/other/themeoffLine.png")) {
				iconPickers.setUrl(imgUrl);
			}else {
				iconPickers.setUrl(UrlService.getImageFullUrl(imgUrl));
			}
		}

	}

	/**
	 * 设置纵向多数据集提示语应用的数据集的下拉项
	 */
	private void setApplyDataSet() {

		if(isSingleData()){
			return;
		}

		MulComboEdit mulComboEdit=(MulComboEdit)this.getControl("prompt_apply_dataset");

		List<ComboItem> comboItems=new ArrayList<>();

		DynamicObjectCollection rows = this.getModel().getEntryEntity("dataset_entryentity");
		if(rows!=null&&!rows.isEmpty()) {

			for(DynamicObject row:rows){

				// Each combo value is the dataset id as a string, and its caption is the dataset
				// name. An empty entry yields no options.
				comboItems.add(new ComboItem(new LocaleString(row.getString("dataset_name")),row.getString("datasetid")));

			}


		}

		mulComboEdit.setComboItems(comboItems);


	}

	/**
	 * 设置纵向多数据集提示语应用的数据集的下拉项
	 */
	private void setApplyDataSet(int size) {

		if(isSingleData()){
			return;
		}

		MulComboEdit mulComboEdit=(MulComboEdit)this.getControl("prompt_apply_dataset");

		List<ComboItem> comboItems=new ArrayList<>(10);

		// Reads the first size rows by index, so size must not exceed the row count. Every
		// datasetid in range must be non-null.
		for(int i=0;i<size;i++){

			String key=(String)this.getModel().getValue("dataset_name",i);

			Long value =(Long)this.getModel().getValue("datasetid",i);
			LocaleString localeString=new LocaleString(key);
			ComboItem comboItem=new ComboItem(localeString,value.toString());
			comboItems.add(comboItem);

		}

		mulComboEdit.setComboItems(comboItems);

	}

	private void loadPromptTip () {
		DynamicObjectCollection rows = this.getModel().getEntryEntity("prompt_entryentity");
		int leftSize = getMaxSize(); // 可用长度
		if(CollectionUtils.isNotEmpty(rows)) {
			for(DynamicObject row:rows){
				String prompt = row.getString("prompt_name_tag");
				String question = row.getString("prompt_question_tag");
				// Left length is the maximum minus the length of every prompt and question. For
				// example, a maximum of 2000 with rows of 300+200 and 100+50 leaves 1350. Both
				// columns are read as non-null.
				leftSize -= (prompt.length() + question.length());
			}
		}
		setPromptLimitLabel(getMaxSize(),leftSize);
	}

	private void visibleBTN(){

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		OperationStatus status = formShowParameter.getStatus();

		// The "edit" flag is written by the modify operation and kept in the page cache. A
		// reloaded page therefore stays in EDIT even though the show parameter still says VIEW.
		String edit = this.getPageCache().get("edit");
		if(kd.bos.util.StringUtils.isNotEmpty(edit) && edit.equalsIgnoreCase("true")) {
			status = OperationStatus.EDIT;
			this.getView().setStatus(OperationStatus.EDIT);
		}

		String billStatus=(String) this.getModel().getValue("status");

		if(status == OperationStatus.ADDNEW){// 新增

			this.getView().setVisible(true,"btn_save");
			this.getView().setVisible(false,"btn_modify");

			this.getView().setVisible(false,"btn_announce");
			this.getView().setVisible(false,"btn_offline");

		}else  if(status == OperationStatus.VIEW){// 查看

			this.getView().setVisible(false,"btn_save");
			this.getView().setVisible(true,"btn_modify");

			this.getView().setVisible(true,"btn_announce");
			this.getView().setVisible(true,"btn_offline");

		}else if(status == OperationStatus.EDIT){// 编辑

			this.getView().setVisible(true,"btn_save");
			this.getView().setVisible(false,"btn_modify");

			this.getView().setVisible(true,"btn_announce");
			this.getView().setVisible(true,"btn_offline");

		}

		// 当前是已发布状态时，发布按钮不可见
		if(billStatus.equals(SingleThemeStatusEnum.ANNOUNCED.getCode())){

			this.getView().setVisible(false,"btn_announce");
			this.getView().setVisible(true,"btn_offline");

		}else{

			this.getView().setVisible(true,"btn_announce");
			this.getView().setVisible(false,"btn_offline");

		}

	}

	// 保存时判断主题编码的唯一性
	private void dealWithNumber(){

		// An unsaved bill has no id, so 0 is used. Every stored row with the same number then
		// counts as a clash.
		Long id=(Long) Optional.ofNullable((Long)this.getModel().getValue("id")).orElse(0L);
		String number=(String)this.getModel().getValue("number");

		String sql="select fnumber from t_gai_cbi_single_scheme where fnumber = ? and fid !=?";
		// The query is true when at least one other bill already uses this number. The number that
		// replaces it is not checked again.
		boolean isExist=DB.query(DBRoute.of("aidb"), sql,new Object[]{number,id}, ResultSet::next);


		if(isExist){

			// 重新创建一个
			this.getModel().setValue("number",createThemeNumber());

		}

	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String optKey = (String) args.getVarMap().get("source.operateKey");

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		OperationStatus status = formShowParameter.getStatus();

		Long id=(Long) this.getModel().getValue("id");

		String name = (String) this.getModel().getValue("name");
		String number=(String) this.getModel().getValue("number");
		String billStatus=(String) this.getModel().getValue("status");
		String picturePath = (String)this.getModel().getValue("picture");

		if(optKey.equals("newentry_2")){

			int usedSize=0;

			// 判断当前长度是否到达上限
			DynamicObjectCollection rows = this.getModel().getEntryEntity("prompt_entryentity");
			if(rows!=null&&!rows.isEmpty()) {

				for(DynamicObject row:rows){
					String prompt = row.getString("prompt_name_tag");
					String question = row.getString("prompt_question_tag");
					usedSize+=(prompt.length()+question.length());
				}
			}

			// The add is cancelled only when the used length equals the maximum exactly.
			if(usedSize==getMaxSize().intValue()){
				args.setCancel(true);
				this.getView().showTipNotification(String.format("提示词长度最大为：%s,不允许再新增!", getMaxSize()));
			}


	   	}else if(optKey.equals("announce")){ // 发布校验

			// 校验 如果编码存在，重新生成一个
			dealWithNumber();

			// 1.对空分录进行删除
			checkBusinessBlankEntry();
			checkPromptBlankEntry();
			checkShowConfigBlankEntry();
			// 主题的图标不能为空
			String picture = (String) this.getModel().getValue("picture");
			if(kd.bos.util.StringUtils.isEmpty(picture)) {
				args.setCancel(true); // 取消操作
				this.getView().showTipNotification("主题图标不能为空");
				return;
			}

			if(status!=OperationStatus.ADDNEW){

				// 非管理员，无权限
				if(ChatBiConstant.isExpPermission() || !ChatBiConstant.isAdmin()) {
					boolean preData = ChatBiConstant.isPreData("gai_cbi_theme_singledata", number);
					DynamicObject createrfield = (DynamicObject) this.getModel().getValue("createrfield");
					long currUserId = RequestContext.get().getCurrUserId();
					if (currUserId != createrfield.getLong("id") && preData) {
						this.getView().showErrorNotification("您没有特殊数据权限(发布)。");
						args.setCancel(true);
						return;
					}
				}

			}

			// 2.字段名、业务规则名称、业务规则别名之间不能为空
			if(!checkFieldName(true) || !checkBusinessName() || !checkBusinessSynonyms() || !checkFieldSynonyms() ){
				args.setCancel(true);
				return;
			}

			// 3.当前主题内没有数据集
			DynamicObjectCollection dataSetRows = this.getModel().getEntryEntity("dataset_entryentity");
			if((dataSetRows == null || dataSetRows.isEmpty()) && !isSingleData()){

				this.getView().showTipNotification("请至少添加一个数据集");
				args.setCancel(true);
				return;

			}

			// 当前主题内没有启用的数据集
			if(!isSingleData() && dataSetRows != null) {
				long count = dataSetRows.stream().filter(d -> d.getString("dataset_status").equals("enable")).count();
				if(count == 0) {
					this.getView().showTipNotification("一个主题内至少需要一个可用的数据集");
					args.setCancel(true);
					return;
				}
			}

			if(!isSingleData()){
				if(!checkMultiDataSet()){
					args.setCancel(true);
					return;
				}
			}else{

				DynamicObjectCollection fieldRows = this.getModel().getEntryEntity("field_entryentity");
				if(fieldRows==null||fieldRows.isEmpty()){

					this.getView().showTipNotification("字段语义配置分录不能为空。");
					args.setCancel(true);
					return;
				}

			}

			// On announce, a non-empty origin_picture replaces the current picture.
			String originPicture = (String)this.getModel().getValue("origin_picture");
			if(kd.bos.util.StringUtils.isNotEmpty(originPicture)){
				this.getModel().setValue("picture",originPicture);
			}

		}else if(optKey.equalsIgnoreCase("offLine")){ // 下线时校验

			// 非管理员，无权限
			if(ChatBiConstant.isExpPermission() || !ChatBiConstant.isAdmin()) {

				boolean preData = ChatBiConstant.isPreData("gai_cbi_theme_singledata", number);
				DynamicObject createrfield = (DynamicObject) this.getModel().getValue("createrfield");
				long currUserId = RequestContext.get().getCurrUserId();
				if (currUserId != createrfield.getLong("id") && preData) {
					this.getView().showErrorNotification("您没有特殊数据权限(下线)。");
					args.setCancel(true);
					return;
				}

			}

			boolean dataChanged = this.getModel().getDataChanged();
			if(dataChanged){
				args.setCancel(true);
				this.getView().showTipNotification("请先保存后再下线。");
				return;
			}

			// The offline action is confirmed through the "callBack_offLine" callback. The save
			// check above guarantees it runs only on persisted data.
			ConfirmCallBackListener confirmCallBacks=new ConfirmCallBackListener("callBack_offLine",this);
			this.getView().showConfirm("下线后用户将不能继续使用该主题，请确定是否需要下线",
					MessageBoxOptions.OKCancel, ConfirmTypes.Default,confirmCallBacks);

		// 删除数据集前先弹出确认
		}else if(optKey.equals("deleteentry_dataset")){

			ConfirmCallBackListener confirmCallBacks=new ConfirmCallBackListener("callBack_deleteDataSet",this);
			this.getView().showConfirm("删除后该数据集的配置不可复原，用户将不能继续使用该数据集，请确定是否需要删除",
					MessageBoxOptions.OKCancel, ConfirmTypes.Default,confirmCallBacks);

			// The delete is always cancelled here. Rows are removed only by the
			// "callBack_deleteDataSet" handler after the user confirms.
			args.setCancel(true);

		}else if(optKey.equals("save")){

			if(!checkAllEntryEntityMustInput()){
				args.setCancel(true);
				return;
			}

			// 校验保存时，如果编码存在，重新生成一个
			dealWithNumber();

			// 1.对空分录进行删除
			checkBusinessBlankEntry();
			checkPromptBlankEntry();
			checkShowConfigBlankEntry();
			// 主题的图标不能为空
			String picture = (String) this.getModel().getValue("picture");
			if(kd.bos.util.StringUtils.isEmpty(picture)) {
				args.setCancel(true); // 取消操作
				this.getView().showTipNotification("主题图标不能为空");
				return;
			}

			// 2.字段名、业务规则名称、业务规则别名之间不能为空
			if(!checkFieldName(true) || !checkBusinessName() || !checkBusinessSynonyms() || !checkFieldSynonyms() ){
				args.setCancel(true);
				return;
			}

			// 3.当前主题内没有数据集
			DynamicObjectCollection dataSetRows = this.getModel().getEntryEntity("dataset_entryentity");
			if((dataSetRows == null || dataSetRows.isEmpty()) && !isSingleData()){

				this.getView().showTipNotification("请至少添加一个数据集");
				args.setCancel(true);
				return;

			}

			// 当前主题内没有启用的数据集
			if(!isSingleData() && dataSetRows != null) {
				long count = dataSetRows.stream().filter(d -> d.getString("dataset_status").equals("enable")).count();
				if(count == 0) {
					this.getView().showTipNotification("一个主题内至少需要一个可用的数据集");
					args.setCancel(true);
					return;
				}
			}

			if(!isSingleData()){

				if(!checkMultiDataSet()){
					args.setCancel(true);
					return;
				}
			}else{

				DynamicObjectCollection fieldRows = this.getModel().getEntryEntity("field_entryentity");
				if(fieldRows==null||fieldRows.isEmpty()){

					this.getView().showTipNotification("字段语义配置分录不能为空。");
					args.setCancel(true);
					return;
				}

			}

			// Saving an offline theme moves it back to unannounced, so it must be announced again.
			if(billStatus.equals(SingleThemeStatusEnum.OFFLINE.getCode())){

				this.getModel().setValue("status",SingleThemeStatusEnum.UNANNOUNCED.getCode());

			}

			// 记录各项配置是否有变化
			boolean metric = isChangeMetric();
			boolean business = isChangeBusiness();

			boolean caseSet = isChangeCaseSet();
			boolean showConfig = isChangeShowConfig();

			this.getPageCache().put("metric",String.valueOf(metric));
			this.getPageCache().put("business",String.valueOf(business));

			this.getPageCache().put("change_caseSet",String.valueOf(caseSet));
			this.getPageCache().put("change_showConfig",String.valueOf(showConfig));

		}else if(optKey.equals("modify")){ // 修改时，要定当前切换的是第几个标签

			// 预置数据无法修改
			if(ChatBiConstant.isExpPermission()) {
				boolean preData = ChatBiConstant.isPreData("gai_cbi_theme_singledata", number);
				if (preData) {
					this.getView().showTipNotification("不允许修改预置数据");
					args.setCancel(true);
					return;
				}
			}

			String type =(String) this.getModel().getValue("type");

			this.getView().setStatus(OperationStatus.EDIT);

			// 判断当前那个tab页
			Tab tab = this.getControl("tabap");

			String currentTab = tab.getCurrentTab();

			// In a multi-dataset theme, the field tab is mapped to the dataset tab before the tab
			// is highlighted.
			if("multiDataSet".equals(type) && currentTab.equals("tabpageap_field")){
				currentTab = "tabpageap_dataset";
			}

			this.getView().updateView();

			// 修改相关tab高亮
			changeTabStatus(TAB_TITLE_MAP.get(currentTab));

			// This sets the flag that visibleBTN reads to keep the page in edit mode.
			this.getPageCache().put("edit","true");

		}else if(optKey.equals("newentry")){

			if(!checkBusinessSynonyms() || !checkBusinessName()){
				args.setCancel(true);
			}


		}else if(optKey.equals("dataset_disable")){

			boolean hasValid = false;
			EntryGrid entryGrid = this.getControl("dataset_entryentity");
			int[] selectRows = entryGrid.getSelectRows();

			DynamicObjectCollection dataSetRows = this.getModel().getEntryEntity("dataset_entryentity");

			for(int i = 0; i < dataSetRows.size(); i++) {
				DynamicObject row = (DynamicObject) dataSetRows.get(i);
				// Only the first selected row is excluded. The disable is confirmed only if some
				// other row stays enabled.
				if(i != selectRows[0]) {
					if(row.getString("dataset_status").equals("enable")){
						hasValid = true;
					}
				}
			}
			if(!hasValid) {
				this.getView().showTipNotification("一个主题内至少需要一个可用的数据集");
			}else {
				ConfirmCallBackListener confirmCallBacks=new ConfirmCallBackListener("callBack_disableDataSet",this);
				this.getView().showConfirm("禁用后用户将不能继续使用该数据集，请确定是否需要禁用",
						MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
			}

		}else if(optKey.equals("dataintconfig")) {
			BillShowParameter bsp = new BillShowParameter();
			bsp.setFormId("cbi_dataset_interpretion");
			bsp.getOpenStyle().setShowType(ShowType.Modal);
			bsp.setStatus(OperationStatus.EDIT);
			// The interpretation form opens modally in edit mode, keyed by this bill's primary
			// key.
			bsp.setCustomParam("id",this.getModel().getDataEntity().getPkValue());
			this.getView().showForm(bsp);
		}

	}

}
