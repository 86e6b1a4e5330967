/*
 * Drives the agent base-information tab: it validates and prunes entries before save, toggles the
 * enabled flag on selected fallback-config rows, imports fallback-config rows from an uploaded
 * Excel file, and checks query names and comma-separated aliases for duplicates as the user edits
 * them. Saving first passes bizDataValidate, which stops at the first failure and shows its tip on
 * the parent view; blank recommended-query rows are then removed. After a successful save, an
 * announced agent has its fallback keywords written through RecallProxyService. The page-cache key
 * entryEntity_isImportEnd links import and editing: afterUpload sets it to false so
 * propertyChanged skips duplicate checks while rows are filled, and the import's end-message
 * helpers set it back to true.
 */
package kd.ai.chatbi.plugin.agent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.utils.FormUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.RecallProxyService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 基础信息tab
 */
public class AgentBaseInfoFormPlugin extends AbstractFormPlugin implements UploadListener {
    /**
     * Operation keys matched in beforeDoOperation and afterDoOperation; the two toolbar keys set
     * fallbackstatus to 1 or 0 on the selected rows.
     */
    private static final String SAVE = "save";
    private static final String ENABLE = "tb_enable_fallbackconfig";
    private static final String DISABLE = "tb_disable_fallbackconfig";
    private static Log log = LogFactory.getLog(AgentBaseInfoFormPlugin.class);

    private static final String AGENT_PERSONA = "agentpersona";
    private static final String FALLBACK_RESPONSE = "fallbackresponse";
    private static final String DIALOG_PROMPT_TEXT = "dialogprompttext";
    private static final String BASE_INFO_FORM = "cbi_agent_baseinfo";
    /**
     * Splits alias text on either a full-width or an ASCII comma, so "a，b,c" yields a, b and c
     * before trimming.
     */
    private static final String SEPARATOR_REGEX="[，,]";
    /**
     * Looked up from ServiceFactory when each plugin instance is created; afterDoOperation uses it
     * to write the keyword cache for announced agents.
     */
    RecallProxyService recallProxyService = (RecallProxyService) ServiceFactory.getService("RecallProxyService");
    /**
     * Map a changed field key to the entry that holds it; propertyChanged runs a duplicate check
     * only for keys found here, and splits on commas only for the alias key.
     */
    private static final Map<String, String> QUERY_NAME_MAP = new HashMap<>(16);
    private static final Map<String, String> ALIAS_MAP = new HashMap<>(16);

    static {
        QUERY_NAME_MAP.put("queryname", "fallbackconfigentry");
        ALIAS_MAP.put("fallbackalias", "fallbackconfigentry");
    }

    /**
     * Subscribes this plugin to uploads from toolbar advcontoolbarap111, which is what makes
     * beforeUpload and afterUpload run for the fallback-config import.
     */
    @Override
    public void registerListener(EventObject e) {
        Toolbar toolbar111 = this.getControl("advcontoolbarap111");
        toolbar111.addUploadListener(this);
    }

