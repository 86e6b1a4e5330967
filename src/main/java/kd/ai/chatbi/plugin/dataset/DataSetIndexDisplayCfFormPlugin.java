/*
 * Backs the dataset metric display configuration form. It opens the existing config bill for the
 * dataset passed in the custom parameters, or seeds a new bill with that dataset. Each entry row
 * pairs one ask metric with a comma-separated list of display metrics. Both combo columns are
 * filled at render time from the METRIC fields of the referenced dataset. Edits and saves are
 * checked for duplicate ask metrics, empty values and the configured display-count ceiling. An
 * uploaded workbook can append rows after metric display names are mapped to field codes, and a
 * page-cache flag set during that import suppresses the per-edit duplicate check.
 */
package kd.ai.chatbi.plugin.dataset;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.utils.DataModelUtil;
import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
* 智能问数-数据集管理-数据集-配置-指标展示配置
*/
public class DataSetIndexDisplayCfFormPlugin extends AbstractFormPlugin implements UploadListener {

	private static final Log log = LogFactory.getLog(DataSetIndexDisplayCfFormPlugin.class);

	/**
	 * Keys of the two entry-grid columns. Both hold field codes: the ask column holds one code,
	 * and the display column holds a comma-separated list of codes.
	 */
	private static final String ASK_INDEX_FIELD = "askindex";
	private static final String DISPLAY_INDEX_FIELD = "displayindex";

