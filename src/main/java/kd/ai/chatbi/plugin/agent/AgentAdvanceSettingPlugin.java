/*
 * Drives an agent's advanced-settings form: prompt entries, query and rewrite phrase entries, a
 * chosen set of metric labels, a non-dimension multi-select, and forecasting options with a
 * two-card model picker. On bind it reads the agent's data-model link from cbi_agent_dataconfig,
 * rebuilds metric labels from the t_cbi_advanced_settings rows, fills combo items from the model's
 * flat dimensions and bounds the forecasting epoch by its unit. The page cache carries state
 * between events: the label keys shown at bind, the keys picked later in the metric selector, the
 * highlighted forecast model and, in the parent view's cache, the last active tab. The save branch
 * of beforeDoOperation reads that cache to write the chosen forecast model into the radio group
 * field.
 */
package kd.ai.chatbi.plugin.agent;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.plugin.indexplatform.FormPulginUtil;
import kd.ai.chatbi.utils.NumberUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 高级设置
 **/
public class AgentAdvanceSettingPlugin extends AbstractFormPlugin implements CellClickListener, TabSelectListener {

	private static final Log log = LogFactory.getLog(AgentAdvanceSettingPlugin.class);
	/**
	 * Key of the multi-select whose combo items are filled with the data model's flat dimensions
	 * in afterBindData.
	 */
	private static final String UNDIMENSION = "undimension";

	private static final String DATA_MODEL_ID = "datamodelid";
	private static final String EPOCH_UNIT = "epochunit";
	private static final String FORECASTING_EPOCH = "forecastingepoch";
	private static final String AGGREGATION_DATE_CONF = "cbi_aggregation_date_conf";

	/**
	 * Lower bound of the forecasting epoch; the upper bound depends on the epoch unit: 99 for
	 * YEAR, 300 for MONTH, 999 otherwise (see setDataScope).
	 */
	private static final int MIN = 1;
	private static final int YEAR_MAX = 99;
	private static final int MONTH_MAX = 300;
	private static final int DAY_MAX = 999;
	private static final String BILLNOFIELD = "billnofield";
	private static final String PROMPTCONFIG = "promptconfig";
	private static final String QUESTION_ENTRY = "questionentry";
	private static final String QUESTION_PHRASE = "questionphrase";
	private static final String REWRITING_PHRASE = "rewritingphrase";
	private static final String REWRITING_ENABLE = "rewritingenable";
	private static final String INSERT_ENTRY = "insertentry";
	private static final String TAB_CONTROL = "tabap";
	private static final String REFRESH = "refresh";

	/**
	 * Kept in the parent view's page cache, not this view's, so the tab chosen in tabSelected is
	 * reactivated the next time this form binds under the same parent.
	 */
	private static final String CURRENT_TAB_CACHE = "advancedSettingCurrentTabCache";

	private static final String ARIMA_ENTRY = "arimaentry";
	private static final String ARIMA_FLEX = "arimaflex";
	/**
	 * Radio group values for the two forecast cards: ARIMA is "2", Prophet is "1", and Prophet is
	 * the fallback whenever no value is saved or cached.
	 */
	private static final String ARIMA_CUSTOM_VALUE = "2";
	private static final String PROPHET_ENTRY = "prophetentry";
	private static final String PROPHET_FLEX = "prophetflex";
	private static final String PROPHET_CUSTOM_VALUE = "1";
	private static final String FORECAST_MODEL = "radiogroupfield";

	/**
	 * Background and border colours for the highlighted and plain forecast-model cards, applied
	 * through setSelected and setUnselected.
	 */
	private static final String SELECTED_COLOR="#F2F6FF";

	private static final String UNSELECTED_COLOR="#FFFFFF";

	private static final String SELECTED_BOARD_COLOR="#5582F3";

	private static final String UNSELECTED_BOARD_COLOR="#D9D9D9";

	/**
	 * Holds the radio value of the card last highlighted; click and initializeForecastModel write
	 * it, and the save branch of beforeDoOperation copies it into FORECAST_MODEL.
	 */
	private static final String CURRENT_SELECT_MODEL_CACHE = "currentSelectModelCache";

	/**
	 * Applies the label-list style to the metric panel and subscribes to tab selection so the
	 * active tab can be remembered.
	 */
	@Override
	public void initialize() {
		super.initialize();
		getView().getControl("flexpanelap3");
		this.setListModeStyle();
		Tab tab = getControl(TAB_CONTROL);
		tab.addTabSelectListener(this);
	}

