package kd.ai.chatbi.plugin;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SingeThemeBillPlugin extends AbstractFormPlugin implements ClickListener, AfterF7SelectListener,
		BeforeF7SelectListener, UploadListener, RowClickEventListener, CellClickListener {

	@Override
	public void afterUpload(UploadEvent evt) {
		UploadListener.super.afterUpload(evt);
		String callbackKey = evt.getCallbackKey();
		// Only the first uploaded file is read. Any further URLs in the event are ignored.
		String url = (String) evt.getUrls()[0];
		getPageCache().put("import", "load");
		boolean isSuccess = true;
		if (callbackKey.equalsIgnoreCase("knowledge_import")) {
			try {
				List<List<String>> excelData = parseExcel(url);
				// Row 0 is the header, so a file with only a header imports nothing. The
				// must-input and name checks still run on the existing rows.
				if (excelData.size() > 1) {
					DynamicObjectCollection entryEntity = getModel().getEntryEntity("business_entryentity");
					int size = entryEntity.size();
					List<String> column = excelData.get(0);
					// 导入的Excel表头
					Map<String, Integer> columnMap = new HashMap<>(8);
					for (int i = 0; i < column.size(); i++) {
						// If a header name repeats, the later column wins.
						columnMap.put(column.get(i), i);
					}
					// 判断表头是否符合
					if (!columnMap.containsKey("业务名词")) {
						this.getView().showTipNotification("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
						this.getView().hideLoading();
						return;
					}
					// 获得模型信息
					this.getModel().batchCreateNewEntryRow("business_entryentity", excelData.size() - 1);
					for (int i = 1; i < excelData.size(); i++) {
						List<String> rowData = excelData.get(i);
						// Rows were appended after the existing ones. With 3 existing rows, Excel
						// row 1 lands at index 3.
						int index = size + i - 1;
						if (columnMap.containsKey("业务名词")) {
							// A data row shorter than the header throws here and is reported as
							// 导入失败.
							this.getModel().setValue("business_name", rowData.get(columnMap.get("业务名词")), index);
						}
						if (columnMap.containsKey("业务名词同义词")) {
							this.getModel().setValue("business_synonyms", rowData.get(columnMap.get("业务名词同义词")), index);
						}
						if (columnMap.containsKey("解释说明")) {
							this.getModel().setValue("business_desc", rowData.get(columnMap.get("解释说明")), index);
						}
					}
				}
				this.checkMustInputByEntryEntity("business_entryentity");
				// The success notice appears only when both checks pass. Otherwise no notice is
				// shown.
				if (checkBusinessName() && checkBusinessSynonyms()) {
					this.getView().showSuccessNotification("导入成功。");
				}
			} catch (Exception e) {
				this.getView().showTipNotification("导入失败！");
			}
		} else if (callbackKey.equalsIgnoreCase("prompt_import")) {
			try {
				List<List<String>> excelData = parseExcel(url);
				Map<Integer, String> indexMap = new HashMap<>(excelData.size());
				Map<Integer, String> reasonMap = new HashMap<>(excelData.size());
				int successRows = 0;
				if (excelData.size() > 1) {
					DynamicObjectCollection entryEntity = getModel().getEntryEntity("prompt_entryentity");
					List<String> column = excelData.get(0);
					// 导入的Excel表头
					Map<String, Integer> columnMap = new HashMap<>(8);
					for (int i = 0; i < column.size(); i++) {
						columnMap.put(column.get(i), i);
					}
					// 判断表头是否符合
					Set<String> dataHeader;
					// Single data expects a 业务提示词 column. Otherwise both 业务规则 and 适用范围 are
					// required.
					if (isSingleData()) {
						dataHeader = new HashSet<>(Collections.singletonList("业务提示词"));
					} else {
						dataHeader = new HashSet<>(Arrays.asList("业务规则", "适用范围"));
					}
					String promptName = "业务提示词";
					if (!isSingleData()) {
						promptName = "业务规则";
					}
					if (!columnMap.keySet().containsAll(dataHeader)) {
						this.getView().showTipNotification("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
						this.getView().hideLoading();
						return;
					}
					// 获得模型信息
					for (int i = 1; i < excelData.size(); i++) {
						// Each row is counted up front and decremented on every rejection path.
						successRows += 1;
						int newEntryRow = this.getModel().createNewEntryRow("prompt_entryentity");
						List<String> rowData = excelData.get(i);
						if (columnMap.containsKey(promptName)) {
							this.getModel().setValue("prompt_name_tag", rowData.get(columnMap.get(promptName)), newEntryRow);
						}
						if (columnMap.containsKey("示例问题")) {
							this.getModel().setValue("prompt_question_tag", rowData.get(columnMap.get("示例问题")), newEntryRow);
						}
						// Without a 适用范围 column, no scope is set and every row is kept.
						if (columnMap.containsKey("适用范围")) {
							String scope = rowData.get(columnMap.get("适用范围"));
							if ("全局适用".equals(scope)) {
								this.getModel().setValue("prompt_applyscale", "all", newEntryRow);
								this.getModel().setValue("prompt_apply_dataset", "主题内全部数据集", newEntryRow);
							} else if ("部分数据集适用".equals(scope) && columnMap.containsKey("适用数据集")) {
								this.getModel().setValue("prompt_applyscale", "part", newEntryRow);
								String applyScale = rowData.get(columnMap.get("适用数据集"));
								boolean setResult = setApplyScale(newEntryRow, applyScale, i);
								if (!setResult) {
									isSuccess = false;
									indexMap.put(i, "数据集编码不在当前主题的数据集配置中");
									reasonMap.put(i, "数据集编码不在当前主题的数据集配置；");
									this.getModel().deleteEntryRow("prompt_entryentity", newEntryRow);
									successRows -= 1;
									continue;
								}
							} else if (columnMap.containsKey("适用数据集")) {
								indexMap.put(i, "适用范围字段填写错误");
								reasonMap.put(i, "适用范围字段填写错误；");
								this.getModel().deleteEntryRow("prompt_entryentity", newEntryRow);
								isSuccess = false;
								successRows -= 1;
								continue;
							} else {
								indexMap.put(i, "未填写适用数据集");
								reasonMap.put(i, "未填写适用数据集；");
								this.getModel().deleteEntryRow("prompt_entryentity", newEntryRow);
								isSuccess = false;
								successRows -= 1;
								continue;
							}
						}
						// The prompt length check runs after each row is added. The first row that
						// overflows is removed and the loop stops, so later rows get no reason
						// entry.
						if (!checkPrompt()) {
							isSuccess = false;
							indexMap.put(i, "累计字符超出上限");
							reasonMap.put(i, String.format("累计字符数超出了上限，该行及之后的所有%s均未被导入；", promptName));
							this.getModel().deleteEntryRow("prompt_entryentity", newEntryRow);
							successRows -= 1;
							break;
						}
					}
				}
				this.checkMustInputByEntryEntity("prompt_entryentity");
				if (isSuccess) {
					this.getView().showSuccessNotification("导入成功。");
				} else {
					String downloadUrl = addErrorReasonColumn(url, indexMap, getFileNameFromUrl(url));
					Map<String, Object> data = new HashMap<>(8);
					data.put("url", downloadUrl);
					data.put("reason", generateFailedReason(reasonMap));
					data.put("successRows", successRows);
					// Rows skipped after an overflow count here as failed. For example, with 10
					// data rows and an overflow on row 4, successRows is 3 and failedRows is 7.
					data.put("failedRows", excelData.size() - successRows - 1);
					openImportLogForm(data);
				}
				// The prompt tip is refreshed whether or not any row failed.
				loadPromptTip();
			} catch (Exception e) {
				this.getView().showTipNotification("导入失败！");
			}
		} else if (callbackKey.equalsIgnoreCase("show_config_import")) {
			try {
				List<List<String>> excelData = parseExcel(url);
				if (excelData.size() > 1) {
					List<String> column = excelData.get(0);
					// 导入的Excel表头
					Map<String, Integer> columnMap = new HashMap<>(8);
					for (int i = 0; i < column.size(); i++) {
						columnMap.put(column.get(i), i);
					}
					// 判断表头是否符合
					String configName = "推荐问法";
					Set<String> dataHeader = Collections.singleton(configName);
					if (!columnMap.keySet().containsAll(dataHeader)) {
						this.getView().showTipNotification("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
						this.getView().hideLoading();
						return;
					}
					// 获得模型信息
					for (int i = 1; i < excelData.size(); i++) {
						int newEntryRow = this.getModel().createNewEntryRow("showconfig_entryentity");
						List<String> rowData = excelData.get(i);
						if (columnMap.containsKey(configName)) {
							this.getModel().setValue("config_name", rowData.get(columnMap.get(configName)), newEntryRow);
						}
						if (columnMap.containsKey("推荐问法简称")) {
							this.getModel().setValue("config_shortname", rowData.get(columnMap.get("推荐问法简称")), newEntryRow);
						}
					}
				}
				this.checkMustInputByEntryEntity("showconfig_entryentity");
				this.getView().showSuccessNotification("导入成功。");
			} catch (Exception e) {
				this.getView().showTipNotification("导入失败！");
			}
		} else if (callbackKey.equalsIgnoreCase("case_collection_import")) {
			try {
				List<List<String>> excelData = parseExcel(url);
				Map<Integer, String> indexMap = new HashMap<>(excelData.size());
				Map<Integer, String> reasonMap = new HashMap<>(excelData.size());
				if (excelData.size() > 1) {
					DynamicObjectCollection entryEntity = getModel().getEntryEntity("caseset_entryentity");
					int size = entryEntity.size();
					List<String> column = excelData.get(0);
					// 导入的Excel表头
					Map<String, Integer> columnMap = new HashMap<>(8);
					for (int i = 0; i < column.size(); i++) {
						columnMap.put(column.get(i), i);
					}
					// 判断表头是否符合
					String question = "用户问题";
					String sql = "期望执行的SQL";
					if (!columnMap.containsKey(question) || !columnMap.containsKey(sql)) {
						this.getView().showTipNotification("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
						this.getView().hideLoading();
						return;
					}
					for (int i = 1; i < excelData.size(); i++) {
						int newEntryRow = this.getModel().createNewEntryRow("caseset_entryentity");
						List<String> rowData = excelData.get(i);
						if (columnMap.containsKey(question)) {
							String excelQuestion = rowData.get(columnMap.get(question));
							// A row with an empty question is dropped before its SQL is checked,
							// so each row collects at most one reason.
							if (excelQuestion.isEmpty()) {
								isSuccess = false;
								indexMap.put(i, "用户问题为空");
								reasonMap.put(i, "用户问题为空；");
								this.getModel().deleteEntryRow("caseset_entryentity", newEntryRow);
								continue;
							}
							this.getModel().setValue("question", rowData.get(columnMap.get(question)), newEntryRow);
						}
						if (columnMap.containsKey(sql)) {
							String expectedSql = rowData.get(columnMap.get(sql));
							String validMsg = sqlCheck(expectedSql);
							// A null or empty message from sqlCheck means the SQL passed.
							if (validMsg == null || validMsg.isEmpty()) {
								this.getModel().setValue("expectedsql", rowData.get(columnMap.get(sql)), newEntryRow);
							} else {
								isSuccess = false;
								indexMap.put(i, String.format("SQL校验错误，错误原因：%s。", validMsg));
								reasonMap.put(i, String.format("期望执行的SQL字段校验错误，错误原因：%s；", validMsg));
								this.getModel().deleteEntryRow("caseset_entryentity", newEntryRow);
							}
						}
					}
				}
				if (isSuccess) {
					this.getView().showSuccessNotification("导入成功。");
				} else {
					String downloadUrl = addErrorReasonColumn(url, indexMap, getFileNameFromUrl(url));
					Map<String, Object> data = new HashMap<>(8);
					data.put("url", downloadUrl);
					data.put("reason", generateFailedReason(reasonMap));
					// Because each row has at most one reason, successRows is the data row count
					// minus failed rows.
					data.put("successRows", excelData.size() - reasonMap.size() - 1);
					data.put("failedRows", reasonMap.size());
					openImportLogForm(data);
				}
			} catch (Exception e) {
				this.getView().showTipNotification("导入失败！");
			}
		} else if (callbackKey.equalsIgnoreCase("semantic_config_import")) {
			try {
				List<List<String>> excelData = parseExcel(url);
				Map<String, Integer> indexMap = new HashMap<>(excelData.size());
				Map<Integer, String> repetitionMap = new HashMap<>(excelData.size());
				if (excelData.size() > 1) {
					DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("field_entryentity");
					// 获得模型信息
					List<String> column = excelData.get(0);
					// 导入的Excel表头
					Map<String, Integer> columnMap = new HashMap<>(8);
					for (int i = 0; i < column.size(); i++) {
						columnMap.put(column.get(i), i);
					}
					// 判断表头是否符合
					String originName = "字段名称";
					String dimension = "维度/指标";
					String fieldName = "主题字段名称";
					if (!columnMap.keySet().containsAll(Arrays.asList(originName, dimension, fieldName))) {
						this.getView().showTipNotification("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
						this.getView().hideLoading();
						return;
					}
					// key: 字段名称+维度/指标 value: excel数据
					Map<String, List<String>> excelDataMap = new HashMap<>(excelData.size());
					for (int i = 1; i < excelData.size(); i++) {
						List<String> rowData = excelData.get(i);
						String nameInFile = rowData.get(columnMap.get(originName));
						String indicatorInFile = "";
						// The key is the field name plus DIMENSION or METRIC. Any other value in
						// the column adds nothing to the key.
						if (rowData.get(columnMap.get(dimension)).equals("维度")) {
							indicatorInFile = "DIMENSION";
						} else if (rowData.get(columnMap.get(dimension)).equals("指标")) {
							indicatorInFile = "METRIC";
						}
						// A third or later occurrence of a key already flagged as duplicate is
						// flagged on its own row.
						if (repetitionMap.containsValue(nameInFile + indicatorInFile)) {
							repetitionMap.put(i, nameInFile + indicatorInFile);
						} else if (excelDataMap.containsKey(nameInFile + indicatorInFile)) {
							repetitionMap.put(indexMap.get(nameInFile + indicatorInFile), nameInFile + indicatorInFile);
							repetitionMap.put(i, nameInFile + indicatorInFile);
							excelDataMap.remove(nameInFile + indicatorInFile);
							indexMap.remove(nameInFile + indicatorInFile);
						} else {
							excelDataMap.put(nameInFile + indicatorInFile, rowData);
							indexMap.put(nameInFile + indicatorInFile, i);
						}
					}
					// toMap throws on a repeated header key, so each entry here must be unique.
					Map<String, String> fieldProperty = Stream.of(
							new Object[][]{
									{"主题字段名称", "field_name"},
									{"字段同义词", "field_synonyms"},
									{"字段描述", "field_desc"},
							}
					).collect(Collectors.toMap(data -> (String) data[0], data -> (String) data[1]));
					for (int i = 0; i < entryEntity.size(); i++) {
						int index = i;
						// Entry rows are matched by the same name-plus-indicator concatenation. A
						// null value in either field throws and ends in the generic failure
						// notice.
						String key = this.getModel().getValue("field_originname", i).toString() + this.getModel().getValue("field_indicator", i).toString();
						if (excelDataMap.containsKey(key)) {
							// Matched keys leave indexMap, so what remains are file rows that
							// matched no entry row.
							indexMap.remove(key);
							List<String> rowData = excelDataMap.get(key);
							// Only columns present in the header are copied. The header check
							// guarantees 主题字段名称.
							fieldProperty.entrySet().stream()
									.filter(entry -> columnMap.containsKey(entry.getKey()))
									.forEach(entry -> this.getModel().setValue(entry.getValue(), rowData.get(columnMap.get(entry.getKey())), index));
						}
					}
				}
				if (!indexMap.isEmpty() || !repetitionMap.isEmpty()) {
					isSuccess = false;
				}
				if (isSuccess) {
					this.getView().showSuccessNotification("导入成功。");
				} else {
					Map<Integer, String> reason = generateReason(indexMap, "字段名称、维度/指标与原数据集不匹配；");
					Map<Integer, String> repeatError = generateRepeatErrorInfo(repetitionMap, "字段名称、维度/指标重复；");
					// The two maps never share a row index, because duplicated rows were removed
					// from indexMap. reason.size() is therefore the failed row count.
					reason.putAll(repeatError);
					String downloadUrl = addErrorReasonColumn(url, reason, getFileNameFromUrl(url));
					Map<String, Object> data = new HashMap<>(8);
					data.put("url", downloadUrl);
					data.put("reason", generateFailedReason(reason));
					data.put("successRows", excelData.size() - reason.size() - 1);
					data.put("failedRows", reason.size());
					openImportLogForm(data);
				}
			} catch (Exception e) {
				this.getView().showTipNotification("导入失败！");
			}
		}
		this.getView().hideLoading();
		// This runs only when no branch returned early after a header mismatch.
		getPageCache().put("import", "complex");
	}

	/**
	 * Inverts row-by-key into row-to-reason. Each row index appears once in indexMap, so toMap
	 * cannot hit a duplicate key.
	 */
	protected static Map<Integer, String> generateReason(Map<String, Integer> indexMap, String reason) {
		return indexMap.entrySet().stream()
				.collect(Collectors.toMap(
						Map.Entry::getValue,
						entry -> reason
				));
	}

	/**
	 * Every flagged row gets the same reason text.
	 */
	protected static Map<Integer, String> generateRepeatErrorInfo(Map<Integer, String> repetitionMap, String reason) {
		return repetitionMap.entrySet().stream()
				.collect(Collectors.toMap(
						Map.Entry::getKey,
						entry -> reason
				));
	}

	protected static String generateFailedReason(Map<Integer, String> reason) {
		// A null or empty map yields an empty string.
		if (reason == null || reason.isEmpty()) {
			return "";
		}
		// The TreeMap lists reasons in row order, whatever order the caller's map uses.
		Map<Integer, String> sortedReason = new TreeMap<>(reason);
		StringBuilder failedReason = new StringBuilder();
		for (Map.Entry<Integer, String> entry : sortedReason.entrySet()) {
			// Index 0 is the header on sheet row 1, so data index i is shown as sheet row i + 1.
			int rowNum = entry.getKey() + 1;
			String reasonText = entry.getValue();
			failedReason.append("表格第")
					.append(rowNum)
					.append("行的")
					.append(reasonText).append("\n");
		}
		// This drops the trailing newline after the last line.
		if (failedReason.length() > 0) {
			failedReason.setLength(failedReason.length() - 1);
		}
		return failedReason.toString();
	}


}
