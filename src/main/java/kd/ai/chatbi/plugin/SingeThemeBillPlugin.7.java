package kd.ai.chatbi.plugin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import kd.ai.chatbi.common.entity.DataCaseSetEntryDTO;
import kd.ai.chatbi.common.entity.DataShowConfigEntryDTO;
import kd.ai.chatbi.service.SingleThemeService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class SingeThemeBillPlugin extends AbstractFormPlugin implements ClickListener,
        AfterF7SelectListener, BeforeF7SelectListener, UploadListener,
        RowClickEventListener, CellClickListener {

    /**
     * 校验主题字段名称
     */
    private boolean checkFieldName(boolean isEmpty) {
        // In multi-dataset mode this method passes without reading any rows.
        if (!isSingleData()) {
            return true;
        }
        DynamicObjectCollection rows = getModel().getEntryEntity("field_entryentity");
        Map<String, TreeSet<Integer>> map = new HashMap<>(rows.size());
        Map<String, String> compareMap = new HashMap<>();
        List<String> repeatedName = new ArrayList<>(rows.size());
        List<String> fieldNames = new ArrayList<>(rows.size());
        if (rows != null && !rows.isEmpty()) {
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject) rows.get(i);
                String name = row.getString("field_name");
                if (StringUtils.isEmpty(name)) {
                    continue;
                }
                if (!Pattern.matches("^[a-zA-Z0-9_.\\u4e00-\\u9fa5]+$", name)) {
                    fieldNames.add(name);
                }
                // Duplicate names match case-insensitively. compareMap maps each upper-cased name
                // to the first spelling seen, and map stores row numbers under that first
                // spelling. Row numbers are 1-based and include skipped blank rows, so "Amount",
                // "", "AMOUNT" gives 【Amount】：第1，3行.
                if (compareMap.containsKey(name.toUpperCase())) {
                    String originName = compareMap.get(name.toUpperCase());
                    TreeSet<Integer> treeSet = map.get(originName);
                    treeSet.add(i + 1);
                    if (!repeatedName.contains(originName)) {
                        repeatedName.add(originName);
                    }
                } else {
                    TreeSet<Integer> treeSet = new TreeSet<>();
                    treeSet.add(i + 1);
                    map.put(name, treeSet);
                    compareMap.put(name.toUpperCase(), name);
                }
            }
        }
        // 校验主题字段名称是否重复
        if (!repeatedName.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String name : repeatedName) {
                TreeSet<Integer> treeSet = map.get(name);
                sb.append(String.format("【%s】：", name));
                sb.append("第");
                sb.append(treeSet.stream().map(Object::toString).collect(Collectors.joining("，")));
                sb.append("行\r\n");
            }
            // Drops only the final character, the "\n" of the last line, before the message is
            // shown.
            String indexStr = sb.substring(0, sb.length() - 1);
            getView().showTipNotification("主题字段名称不允许重复，以下是重复的字段：\r\n" + indexStr);
            return false;
        }
        String isEnd = getView().getPageCache().get("singeTheme_add_dataSetField_end");
        // 校验字段名称是否满足正则
        if (!fieldNames.isEmpty() && (StringUtils.isEmpty(isEnd) || "true".equalsIgnoreCase(isEnd))) {
            StringBuilder sb = new StringBuilder();
            for (String name : fieldNames) {
                sb.append(String.format("【%s】", name));
            }
            getView().showTipNotification("主题字段名称仅支持大小写英文字母、汉字、数字、下划线和小数点，以下主题字段名称不符合要求，请重新修改：\r\n" + sb);
            return false;
        }
        return true;
    }

    /**
     * 校验字段同义词不能重复
     */
    private boolean checkFieldSynonyms() {
        if (!isSingleData()) {
            return true;
        }
        DynamicObjectCollection rows = getModel().getEntryEntity("field_entryentity");
        Map<String, TreeSet<Integer>> map = new HashMap<>();
        List<String> repeatedName = new ArrayList<>();
        if (rows != null && !rows.isEmpty()) {
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject) rows.get(i);
                String synonyms = row.getString("field_synonyms");
                if (!StringUtils.isEmpty(synonyms)) {
                    // 替换英文逗号
                    synonyms = synonyms.replace(",", "，");
                    String[] split = synonyms.split("，");
                    for (String s : split) {
                        if (StringUtils.isEmpty(s)) {
                            continue;
                        }
                        if (map.containsKey(s)) {
                            TreeSet<Integer> treeSet = map.get(s);
                            treeSet.add(i + 1);
                            if (!repeatedName.contains(s)) {
                                repeatedName.add(s);
                            }
                        } else {
                            TreeSet<Integer> treeSet = new TreeSet<>();
                            treeSet.add(i + 1);
                            map.put(s, treeSet);
                        }
                    }
                }
            }
        }
        // 校验字段同义词是否重复
        if (!repeatedName.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String name : repeatedName) {
                TreeSet<Integer> treeSet = map.get(name);
                sb.append(String.format("【%s】：", name));
                sb.append("第");
                sb.append(treeSet.stream().map(Object::toString).collect(Collectors.joining("，")));
                sb.append("行\r\n");
            }
            String indexStr = sb.substring(0, sb.length() - 1);
            // The two substrings together remove the trailing "\r\n" of the last line.
            indexStr = indexStr.substring(0, indexStr.length() - 1);
            getView().showTipNotification("字段同义词不允许重复，以下是重复的字段：\r\n" + indexStr);
            return false;
        }
        return true;
    }

    /**
     * 校验业务名词不能重复
     */
    private boolean checkBusinessName() {
        DynamicObjectCollection rows = getModel().getEntryEntity("business_entryentity");
        Map<String, TreeSet<Integer>> map = new HashMap<>(rows.size());
        List<String> repeatedName = new ArrayList<>(rows.size());
        if (rows != null && !rows.isEmpty()) {
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject) rows.get(i);
                String name = row.getString("business_name");
                if (StringUtils.isEmpty(name)) {
                    continue;
                }
                // Business names are compared exactly and case-sensitively, unlike field names.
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
        // 校验业务名词是否重复
        if (!repeatedName.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String name : repeatedName) {
                TreeSet<Integer> treeSet = map.get(name);
                sb.append(String.format("【%s】：", name));
                sb.append("第");
                sb.append(treeSet.stream().map(Object::toString).collect(Collectors.joining("，")));
                sb.append("行\r\n");
            }
            String indexStr = sb.substring(0, sb.length() - 1);
            getView().showTipNotification("业务名词不允许重复，以下是重复的字段：\r\n" + indexStr);
            return false;
        }
        return true;
    }

    /**
     * 校验所有单据体的必填字段
     */
    private boolean checkAllEntryEntityMustInput() {
        List<String> allEntry = Arrays.asList(
                "business_entryentity", "showconfig_entryentity",
                "prompt_entryentity");
        // reduce consumes every element, so all three entries are checked and each failing one
        // shows its own tip, not just the first. The list is never empty, so get() always has a
        // value.
        return allEntry.stream().map(this::checkMustInputByEntryEntity)
                .reduce((a, b) -> a && b).get();
    }

    private boolean checkMustInputByEntryEntity(String entryEntity) {
        switch (entryEntity) {
            case "business_entryentity":
                return checkMustInput(entryEntity, Collections.singletonMap("business_name", "业务名词"));
            case "showconfig_entryentity":
                return checkMustInput(entryEntity, Collections.singletonMap("config_name", "推荐问法"));
            case "prompt_entryentity":
                // The field is the same in both modes; only the label in the tip differs.
                if (isSingleData()) {
                    return checkMustInput(entryEntity, Collections.singletonMap("prompt_name_tag", "业务提示语"));
                } else {
                    return checkMustInput(entryEntity, Collections.singletonMap("prompt_name_tag", "业务规则"));
                }
            default:
                // do nothing
        }

        return true;
    }

    /**
     * Counts empty rows per label and shows one tip per label. For example, three rows with an
     * empty business_name give 请按要求填写"业务名词(3)". A single empty row shows the label without a
     * count.
     */
    private boolean checkMustInput(String entryEntity, Map<String, String> fieldProp) {
        DynamicObjectCollection rows = getModel().getEntryEntity(entryEntity);
        Map<String, Integer> emptyField = new HashMap<>(8);
        if (rows != null && !rows.isEmpty()) {
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject) rows.get(i);
                fieldProp.forEach((prop, name) -> {
                    if (StringUtils.isEmpty(row.getString(prop))) {
                        int emptyCount = emptyField.getOrDefault(name, 0) + 1;
                        emptyField.put(name, emptyCount);
                    }
                });
            }
        }
        if (!emptyField.isEmpty()) {
            emptyField.forEach((fieldName, count) -> {
                if (count == 1) {
                    getView().showTipNotification(String.format("请按要求填写\"%s\"", fieldName));
                } else {
                    getView().showTipNotification(String.format("请按要求填写\"%s(%s)\"", fieldName, count));
                }
            });
            return false;
        }

        return true;
    }

    /**
     * 校验业务名词同义词不能重复
     */
    private boolean checkBusinessSynonyms() {
        DynamicObjectCollection rows = getModel().getEntryEntity("business_entryentity");
        Map<String, TreeSet<Integer>> map = new HashMap<>();
        List<String> repeatedName = new ArrayList<>();
        if (rows != null && !rows.isEmpty()) {
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject) rows.get(i);
                String synonyms = row.getString("business_synonyms");
                if (!StringUtils.isEmpty(synonyms)) {
                    // 替换英文逗号
                    synonyms = synonyms.replace(",", "，");
                    String[] split = synonyms.split("，");
                    for (String s : split) {
                        if (StringUtils.isEmpty(s)) {
                            continue;
                        }
                        if (map.containsKey(s)) {
                            TreeSet<Integer> treeSet = map.get(s);
                            treeSet.add(i + 1);
                            if (!repeatedName.contains(s)) {
                                repeatedName.add(s);
                            }
                        } else {
                            TreeSet<Integer> treeSet = new TreeSet<>();
                            treeSet.add(i + 1);
                            map.put(s, treeSet);
                        }
                    }
                }
            }
        }
        // 校验业务名词同义词是否重复
        if (!repeatedName.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String name : repeatedName) {
                TreeSet<Integer> treeSet = map.get(name);
                sb.append(String.format("【%s】：", name));
                sb.append("第");
                sb.append(treeSet.stream().map(Object::toString).collect(Collectors.joining("，")));
                sb.append("行\r\n");
            }
            String indexStr = sb.substring(0, sb.length() - 1);
            indexStr = indexStr.substring(0, indexStr.length() - 1);
            getView().showTipNotification("业务名词同义词不允许重复，以下是重复的字段：\r\n" + indexStr);
            return false;
        }
        return true;
    }

    /**
     * 校验多数据集中指标字段名称唯一及字段名称格式
     */
    private boolean checkMultiDataSet() {
        // [字段，数据集]
        Map<String, TreeSet<String>> map = new HashMap<>();
        Map<String, String> compareMap = new HashMap<>();
        List<String> repeatedName = new ArrayList<>();
        DynamicObjectCollection dataSetRows = getModel().getEntryEntity("dataset_entryentity");
        // [数据集id，数据集名称]
        Map<Long, String> dataSetMap = new HashMap<>();
        dataSetRows.forEach(r -> {
            // Values are stored already wrapped in 【】, so they serve directly as dataset names in
            // messages and as fieldNameMap keys. A later row with the same datasetid overwrites
            // the earlier name.
            String s = dataSetMap.put(r.getLong("datasetid"), "【" + r.getString("dataset_name") + "】");
        });
        DynamicObjectCollection fieldRows = getModel().getEntryEntity("field_entryentity");
        // 数据集，name list
        Map<String, List<String>> fieldNameMap = new HashMap<>(16);
        for (int i = 0; i < fieldRows.size(); i++) {
            DynamicObject row = (DynamicObject) fieldRows.get(i);
            long dataSetId = row.getLong("field_datasetid");
            String name = row.getString("field_name");
            // Only null names are skipped here. An empty name fails the pattern, which needs at
            // least one character, and is reported as invalid.
            if (name == null) {
                continue;
            }
            if (!Pattern.matches("^[a-zA-Z0-9_.\\u4e00-\\u9fa5]+$", name)) {
                if (fieldNameMap.containsKey(dataSetMap.get(dataSetId))) {
                    List<String> nameList = fieldNameMap.get(dataSetMap.get(dataSetId));
                    nameList.add(name);
                    fieldNameMap.put(dataSetMap.get(dataSetId), nameList);
                } else {
                    List<String> nameList = new ArrayList<>(16);
                    nameList.add(name);
                    fieldNameMap.put(dataSetMap.get(dataSetId), nameList);
                }
            }
            // Only METRIC fields must be unique, compared case-insensitively across all datasets.
            // The TreeSet sorts dataset names and holds each once.
            if (row.getString("field_indicator").equals("METRIC")) {
                if (compareMap.containsKey(name.toUpperCase())) {
                    String originName = compareMap.get(name.toUpperCase());
                    TreeSet<String> treeSet = map.get(originName);
                    treeSet.add(dataSetMap.get(dataSetId));
                    if (!repeatedName.contains(originName)) {
                        repeatedName.add(originName);
                    }
                } else {
                    TreeSet<String> treeSet = new TreeSet<>();
                    treeSet.add(dataSetMap.get(dataSetId));
                    map.put(name, treeSet);
                    compareMap.put(name.toUpperCase(), name);
                }
            }
        }
        // 校验同名指标
        if (!repeatedName.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String name : repeatedName) {
                TreeSet<String> treeSet = map.get(name);
                sb.append(String.format("【%s】：", name));
                sb.append("在");
                int temp = 0;
                // Joins dataset names with "、" between them and "和" before the last one:
                // {【A】,【B】,【C】} gives 在【A】、【B】和【C】中存在.
                for (String treeStr : treeSet) {
                    if (temp == treeSet.size() - 1) {
                        sb.append("和");
                    } else if (temp != 0) {
                        sb.append("、");
                    }
                    temp++;
                    sb.append(treeStr);
                }
                sb.append("中存在\r\n");
            }
            String indexStr = sb.substring(0, sb.length() - 1);
            getView().showTipNotification("指标类型的字段在同一个主题内的字段名称需要唯一，请修改以下重复的主题字段名：\r\n" + indexStr);
            return false;
        }
        // 校验字段名称是否满足正则
        if (!fieldNameMap.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            fieldNameMap.forEach((dataSetName, names) -> {
                sb.append("数据集").append(dataSetName).append("，字段名称：");
                sb.append(names.stream().map(Object::toString).collect(Collectors.joining("、")));
                sb.append("\r\n");
            });
            // Removes the trailing "\r\n" of the last dataset line.
            String invalidFieldNames = sb.substring(0, sb.length() - 2);
            getView().showTipNotification("主题字段名称仅支持大小写英文字母、汉字、数字、下划线和小数点，以下主题字段名称不符合要求，请重新修改：\r\n" + invalidFieldNames);
            return false;
        }
        return true;
    }

    /**
     * 删除业务名词中的空行
     */
    private void checkBusinessBlankEntry() {
        DynamicObjectCollection rows = getModel().getEntryEntity("business_entryentity");
        if (rows != null && !rows.isEmpty()) {
            List<Integer> indexList = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject) rows.get(i);
                String name = row.getString("business_name");
                String synonyms = row.getString("business_synonyms");
                String desc = row.getString("business_desc");
                // A row counts as blank only when all three fields are empty. Any filled field
                // keeps the row.
                if (StringUtils.isEmpty(name)
                        && StringUtils.isEmpty(synonyms)
                        && StringUtils.isEmpty(desc)) {
                    indexList.add(i);
                }
            }
            // Indexes are collected in ascending order and deleted in one call, so they all refer
            // to positions before any deletion.
            if (CollectionUtils.isNotEmpty(indexList)) {
                getModel()
                        .deleteEntryRows("business_entryentity",
                                indexList.stream().mapToInt(i -> i).toArray());
            }
        }
    }

    /**
     * 删除业务提示语中的空行
     */
    private void checkPromptBlankEntry() {
        DynamicObjectCollection rows = getModel().getEntryEntity("prompt_entryentity");
        if (rows != null && !rows.isEmpty()) {
            // 待删除的空行索引
            List<Integer> indexList = new ArrayList<>(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject) rows.get(i);
                String name = row.getString("prompt_name_tag");
                // A row counts as blank only when both the tag and the question tag are empty.
                String questionTag = row.getString("prompt_question_tag");
                if (StringUtils.isEmpty(name)
                        && StringUtils.isEmpty(questionTag)) {
                    indexList.add(i);
                }
            }
            if (CollectionUtils.isNotEmpty(indexList)) {
                getModel()
                        .deleteEntryRows("prompt_entryentity",
                                indexList.stream().mapToInt(i -> i).toArray());
            }
        }
    }

    /**
     * 删除推荐问法中的空行
     */
    private void checkShowConfigBlankEntry() {
        DynamicObjectCollection rows = getModel().getEntryEntity("showconfig_entryentity");
        if (rows != null && !rows.isEmpty()) {
            // 待删除的空行索引
            List<Integer> indexList = new ArrayList<>(rows.size());
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = (DynamicObject) rows.get(i);
                String name = row.getString("config_name");
                String shortname = row.getString("config_shortname");
                // A row counts as blank only when both the name and the short name are empty.
                if (StringUtils.isEmpty(name) && StringUtils.isEmpty(shortname)) {
                    indexList.add(i);
                }
            }
            if (CollectionUtils.isNotEmpty(indexList)) {
                getModel()
                        .deleteEntryRows("showconfig_entryentity",
                                indexList.stream().mapToInt(i -> i).toArray());
            }
        }
    }

    /**
     * 检查主题数据集状态
     */
    private boolean checkDataSetStatus() {
        if (isSingleData()) {
            // Single-dataset mode reads the header sync status. Only "1" counts as ready.
            String syncStatus = (String) getModel().getValue("syncstatus");
            return syncStatus.equals("1");
        } else {
            DynamicObjectCollection rows = getModel().getEntryEntity("dataset_entryentity");
            if (rows != null && !rows.isEmpty()) {
                // Every dataset row must have status "1". With no dataset rows, the theme counts
                // as not ready.
                return rows.stream().allMatch(r -> r.getString("dataset_syncstatus").equals("1"));
            } else {
                return false;
            }
        }
    }

    /**
     * 判断是否改变了案例集
     */
    private boolean isChangeCaseSet() {
        // Compares the stored case set entries loaded for this id with the current rows. A
        // different count, or any current question missing from the stored questions, means
        // changed. Only question text is compared, so reordering rows alone is not a change.
        SingleThemeService service = SingleThemeService.getInstance();
        Long id = (Long) getModel().getValue("id");
        List<DataCaseSetEntryDTO> originList = service.queryCaseSetEntryById(id);
        DynamicObjectCollection rows = getModel().getEntryEntity("caseset_entryentity");
        if (originList.size() != rows.size()) {
            return true;
        }
        Map<String, DataCaseSetEntryDTO> originMap = new HashMap<>();
        // Stored entries with the same question collapse into one map entry. The size check above
        // still uses the full stored count.
        originList.forEach(e -> originMap.put(e.getQuestion(), e));
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = (DynamicObject) rows.get(i);
            String question = row.getString("question");
            DataCaseSetEntryDTO origin = originMap.get(question);
            if (origin == null) {
                return true;
            }
            if (!origin.getQuestion().equals(question)) {
                return true;
            }

        }

        return false;
    }

    /**
     * 判断是否改变了推荐问法
     */
    private boolean isChangeShowConfig() {
        // Compares the stored show config entries for this id with the current rows by config name
        // only. A different count or an unknown name means changed. Edits to other columns, or
        // reordering alone, do not count as a change.
        SingleThemeService service = SingleThemeService.getInstance();
        Long id = (Long) getModel().getValue("id");
        List<DataShowConfigEntryDTO> originList = service.queryShowConfigEntryById(id);
        DynamicObjectCollection rows = getModel().getEntryEntity("showconfig_entryentity");
        if (originList.size() != rows.size()) {
            return true;
        }
        Map<String, DataShowConfigEntryDTO> originMap = new HashMap<>();
        originList.forEach(e -> originMap.put(e.getConfigName(), e));
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = (DynamicObject) rows.get(i);
            String configName = row.getString("config_name");
            DataShowConfigEntryDTO origin = originMap.get(configName);
            if (origin == null) {
                return true;
            }
            if (!origin.getConfigName().equals(configName)) {
                return true;
            }

        }

        return false;
    }

}
