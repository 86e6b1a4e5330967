/*
 * Loads a data set's field metadata and runs a case SQL against the data set's storage.
 * queryChartDataByCaseSet resolves the data set and picks a database route from its source type.
 * It then maps the entity name to the physical table and each field's names to its field code, and
 * rewrites the SQL with replaceNames. Finally it reads the result into SearchData, matching each
 * column back to a Field by code. replaceNames copies quoted literals unchanged and passes only
 * the text between them to replaceTokens.
 */
package kd.ai.chatbi.service;

import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.chatbi.common.entity.DataSetDTO;
import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.vo.ORMParamVO;
import kd.ai.chatbi.dbsource.DBSourceService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 数据集的字段与按案例 SQL 取数。案例 SQL 以数据集名称为表名、以字段名称为列名，执行前换成物理表与字段编码。
 */
public class ORMService {

    private static final String DATASET_FORM = "gai_cbi_dataset";
    /**
     * A character that can continue a name: a regex word character or a Chinese character in this
     * range. It serves as the boundary test on both sides of each name.
     */
    private static final String NAME_CHARS = "[\\w\\u4e00-\\u9fa5]";

    public DataSetDTO getDataSet(Long dataSetId) {
        List<DataSetDTO> found = SingleThemeService.getInstance().queryDataSetByIds(Collections.singletonList(dataSetId));
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * 数据集的字段，id 为字段分录 id
     */
    public List<Field> getFields(Long dataSetId) {
        String sql = "select fentryid, ffieldcode, ffieldname, fdisplayname, ffieldtype, findextype, fdefaultmethod, fdefaultvalue, fdisplayformatstr"
                + " from t_gai_cbi_dataset_meta where fid = ? order by fseq";
        // Rows come in fseq order, so the list keeps the configured field order. A field counts as
        // a metric only when findextype is exactly METRIC.
        return DB.query(DBRoute.of("aidb"), sql, new Object[]{dataSetId}, rs -> {
            List<Field> fields = new ArrayList<>(16);
            while (rs.next()) {
                Field field = new Field();
                field.setId(String.valueOf(rs.getLong("fentryid")));
                field.setFieldCode(rs.getString("ffieldcode"));
                field.setFieldName(rs.getString("ffieldname"));
                field.setDisplayName(rs.getString("fdisplayname"));
                field.setFieldType(rs.getString("ffieldtype"));
                field.setMetric("METRIC".equals(rs.getString("findextype")));
                field.setAggMethod(rs.getString("fdefaultmethod"));
                field.setDefaultvalue(rs.getString("fdefaultvalue"));
                field.setFormat(rs.getString("fdisplayformatstr"));
                fields.add(field);
            }
            return fields;
        });
    }

    /**
     * 执行案例 SQL。参数 extMap 中 dataSet 为数据集，fields 为可用字段；结果列按字段编码取值，非字段的列以列名为编码。
     */
    @SuppressWarnings("unchecked")
    public SearchData queryChartDataByCaseSet(ORMParamVO param) {
        Map<String, Object> extMap = param.getExtMap();
        DataSetDTO dataSetDTO = (DataSetDTO) extMap.get("dataSet");
        List<Field> fields = (List<Field>) extMap.get("fields");
        // A missing dataSet entry and a null load result both end in the same business exception.
        DynamicObject dataSet = dataSetDTO == null ? null : BusinessDataServiceHelper.loadSingleFromCache(dataSetDTO.getId(), DATASET_FORM);
        if (dataSet == null) {
            throw new KDBizException(new ErrorCode("chatbi.caseset.dataset", "数据集不存在"));
        }
        DBRoute route;
        // Only source types "2" and "5" can run case SQL. "2" uses the aidb route, "5" uses the
        // route of the data set's dbconfigid, and any other value throws.
        switch (dataSet.getString("sourcetype")) {
            case "2":
                route = DBRoute.of("aidb");
                break;
            case "5":
                route = DBSourceService.getDBRouteById(dataSet.getDynamicObject("dbconfigid").getPkValue());
                break;
            default:
                throw new KDBizException(new ErrorCode("chatbi.caseset.sourcetype", "该类型的数据集不支持执行案例SQL"));
        }
        Map<String, String> names = new LinkedHashMap<>(16);
        // The entity name is put first and maps to the table name. Field names are added with
        // putIfAbsent, so a field name equal to the entity name cannot take over the table
        // mapping.
        names.put(param.getEntity(), dataSet.getString("tablename"));
        Map<String, Field> byCode = new LinkedHashMap<>(16);
        for (Field field : fields == null ? new ArrayList<Field>() : fields) {
            byCode.put(field.getFieldCode().toLowerCase(), field);
            // Within a field, the show name is tried before the display name and then the field
            // name. An earlier field keeps any name that a later field repeats. Example: field a
            // has show name Sales and field b has field name Sales; Sales maps to a's code.
            for (String name : new String[]{field.getShowName(), field.getDisplayName(), field.getFieldName()}) {
                if (name != null && !name.isEmpty()) {
                    names.putIfAbsent(name, field.getFieldCode());
                }
            }
        }
        String sql = replaceNames(param.getSql(), names);
        SearchData data = new SearchData();
        DB.query(route, sql, null, rs -> {
            ResultSetMetaData meta = rs.getMetaData();
            List<Field> resultFields = new ArrayList<>(meta.getColumnCount());
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                String label = meta.getColumnLabel(i);
                // Labels are matched to fields by code, ignoring case. An unmatched label, such as
                // a computed alias total, becomes a bare Field whose code and display name are the
                // label. Each row map is therefore keyed by field code or by label.
                Field field = byCode.get(label.toLowerCase());
                if (field == null) {
                    field = new Field();
                    field.setFieldCode(label);
                    field.setDisplayName(label);
                }
                resultFields.add(field);
            }
            List<Map<String, Object>> values = new ArrayList<>(16);
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>(resultFields.size());
                for (int i = 0; i < resultFields.size(); i++) {
                    row.put(resultFields.get(i).getFieldCode(), rs.getObject(i + 1));
                }
                values.add(row);
            }
            data.setFields(resultFields);
            data.setValues(values);
            return null;
        });
        return data;
    }

    /**
     * 将 SQL 中独立出现的名称（不在引号内）换成对应的物理名称，长名称先换
     */
    private static String replaceNames(String sql, Map<String, String> names) {
        List<String> keys = new ArrayList<>(names.keySet());
        keys.removeIf(k -> k == null || k.isEmpty());
        // Longer names are replaced first so a name containing a shorter one stays whole. With
        // keys Sales Amount and Sales, Sales Amount is rewritten before Sales is tried; otherwise
        // the space after Sales would let Sales match on its own.
        keys.sort(Comparator.comparingInt(String::length).reversed());
        StringBuilder out = new StringBuilder();
        // Single-quoted literals, with a doubled quote as the escape, are appended untouched. Only
        // the text between them is rewritten.
        Matcher quoted = Pattern.compile("'(?:[^']|'')*'").matcher(sql);
        int last = 0;
        while (quoted.find()) {
            out.append(replaceTokens(sql.substring(last, quoted.start()), keys, names)).append(quoted.group());
            last = quoted.end();
        }
        return out.append(replaceTokens(sql.substring(last), keys, names)).toString();
    }

    private static String replaceTokens(String part, List<String> keys, Map<String, String> names) {
        for (String key : keys) {
            // The lookbehind and lookahead accept a name only where no name character touches it,
            // so Sales does not match inside SalesTax. quoteReplacement keeps any $ or \ in the
            // physical name literal.
            Pattern token = Pattern.compile("(?<!" + NAME_CHARS + ")" + Pattern.quote(key) + "(?!" + NAME_CHARS + ")");
            part = token.matcher(part).replaceAll(Matcher.quoteReplacement(names.get(key)));
        }
        return part;
    }
}
