/*
 * Drives the data set editing page: it reacts to the form's load, bind, click, toolbar, operation,
 * property-change and dialog-close events to adapt the page to the data set's source type
 * (uploaded file, business form or external database). Before the form opens, external-database
 * fields are checked against the live table and marked enabled or disabled, and a missing data set
 * number is generated. On save, the stored field metadata is compared with the edited entry.
 * Dimension changes are worked out, vectors of dropped dimensions are removed, and a file data set
 * whose column types changed is rebuilt through a progress dialog before saving. After a save,
 * dealWithTheme brings every theme that references the data set in line with its fields. Page
 * cache keys carry state between events: "ods_preView_key_value" holds the parsed file preview and
 * is cleared on any field change, "edit" marks edit mode, and "isBulkEdit" makes property-change
 * handling cover all selected rows.
 */
package kd.ai.chatbi.plugin.dataset;

import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.ai.chatbi.common.DataSetBatchEditDTO;
import kd.ai.chatbi.common.DataSetBatchEditUtil;
import kd.ai.chatbi.common.DataSetUtil;
import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.constants.ChatBiConstant;
import kd.ai.chatbi.common.entity.DataSetEntryDTO;
import kd.ai.chatbi.common.entity.DataThemeDTO;
import kd.ai.chatbi.common.entity.DataThemeFieldEntryDTO;
import kd.ai.chatbi.common.enums.DataSetGroupByEnum;
import kd.ai.chatbi.common.enums.SingleThemeStatusEnum;
import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.common.enums.VectorStatusEnum;
import kd.ai.chatbi.common.enums.VectorTypeEnum;
import kd.ai.chatbi.common.utils.BillUtil;
import kd.ai.chatbi.common.utils.DataModelUtil;
import kd.ai.chatbi.common.utils.DateUtil;
import kd.ai.chatbi.common.utils.ExcelCountUtil;
import kd.ai.chatbi.common.utils.ExcelParserUtil;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.dbsource.DBSourceService;
import kd.ai.chatbi.sdk.util.NumberFormater;
import kd.ai.chatbi.service.DataSetService;
import kd.ai.chatbi.service.SearchService;
import kd.ai.chatbi.service.SingleThemeService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.ai.chatbi.utils.SqlTypeClassifierUtil;
import kd.ai.chatbi.utils.SystemPropertyUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.FieldInfo;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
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
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.io.IOUtils;

/**
 * Implements TabSelectListener so that tabSelected runs for the "tabap" tab registered in
 * registerListener; everything else arrives through AbstractFormPlugin event overrides.
 */
public class DataSetFormPlugin extends AbstractFormPlugin implements TabSelectListener {
	private final static Log log = LogFactory.getLog(DataSetFormPlugin.class);
	/**
	 * Operation key of the save operation handled in beforeDoOperation; the toolbar item that
	 * starts it is "bar_save", which is validated separately in beforeItemClick.
	 */
	private static final String BAR_TBLSAVE = "save";
	public static final String BAR_COVERAGEUPDATE = "bar_coverageupdate";
	public static final String BAR_DATAFILTERCONDITION = "bar_datafiltercondition";
	public static final String BAR_ADDNEWFIELD = "bar_addnewfield";
	public static final String BAR_DMCONFIG = "baritemap_dmconfig";
	public static final String BAR_DMACONFIG = "baritemap_dmaconfig";
	public static final String BAR_PREDICTIVE = "bar_predictive";
	private static final String VIEW_ENTRY = "viewentry";
	private static final String FIELD_TYPE = "fieldtype";
	private static final String INDEX_TYPE = "indextype";
	private static final String DEFAULT_VALUE = "defaultvalue";
	private static final String DEFAULT_VALUE_METHOD = "defaultvaluemethod";
	private static final String DISPLAY_FORMAT ="displayformat";
	private static final String DISPLAY_FORMAT_STR ="displayformatstr";
	private static final String DATA_FILTER ="data_filter";
	private static final String FORM_DEFVAL_TAKE = "gai_cbi_defval_take";
	private static final String FORM_DATA_FORMAT = "gai_cbi_data_format";
	private static final String DEFVALUE_CALLBACK = "defValue_callBack";
	private static final String DISPFORMAT_CALLBACK = "dispFormat_callBack";
	public static final String GAI_CBI_DATASET = "gai_cbi_dataset";
	private static final String LABEL_COUNT = "label_count";
	public static final String LABEL_COUNT_1 = "label_count1";
	/**
	 * Accepts one or more ASCII letters, digits, underscores, dots or CJK ideographs in the range
	 * 4e00-9fa5, with no spaces; for example "sales.amount_1" matches and "sales amount" does not,
	 * which is why checkFile strips whitespace before matching.
	 */
	private static final String VALID_NAME_PATTERN = "^[a-zA-Z0-9_\\.\\u4e00-\\u9fa5]+$";
	private static final String ENTRY_GROUPBY = "groupby";
	//外部数据源服务
	private final DBSourceService dbSourceService = new DBSourceService();

	private static final String BULK_EDIT = "bulkedit";
	private static final String BULK_REPLACE = "bulkreplace";

	private static final String FIELD_META = "fieldmeta";
	private static final String BULK_EDIT_FORM = "gai_cbi_dataset_bulkedit";
	private static final String BULK_REPLACE_FORM = "gai_cbi_dataset_replace";
	/**
	 * Page cache flag that closedCallBack sets around bulkUpdate; propertyChanged reads it to
	 * apply follow-up defaults to every selected row instead of only the current row.
	 */
	private static final String IS_BULK_EDIT = "isBulkEdit";
	/**
	 * Converts the bulk-replace dialog's return value into a Map<Integer,String>, turning its keys
	 * back into entry row indexes for bulkReplace(Map).
	 */
	private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Click listeners cover the default value and display format fields (which open pickers in
		// click, after beforeClick may veto) plus several buttons.
		this.addClickListeners(new String[]{BAR_COVERAGEUPDATE, DEFAULT_VALUE, DISPLAY_FORMAT,"bar_save", "bar_modify",
		BAR_DATAFILTERCONDITION, "bar_indexdisplayconfig"});
		//设置tab选项卡选中事件
		Tab tab = this.getView().getControl("tabap");
		tab.addTabSelectListener(this);
		// Item listeners on both toolbars feed beforeItemClick (save validation, field limit) and
		// itemClick (add-field and data-filter dialogs).
		this.addItemClickListeners(new String[]{"tbmain", "advcontoolbarap"});
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Runs after binding, so the source type is the loaded record's value; each branch decides
		// which source-specific fields are shown.
		String sourceType = (String)this.getModel().getValue("sourcetype");
		if(SourceTypeEnum.ODS_SOURCE.getValue().equals(sourceType)){
			AttachmentPanel attachmentPanel = (AttachmentPanel) this.getControl("odsfile");
			attachmentPanel.setInvisible(true);
			attachmentPanel.setCollapse(true);
			this.getView().setVisible(FALSE, new String[]{"tablename","appid","cloudid","entityname","dbconfigid"});
			this.getView().setVisible(false, new String[]{"field_status"});
			this.getView().setVisible(FALSE, new String[]{"flex_tablemiss_tip"});
		}else if (SourceTypeEnum.FORM_PAGE.getValue().equals(sourceType)) {
			this.getView().setVisible(TRUE, new String[]{"tablename","appid","cloudid","entityname"});
			this.getView().setVisible(FALSE, new String[]{"dbconfigid"});
			TextEdit textField= this.getView().getControl("tablename");
			// The caption is changed on the control and also on the entity property's display
			// name, so both show the same label for this source type.
			textField.setCaption(new LocaleString("实体编码"));
			Map<String, IDataEntityProperty> allFields = this.getModel().getDataEntityType().getAllFields();
			IDataEntityProperty tableName = allFields.get("tablename");
			tableName.getDisplayName().setLocaleValue("实体编码");
			String appId;
			DynamicObject appIdObj = (DynamicObject) this.getModel().getValue("appid");
			// When no app is linked, the app number is derived from the entity number held in
			// "tablename" and its primary key is written back to "appid".
			if(appIdObj ==null || StringUtils.isBlank((String) appIdObj.getPkValue())){
				appId = BillUtil.getAppId(this.getModel().getValue("tablename").toString());
				this.getModel().setValue("appid",BillUtil.getAppPkId(appId));
			}else{
				appId =appIdObj.getPkValue().toString();
			}
			DynamicObject cloudIdObj = (DynamicObject) this.getModel().getValue("cloudid");
			// Cloud is filled from the app id resolved above, so it depends on the appid step
			// having run first.
			if(cloudIdObj ==null || StringUtils.isBlank((String) cloudIdObj.getPkValue())){
				this.getModel().setValue("cloudid",BillUtil.getCloudId(appId));
			}
			String entityname=(String) this.getModel().getValue("entityname");
			// Entity display name is looked up from the entity number only when it is blank, so a
			// user-edited name is kept.
			if( StringUtils.isBlank(entityname)){
				this.getModel().setValue("entityname",BillUtil.getFormName(this.getModel().getValue("tablename").toString()));
			}
			this.getView().setVisible(false, new String[]{"field_status"});
			this.getView().setVisible(FALSE, new String[]{"flex_tablemiss_tip"});
		}else if(SourceTypeEnum.EXTERNAL_SOURCE.getValue().equals(sourceType)){
			this.getView().setVisible(TRUE, new String[]{"tablename","dbconfigid"});
			this.getView().setVisible(FALSE, new String[]{"appid","cloudid","entityname"});
			TextEdit textField= this.getView().getControl("tablename");
			textField.setCaption(new LocaleString("数据库表"));
			Map<String, IDataEntityProperty> allFields = this.getModel().getDataEntityType().getAllFields();
			IDataEntityProperty tableName = allFields.get("tablename");
			tableName.getDisplayName().setLocaleValue("数据库表");
			// External sources also get per-row field validity marking and the missing-table tip;
			// the statuses read here were written by checkDbData in preOpenForm.
			dealWithFieldValid();
			dealWithTableMissTip();
		}
	}

	private void dealWithFieldValid() {
		// Locks and greys out every entry row whose field_status is "disable", and shows the
		// field_status column only when at least one such row exists.
		DynamicObjectCollection rows = (DynamicObjectCollection)this.getModel().getEntryEntity("fieldmeta");
		if(CollectionUtils.isNotEmpty(rows)){
			boolean hasDisable =false;
			List<Integer>isNotExistRows=new ArrayList<>();
			for (int i=0;i<rows.size();i++){
				DynamicObject row =rows.get(i);
				String fieldStatus = row.getString("field_status");
				//数据字段无效
				if("disable".equals(fieldStatus)){
					hasDisable =true;
					isNotExistRows.add(i);
					// Disables the editable columns for row i only; grid positions match the
					// collection order, so i is the grid row.
					this.getView().setEnable(FALSE, i, new String[]{"displayname", "fieldtype", "indextype", "defaultvalue", "displayformat"});
				}
			}
			this.getView().setVisible(hasDisable, new String[]{"field_status"});
			EntryGrid entryGrid=(EntryGrid) this.getControl("fieldmeta");
			// The collected indexes become the int[] the grid needs; with an empty list no rows
			// are coloured.
			entryGrid.setRowBackcolor("#F2F2F2", isNotExistRows.stream().mapToInt(Integer::intValue).toArray());
		}
	}

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		BillShowParameter source = (BillShowParameter)e.getSource();
		// The primary key is parsed through its string form, so it works whether the show
		// parameter holds a Long or a numeric string.
		Long pkId = Long.parseLong(String.valueOf(source.getPkId()));
		MainEntityType dataSetEntityType = EntityMetadataCache.getDataEntityType(GAI_CBI_DATASET);
		// Loads the full record before the form opens so that checkDbData can update field
		// statuses in the database ahead of data binding.
		DynamicObject[] load = BusinessDataServiceHelper.load(
				new Object[]{ pkId },
				dataSetEntityType);

		DynamicObject dynamicObject =load[0];
		checkDbData(dynamicObject);