	/**
	 * The dataset reference field on this bill. getComboItemsMap and getIndexCodeToNameMap read it
	 * as a DynamicObject and load the dataset's fieldmeta through its primary key.
	 */
	private static final String ENTITY_DATASETID = "datasetid";
	private static final String FORMID_DATASET = "gai_cbi_dataset";
	private static final String FORMID_CBI_DATASET_INDEXCONFIG = "cbi_dataset_indexconfig";
	private static final String DATASET_FIELDMETA = "fieldmeta";
	private static final String ENTRY_ENTITY = "entryentity";
	public static final String DATA_SET_ID = "dataSetId";
	public static final String SAVE = "save";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 为了触发导入插件
		Toolbar toolbar = (Toolbar)this.getControl("advcontoolbarap");
		// Registering this plugin on the toolbar is what routes that toolbar's uploads to
		// beforeUpload and afterUpload below.
		toolbar.addUploadListener(this);
	}

	@Override
	public void initialize() {
		// 配置处理数值类型动态下拉选项
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ENTRY_ENTITY);
		// Combo options depend on which dataset the bill references, so they are supplied per
		// render through handlePackageDataEvent rather than fixed in metadata.
		entryGrid.addPackageDataListener(this::handlePackageDataEvent);
	}

	/**
	 * 预览和编辑功能时设置对应表单的展现状态
	 * @param e
	 */
	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);

		FormShowParameter formShowParameter = e.getFormShowParameter();

		// 获取datasetId
		Map<String, Object> customParams = formShowParameter.getCustomParams();

		// A config bill is looked up by dataset id. When one exists, the form switches to edit
		// mode on that bill, so each dataset keeps a single configuration. When none exists, the
		// form stays in new mode and afterCreateNewData fills in the dataset.
		if (customParams != null && customParams.get(DATA_SET_ID) != null) {
			// 查询指标配置表是否已经有数据，有数据则设置为编辑
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(FORMID_CBI_DATASET_INDEXCONFIG, new QFilter[]{
					new QFilter(ENTITY_DATASETID, "=", customParams.get(DATA_SET_ID))
			});
			if (bill != null) {
				// The cast assumes this form is always opened with a BillShowParameter.
				BillShowParameter parameter = (BillShowParameter) e.getFormShowParameter();
				parameter.setStatus(OperationStatus.EDIT);
				parameter.setPkId(bill.getPkValue());
			}
		}
	}

	/**
	 * 新建
	 * @param e
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 获取字段
		Object value = this.getModel().getValue(ENTITY_DATASETID);
		// Only fills the dataset when the new bill has none, so a value already set is never
		// overwritten by the custom parameter.
		if (value == null) {
			// 获取自定义参数中的datasetid字段，并赋值给表单参数
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			Map<String, Object> customParams = formShowParameter.getCustomParams();
			if (customParams != null && customParams.get(DATA_SET_ID) != null) {
				// 获取datasetid
				this.getModel().setValue(ENTITY_DATASETID, customParams.get(DATA_SET_ID));
			}
		}

	}

	/**
	 * 属性变化
	 * @param e 事件参数
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		String keyName = e.getProperty().getName();
		if (ASK_INDEX_FIELD.equals(keyName)) {
			// 提问指标
			String importStatus = this.getPageCache().get("indexConfig_isImportEnd");
			// While afterUpload is writing imported rows, the flag is "false" and each setValue on
			// the ask column would otherwise run this duplicate scan. Import results are reported
			// by afterUpload instead.
			if (StringUtils.isNotEmpty(importStatus) && "false".equals(importStatus)) {
				return;
			}
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
			int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
			if (entryEntity.size() > 0) {
				// 拿到最新改变的值
				ChangeData[] changeSet = e.getChangeSet();
				// Only the first change is read, which assumes a single-cell edit. The new value
				// is compared with every other row's ask metric.
				ChangeData changeData = changeSet[0];
				// 判断提问指标，不允许重复
				for (int i = 0; i < entryEntity.size(); i++) {
					DynamicObject obj = entryEntity.get(i);
					String field = obj.getString(ASK_INDEX_FIELD);
					// Blank values on either side never count as duplicates, so several empty rows
					// can coexist until save. For example, if row 0 holds code m1 and row 2 is
					// changed to m1, the tip is shown and row 2 goes back to its old value.
					if (currentRowIndex != i
							&& StringUtils.equals((String) changeData.getNewValue(), field)
							&& !StringUtils.isBlank(field)
							&& StringUtils.isNotBlank((String) changeData.getNewValue())) {
						// 提示错误信息
						this.getView().showTipNotification("【提问指标】不允许重复");
						// 替换成旧的值
						this.getModel().setValue(ASK_INDEX_FIELD, changeData.getOldValue(), currentRowIndex);
						return;
					}
				}
			}
		} else if (DISPLAY_INDEX_FIELD.equals(keyName)) {
			// 显示指标
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
			int currentRowIndex = this.getModel().getEntryCurrentRowIndex(ENTRY_ENTITY);
			if (entryEntity.size() > 0) {
				// Unlike the ask branch, these display checks only notify the user and leave the
				// entered value in place. Save repeats the count check and cancels there.
				DynamicObject obj = entryEntity.get(currentRowIndex);
				String displayIndexField = obj.getString(DISPLAY_INDEX_FIELD);

				// 显示指标不可以为空判断
				if (displayIndexField == null || displayIndexField.trim().isEmpty()) {
					this.getView().showTipNotification("【显示指标】不可为空。");
					return;
				}

				// 先按逗号拆分字符串，然后使用stream转换为字符串数组
				String[] indexFieldsArray = Arrays.stream(displayIndexField.split(","))
						.map(String::trim) // 去除每个字符串的前后空格
						.filter(s -> !s.isEmpty()) // 过滤掉空字符串
						.toArray(String[]::new); // 转换为String数组

				// A value made only of commas and spaces, such as " , ,", passes the trim check
				// above but splits to zero entries, so it is reported as empty too.
				if (indexFieldsArray.length == 0) {
					this.getView().showTipNotification("【显示指标】不可为空。");
					return;
				}

				// 最大配置
				Integer maxDisplayIndex = getMaxDisplayIndexConfig();
				// With the default ceiling of 15, a list of 16 codes triggers the tip.
				if (indexFieldsArray.length > maxDisplayIndex) {
					this.getView().showTipNotification(String.format("【显示指标】配置不可超过 %s 个。", maxDisplayIndex));
					return;
				}
			}
		}
	}




	/**
	 * 检查显示指标的个数是否超出限制
	 * @param currentRowIndex 当前行索引
	 * @param maxDisplayIndex 最大可显示的指标个数
	 * @return 如果显示指标的个数超出限制，则返回true，否则返回false
	 */
	private Boolean checkDisplayIndexNumberLimit(int currentRowIndex, int maxDisplayIndex) {
		// 获取当前行的实体对象
		DynamicObject obj = this.getModel().getEntryEntity(ENTRY_ENTITY).get(currentRowIndex);

		// 获取显示指标的值
		String displayIndexField = obj.getString(DISPLAY_INDEX_FIELD);

		// 先按逗号拆分字符串，然后使用stream转换为字符串数组
		if (displayIndexField == null || displayIndexField.trim().isEmpty()) { return false; }
		// Counts non-blank comma-separated entries in the row's display value. Blank or empty
		// values return false, meaning within the limit, so emptiness is reported by other checks.
		// For example, "a, b,,c" yields 3 entries; with a limit of 2 that returns true.
		String[] indexFieldsArray = Arrays.stream(displayIndexField.split(","))
				.map(String::trim) // 去除每个字符串的前后空格
				.filter(s -> !s.isEmpty()) // 过滤掉空字符串
				.toArray(String[]::new); // 转换为String数组

		if (indexFieldsArray.length == 0) { return false; }

		// 判断显示指标的个数是否超出限制
		return indexFieldsArray.length > maxDisplayIndex;
	}


	/**
	 * 检查提问指标在显示指标中是否重复
	 * @param currentRowIndex 当前行索引
	 * @param message 错误信息
	 * @return 如果提问指标在显示指标中重复，则返回true，否则返回false
	 */
	private Boolean checkAskIndexDuplicate(int currentRowIndex, String message) {
		// Returns true, after showing the message as an error, when the row's ask code appears
		// among its trimmed display entries. For example, ask "m1" with display "m2, m1" gives
		// true. A null in either column gives false.
		String askIndexField = this.getModel().getEntryEntity(ENTRY_ENTITY).get(currentRowIndex).getString(ASK_INDEX_FIELD);
		String displayIndexField = this.getModel().getEntryEntity(ENTRY_ENTITY).get(currentRowIndex).getString(DISPLAY_INDEX_FIELD);

		if (askIndexField == null || displayIndexField == null) {
			return false;
		}

		// 先按逗号拆分字符串，然后使用stream转换为字符串数组
		String[] indexFieldsArray = Arrays.stream(displayIndexField.split(","))
				.map(String::trim) // 去除每个字符串的前后空格
				.filter(s -> !s.isEmpty()) // 过滤掉空字符串
				.toArray(String[]::new); // 转换为String数组

		if (indexFieldsArray.length == 0) { return false; }

		// 判断提问指标的值是否在显示指标中重复
		boolean containsAskIndexField = false;
		for (String field : indexFieldsArray) {
			// Exact, case-sensitive match against each trimmed entry.
			if (field.equals(askIndexField)) {
				containsAskIndexField = true;
				break;
			}
		}

		// 设置错误信息
		if (containsAskIndexField) {
			this.getView().showErrorNotification(message);
			return true;
		}

		return false;
	}


	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		// Only the save operation is validated. The checks run in order and the first failure
		// cancels the save and returns, so the user sees one problem at a time.
		super.beforeDoOperation(args);

		// 获取操作
		String opKey = FormUtils.getOpKey(args);
		// 保存校验
		if (SAVE.equals(opKey)) {
			// 提问指标行重复校验
			List<String> keys = new ArrayList<>(4);
			keys.add(ASK_INDEX_FIELD);
			DynamicObjectCollection fields = this.getModel().getEntryEntity(ENTRY_ENTITY);
			// A non-blank result means some rows share an ask code. Its text is shown after the
			// row-number label.
			String errorInfoTemp = DataModelUtil.ifExistSameRecordInCollection(fields, keys);
			if (!StringUtils.isBlank(errorInfoTemp)) {
				//如果有重复的数据就提示用户
				args.setCancel(true);
				this.getView().showTipNotification("【提问指标】不可重复，序号：" + errorInfoTemp);
				return;
			}

			// 提问指标不可为空校验 + 显示指标不可为空 + 显示指标配置不可超过X个
			int currentRowIndexCount = this.getModel().getEntryRowCount(ENTRY_ENTITY);
			if (currentRowIndexCount <= 0) {
				return;
			}
			// 获取显示指标个数的配置
			Integer maxDisplayIndex = getMaxDisplayIndexConfig();

			// 遍历行进行校验
			for (int i = 0; i < currentRowIndexCount; i++) {
				String displayIndexField = this.getModel().getEntryEntity(ENTRY_ENTITY).get(i).getString(DISPLAY_INDEX_FIELD);
				String askIndexField = this.getModel().getEntryEntity(ENTRY_ENTITY).get(i).getString(ASK_INDEX_FIELD);
				// 提问指标和显示指标不可以为空
				if (displayIndexField == null && askIndexField == null) {
					args.setCancel(true);
					this.getView().showTipNotification("【提问指标】和【显示指标】不可为空。");
					return;
				}

				if (displayIndexField == null) {
					args.setCancel(true);
					this.getView().showTipNotification("【显示指标】不可为空。");
					return;
				}

				if (askIndexField == null) {
					args.setCancel(true);
					this.getView().showTipNotification("【提问指标】不可为空。");
					return;
				}

				// 显示指标配置个数超限制校验
				if (checkDisplayIndexNumberLimit(i, maxDisplayIndex)) {
					// The row number is reported 1-based, so index 0 is shown as row 1.
					String message = String.format("【显示指标】配置不可超过 %s 个，序号 %s 的指标请修改调整", maxDisplayIndex, i + 1);
					this.getView().showErrorNotification(message);
					args.setCancel(true);
					return;
				}
			}
		}
	}


	/**
	 * 上传之前
	 * @param evt 事件
	 */
	@Override
	public void beforeUpload(BeforeUploadEvent evt) {
		// 处理逻辑
		UploadListener.super.beforeUpload(evt);
		// The loading mask stays up until afterUpload hides it before each of its returns.
		this.getView().showLoading(new LocaleString("正在导入数据，请稍后..."));
	}

	/**
	 * 上传后执行
	 * @param evt 事件
	 */
	@Override
	public void afterUpload(UploadEvent evt) {
		// 处理逻辑
		UploadListener.super.afterUpload(evt);

		String callbackKey = evt.getCallbackKey();
		// Only the first uploaded file is processed.
		String url = (String) evt.getUrls()[0];

		// 解决导入指标的频繁触发
		this.getPageCache().put("indexConfig_isImportEnd", "false");

		// 处理 Excel 数据
		if (callbackKey.equalsIgnoreCase("indexconfig_import")) {

			try {
				List<List<String>> excelData = parseExcel(url);
				List<Integer> errorAskIndex1 = new ArrayList<>(16);
				List<Integer> errorAskIndex2 = new ArrayList<>(16);
				List<Integer> errorDisplayIndex1 = new ArrayList<>(16);
				List<Integer> errorDisplayIndex2 = new ArrayList<>(16);
				List<Map<String, String>> successIndexList = new ArrayList<>();

				// Row 0 is the header. A file with only a header, or no rows, writes nothing and
				// falls through to the success message.
				if (excelData.size() > 1) {
					List<String> column = excelData.get(0);
					// 顶部列模板
					Map<String, Integer> columnMap = new HashMap<>(8);
					for (int i = 0; i < column.size(); i++) {
						// Maps header text to column index. If two columns share a header, the
						// later one wins.
						columnMap.put(column.get(i), i);
					}

					if (!columnMap.containsKey("提问指标") || !columnMap.containsKey("显示指标")) {
						getView().showTipNotification("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。", showTipCloseDuration());
						getView().hideLoading();
						this.getPageCache().put("indexConfig_isImportEnd", "true");
						return;
					}

					// 加载指标名称与编码映射
					Map<String, String> indexMap = getIndexCodeToNameMap();
					// 行数据校验（跳过表头行）
					for (int i = 1; i < excelData.size(); i++) {
						List<String> rowData = excelData.get(i);
						// parseExcel pads every row to the header width, so this column index is
						// always within the row.
						String askIndexImport = rowData.get(columnMap.get("提问指标"));
						if (!columnMap.containsKey("提问指标")) {
							// 提问指标为空
							errorAskIndex1.add(i + 1);
						} else if (!indexMap.containsKey(askIndexImport)) {
							// Row numbers are recorded as i + 1, the spreadsheet row number,
							// because the header is row 1. An ask name that is not a METRIC
							// display name of the dataset goes here.
							errorAskIndex2.add(i + 1);
						} else if (!columnMap.containsKey("显示指标")) {
							// 显示指标为空
							errorDisplayIndex1.add(i + 1);
						} else {
							// 空格替换为逗号
							String displayIndexStr = rowData.get(columnMap.get("显示指标"));
							// Spaces act as separators as well as commas, so "Sales Profit,Cost"
							// splits into three names. This means a display name containing a
							// space cannot be matched.
							displayIndexStr = displayIndexStr.replace(" ", ",");
							// 先按逗号拆分字符串，然后使用stream转换为字符串数组
							String[] indexFieldsArray = Arrays.stream(displayIndexStr.split(",")).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);

							if (indexFieldsArray.length == 0) {
								// 显示指标为空
								errorDisplayIndex1.add(i + 1);
							} else {
								StringBuilder displayIndexImport = new StringBuilder();
								// 判断显示指标是否存在
								boolean isError = false;
								for (String indexField : indexFieldsArray) {
									// The first unknown display name rejects the whole row, and
									// each row is recorded at most once.
									if (!indexMap.containsKey(indexField)) {
										errorDisplayIndex2.add(i + 1);
										isError = true;
										break;
									}
									// Names are converted to field codes, and each is followed by
									// a comma. For example, names A and B with codes a1 and b1
									// give "a1,b1,".
									displayIndexImport.append(indexMap.get(indexField)).append(",");
								}

								if (!isError) {
									// 提问指标和显示指标全部正常存在
									Map<String, String> data = new HashMap<>(2);
									data.put(ASK_INDEX_FIELD, indexMap.get(askIndexImport));
									data.put(DISPLAY_INDEX_FIELD, displayIndexImport.toString());
									successIndexList.add(data);
								}
							}
						}
					}
				}
				// 执行导入
				if (successIndexList.size() > 0) {
					DynamicObjectCollection entryEntity = getModel().getEntryEntity(ENTRY_ENTITY);
					int size = entryEntity.size();
					// 先插入行
					getModel().batchCreateNewEntryRow(ENTRY_ENTITY, successIndexList.size());
					for (int i = 0; i < successIndexList.size(); i++) {
						Map<String, String> data = successIndexList.get(i);
						// New rows are appended after the existing ones. With 3 existing rows and
						// 2 imported rows, values go to indexes 3 and 4.
						int index = size + i;
						getModel().setValue(ASK_INDEX_FIELD, data.get(ASK_INDEX_FIELD), index);
						getModel().setValue(DISPLAY_INDEX_FIELD, data.get(DISPLAY_INDEX_FIELD), index);
					}
				}
				// 提示导入结果
				if (errorAskIndex1.size() > 0 || errorAskIndex2.size() > 0
						|| errorDisplayIndex1.size() > 0 || errorDisplayIndex2.size() > 0) {
					// Each failing row lands in exactly one of the four lists, so their sizes add
					// up to the failure count. For example, 10 data rows with 3 failures report 7
					// imported and 3 failed. Valid rows have already been written when this
					// summary is shown.
					int errorIndex = errorAskIndex1.size() + errorAskIndex2.size()
							+ errorDisplayIndex1.size() + errorDisplayIndex2.size();
					String error = String.format("部分导入成功，导入成功 %s 行，失败 %s 行。\r\n以下 excel 序号的指标导入有异常：\r\n", excelData.size() - 1 - errorIndex, errorIndex);
					error = errorAskIndex1.size() > 0 ? error + String.format("提问指标为空，序号【%s】\r\n", errorAskIndex1.stream().map(Object::toString).collect(Collectors.joining(","))) : error;
					error = errorAskIndex2.size() > 0 ? error + String.format("提问指标不存在，序号【%s】\r\n", errorAskIndex2.stream().map(Object::toString).collect(Collectors.joining(","))) : error;
					error = errorDisplayIndex1.size() > 0 ? error + String.format("显示指标为空，序号【%s】\r\n", errorDisplayIndex1.stream().map(Object::toString).collect(Collectors.joining(","))) : error;
					error = errorDisplayIndex2.size() > 0 ? error + String.format("显示指标不存在，序号【%s】\r\n", errorDisplayIndex2.stream().map(Object::toString).collect(Collectors.joining(","))) : error;
					// 展现导入弹窗
					getView().showTipNotification(error, showTipCloseDuration());
					// 结束了加载
					getView().hideLoading();
					this.getPageCache().put("indexConfig_isImportEnd", "true");
					return;
				}

				// 成功展示
				int addRow = excelData.size() - 1;
				getView().showSuccessNotification(String.format("导入成功 %s 行。", addRow));
			} catch (Exception e) {
				// The loading mask and flag are still reset after the catch.
				getView().showTipNotification("导入失败！");
				log.error("DataSetIndexDisplayCfFormPlugin.afterUpload error", e);
			}
		}

		// 解决导入指标的频繁触发
		getView().hideLoading();
		this.getPageCache().put("indexConfig_isImportEnd", "true");
	}

	/**
	 * 获取提示框关闭时长
	 * @return 时长 毫秒
	 */
	private Integer showTipCloseDuration() {
		// The setting is in seconds and is converted to milliseconds, so the default "10" gives
		// 10000. A non-numeric setting throws NumberFormatException.
		String duration = ChatBiConfig.getConfigValue("indexConfig_showTipCloseDuration", "10");
		return Integer.parseInt(duration) * 1000;
	}

	/**
	 * 获取显示指标的最大配置个数
	 * @return 显示指标的最大配置个数
	 */
	private Integer getMaxDisplayIndexConfig() {
		// Ceiling on display metrics per row, 15 by default. It is read again on each check, so a
		// config change applies without reopening the form.
		String maxDisplayIndexConfig = ChatBiConfig.getConfigValue("indexConfig_maxDisplayIndexConfig", "15");
		return Integer.parseInt(maxDisplayIndexConfig);
	}

	/**
	 * 提问指标重复
	 * @param addRow
	 * @return
	 */
	private boolean checkAskIndex(int addRow) {
		// Groups 1-based row numbers by ask code in a sorted set and collects each code that
		// appears more than once, keeping the order in which it first repeats. Blank codes are
		// ignored.
		DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_ENTITY);

		Map<String, TreeSet<Integer>> map = new HashMap<>(rows.size());
		List<String> repeatedName = new ArrayList<>(rows.size());
		if (!rows.isEmpty()) {
			for (int i = 0; i < rows.size(); i++) {
				DynamicObject row = rows.get(i);
				String name = row.getString(ASK_INDEX_FIELD);

				if (StringUtils.isEmpty(name)) {
					continue;
				}

				if (map.containsKey(name)) {
					TreeSet<Integer> treeSet = map.get(name);
					// 加行
					treeSet.add(i + 1);

					if (!repeatedName.contains(name)) {
						repeatedName.add(name);
					}
				} else {
					TreeSet<Integer> treeSet = new TreeSet<>();
					treeSet.add(i + 1);
					map.put(name, treeSet);
				}
			}
		}

		if (!repeatedName.isEmpty()) {
			// Codes are shown through a display-name map that another component stores as JSON in
			// the page cache. A code missing from that map is shown as is.
			String indexMapStr = this.getPageCache().get("indexConfig_indexCodeToNameMap");
			Map<String, String> indexMap = JSONObject.parseObject(indexMapStr, new TypeReference<Map<String, String>>() {
			});
			StringBuilder sb = new StringBuilder();
			for (String name : repeatedName) {
				TreeSet<Integer> treeSet = map.get(name);
				sb.append(String.format("【%s】：", indexMap.get(name) == null ? name: indexMap.get(name)));
				sb.append("第");
				// For example, code m1 found on rows 1 and 3 renders as "【name】：第1，3行".
				sb.append(treeSet.stream().map(Object::toString).collect(Collectors.joining("，")));
				sb.append("行\r\n");
			}

			// Drops the last character of the text, which is the trailing newline of the final
			// "\r\n".
			String indexStr = sb.substring(0, sb.length() - 1);

			String message = String.format("导入成功 %s 行，提问指标不允许重复，以下是重复的字段：\r\n %s", addRow, indexStr);
			this.getView().showTipNotification(message);
			return false;
		}
		return true;
	}


	/**
	 * Excel解析
	 * @param url 地址
	 */
	public static List<List<String>> parseExcel(String url) {
		// 获取附件文件服务
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		List<List<String>> data = new ArrayList<>();
		InputStream inputStream = fileService.getInputStream(url);
		// Only the first sheet is read. The column count comes from the header row's
		// getLastCellNum, which is one past its last cell index. Every row, the header included,
		// is padded or cut to that width with "" for missing cells. A sheet without a header row
		// makes getRow(0) null, and the resulting exception is rethrown.
		try (Workbook workbook = new XSSFWorkbook(inputStream)) {

			Sheet sheet = workbook.getSheetAt(0);
			// 获取列数
			Row column = sheet.getRow(0);
			int size = column.getLastCellNum();
			// 遍历每一行
			for (Row row : sheet) {
				List<String> rowData = new ArrayList<>();
				for (int i = 0;i < size; i++) {
					Cell cell = row.getCell(i);
					if (cell == null) {
						rowData.add("");
					} else {
						rowData.add(getCellValueAsString(cell));
					}
				}
				data.add(rowData);
			}
		} catch (Exception e) {
			log.error(e.getMessage());
			// Wrapped in an unchecked exception so that afterUpload's catch reports the import as
			// failed.
			throw new RuntimeException(e);
		}
		return data;
	}

	/**
	 * 单元解析
	 * @param cell 单元
	 * @return 值
	 */
	private static String getCellValueAsString(Cell cell) {
		if (cell == null) {
			return "";
		}

		switch (cell.getCellType()) {
			case STRING:
				return cell.getStringCellValue();
			case NUMERIC:
				// Dates are returned as Date.toString text, and other numbers as Java double text,
				// so 3 becomes "3.0". Such values only match a metric display name if the name is
				// written that way.
				if (DateUtil.isCellDateFormatted(cell)) {
					// 如果需要将日期转为字符串可以在这里格式化
					return cell.getDateCellValue().toString();
				} else {
					return String.valueOf(cell.getNumericCellValue());
				}
			case BOOLEAN:
				return String.valueOf(cell.getBooleanCellValue());
			case FORMULA:
				// A formula cell yields its formula text, not its computed value.
				return cell.getCellFormula();
			default:
				return "";
		}
	}

	// ===================== 指标配置-动态下拉 ====================================
	/**
	 * 处理动态展示编辑框
	 *
	 * @param packageDataEvent
	 */
	private void handlePackageDataEvent(PackageDataEvent packageDataEvent) {
		Object ctl = packageDataEvent.getSource();
		// Both combo columns get the same option list. The property's value map and the editor's
		// display items are both replaced, so stored codes and shown names come from the same
		// dataset fields.
		if ((ctl instanceof ComboEdit && ASK_INDEX_FIELD.equals(((ComboEdit) ctl).getKey()))
				|| (ctl instanceof ComboEdit && DISPLAY_INDEX_FIELD.equals(((ComboEdit) ctl).getKey()))) {
			((ComboProp) ((ComboEdit) ctl).getProperty()).setComboItems(this.getComboValues());
			((ComboEdit) ctl).setComboItems(this.getComboItems());
		}
	}

	/**
	 * 显示文本
	 * @return
	 */
	private List<ComboItem> getComboItems() {
		List<Map<String, String>> itemMapList = getComboItemsMap();

		// With no dataset on the bill, or no METRIC fields, the combo gets an empty option list.
		if (itemMapList.size() > 0) {
			return itemMapList.stream()
					.map(itemMap -> new ComboItem(new LocaleString(itemMap.get("name")), itemMap.get("value")))
					.collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	/**
	 * 真实值
	 * @return
	 */
	private List<ValueMapItem> getComboValues() {
		List<Map<String, String>> itemMapList = getComboItemsMap();

		if (itemMapList.size() > 0) {
			return itemMapList.stream()
					.map(itemMap -> new ValueMapItem(itemMap.get("imageKey"), itemMap.get("value"), new LocaleString(itemMap.get("name"))))
					.collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	/**
	 * 获取数据集表单上的指标
	 * @return
	 */
	private List<Map<String, String>> getComboItemsMap() {
		// 判断是否有数据集字段
		DynamicObject dataSetObj = (DynamicObject) this.getModel().getValue(ENTITY_DATASETID);
		List<Map<String, String>> itemMapList = new ArrayList<>(8);
		// Without a dataset reference the list stays empty. The dataset is loaded from cache by
		// primary key, and only fieldmeta rows of index type METRIC become options, with display
		// name as the label and field code as the value.
		if (dataSetObj != null) {
			// 获取数据集的指标信息
			DynamicObject dataSet = BusinessDataServiceHelper.loadSingleFromCache(dataSetObj.getPkValue()
					, FORMID_DATASET);
			DynamicObjectCollection fieldMeta = dataSet.getDynamicObjectCollection(DATASET_FIELDMETA);
			if (fieldMeta.size() > 0) {
				for (DynamicObject dynamicObject : fieldMeta) {
					if ("METRIC".equals(dynamicObject.getString("indextype"))) {
						Map<String, String> map = new HashMap<>(4);
						map.put("name", dynamicObject.getString("displayname"));
						map.put("value", dynamicObject.getString("fieldcode"));
						itemMapList.add(map);
					}
				}
			}
		}

		return itemMapList;
	}


	/**
	 * 获取字段名称与字段编码映射
	 *
	 * @return 字段名称与字段编码映射
	 */
	private Map<String, String> getIndexCodeToNameMap() {
		Map<String, String> indexNameToCodeMap = new HashMap<>(16);
		// 判断是否有数据集字段
		DynamicObject dataSetObj = (DynamicObject) this.getModel().getValue(ENTITY_DATASETID);
		// Builds the inverse lookup used by the import: METRIC display name to field code. If two
		// metrics share a display name, the later fieldmeta row wins. With no dataset the map is
		// empty, so every imported ask name is reported as not found.
		if (dataSetObj != null) {
			// 获取数据集的指标信息
			DynamicObject dataSet = BusinessDataServiceHelper.loadSingleFromCache(dataSetObj.getPkValue()
					, FORMID_DATASET);
			DynamicObjectCollection fieldMeta = dataSet.getDynamicObjectCollection(DATASET_FIELDMETA);
			if (fieldMeta.size() > 0) {
				for (DynamicObject dynamicObject : fieldMeta) {
					if ("METRIC".equals(dynamicObject.getString("indextype"))) {
						indexNameToCodeMap.put(dynamicObject.getString("displayname"), dynamicObject.getString("fieldcode"));
					}
				}
			}
		}

		return indexNameToCodeMap;
	}
}