	/**
	 * Click listeners on the two forecast cards feed click(); the cell listener on the prompt
	 * entry grid feeds cellClick, which opens the prompt editor.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "buttonap", "bar_selectfile", "flexpanelap6", ARIMA_FLEX,PROPHET_FLEX });
		this.addItemClickListeners(new String[] { "buttonap" });
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
		entryGrid.addCellClickListener(this);
	}

	/**
	 * Clicking a forecast card caches its radio value and swaps the highlight, so one card looks
	 * selected at a time; the field itself is written only on save.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
			case ARIMA_FLEX:
				getView().getPageCache().put(CURRENT_SELECT_MODEL_CACHE,ARIMA_CUSTOM_VALUE);
				setSelected(ARIMA_FLEX);
				setUnselected(PROPHET_FLEX);
				break;
			case PROPHET_FLEX:
				getView().getPageCache().put(CURRENT_SELECT_MODEL_CACHE,PROPHET_CUSTOM_VALUE);
				setSelected(PROPHET_FLEX);
				setUnselected(ARIMA_FLEX);
				break;
			default:
				break;
		}
	}

	/**
	 * Sends a metadata patch setting the control's background ("bc") to the given colour.
	 */
	private void setCurrentContainerStyle(String currentFlex,String color) {
		HashMap<String, Object> customerMap = new HashMap<>(4);
		customerMap.put("bc", color);
		getView().updateControlMetadata(currentFlex, customerMap);
	}

	/**
	 * Sends a style patch ("s") whose border map ("b") sets all four sides to a 1px solid line in
	 * the given colour, e.g. "1px_solid_#5582F3".
	 */
	private void setCurrentContainerBoardStyle(String currentFlex,String color) {
		HashMap<String, Object> customerMap = new HashMap<>(4);
		Map<String, Object> board = new HashMap<>(4);
		board.put("r","1px_solid_" + color);
		board.put("b","1px_solid_" + color);
		board.put("t","1px_solid_" + color);
		board.put("l","1px_solid_" + color);
		customerMap.put("b",board);
		getView().updateControlMetadata(currentFlex, Collections.singletonMap("s", customerMap));
	}

	// 设置当前卡片选中样式：背景 #F2F6FF，边框 #5582F3
	private void setSelected(String key) {
		setCurrentContainerStyle(key,SELECTED_COLOR);
		setCurrentContainerBoardStyle(key, SELECTED_BOARD_COLOR);
	}