    /**
     * Dispatches on the operation key before the operation runs. A failed save check cancels the
     * operation. The enable and disable keys edit the selected fallback rows in the model and let
     * the operation continue unless nothing was selected.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String opKey = FormUtils.getOpKey(args);

        switch (opKey) {
            case SAVE:
                if (!save(args)) {
                    args.setCancel(true);
                }
                break;
            case ENABLE:
                batchUpdateStatus(args, "fallbackconfigentry", "fallbackstatus", "1");
                break;
            case DISABLE:
                batchUpdateStatus(args, "fallbackconfigentry", "fallbackstatus", "0");
                break;
            default:
                break;
        }
    }

    /**
     * Runs only after a successful save. The agent referenced by agentbaseid is reloaded from
     * cbi_agent_base, and its keywords are rewritten only when its status is announced. When
     * agentbaseid is empty, nothing is written.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String opKey = FormUtils.getOpKey(afterDoOperationEventArgs);
        if (SAVE.equals(opKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // An absent cache key parses as false, because Boolean.parseBoolean(null) returns
            // false; the value is only logged.
            boolean isChangeFallbackCf = Boolean.parseBoolean(this.getPageCache().get("agentBiz_dataModel_isChangeFallbackCf"));
            log.info("beforeDoOperation save field isChangeStatus, isChangeFallbackCf:{}",isChangeFallbackCf);

            DynamicObject agentObjectId = (DynamicObject) this.getModel().getValue("agentbaseid");
            if (agentObjectId != null) {
                // The cast assumes the referenced agent's primary key is a Long.
                Long agentId = (Long) agentObjectId.getPkValue();
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(agentId, "cbi_agent_base");
                // 已发布的Agent，将兜底配置写入关键字缓存
                if ("announced".equals(dynamicObject.get("status"))) {
                    recallProxyService.writeRcommQuestionConfigKeyword(agentId);
                }
            }
        }
    }

    /**
     * Writes status into field name on every selected row of the given entry grid. An empty entry
     * or an empty selection shows a tip and cancels the operation, so nothing changes. Otherwise
     * every selected row is written and one success notice is shown. The grid's selected indexes
     * are used directly as model row indexes.
     */
    private void batchUpdateStatus(BeforeDoOperationEventArgs args, String entityStr, String name, String status) {
        DynamicObjectCollection entityDy = this.getModel().getEntryEntity(entityStr);
        boolean isEmptyEntity = entityDy == null || entityDy.size() == 0;
        if (isEmptyEntity) {
            this.getView().showTipNotification("请选择要执行的数据。");
            args.setCancel(true);
            return;
        }
        EntryGrid rowEntry = this.getView().getControl(entityStr);
        int[] selectRows = rowEntry.getSelectRows();
        if (selectRows == null || selectRows.length == 0) {
            this.getView().showTipNotification("请选择要执行的数据。");
            args.setCancel(true);
            return;
        }
        for (int selectRow : selectRows) {
            this.getModel().setValue(name, status, selectRow);
        }

        this.getView().showSuccessNotification("启用状态更新成功。");
    }

    /**
     * Cancels and returns false when bizDataValidate reports a problem; a true result from that
     * method means the data is invalid. Otherwise removes every entryentity row whose
     * recommendedqueries is blank, so empty recommendation rows are never saved.
     */
    private boolean save(BeforeDoOperationEventArgs args) {
        if (bizDataValidate(args)) {
            args.setCancel(true);
            return false;
        }
        DynamicObjectCollection billEntry = this.getModel().getEntryEntity("entryentity");
        // 倒序删除，避免删除后行号错位
        for (int i = billEntry.size() - 1; i >= 0; i--) {
            DynamicObject dynamicObject = (DynamicObject) billEntry.get(i);
            String recommendedqueries = dynamicObject.getString("recommendedqueries");
            if (StringUtils.isBlank(recommendedqueries)) {
                this.getModel().deleteEntryRow("entryentity", i);
            }
        }

        return true;
    }

    /**
     * Reports whether the current fallbackconfigentry rows differ from an earlier collection. Two
     * empty collections count as unchanged. Exactly one empty collection, or different row counts,
     * count as changed. Non-empty collections of equal size are compared in
     * compareFixedFallbackCfDetails. Any exception is logged and treated as unchanged.
     */
    private boolean isFixedFallbackCf(DynamicObjectCollection fixedFallbackCfEntityOld) {
        try {
            DynamicObjectCollection fixedFallbackCfEntityNew = this.getModel().getEntryEntity("fallbackconfigentry");
            boolean isEmptyEntityOld = fixedFallbackCfEntityOld == null || fixedFallbackCfEntityOld.size() == 0;
            boolean isEmptyEntityNew = fixedFallbackCfEntityNew == null || fixedFallbackCfEntityNew.size() == 0;
            if (isEmptyEntityOld && isEmptyEntityNew) {
                return false;
            }
            if (isEmptyEntityOld) {
                return true;
            }
            if (isEmptyEntityNew) {
                return true;
            }
            if (fixedFallbackCfEntityOld.size() != fixedFallbackCfEntityNew.size()) {
                return true;
            }
            return compareFixedFallbackCfDetails(fixedFallbackCfEntityOld, fixedFallbackCfEntityNew);
        } catch (Exception e) {
            log.error("beforeDoOperation save field isChangeStatus,isFixedFallbackCf error", e);
        }
        return false;
    }