		// Runs after the status check; it only writes a number when the stored number is empty.
		checkNumber(pkId);
	}


	private void checkNumber(Long pkId) {

		// Reads the number directly from the table on the "aidb" route rather than through the
		// entity model.
		String sql = "select fnumber from t_gai_cbi_dataset where fid = ?";

		// 执行查询
		String number = DB.query(DBRoute.of("aidb"),sql, new Object[]{pkId}, rs -> {
			if (rs.next()) {
				return rs.getString("fnumber");
			}
			// An empty string is returned when no row matches, so a missing record and an empty
			// number both lead to a new number being generated.
			return "";
		});

		if (StringUtils.isEmpty(number)) {
			String dataSetNumber = createDataSetNumber();
			String updateSql = "update t_gai_cbi_dataset set fnumber = ? where fid = ?";
			// The new number is written straight to the table; the form model is not updated here.
			DB.execute(DBRoute.of("aidb"),updateSql, new Object[]{dataSetNumber, pkId});
		}
	}

	private String createDataSetNumber() {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		// The prefix is "ds" followed by today's date as yyyyMMdd.
		String prefix = String.format("%s%s","ds",dateFormat.format(new Date()));

		// Descending order puts the lexically largest number for today first; with three-digit
		// suffixes this is also the numerically largest.
		String sql = "select fnumber from t_gai_cbi_dataset where fnumber like '%"+prefix+"%' order by fnumber desc";

		String lastNumber = DB.query(DBRoute.of("aidb"),sql, rs -> {
			if (rs.next()) {
				return rs.getString("fnumber");
			}
			return "";
		});
		String seq = "";
		if(kd.bos.util.StringUtils.isEmpty(lastNumber)){
			seq = "001";
		}else {
			// The prefix is stripped to leave the suffix; for example, prefix plus "007" leaves
			// "007", which parses to 7 and becomes "008".
			seq = lastNumber.replace(prefix, "");
			int seqNumber = Integer.parseInt(seq);
			// %03d pads to at least three digits, so 5 becomes "005", while 1000 stays four
			// digits.
			seq = String.format("%03d", seqNumber + 1);
		}


		return String.format("%s%s",prefix,seq);

	}

	/**
	 * Shows the missing-table tip when the configured table is absent from the external database's
	 * table list.
	 */
	private void dealWithTableMissTip(){
		DynamicObject dbConfig = (DynamicObject)this.getModel().getValue("dbconfigid");
		String dbKey = dbConfig.getString("number");
		List<String> tables = dbSourceService.getTables(dbKey);
		String tableName = (String)this.getModel().getValue("tablename");
		String upTableName = tableName.toUpperCase();
		// The name matches if either its stored form or its upper-case form is in the list,
		// covering databases that report upper-case table names.
		if(!tables.contains(tableName) && !tables.contains(upTableName)){
			this.getView().setVisible(TRUE, new String[]{"flex_tablemiss_tip"});
		}else{
			this.getView().setVisible(FALSE, new String[]{"flex_tablemiss_tip"});
		}
	}

	/**
	 * Only external-database data sets are checked; for other source types nothing happens.
	 */
	private void checkDbData(DynamicObject dynamicObject) {
		String sourceType = dynamicObject.getString("sourcetype");
		if (sourceType.equals(SourceTypeEnum.EXTERNAL_SOURCE.getValue())) {
			DynamicObject dbConfig = dynamicObject.getDynamicObject("dbconfigid");
			Long id = dynamicObject.getLong("id");
			DataSetService service = new DataSetService();
			DynamicObjectCollection  rows= dynamicObject.getDynamicObjectCollection("fieldmeta");

			String dbKey = dbConfig.getString("number");
			List<String> tables = dbSourceService.getTables(dbKey);
			// An empty table list is treated as a connection problem: an error notification is
			// shown and no field status is changed.
			if(CollectionUtils.isEmpty(tables)) {
				this.getView().showErrorNotification("数据库连接异常，请检查数据库配置！");
				return;
			}
			String tableName = dynamicObject.getString("tablename");

			String upTableName = tableName.toUpperCase();
			// When the table itself is gone, every field code of the data set is marked "disable"
			// and the column check is skipped.
			if(!tables.contains(tableName) && !tables.contains(upTableName)) {
				List<String> disableList = new ArrayList<>();
				disableList = rows.stream().map(r -> r.getString("fieldcode")).collect(Collectors.toList());
				service.updateDataSetFieldStatus(id, disableList, "disable");
				return;
			}

			List<FieldInfo> fieldInfos = dbSourceService.getFieldInfo(dbKey, tableName);
			// Column names are mapped exactly as the database reports them, so a field code must
			// match in case to count as present.
			Map<String, FieldInfo> fieldInfoMap = new HashMap<>();
			fieldInfos.forEach(fieldInfo -> {
				FieldInfo info = fieldInfoMap.put(fieldInfo.getFieldName(), fieldInfo);
			});

			//等待启用的字段
			Set<String> enableList = new HashSet<>(16);
			//等待禁用的字段
			Set<String> disableList = new HashSet<>();

			// Each row's field code goes to exactly one of the two sets; sets also collapse
			// duplicate codes.
			for (DynamicObject object : rows) {
				String fieldCode = object.getString("fieldcode");
				String status = object.getString("field_status");
				if(fieldInfoMap.containsKey(fieldCode)){
					enableList.add(fieldCode);
				}else {
					disableList.add(fieldCode);
				}
			}

			//更新字段状态
			service.updateDataSetFieldStatus(id, new ArrayList<>(enableList), "enable");
			//更新字段状态
			service.updateDataSetFieldStatus(id, new ArrayList<>(disableList), "disable");
		}

	}

	/**
	 * 监听默认取值、显示格式的点击
	 * @param evt
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key =((Control) evt.getSource()).getKey();
		// These values are read without a row index, so they come from the entry row the model
		// treats as current.
		String fieldType =(String) this.getModel().getValue(FIELD_TYPE);
		String indexType =(String) this.getModel().getValue(INDEX_TYPE);
		String defaultValue =(String)this.getModel().getValue(DEFAULT_VALUE);
		String defaultValueMethod =(String)this.getModel().getValue(DEFAULT_VALUE_METHOD);
		String displayFormat= (String) this.getModel().getValue(DISPLAY_FORMAT);
		String displayFormatStr= (String) this.getModel().getValue(DISPLAY_FORMAT_STR);
		// Opens the default-value picker modally with the row's type and current values; its
		// result is written back in closedCallBack under DEFVALUE_CALLBACK. beforeClick has
		// already rejected metric and numeric rows.
		if(DEFAULT_VALUE.equals(key)){
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId(FORM_DEFVAL_TAKE);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCaption("默认取值");
			showParameter.setCustomParam(FIELD_TYPE, fieldType);
			showParameter.setCustomParam(INDEX_TYPE, indexType);
			showParameter.setCustomParam(DEFAULT_VALUE, defaultValue);
			showParameter.setCustomParam(DEFAULT_VALUE_METHOD, defaultValueMethod);
			showParameter.setCloseCallBack(new CloseCallBack(this, DEFVALUE_CALLBACK));
			this.getView().showForm(showParameter);
		}else if(DISPLAY_FORMAT.equals(key)){
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId(FORM_DATA_FORMAT);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCaption("显示格式");
			showParameter.setCustomParam(FIELD_TYPE, fieldType);
			showParameter.setCustomParam(INDEX_TYPE, indexType);
			showParameter.setCustomParam(DISPLAY_FORMAT, displayFormat);
			showParameter.setCustomParam(DISPLAY_FORMAT_STR, displayFormatStr);
			// The result comes back to closedCallBack under DISPFORMAT_CALLBACK, which sets both
			// the sample display and the pattern.
			showParameter.setCloseCallBack(new CloseCallBack(this, DISPFORMAT_CALLBACK));
			this.getView().showForm(showParameter);
			// Clears the cached file preview so the next visit to the preview tab reparses the
			// file with the new format.
			this.getView().getPageCache().put("ods_preView_key_value",null);
		}


	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Before binding, the field grid header, panels and toolbar items are set per source type;
		// the final else covers the uploaded-file type and any other value.
		EntryGrid grid =(EntryGrid) this.getControl("fieldmeta");
		String sourceType = (String) this.getModel().getValue("sourcetype");
		if (SourceTypeEnum.FORM_PAGE.getValue().equals(sourceType)) {
			grid.setColumnProperty("fieldname", "header", new LocaleString("业务实体字段名"));
			this.getView().setVisible(TRUE, new String[]{"flexpanelap1"});
			this.getView().setVisible(FALSE, new String[]{"flexpanelap"});
			this.getView().setVisible(TRUE, new String[]{BAR_DATAFILTERCONDITION});
			this.getView().setVisible(TRUE, new String[]{BAR_ADDNEWFIELD});
			this.getView().setVisible(FALSE, new String[]{BAR_COVERAGEUPDATE});
			this.getView().setVisible(FALSE, new String[]{"odsfile"});
		}else if (SourceTypeEnum.EXTERNAL_SOURCE.getValue().equals(sourceType)) {
			grid.setColumnProperty("fieldname", "header", new LocaleString("数据库字段名"));
			this.getView().setVisible(TRUE, new String[]{"flexpanelap1"});
			this.getView().setVisible(FALSE, new String[]{"flexpanelap"});
			this.getView().setVisible(FALSE, new String[]{BAR_DATAFILTERCONDITION});
			this.getView().setVisible(TRUE, new String[]{BAR_ADDNEWFIELD});
			this.getView().setVisible(FALSE, new String[]{BAR_COVERAGEUPDATE});
			this.getView().setVisible(FALSE, new String[]{"odsfile"});
		} else {
			this.getView().setVisible(FALSE, new String[]{"flexpanelap1"});
			this.getView().setVisible(TRUE, new String[]{"flexpanelap"});
			this.getView().setVisible(TRUE, new String[]{BAR_COVERAGEUPDATE});
			this.getView().setVisible(FALSE, new String[]{BAR_DATAFILTERCONDITION});
			this.getView().setVisible(FALSE, new String[]{BAR_ADDNEWFIELD});
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
		if(BAR_COVERAGEUPDATE.equals(operateKey)){
			// Users with restricted permission or without admin rights may not overwrite preset
			// data unless they created it.
			if (ChatBiConstant.isExpPermission() || !ChatBiConstant.isAdmin()) {
				OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
				String number = (String) this.getModel().getValue("number");
				DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
				boolean preData = ChatBiConstant.isPreData(GAI_CBI_DATASET, number);
				long currUserId = RequestContext.get().getCurrUserId();
				// Compares the current user with the record's creator; when both conditions hold
				// the operation is cancelled and the guide is not opened.
				if (currUserId != creator.getLong("id") && preData) {
					this.getView().showTipNotification("不允许覆盖更新预置数据");
					args.setCancel(true);
					return;
				}

			}
			//覆盖更新
			FormShowParameter formShowParameter = new FormShowParameter();
			//以阻塞弹出的方式弹出该表单
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			// Opens the overwrite-update guide as a 1256x750 modal; its result returns to
			// closedCallBack under "gai_cbi_ds_update_guide".
			formShowParameter.setFormId("gai_cbi_ds_update_guide");
			//设置弹出页面窗口大小
			StyleCss styleCss = new StyleCss();
			styleCss.setWidth("1256");
			styleCss.setHeight("750");
			formShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
			//设置弹出页面的回调函数
			formShowParameter.setCloseCallBack(new CloseCallBack(this, "gai_cbi_ds_update_guide"));
			Map<String, Object> customParam = new HashMap<>();
			customParam.put("tableName", (String) this.getModel().getValue("tablename"));
			customParam.put("dataSetId", (Long) this.getModel().getValue("id"));
			// The guide receives the table name, data set id and localized name through custom
			// params.
			customParam.put("dataSetName", ((OrmLocaleValue) this.getModel().getValue("name")).getLocaleValue());
			formShowParameter.setCustomParams(customParam);
			this.getView().showForm(formShowParameter);
		} else if("modify".equals(operateKey)) {
			// Same preset-data guard as overwrite update, applied to the modify operation.
			if (ChatBiConstant.isExpPermission() || !ChatBiConstant.isAdmin()) {
				OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
				String number = (String) this.getModel().getValue("number");
				DynamicObject creator = (DynamicObject) this.getModel().getValue("creator");
				boolean preData = ChatBiConstant.isPreData(GAI_CBI_DATASET, number);
				long currUserId = RequestContext.get().getCurrUserId();
				if (currUserId != creator.getLong("id") && preData) {
					this.getView().showTipNotification("不允许修改预置数据");
					args.setCancel(true);
					return;
				}

			}
				// The "edit" page cache entry is later forwarded to the data filter dialog by
				// itemClick and removed again on save.
				this.getPageCache().put("edit", OperationStatus.EDIT.name());
				this.getView().setStatus(OperationStatus.EDIT);
				// Turns on the grid checkbox column so rows can be picked for bulk edit and
				// replace, then switches the save/modify buttons.
				setSelchexkBox(true);
				visibleBar();
		}else if("deleteentry".equals(operateKey)) {
			// Clears the file preview cache because the column set is about to change.
			this.getView().getPageCache().put("ods_preView_key_value",null);
			//指标引用不可直接删除
			Long id= (Long) this.getModel().getValue("id");
			SingleThemeService service = SingleThemeService.getInstance();
			List<String> schemeNameList = service.queryNameByDataSet(id);
			// If no theme references this data set, the method returns without cancelling, so the
			// row is deleted normally.
			if(CollectionUtils.isEmpty(schemeNameList) || schemeNameList.size() == 0){
				return;
			}
			StringBuilder schemeNameStr = new StringBuilder();
			// Builds the bracketed theme list for messages; for example, ["A","B"] becomes
			// "【A】、【B】" and a single "A" becomes "【A】".
			if (schemeNameList.size() == 1) {
				schemeNameStr.append("【").append(schemeNameList.get(0)).append("】");
			} else {
				for (int i = 0; i < schemeNameList.size(); i++) {
					String schemeName = schemeNameList.get(i);
					String endStr = i < schemeNameList.size() - 1 ? "】、" : "】";
					schemeNameStr.append("【").append(schemeName).append(endStr);
				}
			}

			DynamicObjectCollection fields = this.getModel().getEntryEntity("fieldmeta");
			// With fewer than two rows, deleting would leave a referenced data set with no fields,
			// so deletion is refused.
			if(fields==null||fields.size()<2){
				this.getView().showTipNotification(String.format("数据集已被%s引用，不允许全部字段删除，至少保留一个字段",schemeNameStr));
				args.cancel =true;
				return;
			}
			int rowIndex = this.getModel().getEntryCurrentRowIndex("fieldmeta");
			long metaId = ((DynamicObject) fields.get(rowIndex)).getLong("id");
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("datasetForm_deleteentry_callBack", this);
			String messageStr = String.format("数据集已被%s主题引用，如果删除字段，则已在使用主题的用户将不可再使用该字段，请谨慎确认是否需要删除。",schemeNameStr) ;
			// The id of the current row is kept in the page cache under this key while the confirm
			// box is open.
			this.getView().getPageCache().put("datasetForm_deleteEntryId_option_callBack_value",String.valueOf(metaId));
			this.getView().showConfirm(messageStr, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);

			// 取消删除动作，通过弹框中的回调方法判断是否可以删除
			args.cancel =true;

		}else if( BAR_TBLSAVE.equals(operateKey)){
			// The stored record is reloaded so its field metadata can serve as the before-state,
			// compared against the edited entry held in the model.
			DynamicObject load = BusinessDataServiceHelper.loadSingle((Long) this.getModel().getValue("id"), GAI_CBI_DATASET);
			DynamicObjectCollection dycFieldMetas = load.getDynamicObjectCollection("fieldmeta");

			List<Map<String, String>> fieldMetaCacheList = new ArrayList<>(100);
			for (DynamicObject dynamicObject :dycFieldMetas) {
				Map<String, String> field = new HashMap<>(3);
				field.put("fieldcode", dynamicObject.getString("fieldcode"));
				field.put("fieldtype", dynamicObject.getString("fieldtype"));
				field.put("indextype", dynamicObject.getString("indextype"));
				fieldMetaCacheList.add(field);
			}
			String type= (String)this.getModel().getValue("sourcetype");
			DynamicObjectCollection dycFieldMeta = this.getModel().getEntryEntity("fieldmeta");
			List<Map<String, String>> fieldMetaNewList = new ArrayList<>(16);
			for (DynamicObject dynamicObject :dycFieldMeta) {
				Map<String, String> field = new HashMap<>(3);
				field.put("fieldcode", dynamicObject.getString("fieldcode"));
				field.put("fieldtype", dynamicObject.getString("fieldtype"));
				field.put("indextype", dynamicObject.getString("indextype"));
				fieldMetaNewList.add(field);
			}
			//新的的字段元数据
			Map<String, Map<String, String>> newMap =createFieldCodeMap(fieldMetaNewList);
			//缓存的字段元数据
			Map<String, Map<String, String>> cacheMap =createFieldCodeMap(fieldMetaCacheList);


			//新增的文本维度字段、转为文本维度的字段
			List<String> addedOrMetricToDimension =new ArrayList<>(16);
			//维度转指标、删除
			List<String> removedOrDimensionToMetric =new ArrayList<>(16);
			//数据类型变更
			List<String> fieldTypeChanged =new ArrayList<>(16);

			//检查是否有新增字段或转为文本维度
			for(Map<String, String> newEntry : fieldMetaNewList){
				String fieldcode = newEntry.get("fieldcode");
				Map<String, String> oldEntry = cacheMap.get(fieldcode);
				// 新增的文本维度字段
				String newIndextype = newEntry.getOrDefault("indextype", "");
				if(oldEntry == null){
					if ("DIMENSION".equals(newIndextype)&&"TEXT".equals(newEntry.get("fieldtype")) ) {
						addedOrMetricToDimension.add(fieldcode);
					}
					// New fields have no stored type to compare, so they never land in
					// fieldTypeChanged.
					continue;
				}

				// 由指标或非文本字段转为文本维度
				String oldIndextype= oldEntry.getOrDefault("indextype", "");
				if (("METRIC".equals(oldIndextype) || !"TEXT".equals(oldEntry.get("fieldtype")))
						&& ("DIMENSION".equals(newIndextype) && "TEXT".equals(newEntry.get("fieldtype")))
				) {
					addedOrMetricToDimension.add(fieldcode);
				}

				// 数据类型变更
				String oldFieldtype = oldEntry.getOrDefault("fieldtype", "");
				String newFieldtype =newEntry.getOrDefault("fieldtype", "");
				if(!oldFieldtype.equals(newFieldtype)){
					fieldTypeChanged.add(fieldcode);
				}

			}

			//已向量化的字段
			List<String> oldVectorFields=new ArrayList<>(16);
			Map<String, String> fieldMap =new HashMap<>(16);
			long datasetId = (long)this.getModel().getValue("id");
			// Only the first vector record is used; the keys of its "ffields" JSON map are the
			// field codes that have already been vectorized.
			List<Map<String, Object>> vectorList = DataSetUtil.queryDataSetVectorByDataSetId(datasetId);
			if(null!=vectorList&&vectorList.size()>0){
				Map<String, Object> vectorInfoMap = vectorList.get(0);
				String fields = (String)vectorInfoMap.get("ffields");
				//已向量化的字段
				if (StringUtils.isNotEmpty(fields)) {
					fieldMap = JSONObject.parseObject(fields, new TypeReference<Map<String, String>>() {});
				}
				for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
					String key = entry.getKey();
					oldVectorFields.add(key);
				}
			}

			//被删除或转为指标的已向量化字段
			List<String> dimensionChanged=new ArrayList<>(16);

			//检查是否有删除或维度字段转指标
			for(Map<String, String> oldEntry :fieldMetaCacheList){
				String fieldcode = oldEntry.get("fieldcode");
				Map<String, String> newEntry = newMap.get(fieldcode);
				// 字段被删除
				if(newEntry ==null){
					removedOrDimensionToMetric.add(fieldcode);
					if(oldVectorFields.size()>0&&oldVectorFields.contains(fieldcode)){
						dimensionChanged.add(fieldcode);
					}
					continue;
				}
				// 若是维度字段转指标
				String oldIndextype = oldEntry.getOrDefault("indextype", "");
				String newIndextype = newEntry.getOrDefault("indextype", "");
				if("DIMENSION".equals(oldIndextype) && "METRIC".equals(newIndextype)){
					removedOrDimensionToMetric.add(fieldcode);
					if(oldVectorFields.size()>0&&oldVectorFields.contains(fieldcode)){
						dimensionChanged.add(fieldcode);
					}
				}
			}
			// 被删除的维度字段需要从向量库中删除
			SearchService searchService=(SearchService) ServiceFactory.getService("SearchService");
			boolean dataChanged = getModel().getDataChanged();//数据集是否发生修改
			// For an uploaded-file data set ("2") whose column types changed and whose model is
			// dirty, the save is cancelled and the progress dialog rebuilds the table; its
			// callback saves afterwards. If the types changed but the model is clean, nothing is
			// cached or cancelled.
			if(CollectionUtils.isNotEmpty(fieldTypeChanged)&& "2".equals(type) ){

				if(dataChanged){
					args.setCancel(true);
					setFormShowParameter(addedOrMetricToDimension,removedOrDimensionToMetric);
					this.getView().getPageCache().put("ods_preView_key_value",null);
				}
			}else {
				//缓存维度变更的字段
				if(CollectionUtils.isNotEmpty(addedOrMetricToDimension)) {
					// Otherwise the dimension change lists are kept as JSON strings in the page
					// cache, each only when it is non-empty.
					this.getView().getPageCache().put("ods_addedOrMetricToDimension_value", JSONObject.toJSONString(addedOrMetricToDimension));
				}

				if(CollectionUtils.isNotEmpty(removedOrDimensionToMetric)) {
					this.getView().getPageCache().put("ods_removedOrDimensionToMetric_value", JSONObject.toJSONString(removedOrDimensionToMetric));
				}
			}
			// Vector cleanup runs only when the save goes ahead, so a save deferred to the
			// progress dialog leaves the vectors untouched.
			if(dimensionChanged.size()>0 && !args.cancel){

				// Deletes the dimension knowledge of each dropped or converted field code for this
				// data set id.
				dimensionChanged.forEach(fieldCode ->searchService.deleteKnowledge(VectorTypeEnum.dimension.name(),
						SourceTypeEnum.ODS_SOURCE.getValue(), String.valueOf(datasetId), fieldCode, false));
				//更新向量化ffields信息
				Map<String, Object> vectorMap = vectorList.get(0);
				// The vectorized field map is copied and the dropped codes removed, giving the
				// "ffields" content that is written back on success.
				Map<String, String>selectDataMap =new HashMap<>(fieldMap);
				for(String key : dimensionChanged){
					selectDataMap.remove(key);
				}
				int status = Integer.parseInt((String)load.get("status"));
				// A paused or running vector task is cancelled with a message, and the model
				// status becomes "5". A successful one keeps its state with the trimmed field
				// list, and status becomes "1". Any other status leaves the vector record as it
				// is.
				boolean isInComplete = VectorStatusEnum.ON_PAUSED.getValue() == status || VectorStatusEnum.IN_PROGRESS.getValue() == status;
				if(isInComplete){
					//取消未完成的向量化任务
					DataSetUtil.updateDatasetVectorCancel(datasetId,"用户修改数据集的【数据类型】，系统自动同步取消该向量化任务。");
					this.getModel().setValue("status","5");
				}else if(VectorStatusEnum.SUCCESS.getValue() == status ){
					DataSetUtil.updateDatasetVectorRecord((Long) vectorMap.get("fid"),datasetId, VectorStatusEnum.SUCCESS.getValue(),JSONObject.toJSONString(selectDataMap));
					this.getModel().setValue("status", "1");
				}
			}
			// Leaving edit mode happens even when the save was handed to the progress dialog.
			this.getPageCache().remove("edit");
			setSelchexkBox(false);

		} else if(BAR_DMCONFIG.equals(operateKey)){
			// The dimension config, dimension attribute config, index display config and
			// predictive config buttons each open a non-modal bill in edit mode, passing this data
			// set's primary key as "dataSetId".
			BillShowParameter bsp = new BillShowParameter();
			bsp.setFormId("chatbi_dataset_demconfig");
			bsp.getOpenStyle().setShowType(ShowType.NonModal);
			bsp.setStatus(OperationStatus.EDIT);
			bsp.setCustomParam("dataSetId", getModel().getDataEntity().getPkValue());
			this.getView().showForm(bsp);
			
		}else if(BAR_DMACONFIG.equals(operateKey)){
			BillShowParameter bsp = new BillShowParameter();
			bsp.setFormId("cbi_dimension_att_config");
			bsp.getOpenStyle().setShowType(ShowType.NonModal);
			bsp.setStatus(OperationStatus.EDIT);
			bsp.setCustomParam("dataSetId", getModel().getDataEntity()  .getPkValue());
			this.getView().showForm(bsp);
		} else if(BULK_EDIT.equals(operateKey)){
			bulkEdit();

		} else if(BULK_REPLACE.equals(operateKey)) {
			bulkReplace();
		} else if("bar_indexdisplayconfig".equals(operateKey)){
			BillShowParameter bsp = new BillShowParameter();
			bsp.setFormId("cbi_dataset_indexconfig");
			bsp.getOpenStyle().setShowType(ShowType.NonModal);
			bsp.setStatus(OperationStatus.EDIT);
			bsp.setCustomParam("dataSetId", getModel().getDataEntity().getPkValue());
			this.getView().showForm(bsp);		
		}else if("predictiveconfig".equals(operateKey)){
			BillShowParameter bsp = new BillShowParameter();
			bsp.setFormId("cbi_predictive_config");
			bsp.getOpenStyle().setShowType(ShowType.NonModal);
			bsp.setStatus(OperationStatus.EDIT);
			bsp.setCustomParam("dataSetId", getModel().getDataEntity().getPkValue());
			this.getView().showForm(bsp);		
		}
	}

	private void setSelchexkBox(boolean isSelchexkbox){
		// Toggles the grid's row checkbox column by updating the "selchexkbox" control metadata.
		Map<String, Object> map = new HashMap<>(1);
		map.put("selchexkbox",isSelchexkbox);
		this.getView().updateControlMetadata("fieldmeta",map);
	}

	private void bulkReplace() {
		EntryGrid fieldMeta = (EntryGrid)this.getControl("fieldmeta");
		// With no rows selected, bulk replace covers every row: for 3 rows the selection becomes
		// {0,1,2}.
		int[] selectRows = fieldMeta.getSelectRows();
		DynamicObjectCollection fieldMetaData = getModel().getEntryEntity(FIELD_META);
		if(selectRows.length == 0) {
			selectRows = IntStream.range(0, fieldMetaData.size()).toArray();
		}

		// 若选择的数据集的字段中包含无效的字段，则不进行编辑
		long disableNums = Arrays.stream(selectRows).mapToObj(row -> ((DynamicObject)fieldMetaData.get(row)).getString("field_status"))
				.filter(fieldStatus -> "disable".equals(fieldStatus)).count();
		if(disableNums > 0) {
			this.getView().showTipNotification("请选择”字段有效性“为”有效“的字段进行编辑");
			return;
		}

		// Maps row index to display name, for example rows {0,2} to {0:"a",2:"b"}; the dialog
		// returns the same shape with new names.
		Map<Integer, String> displayname = Arrays.stream(selectRows).mapToObj(row -> new AbstractMap.SimpleEntry<>(row, ((DynamicObject) fieldMetaData.get(row))
				.getString("displayname"))).collect(Collectors.toMap(AbstractMap.SimpleEntry::getKey, AbstractMap.SimpleEntry::getValue));

		openBulkReplaceForm(displayname);


	}

	private void bulkEdit() {
		EntryGrid fieldMeta = (EntryGrid)this.getControl("fieldmeta");
		int[] selectRows = fieldMeta.getSelectRows();
		// Unlike bulk replace, bulk edit needs an explicit selection.
		if (selectRows.length == 0) {
			// 提示请选择要执行的数据
			this.getView().showTipNotification("请选择要执行的数据");
			return;
		}
		DynamicObjectCollection fieldMetaData = getModel().getEntryEntity(FIELD_META);
		// 若选择的数据集的字段中包含无效的字段，则不进行编辑
		long disableNums = Arrays.stream(selectRows).mapToObj(row -> ((DynamicObject)fieldMetaData.get(row)).getString("field_status"))
				.filter(fieldStatus -> "disable".equals(fieldStatus)).count();
		if(disableNums > 0) {
			this.getView().showTipNotification("请选择”字段有效性“为”有效“的字段进行编辑");
			return;
		}

		//选择的行 数据类型必须是相同的数据类型
		long typeCount = Arrays.stream(selectRows).mapToObj(fieldMetaData::get).map(dynamicObject -> dynamicObject.get(FIELD_TYPE))
				.distinct().count();
		if(typeCount > 1) {
			//请选择数据类型相同的行数据进行批量编辑
			this.getView().showTipNotification("请选择数据类型相同的行数据进行批量编辑");
			return;
		}
		Map<String, Object> data = generateBulkEditFormParameter(fieldMetaData, selectRows);

		openBulkEditForm(data);

	}

	/**
	 * Builds the dialog input: "display" holds the first selected row's values for the properties
	 * that are safe to prefill, and "type" holds a single {sourcetype: fieldtype} pair.
	 */
	private Map<String, Object> generateBulkEditFormParameter(DynamicObjectCollection fieldMetaData,
															  int[] selectRows) {
		Map<String, Object> data = new HashMap<>(4);

		// Field type and display format are always prefilled, because bulkEdit has already ensured
		// a single field type.
		List<String> propertyList = new ArrayList<>(Arrays.asList(FIELD_TYPE, DISPLAY_FORMAT));
		// 所选行的维度/指标属性一致时才带出该属性
		boolean isIndexTypeConsistent = Arrays.stream(selectRows).mapToObj(fieldMetaData::get).map(dynamicObject -> dynamicObject.get(INDEX_TYPE))
				.distinct().count() == 1;
		if(isIndexTypeConsistent) {
			propertyList.add(INDEX_TYPE);
		}

		// 所选行的显示格式一致时才带出该属性
		boolean isDisplayConsistent = Arrays.stream(selectRows).mapToObj(fieldMetaData::get).map(dynamicObject -> dynamicObject.get(DISPLAY_FORMAT_STR))
				.distinct().count() == 1;
		if(isDisplayConsistent) {
			propertyList.add(DISPLAY_FORMAT_STR);
		}

		Map<String, Object> display = new HashMap<>();
		// Values are taken from the first selected row, which is representative only for the
		// uniform properties listed above.
		propertyList.forEach(property -> display.put(property, getModel().getValue(property, selectRows[0])));

		// sourcetype - fieldtype
		String sourcetype =this.getModel().getValue("sourcetype").toString();
		String fieldtype= ((DynamicObject)fieldMetaData.get(selectRows[0])).get(FIELD_TYPE).toString();
		// For example, source type "2" with a NUM field gives {"2":"NUM"}.
		Map<String, String> type = Collections.singletonMap(sourcetype, fieldtype);

		data.put("type", type);
		data.put("display", display);
		return data;
	}

	/**
	 * Both bulk dialogs return to closedCallBack under their own form id, which is used as the
	 * callback action id.
	 */
	private void openBulkReplaceForm(Map<Integer, String> data) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId(BULK_REPLACE_FORM);
		parameter.setCaption("批量替换");
		parameter.setCloseCallBack(new CloseCallBack(this, BULK_REPLACE_FORM));
		parameter.setCustomParam("data", data);
		this.getView().showForm(parameter);
	}

	private void openBulkEditForm(Map<String, Object> data) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId(BULK_EDIT_FORM);
		parameter.setCaption("批量编辑");
		parameter.setCloseCallBack(new CloseCallBack(this, BULK_EDIT_FORM));
		parameter.setCustomParam("data", data);
		this.getView().showForm(parameter);
	}


	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String callBackId = evt.getCallBackId();
		MessageBoxResult result = evt.getResult();
		if ("datasetForm_deleteentry_callBack".equals(callBackId)
				&& result == MessageBoxResult.Yes) {
			// The row is deleted at the entry's current index at the time the user answers, not
			// from the id cached in beforeDoOperation.
			int rowIndex = this.getModel().getEntryCurrentRowIndex("fieldmeta");
			this.getModel().deleteEntryRow("fieldmeta", rowIndex);
		}
	}
	

	private void dealWithGroupBy(int index,String fieldType) {
		// Numeric fields get SUM grouping and every other type gets COUNT.
		if (("NUM").equals(fieldType)) {
			this.getModel().setValue(ENTRY_GROUPBY, DataSetGroupByEnum.SUM.value(), index);

		} else {
			this.getModel().setValue(ENTRY_GROUPBY, DataSetGroupByEnum.COUNT.value(), index);
		}
	}


	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		// A dialog closed without return data is ignored for every action id handled below.
		if (closedCallBackEvent.getReturnData() == null)
			return;
		String actionId =closedCallBackEvent.getActionId();
		if("gai_cbi_ds_update_guide".equals(actionId)){
			Map<String, Boolean> progressResult = (Map<String, Boolean>)closedCallBackEvent.getReturnData();
			// The model is marked clean before refreshing, so the refresh does not treat the form
			// as having unsaved changes.
			this.getModel().setDataChanged(false);
			// The guide's map must report "dataSetUpdateSuccess"; only then are themes synced, the
			// view refreshed and the toolbar reset.
			if(progressResult!=null&&!progressResult.isEmpty()
					&&progressResult.get("dataSetUpdateSuccess")){
				String type= (String)	this.getModel().getValue("sourcetype");

				//数据集变更后需要处理关联的主题信息
				dealWithTheme(Long.parseLong(String.valueOf(this.getModel().getValue("id"))), type);
				this.getView().invokeOperation("refresh");
				visibleBar();
				this.getView().showSuccessNotification("覆盖更新成功");

			}
		}
		if(DEFVALUE_CALLBACK.equals(actionId)){
			Map<String,Object> returnData = (Map<String,Object>)closedCallBackEvent.getReturnData();
			// The default-value picker returns the method key and the displayed value; both are
			// stored on the current row.
			this.getModel().setValue(DEFAULT_VALUE_METHOD, returnData.get("defValueMethod"));
			this.getModel().setValue(DEFAULT_VALUE, returnData.get("defValue"));

		}
		if(DISPFORMAT_CALLBACK.equals(actionId)){
			Map<String,Object> returnData = (Map<String,Object>)closedCallBackEvent.getReturnData();
			// The format picker returns the pattern under "displayformat" and the sample text
			// under "data".
			this.getModel().setValue(DISPLAY_FORMAT_STR, returnData.get("displayformat"));
			this.getModel().setValue(DISPLAY_FORMAT, returnData.get("data"));
		}
		// Each field picked in the add-field dialog becomes a new enabled row with code and names,
		// METRIC for NUM and DIMENSION otherwise.
		if ("gai_cbi_add_field_callback".equals(actionId)){
			List<DynamicObject> newFields =(List<DynamicObject>)closedCallBackEvent.getReturnData();
			if(newFields!=null && newFields.size() > 0){
				for(DynamicObject newField :newFields){
					int newRowIndex = this.getModel().createNewEntryRow("fieldmeta");
					this.getModel().setValue("field_status","enable",newRowIndex);
					this.getModel().setValue("fieldcode",newField.get("field_number"),newRowIndex);
					this.getModel().setValue("fieldname",newField.get("field_name"),newRowIndex);
					this.getModel().setValue("displayname",newField.get("field_name"),newRowIndex);

					String fieldType =(String) newField.get("field_type");
					this.getModel().setValue("fieldtype", fieldType, newRowIndex);
					// TEXT fields get the "none" default method and DATE fields the "thisYear"
					// one, while NUM fields keep empty defaults.
					String indexType = "NUM".equals(fieldType)?"METRIC":"DIMENSION";
					this.getModel().setValue("indextype",indexType,newRowIndex);
					//默认取值
					String defValue="";
					String defValueMethod ="";
					if("TEXT".equals(fieldType)){
						defValue = "无";
						defValueMethod="none";
					} else if("DATE".equals(fieldType)){
						defValue = "今年";
						defValueMethod="thisYear";
					}
					this.getModel().setValue("defaultvalue",defValue,newRowIndex);
					this.getModel().setValue("defaultvaluemethod",defValueMethod,newRowIndex);
					//显示格式
					String displayFormat="";
					String displayFormatStr="";
					// NUM fields show "123456789.00" with pattern "{0}0.00"; DATE fields show
					// today's date with "{yyyy/MM/dd}"; TEXT fields get no format.
					if("NUM".equals(fieldType)){
						displayFormat = "123456789.00";
						displayFormatStr = "{0}0.00";
					}else if("DATE".equals(fieldType)){
						displayFormat=getCurrenteDateDisplayFormat();
						displayFormatStr = "{yyyy/MM/dd}";
					}
					this.getModel().setValue("displayformat",displayFormat,newRowIndex);
					this.getModel().setValue("displayformatstr",displayFormatStr,newRowIndex);
				}
			}
		}
		if("gai_cbi_data_filter_callback".equals(actionId)){

			// The filter dialog returns the serialized filter, which setGridDbData later
			// deserializes into a FilterCondition.
			String dataFilterStr =(String) ((Map<String, Object>) closedCallBackEvent.getReturnData()).get("dataFilter");
			this.getModel().setValue(DATA_FILTER,dataFilterStr);
		}

		if("gai_cbi_dataset_progress_callback".equals(actionId)){
			Map<String, Boolean> progressResult = (Map<String, Boolean>)closedCallBackEvent.getReturnData();
			// The model is marked clean before invoking save, so the save branch in
			// beforeDoOperation sees no data change and does not reopen the progress dialog.
			this.getModel().setDataChanged(false);
			if(progressResult!=null&&!progressResult.isEmpty()
					&&progressResult.get("dataSetProgressSuccess")){
				this.getView().invokeOperation("save");
				//数据集变更后需要处理关联的主题信息
				dealWithTheme(Long.parseLong(String.valueOf(this.getModel().getValue("id"))),"2");
				this.getView().invokeOperation("refresh");
				visibleBar();
			}
		}
		if (BULK_EDIT_FORM.equals(actionId)) {
			DataSetBatchEditDTO editDto =(DataSetBatchEditDTO) closedCallBackEvent.getReturnData();
			// The flag makes propertyChanged apply its follow-up defaults to every selected row;
			// it is removed afterwards in case no change event consumed it.
			this.getView().getPageCache().put(IS_BULK_EDIT, "true");
			bulkUpdate(editDto);
			this.getView().getPageCache().remove(IS_BULK_EDIT);
		}
		if (BULK_REPLACE_FORM.equals(actionId)) {
			Object returnData = closedCallBackEvent.getReturnData();
			// Jackson turns the returned keys, which may arrive as strings, into Integer row
			// indexes.
			Map<Integer, String> returnDataConverted = OBJECT_MAPPER.convertValue(returnData,
					new com.fasterxml.jackson.core.type.TypeReference<Map<Integer, String>>(){});
			bulkReplace(returnDataConverted);
		}
	}

	private void bulkReplace(Map<Integer, String> replacedData) {
		// Writes each returned display name into the row given by its key.
		replacedData.forEach((key, value) -> this.getModel().setValue("displayname", value, key));
	}

	private void bulkUpdate(DataSetBatchEditDTO dto) {
		// Dispatches on the edit type carried by the dialog result; an unknown type changes
		// nothing.
		DataSetBatchEditDTO.EditType type = dto.getEditContent().getType();
		switch (type) {
			case CATEGORY:
				categoryEdit((DataSetBatchEditDTO.CategoryEdit) dto.getEditContent());
				break;
			case DATA_TYPE:
				dateTypeEdit((DataSetBatchEditDTO.DataTypeEdit) dto.getEditContent());
				break;
			case DISPLAY_FORMAT:
				displayFormatEdit((DataSetBatchEditDTO.DisplayFormatEdit) dto.getEditContent());
				break;
			default:
				break;
		}
	}

	private void categoryEdit(DataSetBatchEditDTO.CategoryEdit categoryEdit) {
		int[] selectRows = getEditSelectRows();
		// Sets the index type of every selected row to the enum name, for example "DIMENSION".
		Arrays.stream(selectRows).forEach(i -> this.getModel().setValue(INDEX_TYPE, categoryEdit.getNewCategory().name(), i));
	}

	/**
	 * Selection is read again at callback time, so the rows edited are the ones still selected
	 * when the dialog closes.
	 */
	private int[] getEditSelectRows() {
		EntryGrid fieldMeta = (EntryGrid)this.getControl("fieldmeta");
		return fieldMeta.getSelectRows();
	}

	private void dateTypeEdit(DataSetBatchEditDTO.DataTypeEdit dataTypeEdit) {
		int[] editSelectRows = getEditSelectRows();
		Arrays.stream(editSelectRows).forEach(i -> this.getModel().setValue(FIELD_TYPE, dataTypeEdit.getNewDataType().getVal(), i));
	}

	private void displayFormatEdit(DataSetBatchEditDTO.DisplayFormatEdit displayFormatEdit) {
		int[] editSelectRows = getEditSelectRows();
		// DataSetBatchEditUtil turns the chosen format into a map holding the sample under "data"
		// and the pattern under "displayformat".
		Map<String, String> numberFormat = DataSetBatchEditUtil.getFormat(displayFormatEdit.getFormatContent());
		Arrays.stream(editSelectRows).forEach(i -> {
			this.getModel().setValue(DISPLAY_FORMAT, numberFormat.get("data"), i);
			this.getModel().setValue(DISPLAY_FORMAT_STR, numberFormat.get("displayformat"), i);
		});
	}

	private String converterFormatNumber(String numberStr ,String format){
		// Returns null for blank input or format, and when parsing or formatting throws.
		if(StringUtils.isBlank(numberStr)||StringUtils.isBlank(format)){
			return null;
		}

		try {
			// Thousands separators are removed first: for example, " 1,234.5 " becomes "1234.5"
			// before BigDecimal parsing and formatting with the stored pattern.
			numberStr= numberStr.trim().replace(",","");
			NumberFormater numberFormater = new NumberFormater(format);
			return numberFormater.format(new BigDecimal(numberStr));
		}catch (Exception e) {
			log.debug("OdsGuideFormPlugin.converterFormatNumber parse转换异常");
		}
		return null;
	}
	private String converterFormatDate(String numberStr ,String format) {
		if (StringUtils.isBlank(numberStr) || StringUtils.isBlank(format)) {
			return null;
		}
		try {
			//从format中提取日期格式化模式
			String formatNew;
			// The date pattern is the text between the first '{' and the first '}': "{yyyy/MM/dd}"
			// gives "yyyy/MM/dd".
			int startIndex = format.indexOf('{');
			int endIndex = format.indexOf('}');

			if (startIndex != -1 && endIndex != -1 && endIndex > startIndex) {
				formatNew = format.substring(startIndex + 1, endIndex);
			} else {
				formatNew = format.replace("{", "").replace("}", "");
			}


			// A cell that the date utility cannot parse yields null rather than the raw value.
			LocalDateTime localDateTime = DateUtil.converterShortDateToLocalDateTime(numberStr);
			if (localDateTime == null) {
				return null;
			}

			DateTimeFormatter formatter = DateTimeFormatter.ofPattern(formatNew);
			// The formatted date is padded with spaces and replaces "{pattern}" in the format,
			// then the whole string is trimmed; any text around the braces is kept, separated by
			// those spaces.
			String dateStr = " " + localDateTime.format(formatter) + " ";
			return format.replace("{" + formatNew + "}", dateStr).trim();
		}catch(Exception e){
			log.debug("DataSetFormPlugin.converterFormatDate parse转换异常");
		}
		return null;
	}
	/**
	 * 获取当前日期的显示格式样式表达式
	 * @return
	 */
	private String getCurrenteDateDisplayFormat() {
		// Today's date as yyyy/MM/dd is used as the sample display paired with the "{yyyy/MM/dd}"
		// pattern.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
		return simpleDateFormat.format(new Date());
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		String key =((Control) evt.getSource()).getKey();
		String fieldType =(String) this.getModel().getValue(FIELD_TYPE);
		String indexType =(String) this.getModel().getValue(INDEX_TYPE);
		// Vetoes the default-value picker for non-DIMENSION rows and for NUM rows, and the
		// display-format picker for TEXT rows; a cancelled click never reaches click().
		if(DEFAULT_VALUE.equals(key)){
			if(!"DIMENSION".equals(indexType)){
				this.getView().showErrorNotification("仅维度类型字段支持设置维度默认取值");
				evt.setCancel(true);
				return;
			}
			if("NUM".equals(fieldType)){
				this.getView().showErrorNotification("数值类型字段暂不支持设置维度默认取值");
				evt.setCancel(true);
				return;
			}

		}else if(DISPLAY_FORMAT.equals(key)){
			if("TEXT".equals(fieldType)){
				this.getView().showErrorNotification("文本类型字段暂不支持设置显示格式");
				evt.setCancel(true);
				return;
			}
		}
	}


	/**
	 * Tab选项卡切换事件
	 *
	 * @param tabSelectEvent
	 */
	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String subTabKey = tabSelectEvent.getTabKey();
		// 子表
		DynamicObjectCollection viewEntry = (DynamicObjectCollection) this.getModel().getEntryEntity(VIEW_ENTRY);
		// The preview loads only while the preview grid is empty and the "showdata_tab" tab is
		// chosen.
		boolean bindPreviewData = viewEntry != null && viewEntry.size() > 0;

		if(!bindPreviewData && subTabKey.equals("showdata_tab")){
			String sourceType = (String)this.getModel().getValue("sourcetype");
			// Only uploaded-file ("2") and database ("5") data sets have a preview path; other
			// non-blank types return here.
			if(StringUtils.isNotBlank(sourceType)
					&& !"2".equals(sourceType)
					&& !"5".equals(sourceType)){
				return;
			}
			if("2".equals(sourceType)) {//ods文件
				Map<String,Object> preView = new HashMap<>();
				// The parsed preview of the first 50 rows is cached as JSON, so switching tabs
				// again reuses it until a field change clears the cache.
				String preViewCacheValue = this.getView().getPageCache().get("ods_preView_key_value");

				if(StringUtils.isBlank(preViewCacheValue)){
					// Arguments: at most 50 rows, header-derived fields, view mode, and needFields
					// false, so the field entry is not rebuilt from the file.
					preView = getAttachmentPanelData(50, true, true,false);
					this.getView().getPageCache().put("ods_preView_key_value",JSONObject.toJSONString(preView));
				}else{
					preView = JSONObject.parseObject(preViewCacheValue, new TypeReference<Map<String, Object>>(){});
				}

				setViewVal(preView);
			}else if("5".equals(sourceType)) {//数据库
				// Database data sets show a message in the count label instead of data.
				Label label = (Label) this.getControl(LABEL_COUNT_1);
				if (label != null) {
					label.setText("数据库类型不支持数据预览");
				}
			}

		}

	}

	/**
	 * Builds the preview grid columns from the field entry first, then fills them by querying the
	 * external table.
	 */
	private void databasePreview() {
		//创建表头
		createDbGrid();
		//创建表格数据
		setGridDbData();
	}




	/**
	 * 修改后刷新界面；保存后同步处理关联的主题信息并刷新界面
	 * @param args
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		String type= (String)	this.getModel().getValue("sourcetype");
		// After modify the view is redrawn for edit status; after save, themes referencing the
		// data set are synced using the current source type.
		if(operateKey.equals("modify")){
			this.getView().updateView();
			visibleBar();
		}else if(operateKey.equals("save")){
			//数据集变更后需要处理关联的主题信息
			dealWithTheme(Long.parseLong(String.valueOf(this.getModel().getValue("id"))),type);
			this.getView().updateView();
			visibleBar();
		}
	}

	//打开数据集更新进度界面
	private void setFormShowParameter(List<String> addedOrMetricToDimension,
									  List<String> removedOrDimensionToMetric) {

		// Collects everything the progress dialog needs to rebuild an uploaded-file data set: the
		// attachment list, current fields, table name and sheet selection.
		AttachmentPanel sourceAttachmentPanel = (AttachmentPanel)this.getControl("odsfile");
		List<Map<String,Object>> sourceAttachmentData = sourceAttachmentPanel.getAttachmentData();

		DynamicObjectCollection fields = this.getModel().getEntryEntity("fieldmeta");
		String tableName = (String)this.getModel().getValue("tablename");
		String sheetSelectRows = (String)this.getModel().getValue("sheetno");

		// A fresh table name "t_cbi_a_" plus a generated id is passed so the rebuilt data can go
		// to a new table.
		String tableNameNew = "t_cbi_a_"+ ID.genLongId();
		String dataSetId = String.valueOf(this.getModel().getValue("id"));


		Map<String, Object> customParam = new HashMap<>();
		customParam.put("sourceAttachmentData",sourceAttachmentData);
		customParam.put("fields",fields);
		customParam.put("tableName", tableName);
		customParam.put("tableNameNew", tableNameNew);
		customParam.put("sheetSelectRows", sheetSelectRows);
		customParam.put("dataSetId", dataSetId);
		customParam.put("addedOrMetricToDimension", addedOrMetricToDimension);
		customParam.put("removedOrDimensionToMetric", removedOrDimensionToMetric);

		FormShowParameter formShowParameter = new FormShowParameter();
		//以阻塞弹出的方式弹出该表单
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setFormId("gai_cbi_dataset_progress");
		// The close button is hidden, so the dialog ends through its own completion, which returns
		// to the "gai_cbi_dataset_progress_callback" branch.
		formShowParameter.setShowClose(false);
		formShowParameter.setCustomParams(customParam);
		formShowParameter.setCloseCallBack(new CloseCallBack(this,"gai_cbi_dataset_progress_callback"));
		this.getView().showForm(formShowParameter);
	}
	private static Map<String,Map<String, String>> createFieldCodeMap(List<Map<String, String>> fieldMetaList){
    	// The merge function keeps the first map for a repeated field code; without it
    	// Collectors.toMap would throw IllegalStateException on duplicates.
    	return fieldMetaList.stream().collect(Collectors.toMap(map->map.get("fieldcode"), map->map,(existing, replacement)->existing));
	}

	/**
	 * 数据集字段变更后，同步处理关联主题的字段列表
	 * @param dataSetId  数据集id
	 * @param type 类型
	 */
	private void dealWithTheme(Long dataSetId,String type) {
		// For each theme using this data set, theme fields are matched to data set fields by
		// number. Changed fields are updated or re-linked, new ones inserted, and vanished ones
		// deleted or disabled depending on the source type. Announced themes touched by metric or
		// indicator changes are queued for re-vectorization.
		SingleThemeService service = SingleThemeService.getInstance();
		List<DataThemeDTO> themeList = service.queryByDataSet(dataSetId);
		if (CollectionUtils.isNotEmpty(themeList)) {
			List<DataSetEntryDTO>originEntryList=service.queryDataSetEntryById(dataSetId);
			Map<String, DataSetEntryDTO>originEntryMap=new HashMap<>();

			// Data set fields keyed by number; on duplicate numbers the later one wins.
			originEntryList.forEach( o -> {
				DataSetEntryDTO dto = originEntryMap.put(o.getNumber(), o);

			});
			// 需要重新向量化的主题ID
			Set<Long> signs = new HashSet<>();
			for (DataThemeDTO themeDTO : themeList) {
				String themeStatus = themeDTO.getStatus();

				List<DataThemeFieldEntryDTO> fieldEntryList = themeDTO.getFieldEntryList();

				Map<String, DataThemeFieldEntryDTO>fieldEntryMap=new HashMap<>();
				fieldEntryList.forEach( f -> {
					DataThemeFieldEntryDTO dto = fieldEntryMap.put(f.getNumber(), f);
				});


				List<Long> sameIdList=new ArrayList<>(16);
				//更新更名并插入
				for (DataSetEntryDTO origin :originEntryList) {
					String number = origin.getNumber();
					if(fieldEntryMap.containsKey(number)){
						DataThemeFieldEntryDTO target = fieldEntryMap.get(number);
						// A mismatch in name, indicator or linked field id means the theme entry
						// must be updated to the data set's current values.
						boolean compared = compareDataSet(origin, target, type);
						if(!compared){
							service.updateEntry(target.getEntryId(),origin.getName() ,origin.getIndicator(),
									origin.getEntryId(), origin.getSeq());
							// Only announced themes whose indicator changed are re-vectorized;
							// unpublished themes are left alone.
							if (SingleThemeStatusEnum.ANNOUNCED.getCode().equals(themeStatus)
									&& !compareDataSetIndicator(origin, target)) {
								// 更改字段维度/指标后需要重新向量化，仅当主题为发布状态才需要处理向量化，尚未发布的主题不用管
								signs.add(themeDTO.getId());
							}
							// When the theme entry points to a different data set field id, it is
							// deleted and reinserted so it links to the current field.
							if(!origin.getEntryId().equals(target.getFieldId())){
								service.deleteFieldEntry(Collections.singletonList(target));
								service.insertEntry(themeDTO.getId(), origin.getEntryId(), origin.getSeq(),origin.getNumber(),
										origin.getName(), origin.getIndicator(), dataSetId);
								if (SingleThemeStatusEnum.ANNOUNCED.getCode().equals(themeStatus)
										&& "METRIC".equals(origin.getIndicator())) {
									// 删除字段再添加只需要把添加了的指标字段重新向量化即可
									signs.add(themeDTO.getId());
								}
							}
						}else{
							// For data table sources ("4"), an unchanged entry that was disabled
							// earlier is collected and re-enabled, because its field exists again.
							if("4".equals(type)&&"disable".equals(target.getStatus())){
								sameIdList.add(target.getEntryId());
							}
						}
					}else{
						// Data set fields missing from the theme are added; in an announced theme
						// a new METRIC field triggers re-vectorization.
						service.insertEntry(themeDTO.getId(), origin.getEntryId(), origin.getSeq(),origin.getNumber(),
								origin.getName(), origin.getIndicator(), dataSetId);
						if (SingleThemeStatusEnum.ANNOUNCED.getCode().equals(themeStatus)
								&& "METRIC".equals(origin.getIndicator())) {
							// 新增的指标字段需要重新向量化
							signs.add(themeDTO.getId());
						}
					}
				}
				//更新表中数据集字段状态
				if(CollectionUtils.isNotEmpty(sameIdList)){
					service.updateStatusFieldEntry(sameIdList,"enable");
				}
				//数据集中已不存在的主题字段
				List<DataThemeFieldEntryDTO> entryList=new ArrayList<>(16);
				List<Long> entryIds=new ArrayList<>(16);
				// Theme fields whose number is no longer in the data set are collected; removing a
				// METRIC field from an announced theme also triggers re-vectorization.
				for (DataThemeFieldEntryDTO themeDto :fieldEntryList) {
					if(!originEntryMap.containsKey(themeDto.getNumber())){
						entryList.add(themeDto);
						entryIds.add(themeDto.getEntryId());
						if (SingleThemeStatusEnum.ANNOUNCED.getCode().equals(themeStatus)
								&& "METRIC".equals(themeDto.getIndicator())) {
							// 移除的指标字段需要重新向量化
							signs.add(themeDTO.getId());
						}

					}
				}
				if(CollectionUtils.isNotEmpty(entryList)) {
					// Uploaded-file themes ("2") lose these entries outright, while data table
					// ("4") and database ("5") themes only mark them "disable", so they can be
					// re-enabled later; other types leave them.
					if ("2".equals(type)) {
						//excel 直接删除
						service.deleteFieldEntry(entryList);
					} else if ("4".equals(type) || "5".equals(type)) {//数据表、数据库
						//标识disable
						service.updateStatusFieldEntry(entryIds,"disable");
					}
				}
			}
			//发布状态的主题进行重新向量化
			if (CollectionUtils.isNotEmpty(signs)) {
				SearchService searchService = (SearchService) ServiceFactory.getService("SearchService");
				// Each queued theme id is retried once as metric knowledge, however many of its
				// fields changed.
				signs.forEach(sign -> searchService.retryKnowledge(VectorTypeEnum.metric.name(), null, String.valueOf(sign), null, true));
			}
		}
	}
	//判断名称、维度/指标属性、数据字段ID是否有变化
	private boolean compareDataSet( DataSetEntryDTO  origin, DataThemeFieldEntryDTO  target,String type) {
		// Returns true only when the name (against the theme's stored original name), the
		// indicator and the linked field id all match; for example, renaming "amt" to "amount"
		// returns false.
		if(!origin.getName().equals(target.getOriginName())){
			return false;
		}
		if(!origin.getIndicator().equals(target.getIndicator())){
			return  false;
		}

		if(!origin.getEntryId().equals(target.getFieldId())){
			return false;
		}
		return true;
	}
	//判断维度/指标属性
	private boolean compareDataSetIndicator(DataSetEntryDTO origin, DataThemeFieldEntryDTO target ) {
		// True when the DIMENSION/METRIC indicator is unchanged, used to decide whether
		// re-vectorization is needed.
		if (!origin.getIndicator().equals(target.getIndicator())) {
			return false;
		}
		return true;
	}
	private void setViewVal(Map<String,Object> map) {

		List<Map<String, Object>> fields = (List<Map<String, Object>>) map.get("fields");
		List<Map<String, Object>> values = (List<Map<String, Object>>) map.get("data");
		// An empty field list or row list leaves the preview grid untouched.
		if (CollectionUtils.isEmpty(fields) || CollectionUtils.isEmpty(values)) {
			return;
		}
		createGrid(fields, VIEW_ENTRY);
		setGridData(fields, values);
	}

	private void createGrid(List<Map<String, Object>> colNames,String gridKey) {
		// Asks the client to run "createGridColumns" on the given grid, so columns are rebuilt in
		// the browser without any change to form metadata.
		Map<String, Object> meta = new HashMap<>(8);
		meta.put("key", gridKey);
		meta.put("methodname", "createGridColumns");
		Map<String, Object> args = new HashMap<>();
		//创建columns表头
		args.put("columns", createColumns(colNames));
		meta.put("args", new Map[]{args});
		IClientViewProxy clientViewProxy =
				(IClientViewProxy)this.getView().getService(IClientViewProxy.class);
		clientViewProxy.addAction("InvokeControlMethod", meta);
	}

	public List<Map<String, Object>> createColumns(List<Map<String, Object>> colNames) {
		// Column keys are titles; a repeated title gets "_" plus its position, for example
		// ["#","amt","amt"] gives "#","amt","amt_2". getDataIndex applies the same rule, so data
		// and headers line up.
		Map<String, Integer> dataIndex = new LinkedHashMap<>(8);
		List<Map<String, Object>>cols=new ArrayList<>(8);

			for (int i = 0; i < colNames.size(); i++) {
				Map<String, Object> fieldMap= colNames.get(i);
				String dataIndexKey =(String) fieldMap.get("title");
				String viewKey=(String) fieldMap.get("title");
				if (dataIndex.containsKey(dataIndexKey)) {
					// 防止字段名一致的情况
					dataIndexKey = dataIndexKey + "_" + i;
				}
				// This map only serves the duplicate check here; the returned column list is what
				// the client receives.
				dataIndex.put(dataIndexKey, i + 2); // grid加了一列序号列
				cols.add(createColumn(dataIndexKey, viewKey));
			}
		return cols;
	}
	public Map<String,Object> createColumn(String dataIndexKey,String viewKey) {
		Map<String, Object> map = new HashMap<>();
		map.put("visible", true);
		map.put("dataIndex", dataIndexKey);
		map.put("header", new LocaleString(viewKey));
		return map;
	}
	private void setGridData(List<Map<String, Object>> colNames, List<Map<String, Object>> rs) {
		Map<String, Object> data = new HashMap<>(10);
		List<String> colOrder = new ArrayList<>(16);
		data.put("dataindex", getDataIndex(colNames, colOrder));

		// At most 50 rows are sent, while "datacount" reports the full row count; paging is fixed
		// to one page.
		List<Map<String, Object>> mapList = rs.subList(0, Math.min(rs.size(), 50));

		List<List<Object>> respMap = new ArrayList<>(16);
			for (Map<String, Object> row : mapList) {
				List<Object> rowData = new ArrayList<>(colOrder.size());
				// Values are emitted in column order by field code, matching the positions from
				// getDataIndex.
				for(String code : colOrder){
					Object value = row.get(code);
					rowData.add(value);
				}
				respMap.add(rowData);
			}
		data.put("rows",respMap);
		data.put("datacount", rs.size());
		data.put("isSelectedAll", FALSE);
		data.put("isSplitPage", FALSE);
		data.put("pagerows", "1");
		data.put("pageindex", 1);
		data.put("pagecount", 1);
		data.put("realPageCount", 1);
		data.put("rowcount", 50);



		IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
		clientViewProxy.setEntryProperty(VIEW_ENTRY, "data", data);
	}

	/**
	 * Maps each (deduplicated) title to its position and fills colOrder with the field codes in
	 * the same order; for example, [#/No, amt/fcolumn0] gives {"#":0,"amt":1} and colOrder [No,
	 * fcolumn0].
	 */
	private Map<String, Integer> getDataIndex(List<Map<String, Object>> colNames, List<String> colOrder) {
		Map<String, Integer> dataIndex = new LinkedHashMap<>(8);
		for (int i = 0; i < colNames.size(); i++) {
			Map<String, Object> nameMap = colNames.get(i);
			String key = (String)nameMap.get("title");
			if (dataIndex.containsKey(key)) {
				// 防止字段名一致的情况
				key = key + "_" + i;
			}
			dataIndex.put(key, i);
			colOrder.add((String)nameMap.get("code")); // 保证key的取值顺序与列的顺序一致
		}
		return dataIndex;
	}

	/**
	 * 读取文件数据
	 *
	 * @return
	 */
	private Map<String, Object> getAttachmentPanelData(int dataMaxRow,boolean isField,boolean isView,boolean needFields) {
		// Reads the last attachment in the panel and returns its parsed "fields" and "data"; with
		// no attachment both are empty lists, and with a missing panel or an oversized file the
		// map is empty.
		Map<String, Object> result = new HashMap<>(10);
		AttachmentPanel sourceAttachmentPanel = (AttachmentPanel) this.getControl("odsfile");
		if (sourceAttachmentPanel == null) {
			return result;
		}
		// 文件地址
		List<Map<String, Object>> sourceAttachmentData = sourceAttachmentPanel.getAttachmentData();

		if (CollectionUtils.isNotEmpty(sourceAttachmentData)) {
			Map<String, Object> map = sourceAttachmentData.get(sourceAttachmentData.size() - 1);
			Object   attPkId=  map.get("attPkId");
			InputStream inputStream;
			// The size limit in MB comes from a tenant property with default "500"; larger files
			// are not read and a tip is shown.
			String maxSize = SystemPropertyUtils.getPropertyByTenant("chatBi.dataSetUpload.maxSize.default","500");
			if (!checkFileSize(map, maxSize)) {
				log.info("DataSetFormPlugin.getAttachmentPanelData文件超出限制,不进行读取,maxSize:{}", maxSize);
				this.getView().showTipNotification(String.format("文件大小超过%sM,暂不支持大文件的数据预览", maxSize));
				return result;
			}
			// A saved attachment is downloaded by its resource path into memory. A file that was
			// just uploaded is read from the temp file cache instead, using the "configKey" and
			// "id" taken from its URL query, for example "configKey=k&id=n".
			if(attPkId!=null){
				AttachmentDto attachmentDto = AttachmentServiceHelper.getAttachmentInfoByAttPk(map.get("attPkId"));
				String url = attachmentDto.getResourcePath();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				FileServiceFactory.getAttachmentFileService().download(url, out,null);
				inputStream = new ByteArrayInputStream(out.toByteArray());
			}else{
				String fileUrl = (String)map.get("url");
				String[] queryParams;
				try {
					queryParams = new URL(fileUrl).getQuery().split("&");
				} catch (MalformedURLException e) {
					throw new KDException(new ErrorCode("",e.getMessage()));
				}
				Map<String,String> downloadFileParams = new LinkedHashMap<>(2);
				for (String queryParam : queryParams) {
					String[] p = queryParam.split("=");
					downloadFileParams.put(p[0], p[1]);
				}
				TempFileCacheDownloadable downLoad = (TempFileCacheDownloadable)CacheFactory.getCommonCacheFactory().getTempFileCache();
				TempFileCacheDownloadable.Content content = downLoad.get(downloadFileParams.get("configKey"), downloadFileParams.get("id"));
				// The file name without its .xlsx, .xls or .csv extension is kept in the page
				// cache.
				String filename = content.getFilename().replace(".xlsx","").replace(".xls","").replace(".csv","");
				this.getView().getPageCache().put("ods_preView_file_name", filename);
				inputStream = content.getInputStream();
			}
			result = loadFile(inputStream, dataMaxRow,isField,isView,needFields);
		} else {
			result.put("fields", new ArrayList<>(0));
			result.put("data", new ArrayList<>(0));
		}
		return result;
	}


	private boolean checkFileSize(Map<String, Object> attUrl, String maxSize) {
		if (attUrl == null || attUrl.isEmpty()) {
			return true;
		}
		// The size is in bytes and the limit in MB: the default 500 allows up to 500*1024*1024 =
		// 524,288,000 bytes. An empty attachment map passes.
		long size = (long)attUrl.get("size");
		long fileMaxSizeValue = Long.parseLong(maxSize);
		// 将文件大小限制转换为字节
		long fileMaxSize = fileMaxSizeValue * 1024 * 1024;
		return size <= fileMaxSize;
	}
	private Map<String, Object> loadFile(InputStream inputStream, int dataMaxRow,boolean isField,boolean isView,boolean needFields) {

		Map<String, Object> fileData = new HashMap<>(2);
		List<Map<String, Object>> fields = new ArrayList<>(100);
		List<Map<String, Object>> dataList = new ArrayList<>(100);
		Charset charset = StandardCharsets.UTF_8;
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("fieldmeta");

		Long fid = (Long) this.getModel ().getValue ("id");
		// The sheet index comes from the stored record's "sheetno" and defaults to 0 when blank.
		int selectRows = 0;
		DynamicObject info = BusinessDataServiceHelper.loadSingle(fid, "gai_cbi_dataset");
		if (info != null && StringUtils.isNotBlank(info.getString("sheetno"))) {
			selectRows = Integer.parseInt(info.getString("sheetno"));
		}

		InputStream countInputStream = null;
		InputStream cellFormatsInputStream = null;
		try {
			// The stream is buffered once into a byte array so that the preview parser and the row
			// counter each get their own stream over the same bytes.
			byte[] byteArray = IOUtils.toByteArray(inputStream);
			countInputStream = new ByteArrayInputStream(byteArray);
			inputStream = new ByteArrayInputStream(byteArray);
			cellFormatsInputStream = new ByteArrayInputStream(byteArray);
		} catch (Exception e) {
			log.error("DataSetFormPlugi loadFile IOUtils error:{}", e.getMessage());
		}

		// 预览数据
		List<List<String>> excelData = ExcelParserUtil.readAll(inputStream, charset, dataMaxRow, selectRows);
		// 统计总计条数
		Integer excelCount = ExcelCountUtil.getExcelCount(countInputStream, selectRows);
		Label countLabel = (Label) this.getControl(LABEL_COUNT);
		if (countLabel != null) {
			countLabel.setText(String.format("导入数据%s条，预览前%s条",excelCount,dataMaxRow));
		}
		//检查每一列是否存在非空单元格
		boolean[] hasNonEmptyValue = getHasNonEmptyValue(excelData);
		for (int lineIndex = 0; lineIndex < excelData.size(); lineIndex++) {
			List<String> columns = excelData.get(lineIndex);
			// The first line supplies headers: code "fcolumn"+i, title with whitespace removed (or
			// the code when blank), and type "TEXT" for an empty column or blank for a column
			// whose type is still to be inferred.
			if (lineIndex == 0) {
				for (int i = 0; i < columns.size(); i++) {
					// 字段元数据：编码、名称、类型
					Map<String, Object> field = new LinkedHashMap<>(16);
					String code = "fcolumn" + i;
					field.put("code", code);
					String title =StringUtils.isBlank(columns.get(i))?code:columns.get(i).replaceAll("\\s+", "");
					field.put("title", title);
					// 整列为空时默认为文本
					field.put("fieldtype",hasNonEmptyValue[i] ? "" : "TEXT");
					fields.add(field);
				}
			} else {

				if (dataMaxRow >= 0 && lineIndex > dataMaxRow) {
					break;
				}
				int count = 0;
				Map<String, Object> preData = new HashMap<>(fields.size());
				preData.put("No", lineIndex);
				// Each cell refines its column's inferred type; cells beyond the header width are
				// dropped.
				for (String column : columns) {
					if (count < fields.size()) {
						Map<String, Object> field = fields.get(count);
						setFieldType(column, field);
						preData.put((String) field.get("code"), column);
					}
					count ++;
				}
				dataList.add(preData);
			}
		}


		List<Map<String, Object>> allFields = new ArrayList<>(100);
		Map<String, Object> noField = new LinkedHashMap<>();
		noField.put("code", "No");
		noField.put("title", "#");
		noField.put("align", "center");
		noField.put("width", 50);
		allFields.add(noField);
		// Only when both flags are set is the field entry replaced by the inferred columns and the
		// field tab activated; otherwise the columns come from the existing entry's codes and
		// display names.
		if(isField&&needFields){
			DynamicObjectCollection dycFieldMetas = this.getModel().getEntryEntity("fieldmeta");
			dycFieldMetas.clear();
			for(Map<String, Object> field:fields){
				DynamicObject dyField = dycFieldMetas.addNew();
				dyField.set("fieldcode",field.get("code"));
				dyField.set("displayname",field.get("title"));
				dyField.set("fieldname",field.get("title"));
				dyField.set("fieldtype",(field.get("fieldtype")==null?"TEXT":field.get("fieldtype")));

				// Inferred NUM columns become METRIC and all others DIMENSION, matching the rule
				// for added fields.
				String indextype ="NUM".equals(field.get("fieldtype"))?"METRIC":"DIMENSION";
				dyField.set("indextype",indextype);
			}

			Tab tab = (Tab)this.getControl("guidecontent");
			tab.activeTab("tabpageap");
			this.getModel().updateEntryCache(dycFieldMetas);
			this.getView().updateView("fieldmeta");
			allFields.addAll(fields);
		}else{
			DynamicObjectCollection dycFieldMetas = this.getModel().getEntryEntity("fieldmeta");
			if(CollectionUtils.isNotEmpty(dycFieldMetas)){
				for (DynamicObject dynamicObject :dycFieldMetas){
					Map<String, Object> field = new HashMap<>(3);
					field.put("code",dynamicObject.getString("fieldcode"));
					field.put("title",dynamicObject.getString("displayname"));
					allFields.add(field);
				}
			}
		}
		List<Map<String, Object>> allDataList = new ArrayList<>(100);
		// Rows are renumbered from 1. Each cell whose code has an entry row is formatted by that
		// row's type and pattern, so cells without one, including the original "No" key, are
		// skipped.
		for (int i = 0; i < dataList.size(); i++) {
			Map<String, Object> newData = new HashMap<>(30);
			newData.put("No", i + 1);
			for (Map.Entry<String, Object> entry : dataList.get(i).entrySet()) {

				List<DynamicObject> fieldList = entryEntity.stream().filter(item -> StringUtils.isNotBlank(item.getString("fieldcode")) && item.getString("fieldcode").equals(entry.getKey())).collect(Collectors.toList());
				if (fieldList == null || fieldList.size() <= 0) {
					continue;
				}
				DynamicObject fieldObject = fieldList.get(0);
				String fieldType = fieldObject.getString("fieldtype");
				// Empty cells stay null rather than being formatted.
				if (entry.getValue() == null || "".equals(entry.getValue())) {
					//数据为空时不做转换
					newData.put(entry.getKey(), null);
					continue;
				}
				String value = String.valueOf(entry.getValue());
				//按字段类型和显示格式转换，其他情况直接等于原值
				if ("DATE".equals(fieldType)) {
					newData.put(entry.getKey(), converterFormatDate(value, fieldObject.getString("displayformatstr")));
				} else if ("NUM".equals(fieldType)) {
					newData.put(entry.getKey(), converterFormatNumber(value, fieldObject.getString("displayformatstr")));
				} else {
					// Text over 256 characters is cut to its first 255; a 256-character value is
					// kept whole.
					if (value != null && value.length() > 256) {
						newData.put(entry.getKey(), value.substring(0, 255));
					} else {
						newData.put(entry.getKey(), value);
					}
				}
			}
			allDataList.add(newData);
		}
		// Only the "#" column means there is nothing to show, so empty lists are returned and
		// setViewVal draws nothing.
		if(allFields.size()==1){
			fileData.put("fields", new ArrayList<>(0));
			fileData.put("data", new ArrayList<>(0));
		}else{
			fileData.put("fields", allFields);
			fileData.put("data", allDataList);
		}
		return fileData;
	}

	private static boolean isNumeric(String input) {
		// Commas are removed before matching: "1,234.50" becomes "1234.50" and matches. Exponent
		// forms like "1e5" pass, but ".5" and "1." do not.
		input= input.trim().replace(",","");
		String numericPattern = "^[-+]?[0-9]+(\\.[0-9]+)?([eE][-+]?[0-9]+)?$"; // 使用正则表达式匹配数字
		return Pattern.matches(numericPattern, input);
	}

	/**
	 * Parses text to BigDecimal; a zero keeps the scale written in the text, so "0.00" gives scale
	 * 2, and when BigDecimal fails, the default-locale NumberFormat parse via double is tried.
	 */
	private BigDecimal converterNumeric(String str) {
		if (StringUtils.isBlank(str)) {
			return null;
		}
		try {
			BigDecimal bigDecimal = new BigDecimal(str.trim());
			if (bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
				String[] parts = str.trim().split("\\.");
				int scale = parts.length > 1 ? parts[1].length() : 0;
				// UNNECESSARY cannot throw here, because the value is zero and only its scale
				// changes.
				BigDecimal decimal = bigDecimal.setScale(scale, RoundingMode.UNNECESSARY);
				return decimal;
			}
			return bigDecimal;
		} catch (Exception exception) {
			log.debug("converterNumeric bigDecimal转换数字异常：", exception.getMessage());
		}
		try {
			NumberFormat numberFormat = NumberFormat.getInstance();
			Number number = numberFormat.parse(str.trim());
			return BigDecimal.valueOf(number.doubleValue());
		} catch (Exception e) {
			log.debug("converterNumeric numberFormat转换数字异常：", e.getMessage());
		}
		return null;
	}

	/**
	 * Flags each header column that has at least one non-blank cell in rows 1 onward; cells beyond
	 * the header width are ignored.
	 */
	private static boolean[] getHasNonEmptyValue(List<List<String>> excelData) {
		if (excelData.isEmpty()) {
			return new boolean[0]; // 如果excelData为空，返回空数组
		}

		int columnSize = excelData.get(0).size(); // 获取列数
		boolean[] hasNonEmptyValue = new boolean[columnSize]; // 初始化返回值数组,默认所有元素值为false
		// 遍历excelData的每一行数据
		for (int i = 1; i < excelData.size(); i++) {
			List<String> row = excelData.get(i); // 获取当前行数据

			for (int j = 0; j < row.size(); j++) { // 遍历每一列单元格
				// 单元格去除空白后仍有内容
				if (j<columnSize && StringUtils.isNotBlank(row.get(j)) && StringUtils.isNotBlank(row.get(j).trim())) {
					hasNonEmptyValue[j] = true; // 标记该列为非空列
				}
			}
		}
		return hasNonEmptyValue;
	}


	/**
	 * Infers a column's type cell by cell: blank cells are skipped, the first non-blank cell sets
	 * the type, and any disagreement turns it to TEXT, for example "12","3.5" stays NUM while
	 * "12","abc" becomes TEXT.
	 */
	private void setFieldType(String column, Map<String, Object> field) {
		// 空值不参与类型判断
		if (StringUtils.isBlank(column)) {
			return;
		}
		String newType = determineType(column);
		String currentType = (String) field.get("fieldtype");
		// 尚未定类型
		if (StringUtils.isBlank(currentType)) {
			field.put("fieldtype", newType);
			return;
		}
		// 类型相同
		if (newType.equals(currentType)) {
			return;
		}
		// 类型矛盾，转为字符
		field.put("fieldtype", "TEXT");
	}

	private String determineType(String column) {

		// 数值判断
		if (isNumeric(column)) {
			return "NUM";
		}
		// 日期判断
		if (DateUtil.converterShortDateToLocalDateTime(column) != null) {
			return "DATE";
		}
		// 默认为字符类型
		return "TEXT";
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		if("bar_save".equals(itemKey)){
			// Saving runs checkFile first; any failed rule cancels the click, so the save
			// operation never starts.
			checkFile(evt);
		}
		if(BAR_ADDNEWFIELD.equals(itemKey)){
			String sourceType =(String) this.getModel().getValue("sourcetype");
			int size =0;
			// The field limit comes from config by source type, default 1000. For other source
			// types the size stays 0, so the comparison below always cancels the click.
			if (SourceTypeEnum.FORM_PAGE.getValue ().equals (sourceType)) {
				String fileMax = ChatBiConfig.getConfigValue("biz_dataset_file_max", "1000");
				size =Integer.parseInt (fileMax);
			}else if (SourceTypeEnum.EXTERNAL_SOURCE.getValue ().equals (sourceType)) {
				String fileMax = ChatBiConfig.getConfigValue("db_dataset_file_max", "1000");
				size = Integer.parseInt(fileMax);
			}
			DynamicObjectCollection fieldmeta = this.getModel ().getEntryEntity ("fieldmeta");
			if(fieldmeta.size()>=size){
				this.getView().showErrorNotification("已选字段已达到"+size+"个，不允许再新增字段");
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// Opens the add-field dialog for business forms, or the database variant with the db key
		// for external sources; both pass the current entry and return to
		// "gai_cbi_add_field_callback".
		if(BAR_ADDNEWFIELD.equals(itemKey)){
			String sourceType =(String) this.getModel().getValue("sourcetype");
			if (SourceTypeEnum.FORM_PAGE.getValue ().equals (sourceType)) {
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("gai_cbi_add_field");
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				showParameter.setCustomParam("ent_number", this.getModel().getValue("tablename"));
				DynamicObjectCollection fieldmeta =this.getModel ().getEntryEntity ("fieldmeta");
				showParameter.setCustomParam("fieldmeta", fieldmeta);
				showParameter.setCloseCallBack(new CloseCallBack(this, "gai_cbi_add_field_callback"));
				this.getView().showForm(showParameter);
			}else if(SourceTypeEnum.EXTERNAL_SOURCE.getValue().equals(sourceType)){
				FormShowParameter showParameter = new FormShowParameter();
				showParameter.setFormId("chatbi_add_field_db");
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				DynamicObject dbconfig = (DynamicObject) this.getModel().getValue("dbconfigid");
				showParameter.setCustomParam("ent_number", this.getModel().getValue("tablename"));
				showParameter.setCustomParam("dbKey", dbconfig.getString("number"));
				DynamicObjectCollection fieldmeta =this.getModel ().getEntryEntity ("fieldmeta");
				showParameter.setCustomParam("fieldmeta", fieldmeta);
				showParameter.setCloseCallBack(new CloseCallBack(this, "gai_cbi_add_field_callback"));
				this.getView().showForm(showParameter);
			}
		}else if(BAR_DATAFILTERCONDITION.equals(itemKey)){
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("gai_cbi_data_filter");
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("ent_number", this.getModel().getValue("tablename"));
			showParameter.setCustomParam("data_filter",this.getModel().getValue(DATA_FILTER));
			String dataSetId = String.valueOf(this.getModel().getValue("id"));
			showParameter.setCustomParam("dataSetId",dataSetId);

			// The "edit" flag is present only after modify was started, so the filter dialog can
			// tell edit mode from view mode.
			Object edit = getPageCache().get("edit");
			showParameter.setCustomParam("edit",edit);
			showParameter.setCloseCallBack(new CloseCallBack(this, "gai_cbi_data_filter_callback"));
			this.getView().showForm(showParameter);
		}
	}

	private void checkFile(BeforeItemClickEvent evt) {
		//校验数据集名称
		String nameOld = ((OrmLocaleValue)this.getModel().getValue("name")).getLocaleValue();
		if(StringUtils.isBlank(nameOld)){
			this.getView().showTipNotification("数据集名称不能为空。");
			evt.setCancel(true);
			return;
		}

		// Whitespace is stripped and the cleaned name written back before the pattern check, so
		// "sales amount" is saved as "salesamount".
		String name = nameOld.replaceAll("\\s+", "");
		this.getModel().setValue("name",name);
		if(!Pattern.matches(VALID_NAME_PATTERN, name)){
			this.getView().showTipNotification("数据集名称仅支持大小写英文字母、汉字、数字、下划线和小数点。");
			evt.setCancel(true);
			return;
		}


		//字段名称
		DynamicObjectCollection fields = this.getModel().getEntryEntity("fieldmeta");
		if(CollectionUtils.isEmpty(fields)){
			this.getView().showTipNotification("字段列表不能为空。");
			evt.setCancel(true);
			return;
		}

		List<DynamicObject> displayNameList =fields.stream().filter(item-> StringUtils.isNotEmpty(item.getString("displayname"))).collect(Collectors.toList());
		if(fields.size()!=displayNameList.size()){
			this.getView().showTipNotification("【字段名称】不能为空");
			evt.setCancel(true);
			return;
		}
		//查询数据集名称是否重复的信息
		QFilter qfilter = new QFilter("name", "=", name);
		DynamicObjectCollection resultDy =QueryServiceHelper.query (GAI_CBI_DATASET,"id,name", new QFilter[]{qfilter});
		// More than one record with this name is a duplicate outright; exactly one is allowed only
		// if it is this data set, which the next check confirms by id.
		if(CollectionUtils.isNotEmpty(resultDy) && resultDy.size()>1){
			this.getView().showTipNotification("【数据集名称】不能与已有的数据集名称重复");
			evt.setCancel(true);
			return;
		}
		//同名的数据集不是当前数据集
		Long id = (Long)this.getModel().getValue("id");
		if(CollectionUtils.isNotEmpty(resultDy) && resultDy.get(0)!=null &&!id.equals(resultDy.get(0).getLong("id"))){
			this.getView().showTipNotification("【数据集名称】不能与已有的数据集名称重复");
			evt.setCancel(true);
			return;
		}


		//字段名称不可重复
		List<String> keys = new ArrayList<>(4);
		keys.add("displayname");
		String errorInfotemp = DataModelUtil.ifExistSameRecordInCollection(fields, keys);
		if(!StringUtils.isBlank(errorInfotemp)){
			evt.setCancel(true);
			this.getView().showTipNotification("字段名称不可重复，序号"+errorInfotemp);
			return;
		}

		// 	必须设置一个维度字段
		List<DynamicObject> dimensionNum =fields.stream().filter(item->"DIMENSION".equals(item.getString("indextype"))).collect(Collectors.toList());
		if (CollectionUtils.isEmpty(dimensionNum) ) {

			this.getView().showTipNotification("【维度/指标】字段至少设置一个维度字段");
			evt.setCancel(true);
			return;
		}
		List<DynamicObject> emptyDefValue =dimensionNum.stream().filter(item -> StringUtils.isEmpty(item.getString("defaultvalue")) && !"NUM".equals(item.getString("fieldtype"))).collect(Collectors.toList());
		if(CollectionUtils.isNotEmpty(emptyDefValue)){
			this.getView().showTipNotification("维度类型字段【缺省值】不能为空");
			evt.setCancel(true);
			return;
		}

		// All invalid display names are joined as "【a】【b】" into one message.
		String invalidNames = fields.stream()
				.map(item -> item.getString("displayname"))
				.filter(StringUtils::isNotEmpty)
				.filter(displayName -> !Pattern.matches(VALID_NAME_PATTERN, displayName))
				.map(invalidName -> String.format("【%s】", invalidName))
				.collect(Collectors.joining());

		// 存在无效的显示名称时提示并取消
		if (StringUtils.isNotEmpty(invalidNames)) {
			String notificationMessage = "字段名称仅支持大小写英文字母、汉字、数字、下划线和小数点，以下字段名称不符合要求，请重新修改：\r\n" + invalidNames;
			this.getView().showTipNotification(notificationMessage);
			evt.setCancel(true);
			return;
		}
		String invalidDisplayNames = fields.stream()
				.map(item -> item.getString("displayname"))
				.filter(StringUtils::isNotEmpty)
				.filter(displayName -> displayName.length() > 50)
				.map(displayName -> String.format("【%s】", displayName))
				.collect(Collectors.joining());
		if (StringUtils.isNotEmpty(invalidDisplayNames)) {
			String notificationMessage = "字段名称长度不能超过50个字符，以下字段名称不符合要求，请重新修改：\r\n" + invalidDisplayNames;
			this.getView().showTipNotification(notificationMessage);
			evt.setCancel(true);
			return;
		}
		// Non-TEXT rows need a display format; rows are reported 1-based, so rows 0 and 3 show as
		// "【1】、【4】".
		List<Integer> row =new ArrayList<>(16);
		for(int i =0 ;i<fields.size();i++){
			DynamicObject obj = fields.get(i);
			if(StringUtils.isBlank(obj.getString("displayformat")) && !"TEXT".equals(obj.getString("fieldtype"))){
				row.add(i);
			}
		}
		if(!row.isEmpty()){
			StringBuilder sb = new StringBuilder("以下显示格式不符合要求，该数据类型的显示格式不可为空，请重新修改：\r\n第");
			for (int i = 0; i < row.size(); i++) {
				sb.append("【").append(row.get(i)+ 1).append("】");
				if (i < row.size() - 1) {
					sb.append("、");
				}
			}
			String notificationMessage = sb.toString();
			this.getView().showTipNotification(notificationMessage+"行");
			evt.setCancel(true);
		}

	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name  = e.getProperty().getName();
		String sourceType =(String) this.getModel().getValue("sourcetype");
		// For uploaded files a real change of field type clears the preview cache.
		if(FIELD_TYPE.equals(name)&& "2".equals(sourceType)){
			checkFieldTypeChanged(e);
		}
		// When index type changes, the preview cache is cleared and defaults and formats are reset
		// for the target rows. In bulk mode the target is every selected row; the flag is removed
		// on first read, so later events fall back to the current row.
		if(INDEX_TYPE.equals(name)){
			this.getView().getPageCache().put("ods_preView_key_value",null);
			String isBulkEdit = this.getView().getPageCache().get(IS_BULK_EDIT);
			int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(FIELD_META);
			ChangeData[] changeSet = e.getChangeSet();
			ChangeData changeData =changeSet[0];
			// The new value comes from the first change entry and is applied to all target rows.
			String indexType =(String) changeData.getNewValue();
			List<Integer> editSelectRowList;
			if("true".equals(isBulkEdit)) {
				this.getView().getPageCache().remove(IS_BULK_EDIT);
				int[] editSelectRows = getEditSelectRows();
				editSelectRowList = Arrays.stream(editSelectRows).boxed().collect(Collectors.toList());
			} else {
				editSelectRowList = Collections.singletonList(entryCurrentRowIndex);
			}
			for (Integer index : editSelectRowList) {
				// A DIMENSION TEXT row gets "无"/"none" and no format, a DATE row "今年"/"thisYear"
				// with today's sample, and a NUM row an empty default with the number format.
				if("DIMENSION".equals(indexType)){
					String fieldType =(String)this.getModel().getValue(FIELD_TYPE, index);
					if("TEXT".equals(fieldType)) {
						//默认值（维度默认取值)
						this.getModel().setValue(DEFAULT_VALUE, "无", index);
						this.getModel().setValue(DEFAULT_VALUE_METHOD, "none", index);
						//数据格式
						this.getModel().setValue(DISPLAY_FORMAT, null, index);
						this.getModel().setValue(DISPLAY_FORMAT_STR, null,index);
					} else if("DATE".equals(fieldType)){
						this.getModel().setValue(DEFAULT_VALUE, "今年", index);
						this.getModel().setValue(DEFAULT_VALUE_METHOD, "thisYear", index);
						String currenteDateDisplayFormat = getCurrenteDateDisplayFormat();
						this.getModel().setValue(DISPLAY_FORMAT, currenteDateDisplayFormat,index);
						this.getModel().setValue(DISPLAY_FORMAT_STR, "{yyyy/MM/dd}",index);
					}else if("NUM".equals(fieldType)){
						this.getModel().setValue(DEFAULT_VALUE, "", index);
						this.getModel().setValue(DEFAULT_VALUE_METHOD, "none", index);
						this.getModel().setValue(DISPLAY_FORMAT, "123456789.00",index);
						this.getModel().setValue(DISPLAY_FORMAT_STR, "{0}0.00",index);
					}
					
				}else if("METRIC".equals(indexType)){
					String fieldType =(String)this.getModel().getValue(FIELD_TYPE, index);
					if("TEXT".equals(fieldType)) {
						//默认值（维度默认取值)
						this.getModel().setValue(DEFAULT_VALUE, null, index);
						this.getModel().setValue(DEFAULT_VALUE_METHOD, null,index);
						//数据格式
						this.getModel().setValue(DISPLAY_FORMAT, null,index);
						this.getModel().setValue(DISPLAY_FORMAT_STR, null,index);
					} else if("DATE".equals(fieldType)){
						this.getModel().setValue(DEFAULT_VALUE, null, index);
						this.getModel().setValue(DEFAULT_VALUE_METHOD, null,index);
						String currenteDateDisplayFormat = getCurrenteDateDisplayFormat();
						this.getModel().setValue(DISPLAY_FORMAT, currenteDateDisplayFormat,index);
						this.getModel().setValue(DISPLAY_FORMAT_STR, "{yyyy/MM/dd}",index);
					}else if("NUM".equals(fieldType)){
						this.getModel().setValue(DEFAULT_VALUE, null, index);
						this.getModel().setValue(DEFAULT_VALUE_METHOD, null,index);
						this.getModel().setValue(DISPLAY_FORMAT, "123456789.00",index);
						this.getModel().setValue(DISPLAY_FORMAT_STR, "{0}0.00",index);
					}
				}
			}
		}

		// When field type changes, index type is also adjusted: TEXT and DATE force METRIC to
		// DIMENSION, and NUM forces DIMENSION to METRIC.
		if(FIELD_TYPE.equals(name)){
			this.getView().getPageCache().put("ods_preView_key_value",null);
			String isBulkEdit = this.getView().getPageCache().get(IS_BULK_EDIT);
			int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex(FIELD_META);
			ChangeData[] changeSet = e.getChangeSet();
			ChangeData changeData =changeSet[0];
			String fiedldType =(String) changeData.getNewValue();
			// The current index type is read from the current row only and drives the decision for
			// every target row.
			String indexType =(String) this.getModel().getValue(INDEX_TYPE, entryCurrentRowIndex);
			List<Integer> editSelectRowList;
			if("true".equals(isBulkEdit)) {
				this.getView().getPageCache().remove(IS_BULK_EDIT);
				int[] editSelectRows = getEditSelectRows();
				editSelectRowList = Arrays.stream(editSelectRows).boxed().collect(Collectors.toList());
			} else {
				editSelectRowList = Collections.singletonList(entryCurrentRowIndex);
			}
			for (Integer index : editSelectRowList) {
				if("TEXT".equals(fiedldType)) {
					if("METRIC".equals(indexType)){
						this.getModel().setValue(INDEX_TYPE, "DIMENSION", index);
					}
					//默认值（维度默认取值)
					this.getModel().setValue(DEFAULT_VALUE, "无", index);
					this.getModel().setValue(DEFAULT_VALUE_METHOD, "none", index);
					//数据格式
					this.getModel().setValue(DISPLAY_FORMAT, null, index);
					this.getModel().setValue(DISPLAY_FORMAT_STR, null, index);
				}else if("DATE".equals(fiedldType)) {
					if("METRIC".equals(indexType)){
						this.getModel().setValue(INDEX_TYPE, "DIMENSION", index);
					}
					this.getModel().setValue(DEFAULT_VALUE, "今年", index);
					this.getModel().setValue(DEFAULT_VALUE_METHOD, "thisYear", index);
					//数据格式
					String currenteDateDisplayFormat = getCurrenteDateDisplayFormat();
					this.getModel().setValue(DISPLAY_FORMAT, currenteDateDisplayFormat, index);
					this.getModel().setValue(DISPLAY_FORMAT_STR, "{yyyy/MM/dd}", index);
				}else if("NUM".equals(fiedldType)){
					if("DIMENSION".equals(indexType)){
						this.getModel().setValue(INDEX_TYPE, "METRIC", index);
					}
					this.getModel().setValue(DEFAULT_VALUE, null, index);
					this.getModel().setValue(DEFAULT_VALUE_METHOD,null, index);
					//数据格式
					this.getModel().setValue(DISPLAY_FORMAT, "123456789.00", index);
					this.getModel().setValue(DISPLAY_FORMAT_STR, "{0}0.00", index);
				}
			}
		}
		if("displayname".equals(name)){
			ChangeData[] changeSet = e.getChangeSet();
			ChangeData changeData =changeSet[0];
			String fileName =(String) changeData.getNewValue();
			// An invalid display name only triggers a tip here; the save check in checkFile is
			// what blocks it.
			if(fileName!=null && !Pattern.matches(VALID_NAME_PATTERN, fileName)){
				this.getView().showTipNotification("字段名称仅支持大小写英文字母、汉字、数字、下划线和小数点。");
			}
		}
	}


	private void checkFieldTypeChanged(PropertyChangedArgs evt) {
		// Compares old and new values of the first change so that re-selecting the same type
		// leaves the preview cache alone.
		String newValue = (String) evt.getChangeSet()[0].getNewValue();
		String oldValue = (String) evt.getChangeSet()[0].getOldValue();
		//表格数据列发生了改变
		if(!oldValue.equals(newValue)){
			this.getView().getPageCache().put("ods_preView_key_value",null);
		}
	}

	private void visibleBar(){
		// Save and modify buttons follow the status in the form's show parameter; statuses other
		// than VIEW and EDIT leave both as they are.
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		OperationStatus status = formShowParameter.getStatus();

		if (status == OperationStatus.VIEW) {
			getView().setVisible(false, new String[]{"bar_save"});
			getView().setVisible(true, new String[]{"bar_modify"});
		} else if (status == OperationStatus.EDIT) {
			getView().setVisible(true, new String[]{"bar_save"});
			getView().setVisible(false, new String[]{"bar_modify"});
		}

	}

	private void createDbGrid() {
		Map<String, Object> meta = new HashMap<>(8);
		meta.put("key", VIEW_ENTRY);
		meta.put("methodname", "createGridColumns");
		Map<String, Object> args = new HashMap<>();
		//创建columns表头
		args.put("columns", createDbColumns());
		meta.put("args", new Map[]{args});
		IClientViewProxy clientViewProxy =
				(IClientViewProxy)this.getView().getService(IClientViewProxy.class);
		clientViewProxy.addAction("InvokeControlMethod", meta);
	}

	/**
	 * Columns are a "seq" number column followed by one column per entry row, keyed by field code
	 * and headed by its display name.
	 */
	private List<Map<String, Object>> createDbColumns() {
		List<Map<String, Object>>columns = new ArrayList<>(8);
		Map<String, Object> seqMap = new HashMap<>();
		seqMap.put("visible", true);
		seqMap.put("dataIndex", "seq");
		seqMap.put("header", new LocaleString("序号"));
		columns.add(seqMap);

		DynamicObjectCollection rows = (DynamicObjectCollection)this.getModel().getEntryEntity("fieldmeta");
		// 遍历每个字段生成列定义
		for (DynamicObject row : rows) {
			String fieldCode = row.getString("fieldcode");
			String displayName = row.getString("displayname");

			Map<String, Object> map = new HashMap<>();
			map.put("visible", true);
			map.put("dataIndex", fieldCode);
			map.put("header", new LocaleString(displayName));
			columns.add(map);

		}
		return columns;

	}

	private void setGridDbData(){

		DynamicObjectCollection rows = (DynamicObjectCollection)this.getModel().getEntryEntity("fieldmeta");

		String dbKey = getDBKey();
		String tableName = (String)this.getModel().getValue("tablename");
		List<String> tables = dbSourceService.getTables(dbKey);
		// A blank table name, an empty table list or a missing table leaves the grid empty.
		if (StringUtils.isBlank(tableName) || CollectionUtils.isEmpty(tables)
				|| (!tables.contains(tableName) && !tables.contains(tableName.toUpperCase()))) {
			return;
		}
		Set<String> columnNames = dbSourceService.getFieldInfo(dbKey, tableName).stream()
				.map(FieldInfo::getFieldName).collect(Collectors.toSet());
		// Every entry field code must be an existing column, because one missing column would
		// break the generated select list.
		boolean allColumnsExist = rows.stream().allMatch(r -> columnNames.contains(r.getString("fieldcode")));
		if (!allColumnsExist) {
			return;
		}

		// 构建SQL查询语句
		StringBuilder sb = new StringBuilder();
		// For example, fields a,b on table t with no filter give "select top 50 a,b from t where
		// 1 = 1 ".
		sb.append("select top 50 ");
		String selectRow = rows.stream().map(r -> r.getString("fieldcode")).collect(Collectors.joining(","));
		sb.append(selectRow);
		sb.append(" from ");
		sb.append(tableName);
		String dataFilter = (String)this.getModel().getValue(DATA_FILTER);
		FilterCondition fc =null;
		if(StringUtils.isNotEmpty(dataFilter)){
			fc = SerializationUtils.fromJsonString(dataFilter, FilterCondition.class);
		}
		String filter = " 1 = 1 ";
		List<Object> params = new ArrayList<>(8);
		// A saved filter is compiled against an entity type built from the table's columns, and
		// its parameter values are bound in order instead of being inlined.
		if(fc != null  && !CollectionUtils.isEmpty(fc.getFilterRow())){
			MainEntityType entityType = createEntityType();
			FilterBuilder filterBuilder = new FilterBuilder(entityType, fc, false);
			filterBuilder.buildFilter();
			filter = filterBuilder.getFilterString();
			List<SqlParameter> paramList = filterBuilder.getFilterObject().getParam();
			params  = paramList.stream().map(SqlParameter::getValue).collect(Collectors.toList());
		}
		sb.append(" where ");
		sb.append(filter);

		Map<String, Object> data = new HashMap<>(10);
		List<String> colOrder = new ArrayList<>(16);
		data.put("dataindex", getDbDataIndex(colOrder));
		List<List<Object>> respMap = new ArrayList<>(16);
		AtomicInteger count = new AtomicInteger(0);
		// Each fetched row becomes [1-based sequence, values in field order], matching the indexes
		// from getDbDataIndex.
		DB.query(DBRoute.of(getDBKey()), sb.toString(), params.toArray(), rs -> {
			while (rs.next()) {
				List<Object> rowData = new ArrayList<>(16);
				rowData.add(count.get()+1);
				// 遍历列顺序，逐列获取数据
				for(String code : colOrder){
					Object value = rs.getObject(code);
					rowData.add(value);

				}
				respMap.add(rowData);
				count.getAndIncrement();
			}
			return null;
		});
		data.put("rows", respMap);
		data.put("datacount", respMap.size());
		data.put("isSelectedAll", FALSE);
		data.put("isSplitPage", FALSE);
		data.put("pagerows", "1");
		data.put("pageindex", 1);
		data.put("pagecount", 1);
		data.put("realPageCount", 1);
		data.put("rowcount", 50);
		IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
		clientViewProxy.setEntryProperty(VIEW_ENTRY, "data", data);


	}

	/**
	 * "seq" takes position 0 and fields follow from 1, with colOrder filled in the same order.
	 */
	private Map<String, Integer> getDbDataIndex(List<String> colOrder) {
		DynamicObjectCollection rows = (DynamicObjectCollection)this.getModel().getEntryEntity("fieldmeta");
		Map<String, Integer> dataIndex = new LinkedHashMap<>(8);
		dataIndex.put("seq", 0);
		for (int i = 0; i < rows.size(); i++) {
			DynamicObject row = (DynamicObject)rows.get(i);
			String fieldCode = row.getString("fieldcode");
			dataIndex.put(fieldCode, i+1);
			colOrder.add(fieldCode); // 保证key的取值顺序与列的顺序一致
		}
		return dataIndex;
	}

	private String getDBKey() {
		DynamicObject dynamicObject = (DynamicObject)this.getModel().getValue("dbconfigid");
		return dynamicObject.getString("number");
	}

	/**
	 * Builds an in-memory entity type with one property per table column, named and aliased by the
	 * column name, so FilterBuilder can turn a saved filter into SQL over raw columns.
	 */
	private MainEntityType createEntityType(){
		String dbKey = getDBKey();
		String tableName = (String)this.getModel().getValue("tablename");
		List<FieldInfo> fieldInfos = dbSourceService.getFieldInfo(dbKey, tableName);
		MainEntityType entityType = new BasedataEntityType();
		entityType.setName(tableName);
		for(FieldInfo info : fieldInfos){
			String type = formatDataType(info.getJDBCDataType());
			// 根据类型创建不同的Prop对象
			if ("NUM".equals(type)) {
				DecimalProp prop = new DecimalProp();
				prop.setName(info.getFieldName());
				prop.setAlias(info.getFieldName());
				entityType.addProperty(prop);
			} else if ("DATE".equals(type)) {
				DateProp prop = new DateProp();
				prop.setName(info.getFieldName());
				prop.setAlias(info.getFieldName());
				entityType.addProperty(prop);
			} else {
				// 默认当作文本处理
				TextProp prop = new TextProp();
				prop.setName(info.getFieldName());
				prop.setAlias(info.getFieldName());
				prop.setDbType(info.getJDBCDataType());
				entityType.addProperty(prop);
			}
		}
		return entityType;
	}

	private String formatDataType(int jdbcType) {
		// JDBC type code 0 is treated as TEXT without consulting the classifier.
		if(jdbcType == 0){
			return "TEXT";
		}
		return SqlTypeClassifierUtil.classify(jdbcType);
	}

}