	/**
	 * Reverts a card to a white background and a #D9D9D9 border.
	 */
	private void setUnselected(String key) {
		setCurrentContainerStyle(key,UNSELECTED_COLOR);
		setCurrentContainerBoardStyle(key, UNSELECTED_BOARD_COLOR);
	}


	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);

		BillShowParameter showParameter = (BillShowParameter) e.getFormShowParameter();
		long agentAgentId = (long) showParameter.getCustomParam("agentInfo_agentBaseId");
		QFilter dataModelFilter = new QFilter("agentbaseid", "=", agentAgentId);
		BusinessDataServiceHelper.loadSingle("cbi_agent_dataconfig",
				new QFilter[] { dataModelFilter });
	}

	/**
	 * Validates toolbar operations before they run; cancelling args stops the operation, and the
	 * early returns skip the remaining checks.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		String operateKey = FormUtils.getOpKey(args);
		if ("newentry".equals(operateKey)) {
			getModel().setDataChanged(true);
			DynamicObjectCollection billEntry = this.getModel().getEntryEntity("entryentity");
    		// The prompt entry is capped at 20 rows: with 20 rows present the add is cancelled.
    		// The changed flag is set before this check, so it stays set even when the add is
    		// refused.
    		if (billEntry.size() >= 20){
				this.getView().showTipNotification("提示词最大支持输入20条！");
				args.setCancel(true);
				return;
			}
		}
		else if("save".equals(operateKey)) {
			DynamicObjectCollection billEntry = this.getModel().getEntryEntity("entryentity");
			List<String> emptyPromptRows = new ArrayList<String>();
			// Each empty prompt is reported by its 1-based position; e.g. empty rows at indexes 1
			// and 3 give "第 2 行、第 4 行", shown on the parent view, and the save is cancelled.
			for (int i = 0; i < billEntry.size(); i++) {
				DynamicObject obj = (DynamicObject)billEntry.get(i);
				String prompt = obj.getString("prompt");
				if(StringUtils.isEmpty(prompt)){
						emptyPromptRows.add("第 " + (i + 1) + " 行");
				}
			}
			if(!emptyPromptRows.isEmpty()){
				String message = "以下行提示词为空：" + String.join("、", emptyPromptRows);
				this.getView().getParentView().showTipNotification(message);
				args.setCancel(true);
				return;
			}
			// 校验查询替换词
			if(!checkQuestionRewritingEntry()) {
				args.setCancel(true);
				return;
			}
			// Only after both checks pass is the cached card value written to the radio field;
			// with nothing cached Prophet ("1") is saved.
			String selectModel = Optional.ofNullable(getView().getPageCache().get(CURRENT_SELECT_MODEL_CACHE))
										.map(Objects::toString)
										.orElseGet(() -> PROPHET_CUSTOM_VALUE);
			getModel().setValue(FORECAST_MODEL, selectModel);
		}
		else if(INSERT_ENTRY.equals(operateKey)) {
			// 验证需要被插入，行下一行是否是【查询词】的上级
			Integer row = Optional.ofNullable(((EntryGrid)this.getView().getControl(QUESTION_ENTRY))
					.getSelectRows()).filter(rows -> rows.length > 0).map(rows -> rows[0]).orElseGet(() -> -1) ;
			// -1 means no row is selected in the question grid, so insertion is cancelled.
			if(row == -1) {
				args.setCancel(true);
				return;
			}
			DynamicObjectCollection questionEntry = this.getModel().getEntryEntity(QUESTION_ENTRY);
			// When the selected row is the last one there is no following row to check, so
			// insertion proceeds.
			if(questionEntry.size() == row + 1) {
				return;
			}
			// The next row counts as a child when its pid equals the selected row's id; e.g.
			// selected id 10 and next row pid 10 cancels the insert, keeping one child phrase per
			// parent.
			if(questionEntry.get(row).getLong("id") == questionEntry.get(row + 1).getLong("pid")) {
				this.getView().showTipNotification("已有下级查询词，同一层级不允许有多个查询词，会导致替换异常，请重新配置。");
				args.setCancel(true);
			}
		}
	}

	/**
	 * Each column is checked with findFirst, so the message names each empty column at most once
	 * however many rows lack it; e.g. two rows without a rewrite phrase and none without a query
	 * phrase yields only "替换词".
	 */
	private boolean checkQuestionRewritingEntry() {
		DynamicObjectCollection questionEntry = this.getModel().getEntryEntity("questionentry");
		List<String> emptyProp = new ArrayList<>(4);
		questionEntry.stream().filter(obj -> StringUtils.isEmpty(obj.getString(QUESTION_PHRASE))).findFirst().ifPresent(obj -> emptyProp.add("\"查询词\""));
		questionEntry.stream().filter(obj -> StringUtils.isEmpty(obj.getString(REWRITING_PHRASE))).findFirst().ifPresent(obj -> emptyProp.add("\"替换词\""));
		if (!emptyProp.isEmpty()) {
			this.getView().getParentView().showTipNotification(String.format("请按要求填写%s。", String.join("、", emptyProp)));
			return false;
		}
		return true;
	}

	/**
	 * Runs after operations complete: bar_selectfile opens the metric selector, while the add-row
	 * operations mark the form as changed.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);

		DynamicObject datamodelId = (DynamicObject) this.getModel().getValue("datamodelid");
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		if ("bar_selectfile".equals(operateKey)) {
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setFormId("cbi_agent_select_metric");
			// The selector gets the keys to preselect: after a pick in this session (update flag
			// "true") the keys of the cached id-to-text map, otherwise the JSON array of keys
			// shown at bind; an empty list if the chosen cache entry is blank.
			List<String> labelKeyList = new ArrayList<>(16);
			boolean isUpdate = Boolean.parseBoolean(this.getView().getPageCache().get("agent_dimension_att_config_update"));
			if(isUpdate){
				String labelKeyStrUpdate = this.getView().getPageCache().get("agent_dimension_att_config_label_key_update");
				if(StringUtils.isNotEmpty(labelKeyStrUpdate)) {
					JSONObject jsonObject = JSONObject.parseObject(labelKeyStrUpdate);
					labelKeyList = new ArrayList<>(jsonObject.keySet());
				}
			}
			else {
				String labelKeyStrInit = this.getView().getPageCache().get("agent_dimension_att_config_init");
				if(StringUtils.isNotEmpty(labelKeyStrInit)) {
					labelKeyList = JSONObject.parseArray(labelKeyStrInit, String.class);
				}
			}
			formShowParameter.setCustomParam("labelKeyList", labelKeyList);
			// The selector opens only when a data model is set; its close is handled under
			// agent_dimension_close_select_callBack in closedCallBack.
			if (datamodelId != null) {
				formShowParameter.setCustomParam("datamodelid", datamodelId.getPkValue());
				formShowParameter.setCloseCallBack(new CloseCallBack(this, "agent_dimension_close_select_callBack"));
				this.getView().showForm(formShowParameter);
			} else if (datamodelId == null) {
				this.getView().showErrorNotification("您要读取的数据模型数据在系统中不存在，可能已经被删除。");
				return;
			}
		}
		else if ("rewritingnewentry".equals(operateKey)) {
			// Adding a rewrite row hides the control keyed "newentry"; afterDeleteRow shows it
			// again once the question entry is empty, and afterBindData hides it when rows are
			// loaded.
			this.getModel().setDataChanged(true);
			getView().setVisible(false, "newentry");
		}
		else if ("newentry".equals(operateKey)) {
			this.getModel().setDataChanged(true);
		}
	}

	/**
	 * Restores the "newentry" control when deleting left the question entry empty or missing.
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		final DynamicObjectCollection entryEntity = getModel().getEntryEntity("questionentry");
		if (entryEntity == null || entryEntity.size() == 0) {
			getView().setVisible(true, "newentry");
		}
	}

	/**
	 * Keeps prompt and prompt_tag in step: a change to either copies its value, limited by
	 * truncatePrompt, into the other field, but only while the prompt entry has rows.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (e.getProperty().getName().equals("prompt_tag")) {//prompt_tag改变，prompt改变名
			DynamicObjectCollection entryentity=this.getModel().getEntryEntity("entryentity");
			if (entryentity!=null&&!entryentity.isEmpty()){
				String promptTagValue = (String) this.getModel().getValue("prompt_tag");
				String promptValue = truncatePrompt(promptTagValue);
				this.getModel().setValue("prompt", promptValue);
			}
		}
		if (e.getProperty().getName().equals("prompt")) {//prompt改变，prompt_tag改变
			DynamicObjectCollection entryentity=this.getModel().getEntryEntity("entryentity");
			if (entryentity!=null&&!entryentity.isEmpty()){
				String promptTagValue2 = (String) this.getModel().getValue("prompt");
				String promptValue = truncatePrompt(promptTagValue2);
				this.getModel().setValue("prompt_tag", promptValue);
			}
		}
		// 预测周期为空或为0时重置为1
		if (e.getProperty().getName().equals(FORECASTING_EPOCH)) {
			// Only the first change in the set is examined, and its new value is cast to int.
			Object newValue = e.getChangeSet()[0].getNewValue();
			if(newValue == null || (int) newValue == 0){
				this.getModel().setValue(FORECASTING_EPOCH, 1);
			}
		}
	}

	/**
	 * Null passes through unchanged, so clearing one prompt field clears the other.
	 */
	private String truncatePrompt(String value) {
		if (value != null && value.length() > 255) {
			return value.substring(0, 254); // 截取前254个字符
		}
		return value; // 如果长度小于或等于255，返回原始值
	}

	/**
	 * Handles the two child forms: the metric selector replaces the metric labels, and the prompt
	 * editor writes its returned text back to the prompt fields.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		if ("agent_dimension_close_select_callBack".equals(actionId)) {
			Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
			if (null != returnData) {
				// A return with isSelect false leaves labels, cache and the tag field untouched.
				boolean isSelect = (boolean) returnData.get("isSelect");
				if (!isSelect) {
					return;
				}
				// 删除原来设置的标签
				this.deleteLabels();
				// Setting the update flag makes the next bar_selectfile preselect from the keys
				// picked here instead of the bind-time list.
				this.getView().getPageCache().put("agent_dimension_att_config_update", "true");
				List<Object> selectDataList = (List<Object>) returnData.get("selectData");
				if (null != selectDataList && !selectDataList.isEmpty()) {
					// Each selected item yields one label keyed by its id and captioned by its
					// text; the id-to-text map goes to two cache keys, and the ids become the
					// stored tag, e.g. ids a and b give "[a, b]" and then ",a,b,".
					Map<String, String> selectDataMap = new HashMap<>(selectDataList.size());
					List<String> selectFileList = new ArrayList<>(selectDataList.size());
					for (Object obj : selectDataList) {
						Map<String, Object> map = (Map<String, Object>) obj;
						String id = (String) map.get("id");
						String text = (String) map.get("text");
						this.addLabel(id, text);
						this.setListModeStyle();
						selectDataMap.put(id, text);
						selectFileList.add(id);
					}
					this.getView().getPageCache().put("agent_dimension_att_Field_config", JSONObject.toJSONString(selectDataMap));
					this.getView().getPageCache().put("agent_dimension_att_config_label_key_update", JSONObject.toJSONString(selectDataMap));
					String res = cleanListToStringWithLeadingAndTrailingComma(selectFileList.toString());
					this.getModel().setValue("largeeffindicators_tag", res);
				} else {
					// An empty selection clears both cache keys and the tag, leaving no labels
					// since deleteLabels already ran.
					this.getView().getPageCache().put("agent_dimension_att_Field_config", "");
					this.getView().getPageCache().put("agent_dimension_att_config_label_key_update", "");
					this.getModel().setValue("largeeffindicators_tag", null);
				}
			}
		}
		if ("cbi_agent_promptConfig_callback".equals(actionId)) {
			// The prompt editor returns its text under PROMPTCONFIG; both prompt fields receive
			// it.
			Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
			if (null != returnData) {
				this.getModel().setValue("prompt", returnData.get(PROMPTCONFIG));
				this.getModel().setValue("prompt_tag", returnData.get(PROMPTCONFIG));
			}
		}
	}

	/**
	 * Before binding, copies the agent id into the model and, when the agent's data config links a
	 * data model, stores that model's id in datamodelid for later steps such as setDataScope.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
		long agentBaseId = (long) showParameter.getCustomParam("agentInfo_agentBaseId");
		this.getModel().setValue("agentbaseid",agentBaseId);
		QFilter dataModelFilter = new QFilter("agentbaseid", "=", agentBaseId);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cbi_agent_dataconfig", new QFilter[] { dataModelFilter });
		if(dynamicObject!=null){
			DynamicObject dataModel = dynamicObject.getDynamicObject("datamodelid");
			if (dataModel != null) {
				Long dataModelId = (Long) dataModel.getPkValue();
				this.getModel().setValue("datamodelid", dataModelId);
			}
		}
		String configValue = ChatBiConfig.getConfigValue("cbi_not_enabled_predict_analysis");
		// The forecast panel is shown only when the config value is exactly "false"; a missing
		// value or anything else hides it.
		if(configValue!=null&&configValue.equals("false")){
			getView().setVisible(true, "forecastconfig");
		}
		else{
			getView().setVisible(false, "forecastconfig");
		}
	}

	/**
	 * After binding, rebuilds the saved metric labels, records them as the bind-time keys, fills
	 * the non-dimension combo, bounds the epoch, restores the last tab and highlights the saved
	 * forecast model.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Object agentBaseId = this.getView().getFormShowParameter().getCustomParam("agentInfo_agentBaseId");
		// Without an agent id the method stops here, so no labels, combo items, epoch bounds or
		// model highlight are set.
		if (agentBaseId == null) {
			this.getView().showTipNotification("未获取到数据集ID,无法初始化同步记录");
			return;
		}
		String agentBaseID = agentBaseId.toString();
		this.getView().getPageCache().put("agent_dimension_att_config", agentBaseID);
		List<Map<String, Object>> mapList = queryDataSetMetricByDataSetId(Long.parseLong(agentBaseID));
		List<String> labelKeys = new ArrayList<>(16);
		List<String> labelKeyNames = new ArrayList<>(16);
		if (!mapList.isEmpty()) {
			// Every settings row for the agent is turned into labels; keys matched across all rows
			// accumulate into labelKeys.
			for (int i = 0; i < mapList.size(); i++) {
				this.setMetricFileLabel(mapList.get(i) , labelKeys, labelKeyNames, agentBaseId);
			}
		}
		// The update flag is reset to "false" so bar_selectfile preselects from this bind-time key
		// array until the user picks again.
		this.getView().getPageCache().put("agent_dimension_att_config_init", JSONObject.toJSONString(labelKeys));
		this.getView().getPageCache().put("agent_dimension_att_config_update", "false");
		this.getModel().setValue("agentbaseid", agentBaseId);
		// Clears the changed flag after the values set above, so binding alone does not mark the
		// form as modified.
		this.getModel().setDataChanged(false);
		MulComboEdit undimensionControl = (MulComboEdit) this.getView().getControl(UNDIMENSION);
		undimensionControl.setComboItems(getComboItems());
        this.setDataScope();
		// 设置高级设置-当前tab页
		if(StringUtils.isNotBlank(this.getView().getParentView().getPageCache().get(CURRENT_TAB_CACHE))) {
			Tab tab = getControl(TAB_CONTROL);
			tab.activeTab(this.getView().getParentView().getPageCache().get(CURRENT_TAB_CACHE));
		}
		DynamicObjectCollection entryEntity = getModel().getEntryEntity(QUESTION_ENTRY);
		if(entryEntity != null && entryEntity.size() > 0) {
			getView().setVisible(false, "newentry");

		}
		initializeForecastModel();
	}

	/**
	 * Gives each forecast-model entry one row if it has none, then caches the saved radio value
	 * (Prophet when unset) and highlights its card; a value other than "1" or "2" is cached but
	 * highlights nothing.
	 */
	private void initializeForecastModel() {
		if(this.getModel().getEntryEntity(PROPHET_ENTRY) == null || this.getModel().getEntryEntity(PROPHET_ENTRY).size() == 0) {
			this.getModel().createNewEntryRow(PROPHET_ENTRY);
		}
		if(this.getModel().getEntryEntity(ARIMA_ENTRY) == null || this.getModel().getEntryEntity(ARIMA_ENTRY).size() == 0) {
			this.getModel().createNewEntryRow(ARIMA_ENTRY);
		}

		String forecastModel = Optional.ofNullable(getModel().getValue(FORECAST_MODEL))
										.map(Objects::toString)
										.orElseGet(() -> PROPHET_CUSTOM_VALUE);
		getView().getPageCache().put(CURRENT_SELECT_MODEL_CACHE,forecastModel);
		switch (forecastModel){
			case PROPHET_CUSTOM_VALUE:
				setSelected(PROPHET_FLEX);
				break;
			case ARIMA_CUSTOM_VALUE:
				setSelected(ARIMA_FLEX);
				break;
			default:
				break;
		}
	}

	/**
	 * Turns each flat dimension map into a combo item with its name as caption and its primary key
	 * as value; no data model or dimension config yields an empty list.
	 */
	private List<ComboItem> getComboItems() {
		List<Map<String, String>> itemMapList = getComboItemsMap();
		if (itemMapList.size() > 0){
			return itemMapList
					.stream()
					.map(itemMap -> new ComboItem(new LocaleString(itemMap.get("name")), itemMap.get("value")))
					.collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	private List<ValueMapItem> getComboValues() {
		List<Map<String, String>> itemMapList = getComboItemsMap();
		if (itemMapList.size() > 0){
			return itemMapList
					.stream()
					.map(itemMap -> new ValueMapItem(itemMap.get("imageKey"), itemMap.get("value"),
							new LocaleString(itemMap.get("name"))))
					.collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	/**
	 * Follows the agent id to cbi_agent_dataconfig, then its data model to cbi_dimension_config,
	 * and emits one name/value map per flat dimension; any missing link returns an empty list.
	 */
	private List<Map<String, String>> getComboItemsMap() {
		List<Map<String, String>> itemMapList = new ArrayList<>(8);
		long agentBaseId = (long) this.getView().getFormShowParameter().getCustomParam("agentInfo_agentBaseId");
		QFilter dataModelFilter = new QFilter("agentbaseid", "=", agentBaseId);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cbi_agent_dataconfig", new QFilter[] { dataModelFilter });
		if (dynamicObject != null) {
			DynamicObject dataModel = dynamicObject.getDynamicObject("datamodelid");
			if (dataModel != null) {
				Long dataModelId = (Long) dataModel.getPkValue();
				QFilter dimensionFilter = new QFilter("datamodelid", "=", dataModelId);
				DynamicObject dimensionData = BusinessDataServiceHelper.loadSingle("cbi_dimension_config", new QFilter[] { dimensionFilter });
				if (dimensionData != null){
					DynamicObjectCollection flatdimensions = dimensionData.getDynamicObjectCollection("flatdimensions");
					if (flatdimensions.size() > 0){
						for (DynamicObject dimension : flatdimensions) {
							Map<String, String> map = new HashMap<>(8);
							map.put("name", dimension.getString("flatdimensionname"));
							map.put("value", dimension.getPkValue().toString());
							itemMapList.add(map);
						}
					}
				}
			}
		}
		return itemMapList;
	}
	// 将标签列表list设置为列表形式方法
	private void setListModeStyle() {
		StringBuilder sbStyle = new StringBuilder();
		sbStyle.append("${ border-color:  var(--theme-color-level4) !important; }\n");
        sbStyle.append("${ background:  var(--theme-color-level1) !important; }\n");
		FormPulginUtil.setCustomStyle(this.getView(), "flexpanelap6", sbStyle.toString());
	}

	/**
	 * Chooses epoch bounds from the unit, ignoring case: YEAR gives 1 to 99, MONTH gives 1 to 300,
	 * and any other value, blank included, gives 1 to 999.
	 */
	private void setDataScope() {
		String epoch = Optional.ofNullable(getModel().getValue(EPOCH_UNIT)).map(Object::toString).orElseGet(() -> "");
		// With no unit saved, the unit is read from the aggregation date config of the data model.
		// This is skipped when datamodelid is not set or no config row exists.
		if (epoch.equals("")){
			final DynamicObject dataModel = (DynamicObject) getModel().getValue(DATA_MODEL_ID);
			DynamicObject aggreDate = dataModel == null ? null : QueryServiceHelper.queryOne(AGGREGATION_DATE_CONF, "aggregationdatetype", new QFilter[] {
					new QFilter(DATA_MODEL_ID, "=", dataModel.getPkValue())
			});
			if (aggreDate != null) {
				getModel().setValue(EPOCH_UNIT, aggreDate.getString("aggregationdatetype"));
				epoch = aggreDate.getString("aggregationdatetype");
			}
		}
		if (epoch.equalsIgnoreCase("YEAR")) {
			this.setDataScope(MIN, YEAR_MAX);
		} else if (epoch.equalsIgnoreCase("MONTH")) {
			this.setDataScope(MIN, MONTH_MAX);
		} else {
			this.setDataScope(MIN, DAY_MAX);
		}
	}

	/**
	 * Updates the forecasting-epoch control metadata with an "item" map holding min and max.
	 */
	private void setDataScope(final int min, final int max) {
		Map<String, Object> item = new HashMap<>();
		item.put("min", min);
		item.put("max", max);
		Map<String, Object> param = new HashMap<>();
		param.put("item", item);
		this.getView().updateControlMetadata(FORECASTING_EPOCH, param);
	}

	/**
	 * Builds a theme-styled label and adds it to flexpanelap6; deleting any control with the same
	 * key first means a repeated key replaces the label instead of duplicating it.
	 */
	private void addLabel(String key, String value) {
		Container container = this.getView().getControl("flexpanelap6");
		container.deleteControls(new String[]{key});
		LabelAp label = new LabelAp();
		label.setKey(key);
		label.setName(new LocaleString(value));
		label.setBackColor("var(--theme-color-level3)");  
      	label.setRadius("2px");
		label.setForeColor("#212121");  
		label.setFontSize(14);
		label.setParentId("flexpanelap5");
		Style style = new Style();
		Margin margin = new Margin();
		margin.setTop("4px");
		margin.setLeft("8px");
		margin.setBottom("4px");
		style.setMargin(margin);
		Padding padding = new Padding();
		padding.setLeft("8px");
		padding.setRight("8px");
		style.setPadding(padding);
		Border border = new Border();
		border.setTop("0.5px solid var(--theme-color-level6)");
		border.setBottom("0.5px solid var(--theme-color-level6)");
		border.setLeft("0.5px solid var(--theme-color-level6)");
		border.setRight("0.5px solid var(--theme-color-level6)");
		style.setBorder(border);
		label.setStyle(style);
		List<Map<String, Object>> items = new ArrayList<>();
		items.add(label.createControl());
		container.addControls(items);
	}

	/**
	 * Removes every label recorded in either cache entry, the bind-time key array and the
	 * id-to-text map of the latest pick, so closedCallBack can redraw from scratch.
	 */
	private void deleteLabels(){
		Container container = this.getView().getControl("flexpanelap6");
		String labelKeyStrInit = this.getView().getPageCache().get("agent_dimension_att_config_init");
		if(StringUtils.isNotBlank(labelKeyStrInit)) {
			List<String> labelKeyList = JSONObject.parseArray(labelKeyStrInit, String.class);
			for (String labelKey : labelKeyList) {
				container.deleteControls(new String[]{labelKey});
			}
		}
		String labelKeyStrUpdate = this.getView().getPageCache().get("agent_dimension_att_config_label_key_update");
		if(StringUtils.isNotBlank(labelKeyStrUpdate)) {
			JSONObject jsonObject = JSONObject.parseObject(labelKeyStrUpdate);
			for (String labelKey : jsonObject.keySet() ) {
				container.deleteControls(new String[]{labelKey});
			}
		}
	}

	/**
	 * Turns a list's toString form into a comma-wrapped string: "[a, b]" loses its brackets,
	 * quotes and whitespace to "a,b" and is returned as ",a,b,"; null or empty input returns "".
	 * setMetricFileLabel strips those outer commas to split it again.
	 */
	public static String cleanListToStringWithLeadingAndTrailingComma(String rawListStr) {
		if (rawListStr == null || rawListStr.isEmpty()) {
			return "";
		}
		String cleaned = rawListStr
				.replaceAll("^\\[|\\]$", "") // 去除首尾方括号
				.replaceAll("\"", "")         // 去除所有引号
				.replaceAll("\\s+", "");      // 去除所有空格
		return "," + cleaned + ",";
	}

	/**
	 * Reads the agent's rows from t_cbi_advanced_settings on the aidb route with a bound
	 * parameter, returning one map per row with id, agent id and metric tag.
	 */
	public List<Map<String, Object>> queryDataSetMetricByDataSetId(Long agentBaseID) {
		String sql = "select fid, fagentbaseid, flargeeffindicators_tag from t_cbi_advanced_settings where fagentbaseid = ?";
		List<Map<String, Object>> result = DB.query(DBRoute.of("aidb"), sql, new Object[]{agentBaseID}, rs -> {
			List<Map<String, Object>> list = new ArrayList<>(10);
			while (rs.next()) {
				Map<String, Object> row = new HashMap<>(16);
				row.put("fid", rs.getLong("fid"));
				row.put("fagentbaseid", rs.getLong("fagentbaseid"));
				row.put("flargeeffindicators_tag", rs.getString("flargeeffindicators_tag"));
				list.add(row);
			}
			return list;
		});
		return result;
	}

	/**
	 * Splits the stored tag, e.g. ",a,b," into a and b, and adds a label for every semantic-config
	 * indicator whose indicatorkey equals one of them, in indicator order; keys with no matching
	 * indicator get no label. Labels are built only when the agent links a data model that has a
	 * cbi_datamodel_semcnf record.
	 */
	private void setMetricFileLabel(Map<String, Object> resultDy, List<String> labelKeys, List<String> labelKeyNames, Object agentBaseID){
		String fields = (String)resultDy.get("flargeeffindicators_tag");
		if(StringUtils.isNotEmpty(fields)){
			String[] keys = fields.replaceAll("^,|,$", "").split(",");
			QFilter dataModelFilter = new QFilter("agentbaseid", "=", agentBaseID);
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("cbi_agent_dataconfig", new QFilter[] { dataModelFilter });
			if(dynamicObject!=null) {
				DynamicObject dataModel = dynamicObject.getDynamicObject("datamodelid");
				if (dataModel != null) {
					Long dataModelId = (Long) dataModel.getPkValue();
					QFilter semcnfFilter = new QFilter("datamodelid", "=", dataModelId);
					DynamicObject semcnf = BusinessDataServiceHelper.loadSingle("cbi_datamodel_semcnf", new QFilter[] { semcnfFilter });
					DynamicObjectCollection dynamicObjectCollection = semcnf != null ? semcnf.getDynamicObjectCollection("entryentity1") : null;
					if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
						for (DynamicObject indicator : dynamicObjectCollection) {
							for (String key : keys) {
								if (indicator.getString("indicatorkey").equals(key)) {
									this.addLabel(key, indicator.getString("indicator_name"));
									this.setListModeStyle();
									labelKeys.add(key);
									labelKeyNames.add(indicator.getString("indicator_name"));
								}
							}
						}
					}
				}
			}
		}
	}

	private String createPromptNumber() {
		SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		return String.format("%s%s%s", "pmt", dataFormat.format(new Date()), NumberUtil.getRandomNumber(4));
	}

	/**
	 * Only clicks on the bill number column open the prompt editor drawer; row -1 is a header
	 * click and is ignored.
	 */
	@Override
	public void cellClick(CellClickEvent cellClickEvent) {
		int row = cellClickEvent.getRow();
		if (row == -1) {
			return;
		}
		String fieldKey = cellClickEvent.getFieldKey();
		String billNum = this.getModel().getValue(BILLNOFIELD , row).toString();
		String promptConfig = this.getModel().getValue("prompt_tag", row).toString();
		if(fieldKey.equals("billnofield")) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("cbi_prompt_config");
			showParameter.getOpenStyle().setPlaceholder(Boolean.FALSE);
			showParameter.getOpenStyle().setShowType(ShowType.PageDrawer);
			StyleCss styleCss = new StyleCss();
			styleCss.setWidth("550");
			styleCss.setHeight("635");
			showParameter.getOpenStyle().setInlineStyleCss(styleCss);
			showParameter.setCaption("添加/编辑Prompt");
			// The editor receives the row's prompt_tag text, bill number and row index, and its
			// result arrives in closedCallBack under cbi_agent_promptConfig_callback.
			showParameter.setCustomParam(PROMPTCONFIG,promptConfig);
			showParameter.setCustomParam("billnofield",billNum);
			showParameter.setCustomParam("rows",row);
			// 沿用当前页面的状态
			showParameter.setStatus(getView().getFormShowParameter().getStatus());
			showParameter.setCloseCallBack(new CloseCallBack(this, "cbi_agent_promptConfig_callback"));
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void cellDoubleClick(CellClickEvent cellClickEvent) {
	}

	/**
	 * Stores the chosen tab key in the parent view's cache so afterBindData can reopen it.
	 */
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String subTabKey = tabSelectEvent.getTabKey();
		this.getView().getParentView().getPageCache().put(CURRENT_TAB_CACHE, subTabKey);
	}
}