    /**
     * Compares only rows whose questiontype is notExistMeasure. Old rows of that type that have a
     * primary key are indexed by key. Each new row must then have a key and match an indexed old
     * row with identical queryname, fallbackalias and fallbackstatus. A new row without a key
     * counts as a change whatever its type, because the key check comes before the type filter.
     * Example: old row 5 with alias "a" and new row 5 with alias "a,b" return true.
     */
    private boolean compareFixedFallbackCfDetails(DynamicObjectCollection fixedFallbackCfEntityOld, DynamicObjectCollection fixedFallbackCfEntityNew) {
        Map<Long, Map<String, Object>> nameCfMapOld = new HashMap<>(16);
        for (DynamicObject dynamic : fixedFallbackCfEntityOld) {
            Long entryId = (Long) dynamic.getPkValue();
            if (entryId!= null && "notExistMeasure".equals(dynamic.getString("questiontype"))) {
                Map<String, Object> field = new HashMap<>(16);
                field.put("entryId", entryId);
                field.put("queryname", dynamic.getString("queryname"));
                field.put("fallbackalias", dynamic.getString("fallbackalias"));
                field.put("fallbackstatus", dynamic.getString("fallbackstatus"));
                nameCfMapOld.put(entryId, field);
            }
        }
        String nameOld, nameNew;
        String aliasOld, aliasNew;
        String statusOld, statusNew;
        for (DynamicObject dynamic : fixedFallbackCfEntityNew) {
            Long pkValue = (Long) dynamic.getPkValue();
            if (pkValue == null) {
                return true;
            }
            if (!"notExistMeasure".equals(dynamic.getString("questiontype"))) {
                // 仅校验问题类型：查在途指标
                continue;
            }
            Map<String, Object> oldMap = nameCfMapOld.get(pkValue);
            if (oldMap == null || oldMap.isEmpty()) {
                // id在旧数据中不存在，视为有变更
                return true;
            }
            nameOld = (String) oldMap.get("queryname");
            nameNew = dynamic.getString("queryname");
            aliasOld = (String) oldMap.get("fallbackalias");
            aliasNew = dynamic.getString("fallbackalias");
            statusOld = (String) oldMap.get("fallbackstatus");
            statusNew = dynamic.getString("fallbackstatus");
            if (!StringUtils.equals(nameOld, nameNew) || !StringUtils.equals(aliasOld, aliasNew) || !StringUtils.equals(statusOld, statusNew)) {
                // 查询词、别名、状态任一变化即视为有变更
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true when the save must stop, after showing one tip on the parent view. The checks
     * run only when fallbackconfigentry has rows, in this order: every queryname is non-empty,
     * every fallbacktype is non-empty, no queryname repeats, and no alias word repeats. The first
     * failing check ends validation. Example: three rows with one blank queryname filter down to
     * two, so 2 != 3 triggers the first tip.
     */
    private boolean bizDataValidate(BeforeDoOperationEventArgs evt) {

        DynamicObjectCollection fixedFallbackCfEntity = this.getModel().getEntryEntity("fallbackconfigentry");
        boolean isFixedFallbackCfEmpty = fixedFallbackCfEntity == null || fixedFallbackCfEntity.size() == 0;
        if (!isFixedFallbackCfEmpty) {
            List<DynamicObject> querynameList = (List<DynamicObject>) (fixedFallbackCfEntity.stream().filter(item -> StringUtils.isNotEmpty(item.getString("queryname"))).collect(Collectors.toList()));
            if (fixedFallbackCfEntity.size() != querynameList.size()) {
                this.getView().getParentView().showTipNotification("【兜底配置】查询词不能为空");
                return true;
            }
            List<DynamicObject> fallbacktypeList = (List<DynamicObject>) (fixedFallbackCfEntity.stream().filter(item -> StringUtils.isNotEmpty(item.getString("fallbacktype"))).collect(Collectors.toList()));
            if (fixedFallbackCfEntity.size() != fallbacktypeList.size()) {
                this.getView().getParentView().showTipNotification("【兜底配置】回复方式不能为空");
                return true;
            }

            if (checkFieldDuplicated("queryname", "【兜底配置】查询词", fixedFallbackCfEntity)) {
                return true;
            }

            if (checkSplitNameDuplicated("fallbackalias", "【兜底配置】口语化别名", fixedFallbackCfEntity)) {
                return true;
            }
        }


        return false;

    }

    /**
     * Finds exact repeats of a field across entry rows and reports them with 1-based row numbers.
     * The TreeSet in map keeps every row for a value in ascending order. repeatedName keeps each
     * repeated value once, in the order its second occurrence appears. Values are not trimmed, and
     * empty ones are skipped. Example: values a, b, a on rows 1 to 3 give 【a】：第1，3行. Returns true
     * after showing the tip on the parent view.
     */
    private boolean checkFieldDuplicated(String fieldKey, String fieldName, DynamicObjectCollection entry) {
        Map<String, TreeSet<Integer>> map = new HashMap<>(entry.size());
        List<String> repeatedName = new ArrayList<>(entry.size());
        DynamicObject row;
        String name;
        if (!entry.isEmpty()) {
            for (int i = 0; i < entry.size(); i++) {
                row = (DynamicObject) entry.get(i);
                name = row.getString(fieldKey);
                if (!kd.bos.util.StringUtils.isEmpty(name)) {
                    if (map.containsKey(name)) {
                        TreeSet<Integer> treeSet = map.get(name);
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
        }

        if (!repeatedName.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String string : repeatedName) {
                TreeSet<Integer> treeSet = map.get(string);
                sb.append(String.format("【%s】：", string));
                sb.append("第");
                sb.append(treeSet.stream().map(Object::toString).collect(Collectors.joining("，")));
                sb.append("行\r\n");
            }
            // Removes only the last character, the final \n, from the joined lines.
            String indexStr = sb.substring(0, sb.length() - 1);
            getView().getParentView().showTipNotification(String.format("%s不允许重复，以下是重复的字段：：\r\n%s", fieldName, indexStr));
            return true;
        }
        return false;
    }

    /**
     * Checks that no comma-separated word appears twice anywhere in the field, whether within one
     * row or across rows. A word seen before, in an earlier row or earlier in the same row, is
     * recorded as repeated and its row number is appended. Returns false for an empty entry or
     * when no repeat is found. Otherwise shows one tip on the parent view and returns true.
     */
    private boolean checkSplitNameDuplicated(String fieldKey, String fieldName, DynamicObjectCollection entry) {
        if (entry.isEmpty()) {
            return false;
        }

        // 全局唯一词语集合，用于检测词语在表内的重复情况
        Set<String> allWords = new HashSet<>(16);
        // 重复的词语
        Set<String> repeatedWords = new HashSet<>(16);
        // 词语与行号的映射
        Map<String, List<Integer>> wordToRowMap = new HashMap<>(16);

        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = (DynamicObject) entry.get(i);
            String name = row.getString(fieldKey);
            if (!kd.bos.util.StringUtils.isEmpty(name)) {
                String[] words = name.split(SEPARATOR_REGEX);
                for (String word : words) {
                    word = word.trim();
                    if (!word.isEmpty()) {
                        if (allWords.contains(word)) {
                            repeatedWords.add(word);
                            // wordToRowMap.get is non-null here, because every word added to
                            // allWords was put into the map at the same time.
                            wordToRowMap.get(word).add(i + 1);
                        } else {
                            allWords.add(word);
                            wordToRowMap.put(word, new ArrayList<>(Collections.singletonList(i + 1)));
                        }
                    }
                }

                // 校验每行内的词语重复
                Set<String> rowWords = new HashSet<>(16);
                // This second pass repeats the within-row check, so a word repeated in one row
                // gets that row number appended again; the HashSet below collapses the copies.
                // Example: row 1 "a,b" and row 2 "b，b" give b the rows 1,2,2,2, which are reported
                // as 1 and 2.
                for (String word : words) {
                    word = word.trim();
                    if (!word.isEmpty()) {
                        if (rowWords.contains(word)) {
                            repeatedWords.add(word);
                            wordToRowMap.get(word).add(i + 1);
                        } else {
                            rowWords.add(word);
                        }
                    }
                }
            }
        }

        if (repeatedWords.isEmpty()) {
            return false;
        }

        StringBuilder sb = new StringBuilder();
        // Words and row numbers are listed in HashSet iteration order, which is not defined to be
        // sorted.
        for (String word : repeatedWords) {
            List<Integer> rows = wordToRowMap.get(word);
            // 用于去重行号
            Set<Integer> uniqueRows = new HashSet<>(rows);
            sb.append(String.format("【%s】：", word));
            sb.append("第");
            sb.append(uniqueRows.stream().map(Object::toString).collect(Collectors.joining("，")));
            sb.append("行\r\n");
        }
        String indexStr = sb.substring(0, sb.length() - 1);
        getView().getParentView().showTipNotification(String.format("%s中的词不允许重复，以下是重复的字段：\r\n%s", fieldName, indexStr));
        return true;
    }

    /**
     * Shows a loading mask for the import; afterUpload or the end-message helpers hide it.
     */
    @Override
    public void beforeUpload(BeforeUploadEvent evt) {
        UploadListener.super.beforeUpload(evt);
        this.getView().showLoading(new LocaleString("正在导入数据，请稍后..."));
    }

    /**
     * Handles the finished upload. Only the first returned URL is read, and only the callback key
     * fallbackconfig_import, in any letter case, starts the import. The import flag is set to
     * false first, so propertyChanged holds off duplicate checks while rows are filled. An
     * exception escaping the import shows a failure tip, hides the mask and resets the flag
     * through setEndMessage.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        UploadListener.super.afterUpload(evt);
        String callbackKey = evt.getCallbackKey();
        String url = (String) evt.getUrls()[0];
        this.getPageCache().put("entryEntity_isImportEnd", "false");
        try {
            if ("fallbackconfig_import".equalsIgnoreCase(callbackKey)) {
                handleFallbackConfigImport(url);
            }
        } catch (Exception e) {
            setEndMessage("导入失败！");
            log.error("AgentBizDataPlugin.afterUpload error", e);
            return;
        }
        this.getView().hideLoading();
    }

    /**
     * Ends an import with a tip notification: it hides the loading mask and sets
     * entryEntity_isImportEnd to true so live duplicate checks resume.
     */
    private void setEndMessage(String endMessage) {
        this.getView().hideLoading();
        this.getView().showTipNotification(endMessage);
        this.getPageCache().put("entryEntity_isImportEnd", "true");
    }

    /**
     * Imports fallback-config rows from the Excel file at url, treating the first parsed row as
     * headers. Headers are mapped to column indexes by their text, so column order is free, but
     * all six required headers must be present; a repeated header keeps its last index. Each later
     * row is validated, converted to codes and appended as a new fallbackconfigentry row. Invalid
     * rows are skipped and their numbers collected. Parse errors and header mismatches end the
     * import with a tip before any row is added.
     */
    private void handleFallbackConfigImport(String url) {
        //excel表头与列索引的映射
        Map<String, Integer> columnMap = new HashMap<String, Integer>(16);
        List<List<String>> excelData;
        try {
            //解析excel
            excelData = CbiAgentDataConfigFormPlugin.parseExcel(url);
            //校验共性异常
            if (excelData.size() == 0) {
                setEndMessage("excel无数据，无法导入。");
                return;
            }
            List<String> column = excelData.get(0);
            for (int row = 0; row < column.size(); row++) {
                columnMap.put(column.get(row), row);
            }
            if (!columnMap.containsKey("问题类型") || !columnMap.containsKey("查询词") || !columnMap.containsKey("口语化别名") || !columnMap.containsKey("回复方式") || !columnMap.containsKey("固定回复文案/Prompt配置") || !columnMap.containsKey("启用状态")) {
                setEndMessage("上传文件表头与预期表头结构无法完全匹配，请修改后重新上传。");
                return;
            }
        } catch (Exception e) {
            setEndMessage("导入失败！");
            log.error("AgentBizDataPlugin.afterUpload handleFallbackConfigImport error", e);
            return;
        }

        List<Integer> errorImport1 = new ArrayList<>(16);
        List<Integer> errorImport2 = new ArrayList<>(16);
        List<Integer> errorImport3 = new ArrayList<>(16);
        int success = 0;
        // Reported row numbers are i + 1, the 1-based position in the parsed list with the header
        // counted as 1. Each row is checked for question type, then query name, then reply type. A
        // row lands in at most one error list, because each failure moves on to the next row. A
        // row shorter than a required column index makes get throw; that exception is not caught
        // here and reaches afterUpload's handler, leaving rows already added in place.
        for (int i = 1; i < excelData.size(); i++) {
            List<String> rowData = excelData.get(i);
            // Display labels for question type become the stored codes notExistMeasure, persona
            // and simpleChat; any other label is an error.
            String questiontype = rowData.get(columnMap.get("问题类型"));
            String queryname = rowData.get(columnMap.get("查询词"));
            String fallbacktype = rowData.get(columnMap.get("回复方式"));
            if (StringUtils.isEmpty(questiontype)) {
                errorImport1.add(i + 1);
                continue;
            } else if ("查在途指标（查数超范围）".equals(questiontype)){
                questiontype = "notExistMeasure";
            } else if ("人设".equals(questiontype)){
                questiontype = "persona";
            } else if ("闲聊".equals(questiontype)){
                questiontype = "simpleChat";
            } else {
                errorImport1.add(i + 1);
                continue;
            }
            if (StringUtils.isEmpty(queryname)) {
                errorImport2.add(i + 1);
                continue;
            }
            if (StringUtils.isEmpty(fallbacktype)) {
                errorImport3.add(i + 1);
                continue;
            } else if("模型处理".equals(fallbacktype)) {
                fallbacktype = "modelProcessing";
            } else if ("固定回复".equals(fallbacktype)){
                fallbacktype = "fixedReply";
            }
            else {
                errorImport3.add(i + 1);
                continue;
            }
            //新增行
            int newEntryRow = this.getModel().createNewEntryRow("fallbackconfigentry");
            String fallbackalias = rowData.get(columnMap.get("口语化别名"));
            String fixedfallback = rowData.get(columnMap.get("固定回复文案/Prompt配置"));
            this.getModel().setValue("questiontype", questiontype, newEntryRow);
            this.getModel().setValue("queryname", queryname, newEntryRow);
            this.getModel().setValue("fallbackalias", fallbackalias, newEntryRow);
            this.getModel().setValue("fallbacktype", fallbacktype, newEntryRow);
            this.getModel().setValue("fixedfallback", fixedfallback, newEntryRow);
            // Only the exact label for yes enables the row; a blank or any other value stores 0.
            String status = "是".equals(rowData.get(columnMap.get("启用状态")))?"1":"0";
            this.getModel().setValue("fallbackstatus", status, newEntryRow);
            success++;
        }
        //导入结果
        if (errorImport1.size() > 0 || errorImport2.size() > 0 || errorImport3.size() > 0) {
            String error = "部分导入成功，以下excel序号的配置导入有异常:\r\n";
            error += errorImport1.size() > 0 ? String.format("问题类型为空或者不正确，序号【%s】\r\n", errorImport1.stream().map(Object::toString).collect(Collectors.joining(","))) : "";
            error += errorImport2.size() > 0 ? String.format("查询词为空，序号【%s】\r\n", errorImport2.stream().map(Object::toString).collect(Collectors.joining(","))) : "";
            error += errorImport3.size() > 0 ? String.format("回复方式为空或者不正确，序号【%s】\r\n", errorImport3.stream().map(Object::toString).collect(Collectors.joining(","))) : "";
            setEndMessage(error);
        } else {
            // With no errors every data row was added, so success equals excelData.size() - 1 and
            // the success notice is shown. A file with only a header row imports 0 rows by this
            // path.
            String endMessage = success == excelData.size() - 1 ? String.format("成功导入%s条数据。", success) : String.format("成功导入%s条数据，部分excel数据未满足条件自动跳过。", success);
            if (success == excelData.size() - 1) {
                setEndMessageSuccess(endMessage);
            } else {
                setEndMessage(endMessage);
            }
        }
    }

    /**
     * Same as setEndMessage, except that it shows a success notification: it hides the mask and
     * sets the import flag back to true.
     */
    private void setEndMessageSuccess(String endMessage) {
        this.getView().hideLoading();
        this.getView().showSuccessNotification(endMessage);
        this.getPageCache().put("entryEntity_isImportEnd", "true");
    }

    /**
     * Reacts to field edits. A recommendedqueries edit is written back trimmed at the changed row.
     * While the import flag is false, the duplicate checks are skipped. Otherwise a queryname edit
     * is checked as one whole value, and a fallbackalias edit is checked word by word against the
     * other rows.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs evt) {
        //字段内容修改
        super.beforePropertyChanged(evt);
        String name = evt.getProperty().getName();

        if ("recommendedqueries".equals(name)) {
            // Only the first entry of the change set supplies the row index.
            int index = evt.getChangeSet()[0].getRowIndex();
            Object changeValue = this.getModel().getValue(name, index);
            String userChangeValue = changeValue == null ? null : changeValue.toString().trim();
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            if (entryentity.size() > 0) {
                this.getModel().setValue("recommendedqueries", userChangeValue, index);
            }
        }
        String importStatus = this.getPageCache().get("entryEntity_isImportEnd");
        if (StringUtils.isNotEmpty(importStatus) && "false".equals(importStatus)) {
            return;
        }
        String fieldKey = evt.getProperty().getName();
        if (QUERY_NAME_MAP.get(fieldKey) != null) {
            checkFieldNameDuplicated(evt, fieldKey, "查询词", QUERY_NAME_MAP.get(fieldKey), false);
            return;
        } else if (ALIAS_MAP.get(fieldKey) != null) {
            checkFieldNameDuplicated(evt, fieldKey, "口语化别名", ALIAS_MAP.get(fieldKey), true);
            return;
        }
    }

    /**
     * Shows a tip when the edited value clashes with words in other rows or repeats a word within
     * itself. It only notifies and leaves the value in the model. Values in other rows are always
     * split on commas and trimmed, while the new value is split only when needSeparation is true.
     * Example: another row's query name "a,b" clashes with a new query name "a", but not with
     * "a,c", since that value is compared whole. Exceptions are logged and shown as an error
     * notification.
     */
    private void checkFieldNameDuplicated(PropertyChangedArgs evt, String fieldKey, String fieldName, String entry, boolean needSeparation) {
        try {
            DynamicObjectCollection fields = this.getModel().getEntryEntity(entry);
            String newValue = (String) evt.getChangeSet()[0].getNewValue();
            if (StringUtils.isEmpty(newValue) || StringUtils.isEmpty(newValue.trim())) {
                return;
            }
            EntryGrid entFieldEntry = this.getView().getControl(entry);
            int[] selectRows = entFieldEntry.getSelectRows();
            if (selectRows == null || selectRows.length == 0) {
                return;
            }
            // The current row is the first selected grid row, not the change-set row, so "other
            // rows" means every row except the first selected one.
            int selectRow = selectRows[0];
            String[] newNameSegments;
            // 除当前行外其他行已有的词语集合
            Set<String> oldNameWords = new HashSet<>(16);
            for (int i = 0; i < fields.size(); i++) {
                DynamicObject field = (DynamicObject) fields.get(i);
                if (i != selectRow && !StringUtils.isEmpty(field.getString(fieldKey))) {
                    String[] words = field.getString(fieldKey).split(SEPARATOR_REGEX);
                    for (String word : words) {
                        oldNameWords.add(word.trim());
                    }
                }
            }
            if (!needSeparation) {
                newNameSegments = new String[]{newValue};
            } else {
                newNameSegments = newValue.split(SEPARATOR_REGEX);
            }
            // 用于检测分割后新名称中的重复词语
            Set<String> newNameSet = new HashSet<>(16);
            Set<String> duplicateWords = new HashSet<>(16);
            for (String segment : newNameSegments) {
                String trimmed = segment.trim();
                if (!trimmed.isEmpty()) {
                    if (!newNameSet.add(trimmed)) {
                        duplicateWords.add(trimmed);
                    }
                }
            }
            // Self-repeats are reported all at once, joined by 、, and the cross-row check is then
            // skipped. Example: "a，b,a" reports a.
            if (!duplicateWords.isEmpty()) {
                this.getView().showTipNotification(String.format("【%s】中存在重复的字段名称【%s】，请修改", fieldName, String.join("、", duplicateWords)));
                return;
            }
            checkDuplicates(oldNameWords, newNameSegments, fieldName);
        } catch (Exception e) {
            log.error("字段名重复校验失败 dataSourceForm checkFieldNameDuplicated", e);
            this.getView().showErrorNotification("字段名重复校验失败，请联系管理员");
        }
    }

    /**
     * Walks the new segments in order and shows a tip for the first one found among the other
     * rows' words, then stops, so each edit reports at most one clash.
     */
    private void checkDuplicates(Set<String> oldNameWords, String[] newNameSegments, String fieldName) {
        // 检查分割后的新名称中的词语是否与旧名称中的词语重复
        for (String newName : newNameSegments) {
            String trimmed = newName.trim();
            if (oldNameWords.contains(trimmed)) {
                this.getView().showTipNotification(String.format("【%s】中存在重复的字段名称【%s】，请修改", fieldName, trimmed));
                return;
            }
        }
    }

}
